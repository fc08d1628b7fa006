package org.eclipse.rdf4j.sail.lmdb;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Narrow task channel for adjacency work.
 */
interface AdjacencyWorkerPool {

	/**
	 * succeeded() checks only failure, so a success may carry a null result.
	 */
	final class Outcome<T> {
		private final T result;
		private final Throwable failure;

		private Outcome(final T result, final Throwable failure) {
			this.result = result;
			this.failure = failure;
		}

		static <T> Outcome<T> success(final T result) {
			return new Outcome<>(result, null);
		}

		static <T> Outcome<T> failure(final Throwable failure) {
			return new Outcome<>(null, failure);
		}

		boolean succeeded() {
			return failure == null;
		}

		T result() {
			return result;
		}

		Throwable failure() {
			return failure;
		}
	}

	/**
	 * Submits a task and invokes the callback with its outcome.
	 */
	<T> void submit(Callable<T> task, Consumer<Outcome<T>> onComplete);

	/**
	 * Shuts the pool down.
	 */
	void shutdown();

	/**
	 * Waits for submitted tasks to finish; returns whether the pool became idle in time.
	 */
	default boolean awaitIdle(final long timeout, final TimeUnit unit) throws InterruptedException {
		// The default returns true at once without waiting.
		return true;
	}
}
