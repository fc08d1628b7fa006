/*
 * Runs a nested-loop join over slot rows. Each row pulled from the left cursor opens the right
 * plan against the shared RowState, and each right row is emitted with a multiplicity that
 * JoinWeightDelivery combines. Pattern plans are read as raw quads, one at a time at first and
 * later in batches. Each quad is bound into the row under a mark, and that mark is rolled back
 * before the next right row. When the right plan reads no slot that the left side produces, the
 * right rows seen for the first left row are captured and replayed for every later left row
 * instead of reopening the plan. close releases every owned resource and collects the failures.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
final class JoinCursor implements FactorizedRowCursor {
	/**
	 * Cap on captured right rows: at 65536 rows capture is dropped and the right plan is reopened
	 * for each left row.
	 */
	static final int MAX_MATERIALIZED_ROWS = 1 << 16;
	/**
	 * Number of quads read one at a time before batching is tried, so the third scalar quad
	 * triggers tryEnablePatternBatch.
	 */
	static final int SCALAR_PATTERN_ROWS = 2;
	/**
	 * Batch size in quads; each quad takes four longs, so a full batch holds 1024 longs.
	 */
	static final int PATTERN_BATCH_ROWS = 256;

	final RowCursor leftCursor;
	final SlotPlan right;
	final RowState row;
	private final JoinWeightDelivery weights = new JoinWeightDelivery();
	private boolean closed;
	final PathTargetDecision pathTargetDecision;
	final boolean ownsPathTargetDecision;
	private int probePollTick;
	RowCursor rightCursor;
	/**
	 * Slots the right plan produces, in capture order; null when this join may not replay.
	 */
	final int[] replaySlots;
	final RightMemoProbe rightMemo;
	NativeLmdbQuerySource.NativeProbe rightProbe;
	PathResultMemo pathMemo;
	boolean pathMemoInitialized;
	final PatternPlan patternRight;
	PatternCursor patternCursor;
	boolean patternRightActive;
	LmdbAdaptiveLongArray patternBatchMemory;
	int patternBatchCapacityRows;
	int patternBatchRows;
	int patternBatchPosition;
	int patternScalarRows;
	boolean patternBatchRefused;
	/**
	 * Row mark taken before the current pattern quad was bound; -1 when no quad binding is held.
	 */
	int patternMark = -1;
	LmdbAdaptiveLongArray replayMemory;
	int replayRows;
	boolean capturingReplay;
	boolean replayDisabled;
	boolean rightMaterialized;
	/**
	 * Next captured row to bind for the current left row; -1 means the next left row has to be
	 * read first.
	 */
	int replayIndex = -1;
	/**
	 * Row mark taken before the current replayed row was bound; -1 when none is held.
	 */
	int replayMark = -1;

	JoinCursor(final RowCursor leftCursor, final SlotPlan right, final RowState row, final long leftProducedMask) {
		this(leftCursor, right, row, leftProducedMask, null, false, Double.NaN, Double.NaN, Double.NaN);
	}

	JoinCursor(final RowCursor leftCursor, final SlotPlan right, final RowState row, final long leftProducedMask,
			final PathTargetDecision pathTargetDecision, final boolean ownsPathTargetDecision,
			final double expectedProbes, final double perProbeRows, final double sweepEstimate) {
		this(leftCursor, right, row, leftProducedMask, pathTargetDecision, ownsPathTargetDecision, row.boundMask(),
				expectedProbes, perProbeRows, sweepEstimate);
	}

	JoinCursor(final RowCursor leftCursor, final SlotPlan right, final RowState row, final long leftProducedMask,
			final PathTargetDecision pathTargetDecision, final boolean ownsPathTargetDecision,
			final long entryBoundMask, final double expectedProbes, final double perProbeRows,
			final double sweepEstimate) {
		// The left input is used as is only when encounter order is not required and the right
		// plan is replay-safe; otherwise it is wrapped with LmdbNativeFactorAlgebra.logical.
		this.leftCursor = !row.encounterOrderRequired && SlotPlan.encounterOrderReplaySafe(right) ? leftCursor
				: LmdbNativeFactorAlgebra.logical(leftCursor, row);
		this.right = right;
		this.row = row;
		this.pathTargetDecision = pathTargetDecision;
		this.ownsPathTargetDecision = ownsPathTargetDecision;
		this.patternRight = right instanceof PatternPlan p ? p : null;
		final long readMask = LmdbNativeAggregateCompiler.memoReadMask(right);
		// Replay is allowed only when the right plan's memo read mask is non-negative and shares
		// no bit with the slots the left side produces, so the right rows do not depend on left
		// bindings.
		this.replaySlots = readMask >= 0 && (readMask & leftProducedMask) == 0
				? LmdbNativeAggregateCompiler.slotsOf(right.producedMask())
				: null;
		// The sweep-only memo is tried only when replay is off, so at most one of the two caches
		// is active.
		this.rightMemo = replaySlots == null
				? RightMemoProbe.tryCreateSweepOnly(right, leftProducedMask, readMask, row, entryBoundMask,
						expectedProbes, perProbeRows, sweepEstimate)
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
		} catch (final IOException | RuntimeException | Error failure) {
			// On any failure the cursor closes itself; if closing added failures the combined
			// throwable is thrown, otherwise the original is rethrown unchanged.
			final Throwable combined = JoinCleanup.close(this, failure);
			if (combined != failure) {
				NativeContextClosingIteration.throwFailure(combined);
			}
			throw failure;
		}
	}

	private boolean advance() throws IOException {
		if (closed) {
			return false;
		}
		// The tick also advances on each loop turn below, so a long scan of rejected rows still
		// reaches the deadline check.
		LmdbNativeProbeDeadline.poll(++probePollTick);
		row.cancellation.poll(probePollTick);

		// A pending repeat from the weight delivery is served before any cursor moves.
		if (weights.repeat()) {
			return true;
		}
		if (rightMaterialized) {
			return nextReplay();
		}
		for (;;) {
			LmdbNativeProbeDeadline.poll(++probePollTick);
			if (patternRightActive) {
				if (nextPatternRight()) {
					// Pattern rows always carry weight 1, so they can always be captured.
					if (capturingReplay) {
						recordReplay();
					}
					weights.emit(1);
					return true;
				}
				closePatternRight();
				if (finishCapturedRight()) {
					return nextReplay();
				}
			} else if (rightCursor != null) {
				if (rightCursor.next()) {
					final long rightWeight = JoinWeightDelivery.claim(rightCursor);
					if (capturingReplay) {
						// Captured rows store bindings but no weight, so any weight other than 1
						// ends capture for the rest of the join.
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
				// When the capturing pass ends, every later left row is served from the captured
				// rows.
				if (finishCapturedRight()) {
					return nextReplay();
				}
			}
			if (!leftCursor.next()) {
				return false;
			}
			weights.left(leftCursor);
			// openRight returns null for a pattern plan, whose rows then come through
			// nextPatternRight.
			rightCursor = openRight();
			// Capture can start only while nothing is materialized and replay has not been
			// disabled; in practice that is the first left row.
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
		// When the right plan is the decision's path and targets are known, the path opens on the
		// shared probe with those targets. Another plan covered by the decision opens through
		// JoinPlan.openWithTargets.
		if (pathTargetDecision != null && pathTargetDecision.appliesTo(right)) {
			if (right == pathTargetDecision.path && pathTargetDecision.targets != null) {
				if (rightProbe == null) {
					rightProbe = row.source.newProbe(row.cursorCancellation());
				}
				return pathTargetDecision.path.open(row, rightProbe, null, pathTargetDecision.targets);
			}
			if (right != pathTargetDecision.path) {
				return JoinPlan.openWithTargets(right, row, pathTargetDecision);
			}
		}
		if (patternRight == null && !(right instanceof PathPlan)) {
			if (rightMemo != null) {
				final RowCursor memoized = rightMemo.open(row);
				if (memoized != null) {
					return memoized;
				}
			}
			return right.open(row);
		}
		// The native probe is created once and reused for every left row by pattern and path
		// plans.
		if (rightProbe == null) {
			rightProbe = row.source.newProbe(row.cursorCancellation());
		}
		if (patternRight != null) {
			if (patternCursor == null) {
				patternCursor = new PatternCursor();
			}
			// patternCursor is one object that is reused for every left row.
			final PatternCursor raw = patternRight.openRaw(row, rightProbe, patternCursor);
			if (raw == PatternCursor.EMPTY) {
				return EmptyCursor.INSTANCE;
			}
			// The batch counters are reset so that quads left over from the previous left row are
			// not read again.
			patternRightActive = true;
			patternBatchRows = 0;
			patternBatchPosition = 0;
			patternScalarRows = 0;
			return null;
		}
		if (!pathMemoInitialized) {
			// The path memo is built once, and only when replay is off.
			pathMemo = replaySlots == null ? PathResultMemo.tryCreate((PathPlan) right, row) : null;
			pathMemoInitialized = true;
		}
		return ((PathPlan) right).open(row, rightProbe, pathMemo);
	}

	/**
	 * Turns a completed capture into replay mode; replayIndex -1 makes replayNext read a new left
	 * row before binding.
	 */
	private boolean finishCapturedRight() {
		if (!capturingReplay) {
			return false;
		}
		capturingReplay = false;
		rightMaterialized = true;
		replayIndex = -1;
		return true;
	}

	private boolean nextPatternRight() throws IOException {
		// Undoes the bindings of the previous quad before the next quad is bound.
		releasePatternBinding();
		for (;;) {
			if (patternBatchMemory != null) {
				final long[] patternBatch = patternBatchMemory.values();
				if (patternBatchPosition >= patternBatchRows) {
					patternBatchRows = patternCursor.fill(patternBatch, patternBatchCapacityRows);
					patternBatchPosition = 0;
					if (patternBatchRows == 0) {
						return false;
					}
				}
				// Quads are stored four longs apiece, so position 3 reads from offset 12.
				final int offset = patternBatchPosition++ << 2;
				if (bindPattern(patternBatch, offset)) {
					return true;
				}
				continue;
			}
			final long[] quad = patternCursor.next();
			if (quad == null) {
				return false;
			}
			// Batching is tried once, at the third scalar quad; success moves reading to the batch
			// branch, and refusal stops further attempts.
			if (++patternScalarRows > SCALAR_PATTERN_ROWS && !patternBatchRefused) {
				tryEnablePatternBatch();
			}
			if (bindPattern(quad, 0)) {
				return true;
			}
		}
	}

	/**
	 * Asks for room for 256 quads, falls back to 64, and when both fail marks batching as refused
	 * for the life of the cursor.
	 */
	private void tryEnablePatternBatch() {
		LmdbAdaptiveLongArray memory =
				LmdbAdaptiveLongArray.tryCreate(row, PATTERN_BATCH_ROWS * 4);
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

	private boolean bindPattern(final long[] quad, final int offset) {
		// A rejected quad is rolled back so that it leaves no partial bindings; on success the
		// mark is kept for releasePatternBinding.
		final int mark = row.mark();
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
		Throwable failure = JoinCleanup.close(this::releasePatternBinding, null);
		failure = JoinCleanup.close(patternCursor, failure);
		if (failure != null) {
			NativeContextClosingIteration.throwFailure(failure);
		}
	}

	/**
	 * For each left row, walks the captured rows from 0 and binds each one under a mark, skipping
	 * rows that conflict with the left bindings. With zero captured rows, every left row yields
	 * nothing.
	 */
	boolean replayNext() throws IOException {
		for (;;) {
			if (replayIndex >= 0) {
				releaseReplay();
				while (replayIndex < replayRows) {
					final int rowIndex = replayIndex++;
					final int mark = row.mark();
					if (bindReplay(rowIndex)) {
						replayMark = mark;
						return true;
					}
					row.rollback(mark);
				}
				replayIndex = -1;
			}
			if (!leftCursor.next()) {
				return false;
			}
			weights.left(leftCursor);
			replayIndex = 0;
		}
	}

	boolean bindReplay(final int rowIndex) {
		final int width = replaySlots.length;
		// A zero-width plan binds nothing, so each captured row simply repeats the left row.
		if (width == 0) {
			return true;
		}
		// Captured rows lie back to back, width longs each; with width 3, row 2 starts at offset
		// 6.
		int offset = rowIndex * width;
		final long[] replayValues = replayMemory.values();
		for (int i = 0; i < replaySlots.length; i++) {
			final long value = replayValues[offset + i];
			// -1 marks a slot that was not bound and is skipped
			if (value != -1L && !row.bind(replaySlots[i], value)) {
				return false;
			}
		}
		return true;
	}

	void recordReplay() {
		if (replayRows >= MAX_MATERIALIZED_ROWS) {
			disableReplay();
			return;
		}
		final int width = replaySlots.length;
		if (width != 0) {
			if (!ensureReplayCapacity(replayRows + 1, width)) {
				disableReplay();
				return;
			}
			final long[] replayValues = replayMemory.values();
			final int offset = replayRows * width;
			for (int i = 0; i < width; i++) {
				// Copies the current slot values of the replay slots.
				replayValues[offset + i] = row.slots[replaySlots[i]];
			}
		}
		replayRows++;
	}

	private boolean ensureReplayCapacity(final int requiredRows, final int width) {
		// multiplyExact throws on int overflow instead of wrapping.
		final int required = Math.multiplyExact(requiredRows, width);
		if (replayMemory != null && replayMemory.length() >= required) {
			return true;
		}
		final int currentRows = replayMemory == null ? 0 : replayMemory.length() / width;
		// Capacity starts at 16 rows and doubles up to the row cap, never below what is required.
		// With width 3 the first array holds 48 longs, and the 17th row grows it to 32 rows, or 96
		// longs.
		int grownRows = currentRows == 0 ? Math.min(16, MAX_MATERIALIZED_ROWS)
				: Math.min(MAX_MATERIALIZED_ROWS, currentRows << 1);
		if (grownRows < requiredRows) {
			grownRows = requiredRows;
		}
		final int grownLength = Math.multiplyExact(grownRows, width);
		if (replayMemory == null) {
			replayMemory = LmdbAdaptiveLongArray.tryCreate(row, grownLength);
			return replayMemory != null;
		}
		return replayMemory.ensureCapacity(grownLength);
	}

	private void disableReplay() {
		// Disabling is permanent: the memory is freed and the right plan is reopened for each
		// later left row.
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
		weights.clear();
		// Each step runs even if an earlier one failed; failures are chained and thrown once at
		// the end, and each owned field is cleared before its close call.
		Throwable failure = JoinCleanup.close(this::releaseReplay, null);
		failure = JoinCleanup.close(this::closeRight, failure);
		if (pathMemo != null) {
			final PathResultMemo owned = pathMemo;
			pathMemo = null;
			failure = JoinCleanup.close(owned::close, failure);
		}
		if (rightMemo != null) {
			failure = JoinCleanup.close(rightMemo::close, failure);
		}
		if (rightProbe != null) {
			final NativeLmdbQuerySource.NativeProbe owned = rightProbe;
			rightProbe = null;
			failure = JoinCleanup.close(owned, failure);
		}
		if (patternBatchMemory != null) {
			final LmdbAdaptiveLongArray owned = patternBatchMemory;
			patternBatchMemory = null;
			failure = JoinCleanup.close(owned, failure);
		}
		if (replayMemory != null) {
			final LmdbAdaptiveLongArray owned = replayMemory;
			replayMemory = null;
			failure = JoinCleanup.close(owned, failure);
		}
		failure = JoinCleanup.close(leftCursor, failure);
		// The path target decision is closed only when this cursor was given ownership of it.
		if (ownsPathTargetDecision) {
			failure = JoinCleanup.close(pathTargetDecision::close, failure);
		}
		if (failure != null) {
			NativeContextClosingIteration.throwFailure(failure);
		}
	}

	void closeRight() {
		// The field is cleared before closing; the pattern side closes before the ordinary cursor,
		// and their failures are combined.
		final RowCursor owned = rightCursor;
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
