package org.eclipse.rdf4j.common.iteration;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base of iterations that close once: {@link #close()} runs {@link #handleClose()} the first time only, also when
 * another thread closes the iteration while it is read.
 */
public abstract class AbstractCloseableIteration<E> implements CloseableIteration<E> {

	private final AtomicBoolean closed = new AtomicBoolean();

	public final boolean isClosed() {
		return closed.get();
	}

	@Override
	public void close() {
		if (closed.compareAndSet(false, true)) {
			handleClose();
		}
	}

	/**
	 * Releases the resources of the iteration; called once, by the first {@link #close()}.
	 */
	protected abstract void handleClose();
}
