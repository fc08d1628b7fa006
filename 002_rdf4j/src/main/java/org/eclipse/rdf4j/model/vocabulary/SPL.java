package org.eclipse.rdf4j.model.vocabulary;

import org.eclipse.rdf4j.model.Namespace;

/**
 * Constants of the SPIN standard library namespace.
 */
public final class SPL {

	private SPL() {
	}

	/** http://spinrdf.org/spl# */
	public static final String NAMESPACE = "http://spinrdf.org/spl#";

	/** spl */
	public static final String PREFIX = "spl";

	public static final Namespace NS = Vocabularies.createNamespace(PREFIX, NAMESPACE);
}
