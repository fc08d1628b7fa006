/*
 * Answers an ASK query by evaluating its pattern on the connection and checking for a first
 * solution.
 */
package org.eclipse.rdf4j.repository.sail;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.BooleanQuery;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.parser.ParsedBooleanQuery;

/**
 * An ASK query on a {@link SailRepositoryConnection}: true when its pattern has a solution.
 */
public class SailBooleanQuery extends SailQuery implements BooleanQuery {

	protected SailBooleanQuery(ParsedBooleanQuery parsedQuery, SailRepositoryConnection connection) {
		super(parsedQuery, connection);
	}

	@Override
	public boolean evaluate() throws QueryEvaluationException {
		// Only the first solution is asked for. Try-with-resources closes the iteration, so the
		// evaluation's resources are released although the rest is never read.
		try (CloseableIteration<? extends BindingSet> solutions = evaluateBindings()) {
			return solutions.hasNext();
		}
	}
}
