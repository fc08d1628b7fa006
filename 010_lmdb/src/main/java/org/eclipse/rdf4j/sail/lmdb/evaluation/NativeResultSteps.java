/*
 * Adapts between standard QueryEvaluationSteps and the pull-style NativeResultCursor, which
 * returns null at the end. open uses a step's native cursor when it has one and otherwise wraps
 * its BindingSet iteration. map transforms rows lazily, and rdf turns a cursor back into a
 * CloseableIteration. Each adapter closes itself and its source on failure and rethrows.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.NoSuchElementException;
import java.util.function.Function;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.CooperativeCancellation;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

final class NativeResultSteps {

	private NativeResultSteps() {
	}

	static NativeResultCursor open(QueryEvaluationStep step, BindingSet bindings) {
		if (step instanceof NativeResultStep nativeStep) {
			return nativeStep.evaluateNative(bindings);
		}
		CloseableIteration<BindingSet> delegate = step.evaluate(bindings);
		// The context is taken from the iteration when it carries one and may be null.
		NativeExecutionContext context = NativeExecutionContextCarrier.contextOf(delegate);
		return new NativeResultCursor() {
			// The token is layered on the context's cancellation, or on null when there is no
			// context.
			private final NativeCancellationToken cancellation = new NativeCancellationToken(
					context == null ? null : context.cancellation());
			private boolean closed;

			@Override
			public NativeResultRow next() {
				if (closed) {
					return null;
				}
				try {
					cancellation.check();
					// At the end the delegate is closed, and later calls return null.
					if (!delegate.hasNext()) {
						cancellation.check();
						close();
						return null;
					}
					// Each row builds its schema from that binding set's own names, so rows from
					// one step may have different schemas.
					NativeResultRow row = NativeResultRow.fromBindingSet(delegate.next());
					cancellation.check();
					return row;
				} catch (Throwable failure) {
					NativeContextClosingIteration.throwFailure(KernelRuntime.closeResource(this, failure));
					throw new AssertionError("unreachable");
				}
			}

			@Override
			public NativeCancellationToken cancellation() {
				return cancellation;
			}

			@Override
			public NativeExecutionContext executionContext() {
				return context;
			}

			@Override
			public boolean requestCancellation() {
				cancellation.requestCancellation();
				// Cancellation is forwarded to a cooperative delegate; true is returned either
				// way.
				if (delegate instanceof CooperativeCancellation cooperative) {
					cooperative.requestCancellation();
				}
				return true;
			}

			@Override
			public void close() {
				if (!closed) {
					closed = true;
					delegate.close();
				}
			}
		};
	}

	static NativeResultCursor map(NativeResultCursor delegate, Function<NativeResultRow, NativeResultRow> mapper) {
		return new NativeResultCursor() {
			@Override
			public NativeResultRow next() {
				try {
					NativeResultRow row = delegate.next();
					// The null end marker passes through without calling the mapper.
					return row == null ? null : mapper.apply(row);
				} catch (Throwable failure) {
					NativeContextClosingIteration.throwFailure(KernelRuntime.closeResource(this, failure));
					throw new AssertionError("unreachable");
				}
			}

			@Override
			public NativeCancellationToken cancellation() {
				return delegate.cancellation();
			}

			@Override
			public NativeExecutionContext executionContext() {
				return delegate.executionContext();
			}

			@Override
			public boolean requestCancellation() {
				return delegate.requestCancellation();
			}

			@Override
			public void close() {
				delegate.close();
			}
		};
	}

	static CloseableIteration<BindingSet> rdf(NativeResultCursor cursor) {
		return new RdfIteration(cursor);
	}

	private static final class RdfIteration implements CloseableIteration<BindingSet>,
			CooperativeCancellation, NativeExecutionContextCarrier {
		private final NativeResultCursor cursor;
		/**
		 * One-row lookahead, filled by hasNext and cleared by next.
		 */
		private NativeResultRow next;
		private boolean closed;

		private RdfIteration(NativeResultCursor cursor) {
			this.cursor = cursor;
		}

		@Override
		public boolean hasNext() {
			if (closed) {
				return false;
			}
			try {
				if (next == null) {
					next = cursor.next();
				}
				if (next == null) {
					// The cursor is closed as soon as it is exhausted, so its resources are freed
					// even if the caller never calls close.
					close();
				}
				return next != null;
			} catch (Throwable failure) {
				NativeContextClosingIteration.throwFailure(KernelRuntime.closeResource(this, failure));
				throw new AssertionError("unreachable");
			}
		}

		@Override
		public BindingSet next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			try {
				// The lookahead is cleared only after conversion succeeds; a lexical cell throws
				// here and closes the iteration.
				BindingSet bindings = next.toBindingSet();
				next = null;
				return bindings;
			} catch (Throwable failure) {
				NativeContextClosingIteration.throwFailure(KernelRuntime.closeResource(this, failure));
				throw new AssertionError("unreachable");
			}
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean requestCancellation() {
			return cursor.requestCancellation();
		}

		@Override
		public NativeExecutionContext executionContext() {
			return cursor.executionContext();
		}

		@Override
		public void close() {
			if (!closed) {
				closed = true;
				next = null;
				cursor.close();
			}
		}
	}
}
