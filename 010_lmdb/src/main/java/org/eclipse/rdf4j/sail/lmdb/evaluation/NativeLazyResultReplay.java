/*
 * Buffers the rows of one producer cursor so that several readers can each replay them from the
 * first row. Rows stay in a memory list while they fit both the byte budget and the query memory
 * ledger. Once one does not fit, every row is written to a temporary file, and each later row is
 * appended there. A reader that has replayed every published row pulls the next row from the
 * producer for all readers. Producing, spilling and reader bookkeeping all run under one lock.
 * Cleanup runs once, after the replay is closed or has failed and no reader is left open.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.iteration.CooperativeCancellation;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

final class NativeLazyResultReplay implements AutoCloseable, CooperativeCancellation {
    /**
     * Process-wide counters: SPILLS goes up once for each spill file created, and OPEN_FILES goes
     * up on creation and down when cleanup deletes the file.
     */
    static final AtomicLong SPILLS = new AtomicLong();
    static final AtomicLong OPEN_FILES = new AtomicLong();
    /**
     * The workspace reservation is taken once in the constructor and is also subtracted from
     * maxBytes, so the resident rows get maxBytes - WORKSPACE_BYTES; each open reader reserves
     * READER_BYTES more.
     */
    private static final long WORKSPACE_BYTES = 8L * 1024L;
    private static final long READER_BYTES = 4L * 1024L;

    /**
     * Guards readers, resident, output, path, publishedRows and finished; producer and
     * terminalFailure are also volatile, so cancellation can read them without the lock.
     */
    private final Object advanceLock = new Object();
    private final NativeResultRow.Schema schema;
    private final NativeExecutionContext context;
    private final NativeCancellationToken cancellation;
    private final NativeSpillValueCodec codec;
    private final KernelRuntime.AggregateMemory memory;
    private final long maxBytes;
    private final List<Cursor> readers = new ArrayList<>();
    /**
     * Only read while path is null; set to null once rows spill or cleanup runs.
     */
    private List<NativeResultRow> resident = new ArrayList<>();
    private volatile NativeResultCursor producer;
    private volatile Throwable terminalFailure;
    private volatile boolean closeRequested;
    private DataOutputStream output;
    private CountedOutput countedOutput;
    private Path path;
    private long residentBytes;
    /**
     * Number of rows taken from the producer and stored, either resident or in the file. A reader
     * whose position is below this replays a stored row; otherwise it produces a new one.
     */
    private long publishedRows;
    private boolean finished;
    private boolean cleaned;

    NativeLazyResultReplay(String[] names, NativeExecutionContext context, NativeCancellationToken cancellation,
            NativeResultCursor producer) {
        this.schema = new NativeResultRow.Schema(names);
        this.context = context;
        this.cancellation = new NativeCancellationToken(cancellation);
        this.producer = producer;
        // The floor of WORKSPACE_BYTES keeps the resident budget in produce() at zero or above,
        // whatever the configured limit.
        maxBytes = Math.max(WORKSPACE_BYTES, NativeCountGroupStore.configuredMaxBytes());
        codec = new NativeSpillValueCodec(this.cancellation,
                context == null ? null : context::authoritativeQueryScopedValue);
        memory = KernelRuntime.AggregateMemory.forLedger(context == null ? null : context.memoryLedger());
        NativeExecutionContext.Lease activeLease = null;
        Throwable failure = null;
        try {
            // This lease is held only while the constructor runs and is closed right after,
            // whether or not it failed.
            activeLease = context == null ? null : context.retainActiveLease();
            if (!memory.tryReserve(WORKSPACE_BYTES)) {
                throw new QueryEvaluationException(
                        "Lazy result replay workspace refused by query memory ledger");
            }
            // The first row is pulled eagerly, so producer errors surface here. The row is stored
            // as position 0 and counted in publishedRows; the return value is not needed.
            produce();
        } catch (Throwable e) {
            // On failure, cleanup closes the producer and releases the ledger reservation,
            // including the workspace, before the failure is rethrown.
            failure = cleanup(e);
        }
        failure = KernelRuntime.closeResource(activeLease, failure);
        if (failure != null) {
            terminalFailure = failure;
            NativeContextClosingIteration.throwFailure(failure);
        }
    }

    /**
     * Each reader starts at position 0 and offset 0, holds its own context lease and READER_BYTES
     * of ledger memory, and is tracked in readers until it closes.
     */
    NativeResultCursor cursor(NativeCancellationToken parent) {
        synchronized (advanceLock) {
            checkState();
            NativeExecutionContext.Lease lease = context == null ? null : context.retainLease();
            boolean reserved = false;
            try {
                if (!memory.tryReserve(READER_BYTES)) {
                    throw new QueryEvaluationException(
                            "Lazy result replay reader refused by query memory ledger");
                }
                reserved = true;
                Cursor reader = new Cursor(parent, lease);
                readers.add(reader);
                return reader;
            } catch (Throwable failure) {
                // The flag is set only after the reservation succeeds, so a failure while creating
                // or registering the reader releases exactly what was reserved.
                if (reserved) {
                    memory.release(READER_BYTES);
                }
                NativeContextClosingIteration.throwFailure(KernelRuntime.closeResource(lease, failure));
                // Only satisfies the compiler's return check; throwFailure is expected to have
                // thrown already.
                throw new AssertionError("unreachable");
            }
        }
    }

    /**
     * Pulls one producer row, copies its cells into this replay's schema and stores the copy:
     * resident if it fits, otherwise in the spill file. At end of input it flushes the file,
     * closes the producer, sets finished and returns null.
     */
    private NativeResultRow produce() throws IOException {
        cancellation.check();
        LmdbNativeProbeDeadline.poll(0);
        NativeResultRow next = producer.next();
        cancellation.check();
        LmdbNativeProbeDeadline.poll(0);
        if (next == null) {
            if (output != null) {
                // Flushing at end of input makes every appended byte readable by readers that open
                // the file later.
                output.flush();
            }
            producer.close();
            producer = null;
            cancellation.check();
            LmdbNativeProbeDeadline.poll(0);
            finished = true;
            return null;
        }
        NativeResultCell[] cells = new NativeResultCell[schema.size()];
        for (int i = 0; i < cells.length; i++) {
            // Cells are looked up by name, so the stored row follows this replay's column order
            // whatever layout the producer uses.
            cells[i] = next.cell(schema.name(i));
        }
        NativeResultRow row = new NativeResultRow(schema, cells);
        long retained = retainedBytes(row);
        // Example: maxBytes 1,048,576 with 1,000,000 resident bytes leaves 1,048,576 - 8,192 -
        // 1,000,000 = 40,384 bytes. A 40,000-byte row stays resident; a 50,000-byte row spills.
        // The ledger is asked last, so a refusal there also spills. After path is set every row
        // goes to the file, which keeps file order equal to publish order.
        if (path == null && retained <= maxBytes - WORKSPACE_BYTES - residentBytes
                && memory.tryReserve(retained)) {
            resident.add(row);
            residentBytes = Math.addExact(residentBytes, retained);
        } else {
            spill();
            write(row);
        }
        cancellation.check();
        LmdbNativeProbeDeadline.poll(0);
        // Counted only after the row is stored, so readers never treat a failed row as published.
        publishedRows = Math.addExact(publishedRows, 1L);
        return row;
    }

    /**
     * Does nothing once a file exists. Otherwise it writes every resident row to a new temp file
     * in publish order, moves each reader's offset to the byte where its next row starts, then
     * drops the list and releases its ledger bytes.
     */
    private void spill() throws IOException {
        if (path != null) {
            return;
        }
        try (NativeExecutionPhaseEvent.Span phase = NativeExecutionPhaseEvent.start("spill", cancellation)) {
            path = Files.createTempFile("rdf4j-lmdb-lazy-result-", ".spill");
            OPEN_FILES.incrementAndGet();
            countedOutput = new CountedOutput(new BufferedOutputStream(Files.newOutputStream(path), 4096));
            output = new DataOutputStream(countedOutput);
            long position = 0L;
            for (NativeResultRow row : resident) {
                cancellation.check();
                LmdbNativeProbeDeadline.poll(0);
                write(row);
                position++;
                for (Cursor reader : readers) {
                    // Here position is the number of rows written so far. A reader that has
                    // consumed exactly that many rows gets the current byte count as its offset.
                    // Readers still at position 0 never match and keep offset 0, the start of the
                    // file.
                    if (reader.position == position) {
                        // The count includes bytes still in the output buffer; readPublished
                        // flushes before reading, so the offset is valid once a reader opens the
                        // file.
                        reader.offset = countedOutput.count;
                    }
                }
            }
            resident = null;
            memory.release(residentBytes);
            residentBytes = 0L;
            SPILLS.incrementAndGet();
            phase.complete();
        }
    }

    /**
     * Each cell is written as a kind-ordinal byte, then a state-ordinal byte, then, only when
     * BOUND, either the codec-encoded term (RDF_TERM) or an 8-byte length. readPublished decodes
     * the same layout.
     */
    private void write(NativeResultRow row) throws IOException {
        for (int i = 0; i < schema.size(); i++) {
            NativeResultCell cell = row.cell(i);
            output.writeByte(cell.kind().ordinal());
            output.writeByte(cell.state().ordinal());
            if (cell.state() == NativeResultCell.State.BOUND) {
                if (cell.kind() == NativeResultCell.Kind.RDF_TERM) {
                    codec.write(output, cell.value());
                } else {
                    output.writeLong(cell.codePointLength());
                }
            }
        }
    }

    /**
     * Estimate: 128 bytes per row plus 64 per column, plus the retained size of each bound RDF
     * term. A 3-column row with no bound terms costs 128 + 3*64 = 320. The exact-arithmetic calls
     * throw on overflow.
     */
    private static long retainedBytes(NativeResultRow row) {
        long bytes = Math.addExact(128L, Math.multiplyExact(64L, row.schema().size()));
        for (int i = 0; i < row.schema().size(); i++) {
            NativeResultCell cell = row.cell(i);
            if (cell.kind() == NativeResultCell.Kind.RDF_TERM && cell.state() == NativeResultCell.State.BOUND) {
                bytes = Math.addExact(bytes, NativeRuntimeValueTable.retainedValueBytes(cell.value(), 0));
            }
        }
        return bytes;
    }

    /**
     * A stored failure is rethrown before cancellation or deadline are checked, so every reader
     * reports the first failure rather than a generic closed state.
     */
    private void checkState() {
        if (terminalFailure != null) {
            NativeContextClosingIteration.throwFailure(terminalFailure);
        }
        cancellation.check();
        LmdbNativeProbeDeadline.poll(0);
        if (closeRequested) {
            throw new IllegalStateException("Lazy result replay is closed");
        }
    }

    /**
     * Not synchronized: it reads the volatile producer, so it can reach a producer blocked in
     * next() while another thread holds advanceLock.
     */
    @Override
    public boolean requestCancellation() {
        cancellation.requestCancellation();
        NativeResultCursor current = producer;
        if (current != null) {
            current.requestCancellation();
        }
        return true;
    }

    /**
     * Closing the producer is not deferred, but file and memory cleanup runs here only if no
     * reader is open; otherwise the last Cursor.close does it, because closeRequested is set.
     */
    @Override
    public void close() {
        closeRequested = true;
        requestCancellation();
        Throwable failure;
        synchronized (advanceLock) {
            failure = KernelRuntime.closeResource(producer, null);
            producer = null;
            if (readers.isEmpty()) {
                failure = cleanup(failure);
            }
        }
        if (failure != null) {
            NativeContextClosingIteration.throwFailure(failure);
        }
    }

    /**
     * Runs only once because of cleaned. Each step passes on the failure collected so far, so
     * later resources are still released when an earlier close throws; the ledger handle is closed
     * last.
     */
    private Throwable cleanup(Throwable failure) {
        if (cleaned) {
            return failure;
        }
        cleaned = true;
        failure = KernelRuntime.closeResource(producer, failure);
        producer = null;
        failure = KernelRuntime.closeResource(output, failure);
        output = null;
        failure = KernelRuntime.closeResource(() -> {
            if (path != null) {
                try {
                    Files.deleteIfExists(path);
                } finally {
                    path = null;
                    // Decremented in finally, so the open-file counter stays balanced even when
                    // the delete fails.
                    OPEN_FILES.decrementAndGet();
                }
            }
        }, failure);
        resident = null;
        return KernelRuntime.closeResource(memory, failure);
    }

    /**
     * One reader: position counts the rows it has consumed, and offset is the spill-file byte
     * where its next row starts. The file stream is opened lazily and dropped whenever that offset
     * jumps.
     */
    private final class Cursor implements NativeResultCursor {
        private final NativeCancellationToken localCancellation;
        private final NativeExecutionContext.Lease lease;
        private final NativeSpillValueCodec readerCodec;
        private CountedInput countedInput;
        private DataInputStream input;
        private long position;
        private long offset;
        private volatile boolean closed;

        private Cursor(NativeCancellationToken parent, NativeExecutionContext.Lease lease) {
            this.localCancellation = new NativeCancellationToken(parent);
            this.lease = lease;
            this.readerCodec = new NativeSpillValueCodec(localCancellation,
                    context == null ? null : context::authoritativeQueryScopedValue);
        }

        @Override
        public NativeExecutionContext executionContext() {
            return context;
        }

        @Override
        public NativeCancellationToken cancellation() {
            return localCancellation;
        }

        @Override
        public boolean requestCancellation() {
            localCancellation.requestCancellation();
            return NativeLazyResultReplay.this.requestCancellation();
        }

        /**
         * Returns null after close. Under the lock, a reader that is behind replays a stored row;
         * a reader that is caught up produces one, which also publishes it to every other reader.
         * A null result closes this reader.
         */
        @Override
        public NativeResultRow next() {
            if (closed) {
                return null;
            }
            Throwable failure = null;
            NativeResultRow result = null;
            synchronized (advanceLock) {
                try {
                    localCancellation.check();
                    checkState();
                    if (position < publishedRows) {
                        result = readPublished();
                        position++;
                    } else if (!finished) {
                        result = produce();
                        if (result != null) {
                            position++;
                            // The row this reader just produced was appended at the end of the
                            // file, so its next row will start at the current byte count. Any
                            // input opened at an older offset is closed and reopened there when
                            // needed.
                            if (path != null) {
                                offset = countedOutput.count;
                                if (input != null) {
                                    input.close();
                                    input = null;
                                }
                            }
                        }
                    }
                    localCancellation.check();
                    LmdbNativeProbeDeadline.poll(0);
                    cancellation.check();
                    LmdbNativeProbeDeadline.poll(0);
                } catch (Throwable e) {
                    // The failure is stored before and after the producer closes, so other readers
                    // fail in checkState with the combined failure and never pull from a broken
                    // producer.
                    terminalFailure = e;
                    failure = KernelRuntime.closeResource(producer, e);
                    producer = null;
                    terminalFailure = failure;
                }
            }
            if (failure != null) {
                // This reader is closed too, and any failure from that close is added to the one
                // rethrown.
                NativeContextClosingIteration.throwFailure(KernelRuntime.closeResource(this, failure));
            }
            if (result == null) {
                close();
            }
            return result;
        }

        /**
         * Rows that are still resident come straight from the list. Spilled rows are read from the
         * file: output is flushed first so appended bytes are readable, the stream is opened at
         * this reader's offset if not already open, and one row is decoded.
         */
        private NativeResultRow readPublished() throws IOException {
            if (path == null) {
                return resident.get(Math.toIntExact(position));
            }
            if (output != null) {
                output.flush();
            }
            if (input == null) {
                FileInputStream file = new FileInputStream(path.toFile());
                try {
                    // The channel is positioned before buffering is added, so the first buffered
                    // block starts at this reader's offset.
                    file.getChannel().position(offset);
                    countedInput = new CountedInput(new BufferedInputStream(file, 1024));
                    input = new DataInputStream(countedInput);
                } catch (Throwable failure) {
                    NativeContextClosingIteration.throwFailure(KernelRuntime.closeResource(file, failure));
                }
            }
            long before = countedInput.count;
            NativeResultCell[] cells = new NativeResultCell[schema.size()];
            for (int i = 0; i < cells.length; i++) {
                localCancellation.check();
                LmdbNativeProbeDeadline.poll(0);
                int kindOrdinal = input.readUnsignedByte();
                int stateOrdinal = input.readUnsignedByte();
                // Ordinals are range-checked so corrupt file bytes raise an IOException instead of
                // an array index error.
                if (kindOrdinal >= NativeResultCell.Kind.values().length
                        || stateOrdinal >= NativeResultCell.State.values().length) {
                    throw new IOException("Invalid lazy replay cell");
                }
                NativeResultCell.Kind kind = NativeResultCell.Kind.values()[kindOrdinal];
                cells[i] = switch (NativeResultCell.State.values()[stateOrdinal]) {
                    case UNBOUND -> NativeResultCell.unbound(kind);
                    case ERROR -> NativeResultCell.error(kind);
                    case BOUND -> kind == NativeResultCell.Kind.RDF_TERM
                            ? NativeResultCell.term(readerCodec.read(input))
                            : NativeResultCell.lexicalLength(input.readLong());
                };
            }
            // CountedInput counts only the bytes handed out by the buffer, not its read-ahead, so
            // the offset ends exactly at the next row despite the 1024-byte buffer.
            offset = Math.addExact(offset, countedInput.count - before);
            return new NativeResultRow(schema, cells);
        }

        /**
         * Idempotent. It releases this reader's stream, list entry and memory under the lock; the
         * last reader runs cleanup if the replay was closed or failed. The lease is closed outside
         * the lock.
         */
        @Override
        public void close() {
            Throwable failure;
            synchronized (advanceLock) {
                if (closed) {
                    return;
                }
                closed = true;
                failure = KernelRuntime.closeResource(input, null);
                input = null;
                readers.remove(this);
                memory.release(READER_BYTES);
                if (readers.isEmpty() && (closeRequested || terminalFailure != null)) {
                    failure = cleanup(failure);
                }
            }
            failure = KernelRuntime.closeResource(lease, failure);
            if (failure != null) {
                NativeContextClosingIteration.throwFailure(failure);
            }
        }
    }

    /**
     * Counts bytes accepted above the BufferedOutputStream, so the count includes bytes not yet
     * flushed. The bulk write is overridden so that one delegated write adds length to the count.
     */
    private static final class CountedOutput extends FilterOutputStream {
        long count;

        CountedOutput(OutputStream output) {
            super(output);
        }

        @Override
        public void write(int value) throws IOException {
            out.write(value);
            count = Math.addExact(count, 1L);
        }

        @Override
        public void write(byte[] bytes, int offset, int length) throws IOException {
            out.write(bytes, offset, length);
            count = Math.addExact(count, length);
        }
    }

    /**
     * Counts only the bytes actually returned; end of stream (-1) and zero-length reads add
     * nothing.
     */
    private static final class CountedInput extends FilterInputStream {
        long count;

        CountedInput(InputStream input) {
            super(input);
        }

        @Override
        public int read() throws IOException {
            int result = in.read();
            if (result >= 0) {
                count++;
            }
            return result;
        }

        @Override
        public int read(byte[] bytes, int offset, int length) throws IOException {
            int result = in.read(bytes, offset, length);
            if (result > 0) {
                count = Math.addExact(count, result);
            }
            return result;
        }
    }
}
