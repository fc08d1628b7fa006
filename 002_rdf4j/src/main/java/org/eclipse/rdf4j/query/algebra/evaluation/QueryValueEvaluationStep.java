package org.eclipse.rdf4j.query.algebra.evaluation;

import java.util.function.Function;
import java.util.function.Predicate;

import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.BlankNodeEffects;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.util.QueryEvaluationUtil;

/**
 * A prepared value expression: given a solution, it yields the expression's value.
 */
@FunctionalInterface
public interface QueryValueEvaluationStep {

	Value evaluate(BindingSet bindings) throws QueryEvaluationException;

	/**
	 * Whether the value is the same for every solution.
	 */
	default boolean isConstant() {
		return false;
	}

	/**
	 * How evaluating this expression creates or reads blank nodes; none by default.
	 */
	default BlankNodeEffects blankNodeEffects() {
		return BlankNodeEffects.NONE;
	}

	/**
	 * The expression as a filter condition: true when its effective boolean value is true; an evaluation error, as
	 * in a SPARQL filter, counts as false.
	 */
	default Predicate<BindingSet> asPredicate() {
		return bindings -> {
			try {
				return QueryEvaluationUtil.getEffectiveBooleanValue(evaluate(bindings));
			} catch (ValueExprEvaluationException e) {
				return false;
			}
		};
	}

	/**
	 * A step that evaluates through the function and reports the given blank-node effects.
	 */
	static QueryValueEvaluationStep withBlankNodeEffects(Function<BindingSet, Value> evaluation,
			BlankNodeEffects effects) {
		return new QueryValueEvaluationStep() {
			@Override
			public Value evaluate(BindingSet bindings) {
				return evaluation.apply(bindings);
			}

			@Override
			public BlankNodeEffects blankNodeEffects() {
				return effects;
			}
		};
	}

	/**
	 * A step whose value never changes.
	 */
	final class ConstantQueryValueEvaluationStep implements QueryValueEvaluationStep {

		private final Value value;

		public ConstantQueryValueEvaluationStep(Value value) {
			this.value = value;
		}

		@Override
		public Value evaluate(BindingSet bindings) {
			return value;
		}

		@Override
		public boolean isConstant() {
			return true;
		}
	}
}
