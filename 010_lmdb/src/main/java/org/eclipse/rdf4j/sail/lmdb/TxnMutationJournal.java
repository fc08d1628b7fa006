/*
 * Records the quad stores, quad removes and namespace snapshots of one write transaction in order,
 * and plays them back later. Records go through the current DataOutputStream. That is an in-memory
 * buffer until the next record would pass MEMORY_LIMIT; spill then copies the buffer into a new
 * file in the given directory, and all later records go there. replay reads whichever source is in
 * use and passes each record to a ReplayAction, using recordCount as the number to expect. close
 * deletes the spool file, and later appends or replays fail.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

/**
 * Minimal append-only mutation journal for long write transactions.
 *
 * Small transactions stay in a buffer; larger transactions are spilled to a spool file so memory use remains bounded
 * while large imports accumulate.
 */
final class TxnMutationJournal implements Closeable {
	private static final int MEMORY_LIMIT = 64 * 1024;

	/**
	 * Operation tags, written as the first byte of each record; replay rejects any other value.
	 */
	private static final byte STORE = 1;
	private static final byte REMOVE = 2;
	private static final byte NAMESPACE_SNAPSHOT = 3;

	private final Path directory;
	private MemoryBuffer memory;
	private DataOutputStream memoryOutput;
	/**
	 * Null while records stay in memory; once the file is created, the journal never returns to
	 * memory.
	 */
	private Path path;
	private DataOutputStream fileOutput;
	/**
	 * Number of complete records appended; replay reads exactly this many.
	 */
	private long recordCount;
	private boolean closed;

	private static final class MemoryBuffer extends ByteArrayOutputStream {
		private MemoryBuffer(int initialCapacity) {
			super(initialCapacity);
		}

		/**
		 * Rounds up to the next power of two, so a request for 70 grows the array to 128; a
		 * request the array already covers leaves it unchanged.
		 */
		private void reserve(int requiredCapacity) {
			if (requiredCapacity > buf.length) {
				int capacity = 1;
				while (capacity < requiredCapacity) {
					capacity <<= 1;
				}
				buf = Arrays.copyOf(buf, capacity);
			}
		}
	}

	interface ReplayAction {
		boolean store(long subj, long pred, long obj, long context, boolean explicit, long record) throws IOException;

		void remove(long subj, long pred, long obj, long context, boolean explicit) throws IOException;

		void writeNamespaceSnapshot(byte[] snapshot) throws IOException;
	}

	/**
	 * No file is created here; the directory is used only at the first spill.
	 */
	TxnMutationJournal(Path directory) throws IOException {
		this.directory = directory;
	}

	void appendStore(long subj, long pred, long obj, long context, boolean explicit) throws IOException {
		append(STORE, subj, pred, obj, context, explicit);
	}

	void appendRemove(long subj, long pred, long obj, long context, boolean explicit) throws IOException {
		append(REMOVE, subj, pred, obj, context, explicit);
	}

	void appendNamespaceSnapshot(byte[] snapshot) throws IOException {
		Objects.requireNonNull(snapshot);
		checkOpen();
		// Five header bytes: one tag byte plus the four-byte length.
		ensureCapacity(5L + snapshot.length);
		DataOutputStream output = currentOutput();
		output.writeByte(NAMESPACE_SNAPSHOT);
		output.writeInt(snapshot.length);
		output.write(snapshot);
		recordCount++;
	}

	private void append(byte operation, long subj, long pred, long obj, long context, boolean explicit)
			throws IOException {
		checkOpen();
		// 34 bytes: one tag byte, one flag byte and four eight-byte ids.
		ensureCapacity(34);
		DataOutputStream output = currentOutput();
		output.writeByte(operation);
		output.writeBoolean(explicit);
		output.writeLong(subj);
		output.writeLong(pred);
		output.writeLong(obj);
		output.writeLong(context);
		recordCount++;
	}

	private void checkOpen() throws IOException {
		if (closed) {
			throw new IOException("Transaction mutation journal is closed");
		}
		// Stops at Long.MAX_VALUE so recordCount cannot overflow.
		if (recordCount == Long.MAX_VALUE) {
			throw new IOException("Transaction mutation journal record limit reached");
		}
	}

	private void ensureCapacity(long nextRecordBytes) throws IOException {
		if (fileOutput != null) {
			return;
		}
		long memorySize = memory == null ? 0 : memory.size();
		// Subtracting avoids overflowing the sum. With 65520 bytes buffered, a 34-byte quad gives
		// 65520 > 65502 and spills; with 65500 bytes buffered it still fits.
		if (memorySize > MEMORY_LIMIT - nextRecordBytes) {
			spill();
		} else if (memory == null) {
			// The first buffer is the first record rounded up to a power of two, for example 64
			// bytes for a quad.
			memory = new MemoryBuffer(bufferCapacity((int) nextRecordBytes));
			memoryOutput = new DataOutputStream(memory);
		} else {
			// The int cast stays in range because this branch runs only when the sum is at most
			// MEMORY_LIMIT.
			memory.reserve((int) (memorySize + nextRecordBytes));
		}
	}

	private static int bufferCapacity(int requiredCapacity) {
		int capacity = 1;
		while (capacity < requiredCapacity) {
			capacity <<= 1;
		}
		return capacity;
	}

	private DataOutputStream currentOutput() {
		return fileOutput == null ? memoryOutput : fileOutput;
	}

	private void spill() throws IOException {
		if (memoryOutput != null) {
			memoryOutput.flush();
		}
		try {
			while (fileOutput == null) {
				// A fresh random file name per attempt.
				path = directory.resolve("txn-replay-" + UUID.randomUUID() + ".bin");
				try {
					// CREATE_NEW never opens an existing file; a name collision just retries.
					fileOutput = new DataOutputStream(new BufferedOutputStream(
							Files.newOutputStream(path, StandardOpenOption.WRITE, StandardOpenOption.CREATE_NEW)));
				} catch (FileAlreadyExistsException collision) {
					path = null;
				}
			}
			if (memory != null) {
				// Buffered records are copied first, so the file keeps their order ahead of later
				// appends.
				memory.writeTo(fileOutput);
			}
			memory = null;
			memoryOutput = null;
		} catch (IOException | RuntimeException | Error e) {
			// The partial file is closed and deleted, and cleanup failures are attached as
			// suppressed; memory is kept because it is cleared only after a successful copy.
			if (fileOutput != null) {
				try {
					fileOutput.close();
				} catch (IOException closeFailure) {
					e.addSuppressed(closeFailure);
				} finally {
					fileOutput = null;
				}
			}
			try {
				Files.deleteIfExists(path);
			} catch (IOException cleanupFailure) {
				e.addSuppressed(cleanupFailure);
			}
			path = null;
			throw e;
		}
	}

	long recordCount() {
		return recordCount;
	}

	long mark() {
		return recordCount;
	}

	void replay(ReplayAction action) throws IOException {
		checkOpen();
		// Nothing has been appended, so no action is called.
		if (memory == null && fileOutput == null) {
			return;
		}
		final InputStream source;
		if (fileOutput == null) {
			source = new ByteArrayInputStream(memory.toByteArray());
		} else {
			// Flushing makes buffered records visible to the separate input stream; the output
			// stays open for later appends.
			fileOutput.flush();
			source = Files.newInputStream(path);
		}
		try (DataInputStream input = new DataInputStream(new BufferedInputStream(source))) {
			// Reads exactly recordCount records; an early end of stream is reported with the index
			// of the record.
			for (long i = 0; i < recordCount; i++) {
				final byte operation;
				try {
					operation = input.readByte();
				} catch (EOFException e) {
					throw new IOException("Truncated transaction mutation journal at record " + i, e);
				}
				if (operation == STORE) {
					replayQuad(input, action, i, true);
				} else if (operation == REMOVE) {
					replayQuad(input, action, i, false);
				} else if (operation == NAMESPACE_SNAPSHOT) {
					final int length;
					final byte[] snapshot;
					try {
						length = input.readInt();
						if (length < 0) {
							throw new IOException("Invalid namespace snapshot length " + length + " at record " + i);
						}
						snapshot = new byte[length];
						input.readFully(snapshot);
					} catch (EOFException e) {
						throw new IOException("Truncated namespace snapshot in transaction journal at record " + i,
								e);
					}
					action.writeNamespaceSnapshot(snapshot);
				} else {
					throw new IOException(
							"Invalid transaction mutation journal operation " + operation + " at record " + i);
				}
			}
			// Bytes after the last counted record count as corruption.
			if (input.read() != -1) {
				throw new IOException("Transaction mutation journal contains trailing data");
			}
		}
	}

	private void replayQuad(DataInputStream input, ReplayAction action, long record, boolean store) throws IOException {
		final boolean explicit;
		final long subj;
		final long pred;
		final long obj;
		final long context;
		try {
			explicit = input.readBoolean();
			subj = input.readLong();
			pred = input.readLong();
			obj = input.readLong();
			context = input.readLong();
		} catch (EOFException e) {
			throw new IOException("Truncated quad mutation in transaction journal at record " + record, e);
		}
		if (store) {
			action.store(subj, pred, obj, context, explicit, record);
		} else {
			action.remove(subj, pred, obj, context, explicit);
		}
	}

	@Override
	public void close() throws IOException {
		IOException failure = null;
		if (fileOutput != null) {
			try {
				fileOutput.close();
			} catch (IOException e) {
				failure = e;
			} finally {
				fileOutput = null;
			}
		}
		if (path != null) {
			try {
				Files.deleteIfExists(path);
			} catch (IOException e) {
				if (failure == null) {
					failure = e;
				} else {
					failure.addSuppressed(e);
				}
			} finally {
				path = null;
			}
		}
		memory = null;
		memoryOutput = null;
		closed = true;
		if (failure != null) {
			throw failure;
		}
	}
}
