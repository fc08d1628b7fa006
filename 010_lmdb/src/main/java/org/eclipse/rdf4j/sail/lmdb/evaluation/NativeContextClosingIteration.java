/*
 * Wraps a binding-set iteration so that running out, failing or closing it also closes the
 * delegate and, when closeContext is set, the native execution context. Each delegate call runs
 * inside an evaluation scope attached for the optional query source, and that scope closes when
 * the call returns. A failure in hasNext or next runs cleanup once, adds any cleanup error as
 * suppressed, and rethrows it unchecked. Cancellation requests go to the context's token when the
 * context is owned, and are always forwarded to the delegate.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.CooperativeCancellation;
import org.eclipse.rdf4j.query.BindingSet;

@Experimental
final class NativeContextClosingIteration implements CloseableIteration<BindingSet>,
		CooperativeCancellation, NativeExecutionContextCarrier {

	private final CloseableIteration<BindingSet> delegate;
	private final NativeExecutionContext context;
	private final boolean closeContext;
	private final NativeLmdbQuerySource evaluationSource;
	/**
	 * Written only inside the synchronized closeResources; volatile lets hasNext and
	 * requestCancellation read it without taking the lock.
	 */
	private volatile boolean closed;

	NativeContextClosingIteration(final CloseableIteration<BindingSet> delegate,
			final NativeExecutionContext context) {
		// By default the context is owned, so it is closed along with the iteration.
		this(delegate, context, true);
	}

	NativeContextClosingIteration(final CloseableIteration<BindingSet> delegate,
			final NativeExecutionContext context, final boolean closeContext) {
		this(delegate, context, closeContext, null);
	}

	NativeContextClosingIteration(final CloseableIteration<BindingSet> delegate,
			final NativeExecutionContext context, final boolean closeContext,
			final NativeLmdbQuerySource evaluationSource) {
		this.delegate = delegate;
		this.context = context;
		this.closeContext = closeContext;
		this.evaluationSource = evaluationSource;
	}

	@Override
	public boolean hasNext() {
		if (closed) {
			return false;
		}
		final boolean hasNext;
		// With no query source the resource is null, and try-with-resources does not close a null
		// resource.
		try (SyntheticValueSource.EvaluationScope ignored = evaluationSource == null ? null
				: SyntheticValueSource.attachEvaluation(evaluationSource)) {
			hasNext = delegate.hasNext();
		} catch (final Throwable t) {
			final Throwable cleanup = closeResources();
			// The identity check avoids self-suppression, which addSuppressed rejects with an
			// exception, when close rethrows the same object.
			if (cleanup != null && cleanup != t) {
				t.addSuppressed(cleanup);
			}
			throwFailure(t);
			// Unreachable because throwFailure always throws; it only satisfies the compiler.
			return false;
		}
		// Closing on exhaustion releases the context without waiting for the caller to call close.
		if (!hasNext) {
			close();
		}
		return hasNext;
	}

	@Override
	public BindingSet next() {
		try (SyntheticValueSource.EvaluationScope ignored = evaluationSource == null ? null
				: SyntheticValueSource.attachEvaluation(evaluationSource)) {
			return delegate.next();
		} catch (final Throwable t) {
			final Throwable cleanup = closeResources();
			if (cleanup != null && cleanup != t) {
				t.addSuppressed(cleanup);
			}
			throwFailure(t);
			return null;
		}
	}

	@Override
	public void remove() {
		try (SyntheticValueSource.EvaluationScope ignored = evaluationSource == null ? null
				: SyntheticValueSource.attachEvaluation(evaluationSource)) {
			// Unlike hasNext and next, a failure here propagates without closing anything.
			delegate.remove();
		}
	}

	@Override
	public boolean requestCancellation() {
		if (closed) {
			return false;
		}
		boolean requested = false;
		if (closeContext) {
			context.cancellation().requestCancellation();
			requested = true;
		}
		// forward is evaluated before the ||, so the delegate receives the request even when the
		// context was already cancelled.
		return CooperativeCancellation.forward(delegate) || requested;
	}

	@Override
	public NativeExecutionContext executionContext() {
		return context;
	}

	@Override
	public void close() {
		final Throwable t = closeResources();
		if (t != null) {
			throwFailure(t);
		}
	}

	/**
	 * The flag makes cleanup run at most once, and later calls return null. The delegate closes
	 * first, inside the scope, then the context; if both fail, the delegate's error is primary and
	 * the context's is suppressed.
	 */
	private synchronized Throwable closeResources() {
		if (closed) {
			return null;
		}
		closed = true;
		Throwable failure = null;
		try (SyntheticValueSource.EvaluationScope ignored = evaluationSource == null ? null
				: SyntheticValueSource.attachEvaluation(evaluationSource)) {
			delegate.close();
		} catch (final Throwable t) {
			failure = t;
		}
		if (closeContext) {
			try {
				context.close();
			} catch (final Throwable t) {
				failure = failure == null ? t : chain(failure, t);
			}
		}
		return failure;
	}

	/**
	 * Runtime exceptions and errors are rethrown as they are; checked throwables are wrapped in
	 * IllegalStateException.
	 */
	static void throwFailure(final Throwable throwable) {
		if (throwable instanceof RuntimeException) {
			throw (RuntimeException) throwable;
		}
		if (throwable instanceof Error) {
			throw (Error) throwable;
		}
		throw new IllegalStateException("iteration cleanup failed", throwable);
	}

	private static Throwable chain(final Throwable primary, final Throwable cleanup) {
		if (cleanup != primary) {
			primary.addSuppressed(cleanup);
		}
		return primary;
	}
}
