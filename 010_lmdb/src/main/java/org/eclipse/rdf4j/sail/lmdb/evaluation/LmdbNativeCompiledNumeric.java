package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * The compiled numeric projection of a compiled expression: the slot mask it reads and its numeric evaluator.
 */
@Experimental
final class LmdbNativeCompiledNumeric {

	/**
	 * Read directly by callers. scalarPlan stays null when the two-argument constructor is used.
	 */
	final long requiredMask;
	final LmdbNativeNumericEvaluator evaluator;
	private final NativeScalarPlan scalarPlan;

	LmdbNativeCompiledNumeric(final long requiredMask, final LmdbNativeNumericEvaluator evaluator) {
		this(requiredMask, evaluator, null);
	}

	LmdbNativeCompiledNumeric(final long requiredMask, final LmdbNativeNumericEvaluator evaluator,
			final NativeScalarPlan scalarPlan) {
		this.requiredMask = requiredMask;
		this.evaluator = evaluator;
		this.scalarPlan = scalarPlan;
	}

	NativeScalarPlan scalarPlan() {
		return scalarPlan;
	}
}
