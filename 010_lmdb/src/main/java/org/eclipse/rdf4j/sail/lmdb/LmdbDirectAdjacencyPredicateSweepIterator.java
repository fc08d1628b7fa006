/*
 * Produces every matching statement across all predicates by opening, one predicate at a time, a
 * per-predicate slice from the store. Each slice uses the same subject, object, context, explicit
 * flag and order. The predicate domain is read from the view's plane statistics at construction,
 * and the view's lease is held until close(). next() drains the current slice, closes it and opens
 * the next one; once the domain is exhausted, the iterator closes itself and returns null.
 */
package org.eclipse.rdf4j.sail.lmdb;

import org.eclipse.rdf4j.common.order.StatementOrder;

final class LmdbDirectAdjacencyPredicateSweepIterator implements RecordIterator {

    static final String INDEX_NAME = "direct-psoc";

    private final LmdbDirectAdjacencyStore store;
    /**
     * Not final, so that close() can clear it; a repeated close() then skips releasing the lease.
     */
    private LmdbAdjacencyReadView view;
    private final LmdbAdjacencyPlaneStatistics.PredicateDomain predicates;
    private final long subject;
    private final long object;
    private final long context;
    private final boolean explicit;
    private final StatementOrder order;
    private int predicateOrdinal;
    private RecordIterator current;

    LmdbDirectAdjacencyPredicateSweepIterator(
            LmdbDirectAdjacencyStore store,
            LmdbAdjacencyReadView view,
            long subject,
            long object,
            long context,
            boolean explicit,
            StatementOrder order) {
        this.store = store;
        this.view = view;
        this.predicates = view.state().planeStatistics().predicateDomain();
        this.subject = subject;
        this.object = object;
        this.context = context;
        this.explicit = explicit;
        this.order = order;
        view.retainLease();
    }

    @Override
    public String getIndexName() {
        // Reported as the PSOC index only when P order is requested.
        return order == StatementOrder.P ? INDEX_NAME : "direct-adjacency";
    }

    @Override
    public long[] next() {
        while (true) {
            if (current != null) {
                // A null quad means the current slice is exhausted. The slice is closed before the
                // next predicate's slice is opened, so at most one slice is open at any time.
                final long[] quad = current.next();
                if (quad != null) {
                    return quad;
                }
                current.close();
                current = null;
            }
            if (predicateOrdinal >= predicates.size()) {
                close();
                return null;
            }
            final long predicate = predicates.predicateAt(predicateOrdinal++);
            current = store.openCompletePredicateSlice(
                    view,
                    subject,
                    predicate,
                    object,
                    context,
                    explicit,
                    order);
        }
    }

    @Override
    public void close() {
        // Both resources are released even if the first one throws. The first failure is rethrown
        // with any later failure attached as suppressed, and an Error stays an Error.
        Throwable failure = null;
        final RecordIterator ownedCurrent = current;
        current = null;
        if (ownedCurrent != null) {
            try {
                ownedCurrent.close();
            } catch (RuntimeException | Error e) {
                failure = e;
            }
        }
        final LmdbAdjacencyReadView ownedView = view;
        view = null;
        if (ownedView != null) {
            try {
                ownedView.releaseLease();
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
