package org.eclipse.rdf4j.query.algebra.evaluation.impl.evaluationsteps;

import java.util.function.Predicate;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;

/**
 * Optional optimization seam for a QueryEvaluationStep that can evaluate a correlated join as a single backend batch.
 */
@Experimental
@InternalUseOnly
public interface BatchCorrelatedJoinProvider {

	/**
	 * Supported join modes.
	 */
	@Experimental
	enum Mode {
		/** plain inner join semantics. */
		INNER,
		/** keep outer rows with at least one match (EXISTS). */
		SEMI,
		/** keep outer rows with no match (NOT EXISTS). */
		ANTI,
		/**
		 * left outer join / OPTIONAL: keep every outer row regardless of match, and append matches when present.
		 */
		LEFT
	}

	/**
	 * A host that exposes a {@link BatchCorrelatedJoinProvider}.
	 */
	@Experimental
	interface Host {
		/**
		 * Returns the provider this host offers for batched correlated joins.
		 */
		BatchCorrelatedJoinProvider batchCorrelatedJoinProvider();
	}

	/**
	 * The request for a batched correlated join.
	 *
	 * @param outer           stream of left outer rows.
	 * @param entryBindings   bindings in effect when the join is entered.
	 * @param sharedVariables variables shared between the outer rows and the right-side step.
	 * @param mode            join semantics.
	 * @param condition       optional condition on joined rows; {@code null} when absent.
	 */
	@Experimental
	record BatchCorrelationRequest(
			CloseableIteration<BindingSet> outer,
			BindingSet entryBindings,
			String[] sharedVariables,
			Mode mode,
			Predicate<BindingSet> condition) {

		/**
		 * Builds a request with no join condition, so condition is null.
		 */
		public BatchCorrelationRequest(CloseableIteration<BindingSet> outer, BindingSet entryBindings,
				String[] sharedVariables, Mode mode) {
			this(outer, entryBindings, sharedVariables, mode, null);
		}
	}

	/**
	 * Returns {@code true} when this provider can batch-evaluate the described shape and mode.
	 */
	boolean supports(QueryEvaluationStep rightPatternStep, String[] shared, Mode mode, boolean hasCondition);

	/**
	 * Executes one batch.
	 */
	CloseableIteration<BindingSet> tryBatchJoin(BatchCorrelationRequest request, QueryEvaluationStep rightPatternStep);
}
