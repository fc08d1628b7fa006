/*
 * Records native strategy decisions as Java Flight Recorder events, which stay off unless a
 * recording enables them. A Decision holds the fields shared by one ranking round, and its private
 * event builder copies them onto each new event together with one candidate's work, variant and
 * price data. Decision.candidate commits a CANDIDATE event, and Decision.attempt returns an
 * Attempt. The Attempt later commits an ATTEMPT event when the candidate is opened and an
 * OBSERVATION event when its cost observation completes. Every commit path catches all Throwables,
 * so recording never disturbs the query.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Enabled;
import jdk.jfr.Event;
import jdk.jfr.EventType;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelQueryCancelledException;

/**
 * Flight recording of a native strategy decision: the ranked candidates, the attempts to open them and the observed
 * outcomes.
 */
@Name("org.eclipse.rdf4j.lmdb.NativeStrategyDecision")
@Label("LMDB native strategy decision")
@Description("Captured ranking quotes and separate opening/observation outcomes; opening is not completion")
@Category({ "RDF4J", "LMDB" })
@StackTrace(false)
@Enabled(false)
final class NativeStrategyDecisionEvent extends Event {

	// Looked up once, so enabled() is a cheap check that callers can use to skip building
	// candidates when no recording wants this event.
	private static final EventType TYPE = EventType.getEventType(NativeStrategyDecisionEvent.class);

	public long evaluationId;
	public long ownerThreadId;
	public long boundaryId;
	public long decisionId;
	public int rankingRound;
	public String decisionPoint;
	public String phase;
	public String strategy;
	public String variant;
	public String status;
	public boolean offered;
	public String availabilityReason;
	public String selectionReason;
	public String forcedStrategy;
	public boolean forceMandatory;
	public String dispatchMode;
	public boolean predictionPresent;
	public boolean priceKnown;
	public String priceBasis;
	public boolean workKnown;
	public double workLow;
	public double workHigh;
	public double expectedNanos;
	public double low95Nanos;
	public double high95Nanos;
	public double low99Nanos;
	public double high99Nanos;
	public double latentLow99Nanos;
	public double latentHigh99Nanos;
	public double effectiveEvidence;
	public long exactCompletedCount;
	public long latestObservedNanos;
	public String evidenceSource;
	public String evidenceLane;
	public boolean learnedDominanceAllowed;
	public boolean quarantined;
	public String predictionReason;
	public String regime;
	public long epoch;
	public long quoteMillis;
	public String executionMode;
	public String compilationCacheState;
	public int workerBucket;
	public String physicalProperties;
	public boolean propertyPreserving;
	public boolean requiresHashing;
	public String observationRole;
	public String observationCompletion;
	public boolean trainingEligible;
	public boolean trainingAccepted;
	public String trainingReason;
	public long elapsedNanos;
	public String failureType;

	// True only while a recording has switched on this event type, because it is declared disabled
	// by default.
	static boolean enabled() {
		return TYPE.isEnabled();
	}

	record Owner(long evaluationId, long ownerThreadId, long boundaryId, String decisionPoint,
			NativeCancellationToken cancellation) {

		/**
		 * A null token gives evaluation and thread ids of 0, so events from an evaluation without
		 * a token still carry the boundary and point.
		 */
		static Owner of(NativeCancellationToken cancellation, long boundaryId, String point) {
			return new Owner(cancellation == null ? 0L : cancellation.evaluationId(),
					cancellation == null ? 0L : cancellation.ownerThreadId(), boundaryId, point, cancellation);
		}
	}

	record Candidate(String strategy, LmdbNativePhysicalVariantKey variant, LmdbNativeWork work,
			LmdbNativeCostPrediction prediction, boolean offered, String status, String availabilityReason) {
	}

	record Decision(Owner owner, long decisionId, int rankingRound, String forcedStrategy, boolean forceMandatory,
			String dispatchMode, String reason, LmdbNativeRegimeKey regime, long epoch, long quoteMillis) {

		/**
		 * The phase is CANDIDATE and the status comes from the candidate itself.
		 */
		void candidate(Candidate candidate) {
			try {
				NativeStrategyDecisionEvent event = event(candidate, "CANDIDATE", candidate.status());
				event.commit();
			} catch (Throwable ignored) {
				// Recording failures are ignored.
			}
		}

		/**
		 * Binds this decision to one candidate, so the later ATTEMPT and OBSERVATION events repeat
		 * the same decision and candidate fields.
		 */
		Attempt attempt(Candidate candidate) {
			return new Attempt(this, candidate);
		}

		/**
		 * Builds an event but does not commit it, so each caller can overwrite phase-specific
		 * fields first.
		 */
		private NativeStrategyDecisionEvent event(Candidate candidate, String phase, String status) {
			NativeStrategyDecisionEvent event = new NativeStrategyDecisionEvent();
			event.evaluationId = owner.evaluationId();
			event.ownerThreadId = owner.ownerThreadId();
			event.boundaryId = owner.boundaryId();
			event.decisionPoint = owner.decisionPoint();
			event.decisionId = decisionId;
			event.rankingRound = rankingRound;
			event.forcedStrategy = forcedStrategy;
			event.forceMandatory = forceMandatory;
			event.dispatchMode = dispatchMode;
			event.selectionReason = reason;
			event.regime = regime == null ? null : regime.toString();
			event.epoch = epoch;
			event.quoteMillis = quoteMillis;
			event.phase = phase;
			event.status = status;
			event.strategy = candidate.strategy();
			event.offered = candidate.offered();
			event.availabilityReason = candidate.availabilityReason();
			LmdbNativeWork work = candidate.work();
			// Unknown or absent work leaves both bounds NaN rather than 0, so a reader can tell
			// missing work apart from zero work.
			event.workKnown = work != null && work.known();
			event.workLow = event.workKnown ? work.low() : Double.NaN;
			event.workHigh = event.workKnown ? work.high() : Double.NaN;
			LmdbNativePhysicalVariantKey key = candidate.variant();
			// With no variant key, the variant fields keep the event defaults: null strings,
			// bucket 0 and false flags.
			if (key != null) {
				event.variant = key.toString();
				event.executionMode = key.executionMode().name();
				event.compilationCacheState = key.compilationCacheState().name();
				event.workerBucket = key.workerBucket();
				event.physicalProperties = key.physicalOrderAndProperties();
				event.propertyPreserving = key.propertyPreserving();
				event.requiresHashing = key.requiresHashing();
			}
			LmdbNativeCostPrediction prediction = candidate.prediction();
			event.predictionPresent = prediction != null;
			// Every interval field is NaN unless the prediction is uniformly priceable. The
			// evidence fields below are still filled whenever any prediction exists.
			event.priceKnown = prediction != null && prediction.uniformlyPriceable();
			event.expectedNanos = event.priceKnown ? prediction.expectedNanos() : Double.NaN;
			event.low95Nanos = event.priceKnown ? prediction.low95Nanos() : Double.NaN;
			event.high95Nanos = event.priceKnown ? prediction.high95Nanos() : Double.NaN;
			event.low99Nanos = event.priceKnown ? prediction.low99Nanos() : Double.NaN;
			event.high99Nanos = event.priceKnown ? prediction.high99Nanos() : Double.NaN;
			event.latentLow99Nanos = event.priceKnown ? prediction.latentLow99Nanos() : Double.NaN;
			event.latentHigh99Nanos = event.priceKnown ? prediction.latentHigh99Nanos() : Double.NaN;
			if (prediction != null) {
				event.priceBasis = prediction.priceBasis().name();
				event.effectiveEvidence = prediction.nEff();
				event.exactCompletedCount = prediction.exactCompletedCount();
				event.latestObservedNanos = prediction.latestObservedNanos();
				event.evidenceSource = prediction.evidenceSource().name();
				// The lane is null when the prediction carries no components.
				event.evidenceLane = prediction.components() == null ? null
						: prediction.components().lane().name();
				event.learnedDominanceAllowed = prediction.learnedDominanceAllowed();
				event.quarantined = prediction.quarantined();
				event.predictionReason = prediction.reason();
			}
			return event;
		}
	}

	record Attempt(Decision decision, Candidate candidate) {

		/**
		 * The reason passed in replaces the candidate's availability reason, and only the
		 * failure's class name is recorded.
		 */
		void opened(String status, String reason, Throwable failure) {
			try {
				NativeStrategyDecisionEvent event = decision.event(candidate, "ATTEMPT", status);
				event.availabilityReason = reason;
				event.failureType = failure == null ? null : failure.getClass().getName();
				event.commit();
			} catch (Throwable ignored) {
				// Recording failures are ignored.
			}
		}

		void completed(LmdbNativeCostObservation observation) {
			try {
				LmdbNativeCostObservation.Snapshot snapshot = observation.snapshot();
				// && binds tighter than ||, so a run counts as cancelled when it failed with
				// KernelQueryCancelledException, or when it completed as FAILED after the owner's
				// token published cancellation. For example, a FAILED completion with some other
				// exception, after cancellation was published, gets status CANCELLED.
				boolean cancelled = snapshot.failure() instanceof KernelQueryCancelledException
						|| snapshot.completion() == LmdbNativeCostObservation.Completion.FAILED
								&& decision.owner().cancellation() != null
								&& decision.owner().cancellation().cancellationPublished();
				NativeStrategyDecisionEvent event = decision.event(candidate, "OBSERVATION",
						cancelled ? "CANCELLED" : snapshot.completion().name());
				// The raw completion is kept separately, so a CANCELLED status does not hide that
				// the observation itself ended FAILED.
				event.observationCompletion = snapshot.completion().name();
				event.observationRole = observation.role().name();
				event.trainingEligible = observation.trainingEligible();
				LmdbNativeAdaptiveCostModel.TrainingResult result = snapshot.trainingResult();
				event.trainingAccepted = result != null && result.trained();
				// A missing training result leaves trainingAccepted false and records that
				// training never settled.
				event.trainingReason = result == null ? "training did not settle" : result.reason();
				event.elapsedNanos = snapshot.totalNanos();
				event.failureType = snapshot.failure() == null ? null : snapshot.failure().getClass().getName();
				event.commit();
			} catch (Throwable ignored) {
				// Recording failures are ignored.
			}
		}
	}
}
