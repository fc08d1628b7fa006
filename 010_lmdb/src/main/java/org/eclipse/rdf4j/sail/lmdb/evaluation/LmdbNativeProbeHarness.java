/*
 * Drains a probe iterator within a bounded number of deadline checks and later discards it. The
 * blocking variant drains nothing, hands the iterator back unchanged and discards it by closing
 * it.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

interface LmdbNativeProbeHarness<T> {

	T drainBounded(T iterator, LmdbNativeCostObservation observation, int maxDeadlineChecks) throws IOException;

	void discard(T iterator);

	static <T> LmdbNativeProbeHarness<T> blocking() {
		return new LmdbNativeProbeHarness<>() {
			@Override
			public T drainBounded(T iterator, LmdbNativeCostObservation observation, int maxDeadlineChecks) {
				return iterator;
			}

			@Override
			public void discard(T iterator) {
				discardBlocking(iterator);
			}
		};
	}

	/**
	 * Iterators that are not AutoCloseable are ignored. A failure returned by closeResource is
	 * rethrown through NativeContextClosingIteration.throwFailure.
	 */
	static void discardBlocking(Object iterator) {
		if (iterator instanceof AutoCloseable closeable) {
			Throwable closeFailure = KernelRuntime.closeResource(closeable, null);
			if (closeFailure != null) {
				NativeContextClosingIteration.throwFailure(closeFailure);
			}
		}
	}
}
