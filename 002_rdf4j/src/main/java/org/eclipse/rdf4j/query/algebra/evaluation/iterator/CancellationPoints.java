package org.eclipse.rdf4j.query.algebra.evaluation.iterator;

import org.eclipse.rdf4j.common.iteration.CancellationSignal;
import org.eclipse.rdf4j.query.QueryInterruptedException;

/**
 * The points where a running evaluation gives way: when its cancellation was requested, the query's cancellation
 * signal is set, or a time limit has interrupted its thread.
 */
public final class CancellationPoints {

	private CancellationPoints() {
	}

	/**
	 * Stops the evaluation with a {@link QueryInterruptedException} if it was asked to stop.
	 */
	public static void check(boolean cancellationRequested) {
		if (cancellationRequested || CancellationSignal.current().isCancelled()
				|| Thread.currentThread().isInterrupted()) {
			throw new QueryInterruptedException("The query evaluation was cancelled");
		}
	}
}
