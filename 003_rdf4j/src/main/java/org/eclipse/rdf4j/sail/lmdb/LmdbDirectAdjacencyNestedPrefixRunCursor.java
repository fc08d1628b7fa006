/*
 * Walks a direct adjacency root by root and, within each root's run of entries, groups consecutive
 * entries that share a neighbor into one emitted prefix of root, predicate and neighbor. The
 * constructor takes a lease on the read view and opens a root scan over every key ordinal. It then
 * applies any key-range bounds from the plan through seekTo and stopBefore. next drives advance,
 * which pulls roots through advanceRoot, skips context spans the plan rejects, filters entries by
 * context and quad, and counts the surviving entries as the group's multiplicity. Neighbors and
 * contexts are decoded into fixed blocks tied to the current context span, so moving to another
 * root or seeking must clear them. close publishes the cursor's counters to the plan's shared
 * totals once, then closes the root scan and adjacency and releases the lease.
 */
package org.eclipse.rdf4j.sail.lmdb;

import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

/**
 * Prefix-run cursor over a direct root adjacency, emitting one prefix per distinct root and neighbor.
 */
final class LmdbDirectAdjacencyNestedPrefixRunCursor implements LmdbPrefixRunCursor {

	/**
	 * Upper bound on values decoded per block; a block is also cut at the end of the current
	 * context span, so a span of 10000 entries is read in blocks of 4096, 4096 and 1808.
	 */
	private static final int DECODE_BLOCK_SIZE = 4096;

	private final LmdbAdjacencyReadView view;
	private final LmdbDirectNativeAdjacency adjacency;
	private final long predicate;
	private final boolean outgoing;
	private final boolean countRunRows;
	private final LmdbPrefixRunPlan plan;
	private final long keyCount;
	/**
	 * Reused output row in subject, predicate, object, context order; advance fills the root and
	 * neighbor slots by direction and quad() fills the context slot, so the array is overwritten
	 * on each step.
	 */
	private final long[] quad = { 0L, 0L, 0L, 0L };
	private final NativeLmdbQuerySource.RunView.ContextSpan contextSpan = new NativeLmdbQuerySource.RunView.ContextSpan();
	/**
	 * Offset at which the cached context span was fetched; -1 makes ensureContextSpan refetch on
	 * the next lookup.
	 */
	private long contextSpanStart = -1L;
	private final long[] neighborBlock = new long[DECODE_BLOCK_SIZE];
	private final long[] contextBlock = new long[DECODE_BLOCK_SIZE];

	private LmdbDirectNativeAdjacency.RootScanCursor rootCursor;
	/**
	 * One past the ordinal of the current root, because advanceRoot increments it once per root;
	 * seek uses it as the floor when reopening the root scan.
	 */
	private long nextOrdinal;
	private long runOffset;
	private long rootRunSize;
	/**
	 * First accepted offset of the current group; its context is decoded lazily by quad() unless
	 * the filter path already decoded it.
	 */
	private long representativeOffset;
	private long representativeContext;
	private long runRowCount;
	private long rootsScanned;
	private long prefixesEmitted;
	private long rowsCounted;
	/**
	 * Pending neighbor seek; advanceRoot applies it only to the first non-empty root after a seek
	 * and then drops it.
	 */
	private long seekRoot;
	private long seekNeighbor;
	private boolean hasSeekNeighbor;
	/**
	 * Exclusive upper bound given as a root or as a root and neighbor; reachedStop checks it and
	 * reaching it closes the cursor.
	 */
	private long[] stopPrefix;
	private boolean rootReady;
	private boolean representativeContextDecoded;
	private long neighborBlockOffset = -1L;
	private int neighborBlockLength;
	private long contextBlockOffset = -1L;
	private int contextBlockLength;
	private boolean closed;
	private NativeLmdbQuerySource.CursorCancellation cancellation;
	private int cancellationTick;

	LmdbDirectAdjacencyNestedPrefixRunCursor(LmdbAdjacencyReadView view, LmdbDirectNativeAdjacency adjacency,
			long predicate, boolean outgoing, boolean countRunRows, LmdbPrefixRunPlan plan) {
		this(view, adjacency, predicate, outgoing, countRunRows, plan, null);
	}

	LmdbDirectAdjacencyNestedPrefixRunCursor(LmdbAdjacencyReadView view, LmdbDirectNativeAdjacency adjacency,
			long predicate, boolean outgoing, boolean countRunRows, LmdbPrefixRunPlan plan,
			NativeLmdbQuerySource.CursorCancellation cancellation) {
		this.cancellation = cancellation == null ? null : cancellation.forWorker();
		long resolvedKeyCount = 0;
		LmdbDirectNativeAdjacency.RootScanCursor resolvedCursor = null;
		boolean leaseHeld = false;
		try {
			// The lease is retained before anything is opened, and leaseHeld makes the failure
			// path release it only if it was actually taken.
			view.retainLease();
			leaseHeld = true;
			checkpointCancellation();
			Runnable cancellationPoll = cancellation == null ? null : this::pollCancellation;
			resolvedKeyCount = adjacency.keyCount(cancellationPoll);
			resolvedCursor = adjacency.rootScanCursor(0L, resolvedKeyCount, cancellationPoll);
			// Open counters are bumped only after every resource has opened, so a failed
			// construction is not counted.
			LmdbPrefixRunPlan.OPENED.incrementAndGet();
			LmdbPrefixRunPlan.ADJACENCY_OPENED.incrementAndGet();
			(outgoing ? LmdbPrefixRunPlan.OUTGOING_ADJACENCY_OPENED
					: LmdbPrefixRunPlan.INCOMING_ADJACENCY_OPENED).incrementAndGet();
		} catch (RuntimeException | Error failure) {
			// On failure the root scan, the adjacency and the lease are closed in that order, with
			// close failures combined with the original failure, which is then rethrown.
			Throwable retained = KernelRuntime.closeResource(resolvedCursor, failure);
			retained = KernelRuntime.closeResource(adjacency, retained);
			if (leaseHeld) {
				retained = KernelRuntime.closeResource(view::releaseLease, retained);
			}
			KernelRuntime.rethrowCloseFailureIfNotPrimary(retained, failure);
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
		// Runs after every field is assigned, because seekTo reads rootCursor, keyCount and the
		// cancellation handle.
		applyRangeBounds();
	}

	/**
	 * Turns the plan's key range for this predicate and direction into a starting seek and a stop
	 * prefix; with no key range the cursor scans every root.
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

	/**
	 * Any failure, including overflow from Math.addExact in advance, closes the cursor before
	 * rethrowing, so later calls return false.
	 */
	@Override
	public boolean next() {
		if (closed) {
			return false;
		}
		try {
			enterCancellation();
			boolean advanced = advance();
			checkpointCancellation();
			return advanced;
		} catch (RuntimeException | Error failure) {
			KernelRuntime.closeCursor(this, failure);
			throw failure;
		}
	}

	private void enterCancellation() {
		if (cancellation != null) {
			cancellation = cancellation.forWorker();
		}
		checkpointCancellation();
	}

	private void checkpointCancellation() {
		if (cancellation != null) {
			cancellation.checkpoint();
		}
	}

	/**
	 * Called inside the hot loops: the poll runs every time, and the deadline probe runs only when
	 * the tick's low ten bits are zero, once per 1024 calls.
	 */
	private void pollCancellation() {
		if (cancellation != null) {
			cancellation.poll();
			if ((++cancellationTick & 0x3FF) == 0) {
				cancellation.checkpointProbeDeadline();
			}
		}
	}

	/**
	 * A group is the maximal stretch of consecutive candidate offsets whose decoded neighbor
	 * equals the first one. runOffset moves past the whole group even when the filters reject all
	 * of it, and the loop then tries the next group or root.
	 */
	private boolean advance() {
		while (!closed) {
			pollCancellation();
			// Loads a new root when none is loaded or the current run is used up; when no roots
			// remain the cursor closes.
			if (!(rootReady && runOffset < rootRunSize) && !advanceRoot()) {
				close();
				return false;
			}
			runOffset = nextContextCandidate(runOffset);
			if (runOffset >= rootRunSize) {
				continue;
			}
			long root = rootCursor.key();
			long neighbor = bufferedNeighborAt(runOffset);
			// The stop bound is checked against the group's first entry before any filtering.
			if (reachedStop(root, neighbor)) {
				close();
				return false;
			}
			representativeOffset = runOffset;
			representativeContextDecoded = false;
			long next = nextContextCandidate(runOffset + 1);
			while (next < rootRunSize && bufferedNeighborAt(next) == neighbor) {
				pollCancellation();
				next = nextContextCandidate(next + 1);
			}
			// Outgoing adjacency puts the root in the subject slot and the neighbor in the object
			// slot; incoming swaps them.
			int rootField = outgoing ? 0 : 2;
			int neighborField = outgoing ? 2 : 0;
			quad[rootField] = root;
			quad[neighborField] = neighbor;
			quad[1] = predicate;
			long multiplicity = next - runOffset;
			boolean rangeUsesContext = plan.rangeUsesField(3);
			// When the range ignores context, one acceptsQuad check decides the whole group, since
			// every entry in it shares root, predicate and neighbor.
			if (plan.hasKeyRange() && !rangeUsesContext && !plan.acceptsQuad(quad)) {
				multiplicity = 0;
			} else if (plan.hasContextFilter() || rangeUsesContext) {
				multiplicity = 0;
				long offset = runOffset;
				while (offset < next) {
					pollCancellation();
					ensureContextSpan(offset);
					long end = Math.min(next, contextSpan.end());
					// A span with a common context is decided once and credited in one step: for a
					// group covering offsets 10 to 49 inside a span ending at 30, offsets 10 to 29
					// add 20 at once.
					if (contextSpan.hasCommonContext()) {
						long graph = contextSpan.commonContext();
						quad[3] = graph;
						if (plan.acceptsContext(graph) && plan.acceptsQuad(quad)) {
							if (multiplicity == 0) {
								representativeOffset = offset;
								representativeContext = graph;
								representativeContextDecoded = true;
							}
							multiplicity = Math.addExact(multiplicity, end - offset);
						}
						offset = end;
					} else {
						while (offset < end) {
							pollCancellation();
							long candidateContext = bufferedContextAt(offset);
							quad[3] = candidateContext;
							if (plan.acceptsContext(candidateContext) && plan.acceptsQuad(quad)) {
								if (multiplicity == 0) {
									representativeOffset = offset;
									representativeContext = candidateContext;
									representativeContextDecoded = true;
								}
								multiplicity++;
							}
							offset++;
						}
					}
				}
			}
			runOffset = next;
			if (multiplicity == 0) {
				continue;
			}
			// Without countRunRows each group reports one row; with it, the accepted entry count,
			// which is also added to rowsCounted with an overflow check.
			runRowCount = countRunRows ? multiplicity : 1L;
			prefixesEmitted++;
			if (countRunRows) {
				rowsCounted = Math.addExact(rowsCounted, multiplicity);
			}
			return true;
		}
		return false;
	}

	private void ensureContextSpan(long offset) {
		if (offset < contextSpanStart || offset >= contextSpan.end()) {
			adjacency.contextSpan(rootCursor.run(), offset, contextSpan);
			contextSpanStart = offset;
		}
	}

	/**
	 * Returns offset, or the first later offset whose span has mixed contexts or an accepted
	 * common context, skipping rejected spans whole. Returns rootRunSize or more when none remain,
	 * and offset unchanged without a context filter.
	 */
	private long nextContextCandidate(long offset) {
		if (!plan.hasContextFilter()) {
			return offset;
		}
		while (offset < rootRunSize) {
			pollCancellation();
			ensureContextSpan(offset);
			if (!contextSpan.hasCommonContext() || plan.acceptsContext(contextSpan.commonContext())) {
				return offset;
			}
			offset = contextSpan.end();
		}
		return offset;
	}

	/**
	 * Decodes neighbors only, with a null context array, from offset up to one block and never
	 * past the span's end; a copy of zero or fewer values is treated as a run shorter than its
	 * declared size.
	 */
	private long bufferedNeighborAt(long offset) {
		if (offset < neighborBlockOffset || offset >= neighborBlockOffset + neighborBlockLength) {
			neighborBlockOffset = offset;
			ensureContextSpan(offset);
			int requested = (int) Math.min(neighborBlock.length, contextSpan.end() - offset);
			neighborBlockLength = adjacency.copyContextSpan(rootCursor.run(), offset, requested, neighborBlock, 0, null,
					0);
			if (neighborBlockLength <= 0) {
				throw new IllegalStateException("adjacency neighbor run ended before its declared size");
			}
			LmdbPrefixRunPlan.NEIGHBOR_VALUES_DECODED.addAndGet(neighborBlockLength);
		}
		return neighborBlock[(int) (offset - neighborBlockOffset)];
	}

	/**
	 * A common-context span answers without decoding; otherwise contexts are decoded into their
	 * own block, the same way as neighbors.
	 */
	private long bufferedContextAt(long offset) {
		ensureContextSpan(offset);
		if (contextSpan.hasCommonContext()) {
			return contextSpan.commonContext();
		}
		if (offset < contextBlockOffset || offset >= contextBlockOffset + contextBlockLength) {
			contextBlockOffset = offset;
			int requested = (int) Math.min(contextBlock.length, contextSpan.end() - offset);
			contextBlockLength = adjacency.copyContextSpan(rootCursor.run(), offset, requested, null, 0, contextBlock,
					0);
			if (contextBlockLength <= 0) {
				throw new IllegalStateException("adjacency context run ended before its declared size");
			}
			LmdbPrefixRunPlan.CONTEXT_VALUES_DECODED.addAndGet(contextBlockLength);
		}
		return contextBlock[(int) (offset - contextBlockOffset)];
	}

	/**
	 * Offsets are positions within the current root's run, so the cached span and blocks go stale
	 * whenever the run changes.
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
	 * A pending neighbor seek starts a matching root's run at the adjacency's lower bound for that
	 * neighbor, with a negative bound treated as 0. If that start is at or past the run's end, the
	 * root is skipped.
	 */
	private boolean advanceRoot() {
		while (rootCursor.advance()) {
			pollCancellation();
			nextOrdinal++;
			rootsScanned++;
			rootRunSize = rootCursor.size();
			clearDecodeBlocks();
			if (rootRunSize <= 0) {
				continue;
			}
			runOffset = 0L;
			rootReady = true;
			if (hasSeekNeighbor && rootCursor.key() == seekRoot) {
				long lowerBound = adjacency.lowerBound(rootCursor.run(), 0L, seekNeighbor, 0L);
				runOffset = lowerBound < 0L ? 0L : lowerBound;
			}
			// Cleared after the first non-empty root whether or not its key matched, so a neighbor
			// seek affects at most one root.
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
		if (closed) {
			return false;
		}
		try {
			enterCancellation();
			boolean positioned = seek(prefixValues);
			checkpointCancellation();
			return positioned;
		} catch (RuntimeException | Error failure) {
			KernelRuntime.closeCursor(this, failure);
			throw failure;
		}
	}

	/**
	 * A null or empty prefix leaves the position alone and returns whether the cursor is open.
	 * Example: with the current root at ordinal 4, nextOrdinal is 5, so a seek whose lower bound
	 * is 3 reopens at 5. A seek that names the current root plus a neighbor reopens at 4.
	 */
	private boolean seek(long[] prefixValues) {
		if (closed || prefixValues == null || prefixValues.length == 0) {
			return !closed;
		}
		long root = prefixValues[0];
		long lowerBound = adjacency.lowerBoundKeyOrdinal(root);
		// Never reopens before nextOrdinal, except to revisit the current root for a later
		// neighbor, so seeking only moves forward.
		long floor = nextOrdinal;
		if (rootReady && prefixValues.length > 1 && rootCursor.key() == root) {
			floor = nextOrdinal - 1;
		}
		long ordinal = Math.max(floor, lowerBound);
		// A target at or past the last key ordinal leaves nothing to scan, so the cursor closes.
		if (ordinal >= keyCount) {
			close();
			return false;
		}
		rootCursor.close();
		rootCursor = adjacency.rootScanCursor(ordinal, keyCount,
				cancellation == null ? null : this::pollCancellation);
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
		// Copied so the caller may reuse its array.
		stopPrefix = prefixValues == null ? null : prefixValues.clone();
	}

	/**
	 * Compares unsigned. For stop {5, 9}: root 5 with neighbor 8 continues, while root 5 with
	 * neighbor 9, or root 6, stops.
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
		// The representative context is decoded only on first request, so callers that read only
		// prefix values skip context decoding.
		if (!representativeContextDecoded) {
			representativeContext = bufferedContextAt(representativeOffset);
			representativeContextDecoded = true;
		}
		quad[3] = representativeContext;
		return quad;
	}

	@Override
	public long prefixValue(int field) {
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

	/**
	 * Counts roots advanced over, including those with empty runs, not individual entries.
	 */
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

	/**
	 * The closed flag publishes counters only once. A failure from closing the scan or the
	 * adjacency comes first, and a lease-release failure is added to it as suppressed. The
	 * surviving failure is rethrown by its type.
	 */
	@Override
	public void close() {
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
