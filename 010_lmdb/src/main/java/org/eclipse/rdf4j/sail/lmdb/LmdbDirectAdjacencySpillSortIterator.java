/*
 * Sorts the rows of an input RecordIterator into a four-field order, with each row held as four
 * longs in a primitive buffer that is charged to a per-query memory ledger. The first call to next
 * runs prepare, which drains and closes the input. The buffer grows while the reservation allows
 * it, and sorted runs are written to temporary files whenever the buffer is full or growth is
 * refused. If nothing spilled, the buffer is heap-sorted in place and read back by cursor.
 * Otherwise runs are merged down to at most 64 and streamed through a RunMerger. The array
 * returned by next is reused on every call.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.rdf4j.common.order.StatementOrder;

/**
 * Bounded query sort over direct LMDB statement rows. It treats each row as an opaque four-field key and never joins or
 * decodes the aligned value store.
 */
final class LmdbDirectAdjacencySpillSortIterator implements RecordIterator {

	/**
	 * Read by configuredMaxBytes; a missing, blank, non-positive or unparsable value falls back to
	 * the default.
	 */
	private static final String MAX_BYTES_PROPERTY = "rdf4j.lmdb.nativeSort.maxBytes";
	/**
	 * 64 MiB is 67,108,864 bytes, which is 2,097,152 rows of 32 bytes before the ledger's own cap
	 * applies.
	 */
	private static final long DEFAULT_MAX_BYTES = 64L * 1024L * 1024L;
	private static final int INITIAL_ROWS = 1024;
	/**
	 * Caps how many runs one RunMerger opens at once, which bounds both open streams and merge
	 * memory.
	 */
	private static final int MAX_MERGE_FAN_IN = 64;

	private RecordIterator input;
	private final String indexName;
	private final int[] sortComponents;
	private final int maxRows;
	private final LmdbQueryMemoryManager.QueryLedger memoryLedger;
	private final List<Path> runs = new ArrayList<>();
	/**
	 * Overwritten on each call to next, so callers must copy a row they keep.
	 */
	private final long[] output = new long[4];

	private LmdbQueryMemoryManager.Reservation primitiveReservation;
	/**
	 * Row i occupies offsets 4i to 4i+3.
	 */
	private long[] buffer;
	private int rows;
	private int cursor;
	private RunMerger merger;
	private boolean prepared;
	private boolean closed;

	/**
	 * Maps the order to a field sequence that begins with that field, then delegates.
	 */
	LmdbDirectAdjacencySpillSortIterator(RecordIterator input, StatementOrder order) {
		this(input, fieldSequence(order));
	}

	/**
	 * Example: a 64 MiB budget divided by 32 bytes per row gives maxRows 2,097,152. Capping at
	 * Integer.MAX_VALUE / 4 keeps rows * 4 inside the int index range. A budget under 32 bytes
	 * still allows one row.
	 */
	LmdbDirectAdjacencySpillSortIterator(RecordIterator input, String fieldSequence) {
		this.input = input;
		this.indexName = "direct-" + fieldSequence;
		this.sortComponents = components(fieldSequence);
		// The ledger is opened here and released only by closeOwned, so the iterator must reach
		// close.
		this.memoryLedger = LmdbQueryMemoryManager.process().openQuery();
		long byteBudget = Math.min(configuredMaxBytes(), memoryLedger.maxBytes());
		long rowCapacity = Math.max(1L, byteBudget / rowBytes());
		maxRows = (int) Math.min(Integer.MAX_VALUE / 4, rowCapacity);
	}

	@Override
	public String getIndexName() {
		return indexName;
	}

	@Override
	public long[] next() {
		if (closed) {
			return null;
		}
		try {
			prepare();
			if (merger != null) {
				long[] row = merger.next();
				if (row == null) {
					close();
					return null;
				}
				System.arraycopy(row, 0, output, 0, 4);
				return output;
			}
			if (cursor >= rows) {
				close();
				return null;
			}
			System.arraycopy(buffer, cursor++ * 4, output, 0,
					4);
			return output;
		} catch (IOException failure) {
			UncheckedIOException wrapped = new UncheckedIOException(failure);
			closePreserving(wrapped);
			throw wrapped;
		} catch (RuntimeException | Error failure) {
			closePreserving(failure);
			throw failure;
		}
	}

	/**
	 * Runs once; prepared is set before the work, so a failed drain is not repeated.
	 */
	private void prepare() throws IOException {
		if (prepared) {
			return;
		}
		prepared = true;
		// The initial reservation is at most 1024 rows, which is 32,768 bytes.
		int initialRows = Math.min(INITIAL_ROWS, maxRows);
		reserveInitialPrimitiveMemory(
				Math.multiplyExact(initialRows, rowBytes()));
		buffer = new long[Math.multiplyExact(initialRows, 4)];
		try {
			long[] row;
			while ((row = input.next()) != null) {
				append(row);
			}
		} finally {
			// Nulling input after closing it keeps closeOwned from closing it again.
			input.close();
			input = null;
		}

		// Nothing spilled, so the rows are served from memory and the reservation is held until
		// close.
		if (runs.isEmpty()) {
			sortBuffer();
			return;
		}
		// Buffered rows left over become the last run.
		if (rows > 0) {
			spillRun();
		}
		// The sort buffer's reservation is returned before any merge reserves memory. One row's
		// bytes stay, because a reservation released to zero is closed and can no longer grow.
		long bufferBytes = Math.multiplyExact((long) (buffer.length / 4), rowBytes());
		buffer = null;
		// Example: a 2048-row buffer holds 65,536 bytes, so 65,504 are released and 32 remain.
		primitiveReservation.release(bufferBytes - rowBytes());
		compactRuns();
		buffer = null;
		// Each merged run needs a 32-byte head row plus a 4-byte heap slot. For example, 64 runs
		// reserve 2,304 bytes.
		reserveAdditionalPrimitiveMemory(mergerPrimitiveBytes(runs.size()));
		merger = new RunMerger(runs, sortComponents);
	}

	/**
	 * When the buffer is full, capacity doubles, capped at maxRows. At maxRows, or when the ledger
	 * refuses growth, the rows are spilled instead.
	 */
	private void append(long[] row) throws IOException {
		if (rows == maxRows) {
			spillRun();
		}
		if (rows * 4 == buffer.length) {
			int currentRows = buffer.length / 4;
			// Example: 1024 rows grow to 2048, or to 1500 if maxRows is 1500.
			int grownRows = (int) Math.min(maxRows, Math.max((long) currentRows + 1L, (long) currentRows * 2L));
			long additionalBytes = Math.multiplyExact(((long) grownRows) - currentRows, rowBytes());
			if (!primitiveReservation.tryGrow(additionalBytes)) {
				spillRun();
				// After a spill, rows is 0 and the buffer holds at least one row, so the new row
				// goes at offset 0.
				System.arraycopy(row, 0, buffer, 0, 4);
				rows = 1;
				return;
			}
			long[] grown = new long[Math.multiplyExact(grownRows, 4)];
			System.arraycopy(buffer, 0, grown, 0, buffer.length);
			buffer = grown;
		}
		System.arraycopy(row, 0, buffer, rows * 4,
				4);
		rows++;
	}

	/**
	 * Sorts the buffered rows and writes them as big-endian longs. A partly written file is
	 * deleted, and the run is recorded only once it is complete.
	 */
	private void spillRun() throws IOException {
		sortBuffer();
		Path run = Files.createTempFile("rdf4j-lmdb-adjacency-sort-", ".bin");
		boolean complete = false;
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(run)))) {
			writeRows(out, buffer, rows);
			complete = true;
		} finally {
			if (!complete) {
				Files.deleteIfExists(run);
			}
		}
		runs.add(run);
		rows = 0;
		cursor = 0;
	}

	/**
	 * Repeatedly merges groups of up to 64 runs until at most 64 remain. Example: 130 runs form
	 * groups of 64, 64 and 2, giving 3 runs. With 129 runs, the lone last run passes through
	 * unmerged.
	 */
	private void compactRuns() throws IOException {
		while (runs.size() > MAX_MERGE_FAN_IN) {
			List<Path> compacted = new ArrayList<>((runs.size() + MAX_MERGE_FAN_IN - 1) / MAX_MERGE_FAN_IN);
			try {
				for (int from = 0; from < runs.size(); from += MAX_MERGE_FAN_IN) {
					int to = Math.min(runs.size(), from + MAX_MERGE_FAN_IN);
					List<Path> group = List.copyOf(runs.subList(from, to));
					if (group.size() == 1) {
						compacted.add(group.getFirst());
					} else {
						compacted.add(mergeToRun(group));
					}
				}
			} catch (IOException | RuntimeException | Error failure) {
				// Runs merged so far are tracked so that close deletes them.
				runs.addAll(compacted);
				throw failure;
			}
			runs.clear();
			runs.addAll(compacted);
		}
	}

	/**
	 * Merge memory is reserved for the duration of the merge and released in finally. Input runs
	 * are deleted only after the output run is fully written.
	 */
	private Path mergeToRun(List<Path> inputs) throws IOException {
		Path outputRun = Files.createTempFile("rdf4j-lmdb-adjacency-merge-", ".bin");
		boolean complete = false;
		long primitiveBytes = mergerPrimitiveBytes(inputs.size());
		reserveAdditionalPrimitiveMemory(primitiveBytes);
		try (RunMerger merged = new RunMerger(inputs, sortComponents);
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(outputRun)))) {
			long[] row;
			while ((row = merged.next()) != null) {
				for (int component = 0; component < 4; component++) {
					out.writeLong(row[component]);
				}
			}
			complete = true;
		} finally {
			primitiveReservation.release(primitiveBytes);
			if (!complete) {
				Files.deleteIfExists(outputRun);
			}
		}
		for (Path inputRun : inputs) {
			Files.deleteIfExists(inputRun);
		}
		return outputRun;
	}

	/**
	 * Writes rowCount rows of four longs each, 32 bytes per row.
	 */
	private static void writeRows(DataOutputStream out, long[] source, int rowCount)
			throws IOException {
		for (int index = 0; index < rowCount * 4; index++) {
			out.writeLong(source[index]);
		}
	}

	private void reserveInitialPrimitiveMemory(long bytes) {
		// A null reservation means the ledger refused the request.
		primitiveReservation = memoryLedger.reserve(bytes, null);
		if (primitiveReservation == null) {
			throw new IllegalStateException("Query memory limit refused the adjacency sort buffer");
		}
	}

	private void reserveAdditionalPrimitiveMemory(long bytes) {
		// A zero-byte request skips tryGrow.
		if (bytes > 0L && !primitiveReservation.tryGrow(bytes)) {
			throw new IllegalStateException("Query memory limit refused adjacency sort merge state");
		}
	}

	private static long rowBytes() {
		return 4L * Long.BYTES;
	}

	private static long mergerPrimitiveBytes(int runCount) {
		return Math.multiplyExact(runCount, rowBytes() + Integer.BYTES);
	}

	/**
	 * In-place heapsort over the first rows entries, in ascending order by sortComponents. It
	 * builds a max-heap bottom-up, then swaps the root to the end. Equal rows keep no particular
	 * order.
	 */
	private void sortBuffer() {
		for (int parent = rows / 2 - 1; parent >= 0; parent--) {
			siftDownRows(parent, rows);
		}
		for (int end = rows - 1; end > 0; end--) {
			swapRows(0, end);
			siftDownRows(0, end);
		}
	}

	private void siftDownRows(int position, int size) {
		int parent = position;
		while (true) {
			int left = parent * 2 + 1;
			if (left >= size) {
				return;
			}
			int right = left + 1;
			// Picks the larger child; on a tie, the left child.
			int largest = right < size && compareBufferRows(right, left) > 0 ? right : left;
			if (compareBufferRows(parent, largest) >= 0) {
				return;
			}
			swapRows(parent, largest);
			parent = largest;
		}
	}

	private int compareBufferRows(int left, int right) {
		return compare(buffer, left * 4, buffer,
				right * 4, sortComponents);
	}

	private void swapRows(int left, int right) {
		int leftOffset = left * 4;
		int rightOffset = right * 4;
		for (int component = 0; component < 4; component++) {
			long swap = buffer[leftOffset + component];
			buffer[leftOffset + component] = buffer[rightOffset + component];
			buffer[rightOffset + component] = swap;
		}
	}

	/**
	 * Compares fields in sortComponents order as unsigned values and returns 0 only when all four
	 * match.
	 */
	private static int compare(long[] left, int leftOffset, long[] right, int rightOffset, int[] components) {
		for (int component : components) {
			int comparison = Long.compareUnsigned(left[leftOffset + component], right[rightOffset + component]);
			if (comparison != 0) {
				return comparison;
			}
		}
		return 0;
	}

	private static String fieldSequence(StatementOrder order) {
		return switch (order) {
		case S -> "spoc";
		case P -> "psoc";
		case O -> "ospc";
		case C -> "cspo";
		};
	}

	/**
	 * Example: "psoc" gives [1, 0, 2, 3]. The seen bitmask rejects a repeated field, such as the
	 * second s in "sspo".
	 */
	private static int[] components(String fieldSequence) {
		if (fieldSequence.length() != 4) {
			throw new IllegalArgumentException(
					"statement index must contain four fields: " + fieldSequence);
		}
		int[] components = new int[4];
		int seen = 0;
		for (int ordinal = 0; ordinal < components.length; ordinal++) {
			int component = switch (fieldSequence.charAt(ordinal)) {
			case 's' -> 0;
			case 'p' -> 1;
			case 'o' -> 2;
			case 'c' -> 3;
			default -> throw new IllegalArgumentException(
					"unknown index field: " + fieldSequence.charAt(ordinal));
			};
			if ((seen & (1 << component)) != 0) {
				throw new IllegalArgumentException(
						"duplicate statement index field: " + fieldSequence);
			}
			seen |= 1 << component;
			components[ordinal] = component;
		}
		return components;
	}

	/**
	 * Example: "0", "-5" or "abc" all yield the default.
	 */
	private static long configuredMaxBytes() {
		String configured = System.getProperty(MAX_BYTES_PROPERTY);
		if (configured == null || configured.isBlank()) {
			return DEFAULT_MAX_BYTES;
		}
		try {
			long bytes = Long.parseLong(configured);
			return bytes > 0L ? bytes : DEFAULT_MAX_BYTES;
		} catch (NumberFormatException ignored) {
			return DEFAULT_MAX_BYTES;
		}
	}

	@Override
	public void close() {
		Throwable failure = closeOwned(null);
		if (failure instanceof Error error) {
			throw error;
		}
		if (failure != null) {
			throw (RuntimeException) failure;
		}
	}

	/**
	 * Used by next, where the primary failure is already being thrown and cleanup failures are
	 * attached as suppressed.
	 */
	private void closePreserving(Throwable primary) {
		closeOwned(primary);
	}

	/**
	 * Idempotent. Each step runs even if an earlier one failed, and failures accumulate onto the
	 * first. The merger's streams are closed before its run files are deleted, and the reservation
	 * is closed before the ledger.
	 */
	private Throwable closeOwned(Throwable primary) {
		if (closed) {
			return primary;
		}
		closed = true;
		Throwable failure = primary;

		if (input != null) {
			try {
				input.close();
			} catch (RuntimeException | Error closeFailure) {
				failure = suppress(failure, closeFailure);
			}
			input = null;
		}
		if (merger != null) {
			try {
				merger.close();
			} catch (RuntimeException | Error closeFailure) {
				failure = suppress(failure, closeFailure);
			}
			merger = null;
		}
		for (Path run : runs) {
			try {
				Files.deleteIfExists(run);
			} catch (IOException closeFailure) {
				failure = suppress(failure, new UncheckedIOException(closeFailure));
			}
		}
		runs.clear();
		buffer = null;
		rows = 0;
		if (primitiveReservation != null) {
			try {
				primitiveReservation.close();
			} catch (RuntimeException | Error closeFailure) {
				failure = suppress(failure, closeFailure);
			}
			primitiveReservation = null;
		}
		try {
			memoryLedger.close();
		} catch (RuntimeException | Error closeFailure) {
			failure = suppress(failure, closeFailure);
		}
		return failure;
	}

	/**
	 * The identity check matters because addSuppressed rejects a throwable suppressing itself.
	 */
	private static Throwable suppress(Throwable primary, Throwable secondary) {
		if (primary == null) {
			return secondary;
		}
		if (primary != secondary) {
			primary.addSuppressed(secondary);
		}
		return primary;
	}

	/**
	 * K-way merge of sorted run files through a min-heap of run ordinals. Each run's current row
	 * sits in heads at offset ordinal * 4.
	 */
	private static final class RunMerger implements AutoCloseable {
		private final DataInputStream[] inputs;
		private final long[] heads;
		private final int[] heap;
		private final int[] sortComponents;
		private final long[] output = new long[4];
		private int heapSize;
		/**
		 * Holds the run whose head was last returned; its next row is read at the start of the
		 * following call, and -1 means none.
		 */
		private int pending = -1;
		private boolean closed;

		/**
		 * Opens every run and reads its first row, leaving empty runs out of the heap. If
		 * construction fails, the streams opened so far are closed.
		 */
		private RunMerger(List<Path> runs, int[] sortComponents) throws IOException {
			inputs = new DataInputStream[runs.size()];
			heads = new long[Math.multiplyExact(runs.size(), 4)];
			heap = new int[runs.size()];
			this.sortComponents = sortComponents;
			int ordinal = 0;
			try {
				for (; ordinal < runs.size(); ordinal++) {
					DataInputStream input = new DataInputStream(new BufferedInputStream(
							Files.newInputStream(runs.get(ordinal))));
					inputs[ordinal] = input;
					if (readHead(ordinal)) {
						heap[heapSize] = ordinal;
						siftUp(heapSize++);
					}
				}
			} catch (IOException | RuntimeException | Error failure) {
				closePreserving(failure);
				throw failure;
			}
		}

		private long[] next() throws IOException {
			if (closed) {
				return null;
			}
			// Refills the heap from the run consumed by the previous call before picking the next
			// minimum.
			if (pending >= 0) {
				int ordinal = pending;
				pending = -1;
				if (readHead(ordinal)) {
					heap[heapSize] = ordinal;
					siftUp(heapSize++);
				}
			}
			if (heapSize == 0) {
				return null;
			}
			int ordinal = removeHead();
			System.arraycopy(heads, ordinal * 4, output, 0,
					4);
			pending = ordinal;
			return output;
		}

		/**
		 * End of file on a row's first long means the run is exhausted: the stream is closed and
		 * nulled, so later calls return false. End of file partway through a row propagates as
		 * EOFException.
		 */
		private boolean readHead(int ordinal) throws IOException {
			DataInputStream input = inputs[ordinal];
			if (input == null) {
				return false;
			}
			int offset = ordinal * 4;
			try {
				heads[offset] = input.readLong();
			} catch (EOFException exhausted) {
				input.close();
				inputs[ordinal] = null;
				return false;
			}
			for (int component = 1; component < 4; component++) {
				heads[offset + component] = input.readLong();
			}
			return true;
		}

		/**
		 * Moves the last heap entry to the root and sifts it down.
		 */
		private int removeHead() {
			int result = heap[0];
			int last = heap[--heapSize];
			if (heapSize > 0) {
				heap[0] = last;
				siftDown(0);
			}
			return result;
		}

		private void siftUp(int position) {
			int child = position;
			while (child > 0) {
				// Example: child 4 has parent 1.
				int parent = (child - 1) >>> 1;
				if (compare(parent, child) <= 0) {
					return;
				}
				int swap = heap[parent];
				heap[parent] = heap[child];
				heap[child] = swap;
				child = parent;
			}
		}

		private void siftDown(int position) {
			int parent = position;
			while (true) {
				int left = parent * 2 + 1;
				if (left >= heapSize) {
					return;
				}
				int right = left + 1;
				// Picks the smaller child; on a tie, the left child.
				int smallest = right < heapSize && compare(right, left) < 0 ? right : left;
				if (compare(parent, smallest) <= 0) {
					return;
				}
				int swap = heap[parent];
				heap[parent] = heap[smallest];
				heap[smallest] = swap;
				parent = smallest;
			}
		}

		private int compare(int leftPosition, int rightPosition) {
			int leftOrdinal = heap[leftPosition];
			int rightOrdinal = heap[rightPosition];
			int compared = LmdbDirectAdjacencySpillSortIterator.compare(heads,
					leftOrdinal * 4, heads,
					rightOrdinal * 4, sortComponents);
			// Equal rows are ordered by run ordinal, so the lower-numbered run's row is emitted
			// first.
			return compared != 0 ? compared : Integer.compare(leftOrdinal, rightOrdinal);
		}

		@Override
		public void close() {
			Throwable failure = closeOwned(null);
			if (failure instanceof Error error) {
				throw error;
			}
			if (failure != null) {
				throw (RuntimeException) failure;
			}
		}

		private void closePreserving(Throwable primary) {
			closeOwned(primary);
		}

		/**
		 * Closes every stream still open, wrapping IOExceptions as UncheckedIOException, and
		 * clears heap state so next returns null.
		 */
		private Throwable closeOwned(Throwable primary) {
			if (closed) {
				return primary;
			}
			closed = true;
			Throwable failure = primary;
			for (int ordinal = 0; ordinal < inputs.length; ordinal++) {
				DataInputStream input = inputs[ordinal];
				inputs[ordinal] = null;
				if (input != null) {
					try {
						input.close();
					} catch (IOException closeFailure) {
						failure = suppress(failure, new UncheckedIOException(closeFailure));
					}
				}
			}
			heapSize = 0;
			pending = -1;
			return failure;
		}
	}
}
