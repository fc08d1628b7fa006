/*
 * Runs a GRAPH node as a slot plan whose rows come from a graph evaluation step. The constructor
 * folds the output slots into produced and assured bitmasks. Opening fetches a NativeSubqueryPlan
 * from the execution context's native state and supplies a builder for it. That builder selects
 * the active graph per row and compiles the body natively when it can, or through the strategy
 * otherwise. A worker copy rebinds a cloned graph to a worker's source for parallel execution.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.query.algebra.Graph;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.evaluationsteps.GraphQueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.util.QueryEvaluationUtility;

/**
 * Graph-context execution with explicit frame inputs. The active graph is selected per row and its body is compiled
 * within the evaluation-scoped execution context.
 */
final class NativeGraphPlan implements SlotPlan {
	/**
	 * Shared across all instances. It is incremented once for each worker copy and never read in
	 * this class.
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
	/**
	 * Bit n is set when slot n is an output. Java masks long shift distances to six bits, so slot
	 * 64 would set bit 0 and slots must stay below 64.
	 */
	private final long produced;
	/**
	 * Subset of produced: the output slots whose names the graph reports as assured bindings.
	 */
	private final long assured;

	NativeGraphPlan(Graph graph, QueryEvaluationContext structural, LmdbNativeEvaluationStrategy strategy,
			NativeLmdbQuerySource source, int[] outSlots, String[] outNames, int[] frameInputSlots,
			String[] frameInputNames, Set<String> inheritedFrameInputs,
			Set<String> lateralFrameInputs) {
		this.graph = graph;
		this.structural = structural;
		this.strategy = strategy;
		this.source = source;
		this.outSlots = outSlots;
		this.outNames = outNames;
		this.frameInputSlots = frameInputSlots;
		this.frameInputNames = frameInputNames;
		// Copied into unmodifiable sets, so later changes to the caller's sets do not reach this
		// plan.
		this.inheritedFrameInputs = Set.copyOf(inheritedFrameInputs);
		this.lateralFrameInputs = Set.copyOf(lateralFrameInputs);
		long produced = 0L;
		long assured = 0L;
		Set<String> assuredNames = graph.getAssuredBindingNames();
		for (int i = 0; i < outSlots.length; i++) {
			// For example, outSlots {0, 3} with only the name at slot 3 assured gives produced
			// 0b1001 (9) and assured 0b1000 (8).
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

	/**
	 * Recomputed on each call, using the same bit layout as producedMask.
	 */
	long frameInputMask() {
		long mask = 0L;
		for (int slot : frameInputSlots) {
			mask |= 1L << slot;
		}
		return mask;
	}

	String describe() {
		return "NativeGraph(selector=" + graph.getGraphName().getName() + ", frameInputs="
				+ Arrays.toString(frameInputNames) + ")";
	}

	/**
	 * The selector is resolved by the evaluation strategy before the active-graph body can be compiled; no static
	 * native access strategy is known for this boundary.
	 */
	void explainStrategies() {
		LmdbNativeStrategyPreview.empty("GRAPH selection",
				"The active graph must be selected before compiling its body");
	}

	boolean workerBindable() {
		// Only a repeatable graph expression may be rebound for a parallel worker.
		return QueryEvaluationUtility.isRepeatable(graph);
	}

	/**
	 * The slot and name arrays are shared with the copy by reference. Value positions are mapped
	 * from the original graph onto its clone, so the worker strategy resolves them in its own
	 * tree.
	 */
	NativeGraphPlan forWorker(NativeScalarPlan.WorkerContext worker) {
		// The worker gets its own graph copy and a strategy bound to the worker's source.
		Graph copy = graph.clone();
		LmdbNativeEvaluationStrategy workerStrategy = strategy.forWorker(worker.source(),
				strategy.copyValuePositions(graph, copy));
		WORKER_BINDINGS.incrementAndGet();
		return new NativeGraphPlan(copy, structural, workerStrategy, worker.source(), outSlots, outNames,
				frameInputSlots, frameInputNames, inheritedFrameInputs, lateralFrameInputs);
	}

	@Override
	public RowCursor open(RowState row) throws IOException {
		// Only a synthetic source that carries an execution context can run this plan. Any other
		// row source reaches the exception below.
		if (row.source instanceof SyntheticValueSource synthetic
				&& synthetic.executionContext() != null) {
			NativeExecutionContext execution = synthetic.executionContext();
			// The supplier runs only if the execution context has to build state for this plan. It
			// evaluates the graph over the strategy's graph triple source, in a context scoped to
			// this execution.
			NativeSubqueryPlan delegate = execution.nativeState(this,
					() -> {
						QueryEvaluationContext scoped = execution.genericContext(structural, strategy);
						QueryEvaluationStep selected = GraphQueryEvaluationStep.supply(graph,
								strategy.graphTripleSource(), scoped, (body, activeGraph) -> {
									// Prefer a native body; fall back to the strategy's generic compilation.
									QueryEvaluationStep nativeBody =
											LmdbNativeAggregateCompiler.tryCompileSemanticSubquery(body,
													activeGraph, strategy, source, inheritedFrameInputs,
													lateralFrameInputs);
									// A null native result means the body cannot be compiled
									// natively, so the strategy precompiles it against the active
									// graph.
									return nativeBody != null ? nativeBody : strategy.precompile(body, activeGraph);
								});
						return new NativeSubqueryPlan(selected, outSlots, outNames, frameInputSlots,
								frameInputNames, frameInputNames, new String[0], null, scoped);
					});
			// Each open passes the current row to the subquery plan held for this execution.
			return delegate.open(row);
		}
		throw new IllegalStateException(
				"native GRAPH evaluated without an evaluation-scoped term authority");
	}
}
