/*
 * Wraps a TripleSource so that an initializer runs on each value as it is handed out, and so that
 * a replacement value factory can be reported. The values covered are statement positions, context
 * IDs and triple terms. The wrap methods choose between returning the source itself, this class,
 * or the Native subclass when the delegate also yields triple terms. Counts, orders, the
 * comparator and the value preparer and capturer pass straight to the delegate. Initialization
 * happens inside next(), so values never fetched are never initialized, and a failure there closes
 * the iteration before it propagates.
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
 * A source whose initializer runs only for values actually returned through this view.
 */
public class ExternalValueTripleSource implements TripleSource {

	private final TripleSource delegate;
	/**
	 * May be null, in which case every iteration is returned from the delegate unwrapped.
	 */
	private final Consumer<Value> initializer;
	/**
	 * May be null, in which case getValueFactory falls back to the delegate's factory.
	 */
	private final ValueFactory valueFactory;

	private ExternalValueTripleSource(TripleSource delegate, Consumer<Value> initializer,
			ValueFactory valueFactory) {
		// Checked here so that a missing source fails at construction rather than on the first
		// query.
		this.delegate = Objects.requireNonNull(delegate, "Triple source was null");
		this.initializer = initializer;
		this.valueFactory = valueFactory;
	}

	/**
	 * Wrap the triple source unless neither an initializer nor a value factory is given.
	 */
	public static TripleSource wrap(TripleSource source, Consumer<Value> initializer) {
		return wrap(source, initializer, null);
	}

	public static TripleSource wrap(TripleSource source, Consumer<Value> initializer,
			ValueFactory valueFactory) {
		// With nothing to add, the source itself is returned, so callers can call wrap
		// unconditionally without stacking an empty layer.
		if (initializer == null && valueFactory == null) {
			return source;
		}
		// A NativeTripleTermSource delegate gets the Native subclass, so the wrapper still exposes
		// getTripleTerms and still passes an instanceof check for that interface.
		return source instanceof NativeTripleTermSource
				? new Native((NativeTripleTermSource) source, initializer, valueFactory)
				: new ExternalValueTripleSource(source, initializer, valueFactory);
	}

	@Override
	public CloseableIteration<? extends Statement> getStatements(Resource subj, IRI pred, Value obj,
			Resource... contexts) {
		CloseableIteration<? extends Statement> result = delegate.getStatements(subj, pred, obj, contexts);
		return initializer == null ? result : initialize(result, this::initializeStatement);
	}

	@Override
	public CloseableIteration<? extends Statement> getStatements(StatementOrder order, Resource subj, IRI pred,
			Value obj, Resource... contexts) {
		CloseableIteration<? extends Statement> result = delegate.getStatements(order, subj, pred, obj, contexts);
		return initializer == null ? result : initialize(result, this::initializeStatement);
	}

	@Override
	public long getStatementCount(Resource subj, IRI pred, Value obj, Resource... contexts) {
		// A count hands out no values, so there is nothing to initialize.
		return delegate.getStatementCount(subj, pred, obj, contexts);
	}

	@Override
	public CloseableIteration<? extends Resource> getContextIDs() {
		CloseableIteration<? extends Resource> result = delegate.getContextIDs();
		// Context IDs are values themselves, so the initializer is applied to each one directly
		// rather than through initializeStatement.
		return initializer == null ? result : initialize(result, initializer);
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
		return valueFactory == null ? delegate.getValueFactory() : valueFactory;
	}

	@Override
	public Function<Value, Value> getValuePreparer() {
		return delegate.getValuePreparer();
	}

	@Override
	public Function<Value, Value> getValueCapturer() {
		return delegate.getValueCapturer();
	}

	/**
	 * Covers all four statement positions; the context is skipped when null, which denotes the
	 * default graph.
	 */
	private void initializeStatement(Statement statement) {
		initializer.accept(statement.getSubject());
		initializer.accept(statement.getPredicate());
		initializer.accept(statement.getObject());
		if (statement.getContext() != null) {
			initializer.accept(statement.getContext());
		}
	}

	private static <T> CloseableIteration<T> initialize(CloseableIteration<? extends T> source,
			Consumer<? super T> initialize) {
		// IterationWrapper forwards hasNext and close to the source; only next gains the
		// initializer hook.
		return new IterationWrapper<>(source) {
			@Override
			public T next() {
				// If fetching or initializing fails, the iteration is closed before rethrowing so
				// the delegate's resources are released. A close failure is attached as
				// suppressed, except when close rethrew the same object, because addSuppressed
				// rejects self-suppression.
				try {
					T value = super.next();
					initialize.accept(value);
					return value;
				} catch (RuntimeException | Error failure) {
					try {
						close();
					} catch (RuntimeException | Error closeFailure) {
						if (closeFailure != failure) {
							failure.addSuppressed(closeFailure);
						}
					}
					throw failure;
				}
			}
		};
	}

	/**
	 * Adds getTripleTerms for delegates that produce triple terms and applies the same initializer
	 * to each term returned.
	 */
	private static final class Native extends ExternalValueTripleSource implements NativeTripleTermSource {

		private final NativeTripleTermSource nativeDelegate;
		/**
		 * Holds the same reference as the superclass field, which is private and therefore not
		 * inherited.
		 */
		private final Consumer<Value> initializer;

		private Native(NativeTripleTermSource delegate, Consumer<Value> initializer,
				ValueFactory valueFactory) {
			super(delegate, initializer, valueFactory);
			nativeDelegate = delegate;
			this.initializer = initializer;
		}

		@Override
		public CloseableIteration<? extends TripleTerm> getTripleTerms(Resource subj, IRI pred, Value obj) {
			CloseableIteration<? extends TripleTerm> result = nativeDelegate.getTripleTerms(subj, pred, obj);
			// With no initializer the delegate's iteration is returned as is, matching the other
			// query methods.
			return initializer == null ? result : initialize(result, initializer);
		}
	}
}
