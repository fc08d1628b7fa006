/*
 * Accumulates probe and matched-row counts for a TupleExpr with runtime telemetry enabled, and
 * adds them as two runtime metrics through LmdbNativeExplain.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.algebra.TupleExpr;

@Experimental
final class ExactValuesRuntimeMetrics {
	private final TupleExpr target;
	private final AtomicLong probes = new AtomicLong();
	private final AtomicLong matchedRows = new AtomicLong();
	private volatile boolean active;

	private ExactValuesRuntimeMetrics(TupleExpr target) {
		this.target = target;
	}

	static ExactValuesRuntimeMetrics create(TupleExpr target) {
		// Returns null when there is no target or telemetry is off, so callers must handle null.
		return target == null || !target.isRuntimeTelemetryEnabled()
				? null
				: new ExactValuesRuntimeMetrics(target);
	}

	void recordProbes(long delta) {
		if (delta <= 0) {
			return;
		}
		// Matched rows are counted only once a positive probe delta has been seen; active is never
		// reset.
		active = true;
		probes.addAndGet(delta);
	}

	void recordMatchedRows(long delta) {
		if (!active || delta <= 0) {
			return;
		}
		matchedRows.addAndGet(delta);
	}

	void publish() {
		// getAndSet zeroes both counters, so each publish reports only what accumulated since the
		// previous one, and nothing is added when both are zero.
		long completedProbes = probes.getAndSet(0);
		long completedMatchedRows = matchedRows.getAndSet(0);
		if (completedProbes == 0 && completedMatchedRows == 0) {
			return;
		}
		LmdbNativeExplain.addRuntimeMetric(target, "nativeExactValuesProbesActual", completedProbes);
		LmdbNativeExplain.addRuntimeMetric(target, "nativeExactValuesMatchedRowsActual", completedMatchedRows);
	}
}
