/*
 * Buffers a finished stream of result rows so it can be read back any number of times. Rows stay
 * in memory while they fit both the byte budget and the query memory ledger; from the first
 * refusal on, every row, earlier ones included, goes to a temporary file. Callers append rows,
 * call finish, and then open cursors: appends after finish and cursors before it are rejected. All
 * reservations (owner, writer buffer, resident rows, readers) go through one AggregateMemory.
 * close only marks the replay closed while cursors are open, and the last cursor to close runs
 * cleanup.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.sail.lmdb.LmdbQueryMemoryManager;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

final class NativeResultReplay implements AutoCloseable {
	/**
	 * Smallest budget the constructor accepts; it is only checked there and is never reserved on
	 * the ledger itself.
	 */
	private static final long WORKSPACE_BYTES = 8_192;
	private static final long OWNER_BYTES = 512;
	private static final long WRITER_BYTES = 4_096;
	private static final long READER_BYTES = 4_096;
	/**
	 * Charge for each concurrent in-memory reader beyond the first; the first resident reader is
	 * free.
	 */
	private static final long RESIDENT_READER_BYTES = 256;

	private final NativeResultRow.Schema schema;
	private final NativeExecutionContext context;
	private final NativeExecutionContext.Lease lease;
	private final NativeCancellationToken cancellation;
	private final KernelRuntime.AggregateMemory memory;
	private final long maxBytes;
	private NativeSpillValueCodec writerCodec;
	private NativeLmdbQuerySource termSource;
	/**
	 * Rows kept in memory, in append order; it becomes null once the rows are spilled or cleaned
	 * up.
	 */
	private List<NativeResultRow> resident = new ArrayList<>();
	private DataOutputStream output;
	private Path path;
	/**
	 * Sum of the retainedBytes estimates reserved for resident rows; spilling releases it in one
	 * step.
	 */
	private long residentBytes;
	private long rowCount;
	/**
	 * Open cursors; cleanup is deferred until this drops to zero, because resident cursors read
	 * the shared list and the file.
	 */
	private int cursors;
	private int appendTick;
	/**
	 * Whether the free resident reader slot is currently held by a cursor.
	 */
	private boolean firstReaderInUse;
	private boolean finished;
	private boolean closeRequested;
	private boolean closed;

	NativeResultReplay(String[] names, NativeExecutionContext context, NativeCancellationToken cancellation) {
		// Takes the ledger from the context and the budget from NativeCountGroupStore, and keeps a
		// context lease.
		this(new NativeResultRow.Schema(names), context, cancellation, context == null ? null : context.memoryLedger(),
				NativeCountGroupStore.configuredMaxBytes());
	}

	NativeResultReplay(NativeResultRow.Schema schema, NativeExecutionContext context, NativeCancellationToken cancellation,
			LmdbQueryMemoryManager.QueryLedger ledger, long maxBytes) {
		this(schema, context, cancellation, ledger, maxBytes, true);
	}

	NativeResultReplay(NativeResultRow.Schema schema, NativeExecutionContext context, NativeCancellationToken cancellation,
			LmdbQueryMemoryManager.QueryLedger ledger, long maxBytes, boolean retainContext) {
		if (maxBytes < WORKSPACE_BYTES) {
			throw new IllegalArgumentException("Result replay budget must include " + WORKSPACE_BYTES + " bytes of workspace");
		}
		this.schema = schema;
		this.context = context;
		this.cancellation = cancellation;
		this.maxBytes = maxBytes;
		// The lease is held only with a context and retainContext set; cleanup closes it.
		lease = context == null || !retainContext ? null : context.retainLease();
		memory = KernelRuntime.AggregateMemory.forLedger(ledger);
		// A refused owner reservation closes the lease before throwing, so a failed construction
		// holds nothing.
		if (!memory.tryReserve(OWNER_BYTES)) {
			if (lease != null) {
				lease.close();
			}
			throw new QueryEvaluationException("Result replay owner refused by query memory ledger");
		}
	}

	synchronized NativeResultReplay resolvingStoreTermsWith(NativeLmdbQuerySource source) {
		// The spill writer and each file cursor capture termSource when they are created, so the
		// source must be fixed while nothing has been appended or spilled.
		if (rowCount != 0 || path != null) {
			throw new IllegalStateException("The term source must be fixed before the first appended row");
		}
		termSource = source;
		return this;
	}

	synchronized long spilledBytes() {
		if (path == null) {
			return 0;
		}
		try {
			// Flushing first makes the file size include bytes still in the stream buffer.
			if (output != null) {
				output.flush();
			}
			return Files.size(path);
		} catch (IOException e) {
			throw new QueryEvaluationException(e);
		}
	}

	synchronized void append(NativeResultRow row) {
		checkWritable();
		try {
			cancellation.poll(appendTick);
			LmdbNativeProbeDeadline.poll(appendTick++);
			checkSchema(row);
			long retained = retainedBytes(row);
			// A row stays resident only if nothing has spilled yet, it fits the budget left after
			// owner, writer and resident bytes, and the ledger accepts it. Example: maxBytes 8192,
			// minus 512 and 4096 leaves 3584; with 3000 resident, a 600-byte row spills. After
			// that, path is set and every later row goes straight to the file, which keeps append
			// order.
			if (path == null && retained <= maxBytes - OWNER_BYTES - WRITER_BYTES - residentBytes
					&& memory.tryReserve(retained)) {
				resident.add(row);
				residentBytes += retained;
			} else {
				ensureSpill();
				write(row);
			}
			cancellation.check();
			LmdbNativeProbeDeadline.poll(0);
			// Counting happens only after the row is stored; an overflow throws into fail.
			rowCount = Math.addExact(rowCount, 1);
		} catch (Throwable failure) {
			// Any failure closes the whole replay and rethrows, merged with any close failure.
			fail(failure);
		}
	}

	synchronized void finish() {
		if (finished) {
			return;
		}
		checkWritable();
		try {
			cancellation.check();
			LmdbNativeProbeDeadline.poll(0);
			// Closing the writer completes the file before readers open it and returns the writer
			// reservation.
			if (output != null) {
				output.close();
				output = null;
				writerCodec = null;
				memory.release(WRITER_BYTES);
			}
			cancellation.check();
			LmdbNativeProbeDeadline.poll(0);
			finished = true;
		} catch (Throwable failure) {
			fail(failure);
		}
	}

	synchronized NativeResultCursor cursor() {
		if (!finished || closeRequested) {
			throw new IllegalStateException("Result replay is unfinished or closed");
		}
		cancellation.check();
		LmdbNativeProbeDeadline.poll(0);
		boolean first = !firstReaderInUse;
		// A file reader always costs READER_BYTES. For resident data the first reader is free and
		// later concurrent ones cost 256 each, so two open resident cursors reserve 0 + 256.
		long readerBytes = path != null ? READER_BYTES : first ? 0 : RESIDENT_READER_BYTES;
		if (!memory.tryReserve(readerBytes)) {
			throw new QueryEvaluationException(
					"Independent result replay reader refused by query memory ledger");
		}
		DataInputStream input = null;
		try {
			if (path != null) {
				input = new DataInputStream(new BufferedInputStream(Files.newInputStream(path), 1_024));
			}
			Cursor cursor = new Cursor(input, first, readerBytes);
			// The free slot and the cursor count change only once the cursor exists; on failure
			// the input is closed and the reservation returned.
			firstReaderInUse |= first;
			cursors++;
			return cursor;
		} catch (Throwable failure) {
			Throwable closeFailure = KernelRuntime.closeResource(input, failure);
			memory.release(readerBytes);
			NativeContextClosingIteration.throwFailure(closeFailure);
			throw new AssertionError("unreachable");
		}
	}

	synchronized boolean spilled() {
		return path != null;
	}

	synchronized long size() {
		return rowCount;
	}

	private void ensureSpill() throws IOException {
		if (path != null) {
			return;
		}
		if (!memory.tryReserve(WRITER_BYTES)) {
			throw new QueryEvaluationException("Result replay spill workspace refused by query memory ledger");
		}
		try (NativeExecutionPhaseEvent.Span phase = NativeExecutionPhaseEvent.start("spill", cancellation)) {
			writerCodec = new NativeSpillValueCodec(cancellation,
					context == null ? null : context::authoritativeQueryScopedValue, null, termSource);
			// The resident rows are written first, so the file holds every row in append order
			// before the row that caused the spill.
			path = Files.createTempFile("rdf4j-lmdb-result-", ".spill");
			output = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(path), 1_024));
			int tick = 0;
			for (NativeResultRow row : resident) {
				cancellation.poll(tick);
				LmdbNativeProbeDeadline.poll(tick++);
				write(row);
			}
			// The rows now live in the file, so the list is dropped and its whole reservation
			// released.
			resident = null;
			memory.release(residentBytes);
			residentBytes = 0;
			phase.complete();
		}
	}

	/**
	 * Each cell is written as a kind ordinal byte and a state ordinal byte; a bound cell adds the
	 * codec-encoded term or an 8-byte code point length. Cursor.next reads exactly this layout.
	 */
	private void write(NativeResultRow row) throws IOException {
		for (int index = 0; index < schema.size(); index++) {
			NativeResultCell cell = row.cell(index);
			output.writeByte(cell.kind().ordinal());
			output.writeByte(cell.state().ordinal());
			if (cell.state() == NativeResultCell.State.BOUND) {
				if (cell.kind() == NativeResultCell.Kind.RDF_TERM) {
					writerCodec.write(output, cell.value());
				} else {
					output.writeLong(cell.codePointLength());
				}
			}
		}
	}

	private void checkSchema(NativeResultRow row) {
		// Names are compared position by position, so rows built from an equal but separate schema
		// are accepted.
		if (row.schema().size() != schema.size()) {
			throw new IllegalArgumentException("Result replay schema mismatch");
		}
		for (int index = 0; index < schema.size(); index++) {
			if (!schema.name(index).equals(row.schema().name(index))) {
				throw new IllegalArgumentException("Result replay schema mismatch");
			}
		}
	}

	private static long retainedBytes(NativeResultRow row) {
		// Estimate: 128 bytes plus 64 per cell, plus the retained size of each bound RDF term.
		// Three columns with one 100-byte term give 128 + 192 + 100 = 420.
		long bytes = Math.addExact(128L, Math.multiplyExact(64L, row.schema().size()));
		for (int index = 0; index < row.schema().size(); index++) {
			NativeResultCell cell = row.cell(index);
			if (cell.kind() == NativeResultCell.Kind.RDF_TERM
					&& cell.state() == NativeResultCell.State.BOUND) {
				bytes = Math.addExact(bytes, NativeRuntimeValueTable.retainedValueBytes(cell.value(), 0));
			}
		}
		return bytes;
	}

	private void checkWritable() {
		if (finished || closeRequested) {
			throw new IllegalStateException("Result replay input is closed");
		}
	}

	private void fail(Throwable failure) {
		// closeResource invokes close on this replay, so cleanup still waits for open cursors.
		NativeContextClosingIteration.throwFailure(KernelRuntime.closeResource(this, failure));
	}

	@Override
	public synchronized void close() {
		// closeRequested alone blocks further appends and new cursors.
		closeRequested = true;
		if (cursors == 0) {
			cleanup();
		}
	}

	private void cleanup() {
		// Idempotent. Each step runs even if an earlier one failed: stream, file delete, memory,
		// lease. Failures are chained and thrown at the end.
		if (closed) {
			return;
		}
		closed = true;
		resident = null;
		Throwable failure = KernelRuntime.closeResource(output, null);
		output = null;
		writerCodec = null;
		failure = KernelRuntime.closeResource(() -> {
			if (path != null) {
				Files.deleteIfExists(path);
			}
		}, failure);
		failure = KernelRuntime.closeResource(memory, failure);
		failure = KernelRuntime.closeResource(lease, failure);
		if (failure != null) {
			NativeContextClosingIteration.throwFailure(failure);
		}
	}

	/**
	 * Reads rows by position up to rowCount. Resident cursors index the shared list; spilled
	 * cursors decode from their own file stream.
	 */
	private final class Cursor implements NativeResultCursor {
		private final DataInputStream input;
		private final boolean first;
		private final long reservedBytes;
		private final NativeCancellationToken localCancellation;
		private final NativeSpillValueCodec codec;
		private long position;
		private boolean cursorClosed;
		private int tick;

		private Cursor(DataInputStream input, boolean first, long reservedBytes) {
			// Each cursor has its own token layered on the replay's token; cancellation() exposes
			// it and the cursor's codec polls it.
			this.localCancellation = new NativeCancellationToken(cancellation);
			this.input = input;
			this.first = first;
			this.reservedBytes = reservedBytes;
			codec = input == null ? null : new NativeSpillValueCodec(localCancellation,
					context == null ? null : context::authoritativeQueryScopedValue, null, termSource);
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
		public NativeResultRow next() {
			if (cursorClosed) {
				return null;
			}
			try {
				localCancellation.poll(tick);
				LmdbNativeProbeDeadline.poll(tick++);
				// The end is detected by comparing against the row count, which is fixed once
				// finish has run, and not by end of file.
				if (position == rowCount) {
					close();
					return null;
				}
				if (input == null) {
					return resident.get(Math.toIntExact(position++));
				}
				NativeResultCell[] cells = new NativeResultCell[schema.size()];
				for (int index = 0; index < cells.length; index++) {
					int kindOrdinal = input.readUnsignedByte();
					int stateOrdinal = input.readUnsignedByte();
					// Ordinals outside the enum ranges raise an IOException, which closes this
					// cursor.
					if (kindOrdinal >= NativeResultCell.Kind.values().length
							|| stateOrdinal >= NativeResultCell.State.values().length) {
						throw new IOException("Invalid physical result cell");
					}
					NativeResultCell.Kind kind = NativeResultCell.Kind.values()[kindOrdinal];
					NativeResultCell.State state = NativeResultCell.State.values()[stateOrdinal];
					cells[index] = switch (state) {
						case UNBOUND -> NativeResultCell.unbound(kind);
						case ERROR -> NativeResultCell.error(kind);
						case BOUND -> kind == NativeResultCell.Kind.RDF_TERM
								? NativeResultCell.term(codec.read(input))
								: NativeResultCell.lexicalLength(input.readLong());
					};
				}
				localCancellation.poll(tick);
				LmdbNativeProbeDeadline.poll(tick++);
				position += 1;
				return new NativeResultRow(schema, cells);
			} catch (Throwable failure) {
				// A failure closes this cursor, returning its reservation, and then rethrows.
				NativeContextClosingIteration.throwFailure(KernelRuntime.closeResource(this, failure));
				throw new AssertionError("unreachable");
			}
		}

		@Override
		public void close() {
			if (cursorClosed) {
				return;
			}
			cursorClosed = true;
			// The stream is closed outside the lock; the counters and reservation are updated
			// under the replay lock shared with cursor() and close().
			Throwable failure = KernelRuntime.closeResource(input, null);
			synchronized (NativeResultReplay.this) {
				if (first) {
					firstReaderInUse = false;
				}
				memory.release(reservedBytes);
				cursors--;
				// The last cursor to close after a close request runs the deferred cleanup.
				if (closeRequested && cursors == 0) {
					failure = KernelRuntime.closeResource(NativeResultReplay.this::cleanup, failure);
				}
			}
			if (failure != null) {
				NativeContextClosingIteration.throwFailure(failure);
			}
		}
	}
}
