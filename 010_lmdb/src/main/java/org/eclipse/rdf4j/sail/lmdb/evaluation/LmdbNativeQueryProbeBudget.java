/*
 * Counts the probes a query has started. tryConsume uses a compare-and-set loop to increment only
 * below the limit, and release decrements with a floor of zero.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.concurrent.atomic.AtomicInteger;

final class LmdbNativeQueryProbeBudget {

	private final AtomicInteger probes = new AtomicInteger();

	boolean tryConsume(int maxProbes) {
		while (true) {
			int current = probes.get();
			if (current >= maxProbes) {
				return false;
			}
			if (probes.compareAndSet(current, current + 1)) {
				return true;
			}
		}
	}

	void release() {
		probes.updateAndGet(current -> Math.max(0, current - 1));
	}

	int consumed() {
		return probes.get();
	}
}
