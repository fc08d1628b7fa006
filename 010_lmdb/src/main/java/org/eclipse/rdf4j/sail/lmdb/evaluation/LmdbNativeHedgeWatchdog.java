package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

/**
 * The single-threaded timer behind the parallel race's spawn decisions: each launching consult arms one task that fires
 * at the decision's delay and runs the launcher. A tick past the race's own settlement fails its CAS and does nothing.
 *
 * <p>
 * Daemon-backed, so a JVM never waits on a query's timer; remove-on-cancel keeps settled races from leaking entries.
 */
final class LmdbNativeHedgeWatchdog {

	/**
	 * volatile is what makes the unsynchronized fast-path read see a fully constructed executor.
	 */
	private static volatile ScheduledExecutorService shared;

	private LmdbNativeHedgeWatchdog() {
	}

	/**
	 * Returns the shared timer, creating it on first use with double-checked publication.
	 */
	static ScheduledExecutorService shared() {
		ScheduledExecutorService current = shared;
		if (current != null) {
			return current;
		}
		synchronized (LmdbNativeHedgeWatchdog.class) {
			// The re-check under the lock keeps racing first callers from creating two executors.
			if (shared == null) {
				ThreadFactory factory = task -> {
					Thread thread = new Thread(task, "lmdb-native-hedge-timer");
					thread.setDaemon(true);
					return thread;
				};
				// One thread runs every race's ticks and launchers in turn, so a slow launcher
				// delays every other pending tick.
				ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, factory);
				// Without this, cancelled watchdog tasks stay in the queue until their delay
				// expires.
				executor.setRemoveOnCancelPolicy(true);
				shared = executor;
			}
			return shared;
		}
	}
}
