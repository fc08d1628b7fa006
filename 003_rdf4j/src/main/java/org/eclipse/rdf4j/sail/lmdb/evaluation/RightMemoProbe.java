package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.rdf4j.common.annotation.Experimental;

/// A replay cache for one OPTIONAL arm.
///
/// On the first row for each left-correlated key, the arm runs as a correlated
/// probe while its rows are recorded; later rows sharing the key replay the cached
/// rows. Optionally, a key-global sweep materialises the whole arm once into a
/// key->rows table that every later probe reads from.
@Experimental
final class RightMemoProbe extends NativeOptionalReplayCache<long[][]> {
	/**
	 * The most rows a memo holds; not read anywhere in this file.
	 */
	static final int MAX_MEMO_ROWS = 16_384;

	/// The largest number of correlated key slots a key-global sweep accepts.
	static final int MAX_SWEEP_KEY_SLOTS = 4;

	/**
	 * A distinct zero-length instance handed to the cache. It is empty like a real empty result,
	 * so isRejected is checked before the length test in open.
	 */
	private static final long[][] TOO_LARGE = new long[0][];

	final SlotPlan right;
	final int[] replaySlots;
	int[] sweepKeySlots;
	GroupKey sweepProbeKey;
	HashMap<GroupKey, long[][]> sweptRows;
	boolean sweepPending;

	RightMemoProbe(SlotPlan right, int[] keySlots, int[] replaySlots) {
		super(keySlots, TOO_LARGE);
		this.right = right;
		this.replaySlots = replaySlots;
	}

	/// Creates a memo probe keyed on the row's current bound mask. Returns null when
	/// memoisation is disabled, `right` does not correlate against the left
	/// (`readMask` does not intersect `leftProducedMask`), or it binds no slots.
	static RightMemoProbe tryCreate(SlotPlan right, long leftProducedMask, long readMask, RowState row,
			double expectedProbes, double perProbeRows, double sweepEstimate) {
		return tryCreate(
			right,
			leftProducedMask,
			readMask,
			row,
			row.boundMask(),
			expectedProbes,
			perProbeRows,
			sweepEstimate);
	}

	/// Creates the memo probe against an explicit entry bound mask.
	static RightMemoProbe tryCreate(SlotPlan right, long leftProducedMask, long readMask, RowState row,
			long entryBoundMask, double expectedProbes, double perProbeRows, double sweepEstimate) {
		if (!Boolean.parseBoolean(System.getProperty("rdf4j.lmdb.leftjoin.memo.enabled", "true"))) {
			return null;
		}
		// A negative mask (top bit set) is declined, as is an arm that reads nothing the left side
		// produces.
		if (readMask < 0 || (readMask & leftProducedMask) == 0) {
			return null;
		}
		// A single pattern, alone or under a filter, is not memoised.
		if (right instanceof PatternPlan || right instanceof FilterPlan
				&& ((FilterPlan) right).arg instanceof PatternPlan) {
			return null;
		}
		// Replayed rows carry exactly the slots the arm produces, in ascending slot order.
		int[] replaySlots = LmdbNativeAggregateCompiler.slotsOf(right.producedMask());
		if (replaySlots.length == 0) {
			return null;
		}
		RightMemoProbe probe = new RightMemoProbe(
			right,
			LmdbNativeAggregateCompiler.slotsOf(readMask),
			replaySlots);
		long correlatedMask = readMask & leftProducedMask;
		int shape = Long.bitCount(correlatedMask);
		// The key-global sweep needs a non-empty correlated key of limited width
		// whose slots are not already bound on entry.
		if (sweepEnabled() && correlatedMask != 0L && shape <= MAX_SWEEP_KEY_SLOTS
				&& (correlatedMask & entryBoundMask) == 0L
				// A key-global sweep returns the arm's total result, so it is exact
				// only when every correlated slot is one the arm itself produces.
				&& (correlatedMask & ~right.producedMask()) == 0L
				&& sweepJustified(expectedProbes, perProbeRows, sweepEstimate)) {
			probe.sweepKeySlots = LmdbNativeAggregateCompiler.slotsOf(correlatedMask);
			probe.sweepPending = true;
		}
		return probe;
	}

	/// A probe prepared only for its key-global sweep. Null when memoisation or the
	/// sweep itself is unavailable.
	static RightMemoProbe tryCreateSweepOnly(SlotPlan right, long leftProducedMask, long readMask, RowState row,
			double expectedProbes, double perProbeRows, double sweepEstimate) {
		return tryCreateSweepOnly(
			right,
			leftProducedMask,
			readMask,
			row,
			row.boundMask(),
			expectedProbes,
			perProbeRows,
			sweepEstimate);
	}

	static RightMemoProbe tryCreateSweepOnly(SlotPlan right, long leftProducedMask, long readMask, RowState row,
			long entryBoundMask, double expectedProbes, double perProbeRows, double sweepEstimate) {
		RightMemoProbe probe = tryCreate(
			right,
			leftProducedMask,
			readMask,
			row,
			entryBoundMask,
			expectedProbes,
			perProbeRows,
			sweepEstimate);
		// A probe that can only memoise per key is discarded here; callers get one only when the
		// sweep is armed.
		return probe != null && probe.sweepPending ? probe : null;
	}

	/// The key-global sweep's feature flag; off by default.
	static boolean sweepEnabled() {
		return Boolean.parseBoolean(System.getProperty("rdf4j.lmdb.leftjoin.sweep.enabled", "false"));
	}

	/// Whether one whole-arm sweep pays off: its estimate must stay within
	/// [#sweepMaxRows()] and must not exceed the expected probes times a per-key
	/// overhead of 8 plus the per-probe rows.
	static boolean sweepJustified(double expectedProbes, double perProbeRows, double sweepEstimate) {
		if (!Double.isFinite(expectedProbes) || expectedProbes <= 0) {
			return false;
		}
		if (!Double.isFinite(sweepEstimate) || sweepEstimate < 0) {
			return false;
		}
		long sweepMaxRows = sweepMaxRows();
		if (sweepEstimate > sweepMaxRows) {
			return false;
		}
		// With 1,000 expected probes and 2 rows per probe, the keyed cost is 1000 * (8 + 2) =
		// 10,000. A sweep estimated at 9,000 passes and one at 12,000 fails. A non-finite or
		// non-positive per-probe count counts as 0.
		double keyedPlan = expectedProbes * (8.0 + (Double.isFinite(perProbeRows) && perProbeRows > 0
				? perProbeRows
				: 0));
		return sweepEstimate <= keyedPlan;
	}

	/// The most rows a sweep may materialise before it declines.
	static long sweepMaxRows() {
		// A missing or non-numeric property falls back to one million.
		return Long.getLong("rdf4j.lmdb.leftjoin.sweep.maxRows", 1_000_000L);
	}

	/// Estimated rows of `plan` for the given bound mask. A multi-join is estimated
	/// as the product of its pattern children in derived order; NaN when no finite,
	/// non-negative estimate is available.
	static double fragmentRowsForMask(SlotPlan plan, RowState row, long boundMask) {
		if (plan instanceof MultiJoinPlan) {
			double estimate = 1.0d;
			long mask = boundMask;
			// Each child is estimated with the mask widened by its predecessors. Patterns
			// estimated at 10 and then 3 give 30.
			for (SlotPlan child : ((MultiJoinPlan) plan).derivedPlan(mask).order) {
				if (!(child instanceof PatternPlan)) {
					return Double.NaN;
				}
				double childEstimate = ((PatternPlan) child).estimateForBoundMask(
					mask,
					row == null ? null : row.source);
				if (!Double.isFinite(childEstimate) || childEstimate < 0) {
					return Double.NaN;
				}
				estimate *= childEstimate;
				mask |= child.producedMask();
			}
			// A product that overflows to infinity yields NaN, not a huge estimate.
			return Double.isFinite(estimate) ? estimate : Double.NaN;
		}
		double declared = plan.estimateRows(row, boundMask);
		return Double.isFinite(declared) && declared >= 0 ? declared : Double.NaN;
	}

	/// Returns a cursor over the cached arm rows for the current key, recording them on a miss.
	RowCursor open(RowState row) throws IOException {
		// The sweep runs lazily on the first open, never at construction.
		if (sweepPending) {
			sweep(row);
		}
		if (sweptRows != null) {
			// A key slot that is still unbound cannot be looked up in the swept table.
			for (int slot : sweepKeySlots) {
				// -1 marks an unbound slot. This returns null rather than an empty cursor, so no
				// swept answer is claimed for such a row.
				if (row.slots[slot] == -1L) {
					return null;
				}
			}
			// sweepProbeKey is the sweep's scratch key, refilled in place for every lookup.
			long[][] cached = sweptRows.get(sweepProbeKey.refill(row.slots, sweepKeySlots));
			return cached == null ? EmptyCursor.INSTANCE : new MemoReplayCursor(row, replaySlots, cached);
		}
		long[][] cached = lookupRows(row.slots);
		if (isRejected(cached)) {
			return null;
		}
		if (cached != null) {
			return cached.length == 0 ? EmptyCursor.INSTANCE
					: new MemoReplayCursor(row, replaySlots, cached);
		}
		final GroupKey storedKey = copyLookupKey();
		return new MemoRecordingCursor(right.open(row), row, replaySlots, this, storedKey);
	}

	///
	/// Runs the arm once with every key-slot correlation dropped and builds the
	/// probe's own key->rows table. If a row arrives with an unbound key slot or
	/// more than [#sweepMaxRows()] rows arrive, nothing is published and the probe
	/// stays on its per-key correlated path.
	///
	private void sweep(RowState row) throws IOException {
		// Cleared before running, so a declined or throwing sweep is never attempted again.
		sweepPending = false;
		long maxRows = sweepMaxRows();
		long[] savedKeys = new long[sweepKeySlots.length];
		for (int i = 0; i < sweepKeySlots.length; i++) {
			// The row's own key values are blanked so the arm is not narrowed to the current key.
			// The finally block restores them.
			savedKeys[i] = row.replaceSlot(sweepKeySlots[i], -1L);
		}
		HashMap<GroupKey, ArrayList<long[]>> collected = new HashMap<>();
		GroupKey scratch = new GroupKey(new long[sweepKeySlots.length]);
		// Roll back whatever the arm binds during the sweep.
		int mark = row.mark();
		boolean complete;
		try {
			// The batch capacity of 16,384 matches the NativeBatch built in drainBatch.
			BatchCursor batch = right instanceof MultiJoinPlan ? ((MultiJoinPlan) right).openBatch(
				row,
				16384)
					: null;
			if (batch != null) {
				LmdbNativeAggregateCompiler.LEFTJOIN_SWEEP_BATCHES.incrementAndGet();
				complete = drainBatch(batch, row.slots.length, collected, scratch, maxRows);
			} else {
				complete = drainRows(row, collected, scratch, maxRows);
			}
		} finally {
			row.rollback(mark);
			for (int i = 0; i < sweepKeySlots.length; i++) {
				row.replaceSlot(sweepKeySlots[i], savedKeys[i]);
			}
		}
		// collected is dropped, and sweptRows stays null, so open keeps using lookupRows.
		if (!complete) {
			// Declining leaves the per-key arm in place.
			return;
		}
		HashMap<GroupKey, long[][]> table = new HashMap<>(collected.size() * 2);
		for (Map.Entry<GroupKey, ArrayList<long[]>> entry : collected.entrySet()) {
			ArrayList<long[]> bucket = entry.getValue();
			table.put(entry.getKey(), bucket.toArray(new long[bucket.size()][]));
		}
		sweptRows = table;
		// Mutating this key later is harmless only because every table key was stored through
		// storedCopy.
		sweepProbeKey = scratch;
		LmdbNativeAggregateCompiler.LEFTJOIN_SWEEP_BUILDS.incrementAndGet();
	}

	/// Record-at-a-time sweep drain, used for arms with no batch form.
	private boolean drainRows(RowState row, HashMap<GroupKey, ArrayList<long[]>> collected, GroupKey scratch,
			long maxRows) throws IOException {
		long total = 0L;
		try (RowCursor sweep = right.open(row)) {
			while (sweep.next()) {
				boolean keyKnown = true;
				for (int slot : sweepKeySlots) {
					if (row.slots[slot] == -1L) {
						keyKnown = false;
						break;
					}
				}
				// An unbound key or an over-cap total declines the sweep.
				if (!keyKnown || ++total > maxRows) {
					return false;
				}
				record(row.slots, collected, scratch);
			}
			return true;
		}
	}

	private boolean drainBatch(BatchCursor batchCursor, int length, HashMap<GroupKey, ArrayList<long[]>> collected,
			GroupKey scratch, long maxRows) throws IOException {
		long total = 0L;
		try (BatchCursor cursor = batchCursor) {
			NativeBatch batch = new NativeBatch(length, 16384);
			long[] scratchRow = new long[length];
			int rows;
			while ((rows = cursor.fill(batch)) > 0) {
				for (int i = 0; i < rows; i++) {
					// selection maps the i-th live row to its physical position in the batch.
					batch.copyToRow(batch.selection[i], scratchRow);
					boolean keyKnown = true;
					for (int slot : sweepKeySlots) {
						if (scratchRow[slot] == -1L) {
							keyKnown = false;
							break;
						}
					}
					// Same guard as drainRows.
					if (!keyKnown || ++total > maxRows) {
						return false;
					}
					record(scratchRow, collected, scratch);
				}
			}
			return true;
		}
	}

	private void record(long[] slots, HashMap<GroupKey, ArrayList<long[]>> collected, GroupKey scratch) {
		ArrayList<long[]> bucket = collected.get(scratch.refill(slots, sweepKeySlots));
		if (bucket == null) {
			// Only a NEW key publishes a retained-key copy; probe-only lookups of
			// existing keys stay allocation-free.
			bucket = new ArrayList<>();
			collected.put(scratch.storedCopy(), bucket);
		}
		// Values are laid out in replaySlots order, which is what MemoReplayCursor receives.
		long[] values = new long[replaySlots.length];
		for (int i = 0; i < replaySlots.length; i++) {
			values[i] = slots[replaySlots[i]];
		}
		bucket.add(values);
	}

	/// Drops the per-key cache entries and the swept table's contents.
	void close() {
		clearEntries();
		if (sweptRows != null) {
			sweptRows.clear();
		}
	}

}
