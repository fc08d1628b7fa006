/*
 * Runs lowered native kernels over LMDB query plans, either as Janino-compiled code or through the
 * kernel interpreter, and produces grouped aggregate results as a materialized list or row results
 * as a cursor that binds kernel columns into the engine row. Both paths follow the same order.
 * They lower the plan, pick a tier, bind the probe, adjacency, domain and view resources, and may
 * try a parallel variant. Only then do they bind and drain the serial kernel. When a binding input
 * is unavailable, many paths reopen themselves with scan-based sources before declining with null.
 * Each open runs inside a fused runtime session attached to the call, and row cursors re-attach
 * that session on every pull. Failure handling keeps real failures ahead of cancellation control
 * signals and closes every resource not handed over to a cursor.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.sail.lmdb.LmdbQueryMemoryManager;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.JaninoKernel;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelCancelledException;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelContext;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelPeerCancelledException;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelQueryCancelledException;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelWorkCounters;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.TypeMatrixContext;

/**
 * Material row-cursor execution owned by the NativeKernel family: runtime fusion and distinct/order/slice modifiers.
 */
@Experimental
final class LmdbNativeKernelExecution {

	/**
	 * Supplies kernels for parallel worker variants. When the serial path already accepted
	 * interpreted execution, it goes straight to the interpreter tier. Otherwise it attempts a
	 * compile under the variant's own shape key with the same observed-row estimate, and falls
	 * back to the interpreter only under AUTO with warm-up enabled. The first decline reason is
	 * kept so that publishDecline can report it once, after the parallel attempt ends.
	 */
	private static final class WorkerKernelFactory
			implements Function<LmdbNativeKernelIr.Kernel, JaninoKernel> {

		private final KernelTier requestedTier;
		private final boolean interpretedExecution;
		private final long observedRows;
		private final Function<LmdbNativeKernelIr.Kernel, JaninoKernel> interpreterTier;
		private final String route;
		/**
		 * compareAndSet from null keeps only the first reason recorded, however many variants
		 * later fail to produce a kernel.
		 */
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
			// Keeps workers on the same tier the serial execution accepted, so no compile is
			// attempted for an interpreted run.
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
			// Only AUTO may fall back to the interpreter; a COMPILED request leaves the kernel
			// null and the variant declines.
			if (kernel == null && requestedTier == KernelTier.AUTO && LmdbNativeKernelInterpreter.warmupEnabled()) {
				kernel = interpreterTier.apply(variant);
			}
			// A reason is stored only when no kernel came back, so a successful interpreter
			// fallback records nothing.
			if (kernel == null) {
				declineReason.compareAndSet(null, attempt.declineReason());
			}
			return kernel;
		}

		private void publishDecline(
				final TupleExpr target,
				final LmdbNativeRuntimePlan.Invocation runtimePlan) {
			final String reason = declineReason.get();
			// Nothing is published when the factory was built without a route (the row path passes
			// null) or when every variant produced a kernel.
			if (route != null && reason != null) {
				LmdbNativeAttemptMetrics.recordDecline(target, route, reason);
				if (runtimePlan != null) {
					runtimePlan.janinoDeclined(reason);
				}
			}
		}
	}

	/**
	 * Entry points pick the mode: the default aggregate and row opens use PREFER, the parallel
	 * proposals use REQUIRE, and the serial proposals and tryEvaluateAggregateSerial use DISABLE.
	 */
	private enum ParallelExecution {
		/** Try the parallel path first and fall back to the serial kernel. */
		PREFER,
		/** Fail closed rather than run the serial kernel body on the consumer thread. */
		REQUIRE,
		/** Run only the serial kernel. */
		DISABLE
	}

	/**
	 * Only the default entry points request AUTO; the proposal and explicit aggregate entries map
	 * their interpreted flag to INTERPRETED or COMPILED.
	 */
	private enum KernelTier {
		/** Compile when available, otherwise interpret. */
		AUTO,
		/** Require the compiled kernel. */
		COMPILED,
		/** Use the semantic interpreter directly. */
		INTERPRETED
	}

	/**
	 * Evidence that an aggregate execution has a bounded resource owner. The compact constructor
	 * rejects an unbounded ledger, fewer than one slot, or reserved worker slots with fewer than
	 * two configured. For example (true, false, 1) is accepted for a serial run, while (true,
	 * true, 1) throws.
	 */
	record ExecutionResourceWitness(
			boolean queryLedgerBounded,
			boolean workerSlotsReservedOnOpen,
			int configuredWorkerSlots) {

		ExecutionResourceWitness {
			if (!queryLedgerBounded || configuredWorkerSlots < 1
					|| (workerSlotsReservedOnOpen && configuredWorkerSlots < 2)) {
				throw new IllegalArgumentException("aggregate resource admission requires its bounded owner");
			}
		}
	}

	private LmdbNativeKernelExecution() {
	}

	/**
	 * Copies the kernel's seven work counters into explain runtime metrics on the target. Null
	 * counters publish nothing.
	 */
	static void publishKernelWork(
			final TupleExpr target,
			final KernelWorkCounters counters) {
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
	/**
	 * PLANNED counts row kernels that passed the tier gates, and OPENED counts row cursors
	 * returned by either the parallel or the serial path.
	 */
	static final java.util.concurrent.atomic.AtomicLong OPENED = new java.util.concurrent.atomic.AtomicLong();
	// Total number of rows produced by kernel buffer fills.
	static final AtomicLong KERNEL_ROWS = new AtomicLong();
	/**
	 * Counts row-kernel declines after lowering starts. Ordered opens skip it at several decline
	 * points.
	 */
	static final java.util.concurrent.atomic.AtomicLong DECLINED = new java.util.concurrent.atomic.AtomicLong();
	/**
	 * Aggregate-kernel counters: agg_planned (an aggregate was lowered and passed the feature gates),
	 * agg_opened (executed to a result), agg_rows (bindings it produced), agg_declined (rejected
	 * during lowering, binding or at runtime).
	 */
	static final AtomicLong AGG_PLANNED = new AtomicLong();
	static final java.util.concurrent.atomic.AtomicLong AGG_OPENED = new java.util.concurrent.atomic.AtomicLong();
	static final java.util.concurrent.atomic.AtomicLong AGG_ROWS = new java.util.concurrent.atomic.AtomicLong();
	static final java.util.concurrent.atomic.AtomicLong AGG_DECLINED = new java.util.concurrent.atomic.AtomicLong();
	/**
	 * The four bind counters are advanced only by recordKernelBind, which splits them by route
	 * prefix and by whether the kernel is the interpreter.
	 */
	static final java.util.concurrent.atomic.AtomicLong COMPILED_BINDS = new java.util.concurrent.atomic.AtomicLong();
	static final java.util.concurrent.atomic.AtomicLong INTERPRETED_BINDS = new java.util.concurrent.atomic.AtomicLong();
	static final java.util.concurrent.atomic.AtomicLong AGG_COMPILED_BINDS = new java.util.concurrent.atomic.AtomicLong();
	static final java.util.concurrent.atomic.AtomicLong AGG_INTERPRETED_BINDS = new java.util.concurrent.atomic.AtomicLong();
	/**
	 * Multiplied by the per-shape open count to give the observed-row estimate passed to compile
	 * attempts; the third open of a shape passes 3 * 4096 = 12288 rows.
	 */
	private static final int ROWS_PER_OPEN_ESTIMATE = 4096;
	/**
	 * Rows requested per fill call. The aggregate buffer holds stride * 256 longs, and row cursors
	 * use this only when encounter-order replay is safe.
	 */
	private static final int FILL_ROWS = 256;
	/**
	 * Counts opens per kernel shape key across all queries, feeding observedRows; cleared by
	 * resetMetrics, so compile warm-up estimates restart from zero.
	 */
	private static final LmdbNativeShapeCounter SHAPE_OPENS = new LmdbNativeShapeCounter();
	/**
	 * distinctKernelEnabled reads the same property name as a literal, with a default of true.
	 */
	static final String DISTINCT_ENABLED_PROPERTY = "rdf4j.lmdb.kernelDistinct.enabled";

	/**
	 * Clears this class's counters, the lowering counters held in LmdbNativeKernelLowering, and
	 * the per-shape open counts, so explain and warm-up state starts fresh together.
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

	/**
	 * The interpreter is recognised by instanceof. Routes starting with neither prefix are counted
	 * nowhere, and "irKernelDistinctInterpreted" run on the interpreter advances
	 * INTERPRETED_BINDS.
	 */
	static void recordKernelBind(final String route, final JaninoKernel kernel) {
		final boolean interpreted = kernel instanceof LmdbNativeKernelInterpreter;
		if (route.startsWith("irAggregate")) {
			(interpreted ? AGG_INTERPRETED_BINDS : AGG_COMPILED_BINDS).incrementAndGet();
		} else if (route.startsWith("irKernel")) {
			(interpreted ? INTERPRETED_BINDS : COMPILED_BINDS).incrementAndGet();
		}
	}

	/**
	 * Default aggregate entry: tries the parallel path first, lets the tier follow availability,
	 * and does not allow fixed contexts.
	 */
	static List<BindingSet> tryEvaluateAggregate(
			final SlotPlan arg,
			final RowState row,
			final int[] groupSlots,
			final AggregateSpec[] aggregates,
			final NativeGroupIteration emitter,
			final TupleExpr explainTarget,
			final ValueExpr havingCondition) {
		return tryEvaluateAggregate(arg, row, groupSlots, aggregates, emitter, explainTarget, havingCondition,
				ParallelExecution.PREFER, KernelTier.AUTO, false);
	}

	/**
	 * Parallel-only aggregate entry: returns null instead of falling back to the serial kernel
	 * when the parallel path declines.
	 */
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
		return tryEvaluateAggregate(arg, row, groupSlots, aggregates, emitter, explainTarget, havingCondition,
				ParallelExecution.REQUIRE, interpreted ? KernelTier.INTERPRETED : KernelTier.COMPILED,
				allowFixedContexts);
	}

	/**
	 * Serial-only aggregate entry: never builds a worker factory or attempts the parallel path.
	 */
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
		return tryEvaluateAggregate(arg, row, groupSlots, aggregates, emitter, explainTarget, havingCondition,
				ParallelExecution.DISABLE, interpreted ? KernelTier.INTERPRETED : KernelTier.COMPILED,
				allowFixedContexts);
	}

	/**
	 * Wraps an aggregate attempt in a fused runtime session, unless one is already attached on
	 * this thread. In that case the inherited session's owner keeps telemetry and close, and the
	 * call runs without one of its own.
	 */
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
		final var inherited = LmdbFusedSipFactorizedRuntime.currentOrNull();
		if (inherited != null) {
			return tryEvaluateAggregate(arg, row, groupSlots, aggregates, emitter, explainTarget,
					havingCondition, false, false, parallelExecution, tier, allowFixedContexts);
		}
		// The session byte budget comes from a system property, defaulting to 8L << 20 = 8,388,608
		// bytes. Telemetry is enabled only when a runtime plan is collecting it.
		final var session = LmdbFusedSipFactorizedRuntime.create(
				System.identityHashCode(arg),
				Long.getLong("rdf4j.lmdb.native.fused.maxBytes", 8L << 20),
				row.runtimePlan != null);
		// The scope attaches the session only for the duration of the attempt, and the finally
		// block publishes telemetry and closes it whether the attempt returns or throws.
		try (var ignored = LmdbFusedSipFactorizedRuntime.attach(session)) {
			final var result = tryEvaluateAggregate(arg, row, groupSlots, aggregates, emitter, explainTarget,
					havingCondition, false, false, parallelExecution, tier, allowFixedContexts);
			// A materialization boundary is recorded only for a produced list, sized by its rows;
			// a declined null result records none.
			if (result != null) {
				session.recordMaterializationBoundary(result.size());
			}
			return result;
		} finally {
			publishFusedTelemetry(row.runtimePlan, session);
			session.close();
		}
	}

	/**
	 * Reports whether the plan contains a wildcard predicate, which selects the wildcard route
	 * name for row proposals.
	 */
	static boolean wildcardIrCandidate(final SlotPlan plan) {
		return LmdbWildcardPredicateBatch.containsWildcard(plan);
	}

	/**
	 * Returns the global Janino codegen switch.
	 */
	static boolean janinoAdmitted(final SlotPlan plan) {
		return LmdbNativeJaninoCodegen.enabled();
	}

	/**
	 * Maps the two flags onto four route names, for example interpreted with wildcard gives
	 * "irAggregateWildcardInterpreted".
	 */
	private static String aggregateRoute(final boolean interpreted, final boolean wildcard) {
		if (wildcard) {
			return interpreted ? "irAggregateWildcardInterpreted" : "irAggregateWildcard";
		}
		return interpreted ? "irAggregateInterpreted" : "irAggregate";
	}

	/**
	 * Precedence is type matrices, then node-domain intersections, then wildcard views.
	 * Requirements with typeMatrices = 1 and wildcardViews = 2 therefore give
	 * "irAggregateTypeMatrix".
	 */
	private static String aggregateRoute(
			final boolean interpreted,
			final LmdbNativeKernelIr.Requirements requirements) {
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

	/**
	 * Parallel names distinguish only type-matrix kernels; node-domain and wildcard kernels both
	 * map to "irAggregateParallel".
	 */
	private static String parallelAggregateRoute(
			final boolean interpreted,
			final LmdbNativeKernelIr.Requirements requirements) {
		return requirements.typeMatrices > 0
				? interpreted
						? "irAggregateTypeMatrixParallelInterpreted"
						: "irAggregateTypeMatrixParallel"
				: interpreted ? "irAggregateParallelInterpreted" : "irAggregateParallel";
	}

	/**
	 * Explanation-only route lookup without an explain target, so lowering declines are not
	 * recorded.
	 */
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
		// Null when lowering declines, so explain shows no aggregate kernel route for that shape.
		final AggregateAdmission admission = aggregateAdmission(arg, row, groupSlots, aggregates, havingCondition,
				interpreted, strictCompare, allowFixedContexts, explainTarget);
		return admission == null ? null : admission.route();
	}

	/**
	 * Result of strategy-time aggregate lowering: the route name, the lowered kernel with its
	 * bindings, and the tier. It derives the resource witness and physical plan a strategy
	 * proposal needs.
	 */
	record AggregateAdmission(
			String route,
			LmdbNativeKernelLowering.Lowered lowered,
			boolean interpreted) {

		/**
		 * Returns null without a row, memory scope or bindings, or when the terminal is not an
		 * aggregate. A serial run gets a one-slot witness that reserves nothing. A parallel run
		 * needs aggregate proposals enabled and at least two workers, and reserves that many
		 * slots.
		 */
		ExecutionResourceWitness executionResourceWitness(final RowState row, final boolean parallel) {
			if (row == null || row.memoryScope == null || lowered.bindings == null
					|| !(lowered.kernel.terminal instanceof LmdbNativeKernelIr.Aggregate)) {
				return null;
			}
			if (!parallel) {
				return new ExecutionResourceWitness(true, false, 1);
			}
			final int workers = parallelProposalWorkers();
			if (!aggregateParallelProposalEnabled() || workers < 2) {
				return null;
			}
			return new ExecutionResourceWitness(true, true, workers);
		}

		/**
		 * Builds a physical plan only for a single-pattern input whose pipeline is one producer
		 * node (a quad scan, adjacency-key enumeration or wildcard enumeration), with no aggregate
		 * projections. Every other shape returns null.
		 */
		NativeAggregatePhysicalPlan physicalPlan(
				final SlotPlan input,
				final RowState row,
				final boolean parallel) {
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
			// In parallel mode, any output of kind 11 whose reducer merge law is not
			// ELIGIBLE_SAMPLE forces bounded event retention. Serial plans never set this flag.
			boolean orderedEvents = false;
			if (parallel) {
				for (int index = 0; index < aggregate.outputs.length; index++) {
					orderedEvents |= aggregate.outputs[index].kind == 11
							&& lowered.bindings.groupLayout.outs[index].spec.reducer.mergeLaw
									!= NativeReducerCapabilities.MergeLaw.ELIGIBLE_SAMPLE;
				}
			}
			// Streaming groups apply only to serial runs whose kernel chose STREAMING_GROUPS
			// state.
			final boolean streaming = !parallel
					&& lowered.kernel.aggregateStateMode
					== LmdbNativeKernelIr.Kernel.AggregateStateMode.STREAMING_GROUPS;
			final NativeTermAuthority authority = row.keyAuthority();
			// Canonical term keys are judged by the row's key authority when present, otherwise by
			// the source.
			final boolean canonicalKeys = authority == null
					? row.source.hasCanonicalIds()
					: authority.supportsCanonicalTermKeys();
			// Retention precedence: bounded events, then streaming, then retained groups (serial,
			// bounded groups and canonical keys all required), then resident state as the
			// remaining case.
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
			// Grouped hashed aggregation hashes keys directly. Otherwise the loop looks for an
			// output that forces hashing: a distinct-kind output run in parallel or in HASH
			// distinct mode, or a kind 11 output whose spec is distinct. Because && binds tighter
			// than ||, the kind 11 clause stands alone. The loop stops at the first match and is
			// skipped when ordered events are set.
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
			// No group columns gives NONE. Grouped plans are HASHED unless streaming or ordered
			// events apply, so a parallel plan with one group column and ordered events gets
			// STREAMING_GROUPS.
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
	 * Strategy-time admission. It lowers once with view-based sources, and for compiled wildcard
	 * kernels, when wildcard predicates are off but scan sources are on, lowers again with scanned
	 * variable predicates. Each decline is recorded with the flags of the attempt that failed.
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
		// Interpreted admissions keep the wildcard lowering, since only the compiled tier needs
		// wildcard predicates enabled.
		if (!interpreted
				&& lowered.kernel.requirements.wildcardViews > 0
				&& !LmdbNativeKernelIr.wildcardPredicatesEnabled()
				&& LmdbNativeKernelLowering.scanSourcesEnabled()) {
			lowered = LmdbNativeKernelLowering.lowerAggregate(
					arg, row, groupSlots, aggregates, having, explainTarget, false, true, strictCompare,
					allowFixedContexts);
		}
		if (lowered == null) {
			recordAggregateLoweringAdmissionDecline(row, explainTarget, interpreted, false, true);
			return null;
		}
		return new AggregateAdmission(aggregateRoute(interpreted, lowered.kernel.requirements), lowered,
				interpreted);
	}

	/**
	 * Records lowering declines against the explain target, and does nothing without one. The
	 * Janino decline also reaches the runtime plan, but only for the compiled route outside
	 * strategy preview.
	 */
	private static void recordAggregateLoweringAdmissionDecline(
			final RowState row,
			final TupleExpr explainTarget,
			final boolean interpreted,
			final boolean preferScans,
			final boolean scanVariablePredicates) {
		if (explainTarget == null) {
			return;
		}
		// The reason carries the phase and both lowering flags so the two admission attempts can
		// be told apart in explain output.
		final String reason = "IR_AGGREGATE_LOWERING_DECLINED[phase=strategy-admission;"
				+ "preferScans=" + preferScans
				+ ";scanVariablePredicates=" + scanVariablePredicates
				+ "]";
		LmdbNativeAttemptMetrics.recordDecline(explainTarget,
				interpreted ? "irAggregateInterpreted" : "irAggregate", reason);
		if (!interpreted && !LmdbNativeStrategyPreview.active()
				&& row.runtimePlan != null) {
			row.runtimePlan.janinoDeclined(reason);
		}
	}

	/**
	 * Distinct overrides wildcard, so a distinct wildcard kernel is reported as "irKernelDistinct"
	 * or its interpreted form.
	 */
	private static String rowRoute(
			final boolean interpreted,
			final boolean distinct,
			final boolean wildcard) {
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
		// Wildcard kernels are not given a separate parallel name.
		if (distinct) {
			return interpreted ? "irKernelDistinctParallelInterpreted" : "irKernelDistinctParallel";
		}
		return interpreted ? "irKernelParallelInterpreted" : "irKernelParallel";
	}

	/**
	 * Worker bound for parallel proposal costs: the configured thread count, clipped by max-tasks.
	 */
	static int parallelProposalWorkers() {
		// For example 8 configured threads with at most 4 tasks gives 4 workers.
		return Math.min(LmdbNativeParallelPipelines.configuredThreads(),
				LmdbNativeParallelPipelines.configuredMaxTasks());
	}

	/**
	 * Scales both serial work bounds through parallelCost. Fewer than two workers, or unknown
	 * serial work, gives UNKNOWN so the proposal cannot be priced below the serial one.
	 */
	static LmdbNativeWork parallelProposalWork(final LmdbNativeWork serialWork) {
		final int workers = parallelProposalWorkers();
		if (workers < 2 || !serialWork.known()) {
			return LmdbNativeWork.UNKNOWN;
		}
		return LmdbNativeWork.between(
				LmdbNativeStrategyProposal.parallelCost(serialWork.low(), workers),
				LmdbNativeStrategyProposal.parallelCost(serialWork.high(), workers));
	}

	/**
	 * Fixed startup cost charged to parallel proposals; serial proposals use ZERO instead.
	 */
	static LmdbNativeWork parallelStartupWork() {
		return LmdbNativeWork.exact(LmdbNativeStrategyProposal.parallelStartupCost());
	}

	/**
	 * Both the aggregate-specific and pipeline switches must be on and at least two workers
	 * configured; AggregateAdmission uses this to refuse a parallel witness.
	 */
	static boolean aggregateParallelProposalEnabled() {
		return LmdbNativeParallelKernelAggregate.enabled()
				&& LmdbNativeParallelPipelines.enabled()
				&& parallelProposalWorkers() >= 2;
	}

	/**
	 * The row-kernel counterpart, checked by the parallel row and distinct-row proposals before
	 * any estimate is computed.
	 */
	private static boolean rowParallelProposalEnabled() {
		return LmdbNativeParallelKernelRows.enabled()
				&& LmdbNativeParallelPipelines.enabled()
				&& parallelProposalWorkers() >= 2;
	}

	/**
	 * The route of a kernel row cursor, looking through a fused runtime cursor; null for other cursors.
	 */
	static String openedRowRoute(final RowCursor cursor) {
		// Recursion unwraps nested fused wrappers until a kernel cursor or another cursor type is
		// found.
		if (cursor instanceof FusedRuntimeRowCursor fused) {
			return openedRowRoute(fused.delegate);
		}
		if (cursor instanceof KernelRowCursor kernel) {
			return kernel.route;
		}
		return null;
	}

	/**
	 * Thin constructor call; the row path passes a null route so that no worker decline is
	 * published for row kernels.
	 */
	private static WorkerKernelFactory workerKernelFactory(
			final KernelTier requestedTier,
			final boolean interpretedExecution,
			final long observedRows,
			final Function<LmdbNativeKernelIr.Kernel, JaninoKernel> interpreterTier,
			final String route) {
		return new WorkerKernelFactory(requestedTier, interpretedExecution, observedRows,
				interpreterTier, route);
	}

	/**
	 * Serial aggregate execution core. It lowers the aggregate, selects a tier, binds probe,
	 * type-matrix, node-domain, adjacency, variable-predicate and domain inputs, tries the
	 * parallel path, then drains the serial kernel into a materialized list. A null return
	 * declines to the general executor. Missing views recurse with preferScans or
	 * scanVariablePredicates set. Resources are declared outside the try so the finally block can
	 * close whatever was acquired before a return or throw.
	 */
	private static List<BindingSet> tryEvaluateAggregate(SlotPlan arg, RowState row, int[] groupSlots,
			AggregateSpec[] aggregates, NativeGroupIteration emitter, TupleExpr explainTarget,
			ValueExpr havingCondition, boolean preferScans, boolean scanVariablePredicates,
			ParallelExecution parallelExecution, KernelTier tier, boolean fixedContexts) {
		NativeLmdbQuerySource.NativeProbe probe = null;
		LmdbNativeKernelScanner scanner = null;
		JaninoKernel kernel = null;
		LmdbNativeKernelHooks hooks = null;
		NativeLmdbQuerySource.NativeAdjacency[] views = null;
		NativeLmdbQuerySource.NodeDomainIntersection[] nodeDomainIntersections = null;
		TypeMatrixContext[] typeMatrices = null;
		// Set only after the list has been fully copied, so work counters are published for
		// complete runs and never for declines or failures.
		boolean publishWork = false;
		// True only while the parallel evaluation runs, so its exceptions propagate unchanged
		// instead of being turned into a decline.
		boolean parallelAttempt = false;
		// Marks the point after which a failure without a control cause is thrown rather than
		// declined.
		boolean executionStarted = false;
		// Tracked so that a failure found during cleanup can close a result list that implements
		// AutoCloseable.
		List<BindingSet> retainedResults = null;
		// The failure already thrown from a catch block, which lets the finally block tell whether
		// cleanup replaced it.
		Throwable primaryFailure = null;
		try {
			// The lowering gets the current preferScans and scanVariablePredicates flags, which
			// retries set one at a time.
			LmdbNativeKernelLowering.Lowered semantic = LmdbNativeKernelLowering.lowerAggregate(arg, row, groupSlots,
					aggregates, LmdbNativeKernelLowering.recognizeHaving(havingCondition, aggregates), explainTarget,
					preferScans, scanVariablePredicates, emitter.strictCompare, fixedContexts);
			if (semantic == null) {
				AGG_DECLINED.incrementAndGet();
				if (row.runtimePlan != null) {
					row.runtimePlan.janinoDeclined(
							"IR_AGGREGATE_LOWERING_DECLINED[preferScans=" + preferScans
									+ "; see nativeStrategyDeclines for the lowering gate]");
				}
				return null;
			}
			// Full telemetry is emitted only when a runtime plan is collecting it.
			LmdbNativeKernelIr.Kernel.TelemetryMode telemetryMode = row.runtimePlan == null
					? LmdbNativeKernelIr.Kernel.TelemetryMode.NONE
					: LmdbNativeKernelIr.Kernel.TelemetryMode.FULL;
			LmdbNativeKernelLowering.Lowered lowered = semantic.withTelemetry(telemetryMode);
			boolean wildcardKernel = lowered.kernel.requirements.wildcardViews > 0;
			// Wildcard kernels can compile only when wildcard predicates are enabled as well as
			// codegen.
			boolean compiledAvailable = LmdbNativeJaninoCodegen.enabled()
					&& (!wildcardKernel || LmdbNativeKernelIr.wildcardPredicatesEnabled());
			// AUTO with compiled kernels unavailable runs the interpreter, while COMPILED never
			// silently interprets.
			boolean interpret = tier == KernelTier.INTERPRETED
					|| (tier == KernelTier.AUTO && !compiledAvailable);
			if (tier == KernelTier.COMPILED && !compiledAvailable) {
				// For a wildcard kernel, the retry lowers with scanned variable predicates so
				// wildcard views are no longer needed. Because the retry passes
				// scanVariablePredicates = true, it cannot take this branch again.
				if (wildcardKernel && !scanVariablePredicates && LmdbNativeKernelLowering.scanSourcesEnabled()) {
					retainedResults = tryEvaluateAggregate(arg, row, groupSlots, aggregates, emitter, explainTarget,
							havingCondition, false, true, parallelExecution, tier, fixedContexts);
					return retainedResults;
				}
				LmdbNativeAttemptMetrics.recordDecline(explainTarget, aggregateRoute(false, wildcardKernel),
						"disabled");
				return null;
			}
			// An interpreted route with the interpreter switched off declines and records the
			// interpreted route name.
			if (interpret && !LmdbNativeKernelInterpreter.enabled()) {
				if (row.runtimePlan != null) {
					row.runtimePlan.janinoDeclined("FEATURE_DISABLED[route="
							+ aggregateRoute(true, wildcardKernel) + "]");
				}
				LmdbNativeAttemptMetrics.recordDecline(explainTarget,
						aggregateRoute(true, wildcardKernel), "disabled");
				return null;
			}
			// Counted only after both tier gates pass, so AGG_PLANNED minus AGG_OPENED includes
			// binding and runtime declines.
			AGG_PLANNED.incrementAndGet();
			String shapeKey = lowered.kernel.shapeKey();
			if (Boolean.getBoolean("rdf4j.lmdb.janinoCodegen.debug")) {
				System.err.println("[ir-aggregate] shape " + shapeKey);
			}
			long observedRows = 0L;
			LmdbNativeJaninoCodegen.KernelAttempt compileAttempt = null;
			if (interpret) {
				kernel = LmdbNativeKernelInterpreter.forAggregate(lowered.kernel);
				if (kernel == null) {
					AGG_DECLINED.incrementAndGet();
					if (row.runtimePlan != null) {
						row.runtimePlan.janinoDeclined(
								"KERNEL_UNAVAILABLE[route=irAggregateInterpreted,reason=unsupported-node]");
					}
					LmdbNativeAttemptMetrics.recordDecline(explainTarget, "irAggregateInterpreted",
							"interpreter-unsupported");
					return null;
				}
			} else {
				// The first open of a shape passes observedRows = 4096 to the compile attempt, the
				// second 8192.
				long opens = SHAPE_OPENS.increment(shapeKey);
				observedRows = opens * ROWS_PER_OPEN_ESTIMATE;
				// REQUIRE uses the parallel route name so compile declines are attributed to the
				// parallel proposal.
				String compileRoute = parallelExecution == ParallelExecution.REQUIRE
						? parallelAggregateRoute(false, lowered.kernel.requirements)
						: aggregateRoute(false, lowered.kernel.requirements);
				compileAttempt = LmdbNativeJaninoCodegen.kernelAttempt(shapeKey, lowered.kernel.className(),
						() -> LmdbNativeKernelEmitter.emit(lowered.kernel), observedRows, compileRoute);
				kernel = compileAttempt.kernel();
				if (kernel == null && tier == KernelTier.AUTO && LmdbNativeKernelInterpreter.warmupEnabled()) {
					// Run on the interpreter while the compiled kernel is not available yet.
					kernel = LmdbNativeKernelInterpreter.forAggregate(lowered.kernel);
					// The flag follows the interpreter fallback, so the route, worker factory and
					// explain path all report interpreted execution.
					interpret = kernel != null;
				}
				// Both the runtime plan and the attempt metrics get the compile attempt's own
				// decline reason.
				if (kernel == null) {
					if (row.runtimePlan != null) {
						row.runtimePlan.janinoDeclined(compileAttempt.declineReason());
					}
					LmdbNativeAttemptMetrics.recordDecline(explainTarget, compileRoute,
							compileAttempt.declineReason());
					return null;
				}
			}
			// Fixes the tier actually accepted, after any warm-up fallback, for the route name and
			// the worker variants.
			final boolean acceptedInterpretedExecution = interpret;
			final String route = aggregateRoute(acceptedInterpretedExecution, lowered.kernel.requirements);
			final String pathTag = route;
			// the kernel is accepted for this execution; bind the resources it reads.
			final long observedRowsForVariants = observedRows;
			// Announced before any binding resource opens.
			NativeExecutionPhaseEvent.kernelInput(lowered.kernel, lowered.bindings, row.cancellation);
			// Opened here and closed in the finally block, unless a retry path closes and nulls it
			// first.
			probe = row.source.newProbe();
			// A null array means a requested type-matrix view could not be obtained, which
			// declines the kernel.
			typeMatrices = LmdbNativeKernelBindings.requestTypeMatrices(lowered.bindings, probe, row);
			if (typeMatrices == null) {
				LmdbNativeAttemptMetrics.recordDecline(explainTarget, route, "type-matrix-view-unavailable");
				AGG_DECLINED.incrementAndGet();
				return null;
			}
			// Null again means a requested intersection was unavailable; declined with the same
			// counter.
			nodeDomainIntersections = LmdbNativeKernelBindings.requestNodeDomainIntersections(lowered.bindings,
					probe);
			if (nodeDomainIntersections == null) {
				LmdbNativeAttemptMetrics.recordDecline(explainTarget, route,
						"node-domain-intersection-unavailable");
				if (row.runtimePlan != null) {
					row.runtimePlan.janinoDeclined(
							"BIND_INPUT_UNAVAILABLE[route=" + route + ",resource=nodeDomainIntersection]");
				}
				AGG_DECLINED.incrementAndGet();
				return null;
			}
			// Adjacency usage is recorded per request even when the array is null, which marks all
			// requests unavailable.
			views = lowered.bindings.requestAdjacencies(probe);
			recordAdjacencyBindings(row, lowered.bindings, views, "irAggregate");
			LmdbNativeKernelBindings.VariablePredicateViews variableViews = LmdbNativeKernelBindings
					.requestVariablePredicateViews(lowered.bindings, probe);
			if (variableViews == null) {
				// When scan sources are allowed, it retries lowering with scanned variable
				// predicates. The adjacencies, probe and kernel are closed and nulled first, so
				// the retry opens its own and the finally block does not close them twice. Any
				// adjacency close failure is thrown before the retry.
				if (!preferScans && !scanVariablePredicates && LmdbNativeKernelLowering.scanSourcesEnabled()) {
					final Throwable viewFailure = LmdbNativeKernelBindings.closeAdjacencies(views, null);
					views = null;
					rethrowFailure(viewFailure);
					probe.close();
					probe = null;
					kernel.close();
					kernel = null;
					retainedResults = tryEvaluateAggregate(arg, row, groupSlots, aggregates, emitter,
							explainTarget, havingCondition, false, true, parallelExecution, tier,
							fixedContexts);
					return retainedResults;
				}
				LmdbNativeAttemptMetrics.recordDecline(explainTarget, pathTag,
						"variable-predicate-view-unavailable");
				if (row.runtimePlan != null) {
					row.runtimePlan.janinoDeclined(
							"BIND_INPUT_UNAVAILABLE[route=" + route + ",resource=variablePredicateView]");
				}
				AGG_DECLINED.incrementAndGet();
				return null;
			}
			// Missing adjacency views retry once with preferScans = true, which stops further
			// recursion through this branch.
			if (views == null) {
				if (!preferScans && LmdbNativeKernelLowering.scanSourcesEnabled()) {
					probe.close();
					probe = null;
					kernel.close();
					kernel = null;
					retainedResults = tryEvaluateAggregate(arg, row, groupSlots, aggregates, emitter,
							explainTarget, havingCondition, true, scanVariablePredicates, parallelExecution,
							tier, fixedContexts);
					return retainedResults;
				}
				if (Boolean.getBoolean("rdf4j.lmdb.janinoCodegen.debug")) {
					System.err.println("[ir-aggregate] decline: adjacency-unavailable");
				}
				LmdbNativeAttemptMetrics.recordDecline(explainTarget, pathTag, "adjacency-unavailable");
				if (row.runtimePlan != null) {
					row.runtimePlan
							.janinoDeclined("BIND_INPUT_UNAVAILABLE[route=" + route + ",resource=adjacency]");
				}
				AGG_DECLINED.incrementAndGet();
				return null;
			}
			// Domains are bound under the final route name.
			LmdbNativeKernelBindings.BoundDomains domains = lowered.bindings.bindDomains(probe, row, route);
			// Declines when a kernel needing ordered or unique inputs gets views or domains that
			// do not meet that requirement.
			if (!orderedInputsAvailable(lowered, views, domains)) {
				if (row.runtimePlan != null) {
					row.runtimePlan
							.janinoDeclined("BIND_INPUT_UNAVAILABLE[route=" + route + ",resource=orderedInput]");
				}
				AGG_DECLINED.incrementAndGet();
				return null;
			}
			// Named from the accepted tier, so an interpreted warm-up reports
			// "irAggregateParallelInterpreted".
			String parallelRoute = parallelAggregateRoute(acceptedInterpretedExecution, lowered.kernel.requirements);
			// Interpreter variants are chosen by terminal: Emit terminals get a row interpreter
			// and aggregate terminals an aggregate one.
			WorkerKernelFactory parallelKernels = parallelExecution == ParallelExecution.DISABLE
					? null
					: workerKernelFactory(tier, acceptedInterpretedExecution, observedRowsForVariants,
							variant -> variant.terminal instanceof LmdbNativeKernelIr.Emit
									? LmdbNativeKernelInterpreter.forRows(variant)
									: LmdbNativeKernelInterpreter.forAggregate(variant),
							parallelRoute);
			parallelAttempt = parallelExecution != ParallelExecution.DISABLE;
			// A non-null list means the parallel path produced the final results, so the serial
			// kernel is never bound.
			final List<BindingSet> parallelRows = parallelExecution == ParallelExecution.DISABLE
					? null
					: LmdbNativeParallelKernelAggregate.tryEvaluate(lowered, views, variableViews,
					nodeDomainIntersections, typeMatrices, domains, arg, row, emitter, explainTarget,
					parallelKernels, parallelRoute);
			parallelAttempt = false;
			if (parallelRows != null) {
				AGG_OPENED.incrementAndGet();
				AGG_ROWS.addAndGet(parallelRows.size());
				LmdbNativeExplain.recordExecutionPath(explainTarget, parallelRoute);
				if (row.runtimePlan != null) {
					// The activation order comes from the multi-join plan as derived for this row;
					// other plans report themselves alone.
					final SlotPlan[] actualOrder = arg instanceof MultiJoinPlan
							? ((MultiJoinPlan) arg).derivedPlan(row).order
							: new SlotPlan[] { arg };
					row.runtimePlan.janinoActivated(activationRoute(route + "Parallel", lowered), actualOrder);
					row.runtimePlan.activate(parallelRoute, actualOrder);
				}
				retainedResults = parallelRows;
				return parallelRows;
			}
			// Only reached after a parallel decline, so the first worker compile decline, if any,
			// is published here.
			if (parallelExecution != ParallelExecution.DISABLE) {
				parallelKernels.publishDecline(explainTarget, row.runtimePlan);
			}
			// Declines without running the serial kernel; the finally block still closes the bound
			// resources.
			if (parallelExecution == ParallelExecution.REQUIRE) {
				return null;
			}
			// Hooks are only registered when the bindings or the kernel ask for them.
			hooks = !lowered.bindings.needsHooks() && !lowered.kernel.requirements.hooks
					? null
					: new LmdbNativeKernelHooks(row, lowered.bindings);
			// Strict comparison follows the lowering's strict-order flag.
			if (hooks != null) {
				hooks.orderComparatorStrict(lowered.strictOrderCompare);
			}
			// A scanner is built only when the kernel has scan sites.
			scanner = lowered.kernel.requirements.scans > 0 ? new LmdbNativeKernelScanner(row, lowered.bindings.scanSites) : null;
			KernelContext kernelContext = lowered.bindings
					.context(views, domains, row, hooks, scanner, variableViews)
					.withNodeDomainIntersections(nodeDomainIntersections)
					.withTypeMatrices(typeMatrices);
			// Set just before bind, so bind and fill failures without a control cause propagate
			// instead of declining.
			executionStarted = true;
			LmdbNativeJaninoCodegen.bind(kernel, kernelContext, route);
			// Stops before the first fill when cancellation arrived while resources were being
			// bound.
			KernelRuntime.checkCancelled(kernelContext.cancellation);
			int stride = lowered.kernel.stride();
			// A stride of 3 longs per row gives a 768-long buffer holding 256 rows.
			long[] buffer = new long[stride * FILL_ROWS];
			final JaninoKernel acceptedKernel = kernel;
			final LmdbNativeKernelHooks acceptedHooks = hooks;
			// Pulls rows lazily: the buffer is refilled once every filled row has been emitted,
			// and a fill returning 0 ends the sequence with null. The copy is charged to the query
			// memory ledger.
			List<BindingSet> results = NativeReplayBindingList.copy(new NativeReplayBindingList.BindingRows() {
					private int next;
					private int filled;

					@Override
					public BindingSet next() {
						if (next >= filled) {
							filled = LmdbNativeJaninoCodegen.fill(acceptedKernel, buffer, FILL_ROWS, route);
							next = 0;
							if (filled == 0) {
								return null;
							}
						}
						// Each group row starts at next * stride, so with stride 3 the second row
						// reads buffer[3..5].
						return emitter.kernelGroupRow(buffer, next++ * stride, lowered.bindings.groupLayout,
								acceptedHooks);
					}
			}, emitter, row.memoryScope.ledger(LmdbNativeHashJoin.queryMemory()));
			retainedResults = results;
			AGG_OPENED.incrementAndGet();
			AGG_ROWS.addAndGet(results.size());
			// fill is exhausted and the BindingList is copied; interpreter and compiled
			// aggregate kernels expose their per-evaluate work counters once.
			publishWork = true;
			// Only type-matrix and node-domain kernels set a selected-operator metric.
			publishStructuralOperator(explainTarget, lowered.kernel.requirements);
			LmdbNativeExplain.recordExecutionPath(explainTarget, pathTag);
			if (row.runtimePlan != null) {
				final SlotPlan[] actualOrder = arg instanceof MultiJoinPlan
						? ((MultiJoinPlan) arg).derivedPlan(row).order
						: new SlotPlan[] { arg };
				row.runtimePlan.janinoActivated(activationRoute(route, lowered), actualOrder);
				row.runtimePlan.activate(pathTag, actualOrder);
			}
			return results;
		} catch (RuntimeException | IOException e) {
			if (parallelAttempt) {
				if (e instanceof RuntimeException) {
					primaryFailure = (RuntimeException) e;
					throw (RuntimeException) e;
				}
				// A checked IOException from the parallel path is wrapped so it can leave this
				// method.
				QueryEvaluationException eval = new QueryEvaluationException(e);
				primaryFailure = eval;
				throw eval;
			}
			try {
				// If this rethrows, that failure becomes primary so the finally block does not
				// throw again.
				LmdbNativeJaninoCodegen.rethrowValidationFailure(e);
			} catch (RuntimeException failure) {
				primaryFailure = failure;
				throw failure;
			}
			// Once the kernel has started executing, a failure without a control cause is
			// propagated instead of being declined.
			if (executionStarted && !hasControlCause(e)) {
				if (e instanceof RuntimeException) {
					primaryFailure = (RuntimeException) e;
					throw (RuntimeException) e;
				}
				QueryEvaluationException failure = new QueryEvaluationException(e);
				primaryFailure = failure;
				throw failure;
			}
			// A control-caused failure that resolves to a real failure or one of the four control
			// signals is thrown; otherwise the attempt declines below.
			Throwable original = serialTerminalFailure(e);
			if (original != null) {
				primaryFailure = original;
				if (original instanceof RuntimeException) {
					throw (RuntimeException) original;
				}
				// Errors can come back as the real failure inside a control graph and are rethrown
				// as Errors.
				if (original instanceof Error) {
					throw (Error) original;
				}
				QueryEvaluationException failure = new QueryEvaluationException(original);
				primaryFailure = failure;
				throw failure;
			}
			if (Boolean.getBoolean("rdf4j.lmdb.janinoCodegen.debug")) {
				System.err.println("[ir-aggregate] decline: exception " + e);
			}
			// Pre-execution failures with no terminal cause count as aggregate declines and return
			// null.
			AGG_DECLINED.incrementAndGet();
			if (row.runtimePlan != null) {
				row.runtimePlan
						.janinoDeclined("RUNTIME_FAILURE[route=irAggregate,type=" + e.getClass().getName()
								+ ",message=" + e.getMessage() + "]");
			}
			return null;
		} catch (Error e) {
			primaryFailure = e;
			throw e;
		} finally {
			// Closes in a fixed order (hook filters, kernel, scanner, adjacencies, probe), folding
			// each close failure in with addFailure so that one failure does not skip the
			// remaining closes.
			Throwable failure = null;
			try {
				if (hooks != null) {
					hooks.closeFilters();
				}
			} catch (RuntimeException | Error e) {
				failure = e;
			}
			try {
				if (kernel != null) {
					kernel.close();
					if (publishWork) {
						// Work counters are read after close and only for a completed run.
						publishKernelWork(explainTarget, kernel.workCounters());
					}
				}
			} catch (RuntimeException | Error e) {
				failure = addFailure(failure, e);
			}
			try {
				if (scanner != null) {
					scanner.close();
				}
			} catch (RuntimeException | Error e) {
				failure = addFailure(failure, e);
			}
			failure = LmdbNativeKernelBindings.closeAdjacencies(views, failure);
			try {
				if (probe != null) {
					probe.close();
				}
			} catch (RuntimeException | Error e) {
				failure = addFailure(failure, e);
			}
			// Merges the catch-block failure with cleanup failures under the same control-signal
			// precedence.
			Throwable retainedFailure = addFailure(primaryFailure, failure);
			// A clean exit still checks cancellation and the probe deadline, so a cancel that
			// arrived during a successful run surfaces here.
			if (retainedFailure == null) {
				try {
					row.cancellation.check();
					LmdbNativeProbeDeadline.poll(0);
				} catch (RuntimeException | Error e) {
					retainedFailure = e;
				}
			}
			// The retained list is closed only when a failure is about to propagate.
			if (retainedFailure != null && retainedResults instanceof AutoCloseable) {
				retainedFailure = KernelRuntime.closeResource((AutoCloseable) retainedResults, retainedFailure);
			}
			// Rethrows only when there was no primary failure, or when merging replaced it; an
			// unchanged primary failure is already propagating from the catch block.
			if (primaryFailure == null || retainedFailure != primaryFailure) {
				rethrowFailure(retainedFailure);
			}
		}
	}

	private static void publishStructuralOperator(TupleExpr target, LmdbNativeKernelIr.Requirements requirements) {
		if (requirements.typeMatrices > 0) {
			LmdbNativeExplain.setRuntimeMetric(target, "nativeIrSelectedOperatorActual", "TypeMatrixAggregate");
		} else if (requirements.nodeDomainIntersections > 0) {
			LmdbNativeExplain.setRuntimeMetric(target, "nativeIrSelectedOperatorActual",
					"EnumerateNodeDomainIntersection");
		}
	}

	/**
	 * Default row open: declines early when the plan has fewer than two scan leaves, then prefers
	 * parallel with the AUTO tier inside a fused session.
	 */
	static RowCursor tryOpenRows(SlotPlan plan, RowState row, TupleExpr originalExpr) throws IOException {
		if (!hasFusionOpportunity(plan)) {
			LmdbNativeAttemptMetrics.recordDecline(originalExpr, "irKernel", "no-fusion-opportunity");
			return null;
		}
		return openWithFusedRuntime(plan, row,
				() -> tryOpenRows(plan, row, originalExpr, false, null, null, ParallelExecution.PREFER,
						KernelTier.AUTO));
	}

	/**
	 * Serial row proposal on an explicit tier.
	 */
	static LmdbNativeStrategyProposal<RowCursor> proposeRows(SlotPlan plan, RowState row, TupleExpr originalExpr,
			boolean interpreted) {
		return proposeRows(plan, row, originalExpr, ParallelExecution.DISABLE,
				interpreted ? KernelTier.INTERPRETED : KernelTier.COMPILED);
	}

	/**
	 * Parallel proposals are refused, with a captured decline, before any estimate is computed
	 * when parallel row kernels cannot run.
	 */
	static LmdbNativeStrategyProposal<RowCursor> proposeParallelRows(SlotPlan plan, RowState row, TupleExpr originalExpr,
			boolean interpreted) {
		if (!rowParallelProposalEnabled()) {
			LmdbNativeAttemptMetrics.captureDecline(parallelRowRoute(interpreted, false),
					"Parallel row kernels require enabled pipelines and at least two configured workers");
			return null;
		}
		return proposeRows(plan, row, originalExpr, ParallelExecution.REQUIRE,
				interpreted ? KernelTier.INTERPRETED : KernelTier.COMPILED);
	}

	/**
	 * Builds a priced row-kernel proposal whose opener runs later. Work, planning work and startup
	 * cost are serial estimates, or parallel-scaled ones for REQUIRE. Nothing is lowered or opened
	 * here.
	 */
	private static LmdbNativeStrategyProposal<RowCursor> proposeRows(SlotPlan plan, RowState row, TupleExpr originalExpr,
			ParallelExecution parallelExecution, KernelTier requestedTier) {
		boolean wildcard = wildcardIrCandidate(plan);
		boolean interpretedTier = requestedTier == KernelTier.INTERPRETED;
		String tag = parallelExecution == ParallelExecution.REQUIRE
				? parallelRowRoute(interpretedTier, false)
				: rowRoute(interpretedTier, false, wildcard);
		if (!hasFusionOpportunity(plan)) {
			LmdbNativeAttemptMetrics.captureDecline(tag, "The compiled input has no operator fusion opportunity");
			LmdbNativeAttemptMetrics.recordDecline(originalExpr, "irKernel", "no-fusion-opportunity");
			return null;
		}

		// The interpreted tier needs the interpreter switch, and the compiled tier the codegen
		// admission.
		boolean tierAvailable = interpretedTier
				? LmdbNativeKernelInterpreter.enabled()
				: janinoAdmitted(plan);
		if (!tierAvailable) {
			LmdbNativeAttemptMetrics.captureDecline(tag, interpretedTier
					? "Interpreted kernels are disabled"
					: "Compiled kernels are disabled or not admitted for the compiled terminal");
			// The disabled decline is recorded only when neither tier could run.
			if (requestedTier == KernelTier.COMPILED && !LmdbNativeKernelInterpreter.enabled()) {
				if (row.runtimePlan != null) {
					row.runtimePlan.janinoDeclined("FEATURE_DISABLED[rdf4j.lmdb.janinoCodegen.enabled=false]");
				}
				LmdbNativeAttemptMetrics.recordDecline(originalExpr, "irKernel", "disabled");
			}
			return null;
		}
		long boundMask = row.boundMask();
		LmdbNativeWork serialWork = plan.estimateWork(row, boundMask);
		LmdbNativeWork serialPlanning = LmdbNativeWork.planning(plan, row, boundMask);
		// Parallel work bounds divide the serial estimate through parallelCost; unknown serial
		// work stays unknown.
		LmdbNativeWork work = parallelExecution == ParallelExecution.REQUIRE
				? parallelProposalWork(serialWork)
				: serialWork;
		LmdbNativeWork planning = parallelExecution == ParallelExecution.REQUIRE
				? parallelProposalWork(serialPlanning)
				: serialPlanning;
		// Parallel proposals add a fixed startup cost, and serial ones add nothing.
		LmdbNativeWork startup = parallelExecution == ParallelExecution.REQUIRE
				? parallelStartupWork()
				: LmdbNativeWork.ZERO;
		double rows = LmdbNativeWork.rowsOut(plan, row, boundMask);
		// The opener wraps the deferred open in its own fused session, and the cleanup callback
		// does nothing.
		return new LmdbNativeStrategyProposal<>(
				() -> openWithFusedRuntime(plan, row,
						() -> tryOpenRows(plan, row, originalExpr, false, null, null, parallelExecution, requestedTier)),
				work, startup,
				rows, tag, () -> {
				}
		).withPlanningWork(planning);
	}

	/**
	 * Defaults to true when the property is absent.
	 */
	static boolean distinctKernelEnabled() {
		return Boolean
				.parseBoolean(System.getProperty("rdf4j.lmdb.kernelDistinct.enabled", "true"));
	}

	static LmdbNativeStrategyProposal<RowCursor> proposeDistinctRows(SlotPlan plan, RowState row, TupleExpr originalExpr,
			int[] distinctSlots, boolean interpreted) {
		return proposeDistinctRows(plan, row, originalExpr, distinctSlots, ParallelExecution.DISABLE,
				interpreted ? KernelTier.INTERPRETED : KernelTier.COMPILED);
	}

	static LmdbNativeStrategyProposal<RowCursor> proposeParallelDistinctRows(SlotPlan plan, RowState row,
			TupleExpr originalExpr, int[] distinctSlots, boolean interpreted) {
		// Returns null silently, without capturing a decline reason.
		if (!rowParallelProposalEnabled()) {
			return null;
		}
		return proposeDistinctRows(plan, row, originalExpr, distinctSlots, ParallelExecution.REQUIRE,
				interpreted ? KernelTier.INTERPRETED : KernelTier.COMPILED);
	}

	/**
	 * Distinct row proposal: prices the open with estimateDistinctWork, which can discount
	 * children that only witness existence, and defers a distinct-lowered open.
	 */
	private static LmdbNativeStrategyProposal<RowCursor> proposeDistinctRows(SlotPlan plan, RowState row,
			TupleExpr originalExpr, int[] distinctSlots, ParallelExecution parallelExecution,
			KernelTier requestedTier) {
		if (!distinctKernelEnabled()) {
			LmdbNativeAttemptMetrics.recordDecline(originalExpr, "irKernelDistinct", "disabled");
			return null;
		}
		// Null or empty distinct slots, or no fusion opportunity, declines without recording
		// anything.
		if (distinctSlots == null || distinctSlots.length == 0 || !hasFusionOpportunity(plan)) {
			return null;
		}
		boolean interpretedTier = requestedTier == KernelTier.INTERPRETED;
		if (interpretedTier ? !LmdbNativeKernelInterpreter.enabled() : !janinoAdmitted(plan)) {
			// As in proposeRows, "disabled" is recorded only when neither tier is usable.
			if (requestedTier == KernelTier.COMPILED && !LmdbNativeKernelInterpreter.enabled()) {
				LmdbNativeAttemptMetrics.recordDecline(originalExpr, "irKernelDistinct", "disabled");
			}
			return null;
		}
		// The literals match parallelRowRoute and rowRoute with distinct set.
		String tag = parallelExecution == ParallelExecution.REQUIRE
				? interpretedTier ? "irKernelDistinctParallelInterpreted" : "irKernelDistinctParallel"
				: interpretedTier ? "irKernelDistinctInterpreted" : "irKernelDistinct";
		long boundMask = row.boundMask();

		// Both the run-time and planning estimates use the same witness discount.
		LmdbNativeWork serialWork = estimateDistinctWork(plan, row, boundMask, distinctSlots, false);
		LmdbNativeWork serialPlanning = estimateDistinctWork(plan, row, boundMask, distinctSlots, true);
		LmdbNativeWork work = parallelExecution == ParallelExecution.REQUIRE
				? parallelProposalWork(serialWork)
				: serialWork;
		LmdbNativeWork planning = parallelExecution == ParallelExecution.REQUIRE
				? parallelProposalWork(serialPlanning)
				: serialPlanning;
		LmdbNativeWork startup = parallelExecution == ParallelExecution.REQUIRE
				? parallelStartupWork()
				: LmdbNativeWork.ZERO;
		double rows = LmdbNativeWork.rowsOut(plan, row, boundMask);
		return new LmdbNativeStrategyProposal<>(
				() -> openWithFusedRuntime(plan, row,
						() -> tryOpenRows(plan, row, originalExpr, false, distinctSlots, null, parallelExecution,
								requestedTier)),
				work, startup, rows, tag, () -> {
				}).withPlanningWork(planning);
	}

	/**
	 * Lower-bounds distinct multi-join work by treating some children as existence checks. A child
	 * is witness-only when it introduces unshared, initially unbound slots, none of them distinct
	 * slots, and all its other produced slots are already bound. It costs 8 per prefix row and
	 * does not multiply the prefix. Unknown child work, NaN rows or an infinite prefix falls back
	 * to the full estimate.
	 */
	private static LmdbNativeWork estimateDistinctWork(SlotPlan plan, RowState row, long boundMask,
			int[] distinctSlots, boolean planning) {
		LmdbNativeWork full = planning
				? LmdbNativeWork.planning(plan, row, boundMask)
				: plan.estimateWork(row, boundMask);
		if (!(plan instanceof MultiJoinPlan)) {
			return full;
		}

		SlotPlan[] children = ((MultiJoinPlan) plan).children;
		long retained = 0L;
		for (int slot : distinctSlots) {
			// Slots are bit positions in a long, so each distinct slot must lie in 0..63.
			retained |= 1L << slot;
		}

		long seen = 0L;
		long shared = 0L;
		for (SlotPlan child : children) {
			long produced = child.producedMask();
			// A slot produced by two or more children lands in shared and is never counted as
			// introduced.
			shared |= produced & seen;
			seen |= produced;
		}

		// Example: A produces slots {0,1} with low work 100 and 50 rows, B produces {1,2}, the
		// distinct slots are {0}, and nothing is bound. Slot 1 is shared. A introduces the
		// retained slot 0, so low = 100 and the prefix becomes 50. B introduces only slot 2 and
		// its slot 1 is already bound, so it is a witness and low = 100 + 50 * 8 = 500.
		double prefixRows = 1.0;
		double low = 0.0;
		long mask = boundMask;
		for (SlotPlan child : children) {
			long produced = child.producedMask();
			long introduced = produced & ~shared & ~boundMask;
			boolean witnessOnly = introduced != 0L
					&& (introduced & retained) == 0L
					&& (produced & ~introduced & ~mask) == 0L;

			LmdbNativeWork childWork = planning
					? LmdbNativeWork.planning(child, row, mask)
					: child.estimateWork(row, mask);
			double childRows = LmdbNativeWork.rowsOut(child, row, mask);
			if (!childWork.known() || Double.isNaN(childRows)) {
				return full;
			}
			if (witnessOnly) {
				// Witness children add a fixed 8 units per prefix row and leave the prefix row
				// count unchanged.
				low += prefixRows * 8.0;
			} else {
				low += childWork.low() * prefixRows;
				prefixRows *= childRows;
				if (!Double.isFinite(prefixRows)) {
					return full;
				}
			}
			mask |= produced;
		}

		// With unknown full work only the lower bound is known; otherwise the low bound is capped
		// at full.high so the range stays valid.
		if (!full.known()) {
			return LmdbNativeWork.atLeast(low);
		}
		return LmdbNativeWork.between(Math.min(low, full.high()), full.high());
	}

	/**
	 * Order slots, sort directions and slice bounds fused into the kernel.
	 */
	static final class OrderedMods {
		/**
		 * Ordering and slice settings carried unchanged into lowerOrderedRows. Ordered opens use
		 * the same retries as plain rows but record no declines at most of their decline points.
		 */
		final int[] orderSlots;
		final boolean[] ascending;
		final long limit;
		final long offset;
		final boolean strictCompare;

		OrderedMods(int[] orderSlots, boolean[] ascending, long limit, long offset, boolean strictCompare) {
			this.orderSlots = orderSlots;
			this.ascending = ascending;
			this.limit = limit;
			this.offset = offset;
			this.strictCompare = strictCompare;
		}
	}

	/**
	 * Opens ordered kernel rows when the plan has a fusion opportunity and a kernel tier is enabled.
	 */
	static RowCursor tryOpenOrderedRows(SlotPlan plan, RowState row, TupleExpr originalExpr, int[] orderSlots,
			boolean[] orderAscending, long limit, long offset, boolean strictCompare) throws IOException {
		// Either tier being enabled is enough; the tier is chosen later as AUTO with parallel
		// preferred.
		if (!hasFusionOpportunity(plan) || !(LmdbNativeJaninoCodegen.enabled()
				|| LmdbNativeKernelInterpreter.enabled())) {
			return null;
		}
		return openWithFusedRuntime(plan, row, () -> tryOpenRows(plan, row, originalExpr,
				false, null, new OrderedMods(orderSlots, orderAscending, limit, offset, strictCompare),
				ParallelExecution.PREFER, KernelTier.AUTO));
	}

	/**
	 * Deferred cursor opener that may throw IOException, used so a fused session can be attached
	 * around the open.
	 */
	@FunctionalInterface
	private interface RowCursorFactory {
		RowCursor open() throws IOException;
	}

	/**
	 * Nested opens reuse the session already attached on this thread. A new session ends in one of
	 * two ways. On failure or a null cursor it is published and closed here. Otherwise it passes
	 * to FusedRuntimeRowCursor, which re-attaches it for every pull and closes it with the cursor.
	 */
	private static RowCursor openWithFusedRuntime(SlotPlan plan, RowState row, RowCursorFactory factory)
			throws IOException {
		if (LmdbFusedSipFactorizedRuntime.currentOrNull() != null) {
			return factory.open();
		}
		LmdbFusedSipFactorizedRuntime.Session session = LmdbFusedSipFactorizedRuntime
				.create(System.identityHashCode(plan), row.runtimePlan != null);
		RowCursor cursor;
		try (LmdbFusedSipFactorizedRuntime.Scope ignored = LmdbFusedSipFactorizedRuntime.attach(session)) {
			cursor = factory.open();
		} catch (IOException | RuntimeException | Error t) {
			publishFusedTelemetry(row.runtimePlan, session);
			session.close();
			throw t;
		}
		if (cursor == null) {
			publishFusedTelemetry(row.runtimePlan, session);
			session.close();
			return null;
		}
		return new FusedRuntimeRowCursor(cursor, session, row.runtimePlan);
	}

	/**
	 * Fusion needs at least two scan leaves; for example a single pattern under a filter counts 1
	 * and declines.
	 */
	private static boolean hasFusionOpportunity(SlotPlan plan) {
		return scanCount(plan, 0) > 1;
	}

	/**
	 * Counts scan-like leaves and stops once the count exceeds 1. Join(Pattern, Filter(Pattern))
	 * counts 2, while a lone MultiValuePatternPlan counts 1.
	 */
	private static int scanCount(SlotPlan plan, int found) {
		// Short-circuits so deep trees stop being walked once fusion is already justified.
		if (found > 1) {
			return found;
		}
		if (plan instanceof PatternPlan || plan instanceof MultiValuePatternPlan || plan instanceof PathPlan) {
			return found + 1;
		}
		if (plan instanceof FilterPlan) {
			return scanCount(((FilterPlan) plan).arg, found);
		}
		if (plan instanceof ExtensionPlan) {
			return scanCount(((ExtensionPlan) plan).arg, found);
		}
		// Children are visited in order, and the loop returns as soon as two leaves are found.
		if (plan instanceof MultiJoinPlan) {
			int total = found;
			for (SlotPlan child : ((MultiJoinPlan) plan).children) {
				total = scanCount(child, total);
				if (total > 1) {
					return total;
				}
			}
			return total;
		}
		if (plan instanceof JoinPlan) {
			return scanCount(((JoinPlan) plan).right, scanCount(((JoinPlan) plan).left, found));
		}
		if (plan instanceof LeftJoinPlan) {
			return scanCount(((LeftJoinPlan) plan).right, scanCount(((LeftJoinPlan) plan).left, found));
		}
		if (plan instanceof UnionPlan) {
			return scanCount(((UnionPlan) plan).right, scanCount(((UnionPlan) plan).left, found));
		}
		if (plan instanceof MinusPlan) {
			return scanCount(((MinusPlan) plan).right, scanCount(((MinusPlan) plan).left, found));
		}
		// any other plan shape counts as enough scans on its own
		return found + 2;
	}

	/**
	 * Opens without a scanned-predicate set or scanned variable predicates, the starting point
	 * that retries change.
	 */
	private static RowCursor tryOpenRows(SlotPlan plan, RowState row, TupleExpr originalExpr, boolean preferScans, int[] distinctSlots, OrderedMods ordered, ParallelExecution parallelExecution, KernelTier requestedTier) throws IOException {
		return tryOpenRows(plan, row, originalExpr, preferScans, distinctSlots, ordered, null, false,
				parallelExecution, requestedTier);
	}

	/**
	 * Row-kernel open core. It lowers to ordered, distinct or plain rows, picks a tier, binds
	 * probe, variable-predicate views, adjacencies and domains, tries a parallel cursor, reserves
	 * hash-build memory, then binds the serial kernel into a KernelRowCursor. On success,
	 * ownership of every resource moves to the cursor. Missing inputs retry with scanned variable
	 * predicates, with scans only for failed predicates, or with all scans.
	 */
	private static RowCursor tryOpenRows(SlotPlan plan, RowState row, TupleExpr originalExpr, boolean preferScans,
			int[] distinctSlots, OrderedMods ordered, Set<Long> scanPredicates, boolean scanVariablePredicates,
			ParallelExecution parallelExecution, KernelTier requestedTier) throws IOException {
		boolean parallelAttempt = false;
		boolean executionStarted = false;
		Throwable primaryFailure = null;
		RowCursor retainedCursor = null;
		NativeLmdbQuerySource.NativeProbe probe = null;
		JaninoKernel kernel = null;
		LmdbNativeKernelScanner scanner = null;
		LmdbNativeKernelHooks hooks = null;
		NativeLmdbQuerySource.NativeAdjacency[] views = null;
		LmdbQueryMemoryManager.Reservation hashReservation = null;
		try {
			// Ordered mods take precedence over distinct slots, and distinct slots over plain
			// rows.
			LmdbNativeKernelLowering.Lowered semantic = ordered != null
					? LmdbNativeKernelLowering.lowerOrderedRows(plan, row, preferScans, ordered.orderSlots,
							ordered.ascending, ordered.limit, ordered.offset, ordered.strictCompare, scanPredicates,
							scanVariablePredicates)
					: (distinctSlots != null
							? LmdbNativeKernelLowering.lowerDistinctRows(plan, row, originalExpr, preferScans,
									distinctSlots, scanPredicates, scanVariablePredicates)
							: LmdbNativeKernelLowering.lowerRows(plan, row, originalExpr, preferScans, scanPredicates,
									scanVariablePredicates));
			if (semantic == null) {
				// Ordered opens decline silently here, and DECLINED counts only unordered lowering
				// declines.
				if (ordered == null) {
					DECLINED.incrementAndGet();
					if (row.runtimePlan != null) {
						row.runtimePlan.janinoDeclined("IR_LOWERING_DECLINED[preferScans=" + preferScans
								+ "; see nativeStrategyDeclines for the lowering gate]");
					}
				}
				return null;
			}
			LmdbNativeKernelLowering.Lowered lowered = semantic
					.withTelemetry(row.runtimePlan == null
							? LmdbNativeKernelIr.Kernel.TelemetryMode.NONE
							: LmdbNativeKernelIr.Kernel.TelemetryMode.FULL);
			boolean wildcardKernel = lowered.kernel.requirements.wildcardViews > 0;
			boolean compiledAvailable = LmdbNativeJaninoCodegen.enabled()
					&& (!wildcardKernel || LmdbNativeKernelIr.wildcardPredicatesEnabled());
			// AUTO interprets only when compiled kernels are unavailable.
			boolean interpretedTier = requestedTier == KernelTier.INTERPRETED
					|| requestedTier == KernelTier.AUTO && !compiledAvailable;
			if (requestedTier == KernelTier.COMPILED && !compiledAvailable) {
				// Compiled wildcard kernels retry once with scanned variable predicates; the retry
				// passes true, so this branch cannot repeat.
				if (wildcardKernel && !scanVariablePredicates
						&& LmdbNativeKernelLowering.scanSourcesEnabled()) {
					retainedCursor = tryOpenRows(plan, row, originalExpr, false, distinctSlots, ordered,
							scanPredicates, true, parallelExecution, requestedTier);
					return retainedCursor;
				}
				LmdbNativeAttemptMetrics.recordDecline(originalExpr,
						rowRoute(false, distinctSlots != null, wildcardKernel), "disabled");
				return null;
			}
			if (interpretedTier
					&& !LmdbNativeKernelInterpreter.enabled()) {
				if (ordered == null) {
					String disabledRoute = rowRoute(true, distinctSlots != null, wildcardKernel);
					if (row.runtimePlan != null) {
						row.runtimePlan.janinoDeclined("FEATURE_DISABLED[route=" + disabledRoute + "]");
					}
					LmdbNativeAttemptMetrics.recordDecline(originalExpr, disabledRoute, "disabled");
				}
				return null;
			}
			PLANNED.incrementAndGet();
			// A kernel that is not resumable is declined before any compile attempt and counted as
			// both planned and declined.
			if (!lowered.kernel.resumable) {
				DECLINED.incrementAndGet();
				LmdbNativeAttemptMetrics.recordDecline(originalExpr, "irKernel", "blocking-semantic-row");
				if (row.runtimePlan != null) {
					row.runtimePlan.janinoDeclined("NATIVE_GENERAL[route=irKernel,reason=blocking-semantic-row]");
				}
				return null;
			}
			String shapeKey = lowered.kernel.shapeKey();
			// Debug-only shape trail; off by default.
			if (Boolean.getBoolean("rdf4j.lmdb.janinoCodegen.debug")) {
				System.err.println("[ir-kernel] shape " + shapeKey);
			}
			// Starts as the tier decision and flips to true when a warm-up interpreter replaces a
			// missing compiled kernel.
			boolean interpretedExecution = interpretedTier;
			long observedRows = 0L;
			if (interpretedTier) {
				kernel = LmdbNativeKernelInterpreter.forRows(lowered.kernel);
				if (kernel == null) {
					// A node the interpreter cannot run declines to the general executor.
					if (ordered == null) {
						DECLINED.incrementAndGet();
						if (row.runtimePlan != null) {
							row.runtimePlan.janinoDeclined(
									"KERNEL_UNAVAILABLE[route=irKernelInterpreted,reason=unsupported-node]");
						}
						LmdbNativeAttemptMetrics.recordDecline(originalExpr, "irKernelInterpreted",
								"interpreter-unsupported");
					}
					return null;
				}
			} else {
				// The observed-row estimate grows by 4096 with each open of the same shape.
				long opens = SHAPE_OPENS.increment(shapeKey);
				observedRows = opens * ROWS_PER_OPEN_ESTIMATE;
				String compileRoute = parallelExecution == ParallelExecution.REQUIRE
						? parallelRowRoute(false, distinctSlots != null)
						: rowRoute(false, distinctSlots != null, lowered.kernel.requirements.wildcardViews > 0);
				LmdbNativeJaninoCodegen.KernelAttempt compileAttempt = LmdbNativeJaninoCodegen.kernelAttempt(
						shapeKey, lowered.kernel.className(), () -> LmdbNativeKernelEmitter.emit(lowered.kernel),
						observedRows, compileRoute);
				kernel = compileAttempt.kernel();
				if (kernel == null && requestedTier == KernelTier.AUTO
						&& LmdbNativeKernelInterpreter.warmupEnabled()) {
					kernel = LmdbNativeKernelInterpreter.forRows(lowered.kernel);
					interpretedExecution = kernel != null;
				}
				if (kernel == null) {
					if (ordered == null) {
						if (row.runtimePlan != null) {
							row.runtimePlan.janinoDeclined(compileAttempt.declineReason());
						}
						LmdbNativeAttemptMetrics.recordDecline(originalExpr, compileRoute,
								compileAttempt.declineReason());
					}
					return null;
				}
			}
			// Computed after the warm-up fallback, so an interpreted warm-up reports the
			// interpreted route.
			String route = rowRoute(interpretedExecution, distinctSlots != null,
					lowered.kernel.requirements.wildcardViews > 0);
			String pathTag = route;
			long observedRowsForVariants = observedRows;
			// The parallel worker factory uses the same tier as the serial kernel accepted here.
			boolean interpretedVariants = interpretedExecution;
			NativeExecutionPhaseEvent.kernelInput(lowered.kernel, lowered.bindings, row.cancellation);
			// Opened here and owned by the finally block until it is handed to the cursor.
			probe = row.source.newProbe();
			LmdbNativeKernelBindings.VariablePredicateViews variableViews =
					LmdbNativeKernelBindings.requestVariablePredicateViews(lowered.bindings, probe);
			if (variableViews == null) {
				// Without variable-predicate views, reopen with scanned variable predicates
				// when scan sources allow it; otherwise decline.
				if (!preferScans && !scanVariablePredicates
						&& LmdbNativeKernelLowering.scanSourcesEnabled()) {
					// The probe and kernel are closed and nulled before the retry, which opens its
					// own, so the finally block skips them.
					probe.close();
					probe = null;
					kernel.close();
					kernel = null;
					retainedCursor = tryOpenRows(plan, row, originalExpr, false, distinctSlots,
							ordered, scanPredicates, true, parallelExecution, requestedTier);
					return retainedCursor;
				}
				if (ordered == null) {
					LmdbNativeAttemptMetrics.recordDecline(originalExpr, pathTag,
							"variable-predicate-view-unavailable");
					if (row.runtimePlan != null) {
						row.runtimePlan.janinoDeclined("BIND_INPUT_UNAVAILABLE[route=" + route
								+ ",resource=variablePredicateView]");
					}
				}
				DECLINED.incrementAndGet();
				return null;
			}
			// The partial request leaves null entries for predicates whose views could not be
			// opened.
			views = lowered.bindings.requestAdjacenciesPartial(probe);
			int unavailable = 0;
			for (NativeLmdbQuerySource.NativeAdjacency view : views) {
				if (view == null) {
					unavailable++;
				}
			}
			// Adjacency usage is recorded only for a complete set; a partial set is recorded as
			// all unavailable.
			NativeLmdbQuerySource.NativeAdjacency[] completeViews = unavailable == 0 ? views : null;
			recordAdjacencyBindings(row, lowered.bindings, completeViews, "irKernel");
			if (completeViews == null) {
				// Some adjacency views are missing: reopen scanning only the failed predicates,
				// or all sources, before declining.
				if (scanPredicates == null && !preferScans && unavailable < views.length
						&& LmdbNativeKernelLowering.mixedBindingEnabled()
						&& LmdbNativeKernelLowering.scanSourcesEnabled()) {
					Set<Long> failed = new HashSet<>();
					for (int i = 0; i < views.length; i++) {
						if (views[i] == null) {
							failed.add(lowered.bindings.adjacencies[i].predicate);
						}
					}
					retainedCursor = tryOpenRows(plan, row, originalExpr, false, distinctSlots, ordered,
							failed, scanVariablePredicates, parallelExecution, requestedTier);
					return retainedCursor;
				}
				// When mixed binding does not apply, it falls back to scanning all sources once.
				if (!preferScans && LmdbNativeKernelLowering.scanSourcesEnabled()) {
					retainedCursor = tryOpenRows(plan, row, originalExpr, true, distinctSlots, ordered, null,
							scanVariablePredicates, parallelExecution, requestedTier);
					return retainedCursor;
				}
				if (ordered == null) {
					LmdbNativeAttemptMetrics.recordDecline(originalExpr, pathTag, "adjacency-unavailable");
					if (row.runtimePlan != null) {
						row.runtimePlan.janinoDeclined("BIND_INPUT_UNAVAILABLE[route=" + route
								+ ",resource=adjacency]");
					}
				}
				DECLINED.incrementAndGet();
				return null;
			}
			// Domains are bound under the final route name.
			LmdbNativeKernelBindings.BoundDomains domains =
					lowered.bindings.bindDomains(probe, row, route);
			if (!orderedInputsAvailable(lowered, views, domains)) {
				if (row.runtimePlan != null) {
					row.runtimePlan.janinoDeclined("BIND_INPUT_UNAVAILABLE[route=" + route
							+ ",resource=orderedInput]");
				}
				DECLINED.incrementAndGet();
				return null;
			}
			// Exceptions raised while the parallel open runs propagate as they are.
			parallelAttempt = parallelExecution != ParallelExecution.DISABLE;
			// The worker factory gets a null route, so worker compile declines are not published
			// for row kernels.
			RowCursor parallel = parallelExecution == ParallelExecution.DISABLE
					? null
					: LmdbNativeParallelKernelRows.tryOpen(lowered, views, variableViews, domains, plan, row,
							originalExpr, workerKernelFactory(requestedTier, interpretedVariants,
									observedRowsForVariants, LmdbNativeKernelInterpreter::forRows, null));
			parallelAttempt = false;
			// A parallel cursor owns its own resources; this attempt's serial resources are closed
			// by the finally block.
			if (parallel != null) {
				String parallelRoute = parallelRowRoute(interpretedVariants, distinctSlots != null);
				OPENED.incrementAndGet();
				LmdbNativeExplain.recordExecutionPath(originalExpr, parallelRoute);
				if (row.runtimePlan != null) {
					SlotPlan[] actualOrder = plan instanceof MultiJoinPlan
							? ((MultiJoinPlan) plan).derivedPlan(row).order
							: new SlotPlan[] { plan };
					row.runtimePlan.janinoActivated(activationRoute(
							route + (ordered == null ? "Parallel" : "ParallelTopK"), lowered), actualOrder);
					row.runtimePlan.activate(parallelRoute, actualOrder);
				}
				retainedCursor = parallel;
				return parallel;
			}
			// REQUIRE declines rather than binding the serial kernel.
			if (parallelExecution == ParallelExecution.REQUIRE) {
				return null;
			}
			hooks = (lowered.bindings.needsHooks() || lowered.kernel.requirements.hooks)
					? new LmdbNativeKernelHooks(row, lowered.bindings) : null;
			// Value-order comparisons use the lowering's strict-compare mode.
			if (hooks != null) {
				// Strict comparison is applied only when the terminal orders by value.
				LmdbNativeKernelIr.OutputMods mods = lowered.kernel.terminal.mods;
				if (mods.orderKeys != null && mods.valueOrder) {
					hooks.orderComparatorStrict(lowered.strictOrderCompare);
				}
			}
			// A scanner exists only when the kernel has scan sites.
			scanner = lowered.kernel.requirements.scans > 0
					? new LmdbNativeKernelScanner(row, lowered.bindings.scanSites) : null;
			// Reserves the summed build estimate on the query ledger before bind; a null
			// reservation means the ledger refused it, and the open declines.
			long hashBuildBytes = hashBuildBytesEstimate(lowered.kernel);
			if (hashBuildBytes > 0) {
				hashReservation = row.memoryScope
						.ledger(LmdbNativeHashJoin.queryMemory()).reserve(hashBuildBytes, null);
				if (hashReservation == null) {
					if (row.runtimePlan != null) {
						row.runtimePlan.janinoDeclined("HASH_BUILD_ADMISSION[route=" + route
								+ ",bytes=" + hashBuildBytes + "]");
					}
					DECLINED.incrementAndGet();
					return null;
				}
			}
			// The context ties views, domains, hooks, scanner and variable-predicate views to this
			// row.
			KernelContext kernelContext = lowered.bindings.context(views, domains, row, hooks,
					scanner, variableViews);
			// From here on, failures without a control cause propagate instead of declining.
			executionStarted = true;
			LmdbNativeJaninoCodegen.bind(kernel, kernelContext, route);
			KernelRuntime.checkCancelled(kernelContext.cancellation);
			// Counted only after bind and the cancellation check succeed.
			OPENED.incrementAndGet();
			if (row.runtimePlan != null) {
				SlotPlan[] actualOrder = plan instanceof MultiJoinPlan
						? ((MultiJoinPlan) plan).derivedPlan(row).order
						: new SlotPlan[] { plan };
				row.runtimePlan.janinoActivated(activationRoute(
						ordered == null ? route : route + "TopK", lowered), actualOrder);
				row.runtimePlan.activate(pathTag, actualOrder);
			}
			// One row per fill when encounter order is not replay-safe, otherwise 256 rows per
			// fill.
			KernelRowCursor kernelRows = new KernelRowCursor(kernel, probe, scanner, hooks, views, row,
					lowered.bindings.columnEngineSlots, lowered.bindings.residualFilters, hashReservation,
					route, SlotPlan.encounterOrderReplaySafe(plan) ? FILL_ROWS : 1);
			// Ownership moved to the cursor, so the locals are nulled to keep the finally block
			// from closing them.
			kernel = null;
			probe = null;
			scanner = null;
			hooks = null;
			views = null;
			hashReservation = null;
			retainedCursor = kernelRows;
			return kernelRows;
		} catch (RuntimeException problem) {
			if (parallelAttempt) {
				primaryFailure = problem;
				throw problem;
			}
			try {
				LmdbNativeJaninoCodegen.rethrowValidationFailure(problem);
			} catch (RuntimeException validationFailure) {
				primaryFailure = validationFailure;
				throw validationFailure;
			}
			// Once execution has started, failures without a control cause propagate;
			// earlier failures decline unless they are terminal.
			if (executionStarted && !hasControlCause(problem)) {
				primaryFailure = problem;
				throw problem;
			}
			// A control-caused failure resolving to a real or control failure is thrown;
			// rethrowFailure always throws for a non-null value.
			Throwable terminal = serialTerminalFailure(problem);
			if (terminal != null) {
				primaryFailure = terminal;
				rethrowFailure(terminal);
			}
			// Pre-execution failures with no terminal cause are counted and declined.
			DECLINED.incrementAndGet();
			if (row.runtimePlan != null) {
				row.runtimePlan.janinoDeclined("RUNTIME_FAILURE[route=irKernel,type="
						+ problem.getClass().getName() + ",message=" + problem.getMessage() + "]");
			}
			return null;
		} catch (IOException problem) {
			primaryFailure = problem;
			throw problem;
		} catch (Error problem) {
			primaryFailure = problem;
			throw problem;
		} finally {
			// Close every opener-owned resource that was not handed over to a cursor.
			Throwable closeFailure = null;
			try {
				if (hooks != null) {
					hooks.closeFilters();
				}
			} catch (RuntimeException | Error problem) {
				closeFailure = problem;
			}
			try {
				if (kernel != null) {
					kernel.close();
				}
			} catch (RuntimeException | Error problem) {
				closeFailure = addFailure(closeFailure, problem);
			}
			try {
				if (scanner != null) {
					scanner.close();
				}
			} catch (RuntimeException | Error problem) {
				closeFailure = addFailure(closeFailure, problem);
			}
			closeFailure = LmdbNativeKernelBindings.closeAdjacencies(views, closeFailure);
			try {
				if (probe != null) {
					probe.close();
				}
			} catch (RuntimeException | Error problem) {
				closeFailure = addFailure(closeFailure, problem);
			}
			try {
				// The reservation is released here only when it was not handed to the cursor.
				if (hashReservation != null) {
					hashReservation.close();
				}
			} catch (RuntimeException | Error problem) {
				closeFailure = addFailure(closeFailure, problem);
			}
			// On an otherwise clean exit, check cancellation and the probe deadline.
			Throwable retainedFailure = addFailure(primaryFailure, closeFailure);
			if (retainedFailure == null) {
				try {
					row.cancellation.check();
					LmdbNativeProbeDeadline.poll(0);
				} catch (RuntimeException | Error problem) {
					retainedFailure = problem;
				}
			}
			// The retained cursor is closed only when a failure propagates.
			if (retainedFailure != null && retainedCursor != null) {
				retainedFailure = KernelRuntime.closeResource(retainedCursor, retainedFailure);
			}
			// Throws only when no failure was already propagating, or when merging replaced the
			// one that was.
			if (primaryFailure == null || retainedFailure != primaryFailure) {
				rethrowFailure(retainedFailure);
			}
		}
	}

	/**
	 * Does nothing without a runtime plan or session.
	 */
	private static void publishFusedTelemetry(LmdbNativeRuntimePlan.Invocation runtimePlan,
			LmdbFusedSipFactorizedRuntime.Session session) {
		if (runtimePlan != null && session != null) {
			runtimePlan.fusedTelemetry(session.telemetry());
		}
	}

	// Keeps the first real failure primary while suppressing cancellation control signals.
	private static Throwable addFailure(Throwable failure, Throwable problem) {
		// Merge cases: a null problem keeps the failure, a null failure takes the problem, and the
		// same object stays as it is.
		if (problem == null) {
			return failure;
		}
		if (failure == null) {
			return problem;
		}
		if (failure == problem) {
			return failure;
		}
		// When the existing failure is a control signal carrying a real failure, that real failure
		// becomes primary and the control wrappers and the new problem are suppressed onto it.
		Throwable existingReal = realFailureAttachedToControl(failure);
		if (existingReal != null) {
			Throwable problemReal = realFailureAttachedToControl(problem);
			if (problemReal != null && problemReal != existingReal) {
				addSuppressedOnce(existingReal, problemReal);
			}
			if (problem != problemReal && problem != existingReal) {
				addSuppressedOnce(existingReal, problem);
			}
			if (failure != existingReal) {
				addSuppressedOnce(existingReal, failure);
			}
			return existingReal;
		}
		if (isSuppressionDisabledControl(failure) || isControlWrapper(failure)) {
			// The existing failure is only a control signal: a real failure in the new problem takes
			// precedence.
			Throwable realProblem = LmdbNativeParallelKernelAggregate.realFailureInControlGraph(problem);
			// A real failure found anywhere in the new problem's control graph wins over a bare
			// control signal.
			if (realProblem != null) {
				addSuppressedOnce(realProblem, failure);
				return realProblem;
			}
			// A new problem without any control cause is real, so it wins and the old control
			// signal is suppressed onto it.
			if (!hasControlCause(problem)) {
				addSuppressedOnce(problem, failure);
				return problem;
			}
			// When both are control signals, the first one stays primary and the new one is
			// dropped.
			return failure;
		}
		// The existing failure is real, so a real failure inside the new problem's control graph,
		// and the wrapper around it, are attached to it as suppressed.
		Throwable cleanupReal = realFailureAttachedToControl(problem);
		if (cleanupReal != null) {
			addSuppressedOnce(failure, cleanupReal);
			if (problem != cleanupReal) {
				addSuppressedOnce(failure, problem);
			}
			return failure;
		}
		addSuppressedOnce(failure, problem);
		return failure;
	}

	/**
	 * Skips self-suppression, which Throwable.addSuppressed rejects, and any exception already
	 * recorded as suppressed.
	 */
	private static void addSuppressedOnce(Throwable primary, Throwable suppressed) {
		if (primary == suppressed) {
			return;
		}
		for (Throwable existing : primary.getSuppressed()) {
			if (existing == suppressed) {
				return;
			}
		}
		primary.addSuppressed(suppressed);
	}

	/**
	 * Narrower than isControlSignal: query cancellation matches only the shared INSTANCE, and
	 * allocation denial is not included.
	 */
	private static boolean isSuppressionDisabledControl(Throwable problem) {
		return problem instanceof KernelCancelledException
				|| problem == KernelQueryCancelledException.INSTANCE
				|| problem instanceof KernelPeerCancelledException
				|| problem instanceof LmdbNativeProbeDeadlineExceeded;
	}

	/**
	 * A wrapper is not itself a control signal but has one somewhere in its cause chain.
	 */
	private static boolean isControlWrapper(Throwable problem) {
		return !isControlSignal(problem) && hasControlCause(problem);
	}

	/**
	 * Returns null for problems outside the control family, and also when the control graph's real
	 * failure is the problem itself.
	 */
	private static Throwable realFailureAttachedToControl(Throwable problem) {
		if (!isControlSignal(problem) && !isControlWrapper(problem)) {
			return null;
		}
		Throwable real = LmdbNativeParallelKernelAggregate.realFailureInControlGraph(problem);
		return real == problem ? null : real;
	}

	/**
	 * The full control family; allocation denial counts here even though it is not
	 * suppression-disabled.
	 */
	private static boolean isControlSignal(Throwable problem) {
		return problem instanceof KernelCancelledException
				|| problem instanceof KernelQueryCancelledException
				|| problem instanceof KernelPeerCancelledException
				|| problem instanceof LmdbNativeProbeDeadlineExceeded
				|| problem instanceof KernelRuntime.AllocationDeniedException;
	}

	/*
	 * Finds the terminal failure behind a control-signal wrapper: a real failure first, otherwise the first control
	 * signal found in order query-cancelled, deadline, cancelled, peer-cancelled.
	 */
	private static Throwable serialTerminalFailure(Throwable problem) {
		// Only control-caused problems resolve. A chain whose only marker is a
		// ParallelKernelDecline or EncounterOrderFallback, with no real failure and none of the
		// four signals, returns null and so declines.
		if (!hasControlCause(problem)) {
			return null;
		}
		Throwable real = LmdbNativeParallelKernelAggregate.realFailureInControlGraph(problem);
		if (real != null) {
			return real;
		}
		Throwable terminal = causeOf(problem, KernelQueryCancelledException.class);
		if (terminal == null) {
			terminal = causeOf(problem, LmdbNativeProbeDeadlineExceeded.class);
		}
		if (terminal == null) {
			terminal = causeOf(problem, KernelCancelledException.class);
		}
		if (terminal == null) {
			terminal = causeOf(problem, KernelPeerCancelledException.class);
		}
		return terminal;
	}

	/**
	 * Walks the cause chain with an identity set, so cyclic or self-referencing causes end the
	 * walk instead of looping.
	 */
	private static boolean hasControlCause(Throwable problem) {
		Set<Throwable> visited = Collections.newSetFromMap(new IdentityHashMap<>());
		while (problem != null && visited.add(problem)) {
			if (isControlSignal(problem)
					|| problem instanceof LmdbNativeKernelPartitions.ParallelKernelDecline
					|| problem instanceof EncounterOrderFallback) {
				return true;
			}
			Throwable cause = problem.getCause();
			if (cause == problem) {
				break;
			}
			problem = cause;
		}
		return false;
	}

	/**
	 * Returns the first cause of the given type under the same cycle protection, or null.
	 */
	private static <T extends Throwable> T causeOf(Throwable problem, Class<T> type) {
		Set<Throwable> visited = Collections.newSetFromMap(new IdentityHashMap<>());
		while (problem != null && visited.add(problem)) {
			if (type.isInstance(problem)) {
				return type.cast(problem);
			}
			Throwable cause = problem.getCause();
			if (cause == problem) {
				break;
			}
			problem = cause;
		}
		return null;
	}

	// Rethrows a collected failure, preferring a real failure attached to a control signal.
	private static void rethrowFailure(Throwable failure) {
		// A real (non-control) failure hidden inside a control signal or wrapper is surfaced instead of the
		// wrapper.
		Throwable realFailure = realFailureAttachedToControl(failure);
		// Rethrowing a wrapper would hide the real failure, so the real one replaces it.
		if (realFailure != null) {
			failure = realFailure;
		}
		// A null failure falls through every branch and the method returns normally.
		if (failure instanceof RuntimeException) {
			throw (RuntimeException) failure;
		}
		if (failure instanceof Error) {
			throw (Error) failure;
		}
		if (failure != null) {
			// Checked failures are wrapped into a QueryEvaluationException.
			throw new QueryEvaluationException(failure);
		}
	}

	/*
	 * Checks that the adjacency neighbor runs and the binding domains are sorted (unsigned) where ordered input is
	 * required, and strictly increasing where unique domains are required.
	 */
	private static boolean orderedInputsAvailable(LmdbNativeKernelLowering.Lowered lowered,
			NativeLmdbQuerySource.NativeAdjacency[] views, LmdbNativeKernelBindings.BoundDomains domains) {
		// Ordered input is needed for aligned Emit terminals or when the kernel requires it.
		// Unique domains are checked per domain index. The domain [3, 3, 5] passes the ordered
		// check, because equal neighbours compare as 0, but fails a uniqueness requirement.
		boolean alignedEmit = lowered.kernel.terminal instanceof LmdbNativeKernelIr.Emit
				&& ((LmdbNativeKernelIr.Emit) lowered.kernel.terminal).alignedCount > 0;
		boolean ordered = alignedEmit || lowered.kernel.orderedInputsRequired;
		// Kernels needing neither ordering nor uniqueness accept any inputs.
		if (!ordered && lowered.kernel.uniqueDomainsRequired.isEmpty()) {
			return true;
		}
		if (ordered) {
			for (NativeLmdbQuerySource.NativeAdjacency view : views) {
				// Null view entries are skipped, and every present view must report
				// neighbor-ordered runs.
				if (view != null && !view.runsNeighborOrdered()) {
					return false;
				}
			}
		}
		for (int domainIndex = 0; domainIndex < domains.count(); domainIndex++) {
			long[] domain = domains.values[domainIndex];
			int offset = domains.offsets[domainIndex];
			int length = domains.lengths[domainIndex];
			for (int i = 1; i < length; i++) {
				// Unsigned comparison makes -1L sort after every non-negative id.
				int comparison = Long.compareUnsigned(domain[offset + i - 1], domain[offset + i]);
				if ((ordered && comparison > 0)
						|| (lowered.kernel.uniqueDomainsRequired.get(domainIndex) && comparison >= 0)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Sums the estimated bytes of every HashBuild node in the pipeline; 0 means the row open makes
	 * no reservation.
	 */
	static long hashBuildBytesEstimate(LmdbNativeKernelIr.Kernel kernel) {
		long bytes = 0;
		for (LmdbNativeKernelIr.Node node : kernel.pipeline) {
			if (node instanceof LmdbNativeKernelIr.HashBuild) {
				LmdbNativeKernelIr.HashBuild build = (LmdbNativeKernelIr.HashBuild) node;
				bytes += LmdbNativeHashJoin.estimateBuildBytes(build.estimatedRows, build.keyCols.length,
						build.payloadCols.length);
			}
		}
		return bytes;
	}

	private static String activationRoute(String route, LmdbNativeKernelLowering.Lowered lowered) {
		// The bridge reason is appended only when lowering went through the engine-plan bridge.
		return lowered.planBridgeReason == null ? route
				: route + ".enginePlanBridge[directLoweringReason=" + lowered.planBridgeReason + "]";
	}

	private static void recordAdjacencyBindings(RowState row, LmdbNativeKernelBindings bindings,
			NativeLmdbQuerySource.NativeAdjacency[] views, String route) {
		// Records nothing without a runtime plan or when no adjacency was requested.
		if (row.runtimePlan == null || bindings.adjacencies.length == 0) {
			return;
		}
		for (int i = 0; i < bindings.adjacencies.length; i++) {
			LmdbNativeKernelBindings.AdjacencyRequest request = bindings.adjacencies[i];
			// A null array marks every request unavailable, matching the row path's handling of
			// partial view sets.
			boolean used = views != null && i < views.length && views[i] != null;
			// Site names are indexed per request, such as "irKernel.adjacency[0]", and the record
			// carries the request's predicate.
			row.runtimePlan.adjacencyAccessAt(route + ".adjacency[" + i + "]").access(used,
					used ? "JANINO_ADJACENCY_VIEW[direction="
							+ (request.bySubject ? "subject-to-object" : "object-to-subject") + ",keyEnumeration="
							+ request.needsKeyEnum + "]"
							: "JANINO_ADJACENCY_VIEW_UNAVAILABLE[direction="
									+ (request.bySubject ? "subject-to-object" : "object-to-subject")
									+ ",keyEnumerationRequired=" + request.needsKeyEnum + "]",
					null,
					-1L, request.predicate, -1L, -1L);
		}
	}

	/*
	 * Re-attaches the fused session around each delegate pull and close; on close it records the emitted rows and
	 * publishes the session telemetry.
	 */
	private static final class FusedRuntimeRowCursor implements RowCursor {

		/**
		 * Wrapped cursor, whose next and close always run with the session attached.
		 */
		private final RowCursor delegate;
		private final LmdbFusedSipFactorizedRuntime.Session session;
		private final LmdbNativeRuntimePlan.Invocation runtimePlan;
		/**
		 * Counts only true returns from next and is reported as the materialization boundary on
		 * close.
		 */
		private long emittedRows;
		private boolean closed;

		private FusedRuntimeRowCursor(RowCursor delegate, LmdbFusedSipFactorizedRuntime.Session session,
				LmdbNativeRuntimePlan.Invocation runtimePlan) {
			this.delegate = delegate;
			this.session = session;
			this.runtimePlan = runtimePlan;
		}

		@Override
		public boolean next() throws IOException {
			// The scope attaches only for this pull, so fused runtime lookups made by the delegate
			// see this session and nothing leaks to the caller's thread afterwards.
			try (LmdbFusedSipFactorizedRuntime.Scope ignored = LmdbFusedSipFactorizedRuntime.attach(session)) {
				boolean hasNext = delegate.next();
				if (hasNext) {
					emittedRows++;
				}
				return hasNext;
			}
		}

		@Override
		public void close() {
			// Close is idempotent, so the session is not closed or published twice.
			if (closed) {
				return;
			}
			closed = true;
			Throwable failure = null;
			try (LmdbFusedSipFactorizedRuntime.Scope ignored = LmdbFusedSipFactorizedRuntime.attach(session)) {
				delegate.close();
			} catch (RuntimeException | Error problem) {
				failure = problem;
			} finally {
				// Boundary, telemetry and session close run even when the delegate's close failed,
				// and that failure is rethrown afterwards.
				session.recordMaterializationBoundary(emittedRows);
				LmdbNativeKernelExecution.publishFusedTelemetry(runtimePlan, session);
				session.close();
			}
			rethrowFailure(failure);
		}
	}

	/*
	 * Fills a long[] buffer with kernel rows block by block and maps kernel columns onto the engine row via
	 * columnSlots; close releases the kernel and its resources.
	 */
	private static final class KernelRowCursor implements RowCursor {

		/**
		 * Kernel and resources handed over by tryOpenRows, all owned and closed by this cursor.
		 */
		private final JaninoKernel kernel;
		private final NativeLmdbQuerySource.NativeProbe probe;
		private final LmdbNativeKernelScanner scanner;
		private final RowState row;
		private final LmdbNativeKernelHooks hooks;
		private final NativeLmdbQuerySource.NativeAdjacency[] views;
		private final int[] columnSlots;
		private final List<MaskedFilter> residualFilters;
		private final long[] buffer;
		private final int fillRows;
		/**
		 * bufferRows is the count from the last fill and bufferPos the next row to bind; they are
		 * equal when the buffer has been consumed.
		 */
		private int bufferRows;
		private int bufferPos;
		/**
		 * Row mark taken before the currently exposed row was bound; -1 means no row is exposed.
		 */
		private int activeMark = -1;
		/**
		 * Keeps work counters from being published more than once.
		 */
		private boolean workPublished;
		private boolean closed;
		private final LmdbQueryMemoryManager.Reservation hashReservation;
		private final String route;

		KernelRowCursor(JaninoKernel kernel, NativeLmdbQuerySource.NativeProbe probe, LmdbNativeKernelScanner scanner,
				LmdbNativeKernelHooks hooks,
				NativeLmdbQuerySource.NativeAdjacency[] views, RowState row, int[] columnSlots,
				List<MaskedFilter> residualFilters,
				LmdbQueryMemoryManager.Reservation hashReservation, String route, int fillRows) {
			this.route = route;
			this.kernel = kernel;
			this.probe = probe;
			this.scanner = scanner;
			this.hooks = hooks;
			this.views = views;
			this.row = row;
			this.columnSlots = columnSlots;
			this.residualFilters = residualFilters;
			this.hashReservation = hashReservation;
			this.fillRows = fillRows;
			// Holds fillRows rows of columnSlots.length longs, with at least one long per row; 4
			// columns at 256 rows gives 1024 longs.
			this.buffer = new long[Math.max(columnSlots.length, 1) * fillRows];
		}

		@Override
		public boolean next() throws IOException {
			// A closed cursor reports exhaustion instead of touching released resources.
			if (closed) {
				return false;
			}
			// Checked once per call before anything is bound.
			row.cancellation.check();
			LmdbNativeProbeDeadline.poll(0);
			// Undoes the bindings of the previously returned row so the next row binds onto a
			// clean row state.
			if (activeMark >= 0) {
				row.rollback(activeMark);
				activeMark = -1;
			}
			while (true) {
				if (bufferPos == bufferRows) {
					try {
						bufferRows = LmdbNativeJaninoCodegen.fill(kernel, buffer, fillRows, route);
					} catch (LmdbNativeKernelBindings.PlanFailure problem) {
						throw problem.ioCause();
					}
					bufferPos = 0;
					if (bufferRows == 0) {
						return false;
					}
					// Counts raw filled rows, including those later rejected by binding conflicts
					// or residual filters.
					KERNEL_ROWS.addAndGet(bufferRows);
				}
				while (bufferPos < bufferRows) {
					// Cancellation and the deadline are polled for every buffered row, with its
					// buffer position as the argument.
					row.cancellation.poll(bufferPos);
					LmdbNativeProbeDeadline.poll(bufferPos);
					// The row offset uses the position before it is advanced; row 2 with 3 columns
					// starts at index 6.
					int base = bufferPos * columnSlots.length;
					bufferPos++;
					int mark = row.mark();
					boolean ok = true;
					for (int i = 0; i < columnSlots.length; i++) {
						// Columns holding -1 are not bound, and a false from bind rejects the row.
						if (buffer[base + i] != -1 && !row.bind(columnSlots[i], buffer[base + i])) {
							ok = false;
							break;
						}
					}
					if (ok) {
						// Residual filters run in order and stop at the first rejection.
						for (int i = 0; i < residualFilters.size() && ok; i++) {
							ok = residualFilters.get(i).filter.accept(row);
						}
					}
					if (ok) {
						// The mark is kept so the next call or close can roll back this row's
						// bindings.
						activeMark = mark;
						return true;
					}
					// Rejected rows are rolled back before the next buffered row is tried.
					row.rollback(mark);
				}
			}
		}

		@Override
		public void close() {
			if (closed) {
				return;
			}
			closed = true;
			// Leaves the row as it was before the last returned result.
			if (activeMark >= 0) {
				row.rollback(activeMark);
				activeMark = -1;
			}
			// Close every resource even if one throws, so a failure in one does not leak the rest. Failures
			// are combined and rethrown once everything is closed.
			Throwable failure = null;
			// Residual filters are closed first, then hooks, kernel, scanner, adjacencies, probe
			// and reservation.
			for (MaskedFilter residual : residualFilters) {
				try {
					residual.filter.close();
				} catch (RuntimeException | Error problem) {
					failure = addFailure(failure, problem);
				}
			}
			try {
				if (hooks != null) {
					hooks.closeFilters();
				}
			} catch (RuntimeException | Error problem) {
				failure = addFailure(failure, problem);
			}
			try {
				// Work counters are read after the kernel closes and published once to the row's
				// telemetry target.
				kernel.close();
				if (!workPublished) {
					workPublished = true;
					publishKernelWork(row.telemetryTarget, kernel.workCounters());
				}
			} catch (RuntimeException | Error problem) {
				failure = addFailure(failure, problem);
			}
			try {
				if (scanner != null) {
					scanner.close();
				}
			} catch (RuntimeException | Error problem) {
				failure = addFailure(failure, problem);
			}
			failure = LmdbNativeKernelBindings.closeAdjacencies(views, failure);
			try {
				probe.close();
			} catch (RuntimeException | Error problem) {
				failure = addFailure(failure, problem);
			}
			try {
				if (hashReservation != null) {
					hashReservation.close();
				}
			} catch (RuntimeException | Error problem) {
				failure = addFailure(failure, problem);
			}
			// Throws the merged failure, preferring a real failure over a control signal, only
			// after every resource has been closed.
			rethrowFailure(failure);
		}
	}

}
