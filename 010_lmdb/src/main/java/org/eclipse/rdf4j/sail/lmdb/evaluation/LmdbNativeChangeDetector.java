package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Best-effort change detection over plan-family residual streams: a one-sided CUSUM on the standardized residual
 * reports a sustained upward shift. One state per family key, one tiny critical section.
 */
final class LmdbNativeChangeDetector {

	/** Cumulative optimism and the running minimum of that cumulative, tracked together so the state is one record. */
	private record State(double cumulative, double minimum) {
	}

	private final ConcurrentHashMap<LmdbNativeCostPosteriorStore.FamilyKey, State> states = new ConcurrentHashMap<>();

	private final double delta;

	private final double lambda;

	LmdbNativeChangeDetector(final LmdbNativePosteriorConfig config) {
		Objects.requireNonNull(config, "config");
		this.delta = config.changeDetectorDelta();
		this.lambda = config.changeDetectorLambda();
	}

	/**
	 * Feeds one observation; returns true when the sustained-optimism statistic crosses the threshold (the key's
	 * state resets after signalling, so no repeat alarms fire).
	 */
	boolean offer(final LmdbNativeCostPosteriorStore.FamilyKey key, final double standardizedResidual) {
		// The one-element array carries the alarm out of the lambda; compute() applies the update
		// atomically for this key.
		final boolean[] tripped = new boolean[1];
		states.compute(key, (ignored, state) -> {
			final double cumulative =
					(state == null ? 0.0 : state.cumulative) + (standardizedResidual - delta);
			final double minimum = Math.min(state == null ? 0.0 : state.minimum, cumulative);
			// Example: delta 0.5, lambda 4 and residuals of 1.5 add 1.0 each, with the minimum
			// staying 0; the fifth one trips (5 > 4).
			if (cumulative - minimum > lambda) {
				tripped[0] = true;
				// Returning null removes the entry, so the next offer starts from zero and
				// trackedKeys() drops.
				return null;
			}
			return new State(cumulative, minimum);
		});
		return tripped[0];
	}

	/** Tracked key count. */
	int trackedKeys() {
		return states.size();
	}
}
