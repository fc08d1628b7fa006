/*
 * Collects the execution counters and the chosen execution path of LMDB native query-evaluation
 * attempts, and decides when they reach the static AtomicLong totals and the explain plan.
 * Instances form a chain that ends at the shared DIRECT context. DIRECT writes each event straight
 * to the global counters, while an attempt from root() or child() keeps its events in plain fields
 * until commitToParent. When an attempt merges into DIRECT, its totals are published together with
 * its deferred execution path. Separately, two thread-locals capture strategy declines and can
 * reroute them, independent of the counter chain.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every record method follows the same three-way dispatch. A committed instance forwards the event
 * to its parent, the DIRECT context applies it to a static counter, and any other attempt adds it
 * to its own field.
 */
@Experimental
public final class LmdbNativeAttemptMetrics {
	/**
	 * Used only by recordDecline, for INFO lines about declined forced candidates and declined
	 * Janino candidates.
	 */
	private static final Logger logger = LoggerFactory.getLogger(LmdbNativeAttemptMetrics.class);

	/**
	 * Tags stored as a node's nativeExecutionPath through deferStrategy; the string values are
	 * what the explain output shows.
	 */
	static final String PATH_GENERIC_FALLBACK = "genericFallback";
	static final String PATH_NATIVE_ENTRY_BINDING_VARIANT = "nativeEntryBindingVariant";
	static final String PATH_EMPTY_SEED = "emptySeed";
	static final String PATH_LIMIT_ZERO = "limitZero";
	static final String PATH_ORDERED_TOP_K = "orderedTopK";
	static final String PATH_ORDERED_FULL_SORT = "orderedFullSort";
	static final String PATH_BARE_EXISTS = "bareExists";
	static final String PATH_BARE_DIRECT = "bareDirect";
	static final String PATH_BARE_BULK = "bareBulk";
	static final String PATH_PREFIX_RUN = "prefixRun";
	static final String PATH_ORDERED_DISTINCT = "orderedDistinct";
	static final String PATH_BATCH = "batch";
	static final String PATH_WILDCARD_PREDICATE_BATCH = "wildcardPredicateBatch";
	static final String PATH_WILDCARD_PREDICATE_REDUCED = "wildcardPredicateReduced";
	static final String PATH_PARALLEL_PIPELINES = "parallelPipelines";
	static final String PATH_CHUNK_PIPELINE = "chunkPipeline";
	static final String PATH_FACTORIZED_ROWS = "factorizedRows";
	static final String PATH_PACKED_FTREE = "packedFtree";
	static final String PATH_PACKED_FTREE_AGGREGATE = "packedFtreeAggregate";
	static final String PATH_ADAPTIVE_FILTER_PLACEMENT = "adaptiveFilterPlacement";
	static final String PATH_NESTED_LOOP = "nestedLoop";
	static final String PATH_WCOJ = "wcoj";
	static final String PATH_JANINO_AGGREGATE = "janinoAggregate";
	static final String PATH_IR_KERNEL = "irKernel";
	static final String PATH_IR_AGGREGATE = "irAggregate";
	static final String PATH_IR_KERNEL_WILDCARD = "irKernelWildcard";
	static final String PATH_IR_KERNEL_WILDCARD_INTERPRETED = "irKernelWildcardInterpreted";
	static final String PATH_IR_AGGREGATE_WILDCARD = "irAggregateWildcard";
	static final String PATH_IR_AGGREGATE_WILDCARD_INTERPRETED = "irAggregateWildcardInterpreted";
	static final String PATH_IR_AGGREGATE_NODE_DOMAIN_INTERSECTION = "irAggregateNodeDomainIntersection";
	static final String PATH_IR_AGGREGATE_NODE_DOMAIN_INTERSECTION_INTERPRETED = "irAggregateNodeDomainIntersectionInterpreted";
	static final String PATH_IR_AGGREGATE_TYPE_MATRIX = "irAggregateTypeMatrix";
	static final String PATH_IR_AGGREGATE_TYPE_MATRIX_INTERPRETED = "irAggregateTypeMatrixInterpreted";
	static final String PATH_IR_AGGREGATE_TYPE_MATRIX_PARALLEL = "irAggregateTypeMatrixParallel";
	static final String PATH_IR_AGGREGATE_TYPE_MATRIX_PARALLEL_INTERPRETED = "irAggregateTypeMatrixParallelInterpreted";
	static final String PATH_IR_AGGREGATE_INTERPRETED = "irAggregateInterpreted";
	static final String PATH_IR_KERNEL_INTERPRETED = "irKernelInterpreted";
	static final String PATH_IR_KERNEL_PARALLEL = "irKernelParallel";
	static final String PATH_IR_AGGREGATE_PARALLEL = "irAggregateParallel";
	static final String PATH_IR_KERNEL_PARALLEL_INTERPRETED = "irKernelParallelInterpreted";
	static final String PATH_IR_AGGREGATE_PARALLEL_INTERPRETED = "irAggregateParallelInterpreted";
	static final String PATH_IR_KERNEL_DISTINCT_PARALLEL = "irKernelDistinctParallel";
	static final String PATH_IR_KERNEL_DISTINCT_PARALLEL_INTERPRETED = "irKernelDistinctParallelInterpreted";
	static final String PATH_IR_KERNEL_DISTINCT = "irKernelDistinct";
	static final String PATH_IR_KERNEL_DISTINCT_INTERPRETED = "irKernelDistinctInterpreted";

	/**
	 * The six tags whose declines recordDecline also logs at INFO. This is matched against the
	 * strategy after any decline-route rewrite.
	 */
	private static final Set<String> JANINO_STRATEGIES = Set.of(PATH_JANINO_AGGREGATE, PATH_IR_KERNEL, PATH_IR_AGGREGATE,
			PATH_IR_AGGREGATE_TYPE_MATRIX, PATH_IR_KERNEL_WILDCARD, PATH_IR_AGGREGATE_WILDCARD);

	/**
	 * More execution-path tags; they also appear in EXECUTION_PATH_VOCABULARY.
	 */
	static final String PATH_ORDERED_FACTORIZED_TOP_K = "orderedFactorizedTopK";
	static final String PATH_ORDERED_FACTORIZED_SORT = "orderedFactorizedSort";
	static final String PATH_PREFIX_RUN_GROUPS = "prefixRunGroups";
	static final String PATH_INDEXED_COUNT = "indexedCount";
	static final String PATH_ADJACENCY_AGGREGATE = "adjacencyAggregate";
	static final String PATH_ORDERED_DISTINCT_GROUPS = "orderedDistinctGroups";
	static final String PATH_PARALLEL_AGGREGATION = "parallelAggregation";
	static final String PATH_FACTORIZED_TAIL = "factorizedTail";
	static final String PATH_ORDERED_SINGLE_PATTERN_GROUPS = "orderedSinglePatternGroups";
	static final String PATH_AGG_STATE = "aggState";
	static final String PATH_SINGLE_SLOT_GROUPS = "singleSlotGroups";
	static final String PATH_PRIMITIVE_TUPLE_GROUPS = "primitiveTupleGroups";
	static final String PATH_HASH_GROUPS = "hashGroups";
	static final String PATH_EXISTS_INTERSECTION = "existsIntersection";
	static final String PATH_RUN_COUNT_HISTOGRAM = "runCountHistogram";
	static final String PATH_DATATYPE_HISTOGRAM = "datatypeHistogram";
	static final String PATH_PREDICATE_PLANE_GROUPS = "predicatePlaneGroups";
	static final String PATH_TYPE_MATRIX = "typeMatrix";

	static final String PATH_CONSTANT_FALSE_FILTER = "constantFalseFilter";

	/**
	 * Strategy names kept apart from the path tags. Two of them carry the same strings as
	 * PATH_PARALLEL_PIPELINES and PATH_ADAPTIVE_FILTER_PLACEMENT, but mergeJoin and hashJoin are
	 * not in EXECUTION_PATH_VOCABULARY.
	 */
	static final String STRATEGY_MERGE_JOIN = "mergeJoin";
	static final String STRATEGY_HASH_JOIN = "hashJoin";
	static final String STRATEGY_PARALLEL_PIPELINES = "parallelPipelines";
	static final String STRATEGY_ADAPTIVE_FILTER_PLACEMENT = "adaptiveFilterPlacement";

	/**
	 * The known {@code nativeExecutionPath} tags, as recorded via {@link #deferStrategy(TupleExpr, String)}.
	 */
	static final java.util.Set<String> EXECUTION_PATH_VOCABULARY = Set.of(PATH_GENERIC_FALLBACK,
			PATH_NATIVE_ENTRY_BINDING_VARIANT, PATH_EMPTY_SEED, PATH_LIMIT_ZERO, PATH_ORDERED_TOP_K,
			PATH_ORDERED_FULL_SORT, PATH_BARE_EXISTS, PATH_BARE_DIRECT, PATH_BARE_BULK, PATH_PREFIX_RUN,
			PATH_ORDERED_DISTINCT, PATH_BATCH, PATH_WILDCARD_PREDICATE_BATCH, PATH_WILDCARD_PREDICATE_REDUCED,
			PATH_PARALLEL_PIPELINES, PATH_CHUNK_PIPELINE, PATH_FACTORIZED_ROWS, PATH_PACKED_FTREE,
			PATH_PACKED_FTREE_AGGREGATE, PATH_ADAPTIVE_FILTER_PLACEMENT, PATH_NESTED_LOOP, PATH_ORDERED_FACTORIZED_TOP_K,
			PATH_ORDERED_FACTORIZED_SORT, PATH_PREFIX_RUN_GROUPS, PATH_ADJACENCY_AGGREGATE, PATH_INDEXED_COUNT,
			PATH_ORDERED_DISTINCT_GROUPS, PATH_PARALLEL_AGGREGATION, PATH_FACTORIZED_TAIL,
			PATH_ORDERED_SINGLE_PATTERN_GROUPS, PATH_AGG_STATE, PATH_SINGLE_SLOT_GROUPS, PATH_PRIMITIVE_TUPLE_GROUPS,
			PATH_HASH_GROUPS, PATH_EXISTS_INTERSECTION, PATH_RUN_COUNT_HISTOGRAM, PATH_DATATYPE_HISTOGRAM,
			PATH_PREDICATE_PLANE_GROUPS, PATH_TYPE_MATRIX, PATH_JANINO_AGGREGATE, PATH_IR_KERNEL, PATH_IR_AGGREGATE,
			PATH_IR_AGGREGATE_INTERPRETED, PATH_IR_KERNEL_INTERPRETED, PATH_IR_KERNEL_WILDCARD,
			PATH_IR_KERNEL_WILDCARD_INTERPRETED, PATH_IR_AGGREGATE_WILDCARD, PATH_IR_AGGREGATE_WILDCARD_INTERPRETED,
			PATH_IR_AGGREGATE_NODE_DOMAIN_INTERSECTION, PATH_IR_AGGREGATE_NODE_DOMAIN_INTERSECTION_INTERPRETED,
			PATH_IR_AGGREGATE_TYPE_MATRIX, PATH_IR_AGGREGATE_TYPE_MATRIX_INTERPRETED,
			PATH_IR_AGGREGATE_TYPE_MATRIX_PARALLEL, PATH_IR_AGGREGATE_TYPE_MATRIX_PARALLEL_INTERPRETED,
			PATH_IR_KERNEL_PARALLEL, PATH_IR_AGGREGATE_PARALLEL, PATH_IR_KERNEL_PARALLEL_INTERPRETED,
			PATH_IR_AGGREGATE_PARALLEL_INTERPRETED, PATH_IR_KERNEL_DISTINCT_PARALLEL,
			PATH_IR_KERNEL_DISTINCT_PARALLEL_INTERPRETED, PATH_IR_KERNEL_DISTINCT, PATH_IR_KERNEL_DISTINCT_INTERPRETED,
			PATH_WCOJ, PATH_CONSTANT_FALSE_FILTER);

	/**
	 * The one shared direct context. It has no parent, and commitToParent throws on it before
	 * committed could be set, so it never forwards and never accumulates local counts.
	 */
	private static final LmdbNativeAttemptMetrics DIRECT = new LmdbNativeAttemptMetrics(null, true, null);
	/**
	 * Null only for DIRECT; every attempt made by root() or child() has a parent to merge into.
	 */
	private final LmdbNativeAttemptMetrics parent;
	private final boolean direct;
	/**
	 * Copied unchanged into every child, so a whole attempt tree reports runtime metrics on the
	 * same node when publishExplainMetrics runs.
	 */
	private final TupleExpr explainTarget;
	/**
	 * Once true, events and merges arriving at this instance are forwarded to the parent instead
	 * of landing in counters that were already merged.
	 */
	private boolean committed;

	/**
	 * Deferred counters that mirror the static counters one to one. publish adds each to its
	 * global, and publishExplainMetrics reports each on the explain target.
	 */
	private long parallelRuns;
	private long factorizedTailEngaged;
	private long factorizedTailScanOnceBuilds;
	private long factorizedTailMemoBypasses;
	private long factorizedRowsEngaged;
	private long factorizedRowsMemoBypasses;
	private long orderedFactorizedSorts;
	private long orderedFactorizedTopK;
	private long nativeSortPackedRows;
	private long nativeSortPackedValues;
	private long nativeSorts;
	private long nativeSpillRuns;
	private long nativeSpilledRows;
	private long nativeTopKCandidates;
	private long nativeTopKReplacements;
	private long chunkEngaged;
	private long chunkRunReplays;
	private long chunkMemoReplays;
	private long chunkCsrBackedProbes;
	private long chunkHashBuilds;
	private long chunkHashReplayRows;
	private long chunkMergeWalks;
	private long chunkMergeSeeks;
	private long chunkMergeFallbacks;
	private long chunkSipMasks;
	private long chunkSipMaskedRows;
	private long chunkSipSeeks;
	private long primitiveTupleGroupRows;
	private long primitiveCountGroupRows;
	private long orderedGroupRows;
	private long orderedGroups;
	/**
	 * The most recent execution path deferred in this attempt or merged in from a child; both stay
	 * null when none was recorded.
	 */
	private TupleExpr strategyTarget;
	private String strategy;

	/**
	 * Only the factories and child() call this, so each instance gets its place in the chain
	 * (parent, direct flag, explain target) at creation.
	 */
	private LmdbNativeAttemptMetrics(LmdbNativeAttemptMetrics parent, boolean direct, TupleExpr explainTarget) {
		this.parent = parent;
		this.direct = direct;
		this.explainTarget = explainTarget;
	}

	/**
	 * Events recorded on this context take effect globally at once, with no commit step.
	 */
	static LmdbNativeAttemptMetrics direct() {
		return DIRECT;
	}

	static LmdbNativeAttemptMetrics root() {
		return root(null);
	}

	/**
	 * A fresh attempt whose parent is DIRECT; nothing it records reaches the globals or the
	 * explain plan until commitToParent is called.
	 */
	static LmdbNativeAttemptMetrics root(TupleExpr explainTarget) {
		return new LmdbNativeAttemptMetrics(DIRECT, false, explainTarget);
	}

	TupleExpr explainTarget() {
		return explainTarget;
	}

	/**
	 * Per-thread map from a strategy's base tag to its decline reason, filled by recordDecline and
	 * captureDecline while installed.
	 */
	private static final ThreadLocal<Map<String, String>> DECLINE_CAPTURE = new ThreadLocal<>();

	/** Maps declines of one strategy implementation onto the strategy that is reported as selected. */
	private record DeclineRoute(String implementation, String selected) {
	}

	/**
	 * Per-thread rewrite rule that recordDecline applies before using the strategy name; null when
	 * no route is active.
	 */
	private static final ThreadLocal<DeclineRoute> DECLINE_ROUTE = new ThreadLocal<>();

	/**
	 * Runs {@code action} with {@code implementation}'s decline notifications attributed to {@code selected}, restoring
	 * the previous route on the current thread afterwards.
	 */
	static <T> T withDeclineRoute(String implementation, String selected, Supplier<T> action) {
		// The outer route is saved so nested calls unwind correctly. With an outer route A and an
		// inner route B, declines inside the inner action use B, and A applies again once it
		// returns.
		DeclineRoute previous = DECLINE_ROUTE.get();
		DECLINE_ROUTE.set(new DeclineRoute(implementation, selected));
		try {
			return action.get();
		} finally {
			// When there was no outer route the entry is removed, leaving the thread with no route
			// rather than one set to null.
			if (previous == null) {
				DECLINE_ROUTE.remove();
			} else {
				DECLINE_ROUTE.set(previous);
			}
		}
	}

	/**
	 * Installs a decline capture for the current thread (or removes it when {@code capture} is {@code null}) and
	 * returns the previous capture.
	 */
	static Map<String, String> installDeclineCapture(Map<String, String> capture) {
		// The caller keeps the returned map and passes it back later to restore the earlier state;
		// passing null clears the thread's capture.
		Map<String, String> previous = DECLINE_CAPTURE.get();
		if (capture == null) {
			DECLINE_CAPTURE.remove();
		} else {
			DECLINE_CAPTURE.set(capture);
		}
		return previous;
	}

	/**
	 * Decline notification: while a {@link LmdbNativeStrategyPreview} is active the decline is only captured;
	 * otherwise it is captured (with an INFO log), recorded on the plan tree, and logged for Janino strategies.
	 */
	static void recordDecline(TupleExpr target, String strategy, String reason) {
		// The rewrite applies only on an exact match of the implementation name. For example, with
		// route (irKernel, janinoAggregate), a decline for "irKernel" is handled as
		// "janinoAggregate" and any other name passes through unchanged.
		DeclineRoute route = DECLINE_ROUTE.get();
		if (route != null && route.implementation.equals(strategy)) {
			strategy = route.selected;
		}
		Map<String, String> capture = DECLINE_CAPTURE.get();
		// During a preview the decline only goes into the capture. There is no log and nothing is
		// written to the plan tree, so a preview leaves no trace on the nodes.
		if (LmdbNativeStrategyPreview.active()) {
			// A decline with a null strategy or reason is not captured. The key is the base tag,
			// so variants sharing a base tag overwrite each other's reason.
			if (capture != null && strategy != null && reason != null) {
				// the capture is keyed by the base tag of the strategy
				capture.put(LmdbNativeStrategyPreference.baseTag(strategy), reason);
			}
			return;
		}
		// Outside a preview the same capture rule applies. The INFO line is written only when a
		// capture is installed, meaning a forced candidate is being tracked.
		if (capture != null && strategy != null && reason != null) {
			capture.put(LmdbNativeStrategyPreference.baseTag(strategy), reason);
			if (logger.isInfoEnabled()) {
				logger.info("LMDB forced strategy candidate declined: strategy={}, operator={}, reason={}",
						strategy, target == null ? "?" : target.getClass().getSimpleName(), reason);
			}
		}
		// Called whether or not a capture is installed, with the rerouted strategy name.
		LmdbNativeExplain.recordStrategyDecline(target, strategy, reason);
		// Operator-facing breadcrumb: a declined Janino candidate falls back to another path.
		if (strategy != null && JANINO_STRATEGIES.contains(strategy) && logger.isInfoEnabled()) {
			// The operator is shown by simple class name, or "?" when no target was given.
			logger.info("Janino codegen not picked ({}) for {}: {}", strategy,
					target == null ? "?" : target.getClass().getSimpleName(), reason);
		}
	}

	/**
	 * Records why a candidate was passed over into the installed capture only, without touching the plan tree. No-op
	 * without an installed capture.
	 */
	static void captureDecline(String strategy, String reason) {
		// Unlike recordDecline, there is no route rewrite, no null check on strategy or reason, no
		// log, and no write to the plan tree.
		Map<String, String> capture = DECLINE_CAPTURE.get();
		if (capture != null) {
			capture.put(LmdbNativeStrategyPreference.baseTag(strategy), reason);
		}
	}

	/**
	 * The recorded execution path and strategy declines of a node.
	 */
	static DispatchTrace dispatchTrace(TupleExpr target) {
		// A missing node yields a trace with both columns null, the same shape as a node on which
		// nothing was recorded.
		if (target == null) {
			return new DispatchTrace(null, null);
		}
		// These are the string metrics that LmdbNativeExplain writes when an execution path or a
		// decline is recorded.
		String path = target.getStringMetricActual("nativeExecutionPath");
		String declines = target.getStringMetricActual("nativeStrategyDeclines");
		return new DispatchTrace(path, declines);
	}

	/** Dispatch verdict of one node; a column is {@code null} when nothing recorded it. */
	record DispatchTrace(String executionPath, String declineReasons) {
	}

	/**
	 * Point-in-time snapshot of the native specialization cache and kernel counters.
	 */
	static SpecializationMetrics specializationMetrics() {
		// The snapshot is repacked into this class's own record, so callers here depend only on
		// the three counts.
		LmdbNativeSpecialization.SpecializationMetrics metrics = LmdbNativeSpecialization.metricsSnapshot();
		return new SpecializationMetrics(metrics.cacheHits(), metrics.cacheMisses(), metrics.kernelExecutions());
	}

	/** Snapshot of specialization metrics. */
	record SpecializationMetrics(long cacheHits, long cacheMisses, long kernelExecutions) {
	}

	/**
	 * The child starts with zero counters and no path; its results reach this instance only
	 * through its own commitToParent.
	 */
	LmdbNativeAttemptMetrics child() {
		return new LmdbNativeAttemptMetrics(this, false, explainTarget);
	}

	/**
	 * Merges this completed attempt into its parent; a merge into the direct context publishes the counters and the
	 * deferred strategy. Committing twice, or committing the direct context, throws.
	 */
	void commitToParent() {
		// Rejects the DIRECT context, which has nothing to merge into, and a second commit, which
		// would add the same counts twice.
		if (direct || committed) {
			throw new IllegalStateException("attempt metrics may be committed exactly once");
		}
		// The flag is set before merging, so any event recorded on this instance from here on is
		// forwarded to the parent.
		committed = true;
		// If the parent has itself committed, merge climbs further up. When it reaches DIRECT, the
		// totals are published.
		parent.merge(this);
	}

	/**
	 * Execution path notification routed through the attempt chain: a direct context publishes immediately, while an
	 * uncommitted attempt defers until commit.
	 */
	void deferStrategy(TupleExpr target, String executedStrategy) {
		// Paths are dropped up front when the target or tag is missing or when the explain layer
		// does not record paths for this node, so no deferred state is kept for them.
		if (target == null || executedStrategy == null || !LmdbNativeExplain.recordsExecutionPaths(target)) {
			return;
		}
		if (committed) {
			// A late path after commit goes to the parent, which may still defer it or publish it.
			parent.deferStrategy(target, executedStrategy);
		} else if (direct) {
			LmdbNativeExplain.recordExecutionPath(target, executedStrategy);
		} else {
			// Only one path is kept per attempt; a later call on the same attempt replaces the
			// earlier target and tag.
			strategyTarget = target;
			strategy = executedStrategy;
		}
	}

	/**
	 * Example: on a child of a root, the event increments parallelRuns. After the child commits,
	 * the root holds it, and after the root commits, PARALLEL_RUNS grows by one.
	 */
	void recordParallelRun() {
		if (committed) {
			parent.recordParallelRun();
		} else if (direct) {
			LmdbNativeParallelAggregation.PARALLEL_RUNS.incrementAndGet();
		} else {
			parallelRuns++;
		}
	}

	void recordFactorizedTailEngaged() {
		recordFactorizedTailEngaged(1L);
	}

	/**
	 * The count is added as given; the one-argument form adds 1.
	 */
	void recordFactorizedTailEngaged(long count) {
		if (committed) {
			parent.recordFactorizedTailEngaged(count);
		} else if (direct) {
			FactorizedTail.ENGAGED.addAndGet(count);
		} else {
			factorizedTailEngaged += count;
		}
	}

	void recordFactorizedTailScanOnceBuild() {
		if (committed) {
			parent.recordFactorizedTailScanOnceBuild();
		} else if (direct) {
			FactorizedTail.SCAN_ONCE_BUILDS.incrementAndGet();
		} else {
			factorizedTailScanOnceBuilds++;
		}
	}

	/**
	 * The AtomicLong passed in is compared by identity to choose the deferred field. Only the
	 * FactorizedTail and LmdbNativeFactorizedRows memo-bypass counters can be deferred, but on the
	 * DIRECT context any counter is incremented.
	 */
	void recordMemoBypass(AtomicLong directCounter) {
		if (committed) {
			parent.recordMemoBypass(directCounter);
		} else if (direct) {
			directCounter.incrementAndGet();
		} else if (directCounter == FactorizedTail.MEMO_BYPASSES) {
			factorizedTailMemoBypasses++;
		} else if (directCounter == LmdbNativeFactorizedRows.MEMO_BYPASSES) {
			factorizedRowsMemoBypasses++;
		} else {
			// An unknown counter on an uncommitted attempt fails here rather than being silently
			// lost at commit.
			throw new IllegalArgumentException("unsupported deferred memo-bypass counter");
		}
	}

	void recordFactorizedRowsEngaged() {
		if (committed) {
			parent.recordFactorizedRowsEngaged();
		} else if (direct) {
			LmdbNativeFactorizedRows.ENGAGED.incrementAndGet();
		} else {
			factorizedRowsEngaged++;
		}
	}

	void recordOrderedFactorizedSort() {
		if (committed) {
			parent.recordOrderedFactorizedSort();
		} else if (direct) {
			NativeRowsStep.ORDERED_FACTORIZED_SORTS.incrementAndGet();
		} else {
			orderedFactorizedSorts++;
		}
	}

	void recordOrderedFactorizedTopK() {
		if (committed) {
			parent.recordOrderedFactorizedTopK();
		} else if (direct) {
			NativeRowsStep.ORDERED_FACTORIZED_TOPK.incrementAndGet();
		} else {
			orderedFactorizedTopK++;
		}
	}

	/**
	 * One call counts one packed row and adds its copied values; for example, a row with 3 values
	 * adds 1 row and 3 values.
	 */
	void recordNativeSortPackedRow(int copiedValues) {
		if (committed) {
			parent.recordNativeSortPackedRow(copiedValues);
		} else if (direct) {
			NativeSortBuffer.PACKED_ROWS.incrementAndGet();
			NativeSortBuffer.PACKED_VALUES.addAndGet(copiedValues);
		} else {
			nativeSortPackedRows++;
			nativeSortPackedValues += copiedValues;
		}
	}

	void recordNativeSort() {
		if (committed) {
			parent.recordNativeSort();
		} else if (direct) {
			NativeSortBuffer.SORTS.incrementAndGet();
		} else {
			nativeSorts++;
		}
	}

	/**
	 * One call is one spill run of the given row count; for example, spilling 500 rows adds 1 run
	 * and 500 rows.
	 */
	void recordNativeSpill(long rows) {
		if (committed) {
			parent.recordNativeSpill(rows);
		} else if (direct) {
			NativeSpillSort.SPILL_RUNS.incrementAndGet();
			NativeSpillSort.SPILLED_ROWS.addAndGet(rows);
		} else {
			nativeSpillRuns++;
			nativeSpilledRows += rows;
		}
	}

	void recordNativeTopKCandidate() {
		if (committed) {
			parent.recordNativeTopKCandidate();
		} else if (direct) {
			NativeSortBuffer.TOP_K_CANDIDATES.incrementAndGet();
		} else {
			nativeTopKCandidates++;
		}
	}

	void recordNativeTopKReplacement() {
		if (committed) {
			parent.recordNativeTopKReplacement();
		} else if (direct) {
			NativeTopKBuffer.REPLACEMENTS.incrementAndGet();
		} else {
			nativeTopKReplacements++;
		}
	}

	void recordChunkEngaged() {
		if (committed) {
			parent.recordChunkEngaged();
		} else if (direct) {
			LmdbNativeChunkPipeline.ENGAGED.incrementAndGet();
		} else {
			chunkEngaged++;
		}
	}

	void recordChunkRunReplay() {
		if (committed) {
			parent.recordChunkRunReplay();
		} else if (direct) {
			LmdbNativeChunkPipeline.RUN_REPLAYS.incrementAndGet();
		} else {
			chunkRunReplays++;
		}
	}

	void recordChunkMemoReplay() {
		if (committed) {
			parent.recordChunkMemoReplay();
		} else if (direct) {
			LmdbNativeChunkPipeline.MEMO_REPLAYS.incrementAndGet();
		} else {
			chunkMemoReplays++;
		}
	}

	void recordChunkHashBuild() {
		if (committed) {
			parent.recordChunkHashBuild();
		} else if (direct) {
			LmdbNativeChunkPipeline.HASH_BUILDS.incrementAndGet();
		} else {
			chunkHashBuilds++;
		}
	}

	void recordChunkCsrBackedProbe() {
		if (committed) {
			parent.recordChunkCsrBackedProbe();
		} else if (direct) {
			LmdbNativeChunkPipeline.CSR_BACKED_PROBES.incrementAndGet();
		} else {
			chunkCsrBackedProbes++;
		}
	}

	void recordChunkHashReplayRows(long rows) {
		// A zero-row replay is dropped before any routing. The other row-count methods pass zeros
		// through, which are then skipped at publish by add.
		if (rows == 0) {
			return;
		}
		if (committed) {
			parent.recordChunkHashReplayRows(rows);
		} else if (direct) {
			LmdbNativeChunkPipeline.HASH_REPLAY_ROWS.addAndGet(rows);
		} else {
			chunkHashReplayRows += rows;
		}
	}

	void recordChunkMergeWalk() {
		if (committed) {
			parent.recordChunkMergeWalk();
		} else if (direct) {
			LmdbNativeChunkPipeline.MERGE_WALKS.incrementAndGet();
		} else {
			chunkMergeWalks++;
		}
	}

	void recordChunkMergeSeek() {
		if (committed) {
			parent.recordChunkMergeSeek();
		} else if (direct) {
			LmdbNativeChunkPipeline.MERGE_SEEKS.incrementAndGet();
		} else {
			chunkMergeSeeks++;
		}
	}

	void recordChunkMergeFallback() {
		if (committed) {
			parent.recordChunkMergeFallback();
		} else if (direct) {
			LmdbNativeChunkPipeline.MERGE_FALLBACKS.incrementAndGet();
		} else {
			chunkMergeFallbacks++;
		}
	}

	void recordChunkSipMask() {
		if (committed) {
			parent.recordChunkSipMask();
		} else if (direct) {
			LmdbNativeChunkPipeline.SIP_MASKS.incrementAndGet();
		} else {
			chunkSipMasks++;
		}
	}

	void recordChunkSipMaskedRow() {
		if (committed) {
			parent.recordChunkSipMaskedRow();
		} else if (direct) {
			LmdbNativeChunkPipeline.SIP_MASKED_ROWS.incrementAndGet();
		} else {
			chunkSipMaskedRows++;
		}
	}

	void recordChunkSipSeek() {
		if (committed) {
			parent.recordChunkSipSeek();
		} else if (direct) {
			LmdbNativeChunkPipeline.SIP_SEEKS.incrementAndGet();
		} else {
			chunkSipSeeks++;
		}
	}

	void recordPrimitiveTupleGroupRows(long rows) {
		if (committed) {
			parent.recordPrimitiveTupleGroupRows(rows);
		} else if (direct) {
			NativeGroupIteration.PRIMITIVE_TUPLE_GROUP_ROWS.addAndGet(rows);
		} else {
			primitiveTupleGroupRows += rows;
		}
	}

	void recordPrimitiveCountGroupRows(long rows) {
		if (committed) {
			parent.recordPrimitiveCountGroupRows(rows);
		} else if (direct) {
			NativeGroupIteration.PRIMITIVE_COUNT_GROUP_ROWS.addAndGet(rows);
		} else {
			primitiveCountGroupRows += rows;
		}
	}

	/**
	 * Rows and groups arrive together. For example, 10 rows in 4 groups add 10 and 4 to the two
	 * ordered-group counters.
	 */
	void recordOrderedGroups(long rows, long groups) {
		if (committed) {
			parent.recordOrderedGroups(rows, groups);
		} else if (direct) {
			NativeGroupIteration.ORDERED_GROUP_ROWS.addAndGet(rows);
			NativeGroupIteration.ORDERED_GROUPS.addAndGet(groups);
		} else {
			orderedGroupRows += rows;
			orderedGroups += groups;
		}
	}

	/**
	 * Sums a committed child into this instance, or forwards the child when this instance cannot
	 * hold it.
	 */
	private void merge(LmdbNativeAttemptMetrics child) {
		// A child that commits after its parent has already committed still reaches the totals,
		// because the merge moves up the chain.
		if (committed) {
			parent.merge(child);
			return;
		}
		// Reaching DIRECT is the single point where deferred counts become global and visible in
		// the explain plan.
		if (direct) {
			publish(child);
			return;
		}
		parallelRuns += child.parallelRuns;
		factorizedTailEngaged += child.factorizedTailEngaged;
		factorizedTailScanOnceBuilds += child.factorizedTailScanOnceBuilds;
		factorizedTailMemoBypasses += child.factorizedTailMemoBypasses;
		factorizedRowsEngaged += child.factorizedRowsEngaged;
		factorizedRowsMemoBypasses += child.factorizedRowsMemoBypasses;
		orderedFactorizedSorts += child.orderedFactorizedSorts;
		orderedFactorizedTopK += child.orderedFactorizedTopK;
		nativeSortPackedRows += child.nativeSortPackedRows;
		nativeSortPackedValues += child.nativeSortPackedValues;
		nativeSorts += child.nativeSorts;
		nativeSpillRuns += child.nativeSpillRuns;
		nativeSpilledRows += child.nativeSpilledRows;
		nativeTopKCandidates += child.nativeTopKCandidates;
		nativeTopKReplacements += child.nativeTopKReplacements;
		chunkEngaged += child.chunkEngaged;
		chunkRunReplays += child.chunkRunReplays;
		chunkMemoReplays += child.chunkMemoReplays;
		chunkCsrBackedProbes += child.chunkCsrBackedProbes;
		chunkHashBuilds += child.chunkHashBuilds;
		chunkHashReplayRows += child.chunkHashReplayRows;
		chunkMergeWalks += child.chunkMergeWalks;
		chunkMergeSeeks += child.chunkMergeSeeks;
		chunkMergeFallbacks += child.chunkMergeFallbacks;
		chunkSipMasks += child.chunkSipMasks;
		chunkSipMaskedRows += child.chunkSipMaskedRows;
		chunkSipSeeks += child.chunkSipSeeks;
		primitiveTupleGroupRows += child.primitiveTupleGroupRows;
		primitiveCountGroupRows += child.primitiveCountGroupRows;
		orderedGroupRows += child.orderedGroupRows;
		orderedGroups += child.orderedGroups;
		// A child's path replaces this instance's only when the child recorded one. If the parent
		// deferred "batch" and the child deferred nothing, "batch" stays; if the child deferred
		// "wcoj", that wins.
		if (child.strategyTarget != null) {
			strategyTarget = child.strategyTarget;
			strategy = child.strategy;
		}
	}

	/**
	 * Publication order is global counters, then runtime explain metrics, then the execution path.
	 */
	private static void publish(LmdbNativeAttemptMetrics completed) {
		add(LmdbNativeParallelAggregation.PARALLEL_RUNS, completed.parallelRuns);
		add(FactorizedTail.ENGAGED, completed.factorizedTailEngaged);
		add(FactorizedTail.SCAN_ONCE_BUILDS, completed.factorizedTailScanOnceBuilds);
		add(FactorizedTail.MEMO_BYPASSES, completed.factorizedTailMemoBypasses);
		add(LmdbNativeFactorizedRows.ENGAGED, completed.factorizedRowsEngaged);
		add(LmdbNativeFactorizedRows.MEMO_BYPASSES, completed.factorizedRowsMemoBypasses);
		add(NativeRowsStep.ORDERED_FACTORIZED_SORTS, completed.orderedFactorizedSorts);
		add(NativeRowsStep.ORDERED_FACTORIZED_TOPK, completed.orderedFactorizedTopK);
		add(NativeSortBuffer.PACKED_ROWS, completed.nativeSortPackedRows);
		add(NativeSortBuffer.PACKED_VALUES, completed.nativeSortPackedValues);
		add(NativeSortBuffer.SORTS, completed.nativeSorts);
		add(NativeSpillSort.SPILL_RUNS, completed.nativeSpillRuns);
		add(NativeSpillSort.SPILLED_ROWS, completed.nativeSpilledRows);
		add(NativeSortBuffer.TOP_K_CANDIDATES, completed.nativeTopKCandidates);
		add(NativeTopKBuffer.REPLACEMENTS, completed.nativeTopKReplacements);
		add(LmdbNativeChunkPipeline.ENGAGED, completed.chunkEngaged);
		add(LmdbNativeChunkPipeline.RUN_REPLAYS, completed.chunkRunReplays);
		add(LmdbNativeChunkPipeline.MEMO_REPLAYS, completed.chunkMemoReplays);
		add(LmdbNativeChunkPipeline.CSR_BACKED_PROBES, completed.chunkCsrBackedProbes);
		add(LmdbNativeChunkPipeline.HASH_BUILDS, completed.chunkHashBuilds);
		add(LmdbNativeChunkPipeline.HASH_REPLAY_ROWS, completed.chunkHashReplayRows);
		add(LmdbNativeChunkPipeline.MERGE_WALKS, completed.chunkMergeWalks);
		add(LmdbNativeChunkPipeline.MERGE_SEEKS, completed.chunkMergeSeeks);
		add(LmdbNativeChunkPipeline.MERGE_FALLBACKS, completed.chunkMergeFallbacks);
		add(LmdbNativeChunkPipeline.SIP_MASKS, completed.chunkSipMasks);
		add(LmdbNativeChunkPipeline.SIP_MASKED_ROWS, completed.chunkSipMaskedRows);
		add(LmdbNativeChunkPipeline.SIP_SEEKS, completed.chunkSipSeeks);
		add(NativeGroupIteration.PRIMITIVE_TUPLE_GROUP_ROWS, completed.primitiveTupleGroupRows);
		add(NativeGroupIteration.PRIMITIVE_COUNT_GROUP_ROWS, completed.primitiveCountGroupRows);
		add(NativeGroupIteration.ORDERED_GROUP_ROWS, completed.orderedGroupRows);
		add(NativeGroupIteration.ORDERED_GROUPS, completed.orderedGroups);
		publishExplainMetrics(completed);
		// No second recordsExecutionPaths check is made here; that filter was applied when the
		// path was deferred.
		if (completed.strategyTarget != null) {
			LmdbNativeExplain.recordExecutionPath(completed.strategyTarget, completed.strategy);
		}
	}

	/**
	 * Reports the totals of one completed root attempt as per-node runtime metrics on its explain
	 * target.
	 */
	private static void publishExplainMetrics(LmdbNativeAttemptMetrics completed) {
		TupleExpr target = completed.explainTarget;
		// Skipped when there is no explain target or the node has runtime telemetry turned off.
		if (target == null || !target.isRuntimeTelemetryEnabled()) {
			return;
		}

		// All 31 counters are passed, zeros included; unlike add, nothing here filters out zero
		// values.
		LmdbNativeExplain.addRuntimeMetric(target,
				"nativeParallelRunsActual", completed.parallelRuns);
		LmdbNativeExplain.addRuntimeMetric(target,
				"nativeFactorizedTailEngagedActual", completed.factorizedTailEngaged);
		LmdbNativeExplain.addRuntimeMetric(target,
				"nativeFactorizedTailScanOnceBuildsActual",
				completed.factorizedTailScanOnceBuilds);
		LmdbNativeExplain.addRuntimeMetric(target,
				"nativeFactorizedTailMemoBypassesActual",
				completed.factorizedTailMemoBypasses);
		LmdbNativeExplain.addRuntimeMetric(target,
				"nativeFactorizedRowsEngagedActual", completed.factorizedRowsEngaged);
		LmdbNativeExplain.addRuntimeMetric(target,
				"nativeFactorizedRowsMemoBypassesActual",
				completed.factorizedRowsMemoBypasses);
		LmdbNativeExplain.addRuntimeMetric(target,
				"nativeOrderedFactorizedSortsActual", completed.orderedFactorizedSorts);
		LmdbNativeExplain.addRuntimeMetric(target,
				"nativeOrderedFactorizedTopKActual", completed.orderedFactorizedTopK);
		LmdbNativeExplain.addRuntimeMetric(target,
				"nativeSortPackedRowsActual", completed.nativeSortPackedRows);
		LmdbNativeExplain.addRuntimeMetric(target,
				"nativeSortPackedValuesActual", completed.nativeSortPackedValues);
		LmdbNativeExplain.addRuntimeMetric(target,
				"nativeSortsActual", completed.nativeSorts);
		LmdbNativeExplain.addRuntimeMetric(target,
				"nativeSpillRunsActual", completed.nativeSpillRuns);
		LmdbNativeExplain.addRuntimeMetric(target,
				"nativeSpilledRowsActual", completed.nativeSpilledRows);
		LmdbNativeExplain.addRuntimeMetric(target,
				"nativeTopKCandidatesActual", completed.nativeTopKCandidates);
		LmdbNativeExplain.addRuntimeMetric(target,
				"nativeTopKReplacementsActual", completed.nativeTopKReplacements);
		LmdbNativeExplain.addRuntimeMetric(target,
				"nativeChunkEngagedActual", completed.chunkEngaged);
		LmdbNativeExplain.addRuntimeMetric(target,
				"nativeChunkRunReplaysActual", completed.chunkRunReplays);
		LmdbNativeExplain.addRuntimeMetric(target,
				"nativeChunkMemoReplaysActual", completed.chunkMemoReplays);
		LmdbNativeExplain.addRuntimeMetric(target,
				"nativeChunkCsrBackedProbesActual", completed.chunkCsrBackedProbes);
		LmdbNativeExplain.addRuntimeMetric(target,
				"nativeChunkHashBuildsActual", completed.chunkHashBuilds);
		LmdbNativeExplain.addRuntimeMetric(target,
				"nativeChunkHashReplayRowsActual", completed.chunkHashReplayRows);
		LmdbNativeExplain.addRuntimeMetric(target,
				"nativeChunkMergeWalksActual", completed.chunkMergeWalks);
		LmdbNativeExplain.addRuntimeMetric(target,
				"nativeChunkMergeSeeksActual", completed.chunkMergeSeeks);
		LmdbNativeExplain.addRuntimeMetric(target,
				"nativeChunkMergeFallbacksActual", completed.chunkMergeFallbacks);
		LmdbNativeExplain.addRuntimeMetric(target,
				"nativeChunkSipMasksActual", completed.chunkSipMasks);
		LmdbNativeExplain.addRuntimeMetric(target,
				"nativeChunkSipMaskedRowsActual", completed.chunkSipMaskedRows);
		LmdbNativeExplain.addRuntimeMetric(target,
				"nativeChunkSipSeeksActual", completed.chunkSipSeeks);
		LmdbNativeExplain.addRuntimeMetric(target,
				"nativePrimitiveTupleGroupRowsActual", completed.primitiveTupleGroupRows);
		LmdbNativeExplain.addRuntimeMetric(target,
				"nativePrimitiveCountGroupRowsActual", completed.primitiveCountGroupRows);
		LmdbNativeExplain.addRuntimeMetric(target,
				"nativeOrderedGroupRowsActual", completed.orderedGroupRows);
		LmdbNativeExplain.addRuntimeMetric(target,
				"nativeOrderedGroupsActual", completed.orderedGroups);
	}

	/**
	 * Zero deltas are skipped, so publishing an attempt that touched few counters writes only to
	 * the shared atomics it changed.
	 */
	private static void add(AtomicLong counter, long delta) {
		if (delta != 0) {
			counter.addAndGet(delta);
		}
	}
}
