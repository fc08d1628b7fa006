/*
 * Runs a grouped aggregate kernel on several worker threads and merges their results once on the
 * calling thread. The root operator is split into work units (key ranges, pages, domain slices,
 * predicate windows, node-domain-intersection partitions or root-scan partitions). Each worker
 * pulls units from shared queues, folds its kernel rows into per-group partials, and the
 * coordinator merges those partials before applying HAVING, ordering, slicing and rendering. A
 * separate type-matrix path splits type roots into windows and sums count cells per two-id key.
 * Workers share a first-failure reference and a peer-stop flag, so the first failure stops the
 * others, and failures are sorted into real failures and control signals (cancellation, deadlines,
 * declines, fallbacks). Every path closes its sources, PartialMemory accounts and task
 * reservation, and a null return means the caller must use the serial path.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Supplier;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.http.client.QueryExecutionContext;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.sail.lmdb.LmdbQueryMemoryManager;
import org.eclipse.rdf4j.sail.lmdb.LmdbRootScanPartition;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.JaninoKernel;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelCancelledException;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelHooks;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelPeerCancelledException;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelQueryCancelledException;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelWorkCounters;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.TypeMatrixContext;
import org.eclipse.rdf4j.sail.lmdb.evaluation.fragment.EffectClass;

/**
 * Static-only entry point. A null result from any tryEvaluate overload means "fall back", never
 * "no rows"; an empty aggregate result is still returned as a non-null list.
 */
@Experimental
final class LmdbNativeParallelKernelAggregate {

	/**
	 * enabled() is false only when this property is exactly "false", so an absent property or any
	 * other value leaves the parallel aggregate path switched on.
	 */
	static final String ENABLED_PROPERTY = "rdf4j.lmdb.irAggregateParallel.enabled";

	/**
	 * Counts completed parallel runs. It is incremented only after results have been rendered (or
	 * the ordered collector has finished), so declines and fallbacks are not counted.
	 */
	static final AtomicLong PARALLEL_RUNS = new AtomicLong();

	/**
	 * Rows requested per fill call. A worker's output buffer holds stride times this many longs,
	 * and bufferLength rejects strides whose product with this value would overflow an int.
	 */
	private static final int FILL_ROWS = 256;
	/**
	 * Passed to LmdbNativeKernelPartitions.ranges so that each thread has several ranges queued. A
	 * worker that finishes early can then poll more ranges instead of idling.
	 */
	private static final int RANGES_PER_WORKER = 4;
	/**
	 * Metric keys published by ParallelTelemetry.publish after a successful run. The
	 * decline-reason key is set by debugDecline instead.
	 */
	private static final String SELECTED_OPERATOR_METRIC = "nativeIrSelectedOperatorActual";
	private static final String PARTITION_COUNT_METRIC = "nativeIrParallelPartitionCountActual";
	private static final String WORKERS_STARTED_METRIC = "nativeIrParallelWorkersStartedActual";
	private static final String PEAK_ACTIVE_WORKERS_METRIC = "nativeIrParallelPeakActiveWorkersActual";
	private static final String NON_ZERO_WORKERS_METRIC = "nativeIrParallelWorkersWithNonZeroWorkActual";
	private static final String MORSELS_PER_WORKER_METRIC = "nativeIrParallelMorselsPerWorkerActual";
	private static final String ROWS_PER_WORKER_METRIC = "nativeIrParallelRowsPerWorkerActual";
	private static final String STEALS_METRIC = "nativeIrParallelStealsActual";
	private static final String WORKER_OVERLAP_NANOS_METRIC = "nativeIrParallelWorkerOverlapNanosActual";
	private static final String MERGE_NANOS_METRIC = "nativeIrParallelMergeNanosActual";
	private static final String PAGES_VISITED_METRIC = "nativeIrParallelPagesVisitedActual";
	private static final String PAGES_SKIPPED_METRIC = "nativeIrParallelPagesSkippedActual";
	private static final String ROOTS_VISITED_METRIC = "nativeIrParallelRootsVisitedActual";
	private static final String NEIGHBOR_VALUES_COPIED_METRIC = "nativeIrParallelNeighborValuesCopiedActual";
	private static final String CONTEXT_VALUES_COPIED_METRIC = "nativeIrParallelContextValuesCopiedActual";
	private static final String BIND_EVALUATIONS_METRIC = "nativeIrParallelBindEvaluationsActual";
	private static final String VALUE_FILTER_EVALUATIONS_METRIC = "nativeIrParallelValueFilterEvaluationsActual";
	private static final String WORKER_COUNTERS_METRIC = "nativeIrParallelWorkerCountersActual";
	private static final String DECLINE_REASON_METRIC = "nativeIrParallelDeclineReasonActual";
	/**
	 * Lower bound for a scaled DISTINCT size hint. Expectations at or below this value are never
	 * scaled down.
	 */
	private static final int DISTINCT_EXPECTED_FLOOR = 16;

	private LmdbNativeParallelKernelAggregate() {
	}

	/**
	 * Scales the expected DISTINCT size to one segment's share of the root units, clamped to [16,
	 * originalExpected]. For example, 1000 expected over a segment of 25 of 100 units gives
	 * ceil(1000*25/100) = 250. A segment of 1 unit out of 1000 gives 1, which is raised to 16.
	 * Grouped aggregates, small originals, non-positive unit counts and a segment covering the
	 * whole root all keep the original value.
	 */
	static int partitionDistinctExpected(int originalExpected, boolean grouped, long segmentUnits, long totalUnits) {
		if (grouped || originalExpected <= DISTINCT_EXPECTED_FLOOR || segmentUnits <= 0 || totalUnits <= 0
				|| segmentUnits >= totalUnits) {
			return originalExpected;
		}
		// The product is computed in double so that originalExpected times segmentUnits cannot
		// overflow a long before the division.
		long scaled = (long) Math.ceil((double) originalExpected * segmentUnits / totalUnits);
		long bounded = Math.max(DISTINCT_EXPECTED_FLOOR, Math.min(originalExpected, scaled));
		return (int) bounded;
	}

	static boolean enabled() {
		return !"false".equals(System.getProperty(ENABLED_PROPERTY));
	}

	/**
	 * Replaces a page plan with too few units by a root plan when the latter offers more units. A decline without
	 * suppressed failures keeps the preferred plan.
	 */
	static LmdbNativeKernelPartitions.PartitionPlan preferRootPartitions(
			LmdbNativeKernelPartitions.PartitionPlan preferred,
			long minimumUnits,
			Supplier<LmdbNativeKernelPartitions.PartitionPlan> rootPlanner) {
		// Only a page-based plan that is short of the minimum is worth replacing. Root-unit plans
		// and page plans that already have enough units are returned as they are.
		if (!preferred.usesPages() || preferred.unitCount() >= minimumUnits) {
			return preferred;
		}
		try {
			LmdbNativeKernelPartitions.PartitionPlan roots = rootPlanner.get();
			// A null root plan, or one that has no more units than the page plan, leaves the page
			// plan in place.
			return roots != null && roots.unitCount() > preferred.unitCount() ? roots : preferred;
		} catch (LmdbNativeKernelPartitions.ParallelKernelDecline unavailable) {
			// A decline that carries suppressed throwables may be hiding a real failure. Such a
			// failure is thrown; otherwise the decline itself propagates instead of quietly
			// keeping the page plan.
			if (unavailable.getSuppressed().length != 0) {
				Throwable realFailure = realFailureInControlGraph(unavailable);
				if (realFailure != null) {
					throwFailure(realFailure);
				}
				throw unavailable;
			}
			return preferred;
		}
	}

	/**
	 * Uses the shared parallel pipeline pool as the worker executor.
	 */
	static List<BindingSet> tryEvaluate(
			LmdbNativeKernelLowering.Lowered lowered,
			NativeLmdbQuerySource.NativeAdjacency[] queryViews,
			LmdbNativeKernelBindings.VariablePredicateViews queryVariableViews,
			NativeLmdbQuerySource.NodeDomainIntersection[] queryNodeDomainIntersections,
			TypeMatrixContext[] queryTypeMatrices,
			LmdbNativeKernelBindings.BoundDomains domains,
			SlotPlan arg,
			RowState row,
			NativeGroupIteration emitter,
			TupleExpr explainTarget,
			Function<LmdbNativeKernelIr.Kernel, JaninoKernel> kernelFactory) {
		return tryEvaluate(lowered, queryViews, queryVariableViews, queryNodeDomainIntersections, queryTypeMatrices,
				domains, arg, row, emitter, explainTarget, kernelFactory, LmdbNativeParallelPipelines.pool());
	}

	/**
	 * Runs the pool-backed overload inside LmdbNativeAttemptMetrics.withDeclineRoute, so any
	 * decline recorded during the attempt is attributed to the given execution route.
	 */
	static List<BindingSet> tryEvaluate(
			LmdbNativeKernelLowering.Lowered lowered,
			NativeLmdbQuerySource.NativeAdjacency[] queryViews,
			LmdbNativeKernelBindings.VariablePredicateViews queryVariableViews,
			NativeLmdbQuerySource.NodeDomainIntersection[] queryNodeDomainIntersections,
			TypeMatrixContext[] queryTypeMatrices,
			LmdbNativeKernelBindings.BoundDomains domains,
			SlotPlan arg,
			RowState row,
			NativeGroupIteration emitter,
			TupleExpr explainTarget,
			Function<LmdbNativeKernelIr.Kernel, JaninoKernel> kernelFactory,
			String executionRoute) {
		return LmdbNativeAttemptMetrics.withDeclineRoute(
				"irAggregateParallel", executionRoute,
				() -> tryEvaluate(lowered, queryViews, queryVariableViews, queryNodeDomainIntersections, queryTypeMatrices,
						domains, arg, row, emitter, explainTarget, kernelFactory));
	}

	/**
	 * Eligibility gate and driver for the parallel path. It selects a partitionable root, plans
	 * work units, builds a worker kernel without modifiers, reserves task slots and opens
	 * per-worker sources, then hands off to execute. Every early return goes through debugDecline,
	 * which records a reason and returns null.
	 */
	static List<BindingSet> tryEvaluate(
			LmdbNativeKernelLowering.Lowered lowered,
			NativeLmdbQuerySource.NativeAdjacency[] queryViews,
			LmdbNativeKernelBindings.VariablePredicateViews queryVariableViews,
			NativeLmdbQuerySource.NodeDomainIntersection[] queryNodeDomainIntersections,
			TypeMatrixContext[] queryTypeMatrices,
			LmdbNativeKernelBindings.BoundDomains domains,
			SlotPlan arg,
			RowState row,
			NativeGroupIteration emitter,
			TupleExpr explainTarget,
			Function<LmdbNativeKernelIr.Kernel, JaninoKernel> kernelFactory,
			ExecutorService workerExecutor) {
		// Both the aggregate-specific switch and the general parallel pipeline switch must be on.
		// Otherwise the method returns null without recording a decline.
		if (!enabled() || !LmdbNativeParallelPipelines.enabled()) {
			return null; // silent: parallelism not requested, not a decline
		}
		// Type-matrix terminals have their own partitioning and merge, and they are dispatched
		// before any group-layout checks.
		if (lowered.kernel.terminal instanceof LmdbNativeKernelIr.TypeMatrixAggregate typeMatrix) {
			return tryEvaluateTypeMatrix(lowered, typeMatrix, queryTypeMatrices, domains, row, emitter, explainTarget,
					kernelFactory, workerExecutor);
		}
		LmdbNativeKernelBindings bindings = lowered.bindings;
		LmdbNativeKernelBindings.KernelGroupLayout layout = bindings.groupLayout;
		if (layout == null || !(lowered.kernel.terminal instanceof LmdbNativeKernelIr.Aggregate)) {
			return debugDecline(explainTarget, "not-aggregate");
		}
		LmdbNativeKernelIr.Aggregate mayAggregate = (LmdbNativeKernelIr.Aggregate) lowered.kernel.terminal;
		boolean orderedReplay = false;
		// Every output kind must be mergeable across workers. The listed kinds pass, kind 11
		// depends on its reducer's merge law, and any other kind declines the whole attempt.
		for (int id = 0; id < mayAggregate.outputs.length; id++) {
			LmdbNativeKernelIr.AggregateOutput ao = mayAggregate.outputs[id];
			switch (ao.kind) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
				break;
			case 11:
				// A kind-11 reducer that is not an eligible sample cannot be merged from
				// per-worker partials. It can still run in parallel by ordered replay, where
				// workers emit raw rows and one shared collector reduces them. An opaque spill
				// encoding rules that out as well.
				if (layout.outs[id].spec.reducer.mergeLaw != NativeReducerCapabilities.MergeLaw.ELIGIBLE_SAMPLE) {
					if (layout.outs[id].spec.reducer.spillEncoding == NativeReducerCapabilities.SpillEncoding.OPAQUE) {
						return debugDecline(explainTarget,
								"reducer-merge-proof-" + layout.outs[id].spec.reducer.description());
					}
					orderedReplay = true;
				}
				break;
			default:
				return debugDecline(explainTarget, "unmergeable-aggregate-kind-" + ao.kind);
			}
		}
		// Each worker rebinds producers, filter hooks and bind hooks against its own source. If
		// any of them cannot be rebound, the attempt declines before any threads are used.
		if (!bindings.workerProducersBindable()) {
			return debugDecline(explainTarget, "producer-not-worker-bindable");
		}
		if (!LmdbNativeKernelPartitions.filterHooksForkable(bindings.filterHooks)) {
			return debugDecline(explainTarget, "filter-not-forkable");
		}
		// Scoped query-stable bind hooks are evaluated against the emitter's evaluation context.
		// Without that context, the workers could not reproduce those hooks.
		if (bindHooksRequireQueryScope(bindings.bindHooks) && emitter.evaluationContext == null) {
			return debugDecline(explainTarget, "bind-hook-query-scope-unavailable");
		}
		if (!LmdbNativeKernelPartitions.bindHooksForkable(bindings.bindHooks)) {
			return debugDecline(explainTarget, "bind-hook-not-worker-bindable");
		}
		// Residual filters are not run by the worker kernels, so their presence forces a decline.
		if (!bindings.residualFilters.isEmpty()) {
			return debugDecline(explainTarget, "residual-filter");
		}
		// Root kinds are probed in a fixed priority: adjacency, domain, wildcard window, plain
		// wildcard, node-domain intersection, then scan. Each later probe runs only when all
		// earlier indices are -1, so at most one root index ends up non-negative.
		int rootAdjacency = LmdbNativeKernelPartitions.partitionableRootAdjacency(lowered.kernel.pipeline);
		int rootDomain = rootAdjacency >= 0 ? -1
				: LmdbNativeKernelPartitions.partitionableRootDomain(lowered.kernel.pipeline);
		int rootWildcard = -1;
		boolean rootWildcardWindow = false;
		if (rootAdjacency < 0 && rootDomain < 0) {
			rootWildcard = LmdbNativeKernelPartitions.partitionableRootWildcardWindow(lowered.kernel.pipeline);
			rootWildcardWindow = rootWildcard >= 0;
			if (!rootWildcardWindow) {
				rootWildcard = LmdbNativeKernelPartitions.partitionableRootWildcard(lowered.kernel.pipeline);
			}
		}
		int rootNodeDomainIntersection = rootAdjacency < 0 && rootDomain < 0 && rootWildcard < 0
				? LmdbNativeKernelPartitions.partitionableRootNodeDomainIntersection(lowered.kernel.pipeline) : -1;
		int rootScan = rootAdjacency < 0 && rootDomain < 0 && rootWildcard < 0 && rootNodeDomainIntersection < 0
				? LmdbNativeKernelPartitions.partitionableRootScan(lowered.kernel.pipeline) : -1;
		// pageProducer asks the planners for page-weighted units when the root producer aggregates
		// with additive page weights. requireContexts is set whenever the producer observes,
		// matches or excludes graph contexts, so plans keep context information available.
		LmdbNativeKernelIr.Node rootProducer = LmdbNativeKernelPartitions.partitionableRootProducer(lowered.kernel.pipeline);
		LmdbNativeProducerSchedule producerSchedule = rootProducer == null ? null
				: lowered.kernel.producerSchedules.forNode(rootProducer);
		boolean pageProducer = producerSchedule != null && producerSchedule.aggregate
				&& producerSchedule.layout.additivePageWeights();
		boolean requireContexts = producerSchedule != null
				&& (producerSchedule.contextObserved || producerSchedule.layout.contextMatch() != null
						|| producerSchedule.layout.excludeDefault());
		LmdbNativeKernelPartitions.PartitionPlan partitionPlan = null;
		if (rootAdjacency < 0 && rootDomain < 0 && rootWildcard < 0 && rootNodeDomainIntersection < 0 && rootScan < 0) {
			return debugDecline(explainTarget, "root-not-partitionable");
		}
		// A scan root is split by key range, so a scan that already has an ordering or a range
		// restriction cannot be re-partitioned.
		if (rootScan >= 0 && bindings.scanOrders[rootScan] != null) {
			return debugDecline(explainTarget, "root-scan-ordered");
		}
		if (rootScan >= 0 && bindings.scanSites[rootScan].range() != null) {
			return debugDecline(explainTarget, "root-scan-already-ranged");
		}
		if (rootScan >= 0 && !LmdbNativeParallelPipelines.rangePartitionEnabled()) {
			return debugDecline(explainTarget, "range-partition-disabled");
		}
		// The configured thread count is only an upper bound; the reservation later decides how
		// many workers actually run.
		int desiredWorkers = LmdbNativeParallelPipelines.configuredThreads();
		if (desiredWorkers < 2) {
			return debugDecline(explainTarget, "single-thread");
		}

		// The work estimate comes from the node-domain intersection when that is the root, and
		// otherwise from the slot plan. The negated comparison also declines when the estimate is
		// NaN.
		double totalWork = rootNodeDomainIntersection >= 0
				? queryNodeDomainIntersections[rootNodeDomainIntersection].estimatedWork()
				: arg.estimate(row);
		if (!(totalWork >= LmdbNativeParallelPipelines.minimumWorkEstimate())) {
			return debugDecline(explainTarget, "below-threshold");
		}
		long rootKeys = 0L;
		LmdbRootScanPartition[] scanPartitions = null;
		// A scan root is planned as LMDB root-scan partitions over the root scan node's quad
		// pattern, with a target count derived from the worker count and the work estimate. Fewer
		// than two partitions cannot be shared among workers.
		if (rootScan >= 0) {
			long[] quad = LmdbNativeKernelPartitions.rootScanQuad(
					LmdbNativeKernelPartitions.rootScanNode(lowered.kernel.pipeline), bindings, row);
			try {
				scanPartitions = emitter.source.planRootScanPartitions(
						quad[0], quad[1], quad[2], quad[3],
						LmdbNativeParallelPipelines.rangePartitionTarget(desiredWorkers, totalWork));
			} catch (IOException e) {
				return debugDecline(explainTarget, "root-scan-unplannable-" + e);
			}
			if (scanPartitions == null || scanPartitions.length < 2) {
				return debugDecline(explainTarget, "root-scan-not-splittable");
			}
		} else {
			// Only adjacency roots and windowed wildcard roots get a partition plan here. The
			// adjacency planner is asked for at least twice as many units as workers. A wildcard
			// root with a runtime predicate first resolves that predicate to an id.
			try {
				if (rootAdjacency >= 0) {
					partitionPlan = LmdbNativeKernelPartitions.planAdjacency(rootAdjacency,
							queryViews[rootAdjacency], pageProducer, requireContexts, 2L * desiredWorkers);
				} else if (rootWildcard >= 0 && rootWildcardWindow) {
					NativeLmdbQuerySource.WildcardAdjacency wildcard = queryVariableViews.wildcards()[rootWildcard];
					LmdbNativeKernelIr.Operand runtimePredicate = LmdbNativeKernelPartitions.rootWildcardPredicate(
							lowered.kernel.pipeline, rootWildcard);
					if (runtimePredicate == null) {
						partitionPlan = LmdbNativeKernelPartitions.planWildcard(rootWildcard, wildcard,
								pageProducer, requireContexts);
					} else if (runtimePredicate.kind != 2) {
						long predicateId = resolvePartitionOperand(runtimePredicate, bindings, row);
						partitionPlan = LmdbNativeKernelPartitions.planWildcardPredicate(rootWildcard, wildcard,
								predicateId, pageProducer, requireContexts);
					}
				}
			} catch (LmdbNativeKernelPartitions.ParallelKernelDecline unavailable) {
				// A planner decline here is silent, and partitionPlan stays null so the raw root
				// keys are used instead. A real failure hidden under the decline is still thrown.
				Throwable realFailure = realFailureInControlGraph(unavailable);
				if (realFailure != null) {
					throwFailure(realFailure);
				}
				partitionPlan = null; // silent
			}
			// When the plan came out page-based, a root-unit plan (pageProducer false) is tried as
			// an alternative. The minimum is twice the worker count for adjacency roots and the
			// worker count for wildcard roots.
			if (partitionPlan != null && partitionPlan.usesPages()) {
				if (rootAdjacency >= 0) {
					int adjacencyIndex = rootAdjacency;
					NativeLmdbQuerySource.NativeAdjacency adjacency = queryViews[adjacencyIndex];
					partitionPlan = preferRootPartitions(partitionPlan, 2L * desiredWorkers,
							() -> LmdbNativeKernelPartitions.planAdjacency(adjacencyIndex, adjacency,
									false, requireContexts));
				} else if (rootWildcard >= 0 && rootWildcardWindow) {
					int wildcardIndex = rootWildcard;
					NativeLmdbQuerySource.WildcardAdjacency wildcard = queryVariableViews.wildcards()[wildcardIndex];
					LmdbNativeKernelIr.Operand predicate = LmdbNativeKernelPartitions.rootWildcardPredicate(
							lowered.kernel.pipeline, wildcardIndex);
					if (predicate == null) {
						partitionPlan = preferRootPartitions(partitionPlan, desiredWorkers,
								() -> LmdbNativeKernelPartitions.planWildcard(wildcardIndex, wildcard,
										false, requireContexts));
					} else if (predicate.kind != 2) {
						long predicateId = resolvePartitionOperand(predicate, bindings, row);
						partitionPlan = preferRootPartitions(partitionPlan, desiredWorkers,
								() -> LmdbNativeKernelPartitions.planWildcardPredicate(wildcardIndex,
										wildcard, predicateId, false, requireContexts));
					}
				}
			}

			// The number of root units: the plan's units when a plan exists, otherwise the
			// adjacency key count, domain length, wildcard predicate count or intersection
			// partition count of whichever root was chosen.
			rootKeys = partitionPlan != null ? partitionPlan.unitCount()
					: rootAdjacency >= 0 ? queryViews[rootAdjacency].keyCount()
							: rootDomain >= 0 ? domains.length(rootDomain)
									: rootWildcard >= 0 ? queryVariableViews.wildcards()[rootWildcard].predicateCount()
											: queryNodeDomainIntersections[rootNodeDomainIntersection].partitionCount();

			// Wildcard and node-domain-intersection roots need only two units, and the worker
			// count is capped at the unit count; for example, 8 threads over 3 predicates become 3
			// workers. Other non-scan roots need two units per worker, so 8 threads require at
			// least 16 keys.
			if (rootWildcard >= 0) {
				if (rootKeys < 2) {
					return debugDecline(explainTarget, "root-too-small");
				}
				desiredWorkers = (int) Math.min(desiredWorkers, rootKeys);
			} else if (rootNodeDomainIntersection >= 0) {
				if (rootKeys < 2) {
					return debugDecline(explainTarget, "root-too-small");
				}
				desiredWorkers = (int) Math.min(desiredWorkers, rootKeys);
			} else if (rootKeys < 2L * desiredWorkers) {
				return debugDecline(explainTarget, "root-too-small");
			}
		}
		// Workers rebuild their entry row from the emitter's base bindings. An entry that cannot
		// be reseeded this way would change the results, so the attempt declines.
		if (!LmdbNativeKernelPartitions.entryReseedable(emitter.source, emitter.layout, emitter.base, row)) {
			return debugDecline(explainTarget, "correlated-entry");
		}

		OrderedInput orderedInput = orderedReplay ? new OrderedInput(
				(LmdbNativeKernelIr.Aggregate) lowered.kernel.terminal, layout) : null;

		// The HAVING predicate is reproduced after the worker merge;
		// worker Aggregate kernels never compile HAVING. DISTINCT
		// aggregates cross the worker boundary as a per-group
		// long-ID hash set, evaluated once over the fully merged
		// set. Output modifiers are finalized once after the merge.
		LmdbNativeKernelIr.AggregateOutput[] workerOutputs = ((LmdbNativeKernelIr.Aggregate) lowered.kernel.terminal).outputs;
		// The outputs array is cloned lazily on the first DISTINCT output, so the lowered kernel's
		// own outputs are never changed. DISTINCT outputs are swapped for hook-distinct variants
		// that hand per-group id sets to the merge.
		boolean hookDistinct = false;
		for (int i = 0; i < workerOutputs.length; i++) {
			if (workerOutputs[i].isDistinctKind()) {
				if (!hookDistinct) {
					workerOutputs = workerOutputs.clone();
					hookDistinct = true;
				}
				workerOutputs[i] = workerOutputs[i].asHookDistinct();
			}
		}
		// HAVING, ORDER BY, LIMIT and OFFSET all apply to fully merged groups. If any is present,
		// the worker kernel must be rebuilt without them.
		boolean stripsModifiers = ((LmdbNativeKernelIr.Aggregate) lowered.kernel.terminal).having != null
				|| ((LmdbNativeKernelIr.Aggregate) lowered.kernel.terminal).mods.orderKeys != null
				|| ((LmdbNativeKernelIr.Aggregate) lowered.kernel.terminal).mods.limit >= 0L
				|| ((LmdbNativeKernelIr.Aggregate) lowered.kernel.terminal).mods.offset > 0L;
		LmdbNativeKernelIr.Kernel workerKernel = lowered.kernel;
		// The worker kernel is an Emit of the replay columns when ordered replay is needed, and
		// otherwise an Aggregate with the same group columns, the worker outputs, no HAVING and no
		// modifiers. One instance is compiled up front to find out whether compilation is
		// available yet, then closed.
		if (orderedInput != null || hookDistinct || stripsModifiers) {
			workerKernel = new LmdbNativeKernelIr.Kernel(lowered.kernel.columnCount, lowered.kernel.pipeline,
					orderedInput != null
							? new LmdbNativeKernelIr.Emit(orderedInput.columns, false,
									LmdbNativeKernelIr.OutputMods.none())
							: new LmdbNativeKernelIr.Aggregate(
									((LmdbNativeKernelIr.Aggregate) lowered.kernel.terminal).groupCols,
									workerOutputs, null, LmdbNativeKernelIr.OutputMods.none()),
					lowered.kernel.telemetryMode);
			JaninoKernel probeKernel = kernelFactory.apply(workerKernel);
			if (probeKernel == null) {
				return debugDecline(explainTarget, "worker-kernel-pending");
			}
			probeKernel.close();
		}
		LmdbNativeKernelIr.Kernel workerKernelFinal = workerKernel;
		// Each get() compiles or instantiates a fresh kernel. runWorker calls it once per segment,
		// so no kernel instance is shared between threads or segments.
		Supplier<JaninoKernel> workerFactory = () -> kernelFactory.apply(workerKernelFinal);

		// The reservation may grant fewer workers than requested. A grant under two is closed at
		// once, because one worker gives no parallelism.
		LmdbNativeParallelPipelines.TaskReservation reservation = LmdbNativeParallelPipelines.tryReserveTasks(false,
				desiredWorkers);
		if (reservation == null) {
			return debugDecline(explainTarget, "task-budget");
		}
		int threads = reservation.grantedWorkers();
		if (threads < 2) {
			reservation.close();
			return debugDecline(explainTarget, "task-budget");
		}
		NativeLmdbQuerySource.ParallelSource[] sources = null;
		Throwable cleanupFailure = null;
		Throwable primaryFailure = null;
		List<BindingSet> retainedResults = null;
		try {
			try {
				// One parallel source is opened per granted worker. Any return from inside this
				// try still passes through the finally block, which closes the sources and the
				// reservation.
				sources = emitter.source.openParallelSources(threads);
			} catch (IOException e) {
				return debugDecline(explainTarget, "snapshot-unavailable-" + e);
			}
			if (sources == null) {
				return debugDecline(explainTarget, "snapshot-unavailable");
			}
			// Workers' ids must be comparable with the query row's ids, because partial keys from
			// different workers are merged by id.
			if (sources.length != threads || !parallelSourcesShareIdSpace(row, sources)) {
				return debugDecline(explainTarget, "id-space-unavailable");
			}
			try {
				// The result is stored in retainedResults before returning, so that the finally
				// block can close it if cleanup later fails.
				return retainedResults = execute(lowered, workerKernel, orderedInput, rootAdjacency, rootDomain,
						rootWildcard, rootNodeDomainIntersection, rootScan, partitionPlan, domains, rootKeys,
						scanPartitions, sources, threads, row, emitter, workerFactory, workerExecutor);
			} catch (RuntimeException | Error problem) {
				primaryFailure = problem;
				throw problem;
			}
		} finally {
			// Sources are closed before the reservation is released. The cleanup phase is marked
			// complete only when both closes succeeded.
			try (NativeExecutionPhaseEvent.Span phase = NativeExecutionPhaseEvent.start(
						"coordinator-cleanup", emitter.cancellation)) {
				cleanupFailure = LmdbNativeParallelPipelines.closeSources(sources, cleanupFailure);
				try {
					reservation.close();
				} catch (RuntimeException | Error problem) {
					cleanupFailure = addCloseFailure(cleanupFailure, problem);
				}
				if (cleanupFailure == null) {
					phase.complete();
				}
			}
			// Primary and cleanup failures are folded into one. With no failure, a final
			// cancellation check surfaces a cancel that arrived during cleanup. Closable results
			// are closed when a failure replaces them. The failure is rethrown unless it is the
			// primary failure already propagating from the catch block.
			Throwable retainedFailure = addCloseFailure(primaryFailure, cleanupFailure);
			if (retainedFailure == null) {
				try {
					checkCoordinator(row, emitter);
				} catch (RuntimeException | Error problem) {
					retainedFailure = problem;
				}
			}
			if (retainedFailure != null && retainedResults instanceof AutoCloseable) {
				retainedFailure = KernelRuntime.closeResource((AutoCloseable) retainedResults, retainedFailure);
			}
			if (primaryFailure == null || retainedFailure != primaryFailure) {
				rethrowCloseFailure(retainedFailure);
			}
		}
	}

	/**
	 * Type-matrix variant. Type roots are split into fixed windows, the windows are distributed
	 * round-robin across per-worker queues with stealing, and the per-worker count maps keyed by
	 * two ids are summed on the coordinator before rendering.
	 */
	private static List<BindingSet> tryEvaluateTypeMatrix(
			LmdbNativeKernelLowering.Lowered lowered,
			LmdbNativeKernelIr.TypeMatrixAggregate terminal,
			TypeMatrixContext[] queryTypeMatrices,
			LmdbNativeKernelBindings.BoundDomains domains,
			RowState row,
			NativeGroupIteration emitter,
			TupleExpr explainTarget,
			Function<LmdbNativeKernelIr.Kernel, JaninoKernel> kernelFactory,
			ExecutorService workerExecutor) {
		if (queryTypeMatrices == null || terminal.view >= queryTypeMatrices.length) {
			return debugDecline(explainTarget, "type-matrix-view-unavailable");
		}
		if (!LmdbNativeKernelPartitions.entryReseedable(emitter.source, emitter.layout, emitter.base, row)) {
			return debugDecline(explainTarget, "correlated-entry");
		}
		int desiredWorkers = LmdbNativeParallelPipelines.configuredThreads();
		if (desiredWorkers < 2) {
			return debugDecline(explainTarget, "single-thread");
		}
		TypeMatrixContext queryMatrix = queryTypeMatrices[terminal.view];
		// Work is estimated as the number of type roots plus every edge's key count. Math.addExact
		// throws ArithmeticException instead of wrapping if the sum overflows.
		long typeRoots = queryMatrix.sourceTypes.keyCount();
		long estimatedWork = typeRoots;
		for (NativeLmdbQuerySource.NativeAdjacency edge : queryMatrix.edges) {
			estimatedWork = Math.addExact(estimatedWork, edge.keyCount());
		}
		// The parsed expression is (threshold > 0 && estimatedWork < threshold) || typeRoots < 2.
		// A non-positive threshold therefore switches off the work check but still requires two
		// roots.
		long threshold = Long.getLong("rdf4j.lmdb.prefixRun.parallelMinEstimate", 500_000L);
		if (threshold > 0 && estimatedWork < threshold || typeRoots < 2) {
			return debugDecline(explainTarget, "below-threshold");
		}
		// Aims for four windows per worker, with each window between 1 and 8192 roots. With 4
		// workers, 100,000 roots give ceil(100000/16) = 6250 per window and 16 tasks. One million
		// roots are capped at 8192 per window, giving 123 tasks.
		long targetTasks = Math.max(2, desiredWorkers * 4L);
		long window = Math.max(1, Math.min(8192, (typeRoots + targetTasks - 1) / targetTasks));
		ArrayList<TypeMatrixTask> tasks = new ArrayList<>();
		for (long from = 0; from < typeRoots; from += window) {
			tasks.add(new TypeMatrixTask(from, Math.min(typeRoots, from + window)));
		}
		if (tasks.size() < 2) {
			return debugDecline(explainTarget, "root-too-small");
		}
		// No more workers are requested than there are tasks, so no worker starts with an empty
		// queue.
		desiredWorkers = Math.min(desiredWorkers, tasks.size());
		LmdbNativeParallelPipelines.TaskReservation reservation = LmdbNativeParallelPipelines.tryReserveTasks(false,
				desiredWorkers);
		if (reservation == null || reservation.grantedWorkers() < 2) {
			if (reservation != null) {
				reservation.close();
			}
			return debugDecline(explainTarget, "task-budget");
		}

		int workers = reservation.grantedWorkers();
		NativeLmdbQuerySource.ParallelSource[] sources = null;
		PartialMemory[] workerMemory = null;
		PartialMemory mergeMemory = null;
		Throwable primaryFailure = null;
		List<BindingSet> retainedResults = null;
		try {
			try {
				sources = emitter.source.openParallelSources(workers);
			} catch (IOException problem) {
				return debugDecline(explainTarget, "snapshot-unavailable-" + problem);
			}
			if (sources == null || sources.length != workers) {
				return debugDecline(explainTarget, "snapshot-unavailable");
			}
			if (!parallelSourcesShareIdSpace(row, sources)) {
				return debugDecline(explainTarget, "id-space-unavailable");
			}
			@SuppressWarnings("unchecked")
			ConcurrentLinkedQueue<TypeMatrixTask>[] queues = new ConcurrentLinkedQueue[workers];
			for (int worker = 0; worker < workers; worker++) {
				queues[worker] = new ConcurrentLinkedQueue<>();
			}
			// Tasks are dealt round-robin; with 5 tasks and 2 workers, queue 0 receives tasks 0, 2
			// and 4 and queue 1 receives tasks 1 and 3.
			for (int task = 0; task < tasks.size(); task++) {
				queues[task % workers].add(tasks.get(task));
			}
			// Each worker's first task is taken off its queue before submission. It becomes that
			// worker's fixed first morsel, and every later task is polled or stolen.
			TypeMatrixTask[] initialTasks = new TypeMatrixTask[workers];
			for (int worker = 0; worker < workers; worker++) {
				initialTasks[worker] = queues[worker].poll();
			}
			workerMemory = openWorkerMemories(row.memoryScope, workers,
					terminal.stride(), emitter.layout.slotNames().length);
			PartialMemory[] workerMemories = workerMemory;
			ParallelTelemetry telemetry = new ParallelTelemetry(workers, tasks.size(), "TypeMatrixAggregate");
			// failure keeps the first published throwable. peerStop tells every worker, and the
			// kernels' stop callbacks, to wind down.
			AtomicReference<Throwable> failure = new AtomicReference<>();
			AtomicBoolean peerStop = new AtomicBoolean();
			ArrayList<Future<HashMap<LongsKey, long[]>>> futures = new ArrayList<>(workers);
			// The fused-session and probe-deadline state of the calling thread is captured once
			// and inherited inside each worker. The query execution context is captured separately
			// for each submission.
			LmdbFusedSipFactorizedRuntime.Session fusedParent = LmdbFusedSipFactorizedRuntime.currentOrNull();
			LmdbNativeProbeDeadline probeParent = LmdbNativeProbeDeadline.currentOrNull();
			Throwable submissionFailure = null;
			int worker = 0;
			while (worker < workers) {
				final int workerIndex = worker;
				final NativeLmdbQuerySource workerSource = sources[worker];
				final TypeMatrixTask initialTask = initialTasks[worker];
				try {
					NativeExecutionContext.WorkerContext replayContext = NativeExecutionContext.captureWorkerContext();
					// Each worker activates the inherited scopes, reports ready and then blocks on
					// the start latch in workerReady. The input phase is completed only when no
					// failure or stop was published. finishStartup in the finally block counts the
					// ready latch down even when the worker fails before reporting ready.
					futures.add(workerExecutor.submit(() -> {
						try (QueryExecutionContext.Activation replayScope = replayContext.activate();
								LmdbFusedSipFactorizedRuntime.Scope fusedScope =
										LmdbFusedSipFactorizedRuntime.inherit(fusedParent);
								LmdbNativeProbeDeadline.Scope timeoutScope =
										LmdbNativeProbeDeadline.inherit(probeParent);
								NativeExecutionPhaseEvent.InputScope inputPhases =
										NativeExecutionPhaseEvent.inputScope(emitter.cancellation)) {
							telemetry.workerReady(workerIndex);
							NativeExecutionPhaseEvent.kernelInput(lowered.kernel, lowered.bindings,
									emitter.cancellation);
							HashMap<LongsKey, long[]> result = telemetry.runActive(workerIndex,
									() -> runTypeMatrixWorker(lowered, terminal, domains, emitter, workerSource,
											workerIndex, initialTask, queues, queryMatrix.predicateIds, kernelFactory,
											failure, peerStop, telemetry, row.memoryScope,
											workerMemories[workerIndex]));
							if (failure.get() == null && !peerStop.get()) {
								inputPhases.complete();
							}
							return result;
						} catch (Throwable problem) {
							publishWorkerFailure(failure, peerStop, problem);
							throw problem;
						} finally {
							telemetry.finishStartup(workerIndex);
						}
					}));
					worker++;
				} catch (RuntimeException | Error problem) {
					submissionFailure = problem;
					publishWorkerFailure(failure, peerStop, problem);
					break;
				}
			}
			// Opens the start gate for the submitted workers and reports whether the coordinator
			// was interrupted while waiting for them.
			boolean interrupted = telemetry.releaseWorkers(futures.size(), peerStop);
			ArrayList<HashMap<LongsKey, long[]>> workerResults = new ArrayList<>(futures.size());
			WorkerFailures workerFailures = new WorkerFailures();
			workerFailures.add(failure.get());
			workerFailures.add(submissionFailure);
			// Every future is awaited, even after a failure, so no worker is still running when
			// memory and sources are closed. An interrupt sets peerStop and retries get(). The
			// interrupt flag is restored once all futures are done.
			for (Future<HashMap<LongsKey, long[]>> future : futures) {
				while (true) {
					try {
						workerResults.add(future.get());
						break;
					} catch (InterruptedException problem) {
						interrupted = true;
						peerStop.set(true);
					} catch (ExecutionException problem) {
						workerFailures.add(failure.get());
						workerFailures.add(problem.getCause() == null ? problem : problem.getCause());
						break;
					} catch (RuntimeException | Error problem) {
						workerFailures.add(failure.get());
						workerFailures.add(problem);
						break;
					}
				}
			}
			if (interrupted) {
				Thread.currentThread().interrupt();
			}
			// The shared failure is added again because a worker may have published it after the
			// earlier reads. Parent cancellation is added last. WorkerFailures picks one problem
			// by priority, and recoverOrRethrow either throws it or returns null to fall back.
			workerFailures.add(failure.get());
			workerFailures.add(parentCancellation(row, emitter, interrupted));
			Throwable firstProblem = workerFailures.selected();
			if (firstProblem != null) {
				return recoverOrRethrow(firstProblem);
			}
			// Each key is renormalised under the query row's key authority, so ids from different
			// worker sources that denote the same RDF term land in one merged entry. Counts are
			// summed cell by cell with FactorizedTail.addCounts.
			telemetry.beginMerge();
			mergeMemory = PartialMemory.open(row.memoryScope, 0, 0);
			HashMap<LongsKey, long[]> merged = new HashMap<>();
			Runnable cancellationPoll = () -> checkCoordinator(row, emitter);
			int coordinatorTicks = 0;
			try (NativeExecutionPhaseEvent.Span phase = NativeExecutionPhaseEvent.start(
					"merge", emitter.cancellation)) {
				for (HashMap<LongsKey, long[]> partial : workerResults) {
					for (Map.Entry<LongsKey, long[]> entry : partial.entrySet()) {
						coordinatorTicks++;
						pollCoordinator(row, emitter, coordinatorTicks);
						LongsKey key = entry.getKey().normalize(row.keyAuthority(), cancellationPoll);
						long[] target = merged.get(key);
						if (target == null) {
							mergeMemory.retainGroup(key, terminal.outputCount);
							target = new long[terminal.outputCount];
							merged.put(key, target);
						}
						for (int output = 0; output < target.length; output++) {
							coordinatorTicks++;
							pollCoordinator(row, emitter, coordinatorTicks);
							target[output] = FactorizedTail.addCounts(target[output], entry.getValue()[output]);
						}
					}
				}
				phase.complete();
			}
			LmdbNativeKernelBindings.KernelGroupLayout layout = lowered.bindings.groupLayout;
			int stride = terminal.stride();
			// Packs each group as its two key ids followed by outputCount count cells. The max(1,
			// …) keeps the reservation and the array non-empty when no group was produced.
			mergeMemory.reserveArray(Math.max(1L, (long) merged.size() * stride), Long.BYTES);
			long[] packed = new long[Math.max(1, merged.size() * stride)];
			int rowIndex = 0;
			for (Map.Entry<LongsKey, long[]> entry : merged.entrySet()) {
				coordinatorTicks++;
				pollCoordinator(row, emitter, coordinatorTicks);
				int base = rowIndex++ * stride;
				packed[base] = entry.getKey().ids[0];
				packed[base + 1] = entry.getKey().ids[1];
				copyCoordinator(entry.getValue(), packed, base + 2, terminal.outputCount, cancellationPoll);
			}
			int resultCount = rowIndex;
			// A one-element array holds the render cursor, so the row supplier lambda can advance
			// it.
			int[] nextResult = new int[] { 0 };
			List<BindingSet> results;
			try (NativeExecutionPhaseEvent.Span phase = NativeExecutionPhaseEvent.start(
					"render", emitter.cancellation)) {
				// The row supplier checks cancellation before every row and returns null after the
				// last one, which ends the copy. The copied list is charged to the query memory
				// ledger.
				results = NativeReplayBindingList.copy((NativeReplayBindingList.BindingRows) () -> {
					checkCoordinator(row, emitter);
					return nextResult[0] < resultCount
							? emitter.kernelGroupRow(packed, nextResult[0]++ * stride, layout, null)
							: null;
				}, emitter, row.memoryScope.ledger(LmdbNativeHashJoin.queryMemory()));
				retainedResults = results;
				checkCoordinator(row, emitter);
				phase.complete();
			}
			checkCoordinator(row, emitter);
			PARALLEL_RUNS.incrementAndGet();
			LmdbNativeTypeMatrix.PARALLEL_ADJACENCY_MORSELS.addAndGet(tasks.size());
			telemetry.publish(explainTarget);
			return results;
		} catch (LmdbNativeKernelPartitions.ParallelKernelDecline decline) {
			Throwable realFailure = realFailureInControlGraph(decline);
			if (realFailure != null) {
				primaryFailure = realFailure;
				throwFailure(realFailure);
			}
			if (Boolean.getBoolean("rdf4j.lmdb.janinoCodegen.debug")) {
				System.err.println("[ir-aggregate-parallel] fallback: " + decline);
			}
			return null;
		} catch (RuntimeException | Error problem) {
			primaryFailure = problem;
			throw problem;
		} finally {
			// Cleanup order: merge memory, worker memories, parallel sources, then the task
			// reservation. Each close failure is folded in, so later resources are still closed
			// after an earlier close fails.
			Throwable cleanupFailure = null;
			try (NativeExecutionPhaseEvent.Span phase = NativeExecutionPhaseEvent.start(
					"coordinator-cleanup", emitter.cancellation)) {
				if (mergeMemory != null) {
					try {
						mergeMemory.close();
					} catch (RuntimeException | Error problem) {
						cleanupFailure = addCloseFailure(cleanupFailure, problem);
					}
				}
				try {
					closeWorkerMemories(workerMemory);
				} catch (RuntimeException | Error problem) {
					cleanupFailure = addCloseFailure(cleanupFailure, problem);
				}
				cleanupFailure = LmdbNativeParallelPipelines.closeSources(sources, cleanupFailure);
				try {
					reservation.close();
				} catch (RuntimeException | Error problem) {
					cleanupFailure = addCloseFailure(cleanupFailure, problem);
				}
				if (cleanupFailure == null) {
					phase.complete();
				}
			}
			Throwable retainedFailure = addCloseFailure(primaryFailure, cleanupFailure);
			if (retainedFailure == null) {
				try {
					checkCoordinator(row, emitter);
				} catch (RuntimeException | Error problem) {
					retainedFailure = problem;
				}
			}
			if (retainedFailure != null && retainedResults instanceof AutoCloseable) {
				retainedFailure = KernelRuntime.closeResource((AutoCloseable) retainedResults, retainedFailure);
			}
			if (primaryFailure == null || retainedFailure != primaryFailure) {
				rethrowCloseFailure(retainedFailure);
			}
		}
	}

	/**
	 * One type-matrix worker. It seeds a private row from the emitter base, opens its own probe
	 * and ordered adjacency views, and runs the shared lowered kernel once per morsel with
	 * accumulation across morsels. It then fills all accumulated rows once and sums them into a
	 * map keyed by the two leading ids.
	 */
	private static HashMap<LongsKey, long[]> runTypeMatrixWorker(LmdbNativeKernelLowering.Lowered lowered,
			LmdbNativeKernelIr.TypeMatrixAggregate terminal, LmdbNativeKernelBindings.BoundDomains domains,
			NativeGroupIteration emitter, NativeLmdbQuerySource source, int worker, TypeMatrixTask initialTask,
			ConcurrentLinkedQueue<TypeMatrixTask>[] queues, long[] predicateIds,
			Function<LmdbNativeKernelIr.Kernel, JaninoKernel> kernelFactory, AtomicReference<Throwable> failure,
			AtomicBoolean peerStop, ParallelTelemetry telemetry, LmdbNativeQueryMemoryScope memoryScope,
			PartialMemory memory)
			throws IOException {
		RowState workerRow = new RowState(source, emitter.layout, emitter.base, emitter.explainTarget,
				emitter.cancellation);
		workerRow.memoryScope = memoryScope;
		workerRow.enableDecodedInputAccounting();
		if (!NativeRowSeeder.seed(workerRow.slots, emitter.layout, emitter.base, source)) {
			throw new LmdbNativeKernelPartitions.ParallelKernelDecline("worker-seed-unavailable");
		}
		workerRow.recomputeBoundMask();
		NativeTermAuthority keyAuthority = workerRow.keyAuthority();
		LmdbNativeKernelBindings.TypeMatrixRequest request = lowered.bindings.typeMatrixRequests[terminal.view];
		HashMap<LongsKey, long[]> merged = new HashMap<>();
		NativeLmdbQuerySource.NativeProbe probe = source.newProbe();
		Throwable primaryFailure = null;
		try {
			// Type matrices read their views in neighbor order, and source types and edges must
			// also support key enumeration. Target types and labels are opened only when the
			// terminal links to object types.
			NativeLmdbQuerySource.NativeAdjacency sourceTypes = probe.adjacency(request.subjectTypePredicate(), true);
			NativeLmdbQuerySource.NativeAdjacency targetTypes = terminal.linkage
					? probe.adjacency(request.objectTypePredicate(), true)
					: null;
			NativeLmdbQuerySource.LabelSynopsis targetTypeLabels = terminal.linkage
					? probe.labelSynopsis(request.objectTypePredicate(), true)
					: null;
			NativeLmdbQuerySource.NativeAdjacency[] edges = new NativeLmdbQuerySource.NativeAdjacency[predicateIds.length];
			if (sourceTypes == null || !sourceTypes.runsNeighborOrdered() || !sourceTypes.supportsKeyEnumeration()
					|| (targetTypes != null
							&& (!targetTypes.runsNeighborOrdered()))) {
				throw new LmdbNativeKernelPartitions.ParallelKernelDecline("worker-type-matrix-view-unavailable");
			}
			for (int predicate = 0; predicate < predicateIds.length; predicate++) {
				edges[predicate] = probe.adjacency(predicateIds[predicate], true);
				if (edges[predicate] == null || !edges[predicate].runsNeighborOrdered()
						|| !edges[predicate].supportsKeyEnumeration()) {
					throw new LmdbNativeKernelPartitions.ParallelKernelDecline("worker-edge-order-unavailable");
				}
			}
			// The lowered kernel itself is used here rather than a modifier-free copy. One
			// instance serves every morsel of this worker and is rebound for each one.
			JaninoKernel kernel = kernelFactory.apply(lowered.kernel);
			if (kernel == null) {
				throw new LmdbNativeKernelPartitions.ParallelKernelDecline("kernel-instance-unavailable");
			}
			long[] buffer = new long[PartialMemory.bufferLength(terminal.stride())];
			try {
				boolean ranMorsel = false;
				boolean firstMorsel = true;
				// Morsel loop. The first pass uses the pre-assigned task, which may be null. Later
				// passes poll this worker's own queue, and an empty result triggers stealing. The
				// loop ends when no queue yields a task or when any worker has published a
				// failure.
				while (failure.get() == null) {
					TypeMatrixTask task = firstMorsel ? initialTask : queues[worker].poll();
					firstMorsel = false;
					boolean stolen = false;
					if (task == null) {
						// Victims are probed in ring order starting after this worker; for
						// example, worker 1 of 3 tries queue 2, then queue 0.
						for (int victim = 1; victim < queues.length && task == null; victim++) {
							task = queues[(worker + victim) % queues.length].poll();
						}
						stolen = task != null;
					}
					if (task == null) {
						break;
					}
					telemetry.morsel(worker, task.to - task.from, stolen);
					TypeMatrixContext matrix = new TypeMatrixContext(sourceTypes, targetTypes, targetTypeLabels, edges,
							predicateIds, task.from, task.to);
					LmdbNativeJaninoCodegen.bind(kernel,
							lowered.bindings.aggregateContext(new NativeLmdbQuerySource.NativeAdjacency[0], domains,
									workerRow, null, null,
									LmdbNativeKernelBindings.VariablePredicateViews.NONE, () -> peerStop.get())
									.withTypeMatrices(new TypeMatrixContext[] { matrix })
									.withTypeMatrixAccumulation(),
							"irAggregateTypeMatrixParallel");
					kernel.runBound();
					ranMorsel = true;
				}
				// Rows are produced only if at least one morsel ran. Keys are built under this
				// worker's key authority, and the coordinator later renormalises them under the
				// query authority.
				if (ranMorsel) {
					int filled;
					while ((filled = LmdbNativeJaninoCodegen.fill(kernel, buffer, FILL_ROWS,
							"irAggregateTypeMatrixParallel")) > 0) {
						telemetry.rows(worker, filled);
						for (int rowIndex = 0; rowIndex < filled; rowIndex++) {
							int base = rowIndex * terminal.stride();
							LongsKey key = LongsKey.from(new long[] { buffer[base], buffer[base + 1] }, keyAuthority);
							long[] counts = merged.get(key);
							if (counts == null) {
								memory.retainGroup(key, terminal.outputCount);
								counts = new long[terminal.outputCount];
								merged.put(key, counts);
							}
							for (int output = 0; output < counts.length; output++) {
								counts[output] = FactorizedTail.addCounts(counts[output], buffer[base + 2 + output]);
							}
						}
					}
				}
			} catch (Throwable problem) {
				primaryFailure = problem;
				publishWorkerFailure(failure, peerStop, problem);
				throw problem;
			} finally {
				Throwable closeFailure = null;
				try {
					kernel.close();
				} catch (RuntimeException | Error problem) {
					closeFailure = problem;
				} finally {
					telemetry.addKernelCounters(worker, kernel.workCounters());
				}
				Throwable retainedFailure = addCloseFailure(primaryFailure, closeFailure);
				if (primaryFailure == null || retainedFailure != primaryFailure) {
					primaryFailure = retainedFailure;
					publishWorkerFailure(failure, peerStop, retainedFailure);
					rethrowCloseFailure(retainedFailure);
				}
			}
		} catch (Throwable problem) {
			primaryFailure = problem;
			publishWorkerFailure(failure, peerStop, problem);
			throw problem;
		} finally {
			// The probe and decoded inputs are closed whether the worker succeeded or failed,
			// using the same fold-publish-rethrow rule as the kernel close.
			Throwable closeFailure = null;
			try {
				probe.close();
			} catch (RuntimeException | Error problem) {
				closeFailure = addCloseFailure(closeFailure, problem);
			}
			try {
				workerRow.closeDecodedInputs();
			} catch (RuntimeException | Error problem) {
				closeFailure = addCloseFailure(closeFailure, problem);
			}
			Throwable retainedFailure = addCloseFailure(primaryFailure, closeFailure);
			if (primaryFailure == null || retainedFailure != primaryFailure) {
				publishWorkerFailure(failure, peerStop, retainedFailure);
				rethrowCloseFailure(retainedFailure);
			}
		}
		return merged;
	}

	/**
	 * Half-open window [from, to) of type-root ordinals.
	 */
	private record TypeMatrixTask(long from, long to) {
	}

	/**
	 * One root-scan partition together with its index in the planned partition array, which serves
	 * as its root ordinal during ordered replay.
	 */
	private record ScanTask(LmdbRootScanPartition partition, long ordinal) {
	}

	/**
	 * Column and slot layout used to replay worker rows into an ordered aggregate store.
	 */
	private static final class OrderedInput {

		/**
		 * Kernel output columns that the worker Emit kernel projects, in the same order as slots.
		 */
		final int[] columns;
		/**
		 * Engine slot for each entry of columns; each projected value is bound into the slot at
		 * the same position.
		 */
		final int[] slots;
		/**
		 * Aggregate specs for the collector's group store. Outputs of kind 0 are replaced by star
		 * specs.
		 */
		final AggregateSpec[] specs;
		final int[] groups;

		/**
		 * Group columns come first, then the columns for each output. Kind-0 outputs add nothing.
		 * Kind-11 outputs with row slots add one column per row slot. Any other output adds one
		 * column only when its spec has a slot of 0 or more, taking rowCols[0] for kind 11 and col
		 * otherwise.
		 */
		OrderedInput(LmdbNativeKernelIr.Aggregate gathered, LmdbNativeKernelBindings.KernelGroupLayout layout) {
			java.util.ArrayList<Integer> columns = new java.util.ArrayList<>();
			java.util.ArrayList<Integer> slots = new java.util.ArrayList<>();
			this.groups = layout.groupEngineSlots;
			this.specs = new AggregateSpec[layout.outs.length];
			for (int i = 0; i < groups.length; i++) {
				columns.add(gathered.groupCols[i]);
				slots.add(groups[i]);
			}
			for (int i = 0; i < specs.length; i++) {
				AggregateSpec gatheredSpec = layout.outs[i].spec;
				LmdbNativeKernelIr.AggregateOutput output = gathered.outputs[i];
				specs[i] = output.kind == 0 ? AggregateSpec.star(gatheredSpec.name) : gatheredSpec;
				if (output.kind == 0) {
					continue;
				}
				if (output.kind == 11 && gatheredSpec.rowSlots != null) {
					// reducers with row slots gather their full row-bound projection
					for (int slot = 0; slot < gatheredSpec.rowSlots.length; slot++) {
						columns.add(output.rowCols[slot]);
						slots.add(gatheredSpec.rowSlots[slot]);
					}
				} else if (gatheredSpec.slot >= 0) {
					columns.add(output.kind == 11 ? output.rowCols[0] : output.col);
					slots.add(gatheredSpec.slot);
				}
			}
			this.columns = columns.stream().mapToInt(Integer::intValue).toArray();
			this.slots = slots.stream().mapToInt(Integer::intValue).toArray();
		}
	}

	/**
	 * Single ordered group store shared by all workers during ordered replay. Every worker row is
	 * bound into the collector's own row and added with its root and local ordinals, so the
	 * reduction can follow root order even though workers finish in any order.
	 */
	private static final class OrderedCollector implements AutoCloseable {

		private final OrderedInput input;
		private final RowState row;
		private final NativeTypedGroupStore groups;

		/**
		 * The collector has its own RowState seeded from the emitter base, but charges memory to
		 * the owner row's scope. A seed failure declines, which makes execute fall back.
		 */
		OrderedCollector(OrderedInput input, LmdbNativeKernelIr.Aggregate aggregate, RowState owner,
				NativeGroupIteration emitter) {
			this.input = input;
			this.row = new RowState(emitter.source, emitter.layout, emitter.base, emitter.explainTarget,
					emitter.cancellation);
			this.row.memoryScope = owner.memoryScope;
			if (!NativeRowSeeder.seed(row.slots, emitter.layout, emitter.base, emitter.source)) {
				throw new LmdbNativeKernelPartitions.ParallelKernelDecline("ordered-worker-seed-unavailable");
			}
			row.recomputeBoundMask();
			this.groups = new NativeTypedGroupStore(input.groups, input.specs, emitter.aggContext, row, aggregate);
		}

		/**
		 * Synchronized because every worker calls it. Ids -1 and 0 are skipped and leave the slot
		 * as it is. A projected id that conflicts with a slot already bound in this row fails the
		 * query. The rollback in the finally block restores the row to its mark, so bindings never
		 * leak into the next row.
		 */
		synchronized void add(long[] buffer, int offset, long rootOrdinal, long localOrdinal) {
			row.cancellation.check();
			int mark = row.mark();
			try {
				for (int i = 0; i < input.slots.length; i++) {
					long id = buffer[offset + i];
					if (id != -1L && id != 0L && !row.bindOrCheckTerm(input.slots[i], id)) {
						throw new QueryEvaluationException("Inconsistent aggregate worker input");
					}
				}
				groups.addOrdered(row, 1L, rootOrdinal, localOrdinal);
			} finally {
				row.rollback(mark);
			}
		}

		/**
		 * Copies the group store's cursor into a list charged to the store's own ledger.
		 */
		List<BindingSet> finish(NativeGroupIteration emitter) {
			return NativeReplayBindingList.copy(groups.cursor(emitter), emitter, groups.ledger());
		}

		@Override
		public void close() {
			groups.close();
		}
	}

	/**
	 * Spawns/awaits the workers, merges their partial accumulators, finalizes
	 * aggregates once over the merged set, and emits via the
	 * {@link NativeGroupIteration} path.
	 */
	private static List<BindingSet> execute(
			LmdbNativeKernelLowering.Lowered lowered,
			LmdbNativeKernelIr.Kernel workerKernel,
			OrderedInput orderedInput,
			int rootAdjacency,
			int rootDomain,
			int rootWildcard,
			int rootNodeDomainIntersection,
			int rootScan,
			LmdbNativeKernelPartitions.PartitionPlan partitionPlan,
			LmdbNativeKernelBindings.BoundDomains domains,
			long rootKeys,
			LmdbRootScanPartition[] scanPartitions,
			NativeLmdbQuerySource.ParallelSource[] sources,
			int threads,
			RowState row,
			NativeGroupIteration emitter,
			Supplier<JaninoKernel> kernelFactory,
			ExecutorService workerExecutor) {
		// Non-scan roots are split into unit ranges over either the plan's units or the raw root
		// keys. Scan roots instead get one queued task per planned partition.
		ConcurrentLinkedQueue<long[]> ranges = rootScan >= 0 ? null
				: LmdbNativeKernelPartitions.ranges(
						partitionPlan == null ? rootKeys : partitionPlan.unitCount(), threads,
						RANGES_PER_WORKER);
		// a scan root is queued one partition per task, its index serving as root ordinal
		ConcurrentLinkedQueue<ScanTask> scanQueue = rootScan >= 0 ? new ConcurrentLinkedQueue<>() : null;
		if (scanQueue != null) {
			for (int i = 0; i < scanPartitions.length; i++) {
				scanQueue.add(new ScanTask(scanPartitions[i], i));
			}
		}
		// The total number of units across all morsels. It is the denominator for scaling each
		// segment's DISTINCT hint.
		long totalPartitionUnits = rootScan >= 0 ? scanPartitions.length
				: partitionPlan == null ? rootKeys : partitionPlan.unitCount();
		// Each worker's first morsel is polled before submission. The partition count for
		// telemetry is the queue remainder plus the initial ranges taken; for example, 16 ranges
		// minus 4 initial polls leaves 12 queued, for a count of 16. For scan roots the array
		// length already counts every partition.
		long[][] initialRanges = new long[threads][];
		ScanTask[] initialScanPartitions = new ScanTask[threads];
		for (int worker = 0; worker < threads; worker++) {
			if (rootScan >= 0) {
				initialScanPartitions[worker] = scanQueue.poll();
			} else {
				initialRanges[worker] = ranges.poll();
			}
		}
		int partitionCount = rootScan >= 0 ? scanPartitions.length : ranges.size();
		for (long[] initialRange : initialRanges) {
			if (initialRange != null) {
				partitionCount++;
			}
		}
		ParallelTelemetry telemetry = new ParallelTelemetry(threads, partitionCount,
				rootOperator(rootAdjacency, rootDomain, rootWildcard, rootNodeDomainIntersection, rootScan));
		AtomicReference<Throwable> failure = new AtomicReference<>();
		AtomicBoolean peerStop = new AtomicBoolean();
		LmdbFusedSipFactorizedRuntime.Session fusedParent = LmdbFusedSipFactorizedRuntime.currentOrNull();
		LmdbNativeProbeDeadline probeParent = LmdbNativeProbeDeadline.currentOrNull();
		PartialMemory[] workerMemory = null;
		PartialMemory mergeMemory = null;
		LmdbNativeKernelHooks mergeHooks = null;
		OrderedCollector orderedCollector = null;
		Throwable primaryFailure = null;
		List<BindingSet> retainedResults = null;
		try {
			try {
				// A decline while opening worker memory falls back silently, unless a real failure
				// is attached to it.
				workerMemory = openWorkerMemories(row.memoryScope, threads, workerKernel.stride(),
						emitter.layout.slotNames().length);
			} catch (LmdbNativeKernelPartitions.ParallelKernelDecline decline) {
				Throwable realFailure = realFailureInControlGraph(decline);
				if (realFailure != null) {
					primaryFailure = realFailure;
					throwFailure(realFailure);
				}
				return null;
			}
			if (orderedInput != null) {
				orderedCollector = new OrderedCollector(orderedInput,
						(LmdbNativeKernelIr.Aggregate) lowered.kernel.terminal, row, emitter);
			}
			final OrderedCollector collector = orderedCollector;
			// With ordered replay the worker terminal is an Emit, so output kinds are read from
			// the original aggregate. Otherwise they come from the worker's modifier-free
			// Aggregate, which carries the hook-distinct outputs.
			LmdbNativeKernelIr.Aggregate workerAggregate = workerKernel.terminal instanceof LmdbNativeKernelIr.Aggregate
					? (LmdbNativeKernelIr.Aggregate) workerKernel.terminal
					: (LmdbNativeKernelIr.Aggregate) lowered.kernel.terminal;
			ArrayList<Future<HashMap<LongsKey, Partial>>> futures = new ArrayList<>(threads);
			Throwable submissionFailure = null;
			int worker = 0;
			while (worker < threads) {
				final int workerIndex = worker;
				final NativeLmdbQuerySource source = sources[worker];
				final PartialMemory memory = workerMemory[workerIndex];
				try {
					NativeExecutionContext.WorkerContext replayContext = NativeExecutionContext.captureWorkerContext();
					futures.add(workerExecutor.submit(() -> {
						try (QueryExecutionContext.Activation replayScope = replayContext.activate();
								LmdbFusedSipFactorizedRuntime.Scope fusedScope =
										LmdbFusedSipFactorizedRuntime.inherit(fusedParent);
								LmdbNativeProbeDeadline.Scope timeoutScope =
										LmdbNativeProbeDeadline.inherit(probeParent);
								NativeExecutionPhaseEvent.InputScope inputPhases =
										NativeExecutionPhaseEvent.inputScope(emitter.cancellation)) {
							telemetry.workerReady(workerIndex);
							NativeExecutionPhaseEvent.kernelInput(lowered.kernel, lowered.bindings,
									emitter.cancellation);
							HashMap<LongsKey, Partial> result = telemetry.runActive(workerIndex,
									() -> runWorker(lowered, workerAggregate, rootAdjacency, rootDomain, rootWildcard,
											rootNodeDomainIntersection, rootScan, partitionPlan, totalPartitionUnits,
											domains,
											source, emitter, initialRanges[workerIndex],
											initialScanPartitions[workerIndex], ranges, scanQueue, kernelFactory,
											failure, peerStop, workerIndex, telemetry, row.memoryScope, memory,
											workerKernel.stride(), collector));
							if (failure.get() == null && !peerStop.get()) {
								inputPhases.complete();
							}
							return result;
						} catch (Throwable t) {
							publishWorkerFailure(failure, peerStop, t);
							throw t;
						} finally {
							telemetry.finishStartup(workerIndex);
						}
					}));
					worker++;
				} catch (RuntimeException | Error problem) {
					submissionFailure = problem;
					publishWorkerFailure(failure, peerStop, problem);
					break;
				}
			}
			boolean interrupted = telemetry.releaseWorkers(futures.size(), peerStop);
			ArrayList<HashMap<LongsKey, Partial>> workerResults = new ArrayList<>(futures.size());
			WorkerFailures workerFailures = new WorkerFailures();
			workerFailures.add(failure.get());
			workerFailures.add(submissionFailure);
			for (Future<HashMap<LongsKey, Partial>> future : futures) {
				while (true) {
					try {
						workerResults.add(future.get());
						break;
					} catch (InterruptedException problem) {
						interrupted = true;
						peerStop.set(true);
					} catch (ExecutionException problem) {
						workerFailures.add(failure.get());
						workerFailures.add(problem.getCause() == null ? problem : problem.getCause());
						break;
					} catch (RuntimeException | Error problem) {
						workerFailures.add(failure.get());
						workerFailures.add(problem);
						break;
					}
				}
			}
			if (interrupted) {
				Thread.currentThread().interrupt();
			}
			workerFailures.add(failure.get());
			workerFailures.add(parentCancellation(row, emitter, interrupted));
			Throwable firstProblem = workerFailures.selected();
			if (firstProblem != null) {
				return recoverOrRethrow(firstProblem);
			}
			telemetry.beginMerge();
			// With ordered replay the collector already holds the fully reduced groups. No partial
			// merge, HAVING or modifier pass runs here; those modifiers are not stripped from the
			// aggregate passed to the collector's group store.
			if (orderedCollector != null) {
				List<BindingSet> results = orderedCollector.finish(emitter);
				retainedResults = results;
				PARALLEL_RUNS.incrementAndGet();
				telemetry.publish(emitter.explainTarget);
				return results;
			}
			mergeMemory = PartialMemory.open(row.memoryScope, 0, 0);
			LmdbNativeKernelBindings bindings = lowered.bindings;
			LmdbNativeKernelIr.Aggregate aggregate =
					(LmdbNativeKernelIr.Aggregate) lowered.kernel.terminal;
			LmdbNativeKernelBindings.KernelGroupLayout layout = bindings.groupLayout;

			// Merge hooks are needed for value comparisons, numeric partials, samples, distinct
			// accumulation and value ordering. mergeKeySemantics gives merged DISTINCT sets the
			// query authority's notion of RDF term identity.
			mergeHooks = aggregateNeedsMergeHooks(bindings, aggregate)
					? new LmdbNativeKernelHooks(row, bindings) : null;
			LmdbNativeKernelHooks mergeValueHooks = mergeHooks;
			KernelHooks mergeKeySemantics = row.keyAuthority() != null
					? new AuthorityTermSemantics(row.keyAuthority())
					: null;
			if (mergeHooks != null) {
				mergeHooks.orderComparatorStrict(lowered.strictOrderCompare);
			}
			HashMap<LongsKey, Partial> total = new HashMap<>();
			Runnable cancellationPoll = () -> checkCoordinator(row, emitter);
			int coordinatorTicks = 0;
			// Worker maps are folded one by one into total. Each worker key is renormalised under
			// the query authority first, so equal terms with different worker ids join one group.
			try (
					NativeExecutionPhaseEvent.Span phase = NativeExecutionPhaseEvent.start(
							"merge", emitter.cancellation);
					DistinctPhase distinct = new DistinctPhase(emitter.cancellation)) {
				for (HashMap<LongsKey, Partial> workerResult : workerResults) {
					for (Map.Entry<LongsKey, Partial> entry : workerResult.entrySet()) {
						coordinatorTicks++;
						pollCoordinator(row, emitter, coordinatorTicks);
						LongsKey key = entry.getKey().normalize(row.keyAuthority(), cancellationPoll);
						Partial merged = total.get(key);
						if (merged == null) {
							mergeMemory.retainGroup(key, layout.outs.length);
							merged = new Partial(layout.outs.length);
							total.put(key, merged);
						}
						mergePartial(merged, entry.getValue(), aggregate, mergeHooks, mergeKeySemantics, mergeMemory,
								cancellationPoll, distinct);
					}
				}
				distinct.complete();
				phase.complete();
			} catch (EncounterOrderFallback fallback) {
				Throwable realFailure = EncounterOrderFallback.realFailure(fallback);
				if (realFailure != null) {
					primaryFailure = realFailure;
					throwFailure(realFailure);
				}
				if (Boolean.getBoolean("rdf4j.lmdb.janinoCodegen.debug")) {
					System.err.println("[ir-aggregate-parallel] fallback: " + fallback);
				}
				return null;
			} catch (LmdbNativeKernelPartitions.ParallelKernelDecline decline) {
				Throwable realFailure = realFailureInControlGraph(decline);
				if (realFailure != null) {
					primaryFailure = realFailure;
					throwFailure(realFailure);
				}
				if (Boolean.getBoolean("rdf4j.lmdb.janinoCodegen.debug")) {
					System.err.println("[ir-aggregate-parallel] fallback: " + decline);
				}
				return null;
			}
			// an aggregate without group keys yields exactly one row, even over
			// a wholly empty input
			int groupLength = layout.groupEngineSlots.length;
			if (total.isEmpty() && groupLength == 0) {
				LongsKey emptyKey = new LongsKey(new long[0]);
				mergeMemory.retainGroup(emptyKey, layout.outs.length);
				total.put(emptyKey, new Partial(layout.outs.length));
			}
			LmdbNativeKernelIr.Having having = aggregate.having;
			LmdbNativeKernelIr.OutputMods mods = aggregate.mods;
			// group prefix + finalized output cells, before modifiers
			int stride = groupLength + layout.outs.length;
			mergeMemory.reserveArray(Math.max(1L, (long) total.size() * Math.max(stride, 1)), Long.BYTES);
			long[] rows = new long[total.size() * Math.max(stride, 1)];
			int count = 0;
			try (DistinctPhase distinct = new DistinctPhase(emitter.cancellation)) {
				for (Map.Entry<LongsKey, Partial> entry : total.entrySet()) {
					coordinatorTicks++;
					pollCoordinator(row, emitter, coordinatorTicks);
					Partial partial = entry.getValue();
					// HAVING compares the final count of one output (the DISTINCT set size for
					// kind 2, the summed count otherwise) with the threshold. Groups that fail are
					// skipped before they take a row index.
					if (having != null && !havingHolds(finalCount(partial, having.outputIndex, aggregate),
							having.op,
							having.threshold)) {
						continue;
					}
					int base = count * stride;
					copyCoordinator(entry.getKey().ids, rows, base, groupLength, cancellationPoll);
					for (int i = 0; i < layout.outs.length; i++) {
						coordinatorTicks++;
						pollCoordinator(row, emitter, coordinatorTicks);
						// Kinds 0-2 store their final count. Kinds 3 and 6 install their numeric
						// partial in the merge hooks, and 9 and 10 replay their distinct ids into
						// hook accumulation; both store the row ordinal as a handle for rendering.
						// Kind 11 installs its sample the same way. Other kinds store the winning
						// id, or -1 when no worker saw a binding.
						switch (aggregate.outputs[i].kind) {
						case 0:
						case 1:
						case 2:
							rows[base + groupLength + i] = finalCount(partial, i, aggregate);
							break;
						case 3:
						// mergeHooks is never null here, because aggregateNeedsMergeHooks returns
						// true whenever an output has kind 3 or 6.
						case 6:
							mergeHooks.installNumericPartial(i, count, partial.sums[i],
									partial.avgCounts[i], partial.errors[i]);
							rows[base + groupLength + i] = count; // scalar ordinal
							break;
						case 9:
						case 10: {
							final int out = i;
							final int ordinal = count;
							KernelRuntime.LongHashSet ids = partial.distinctIds[out];
							if (ids != null) {
								distinct.activate();
								ids.forEach(id -> mergeValueHooks.accumulateNumeric(out, ordinal, id),
										cancellationPoll);
							}
							rows[base + groupLength + i] = count;
							break;
						}
						case 11:
							mergeHooks.installSample(i, count, partial.samples[i]);
							rows[base + groupLength + i] = count;
							break;
						default:
							rows[base + groupLength + i] = partial.hasWinner[i] ? partial.winners[i] : -1L;
							break;
						}
					}
					count++;
				}
				distinct.complete();
			} catch (EncounterOrderFallback fallback) {
				Throwable realFailure = EncounterOrderFallback.realFailure(fallback);
				if (realFailure != null) {
					primaryFailure = realFailure;
					throwFailure(realFailure);
				}
				if (Boolean.getBoolean("rdf4j.lmdb.janinoCodegen.debug")) {
					System.err.println("[ir-aggregate-parallel] fallback: " + fallback);
				}
				return null;
			}
			// finalize output modifiers exactly once over the merged group rows
			if (mods.orderKeys != null) {
				// With a limit, only the top limit + offset rows are kept and count shrinks to
				// that size. Without a limit, all rows are sorted. Value ordering compares through
				// the merge hooks.
				try (NativeExecutionPhaseEvent.Span phase = NativeExecutionPhaseEvent.start(
						"sort", emitter.cancellation)) {
					if (mods.limit >= 0L) {
						long cap = NativeSliceMath.limitPlusOffset(mods.limit, mods.offset);
						count = KernelRuntime.topKRows(rows, count, stride, mods.orderKeys, mods.descending,
								mods.valueOrder ? mergeHooks : null, NativeSliceMath.boundedInt(cap),
								cancellationPoll);
					} else {
						KernelRuntime.sortRows(rows, count, stride, mods.orderKeys, mods.descending,
								mods.valueOrder ? mergeHooks : null, cancellationPoll);
					}
					phase.complete();
				}
			}
			// OFFSET and LIMIT are applied as a [from, to) slice over the sorted rows; for
			// example, offset 2 and limit 3 over 10 rows render rows 2, 3 and 4.
			int from = NativeSliceMath.fromIndex(mods.offset, count);
			int to = NativeSliceMath.toIndex(from, count, mods.limit);
			final LmdbNativeKernelHooks acceptedHooks = mergeHooks;
			int[] nextResult = new int[] { from };
			List<BindingSet> results;
			try (NativeExecutionPhaseEvent.Span phase = NativeExecutionPhaseEvent.start(
					"render", emitter.cancellation)) {
				results = NativeReplayBindingList.copy((NativeReplayBindingList.BindingRows) () -> {
					checkCoordinator(row, emitter);
					return nextResult[0] < to
							? emitter.kernelGroupRow(rows, nextResult[0]++ * stride, layout, acceptedHooks)
							: null;
				}, emitter, row.memoryScope.ledger(LmdbNativeHashJoin.queryMemory()));
				retainedResults = results;
				checkCoordinator(row, emitter);
				phase.complete();
			}
			checkCoordinator(row, emitter);
			PARALLEL_RUNS.incrementAndGet();
			telemetry.publish(emitter.explainTarget);
			return results;
		} catch (RuntimeException | Error problem) {
			primaryFailure = problem;
			throw problem;
		} finally {
			// The ordered collector, merge hook state, merge memory and worker memories are closed
			// in that order. Each close failure is folded into the others.
			Throwable cleanupFailure = null;
			cleanupFailure = KernelRuntime.closeResource(orderedCollector, cleanupFailure);
			if (mergeHooks != null) {
				try {
					mergeHooks.closeState();
				} catch (RuntimeException | Error problem) {
					cleanupFailure = addCloseFailure(cleanupFailure, problem);
				}
			}
			if (mergeMemory != null) {
				try {
					mergeMemory.close();
				} catch (RuntimeException | Error problem) {
					cleanupFailure = addCloseFailure(cleanupFailure, problem);
				}
			}
			try {
				closeWorkerMemories(workerMemory);
			} catch (RuntimeException | Error problem) {
				cleanupFailure = addCloseFailure(cleanupFailure, problem);
			}
			Throwable retainedFailure = addCloseFailure(primaryFailure, cleanupFailure);
			if (retainedFailure != null && retainedResults instanceof AutoCloseable) {
				retainedFailure = KernelRuntime.closeResource((AutoCloseable) retainedResults, retainedFailure);
			}
			if (primaryFailure == null || retainedFailure != primaryFailure) {
				rethrowCloseFailure(retainedFailure);
			}
		}
	}

	/**
	 * Kind 2 reports the size of the merged DISTINCT id set, which is 0 when no worker contributed
	 * any id. Every other kind reports its summed count cell.
	 */
	private static long finalCount(Partial partial, int out, LmdbNativeKernelIr.Aggregate aggregate) {
		return aggregate.outputs[out].kind == 2
				? (partial.distinctIds[out] == null ? 0L : partial.distinctIds[out].size())
				: partial.counts[out];
	}

	/**
	 * Merge hooks are needed when the bindings need hooks, when ordering compares values, or when
	 * any output is DISTINCT or of kind 3, 6, 7 or 8. Those kinds need value state at merge time
	 * that count cells cannot carry.
	 */
	private static boolean aggregateNeedsMergeHooks(LmdbNativeKernelBindings bindings,
			LmdbNativeKernelIr.Aggregate aggregate) {
		if (bindings.needsHooks() || aggregate.mods.valueOrder) {
			return true;
		}
		for (LmdbNativeKernelIr.AggregateOutput output : aggregate.outputs) {
			if (output.isDistinctKind() || output.kind == 3
					|| output.kind == 6
					|| output.kind == 7
					|| output.kind == 8) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when any bind hook has a scalar plan that is evaluated in scope and classed as
	 * query-stable.
	 */
	private static boolean bindHooksRequireQueryScope(LmdbNativeKernelBindings.BindHook[] hooks) {
		for (LmdbNativeKernelBindings.BindHook hook : hooks) {
			NativeScalarPlan plan = hook.scalarPlan();
			if (plan != null && plan.scopedEvaluation()
					&& plan.effect() == EffectClass.QUERY_STABLE) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Resolves the root wildcard's runtime predicate: kind 0 reads a lowered constant and kind 1
	 * reads the entry row's slot. Any other operand declines, since it would not be known until
	 * the kernel runs.
	 */
	private static long resolvePartitionOperand(LmdbNativeKernelIr.Operand operand,
			LmdbNativeKernelBindings bindings, RowState row) {
		switch (operand.kind) {
		case 0:
			return bindings.constants[operand.index];
		case 1:
			return row.slots[bindings.entrySlotIds[operand.index]];
		default:
			throw new LmdbNativeKernelPartitions.ParallelKernelDecline("runtime-predicate-not-entry-bound");
		}
	}

	/**
	 * Operators 0-4 are ==, !=, <, <= and >; any other code means >=. For example, count 5 with op
	 * 2 and threshold 3 evaluates 5 < 3 and the group is dropped.
	 */
	private static boolean havingHolds(long count, int op, long threshold) {
		switch (op) {
		case 0:
			return count == threshold;
		case 1:
			return count != threshold;
		case 2:
			return count < threshold;
		case 3:
			return count <= threshold;
		case 4:
			return count > threshold;
		default:
			break;
		}
		return count >= threshold;
	}

	/**
	 * One aggregate worker. It rebinds producers and forks hooks for its own source, then
	 * processes morsels until the queues are empty or a peer fails. Each morsel may be split into
	 * segments, and each segment gets a fresh kernel and hooks bound to a window over the root.
	 * Rows go either to the ordered collector or into this worker's map of group partials.
	 */
	private static HashMap<LongsKey, Partial> runWorker(LmdbNativeKernelLowering.Lowered lowered,
			LmdbNativeKernelIr.Aggregate aggregate,
			int rootAdjacency, int rootDomain, int rootWildcard, int rootNodeDomainIntersection,
			int rootScan, LmdbNativeKernelPartitions.PartitionPlan partitionPlan, long totalPartitionUnits,
			LmdbNativeKernelBindings.BoundDomains queryDomains,
			NativeLmdbQuerySource source,
			NativeGroupIteration emitter, long[] initialRange, ScanTask initialScanPartition,
			Queue<long[]> ranges, Queue<ScanTask> scanQueue, Supplier<JaninoKernel> kernelFactory,
			AtomicReference<Throwable> failure, AtomicBoolean peerStop, int worker,
			ParallelTelemetry telemetry,
			LmdbNativeQueryMemoryScope memoryScope,
			PartialMemory memory, int stride,
			OrderedCollector orderedCollector)
			throws IOException {
		LmdbNativeKernelBindings bindings = lowered.bindings;
		LmdbNativeKernelBindings.KernelGroupLayout layout = bindings.groupLayout;
		// hook-distinct outputs need worker hooks even when the bindings do not
		boolean workerNeedsHooks = false;
		for (LmdbNativeKernelIr.AggregateOutput ao : aggregate.outputs) {
			if (ao.hookDistinct) {
				workerNeedsHooks = true;
				break;
			}
		}
		RowState workerRow = new RowState(source, emitter.layout, emitter.base, emitter.explainTarget,
				emitter.cancellation);
		workerRow.memoryScope = memoryScope;
		workerRow.enableDecodedInputAccounting();
		if (!NativeRowSeeder.seed(workerRow.slots, emitter.layout, emitter.base, source)) {
			throw new LmdbNativeKernelPartitions.ParallelKernelDecline("worker-seed-unavailable");
		}
		workerRow.recomputeBoundMask();
		NativeTermAuthority keyAuthority = workerRow.keyAuthority();
		KernelHooks workerKeySemantics = keyAuthority == null ? null
				: new AuthorityTermSemantics(keyAuthority);
		// Polled during merges: throws on query cancellation or an expired probe deadline, and
		// throws the shared peer-cancel instance once any worker has published a failure.
		Runnable cancellationPoll = () -> {
			emitter.cancellation.check();
			LmdbNativeProbeDeadline.poll(0);
			if (peerStop.get()) {
				throw KernelPeerCancelledException.INSTANCE;
			}
		};
		HashMap<LongsKey, Partial> merged = new HashMap<>();
		NativeScalarPlan.WorkerContext workerContext = NativeScalarPlan.WorkerContext.forSource(source,
				emitter.evaluationContext);
		NativeWorkerPlanBinder workerPlans = new NativeWorkerPlanBinder(workerContext);
		LmdbNativeKernelBindings.FilterHook[] forkedHooks = null;
		LmdbNativeKernelBindings.BindHook[] forkedBinds = null;
		NativeLmdbQuerySource.NativeProbe probe = null;
		NativeLmdbQuerySource.NativeAdjacency[] views = null;
		LmdbNativeKernelScanner scanner = null;
		Throwable primaryFailure = null;
		try {
			// Worker-specific state: producers rebound through this worker's plan binder, filter
			// and bind hooks forked for its scalar context, and a private probe that opens this
			// worker's adjacency, variable-predicate and intersection views. A null view set
			// declines.
			bindings = bindings.bindWorkerProducers(workerPlans);
			forkedHooks = bindings.filterHooks.length > 0
					? LmdbNativeKernelPartitions.forkFilterHooks(bindings.filterHooks, workerContext) : null;
			forkedBinds = bindings.bindHooks.length > 0
					? LmdbNativeKernelPartitions.forkBindHooks(bindings.bindHooks, workerContext) : null;
			probe = source.newProbe();
			views = bindings.requestAdjacencies(probe);
			if (views == null) {
				throw new LmdbNativeKernelPartitions.ParallelKernelDecline("worker-adjacency-unavailable");
			}
			LmdbNativeKernelBindings.VariablePredicateViews variableViews =
					LmdbNativeKernelBindings.requestVariablePredicateViews(bindings, probe);
			if (variableViews == null) {
				throw new LmdbNativeKernelPartitions.ParallelKernelDecline("worker-node-predicates-unavailable");
			}
			NativeLmdbQuerySource.NodeDomainIntersection[] nodeDomainIntersections =
					LmdbNativeKernelBindings.requestNodeDomainIntersections(bindings, probe);
			if (nodeDomainIntersections == null) {
				throw new LmdbNativeKernelPartitions.ParallelKernelDecline("worker-node-domain-intersection-unavailable");
			}
			// A scanner exists only when the kernel has scan sites; scan roots rely on it to
			// restrict the root scan.
			if (lowered.kernel.requirements.scans > 0) {
				scanner = new LmdbNativeKernelScanner(workerRow, bindings.scanSites);
			}
			long[] buffer = new long[PartialMemory.bufferLength(stride)];
			boolean initial = true;
			// Every morsel after the first is counted as a steal in telemetry, whether it came
			// from a queue shared by all workers or not. Scan roots record one unit per partition;
			// other roots record the range length.
			while (failure.get() == null) {
				// a scan root takes one partition per morsel; other roots take
				// one key range
				final long[] range;
				final ScanTask scanPartition;
				if (rootScan >= 0) {
					scanPartition = initial ? initialScanPartition : scanQueue.poll();
					range = null;
					if (scanPartition == null) {
						break;
					}
				} else {
					scanPartition = null;
					range = initial ? initialRange : ranges.poll();
					if (range == null) {
						break;
					}
				}
				telemetry.morsel(worker, rootScan >= 0 ? 1L : range[1] - range[0], !initial);
				initial = false;
				// A partition plan maps a unit range to segments, each tagged as page or key units
				// for one root. Without a plan, or for scan roots, the morsel runs as a single
				// segment.
				List<LmdbNativeKernelPartitions.PartitionSegment> segments =
						partitionPlan == null || rootScan >= 0 ? null
								: partitionPlan.segments(range[0], range[1]);
				int segmentCount = segments == null ? 1 : segments.size();
				long rootOrdinal = rootScan >= 0 ? scanPartition.ordinal() : range[0];
				// With segments, the loop checks for a published failure before each segment. A
				// single unsegmented pass always runs once it has been taken.
				for (int segmentIndex = 0; segmentIndex < segmentCount
						&& (segments == null || failure.get() == null); segmentIndex++) {
					LmdbNativeKernelPartitions.PartitionSegment segment = segments == null ? null
							: segments.get(segmentIndex);
					JaninoKernel kernel = kernelFactory.get();
					if (kernel == null) {
						throw new LmdbNativeKernelPartitions.ParallelKernelDecline("kernel-instance-unavailable");
					}
					LmdbNativeKernelHooks hooks = null;
					try {
						long segmentUnits = rootScan >= 0 ? 1L
								: segment == null ? range[1] - range[0] : segment.to() - segment.from();
						// scale the expected DISTINCT size to this segment's
						// share of the root units
						int segmentDistinctExpected = partitionDistinctExpected(
								bindings.distinctExpected,
								aggregate.groupCols.length > 0,
								segmentUnits,
								totalPartitionUnits);
						// Hooks are built per segment only when the bindings or hook-distinct
						// outputs need them. Forked hooks are used when forking produced any;
						// otherwise the bindings' own hooks are passed.
						hooks = !bindings.needsHooks() && !workerNeedsHooks ? null
								: new LmdbNativeKernelHooks(workerRow, bindings,
								forkedHooks != null ? forkedHooks : bindings.filterHooks,
								forkedBinds != null ? forkedBinds : bindings.bindHooks,
								segmentDistinctExpected,
								cancellationPoll);
						if (hooks != null) {
							hooks.orderComparatorStrict(lowered.strictOrderCompare);
						}
						NativeLmdbQuerySource.NativeAdjacency[] windowViews = views;
						LmdbNativeKernelBindings.BoundDomains windowDomains = queryDomains;
						LmdbNativeKernelBindings.VariablePredicateViews windowVariableViews = variableViews;
						NativeLmdbQuerySource.NodeDomainIntersection[] windowNodeDomainIntersections =
								nodeDomainIntersections;
						// The root view is narrowed to this segment. The view arrays are cloned
						// before one entry is replaced, so the worker's base views stay whole for
						// later segments.
						if (rootScan >= 0) {
							scanner.restrictRootScan(rootScan, scanPartition.partition());
						} else if (rootAdjacency >= 0) {
							windowViews = views.clone();
							if (segment != null
									&& segment.kind() == LmdbNativeKernelPartitions.UnitKind.PAGE) {
								windowViews[rootAdjacency] = new LmdbNativeKernelPartitions.PageWindowView(
										views[rootAdjacency], segment.from(), segment.to());
							} else {
								long from = segment == null ? range[0] : segment.from();
								long to = segment == null ? range[1] : segment.to();
								windowViews[rootAdjacency] = new LmdbNativeKernelPartitions.KeyWindowView(
										views[rootAdjacency], from, to);
							}
						} else if (rootDomain >= 0) {
							windowDomains = queryDomains.window(rootDomain, range[0], range[1]);
						} else if (rootWildcard >= 0) {
							NativeLmdbQuerySource.WildcardAdjacency[] wildcards =
									variableViews.wildcards().clone();
							if (segment != null
									&& segment.kind() == LmdbNativeKernelPartitions.UnitKind.PAGE) {
								wildcards[rootWildcard] = new LmdbNativeKernelPartitions.WildcardPageWindow(
										wildcards[rootWildcard], segment.predicateOrdinal(),
										segment.from(), segment.to());
							} else if (segment != null) {
								wildcards[rootWildcard] =
										new LmdbNativeKernelPartitions.WildcardPredicateWindow(
												wildcards[rootWildcard], segment.predicateOrdinal(),
												segment.predicateOrdinal() + 1L, segment.from(), segment.to());
							} else {
								wildcards[rootWildcard] =
										new LmdbNativeKernelPartitions.WildcardPredicateWindow(
												wildcards[rootWildcard], range[0], range[1]);
							}
							windowVariableViews = new LmdbNativeKernelBindings.VariablePredicateViews(
									variableViews.nodePredicates(), variableViews.dynamics(), wildcards);
						} else {
							windowNodeDomainIntersections = nodeDomainIntersections.clone();
							windowNodeDomainIntersections[rootNodeDomainIntersection] =
									new LmdbNativeKernelPartitions.NodeDomainIntersectionWindow(
											nodeDomainIntersections[rootNodeDomainIntersection],
											range[0], range[1]);
						}
						LmdbNativeJaninoCodegen.bind(kernel,
								bindings.aggregateContext(windowViews, windowDomains, workerRow, hooks,
										scanner, windowVariableViews, () -> peerStop.get())
										.withNodeDomainIntersections(windowNodeDomainIntersections),
								"irAggregateParallel");
						// Counts rows within the segment; it pairs with rootOrdinal to order
						// replayed rows.
						long localOrdinal = 0L;
						int filled;
						while ((filled = LmdbNativeJaninoCodegen.fill(kernel, buffer, FILL_ROWS,
								"irAggregateParallel")) > 0) {
							telemetry.rows(worker, filled);
							// Ordered replay checks for stops between rows and skips the partial
							// merge. addExact turns an ordinal overflow into an exception.
							if (orderedCollector != null) {
								for (int r = 0; r < filled; r++) {
									cancellationPoll.run();
									orderedCollector.add(buffer, r * stride, rootOrdinal, localOrdinal);
									localOrdinal = Math.addExact(localOrdinal, 1L);
								}
								continue;
							}
							// Each fill batch is folded into this worker's group partials under
							// its own merge span. The cancellation poll runs again before the
							// batch's phases are marked complete.
							try (
									NativeExecutionPhaseEvent.Span merge = NativeExecutionPhaseEvent.start(
											"merge", emitter.cancellation);
									DistinctPhase distinct = new DistinctPhase(emitter.cancellation)) {
								for (int r = 0; r < filled; r++) {
									mergeRow(merged, buffer, r * stride, layout, aggregate, hooks, keyAuthority,
											workerKeySemantics, memory, cancellationPoll, distinct);
								}
								cancellationPoll.run();
								distinct.complete();
								merge.complete();
							}
						}
						// The root ordinal advances by the segment's units. For example, range
						// [100, 140) split into segments of 10 and 30 gives the second segment
						// ordinal 110.
						rootOrdinal = Math.addExact(rootOrdinal, segmentUnits);
					} catch (Throwable problem) {
						primaryFailure = problem;
						publishWorkerFailure(failure, peerStop, problem);
						throw problem;
					} finally {
						// The kernel and hooks are closed for each segment. A close failure is
						// folded into the primary failure, published and rethrown, except when
						// only the primary failure is propagating.
						Throwable closeFailure = null;
						try {
							kernel.close();
						} catch (RuntimeException | Error problem) {
							closeFailure = problem;
						} finally {
							telemetry.addKernelCounters(worker, kernel.workCounters());
						}
						if (hooks != null) {
							try {
								hooks.closeState();
							} catch (RuntimeException | Error problem) {
								closeFailure = addCloseFailure(closeFailure, problem);
							}
						}
						Throwable retainedFailure = addCloseFailure(primaryFailure, closeFailure);
						if (primaryFailure == null || retainedFailure != primaryFailure) {
							primaryFailure = retainedFailure;
							publishWorkerFailure(failure, peerStop, retainedFailure);
							rethrowCloseFailure(retainedFailure);
						}
					}
				}
			}
		} catch (Throwable problem) {
			primaryFailure = problem;
			publishWorkerFailure(failure, peerStop, problem);
			throw problem;
		} finally {
			// Worker resources are closed in order: scanner, adjacency views, probe, forked filter
			// hooks, decoded inputs, worker plans. Each close failure is folded in, so every later
			// close still runs.
			Throwable closeFailure = null;
			try {
				if (scanner != null) {
					scanner.close();
				}
			} catch (RuntimeException | Error problem) {
				closeFailure = addCloseFailure(closeFailure, problem);
			}
			closeFailure = LmdbNativeKernelBindings.closeAdjacencies(views, closeFailure);
			try {
				if (probe != null) {
					probe.close();
				}
			} catch (RuntimeException | Error problem) {
				closeFailure = addCloseFailure(closeFailure, problem);
			}
			try {
				if (forkedHooks != null) {
					LmdbNativeKernelPartitions.closeForkedHooks(forkedHooks, null);
				}
			} catch (RuntimeException | Error problem) {
				closeFailure = addCloseFailure(closeFailure, problem);
			}
			try {
				workerRow.closeDecodedInputs();
			} catch (RuntimeException | Error problem) {
				closeFailure = addCloseFailure(closeFailure, problem);
			}
			try {
				workerPlans.close();
			} catch (RuntimeException | Error problem) {
				closeFailure = addCloseFailure(closeFailure, problem);
			}
			Throwable retainedFailure = addCloseFailure(primaryFailure, closeFailure);
			if (primaryFailure == null || retainedFailure != primaryFailure) {
				publishWorkerFailure(failure, peerStop, retainedFailure);
				rethrowCloseFailure(retainedFailure);
			}
		}
		return merged;
	}

	/**
	 * Combines a running failure with a newly raised one. When the running failure is a control
	 * signal wrapping a real failure, that real failure becomes primary and collects the others as
	 * suppressed. A cancellation or wrapper is displaced by a real or non-control new problem.
	 * Otherwise the running failure stays primary and the new one, plus any real failure inside
	 * it, is suppressed on it.
	 */
	private static Throwable addCloseFailure(Throwable failure, Throwable problem) {
		if (problem == null) {
			return failure;
		}
		if (failure == null) {
			return problem;
		}
		if (failure == problem) {
			return failure;
		}
		// A control failure wrapping a real failure yields that real failure;
		// the control and any cleanup failures are attached as suppressed.
		Throwable existingReal = realFailureAttachedToControl(failure);
		if (existingReal != null) {
			Throwable cleanupReal = realFailureAttachedToControl(problem);
			if (cleanupReal != null && cleanupReal != existingReal) {
				addSuppressedOnce(existingReal, cleanupReal);
			}
			if (problem != cleanupReal && problem != existingReal) {
				addSuppressedOnce(existingReal, problem);
			}
			if (failure != existingReal) {
				addSuppressedOnce(existingReal, failure);
			}
			return existingReal;
		}
		if (isSuppressionDisabledControl(failure) || isControlWrapper(failure)) {
			Throwable realProblem = realFailureInControlGraph(problem);
			if (realProblem != null) {
				addSuppressedOnce(realProblem, failure);
				return realProblem;
			}
			if (!isWorkerControl(problem)) {
				addSuppressedOnce(problem, failure);
				return problem;
			}
			return failure;
		}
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
	 * Compares by identity and skips duplicates, so a throwable is never attached to itself or
	 * attached twice.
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
	 * Cancellations, peer stops and deadline expiries, whether direct or anywhere in the cause
	 * chain; suppressed throwables are not searched.
	 */
	private static boolean isSuppressionDisabledControl(Throwable problem) {
		return problem instanceof KernelCancelledException
				|| problem == KernelQueryCancelledException.INSTANCE
				|| problem instanceof KernelPeerCancelledException
				|| problem instanceof LmdbNativeProbeDeadlineExceeded
				|| containsSuppressionDisabledControl(problem == null ? null : problem.getCause());
	}

	/**
	 * Walks the cause chain only. The identity set stops at cycles longer than one link, and the
	 * self-cause check stops a throwable that is its own cause.
	 */
	private static boolean containsSuppressionDisabledControl(Throwable problem) {
		Set<Throwable> visited = Collections.newSetFromMap(new IdentityHashMap<>());
		while (problem != null && visited.add(problem)) {
			if (problem instanceof KernelCancelledException
					|| problem == KernelQueryCancelledException.INSTANCE
					|| problem instanceof KernelPeerCancelledException
					|| problem instanceof LmdbNativeProbeDeadlineExceeded) {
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
	 * A throwable that is not itself a worker control signal but has one somewhere in its cause
	 * chain.
	 */
	private static boolean isControlWrapper(Throwable problem) {
		return !isDirectWorkerControl(problem)
				&& containsWorkerControl(problem == null ? null : problem.getCause());
	}

	private static boolean isDirectWorkerControl(Throwable problem) {
		return problem instanceof EncounterOrderFallback
				|| problem instanceof KernelCancelledException
				|| problem instanceof KernelQueryCancelledException
				|| problem instanceof KernelPeerCancelledException
				|| problem instanceof LmdbNativeProbeDeadlineExceeded
				|| problem instanceof LmdbNativeKernelPartitions.ParallelKernelDecline
				|| problem instanceof KernelRuntime.AllocationDeniedException;
	}

	private static boolean containsWorkerControl(Throwable problem) {
		Set<Throwable> visited = Collections.newSetFromMap(new IdentityHashMap<>());
		while (problem != null && visited.add(problem)) {
			if (problem instanceof EncounterOrderFallback
					|| problem instanceof KernelCancelledException
					|| problem instanceof KernelQueryCancelledException
					|| problem instanceof KernelPeerCancelledException
					|| problem instanceof LmdbNativeProbeDeadlineExceeded
					|| problem instanceof LmdbNativeKernelPartitions.ParallelKernelDecline
					|| problem instanceof KernelRuntime.AllocationDeniedException) {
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
	 * Returns the real failure carried inside a control signal or control wrapper, or null when
	 * there is none or the throwable itself is the real failure.
	 */
	private static Throwable realFailureAttachedToControl(Throwable problem) {
		if (!isDirectWorkerControl(problem) && !isControlWrapper(problem)) {
			return null;
		}
		Throwable real = realFailureInControlGraph(problem);
		return real == problem ? null : real;
	}

	/**
	 * Records the first worker failure and immediately requests peer cancellation.
	 */
	private static void publishWorkerFailure(AtomicReference<Throwable> failure, AtomicBoolean peerStop,
			Throwable problem) {
		if (problem == null) {
			return;
		}
		// Only the first failure is kept, but peerStop is set on every call, so late failures
		// still stop any worker that has not yet noticed.
		failure.compareAndSet(null, problem);
		peerStop.set(true);
	}

	/**
	 * Order of checks: the row's cancellation token, then the emitter's, then the coordinator's
	 * interrupt (reported as query cancellation), then an expired probe deadline. Null means none
	 * applies.
	 */
	private static Throwable parentCancellation(RowState row, NativeGroupIteration emitter,
			boolean interrupted) {
		if (row != null && row.cancellation != null) {
			KernelQueryCancelledException cancellation = row.cancellation.pollCancellation();
			if (cancellation != null) {
				return cancellation;
			}
		}
		if (emitter != null && emitter.cancellation != null) {
			KernelQueryCancelledException cancellation = emitter.cancellation.pollCancellation();
			if (cancellation != null) {
				return cancellation;
			}
		}
		if (interrupted) {
			return KernelQueryCancelledException.INSTANCE;
		}
		LmdbNativeProbeDeadline deadline = LmdbNativeProbeDeadline.currentOrNull();
		return deadline != null && deadline.expired() ? LmdbNativeProbeDeadlineExceeded.INSTANCE : null;
	}

	private static void checkCoordinator(RowState row, NativeGroupIteration emitter) {
		Throwable cancelled = parentCancellation(row, emitter, false);
		if (cancelled != null) {
			throwFailure(cancelled);
		}
	}

	/**
	 * Full cancellation checks run only on every 1024th tick (1024, 2048, …), which keeps merge
	 * loops cheap.
	 */
	private static void pollCoordinator(RowState row, NativeGroupIteration emitter, int tick) {
		if ((tick & 1023) == 0) {
			checkCoordinator(row, emitter);
		}
	}

	/**
	 * Copies in chunks of up to 1024 longs and polls before each chunk; for example, 2500 longs
	 * are copied as 1024, 1024 and 452 with three polls. A zero length polls nothing.
	 */
	private static void copyCoordinator(long[] source, long[] destination, int destinationOffset, int length,
			Runnable cancellationPoll) {
		int copied = 0;
		while (copied < length) {
			cancellationPoll.run();
			int count = Math.min(1024, length - copied);
			System.arraycopy(source, copied, destination, destinationOffset + copied, count);
			copied += count;
		}
	}

	/**
	 * Lazily opens a detached "distinct" span on the first activate(), so merges without DISTINCT
	 * work record no distinct phase.
	 */
	private static final class DistinctPhase implements AutoCloseable {

		private final NativeCancellationToken cancellation;
		private NativeExecutionPhaseEvent.Span phase;

		private DistinctPhase(NativeCancellationToken cancellation) {
			this.cancellation = cancellation;
		}

		void activate() {
			if (phase == null) {
				phase = NativeExecutionPhaseEvent.startDetached("distinct", cancellation);
			}
		}

		void complete() {
			if (phase != null) {
				phase.complete();
			}
		}

		@Override
		public void close() {
			if (phase != null) {
				phase.close();
			}
		}
	}

	/**
	 * Does nothing for null. A control signal carrying a real failure rethrows the real failure.
	 * Runtime exceptions and errors are thrown unchanged, and anything else is wrapped in
	 * QueryEvaluationException.
	 */
	private static void rethrowCloseFailure(Throwable failure) {
		Throwable realFailure = realFailureAttachedToControl(failure);
		if (realFailure != null) {
			failure = realFailure;
		}
		if (failure instanceof RuntimeException) {
			throw (RuntimeException) failure;
		}
		if (failure instanceof Error) {
			throw (Error) failure;
		}
		if (failure != null) {
			throw new QueryEvaluationException(failure);
		}
	}

	/**
	 * Resolves a worker failure at the parallel boundary. Validation failures and real failures are rethrown; parallel
	 * declines and encounter-order fallbacks return {@code null} so the caller can fall back.
	 */
	static List<BindingSet> recoverOrRethrow(Throwable problem) {
		// Validation failures take precedence over every fallback and are rethrown first.
		LmdbNativeJaninoCodegen.rethrowValidationFailure(problem);
		if (EncounterOrderFallback.find(problem) != null) {
			Throwable suppressedFailure = EncounterOrderFallback.realFailure(problem);
			if (suppressedFailure != null) {
				throwFailure(suppressedFailure);
			}
		}
		if (isParallelDecline(problem)) {
			Throwable suppressedFailure = realFailureInControlGraph(problem);
			if (suppressedFailure != null) {
				throwFailure(suppressedFailure);
			}
		}
		if (isParallelDecline(problem) || EncounterOrderFallback.find(problem) != null) {
			if (Boolean.getBoolean("rdf4j.lmdb.janinoCodegen.debug")) {
				System.err.println("[ir-aggregate-parallel] fallback: " + problem);
			}
			return null;
		}
		throwFailure(problem);
		throw new AssertionError("parallel failure did not throw");
	}

	/**
	 * True when a decline or allocation denial appears anywhere in the cause chain; both mean the
	 * parallel path could not run, not that the query failed.
	 */
	private static boolean isParallelDecline(Throwable problem) {
		Set<Throwable> visited = Collections.newSetFromMap(new IdentityHashMap<>());
		while (problem != null && visited.add(problem)) {
			if (problem instanceof LmdbNativeKernelPartitions.ParallelKernelDecline
					|| problem instanceof KernelRuntime.AllocationDeniedException) {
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
	 * Flattens the structured failure graph into one unsuppressed primary carrying all additional actionable failures.
	 */
	static Throwable realFailureInControlGraph(Throwable problem) {
		// Non-control throwables are collected in traversal order. The first becomes primary and
		// the rest are attached to it once each, so one throwable reports every failure.
		List<Throwable> failures = new ArrayList<>();
		Set<Throwable> visited = Collections.newSetFromMap(new IdentityHashMap<>());
		collectControlGraphFailures(problem, visited, failures);
		Throwable primary = null;
		for (Throwable failure : failures) {
			if (primary == null) {
				primary = failure;
			} else {
				addSuppressedOnce(primary, failure);
			}
		}
		return primary;
	}

	private static void collectControlGraphFailures(Throwable problem, Set<Throwable> visited,
			List<Throwable> failures) {
		// A non-control node is collected and its whole subgraph is marked visited, so its own
		// causes are not collected again. Control nodes are passed through by recursing into their
		// cause and suppressed throwables.
		if (problem == null || !visited.add(problem)) {
			return;
		}
		if (!isWorkerControl(problem)) {
			failures.add(problem);
			Throwable cause = problem.getCause();
			if (cause != problem) {
				markThrowableGraph(cause, visited);
			}
			for (Throwable suppressed : problem.getSuppressed()) {
				markThrowableGraph(suppressed, visited);
			}
			return;
		}
		Throwable cause = problem.getCause();
		if (cause != problem) {
			collectControlGraphFailures(cause, visited, failures);
		}
		for (Throwable suppressed : problem.getSuppressed()) {
			collectControlGraphFailures(suppressed, visited, failures);
		}
	}

	private static void markThrowableGraph(Throwable problem, Set<Throwable> visited) {
		markThrowableGraph(problem, visited, Collections.newSetFromMap(new IdentityHashMap<>()));
	}

	/**
	 * The separate scanned set lets a node already present in visited still have its descendants
	 * marked, while still stopping at cycles.
	 */
	private static void markThrowableGraph(Throwable problem, Set<Throwable> visited, Set<Throwable> scanned) {
		if (problem == null || !scanned.add(problem)) {
			return;
		}
		visited.add(problem);
		Throwable cause = problem.getCause();
		if (cause != problem) {
			markThrowableGraph(cause, visited, scanned);
		}
		for (Throwable suppressed : problem.getSuppressed()) {
			markThrowableGraph(suppressed, visited, scanned);
		}
	}

	/**
	 * True when any throwable in the cause chain is a worker control signal: fallback,
	 * cancellation, peer stop, deadline, decline or allocation denial.
	 */
	private static boolean isWorkerControl(Throwable problem) {
		Set<Throwable> visited = Collections.newSetFromMap(new IdentityHashMap<>());
		while (problem != null && visited.add(problem)) {
			if (problem instanceof EncounterOrderFallback
					|| problem instanceof KernelCancelledException
					|| problem instanceof KernelQueryCancelledException
					|| problem instanceof KernelPeerCancelledException
					|| problem instanceof LmdbNativeProbeDeadlineExceeded
					|| problem instanceof LmdbNativeKernelPartitions.ParallelKernelDecline
					|| problem instanceof KernelRuntime.AllocationDeniedException) {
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
	 * Collects worker failures and selects one by priority: real failure, query cancellation, probe cancellation,
	 * fallback, then peer cancellation.
	 */
	private static final class WorkerFailures {

		private Throwable realFailure;
		private Throwable queryCancellation;
		private Throwable probeCancellation;
		private Throwable peerCancellation;
		private Throwable fallback;
		private final Set<Throwable> recordedFailures = Collections.newSetFromMap(new IdentityHashMap<>());

		/**
		 * Each problem is classified by its strongest content. Real failures come first, then
		 * query cancellation, probe cancellation or deadline, and peer stop. Encounter-order
		 * fallbacks and declines follow; these also record any real failure hidden inside them.
		 * Only the first instance of each kind is kept.
		 */
		void add(Throwable problem) {
			if (problem == null) {
				return;
			}
			Throwable real = realFailureInControlGraph(problem);
			if (real != null) {
				addReal(real);
				return;
			}
			Throwable query = causeOf(problem, KernelQueryCancelledException.class);
			if (query != null) {
				if (queryCancellation == null) {
					queryCancellation = query;
				}
				return;
			}
			Throwable probe = causeOf(problem, LmdbNativeProbeDeadlineExceeded.class);
			if (probe == null) {
				probe = causeOf(problem, KernelCancelledException.class);
			}
			if (probe != null) {
				if (probeCancellation == null) {
					probeCancellation = probe;
				}
				return;
			}
			Throwable peer = causeOf(problem, KernelPeerCancelledException.class);
			if (peer != null) {
				if (peerCancellation == null) {
					peerCancellation = peer;
				}
				return;
			}
			EncounterOrderFallback encounterFallback = EncounterOrderFallback.find(problem);
			if (encounterFallback != null) {
				if (fallback == null) {
					fallback = encounterFallback;
				}
				addReal(EncounterOrderFallback.realFailure(problem));
				return;
			}
			if (isParallelDecline(problem)) {
				if (fallback == null) {
					fallback = problem;
				}
				addReal(realFailureInControlGraph(problem));
				return;
			}
			addReal(problem);
		}

		/**
		 * The first real failure becomes primary and later distinct ones are suppressed onto it.
		 */
		private void addReal(Throwable problem) {
			if (problem == null || alreadyRecorded(problem)) {
				return;
			}
			if (realFailure == null) {
				realFailure = problem;
			} else {
				realFailure.addSuppressed(problem);
			}
		}

		/**
		 * Marks the whole cause and suppressed graph, so a later report of a throwable already
		 * seen inside a recorded failure is not attached a second time.
		 */
		private boolean alreadyRecorded(Throwable problem) {
			if (!recordedFailures.add(problem)) {
				markThrowableGraph(problem, recordedFailures);
				return true;
			}
			markThrowableGraph(problem, recordedFailures);
			return false;
		}

		Throwable selected() {
			if (realFailure != null) {
				return realFailure;
			}
			if (queryCancellation != null) {
				return queryCancellation;
			}
			if (probeCancellation != null) {
				return probeCancellation;
			}
			if (fallback != null) {
				return fallback;
			}
			if (peerCancellation != null) {
				// Peer stops with no initiating failure are reported as an IllegalStateException
				// rather than treated as a fallback.
				return new IllegalStateException("aggregate worker stopped without an initiating failure",
						peerCancellation);
			}
			return null;
		}
	}

	/**
	 * Returns the first throwable of the given type in the cause chain, starting with the problem
	 * itself.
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

	/**
	 * RDF term identity hooks backed by a term authority. Row evaluation is unsupported.
	 */
	private static final class AuthorityTermSemantics implements KernelHooks {

		private final NativeTermAuthority authority;

		private AuthorityTermSemantics(NativeTermAuthority authority) {
			this.authority = authority;
		}

		@Override
		public boolean sameRdfTerm(long left, long right) {
			return authority.sameRdfTerm(left, right);
		}

		@Override
		public long rdfTermHash(long id) {
			return authority.rdfTermHash(id);
		}

		@Override
		public long termHashKey(long id) {
			return authority.termHashKey(id);
		}

		@Override
		public boolean supportsCanonicalTermKeys() {
			return authority.supportsCanonicalTermKeys();
		}

		@Override
		public long canonicalTermKey(long id) {
			return authority.canonicalTermKey(id);
		}

		/**
		 * Ids from another authority-backed facade are translated through the authority's
		 * importId. Ids from any other hooks are returned unchanged.
		 */
		@Override
		public long importRdfTerm(KernelHooks source, long sourceId) {
			if (source instanceof AuthorityTermSemantics) {
				return authority.importId(((AuthorityTermSemantics) source).authority,
						sourceId);
			}
			return sourceId;
		}

		@Override
		public boolean testFilter(int filterIndex, long a0, long a1, long a2) {
			throw unsupported();
		}

		@Override
		public long computeBind(int bindIndex, long a0, long a1) {
			throw unsupported();
		}

		@Override
		public int compareValues(long a, long b) {
			throw unsupported();
		}

		@Override
		public boolean isNumeric(long id) {
			throw unsupported();
		}

		@Override
		public double doubleValue(long id) {
			throw unsupported();
		}

		@Override
		public void accumulateNumeric(int outputIndex, int groupOrdinal, long id) {
			throw unsupported();
		}

		private static UnsupportedOperationException unsupported() {
			return new UnsupportedOperationException("RDF identity facade has no row evaluation state");
		}
	}

	/**
	 * Like Supplier, but allows IOException so worker bodies can run inside runActive.
	 */
	@FunctionalInterface
	private interface WorkerTask<T> {

		T run() throws IOException;
	}

	/**
	 * Errors and runtime exceptions are thrown unchanged; checked throwables are wrapped in
	 * QueryEvaluationException.
	 */
	private static void throwFailure(Throwable problem) {
		if (problem instanceof Error) {
			throw (Error) problem;
		}
		if (problem instanceof RuntimeException) {
			throw (RuntimeException) problem;
		}
		throw new QueryEvaluationException(problem);
	}

	/** Folds one worker output row into its group's partial. */
	private static void mergeRow(HashMap<LongsKey, Partial> merged, long[] buffer, int base,
			LmdbNativeKernelBindings.KernelGroupLayout layout, LmdbNativeKernelIr.Aggregate aggregate,
			LmdbNativeKernelHooks hooks, NativeTermAuthority keyAuthority, KernelHooks keySemantics,
			PartialMemory memory, Runnable cancellationPoll, DistinctPhase distinct) {
		cancellationPoll.run();
		int groupLength = layout.groupEngineSlots.length;
		// The group ids are copied out because the fill buffer is reused for the next batch.
		LongsKey key = LongsKey.from(Arrays.copyOfRange(buffer, base, base + groupLength), keyAuthority,
				cancellationPoll);
		Partial partial = merged.get(key);
		if (partial == null) {
			memory.retainGroup(key, layout.outs.length);
			partial = new Partial(layout.outs.length);
			merged.put(key, partial);
		}
		int offset = base + groupLength;
		for (int i = 0; i < layout.outs.length; i++) {
			if ((i & 1023) == 0) {
				cancellationPoll.run();
			}
			long raw = buffer[offset++];
			LmdbNativeKernelIr.AggregateOutput output = aggregate.outputs[i];
			// For hook-distinct outputs the raw cell is a group ordinal in the worker hooks, and
			// that group's id set is unioned into the partial.
			if (output.hookDistinct) {
				unionDistinct(partial, i, hooks.distinctIdsAt(i, Math.toIntExact(raw)),
						keySemantics, memory, cancellationPoll, distinct);
				continue;
			}
			switch (output.kind) {
			case 0:
			case 1:
				partial.counts[i] = FactorizedTail.addCounts(partial.counts[i], raw);
				break;
			case 3:
			case 6: {
				// For numeric outputs the raw cell is also a group ordinal. The sum, count and
				// error flag are read from the worker hooks at that ordinal.
				int groupOrdinal = Math.toIntExact(raw);
				mergeNumeric(partial, i,
						hooks.numericSumAt(i, groupOrdinal),
						hooks.numericCountAt(i, groupOrdinal),
						hooks.numericErrorAt(i, groupOrdinal), memory);
				break;
			}
			case 7:
				mergeWinner(partial, i, raw, hooks, true);
				break;
			case 11:
				mergeSample(partial, i, hooks.sampleAt(i, Math.toIntExact(raw)), memory);
				break;
			default:
				mergeWinner(partial, i, raw, hooks, false);
				break;
			}
		}
	}

	private static void unionDistinct(Partial partial, int out, KernelRuntime.LongHashSet ids,
			KernelHooks targetSemantics, PartialMemory memory, Runnable cancellationPoll,
			DistinctPhase distinct) {
		// Empty or absent sets change nothing and do not start the distinct phase. A missing
		// target set is created with the source's size as its expected capacity.
		if (ids == null || ids.size() == 0) {
			return;
		}
		if (distinct != null) {
			distinct.activate();
		}
		KernelRuntime.LongHashSet target = partial.distinctIds[out];
		if (target == null) {
			target = memory.newDistinctSet(ids.size(), targetSemantics);
			partial.distinctIds[out] = target;
		}
		KernelRuntime.LongHashSet targetSet = target;
		ids.forEach(id -> targetSet.add(id, cancellationPoll), cancellationPoll);
	}

	private static void mergePartial(Partial into, Partial from, LmdbNativeKernelIr.Aggregate aggregate,
			LmdbNativeKernelHooks hooks, KernelHooks distinctSemantics,
			PartialMemory memory, Runnable cancellationPoll, DistinctPhase distinct) {
		// Output i of the two partials is merged according to its kind: DISTINCT outputs union
		// their id sets, counts are summed, numeric partials are combined, the first sample is
		// kept, and winners are compared only when the source partial has one.
		for (int i = 0; i < into.counts.length; i++) {
			if ((i & 1023) == 0) {
				cancellationPoll.run();
			}
			if (aggregate.outputs[i].isDistinctKind()) {
				unionDistinct(into, i, from.distinctIds[i], distinctSemantics, memory,
						cancellationPoll, distinct);
				continue;
			}
			switch (aggregate.outputs[i].kind) {
			case 0:
			case 1:
				into.counts[i] = FactorizedTail.addCounts(into.counts[i], from.counts[i]);
				break;
			case 3:
			case 6:
				mergeNumeric(into, i, from.sums[i], from.avgCounts[i],
						from.errors[i], memory);
				break;
			case 11:
				mergeSample(into, i, from.samples[i], memory);
				break;
			default:
				if (from.hasWinner[i]) {
					mergeWinner(into, i, from.winners[i], hooks,
							aggregate.outputs[i].kind == 7);
				}
				break;
			}
		}
	}

	/**
	 * Keeps the first non-null sample and ignores later candidates. Its retained bytes are
	 * reserved before it is stored, and an unmeasurable value declines.
	 */
	private static void mergeSample(Partial partial, int output, Value candidate, PartialMemory memory) {
		if (partial.samples[output] == null && candidate != null) {
			long retained = AggContext.ownedValueBytes(candidate);
			if (retained < 0) {
				throw new LmdbNativeKernelPartitions.ParallelKernelDecline("aggregate-sample-value-memory");
			}
			memory.reserve(retained);
			partial.samples[output] = candidate;
		}
	}

	/**
	 * An error marks the output permanently, and later inputs are ignored. A null sum still adds
	 * its count; for example, an existing sum 5 with count 2 merged with sum null and count 3
	 * keeps sum 5 with count 5.
	 */
	private static void mergeNumeric(Partial partial, int out, Literal sum, long count, boolean error,
			PartialMemory memory) {
		if (error) {
			partial.errors[out] = true;
			return;
		}
		if (partial.errors[out]) {
			return; // absorbing
		}
		Literal mergedSum = sum == null ? null
				: partial.sums[out] == null ? sum : AggState.addNumeric(partial.sums[out], sum);
		long mergedCount = FactorizedTail.addCounts(partial.avgCounts[out], count);
		if (mergedSum != null) {
			memory.retainNumericValue(partial, out, mergedSum);
		}
		partial.avgCounts[out] = mergedCount;
	}

	/**
	 * Keeps the lower (min) or higher winner. A comparison tie between distinct RDF terms cannot be merged and falls
	 * back through {@link EncounterOrderFallback}.
	 */
	private static void mergeWinner(Partial partial, int out, long candidate, LmdbNativeKernelHooks hooks,
			boolean min) {
		// -1 marks an absent binding
		if (candidate == -1L) {
			return;
		}
		// The first candidate becomes the winner. Later candidates are compared by value using the
		// output's position mask. Because the comparison is strict, on an equal comparison between
		// identical terms the existing winner stays.
		if (!partial.hasWinner[out]) {
			partial.winners[out] = candidate;
			partial.hasWinner[out] = true;
		} else {
			int positionMask = hooks.aggregatePositionMask(out);
			int comparison = hooks.compareValues(candidate, positionMask, partial.winners[out],
					positionMask);
			if (comparison == 0 && candidate != partial.winners[out]
					&& !hooks.sameRdfTerm(candidate, partial.winners[out])) {
				throw EncounterOrderFallback.distinctTermExtremaTie();
			}
			if (min ? comparison < 0 : comparison > 0) {
				partial.winners[out] = candidate;
			}
		}
	}

	/**
	 * Parallel sources are usable only when they share the query's id space and the same term-key canonicality;
	 * otherwise equal IDs could denote different RDF terms.
	 */
	private static boolean parallelSourcesShareIdSpace(RowState queryRow,
			NativeLmdbQuerySource.ParallelSource[] sources) {
		// Requires one id-space object shared by identity with the query source. Each source must
		// also match the query row's term-key canonicality; a source without its own key authority
		// counts as canonical.
		NativeLmdbQuerySource querySource = queryRow.source;
		Object idSpace = querySource.idSpace();
		if (idSpace == null) {
			return false;
		}
		boolean canonical = queryRow.keyAuthority() == null
				|| queryRow.keyAuthority().supportsCanonicalTermKeys();
		for (NativeLmdbQuerySource.ParallelSource src : sources) {
			NativeTermAuthority authority = src instanceof SyntheticValueSource
					? ((SyntheticValueSource) src).keyAuthority()
					: null;
			if (src == null || src.idSpace() != idSpace
					|| (authority == null || authority.supportsCanonicalTermKeys()) != canonical) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Records the decline for attempt metrics and the explain metric, optionally logs it, and
	 * always returns null so callers can return its result directly.
	 */
	private static List<BindingSet> debugDecline(TupleExpr explainTarget, String reason) {
		LmdbNativeAttemptMetrics.recordDecline(explainTarget, "irAggregateParallel",
				reason);
		LmdbNativeExplain.setRuntimeMetric(explainTarget, DECLINE_REASON_METRIC, reason);
		if (Boolean.getBoolean("rdf4j.lmdb.janinoCodegen.debug")) {
			System.err.println("[ir-aggregate-parallel] decline: " + reason);
		}
		return null;
	}

	/**
	 * Telemetry label for the chosen root. The node-domain intersection is checked first; callers
	 * pass at most one non-negative index.
	 */
	private static String rootOperator(int rootAdjacency, int rootDomain, int rootWildcard,
			int rootNodeDomainIntersection, int rootScan) {
		if (rootNodeDomainIntersection >= 0) {
			return "EnumerateNodeDomainIntersection";
		}
		if (rootAdjacency >= 0) {
			return "EnumerateAdjKeys";
		}
		if (rootDomain >= 0) {
			return "EnumerateDomain";
		}
		if (rootWildcard >= 0) {
			return "EnumerateWildcardPredicates";
		}
		if (rootScan >= 0) {
			return "ScanQuad";
		}
		throw new IllegalArgumentException("no partitionable root operator");
	}

	/**
	 * Startup barrier and per-worker counters for one parallel run. Each worker writes only the
	 * array slots at its own index. The coordinator reads them in publish after every future has
	 * completed, and Future.get orders those reads after the workers' writes.
	 */
	private static final class ParallelTelemetry {

		private final int workers;
		private final int partitions;
		private final String operator;
		private final CountDownLatch ready;
		private final boolean[] startupReported;
		private final CountDownLatch start = new CountDownLatch(1);
		private final AtomicInteger workersStarted = new AtomicInteger();
		private final AtomicInteger active = new AtomicInteger();
		private final AtomicInteger peakActive = new AtomicInteger();
		private final AtomicLong steals = new AtomicLong();
		private final long[] morsels;
		private final long[] rows;
		private final long[] physicalWork;
		private final KernelWorkCounters[] workerCounters;
		private final long[] workerStartNanos;
		private final long[] workerEndNanos;
		private volatile long mergeStartNanos;

		private ParallelTelemetry(int workers, int partitions, String operator) {
			this.workers = workers;
			this.partitions = partitions;
			this.operator = operator;
			this.ready = new CountDownLatch(workers);
			this.startupReported = new boolean[workers];
			this.morsels = new long[workers];
			this.rows = new long[workers];
			this.physicalWork = new long[workers];
			this.workerCounters = new KernelWorkCounters[workers];
			this.workerStartNanos = new long[workers];
			this.workerEndNanos = new long[workers];
		}

		/**
		 * Counts the worker as started, releases its place in the ready latch, then blocks until
		 * the coordinator opens the start latch.
		 */
		private void workerReady(int worker) throws InterruptedException {
			if (worker < 0 || worker >= workers) {
				throw new IllegalArgumentException("invalid worker ordinal " + worker);
			}
			workersStarted.incrementAndGet();
			finishStartup(worker);
			start.await();
		}

		private void finishStartup(int worker) {
			if (!startupReported[worker]) {
				startupReported[worker] = true;
				ready.countDown();
			}
		}

		/**
		 * Records start and end times around the task and keeps a running maximum of concurrently
		 * active workers.
		 */
		private <T> T runActive(int worker, WorkerTask<T> task) throws IOException, InterruptedException {
			long started = System.nanoTime();
			workerStartNanos[worker] = started;
			int now = active.incrementAndGet();
			peakActive.accumulateAndGet(now, Math::max);
			try {
				return task.run();
			} finally {
				workerEndNanos[worker] = System.nanoTime();
				active.decrementAndGet();
			}
		}

		/**
		 * When fewer workers were submitted than planned, the start latch opens at once, without
		 * waiting on the ready latch. Otherwise the coordinator waits for all workers to be ready,
		 * and an interrupt sets peerStop. The start latch opens in every case.
		 */
		private boolean releaseWorkers(int submitted, AtomicBoolean peerStop) {
			if (submitted < workers) {
				start.countDown();
				return false;
			}
			for (int missing = submitted; missing < workers; missing++) {
				ready.countDown();
			}
			boolean interrupted = false;
			try {
				ready.await();
			} catch (InterruptedException problem) {
				interrupted = true;
				peerStop.set(true);
			} finally {
				start.countDown();
			}
			return interrupted;
		}

		private void beginMerge() {
			mergeStartNanos = System.nanoTime();
		}

		/**
		 * addExact turns counter overflow into an ArithmeticException; negative work is recorded
		 * as zero.
		 */
		private void morsel(int worker, long work, boolean stolen) {
			morsels[worker] = Math.addExact(morsels[worker], 1L);
			physicalWork[worker] = Math.addExact(physicalWork[worker], Math.max(0L, work));
			if (stolen) {
				steals.incrementAndGet();
			}
		}

		private void rows(int worker, int count) {
			rows[worker] = Math.addExact(rows[worker], count);
		}

		private void addKernelCounters(int worker, KernelWorkCounters counters) {
			if (counters == null) {
				return;
			}
			KernelWorkCounters total = workerCounters[worker];
			if (total == null) {
				total = new KernelWorkCounters();
				workerCounters[worker] = total;
			}
			total.add(counters);
		}

		private void publish(TupleExpr target) {
			LmdbNativeExplain.setRuntimeMetric(target, SELECTED_OPERATOR_METRIC, operator);
			LmdbNativeExplain.setRuntimeMetric(target, PARTITION_COUNT_METRIC, partitions);
			LmdbNativeExplain.setRuntimeMetric(target, WORKERS_STARTED_METRIC, workersStarted.get());
			LmdbNativeExplain.setRuntimeMetric(target, PEAK_ACTIVE_WORKERS_METRIC, peakActive.get());
			long nonZeroWorkers = 0L;
			for (long work : physicalWork) {
				if (work > 0L) {
					nonZeroWorkers++;
				}
			}
			LmdbNativeExplain.setRuntimeMetric(target, NON_ZERO_WORKERS_METRIC, nonZeroWorkers);
			LmdbNativeExplain.setRuntimeMetric(target, MORSELS_PER_WORKER_METRIC, render(morsels));
			LmdbNativeExplain.setRuntimeMetric(target, ROWS_PER_WORKER_METRIC, render(rows));
			LmdbNativeExplain.setRuntimeMetric(target, STEALS_METRIC, steals.get());
			KernelWorkCounters total = new KernelWorkCounters();
			for (KernelWorkCounters counters : workerCounters) {
				if (counters != null) {
					total.add(counters);
				}
			}
			LmdbNativeExplain.setRuntimeMetric(target, PAGES_VISITED_METRIC, total.pagesVisited());
			LmdbNativeExplain.setRuntimeMetric(target, PAGES_SKIPPED_METRIC, total.pagesSkipped());
			LmdbNativeExplain.setRuntimeMetric(target, ROOTS_VISITED_METRIC, total.rootsVisited());
			LmdbNativeExplain.setRuntimeMetric(target, NEIGHBOR_VALUES_COPIED_METRIC,
					total.neighborValuesCopied());
			LmdbNativeExplain.setRuntimeMetric(target, CONTEXT_VALUES_COPIED_METRIC,
					total.contextValuesCopied());
			LmdbNativeExplain.setRuntimeMetric(target, BIND_EVALUATIONS_METRIC,
					total.bindEvaluations());
			LmdbNativeExplain.setRuntimeMetric(target, VALUE_FILTER_EVALUATIONS_METRIC,
					total.valueFilterEvaluations());
			LmdbNativeExplain.setRuntimeMetric(target, WORKER_COUNTERS_METRIC, render(workerCounters));
			LmdbNativeExplain.setRuntimeMetric(target, WORKER_OVERLAP_NANOS_METRIC, workerOverlapNanos());
			long mergeNanos = mergeStartNanos == 0L ? 0L
					: Math.max(0L, System.nanoTime() - mergeStartNanos);
			LmdbNativeExplain.setRuntimeMetric(target, MERGE_NANOS_METRIC, mergeNanos);
		}

		/**
		 * Sums the overlap of every pair of workers that recorded a valid interval; for example,
		 * intervals [0,10] and [5,20] add 5. The total saturates at Long.MAX_VALUE.
		 */
		private long workerOverlapNanos() {
			long overlap = 0L;
			for (int left = 0; left < workers; left++) {
				long leftStart = workerStartNanos[left];
				long leftEnd = workerEndNanos[left];
				if (leftStart == 0L || leftEnd <= leftStart) {
					continue;
				}
				for (int right = left + 1; right < workers; right++) {
					long rightStart = workerStartNanos[right];
					long rightEnd = workerEndNanos[right];
					if (rightStart == 0L || rightEnd <= rightStart) {
						continue;
					}
					long from = Math.max(leftStart, rightStart);
					long to = Math.min(leftEnd, rightEnd);
					if (to > from) {
						overlap = saturatedAdd(overlap, to - from);
					}
				}
			}
			return overlap;
		}

		private static long saturatedAdd(long left, long right) {
			if (right > 0 && left > Long.MAX_VALUE - right) {
				return Long.MAX_VALUE;
			}
			return left + right;
		}

		/**
		 * Renders per-worker values as "index:value" pairs, such as "0:3,1:5".
		 */
		private static String render(long[] values) {
			StringBuilder rendered = new StringBuilder();
			for (int i = 0; i < values.length; i++) {
				if (i > 0) {
					rendered.append(',');
				}
				rendered.append(i).append(':').append(values[i]);
			}
			return rendered.toString();
		}

		private static String render(KernelWorkCounters[] counters) {
			StringBuilder rendered = new StringBuilder();
			for (int i = 0; i < counters.length; i++) {
				if (i > 0) {
					rendered.append(',');
				}
				KernelWorkCounters value = counters[i];
				rendered.append(i).append(':');
				if (value == null) {
					rendered.append('0');
				} else {
					rendered.append(value.pagesVisited()).append('/')
							.append(value.pagesSkipped()).append('/')
							.append(value.rootsVisited()).append('/')
							.append(value.neighborValuesCopied()).append('/')
							.append(value.contextValuesCopied()).append('/')
							.append(value.bindEvaluations()).append('/')
							.append(value.valueFilterEvaluations());
				}
			}
			return rendered.toString();
		}
	}

	/**
	 * Opens one memory account per worker. If any open fails, the accounts already opened are
	 * closed before the failure propagates.
	 */
	private static PartialMemory[] openWorkerMemories(LmdbNativeQueryMemoryScope memoryScope, int workers,
			int stride, int slotCount) {
		PartialMemory[] memories = new PartialMemory[workers];
		try {
			for (int worker = 0; worker < workers; worker++) {
				memories[worker] = PartialMemory.open(memoryScope, stride, slotCount);
			}
			return memories;
		} catch (RuntimeException | Error problem) {
			try {
				closeWorkerMemories(memories);
			} catch (RuntimeException | Error cleanup) {
				rethrowCloseFailure(addCloseFailure(problem, cleanup));
			}
			throw problem;
		}
	}

	private static void closeWorkerMemories(PartialMemory[] memories) {
		if (memories == null) {
			return;
		}
		Throwable failure = null;
		for (PartialMemory memory : memories) {
			if (memory != null) {
				try {
					memory.close();
				} catch (RuntimeException | Error problem) {
					failure = addCloseFailure(failure, problem);
				}
			}
		}
		rethrowCloseFailure(failure);
	}

	/**
	 * Approximate byte accounting for partial maps, keys, partials, retained values and DISTINCT
	 * sets, charged against a query-ledger reservation. Any budget or arithmetic overflow becomes
	 * a decline, so the caller falls back instead of failing.
	 */
	private static final class PartialMemory implements KernelRuntime.MemoryAccount, AutoCloseable {

		private static final long ARRAY_HEADER_BYTES = 16L;
		private static final long HASH_BUCKET_BYTES = 8L;
		private static final long HASH_ENTRY_BYTES = 48L;
		private static final long KEY_OBJECT_BYTES = 64L;
		private static final long MAP_OBJECT_BYTES = 64L;
		private static final long OWNER_OBJECT_BYTES = 64L;
		private static final long DISTINCT_REGISTRY_OBJECT_BYTES = 32L;
		private static final int DISTINCT_REGISTRY_INITIAL_CAPACITY = 8;
		private static final long PARTIAL_OBJECT_BYTES = 128L;

		private final LmdbQueryMemoryManager.Reservation reservation;
		private KernelRuntime.LongHashSet[] distinctSets;
		private int distinctSetCount;
		private long distinctRegistryBytes;
		private int mapCapacity;
		private int groupCount;
		private boolean closed;

		private PartialMemory(LmdbQueryMemoryManager.Reservation reservation) {
			this.reservation = reservation;
		}

		/**
		 * The fixed reservation covers the map, owner and registry objects, a fill buffer of
		 * bufferLength(stride) longs, and 32 bytes per slot. A null memory scope or a refused
		 * reservation declines.
		 */
		static PartialMemory open(LmdbNativeQueryMemoryScope memoryScope, int stride, int slotCount) {
			if (memoryScope == null) {
				throw new LmdbNativeKernelPartitions.ParallelKernelDecline(
						"aggregate-memory-scope-unavailable");
			}
			LmdbQueryMemoryManager.QueryLedger ledger =
					memoryScope.ledger(LmdbNativeHashJoin.queryMemory());
			long bufferElements = bufferLength(stride);
			long fixed = add(MAP_OBJECT_BYTES, add(OWNER_OBJECT_BYTES, DISTINCT_REGISTRY_OBJECT_BYTES));
			fixed = add(fixed, add(
					arrayBytes(bufferElements, Long.BYTES),
					arrayBytes(slotCount, 32L)));
			LmdbQueryMemoryManager.Reservation reservation = ledger.reserve(fixed, null);
			if (reservation == null) {
				throw new LmdbNativeKernelPartitions.ParallelKernelDecline("aggregate-memory-budget");
			}
			return new PartialMemory(reservation);
		}

		/**
		 * Models map capacity as doubling from 16 while the group count exceeds three quarters of
		 * capacity. For example, the 13th group needs 13 > 12, so capacity grows to 32 and 16 more
		 * buckets are charged. The key, the partial and any retained term bytes are charged for
		 * every group.
		 */
		void retainGroup(LongsKey key, int outputCount) {
			if (key == null || outputCount < 0 || groupCount == Integer.MAX_VALUE) {
				throw new LmdbNativeKernelPartitions.ParallelKernelDecline("aggregate-memory-overflow");
			}
			if (key.valueBytes < 0L) {
				throw new LmdbNativeKernelPartitions.ParallelKernelDecline("aggregate-key-value-memory");
			}
			int needed = groupCount + 1;
			int desired = mapCapacity == 0 ? 16 : mapCapacity;
			while (needed > desired - (desired >> 2)) {
				if (desired >= 1 << 30) {
					throw new LmdbNativeKernelPartitions.ParallelKernelDecline("aggregate-memory-overflow");
				}
				desired <<= 1;
			}
			if (desired > mapCapacity) {
				reserve(arrayBytes(desired - mapCapacity, HASH_BUCKET_BYTES));
				mapCapacity = desired;
			}
			// charge the key, its partial and any retained term values
			reserve(add(add(groupKeyBytes(key), partialBytes(outputCount)), key.valueBytes));
			groupCount = needed;
		}

		/**
		 * Creates a set that charges this account and registers it, so close() can release it. If
		 * registration fails, the new set is closed before rethrowing.
		 */
		KernelRuntime.LongHashSet newDistinctSet(int expected, KernelHooks semantics) {
			if (expected < 0 || closed) {
				throw new LmdbNativeKernelPartitions.ParallelKernelDecline("aggregate-memory-overflow");
			}
			KernelRuntime.LongHashSet set = new KernelRuntime.LongHashSet(expected, semantics, this);
			try {
				retainDistinctSet(set);
				return set;
			} catch (RuntimeException | Error problem) {
				Throwable failure = problem;
				try {
					set.close();
				} catch (RuntimeException | Error cleanup) {
					failure = LmdbNativeParallelKernelAggregate.addCloseFailure(failure, cleanup);
				}
				LmdbNativeParallelKernelAggregate.rethrowCloseFailure(failure);
				throw problem;
			}
		}

		/**
		 * The registry grows from 8 by doubling. The new array's bytes are reserved before the
		 * copy and the old array's bytes are released only afterwards, so the account never
		 * under-reports while both exist.
		 */
		private void retainDistinctSet(KernelRuntime.LongHashSet set) {
			int size = distinctSetCount;
			KernelRuntime.LongHashSet[] current = distinctSets;
			if (current == null || size == current.length) {
				int currentCapacity = current == null ? 0 : current.length;
				final int desired;
				if (currentCapacity == 0) {
					desired = DISTINCT_REGISTRY_INITIAL_CAPACITY;
				} else if (currentCapacity > (1 << 30) - 1) {
					throw new LmdbNativeKernelPartitions.ParallelKernelDecline("aggregate-memory-overflow");
				} else {
					desired = currentCapacity << 1;
				}
				long oldBytes = distinctRegistryBytes;
				long replacementBytes = arrayBytes(desired, Long.BYTES);
				reserve(replacementBytes);
				KernelRuntime.LongHashSet[] replacement;
				try {
					replacement = current == null
							? new KernelRuntime.LongHashSet[desired]
							: Arrays.copyOf(current, desired);
				} catch (RuntimeException | Error problem) {
					release(replacementBytes);
					throw problem;
				}
				replacement[size] = set;
				distinctSets = replacement;
				distinctSetCount = size + 1;
				distinctRegistryBytes = replacementBytes;
				if (oldBytes > 0L) {
					release(oldBytes);
				}
				return;
			}
			current[size] = set;
			distinctSetCount = size + 1;
		}

		void reserveArray(long elements, long elementBytes) {
			reserve(arrayBytes(elements, elementBytes));
		}

		/**
		 * Charges only the growth when a sum literal is replaced and releases any shrinkage after
		 * the swap; for example, 40 bytes replacing 24 reserves 16.
		 */
		void retainNumericValue(Partial partial, int out, Literal value) {
			long previousBytes = partial.sumBytes[out];
			long replacementBytes = AggContext.ownedValueBytes(value);
			if (replacementBytes < 0L) {
				throw new LmdbNativeKernelPartitions.ParallelKernelDecline(
						"aggregate-numeric-value-memory");
			}
			long additionalBytes = replacementBytes > previousBytes ? replacementBytes - previousBytes : 0L;
			if (additionalBytes > 0L) {
				reserve(additionalBytes);
			}
			try {
				partial.sums[out] = value;
				partial.sumBytes[out] = replacementBytes;
			} catch (RuntimeException | Error problem) {
				if (additionalBytes > 0L) {
					release(additionalBytes);
				}
				throw problem;
			}
			long released = previousBytes > replacementBytes ? previousBytes - replacementBytes : 0L;
			if (released > 0L) {
				release(released);
			}
		}

		/**
		 * Zero bytes always succeed. After close every positive request is refused, and reserve
		 * turns a refusal into a budget decline.
		 */
		@Override
		public boolean tryReserve(long bytes) {
			if (bytes < 0L) {
				throw new IllegalArgumentException("allocation size must not be negative");
			}
			if (bytes == 0L) {
				return true;
			}
			return !closed && reservation.tryGrow(bytes);
		}

		@Override
		public void reserve(long bytes) {
			if (!tryReserve(bytes)) {
				throw new LmdbNativeKernelPartitions.ParallelKernelDecline("aggregate-memory-budget");
			}
		}

		@Override
		public void release(long bytes) {
			if (bytes < 0L) {
				throw new IllegalArgumentException("released size must not be negative");
			}
			if (bytes > 0L && !closed) {
				reservation.release(bytes);
			}
		}

		// Partial's nine per-output arrays: seven with 8-byte elements and two boolean arrays.
		private static long partialArraysBytes(int outputCount) {
			long bytes = arrayBytes(outputCount, Long.BYTES);
			bytes = add(bytes, arrayBytes(outputCount, 8L));
			bytes = add(bytes, arrayBytes(outputCount, Long.BYTES));
			bytes = add(bytes, arrayBytes(outputCount, Long.BYTES));
			bytes = add(bytes, arrayBytes(outputCount, 1L));
			bytes = add(bytes, arrayBytes(outputCount, 1L));
			bytes = add(bytes, arrayBytes(outputCount, 8L));
			bytes = add(bytes, arrayBytes(outputCount, 8L));
			return add(bytes, arrayBytes(outputCount, 8L));
		}

		// LongsKey: fixed fields, the id arrays and an optional Value array.
		// A value-free key aliases semanticIds to ids; that alias is charged once.
		private static long groupKeyBytes(LongsKey key) {
			long bytes = add(KEY_OBJECT_BYTES, HASH_ENTRY_BYTES);
			bytes = add(bytes, arrayBytes(key.ids.length, Long.BYTES));
			if (key.semanticIds != key.ids) {
				bytes = add(bytes, arrayBytes(key.semanticIds.length, Long.BYTES));
			}
			if (key.terms != null) {
				bytes = add(bytes, arrayBytes(key.terms.length, 8L));
			}
			return bytes;
		}

		private static long partialBytes(int outputCount) {
			return add(PARTIAL_OBJECT_BYTES, partialArraysBytes(outputCount));
		}

		/**
		 * Estimated as a 16-byte header plus elements times element size; for example, 10 longs
		 * cost 96 bytes. Sizes that would overflow a long decline.
		 */
		private static long arrayBytes(long elements, long elementBytes) {
			if (elements < 0L || elementBytes < 0L
					|| elements > (Long.MAX_VALUE - ARRAY_HEADER_BYTES) / Math.max(1L, elementBytes)) {
				throw new LmdbNativeKernelPartitions.ParallelKernelDecline("aggregate-memory-overflow");
			}
			return ARRAY_HEADER_BYTES + elements * elementBytes;
		}

		/**
		 * Rejects negative strides and any stride whose product with FILL_ROWS would exceed
		 * Integer.MAX_VALUE.
		 */
		private static int bufferLength(int stride) {
			if (stride < 0 || stride > Integer.MAX_VALUE / FILL_ROWS) {
				throw new LmdbNativeKernelPartitions.ParallelKernelDecline("aggregate-memory-overflow");
			}
			return stride * FILL_ROWS;
		}

		private static long add(long left, long right) {
			if (right > 0L && left > Long.MAX_VALUE - right) {
				throw new LmdbNativeKernelPartitions.ParallelKernelDecline("aggregate-memory-overflow");
			}
			return left + right;
		}

		/**
		 * Idempotent. The registered DISTINCT sets are closed, the registry bytes released and the
		 * reservation closed, each close failure folded in. The account is marked closed before
		 * any failure is rethrown, so a second close does nothing.
		 */
		@Override
		public void close() {
			if (!closed) {
				Throwable failure = null;
				KernelRuntime.LongHashSet[] sets = distinctSets;
				int setCount = distinctSetCount;
				distinctSets = null;
				distinctSetCount = 0;
				long registryBytes = distinctRegistryBytes;
				distinctRegistryBytes = 0L;
				for (int i = 0; i < setCount; i++) {
					KernelRuntime.LongHashSet set = sets[i];
					if (set != null) {
						try {
							set.close();
						} catch (RuntimeException | Error problem) {
							failure = LmdbNativeParallelKernelAggregate.addCloseFailure(failure, problem);
						}
					}
				}
				if (registryBytes > 0L) {
					try {
						release(registryBytes);
					} catch (RuntimeException | Error problem) {
						failure = LmdbNativeParallelKernelAggregate.addCloseFailure(failure, problem);
					}
				}
				try {
					reservation.close();
				} catch (RuntimeException | Error problem) {
					failure = LmdbNativeParallelKernelAggregate.addCloseFailure(failure, problem);
				}
				closed = true;
				LmdbNativeParallelKernelAggregate.rethrowCloseFailure(failure);
			}
		}
	}

	/**
	 * Per-group accumulator holding one cell per output in each array. Only the cells matching the
	 * output's kind are used: counts, numeric sums with their byte charge, average counts and
	 * error flags, winners, samples, or DISTINCT id sets.
	 */
	private static final class Partial {

		final long[] counts;
		final Literal[] sums;
		final long[] sumBytes;
		final long[] avgCounts;
		final boolean[] errors;
		final long[] winners;
		final boolean[] hasWinner;
		final Value[] samples;
		final KernelRuntime.LongHashSet[] distinctIds;

		Partial(int outs) {
			this.counts = new long[outs];
			this.sums = new Literal[outs];
			this.sumBytes = new long[outs];
			this.avgCounts = new long[outs];
			this.errors = new boolean[outs];
			this.winners = new long[outs];
			this.hasWinner = new boolean[outs];
			this.samples = new Value[outs];
			this.distinctIds = new KernelRuntime.LongHashSet[outs];
		}
	}

	/**
	 * Group key with raw ids, semanticIds used for equality, and optional resolved term Values. A
	 * key built without a term authority compares raw ids; keys with terms compare values where
	 * both are resolved.
	 */
	private static final class LongsKey {

		final long[] ids;
		final long[] semanticIds;
		final Value[] terms;
		final long valueBytes;
		final Runnable cancellationPoll;

		LongsKey(long[] ids) {
			this(ids, ids, null);
		}

		private LongsKey(long[] ids, long[] semanticIds, Value[] terms) {
			this(ids, semanticIds, terms, null);
		}

		private LongsKey(long[] ids, long[] semanticIds, Value[] terms, Runnable cancellationPoll) {
			this.ids = ids;
			this.semanticIds = semanticIds;
			this.terms = terms;
			this.cancellationPoll = cancellationPoll;
			this.valueBytes = retainedValueBytes(terms, cancellationPoll);
		}

		static LongsKey from(long[] ids, NativeTermAuthority authority) {
			return from(ids, authority, null);
		}

		/**
		 * Without an authority the raw ids are the semantic ids. With canonical-key support each
		 * id maps to its canonical key. Otherwise each id is resolved to its Value, and an id that
		 * cannot be resolved stays as its raw id in that position.
		 */
		private static LongsKey from(long[] ids, NativeTermAuthority authority, Runnable cancellationPoll) {
			if (authority == null) {
				return new LongsKey(ids, ids, null, cancellationPoll);
			}
			if (authority.supportsCanonicalTermKeys()) {
				long[] semanticIds = new long[ids.length];
				for (int i = 0; i < ids.length; i++) {
					poll(cancellationPoll, i);
					semanticIds[i] = authority.canonicalTermKey(ids[i]);
				}
				return new LongsKey(ids, semanticIds, null, cancellationPoll);
			}
			Value[] terms = new Value[ids.length];
			long[] unresolvedIds = new long[ids.length];
			for (int i = 0; i < ids.length; i++) {
				poll(cancellationPoll, i);
				final Value value = authority.valueOf(ids[i]);
				if (value == null) {
					unresolvedIds[i] = ids[i];
				} else {
					terms[i] = value;
				}
			}
			return new LongsKey(ids, unresolvedIds, terms, cancellationPoll);
		}

		/**
		 * Rebuilds the key under the coordinator's authority, so keys from workers that resolve
		 * ids differently meet on the same terms.
		 */
		LongsKey normalize(NativeTermAuthority queryAuthority, Runnable cancellationPoll) {
			return from(ids, queryAuthority, cancellationPoll);
		}

		/**
		 * Returns -1 when a term's size cannot be measured or the total overflows; retainGroup
		 * declines such keys.
		 */
		private static long retainedValueBytes(Value[] terms, Runnable cancellationPoll) {
			if (terms == null) {
				return 0L;
			}
			long bytes = 0L;
			for (int i = 0; i < terms.length; i++) {
				poll(cancellationPoll, i);
				Value term = terms[i];
				if (term != null) {
					final long termBytes = AggContext.ownedValueBytes(term);
					if (termBytes < 0L) {
						return -1L;
					}
					try {
						bytes = Math.addExact(bytes, termBytes);
					} catch (ArithmeticException overflow) {
						return -1L;
					}
				}
			}
			return bytes;
		}

		/**
		 * Keys without terms or a poll use Arrays.hashCode; the per-position mix combines term
		 * hashes and semantic-id hashes so that keys equal under equals hash alike.
		 */
		@Override
		public int hashCode() {
			if (terms == null && cancellationPoll == null) {
				return Arrays.hashCode(semanticIds);
			}
			int hash = 1;
			for (int i = 0; i < semanticIds.length; i++) {
				poll(cancellationPoll, i);
				Value term = terms == null ? null : terms[i];
				hash = 31 * hash + (term == null ? Long.hashCode(semanticIds[i]) : term.hashCode());
			}
			return hash;
		}

		/**
		 * When both keys carry terms, positions must match as Values where both are resolved and
		 * as semantic ids where both are unresolved. A key with terms never equals one without.
		 */
		@Override
		public boolean equals(Object other) {
			if (!(other instanceof LongsKey) || ids.length != ((LongsKey) other).ids.length) {
				return false;
			}
			LongsKey that = (LongsKey) other;
			if (terms != null && that.terms != null) {
				for (int i = 0; i < terms.length; i++) {
					poll(cancellationPoll, i);
					Value left = terms[i];
					Value right = that.terms[i];
					if (left != null && right != null) {
						if (!left.equals(right)) {
							return false;
						}
					} else if (left != null || right != null || semanticIds[i] != that.semanticIds[i]) {
						return false;
					}
				}
				return true;
			}
			if (terms != null || that.terms != null) {
				return false;
			}
			if (cancellationPoll == null) {
				return Arrays.equals(semanticIds, that.semanticIds);
			}
			for (int i = 0; i < semanticIds.length; i++) {
				poll(cancellationPoll, i);
				if (semanticIds[i] != that.semanticIds[i]) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Polls on positions 0, 1024, 2048 and so on, so long keys still observe cancellation.
		 */
		private static void poll(Runnable cancellationPoll, int tick) {
			if (cancellationPoll != null && (tick & 1023) == 0) {
				cancellationPoll.run();
			}
		}
	}
}
