package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * The compiled value-ID projection of a compiled expression: the slot mask it reads and its ID-valued evaluator.
 */
@Experimental
final class LmdbNativeCompiledId {

	/**
	 * Read directly by callers. scalarPlan stays null when the two-argument constructor is used.
	 */
	final long requiredMask;
	final LmdbNativeIdEvaluator evaluator;
	private final NativeScalarPlan scalarPlan;

	LmdbNativeCompiledId(final long requiredMask, final LmdbNativeIdEvaluator evaluator) {
		this(requiredMask, evaluator, null);
	}

	LmdbNativeCompiledId(final long requiredMask, final LmdbNativeIdEvaluator evaluator,
			final NativeScalarPlan scalarPlan) {
		this.requiredMask = requiredMask;
		this.evaluator = evaluator;
		this.scalarPlan = scalarPlan;
	}

	NativeScalarPlan scalarPlan() {
		return scalarPlan;
	}
}
