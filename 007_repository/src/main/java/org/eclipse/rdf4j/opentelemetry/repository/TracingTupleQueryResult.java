/*
 * Tuple query result that passes its delegate and span to TracingQueryResult and adds the binding
 * names.
 */
package org.eclipse.rdf4j.opentelemetry.repository;

import io.opentelemetry.api.trace.Span;

import java.util.List;

import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.QueryResult;
import org.eclipse.rdf4j.query.TupleQueryResult;

class TracingTupleQueryResult extends TracingQueryResult<BindingSet> implements TupleQueryResult {

	TracingTupleQueryResult(QueryResult<BindingSet> delegate, Span span) {
		super(delegate, span);
	}

	@Override
	public List<String> getBindingNames() throws QueryEvaluationException {
		// The cast requires the delegate given to the constructor to be a TupleQueryResult,
		// although the constructor accepts any QueryResult of binding sets.
		return ((TupleQueryResult) getDelegate()).getBindingNames();
	}

}
