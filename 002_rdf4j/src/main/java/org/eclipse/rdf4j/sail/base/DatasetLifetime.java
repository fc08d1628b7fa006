package org.eclipse.rdf4j.sail.base;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.IterationWrapper;
import org.eclipse.rdf4j.sail.SailException;

/**
 * The lifetime of a dataset and of the cursors that it opened. The dataset's resources are disposed of once it is
 * closed and its last cursor is closed; where its owner closes the cursors before the dataset, at once.
 */
final class DatasetLifetime {

	/**
	 * Disposes of the dataset's resources; true abandons them unobserved.
	 */
	private final Consumer<Boolean> disposer;
	private final Set<CloseableIteration<?>> cursors = Collections.newSetFromMap(new IdentityHashMap<>());
	private boolean closed;
	private boolean disposed;
	private boolean discard;
	private boolean cursorsCloseFirst;
	private int opening;

	DatasetLifetime(Consumer<Boolean> disposer) {
		this.disposer = disposer;
	}

	synchronized void cursorsCloseBeforeOwner() {
		cursorsCloseFirst = true;
	}

	<T> T call(Supplier<T> operation) {
		ensureOpen();
		return operation.get();
	}

	<T> CloseableIteration<T> open(Supplier<? extends CloseableIteration<? extends T>> operation) {
		synchronized (this) {
			ensureOpen();
			opening++;
		}
		CloseableIteration<? extends T> cursor;
		try {
			cursor = operation.get();
		} catch (RuntimeException | Error e) {
			openingFailed();
			throw e;
		}
		CloseableIteration<T> tracked = new IterationWrapper<T>(cursor) {
			@Override
			protected void handleClose() {
				try {
					super.handleClose();
				} finally {
					cursorClosed(this);
				}
			}
		};
		boolean closeNow;
		synchronized (this) {
			cursors.add(tracked);
			opening--;
			closeNow = closed && cursorsCloseFirst;
		}
		if (closeNow) {
			tracked.close();
			throw new SailException("The dataset is closed");
		}
		return tracked;
	}

	private void openingFailed() {
		synchronized (this) {
			opening--;
			if (!closed || !cursors.isEmpty()) {
				return;
			}
		}
		dispose();
	}

	/**
	 * Closes the dataset; true abandons it. Cursors still open keep its resources until they close, unless the
	 * owner said that they close first: then they are closed now.
	 */
	void close(boolean abandon) {
		List<CloseableIteration<?>> open;
		synchronized (this) {
			if (closed) {
				return;
			}
			closed = true;
			discard = abandon;
			if (!cursorsCloseFirst && !cursors.isEmpty()) {
				return;
			}
			open = new ArrayList<>(cursors);
		}
		for (CloseableIteration<?> cursor : open) {
			cursor.close();
		}
		dispose();
	}

	private void cursorClosed(CloseableIteration<?> cursor) {
		synchronized (this) {
			if (!cursors.remove(cursor) || !closed || !cursors.isEmpty()) {
				return;
			}
		}
		dispose();
	}

	private void dispose() {
		boolean abandon;
		synchronized (this) {
			if (disposed || opening > 0) {
				return;
			}
			disposed = true;
			abandon = discard;
		}
		disposer.accept(abandon);
	}

	private synchronized void ensureOpen() {
		if (closed) {
			throw new SailException("The dataset is closed");
		}
	}
}
