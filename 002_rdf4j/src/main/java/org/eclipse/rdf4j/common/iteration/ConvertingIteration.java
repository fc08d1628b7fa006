package org.eclipse.rdf4j.common.iteration;

import java.util.Objects;

/**
 * An iteration that converts each element of a source iteration; closing it closes the source.
 */
public abstract class ConvertingIteration<S, T> extends AbstractCloseableIteration<T> {

	private final CloseableIteration<? extends S> iter;

	protected ConvertingIteration(CloseableIteration<? extends S> iter) {
		this.iter = Objects.requireNonNull(iter, "iter");
	}

	/**
	 * Converts one element of the source.
	 */
	protected abstract T convert(S sourceObject);

	@Override
	public boolean hasNext() {
		if (isClosed()) {
			return false;
		}
		if (iter.hasNext()) {
			return true;
		}
		close();
		return false;
	}

	@Override
	public T next() {
		return convert(iter.next());
	}

	@Override
	public void remove() {
		iter.remove();
	}

	@Override
	protected void handleClose() {
		iter.close();
	}
}
