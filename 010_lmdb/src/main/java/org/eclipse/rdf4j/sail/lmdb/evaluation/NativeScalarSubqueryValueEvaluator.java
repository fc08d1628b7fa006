/*
 * Evaluates SPARQL ANY, ALL and IN comparisons against a subquery inside the native evaluator.
 * tryCompile returns null for any other operator or when the subquery cannot be compiled natively,
 * leaving the caller to use something else. evaluate computes the left value once, then streams
 * subquery rows and reads a single binding from each. It stops at the first row that decides the
 * result.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.impl.BooleanLiteral;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.Compare;
import org.eclipse.rdf4j.query.algebra.CompareAll;
import org.eclipse.rdf4j.query.algebra.CompareAny;
import org.eclipse.rdf4j.query.algebra.CompareSubQueryValueOperator;
import org.eclipse.rdf4j.query.algebra.In;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.query.algebra.evaluation.util.QueryEvaluationUtil;

@Experimental
final class NativeScalarSubqueryValueEvaluator implements NativeBindingSetValueEvaluator {

	/**
	 * Counts evaluate calls across all instances.
	 */
	static final AtomicLong EVALUATIONS = new AtomicLong();

	private final NativeBindingSetValueEvaluator left;
	private final QueryEvaluationStep subquery;
	private final String bindingName;
	private final Quantifier quantifier;
	/**
	 * Null for IN, which compares by value equality instead.
	 */
	private final Compare.CompareOp compareOp;

	private enum Quantifier {
		ANY,
		ALL,
		IN
	}

	private NativeScalarSubqueryValueEvaluator(NativeBindingSetValueEvaluator left, QueryEvaluationStep subquery,
			String bindingName, Quantifier quantifier, Compare.CompareOp compareOp) {
		this.left = left;
		this.subquery = subquery;
		this.bindingName = bindingName;
		this.quantifier = quantifier;
		this.compareOp = compareOp;
	}

	static NativeBindingSetValueEvaluator tryCompile(ValueExpr expression,
			LmdbNativeEvaluationStrategy strategy, QueryEvaluationContext context) {
		if (!(expression instanceof CompareSubQueryValueOperator operator)) {
			return null;
		}

		Quantifier quantifier;
		Compare.CompareOp compareOp = null;
		if (operator instanceof CompareAny any) {
			quantifier = Quantifier.ANY;
			compareOp = any.getOperator();
		} else if (operator instanceof CompareAll all) {
			quantifier = Quantifier.ALL;
			compareOp = all.getOperator();
		} else if (operator instanceof In) {
			quantifier = Quantifier.IN;
		} else {
			return null;
		}

		// A subquery without output bindings has no column to compare against.
		if (operator.getSubQuery().getBindingNames().isEmpty()) {
			return null;
		}

		QueryEvaluationStep subquery = LmdbNativeAggregateCompiler.tryCompile(operator.getSubQuery(), context,
				strategy, strategy.nativeSource());
		// A generic root plan is rejected as well as a failed compile.
		if (subquery == null || subquery instanceof GenericRootPlan) {
			return null;
		}

		NativeBindingSetValueEvaluator left = NativeBindingSetValueCompiler.compile(operator.getArg(), strategy,
				context);
		// Only the first name returned by the set's iterator is used.
		String bindingName = operator.getSubQuery().getBindingNames().iterator().next();
		return new NativeScalarSubqueryValueEvaluator(left, subquery, bindingName, quantifier, compareOp);
	}

	@Override
	public NativeValueOutcome evaluate(BindingSet bindings) {
		return evaluate(bindings, null);
	}

	@Override
	public NativeValueOutcome evaluate(BindingSet bindings, NativeExecutionContext executionContext) {
		EVALUATIONS.incrementAndGet();
		NativeValueOutcome leftOutcome = left.evaluate(bindings, executionContext);
		// An unbound left side yields ERROR without running the subquery.
		if (!leftOutcome.isBound()) {
			return NativeValueOutcome.ERROR;
		}

		Value leftValue = leftOutcome.value();
		// ALL starts true and ANY/IN start false. Example: with an empty subquery, ALL returns
		// true and ANY returns false.
		boolean result = quantifier == Quantifier.ALL;
		SyntheticValueSource evaluationSource = executionContext == null ? null
				: executionContext.evaluationSource();
		// The evaluation source is attached only while the rows are iterated. try-with-resources
		// closes the rows before detaching the scope.
		try (SyntheticValueSource.EvaluationScope ignored = SyntheticValueSource.attachEvaluation(evaluationSource);
				CloseableIteration<BindingSet> rows = subquery.evaluate(bindings)) {
			while (rows.hasNext()) {
				Value rightValue = rows.next().getValue(bindingName);
				if (quantifier == Quantifier.IN) {
					if (leftValue.equals(rightValue)) {
						result = true;
						break;
					}
				} else {
					boolean compared;
					try {
						compared = QueryEvaluationUtil.compare(leftValue, rightValue, compareOp);
					} catch (ValueExprEvaluationException e) {
						compared = false;
					}

					if (quantifier == Quantifier.ANY && compared) {
						result = true;
						break;
					}
					if (quantifier == Quantifier.ALL && !compared) {
						result = false;
						break;
					}
				}
			}
		}

		return NativeValueOutcome.bound(BooleanLiteral.valueOf(result));
	}
}
