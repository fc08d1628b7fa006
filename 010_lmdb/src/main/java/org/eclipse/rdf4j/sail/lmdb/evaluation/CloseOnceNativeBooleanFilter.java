/*
 * Wraps another native boolean filter and forwards every evaluation, capability and proof call to
 * it unchanged, while allowing the delegate's close to run only once. A close failure is passed to
 * the registered observer and then rethrown. Forks are wrapped again in a fresh instance, which
 * starts open and has no observer.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.function.Consumer;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelTermKindProof;

@Experimental
final class CloseOnceNativeBooleanFilter implements NativeBooleanFilter {
	private final NativeBooleanFilter delegate;
	private boolean closed;
	private Consumer<Throwable> closeFailureObserver;

	CloseOnceNativeBooleanFilter(NativeBooleanFilter delegate) {
		this.delegate = delegate;
	}

	@Override
	public void explainStrategies() {
		LmdbNativeStrategyPreview.inspect(delegate);
	}

	@Override
	public boolean accept(RowState row) {
		return delegate.accept(row);
	}

	@Override
	public NativePredicateCapabilities capabilities() {
		return delegate.capabilities();
	}

	@Override
	public int selectBatch(NativeBatch batch, int[] sel, int n, RowState scratch) {
		return delegate.selectBatch(batch, sel, n, scratch);
	}

	@Override
	public long batchReadMask() {
		return delegate.batchReadMask();
	}

	@Override
	public KernelTermKindProof pageProof(int[] argSlots) {
		return delegate.pageProof(argSlots);
	}

	@Override
	public boolean variablePredicateExists() {
		return delegate.variablePredicateExists();
	}

	@Override
	public boolean parallelWorkerForkable() {
		return delegate.parallelWorkerForkable();
	}

	@Override
	public NativeBooleanFilter forkForParallelWorker() {
		NativeBooleanFilter forked = delegate.forkForParallelWorker();
		return forked == null ? null : new CloseOnceNativeBooleanFilter(forked);
	}

	@Override
	public NativeBooleanFilter forkForParallelWorker(NativeScalarPlan.WorkerContext context) {
		NativeBooleanFilter forked = delegate.forkForParallelWorker(context);
		return forked == null ? null : new CloseOnceNativeBooleanFilter(forked);
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		// Set before the delegate closes, so a close that throws is never retried by a later call.
		closed = true;
		try {
			delegate.close();
		} catch (RuntimeException | Error problem) {
			if (closeFailureObserver != null) {
				closeFailureObserver.accept(problem);
			}
			throw problem;
		}
	}

	/**
	 * Also registers the observer on a directly nested wrapper, so a failure is reported whichever
	 * layer's close first reaches it.
	 */
	void observeCloseFailures(Consumer<Throwable> observer) {
		this.closeFailureObserver = observer;
		if (delegate instanceof CloseOnceNativeBooleanFilter nested) {
			nested.observeCloseFailures(observer);
		}
	}
}
