package org.eclipse.rdf4j.sail.lmdb;

import java.io.IOException;
import java.util.Arrays;

import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource;

/**
 * Yields one record per run of rows sharing the plan's leading field prefix in the chosen LMDB index's key order by
 * walking an inner {@link LmdbRecordIterator} and seeking it forward past long runs.
 */
final class LmdbPrefixRunIterator implements LmdbPrefixRunCursor {

	private final LmdbPrefixRunPlan plan;
	private final TripleIndex index;
	private final boolean countRunRows;
	private final LmdbRecordIterator delegate;
	/**
	 * Holds the first row of the current run in s,p,o,c slot order, not key order. `quad()`
	 * returns this array itself, so it changes on the next call to `next()`.
	 */
	private final long[] quad = new long[4];

	private final long[] targetQuad = new long[4];
	private final long matchSubj;
	private final long matchPred;
	private final long matchObj;
	private final long matchContext;

	// batched access to the delegate: rows cross the cursor boundary in chunks, and buffered rows are stepped
	// through before a native cursor seek is issued.
	private static final int BATCH_ROWS = 128;
	// runs longer than this are skipped with one native cursor seek instead of stepping over every row.
	private static final int SKIP_MIN_RUN = 16;

	private long[] batch;
	private int batchCount;
	private int batchIndex;
	private boolean delegateExhausted;

	private boolean exhausted;
	private long runRowCount;
	private long emittedPrefixes;
	private long countedRunRows;
	private boolean metricsFlushed;
	private long[] stopPrefix;

	LmdbPrefixRunIterator(
			LmdbPrefixRunPlan plan,
			TxnManager.Txn txnRef,
			long subj, long pred, long obj, long context,
			boolean explicit,
			boolean countRunRows,
			NativeLmdbQuerySource.CursorCancellation cancellation) throws IOException {
		this.plan = plan;
		this.index = plan.index();
		// values below the match threshold mean "no constraint", kept as the -1 sentinel
		this.matchSubj = subj > 0 ? subj : -1L;
		this.matchPred = pred > 0 ? pred : -1L;
		this.matchObj = obj > 0 ? obj : -1L;
		this.matchContext = context >= 0 ? context : -1L;
		this.countRunRows = countRunRows;
		final boolean rangeSearch = index.getPatternScore(subj, pred, obj, context) > 0;
		this.delegate = new LmdbRecordIterator(
				index, rangeSearch,
				subj, pred, obj, context,
				explicit, txnRef,
				null, false, null, null,
				cancellation);
		LmdbPrefixRunPlan.OPENED.incrementAndGet();
	}

	@Override
	public boolean next() throws IOException {
		if (exhausted) {
			return false;
		}
		final int offset = nextRowOffset();
		if (offset < 0) {
			closeInternal();
			return false;
		}
		System.arraycopy(batch, offset, quad, 0, 4);
		if (stopPrefix != null && reachedStopPrefix()) {
			exhausted = true;
			return false;
		}
		// Counts the run's first row. Without `countRunRows` it stays 1.
		runRowCount = 1;
		if (countRunRows) {
			countCurrentRun();
		} else {
			advancePastCurrentRun();
		}
		emittedPrefixes++;
		if (countRunRows) {
			countedRunRows += runRowCount;
		}
		return true;
	}

	/**
	 * Offset of the next source row inside the current batch, pulling a fresh batch from the delegate when the current
	 * one is exhausted. Returns -1 once the source is drained.
	 */
	private int nextRowOffset() {
		if (batchIndex >= batchCount) {
			if (delegateExhausted) {
				return -1;
			}
			if (batch == null) {
				batch = new long[4 * BATCH_ROWS];
			}
			batchCount = delegate.fill(batch, BATCH_ROWS);
			batchIndex = 0;
			// A short fill means the delegate has no more rows; the rows already buffered are
			// still handed out.
			if (batchCount < BATCH_ROWS) {
				delegateExhausted = true;
			}
			if (batchCount <= 0) {
				return -1;
			}
		}
		// Rows are four longs wide, so row 3 starts at offset 12.
		return 4 * (batchIndex++);
	}

	/**
	 * Adds this iterator's row-level counters to the plan's global counters, once.
	 */
	private void flushMetrics() {
		// Guards against counting twice when `close()` follows an internal close after exhaustion.
		if (metricsFlushed) {
			return;
		}
		metricsFlushed = true;
		LmdbPrefixRunPlan.ROWS_SCANNED.addAndGet(delegate.getSourceRowsScannedActual());
		LmdbPrefixRunPlan.PREFIXES_EMITTED.addAndGet(emittedPrefixes);
		LmdbPrefixRunPlan.RUN_ROWS_COUNTED.addAndGet(countedRunRows);
	}

	/**
	 * Walks the current run to its end, counting its rows. Row-level stops are only consulted for plans whose stop
	 * bound reaches below the grouping prefix; prefix-only stops are checked at the next {@link #next()}.
	 */
	private void countCurrentRun() {
		// A stop prefix longer than the grouping prefix can fall inside a run, so every row must
		// be checked.
		final boolean rowLevelStop = stopPrefix != null && stopPrefix.length > plan.prefixLength();
		while (true) {
			final int offset = nextRowOffset();
			if (offset < 0) {
				exhausted = true;
				return;
			}
			if (rowLevelStop && rowReachedStopAt(offset)) {
				exhausted = true;
				return;
			}
			if (!samePrefixAt(offset)) {
				// Pushes back the first row of the next run so the following `next()` reads it.
				// The offset was just taken from the current batch.
				batchIndex--;
				return;
			}
			runRowCount++;
		}
	}

	/**
	 * Steps over the current run row by row, but seeks if the run is long enough to be worth skipping directly.
	 */
	private void advancePastCurrentRun() {
		int scanned = 0;
		while (true) {
			final int offset = nextRowOffset();
			if (offset < 0) {
				exhausted = true;
				return;
			}
			if (!samePrefixAt(offset)) {
				batchIndex--;
				return;
			}
			scanned++;
			// a run still growing at the end of the buffered batch gets a direct seek rather than refilling the
			// batch.
			if (scanned >= SKIP_MIN_RUN && batchIndex >= batchCount && !delegateExhausted) {
				seekPastCurrentRun();
				return;
			}
		}
	}

	/**
	 * True if {@code row}'s leading fields, in key order and compared unsigned, are at or above the stop prefix.
	 */
	private boolean rowReachedStop(long[] row) {
		final char[] fieldSeq = index.getFieldSeq();
		// Compares only as far as the stop prefix reaches. A row equal on all those fields counts
		// as reached, so the stop is inclusive.
		for (int i = 0; i < stopPrefix.length && i < fieldSeq.length; i++) {
			final int cmp = Long.compareUnsigned(row[fieldIndex(fieldSeq[i])], stopPrefix[i]);
			if (cmp < 0) {
				return false;
			}
			if (cmp > 0) {
				return true;
			}
		}
		return true;
	}

	/**
	 * Like {@link #rowReachedStop(long[])} but reads the row in place in the current batch.
	 */
	private boolean rowReachedStopAt(int offset) {
		final char[] fieldSeq = index.getFieldSeq();
		for (int i = 0; i < stopPrefix.length && i < fieldSeq.length; i++) {
			final int cmp = Long.compareUnsigned(batch[offset + fieldIndex(fieldSeq[i])], stopPrefix[i]);
			if (cmp < 0) {
				return false;
			}
			if (cmp > 0) {
				return true;
			}
		}
		return true;
	}

	/**
	 * True if the row at {@code offset} in the current batch shares the run's grouping-field prefix with {@link #quad}.
	 */
	private boolean samePrefixAt(int offset) {
		final char[] fieldSeq = index.getFieldSeq();
		for (int i = 0; i < plan.prefixLength(); i++) {
			final int fieldIndex = fieldIndex(fieldSeq[i]);
			if (batch[offset + fieldIndex] != quad[fieldIndex]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Seeks {@link #delegate} forward past the current run to the target computed by
	 * {@link #prepareNextSeekTarget()}; closes the iterator when no later run can exist.
	 */
	private void seekPastCurrentRun() {
		if (!prepareNextSeekTarget()) {
			closeInternal();
			return;
		}
		// The seek moves the cursor, so the buffered rows must not be served again.
		discardBatch();
		if (!delegate.seekForward(targetQuad[0], targetQuad[1], targetQuad[2], targetQuad[3])) {
			exhausted = true;
		}
	}

	/**
	 * Drops the buffered batch: a seek moves the delegate's position, so rows buffered from before it are stale.
	 */
	private void discardBatch() {
		batchIndex = 0;
		batchCount = 0;
		// Cleared because a seek may place the cursor where more rows follow.
		delegateExhausted = false;
	}

	@Override
	public boolean seekTo(long runPrefixValue) {
		if (exhausted) {
			return false;
		}
		final char[] fieldSeq = index.getFieldSeq();
		// Only the last grouping position takes the requested value. Earlier prefix fields keep the
		// current run's values; every later field takes its bound value or 0.
		final int targetPosition = plan.prefixLength() - 1;
		for (int i = 0; i < fieldSeq.length; i++) {
			final int fieldIndex = fieldIndex(fieldSeq[i]);
			long v;
			if (i < targetPosition) {
				v = quad[fieldIndex];
			} else if (i == targetPosition) {
				v = runPrefixValue;
			} else {
				final long bound = boundValue(fieldIndex);
				// Unbound fields use 0, the lowest unsigned value, so the seek lands at the start
				// of the target run.
				v = bound == -1L ? 0L : bound;
			}
			targetQuad[fieldIndex] = v;
		}
		return seekToTargetQuad();
	}

	@Override
	public boolean seekTo(long[] prefixValues) {
		if (exhausted) {
			return false;
		}
		final char[] fieldSeq = index.getFieldSeq();
		for (int i = 0; i < fieldSeq.length; i++) {
			final int fieldIndex = fieldIndex(fieldSeq[i]);
			long v;
			// Missing prefix positions fall back to the bound value or 0; values beyond the key
			// length are ignored.
			if (i < prefixValues.length) {
				v = prefixValues[i];
			} else {
				final long bound = boundValue(fieldIndex);
				v = bound == -1L ? 0L : bound;
			}
			targetQuad[fieldIndex] = v;
		}
		return seekToTargetQuad();
	}

	/**
	 * Positions the delegate on the first row at-or-after {@link #targetQuad}, stepping through the buffered rows
	 * before paying for a native cursor seek. Returns false once the source is exhausted.
	 */
	private boolean seekToTargetQuad() {
		// rows still buffered might already reach the target
		final char[] fieldSeq = index.getFieldSeq();
		// A linear scan of the remaining buffered rows; the first row at or after the target wins.
		for (int i = batchIndex; i < batchCount; i++) {
			if (keyCompareAt(4 * i, fieldSeq) >= 0) {
				batchIndex = i;
				return true;
			}
		}
		// The buffered rows were the delegate's last ones, so nothing can reach the target.
		if (delegateExhausted) {
			exhausted = true;
			return false;
		}
		// a direct cursor seek replaces the skipped rows
		discardBatch();
		if (!delegate.seekForward(targetQuad[0], targetQuad[1], targetQuad[2], targetQuad[3])) {
			exhausted = true;
			return false;
		}
		return true;
	}

	/**
	 * Compares the row in {@link #batch} at {@code offset} against {@link #targetQuad} along the index's key order:
	 * negative if the row sorts before the target, 0 if it matches, positive if it sorts after.
	 */
	private int keyCompareAt(int offset, char[] fieldSeq) {
		for (char field : fieldSeq) {
			final int fieldIndex = fieldIndex(field);
			final int cmp = Long.compareUnsigned(batch[offset + fieldIndex], targetQuad[fieldIndex]);
			if (cmp != 0) {
				return cmp;
			}
		}
		return 0;
	}

	@Override
	public void stopBefore(long[] prefixStartInclusive) {
		this.stopPrefix = prefixStartInclusive == null ? null
				: Arrays.copyOf(prefixStartInclusive, prefixStartInclusive.length);
	}

	private boolean reachedStopPrefix() {
		return rowReachedStop(quad);
	}

	@Override
	public long[] quad() {
		return quad;
	}

	@Override
	public long runRowCount() {
		return runRowCount;
	}

	@Override
	public long getSourceRowsScannedActual() {
		return delegate.getSourceRowsScannedActual();
	}

	@Override
	public long getSourceRowsMatchedActual() {
		return delegate.getSourceRowsMatchedActual();
	}

	@Override
	public long getSourceRowsFilteredActual() {
		return delegate.getSourceRowsFilteredActual();
	}

	@Override
	public String getIndexName() {
		return index.toString();
	}

	/**
	 * Computes the synthetic seek target into {@link #targetQuad}. Lower-position grouping fields copy the current run
	 * value; the deepest non-bound grouping field is incremented to move to the next run; higher-position grouping
	 * fields and non-grouping field slots fall to their bound value (when bound) or {@code 0}. Returns {@code false} if
	 * the run is the final value in its prefix (all grouping fields bound or already at {@link Long#MAX_VALUE}).
	 */
	private boolean prepareNextSeekTarget() {
		final char[] fieldSeq = index.getFieldSeq();
		int incrementAt = -1;
		for (int i = plan.prefixLength() - 1; i >= 0; i--) {
			final int fieldIndex = fieldIndex(fieldSeq[i]);
			// Bound fields cannot change, and `Long.MAX_VALUE` would overflow on +1, so those
			// fields move the increment to a shallower field. Example: prefix (s,p) with p bound
			// to 7 and s=42 gives a target of s=43, p=7, and the rest bound or 0.
			if (boundValue(fieldIndex) == -1L && quad[fieldIndex] != Long.MAX_VALUE) {
				incrementAt = i;
				break;
			}
		}
		if (incrementAt < 0) {
			return false;
		}
		for (int i = 0; i < fieldSeq.length; i++) {
			final int fieldIndex = fieldIndex(fieldSeq[i]);
			long v;
			if (i < incrementAt) {
				v = quad[fieldIndex];
			} else if (i == incrementAt) {
				v = quad[fieldIndex] + 1L;
			} else {
				final long bound = boundValue(fieldIndex);
				v = bound == -1L ? 0L : bound;
			}
			targetQuad[fieldIndex] = v;
		}
		return true;
	}

	/**
	 * The bound value of a field, or -1 when the field is unconstrained.
	 */
	private long boundValue(int fieldIndex) {
		return switch (fieldIndex) {
		case 0 -> matchSubj;
		case 1 -> matchPred;
		case 2 -> matchObj;
		case 3 -> matchContext;
		default -> throw new IllegalArgumentException("Invalid statement field index: " + fieldIndex);
		};
	}

	private static int fieldIndex(char field) {
		return switch (field) {
		case 's' -> 0;
		case 'p' -> 1;
		case 'o' -> 2;
		case 'c' -> 3;
		default -> throw new IllegalArgumentException("Invalid statement field: " + field);
		};
	}

	private void closeInternal() {
		exhausted = true;
		flushMetrics();
		delegate.close();
	}

	@Override
	public void close() {
		closeInternal();
	}
}
