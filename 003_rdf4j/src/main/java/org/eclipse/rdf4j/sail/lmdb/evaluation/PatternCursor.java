package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.LmdbKeyRange;
import org.eclipse.rdf4j.sail.lmdb.RecordIterator;

/**
 * The direct statement cursor behind a {@link PatternPlan}.
 *
 * <p>
 * Owns the open {@link RecordIterator}, walks the configured contexts one after another and optionally post-filters
 * rows through a residual {@link LmdbKeyRange}. {@link #next} returns one {@code [s,p,o,c]} row at a time until
 * exhausted; {@link PatternRowCursor} binds those rows onto the row. The returned arrays may be reused, so a caller
 * that keeps values must copy them out.
 */
@Experimental
final class PatternCursor implements AutoCloseable {

    /** A never-producing cursor shared by every empty open. */
    static final PatternCursor EMPTY = new PatternCursor(null, null, -1, -1, -1, null);

    /** Owning source the iterators are opened on. */
    NativeLmdbQuerySource source;
    /** Pinned probe, if any; otherwise {@code source.statements} is used. */
    NativeLmdbQuerySource.NativeProbe probe;
    /**
     * Term ids passed to every iterator opened by this cursor; shells built without a scan carry
     * -1 for each.
     */
    long subj;
    long pred;
    long obj;

    /**
     * The context ids scanned in order; {@code null} means no further iterator is opened.
     */
    long[] contexts;

    /** Residual key range; {@code null} for an unfiltered scan. */
    LmdbKeyRange range;

    /** Access observer passed to every opened iterator. */
    NativeLmdbQuerySource.AdjacencyAccessObserver accessObserver;

    /**
     * The cancellation token checked at each residual poll boundary; set explicitly by
     * {@link #withCancellation(NativeCancellationToken)} and cleared on every reconfiguration.
     */
    NativeCancellationToken cancellation;

    /**
     * The cursor cancellation handed to opened iterators and polled at scan start, at poll boundaries and at end of
     * input.
     */
    private NativeLmdbQuerySource.CursorCancellation cursorCancellation;

    /**
     * Whether iterators must visit statements in encounter order.
     */
    boolean encounterOrderRequired;

    /**
     * Whether every context is opened through the direct LMDB sweep.
     */
    boolean directLmdbSweep;

    /** Index of the next context to open. */
    int contextIndex;

    /** Iterator over the current context. */
    RecordIterator current;

    /**
     * Allocated on the first existence reset and reused by later ones, so the row returned from
     * next() is overwritten by the next resetExists.
     */
    long[] syntheticRow;
    /**
     * True while the existence row has not been emitted yet; cleared on emit, reset and close.
     */
    boolean syntheticPending;
    boolean closed;

    /**
     * Poll counter for the in-loop cancellation checks: one boundary poll per 1024 scanned rows keeps the check out of
     * the hot loop.
     */
    int residualPollTick;

    /** A fresh, unopened, non-closed cursor shell. */
    PatternCursor() {
        // No contexts and no iterator, so the first next() or fill() reaches end of input at once.
        this(null, null, -1, -1, -1, null);
    }

    /**
     * The cursor configured for a scan but not yet opened.
     */
    PatternCursor(NativeLmdbQuerySource source, NativeLmdbQuerySource.NativeProbe probe, long subj, long pred, long obj,
            long[] contexts) {
        this(source, probe, subj, pred, obj, contexts, null, null);
    }

    /** {@link #PatternCursor(NativeLmdbQuerySource, NativeLmdbQuerySource.NativeProbe, long, long, long, long[])}. */
    PatternCursor(NativeLmdbQuerySource source, NativeLmdbQuerySource.NativeProbe probe, long subj, long pred, long obj,
            long[] contexts, LmdbKeyRange range, NativeLmdbQuerySource.AdjacencyAccessObserver accessObserver) {
        this(source, probe, subj, pred, obj, contexts, range, accessObserver, false);
    }

    /**
     * {@link #PatternCursor(NativeLmdbQuerySource, NativeLmdbQuerySource.NativeProbe, long, long, long, long[])}.
     *
     * @param encounterOrderRequired whether iterators must visit statements in encounter order
     */
    PatternCursor(NativeLmdbQuerySource source, NativeLmdbQuerySource.NativeProbe probe, long subj, long pred, long obj,
            long[] contexts, LmdbKeyRange range, NativeLmdbQuerySource.AdjacencyAccessObserver accessObserver,
            boolean encounterOrderRequired) {
        configure(source, probe, subj, pred, obj, contexts, range, accessObserver, encounterOrderRequired);
    }

    /**
     * Rebinds this shell to a single pre-opened iterator.
     */
    PatternCursor resetSingle(RecordIterator iterator) {
        // Closes the previous iterator and phase span before configure overwrites the state; the
        // other order would leak the old iterator.
        prepareReset();
        // Clears contexts, so the cursor ends when this one iterator is exhausted, and seekForward
        // stays allowed.
        configure(null, null, -1, -1, -1, null, null, null, false);
        current = iterator;
        return this;
    }

    /**
     * Installs {@link #range} as a residual post-filter on this shell; ignored for {@link #EMPTY}.
     */
    PatternCursor withResidualRange(LmdbKeyRange residualRange) {
        // EMPTY is shared by every empty open, so a setting stored on it would leak into unrelated
        // scans.
        if (this != EMPTY) {
            range = residualRange;
        }
        return this;
    }

    /**
     * Installs the cursor cancellation handed to iterators opened later; ignored for EMPTY. Call
     * it after any reset, because configure clears it.
     */
    PatternCursor withCursorCancellation(NativeLmdbQuerySource.CursorCancellation cancellation) {
        if (this != EMPTY) {
            cursorCancellation = cancellation;
        }
        return this;
    }

    /**
     * Installs the cancellation token checked at poll boundaries; ignored for {@link #EMPTY}.
     */
    PatternCursor withCancellation(NativeCancellationToken cancellation) {
        if (this != EMPTY) {
            this.cancellation = cancellation;
        }
        return this;
    }

    /**
     * Routes every context through the direct LMDB sweep; ignored for {@link #EMPTY}.
     */
    PatternCursor withDirectLmdbSweep(boolean direct) {
        if (this != EMPTY) {
            directLmdbSweep = direct;
        }
        return this;
    }

    /** Execution phase span, completed at end of input and closed with the cursor. */
    private NativeExecutionPhaseEvent.Span executionPhase;

    PatternCursor withExecutionPhase(NativeExecutionPhaseEvent.Span phase) {
        // EMPTY cannot hold a span for one caller, so the span is finished right away.
        if (this == EMPTY) {
            phase.complete();
            phase.close();
        } else {
            executionPhase = phase;
        }
        return this;
    }

    /**
     * Resets this shell for a fresh multi-context scan.
     *
     * @param accessObserver per-physical-access counters, or {@code null}
     * @return this shell
     */
    PatternCursor resetContexts(NativeLmdbQuerySource source, NativeLmdbQuerySource.NativeProbe probe, long subj,
            long pred, long obj, long[] contexts, LmdbKeyRange range,
            NativeLmdbQuerySource.AdjacencyAccessObserver accessObserver, boolean encounterOrderRequired) {
        prepareReset();
        configure(source, probe, subj, pred, obj, contexts, range, accessObserver, encounterOrderRequired);
        return this;
    }

    /**
     * Resets this shell to a one-row existence scan.
     */
    PatternCursor resetExists(long subj, long pred, long obj, long c) {
        prepareReset();
        configure(null, null, -1, -1, -1, null, null, null, false);
        if (syntheticRow == null) {
            syntheticRow = new long[4];
        }
        syntheticRow[0] = subj;
        syntheticRow[1] = pred;
        syntheticRow[2] = obj;
        syntheticRow[3] = c;
        syntheticPending = true;
        return this;
    }

    /**
     * The try/finally closes the phase span even if the iterator's close throws.
     */
    private void prepareReset() {
        RecordIterator iterator;
        try {
            iterator = current;
            if (iterator != null) {
                iterator.close();
                current = null;
            }
        } finally {
            if (executionPhase != null) {
                executionPhase.close();
                executionPhase = null;
            }
        }
        contextIndex = 0;
        syntheticPending = false;
        closed = false;
    }

    /**
     * Clears cancellation, cursorCancellation and directLmdbSweep, so the with* setters must be
     * applied after each construction or reset.
     */
    private void configure(NativeLmdbQuerySource source, NativeLmdbQuerySource.NativeProbe probe, long subj, long pred,
            long obj, long[] contexts, LmdbKeyRange range, NativeLmdbQuerySource.AdjacencyAccessObserver accessObserver,
            boolean encounterOrderRequired) {
        this.source = source;
        this.probe = probe;
        this.subj = subj;
        this.pred = pred;
        this.obj = obj;
        this.contexts = contexts;
        this.range = range;
        this.accessObserver = accessObserver;
        this.cancellation = null;
        this.encounterOrderRequired = encounterOrderRequired;
        this.directLmdbSweep = false;
        contextIndex = 0;
        closed = false;
        // A zero tick makes the next scan poll cancellation once before reading any row.
        residualPollTick = 0;
        cursorCancellation = null;
    }

    /**
     * An empty cursor shared by all empty pattern opens.
     */
    static PatternCursor empty() {
        return EMPTY;
    }

    /**
     * A cursor wrapping one pre-opened iterator.
     */
    static PatternCursor single(RecordIterator iterator) {
        // Contexts stay null, so the cursor ends when this iterator is exhausted.
        PatternCursor cursor = new PatternCursor(null, null, -1, -1, -1, null);
        cursor.current = iterator;
        return cursor;
    }

    /**
     * A multi-context cursor.
     */
    static PatternCursor contexts(NativeLmdbQuerySource source, NativeLmdbQuerySource.NativeProbe probe, long subj,
            long pred, long obj, long[] contexts) {
        return new PatternCursor(source, probe, subj, pred, obj, contexts);
    }

    /**
     * A multi-context cursor with a key range.
     */
    static PatternCursor contexts(NativeLmdbQuerySource source, NativeLmdbQuerySource.NativeProbe probe, long subj,
            long pred, long obj, long[] contexts, LmdbKeyRange range) {
        return new PatternCursor(source, probe, subj, pred, obj, contexts, range, null);
    }

    /**
     * A multi-context cursor with a key range, counted by the access observer.
     */
    static PatternCursor contexts(NativeLmdbQuerySource source, NativeLmdbQuerySource.NativeProbe probe, long subj,
            long pred, long obj, long[] contexts, LmdbKeyRange range,
            NativeLmdbQuerySource.AdjacencyAccessObserver accessObserver) {
        return new PatternCursor(source, probe, subj, pred, obj, contexts, range, accessObserver);
    }

    /**
     * A multi-context cursor counted by the access observer, optionally visiting in encounter order.
     */
    static PatternCursor contexts(NativeLmdbQuerySource source, NativeLmdbQuerySource.NativeProbe probe, long subj,
            long pred, long obj, long[] contexts, LmdbKeyRange range,
            NativeLmdbQuerySource.AdjacencyAccessObserver accessObserver, boolean encounterOrderRequired) {
        return new PatternCursor(source, probe, subj, pred, obj, contexts, range, accessObserver,
                encounterOrderRequired);
    }

    /**
     * Opens the row iterator over one context: the direct LMDB sweep when {@link #directLmdbSweep} is set, the range
     * scan when {@link #range} is set, the encounter-order scan when {@link #encounterOrderRequired}, the pinned
     * {@link #probe} when present, and otherwise the source's own statement access.
     */
    RecordIterator openIterator(long context) throws IOException {
        // Order sets precedence: the direct sweep wins even if a range is set, but next() and
        // fill() still apply the range as a post-filter.
        if (directLmdbSweep) {
            return source.lmdbStatements(subj, pred, obj, context, accessObserver, cursorCancellation);
        }
        if (range != null) {
            return source.statements(subj, pred, obj, context, range, accessObserver, cursorCancellation);
        }
        if (encounterOrderRequired) {
            return source.statementsInEncounterOrder(subj, pred, obj, context, accessObserver, cursorCancellation);
        }
        // The pinned probe is opened without the cursor cancellation; only the source paths
        // receive it.
        return probe != null ? probe.open(subj, pred, obj, context, accessObserver)
                : source.statements(subj, pred, obj, context, accessObserver, cursorCancellation);
    }

    /**
     * The empty cursor when {@code exists} is false, otherwise a cursor emitting the single row {@code (s,p,o,c)}.
     */
    static PatternCursor exists(boolean exists, long subj, long pred, long obj, long c) {
        if (!exists) {
            return empty();
        }
        return new PatternCursor(null, null, -1, -1, -1, null).resetExists(subj, pred, obj, c);
    }

    /**
     * Returns the next raw {@code [s, p, o, c]} row or {@code null}. The returned array may be reused by the cursor.
     */
    long[] next() throws IOException {
        if (closed) {
            return null;
        }
        // a residual-filtered scan can skip many non-matching keys while emitting nothing, so poll once at its start
        if (range != null && residualPollTick == 0) {
            pollResidualCancellationNow();
        }
        // the existence fast path emits exactly one already-materialised row
        if (syntheticPending) {
            syntheticPending = false;
            // The existence row is filtered through the residual range like any scanned row.
            if (range != null && !range.includes(syntheticRow, 0)) {
                endOfInput();
                return null;
            }
            return syntheticRow;
        }
        while (true) {
            if (current == null) {
                // Null contexts mark a single-iterator or existence shell, which has nothing
                // further to open.
                if (contexts == null || contextIndex >= contexts.length) {
                    endOfInput();
                    return null;
                }
                // The index advances before opening, so each context is opened at most once per
                // scan.
                current = openIterator(contexts[contextIndex++]);
            }
            long[] quad = current.next();
            if (quad != null) {
                if (range != null) {
                    pollResidualFilter();
                    if (!range.includes(quad, 0)) {
                        // A rejected row still counted toward the poll tick, so long runs of
                        // misses stay cancellable.
                        continue;
                    }
                }
                return quad;
            }
            current.close();
            current = null;
        }
    }

    /**
     * Drains decoded rows directly into {@code buffer}, compacting residual-filtered rows in place, finishing the
     * current context before opening the next one. Requests are capped at 1024 rows and split at poll cadence
     * boundaries.
     *
     * @return row count, or {@code 0} at end of input
     */
    int fill(long[] buffer, int maxRows) throws IOException {
        if (closed) {
            return 0;
        }
        // poll once at the start of the scan
        if (residualPollTick == 0) {
            // Unlike next(), fill() polls at scan start whether or not a range is set.
            pollResidualCancellationNow();
        }
        if (syntheticPending) {
            // The existence fast-path emits one already-materialised row (see next()).
            if (range != null && !range.includes(syntheticRow, 0)) {
                endOfInput();
                return 0;
            }
            // The buffer must hold at least four longs per row: s, p, o, c.
            System.arraycopy(syntheticRow, 0, buffer, 0, 4);
            syntheticPending = false;
            return 1;
        }
        while (true) {
            if (current == null) {
                if (contexts == null || contextIndex >= contexts.length) {
                    endOfInput();
                    return 0;
                }
                current = openIterator(contexts[contextIndex++]);
            }
            // Example: tick 1000 and maxRows 500 give room min(500, 1024) = 500, then min(500,
            // 1024 - 1000) = 24, so the fill ends exactly on the boundary.
            int room = Math.min(maxRows, 1024);
            // split the request at the next cadence boundary
            room = Math.min(room, 1024 - (residualPollTick & 1023));
            int n = current.fill(buffer, room);
            if (n > 0) {
                // a short fill means the iterator is exhausted
                if (n < room) {
                    current.close();
                    current = null;
                }
                if (range != null) {
                    int written = 0;
                    // Rows are compacted in place; written never exceeds i, so a copy never
                    // overwrites a row not yet tested.
                    for (int i = 0; i < n; i++) {
                        pollResidualFilter();
                        if (range.includes(buffer, i * 4)) {
                            if (written != i) {
                                System.arraycopy(buffer, i * 4, buffer, written * 4, 4);
                            }
                            written++;
                        }
                    }
                    if (written == 0) {
                        // Every row was filtered out; loop for more, because returning 0 would
                        // signal end of input.
                        continue;
                    }
                    return written;
                }
                // Unfiltered rows advance the tick in one step instead of per row.
                pollRawFillRows(n);
                return n;
            }
            current.close();
            current = null;
        }
    }

    /**
     * Advances the poll tick by a whole unfiltered span and polls once if the span crossed a cadence boundary.
     */
    private void pollRawFillRows(int n) {
        int tick = residualPollTick;
        // Example: tick 1000, n 24 gives toNextCheck 24, the tick becomes 1024 and one poll runs.
        // Because fill caps room at toNextCheck, one call never crosses two boundaries.
        int toNextCheck = 1024 - (tick & 1023);
        residualPollTick = tick + n;
        if (n >= toNextCheck) {
            pollResidualCancellationBoundary();
        }
    }

    /**
     * Advances the poll tick by one filtered row and polls every 1024 rows.
     */
    private void pollResidualFilter() {
        // Pre-increment: the first boundary poll falls on the 1024th filtered row, not the first.
        if ((++residualPollTick & 1023) == 0) {
            pollResidualCancellationBoundary();
        }
    }

    /**
     * Re-anchors the cursor cancellation on the current worker and checkpoints it.
     */
    private void pollResidualCancellationNow() {
        if (cursorCancellation != null) {
            // Rebinds to the calling worker before checkpointing, since a scan may be resumed on a
            // different thread.
            cursorCancellation = cursorCancellation.forWorker();
            cursorCancellation.checkpoint();
        }
    }

    /**
     * One amortised boundary: the query cancellation check, then the cursor cancellation's probe deadline checkpoint.
     */
    private void pollResidualCancellationBoundary() {
        if (cancellation != null) {
            cancellation.check();
        }
        if (cursorCancellation != null) {
            cursorCancellation.checkpointProbeDeadline();
        }
    }

    /**
     * Forward-only seek on the current iterator; only available for an open single-iterator cursor without contexts.
     *
     * @return whether the seek succeeded
     */
    boolean seekForward(long subj, long pred, long obj, long c) {
        // With contexts the iterator is replaced per context, and a pending existence row has no
        // iterator, so neither can seek.
        if (closed || syntheticPending || contexts != null) {
            return false;
        }
        return current != null && current.seekForward(subj, pred, obj, c);
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        // Set before closing resources, so a repeated close is a no-op even if this one throws.
        closed = true;
        try {
            if (current != null) {
                current.close();
                current = null;
            }
        } finally {
            syntheticPending = false;
            if (executionPhase != null) {
                executionPhase.close();
                executionPhase = null;
            }
        }
    }

    private void endOfInput() {
        if (executionPhase != null) {
            // Completed before close(), which closes and clears the span.
            executionPhase.complete();
        }
        close();
        // end of input is a cancellation boundary even when the downstream never polls again
        pollResidualCancellationNow();
    }
}
