package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Streams an OPTIONAL as a left-outer loop join: every left solution is joined against the compiled right side, and a
 * left solution with no match is emitted once, unmodified. The right cursor is opened per left row so right-side
 * variables bound by the left solution resolve as lookup keys. When the right side reads nothing the left produces,
 * its solutions are captured once and replayed for later left rows.
 */
@Experimental
final class LeftJoinCursor implements FactorizedRowCursor {

    final RowCursor leftCursor;
    final SlotPlan right;
    final RowState row;
    /** Non-null when the right side is a bare pattern. */
    final PatternPlan patternRight;
    RowCursor rightCursor;
    NativeLmdbQuerySource.NativeProbe rightProbe;
    PatternCursor patternCursor;
    boolean patternRightActive;
    /** Pattern-right candidate batches, four values per row. */
    LmdbAdaptiveLongArray patternBatchMemory;
    int patternBatchCapacityRows;
    int patternBatchRows;
    int patternBatchPosition;
    int patternScalarRows;
    boolean patternBatchRefused;
    /** Rollback mark for the pattern right's current row, released before its next candidate. */
    int patternMark = -1;
    /**
     * Slots produced by the right side: non-null when the right reads no slot the left produces, so its solutions,
     * captured once from the first left row, are re-emitted per left row with a bind and recheck instead of
     * re-evaluated. Null falls back to per-left re-evaluation.
     */
    final int[] replaySlots;
    /** Captured right bindings, {@code replaySlots.length} values per row. */
    LmdbAdaptiveLongArray replayMemory;
    int replayRows;
    boolean capturingReplay;
    /** Set once capture exceeds the replay cap or runs out of memory; the right then re-evaluates per left row. */
    boolean replayDisabled;
    boolean rightMaterialized;
    int replayIndex = -1;
    int replayMark = -1;
    /** Whether the current left replayed at least one match; otherwise the left row is emitted unextended. */
    boolean replayMatchedCurrentLeft;
    /** Multiset multiplicity of the current left row and of the row presently returned to the caller. */
    long leftMultiplicity = 1;
    long currentMultiplicity = 1;
    boolean matchedCurrentLeft;
    boolean nullExtendedPending;
    /** Optional payload probe for the right side; null when it does not apply. */
    final PatternPayloadProbe payloadProbe;
    /** Right row enumeration came from a payload hash, so only payload direct-hit metrics describe it. */
    boolean rightCursorFromPayload;

    /**
     * Entry bound mask defaults to the slots already bound in the row when the cursor is built.
     */
    LeftJoinCursor(RowCursor leftCursor, SlotPlan right, RowState row, long leftProducedMask, double expectedProbes,
            double perProbeRows, double sweepEstimate) {
        this(leftCursor, right, row, leftProducedMask, row.boundMask(), expectedProbes, perProbeRows, sweepEstimate);
    }

    LeftJoinCursor(RowCursor leftCursor, SlotPlan right, RowState row, long leftProducedMask, long entryBoundMask,
            double expectedProbes, double perProbeRows, double sweepEstimate) {
        this.leftCursor = leftCursor;
        this.right = right;
        this.row = row;
        this.patternRight = right instanceof PatternPlan ? (PatternPlan) right : null;
        // The right's probe arguments must come from slots the LEFT never produces, or its witnesses differ per left
        // row. A negative read mask (unbounded read set) is never replayable.
        final long readMask = LmdbNativeAggregateCompiler.memoReadMask(right);
        // The system property rdf4j.lmdb.leftjoin.replay.enabled (default true) can switch replay
        // off; a negative read mask or any overlap with left-produced slots also rules it out.
        final boolean replayable = Boolean.parseBoolean(
                System.getProperty("rdf4j.lmdb.leftjoin.replay.enabled", "true"))
                && readMask >= 0L && (readMask & leftProducedMask) == 0L;
        // An empty array still replays: each captured row then counts as one unconditional match.
        replaySlots = replayable ? LmdbNativeAggregateCompiler.slotsOf(right.producedMask()) : null;
        this.payloadProbe = PatternPayloadProbe.tryCreate(right, expectedProbes, perProbeRows, sweepEstimate);
        this.rightMemo = RightMemoProbe.tryCreate(right, leftProducedMask, readMask, row, entryBoundMask, expectedProbes,
                perProbeRows, sweepEstimate);
    }

    @Override
    public boolean next() throws IOException {
        if (rightMaterialized) {
            // The right side has been captured; later left rows replay it.
            return replayNext();
        }
        while (true) {
            if (patternRightActive) {
                if (nextPatternRight()) {
                    matchedCurrentLeft = true;
                    // Pattern-right candidates carry no multiplicity of their own, so the left
                    // row's multiplicity is reported unchanged.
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
                // Only true for the first left row while capturing; its matches were already
                // emitted live, so the cursor switches to replay here.
                if (finishCapturedRight()) {
                    return finishFirstMaterializedLeft();
                }
                if (!matchedCurrentLeft) {
                    nullExtendedPending = true;
                }
            } else if (rightCursor != null) {
                if (rightCursor.next()) {
                    matchedCurrentLeft = true;
                    // multiplyExact throws ArithmeticException on overflow instead of reporting a
                    // wrapped count.
                    currentMultiplicity = java.lang.Math.multiplyExact(leftMultiplicity,
                            rightCursor instanceof FactorizedRowCursor
                                    ? ((FactorizedRowCursor) rightCursor).multiplicity()
                                    : 1L);
                    if (!rightCursorFromPayload && payloadProbe != null) {
                        payloadProbe.recordDirectMatch();
                    }
                    if (capturingReplay) {
                        // The capture holds no multiplicity, so a right row counted more than once
                        // falls back to per-left re-evaluation.
                        if (rightCursor instanceof FactorizedRowCursor
                                && ((FactorizedRowCursor) rightCursor).multiplicity() != 1L) {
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
            // Reached only after the previous right side was fully drained and closed, so nothing
            // is left open when the left runs out.
            if (!leftCursor.next()) {
                return false;
            }
            leftMultiplicity = leftCursor instanceof FactorizedRowCursor
                    ? ((FactorizedRowCursor) leftCursor).multiplicity()
                    : 1L;
            matchedCurrentLeft = false;
            // Null means the pattern right is active and is read through nextPatternRight; an
            // empty pattern yields the shared empty cursor, which leads straight to the null
            // extension.
            rightCursor = openRight();
            // Capture is switched on after the right opens, so every solution of this first left
            // row is recorded as it is returned.
            if (replaySlots != null && !rightMaterialized && !replayDisabled) {
                // First evaluation of the right is the capture: unless replay gets disabled, later left rows are
                // served from the capture store instead of re-evaluating the right.
                capturingReplay = true;
            }
        }
    }

    /** Ends the capture once the right completed for the first left row and switches to replay. */
    private boolean finishCapturedRight() {
        if (!capturingReplay) {
            return false;
        }
        capturingReplay = false;
        rightMaterialized = true;
        LmdbNativeAggregateCompiler.LEFTJOIN_REPLAY_MATERIALIZATIONS.incrementAndGet();
        // -1 makes replayNext pull the next left row first, because the current left row's matches
        // were already emitted.
        replayIndex = -1;
        return true;
    }

    /** Emits the null extension of the first captured left if it had no match, then continues with replay. */
    private boolean finishFirstMaterializedLeft() throws IOException {
        // next() returns before its own unmatched check when capture finishes, so that check is
        // repeated here.
        if (!matchedCurrentLeft) {
            nullExtendedPending = true;
        }
        if (nullExtendedPending) {
            nullExtendedPending = false;
            currentMultiplicity = leftMultiplicity;
            return true;
        }
        return replayNext();
    }

    RowCursor openRight() throws IOException {
        // Once the probe is adjacency-cache backed, the payload hash is no longer used.
        if (payloadProbe != null && !rightProbeCacheBacked) {
            final RowCursor hashed = payloadProbe.open(row);
            if (hashed != null) {
                rightCursorFromPayload = true;
                return hashed;
            }
        }
        rightCursorFromPayload = false;
        if (rightMemo != null) {
            final RowCursor memoized = rightMemo.open(row);
            if (memoized != null) {
                return memoized;
            }
        }
        if (patternRight != null) {
            if (rightProbe == null) {
                rightProbe = row.source.newProbe();
            }
            if (patternCursor == null) {
                patternCursor = new PatternCursor();
            }
            // The probe and the pattern cursor are reused across left rows rather than
            // reallocated.
            final PatternCursor raw = patternRight.openRaw(row, rightProbe, patternCursor);
            if (!rightProbeCacheBacked && AdjacencyIntersectionProbe.enabled() && rightProbe.adjacencyCacheBacked()) {
                rightProbeCacheBacked = true;
            }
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
                rightProbe = row.source.newProbe();
            }
            if (!pathMemoInitialized) {
                // Replay already caches the right side across left rows, so the path memo is only used without it.
                pathMemo = replaySlots == null ? PathResultMemo.tryCreate((PathPlan) right, row) : null;
                pathMemoInitialized = true;
            }
            return ((PathPlan) right).open(row, rightProbe, pathMemo);
        }
        return right.open(row);
    }

    private boolean nextPatternRight() throws IOException {
        // Rolls back the previous candidate's bindings so they do not pile up in the row.
        releasePatternBinding();
        while (true) {
            final long[] quad;
            final int offset;
            if (patternBatchMemory != null) {
                final long[] patternBatch = patternBatchMemory.values();
                if (patternBatchPosition >= patternBatchRows) {
                    patternBatchRows = patternCursor.fill(patternBatch, patternBatchCapacityRows);
                    patternBatchPosition = 0;
                    if (patternBatchRows == 0) {
                        return false;
                    }
                }
                quad = patternBatch;
                // Each batch row holds four values; position 3 gives offset 12.
                offset = patternBatchPosition++ << 2;
            } else {
                quad = patternCursor.next();
                if (quad == null) {
                    return false;
                }
                patternScalarRows++;
                // Batching starts on the third scalar candidate, so short right sides never
                // allocate batch memory; the current quad is still bound from the scalar array.
                if (patternScalarRows > 2 && !patternBatchRefused) {
                    tryEnablePatternBatch();
                }
                offset = 0;
            }
            if (bindPattern(quad, offset)) {
                return true;
            }
        }
    }

    private void tryEnablePatternBatch() {
        // Tries 256 rows (1024 longs), then 64 rows (256 longs); if both fail, batching is refused
        // for the rest of the cursor's life.
        LmdbAdaptiveLongArray memory = LmdbAdaptiveLongArray.tryCreate(row, 256 * 4);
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

    private boolean bindPattern(final long[] quad, final int offset) {
        // A failed bind rolls back partial bindings; a successful one keeps the mark so the next
        // candidate can undo it.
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
        // The pattern cursor is closed but kept, and openRaw reuses it for the next left row.
        patternCursor.close();
        patternRightActive = false;
        patternBatchRows = 0;
        patternBatchPosition = 0;
    }

    boolean replayNext() throws IOException {
        while (true) {
            if (replayIndex >= 0) {
                // Undoes the previously replayed row's bindings before the next one is bound.
                releaseReplay();
                while (replayIndex < replayRows) {
                    final int rowIndex = replayIndex++;
                    final int mark = row.mark();
                    if (bindReplay(rowIndex)) {
                        replayMatchedCurrentLeft = true;
                        replayMark = mark;
                        // Replayed rows report only the left multiplicity.
                        currentMultiplicity = leftMultiplicity;
                        return true;
                    }
                    row.rollback(mark);
                }
                replayIndex = -1;
                // The null extension is emitted with no replayed binding in place; replayIndex is
                // already -1, so the next call advances the left.
                if (!replayMatchedCurrentLeft) {
                    currentMultiplicity = leftMultiplicity;
                    return true;
                }
            }
            if (!leftCursor.next()) {
                return false;
            }
            leftMultiplicity = leftCursor instanceof FactorizedRowCursor
                    ? ((FactorizedRowCursor) leftCursor).multiplicity()
                    : 1L;
            replayMatchedCurrentLeft = false;
            replayIndex = 0;
        }
    }

    @Override
    public long multiplicity() {
        return currentMultiplicity;
    }

    /**
     * Binds one captured right row for the current left row; slots captured as unbound are skipped. False means a
     * captured value conflicts with the current binding, and the caller rolls back.
     */
    boolean bindReplay(final int rowIndex) {
        final int width = replaySlots.length;
        // Zero width: the right produces no slots, so every captured row matches.
        if (width == 0) {
            return true;
        }
        final int offset = rowIndex * width;
        final long[] replayValues = replayMemory.values();
        for (int i = 0; i < replaySlots.length; i++) {
            final long value = replayValues[offset + i];
            // -1 marks a slot the right left unbound at capture time; a conflicting bound value
            // rejects the row.
            if (value != -1L && !row.bind(replaySlots[i], value)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Captures the bound right-side values during the first full evaluation. A capture that outgrows the cap degrades
     * the cursor to per-left re-evaluation (already-yielded solutions keep their meaning either way).
     */
    void recordReplay() {
        // Capped at 65536 captured rows; past that, capture is dropped and the right is
        // re-evaluated for every left row.
        if (replayRows >= 65536) {
            disableReplay();
            return;
        }
        final int width = replaySlots.length;
        if (width != 0) {
            if (!ensureReplayCapacity(replayRows + 1, width)) { disableReplay(); return; }
            final long[] replayValues = replayMemory.values();
            final int offset = replayRows * width;
            for (int i = 0; i < width; i++) {
                // Raw slot values are copied, so an unbound slot is stored as -1 and skipped on
                // replay.
                replayValues[offset + i] = row.slots[replaySlots[i]];
            }
        }
        replayRows++;
    }

    private boolean ensureReplayCapacity(final int requiredRows, final int width) {
        // multiplyExact throws rather than wrapping to a small, wrong capacity.
        final int required = java.lang.Math.multiplyExact(requiredRows, width);
        if (replayMemory != null && replayMemory.length() >= required) {
            return true;
        }
        final int currentRows = replayMemory == null ? 0 : replayMemory.length() / width;
        // Grows from 16 rows, doubling up to 65536, and never below what is required; with width 3
        // that is 48 longs, then 96.
        int grownRows = currentRows == 0 ? java.lang.Math.min(16, 65536)
                : java.lang.Math.min(65536, currentRows << 1);
        if (grownRows < requiredRows) {
            grownRows = requiredRows;
        }
        final int grownLength = java.lang.Math.multiplyExact(grownRows, width);
        if (replayMemory == null) {
            replayMemory = LmdbAdaptiveLongArray.tryCreate(row, grownLength);
            return replayMemory != null;
        }
        return replayMemory.ensureCapacity(grownLength);
    }

    private void disableReplay() {
        capturingReplay = false;
        replayDisabled = true;
        // Captured memory is freed right away because it will never be replayed.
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
        // Replayed bindings are rolled back before the cursors are closed; the left cursor is
        // closed last.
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
        if (patternRightActive) {
            closePatternRight();
        }
        if (rightCursor != null) {
            rightCursor.close();
            rightCursor = null;
        }
        rightCursorFromPayload = false;
    }

    /** Set once the right probe is served from the adjacency cache; the payload probe is then bypassed. */
    boolean rightProbeCacheBacked;
    PathResultMemo pathMemo;
    boolean pathMemoInitialized;
    /** Optional memo of right-side results; null when it does not apply. */
    final RightMemoProbe rightMemo;
}
