/*
 * Chains the elements of the iterables in order, asking each iterable for its iterator only when
 * the one before is used up.
 */
package org.eclipse.rdf4j.common.iterator;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator over the elements of several iterables, one after another.
 */
public class UnionIterator<E> implements Iterator<E> {

	private final Iterator<? extends Iterable<? extends E>> iterables;

	/**
	 * Starts empty so that the first hasNext call pulls the iterator of the first iterable.
	 */
	private Iterator<? extends E> current = Collections.emptyIterator();

	public UnionIterator(Iterable<? extends Iterable<? extends E>> iterables) {
		this.iterables = iterables.iterator();
	}

	@Override
	public boolean hasNext() {
		// Loops rather than checking once so that empty iterables are skipped: with [], [], [a],
		// the first next returns a.
		while (!current.hasNext()) {
			if (!iterables.hasNext()) {
				return false;
			}
			current = iterables.next().iterator();
		}
		return true;
	}

	@Override
	public E next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return current.next();
	}
}
