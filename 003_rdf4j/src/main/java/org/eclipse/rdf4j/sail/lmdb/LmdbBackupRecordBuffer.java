/*
 * Accumulates encoded backup delta records in an in-memory byte stream, with a parallel list of
 * the decoded records, and switches for good to a temporary file once the next write would pass
 * the limit. add pushes bytes through the DataOutputStream, whose destination picks the sink.
 * snapshot then returns either a copied list or a lazy view that rereads the file through
 * RecordIterator. A generation counter, raised by clear, expires older views and iterators. A
 * write failure blocks every later call until a successful clear.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;

import org.eclipse.rdf4j.model.impl.SimpleValueFactory;

/**
 * Transactional scratch for decoded LMDB backup delta records.
 *
 * <p>
 * Small transactions remain in memory. Once a record does not fit in the configured limit, the common FIFO stream is
 * copied to a temporary file and all later records stream directly to that file. Records already written to the sink are
 * never rewritten into an in-memory mixture. Iterators own independent file handles, so obtaining a new snapshot cannot
 * disturb an in-progress iteration of an older snapshot.
 */
final class LmdbBackupRecordBuffer implements Closeable {

	/** Default number of encoded bytes kept in memory before spilling to a temporary file. */
	private static final int MEMORY_LIMIT = 64 * 1024;

	private final Path directory;
	private final int memoryLimit;
	/**
	 * Mirrors the encoded bytes only while they are in memory; it is emptied at the spill and not
	 * filled again until clear.
	 */
	private final List<LmdbBackupDeltaCodec.Record> records = new ArrayList<>();
	/**
	 * Open file streams of live iterators, kept so clear can close them and close can tell whether
	 * it still owns its stream.
	 */
	private final Set<DataInputStream> readers = new HashSet<>();
	private ByteArrayOutputStream memory = new ByteArrayOutputStream();
	private Path path;
	private OutputStream fileOutput;
	/**
	 * Set by any failed or interrupted add or failed clear; checkOpen then rejects every call
	 * until a clear completes.
	 */
	private IOException writeFailure;
	private int count;
	/**
	 * Raised by each clear; snapshots and iterators capture it and refuse to read once it differs.
	 */
	private long generation;
	private boolean closed;

	/**
	 * The sink is chosen on every write call. When a spill happens partway through a record, the
	 * bytes already in memory are copied to the file first, so byte order is kept.
	 */
	private final DataOutputStream output = new DataOutputStream(new OutputStream() {
		@Override
		public void write(int value) throws IOException {
			destination(1).write(value);
		}

		@Override
		public void write(byte[] bytes, int offset, int length) throws IOException {
			destination(length).write(bytes, offset, length);
		}
	});

	LmdbBackupRecordBuffer(Path directory) {
		this(directory, MEMORY_LIMIT);
	}

	LmdbBackupRecordBuffer(Path directory, int memoryLimit) {
		this.directory = Objects.requireNonNull(directory);
		// Zero is allowed and means any non-empty write spills at once, because length > 0 - 0.
		if (memoryLimit < 0) {
			throw new IllegalArgumentException("Negative backup record memory limit");
		}
		this.memoryLimit = memoryLimit;
	}

	synchronized void add(LmdbBackupDeltaCodec.Record record) {
		checkOpen();
		Objects.requireNonNull(record);
		try {
			// Stops count from overflowing the int that sizes snapshots.
			if (count == Integer.MAX_VALUE) {
				throw new IOException("Backup delta record limit reached");
			}
			LmdbBackupDeltaCodec.writeRecord(output, record);
			count++;
			// After a spill only the file holds records, so the decoded list is not extended.
			if (fileOutput == null) {
				records.add(record);
			}
		} catch (IOException failure) {
			writeFailure = failure;
			throw new UncheckedIOException("Unable to accumulate LMDB backup records", failure);
		} catch (RuntimeException | Error failure) {
			writeFailure = new IOException("Incomplete LMDB backup record", failure);
			throw failure;
		}
	}

	void addAll(Iterable<LmdbBackupDeltaCodec.Record> additions) {
		for (LmdbBackupDeltaCodec.Record record : additions) {
			add(record);
		}
	}

	private OutputStream destination(int length) throws IOException {
		// With a 64 KiB limit and 65,530 bytes in memory, a 10-byte write spills, since 10 >
		// 65,536 - 65,530 = 6.
		if (fileOutput == null && length > memoryLimit - memory.size()) {
			path = Files.createTempFile(directory, "backup-records-", ".bin");
			fileOutput = new BufferedOutputStream(Files.newOutputStream(path));
			memory.writeTo(fileOutput);
			// memory is not read again while fileOutput is set; clear builds a fresh one.
			memory = null;
			records.clear();
		}
		return fileOutput == null ? memory : fileOutput;
	}

	synchronized List<LmdbBackupDeltaCodec.Record> snapshot(List<LmdbBackupDeltaCodec.Record> suffix) {
		checkOpen();
		if (fileOutput == null) {
			List<LmdbBackupDeltaCodec.Record> snapshot = new ArrayList<>(records.size() + suffix.size());
			snapshot.addAll(records);
			snapshot.addAll(suffix);
			return List.copyOf(snapshot);
		}
		try {
			// Flushing makes every record written so far visible to the separate input streams the
			// view opens.
			fileOutput.flush();
		} catch (IOException failure) {
			writeFailure = failure;
			throw new UncheckedIOException("Unable to flush LMDB backup records", failure);
		}
		// Captured values fix the view's length and generation, so later adds are not seen and a
		// clear expires the view.
		int recordCount = count;
		long snapshotGeneration = generation;
		List<LmdbBackupDeltaCodec.Record> tail = List.copyOf(suffix);
		int size = Math.addExact(recordCount, tail.size());
		return Collections.unmodifiableList(new AbstractList<>() {
			@Override
			public int size() {
				return size;
			}

			@Override
			public LmdbBackupDeltaCodec.Record get(int index) {
				Objects.checkIndex(index, size);
				if (index >= recordCount) {
					return tail.get(index - recordCount);
				}
				try (RecordIterator iterator = openIterator(recordCount, snapshotGeneration)) {
					for (int i = 0; i < index; i++) {
						iterator.next();
					}
					return iterator.next();
				}
			}

			@Override
			public Iterator<LmdbBackupDeltaCodec.Record> iterator() {
				// Opens the file as soon as the iterator is requested, so an expired snapshot
				// fails here.
				RecordIterator prefix = openIterator(recordCount, snapshotGeneration);
				Iterator<LmdbBackupDeltaCodec.Record> suffixIterator = tail.iterator();
				return new Iterator<>() {
					@Override
					public boolean hasNext() {
						return prefix.hasNext() || suffixIterator.hasNext();
					}

					@Override
					public LmdbBackupDeltaCodec.Record next() {
						return prefix.hasNext() ? prefix.next() : suffixIterator.next();
					}
				};
			}
		});
	}

	private void checkOpen() {
		if (closed) {
			throw new IllegalStateException("Backup record buffer is closed");
		}
		if (writeFailure != null) {
			throw new UncheckedIOException("Incomplete LMDB backup records", writeFailure);
		}
	}

	synchronized RecordIterator openIterator(int recordCount, long snapshotGeneration) {
		checkOpen();
		// A view taken before the last clear must not read a file that has been deleted or
		// replaced.
		if (generation != snapshotGeneration) {
			throw new IllegalStateException("Backup record snapshot has expired");
		}
		try {
			DataInputStream input = new DataInputStream(new BufferedInputStream(Files.newInputStream(path)));
			readers.add(input);
			return new RecordIterator(input, recordCount, snapshotGeneration);
		} catch (IOException failure) {
			throw new UncheckedIOException("Unable to read LMDB backup records", failure);
		}
	}

	final class RecordIterator implements Iterator<LmdbBackupDeltaCodec.Record>, Closeable {

		private final DataInputStream input;
		private final long snapshotGeneration;
		private int remaining;

		private RecordIterator(DataInputStream input, int remaining, long snapshotGeneration) {
			this.input = input;
			this.remaining = remaining;
			this.snapshotGeneration = snapshotGeneration;
		}

		@Override
		public boolean hasNext() {
			synchronized (LmdbBackupRecordBuffer.this) {
				// Throws instead of returning false, so a cleared or closed buffer is not taken
				// for an empty one.
				if (generation != snapshotGeneration || closed) {
					throw new IllegalStateException("Backup record snapshot has expired");
				}
				return remaining > 0;
			}
		}

		@Override
		public LmdbBackupDeltaCodec.Record next() {
			synchronized (LmdbBackupRecordBuffer.this) {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				try {
					LmdbBackupDeltaCodec.Record record = LmdbBackupDeltaCodec.readRecord(input,
							SimpleValueFactory.getInstance());
					// The stream is released as soon as the last captured record is read, without
					// waiting for an explicit close.
					if (--remaining == 0) {
						close();
					}
					return record;
				} catch (IOException failure) {
					try {
						close();
					} catch (UncheckedIOException closeFailure) {
						failure.addSuppressed(closeFailure);
					}
					throw new UncheckedIOException("Unable to read LMDB backup records", failure);
				}
			}
		}

		@Override
		public void close() {
			synchronized (LmdbBackupRecordBuffer.this) {
				remaining = 0;
				// The remove check makes close idempotent and skips streams that clear has already
				// closed.
				if (readers.remove(input)) {
					try {
						input.close();
					} catch (IOException failure) {
						throw new UncheckedIOException(failure);
					}
				}
			}
		}
	}

	synchronized long generation() {
		return generation;
	}

	synchronized void clear() throws IOException {
		// Raised first so outstanding snapshots expire even if a later step throws.
		generation++;
		IOException failure = null;
		for (DataInputStream reader : readers) {
			try {
				reader.close();
			} catch (IOException error) {
				failure = accumulate(failure, error);
			}
		}
		readers.clear();
		if (fileOutput != null) {
			try {
				fileOutput.close();
			} catch (IOException error) {
				failure = accumulate(failure, error);
			}
			fileOutput = null;
		}
		if (path != null) {
			try {
				Files.deleteIfExists(path);
				// path stays set when deletion fails, so the next clear tries again.
				path = null;
			} catch (IOException error) {
				failure = accumulate(failure, error);
			}
		}
		records.clear();
		memory = new ByteArrayOutputStream();
		count = 0;
		// A failed clear leaves the buffer blocked; a complete one lifts an earlier write failure.
		writeFailure = failure;
		if (failure != null) {
			throw failure;
		}
	}

	private static IOException accumulate(IOException failure, IOException error) {
		if (failure == null) {
			return error;
		}
		failure.addSuppressed(error);
		return failure;
	}

	@Override
	public synchronized void close() throws IOException {
		try {
			// The buffer counts as closed even when clearing throws.
			clear();
		} finally {
			closed = true;
		}
	}
}
