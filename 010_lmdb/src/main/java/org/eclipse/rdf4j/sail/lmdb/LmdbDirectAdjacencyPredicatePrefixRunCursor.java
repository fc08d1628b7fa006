/*
 * Emits one prefix run per predicate for a single statement plane, using only per-predicate
 * statistics and never reading adjacency rows. The constructor takes the read view's lease and
 * fixes the predicate list, either the one fixed predicate or the plane's active predicates.
 * next() walks that list in order, skips predicates whose quad count is zero, and writes the
 * predicate into field 1 of a shared quad array. seekTo and stopBefore narrow the walk by unsigned
 * predicate value. close() publishes the scan counters to the shared plan statistics and releases
 * the lease, and its closed guard makes sure this happens only once.
 */
package org.eclipse.rdf4j.sail.lmdb;

final class LmdbDirectAdjacencyPredicatePrefixRunCursor implements LmdbPrefixRunCursor {

    private final LmdbAdjacencyReadView view;
    private final LmdbAdjacencyPlaneStatistics statistics;
    private final long[] predicates;
    private final boolean explicit;
    private final boolean countRunRows;
    private final long fixedPredicate;
    private final int plane;

    /**
     * Only field 1 is ever written. quad() returns this same array, so its contents change on each
     * successful next().
     */
    private final long[] quad = new long[4];
    /**
     * Index of the next predicate to consider. seekTo starts its search here, so seeking never
     * moves the cursor backward.
     */
    private int nextOrdinal;
    private long runRowCount;
    private long predicatesScanned;
    private long prefixesEmitted;
    private long rowsCounted;

    private long stopPredicate;
    private boolean hasStop;
    private boolean closed;

    LmdbDirectAdjacencyPredicatePrefixRunCursor(
            LmdbAdjacencyReadView view,
            boolean explicit,
            boolean countRunRows,
            long fixedPredicate) {
        this.view = view;
        this.statistics = view.state().planeStatistics();
        this.explicit = explicit;
        this.countRunRows = countRunRows;
        this.fixedPredicate = fixedPredicate;
        this.plane = explicit ? 0 : 2;
        // A positive fixed predicate limits the cursor to that one value, while zero or a negative
        // value selects every active predicate of the plane. seekTo's binary search gives correct
        // results only if this array is in unsigned ascending order.
        this.predicates = fixedPredicate > 0L ? new long[] { fixedPredicate } : statistics.activePredicates(plane);

        // The lease is taken before the counters are bumped, so the finally block can hand it back
        // if anything in between throws.
        view.retainLease();
        boolean success = false;
        try {
            LmdbPrefixRunPlan.OPENED.incrementAndGet();
            LmdbPrefixRunPlan.ADJACENCY_OPENED.incrementAndGet();
            success = true;
        } finally {
            if (!success) {
                view.releaseLease();
            }
        }
    }

    @Override
    public boolean next() {
        if (closed) {
            return false;
        }
        while (nextOrdinal < predicates.length) {
            final long predicate = predicates[nextOrdinal++];
            if (fixedPredicate > 0L && predicate != fixedPredicate) {
                close();
                return false;
            }
            // The stop bound is exclusive, so a predicate equal to stopPredicate ends the cursor.
            // Example: after stopBefore({7}) over predicates 3 and 7, only 3 is emitted.
            if (hasStop && Long.compareUnsigned(predicate, stopPredicate) >= 0) {
                close();
                return false;
            }
            // Every predicate reached is counted as scanned, even one whose count turns out to be
            // zero. The filtered total is therefore the number of zero-count predicates that were
            // skipped.
            predicatesScanned++;
            final long statementCount = statistics.quadCount(predicate, plane);
            LmdbPrefixRunPlan.METADATA_COUNTS.incrementAndGet();
            if (statementCount <= 0L) {
                continue;
            }

            quad[1] = predicate;
            // Without row counting, each prefix reports a single row, which only tells the caller
            // that the predicate is present.
            runRowCount = countRunRows ? statementCount : 1L;
            prefixesEmitted++;
            if (countRunRows) {
                // addExact throws ArithmeticException instead of silently wrapping if the running
                // total overflows a long.
                rowsCounted = Math.addExact(rowsCounted, statementCount);
            }
            return true;
        }

        close();
        return false;
    }

    @Override
    public boolean seekTo(long value) {
        if (closed) {
            return false;
        }
        // Binary search for the first ordinal at or after nextOrdinal whose predicate is not below
        // value in unsigned order. Example: predicates {2,5,9}, nextOrdinal 0 and value 6 give low
        // 2, so the next call to next() returns 9. When nothing is left the method returns false
        // but leaves the cursor open.
        int low = nextOrdinal;
        int high = predicates.length;
        while (low < high) {
            final int mid = (low + high) >>> 1;
            if (Long.compareUnsigned(predicates[mid], value) < 0) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        nextOrdinal = low;
        return nextOrdinal < predicates.length;
    }

    @Override
    public boolean seekTo(long[] prefixValues) {
        if (prefixValues == null || prefixValues.length == 0) {
            // An empty prefix does not move the cursor; it only reports whether any predicates
            // remain.
            return !closed && nextOrdinal < predicates.length;
        }
        return seekTo(prefixValues[0]);
    }

    @Override
    public void stopBefore(long[] prefixValues) {
        hasStop = prefixValues != null && prefixValues.length > 0;
        if (hasStop) {
            stopPredicate = prefixValues[0];
        }
    }

    @Override
    public long[] quad() {
        return quad;
    }

    @Override
    public long prefixValue(int field) {
        // Only the predicate field is known here, so every other field falls back to the interface
        // default.
        return field == 1 ? quad[1] : LmdbPrefixRunCursor.super.prefixValue(field);
    }

    @Override
    public long runRowCount() {
        return runRowCount;
    }

    @Override
    public long getSourceRowsScannedActual() {
        return predicatesScanned;
    }

    @Override
    public long getSourceRowsMatchedActual() {
        return prefixesEmitted;
    }

    @Override
    public long getSourceRowsFilteredActual() {
        return predicatesScanned - prefixesEmitted;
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
        LmdbPrefixRunPlan.ROWS_SCANNED.addAndGet(predicatesScanned);
        LmdbPrefixRunPlan.PREFIXES_EMITTED.addAndGet(prefixesEmitted);
        LmdbPrefixRunPlan.ADJACENCY_PREFIXES_EMITTED.addAndGet(prefixesEmitted);
        LmdbPrefixRunPlan.RUN_ROWS_COUNTED.addAndGet(rowsCounted);
        view.releaseLease();
    }
}
