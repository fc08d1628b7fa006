/*
 * Evaluates a NativeRowsStep lazily: on first use it runs the step against the source and base
 * bindings, then iterates the materialized rows. A cancellation token built from the source is
 * passed into evaluation. Both requestCancellation and close trigger that token. Step, source and
 * base are dropped as soon as evaluation finishes or the iteration closes.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.List;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.CloseableIteratorIteration;
import org.eclipse.rdf4j.common.iteration.CooperativeCancellation;
import org.eclipse.rdf4j.common.iteration.DelayedIteration;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelQueryCancelledException;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

@Experimental
final class NativeOrderedRowsIteration extends DelayedIteration<BindingSet> implements CooperativeCancellation {
	private NativeRowsStep step;
	private NativeLmdbQuerySource source;
	private BindingSet base;
	private final NativeCancellationToken cancellation;
	private volatile boolean cancellationClosed;

	NativeOrderedRowsIteration(NativeRowsStep step, NativeLmdbQuerySource source, BindingSet base) {
		this.step = step;
		this.source = source;
		this.base = base;
		this.cancellation = NativeCancellationToken.forSource(source);
	}

	@Override
	protected CloseableIteration<BindingSet> createIteration() {
		try {
			return new CloseableIteratorIteration<>(step.evaluateAll(base, source, cancellation).iterator());
		} catch (KernelQueryCancelledException cancelled) {
			// A cancellation that unownedCancellation reports, or one carrying suppressed
			// failures, is rethrown. Any other cancellation just ends the iteration with no rows.
			if (cancellation.unownedCancellation(cancelled) || cancelled.getSuppressed().length != 0) {
				KernelRuntime.rethrowCloseFailure(cancelled);
			}
			return new CloseableIteratorIteration<BindingSet>(List.<BindingSet>of().iterator());
		} finally {
			// Runs on success and failure alike, so the inputs are not kept after evaluation.
			releasePreparationState();
		}
	}

	@Override
	protected void handleClose() {
		// The flag is set before the token is cancelled, so a requestCancellation arriving from
		// here on returns false.
		cancellationClosed = true;
		cancellation.requestCancellation();
		try {
			super.handleClose();
		} finally {
			releasePreparationState();
		}
	}

	@Override
	public boolean requestCancellation() {
		if (cancellationClosed || isClosed()) {
			return false;
		}
		cancellation.requestCancellation();
		return true;
	}

	private void releasePreparationState() {
		step = null;
		source = null;
		base = null;
	}
}
