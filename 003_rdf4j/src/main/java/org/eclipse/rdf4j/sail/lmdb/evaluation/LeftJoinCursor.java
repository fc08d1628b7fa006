/*
 * Streams a left outer join: each left row is extended by every right-side match found with its
 * bindings in the shared RowState, or returned alone when none matches. next() opens the right
 * side once per left row through openRight, which tries a payload probe, a memo probe, a raw
 * pattern scan, a path plan and a plain open, in that order. Pattern matches are bound straight
 * into the row under a mark, first one quad at a time and then in batches. When the right side
 * reads no left-produced slot, the right rows of the first left row are captured and replayNext
 * serves every later left row from that copy. Each returned row carries a multiplicity taken from
 * the left and right factorized cursors.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Streaming left join for a bound-left optional leaf.
 */
@Experimental
final class LeftJoinCursor implements FactorizedRowCursor {
	final RowCursor leftCursor;
	final SlotPlan right;
	final RowState row;
	/**
	 * Right-side slots stored for each captured row during replay, or null when replay is off for
	 * this join.
	 */
	final int[] replaySlots;
	final PatternPayloadProbe payloadProbe;
	final RightMemoProbe rightMemo;
	final PatternPlan patternRight;
	/**
	 * Null while a raw pattern scan is active, because openRight returns null in that case and
	 * patternRightActive takes over.
	 */
	RowCursor rightCursor;
	NativeLmdbQuerySource.NativeProbe rightProbe;
	PatternCursor patternCursor;
	boolean patternRightActive;
	LmdbAdaptiveLongArray patternBatchMemory;
	/**
	 * Quads that fit in patternBatchMemory at four longs each: 256 or 64, depending on which
	 * allocation succeeded.
	 */
	int patternBatchCapacityRows;
	int patternBatchRows;
	int patternBatchPosition;
	/**
	 * Quads read one at a time for the current left row; batching is tried once this exceeds two.
	 */
	int patternScalarRows;
	boolean patternBatchRefused;
	/**
	 * Row mark taken before the current pattern binding, or -1 when none is held; rolling back to
	 * it undoes that match.
	 */
	int patternMark = -1;
	LmdbAdaptiveLongArray replayMemory;
	int replayRows;
	boolean capturingReplay;
	boolean replayDisabled;
	boolean rightMaterialized;
	/**
	 * Next captured row to try for the current left row, or -1 when no replay pass is under way
	 * and the left cursor must advance.
	 */
	int replayIndex = -1;
	int replayMark = -1;
	boolean replayMatchedCurrentLeft;
	boolean matchedCurrentLeft;
	/**
	 * Set when the right side ran out without a match, so the next loop pass returns the left row
	 * alone.
	 */
	boolean nullExtendedPending;
	// The right cursor of the current left row came from the payload probe rather than a direct right
	// open, so its matches are not counted as direct matches.
	boolean rightCursorFromPayload;
	// Set once the right probe is observed to be backed by the adjacency cache; from then on the payload
	// probe is bypassed and the direct probe is used for later left rows.
	boolean rightProbeCacheBacked;
	PathResultMemo pathMemo;
	boolean pathMemoInitialized;
	long leftMultiplicity = 1L;
	/**
	 * For a streamed match this is left times right; null-extended and replayed rows carry the
	 * left value alone.
	 */
	long currentMultiplicity = 1L;

	LeftJoinCursor(RowCursor leftCursor, SlotPlan right, RowState row, long leftProducedMask, double expectedProbes,
			double perProbeRows,
			double sweepEstimate) {
		// Uses the row's current bound mask as the entry bound mask.
		this(leftCursor, right, row, leftProducedMask, row.boundMask(), expectedProbes, perProbeRows, sweepEstimate);
	}

	LeftJoinCursor(RowCursor leftCursor, SlotPlan right, RowState row, long leftProducedMask, long entryBoundMask,
			double expectedProbes, double perProbeRows, double sweepEstimate) {
		this.leftCursor = leftCursor;
		this.right = right;
		this.row = row;
		patternRight = right instanceof PatternPlan pattern ? pattern : null;
		long readMask = LmdbNativeAggregateCompiler.memoReadMask(right);
		// Replay needs the property not set to false, a non-negative read mask, and no overlap
		// between that mask and the left's produced slots; the stored columns are the slots the
		// right plan produces.
		this.replaySlots = Boolean.parseBoolean(System.getProperty("rdf4j.lmdb.leftjoin.replay.enabled", "true"))
				&& readMask >= 0
				&& (readMask & leftProducedMask) == 0
						? LmdbNativeAggregateCompiler.slotsOf(right.producedMask())
						: null;
		// Either probe may be null; openRight then falls through to the next strategy, as it also
		// does when a probe returns null.
		this.payloadProbe = PatternPayloadProbe.tryCreate(right, expectedProbes, perProbeRows, sweepEstimate);
		this.rightMemo = RightMemoProbe.tryCreate(right, leftProducedMask, readMask, row, entryBoundMask,
				expectedProbes, perProbeRows, sweepEstimate);
	}

	@Override
	public boolean next() throws IOException {
		// Once capture has finished, the right side is never reopened for later left rows.
		if (rightMaterialized) {
			return replayNext();
		}
		while (true) {
			if (patternRightActive) {
				if (nextPatternRight()) {
					matchedCurrentLeft = true;
					currentMultiplicity = leftMultiplicity;
					if (payloadProbe != null) {
						payloadProbe.recordDirectMatch();
					}
					if (capturingReplay) {
						recordReplay();
					}
					return true;
				}
				closePatternRight();
				// Capture ended on the first left row, whose matches were already returned; only
				// its null extension, if any, remains before replay takes over.
				if (finishCapturedRight()) {
					return finishFirstMaterializedLeft();
				}
				if (!matchedCurrentLeft) {
					nullExtendedPending = true;
				}
			} else if (rightCursor != null) {
				if (rightCursor.next()) {
					matchedCurrentLeft = true;
					long rightMultiplicity = rightCursor instanceof FactorizedRowCursor factorized
							? factorized.multiplicity()
							: 1L;
					// Throws ArithmeticException on overflow; for example, left multiplicity 3 and
					// right 4 give 12.
					currentMultiplicity = Math.multiplyExact(leftMultiplicity, rightMultiplicity);
					// A match from the payload probe is not a direct match; only count direct matches.
					if (!rightCursorFromPayload && payloadProbe != null) {
						payloadProbe.recordDirectMatch();
					}
					if (capturingReplay) {
						// Replay keeps no right-side multiplicity, so such rows fall back to streaming.
						if (rightMultiplicity != 1L) {
							// disableReplay frees the rows captured so far, and this left row
							// keeps streaming.
							disableReplay();
						} else {
							recordReplay();
						}
					}
					return true;
				}
				closeRight();
				if (finishCapturedRight()) {
					return finishFirstMaterializedLeft();
				}
				if (!matchedCurrentLeft) {
					nullExtendedPending = true;
				}
			}
			if (nullExtendedPending) {
				nullExtendedPending = false;
				currentMultiplicity = leftMultiplicity;
				return true;
			}
			if (!leftCursor.next()) {
				return false;
			}
			leftMultiplicity = leftCursor instanceof FactorizedRowCursor factorized ? factorized.multiplicity() : 1L;
			matchedCurrentLeft = false;
			// Returns null when a raw pattern scan was started instead of a cursor.
			rightCursor = openRight();
			if (replaySlots != null && !rightMaterialized && !replayDisabled) {
				// rightMaterialized blocks capture after the first capture finishes, so capture
				// can run only for the first left row that opens the right side.
				capturingReplay = true;
			}
		}
	}

	private boolean finishCapturedRight() {
		if (!capturingReplay) {
			return false;
		}
		capturingReplay = false;
		rightMaterialized = true;
		LmdbNativeAggregateCompiler.LEFTJOIN_REPLAY_MATERIALIZATIONS.incrementAndGet();
		replayIndex = -1;
		return true;
	}

	private boolean finishFirstMaterializedLeft() throws IOException {
		if (!matchedCurrentLeft) {
			nullExtendedPending = true;
		}
		if (nullExtendedPending) {
			nullExtendedPending = false;
			currentMultiplicity = leftMultiplicity;
			return true;
		}
		// replayIndex is -1 here, so replayNext advances the left cursor first and the first left
		// row is not replayed.
		return replayNext();
	}

	RowCursor openRight() throws IOException {
		if (payloadProbe != null && !rightProbeCacheBacked) {
			RowCursor hashed = payloadProbe.open(row);
			if (hashed != null) {
				rightCursorFromPayload = true;
				return hashed;
			}
		}
		rightCursorFromPayload = false;
		if (rightMemo != null) {
			RowCursor memoized = rightMemo.open(row);
			if (memoized != null) {
				return memoized;
			}
		}
		if (patternRight != null) {
			// The probe and PatternCursor are created on first use and reused for every left row;
			// close releases the probe.
			if (rightProbe == null) {
				rightProbe = row.source.newProbe(row.cursorCancellation());
			}
			if (patternCursor == null) {
				patternCursor = new PatternCursor();
			}
			PatternCursor raw = patternRight.openRaw(row, rightProbe, patternCursor);
			// Once the direct probe is backed by the adjacency cache, later left rows bypass the payload probe.
			if (!rightProbeCacheBacked && AdjacencyIntersectionProbe.enabled()
					&& rightProbe.adjacencyCacheBacked()) {
				rightProbeCacheBacked = true;
			}
			// An empty raw scan becomes EmptyCursor, which next() sees as exhausted, so the left
			// row is null-extended.
			if (raw == PatternCursor.EMPTY) {
				return EmptyCursor.INSTANCE;
			}
			patternRightActive = true;
			patternBatchRows = 0;
			patternBatchPosition = 0;
			patternScalarRows = 0;
			return null;
		}
		if (right instanceof PathPlan) {
			if (rightProbe == null) {
				rightProbe = row.source.newProbe(row.cursorCancellation());
			}
			// The path memo is only used when replay is unavailable.
			if (!pathMemoInitialized) {
				pathMemo = replaySlots == null
						? PathResultMemo.tryCreate((PathPlan) right, row)
						: null;
				pathMemoInitialized = true;
			}
			return ((PathPlan) right).open(row, rightProbe, pathMemo);
		}
		return right.open(row);
	}

	private boolean nextPatternRight() throws IOException {
		// Undoes the previous match's bindings before the next quad is bound.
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
				// Each quad takes four longs, so batch row 5 starts at offset 20.
				int offset = patternBatchPosition++ << 2;
				if (bindPattern(patternBatch, offset)) {
					return true;
				}
				continue;
			}
			long[] quad = patternCursor.next();
			if (quad == null) {
				return false;
			}
			// The batch buffer outlives closePatternRight, so once it exists, later left rows read
			// in batches from their first quad.
			if (++patternScalarRows > 2 && !patternBatchRefused) {
				tryEnablePatternBatch();
			}
			if (bindPattern(quad, 0)) {
				return true;
			}
		}
	}

	private void tryEnablePatternBatch() {
		// Tries 1024 longs (256 quads), then 256 longs (64 quads); if both fail, batching is
		// refused for the rest of this cursor's life.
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
	 * A quad whose values conflict with the row's bindings is rejected, and the row is rolled back
	 * to its prior state.
	 */
	private boolean bindPattern(long[] quad, int offset) {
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
		releasePatternBinding();
		patternCursor.close();
		patternRightActive = false;
		patternBatchRows = 0;
		patternBatchPosition = 0;
	}

	boolean replayNext() throws IOException {
		while (true) {
			if (replayIndex >= 0) {
				releaseReplay();
				// Captured rows that conflict with the current left row's bindings are skipped,
				// and the row is rolled back to its mark.
				while (replayIndex < replayRows) {
					int rowIndex = replayIndex++;
					int mark = row.mark();
					if (bindReplay(rowIndex)) {
						replayMatchedCurrentLeft = true;
						replayMark = mark;
						currentMultiplicity = leftMultiplicity;
						return true;
					}
					row.rollback(mark);
				}
				replayIndex = -1;
				// No captured row fits this left row, so it is returned alone, as a null
				// extension.
				if (!replayMatchedCurrentLeft) {
					currentMultiplicity = leftMultiplicity;
					return true;
				}
			}
			if (!leftCursor.next()) {
				return false;
			}
			leftMultiplicity = leftCursor instanceof FactorizedRowCursor factorized ? factorized.multiplicity() : 1L;
			replayMatchedCurrentLeft = false;
			replayIndex = 0;
		}
	}

	@Override
	public long multiplicity() {
		return currentMultiplicity;
	}

	boolean bindReplay(int rowIndex) {
		int width = replaySlots.length;
		// With width zero the right side produces no slot, so each captured row is a match that
		// binds nothing.
		if (width == 0) {
			return true;
		}
		int offset = rowIndex * width;
		long[] replayValues = replayMemory.values();
		for (int i = 0; i < replaySlots.length; i++) {
			long value = replayValues[offset + i];
			// -1 marks a slot that was unbound when the row was captured, and the slot is left as
			// is.
			if (value != -1L && !row.bind(replaySlots[i], value)) {
				return false;
			}
		}
		return true;
	}

	void recordReplay() {
		// Capturing more than 65536 rows abandons replay.
		if (replayRows >= 65536) {
			disableReplay();
			return;
		}
		int width = replaySlots.length;
		if (width == 0) {
			replayRows++;
			return;
		}
		if (!ensureReplayCapacity(replayRows + 1, width)) {
			disableReplay();
			return;
		}
		long[] replayValues = replayMemory.values();
		int offset = replayRows * width;
		for (int i = 0; i < width; i++) {
			replayValues[offset + i] = row.slots[replaySlots[i]];
		}
		replayRows++;
	}

	private boolean ensureReplayCapacity(int requiredRows, int width) {
		int required = Math.multiplyExact(requiredRows, width);
		if (replayMemory != null && replayMemory.length() >= required) {
			return true;
		}
		// Growth doubles from 16 rows, up to 65536 rows, but never stays below requiredRows; for
		// example, width 3 with 16 rows held and 17 needed grows to 32 rows, which is 96 longs.
		int currentRows = replayMemory == null ? 0 : replayMemory.length() / width;
		int grownRows = currentRows == 0
				? Math.min(16, 65536)
				: Math.min(65536, currentRows << 1);
		if (grownRows < requiredRows) {
			grownRows = requiredRows;
		}
		int grownLength = Math.multiplyExact(grownRows, width);
		if (replayMemory == null) {
			replayMemory = LmdbAdaptiveLongArray.tryCreate(row, grownLength);
			return replayMemory != null;
		}
		// A false result here makes recordReplay disable replay.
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
		// Bindings are rolled back before the cursors close, and the left cursor is closed last.
		releaseReplay();
		closeRight();
		if (pathMemo != null) {
			pathMemo.close();
			pathMemo = null;
		}
		if (rightProbe != null) {
			rightProbe.close();
			rightProbe = null;
		}
		if (payloadProbe != null) {
			payloadProbe.close();
		}
		if (rightMemo != null) {
			rightMemo.close();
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
		// Covers both right-side modes: an active raw pattern scan and an opened cursor.
		if (patternRightActive) {
			closePatternRight();
		}
		if (rightCursor != null) {
			rightCursor.close();
			rightCursor = null;
		}
		rightCursorFromPayload = false;
	}
}
