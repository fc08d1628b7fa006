/*
 * Buffers result rows in order and replays them through any number of cursors. Rows stay in a
 * resident list while each row's estimated size fits the budget left after the owner and writer
 * reserves and the query ledger accepts it. Otherwise ensureSpill copies the resident rows to a
 * temporary file, and every later row goes there. finish must run before cursors open. close
 * defers cleanup until the last cursor closes; cleanup then deletes the file and releases memory
 * and the lease.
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
import org.eclipse.rdf4j.query.impl.RemoteBNode;
import org.eclipse.rdf4j.sail.lmdb.LmdbQueryMemoryManager;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

/** Ordered, lifecycle-bound row buffer that spills to a temporary file once its memory budget is exceeded. */
final class NativeResultReplay implements AutoCloseable {
	/**
	 * The constructor rejects any budget smaller than this.
	 */
	private static final long WORKSPACE_BYTES = 8L * 1024L;
	private static final long OWNER_BYTES = 512L;
	/**
	 * Reserved by ensureSpill and released when finish closes the writer.
	 */
	private static final long WRITER_BYTES = 4L * 1024L;
	/**
	 * Reserved by each cursor over the spill file; a resident replay's first cursor reserves
	 * nothing, and later ones reserve RESIDENT_READER_BYTES.
	 */
	private static final long READER_BYTES = 4L * 1024L;
	private static final long RESIDENT_READER_BYTES = 256L;

	private final NativeResultRow.Schema schema;
	private final NativeExecutionContext context;
	private final NativeExecutionContext.Lease lease;
	private final NativeCancellationToken cancellation;
	private final KernelRuntime.AggregateMemory memory;
	private final long maxBytes;
	private NativeSpillValueCodec writerCodec;
	/**
	 * Shared by the writer codec and every file cursor's codec, and cleared in cleanup.
	 */
	private RemoteBNode.CompactSpillScope blankNodeOrigins;
	private NativeLmdbQuerySource termSource;
	/**
	 * Set to null once rows spill; cursors read it only when no spill file exists.
	 */
	private List<NativeResultRow> resident = new ArrayList<>();
	private DataOutputStream output;
	private Path path;
	private long residentBytes;
	private long rowCount;
	/**
	 * Counts open cursors; while it is above zero, close only marks the request and cleanup waits.
	 */
	private int cursors;
	private int appendTick;
	private boolean firstReaderInUse;
	private boolean finished;
	private boolean closeRequested;
	private boolean closed;

	NativeResultReplay(String[] names, NativeExecutionContext context, NativeCancellationToken cancellation) {
		this(new NativeResultRow.Schema(names), context, cancellation,
				context == null ? null : context.memoryLedger(), NativeCountGroupStore.configuredMaxBytes());
	}

	NativeResultReplay(NativeResultRow.Schema schema, NativeExecutionContext context,
			NativeCancellationToken cancellation, LmdbQueryMemoryManager.QueryLedger ledger, long maxBytes) {
		this(schema, context, cancellation, ledger, maxBytes, true);
	}

	NativeResultReplay(NativeResultRow.Schema schema, NativeExecutionContext context,
			NativeCancellationToken cancellation, LmdbQueryMemoryManager.QueryLedger ledger, long maxBytes,
			boolean retainContext) {
		if (maxBytes < WORKSPACE_BYTES) {
			throw new IllegalArgumentException("Result replay budget must include "
					+ WORKSPACE_BYTES + " bytes of workspace");
		}
		this.schema = schema;
		this.context = context;
		this.cancellation = cancellation;
		this.maxBytes = maxBytes;
		// The lease is held only when retainContext is set; it is released in cleanup or on the
		// refusal below.
		lease = context == null || !retainContext ? null : context.retainLease();
		memory = KernelRuntime.AggregateMemory.forLedger(ledger);
		// If the ledger refuses, the lease is released here because cleanup never runs for an
		// unconstructed object.
		if (!memory.tryReserve(OWNER_BYTES)) {
			if (lease != null) {
				lease.close();
			}
			throw new QueryEvaluationException("Result replay owner refused by query memory ledger");
		}
	}

	synchronized NativeResultReplay resolvingStoreTermsWith(NativeLmdbQuerySource source) {
		// The writer codec captures termSource when the spill starts, and file cursors build their
		// codecs with it, so it cannot change once rows exist.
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
			// Flushing first makes the file size include bytes still buffered in the stream.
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
			// Short-circuiting reserves ledger memory only if the budget check passes. For
			// example, with maxBytes 16384, resident rows may total 11776 bytes (16384 - 512 -
			// 4096). Once a spill file exists, rows never return to memory.
			if (path == null
					&& retained <= maxBytes - OWNER_BYTES - WRITER_BYTES - residentBytes
					&& memory.tryReserve(retained)) {
				resident.add(row);
				residentBytes += retained;
			} else {
				ensureSpill();
				write(row);
			}
			cancellation.check();
			LmdbNativeProbeDeadline.poll(0);
			// rowCount grows only after the row is stored; addExact throws on overflow.
			rowCount = Math.addExact(rowCount, 1);
		} catch (Throwable failure) {
			// Any failure closes the whole replay and rethrows, so later appends fail
			// checkWritable.
			fail(failure);
		}
	}

	/** Closes the writer; cursors can only be opened after this. */
	synchronized void finish() {
		// A repeated finish returns before checkWritable, so it does not throw.
		if (finished) {
			return;
		}
		checkWritable();
		try {
			cancellation.check();
			LmdbNativeProbeDeadline.poll(0);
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
		var first = !firstReaderInUse;
		// For example, three cursors over a spilled replay reserve 12288 bytes.
		var readerBytes = path != null ? READER_BYTES : first ? 0 : RESIDENT_READER_BYTES;
		if (!memory.tryReserve(readerBytes)) {
			throw new QueryEvaluationException("Independent result replay reader refused by query memory ledger");
		}
		DataInputStream input = null;
		try {
			if (path != null) {
				input = new DataInputStream(new BufferedInputStream(Files.newInputStream(path), 1024));
			}
			var cursor = new Cursor(input, first, readerBytes);
			// The first-reader flag is claimed only after the cursor is built, so a failed
			// construction leaves it free.
			firstReaderInUse |= first;
			cursors++;
			return cursor;
		} catch (Throwable failure) {
			// On failure the input is closed and the reservation released, and cursors is not
			// incremented.
			var closeFailure = KernelRuntime.closeResource(input, failure);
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
		// Reserve the writer workspace before opening the spill file; finish releases it.
		if (!memory.tryReserve(WRITER_BYTES)) {
			throw new QueryEvaluationException("Result replay spill workspace refused by query memory ledger");
		}
		try (var phase = NativeExecutionPhaseEvent.start("spill", cancellation)) {
			blankNodeOrigins = new RemoteBNode.CompactSpillScope();
			writerCodec = new NativeSpillValueCodec(cancellation,
					context == null ? null : context::authoritativeQueryScopedValue, null, termSource,
					blankNodeOrigins);
			path = Files.createTempFile("rdf4j-lmdb-result-", ".spill");
			output = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(path), 1024));
			var tick = 0;
			// Resident rows are rewritten in their original order so the file alone holds every
			// row.
			for (var row : resident) {
				cancellation.poll(tick);
				LmdbNativeProbeDeadline.poll(tick++);
				write(row);
			}
			resident = null;
			// The rows no longer live in memory, so their ledger reservation is returned.
			memory.release(residentBytes);
			residentBytes = 0;
			phase.complete();
		}
	}

	private void write(NativeResultRow row) throws IOException {
		// Per cell, the layout is: kind ordinal byte, state ordinal byte, then, only for BOUND
		// cells, codec bytes for an RDF term or a long length otherwise. Cursor.next reads this
		// same layout.
		for (var index = 0; index < schema.size(); index++) {
			var cell = row.cell(index);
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
		if (row.schema().size() != schema.size()) {
			throw new IllegalArgumentException("Result replay schema mismatch");
		}
		for (var index = 0; index < schema.size(); index++) {
			if (!schema.name(index).equals(row.schema().name(index))) {
				throw new IllegalArgumentException("Result replay schema mismatch");
			}
		}
	}

	private static long retainedBytes(NativeResultRow row) {
		// For example, a three-column row with no bound terms is estimated at 128 + 3 × 64 = 320
		// bytes.
		var bytes = Math.addExact(128L, Math.multiplyExact(64L, row.schema().size()));
		for (var index = 0; index < row.schema().size(); index++) {
			var cell = row.cell(index);
			if (cell.kind() == NativeResultCell.Kind.RDF_TERM && cell.state() == NativeResultCell.State.BOUND) {
				bytes = Math.addExact(bytes,
						NativeRuntimeValueTable.retainedValueBytes(cell.value(), 0));
			}
		}
		return bytes;
	}

	private void checkWritable() {
		if (finished || closeRequested) {
			throw new IllegalStateException("Result replay input is closed");
		}
	}

	/**
	 * Closes the replay, combining any close failure with the original failure, and rethrows.
	 */
	private void fail(Throwable failure) {
		NativeContextClosingIteration.throwFailure(KernelRuntime.closeResource(this, failure));
	}

	@Override
	public synchronized void close() {
		// The flag blocks further appends, finish and new cursors at once; the last cursor to
		// close runs cleanup.
		closeRequested = true;
		if (cursors == 0) {
			cleanup();
		}
	}

	private void cleanup() {
		// The guard makes cleanup run once, whether it is called from close or from a cursor.
		if (closed) {
			return;
		}
		closed = true;
		resident = null;
		// Each release step runs even if an earlier one failed, and the failure is carried forward
		// and thrown at the end. The lease is released last.
		var failure = KernelRuntime.closeResource(output, null);
		output = null;
		writerCodec = null;
		if (blankNodeOrigins != null) {
			blankNodeOrigins.clear();
			blankNodeOrigins = null;
		}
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

	private final class Cursor implements NativeResultCursor {
		/**
		 * Null for cursors over a resident replay.
		 */
		private final DataInputStream input;
		private final boolean first;
		private final long reservedBytes;
		private final NativeCancellationToken localCancellation;
		private final NativeSpillValueCodec codec;
		private long position;
		private boolean cursorClosed;
		private int tick;

		private Cursor(DataInputStream input, boolean first, long reservedBytes) {
			this.input = input;
			this.first = first;
			this.reservedBytes = reservedBytes;
			// Each cursor has its own token layered on the replay's token.
			localCancellation = new NativeCancellationToken(cancellation);
			// Each file cursor has its own codec, but it uses the same blankNodeOrigins scope the
			// writer used.
			codec = input == null ? null : new NativeSpillValueCodec(localCancellation,
					context == null ? null : context::authoritativeQueryScopedValue, null, termSource,
					blankNodeOrigins);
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
				// finish has fixed rowCount, so reaching it closes the cursor. This call and every
				// later call return null.
				if (position == rowCount) {
					close();
					return null;
				}
				if (input == null) {
					return resident.get(Math.toIntExact(position++));
				}
				var cells = new NativeResultCell[schema.size()];
				for (var index = 0; index < cells.length; index++) {
					int kindOrdinal = input.readUnsignedByte();
					int stateOrdinal = input.readUnsignedByte();
					// Out-of-range ordinals are rejected before they are used to index the enum
					// arrays.
					if (kindOrdinal >= NativeResultCell.Kind.values().length
							|| stateOrdinal >= NativeResultCell.State.values().length) {
						throw new IOException("Invalid physical result cell");
					}
					var kind = NativeResultCell.Kind.values()[kindOrdinal];
					var state = NativeResultCell.State.values()[stateOrdinal];
					cells[index] = switch (state) {
						case BOUND -> kind == NativeResultCell.Kind.RDF_TERM
								? NativeResultCell.term(codec.read(input))
								: NativeResultCell.lexicalLength(input.readLong());
						case UNBOUND -> NativeResultCell.unbound(kind);
						case ERROR -> NativeResultCell.error(kind);
					};
				}
				localCancellation.poll(tick);
				LmdbNativeProbeDeadline.poll(tick++);
				position++;
				return new NativeResultRow(schema, cells);
			} catch (Throwable failure) {
				// A read failure closes this cursor and rethrows.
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
			// The input is closed outside the lock; the bookkeeping then runs under the replay's
			// monitor, which append, finish and cursor also use.
			var failure = KernelRuntime.closeResource(input, null);
			synchronized (NativeResultReplay.this) {
				if (first) {
					firstReaderInUse = false;
				}
				memory.release(reservedBytes);
				cursors--;
				// The last cursor closing after a close request performs the deferred cleanup.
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
