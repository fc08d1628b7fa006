package org.eclipse.rdf4j.query.algebra.evaluation.iterator;

import java.util.function.Function;

import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryValueEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.DefaultEvaluationStrategy;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.EvaluationStatistics;

/**
 * The outcomes of one filter's condition: a row passes when the condition's effective boolean value is true, and an
 * evaluation error drops it like false. On close the counts of passed and dropped rows go to the statistics.
 */
public class FilterCondition implements AutoCloseable {

	private final Filter filter;
	private final EvaluationStatistics statistics;
	private long passed;
	private long filtered;
	private long errors;
	private boolean closed;

	public FilterCondition(Filter filter, EvaluationStatistics statistics) {
		this.filter = filter;
		this.statistics = statistics;
	}

	/**
	 * Whether the row, trimmed to the bindings that the condition may see, passes the condition. Only rows that are
	 * evaluated at the filter's own place count for the statistics.
	 */
	public boolean evaluate(QueryValueEvaluationStep condition, DefaultEvaluationStrategy strategy,
			Function<BindingSet, BindingSet> retain, BindingSet row, boolean recordOutcome) {
		boolean result;
		try {
			result = strategy.isTrue(condition, retain.apply(row));
		} catch (ValueExprEvaluationException e) {
			errors++;
			result = false;
		}
		if (recordOutcome) {
			if (result) {
				passed++;
			} else {
				filtered++;
			}
		}
		return result;
	}

	/**
	 * The number of rows whose condition could not be evaluated.
	 */
	public long errors() {
		return errors;
	}

	@Override
	public void close() {
		if (!closed) {
			closed = true;
			if (statistics != null && passed + filtered > 0) {
				statistics.recordFilterOutcome(filter, passed, filtered);
			}
		}
	}
}
