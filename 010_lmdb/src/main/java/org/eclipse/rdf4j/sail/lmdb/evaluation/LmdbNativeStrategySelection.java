package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Objects;

/**
 * Selected strategy value paired with an optional cost observation.
 *
 * <p>
 * Exhaustion, expected early close, failure, cancellation and close are forwarded to the observation when one is
 * present.
 */
final class LmdbNativeStrategySelection<T> implements AutoCloseable {

	private final T value;
	private final LmdbNativeCostObservation observation;

	/**
	 * The value is required. The observation may be null, and then every forwarding method below
	 * does nothing.
	 */
	LmdbNativeStrategySelection(final T value, final LmdbNativeCostObservation observation) {
		this.value = Objects.requireNonNull(value, "value");
		this.observation = observation;
	}

	T value() {
		return value;
	}

	LmdbNativeCostObservation observation() {
		return observation;
	}

	void exhausted() {
		if (observation != null) {
			observation.exhausted();
		}
	}

	/**
	 * The fraction is passed on unchecked.
	 */
	void expectedEarlyClose(final double fraction) {
		if (observation != null) {
			observation.expectedEarlyClose(fraction);
		}
	}

	void failed(final Throwable failure) {
		if (observation != null) {
			observation.failed(failure);
		}
	}

	void cancelled(final Throwable failure) {
		if (observation != null) {
			observation.cancelled(failure);
		}
	}

	/**
	 * Only the observation is closed. The selected value is left untouched.
	 */
	@Override
	public void close() {
		if (observation != null) {
			observation.close();
		}
	}
}
