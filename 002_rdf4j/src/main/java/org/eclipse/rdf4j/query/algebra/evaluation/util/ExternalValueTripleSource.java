/*
 * Decorates a TripleSource so that every statement, context id and, for the Native subclass,
 * triple term it yields is passed to a consumer as next() returns it. wrap picks the form: a null
 * consumer returns the delegate itself; a NativeTripleTermSource gets the Native subclass, so
 * getTripleTerms stays reachable; anything else gets the plain wrapper. Counts, supported orders,
 * the comparator, the value factory and the value preparer and capturer go straight to the
 * delegate without touching the consumer.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.util;

import java.util.Comparator;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.IterationWrapper;
import org.eclipse.rdf4j.common.order.StatementOrder;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.TripleTerm;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.query.algebra.evaluation.NativeTripleTermSource;
import org.eclipse.rdf4j.query.algebra.evaluation.TripleSource;

/**
 * Wraps another {@link TripleSource} so that the values it returns are passed to the consumer provided when the
 * instance is created.
 */
public class ExternalValueTripleSource implements TripleSource {

	private final TripleSource delegate;
	private final Consumer<Value> initializer;

	/**
	 * Private, so instances come only from wrap, which has already returned early when the
	 * consumer is null.
	 */
	private ExternalValueTripleSource(TripleSource delegate, Consumer<Value> initializer) {
		this.delegate = Objects.requireNonNull(delegate, "Triple source was null");
		this.initializer = initializer;
	}

	/**
	 * Create a new wrapper around the provided {@link TripleSource} so that values returned from it are passed to the
	 * initializer. The source is returned unchanged when the initializer is null.
	 *
	 * @param delegate the source to wrap
	 * @param initializer the initializer to apply to received values
	 * @return a triple source passing values returned from the delegate to the initializer
	 */
	public static TripleSource wrap(TripleSource delegate, Consumer<Value> initializer) {
		if (initializer == null) {
			return delegate;
		}
		if (delegate instanceof NativeTripleTermSource) {
			return new Native((NativeTripleTermSource) delegate, initializer);
		}
		return new ExternalValueTripleSource(delegate, initializer);
	}

	@Override
	public CloseableIteration<? extends Statement> getStatements(Resource subj, IRI pred, Value obj,
			Resource... contexts) {
		// Each statement's subject, predicate, object and non-null context reach the consumer as
		// the statement is read.
		return initialize(delegate.getStatements(subj, pred, obj, contexts), this::initializeStatement);
	}

	@Override
	public CloseableIteration<? extends Statement> getStatements(StatementOrder statementOrder, Resource subj,
			IRI pred, Value obj, Resource... contexts) {
		return initialize(delegate.getStatements(statementOrder, subj, pred, obj, contexts), this::initializeStatement);
	}

	@Override
	public long getStatementCount(Resource subj, IRI pred, Value obj, Resource... contexts) {
		// Counts are passed through unchanged, since no values come back to initialize.
		return delegate.getStatementCount(subj, pred, obj, contexts);
	}

	@Override
	public CloseableIteration<? extends Resource> getContextIDs() {
		// Each context id is handed to the consumer as a whole value.
		return initialize(delegate.getContextIDs(), initializer);
	}

	@Override
	public Set<StatementOrder> getSupportedOrders(Resource subj, IRI pred, Value obj, Resource... contexts) {
		return delegate.getSupportedOrders(subj, pred, obj, contexts);
	}

	@Override
	public Comparator<Value> getComparator() {
		return delegate.getComparator();
	}

	@Override
	public ValueFactory getValueFactory() {
		return delegate.getValueFactory();
	}

	@Override
	public Function<Value, Value> getValuePreparer() {
		return delegate.getValuePreparer();
	}

	@Override
	public Function<Value, Value> getValueCapturer() {
		return delegate.getValueCapturer();
	}

	private void initializeStatement(Statement statement) {
		initializer.accept(statement.getSubject());
		initializer.accept(statement.getPredicate());
		initializer.accept(statement.getObject());
		// The context is null for statements in the default graph and is skipped in that case; the
		// other three parts are always passed.
		if (statement.getContext() != null) {
			initializer.accept(statement.getContext());
		}
	}

	/**
	 * Shared by statements, context ids and triple terms; the consumer runs once per element, at
	 * the moment next() returns it.
	 */
	private static <T> CloseableIteration<T> initialize(CloseableIteration<? extends T> iteration,
			Consumer<? super T> initialize) {
		return new IterationWrapper<>(iteration) {

			@Override
			public T next() {
				// A failure in either super.next() or the consumer closes the iteration before
				// rethrowing, so the underlying source is released.
				try {
					T value = super.next();
					initialize.accept(value);
					return value;
				} catch (RuntimeException | Error error) {
					try {
						close();
					} catch (RuntimeException | Error closeError) {
						// A close failure is attached as suppressed to the first error, except
						// when it is the very same throwable, which cannot suppress itself.
						if (closeError != error) {
							error.addSuppressed(closeError);
						}
					}
					throw error;
				}
			}
		};
	}

	/**
	 * Keeps its own typed delegate and consumer because the superclass fields are private and
	 * typed only as TripleSource and Consumer.
	 */
	private static final class Native extends ExternalValueTripleSource implements NativeTripleTermSource {

		private final NativeTripleTermSource delegate;
		private final Consumer<Value> initializer;

		private Native(NativeTripleTermSource delegate, Consumer<Value> initializer) {
			super(delegate, initializer);
			this.delegate = delegate;
			this.initializer = initializer;
		}

		@Override
		public CloseableIteration<? extends TripleTerm> getTripleTerms(Resource subj, IRI pred, Value obj) {
			// Triple terms pass through the same per-element consumer wrapper as statements.
			return initialize(delegate.getTripleTerms(subj, pred, obj), initializer);
		}
	}

}
