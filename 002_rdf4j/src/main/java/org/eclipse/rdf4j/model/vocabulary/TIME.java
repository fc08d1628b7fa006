/*
 * Gives the time ontology its namespace name, its prefix, and a Namespace object built once from
 * the two when the class loads.
 */
package org.eclipse.rdf4j.model.vocabulary;

import org.eclipse.rdf4j.model.Namespace;

/**
 * Constants of the time ontology.
 */
public final class TIME {

	private TIME() {
	}

	/** http://www.w3.org/2006/time# */
	public static final String NAMESPACE = "http://www.w3.org/2006/time#";

	/** time */
	public static final String PREFIX = "time";

	public static final Namespace NS = Vocabularies.createNamespace(PREFIX, NAMESPACE);
}
