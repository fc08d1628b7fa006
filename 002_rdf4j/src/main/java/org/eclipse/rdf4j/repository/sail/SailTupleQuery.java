/*
 * Evaluates a SELECT query into a tuple result. The binding names come from the parsed expression,
 * and the solutions come from the evaluation shared with the parent class, which also applies any
 * time limit. The handler variant drives that same result through a start callback, one callback
 * per solution, and an end callback.
 */
package org.eclipse.rdf4j.repository.sail;

import java.util.ArrayList;

import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.TupleQuery;
import org.eclipse.rdf4j.query.TupleQueryResult;
import org.eclipse.rdf4j.query.TupleQueryResultHandler;
import org.eclipse.rdf4j.query.TupleQueryResultHandlerException;
import org.eclipse.rdf4j.query.impl.IteratingTupleQueryResult;
import org.eclipse.rdf4j.query.parser.ParsedTupleQuery;

/**
 * A SELECT query on a {@link SailRepositoryConnection}.
 */
public class SailTupleQuery extends SailQuery implements TupleQuery {

	protected SailTupleQuery(ParsedTupleQuery parsedQuery, SailRepositoryConnection connection) {
		super(parsedQuery, connection);
	}

	@Override
	public TupleQueryResult evaluate() throws QueryEvaluationException {
		// The binding names are copied into a new list, since the result takes a list.
		return new IteratingTupleQueryResult(new ArrayList<>(getParsedQuery().getTupleExpr().getBindingNames()),
				evaluateBindings());
	}

	@Override
	public void evaluate(TupleQueryResultHandler handler)
			throws QueryEvaluationException, TupleQueryResultHandlerException {
		// try-with-resources closes the result, and with it the underlying evaluation, even when
		// the handler throws; in that case endQueryResult is not reached.
		try (TupleQueryResult result = evaluate()) {
			handler.startQueryResult(result.getBindingNames());
			while (result.hasNext()) {
				handler.handleSolution(result.next());
			}
			handler.endQueryResult();
		}
	}
}
