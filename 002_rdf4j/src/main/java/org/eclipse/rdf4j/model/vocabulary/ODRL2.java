/*
 * Holds only the namespace string, the prefix and the descriptor. The prefix is "odrl", without
 * the 2 the class name carries.
 */
package org.eclipse.rdf4j.model.vocabulary;

import org.eclipse.rdf4j.model.Namespace;

/**
 * Constants of the ODRL 2 vocabulary.
 */
public final class ODRL2 {

	/**
	 * A constant holder, never instantiated.
	 */
	private ODRL2() {
	}

	/** http://www.w3.org/ns/odrl/2/ */
	public static final String NAMESPACE = "http://www.w3.org/ns/odrl/2/";

	/** odrl */
	public static final String PREFIX = "odrl";

	public static final Namespace NS = Vocabularies.createNamespace(PREFIX, NAMESPACE);
}
