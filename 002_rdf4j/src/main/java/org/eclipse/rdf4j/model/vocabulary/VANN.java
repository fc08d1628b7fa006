/*
 * Gives the vocabulary annotation vocabulary its namespace name, its prefix, and a Namespace
 * object built once from the two when the class loads.
 */
package org.eclipse.rdf4j.model.vocabulary;

import org.eclipse.rdf4j.model.Namespace;

/**
 * Constants of the vocabulary annotation vocabulary.
 */
public final class VANN {

	private VANN() {
	}

	/** http://purl.org/vocab/vann/ */
	public static final String NAMESPACE = "http://purl.org/vocab/vann/";

	/** vann */
	public static final String PREFIX = "vann";

	public static final Namespace NS = Vocabularies.createNamespace(PREFIX, NAMESPACE);
}
