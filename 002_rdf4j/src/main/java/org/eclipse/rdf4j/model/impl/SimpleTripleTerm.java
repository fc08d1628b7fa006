/*
 * An immutable triple term holding a non-null subject, predicate and object, exposed through
 * overridden getters.
 */
package org.eclipse.rdf4j.model.impl;

import java.util.Objects;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.base.AbstractTripleTerm;

/**
 * A triple term held as its three parts.
 */
public class SimpleTripleTerm extends AbstractTripleTerm {

	private static final long serialVersionUID = 1L;

	private final Resource subject;
	private final IRI predicate;
	private final Value object;

	/**
	 * Protected, so code outside the package and its subclasses gets instances from
	 * SimpleValueFactory.createTripleTerm. A null part throws NullPointerException naming which
	 * part it was.
	 */
	protected SimpleTripleTerm(Resource subject, IRI predicate, Value object) {
		this.subject = Objects.requireNonNull(subject, "subject");
		this.predicate = Objects.requireNonNull(predicate, "predicate");
		this.object = Objects.requireNonNull(object, "object");
	}

	@Override
	public Resource getSubject() {
		return subject;
	}

	@Override
	public IRI getPredicate() {
		return predicate;
	}

	@Override
	public Value getObject() {
		return object;
	}
}
