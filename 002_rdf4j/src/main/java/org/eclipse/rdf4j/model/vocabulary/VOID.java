package org.eclipse.rdf4j.model.vocabulary;

import org.eclipse.rdf4j.model.Namespace;

/**
 * Constants of the Vocabulary of Interlinked Datasets.
 */
public final class VOID {

	private VOID() {
	}

	/** http://rdfs.org/ns/void# */
	public static final String NAMESPACE = "http://rdfs.org/ns/void#";

	/** void */
	public static final String PREFIX = "void";

	public static final Namespace NS = Vocabularies.createNamespace(PREFIX, NAMESPACE);
}
