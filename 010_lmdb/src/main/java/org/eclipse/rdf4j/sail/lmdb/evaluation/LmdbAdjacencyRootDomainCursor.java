/*
 * Merges one adjacency plane per predicate into a single ascending stream of distinct root ids,
 * subjects or objects depending on bySubject. Each plane reads its roots from one of two cursors,
 * takes them in windows of (root, multiplicity) pairs, and keeps its head root in its own fields.
 * A binary min-heap of plane indexes, ordered by unsigned root and then predicate, picks the
 * smallest head. Each advance call gathers every plane at that root, summing their multiplicities
 * and counting them. The open methods return null rather than a cursor whenever any predicate
 * lacks a usable adjacency, and close the probe and every plane they already opened before doing
 * so.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.Arrays;

import org.eclipse.rdf4j.sail.lmdb.LmdbPrefixRunCursor;
import org.eclipse.rdf4j.sail.lmdb.LmdbPrefixRunPlan;
import org.eclipse.rdf4j.sail.lmdb.ValueIds;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelQueryCancelledException;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

final class LmdbAdjacencyRootDomainCursor implements AutoCloseable {
	/**
	 * Passed as all four value arguments when planning and opening the predicate prefix runs.
	 */
	private static final long UNKNOWN = -1L;
	/**
	 * Each plane buffers up to this many pairs, so its cursor is asked to refill once per 256
	 * roots.
	 */
	private static final int ROOT_WINDOW_SIZE = 256;

	/**
	 * Fills up to maximum pairs into both arrays from index 0 and returns how many were written;
	 * advancePlane treats a return of 0 as the end of the plane.
	 */
	private interface PlaneRootCursor extends AutoCloseable {
		int fillRootCounts(long[] roots, long[] multiplicities, int maximum);

		@Override
		void close();
	}

	/**
	 * Hands the whole refill to the key-run cursor in one bulk copy, so cancellation is checked on
	 * both sides of it, and each copied root is counted as both visited and decoded.
	 */
	private static final class KeyPlaneRootCursor implements PlaneRootCursor {
		private final NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor cursor;
		private final LmdbAdjacencyOptimizationTelemetry telemetry;
		private final NativeCancellationToken cancellation;

		private KeyPlaneRootCursor(NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor cursor,
				LmdbAdjacencyOptimizationTelemetry telemetry, NativeCancellationToken cancellation) {
			this.cursor = cursor;
			this.telemetry = telemetry;
			this.cancellation = cancellation;
		}

		@Override
		public int fillRootCounts(long[] roots, long[] multiplicities, int maximum) {
			cancellation.check();
			int copied = cursor.fillRootCounts(roots, 0, multiplicities, 0, maximum);
			cancellation.check();
			if (telemetry != null) {
				telemetry.rootsVisited(copied);
				telemetry.rootIdsDecoded(copied);
			}
			return copied;
		}

		@Override
		public void close() {
			cursor.close();
		}
	}

	/**
	 * Reads adjacency pages row by row, drops rows whose root term kind the filter rejects, and
	 * folds adjacent rows with equal roots into one pair.
	 */
	private static final class PagePlaneRootCursor implements PlaneRootCursor {
		private final NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor pages;
		private final LmdbNativeTermKindFilter filter;
		private final LmdbAdjacencyOptimizationTelemetry telemetry;
		private final NativeCancellationToken cancellation;
		private int pollTick;
		private int rowIndex;
		private int rowCount;
		private boolean pageReady;
		/**
		 * True when the page header showed one term kind for all rows and the filter accepted it,
		 * so rows skip the per-row filter.
		 */
		private boolean pageUniformAccepted;
		/**
		 * One-row look-ahead: the row read past a run of equal roots waits here for the next entry
		 * or the next call.
		 */
		private boolean buffered;
		private long bufferedRoot;
		private long bufferedMultiplicity;

		private PagePlaneRootCursor(NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor pages,
				LmdbNativeTermKindFilter filter, LmdbAdjacencyOptimizationTelemetry telemetry,
				NativeCancellationToken cancellation) {
			this.pages = pages;
			this.filter = filter;
			this.telemetry = telemetry;
			this.cancellation = cancellation;
		}

		@Override
		public int fillRootCounts(long[] roots, long[] multiplicities, int maximum) {
			cancellation.check();
			int copied = 0;
			while (copied < maximum && (buffered || nextAcceptedRow())) {
				// Example: accepted rows (5,2), (5,3), (9,1) give the pair (5,5), and (9,1) stays
				// buffered for the next entry.
				long root = bufferedRoot;
				long multiplicity = bufferedMultiplicity;
				// Cleared so nextAcceptedRow reads a fresh row instead of returning this one
				// again.
				buffered = false;
				// consecutive rows with the same root are folded into one entry
				while (nextAcceptedRow() && bufferedRoot == root) {
					// addExact throws ArithmeticException instead of wrapping when the summed
					// counts overflow a long.
					multiplicity = Math.addExact(multiplicity, bufferedMultiplicity);
					buffered = false;
				}
				roots[copied] = root;
				multiplicities[copied++] = multiplicity;
				if (telemetry != null) {
					telemetry.rootsVisited(1L);
				}
			}
			return copied;
		}

		/**
		 * Leaves the next accepted row in the buffered fields and returns true, or returns false
		 * once pages run out; an already buffered row is returned without reading further.
		 */
		private boolean nextAcceptedRow() {
			if (buffered) {
				return true;
			}
			while (true) {
				// Per-row polling uses a running counter, while the stricter check is kept for
				// page boundaries.
				cancellation.poll(pollTick++);
				// A new page is needed before the first row and after the last row of the current
				// page; a page with zero rows falls through to the next one.
				if (!pageReady || rowIndex == rowCount) {
					if (!advancePage()) {
						return false;
					}
				}
				long root = pages.rowAt(rowIndex);
				long multiplicity = pages.rowQuadCount(rowIndex++);
				if (telemetry != null) {
					telemetry.rootIdDecoded();
				}
				// Rejected rows are skipped without ending the loop, so a call can read many rows
				// before returning one.
				if (pageUniformAccepted || filter.accepts(ValueIds.termKind(root))) {
					bufferedRoot = root;
					bufferedMultiplicity = multiplicity;
					buffered = true;
					return true;
				}
			}
		}

		/**
		 * Moves to the next page not rejected by its header and resets the row position; returns
		 * false when no page is left.
		 */
		private boolean advancePage() {
			while (pages.advance()) {
				cancellation.check();
				if (telemetry != null) {
					telemetry.pageVisited();
				}
				rowIndex = 0;
				rowCount = pages.rowCount();
				boolean uniform = pages.uniformRowTermKind();
				if (telemetry != null) {
					telemetry.rootKindHeader(uniform);
				}
				// Reset on every page so an earlier page's acceptance never carries over.
				pageUniformAccepted = false;
				if (uniform) {
					// On a uniform page the first row stands for all of them, so one filter test
					// accepts or skips the whole page.
					long representative = pages.firstRow();
					if (telemetry != null) {
						telemetry.rootIdDecoded();
					}
					if (!filter.accepts(ValueIds.termKind(representative))) {
						if (telemetry != null) {
							telemetry.headerRejectedPage();
						}
						continue;
					}
					pageUniformAccepted = true;
				}
				pageReady = true;
				return true;
			}
			cancellation.check();
			return false;
		}

		@Override
		public void close() {
			pages.close();
		}
	}

	/**
	 * One predicate's adjacency, its cursor and its window; root and multiplicity hold the head
	 * pair and are valid only after advancePlane returned true.
	 */
	private static final class Plane implements AutoCloseable {
		final long predicate;
		final NativeLmdbQuerySource.NativeAdjacency adjacency;
		final PlaneRootCursor cursor;
		final long[] roots = new long[ROOT_WINDOW_SIZE];
		final long[] multiplicities = new long[ROOT_WINDOW_SIZE];
		int windowIndex;
		int windowSize;
		long root;
		long multiplicity;

		private Plane(long predicate, NativeLmdbQuerySource.NativeAdjacency adjacency, PlaneRootCursor cursor) {
			this.predicate = predicate;
			this.adjacency = adjacency;
			this.cursor = cursor;
		}

		/**
		 * Closes the cursor, then the adjacency even if the first close failed; the first failure
		 * is thrown with the second suppressed onto it.
		 */
		@Override
		public void close() {
			Throwable failure = null;
			try {
				cursor.close();
			} catch (RuntimeException | Error problem) {
				failure = problem;
			}
			try {
				adjacency.close();
			} catch (RuntimeException | Error problem) {
				if (failure == null) {
					failure = problem;
				} else if (failure != problem) {
					failure.addSuppressed(problem);
				}
			}
			if (failure instanceof Error) {
				throw (Error) failure;
			}
			if (failure != null) {
				throw (RuntimeException) failure;
			}
		}
	}

	private final NativeLmdbQuerySource.NativeProbe probe;
	private final NativeCancellationToken cancellation;
	private final Plane[] planes;
	/**
	 * Plane indexes in min-heap order under compare; only the first heapSize slots are live, and
	 * exhausted planes are dropped.
	 */
	private final int[] heap;
	private int heapSize;
	/**
	 * Number of planes that held the current root, reported by predicateCount.
	 */
	private int activeSize;
	private long root;
	private long quadMultiplicity;
	private boolean closed;
	private int pollTick;

	/**
	 * Loads each plane's first pair and pushes only planes that have one, so empty planes never
	 * enter the heap.
	 */
	private LmdbAdjacencyRootDomainCursor(NativeLmdbQuerySource.NativeProbe probe, Plane[] planes,
			NativeCancellationToken cancellation) {
		this.probe = probe;
		this.cancellation = cancellation;
		this.planes = planes;
		heap = new int[planes.length];
		for (int i = 0; i < planes.length; i++) {
			cancellation.poll(i);
			if (advancePlane(i)) {
				push(i);
			}
		}
	}

	static LmdbAdjacencyRootDomainCursor open(NativeLmdbQuerySource source, boolean bySubject) throws IOException {
		return open(source, bySubject, NativeCancellationToken.forSource(source));
	}

	static LmdbAdjacencyRootDomainCursor open(NativeLmdbQuerySource source, boolean bySubject,
			NativeCancellationToken cancellation) throws IOException {
		return open(source, bySubject, false, 0, false, 0, null, null, cancellation);
	}

	static LmdbAdjacencyRootDomainCursor open(NativeLmdbQuerySource source, boolean bySubject,
			LmdbNativeTermKindFilter rootKindFilter, LmdbAdjacencyOptimizationTelemetry telemetry) throws IOException {
		return open(source, bySubject, rootKindFilter, telemetry, NativeCancellationToken.forSource(source));
	}

	static LmdbAdjacencyRootDomainCursor open(NativeLmdbQuerySource source, boolean bySubject,
			LmdbNativeTermKindFilter rootKindFilter, LmdbAdjacencyOptimizationTelemetry telemetry,
			NativeCancellationToken cancellation) throws IOException {
		return open(source, bySubject, false, 0, false, 0, rootKindFilter, telemetry, cancellation);
	}

	static LmdbAdjacencyRootDomainCursor open(NativeLmdbQuerySource source, boolean bySubject,
			boolean hasLower, long lowerExclusive, boolean hasUpper, long upperExclusive) throws IOException {
		return open(source, bySubject, hasLower, lowerExclusive, hasUpper, upperExclusive,
				NativeCancellationToken.forSource(source));
	}

	static LmdbAdjacencyRootDomainCursor open(NativeLmdbQuerySource source, boolean bySubject,
			boolean hasLower, long lowerExclusive, boolean hasUpper, long upperExclusive,
			NativeCancellationToken cancellation) throws IOException {
		return open(source, bySubject, hasLower, lowerExclusive, hasUpper, upperExclusive, null, null, cancellation);
	}

	/**
	 * The page cursor is chosen only when a filter is given and neither bound is set; otherwise,
	 * or when openPageCursor returns null, a key-run cursor over the ordinal range is used.
	 */
	private static LmdbAdjacencyRootDomainCursor open(NativeLmdbQuerySource source, boolean bySubject,
			boolean hasLower, long lowerExclusive, boolean hasUpper, long upperExclusive,
			LmdbNativeTermKindFilter rootKindFilter, LmdbAdjacencyOptimizationTelemetry telemetry,
			NativeCancellationToken cancellation) throws IOException {
		cancellation.check();
		long[] predicates = predicateCatalog(source, cancellation);
		if (predicates == null) {
			return null;
		}
		NativeLmdbQuerySource.NativeProbe probe = source.newProbe();
		Plane[] opened = new Plane[predicates.length];
		int count = 0;
		NativeLmdbQuerySource.NativeAdjacency pending = null;
		try {
			for (long predicate : predicates) {
				cancellation.check();
				if (telemetry != null) {
					telemetry.planeVisited();
				}
				NativeLmdbQuerySource.NativeAdjacency adjacency = probe.adjacency(predicate, bySubject);
				if (adjacency == null || !adjacency.supportsKeyEnumeration()
						|| !adjacency.keysImplyNonEmptyRuns()) {
					closeAdjacency(adjacency);
					closePlanes(opened, count, null);
					probe.close();
					return null;
				}
				// Tracks the adjacency not yet owned by a Plane, so the catch block closes it
				// exactly once.
				pending = adjacency;
				PlaneRootCursor cursor = null;
				if (rootKindFilter != null && !hasLower && !hasUpper) {
					NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor pages = adjacency.openPageCursor();
					if (pages != null) {
						cursor = new PagePlaneRootCursor(pages, rootKindFilter, telemetry, cancellation);
					}
				}
				if (cursor == null) {
					long from = hasLower ? adjacency.lowerBoundKeyOrdinal(lowerExclusive) : 0L;
					// Without bounds the ordinal range runs from 0 to keyCount.
					long to = hasUpper ? adjacency.lowerBoundKeyOrdinal(upperExclusive) : adjacency.keyCount();
					NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor keyRuns =
							adjacency.openKeyRunCursor(from, to);
					if (keyRuns != null) {
						cursor = new KeyPlaneRootCursor(keyRuns, telemetry, cancellation);
					}
				}
				if (cursor == null) {
					// Cleared before the explicit close so a failure there does not make the catch
					// block close it again.
					pending = null;
					adjacency.close();
					closePlanes(opened, count, null);
					probe.close();
					return null;
				}
				opened[count++] = new Plane(predicate, adjacency, cursor);
				pending = null;
			}
			if (telemetry != null) {
				telemetry.mergeWidth(count);
			}
			return new LmdbAdjacencyRootDomainCursor(probe, Arrays.copyOf(opened, count), cancellation);
		} catch (IOException | RuntimeException | Error failure) {
			// Close failures from an adjacency not yet in a plane, the opened planes and the probe
			// are chained onto the original failure. If that chaining yields a different throwable, that one is thrown instead.
			Throwable retained = KernelRuntime.closeResource(pending, failure);
			for (int index = 0; index < count; index++) {
				retained = KernelRuntime.closeResource(opened[index], retained);
			}
			retained = KernelRuntime.closeResource(probe, retained);
			if (retained != failure) {
				NativeContextClosingIteration.throwFailure(retained);
			}
			// A cancellation carrying suppressed close failures goes to rethrowCloseFailure
			// instead of being rethrown as is.
			if (failure instanceof KernelQueryCancelledException
					&& failure.getSuppressed().length != 0) {
				KernelRuntime.rethrowCloseFailure(failure);
			}
			throw failure;
		}
	}

	static long[] predicateCatalog(NativeLmdbQuerySource source) throws IOException {
		return predicateCatalog(source, NativeCancellationToken.forSource(source));
	}

	/**
	 * Lists predicate ids from the prefix runs on component 1, or returns null when no
	 * adjacency-backed plan or cursor is available.
	 */
	static long[] predicateCatalog(NativeLmdbQuerySource source, NativeCancellationToken cancellation)
			throws IOException {
		cancellation.check();
		LmdbPrefixRunPlan plan = source.prefixRunPlan(new int[] { 1 }, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN);
		if (plan == null || !plan.usesAdjacency()) {
			return null;
		}
		long[] predicates = new long[32];
		int size = 0;
		try (LmdbPrefixRunCursor cursor =
				source.prefixRuns(plan, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, false)) {
			if (cursor == null) {
				return null;
			}
			while (cursor.next()) {
				cancellation.poll(size);
				if (size == predicates.length) {
					// The array doubles when full: the 33rd predicate grows it from 32 to 64
					// slots, and the result is trimmed to size.
					predicates = Arrays.copyOf(predicates, size << 1);
				}
				predicates[size++] = cursor.prefixValue(1);
			}
		}
		cancellation.check();
		return Arrays.copyOf(predicates, size);
	}

	/**
	 * Takes the smallest head root and folds in every plane whose head equals it. Example: heads
	 * A=7 (2), B=7 (3), C=9 (1) give root 7, multiplicity 5, predicateCount 2, and the next call
	 * gives 9.
	 */
	boolean advance() {
		cancellation.check();
		if (heapSize == 0) {
			return false;
		}
		root = planes[heap[0]].root;
		quadMultiplicity = 0L;
		activeSize = 0;
		// drain every plane currently positioned at the smallest root
		do {
			cancellation.poll(pollTick++);
			int plane = heap[0];
			activeSize++;
			quadMultiplicity = Math.addExact(quadMultiplicity, planes[plane].multiplicity);
			// Each drained plane moves to its next pair and sinks from the top, or leaves the heap
			// when exhausted, so the next smallest head rises to index 0.
			if (advancePlane(plane)) {
				replaceRoot(plane);
			} else {
				removeRoot();
			}
		} while (heapSize > 0 && planes[heap[0]].root == root);
		return true;
	}

	long root() {
		return root;
	}

	long quadMultiplicity() {
		return quadMultiplicity;
	}

	/**
	 * Counts only the planes that held the current root, not all opened planes.
	 */
	int predicateCount() {
		return activeSize;
	}

	/**
	 * Refills the window once it is consumed; the first call on a plane finds index and size both
	 * 0 and loads the first window.
	 */
	private boolean advancePlane(int index) {
		Plane plane = planes[index];
		while (plane.windowIndex == plane.windowSize) {
			plane.windowSize = plane.cursor.fillRootCounts(plane.roots, plane.multiplicities, ROOT_WINDOW_SIZE);
			plane.windowIndex = 0;
			if (plane.windowSize == 0) {
				return false;
			}
		}
		plane.root = plane.roots[plane.windowIndex];
		plane.multiplicity = plane.multiplicities[plane.windowIndex++];
		return true;
	}

	/**
	 * Sift-up with parent (position - 1) / 2; the heap array has one slot per plane, and each
	 * plane is pushed at most once.
	 */
	private void push(int plane) {
		int position = heapSize++;
		while (position > 0) {
			int parent = (position - 1) >>> 1;
			if (compare(heap[parent], plane) <= 0) {
				break;
			}
			heap[position] = heap[parent];
			position = parent;
		}
		heap[position] = plane;
	}

	/**
	 * Moves the last entry into the vacated top slot and sinks it.
	 */
	private void removeRoot() {
		int replacement = heap[--heapSize];
		if (heapSize > 0) {
			replaceRoot(replacement);
		}
	}

	/**
	 * Sinks the given plane from the top, swapping with the smaller child until neither child is
	 * smaller.
	 */
	private void replaceRoot(int plane) {
		int position = 0;
		while (true) {
			int left = position * 2 + 1;
			if (left >= heapSize) {
				break;
			}
			int right = left + 1;
			int child = right < heapSize && compare(heap[right], heap[left]) < 0 ? right : left;
			if (compare(plane, heap[child]) <= 0) {
				break;
			}
			heap[position] = heap[child];
			position = child;
		}
		heap[position] = plane;
	}

	private int compare(int left, int right) {
		// Unsigned comparison sorts ids with the high bit set after all others; ties fall back to
		// the predicate so heap order is deterministic.
		int rootComparison = Long.compareUnsigned(planes[left].root, planes[right].root);
		return rootComparison != 0 ? rootComparison
				: Long.compareUnsigned(planes[left].predicate, planes[right].predicate);
	}

	@Override
	public void close() {
		// Repeated calls do nothing, so closing twice does not close native resources twice.
		if (closed) {
			return;
		}
		closed = true;
		Throwable failure = null;
		try {
			closePlanes(planes, planes.length, null);
		} catch (RuntimeException | Error problem) {
			failure = problem;
		}
		try {
			probe.close();
		} catch (RuntimeException | Error problem) {
			if (failure == null) {
				failure = problem;
			} else if (failure != problem) {
				failure.addSuppressed(problem);
			}
		}
		if (failure instanceof Error) {
			throw (Error) failure;
		}
		if (failure != null) {
			// Runtime failures from the planes or probe are wrapped, while Errors are rethrown
			// unchanged.
			throw new IllegalStateException("could not close adjacency root-domain cursor", failure);
		}
	}

	private static void closeAdjacency(NativeLmdbQuerySource.NativeAdjacency adjacency) {
		if (adjacency != null) {
			adjacency.close();
		}
	}

	/**
	 * Attempts to close each of the first count planes. With a null primary the first failure is
	 * thrown and later ones are suppressed onto it; with a primary, failures are attached to it
	 * and nothing is thrown.
	 */
	private static void closePlanes(Plane[] planes, int count, Throwable primary) {
		Throwable failure = primary;
		for (int i = 0; i < count; i++) {
			try {
				planes[i].close();
			} catch (RuntimeException | Error problem) {
				if (failure == null) {
					failure = problem;
				} else if (failure != problem) {
					failure.addSuppressed(problem);
				}
			}
		}
		if (primary == null) {
			if (failure instanceof Error) {
				throw (Error) failure;
			}
			if (failure != null) {
				throw (RuntimeException) failure;
			}
		}
	}
}
