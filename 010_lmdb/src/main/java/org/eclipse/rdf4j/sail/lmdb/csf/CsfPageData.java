/*
 * Holds a growable three-level block in parallel arrays: rows, each with a run of fibres (one
 * neighbour each), each fibre with a run of context ids. The start arrays index into the next
 * level and keep a closing sentinel, so rowFiberStarts[rowCount] equals fiberCount and
 * fiberContextStarts[fiberCount] equals quadCount. Data enters row by row, either through
 * beginRow, appendPair and endRow, or whole rows through appendRow and appendRowsFrom. Each path
 * checks that rows are strictly unsigned ascending. View gives a zero-copy window over a row range
 * or a fibre range inside one row, and materialize or rowSlice copy such a window into a fresh
 * block.
 */
package org.eclipse.rdf4j.sail.lmdb.csf;

import java.util.Arrays;

/**
 * Scratch-backed logical CSF block. Parent directories have one more entry than the child directory; quad ids are
 * ordered by row fibre and then by context, both unsigned.
 */
final class CsfPageData {
	/**
	 * Reusable view over a contiguous row range or a fibre range within one row of a page.
	 */
	static final class View {
		/**
		 * Window offsets into the source arrays. Index methods add them to view-relative indexes.
		 */
		private CsfPageData source;
		private int rowFrom;
		private int fiberFrom;
		private int contextFrom;
		/**
		 * rowCount, fiberCount and quadCount are the sizes of this window, not of the source
		 * block.
		 */
		int rowCount;
		int fiberCount;
		int quadCount;

		void whole(CsfPageData page) {
			rows(page, 0, page.rowCount);
		}

		/**
		 * endRow is exclusive. The sentinel entries make endRow == page.rowCount legal, and an
		 * empty range gives zero counts.
		 */
		void rows(CsfPageData page, int firstRow, int endRow) {
			if (page == null || firstRow < 0 || endRow < firstRow || endRow > page.rowCount) {
				throw new IllegalArgumentException("invalid CSF row view");
			}
			source = page;
			rowFrom = firstRow;
			rowCount = endRow - firstRow;
			fiberFrom = page.rowFiberStarts[firstRow];
			int fiberEnd = page.rowFiberStarts[endRow];
			fiberCount = fiberEnd - fiberFrom;
			contextFrom = page.fiberContextStarts[fiberFrom];
			quadCount = page.fiberContextStarts[fiberEnd] - contextFrom;
		}

		/**
		 * endContextInLast is exclusive within the last fibre. For fibres of 3, 2 and 4 contexts,
		 * firstFiber 0, endFiber 2, firstContext 1 and endContextInLast 2 give 2 + 2 = 4 quads.
		 */
		void rowFibers(CsfPageData page, int row, int firstFiber, int endFiber, int firstContext,
				int endContextInLast) {
			if (page == null || row < 0 || row >= page.rowCount || firstFiber < 0 || endFiber <= firstFiber
					|| endFiber > page.rowFiberCounts[row]) {
				throw new IllegalArgumentException("invalid CSF row-fibre view");
			}
			int firstSourceFiber = page.rowFiberStarts[row] + firstFiber;
			int endSourceFiber = page.rowFiberStarts[row] + endFiber;
			int firstCount = page.fiberContextCounts[firstSourceFiber];
			int lastCount = page.fiberContextCounts[endSourceFiber - 1];
			// When the window has only one fibre, both context bounds apply to it, so they must
			// leave at least one context.
			if (firstContext < 0 || firstContext >= firstCount || endContextInLast <= 0
					|| endContextInLast > lastCount
					|| firstSourceFiber == endSourceFiber - 1 && firstContext >= endContextInLast) {
				throw new IllegalArgumentException("invalid CSF context view");
			}
			source = page;
			rowFrom = row;
			rowCount = 1;
			fiberFrom = firstSourceFiber;
			fiberCount = endSourceFiber - firstSourceFiber;
			contextFrom = page.fiberContextStarts[firstSourceFiber] + firstContext;
			int contextEnd = page.fiberContextStarts[endSourceFiber - 1] + endContextInLast;
			quadCount = contextEnd - contextFrom;
		}

		boolean isEmpty() {
			return rowCount == 0;
		}

		long row(int index) {
			checkIndex(index, rowCount, "row");
			return source.rows[rowFrom + index];
		}

		int rowFiberStart(int index) {
			checkIndex(index, rowCount, "row");
			// Returns an offset relative to the window's first fibre. Index 0 is forced to 0
			// because a fibre window may start partway through its row.
			return index == 0 ? 0 : source.rowFiberStarts[rowFrom + index] - fiberFrom;
		}

		int rowFiberCount(int index) {
			checkIndex(index, rowCount, "row");
			// A one-row window may cover only part of its row's fibres and contexts, so it reports
			// its own totals instead of the source row's counts.
			return rowCount == 1 ? fiberCount : source.rowFiberCounts[rowFrom + index];
		}

		int rowQuadCount(int index) {
			checkIndex(index, rowCount, "row");
			return rowCount == 1 ? quadCount : source.rowQuadCounts[rowFrom + index];
		}

		long neighbor(int index) {
			checkIndex(index, fiberCount, "fiber");
			return source.neighbors[fiberFrom + index];
		}

		int fiberContextStart(int index) {
			checkIndex(index, fiberCount, "fiber");
			return index == 0 ? 0 : source.fiberContextStarts[fiberFrom + index] - contextFrom;
		}

		/**
		 * The first and last fibres are clipped to the window's context bounds, while inner fibres
		 * keep their full source counts.
		 */
		int fiberContextCount(int index) {
			checkIndex(index, fiberCount, "fiber");
			int from = index == 0 ? contextFrom : source.fiberContextStarts[fiberFrom + index];
			int to = index == fiberCount - 1 ? contextFrom + quadCount
					: source.fiberContextStarts[fiberFrom + index + 1];
			return to - from;
		}

		long context(int index) {
			checkIndex(index, quadCount, "context");
			return source.contexts[contextFrom + index];
		}

		/**
		 * Copies the view into independently owned scratch.
		 */
		CsfPageData materialize() {
			// Each row is rebuilt through appendRow, which rechecks neighbour and context order.
			// Fibre starts are rebased so that the row's first context is 0.
			CsfPageData result = new CsfPageData();
			for (int row = 0; row < rowCount; row++) {
				int firstFiber = rowFiberStart(row);
				int fibers = rowFiberCount(row);
				int firstContext = fiberContextStart(firstFiber);
				int contexts = rowQuadCount(row);
				long[] fiberNeighbours = new long[fibers];
				int[] fiberStarts = new int[fibers];
				int[] fiberCounts = new int[fibers];
				long[] contextIds = new long[contexts];
				for (int fiber = 0; fiber < fibers; fiber++) {
					fiberNeighbours[fiber] = neighbor(firstFiber + fiber);
					fiberStarts[fiber] = fiberContextStart(firstFiber + fiber) - firstContext;
					fiberCounts[fiber] = fiberContextCount(firstFiber + fiber);
				}
				for (int context = 0; context < contexts; context++) {
					contextIds[context] = context(firstContext + context);
				}
				result.appendRow(row(row), fiberNeighbours, fiberStarts, fiberCounts, contextIds, fibers, contexts);
			}
			return result;
		}

		/**
		 * Every accessor checks the view-relative index against the window size, so reads never
		 * wander into rows outside the window.
		 */
		private static void checkIndex(int index, int bound, String name) {
			if (index < 0 || index >= bound) {
				throw new IndexOutOfBoundsException(name + " index " + index + " of " + bound);
			}
		}
	}

	/**
	 * Start arrays have one extra slot for the closing sentinel, and ensureRows and ensureFibers
	 * keep that extra slot when growing.
	 */
	long[] rows = new long[16];
	int[] rowFiberStarts = new int[17];
	int[] rowFiberCounts = new int[16];
	int[] rowQuadCounts = new int[16];
	long[] neighbors = new long[32];
	int[] fiberContextStarts = new int[33];
	int[] fiberContextCounts = new int[32];
	long[] contexts = new long[64];

	int rowCount;
	int fiberCount;
	int quadCount;
	/**
	 * True between beginRow and endRow. It blocks a second beginRow and any whole-row append while
	 * a row is being built.
	 */
	private boolean rowOpen;

	boolean isEmpty() {
		return rowCount == 0;
	}

	/**
	 * Only the counters and the index-0 sentinels are reset, and old array contents stay but are
	 * no longer reachable.
	 */
	void clear() {
		rowCount = fiberCount = quadCount = 0;
		rowOpen = false;
		rowFiberStarts[0] = 0;
		fiberContextStarts[0] = 0;
	}

	void beginRow(long row) {
		if (rowOpen) {
			throw new IllegalStateException("previous CSF scratch row has not ended");
		}
		if (rowCount > 0 && Long.compareUnsigned(rows[rowCount - 1], row) >= 0) {
			throw new IllegalStateException("page rows must be strictly unsigned ascending");
		}
		ensureRows(rowCount + 1);
		rows[rowCount] = row;
		rowFiberStarts[rowCount] = fiberCount;
		rowFiberCounts[rowCount] = 0;
		rowQuadCounts[rowCount] = 0;
		rowOpen = true;
	}

	/**
	 * Neighbour and context order is not checked here, unlike in appendRow. The first pair of each
	 * row needs newFiber true, because contexts are counted against the latest fibre.
	 */
	void appendPair(long neighbor, long context, boolean newFiber) {
		if (!rowOpen) {
			throw new IllegalStateException("pair outside a CSF scratch row");
		}
		if (newFiber) {
			ensureFibers(fiberCount + 1);
			neighbors[fiberCount] = neighbor;
			fiberContextStarts[fiberCount] = quadCount;
			fiberContextCounts[fiberCount] = 0;
			fiberCount++;
			rowFiberCounts[rowCount]++;
		}
		ensureContexts(quadCount + 1);
		contexts[quadCount++] = context;
		fiberContextCounts[fiberCount - 1]++;
		rowQuadCounts[rowCount]++;
	}

	void endRow() {
		if (!rowOpen) {
			throw new IllegalStateException("no open CSF scratch row");
		}
		// Rejects an empty row so that every stored row has at least one fibre and one context.
		if (rowFiberCounts[rowCount] == 0 || rowQuadCounts[rowCount] == 0) {
			throw new IllegalStateException(
					"a CSF row must contain at least one fibre and one context membership");
		}
		// rowCount is incremented before the sentinels are written, so the next row's start
		// entries close this row.
		rowCount++;
		rowFiberStarts[rowCount] = fiberCount;
		fiberContextStarts[fiberCount] = quadCount;
		rowOpen = false;
	}

	/**
	 * rowFiberStarts and rowFiberCounts here are the caller's per-fibre arrays, which shadow the
	 * fields, so the fields are written through this.
	 */
	void appendRow(long row, long[] rowNeighbors, int[] rowFiberStarts, int[] rowFiberCounts, long[] rowContexts,
			int fiberCount, int contextCount) {
		if (rowOpen) {
			throw new IllegalStateException("cannot append a complete row while a scratch row is open");
		}
		if (fiberCount <= 0 || contextCount <= 0) {
			throw new IllegalArgumentException("a CSF row must contain at least one fibre and one context membership");
		}
		if (rowCount > 0 && Long.compareUnsigned(this.rows[rowCount - 1], row) >= 0) {
			throw new IllegalStateException("page rows must be strictly unsigned ascending");
		}
		ensureRows(rowCount + 1);
		// All three capacities are reserved before any write, so a failed order check later leaves
		// the arrays large enough but the row half copied.
		ensureFibers(this.fiberCount + fiberCount);
		ensureContexts(quadCount + contextCount);
		int rowIndex = rowCount++;
		rows[rowIndex] = row;
		this.rowFiberStarts[rowIndex] = this.fiberCount;
		this.rowFiberCounts[rowIndex] = fiberCount;
		rowQuadCounts[rowIndex] = contextCount;
		for (int fiber = 0; fiber < fiberCount; fiber++) {
			long neighbor = rowNeighbors[fiber];
			// Neighbours must be strictly ascending across the row's fibres, and contexts strictly
			// ascending within each fibre, both compared unsigned.
			if (fiber > 0 && Long.compareUnsigned(rowNeighbors[fiber - 1], neighbor) >= 0) {
				throw new IllegalStateException("row neighbours must be strictly unsigned ascending");
			}
			int destination = this.fiberCount++;
			neighbors[destination] = neighbor;
			fiberContextStarts[destination] = quadCount;
			int perFiber = rowFiberCounts[fiber];
			if (perFiber <= 0) {
				throw new IllegalStateException("context fibre must not be empty");
			}
			fiberContextCounts[destination] = perFiber;
			int sourceStart = rowFiberStarts[fiber];
			for (int context = 0; context < perFiber; context++) {
				long contextId = rowContexts[sourceStart + context];
				if (context > 0 && Long.compareUnsigned(rowContexts[sourceStart + context - 1], contextId) >= 0) {
					throw new IllegalStateException("contexts must be strictly unsigned ascending within a fibre");
				}
				contexts[quadCount++] = contextId;
			}
		}
		this.rowFiberStarts[rowCount] = this.fiberCount;
		fiberContextStarts[this.fiberCount] = quadCount;
	}

	/**
	 * endRow is exclusive. An empty slice returns before the self-append check, so an empty slice
	 * of this block is accepted.
	 */
	void appendRowsFrom(CsfPageData source, int fromRow, int endRow) {
		if (fromRow < 0 || endRow < fromRow || endRow > source.rowCount) {
			throw new IllegalArgumentException("invalid row slice");
		}
		if (fromRow == endRow) {
			return;
		}
		if (source == this) {
			throw new IllegalArgumentException("a CSF page cannot append a row slice from itself");
		}
		// Only the first copied row is compared with this block's last row, because the copied
		// rows already keep their order in the source.
		if (rowCount > 0 && Long.compareUnsigned(rows[rowCount - 1], source.rows[fromRow]) >= 0) {
			throw new IllegalStateException("page rows must be strictly unsigned ascending");
		}

		int rowsToCopy = endRow - fromRow;
		int sourceFiberStart = source.rowFiberStarts[fromRow];
		int sourceFiberEnd = source.rowFiberStarts[endRow];
		int fibersToCopy = sourceFiberEnd - sourceFiberStart;
		int sourceContextStart = source.fiberContextStarts[sourceFiberStart];
		int sourceContextEnd = source.fiberContextStarts[sourceFiberEnd];
		int contextsToCopy = sourceContextEnd - sourceContextStart;
		int rowDestination = rowCount;
		int fiberDestination = fiberCount;
		int contextDestination = quadCount;

		ensureRows(Math.addExact(rowCount, rowsToCopy));
		ensureFibers(Math.addExact(fiberCount, fibersToCopy));
		ensureContexts(Math.addExact(quadCount, contextsToCopy));
		System.arraycopy(source.rows, fromRow, rows, rowDestination, rowsToCopy);
		System.arraycopy(source.rowFiberCounts, fromRow, rowFiberCounts, rowDestination, rowsToCopy);
		System.arraycopy(source.rowQuadCounts, fromRow, rowQuadCounts, rowDestination, rowsToCopy);
		// Start offsets are rebased onto this block. For example, source fibre starts 10 and 13
		// with sourceFiberStart 10, appended at fiberDestination 4, become 4 and 7.
		for (int row = 0; row < rowsToCopy; row++) {
			rowFiberStarts[rowDestination + row] =
					fiberDestination + source.rowFiberStarts[fromRow + row] - sourceFiberStart;
		}
		System.arraycopy(source.neighbors, sourceFiberStart, neighbors, fiberDestination, fibersToCopy);
		System.arraycopy(source.fiberContextCounts, sourceFiberStart, fiberContextCounts, fiberDestination,
				fibersToCopy);
		for (int fiber = 0; fiber < fibersToCopy; fiber++) {
			fiberContextStarts[fiberDestination + fiber] =
					contextDestination + source.fiberContextStarts[sourceFiberStart + fiber] - sourceContextStart;
		}
		System.arraycopy(source.contexts, sourceContextStart, contexts, contextDestination, contextsToCopy);
		rowCount += rowsToCopy;
		fiberCount += fibersToCopy;
		quadCount += contextsToCopy;
		// Copying leaves the sentinels unset, so they are rewritten after the counts move.
		rowFiberStarts[rowCount] = fiberCount;
		fiberContextStarts[fiberCount] = quadCount;
	}

	/**
	 * firstContextInLastFiber bounds the first fibre of the slice and endContextInLastFiber the
	 * last one. With a single fibre, both bound that one fibre.
	 */
	CsfPageData rowSlice(int row, int firstFiber, int endFiber, int firstContextInLastFiber,
			int endContextInLastFiber) {
		if (row < 0 || row >= rowCount || firstFiber < 0 || endFiber <= firstFiber
				|| endFiber > rowFiberCounts[row]) {
			throw new IllegalArgumentException("invalid row fibre slice");
		}
		int sourceFiberStart = rowFiberStarts[row];
		int fibers = endFiber - firstFiber;
		long[] neighbours = new long[fibers];
		int[] fiberStarts = new int[fibers];
		int[] fiberCounts = new int[fibers];
		int contextCount = 0;
		for (int fiber = 0; fiber < fibers; fiber++) {
			int sourceFiber = sourceFiberStart + firstFiber + fiber;
			neighbours[fiber] = neighbors[sourceFiber];
			int sourceCount = fiberContextCounts[sourceFiber];
			int first = 0;
			int end = sourceCount;
			if (fiber == 0) {
				first = firstContextInLastFiber;
			}
			if (fiber == fibers - 1) {
				end = endContextInLastFiber;
			}
			// first >= end rejects a slice that would leave a fibre with no contexts.
			if (first < 0 || end > sourceCount || first >= end) {
				throw new IllegalArgumentException("invalid context slice within fibre");
			}
			fiberStarts[fiber] = contextCount;
			fiberCounts[fiber] = end - first;
			contextCount += end - first;
		}
		// A second pass copies each fibre's context run in one arraycopy, using the same bounds
		// that the first pass checked.
		long[] contextIds = new long[contextCount];
		int destination = 0;
		for (int fiber = 0; fiber < fibers; fiber++) {
			int sourceFiber = sourceFiberStart + firstFiber + fiber;
			int first = fiber == 0 ? firstContextInLastFiber : 0;
			int end = fiber == fibers - 1 ? endContextInLastFiber : fiberContextCounts[sourceFiber];
			int from = fiberContextStarts[sourceFiber] + first;
			int length = end - first;
			System.arraycopy(contexts, from, contextIds, destination, length);
			destination += length;
		}
		CsfPageData result = new CsfPageData();
		result.appendRow(rows[row], neighbours, fiberStarts, fiberCounts, contextIds, fibers, contextCount);
		return result;
	}


	/**
	 * Estimates memory as 64 bytes plus 24 per row, 24 per fibre and 8 per quad. For example, 2
	 * rows, 3 fibres and 5 quads give 64 + 48 + 72 + 40 = 224.
	 */
	long roughBytes() {
		return 64L + rowCount * 24L + fiberCount * 24L + quadCount * 8;
	}

	private void ensureRows(int required) {
		if (required <= rows.length) {
			return;
		}
		int newSize = grow(rows.length, required);
		rows = Arrays.copyOf(rows, newSize);
		rowFiberStarts = Arrays.copyOf(rowFiberStarts, newSize + 1);
		rowFiberCounts = Arrays.copyOf(rowFiberCounts, newSize);
		rowQuadCounts = Arrays.copyOf(rowQuadCounts, newSize);
	}

	private void ensureFibers(int required) {
		if (required <= neighbors.length) {
			return;
		}
		int newSize = grow(neighbors.length, required);
		neighbors = Arrays.copyOf(neighbors, newSize);
		fiberContextStarts = Arrays.copyOf(fiberContextStarts, newSize + 1);
		fiberContextCounts = Arrays.copyOf(fiberContextCounts, newSize);
	}

	private void ensureContexts(int required) {
		if (required > contexts.length) {
			contexts = Arrays.copyOf(contexts, grow(contexts.length, required));
		}
	}

	/**
	 * Grows by half plus 8 until the size fits, starting from at least 8. For example, current 16
	 * and required 17 give max(17, 32) = 32.
	 */
	private static int grow(int current, int required) {
		int size = Math.max(8, current);
		while (size < required) {
			size = Math.max(required, size + (size >>> 1) + 8);
		}
		return size;
	}
}
