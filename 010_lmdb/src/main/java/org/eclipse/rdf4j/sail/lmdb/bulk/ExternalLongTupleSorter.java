/*
 * Callers add fixed-width tuples into one flat long array, which grows up to a row capacity
 * derived from the budget; reaching that capacity spills the rows, ordered through a stable
 * permutation, as a run. Runs added with addSortedRun join the merge but are not owned, so this
 * sorter never deletes them. finish and finishInto first merge the oldest runs in groups, then run
 * one merge over the remaining runs plus the buffered rows, to a file or to a consumer. All merges
 * read from the Source abstraction, in which memory and file inputs share one priority queue
 * ordered by tuple and then by position. Temp runs are tracked in ownedRuns and deleted when
 * finishing or closing.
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
import java.util.List;
import java.util.PriorityQueue;

/**
 * Sorts fixed-width tuples of longs in unsigned lexicographic column order. Tuples are buffered in memory up to the
 * budget and spilled as sorted runs into the workspace; finishing merges the runs, at most {@code maxOpenFiles - 1}
 * at a time. Equal tuples are kept. A run file holds the tuples as big-endian longs, encoded with the codec, and is
 * described by its row count, byte size and the SHA-256 digest of its uncompressed bytes.
 */
final class ExternalLongTupleSorter implements AutoCloseable {

	/**
	 * The buffer starts with at most this many rows and doubles on demand up to capacityRows.
	 */
	private static final int INITIAL_ROWS = 1024;

	private final Path workspace;
	private final String name;
	private final int width;
	private final long memoryBudgetBytes;
	private final int fanIn;
	private final BulkCodec codec;
	private final BulkTaskScheduler scheduler;
	private final Runnable spillOutputObserver;
	private final Runnable spillSubmittedObserver;
	private final int capacityRows;
	private final List<SortedTupleFile> runs = new ArrayList<>();
	private final List<Path> ownedRuns = new ArrayList<>();
	/**
	 * Row i occupies indexes i * width through i * width + width - 1.
	 */
	private long[] buffer;
	private int rows;
	/**
	 * Cached sort permutation of the buffered rows; null whenever rows have changed since it was
	 * computed.
	 */
	private int[] order;
	private boolean finished;

	ExternalLongTupleSorter(Path workspace, String name, int width, long memoryBudgetBytes, int maxOpenFiles,
			BulkCodec codec) {
		// No scheduler and no-op observers, so spills are written without the scheduler.
		this(workspace, name, width, memoryBudgetBytes, maxOpenFiles, codec, null, () -> {
		});
	}

	ExternalLongTupleSorter(Path workspace, String name, int width, long memoryBudgetBytes, int maxOpenFiles,
			BulkCodec codec, BulkTaskScheduler scheduler, Runnable spillOutputObserver) {
		this(workspace, name, width, memoryBudgetBytes, maxOpenFiles, codec, scheduler, spillOutputObserver, () -> {
		});
	}

	ExternalLongTupleSorter(Path workspace, String name, int width, long memoryBudgetBytes, int maxOpenFiles,
			BulkCodec codec, BulkTaskScheduler scheduler, Runnable spillOutputObserver,
			Runnable spillSubmittedObserver) {
		if (width <= 0) {
			throw new IllegalArgumentException("Tuple width must be positive: " + width);
		}
		this.workspace = workspace;
		this.name = name;
		this.width = width;
		this.memoryBudgetBytes = memoryBudgetBytes;
		// One descriptor is kept for the merge output.
		this.fanIn = Math.max(2, maxOpenFiles - 1);
		this.codec = codec;
		this.scheduler = scheduler;
		this.spillOutputObserver = spillOutputObserver;
		this.spillSubmittedObserver = spillSubmittedObserver;
		// Each buffered row costs its longs plus two ints of sort permutation.
		long rowBytes = (long) width * Long.BYTES + 2L * Integer.BYTES;
		// With width 3 a row costs 32 bytes, so a 1,048,576-byte budget gives 32,768 rows. The
		// second bound keeps rows * width within an array length, and the floor of 1 covers
		// budgets below one row.
		this.capacityRows = (int) Math.max(1L, Math.min(memoryBudgetBytes / rowBytes, (Integer.MAX_VALUE - 8) / width));
		this.buffer = new long[Math.min(capacityRows, INITIAL_ROWS) * width];
	}

	/** Memory that an asynchronous spill keeps besides its rows: the run description and one merge row. */
	static long asynchronousSpillMetadataBytes(int width) {
		// With width 4 this is 256 + 32 = 288 bytes.
		return 256L + (long) width * Long.BYTES;
	}

	void add1(long first) throws IOException {
		// Checks the arity and that the sorter is still open before any row is touched.
		requireWidth(1);
		int offset = slot();
		buffer[offset] = first;
		afterAdd();
	}

	void add3(long first, long second, long third) throws IOException {
		requireWidth(3);
		int offset = slot();
		buffer[offset] = first;
		buffer[offset + 1] = second;
		buffer[offset + 2] = third;
		afterAdd();
	}

	void add4(long first, long second, long third, long fourth) throws IOException {
		requireWidth(4);
		int offset = slot();
		buffer[offset] = first;
		buffer[offset + 1] = second;
		buffer[offset + 2] = third;
		buffer[offset + 3] = fourth;
		afterAdd();
	}

	/** Adds a run that is already sorted in this sorter's order; the caller keeps its file. */
	void addSortedRun(SortedTupleFile run) {
		// The run's order is not checked here; only its width is.
		if (run.width() != width) {
			throw new IllegalArgumentException("Run width " + run.width() + " does not match " + width);
		}
		// The run is not added to ownedRuns, so neither reduction nor close deletes the caller's
		// file.
		runs.add(run);
	}

	/** Memory for writing one run synchronously. */
	long synchronousSpillMemoryEstimateBytes() {
		return BulkLz4.mergeOutputMemoryBytes(codec);
	}

	/** Sorts the buffered tuples so that the merge estimates below are final. */
	void prepareFinish() throws IOException {
		if (order == null) {
			// Reuses the cached permutation until an add or a spill clears it.
			order = sortedOrder();
		}
	}

	long mergeMemoryEstimateBytes() {
		return Math.min(runs.size(), fanIn) * BulkLz4.mergeInputMemoryBytes(codec)
				+ BulkLz4.mergeOutputMemoryBytes(codec);
	}

	int mergeFileDescriptorCount() {
		return Math.min(runs.size(), fanIn) + 1;
	}

	boolean requiresSerialMemoryFloor() {
		return mergeMemoryEstimateBytes() > memoryBudgetBytes;
	}

	SortedTupleFile finish(Path output) throws IOException {
		reduceRuns();
		// The buffered rows join as the last source, after prepareFinish in reduceRuns has set the
		// order.
		SortedTupleFile sorted = write(output, sources(runs, true), null);
		finished = true;
		// The output path was never owned, so only temp runs are removed.
		deleteOwnedRuns();
		return sorted;
	}

	void finishInto(TupleConsumer consumer) throws IOException {
		reduceRuns();
		// Same merge as finish, but the tuples stream to the consumer instead of a file.
		merge(sources(runs, true), consumer);
		finished = true;
		deleteOwnedRuns();
	}

	@Override
	public void close() throws IOException {
		buffer = null;
		order = null;
		deleteOwnedRuns();
	}

	private void requireWidth(int arity) {
		if (arity != width) {
			throw new IllegalArgumentException("Sorter " + name + " holds " + width + " longs per tuple, not " + arity);
		}
		if (finished || buffer == null) {
			throw new IllegalStateException("Sorter " + name + " is finished");
		}
	}

	private int slot() {
		order = null;
		if ((rows + 1) * width > buffer.length) {
			// Example with width 3: at 1024 rows the buffer holds 3072 longs, so row 1025 grows it
			// to min(capacityRows, 2048) * 3 longs.
			buffer = Arrays.copyOf(buffer, Math.min(capacityRows, rows * 2) * width);
		}
		// Clearing order above is needed because the new row makes any cached permutation stale.
		return rows * width;
	}

	private void afterAdd() throws IOException {
		rows++;
		// Spilling at capacity means rows never exceeds capacityRows, which bounds the buffer.
		if (rows >= capacityRows) {
			spill();
		}
	}

	private void spill() throws IOException {
		// Runs before the temp file is created.
		spillSubmittedObserver.run();
		Path path = Files.createTempFile(workspace, name + "-run-", ".bin");
		ownedRuns.add(path);
		// write reads every row before it returns, so the buffer can then be refilled from row 0
		// without reallocating.
		runs.add(write(path, List.of(new MemorySource(buffer, sortedOrder(), rows, width)), spillOutputObserver));
		rows = 0;
		order = null;
	}

	/** Merges runs in groups of the fan-in until one merge can read all of them at once. */
	private void reduceRuns() throws IOException {
		prepareFinish();
		// Example with fanIn 3, five runs and no buffered rows: one pass merges the first three,
		// which leaves three runs, and the loop stops.
		while (runs.size() + (rows > 0 ? 1 : 0) > fanIn) {
			List<SortedTupleFile> group = new ArrayList<>(runs.subList(0, fanIn));
			Path path = Files.createTempFile(workspace, name + "-merge-", ".bin");
			ownedRuns.add(path);
			SortedTupleFile merged = write(path, sources(group, false), null);
			runs.subList(0, fanIn).clear();
			runs.add(merged);
			for (SortedTupleFile run : group) {
				// Only runs this sorter created are deleted; caller runs from addSortedRun stay on
				// disk.
				if (ownedRuns.remove(run.path())) {
					Files.deleteIfExists(run.path());
				}
			}
		}
	}

	private List<Source> sources(List<SortedTupleFile> files, boolean withBuffer) throws IOException {
		List<Source> sources = new ArrayList<>(files.size() + 1);
		try {
			for (SortedTupleFile file : files) {
				sources.add(new FileSource(file));
			}
		} catch (IOException | RuntimeException failure) {
			closeAll(sources, failure);
			throw failure;
		}
		if (withBuffer && rows > 0) {
			sources.add(new MemorySource(buffer, order, rows, width));
		}
		return sources;
	}

	private SortedTupleFile write(Path path, List<Source> sources, Runnable afterOpen) throws IOException {
		MessageDigest digest = BulkArtifactIntegrity.newDigest();
		// A one-element array so that the lambda can increment it.
		long[] count = { 0L };
		DataOutputStream opened;
		try {
			opened = afterOpen == null ? BulkLz4.output(path, codec, null, digest)
					: BulkLz4.output(path, codec, scheduler, afterOpen, digest);
		} catch (IOException | RuntimeException | Error failure) {
			closeAll(sources, failure);
			throw failure;
		}
		try (DataOutputStream output = opened) {
			merge(sources, tuple -> {
				for (int i = 0; i < width; i++) {
					output.writeLong(tuple[i]);
				}
				count[0]++;
			});
		}
		return new SortedTupleFile(path, width, count[0], Files.size(path), codec, BulkArtifactIntegrity.finish(digest));
	}

	private void merge(List<Source> sources, TupleConsumer consumer) throws IOException {
		PriorityQueue<Source> queue = new PriorityQueue<>(Math.max(1, sources.size()), (left, right) -> {
			int compared = compareTuples(left.current(), right.current(), width);
			// Ties go to the source earlier in the list, and the buffer, added last, loses ties to
			// every run.
			return compared != 0 ? compared : Integer.compare(left.rank, right.rank);
		});
		try {
			for (int i = 0; i < sources.size(); i++) {
				Source source = sources.get(i);
				source.rank = i;
				if (source.advance()) {
					queue.add(source);
				}
			}
			Source source;
			while ((source = queue.poll()) != null) {
				// The array belongs to the source and is overwritten by its next advance, so
				// consumers must copy what they keep.
				consumer.accept(source.current());
				if (source.advance()) {
					queue.add(source);
				}
			}
		} catch (IOException | RuntimeException | Error failure) {
			// Closes every source, attaching close failures to the original as suppressed.
			closeAll(sources, failure);
			throw failure;
		}
		for (Source each : sources) {
			each.close();
		}
	}

	private int[] sortedOrder() {
		int[] sorted = new int[rows];
		for (int i = 0; i < rows; i++) {
			sorted[i] = i;
		}
		int[] scratch = new int[rows];
		// Bottom-up merge sort of row numbers; stable, so equal tuples keep their insertion order.
		for (int run = 1; run < rows; run *= 2) {
			for (int low = 0; low < rows - run; low += 2 * run) {
				int middle = low + run;
				int high = Math.min(low + 2 * run, rows);
				int left = low;
				int right = middle;
				int target = low;
				while (left < middle && right < high) {
					// The right row is taken only when it is strictly smaller, which keeps the
					// sort stable.
					scratch[target++] = compareRows(sorted[right], sorted[left]) < 0 ? sorted[right++] : sorted[left++];
				}
				while (left < middle) {
					scratch[target++] = sorted[left++];
				}
				while (right < high) {
					scratch[target++] = sorted[right++];
				}
				// Only the merged range is copied back; a trailing block with no partner stays in
				// place.
				System.arraycopy(scratch, low, sorted, low, high - low);
			}
		}
		return sorted;
	}

	private int compareRows(int left, int right) {
		// Unsigned comparison: -1, stored as all ones, sorts after 1.
		return Arrays.compareUnsigned(buffer, left * width, left * width + width, buffer, right * width,
				right * width + width);
	}

	static int compareTuples(long[] left, long[] right, int width) {
		return Arrays.compareUnsigned(left, 0, width, right, 0, width);
	}

	private void deleteOwnedRuns() throws IOException {
		IOException failure = null;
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

	private static void closeAll(List<Source> sources, Throwable failure) {
		for (Source source : sources) {
			try {
				source.close();
			} catch (IOException | RuntimeException closeFailure) {
				failure.addSuppressed(closeFailure);
			}
		}
	}

	@FunctionalInterface
	interface TupleConsumer {
		/** The array is reused for the next tuple. */
		void accept(long[] tuple) throws IOException;
	}

	/**
	 * rank is set by merge from the source's position in the list.
	 */
	private abstract static class Source {
		int rank;

		abstract boolean advance() throws IOException;

		abstract long[] current();

		abstract void close() throws IOException;
	}

	private static final class MemorySource extends Source {
		private final long[] buffer;
		private final int[] order;
		private final int rows;
		private final long[] current;
		private int next;

		private MemorySource(long[] buffer, int[] order, int rows, int width) {
			this.buffer = buffer;
			this.order = order;
			this.rows = rows;
			this.current = new long[width];
		}

		@Override
		boolean advance() {
			if (next >= rows) {
				return false;
			}
			// Copies the next row in permutation order into the reused current array.
			System.arraycopy(buffer, order[next++] * current.length, current, 0, current.length);
			return true;
		}

		@Override
		long[] current() {
			return current;
		}

		@Override
		void close() {
		}
	}

	private static final class FileSource extends Source {
		private final TupleReader reader;
		private final long[] current;

		private FileSource(SortedTupleFile file) throws IOException {
			this.reader = new TupleReader(file, null);
			this.current = new long[file.width()];
		}

		@Override
		boolean advance() throws IOException {
			return reader.next(current);
		}

		@Override
		long[] current() {
			return current;
		}

		@Override
		void close() throws IOException {
			reader.close();
		}
	}

	/** Reads a run and checks its row count and digest at the end. */
	private static final class TupleReader implements AutoCloseable {
		private final SortedTupleFile file;
		private final DataInputStream input;
		private long rows;

		private TupleReader(SortedTupleFile file, BulkTaskScheduler scheduler) throws IOException {
			this.file = file;
			this.input = BulkArtifactIntegrity.input(BulkLz4.input(file.path(), file.codec(), scheduler),
					file.path(), file.contentDigest());
		}

		private boolean next(long[] target) throws IOException {
			// A single byte is read first so that a clean end of file is told apart from
			// truncation.
			int first = input.read();
			if (first < 0) {
				if (rows != file.rows()) {
					throw new IOException("Bulk tuple count does not match its integrity metadata: " + file.path());
				}
				return false;
			}
			try {
				// Rebuilds the first big-endian long from the byte already read, three unsigned
				// bytes and an unsigned int.
				target[0] = (long) first << 56 | (long) input.readUnsignedByte() << 48
						| (long) input.readUnsignedByte() << 40 | (long) input.readUnsignedByte() << 32
						| Integer.toUnsignedLong(input.readInt());
				for (int i = 1; i < target.length; i++) {
					target[i] = input.readLong();
				}
			} catch (EOFException e) {
				throw new IOException("Truncated sorted tuple file " + file.path(), e);
			}
			// Fails as soon as more rows are read than the metadata records.
			if (++rows > file.rows()) {
				throw new IOException("Bulk tuple count exceeds its integrity metadata: " + file.path());
			}
			return true;
		}

		@Override
		public void close() throws IOException {
			input.close();
		}
	}

	/** A sorted run of tuples on disk. */
	static final class SortedTupleFile {
		private final Path path;
		private final int width;
		private final long rows;
		private final long bytes;
		private final BulkCodec codec;
		private final String contentDigest;

		private SortedTupleFile(Path path, int width, long rows, long bytes, BulkCodec codec, String contentDigest) {
			this.path = path;
			this.width = width;
			this.rows = rows;
			this.bytes = bytes;
			this.codec = codec;
			this.contentDigest = contentDigest;
		}

		/** Describes a run written earlier; its size must match and its digest must be well formed. */
		static SortedTupleFile restore(Path path, int width, long rows, long bytes, BulkCodec codec,
				String contentDigest) throws IOException {
			// Rejects a negative count, a missing file or one whose size differs from the recorded
			// size.
			if (rows < 0 || bytes < 0 || !Files.isRegularFile(path) || Files.size(path) != bytes) {
				throw new IOException("Sorted tuple file size mismatch for " + path + ": expected " + bytes + " bytes");
			}
			return new SortedTupleFile(path, width, rows, bytes,
					codec, BulkArtifactIntegrity.requireDigest(contentDigest, path));
		}

		Path path() {
			return path;
		}

		int width() {
			return width;
		}

		long rows() {
			return rows;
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

		long scanReaderMemoryEstimateBytes() {
			// An empty file needs no reader buffer and no descriptor.
			return bytes == 0L ? 0L : BulkLz4.mergeInputMemoryBytes(codec);
		}

		int scanReaderFileDescriptorEstimate() {
			return bytes == 0L ? 0 : 1;
		}

		void forEach(TupleConsumer consumer) throws IOException {
			forEach(consumer, null);
		}

		/** With a scheduler, the reader is charged to the caller's scan reservation. */
		void forEach(TupleConsumer consumer, BulkTaskScheduler scheduler) throws IOException {
			// One array is reused for every tuple passed to the consumer.
			long[] tuple = new long[width];
			try (TupleReader reader = new TupleReader(this, scheduler)) {
				while (reader.next(tuple)) {
					consumer.accept(tuple);
				}
			}
		}
	}
}
