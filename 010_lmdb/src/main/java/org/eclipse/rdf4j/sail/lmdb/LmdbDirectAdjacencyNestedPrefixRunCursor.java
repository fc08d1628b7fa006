/*
 * Walks the root keys of a direct adjacency in ordinal order and, within each root's run, merges
 * consecutive edges with the same neighbor into one prefix, reporting root, predicate, neighbor
 * and one representative context. The constructor takes a read-view lease and opens a root scan
 * cursor; next pulls roots through advanceRoot, uses context spans to skip edges the plan's
 * context filter rules out, and decodes neighbors and contexts into 4096-entry blocks. seekTo
 * reopens the root cursor at a later ordinal, stopBefore sets an exclusive upper prefix, and close
 * publishes counters to LmdbPrefixRunPlan and releases cursor, adjacency and lease.
 */
package org.eclipse.rdf4j.sail.lmdb;

import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource;

/** Prefix run cursor over a direct adjacency that emits one prefix per root and neighbor run. */
final class LmdbDirectAdjacencyNestedPrefixRunCursor implements LmdbPrefixRunCursor {

	private static final int DECODE_BLOCK_SIZE = 4096;

	private final LmdbAdjacencyReadView view;
	private final LmdbDirectNativeAdjacency adjacency;
	private final long predicate;
	private final boolean outgoing;
	private final boolean countRunRows;
	private final LmdbPrefixRunPlan plan;
	private final long keyCount;
	private final long[] quad = new long[4];
	private final NativeLmdbQuerySource.RunView.ContextSpan contextSpan =
			new NativeLmdbQuerySource.RunView.ContextSpan();
	/**
	 * -1 together with a span end of -1 after clearDecodeBlocks forces ensureContextSpan to reload
	 * on the next access.
	 */
	private long contextSpanStart = -1L;
	private final long[] neighborBlock = new long[DECODE_BLOCK_SIZE];
	private final long[] contextBlock = new long[DECODE_BLOCK_SIZE];
	private LmdbDirectNativeAdjacency.RootScanCursor rootCursor;
	private long nextOrdinal;
	private long runOffset;
	private long rootRunSize;
	private long representativeOffset;
	private long representativeContext;
	private long runRowCount;
	private long rootsScanned;
	private long prefixesEmitted;
	private long rowsCounted;
	private long seekRoot;
	private long seekNeighbor;
	private boolean hasSeekNeighbor;
	private long[] stopPrefix;
	private boolean rootReady;
	private boolean representativeContextDecoded;
	private long neighborBlockOffset = -1L;
	private int neighborBlockLength;
	private long contextBlockOffset = -1L;
	private int contextBlockLength;
	private boolean closed;

	LmdbDirectAdjacencyNestedPrefixRunCursor(LmdbAdjacencyReadView view,
			LmdbDirectNativeAdjacency adjacency, long predicate, boolean outgoing, boolean countRunRows,
			LmdbPrefixRunPlan plan) {
		// On any failure the partly opened cursor, the adjacency and the lease are released and
		// the original failure is rethrown with cleanup failures suppressed, so this object owns
		// the adjacency from the moment it is constructed.
		long resolvedKeyCount = 0L;
		LmdbDirectNativeAdjacency.RootScanCursor resolvedCursor = null;
		boolean leaseHeld = false;
		try {
			view.retainLease();
			leaseHeld = true;
			resolvedKeyCount = adjacency.keyCount();
			resolvedCursor = adjacency.rootScanCursor(0L, resolvedKeyCount);
			LmdbPrefixRunPlan.OPENED.incrementAndGet();
			LmdbPrefixRunPlan.ADJACENCY_OPENED.incrementAndGet();
			(outgoing ? LmdbPrefixRunPlan.OUTGOING_ADJACENCY_OPENED
					: LmdbPrefixRunPlan.INCOMING_ADJACENCY_OPENED).incrementAndGet();
		} catch (RuntimeException | Error failure) {
			if (resolvedCursor != null) {
				try {
					resolvedCursor.close();
				} catch (RuntimeException | Error cleanup) {
					failure.addSuppressed(cleanup);
				}
			}
			try {
				adjacency.close();
			} catch (RuntimeException | Error cleanup) {
				failure.addSuppressed(cleanup);
			}
			if (leaseHeld) {
				try {
					view.releaseLease();
				} catch (RuntimeException | Error cleanup) {
					failure.addSuppressed(cleanup);
				}
			}
			throw failure;
		}
		this.view = view;
		this.adjacency = adjacency;
		this.predicate = predicate;
		this.outgoing = outgoing;
		this.countRunRows = countRunRows;
		this.plan = plan;
		this.keyCount = resolvedKeyCount;
		this.rootCursor = resolvedCursor;
		// Must run last because seekTo and stopBefore rely on adjacency, keyCount and rootCursor
		// already being set.
		applyRangeBounds();
	}

	/**
	 * Turns the plan's key range into a seek to the inclusive low bound and a stop before the
	 * exclusive high bound.
	 */
	private void applyRangeBounds() {
		if (!plan.hasKeyRange()) {
			return;
		}
		LmdbPrefixRunPlan.RANGE_BOUNDED_EXECUTIONS.incrementAndGet();
		LmdbKeyRange.DirectionalBounds bounds = plan.directionalBounds(predicate, outgoing);
		if (bounds.lowInclusive != null) {
			seekTo(bounds.lowInclusive);
		}
		if (bounds.highExclusive != null) {
			stopBefore(bounds.highExclusive);
		}
	}

	@Override
	public boolean next() {
		while (!closed) {
			if (!rootReady || runOffset >= rootRunSize) {
				if (!advanceRoot()) {
					close();
					return false;
				}
			}
			// Skips spans whose shared context the plan's context filter rejects before any
			// neighbor is decoded.
			runOffset = nextContextCandidate(runOffset);
			if (runOffset >= rootRunSize) {
				continue;
			}
			long root = rootCursor.key();
			long neighbor = bufferedNeighborAt(runOffset);
			// Reaching the stop prefix closes the cursor, so every later call to next also returns
			// false.
			if (reachedStop(root, neighbor)) {
				close();
				return false;
			}
			representativeOffset = runOffset;
			representativeContextDecoded = false;
			// extend the run over all following candidate edges with the same neighbor
			long next = nextContextCandidate(runOffset + 1L);
			while (next < rootRunSize && bufferedNeighborAt(next) == neighbor) {
				next = nextContextCandidate(next + 1L);
			}
			int rootField = outgoing ? 0 : 2;
			int neighborField = outgoing ? 2 : 0;
			quad[rootField] = root;
			quad[neighborField] = neighbor;
			quad[1] = predicate;
			// The candidate edges with this neighbor form the run: runOffset 4 and next 7 give a
			// multiplicity of 3.
			long multiplicity = next - runOffset;
			boolean rangeUsesContext = plan.rangeUsesField(3);
			// When the key range ignores the context, one quad check accepts or rejects the whole
			// run.
			if (plan.hasKeyRange() && !rangeUsesContext && !plan.acceptsQuad(quad)) {
				multiplicity = 0L;
			} else if (plan.hasContextFilter() || rangeUsesContext) {
				// Otherwise the run is recounted context by context: a span with one shared
				// context is accepted or rejected in bulk, and mixed spans are checked edge by
				// edge.
				multiplicity = 0L;
				for (long offset = runOffset; offset < next;) {
					ensureContextSpan(offset);
					long end = Math.min(next, contextSpan.end());
					if (contextSpan.hasCommonContext()) {
						long graph = contextSpan.commonContext();
						quad[3] = graph;
						if (plan.acceptsContext(graph) && plan.acceptsQuad(quad)) {
							// The first accepted edge becomes the representative, so quad()
							// reports a context that passed the filter.
							if (multiplicity == 0L) {
								representativeOffset = offset;
								representativeContext = graph;
								representativeContextDecoded = true;
							}
							// addExact throws ArithmeticException rather than letting the count
							// wrap.
							multiplicity = Math.addExact(multiplicity, end - offset);
						}
						offset = end;
						continue;
					}
					for (; offset < end; offset++) {
						long candidateContext = bufferedContextAt(offset);
						quad[3] = candidateContext;
						if (plan.acceptsContext(candidateContext) && plan.acceptsQuad(quad)) {
							if (multiplicity == 0L) {
								representativeOffset = offset;
								representativeContext = candidateContext;
								representativeContextDecoded = true;
							}
							multiplicity++;
						}
					}
				}
			}
			runOffset = next;
			// A run with no accepted edges emits no prefix, and the loop moves on to the next
			// neighbor.
			if (multiplicity == 0L) {
				continue;
			}
			// Without row counting each prefix reports a single row.
			runRowCount = countRunRows ? multiplicity : 1L;
			prefixesEmitted++;
			if (countRunRows) {
				rowsCounted = Math.addExact(rowsCounted, multiplicity);
			}
			return true;
		}
		return false;
	}

	/**
	 * Reloads the span only when offset falls outside the cached one, so repeated lookups within a
	 * span cost nothing.
	 */
	private void ensureContextSpan(long offset) {
		if (offset < contextSpanStart || offset >= contextSpan.end()) {
			adjacency.contextSpan(rootCursor.run(), offset, contextSpan);
			contextSpanStart = offset;
		}
	}

	/**
	 * Returns offset unchanged when there is no context filter; otherwise it skips whole spans
	 * whose shared context is rejected and stops at the first mixed or accepted span, leaving
	 * mixed spans to per-edge checks.
	 */
	private long nextContextCandidate(long offset) {
		if (!plan.hasContextFilter()) {
			return offset;
		}
		while (offset < rootRunSize) {
			ensureContextSpan(offset);
			if (!contextSpan.hasCommonContext() || plan.acceptsContext(contextSpan.commonContext())) {
				return offset;
			}
			offset = contextSpan.end();
		}
		return offset;
	}

	private long bufferedNeighborAt(long offset) {
		if (offset < neighborBlockOffset || offset >= neighborBlockOffset + neighborBlockLength) {
			neighborBlockOffset = offset;
			ensureContextSpan(offset);
			// A block never crosses the current context span end, so each refill decodes within
			// one span.
			int requested = (int) Math.min(neighborBlock.length, contextSpan.end() - offset);
			neighborBlockLength = adjacency.copyContextSpan(rootCursor.run(), offset, requested,
					neighborBlock, 0, null, 0);
			if (neighborBlockLength <= 0) {
				throw new IllegalStateException("adjacency neighbor run ended before its declared size");
			}
			LmdbPrefixRunPlan.NEIGHBOR_VALUES_DECODED.addAndGet(neighborBlockLength);
		}
		return neighborBlock[(int) (offset - neighborBlockOffset)];
	}

	private long bufferedContextAt(long offset) {
		ensureContextSpan(offset);
		// Spans with a shared context need no decoding at all.
		if (contextSpan.hasCommonContext()) {
			return contextSpan.commonContext();
		}
		if (offset < contextBlockOffset || offset >= contextBlockOffset + contextBlockLength) {
			contextBlockOffset = offset;
			int requested = (int) Math.min(contextBlock.length, contextSpan.end() - offset);
			contextBlockLength = adjacency.copyContextSpan(rootCursor.run(), offset, requested,
					null, 0, contextBlock, 0);
			if (contextBlockLength <= 0) {
				throw new IllegalStateException("adjacency context run ended before its declared size");
			}
			LmdbPrefixRunPlan.CONTEXT_VALUES_DECODED.addAndGet(contextBlockLength);
		}
		return contextBlock[(int) (offset - contextBlockOffset)];
	}

	/**
	 * Block and span offsets are relative to one run, so they must be cleared whenever the root
	 * changes.
	 */
	private void clearDecodeBlocks() {
		contextSpanStart = -1L;
		contextSpan.set(0L, -1L);
		neighborBlockOffset = -1L;
		neighborBlockLength = 0;
		contextBlockOffset = -1L;
		contextBlockLength = 0;
	}

	/**
	 * Skips roots with empty runs; a pending neighbor seek applies only when the first root
	 * reached equals seekRoot, and it is cleared after that root either way, with a negative lower
	 * bound treated as offset 0.
	 */
	private boolean advanceRoot() {
		while (rootCursor.advance()) {
			nextOrdinal++;
			rootsScanned++;
			rootRunSize = rootCursor.size();
			clearDecodeBlocks();
			if (rootRunSize <= 0L) {
				continue;
			}
			runOffset = 0L;
			rootReady = true;
			if (hasSeekNeighbor && rootCursor.key() == seekRoot) {
				long lowerBound = adjacency.lowerBound(rootCursor.run(), 0L, seekNeighbor, 0L);
				runOffset = lowerBound < 0L ? 0L : lowerBound;
			}
			hasSeekNeighbor = false;
			if (runOffset < rootRunSize) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean seekTo(long value) {
		return seekTo(new long[] { value });
	}

	@Override
	public boolean seekTo(long[] prefixValues) {
		// A null or empty prefix leaves the position unchanged and only reports whether the cursor
		// is still open.
		if (closed || prefixValues == null || prefixValues.length == 0) {
			return !closed;
		}
		long root = prefixValues[0];
		long lowerBound = adjacency.lowerBoundKeyOrdinal(root);
		// Taking the max with nextOrdinal means a seek never moves backward, except to revisit the
		// current root for a later neighbor.
		long floor = nextOrdinal;
		// After advancing to the root at ordinal 5, nextOrdinal is 6, so a two-value seek on that
		// same root uses floor 5 to reopen it.
		if (rootReady && prefixValues.length > 1 && rootCursor.key() == root) {
			floor = nextOrdinal - 1;
		}
		long ordinal = Math.max(floor, lowerBound);
		// Seeking past the last key closes the cursor.
		if (ordinal >= keyCount) {
			close();
			return false;
		}
		rootCursor.close();
		rootCursor = adjacency.rootScanCursor(ordinal, keyCount);
		nextOrdinal = ordinal;
		rootReady = false;
		clearDecodeBlocks();
		if (prefixValues.length > 1) {
			seekRoot = root;
			seekNeighbor = prefixValues[1];
			hasSeekNeighbor = true;
		} else {
			hasSeekNeighbor = false;
		}
		return true;
	}

	@Override
	public void stopBefore(long[] prefixValues) {
		// The prefix is cloned so later changes to the caller's array do not move the stop point.
		stopPrefix = prefixValues == null ? null : prefixValues.clone();
	}

	/**
	 * Compares unsigned, root first: stop {10} halts at any root at or above 10, while stop {10,7}
	 * halts at root 10 with neighbor at least 7 or at any root above 10.
	 */
	private boolean reachedStop(long root, long neighbor) {
		if (stopPrefix == null || stopPrefix.length == 0) {
			return false;
		}
		int rootComparison = Long.compareUnsigned(root, stopPrefix[0]);
		if (rootComparison != 0 || stopPrefix.length == 1) {
			return rootComparison >= 0;
		}
		return Long.compareUnsigned(neighbor, stopPrefix[1]) >= 0;
	}

	@Override
	public long[] quad() {
		// The representative context is decoded lazily, only when a caller actually asks for the
		// full quad.
		if (!representativeContextDecoded) {
			representativeContext = bufferedContextAt(representativeOffset);
			representativeContextDecoded = true;
		}
		quad[3] = representativeContext;
		return quad;
	}

	@Override
	public long prefixValue(int field) {
		// Field 1 is always the fixed predicate and fields 0 and 2 come from the current quad; any
		// other field falls back to the interface default.
		if (field == 1) {
			return predicate;
		}
		if (field == 0 || field == 2) {
			return quad[field];
		}
		return LmdbPrefixRunCursor.super.prefixValue(field);
	}

	@Override
	public long runRowCount() {
		return runRowCount;
	}

	@Override
	public long getSourceRowsScannedActual() {
		return rootsScanned;
	}

	@Override
	public long getSourceRowsMatchedActual() {
		return prefixesEmitted;
	}

	@Override
	public long getSourceRowsFilteredActual() {
		return 0L;
	}

	@Override
	public String getIndexName() {
		return outgoing ? "direct-adjacency-soc" : "direct-adjacency-osc";
	}

	@Override
	public void close() {
		// Repeat calls return at once, so the counters are published only once.
		if (closed) {
			return;
		}
		closed = true;
		LmdbPrefixRunPlan.ROWS_SCANNED.addAndGet(rootsScanned);
		LmdbPrefixRunPlan.PREFIXES_EMITTED.addAndGet(prefixesEmitted);
		LmdbPrefixRunPlan.ADJACENCY_PREFIXES_EMITTED.addAndGet(prefixesEmitted);
		LmdbPrefixRunPlan.RUN_ROWS_COUNTED.addAndGet(rowsCounted);
		LmdbPrefixRunPlan.ROOTS_VISITED.addAndGet(rootsScanned);
		LmdbPrefixRunPlan.RUNS_VISITED.addAndGet(prefixesEmitted);
		// The lease release is attempted even if closing the cursor or adjacency failed; the first
		// failure is rethrown, and an Error is rethrown as it is rather than cast.
		Throwable failure = null;
		try {
			rootCursor.close();
			adjacency.close();
		} catch (RuntimeException | Error problem) {
			failure = problem;
		}
		try {
			view.releaseLease();
		} catch (RuntimeException | Error problem) {
			if (failure == null) {
				failure = problem;
			} else if (failure != problem) {
				failure.addSuppressed(problem);
			}
		}
		if (failure instanceof Error error) {
			throw error;
		}
		if (failure != null) {
			throw (RuntimeException) failure;
		}
	}
}
