/*
 * Sorts rows of four longs from an input RecordIterator into the order named by a field sequence,
 * keeping the sort buffer within a query memory budget and spilling sorted runs to temporary files
 * when the budget runs out. On the first next(), prepare() drains the input into a growing buffer.
 * If nothing was spilled, the buffer is heap-sorted in place and read back through a cursor.
 * Otherwise the rest of the buffer is spilled, runs are compacted to at most 64, and a RunMerger
 * streams the k-way merge. close() deletes every run file and releases the memory reservation and
 * the ledger.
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

import org.eclipse.rdf4j.common.iteration.CooperativeCancellation;
import org.eclipse.rdf4j.common.order.StatementOrder;
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

final class LmdbDirectAdjacencySpillSortIterator implements RecordIterator {
	private static final String MAX_BYTES_PROPERTY = "rdf4j.lmdb.nativeSort.maxBytes";
	/**
	 * 64 MiB at 32 bytes per row allows 2,097,152 buffered rows before the query ledger's own
	 * limit is applied.
	 */
	private static final long DEFAULT_MAX_BYTES = 64L * 1024L * 1024L;
	private static final int INITIAL_ROWS = 1024;
	/**
	 * Caps how many run files one RunMerger opens at once; compactRuns merges groups until the run
	 * count is at or below this.
	 */
	private static final int MAX_MERGE_FAN_IN = 64;

	/**
	 * Volatile so that requestCancellation, which may run on another thread, forwards to the
	 * current input or sees null once it has been drained or closed.
	 */
	private volatile RecordIterator input;
	private final String indexName;
	private final int[] sortComponents;
	private final int maxRows;
	private final LmdbQueryMemoryManager.QueryLedger memoryLedger;
	private final List<Path> runs = new ArrayList<>();
	/**
	 * Reused for every returned row, so a caller must copy a row before calling next() again.
	 */
	private final long[] output = new long[4];

	private LmdbQueryMemoryManager.Reservation primitiveReservation;
	/**
	 * Rows are packed four longs each in s, p, o, c slot order; sortComponents picks the slots
	 * that are compared.
	 */
	private long[] buffer;
	private int rows;
	private int cursor;
	private RunMerger merger;
	private boolean prepared;
	private int cancellationTick;
	private volatile boolean closed;
	private final RecordCursorCancellation request;
	private NativeLmdbQuerySource.CursorCancellation cancellation;

	LmdbDirectAdjacencySpillSortIterator(RecordIterator input, StatementOrder order) {
		this(input, order, null);
	}

	LmdbDirectAdjacencySpillSortIterator(RecordIterator input, StatementOrder order,
			NativeLmdbQuerySource.CursorCancellation cancellation) {
		this(input, fieldSequence(order), cancellation);
	}

	LmdbDirectAdjacencySpillSortIterator(RecordIterator input, String fieldSequence,
			NativeLmdbQuerySource.CursorCancellation cancellation) {
		this.request = RecordCursorCancellation.active();
		this.cancellation = cancellation == null ? null : cancellation.forWorker();
		this.input = input;
		this.indexName = "direct-" + fieldSequence;
		this.sortComponents = components(fieldSequence);
		this.memoryLedger = LmdbQueryMemoryManager.process().openQuery();
		// The smaller of the property and the ledger limit wins. For example, 64 MiB / 32 gives
		// 2,097,152 rows. The cap of Integer.MAX_VALUE / 4 keeps rows * 4 a valid int array index.
		long byteBudget = Math.min(configuredMaxBytes(), this.memoryLedger.maxBytes());
		long rowCapacity = Math.max(1L, byteBudget / rowBytes());
		this.maxRows = (int) Math.min(Integer.MAX_VALUE / 4L, rowCapacity);
	}

	@Override
	public String getIndexName() {
		return indexName;
	}

	@Override
	public boolean requestCancellation() {
		// Returns false without forwarding when the request object refuses the cancellation.
		if (!request.request()) {
			return false;
		}
		CooperativeCancellation.forward(input);
		return true;
	}

	@Override
	public long[] next() {
		if (closed) {
			return null;
		}
		try {
			// Cancellation is rebound and checked before the possibly long prepare() and again
			// after it, so a request made while draining surfaces before any row is returned.
			enterCancellation();
			prepare();
			checkpointCancellation();
			if (merger != null) {
				long[] row = merger.next();
				if (row == null) {
					finish();
					return null;
				}
				checkpointCancellation();
				System.arraycopy(row, 0, output, 0, 4);
				return output;
			}
			if (cursor >= rows) {
				finish();
				return null;
			}
			System.arraycopy(buffer, cursor++ * 4, output, 0, 4);
			checkpointCancellation();
			return output;
		} catch (IOException e) {
			UncheckedIOException wrapped = new UncheckedIOException(e);
			closePreserving(wrapped);
			throw wrapped;
		} catch (RuntimeException | Error e) {
			closePreserving(e);
			throw e;
		}
	}

	private void prepare() throws IOException {
		if (prepared) {
			return;
		}
		prepared = true;
		// With a tiny budget maxRows may be 1, so the first buffer never exceeds what the budget
		// allows.
		int initialRows = Math.min(INITIAL_ROWS, maxRows);
		reserveInitialPrimitiveMemory(Math.multiplyExact(initialRows, rowBytes()));
		buffer = new long[Math.multiplyExact(initialRows, 4)];
		long[] row;
		while ((row = input.next()) != null) {
			pollCancellation();
			append(row);
		}
		// The field is cleared before close so that closeOwned cannot close the same input a
		// second time.
		RecordIterator exhausted = input;
		input = null;
		exhausted.close();
		checkpointCancellation();

		// No spill happened, so everything fits in memory and next() serves the sorted buffer
		// through cursor.
		if (runs.isEmpty()) {
			sortBuffer();
			return;
		}
		// Leftover buffered rows become the final run, because the merge reads only from files.
		if (rows > 0) {
			spillRun();
		}
		// The sort buffer's reservation is returned before any merge reserves memory. One row's
		// bytes stay, because a reservation released to zero is closed and can no longer grow.
		long bufferBytes = Math.multiplyExact((long) (buffer.length / 4), rowBytes());
		buffer = null;
		primitiveReservation.release(bufferBytes - rowBytes());
		compactRuns();
		buffer = null;
		// Each run needs one head row of 32 bytes and one heap slot of 4 bytes, so 64 runs reserve
		// 2,304 bytes.
		reserveAdditionalPrimitiveMemory(mergerPrimitiveBytes(runs.size()));
		merger = new RunMerger(runs, sortComponents);
	}

	private void append(long[] row) throws IOException {
		// A buffer already at maxRows is written out as a run, which resets rows to 0 before this
		// row is placed.
		if (rows == maxRows) {
			spillRun();
		}
		// Growth doubles the buffer, capped at maxRows, for example 1024 to 2048 rows for 32,768
		// more bytes. If the ledger refuses, the full buffer is spilled and reused at its current
		// size, and this row starts the next run.
		if (rows * 4 == buffer.length) {
			int currentRows = buffer.length / 4;
			int grownRows = (int) Math.min(maxRows, Math.max(currentRows + 1L, currentRows * 2L));
			long additionalBytes = Math.multiplyExact((long) grownRows - currentRows, rowBytes());
			if (!primitiveReservation.tryGrow(additionalBytes)) {
				spillRun();
				System.arraycopy(row, 0, buffer, 0, 4);
				rows = 1;
				return;
			}
			long[] grown = new long[Math.multiplyExact(grownRows, 4)];
			System.arraycopy(buffer, 0, grown, 0, buffer.length);
			buffer = grown;
		}
		System.arraycopy(row, 0, buffer, rows * 4, 4);
		rows++;
	}

	private void spillRun() throws IOException {
		sortBuffer();
		// The path is registered before writing, so close() deletes a partly written run if
		// writing fails.
		Path run = Files.createTempFile("rdf4j-lmdb-adjacency-sort-", ".bin");
		runs.add(run);
		try (var out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(run)))) {
			writeRows(out, buffer, rows);
		}
		rows = 0;
		cursor = 0;
	}

	private void compactRuns() throws IOException {
		while (runs.size() > MAX_MERGE_FAN_IN) {
			// Groups of 64 are merged per pass. For example, 130 runs give groups of 64, 64 and 2,
			// leaving 3 runs, and 200 runs leave 4. A trailing group of one run is carried over
			// unmerged.
			List<Path> compacted = new ArrayList<>((runs.size() + MAX_MERGE_FAN_IN - 1) / MAX_MERGE_FAN_IN);
			try {
				for (int from = 0; from < runs.size(); from += MAX_MERGE_FAN_IN) {
					pollCancellation();
					int to = Math.min(runs.size(), from + MAX_MERGE_FAN_IN);
					List<Path> group = runs.subList(from, to);
					if (group.size() == 1) {
						compacted.add(group.getFirst());
						continue;
					}
					compacted.add(mergeToRun(group));
					for (Path source : group) {
						Files.deleteIfExists(source);
					}
				}
			} catch (IOException | RuntimeException | Error e) {
				runs.addAll(compacted);
				throw e;
			}
			runs.clear();
			runs.addAll(compacted);
		}
	}

	private Path mergeToRun(List<Path> inputs) throws IOException {
		// The merge state is reserved only for the duration of this merge and returned in the
		// finally block, even when the merge fails.
		long primitiveBytes = mergerPrimitiveBytes(inputs.size());
		reserveAdditionalPrimitiveMemory(primitiveBytes);
		Path outputRun = null;
		try {
			outputRun = Files.createTempFile("rdf4j-lmdb-adjacency-merge-", ".bin");
			try (var merged = new RunMerger(inputs, sortComponents);
					var out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(outputRun)))) {
				long[] row;
				while ((row = merged.next()) != null) {
					pollCancellation();
					for (int component = 0; component < 4; component++) {
						out.writeLong(row[component]);
					}
				}
			}
			return outputRun;
		} catch (IOException | RuntimeException | Error e) {
			if (outputRun != null) {
				// A partly written output file is registered so that close() removes it.
				runs.add(outputRun);
			}
			throw e;
		} finally {
			primitiveReservation.release(primitiveBytes);
		}
	}

	/**
	 * Run files hold no header, only four big-endian longs per row in slot order, which is the
	 * layout readHead expects.
	 */
	private void writeRows(DataOutputStream out, long[] source, int rowCount) throws IOException {
		for (int row = 0; row < rowCount; row++) {
			pollCancellation();
			for (int component = 0; component < 4; component++) {
				out.writeLong(source[row * 4 + component]);
			}
		}
	}

	private void reserveInitialPrimitiveMemory(long bytes) {
		// A null reservation means the ledger refused the initial buffer.
		primitiveReservation = memoryLedger.reserve(bytes, null);
		if (primitiveReservation == null) {
			throw new IllegalStateException("Query memory limit refused the adjacency sort buffer");
		}
	}

	private void reserveAdditionalPrimitiveMemory(long bytes) {
		// A request of zero bytes skips the ledger entirely.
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
	 * In-place heapsort: it builds a max-heap, then moves the largest row to the end each step.
	 * This gives ascending order without an extra buffer, but rows that compare equal may be
	 * reordered.
	 */
	private void sortBuffer() {
		for (int parent = rows / 2 - 1; parent >= 0; parent--) {
			pollCancellation();
			siftDownRows(parent, rows);
		}
		for (int end = rows - 1; end > 0; end--) {
			pollCancellation();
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
			// The larger child is chosen so the parent stays at least as large as both children.
			int largest = right < size && compareBufferRows(right, left) > 0 ? right : left;
			if (compareBufferRows(parent, largest) >= 0) {
				return;
			}
			swapRows(parent, largest);
			parent = largest;
		}
	}

	private int compareBufferRows(int left, int right) {
		return compare(buffer, left * 4, buffer, right * 4, sortComponents);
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
	 * Compares lexicographically over the chosen slots, treating ids as unsigned 64-bit values, so
	 * a negative long sorts after every positive one.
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

	/**
	 * The requested field leads, and the remaining fields follow in a fixed order for each case.
	 */
	private static String fieldSequence(StatementOrder order) {
		return switch (order) {
		case S -> "spoc";
		case P -> "psoc";
		case O -> "ospc";
		case C -> "cspo";
		};
	}

	/**
	 * Maps letters to slots, for example "psoc" to [1, 0, 2, 3]. The bitmask seen rejects repeats
	 * such as "sspo", and the length check forces exactly four fields.
	 */
	private static int[] components(String fieldSequence) {
		if (fieldSequence.length() != 4) {
			throw new IllegalArgumentException("statement index must contain four fields: " + fieldSequence);
		}
		var components = new int[4];
		int seen = 0;
		for (int i = 0; i < components.length; i++) {
			int component = switch (fieldSequence.charAt(i)) {
			case 's' -> 0;
			case 'p' -> 1;
			case 'o' -> 2;
			case 'c' -> 3;
			default -> throw new IllegalArgumentException(
					"unknown index field: " + fieldSequence.charAt(i));
			};
			if ((seen & (1 << component)) != 0) {
				throw new IllegalArgumentException("duplicate statement index field: " + fieldSequence);
			}
			seen |= 1 << component;
			components[i] = component;
		}
		return components;
	}

	private static long configuredMaxBytes() {
		String configured = System.getProperty(MAX_BYTES_PROPERTY);
		// A missing, blank, non-numeric, zero or negative value falls back to the default budget.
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

	private void enterCancellation() {
		if (cancellation != null) {
			// Rebinds the cancellation to the thread making this call, since successive calls may
			// come from different workers.
			cancellation = cancellation.forWorker();
		}
		checkpointCancellation();
	}

	private void checkpointCancellation() {
		request.checkpoint(cancellation);
	}

	private void finish() {
		// Exhaustion is sealed before the last checkpoint and close, so a pending cancellation is
		// still checked once at the end.
		request.sealExhaustion();
		checkpointCancellation();
		close();
	}

	private void pollCancellation() {
		if (cancellation != null) {
			cancellation.poll();
		}
		// The cheap poll runs on every row, while the full checkpoint runs once every 1024 polls,
		// because of the mask 1023.
		if ((++cancellationTick & 1023) == 0) {
			checkpointCancellation();
		}
	}

	@Override
	public boolean seekForward(long subj, long pred, long obj, long context) {
		if (!closed) {
			try {
				enterCancellation();
			} catch (RuntimeException | Error e) {
				closePreserving(e);
				throw e;
			}
		}
		return false;
	}

	@Override
	public void close() {
		Throwable failure = closeOwned(null);
		if (failure instanceof Error) {
			throw (Error) failure;
		}
		if (failure != null) {
			throw (RuntimeException) failure;
		}
	}

	private void closePreserving(Throwable primary) {
		// Close failures are attached to the primary exception, and one is rethrown only when the
		// KernelRuntime helper decides it is not the primary.
		KernelRuntime.rethrowCloseFailureIfNotPrimary(closeOwned(primary), primary);
	}

	private Throwable closeOwned(Throwable primary) {
		if (closed) {
			return primary;
		}
		request.close();
		// The iterator is marked closed before releasing anything, so a reentrant or repeated
		// close returns at once. Each later step still runs when an earlier one fails, and every
		// failure after the first is suppressed into the first.
		closed = true;
		Throwable failure = primary;
		RecordIterator owned = input;
		input = null;
		failure = KernelRuntime.closeResource(owned, failure);
		if (merger != null) {
			try {
				merger.close();
			} catch (RuntimeException | Error e) {
				failure = suppress(failure, e);
			}
			merger = null;
		}
		for (Path run : runs) {
			try {
				Files.deleteIfExists(run);
			} catch (IOException e) {
				failure = suppress(failure, new UncheckedIOException(e));
			}
		}
		runs.clear();
		buffer = null;
		rows = 0;
		if (primitiveReservation != null) {
			try {
				primitiveReservation.close();
			} catch (RuntimeException | Error e) {
				failure = suppress(failure, e);
			}
			primitiveReservation = null;
		}
		try {
			memoryLedger.close();
		} catch (RuntimeException | Error e) {
			failure = suppress(failure, e);
		}
		return failure;
	}

	/**
	 * Skips addSuppressed when both are the same object, since Throwable rejects self-suppression.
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
	 * Streams a k-way merge of sorted run files. Heads holds the current row of each run by
	 * ordinal, and heap is a min-heap of run ordinals ordered by those heads.
	 */
	private static final class RunMerger implements AutoCloseable {
		private final DataInputStream[] inputs;
		private final long[] heads;
		private final int[] heap;
		private final int[] sortComponents;
		private final long[] output = new long[4];
		private int heapSize;
		/**
		 * The ordinal whose head was last returned is refilled on the following next() call, so
		 * each run is read one row at a time as rows are requested.
		 */
		private int pending = -1;
		private boolean closed;

		private RunMerger(List<Path> runs, int[] sortComponents) throws IOException {
			this.inputs = new DataInputStream[runs.size()];
			this.heads = new long[Math.multiplyExact(runs.size(), 4)];
			this.heap = new int[runs.size()];
			this.sortComponents = sortComponents;
			try {
				for (int i = 0; i < runs.size(); i++) {
					var input = new DataInputStream(new BufferedInputStream(Files.newInputStream(runs.get(i))));
					inputs[i] = input;
					// An empty run file never enters the heap.
					if (readHead(i)) {
						heap[heapSize] = i;
						siftUp(heapSize++);
					}
				}
			} catch (IOException | RuntimeException | Error e) {
				closePreserving(e);
				throw e;
			}
		}

		private long[] next() throws IOException {
			if (closed) {
				return null;
			}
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
			System.arraycopy(heads, ordinal * 4, output, 0, 4);
			pending = ordinal;
			return output;
		}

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
			int compared = LmdbDirectAdjacencySpillSortIterator
					.compare(heads, leftOrdinal * 4, heads, rightOrdinal * 4, sortComponents);
			// Equal rows are ordered by run ordinal, so the lower-numbered run comes out first.
			return compared != 0 ? compared : Integer.compare(leftOrdinal, rightOrdinal);
		}

		@Override
		public void close() {
			Throwable failure = closeOwned(null);
			if (failure instanceof Error) {
				throw (Error) failure;
			}
			if (failure != null) {
				throw (RuntimeException) failure;
			}
		}

		private void closePreserving(Throwable primary) {
			// The returned value is dropped; any close failure survives only as a suppressed
			// exception on primary.
			closeOwned(primary);
		}

		private Throwable closeOwned(Throwable primary) {
			if (closed) {
				return primary;
			}
			closed = true;
			Throwable failure = primary;
			for (int ordinal = 0; ordinal < inputs.length; ordinal++) {
				DataInputStream input = inputs[ordinal];
				inputs[ordinal] = null;
				if (input == null) {
					continue;
				}
				try {
					input.close();
				} catch (IOException e) {
					failure = suppress(failure, new UncheckedIOException(e));
				}
			}
			// Clearing the heap and pending makes a later next() after close return null.
			heapSize = 0;
			pending = -1;
			return failure;
		}
	}
}
