package org.eclipse.rdf4j.model.util;

import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;

/**
 * Short factory methods for values.
 */
public final class Values {

	private Values() {
	}

	public static IRI iri(String namespace, String localName) {
		return SimpleValueFactory.getInstance().createIRI(namespace, localName);
	}

	/**
	 * A new blank node with a fresh id.
	 */
	public static BNode bnode() {
		return SimpleValueFactory.getInstance().createBNode();
	}
}
