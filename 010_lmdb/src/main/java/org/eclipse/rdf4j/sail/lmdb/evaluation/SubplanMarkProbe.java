package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Answers a correlated EXISTS / NOT EXISTS subplan probe from a key set built by one full sweep of the inner plan,
 * then serves each outer row with a hash lookup.
 *
 * <p>
 * Disabled unless {@code rdf4j.lmdb.markJoin.enabled} is set. Pattern subplans are never handled. The build starts
 * after a miss threshold (64 by default) and aborts back to the per-row path beyond 4,000,000 keys or 16,000,000 sweep
 * rows by default.
 */
@Experimental
final class SubplanMarkProbe {

	static final String ENABLED_PROPERTY = "rdf4j.lmdb.markJoin.enabled";
	static final String MISS_THRESHOLD_PROPERTY = "rdf4j.lmdb.markJoin.missThreshold";
	static final String MAX_KEYS_PROPERTY = "rdf4j.lmdb.markJoin.maxKeys";
	static final String MAX_SWEEP_ROWS_PROPERTY = "rdf4j.lmdb.markJoin.maxSweepRows";

	/** Counters: completed sweeps, probes served, builds aborted to the per-row path. */
	static final AtomicLong SWEEP_BUILDS = new AtomicLong();
	static final AtomicLong SWEEP_PROBES = new AtomicLong();
	static final AtomicLong SWEEP_ABORTS = new AtomicLong();

	private final SlotPlan plan;
	private final int[] candidateSlots;
	private final long candidateMask;
	private final boolean minusSemantics;
	private final long minThresholdMisses;

	private long misses;
	private int[] keySlots;
	private long buildShapeMask;
	private KeyedMatches marks;
	private boolean removesAll;
	private boolean built;
	private boolean disabled;

	private SubplanMarkProbe(final SlotPlan plan, final int[] candidateSlots, final boolean minusSemantics) {
		this.plan = plan;
		this.candidateSlots = candidateSlots;
		long m = 0L;
		for (final int s : candidateSlots) {
			// Candidate slots must be below 64 for the mask bits to stay distinct.
			m |= 1L << s;
		}
		this.candidateMask = m;
		this.minusSemantics = minusSemantics;
		// The threshold is clamped to at least 1. Long.getLong falls back to 64 when the property
		// is missing or not a number.
		this.minThresholdMisses = Math.max(1L, Long.getLong(MISS_THRESHOLD_PROPERTY, 64L));
	}

	static boolean enabled() {
		// Boolean.getBoolean is true only when the property equals "true", ignoring case.
		return Boolean.getBoolean(ENABLED_PROPERTY);
	}

	/** Resets the sweep counters. */
	static void resetMetrics() {
		SWEEP_BUILDS.set(0);
		SWEEP_PROBES.set(0);
		SWEEP_ABORTS.set(0);
	}

	/** EXISTS fold: non-pattern inner plan, at least one memo slot. */
	static SubplanMarkProbe tryCreateExists(final SlotPlan subPlan, final int[] memoSlots) {
		if (!enabled() || memoSlots == null || memoSlots.length == 0) {
			return null;
		}
		if (subPlan instanceof PatternPlan) {
			return null; // pattern subplans are not handled here
		}
		return new SubplanMarkProbe(subPlan, memoSlots, false);
	}

	/**
	 * NOT EXISTS fold: non-pattern right plan keyed by the shared slots.
	 */
	static SubplanMarkProbe tryCreateMinus(final SlotPlan right, final long sharedMask) {
		if (enabled() && sharedMask != 0L && !(right instanceof PatternPlan)) {
			return new SubplanMarkProbe(right, LmdbNativeAggregateCompiler.slotsOf(sharedMask), true);
		}
		return null;
	}

	/**
	 * The fold's per-row probe: returns 1 (quantifier holds / keep), 0 (not / drop), or -1 (not this row's business —
	 * builds lazily behind threshold and bounds; a disabled/un-warmed probe is always -1).
	 */
	int test(final RowState row) {
		if (disabled) {
			return -1;
		}
		if (!built) {
			misses += 1;
			// The first minThresholdMisses calls return -1. With the default of 64, the build
			// happens on the 65th call.
			if (misses <= minThresholdMisses) {
				return -1;
			}
			try {
				build(row);
			} catch (final IOException | RuntimeException buildError) {
				abort();
				return -1;
			}
			// A build that set disabled without completing leaves built false.
			if (!built) {
				return -1;
			}
		}
		return probe(row);
	}

	private int probe(final RowState row) {
		// Once the sweep has set removesAll, every row is answered with 1 and no lookup.
		if (minusSemantics && removesAll) {
			SWEEP_PROBES.incrementAndGet();
			return 1;
		}
		// Keys are comparable only when the row binds exactly the candidate slots the build was
		// keyed on.
		if ((row.boundMask() & candidateMask) != buildShapeMask) {
			return -1; // this row's own bindings are not the build's footprint; per-row path serves it
		}
		SWEEP_PROBES.incrementAndGet();
		return marks.find(row.slots, keySlots) >= 0 ? 1 : 0;
	}

	private void build(final RowState row) throws IOException {
		// EXISTS keys on candidate slots bound in this row but not supplied by base bindings. NOT
		// EXISTS keys on all shared slots.
		final long keyMask = minusSemantics
				? candidateMask
				: (candidateMask & row.boundMask() & ~row.baseBindingMask);
		// The sweep cannot key by a slot the plan never produces.
		if (keyMask == 0L || (keyMask & ~plan.producedMask()) != 0L) {
			disabled = true; // nothing to key the sweep by, or a key slot the plan does not produce
			return;
		}
		keySlots = LmdbNativeAggregateCompiler.slotsOf(keyMask);
		buildShapeMask = minusSemantics ? candidateMask : (row.boundMask() & candidateMask);
		// Decides whether a right-hand row that binds no shared slot makes every left row match.
		final boolean baseCompatible = minusSemantics
				&& (row.baseBindingMask != 0L || row.base.size() > Long.bitCount(row.baseBindingMask));
		// These slots are cleared to -1 for the sweep so the inner plan enumerates them freely.
		final long mask = minusSemantics ? row.boundMask() & ~row.baseBindingMask : keyMask;
		final long maxKeys = Long.getLong(MAX_KEYS_PROPERTY, 4_000_000L);
		final long maxSweepRows = Long.getLong(MAX_SWEEP_ROWS_PROPERTY, 16_000_000L);
		final int[] clearedSlots = new int[Long.bitCount(mask)];
		final long[] clearedValues = new long[clearedSlots.length];
		int clearedCount = 0;
		// Unbind the swept slots, remembering their values for restoration.
		for (long bits = mask; bits != 0L; bits &= bits - 1L) {
			final int slot = Long.numberOfTrailingZeros(bits);
			clearedSlots[clearedCount] = slot;
			// replaceSlot hands back the old value, which is needed to restore the row.
			clearedValues[clearedCount] = row.replaceSlot(slot, -1L);
			clearedCount++;
		}
		final KeyedMatches found = new KeyedMatches(keySlots.length, 1024);
		boolean completed = false;
		boolean removeAll = false;
		// The mark lets rollback undo bindings the sweep leaves on the shared row.
		final int mark = row.mark();
		try (RowCursor sweep = plan.open(row)) {
			long swept = 0L;
			while (true) {
				if (!sweep.next()) {
					completed = true;
					break;
				}
				swept++;
				// Limits are checked after counting the row. At most maxSweepRows rows are
				// processed, and the key set can reach maxKeys + 1 before the sweep stops.
				if (swept > maxSweepRows || found.size() > maxKeys) {
					break;
				}
				int boundKeySlots = 0;
				for (final int s : keySlots) {
					if (row.slots[s] != -1L) {
						boundKeySlots++;
					}
				}
				// A fully bound key is recorded. A partly bound key, or any unbound key under
				// EXISTS, aborts the sweep. Under NOT EXISTS, a row with no key bound either sets
				// removeAll or is skipped.
				if (boundKeySlots == keySlots.length) {
					found.findOrInsert(row.slots, keySlots);
				} else if (!minusSemantics || boundKeySlots != 0) {
					break;
				} else if (baseCompatible) {
					removeAll = true;
					completed = true;
					break;
				}
			}
		} finally {
			// Bindings are undone first, then slots are restored in reverse order of clearing.
			// This runs even if the sweep throws.
			row.rollback(mark);
			for (int i = clearedCount - 1; i >= 0; i--) {
				row.replaceSlot(clearedSlots[i], clearedValues[i]);
			}
		}
		// A sweep that hit a limit or an unkeyable row falls back to the per-row path permanently.
		if (!completed) {
			abort();
			return;
		}
		marks = found;
		removesAll = removeAll;
		built = true;
		SWEEP_BUILDS.incrementAndGet();
	}

	private void abort() {
		disabled = true;
		marks = null;
		SWEEP_ABORTS.incrementAndGet();
	}
}
