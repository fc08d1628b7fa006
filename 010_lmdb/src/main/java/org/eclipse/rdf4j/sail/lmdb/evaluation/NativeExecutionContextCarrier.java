package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.function.Supplier;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.query.BindingSet;

/**
 * Looks up the NativeExecutionContext an object carries, and wraps evaluation iterations in
 * NativeContextClosingIteration so the context is handled when the iteration is closed.
 * forEvaluation reuses a SyntheticValueSource that already has a context or makes one for the
 * source. The wrapper is asked to close the context only when the evaluation is not inherited.
 * evaluate runs a preparation with the evaluation attached and closes the context itself if
 * preparation fails. closeWithLease closes a delegate and then a lease, throwing the first failure
 * with the later one suppressed.
 */
interface NativeExecutionContextCarrier {
	NativeExecutionContext executionContext();

	static NativeExecutionContext contextOf(Object value) {
		// Returns null for objects that are not carriers.
		return value instanceof NativeExecutionContextCarrier carrier ? carrier.executionContext() : null;
	}

	static NativeExecutionContext.Lease retain(Object value) {
		final NativeExecutionContext context = contextOf(value);
		// Returns null when there is no context. closeWithLease accepts that null lease.
		return context == null ? null : context.retainLease();
	}

	static CloseableIteration<BindingSet> forEvaluation(CloseableIteration<BindingSet> delegate,
			NativeLmdbQuerySource source) {
		final SyntheticValueSource evaluation = source instanceof SyntheticValueSource synthetic
				&& synthetic.executionContext() != null
				? synthetic
				: SyntheticValueSource.forEvaluation(source);
		return forEvaluation(delegate, evaluation);
	}

	static CloseableIteration<BindingSet> forEvaluation(CloseableIteration<BindingSet> delegate,
			SyntheticValueSource evaluation) {
		return new NativeContextClosingIteration(delegate, evaluation.executionContext(),
				!SyntheticValueSource.inheritedEvaluation(evaluation));
	}

	static CloseableIteration<BindingSet> evaluate(
			Supplier<CloseableIteration<BindingSet>> preparation,
			SyntheticValueSource evaluation, boolean closeContext) {
		// The scope ends once the wrapper is built, so the evaluation is attached only while
		// preparation.get() runs.
		try (SyntheticValueSource.EvaluationScope ignored = SyntheticValueSource.attachEvaluation(evaluation)) {
			return new NativeContextClosingIteration(preparation.get(), evaluation.executionContext(),
					closeContext, evaluation);
		} catch (RuntimeException | Error failure) {
			if (closeContext) {
				try {
					evaluation.executionContext().close();
				} catch (RuntimeException | Error cleanup) {
					// Skips the case where both are the same throwable, because a throwable cannot
					// suppress itself.
					if (cleanup != failure) {
						failure.addSuppressed(cleanup);
					}
				}
			}
			throw failure;
		}
	}

	static void closeWithLease(CloseableIteration<?> delegate, NativeExecutionContext.Lease lease) {
		Throwable failure = null;
		try {
			// A delegate failure is held back, so the lease is still closed.
			delegate.close();
		} catch (Throwable cleanup) {
			failure = cleanup;
		}
		if (lease != null) {
			try {
				lease.close();
			} catch (Throwable cleanup) {
				if (failure == null) {
					failure = cleanup;
				} else {
					failure.addSuppressed(cleanup);
				}
			}
		}
		if (failure != null) {
			NativeContextClosingIteration.throwFailure(failure);
		}
	}
}
