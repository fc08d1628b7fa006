/*
 * Walks an adjacency index as three nested levels: roots, then fibers (one neighbour id with the
 * count of consecutive quads sharing it, called the multiplicity), then one context id per quad of
 * the fiber. Rows come either from a page cursor or from a key-run cursor, and the factories
 * choose which to open. Callers must step in order (advanceRoot, then advanceFiber, then
 * advanceContext), and each advance clears the levels below it. Six long buffers of one capacity,
 * optionally charged to a query memory ledger, hold batches copied from native code. In run mode
 * an optional context filter, set before any root is exposed, hides quads whose context it
 * rejects, and fibers then count only the accepted quads. ReusableRunOwner rebinds one cursor to
 * successive single runs without reallocating its buffers.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation.codegen;

import java.util.Objects;
import java.util.function.Predicate;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.sail.lmdb.LmdbQueryMemoryManager;
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource;
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource.NativeAdjacency;

/**
 * Forward-only neighbour fibers for an ordered root.
 */
@Experimental
@InternalUseOnly
public final class KernelAdjacencyCursor implements AutoCloseable {
	/**
	 * Largest buffer length; the multi-root factories use it directly, while openRun caps it at
	 * the run size.
	 */
	private static final int BATCH_SIZE = 256;
	/** Number of long buffers allocated per cursor, used to size the memory reservation. */
	private static final int CONTEXT_ARRAYS = 6;

	/**
	 * Row source in page mode; in every factory path shown, it is null when runs is set and set
	 * when runs is null. The cursor closes whichever one it holds.
	 */
	private final NativeAdjacency.AdjacencyPageCursor pages;
	private final NativeAdjacency.KeyRunCursor runs;
	/**
	 * Page filter tested once per page; null accepts every page.
	 */
	private final Predicate<NativeAdjacency.AdjacencyPageCursor> pageAccept;
	/**
	 * Not final because ReusableRunOwner installs a new cancellation each time it reactivates the
	 * same cursor.
	 */
	private KernelCancellation cancellation;
	/**
	 * Null when no ledger was given or the requested byte count was zero.
	 */
	private final LmdbQueryMemoryManager.Reservation reservation;
	private final int bufferCapacity;
	/**
	 * Page mode keeps a window of root ids here; graph-filtered run mode reuses it for the
	 * neighbour of each buffered raw row.
	 */
	private final long[] roots;
	/**
	 * Page mode keeps root quad counts here; graph-filtered run mode reuses it for the context of
	 * each buffered row, which nextAcceptedRunRow tests against the filter.
	 */
	private final long[] rootQuadCounts;
	private final long[] neighbors;
	private final long[] multiplicities;
	/**
	 * Neighbour ids copied alongside contexts by page quad reads, used only to check that a
	 * context batch stayed inside the current fiber.
	 */
	private final long[] contextNeighbors;
	private final long[] contexts;

	/**
	 * Row within the current page, or -1 when no page row is exposed.
	 */
	private int pageRow = -1;
	private int pageRows;
	/**
	 * First page row held in roots, or -1 when the window is empty.
	 */
	private int pageRootBatchFrom = -1;
	private int pageRootBatchSize;
	/**
	 * Next fiber index and the quad offset reached so far within the current page row.
	 */
	private int pageFiber;
	private int pageFiberCount;
	private long pageFiberQuadOffset;
	private int fiberBatchSize;
	private int fiberBatchIndex;

	/**
	 * Three reusable span holders: runSpan serves the whole-root probe and accepted-row copies,
	 * contextReadSpan the per-context scan, and witnessSpan the witness and fiber-end probes.
	 */
	private final NativeLmdbQuerySource.RunView.ContextSpan runSpan = new NativeLmdbQuerySource.RunView.ContextSpan();
	private final NativeLmdbQuerySource.RunView.ContextSpan contextReadSpan = new NativeLmdbQuerySource.RunView.ContextSpan();
	private final NativeLmdbQuerySource.RunView.ContextSpan witnessSpan = new NativeLmdbQuerySource.RunView.ContextSpan();
	/**
	 * True when a filter is configured; switches run-mode fibers and contexts to the graph-aware
	 * paths.
	 */
	private boolean graphSpanAccess;
	private boolean contextMatch;
	/**
	 * -1 when no context must be matched.
	 */
	private long wantedContext = -1L;
	private boolean excludeDefault;
	/**
	 * Raw row offset of roots[0] in graph run mode, or -1 when nothing is buffered.
	 */
	private long runBatchFrom = -1L;
	private int runBatchSize;
	/**
	 * Rows requested on the next refill; it starts at 1 and doubles per refill up to
	 * bufferCapacity.
	 */
	private int runBatchLimit = 1;
	/**
	 * Exclusive raw row offset where the current filtered fiber ends; it bounds the context scan.
	 */
	private long fiberRawEnd;
	private long contextRawPosition;
	/**
	 * Raw offset where contextReadSpan was read, or -1 when that span is stale.
	 */
	private long contextProofFrom = -1L;
	/**
	 * Context shared by every quad of the root, or -1 when none is known.
	 */
	private long runCommonContext = -1L;
	/**
	 * Context shared by every accepted quad of the current fiber, or -1.
	 */
	private long runFiberCommonContext = -1L;

	private long runFiberQuadOffset;
	/**
	 * Fibers returned so far for this root; copied into rootFibers only once the root is
	 * exhausted.
	 */
	private long runFiberCount;
	private int runFiberBatchSize;
	private int runFiberBatchIndex;

	private long root;
	private long rootQuads;
	/**
	 * Page mode takes this from the row metadata; run mode keeps -1 until advanceFiber reports the
	 * end.
	 */
	private long rootFibers;
	private long neighbor;
	private long multiplicity;
	/**
	 * Row offset of the fiber's first quad within the root; contexts are read from here on.
	 */
	private long fiberQuadOffset;
	/**
	 * Index of the exposed context within the fiber, -1 before the first.
	 */
	private long contextIndex = -1L;
	private long contextBatchStart = -1L;
	private int contextBatchSize;
	private long context;
	private boolean pageCommonContext;
	private long pageCommonContextId;

	/**
	 * Running totals of neighbour and context values copied out of native storage, reset only by
	 * resetReusable.
	 */
	private long neighborValuesCopied;
	private long contextValuesCopied;

	private boolean rootReady;
	private boolean fiberReady;
	private boolean contextReady;
	private boolean closed;

	/**
	 * Allocates the six buffers counted by CONTEXT_ARRAYS, each of bufferCapacity longs.
	 */
	private KernelAdjacencyCursor(
			NativeAdjacency.AdjacencyPageCursor pages,
			NativeAdjacency.KeyRunCursor runs,
			Predicate<NativeAdjacency.AdjacencyPageCursor> pageAccept,
			KernelCancellation cancellation,
			LmdbQueryMemoryManager.Reservation reservation,
			int bufferCapacity) {
		this.pages = pages;
		this.runs = runs;
		this.pageAccept = pageAccept;
		this.cancellation = cancellation;
		this.reservation = reservation;
		this.bufferCapacity = bufferCapacity;
		roots = new long[bufferCapacity];
		rootQuadCounts = new long[bufferCapacity];
		neighbors = new long[bufferCapacity];
		multiplicities = new long[bufferCapacity];
		contextNeighbors = new long[bufferCapacity];
		contexts = new long[bufferCapacity];
	}

	/**
	 * Requires context access, with no page filter, cancellation or ledger.
	 */
	public static KernelAdjacencyCursor open(NativeAdjacency adjacency) {
		return open(adjacency, null, true, null, null);
	}

	public static KernelAdjacencyCursor open(
			NativeAdjacency adjacency,
			Predicate<NativeAdjacency.AdjacencyPageCursor> pageAccept) {
		return open(adjacency, pageAccept, true, null, null);
	}

	public static KernelAdjacencyCursor open(
			NativeAdjacency adjacency,
			Predicate<NativeAdjacency.AdjacencyPageCursor> pageAccept,
			KernelCancellation cancellation,
			LmdbQueryMemoryManager.QueryLedger ledger) {
		return open(adjacency, pageAccept, true, cancellation, ledger);
	}

	/**
	 * Prefers the page cursor. When contexts are required but pages lack context access, the page
	 * cursor is closed and a key-run cursor is used instead. Returns null when neither source
	 * opens, or when the ledger declines the reservation.
	 */
	public static KernelAdjacencyCursor open(
			NativeAdjacency adjacency,
			Predicate<NativeAdjacency.AdjacencyPageCursor> pageAccept,
			boolean requireContexts,
			KernelCancellation cancellation,
			LmdbQueryMemoryManager.QueryLedger ledger) {
		Objects.requireNonNull(adjacency, "adjacency");
		NativeAdjacency.AdjacencyPageCursor pages = adjacency.openPageCursor();
		NativeAdjacency.KeyRunCursor runs = null;
		// If this close fails, closeOwned throws because no earlier failure is being carried.
		if (pages != null && requireContexts && !pages.supportsContextAccess()) {
			closeOwned(pages, null, null);
			pages = null;
		}
		if (pages == null) {
			runs = adjacency.openKeyRunCursor();
			if (runs == null) {
				return null;
			}
		}
		return create(pages, runs, pageAccept, cancellation, BATCH_SIZE, ledger);
	}

	/**
	 * Wraps one resolved run as a one-root cursor. Buffers are sized to the run: a 10-row run gets
	 * 10-element arrays and reserves 6 × 10 × 8 = 480 bytes, while an empty run gets zero-length
	 * arrays and no reservation at all.
	 */
	public static KernelAdjacencyCursor openRun(
			NativeLmdbQuerySource.RunView view,
			long rootId,
			long positiveRunHandle,
			KernelCancellation cancellation,
			LmdbQueryMemoryManager.QueryLedger ledger) {
		Objects.requireNonNull(view, "view");
		if (positiveRunHandle <= 0L) {
			throw new IllegalArgumentException("run handle must be positive: " + positiveRunHandle);
		}
		long runSize = view.size(positiveRunHandle);
		int bufferCapacity = boundedCapacity(runSize);
		return create(null, new SingleRunCursor(view, rootId, positiveRunHandle, runSize), null,
				cancellation, bufferCapacity, ledger);
	}

	/**
	 * Wildcard adjacency overloads follow the same page-first, run-fallback choice as the
	 * NativeAdjacency ones.
	 */
	public static KernelAdjacencyCursor open(NativeLmdbQuerySource.WildcardAdjacency adjacency) {
		return open(adjacency, null, true, null, null);
	}

	public static KernelAdjacencyCursor open(
			NativeLmdbQuerySource.WildcardAdjacency adjacency,
			Predicate<NativeAdjacency.AdjacencyPageCursor> pageAccept) {
		return open(adjacency, pageAccept, true, null, null);
	}

	public static KernelAdjacencyCursor open(
			NativeLmdbQuerySource.WildcardAdjacency adjacency,
			Predicate<NativeAdjacency.AdjacencyPageCursor> pageAccept,
			KernelCancellation cancellation,
			LmdbQueryMemoryManager.QueryLedger ledger) {
		return open(adjacency, pageAccept, true, cancellation, ledger);
	}

	public static KernelAdjacencyCursor open(
			NativeLmdbQuerySource.WildcardAdjacency adjacency,
			Predicate<NativeAdjacency.AdjacencyPageCursor> pageAccept,
			boolean requireContexts,
			KernelCancellation cancellation,
			LmdbQueryMemoryManager.QueryLedger ledger) {
		Objects.requireNonNull(adjacency, "adjacency");
		NativeAdjacency.AdjacencyPageCursor pages = adjacency.openPageCursor();
		NativeAdjacency.KeyRunCursor runs = null;
		if (pages != null && requireContexts && !pages.supportsContextAccess()) {
			closeOwned(pages, null, null);
			pages = null;
		}
		if (pages == null) {
			runs = adjacency.openKeyRunCursor();
			if (runs == null) {
				return null;
			}
		}
		return create(pages, runs, pageAccept, cancellation, BATCH_SIZE, ledger);
	}

	/**
	 * Opens run mode only, with no page cursor and no ledger, so no memory is reserved; returns
	 * null when no key-run cursor is available.
	 */
	public static KernelAdjacencyCursor openRoots(
			NativeLmdbQuerySource.WildcardAdjacency adjacency,
			KernelCancellation cancellation) {
		NativeAdjacency.KeyRunCursor runs = adjacency.openKeyRunCursor();
		return runs == null ? null : create(null, runs, null, cancellation, BATCH_SIZE, null);
	}

	/**
	 * Takes ownership of pages and runs: on every failure or null return they are closed before
	 * control leaves. A reservation failure is rethrown with any close failures added as
	 * suppressed exceptions.
	 */
	private static KernelAdjacencyCursor create(
			NativeAdjacency.AdjacencyPageCursor pages,
			NativeAdjacency.KeyRunCursor runs,
			Predicate<NativeAdjacency.AdjacencyPageCursor> pageAccept,
			KernelCancellation cancellation,
			int bufferCapacity,
			LmdbQueryMemoryManager.QueryLedger ledger) {
		LmdbQueryMemoryManager.Reservation reservation = null;
		long reservationBytes = bufferBytesForCapacity(bufferCapacity);
		try {
			if (ledger != null && reservationBytes > 0L) {
				reservation = ledger.reserve(reservationBytes, null);
			}
		} catch (RuntimeException | Error failure) {
			Throwable cleanup = closeResource(pages, failure);
			cleanup = closeResource(runs, cleanup);
			if (cleanup instanceof RuntimeException problem) {
				throw problem;
			}
			if (cleanup instanceof Error problem) {
				throw problem;
			}
			throw failure;
		}
		// The ledger returned no reservation, so the sources are closed and null is returned, the
		// same result as an adjacency with no rows source.
		if (reservation == null && reservationBytes > 0L && ledger != null) {
			closeOwned(pages, runs, null);
			return null;
		}
		try {
			return new KernelAdjacencyCursor(pages, runs, pageAccept, cancellation, reservation, bufferCapacity);
		} catch (RuntimeException | Error failure) {
			// The reservation is also released here, because the constructor failed after it was
			// taken.
			Throwable cleanup = closeResource(pages, failure);
			cleanup = closeResource(runs, cleanup);
			cleanup = closeResource(reservation, cleanup);
			if (cleanup instanceof RuntimeException problem) {
				throw problem;
			}
			if (cleanup instanceof Error problem) {
				throw problem;
			}
			throw failure;
		}
	}

	/**
	 * Caps the capacity at BATCH_SIZE: a run of 1000 rows gets 256, a run of 3 gets 3.
	 */
	private static int boundedCapacity(long runSize) {
		if (runSize < 0L) {
			throw new IllegalStateException("run cursor returned a negative root size");
		}
		return (int) Math.min(BATCH_SIZE, runSize);
	}

	/**
	 * Bytes for the six long arrays, for example 6 × 256 × 8 = 12288; multiplyExact throws on
	 * overflow instead of wrapping.
	 */
	private static long bufferBytesForCapacity(int bufferCapacity) {
		return Math.multiplyExact((long) CONTEXT_ARRAYS * bufferCapacity, Long.BYTES);
	}

	/** Owns and reuses one low-level run wrapper together with its cursor. */
	static final class ReusableRunOwner implements AutoCloseable {
		/**
		 * One wrapper, rebound for each activation; it is the run source of the single cursor.
		 */
		private final ReusableRunCursor runs = new ReusableRunCursor();
		/**
		 * Created on the first activation and kept until close.
		 */
		private KernelAdjacencyCursor cursor;
		/**
		 * True from activation until release; a second activation in between throws.
		 */
		private boolean active;
		private boolean closed;

		/**
		 * Validates the size, checks availability, binds the wrapper and then activates; the
		 * wrapper must be bound before activate, because a first activation builds the cursor over
		 * it.
		 */
		KernelAdjacencyCursor activateBound(
				NativeAdjacency.BoundRunCursor bound,
				long root,
				long runSize,
				KernelCancellation cancellation) {
			if (runSize < 0L) {
				throw new IllegalArgumentException("reusable run activation needs a non-negative size");
			}
			ensureAvailable();
			runs.bind(bound, root, runSize);
			return activate(cancellation);
		}

		KernelAdjacencyCursor activateResolved(
				NativeLmdbQuerySource.RunView view,
				long root,
				long handle,
				long runSize,
				KernelCancellation cancellation) {
			if (handle <= 0L) {
				throw new IllegalArgumentException("reusable run activation needs a positive handle");
			}
			if (runSize < 0L) {
				throw new IllegalArgumentException("reusable run activation needs a non-negative size");
			}
			ensureAvailable();
			runs.bind(view, root, handle, runSize);
			return activate(cancellation);
		}

		/**
		 * Rejects activation after close or while a run is still active.
		 */
		private void ensureAvailable() {
			if (closed) {
				throw new IllegalStateException("reusable run owner is closed");
			}
			if (active) {
				throw new IllegalStateException("reusable run owner already has an active run");
			}
		}

		/**
		 * The first call builds the cursor with no ledger, which never yields null. Later calls
		 * reuse it after checking it is still open, and only swap in the new cancellation.
		 */
		private KernelAdjacencyCursor activate(KernelCancellation cancellation) {
			ensureAvailable();
			if (cursor == null) {
				cursor = KernelAdjacencyCursor.create(
						null, runs, null, cancellation, KernelAdjacencyCursor.BATCH_SIZE, null);
			} else {
				cursor.ensureOpen();
				cursor.cancellation = cancellation;
			}
			active = true;
			return cursor;
		}

		/**
		 * Only the owned cursor is accepted; releasing while inactive does nothing. Resets every
		 * cursor field and then unbinds the wrapper, so the next bind starts unpositioned.
		 */
		void release(KernelAdjacencyCursor candidate) {
			if (candidate != cursor) {
				throw new IllegalArgumentException("run owner does not own this cursor");
			}
			if (!active) {
				return;
			}
			candidate.releaseReusable();
			runs.clear();
			active = false;
		}

		/**
		 * Idempotent. Releases any active run, then closes the cursor, keeping the first failure.
		 * A checked failure is wrapped in IllegalStateException.
		 */
		@Override
		public void close() {
			if (closed) {
				return;
			}
			closed = true;
			Throwable failure = null;
			if (active) {
				try {
					release(cursor);
				} catch (Throwable problem) {
					failure = problem;
				}
			}
			failure = KernelAdjacencyCursor.closeResource(cursor, failure);
			cursor = null;
			if (failure instanceof RuntimeException problem) {
				throw problem;
			}
			if (failure instanceof Error problem) {
				throw problem;
			}
			if (failure != null) {
				throw new IllegalStateException("reusable run cleanup failed", failure);
			}
		}
	}

	/**
	 * Must run while no root is exposed. A filter is active when matching or when excluding the
	 * default graph; without matching, wantedContext is stored as -1. The flags steer only the
	 * run-mode fiber and context paths, and the run-mode common-context check in
	 * acceptedRootQuadCount.
	 */
	void configureContextFilter(boolean match, long wantedContext, boolean excludeDefault) {
		if (rootReady) {
			throw new IllegalStateException("context restriction must precede root traversal");
		}
		this.graphSpanAccess = match || excludeDefault;
		this.contextMatch = match;
		this.wantedContext = match ? wantedContext : -1L;
		this.excludeDefault = excludeDefault;
	}

	public boolean advanceRoot() {
		ensureOpen();
		checkCancelled();
		// Ready flags are cleared first, so an exhausted or failed advance leaves no root, fiber
		// or context readable.
		rootReady = false;
		fiberReady = false;
		contextReady = false;
		if (pages != null) {
			return advancePageRoot();
		}
		if (!runs.advance()) {
			return false;
		}
		root = runs.key();
		rootQuads = runs.runSize();
		if (rootQuads < 0L) {
			throw new IllegalStateException("run cursor returned a negative root size");
		}
		// Run mode learns the fiber count only when advanceFiber runs out.
		rootFibers = -1L;
		runFiberQuadOffset = 0L;
		runFiberCount = 0L;
		runFiberBatchSize = 0;
		runFiberBatchIndex = 0;
		runBatchFrom = -1L;
		runBatchSize = 0;
		runBatchLimit = 1;
		runCommonContext = -1L;
		runFiberCommonContext = -1L;
		// If the span starting at row 0 already covers the whole root with one context, that
		// context is recorded for the whole root, letting the counting paths avoid a row scan.
		if (graphSpanAccess && rootQuads > 0L
				&& runs.contextSpan(0L, runSpan)
				&& runSpan.end() == rootQuads && runSpan.hasCommonContext()) {
			runCommonContext = runSpan.commonContext();
		}
		checkCancelled();
		rootReady = true;
		return true;
	}

	/**
	 * Moves to the next row of the current page, or else to the next page that pageAccept allows
	 * and that has at least one row; returns false when pages run out.
	 */
	private boolean advancePageRoot() {
		if (pageRow >= 0 && pageRow + 1 < pageRows) {
			pageRow++;
			return exposePageRoot();
		}
		pageRow = -1;
		pageRows = 0;
		pageRootBatchFrom = -1;
		pageRootBatchSize = 0;
		while (pages.advance()) {
			checkCancelled();
			if (pageAccept == null || pageAccept.test(pages)) {
				pageRows = pages.rowCount();
				if (pageRows < 0) {
					throw new IllegalStateException("page cursor returned a negative row count");
				}
				if (pageRows > 0) {
					pageRow = 0;
					pageRootBatchFrom = -1;
					pageRootBatchSize = 0;
					return exposePageRoot();
				}
			}
		}
		return false;
	}

	/**
	 * Refills the root window whenever the row falls outside it. For a 600-row page with capacity
	 * 256, copies start at rows 0, 256 and 512, requesting 256, 256 and 88 roots. Then it loads
	 * the row's fiber count and the page's common context and rewinds fiber state.
	 */
	private boolean exposePageRoot() {
		if (pageRootBatchFrom < 0 || pageRow < pageRootBatchFrom
				|| pageRow - pageRootBatchFrom >= pageRootBatchSize) {
			int requested = Math.min(bufferCapacity, pageRows - pageRow);
			int copied = pages.copyRootCounts(pageRow, requested, roots, 0, rootQuadCounts, 0);
			if (copied <= 0 || copied > requested) {
				throw new IllegalStateException("page root cursor returned an invalid copied count: " + copied);
			}
			pageRootBatchFrom = pageRow;
			pageRootBatchSize = copied;
		}
		int rootOffset = pageRow - pageRootBatchFrom;
		root = roots[rootOffset];
		rootQuads = rootQuadCounts[rootOffset];
		int declaredFibers = pages.rowFiberCount(pageRow);
		if (rootQuads < 0L || declaredFibers < 0) {
			throw new IllegalStateException("page cursor returned negative root metadata");
		}
		rootFibers = declaredFibers;
		pageCommonContext = pages.hasCommonContext();
		if (pageCommonContext) {
			pageCommonContextId = pages.commonContext();
		}
		pageFiber = 0;
		pageFiberCount = Math.toIntExact(rootFibers);
		pageFiberQuadOffset = 0L;
		fiberBatchSize = 0;
		fiberBatchIndex = 0;
		rootReady = true;
		return true;
	}

	public boolean advanceFiber() {
		ensureOpen();
		if (!rootReady) {
			throw new IllegalStateException("advanceRoot must succeed before advanceFiber");
		}
		checkCancelled();
		fiberReady = false;
		contextReady = false;
		if (pages != null) {
			return advancePageFiber();
		}
		return advanceRunFiber();
	}

	/**
	 * At the end of the row, the multiplicities must add up to the root quad count: fibers of 2
	 * and 3 quads reach offset 5, which must equal a declared count of 5.
	 */
	private boolean advancePageFiber() {
		if (pageFiber >= pageFiberCount) {
			if (pageFiberQuadOffset != rootQuads) {
				throw new IllegalStateException("page fibers do not cover the declared root quad count");
			}
			return false;
		}
		// Refills the fiber batch from the current fiber index; an empty batch or one past the
		// declared fiber count is treated as corrupt metadata.
		if (fiberBatchIndex >= fiberBatchSize) {
			fiberBatchSize = pages.copyRowFibers(
					pageRow, pageFiber, bufferCapacity, neighbors, 0, multiplicities, 0);
			fiberBatchIndex = 0;
			if (fiberBatchSize <= 0) {
				throw new IllegalStateException("page fiber cursor made no progress before its declared end");
			}
			if (fiberBatchSize > pageFiberCount - pageFiber) {
				throw new IllegalStateException("page fiber cursor exceeded the declared fiber count");
			}
			neighborValuesCopied = Math.addExact(neighborValuesCopied, fiberBatchSize);
		}
		neighbor = neighbors[fiberBatchIndex];
		multiplicity = multiplicities[fiberBatchIndex];
		if (multiplicity <= 0L) {
			throw new IllegalStateException("page fiber cursor returned an invalid multiplicity");
		}
		// Each multiplicity must fit in the quads still unclaimed, so the running offset never
		// passes rootQuads.
		if (multiplicity > rootQuads - pageFiberQuadOffset) {
			throw new IllegalStateException("page fiber cursor exceeded the declared quad count");
		}
		fiberQuadOffset = pageFiberQuadOffset;
		pageFiberQuadOffset = Math.addExact(pageFiberQuadOffset, multiplicity);
		pageFiber++;
		fiberBatchIndex++;
		contextIndex = -1L;
		contextBatchStart = -1L;
		contextBatchSize = 0;
		fiberReady = true;
		return true;
	}

	/**
	 * Unfiltered run mode. A one-quad root is served straight from neighborAt; larger roots copy
	 * fibers in batches starting at the running quad offset.
	 */
	private boolean advanceRunFiber() {
		if (graphSpanAccess) {
			return advanceGraphRunFiber();
		}
		// The root is exhausted, and only now does rootFibers get its final value.
		if (runFiberQuadOffset >= rootQuads) {
			rootFibers = runFiberCount;
			return false;
		}
		if (rootQuads == 1L) {
			neighbor = runs.neighborAt(0L);
			multiplicity = 1L;
			neighborValuesCopied = Math.addExact(neighborValuesCopied, 1L);
			fiberQuadOffset = 0L;
			runFiberQuadOffset = 1L;
			runFiberCount++;
			contextIndex = -1L;
			contextBatchStart = -1L;
			contextBatchSize = 0;
			fiberReady = true;
			return true;
		}
		if (runFiberBatchIndex >= runFiberBatchSize) {
			runFiberBatchSize = runs.copyFibers(
					runFiberQuadOffset, bufferCapacity, neighbors, 0, multiplicities, 0);
			runFiberBatchIndex = 0;
			if (runFiberBatchSize <= 0) {
				throw new IllegalStateException("run fiber cursor made no progress before its declared end");
			}
			neighborValuesCopied = Math.addExact(neighborValuesCopied, runFiberBatchSize);
		}
		neighbor = neighbors[runFiberBatchIndex];
		multiplicity = multiplicities[runFiberBatchIndex];
		// A multiplicity outside 1 to the quads left would break the offset bookkeeping, so it is
		// rejected.
		if (multiplicity <= 0L || multiplicity > rootQuads - runFiberQuadOffset) {
			throw new IllegalStateException("run fiber cursor returned an invalid multiplicity");
		}
		fiberQuadOffset = runFiberQuadOffset;
		runFiberQuadOffset = Math.addExact(runFiberQuadOffset, multiplicity);
		runFiberCount++;
		runFiberBatchIndex++;
		contextIndex = -1L;
		contextBatchStart = -1L;
		contextBatchSize = 0;
		fiberReady = true;
		return true;
	}

	/**
	 * Groups consecutive accepted rows that share a neighbour into one fiber whose multiplicity
	 * counts only the accepted rows. With all rows buffered, if rows 0 and 2 are accepted with
	 * neighbour 7, row 1 is rejected and row 3 holds neighbour 8, the fiber is (7, 2) and the next
	 * fiber starts at raw row 3. The common context stays set only if every accepted row shares
	 * it.
	 */
	private boolean advanceGraphRunFiber() {
		long position = nextAcceptedRunRow(runFiberQuadOffset);
		if (position < 0L) {
			rootFibers = runFiberCount;
			return false;
		}
		neighbor = roots[Math.toIntExact(position - runBatchFrom)];
		fiberQuadOffset = position;
		long common = rootQuadCounts[Math.toIntExact(position - runBatchFrom)];
		long count = 0L;
		while (true) {
			int local = Math.toIntExact(position - runBatchFrom);
			if (rootQuadCounts[local] != common) {
				common = -1L;
			}
			count++;
			if (followingRowLeavesFiber(position + 1L)) {
				runFiberQuadOffset = position + 1L;
				// fiberRawEnd marks where nextAcceptedRunContext must stop scanning for this
				// fiber.
				fiberRawEnd = position + 1L;
				break;
			}
			long next = nextAcceptedRunRow(position + 1L);
			if (next < 0L) {
				runFiberQuadOffset = rootQuads;
				fiberRawEnd = rootQuads;
				break;
			}
			if (roots[Math.toIntExact(next - runBatchFrom)] != neighbor) {
				runFiberQuadOffset = next;
				fiberRawEnd = next;
				break;
			}
			position = next;
		}
		multiplicity = count;
		runFiberCommonContext = common;
		runFiberCount++;
		contextIndex = -1L;
		// The context scan restarts at the fiber's first accepted row, with the span proof
		// discarded.
		contextRawPosition = fiberQuadOffset;
		contextProofFrom = -1L;
		contextBatchStart = -1L;
		contextBatchSize = 0;
		fiberReady = true;
		return true;
	}

	/**
	 * Cheap probe of the raw row after the fiber, used when that row is outside the buffer. A
	 * different neighbour there ends the fiber without a refill. Rows past the end, rows already
	 * buffered, and rows in a span with one common context return false and leave the decision to
	 * nextAcceptedRunRow.
	 */
	private boolean followingRowLeavesFiber(long offset) {
		if (offset >= rootQuads
				|| runBatchFrom >= 0L && offset >= runBatchFrom && offset - runBatchFrom < runBatchSize) {
			return false;
		}
		checkCancelled();
		if (runs.contextSpan(offset, witnessSpan) && witnessSpan.hasCommonContext()) {
			return false;
		}
		neighborValuesCopied = Math.addExact(neighborValuesCopied, 1L);
		return runs.neighborInContextSpan(offset) != neighbor;
	}

	/**
	 * Returns the first raw row at or after from whose context passes the filter, or -1. When a
	 * context must be matched but the wanted id is negative, nothing can match.
	 */
	private long nextAcceptedRunRow(long from) {
		if (contextMatch && wantedContext < 0L) {
			return -1L;
		}
		long offset = from;
		while (offset < rootQuads) {
			// Refills the buffer from offset whenever offset lies outside it.
			if (runBatchFrom < 0L || offset < runBatchFrom || offset - runBatchFrom >= runBatchSize) {
				checkCancelled();
				int copied = runSpan.copyAccepted(
						runs, offset, rootQuads, runBatchLimit, roots, 0, rootQuadCounts, 0,
						wantedContext, null, excludeDefault);
				checkCancelled();
				// The refill size doubles each time, 1, 2, 4 and so on, so the ninth refill is the
				// first to request 256 rows.
				runBatchLimit = Math.min(bufferCapacity, runBatchLimit << 1);
				if (copied == 0) {
					// A refill that copies nothing skips to the end of the span it examined.
					offset = runSpan.end();
					continue;
				}
				runBatchFrom = offset;
				runBatchSize = copied;
				neighborValuesCopied = Math.addExact(neighborValuesCopied, copied);
				// Context values count as copied only when the span had no single shared context.
				if (!runSpan.hasCommonContext()) {
					contextValuesCopied = Math.addExact(contextValuesCopied, copied);
				}
			}
			long graph = rootQuadCounts[Math.toIntExact(offset - runBatchFrom)];
			if (NativeLmdbQuerySource.RunView.ContextSpan.acceptsContext(
					graph, wantedContext, null, excludeDefault)) {
				return offset;
			}
			offset++;
		}
		return -1L;
	}

	/**
	 * Returns the next accepted context between contextRawPosition and fiberRawEnd. A span with
	 * one context is accepted one row at a time, or skipped whole if rejected. Otherwise contexts
	 * are copied in batches and tested one by one. Running out before the fiber's multiplicity is
	 * used up throws.
	 */
	private long nextAcceptedRunContext() {
		while (contextRawPosition < fiberRawEnd) {
			checkCancelled();
			if (contextProofFrom < 0L || contextRawPosition < contextProofFrom
					|| contextRawPosition >= contextReadSpan.end()) {
				if (!runs.contextSpan(contextRawPosition, contextReadSpan)) {
					// With no span information, the rest of the fiber is treated as a single span
					// with no common context.
					contextReadSpan.set(fiberRawEnd, -1L);
				}
				checkCancelled();
				contextProofFrom = contextRawPosition;
				if (contextReadSpan.end() <= contextRawPosition) {
					throw new IllegalStateException("context span made no progress");
				}
			}
			if (contextReadSpan.hasCommonContext()) {
				long graph = contextReadSpan.commonContext();
				if (NativeLmdbQuerySource.RunView.ContextSpan.acceptsContext(
						graph, wantedContext, null, excludeDefault)) {
					contextRawPosition++;
					return graph;
				}
				contextRawPosition = Math.min(fiberRawEnd, contextReadSpan.end());
				continue;
			}
			if (contextBatchStart < 0L || contextRawPosition < contextBatchStart
					|| contextRawPosition - contextBatchStart >= contextBatchSize) {
				// The request is bounded by the buffer, the fiber end and the current span end,
				// and the copy must fill it exactly.
				int requested = (int) Math.min(bufferCapacity,
						Math.min(fiberRawEnd, contextReadSpan.end()) - contextRawPosition);
				int copied = runs.copyContextSpan(contextRawPosition, requested, null, 0, contexts, 0);
				checkCancelled();
				if (copied != requested) {
					throw new IllegalStateException(
							"native adjacency returned a short context-span copy");
				}
				contextValuesCopied = Math.addExact(contextValuesCopied, copied);
				contextBatchStart = contextRawPosition;
				contextBatchSize = copied;
			}
			long graph = contexts[Math.toIntExact(contextRawPosition++ - contextBatchStart)];
			if (NativeLmdbQuerySource.RunView.ContextSpan.acceptsContext(
					graph, wantedContext, null, excludeDefault)) {
				return graph;
			}
		}
		throw new IllegalStateException("accepted context count disagrees with the logical fiber");
	}

	public long rootId() {
		checkRoot();
		return root;
	}

	public long rootQuadCount() {
		checkRoot();
		return rootQuads;
	}

	/**
	 * Early-exit form of acceptedRootQuadCount. With no filter, or a known common context, it
	 * delegates. Otherwise it walks spans and reads one context at a time until one passes. In run
	 * mode, hasCommonContext reflects the exposed fiber if there is one.
	 */
	public boolean hasAcceptedRootQuad(boolean match, long wantedContext, boolean excludeDefault) {
		checkRoot();
		if (rootQuads == 0L) {
			return false;
		}
		if ((!match && !excludeDefault) || hasCommonContext()) {
			return acceptedRootQuadCount(match, wantedContext, excludeDefault) > 0L;
		}
		if (match && wantedContext < 0L) {
			return false;
		}
		long wanted = match ? wantedContext : -1L;
		long offset = 0L;
		while (offset < rootQuads) {
			long end = witnessSpanEnd(offset);
			if (witnessSpan.hasCommonContext()) {
				if (NativeLmdbQuerySource.RunView.ContextSpan.acceptsContext(
						witnessSpan.commonContext(), wanted, null, excludeDefault)) {
					return true;
				}
				offset = end;
				continue;
			}
			for (; offset < end; offset++) {
				checkCancelled();
				copyRootContexts(offset, 1);
				if (NativeLmdbQuerySource.RunView.ContextSpan.acceptsContext(
						contexts[0], wanted, null, excludeDefault)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Page mode, or a run without span data, treats the rest of the root as one span with no
	 * common context; a span that ends at or before offset throws.
	 */
	private long witnessSpanEnd(long offset) {
		checkCancelled();
		if (pages != null || !runs.contextSpan(offset, witnessSpan)) {
			witnessSpan.set(rootQuads, -1L);
		}
		long end = Math.min(rootQuads, witnessSpan.end());
		if (end <= offset) {
			throw new IllegalStateException("context span made no progress");
		}
		return end;
	}

	/**
	 * Counts the current root's quads whose context passes the given filter, without consuming its fibers.
	 */
	public long acceptedRootQuadCount(
			boolean match,
			long wantedContext,
			boolean excludeDefault) {
		ensureOpen();
		if (!rootReady) {
			throw new IllegalStateException("advanceRoot must succeed before testing a visible witness");
		}
		// No filter means every quad of the root counts.
		if (!match && !excludeDefault) {
			return rootQuads;
		}
		// A context shared by the whole root makes the answer all or nothing. With wanted 3 and a
		// common context of 5 the count is 0, and with excludeDefault a common context of 0 also
		// gives 0.
		if (pages != null ? pageCommonContext : graphSpanAccess && runCommonContext >= 0L) {
			long value = pages != null ? pageCommonContextId : runCommonContext;
			return match && value != wantedContext || excludeDefault && value == 0L ? 0L : rootQuads;
		}
		if (match && wantedContext < 0L) {
			return 0L;
		}
		long wanted = match ? wantedContext : -1L;
		long accepted = 0L;
		long offset = 0L;
		while (offset < rootQuads) {
			long end = witnessSpanEnd(offset);
			if (witnessSpan.hasCommonContext()) {
				if (NativeLmdbQuerySource.RunView.ContextSpan.acceptsContext(
						witnessSpan.commonContext(), wanted, null, excludeDefault)) {
					accepted = Math.addExact(accepted, end - offset);
				}
				offset = end;
				continue;
			}
			// Contexts inside a mixed span are copied in buffer-sized chunks and counted one by
			// one.
			for (; offset < end; ) {
				checkCancelled();
				int requested = (int) Math.min(bufferCapacity, end - offset);
				int copied = copyRootContexts(offset, requested);
				for (int index = 0; index < copied; index++) {
					if (NativeLmdbQuerySource.RunView.ContextSpan.acceptsContext(
							contexts[index], wanted, null, excludeDefault)) {
						accepted = Math.addExact(accepted, 1L);
					}
				}
				offset += copied;
			}
		}
		return accepted;
	}

	/**
	 * Run mode copies contexts only. Page mode copies whole quad rows, so neighbour values are
	 * counted too. An empty or oversized copy means exact contexts cannot be produced.
	 */
	private int copyRootContexts(long offset, int requested) {
		int copied = pages == null
				? runs.copyContextSpan(offset, requested, null, 0, contexts, 0)
				: pages.copyRowQuads(pageRow, Math.toIntExact(offset), requested, contextNeighbors, contexts);
		if (copied <= 0 || copied > requested) {
			throw new UnsupportedOperationException("exact visible root contexts are unavailable");
		}
		contextValuesCopied = Math.addExact(contextValuesCopied, copied);
		if (pages != null) {
			neighborValuesCopied = Math.addExact(neighborValuesCopied, copied);
		}
		return copied;
	}

	/**
	 * Page mode returns the declared count; run mode returns -1 until advanceFiber has returned
	 * false for this root.
	 */
	public long rootFiberCount() {
		checkRoot();
		return rootFibers;
	}

	public long neighborId() {
		checkFiber();
		return neighbor;
	}

	public long contextMultiplicity() {
		checkFiber();
		return multiplicity;
	}

	/**
	 * Yields exactly multiplicity contexts per fiber. Graph run mode uses the fiber's common
	 * context or scans accepted rows. A page with a common context repeats it. Every other case
	 * reads batches at the fiber's quad offset.
	 */
	public boolean advanceContext() {
		ensureOpen();
		checkFiber();
		long nextContext = contextIndex + 1L;
		if (nextContext >= multiplicity) {
			contextReady = false;
			return false;
		}
		contextIndex = nextContext;
		if (graphSpanAccess && pages == null) {
			context = runFiberCommonContext >= 0L ? runFiberCommonContext : nextAcceptedRunContext();
		} else if (pages != null && pageCommonContext) {
			context = pageCommonContextId;
		} else {
			loadContextBatch();
			context = contexts[Math.toIntExact(contextIndex - contextBatchStart)];
		}
		contextReady = true;
		return true;
	}

	/**
	 * Keeps the current batch while contextIndex is inside it. Otherwise it reads up to
	 * bufferCapacity rows starting at fiberQuadOffset + contextIndex. With fiberQuadOffset 10 and
	 * multiplicity 300, the first batch covers rows 10 to 265 and the second, at index 256,
	 * requests 44 rows from row 266.
	 */
	private void loadContextBatch() {
		if (contextBatchStart >= 0L && contextIndex >= contextBatchStart
				&& contextIndex - contextBatchStart < contextBatchSize) {
			return;
		}
		checkCancelled();
		long remaining = multiplicity - contextIndex;
		int requested = Math.toIntExact(Math.min(bufferCapacity, remaining));
		if (requested <= 0) {
			throw new IllegalStateException("context batch has no remaining rows");
		}
		int copied;
		if (pages != null) {
			int fromQuad = Math.toIntExact(Math.addExact(fiberQuadOffset, contextIndex));
			copied = pages.copyRowQuads(pageRow, fromQuad, requested, contextNeighbors, contexts);
			if (copied < 0 || copied > requested) {
				throw new IllegalStateException(
						"page context cursor returned an invalid copied count: " + copied);
			}
			neighborValuesCopied = Math.addExact(neighborValuesCopied, copied);
			// Page rows carry their neighbour, so a full batch is checked to still belong to the
			// current fiber.
			if (copied == requested) {
				for (int i = 0; i < copied; i++) {
					if (contextNeighbors[i] != neighbor) {
						throw new IllegalStateException(
								"page context cursor crossed a neighbor fiber boundary");
					}
				}
			}
		} else {
			copied = runs.copyContexts(Math.addExact(fiberQuadOffset, contextIndex), requested, contexts, 0);
			if (copied < 0 || copied > requested) {
				throw new IllegalStateException(
						"run context cursor returned an invalid copied count: " + copied);
			}
		}
		contextValuesCopied = Math.addExact(contextValuesCopied, copied);
		// A short copy is counted first and then rejected, because advanceContext promises one
		// context per quad.
		if (copied != requested) {
			throw new UnsupportedOperationException(
					"exact context payload is unavailable");
		}
		contextBatchStart = contextIndex;
		contextBatchSize = copied;
	}

	/**
	 * Run mode reports a common context only when a filter is active: the fiber's while a fiber is
	 * exposed, the root's otherwise.
	 */
	public boolean hasCommonContext() {
		checkRoot();
		return pages != null
				? pageCommonContext
				: graphSpanAccess && (fiberReady ? runFiberCommonContext : runCommonContext) >= 0L;
	}

	public long commonContext() {
		checkRoot();
		if (!hasCommonContext()) {
			throw new UnsupportedOperationException("common context is unavailable");
		}
		return pages != null
				? pageCommonContextId
				: fiberReady ? runFiberCommonContext : runCommonContext;
	}

	/**
	 * Valid only between a successful advanceContext and the next advance at any level.
	 */
	public long contextId() {
		ensureOpen();
		if (!contextReady) {
			throw new IllegalStateException("advanceContext must succeed before contextId");
		}
		return context;
	}

	/**
	 * Cumulative since the cursor was created or last released by its reusable owner.
	 */
	public long neighborValuesCopied() {
		ensureOpen();
		return neighborValuesCopied;
	}

	public long contextValuesCopied() {
		ensureOpen();
		return contextValuesCopied;
	}

	/**
	 * Idempotent. Closes pages, runs and the reservation in that order; the first failure is
	 * thrown and later ones are suppressed into it. A checked failure is wrapped.
	 */
	@Override
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		Throwable failure = null;
		failure = closeResource(pages, failure);
		failure = closeResource(runs, failure);
		if (reservation != null) {
			try {
				reservation.close();
			} catch (RuntimeException | Error cleanup) {
				failure = retainCloseFailure(failure, cleanup);
			}
		}
		if (failure instanceof RuntimeException problem) {
			throw problem;
		}
		if (failure instanceof Error problem) {
			throw problem;
		}
		if (failure != null) {
			throw new IllegalStateException("adjacency cursor cleanup failed", failure);
		}
	}

	private void ensureOpen() {
		if (closed) {
			throw new IllegalStateException("adjacency cursor is closed");
		}
	}

	/**
	 * Returns every traversal, filter and counter field to its starting value while keeping the
	 * buffers and the open sources, so a released cursor can be bound to a new run.
	 */
	private void resetReusable(KernelCancellation cancellation) {
		ensureOpen();
		this.cancellation = cancellation;
		pageRow = -1;
		pageRows = 0;
		pageRootBatchFrom = -1;
		pageRootBatchSize = 0;
		pageFiber = 0;
		pageFiberCount = 0;
		pageFiberQuadOffset = 0L;
		fiberBatchSize = 0;
		fiberBatchIndex = 0;
		graphSpanAccess = false;
		contextMatch = false;
		wantedContext = -1L;
		excludeDefault = false;
		runBatchFrom = -1L;
		runBatchSize = 0;
		runBatchLimit = 1;
		runCommonContext = -1L;
		runFiberCommonContext = -1L;
		contextProofFrom = -1L;
		runFiberQuadOffset = 0L;
		runFiberCount = 0L;
		runFiberBatchSize = 0;
		runFiberBatchIndex = 0;
		root = 0L;
		rootQuads = 0L;
		rootFibers = 0L;
		neighbor = 0L;
		multiplicity = 0L;
		fiberQuadOffset = 0L;
		contextIndex = -1L;
		contextBatchStart = -1L;
		contextBatchSize = 0;
		context = 0L;
		pageCommonContext = false;
		pageCommonContextId = 0L;
		rootReady = false;
		fiberReady = false;
		contextReady = false;
		neighborValuesCopied = 0L;
		contextValuesCopied = 0L;
	}

	/**
	 * Keeps the current cancellation; the next activation replaces it.
	 */
	private void releaseReusable() {
		resetReusable(cancellation);
	}

	private void checkCancelled() {
		KernelRuntime.checkCancelled(cancellation);
	}

	private void checkRoot() {
		ensureOpen();
		if (!rootReady) {
			throw new IllegalStateException("advanceRoot must succeed before reading the root");
		}
	}

	private void checkFiber() {
		checkRoot();
		if (!fiberReady) {
			throw new IllegalStateException("advanceFiber must succeed before reading the fiber");
		}
	}

	/**
	 * Throws only when closing fails and no primary failure was given; with a primary, close
	 * failures are suppressed into it and nothing is thrown here.
	 */
	private static void closeOwned(
			NativeAdjacency.AdjacencyPageCursor pages,
			NativeAdjacency.KeyRunCursor runs,
			Throwable primary) {
		Throwable failure = closeResource(pages, primary);
		failure = closeResource(runs, failure);
		if (failure != primary) {
			if (failure instanceof RuntimeException problem) {
				throw problem;
			}
			if (failure instanceof Error problem) {
				throw problem;
			}
			throw new IllegalStateException("adjacency cursor cleanup failed", failure);
		}
	}

	/**
	 * Never throws: returns primary, or the close failure merged with it.
	 */
	private static Throwable closeResource(AutoCloseable resource, Throwable primary) {
		if (resource == null) {
			return primary;
		}
		try {
			resource.close();
			return primary;
		} catch (Throwable cleanup) {
			return retainCloseFailure(primary, cleanup);
		}
	}

	/**
	 * The first failure wins. The identity check matters because Throwable.addSuppressed rejects
	 * adding an exception to itself.
	 */
	private static Throwable retainCloseFailure(Throwable primary, Throwable cleanup) {
		if (primary == null) {
			return cleanup;
		}
		if (primary != cleanup) {
			primary.addSuppressed(cleanup);
		}
		return primary;
	}

	/**
	 * One-shot KeyRunCursor over a single resolved run. advance succeeds once, every read needs
	 * that advance, and contextSpan always reports success.
	 */
	private static final class SingleRunCursor implements NativeAdjacency.KeyRunCursor {
		private final NativeLmdbQuerySource.RunView view;
		private final long root;
		private final long handle;
		private final long size;
		private boolean positioned;

		private SingleRunCursor(NativeLmdbQuerySource.RunView view, long root, long handle, long size) {
			this.view = view;
			this.root = root;
			this.handle = handle;
			this.size = size;
		}

		@Override
		public boolean advance() {
			if (positioned) {
				return false;
			}
			positioned = true;
			return true;
		}

		@Override
		public long key() {
			checkPositioned();
			return root;
		}

		@Override
		public long runHandle() {
			checkPositioned();
			return handle;
		}

		@Override
		public long runSize() {
			checkPositioned();
			return size;
		}

		@Override
		public boolean contextSpan(
				long fromOffset,
				NativeLmdbQuerySource.RunView.ContextSpan target) {
			checkPositioned();
			view.contextSpan(handle, fromOffset, target);
			return true;
		}

		@Override
		public int copyContextSpan(
				long fromOffset,
				int length,
				long[] neighbors,
				int neighborOffset,
				long[] contexts,
				int contextOffset) {
			checkPositioned();
			return view.copyContextSpan(handle, fromOffset, length,
					neighbors, neighborOffset, contexts, contextOffset);
		}

		@Override
		public long neighborAt(long runOffset) {
			checkPositioned();
			return view.neighborAt(handle, runOffset);
		}

		@Override
		public long contextAt(long runOffset) {
			checkPositioned();
			return view.contextAt(handle, runOffset);
		}

		@Override
		public int copyNeighbors(long runOffset, int length, long[] target, int targetOffset) {
			checkPositioned();
			return view.copyNeighbors(handle, runOffset, length, target, targetOffset);
		}

		/**
		 * Collapses consecutive equal neighbours into fibers. Up to length raw neighbours are
		 * read, and the last group is extended with neighborAt to its true end. Run 5,5,6,6,6,7
		 * with length 4 reads 5,5,6,6 and returns (5,2) and (6,3). Fibers are packed into the same
		 * buffer; the write index never passes the read index, so unread neighbours are never
		 * overwritten.
		 */
		@Override
		public int copyFibers(
				long runOffset,
				int length,
				long[] neighborTarget,
				int neighborOffset,
				long[] multiplicityTarget,
				int multiplicityOffset) {
			checkPositioned();
			if (runOffset < 0L || length < 0 || neighborOffset < 0 || multiplicityOffset < 0
					|| neighborOffset > neighborTarget.length - length
					|| multiplicityOffset > multiplicityTarget.length - length) {
				throw new IllegalArgumentException("invalid resolved-run fiber-copy range");
			}
			long runSize = runSize();
			if (runOffset > runSize) {
				throw new IllegalArgumentException(
						"resolved-run fiber offset exceeds run size: " + runOffset);
			}
			// A zero length, or an offset already at the end, yields no fibers.
			if (length == 0 || runOffset == runSize) {
				return 0;
			}
			int requested = Math.toIntExact(Math.min(length, runSize - runOffset));
			int copied = view.copyNeighbors(
					handle, runOffset, requested, neighborTarget, neighborOffset);
			if (copied < 0 || copied > requested) {
				throw new IllegalStateException(
						"resolved-run neighbor cursor returned an invalid copied count: " + copied);
			}
			if (copied == 0) {
				return 0;
			}
			long offset = runOffset;
			int rawIndex = 0;
			int fibers = 0;
			while (rawIndex < copied && fibers < length) {
				long currentNeighbor = neighborTarget[neighborOffset + rawIndex];
				long start = offset;
				do {
					offset++;
				} while (++rawIndex < copied && neighborTarget[neighborOffset + rawIndex] == currentNeighbor);
				if (rawIndex == copied) {
					while (offset < runSize && view.neighborAt(handle, offset) == currentNeighbor) {
						offset++;
					}
				}
				neighborTarget[neighborOffset + fibers] = currentNeighbor;
				multiplicityTarget[multiplicityOffset + fibers] = offset - start;
				fibers++;
				if (rawIndex == copied) {
					break;
				}
			}
			return fibers;
		}

		@Override
		public int copyContexts(long runOffset, int length, long[] target, int targetOffset) {
			checkPositioned();
			return view.copyContexts(handle, runOffset, length, target, targetOffset);
		}

		private void checkPositioned() {
			if (!positioned) {
				throw new IllegalStateException("advance must succeed before reading the run");
			}
		}
	}

	/**
	 * Rebindable KeyRunCursor that reads either from a bound run cursor or from a view plus
	 * handle. With a bound cursor the handle is set to 1, so runHandle stays positive. Closing it
	 * does nothing to the bound cursor or the view.
	 */
	private static final class ReusableRunCursor implements NativeAdjacency.KeyRunCursor {
		private NativeAdjacency.BoundRunCursor bound;
		private NativeLmdbQuerySource.RunView view;
		private long root;
		private long handle;
		private long size;
		private boolean positioned;

		/**
		 * Binding always clears the position; advance must run again before any read.
		 */
		void bind(NativeAdjacency.BoundRunCursor bound, long root, long size) {
			this.bound = Objects.requireNonNull(bound, "bound");
			this.view = null;
			this.root = root;
			this.handle = 1L;
			this.size = size;
			positioned = false;
		}

		void bind(
				NativeLmdbQuerySource.RunView view,
				long root,
				long handle,
				long size) {
			this.bound = null;
			this.view = Objects.requireNonNull(view, "view");
			this.root = root;
			this.handle = handle;
			this.size = size;
			positioned = false;
		}

		/**
		 * Drops both sources so a released owner holds no reference to the last run.
		 */
		void clear() {
			bound = null;
			view = null;
			root = 0L;
			handle = 0L;
			size = 0L;
			positioned = false;
		}

		@Override
		public boolean advance() {
			if (positioned) {
				return false;
			}
			positioned = true;
			return true;
		}

		@Override
		public long key() {
			checkPositioned();
			return root;
		}

		@Override
		public long runHandle() {
			checkPositioned();
			return handle;
		}

		@Override
		public long runSize() {
			checkPositioned();
			return size;
		}

		@Override
		public boolean contextSpan(
				long fromOffset,
				NativeLmdbQuerySource.RunView.ContextSpan target) {
			checkPositioned();
			if (bound != null) {
				return bound.contextSpan(fromOffset, target);
			}
			view.contextSpan(handle, fromOffset, target);
			return true;
		}

		@Override
		public int copyContextSpan(
				long fromOffset,
				int length,
				long[] neighbors,
				int neighborOffset,
				long[] contexts,
				int contextOffset) {
			checkPositioned();
			return bound != null
					? bound.copyContextSpan(fromOffset, length, neighbors, neighborOffset, contexts, contextOffset)
					: view.copyContextSpan(handle, fromOffset, length, neighbors, neighborOffset,
							contexts, contextOffset);
		}

		@Override
		public long neighborAt(long runOffset) {
			checkPositioned();
			return bound != null ? bound.neighborAt(runOffset) : view.neighborAt(handle, runOffset);
		}

		@Override
		public long contextAt(long runOffset) {
			checkPositioned();
			return bound != null ? bound.contextAt(runOffset) : view.contextAt(handle, runOffset);
		}

		@Override
		public int copyNeighbors(long runOffset, int length, long[] target, int targetOffset) {
			checkPositioned();
			return bound != null
					? bound.copyNeighbors(runOffset, length, target, targetOffset)
					: view.copyNeighbors(handle, runOffset, length, target, targetOffset);
		}

		/**
		 * Same grouping as SingleRunCursor.copyFibers, but neighbour reads go through this
		 * wrapper's dispatch to the bound cursor or the view.
		 */
		@Override
		public int copyFibers(
				long runOffset,
				int length,
				long[] neighborTarget,
				int neighborOffset,
				long[] multiplicityTarget,
				int multiplicityOffset) {
			checkPositioned();
			if (runOffset < 0L || length < 0 || neighborOffset < 0 || multiplicityOffset < 0
					|| neighborOffset > neighborTarget.length - length
					|| multiplicityOffset > multiplicityTarget.length - length) {
				throw new IllegalArgumentException("invalid resolved-run fiber-copy range");
			}
			if (runOffset > size) {
				throw new IllegalArgumentException(
						"resolved-run fiber offset exceeds run size: " + runOffset);
			}
			if (length == 0 || runOffset == size) {
				return 0;
			}
			int requested = Math.toIntExact(Math.min(length, size - runOffset));
			int copied = copyNeighbors(runOffset, requested, neighborTarget, neighborOffset);
			if (copied < 0 || copied > requested) {
				throw new IllegalStateException(
						"resolved-run neighbor cursor returned an invalid copied count: " + copied);
			}
			if (copied == 0) {
				return 0;
			}
			long offset = runOffset;
			int rawIndex = 0;
			int fibers = 0;
			while (rawIndex < copied && fibers < length) {
				long currentNeighbor = neighborTarget[neighborOffset + rawIndex];
				long start = offset;
				do {
					offset++;
				} while (++rawIndex < copied && neighborTarget[neighborOffset + rawIndex] == currentNeighbor);
				if (rawIndex == copied) {
					while (offset < size && neighborAt(offset) == currentNeighbor) {
						offset++;
					}
				}
				neighborTarget[neighborOffset + fibers] = currentNeighbor;
				multiplicityTarget[multiplicityOffset + fibers] = offset - start;
				fibers++;
				if (rawIndex == copied) {
					break;
				}
			}
			return fibers;
		}

		@Override
		public int copyContexts(long runOffset, int length, long[] target, int targetOffset) {
			checkPositioned();
			return bound != null
					? bound.copyContexts(runOffset, length, target, targetOffset)
					: view.copyContexts(handle, runOffset, length, target, targetOffset);
		}

		private void checkPositioned() {
			if (!positioned) {
				throw new IllegalStateException("reusable run cursor is not positioned");
			}
		}

		@Override
		public void close() {
		}
	}
}
