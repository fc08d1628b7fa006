/*
 * Carries the execution identity of the query execution that created it. child keeps the same
 * identity object. belongsTo compares by reference, so an owner matches only that exact object.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.impl.restrictions;

import java.util.Objects;

import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;

/**
 * Handle tying an invocation to the query execution it belongs to.
 */
public final class InvocationOwner {

	private final Object executionIdentity;

	private InvocationOwner(Object executionIdentity) {
		this.executionIdentity = Objects.requireNonNull(executionIdentity);
	}

	public static InvocationOwner forExecution(QueryEvaluationContext context) {
		return new InvocationOwner(context.getExecutionIdentity());
	}

	public InvocationOwner child() {
		return new InvocationOwner(executionIdentity);
	}

	boolean belongsTo(Object executionIdentity) {
		return this.executionIdentity == executionIdentity;
	}
}
