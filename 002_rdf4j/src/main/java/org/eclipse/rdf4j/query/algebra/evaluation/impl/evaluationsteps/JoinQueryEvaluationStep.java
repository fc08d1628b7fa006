package org.eclipse.rdf4j.query.algebra.evaluation.impl.evaluationsteps;

import java.util.Set;
import java.util.function.Predicate;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.query.algebra.evaluation.iterator.JoinIterator;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractSimpleQueryModelVisitor;
import org.eclipse.rdf4j.query.algebra.helpers.QueryAlgebraBindingAnalysis;
import org.eclipse.rdf4j.query.algebra.helpers.TupleExprs;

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

	/**
	 * Whether a join of {@code ordered} as its left argument with {@code other} gives its rows in the order of
	 * {@code ordered}: each form of this step reads the left side once and gives all rows of one left row before the
	 * next, so it always does.
	 */
	public static boolean supportsOrderedLeft(TupleExpr ordered, TupleExpr other) {
		return true;
	}

	/**
	 * Whether the join, evaluated over the dataset, gives its rows in the order of its left argument.
	 */
	public static boolean preservesLeftArgOrder(Join join, Dataset dataset) {
		return supportsOrderedLeft(join.getLeftArg(), join.getRightArg());
	}

	/**
	 * Why a filter may not be moved across the join, or null for an ordinary join: one that keeps the variable scope
	 * and joins its sides by their bindings alone, at a point where the analysis knows which bindings come in.
	 */
	public static String adaptiveBoundaryReason(Join join, QueryEvaluationContext context,
			QueryAlgebraBindingAnalysis analysis) {
		if (TupleExprs.isVariableScopeChange(join)) {
			return "Join changes variable scope";
		}
		if (join.isMergeJoin()) {
			return "Merge join depends on the order of its inputs";
		}
		if (analysis != null && !analysis.contextAt(join).bindingDomainKnown()) {
			return "Join input has no known binding domain";
		}
		return null;
	}

	/**
	 * Whether the expression reads differently when one of the parameters has no value: a statement pattern whose
	 * graph is such a parameter and that scans the default contexts while its graph is open.
	 */
	public static boolean observesNullableGraphBinding(TupleExpr expression, Set<String> parameters,
			Predicate<StatementPattern> defaultContextScan) {
		boolean[] observed = { false };
		expression.visit(new AbstractSimpleQueryModelVisitor<RuntimeException>() {
			@Override
			public void meet(StatementPattern pattern) {
				Var graph = pattern.getContextVar();
				if (graph != null && !graph.hasValue() && parameters.contains(graph.getName())
						&& defaultContextScan.test(pattern)) {
					observed[0] = true;
				}
			}
		});
		return observed[0];
	}

	@Override
	public CloseableIteration<BindingSet> evaluate(BindingSet bindings) {
		return step.evaluate(bindings);
	}
}
