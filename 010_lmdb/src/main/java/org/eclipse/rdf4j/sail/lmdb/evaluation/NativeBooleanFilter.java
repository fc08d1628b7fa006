package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelTermKindProof;

/** A boolean filter compiled in terms of dense row slots. */
@Experimental
interface NativeBooleanFilter {

	/** Returns whether the row state satisfies the predicate. */
	boolean accept(RowState row);

	/**
	 * Associates this filter with its scalar plan. Returns this filter unchanged when the plan is {@code null}.
	 */
	default NativeBooleanFilter plannedBy(NativeScalarPlan plan) {
		return plan == null ? this : new PlannedNativeBooleanFilter(this, plan);
	}

	/** Declares the capabilities of this predicate. By default the predicate is opaque. */
	default NativePredicateCapabilities capabilities() {
		return NativePredicateCapabilities.opaque(batchReadMask());
	}

	/** Emits strategy diagnostics. The default emits none. */
	default void explainStrategies() {
	}

	/** Returns whether the predicate involves a variable predicate. False by default. */
	default boolean variablePredicateExists() {
		return false;
	}

	/**
	 * Compacts a selection vector in place, keeping only indices that pass. The default implementation materializes each
	 * row into {@code scratch} and delegates to {@link #accept(RowState)}.
	 */
	default int selectBatch(NativeBatch batch, int[] sel, int n, RowState scratch) {
		// Accepted indices are packed to the front of sel. Writing is safe because accepted never
		// exceeds i. Entries at or after the returned count are stale. scratch is overwritten per
		// row.
		int accepted = 0;
		for (int i = 0; i < n; i++) {
			int physicalRow = sel[i];
			batch.copyToRow(physicalRow, scratch.slots);
			// The bound mask must follow the copied slots, because accept may consult it.
			scratch.recomputeBoundMask();
			if (accept(scratch)) {
				sel[accepted++] = physicalRow;
			}
		}
		return accepted;
	}

	/**
	 * Declares the row-state slots read during batch selection. A predicate that cannot prove a narrower mask must leave
	 * the default full mask in place.
	 */
	default long batchReadMask() {
		// -1L sets all 64 bits, declaring every slot read.
		return -1L;
	}

	/**
	 * Returns a term-kind proof for the given argument slots, or {@code null} when none is known.
	 */
	default KernelTermKindProof pageProof(int[] argSlots) {
		return null;
	}

	/** Returns whether this filter can be forked for a parallel worker. */
	default boolean parallelWorkerForkable() {
		return false;
	}

	/** Returns an independent worker-local predicate body, or {@code null} when unsupported. */
	default NativeBooleanFilter forkForParallelWorker() {
		return null;
	}

	/** Returns an independent worker-local predicate body under the given execution context. */
	default NativeBooleanFilter forkForParallelWorker(NativeScalarPlan.WorkerContext context) {
		// The default ignores the context.
		return forkForParallelWorker();
	}

	/** Releases worker-local predicate resources. The default has none. */
	default void close() {
	}

}
