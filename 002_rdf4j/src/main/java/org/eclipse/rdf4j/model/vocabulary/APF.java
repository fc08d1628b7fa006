package org.eclipse.rdf4j.model.vocabulary;

import org.eclipse.rdf4j.model.Namespace;

/**
 * Constants of the ARQ property function namespace.
 */
public final class APF {

	private APF() {
	}

	/** http://jena.apache.org/ARQ/property# */
	public static final String NAMESPACE = "http://jena.apache.org/ARQ/property#";

	/** apf */
	public static final String PREFIX = "apf";

	public static final Namespace NS = Vocabularies.createNamespace(PREFIX, NAMESPACE);
}
