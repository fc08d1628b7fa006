package org.eclipse.rdf4j.model;

/**
 * A blank node, known by its id. Two blank nodes are equal when their ids are equal.
 */
public interface BNode extends Resource {

	String getID();

	@Override
	default boolean isBNode() {
		return true;
	}
}
