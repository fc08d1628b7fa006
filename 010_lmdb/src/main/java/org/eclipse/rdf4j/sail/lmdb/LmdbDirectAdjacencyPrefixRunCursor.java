/*
 * Walks the roots of one predicate's native adjacency and emits one prefix run per accepted root;
 * the root is the subject when outgoing and the object otherwise. A run's row count is the fixed
 * whole-plane count, the number of rows that pass the plan's context filter and key range, or 1.
 * The constructor takes the view's lease and a root scan cursor over all keys, then applies the
 * plan's key range through seekTo and stopBefore. next() writes the root and predicate into a
 * shared quad, while quad() decodes the neighbor and context of a representative accepted row only
 * when asked. close() publishes the counters and releases the root cursor, the adjacency and the
 * lease.
 */
package org.eclipse.rdf4j.sail.lmdb;

import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource;

final class LmdbDirectAdjacencyPrefixRunCursor implements LmdbPrefixRunCursor {

    private final LmdbAdjacencyReadView view;
    private final LmdbDirectNativeAdjacency adjacency;
    private LmdbDirectNativeAdjacency.RootScanCursor rootCursor;
    private final long predicate;
    private final boolean outgoing;
    private final boolean countRunRows;
    /**
     * Zero emits nothing. A positive value is reported as the row count of a single run, after
     * which the cursor stops. A negative value makes each run's count come from its rows.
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
     * Offset within the current run of the first accepted row; quad() later decodes the neighbor
     * and context found at this offset.
     */
    private long representativeOffset;
    private long representativeContext;
    private long stopRoot;
    private boolean hasStop;
    /**
     * Set once a whole-plane run has been emitted, so that later next and seekTo calls return
     * false without touching the root cursor.
     */
    private boolean stopAfterCurrent;
    private boolean representativeContextDecoded;
    private boolean representativeQuadDecoded;
    private boolean closed;

    LmdbDirectAdjacencyPrefixRunCursor(
            LmdbAdjacencyReadView view,
            LmdbDirectNativeAdjacency adjacency,
            long predicate,
            boolean outgoing,
            boolean countRunRows,
            long wholePlaneRows,
            LmdbPrefixRunPlan plan) {
        // Partly opened state is kept in locals so the catch block undoes only what was actually
        // acquired.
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
            (outgoing
                    ? LmdbPrefixRunPlan.OUTGOING_ADJACENCY_OPENED
                    : LmdbPrefixRunPlan.INCOMING_ADJACENCY_OPENED)
                    .incrementAndGet();
        } catch (RuntimeException | Error failure) {
            if (resolvedCursor != null) {
                try {
                    resolvedCursor.close();
                } catch (RuntimeException | Error cleanup) {
                    if (cleanup != failure) {
                        failure.addSuppressed(cleanup);
                    }
                }
            }
            // The adjacency is closed on this failure path as well as in close(), so the cursor is
            // responsible for closing it from the moment it is constructed, whether or not
            // construction succeeds.
            try {
                adjacency.close();
            } catch (RuntimeException | Error cleanup) {
                if (cleanup != failure) {
                    failure.addSuppressed(cleanup);
                }
            }
            if (leaseHeld) {
                try {
                    view.releaseLease();
                } catch (RuntimeException | Error cleanup) {
                    if (cleanup != failure) {
                        failure.addSuppressed(cleanup);
                    }
                }
            }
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
        // Range bounds are applied only after every field is set, because seekTo reads the
        // adjacency, keyCount, nextOrdinal and rootCursor.
        applyRangeBounds();
    }

    private void applyRangeBounds() {
        if (!plan.hasKeyRange()) {
            return;
        }
        LmdbPrefixRunPlan.RANGE_BOUNDED_EXECUTIONS.incrementAndGet();
        // The low bound moves the cursor forward, and the high bound becomes an exclusive stop
        // root.
        final LmdbKeyRange.DirectionalBounds bounds = plan.directionalBounds(predicate, outgoing);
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
        // A whole-plane count of zero skips the loop entirely, so the cursor closes on the first
        // call.
        if (wholePlaneRows != 0L && !stopAfterCurrent) {
            while (rootCursor.advance()) {
                final long root = rootCursor.key();
                final long size = rootCursor.size();
                // Counts every root advanced past, so that a later seekTo never moves back before
                // it.
                nextOrdinal++;
                if (hasStop && Long.compareUnsigned(root, stopRoot) >= 0) {
                    close();
                    return false;
                }

                keysScanned++;
                // Empty runs count as scanned but are never emitted.
                if (size <= 0L) {
                    continue;
                }
                final int rootField = outgoing ? 0 : 2;
                final int neighborField = outgoing ? 2 : 0;
                quad[rootField] = root;
                quad[1] = predicate;
                long acceptedRows = size;
                representativeOffset = 0L;
                representativeContextDecoded = false;
                final boolean rangeUsesNeighbor = plan.rangeUsesField(neighborField);
                final boolean rangeUsesContext = plan.rangeUsesField(3);
                // When the range involves only the root and the predicate, a single check accepts
                // or rejects the whole run without decoding any row.
                if (plan.hasKeyRange() && !rangeUsesNeighbor && !rangeUsesContext
                        && !plan.acceptsQuad(quad)) {
                    continue;
                }
                // Otherwise the run is examined span by span, one contextSpan at a time, and
                // acceptedRows restarts from zero.
                if (plan.hasContextFilter() || rangeUsesNeighbor || rangeUsesContext) {
                    acceptedRows = 0L;
                    for (long offset = 0L; offset < size;) {
                        adjacency.contextSpan(rootCursor.run(), offset, contextSpan);
                        final long end = contextSpan.end();
                        final boolean common = contextSpan.hasCommonContext();
                        // A span that shares one context is judged once. It is rejected as a
                        // whole, or, if the range does not involve the neighbor, accepted in bulk;
                        // for example, an accepted span from offset 4 to end 10 adds 6 rows.
                        if (common) {
                            final long graph = contextSpan.commonContext();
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
                        // Per-row path, taken for spans without a common context or whenever the
                        // range needs each row's neighbor value.
                        for (; offset < end; offset++) {
                            if (rangeUsesNeighbor) {
                                quad[neighborField] = adjacency.neighborInContextSpan(
                                        rootCursor.run(), offset);
                                LmdbPrefixRunPlan.NEIGHBOR_VALUES_DECODED.incrementAndGet();
                            }
                            // When there is neither a context filter nor a range on the context, a
                            // span without a common context leaves the candidate context at 0 and
                            // is never decoded.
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
                                // The representative context is marked as decoded only if it was
                                // actually read here; otherwise quad() decodes it later.
                                representativeContextDecoded = common || plan.hasContextFilter() || rangeUsesContext;
                            }
                            acceptedRows++;
                        }
                    }
                    if (acceptedRows == 0L) {
                        continue;
                    }
                }
                // A non-negative whole-plane count takes priority. Otherwise the run reports its
                // accepted rows when counting, or 1 when it is not counting.
                runRowCount = wholePlaneRows >= 0L ? wholePlaneRows
                        : countRunRows ? acceptedRows : 1L;
                // The cached representative belongs to the previous run, so it is invalidated for
                // the run just found.
                representativeQuadDecoded = false;
                prefixesEmitted++;
                if (countRunRows) {
                    rowsCounted = Math.addExact(rowsCounted, runRowCount);
                }
                if (wholePlaneRows >= 0L) {
                    // The whole-plane count is emitted once; later calls stop instead of advancing the cursor.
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
    public boolean seekTo(long value) {
        if (closed || stopAfterCurrent) {
            return false;
        }
        // Uses the later of the current position and the key's lower bound, so seeking never goes
        // backward. Example: nextOrdinal 12 and lower bound 5 reopen the scan at 12.
        final long lowerBound = adjacency.lowerBoundKeyOrdinal(value);
        final long ordinal = Math.max(nextOrdinal, lowerBound);
        // Seeking past the last key closes the cursor, which also publishes the counters and
        // releases the lease.
        if (ordinal >= keyCount) {
            nextOrdinal = keyCount;
            close();
            return false;
        }
        // The old root cursor is closed before it is replaced, so only one root cursor is open at
        // a time.
        rootCursor.close();
        rootCursor = adjacency.rootScanCursor(ordinal, keyCount);
        nextOrdinal = ordinal;
        return true;
    }

    @Override
    public boolean seekTo(long[] prefixValues) {
        if (prefixValues == null || prefixValues.length <= 0) {
            // An empty prefix does not move the cursor; it only reports whether the scan can still
            // continue.
            return !closed && !stopAfterCurrent && nextOrdinal < keyCount;
        }
        return seekTo(prefixValues[0]);
    }

    @Override
    public void stopBefore(long[] prefixValues) {
        hasStop = prefixValues != null && prefixValues.length > 0;
        if (hasStop) {
            stopRoot = prefixValues[0];
        }
    }

    @Override
    public long[] quad() {
        // Decoding happens here at most once per emitted run. A run row count of zero, which is
        // the state before the first emission, skips it.
        if (!representativeQuadDecoded && rootCursor != null && runRowCount > 0L) {
            quad[outgoing ? 2 : 0] = adjacency.neighborInContextSpan(
                    rootCursor.run(), representativeOffset);
            LmdbPrefixRunPlan.NEIGHBOR_VALUES_DECODED.incrementAndGet();
            if (!representativeContextDecoded) {
                representativeContext = adjacency.contextInContextSpan(
                        rootCursor.run(), representativeOffset);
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
        final int rootField = outgoing ? 0 : 2;
        return field == rootField ? quad[rootField] : LmdbPrefixRunCursor.super.prefixValue(field);
    }

    @Override
    public long runRowCount() {
        return runRowCount;
    }

    @Override
    public long distinctNeighborCount() {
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
        // Roots that were scanned but not emitted, such as empty runs and runs with no accepted
        // rows.
        return keysScanned - prefixesEmitted;
    }

    @Override
    public String getIndexName() {
        return "direct-adjacency";
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        // The closed guard makes sure these counters are added to the shared totals only once.
        LmdbPrefixRunPlan.ROWS_SCANNED.addAndGet(keysScanned);
        LmdbPrefixRunPlan.PREFIXES_EMITTED.addAndGet(prefixesEmitted);
        LmdbPrefixRunPlan.ADJACENCY_PREFIXES_EMITTED.addAndGet(prefixesEmitted);
        LmdbPrefixRunPlan.RUN_ROWS_COUNTED.addAndGet(rowsCounted);
        LmdbPrefixRunPlan.ROOTS_VISITED.addAndGet(keysScanned);
        Throwable failure = null;
        try {
            rootCursor.close();
            adjacency.close();
        } catch (RuntimeException | Error e) {
            failure = e;
        }
        // The lease is released even if closing the cursor or the adjacency threw, and the first
        // failure is rethrown as it was.
        try {
            view.releaseLease();
        } catch (RuntimeException | Error e) {
            if (failure == null) {
                failure = e;
            } else if (failure != e) {
                failure.addSuppressed(e);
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
