/*
 * Yields its one value once: next hands it out and closes the iteration, and handleClose clears
 * the value so that hasNext then answers false.
 */
package org.eclipse.rdf4j.common.iteration;

import java.util.NoSuchElementException;

/**
 * An iteration over one element.
 */
public class SingletonIteration<E> extends AbstractCloseableIteration<E> {

	private E value;

	public SingletonIteration(E value) {
		this.value = value;
	}

	@Override
	public boolean hasNext() {
		// A null value reads as no element, so an iteration built on null is empty.
		return value != null;
	}

	@Override
	public E next() {
		if (value == null) {
			throw new NoSuchElementException();
		}
		E result = value;
		close();
		return result;
	}

	@Override
	protected void handleClose() {
		value = null;
	}
}
