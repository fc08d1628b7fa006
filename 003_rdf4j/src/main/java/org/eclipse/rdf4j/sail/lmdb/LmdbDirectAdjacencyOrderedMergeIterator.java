/*
 * Merges one ordered slice per predicate of the read view's predicate domain into a single stream
 * in S or O order. The constructor opens every slice and caches each slice's current row in heads,
 * four longs per slice ordinal. It pushes non-empty ordinals onto a min-heap and closes empty
 * slices at once. Each next call first advances the slice that supplied the previous row, then
 * pops the smallest head into a reused output array. Any failure closes all remaining slices
 * before rethrowing.
 */
package org.eclipse.rdf4j.sail.lmdb;

import org.eclipse.rdf4j.common.iteration.CooperativeCancellation;
import org.eclipse.rdf4j.common.order.StatementOrder;
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

/**
 * Streams all predicate slices through a binary heap when the caller needs global S or O order.
 */
final class LmdbDirectAdjacencyOrderedMergeIterator implements RecordIterator {

    /**
     * Indexed by predicate ordinal; a slot becomes null once its slice is exhausted and closed.
     */
    private final RecordIterator[] iterators;
    private final long[] heads;
    /**
     * Min-heap of predicate ordinals in its first heapSize slots, ordered by compare over their
     * cached rows.
     */
    private final int[] heap;
    private final StatementOrder order;
    /**
     * Returned by next and overwritten by the following call.
     */
    private final long[] output = new long[4];
    private int heapSize;
    /**
     * Ordinal whose head was last returned and must be advanced before the next pop; -1 when none.
     */
    private int pending = -1;
    private volatile boolean closed;
    private NativeLmdbQuerySource.CursorCancellation cancellation;
    private final RecordCursorCancellation request = RecordCursorCancellation.active();

    LmdbDirectAdjacencyOrderedMergeIterator(LmdbDirectAdjacencyStore store, LmdbAdjacencyReadView view, long subject,
                                            long object, long context, boolean explicit, StatementOrder order,
                                            NativeLmdbQuerySource.CursorCancellation cancellation) {
        this.cancellation = cancellation == null ? null : cancellation.forWorker();
        if (order != StatementOrder.S && order != StatementOrder.O) {
            throw new IllegalArgumentException("ordered adjacency merge requires S or O order");
        }
        this.order = order;
        LmdbAdjacencyPlaneStatistics.PredicateDomain predicates = view.state().planeStatistics().predicateDomain();
        iterators = new RecordIterator[predicates.size()];
        // Math.multiplyExact makes an oversized domain fail instead of wrapping the
        // four-longs-per-slice size.
        heads = new long[Math.multiplyExact(predicates.size(), 4)];
        heap = new int[predicates.size()];
        try {
            for (int ordinal = 0; ordinal < predicates.size(); ordinal++) {
                checkpointCancellation();
                RecordIterator iterator = store.openCompletePredicateSlice(view, subject,
                        predicates.predicateAt(ordinal), object, context, explicit, order, cancellation);
                iterators[ordinal] = iterator;
                checkpointCancellation();
                // Primes each slice with its first row; the row is copied into heads, so the
                // slice's own array is not kept.
                long[] row = iterator.next();
                if (row == null) {
                    iterators[ordinal] = null;
                    iterator.close();
                } else {
                    System.arraycopy(row, 0, heads, ordinal * 4, 4);
                    heap[heapSize] = ordinal;
                    siftUp(heapSize++);
                }
            }
        } catch (RuntimeException | Error failure) {
            // Closes every slice opened so far, then rethrows the original failure.
            closePreserving(failure);
            throw failure;
        }
    }

    @Override
    public String getIndexName() {
        return order == StatementOrder.S ? "direct-spoc" : "direct-ospc";
    }

    @Override
    public boolean requestCancellation() {
        // Forwards to each slot only when request() accepts the request.
        if (!request.request()) {
            return false;
        }
        for (RecordIterator iterator : iterators) {
            CooperativeCancellation.forward(iterator);
        }
        return true;
    }

    @Override
    public long[] next() {
        if (closed) {
            return null;
        }
        try {
            enterCancellation();
            // The slice behind the previous row advances only now, after the caller has had
            // output.
            advancePending();
            if (heapSize == 0) {
                // Records exhaustion and closes the merge, so later calls return null.
                request.sealExhaustion();
                checkpointCancellation();
                close();
                return null;
            }
            int ordinal = removeHead();
            System.arraycopy(heads, ordinal * 4, output, 0, 4);
            pending = ordinal;
            checkpointCancellation();
            return output;
        } catch (RuntimeException | Error failure) {
            closePreserving(failure);
            throw failure;
        }
    }

    @Override
    public boolean seekForward(long subj, long pred, long obj, long context) {
        if (!closed) {
            try {
                enterCancellation();
            } catch (RuntimeException | Error failure) {
                closePreserving(failure);
                throw failure;
            }
        }
        return false;
    }

    private void enterCancellation() {
        if (cancellation != null) {
            cancellation = cancellation.forWorker();
        }
        checkpointCancellation();
    }

    private void checkpointCancellation() {
        request.checkpoint(cancellation);
    }

    private void advancePending() {
        if (pending < 0) {
            return;
        }
        int ordinal = pending;
        pending = -1;
        RecordIterator iterator = iterators[ordinal];
        long[] row = iterator.next();
        if (row == null) {
            iterators[ordinal] = null;
            iterator.close();
            return;
        }
        System.arraycopy(row, 0, heads, ordinal * 4, 4);
        heap[heapSize] = ordinal;
        siftUp(heapSize++);
    }

    /**
     * Pops the root by moving the last entry to the top and sifting it down.
     */
    private int removeHead() {
        int result = heap[0];
        int last = heap[--heapSize];
        if (heapSize > 0) {
            heap[0] = last;
            siftDown(0);
        }
        return result;
    }

    /**
     * Binary-heap layout: node i has children 2i+1 and 2i+2, so position 5 has parent 2.
     */
    private void siftUp(int position) {
        for (int child = position; child > 0; ) {
            int parent = (child - 1) >>> 1;
            if (compare(heap[parent], heap[child]) <= 0) {
                return;
            }
            int swap = heap[parent];
            heap[parent] = heap[child];
            heap[child] = swap;
            child = parent;
        }
    }

    private void siftDown(int position) {
        for (int parent = position; ; ) {
            int left = parent * 2 + 1;
            if (left >= heapSize) {
                return;
            }
            int right = left + 1;
            int smallest = right < heapSize && compare(heap[right], heap[left]) < 0 ? right : left;
            if (compare(heap[parent], heap[smallest]) <= 0) {
                return;
            }
            int swap = heap[parent];
            heap[parent] = heap[smallest];
            heap[smallest] = swap;
            parent = smallest;
        }
    }

    /**
     * S order compares subject, predicate, object; O order compares object, predicate, subject;
     * both then compare context, all unsigned. Equal rows fall back to slice ordinal, so distinct
     * ordinals never tie and the lower ordinal comes first.
     */
    private int compare(int leftOrdinal, int rightOrdinal) {
        int left = leftOrdinal * 4;
        int right = rightOrdinal * 4;
        int comparison;
        if (order == StatementOrder.S) {
            comparison = compareComponent(left, right, 0);
            if (comparison == 0) {
                comparison = compareComponent(left, right, 1);
            }
            if (comparison == 0) {
                comparison = compareComponent(left, right, 2);
            }
        } else {
            comparison = compareComponent(left, right, 2);
            if (comparison == 0) {
                comparison = compareComponent(left, right, 1);
            }
            if (comparison == 0) {
                comparison = compareComponent(left, right, 0);
            }
        }
        if (comparison == 0) {
            comparison = compareComponent(left, right, 3);
        }
        return comparison != 0 ? comparison : Integer.compare(leftOrdinal, rightOrdinal);
    }

    private int compareComponent(int left, int right, int component) {
        return Long.compareUnsigned(heads[left + component], heads[right + component]);
    }

    @Override
    public void close() {
        // Rethrows whatever closing the slices raised, keeping Error and RuntimeException apart.
        Throwable failure = closeOwned(null);
        if (failure instanceof Error) {
            throw (Error) failure;
        }
        if (failure != null) {
            throw (RuntimeException) failure;
        }
    }

    private void closePreserving(Throwable primary) {
        KernelRuntime.rethrowCloseFailureIfNotPrimary(closeOwned(primary), primary);
    }

    /**
     * A second call returns primary unchanged. Each remaining slice is closed with failures
     * accumulated through KernelRuntime.closeResource, then the heap and pending ordinal are
     * cleared.
     */
    private Throwable closeOwned(Throwable primary) {
        if (closed) {
            return primary;
        }
        request.close();
        closed = true;
        Throwable failure = primary;
        for (int ordinal = 0; ordinal < iterators.length; ordinal++) {
            RecordIterator iterator = iterators[ordinal];
            iterators[ordinal] = null;
            if (iterator != null) {
                failure = KernelRuntime.closeResource(iterator, failure);
            }
        }
        heapSize = 0;
        pending = -1;
        return failure;
    }
}
