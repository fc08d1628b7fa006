/*
 * Nested-loop join cursor: for each left row it reopens the right plan and yields every right row
 * bound into the shared RowState. Pattern plans are read straight from a PatternCursor through one
 * reused probe. Once more than two scalar rows have been read, reading switches to 256- or 64-quad
 * batches if memory is available. When the right side reads no slot bound by the left, the rows of
 * the first right pass are captured, up to 65536 of them, and replayed for all later left rows
 * instead of reopening the right side. Bindings are undone with row mark/rollback before each
 * advance.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
final class AdaptiveJoinCursor implements RowCursor {

	/**
	 * Cap on captured right rows; reaching it abandons replay for the rest of this cursor's life.
	 */
	static final int MAX_MATERIALIZED_ROWS = 65536;

	final RowCursor leftCursor;
	final SlotPlan right;
	final RowState row;
	final AdaptiveFilterSession session;
	final int depth;
	/**
	 * Slots written by the right side, or null when replay is not allowed; each captured row
	 * stores one long per slot.
	 */
	final int[] replaySlots;
	final PatternPlan patternRight;

	RowCursor rightCursor;
	NativeLmdbQuerySource.NativeProbe rightProbe;
	PatternCursor patternCursor;
	boolean patternRightActive;
	LmdbAdaptiveLongArray patternBatchMemory;
	int patternBatchCapacityRows;
	int patternBatchRows;
	int patternBatchPosition;
	int patternScalarRows;
	boolean patternBatchRefused;
	/**
	 * Row mark taken before the current pattern row was bound, or -1 when no binding is held.
	 */
	int patternMark = -1;
	LmdbAdaptiveLongArray replayMemory;
	int replayRows;
	boolean capturingReplay;
	boolean replayDisabled;
	boolean rightMaterialized;
	int replayIndex = -1;
	int replayMark = -1;

	AdaptiveJoinCursor(RowCursor leftCursor, SlotPlan right, RowState row, long leftProducedMask,
			AdaptiveFilterSession session, int depth) {
		this.leftCursor = leftCursor;
		this.right = right;
		this.row = row;
		this.session = session;
		this.depth = depth;
		this.patternRight = right instanceof PatternPlan pattern ? pattern : null;
		// A negative read mask, or any overlap with slots produced by the left side, leaves
		// replaySlots null.
		long readMask = LmdbNativeAggregateCompiler.memoReadMask(right);
		// the right side can be replayed only if it reads nothing bound by the left side
		this.replaySlots = readMask >= 0L && (readMask & leftProducedMask) == 0L
				? LmdbNativeAggregateCompiler.slotsOf(right.producedMask())
				: null;
	}

	@Override
	public boolean next() throws IOException {
		// Once the first pass is captured, the right side is never reopened and replayNext drives
		// the left cursor itself.
		if (rightMaterialized) {
			return replayNext();
		}
		for (;;) {
			if (patternRightActive) {
				if (nextPatternRight()) {
					session.joinRow();
					if (capturingReplay) {
						recordReplay();
					}
					return true;
				}
				closePatternRight();
				// The current left row has already been served by the live pass, so replay begins
				// with the next left row because replayIndex is -1.
				if (finishCapturedRight()) {
					return replayNext();
				}
			} else if (rightCursor != null) {
				if (rightCursor.next()) {
					session.joinRow();
					if (capturingReplay) {
						recordReplay();
					}
					return true;
				}
				closeRight();
				if (finishCapturedRight()) {
					return replayNext();
				}
			}
			if (!leftCursor.next()) {
				return false;
			}
			// openRight returns null for pattern plans, which are tracked through
			// patternRightActive instead.
			rightCursor = openRight();
			session.rightOpened();
			// Only the first pass is captured. An empty pass, such as an EmptyCursor, is also
			// materialized as zero rows, so every later left row then yields nothing.
			if (replaySlots != null && !rightMaterialized && !replayDisabled) {
				capturingReplay = true;
			}
		}
	}

	RowCursor openRight() throws IOException {
		if (patternRight != null) {
			if (rightProbe == null) {
				rightProbe = row.source.newProbe(row.cursorCancellation());
			}
			if (patternCursor == null) {
				patternCursor = new PatternCursor();
			}
			PatternCursor raw = patternRight.openRaw(row, rightProbe, patternCursor);
			if (raw == PatternCursor.EMPTY) {
				return EmptyCursor.INSTANCE;
			}
			patternRightActive = true;
			patternBatchRows = 0;
			patternBatchPosition = 0;
			patternScalarRows = 0;
			return null;
		}
		return right.open(row);
	}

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
		// Undo the previous pattern row's bindings before reading the next quad.
		releasePatternBinding();
		for (;;) {
			if (patternBatchMemory != null) {
				long[] patternBatch = patternBatchMemory.values();
				if (patternBatchPosition >= patternBatchRows) {
					// fill returns how many quads it copied; zero ends this right pass.
					patternBatchRows = patternCursor.fill(patternBatch, patternBatchCapacityRows);
					patternBatchPosition = 0;
					if (patternBatchRows == 0) {
						return false;
					}
				}
				// each batched row is a quad of four longs
				int offset = patternBatchPosition++ << 2;
				if (bindPattern(patternBatch, offset)) {
					return true;
				}
			} else {
				long[] quad = patternCursor.next();
				if (quad == null) {
					return false;
				}
				if (++patternScalarRows > 2 && !patternBatchRefused) {
					tryEnablePatternBatch();
				}
				if (bindPattern(quad, 0)) {
					return true;
				}
			}
		}
	}

	private void tryEnablePatternBatch() {
		// Tries 1024 longs (256 quads), then 256 longs (64 quads); if both fail, batching stays
		// refused for this cursor's lifetime.
		LmdbAdaptiveLongArray memory = LmdbAdaptiveLongArray.tryCreate(row, 1024);
		int rows = 256;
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
		int mark = row.mark();
		// A quad that conflicts with existing bindings is rolled back and skipped; on success the
		// mark is kept so the next call can undo it.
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
		releasePatternBinding();
		patternCursor.close();
		patternRightActive = false;
		patternBatchRows = 0;
		patternBatchPosition = 0;
	}

	boolean replayNext() throws IOException {
		for (;;) {
			if (replayIndex >= 0) {
				releaseReplay();
				while (replayIndex < replayRows) {
					int index = replayIndex++;
					// Same mark/rollback discipline as bindPattern, applied to each captured row
					// against the current left row.
					int mark = row.mark();
					if (bindReplay(index)) {
						replayMark = mark;
						session.replayedRow();
						return true;
					}
					row.rollback(mark);
				}
				replayIndex = -1;
			}
			if (!leftCursor.next()) {
				return false;
			}
			replayIndex = 0;
		}
	}

	boolean bindReplay(int rowIndex) {
		int width = replaySlots.length;
		// Zero width means the right side binds no slots, so the captured rows only count how many
		// matches to repeat.
		if (width == 0) {
			return true;
		}
		int offset = rowIndex * width;
		long[] replayValues = replayMemory.values();
		for (int i = 0; i < replaySlots.length; i++) {
			long value = replayValues[offset + i];
			// Stored -1 values are skipped rather than bound.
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
		int width = replaySlots.length;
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
		session.materializedRow();
	}

	private boolean ensureReplayCapacity(int requiredRows, int width) {
		// multiplyExact throws ArithmeticException instead of wrapping on overflow.
		int required = Math.multiplyExact(requiredRows, width);
		if (replayMemory != null && replayMemory.length() >= required) {
			return true;
		}
		int currentRows = replayMemory == null ? 0 : replayMemory.length() / width;
		// Capacity starts at 16 rows and doubles, is capped at MAX_MATERIALIZED_ROWS and is never
		// below requiredRows; for example, width 3 with 16 rows full grows to 32 rows, or 96
		// longs.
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

	/**
	 * Drops all captured rows; replayDisabled stops later right opens from capturing again.
	 */
	private void disableReplay() {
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
		// Bindings are rolled back first, then the cursors, probe and off-heap buffers are
		// released.
		releaseReplay();
		closeRight();
		if (rightProbe != null) {
			rightProbe.close();
			rightProbe = null;
		}
		if (patternBatchMemory != null) {
			patternBatchMemory.close();
			patternBatchMemory = null;
		}
		if (replayMemory != null) {
			replayMemory.close();
			replayMemory = null;
		}
		leftCursor.close();
	}

	void closeRight() {
		if (patternRightActive) {
			closePatternRight();
		}
		if (rightCursor != null) {
			rightCursor.close();
			rightCursor = null;
		}
	}
}
