package org.eclipse.rdf4j.model.vocabulary;

import org.eclipse.rdf4j.model.Namespace;

/**
 * Constants of the Data Catalog vocabulary.
 */
public final class DCAT {

	private DCAT() {
	}

	/** http://www.w3.org/ns/dcat# */
	public static final String NAMESPACE = "http://www.w3.org/ns/dcat#";

	/** dcat */
	public static final String PREFIX = "dcat";

	public static final Namespace NS = Vocabularies.createNamespace(PREFIX, NAMESPACE);
}
