/*
 * Holds a prepared evaluation step with its cost quote and, optionally, a rebind recipe, a
 * physical-properties text and output evidence. The compact constructor rejects evidence quoted
 * for a different input. rebind asks the recipe for a plan for a worker and bindings, and accepts
 * it only when that plan keeps the same properties and evidence receipt.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;

/** Immutable result contract for one prepared native physical recipe. */
record NativePhysicalResultPlan(QueryEvaluationStep step,
		NativeAggregateCostQuotes.Input input,
		NativePhysicalResultPlan.RebindRecipe rebindRecipe,
		String physicalProperties,
		NativePhysicalOutputEvidence outputEvidence) {

	NativePhysicalResultPlan {
		// Evidence may be absent, but when present its quoted input must equal this plan's input.
		if (outputEvidence != null && !outputEvidence.quotedInput().equals(input)) {
			throw new IllegalArgumentException("Physical output evidence belongs to a different quote");
		}
	}

	NativePhysicalResultPlan(QueryEvaluationStep step, NativeAggregateCostQuotes.Input input) {
		// These shorter constructors default the properties to "UNKNOWN" and leave the output
		// evidence absent.
		this(step, input, null, "UNKNOWN", null);
	}

	NativePhysicalResultPlan(QueryEvaluationStep step,
			NativeAggregateCostQuotes.Input input,
			RebindRecipe rebindRecipe) {
		this(step, input, rebindRecipe, "UNKNOWN", null);
	}

	NativePhysicalResultPlan(QueryEvaluationStep step,
			NativeAggregateCostQuotes.Input input,
			RebindRecipe rebindRecipe,
			String physicalProperties) {
		this(step, input, rebindRecipe, physicalProperties, null);
	}

	NativePhysicalResultPlan rebind(QueryEvaluationStep prepared,
			NativeScalarPlan.WorkerContext worker, BindingSet bindings) {
		NativePhysicalResultPlan rebound = rebindRecipe == null ? null
				: rebindRecipe.bind(prepared, worker, bindings);
		// The method returns null in four cases: no recipe, the recipe gives null, the properties
		// text differs, or the evidence does not match. When evidence is null, the rebound plan
		// must also have none.
		return rebound != null && physicalProperties.equals(rebound.physicalProperties)
				&& (outputEvidence == null ? rebound.outputEvidence == null
						: outputEvidence.sameReceipt(rebound.outputEvidence))
								? rebound
								: null;
	}

	@FunctionalInterface
	interface RebindRecipe {
		NativePhysicalResultPlan bind(QueryEvaluationStep prepared,
				NativeScalarPlan.WorkerContext worker, BindingSet bindings);
	}
}
