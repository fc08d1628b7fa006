package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.concurrent.Semaphore;

/**
 * A process-wide semaphore that bounds the number of concurrent hedges.
 */
final class LmdbNativeHedgePermits {
	private static volatile Semaphore permits;

	private LmdbNativeHedgePermits() {
	}

	/** The process-wide pool, sized lazily from the first config seen. */
	private static Semaphore permits(LmdbNativeHedgeConfig config) {
		// Double-checked lazy initialisation; the volatile field makes the published semaphore
		// visible to other threads.
		Semaphore current = permits;
		if (current == null) {
			synchronized (LmdbNativeHedgePermits.class) {
				if (permits == null) {
					// The size is fixed by the first config seen; later configs never resize the
					// pool. Math.max guards a config built directly with 0.
					permits = new Semaphore(Math.max(1, config.maxConcurrentHedges()));
				}
				current = permits;
			}
		}
		return current;
	}

	static boolean tryAcquire(LmdbNativeHedgeConfig config) {
		// Does not block; returns false at once when no permit is free.
		return permits(config).tryAcquire();
	}

	static void release(LmdbNativeHedgeConfig config) {
		// Call this only after a successful tryAcquire. Semaphore.release otherwise adds a permit
		// beyond the pool's size.
		permits(config).release();
	}

	/** True while more than half of the pool is free. */
	static boolean spareCapacity(LmdbNativeHedgeConfig config) {
		final Semaphore current = permits(config);
		// For example, with a maximum of 4 this is true when 3 or 4 permits are free, and false at
		// 2.
		return current.availablePermits() * 2 > Math.max(1, config.maxConcurrentHedges());
	}
}
