package org.eclipse.rdf4j.model;

/**
 * A value that can be the subject of a statement: an IRI or a blank node.
 */
public interface Resource extends Value {

	@Override
	default boolean isResource() {
		return true;
	}
}
