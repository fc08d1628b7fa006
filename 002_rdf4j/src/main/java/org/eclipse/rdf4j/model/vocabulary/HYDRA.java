/*
 * Holds the namespace string, the prefix "hydra" and their Namespace descriptor, with no term
 * IRIs.
 */
package org.eclipse.rdf4j.model.vocabulary;

import org.eclipse.rdf4j.model.Namespace;

/**
 * Constants of the Hydra core vocabulary.
 */
public final class HYDRA {

	/**
	 * A constant holder, never instantiated.
	 */
	private HYDRA() {
	}

	/** http://www.w3.org/ns/hydra/core# */
	public static final String NAMESPACE = "http://www.w3.org/ns/hydra/core#";

	/** hydra */
	public static final String PREFIX = "hydra";

	/**
	 * Built from the two compile-time constants above.
	 */
	public static final Namespace NS = Vocabularies.createNamespace(PREFIX, NAMESPACE);
}
