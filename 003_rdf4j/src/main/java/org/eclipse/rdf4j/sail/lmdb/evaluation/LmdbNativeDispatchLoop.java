package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;

import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ranked admission/dispatch loop shared by every native decision point: admits the registered strategies
 * against per-query context, honours a forced strategy tag (dropping the non-matching candidates), ranks the
 * survivors and opens the cheapest, retrying with the next-ranked candidate when an opener returns null (in-place
 * attempts restore their shared rollback point between tries).
 */
final class LmdbNativeDispatchLoop<C, T> {

	private static final Logger logger = LoggerFactory.getLogger(LmdbNativeDispatchLoop.class);
	/**
	 * The counter is shared by every loop in the process, so decision ids are unique across
	 * queries.
	 */
	private static final AtomicLong DECISIONS = new AtomicLong();
	private static final String BUDGET_DECLINE = "refused the query memory budget while opening";

	/** The selected candidate's opened value plus its identity and rank estimate, for observers (tests, traces). */
	record Selection<T>(T value, String id, double expectedNanos, LmdbNativeDecisionRecord record,
			LmdbNativeCostObservation observation) {
	}

	private final LmdbNativeDecisionPoint point;
	private final List<? extends LmdbNativeStrategy<C, T>> strategies;
	private final TupleExpr explainTarget;
	private String label;
	/**
	 * A negative value means unsliced, so each candidate's whole quoted stream is counted.
	 */
	private double sliceRows = -1;
	private boolean distinctConsumer;
	private String forcedTag;
	private RowState sharedRow;
	private RowState.AttemptStart sharedRowStart;
	private LmdbNativeStaticPrior prior = LmdbNativeStaticPrior.DEFAULT;
	private LmdbNativeAdvisoryLearner.Scope advice;
	private boolean eager;
	private boolean handlesBudgetRefusals;
	private boolean retriesBudgetRefusals;

	LmdbNativeDispatchLoop(LmdbNativeDecisionPoint point,
			List<? extends LmdbNativeStrategy<C, T>> strategies, TupleExpr explainTarget) {
		this.point = point;
		// The list is copied here so that later changes to the caller's list do not affect this
		// loop; every strategy must belong to this loop's decision point.
		this.strategies = List.copyOf(strategies);
		this.explainTarget = explainTarget;
		label = point.label();
		for (LmdbNativeStrategy<C, T> strategy : this.strategies) {
			if (strategy.point() != point) {
				throw new IllegalArgumentException(
						strategy.id() + " belongs to " + strategy.point() + ", not " + point);
			}
		}
	}

	/**
	 * Declares how many rows of each candidate's quoted stream this consumer takes (unsliced by default), and
	 * whether the consumer deduplicates the rows it counts.
	 */
	LmdbNativeDispatchLoop<C, T> slice(double rows) {
		return slice(rows, false);
	}

	LmdbNativeDispatchLoop<C, T> slice(double rows, boolean distinct) {
		this.sliceRows = rows;
		this.distinctConsumer = distinct;
		return this;
	}

	/** A candidate's quote at this consumption; decision records show the slice-applied quote the loop ranked by. */
	private LmdbNativeCostVector consumedQuote(LmdbNativeCandidate<?> candidate) {
		LmdbNativeCostQuote q = candidate.quote();
		return q.forSlice(LmdbNativeSelector.consumableRows(q, sliceRows, distinctConsumer));
	}

	/** Forces this strategy's candidate: only candidates matching the tag are ranked. */
	LmdbNativeDispatchLoop<C, T> forcing(String tag) {
		this.forcedTag = tag;
		return this;
	}

	/** The rollback point retried openers restore between attempts (in-place tries share one runtime row). */
	LmdbNativeDispatchLoop<C, T> sharedRow(RowState row) {
		this.sharedRow = row;
		return this;
	}

	/** The static prior the ranking prices candidates with. */
	LmdbNativeDispatchLoop<C, T> prior(LmdbNativeStaticPrior prior) {
		this.prior = prior;
		return this;
	}

	/** The advisory scope this point ranks with and records cost observations into. */
	LmdbNativeDispatchLoop<C, T> advice(LmdbNativeAdvisoryLearner.Scope s) {
		this.advice = s;
		return this;
	}

	/** Completes the winner's cost observation at open time instead of handing it to the caller. */
	LmdbNativeDispatchLoop<C, T> eager() {
		this.eager = true;
		return this;
	}

	/**
	 * Opts this point into handling memory-budget refusals raised while opening: the refusing candidate is recorded
	 * as declined. With {@code retrying}, the next-ranked candidate is tried and the refusal is reported only if
	 * nothing opens; otherwise the refusal fails the query at once.
	 */
	LmdbNativeDispatchLoop<C, T> budgetRefusals(boolean retrying) {
		this.handlesBudgetRefusals = true;
		this.retriesBudgetRefusals = retrying;
		return this;
	}

	private LmdbNativeSelector.Ranking rank(List<LmdbNativeCandidate<T>> candidates) {
		return LmdbNativeSelector.rank(candidates, prior, sliceRows, distinctConsumer, advice);
	}

	private LmdbNativeCostObservation observation(LmdbNativeCandidate<T> chosen,
			double quotedExpected, long openStarted) {
		if (advice == null) {
			return null;
		}
		LmdbNativeCostObservation obs = advice.observation(chosen.id(), chosen.quote(), quotedExpected);
		// Open time runs from just before the open until the Selection is built, so it also counts
		// releasing the losers and recording eliminations.
		obs.opened(System.nanoTime() - openStarted);
		if (eager) {
			// Eager: the observation is completed here and no observation is handed out.
			obs.completed();
			return null;
		}
		return obs;
	}

	LmdbNativeDispatchLoop<C, T> label(String label) {
		this.label = label;
		return this;
	}

	/** One consuming query: the admitted candidates as a unit, so retry machinery has a single structure to manage. */
	private final class Admitted {

		final List<LmdbNativeCandidate<T>> candidates = new ArrayList<>();
		final Map<String, String> declines = new LinkedHashMap<>();
		final List<String> asked = new ArrayList<>();
		boolean forcingApplies = true;
		/**
		 * Soft-forced only: candidates dropped from the ranking but not yet released; they are released together
		 * with the remaining candidates.
		 */
		final List<LmdbNativeCandidate<T>> deferred = new ArrayList<>();

		void admit(C context) throws IOException {
			// Declines that strategies report directly during admission are captured here.
			Map<String, String> captured = new LinkedHashMap<>();
			// The previous capture map is restored in finally, so a nested dispatch on this thread
			// gets its own declines back when this admission ends.
			Map<String, String> previous = LmdbNativeAttemptMetrics.installDeclineCapture(captured);
			try {
				for (LmdbNativeStrategy<C, T> strategy : strategies) {
					// Comparing sizes shows whether this strategy's own admit call reported
					// declines.
					int before = captured.size();
					LmdbNativeAdmission<T> admission = strategy.admit(context);
					if (admission.admitted()) {
						asked.add(strategy.id());
						candidates.addAll(admission.candidates());
						continue;
					}
					if (captured.size() > before && !LmdbNativeForceableStrategies.isForceable(strategy.id())) {
						// A non-forceable strategy whose members reported their own declines: those declines
						// are recorded instead of a decline for the strategy itself.
						for (Map.Entry<String, String> decline : captured.entrySet()) {
							// A member decline already recorded, or an id already asked, is kept
							// once, so several strategies reporting the same member do not
							// duplicate entries.
							if (!declines.containsKey(decline.getKey()) && !asked.contains(decline.getKey())) {
								asked.add(decline.getKey());
								declines.put(decline.getKey(), decline.getValue());
							}
						}
						continue;
					}
					asked.add(strategy.id());
					// A decline the strategy captured under its own id wins over the admission's
					// reason.
					String reason = captured.getOrDefault(strategy.id(), admission.declineReason());
					declines.put(strategy.id(), reason);
					LmdbNativeAttemptMetrics.recordDecline(explainTarget, strategy.id(), reason);
				}
			} finally {
				LmdbNativeAttemptMetrics.installDeclineCapture(previous);
				// Captured declines not recorded above, including those reported by admitted
				// strategies, are merged without overwriting a reason already kept.
				captured.forEach(declines::putIfAbsent);
			}
		}

		/**
		 * Drops every candidate that does not match the forced tag. When the tag has several options and no
		 * candidate matches any of them, forcing does not apply and all candidates stay. With several options the
		 * dropped candidates are deferred rather than released.
		 *
		 * @return whether any candidate survived
		 */
		boolean applyForcing() {
			if (forcedTag == null) {
				return true;
			}
			List<String> options = LmdbNativeForceableStrategies.options(forcedTag);
			String effective = null;
			for (String option : options) {
				if (candidates.stream().anyMatch(c -> LmdbNativeForceableStrategies.matches(option, c.id()))) {
					effective = option;
					break;
				}
			}
			// With a single option and no match, forcing still applies: every candidate is dropped
			// below and false is returned.
			if (effective == null && options.size() > 1) {
				// No option of a multi-option tag is offered: rank the candidates unforced.
				forcingApplies = false;
				return true;
			}
			// When nothing matched, the raw tag is used, which removes every candidate.
			String forced = effective != null ? effective : forcedTag;
			boolean soft = options.size() > 1;
			List<LmdbNativeCandidate<T>> rejected = new ArrayList<>();
			candidates.removeIf(c -> {
				boolean keep = LmdbNativeForceableStrategies.matches(forced, c.id());
				if (!keep) {
					rejected.add(c);
				}
				return !keep;
			});
			if (soft) {
				deferred.addAll(rejected);
			} else {
				releaseCandidates(rejected, null);
			}
			if (logger.isInfoEnabled()) {
				logger.info(
						"LMDB forced strategy candidates: requested={}, decisionPoint={}, offered={}",
						forcedTag, label, candidates.stream().map(LmdbNativeCandidate::id).toList());
			}
			return !candidates.isEmpty();
		}

		LmdbNativeDecisionRecord record(LmdbNativeSelector.Ranking ranking, String mode) {
			List<LmdbNativeDecisionRecord.Entry> entries = new ArrayList<>();
			int winner = -1;
			for (int i = 0; i < candidates.size(); i++) {
				// Admitted candidates are added first, so the winner's entry index equals its
				// candidate index.
				if (i == ranking.winner()) {
					winner = entries.size();
				}
				entries.add(new LmdbNativeDecisionRecord.Entry(
						candidates.get(i).id(), true, null, ranking.nanos()[i], ranking.expectedNanos()[i],
						ranking.eliminatedBy()[i], consumedQuote(candidates.get(i)),
						ranking.quotedExpectedNanos()[i], ranking.estimated()[i]));
			}
			// Declines follow the order strategies were asked in; asked ids without a decline,
			// such as admitted strategies, add no entry.
			for (String id : asked) {
				if (declines.containsKey(id)) {
					entries.add(LmdbNativeDecisionRecord.Entry.declined(id, declines.get(id)));
				}
			}
			return new LmdbNativeDecisionRecord(point, mode, entries,
					winner, ranking.reason());
		}

		void releaseAll() {
			releaseAll(null);
		}

		/**
		 * Releases every remaining candidate, deferred ones included. Candidates the caller has already removed
		 * are not in the lists, so nothing is released twice.
		 */
		void releaseAll(Throwable primary) {
			// The lists are copied and cleared before any release runs, so a release that throws
			// leaves nothing behind for the failure path to release again; preview's catch
			// followed by its finally is a no-op the second time.
			List<LmdbNativeCandidate<T>> pending = new ArrayList<>(candidates);
			pending.addAll(deferred);
			candidates.clear();
			deferred.clear();
			releaseCandidates(pending, primary);
		}
	}

	/** Observer seam for backend tests (they must prove WHICH strategy ran, not just the rows). */
	@FunctionalInterface
	interface SelectionObserver {
		void selected(TupleExpr target, String label, String id, LmdbNativeDecisionRecord record);
	}

	/**
	 * Admission and pricing only: records the decision the point would make in the active strategy preview without
	 * opening any candidate.
	 */
	LmdbNativeDecisionRecord preview(C ctx) throws IOException {
		return preview(ctx, null, null);
	}

	/**
	 * Admission and pricing only; when {@code directTag} names an admitted candidate, that candidate is recorded as
	 * the winner of a "direct" decision with {@code directReason}.
	 */
	LmdbNativeDecisionRecord preview(C ctx, String directTag, String directReason) throws IOException {
		if (!LmdbNativeStrategyPreview.active()) {
			// Preview runs only inside an active strategy preview scope and fails otherwise.
			throw new IllegalStateException("strategy preview requires an Optimized explanation scope");
		}
		Admitted a = new Admitted();
		try {
			a.admit(ctx);
			a.applyForcing();
			LmdbNativeSelector.Ranking ranking = rank(a.candidates);
			String mode = forcedTag == null ? "normal" : "forced";
			if (directTag != null) {
				int winnerIndex = -1;
				for (int i = 0; i < a.candidates.size(); i++) {
					if (directTag.equals(a.candidates.get(i).id())) {
						winnerIndex = i;
						break;
					}
				}
				if (winnerIndex >= 0) {
					// A direct decision replaces the elimination reasons with an all-null array,
					// so no candidate is shown as outranked.
					ranking = new LmdbNativeSelector.Ranking(
							winnerIndex, ranking.nanos(), ranking.expectedNanos(),
							ranking.quotedExpectedNanos(), new String[a.candidates.size()],
							directReason, ranking.estimated());
					mode = "direct";
				}
			}
			LmdbNativeDecisionRecord record = a.record(ranking, mode);
			LmdbNativeStrategyPreview.record(explainTarget, record.toStrategyDecision(label));
			observe(record, label);
			return record;
		} catch (IOException | RuntimeException | Error failure) {
			a.releaseAll(failure);
			throw failure;
		} finally {
			a.releaseAll();
		}
	}

	/**
	 * Admits and ranks without opening anything.
	 *
	 * @return the winning candidate, owned by the caller, or null when no candidate survived admission and
	 *         forcing; every other candidate is released unopened
	 */
	LmdbNativeCandidate<T> quotedChoice(C ctx) throws IOException {
		Admitted a = new Admitted();
		LmdbNativeCandidate<T> chosen = null;
		try {
			a.admit(ctx);
			if (!a.applyForcing()) {
				a.releaseAll();
				return null;
			}
			LmdbNativeSelector.Ranking ranking = rank(a.candidates);
			// The winner is removed before releaseAll, so it is not released and the caller owns
			// it.
			chosen = ranking.winner() < 0 ? null : a.candidates.remove(ranking.winner());
			a.releaseAll(); // the losing candidates and any deferred ones: released unopened
			return chosen;
		} catch (IOException | RuntimeException | Error failure) {
			// The chosen candidate is non-null here only when releasing the others failed after it
			// was removed.
			if (chosen != null) {
				releaseCandidates(List.of(chosen), failure);
			}
			a.releaseAll(failure);
			throw failure;
		}
	}

	/** A direct dispatch's query identity + log record — for points whose direct branch is the policy's own. */
	static void logDirect(TupleExpr target, String label, String tag, String reason) {
		if (!LmdbNativeStrategyPreview.active()) {
			logSelected(target, DECISIONS.incrementAndGet(), label, tag, "direct", reason);
		}
	}

	private static final ThreadLocal<String> ACTIVE_FORCING = new ThreadLocal<>();

	/** The forcing tag governing the dispatch in flight on this thread, or null when unforced. */
	static String activeForcing() {
		return ACTIVE_FORCING.get();
	}

	/** Runs the admit/rank/open loop and returns the winner's result, or null when nothing opened. */
	Selection<T> dispatch(C ctx) throws IOException {
		// The previous tag is restored, so a dispatch nested inside an opener sees its own forcing
		// and the outer one gets its tag back.
		String previous = ACTIVE_FORCING.get();
		ACTIVE_FORCING.set(forcedTag);
		try {
			return dispatchForced(ctx);
		} finally {
			ACTIVE_FORCING.set(previous);
		}
	}

	private Selection<T> dispatchForced(C ctx) throws IOException {
		// One decision id covers every ranking round of this dispatch, so retries log under the
		// same id.
		final long decisionId = DECISIONS.incrementAndGet();
		Admitted a = new Admitted();
		try {
			a.admit(ctx);
			// Proposal costs are recorded before forcing, so the explain surface lists every
			// admitted candidate and not just the forced ones.
			recordProposalCosts(a);
			if (!a.applyForcing()) {
				if (point.forcedMandatory()) {
					// Nothing was opened yet, so the error reads "never a candidate" unless a
					// decline was recorded for the tag.
					throw forcedUnavailable(forcedDecline(a), false);
				}
				a.releaseAll();
				return null;
			}
			// A multi-option tag that matched nothing falls back to unforced ranking and is logged
			// as normal.
			String mode = forcedTag == null || !a.forcingApplies ? "normal" : "forced";
			boolean retried = false;
			boolean declinedByNull = false;
			// The last budget refusal, reported when no candidate opens.
			KernelRuntime.AllocationDeniedException budgetRefusal = null;
			// Explain decision slot shared by every ranking round of this dispatch.
			int decisionSlot = -1;
			int rankingRound = 0;
			while (!a.candidates.isEmpty()) {
				if (retried) {
					restoreSharedRow();
				}
				LmdbNativeSelector.Ranking ranking = rank(a.candidates);
				// A ranking with no winner ends the loop; the remaining candidates are released
				// after it.
				if (ranking.winner() < 0) {
					break;
				}
				LmdbNativeCandidate<T> chosen = a.candidates.get(ranking.winner());
				LmdbNativeDecisionRecord record = a.record(ranking, retried ? "retry " + mode : mode);
				rankingRound++;
				observe(record, label);
				if (LmdbNativeExplain.recordsExecutionPaths(explainTarget)) {
					decisionSlot = LmdbNativeExplain.recordDecision(
							explainTarget, point, decisionSlot, record.metric());
					// The winner as the ranker named it, with the round kind and its expected cost.
					LmdbNativeExplain.recordDecisionOutcome(explainTarget, "winner=" + chosen.id()
							+ ";reason=" + ranking.reason()
							+ ";kind=" + (retried ? "RETRY" : "NORMAL")
							+ ";expectedNanos=" + String.format(
									Locale.ROOT, "%.0f",
									ranking.expectedNanos()[ranking.winner()]));
				}
				if (NativeStrategyDecisionEvent.enabled()) {
					NativeStrategyDecisionEvent.commit(
							decisionId, rankingRound, label, record, advice);
				}
				logSelected(explainTarget, decisionId, label, chosen.id(),
						retried ? "retry " + mode : mode, ranking.reason());
				// This is set before the open, so any further round is labelled a retry and
				// restores the shared row first.
				retried = true;
				startAttemptOnSharedRow();
				// Open time is measured only when an advisory scope observes it.
				long openStarted = advice == null ? 0 : System.nanoTime();
				T value;
				try {
					// Forced opens capture the opener's declines into this dispatch's decline map,
					// so forcedDecline can report the reason later.
					value = forcedTag == null || !a.forcingApplies
							? chosen.opener().open()
							: openCapturingDeclines(chosen, a);
				} catch (KernelRuntime.AllocationDeniedException
						refusal) {
					// Without the opt-in the refusal propagates, and the outer catch releases
					// every remaining candidate.
					if (!handlesBudgetRefusals) {
						throw refusal;
					}
					// A real failure attached to the refusal wins; otherwise the candidate is retired as a
					// budget decline and, when retrying, the next-ranked candidate is tried.
					rethrowAttachedFailure(refusal);
					if (!retriesBudgetRefusals) {
						throw budgetExhausted(refusal);
					}
					budgetRefusal = refusal;
					value = null;
					recordBudgetDecline(chosen.id(), a);
				}
				if (value != null) {
					int winner = ranking.winner();
					// The winner leaves the list before releaseAll, so its resources pass to the
					// returned value instead of being released.
					a.candidates.remove(winner);
					try {
						// The losing candidates release their retained resources.
						a.releaseAll();
						recordPriceEliminations(record);
						SelectionObserver listener = selectionObserver;
						if (listener != null) {
							listener.selected(explainTarget, label, chosen.id(), record);
						}
						return new Selection<>(value, chosen.id(), ranking.expectedNanos()[winner], record,
								observation(chosen, ranking.quotedExpectedNanos()[winner], openStarted));
					} catch (RuntimeException | Error failure) {
						// When a step after a successful open fails, the opened value is closed if
						// it is closeable; a close failure never replaces the original failure.
						if (value instanceof AutoCloseable closeable) {
							Throwable cleanup = KernelRuntime.closeResource(closeable, failure);
							KernelRuntime.rethrowCloseFailureIfNotPrimary(cleanup, failure);
						}
						throw failure;
					}
				}
				// This is reached both when the opener returned null and when a handled budget
				// refusal set the value to null, so either case makes a mandatory forced failure
				// read as "declined".
				if (forcedTag != null && forcedTagMatches(chosen.id())) {
					declinedByNull = true;
				}
				// The opener declined: the candidate is retired with its resources and the ranking re-run
				// without it.
				a.candidates.remove(ranking.winner());
				chosen.release().run();
				// Soft forcing: bring the deferred candidates back and apply the forcing again.
				if (forcedTag != null && a.forcingApplies && !a.deferred.isEmpty()) {
					a.candidates.addAll(a.deferred);
					a.deferred.clear();
					a.applyForcing();
				}
			}
			restoreSharedRow();
			// A mandatory forced point fails with the forced error even when budget refusals
			// happened, because this check comes before the budget report.
			if (forcedTag != null && a.forcingApplies && point.forcedMandatory()) {
				throw forcedUnavailable(forcedDecline(a), declinedByNull);
			}
			// Candidates are released before the budget error is thrown, so the error path holds
			// no resources.
			a.releaseAll();
			if (budgetRefusal != null) {
				// Every remaining candidate was tried; the budget refusal is the answer.
				throw budgetExhausted(budgetRefusal);
			}
			return null;
		} catch (IOException | RuntimeException | Error failure) {
			a.releaseAll(failure);
			throw failure;
		}
	}

	/** Records an open-time budget refusal as the candidate's decline. */
	private void recordBudgetDecline(String candidateId, LmdbNativeDispatchLoop<C, T>.Admitted a) {
		// putIfAbsent keeps a reason recorded earlier for the same id.
		a.declines.putIfAbsent(candidateId, BUDGET_DECLINE);
		if (LmdbNativeExplain.recordsExecutionPaths(explainTarget)) {
			LmdbNativeExplain.recordStrategyDecline(explainTarget, candidateId, BUDGET_DECLINE);
		}
	}

	/**
	 * Rethrows a real failure attached to the budget denial, so the denial never masks it.
	 */
	private static void rethrowAttachedFailure(
			KernelRuntime.AllocationDeniedException refusal) {
		// An Error or RuntimeException is rethrown as it is, and a checked failure is wrapped;
		// with no attached failure this returns and the refusal is handled as a decline.
		Throwable attached = LmdbNativeParallelKernelAggregate.realFailureInControlGraph(refusal);
		if (attached instanceof Error error) {
			throw error;
		}
		if (attached instanceof RuntimeException realFailure) {
			throw realFailure;
		}
		if (attached != null) {
			throw new QueryEvaluationException(attached);
		}
	}

	/** The structured exhaustion error for a budget refusal. */
	private static QueryEvaluationException budgetExhausted(
			KernelRuntime.AllocationDeniedException refusal) {
		return new QueryEvaluationException(
				"No native strategy can answer this query within its memory budget",
				refusal);
	}

	/** Records each price-eliminated candidate as a decline on the explain surface. */
	private void recordPriceEliminations(LmdbNativeDecisionRecord record) {
		if (!LmdbNativeExplain.recordsExecutionPaths(explainTarget)) {
			return;
		}
		for (LmdbNativeDecisionRecord.Entry entry : record.entries()) {
			if (entry.eliminatedBy() != null) {
				LmdbNativeExplain.recordStrategyDecline(
						explainTarget, entry.id(), "outranked (" + entry.eliminatedBy() + ")");
			}
		}
	}

	/**
	 * Releases every candidate's retained resources, keeping the primary failure: release failures never mask
	 * it.
	 */
	private static <T> void releaseCandidates(List<LmdbNativeCandidate<T>> candidates, Throwable primary) {
		Throwable failure = primary;
		for (LmdbNativeCandidate<T> candidate : candidates) {
			// Every candidate's release is attempted even after an earlier one fails; failures
			// gather onto the primary rather than stopping the loop.
			failure = KernelRuntime.closeResource(candidate.release()::run, failure);
		}
		KernelRuntime.rethrowCloseFailureIfNotPrimary(failure, primary);
	}

	/** Opens the forced candidate while capturing the declines its opener reports. */
	private T openCapturingDeclines(LmdbNativeCandidate<T> chosen,
			LmdbNativeDispatchLoop<C, T>.Admitted a)
			throws IOException {
		// The decline map itself is installed as the capture, so declines the opener reports are
		// written straight into it.
		Map<String, String> previous = LmdbNativeAttemptMetrics.installDeclineCapture(a.declines);
		try {
			return chosen.opener().open();
		} finally {
			LmdbNativeAttemptMetrics.installDeclineCapture(previous);
		}
	}

	private boolean forcedTagMatches(String candidateId) {
		for (String option : LmdbNativeForceableStrategies.options(forcedTag)) {
			if (LmdbNativeForceableStrategies.matches(option, candidateId)) {
				return true;
			}
		}
		return false;
	}

	/** The first recorded decline belonging to one of the forced tag's options, or null. */
	private String forcedDecline(LmdbNativeDispatchLoop<C, T>.Admitted a) {
		// Options are checked in tag order; for each one the exact id comes first, then its base
		// id, then the first recorded key it matches in insertion order.
		for (String option : LmdbNativeForceableStrategies.options(forcedTag)) {
			String reason = a.declines.get(option);
			if (reason == null) {
				// Fall back to the decline recorded under the option's base id.
				reason = a.declines.get(LmdbNativeCandidate.baseId(option));
			}
			if (reason != null) {
				return reason;
			}
			for (Map.Entry<String, String> decline : a.declines.entrySet()) {
				if (LmdbNativeForceableStrategies.matches(option, decline.getKey())) {
					return decline.getValue();
				}
			}
		}
		return null;
	}

	static void observeSelections(SelectionObserver listener) {
		selectionObserver = listener;
	}

	private static volatile SelectionObserver selectionObserver;

	/**
	 * Receives every decision record. {@code -Drdf4j.lmdb.nativeDecisions.trace=true} also prints records to
	 * stderr.
	 */
	static void observeDecisions(BiConsumer<LmdbNativeDecisionRecord, String> listener) {
		observer = listener;
	}

	private static volatile BiConsumer<LmdbNativeDecisionRecord, String> observer;

	static final String TRACE_PROPERTY = "rdf4j.lmdb.nativeDecisions.trace";

	private static void observe(LmdbNativeDecisionRecord record, String label) {
		if (Boolean.getBoolean(TRACE_PROPERTY)) {
			System.err.println(record.describe(label));
		}
		BiConsumer<LmdbNativeDecisionRecord, String> listener = observer;
		if (listener != null) {
			listener.accept(record, label);
		}
	}

	/**
	 * Records each admitted candidate's proposal price and its non-zero cost features on the explain surface, when
	 * there are at least two candidates to compare.
	 */
	private void recordProposalCosts(LmdbNativeDispatchLoop<C, T>.Admitted a) {
		// With fewer than two candidates there is nothing to compare, so nothing is recorded.
		if (a.candidates.size() < 2 || !LmdbNativeExplain.recordsExecutionPaths(explainTarget)) {
			return;
		}
		StringBuilder rendered = new StringBuilder();
		StringBuilder features = new StringBuilder();
		for (LmdbNativeCandidate<T> candidate : a.candidates) {
			if (rendered.length() > 0) {
				rendered.append(',');
				features.append(',');
			}
			LmdbNativeCostVector vector = consumedQuote(candidate);
			rendered.append(candidate.id()).append('=')
					.append(String.format(Locale.ROOT, "%.0f",
							prior.expected(vector)
									+ LmdbNativeStaticPrior.fixedNanos(candidate.id())));
			// The per-feature expected cost of the quote at this consumption.
			features.append(candidate.id()).append('=');
			boolean firstFeature = true;
			for (LmdbNativeCostVector.Feature feature : LmdbNativeCostVector.Feature.values()) {
				double rate = vector.expected(feature);
				// Only positive features are written, giving lines like "a=F:12|G:3,b=F:40", where
				// a and b are candidate ids and F and G are feature names.
				if (rate > 0.0) {
					features.append(firstFeature ? "" : "|").append(feature).append(':')
							.append(String.format(Locale.ROOT, "%.0f", rate));
					firstFeature = false;
				}
			}
		}
		LmdbNativeExplain.recordStrategyProposalCosts(
				explainTarget, rendered.toString());
		LmdbNativeExplain.recordStrategyProposalFeatures(
				explainTarget, features.toString());
	}

	private QueryEvaluationException forcedUnavailable(String decline, boolean nullDecline) {
		if (decline != null) {
			return new QueryEvaluationException(
					"LMDB execution strategy '" + forcedTag + "' could not be forced at " + label
							+ ": it was offered and declined ('" + decline + "').");
		}
		if (nullDecline) {
			return new QueryEvaluationException(
					"LMDB execution strategy '" + forcedTag + "' could not be forced at " + label
							+ ": it was offered and declined (its opener returned null).");
		}
		return new QueryEvaluationException(
				"LMDB execution strategy '" + forcedTag + "' could not be forced at " + label
						+ ": it was never a candidate for this query's shape at this decision point"
						+ " (its structural precondition was not met).");
	}

	/** Captures the rollback point once, then restores it before every attempt after the first. */
	private void startAttemptOnSharedRow() {
		if (sharedRow == null) {
			return;
		}
		// The start point is captured once per loop instance and kept in a field, so later
		// dispatches on the same instance restore to the row state seen by the very first attempt.
		if (sharedRowStart == null) {
			sharedRowStart = sharedRow.attemptStart();
		} else {
			sharedRow.restore(sharedRowStart);
		}
		sharedRow.startScalarFilterAttempt();
	}

	private void restoreSharedRow() {
		// If no attempt ever captured a start point there is nothing to restore.
		if (sharedRow != null && sharedRowStart != null) {
			sharedRow.restore(sharedRowStart);
		}
	}

	/**
	 * Logs one line per selected execution, carrying the owning evaluation's identity (the identity of its
	 * outermost plan root, or the decision sequence when no tree is available).
	 */
	static void logSelected(TupleExpr target, long decisionSequence, String label, String id, String mode,
			String reason) {
		if (LmdbNativeStrategyPreview.active()) {
			// A preview narrates decisions; it does not select them.
			return;
		}
		if (!logger.isInfoEnabled()) {
			return;
		}
		QueryModelNode root = target;
		// Walking to the outermost node lets every decision of one evaluation log the same
		// identity hash.
		while (root != null && root.getParentNode() != null) {
			root = root.getParentNode();
		}
		logger.info("LMDB strategy selected: evaluation={}, decision={}, point={}, strategy={}, role={}, reason={}",
				root == null ? decisionSequence : System.identityHashCode(root),
				decisionSequence, label == null ? "native dispatch" : label, id, mode, reason);
	}

}
