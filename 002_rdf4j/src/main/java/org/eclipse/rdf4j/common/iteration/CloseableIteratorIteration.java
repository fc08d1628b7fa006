/*
 * Adapts a plain Iterator to a closeable iteration that closes itself once the iterator runs out.
 * After that, hasNext returns false, next throws NoSuchElementException and remove throws
 * IllegalStateException. Closing releases nothing.
 */
package org.eclipse.rdf4j.common.iteration;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * An iteration over a plain iterator; it closes itself when the iterator runs out.
 */
public class CloseableIteratorIteration<E> extends AbstractCloseableIteration<E> {

	private final Iterator<? extends E> iterator;

	public CloseableIteratorIteration(Iterator<? extends E> iterator) {
		this.iterator = Objects.requireNonNull(iterator, "iterator");
	}

	@Override
	public boolean hasNext() {
		if (isClosed()) {
			return false;
		}
		if (iterator.hasNext()) {
			return true;
		}
		// Closing here records the end, so later calls stop at the isClosed check without asking
		// the iterator again.
		close();
		return false;
	}

	@Override
	public E next() {
		if (isClosed()) {
			throw new NoSuchElementException("Iteration has been closed");
		}
		return iterator.next();
	}

	@Override
	public void remove() {
		if (isClosed()) {
			throw new IllegalStateException("Iteration has been closed");
		}
		iterator.remove();
	}

	@Override
	protected void handleClose() {
	}
}
