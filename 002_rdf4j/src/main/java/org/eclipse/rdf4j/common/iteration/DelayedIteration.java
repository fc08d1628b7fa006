package org.eclipse.rdf4j.common.iteration;

import java.util.NoSuchElementException;

/**
 * An iteration whose source is created by {@link #createIteration()} on first use; closing it closes the source if
 * one was created.
 */
public abstract class DelayedIteration<E> extends AbstractCloseableIteration<E> {

	private CloseableIteration<? extends E> iter;

	/**
	 * Creates the source; called once, on the first call of hasNext, next or remove.
	 */
	protected abstract CloseableIteration<? extends E> createIteration();

	private CloseableIteration<? extends E> source() {
		if (iter == null) {
			iter = createIteration();
		}
		return iter;
	}

	@Override
	public boolean hasNext() {
		if (isClosed()) {
			return false;
		}
		if (source().hasNext()) {
			return true;
		}
		close();
		return false;
	}

	@Override
	public E next() {
		if (isClosed()) {
			throw new NoSuchElementException("The iteration has been closed.");
		}
		return source().next();
	}

	@Override
	public void remove() {
		if (isClosed()) {
			throw new IllegalStateException("The iteration has been closed.");
		}
		source().remove();
	}

	@Override
	protected void handleClose() {
		if (iter != null) {
			iter.close();
		}
	}
}
