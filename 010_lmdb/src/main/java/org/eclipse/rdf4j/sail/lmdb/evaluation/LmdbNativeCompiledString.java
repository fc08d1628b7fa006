package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * The compiled string projection of a compiled expression: the slot mask it reads and its string-valued evaluator.
 */
@Experimental
final class LmdbNativeCompiledString {

	/**
	 * Read directly by callers. scalarPlan stays null when the two-argument constructor is used.
	 */
	final long requiredMask;
	final LmdbNativeStringEvaluator evaluator;
	private final NativeScalarPlan scalarPlan;

	LmdbNativeCompiledString(final long requiredMask, final LmdbNativeStringEvaluator evaluator) {
		this(requiredMask, evaluator, null);
	}

	LmdbNativeCompiledString(final long requiredMask, final LmdbNativeStringEvaluator evaluator,
			final NativeScalarPlan scalarPlan) {
		this.requiredMask = requiredMask;
		this.evaluator = evaluator;
		this.scalarPlan = scalarPlan;
	}

	NativeScalarPlan scalarPlan() {
		return scalarPlan;
	}
}
