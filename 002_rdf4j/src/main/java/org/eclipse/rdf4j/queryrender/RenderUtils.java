package org.eclipse.rdf4j.queryrender;

import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.rio.helpers.NTriplesUtil;

/**
 * Helpers that write RDF values as SPARQL terms.
 */
public final class RenderUtils {

	private RenderUtils() {
	}

	/**
	 * An IRI as {@code <iri>}, a blank node as {@code _:id}, a literal with its quotes, tags and datatype.
	 */
	public static String toSPARQL(Value value) {
		return NTriplesUtil.toNTriplesString(value);
	}
}
