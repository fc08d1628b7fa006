/*
 * Records a Java Flight Recorder event around one attempt to open a native aggregate candidate.
 * describe returns null while the event type is disabled, so no descriptor text is built unless a
 * recording asks for it. Otherwise it collects the strategy, the per-aggregate result demands, the
 * input class name, the retention and the physical properties into a Descriptor. Descriptor.open
 * then times the opener call and labels how it ended. nextBoundaryId hands out increasing ids from
 * one counter shared by every thread.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Enabled;
import jdk.jfr.Event;
import jdk.jfr.EventType;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

@Name("org.eclipse.rdf4j.lmdb.NativeAggregateExecution")
@Label("LMDB native aggregate candidate opening")
@Description("Candidate opening only; OPEN_RETURNED does not certify exhaustion, cleanup or completed calibration")
@Category({ "RDF4J", "LMDB" })
@StackTrace(false)
@Enabled(false)
final class NativeAggregateExecutionEvent extends Event {

	// Checked by describe, so the event's fields cost nothing while it stays disabled, which
	// @Enabled(false) makes the default until a recording enables it.
	private static final EventType TYPE = EventType.getEventType(NativeAggregateExecutionEvent.class);
	// Shared across all evaluations; incrementAndGet makes the first id 1 and keeps ids unique
	// under concurrent calls.
	private static final AtomicLong BOUNDARIES = new AtomicLong();

	public long evaluationId;
	public long ownerThreadId;
	public long boundaryId;
	public String strategy;
	public String resultDemands;
	public String input;
	public String retention;
	public String physicalProperties;
	public String outcome;

	static long nextBoundaryId() {
		return BOUNDARIES.incrementAndGet();
	}

	// Result demands are joined with '/', for example "FULL_VALUE/LEXICAL_LENGTH" for two
	// aggregates. With a null plan it falls back to owner.arg for the input name and properties
	// and reports retention "UNKNOWN", as it also does when the plan has no retention.
	static Descriptor describe(NativeGroupIteration owner, String strategy,
			NativeAggregatePhysicalPlan plan) {
		if (!TYPE.isEnabled()) {
			return null;
		}
		StringBuilder demands = new StringBuilder();
		for (AggregateSpec aggregate : owner.aggregates) {
			if (demands.length() > 0) {
				demands.append('/');
			}
			demands.append(aggregate.resultDemand);
		}
		return new Descriptor(owner.cancellation, owner.diagnosticBoundaryId, strategy, demands.toString(),
				(plan == null ? owner.arg : plan.input()).getClass().getSimpleName(),
				plan == null || plan.retention() == null ? "UNKNOWN" : plan.retention().name(),
				plan == null ? NativeAggregatePhysicalPlan.inputProperties(owner.arg) : plan.properties());
	}

	record Descriptor(NativeCancellationToken cancellation, long boundaryId, String strategy,
			String resultDemands, String input, String retention, String physicalProperties) {
		<T> T open(LmdbNativeStrategyProposal.Opener<T> opener) throws IOException {
			NativeAggregateExecutionEvent event = new NativeAggregateExecutionEvent();
			event.evaluationId = cancellation.evaluationId();
			event.ownerThreadId = cancellation.ownerThreadId();
			event.boundaryId = boundaryId;
			event.strategy = strategy;
			event.resultDemands = resultDemands;
			event.input = input;
			event.retention = retention;
			event.physicalProperties = physicalProperties;
			event.begin();
			try {
				T result = opener.open();
				event.outcome = result == null ? "DECLINED" : "OPEN_RETURNED";
				return result;
			} catch (IOException | RuntimeException | Error failure) {
				event.outcome = failure instanceof LmdbNativeProbeDeadlineExceeded ? "PROBE_EXPIRED"
						: cancellation.cancellationPublished() ? "CANCELLED" : "FAILED";
				throw failure;
			} finally {
				event.end();
				event.commit();
			}
		}
	}
}
