/*
 * Adds the tuple-specific binding-name lookup to the traced query result built from a delegate and
 * a span.
 */
package org.eclipse.rdf4j.opentelemetry.repository;

import io.opentelemetry.api.trace.Span;

import java.util.List;

import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.QueryResult;
import org.eclipse.rdf4j.query.TupleQueryResult;

/**
 * A {@link TupleQueryResult} decorator that traces the iteration.
 */
class TracingTupleQueryResult extends TracingQueryResult<BindingSet> implements TupleQueryResult {
	TracingTupleQueryResult(QueryResult<BindingSet> delegate, Span span) {
		super(delegate, span);
	}

	@Override
	public List<String> getBindingNames() throws QueryEvaluationException {
		// The cast succeeds only when the delegate passed to the constructor is itself a
		// TupleQueryResult.
		return ((TupleQueryResult) getDelegate()).getBindingNames();
	}
}
