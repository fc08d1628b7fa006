package org.eclipse.rdf4j.model.vocabulary;

import org.eclipse.rdf4j.model.Namespace;

/**
 * Constants of the SPIN modelling vocabulary.
 */
public final class SPIN {

	private SPIN() {
	}

	/** http://spinrdf.org/spin# */
	public static final String NAMESPACE = "http://spinrdf.org/spin#";

	/** spin */
	public static final String PREFIX = "spin";

	public static final Namespace NS = Vocabularies.createNamespace(PREFIX, NAMESPACE);
}
