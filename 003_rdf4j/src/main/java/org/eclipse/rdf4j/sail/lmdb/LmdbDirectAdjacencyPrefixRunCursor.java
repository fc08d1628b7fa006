/*
 * Walks the root keys of one predicate's native adjacency, emitting one prefix per root whose run
 * holds at least one row that passes the plan's range and context filters. The root goes in field
 * 0 for outgoing scans and field 2 for incoming scans, with the predicate in field 1. The
 * constructor leases the view, resolves the key count and opens a root scan cursor, and it owns
 * the adjacency from then on. Range bounds from the plan are applied through seekTo and
 * stopBefore. The neighbor and context of a representative row are decoded only when quad() asks
 * for them. close publishes counters, closes the cursor and adjacency, and releases the lease.
 */
package org.eclipse.rdf4j.sail.lmdb;

import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

final class LmdbDirectAdjacencyPrefixRunCursor implements LmdbPrefixRunCursor {

	private final LmdbAdjacencyReadView view;
	private final LmdbDirectNativeAdjacency adjacency;
	private LmdbDirectNativeAdjacency.RootScanCursor rootCursor;
	private final long predicate;
	private final boolean outgoing;
	private final boolean countRunRows;
	/**
	 * Zero means the cursor emits nothing. A non-negative value makes the first accepted root the
	 * only prefix, with this value as its row count. A negative value sizes each run from its own
	 * accepted rows.
	 */
	private final long wholePlaneRows;
	private final LmdbPrefixRunPlan plan;
	private final long[] quad = new long[4];
	private final NativeLmdbQuerySource.RunView.ContextSpan contextSpan = new NativeLmdbQuerySource.RunView.ContextSpan();
	private final long keyCount;

	private long nextOrdinal;
	private long runRowCount;
	private long keysScanned;
	private long prefixesEmitted;
	private long rowsCounted;
	/**
	 * Offset within the current root's run of the first accepted row, which quad() decodes lazily.
	 */
	private long representativeOffset;
	private long representativeContext;
	private long stopRoot;
	private boolean hasStop;
	/**
	 * Set after emitting the single prefix of a whole-plane run, so the next advance or seek ends
	 * the cursor.
	 */
	private boolean stopAfterCurrent;
	private boolean representativeContextDecoded;
	private boolean representativeQuadDecoded;
	private boolean closed;
	private NativeLmdbQuerySource.CursorCancellation cancellation;
	private int cancellationTick;

	LmdbDirectAdjacencyPrefixRunCursor(LmdbAdjacencyReadView view, LmdbDirectNativeAdjacency adjacency, long predicate,
			boolean outgoing, boolean countRunRows,
			long wholePlaneRows, LmdbPrefixRunPlan plan) {
		this(view, adjacency, predicate, outgoing, countRunRows, wholePlaneRows, plan, null);
	}

	LmdbDirectAdjacencyPrefixRunCursor(LmdbAdjacencyReadView view, LmdbDirectNativeAdjacency adjacency, long predicate,
			boolean outgoing, boolean countRunRows,
			long wholePlaneRows, LmdbPrefixRunPlan plan, NativeLmdbQuerySource.CursorCancellation cancellation) {
		this.cancellation = cancellation == null ? null : cancellation.forWorker();
		long resolvedKeyCount = 0L;
		LmdbDirectNativeAdjacency.RootScanCursor resolvedCursor = null;
		boolean leaseHeld = false;
		try {
			view.retainLease();
			leaseHeld = true;
			checkpointCancellation();
			// The poll callback is passed only when cancellation exists, so native scans otherwise
			// do no polling work.
			Runnable cancellationPoll = cancellation == null ? null : this::pollCancellation;
			resolvedKeyCount = adjacency.keyCount(cancellationPoll);
			resolvedCursor = adjacency.rootScanCursor(0L, resolvedKeyCount, cancellationPoll);
			LmdbPrefixRunPlan.OPENED.incrementAndGet();
			LmdbPrefixRunPlan.ADJACENCY_OPENED.incrementAndGet();
			(outgoing ? LmdbPrefixRunPlan.OUTGOING_ADJACENCY_OPENED : LmdbPrefixRunPlan.INCOMING_ADJACENCY_OPENED)
					.incrementAndGet();
		} catch (RuntimeException | Error failure) {
			// Anything opened so far is released in reverse order, with close failures combined
			// through KernelRuntime, before the original failure is rethrown; the adjacency is
			// closed here as well because this cursor owns it.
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
		this.keyCount = resolvedKeyCount;
		this.rootCursor = resolvedCursor;
		this.predicate = predicate;
		this.outgoing = outgoing;
		this.countRunRows = countRunRows;
		this.wholePlaneRows = wholePlaneRows;
		this.plan = plan;
		applyRangeBounds();
	}

	private void applyRangeBounds() {
		// Without a key range the scan starts at ordinal 0 with no stop bound.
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

	private void pollCancellation() {
		if (cancellation != null) {
			cancellation.poll();
			if ((++cancellationTick & 1023) == 0) {
				cancellation.checkpointProbeDeadline();
			}
		}
	}

	private boolean advance() {
		// With wholePlaneRows 42, the first root that has accepted rows is emitted with
		// runRowCount 42, and the following call closes the cursor.
		if (wholePlaneRows != 0L && !stopAfterCurrent) {
			while (rootCursor.advance()) {
				pollCancellation();
				long root = rootCursor.key();
				long size = rootCursor.size();
				// nextOrdinal tracks the root cursor's position, including the root that hits the
				// stop bound, so seek never rewinds behind roots already consumed.
				nextOrdinal++;
				if (hasStop && Long.compareUnsigned(root, stopRoot) >= 0) {
					close();
					return false;
				}
				keysScanned++;
				if (size <= 0L) {
					continue;
				}
				int rootField = outgoing ? 0 : 2;
				int neighborField = outgoing ? 2 : 0;
				quad[rootField] = root;
				quad[1] = predicate;
				long acceptedRows = size;
				representativeOffset = 0L;
				representativeContextDecoded = false;
				boolean rangeUsesNeighbor = plan.rangeUsesField(neighborField);
				boolean rangeUsesContext = plan.rangeUsesField(3);
				// When the range does not involve the neighbor or context fields, the root and
				// predicate alone decide it, so the run is never decoded.
				if (plan.hasKeyRange() && !rangeUsesNeighbor && !rangeUsesContext && !plan.acceptsQuad(quad)) {
					continue;
				}
				// Context filters and neighbor or context ranges need per-row checks, so the run
				// is walked span by span and acceptedRows is recounted.
				if (plan.hasContextFilter() || rangeUsesNeighbor || rangeUsesContext) {
					acceptedRows = 0L;
					long offset = 0L;
					while (offset < size) {
						pollCancellation();
						adjacency.contextSpan(rootCursor.run(), offset, contextSpan);
						long end = contextSpan.end();
						boolean common = contextSpan.hasCommonContext();
						// A span that shares one context is judged once. If the range does not
						// need the neighbor, the whole span is accepted or skipped at once: a span
						// from offset 0 to end 5 in an accepted graph adds 5 rows.
						if (common) {
							long graph = contextSpan.commonContext();
							quad[3] = graph;
							if (!plan.acceptsContext(graph)
									|| (!rangeUsesNeighbor && !plan.acceptsQuad(quad))) {
								offset = end;
								continue;
							}
							if (!rangeUsesNeighbor) {
								if (acceptedRows == 0L) {
									representativeOffset = offset;
									representativeContext = graph;
									representativeContextDecoded = true;
								}
								acceptedRows = Math.addExact(acceptedRows, end - offset);
								offset = end;
								continue;
							}
						}
						// Per-row path: the neighbor is decoded only when the range uses it, and
						// the context only when the span has none in common and a filter or range
						// needs it; otherwise the context stays 0.
						for (; offset < end; offset++) {
							pollCancellation();
							if (rangeUsesNeighbor) {
								quad[neighborField] = adjacency.neighborInContextSpan(rootCursor.run(), offset);
								LmdbPrefixRunPlan.NEIGHBOR_VALUES_DECODED.incrementAndGet();
							}
							long candidateContext = common ? contextSpan.commonContext() : 0L;
							if (!common && (plan.hasContextFilter() || rangeUsesContext)) {
								candidateContext = adjacency.contextInContextSpan(rootCursor.run(), offset);
								LmdbPrefixRunPlan.CONTEXT_VALUES_DECODED.incrementAndGet();
							}
							quad[3] = candidateContext;
							if (!plan.acceptsContext(candidateContext) || !plan.acceptsQuad(quad)) {
								continue;
							}
							if (acceptedRows == 0L) {
								representativeOffset = offset;
								representativeContext = candidateContext;
								// Marks whether representativeContext holds a real value; if not,
								// quad() decodes it from the run later.
								representativeContextDecoded = common || plan.hasContextFilter() || rangeUsesContext;
							}
							acceptedRows++;
						}
					}
					if (acceptedRows == 0L) {
						continue;
					}
				}
				// A whole-plane count wins; otherwise the run reports its accepted rows when
				// counting, or 1.
				runRowCount = wholePlaneRows >= 0L ? wholePlaneRows : countRunRows ? acceptedRows : 1L;
				representativeQuadDecoded = false;

				prefixesEmitted++;
				if (countRunRows) {
					// addExact throws on overflow, and next turns that into a closed cursor.
					rowsCounted = Math.addExact(rowsCounted, runRowCount);
				}
				if (wholePlaneRows >= 0L) {
					stopAfterCurrent = true;
				}
				return true;
			}
			close();
			return false;
		}
		close();
		return false;
	}

	@Override
	public boolean seekTo(long firstFieldInclusive) {
		if (closed) {
			return false;
		}
		try {
			enterCancellation();
			boolean positioned = seek(firstFieldInclusive);
			checkpointCancellation();
			return positioned;
		} catch (RuntimeException | Error failure) {
			KernelRuntime.closeCursor(this, failure);
			throw failure;
		}
	}

	/**
	 * A seek after the whole-plane prefix reports false without closing.
	 */
	private boolean seek(long firstFieldInclusive) {
		if (stopAfterCurrent) {
			return false;
		}
		long lowerBound = adjacency.lowerBoundKeyOrdinal(firstFieldInclusive);
		// Taking the maximum keeps seeks forward-only: with nextOrdinal 3 and a lower bound of 1,
		// scanning resumes at ordinal 3.
		long ordinal = Math.max(nextOrdinal, lowerBound);
		if (ordinal >= keyCount) {
			nextOrdinal = keyCount;
			close();
			return false;
		}
		// The root cursor cannot jump, so it is replaced by a new one that starts at the target
		// ordinal.
		rootCursor.close();
		rootCursor = adjacency.rootScanCursor(ordinal, keyCount, cancellation == null ? null : this::pollCancellation);
		nextOrdinal = ordinal;
		return true;
	}

	@Override
	public boolean seekTo(long[] prefixInclusive) {
		if (prefixInclusive == null || prefixInclusive.length == 0) {
			// An empty prefix only reports whether roots remain, without moving.
			return !closed && !stopAfterCurrent && nextOrdinal < keyCount;
		}
		return seekTo(prefixInclusive[0]);
	}

	@Override
	public void stopBefore(long[] prefixExclusive) {
		// A null or empty prefix clears any earlier stop bound.
		hasStop = prefixExclusive != null && prefixExclusive.length > 0;
		if (hasStop) {
			stopRoot = prefixExclusive[0];
		}
	}

	@Override
	public long[] quad() {
		// Decoding happens at most once per emitted prefix, because advance resets
		// representativeQuadDecoded, and only while a run with rows is current.
		if (!representativeQuadDecoded && rootCursor != null && runRowCount > 0L) {
			quad[outgoing ? 2 : 0] = adjacency.neighborInContextSpan(rootCursor.run(), representativeOffset);
			LmdbPrefixRunPlan.NEIGHBOR_VALUES_DECODED.incrementAndGet();
			if (!representativeContextDecoded) {
				representativeContext = adjacency.contextInContextSpan(rootCursor.run(), representativeOffset);
				LmdbPrefixRunPlan.CONTEXT_VALUES_DECODED.incrementAndGet();
			}
			quad[3] = representativeContext;
			representativeQuadDecoded = true;
		}
		return quad;
	}

	@Override
	public long prefixValue(int field) {
		if (field == 1) {
			return predicate;
		}
		int rootField = outgoing ? 0 : 2;
		if (field == rootField) {
			return quad[rootField];
		}
		return LmdbPrefixRunCursor.super.prefixValue(field);
	}

	@Override
	public long runRowCount() {
		return runRowCount;
	}

	@Override
	public long distinctNeighborCount() {
		// Delegates to the root cursor, with -1 when no root cursor is set.
		return rootCursor == null ? -1L : rootCursor.distinctNeighborCount();
	}

	@Override
	public long getSourceRowsScannedActual() {
		return keysScanned;
	}

	@Override
	public long getSourceRowsMatchedActual() {
		return prefixesEmitted;
	}

	@Override
	public long getSourceRowsFilteredActual() {
		// Scanned roots that produced no prefix: empty runs, roots rejected by the range, and runs
		// with no accepted rows.
		return keysScanned - prefixesEmitted;
	}

	@Override
	public String getIndexName() {
		return "direct-adjacency";
	}

	@Override
	public void close() {
		// Idempotent, so counters are published once and the lease released once.
		if (closed) {
			return;
		}
		closed = true;
		LmdbPrefixRunPlan.ROWS_SCANNED.addAndGet(keysScanned);
		LmdbPrefixRunPlan.PREFIXES_EMITTED.addAndGet(prefixesEmitted);
		LmdbPrefixRunPlan.ADJACENCY_PREFIXES_EMITTED.addAndGet(prefixesEmitted);
		LmdbPrefixRunPlan.RUN_ROWS_COUNTED.addAndGet(rowsCounted);
		LmdbPrefixRunPlan.ROOTS_VISITED.addAndGet(keysScanned);
		Throwable failure = null;
		try {
			rootCursor.close();
			adjacency.close();
		} catch (RuntimeException | Error problem) {
			failure = problem;
		}
		// The lease is released even when closing the cursor or adjacency threw; the first failure
		// wins, a later one is added as suppressed, and Errors are rethrown as Errors.
		try {
			view.releaseLease();
		} catch (RuntimeException | Error problem) {
			if (failure == null) {
				failure = problem;
			} else if (failure != problem) {
				failure.addSuppressed(problem);
			}
		}
		if (failure instanceof Error) {
			throw (Error) failure;
		} else if (failure != null) {
			throw (RuntimeException) failure;
		}
	}
}
