/*
 * Keeps the rows of a source iteration whose FILTER condition holds. Each test goes to a
 * FilterCondition, which counts passed and filtered rows and treats an evaluation error as a
 * rejection. The constructor chooses a trimming function once. accept then checks for
 * cancellation, trims the row and tests it. handleClose closes the source first and then passes
 * the counts to the statistics.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.iterator;

import java.util.Set;
import java.util.function.Function;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.FilterIteration;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.MutableBindingSet;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryBindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryValueEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.DefaultEvaluationStrategy;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.EvaluationStatistics;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;

/**
 * The rows that pass a FILTER. Where the filter names the bindings that its condition may see, the condition is
 * evaluated on the row trimmed to them.
 */
public class FilterIterator extends FilterIteration<BindingSet> {

	private final QueryValueEvaluationStep condition;
	private final DefaultEvaluationStrategy strategy;
	private final FilterCondition outcomes;
	private final Function<BindingSet, BindingSet> retain;

	public FilterIterator(Filter filter, CloseableIteration<BindingSet> iter, QueryValueEvaluationStep condition,
			DefaultEvaluationStrategy strategy, EvaluationStatistics statistics) {
		super(iter);
		this.condition = condition;
		this.strategy = strategy;
		this.outcomes = new FilterCondition(filter, statistics);
		Filter.ConditionBindingScope scope = filter.getConditionBindingScope();
		// Auto scope, or a scope that keeps all bindings, leaves the row as it is. Otherwise, for
		// scope {x} and row {x=1, y=2}, the condition sees only {x=1}.
		this.retain = scope.isAuto() || scope.retainsAllBindings() ? Function.identity()
				: retainBindings(scope.bindingNames(), null);
	}

	/**
	 * Trims a row to the given names.
	 */
	public static Function<BindingSet, BindingSet> retainBindings(Set<String> names,
			QueryEvaluationContext context) {
		return row -> {
			// A null context, as passed by the constructor, gives a plain QueryBindingSet.
			MutableBindingSet retained = context == null ? new QueryBindingSet() : context.createBindingSet();
			for (String name : names) {
				Value value = row.getValue(name);
				// Names the row leaves unbound are skipped, so the trimmed row simply lacks them.
				if (value != null) {
					retained.setBinding(name, value);
				}
			}
			return retained;
		};
	}

	@Override
	protected boolean accept(BindingSet row) {
		CancellationPoints.check(false);
		// Rows tested here are at the filter's own place, so their outcome is recorded.
		return outcomes.evaluate(condition, strategy, retain, row, true);
	}

	@Override
	protected void handleClose() {
		try {
			super.handleClose();
		} finally {
			// Done in finally, so the counts reach the statistics even if closing the source
			// throws.
			outcomes.close();
		}
	}
}
