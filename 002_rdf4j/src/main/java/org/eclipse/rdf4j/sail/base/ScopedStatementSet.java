/*
 * Exposes a Model as a read-only Set. Each iterator holds an ownership handle taken from the
 * supplier. That handle, and the model iterator if it is AutoCloseable, is released through
 * SailModelCleanup.defer when the iterator is exhausted, fails or is closed, or when the set
 * itself closes. The set tracks its open iterators under its own monitor, and closing the set
 * closes each of them while collecting failures. size, isEmpty and contains pass straight to the
 * model, and every mutator throws UnsupportedOperationException.
 */
package org.eclipse.rdf4j.sail.base;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.sail.SailException;

/**
 * Statement set whose sail-returned iterators are closed with the owning view.
 */
final class ScopedStatementSet extends AbstractSet<Statement> implements SailClosable {
	private final Model model;
	private final Supplier<SailClosable> retainHolder;
	/**
	 * Holds the failure passed to the latest set close. Deferred cleanup prefers it over its own
	 * captured failure, and any non-null failure stops the cleanup from throwing.
	 */
	private volatile Throwable closePrimary;
	/**
	 * Open iterators, guarded by this set's monitor. An iterator removes itself when it closes.
	 */
	private final List<ScopedIterator> iterators = new ArrayList<>();
	private boolean closed;

	/**
	 * @param model        model whose statements this set exposes
	 * @param retainHolder supplies a retained holder that is released when each iterator closes
	 */
	ScopedStatementSet(Model model, Supplier<SailClosable> retainHolder) {
		this.model = Objects.requireNonNull(model, "model");
		this.retainHolder = Objects.requireNonNull(retainHolder, "retainHolder");
	}

	@Override
	public synchronized Iterator<Statement> iterator() {
		if (closed) {
			throw new IllegalStateException("Statement set has been closed");
		}

		// The handle is taken before the model iterator is created. If a later step fails,
		// deferClose or scoped.close releases it. scoped is non-null there only if registration
		// failed.
		SailClosable ownership = retainHolder.get();
		Iterator<Statement> delegate = null;
		ScopedIterator scoped = null;
		try {
			delegate = model.iterator();
			scoped = new ScopedIterator(Objects.requireNonNull(delegate, "model iterator"), ownership);
			iterators.add(scoped);
			return scoped;
		} catch (RuntimeException | Error failure) {
			if (scoped == null) {
				deferClose(delegate, ownership, failure);
			} else {
				scoped.close(failure);
			}
			throw failure;
		}
	}

	@Override
	public int size() {
		return model.size();
	}

	@Override
	public boolean isEmpty() {
		return model.isEmpty();
	}

	@Override
	public boolean contains(Object statement) {
		return model.contains(statement);
	}

	@Override
	public boolean add(Statement statement) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean remove(Object statement) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean addAll(Collection<? extends Statement> statements) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean removeAll(Collection<?> statements) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean retainAll(Collection<?> statements) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean removeIf(Predicate<? super Statement> filter) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void clear() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void close() {
		close(null);
	}

	/**
	 * Closes all open iterators returned by this set.
	 *
	 * @param primary primary close failure, if close is running in an exception path
	 */
	void close(Throwable primary) {
		// This is written before the closed check, so even a repeated close updates what deferred
		// cleanup will read.
		this.closePrimary = primary;
		List<ScopedIterator> toClose;
		synchronized (this) {
			if (closed) {
				return;
			}
			closed = true;
			// The list is copied under the lock and the iterators are closed outside it, because
			// each iterator close takes this monitor again to unregister itself.
			toClose = new ArrayList<>(iterators);
			iterators.clear();
		}

		// When a primary failure is given, close errors are suppressed onto it and nothing is
		// thrown. Otherwise the first error is thrown and later ones are suppressed onto it.
		Throwable failure = primary;
		for (ScopedIterator iterator : toClose) {
			try {
				if (primary == null) {
					iterator.close();
				} else {
					iterator.close(primary);
				}
			} catch (Throwable closeFailure) {
				if (primary != null) {
					addSuppressed(primary, closeFailure);
				} else if (failure == null) {
					failure = closeFailure;
				} else {
					addSuppressed(failure, closeFailure);
				}
			}
		}
		if (primary == null && failure != null) {
			throwCloseFailure(failure);
		}
	}

	/**
	 * The scheduled task closes the delegate, then always closes the ownership handle. It throws
	 * the collected error only when there was no original failure.
	 */
	private void deferClose(Iterator<?> delegate, SailClosable ownership, Throwable primary) {
		SailModelCleanup.defer(() -> {
			try (SailModelCleanup.Scope cleanup = SailModelCleanup.enter()) {
				Throwable original = closePrimary == null ? primary : closePrimary;
				Throwable failure = original;
				try {
					closeDelegate(delegate);
				} catch (Throwable closeFailure) {
					if (failure == null) {
						failure = closeFailure;
					} else {
						addSuppressed(failure, closeFailure);
					}
				} finally {
					try {
						ownership.close();
					} catch (Throwable releaseFailure) {
						if (failure == null) {
							failure = releaseFailure;
						} else {
							addSuppressed(failure, releaseFailure);
						}
					}
				}
				if (original == null && failure != null) {
					throwCloseFailure(failure);
				}
			}
		});
	}

	/**
	 * Iterators that are not AutoCloseable need no closing. Checked exceptions from close are
	 * wrapped in SailException.
	 */
	private static void closeDelegate(Iterator<?> delegate) {
		if (delegate instanceof AutoCloseable closeable) {
			try {
				closeable.close();
			} catch (RuntimeException | Error failure) {
				throw failure;
			} catch (Exception failure) {
				throw new SailException(failure);
			}
		}
	}

	private static void addSuppressed(Throwable primary, Throwable closeFailure) {
		// Throwable.addSuppressed rejects the throwable itself, so that case is skipped.
		if (primary != closeFailure) {
			primary.addSuppressed(closeFailure);
		}
	}

	private static void throwCloseFailure(Throwable failure) {
		// Unchecked throwables are rethrown unchanged. Only checked ones get wrapped.
		if (failure instanceof Error error) {
			throw error;
		}
		if (failure instanceof RuntimeException runtime) {
			throw runtime;
		}
		throw new SailException(failure);
	}

	private final class ScopedIterator implements Iterator<Statement>, AutoCloseable {
		/**
		 * Set to null on close, so a closed iterator no longer refers to the model iterator.
		 */
		private Iterator<Statement> delegate;
		private final SailClosable ownership;
		private boolean closed;
		private boolean exhausted;

		private ScopedIterator(Iterator<Statement> delegate, SailClosable ownership) {
			this.delegate = delegate;
			this.ownership = ownership;
		}

		@Override
		public boolean hasNext() {
			Iterator<Statement> current = delegateForTraversal(true);
			if (current == null) {
				return false;
			}
			try {
				boolean hasNext = current.hasNext();
				// exhausted is set before closing, so a later hasNext returns false instead of
				// throwing.
				if (!hasNext) {
					synchronized (this) {
						exhausted = true;
					}
					close();
				}
				return hasNext;
			} catch (RuntimeException | Error failure) {
				close(failure);
				throw failure;
			}
		}

		@Override
		public Statement next() {
			Iterator<Statement> current = delegateForTraversal(false);
			try {
				return current.next();
			} catch (RuntimeException | Error failure) {
				close(failure);
				throw failure;
			}
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

		@Override
		public void close() {
			close(null);
		}

		private void close(Throwable primary) {
			Iterator<Statement> current;
			synchronized (this) {
				if (closed) {
					return;
				}
				closed = true;
				current = delegate;
				delegate = null;
			}
			// Unregisters under the set monitor after leaving this iterator's monitor, so the two
			// are never held together here.
			synchronized (ScopedStatementSet.this) {
				iterators.remove(this);
			}
			deferClose(current, ownership, primary);
		}

		/**
		 * When closed, the result depends on how the iterator got there. If exhausted, hasNext
		 * gets null and next gets NoSuchElementException. If closed any other way, both get
		 * IllegalStateException.
		 */
		private synchronized Iterator<Statement> delegateForTraversal(boolean allowExhausted) {
			if (closed) {
				if (exhausted && allowExhausted) {
					return null;
				}
				if (exhausted) {
					throw new NoSuchElementException("Statement iterator is exhausted");
				}
				throw new IllegalStateException("Statement iterator has been closed");
			}
			return delegate;
		}
	}
}
