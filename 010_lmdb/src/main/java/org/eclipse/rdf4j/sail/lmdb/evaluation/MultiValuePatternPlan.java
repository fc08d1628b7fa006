/*
 * Plans a pattern whose constrained slot may take any of a set of constant ids, with one sub-plan
 * per constant at the same array index. At open time a bound slot picks the single matching
 * alternative or yields no rows, and an unbound slot concatenates all alternatives. When a
 * fallback plan exists and the slot or one of the fallback's runtime slots is bound, the fallback
 * runs instead and its rows are filtered against the constant set. The constructor folds the
 * produced slots and the static estimate from the alternatives.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
final class MultiValuePatternPlan implements SlotPlan {
	/**
	 * Index into row.slots of the constrained variable; a negative index disables the check, and
	 * -1L in a slot means unbound.
	 */
	final int constrainedSlot;
	final long[] constants;
	final PatternPlan[] alternatives;
	final PatternPlan fallback;
	final ValueSetFilter fallbackFilter;
	final boolean exactFilterRewrite;
	final int exactProbeCount;
	final long producedMask;
	final double staticEstimate;

	MultiValuePatternPlan(NativeLmdbQuerySource source, int constrainedSlot, long[] constants,
			PatternPlan[] alternatives, PatternPlan fallback) {
		this(source, constrainedSlot, constants, alternatives, fallback, false, 0);
	}

	MultiValuePatternPlan(NativeLmdbQuerySource source, int constrainedSlot, long[] constants,
			PatternPlan[] alternatives, PatternPlan fallback, boolean exactFilterRewrite, int exactProbeCount) {
		// A filter is built only when a fallback exists, so the fallback path always has a filter
		// to apply.
		this(constrainedSlot, constants, alternatives, fallback,
				fallback == null ? null : new ValueSetFilter(source, constrainedSlot, constants),
				exactFilterRewrite, exactProbeCount);
	}

	private MultiValuePatternPlan(int constrainedSlot, long[] constants, PatternPlan[] alternatives,
			PatternPlan fallback, ValueSetFilter fallbackFilter,
			boolean exactFilterRewrite, int exactProbeCount) {
		this.constrainedSlot = constrainedSlot;
		this.constants = constants;
		this.alternatives = alternatives;
		this.fallback = fallback;
		this.fallbackFilter = fallbackFilter;
		this.exactFilterRewrite = exactFilterRewrite;
		this.exactProbeCount = exactProbeCount;
		long mask = 0L;
		double estimate = 0d;
		for (PatternPlan alternative : alternatives) {
			mask |= alternative.producedMask();
			// Negative estimates count as zero, and one non-finite alternative keeps the total
			// infinite: estimates 10, -3, 5 give 15, while 10, NaN, 5 give infinity.
			if (Double.isFinite(estimate) && Double.isFinite(alternative.staticEstimate)) {
				estimate += Math.max(0d, alternative.staticEstimate);
			} else {
				estimate = Double.POSITIVE_INFINITY;
			}
		}
		this.producedMask = mask;
		this.staticEstimate = estimate;
	}

	MultiValuePatternPlan forkForParallelWorker() {
		return forkForParallelWorker(null);
	}

	MultiValuePatternPlan forkForParallelWorker(NativeScalarPlan.WorkerContext context) {
		// Only the filter is forked per worker; constants and sub-plans are shared by reference
		// between the copies.
		ValueSetFilter workerFilter = fallbackFilter == null ? null
				: context == null ? fallbackFilter.forkForParallelWorker()
						: fallbackFilter.forkForParallelWorker(context);
		return new MultiValuePatternPlan(constrainedSlot, constants, alternatives, fallback,
				workerFilter, exactFilterRewrite, exactProbeCount);
	}

	@Override
	public RowCursor open(RowState row) throws IOException {
		RowCursor cursor = openUninstrumented(row);
		if (exactFilterRewrite && row.exactValuesMetrics != null) {
			long probes = exactProbeCount;
			// With the slot already bound at most one constant can match, so the recorded probe
			// count is 1 or 0 rather than exactProbeCount.
			if (constrainedSlot >= 0 && row.slots[constrainedSlot] != -1L) {
				probes = contains(constants, row.slots[constrainedSlot]) ? 1L : 0L;
			}
			row.exactValuesMetrics.recordProbes(probes);
			return new ExactValuesMultiValueCursor(cursor, row.exactValuesMetrics);
		}
		return cursor;
	}

	private RowCursor openUninstrumented(RowState row) throws IOException {
		if (fallback != null && shouldUseFallback(row)) {
			return new FilterCursor(fallback.open(row), fallbackFilter, row);
		}
		if (constrainedSlot >= 0) {
			long bound = row.slots[constrainedSlot];
			// A bound value selects the alternative at the index of the matching constant; a value
			// outside the set yields an empty cursor without opening any plan.
			if (bound != -1L) {
				for (int i = 0; i < constants.length; i++) {
					if (constants[i] == bound) {
						return alternatives[i].open(row);
					}
				}
				return EmptyCursor.INSTANCE;
			}
		}
		return new MultiValuePatternCursor(alternatives, row);
	}

	private static boolean contains(long[] values, long candidate) {
		for (long value : values) {
			if (value == candidate) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A bound constrained slot always prefers the fallback; otherwise the fallback decides from
	 * its own runtime-bound slots. Callers must check that fallback is non-null first.
	 */
	boolean shouldUseFallback(RowState row) {
		if (constrainedSlot >= 0) {
			long constrained = row.slots[constrainedSlot];
			if (constrained != -1L) {
				return true;
			}
		}
		return fallback.hasRuntimeBoundSlot(row);
	}

	@Override
	public long producedMask() {
		return producedMask;
	}

	@Override
	public LmdbNativeWork estimateWork(RowState row, long boundMask) {
		if (fallback != null && row != null && shouldUseFallback(row)) {
			return fallback.estimateWork(row, boundMask);
		}
		double rows = LmdbNativeWork.rowsOut(this, row, boundMask);
		if (Double.isNaN(rows)) {
			// Without a row estimate the work is only a lower bound of 8 per alternative, e.g. 3
			// alternatives give at least 24.
			return LmdbNativeWork.atLeast(8d * alternatives.length);
		}
		return LmdbNativeWork.exact(8d * alternatives.length + rows);
	}

	@Override
	public double estimate(RowState row) {
		if (fallback != null && shouldUseFallback(row)) {
			return fallback.estimate(row);
		}
		if (constrainedSlot >= 0) {
			long bound = row.slots[constrainedSlot];
			if (bound != -1L) {
				for (int i = 0; i < constants.length; i++) {
					if (constants[i] == bound) {
						return alternatives[i].estimate(row);
					}
				}
				return 0d;
			}
		}
		// A known static total is raised to at least 1; an infinite one becomes 64 rows per
		// alternative, e.g. 4 alternatives give 256.
		return Double.isFinite(staticEstimate) ? Math.max(1d, staticEstimate) : alternatives.length * 64d;
	}
}
