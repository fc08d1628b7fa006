package org.eclipse.rdf4j.query.algebra.evaluation.optimizer;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.EvaluationStatistics;

/**
 * Chooses the order of the arguments of a join, given the names bound before it and the filters that wait for their
 * variables, and says what the chosen order is estimated to cost.
 */
public interface JoinOrderPlanner {

	enum Algorithm {
		/** A bounded beam of the cheapest partial orders, for any number of arguments. */
		GREEDY,
		/** Every subset of the arguments, keeping the orders no other beats on every cost. */
		DYNAMIC_PROGRAMMING
	}

	/** The planned order, or empty when the planner cannot plan these arguments. */
	Optional<JoinOrderPlan> estimateJoinOrder(List<TupleExpr> joinArgs, Set<String> initiallyBoundVars,
			Algorithm algorithm, List<FilterConstraint> deferredFilters);

	/**
	 * A filter that the planner may place as soon as the variables it needs are bound. A pass ratio outside [0, 1]
	 * means unknown.
	 */
	final class FilterConstraint {

		private final Set<String> requiredVars;
		private final double passRatio;
		private final int conditionCost;
		private final String debugLabel;
		private final String selectivitySource;
		private final long evidenceCount;
		private final ValueExpr condition;
		private final TupleExpr nestedTupleExpression;
		private final boolean notExists;
		private final boolean lookupCompatible;
		private final boolean costOnly;

		/**
		 * @param nestedTupleExpression the sub-query of an EXISTS or NOT EXISTS condition, or null
		 * @param lookupCompatible      whether the condition can be answered by index lookups (equality with a
		 *                              constant, IN lists)
		 * @param costOnly              whether the filter only adds to the cost and stays where it is
		 */
		public FilterConstraint(Set<String> requiredVars, double passRatio, int conditionCost, String debugLabel,
				String selectivitySource, long evidenceCount, ValueExpr condition, TupleExpr nestedTupleExpression,
				boolean notExists, boolean lookupCompatible, boolean costOnly) {
			this.requiredVars = Set.copyOf(requiredVars);
			this.passRatio = passRatio;
			this.conditionCost = conditionCost;
			this.debugLabel = debugLabel;
			this.selectivitySource = selectivitySource;
			this.evidenceCount = evidenceCount;
			this.condition = condition;
			this.nestedTupleExpression = nestedTupleExpression;
			this.notExists = notExists;
			this.lookupCompatible = lookupCompatible;
			this.costOnly = costOnly;
		}

		public Set<String> getRequiredVars() {
			return requiredVars;
		}

		/** The pass ratio as given, possibly outside [0, 1]. */
		public double getRawEstimatedPassRatio() {
			return passRatio;
		}

		/** The pass ratio, NaN when the given one is not in [0, 1]. */
		public double getEstimatedPassRatio() {
			return passRatio >= 0.0d && passRatio <= 1.0d ? passRatio : Double.NaN;
		}

		/**
		 * The upper end of the 95% Wilson interval of the pass ratio over its evidence; the ratio itself without
		 * evidence.
		 */
		public double getEstimatedPassRatioUpperBound() {
			double ratio = getEstimatedPassRatio();
			if (Double.isNaN(ratio) || evidenceCount <= 0L) {
				return ratio;
			}
			return new EvaluationStatistics.FilterPassEstimate(ratio,
					EvaluationStatistics.FilterPassEstimate.Source.HEURISTIC, evidenceCount).getUpper95PassRatio();
		}

		public int getConditionCost() {
			return conditionCost;
		}

		public String getDebugLabel() {
			return debugLabel;
		}

		public String getSelectivitySource() {
			return selectivitySource;
		}

		public long getEvidenceCount() {
			return evidenceCount;
		}

		public Optional<ValueExpr> getCondition() {
			return Optional.ofNullable(condition);
		}

		public boolean hasNestedTupleExpression() {
			return nestedTupleExpression != null;
		}

		public Optional<TupleExpr> getNestedTupleExpression() {
			return Optional.ofNullable(nestedTupleExpression);
		}

		public boolean isNotExists() {
			return notExists;
		}

		public boolean isLookupCompatible() {
			return lookupCompatible;
		}

		public boolean isCostOnly() {
			return costOnly;
		}

		@Override
		public String toString() {
			return debugLabel;
		}
	}

	/**
	 * A planned order: the arguments in evaluation order, the estimated rows of the join and the work of evaluating
	 * it, the planner's diagnostics, metrics for explanations, and the steps.
	 */
	final class JoinOrderPlan {

		private final List<TupleExpr> orderedArgs;
		private final double estimatedRows;
		private final double estimatedTotalWork;
		private final List<String> diagnostics;
		private final Map<String, String> stringMetrics;
		private final Map<String, Double> doubleMetrics;
		private final List<PlanStep> steps;

		public JoinOrderPlan(List<TupleExpr> orderedArgs, double estimatedRows, double estimatedTotalWork,
				List<String> diagnostics, Map<String, String> stringMetrics, Map<String, Double> doubleMetrics,
				List<PlanStep> steps) {
			this.orderedArgs = orderedArgs;
			this.estimatedRows = estimatedRows;
			this.estimatedTotalWork = estimatedTotalWork;
			this.diagnostics = diagnostics;
			this.stringMetrics = stringMetrics;
			this.doubleMetrics = doubleMetrics;
			this.steps = steps;
		}

		public List<TupleExpr> getOrderedArgs() {
			return orderedArgs;
		}

		public double getEstimatedRows() {
			return estimatedRows;
		}

		public double getEstimatedTotalWork() {
			return estimatedTotalWork;
		}

		public List<String> getDiagnostics() {
			return diagnostics;
		}

		public Map<String, String> getStringMetrics() {
			return stringMetrics;
		}

		public Map<String, Double> getDoubleMetrics() {
			return doubleMetrics;
		}

		public List<PlanStep> getSteps() {
			return steps;
		}
	}

	/**
	 * One argument of a planned order: the names bound before it, the rows it gives on its own, the rows of the join
	 * so far after it, the work of the step, its metrics and the deferred filters applied after it.
	 */
	final class PlanStep {

		private final Set<String> boundBefore;
		private final double factorOutputRows;
		private final double resultRows;
		private final double stepWorkRows;
		private final Map<String, String> stringMetrics;
		private final Map<String, Double> doubleMetrics;
		private final List<Integer> appliedFilterIndexes;

		public PlanStep(Set<String> boundBefore, double factorOutputRows, double resultRows, double stepWorkRows,
				Map<String, String> stringMetrics, Map<String, Double> doubleMetrics,
				List<Integer> appliedFilterIndexes) {
			this.boundBefore = boundBefore;
			this.factorOutputRows = factorOutputRows;
			this.resultRows = resultRows;
			this.stepWorkRows = stepWorkRows;
			this.stringMetrics = stringMetrics;
			this.doubleMetrics = doubleMetrics;
			this.appliedFilterIndexes = List.copyOf(appliedFilterIndexes);
		}

		public Set<String> getBoundBefore() {
			return boundBefore;
		}

		public double getFactorOutputRows() {
			return factorOutputRows;
		}

		public double getResultRows() {
			return resultRows;
		}

		public double getStepWorkRows() {
			return stepWorkRows;
		}

		public Map<String, String> getStringMetrics() {
			return stringMetrics;
		}

		public Map<String, Double> getDoubleMetrics() {
			return doubleMetrics;
		}

		public List<Integer> getAppliedFilterIndexes() {
			return appliedFilterIndexes;
		}
	}
}
