package org.eclipse.rdf4j.model.vocabulary;

import org.eclipse.rdf4j.model.Namespace;

/**
 * Constants of the SPIN function library namespace.
 */
public final class SPIF {

	private SPIF() {
	}

	/** http://spinrdf.org/spif# */
	public static final String NAMESPACE = "http://spinrdf.org/spif#";

	/** spif */
	public static final String PREFIX = "spif";

	public static final Namespace NS = Vocabularies.createNamespace(PREFIX, NAMESPACE);
}
