/*
 * Picks which of several priced physical candidates to run, and whether to run it plainly, as a
 * bounded probe of a rival, as a hedged probe, or guarded by a backup. choose sorts the candidates
 * into static order, rejects duplicate variant keys, prices them all in one model batch and passes
 * the pairs to chooseCaptured. chooseCaptured narrows them to eligible arms and walks a fixed
 * series of gates: dispatch disabled, structural whole-query answer, expected-planning prior, cold
 * anchor, cold-start rescue, frontier displacement, and finally keeping the incumbent. The later
 * gates go through dispatchWithExploration, which tries maybeProbe and then maybeHedgeProbe, and
 * otherwise maybeGuard. Admitting a probe takes a query budget slot, a scheduler flight and a
 * ledger reservation in that order, and gives back the earlier ones if a later one fails.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

final class LmdbNativeAdaptiveArbitration {

	/**
	 * Builds the executable form of a candidate, given the observation that records its cost; a
	 * null result is treated by open as a decline.
	 */
	@FunctionalInterface
	interface Opener<T> {

		T open(LmdbNativeCostObservation observation) throws Exception;
	}

	/**
	 * Lower staticPreference sorts first, and ties fall back to the variant key's natural order,
	 * so every sorted list has a deterministic head; for example, an arm with preference 0 sorts
	 * before one with preference 1 whatever their keys.
	 */
	private static final java.util.Comparator<Candidate<?>> STATIC_ORDER =
			java.util.Comparator.<Candidate<?>>comparingInt(c -> c.staticPreference)
					.thenComparing(c -> c.estimate.variantKey());

	/**
	 * Read once when the class loads; while it is false, both trace helpers return before building
	 * any string.
	 */
	private static final boolean TRACE = Boolean.getBoolean("rdf4j.lmdb.costModel.trace");

	/**
	 * Writes one stderr line naming the winner's family, then each candidate's evidence source,
	 * lane, completed count and expected milliseconds, plus latest milliseconds only when
	 * positive; for example, expectedNanos 2_500_000 prints expMs=2.50.
	 */
	private static <T> void traceDecision(String kind, List<Priced<T>> priced, Priced<T> winner) {
		if (!TRACE) {
			return;
		}
		StringBuilder out = new StringBuilder("[dispatch-trace] ")
				.append(kind).append(" winner=")
				.append(winner == null ? "-" : winner.candidate.estimate.variantKey().strategyFamily());
		for (Priced<T> pricedCandidate : priced) {
			LmdbNativeCostPrediction p = pricedCandidate.prediction;
			out.append(" | ").append(pricedCandidate.candidate.estimate.variantKey().strategyFamily())
					.append(":src=").append(p.evidenceSource())
					.append(",lane=").append(p.components() == null ? "NONE" : p.components().lane())
					.append(",done=").append(p.exactCompletedCount())
					.append(",expMs=").append(String.format("%.2f", p.expectedNanos() / 1_000_000.0))
					.append(p.latestObservedNanos() > 0
							? ",latestMs=" + String.format("%.2f", p.latestObservedNanos() / 1_000_000.0) : "")
					.append(p.quarantined() ? ",QUARANTINED" : "");
		}
		System.err.println(out);
	}

	private static void traceProbe(String reason) {
		if (TRACE) {
			System.err.println("[probe-trace] " + reason);
		}
	}

	/**
	 * Holds only static members, so no instances are made.
	 */
	private LmdbNativeAdaptiveArbitration() {
	}

	/**
	 * The four possible outcomes of a dispatch decision; because the interface is sealed, callers
	 * can switch over them exhaustively.
	 */
	sealed interface DispatchPlan<T>
			permits DispatchPlan.Normal, DispatchPlan.Probe, DispatchPlan.Hedge, DispatchPlan.Guarded {

		record Normal<T>(Candidate<T> candidate, LmdbNativeCostPrediction prediction,
		                 String reason)
				implements DispatchPlan<T> {
		}

		/**
		 * The trial runs under deadlineNanos, with the incumbent as fallback; regime and epoch
		 * come from the live snapshot taken at decision time, and reservation and flight stay null
		 * until admitProbe fills them.
		 */
		record Probe<T>(Candidate<T> trial, LmdbNativeCostPrediction trialPrediction,
		                Candidate<T> fallback, LmdbNativeCostPrediction fallbackPrediction,
		                long deadlineNanos, LmdbNativeSafetyLedger.Reservation reservation,
		                LmdbNativeRegimeKey regime, long epoch, String reason,
		                LmdbNativeProbeScheduler.Flight flight)
				implements DispatchPlan<T> {

			/**
			 * Builds the unadmitted intent form, with no scheduler flight.
			 */
			Probe(Candidate<T> trial, LmdbNativeCostPrediction trialPrediction,
			      Candidate<T> fallback, LmdbNativeCostPrediction fallbackPrediction,
			      long deadlineNanos, LmdbNativeSafetyLedger.Reservation reservation,
			      LmdbNativeRegimeKey regime, long epoch, String reason) {
				this(trial, trialPrediction, fallback, fallbackPrediction,
						deadlineNanos, reservation, regime, epoch, reason, null);
			}
		}

		/**
		 * Pairs a probe with a launch delay; maybeHedgeProbe only builds one when the policy
		 * returns a non-negative delay.
		 */
		record Hedge<T>(Probe<T> probe, long launchDelayNanos) implements DispatchPlan<T> {
		}

		/**
		 * A normal run that may switch to the backup at triggerNanos; maybeGuard only picks a
		 * backup that has exact, unquarantined and uniformly priceable evidence.
		 */
		record Guarded<T>(Normal<T> normal, long triggerNanos, Candidate<T> backup,
		                  LmdbNativeCostPrediction backupPrediction)
				implements DispatchPlan<T> {
		}
	}

	record ProbeContext(LmdbNativeProbeConfig config, LmdbNativeQueryProbeBudget queryBudget,
	                    boolean harnessPresent) {

		/**
		 * harnessPresent is false here, so maybeProbe returns null straight away for this context.
		 */
		static ProbeContext disabled() {
			return new ProbeContext(LmdbNativeProbeConfig.defaults(),
					new LmdbNativeQueryProbeBudget(), false);
		}
	}

	record HedgeContext(LmdbNativeHedgeConfig config, boolean supportPresent,
	                    boolean spareCapacity) {

		/**
		 * supportPresent is false here, so maybeHedgeProbe and maybeGuard hand back their input
		 * unchanged.
		 */
		static HedgeContext disabled() {
			return new HedgeContext(LmdbNativeHedgeConfig.defaults(), false, false);
		}
	}

	/**
	 * One physical alternative. A probeable value of false keeps it from being a probe trial, and
	 * coldAnchor, expectedPlanningPrior and executionResourceWitness are optional evidence used by
	 * the eligibility and cold-start gates.
	 */
	record Candidate<T>(LmdbNativeCostEstimate estimate, int staticPreference, Opener<T> opener,
	                    boolean probeable, NativeAggregatePhysicalPlan.ColdAnchor coldAnchor,
	                    LmdbNativeStrategyProposal.ExpectedPlanningPrior expectedPlanningPrior,
	                    LmdbNativeKernelExecution.ExecutionResourceWitness executionResourceWitness) {

		/**
		 * Defaults to probeable, with no anchor, prior or witness.
		 */
		Candidate(LmdbNativeCostEstimate estimate, int staticPreference, Opener<T> opener) {
			this(estimate, staticPreference, opener, true, null, null, null);
		}

		Candidate(LmdbNativeCostEstimate estimate, int staticPreference, Opener<T> opener,
		          boolean probeable) {
			this(estimate, staticPreference, opener, probeable, null, null, null);
		}

		Candidate(LmdbNativeCostEstimate estimate, int staticPreference, Opener<T> opener,
		          boolean probeable, NativeAggregatePhysicalPlan.ColdAnchor coldAnchor) {
			this(estimate, staticPreference, opener, probeable, coldAnchor, null, null);
		}

		/**
		 * Only estimate and opener must be non-null; the optional evidence fields may be null.
		 */
		Candidate {
			Objects.requireNonNull(estimate, "estimate");
			Objects.requireNonNull(opener, "opener");
		}
	}

	/**
	 * Same decision with hedging and guarding turned off.
	 */
	static <T> DispatchPlan<T> choose(List<Candidate<T>> offered,
			LmdbNativeAdaptiveCostModel model, ProbeContext probeContext) {
		return choose(offered, model, probeContext, HedgeContext.disabled());
	}

	/**
	 * Predictions are matched back to candidates by index, so this relies on predictAll returning
	 * them in the same order as the estimates list, which is built in sorted order.
	 */
	static <T> DispatchPlan<T> choose(List<Candidate<T>> offered,
			LmdbNativeAdaptiveCostModel model, ProbeContext probeContext,
			HedgeContext hedgeContext) {
		Objects.requireNonNull(offered, "offered");
		Objects.requireNonNull(model, "model");
		if (offered.isEmpty()) {
			throw new IllegalArgumentException("at least one physical candidate is required");
		}
		// Sorting a copy leaves the caller's list untouched.
		List<Candidate<T>> candidates = new ArrayList<>(offered);
		candidates.sort((left, right) -> STATIC_ORDER.compare(left, right));
		// Duplicates are checked after sorting, so the error names the later of two clashing keys
		// in static order.
		HashSet<LmdbNativePhysicalVariantKey> identities = new HashSet<>();
		for (Candidate<T> candidate : candidates) {
			if (!identities.add(candidate.estimate.variantKey())) {
				throw new IllegalArgumentException(
						"duplicate physical candidate identity: " + candidate.estimate.variantKey());
			}
		}
		List<LmdbNativeCostEstimate> estimates = new ArrayList<>(candidates.size());
		for (Candidate<T> candidate : candidates) {
			estimates.add(candidate.estimate);
		}
		// A single batch prices every candidate against one captured regime and epoch, which
		// maybeProbe later checks against the live tracker.
		var captured = model.predictAll(estimates);
		List<Priced<T>> priced = new ArrayList<>(candidates.size());
		for (int index = 0; index < candidates.size(); index++) {
			priced.add(new Priced<>(candidates.get(index), captured.predictions().get(index)));
		}
		return chooseCaptured(priced, captured, model, probeContext, hedgeContext);
	}

	/**
	 * Re-sorts and re-checks duplicates itself, since callers may pass pairs they priced and
	 * ordered on their own; the pairwise check takes quadratic time, which is fine for short
	 * lists.
	 */
	static <T> DispatchPlan<T> chooseCaptured(List<Priced<T>> offered,
			LmdbNativeAdaptiveCostModel.PricingBatch captured,
			LmdbNativeAdaptiveCostModel model, ProbeContext probeContext,
			HedgeContext hedgeContext) {
		if (offered.isEmpty()) {
			throw new IllegalArgumentException("at least one physical candidate is required");
		}
		List<Priced<T>> priced =
				new ArrayList<>(offered);
		priced.sort((left, right) -> STATIC_ORDER.compare(left.candidate, right.candidate));
		for (int i = 0; i < priced.size(); i++) {
			for (int j = 0; j < i; j++) {
				if (priced.get(i).candidate.estimate.variantKey()
						.equals(priced.get(j).candidate.estimate.variantKey())) {
					throw new IllegalArgumentException("duplicate physical candidate identity");
				}
			}
		}

		// Falls back in two steps: if no arm is eligible, it drops last-resort arms, and if every
		// arm is a last resort, it keeps them all, so the list used below is never empty.
		List<Priced<T>> normal = priced.stream()
				.filter(LmdbNativeAdaptiveArbitration::normalEligible)
				.toList();
		if (normal.isEmpty()) {
			normal = priced.stream().filter(c -> !lastResort(c)).toList();
			if (normal.isEmpty()) {
				normal = priced;
			}
		}
		// The incumbent is the most statically preferred arm that survived the filter.
		Priced<T> initial = normal.get(0);
		Candidate<T> incumbent = initial.candidate;
		LmdbNativeCostPrediction incumbentPrediction = initial.prediction;
		// With the model disabled, the incumbent runs plainly, with no probe and no guard.
		if (!model.configuration().enabled()) {
			return new DispatchPlan.Normal<>(incumbent, incumbentPrediction,
					"adaptive dispatch disabled");
		}

		if (LmdbNativeStrategyPreference.answersWholeQueryStructurally(
				incumbent.estimate.variantKey().strategyFamily())) {
			return new DispatchPlan.Normal<>(incumbent, incumbentPrediction,
					"authoritative whole-query structural answer");
		}

		// Applies only when no eligible arm has any learned evidence and every one has a finite
		// prior; exploration is still weighed over all priced arms, not only the eligible ones.
		if (allWithoutLearnedEvidence(normal)) {
			Priced<T> expected = expectedPlanningWinner(normal);
			if (expected != null) {
				return dispatchWithExploration(priced, expected,
						"cold comparable expected work for finite consumer slice",
						model, probeContext, hedgeContext, captured);
			}
		}

		// Among unpriced arms, the first one in static order that has an anchor wins, even when
		// the incumbent itself has none.
		if (allUnpricedCandidates(normal)) {
			for (Priced<T> candidate : normal) {
				NativeAggregatePhysicalPlan.ColdAnchor anchor = candidate.candidate.coldAnchor();
				if (anchor != null) {
					return new DispatchPlan.Normal<>(candidate.candidate, candidate.prediction,
							"cold physical anchor (stable order among incomparable anchors): "
									+ anchor.inputReductionProof() + "; "
									+ anchor.retainedStateBoundProof());
				}
			}
		}

		var postConfig = model.store().posteriorConfig();
		// Rescue is tried before displacement, so a measured rival can replace an incumbent that
		// has no exact completions of its own.
		Priced<T> rescued = coldStartRescue(normal,
				postConfig.displacementLogGamma(), postConfig.displacementLogGammaOrderLosing());
		if (rescued != null) {
			traceDecision("rescue", priced, rescued);
			return dispatchWithExploration(priced, rescued,
					"cold-start guard: selected a viable completed fallback",
					model, probeContext, hedgeContext, captured);
		}

		Priced<T> selected = selectWithinFrontier(normal,
				postConfig.displacementLogGamma(), postConfig.displacementLogGammaOrderLosing());
		// Reference comparison: selectWithinFrontier returns one of the listed pairs, and a
		// different candidate object means the incumbent was displaced.
		if (selected.candidate != incumbent) {
			traceDecision("displacement", priced, selected);
			return dispatchWithExploration(priced, selected,
					"99% latent displacement with shared-component cancellation",
					model, probeContext, hedgeContext, captured);
		}
		traceDecision("retained", priced, new Priced<>(incumbent, incumbentPrediction));
		return dispatchWithExploration(priced, new Priced<>(incumbent, incumbentPrediction),
				"latent intervals overlap; retained stable strategy preference",
				model, probeContext, hedgeContext, captured);
	}

	/**
	 * An arm may run normally if any one holds: complete work evidence, a cold anchor, a witness
	 * together with a prior, at least one exact completion, or admission as a non-hashing
	 * structural specialist.
	 */
	private static boolean normalEligible(Priced<?> candidate) {
		Candidate<?> arm = candidate.candidate;
		return arm.estimate.workEvidence().isComplete()
				|| arm.coldAnchor() != null
				|| (arm.executionResourceWitness() != null
				&& arm.expectedPlanningPrior() != null)
				|| candidate.prediction.exactCompletedCount() > 0
				|| structurallyAdmittedSpecialist(arm);
	}

	private static boolean structurallyAdmittedSpecialist(Candidate<?> arm) {
		return LmdbNativeStrategyPreference.structuralSpecialistFamily(
				arm.estimate.variantKey().strategyFamily())
				&& !arm.estimate.variantKey().requiresHashing();
	}

	/**
	 * Only when every condition holds: a complete-domain, hashing family with incomplete work
	 * evidence, no anchor and no exact completions.
	 */
	private static boolean lastResort(Priced<?> candidate) {
		Candidate<?> arm = candidate.candidate;
		return LmdbNativeStrategyPreference.completeDomainAlgorithmFamily(
				arm.estimate.variantKey().strategyFamily())
				&& arm.estimate.variantKey().requiresHashing()
				&& !arm.estimate.workEvidence().isComplete()
				&& arm.coldAnchor() == null
				&& candidate.prediction.exactCompletedCount() == 0;
	}

	/**
	 * Any feature-posterior price, any direct-posterior price with positive nEff, or any exact
	 * completion means the list is priced; an empty list also returns false.
	 */
	private static <T> boolean allUnpricedCandidates(List<Priced<T>> candidates) {
		for (Priced<T> candidate : candidates) {
			if (candidate.prediction.priceBasis() == LmdbNativeCostPrediction.PriceBasis.FEATURE_POSTERIOR
					|| (candidate.prediction.priceBasis()
							== LmdbNativeCostPrediction.PriceBasis.DIRECT_POSTERIOR
							&& candidate.prediction.nEff() > 0.0)
					|| candidate.prediction.exactCompletedCount() != 0) {
				return false;
			}
		}
		return !candidates.isEmpty();
	}

	/**
	 * Any sign of learned evidence disqualifies the whole list, and a quarantine counts as such a
	 * sign; an empty list returns false.
	 */
	private static <T> boolean allWithoutLearnedEvidence(List<Priced<T>> candidates) {
		for (Priced<T> candidate : candidates) {
			LmdbNativeCostPrediction prediction = candidate.prediction;
			if (prediction.learnedDominanceAllowed()
					|| prediction.nEff() > 0.0
					|| prediction.exactCompletedCount() != 0
					|| prediction.latestObservedNanos() != 0L
					|| prediction.evidenceSource()
							== LmdbNativeCostPrediction.EvidenceSource.EXACT_VARIANT
					|| prediction.quarantined()) {
				return false;
			}
		}
		return !candidates.isEmpty();
	}

	/**
	 * Needs at least two arms, each with a finite expected total work. The strict comparison keeps
	 * the earlier arm on a tie, so for works 10, 8, 8 the first arm with 8 wins.
	 */
	private static <T> Priced<T> expectedPlanningWinner(List<Priced<T>> candidates) {
		if (candidates.size() < 2) {
			return null;
		}
		Priced<T> best = null;
		double bestExpectedWork = Double.POSITIVE_INFINITY;
		for (Priced<T> candidate : candidates) {
			LmdbNativeStrategyProposal.ExpectedPlanningPrior prior =
					candidate.candidate.expectedPlanningPrior();
			if (prior == null || !Double.isFinite(prior.expectedTotalWork())) {
				return null;
			}
			if (best == null || prior.expectedTotalWork() < bestExpectedWork) {
				best = candidate;
				bestExpectedWork = prior.expectedTotalWork();
			}
		}
		return best;
	}

	/**
	 * A probe takes precedence, and a probe plan is never also guarded; only a normal plan can get
	 * a backup.
	 */
	private static <T> DispatchPlan<T> dispatchWithExploration(List<Priced<T>> priced,
			Priced<T> winner, String reason, LmdbNativeAdaptiveCostModel model, ProbeContext probeContext,
			HedgeContext hedgeContext, LmdbNativeAdaptiveCostModel.PricingBatch captured) {
		DispatchPlan.Probe<T> probe = maybeProbe(priced, winner, model, probeContext, captured);
		if (probe != null) {
			return maybeHedgeProbe(probe, probeContext, hedgeContext);
		}
		return maybeGuard(new DispatchPlan.Normal<>(
				winner.candidate, winner.prediction, reason), priced, hedgeContext);
	}

	/**
	 * Any evidence source other than EXACT_VARIANT counts as never executed.
	 */
	static boolean neverExecuted(LmdbNativeCostPrediction prediction) {
		return prediction.evidenceSource() != LmdbNativeCostPrediction.EvidenceSource.EXACT_VARIANT;
	}

	/* exact completions below which a must-try family still counts as under-confirmed */
	static final long CONFIRMATION_FLOOR = 5L;
	/* lower confirmation floor when both the candidate and the incumbent are engine IR families */
	static final long COLD_START_CONFIRMATION_FLOOR = 2L;
	/* exact completions a rival without a cold anchor needs before it may rescue a cold incumbent */
	static final int COLD_START_EVIDENCE_FLOOR = 5;

	/**
	 * The order of checks matters: a never-executed candidate is under-confirmed even when
	 * quarantined. With five or more exact completions it is confirmed. For example, one engine IR
	 * against another with 3 completions passes the floor of 2 and falls through to the speed
	 * test, while 1 completion stays under-confirmed.
	 */
	static boolean underConfirmed(String candidateFamily, LmdbNativeCostPrediction candidate,
			String incumbentFamily, LmdbNativeCostPrediction incumbent) {
		if (neverExecuted(candidate)) {
			return true;
		}
		if (candidate.quarantined() || !candidate.uniformlyPriceable()
				|| candidate.exactCompletedCount() >= CONFIRMATION_FLOOR) {
			return false;
		}
		if (candidate.exactCompletedCount() == 0) {
			return true;
		}
		/* parallel IR challenging a serial IR incumbent stays under-confirmed until the full floor */
		if (LmdbNativeStrategyPreference.parallelIrFamily(candidateFamily)
				&& LmdbNativeStrategyPreference.serialIrFamily(incumbentFamily)) {
			return true;
		}
		/* engine IR against engine IR only needs the cold-start floor */
		if (LmdbNativeStrategyPreference.engineIrFamily(candidateFamily)
				&& LmdbNativeStrategyPreference.engineIrFamily(incumbentFamily)
				&& candidate.exactCompletedCount() < COLD_START_CONFIRMATION_FLOOR) {
			return true;
		}
		// A partly confirmed candidate still counts as under-confirmed only while it looks faster
		// than a priceable incumbent.
		return incumbent.uniformlyPriceable()
				&& candidate.expectedNanos() < incumbent.expectedNanos();
	}

	/**
	 * The delay is derived from the fallback's expected and high95 times, the probe deadline,
	 * whether the trial is not uniformly priceable, and spare capacity; a negative delay means no
	 * hedge.
	 */
	static <T> DispatchPlan<T> maybeHedgeProbe(DispatchPlan.Probe<T> probe,
			ProbeContext probeContext, HedgeContext hedgeContext) {
		if (hedgeContext == null || !hedgeContext.supportPresent()
				|| !hedgeContext.config().enabled()) {
			return probe;
		}
		LmdbNativeCostPrediction anchor = probe.fallbackPrediction();
		long delay = LmdbNativeHedgePolicy.probeHedgeDelayNanos(
				anchor.expectedNanos(), anchor.high95Nanos(), probe.deadlineNanos(),
				!probe.trialPrediction().uniformlyPriceable(), hedgeContext.spareCapacity(),
				probeContext.config(), hedgeContext.config());
		if (delay < 0) {
			return probe;
		}
		return new DispatchPlan.Hedge<>(probe, delay);
	}

	/**
	 * The backup is the other arm with the lowest expected time that has exact evidence, nEff of
	 * at least guardMinBackupEvidence, and is unquarantined and priceable, with ties going to the
	 * smaller variant key; if there is none, or the trigger is negative, the plan stays unguarded.
	 */
	static <T> DispatchPlan<T> maybeGuard(DispatchPlan.Normal<T> normal,
			List<Priced<T>> priced, HedgeContext hedgeContext) {
		if (hedgeContext == null || !hedgeContext.supportPresent()
				|| !hedgeContext.config().enabled() || !hedgeContext.config().normalGuardEnabled()) {
			return normal;
		}
		LmdbNativeHedgeConfig config = hedgeContext.config();
		Priced<T> runnerUp = null;
		for (Priced<T> p : priced) {
			// Reference comparison excludes the chosen arm itself.
			if (p.candidate() == normal.candidate()) {
				continue;
			}
			LmdbNativeCostPrediction prediction = p.prediction();
			if (prediction.evidenceSource() != LmdbNativeCostPrediction.EvidenceSource.EXACT_VARIANT
					|| prediction.nEff() < config.guardMinBackupEvidence()
					|| prediction.quarantined() || !prediction.uniformlyPriceable()) {
				continue;
			}
			if (runnerUp == null
					|| prediction.expectedNanos() < runnerUp.prediction().expectedNanos()
					|| (prediction.expectedNanos() == runnerUp.prediction().expectedNanos()
							&& p.candidate().estimate().variantKey()
									.compareTo(runnerUp.candidate().estimate().variantKey()) < 0)) {
				runnerUp = p;
			}
		}
		if (runnerUp == null) {
			return normal;
		}
		long trigger = LmdbNativeHedgePolicy.guardTriggerNanos(
				normal.prediction(), runnerUp.prediction(), config);
		if (trigger < 0) {
			return normal;
		}
		return new DispatchPlan.Guarded<>(normal, trigger, runnerUp.candidate(),
				runnerUp.prediction());
	}

	/**
	 * Passes no captured batch, so the regime and epoch staleness check is skipped.
	 */
	static <T> DispatchPlan.Probe<T> maybeProbe(List<Priced<T>> priced, Priced<T> incumbent,
			LmdbNativeAdaptiveCostModel model, ProbeContext context) {
		return maybeProbe(priced, incumbent, model, context, null);
	}

	/**
	 * Runs cheap gates first (harness, config, anchor, spacing, staleness), then ranks the rivals,
	 * then re-checks budget, scheduler and ledger before building the intent and admitting it.
	 */
	private static <T> DispatchPlan.Probe<T> maybeProbe(List<Priced<T>> priced, Priced<T> incumbent,
			LmdbNativeAdaptiveCostModel model, ProbeContext context,
			LmdbNativeAdaptiveCostModel.PricingBatch captured) {
		if (context == null || !context.harnessPresent() || !context.config().enabled()
				|| priced.size() < 2) {
			traceProbe("skipped: no enabled bounded harness or fewer than two candidates");
			return null;
		}
		LmdbNativeCostPrediction anchor = incumbent.prediction();
		// The deadline is a fraction of the anchor's expected time, so it needs a positive,
		// priceable anchor.
		if (!anchor.uniformlyPriceable() || anchor.expectedNanos() <= 0.0) {
			return null;
		}
		LmdbNativeProbeConfig config = context.config();
		LmdbNativeSafetyLedger ledger = model.store().safetyLedger();
		LmdbNativeProbeScheduler scheduler = model.store().probeScheduler();
		if (!ledger.spacingAllows()) {
			traceProbe("skipped: spacing");
			return null;
		}
		LmdbNativeRegimeTracker.Snapshot live = model.store().regimeTracker().snapshot();
		// If the regime or epoch has moved since the batch was priced, its predictions no longer
		// match the live state, so no probe is made.
		if (captured != null
				&& (!captured.regime().equals(live.regime())
						|| captured.epoch() != live.epoch())) {
			return null;
		}
		LmdbNativeRegimeKey regime = live.regime();
		long epoch = live.epoch();
		// Takes the smallest of three bounds; for example, an expected 10 ms with gamma 2 gives 5
		// ms, a slowdown fraction of 0.3 gives 3 ms, and a 50 ms cap leaves a deadline of 3 ms.
		long usefulDeadline = (long) (anchor.expectedNanos() / config.gamma());
		long slowdownCap = (long) (anchor.expectedNanos() * config.maxSlowdownFraction());
		long deadline = Math.min(Math.min(usefulDeadline, slowdownCap), config.maxDeadlineNanos());
		if (deadline <= 0) {
			return null;
		}
		boolean belowOptionalFloor = deadline < config.minDeadlineNanos();
		// Reserves the deadline plus the cancel bound plus a quarter of the deadline; with a 3 ms
		// deadline and a 1 ms bound, that is 4.75 ms.
		long reservationNanos = saturatingAdd(deadline,
				saturatingAdd(config.cancelBoundNanos(), deadline / 4));
		Priced<T> best = null;
		boolean bestMustTry = false;
		double bestScore = Double.NEGATIVE_INFINITY;
		// Must-try rivals outrank every scored rival, and the first must-try rival met in list
		// order is kept.
		for (Priced<T> rival : priced) {
			// Skips the incumbent whether it is given as the same pair or as the same candidate.
			if (rival == incumbent || rival.candidate() == incumbent.candidate()) {
				continue;
			}
			if (!rival.candidate().probeable()) {
				traceProbe("skipped " + rival.candidate().estimate().variantKey().strategyFamily()
						+ ": structural fallback is not probeable");
				continue;
			}
			LmdbNativeCostPrediction prediction = rival.prediction();
			LmdbNativePhysicalVariantKey key = rival.candidate().estimate().variantKey();
			/* nested-loop arms are never probed */
			if ("nestedLoop".equals(key.strategyFamily())) {
				continue;
			}
			if (!scheduler.mayProbe(key, regime, epoch)) {
				if (TRACE) {
					traceProbe("skipped " + key.strategyFamily()
							+ ": scheduler=" + scheduler.state(key, regime, epoch)
							+ ",epoch=" + epoch);
				}
				continue;
			}
			/* a bounded (non engine IR) specialist is probed only against an anchor with exact
			 * completed runs */
			String family = key.strategyFamily();
			String incumbentFamily = incumbent.candidate().estimate().variantKey().strategyFamily();
			boolean boundedSpecialist = LmdbNativeStrategyPreference.mustTryFamily(family)
					&& !LmdbNativeStrategyPreference.engineIrFamily(family);
			// A bounded specialist needs an anchor that has exact, completed runs.
			if (boundedSpecialist && (anchor.evidenceSource()
					!= LmdbNativeCostPrediction.EvidenceSource.EXACT_VARIANT
					|| anchor.exactCompletedCount() == 0)) {
				continue;
			}
			boolean mustTry = LmdbNativeStrategyPreference.mustTryFamily(family)
					&& underConfirmed(family, prediction, incumbentFamily, anchor);
			// Below the optional floor, a rival survives only if it is must-try, sorts before the
			// incumbent in static order, and faces an anchor with exact completions.
			if (belowOptionalFloor && (!mustTry
					|| STATIC_ORDER.compare(rival.candidate(), incumbent.candidate()) >= 0
					|| anchor.evidenceSource()
							!= LmdbNativeCostPrediction.EvidenceSource.EXACT_VARIANT
					|| anchor.exactCompletedCount() <= 0)) {
				/* below the optional deadline floor only a statically preferred must-try rival
				 * against an exactly measured anchor may still be probed */
				if (TRACE) {
					traceProbe("skipped " + key.strategyFamily()
							+ ": optional deadline floor, deadline=" + deadline
							+ ",floor=" + config.minDeadlineNanos());
				}
				continue;
			}
			if (mustTry) {
				if (!bestMustTry) {
					best = rival;
					bestMustTry = true;
				}
				continue;
			}
			if (bestMustTry) {
				continue;
			}
			// A priceable rival whose optimistic bound already exceeds the deadline could not
			// finish within it.
			if (prediction.uniformlyPriceable() && prediction.low95Nanos() > deadline) {
				continue;
			}
			LmdbNativeAdaptiveCostModel.ProbeValue value = model.probeValue(anchor, prediction);
			if (value.pWin() < config.minimumProbeWinProbability()) {
				continue;
			}
			// Expected gain per reserved nanosecond; for example, pWin 0.5, benefit 4 ms,
			// lambdaInfo 0.1 and info 10 ms give (2 + 1) ms over 4.75 ms, about 0.63, with ties
			// going to the smaller key.
			double score = (value.pWin() * value.expectedBenefitNanos()
					+ config.lambdaInfo() * value.infoGainNanos()) / reservationNanos;
			if (best == null || score > bestScore
					|| (score == bestScore
							&& key.compareTo(best.candidate().estimate().variantKey()) < 0)) {
				best = rival;
				bestScore = score;
			}
		}
		if (best == null) {
			return null;
		}
		// Re-checks the limits that can change, so that no intent is built which admission would
		// certainly refuse.
		if (context.queryBudget().consumed() >= config.maxPerQuery()
				|| !scheduler.mayProbe(best.candidate().estimate().variantKey(), regime, epoch)
				|| !ledger.canReserveProbe(reservationNanos, bestMustTry)) {
			return null;
		}
		DispatchPlan.Probe<T> intent = new DispatchPlan.Probe<>(
				best.candidate(), best.prediction(), incumbent.candidate(),
				anchor, deadline, null, regime, epoch,
				"bounded probe of " + best.candidate().estimate().variantKey()
						+ (belowOptionalFloor
								? " (preferred recovery below optional deadline floor)" : ""));
		// Preview mode returns the unadmitted intent, with null reservation and flight.
		if (LmdbNativeStrategyPreview.active()) {
			/* preview returns the probe intent without consuming budgets, flights or reservations */
			return intent;
		}
		return admitProbe(intent, context, ledger, scheduler, reservationNanos, bestMustTry);
	}

	/**
	 * Takes the budget slot, then the flight, then the reservation, undoing earlier steps in
	 * reverse when a later one fails, so nothing leaks on rejection; a trial with no exact
	 * completions begins its flight as a cold start.
	 */
	private static <T> DispatchPlan.Probe<T> admitProbe(DispatchPlan.Probe<T> intent,
			ProbeContext context, LmdbNativeSafetyLedger ledger,
			LmdbNativeProbeScheduler scheduler,
			long reservationNanos, boolean mustTry) {
		LmdbNativeProbeConfig config = context.config();
		if (!context.queryBudget().tryConsume(config.maxPerQuery())) {
			traceProbe("skipped: query budget");
			return null;
		}
		LmdbNativePhysicalVariantKey bestKey = intent.trial().estimate().variantKey();
		boolean coldStart = intent.trialPrediction().exactCompletedCount() == 0;
		LmdbNativeProbeScheduler.Flight flight = scheduler.tryBeginProbe(
				bestKey, intent.regime(), intent.epoch(), coldStart);
		if (flight == null) {
			context.queryBudget().release();
			return null;
		}
		LmdbNativeSafetyLedger.Reservation reservation = ledger.tryReserveProbe(reservationNanos, mustTry);
		if (reservation == null) {
			scheduler.probeAbandoned(flight);
			context.queryBudget().release();
			return null;
		}
		if (TRACE) {
			traceProbe("admitted " + bestKey.strategyFamily()
					+ ",deadline=" + intent.deadlineNanos()
					+ ",epoch=" + intent.epoch());
		}
		return new DispatchPlan.Probe<>(intent.trial(), intent.trialPrediction(), intent.fallback(),
				intent.fallbackPrediction(), intent.deadlineNanos(), reservation,
				intent.regime(), intent.epoch(), intent.reason(), flight);
	}

	/**
	 * The sums here are of non-negative values, so an overflow wraps to a negative number and is
	 * clamped to Long.MAX_VALUE.
	 */
	private static long saturatingAdd(long first, long second) {
		long sum = first + second;
		return sum < 0 ? Long.MAX_VALUE : sum;
	}

	/**
	 * The observation exists before the opener runs, so a null result is recorded as declined and
	 * a thrown exception or error as failed before it is rethrown.
	 */
	static <T> LmdbNativeStrategySelection<T> open(DispatchPlan.Normal<T> plan,
			LmdbNativeAdaptiveCostModel model) throws Exception {
		LmdbNativeCostObservation observation = new LmdbNativeCostObservation(plan.candidate().estimate(), model);
		try {
			T value = plan.candidate().opener().open(observation);
			if (value == null) {
				observation.declined();
				return null;
			}
			return new LmdbNativeStrategySelection<>(value, observation);
		} catch (Exception | Error failure) {
			observation.failed(failure);
			throw failure;
		}
	}

	/* default displacement margins used when no posterior configuration is passed in */
	static final double DEFAULT_LOG_GAMMA = 0.10;
	static final double DEFAULT_LOG_GAMMA_ORDER_LOSING = 0.35;

	/* When the statically preferred incumbent has no exact, unquarantined completions of its own,
	 * a sufficiently measured and priceable rival may be selected instead. */
	static <T> Priced<T> coldStartRescue(List<Priced<T>> priced) {
		return coldStartRescue(priced, DEFAULT_LOG_GAMMA, DEFAULT_LOG_GAMMA_ORDER_LOSING);
	}

	/**
	 * The incumbent is the arm with the lowest static order. Rivals need at least 1 exact
	 * completion when they have an anchor or are engine IR, and 5 otherwise, so an unanchored
	 * rival with 4 completions is left out.
	 */
	static <T> Priced<T> coldStartRescue(List<Priced<T>> priced, double logGamma,
			double logGammaOrderLosing) {
		if (priced.isEmpty()) {
			return null;
		}
		Priced<T> incumbent = priced.get(0);
		for (Priced<T> candidate : priced) {
			if (STATIC_ORDER.compare(candidate.candidate, incumbent.candidate) < 0) {
				incumbent = candidate;
			}
		}
		/* an incumbent with its own exact, unquarantined completions needs no rescue */
		if (incumbent.prediction.evidenceSource()
				== LmdbNativeCostPrediction.EvidenceSource.EXACT_VARIANT
				&& incumbent.prediction.exactCompletedCount() > 0
				&& !incumbent.prediction.quarantined()) {
			return null;
		}
		List<Priced<T>> measured = new ArrayList<>();
		for (int index = 1; index < priced.size(); index++) {
			Priced<T> rival = priced.get(index);
			LmdbNativeCostPrediction prediction = rival.prediction;
			long floor = rival.candidate.coldAnchor() != null
					|| LmdbNativeStrategyPreference.engineIrFamily(
							rival.candidate.estimate().variantKey().strategyFamily())
							? 1L : COLD_START_EVIDENCE_FLOOR;
			if (prediction.evidenceSource()
					== LmdbNativeCostPrediction.EvidenceSource.EXACT_VARIANT
					&& prediction.exactCompletedCount() >= floor
					&& !prediction.quarantined() && prediction.uniformlyPriceable()) {
				measured.add(rival);
			}
		}
		if (measured.isEmpty()) {
			return null;
		}
		return selectWithinFrontier(measured, logGamma, logGammaOrderLosing);
	}

	static <T> Priced<T> selectWithinFrontier(List<Priced<T>> priced) {
		return selectWithinFrontier(priced, DEFAULT_LOG_GAMMA, DEFAULT_LOG_GAMMA_ORDER_LOSING);
	}

	/**
	 * Keeps the arms no rival strictly displaces, and among them returns the first in static
	 * order; if every arm is dominated, the relation is cyclic and an exception is thrown.
	 */
	static <T> Priced<T> selectWithinFrontier(List<Priced<T>> priced, double logGamma,
			double logGammaOrderLosing) {
		if (priced.isEmpty() || !Double.isFinite(logGamma) || logGamma < 0.0
				|| !Double.isFinite(logGammaOrderLosing) || logGammaOrderLosing < 0.0) {
			throw new IllegalArgumentException(
					"nonempty candidates and finite nonnegative margins required");
		}
		Priced<T> best = null;
		for (Priced<T> candidate : priced) {
			boolean dominated = false;
			for (Priced<T> rival : priced) {
				if (rival == candidate
						|| !strictlyDominates(rival, candidate, logGamma, logGammaOrderLosing)) {
					continue;
				}
				dominated = true;
				break;
			}
			if (!dominated && (best == null
					|| STATIC_ORDER.compare(candidate.candidate, best.candidate) < 0)) {
				best = candidate;
			}
		}
		if (best == null) {
			throw new IllegalStateException("cyclic displacement relation");
		}
		return best;
	}

	/**
	 * Chooses the margin, then passes the flag that is true when the pair is not order-losing;
	 * with the defaults, an order-losing challenger must clear 0.35 instead of 0.10.
	 */
	private static boolean strictlyDominates(Priced<?> candidate, Priced<?> incumbent,
			double logGamma, double logGammaOrderLosing) {
		/* order-losing = same family, but the candidate drops a property the incumbent preserves;
		 * such a candidate must win by the wider order-losing margin */
		LmdbNativePhysicalVariantKey candidateKey = candidate.candidate.estimate().variantKey();
		LmdbNativePhysicalVariantKey incumbentKey = incumbent.candidate.estimate().variantKey();
		boolean orderLosing = candidateKey.strategyFamily()
				.equals(incumbentKey.strategyFamily())
				&& incumbentKey.propertyPreserving()
				&& !candidateKey.propertyPreserving();
		return LmdbNativeCostPrediction.displaces(candidate.prediction, incumbent.prediction,
				orderLosing ? logGammaOrderLosing : logGamma, !orderLosing);
	}

	/**
	 * Pairs a candidate with its prediction; several methods compare these pairs and their
	 * candidates by reference.
	 */
	record Priced<T>(Candidate<T> candidate, LmdbNativeCostPrediction prediction) {
	}
}
