/*
 * Chooses how many partitions a bulk stage should run at once by measuring committed-work
 * throughput and moving the target one step at a time. Callers start a stage with resource caps,
 * report the phase and the actual active partitions, take a ChunkStart before each chunk and
 * report committed work with it; each of these calls advances the sampler. Samples of at least one
 * second fill five-entry windows: a full baseline window is compared with stored results and may
 * start a probe one level up or down, which is kept only if a t test shows it is significantly
 * faster. Any change of phase, partition count, caps or target starts a new epoch, which drops
 * pending work and partial windows. Every non-private method apart from the constructors is
 * synchronized on the instance.
 */
package org.eclipse.rdf4j.sail.lmdb.bulk;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.IntConsumer;
import java.util.function.LongSupplier;

final class PartitionConcurrencyController {
	/**
	 * A sample is taken only once this much time has passed since the sample start; until then
	 * committed work keeps accumulating.
	 */
	private static final long MINIMUM_SAMPLE_NANOS = 1_000_000_000L;
	/**
	 * Window size for baseline and probe batches; five samples give the four degrees of freedom
	 * assumed by the t quantile.
	 */
	private static final int REQUIRED_SAMPLES = 5;
	/** Student's t-distribution quantile for a two-sided 95% interval with four degrees of freedom. */
	private static final double T_CRITICAL_95_DF4 = 2.776_445_105_197_798_7;

	private final LongSupplier monotonicClock;
	/**
	 * Zero means adaptive; a positive value pins the target to min(this, cap), and sampling stops
	 * because advance returns early.
	 */
	private final int fixedConcurrencyForBenchmark;
	/**
	 * May be null; it receives only values that raise the peak, plus the reset value 1 at each
	 * stage start.
	 */
	private final IntConsumer activePartitionObserver;

	enum Phase {
		INITIALIZING,
		PRODUCING,
		TRANSITIONING,
		DRAINING
	}

	private enum ProbeDirection {
		NONE, UP, DOWN
	}

	/**
	 * The generation lets recordCommittedWork drop work from chunks that started before the latest
	 * epoch change.
	 */
	record ChunkStart(long startedAtNanos, long epochGeneration) {
	}

	private static final class SampleBatch {
		private final double[] rates;

		/**
		 * Copies only the filled entries, so the batch stays intact after the window is cleared
		 * and reused.
		 */
		private SampleBatch(SampleWindow window) {
			this.rates = Arrays.copyOf(window.rates, window.size);
		}
	}

	private static final class SampleWindow {
		private final double[] rates = new double[REQUIRED_SAMPLES];
		private int size;

		/**
		 * Callers snapshot and clear a window once it is complete, so a sixth add throws.
		 */
		private void add(double rate) {
			if (size == rates.length) {
				throw new IllegalStateException("throughput sample window is full");
			}
			rates[size++] = rate;
		}

		private boolean isComplete() {
			return size == rates.length;
		}

		private SampleBatch snapshot() {
			if (!isComplete()) {
				throw new IllegalStateException("throughput sample window is incomplete");
			}
			return new SampleBatch(this);
		}

		private void clear() {
			size = 0;
		}
	}

	/**
	 * Holds the latest accepted batch for each concurrency level; it is emptied at stage start and
	 * whenever the cap changes.
	 */
	private final Map<Integer, SampleBatch> acceptedThroughputByConcurrency = new HashMap<>();
	private final SampleWindow baselineSamples = new SampleWindow();
	private final SampleWindow probeSamples = new SampleWindow();
	private int maximumConcurrency = 1;
	private int targetConcurrency = 1;
	private int acceptedConcurrency = 1;
	private int actualActivePartitions = 1;
	private Phase phase = Phase.INITIALIZING;
	private boolean probing;
	private boolean stageInitialized;
	private boolean clockInitialized;
	private boolean currentEpochEligible;
	private int peakActualActivePartitions = 1;
	private long lastClockNanos;
	private long sampleStartNanos;
	private long epochGeneration;
	private double pendingCommittedWork;
	private SampleBatch probeReferenceBatch;
	private ProbeDirection probeDirection = ProbeDirection.NONE;

	PartitionConcurrencyController(LongSupplier monotonicClock) {
		this(monotonicClock, 0, null);
	}

	PartitionConcurrencyController(LongSupplier monotonicClock, int fixedConcurrencyForBenchmark,
			IntConsumer activePartitionObserver) {
		this.monotonicClock = Objects.requireNonNull(monotonicClock);
		if (fixedConcurrencyForBenchmark < 0) {
			throw new IllegalArgumentException("fixed benchmark concurrency must not be negative");
		}
		this.fixedConcurrencyForBenchmark = fixedConcurrencyForBenchmark;
		this.activePartitionObserver = activePartitionObserver;
	}

	/**
	 * In adaptive mode the target starts at 1; with a fixed benchmark value it starts at
	 * min(fixed, cap).
	 */
	synchronized void beginStage(String workType, int workerCap, int memoryCap, int fileDescriptorCap) {
		Objects.requireNonNull(workType);
		if (workType.isBlank()) {
			throw new IllegalArgumentException("work type must not be blank");
		}

		int newMaximumConcurrency = concurrencyCap(workerCap, memoryCap, fileDescriptorCap);
		long now = readClock();

		maximumConcurrency = newMaximumConcurrency;
		targetConcurrency = benchmarkTarget(maximumConcurrency);
		acceptedConcurrency = targetConcurrency;
		actualActivePartitions = 1;
		peakActualActivePartitions = 1;
		phase = Phase.INITIALIZING;
		probing = false;
		stageInitialized = true;
		acceptedThroughputByConcurrency.clear();
		clearEvidence();
		startEpoch(now);
		if (activePartitionObserver != null) {
			activePartitionObserver.accept(peakActualActivePartitions);
		}
	}

	synchronized void beginPartitionParallelStage(String workType, int workerCap, int memoryCap, int fileDescriptorCap) {
		beginStage(workType, workerCap, memoryCap, fileDescriptorCap);
		// Adaptive parallel stages start at the cap, so later probes mostly step downward. The
		// extra epoch makes the raised target govern eligibility.
		if (fixedConcurrencyForBenchmark == 0 && maximumConcurrency > targetConcurrency) {
			targetConcurrency = maximumConcurrency;
			acceptedConcurrency = maximumConcurrency;
			startEpoch(readClock());
		}
	}

	synchronized void setCapacityCaps(int workerCap, int memoryCap, int fileDescriptorCap) {
		ensureStageInitialized();
		int newMaximumConcurrency = concurrencyCap(workerCap, memoryCap, fileDescriptorCap);
		long now = readClock();
		// Advancing first closes any sample measured under the old cap before the state is reset.
		advance(now);
		if (maximumConcurrency != newMaximumConcurrency) {
			maximumConcurrency = newMaximumConcurrency;
			// In adaptive mode the accepted level is only clamped down to the new cap and is never
			// raised.
			acceptedConcurrency = fixedConcurrencyForBenchmark == 0 ? Math.min(acceptedConcurrency, maximumConcurrency)
					: benchmarkTarget(maximumConcurrency);
			targetConcurrency = acceptedConcurrency;
			probing = false;
			acceptedThroughputByConcurrency.clear();
			clearEvidence();
			startEpoch(now);
		}
	}

	synchronized void setPhase(Phase phase) {
		ensureStageInitialized();
		Objects.requireNonNull(phase);
		long now = readClock();
		advance(now);
		if (this.phase != phase) {
			this.phase = phase;
			startEpoch(now);
		}
	}

	/**
	 * Zero is allowed; samples count only while this equals the target during PRODUCING.
	 */
	synchronized void setActualActivePartitions(int activePartitions) {
		ensureStageInitialized();
		if (activePartitions < 0) {
			throw new IllegalArgumentException("active partition count must not be negative");
		}
		long now = readClock();
		advance(now);
		if (actualActivePartitions != activePartitions) {
			actualActivePartitions = activePartitions;
			int previousPeak = peakActualActivePartitions;
			peakActualActivePartitions = Math.max(previousPeak, activePartitions);
			if (peakActualActivePartitions > previousPeak && activePartitionObserver != null) {
				activePartitionObserver.accept(peakActualActivePartitions);
			}
			startEpoch(now);
		}
	}

	synchronized ChunkStart chunkStarted() {
		ensureStageInitialized();
		return new ChunkStart(readClock(), epochGeneration);
	}

	synchronized void recordCommittedWork(long committedWork, ChunkStart chunkStart) {
		ensureStageInitialized();
		Objects.requireNonNull(chunkStart);
		if (committedWork < 0) {
			throw new IllegalArgumentException("committed work must not be negative");
		}
		long now = readClock();
		if (chunkStart.startedAtNanos() > now) {
			throw new IllegalArgumentException("chunk start time must not be in the future");
		}
		// Example: a chunk taken in generation 7 reports after a target change moved the
		// generation to 8, so its work is ignored.
		if (fixedConcurrencyForBenchmark == 0 && committedWork > 0 && currentEpochEligible
				&& chunkStart.epochGeneration() == epochGeneration) {
			pendingCommittedWork += committedWork;
		}
		// The work is added before advancing, so this report can itself complete a one-second
		// sample.
		advance(now);
	}

	synchronized void sample() {
		ensureStageInitialized();
		advance(readClock());
	}

	synchronized void finishStage() {
		ensureStageInitialized();
		long now = readClock();
		advance(now);
		// An unfinished probe is abandoned and the target returns to the accepted level. DRAINING
		// is never eligible, so no further samples count.
		if (probing) {
			targetConcurrency = acceptedConcurrency;
			probing = false;
			clearEvidence();
		}
		phase = Phase.DRAINING;
		startEpoch(now);
	}

	synchronized int targetConcurrency() {
		return targetConcurrency;
	}

	synchronized int maximumConcurrency() {
		return maximumConcurrency;
	}

	synchronized int peakActualActivePartitions() {
		return peakActualActivePartitions;
	}

	synchronized boolean isProbing() {
		return probing;
	}

	private void advance(long now) {
		if (fixedConcurrencyForBenchmark > 0) {
			return;
		}
		long elapsedNanos = now - sampleStartNanos;
		if (!currentEpochEligible || pendingCommittedWork == 0 || elapsedNanos < MINIMUM_SAMPLE_NANOS) {
			return;
		}

		// Work per second over the whole interval, for example 3,000,000 units in 1.5e9 ns gives
		// 2,000,000 per second.
		double throughput = pendingCommittedWork / (elapsedNanos / 1_000_000_000.0);
		pendingCommittedWork = 0;
		sampleStartNanos = now;
		if (probing) {
			probeSamples.add(throughput);
			if (probeSamples.isComplete()) {
				compareProbe(probeSamples.snapshot(), now);
			}
			return;
		}

		baselineSamples.add(throughput);
		if (baselineSamples.isComplete()) {
			evaluateBaseline(baselineSamples.snapshot(), now);
		}
	}

	/**
	 * A batch is stored only when neither the old result at this level nor the result one level
	 * lower beats it; otherwise a downward probe starts. If the batch is stored and there is
	 * headroom, an upward probe starts.
	 */
	private void evaluateBaseline(SampleBatch completedBaseline, long now) {
		baselineSamples.clear();
		SampleBatch sameConcurrency = acceptedThroughputByConcurrency.get(acceptedConcurrency);
		// Level 0 is never stored, because the accepted level never goes below 1, so at level 1
		// this is null.
		SampleBatch lowerConcurrency = acceptedThroughputByConcurrency.get(acceptedConcurrency - 1);

		// Compare before replacing the accepted baseline so rising contention can back down immediately.
		if (acceptedConcurrency > 1 && sameConcurrency != null
				&& isSignificantlyBetter(sameConcurrency, completedBaseline)) {
			beginProbe(ProbeDirection.DOWN, acceptedConcurrency - 1, completedBaseline, now);
			return;
		}
		if (lowerConcurrency != null && isSignificantlyBetter(lowerConcurrency, completedBaseline)) {
			beginProbe(ProbeDirection.DOWN, acceptedConcurrency - 1, completedBaseline, now);
			return;
		}

		acceptedThroughputByConcurrency.put(acceptedConcurrency, completedBaseline);
		if (acceptedConcurrency < maximumConcurrency) {
			beginProbe(ProbeDirection.UP, acceptedConcurrency + 1, completedBaseline, now);
		}
	}

	/**
	 * The reference is the baseline just measured. The new epoch becomes eligible only once the
	 * actual partitions reach the candidate.
	 */
	private void beginProbe(ProbeDirection direction, int candidateConcurrency, SampleBatch referenceBatch, long now) {
		probing = true;
		probeDirection = direction;
		probeReferenceBatch = referenceBatch;
		baselineSamples.clear();
		probeSamples.clear();
		targetConcurrency = candidateConcurrency;
		startEpoch(now);
	}

	private void compareProbe(SampleBatch completedProbe, long now) {
		int previousTarget = targetConcurrency;
		// The probe counts only if the target is still one step from the accepted level in the
		// probe's direction.
		boolean adjacentCandidate = probeDirection == ProbeDirection.UP
				? targetConcurrency == acceptedConcurrency + 1
				: probeDirection == ProbeDirection.DOWN ? targetConcurrency == acceptedConcurrency - 1 : false;
		if (adjacentCandidate && isSignificantlyBetter(completedProbe, probeReferenceBatch)) {
			acceptedConcurrency = targetConcurrency;
			acceptedThroughputByConcurrency.put(acceptedConcurrency, completedProbe);
		} else {
			targetConcurrency = acceptedConcurrency;
		}

		probing = false;
		probeDirection = ProbeDirection.NONE;
		probeReferenceBatch = null;
		probeSamples.clear();
		baselineSamples.clear();
		// After acceptance the target is unchanged, so sampling continues in the same epoch into a
		// new baseline window. A rejection changes the target and starts a new epoch.
		if (previousTarget != targetConcurrency) {
			startEpoch(now);
		}
	}

	/**
	 * Welch-style test: the mean gain minus 2.776 standard errors must be positive. Example: means
	 * 110 and 100 with variances of 10 each give a standard error of sqrt(2 + 2) = 2, and 10 -
	 * 5.55 > 0, so the candidate is better. With zero variance in both, any positive gain counts.
	 */
	private static boolean isSignificantlyBetter(SampleBatch candidate, SampleBatch reference) {
		if (candidate == null || reference == null || candidate.rates.length < REQUIRED_SAMPLES
				|| reference.rates.length < REQUIRED_SAMPLES) {
			return false;
		}
		double difference = mean(candidate.rates) - mean(reference.rates);
		double standardError = Math.sqrt(
				sampleVariance(candidate.rates) / candidate.rates.length
						+ sampleVariance(reference.rates) / reference.rates.length);
		return difference - T_CRITICAL_95_DF4 * standardError > 0;
	}

	private static double mean(double[] samples) {
		double total = 0;
		for (double sample : samples) {
			total += sample;
		}
		return total / samples.length;
	}

	private static double sampleVariance(double[] samples) {
		double mean = mean(samples);
		double squaredDifferences = 0;
		for (double sample : samples) {
			double difference = sample - mean;
			squaredDifferences += difference * difference;
		}
		// Bessel's n - 1 divisor; the length check in isSignificantlyBetter keeps n at five or
		// more.
		return squaredDifferences / (samples.length - 1);
	}

	/**
	 * Eligibility is computed only here, so every change to the phase, active partitions or target
	 * must go through this method. Bumping the generation invalidates outstanding ChunkStarts.
	 */
	private void startEpoch(long now) {
		sampleStartNanos = now;
		pendingCommittedWork = 0;
		baselineSamples.clear();
		probeSamples.clear();
		currentEpochEligible = eligibleForCurrentConcurrency();
		epochGeneration++;
	}

	private void clearEvidence() {
		baselineSamples.clear();
		probeSamples.clear();
		probeReferenceBatch = null;
		probeDirection = ProbeDirection.NONE;
	}

	private boolean eligibleForCurrentConcurrency() {
		return phase == Phase.PRODUCING && actualActivePartitions == targetConcurrency;
	}

	private int benchmarkTarget(int resourceCap) {
		// Example: fixed 8 with a cap of 4 gives 4.
		return fixedConcurrencyForBenchmark == 0 ? 1 : Math.min(fixedConcurrencyForBenchmark, resourceCap);
	}

	private void ensureStageInitialized() {
		if (!stageInitialized) {
			throw new IllegalStateException("no work stage has been started");
		}
	}

	private long readClock() {
		long now = monotonicClock.getAsLong();
		// Equal readings are accepted; the first reading is never checked.
		if (clockInitialized && now < lastClockNanos) {
			throw new IllegalStateException("monotonic clock moved backwards");
		}
		clockInitialized = true;
		lastClockNanos = now;
		return now;
	}

	private static int concurrencyCap(int workerCap, int memoryCap, int fileDescriptorCap) {
		if (workerCap < 1 || memoryCap < 1 || fileDescriptorCap < 1) {
			throw new IllegalArgumentException("all concurrency caps must be positive");
		}
		// Example: caps 16, 4 and 8 give 4.
		return Math.min(workerCap, Math.min(memoryCap, fileDescriptorCap));
	}
}
