/*
 * Evaluates a GRAPH node as a slot plan that produces its output slots from one row at a time. The
 * constructor turns the output slots into produced and assured bit masks. open works only on rows
 * whose source carries an execution context: it takes from that context's native state, keyed by
 * this plan, a subquery plan that wraps a GRAPH evaluation step. That step compiles the body for
 * each selected active graph, trying the native semantic-subquery compiler first and falling back
 * to generic precompilation. forWorker clones the graph with its own strategy and value positions.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.query.algebra.Graph;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.evaluationsteps.GraphQueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.restrictions.PreparedRestrictionPlan;
import org.eclipse.rdf4j.query.algebra.evaluation.util.QueryEvaluationUtility;

/** Evaluates a GRAPH pattern natively, compiling its body for each selected active graph. */
final class NativeGraphPlan implements SlotPlan {

	/**
	 * Counts each worker copy made by forWorker across all instances.
	 */
	static final AtomicLong WORKER_BINDINGS = new AtomicLong();

	private final Graph graph;
	private final QueryEvaluationContext structural;
	private final LmdbNativeEvaluationStrategy strategy;
	private final NativeLmdbQuerySource source;
	private final int[] outSlots;
	private final String[] outNames;
	private final int[] frameInputSlots;
	private final String[] frameInputNames;
	private final Set<String> inheritedFrameInputs;
	private final Set<String> lateralFrameInputs;
	private final long produced;
	private final long assured;

	static PreparedRestrictionPlan specializeSelectedBody(TupleExpr body, QueryEvaluationContext activeGraph,
			LmdbNativeEvaluationStrategy strategy, NativeLmdbQuerySource source,
			PreparedRestrictionPlan generic) {
		return LmdbNativeAggregateCompiler.specializeGraphRestriction(body, activeGraph, strategy, source, generic);
	}

	NativeGraphPlan(Graph graph, QueryEvaluationContext structural, LmdbNativeEvaluationStrategy strategy,
			NativeLmdbQuerySource source, int[] outSlots, String[] outNames, int[] frameInputSlots,
			String[] frameInputNames, Set<String> inheritedFrameInputs, Set<String> lateralFrameInputs) {
		this.graph = graph;
		this.structural = structural;
		this.strategy = strategy;
		this.source = source;
		this.outSlots = outSlots;
		this.outNames = outNames;
		this.frameInputSlots = frameInputSlots;
		this.frameInputNames = frameInputNames;
		this.inheritedFrameInputs = Set.copyOf(inheritedFrameInputs);
		this.lateralFrameInputs = Set.copyOf(lateralFrameInputs);
		// Each slot sets one bit, so slots must stay below 64 for the shift to be distinct;
		// outSlots {0, 3} gives produced 9, and assured keeps only the bits whose names the graph
		// always binds.
		long produced = 0;
		long assured = 0;
		Set<String> assuredNames = graph.getAssuredBindingNames();
		for (int i = 0; i < outSlots.length; i++) {
			produced |= 1L << outSlots[i];
			if (assuredNames.contains(outNames[i])) {
				assured |= 1L << outSlots[i];
			}
		}
		this.produced = produced;
		this.assured = assured;
	}

	@Override
	public long producedMask() {
		return produced;
	}

	long assuredMask() {
		return assured;
	}

	@Override
	public double estimateRows(RowState row, long boundMask) {
		// The estimate depends only on the graph and the row's value source; the bound mask is not
		// used, and a null row passes a null source.
		return LmdbNativeCostVectors.algebraRows(graph, row == null ? null : row.source);
	}

	long frameInputMask() {
		long mask = 0;
		for (int slot : frameInputSlots) {
			mask |= 1L << slot;
		}
		return mask;
	}

	String describe() {
		return "NativeGraph(selector=" + graph.getGraphName().getName() + ", frameInputs="
				+ Arrays.toString(frameInputNames) + ")";
	}

	void explainStrategies() {
		LmdbNativeStrategyPreview.empty("GRAPH selection",
				"The active graph must be selected before compiling its body");
	}

	boolean workerBindable() {
		// Worker copies are allowed only when the GRAPH node can be evaluated repeatedly.
		return QueryEvaluationUtility.isRepeatable(graph);
	}

	NativeGraphPlan forWorker(NativeScalarPlan.WorkerContext worker) {
		// The worker gets its own clone and value positions copied onto that clone, so it shares
		// no algebra nodes with this plan.
		Graph copy = graph.clone();
		LmdbNativeEvaluationStrategy workerStrategy = strategy
				.forWorker(worker.source(), strategy.copyValuePositions(graph, copy));
		WORKER_BINDINGS.incrementAndGet();
		return new NativeGraphPlan(copy, structural, workerStrategy, worker.source(), outSlots, outNames,
				frameInputSlots, frameInputNames, inheritedFrameInputs, lateralFrameInputs);
	}

	@Override
	public RowCursor open(RowState row) throws IOException {
		// The generic context is derived from the structural context through the execution
		// context, so the compiled step is tied to that execution.
		if (row.source instanceof SyntheticValueSource synthetic && synthetic.executionContext() != null) {
			NativeExecutionContext execution = synthetic.executionContext();
			NativeSubqueryPlan delegate = execution.nativeState(this, () -> {
				QueryEvaluationContext scoped = execution.genericContext(structural, strategy);
				QueryEvaluationStep selected = GraphQueryEvaluationStep
						.supply(
								graph, strategy.graphTripleSource(), scoped, (body, activeGraph) -> {
									QueryEvaluationStep nativeBody = LmdbNativeAggregateCompiler
											.tryCompileSemanticSubquery(
													body, activeGraph, strategy, source, inheritedFrameInputs,
													lateralFrameInputs);
									// Returning null from the native compiler selects the generic
									// precompiled step for that active graph.
									return nativeBody != null ? nativeBody : strategy.precompile(body, activeGraph);
								});
				return new NativeSubqueryPlan(selected, outSlots, outNames, frameInputSlots, frameInputNames,
						frameInputNames, new String[0], null, scoped);
			});
			return delegate.open(row);
		}
		// Rows without an execution-scoped source cannot be evaluated natively and are rejected.
		throw new IllegalStateException(
				"native GRAPH evaluated without an evaluation-scoped term authority");
	}
}
