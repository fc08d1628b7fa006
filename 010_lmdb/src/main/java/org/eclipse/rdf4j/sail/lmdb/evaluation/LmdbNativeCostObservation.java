/*
 * Tracks one execution's measured work and timing against a cost estimate, and at completion turns
 * it into a training sample, a censored sample or a rejected result for the adaptive cost model.
 * It is created at dispatch, which captures the regime snapshot and start time. Counters come from
 * the executing thread through add and addProducedRow, or from workers through CounterBuffer and
 * merge. A compare-and-set on completionGuard lets only the first completion method, or close, run
 * completeOwned; later calls do nothing. snapshot may be read at any time and uses live counters
 * until training has stored its vector.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.LongSupplier;

final class LmdbNativeCostObservation implements AutoCloseable {
	interface NanoClock {
		long nanoTime();
	}

	enum Completion {
		OPEN, EXHAUSTED, EXPECTED_EARLY_CLOSE, UNEXPLAINED_EARLY_CLOSE, DECLINED, FAILED, CANCELLED, FALLBACK,
		BUDGET_CENSORED
	}
	enum Role {
		NORMAL, PROBE, HEDGE_BACKUP
	}

	/**
	 * Sizes every counter array, which is indexed by feature ordinal, both here and in
	 * CounterBuffer.
	 */
	private static final int FEATURE_COUNT = LmdbNativeCostVector.Feature.values().length;
	private static final int OPEN_STATE = 0;
	private static final int COMPLETED_STATE = 1;
	private final LmdbNativeCostEstimate estimate;
	private final LmdbNativeAdaptiveCostModel model;
	private final LongSupplier clock;
	private final TimeUnit clockUnit;
	private final Role role;
	private final LmdbNativeRegimeKey regimeAtDispatch;
	private final long epochAtDispatch;
	private final long startedTime;
	/**
	 * Stays -1 unless budgetCensored stores a positive deadline just before completing.
	 */
	private volatile long censorDeadlineNanos = -1L;
	private final double[] counters = new double[FEATURE_COUNT];
	private long adapterOutputRows;
	/**
	 * Bitmask of features reported directly through add on this object, as opposed to through
	 * merged worker buffers.
	 */
	private long reportedFeatures;
	/**
	 * After the first merge this holds only the features that every merged buffer reported;
	 * anyWorkerReportedFeatures holds those that at least one reported.
	 */
	private long workerReportedFeatures;
	private long anyWorkerReportedFeatures;
	private boolean hasWorkerCounters;
	private NativePhysicalWorkEvidence independentMeasuredWork;
	/**
	 * Incremented after each counter write; because it is volatile, reading it in actualVector
	 * makes the earlier plain writes visible.
	 */
	private volatile int counterPublish;
	private final AtomicInteger completionGuard = new AtomicInteger(OPEN_STATE);
	/**
	 * Multiplies the training weight; 1.0 leaves it unchanged, and markContended lowers it.
	 */
	private volatile double contendedWeightFactor = 1.0;
	private volatile long firstOutputTime;
	private volatile boolean firstOutputRecorded;
	private volatile long closedTime;
	private volatile boolean closedTimeRecorded;
	private volatile Completion completion = Completion.OPEN;
	/**
	 * Stays NaN except for EXHAUSTED (1.0) and EXPECTED_EARLY_CLOSE (the caller's fraction).
	 */
	private volatile double consumedFraction = Double.NaN;
	private volatile LmdbNativeAdaptiveCostModel.TrainingResult trainingResult;
	private volatile LmdbNativeAdaptiveCostModel.CensorResult censorResult;
	private volatile LmdbNativeCostVector trainedFeatures;
	private volatile Throwable failure;
	private volatile boolean trainingEligible;
	private volatile NativeStrategyDecisionEvent.Attempt diagnosticAttempt;

	void diagnostics(NativeStrategyDecisionEvent.Attempt attempt) {
		this.diagnosticAttempt = attempt;
	}

	LmdbNativeCostObservation(LmdbNativeCostEstimate estimate, LmdbNativeAdaptiveCostModel model) {
		this(estimate, model, Role.NORMAL);
	}

	LmdbNativeCostObservation(LmdbNativeCostEstimate estimate, LmdbNativeAdaptiveCostModel model, Role role) {
		this(estimate, model, model.store()::nowNanos, role);
	}

	LmdbNativeCostObservation(LmdbNativeCostEstimate estimate, LmdbNativeAdaptiveCostModel model, NanoClock clock) {
		this(estimate, model, clock, Role.NORMAL);
	}
	LmdbNativeCostObservation(LmdbNativeCostEstimate estimate, LmdbNativeAdaptiveCostModel model, NanoClock clock,
			Role role) {
		this(estimate, model, clock::nanoTime, TimeUnit.NANOSECONDS, role);
	}

	private LmdbNativeCostObservation(LmdbNativeCostEstimate estimate, LmdbNativeAdaptiveCostModel model,
			LongSupplier clock, TimeUnit clockUnit, Role role) {
		this.estimate = Objects.requireNonNull(estimate, "estimate");
		this.model = Objects.requireNonNull(model, "model");
		this.clock = Objects.requireNonNull(clock, "clock");
		this.clockUnit = clockUnit;
		this.role = Objects.requireNonNull(role, "role");
		// Regime and epoch are taken at dispatch, so the sample is charged to the conditions under
		// which the work began.
		LmdbNativeRegimeTracker.Snapshot dispatch = model.store().regimeTracker().snapshot();
		this.regimeAtDispatch = dispatch.regime();
		this.epochAtDispatch = dispatch.epoch();
		this.startedTime = clock.getAsLong();
	}

	/**
	 * Double-checked under the monitor: only the first call before completion stores a time, and
	 * calls after completion store nothing.
	 */
	void firstOutput() {
		if (!firstOutputRecorded && completionGuard.get() == OPEN_STATE) {
			synchronized (this) {
				if (!firstOutputRecorded && completionGuard.get() == OPEN_STATE) {
					firstOutputTime = clock.getAsLong();
					firstOutputRecorded = true;
				}
			}
		}
	}

	/**
	 * Rows counted here become OUTPUT_MATERIALIZATION work only when that feature was never
	 * reported through add.
	 */
	void addProducedRow() {
		adapterOutputRows++;
		counterPublish++;
	}

	/**
	 * Converts rows into a fraction of the estimated output. With 200 estimated rows, 50 rows
	 * gives 0.25 and 500 rows is capped at 1.0. An estimate below 1 is treated as 1, which avoids
	 * dividing by zero.
	 */
	void expectedEarlyCloseAfterRows(double rows) {
		double estimated = Math.max(1.0, estimate.estimatedOutputRows());
		expectedEarlyClose(Math.min(1.0, Math.max(0.0, rows) / estimated));
	}

	void add(LmdbNativeCostVector.Feature feature, long count) {
		if (count < 0L) {
			throw new IllegalArgumentException("counter increment must be non-negative");
		}
		counters[feature.ordinal()] += count;
		reportedFeatures |= NativePhysicalWorkEvidence.bit(feature);
		counterPublish++;
	}

	void add(LmdbNativeCostVector.Feature feature, double count) {
		if (!Double.isFinite(count) || count < 0.0) {
			throw new IllegalArgumentException("counter increment must be finite and non-negative");
		}
		counters[feature.ordinal()] += count;
		reportedFeatures |= NativePhysicalWorkEvidence.bit(feature);
		counterPublish++;
	}

	/**
	 * Each worker fills its own unsynchronized buffer, and merge folds it in under the monitor.
	 */
	CounterBuffer workerBuffer() {
		return new CounterBuffer();
	}

	void merge(CounterBuffer buffer) {
		Objects.requireNonNull(buffer, "buffer");
		synchronized (this) {
			for (int i = 0; i < FEATURE_COUNT; i++) {
				counters[i] += buffer.counters[i];
			}
			// Suppose one worker reports features A and B and another reports only B. Then
			// workerReportedFeatures ends as {B} and anyWorkerReportedFeatures as {A, B}.
			workerReportedFeatures = hasWorkerCounters ? workerReportedFeatures & buffer.reportedFeatures
					: buffer.reportedFeatures;
			anyWorkerReportedFeatures |= buffer.reportedFeatures;
			hasWorkerCounters = true;
			counterPublish++;
		}
	}

	/**
	 * Accepted once, and only while the observation is still open.
	 */
	void measuredWorkEvidence(NativePhysicalWorkEvidence evidence) {
		if (completionGuard.get() != OPEN_STATE || independentMeasuredWork != null) {
			throw new IllegalStateException("Measured work belongs to one active execution");
		}
		this.independentMeasuredWork = Objects.requireNonNull(evidence);
	}
	void markContended(double factor) {
		if (!Double.isFinite(factor) || factor <= 0.0 || factor > 1.0) {
			throw new IllegalArgumentException("contended weight factor must be in (0,1]: " + factor);
		}
		contendedWeightFactor = factor;
	}

	void exhausted() {
		complete(Completion.EXHAUSTED, 1.0, null);
	}

	void expectedEarlyClose(double fraction) {
		if (!Double.isFinite(fraction) || fraction < 0.0 || fraction > 1.0) {
			throw new IllegalArgumentException("known consumption fraction must be in [0,1]");
		}
		complete(Completion.EXPECTED_EARLY_CLOSE, fraction, null);
	}

	void declined() {
		complete(Completion.DECLINED, Double.NaN, null);
	}

	void fallback() {
		complete(Completion.FALLBACK, Double.NaN, null);
	}

	void failed(Throwable throwable) {
		complete(Completion.FAILED, Double.NaN, Objects.requireNonNull(throwable, "throwable"));
	}

	void cancelled(Throwable throwable) {
		complete(Completion.CANCELLED, Double.NaN, throwable);
	}

	/**
	 * The deadline is stored before complete so that recordCensored in completeOwned reads it.
	 */
	void budgetCensored(long deadlineNanos) {
		if (deadlineNanos <= 0L) {
			throw new IllegalArgumentException("deadline must be positive: " + deadlineNanos);
		}
		this.censorDeadlineNanos = deadlineNanos;
		complete(Completion.BUDGET_CENSORED, Double.NaN, null);
	}

	@Override
	public void close() {
		complete(Completion.UNEXPLAINED_EARLY_CLOSE, Double.NaN, null);
	}

	/**
	 * The finally block informs the diagnostic attempt even if completeOwned throws.
	 */
	private void complete(Completion result, double fraction, Throwable throwable) {
		if (!completionGuard.compareAndSet(OPEN_STATE, COMPLETED_STATE)) {
			return;
		}
		try {
			completeOwned(result, fraction, throwable);
		} finally {
			NativeStrategyDecisionEvent.Attempt attempt = diagnosticAttempt;
			if (attempt != null) {
				attempt.completed(this);
			}
		}
	}

	private void completeOwned(Completion result, double fraction, Throwable throwable) {
		long finished = clock.getAsLong();
		closedTime = finished;
		closedTimeRecorded = true;
		completion = result;
		consumedFraction = fraction;
		failure = throwable;
		// Only full exhaustion or a known early close can train; an early close first scales the
		// estimate to the consumed fraction.
		boolean eligible = result == Completion.EXHAUSTED || result == Completion.EXPECTED_EARLY_CLOSE;
		LmdbNativeCostEstimate consumedEstimate = result == Completion.EXPECTED_EARLY_CLOSE
				? estimate.forConsumption(fraction)
				: estimate;
		LmdbNativeCostVector actual = actualVector();
		long elapsed = elapsedNanos(startedTime, finished);
		boolean producedOutput = firstOutputRecorded;
		long first = firstOutputTime;
		// A negative span between start, first output and finish disqualifies the sample rather
		// than feeding a negative cost to the model.
		boolean clockMovedBackwards = elapsed < 0L
				|| (producedOutput && (elapsedNanos(startedTime, first) < 0L || elapsedNanos(first, finished) < 0L));
		trainingEligible = eligible && !clockMovedBackwards;
		if (trainingEligible) {
			LmdbNativeCostVector.Builder bridged = LmdbNativeCostVector.builder();
			// Evidence registered through measuredWorkEvidence takes precedence over the evidence
			// carried by the estimate.
			NativePhysicalWorkEvidence evidence = independentMeasuredWork == null
					? consumedEstimate.workEvidence()
					: independentMeasuredWork;
			NativePhysicalWorkEvidence.ExactFacts facts = evidence.factsFor(result == Completion.EXHAUSTED);
			boolean completeFeatures = evidence.isComplete();
			// A feature counts as measured only if this thread reported it and, once workers have
			// merged, every worker did as well.
			long presence = hasWorkerCounters ? reportedFeatures & workerReportedFeatures : reportedFeatures;
			// These are features with at least some reported work; produced rows add
			// OUTPUT_MATERIALIZATION.
			long partialPresence = reportedFeatures | anyWorkerReportedFeatures
					| (adapterOutputRows == 0L
							? 0L
							: NativePhysicalWorkEvidence.bit(LmdbNativeCostVector.Feature.OUTPUT_MATERIALIZATION));
			for (LmdbNativeCostVector.Feature feature : LmdbNativeCostVector.Feature.values()) {
				double measured = counters[feature.ordinal()];
				double partial = measured
						+ (feature == LmdbNativeCostVector.Feature.OUTPUT_MATERIALIZATION
								&& (reportedFeatures & NativePhysicalWorkEvidence.bit(feature)) == 0L
										? adapterOutputRows
										: 0L);
				// Each feature takes the first value that applies: the measured count, then an
				// exact expected fact that is no smaller than the partial count, then the partial
				// count itself, if any was reported. The last two fallbacks mark the vector
				// incomplete. For example, with a partial count of 40, an expected 100 is used;
				// with an expected 30, 40 is used and the vector is incomplete.
				if ((presence & NativePhysicalWorkEvidence.bit(feature)) != 0L) {
					bridged.add(feature, measured);
				} else if (facts.contains(feature) && facts.counts().expected(feature) >= partial) {
					bridged.add(feature, facts.counts().expected(feature));
				} else {
					if ((partialPresence & NativePhysicalWorkEvidence.bit(feature)) != 0L) {
						bridged.add(feature, partial);
					}
					completeFeatures = false;
				}
			}
			actual = bridged.build();
			trainedFeatures = actual;
			// A known early close weighs the sample by its fraction, with 0.25 as the floor. A
			// fraction of 0.1 with a contended factor of 0.5 therefore gives 0.25 × 0.5 = 0.125.
			double weight = (result == Completion.EXPECTED_EARLY_CLOSE ? Math.max(0.25, fraction) : 1.0)
					* contendedWeightFactor;
			// One clock unit converted to nanoseconds is the minimum cost, so a zero elapsed time
			// still records positive work.
			long measuredCost = Math.max(clockUnit.toNanos(1L), elapsed);
			// When the evidence is itself complete, the gap can only come from the bridging loop
			// above, so a generic reason is used.
			String missing = evidence.isComplete()
					? "one or more physical operation totals were neither measured nor independently owned"
					: evidence.missingProof();
			LmdbNativeCostEstimate completedEstimate = completeFeatures
					? consumedEstimate
					: consumedEstimate
							.withWorkEvidence(consumedEstimate.workEvidence().withMissingProof(missing));
			trainingResult = model.recordCompleted(completedEstimate, actual, measuredCost, weight,
					regimeAtDispatch, epochAtDispatch,
					completeFeatures
							? NativePhysicalWorkEvidence.complete()
							: NativePhysicalWorkEvidence.incomplete(missing));
			// Probe runs still train the model, but they neither earn safety credit nor update the
			// latest observation.
			if (role != Role.PROBE) {
				model.earnSafetyCredit(elapsed);
				if (result == Completion.EXHAUSTED) {
					model.noteLatestObserved(completedEstimate, measuredCost, regimeAtDispatch,
							epochAtDispatch);
				}
			}
		} else if (result == Completion.BUDGET_CENSORED) {
			trainedFeatures = actual;
			censorResult = model.recordCensored(estimate, censorDeadlineNanos, actual,
					regimeAtDispatch, epochAtDispatch);
			trainingResult = new LmdbNativeAdaptiveCostModel.TrainingResult(false,
					"budget censored: " + censorResult.reason(), false, censorResult.severeMiss());
		} else {
			// Every remaining completion still stores its raw counters so that snapshot reports
			// the work done.
			trainedFeatures = actual;
			trainingResult = new LmdbNativeAdaptiveCostModel.TrainingResult(false,
					clockMovedBackwards ? "clock moved backwards" : "recording disabled or observation ineligible",
					false, false);
		}
	}

	/**
	 * Sums raw counters and, as in the bridging loop, folds in produced rows; zero counts are left
	 * out of the vector.
	 */
	private LmdbNativeCostVector actualVector() {
		// volatile read so counter writes published before it are visible below
		int acquire = counterPublish;
		LmdbNativeCostVector.Builder builder = LmdbNativeCostVector.builder();
		for (LmdbNativeCostVector.Feature feature : LmdbNativeCostVector.Feature.values()) {
			double count = counters[feature.ordinal()]
					+ (feature == LmdbNativeCostVector.Feature.OUTPUT_MATERIALIZATION
							&& (reportedFeatures & NativePhysicalWorkEvidence.bit(feature)) == 0L
									? adapterOutputRows
									: 0L);
			if (count != 0.0) {
				builder.add(feature, count);
			}
		}
		return builder.build();
	}

	/**
	 * Negative spans are clamped to zero. Without a first output, startup equals the total, which
	 * is 0 while still open.
	 */
	Snapshot snapshot() {
		boolean producedOutput = firstOutputRecorded;
		long first = firstOutputTime;
		boolean closedRecorded = closedTimeRecorded;
		long closed = closedTime;
		LmdbNativeCostVector trained = trainedFeatures;
		long elapsed = closedRecorded ? Math.max(0L, elapsedNanos(startedTime, closed)) : 0L;
		long startup = producedOutput ? Math.max(0L, elapsedNanos(startedTime, first)) : elapsed;
		return new Snapshot(completion, startup, elapsed, producedOutput, consumedFraction,
				trained != null ? trained : actualVector(), trainingResult, failure);
	}

	/**
	 * Subtracts in the clock's own unit before converting, so wraparound of a raw nanosecond clock
	 * still gives the right difference.
	 */
	private long elapsedNanos(long started, long finished) {
		return clockUnit.toNanos(finished - started);
	}

	boolean isComplete() {
		return completionGuard.get() == COMPLETED_STATE;
	}

	LmdbNativeAdaptiveCostModel.CensorResult censorResult() {
		return censorResult;
	}

	Role role() {
		return role;
	}

	boolean trainingEligible() {
		return trainingEligible;
	}

	/**
	 * Unsynchronized; each instance is meant for one worker and is later handed to merge.
	 */
	static final class CounterBuffer {
		private final double[] counters = new double[FEATURE_COUNT];
		private long reportedFeatures;

		void add(LmdbNativeCostVector.Feature feature, long count) {
			if (count < 0L) {
				throw new IllegalArgumentException("counter increment must be non-negative");
			}
			counters[feature.ordinal()] += count;
			reportedFeatures |= NativePhysicalWorkEvidence.bit(feature);
		}
	}

	/**
	 * Point-in-time copy of timings, counters and outcome; trainingResult is null while the
	 * observation is open.
	 */
	record Snapshot(Completion completion, long startupNanos, long totalNanos, boolean producedOutput,
			double consumedFraction, LmdbNativeCostVector actualFeatures,
			LmdbNativeAdaptiveCostModel.TrainingResult trainingResult, Throwable failure) {
	}
}
