/*
 * Collects thread-safe counters and gauges about an adjacency index: how lookups go, why they fall
 * back, parallel builds, merges and folds, structural rewrites, and phase timings. Monotonic
 * totals use LongAdder, and every recorder that adds also adds its timing or byte values to these.
 * Per-build gauges are AtomicLongs that beginParallelBuild resets and later calls set or raise. A
 * build is expected to call beginParallelBuild first, then the range, pass, cursor and scratch
 * recorders, then finishParallelBuild or abortParallelBuild. snapshot reads each counter on its
 * own and joins those values with state values the caller passes in, so fields are not captured at
 * one instant.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.math.BigInteger;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.concurrent.atomic.LongAdder;

/**
 * No method takes a lock; each field is updated on its own, so concurrent recorders never block
 * each other.
 */
final class LmdbAdjacencyMetrics {

	/**
	 * Each constant's ordinal indexes the fallbacks array, and that array is sized from values(),
	 * so adding a constant grows the array.
	 */
	enum FallbackReason {
		DISABLED,
		BUILDING,
		SNAPSHOT_BEFORE_BASE,
		REVISION_GAP,
		PENDING_ROW,
		PLANE_NOT_COVERED,
		INLINE_NOT_COVERED,
		PREDICATE_ENUMERATION_INCOMPLETE,
		SERIALIZABLE,
		READ_YOUR_WRITES,
		MAP_RESIZE_INVALIDATED,
		MEMORY_REFUSED,
		INDEX_ORDER_INCOMPATIBLE,
		KERNEL_REQUIRES_COMPLETE_REVISION,
		ROOT_SCAN,
		DOUBLY_BOUND,
		STATE_CHURN
	}

	/**
	 * The values() array is cached once because snapshot walks it on every call.
	 */
	private static final FallbackReason[] REASONS = FallbackReason.values();
	/**
	 * lookupHits and exactMisses only count while hot counters are enabled; every other counter
	 * here counts on each call.
	 */
	private final LongAdder lookupHits = new LongAdder();
	private final LongAdder plannerStatsHits = new LongAdder();
	private final LongAdder exactMisses = new LongAdder();
	/**
	 * One slot per FallbackReason, addressed by ordinal, so recording a reason costs a single
	 * atomic increment.
	 */
	private final AtomicLongArray fallbacks = new AtomicLongArray(REASONS.length);
	private final LongAdder buildsStarted = new LongAdder();
	private final LongAdder buildsCompleted = new LongAdder();
	private final LongAdder buildsAborted = new LongAdder();
	private final LongAdder shadowComparisons = new LongAdder();
	private final LongAdder shadowMismatches = new LongAdder();
	private final LongAdder nodePredicateInconsistencies = new LongAdder();
	private final LongAdder deltaMerges = new LongAdder();
	private final LongAdder baseFolds = new LongAdder();
	private final LongAdder compactionCandidateRetries = new LongAdder();
	private final LongAdder compactionBytesRead = new LongAdder();
	private final LongAdder compactionBytesWritten = new LongAdder();
	private final LongAdder structurallySharedRows = new LongAdder();
	private final LongAdder reusedLeaves = new LongAdder();
	private final LongAdder rewrittenLeaves = new LongAdder();
	private final LongAdder fenceProbes = new LongAdder();
	private final LongAdder decodedRepairPairs = new LongAdder();
	private final LongAdder encodedRepairPairs = new LongAdder();
	private final LongAdder compositeDirectoryBytes = new LongAdder();
	private final LongAdder sharedLogicalBytes = new LongAdder();
	private final LongAdder selfContainedFlattenOperations = new LongAdder();

	/**
	 * Each nanosecond total has a matching count, so a reader can derive an average, for example
	 * 3,000,000 ns over 4 preparations gives 750,000 ns each.
	 */
	private final LongAdder preparationNanos = new LongAdder();
	private final LongAdder coalescedPreparations = new LongAdder();
	private final LongAdder helpedUnits = new LongAdder();
	private final LongAdder coalescedRecords = new LongAdder();
	private final LongAdder preparationCount = new LongAdder();
	private final LongAdder publicationNanos = new LongAdder();
	private final LongAdder publicationCount = new LongAdder();
	private final LongAdder compactionNanos = new LongAdder();
	private final LongAdder compactionCount = new LongAdder();
	/**
	 * These gauges describe the latest parallel build; beginParallelBuild resets them, and later
	 * calls overwrite them or raise them to a maximum.
	 */
	private final AtomicLong activeBuildThreads = new AtomicLong();
	private final AtomicLong desiredBuildThreads = new AtomicLong();
	private final AtomicLong lastBuildThreads = new AtomicLong();
	private final AtomicLong maximumBuildConcurrency = new AtomicLong();
	private final AtomicLong plannedBuildRanges = new AtomicLong();
	private final AtomicLong completedBuildRanges = new AtomicLong();
	private final AtomicLong buildScratchHighWaterBytes = new AtomicLong();
	private final AtomicLong cursorRowsScanned = new AtomicLong();
	private final AtomicLong cursorRowsMatched = new AtomicLong();
	private final AtomicLong cursorRowsSkipped = new AtomicLong();
	private final AtomicLong cursorSeeks = new AtomicLong();
	private final AtomicLong pass1SourceVisits = new AtomicLong();
	private final AtomicLong pass1Nanos = new AtomicLong();
	private final AtomicLong pass3SourceVisits = new AtomicLong();
	private final AtomicLong pass3Nanos = new AtomicLong();
	private final AtomicLong buildElapsedNanos = new AtomicLong();
	/**
	 * Long.MAX_VALUE means no projection is known yet; beginParallelBuild puts this value back at
	 * the start of each build.
	 */
	private final AtomicLong projectedBuildNanos = new AtomicLong(Long.MAX_VALUE);

	/**
	 * 20,000,000,000 statements times four visits gives 80,000,000,000 target source visits, which
	 * fits in a long, so multiplyExact does not throw during class initialisation.
	 */
	private static final long TARGET_20B_SOURCE_VISITS = sourceVisitsForStatements(20_000_000_000L);

	record PhaseTimings(long preparationNanos, long preparationCount, long publicationNanos,
			long publicationCount, long compactionNanos, long compactionCount) {
	}

	/**
	 * The property is checked on every call, so turning hot counters on or off takes effect at the
	 * next hit.
	 */
	void recordHit() {
		if (LmdbRuntimeProperties.hotCountersEnabled()) {
			lookupHits.increment();
		}
	}

	void recordPlannerStatsHit() {
		plannerStatsHits.increment();
	}

	void recordExactMiss() {
		if (LmdbRuntimeProperties.hotCountersEnabled()) {
			exactMisses.increment();
		}
	}

	/**
	 * A null reason throws NullPointerException when its ordinal is read.
	 */
	void recordFallback(FallbackReason reason) {
		fallbacks.incrementAndGet(reason.ordinal());
	}

	void recordBuildStarted() {
		buildsStarted.increment();
	}

	void recordBuildCompleted() {
		buildsCompleted.increment();
	}

	void recordBuildAborted() {
		buildsAborted.increment();
	}

	/** Uses the same count for desired and effective threads. */
	void beginParallelBuild(int threads) {
		// Planned ranges are passed as 0, which requireNonNegative accepts.
		beginParallelBuild(threads, threads, 0);
	}

	/**
	 * All three arguments are checked before any gauge is reset, so a rejected call leaves the
	 * previous build's figures in place. For example (8, 4, 16) is accepted, while (4, 8, 16)
	 * throws because effective exceeds desired.
	 */
	void beginParallelBuild(int desiredThreads, int effectiveThreads, long plannedRanges) {
		if (desiredThreads < 1) {
			throw new IllegalArgumentException(
					"desired build thread count must be positive: " + desiredThreads);
		}
		if (effectiveThreads < 1 || effectiveThreads > desiredThreads) {
			throw new IllegalArgumentException(
					"effective build thread count must be between 1 and desired: "
							+ effectiveThreads + '/' + desiredThreads);
		}
		requireNonNegative("planned build ranges", plannedRanges);
		// Pass data, elapsed time and the projection are cleared so that figures from an earlier
		// build cannot feed this build's projection.
		pass1SourceVisits.set(0);
		pass1Nanos.set(0);
		pass3SourceVisits.set(0);
		pass3Nanos.set(0);
		buildElapsedNanos.set(0);
		projectedBuildNanos.set(Long.MAX_VALUE);
		desiredBuildThreads.set(desiredThreads);
		lastBuildThreads.set(effectiveThreads);
		maximumBuildConcurrency.set(0);
		plannedBuildRanges.set(plannedRanges);
		completedBuildRanges.set(0);
		buildScratchHighWaterBytes.set(0);
		cursorRowsScanned.set(0);
		cursorRowsMatched.set(0);
		cursorRowsSkipped.set(0);
		cursorSeeks.set(0);
		// Active threads take the effective count, not the desired one, and stay at it until
		// finishParallelBuild or abortParallelBuild sets them to zero.
		activeBuildThreads.set(effectiveThreads);
	}

	/**
	 * Completed ranges add up across calls, while concurrency keeps the highest value reported.
	 * For example passes (3, 2) then (5, 4) leave 8 completed ranges and a maximum of 4.
	 */
	void recordRangePass(long completedRanges, long maximumConcurrency) {
		requireNonNegative("completed build ranges", completedRanges);
		requireNonNegative("maximum build concurrency", maximumConcurrency);
		completedBuildRanges.addAndGet(completedRanges);
		maximumBuildConcurrency.accumulateAndGet(maximumConcurrency, Math::max);
	}

	/**
	 * Only a larger value replaces the stored one, so the field holds the peak seen since
	 * beginParallelBuild.
	 */
	void recordBuildScratchHighWater(long bytes) {
		requireNonNegative("build scratch high-water bytes", bytes);
		buildScratchHighWaterBytes.accumulateAndGet(bytes, Math::max);
	}

	/**
	 * The values are overwritten, not added, so a second call replaces the first call's cursor
	 * figures.
	 */
	void recordCursorTelemetry(AdjacencySourceScanner.Telemetry telemetry) {
		cursorRowsScanned.set(telemetry.cursorRowsScanned());
		cursorRowsMatched.set(telemetry.cursorRowsMatched());
		cursorRowsSkipped.set(telemetry.cursorRowsSkipped());
		cursorSeeks.set(telemetry.cursorSeeks());
	}

	/**
	 * The figures are set, not added, so only the last Pass 1 report counts toward the projection.
	 */
	void recordPass1(long sourceVisits, long nanos) {
		requireNonNegative("Pass 1 source visits", sourceVisits);
		requireNonNegative("Pass 1 nanos", nanos);
		pass1SourceVisits.set(sourceVisits);
		pass1Nanos.set(nanos);
	}

	void recordPass3(long sourceVisits, long nanos) {
		requireNonNegative("Pass 3 source visits", sourceVisits);
		requireNonNegative("Pass 3 nanos", nanos);
		pass3SourceVisits.set(sourceVisits);
		pass3Nanos.set(nanos);
	}

	/**
	 * The projection scales the observed rate to the target. For example 1e9 Pass 1 plus 1e9 Pass
	 * 3 visits in 1e10 ns projects 8e10 × 1e10 / 2e9 = 4e11 ns. With no passes recorded and
	 * nonzero elapsed time, the projection is Long.MAX_VALUE.
	 */
	void finishParallelBuild(long elapsedNanos) {
		requireNonNegative("build elapsed nanos", elapsedNanos);
		buildElapsedNanos.set(elapsedNanos);
		// addExact throws ArithmeticException if the two visit counts overflow a long; in that
		// case the projection and active threads are left unchanged.
		final long observedVisits = Math.addExact(pass1SourceVisits.get(), pass3SourceVisits.get());
		projectedBuildNanos.set(projectedBuildNanos(observedVisits, elapsedNanos,
				TARGET_20B_SOURCE_VISITS));
		activeBuildThreads.set(0);
	}

	/**
	 * Only the active thread gauge changes; pass data and ranges stay as they were when the build
	 * stopped, and buildsAborted is counted separately by recordBuildAborted.
	 */
	void abortParallelBuild() {
		activeBuildThreads.set(0);
	}

	void recordShadowComparison() {
		shadowComparisons.increment();
	}

	void recordNodePredicateInconsistency() {
		nodePredicateInconsistencies.increment();
	}

	void recordShadowMismatch() {
		shadowMismatches.increment();
	}

	/**
	 * Delta merges and base folds add to the same compaction byte totals; only their operation
	 * counters stay apart.
	 */
	void recordDeltaMerge(long bytesRead, long bytesWritten) {
		requireNonNegative("delta merge bytes read", bytesRead);
		requireNonNegative("delta merge bytes written", bytesWritten);
		deltaMerges.increment();
		compactionBytesRead.add(bytesRead);
		compactionBytesWritten.add(bytesWritten);
	}

	void recordBaseFold(long bytesRead, long bytesWritten) {
		requireNonNegative("base fold bytes read", bytesRead);
		requireNonNegative("base fold bytes written", bytesWritten);
		baseFolds.increment();
		compactionBytesRead.add(bytesRead);
		compactionBytesWritten.add(bytesWritten);
	}

	void recordCompactionCandidateRetry() {
		compactionCandidateRetries.increment();
	}

	/**
	 * Validation happens before either adder changes, so a rejected negative value leaves both
	 * total and count untouched.
	 */
	void recordPreparation(long nanos) {
		requireNonNegative("preparation nanos", nanos);
		preparationNanos.add(nanos);
		preparationCount.increment();
	}

	void recordPublication(long nanos) {
		requireNonNegative("publication nanos", nanos);
		publicationNanos.add(nanos);
		publicationCount.increment();
	}

	void recordCompaction(long nanos) {
		requireNonNegative("compaction nanos", nanos);
		compactionNanos.add(nanos);
		compactionCount.increment();
	}

	/** Returns the accumulated preparation, publication and compaction timings. */
	PhaseTimings phaseTimings() {
		// Each sum is read separately, so under concurrent recording a total may include a call
		// whose count is not yet reflected, or the reverse.
		return new PhaseTimings(preparationNanos.sum(), preparationCount.sum(), publicationNanos.sum(),
				publicationCount.sum(), compactionNanos.sum(), compactionCount.sum());
	}

	/**
	 * One call counts as one coalesced preparation and adds its record count to the running record
	 * total.
	 */
	void recordCoalescedPreparation(int records) {
		coalescedPreparations.increment();
		coalescedRecords.add(records);
	}

	long coalescedPreparations() {
		return coalescedPreparations.sum();
	}

	void recordHelpedUnit() {
		helpedUnits.increment();
	}

	long helpedUnits() {
		return helpedUnits.sum();
	}

	long coalescedRecords() {
		return coalescedRecords.sum();
	}

	/**
	 * Each field of the stats adds to its own lifetime total; nothing here resets these totals.
	 */
	void recordStructuralRewrite(LmdbAdjacencyDeltaApplier.StructuralStats stats) {
		structurallySharedRows.add(stats.rows());
		reusedLeaves.add(stats.reusedLeaves());
		rewrittenLeaves.add(stats.rewrittenLeaves());
		fenceProbes.add(stats.fenceProbes());
		decodedRepairPairs.add(stats.decodedPairs());
		encodedRepairPairs.add(stats.encodedPairs());
		compositeDirectoryBytes.add(stats.directoryBytes());
		sharedLogicalBytes.add(stats.sharedLogicalBytes());
	}

	/**
	 * Counts a single operation; the overload below adds a caller-supplied count in one step.
	 */
	void recordSelfContainedFlatten() {
		selfContainedFlattenOperations.increment();
	}

	/**
	 * Zero is accepted and leaves the total unchanged.
	 */
	void recordSelfContainedFlatten(long operations) {
		requireNonNegative("self-contained flatten operations", operations);
		selfContainedFlattenOperations.add(operations);
	}

	/**
	 * Caller-supplied state, revisions and byte sizes are copied as given; the rest comes from
	 * this object's counters at the moment each one is read.
	 */
	Snapshot snapshot(String state, long baseRevision, long appliedRevision, long currentDataRevision,
			long gapFromRevision, long emergencyGapFromRevision, long activeViews, long baseBytes,
			long buildCounterBytes, long buildOutputBytes, long javaMetadataBytes, long totalChargedBytes,
			long highWaterBytes, long configuredMaxBytes, long detectedMemoryLimitBytes,
			long effectiveMaxBytes, long nodePredicateNativeBytes, long nodePredicateJavaBytes,
			long overlayGenerationCount, long overlayNativeBytes, long overlayMetadataBytes,
			long retainedOldGenerationBytes) {
		// Only reasons with a nonzero count go into the map, so an absent key means zero, which
		// Snapshot.fallbacks relies on.
		EnumMap<FallbackReason, Long> byReason = new EnumMap<>(FallbackReason.class);
		for (FallbackReason reason : REASONS) {
			long count = fallbacks.get(reason.ordinal());
			if (count > 0) {
				byReason.put(reason, count);
			}
		}
		// Map.copyOf makes an unmodifiable copy, so later fallbacks do not show up in a snapshot
		// already taken.
		return new Snapshot(state, baseRevision, appliedRevision, currentDataRevision, gapFromRevision,
				emergencyGapFromRevision, activeViews, baseBytes, buildCounterBytes, buildOutputBytes,
				javaMetadataBytes, totalChargedBytes, highWaterBytes, configuredMaxBytes,
				detectedMemoryLimitBytes, effectiveMaxBytes, lookupHits.sum(), plannerStatsHits.sum(),
				exactMisses.sum(), Map.copyOf(byReason), buildsStarted.sum(), buildsCompleted.sum(),
				buildsAborted.sum(), shadowComparisons.sum(), shadowMismatches.sum(),
				activeBuildThreads.get(), desiredBuildThreads.get(), lastBuildThreads.get(),
				maximumBuildConcurrency.get(), plannedBuildRanges.get(), completedBuildRanges.get(),
				buildScratchHighWaterBytes.get(), cursorRowsScanned.get(), cursorRowsMatched.get(),
				cursorRowsSkipped.get(), cursorSeeks.get(), pass1SourceVisits.get(), pass1Nanos.get(),
				pass3SourceVisits.get(), pass3Nanos.get(), buildElapsedNanos.get(),
				projectedBuildNanos.get(),
				nodePredicateNativeBytes, nodePredicateJavaBytes, nodePredicateInconsistencies.sum(),
				overlayGenerationCount, overlayNativeBytes, overlayMetadataBytes,
				retainedOldGenerationBytes, deltaMerges.sum(), baseFolds.sum(),
				compactionCandidateRetries.sum(), compactionBytesRead.sum(), compactionBytesWritten.sum(),
				structurallySharedRows.sum(), reusedLeaves.sum(), rewrittenLeaves.sum(),
				fenceProbes.sum(), decodedRepairPairs.sum(), encodedRepairPairs.sum(),
				compositeDirectoryBytes.sum(), sharedLogicalBytes.sum(),
				selfContainedFlattenOperations.sum());
	}

	/**
	 * Passes zero for overlay generation count, overlay native and metadata bytes, and retained
	 * old-generation bytes.
	 */
	Snapshot snapshot(String state, long baseRevision, long appliedRevision, long currentDataRevision,
			long gapFromRevision, long emergencyGapFromRevision, long activeViews, long baseBytes,
			long buildCounterBytes, long buildOutputBytes, long javaMetadataBytes, long totalChargedBytes,
			long highWaterBytes, long configuredMaxBytes, long detectedMemoryLimitBytes,
			long effectiveMaxBytes, long nodePredicateNativeBytes, long nodePredicateJavaBytes) {
		return snapshot(state, baseRevision, appliedRevision, currentDataRevision, gapFromRevision,
				emergencyGapFromRevision, activeViews, baseBytes, buildCounterBytes, buildOutputBytes,
				javaMetadataBytes, totalChargedBytes, highWaterBytes, configuredMaxBytes,
				detectedMemoryLimitBytes, effectiveMaxBytes, nodePredicateNativeBytes, nodePredicateJavaBytes,
				0L, 0L, 0L, 0L);
	}

	/**
	 * Each statement accounts for four source visits.
	 */
	static long sourceVisitsForStatements(long statementCount) {
		// multiplyExact throws ArithmeticException for any count above Long.MAX_VALUE / 4 instead
		// of wrapping.
		requireNonNegative("statement count", statementCount);
		return Math.multiplyExact(statementCount, 4L);
	}

	/** Rounds up and saturates at Long.MAX_VALUE. */
	static long projectedBuildNanos(long observedSourceVisits, long elapsedNanos,
			long targetSourceVisits) {
		// Zero is allowed for all three inputs; only negative values throw.
		requireNonNegative("observed source visits", observedSourceVisits);
		requireNonNegative("elapsed nanos", elapsedNanos);
		requireNonNegative("target source visits", targetSourceVisits);
		// This check comes before the zero-visit check, so zero elapsed time with zero visits
		// gives 0, not Long.MAX_VALUE.
		if (targetSourceVisits == 0 || elapsedNanos == 0) {
			return 0L;
		}
		if (observedSourceVisits == 0) {
			// No visit rate is known, so the projection is unbounded instead of dividing by zero.
			return Long.MAX_VALUE;
		}
		// BigInteger is needed because the product can exceed a long: 8e10 target visits times
		// 1e10 ns is 8e20, well above about 9.22e18.
		BigInteger numerator = BigInteger.valueOf(targetSourceVisits)
				.multiply(BigInteger.valueOf(elapsedNanos));
		BigInteger[] quotientAndRemainder = numerator.divideAndRemainder(
				BigInteger.valueOf(observedSourceVisits));
		// A nonzero remainder rounds the quotient up. For example target 10, elapsed 7 and
		// observed 3 give 70 / 3 = 23 remainder 1, so the result is 24.
		BigInteger projected = quotientAndRemainder[1].signum() == 0
				? quotientAndRemainder[0]
				: quotientAndRemainder[0].add(BigInteger.ONE);
		// Any result above Long.MAX_VALUE is clamped, so longValueExact is only reached for values
		// that fit.
		return projected.compareTo(LONG_MAX) > 0 ? Long.MAX_VALUE : projected.longValueExact();
	}

	private static final BigInteger LONG_MAX = BigInteger.valueOf(Long.MAX_VALUE);

	/**
	 * Shared guard for every recorder with a numeric input; the label names the argument in the
	 * exception message.
	 */
	private static void requireNonNegative(String label, long value) {
		if (value < 0) {
			throw new IllegalArgumentException(label + " must not be negative: " + value);
		}
	}

	/**
	 * Holds every value as final fields that callers read directly; once built it does not change,
	 * and it does not follow later updates to the metrics.
	 */
	static final class Snapshot {
		final String state;
		final long baseRevision;
		final long appliedRevision;
		final long currentDataRevision;
		final long gapFromRevision;
		final long emergencyGapFromRevision;
		final long activeViews;
		final long baseBytes;
		final long buildCounterBytes;
		final long buildOutputBytes;
		final long javaMetadataBytes;
		final long totalChargedBytes;
		final long highWaterBytes;
		final long configuredMaxBytes;
		final long detectedMemoryLimitBytes;
		final long effectiveMaxBytes;
		final long lookupHits;
		final long plannerStatsHits;
		final long exactMisses;
		/**
		 * Holds only reasons with a nonzero count; use fallbacks(reason) to read a reason that may
		 * be absent.
		 */
		final Map<FallbackReason, Long> fallbacksByReason;
		final long buildsStarted;
		final long buildsCompleted;
		final long buildsAborted;
		final long shadowComparisons;
		final long shadowMismatches;
		final long activeBuildThreads;
		final long desiredBuildThreads;
		final long lastBuildThreads;
		final long maximumBuildConcurrency;
		final long plannedBuildRanges;
		final long completedBuildRanges;
		final long buildScratchHighWaterBytes;
		final long cursorRowsScanned;
		final long cursorRowsMatched;
		final long cursorRowsSkipped;
		final long cursorSeeks;
		final long pass1SourceVisits;
		final long pass1Nanos;
		final long pass3SourceVisits;
		final long pass3Nanos;
		final long buildElapsedNanos;
		final long projectedBuildNanos;
		final long nodePredicateNativeBytes;
		final long nodePredicateJavaBytes;
		final long nodePredicateInconsistencies;
		final long overlayGenerationCount;
		final long overlayNativeBytes;
		final long overlayMetadataBytes;
		final long retainedOldGenerationBytes;
		final long deltaMerges;
		final long baseFolds;
		final long compactionCandidateRetries;
		final long compactionBytesRead;
		final long compactionBytesWritten;
		final long structurallySharedRows;
		final long reusedLeaves;
		final long rewrittenLeaves;
		final long fenceProbes;
		final long decodedRepairPairs;
		final long encodedRepairPairs;
		final long compositeDirectoryBytes;
		final long sharedLogicalBytes;
		final long selfContainedFlattenOperations;

		/**
		 * Private, so only the enclosing class builds snapshots. Arguments are positional and many
		 * share the long type, so a swapped pair in snapshot would compile and quietly mislabel
		 * values.
		 */
		private Snapshot(String state, long baseRevision, long appliedRevision, long currentDataRevision,
				long gapFromRevision, long emergencyGapFromRevision, long activeViews, long baseBytes,
				long buildCounterBytes, long buildOutputBytes, long javaMetadataBytes,
				long totalChargedBytes, long highWaterBytes, long configuredMaxBytes,
				long detectedMemoryLimitBytes, long effectiveMaxBytes, long lookupHits,
				long plannerStatsHits, long exactMisses, Map<FallbackReason, Long> fallbacksByReason,
				long buildsStarted, long buildsCompleted, long buildsAborted, long shadowComparisons,
				long shadowMismatches, long activeBuildThreads, long desiredBuildThreads,
				long lastBuildThreads, long maximumBuildConcurrency, long plannedBuildRanges,
				long completedBuildRanges, long buildScratchHighWaterBytes, long cursorRowsScanned,
				long cursorRowsMatched, long cursorRowsSkipped, long cursorSeeks,
				long pass1SourceVisits, long pass1Nanos, long pass3SourceVisits, long pass3Nanos,
				long buildElapsedNanos, long projectedBuildNanos, long nodePredicateNativeBytes,
				long nodePredicateJavaBytes, long nodePredicateInconsistencies,
				long overlayGenerationCount, long overlayNativeBytes, long overlayMetadataBytes,
				long retainedOldGenerationBytes,
				long deltaMerges, long baseFolds, long compactionCandidateRetries,
				long compactionBytesRead,
				long compactionBytesWritten, long structurallySharedRows, long reusedLeaves,
				long rewrittenLeaves, long fenceProbes, long decodedRepairPairs,
				long encodedRepairPairs, long compositeDirectoryBytes, long sharedLogicalBytes,
				long selfContainedFlattenOperations) {
			this.state = state;
			this.baseRevision = baseRevision;
			this.appliedRevision = appliedRevision;
			this.currentDataRevision = currentDataRevision;
			this.gapFromRevision = gapFromRevision;
			this.emergencyGapFromRevision = emergencyGapFromRevision;
			this.activeViews = activeViews;
			this.baseBytes = baseBytes;
			this.buildCounterBytes = buildCounterBytes;
			this.buildOutputBytes = buildOutputBytes;
			this.javaMetadataBytes = javaMetadataBytes;
			this.totalChargedBytes = totalChargedBytes;
			this.highWaterBytes = highWaterBytes;
			this.configuredMaxBytes = configuredMaxBytes;
			this.detectedMemoryLimitBytes = detectedMemoryLimitBytes;
			this.effectiveMaxBytes = effectiveMaxBytes;
			this.lookupHits = lookupHits;
			this.plannerStatsHits = plannerStatsHits;
			this.exactMisses = exactMisses;
			this.fallbacksByReason = fallbacksByReason;
			this.buildsStarted = buildsStarted;
			this.buildsCompleted = buildsCompleted;
			this.buildsAborted = buildsAborted;
			this.shadowComparisons = shadowComparisons;
			this.shadowMismatches = shadowMismatches;
			this.activeBuildThreads = activeBuildThreads;
			this.desiredBuildThreads = desiredBuildThreads;
			this.lastBuildThreads = lastBuildThreads;
			this.maximumBuildConcurrency = maximumBuildConcurrency;
			this.plannedBuildRanges = plannedBuildRanges;
			this.completedBuildRanges = completedBuildRanges;
			this.buildScratchHighWaterBytes = buildScratchHighWaterBytes;
			this.cursorRowsScanned = cursorRowsScanned;
			this.cursorRowsMatched = cursorRowsMatched;
			this.cursorRowsSkipped = cursorRowsSkipped;
			this.cursorSeeks = cursorSeeks;
			this.pass1SourceVisits = pass1SourceVisits;
			this.pass1Nanos = pass1Nanos;
			this.pass3SourceVisits = pass3SourceVisits;
			this.pass3Nanos = pass3Nanos;
			this.buildElapsedNanos = buildElapsedNanos;
			this.projectedBuildNanos = projectedBuildNanos;
			this.nodePredicateNativeBytes = nodePredicateNativeBytes;
			this.nodePredicateJavaBytes = nodePredicateJavaBytes;
			this.nodePredicateInconsistencies = nodePredicateInconsistencies;
			this.overlayGenerationCount = overlayGenerationCount;
			this.overlayNativeBytes = overlayNativeBytes;
			this.overlayMetadataBytes = overlayMetadataBytes;
			this.retainedOldGenerationBytes = retainedOldGenerationBytes;
			this.deltaMerges = deltaMerges;
			this.baseFolds = baseFolds;
			this.compactionCandidateRetries = compactionCandidateRetries;
			this.compactionBytesRead = compactionBytesRead;
			this.compactionBytesWritten = compactionBytesWritten;
			this.structurallySharedRows = structurallySharedRows;
			this.reusedLeaves = reusedLeaves;
			this.rewrittenLeaves = rewrittenLeaves;
			this.fenceProbes = fenceProbes;
			this.decodedRepairPairs = decodedRepairPairs;
			this.encodedRepairPairs = encodedRepairPairs;
			this.compositeDirectoryBytes = compositeDirectoryBytes;
			this.sharedLogicalBytes = sharedLogicalBytes;
			this.selfContainedFlattenOperations = selfContainedFlattenOperations;
		}

		/**
		 * Returns 0 for any reason that was never recorded, since such reasons are left out of the
		 * map.
		 */
		long fallbacks(FallbackReason reason) {
			return fallbacksByReason.getOrDefault(reason, 0L);
		}
	}
}
