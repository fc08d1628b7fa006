/*
 * Defines a Java Flight Recorder event that is off by default and records one candidate of one
 * native strategy decision. commit turns a decision record into one event per entry. All events of
 * a record share the caller's decision ID and ranking round, and the winner flag is set on the
 * entry whose index equals the record's winner. Callers can check enabled() before doing work to
 * build a record.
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

@Name("org.eclipse.rdf4j.lmdb.NativeStrategyDecision")
@Label("LMDB native strategy decision")
@Description("One candidate of one native strategy decision: its price, what eliminated it, and whether it won")
@Category({ "RDF4J", "LMDB" })
@StackTrace(false)
@Enabled(false)
final class NativeStrategyDecisionEvent extends Event {

	// The event type is looked up once, so enabled() is a cheap check on the hot path.
	private static final EventType TYPE = EventType.getEventType(NativeStrategyDecisionEvent.class);

	/** Correlates all candidates of one decision. */
	public long decisionId;
	public int rankingRound;
	public String decisionPoint;
	public String mode;
	public String candidate;
	public String variant;
	public boolean admitted;
	public String declineReason;
	public double lowNanos;
	public double highNanos;
	public double expectedNanos;
	public String provenance;
	public String eliminatedBy;
	public boolean winner;
	public String reason;
	public long indexGeneration;
	public String accessSource;

	static boolean enabled() {
		return TYPE.isEnabled();
	}

	/** One committed event per candidate of the record, correlated by the decision id. */
	static void commit(long decisionId, int rankingRound, String decisionPoint,
			LmdbNativeDecisionRecord record,
			LmdbNativeAdvisoryLearner.Scope scope) {
		try {
			// The candidate is the base ID, and the variant is the rest of the entry ID after that
			// prefix. This requires baseId to return a prefix of the ID.
			for (int i = 0; i < record.entries().size(); i++) {
				LmdbNativeDecisionRecord.Entry entry = record.entries().get(i);
				NativeStrategyDecisionEvent event = new NativeStrategyDecisionEvent();
				event.decisionId = decisionId;
				event.rankingRound = rankingRound;
				event.decisionPoint = decisionPoint;
				event.mode = record.mode();
				String base = LmdbNativeCandidate.baseId(entry.id());
				event.candidate = base;
				event.variant = entry.id().substring(base.length());
				event.admitted = entry.admitted();
				event.declineReason = entry.declineReason();
				// Prefer the estimated interval; fall back to the recorded nanos when there is none.
				LmdbNativeWork interval = entry.estimated() == null ? entry.nanos() : entry.estimated();
				// A missing interval becomes NaN rather than zero. The high bound is also NaN when
				// the interval is marked unknown, while the low bound is still recorded.
				event.lowNanos = interval == null ? Double.NaN : interval.low();
				event.highNanos = interval == null || !interval.known() ? Double.NaN : interval.high();
				event.expectedNanos = entry.expectedNanos();
				event.provenance = entry.provenance();
				event.eliminatedBy = entry.eliminatedBy();
				event.winner = i == record.winner();
				event.reason = record.reason();
				// Without a scope, indexGeneration stays 0 and accessSource stays null.
				if (scope != null) {
					event.indexGeneration = scope.indexGeneration();
					event.accessSource = scope.accessSource().name();
				}
				event.commit();
			}
		} catch (RuntimeException | Error ignored) {
			// Recording failures are swallowed so they never reach the caller.
		}
	}
}
