package org.eclipse.rdf4j.sail.lmdb.evaluation;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.JaninoKernel;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelWorkCounters;

/**
 * Coordinates execution of lowered native LMDB kernels.
 */
@Experimental
final class LmdbNativeKernelExecution {

	/**
	 * Process-scoped counters for the lowered-kernel paths; the {@code AGG_} mirrors count fused aggregations.
	 */
	static final AtomicLong PLANNED = new AtomicLong();
	/**
	 * These counters are static, so they accumulate across all stores in the process until
	 * resetMetrics runs.
	 */
	static final AtomicLong OPENED = new AtomicLong();
	static final AtomicLong KERNEL_ROWS = new AtomicLong();
	static final AtomicLong DECLINED = new AtomicLong();
	static final AtomicLong AGG_PLANNED = new AtomicLong();
	static final AtomicLong AGG_OPENED = new AtomicLong();
	static final AtomicLong AGG_ROWS = new AtomicLong();
	static final AtomicLong AGG_DECLINED = new AtomicLong();

	/**
	 * Kernel-tier counters: {@code COMPILED_BINDS}/{@code INTERPRETED_BINDS} count row-kernel binds by tier and
	 * {@code AGG_COMPILED_BINDS}/{@code AGG_INTERPRETED_BINDS} do the same for fused-aggregation binds.
	 */
	static final AtomicLong COMPILED_BINDS = new AtomicLong();
	static final AtomicLong INTERPRETED_BINDS = new AtomicLong();
	static final AtomicLong AGG_COMPILED_BINDS = new AtomicLong();
	static final AtomicLong AGG_INTERPRETED_BINDS = new AtomicLong();

	/**
	 * Estimated rows per kernel open.
	 */
	private static final int ROWS_PER_OPEN_ESTIMATE = 4096;

	/** Rows filled per replay for replay-safe kernels. */
	private static final int FILL_ROWS = 256;

	/**
	 * Rows filled per replay: a full batch for replay-safe kernels, a single row otherwise.
	 */
	static int rowFillSize(boolean replaySafe) {
		// The 256 here must stay equal to FILL_ROWS.
		return replaySafe ? 256 : 1;
	}

	/**
	 * Publishes the kernel's work counters as runtime metrics on the EXPLAIN target.
	 */
	static void publishKernelWork(TupleExpr target, KernelWorkCounters counters) {
		// Null counters publish no metrics.
		if (counters == null) {
			return;
		}
		LmdbNativeExplain.addRuntimeMetric(target, "nativeIrPagesVisitedActual", counters.pagesVisited());
		LmdbNativeExplain.addRuntimeMetric(target, "nativeIrPagesSkippedActual", counters.pagesSkipped());
		LmdbNativeExplain.addRuntimeMetric(target, "nativeIrRootsVisitedActual", counters.rootsVisited());
		LmdbNativeExplain.addRuntimeMetric(target, "nativeIrNeighborValuesCopiedActual",
				counters.neighborValuesCopied());
		LmdbNativeExplain.addRuntimeMetric(target, "nativeIrContextValuesCopiedActual", counters.contextValuesCopied());
		LmdbNativeExplain.addRuntimeMetric(target, "nativeIrBindEvaluationsActual", counters.bindEvaluations());
		LmdbNativeExplain.addRuntimeMetric(target, "nativeIrValueFilterEvaluationsActual",
				counters.valueFilterEvaluations());
		LmdbNativeExplain.addRuntimeMetric(target, "nativeIrOptionalArmOpensActual", counters.optionalArmOpens());
		LmdbNativeExplain.addRuntimeMetric(target, "nativeIrOptionalArmReplaysActual", counters.optionalArmReplays());
		LmdbNativeExplain.addRuntimeMetric(target, "nativeIrOptionalCacheBypassesActual",
				counters.optionalCacheBypasses());
		LmdbNativeExplain.addRuntimeMetric(target, "nativeIrScanOpensActual", counters.scanOpens());
	}

	static void resetMetrics() {
		PLANNED.set(0);
		OPENED.set(0);
		KERNEL_ROWS.set(0);
		DECLINED.set(0);
		AGG_PLANNED.set(0);
		AGG_OPENED.set(0);
		AGG_ROWS.set(0);
		AGG_DECLINED.set(0);
		COMPILED_BINDS.set(0);
		INTERPRETED_BINDS.set(0);
		AGG_COMPILED_BINDS.set(0);
		AGG_INTERPRETED_BINDS.set(0);
		LmdbNativeKernelLowering.HAVING_SINKS.set(0);
		LmdbNativeKernelLowering.BIND_HOOK_LOWERINGS.set(0);
		LmdbNativeKernelLowering.CONTEXT_COLUMN_LOWERINGS.set(0);
		LmdbNativeKernelLowering.OUTPUT_MODS_LOWERINGS.set(0);
		LmdbNativeKernelLowering.HASH_JOIN_LOWERINGS.set(0);
		LmdbNativeKernelLowering.WCOJ_LOWERINGS.set(0);
		LmdbNativeKernelLowering.ROW_EXISTS_LOWERINGS.set(0);
		LmdbNativeKernelLowering.AGG_RESIDUAL_LOWERINGS.set(0);
		// Each counter is reset on its own, so increments racing with this method can survive the
		// reset.
		SHAPE_OPENS.clear();
	}

	/**
	 * Attributes one kernel bind to its tier by route prefix ({@code irAggregate*} for fused aggregation,
	 * {@code irKernel*} for row kernels; everything else stays uncounted).
	 */
	static void recordKernelBind(String route, JaninoKernel kernel) {
		// The tier is decided by the kernel's class. Any kernel that is not the interpreter counts
		// as compiled.
		boolean interpreted = kernel instanceof LmdbNativeKernelInterpreter;
		// Only the route prefix picks the counter family. Routes with neither prefix leave every
		// tier counter unchanged.
		if (route.startsWith("irAggregate")) {
			(interpreted ? AGG_INTERPRETED_BINDS : AGG_COMPILED_BINDS).incrementAndGet();
		} else if (route.startsWith("irKernel")) {
			(interpreted ? INTERPRETED_BINDS : COMPILED_BINDS).incrementAndGet();
		}
	}

	/** Per-shape open counts. */
	private static final LmdbNativeShapeCounter SHAPE_OPENS = new LmdbNativeShapeCounter();

	/**
	 * PREFER is used by the default entry, REQUIRE by the parallel entry and DISABLE by the serial
	 * entry.
	 */
	private enum ParallelExecution {
		PREFER,
		REQUIRE,
		DISABLE
	}

	/**
	 * AUTO lets a failed compile fall back to the interpreter. COMPILED and INTERPRETED pin the
	 * tier.
	 */
	private enum KernelTier {
		AUTO,
		COMPILED,
		INTERPRETED
	}

	/**
	 * System property that toggles kernel DISTINCT suppression.
	 */
	static final String DISTINCT_ENABLED_PROPERTY = "rdf4j.lmdb.kernelDistinct.enabled";

	/**
	 * This class holds only static members and is never instantiated.
	 */
	private LmdbNativeKernelExecution() {
	}

	/**
	 * Attempts to evaluate an aggregation through the native kernel path.
	 */
	static List<BindingSet> tryEvaluateAggregate(SlotPlan arg, RowState row, int[] groupSlots,
			AggregateSpec[] aggregates, NativeGroupIteration emitter, TupleExpr explainTarget,
			ValueExpr havingCondition) {
		// The default entry prefers parallel execution, lets the tier be chosen automatically and
		// disallows fixed contexts.
		return tryEvaluateAggregate(arg, row, groupSlots, aggregates, emitter, explainTarget, havingCondition,
				ParallelExecution.PREFER, KernelTier.AUTO, false);
	}

	/**
	 * Aggregate evaluation that requires the parallel path.
	 */
	static List<BindingSet> tryEvaluateAggregateParallel(SlotPlan arg, RowState row, int[] groupSlots,
			AggregateSpec[] aggregates, NativeGroupIteration emitter, TupleExpr explainTarget,
			ValueExpr havingCondition, boolean interpreted, boolean allowFixedContexts) {
		return tryEvaluateAggregateParallel(arg, row, groupSlots, aggregates, emitter, explainTarget, havingCondition,
				interpreted, allowFixedContexts, null);
	}

	static List<BindingSet> tryEvaluateAggregateParallel(SlotPlan arg, RowState row, int[] groupSlots,
			AggregateSpec[] aggregates, NativeGroupIteration emitter, TupleExpr explainTarget,
			ValueExpr havingCondition, boolean interpreted, boolean allowFixedContexts,
			LmdbNativeParallelPipelines.TaskReservation quotedReservation) {
		// Explicit entry points map the flag to a fixed tier, never AUTO, so a failed compile here
		// does not fall back to the interpreter.
		return tryEvaluateAggregate(arg, row, groupSlots, aggregates, emitter, explainTarget, havingCondition,
				ParallelExecution.REQUIRE, interpreted ? KernelTier.INTERPRETED : KernelTier.COMPILED,
				allowFixedContexts, quotedReservation);
	}

	static List<BindingSet> tryEvaluateAggregateSerial(SlotPlan arg, RowState row, int[] groupSlots,
			AggregateSpec[] aggregates, NativeGroupIteration emitter, TupleExpr explainTarget,
			ValueExpr havingCondition, boolean interpreted, boolean allowFixedContexts) {
		return tryEvaluateAggregate(arg, row, groupSlots, aggregates, emitter, explainTarget, havingCondition,
				ParallelExecution.DISABLE, interpreted ? KernelTier.INTERPRETED : KernelTier.COMPILED,
				allowFixedContexts);
	}

	private static List<BindingSet> tryEvaluateAggregate(SlotPlan arg, RowState row, int[] groupSlots,
			AggregateSpec[] aggregates, NativeGroupIteration emitter, TupleExpr explainTarget,
			ValueExpr havingCondition, ParallelExecution parallelExecution, KernelTier tier, boolean allowFixedContexts) {
		return tryEvaluateAggregate(arg, row, groupSlots, aggregates, emitter, explainTarget, havingCondition,
				parallelExecution, tier, allowFixedContexts, null);
	}

	private static List<BindingSet> tryEvaluateAggregate(SlotPlan arg, RowState row, int[] groupSlots,
			AggregateSpec[] aggregates, NativeGroupIteration emitter, TupleExpr explainTarget,
			ValueExpr havingCondition, ParallelExecution parallelExecution, KernelTier tier, boolean allowFixedContexts,
			LmdbNativeParallelPipelines.TaskReservation quotedReservation) {
		// When a fused session is already attached to this thread, it is reused as is. This call
		// then neither records a materialization boundary nor publishes telemetry nor closes the
		// session, because those stay with whoever attached it.
		LmdbFusedSipFactorizedRuntime.Session inherited = LmdbFusedSipFactorizedRuntime.currentOrNull();
		if (inherited != null) {
			return tryEvaluateAggregate(arg, row, groupSlots, aggregates, emitter, explainTarget, havingCondition,
					false, false, parallelExecution, tier, allowFixedContexts, quotedReservation);
		}
		// The session is keyed by the identity hash of the input plan. Its byte budget defaults to
		// 8L << 20 = 8,388,608 bytes and can be overridden by the system property.
		LmdbFusedSipFactorizedRuntime.Session session = LmdbFusedSipFactorizedRuntime.create(
				System.identityHashCode(arg),
				Long.getLong("rdf4j.lmdb.native.fused.maxBytes", 8L << 20),
				row.runtimePlan != null);
		try (LmdbFusedSipFactorizedRuntime.Scope ignored = LmdbFusedSipFactorizedRuntime.attach(session)) {
			List<BindingSet> result = tryEvaluateAggregate(arg, row, groupSlots, aggregates, emitter, explainTarget,
					havingCondition, false, false, parallelExecution, tier, allowFixedContexts, quotedReservation);
			// A null result means the kernel path declined, so a boundary is recorded only for a
			// materialized list.
			if (result != null) {
				session.recordMaterializationBoundary(result.size());
			}
			return result;
		} finally {
			// Telemetry is published before close and runs even when evaluation declines (null
			// result) or throws.
			publishFusedTelemetry(row.runtimePlan, session);
			session.close();
		}
	}

	static boolean wildcardIrCandidate(SlotPlan plan) {
		return LmdbWildcardPredicateBatch.containsWildcard(plan);
	}

	/**
	 * Whether the Janino compile tier is admitted; only the global codegen switch decides.
	 */
	static boolean janinoAdmitted(SlotPlan plan) {
		// The plan argument does not affect the answer.
		return LmdbNativeJaninoCodegen.enabled();
	}

	private static String aggregateRoute(boolean interpreted, boolean wildcard) {
		if (wildcard) {
			return interpreted ? "irAggregateWildcardInterpreted" : "irAggregateWildcard";
		}
		return interpreted ? "irAggregateInterpreted" : "irAggregate";
	}

	private static String aggregateRoute(boolean interpreted, LmdbNativeKernelIr.Requirements requirements) {
		// Route precedence is type matrices, then node-domain intersections, then wildcard views,
		// then the plain route.
		if (requirements.typeMatrices > 0) {
			return interpreted ? "irAggregateTypeMatrixInterpreted" : "irAggregateTypeMatrix";
		}
		if (requirements.nodeDomainIntersections > 0) {
			return interpreted ? "irAggregateNodeDomainIntersectionInterpreted"
					: "irAggregateNodeDomainIntersection";
		}
		return aggregateRoute(interpreted, requirements.wildcardViews > 0);
	}

	private static String parallelAggregateRoute(boolean interpreted, LmdbNativeKernelIr.Requirements requirements) {
		// Parallel routes distinguish only type matrices. Node-domain and wildcard kernels share
		// the plain parallel route.
		return requirements.typeMatrices > 0
				? interpreted ? "irAggregateTypeMatrixParallelInterpreted" : "irAggregateTypeMatrixParallel"
				: interpreted ? "irAggregateParallelInterpreted" : "irAggregateParallel";
	}

	/**
	 * The route an aggregate plan would take, for EXPLAIN; {@code null} when the plan is not admitted.
	 */
	static String aggregateRouteForExplanation(SlotPlan arg, RowState row, int[] groupSlots, AggregateSpec[] aggregates,
			ValueExpr havingCondition, boolean interpreted, boolean strictCompare, boolean allowFixedContexts) {
		return aggregateRouteForExplanation(arg, row, groupSlots, aggregates, havingCondition, interpreted,
				strictCompare, allowFixedContexts, null);
	}

	static String aggregateRouteForExplanation(SlotPlan arg, RowState row, int[] groupSlots, AggregateSpec[] aggregates,
			ValueExpr havingCondition, boolean interpreted, boolean strictCompare, boolean allowFixedContexts,
			TupleExpr explainTarget) {
		AggregateAdmission admission = aggregateAdmission(arg, row, groupSlots, aggregates, havingCondition,
				interpreted, strictCompare, allowFixedContexts, explainTarget);
		return admission == null ? null : admission.route();
	}

	/** Admission proves one lowered plan and attributes one execution route; it binds no source cursor. */
	record AggregateAdmission(String route, LmdbNativeKernelLowering.Lowered lowered, boolean interpreted) {
		boolean parallelWorkAdmitted(SlotPlan input, RowState row) {
			// Type-matrix and node-domain-intersection kernels are admitted to parallel work
			// without checking the input estimate against the work threshold.
			if (lowered.kernel.requirements.typeMatrices > 0
					|| lowered.kernel.requirements.nodeDomainIntersections > 0) {
				return true;
			}
			return LmdbNativeParallelKernelAggregate.meetsWorkThreshold(input.estimate(row));
		}

		NativeAggregatePhysicalPlan physicalPlan(SlotPlan input, RowState row, boolean parallel) {
			// A serial plan always uses one worker.
			return physicalPlan(input, row, parallel, parallel ? parallelProposalWorkers() : 1);
		}

		NativeAggregatePhysicalPlan physicalPlan(SlotPlan input, RowState row, boolean parallel, int workers) {
			// A physical plan exists only for a PatternPlan input lowered to a single producer
			// with a plain Aggregate terminal and no aggregate projections. Every other shape
			// returns null.
			if (!(input instanceof PatternPlan) || lowered.kernel.pipeline.size() != 1
					|| lowered.kernel.aggregateProjections != null
					|| !(lowered.kernel.terminal instanceof LmdbNativeKernelIr.Aggregate)) {
				return null;
			}
			LmdbNativeKernelIr.Node producer = lowered.kernel.pipeline.get(0);
			if (!(producer instanceof LmdbNativeKernelIr.ScanQuad)
					&& !(producer instanceof LmdbNativeKernelIr.EnumerateAdjKeys)
					&& !(producer instanceof LmdbNativeKernelIr.EnumerateWildcard)) {
				return null;
			}
			LmdbNativeKernelIr.Aggregate aggregate = (LmdbNativeKernelIr.Aggregate) lowered.kernel.terminal;
			boolean orderedEvents = false;
			if (parallel) {
				for (int index = 0; index < aggregate.outputs.length; index++) {
					// When parallel, any output of kind 11 whose reducer merge law is not
					// ELIGIBLE_SAMPLE forces ordered events. Serial plans never set this.
					orderedEvents |= aggregate.outputs[index].kind == 11
							&& lowered.bindings.groupLayout.outs[index].spec.reducer.mergeLaw
									!= NativeReducerCapabilities.MergeLaw.ELIGIBLE_SAMPLE;
				}
			}
			boolean streaming = !parallel
					&& lowered.kernel.aggregateStateMode == LmdbNativeKernelIr.Kernel.AggregateStateMode.STREAMING_GROUPS;
			NativeTermAuthority authority = row.keyAuthority();
			// Without a key authority, canonical-key support falls back to the row source's
			// canonical ids.
			boolean canonicalKeys = authority == null ? row.source.hasCanonicalIds()
					: authority.supportsCanonicalTermKeys();
			// Retention precedence runs as follows. Ordered events win, then streaming (serial
			// only), then retained groups (serial, bounded groups and canonical keys all
			// required), else resident state.
			NativeAggregatePhysicalPlan.Retention storage = orderedEvents
					? NativeAggregatePhysicalPlan.Retention.BOUNDED_EVENTS
					: streaming
							? NativeAggregatePhysicalPlan.Retention.STREAMING
							: !parallel && lowered.kernel.boundedGroups && canonicalKeys
									? NativeAggregatePhysicalPlan.Retention.RETAINED_GROUPS
									: NativeAggregatePhysicalPlan.Retention.RESIDENT_STATE;
			// Group columns force hashing unless events are ordered or groups stream. Otherwise
			// the loop stops at the first output needing a hash. In parallel that is any distinct
			// output; serially it is a distinct output only in HASH mode. A kind-11 output with a
			// distinct spec also counts.
			boolean hashing = !orderedEvents && aggregate.groupCols.length > 0 && !streaming;
			for (int index = 0; !hashing && !orderedEvents && index < aggregate.outputs.length; index++) {
				LmdbNativeKernelIr.AggregateOutput output = aggregate.outputs[index];
				hashing = output.isDistinctKind() && (parallel
						|| lowered.kernel.aggregateDistinctModes[index] == LmdbNativeKernelIr.Kernel.AggregateDistinctMode.HASH);
				hashing = hashing || output.kind == 11 && lowered.bindings.groupLayout.outs[index].spec.distinct;
			}
			return new NativeAggregatePhysicalPlan(input, storage,
					new NativeAggregateKernelInput(input, lowered, interpreted, parallel, workers, storage, hashing));
		}
	}

	/**
	 * Lowers the aggregate and picks its route; {@code null} when lowering declines.
	 */
	static AggregateAdmission aggregateAdmission(SlotPlan arg, RowState row, int[] groupSlots,
			AggregateSpec[] aggregates, ValueExpr havingCondition, boolean interpreted, boolean strictCompare,
			boolean allowFixedContexts, TupleExpr explainTarget) {
		LmdbNativeKernelIr.Having having = LmdbNativeKernelLowering.recognizeHaving(havingCondition, aggregates);
		LmdbNativeKernelLowering.Lowered lowered = LmdbNativeKernelLowering.lowerAggregate(arg, row, groupSlots,
				aggregates, having, explainTarget, false, false, strictCompare, allowFixedContexts);
		if (lowered == null) {
			recordAggregateLoweringAdmissionDecline(row, explainTarget, interpreted, false, false);
			return null;
		}
		// The compiled tier gets a second lowering with scanVariablePredicates set when wildcard
		// views appeared, wildcard predicates are off and scan sources are on. The first lowering
		// is discarded, and if the retry declines, the decline below reports
		// scanVariablePredicates=true.
		if (!interpreted && lowered.kernel.requirements.wildcardViews > 0
				&& !LmdbNativeKernelIr.wildcardPredicatesEnabled()
				&& LmdbNativeKernelLowering.scanSourcesEnabled()) {
			lowered = LmdbNativeKernelLowering.lowerAggregate(arg, row, groupSlots, aggregates, having, explainTarget,
					false, true, strictCompare, allowFixedContexts);
		}
		if (lowered == null) {
			recordAggregateLoweringAdmissionDecline(row, explainTarget, interpreted, false, true);
			return null;
		}
		return new AggregateAdmission(aggregateRoute(interpreted, lowered.kernel.requirements), lowered, interpreted);
	}

	/**
	 * Records a strategy-admission lowering decline for EXPLAIN and, outside preview, for the runtime plan.
	 */
	private static void recordAggregateLoweringAdmissionDecline(RowState row, TupleExpr explainTarget,
			boolean interpreted, boolean preferScans, boolean scanVariablePredicates) {
		// Without an EXPLAIN target nothing is recorded, not even on the runtime plan.
		if (explainTarget == null) {
			return;
		}
		// The reason string carries the phase and both lowering flags, so EXPLAIN can tell the
		// first lowering attempt from the retry.
		String reason = "IR_AGGREGATE_LOWERING_DECLINED[phase=strategy-admission;preferScans=" + preferScans
				+ ";scanVariablePredicates=" + scanVariablePredicates + "]";
		LmdbNativeAttemptMetrics.recordDecline(explainTarget, interpreted ? "irAggregateInterpreted" : "irAggregate",
				reason);
		// Only compiled-tier declines outside strategy preview reach the runtime plan, and only
		// when one is present.
		if (!interpreted && !LmdbNativeStrategyPreview.active() && row.runtimePlan != null) {
			row.runtimePlan.janinoDeclined(reason);
		}
	}

	private static String rowRoute(boolean interpreted, boolean distinct, boolean wildcard) {
		if (distinct) {
			return interpreted ? "irKernelDistinctInterpreted" : "irKernelDistinct";
		}
		if (wildcard) {
			return interpreted ? "irKernelWildcardInterpreted" : "irKernelWildcard";
		}
		return interpreted ? "irKernelInterpreted" : "irKernel";
	}

	private static String parallelRowRoute(boolean interpreted, boolean distinct) {
		if (distinct) {
			return interpreted ? "irKernelDistinctParallelInterpreted" : "irKernelDistinctParallel";
		}
		return interpreted ? "irKernelParallelInterpreted" : "irKernelParallel";
	}

	static int parallelProposalWorkers() {
		// Effective workers are the smaller of configured threads and configured max tasks; for
		// example, 8 threads with 4 max tasks gives 4.
		return Math.min(LmdbNativeParallelPipelines.configuredThreads(), LmdbNativeParallelPipelines.configuredMaxTasks());
	}

	/** Prices a parallel phase from its serial work bound. */
	static LmdbNativeWork parallelProposalWork(LmdbNativeWork serialWork) {
		return parallelProposalWork(serialWork, parallelProposalWorkers());
	}

	static LmdbNativeWork parallelProposalWork(LmdbNativeWork serialWork, int workers) {
		// Fewer than two workers, or an unknown serial bound, makes the parallel price unknown.
		if (workers < 2 || !serialWork.known()) {
			return LmdbNativeWork.UNKNOWN;
		}
		return LmdbNativeWork.between(LmdbNativeWork.parallelCost(serialWork.low(), workers),
				LmdbNativeWork.parallelCost(serialWork.high(), workers));
	}

	static LmdbNativeWork parallelStartupWork() {
		return LmdbNativeWork.exact(LmdbNativeWork.parallelStartupCost());
	}

	/**
	 * Parallel proposals need at least two effective workers in addition to both switches.
	 */
	static boolean aggregateParallelProposalEnabled() {
		return LmdbNativeParallelKernelAggregate.enabled()
				&& LmdbNativeParallelPipelines.enabled()
				&& parallelProposalWorkers() >= 2;
	}

	private static boolean rowParallelProposalEnabled() {
		return LmdbNativeParallelKernelRows.enabled()
				&& LmdbNativeParallelPipelines.enabled()
				&& parallelProposalWorkers() >= 2;
	}

	/**
	 * The route of an opened kernel row cursor, looking through a fused runtime wrapper; {@code null} otherwise.
	 */
	static String openedRowRoute(RowCursor cursor) {
		// Fused wrappers are unwrapped recursively, so nested wrappers still expose the kernel
		// route.
		if (cursor instanceof FusedRuntimeRowCursor fused) {
			return openedRowRoute(fused.delegate);
		}
		if (cursor instanceof KernelRowCursor kernel) {
			return kernel.route;
		}
		return null;
	}

	static int openedDistinctPartitionSlot(RowCursor cursor) {
		if (cursor instanceof FusedRuntimeRowCursor fused) {
			return openedDistinctPartitionSlot(fused.delegate);
		}
		// Gives -1 when the cursor, after unwrapping, is not a kernel row cursor.
		return cursor instanceof KernelRowCursor kernel ? kernel.distinctPartitionSlot() : -1;
	}

	/**
	 * Creates a per-worker kernel factory that compiles each variant and may fall back to the interpreter tier.
	 */
	private static WorkerKernelFactory workerKernelFactory(KernelTier requestedTier, boolean interpretedExecution,
			long observedRows, Function<LmdbNativeKernelIr.Kernel, JaninoKernel> interpreterTier, String route) {
		return new WorkerKernelFactory(requestedTier, interpretedExecution, observedRows, interpreterTier, route);
	}

	private static final class WorkerKernelFactory
			implements Function<LmdbNativeKernelIr.Kernel, JaninoKernel> {
		private final KernelTier requestedTier;
		private final boolean interpretedExecution;
		private final long observedRows;
		private final Function<LmdbNativeKernelIr.Kernel, JaninoKernel> interpreterTier;
		private final String route;
		private final AtomicReference<String> declineReason = new AtomicReference<>();

		private WorkerKernelFactory(KernelTier requestedTier, boolean interpretedExecution,
				long observedRows, Function<LmdbNativeKernelIr.Kernel, JaninoKernel> interpreterTier,
				String route) {
			this.requestedTier = requestedTier;
			this.interpretedExecution = interpretedExecution;
			this.observedRows = observedRows;
			this.interpreterTier = interpreterTier;
			this.route = route;
		}

		@Override
		public JaninoKernel apply(LmdbNativeKernelIr.Kernel variant) {
			// The interpreted tier skips compilation entirely, so it never records a decline
			// reason.
			if (interpretedExecution) {
				return interpreterTier.apply(variant);
			}
			LmdbNativeJaninoCodegen.KernelAttempt attempt = LmdbNativeJaninoCodegen.kernelAttempt(variant.shapeKey(),
					variant.className(), () -> LmdbNativeKernelEmitter.emit(variant), observedRows, route);
			JaninoKernel kernel = attempt.kernel();
			// Interpreter fallback after a failed compile happens only for the AUTO tier with
			// warm-up enabled. An explicit COMPILED request returns null instead.
			if (kernel == null && requestedTier == KernelTier.AUTO
					&& LmdbNativeKernelInterpreter.warmupEnabled()) {
				kernel = interpreterTier.apply(variant);
			}
			if (kernel == null) {
				// Only the first decline reason is kept, even when several variants decline.
				declineReason.compareAndSet(null, attempt.declineReason());
			}
			return kernel;
		}

		private void publishDecline(TupleExpr target, LmdbNativeRuntimePlan.Invocation runtimePlan) {
			String reason = declineReason.get();
			// Nothing is published unless a route was given and some variant declined.
			if (route != null && reason != null) {
				LmdbNativeAttemptMetrics.recordDecline(target, route, reason);
				if (runtimePlan != null) {
					runtimePlan.janinoDeclined(reason);
				}
			}
		}
	}
}
