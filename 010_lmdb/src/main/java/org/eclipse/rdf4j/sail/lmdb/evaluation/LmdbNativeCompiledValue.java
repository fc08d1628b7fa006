/*
 * Pairs a compiled expression's value evaluator with the slot mask it reads and an optional scalar
 * plan, so one row's decoded result can be computed through NativeExpressionDomain and rebound for
 * worker pipelines.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;

/** Compiled value projection for native expression output. */
@Experimental
final class LmdbNativeCompiledValue {

	final long requiredMask;
	final LmdbNativeValueEvaluator evaluator;
	private final NativeScalarPlan scalarPlan;

	LmdbNativeCompiledValue(final long requiredMask, final LmdbNativeValueEvaluator evaluator) {
		this(requiredMask, evaluator, null);
	}

	LmdbNativeCompiledValue(final long requiredMask, final LmdbNativeValueEvaluator evaluator,
			final NativeScalarPlan scalarPlan) {
		this.requiredMask = requiredMask;
		this.evaluator = evaluator;
		this.scalarPlan = scalarPlan;
	}

	NativeScalarPlan scalarPlan() {
		return scalarPlan;
	}

	LmdbNativeValueCodec.DecodedValue value(final LmdbNativeSlotReader row) {
		return NativeExpressionDomain.value(row, this, scalarPlan, evaluator);
	}

	/**
	 * Without a scalar plan there is nothing to rebind and null is returned; otherwise the plan
	 * creates the worker-bound copy.
	 */
	LmdbNativeCompiledValue bindForWorker(final NativeScalarPlan.WorkerContext context) {
		return scalarPlan == null ? null : scalarPlan.bindValue(context);
	}
}
