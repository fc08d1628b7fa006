/*
 * Chooses for each call between the direct cursor and the bulk rows step. Missing or empty
 * bindings, bindings touching only optional variables, and bindings the row seeder cannot
 * represent go to the bulk step or its generic fallback; otherwise a NativeBareRowsIteration is
 * created and tied to the evaluation source's lifetime. All iterations share this step, reading
 * its layout, slot plan and bulk step and calling snapshot for each row.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Arrays;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryValueEvaluationStep;
import org.eclipse.rdf4j.query.explanation.QueryExplanationContext;

/**
 * Evaluates a basic graph pattern with incoming bindings through a direct cursor, and delegates to the bulk step
 * otherwise.
 */
@Experimental
final class NativeBareRowsStep implements QueryEvaluationStep, LmdbNativePhysicalPlan {

	final NativeLmdbQuerySource source;
	final SlotPlan arg;
	final NativeSlotLayout layout;
	final TupleExpr originalExpr;
	final NativeRowsStep bulk;

	NativeBareRowsStep(NativeLmdbQuerySource source, SlotPlan arg, NativeSlotLayout layout, TupleExpr originalExpr,
			NativeRowsStep bulk) {
		this.source = source;
		this.arg = arg;
		this.layout = layout;
		this.originalExpr = originalExpr;
		this.bulk = bulk;
	}

	@Override
	public CloseableIteration<BindingSet> evaluate(BindingSet bindings) {
		if (bindings == null || bindings.isEmpty()) {
			return bulk.evaluate(bindings);
		}
		if (bulk.hasOptionalOnlyBinding(bindings)) {
			return bulk.evaluate(bindings);
		}
		NativeLmdbQuerySource evalSource = bulk.evaluationSource(bindings);
		// The query base is set up before the seeder check, which tests the bindings against this
		// evaluation source.
		NativeRowsStep.initializeQueryBase(evalSource, bindings);
		if (!NativeRowSeeder.supports(bindings, layout, evalSource)) {
			return bulk.genericFallback(bindings, evalSource, false, "unrepresentableEntry");
		}
		return bulk.withContextLifetime(new NativeBareRowsIteration(this, evalSource, bindings), evalSource);
	}

	@Override
	public void explainStrategies() {
		BindingSet bindings = QueryExplanationContext.bindings();
		// Mirrors the dispatch in evaluate, but only previews the strategy and never opens a
		// cursor.
		if (bindings.isEmpty() || bulk.hasOptionalOnlyBinding(bindings)) {
			LmdbNativeStrategyPreview.inspect(bulk);
			return;
		}
		RowState row = new RowState(source, layout, bindings, originalExpr);
		if (LmdbNativeAggregateCompiler.initializeRow(row, bindings, source, layout)) {
			LmdbNativeStrategyPreview.direct("bound BGP dispatch", "bareDirect",
					"Incoming bindings select the direct basic graph pattern cursor", null);
		} else {
			LmdbNativeStrategyPreview.empty("bound BGP dispatch",
					"Incoming bindings have no matching stored values");
		}
		LmdbNativeStrategyPreview.inspect(arg);
	}

	@Override
	public String nativePhysicalPlan() {
		return bulk.nativePhysicalPlan();
	}

	/**
	 * Returns null when no exists plan can be built for the slot plan.
	 */
	QueryValueEvaluationStep existsStep() {
		NativeExistsPatternCursor.Plan existsPlan = NativeExistsPatternCursor.plan(arg);
		return existsPlan == null ? null : new NativeExistsValueStep(this, existsPlan);
	}

	/**
	 * Copies the row slots into a binding set view, materializing it when the slots hold evaluation-scoped ids.
	 */
	BindingSet snapshot(NativeLmdbQuerySource evalSource, long[] slots, BindingSet base) {
		// The slots are copied so that later advances of the row cannot change a binding set
		// already handed out.
		RowBindingSetView view = new RowBindingSetView(evalSource, layout, base,
				Arrays.copyOf(slots, slots.length), true);
		return NativeRowsStep.containsEvaluationScopedId(evalSource, slots, null)
				? NativeRowsStep.materialize(view)
				: view;
	}
}
