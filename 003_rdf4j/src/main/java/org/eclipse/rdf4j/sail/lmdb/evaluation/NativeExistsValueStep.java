/*
 * Evaluates an `EXISTS` expression for one outer binding set and returns a boolean literal. The
 * public `evaluate` chooses a query source, takes ownership of that source's execution context
 * when it needs one, attaches an evaluation scope and initializes the query base before
 * delegating. The private `evaluate` falls back to a generic iteration when the bindings cannot be
 * seeded, and returns false when row initialization fails. Otherwise it runs a
 * `NativeExistsPatternCursor` inside a fused runtime session and records explain telemetry.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.impl.BooleanLiteral;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryValueEvaluationStep;
import org.eclipse.rdf4j.query.explanation.QueryExplanationContext;

/** Evaluates a boolean {@code EXISTS} through a native existence cursor. */
@Experimental
final class NativeExistsValueStep implements QueryValueEvaluationStep {
	final NativeBareRowsStep step;
	final NativeExistsPatternCursor.Plan existsPlan;
	final boolean rowLocal;

	NativeExistsValueStep(NativeBareRowsStep step, NativeExistsPatternCursor.Plan existsPlan) {
		this.step = step;
		this.existsPlan = existsPlan;
		// A non-negative mask from `memoReadMask` marks the step row-local, so `evaluate` asks for
		// a source without the outer bindings.
		this.rowLocal = LmdbNativeAggregateCompiler.memoReadMask(step.arg) >= 0L;
	}

	void explainStrategies() {
		// Returns early unless `inspectOnce` admits this instance, so the preview is not recorded
		// again on later calls.
		if (!QueryExplanationContext.inspectOnce(this)) {
			return;
		}
		LmdbNativeStrategyPreview.direct("EXISTS dispatch", "bareExists",
				"Boolean existence probe; outer-row bindings are applied when the expression is evaluated", null);
		LmdbNativeStrategyPreview.inspect(step.arg);
	}

	@Override
	public Value evaluate(BindingSet bindings) {
		NativeLmdbQuerySource source = rowLocal
				? step.bulk.evaluationSource()
				: step.bulk.evaluationSource(bindings);
		// The context is owned, and closed by the try block, only for a synthetic source that
		// differs from the step's own and does not inherit evaluation; a null resource in
		// try-with-resources is simply not closed.
		NativeExecutionContext ownedContext = source != step.source && source instanceof SyntheticValueSource synthetic
				&& !SyntheticValueSource.inheritedEvaluation(source)
				? synthetic.executionContext()
				: null;
		try (NativeExecutionContext context = ownedContext;
				SyntheticValueSource.EvaluationScope ignored = SyntheticValueSource.attachEvaluation(source)) {
			NativeRowsStep.initializeQueryBase(source, bindings);
			return evaluate(bindings, source);
		}
	}

	private Value evaluate(BindingSet bindings, NativeLmdbQuerySource source) {
		// When the bindings cannot be seeded natively, the answer is whether the generic fallback
		// yields at least one row; the try block closes that iteration.
		if (!NativeRowSeeder.supports(bindings, step.layout, source)) {
			try (CloseableIteration<BindingSet> rows = step.bulk.genericFallback(bindings, source, true,
					"unrepresentableEntry")) {
				return BooleanLiteral.valueOf(rows.hasNext());
			}
		}

		RowState row = new RowState(source, step.layout, bindings, step.originalExpr);
		// A row that cannot be initialized cannot match, so the result is FALSE and no cursor is
		// opened.
		if (!LmdbNativeAggregateCompiler.initializeRow(row, bindings, source, step.layout)) {
			LmdbNativeExplain.recordExecutionPath(step.originalExpr, "emptySeed");
			return BooleanLiteral.FALSE;
		}
		row.runtimePlan = LmdbNativeExplain.recordRuntimeEntryPlan(step.originalExpr, step.arg, step.layout,
				row.boundMask());
		LmdbNativeExplain.addRuntimeMetric(step.originalExpr, "nativeInvocationsActual", 1L);
		LmdbNativeDispatchLoop.logDirect(step.originalExpr, "EXISTS dispatch", "bareExists",
				"Boolean existence probe");
		LmdbNativeExplain.recordExecutionPath(step.originalExpr, "bareExists");

		boolean exists;
		var inherited = LmdbFusedSipFactorizedRuntime.currentOrNull();
		// A new session is created only when none is current, and only a session created here is
		// closed in the finally block; an inherited one is left open for its owner.
		boolean ownsSession = inherited == null;
		var session = ownsSession
				? LmdbFusedSipFactorizedRuntime.create(System.identityHashCode(step.arg), row.runtimePlan != null)
				: inherited;
		try (var ignored = LmdbFusedSipFactorizedRuntime.attach(session);
				var cursor = new NativeExistsPatternCursor(existsPlan, row)) {
			if (row.runtimePlan != null) {
				row.runtimePlan.activate("bareExists", existsPlan.patterns);
				row.runtimePlan.janinoDeclined("UNSUPPORTED_ROUTE[bareExists]");
				row.runtimePlan.adjacencyDecision("NOT_CONSIDERED", "UNSUPPORTED_ROUTE[bareExists]",
						LmdbNativeExplain.describe(step.arg, step.layout));
			}
			exists = cursor.exists();
		} catch (IOException e) {
			throw new QueryEvaluationException(e);
		} finally {
			// Telemetry is reported even when the probe throws.
			if (row.runtimePlan != null) {
				row.runtimePlan.fusedTelemetry(session.telemetry());
			}
			if (ownsSession) {
				session.close();
			}
		}
		// Runs only on success, after the session has been released.
		row.completeRuntimePlan();
		return BooleanLiteral.valueOf(exists);
	}

}
