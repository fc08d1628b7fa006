/*
 * Joins each row of a left cursor with the rows of a right plan evaluated against the shared
 * RowState, returning after each right row that binds and leaving the right side's bindings in
 * place until the next call. When the right plan reads no slot the left side produces, its first
 * pass is captured into a growable long array, and later left rows replay those values instead of
 * reopening the plan. Pattern plans skip the RowCursor wrapper and bind raw quads, switching to
 * batched fills after a few rows. Every binding is taken under a row mark and rolled back before
 * the next one is tried.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
final class AdaptiveJoinCursor implements RowCursor {

	/**
	 * Cap on captured right rows; recording the 65,537th row disables replay for the rest of the
	 * join.
	 */
	static final int MAX_MATERIALIZED_ROWS = 65_536;

	final RowCursor leftCursor;
	final SlotPlan right;
	final RowState row;
	final AdaptiveFilterSession session;
	final int depth;
	/**
	 * Slots the right plan produces, copied for each captured row; null when replay is not
	 * possible for this join.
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
	 * Row mark taken before the current pattern binding, or -1 when none is held; it is rolled
	 * back on the next advance.
	 */
	int patternMark = -1;
	LmdbAdaptiveLongArray replayMemory;

	int replayRows;
	boolean capturingReplay;
	boolean replayDisabled;
	boolean rightMaterialized;
	/**
	 * -1 while no replay pass is running for the current left row; otherwise the next captured row
	 * to try.
	 */
	int replayIndex = -1;
	int replayMark = -1;

	AdaptiveJoinCursor(final RowCursor leftCursor, final SlotPlan right, final RowState row,
			final long leftProducedMask, final AdaptiveFilterSession session, final int depth) {
		this.leftCursor = leftCursor;
		this.right = right;
		this.row = row;
		this.session = session;
		this.depth = depth;
		this.patternRight = right instanceof PatternPlan ? (PatternPlan) right : null;
		final long readMask = LmdbNativeAggregateCompiler.memoReadMask(right);
		// Replay is only allowed when the right plan's read mask is non-negative and shares no
		// slot with the left side's output, so each opening would yield the same rows.
		this.replaySlots = readMask >= 0L && (readMask & leftProducedMask) == 0L
				? LmdbNativeAggregateCompiler.slotsOf(right.producedMask())
				: null;
	}

	@Override
	public boolean next() throws IOException {
		// Once captured, the right plan is never reopened; every later call goes through replay.
		if (rightMaterialized) {
			return replayNext();
		}
		while (true) {
			if (patternRightActive) {
				if (nextPatternRight()) {
					session.joinRow();
					if (capturingReplay) {
						recordReplay();
					}
					return true;
				}
				closePatternRight();
				// The captured pass is complete; replay starts with the next left row, because the
				// current left row has already received every right row.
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
			// On the pattern path openRight returns null and patternRightActive carries the state;
			// an EMPTY pattern yields EmptyCursor, which ends at once and, if captured,
			// materializes zero rows.
			rightCursor = openRight();
			session.rightOpened();
			// Only the first right pass is captured: it ends either with rightMaterialized set or
			// with replayDisabled stopping capture for good.
			if (replaySlots != null && !rightMaterialized && !replayDisabled) {
				capturingReplay = true;
			}
		}
	}

	RowCursor openRight() throws IOException {
		if (patternRight != null) {
			// Pattern children are iterated directly through patternCursor; a null result
			// signals that the pattern path is active.
			if (rightProbe == null) {
				rightProbe = row.source.newProbe();
			}
			if (patternCursor == null) {
				patternCursor = new PatternCursor();
			}
			final PatternCursor raw = patternRight.openRaw(row, rightProbe, patternCursor);
			if (raw == PatternCursor.EMPTY) {
				return EmptyCursor.INSTANCE;
			}
			patternRightActive = true;
			// Reset the batch position so the first nextPatternRight call fills afresh;
			// patternBatchMemory itself is kept across left rows, so later openings batch from
			// their first row.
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
		// Undo the previous right row's bindings before binding the next one.
		releasePatternBinding();
		while (true) {
			if (patternBatchMemory != null) {
				final long[] patternBatch = patternBatchMemory.values();
				// fill writes up to patternBatchCapacityRows quads of four longs each; a return of
				// 0 means the pattern is exhausted.
				if (patternBatchPosition >= patternBatchRows) {
					patternBatchRows = patternCursor.fill(patternBatch, patternBatchCapacityRows);
					patternBatchPosition = 0;
					if (patternBatchRows == 0) {
						return false;
					}
				}
				// Each quad occupies four longs, so batch row 3 starts at offset 12.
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
			// Batching is tried on the third scalar row, so tiny right sides never allocate; a
			// failed allocation sets patternBatchRefused and scalar reads continue.
			if (++patternScalarRows > 2 && !patternBatchRefused) {
				tryEnablePatternBatch();
			}
			if (bindPattern(quad, 0)) {
				return true;
			}
		}
	}

	private void tryEnablePatternBatch() {
		// Prefer 256 rows (1024 longs, four per quad); if that allocation fails, fall back to 64
		// rows of 256 longs.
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

	/**
	 * A quad that conflicts with existing bindings is rolled back and skipped; on success the mark
	 * is kept so releasePatternBinding can undo it.
	 */
	private boolean bindPattern(final long[] quad, final int offset) {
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
		releasePatternBinding();
		patternCursor.close();
		patternRightActive = false;
		patternBatchRows = 0;
		patternBatchPosition = 0;
	}

	/**
	 * Replays captured right rows for each further left row: advances the left cursor, then tries
	 * rows 0 to replayRows-1, returning at each one that binds.
	 */
	boolean replayNext() throws IOException {
		while (true) {
			// A non-negative index means a replay pass for the current left row is in progress;
			// release the last replayed binding first.
			if (replayIndex >= 0) {
				releaseReplay();
				while (replayIndex < replayRows) {
					final int rowIndex = replayIndex++;
					final int mark = row.mark();
					if (bindReplay(rowIndex)) {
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

	boolean bindReplay(final int rowIndex) {
		final int width = replaySlots.length;
		// With no produced slots each captured row only stands for one result, so every replayed
		// row matches.
		if (width == 0) {
			return true;
		}
		final int offset = rowIndex * width;
		final long[] replayValues = replayMemory.values();
		for (int i = 0; i < replaySlots.length; i++) {
			final long value = replayValues[offset + i];
			// -1 marks a slot the captured row left unbound; a bind that conflicts with the left
			// row rejects this captured row.
			if (value != -1L && !row.bind(replaySlots[i], value)) {
				return false;
			}
		}
		return true;
	}

	void recordReplay() {
		// Reaching the cap drops all captured rows and frees the storage; the current pass keeps
		// streaming, and later left rows reopen the right plan.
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
				replayValues[offset + i] = row.slots[replaySlots[i]];
			}
		}
		replayRows++;
		session.materializedRow();
	}

	private boolean ensureReplayCapacity(final int requiredRows, final int width) {
		// multiplyExact throws ArithmeticException rather than wrapping if rows times width
		// overflows int.
		final int required = Math.multiplyExact(requiredRows, width);
		if (replayMemory != null && replayMemory.length() >= required) {
			return true;
		}
		final int currentRows = replayMemory == null ? 0 : replayMemory.length() / width;
		// Capacity starts at 16 rows and doubles, capped at 65,536 rows; with width 3 it grows 48,
		// 96, 192 longs.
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
		// Bindings are rolled back before the right side and arrays are released, and the left
		// cursor is closed last.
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

	/**
	 * Closes whichever right side is open; repeated calls do nothing once both are closed.
	 */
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
