package org.eclipse.rdf4j.common.iteration;

/**
 * A {@link DelayedIteration} whose calls are synchronized on the iteration, so that threads may share it.
 */
public abstract class ThreadSafeDelayedIteration<E> extends DelayedIteration<E> {

	@Override
	public synchronized boolean hasNext() {
		return super.hasNext();
	}

	@Override
	public synchronized E next() {
		return super.next();
	}

	@Override
	public synchronized void remove() {
		super.remove();
	}

	@Override
	protected synchronized void handleClose() {
		super.handleClose();
	}
}
