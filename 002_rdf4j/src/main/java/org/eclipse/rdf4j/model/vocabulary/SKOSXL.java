package org.eclipse.rdf4j.model.vocabulary;

import org.eclipse.rdf4j.model.Namespace;

/**
 * Constants of the SKOS extension for labels.
 */
public final class SKOSXL {

	private SKOSXL() {
	}

	/** http://www.w3.org/2008/05/skos-xl# */
	public static final String NAMESPACE = "http://www.w3.org/2008/05/skos-xl#";

	/** skosxl */
	public static final String PREFIX = "skosxl";

	public static final Namespace NS = Vocabularies.createNamespace(PREFIX, NAMESPACE);
}
