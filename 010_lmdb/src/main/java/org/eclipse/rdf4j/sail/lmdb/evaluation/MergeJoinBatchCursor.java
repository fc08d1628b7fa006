/*
 * Joins two key-ordered scans of the same row by walking them in step. Whichever side has the
 * smaller join key moves forward, first by plain reads and then by one seek, until the keys meet.
 * When they meet, the run of rows with that key is paired in one of three modes, chosen by how
 * much of each run fits in maxRunRows: replay a buffered right run for each left row; replay a
 * buffered left run for each streamed right row; or stream both sides and re-scan the right run
 * for each further left row. Each pair is bound onto a copy of the starting slots and written as
 * one output row, and pairs that fail to bind are dropped.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.Arrays;

import org.eclipse.rdf4j.common.annotation.Experimental;

/** Streaming merge join over two sides ordered by the join key. */
@Experimental
final class MergeJoinBatchCursor implements BatchCursor {

	/**
	 * Its slots give the starting bindings at the first fill; a right re-scan pins them to the run
	 * key and then restores them.
	 */
	private final RowState row;
	/**
	 * Passed unchanged to both sides when their cursors are opened unbound.
	 */
	private final long keyMask;
	/**
	 * Slot index of each join key column, in key order; its length sets keyWidth, and it is used
	 * to pin runKey into the row for a re-scan.
	 */
	private final int[] keySeqSlots;
	private final int keyWidth;
	private final LmdbNativeMergeJoin.Side left;
	private final LmdbNativeMergeJoin.Side right;

	/**
	 * Copy of row.slots taken at the first fill. Every emitted row starts from it, so bindings
	 * from one pair never carry into the next.
	 */
	private long[] seed;
	private long[] scratch;
	private boolean initialized;
	private boolean done;
	private boolean closed;

	/**
	 * While draining is set, fill hands control to the drain routine picked by drainMode until the
	 * current equal-key run is used up.
	 */
	private boolean draining;
	private int drainMode;

	/**
	 * Join key of the current run, copied from the right side; a row belongs to the run only when
	 * every key column equals it.
	 */
	private final long[] runKey;

	/**
	 * Buffered right-run rows, four longs per row, so row i sits at indexes 4*i to 4*i+3.
	 */
	private long[] runQuads = new long[256];
	private int runCount;
	// Right run buffered up to maxRunRows only; beyond that it is streamed or re-scanned
	private boolean runOverflow;

	private long[] leftRunQuads; // allocated lazily
	private int leftRunCount;

	private boolean leftRunOverflow;

	/**
	 * Next buffered right row to pair; both the right-buffered and the both-overflow modes use it.
	 */
	private int replayIndex;

	// N_DRAIN_LEFT_BUFFERED state
	private int leftReplayIndex;
	/**
	 * In left-buffered mode, values below runCount read the buffer, runCount takes right.pending,
	 * and anything past that fetches live.
	 */
	private int rightRunPos;
	private boolean currentRightValid;
	private final long[] currentRightQuad = new long[4];

	// N_DRAIN_BOTH_OVERFLOW state
	private final long[] currentLeftQuad = new long[4];
	private int leftRunPos;

	private static final int N_DRAIN_RIGHT_BUFFERED = 0;
	private static final int N_DRAIN_LEFT_BUFFERED = 1;
	private static final int N_DRAIN_BOTH_OVERFLOW = 2;
	/**
	 * Set once the left lookahead row after the buffered left run has been used in both-overflow
	 * mode; left rows after it are fetched.
	 */
	private boolean leftStreamStarted;
	/**
	 * True only while the first left row is paired. That pass reads the right run from the buffer
	 * and the live right cursor; later passes use a re-scan.
	 */
	private boolean firstLeftRowOfRun;
	private final long[] runScratchQuad = new long[4];
	/**
	 * The probe and savedSlots are created on the first re-scan and reused for later ones.
	 */
	private NativeLmdbQuerySource.NativeProbe probe;
	private PatternCursor rescan;

	private long[] savedSlots;

	MergeJoinBatchCursor(RowState row, long keyMask, int[] keySeqSlots, LmdbNativeMergeJoin.Side left,
			LmdbNativeMergeJoin.Side right, int maxRunRows) {
		this.row = row;
		this.keyMask = keyMask;
		this.keySeqSlots = keySeqSlots;
		this.keyWidth = keySeqSlots.length;
		this.left = left;
		this.right = right;
		// At least one row is buffered per run.
		this.maxRunRows = Math.max(1, maxRunRows);
		this.runKey = new long[keyWidth];
		this.targetKey = new long[keyWidth];
	}

	private final int maxRunRows;

	/**
	 * Key of the leading side, captured at the start of catchUp; compareToTarget measures the
	 * lagging side's progress against it.
	 */
	private final long[] targetKey;

	@Override
	public int fill(NativeBatch output) throws IOException {
		// Clearing first means a closed or finished cursor hands back an empty batch; once the
		// join ends and no run is draining, every later call returns 0.
		output.clear();
		if (closed || (done && !draining)) {
			return 0;
		}
		if (!initialized) {
			initialized = true;
			// The seed is taken on the first fill, so it holds the slots as bound when rows are
			// first requested, not when the cursor was built.
			seed = Arrays.copyOf(row.slots, row.slots.length);
			scratch = new long[seed.length];
			left.cursor = left.plan.openRawUnbinding(row, keyMask, null);
			right.cursor = right.plan.openRawUnbinding(row, keyMask, null);
			LmdbNativeMergeJoin.JOINS.incrementAndGet();
		}
		int count = 0;
		while (count < output.capacity) {
			if (draining) {
				count = drainRun(output, count);
				// A drain may end without filling the batch; the loop then resumes merging with
				// left.pending as the next left row.
				continue;
			}
			if (done || !ensurePending()) {
				done = true;
				break;
			}
			// A negative result means the left key is smaller, so left catches up to right, and
			// the reverse; with keys 3 and 7, left moves until its key is at least 7.
			int cmp = compareKeys();
			if (cmp < 0) {
				if (!catchUp(left, right)) {
					done = true;
					break;
				}
			} else if (cmp > 0) {
				if (!catchUp(right, left)) {
					done = true;
					break;
				}
			} else {
				startRun();
			}
		}
		output.finishRows(count);
		if (count > 0) {
			LmdbNativeMergeJoin.BATCHES.incrementAndGet();
		} else {
			// An empty batch closes the cursor and frees its cursors and buffers, so 0 marks the
			// end of the join.
			close();
		}
		return count;
	}

	private boolean ensurePending() throws IOException {
		// Only a side whose pending row was consumed is fetched; a valid pending row stays as that
		// side's lookahead.
		if (!left.pendingValid && !fetch(left)) {
			return false; // left exhausted, the join ended
		}
		if (!right.pendingValid && !fetch(right)) {
			return false; // right exhausted, the join ended
		}
		return true;
	}

	private boolean fetch(LmdbNativeMergeJoin.Side side) throws IOException {
		long[] quad = side.cursor.next();
		if (quad == null) {
			side.pendingValid = false;
			return false;
		}
		// Four longs are copied, so pending does not depend on the array the cursor returned.
		System.arraycopy(quad, 0, side.pending, 0, 4);
		side.pendingValid = true;
		return true;
	}

	private int compareKeys() {
		for (int i = 0; i < keyWidth; i++) {
			// Keys compare as unsigned longs, so both sides must be ascending under that same
			// unsigned order for the merge to find every match.
			int cmp = Long.compareUnsigned(left.keyAt(i), right.keyAt(i));
			if (cmp != 0) {
				return cmp;
			}
		}
		return 0;
	}

	private int compareToTarget(LmdbNativeMergeJoin.Side side) {
		for (int i = 0; i < keyWidth; i++) {
			int cmp = Long.compareUnsigned(side.keyAt(i), targetKey[i]);
			if (cmp != 0) {
				return cmp;
			}
		}
		return 0;
	}

	/**
	 * Returns false if the side runs out, which ends the join, since no later match is possible.
	 */
	private boolean catchUp(LmdbNativeMergeJoin.Side side, LmdbNativeMergeJoin.Side other) throws IOException {
		for (int i = 0; i < keyWidth; i++) {
			targetKey[i] = other.keyAt(i);
		}
		int steps = 0;
		boolean sought = false;
		do {
			// Pending is marked invalid first, so a failed fetch leaves the side marked exhausted.
			side.pendingValid = false;
			// The first seven advances are plain reads. On the eighth pass one seekForward jumps
			// toward the target, built from seekTemplate with each key value placed at its quad
			// position. Reads then continue, and at most one seek is made per catchUp.
			if (!sought && ++steps >= 8) {
				sought = true;
				System.arraycopy(side.seekTemplate, 0, side.seekTarget, 0, 4);
				for (int i = 0; i < keyWidth; i++) {
					side.seekTarget[side.keyQuadPos[i]] = targetKey[i];
				}
				if (side.cursor.seekForward(side.seekTarget[0], side.seekTarget[1], side.seekTarget[2],
						side.seekTarget[3])) {
					LmdbNativeMergeJoin.SEEKS.incrementAndGet();
				}
			}
			if (!fetch(side)) {
				return false;
			}
		} while (compareToTarget(side) < 0);
		return true;
	}

	private boolean inRun(LmdbNativeMergeJoin.Side side) {
		for (int i = 0; i < keyWidth; i++) {
			if (side.keyAt(i) != runKey[i]) {
				return false;
			}
		}
		return true;
	}

	private void startRun() throws IOException {
		for (int i = 0; i < keyWidth; i++) {
			runKey[i] = right.keyAt(i);
		}
		bufferRightRun(); // at the right pending row, buffer the equal-key run up to maxRunRows
		if (!runOverflow) {
			drainMode = N_DRAIN_RIGHT_BUFFERED; // right run fits maxRunRows, replay it per left row
			replayIndex = 0;
		} else {
			bufferLeftRun(); // right run too big, try buffering the left run instead
			if (!leftRunOverflow) {
				drainMode = N_DRAIN_LEFT_BUFFERED; // left fits, buffer it, stream right as outer side
				rightRunPos = 0;
				currentRightValid = false;
				LmdbNativeMergeJoin.SMALLER_RUN_BUFFERS.incrementAndGet();
			} else {
				drainMode = N_DRAIN_BOTH_OVERFLOW; // both runs overflow, nested loop with re-scans
				replayIndex = 0; // overflow mode starts from the right first scan, includes buffered part
				firstLeftRowOfRun = true;
				leftStreamStarted = false;
				// Both-overflow mode starts with the first buffered left row as the current outer
				// row.
				System.arraycopy(leftRunQuads, 0, currentLeftQuad, 0, 4);
				leftRunPos = 1; // first left row of the run already taken, don't take it again
			}
		}
		draining = true;
	}

	private void bufferRightRun() throws IOException {
		runCount = 0;
		runOverflow = false;
		do {
			// With maxRunRows 2 and a right run of five rows, two rows are buffered, runOverflow
			// is set, and right.pending holds the third row, which no buffer holds.
			if (runCount == maxRunRows) {
				runOverflow = true; // stop buffering, right run exceeds the cap
				return;
			}
			ensureRunCapacity(runCount + 1);
			System.arraycopy(right.pending, 0, runQuads, runCount * 4, 4);
			runCount++;
		} while (fetch(right) && inRun(right));
	}

	private void bufferLeftRun() throws IOException {
		if (leftRunQuads == null) {
			leftRunQuads = new long[256]; // lazily allocated
		}
		leftRunCount = 0;
		leftRunOverflow = false;
		do {
			if (leftRunCount == maxRunRows) {
				leftRunOverflow = true;
				return;
			}
			// The array grows by at least doubling, so repeated appends copy rarely.
			if ((leftRunCount + 1) * 4 > leftRunQuads.length) {
				leftRunQuads = Arrays.copyOf(leftRunQuads, Math.max(leftRunQuads.length * 2, (leftRunCount + 1) * 4));
			}
			System.arraycopy(left.pending, 0, leftRunQuads, leftRunCount * 4, 4);
			leftRunCount++;
		} while (fetch(left) && inRun(left)); // left.pending is the row after the left run
	}

	private void ensureRunCapacity(int requiredRows) {
		if (requiredRows * 4 > runQuads.length) {
			runQuads = Arrays.copyOf(runQuads, Math.max(runQuads.length * 2, requiredRows * 4));
		}
	}

	private int drainRun(NativeBatch output, int count) throws IOException {
		switch (drainMode) {
		case N_DRAIN_RIGHT_BUFFERED:
			return drainRightBuffered(output, count);
		case N_DRAIN_LEFT_BUFFERED:
			return drainLeftBuffered(output, count);
		default:
			return drainBothOverflow(output, count);
		}
	}

	/**
	 * Pairs left.pending with each buffered right row, then fetches the next left row. A left row
	 * still in the run replays the buffer from the start; a row past the run ends draining and
	 * stays pending for the merge; an exhausted left side ends the join.
	 */
	private int drainRightBuffered(NativeBatch output, int count) throws IOException {
		while (count < output.capacity) {
			if (replayIndex < runCount) {
				// replayIndex advances even when the bind fails, so a pair that fails to bind is
				// skipped, not retried.
				if (emit(output, count, left.pending, 0, runQuads, replayIndex * 4)) {
					count++;
				}
				replayIndex++;
				continue;
			}
			if (!fetch(left)) {
				draining = false;
				done = true;
				break;
			}
			if (!inRun(left)) {
				draining = false;
				break;
			}
			replayIndex = 0;
		}
		return count;
	}

	/**
	 * Each right row of the run becomes the outer row and is paired with every buffered left row.
	 * left.pending already holds the row after the left run, so when right leaves the run the
	 * merge continues from both lookaheads.
	 */
	private int drainLeftBuffered(NativeBatch output, int count) throws IOException {
		while (count < output.capacity) {
			if (!currentRightValid) {
				if (!nextStreamedRightQuad()) {
					draining = false; // right run exhausted
					return count;
				}
				currentRightValid = true;
				leftReplayIndex = 0;
			} else if (leftReplayIndex < leftRunCount) {
				if (emit(output, count, leftRunQuads, leftReplayIndex * 4, currentRightQuad, 0)) {
					count++;
				}
				leftReplayIndex++;
			} else {
				currentRightValid = false;
			}
		}
		return count;
	}

	private boolean nextStreamedRightQuad() throws IOException {
		if (rightRunPos < runCount) {
			System.arraycopy(runQuads, rightRunPos * 4, currentRightQuad, 0, 4);
			rightRunPos++;
			return true; // buffered portion of the right run
		}
		if (rightRunPos == runCount) {
			System.arraycopy(right.pending, 0, currentRightQuad, 0, 4);
			rightRunPos++;
			return true; // lookahead row, read during overflow
		}
		// Past the buffer and the lookahead, right rows are fetched live; a fetch that leaves the
		// run ends the pass with right.pending set to the next key.
		if (!fetch(right)) {
			return false;
		}
		if (!inRun(right)) {
			return false;
		}
		System.arraycopy(right.pending, 0, currentRightQuad, 0, 4);
		return true;
	}

	/**
	 * Nested loop: the current left row is paired with every right row of the run, then the next
	 * left row starts a fresh right pass.
	 */
	private int drainBothOverflow(NativeBatch output, int count) throws IOException {
		while (count < output.capacity) {
			long[] rightQuad = nextOverflowRightQuad();
			if (rightQuad == null) {
				if (!advanceOverflowLeft()) {
					return count; // drain ended
				}
				continue; // new left row, fresh right pass
			}
			if (emit(output, count, currentLeftQuad, 0, rightQuad, 0)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * The first left row sees the right run as the buffered rows, then right.pending onward read
	 * live. Later left rows come after the right cursor has left the run, so they read the run
	 * back from a re-scan.
	 */
	private long[] nextOverflowRightQuad() throws IOException {
		if (replayIndex < runCount) {
			System.arraycopy(runQuads, replayIndex * 4, runScratchQuad, 0, 4);
			replayIndex++;
			return runScratchQuad; // buffered right-run portion, first left row only
		}
		if (firstLeftRowOfRun) {
			if (right.pendingValid && inRun(right)) {
				System.arraycopy(right.pending, 0, runScratchQuad, 0, 4);
				// After the last in-run row, this fetch leaves right.pending at the row after the
				// run, ready for the merge.
				fetch(right); // advance past the consumed row
				return runScratchQuad; // rest of the right run streamed live
			}
			return null; // right run exhausted, replayIndex == runCount
		}
		if (rescan != null) {
			long[] quad = rescan.next();
			if (quad != null) {
				System.arraycopy(quad, 0, runScratchQuad, 0, 4);
				return runScratchQuad; // re-scan of the right run over the probe
			}
			rescan.close();
			rescan = null;
		}
		return null; // pass ended, right run exhausted
	}

	private boolean advanceOverflowLeft() throws IOException {
		// Left rows come from the buffer starting at index 1, then the lookahead left.pending,
		// then live fetches. A fetch past the run ends draining with that row pending, and
		// exhaustion ends the join.
		if (leftRunPos < leftRunCount) {
			System.arraycopy(leftRunQuads, leftRunPos * 4, currentLeftQuad, 0, 4);
			leftRunPos++;
		} else if (!leftStreamStarted) {
			leftStreamStarted = true;
			System.arraycopy(left.pending, 0, currentLeftQuad, 0, 4); // from the lookahead
		} else {
			if (!fetch(left)) {
				draining = false;
				done = true;
				return false;
			}
			if (!inRun(left)) {
				draining = false;
				return false;
			}
			System.arraycopy(left.pending, 0, currentLeftQuad, 0, 4);
		}
		firstLeftRowOfRun = false;
		replayIndex = runCount; // skip the buffered portion, the re-scan covers the whole run
		openRescan();
		return true;
	}

	/**
	 * Returns false and writes nothing if either bind call returns false; otherwise each scratch
	 * slot s is written to column s of output row r.
	 */
	private boolean emit(NativeBatch output, int r, long[] leftQuads, int leftOffset, long[] rightQuads, int rightOffset) {
		System.arraycopy(seed, 0, scratch, 0, scratch.length);
		if (!HashJoinBatchCursor.bind(left.plan, leftQuads, leftOffset, scratch)
				|| !HashJoinBatchCursor.bind(right.plan, rightQuads, rightOffset, scratch)) {
			return false;
		}
		for (int s = 0; s < scratch.length; s++) {
			output.set(s, r, scratch[s]);
		}
		return true;
	}

	/**
	 * Opens the right plan with the run key bound, over a reusable probe. row.slots is set to the
	 * seed plus the key only while openRaw runs and is restored in finally, even if openRaw
	 * throws.
	 */
	private void openRescan() throws IOException {
		if (probe == null) {
			probe = row.source.newProbe();
			savedSlots = new long[seed.length];
		}
		System.arraycopy(row.slots, 0, savedSlots, 0, savedSlots.length);
		System.arraycopy(seed, 0, row.slots, 0, seed.length);
		for (int i = 0; i < keyWidth; i++) {
			row.slots[keySeqSlots[i]] = runKey[i]; // pin the join key for the re-scan
		}
		try {
			rescan = right.plan.openRaw(row, probe);
		} finally {
			System.arraycopy(savedSlots, 0, row.slots, 0, savedSlots.length); // undo the pin, caller row intact
		}
		LmdbNativeMergeJoin.RUN_RESCANS.incrementAndGet();
	}

	@Override
	public void close() {
		// A second close does nothing.
		if (closed) {
			return;
		}
		closed = true;
		draining = false;
		if (rescan != null) {
			rescan.close();
			rescan = null;
		}
		if (probe != null) {
			probe.close();
			probe = null;
		}
		if (left.cursor != null) {
			left.cursor.close();
			left.cursor = null;
		}
		if (right.cursor != null) {
			right.cursor.close();
			right.cursor = null;
		}
		// Dropping the buffers is safe to follow with fill calls, since a closed cursor returns 0
		// before touching them.
		runQuads = null;
		leftRunQuads = null;
		seed = null;
		scratch = null;
	}
}
