/*
 * Streams every edge of one predicate's native adjacency as a full quad. The scan root goes into
 * the subject field when bySubject is true and into the object field otherwise, and the neighbor
 * goes into the opposite field. The constructor takes the view's lease and a root scan cursor for
 * the bound context; if that fails, it undoes both and closes the adjacency. advanceRun() moves
 * key, runOffset and runSize to the next context candidate, moving on to later roots as needed.
 * next() returns one quad at a time in a reused array, while fill() copies batches of neighbor and
 * context pairs into a flat row buffer.
 */
package org.eclipse.rdf4j.sail.lmdb;

final class LmdbDirectAdjacencyRootIterator implements RecordIterator {

    static final String INDEX_NAME = "direct-spoc";
    static final String INCOMING_INDEX_NAME = "direct-ospc";
    /**
     * Maximum number of pairs decoded by one copyPairs call in fill, which also limits the size of
     * the scratch arrays.
     */
    private static final int COPY_EDGES = 256;

    private LmdbAdjacencyReadView view;
    private LmdbDirectNativeAdjacency adjacency;
    private final LmdbDirectNativeAdjacency.RootScanCursor cursor;
    private final long predicate;
    /**
     * A negative value accepts any context; otherwise rows with any other context are dropped
     * here, even after the cursor's own candidate search.
     */
    private final long boundContext;
    private final boolean bySubject;
    private long key;
    private long runOffset;
    private long runSize;
    private final long[] quad = new long[4];
    private long[] neighbors;
    private long[] contexts;

    LmdbDirectAdjacencyRootIterator(
            LmdbAdjacencyReadView view,
            LmdbDirectNativeAdjacency adjacency,
            long predicate,
            long boundContext,
            boolean bySubject) {
        LmdbDirectNativeAdjacency.RootScanCursor resolvedCursor = null;
        boolean leaseHeld = false;
        try {
            view.retainLease();
            leaseHeld = true;
            resolvedCursor = adjacency.rootScanCursor(boundContext);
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
        this.cursor = resolvedCursor;
        this.predicate = predicate;
        this.boundContext = boundContext;
        this.bySubject = bySubject;
    }

    @Override
    public String getIndexName() {
        return bySubject ? INDEX_NAME : INCOMING_INDEX_NAME;
    }

    private boolean advanceRun() {
        while (true) {
            // When the current run is used up, the next root's run is loaded with its offset reset
            // to zero. The method returns false only when no roots are left.
            if (runOffset >= runSize) {
                if (!cursor.advance()) {
                    return false;
                }
                key = cursor.key();
                runOffset = 0L;
                runSize = cursor.size();
                continue;
            }
            // nextContextCandidate may skip ahead. An offset at or beyond runSize means this run
            // has no more candidates, so the loop moves on to the next root.
            runOffset = cursor.nextContextCandidate(runOffset);
            if (runOffset < runSize) {
                return true;
            }
        }
    }

    @Override
    public long[] next() {
        while (advanceRun()) {
            final long context = cursor.contextAt(runOffset);
            // A mismatched context advances by one row and searches again.
            if (boundContext >= 0L && context != boundContext) {
                runOffset++;
                continue;
            }
            // The same array is returned on every call, so a caller that keeps a quad must copy
            // it.
            quad[bySubject ? 0 : 2] = key;
            quad[1] = predicate;
            quad[bySubject ? 2 : 0] = cursor.neighborAt(runOffset);
            quad[3] = context;
            runOffset++;
            return quad;
        }
        return null;
    }

    @Override
    public int fill(long[] buffer, int maxRows) {
        final int keyIdx = bySubject ? 0 : 2;
        final int neighborIdx = bySubject ? 2 : 0;
        int rows = 0;
        while (rows < maxRows && advanceRun()) {
            // A pass takes at most COPY_EDGES rows and never more than the buffer has room for,
            // and it stops early at the end of the candidate stretch. Example: maxRows 1000 with
            // 900 rows filled gives copied 100, and a stretch ending 40 past runOffset gives
            // available 40.
            final int copied = Math.min(COPY_EDGES, maxRows - rows);
            final int available = (int) Math.min(copied, cursor.contextCandidateEnd() - runOffset);
            ensureScratch(available);
            final int pairCount = cursor.copyPairs(runOffset, available, neighbors, contexts);
            if (pairCount != available) {
                throw new IllegalStateException("adjacency run ended during root-scan decode");
            }
            for (int index = 0; index < available; index++) {
                // Since available never exceeds maxRows - rows, the buffer holds at most maxRows
                // rows even when no pair is filtered out. The buffer must therefore hold at least
                // maxRows * 4 longs.
                if (boundContext >= 0L && contexts[index] != boundContext) {
                    continue;
                }
                // Rows are packed four longs each, in subject, predicate, object, context order.
                final int base = rows * 4;
                buffer[base + keyIdx] = key;
                buffer[base + 1] = predicate;
                buffer[base + neighborIdx] = neighbors[index];
                buffer[base + 3] = contexts[index];
                rows++;
            }
            // runOffset advances past every pair that was read, whether or not it was filtered
            // out.
            runOffset += available;
        }
        return rows;
    }

    private void ensureScratch(int length) {
        // The scratch arrays only ever grow, and both always have the same length.
        if (neighbors == null || neighbors.length < length) {
            neighbors = new long[length];
            contexts = new long[length];
        }
    }

    @Override
    public void close() {
        Throwable failure = null;
        // Clearing the adjacency makes a repeated close() skip closing the cursor and the
        // adjacency, because the cursor is closed only together with the adjacency.
        final LmdbDirectNativeAdjacency ownedAdjacency = adjacency;
        adjacency = null;
        if (ownedAdjacency != null) {
            try {
                cursor.close();
                ownedAdjacency.close();
            } catch (RuntimeException | Error e) {
                failure = e;
            }
        }
        final LmdbAdjacencyReadView owned = view;
        if (owned != null) {
            view = null;
            try {
                owned.releaseLease();
            } catch (RuntimeException | Error e) {
                if (failure == null) {
                    failure = e;
                } else if (failure != e) {
                    failure.addSuppressed(e);
                }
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
