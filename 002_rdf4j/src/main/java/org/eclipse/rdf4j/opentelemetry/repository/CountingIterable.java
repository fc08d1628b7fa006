/*
 * Wraps an Iterable so that each element handed out by its iterators increments a counter read
 * through getCount. The wrap factory picks a subclass that also forwards namespace lookups when
 * the delegate is NamespaceAware, so callers testing for that interface still see it on the
 * wrapper. One count field is shared by every iterator the wrapper creates, so repeated iterations
 * add up rather than reset.
 */
package org.eclipse.rdf4j.opentelemetry.repository;

import java.util.Iterator;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.eclipse.rdf4j.model.Namespace;
import org.eclipse.rdf4j.model.NamespaceAware;

class CountingIterable<T> implements Iterable<T> {
	private final Iterable<T> delegate;

	static <T> CountingIterable<T> wrap(Iterable<T> delegate) {
		return delegate instanceof NamespaceAware ? new NamespaceAwareCountingIterable<>(delegate)
				: new CountingIterable<>(delegate);
	}

	private CountingIterable(Iterable<T> delegate) {
		this.delegate = delegate;
	}

	private long count = 0;

	long getCount() {
		return count;
	}

	@Override
	public Iterator<T> iterator() {
		Iterator<T> delegateIterator = delegate.iterator();
		return new Iterator<>() {
			@Override
			public boolean hasNext() {
				return delegateIterator.hasNext();
			}

			@Override
			public T next() {
				T next = delegateIterator.next();
				// The count is raised only after the delegate returns, so a next call that throws
				// on an exhausted delegate leaves it unchanged.
				++count;
				return next;
			}

			@Override
			public void remove() {
				delegateIterator.remove();
			}
		};
	}

	private static final class NamespaceAwareCountingIterable<T> extends CountingIterable<T> implements NamespaceAware {

		private final NamespaceAware namespaceAwareDelegate;

		NamespaceAwareCountingIterable(Iterable<T> delegate) {
			super(delegate);
			namespaceAwareDelegate = (NamespaceAware) delegate;
		}

		@Override
		public Set<Namespace> getNamespaces() {
			return namespaceAwareDelegate.getNamespaces();
		}

		@Override
		public Optional<Namespace> getNamespace(String prefix) {
			return namespaceAwareDelegate.getNamespace(prefix);
		}
	}
}
