/*
 * Buffers the rows of one producer cursor so that several reader cursors can replay them, each at
 * its own position, while production is still going on. Rows stay in memory under the query memory
 * ledger until a row would pass the byte budget or a reservation is refused. At that point every
 * resident row is written to a temporary file, and all later rows are appended to it. A reader
 * that reaches the end of the published rows pulls the next row from the producer itself under
 * advanceLock, so production is lazy and only one thread advances at a time. Cleanup runs once:
 * either in the constructor on failure, or when the replay has been closed or has failed and no
 * reader is still open.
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

/**
 * Append-only result replay that admits readers before the producer has finished.
 */
final class NativeLazyResultReplay implements AutoCloseable, CooperativeCancellation {
	/**
	 * SPILLS counts spills across all instances. OPEN_FILES goes up when a temporary file is
	 * created and down when cleanup deletes it.
	 */
	static final AtomicLong SPILLS = new AtomicLong();
	static final AtomicLong OPEN_FILES = new AtomicLong();
	/**
	 * WORKSPACE_BYTES is reserved once per replay and is also subtracted from maxBytes when
	 * checking the resident budget. READER_BYTES is reserved per cursor.
	 */
	private static final long WORKSPACE_BYTES = 8192L;
	private static final long READER_BYTES = 4096L;

	/**
	 * Guards readers, resident rows, the spill stream, publishedRows and finished. Every producer
	 * advance and every published read happens under this lock.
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
	 * Set to null once rows have been spilled or cleanup has run.
	 */
	private List<NativeResultRow> resident = new ArrayList<>();
	private volatile NativeResultCursor producer;
	private volatile Throwable terminalFailure;
	private volatile boolean closeRequested;
	private DataOutputStream output;
	private CountedOutput countedOutput;
	private Path path;
	private long residentBytes;
	private long publishedRows;
	private boolean finished;
	private boolean cleaned;

	NativeLazyResultReplay(final String[] names, final NativeExecutionContext context,
			final NativeCancellationToken cancellation, final NativeResultCursor producer) {
		this.schema = new NativeResultRow.Schema(names);
		this.context = context;
		this.cancellation = new NativeCancellationToken(cancellation);
		this.producer = producer;
		// The floor of WORKSPACE_BYTES keeps the resident budget, maxBytes - WORKSPACE_BYTES, from
		// going negative.
		maxBytes = Math.max(WORKSPACE_BYTES, NativeCountGroupStore.configuredMaxBytes());
		codec = new NativeSpillValueCodec(this.cancellation,
				context == null ? null : context::authoritativeQueryScopedValue);
		memory = KernelRuntime.AggregateMemory.forLedger(context == null ? null : context.memoryLedger());
		NativeExecutionContext.Lease activeLease = null;
		Throwable failure = null;
		try {
			activeLease = context == null ? null : context.retainActiveLease();
			if (!memory.tryReserve(WORKSPACE_BYTES)) {
				throw new QueryEvaluationException(
						"Lazy result replay workspace refused by query memory ledger");
			}
			// Pulls the first row eagerly, so a producer that fails at once fails the constructor,
			// and publishedRows starts at one unless the producer is empty.
			produce();
		} catch (Throwable e) {
			// cleanup also closes the memory reservation, so a refused or failed start releases
			// the workspace it holds.
			failure = cleanup(e);
		}
		failure = KernelRuntime.closeResource(activeLease, failure);
		if (failure != null) {
			terminalFailure = failure;
			NativeContextClosingIteration.throwFailure(failure);
		}
	}

	/**
	 * A new reader starts at position zero, so it first replays every published row. It holds
	 * READER_BYTES and a context lease until it closes, and both are given back if creation fails.
	 */
	NativeResultCursor cursor(final NativeCancellationToken parent) {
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
				Cursor cursor = new Cursor(parent, lease);
				readers.add(cursor);
				return cursor;
			} catch (Throwable e) {
				if (reserved) {
					memory.release(READER_BYTES);
				}
				NativeContextClosingIteration.throwFailure(KernelRuntime.closeResource(lease, e));
				throw new AssertionError("unreachable");
			}
		}
	}

	/**
	 * Copies the producer's cells into a row in schema order, looked up by name. When the producer
	 * is exhausted it flushes the spill stream so readers can see every byte, closes the producer,
	 * and marks the replay finished.
	 */
	private NativeResultRow produce() throws IOException {
		cancellation.check();
		LmdbNativeProbeDeadline.poll(0);
		NativeResultRow next = producer.next();
		cancellation.check();
		LmdbNativeProbeDeadline.poll(0);
		if (next == null) {
			if (output != null) {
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
		for (int slot = 0; slot < cells.length; slot++) {
			cells[slot] = next.cell(schema.name(slot));
		}
		NativeResultRow row = new NativeResultRow(schema, cells);
		long retained = retainedBytes(row);
		// A row stays in memory only while nothing has spilled, it fits the remaining budget, and
		// the ledger grants it. For example, with maxBytes 65536, residentBytes 50000 and a row of
		// 8000: 65536 - 8192 - 50000 = 7344, which is less than 8000, so the rows spill. Once path
		// is set, every later row goes to the file.
		if (path == null && retained <= maxBytes - WORKSPACE_BYTES - residentBytes && memory.tryReserve(retained)) {
			resident.add(row);
			residentBytes = Math.addExact(residentBytes, retained);
		} else {
			spill();
			write(row);
		}
		cancellation.check();
		LmdbNativeProbeDeadline.poll(0);
		// Counted only after the row is stored, so a reader never indexes a row that has not been
		// kept.
		publishedRows = Math.addExact(publishedRows, 1L);
		return row;
	}

	/**
	 * Does nothing after the first spill. Resident rows are rewritten in order. After each row,
	 * any reader whose position equals the number of rows written gets the current byte count as
	 * its offset, so it resumes at the right byte. A reader at position zero keeps offset zero.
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
					if (reader.position == position) {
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
	 * The file format per slot is a kind ordinal byte, then a state ordinal byte, then, for bound
	 * cells only, a codec-encoded term or a long length. readPublished must mirror this layout
	 * exactly.
	 */
	private void write(final NativeResultRow row) throws IOException {
		for (int slot = 0; slot < schema.size(); slot++) {
			NativeResultCell cell = row.cell(slot);
			output.writeByte(cell.kind().ordinal());
			output.writeByte(cell.state().ordinal());
			if (cell.state() != NativeResultCell.State.BOUND) {
				continue;
			}
			if (cell.kind() == NativeResultCell.Kind.RDF_TERM) {
				codec.write(output, cell.value());
			} else {
				output.writeLong(cell.codePointLength());
			}
		}
	}

	/**
	 * Estimates the memory a row holds: 128 bytes, plus 64 per slot, plus the value size of each
	 * bound RDF term. A three-slot row with no bound terms is 128 + 192 = 320.
	 */
	private static long retainedBytes(final NativeResultRow row) {
		long bytes = Math.addExact(128L, Math.multiplyExact(64L, row.schema().size()));
		for (int slot = 0; slot < row.schema().size(); slot++) {
			NativeResultCell cell = row.cell(slot);
			if (cell.kind() == NativeResultCell.Kind.RDF_TERM
					&& cell.state() == NativeResultCell.State.BOUND) {
				bytes = Math.addExact(bytes,
						NativeRuntimeValueTable.retainedValueBytes(cell.value(), 0));
			}
		}
		return bytes;
	}

	/**
	 * The stored failure is rethrown before cancellation or closing is checked, so every reader
	 * sees the same original cause.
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
	 * While readers remain open, cleanup is left to the last Cursor.close, which runs it because
	 * closeRequested is then set.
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
	 * The cleaned flag makes this run once. Each resource is closed through closeResource, which
	 * chains failures, so a failure in one does not skip the others.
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
					OPEN_FILES.decrementAndGet();
				}
			}
		}, failure);
		resident = null;
		codec.clearBlankNodeOrigins();
		return KernelRuntime.closeResource(memory, failure);
	}

	/**
	 * position counts rows this reader has consumed. offset is the byte position in the spill file
	 * of its next row and is only meaningful after a spill.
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

		private Cursor(final NativeCancellationToken parent, final NativeExecutionContext.Lease lease) {
			localCancellation = new NativeCancellationToken(parent);
			this.lease = lease;
			readerCodec = codec.reader(localCancellation);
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
					// Published rows are replayed first. Only a reader that has caught up advances
					// the shared producer.
					if (position < publishedRows) {
						result = readPublished();
						position++;
					} else if (!finished) {
						result = produce();
						if (result != null) {
							position++;
							// The row this reader just produced was already appended to the file,
							// so its next row starts at the current end. Any open input sits
							// earlier and is closed, so the next read reopens at the new offset.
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
					terminalFailure = e;
					failure = KernelRuntime.closeResource(producer, e);
					producer = null;
					terminalFailure = failure;
				}
			}
			if (failure != null) {
				NativeContextClosingIteration.throwFailure(KernelRuntime.closeResource(this, failure));
			}
			if (result == null) {
				// An exhausted reader closes itself, which releases its reservation and lease.
				close();
			}
			return result;
		}

		/**
		 * Resident rows are indexed by position. After a spill, buffered output is flushed first
		 * so that bytes counted by CountedOutput are actually in the file, and then the file is
		 * opened lazily at this reader's offset.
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
					file.getChannel().position(offset);
					countedInput = new CountedInput(new BufferedInputStream(file, 1024));
					input = new DataInputStream(countedInput);
				} catch (Throwable e) {
					NativeContextClosingIteration
							.throwFailure(KernelRuntime.closeResource(file, e));
				}
			}
			long before = countedInput.count;
			NativeResultCell[] cells = new NativeResultCell[schema.size()];
			for (int slot = 0; slot < cells.length; slot++) {
				localCancellation.check();
				LmdbNativeProbeDeadline.poll(0);
				// Ordinals beyond the enum sizes are rejected as a corrupt record rather than
				// risking an index error.
				int kind = input.readUnsignedByte();
				int state = input.readUnsignedByte();
				if (kind >= NativeResultCell.Kind.values().length
						|| state >= NativeResultCell.State.values().length) {
					throw new IOException("Invalid lazy replay cell");
				}
				NativeResultCell cell = switch (NativeResultCell.State.values()[state]) {
				case UNBOUND -> NativeResultCell.unbound(NativeResultCell.Kind.values()[kind]);
				case ERROR -> NativeResultCell.error(NativeResultCell.Kind.values()[kind]);
				case BOUND -> NativeResultCell.Kind.values()[kind] == NativeResultCell.Kind.RDF_TERM
						? NativeResultCell.term(readerCodec.read(input))
						: NativeResultCell.lexicalLength(input.readLong());
				};
				cells[slot] = cell;
			}
			// Advances offset by the bytes consumed, so reopening the file later resumes at the
			// next row.
			offset = Math.addExact(offset, countedInput.count - before);
			return new NativeResultRow(schema, cells);
		}

		/**
		 * Safe to call more than once. Closing the last reader after the replay is closed or has
		 * failed triggers cleanup.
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
	 * Counts the bytes handed to the buffered stream, including bytes not yet flushed, which gives
	 * the logical file offset.
	 */
	private static final class CountedOutput extends FilterOutputStream {
		long count;

		CountedOutput(final OutputStream output) {
			super(output);
		}

		@Override
		public void write(final int value) throws IOException {
			out.write(value);
			count = Math.addExact(count, 1L);
		}

		@Override
		public void write(final byte[] bytes, final int offset, final int length) throws IOException {
			out.write(bytes, offset, length);
			count = Math.addExact(count, length);
		}
	}

	/**
	 * Counts the bytes returned by read calls. An end-of-stream result of -1 adds nothing.
	 */
	private static final class CountedInput extends FilterInputStream {
		long count;

		CountedInput(final InputStream input) {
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
		public int read(final byte[] bytes, final int offset, final int length) throws IOException {
			int result = in.read(bytes, offset, length);
			if (result > 0) {
				count = Math.addExact(count, result);
			}
			return result;
		}
	}
}
