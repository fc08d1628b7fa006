package org.eclipse.rdf4j.common.iteration;

import java.util.Objects;

/**
 * An iteration that hands every call, cancellation requests included, to a wrapped one, and closes it when closed.
 */
public abstract class IterationWrapper<E> extends AbstractCloseableIteration<E> implements CooperativeCancellation {

	protected final CloseableIteration<? extends E> wrappedIter;

	protected IterationWrapper(CloseableIteration<? extends E> iter) {
		this.wrappedIter = Objects.requireNonNull(iter, "iter");
	}

	@Override
	public boolean hasNext() {
		if (isClosed()) {
			return false;
		}
		if (wrappedIter.hasNext()) {
			return true;
		}
		close();
		return false;
	}

	@Override
	public E next() {
		return wrappedIter.next();
	}

	@Override
	public void remove() {
		wrappedIter.remove();
	}

	@Override
	public boolean requestCancellation() {
		return CooperativeCancellation.forward(wrappedIter);
	}

	@Override
	protected void handleClose() {
		wrappedIter.close();
	}
}
