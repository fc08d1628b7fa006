/*
 * Callers buffer key/value records with add, which spills a sorted run to a temp file once the
 * estimated buffer size reaches the budget. finish then merges the oldest runs in groups until the
 * remaining runs and the buffer fit one merge, and writes that final merge to the caller's path.
 * Every merge goes through write, which reads runs with a priority queue and interleaves the
 * sorted buffer. The list of runs, the owned temp paths and the buffer are shared by these steps.
 * The estimate methods are meant to be called after prepareFinish and before finish, and add fails
 * once finish or close has run.
 */
package org.eclipse.rdf4j.sail.lmdb.bulk;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Sorts key/value records by unsigned key bytes, then unsigned value bytes, the order in which LMDB stores keys.
 * Records are buffered up to the memory budget, spilled as sorted runs into the workspace and merged at most
 * {@code maxOpenFiles - 1} runs at a time. Equal records are kept. A record is written as a 4-byte big-endian key
 * length, a 4-byte value length, the key and the value.
 */
final class ExternalByteKeySorter implements AutoCloseable {

	/** Array headers and references of one buffered record. */
	private static final long RECORD_OVERHEAD_BYTES = 64L;
	/**
	 * Upper bound, 1 GiB, for a key or value length read back from a run; larger or negative
	 * lengths are rejected before any array is allocated.
	 */
	private static final int MAX_RECORD_BYTES = 1 << 30;
	/**
	 * Each record is a two-element array {key, value}. Unsigned comparison treats bytes as 0..255,
	 * so 0x80 sorts after 0x7F.
	 */
	private static final Comparator<byte[][]> ORDER = (left, right) -> {
		int compared = Arrays.compareUnsigned(left[0], right[0]);
		return compared != 0 ? compared : Arrays.compareUnsigned(left[1], right[1]);
	};

	private final Path workspace;
	private final String name;
	private final long memoryBudgetBytes;
	private final int fanIn;
	private final BulkCodec codec;
	private final BulkTaskScheduler scheduler;
	private final Runnable spillOutputObserver;
	/**
	 * Runs in merge order: reduction takes groups from the front and appends each merged run at
	 * the end.
	 */
	private final List<SortedRecordFile> runs = new ArrayList<>();
	/**
	 * Temp files this sorter created; close deletes whatever is still listed.
	 */
	private final List<Path> ownedRuns = new ArrayList<>();
	/**
	 * Set to null by close, which makes later add calls fail.
	 */
	private List<byte[][]> buffer = new ArrayList<>();
	private long bufferedBytes;
	private boolean sorted;
	private boolean finished;

	ExternalByteKeySorter(Path workspace, String name, long memoryBudgetBytes, int maxOpenFiles, BulkCodec codec,
			BulkTaskScheduler scheduler, Runnable spillOutputObserver) {
		this.workspace = workspace;
		this.name = name;
		this.memoryBudgetBytes = memoryBudgetBytes;
		// One descriptor is kept for the output, and the minimum of 2 lets each reduction step
		// shrink the run list; maxOpenFiles of 1 still gives 2.
		this.fanIn = Math.max(2, maxOpenFiles - 1);
		this.codec = codec;
		this.scheduler = scheduler;
		this.spillOutputObserver = spillOutputObserver;
	}

	void add(byte[] key, byte[] value) throws IOException {
		if (finished || buffer == null) {
			throw new IllegalStateException("Sorter " + name + " is finished");
		}
		buffer.add(new byte[][] { key, value });
		// Any add invalidates an earlier sort, so prepareFinish sorts again.
		sorted = false;
		// Estimated cost: a 10-byte key and a 20-byte value count as 94 bytes.
		bufferedBytes += key.length + value.length + RECORD_OVERHEAD_BYTES;
		if (bufferedBytes >= memoryBudgetBytes) {
			spill();
		}
	}

	/** Memory for writing one run synchronously. */
	long synchronousSpillMemoryEstimateBytes() {
		return BulkLz4.mergeOutputMemoryBytes(codec);
	}

	/** Sorts the buffered records so that the merge estimates below are final. */
	void prepareFinish() {
		if (!sorted) {
			// List.sort is stable, so equal records keep the order they were added in.
			buffer.sort(ORDER);
			sorted = true;
		}
	}

	long mergeMemoryEstimateBytes() {
		// Only up to fanIn inputs are open at once, plus one output: with 5 runs and fanIn 3 this
		// is three input buffers and one output buffer.
		return Math.min(runs.size(), fanIn) * BulkLz4.mergeInputMemoryBytes(codec)
				+ BulkLz4.mergeOutputMemoryBytes(codec);
	}

	int mergeFileDescriptorCount() {
		return Math.min(runs.size(), fanIn) + 1;
	}

	boolean requiresSerialMemoryFloor() {
		// True when even one merge pass needs more than this sorter's whole budget.
		return mergeMemoryEstimateBytes() > memoryBudgetBytes;
	}

	SortedRecordFile finish(Path output) throws IOException {
		prepareFinish();
		// The sorted buffer counts as one merge input. With fanIn 3, four runs and a nonempty
		// buffer, one pass merges three runs, which leaves two runs plus the buffer.
		while (runs.size() + (buffer.isEmpty() ? 0 : 1) > fanIn) {
			List<SortedRecordFile> group = new ArrayList<>(runs.subList(0, fanIn));
			Path path = Files.createTempFile(workspace, name + "-merge-", ".bin");
			ownedRuns.add(path);
			// A null observer selects the output without the scheduler.
			SortedRecordFile merged = write(path, group, List.of(), null);
			// The merged run goes to the end, so the next pass starts with runs not yet merged.
			runs.subList(0, fanIn).clear();
			runs.add(merged);
			for (SortedRecordFile run : group) {
				ownedRuns.remove(run.path());
				// Group inputs are deleted only after their merged run has been fully written.
				Files.deleteIfExists(run.path());
			}
		}
		// The output path is not added to ownedRuns, so the close below keeps it.
		SortedRecordFile result = write(output, runs, buffer, null);
		finished = true;
		// Deletes the remaining temp runs and drops the buffer.
		close();
		return result;
	}

	@Override
	public void close() throws IOException {
		buffer = null;
		IOException failure = null;
		// Keeps deleting after a failure, throws the first failure and attaches later ones as
		// suppressed.
		for (Path run : ownedRuns) {
			try {
				Files.deleteIfExists(run);
			} catch (IOException e) {
				if (failure == null) {
					failure = e;
				} else {
					failure.addSuppressed(e);
				}
			}
		}
		ownedRuns.clear();
		if (failure != null) {
			throw failure;
		}
	}

	private void spill() throws IOException {
		prepareFinish();
		Path path = Files.createTempFile(workspace, name + "-run-", ".bin");
		ownedRuns.add(path);
		// Spills pass the observer, which selects the scheduler-backed output.
		runs.add(write(path, List.of(), buffer, spillOutputObserver));
		buffer = new ArrayList<>();
		bufferedBytes = 0L;
	}

	private SortedRecordFile write(Path path, List<SortedRecordFile> files, List<byte[][]> memory,
			Runnable afterOpen) throws IOException {
		MessageDigest digest = BulkArtifactIntegrity.newDigest();
		long count = 0L;
		// Readers are opened inside the try so the finally block closes those opened before a
		// failure.
		List<RecordReader> readers = new ArrayList<>(files.size());
		try (DataOutputStream output = afterOpen == null ? BulkLz4.output(path, codec, null, digest)
				: BulkLz4.output(path, codec, scheduler, afterOpen, digest)) {
			for (int rank = 0; rank < files.size(); rank++) {
				// The rank is the file's index and breaks ties, so equal records come from the
				// earlier file first.
				readers.add(new RecordReader(files.get(rank), rank));
			}
			// PriorityQueue rejects an initial capacity below 1, which would happen with no files.
			PriorityQueue<RecordReader> queue = new PriorityQueue<>(Math.max(1, readers.size()),
					(left, right) -> {
						int compared = ORDER.compare(left.current, right.current);
						return compared != 0 ? compared : Integer.compare(left.rank, right.rank);
					});
			for (RecordReader reader : readers) {
				// Primes each reader with its first record; empty files never enter the queue.
				if (reader.advance()) {
					queue.add(reader);
				}
			}
			int next = 0;
			while (!queue.isEmpty() || next < memory.size()) {
				byte[][] record;
				// Buffered records come after file records that compare equal, as the buffer was filled last.
				if (next < memory.size() && (queue.isEmpty() || ORDER.compare(memory.get(next), queue.peek().current) < 0)) {
					record = memory.get(next++);
				} else {
					RecordReader reader = queue.poll();
					record = reader.current;
					if (reader.advance()) {
						queue.add(reader);
					}
				}
				// Record layout: key length, value length, key bytes, value bytes.
				output.writeInt(record[0].length);
				output.writeInt(record[1].length);
				output.write(record[0]);
				output.write(record[1]);
				count++;
			}
		} finally {
			IOException failure = null;
			for (RecordReader reader : readers) {
				try {
					reader.input.close();
				} catch (IOException e) {
					failure = e;
				}
			}
			if (failure != null) {
				throw failure;
			}
		}
		// The size is read after the stream has closed, and the digest covers the bytes written.
		return new SortedRecordFile(path, count, Files.size(path), codec, BulkArtifactIntegrity.finish(digest));
	}

	@FunctionalInterface
	interface RecordConsumer {
		void accept(byte[] key, byte[] value) throws IOException;
	}

	private static final class RecordReader {
		private final SortedRecordFile file;
		private final DataInputStream input;
		/**
		 * Tie-breaker within a merge.
		 */
		private final int rank;
		/**
		 * Records read so far, checked against the run's stored count.
		 */
		private long records;
		private byte[][] current;

		private RecordReader(SortedRecordFile file, int rank) throws IOException {
			this.file = file;
			this.rank = rank;
			this.input = BulkArtifactIntegrity.input(BulkLz4.input(file.path(), file.codec()), file.path(),
					file.contentDigest());
		}

		private boolean advance() throws IOException {
			// Reads one byte alone so that a clean end of file (-1) is told apart from a record
			// cut short.
			int first = input.read();
			if (first < 0) {
				if (records != file.records()) {
					throw new IOException("Bulk record count does not match its integrity metadata: " + file.path());
				}
				return false;
			}
			try {
				// Rebuilds the big-endian key length from the byte already read and three more.
				int keyLength = first << 24 | input.readUnsignedByte() << 16 | input.readUnsignedByte() << 8
						| input.readUnsignedByte();
				int valueLength = input.readInt();
				if (keyLength < 0 || keyLength > MAX_RECORD_BYTES || valueLength < 0
						|| valueLength > MAX_RECORD_BYTES) {
					throw new IOException("Invalid sorted record length in " + file.path());
				}
				byte[] key = new byte[keyLength];
				byte[] value = new byte[valueLength];
				input.readFully(key);
				input.readFully(value);
				// New arrays are allocated for each record, so consumers may keep them.
				current = new byte[][] { key, value };
			} catch (EOFException e) {
				throw new IOException("Truncated sorted record file " + file.path(), e);
			}
			// Fails as soon as a file holds more records than its metadata claims.
			if (++records > file.records()) {
				throw new IOException("Bulk record count exceeds its integrity metadata: " + file.path());
			}
			return true;
		}
	}

	/** A sorted run of records on disk. */
	static final class SortedRecordFile {
		private final Path path;
		private final long records;
		private final long bytes;
		private final BulkCodec codec;
		private final String contentDigest;

		private SortedRecordFile(Path path, long records, long bytes, BulkCodec codec, String contentDigest) {
			this.path = path;
			this.records = records;
			this.bytes = bytes;
			this.codec = codec;
			this.contentDigest = contentDigest;
		}

		/** Describes a file written earlier; its size must match and its digest must be well formed. */
		static SortedRecordFile restore(Path path, long records, long bytes, BulkCodec codec, String contentDigest)
				throws IOException {
			// Rejects a negative count, a missing file or one whose size differs from the recorded
			// size.
			if (records < 0 || bytes < 0 || !Files.isRegularFile(path) || Files.size(path) != bytes) {
				throw new IOException("Sorted record file size mismatch for " + path + ": expected " + bytes + " bytes");
			}
			return new SortedRecordFile(path, records, bytes, codec,
					BulkArtifactIntegrity.requireDigest(contentDigest, path));
		}

		Path path() {
			return path;
		}

		long records() {
			return records;
		}

		long bytes() {
			return bytes;
		}

		BulkCodec codec() {
			return codec;
		}

		String contentDigest() {
			return contentDigest;
		}

		void forEach(RecordConsumer consumer) throws IOException {
			// Rank is irrelevant with a single reader; the try closes the stream even if the
			// consumer throws.
			RecordReader reader = new RecordReader(this, 0);
			try (DataInputStream ignored = reader.input) {
				while (reader.advance()) {
					consumer.accept(reader.current[0], reader.current[1]);
				}
			}
		}
	}
}
