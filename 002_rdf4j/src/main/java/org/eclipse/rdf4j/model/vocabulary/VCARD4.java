/*
 * Gives the vCard ontology its namespace name, its prefix, and a Namespace object built once from
 * the two when the class loads.
 */
package org.eclipse.rdf4j.model.vocabulary;

import org.eclipse.rdf4j.model.Namespace;

/**
 * Constants of the vCard ontology.
 */
public final class VCARD4 {

	private VCARD4() {
	}

	/** http://www.w3.org/2006/vcard/ns# */
	public static final String NAMESPACE = "http://www.w3.org/2006/vcard/ns#";

	/** vcard */
	public static final String PREFIX = "vcard";

	public static final Namespace NS = Vocabularies.createNamespace(PREFIX, NAMESPACE);
}
