/*
 * State machine that moves from PROBING to BUILDING once the distinct-probe and seek minimums are
 * met, then to COMMITTED or REFUSED; PROBING can also go straight to REFUSED. Callers record probe
 * batches, call tryStartBuild, check canPayBuildWork before each build batch, and report each
 * batch through recordBuildBatch. They finish with commit or a refusal. Every sampled boundary
 * charges the time since the previous one to the probe clock or the build clock. All counters stop
 * at Long.MAX_VALUE instead of wrapping.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.function.LongSupplier;

/**
 * Tracks probe and build work and admits a build only after enough distinct probes and probe seeks were recorded. Build
 * work is limited to twice the recorded probe work, where one seek counts as {@link #SEEK_WORK_UNITS} rows.
 */
final class RuntimeBuildAdmission {

	static final int SEEK_WORK_UNITS = 8;

	enum State {
		PROBING,
		BUILDING,
		COMMITTED,
		REFUSED
	}

	enum RefusalReason {
		NONE,
		WORK_LIMIT,
		BUDGET,
		FAILED,
		CANCELLED,
		CLOSED
	}

	private final long minimumDistinctProbes;
	private final long minimumProbeSeeks;
	private final LongSupplier nanoTime;
	private State state = State.PROBING;
	private RefusalReason refusalReason = RefusalReason.NONE;
	private long distinctProbes;
	private long probeSeeks;
	private long probeRows;
	private long probeMatches;
	private long buildSeeks;
	private long buildRows;
	private long buildMatches;
	private long probeNanos;
	private long buildNanos;
	/**
	 * Long.MIN_VALUE means no boundary has been sampled yet; the first sample only sets the
	 * baseline.
	 */
	private long lastBoundaryNanos = Long.MIN_VALUE;

	RuntimeBuildAdmission(long minimumDistinctProbes) {
		this(minimumDistinctProbes, 0L, System::nanoTime);
	}

	RuntimeBuildAdmission(long minimumDistinctProbes, LongSupplier nanoTime) {
		this(minimumDistinctProbes, 0L, nanoTime);
	}

	RuntimeBuildAdmission(long minimumDistinctProbes, long minimumProbeSeeks) {
		this(minimumDistinctProbes, minimumProbeSeeks, System::nanoTime);
	}

	RuntimeBuildAdmission(long minimumDistinctProbes, long minimumProbeSeeks, LongSupplier nanoTime) {
		// Negative minimums become zero. With both at zero, a build may start before any probe is
		// recorded.
		this.minimumDistinctProbes = Math.max(0L, minimumDistinctProbes);
		this.minimumProbeSeeks = Math.max(0L, minimumProbeSeeks);
		this.nanoTime = nanoTime;
	}

	/**
	 * Records one probe batch; ignored unless still probing.
	 */
	void recordProbeBatch(long distinct, long seeks, long scannedRows, long matches) {
		if (state != State.PROBING) {
			return;
		}
		sampleBoundary(false);
		distinctProbes = saturatedAdd(distinctProbes, distinct);
		probeSeeks = saturatedAdd(probeSeeks, seeks);
		probeRows = saturatedAdd(probeRows, scannedRows);
		probeMatches = saturatedAdd(probeMatches, matches);
	}

	void recordProbeOutcome(long scannedRows, long matches) {
		if (state != State.PROBING) {
			return;
		}
		// Takes no time sample and leaves distinct probes and seeks unchanged. It raises probe
		// work, and with it the build limit, but does not help meet the admission minimums.
		probeRows = saturatedAdd(probeRows, scannedRows);
		probeMatches = saturatedAdd(probeMatches, matches);
	}

	boolean tryStartBuild() {
		if (state != State.PROBING || distinctProbes < minimumDistinctProbes
				|| probeSeeks < minimumProbeSeeks) {
			return false;
		}
		// Closes the probe interval, so later time is charged to the build.
		sampleBoundary(false);
		state = State.BUILDING;
		return true;
	}

	boolean canPayBuildWork(long seeks, long scannedRows) {
		if (state != State.BUILDING) {
			return false;
		}
		// Checks the work before it is done. For example, probe work of 10 seeks and 100 rows is
		// 180 units, which allows 360. A build already at 300 units can pay 5 more seeks (40
		// units) but not 8 (64 units).
		long nextWork = saturatedAdd(buildWorkUnits(), workUnits(seeks, scannedRows));
		return nextWork <= maximumBuildWorkUnits();
	}

	boolean recordBuildBatch(long seeks, long scannedRows, long matches) {
		if (state != State.BUILDING) {
			return false;
		}
		buildSeeks = saturatedAdd(buildSeeks, seeks);
		buildRows = saturatedAdd(buildRows, scannedRows);
		buildMatches = saturatedAdd(buildMatches, matches);
		sampleBoundary(true);
		// Checked after adding, so the batch that crosses the limit is still counted; reaching
		// exactly the limit is allowed.
		if (buildWorkUnits() > maximumBuildWorkUnits()) {
			transitionToRefused(RefusalReason.WORK_LIMIT);
			return false;
		}
		return true;
	}

	boolean commit() {
		if (state != State.BUILDING) {
			return false;
		}
		sampleBoundary(true);
		state = State.COMMITTED;
		return true;
	}

	void refuse(RefusalReason reason) {
		// Terminal states are kept, so a later refusal cannot override a commit or an earlier
		// reason.
		if (state == State.COMMITTED || state == State.REFUSED) {
			return;
		}
		// The elapsed time is charged to the phase being left.
		if (state == State.BUILDING) {
			sampleBoundary(true);
		} else {
			sampleBoundary(false);
		}
		transitionToRefused(reason);
	}

	/**
	 * Refuses a running build without sampling another time boundary.
	 */
	void refuseAfterBuildBoundary(RefusalReason reason) {
		if (state != State.BUILDING) {
			return;
		}
		transitionToRefused(reason);
	}

	private void transitionToRefused(RefusalReason reason) {
		state = State.REFUSED;
		// A null or NONE reason is stored as FAILED, so a refused state always carries a real
		// reason.
		refusalReason = reason == null || reason == RefusalReason.NONE ? RefusalReason.FAILED : reason;
	}

	void close() {
		// Only a running build is refused on close; a tracker still probing stays in PROBING.
		if (state == State.BUILDING) {
			refuse(RefusalReason.CLOSED);
		}
	}

	State state() {
		return state;
	}

	RefusalReason refusalReason() {
		return refusalReason;
	}

	long distinctProbes() {
		return distinctProbes;
	}

	long minimumDistinctProbes() {
		return minimumDistinctProbes;
	}

	long probeSeeks() {
		return probeSeeks;
	}

	long probeRows() {
		return probeRows;
	}

	long probeMatches() {
		return probeMatches;
	}

	long buildSeeks() {
		return buildSeeks;
	}

	long buildRows() {
		return buildRows;
	}

	long buildMatches() {
		return buildMatches;
	}

	long probeNanos() {
		return probeNanos;
	}

	long buildNanos() {
		return buildNanos;
	}

	long probeWorkUnits() {
		return workUnits(probeSeeks, probeRows);
	}

	long buildWorkUnits() {
		return workUnits(buildSeeks, buildRows);
	}

	long maximumBuildWorkUnits() {
		// With no recorded probe work this is 0, so any build batch with positive work is refused.
		return saturatedMultiply(probeWorkUnits(), 2L);
	}

	private void sampleBoundary(boolean building) {
		long now = nanoTime.getAsLong();
		// A clock that did not advance adds no time but still moves the baseline.
		if (lastBoundaryNanos != Long.MIN_VALUE && now > lastBoundaryNanos) {
			long elapsed = now - lastBoundaryNanos;
			if (building) {
				buildNanos = saturatedAdd(buildNanos, elapsed);
			} else {
				probeNanos = saturatedAdd(probeNanos, elapsed);
			}
		}
		lastBoundaryNanos = now;
	}

	private static long workUnits(long seeks, long rows) {
		// Negative inputs count as zero; each seek weighs as SEEK_WORK_UNITS rows.
		return saturatedAdd(Math.max(0L, rows), saturatedMultiply(Math.max(0L, seeks), SEEK_WORK_UNITS));
	}

	private static long saturatedAdd(long current, long increment) {
		// Non-positive increments are ignored, so counters never go down.
		if (increment <= 0L) {
			return current;
		}
		if (current > Long.MAX_VALUE - increment) {
			return Long.MAX_VALUE;
		}
		return current + increment;
	}

	private static long saturatedMultiply(long value, long multiplier) {
		if (value <= 0L || multiplier <= 0L) {
			return 0L;
		}
		if (value > Long.MAX_VALUE / multiplier) {
			return Long.MAX_VALUE;
		}
		return value * multiplier;
	}
}
