package org.eclipse.rdf4j.query.algebra.evaluation.impl.evaluationsteps;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.FilterIteration;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.iterator.CancellationPoints;

/**
 * MINUS: a left row is removed when a right row binds one of the variables that both sides can bind, and agrees
 * with it on all the variables that both bind.
 */
public class MinusQueryEvaluationStep implements QueryEvaluationStep {

	private final QueryEvaluationStep left;
	private final QueryEvaluationStep right;
	private final Set<String> comparisonNames;

	public MinusQueryEvaluationStep(QueryEvaluationStep left, QueryEvaluationStep right,
			Set<String> comparisonNames) {
		this.left = left;
		this.right = right;
		this.comparisonNames = comparisonNames;
	}

	/**
	 * The variables that both sides can bind: only they decide whether a left row is removed.
	 */
	public static Set<String> comparisonBindingNames(TupleExpr leftArg, TupleExpr rightArg) {
		Set<String> names = new LinkedHashSet<>(leftArg.getBindingNames());
		names.retainAll(rightArg.getBindingNames());
		return names;
	}

	@Override
	public CloseableIteration<BindingSet> evaluate(BindingSet bindings) {
		List<BindingSet> excluded = new ArrayList<>();
		try (CloseableIteration<BindingSet> rows = right.evaluate(bindings)) {
			while (rows.hasNext()) {
				CancellationPoints.check(false);
				excluded.add(rows.next());
			}
		}
		return new FilterIteration<>(left.evaluate(bindings)) {
			@Override
			protected boolean accept(BindingSet row) {
				for (BindingSet candidate : excluded) {
					if (sharesBinding(row, candidate) && row.isCompatible(candidate)) {
						return false;
					}
				}
				return true;
			}
		};
	}

	private boolean sharesBinding(BindingSet row, BindingSet candidate) {
		for (String name : comparisonNames) {
			if (row.hasBinding(name) && candidate.hasBinding(name)) {
				return true;
			}
		}
		return false;
	}
}
