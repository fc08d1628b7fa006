package org.eclipse.rdf4j.sail.lmdb;

import java.util.function.BooleanSupplier;

/**
 * Scheduling port for the adjacency applier.
 */
interface ApplierScheduler {

	/**
	 * Starts the applier loop, which keeps running while the condition holds.
	 */
	void start(BooleanSupplier keepRunning);

	/**
	 * Requests one replay check.
	 */
	void wake();

	/**
	 * Runs a one-shot task after a delay.
	 */
	void schedule(Runnable task, long delayMillis);

	/**
	 * Requests scheduler shutdown.
	 */
	void shutdown();

	/**
	 * Attempts to run one ready task on the caller; returns whether a task was run.
	 */
	default boolean helpOnce() {
		// The default never runs a task and reports false.
		return false;
	}
}
