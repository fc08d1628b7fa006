/*
 * Holds a subject, predicate, object and optional context in final fields; the type parameters let
 * subclasses narrow what the getters return. Equality accepts any Statement, not only this class,
 * and compares all four parts. The hash combines the same four parts, so equal statements hash
 * alike.
 */
package org.eclipse.rdf4j.model.impl;

import java.util.Objects;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;

/**
 * A statement of any subject, predicate, object and context types. Statements are equal when their four parts are
 * equal (a null context only matches a null context).
 */
public class GenericStatement<R extends Resource, I extends IRI, V extends Value, C extends Resource>
		implements Statement {

	private static final long serialVersionUID = 1L;

	protected final R subject;
	protected final I predicate;
	protected final V object;
	protected final C context;

	public GenericStatement(R subject, I predicate, V object, C context) {
		// Only the context may be null; a null subject, predicate or object fails here, with that
		// part's name in the message.
		this.subject = Objects.requireNonNull(subject, "subject");
		this.predicate = Objects.requireNonNull(predicate, "predicate");
		this.object = Objects.requireNonNull(object, "object");
		this.context = context;
	}

	@Override
	public R getSubject() {
		return subject;
	}

	@Override
	public I getPredicate() {
		return predicate;
	}

	@Override
	public V getObject() {
		return object;
	}

	@Override
	public C getContext() {
		return context;
	}

	@Override
	public boolean equals(Object other) {
		// The object is compared first. Objects.equals makes a null context match only a null
		// context.
		return this == other || other instanceof Statement statement && object.equals(statement.getObject())
				&& subject.equals(statement.getSubject()) && predicate.equals(statement.getPredicate())
				&& Objects.equals(context, statement.getContext());
	}

	@Override
	public int hashCode() {
		return Objects.hash(subject, predicate, object, context);
	}

	@Override
	public String toString() {
		// A null context is left out of the text, giving (s, p, o) instead of (s, p, o, c).
		return "(" + subject + ", " + predicate + ", " + object + (context == null ? "" : ", " + context) + ")";
	}
}
