/*
 * Holds only the namespace string, the prefix "rov" and the Namespace descriptor built from them.
 */
package org.eclipse.rdf4j.model.vocabulary;

import org.eclipse.rdf4j.model.Namespace;

/**
 * Constants of the registered organization vocabulary.
 */
public final class ROV {

	/**
	 * A constant holder, never instantiated.
	 */
	private ROV() {
	}

	/** http://www.w3.org/ns/regorg# */
	public static final String NAMESPACE = "http://www.w3.org/ns/regorg#";

	/** rov */
	public static final String PREFIX = "rov";

	public static final Namespace NS = Vocabularies.createNamespace(PREFIX, NAMESPACE);
}
