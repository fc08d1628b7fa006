/*
 * Evaluates an EXISTS expression for one outer row and returns a boolean literal. The public
 * evaluate picks an evaluation source, takes ownership of a synthetic source's execution context
 * when needed, and seeds the query base from the bindings. The private evaluate then either asks a
 * generic fallback iterator for at least one row or probes a NativeExistsPatternCursor under a
 * fused session. That session is reused when one is current and otherwise created and closed here.
 * Explain records, metrics and telemetry are written along the way when a runtime plan exists.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.impl.BooleanLiteral;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryValueEvaluationStep;
import org.eclipse.rdf4j.query.explanation.QueryExplanationContext;

/**
 * Boolean EXISTS over a native pattern; outer-row bindings are applied when this step is evaluated.
 */
@Experimental
final class NativeExistsValueStep implements QueryValueEvaluationStep {

	final NativeBareRowsStep step;
	final NativeExistsPatternCursor.Plan existsPlan;
	final boolean rowLocal;

	NativeExistsValueStep(NativeBareRowsStep step, NativeExistsPatternCursor.Plan existsPlan) {
		this.step = step;
		this.existsPlan = existsPlan;
		// A non-negative memo read mask lets evaluation use the binding-independent source.
		rowLocal = LmdbNativeAggregateCompiler.memoReadMask(step.arg) >= 0L;
	}

	/** Previews the EXISTS strategy once per explanation. */
	void explainStrategies() {
		if (!QueryExplanationContext.inspectOnce(this)) {
			return;
		}
		LmdbNativeStrategyPreview.direct(
				"EXISTS dispatch",
				"bareExists",
				"Boolean existence probe; outer-row bindings are applied when the expression is evaluated",
				null);
		LmdbNativeStrategyPreview.inspect(step.arg);
	}

	@Override
	public Value evaluate(BindingSet bindings) {
		// When rowLocal, the binding-independent source is used; otherwise a source is built for
		// these bindings.
		var source = rowLocal ? step.bulk.evaluationSource() : step.bulk.evaluationSource(bindings);
		// The execution context is owned here only for a distinct synthetic source that is not
		// already under an inherited evaluation; otherwise it is null, and try-with-resources
		// skips a null resource.
		NativeExecutionContext ownedContext = source != step.source
				&& source instanceof SyntheticValueSource synthetic
				&& !SyntheticValueSource.inheritedEvaluation(source)
						? synthetic.executionContext()
						: null;
		try (var context = ownedContext;
				var ignored = SyntheticValueSource.attachEvaluation(source)) {
			NativeRowsStep.initializeQueryBase(source, bindings);
			return evaluate(bindings, source);
		}
	}

	private Value evaluate(BindingSet bindings, NativeLmdbQuerySource source) {
		// Bindings that cannot be seeded into the layout go through the generic fallback;
		// existence is then just whether that iterator yields a first row, and the iterator is
		// closed by the try.
		if (!NativeRowSeeder.supports(bindings, step.layout, source)) {
			try (var rows = step.bulk.genericFallback(bindings, source, true, "unrepresentableEntry")) {
				return BooleanLiteral.valueOf(rows.hasNext());
			}
		}
		var row = new RowState(source, step.layout, bindings, step.originalExpr);
		// A failed seed means no row can match, so FALSE is returned without opening a cursor.
		if (!LmdbNativeAggregateCompiler.initializeRow(row, bindings, source, step.layout)) {
			LmdbNativeExplain.recordExecutionPath(step.originalExpr, "emptySeed");
			return BooleanLiteral.FALSE;
		}
		row.runtimePlan = LmdbNativeExplain.recordRuntimeEntryPlan(
				step.originalExpr,
				step.arg,
				step.layout,
				row.boundMask());
		LmdbNativeExplain.addRuntimeMetric(step.originalExpr, "nativeInvocationsActual", 1L);
		LmdbNativeStrategyArbiter.logDirect(
				step.originalExpr,
				"EXISTS dispatch",
				"bareExists",
				"Boolean existence probe");
		LmdbNativeExplain.recordExecutionPath(step.originalExpr, "bareExists");
		var inherited = LmdbFusedSipFactorizedRuntime.currentOrNull();
		// Only a session created here is closed in the finally block; an inherited one stays open
		// for its owner.
		boolean ownsSession = inherited == null;
		var session = ownsSession
				? LmdbFusedSipFactorizedRuntime.create(System.identityHashCode(step.arg), row.runtimePlan != null)
				: inherited;
		boolean exists;
		try (var sessionScope = LmdbFusedSipFactorizedRuntime.attach(session);
				var cursor = new NativeExistsPatternCursor(existsPlan, row)) {
			// runtimePlan may be null, and then all plan notes and telemetry are skipped.
			if (row.runtimePlan != null) {
				row.runtimePlan.activate("bareExists", existsPlan.patterns);
				row.runtimePlan.janinoDeclined("UNSUPPORTED_ROUTE[bareExists]");
				row.runtimePlan.adjacencyDecision(
						"NOT_CONSIDERED",
						"UNSUPPORTED_ROUTE[bareExists]",
						LmdbNativeExplain.describe(step.arg, step.layout));
			}
			exists = cursor.exists();
		} catch (IOException e) {
			throw new QueryEvaluationException(e);
		} finally {
			// Telemetry is taken in the finally block, so it is also recorded when the probe
			// throws, and before an owned session is closed.
			if (row.runtimePlan != null) {
				row.runtimePlan.fusedTelemetry(session.telemetry());
			}
			if (ownsSession) {
				session.close();
			}
		}
		// The runtime plan is completed only after a probe that did not throw.
		row.completeRuntimePlan();
		return BooleanLiteral.valueOf(exists);
	}
}
