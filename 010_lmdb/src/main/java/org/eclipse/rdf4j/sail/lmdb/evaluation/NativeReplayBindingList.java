/*
 * Collects aggregate output rows into a NativeResultReplay buffer and exposes them as a read-only
 * List of BindingSets that re-reads the buffer on every access. Rows arrive either through Builder
 * (add or drain, then finish once) or through the static copy methods. Both paths append rows,
 * finish the replay and register the resulting list with the owning NativeGroupIteration through
 * ownResultResource. Each iterator or get call opens a Reader over a fresh replay cursor, and the
 * list tracks open readers so that close can close them before closing the replay. Cancellation
 * and the probe deadline are polled per row with a rising tick counter.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.AbstractList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;

import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.sail.lmdb.LmdbQueryMemoryManager;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

/**
 * Random access is linear: get(i) replays i rows and then returns the next one, so indexing in a
 * loop costs quadratic work where iteration costs linear.
 */
final class NativeReplayBindingList extends AbstractList<BindingSet> implements AutoCloseable {
    @FunctionalInterface
    interface BindingRows {
        BindingSet next() throws IOException;
    }

    /**
     * The replay is created lazily from the first row's schema, so a builder that never receives a
     * row finishes as an empty immutable list with no replay storage.
     */
    static final class Builder implements AutoCloseable {
        private final NativeGroupIteration owner;
        private final LmdbQueryMemoryManager.QueryLedger ledger;
        private NativeResultReplay replay;
        private boolean finished;
        /**
         * Passed to the cancellation and deadline polls and incremented once per added row.
         */
        private int tick;

        Builder(NativeGroupIteration owner, LmdbQueryMemoryManager.QueryLedger ledger) {
            this.owner = owner;
            this.ledger = ledger;
        }

        void add(BindingSet row) {
            // Converts the binding set into the owner's physical schema before buffering it.
            add(NativeResultRow.fromBindingSet(owner.physicalSchema(), row));
        }

        void add(NativeResultRow row) {
            // close also sets finished, so adding after either finish or close fails.
            if (finished) {
                throw new IllegalStateException("Aggregate output collection is finished");
            }
            owner.cancellation.poll(tick);
            LmdbNativeProbeDeadline.poll(tick++);
            // The first row fixes the replay schema; the execution context comes from a
            // SyntheticValueSource and is null for any other source.
            if (replay == null) {
                NativeExecutionContext context = owner.source instanceof SyntheticValueSource synthetic
                        ? synthetic.executionContext()
                        : null;
                // The memory budget never drops below 8192 bytes: a configured maximum of 1000
                // still yields 8192.
                replay = new NativeResultReplay(
                        row.schema(),
                        context,
                        owner.cancellation,
                        ledger,
                        Math.max(8_192L, NativeCountGroupStore.configuredMaxBytes()),
                        false).resolvingStoreTermsWith(owner.source);
            }
            replay.append(row);
        }

        void drain(NativeResultCursor rows) {
            // Try-with-resources closes the cursor even when add throws on cancellation or a
            // finished builder.
            try (rows) {
                NativeResultRow row;
                while ((row = rows.next()) != null) {
                    add(row);
                }
            }
        }

        List<BindingSet> finish() {
            owner.cancellation.check();
            LmdbNativeProbeDeadline.poll(0);
            if (finished) {
                throw new IllegalStateException("Aggregate output collection is finished");
            }
            // Set before replay.finish runs, so a second finish throws even if this one failed
            // part way.
            finished = true;
            if (replay == null) {
                return List.of();
            }
            replay.finish();
            NativeReplayBindingList result = new NativeReplayBindingList(replay, owner.cancellation);
            // Ownership of the replay moves to the list registered with the owner; clearing the
            // field keeps Builder.close from closing storage the list still reads.
            owner.ownResultResource(result);
            replay = null;
            return result;
        }

        @Override
        public void close() {
            // After a successful finish the replay is already null, so close only marks the
            // builder finished.
            finished = true;
            NativeResultReplay retained = replay;
            replay = null;
            if (retained != null) {
                retained.close();
            }
        }
    }

    /**
     * Adapts BindingRows into a NativeResultCursor, polling cancellation and the deadline both
     * before and after each pull.
     */
    static List<BindingSet> copy(
            BindingRows rows,
            NativeGroupIteration owner,
            LmdbQueryMemoryManager.QueryLedger ledger) {
        return copy(
                new NativeResultCursor() {
                    private int tick;

                    @Override
                    public NativeResultRow next() {
                        owner.cancellation.poll(tick);
                        LmdbNativeProbeDeadline.poll(tick++);
                        try {
                            BindingSet bindings = rows.next();
                            owner.cancellation.poll(tick);
                            LmdbNativeProbeDeadline.poll(tick++);
                            return bindings == null
                                    ? null
                                    : NativeResultRow.fromBindingSet(owner.physicalSchema(), bindings);
                        } catch (IOException failure) {
                            throw new QueryEvaluationException(failure);
                        }
                    }

                    @Override
                    public NativeExecutionContext executionContext() {
                        return owner.source instanceof SyntheticValueSource synthetic
                                ? synthetic.executionContext()
                                : null;
                    }

                    @Override
                    public NativeCancellationToken cancellation() {
                        return owner.cancellation;
                    }

                    @Override
                    public void close() {
                    }
                },
                owner,
                ledger);
    }

    static List<BindingSet> copy(
            NativeResultCursor input,
            NativeGroupIteration owner,
            LmdbQueryMemoryManager.QueryLedger ledger) {
        NativeResultReplay replay = null;
        Throwable failure = null;
        try {
            // The first row is read before creating the replay; empty input returns List.of() with
            // no replay, and the finally block still closes the input.
            NativeResultRow row = input.next();
            if (row == null) {
                return List.of();
            }
            NativeExecutionContext context = input.executionContext();
            replay = new NativeResultReplay(
                    row.schema(),
                    context,
                    owner.cancellation,
                    ledger,
                    Math.max(8_192L, NativeCountGroupStore.configuredMaxBytes()),
                    false).resolvingStoreTermsWith(owner.source);
            int tick = 0;
            do {
                owner.cancellation.poll(tick);
                LmdbNativeProbeDeadline.poll(tick++);
                replay.append(row);
            } while ((row = input.next()) != null);
            replay.finish();
            NativeReplayBindingList result = new NativeReplayBindingList(replay, owner.cancellation);
            owner.ownResultResource(result);
            return result;
        } catch (Throwable problem) {
            failure = KernelRuntime.closeResource(replay, problem);
        } finally {
            // The input cursor is closed on every path, success included, and any close failure is
            // merged into the pending one.
            failure = KernelRuntime.closeResource(input, failure);
            if (failure != null) {
                NativeContextClosingIteration.throwFailure(failure);
            }
        }
        throw new AssertionError("unreachable");
    }

    private final NativeResultReplay replay;
    private final NativeCancellationToken cancellation;
    private final int size;
    /**
     * Open readers, compared by instance; guarded by this list's monitor.
     */
    private final Set<Reader> readers = Collections.newSetFromMap(new IdentityHashMap<>());
    private boolean closed;

    private NativeReplayBindingList(NativeResultReplay replay, NativeCancellationToken cancellation) {
        this.replay = replay;
        this.cancellation = cancellation;
        // replay.size() is a long; a replay with more than Integer.MAX_VALUE rows cannot be
        // represented through List.size.
        if (replay.size() > Integer.MAX_VALUE) {
            throw new QueryEvaluationException(
                    "Aggregate list exceeds the JVM list size; use its physical cursor");
        }
        this.size = (int) replay.size();
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public BindingSet get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException(index);
        }
        // Each get opens a fresh reader: get(3) calls next four times, discarding the first three
        // rows.
        try (Reader reader = openReader()) {
            for (int skipped = 0; skipped < index; skipped++) {
                reader.next();
            }
            BindingSet row = reader.next();
            // The reader is not exhausted here, so the render event is completed explicitly before
            // the try block closes the reader.
            reader.render.complete();
            return row;
        }
    }

    @Override
    public Iterator<BindingSet> iterator() {
        // Each call returns a new Reader that stays registered until it is exhausted or the list
        // is closed.
        return openReader();
    }

    @Override
    public Spliterator<BindingSet> spliterator() {
        return Spliterators.spliteratorUnknownSize(iterator(), Spliterator.ORDERED
                | Spliterator.IMMUTABLE
                | Spliterator.NONNULL);
    }

    /**
     * Synchronized with close so that no reader can be added after close has taken its snapshot of
     * the set.
     */
    private synchronized Reader openReader() {
        if (closed) {
            throw new IllegalStateException("Aggregate replay is closed");
        }
        Reader reader = new Reader(replay.cursor());
        readers.add(reader);
        return reader;
    }

    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        Throwable failure = null;
        // Iterates a copy because Reader.close removes itself from readers during the loop.
        for (Reader reader : readers.toArray(Reader[]::new)) {
            failure = KernelRuntime.closeResource(reader, failure);
        }
        // The replay is closed only after every reader's cursor has been closed.
        failure = KernelRuntime.closeResource(replay, failure);
        if (failure != null) {
            NativeContextClosingIteration.throwFailure(failure);
        }
    }

    /**
     * Iterator with one row of lookahead over a replay cursor; it closes and deregisters itself
     * when exhausted or when a call fails.
     */
    private final class Reader implements Iterator<BindingSet>, AutoCloseable {
        private final NativeResultCursor cursor;
        private int tick;
        /**
         * Render phase event started on each next call and completed once when the reader reaches
         * its end.
         */
        private final NativeExecutionPhaseEvent.Coalesced render = NativeExecutionPhaseEvent.coalesced(
                    "render", cancellation);
        private NativeResultRow next;
        private boolean exhausted;

        private Reader(NativeResultCursor cursor) {
            this.cursor = cursor;
        }

        @Override
        public boolean hasNext() {
            // close also sets exhausted, so a closed reader reports no further rows without
            // touching its cursor.
            if (exhausted) {
                return false;
            }
            try {
                if (next == null) {
                    next = cursor.next();
                }
                if (next != null) {
                    return true;
                }
                // At the end of the rows the render event is completed and the reader closes
                // itself, releasing its cursor and leaving the list's reader set.
                render.complete();
                close();
                return false;
            } catch (Throwable failure) {
                // Any failure closes this reader before the combined failure is rethrown.
                NativeContextClosingIteration.throwFailure(KernelRuntime.closeResource(this, failure));
                throw new AssertionError("unreachable");
            }
        }

        @Override
        public BindingSet next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            render.start();
            try {
                cancellation.poll(tick);
                LmdbNativeProbeDeadline.poll(tick++);
                BindingSet row = next.toBindingSet();
                cancellation.poll(tick);
                LmdbNativeProbeDeadline.poll(tick++);
                // Clearing the lookahead makes the next hasNext pull the following row from the
                // cursor.
                next = null;
                return row;
            } catch (Throwable failure) {
                NativeContextClosingIteration.throwFailure(KernelRuntime.closeResource(this, failure));
                throw new AssertionError("unreachable");
            }
        }

        @Override
        public void close() {
            // Guard makes close idempotent; render.close still runs when cursor.close throws.
            if (!exhausted) {
                exhausted = true;
                next = null;
                synchronized (NativeReplayBindingList.this) {
                    readers.remove(this);
                }
                try {
                    cursor.close();
                } finally {
                    render.close();
                }
            }
        }
    }
}
