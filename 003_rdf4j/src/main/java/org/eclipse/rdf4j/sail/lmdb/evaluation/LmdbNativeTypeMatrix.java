/*
 * Answers a grouped count over typed subjects and their outgoing predicates by scanning LMDB
 * indexes directly, optionally linking each edge to the type of its target when an object-type
 * predicate is bound. A call to evaluate may first swap in a per-evaluation source copy, then
 * tries three native routes in turn: an adjacency scan that walks source-type runs, a parallel
 * table scan, and a sequential subject-ordered co-scan into a group table. Any external binding,
 * or predicate filters that cannot be resolved up front, sends the query to a lazily compiled
 * generic step instead. Native routes fully build their result list before returning it. The
 * static counters are process-wide metrics shared by every instance and thread.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.CloseableIteratorIteration;
import org.eclipse.rdf4j.common.order.StatementOrder;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryBindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.sail.lmdb.LmdbPrefixRunCursor;
import org.eclipse.rdf4j.sail.lmdb.LmdbPrefixRunPlan;
import org.eclipse.rdf4j.sail.lmdb.RecordIterator;

/**
 * Holds fixed plan parameters for one query shape; the only mutable state is the lazily built
 * generic fallback step.
 */
@Experimental
final class LmdbNativeTypeMatrix implements QueryEvaluationStep {
	/**
	 * Counts only instances built through the package constructor, so per-evaluation copies do not
	 * inflate the number of plans.
	 */
	static final AtomicLong PLANNED = new AtomicLong();

	/**
	 * Incremented each time a native type-matrix evaluation completes.
	 */
	static final AtomicLong RUNS = new AtomicLong();

	/**
	 * Incremented each time the parallel scan path is used.
	 */
	static final AtomicLong PARALLEL_RUNS = new AtomicLong();
	/**
	 * Static metrics like these are shared across all instances and are bumped concurrently, hence
	 * the atomics; ADJACENCY_RUNS is incremented together with RUNS when the adjacency route
	 * produces the result.
	 */
	static final AtomicLong ADJACENCY_RUNS = new AtomicLong();
	/**
	 * Incremented once per source-type run walked by the adjacency scan, not once per instance
	 * inside the run.
	 */
	static final AtomicLong TYPE_ROOTS_VISITED = new AtomicLong();
	static final AtomicLong NODE_PREDICATE_ROWS_VISITED = new AtomicLong();
	static final AtomicLong DYNAMIC_PREDICATE_SWEEPS = new AtomicLong();
	static final AtomicLong SUBJECT_ROOTS_VISITED = new AtomicLong();
	static final AtomicLong PREDICATE_ROOTS_VISITED = new AtomicLong();
	static final AtomicLong BULK_NEIGHBORS_DECODED = new AtomicLong();
	static final AtomicLong TARGET_TYPE_LOOKUPS = new AtomicLong();
	static final AtomicLong PEAK_PREDICATES_MERGED = new AtomicLong();
	static final AtomicLong PLANE_MORSEL_RUNS = new AtomicLong();
	static final AtomicLong SOURCE_TYPE_BATCH_LOOKUPS = new AtomicLong();
	static final AtomicLong SOURCE_TYPE_CACHE_HITS = new AtomicLong();
	static final AtomicLong SOURCE_TYPE_CACHE_MISSES = new AtomicLong();
	static final AtomicLong SIDEWAYS_TYPE_MORSELS = new AtomicLong();
	static final AtomicLong SIDEWAYS_SUBJECTS = new AtomicLong();
	static final AtomicLong SIDEWAYS_EDGE_PROBES = new AtomicLong();
	static final AtomicLong SIDEWAYS_EDGE_MATCHES = new AtomicLong();
	static final AtomicLong SIDEWAYS_ROOT_COUNT_BATCHES = new AtomicLong();
	static final AtomicLong DENSE_TARGET_BREAKERS = new AtomicLong();
	static final AtomicLong RADIX_TARGET_BREAKERS = new AtomicLong();
	static final AtomicLong SIDEWAYS_REVERSE_RUNS = new AtomicLong();
	static final AtomicLong NON_RESOURCE_PLANES_PRUNED = new AtomicLong();
	static final AtomicLong HEADER_REJECTED_EDGE_PAGES = new AtomicLong();
	static final AtomicLong SIDEWAYS_ARBITER_WINS = new AtomicLong();
	static final AtomicLong PAGE_MORSEL_ARBITER_WINS = new AtomicLong();
	static final AtomicLong TARGET_TYPE_BATCH_LOOKUPS = new AtomicLong();
	static final AtomicLong EDGE_FIBERS_VISITED = new AtomicLong();
	static final AtomicLong UNIQUE_TARGETS_RESOLVED = new AtomicLong();
	static final AtomicLong TARGET_TYPE_RUNS_DECODED = new AtomicLong();
	static final AtomicLong PEAK_MORSEL_FIBERS = new AtomicLong();
	static final AtomicLong BORROWED_TYPE_SLICES = new AtomicLong();
	static final AtomicLong LABEL_SYNOPSIS_SLICES = new AtomicLong();
	static final AtomicLong PARALLEL_ADJACENCY_MORSELS = new AtomicLong();
	static final AtomicLong PARALLEL_ADJACENCY_STEALS = new AtomicLong();

	private static final int BATCH_ROWS = 256;

	private static final int ROOT_MORSEL_ROWS = 8 * 1024;
	private static final int FIBER_MORSEL_ROWS = 64 * 1024;
	private static final int PAGE_MORSEL_PAGES = 8;
	/**
	 * Labels handed to the strategy preview so that explain output can name both morsel dispatch
	 * candidates.
	 */
	static final String SIDEWAYS_MORSEL_CANDIDATE = "typeMatrix(sidewaysTypeMorsels)";
	static final String PAGE_MORSEL_CANDIDATE = "typeMatrix(pageMorsels)";

	/**
	 * Zeroes each counter with a separate set call, so an evaluation running at the same time may
	 * leave partial counts; any new counter must be added here as well.
	 */
	static void resetMetrics() {
		PLANNED.set(0L);
		RUNS.set(0L);
		PARALLEL_RUNS.set(0L);
		ADJACENCY_RUNS.set(0L);
		TYPE_ROOTS_VISITED.set(0L);
		NODE_PREDICATE_ROWS_VISITED.set(0L);
		DYNAMIC_PREDICATE_SWEEPS.set(0L);
		SUBJECT_ROOTS_VISITED.set(0L);
		PREDICATE_ROOTS_VISITED.set(0L);
		BULK_NEIGHBORS_DECODED.set(0L);
		TARGET_TYPE_LOOKUPS.set(0L);
		PEAK_PREDICATES_MERGED.set(0L);
		PLANE_MORSEL_RUNS.set(0L);
		SOURCE_TYPE_BATCH_LOOKUPS.set(0L);
		SOURCE_TYPE_CACHE_HITS.set(0L);
		SOURCE_TYPE_CACHE_MISSES.set(0L);
		SIDEWAYS_TYPE_MORSELS.set(0L);
		SIDEWAYS_SUBJECTS.set(0L);
		SIDEWAYS_EDGE_PROBES.set(0L);
		SIDEWAYS_EDGE_MATCHES.set(0L);
		SIDEWAYS_ROOT_COUNT_BATCHES.set(0L);
		DENSE_TARGET_BREAKERS.set(0L);
		RADIX_TARGET_BREAKERS.set(0L);
		SIDEWAYS_REVERSE_RUNS.set(0L);
		NON_RESOURCE_PLANES_PRUNED.set(0L);
		HEADER_REJECTED_EDGE_PAGES.set(0L);
		SIDEWAYS_ARBITER_WINS.set(0L);
		PAGE_MORSEL_ARBITER_WINS.set(0L);
		TARGET_TYPE_BATCH_LOOKUPS.set(0L);
		EDGE_FIBERS_VISITED.set(0L);
		UNIQUE_TARGETS_RESOLVED.set(0L);
		TARGET_TYPE_RUNS_DECODED.set(0L);
		PEAK_MORSEL_FIBERS.set(0L);
		BORROWED_TYPE_SLICES.set(0L);
		LABEL_SYNOPSIS_SLICES.set(0L);
		PARALLEL_ADJACENCY_MORSELS.set(0L);
		PARALLEL_ADJACENCY_STEALS.set(0L);
	}

	/**
	 * Records both morsel candidates as deferred, because the choice between them depends on facts
	 * known only once execution begins.
	 */
	void explainMorselStrategies() {
		LmdbNativeStrategyPreview.runtime("type-matrix morsel dispatch",
				List.of(SIDEWAYS_MORSEL_CANDIDATE, PAGE_MORSEL_CANDIDATE),
				"The type-matrix strategy must bind first; " +
						"predicate roots, linkage direction, page statistics and worker admission are determined during execution");
	}

	/**
	 * Store view used for estimates, scans and lazy value decoding; an evaluation may run on a
	 * copy bound to a different source.
	 */
	private final NativeLmdbQuerySource source;
	private final long subjectTypePredicate;
	/**
	 * The value -1 acts as a wildcard and turns linkage mode off; see linkageMode.
	 */
	private final long objectTypePredicate;
	private final int subjectTypeKeyPosition;
	private final String[] groupNames;
	private final String[] aggregateNames;
	/**
	 * Each filter is tested against a row in which the candidate predicate id is bound at
	 * edgePredicateSlot; a predicate is kept only if every filter accepts it.
	 */
	private final MaskedFilter[] predicateFilters;
	private final int edgePredicateSlot;
	private final NativeSlotLayout layout;
	private final LmdbNativeEvaluationStrategy strategy;
	private final NativeValuePositionAnalysis valuePositions;
	private final TupleExpr originalExpr;
	private final QueryEvaluationContext context;
	/**
	 * Built at most once per instance, on first fallback, under the lock taken by genericStep().
	 */
	private QueryEvaluationStep genericStep;

	LmdbNativeTypeMatrix(NativeLmdbQuerySource source, long subjectTypePredicate, long objectTypePredicate,
			int subjectTypeKeyPosition, String[] groupNames, String[] aggregateNames,
			MaskedFilter[] predicateFilters, int edgePredicateSlot,
			NativeSlotLayout layout, LmdbNativeEvaluationStrategy strategy, TupleExpr originalExpr,
			QueryEvaluationContext context) {
		// Takes a value-position snapshot from the strategy at planning time, or none when there
		// is no strategy, and counts the plan.
		this(source, subjectTypePredicate, objectTypePredicate, subjectTypeKeyPosition, groupNames, aggregateNames,
				predicateFilters, edgePredicateSlot, layout, strategy, originalExpr, context, true,
				strategy == null ? null : strategy.valuePositionSnapshot());
	}

	/**
	 * The countPlan flag lets copyForEvaluation reuse construction without touching PLANNED.
	 */
	private LmdbNativeTypeMatrix(NativeLmdbQuerySource source, long subjectTypePredicate, long objectTypePredicate,
			int subjectTypeKeyPosition, String[] groupNames, String[] aggregateNames,
			MaskedFilter[] predicateFilters, int edgePredicateSlot,
			NativeSlotLayout layout, LmdbNativeEvaluationStrategy strategy, TupleExpr originalExpr,
			QueryEvaluationContext context, boolean countPlan, NativeValuePositionAnalysis valuePositions) {
		this.source = source;
		this.subjectTypePredicate = subjectTypePredicate;
		this.objectTypePredicate = objectTypePredicate;
		this.subjectTypeKeyPosition = subjectTypeKeyPosition;
		this.groupNames = groupNames;
		this.aggregateNames = aggregateNames;
		this.predicateFilters = predicateFilters;
		this.edgePredicateSlot = edgePredicateSlot;
		this.layout = layout;
		this.strategy = strategy;
		this.valuePositions = valuePositions;
		this.originalExpr = originalExpr;
		this.context = context;
		if (countPlan) {
			PLANNED.incrementAndGet();
		}
	}

	// A bound object-type predicate (not the -1 wildcard) means source and target types are linked.
	private boolean linkageMode() {
		return objectTypePredicate != -1L;
	}

	/**
	 * Sums cardinality estimates for all statements, for source-type statements, and in linkage
	 * mode for target-type statements, where -1 leaves a position unbound; for example 1000 + 100
	 * + 0 gives a center of 1100 and a range of 550 to 2200.
	 */
	LmdbNativeWork estimateWork() {
		double edges = source.estimate(-1L, -1L, -1L, -1L);
		double sourceTypes = source.estimate(-1L, subjectTypePredicate, -1L, -1L);
		double targetTypes = linkageMode()
				? source.estimate(-1L, objectTypePredicate, -1L, -1L)
				: 0.0d;
		// A NaN, infinite or negative estimate makes the bounds meaningless, so the work is
		// reported as unknown.
		if (!Double.isFinite(edges) || !Double.isFinite(sourceTypes) || !Double.isFinite(targetTypes) || edges < 0
				|| sourceTypes < 0 || targetTypes < 0) {
			return LmdbNativeWork.UNKNOWN;
		}
		// The floor of 64 keeps tiny stores from reporting near-zero work; a sum of 10 still gives
		// the range 32 to 128.
		double center = Math.max(64.0d, edges + sourceTypes + targetTypes);
		return LmdbNativeWork.between(center * 0.5d, center * 2.0d);
	}

	private static boolean resourceTermKind(int termKind) {
		return termKind == 1 || termKind == 3 || termKind == 4;
	}

	@Override
	public CloseableIteration<BindingSet> evaluate(BindingSet bindings) {
		// Wraps the store in an evaluation source; when the wrapper is a different object, the
		// overload below evaluates a copy instead of this instance.
		return evaluate(bindings, SyntheticValueSource.forEvaluation(source));
	}

	/**
	 * Values are captured from the evaluation source before routing so the strategy sees them
	 * whether or not a copy is used; the copy keeps this planned instance bound to its original
	 * source.
	 */
	CloseableIteration<BindingSet> evaluate(BindingSet bindings, NativeLmdbQuerySource evaluationSource) {
		if (strategy != null) {
			strategy.captureEvaluationValues(evaluationSource);
		}
		if (evaluationSource != source) {
			return copyForEvaluation(evaluationSource).evaluateCurrentSource(bindings);
		}
		return evaluateCurrentSource(bindings);
	}

	/**
	 * Installs the caller's cancellation token for the duration of this call, which covers all
	 * scanning on the native routes because they build their results before returning.
	 */
	CloseableIteration<BindingSet> evaluate(BindingSet bindings, NativeLmdbQuerySource evaluationSource,
			NativeCancellationToken cancellation) {
		try (NativeCancellationToken.Scope ignored = NativeCancellationToken.inherit(cancellation)) {
			return evaluate(bindings, evaluationSource);
		}
	}

	/**
	 * Checks the deadline and the cancellation token only when the low ten bits of the tick are
	 * zero, so callers using ++tick first poll at tick 1024 and then every 1024 ticks after that.
	 */
	private static void pollCancellation(int tick) {
		if ((tick & 1023) == 0) {
			LmdbNativeProbeDeadline.poll(tick);
			NativeCancellationToken.checkCurrent();
		}
	}

	private CloseableIteration<BindingSet> evaluateCurrentSource(BindingSet bindings) {
		// External bindings may constrain any pattern term; defer to the generic step.
		if (!bindings.isEmpty()) {
			return NativeExecutionContextCarrier.forEvaluation(genericStep().evaluate(bindings), source);
		}
		LongHashSet acceptedPredicates;
		try {
			acceptedPredicates = precomputeAcceptedPredicates(bindings);
		} catch (IOException e) {
			throw new QueryEvaluationException(e);
		}
		// Predicate filters that could not be resolved to an accepted set force the generic fallback.
		if (predicateFilters.length > 0 && acceptedPredicates == null) {
			return NativeExecutionContextCarrier.forEvaluation(genericStep().evaluate(bindings), source);
		}
		try {
			// Telemetry may be absent (null), so every use is guarded; the ROOT and FIBER grains
			// are registered in addition to PLANE because the adjacency walk works at all three
			// levels.
			LmdbAdjacencyOptimizationTelemetry optimization = LmdbAdjacencyOptimizationTelemetry
					.create(originalExpr, LmdbAdjacencyOptimizationTelemetry.Grain.PLANE,
							linkageMode() ? LmdbAdjacencyOptimizationTelemetry.Direction.BOTH
									: LmdbAdjacencyOptimizationTelemetry.Direction.SOC);
			if (optimization != null) {
				optimization.grain(LmdbAdjacencyOptimizationTelemetry.Grain.ROOT);
				optimization.grain(LmdbAdjacencyOptimizationTelemetry.Grain.FIBER);
			}
			// A null result means the indexes lack the needed neighbor-ordered layout, and the
			// table-based routes are tried next.
			List<BindingSet> adjacency = tryAdjacencyScan(acceptedPredicates, optimization);
			if (adjacency != null) {
				RUNS.incrementAndGet();
				ADJACENCY_RUNS.incrementAndGet();
				if (optimization != null) {
					optimization.publish(originalExpr);
				}
				LmdbNativeExplain.recordExecutionPath(originalExpr, "typeMatrix");
				return NativeExecutionContextCarrier.forEvaluation(new CloseableIteratorIteration<>(adjacency.iterator()), source);
			}
			// A null table means the parallel route did not run; the fallback scans statements in
			// subject order and opens a target-type probe only in linkage mode.
			Map<GroupKey, long[]> table = tryParallelScan(acceptedPredicates);
			boolean parallel = table != null;
			if (table == null) {
				table = new HashMap<>();
				NativeLmdbQuerySource.CursorCancellation scanCancellation = NativeLmdbQuerySource.captureCursorCancellation();
				try (RecordIterator rows = source.lmdbStatements(StatementOrder.S, -1L, -1L, -1L, -1L, null,
						scanCancellation);
						NativeLmdbQuerySource.NativeProbe targetTypes = linkageMode() ? source.newProbe(scanCancellation) : null) {
					coScan(rows, null, acceptedPredicates, targetTypes, table);
				}
			}
			// Each table entry becomes one row: every group id is decoded lazily with the position
			// mask of its variable, and every aggregate name gets the same count, slot 0 of the
			// entry, as an integer literal. For example, an entry holding [42] binds 42 to each
			// aggregate.
			ArrayList<BindingSet> results = new ArrayList<>(table.size());
			int pollTick = 0;
			for (Map.Entry<GroupKey, long[]> entry : table.entrySet()) {
				pollCancellation(++pollTick);
				QueryBindingSet row = new QueryBindingSet(groupNames.length + aggregateNames.length);
				for (int i = 0; i < groupNames.length; i++) {
					row.addBinding(groupNames[i], source.lazyValue(entry.getKey().ids[i],
							layout.positionMask(groupNames[i])));
				}
				for (String aggregateName : aggregateNames) {
					row.addBinding(aggregateName,
							SimpleValueFactory.getInstance().createLiteral(BigInteger.valueOf(entry.getValue()[0])));
				}
				results.add(row);
			}
			RUNS.incrementAndGet();
			if (parallel) {
				PARALLEL_RUNS.incrementAndGet();
			}
			LmdbNativeExplain.recordExecutionPath(originalExpr, "typeMatrix");
			return NativeExecutionContextCarrier.forEvaluation(new CloseableIteratorIteration<>(results.iterator()), source);
		} catch (IOException e) {
			throw new QueryEvaluationException(e);
		}
	}

	/**
	 * Shares the plan arrays and the value-position snapshot with this instance but passes false
	 * for countPlan.
	 */
	private LmdbNativeTypeMatrix copyForEvaluation(NativeLmdbQuerySource evaluationSource) {
		return new LmdbNativeTypeMatrix(evaluationSource, subjectTypePredicate, objectTypePredicate,
				subjectTypeKeyPosition, groupNames, aggregateNames, predicateFilters, edgePredicateSlot, layout,
				strategy, originalExpr, context, false, valuePositions);
	}

	/**
	 * Synchronized so that concurrent fallbacks compile the generic plan once; when the source
	 * carries a synthetic execution context, that context replaces the planning context before
	 * compiling.
	 */
	private synchronized QueryEvaluationStep genericStep() {
		if (genericStep == null) {
			QueryEvaluationContext evaluationContext = context;
			if (source instanceof SyntheticValueSource synthetic && synthetic.executionContext() != null) {
				evaluationContext = synthetic.executionContext().genericContext(context, strategy);
			}
			final QueryEvaluationContext preparedContext = evaluationContext;
			genericStep = strategy.withValuePositions(valuePositions,
					() -> strategy.genericPrecompile(originalExpr, preparedContext));
		}
		return genericStep;
	}

	/**
	 * Collects the predicate ids accepted by every {@link #predicateFilters} entry, using a single predicate-extent
	 * scan. Returns {@code null} when there are no predicate filters or the accepted set cannot be computed natively.
	 */
	private LongHashSet precomputeAcceptedPredicates(BindingSet bindings) throws IOException {
		if (predicateFilters.length == 0) {
			return null;
		}
		// Asks for distinct values of key position 1, the predicate, so each predicate is visited
		// once rather than once per statement.
		LmdbPrefixRunPlan predicatePlan = source.prefixRunPlan(new int[] { 1 }, -1L, -1L, -1L, -1L);
		if (predicatePlan == null) {
			return null;
		}
		RowState row = new RowState(source, layout, bindings);
		// If the row cannot be initialized from the bindings, the filters cannot be tested
		// natively, and null forces the fallback.
		if (!LmdbNativeAggregateCompiler.initializeRow(row, bindings, source, layout)) {
			return null;
		}
		LongHashSet accepted = new LongHashSet(64);
		try (LmdbPrefixRunCursor cursor = source.prefixRuns(predicatePlan, -1L, -1L, -1L, -1L, false)) {
			if (cursor == null) {
				return null;
			}
			int pollTick = 0;
			while (cursor.next()) {
				pollCancellation(++pollTick);
				long predicateId = cursor.prefixValue(1);
				// The mark and rollback restore the row after each candidate, so a binding left by
				// one predicate never leaks into the next test.
				int mark = row.mark();
				try {
					// A failed bind skips the predicate, and the finally block still rolls the row
					// back.
					if (!row.bind(edgePredicateSlot, predicateId)) {
						continue;
					}
					boolean pass = true;
					for (MaskedFilter filter : predicateFilters) {
						if (!filter.filter.accept(row)) {
							pass = false;
							break;
						}
					}
					if (pass) {
						accepted.add(predicateId);
					}
				} finally {
					row.rollback(mark);
				}
			}
		}
		return accepted;
	}

	/**
	 * Returns rows per source type by walking source-type adjacency runs and merging each
	 * instance's outgoing predicates, or null when the store's layout cannot support this route.
	 * Without outgoing node-predicate runs it tries plane morsels and then a subject-major scan.
	 */
	private List<BindingSet> tryAdjacencyScan(LongHashSet acceptedPredicates,
			LmdbAdjacencyOptimizationTelemetry optimization) throws IOException {
		if (optimization != null) {
			optimization.trackPayloadDecodes();
		}
		long[] predicateCatalog = predicateCatalog();
		if (predicateCatalog == null) {
			return null;
		}
		try (NativeLmdbQuerySource.NativeProbe probe = source.newProbe()) {
			NativeLmdbQuerySource.NodePredicates outgoingPredicates = probe.nodePredicates(true);
			if (outgoingPredicates == null) {
				List<BindingSet> planeMorsels = tryPlaneMorselAdjacencyScan(probe, acceptedPredicates, predicateCatalog, optimization);
				return planeMorsels != null ? planeMorsels
						: trySubjectMajorAdjacencyScan(probe, acceptedPredicates, predicateCatalog);
			}
			NativeLmdbQuerySource.NativeAdjacency sourceTypes = probe.adjacency(subjectTypePredicate, false);
			NativeLmdbQuerySource.NativeAdjacency targetTypes = linkageMode() ? probe.adjacency(objectTypePredicate, true) : null;
			NativeLmdbQuerySource.RunView outgoingRuns = outgoingPredicates;
			// Every run view must be neighbor-ordered, because the walk below relies on equal
			// neighbors being adjacent.
			if (sourceTypes == null || outgoingRuns == null || (linkageMode() && targetTypes == null)
					|| !sourceTypes.runsNeighborOrdered() || !outgoingRuns.runsNeighborOrdered()
					|| (targetTypes != null && !targetTypes.runsNeighborOrdered())) {
				// These adjacencies are not yet owned by the try-with-resources block, so they are
				// closed here before giving up.
				closeAdjacency(sourceTypes);
				closeAdjacency(targetTypes);
				return null;
			}
			// From here the adjacencies and cursors are closed automatically, including on the
			// early return when no key-run cursor is available.
			try (NativeLmdbQuerySource.NativeAdjacency adjacency = sourceTypes;
					NativeLmdbQuerySource.NativeAdjacency adjacency1 = targetTypes;
					NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor typeRoots = sourceTypes.openKeyRunCursor();
					NativeLmdbQuerySource.NativeAdjacency.BoundRunCursor targetTypeRuns = targetTypes == null ? null
							: targetTypes.openBoundRunCursor()) {
				if (typeRoots == null) {
					return null;
				}
				ArrayList<BindingSet> results = new ArrayList<>();
				// The run merge over outgoing predicates is needed only to pair edges with target
				// types, so it is created only in linkage mode.
				RunMerge targetMerge = linkageMode() ? new RunMerge(outgoingRuns) : null;
				int pollTick = 0;
				while (typeRoots.advance()) {
					pollCancellation(++pollTick);
					TYPE_ROOTS_VISITED.incrementAndGet();
					if (optimization != null) {
						optimization.rootsVisited(1L);
						optimization.rootIdDecoded();
						optimization.rootMetadataRead();
					}
					long sourceType = typeRoots.key();
					// A fresh counter map for each source type, released in finally even if
					// accumulation throws.
					LongCountMap counters = new LongCountMap();
					try {
						long runSize = typeRoots.runSize();
						// Runs are neighbor-ordered, so repeated instances are adjacent and counted as one multiplicity.
						for (long offset = 0; offset < runSize;) {
							pollCancellation(++pollTick);
							long instance = typeRoots.neighborAt(offset);
							if (optimization != null) {
								optimization.neighborIdsDecoded(1L);
							}
							long next = offset + 1;
							for (; next < runSize && typeRoots.neighborAt(next) == instance; next++) {
								pollCancellation(++pollTick);
								if (optimization != null) {
									optimization.neighborIdsDecoded(1L);
								}
							}
							long sourceTypeMultiplicity = next - offset;
							if (linkageMode()) {
								accumulateLinkage(instance, sourceTypeMultiplicity, acceptedPredicates,
										outgoingPredicates, null, predicateCatalog, targetTypeRuns, targetMerge, counters);
							} else {
								accumulateUsage(instance, sourceTypeMultiplicity, acceptedPredicates,
										outgoingPredicates, null, predicateCatalog, counters);
							}
							offset = next;
						}
						// Emits this source type's counters as rows before the map is closed.
						emitTypeCounters(results, sourceType, counters);
					} finally {
						counters.close();
					}
				}
				// The source label is recorded only after every type root has been walked
				// successfully.
				if (optimization != null) {
					optimization.source("NODE_PREDICATE_ROOT_SCAN");
				}
				return results;
			}
		}
	}

}
