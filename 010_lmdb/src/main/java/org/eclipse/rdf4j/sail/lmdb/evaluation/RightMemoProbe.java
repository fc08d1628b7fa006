package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * <p>
 * Memoizing re-probe for a correlated OPTIONAL (left-join) right arm.
 * </p>
 *
 * <p>
 * A left join whose right arm reads left-bound slots is otherwise opened afresh for every left row. This probe keys
 * the right arm's rows by the slots it reads and replays recurring probe keys from a memo instead of re-opening the
 * arm. A probe key seen for the first time opens the arm through a recording cursor that fills the memo.
 * </p>
 *
 * <p>
 * Optionally (when enabled and justified by the estimates) the whole arm is swept once with the correlation slots
 * unbound, and every later open becomes a keyed lookup into the resulting hash table.
 * </p>
 */
@Experimental
final class RightMemoProbe {

	/** Per-probe-key row cap for the memo. */
	static final int MAX_MEMO_ROWS = 16384;

	/** Maximum number of correlation slots a sweep may key on. */
	static final int MAX_SWEEP_KEY_SLOTS = 4;

	/** Memo-table sentinel for a probe key whose rows are not cached; such probes decline to the plain arm. */
	static final long[][] TOO_LARGE = new long[0][];

	/**
	 * Right arm being memoised; it is opened directly only on a memo miss or during the sweep.
	 */
	final SlotPlan right;
	/**
	 * Slots the arm reads, in slot order; their values form the memo key for each probe.
	 */
	final int[] keySlots;
	/**
	 * Slots copied out of each right row and written back on replay, in this order.
	 */
	final int[] replaySlots;
	/**
	 * Probe key to recorded rows. A zero-length array means the key produced no rows. TOO_LARGE is
	 * matched by identity, so another empty array never reads as declined.
	 */
	final HashMap<GroupKey, long[][]> rowsByKey = new HashMap<>();
	/** Reusable probe key for the memo lookup. */
	final GroupKey probeKey;

	/**
	 * Whole-arm sweep state. When sweeping, the first {@link #open} opens the right arm once with the correlation
	 * slots unbound, drains it and builds a hash table keyed by those slots; every open is then a keyed lookup
	 * returning a replay cursor over the matching right rows. {@code sweepKeySlots} is {@code null} when not sweeping.
	 */
	int[] sweepKeySlots;
	GroupKey sweepProbeKey;
	HashMap<GroupKey, long[][]> sweptRows;
	boolean sweepPending;

	RightMemoProbe(SlotPlan right, int[] keySlots, int[] replaySlots) {
		this.right = right;
		this.keySlots = keySlots;
		this.replaySlots = replaySlots;
		// Refilled in place on every open, so it is never stored as a map key itself.
		this.probeKey = new GroupKey(new long[keySlots.length]);
	}

	/**
	 * Returns a memo probe for this right arm, or {@code null} to use the un-memoized {@code right.open} path.
	 * Declines when the memo is disabled, when the arm does not read any left-produced slot, when the arm is a bare
	 * {@link PatternPlan} or a {@link FilterPlan} over a {@link PatternPlan}, or when the arm produces no slots.
	 */
	static RightMemoProbe tryCreate(SlotPlan right, long leftProducedMask, long readMask, RowState row,
			double expectedProbes, double perProbeRows, double sweepEstimate) {
		return tryCreate(right, leftProducedMask, readMask, row, row.boundMask(), expectedProbes, perProbeRows,
				sweepEstimate);
	}

	/**
	 * As {@link #tryCreate(SlotPlan, long, long, RowState, double, double, double)} but takes the bound mask captured
	 * before the join's right cursor is opened.
	 */
	static RightMemoProbe tryCreate(SlotPlan right, long leftProducedMask, long readMask, RowState row,
			long entryBoundMask, double expectedProbes, double perProbeRows, double sweepEstimate) {
		if (!Boolean.parseBoolean(System.getProperty("rdf4j.lmdb.leftjoin.memo.enabled", "true"))) {
			return null;
		}
		// Declines a negative mask (top bit set) as well as one sharing no slot with the left
		// side.
		if (readMask < 0 || (readMask & leftProducedMask) == 0) {
			return null; // not correlated
		}
		if (right instanceof PatternPlan
				|| (right instanceof FilterPlan && ((FilterPlan) right).arg instanceof PatternPlan)) {
			return null;
		}
		int[] replay = LmdbNativeAggregateCompiler.slotsOf(right.producedMask());
		if (replay.length == 0) {
			return null; // nothing to materialise
		}
		RightMemoProbe probe = new RightMemoProbe(right, LmdbNativeAggregateCompiler.slotsOf(readMask), replay);
		// Example: readMask 0b0110 and leftProducedMask 0b0011 give correlated 0b0010, so the
		// sweep keys on slot 1 alone.
		long correlated = readMask & leftProducedMask;
		if (sweepEnabled() && correlated != 0 && Long.bitCount(correlated) <= MAX_SWEEP_KEY_SLOTS
				// A sweep unbinds the correlation slots, so none of them may be bound at entry, and each must be an
				// output of the arm so the key can be read back from the drained rows.
				&& (correlated & entryBoundMask) == 0 && (correlated & ~right.producedMask()) == 0
				&& sweepJustified(expectedProbes, perProbeRows, sweepEstimate)) {
			probe.sweepKeySlots = LmdbNativeAggregateCompiler.slotsOf(correlated);
			probe.sweepPending = true;
		}
		return probe;
	}

	/**
	 * Like {@link #tryCreate}, but returns a probe only when the whole-arm sweep was admitted, otherwise {@code null}.
	 */
	static RightMemoProbe tryCreateSweepOnly(SlotPlan right, long leftProducedMask, long readMask, RowState row,
			double expectedProbes, double perProbeRows, double sweepEstimate) {
		return tryCreateSweepOnly(right, leftProducedMask, readMask, row, row.boundMask(), expectedProbes,
				perProbeRows, sweepEstimate);
	}

	static RightMemoProbe tryCreateSweepOnly(SlotPlan right, long leftProducedMask, long readMask, RowState row,
			long entryBoundMask, double expectedProbes, double perProbeRows, double sweepEstimate) {
		RightMemoProbe probe = tryCreate(right, leftProducedMask, readMask, row, entryBoundMask, expectedProbes,
				perProbeRows, sweepEstimate);
		return probe != null && probe.sweepPending ? probe : null;
	}

	static boolean sweepEnabled() {
		// Sweep limb is off by default.
		return Boolean.parseBoolean(System.getProperty("rdf4j.lmdb.leftjoin.sweep.enabled", "false"));
	}

	/**
	 * A sweep is justified when the estimated arm size is within {@link #sweepMaxRows()} and the expected probes,
	 * each priced at a fixed overhead of 8 plus its expected replay rows, cover the cost of draining the whole arm.
	 */
	static boolean sweepJustified(double expectedProbes, double perProbeRows, double sweepEstimate) {
		// Probe counts that are non-finite or not positive, and arm estimates that are negative or
		// non-finite, never admit a sweep.
		if (!Double.isFinite(expectedProbes) || expectedProbes <= 0 || !Double.isFinite(sweepEstimate)
				|| sweepEstimate < 0) {
			return false;
		}
		// A missing or invalid per-probe row estimate prices each probe at the fixed overhead
		// alone.
		double replay = Double.isFinite(perProbeRows) && perProbeRows > 0 ? perProbeRows : 0;
		double overhead = 8.0 + replay;
		// Memory bound: building materializes the whole arm.
		return sweepEstimate <= sweepMaxRows() && expectedProbes * overhead >= sweepEstimate;
	}

	/** Upper bound on the rows a sweep may materialise. */
	static long sweepMaxRows() {
		// Falls back to 1,000,000 when the property is absent or not a valid long.
		return Long.getLong("rdf4j.lmdb.leftjoin.sweep.maxRows", 1_000_000L);
	}

	/**
	 * Estimated rows of {@code plan} under {@code boundMask}, or {@code NaN} when no finite estimate is available. A
	 * multi-join is priced as the product of its pattern children in their derived order.
	 */
	static double fragmentRowsForMask(SlotPlan plan, RowState row, long boundMask) {
		// Each child is estimated with the outputs of earlier children bound. Example: 10 rows
		// then 3 rows per binding give 30. Any non-pattern child, or an invalid child estimate,
		// yields NaN.
		if (plan instanceof MultiJoinPlan) {
			double estimate = 1.0;
			long mask = boundMask;
			for (SlotPlan child : ((MultiJoinPlan) plan).derivedPlan(mask).order) {
				if (!(child instanceof PatternPlan)) {
					return Double.NaN;
				}
				double childEstimate = ((PatternPlan) child).estimateForBoundMask(mask,
						row == null ? null : row.source);
				if (!Double.isFinite(childEstimate) || childEstimate < 0.0) {
					return Double.NaN;
				}
				estimate *= childEstimate;
				mask |= child.producedMask();
			}
			// A product that overflows to infinity is reported as NaN.
			return Double.isFinite(estimate) ? estimate : Double.NaN;
		}
		double declared = plan.estimateRows(row, boundMask);
		return Double.isFinite(declared) && declared >= 0.0 ? declared : Double.NaN;
	}

	/**
	 * A null return means the caller must open the plain arm itself. A non-null cursor serves this
	 * left row from the sweep table, from the memo, or by recording a first sighting.
	 */
	RowCursor open(RowState row) throws IOException {
		if (sweepPending) {
			// Runs once, on the first open, with that open's left row as the base binding.
			sweep(row);
		}
		if (sweptRows != null) {
			for (int idx : sweepKeySlots) {
				if (row.slots[idx] == -1L) {
					// The sweep table cannot answer an unbound key.
					return null; // the key is not bound — decline to the plain arm
				}
			}
			long[][] sweepHit = sweptRows.get(sweepProbeKey.refill(row.slots, sweepKeySlots));
			// The sweep saw every arm row, so a key with no bucket has no match.
			return sweepHit == null ? EmptyCursor.INSTANCE
					: new MemoReplayCursor(row, replaySlots, sweepHit);
		}
		probeKey.refill(row.slots, keySlots);
		long[][] cached = rowsByKey.get(probeKey);
		if (cached == TOO_LARGE) {
			return null; // this key is not cached — decline to the plain arm
		}
		if (cached != null) {
			return cached.length == 0
					? EmptyCursor.INSTANCE
					: new MemoReplayCursor(row, replaySlots, cached);
		}
		// First sighting of this probe key: open the arm and record its rows into the memo.
		GroupKey storedKey = probeKey.storedCopy();
		return new MemoRecordingCursor(right.open(row), row, replaySlots, rowsByKey, storedKey);
	}

	/**
	 * Whole-arm sweep: drain the arm once with the correlation slots unbound, hash-index the rows by those slots, and
	 * let every later open replay from memory. If the drain exceeds {@link #sweepMaxRows()} or a row leaves a key slot
	 * unbound, no table is built and the per-probe memo path remains.
	 */
	private void sweep(RowState row) throws IOException {
		// Cleared first, so a sweep that aborts or throws is never retried.
		sweepPending = false;
		long maxRows = sweepMaxRows();
		long[] saved = new long[sweepKeySlots.length];
		for (int s = 0; s < sweepKeySlots.length; s++) {
			// Unbinding the key slots lets the arm enumerate every key value. The left row's
			// values are kept for the finally block.
			saved[s] = row.replaceSlot(sweepKeySlots[s], -1L);
		}
		HashMap<GroupKey, ArrayList<long[]>> acc = new HashMap<>();
		GroupKey keyProbe = new GroupKey(new long[sweepKeySlots.length]);
		boolean complete;
		int envelope = row.mark();
		try {
			// A multi-join arm is drained through its native batch cursor when it has one; otherwise through the
			// row cursor.
			BatchCursor tuples = right instanceof MultiJoinPlan
					? ((MultiJoinPlan) right).openBatch(row, 16384)
					: null;
			if (tuples != null) {
				LmdbNativeAggregateCompiler.LEFTJOIN_SWEEP_BATCHES.incrementAndGet();
				complete = drainBatch(tuples, row.slots.length, acc, keyProbe, maxRows);
			} else {
				complete = drainRows(row, acc, keyProbe, maxRows);
			}
		} finally {
			// Rollback returns the row to the mark, where the key slots were still unbound. The
			// saved key values are written back only after that, so the rollback does not unbind
			// them again.
			row.rollback(envelope);
			for (int s = 0; s < sweepKeySlots.length; s++) {
				row.replaceSlot(sweepKeySlots[s], saved[s]);
			}
		}
		if (!complete) {
			// Any partial accumulation is discarded.
			return; // exceeded maxRows, or the arm could not key its rows — the per-probe path remains
		}
		// The table is immutable after the build, so the buckets are compacted once to plain long[][].
		HashMap<GroupKey, long[][]> compacted = new HashMap<>(acc.size() * 2);
		for (Map.Entry<GroupKey, ArrayList<long[]>> entry : acc.entrySet()) {
			ArrayList<long[]> bucket = entry.getValue();
			compacted.put(entry.getKey(), bucket.toArray(new long[bucket.size()][]));
		}
		sweptRows = compacted;
		sweepProbeKey = keyProbe; // reused as the lookup key for later opens
		LmdbNativeAggregateCompiler.LEFTJOIN_SWEEP_BUILDS.incrementAndGet();
	}

	/** Row-cursor drain of the right arm. */
	private boolean drainRows(RowState row, HashMap<GroupKey, ArrayList<long[]>> acc, GroupKey keyProbe, long maxRows)
			throws IOException {
		long drained = 0;
		try (RowCursor sweep = right.open(row)) {
			while (sweep.next()) {
				boolean keyKnown = true;
				for (int idx : sweepKeySlots) {
					// A row that leaves a key slot unbound cannot be placed in any bucket, so the
					// whole sweep is abandoned.
					if (row.slots[idx] == -1L) {
						keyKnown = false;
						break;
					}
				}
				// Only keyed rows count. With a cap of 1,000,000, the 1,000,001st row aborts the
				// sweep.
				if (!keyKnown || ++drained > maxRows) {
					return false; // unkeyable row, or the arm exceeded the cap
				}
				record(row.slots, acc, keyProbe);
			}
		}
		return true;
	}

	/** Batch drain: the key is read from a scratch row copied out of each batch row. */
	private boolean drainBatch(BatchCursor tuples, int arity, HashMap<GroupKey, ArrayList<long[]>> acc,
			GroupKey keyProbe, long maxRows) throws IOException {
		long drained = 0;
		// The batch cursor is closed even when the drain returns early.
		try (BatchCursor owned = tuples) {
			NativeBatch batch = new NativeBatch(arity, 16384);
			long[] scratch = new long[arity];
			int n;
			while ((n = tuples.fill(batch)) > 0) {
				for (int i = 0; i < n; i++) {
					// selection maps the i-th live row to its physical row in the batch.
					batch.copyToRow(batch.selection[i], scratch);
					boolean keyKnown = true;
					for (int idx : sweepKeySlots) {
						if (scratch[idx] == -1L) {
							keyKnown = false;
							break;
						}
					}
					if (!keyKnown || ++drained > maxRows) {
						return false;
					}
					record(scratch, acc, keyProbe);
				}
			}
		}
		return true;
	}

	private void record(long[] slots, HashMap<GroupKey, ArrayList<long[]>> acc, GroupKey keyProbe) {
		// A copy of the key is stored only when a new bucket is created, since keyProbe is
		// refilled for every row.
		ArrayList<long[]> bucket = acc.get(keyProbe.refill(slots, sweepKeySlots));
		if (bucket == null) {
			bucket = new ArrayList<>();
			acc.put(keyProbe.storedCopy(), bucket);
		}
		// Holds only the replay slots, in replaySlots order, which is the layout replay cursors
		// read back.
		long[] product = new long[replaySlots.length];
		for (int j = 0; j < replaySlots.length; j++) {
			product[j] = slots[replaySlots[j]];
		}
		bucket.add(product);
	}

	/** Drops the memo tables. */
	void close() {
		rowsByKey.clear();
		if (sweptRows != null) {
			sweptRows.clear();
		}
	}
}
