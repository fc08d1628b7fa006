/*
 * Streams a nested-loop join in which the left rows and the right plan bind into one shared
 * RowState. For each left row, openRight picks one way to open the right side: a targeted path
 * open, a sweep memo, a generic open, a raw pattern cursor, or a path open with a result memo.
 * Every produced row passes through JoinWeightDelivery, which repeats it left weight × right
 * weight times unless multiplicity() claims the total. When the right side reads no left-produced
 * slots, its first full pass is recorded and replayed for every later left row. Rollback marks
 * undo each binding before the next one, and close() releases all of it.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Nested-loop join cursor: for each left row the right plan is opened against the shared row state and its rows are
 * composed into that reused slot state. When the right side does not read slots produced by the left side, its rows
 * are captured once into a bounded replay tape and replayed for the following left rows.
 */
@Experimental
final class JoinCursor implements FactorizedRowCursor {
	// Upper bound on captured right rows; larger right sides stop capturing and keep streaming.
	static final int MAX_MATERIALIZED_ROWS = 65536;
	// Pattern right sides read quads one at a time until more than this many rows have been seen, then switch to
	// filling an adaptive long buffer.
	static final int SCALAR_PATTERN_ROWS = 2;
	/**
	 * Preferred pattern batch size in rows; each row takes four longs (one quad), so the buffer
	 * holds 1024 longs, falling back to 64 rows.
	 */
	static final int PATTERN_BATCH_ROWS = 256;

	/**
	 * Wrapped by LmdbNativeFactorAlgebra.logical when encounter order is required or the right
	 * plan is not replay-safe in encounter order; otherwise the caller's cursor is used as is.
	 */
	final RowCursor leftCursor;
	final SlotPlan right;
	final RowState row;
	private final JoinWeightDelivery weights = new JoinWeightDelivery();
	private boolean closed;
	final PathTargetDecision pathTargetDecision;
	final boolean ownsPathTargetDecision;
	/**
	 * Counter handed to the deadline and cancellation polls; it grows once per advance call and
	 * once more per loop pass.
	 */
	private int probePollTick;
	RowCursor rightCursor;
	/**
	 * Slot indexes the right side produces, one per replayed column; non-null only when replay is
	 * possible, and then rightMemo and pathMemo stay unused.
	 */
	final int[] replaySlots;
	final RightMemoProbe rightMemo;
	/**
	 * Created lazily on the first pattern or path open, reused for every left row, and closed only
	 * in close().
	 */
	NativeLmdbQuerySource.NativeProbe rightProbe;
	PathResultMemo pathMemo;
	boolean pathMemoInitialized;
	final PatternPlan patternRight;
	PatternCursor patternCursor;
	/**
	 * While true, rightCursor is null and right rows come from patternCursor, either scalar or
	 * batched.
	 */
	boolean patternRightActive;
	LmdbAdaptiveLongArray patternBatchMemory;
	int patternBatchCapacityRows;
	int patternBatchRows;
	int patternBatchPosition;
	int patternScalarRows;
	boolean patternBatchRefused;
	/**
	 * Row mark taken before the current pattern binding; -1 means there is nothing to roll back.
	 */
	int patternMark = -1;
	/**
	 * Row-major tape with replaySlots.length longs per captured right row; a -1 entry is skipped
	 * when replayed.
	 */
	LmdbAdaptiveLongArray replayMemory;
	int replayRows;
	boolean capturingReplay;
	boolean replayDisabled;
	boolean rightMaterialized;
	/**
	 * Next tape row to bind for the current left row; -1 means the next left row must be fetched
	 * first.
	 */
	int replayIndex = -1;
	int replayMark = -1;

	JoinCursor(RowCursor leftCursor, SlotPlan right, RowState row, long leftProducedMask) {
		// No path decision and NaN estimates, so the sweep memo gets no cost inputs.
		this(leftCursor, right, row, leftProducedMask, null, false, Double.NaN, Double.NaN, Double.NaN);
	}

	JoinCursor(RowCursor leftCursor, SlotPlan right, RowState row, long leftProducedMask,
			PathTargetDecision pathTargetDecision, boolean ownsPathTargetDecision,
			double expectedProbes, double perProbeRows, double sweepEstimate) {
		// The entry bound mask is the row's bound mask at construction time.
		this(leftCursor, right, row, leftProducedMask, pathTargetDecision, ownsPathTargetDecision, row.boundMask(),
				expectedProbes, perProbeRows, sweepEstimate);
	}

	JoinCursor(RowCursor leftCursor, SlotPlan right, RowState row, long leftProducedMask,
			PathTargetDecision pathTargetDecision, boolean ownsPathTargetDecision, long entryBoundMask,
			double expectedProbes, double perProbeRows, double sweepEstimate) {
		this.leftCursor = (row.encounterOrderRequired || !SlotPlan.encounterOrderReplaySafe(right))
				? LmdbNativeFactorAlgebra.logical(leftCursor, row)
				: leftCursor;
		this.right = right;
		this.row = row;
		this.pathTargetDecision = pathTargetDecision;
		this.ownsPathTargetDecision = ownsPathTargetDecision;
		this.patternRight = (right instanceof PatternPlan pattern) ? pattern : null;
		long readMask = LmdbNativeAggregateCompiler.memoReadMask(right);
		// Example: the right side reads mask 0b0100 and the left produces 0b0011; they are
		// disjoint, so the right rows do not depend on the left row and can be replayed. A
		// negative read mask means the reads are unknown, which rules replay out.
		this.replaySlots = readMask >= 0 && (readMask & leftProducedMask) == 0
				? LmdbNativeAggregateCompiler.slotsOf(right.producedMask())
				: null;
		// The sweep memo is only tried when replay is off; it may return null.
		this.rightMemo = (replaySlots == null)
				? RightMemoProbe.tryCreateSweepOnly(
				right,
				leftProducedMask,
				readMask,
				row,
				entryBoundMask,
				expectedProbes,
				perProbeRows,
				sweepEstimate)
				: null;
	}

	@Override
	public long multiplicity() {
		return weights.multiplicity();
	}

	@Override
	public boolean next() throws IOException {
		try {
			return advance();
		} catch (IOException | RuntimeException | Error problem) {
			Throwable combined = JoinCleanup.close(this, problem);
			if (combined != problem) {
				NativeContextClosingIteration.throwFailure(combined);
			}
			throw problem;
		}
	}

	private boolean advance() throws IOException {
		if (closed) {
			return false;
		}
		// Polled before the repeat check, so repeated copies also observe the deadline and
		// cancellation.
		LmdbNativeProbeDeadline.poll(++probePollTick);
		row.cancellation.poll(probePollTick);
		// Pending copies of the last row are handed out first; the slots still hold that row
		// because nothing has been rolled back yet.
		if (weights.repeat()) {
			return true;
		}
		// Once the tape is complete, every further row comes from replay and the right plan is
		// never opened again.
		if (rightMaterialized) {
			return nextReplay();
		}
		while (true) {
			LmdbNativeProbeDeadline.poll(++probePollTick);
			if (patternRightActive) {
				if (nextPatternRight()) {
					// Pattern rows always carry weight 1, so they can go onto the tape directly.
					if (capturingReplay) {
						recordReplay();
					}
					weights.emit(1);
					return true;
				}
				closePatternRight();
				// The right side ran dry while capturing, so the tape holds its full result.
				// replayIndex is -1, so replay starts with the next left row; the current left row
				// has already been fully served.
				if (finishCapturedRight()) {
					return nextReplay();
				}
			} else if (rightCursor != null) {
				if (rightCursor.next()) {
					long rightWeight = JoinWeightDelivery.claim(rightCursor);
					if (capturingReplay) {
						// The tape stores slot values only, not weights, so one weighted right row
						// makes replay impossible and the capture is dropped.
						if (rightWeight == 1) {
							recordReplay();
						} else {
							disableReplay();
						}
					}
					weights.emit(rightWeight);
					return true;
				}
				closeRight();
				if (finishCapturedRight()) {
					return nextReplay();
				}
			}
			if (!leftCursor.next()) {
				return false;
			}
			weights.left(leftCursor);
			// Returns null when the pattern path took over, or EmptyCursor when the pattern
			// matches nothing. An empty first pass still completes a zero-row tape.
			rightCursor = openRight();
			// Capture starts only on the first right pass; once the tape is materialized or
			// disabled, it never restarts.
			if (replaySlots != null && !rightMaterialized && !replayDisabled) {
				capturingReplay = true;
			}
		}
	}

	private boolean nextReplay() throws IOException {
		if (!replayNext()) {
			return false;
		}
		weights.emit(1);
		return true;
	}

	RowCursor openRight() throws IOException {
		// Path-target handling comes first. If right is the path itself but has no targets,
		// control falls through to the normal path open below.
		if (pathTargetDecision != null && pathTargetDecision.appliesTo(right)) {
			if (right == pathTargetDecision.path && pathTargetDecision.targets != null) {
				if (rightProbe == null) {
					rightProbe = row.source.newProbe();
				}
				return pathTargetDecision.path.open(row, rightProbe, null, pathTargetDecision.targets);
			}
			// The decision's path sits deeper inside right (a join or a filter), so the targeted
			// open recurses through it.
			if (right != pathTargetDecision.path) {
				return JoinPlan.openWithTargets(right, row, pathTargetDecision);
			}
		}
		if (patternRight == null && !(right instanceof PathPlan)) {
			// Generic plans try the sweep memo first; a null result means the memo declined this
			// row.
			if (rightMemo != null) {
				RowCursor memoized = rightMemo.open(row);
				if (memoized != null) {
					return memoized;
				}
			}
			return right.open(row);
		}
		if (rightProbe == null) {
			rightProbe = row.source.newProbe();
		}
		if (patternRight != null) {
			if (patternCursor == null) {
				patternCursor = new PatternCursor();
			}
			// The PatternCursor object is reused across left rows; the EMPTY sentinel means no
			// quad can match.
			PatternCursor raw = patternRight.openRaw(row, rightProbe, patternCursor);
			if (raw == PatternCursor.EMPTY) {
				return EmptyCursor.INSTANCE;
			}
			patternRightActive = true;
			// Counters are reset per left row, but patternBatchMemory is kept, so once batching is
			// on it stays on for later left rows.
			patternBatchRows = 0;
			patternBatchPosition = 0;
			patternScalarRows = 0;
			return null;
		}
		if (!pathMemoInitialized) {
			// Built once per cursor; it is skipped when replay already avoids reopening the right
			// side.
			pathMemo = replaySlots == null ? PathResultMemo.tryCreate((PathPlan) right, row) : null;
			pathMemoInitialized = true;
		}
		return ((PathPlan) right).open(row, rightProbe, pathMemo);
	}

	private boolean finishCapturedRight() {
		// Reports true only when a capture was running, which means the right side's full result
		// is now on the tape.
		if (!capturingReplay) {
			return false;
		}
		capturingReplay = false;
		rightMaterialized = true;
		replayIndex = -1;
		return true;
	}

	private boolean nextPatternRight() throws IOException {
		// Undoes the previous quad's slot bindings before the next quad is bound.
		releasePatternBinding();
		while (true) {
			if (patternBatchMemory != null) {
				long[] patternBatch = patternBatchMemory.values();
				if (patternBatchPosition >= patternBatchRows) {
					patternBatchRows = patternCursor.fill(patternBatch, patternBatchCapacityRows);
					patternBatchPosition = 0;
					if (patternBatchRows == 0) {
						return false;
					}
				}
				// Each quad occupies four longs; for example, position 3 gives offset 12.
				int offset = patternBatchPosition++ << 2;
				if (bindPattern(patternBatch, offset)) {
					return true;
				}
				// A quad whose values conflict with slots already bound is skipped.
				continue;
			}
			long[] quad = patternCursor.next();
			if (quad == null) {
				return false;
			}
			// Example: the third quad makes the count 3 > 2 and enables batching. That quad is
			// still bound from the scalar array, and later quads arrive through fill.
			if (++patternScalarRows > SCALAR_PATTERN_ROWS && !patternBatchRefused) {
				tryEnablePatternBatch();
			}
			if (bindPattern(quad, 0)) {
				return true;
			}
		}
	}

	private void tryEnablePatternBatch() {
		// Tries 256 rows (1024 longs) first, then 64 rows (256 longs). If both allocations fail,
		// batching is refused for the rest of this cursor's life.
		LmdbAdaptiveLongArray memory = LmdbAdaptiveLongArray.tryCreate(row, PATTERN_BATCH_ROWS * 4);
		int rows = PATTERN_BATCH_ROWS;
		if (memory == null) {
			rows = 64;
			memory = LmdbAdaptiveLongArray.tryCreate(row, rows * 4);
		}
		if (memory == null) {
			patternBatchRefused = true;
			return;
		}
		patternBatchMemory = memory;
		patternBatchCapacityRows = rows;
	}

	private boolean bindPattern(long[] quad, int offset) {
		// The mark is taken before binding so that a partial failed bind is undone; on success it
		// is kept for releasePatternBinding.
		int mark = row.mark();
		if (patternRight.bind(quad, offset, row)) {
			patternMark = mark;
			return true;
		}
		row.rollback(mark);
		return false;
	}

	private void releasePatternBinding() {
		if (patternMark >= 0) {
			row.rollback(patternMark);
			patternMark = -1;
		}
	}

	private void closePatternRight() {
		patternRightActive = false;
		patternBatchRows = 0;
		patternBatchPosition = 0;
		// The binding is released before the cursor is closed. Both steps are attempted, and the
		// collected failure is thrown afterwards.
		Throwable failure = JoinCleanup.close(this::releasePatternBinding, null);
		failure = JoinCleanup.close(patternCursor, failure);
		if (failure != null) {
			NativeContextClosingIteration.throwFailure(failure);
		}
	}

	boolean replayNext() throws IOException {
		while (true) {
			if (replayIndex >= 0) {
				// Rolls back the previously replayed row before the next tape row is bound.
				releaseReplay();
				while (replayIndex < replayRows) {
					int rowIndex = replayIndex++;
					int mark = row.mark();
					if (bindReplay(rowIndex)) {
						replayMark = mark;
						return true;
					}
					row.rollback(mark);
				}
				// The tape is exhausted for this left row, so the loop moves on to the next one.
				replayIndex = -1;
			}
			if (!leftCursor.next()) {
				return false;
			}
			// The new left row's weight is recorded here; every tape row replays with weight 1.
			weights.left(leftCursor);
			replayIndex = 0;
		}
	}

	boolean bindReplay(int rowIndex) {
		int width = replaySlots.length;
		// Zero width means the right side produces no slots, so each tape row is only a count of
		// matches.
		if (width == 0) {
			return true;
		}
		int offset = rowIndex * width;
		long[] replayValues = replayMemory.values();
		for (int i = 0; i < replaySlots.length; i++) {
			long value = replayValues[offset + i];
			// -1 marks a slot that was unbound when captured and is left untouched. A failed bind
			// means the value conflicts with one already in the row.
			if (value != -1L && !row.bind(replaySlots[i], value)) {
				return false;
			}
		}
		return true;
	}

	void recordReplay() {
		// At 65536 rows the capture is abandoned, and all later left rows stream from the right
		// plan instead.
		if (replayRows >= MAX_MATERIALIZED_ROWS) {
			disableReplay();
			return;
		}
		int width = replaySlots.length;
		// Zero-width rows allocate nothing but are still counted.
		if (width != 0) {
			if (!ensureReplayCapacity(replayRows + 1, width)) {
				disableReplay();
				return;
			}
			long[] replayValues = replayMemory.values();
			int offset = replayRows * width;
			for (int i = 0; i < width; i++) {
				replayValues[offset + i] = row.slots[replaySlots[i]];
			}
		}
		replayRows++;
	}

	private boolean ensureReplayCapacity(int requiredRows, int width) {
		// multiplyExact throws ArithmeticException if the length overflows an int.
		int required = Math.multiplyExact(requiredRows, width);
		if (replayMemory != null && replayMemory.length() >= required) {
			return true;
		}
		int currentRows = replayMemory == null ? 0 : replayMemory.length() / width;
		// Starts at 16 rows and then doubles, capped at 65536 rows and raised to at least
		// requiredRows. Example: width 3, 16 rows held, 17 needed → 32 rows, 96 longs.
		int grownRows = currentRows == 0 ? Math.min(16, MAX_MATERIALIZED_ROWS)
				: Math.min(MAX_MATERIALIZED_ROWS, currentRows << 1);
		if (grownRows < requiredRows) {
			grownRows = requiredRows;
		}
		int grownLength = Math.multiplyExact(grownRows, width);
		if (replayMemory == null) {
			replayMemory = LmdbAdaptiveLongArray.tryCreate(row, grownLength);
			return replayMemory != null;
		}
		return replayMemory.ensureCapacity(grownLength);
	}

	private void disableReplay() {
		// replayDisabled stops capture from restarting for later left rows; the tape memory is
		// freed at once.
		capturingReplay = false;
		replayDisabled = true;
		if (replayMemory != null) {
			replayMemory.close();
			replayMemory = null;
		}
		replayRows = 0;
	}

	void releaseReplay() {
		if (replayMark >= 0) {
			row.rollback(replayMark);
			replayMark = -1;
		}
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		// Idempotent. Each release step runs even if an earlier one failed: replay binding, right
		// side (which also releases the pattern binding), memos, probe, buffers, left, then an
		// owned decision. The failures are combined and thrown at the end.
		weights.clear();
		Throwable failure = JoinCleanup.close(this::releaseReplay, null);
		failure = JoinCleanup.close(this::closeRight, failure);
		if (pathMemo != null) {
			PathResultMemo owned = pathMemo;
			pathMemo = null;
			failure = JoinCleanup.close(owned::close, failure);
		}
		if (rightMemo != null) {
			failure = JoinCleanup.close(rightMemo::close, failure);
		}
		if (rightProbe != null) {
			NativeLmdbQuerySource.NativeProbe owned = rightProbe;
			rightProbe = null;
			failure = JoinCleanup.close(owned, failure);
		}
		if (patternBatchMemory != null) {
			LmdbAdaptiveLongArray owned = patternBatchMemory;
			patternBatchMemory = null;
			failure = JoinCleanup.close(owned, failure);
		}
		if (replayMemory != null) {
			LmdbAdaptiveLongArray owned = replayMemory;
			replayMemory = null;
			failure = JoinCleanup.close(owned, failure);
		}
		failure = JoinCleanup.close(leftCursor, failure);
		if (ownsPathTargetDecision) {
			failure = JoinCleanup.close(pathTargetDecision::close, failure);
		}
		if (failure != null) {
			NativeContextClosingIteration.throwFailure(failure);
		}
	}

	void closeRight() {
		// The field is cleared before closing so that a later close() does not close the same
		// cursor twice.
		RowCursor owned = rightCursor;
		rightCursor = null;
		Throwable failure = null;
		if (patternRightActive) {
			failure = JoinCleanup.close(this::closePatternRight, null);
		}
		failure = JoinCleanup.close(owned, failure);
		if (failure != null) {
			NativeContextClosingIteration.throwFailure(failure);
		}
	}

}
