/*
 * Scans every predicate in the plane statistics' predicate domain. For each predicate in turn it
 * asks the store for a slice with the fixed subject, object, context, explicitness and order, and
 * returns the slices' records back to back. At most one slice is open at a time: an exhausted
 * slice is closed before the next one opens. The view's lease is held from construction until
 * close, and a null view marks the iterator as closed. Cancellation is tracked by a
 * RecordCursorCancellation that checkpoints around every slice step, and requests are forwarded to
 * the open slice.
 */
package org.eclipse.rdf4j.sail.lmdb;

import org.eclipse.rdf4j.common.iteration.CooperativeCancellation;
import org.eclipse.rdf4j.common.order.StatementOrder;
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

final class LmdbDirectAdjacencyPredicateSweepIterator implements RecordIterator {
	static final String INDEX_NAME = "direct-psoc";

	private final LmdbDirectAdjacencyStore store;
	/**
	 * Volatile because close clears it to signal end of iteration, and next reads it to detect
	 * that.
	 */
	private volatile LmdbAdjacencyReadView view;
	private final LmdbAdjacencyPlaneStatistics.PredicateDomain predicates;
	private final long subject;
	private final long object;
	private final long context;
	private final boolean explicit;
	private final StatementOrder order;
	private int predicateOrdinal;
	/**
	 * Volatile so a cancellation request forwards to whichever slice is currently open.
	 */
	private volatile RecordIterator current;
	private NativeLmdbQuerySource.CursorCancellation cancellation;
	private final RecordCursorCancellation request = RecordCursorCancellation.active();

	LmdbDirectAdjacencyPredicateSweepIterator(LmdbDirectAdjacencyStore store, LmdbAdjacencyReadView view, long subject,
			long object, long context, boolean explicit, StatementOrder order,
			NativeLmdbQuerySource.CursorCancellation cancellation) {
		this.cancellation = cancellation == null ? null : cancellation.forWorker();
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
		// The predicate-ordered name is reported only for order P; any other order reports the
		// generic adjacency name.
		return order == StatementOrder.P ? INDEX_NAME : "direct-adjacency";
	}

	@Override
	public boolean requestCancellation() {
		// When the request is declined, nothing is forwarded to the slice.
		if (!request.request()) {
			return false;
		}
		CooperativeCancellation.forward(current);
		return true;
	}

	@Override
	public long[] next() {
		if (view == null) {
			return null;
		}
		try {
			enterCancellation();
			while (true) {
				if (current != null) {
					long[] quad = current.next();
					checkpointCancellation();
					if (quad != null) {
						return quad;
					}
					// The field is cleared before closing the slice, so if that close throws, the
					// cleanup in the catch block does not close the same slice again.
					RecordIterator exhausted = current;
					current = null;
					exhausted.close();
				}
				// Once all predicates are consumed, the iterator seals exhaustion on the request
				// and closes itself, so later calls return null immediately.
				if (predicateOrdinal >= predicates.size()) {
					request.sealExhaustion();
					checkpointCancellation();
					close();
					return null;
				}
				checkpointCancellation();
				// predicateOrdinal advances before the slice opens, so a failure while opening it
				// never retries the same predicate.
				long predicate = predicates.predicateAt(predicateOrdinal++);
				current = store.openCompletePredicateSlice(view, subject, predicate, object, context, explicit,
						order, cancellation);
				checkpointCancellation();
			}
		} catch (RuntimeException | Error failure) {
			KernelRuntime.closeCursor(this, failure);
			throw failure;
		}
	}

	@Override
	public boolean seekForward(long firstFieldInclusive, long secondField, long thirdField, long fourthField) {
		if (view != null) {
			try {
				enterCancellation();
			} catch (RuntimeException | Error failure) {
				KernelRuntime.closeCursor(this, failure);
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

	@Override
	public void close() {
		// Closing the slice and releasing the lease are both attempted even if the first throws.
		// The first failure is rethrown, the second is attached as suppressed, and Errors stay
		// Errors. Both fields are nulled first, so a repeated close does no further resource work.
		request.close();
		Throwable failure = null;
		RecordIterator ownedCurrent = current;
		current = null;
		if (ownedCurrent != null) {
			try {
				ownedCurrent.close();
			} catch (RuntimeException | Error problem) {
				failure = problem;
			}
		}
		LmdbAdjacencyReadView ownedView = view;
		view = null;
		if (ownedView != null) {
			try {
				ownedView.releaseLease();
			} catch (RuntimeException | Error problem) {
				if (failure == null) {
					failure = problem;
				} else if (failure != problem) {
					failure.addSuppressed(problem);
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
