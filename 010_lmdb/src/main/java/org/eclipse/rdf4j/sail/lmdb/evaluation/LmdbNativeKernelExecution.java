package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.JaninoKernel;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelWorkCounters;

@Experimental
final class LmdbNativeKernelExecution {

	private static final class WorkerKernelFactory
			implements Function<LmdbNativeKernelIr.Kernel, JaninoKernel> {

		private final KernelTier requestedTier;
		private final boolean interpretedExecution;
		private final long observedRows;
		private final Function<LmdbNativeKernelIr.Kernel, JaninoKernel> interpreterTier;
		private final String route;
		private final AtomicReference<String> declineReason = new AtomicReference<>();

		private WorkerKernelFactory(
				final KernelTier requestedTier,
				final boolean interpretedExecution,
				final long observedRows,
				final Function<LmdbNativeKernelIr.Kernel, JaninoKernel> interpreterTier,
				final String route) {
			this.requestedTier = requestedTier;
			this.interpretedExecution = interpretedExecution;
			this.observedRows = observedRows;
			this.interpreterTier = interpreterTier;
			this.route = route;
		}

		@Override
		public JaninoKernel apply(final LmdbNativeKernelIr.Kernel variant) {
			if (interpretedExecution) {
				return interpreterTier.apply(variant);
			}
			final LmdbNativeJaninoCodegen.KernelAttempt attempt = LmdbNativeJaninoCodegen.kernelAttempt(
					variant.shapeKey(),
					variant.className(),
					() -> LmdbNativeKernelEmitter.emit(variant),
					observedRows,
					route);
			JaninoKernel kernel = attempt.kernel();
			// Only the AUTO tier falls back to the interpreter when compilation yields no kernel,
			// and only while interpreter warmup is enabled. A COMPILED request that fails returns
			// null.
			if (kernel == null && requestedTier == KernelTier.AUTO && LmdbNativeKernelInterpreter.warmupEnabled()) {
				kernel = interpreterTier.apply(variant);
			}
			if (kernel == null) {
				// Keeps the first decline reason across all variants this factory builds; later
				// reasons are dropped. A null reason from the attempt leaves the field unset.
				declineReason.compareAndSet(null, attempt.declineReason());
			}
			return kernel;
		}

		private void publishDecline(
				final TupleExpr target,
				final LmdbNativeRuntimePlan.Invocation runtimePlan) {
			final String reason = declineReason.get();
			// Nothing is published unless a route was given and some variant actually declined.
			// Interpreter fallbacks that succeeded record no reason.
			if (route != null && reason != null) {
				LmdbNativeAttemptMetrics.recordDecline(target, route, reason);
				if (runtimePlan != null) {
					runtimePlan.janinoDeclined(reason);
				}
			}
		}
	}

	private enum ParallelExecution {
		PREFER,
		REQUIRE,
		DISABLE
	}

	private enum KernelTier {
		AUTO,
		COMPILED,
		INTERPRETED
	}

	record ExecutionResourceWitness(
			boolean queryLedgerBounded,
			boolean workerSlotsReservedOnOpen,
			int configuredWorkerSlots) {

		/**
		 * Admission needs a bounded query ledger and at least one worker slot. Reserving slots on
		 * open implies parallel work and so needs at least two.
		 */
		ExecutionResourceWitness {
			if (!queryLedgerBounded || configuredWorkerSlots < 1
					|| (workerSlotsReservedOnOpen && configuredWorkerSlots < 2)) {
				throw new IllegalArgumentException("aggregate resource admission requires its bounded owner");
			}
		}
	}

	private LmdbNativeKernelExecution() {
	}

	static void publishKernelWork(
			final TupleExpr target,
			final KernelWorkCounters counters) {
		// Null counters publish no metrics at all.
		if (counters == null) {
			return;
		}
		LmdbNativeExplain.addRuntimeMetric(target, "nativeIrPagesVisitedActual", counters.pagesVisited());
		LmdbNativeExplain.addRuntimeMetric(target, "nativeIrPagesSkippedActual", counters.pagesSkipped());
		LmdbNativeExplain.addRuntimeMetric(target, "nativeIrRootsVisitedActual", counters.rootsVisited());
		LmdbNativeExplain.addRuntimeMetric(target, "nativeIrNeighborValuesCopiedActual",
				counters.neighborValuesCopied());
		LmdbNativeExplain.addRuntimeMetric(target, "nativeIrContextValuesCopiedActual",
				counters.contextValuesCopied());
		LmdbNativeExplain.addRuntimeMetric(target, "nativeIrBindEvaluationsActual",
				counters.bindEvaluations());
		LmdbNativeExplain.addRuntimeMetric(target, "nativeIrValueFilterEvaluationsActual",
				counters.valueFilterEvaluations());
	}

	/**
	 * Global kernel execution counters, cleared by {@link #resetMetrics()}.
	 */
	static final java.util.concurrent.atomic.AtomicLong PLANNED = new java.util.concurrent.atomic.AtomicLong();
	static final java.util.concurrent.atomic.AtomicLong OPENED = new java.util.concurrent.atomic.AtomicLong();
	static final java.util.concurrent.atomic.AtomicLong KERNEL_ROWS = new java.util.concurrent.atomic.AtomicLong();
	static final java.util.concurrent.atomic.AtomicLong DECLINED = new java.util.concurrent.atomic.AtomicLong();
	static final java.util.concurrent.atomic.AtomicLong AGG_PLANNED = new java.util.concurrent.atomic.AtomicLong();
	static final java.util.concurrent.atomic.AtomicLong AGG_OPENED = new java.util.concurrent.atomic.AtomicLong();
	static final java.util.concurrent.atomic.AtomicLong AGG_ROWS = new java.util.concurrent.atomic.AtomicLong();
	static final java.util.concurrent.atomic.AtomicLong AGG_DECLINED = new java.util.concurrent.atomic.AtomicLong();
	static final java.util.concurrent.atomic.AtomicLong COMPILED_BINDS = new java.util.concurrent.atomic.AtomicLong();
	static final java.util.concurrent.atomic.AtomicLong INTERPRETED_BINDS = new java.util.concurrent.atomic.AtomicLong();
	static final java.util.concurrent.atomic.AtomicLong AGG_COMPILED_BINDS = new java.util.concurrent.atomic.AtomicLong();
	static final java.util.concurrent.atomic.AtomicLong AGG_INTERPRETED_BINDS = new java.util.concurrent.atomic.AtomicLong();
	private static final int ROWS_PER_OPEN_ESTIMATE = 4096;
	private static final int FILL_ROWS = 256;
	private static final LmdbNativeShapeCounter SHAPE_OPENS = new LmdbNativeShapeCounter();
	static final String DISTINCT_ENABLED_PROPERTY = "rdf4j.lmdb.kernelDistinct.enabled";

	/**
	 * Also clears the lowering counters and the per-shape open counts, so a reset covers all
	 * kernel metrics together.
	 */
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
		SHAPE_OPENS.clear();
	}

	static void recordKernelBind(final String route, final JaninoKernel kernel) {
		final boolean interpreted = kernel instanceof LmdbNativeKernelInterpreter;
		// The "irAggregate" prefix is checked first. Routes matching neither prefix are not
		// counted, and the interpreted/compiled split is decided by the kernel's runtime type.
		if (route.startsWith("irAggregate")) {
			(interpreted ? AGG_INTERPRETED_BINDS : AGG_COMPILED_BINDS).incrementAndGet();
		} else if (route.startsWith("irKernel")) {
			(interpreted ? INTERPRETED_BINDS : COMPILED_BINDS).incrementAndGet();
		}
	}

	static List<BindingSet> tryEvaluateAggregate(
			final SlotPlan arg,
			final RowState row,
			final int[] groupSlots,
			final AggregateSpec[] aggregates,
			final NativeGroupIteration emitter,
			final TupleExpr explainTarget,
			final ValueExpr havingCondition) {
		// Default entry: parallel is preferred but not required, the tier is AUTO, and fixed
		// contexts are not allowed.
		return tryEvaluateAggregate(arg, row, groupSlots, aggregates, emitter, explainTarget, havingCondition,
				ParallelExecution.PREFER, KernelTier.AUTO, false);
	}

	static List<BindingSet> tryEvaluateAggregateParallel(
			final SlotPlan arg,
			final RowState row,
			final int[] groupSlots,
			final AggregateSpec[] aggregates,
			final NativeGroupIteration emitter,
			final TupleExpr explainTarget,
			final ValueExpr havingCondition,
			final boolean interpreted,
			final boolean allowFixedContexts) {
		// Parallel is required, and the tier is fixed to compiled or interpreted with no AUTO
		// fallback.
		return tryEvaluateAggregate(arg, row, groupSlots, aggregates, emitter, explainTarget, havingCondition,
				ParallelExecution.REQUIRE, interpreted ? KernelTier.INTERPRETED : KernelTier.COMPILED,
				allowFixedContexts);
	}

	static List<BindingSet> tryEvaluateAggregateSerial(
			final SlotPlan arg,
			final RowState row,
			final int[] groupSlots,
			final AggregateSpec[] aggregates,
			final NativeGroupIteration emitter,
			final TupleExpr explainTarget,
			final ValueExpr havingCondition,
			final boolean interpreted,
			final boolean allowFixedContexts) {
		// Parallel is disabled, and the tier is fixed as in the parallel entry.
		return tryEvaluateAggregate(arg, row, groupSlots, aggregates, emitter, explainTarget, havingCondition,
				ParallelExecution.DISABLE, interpreted ? KernelTier.INTERPRETED : KernelTier.COMPILED,
				allowFixedContexts);
	}

	private static List<BindingSet> tryEvaluateAggregate(
			final SlotPlan arg,
			final RowState row,
			final int[] groupSlots,
			final AggregateSpec[] aggregates,
			final NativeGroupIteration emitter,
			final TupleExpr explainTarget,
			final ValueExpr havingCondition,
			final ParallelExecution parallelExecution,
			final KernelTier tier,
			final boolean allowFixedContexts) {
		// A session already attached to this thread is reused. The nested call neither creates nor
		// closes one, and only the outermost owner publishes telemetry.
		final var inherited = LmdbFusedSipFactorizedRuntime.currentOrNull();
		if (inherited != null) {
			return tryEvaluateAggregate(arg, row, groupSlots, aggregates, emitter, explainTarget,
					havingCondition, false, false, parallelExecution, tier, allowFixedContexts);
		}
		// The byte budget defaults to 8L << 20 = 8,388,608 bytes (8 MiB) unless the system
		// property overrides it.
		final var session = LmdbFusedSipFactorizedRuntime.create(
				System.identityHashCode(arg),
				Long.getLong("rdf4j.lmdb.native.fused.maxBytes", 8L << 20),
				row.runtimePlan != null);
		// The try-with-resources detaches the session before the finally block runs. Telemetry is
		// then published while the session is still open, and only after that is it closed.
		try (var ignored = LmdbFusedSipFactorizedRuntime.attach(session)) {
			final var result = tryEvaluateAggregate(arg, row, groupSlots, aggregates, emitter, explainTarget,
					havingCondition, false, false, parallelExecution, tier, allowFixedContexts);
			// A null result means the aggregate was declined, so no materialization boundary is
			// recorded for it.
			if (result != null) {
				session.recordMaterializationBoundary(result.size());
			}
			return result;
		} finally {
			publishFusedTelemetry(row.runtimePlan, session);
			session.close();
		}
	}

	static boolean wildcardIrCandidate(final SlotPlan plan) {
		return LmdbWildcardPredicateBatch.containsWildcard(plan);
	}

	static boolean janinoAdmitted(final SlotPlan plan) {
		// Admission depends only on global codegen enablement, not on the plan.
		return LmdbNativeJaninoCodegen.enabled();
	}

	private static String aggregateRoute(final boolean interpreted, final boolean wildcard) {
		if (wildcard) {
			return interpreted ? "irAggregateWildcardInterpreted" : "irAggregateWildcard";
		}
		return interpreted ? "irAggregateInterpreted" : "irAggregate";
	}

	private static String aggregateRoute(
			final boolean interpreted,
			final LmdbNativeKernelIr.Requirements requirements) {
		// Route precedence is type matrices, then node-domain intersections, then wildcard views,
		// then the plain route.
		if (requirements.typeMatrices > 0) {
			return interpreted ? "irAggregateTypeMatrixInterpreted" : "irAggregateTypeMatrix";
		}
		if (requirements.nodeDomainIntersections > 0) {
			return interpreted
					? "irAggregateNodeDomainIntersectionInterpreted"
					: "irAggregateNodeDomainIntersection";
		}
		return aggregateRoute(interpreted, requirements.wildcardViews > 0);
	}

	private static String parallelAggregateRoute(
			final boolean interpreted,
			final LmdbNativeKernelIr.Requirements requirements) {
		// Parallel routes distinguish only type matrices. Node-domain and wildcard requirements
		// share the general parallel route.
		return requirements.typeMatrices > 0
				? interpreted
						? "irAggregateTypeMatrixParallelInterpreted"
						: "irAggregateTypeMatrixParallel"
				: interpreted ? "irAggregateParallelInterpreted" : "irAggregateParallel";
	}

	static String aggregateRouteForExplanation(
			final SlotPlan arg,
			final RowState row,
			final int[] groupSlots,
			final AggregateSpec[] aggregates,
			final ValueExpr havingCondition,
			final boolean interpreted,
			final boolean strictCompare,
			final boolean allowFixedContexts) {
		return aggregateRouteForExplanation(arg, row, groupSlots, aggregates, havingCondition, interpreted,
				strictCompare, allowFixedContexts, null);
	}

	static String aggregateRouteForExplanation(
			final SlotPlan arg,
			final RowState row,
			final int[] groupSlots,
			final AggregateSpec[] aggregates,
			final ValueExpr havingCondition,
			final boolean interpreted,
			final boolean strictCompare,
			final boolean allowFixedContexts,
			final TupleExpr explainTarget) {
		final AggregateAdmission admission = aggregateAdmission(arg, row, groupSlots, aggregates, havingCondition,
				interpreted, strictCompare, allowFixedContexts, explainTarget);
		// Null when lowering declined the aggregate.
		return admission == null ? null : admission.route();
	}

	record AggregateAdmission(
			String route,
			LmdbNativeKernelLowering.Lowered lowered,
			boolean interpreted) {

		ExecutionResourceWitness executionResourceWitness(final RowState row, final boolean parallel) {
			if (row == null || row.memoryScope == null || lowered.bindings == null
					|| !(lowered.kernel.terminal instanceof LmdbNativeKernelIr.Aggregate)) {
				return null;
			}
			if (!parallel) {
				// Serial execution uses one slot and reserves none at open.
				return new ExecutionResourceWitness(true, false, 1);
			}
			final int workers = parallelProposalWorkers();
			// Parallel execution is refused (null) unless the parallel aggregate proposal is
			// enabled with at least two workers.
			if (!aggregateParallelProposalEnabled() || workers < 2) {
				return null;
			}
			return new ExecutionResourceWitness(true, true, workers);
		}

		NativeAggregatePhysicalPlan physicalPlan(
				final SlotPlan input,
				final RowState row,
				final boolean parallel) {
			// A physical plan exists only for a pattern plan lowered to exactly one producer with
			// an aggregate terminal and no aggregate projections. Anything else yields null.
			if (!(input instanceof PatternPlan) || lowered.kernel.pipeline.size() != 1
					|| lowered.kernel.aggregateProjections != null
					|| !(lowered.kernel.terminal instanceof LmdbNativeKernelIr.Aggregate aggregate)) {
				return null;
			}
			final LmdbNativeKernelIr.Node producer = lowered.kernel.pipeline.get(0);
			if (!(producer instanceof LmdbNativeKernelIr.ScanQuad)
					&& !(producer instanceof LmdbNativeKernelIr.EnumerateAdjKeys)
					&& !(producer instanceof LmdbNativeKernelIr.EnumerateWildcard)) {
				return null;
			}
			boolean orderedEvents = false;
			if (parallel) {
				for (int index = 0; index < aggregate.outputs.length; index++) {
					// In parallel mode, an output of kind 11 whose reducer merge law is not
					// ELIGIBLE_SAMPLE forces ordered event retention.
					orderedEvents |= aggregate.outputs[index].kind == 11
							&& lowered.bindings.groupLayout.outs[index].spec.reducer.mergeLaw
									!= NativeReducerCapabilities.MergeLaw.ELIGIBLE_SAMPLE;
				}
			}
			// Streaming retention is serial only. Parallel execution never streams groups.
			final boolean streaming = !parallel
					&& lowered.kernel.aggregateStateMode
					== LmdbNativeKernelIr.Kernel.AggregateStateMode.STREAMING_GROUPS;
			final NativeTermAuthority authority = row.keyAuthority();
			// Canonical key support comes from the row's key authority when one is present,
			// otherwise from the source.
			final boolean canonicalKeys = authority == null
					? row.source.hasCanonicalIds()
					: authority.supportsCanonicalTermKeys();
			// Retention precedence is ordered events, then streaming, then retained groups
			// (serial, bounded groups, canonical keys), then resident state.
			final NativeAggregatePhysicalPlan.Retention storage;
			if (orderedEvents) {
				storage = NativeAggregatePhysicalPlan.Retention.BOUNDED_EVENTS;
			} else if (streaming) {
				storage = NativeAggregatePhysicalPlan.Retention.STREAMING;
			} else if (!parallel && lowered.kernel.boundedGroups && canonicalKeys) {
				storage = NativeAggregatePhysicalPlan.Retention.RETAINED_GROUPS;
			} else {
				storage = NativeAggregatePhysicalPlan.Retention.RESIDENT_STATE;
			}
			// Grouped, non-streaming plans always hash. Otherwise the loop stops at the first
			// output that needs hashing. Because && binds tighter than ||, that is a distinct
			// output (parallel or HASH mode) or a kind-11 output with a distinct spec.
			boolean hashing = !orderedEvents && aggregate.groupCols.length > 0 && !streaming;
			for (int index = 0; !hashing && !orderedEvents && index < aggregate.outputs.length; index++) {
				final LmdbNativeKernelIr.AggregateOutput output = aggregate.outputs[index];
				hashing = output.isDistinctKind()
						&& (parallel
								|| lowered.kernel.aggregateDistinctModes[index]
										== LmdbNativeKernelIr.Kernel.AggregateDistinctMode.HASH)
						|| output.kind == 11
								&& lowered.bindings.groupLayout.outs[index].spec.distinct;
			}
			// No group columns gives NONE. Otherwise the plan is HASHED unless streaming or
			// ordered events apply.
			final LmdbNativePhysicalVariantKey.GroupingMode grouping = aggregate.groupCols.length == 0
					? LmdbNativePhysicalVariantKey.GroupingMode.NONE
					: !streaming && !orderedEvents
							? LmdbNativePhysicalVariantKey.GroupingMode.HASHED
							: LmdbNativePhysicalVariantKey.GroupingMode.STREAMING_GROUPS;
			final NativeAggregatePhysicalPlan.KeyProperties keyProperties =
					new NativeAggregatePhysicalPlan.KeyProperties(grouping, hashing);
			return new NativeAggregatePhysicalPlan(input, storage,
					new NativeAggregateKernelInput(input, lowered, interpreted, parallel, storage, keyProperties));
		}
	}

	/**
	 * Lowers the aggregate with any recognized HAVING. Null means it declined, and the decline was
	 * recorded when an explain target was given.
	 */
	static AggregateAdmission aggregateAdmission(
			final SlotPlan arg,
			final RowState row,
			final int[] groupSlots,
			final AggregateSpec[] aggregates,
			final ValueExpr havingCondition,
			final boolean interpreted,
			final boolean strictCompare,
			final boolean allowFixedContexts,
			final TupleExpr explainTarget) {
		final LmdbNativeKernelIr.Having having = LmdbNativeKernelLowering.recognizeHaving(havingCondition, aggregates);
		LmdbNativeKernelLowering.Lowered lowered = LmdbNativeKernelLowering.lowerAggregate(
				arg, row, groupSlots, aggregates, having, explainTarget, false, false, strictCompare,
				allowFixedContexts);
		if (lowered == null) {
			recordAggregateLoweringAdmissionDecline(row, explainTarget, interpreted, false, false);
			return null;
		}
		// A compiled kernel that needs wildcard views, while wildcard predicates are disabled and
		// scan sources are enabled, is lowered again with variable-predicate scanning.
		if (!interpreted
				&& lowered.kernel.requirements.wildcardViews > 0
				&& !LmdbNativeKernelIr.wildcardPredicatesEnabled()
				&& LmdbNativeKernelLowering.scanSourcesEnabled()) {
			lowered = LmdbNativeKernelLowering.lowerAggregate(
					arg, row, groupSlots, aggregates, having, explainTarget, false, true, strictCompare,
					allowFixedContexts);
		}
		// Reached with null only after the retry, so the decline records
		// scanVariablePredicates=true.
		if (lowered == null) {
			recordAggregateLoweringAdmissionDecline(row, explainTarget, interpreted, false, true);
			return null;
		}
		return new AggregateAdmission(aggregateRoute(interpreted, lowered.kernel.requirements), lowered,
				interpreted);
	}

	private static void recordAggregateLoweringAdmissionDecline(
			final RowState row,
			final TupleExpr explainTarget,
			final boolean interpreted,
			final boolean preferScans,
			final boolean scanVariablePredicates) {
		// Without an explain target, a lowering decline is not recorded anywhere.
		if (explainTarget == null) {
			return;
		}
		final String reason = "IR_AGGREGATE_LOWERING_DECLINED[phase=strategy-admission;"
				+ "preferScans=" + preferScans
				+ ";scanVariablePredicates=" + scanVariablePredicates
				+ "]";
		LmdbNativeAttemptMetrics.recordDecline(explainTarget,
				interpreted ? "irAggregateInterpreted" : "irAggregate", reason);
		// The runtime plan hears of the decline only for compiled routes outside strategy preview.
		if (!interpreted && !LmdbNativeStrategyPreview.active()
				&& row.runtimePlan != null) {
			row.runtimePlan.janinoDeclined(reason);
		}
	}

	private static String rowRoute(
			final boolean interpreted,
			final boolean distinct,
			final boolean wildcard) {
		// Distinct takes precedence over wildcard in the route name.
		if (distinct) {
			return interpreted ? "irKernelDistinctInterpreted" : "irKernelDistinct";
		}
		if (wildcard) {
			return interpreted ? "irKernelWildcardInterpreted" : "irKernelWildcard";
		}
		return interpreted ? "irKernelInterpreted" : "irKernel";
	}

	/**
	 * Parallel row-kernel routes, kept distinct from the serial route names.
	 */
	private static String parallelRowRoute(final boolean interpreted, final boolean distinct) {
		if (distinct) {
			return interpreted ? "irKernelDistinctParallelInterpreted" : "irKernelDistinctParallel";
		}
		return interpreted ? "irKernelParallelInterpreted" : "irKernelParallel";
	}

	/**
	 * Worker bound for parallel proposal costs: the configured thread count, clipped by max-tasks.
	 */
	static int parallelProposalWorkers() {
		// For example, 8 threads with 4 max tasks gives 4 workers.
		return Math.min(LmdbNativeParallelPipelines.configuredThreads(),
				LmdbNativeParallelPipelines.configuredMaxTasks());
	}

	static LmdbNativeWork parallelProposalWork(final LmdbNativeWork serialWork) {
		final int workers = parallelProposalWorkers();
		// Parallel work is unknown with fewer than two workers or when serial work is unknown.
		// Otherwise the serial low and high bounds are each costed for the worker count.
		if (workers < 2 || !serialWork.known()) {
			return LmdbNativeWork.UNKNOWN;
		}
		return LmdbNativeWork.between(
				LmdbNativeStrategyProposal.parallelCost(serialWork.low(), workers),
				LmdbNativeStrategyProposal.parallelCost(serialWork.high(), workers));
	}

	static LmdbNativeWork parallelStartupWork() {
		return LmdbNativeWork.exact(LmdbNativeStrategyProposal.parallelStartupCost());
	}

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
	 * The route of a kernel row cursor, looking through a fused runtime cursor; null for other cursors.
	 */
	static String openedRowRoute(final RowCursor cursor) {
		// Fused cursors may wrap other fused cursors, so the delegate chain is followed until a
		// kernel cursor or some other cursor is found.
		if (cursor instanceof FusedRuntimeRowCursor fused) {
			return openedRowRoute(fused.delegate);
		}
		if (cursor instanceof KernelRowCursor kernel) {
			return kernel.route;
		}
		return null;
	}

	private static WorkerKernelFactory workerKernelFactory(
			final KernelTier requestedTier,
			final boolean interpretedExecution,
			final long observedRows,
			final Function<LmdbNativeKernelIr.Kernel, JaninoKernel> interpreterTier,
			final String route) {
		return new WorkerKernelFactory(requestedTier, interpretedExecution, observedRows,
				interpreterTier, route);
	}

}
