/*
 * Sorts row ranges of a flat long array by building a permutation of absolute row indices, which
 * is kept as a memory run or used to write the rows to a run file. Merge rebuilds one ordered
 * stream from a memory run and any number of run files: each source holds its current row in a
 * min-heap ordered by unsigned comparison in the field order, and the smallest is emitted and
 * advanced. With distinct set, rows equal to the previous emitted row are counted rather than
 * returned.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

/**
 * Primitive long-row radix sorting and fixed-width spill runs.
 *
 * <p>
 * Rows are stored as four longs. Radix scattering is stable, so sorting by the fields from last to first in the given
 * field order yields lexicographic order. Run files contain only sorted fixed-width rows; spill writers and run
 * readers use direct ByteBuffers, and merges compare rows by the given field order.
 */
final class LmdbSortedRuns {

	static final int ROW_LONGS = 4;
	static final int ROW_BYTES = ROW_LONGS * Long.BYTES;
	private static final int WRITE_BUFFER_BYTES = 1024 * 1024;
	private static final int READ_BUFFER_BYTES = 256 * 1024;

	private LmdbSortedRuns() {
	}

	static record Runs(List<Path> files, MemoryRun memory) {

		/**
		 * List.copyOf takes an unmodifiable snapshot, so later additions to the collector's lists
		 * do not change these runs.
		 */
		Runs {
			files = List.copyOf(files);
		}
	}

	/** One sorted contiguous row range, represented by a permutation without copying it. */
	static record MemoryRun(long[] rows, int[] order) {
	}

	/**
	 * The rows array is referenced, not copied, so it must stay unchanged while the memory run is
	 * merged.
	 */
	static MemoryRun sortInMemory(long[] rows, int from, int to, int[] fieldOrder) {
		return new MemoryRun(rows, sortedOrder(rows, from, to, fieldOrder));
	}

	static void sortAndSpill(long[] rows, int from, int to, int[] fieldOrder, Path file) throws IOException {
		int n = to - from;
		int[] order = sortedOrder(rows, from, to, fieldOrder);
		ByteBuffer out = ByteBuffer.allocateDirect(WRITE_BUFFER_BYTES);
		try (FileChannel channel = FileChannel.open(file, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
				StandardOpenOption.TRUNCATE_EXISTING)) {
			for (int i = 0; i < n; i++) {
				// A flush happens before the buffer can no longer take a full 32-byte row.
				if (out.remaining() < ROW_BYTES) {
					drain(out, channel);
				}
				int base = ROW_LONGS * order[i];
				out.putLong(rows[base]).putLong(rows[base + 1]).putLong(rows[base + 2])
						.putLong(rows[base + 3]);
			}
			// The last partial buffer is written here; an empty range still creates an empty file.
			drain(out, channel);
		}
	}

	private static int[] sortedOrder(long[] rows, int from, int to, int[] fieldOrder) {
		int n = to - from;
		int[] order = new int[n];
		for (int i = 0; i < n; i++) {
			// Indices are absolute (from + i), so both memory and file output index rows directly.
			order[i] = from + i;
		}
		if (n > 1) {
			int[] scratchOrder = new int[n];
			long[] values = new long[n];
			long[] scratchValues = new long[n];
			int[] counts = new int[256];
			int[] offsets = new int[256];
			// Passes run from the last field in the order to the first; with order {2,0,1,3} they
			// sort fields 3, 1, 0, 2, leaving field 2 primary. This reads four entries of
			// fieldOrder.
			for (int f = ROW_LONGS - 1; f >= 0; f--) {
				int field = fieldOrder[f];
				for (int i = 0; i < n; i++) {
					// The values are rebuilt from the current permutation before each pass so they
					// line up with order entry by entry.
					values[i] = rows[ROW_LONGS * order[i] + field];
				}
				LeadingFieldSorters.lsdRadixSort(order, values, n, scratchOrder, scratchValues, counts, offsets);
			}
		}
		return order;
	}

	private static void drain(ByteBuffer out, FileChannel channel) throws IOException {
		out.flip();
		// A single channel write may write only part of the buffer, so writing repeats until it is
		// empty.
		while (out.hasRemaining()) {
			channel.write(out);
		}
		out.clear();
	}

	static final class Merge implements Closeable {

		private final int[] fieldOrder;
		private final boolean distinct;
		private final Source[] heap;
		private int size;
		private final long[] previous = new long[ROW_LONGS];
		private boolean hasPrevious;
		private long duplicates;

		Merge(List<Path> files, int[] fieldOrder, boolean distinct) throws IOException {
			this(new Runs(files, null), fieldOrder, distinct);
		}

		Merge(Runs runs, int[] fieldOrder, boolean distinct) throws IOException {
			this.fieldOrder = fieldOrder;
			this.distinct = distinct;
			// The heap has room for every source, but sources without rows are closed and never
			// added.
			heap = new Source[runs.files().size() + (runs.memory() == null ? 0 : 1)];
			try {
				if (runs.memory() != null) {
					add(new MemorySource(runs.memory()));
				}
				for (Path file : runs.files()) {
					add(new FileSource(file));
				}
			} catch (IOException | RuntimeException | Error failure) {
				// Sources already in the heap are closed before the error is rethrown.
				close();
				throw failure;
			}
		}

		private void add(Source source) throws IOException {
			boolean hasRow;
			try {
				hasRow = source.next();
			} catch (IOException | RuntimeException | Error failure) {
				try {
					source.close();
				} catch (IOException e) {
					failure.addSuppressed(e);
				}
				throw failure;
			}
			if (hasRow) {
				heap[size] = source;
				siftUp(size++);
			} else {
				source.close();
			}
		}

		boolean next(long[] row) throws IOException {
			while (size > 0) {
				Source top = heap[0];
				// The row is copied before advancing, because next overwrites the source's row
				// array.
				System.arraycopy(top.row, 0, row, 0, ROW_LONGS);
				if (top.next()) {
					siftDown(0);
				} else {
					top.close();
					// An exhausted source is replaced by the last heap entry, which then sifts
					// down.
					heap[0] = heap[--size];
					heap[size] = null;
					if (size > 0) {
						siftDown(0);
					}
				}
				// All four longs are compared; with a field order covering all four fields, equal
				// rows arrive one after another, so checking only the previous row catches every
				// repeat.
				if (!distinct || !hasPrevious
						|| previous[0] != row[0] || previous[1] != row[1] || previous[2] != row[2]
						|| previous[3] != row[3]) {
					System.arraycopy(row, 0, previous, 0, ROW_LONGS);
					hasPrevious = true;
					return true;
				}
				duplicates++;
			}
			return false;
		}

		long duplicates() {
			return duplicates;
		}

		private int compare(Source a, Source b) {
			for (int field : fieldOrder) {
				// Unsigned comparison: -1L sorts after Long.MAX_VALUE.
				int c = Long.compareUnsigned(a.row[field], b.row[field]);
				if (c != 0) {
					return c;
				}
			}
			return 0;
		}

		private void siftUp(int i) {
			while (i > 0) {
				int parent = (i - 1) >>> 1;
				if (compare(heap[i], heap[parent]) >= 0) {
					break;
				}
				swap(i, parent);
				i = parent;
			}
		}

		private void siftDown(int i) {
			for (;;) {
				int left = 2 * i + 1;
				if (left >= size) {
					break;
				}
				// The smaller child is chosen, and ties go to the left child.
				int child = left + 1 < size
						&& compare(heap[left + 1], heap[left]) < 0 ? left + 1 : left;
				if (compare(heap[child], heap[i]) >= 0) {
					break;
				}
				swap(i, child);
				i = child;
			}
		}

		private void swap(int a, int b) {
			Source t = heap[a];
			heap[a] = heap[b];
			heap[b] = t;
		}

		@Override
		public void close() throws IOException {
			IOException failure = null;
			// Exhausted sources were already closed in next, so only live heap entries remain
			// here.
			for (int i = 0; i < size; i++) {
				try {
					heap[i].close();
				} catch (IOException e) {
					if (failure == null) {
						failure = e;
					} else {
						failure.addSuppressed(e);
					}
				}
				heap[i] = null;
			}
			size = 0;
			if (failure != null) {
				throw failure;
			}
		}
	}

	private abstract static class Source implements Closeable {

		final long[] row = new long[ROW_LONGS];

		abstract boolean next() throws IOException;
	}

	private static final class MemorySource extends Source {

		private final long[] rows;
		private final int[] order;
		private int next;

		MemorySource(MemoryRun run) {
			rows = run.rows();
			order = run.order();
		}

		@Override
		boolean next() {
			if (next == order.length) {
				return false;
			}
			System.arraycopy(rows, ROW_LONGS * order[next++], row, 0, ROW_LONGS);
			return true;
		}

		@Override
		public void close() {
		}
	}

	private static final class FileSource extends Source {

		private final FileChannel channel;
		private final ByteBuffer buffer = ByteBuffer.allocateDirect(READ_BUFFER_BYTES);

		FileSource(Path file) throws IOException {
			channel = FileChannel.open(file, StandardOpenOption.READ);
			// An empty limit makes the first next call read from the channel.
			buffer.limit(0);
		}

		@Override
		boolean next() throws IOException {
			if (buffer.remaining() < ROW_BYTES) {
				buffer.compact();
				// Reading repeats until at least one whole row is buffered or the channel reaches
				// its end.
				while (buffer.position() < ROW_BYTES && channel.read(buffer) >= 0) {
				}
				buffer.flip();
				if (buffer.remaining() < ROW_BYTES) {
					// Leftover bytes fewer than 32 at end of file mean the file length is not a
					// multiple of the row size.
					if (buffer.hasRemaining()) {
						throw new IOException("Truncated sorted run file");
					}
					return false;
				}
			}
			row[0] = buffer.getLong();
			row[1] = buffer.getLong();
			row[2] = buffer.getLong();
			row[3] = buffer.getLong();
			return true;
		}

		@Override
		public void close() throws IOException {
			channel.close();
		}
	}
}
