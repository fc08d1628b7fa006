/*
 * Learns, during one query, the depth in a join chain at which one boolean filter should run,
 * choosing among the depths listed in the placement envelope. The cursor chain reports events back
 * into this session: `arrive` at each candidate depth (the filter runs only at the active one),
 * regional work via `rightOpened`/`joinRow`/`replayedRow`/`materializedRow`, and `prefixCompleted`
 * after each finished prefix. At window boundaries `prefixCompleted` may propose a move, which
 * starts a trial judged against the work per prefix seen before the move. The trial is then
 * committed or rolled back, with blacklists, cooldowns and a doubling interval damping
 * oscillation. `publishTelemetry` exports the counters and the placement history.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.algebra.TupleExpr;

/**
 * Per-query online placement policy for one filter. The position is learned from observed prefixes and passive
 * candidate arrivals.
 */
@Experimental
final class AdaptiveFilterSession {
	/**
	 * Sentinel in `pendingDepth` meaning no externally requested move is waiting.
	 */
	static final int NO_PENDING_DEPTH = -1;
	/**
	 * Window length in prefixes; it doubles on every installed move and every rollback, capped at
	 * `MAX_INTERVAL`, so 1024 reaches 65536 after six doublings.
	 */
	static final long INITIAL_INTERVAL = 1024;
	static final long MAX_INTERVAL = 65536;
	/**
	 * A trial must cover at least this many prefixes before it can be rolled back early for being
	 * too expensive.
	 */
	static final long MIN_TRIAL_PREFIXES = 128;
	/**
	 * Work units a trial must beat or lose by before it is committed or rolled back on cost
	 * grounds.
	 */
	static final long MIN_ABSOLUTE_CHANGE = 2048;
	/**
	 * A single prefix costing more than this triggers the emergency branch in `prefixCompleted`
	 * regardless of window state.
	 */
	static final long HARD_PREFIX_WORK = 16384;
	/**
	 * Before the first move, a window must accumulate this much work before any move is proposed,
	 * so cheap queries never start trials.
	 */
	static final long MIN_INITIAL_OBSERVED_WORK = 100000;

	final NativeBooleanFilter target;
	final AdaptiveFilterMetadata metadata;
	final FilterPlacementEnvelope envelope;
	final TupleExpr telemetryExpr;
	final MultiJoinPlan plan;
	final MultiJoinPlan.OrderedPlan ordered;
	final int targetIndex;

	/**
	 * Cumulative per-candidate counters, indexed in parallel with `envelope.candidateDepths`; the
	 * `window*` arrays hold snapshots taken by `resetWindow`, so their difference gives the counts
	 * for the current window.
	 */
	final long[] arrivalsByCandidate;
	final long[] evaluationsByCandidate;
	final long[] passedByCandidate;
	final long[] filteredByCandidate;
	/**
	 * Per-candidate value of `completedPrefixes` up to which `proposeMove` skips that candidate
	 * after a rejected trial.
	 */
	final long[] blacklistUntil;
	final long[] windowArrivals;
	final long[] windowEvaluations;
	final long[] windowPassed;
	final long[] windowFiltered;
	/**
	 * History of placements as "generation:depth" strings, starting with "0:plannedDepth".
	 */
	final ArrayList<String> placementEpochs = new ArrayList<>();

	PlacementState placement;
	int pendingDepth = NO_PENDING_DEPTH;
	long completedPrefixes;
	long filterWork;
	long rightOpens;
	long joinRows;
	long replayedRows;
	long materializedRows;
	long regionalWork;
	long interval = INITIAL_INTERVAL;
	long windowStartPrefix;
	long windowStartRegionalWork;
	long windowStartFilterWork;
	/**
	 * Total work seen at the previous `prefixCompleted`, so the difference gives the cost of the
	 * prefix just finished.
	 */
	long lastCompletedWork;
	long moves;
	long commits;
	long rollbacks;
	long cooldowns;
	long windows;
	long cooldownUntil;
	boolean trial;
	/**
	 * Depth restored by `rollbackTrial`; set to the depth that was active when a move was
	 * installed.
	 */
	int provenDepth;
	/**
	 * Index of the candidate under trial, or -1 when no trial is running.
	 */
	int trialCandidate = -1;
	/**
	 * Window work per prefix measured just before the trial's move, used as the yardstick for the
	 * trial.
	 */
	double baselineNormalizedWork;
	boolean closed;
	/**
	 * Captured from the first `RowState` passed to `openFrom` or `openSuffix` and reused for
	 * telemetry.
	 */
	LmdbNativeRuntimePlan.Invocation runtimePlan;

	/**
	 * Policy-only session: without a plan, the open methods throw, but the learning and `arrive`
	 * logic still work.
	 */
	AdaptiveFilterSession(final NativeBooleanFilter filter, final AdaptiveFilterMetadata metadata,
			final FilterPlacementEnvelope envelope) {
		this(filter, metadata, envelope, null);
	}

	AdaptiveFilterSession(final NativeBooleanFilter filter, final AdaptiveFilterMetadata metadata,
			final FilterPlacementEnvelope envelope, final TupleExpr telemetryExpr) {
		this(filter, metadata, envelope, telemetryExpr, null, null, -1);
	}

	/**
	 * All per-candidate arrays are sized to the envelope's candidate count; the session starts at
	 * generation 0 at the planned depth.
	 */
	AdaptiveFilterSession(final NativeBooleanFilter filter, final AdaptiveFilterMetadata metadata,
			final FilterPlacementEnvelope envelope, final TupleExpr telemetryExpr, final MultiJoinPlan plan,
			final MultiJoinPlan.OrderedPlan ordered, final int targetIndex) {
		this.target = filter;
		this.metadata = metadata;
		this.envelope = envelope;
		this.telemetryExpr = telemetryExpr;
		this.plan = plan;
		this.ordered = ordered;
		this.targetIndex = targetIndex;
		this.arrivalsByCandidate = new long[envelope.candidateDepths.length];
		this.evaluationsByCandidate = new long[envelope.candidateDepths.length];
		this.passedByCandidate = new long[envelope.candidateDepths.length];
		this.filteredByCandidate = new long[envelope.candidateDepths.length];
		this.blacklistUntil = new long[envelope.candidateDepths.length];
		this.windowArrivals = new long[envelope.candidateDepths.length];
		this.windowEvaluations = new long[envelope.candidateDepths.length];
		this.windowPassed = new long[envelope.candidateDepths.length];
		this.windowFiltered = new long[envelope.candidateDepths.length];
		this.placement = new PlacementState(0, envelope.plannedDepth);
		this.provenDepth = envelope.plannedDepth;
		placementEpochs.add("0:" + envelope.plannedDepth);
	}

	RowCursor open(final RowState state) throws IOException {
		if (ordered == null) {
			throw new IllegalStateException("adaptive policy-only session has no cursor plan");
		}
		// Opens the first operator of the ordered plan, then hands it to `openFrom` to build the
		// rest of the chain.
		final RowCursor first = ordered.order[0].open(state);
		return openFrom(first, state);
	}

	RowCursor openFrom(final RowCursor first, final RowState state) throws IOException {
		if (plan == null || ordered == null || targetIndex < 0) {
			throw new IllegalStateException("adaptive policy-only session has no cursor plan");
		}
		// Only the first runtime plan seen is kept; later states do not replace it.
		if (runtimePlan == null) {
			runtimePlan = state.runtimePlan;
		}
		return LmdbNativeAdaptiveFilterPlacement.openChainFrom(plan, ordered, targetIndex, first, state, this);
	}

	RowCursor openSuffix(final int depth, final RowState state) throws IOException {
		if (plan == null || ordered == null || targetIndex < 0) {
			throw new IllegalStateException("adaptive policy-only session has no cursor plan");
		}
		if (runtimePlan == null) {
			runtimePlan = state.runtimePlan;
		}
		return LmdbNativeAdaptiveFilterPlacement.openSuffix(plan, ordered, targetIndex, depth, state, this);
	}

	/**
	 * Rejects depths outside the envelope. Only the first request is kept until `prefixCompleted`
	 * consumes it, so later requests in the same prefix are ignored.
	 */
	void requestMove(final int depth) {
		if (candidateIndex(depth) < 0) {
			throw new IllegalArgumentException("depth is outside the placement envelope: " + depth);
		}
		if (pendingDepth == NO_PENDING_DEPTH) {
			pendingDepth = depth;
		}
	}

	/**
	 * Decision order per finished prefix: a pending request wins, then the hard per-prefix guard,
	 * then trial evaluation, and finally the window proposal.
	 */
	void prefixCompleted() {
		completedPrefixes++;
		final long totalWork = totalWork();
		final long completedPrefixWork = totalWork - lastCompletedWork;
		lastCompletedWork = totalWork;
		if (pendingDepth != NO_PENDING_DEPTH) {
			final int installedDepth = pendingDepth;
			pendingDepth = NO_PENDING_DEPTH;
			// The baseline is whatever work per prefix the current window has seen, which may be a
			// short window.
			installMove(installedDepth, currentNormalizedWork());
			return;
		}
		// An expensive prefix aborts a running trial. Otherwise, if some move has already
		// happened, it forces the earliest legal depth, which itself starts a trial.
		if (completedPrefixWork > HARD_PREFIX_WORK) {
			if (trial) {
				rollbackTrial();
			} else if (moves > 0 && placement.activeDepth() != envelope.earliestLegalDepth) {
				installMove(envelope.earliestLegalDepth, currentNormalizedWork());
			}
			return;
		}
		final long prefixesSinceWindow = completedPrefixes - windowStartPrefix;
		if (trial) {
			// compare the trial window against the baseline work per prefix observed before the move
			final long trialWork = windowWork();
			// Example: a baseline of 10 per prefix over 200 prefixes expects 2000; a trial work of
			// 3000 exceeds 2500, but its delta of 1000 is below 2048, so there is no early
			// rollback.
			final double expectedWork = baselineNormalizedWork * prefixesSinceWindow;
			final double trialDelta = trialWork - expectedWork;
			if (prefixesSinceWindow >= MIN_TRIAL_PREFIXES && trialWork > expectedWork * 1.25
					&& trialDelta > MIN_ABSOLUTE_CHANGE) {
				rollbackTrial();
				return;
			}
			// Until the trial has run a full interval, only the early-rollback test above applies.
			if (prefixesSinceWindow < interval) {
				return;
			}
			final double saving = expectedWork - trialWork;
			// A commit needs a saving of at least 2048 and at least 15%; e.g. expected 20000 and
			// trial 16000 give a saving of 4000, which passes both (15% is 3000).
			if (expectedWork <= 0 || saving < MIN_ABSOLUTE_CHANGE || saving < expectedWork * 0.15) {
				rollbackTrial();
			} else {
				commitTrial();
			}
			return;
		}
		if (prefixesSinceWindow < interval) {
			return;
		}
		windows++;
		// Windows that start inside a cooldown are discarded without proposing anything.
		if (windowStartPrefix < cooldownUntil) {
			resetWindow();
			return;
		}
		// The window is not reset here, so before the first move it keeps growing until it reaches
		// the work threshold.
		if (moves == 0 && windowWork() < MIN_INITIAL_OBSERVED_WORK) {
			return;
		}
		final int proposed = proposeMove();
		if (proposed >= 0) {
			installMove(proposed, currentNormalizedWork());
		} else {
			resetWindow();
		}
	}

	/**
	 * Moving to the already active depth only restarts the window; otherwise it records the old
	 * depth as proven, bumps the generation and starts a trial.
	 */
	private void installMove(final int depth, final double observedWork) {
		final PlacementState current = placement;
		if (current.activeDepth() == depth) {
			resetWindow();
			return;
		}
		provenDepth = current.activeDepth();
		trialCandidate = candidateIndex(depth);
		baselineNormalizedWork = Math.max(0, observedWork);
		placement = new PlacementState(current.generation() + 1, depth);
		recordPlacementEpoch();
		moves++;
		trial = true;
		interval = Math.min(MAX_INTERVAL, interval * 2);
		resetWindow();
	}

	/**
	 * Keeps the trial's depth and starts a cooldown of one interval, measured from the current
	 * prefix.
	 */
	private void commitTrial() {
		trial = false;
		trialCandidate = -1;
		commits++;
		cooldowns++;
		cooldownUntil = completedPrefixes + interval;
		resetWindow();
	}

	/**
	 * Example: at prefix 5000 with an interval of 2048, the candidate is blacklisted until 13192;
	 * the interval becomes 4096 and the cooldown lasts until 9096.
	 */
	private void rollbackTrial() {
		final int rejectedCandidate = trialCandidate;
		if (rejectedCandidate >= 0) {
			blacklistUntil[rejectedCandidate] = Math.max(blacklistUntil[rejectedCandidate],
					completedPrefixes + 4 * interval);
		}
		final PlacementState current = placement;
		// The rollback is a new generation, not a reuse of the old one, so the epoch history shows
		// the return.
		placement = new PlacementState(current.generation() + 1, provenDepth);
		recordPlacementEpoch();
		trial = false;
		trialCandidate = -1;
		rollbacks++;
		interval = Math.min(MAX_INTERVAL, interval * 2);
		cooldowns++;
		cooldownUntil = completedPrefixes + interval;
		resetWindow();
	}

	/**
	 * Estimates, from the current window's counters, the saving of moving to each non-blacklisted
	 * candidate, and returns the depth with the largest positive saving or -1; ties keep the
	 * earlier index.
	 */
	private int proposeMove() {
		final int active = candidateIndex(placement.activeDepth());
		final long evaluated = delta(evaluationsByCandidate, windowEvaluations, active);
		if (evaluated <= 0) {
			return -1;
		}
		final long passed = delta(passedByCandidate, windowPassed, active);
		final long filtered = delta(filteredByCandidate, windowFiltered, active);
		// Guards against division by zero when nothing was evaluated in the window.
		final double passRate = (double) passed / Math.max(1, passed + filtered);
		final double rejectRate = 1.0d - passRate;
		final long regional = regionalWork - windowStartRegionalWork;
		final long filterWindowWork = filterWork - windowStartFilterWork;
		final long totalWindowWork = Math.max(1, regional + filterWindowWork);
		double bestSaving = 0;
		int bestCandidate = -1;
		// earlier candidates: worth it when the filter rejects enough to avoid downstream regional work
		if (active > 0 && (rejectRate >= 0.20d || filterWindowWork >= totalWindowWork * 0.25d)) {
			final long activeArrivals = delta(arrivalsByCandidate, windowArrivals, active);
			// Example: 1000 active arrivals and 50000 regional work give 50 per arrival. A
			// candidate with 200 arrivals at a pass rate of 0.5 avoids (1000-100)*50=45000, and
			// adds no filter work when 1000 rows were already evaluated.
			final double regionalCostForActive = (double) regional / Math.max(1L, activeArrivals);
			for (int i = 0; i < active; i++) {
				if (blacklistUntil[i] > completedPrefixes) {
					continue;
				}
				final long candidateArrivals = delta(arrivalsByCandidate, windowArrivals, i);
				final double avoidedWork = Math.max(0,
						activeArrivals - candidateArrivals * passRate) * regionalCostForActive;
				final double addedFilterWork = (double) Math.max(0, candidateArrivals - evaluated)
						* metadata.estimatedCostUnits;
				final double saving = avoidedWork - addedFilterWork;
				if (saving > bestSaving) {
					bestSaving = saving;
					bestCandidate = i;
				}
			}
		}
		// later candidates: worth it when the filter rarely rejects and fewer rows arrive there
		if (passRate >= 0.90d) {
			final long activeArrivals = delta(arrivalsByCandidate, windowArrivals, active);
			for (int i = active + 1; i < envelope.candidateDepths.length; i++) {
				if (blacklistUntil[i] > completedPrefixes) {
					continue;
				}
				final long candidateArrivals = delta(arrivalsByCandidate, windowArrivals, i);
				// Only candidates receiving at most half the active arrivals are considered.
				if (candidateArrivals * 2 > activeArrivals) {
					continue;
				}
				// Example: 1000 evaluations, 300 candidate arrivals and a cost of 4 give a saving
				// of 2800.
				final double saving = (double) (evaluated - candidateArrivals) * metadata.estimatedCostUnits;
				if (saving > bestSaving) {
					bestSaving = saving;
					bestCandidate = i;
				}
			}
		}
		// Converts the winning index back to its depth.
		return bestCandidate < 0 ? -1 : envelope.candidateDepths[bestCandidate];
	}

	private void recordPlacementEpoch() {
		placementEpochs.add(placement.generation() + ":" + placement.activeDepth());
	}

	private static long delta(final long[] current, final long[] previous, final int index) {
		return current[index] - previous[index];
	}

	/**
	 * Window work per prefix; 0 when no prefix has completed since the window started.
	 */
	private double currentNormalizedWork() {
		final long prefixes = completedPrefixes - windowStartPrefix;
		return prefixes <= 0 ? 0 : (double) windowWork() / prefixes;
	}

	private long windowWork() {
		return regionalWork - windowStartRegionalWork + filterWork - windowStartFilterWork;
	}

	private long totalWork() {
		return regionalWork + filterWork;
	}

	/**
	 * Snapshots all counters so later deltas measure only the new window.
	 */
	private void resetWindow() {
		windowStartPrefix = completedPrefixes;
		windowStartRegionalWork = regionalWork;
		windowStartFilterWork = filterWork;
		System.arraycopy(arrivalsByCandidate, 0, windowArrivals, 0, arrivalsByCandidate.length);
		System.arraycopy(evaluationsByCandidate, 0, windowEvaluations, 0, evaluationsByCandidate.length);
		System.arraycopy(passedByCandidate, 0, windowPassed, 0, passedByCandidate.length);
		System.arraycopy(filteredByCandidate, 0, windowFiltered, 0, filteredByCandidate.length);
	}

	/**
	 * Every arrival is counted for its candidate. Rows at inactive depths pass unchecked (true);
	 * at the active depth the filter's cost is charged and its verdict returned.
	 */
	boolean arrive(final int depth, final RowState state) {
		final int candidate = candidateIndex(depth);
		arrivalsByCandidate[candidate]++;
		if (placement.activeDepth() != depth) {
			return true;
		}
		evaluationsByCandidate[candidate]++;
		filterWork += metadata.estimatedCostUnits;
		final boolean accepted = target.accept(state);
		if (accepted) {
			passedByCandidate[candidate]++;
		} else {
			filteredByCandidate[candidate]++;
		}
		return accepted;
	}

	/**
	 * Linear search; returns -1 for depths not in the envelope.
	 */
	int candidateIndex(final int depth) {
		for (int i = 0; i < envelope.candidateDepths.length; i++) {
			if (envelope.candidateDepths[i] == depth) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Opening a right side is charged 8 units; each row event below is charged 1.
	 */
	void rightOpened() {
		rightOpens++;
		recordRegionalWork(8);
	}

	void joinRow() {
		joinRows++;
		recordRegionalWork(1);
	}

	void replayedRow() {
		replayedRows++;
		recordRegionalWork(1);
	}

	void materializedRow() {
		materializedRows++;
		recordRegionalWork(1);
	}

	void recordRegionalWork(final long units) {
		// Negative amounts are ignored, so regional work never decreases.
		regionalWork += Math.max(0, units);
	}

	void close() {
		// Idempotent; the filter is closed at most once.
		if (!closed) {
			closed = true;
			target.close();
		}
	}

	void publishTelemetry() {
		// Nothing is published without a telemetry expression that has runtime telemetry enabled.
		if (telemetryExpr == null || !telemetryExpr.isRuntimeTelemetryEnabled()) {
			return;
		}
		// Totals across all candidates, not only the final depth.
		final long evaluations = sum(evaluationsByCandidate);
		final long passed = sum(passedByCandidate);
		final long filtered = sum(filteredByCandidate);
		LmdbNativeExplain.setRuntimeMetric(telemetryExpr, "adaptiveFilterPlacementEligible", 1L);
		LmdbNativeExplain.setRuntimeMetric(telemetryExpr, "adaptiveFilterPlacementAdmitted", 1L);
		LmdbNativeExplain.setRuntimeMetric(telemetryExpr, "adaptiveFilterPlacementReason", "ADMITTED");
		LmdbNativeExplain.setRuntimeMetric(telemetryExpr, "adaptiveFilterPlacementTargetId", metadata.filterId);
		LmdbNativeExplain.setRuntimeMetric(telemetryExpr, "adaptiveFilterPlacementCostUnits",
				metadata.estimatedCostUnits);
		// Initial and planned depth report the same value, the envelope's planned depth.
		LmdbNativeExplain.setRuntimeMetric(telemetryExpr, "adaptiveFilterPlacementInitialDepth",
				envelope.plannedDepth);
		LmdbNativeExplain.setRuntimeMetric(telemetryExpr, "adaptiveFilterPlacementPlannedDepth",
				envelope.plannedDepth);
		LmdbNativeExplain.setRuntimeMetric(telemetryExpr, "adaptiveFilterPlacementFinalDepth",
				placement.activeDepth());
		final String placementEpochs = "[" + String.join(", ", this.placementEpochs) + "]";
		LmdbNativeExplain.setRuntimeMetric(telemetryExpr, "adaptiveFilterPlacementEpochs", placementEpochs);
		if (runtimePlan != null) {
			// Passes the same epoch string and final depth to the runtime plan.
			runtimePlan.adaptivePlacement(placementEpochs, placement.activeDepth());
		}
		LmdbNativeExplain.setRuntimeMetric(telemetryExpr, "adaptiveFilterPlacementGeneration",
				placement.generation());
		LmdbNativeExplain.setRuntimeMetric(telemetryExpr, "adaptiveFilterPlacementInterval", interval);
		LmdbNativeExplain.setRuntimeMetric(telemetryExpr, "adaptiveFilterPlacementPrefixes", completedPrefixes);
		LmdbNativeExplain.setRuntimeMetric(telemetryExpr, "adaptiveFilterPlacementWindows", windows);
		LmdbNativeExplain.setRuntimeMetric(telemetryExpr, "adaptiveFilterPlacementEvaluations", evaluations);
		LmdbNativeExplain.setRuntimeMetric(telemetryExpr, "adaptiveFilterPlacementPassed", passed);
		LmdbNativeExplain.setRuntimeMetric(telemetryExpr, "adaptiveFilterPlacementFiltered", filtered);
		LmdbNativeExplain.setRuntimeMetric(telemetryExpr, "adaptiveFilterPlacementMoves", moves);
		LmdbNativeExplain.setRuntimeMetric(telemetryExpr, "adaptiveFilterPlacementCommits", commits);
		LmdbNativeExplain.setRuntimeMetric(telemetryExpr, "adaptiveFilterPlacementRollbacks", rollbacks);
		LmdbNativeExplain.setRuntimeMetric(telemetryExpr, "adaptiveFilterPlacementCooldowns", cooldowns);
		LmdbNativeExplain.setRuntimeMetric(telemetryExpr, "adaptiveFilterPlacementFilterWork", filterWork);
		LmdbNativeExplain.setRuntimeMetric(telemetryExpr, "adaptiveFilterPlacementRegionalWork", regionalWork);
		LmdbNativeExplain.setRuntimeMetric(telemetryExpr, "adaptiveFilterPlacementRightOpens", rightOpens);
		LmdbNativeExplain.setRuntimeMetric(telemetryExpr, "adaptiveFilterPlacementJoinRows", joinRows);
		LmdbNativeExplain.setRuntimeMetric(telemetryExpr, "adaptiveFilterPlacementReplayedRows", replayedRows);
		LmdbNativeExplain.setRuntimeMetric(telemetryExpr, "adaptiveFilterPlacementMaterializedRows", materializedRows);
		LmdbNativeExplain.setRuntimeMetric(telemetryExpr, "adaptiveFilterPlacementCandidateDepths",
				Arrays.toString(envelope.candidateDepths));
		LmdbNativeExplain.setRuntimeMetric(telemetryExpr, "adaptiveFilterPlacementCandidateArrivals",
				Arrays.toString(arrivalsByCandidate));
		LmdbNativeExplain.setRuntimeMetric(telemetryExpr, "adaptiveFilterPlacementCandidateEvaluations",
				Arrays.toString(evaluationsByCandidate));
		LmdbNativeExplain.setRuntimeMetric(telemetryExpr, "adaptiveFilterPlacementCandidateBlacklistUntil",
				Arrays.toString(blacklistUntil));
	}

	/**
	 * Plain sum; used only for telemetry totals.
	 */
	private static long sum(final long[] values) {
		long total = 0;
		for (final long value : values) {
			total += value;
		}
		return total;
	}
}
