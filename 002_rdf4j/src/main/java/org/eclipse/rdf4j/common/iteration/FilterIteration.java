package org.eclipse.rdf4j.common.iteration;

import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * An iteration over the elements of a source iteration that {@link #accept(Object)} lets through; closing it closes
 * the source.
 */
public abstract class FilterIteration<E> extends AbstractCloseableIteration<E> {

	private final CloseableIteration<? extends E> wrappedIter;

	private E nextElement;

	protected FilterIteration(CloseableIteration<? extends E> iter) {
		this.wrappedIter = Objects.requireNonNull(iter, "iter");
	}

	/**
	 * Whether the element belongs to the result.
	 */
	protected abstract boolean accept(E object);

	@Override
	public boolean hasNext() {
		if (isClosed()) {
			return false;
		}
		while (nextElement == null && wrappedIter.hasNext()) {
			E candidate = wrappedIter.next();
			if (accept(candidate)) {
				nextElement = candidate;
			}
		}
		if (nextElement == null) {
			close();
			return false;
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
	protected void handleClose() {
		nextElement = null;
		wrappedIter.close();
	}
}
