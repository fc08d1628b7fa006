/*
 * Wraps an already chosen result step so that evaluating it also publishes the frozen cost quote
 * that led to the choice. Both evaluate paths publish the quote and then hand off unchanged to the
 * delegate, so execution behaviour comes entirely from the delegate. explainSelected replays the
 * same snapshot as a strategy decision, marking the selected tag and noting which alternatives the
 * captured forcing excluded, and then inspects the input slot plan.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.List;
import java.util.Objects;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.explanation.QueryExplanationContext;
import org.eclipse.rdf4j.query.explanation.StrategyDecision;

/** Publishes the already-quoted recipe when the delegated result step is evaluated. */
final class NativeSelectedResultStep implements NativeResultStep, NativeSelectedResultPreview {

	private final NativeResultStep delegate;
	private final Object identity;
	private final SlotPlan input;
	private final TupleExpr target;
	private final org.eclipse.rdf4j.sail.lmdb.evaluation.NativeAggregateCostQuotes.Snapshot snapshot;
	private final String selectedTag;
	private final String decisionPoint;

	NativeSelectedResultStep(NativeResultStep delegate, Object identity, SlotPlan input, TupleExpr target,
			org.eclipse.rdf4j.sail.lmdb.evaluation.NativeAggregateCostQuotes.Snapshot snapshot,
			String selectedTag, String decisionPoint) {
		this.delegate = delegate;
		// Identity is the preview key returned by previewIdentity, so it must be non-null; the
		// other arguments may be null.
		this.identity = Objects.requireNonNull(identity);
		this.input = input;
		this.target = target;
		this.snapshot = snapshot;
		this.selectedTag = selectedTag;
		this.decisionPoint = decisionPoint;
	}

	@Override
	public NativeResultCursor evaluateNative(BindingSet bindings) {
		// The quote is published before the delegate opens its cursor.
		publishRuntimeQuote();
		return delegate.evaluateNative(bindings);
	}

	@Override
	public CloseableIteration<BindingSet> evaluate(BindingSet bindings) {
		publishRuntimeQuote();
		return delegate.evaluate(bindings);
	}

	private void publishRuntimeQuote() {
		// Publishing happens only when a snapshot and a target exist and the target has runtime
		// telemetry switched on.
		if (snapshot != null && target != null && target.isRuntimeTelemetryEnabled()) {
			snapshot.publish(target);
		}
	}

	@Override
	public boolean requiresPhysicalResults() {
		return delegate.requiresPhysicalResults();
	}

	@Override
	public Object previewIdentity() {
		return identity;
	}

	@Override
	public void explainSelected() {
		if (snapshot != null) {
			// Unlike the evaluation path, explaining publishes the snapshot whatever the telemetry
			// setting.
			snapshot.publish(target);
			// Only the selected tag gets rank 1. Each other strategy is listed as a quoted
			// alternative if the snapshot can still attempt it, or otherwise as excluded, with the
			// forced tag as the reason.
			List<StrategyDecision.Candidate> candidates = snapshot.strategies().stream()
					.map(strategy -> new StrategyDecision.Candidate(strategy,
							strategy.equals(selectedTag) ? 1 : null,
							snapshot.canAttempt(strategy),
							strategy.equals(selectedTag)
									? "Selected physical recipe"
									: snapshot.canAttempt(strategy)
											? "Quoted alternative"
											: "Excluded by captured forcing",
							snapshot.canAttempt(strategy)
									? null
									: "The captured forced family is " + snapshot.forcedTag(),
							"Captured from the same lexical quote; no producer was opened or selected again"))
					.toList();
			QueryExplanationContext.record(new StrategyDecision(
					decisionPoint,
					snapshot.capturedAtMillis(),
					snapshot.forcedTag() == null
							? "selected physical recipe"
							: "forced selected physical recipe",
					selectedTag,
					null,
					"The executable lexical recipe is already selected; this preview replays its frozen quote",
					candidates));
		}
		// Runs even when there is no snapshot, so the input plan is always inspected.
		LmdbNativeStrategyPreview.inspect(input);
	}
}
