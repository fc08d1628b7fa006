package org.eclipse.rdf4j.model.vocabulary;

import org.eclipse.rdf4j.model.Namespace;

/**
 * Constants of the Description of a Project vocabulary.
 */
public final class DOAP {

	private DOAP() {
	}

	/** http://usefulinc.com/ns/doap# */
	public static final String NAMESPACE = "http://usefulinc.com/ns/doap#";

	/** doap */
	public static final String PREFIX = "doap";

	public static final Namespace NS = Vocabularies.createNamespace(PREFIX, NAMESPACE);
}
