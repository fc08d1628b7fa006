package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * The compiled truth-valued projection of a compiled expression: the slot mask it reads and its three-valued truth
 * evaluator.
 */
@Experimental
final class LmdbNativeCompiledTruth {

	/**
	 * Read directly by callers. scalarPlan stays null when the two-argument constructor is used.
	 */
	final long requiredMask;
	final LmdbNativeTruthEvaluator evaluator;
	private final NativeScalarPlan scalarPlan;

	LmdbNativeCompiledTruth(final long requiredMask, final LmdbNativeTruthEvaluator evaluator) {
		this(requiredMask, evaluator, null);
	}

	LmdbNativeCompiledTruth(final long requiredMask, final LmdbNativeTruthEvaluator evaluator,
			final NativeScalarPlan scalarPlan) {
		this.requiredMask = requiredMask;
		this.evaluator = evaluator;
		this.scalarPlan = scalarPlan;
	}

	NativeScalarPlan scalarPlan() {
		return scalarPlan;
	}
}
