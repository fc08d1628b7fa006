/*
 * Pulls binding sets from a delegate iteration and passes on only those accepted by either a plain
 * Predicate or a NativeBindingSetValueEvaluator, whichever constructor supplied. hasNext buffers
 * one accepted row in next, and next hands it out and clears it, so every read goes through
 * hasNext. The iteration closes itself on exhaustion or on any thrown error. close releases the
 * delegate together with the execution-context lease retained at construction.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.NoSuchElementException;
import java.util.function.Predicate;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.CooperativeCancellation;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.util.QueryEvaluationUtility;

/**
 * Wraps a binding-set iteration and drops the rows the predicate rejects.
 */
@Experimental
final class FilteringIteration implements CloseableIteration<BindingSet>, CooperativeCancellation,
		NativeExecutionContextCarrier {
	final CloseableIteration<BindingSet> delegate;
	final Predicate<BindingSet> predicate;
	final NativeBindingSetValueEvaluator semanticPredicate;
	private final NativeExecutionContext executionContext;
	private final NativeExecutionContext.Lease lease;
	/**
	 * One-row lookahead filled by hasNext; null means nothing is buffered.
	 */
	BindingSet next;
	volatile boolean closed;

	FilteringIteration(CloseableIteration<BindingSet> delegate, Predicate<BindingSet> predicate) {
		this.delegate = delegate;
		this.predicate = predicate;
		this.semanticPredicate = null;
		this.executionContext = NativeExecutionContextCarrier.contextOf(delegate);
		this.lease = NativeExecutionContextCarrier.retain(delegate);
	}

	FilteringIteration(CloseableIteration<BindingSet> delegate,
			NativeBindingSetValueEvaluator semanticPredicate) {
		this.delegate = delegate;
		this.predicate = null;
		this.semanticPredicate = semanticPredicate;
		this.executionContext = NativeExecutionContextCarrier.contextOf(delegate);
		this.lease = NativeExecutionContextCarrier.retain(delegate);
	}

	@Override
	public boolean hasNext() {
		if (closed) {
			return false;
		}
		try {
			while (next == null && delegate.hasNext()) {
				BindingSet candidate = delegate.next();
				if (accept(candidate)) {
					next = candidate;
				}
			}
			if (next == null) {
				// Closing as soon as the delegate runs dry releases it and the lease without
				// waiting for the caller to close.
				close();
			}
			return next != null;
		} catch (RuntimeException | Error e) {
			try {
				close();
			} catch (RuntimeException | Error cleanup) {
				// If close rethrows the very throwable being handled, adding it as suppressed to
				// itself would make Throwable throw IllegalArgumentException.
				if (cleanup != e) {
					e.addSuppressed(cleanup);
				}
			}
			throw e;
		}
	}

	private boolean accept(BindingSet candidate) {
		if (predicate != null) {
			return predicate.test(candidate);
		}
		NativeValueOutcome outcome = semanticPredicate.evaluate(candidate, executionContext);
		// An unbound outcome, or a value with no effective boolean value, rejects the row.
		return outcome.isBound()
				&& QueryEvaluationUtility.getEffectiveBooleanValue(outcome.value()).orElse(false);
	}

	@Override
	public BindingSet next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		BindingSet result = next;
		next = null;
		return result;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void close() {
		if (!closed) {
			closed = true;
			next = null;
			NativeExecutionContextCarrier.closeWithLease(delegate, lease);
		}
	}

	@Override
	public boolean requestCancellation() {
		// After close, cancellation is not forwarded and false is returned.
		if (!closed && delegate instanceof CooperativeCancellation cancellation) {
			return cancellation.requestCancellation();
		}
		return false;
	}

	@Override
	public NativeExecutionContext executionContext() {
		return executionContext;
	}
}
