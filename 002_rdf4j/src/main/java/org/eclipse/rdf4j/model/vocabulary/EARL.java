package org.eclipse.rdf4j.model.vocabulary;

import org.eclipse.rdf4j.model.Namespace;

/**
 * Constants of the Evaluation and Report Language vocabulary.
 */
public final class EARL {

	private EARL() {
	}

	/** http://www.w3.org/ns/earl# */
	public static final String NAMESPACE = "http://www.w3.org/ns/earl#";

	/** earl */
	public static final String PREFIX = "earl";

	public static final Namespace NS = Vocabularies.createNamespace(PREFIX, NAMESPACE);
}
