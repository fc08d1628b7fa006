package org.eclipse.rdf4j.common.iteration;

import java.util.NoSuchElementException;

/**
 * An iteration that reads one element ahead through {@link #getNextElement()}; null from it ends the iteration, which
 * then closes itself. A cancellation request is recorded for {@link #isCancellationRequested()} and handed on through
 * {@link #forwardCancellation()}.
 */
public abstract class LookAheadIteration<E> extends AbstractCloseableIteration<E> implements CooperativeCancellation {

	private E nextElement;

	private volatile boolean cancellationRequested;

	/**
	 * The next element, or null when there is none.
	 */
	protected abstract E getNextElement();

	@Override
	public boolean hasNext() {
		if (isClosed()) {
			return false;
		}
		if (nextElement == null) {
			nextElement = getNextElement();
			if (nextElement == null) {
				close();
				return false;
			}
		}
		return true;
	}

	@Override
	public E next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		E result = nextElement;
		nextElement = null;
		return result;
	}

	@Override
	public boolean requestCancellation() {
		cancellationRequested = true;
		return forwardCancellation();
	}

	/**
	 * Whether a cancellation was requested; long loops of {@link #getNextElement()} check it.
	 */
	protected final boolean isCancellationRequested() {
		return cancellationRequested;
	}

	/**
	 * Hands a cancellation request on to the work this iteration owns; returns whether that work will stop.
	 */
	protected boolean forwardCancellation() {
		return false;
	}

	@Override
	protected void handleClose() {
		nextElement = null;
	}
}
