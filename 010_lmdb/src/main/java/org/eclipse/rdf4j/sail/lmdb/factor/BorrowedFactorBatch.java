package org.eclipse.rdf4j.sail.lmdb.factor;

import java.util.Arrays;

/**
 * Lanes of neighbor runs borrowed from an adjacency source without copying them: a lane is either a slice of a heap
 * array or a run of the source, named by its handle. A {@link Cursor} reads a lane in windows of fibers, each fiber a
 * neighbor value with the number of adjacent edges that carry it; the weights of a lane sum up to its
 * {@link #count(int) count}.
 */
public final class BorrowedFactorBatch {

	/** The owner of the borrowed runs; lanes of source runs are read through it. */
	public interface Source extends AutoCloseable {

		/**
		 * Copies up to {@code maximum} fibers of the run from the flat edge offset and returns how many were copied.
		 */
		int copyFibers(long runHandle, long offset, int maximum, long[] values, long[] weights);

		@Override
		void close();
	}

	private final Source source;
	private long[][] heapValues;
	private int[] heapOffsets;
	private long[] handles;
	private long[] counts;
	private int lanes;
	private long generation;

	public BorrowedFactorBatch(Source source, int lanes) {
		this.source = source;
		reset(lanes);
	}

	public Source source() {
		return source;
	}

	/** Unbinds every lane and makes room for the given number; readers bound before see a new generation. */
	public void reset(int lanes) {
		int capacity = Math.max(1, lanes);
		if (heapValues == null || heapValues.length < capacity) {
			heapValues = new long[capacity][];
			heapOffsets = new int[capacity];
			handles = new long[capacity];
			counts = new long[capacity];
		} else {
			Arrays.fill(heapValues, null);
			Arrays.fill(counts, 0L);
			Arrays.fill(handles, 0L);
		}
		this.lanes = capacity;
		generation++;
	}

	public long generation() {
		return generation;
	}

	/** Binds a lane to a run of the source; kind, page address and first row describe where the run lies. */
	public void bindNative(int lane, byte kind, long address, long runHandle, int firstLocalRow, long count) {
		heapValues[lane] = null;
		handles[lane] = runHandle;
		counts[lane] = count;
	}

	/** Binds a lane to {@code length} values of a heap array from {@code offset}. */
	public void bindHeap(int lane, long[] values, int offset, int length) {
		heapValues[lane] = values;
		heapOffsets[lane] = offset;
		handles[lane] = 0L;
		counts[lane] = length;
	}

	public void copyLaneFrom(int lane, BorrowedFactorBatch other, int otherLane) {
		heapValues[lane] = other.heapValues[otherLane];
		heapOffsets[lane] = other.heapOffsets[otherLane];
		handles[lane] = other.handles[otherLane];
		counts[lane] = other.counts[otherLane];
	}

	/** The number of edges of a lane, the sum of its fiber weights. */
	public long count(int lane) {
		return counts[lane];
	}

	/** The edge count of every lane. */
	public long[] exactCounts() {
		return Arrays.copyOf(counts, lanes);
	}

	/** A cursor over this batch, bound to lane 0. */
	public Cursor cursor(int window) {
		Cursor cursor = new Cursor(window);
		cursor.bind(this, 0);
		return cursor;
	}

	private int copy(int lane, long offset, int maximum, long[] values, long[] weights) {
		long[] heap = heapValues[lane];
		if (heap == null) {
			return source.copyFibers(handles[lane], offset, maximum, values, weights);
		}
		int at = heapOffsets[lane] + (int) offset;
		int end = heapOffsets[lane] + (int) counts[lane];
		int out = 0;
		while (at < end && out < maximum) {
			long value = heap[at];
			int start = at++;
			while (at < end && heap[at] == value) {
				at++;
			}
			values[out] = value;
			weights[out++] = at - start;
		}
		return out;
	}

	/** Reads one lane at a time, in windows of fibers or fiber by fiber. */
	public static final class Cursor implements AutoCloseable {

		private final long[] values;
		private final long[] weights;
		private BorrowedFactorBatch batch;
		private int lane;
		private long offset;
		private int size;
		private int at;

		Cursor(int window) {
			values = new long[Math.max(1, window)];
			weights = new long[values.length];
		}

		public void bind(BorrowedFactorBatch batch, int lane) {
			this.batch = batch;
			bind(lane);
		}

		/** Starts over on a lane of the batch bound last. */
		public void bind(int lane) {
			this.lane = lane;
			offset = 0L;
			size = 0;
			at = 0;
		}

		/** Reads the next window and returns its number of fibers, 0 at the end of the lane. */
		public int nextWindow() {
			if (batch == null || offset >= batch.count(lane)) {
				size = 0;
				return 0;
			}
			size = batch.copy(lane, offset, values.length, values, weights);
			for (int i = 0; i < size; i++) {
				offset += weights[i];
			}
			at = size;
			return size;
		}

		public int windowStart() {
			return 0;
		}

		public long[] windowValues() {
			return values;
		}

		public long[] windowWeights() {
			return weights;
		}

		/** Moves to the next fiber; false at the end of the lane. */
		public boolean next() {
			if (at + 1 < size) {
				at++;
				return true;
			}
			if (nextWindow() == 0) {
				return false;
			}
			at = 0;
			return true;
		}

		public long value() {
			return values[at];
		}

		public long weight() {
			return weights[at];
		}

		@Override
		public void close() {
			batch = null;
			size = 0;
		}
	}
}
