/*
 * Merges the adjacency planes of every predicate into one stream of distinct root ids in unsigned
 * ascending order. For each root it reports the summed quad multiplicity and how many planes
 * contained it. open reads the predicate catalog and opens one adjacency per predicate. It wraps
 * each adjacency in a page cursor or a key-run cursor, and returns null if any plane cannot be
 * enumerated. Each plane refills a 256-entry window, and a binary min-heap of plane indices drives
 * a k-way merge in advance. Callers call advance, read root, quadMultiplicity and predicateCount,
 * and must close to release the planes and the probe.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.Arrays;

import org.eclipse.rdf4j.sail.lmdb.LmdbPrefixRunCursor;
import org.eclipse.rdf4j.sail.lmdb.LmdbPrefixRunPlan;
import org.eclipse.rdf4j.sail.lmdb.ValueIds;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelQueryCancelledException;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

/**
 * Lazily unions the roots of all adjacency predicate planes into distinct roots.
 */
final class LmdbAdjacencyRootDomainCursor implements AutoCloseable {
	/**
	 * Passed for all four bound components of the prefix-run plan, so no component is fixed.
	 */
	private static final long UNKNOWN = -1L;
	/**
	 * Capacity of each plane's root and multiplicity window; advancePlane refills a window only
	 * after it is fully drained.
	 */
	private static final int ROOT_WINDOW_SIZE = 256;

	/**
	 * Fills up to maximum root/multiplicity pairs from index 0 and returns how many were written;
	 * advancePlane treats a return of 0 as the plane being exhausted.
	 */
	private interface PlaneRootCursor extends AutoCloseable {
		int fillRootCounts(long[] roots, long[] multiplicities, int maximum);

		@Override
		void close();
	}

	/**
	 * Delegates straight to the native key-run cursor, checking cancellation on both sides of the
	 * fill and counting each copied root as both visited and decoded.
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
	 * Walks adjacency pages row by row, drops rows whose root term kind the filter rejects, and
	 * folds adjacent rows with equal roots into one output entry.
	 */
	private static final class PagePlaneRootCursor implements PlaneRootCursor {
		private final NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor pages;
		private final LmdbNativeTermKindFilter filter;
		private final LmdbAdjacencyOptimizationTelemetry telemetry;
		private final NativeCancellationToken cancellation;
		/**
		 * Increasing counter handed to cancellation.poll on every row read.
		 */
		private int pollTick;
		private int rowIndex;
		private int rowCount;
		private boolean pageReady;
		/**
		 * True when the current page's uniform term kind was accepted, so its rows need no per-row
		 * check.
		 */
		private boolean pageUniformAccepted;
		/**
		 * A row already read but not yet emitted, left behind when a tie-run ends on a different
		 * root; the next fill starts from it instead of losing it.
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
			// Stops at maximum output entries, but the last entry still absorbs its whole tie-run
			// so one root is never split across two windows.
			while (copied < maximum && (buffered || nextAcceptedRow())) {
				long root = bufferedRoot;
				long multiplicity = bufferedMultiplicity;
				buffered = false;
				// Consume the complete accepted tie-run, not only the active output window.
				while (nextAcceptedRow() && bufferedRoot == root) {
					// addExact throws ArithmeticException rather than wrapping when a summed
					// multiplicity overflows.
					multiplicity = Math.addExact(multiplicity, bufferedMultiplicity);
					buffered = false;
				}
				roots[copied] = root;
				multiplicities[copied] = multiplicity;
				copied++;
				if (telemetry != null) {
					telemetry.rootsVisited(1L);
				}
			}
			return copied;
		}

		/**
		 * Returns true with the row in the buffered fields, or false once no page remains; an
		 * already buffered row is returned again unchanged.
		 */
		private boolean nextAcceptedRow() {
			if (buffered) {
				return true;
			}
			while (true) {
				cancellation.poll(pollTick++);
				// A new page is needed before the first read and whenever rowIndex has reached the
				// current page's row count.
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
				// Rows of a page whose uniform header was accepted skip the per-row filter.
				if (pageUniformAccepted || filter.accepts(ValueIds.termKind(root))) {
					bufferedRoot = root;
					bufferedMultiplicity = multiplicity;
					buffered = true;
					return true;
				}
			}
		}

		/**
		 * Moves to the next page that may hold accepted rows; pages with a uniform term kind that
		 * the filter rejects are skipped without reading their rows.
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
				// Reset per page so an accepted uniform page does not let a later mixed page
				// bypass the filter.
				pageUniformAccepted = false;
				if (uniform) {
					// On a uniform page the first row stands for every row, so one decode decides
					// the whole page.
					long representative = pages.firstRow();
					if (telemetry != null) {
						telemetry.rootIdDecoded();
					}
					if (filter.accepts(ValueIds.termKind(representative))) {
						pageUniformAccepted = true;
					} else {
						if (telemetry != null) {
							telemetry.headerRejectedPage();
						}
						continue;
					}
				}
				pageReady = true;
				return true;
			}
			// Reached only when the page cursor is exhausted.
			cancellation.check();
			return false;
		}

		@Override
		public void close() {
			pages.close();
		}
	}

	/**
	 * One predicate's plane: its cursor, the current window, and the head root and multiplicity
	 * that the heap compares.
	 */
	private static final class Plane implements AutoCloseable {
		final long predicate;
		final NativeLmdbQuerySource.NativeAdjacency adjacency;
		final PlaneRootCursor cursor;
		final long[] roots = new long[ROOT_WINDOW_SIZE];
		final long[] multiplicities = new long[ROOT_WINDOW_SIZE];
		/**
		 * windowIndex equal to windowSize means the window is drained; both start at 0, so the
		 * first advancePlane fills the window.
		 */
		int windowIndex;
		int windowSize;
		long root;
		long multiplicity;

		private Plane(long predicate, NativeLmdbQuerySource.NativeAdjacency adjacency,
				PlaneRootCursor cursor) {
			this.predicate = predicate;
			this.adjacency = adjacency;
			this.cursor = cursor;
		}

		@Override
		public void close() {
			// Closes the cursor before the adjacency and still closes the adjacency if the cursor
			// fails. The first failure is thrown with the second suppressed, and an Error is
			// rethrown as an Error.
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
	 * Holds plane indices as a min-heap on (root, predicate); only the first heapSize slots are
	 * live.
	 */
	private final int[] heap;
	private int heapSize;
	/**
	 * Number of planes that contributed to the current root.
	 */
	private int activeSize;
	private long root;
	private long quadMultiplicity;
	private boolean closed;
	private int pollTick;

	/**
	 * Primes each plane's first root and pushes only planes that have one, so exhausted planes
	 * never enter the heap.
	 */
	private LmdbAdjacencyRootDomainCursor(NativeLmdbQuerySource.NativeProbe probe, Plane[] planes,
			NativeCancellationToken cancellation) {
		this.probe = probe;
		this.cancellation = cancellation;
		this.planes = planes;
		this.heap = new int[planes.length];
		for (int i = 0; i < planes.length; i++) {
			cancellation.poll(i);
			if (advancePlane(i)) {
				push(i);
			}
		}
	}

	/**
	 * Convenience overloads default to no key bounds, no filter, no telemetry, and a cancellation
	 * token taken from the source.
	 */
	static LmdbAdjacencyRootDomainCursor open(NativeLmdbQuerySource source, boolean bySubject) throws IOException {
		return open(source, bySubject, NativeCancellationToken.forSource(source));
	}

	static LmdbAdjacencyRootDomainCursor open(NativeLmdbQuerySource source, boolean bySubject,
			NativeCancellationToken cancellation) throws IOException {
		return open(source, bySubject, false, 0L, false, 0L, null, null, cancellation);
	}

	static LmdbAdjacencyRootDomainCursor open(NativeLmdbQuerySource source, boolean bySubject,
			LmdbNativeTermKindFilter rootKindFilter, LmdbAdjacencyOptimizationTelemetry telemetry) throws IOException {
		return open(source, bySubject, rootKindFilter, telemetry, NativeCancellationToken.forSource(source));
	}

	static LmdbAdjacencyRootDomainCursor open(NativeLmdbQuerySource source, boolean bySubject,
			LmdbNativeTermKindFilter rootKindFilter, LmdbAdjacencyOptimizationTelemetry telemetry,
			NativeCancellationToken cancellation) throws IOException {
		return open(source, bySubject, false, 0L, false, 0L, rootKindFilter, telemetry, cancellation);
	}

	static LmdbAdjacencyRootDomainCursor open(NativeLmdbQuerySource source, boolean bySubject, boolean hasLowerBound,
			long lowerBound, boolean hasUpperBound, long upperBound) throws IOException {
		return open(source, bySubject, hasLowerBound, lowerBound, hasUpperBound, upperBound,
				NativeCancellationToken.forSource(source));
	}

	static LmdbAdjacencyRootDomainCursor open(NativeLmdbQuerySource source, boolean bySubject, boolean hasLowerBound,
			long lowerBound, boolean hasUpperBound, long upperBound, NativeCancellationToken cancellation)
			throws IOException {
		return open(source, bySubject, hasLowerBound, lowerBound, hasUpperBound, upperBound, null, null,
				cancellation);
	}

	static LmdbAdjacencyRootDomainCursor open(NativeLmdbQuerySource source, boolean bySubject, boolean hasLowerBound,
			long lowerBound, boolean hasUpperBound, long upperBound, NativeCancellationToken cancellation,
			NativeLmdbQuerySource.CursorCancellation cursorCancellation) throws IOException {
		return open(source, bySubject, hasLowerBound, lowerBound, hasUpperBound, upperBound, null, null,
				cancellation, cursorCancellation);
	}

	private static LmdbAdjacencyRootDomainCursor open(NativeLmdbQuerySource source, boolean bySubject,
			boolean hasLowerBound, long lowerBound, boolean hasUpperBound, long upperBound,
			LmdbNativeTermKindFilter rootKindFilter, LmdbAdjacencyOptimizationTelemetry telemetry,
			NativeCancellationToken cancellation) throws IOException {
		return open(source, bySubject, hasLowerBound, lowerBound, hasUpperBound, upperBound, rootKindFilter,
				telemetry, cancellation, NativeLmdbQuerySource.captureCursorCancellation(cancellation));
	}

	private static LmdbAdjacencyRootDomainCursor open(NativeLmdbQuerySource source, boolean bySubject,
			boolean hasLowerBound, long lowerBound, boolean hasUpperBound, long upperBound,
			LmdbNativeTermKindFilter rootKindFilter, LmdbAdjacencyOptimizationTelemetry telemetry,
			NativeCancellationToken cancellation, NativeLmdbQuerySource.CursorCancellation cursorCancellation)
			throws IOException {
		cancellation.check();
		// A null catalog means the source cannot serve this enumeration, and null is propagated.
		long[] predicates = predicateCatalog(source, cancellation, cursorCancellation);
		if (predicates == null) {
			return null;
		}
		NativeLmdbQuerySource.NativeProbe probe = source.newProbe(cursorCancellation);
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
				// A plane that is missing, cannot enumerate keys, or may have keys with empty runs
				// makes the whole domain unusable; everything opened so far is closed and null is
				// returned.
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
				// The page cursor is used only with a filter and no key bounds. Otherwise, or if
				// openPageCursor returns null, the key-run cursor over an ordinal range is used.
				if (rootKindFilter != null && !hasLowerBound && !hasUpperBound) {
					NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor pages = adjacency.openPageCursor();
					if (pages != null) {
						cursor = new PagePlaneRootCursor(pages, rootKindFilter, telemetry, cancellation);
					}
				}
				if (cursor == null) {
					// Bounds are turned into key ordinals; without them the range runs from 0 to
					// keyCount.
					long from = hasLowerBound ? adjacency.lowerBoundKeyOrdinal(lowerBound) : 0L;
					long to = hasUpperBound ? adjacency.lowerBoundKeyOrdinal(upperBound) : adjacency.keyCount();
					NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor keyRuns = adjacency.openKeyRunCursor(from, to);
					if (keyRuns != null) {
						cursor = new KeyPlaneRootCursor(keyRuns, telemetry, cancellation);
					}
				}
				if (cursor == null) {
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
			// Closes the pending adjacency, the opened planes and the probe, gathering close
			// failures onto the original. If a close step returned a different throwable, that one
			// is thrown instead.
			Throwable retained = failure;
			if (pending != null) {
				try {
					pending.close();
				} catch (RuntimeException | Error problem) {
					if (retained != problem) {
						retained.addSuppressed(problem);
					}
				}
			}
			for (int index = 0; index < count; index++) {
				retained = KernelRuntime.closeResource(opened[index], retained);
			}
			retained = KernelRuntime.closeResource(probe, retained);
			if (retained != failure) {
				NativeContextClosingIteration.throwFailure(retained);
			}
			// A cancellation that picked up suppressed close failures is rethrown through
			// rethrowCloseFailure rather than as a plain cancellation.
			if (failure instanceof KernelQueryCancelledException && failure.getSuppressed().length != 0) {
				KernelRuntime.rethrowCloseFailure(failure);
			}
			throw failure;
		}
	}

	static long[] predicateCatalog(NativeLmdbQuerySource source) throws IOException {
		return predicateCatalog(source, NativeCancellationToken.forSource(source));
	}

	static long[] predicateCatalog(NativeLmdbQuerySource source, NativeCancellationToken cancellation)
			throws IOException {
		return predicateCatalog(source, cancellation, NativeLmdbQuerySource.captureCursorCancellation(cancellation));
	}

	/**
	 * Collects the value of component 1 from each prefix run, i.e. one entry per distinct
	 * predicate. Returns null when there is no plan, the plan does not use adjacency, or no cursor
	 * opens.
	 */
	private static long[] predicateCatalog(NativeLmdbQuerySource source, NativeCancellationToken cancellation,
			NativeLmdbQuerySource.CursorCancellation cursorCancellation) throws IOException {
		cancellation.check();
		LmdbPrefixRunPlan plan = source.prefixRunPlan(new int[] { 1 }, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN);
		if (plan == null || !plan.usesAdjacency()) {
			return null;
		}
		long[] predicates = new long[32];
		int size = 0;
		try (LmdbPrefixRunCursor cursor = source.prefixRuns(plan, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN,
				false, null, cursorCancellation)) {
			if (cursor == null) {
				return null;
			}
			while (cursor.next()) {
				cancellation.poll(size);
				if (size == predicates.length) {
					// Capacity doubles from 32 when full.
					predicates = Arrays.copyOf(predicates, size << 1);
				}
				predicates[size++] = cursor.prefixValue(1);
			}
		}
		cancellation.check();
		return Arrays.copyOf(predicates, size);
	}

	/**
	 * Pops every plane whose head equals the smallest root, summing multiplicities and advancing
	 * or removing each plane. Example: A(pred 10) roots 3,8; B(pred 20) root 3; C(pred 30) root 5.
	 * The first call yields root 3 with two planes; A moves to 8, B is removed, and C stops the
	 * loop.
	 */
	boolean advance() {
		cancellation.check();
		if (heapSize == 0) {
			return false;
		}
		// The heap top always holds the smallest pending root.
		root = planes[heap[0]].root;
		quadMultiplicity = 0L;
		activeSize = 0;
		do {
			cancellation.poll(pollTick++);
			int plane = heap[0];
			activeSize++;
			// Throws ArithmeticException if the summed multiplicity overflows.
			quadMultiplicity = Math.addExact(quadMultiplicity, planes[plane].multiplicity);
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

	int predicateCount() {
		return activeSize;
	}

	/**
	 * Moves the plane to its next window entry, refilling when drained. Returns false only when a
	 * refill yields nothing, after which the plane must not be pushed again.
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
	 * Appends the plane and sifts it up while it orders before its parent.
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
	 * Moves the last heap entry to the top and sifts it down; an emptied heap needs no sift.
	 */
	private void removeRoot() {
		int replacement = heap[--heapSize];
		if (heapSize > 0) {
			replaceRoot(replacement);
		}
	}

	/**
	 * Sifts the given plane down from slot 0, swapping with the smaller child until both children
	 * order at or after it. advance calls this with the top plane after changing its head root.
	 */
	private void replaceRoot(int plane) {
		int position = 0;
		for (int left = position * 2 + 1; left < heapSize; left = position * 2 + 1) {
			int child = left;
			int right = left + 1;
			if (right < heapSize && compare(heap[right], heap[left]) < 0) {
				child = right;
			}
			if (compare(plane, heap[child]) <= 0) {
				break;
			}
			heap[position] = heap[child];
			position = child;
		}
		heap[position] = plane;
	}

	/**
	 * Roots compare unsigned, and ties fall back to the predicate id, so equal roots are popped in
	 * predicate order.
	 */
	private int compare(int left, int right) {
		int rootComparison = Long.compareUnsigned(planes[left].root, planes[right].root);
		return rootComparison != 0
				? rootComparison
				: Long.compareUnsigned(planes[left].predicate, planes[right].predicate);
	}

	/**
	 * Idempotent; planes close before the probe, and a RuntimeException from either is wrapped in
	 * IllegalStateException while an Error passes through.
	 */
	@Override
	public void close() {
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
			throw new IllegalStateException("could not close adjacency root-domain cursor", failure);
		}
	}

	private static void closeAdjacency(NativeLmdbQuerySource.NativeAdjacency adjacency) {
		if (adjacency != null) {
			adjacency.close();
		}
	}

	/**
	 * With a null primary, the first close failure is thrown after every plane has been tried.
	 * With a primary, failures are attached to it as suppressed and nothing is thrown.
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
