/*
 * Gives the SPIN extension vocabulary its namespace name, its prefix, and a Namespace object built
 * once from the two when the class loads.
 */
package org.eclipse.rdf4j.model.vocabulary;

import org.eclipse.rdf4j.model.Namespace;

/**
 * Constants of the SPIN extension namespace.
 */
public final class SPINX {

	private SPINX() {
	}

	/** http://spinrdf.org/spinx# */
	public static final String NAMESPACE = "http://spinrdf.org/spinx#";

	/** spinx */
	public static final String PREFIX = "spinx";

	public static final Namespace NS = Vocabularies.createNamespace(PREFIX, NAMESPACE);
}
