/*
 * Picks one native execution strategy among the proposals collected for a decision point and opens
 * it, closing the others. Proposers are offered first, after any estimate resolver and shared row
 * are installed. Then select or selectWithObservation ranks the live candidates, either by
 * comparing work bounds (legacy) or through the adaptive cost model. The adaptive model can ask
 * for a plain open, a bounded trial, a hedged trial or a guarded run whose backup races on a
 * shadow context. Candidates that decline are removed and closed, the shared row is restored and
 * the rest are re-ranked, ending with an optional terminal fallback. In preview scope, preview
 * builds a ranked StrategyDecision report instead of opening anything, and close reinstalls any
 * decline capture this arbiter replaced.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.http.client.QueryExecutionContext;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.explanation.StrategyDecision;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelCancelledException;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelQueryCancelledException;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Chooses among native execution strategy proposals, by legacy cost ranking or by the adaptive cost model, and opens
 * the winner.
 */
@Experimental
final class LmdbNativeStrategyArbiter<T> extends LmdbNativeCandidateOffers<T> implements AutoCloseable {
	/**
	 * Used for the per-decision selection line and the forced-candidate inventory line; both are
	 * skipped when INFO is off.
	 */
	private static final Logger logger = LoggerFactory.getLogger(LmdbNativeStrategyArbiter.class);
	/**
	 * Process-wide counter: each non-preview arbiter and each logDirect call draws a distinct id,
	 * so log lines from one decision can be grouped.
	 */
	private static final AtomicLong DECISIONS = new AtomicLong();
	/**
	 * Preview arbiters take 0 and leave the counter alone, so previews do not shift the ids seen
	 * by executed decisions.
	 */
	private final long decisionId = LmdbNativeStrategyPreview.active() ? 0L
			: DECISIONS.incrementAndGet();
	/**
	 * Receives decline metrics, proposal costs, adaptive decision renderings and preview reports;
	 * may be null, which declineReasonForForcedTag checks.
	 */
	private final TupleExpr explainTarget;
	/**
	 * Live proposals in offer order. Indices from ranking point into this list and are only valid
	 * until the next removal, so each path removes the chosen index before anything else shifts
	 * the list.
	 */
	private final List<LmdbNativeStrategyProposal<T>> candidates = new java.util.ArrayList<>(4);
	/**
	 * Declared slice size, or -1 from the forExpr factories; expectedPlanningWinner ignores any
	 * negative or non-finite value.
	 */
	private final double sliceRows;
	/**
	 * Null means every ranking here uses the legacy work comparison and never builds trials,
	 * hedges or guards.
	 */
	private final LmdbNativeAdaptiveCostModel adaptiveModel;
	private final LmdbNativeProbeConfig probeConfig = LmdbNativeProbeConfig.system();
	private final LmdbNativeHedgeConfig hedgeConfig = LmdbNativeHedgeConfig.system();
	/**
	 * Per-arbiter trial budget passed into the probe context; a trial whose opener returns null
	 * gives its share back through release.
	 */
	private final LmdbNativeQueryProbeBudget probeBudget = new LmdbNativeQueryProbeBudget();
	private LmdbNativeProbeHarness<T> probeHarness;
	private LmdbNativeHedgeSupport<T> hedgeSupport;
	/**
	 * Row that proposals bind from; set only before the first offer, so every offered proposal
	 * gets the restore hook.
	 */
	private RowState sharedRow;
	/**
	 * Snapshot taken at the first open attempt; later attempts and the final cleanup restore the
	 * row to it.
	 */
	private RowState.AttemptStart sharedRowStart;
	/**
	 * Applied to each proposal as it is offered, so estimates are settled before any ranking reads
	 * them.
	 */
	private Consumer<LmdbNativeStrategyProposal<T>> estimateResolver;
	/**
	 * Invoked only once every ordinary candidate is gone, and never while a strategy is forced.
	 */
	private Proposer<T> terminalFallback;
	private String winningTag;
	/**
	 * High bound of the winner's work when known; hedge and guard backups that win leave it NaN.
	 */
	private double winningWork = Double.NaN;
	private String forcedTag;
	private String forcedDecisionPoint;
	/**
	 * True for forcing, false for forcingWhereApplicable; it decides whether an unavailable forced
	 * strategy throws or yields null.
	 */
	private boolean forcedMandatory;
	/**
	 * Set by applyForcedFilter when at least one candidate carried the forced base tag.
	 */
	private boolean forcedCandidateWasOffered;
	/**
	 * Lets the error message distinguish an opener that returned null from a strategy that was
	 * never offered.
	 */
	private boolean forcedCandidateReturnedNull;
	/**
	 * Map installed as the global decline capture while this arbiter lives; keys are base tags,
	 * values are decline reasons.
	 */
	private java.util.Map<String, String> forcedDeclineCapture;
	/**
	 * Capture that was installed before this arbiter's own map, put back by close.
	 */
	private java.util.Map<String, String> previousDeclineCapture;
	/**
	 * Starts from the event switch at construction; enableDiagnostics can turn it on later but
	 * nothing turns it off.
	 */
	private boolean diagnosticEnabled = NativeStrategyDecisionEvent.enabled();
	private NativeStrategyDecisionEvent.Owner diagnosticOwner;
	private NativeCancellationToken diagnosticCancellation;
	private long diagnosticBoundaryId;
	private String diagnosticPoint;
	private NativeStrategyDecisionEvent.Decision diagnosticDecision;
	/**
	 * Candidate records from the latest diagnostic decision, looked up by tag when an attempt
	 * opens.
	 */
	private java.util.Map<String, NativeStrategyDecisionEvent.Candidate> diagnosticCandidates;
	/**
	 * Snapshot of every candidate at selection start, so forced-out and already-declined proposals
	 * still show in each diagnostic round.
	 */
	private List<LmdbNativeStrategyProposal<T>> diagnosticInventory;
	/**
	 * Incremented for each diagnostic decision, numbering the re-rankings of one selection.
	 */
	private int diagnosticRound;

	/**
	 * Installs a fresh decline capture when preview or diagnostics need the reasons openers
	 * report; the previous capture is kept for close.
	 */
	private LmdbNativeStrategyArbiter(final TupleExpr explainTarget, final double sliceRows,
			final LmdbNativeAdaptiveCostModel adaptiveModel) {
		this.explainTarget = explainTarget;
		this.sliceRows = sliceRows;
		this.adaptiveModel = adaptiveModel;
		if (LmdbNativeStrategyPreview.active() || diagnosticEnabled) {
			forcedDeclineCapture = new java.util.HashMap<>();
			previousDeclineCapture = LmdbNativeAttemptMetrics.installDeclineCapture(forcedDeclineCapture);
		}
	}

	/**
	 * The owner built from these values is created once, at the first diagnostic decision, so this
	 * must be called before selection to have an effect.
	 */
	LmdbNativeStrategyArbiter<T> diagnostics(final NativeCancellationToken cancellation,
			final long boundaryId, final String point) {
		diagnosticCancellation = cancellation;
		diagnosticBoundaryId = boundaryId;
		diagnosticPoint = point;
		return this;
	}

	/**
	 * Rechecked at offer and selection because event enablement can change after construction. A
	 * capture is installed only when none exists, so previousDeclineCapture keeps pointing at the
	 * outer capture.
	 */
	private void enableDiagnostics() {
		if (!diagnosticEnabled && NativeStrategyDecisionEvent.enabled()) {
			diagnosticEnabled = true;
			if (forcedDeclineCapture == null) {
				forcedDeclineCapture = new java.util.HashMap<>();
				previousDeclineCapture = LmdbNativeAttemptMetrics.installDeclineCapture(forcedDeclineCapture);
			}
		}
	}

	/** Arbiter for a decision with no declared slice count and no adaptive model. */
	static <T> LmdbNativeStrategyArbiter<T> forExpr(final TupleExpr explainTarget) {
		return new LmdbNativeStrategyArbiter<>(explainTarget, -1, null);
	}

	/** As {@link #forExpr(TupleExpr)}, with an adaptive cost model for the source when one is given. */
	static <T> LmdbNativeStrategyArbiter<T> forExpr(final TupleExpr explainTarget,
			final NativeLmdbQuerySource source) {
		return source == null ? forExpr(explainTarget)
				: new LmdbNativeStrategyArbiter<>(explainTarget, -1, LmdbNativeAdaptiveCostModel.forSource(source));
	}

	/** Arbiter for a decision with a declared slice: rank by the proposals' cost to deliver the slice. */
	static <T> LmdbNativeStrategyArbiter<T> forSlice(final TupleExpr explainTarget, final double sliceRows) {
		return new LmdbNativeStrategyArbiter<>(explainTarget, sliceRows, null);
	}

	/** As {@link #forSlice(TupleExpr,double)}, with an adaptive cost model for the source when one is given. */
	static <T> LmdbNativeStrategyArbiter<T> forSlice(final TupleExpr explainTarget, final double sliceRows,
			final NativeLmdbQuerySource source) {
		return source == null ? forSlice(explainTarget, sliceRows)
				: new LmdbNativeStrategyArbiter<>(explainTarget, sliceRows,
						LmdbNativeAdaptiveCostModel.forSource(source));
	}

	/**
	 * Uses the given model as is; a null model makes this arbiter rank by legacy work comparison.
	 */
	static <T> LmdbNativeStrategyArbiter<T> forModel(final TupleExpr explainTarget,
			final double sliceRows, final LmdbNativeAdaptiveCostModel adaptiveModel) {
		return new LmdbNativeStrategyArbiter<>(explainTarget, sliceRows, adaptiveModel);
	}

	/** Runs the proposer and keeps its proposal, if it made one. */
	@Override
	LmdbNativeStrategyArbiter<T> offer(final Proposer<T> proposer) throws IOException {
		// Diagnostics are checked before the proposer runs so any declines it reports land in this
		// arbiter's capture.
		enableDiagnostics();
		final LmdbNativeStrategyProposal<T> proposal = proposer.propose();
		if (proposal != null) {
			// Registers the shared-row hook before the proposal joins the list; proposals without
			// a shared row open with no row handling.
			startsOnSharedRow(proposal);
			candidates.add(proposal);
			// The resolver runs after the proposal is listed, once per proposal and in offer
			// order.
			if (estimateResolver != null) {
				estimateResolver.accept(proposal);
			}
		}
		return this;
	}

	/** Installs the resolver applied to every offered proposal; must precede any offer. */
	LmdbNativeStrategyArbiter<T> estimateWith(
			final Consumer<LmdbNativeStrategyProposal<T>> resolver) {
		// Allows exactly one resolver and only before the first offer, since proposals offered
		// earlier would miss it; otherwise it throws.
		if (candidates.isEmpty() && estimateResolver == null) {
			estimateResolver = resolver;
			return this;
		}
		throw new IllegalStateException(
				"Estimate ownership must be installed before offering candidates");
	}

	/** Registers the proposer opened only after every ordinary candidate declined. */
	@Override
	LmdbNativeStrategyArbiter<T> terminalFallback(final Proposer<T> proposer) {
		// A second registration throws rather than replacing the first.
		if (terminalFallback != null) {
			throw new IllegalStateException("terminal fallback already registered");
		}
		terminalFallback = proposer;
		return this;
	}

	/** Installs the harness that drains and discards bounded trial results. */
	LmdbNativeStrategyArbiter<T> probeHarness(final LmdbNativeProbeHarness<T> harness) {
		this.probeHarness = harness;
		return this;
	}

	/** Installs the support that runs hedge and guard backups on a shadow context. */
	LmdbNativeStrategyArbiter<T> hedgeSupport(final LmdbNativeHedgeSupport<T> support) {
		this.hedgeSupport = support;
		return this;
	}

	/**
	 * Declares the row every proposal offered afterward binds from. The row is marked before the first candidate opens
	 * and restored before each later opener runs.
	 */
	LmdbNativeStrategyArbiter<T> sharedRow(final RowState row) {
		// Only proposals offered after this call get the restore hook, so naming the row after an
		// offer throws.
		if (!candidates.isEmpty()) {
			throw new IllegalStateException(
					"The shared row must be named before offering candidates");
		}
		sharedRow = row;
		return this;
	}

	private void startsOnSharedRow(final LmdbNativeStrategyProposal<T> proposal) {
		if (sharedRow != null) {
			proposal.beforeOpen(this::startAttemptOnSharedRow);
		}
	}

	/**
	 * First attempt captures the row's starting state; every later attempt rewinds to it first. So
	 * if A binds part of the row and declines, B starts from the same state A saw. Each attempt
	 * then starts a scalar filter attempt on the row.
	 */
	private void startAttemptOnSharedRow() {
		if (sharedRowStart == null) {
			sharedRowStart = sharedRow.attemptStart();
		} else {
			restoreSharedRow();
		}
		sharedRow.startScalarFilterAttempt();
	}

	/**
	 * No-op before any attempt started, so calling it when nothing opened leaves the row
	 * untouched.
	 */
	private void restoreSharedRow() {
		if (sharedRowStart != null) {
			sharedRow.restore(sharedRowStart);
		}
	}

	/**
	 * Restricts the eligible candidates to those whose base tag equals {@code strategyTag}. Selection throws when no
	 * such candidate opens.
	 */
	LmdbNativeStrategyArbiter<T> forcing(final String strategyTag, final String decisionPoint) {
		return forcing(strategyTag, decisionPoint, true);
	}

	/**
	 * As {@link #forcing(String, String)}, but selection returns null instead of throwing when the forced strategy is
	 * unavailable.
	 */
	LmdbNativeStrategyArbiter<T> forcingWhereApplicable(final String strategyTag, final String decisionPoint) {
		return forcing(strategyTag, decisionPoint, false);
	}

	/**
	 * Each call resets the offered and returned-null flags, so an error message reflects only this
	 * forcing. A non-null tag installs a capture if none exists, so forcedStrategyUnavailable can
	 * quote the opener's own decline reason.
	 */
	private LmdbNativeStrategyArbiter<T> forcing(final String strategyTag, final String decisionPoint,
			final boolean mandatory) {
		this.forcedTag = strategyTag;
		this.forcedDecisionPoint = decisionPoint;
		this.forcedMandatory = mandatory;
		this.forcedCandidateWasOffered = false;
		this.forcedCandidateReturnedNull = false;
		if (strategyTag != null && forcedDeclineCapture == null) {
			forcedDeclineCapture = new java.util.HashMap<>();
			previousDeclineCapture = LmdbNativeAttemptMetrics.installDeclineCapture(forcedDeclineCapture);
		}
		return this;
	}

	/** Tag of the strategy chosen by {@link #select()}, or null if nothing was selected. */
	String winningTag() {
		return winningTag;
	}

	/** Predicted work bound of the terminal chosen by {@link #select()}; NaN when absent or unknown. */
	double winningPredictedWork() {
		return winningWork;
	}

	/** Number of proposals currently held. */
	int candidateCount() {
		return candidates.size();
	}

	/** Records that a call site committed directly to a strategy without cross-strategy competition. */
	static void logDirect(final TupleExpr target, final String decisionPoint, final String tag,
			final String reason) {
		// Consumes a decision id even though no arbiter exists, keeping direct commitments
		// distinct in the log.
		if (!LmdbNativeStrategyPreview.active()) {
			logSelected(target, DECISIONS.incrementAndGet(), decisionPoint, tag, "direct", reason);
		}
	}

	/** Logs a strategy selection, keyed by the identity of the evaluated expression's root. */
	static void logSelected(final TupleExpr target, final long decisionId, final String decisionPoint,
			final String tag, final String role, final String reason) {
		// The evaluation key is the identity hash of the topmost ancestor, so decisions made in
		// one query tree share it; a null target falls back to the decision id.
		if (!LmdbNativeStrategyPreview.active() && logger.isInfoEnabled()) {
			QueryModelNode root = target;
			while (root != null && root.getParentNode() != null) {
				root = root.getParentNode();
			}
			logger.info(
					"LMDB strategy selected: evaluation={}, decision={}, point={}, strategy={}, role={}, reason={}",
					root == null ? decisionId : System.identityHashCode(root),
					decisionId, decisionPoint == null ? "native dispatch" : decisionPoint, tag, role, reason);
		}
	}

	/**
	 * Builds an Optimized strategy decision without opening or executing any candidate. Execution-time binding and
	 * admission may still differ from this plan.
	 */
	StrategyDecision preview(final String decisionPoint) {
		return preview(decisionPoint, null, null);
	}
	/**
	 * Previews a decision in which {@code directTag}, when offered, is selected directly with {@code directReason}.
	 */
	StrategyDecision preview(final String decisionPoint, final String directTag,
			final String directReason) {
		// Only an Optimized explanation scope may preview; elsewhere this throws before touching
		// any candidate.
		if (!LmdbNativeStrategyPreview.active()) {
			throw new IllegalStateException("strategy preview requires an Optimized explanation scope");
		}
		// Works on a copy, so the live candidate list and its proposals stay unopened and
		// unchanged.
		final List<LmdbNativeStrategyProposal<T>> remaining = new ArrayList<>(candidates);
		if (forcedTag != null) {
			// Forcing compares base tags, so every variant tag of the forced strategy survives.
			remaining.removeIf(candidate -> !forcedTag.equals(LmdbNativeStrategyPreference.baseTag(candidate.tag)));
		}
		// Costs are computed once over the initial set and reused in every round, so later rounds
		// rank by the same numbers as the first.
		Map<LmdbNativeStrategyProposal<T>, LmdbNativeWork> capturedWork = new IdentityHashMap<>();
		final LmdbNativeWork[] initialWork = comparableCosts(remaining, sliceRows);
		for (int i = 0; i < remaining.size(); i++) {
			capturedWork.put(remaining.get(i), initialWork[i]);
		}
		final PreviewQuotes<T> quotes;
		// Prices every remaining candidate once; adaptiveDecision then reads from these quotes for
		// each shrinking subset instead of pricing again.
		if (adaptiveModel != null && !remaining.isEmpty()) {
			final List<LmdbNativeCostEstimate> estimates = new ArrayList<>();
			for (final LmdbNativeStrategyProposal<T> candidate : remaining) {
				final LmdbNativeCostEstimate estimate = candidate.adaptiveEstimate(sliceRows);
				// Proposals with no slice-specific adaptive estimate are priced by their direct
				// timing estimate.
				estimates.add(estimate == null ? candidate.directTimingEstimate() : estimate);
			}
			final LmdbNativeAdaptiveCostModel.PricingBatch batch = adaptiveModel.predictAll(estimates);
			final Map<LmdbNativeStrategyProposal<T>, LmdbNativeCostPrediction> predictions = new IdentityHashMap<>();
			final Map<LmdbNativeStrategyProposal<T>, LmdbNativeWork> costs = new IdentityHashMap<>();
			final LmdbNativeWork[] work = initialWork;
			for (int i = 0; i < remaining.size(); i++) {
				predictions.put(remaining.get(i), batch.predictions().get(i));
				costs.put(remaining.get(i), work[i]);
			}
			quotes = new PreviewQuotes<>(batch, predictions, costs);
		} else {
			quotes = null;
		}

		final List<StrategyDecision.Candidate> entries = new ArrayList<>();
		String selected = null, fallback = null, mode = forcedTag == null ? "normal" : "forced",
				reason = "No strategy was offered at this decision point";
		// Each round ranks what is left, appends the winner and any backup, and removes both. The
		// list of entries is therefore the arbitration order that repeated declines would follow.
		while (!remaining.isEmpty()) {
			final boolean first = entries.isEmpty();
			// Trials and hedges are considered only in the first round and only when no direct tag
			// is given; later rounds model what happens after a decline, when no trial would run.
			AdaptiveDecision<T> decision = adaptiveModel == null
					? new AdaptiveDecision<>(rankLegacy(remaining,
							remaining.stream().map(capturedWork::get).toArray(LmdbNativeWork[]::new), sliceRows), null,
							-1, "legacy ranking")
					: adaptiveDecision(remaining, sliceRows, adaptiveModel,
							first && directTag == null ? new LmdbNativeAdaptiveArbitration.ProbeContext(probeConfig,
									probeBudget, probeHarness != null)
									: LmdbNativeAdaptiveArbitration.ProbeContext.disabled(),
							first && directTag == null ? hedgeContextForSite()
									: LmdbNativeAdaptiveArbitration.HedgeContext.disabled(), quotes);
			// The direct override matches the full tag, not the base tag, and applies only in the
			// first round; if no remaining tag matches, the ranked choice stands.
			if (first && directTag != null) {
				for (int i = 0; i < remaining.size(); i++) {
					if (directTag.equals(remaining.get(i).tag)) {
						decision = new AdaptiveDecision<>(i, null, -1, directReason);
						mode = "direct";
						break;
					}
				}
			}
			final LmdbNativeStrategyProposal<T> chosen = remaining.get(decision.index);
			final LmdbNativeStrategyProposal<T> backup = decision.fallbackIndex < 0 ? null
					: remaining.get(decision.fallbackIndex);
			// Only the first round sets the report's selection, fallback, reason and mode; later
			// rounds only add ranked entries.
			if (first) {
				selected = chosen.tag;
				reason = decision.reason;
				fallback = backup == null ? null : backup.tag;
				if (decision.plan instanceof LmdbNativeAdaptiveArbitration.DispatchPlan.Probe) {
					mode = "trial";
				}
				if (decision.plan instanceof LmdbNativeAdaptiveArbitration.DispatchPlan.Hedge) {
					mode = "hedged trial";
				}
				if (decision.plan instanceof LmdbNativeAdaptiveArbitration.DispatchPlan.Guarded) {
					mode = "guarded";
				}
			}
			// Dominance is proved against the full offered list, not just the remaining ones, and
			// is skipped while forcing.
			final String physicalProof = forcedTag == null ? chosen.physicalDominanceProof(candidates) : null;
			entries.add(new StrategyDecision.Candidate(chosen.tag, entries.size() + 1, true,
					first ? "Would select now" : physicalProof != null ? "Physically dominated" : "Eligible", null,
					first
							? "Execution-time binding and admission must still succeed"
							: physicalProof != null ? physicalProof : decision.reason));
			// The backup of each round is listed right after its winner, so a later round never
			// selects it again.
			remaining.remove(chosen);
			if (backup != null) {
				entries.add(new StrategyDecision.Candidate(backup.tag, entries.size() + 1, true, "Fallback", null,
						"Used if the initial strategy declines or its trial cannot publish"));
				remaining.remove(backup);
			}
		}

		// Catalog strategies are sorted by preference rank, then by name, so the appended entries
		// come in a stable order.
		final List<String> names = new ArrayList<>(LmdbNativeStrategyCatalog.names());
		names.sort(java.util.Comparator.comparingInt(LmdbNativeStrategyPreference::rank).thenComparing(String::compareTo));
		for (final String tag : names) {
			// Already-listed strategies are skipped, by exact tag or, for catalog names without a
			// parameter list, by base tag.
			if (entries.stream().anyMatch(entry -> tag.equals(entry.strategy())
					|| (!tag.contains("(") && tag.equals(LmdbNativeStrategyPreference.baseTag(entry.strategy()))))) {
				continue;
			}
			// A catalog strategy that was offered but is not listed must have been removed by the
			// forced filter, hence Not selected.
			final boolean offered = candidates.stream()
					.anyMatch(candidate -> tag.equals(LmdbNativeStrategyPreference.baseTag(candidate.tag)));
			// The decline captured from the proposer is preferred; the preview catalog's generic
			// reason is the fallback.
			String decline = forcedDeclineCapture == null ? null : forcedDeclineCapture.get(tag);
			if (decline == null) {
				decline = LmdbNativeStrategyPreview.unavailableReason(tag, decisionPoint);
			}
			entries.add(new StrategyDecision.Candidate(tag, null, offered,
					offered ? "Not selected" : "Declined", offered ? null : decline,
							offered ? "Another strategy is forced for this request" : null));
		}

		// A priced report carries the pricing batch time, so the timestamp matches the quotes it
		// shows.
		final StrategyDecision report = new StrategyDecision(decisionPoint,
				quotes == null ? System.currentTimeMillis() : quotes.batch().nowMillis(), mode,
				selected, fallback, reason, entries);
		LmdbNativeStrategyPreview.record(explainTarget, report);
		return report;
	}

	/** Index of the candidate legacy ranking chooses with no declared slice, or -1 when none qualifies. */
	static <T> int rank(final List<LmdbNativeStrategyProposal<T>> candidates) {
		// A slice of -1 makes expectedPlanningWinner step aside, so only work dominance and
		// preference decide.
		return rank(candidates, -1d);
	}

	/** As {@link #rank(List)} but against the decision's declared slice count. */
	static <T> int rank(final List<LmdbNativeStrategyProposal<T>> candidates, final double sliceRows) {
		return rankLegacy(candidates, sliceRows);
	}

	/** Index the adaptive model chooses for the slice, with trials disabled. */
	static <T> int rankAdaptive(final List<LmdbNativeStrategyProposal<T>> candidates,
			final double sliceRows, final LmdbNativeAdaptiveCostModel model) {
		// Trials and hedges are disabled, so the index reflects pricing alone and nothing is
		// reserved or opened.
		final AdaptiveDecision<T> decision = adaptiveDecision(candidates, sliceRows, model,
				LmdbNativeAdaptiveArbitration.ProbeContext.disabled());
		return decision.index();
	}

	/** Quotes this arbiter's live strategy choice for the slice without opening a runner. */
	LmdbNativeStrategyProposal<T> quotedChoice() {
		// Forced filtering here builds a separate list and closes nothing, unlike
		// applyForcedFilter.
		final List<LmdbNativeStrategyProposal<T>> eligible = forcedTag == null ? candidates
				: candidates.stream().filter(
						candidate -> forcedTag.equals(LmdbNativeStrategyPreference.baseTag(candidate.tag)))
						.toList();
		// Returns null when ranking finds no candidate, including for an empty list.
		final int index = adaptiveModel == null ? rank(eligible, sliceRows)
				: rankAdaptive(eligible, sliceRows, adaptiveModel);
		return index < 0 ? null : eligible.get(index);
	}

	/**
	 * Empty input gives -1 before costs are computed.
	 */
	private static <T> int rankLegacy(final List<LmdbNativeStrategyProposal<T>> candidates,
			final double sliceRows) {
		if (candidates.isEmpty()) {
			return -1;
		}
		return rankLegacy(candidates, comparableCosts(candidates, sliceRows), sliceRows);
	}

	/**
	 * An expected-work prior decides first when it applies. Otherwise the most preferred candidate
	 * that is neither physically dominated nor beaten on work wins; -1 if every candidate is
	 * excluded.
	 */
	private static <T> int rankLegacy(final List<LmdbNativeStrategyProposal<T>> candidates,
			final LmdbNativeWork[] costs,
			final double sliceRows) {
		final int expected = expectedPlanningWinner(candidates, costs, sliceRows);
		if (expected >= 0) {
			return expected;
		}
		int best = -1;
		for (int i = 0; i < candidates.size(); i++) {
			if (candidates.get(i).physicalDominanceProof(candidates) != null || isDominated(candidates, costs, i)) {
				continue;
			}
			if (best < 0 || stablePreference(candidates.get(i), candidates.get(best)) < 0) {
				best = i;
			}
		}
		return best;
	}

	/**
	 * Needs a finite, non-negative slice and at least two candidates. It gives up (returns -1) as
	 * soon as any undominated competitor has two or more calibration observations or lacks a
	 * finite prior, letting observed data or work bounds decide. With priors A=100 and B=40, B
	 * wins; equal priors go to the preferred tag.
	 */
	private static <T> int expectedPlanningWinner(final List<LmdbNativeStrategyProposal<T>> candidates,
			final LmdbNativeWork[] costs, final double sliceRows) {
		if (!Double.isFinite(sliceRows) || sliceRows < 0d || candidates.size() < 2) {
			return -1;
		}
		int best = -1;
		double bestExpected = Double.POSITIVE_INFINITY;
		int competitors = 0;
		for (int i = 0; i < candidates.size(); i++) {
			final LmdbNativeStrategyProposal<T> candidate = candidates.get(i);
			if (candidate.physicalDominanceProof(candidates) != null || isDominated(candidates, costs, i)) {
				continue;
			}
			competitors++;
			if (LmdbNativeCostCalibration.enabled() && LmdbNativeCostCalibration.observations(candidate.tag) >= 2L) {
				return -1;
			}
			final LmdbNativeStrategyProposal.ExpectedPlanningPrior prior =
					candidate.expectedPlanningPriorForSlice(sliceRows);
			if (prior == null || !Double.isFinite(prior.expectedTotalWork())) {
				return -1;
			}
			final double expected = prior.expectedTotalWork();
			if (best < 0 || expected < bestExpected
					|| expected == bestExpected && stablePreference(candidate, candidates.get(best)) < 0) {
				best = i;
				bestExpected = expected;
			}
		}
		// One undominated competitor is no contest, so the caller's dominance ranking chooses
		// instead.
		return competitors >= 2 ? best : -1;
	}

	/**
	 * Ignores costs entirely: lowest preference rank, then tag order; index 0 stays when all tie.
	 */
	private static <T> int rankByPreference(final List<LmdbNativeStrategyProposal<T>> candidates) {
		if (candidates.isEmpty()) {
			return -1;
		}
		int best = 0;
		for (int i = 1; i < candidates.size(); i++) {
			if (stablePreference(candidates.get(i), candidates.get(best)) < 0) {
				best = i;
			}
		}
		return best;
	}

	/**
	 * Factor by which a rival's known high work must undercut a candidate's known low work before the candidate is
	 * treated as cold-statically dominated.
	 */
	static final double COLD_STATIC_DOMINATION_BAND = 256d;

	/** Whether another candidate without a physical dominance proof beats this one by the whole band. */
	private static boolean isColdStaticallyDominated(final List<? extends LmdbNativeStrategyProposal<?>> candidates,
			final LmdbNativeWork[] costs, final int candidateIndex) {
		final LmdbNativeWork candidateCost = costs[candidateIndex];
		if (!candidateCost.known()) {
			return false;
		}
		for (int i = 0; i < costs.length; i++) {
			if (i == candidateIndex || candidates.get(i).physicalDominanceProof(candidates) != null) {
				continue;
			}
			final LmdbNativeWork rival = costs[i];
			if (rival.known() && rival.high() * COLD_STATIC_DOMINATION_BAND < candidateCost.low()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Preference choice among candidates not banded out; if every candidate is excluded, it falls
	 * back to plain preference so a non-empty list yields an index.
	 */
	private static <T> int rankColdStatic(final List<LmdbNativeStrategyProposal<T>> candidates,
			final LmdbNativeWork[] costs) {
		int best = -1;
		for (int i = 0; i < candidates.size(); i++) {
			if (candidates.get(i).physicalDominanceProof(candidates) != null
					|| isColdStaticallyDominated(candidates, costs, i)) {
				continue;
			}
			if (best < 0 || stablePreference(candidates.get(i), candidates.get(best)) < 0) {
				best = i;
			}
		}
		return best < 0 ? rankByPreference(candidates) : best;
	}

	private static <T> AdaptiveDecision<T> adaptiveDecision(final List<LmdbNativeStrategyProposal<T>> candidates,
			final double sliceRows, final LmdbNativeAdaptiveCostModel model,
			final LmdbNativeAdaptiveArbitration.ProbeContext probeContext) {
		return adaptiveDecision(candidates, sliceRows, model, probeContext,
				LmdbNativeAdaptiveArbitration.HedgeContext.disabled());
	}

	private static <T> AdaptiveDecision<T> adaptiveDecision(final List<LmdbNativeStrategyProposal<T>> candidates,
			final double sliceRows, final LmdbNativeAdaptiveCostModel model,
			final LmdbNativeAdaptiveArbitration.ProbeContext probeContext,
			final LmdbNativeAdaptiveArbitration.HedgeContext hedgeContext) {
		return adaptiveDecision(candidates, sliceRows, model, probeContext, hedgeContext, null);
	}

	@FunctionalInterface
	interface Proposer<T> {
		LmdbNativeStrategyProposal<T> propose() throws IOException;
	}


	private record PreviewQuotes<T>(LmdbNativeAdaptiveCostModel.PricingBatch batch,
			Map<LmdbNativeStrategyProposal<T>, LmdbNativeCostPrediction> predictions,
			Map<LmdbNativeStrategyProposal<T>, LmdbNativeWork> costs) {
	}

	@FunctionalInterface
	private interface AttemptAction<R> {
		LmdbNativeStrategySelection<R> run() throws Exception;
	}

	private static <T> AdaptiveDecision<T> adaptiveDecision(final List<LmdbNativeStrategyProposal<T>> candidates,
			final double sliceRows, final LmdbNativeAdaptiveCostModel model,
			final LmdbNativeAdaptiveArbitration.ProbeContext probeContext,
			final LmdbNativeAdaptiveArbitration.HedgeContext hedgeContext,
			final PreviewQuotes<T> quotes) {
		return adaptiveDecision(candidates, sliceRows, model, probeContext, hedgeContext, quotes, null);
	}

	/**
	 * Full adaptive path: quote costs and predictions, drop candidates that cannot win, let the
	 * arbitration pick a plan, and map the plan's candidates back to indices into the given list.
	 */
	private static <T> AdaptiveDecision<T> adaptiveDecision(final List<LmdbNativeStrategyProposal<T>> candidates,
			final double sliceRows, final LmdbNativeAdaptiveCostModel model,
			final LmdbNativeAdaptiveArbitration.ProbeContext probeContext,
			final LmdbNativeAdaptiveArbitration.HedgeContext hedgeContext,
			final PreviewQuotes<T> quotes,
			final LmdbNativeStrategyArbiter<T> diagnostics) {
		if (candidates.isEmpty()) {
			return AdaptiveDecision.empty();
		}
		// With quotes, the candidates' costs and predictions come from the preview's single
		// pricing batch, looked up by identity.
		final LmdbNativeWork[] costs = quotes == null ? comparableCosts(candidates, sliceRows)
				: candidates.stream().map(quotes.costs()::get).toArray(LmdbNativeWork[]::new);
		final List<LmdbNativeCostEstimate> estimates = new java.util.ArrayList<>(candidates.size());
		for (final LmdbNativeStrategyProposal<T> proposal : candidates) {
			final LmdbNativeCostEstimate adaptive = proposal.adaptiveEstimate(sliceRows);
			estimates.add(adaptive == null ? proposal.directTimingEstimate() : adaptive);
		}
		// The rebuilt batch keeps the quoted regime, epoch and time but lists only this subset's
		// predictions, so prediction i matches candidate i.
		final LmdbNativeAdaptiveCostModel.PricingBatch captured = quotes == null ? model.predictAll(estimates)
				: new LmdbNativeAdaptiveCostModel.PricingBatch(quotes.batch().regime(), quotes.batch().epoch(),
						quotes.batch().nowMillis(), candidates.stream().map(quotes.predictions()::get).toList());
		// allUnpriced stays true only while no physically undominated candidate has posterior pricing or exact
		// completions; then cold anchors may compete even when statically dominated.
		boolean allUnpriced = model.configuration().enabled();
		// Costs backed by no complete work evidence, no exact completions and no planning work
		// become UNKNOWN, which keeps them out of the band check in both directions.
		final LmdbNativeWork[] authoritativeCosts = costs.clone();
		final boolean[] physicallyDominated = new boolean[candidates.size()];
		for (int i = 0; i < candidates.size(); i++) {
			physicallyDominated[i] = candidates.get(i).physicalDominanceProof(candidates) != null;
			final LmdbNativeCostPrediction prediction = captured.predictions().get(i);
			if (!estimates.get(i).workEvidence().isComplete() && prediction.exactCompletedCount() == 0L
					&& candidates.get(i).planningWork() == null) {
				authoritativeCosts[i] = LmdbNativeWork.UNKNOWN;
			}
			// A candidate counts as priced when it has a feature posterior, a direct posterior
			// with positive effective sample size, or any exact completion; physically dominated
			// ones are ignored here.
			if (!physicallyDominated[i] && (prediction.priceBasis()
					== LmdbNativeCostPrediction.PriceBasis.FEATURE_POSTERIOR
					|| prediction.priceBasis() == LmdbNativeCostPrediction.PriceBasis.DIRECT_POSTERIOR
							&& prediction.nEff() > 0d
					|| prediction.exactCompletedCount() != 0L)) {
				allUnpriced = false;
			}
		}
		// Copies are taken so later removals from the live list cannot change what the diagnostic
		// records describe.
		final DiagnosticQuotes<T> diagnosticQuotes = diagnostics == null ? null : new DiagnosticQuotes<>(captured,
				List.copyOf(candidates), List.copyOf(estimates), authoritativeCosts.clone());
		final List<AdaptiveCandidate<T>> converted = new java.util.ArrayList<>(candidates.size());
		final List<LmdbNativeAdaptiveArbitration.Priced<T>> priced = new java.util.ArrayList<>(candidates.size());
		for (int i = 0; i < candidates.size(); i++) {
			final LmdbNativeStrategyProposal<T> proposal = candidates.get(i);
			final LmdbNativeCostEstimate estimate = estimates.get(i);
			// Physically dominated candidates are always dropped. A cold-statically dominated one
			// with no exact completions is dropped too, unless nothing is priced and it carries a
			// cold anchor.
			if (physicallyDominated[i] || !(allUnpriced && proposal.coldAnchor() != null)
					&& isColdStaticallyDominated(candidates, authoritativeCosts, i)
					&& captured.predictions().get(i).exactCompletedCount() == 0L) {
				continue;
			}
			final LmdbNativeAdaptiveArbitration.Candidate<T> candidate =
					new LmdbNativeAdaptiveArbitration.Candidate<>(estimate,
							LmdbNativeStrategyPreference.rank(proposal.tag),
							observation -> diagnostics == null ? proposal.open()
									: diagnostics.openAttempt(proposal, observation),
							proposal.probeable, proposal.coldAnchor(),
							proposal.expectedPlanningPriorForSlice(sliceRows),
							proposal.executionResourceWitness());
			// Keeps each candidate's original index so indexOf can translate the plan's choice
			// back.
			converted.add(new AdaptiveCandidate<>(i, candidate));
			priced.add(new LmdbNativeAdaptiveArbitration.Priced<>(candidate, captured.predictions().get(i)));
		}
		// When every candidate was dropped, the banded preference over the unadjusted costs
		// decides and no plan is returned, so dispatch opens the choice through openLegacy.
		if (converted.isEmpty()) {
			final int index = rankColdStatic(candidates, costs);
			return new AdaptiveDecision<>(index, null, -1, "cold-static banded preference", diagnosticQuotes);
		}
		final LmdbNativeAdaptiveArbitration.DispatchPlan<T> plan = LmdbNativeAdaptiveArbitration.chooseCaptured(priced,
				captured, model, probeContext, hedgeContext);
		// Hedge and probe plans name a trial and a fallback; a guarded plan names its normal
		// choice and a backup; a plain plan has no second index.
		if (plan instanceof LmdbNativeAdaptiveArbitration.DispatchPlan.Hedge<T> hedge) {
			return new AdaptiveDecision<>(indexOf(converted, hedge.probe().trial()), plan,
					indexOf(converted, hedge.probe().fallback()), hedge.probe().reason(), diagnosticQuotes);
		}
		if (plan instanceof LmdbNativeAdaptiveArbitration.DispatchPlan.Probe<T> probe) {
			return new AdaptiveDecision<>(indexOf(converted, probe.trial()), plan,
					indexOf(converted, probe.fallback()), probe.reason(), diagnosticQuotes);
		}
		if (plan instanceof LmdbNativeAdaptiveArbitration.DispatchPlan.Guarded<T> guarded) {
			return new AdaptiveDecision<>(indexOf(converted, guarded.normal().candidate()), plan,
					indexOf(converted, guarded.backup()), guarded.normal().reason(), diagnosticQuotes);
		}
		final LmdbNativeAdaptiveArbitration.DispatchPlan.Normal<T> normal =
				(LmdbNativeAdaptiveArbitration.DispatchPlan.Normal<T>) plan;
		return new AdaptiveDecision<>(indexOf(converted, normal.candidate()), plan, -1, normal.reason(),
				diagnosticQuotes);
	}

	/**
	 * Matches by identity, the same instances the arbitration received; a plan naming anything
	 * else throws.
	 */
	private static <T> int indexOf(final List<AdaptiveCandidate<T>> converted,
			final LmdbNativeAdaptiveArbitration.Candidate<T> candidate) {
		for (final AdaptiveCandidate<T> entry : converted) {
			if (entry.candidate == candidate) {
				return entry.index;
			}
		}
		throw new IllegalStateException("adaptive arbiter chose a candidate that was not offered");
	}

	/**
	 * Each candidate's work for the slice is gathered under its tag and converted to times by the
	 * calibration. Two proposals with the same tag cause an IllegalArgumentException.
	 */
	private static <T> LmdbNativeWork[] comparableCosts(final List<LmdbNativeStrategyProposal<T>> candidates,
			final double sliceRows) {
		final String[] tags = new String[candidates.size()];
		final LmdbNativeWork[] work = new LmdbNativeWork[candidates.size()];
		for (int i = 0; i < candidates.size(); i++) {
			tags[i] = candidates.get(i).tag;
			work[i] = candidates.get(i).comparableWork(sliceRows);
			for (int j = 0; j < i; j++) {
				if (Objects.equals(tags[i], tags[j])) {
					throw new IllegalArgumentException("duplicate physical proposal tag: " + tags[i]);
				}
			}
		}
		return LmdbNativeCostCalibration.toTimes(tags, work);
	}

	/**
	 * Negative means the candidate is preferred: lower preference rank first, then lexicographic
	 * tag order with null tags last.
	 */
	private static int stablePreference(final LmdbNativeStrategyProposal<?> candidate,
			final LmdbNativeStrategyProposal<?> incumbent) {
		final int rank = Integer.compare(LmdbNativeStrategyPreference.rank(candidate.tag),
				LmdbNativeStrategyPreference.rank(incumbent.tag));
		if (rank != 0) {
			return rank;
		}
		return java.util.Comparator.nullsLast(String::compareTo).compare(candidate.tag, incumbent.tag);
	}

	/**
	 * Returns whether another candidate without a physical dominance proof has work that beats the work of
	 * {@code candidateIndex}.
	 */
	private static boolean isDominated(final List<? extends LmdbNativeStrategyProposal<?>> candidates,
			final LmdbNativeWork[] costs, final int candidateIndex) {
		final LmdbNativeWork candidateCost = costs[candidateIndex];
		for (int i = 0; i < costs.length; i++) {
			if (i == candidateIndex || candidates.get(i).physicalDominanceProof(candidates) != null) {
				continue;
			}
			if (costs[i].beats(candidateCost)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Opens candidates in arbitration order until one accepts, marks its observation exhausted and returns its value.
	 *
	 * @return the selected runner tree, or null when every candidate declined (the arbiter already closed them)
	 */
	T select() throws IOException {
		// Null means no candidate or fallback produced a value and every held proposal was already
		// closed.
		final LmdbNativeStrategySelection<T> selection = selectWithObservation();
		if (selection == null) {
			return null;
		}
		// The selection is marked exhausted and closed here, so callers of select get the bare
		// value without cost-observation attribution.
		try (selection) {
			selection.exhausted();
			return selection.value();
		}
	}

	/** Selection preserving the physical opener's cost observation for terminal execution attribution. */
	LmdbNativeStrategySelection<T> selectWithObservation() throws IOException {
		// Preview scopes must use preview; executing would open strategies during an Optimized
		// explanation.
		if (LmdbNativeStrategyPreview.active()) {
			throw new IllegalStateException("Optimized preview cannot execute a strategy");
		}
		enableDiagnostics();
		if (diagnosticEnabled) {
			// The inventory is taken before forced filtering so forced-out candidates still appear
			// in diagnostics.
			diagnosticInventory = List.copyOf(candidates);
		}
		// When forcing leaves nothing, rejected candidates are already closed; mandatory forcing
		// throws, otherwise null is returned.
		if (forcedTag != null && !applyForcedFilter()) {
			if (diagnosticEnabled) {
				recordDiagnosticDecision(new AdaptiveDecision<>(-1, null, -1, "forced strategy unavailable"),
						"forced");
			}
			if (forcedMandatory) {
				throw forcedStrategyUnavailable();
			}
			return null;
		}
		final LmdbNativeStrategySelection<T> selection = dispatch();
		// After every attempt declines, the row is put back to its pre-attempt state before the
		// caller continues.
		if (selection == null) {
			restoreSharedRow();
		}
		// A forced candidate can be offered and still decline, so mandatory forcing is checked
		// again after dispatch.
		if (selection == null && forcedTag != null && forcedMandatory) {
			throw forcedStrategyUnavailable();
		}
		return selection;
	}

	/**
	 * Keeps only candidates whose base tag equals the forced tag, closes the others and returns whether any survived.
	 * The requested and offered tags are logged.
	 */
	private boolean applyForcedFilter() {
		if (logger.isInfoEnabled()) {
			logger.info("LMDB forced strategy candidates: requested={}, decisionPoint={}, offered={}",
					forcedTag,
					forcedDecisionPoint,
					candidates.stream().map(candidate -> candidate.tag).toList());
		}
		final List<LmdbNativeStrategyProposal<T>> rejected =
				new java.util.ArrayList<>(candidates.size());
		for (final Iterator<LmdbNativeStrategyProposal<T>> it = candidates.iterator(); it.hasNext();) {
			final LmdbNativeStrategyProposal<T> candidate = it.next();
			if (!forcedTag.equals(LmdbNativeStrategyPreference.baseTag(candidate.tag))) {
				it.remove();
				rejected.add(candidate);
			}
		}
		closeAll(rejected);
		forcedCandidateWasOffered = !candidates.isEmpty();
		return !candidates.isEmpty();
	}

	/**
	 * Messages are chosen in order: a captured decline reason, then an opener that returned null,
	 * then a strategy never offered here.
	 */
	private QueryEvaluationException forcedStrategyUnavailable() {
		final String where = forcedDecisionPoint != null ? forcedDecisionPoint : "this decision point";
		final String reason = declineReasonForForcedTag();
		if (reason != null) {
			return new QueryEvaluationException("LMDB execution strategy '" + forcedTag
					+ "' could not be forced at " + where + ": it was offered and declined ('" + reason + "').");
		}
		if (forcedCandidateReturnedNull) {
			return new QueryEvaluationException("LMDB execution strategy '" + forcedTag
					+ "' could not be forced at " + where + ": it was offered and declined (its opener returned null).");
		}
		return new QueryEvaluationException("LMDB execution strategy '" + forcedTag
				+ "' could not be forced at " + where + ": it was never a candidate for this query's shape at this "
				+ "decision point (its structural precondition was not met).");
	}

	/**
	 * Looks up the decline reason recorded for the forced tag, first in the decline capture and then in the explain
	 * target's {@code nativeStrategyDeclines} metric.
	 */
	private String declineReasonForForcedTag() {
		if (forcedDeclineCapture != null) {
			final String captured = forcedDeclineCapture.get(forcedTag);
			if (captured != null) {
				return captured;
			}
		}
		if (explainTarget == null) {
			return null;
		}
		final String declines = explainTarget.getStringMetricActual("nativeStrategyDeclines");
		if (declines == null) {
			return null;
		}
		for (final String entry : declines.split(" \\| ")) {
			final int colon = entry.indexOf(':');
			if (colon > 0 && forcedTag.equals(entry.substring(0, colon))) {
				return entry.substring(colon + 1);
			}
		}
		return null;
	}

	/**
	 * Each round re-ranks the live candidates, logs the choice and runs the plan. A plan that
	 * yields nothing has already removed and closed its candidate, so the loop retries with the
	 * rest; the terminal fallback comes last.
	 */
	private LmdbNativeStrategySelection<T> dispatch() throws IOException {
		recordProposalCosts();
		if (candidates.isEmpty() && diagnosticEnabled) {
			recordDiagnosticDecision(AdaptiveDecision.empty(),
					forcedTag == null ? "normal" : "forced");
		}
		boolean retry = false;
		while (!candidates.isEmpty()) {
			// Every round after the first starts by rewinding the shared row that the previous
			// attempt may have changed.
			if (retry) {
				restoreSharedRow();
			}
			final AdaptiveDecision<T> decision;
			// Re-pricing each round lets the model decide over only the candidates still left.
			if (adaptiveModel != null) {
				decision = adaptiveDecision(candidates, sliceRows, adaptiveModel,
						new LmdbNativeAdaptiveArbitration.ProbeContext(probeConfig, probeBudget,
								probeHarness != null),
						hedgeContextForSite(), null, diagnosticEnabled ? this : null);
			} else {
				final LmdbNativeWork[] costs = comparableCosts(candidates, sliceRows);
				decision = new AdaptiveDecision<>(
						rankLegacy(candidates, costs, sliceRows), null, -1, "legacy ranking");
			}
			// Trials and hedges log as trial, guards as guarded, and otherwise forced or normal
			// depending on forcing.
			final String role = decision.plan instanceof LmdbNativeAdaptiveArbitration.DispatchPlan.Probe
					|| decision.plan instanceof LmdbNativeAdaptiveArbitration.DispatchPlan.Hedge
							? "trial" : decision.plan instanceof LmdbNativeAdaptiveArbitration.DispatchPlan.Guarded
							? "guarded" : forcedTag != null ? "forced" : "normal";
			if (diagnosticEnabled) {
				recordDiagnosticDecision(decision, retry ? "retry " + role : role);
			}
			// Logged before opening, so a selection appears in the log even if its opener then
			// declines or fails.
			logSelected(explainTarget, decisionId, forcedDecisionPoint,
					candidates.get(decision.index).tag, retry ? "retry " + role : role,
					decision.reason);
			retry = true;
			// Guarded, hedge and trial paths manage winner, losers and cleanup themselves; null
			// means their candidate was removed and another round follows.
			if (decision.plan instanceof LmdbNativeAdaptiveArbitration.DispatchPlan.Guarded<T> guarded) {
				final LmdbNativeStrategySelection<T> selection =
						executeGuarded(guarded, decision.index, decision.fallbackIndex);
				if (selection != null) {
					return selection;
				}
				continue;
			}
			if (decision.plan instanceof LmdbNativeAdaptiveArbitration.DispatchPlan.Hedge<T> hedge) {
				final LmdbNativeStrategySelection<T> selection =
						executeHedge(hedge, decision.index, decision.fallbackIndex);
				if (selection != null) {
					return selection;
				}
				continue;
			}
			if (decision.plan instanceof LmdbNativeAdaptiveArbitration.DispatchPlan.Probe<T> probe) {
				final LmdbNativeStrategySelection<T> selection =
						executeProbe(probe, decision.index);
				if (selection != null) {
					return selection;
				}
				continue;
			}
			final int index = decision.index;
			final LmdbNativeStrategyProposal<T> chosen = candidates.get(index);
			final LmdbNativeStrategySelection<T> selection = decision.plan
					instanceof LmdbNativeAdaptiveArbitration.DispatchPlan.Normal<T> normal
							? openAdaptive(normal) : openLegacy(chosen);
			if (selection != null) {
				// Only successful normal decisions are noted on the safety ledger here; guarded
				// runs note their own.
				if (adaptiveModel != null) {
					adaptiveModel.store().safetyLedger().noteNormalDecision();
				}
				winningTag = chosen.tag;
				winningWork = chosen.work.known() ? chosen.work.high() : Double.NaN;
				// The winner leaves the list first, so releaseLosers records declines only for the
				// others; its proposal is then closed on its own.
				candidates.remove(index);
				releaseAfterOpen(chosen, decision.reason, selection.value(), selection.observation());
				recordAdaptiveDecision(chosen, decision, null);
				return selection;
			}
			// Remembers that the forced strategy itself returned null, for the error message.
			if (forcedTag != null && forcedCandidateWasOffered
					&& forcedTag.equals(LmdbNativeStrategyPreference.baseTag(chosen.tag))) {
				forcedCandidateReturnedNull = true;
			}
			candidates.remove(index);
			chosen.close();
		}
		restoreSharedRow();
		// Reached only after every ordinary candidate was removed.
		return openTerminalFallback();
	}

	/**
	 * Skipped while forcing, since the fallback is not the forced strategy. The proposer runs only
	 * now, so its cost is paid only when needed.
	 */
	private LmdbNativeStrategySelection<T> openTerminalFallback() throws IOException {
		if (terminalFallback == null || forcedTag != null) {
			return null;
		}
		final LmdbNativeStrategyProposal<T> fallback = terminalFallback.propose();
		if (fallback == null) {
			return null;
		}
		startsOnSharedRow(fallback);
		try {
			final LmdbNativeStrategySelection<T> selection = openLegacy(fallback);
			if (selection == null) {
				fallback.close();
				return null;
			}
			winningTag = fallback.tag;
			winningWork = fallback.work.known() ? fallback.work.high() : Double.NaN;
			logSelected(explainTarget, decisionId, forcedDecisionPoint, fallback.tag,
					"terminal-fallback", "all ordinary candidates declined or were censored");
			releaseAfterOpen(fallback, "terminal fallback", selection.value(), selection.observation());
			return selection;
		} catch (IOException | RuntimeException | Error failure) {
			try {
				fallback.close();
			} catch (RuntimeException | Error closeFailure) {
				failure.addSuppressed(closeFailure);
			}
			throw failure;
		}
	}

	/**
	 * Gives the action its own attempt states. settled receives the failure and whether a value
	 * came back; if it returns a different throwable, any produced value is discarded and that
	 * throwable is thrown, overriding both a normal return and the original exception.
	 */
	private LmdbNativeStrategySelection<T> withAttemptStates(final AttemptAction<T> action)
			throws IOException {
		final LmdbNativeProbeDeadline.AttemptStates states =
				LmdbNativeProbeDeadline.ownAttemptStates();
		LmdbNativeStrategySelection<T> result = null;
		Throwable failure = null;
		try {
			result = action.run();
			return result;
		} catch (final IOException | RuntimeException | Error exception) {
			failure = exception;
			throw exception;
		} catch (final Exception exception) {
			// Checked exceptions other than IOException are wrapped, so callers see only
			// IOException or unchecked failures.
			final IOException wrapped = new IOException("native attempt failed", exception);
			failure = wrapped;
			throw wrapped;
		} finally {
			final Throwable retained = states.settled(failure, result != null);
			if (retained != failure) {
				if (result != null) {
					discardUnpublished(result.value(), retained);
				}
				NativeContextClosingIteration.throwFailure(retained);
			}
		}
	}

	/** Produces the hedge backup under its own attempt states and, when diagnostics are on, its own decline capture. */
	private T produceBackupWithAttemptStates(final LmdbNativeHedgeSupport.ShadowContext shadow,
			final String tag, final LmdbNativeCostObservation observation,
			final LmdbNativeProbeDeadline deadline) throws Exception {
		final LmdbNativeProbeDeadline.AttemptStates states =
				LmdbNativeProbeDeadline.ownAttemptStates();
		final NativeStrategyDecisionEvent.Attempt diagnostic = diagnosticEnabled
				? diagnosticAttempt(tag) : null;
		if (diagnostic != null) {
			observation.diagnostics(diagnostic);
		}
		final java.util.Map<String, String> declines = diagnostic == null ? null : new java.util.HashMap<>();
		final java.util.Map<String, String> previous = diagnostic == null ? null
				: LmdbNativeAttemptMetrics.installDeclineCapture(declines);
		T produced = null;
		Throwable failure = null;
		try (LmdbNativeProbeDeadline.Scope ignored = LmdbNativeProbeDeadline.enter(deadline)) {
			produced = hedgeSupport.produceBackup(shadow, tag, observation);
			if (diagnostic != null) {
				// Decline reasons are looked up by base tag, the same key openers record under.
				final String reason = declines.get(LmdbNativeStrategyPreference.baseTag(tag));
				diagnostic.opened(produced == null ? "DECLINED" : "OPEN_RETURNED",
						produced == null && reason == null ? "backup opener returned null" : reason,
						null);
			}
			return produced;
		} catch (final Exception | Error exception) {
			if (diagnostic != null) {
				// Diagnostic status separates deadline expiry, query cancellation and other
				// failures.
				diagnostic.opened(exception instanceof LmdbNativeProbeDeadlineExceeded ? "PROBE_EXPIRED"
						: exception instanceof KernelQueryCancelledException ? "CANCELLED" : "FAILED",
						declines.get(LmdbNativeStrategyPreference.baseTag(tag)), exception);
			}
			failure = exception;
			throw exception;
		} finally {
			try {
				Throwable retained = states.settled(failure, false);
				// When settling replaces the outcome, an already produced backup is discarded
				// through the hedge support, with discard failures folded into the thrown one.
				if (retained != failure) {
					final T unpublished = produced;
					if (unpublished != null) {
						retained = KernelRuntime.closeResource(
								() -> hedgeSupport.discard(unpublished), retained);
					}
					NativeContextClosingIteration.throwFailure(retained);
				}
			} finally {
				if (diagnostic != null) {
					// The outer capture comes back first, then gets this backup's declines merged
					// in, so reasons are not lost to the caller.
					LmdbNativeAttemptMetrics.installDeclineCapture(previous);
					if (previous != null) {
						previous.putAll(declines);
					}
				}
			}
		}
	}

	/**
	 * Runs the guarded primary while a watchdog may launch the backup on a shadow context; the first arm to commit
	 * wins. Without backup capacity the primary runs alone.
	 */
	private LmdbNativeStrategySelection<T> executeGuarded(
			final LmdbNativeAdaptiveArbitration.DispatchPlan.Guarded<T> plan,
			final int winnerIndex, final int backupIndex) throws IOException {
		return withAttemptStates(() -> executeGuardedOwned(plan, winnerIndex, backupIndex));
	}

	/**
	 * A parallel guard needs hedge support that accepts the backup tag, a hedge permit, a pool
	 * task reservation and a shadow context. Each missing piece releases what was already acquired
	 * and falls back to running the primary alone.
	 */
	private LmdbNativeStrategySelection<T> executeGuardedOwned(
			final LmdbNativeAdaptiveArbitration.DispatchPlan.Guarded<T> plan,
			final int winnerIndex, final int backupIndex) throws IOException {
		// Captured on the calling thread so the backup task can activate the same query execution
		// context on a pool thread.
		final NativeExecutionContext.WorkerContext replayContext =
				NativeExecutionContext.captureWorkerContext();
		final LmdbNativeAdaptiveArbitration.DispatchPlan.Normal<T> normalPlan = plan.normal();
		final LmdbNativeStrategyProposal<T> chosen = candidates.get(winnerIndex);
		final String backupTag = backupIndex >= 0 && backupIndex < candidates.size()
				? candidates.get(backupIndex).tag : null;
		boolean parallel = hedgeSupport != null && backupTag != null
				&& hedgeSupport.supportsTag(backupTag) && LmdbNativeHedgePermits.tryAcquire(hedgeConfig);
		LmdbNativeParallelPipelines.TaskReservation taskReservation = null;
		LmdbNativeHedgeSupport.ShadowContext shadow = null;
		if (parallel) {
			taskReservation = LmdbNativeParallelPipelines.tryReserveTasks(false, 1);
			if (taskReservation == null) {
				LmdbNativeHedgePermits.release(hedgeConfig);
				parallel = false;
			}
		}
		if (parallel) {
			try {
				shadow = hedgeSupport.openShadowContext();
			} catch (final IOException unavailable) {
				shadow = null;
			}
			if (shadow == null) {
				taskReservation.close();
				LmdbNativeHedgePermits.release(hedgeConfig);
				parallel = false;
			}
		}
		if (!parallel) {
			return executeGuardedDegraded(plan, winnerIndex);
		}
		final LmdbNativeProbeScheduler scheduler = adaptiveModel.store().probeScheduler();
		final LmdbNativeSafetyLedger ledger = adaptiveModel.store().safetyLedger();
		final LmdbNativeRegimeKey regime = adaptiveModel.currentRegime();
		final long epoch = adaptiveModel.store().regimeTracker().epoch();
		final LmdbNativePhysicalVariantKey winnerKey = normalPlan.candidate().estimate().variantKey();

		// The race object coordinates which arm commits; both deadlines can be tripped by it,
		// letting the winning arm stop the other.
		final LmdbNativeHedgeRace race = new LmdbNativeHedgeRace();
		final LmdbNativeProbeDeadline primaryDeadline = LmdbNativeProbeDeadline.trippableOnly();
		final LmdbNativeProbeDeadline backupDeadline = LmdbNativeProbeDeadline.trippableOnly();
		race.primaryDeadline(primaryDeadline);
		race.backupDeadline(backupDeadline);
		final java.util.concurrent.CountDownLatch go = new java.util.concurrent.CountDownLatch(1);
		final java.util.concurrent.atomic.AtomicReference<T> backupValue =
				new java.util.concurrent.atomic.AtomicReference<>();
		final java.util.concurrent.CountDownLatch backupSettled = new java.util.concurrent.CountDownLatch(1);
		final LmdbNativeCostObservation backupObservation = new LmdbNativeCostObservation(
				plan.backup().estimate(), adaptiveModel, LmdbNativeCostObservation.Role.HEDGE_BACKUP);
		final long startedNanos = System.nanoTime();
		final LmdbNativeHedgeSupport.ShadowContext shadowForTask = shadow;
		final LmdbNativeParallelPipelines.TaskReservation reservationForTask = taskReservation;
		// Backup task: waits for the watchdog, reserves guard budget from the safety ledger,
		// produces the backup on the shadow context and tries to commit it.
		final Runnable backupTask = () -> {
			LmdbNativeSafetyLedger.Reservation guardReservation = null;
			long launchMillis = 0L;
			try (QueryExecutionContext.Activation replayScope = replayContext.activate()) {
				// Polls the launch latch every 50 ms while only the primary runs; leaves early if
				// the primary's progress changes the race state.
				while (go.getCount() > 0L && race.state() == LmdbNativeHedgeRace.State.PRIMARY_ONLY) {
					if (go.await(50, TimeUnit.MILLISECONDS)) {
						break;
					}
				}
				// Only a race in the hedge-starting state launches the backup; otherwise the
				// backup is recorded as cancelled.
				if (race.state() != LmdbNativeHedgeRace.State.HEDGE_STARTING) {
					backupObservation.cancelled(null);
					return;
				}
				// The reservation is sized from the backup's 95th-percentile high prediction; a
				// refusal is reported to the race as pool rejection.
				guardReservation = ledger.tryReserve(LmdbNativeHedgePolicy.guardReservationNanos(
						plan.backupPrediction().high95Nanos(), probeConfig, hedgeConfig));
				if (guardReservation == null) {
					race.poolRejected();
					backupObservation.cancelled(null);
					return;
				}
				if (!race.backupLaunched()) {
					backupObservation.cancelled(null);
					guardReservation.refund();
					guardReservation = null;
					return;
				}
				launchMillis = adaptiveModel.store().nowMillis();
				logSelected(explainTarget, decisionId, forcedDecisionPoint, backupTag,
						"guard backup", "watchdog fired");
				final T produced = produceBackupWithAttemptStates(shadowForTask, backupTag, backupObservation,
						backupDeadline);
				// Charged at least 1 ms, from the store clock in milliseconds.
				final long backupElapsed = chargeNanos(elapsedNanosSince(launchMillis));
				if (produced == null) {
					backupObservation.declined();
					guardReservation.refund();
					race.backupFailed(new IllegalStateException(
							"guard backup declined on the shadow row"));
				} else if (race.tryCommit(LmdbNativeHedgeRace.Arm.BACKUP)) {
					// The primary may have competed during the measured interval, so the evidence is marked
					// contended and the charge covers interference plus the cancel bound.
					backupObservation.markContended(hedgeConfig.evidenceWeight());
					backupObservation.exhausted();
					backupValue.set(produced);
					// Example: interference fraction 0.25 and 10 ms elapsed charge 5 ms plus the
					// cancel bound.
					guardReservation.commit((long) (2d * hedgeConfig.interferenceFraction() * backupElapsed)
							+ probeConfig.cancelBoundNanos());
				} else {
					backupObservation.cancelled(null);
					hedgeSupport.discard(produced);
					// A backup that lost the commit is discarded and charged its full time plus
					// interference: 10 ms at fraction 0.25 charges 15 ms.
					guardReservation.commit((long) (backupElapsed
							* (1d + 2d * hedgeConfig.interferenceFraction())));
				}
				// Cleared after commit or refund so the finally block does not close it a second
				// time.
				guardReservation = null;
			} catch (final KernelQueryCancelledException cancelled) {
				backupObservation.cancelled(cancelled);
				race.backupFailed(cancelled);
			} catch (final LmdbNativeProbeDeadlineExceeded | KernelCancelledException tripped) {
				backupObservation.cancelled(tripped);
			} catch (final Throwable failure) {
				backupObservation.failed(failure);
				race.backupFailed(failure);
			} finally {
				// Nested finally blocks release shadow, task reservation and permit, count down
				// the settled latch and tell the race the backup exited, even if an earlier
				// release throws.
				try {
					if (guardReservation != null) {
						guardReservation.close();
					}
				} finally {
					try {
						shadowForTask.close();
					} finally {
						reservationForTask.close();
						LmdbNativeHedgePermits.release(hedgeConfig);
						backupSettled.countDown();
						race.backupExited();
					}
				}
			}
		};
		try {
			LmdbNativeParallelPipelines.pool().submit(backupTask);
		} catch (final RejectedExecutionException saturated) {
			shadow.close();
			taskReservation.close();
			LmdbNativeHedgePermits.release(hedgeConfig);
			return executeGuardedDegraded(plan, winnerIndex);
		}
		// After the guard trigger the watchdog opens the launch latch and the backup task
		// proceeds.
		race.armWatchdog(plan.triggerNanos(), go::countDown, LmdbNativeHedgeWatchdog.shared());

		final LmdbNativeCostObservation observation = new LmdbNativeCostObservation(
				normalPlan.candidate().estimate(), adaptiveModel);
		T value = null;
		boolean tripped = false;
		try (LmdbNativeProbeDeadline.Scope scope = LmdbNativeProbeDeadline.enter(primaryDeadline)) {
			try {
				value = normalPlan.candidate().opener().open(observation);
			} catch (final KernelQueryCancelledException cancelled) {
				throw cancelled;
			} catch (final LmdbNativeProbeDeadlineExceeded | KernelCancelledException displaced) {
				tripped = true;
			} catch (final Exception | Error failure) {
				observation.failed(failure);
				// When the race lets the backup take over after the primary failed, the backup may
				// still win; otherwise the failure is rethrown.
				if (race.primaryFailed(failure)) {
					final LmdbNativeStrategySelection<T> adopted = awaitAndAdoptBackup(race,
							backupValue, backupSettled, backupObservation,
							plan.backupPrediction().high99Nanos(), winnerIndex, backupIndex, plan,
							normalPlan.reason(), "GUARD_BACKUP_WON",
							plan.backup().estimate().variantKey().strategyFamily(),
							"guard-backup-won");
					if (adopted != null) {
						return adopted;
					}
				}
				// A failure recorded for both arms takes priority over the primary's own failure.
				Throwable propagate = race.propagateBothFailed();
				if (propagate == null) {
					propagate = failure;
				}
				if (propagate instanceof Error error) {
					throw error;
				}
				if (propagate instanceof RuntimeException runtime) {
					throw runtime;
				}
				if (propagate instanceof IOException io) {
					throw io;
				}
				throw new IOException("guarded winner failed", propagate);
			}
		}
		// The primary is used only if it also wins the commit; losing means the backup committed
		// first.
		if (!tripped && value != null) {
			if (race.tryCommit(LmdbNativeHedgeRace.Arm.PRIMARY)) {
				if (race.backupEverStarted()) {
					observation.markContended(hedgeConfig.evidenceWeight());
				}
				adaptiveModel.store().safetyLedger().noteNormalDecision();
				winningTag = chosen.tag;
				winningWork = chosen.work.known() ? chosen.work.high() : Double.NaN;
				candidates.remove(winnerIndex);
				releaseAfterOpen(chosen, normalPlan.reason(), value, observation);
				recordAdaptiveDecision(chosen, new AdaptiveDecision<>(winnerIndex, plan, backupIndex,
						normalPlan.reason()), race.backupEverStarted() ? "GUARD_PRIMARY_WON" : null);
				return new LmdbNativeStrategySelection<>(value, observation);
			}
			// A primary that lost the commit is recorded as contended and exhausted, then handled
			// like a timeout so the committed backup is adopted.
			observation.markContended(hedgeConfig.evidenceWeight());
			observation.exhausted();
			tripped = true;
		}
		if (tripped) {
			final long elapsed = System.nanoTime() - startedNanos;
			// The censor bound is at least 1 ns and is derived from the trigger and the elapsed
			// time by the hedge policy.
			final long bound = Math.max(1L, LmdbNativeHedgePolicy.censorBoundNanos(plan.triggerNanos(),
					elapsed, hedgeConfig));
			observation.budgetCensored(bound);
			final LmdbNativeAdaptiveCostModel.CensorResult censor = observation.censorResult();
			// A severe miss quarantines the primary's variant for the regime and epoch captured
			// before the race.
			if (censor != null && censor.severeMiss()) {
				scheduler.quarantine(winnerKey, regime, epoch);
			}
			final LmdbNativeStrategySelection<T> adopted = awaitAndAdoptBackup(race,
					backupValue, backupSettled, backupObservation,
					plan.backupPrediction().high99Nanos(), winnerIndex, backupIndex, plan,
					normalPlan.reason(), "GUARD_BACKUP_WON",
					plan.backup().estimate().variantKey().strategyFamily(),
					"guard-backup-won");
			if (adopted != null) {
				return adopted;
			}
			// With no backup to adopt, the primary is dropped and dispatch re-ranks the rest.
			candidates.remove(winnerIndex);
			chosen.close();
			return null;
		}
		// The primary returned null: aborting the race keeps a pending backup from launching, and
		// the candidate counts as declined.
		race.abort();
		observation.declined();
		candidates.remove(winnerIndex);
		chosen.close();
		return null;
	}

	/**
	 * Runs the guarded primary alone, with the guard trigger as its deadline; expiry censors the observation and is
	 * recorded as a serial guard timeout.
	 */
	private LmdbNativeStrategySelection<T> executeGuardedDegraded(
			final LmdbNativeAdaptiveArbitration.DispatchPlan.Guarded<T> plan, final int winnerIndex)
			throws IOException {
		return withAttemptStates(() -> executeGuardedDegradedOwned(plan, winnerIndex));
	}

	/**
	 * Runs the primary with a deadline at start plus trigger; expiry and late returns count as
	 * timeouts, null as a decline.
	 */
	private LmdbNativeStrategySelection<T> executeGuardedDegradedOwned(
			final LmdbNativeAdaptiveArbitration.DispatchPlan.Guarded<T> plan, final int winnerIndex)
			throws IOException {
		final LmdbNativeAdaptiveArbitration.DispatchPlan.Normal<T> normalPlan = plan.normal();
		final LmdbNativeStrategyProposal<T> chosen = candidates.get(winnerIndex);
		final LmdbNativeCostObservation observation = new LmdbNativeCostObservation(
				normalPlan.candidate().estimate(), adaptiveModel);
		final long start = System.nanoTime();
		T value = null;
		boolean timedOut = false;
		try (LmdbNativeProbeDeadline.Scope scope =
				LmdbNativeProbeDeadline.enter(start + plan.triggerNanos())) {
			try {
				value = normalPlan.candidate().opener().open(observation);
			} catch (final KernelQueryCancelledException cancelled) {
				throw cancelled;
			} catch (final LmdbNativeProbeDeadlineExceeded | KernelCancelledException expired) {
				timedOut = true;
			} catch (final Exception | Error failure) {
				observation.failed(failure);
				if (failure instanceof Error error) {
					throw error;
				}
				if (failure instanceof RuntimeException runtime) {
					throw runtime;
				}
				if (failure instanceof IOException io) {
					throw io;
				}
				throw new IOException("guarded winner failed", failure);
			}
			// An opener that returned without throwing after the deadline passed still counts as
			// timed out.
			if (!timedOut && scope.deadline().expired()) {
				timedOut = true;
			}
		}
		if (!timedOut && value != null) {
			adaptiveModel.store().safetyLedger().noteNormalDecision();
			winningTag = chosen.tag;
			winningWork = chosen.work.known() ? chosen.work.high() : Double.NaN;
			candidates.remove(winnerIndex);
			releaseAfterOpen(chosen, normalPlan.reason(), value, observation);
			recordAdaptiveDecision(chosen, new AdaptiveDecision<>(winnerIndex, plan, -1,
					normalPlan.reason()), null);
			return new LmdbNativeStrategySelection<>(value, observation);
		}
		if (timedOut) {
			// The observation is censored at the full trigger duration, meaning the true cost is
			// at least that.
			observation.budgetCensored(plan.triggerNanos());
			final LmdbNativeAdaptiveCostModel.CensorResult censor = observation.censorResult();
			if (censor != null && censor.severeMiss()) {
				scheduler().quarantine(normalPlan.candidate().estimate().variantKey(),
						adaptiveModel.currentRegime(), adaptiveModel.store().regimeTracker().epoch());
			}
			recordAdaptiveDecision(chosen, new AdaptiveDecision<>(winnerIndex, plan, -1,
					normalPlan.reason()), "GUARD_SERIAL_TIMEOUT");
		} else {
			observation.declined();
		}
		candidates.remove(winnerIndex);
		chosen.close();
		return null;
	}

	private LmdbNativeProbeScheduler scheduler() {
		return adaptiveModel.store().probeScheduler();
	}

	/**
	 * Hedging is offered only with hedge support installed and hedging enabled; the spare permit
	 * capacity lets the arbitration decide whether a hedge can launch.
	 */
	private LmdbNativeAdaptiveArbitration.HedgeContext hedgeContextForSite() {
		if (hedgeSupport == null || !hedgeConfig.enabled()) {
			return LmdbNativeAdaptiveArbitration.HedgeContext.disabled();
		}
		return new LmdbNativeAdaptiveArbitration.HedgeContext(hedgeConfig, true,
				LmdbNativeHedgePermits.spareCapacity(hedgeConfig));
	}

	/**
	 * Closes the trial reservation and reports the flight to the scheduler on every exit, whatever
	 * the attempt did.
	 */
	private LmdbNativeStrategySelection<T> executeHedge(
			final LmdbNativeAdaptiveArbitration.DispatchPlan.Hedge<T> plan, final int trialIndex,
			final int fallbackIndex) throws IOException {
		try {
			return executeHedgeAttempt(plan, trialIndex, fallbackIndex);
		} finally {
			plan.probe().reservation().close();
			adaptiveModel.store().probeScheduler().probeAbandoned(plan.probe().flight());
		}
	}

	private LmdbNativeStrategySelection<T> executeHedgeAttempt(
			final LmdbNativeAdaptiveArbitration.DispatchPlan.Hedge<T> plan, final int trialIndex,
			final int fallbackIndex) throws IOException {
		return withAttemptStates(() -> executeHedgeOwned(plan, trialIndex, fallbackIndex));
	}

	/**
	 * A hedged trial runs the trial under a probe deadline while the fallback may start on a
	 * shadow context after the launch delay. Without support, a permit, a task reservation, a
	 * shadow or pool room, it runs as a plain trial.
	 */
	private LmdbNativeStrategySelection<T> executeHedgeOwned(
			final LmdbNativeAdaptiveArbitration.DispatchPlan.Hedge<T> plan, final int trialIndex,
			final int fallbackIndex) throws IOException {
		final NativeExecutionContext.WorkerContext replayContext =
				NativeExecutionContext.captureWorkerContext();
		final LmdbNativeAdaptiveArbitration.DispatchPlan.Probe<T> probe = plan.probe();
		final String fallbackTag = fallbackIndex >= 0 ? candidates.get(fallbackIndex).tag : null;
		if (hedgeSupport == null || fallbackTag == null || !hedgeSupport.supportsTag(fallbackTag)) {
			return executeProbe(probe, trialIndex);
		}
		if (!LmdbNativeHedgePermits.tryAcquire(hedgeConfig)) {
			return executeProbe(probe, trialIndex);
		}
		final LmdbNativeParallelPipelines.TaskReservation taskReservation =
				LmdbNativeParallelPipelines.tryReserveTasks(false, 1);
		if (taskReservation == null) {
			LmdbNativeHedgePermits.release(hedgeConfig);
			return executeProbe(probe, trialIndex);
		}
		LmdbNativeHedgeSupport.ShadowContext shadow;
		try {
			shadow = hedgeSupport.openShadowContext();
		} catch (final IOException unavailable) {
			shadow = null;
		}
		if (shadow == null) {
			taskReservation.close();
			LmdbNativeHedgePermits.release(hedgeConfig);
			return executeProbe(probe, trialIndex);
		}
		final LmdbNativeStrategyProposal<T> trial = candidates.get(trialIndex);
		final LmdbNativePhysicalVariantKey trialKey = probe.trial().estimate().variantKey();
		final LmdbNativeProbeScheduler scheduler = adaptiveModel.store().probeScheduler();

		// The primary deadline is attached later, from the trial's own deadline scope, so the race
		// can trip the trial.
		final LmdbNativeHedgeRace race = new LmdbNativeHedgeRace();
		final LmdbNativeProbeDeadline backupDeadline = LmdbNativeProbeDeadline.trippableOnly();
		race.backupDeadline(backupDeadline);
		final java.util.concurrent.CountDownLatch go = new java.util.concurrent.CountDownLatch(1);
		final java.util.concurrent.atomic.AtomicReference<T> backupValue =
				new java.util.concurrent.atomic.AtomicReference<>();
		final java.util.concurrent.CountDownLatch backupSettled = new java.util.concurrent.CountDownLatch(1);
		final LmdbNativeCostObservation backupObservation = new LmdbNativeCostObservation(
				probe.fallback().estimate(), adaptiveModel, LmdbNativeCostObservation.Role.HEDGE_BACKUP);
		final LmdbNativeHedgeSupport.ShadowContext shadowForTask = shadow;
		final LmdbNativeParallelPipelines.TaskReservation reservationForTask = taskReservation;
		// Same launch, produce and commit steps as the guarded backup, but without a safety-ledger
		// reservation; the trial's reservation carries the charge.
		final Runnable backupTask = () -> {
			try (QueryExecutionContext.Activation replayScope = replayContext.activate()) {
				while (go.getCount() > 0L && race.state() == LmdbNativeHedgeRace.State.PRIMARY_ONLY) {
					if (go.await(50, TimeUnit.MILLISECONDS)) {
						break;
					}
				}
				if (!race.backupLaunched()) {
					backupObservation.cancelled(null);
					return;
				}
				logSelected(explainTarget, decisionId, forcedDecisionPoint, fallbackTag,
						"hedge backup", "hedge launched");
				final T produced = produceBackupWithAttemptStates(shadowForTask, fallbackTag,
						backupObservation, backupDeadline);
				if (produced == null) {
					backupObservation.declined();
					race.backupFailed(new IllegalStateException(
							"hedge backup declined on the shadow row"));
				} else if (race.tryCommit(LmdbNativeHedgeRace.Arm.BACKUP)) {
					backupObservation.markContended(hedgeConfig.evidenceWeight());
					backupObservation.exhausted();
					backupValue.set(produced);
				} else {
					backupObservation.cancelled(null);
					hedgeSupport.discard(produced);
				}
			} catch (final KernelQueryCancelledException cancelled) {
				backupObservation.cancelled(cancelled);
				race.backupFailed(cancelled);
			} catch (final LmdbNativeProbeDeadlineExceeded | KernelCancelledException tripped) {
				backupObservation.cancelled(tripped);
			} catch (final Throwable failure) {
				backupObservation.failed(failure);
				race.backupFailed(failure);
			} finally {
				try {
					shadowForTask.close();
				} finally {
					reservationForTask.close();
					LmdbNativeHedgePermits.release(hedgeConfig);
					backupSettled.countDown();
					race.backupExited();
				}
			}
		};
		try {
			LmdbNativeParallelPipelines.pool().submit(backupTask);
		} catch (final RejectedExecutionException saturated) {
			shadow.close();
			taskReservation.close();
			LmdbNativeHedgePermits.release(hedgeConfig);
			return executeProbe(probe, trialIndex);
		}
		// A zero delay fires the watchdog at once instead of scheduling it with the shared
		// watchdog.
		final long delay = plan.launchDelayNanos();
		race.armWatchdog(delay, go::countDown, delay > 0L ? LmdbNativeHedgeWatchdog.shared() : null);
		if (delay == 0L) {
			// No launch delay: fire the watchdog now instead of scheduling it.
			race.fireWatchdog();
		}

		final long startedMillis = adaptiveModel.store().nowMillis();
		// Deadline in System.nanoTime terms; the store clock in milliseconds is used separately
		// for charges.
		final long deadlineNanoTime = System.nanoTime() + probe.deadlineNanos();
		final LmdbNativeCostObservation observation = new LmdbNativeCostObservation(
				probe.trial().estimate(), adaptiveModel, LmdbNativeCostObservation.Role.PROBE);
		boolean timedOut = false;
		boolean capacityExceeded = false;
		T value = null;
		try (LmdbNativeProbeDeadline.Scope scope =
				LmdbNativeProbeDeadline.enter(deadlineNanoTime)) {
			race.primaryDeadline(scope.deadline());
			try {
				value = probe.trial().opener().open(observation);
				if (value != null) {
					// The trial result is drained up to the configured buffer rows so the trial's
					// cost is measured before anything is published.
					value = probeHarness.drainBounded(value, observation, probeConfig.bufferRows());
				}
			} catch (final KernelQueryCancelledException cancelled) {
				throw cancelled;
			} catch (final LmdbNativeProbeDeadlineExceeded | KernelCancelledException expired) {
				timedOut = true;
			} catch (final IOException | RuntimeException | Error failure) {
				return hedgeTrialFailed(plan, trialIndex, fallbackIndex, race, backupValue,
						backupSettled, backupObservation, observation, failure, startedMillis,
						scheduler, trialKey);
			} catch (final Exception failure) {
				return hedgeTrialFailed(plan, trialIndex, fallbackIndex, race, backupValue,
						backupSettled, backupObservation, observation,
						new IOException("probe trial opener failed", failure), startedMillis,
						scheduler, trialKey);
			}
			if (!timedOut && scope.deadline().expired()) {
				timedOut = true;
			}
			if (!timedOut && value != null) {
				if (race.tryCommit(LmdbNativeHedgeRace.Arm.PRIMARY)) {
					if (race.backupEverStarted()) {
						observation.markContended(hedgeConfig.evidenceWeight());
					}
					observation.exhausted();
					final long elapsed = elapsedNanosSince(startedMillis);
					// Charged the trial time plus interference while the backup overlapped it.
					probe.reservation().commit(hedgedCharge(elapsed, delay, race.backupEverStarted()));
					final boolean decisivelyBad =
							elapsed > probe.fallbackPrediction().expectedNanos();
					scheduler.completed(probe.flight(), decisivelyBad);
					winningTag = trial.tag;
					winningWork = trial.work.known() ? trial.work.high() : Double.NaN;
					candidates.remove(trialIndex);
					releaseLosers(trial, "probe-trial-lost");
					candidates.clear();
					trial.close();
					recordAdaptiveDecision(trial, new AdaptiveDecision<>(trialIndex, plan, -1,
							probe.reason()), "HEDGE_TRIAL_WON");
					return new LmdbNativeStrategySelection<>(value, observation);
				}
				// Trial lost the commit: its drained value is discarded and control falls through
				// to adopting the backup.
				observation.markContended(hedgeConfig.evidenceWeight());
				observation.exhausted();
				probeHarness.discard(value);
				value = null;
				timedOut = false;
			} else if (timedOut && scope.deadline().capacityTripped()) {
				capacityExceeded = true;
				observation.fallback();
				final long elapsed = elapsedNanosSince(startedMillis);
				probe.reservation().commit(hedgedCharge(elapsed, delay, race.backupEverStarted()));
				scheduler.capacityExceeded(probe.flight());
				if (value != null) {
					probeHarness.discard(value);
					value = null;
				}
			} else if (timedOut) {
				final long elapsed = elapsedNanosSince(startedMillis);
				// Time since the deadline scope began. Example: a 20 ms deadline checked 5 ms late
				// gives 25 ms, which quarantines when the overshoot factor is at most 1.25.
				final long deadlineElapsed = System.nanoTime() - deadlineNanoTime + probe.deadlineNanos();
				// The censor bound is capped at the trial deadline and never below 1 ns.
				final long bound = Math.min(probe.deadlineNanos(), Math.max(1L,
						LmdbNativeHedgePolicy.censorBoundNanos(delay, deadlineElapsed, hedgeConfig)));
				observation.budgetCensored(bound);
				final LmdbNativeAdaptiveCostModel.CensorResult censor = observation.censorResult();
				probe.reservation().commit(hedgedCharge(elapsed, delay, race.backupEverStarted()));
				if (LmdbNativeProbeScheduler.shouldQuarantine(
						deadlineElapsed >= (long) (hedgeConfig.overshootQuarantineFactor() * probe.deadlineNanos()))) {
					scheduler.quarantine(probe.flight());
				} else {
					scheduler.censored(probe.flight(), censor != null && censor.severeMiss());
				}
				if (value != null) {
					probeHarness.discard(value);
					value = null;
				}
			}
		}
		final LmdbNativeStrategySelection<T> adopted = adoptBackup(plan, trialIndex, fallbackIndex, race,
				backupValue, backupSettled, backupObservation, probe.reason());
		if (adopted != null) {
			return adopted;
		}
		// A censored or capacity-tripped trial is complete, so it is recorded and dropped; only an
		// unfinished, null-returning trial reaches the refund path.
		if (observation.isComplete()) {
			recordAdaptiveDecision(trial, new AdaptiveDecision<>(trialIndex, plan, -1,
					probe.reason()), capacityExceeded ? "PROBE_CAPACITY" : "PROBE_TIMEOUT");
			candidates.remove(trialIndex);
			trial.close();
			return null;
		}
		// Trial opener returned null: the race is aborted, the reservation refunded and the budget
		// share released, since no cost was learned.
		race.abort();
		observation.declined();
		probe.reservation().refund();
		probeBudget.release();
		scheduler.probeAbandoned(probe.flight());
		candidates.remove(trialIndex);
		trial.close();
		return null;
	}

	private long elapsedNanosSince(final long startedMillis) {
		// Store-clock milliseconds converted to nanos, with negative differences clamped to zero;
		// resolution is one millisecond.
		return TimeUnit.MILLISECONDS.toNanos(Math.max(0L, adaptiveModel.store().nowMillis() - startedMillis));
	}

	/** Ledger charge for an interval: the elapsed nanos, but at least one millisecond. */
	private static long chargeNanos(final long elapsedNanos) {
		// Example: 300 µs elapsed is charged as 1 ms.
		return Math.max(TimeUnit.MILLISECONDS.toNanos(1L), elapsedNanos);
	}

	/**
	 * Example: 12 ms elapsed, 4 ms delay, fraction 0.25 and a started backup charge 12 + 0.5 × 8 =
	 * 16 ms; without a backup only 12 ms.
	 */
	private long hedgedCharge(long elapsed, final long launchDelay, final boolean backupStarted) {
		elapsed = chargeNanos(elapsed);
		final long overlap = backupStarted ? Math.max(0L, elapsed - launchDelay) : 0L;
		return elapsed + (long) (2.0d * hedgeConfig.interferenceFraction() * overlap);
	}

	/**
	 * A failed trial is charged its elapsed time and its flight is quarantined; then the backup is
	 * adopted if the race allows, otherwise a failure is thrown.
	 */
	private LmdbNativeStrategySelection<T> hedgeTrialFailed(
			final LmdbNativeAdaptiveArbitration.DispatchPlan.Hedge<T> plan, final int trialIndex,
			final int fallbackIndex,
			final LmdbNativeHedgeRace race, final java.util.concurrent.atomic.AtomicReference<T> backupValue,
			final java.util.concurrent.CountDownLatch backupSettled,
			final LmdbNativeCostObservation backupObservation,
			final LmdbNativeCostObservation observation, final Throwable failure,
			final long startedMillis, final LmdbNativeProbeScheduler scheduler,
			final LmdbNativePhysicalVariantKey trialKey) throws IOException {
		final LmdbNativeAdaptiveArbitration.DispatchPlan.Probe<T> probe = plan.probe();
		observation.failed(failure);
		probe.reservation().commit(chargeNanos(elapsedNanosSince(startedMillis)));
		scheduler.quarantine(probe.flight());
		if (race.primaryFailed(failure)) {
			final LmdbNativeStrategySelection<T> adopted = adoptBackup(plan, trialIndex, fallbackIndex, race,
					backupValue, backupSettled, backupObservation, probe.reason());
			if (adopted != null) {
				return adopted;
			}
		}
		Throwable propagate = race.propagateBothFailed();
		if (propagate == null) {
			propagate = failure;
		}
		if (propagate instanceof Error error) {
			throw error;
		}
		if (propagate instanceof RuntimeException runtime) {
			throw runtime;
		}
		if (propagate instanceof IOException io) {
			throw io;
		}
		// Checked throwables other than IOException are wrapped so the method's contract stays
		// IOException or unchecked.
		throw new IOException("hedged trial failed", propagate);
	}

	private LmdbNativeStrategySelection<T> adoptBackup(
			final LmdbNativeAdaptiveArbitration.DispatchPlan.Hedge<T> plan, final int trialIndex,
			final int fallbackIndex, final LmdbNativeHedgeRace race,
			final java.util.concurrent.atomic.AtomicReference<T> backupValue,
			final java.util.concurrent.CountDownLatch backupSettled,
			final LmdbNativeCostObservation backupObservation,
			final String reason) {
		return awaitAndAdoptBackup(race, backupValue, backupSettled, backupObservation,
				plan.probe().fallbackPrediction().high99Nanos(), trialIndex, fallbackIndex, plan,
				reason, "HEDGE_BACKUP_WON", plan.probe().fallback().estimate().variantKey().strategyFamily(),
				"hedge-backup-won");
	}

	/**
	 * Waits for a backup that is starting or committed and adopts its value as the selection.
	 * Terminal race states return null at once; any other exit aborts the race.
	 */
	private LmdbNativeStrategySelection<T> awaitAndAdoptBackup(final LmdbNativeHedgeRace race,
			final java.util.concurrent.atomic.AtomicReference<T> backupValue,
			final java.util.concurrent.CountDownLatch backupSettled,
			final LmdbNativeCostObservation backupObservation, final double backupHigh99Nanos,
			final int loserIndex, final int backupIndex,
			final LmdbNativeAdaptiveArbitration.DispatchPlan<T> planForTelemetry,
			final String reason, final String kind, final String fallbackFamily,
			final String releaseReason) {
		// Nothing can be adopted when the backup never started and is not starting now.
		if (!race.backupEverStarted() && race.state() != LmdbNativeHedgeRace.State.HEDGE_STARTING) {
			race.abort();
			return null;
		}
		// Example: a 30 ms high99 and factor 2 give 60 ms, raised to the 100 ms floor.
		final long waitBound = (long) Math.max(backupHigh99Nanos * hedgeConfig.overshootQuarantineFactor(), 1e8);
		final long deadline = System.nanoTime() + waitBound;
		while (System.nanoTime() < deadline) {
			final LmdbNativeHedgeRace.State state = race.state();
			if (state == LmdbNativeHedgeRace.State.COMMITTED_BACKUP) {
				try {
					// The settled latch ensures the backup task finished its cleanup before its
					// value is taken.
					if (!backupSettled.await(waitBound, TimeUnit.NANOSECONDS)) {
						break;
					}
				} catch (final InterruptedException interrupted) {
					Thread.currentThread().interrupt();
					break;
				}
				final T produced = backupValue.get();
				if (produced != null) {
					final LmdbNativeStrategyProposal<T> loser = candidates.get(loserIndex);
					final LmdbNativeStrategyProposal<T> backupProposal = backupIndex >= 0
							&& backupIndex < candidates.size() ? candidates.get(backupIndex) : null;
					// If the backup's index is no longer valid, the strategy family serves as the
					// winning tag.
					winningTag = backupProposal != null ? backupProposal.tag : fallbackFamily;
					winningWork = Double.NaN;
					recordAdaptiveDecision(loser, new AdaptiveDecision<>(loserIndex, planForTelemetry,
							-1, reason), kind);
					// The produced value is adopted through the hedge support before the loser and
					// the remaining candidates are released.
					final T adopted = hedgeSupport.adopt(produced);
					candidates.remove(loserIndex);
					releaseLosers(loser, releaseReason);
					candidates.clear();
					loser.close();
					return new LmdbNativeStrategySelection<>(adopted, backupObservation);
				}
				break;
			}
			if (state == LmdbNativeHedgeRace.State.BACKUP_FAILED
					|| state == LmdbNativeHedgeRace.State.BOTH_FAILED
					|| state == LmdbNativeHedgeRace.State.CLOSED
					|| state == LmdbNativeHedgeRace.State.PRIMARY_ONLY
					|| state == LmdbNativeHedgeRace.State.COMMITTED_PRIMARY) {
				return null;
			}
			// Polls every millisecond; an interrupt restores the flag and gives up without
			// aborting the race.
			try {
				Thread.sleep(1L);
			} catch (final InterruptedException interrupted) {
				Thread.currentThread().interrupt();
				return null;
			}
		}
		race.abort();
		return null;
	}

	private LmdbNativeStrategySelection<T> executeProbe(
			final LmdbNativeAdaptiveArbitration.DispatchPlan.Probe<T> plan, final int trialIndex)
			throws IOException {
		try {
			return executeProbeAttempt(plan, trialIndex);
		} finally {
			plan.reservation().close();
			adaptiveModel.store().probeScheduler().probeAbandoned(plan.flight());
		}
	}

	private LmdbNativeStrategySelection<T> executeProbeAttempt(
			final LmdbNativeAdaptiveArbitration.DispatchPlan.Probe<T> plan, final int trialIndex)
			throws IOException {
		return withAttemptStates(() -> executeProbeOwned(plan, trialIndex));
	}

	/**
	 * Runs one bounded trial: open, drain up to the buffer rows, then complete, time out, hit
	 * capacity or decline. Only completion publishes the value.
	 */
	private LmdbNativeStrategySelection<T> executeProbeOwned(
			final LmdbNativeAdaptiveArbitration.DispatchPlan.Probe<T> plan, final int trialIndex)
			throws IOException {
		final LmdbNativeStrategyProposal<T> trial = candidates.get(trialIndex);
		plan.trial().estimate().variantKey();
		final LmdbNativeProbeScheduler scheduler = adaptiveModel.store().probeScheduler();
		final long startedMillis = adaptiveModel.store().nowMillis();
		final long deadlineNanoTime = System.nanoTime() + plan.deadlineNanos();
		final LmdbNativeCostObservation observation = new LmdbNativeCostObservation(
				plan.trial().estimate(), adaptiveModel, LmdbNativeCostObservation.Role.PROBE);
		boolean timedOut = false;
		boolean capacityExceeded = false;
		T value = null;
		try (LmdbNativeProbeDeadline.Scope scope =
				LmdbNativeProbeDeadline.enter(deadlineNanoTime)) {
			try {
				value = plan.trial().opener().open(observation);
				if (value != null) {
					value = probeHarness.drainBounded(value, observation, probeConfig.bufferRows());
				}
			} catch (final KernelQueryCancelledException cancelled) {
				observation.cancelled(cancelled);
				plan.reservation().commit(chargeNanos(elapsedNanosSince(startedMillis)));
				if (value != null) {
					try {
						probeHarness.discard(value);
					} catch (final Throwable closeFailure) {
						if (closeFailure != cancelled) {
							cancelled.addSuppressed(closeFailure);
						}
					}
				}
				throw cancelled;
			} catch (final LmdbNativeProbeDeadlineExceeded | KernelCancelledException expired) {
				timedOut = true;
			} catch (final IOException | RuntimeException | Error failure) {
				observation.failed(failure);
				plan.reservation().commit(chargeNanos(elapsedNanosSince(startedMillis)));
				scheduler.quarantine(plan.flight());
				discardUnpublished(value, failure);
				throw failure;
			} catch (final Exception failure) {
				observation.failed(failure);
				plan.reservation().commit(chargeNanos(elapsedNanosSince(startedMillis)));
				scheduler.quarantine(plan.flight());
				discardUnpublished(value, failure);
				throw new IOException("probe trial opener failed", failure);
			}
			if (!timedOut && scope.deadline().expired()) {
				timedOut = true;
			}
			// Capacity trips are deadline trips of a particular kind, so they are only checked
			// once a timeout is known.
			capacityExceeded = timedOut && scope.deadline().capacityTripped();
			if (!timedOut && value != null) {
				observation.exhausted();
				final long elapsed = elapsedNanosSince(startedMillis);
				plan.reservation().commit(chargeNanos(elapsed));
				final boolean decisivelyBad = elapsed > plan.fallbackPrediction().expectedNanos();
				scheduler.completed(plan.flight(), decisivelyBad);
				winningTag = trial.tag;
				winningWork = trial.work.known() ? trial.work.high() : Double.NaN;
				candidates.remove(trialIndex);
				// The reason contains "probe", so every remaining loser is recorded with the
				// probe-trial-lost decline.
				releaseAfterOpen(trial, "probe-trial-lost", value, observation);
				recordAdaptiveDecision(trial, new AdaptiveDecision<>(trialIndex, plan, -1,
						plan.reason()), "PROBE_COMPLETED");
				return new LmdbNativeStrategySelection<>(value, observation);
			}
		}
		if (capacityExceeded) {
			observation.fallback();
			plan.reservation().commit(chargeNanos(elapsedNanosSince(startedMillis)));
			scheduler.capacityExceeded(plan.flight());
			if (value != null) {
				probeHarness.discard(value);
			}
			recordAdaptiveDecision(trial, new AdaptiveDecision<>(trialIndex, plan, -1, plan.reason()),
					"PROBE_CAPACITY");
		} else if (timedOut) {
			// Censored at the full deadline: the trial's true cost is at least that long.
			observation.budgetCensored(plan.deadlineNanos());
			final LmdbNativeAdaptiveCostModel.CensorResult censor = observation.censorResult();
			final long elapsed = elapsedNanosSince(startedMillis);
			plan.reservation().commit(chargeNanos(elapsed));
			// A trial that overran its deadline by the quarantine factor is quarantined rather than censored.
			final long deadlineElapsed = System.nanoTime() - deadlineNanoTime + plan.deadlineNanos();
			if (LmdbNativeProbeScheduler.shouldQuarantine(
					deadlineElapsed >= (long) (hedgeConfig.overshootQuarantineFactor() * plan.deadlineNanos()))) {
				scheduler.quarantine(plan.flight());
			} else {
				scheduler.censored(plan.flight(), censor != null && censor.severeMiss());
			}
			if (value != null) {
				probeHarness.discard(value);
			}
			recordAdaptiveDecision(trial, new AdaptiveDecision<>(trialIndex, plan, -1, plan.reason()),
					"PROBE_TIMEOUT");
		} else {
			// Opener returned null: nothing was measured, so the reservation is refunded and the
			// budget share released.
			observation.declined();
			plan.reservation().refund();
			probeBudget.release();
			scheduler.probeAbandoned(plan.flight());
		}
		candidates.remove(trialIndex);
		trial.close();
		return null;
	}

	/**
	 * Checked exceptions other than IOException from the adaptive open are wrapped; IOException
	 * and unchecked ones pass through unchanged.
	 */
	private LmdbNativeStrategySelection<T> openAdaptive(
			final LmdbNativeAdaptiveArbitration.DispatchPlan.Normal<T> plan) throws IOException {
		try {
			return LmdbNativeAdaptiveArbitration.open(plan, adaptiveModel);
		} catch (final IOException e) {
			throw e;
		} catch (final RuntimeException | Error e) {
			throw e;
		} catch (final Exception e) {
			throw new IOException("adaptive strategy opener failed", e);
		}
	}

	private LmdbNativeStrategySelection<T> openLegacy(final LmdbNativeStrategyProposal<T> proposal)
			throws IOException {
		// Legacy opens carry no cost observation; under diagnostics the open still records an
		// attempt.
		final T value = diagnosticEnabled ? openAttempt(proposal, null) : proposal.open();
		return value == null ? null : new LmdbNativeStrategySelection<>(value, null);
	}

	/**
	 * Losers and the winner's proposal are closed. If any cleanup fails, the observation is marked
	 * failed, the value is discarded without being returned and the unchecked failure is rethrown.
	 */
	private void releaseAfterOpen(final LmdbNativeStrategyProposal<T> winner, final String reason,
			final T value, final LmdbNativeCostObservation observation) {
		Throwable failure = null;
		try {
			releaseLosers(winner, reason);
		} catch (final RuntimeException | Error problem) {
			failure = problem;
		} finally {
			// Cleared even when releasing losers throws, so close does not close those proposals a
			// second time.
			candidates.clear();
			try {
				winner.close();
			} catch (final RuntimeException | Error problem) {
				failure = appendFailure(failure, problem);
			}
		}
		if (failure != null) {
			if (observation != null) {
				try {
					observation.failed(failure);
				} catch (final RuntimeException | Error problem) {
					failure = appendFailure(failure, problem);
				}
			}
			discardUnpublished(value, failure);
			throwCleanup(failure);
		}
	}

	/**
	 * The probe harness discards when installed; otherwise an AutoCloseable value is closed.
	 * Discard failures are suppressed onto the given failure.
	 */
	private void discardUnpublished(final T value, final Throwable failure) {
		if (value == null) {
			return;
		}
		try {
			if (probeHarness != null) {
				probeHarness.discard(value);
			} else if (value instanceof AutoCloseable resource) {
				resource.close();
			}
		} catch (final Throwable problem) {
			appendFailure(failure, problem);
		}
	}

	/**
	 * Skips self-suppression, which Throwable.addSuppressed rejects with an exception.
	 */
	private static Throwable appendFailure(final Throwable first, final Throwable next) {
		if (first == null) {
			return next;
		}
		if (first != next) {
			first.addSuppressed(next);
		}
		return first;
	}

	/**
	 * Null and checked throwables are ignored; only unchecked ones are rethrown.
	 */
	private static void throwCleanup(final Throwable failure) {
		if (failure instanceof RuntimeException problem) {
			throw problem;
		}
		if (failure instanceof Error problem) {
			throw problem;
		}
	}

	/**
	 * Every proposal is closed even when earlier ones fail; the first failure is thrown with the
	 * rest suppressed.
	 */
	private static void closeAll(final List<? extends LmdbNativeStrategyProposal<?>> proposals) {
		Throwable failure = null;
		for (final LmdbNativeStrategyProposal<?> candidate : proposals) {
			try {
				candidate.close();
			} catch (final RuntimeException | Error problem) {
				failure = appendFailure(failure, problem);
			}
		}
		throwCleanup(failure);
	}

	/** Records a decline for and closes every remaining candidate, rethrowing the first failure afterwards. */
	private void releaseLosers(final LmdbNativeStrategyProposal<T> winner, final String reason) {
		final String adaptiveReason = reason == null ? null
				: reason.contains("probe") ? "probe-trial-lost"
				: reason.contains("displacement") ? "adaptive-higher-cost" : "outranked";
		Throwable failure = null;
		for (final LmdbNativeStrategyProposal<T> loser : candidates) {
			try {
				if (LmdbNativeExplain.recordsExecutionPaths(explainTarget)) {
					LmdbNativeAttemptMetrics.recordDecline(explainTarget, loser.tag,
							adaptiveReason != null ? adaptiveReason
									: winner.work.known() && loser.work.known() ? "higher-cost" : "outranked");
				}
			} catch (final RuntimeException | Error problem) {
				failure = appendFailure(failure, problem);
			}
			try {
				loser.close();
			} catch (final RuntimeException | Error problem) {
				failure = appendFailure(failure, problem);
			}
		}
		throwCleanup(failure);
	}

	/**
	 * Renders semicolon-separated key=value pairs; only plain and trial plans add prediction
	 * fields, and trials also add deadline, reservation and regime.
	 */
	private void recordAdaptiveDecision(final LmdbNativeStrategyProposal<T> winner,
			final AdaptiveDecision<T> decision, final String probeKind) {
		if (decision == null || !LmdbNativeExplain.recordsExecutionPaths(explainTarget)) {
			return;
		}
		final StringBuilder rendered = new StringBuilder("winner=").append(winner.tag)
				.append(";reason=").append(decision.reason)
				.append(";kind=").append(probeKind != null ? probeKind : "NORMAL");
		LmdbNativeCostPrediction prediction = null;
		if (decision.plan instanceof LmdbNativeAdaptiveArbitration.DispatchPlan.Normal<T> normal) {
			prediction = normal.prediction();
		} else if (decision.plan instanceof LmdbNativeAdaptiveArbitration.DispatchPlan.Probe<T> probe) {
			prediction = probe.trialPrediction();
			rendered.append(";deadlineNanos=").append(probe.deadlineNanos())
					.append(";reservedNanos=").append(probe.reservation().reservedNanos())
					.append(";regime=").append(probe.regime());
		}
		if (prediction != null) {
			rendered.append(";expectedNanos=").append(prediction.expectedNanos())
					.append(";low95Nanos=").append(prediction.low95Nanos())
					.append(";high95Nanos=").append(prediction.high95Nanos())
					.append(";evidence=").append(prediction.evidenceCount())
					.append(";source=").append(prediction.evidenceSource());
		}
		LmdbNativeExplain.recordAdaptiveCostDecision(explainTarget, rendered.toString());
	}

	private void recordProposalCosts() {
		// Costs are recorded only when there are at least two candidates to compare.
		if (candidates.size() < 2 || !LmdbNativeExplain.recordsExecutionPaths(explainTarget)) {
			return;
		}
		final StringBuilder sb = new StringBuilder();
		for (final LmdbNativeStrategyProposal<T> candidate : candidates) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(candidate.tag).append('=').append(candidate.estCost);
		}
		LmdbNativeExplain.recordStrategyProposalCosts(explainTarget, sb.toString());
	}

	/**
	 * Builds one diagnostic round: a decision event plus a record for each inventory proposal,
	 * each captured decline not offered and a missing forced strategy.
	 */
	private void recordDiagnosticDecision(final AdaptiveDecision<T> decision, final String mode) {
		final DiagnosticQuotes<T> quotes = decision.quotes();
		final LmdbNativeAdaptiveCostModel.PricingBatch batch =
				quotes == null ? null : quotes.batch();
		if (diagnosticOwner == null) {
			// The owner is created once; later rounds of the same selection reuse it.
			diagnosticOwner = NativeStrategyDecisionEvent.Owner.of(diagnosticCancellation,
					diagnosticBoundaryId, diagnosticPoint == null ? forcedDecisionPoint : diagnosticPoint);
		}
		diagnosticDecision = new NativeStrategyDecisionEvent.Decision(diagnosticOwner, decisionId,
				++diagnosticRound, forcedTag, forcedMandatory, mode, decision.reason(),
				batch == null ? null : batch.regime(), batch == null ? -1L : batch.epoch(),
				batch == null ? -1L : batch.nowMillis());
		final java.util.Map<String, NativeStrategyDecisionEvent.Candidate> records = new java.util.HashMap<>();
		for (final LmdbNativeStrategyProposal<T> proposal : diagnosticInventory) {
			final int index = candidates.indexOf(proposal);
			final int quoteIndex = quotes == null ? -1 : quotes.proposals().indexOf(proposal);
			final LmdbNativeCostEstimate estimate = quoteIndex < 0 ? null : quotes.estimates().get(quoteIndex);
			final LmdbNativeCostPrediction prediction = quoteIndex < 0 ? null
					: batch.predictions().get(quoteIndex);
			final String proof = index < 0 ? null : proposal.physicalDominanceProof(candidates);
			final boolean forcedOut = forcedTag != null && !forcedTag.equals(
					LmdbNativeStrategyPreference.baseTag(proposal.tag));
			// Status checks run in order: forced out, already declined, selected, physically
			// dominated, banded out with no exact completions, else eligible.
			final String status = forcedOut ? "FORCED_OUT"
					: index < 0 ? "PREVIOUSLY_DECLINED"
					: index == decision.index() ? "SELECTED"
					: proof != null ? "PHYSICALLY_DOMINATED"
					: quotes != null && isColdStaticallyDominated(
							candidates, quotes.comparisonCosts(), index)
							&& prediction.exactCompletedCount() == 0L ? "COLD_STATIC_DOMINATED"
					: "ELIGIBLE";
			final String decline = forcedDeclineCapture == null ? null
					: forcedDeclineCapture.get(LmdbNativeStrategyPreference.baseTag(proposal.tag));
			final NativeStrategyDecisionEvent.Candidate record = new NativeStrategyDecisionEvent.Candidate(
					proposal.tag, estimate == null ? null : estimate.variantKey(),
					proposal.effectiveWork(sliceRows), prediction, true, status,
					proof != null ? proof : forcedOut ? "another strategy was forced" : decline);
			records.put(proposal.tag, record);
			diagnosticDecision.candidate(record);
		}
		// Declines captured for strategies never offered are listed as DECLINED with their reason.
		if (forcedDeclineCapture != null) {
			for (final java.util.Map.Entry<String, String> decline : forcedDeclineCapture.entrySet()) {
				final boolean offered = diagnosticInventory.stream().anyMatch(
						proposal -> decline.getKey().equals(LmdbNativeStrategyPreference.baseTag(proposal.tag)));
				if (!offered) {
					final NativeStrategyDecisionEvent.Candidate absent =
							new NativeStrategyDecisionEvent.Candidate(decline.getKey(), null, null, null,
							false, "DECLINED", decline.getValue());
					records.put(decline.getKey(), absent);
					diagnosticDecision.candidate(absent);
				}
			}
		}
		// A forced strategy missing from all records is listed as NOT_OFFERED.
		if (forcedTag != null && records.keySet().stream().noneMatch(
				tag -> forcedTag.equals(LmdbNativeStrategyPreference.baseTag(tag)))) {
			final NativeStrategyDecisionEvent.Candidate absent =
					new NativeStrategyDecisionEvent.Candidate(forcedTag, null, null, null, false,
					"NOT_OFFERED", "structural precondition was not met");
			records.put(forcedTag, absent);
			diagnosticDecision.candidate(absent);
		}
		diagnosticCandidates = java.util.Map.copyOf(records);
	}

	/**
	 * Looks up the latest round's record; an unknown tag after a decision becomes a terminal
	 * fallback record, and before any decision no attempt is recorded.
	 */
	private NativeStrategyDecisionEvent.Attempt diagnosticAttempt(final String tag) {
		NativeStrategyDecisionEvent.Candidate candidate =
				diagnosticCandidates == null ? null : diagnosticCandidates.get(tag);
		if (candidate == null && diagnosticDecision != null) {
			candidate = new NativeStrategyDecisionEvent.Candidate(tag, null, null, null, true,
					"TERMINAL_FALLBACK", "all ordinary candidates declined or were censored");
		}
		return candidate == null ? null : diagnosticDecision.attempt(candidate);
	}

	/**
	 * Each attempt gets its own decline capture, so its reason comes from this open alone; the
	 * captured declines are then merged into the outer capture.
	 */
	private T openAttempt(final LmdbNativeStrategyProposal<T> proposal,
			final LmdbNativeCostObservation observation) throws IOException {
		final NativeStrategyDecisionEvent.Attempt attempt = diagnosticAttempt(proposal.tag);
		if (attempt == null) {
			return proposal.open();
		}
		if (observation != null) {
			observation.diagnostics(attempt);
		}
		final java.util.Map<String, String> declines = new java.util.HashMap<>();
		final java.util.Map<String, String> previous = LmdbNativeAttemptMetrics.installDeclineCapture(declines);
		try {
			final T value = proposal.open();
			final String reason = declines.get(LmdbNativeStrategyPreference.baseTag(proposal.tag));
			attempt.opened(value == null ? "DECLINED" : "OPEN_RETURNED",
					value == null && reason == null ? "opener returned null" : reason, null);
			return value;
		} catch (final IOException | RuntimeException | Error failure) {
			final NativeCancellationToken cancellation = attempt.decision().owner().cancellation();
			// Status is PROBE_EXPIRED for deadline expiry, CANCELLED for kernel query cancellation
			// or a published cancellation, else FAILED.
			final String status = failure instanceof LmdbNativeProbeDeadlineExceeded ? "PROBE_EXPIRED"
					: failure instanceof KernelQueryCancelledException || cancellation != null && cancellation.cancellationPublished()
							? "CANCELLED" : "FAILED";
			attempt.opened(status, declines.get(LmdbNativeStrategyPreference.baseTag(proposal.tag)), failure);
			throw failure;
		} finally {
			LmdbNativeAttemptMetrics.installDeclineCapture(previous);
			if (previous != null) {
				previous.putAll(declines);
			}
		}
	}

	/** Closes every held candidate and reinstalls the decline capture that was active before this arbiter. */
	@Override
	public void close() {
		Throwable failure = null;
		try {
			for (final LmdbNativeStrategyProposal<T> candidate : candidates) {
				try {
					candidate.close();
				} catch (final RuntimeException | Error problem) {
					if (failure == null) {
						failure = problem;
					} else if (failure != problem) {
						failure.addSuppressed(problem);
					}
				}
			}
		} finally {
			candidates.clear();
			// Only a capture this arbiter installed is replaced, and clearing the fields makes a
			// second close leave the global capture alone.
			if (forcedDeclineCapture != null) {
				LmdbNativeAttemptMetrics.installDeclineCapture(previousDeclineCapture);
				forcedDeclineCapture = null;
				previousDeclineCapture = null;
			}
		}
		if (failure instanceof RuntimeException problem) {
			throw problem;
		}
		if (failure instanceof Error problem) {
			throw problem;
		}
	}

	/**
	 * Pairs a priced arbitration candidate with its position in the ranked list.
	 */
	private record AdaptiveCandidate<T>(int index, LmdbNativeAdaptiveArbitration.Candidate<T> candidate) {
	}

	/**
	 * Snapshot of one round's pricing, used to fill diagnostic records after candidates change.
	 */
	private record DiagnosticQuotes<T>(LmdbNativeAdaptiveCostModel.PricingBatch batch,
			List<LmdbNativeStrategyProposal<T>> proposals, List<LmdbNativeCostEstimate> estimates,
			LmdbNativeWork[] comparisonCosts) {
	}

	/**
	 * index is -1 when nothing was chosen and fallbackIndex is -1 when the plan has no backup; a
	 * null plan means the legacy or banded path chose.
	 */
	private record AdaptiveDecision<T>(int index,
			LmdbNativeAdaptiveArbitration.DispatchPlan<T> plan, int fallbackIndex, String reason,
			DiagnosticQuotes<T> quotes) {
		AdaptiveDecision(final int index, final LmdbNativeAdaptiveArbitration.DispatchPlan<T> plan,
				final int fallbackIndex, final String reason) {
			this(index, plan, fallbackIndex, reason, null);
		}

		private static <T> AdaptiveDecision<T> empty() {
			return new AdaptiveDecision<>(-1, null, -1, "no candidates");
		}
	}
}
