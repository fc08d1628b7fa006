package org.eclipse.rdf4j.model.vocabulary;

import org.eclipse.rdf4j.model.Namespace;

/**
 * Constants of the DASH data shapes vocabulary.
 */
public final class DASH {

	private DASH() {
	}

	/** http://datashapes.org/dash# */
	public static final String NAMESPACE = "http://datashapes.org/dash#";

	/** dash */
	public static final String PREFIX = "dash";

	public static final Namespace NS = Vocabularies.createNamespace(PREFIX, NAMESPACE);
}
