package org.eclipse.rdf4j.model;

import java.io.Serializable;

/**
 * A statement: subject, predicate, object and an optional context (null for the default graph). Two statements are
 * equal when all four parts are equal.
 */
public interface Statement extends Serializable {

	Resource getSubject();

	IRI getPredicate();

	Value getObject();

	Resource getContext();
}
