/*
 * Builds, once at class load, a map from each XSD, RDF and GEO constant's IRI string to that
 * constant; lookup returns NONE for any string not in the map.
 */
package org.eclipse.rdf4j.model.base;

import java.util.HashMap;
import java.util.Map;

/**
 * Lookup of the core datatypes by IRI string.
 */
final class CoreDatatypeRegistry {

	private static final Map<String, CoreDatatype> BY_IRI = new HashMap<>();

	static {
		for (CoreDatatype[] group : new CoreDatatype[][] { CoreDatatype.XSD.values(), CoreDatatype.RDF.values(),
				CoreDatatype.GEO.values() }) {
			for (CoreDatatype datatype : group) {
				BY_IRI.put(datatype.getIri().stringValue(), datatype);
			}
		}
	}

	private CoreDatatypeRegistry() {
	}

	static CoreDatatype lookup(String datatype) {
		return BY_IRI.getOrDefault(datatype, CoreDatatype.NONE);
	}
}
