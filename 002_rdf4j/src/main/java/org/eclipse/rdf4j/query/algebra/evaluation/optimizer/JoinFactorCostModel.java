package org.eclipse.rdf4j.query.algebra.evaluation.optimizer;

import java.util.Map;
import java.util.Optional;

import org.eclipse.rdf4j.query.algebra.TupleExpr;

/**
 * A store's own estimate of what evaluating one join argument costs at a given point of a join order: how it is
 * read (which statement components the lookup binds), how many rows it reads and gives, and the work that takes.
 */
public interface JoinFactorCostModel {

	/** The estimate for {@code factor}, or empty when the model has none for it. */
	Optional<FactorCostEstimate> estimateFactorCost(TupleExpr factor, CostContext context);

	/**
	 * Where in a join order a factor is costed: the plan's variable names, which of them (bit i for name i) are bound
	 * before the factor, how many rows come in, how many distinct lookup bindings those rows hold (NaN if unknown),
	 * and whether the factor runs once per incoming row.
	 */
	record CostContext(String[] variableNames, long boundVarMask, double outerRows, double distinctLookupBindings,
			boolean nestedIteratorInvocation, boolean finalStep) {

		public static CostContext of(String[] variableNames, long boundVarMask, double outerRows,
				double distinctLookupBindings, boolean nestedIteratorInvocation, boolean finalStep) {
			return new CostContext(variableNames, boundVarMask, outerRows, distinctLookupBindings,
					nestedIteratorInvocation, finalStep);
		}
	}

	/**
	 * The cost of one factor. Component masks use bit {@code c.ordinal()} of the statement components S, P, O, C.
	 */
	interface FactorCostEstimate {

		double getWorkRows();

		double getOutputRows();

		/** Rows read from the index before the factor's own filters. */
		double getAccessRowsBeforeFilter();

		boolean hasPhysicalAccessPath();

		boolean isDirectLookup();

		int getLookupComponentMask();

		int getMissingLookupComponentMask();

		/** Whether {@link #getWorkRows()} already counts one invocation per incoming row. */
		boolean isRepeatedInvocationsCosted();

		Map<String, String> getStringMetrics();

		Map<String, Double> getDoubleMetrics();
	}
}
