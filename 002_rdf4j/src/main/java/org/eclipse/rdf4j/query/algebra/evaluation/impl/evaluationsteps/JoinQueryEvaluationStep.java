package org.eclipse.rdf4j.query.algebra.evaluation.impl.evaluationsteps;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.query.algebra.evaluation.iterator.JoinIterator;

/**
 * A join, evaluated as a nested loop. When the left side is a statement pattern, its matches are counted first for
 * rows that bind all its variables; when every variable of a right statement pattern is bound by each left row, the
 * left row is repeated once per matching statement instead of reading them.
 */
public class JoinQueryEvaluationStep implements QueryEvaluationStep {

	private final QueryEvaluationStep step;

	public JoinQueryEvaluationStep(Join join, QueryEvaluationStep left, QueryEvaluationStep right,
			QueryEvaluationContext context) {
		if (right instanceof StatementPatternQueryEvaluationStep pattern
				&& join.getRightArg() instanceof StatementPattern rightPattern
				&& boundByLeft(rightPattern, join)) {
			step = bindings -> new BoundStatementPatternJoinIteration(left.evaluate(bindings), pattern);
		} else if (left instanceof StatementPatternQueryEvaluationStep pattern) {
			step = bindings -> new BoundStatementPatternLeftJoinIteration(pattern, right, bindings);
		} else {
			step = bindings -> JoinIterator.getInstance(left.evaluate(bindings), right, context);
		}
	}

	private static boolean boundByLeft(StatementPattern pattern, Join join) {
		for (Var var : pattern.getVarList()) {
			if (!var.hasValue() && !join.getLeftArg().getAssuredBindingNames().contains(var.getName())) {
				return false;
			}
		}
		return true;
	}

	@Override
	public CloseableIteration<BindingSet> evaluate(BindingSet bindings) {
		return step.evaluate(bindings);
	}
}
