package org.eclipse.rdf4j.model.vocabulary;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Namespace;
import org.eclipse.rdf4j.model.base.InternedIRI;
import org.eclipse.rdf4j.model.impl.SimpleNamespace;

/**
 * Builds the constants of the vocabulary classes.
 */
public final class Vocabularies {

	private Vocabularies() {
	}

	/**
	 * The IRI of a term of a vocabulary.
	 */
	public static IRI createIRI(String namespace, String localName) {
		return new InternedIRI(namespace, localName);
	}

	/**
	 * The namespace of a vocabulary.
	 */
	public static Namespace createNamespace(String prefix, String namespace) {
		return new SimpleNamespace(prefix, namespace);
	}
}
