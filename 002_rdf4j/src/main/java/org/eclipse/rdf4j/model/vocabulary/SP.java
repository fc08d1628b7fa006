package org.eclipse.rdf4j.model.vocabulary;

import org.eclipse.rdf4j.model.Namespace;

/**
 * Constants of the SPIN SPARQL syntax vocabulary.
 */
public final class SP {

	private SP() {
	}

	/** http://spinrdf.org/sp# */
	public static final String NAMESPACE = "http://spinrdf.org/sp#";

	/** sp */
	public static final String PREFIX = "sp";

	public static final Namespace NS = Vocabularies.createNamespace(PREFIX, NAMESPACE);
}
