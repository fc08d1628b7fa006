/*
 * Collects counters and phase timings for map growth and returns them together through snapshot.
 * Event counts use LongAdder or AtomicLong and need no lock. The current phase, its start time,
 * the per-phase totals and the longest DRAIN_WRITERS stay are guarded by the object's monitor in
 * transition and snapshot. Each growth episode gets an Episode from startEpisode, which counts a
 * forced invalidation for that episode at most once while adding up every invalidated view.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import org.eclipse.rdf4j.sail.lmdb.LmdbSailStore.GrowthPhase;
import org.eclipse.rdf4j.sail.lmdb.LmdbSailStore.MapResizeKind;

final class MapGrowthMetrics {

    private final LongAdder growthEpisodes = new LongAdder();
    private final LongAdder forcedInvalidationEpisodes = new LongAdder();
    private final LongAdder forcedInvalidatedViews = new LongAdder();
    private final LongAdder replayRequests = new LongAdder();
    private final LongAdder replayAccepted = new LongAdder();
    private final LongAdder readerDrainWaitCount = new LongAdder();
    private final LongAdder admissionWaitCount = new LongAdder();
    private final LongAdder admissionWaitNanos = new LongAdder();
    private final AtomicLong currentAdmissionWaiters = new AtomicLong();
    private final LongAdder tripleStoreResizes = new LongAdder();
    private final LongAdder valueStoreResizes = new LongAdder();
    private final LongAdder fallbackResizes = new LongAdder();
    private final LongAdder admissionTimeouts = new LongAdder();
    private final LongAdder emergencyAttempts = new LongAdder();
    private final LongAdder emergencySuccesses = new LongAdder();
    private final LongAdder emergencyFailures = new LongAdder();
    private final LongAdder reservedReplays = new LongAdder();
    private final LongAdder cancelledReplays = new LongAdder();
    private final LongAdder statementReplays = new LongAdder();
    /**
     * Holds the total nanoseconds of finished stays in each phase; the stay in progress is added
     * by transition when it ends, and only temporarily by snapshot.
     */
    private final EnumMap<GrowthPhase, Long>
            phaseNanos = new EnumMap<>(GrowthPhase.class);
    private GrowthPhase currentPhase = GrowthPhase.OPEN;
    /**
     * Timing starts in OPEN when the object is built.
     */
    private long phaseStartedNanos = System.nanoTime();
    /**
     * The longest single completed stay in DRAIN_WRITERS.
     */
    private long maximumWriterWaitNanos;

    synchronized void transition(GrowthPhase phase) {
        // Repeating the current phase keeps its start time, so the stay is timed as one.
        if (phase == currentPhase) {
            return;
        }
        var now = System.nanoTime();
        // Clamped at zero, so a clock reading that appears to go backwards cannot subtract time.
        var elapsed = Math.max(0L, now - phaseStartedNanos);
        phaseNanos.merge(currentPhase, elapsed, Long::sum);
        if (currentPhase == GrowthPhase.DRAIN_WRITERS) {
            maximumWriterWaitNanos = Math.max(maximumWriterWaitNanos, elapsed);
        }
        currentPhase = phase;
        phaseStartedNanos = now;
    }

    void recordAdmissionTimeout() {
        admissionTimeouts.increment();
    }

    void recordEmergencyAttempt() {
        emergencyAttempts.increment();
    }

    void recordEmergencyFinished(boolean successful) {
        if (successful) {
            emergencySuccesses.increment();
        } else {
            emergencyFailures.increment();
        }
    }

    void recordReplayReserved() {
        reservedReplays.increment();
    }

    void recordReplayCancelled() {
        cancelledReplays.increment();
    }

    void recordStatementReplay() {
        statementReplays.increment();
    }

    Episode startEpisode() {
        growthEpisodes.increment();
        return new Episode(this);
    }

    void recordReplayRequested() {
        replayRequests.increment();
    }

    void recordReplayAccepted() {
        replayAccepted.increment();
    }

    void recordReaderDrainWait() {
        readerDrainWaitCount.increment();
    }

    /**
     * Only waits that took time are counted; zero or negative durations are dropped.
     */
    void recordAdmissionWait(long elapsedNanos) {
        if (elapsedNanos > 0L) {
            admissionWaitCount.increment();
            admissionWaitNanos.add(elapsedNanos);
        }
    }

    void admissionWaitStarted() {
        currentAdmissionWaiters.incrementAndGet();
    }

    void admissionWaitFinished() {
        // Each call must match an earlier admissionWaitStarted; an unmatched finish restores the
        // previous value before throwing, so the gauge does not stay negative.
        long remaining = currentAdmissionWaiters.decrementAndGet();
        if (remaining < 0L) {
            currentAdmissionWaiters.incrementAndGet();
            throw new IllegalStateException("LMDB admission wait gauge underflow");
        }
    }

    void recordMapResize(MapResizeKind kind) {
        recordMapResize(kind, false);
    }

    /**
     * Any kind other than TRIPLE_STORE counts as a value store resize. A fallback resize is
     * counted both under its kind and in fallbackResizes.
     */
    void recordMapResize(MapResizeKind kind, boolean fallback) {
        if (kind == MapResizeKind.TRIPLE_STORE) {
            tripleStoreResizes.increment();
        } else {
            valueStoreResizes.increment();
        }
        if (fallback) {
            fallbackResizes.increment();
        }
    }

    /**
     * Adds the elapsed time of the stay in progress to a copy of the totals without changing any
     * state, and counts it toward the writer maximum when the current phase is DRAIN_WRITERS. The
     * lock keeps the phase fields consistent, but the adder sums are read one at a time, so
     * counters updated meanwhile may not match each other.
     */
    synchronized Snapshot snapshot() {
        var phases = new EnumMap<>(phaseNanos);
        var elapsed = Math.max(0L, System.nanoTime() - phaseStartedNanos);
        phases.merge(currentPhase, elapsed, Long::sum);
        long writerMaximum = currentPhase == GrowthPhase.DRAIN_WRITERS
                ? Math.max(maximumWriterWaitNanos, elapsed)
                : maximumWriterWaitNanos;
        return new Snapshot(
                growthEpisodes.sum(),
                forcedInvalidationEpisodes.sum(),
                forcedInvalidatedViews.sum(),
                replayRequests.sum(),
                replayAccepted.sum(),
                readerDrainWaitCount.sum(),
                admissionWaitCount.sum(),
                admissionWaitNanos.sum(),
                currentAdmissionWaiters.get(),
                tripleStoreResizes.sum(),
                valueStoreResizes.sum(),
                fallbackResizes.sum(),
                currentPhase,
                Map.copyOf(phases),
                writerMaximum,
                admissionTimeouts.sum(),
                emergencyAttempts.sum(),
                emergencySuccesses.sum(),
                emergencyFailures.sum(),
                reservedReplays.sum(),
                cancelledReplays.sum(),
                statementReplays.sum());
    }

    /**
     * An immutable view of all values at snapshot time; phaseNanos is an unmodifiable copy with
     * entries only for phases that have been entered.
     */
    record Snapshot(
            long growthEpisodes,
            long forcedInvalidationEpisodes,
            long forcedInvalidatedViews,
            long replayRequests,
            long replayAccepted,
            long readerDrainWaitCount,
            long admissionWaitCount,
            long admissionWaitNanos,
            long currentAdmissionWaiters,
            long tripleStoreResizes,
            long valueStoreResizes,
            long fallbackResizes,
            GrowthPhase currentPhase,
            Map<GrowthPhase, Long> phaseNanos,
            long maximumWriterWaitNanos,
            long admissionTimeouts,
            long emergencyAttempts,
            long emergencySuccesses,
            long emergencyFailures,
            long reservedReplays,
            long cancelledReplays,
            long statementReplays) {}

    /**
     * Ties forced invalidations to one growth episode: the flag makes forcedInvalidationEpisodes
     * rise once per Episode, even when several calls or threads report views.
     */
    static final class Episode {
        private final MapGrowthMetrics owner;
        private final AtomicBoolean forcedInvalidationRecorded = new AtomicBoolean();

        private Episode(MapGrowthMetrics owner) {
            this.owner = owner;
        }

        void recordForcedInvalidation(long newlyInvalidatedViews) {
            // Calls that invalidate no views change nothing, so an episode that receives only such
            // calls is not counted as forced.
            if (newlyInvalidatedViews > 0L) {
                if (forcedInvalidationRecorded.compareAndSet(false, true)) {
                    owner.forcedInvalidationEpisodes.increment();
                }
                owner.forcedInvalidatedViews.add(newlyInvalidatedViews);
            }
        }
    }
}
