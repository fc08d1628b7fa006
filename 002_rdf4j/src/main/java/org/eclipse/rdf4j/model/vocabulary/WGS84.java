package org.eclipse.rdf4j.model.vocabulary;

import org.eclipse.rdf4j.model.Namespace;

/**
 * Constants of the WGS84 geo positioning vocabulary.
 */
public final class WGS84 {

	private WGS84() {
	}

	/** http://www.w3.org/2003/01/geo/wgs84_pos# */
	public static final String NAMESPACE = "http://www.w3.org/2003/01/geo/wgs84_pos#";

	/** wgs84 */
	public static final String PREFIX = "wgs84";

	public static final Namespace NS = Vocabularies.createNamespace(PREFIX, NAMESPACE);
}
