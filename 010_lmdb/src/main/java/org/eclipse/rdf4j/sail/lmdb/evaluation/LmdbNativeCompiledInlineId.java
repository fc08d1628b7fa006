/*
 * Holds one compiled expression that yields a value ID per row, together with the slot mask it
 * reads, a flag saying whether encounter-order replay is allowed, and an optional scalar plan.
 * Each row is evaluated through NativeExpressionDomain.id, which receives this object, the plan
 * and the evaluator together.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;

/** Compiled inline-ID projection with its encounter-order replay flag and optional scalar plan. */
@Experimental
final class LmdbNativeCompiledInlineId {

	private final long requiredMask;
	private final boolean encounterOrderReplaySafe;
	private final LmdbNativeIdEvaluator evaluator;
	private final NativeScalarPlan scalarPlan;

	LmdbNativeCompiledInlineId(final long requiredMask, final boolean encounterOrderReplaySafe,
			final LmdbNativeIdEvaluator evaluator) {
		this(requiredMask, encounterOrderReplaySafe, evaluator, null);
	}

	LmdbNativeCompiledInlineId(final long requiredMask, final boolean encounterOrderReplaySafe,
			final LmdbNativeIdEvaluator evaluator, final NativeScalarPlan scalarPlan) {
		this.requiredMask = requiredMask;
		this.encounterOrderReplaySafe = encounterOrderReplaySafe;
		this.evaluator = evaluator;
		this.scalarPlan = scalarPlan;
	}

	long requiredMask() {
		return requiredMask;
	}

	boolean encounterOrderReplaySafe() {
		return encounterOrderReplaySafe;
	}

	NativeScalarPlan scalarPlan() {
		return scalarPlan;
	}

	boolean workerBindable() {
		return scalarPlan != null && scalarPlan.workerBindable();
	}

	/**
	 * Hands the row state to the slot-reader overload by casting it.
	 */
	long id(final RowState row) {
		return id((LmdbNativeSlotReader) row);
	}

	long id(final LmdbNativeSlotReader row) {
		return NativeExpressionDomain.id(row, this, scalarPlan, evaluator);
	}

	/**
	 * Returns null when there is no scalar plan, the same case in which workerBindable is false;
	 * otherwise the plan builds the worker-local copy.
	 */
	LmdbNativeCompiledInlineId bindForWorker(final NativeScalarPlan.WorkerContext context) {
		return scalarPlan == null ? null : scalarPlan.bindInlineId(context);
	}
}
