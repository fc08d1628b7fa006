/*
 * hasNext is always false and next always throws; close keeps no state, so closing any number of
 * times does nothing.
 */
package org.eclipse.rdf4j.common.iteration;

import java.util.NoSuchElementException;

/**
 * An iteration without elements.
 */
public class EmptyIteration<E> implements CloseableIteration<E> {

	@Override
	public boolean hasNext() {
		return false;
	}

	@Override
	public E next() {
		throw new NoSuchElementException();
	}

	@Override
	public void close() {
	}
}
