/*
 * Sorts fixed-width rows of long slots, each tagged with an insertion ordinal, within a byte
 * budget. Rows are buffered in a NativeSortBuffer, and a sorted run is spilled to a temporary file
 * whenever the buffer fills. Runs are merged sixteen at a time: on spill, whenever the newest
 * sixteen share a merge level, and again before output until at most sixteen remain. The remaining
 * runs are then streamed through MergedRunRows. With a row limit, each run keeps only that many
 * rows and a boundary row filters later input. Callers add rows, call sortedRows once, then close
 * to delete the run files.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
final class NativeSpillSort implements AutoCloseable {
	/**
	 * Buffer size for run-file streams, checked in the constructor to lie between 512 and 65536
	 * bytes.
	 */
	final int ioBufferBytes;

	static final String MAX_BYTES_PROPERTY = "rdf4j.lmdb.nativeSort.maxBytes";
	/**
	 * Used when the property is unset or cannot be parsed; 64 MiB.
	 */
	static final long DEFAULT_MAX_BYTES = 64L * 1024L * 1024L;
	/**
	 * Floor on the buffered row count in top-k mode, so retainRows 5 still buffers 64 rows rather
	 * than 10 before each spill.
	 */
	static final int MIN_REDUCE_ROWS = 64;
	/**
	 * Number of runs combined per merge, and the most runs handed to the final MergedRunRows.
	 */
	static final int MERGE_FAN_IN = 16;
	static final AtomicLong SPILL_RUNS = new AtomicLong();
	static final AtomicLong SPILLED_ROWS = new AtomicLong();
	static final AtomicLong DELETED_RUNS = new AtomicLong();
	static final AtomicLong MERGED_RUNS = new AtomicLong();
	static final AtomicLong DELETED_MERGED_RUNS = new AtomicLong();
	final int slotCount;
	final int keyCount;
	final PackedRowComparator comparator;
	/**
	 * Rows buffered before a spill: the smaller of the byte-budget row count and, in top-k mode,
	 * twice retainRows.
	 */
	final int maxRows;
	/**
	 * Negative keeps every row, zero discards all input, and a positive value keeps only that many
	 * leading rows in sort order.
	 */
	final int retainRows;
	final LmdbNativeAttemptMetrics metrics;
	final List<Path> runs = new ArrayList<>();
	/**
	 * Parallel to runs, giving each run's merge level (0 for a spilled buffer) and its row count;
	 * all three lists are kept in the same order.
	 */
	private final List<Integer> runLevels = new ArrayList<>();
	private final List<Long> runCounts = new ArrayList<>();
	private Runnable cancellationPoll;
	private boolean closed;
	long spilledRows;
	int peakRunCount;
	NativeSortBuffer buffer;
	/**
	 * In top-k mode, the largest row still worth keeping, with boundaryOrdinal as the tie-breaker;
	 * null until a spill writes exactly retainRows rows.
	 */
	long[] boundary;
	long boundaryOrdinal;
	boolean finished;

	NativeSpillSort(int slotCount, PackedRowComparator comparator) {
		this(slotCount, slotCount, comparator, -1, LmdbNativeAttemptMetrics.direct());
	}

	NativeSpillSort(int slotCount, PackedRowComparator comparator, LmdbNativeAttemptMetrics metrics) {
		this(slotCount, slotCount, comparator, -1, metrics);
	}

	NativeSpillSort(int slotCount, PackedRowComparator comparator, int retainRows,
			LmdbNativeAttemptMetrics metrics) {
		this(slotCount, slotCount, comparator, retainRows, metrics);
	}

	NativeSpillSort(int slotCount, int keyCount, PackedRowComparator comparator) {
		this(slotCount, keyCount, comparator, -1, LmdbNativeAttemptMetrics.direct());
	}

	NativeSpillSort(int slotCount, int keyCount, PackedRowComparator comparator, LmdbNativeAttemptMetrics metrics) {
		this(slotCount, keyCount, comparator, -1, metrics);
	}

	NativeSpillSort(int slotCount, int keyCount, PackedRowComparator comparator, int retainRows,
			LmdbNativeAttemptMetrics metrics) {
		this(slotCount, keyCount, comparator, retainRows, metrics, configuredMaxBytes());
	}

	NativeSpillSort(int slotCount, int keyCount, PackedRowComparator comparator, int retainRows,
			LmdbNativeAttemptMetrics metrics, long configured) {
		this(slotCount, keyCount, comparator, retainRows, metrics, configured, null);
	}

	NativeSpillSort(int slotCount, int keyCount, PackedRowComparator comparator, int retainRows,
			LmdbNativeAttemptMetrics metrics, long configured, Runnable cancellationPoll) {
		this(slotCount, keyCount, comparator, retainRows, metrics, configured, cancellationPoll, 65_536);
	}

	NativeSpillSort(int slotCount, int keyCount, PackedRowComparator comparator, int retainRows,
			LmdbNativeAttemptMetrics metrics, long configured, Runnable cancellationPoll, int ioBufferBytes) {
		if (ioBufferBytes < 512 || ioBufferBytes > 65_536) {
			throw new IllegalArgumentException("Invalid spill I/O buffer");
		}
		this.ioBufferBytes = ioBufferBytes;
		if (cancellationPoll == null) {
			NativeCancellationToken token = new NativeCancellationToken();
			cancellationPoll = () -> token.check();
		}
		this.cancellationPoll = cancellationPoll;
		if (slotCount < 0 || configured < 1 || retainRows < -1) {
			throw new IllegalArgumentException("Invalid native sort dimensions or budget");
		}
		if (keyCount < 0 || keyCount > slotCount) {
			throw new IllegalArgumentException("keyCount must be between zero and slotCount");
		}
		this.slotCount = slotCount;
		this.keyCount = keyCount;
		this.comparator = comparator;
		this.retainRows = retainRows;
		this.metrics = metrics;
		// Estimated bytes per buffered row: two copies of slotCount+1 longs plus one more long, at
		// least 32. With 3 slots that is 2*4*8+8 = 72, so the 64 MiB default allows 67108864/72 =
		// 932067 rows.
		long rowBytes = Math.max(32L, 2L * (slotCount + 1L) * Long.BYTES + Long.BYTES);
		// Caps the row count so that rows*slotCount stays within the largest Java array size.
		long arrayRows = ((long) Integer.MAX_VALUE - 8) / Math.max(1, slotCount);
		long configuredRows = Math.max(1L, Math.min(arrayRows, configured / rowBytes));
		// In top-k mode, retainRows 100 gives 200 rows and retainRows 10 gives the floor of 64.
		long reduceRows = retainRows < 0 ? Integer.MAX_VALUE
				: Math.max(MIN_REDUCE_ROWS, Math.min(Integer.MAX_VALUE, 2L * retainRows));
		this.maxRows = (int) Math.min(configuredRows, reduceRows);
		this.buffer = new NativeSortBuffer(slotCount, Math.min(1024, maxRows), metrics, maxRows);
		buffer.cancellationPoll(this.cancellationPoll);
	}

	void add(long[] row, long ordinal) throws IOException {
		if (closed || finished) {
			throw new IllegalStateException("Native sort is not accepting rows");
		}
		// A limit of zero keeps nothing, so rows are dropped without buffering.
		if (retainRows == 0) {
			return;
		}
		// Spilling before the append keeps the buffer at or below maxRows.
		if (buffer.size >= maxRows) {
			spillRun();
		}
		if (retainRows >= 0) {
			buffer.recordTopKCandidate();
			// Once a boundary exists, a row that sorts after it, or ties with it and arrived no
			// earlier, cannot be among the first retainRows rows.
			if (isOutsideBoundary(row, ordinal)) {
				return;
			}
		}
		buffer.append(row, ordinal);
	}

	void cancellationPoll(Runnable poll) {
		if (poll != null) {
			cancellationPoll = poll;
			buffer.cancellationPoll(poll);
		}
	}

	NativeSortedRows sortedRows() throws IOException {
		if (closed || finished) {
			throw new IllegalStateException("Native sort already finished or closed");
		}
		finished = true;
		// Nothing was spilled, so the buffer is sorted in memory and no files are involved.
		if (runs.isEmpty()) {
			return buffer.sortedRows(comparator);
		}
		if (buffer.size > 0) {
			spillRun();
		}
		// Merges the newest sixteen runs into one until at most sixteen remain; with 20 runs, a
		// single merge leaves 5.
		while (runs.size() > MERGE_FAN_IN) {
			mergeRuns(runs.size() - MERGE_FAN_IN, MERGE_FAN_IN, 64);
		}
		buffer.close();
		return new MergedRunRows(slotCount, keyCount, comparator, List.copyOf(runs), ioBufferBytes, cancellationPoll);
	}

	private void spillRun() throws IOException {
		try (var phase = NativeExecutionPhaseEvent.startNested("spill", buffer.diagnosticCancellation)) {
			spillRunUnmeasured();
			if (cancellationPoll != null) {
				cancellationPoll.run();
			}
			phase.complete();
		}
	}

	private void spillRunUnmeasured() throws IOException {
		if (buffer.size == 0) {
			return;
		}
		// Only row indexes are sorted, and rows are written in that order. In top-k mode at most
		// retainRows are written, since later rows cannot reach the result.
		int[] order = buffer.sortedOrder(comparator);
		int writtenRows = retainRows < 0 ? order.length : Math.min(order.length, retainRows);
		Path path = Files.createTempFile("rdf4j-lmdb-native-sort-", ".run");
		boolean complete = false;
		try {
			try (DataOutputStream out = new DataOutputStream(
					new BufferedOutputStream(Files.newOutputStream(path), ioBufferBytes))) {
				// Level-0 layout: a header of slotCount, keyCount and row count, then each row's
				// ordinal and key slots, then a second section with each row's non-key slots in
				// the same order.
				out.writeInt(slotCount);
				out.writeInt(keyCount);
				out.writeInt(writtenRows);
				for (int position = 0; position < writtenRows; position++) {
					poll(position);
					int row = order[position];
					out.writeLong(buffer.ordinals[row]);
					int offset = row * slotCount;
					for (int slot = 0; slot < keyCount; slot++) {
						out.writeLong(buffer.rows[offset + slot]);
					}
				}
				for (int position = 0; position < writtenRows; position++) {
					poll(position);
					int offset = order[position] * slotCount;
					for (int slot = keyCount; slot < slotCount; slot++) {
						out.writeLong(buffer.rows[offset + slot]);
					}
				}
			}
			complete = true;
		}
		finally {
			// A partial file is deleted, so only complete runs are ever listed.
			if (!complete) {
				Files.deleteIfExists(path);
			}
		}
		runs.add(path);
		runLevels.add(0);
		runCounts.add((long) writtenRows);
		peakRunCount = Math.max(peakRunCount, runs.size());
		spilledRows = Math.addExact(spilledRows, writtenRows);
		// A run cut to exactly retainRows rows shows that its last row bounds the answer;
		// updateBoundary keeps the smaller of that row and any earlier boundary.
		if (retainRows >= 0 && writtenRows == retainRows) {
			updateBoundary(order[writtenRows - 1]);
		}
		metrics.recordNativeSpill(writtenRows);
		buffer.close();
		// A fresh buffer replaces the spilled one so that add can continue.
		buffer = new NativeSortBuffer(slotCount, Math.min(1024, maxRows), metrics, maxRows);
		buffer.cancellationPoll(cancellationPoll);
		// Merges the newest sixteen runs whenever they all share a level, and repeats because the
		// new run may complete a group one level up. Sixteen level-0 spills become one level-1
		// run, and sixteen level-1 runs become a level-2 run.
		while (runs.size() >= MERGE_FAN_IN) {
			int end = runs.size();
			int level = runLevels.get(end - 1);
			boolean sameLevel = true;
			for (int i = end - MERGE_FAN_IN; i < end - 1; i++) {
				if (runLevels.get(i) != level) {
					sameLevel = false;
					break;
				}
			}
			if (!sameLevel) {
				break;
			}
			mergeRuns(end - MERGE_FAN_IN, MERGE_FAN_IN, level + 1);
		}
	}

	private void mergeRuns(int from, int count, int level) throws IOException {
		// The output row count is the sum of the input counts, capped at retainRows in top-k mode;
		// addExact throws on overflow instead of wrapping.
		long rows = 0;
		for (int i = from; i < from + count; i++) {
			rows = Math.addExact(rows, runCounts.get(i));
		}
		if (retainRows >= 0) {
			rows = Math.min(rows, retainRows);
		}
		List<Path> inputs = List.copyOf(runs.subList(from, from + count));
		Path output = Files.createTempFile("rdf4j-lmdb-native-sort-", ".run");
		boolean complete = false;
		try {
			try (MergedRunRows merge = new MergedRunRows(slotCount, keyCount, comparator, inputs, ioBufferBytes,
					cancellationPoll);
					DataOutputStream out = new DataOutputStream(
							new BufferedOutputStream(Files.newOutputStream(output), ioBufferBytes))) {
				// Merged runs start with a marker int before the header and use a long row count.
				// They store each row's ordinal followed by all its slots together, not in two
				// sections.
				out.writeInt(0x8e180001);
				out.writeInt(slotCount);
				out.writeInt(keyCount);
				out.writeLong(rows);
				long[] row = new long[slotCount];
				for (long i = 0; i < rows; i++) {
					poll(i);
					// Fewer rows than the counts promised means an input run is short, and the
					// merge fails.
					if (!merge.next(row)) {
						throw new EOFException("Short native sort merge");
					}
					out.writeLong(merge.lastOrdinal);
					for (int column = 0; column < slotCount; column++) {
						out.writeLong(row[column]);
					}
				}
				merge.complete();
			}
			complete = true;
		}
		finally {
			if (!complete) {
				Files.deleteIfExists(output);
			}
		}
		// The inputs are replaced in all three lists by one run at the same index, so run order is
		// kept.
		runs.subList(from, from + count).clear();
		runLevels.subList(from, from + count).clear();
		runCounts.subList(from, from + count).clear();
		runs.add(from, output);
		runLevels.add(from, level);
		runCounts.add(from, rows);
		MERGED_RUNS.incrementAndGet();
	}

	/**
	 * Runs the cancellation poll at positions 0, 1024, 2048 and so on, which keeps the per-row
	 * cost low.
	 */
	private void poll(long position) {
		if (cancellationPoll != null && (position & 1023L) == 0L) {
			cancellationPoll.run();
		}
	}

	private boolean isOutsideBoundary(long[] row, long ordinal) {
		if (boundary == null) {
			return false;
		}
		// Equal rows are ordered by ordinal, so the row added earlier wins a tie.
		int compared = comparator.compare(row, 0, boundary, 0);
		return compared > 0 || compared == 0 && ordinal >= boundaryOrdinal;
	}

	private void updateBoundary(int row) {
		long ordinal = buffer.ordinals[row];
		// The boundary only tightens: a candidate that is not strictly before the current boundary
		// is ignored.
		if (boundary != null) {
			int compared = comparator.compare(buffer.rows, row * slotCount, boundary, 0);
			if (compared > 0 || compared == 0 && ordinal >= boundaryOrdinal) {
				return;
			}
		}
		else {
			boundary = new long[slotCount];
		}
		buffer.copyRow(row, boundary);
		boundaryOrdinal = ordinal;
	}

	@Override
	public void close() {
		// Repeated calls do nothing. Run files are deleted best effort, with delete failures
		// ignored, and each deletion is counted by whether the run was spilled or merged.
		if (closed) {
			return;
		}
		closed = true;
		buffer.close();
		for (int i = 0; i < runs.size(); i++) {
			try {
				if (Files.deleteIfExists(runs.get(i))) {
					(runLevels.get(i) == 0 ? DELETED_RUNS : DELETED_MERGED_RUNS).incrementAndGet();
				}
			}
			catch (@SuppressWarnings("unused") IOException ignored) {
			}
		}
		runs.clear();
		runLevels.clear();
		runCounts.clear();
		boundary = null;
	}

	/**
	 * Reads the budget from the system property. Values that cannot be parsed fall back to 64 MiB,
	 * and values below 16 are raised to 16.
	 */
	static long configuredMaxBytes() {
		String configured = System.getProperty(MAX_BYTES_PROPERTY);
		if (configured == null) {
			return DEFAULT_MAX_BYTES;
		}
		try {
			return Math.max(16L, Long.parseLong(configured));
		}
		catch (@SuppressWarnings("unused") NumberFormatException ignored) {
			return DEFAULT_MAX_BYTES;
		}
	}
}
