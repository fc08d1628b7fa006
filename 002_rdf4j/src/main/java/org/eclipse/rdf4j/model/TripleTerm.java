package org.eclipse.rdf4j.model;

/**
 * A triple used as a value. Two triple terms are equal when their subjects, predicates and objects are equal.
 */
public interface TripleTerm extends Value {

	Resource getSubject();

	IRI getPredicate();

	Value getObject();

	@Override
	default boolean isTripleTerm() {
		return true;
	}
}
