/*
 * Evaluates a SPARQL GROUP BY with its aggregates over an LMDB-backed slot plan, exposed as a lazy
 * CloseableIteration. The first hasNext calls evaluateAll, which seeds a RowState from the base
 * bindings and offers many candidate strategies to a dispatch loop on a speculative copy: indexed
 * count, prefix runs, root domains, adjacency, leapfrog join, factorized tail, kernel IR, parallel
 * and nested loop. The chosen strategy materializes every group row into a list. If every
 * candidate declines, or an encounter-order fallback is signalled, evaluation reruns sequentially
 * on a fresh row. All stages share one cancellation token, and resources owned by speculative
 * copies are forwarded to the creating iteration so that its close releases them.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.CooperativeCancellation;
import org.eclipse.rdf4j.common.order.StatementOrder;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.MathExpr;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryBindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.query.algebra.evaluation.util.MathUtil;
import org.eclipse.rdf4j.query.explanation.QueryExplanationContext;
import org.eclipse.rdf4j.query.impl.EmptyBindingSet;
import org.eclipse.rdf4j.sail.lmdb.LmdbPrefixRunCursor;
import org.eclipse.rdf4j.sail.lmdb.LmdbPrefixRunPlan;
import org.eclipse.rdf4j.sail.lmdb.LmdbQueryMemoryManager;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelQueryCancelledException;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;
import org.eclipse.rdf4j.sail.lmdb.evaluation.fragment.EffectClass;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pull-based iteration whose rows are all computed in one batch on first demand. After close,
 * hasNext returns false, and the shared cancellation token has been asked to cancel.
 */
@Experimental
final class NativeGroupIteration implements CloseableIteration<BindingSet>, CooperativeCancellation {
	/**
	 * Drawn from a shared sequence by the field initializer, so every instance gets its own
	 * boundary id, including each speculative copy built by withArg.
	 */
	final long diagnosticBoundaryId = NativeAggregateExecutionEvent.nextBoundaryId();

	/**
	 * Set by initialize, from the first seeded row's memory scope, or lazily by resultLedger. Both
	 * assign only while it is null, so whichever runs first decides where materialized results are
	 * charged.
	 */
	private LmdbNativeQueryMemoryScope resultMemoryScope;

	private static final Logger logger = LoggerFactory.getLogger(NativeGroupIteration.class);
	/**
	 * Process-wide statistics shared by every instance. AtomicLong keeps increments exact when
	 * several queries update them at once.
	 */
	static final AtomicLong PRIMITIVE_TUPLE_GROUP_ROWS = new AtomicLong();
	static final AtomicLong PRIMITIVE_COUNT_GROUP_ROWS = new AtomicLong();
	static final AtomicLong ORDERED_GROUP_ROWS = new AtomicLong();
	static final AtomicLong ORDERED_GROUPS = new AtomicLong();
	/**
	 * Updated by tryEvaluateDomainGroups. ELIGIBLE counts shapes that qualify, RUNS counts
	 * completed synopsis or root-cursor evaluations, and UNAVAILABLE counts cases where no
	 * root-domain cursor could be opened.
	 */
	static final AtomicLong ADJACENCY_DOMAIN_GROUP_RUNS = new AtomicLong();
	static final AtomicLong ADJACENCY_DOMAIN_GROUP_ELIGIBLE = new AtomicLong();
	static final AtomicLong ADJACENCY_DOMAIN_GROUP_UNAVAILABLE = new AtomicLong();

	final NativeLmdbQuerySource source;
	/**
	 * Input plan whose rows are grouped. withArg builds a copy over a different input but keeps
	 * every other part of the group configuration.
	 */
	final SlotPlan arg;
	final NativeSlotLayout layout;
	final String[] slotNames;
	/**
	 * Slot indexes forming the group key, in output order. An empty array means one ungrouped
	 * result row, which many methods below treat specially.
	 */
	final int[] groupSlots;
	final AggregateSpec[] aggregates;
	/**
	 * Derived in the constructor from arg, groupSlots and aggregates. When tryCreate returns null,
	 * no indexedCount candidate is offered.
	 */
	final LmdbNativeIndexedCount indexedCount;
	final AggContext aggContext;
	/**
	 * Derived like indexedCount. When null, the termDomain candidate is not offered.
	 */
	final NativeTermDomainPlan termDomain;
	/**
	 * Two distinct-channel setups over the same aggregates. The sequential one is used by the
	 * streaming, ordered, prefix and nested-loop paths, and the all-hash one by the factorized
	 * tail paths.
	 */
	final AggregateDistinctChannels sequentialDistinctChannels;
	final AggregateDistinctChannels hashDistinctChannels;
	final boolean strictCompare;
	/**
	 * Caller bindings seeded into every RowState. Alternatives and the type-matrix candidate are
	 * offered only when it is empty.
	 */
	final BindingSet base;
	/**
	 * Prefix-run configuration. It holds the pattern and run plan, whether runs contribute their
	 * row counts rather than one row each, whether runs are counted per group key, an optional
	 * per-run filter closed after evaluation, a root kind filter for root-domain cursors, and the
	 * minimum run length kept.
	 */
	final PatternPlan prefixPattern;
	final LmdbPrefixRunPlan prefixRunPlan;
	final boolean prefixCountRunRows;
	final boolean prefixDistinctRuns;
	final NativeBooleanFilter prefixRunFilter;
	final LmdbNativeTermKindFilter prefixRootKindFilter;
	final long prefixMinRunCount;
	final LmdbNativeExistsIntersection existsIntersection;
	final LmdbAdjacencyAggregatePlan adjacencyAggregate;
	/**
	 * Not set by any constructor. It is assigned after construction and copied by withArg, so
	 * speculative copies see the same matrix and alternatives.
	 */
	LmdbNativeTypeMatrix typeMatrix;
	List<NativeGroupStep.Alternative> alternatives = List.of();
	final ValueExpr havingCondition;
	final TupleExpr explainTarget;
	/**
	 * Shared with copies made by withArg. forStructuralReducer instead wraps the caller's token in
	 * a new one.
	 */
	final NativeCancellationToken cancellation;
	/**
	 * Read from the current thread by most constructors. It is passed to the dispatch loop's
	 * forcing and fixes the IR tags. When non-null, it also turns on info logging of the candidate
	 * shape and keeps nestedLoop available for opaque aggregates.
	 */
	final String forcedExecutionStrategy;
	final QueryEvaluationContext evaluationContext;

	/**
	 * Lazy result state. resultIterator stays null until the first hasNext has computed all rows,
	 * and next buffers one row between hasNext and next.
	 */
	Iterator<BindingSet> resultIterator;
	BindingSet next;
	/**
	 * Built once by physicalSchema(): group slot names followed by aggregate names.
	 */
	private NativeResultRow.Schema physicalSchema;
	// Closed together with this iteration.
	private List<AutoCloseable> resultResources;

	// Speculative copies forward result-resource ownership to the iteration that created them.
	private NativeGroupIteration resultOwner;

	/**
	 * Counts, across all instances, the cells emitted as lexical-length summaries by
	 * toPhysicalRow.
	 */
	static final AtomicLong LENGTH_SUMMARY_RESULTS = new AtomicLong();

	/**
	 * Volatile so that a hasNext on one thread sees a close made on another. close itself is
	 * synchronized together with ownResultResource.
	 */
	volatile boolean closed;

	/**
	 * Shortest form, with no distinct-run, filter, kind-filter, exists, adjacency or HAVING parts
	 * and a minimum run count of 0. It delegates to the forced-strategy constructor using the
	 * strategy forced on the calling thread.
	 */
	NativeGroupIteration(NativeLmdbQuerySource source, SlotPlan arg, NativeSlotLayout layout, int[] groupSlots,
			AggregateSpec[] aggregates, boolean strictCompare, BindingSet base, PatternPlan prefixPattern,
			LmdbPrefixRunPlan prefixRunPlan, boolean prefixCountRunRows, TupleExpr explainTarget) {
		this(source, arg, layout, groupSlots, aggregates, strictCompare, base, prefixPattern, prefixRunPlan,
				prefixCountRunRows, false, null, null, 0L, null, null, null, explainTarget,
				LmdbNativeEvaluationStrategy.forcedExecutionStrategyForCurrentThread());
	}

	/**
	 * Adds distinct-run counting, a run filter, a minimum run count and an exists intersection. It
	 * still has no root kind filter, adjacency plan or HAVING condition.
	 */
	NativeGroupIteration(NativeLmdbQuerySource source, SlotPlan arg, NativeSlotLayout layout, int[] groupSlots,
			AggregateSpec[] aggregates, boolean strictCompare, BindingSet base, PatternPlan prefixPattern,
			LmdbPrefixRunPlan prefixRunPlan, boolean prefixCountRunRows, boolean prefixDistinctRuns,
			NativeBooleanFilter prefixRunFilter, long prefixMinRunCount,
			LmdbNativeExistsIntersection existsIntersection, TupleExpr explainTarget) {
		this(source, arg, layout, groupSlots, aggregates, strictCompare, base, prefixPattern, prefixRunPlan,
				prefixCountRunRows, prefixDistinctRuns, prefixRunFilter, null, prefixMinRunCount,
				existsIntersection, null, null, explainTarget,
				LmdbNativeEvaluationStrategy.forcedExecutionStrategyForCurrentThread());
	}

	/**
	 * Adds an adjacency aggregate plan and a HAVING condition, and creates a cancellation token
	 * for the source. No root kind filter or evaluation context is set.
	 */
	NativeGroupIteration(NativeLmdbQuerySource source, SlotPlan arg, NativeSlotLayout layout, int[] groupSlots,
			AggregateSpec[] aggregates, boolean strictCompare, BindingSet base, PatternPlan prefixPattern,
			LmdbPrefixRunPlan prefixRunPlan, boolean prefixCountRunRows, boolean prefixDistinctRuns,
			NativeBooleanFilter prefixRunFilter, long prefixMinRunCount,
			LmdbNativeExistsIntersection existsIntersection, LmdbAdjacencyAggregatePlan adjacencyAggregate,
			ValueExpr havingCondition, TupleExpr explainTarget) {
		this(source, arg, layout, groupSlots, aggregates, strictCompare, base, prefixPattern, prefixRunPlan,
				prefixCountRunRows, prefixDistinctRuns, prefixRunFilter, null, prefixMinRunCount,
				existsIntersection, adjacencyAggregate, havingCondition, explainTarget,
				NativeCancellationToken.forSource(source),
				LmdbNativeEvaluationStrategy.forcedExecutionStrategyForCurrentThread(), null);
	}

	/**
	 * Full form without an evaluation context. A fresh cancellation token is created per source.
	 */
	NativeGroupIteration(NativeLmdbQuerySource source, SlotPlan arg, NativeSlotLayout layout, int[] groupSlots,
			AggregateSpec[] aggregates, boolean strictCompare, BindingSet base, PatternPlan prefixPattern,
			LmdbPrefixRunPlan prefixRunPlan, boolean prefixCountRunRows, boolean prefixDistinctRuns,
			NativeBooleanFilter prefixRunFilter, LmdbNativeTermKindFilter prefixRootKindFilter, long prefixMinRunCount,
			LmdbNativeExistsIntersection existsIntersection, LmdbAdjacencyAggregatePlan adjacencyAggregate,
			ValueExpr havingCondition, TupleExpr explainTarget, String forcedExecutionStrategy) {
		this(source, arg, layout, groupSlots, aggregates, strictCompare, base, prefixPattern, prefixRunPlan,
				prefixCountRunRows, prefixDistinctRuns, prefixRunFilter, prefixRootKindFilter, prefixMinRunCount,
				existsIntersection, adjacencyAggregate, havingCondition, explainTarget,
				NativeCancellationToken.forSource(source), forcedExecutionStrategy, null);
	}

	/**
	 * Same as the form above, plus an evaluation context stored for later use.
	 */
	NativeGroupIteration(NativeLmdbQuerySource source, SlotPlan arg, NativeSlotLayout layout, int[] groupSlots,
			AggregateSpec[] aggregates, boolean strictCompare, BindingSet base, PatternPlan prefixPattern,
			LmdbPrefixRunPlan prefixRunPlan, boolean prefixCountRunRows, boolean prefixDistinctRuns,
			NativeBooleanFilter prefixRunFilter, LmdbNativeTermKindFilter prefixRootKindFilter, long prefixMinRunCount,
			LmdbNativeExistsIntersection existsIntersection, LmdbAdjacencyAggregatePlan adjacencyAggregate,
			ValueExpr havingCondition, TupleExpr explainTarget, String forcedExecutionStrategy,
			QueryEvaluationContext evaluationContext) {
		this(source, arg, layout, groupSlots, aggregates, strictCompare, base, prefixPattern, prefixRunPlan,
				prefixCountRunRows, prefixDistinctRuns, prefixRunFilter, prefixRootKindFilter, prefixMinRunCount,
				existsIntersection, adjacencyAggregate, havingCondition, explainTarget,
				NativeCancellationToken.forSource(source), forcedExecutionStrategy, evaluationContext);
	}

	// Reducer over a singleton input with its own cancellation token derived from the given one.
	static NativeGroupIteration forStructuralReducer(NativeLmdbQuerySource source, NativeSlotLayout layout,
			int[] groups, AggregateSpec[] specs, NativeCancellationToken cancellation, TupleExpr target) {
		// Uses strict comparison, empty base bindings, and no prefix, exists, adjacency or HAVING
		// parts. Both the forced strategy and the evaluation context are null, so forcing and
		// forced-shape logging are off.
		return new NativeGroupIteration(source, SlotPlan.singleton(), layout, groups, specs, true,
				EmptyBindingSet.getInstance(), null, null, false, false, null, null, 0L, null, null, null,
				target, new NativeCancellationToken(cancellation), null, null);
	}

	/**
	 * Every constructor path ends here. The helpers derived from arg (indexed count, term domain,
	 * distinct channels, aggregate context) are computed once per instance, so withArg copies
	 * recompute them for their own input.
	 */
	private NativeGroupIteration(NativeLmdbQuerySource source, SlotPlan arg, NativeSlotLayout layout,
			int[] groupSlots, AggregateSpec[] aggregates, boolean strictCompare,
			BindingSet base, PatternPlan prefixPattern, LmdbPrefixRunPlan prefixRunPlan,
			boolean prefixCountRunRows, boolean prefixDistinctRuns,
			NativeBooleanFilter prefixRunFilter, LmdbNativeTermKindFilter prefixRootKindFilter, long prefixMinRunCount,
			LmdbNativeExistsIntersection existsIntersection,
			LmdbAdjacencyAggregatePlan adjacencyAggregate,
			ValueExpr havingCondition, TupleExpr explainTarget, NativeCancellationToken cancellation,
			String forcedExecutionStrategy, QueryEvaluationContext evaluationContext) {
		this.source = source;
		this.arg = arg;
		this.layout = layout;
		this.slotNames = layout.slotNames();
		this.groupSlots = groupSlots;
		this.aggregates = aggregates;
		this.indexedCount = LmdbNativeIndexedCount.tryCreate(arg, groupSlots, aggregates);
		this.aggContext = new AggContext(source, strictCompare);
		this.termDomain = NativeTermDomainPlan.tryCreate(arg, groupSlots, aggregates, explainTarget);
		this.sequentialDistinctChannels = AggregateDistinctChannels.sequential(aggregates);
		this.hashDistinctChannels = AggregateDistinctChannels.allHash(aggregates);
		this.strictCompare = strictCompare;
		this.base = base;
		this.prefixPattern = prefixPattern;
		this.prefixRunPlan = prefixRunPlan;
		this.prefixCountRunRows = prefixCountRunRows;
		this.prefixDistinctRuns = prefixDistinctRuns;
		this.prefixRunFilter = prefixRunFilter;
		this.prefixRootKindFilter = prefixRootKindFilter;
		this.prefixMinRunCount = prefixMinRunCount;
		this.existsIntersection = existsIntersection;
		this.adjacencyAggregate = adjacencyAggregate;
		this.havingCondition = havingCondition;
		this.explainTarget = explainTarget;
		this.cancellation = cancellation;
		this.forcedExecutionStrategy = forcedExecutionStrategy;
		this.evaluationContext = evaluationContext;
	}

	/**
	 * The order of checks matters: closed first, then a pending cancellation, then a buffered row,
	 * and only then the one-time evaluateAll. A cancellation raised during evaluation goes through
	 * finishCancellation, which closes the iteration before deciding whether to rethrow.
	 */
	@Override
	public boolean hasNext() {
		if (closed) {
			return false;
		}
		// Polling before anything else stops a cancelled query even when a row is already
		// buffered.
		KernelQueryCancelledException cancellationSignal = cancellation.pollCancellation();
		if (cancellationSignal != null) {
			return finishCancellation(cancellationSignal);
		}
		// Repeated hasNext calls without next keep returning true for the same buffered row.
		if (next != null) {
			return true;
		}
		// Evaluation runs at most once. The whole result list is built before the first row is
		// handed out.
		if (resultIterator == null) {
			try {
				resultIterator = evaluateAll().iterator();
			} catch (KernelQueryCancelledException cancelled) {
				return finishCancellation(cancelled);
			}
		}
		if (resultIterator.hasNext()) {
			next = resultIterator.next();
			return true;
		}
		return false;
	}

	/**
	 * Closes first, so owned resources are released. It then rethrows only if the cancellation was
	 * not owned by this token or carries suppressed close failures. A clean, self-requested
	 * cancellation just ends the iteration with false.
	 */
	private boolean finishCancellation(KernelQueryCancelledException cancelled) {
		close();
		if (cancellation.unownedCancellation(cancelled) || cancelled.getSuppressed().length != 0) {
			KernelRuntime.rethrowCloseFailure(cancelled);
		}
		return false;
	}

	/**
	 * Goes through hasNext, so a call with no prior hasNext still triggers evaluation. Clearing
	 * the buffer makes the following hasNext pull a fresh row.
	 */
	@Override
	public BindingSet next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		BindingSet result = next;
		next = null;
		return result;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Marks the iteration closed, cancels the shared token (which also reaches speculative copies
	 * using it), drops buffered state and closes each owned resource. Failures are accumulated
	 * through closeResource so that one failing close does not skip the rest, and the combined
	 * failure is thrown at the end. A second call finds resultResources null and closes nothing
	 * again.
	 */
	@Override
	public synchronized void close() {
		closed = true;
		cancellation.requestCancellation();
		next = null;
		resultIterator = null;
		Throwable failure = null;
		if (resultResources != null) {
			for (AutoCloseable resource : resultResources) {
				failure = KernelRuntime.closeResource(resource, failure);
			}
			resultResources = null;
		}
		if (failure != null) {
			NativeContextClosingIteration.throwFailure(failure);
		}
	}

	/**
	 * Registers a resource to be closed with this iteration. A copy made by withArg passes it to
	 * its owner, so the resource lives as long as the iteration the caller holds.
	 */
	synchronized void ownResultResource(AutoCloseable resource) {
		if (resultOwner != null) {
			resultOwner.ownResultResource(resource);
			return;
		}
		// Once closed, the resource is closed at once and any close failure is thrown.
		// cancellation.check then runs against the token that close already cancelled.
		if (closed) {
			Throwable failure = KernelRuntime.closeResource(resource, null);
			if (failure != null) {
				NativeContextClosingIteration.throwFailure(failure);
			}
			cancellation.check();
		}
		if (resultResources == null) {
			resultResources = new ArrayList<>();
		}
		resultResources.add(resource);
	}

	// Lazily picks the memory scope that retains materialized results: the synthetic source's
	// execution context when there is one, otherwise a fresh scope.
	LmdbQueryMemoryManager.QueryLedger resultLedger() {
		// The instanceof pattern binds synthetic only on the true branch. The ledger is requested
		// on every call against the shared hash-join query memory.
		if (resultMemoryScope == null) {
			resultMemoryScope = source instanceof SyntheticValueSource synthetic
					? synthetic.executionContext().memoryScope()
					: new LmdbNativeQueryMemoryScope();
		}
		return resultMemoryScope.ledger(LmdbNativeHashJoin.queryMemory());
	}

	/**
	 * Every materializing strategy collects rows through this builder, which ties them to this
	 * iteration and charges them to the result ledger.
	 */
	NativeReplayBindingList.Builder collectResults() {
		return new NativeReplayBindingList.Builder(this, resultLedger());
	}

	/**
	 * Returns false once closed, so callers can tell that there was nothing to cancel. Otherwise
	 * it cancels the shared token, which the running strategy sees at its next check or poll.
	 */
	@Override
	public boolean requestCancellation() {
		if (closed) {
			return false;
		}
		cancellation.requestCancellation();
		return true;
	}

	/**
	 * Wraps evaluation in a cancellation scope and two telemetry spans. complete is reached only
	 * on success, so an exception closes the spans without marking them complete.
	 */
	List<BindingSet> evaluateAll() {
		try (NativeCancellationToken.Scope cancellationScope = cancellation.enter();
				NativeExecutionPhaseEvent.Span phase = NativeExecutionPhaseEvent.start("group", cancellation);
				NativeExecutionPhaseEvent.InputScope inputPhases = NativeExecutionPhaseEvent.inputScope(cancellation)) {
			List<BindingSet> results = evaluateAllUnmeasured();
			inputPhases.complete();
			phase.complete();
			return results;
		}
	}

	/**
	 * When the base bindings cannot be seeded, the path is recorded as emptySeed and the run
	 * filter is closed here, because the finally below is never reached. noInputResult then gives
	 * one row for an ungrouped query and none for a grouped one.
	 */
	private List<BindingSet> evaluateAllUnmeasured() {
		cancellation.check();
		RowState row = new RowState(source, layout, base, explainTarget, cancellation);
		if (!initialize(row)) {
			LmdbNativeExplain.recordExecutionPath(explainTarget, "emptySeed");
			if (prefixRunFilter != null) {
				prefixRunFilter.close();
			}
			return noInputResult();
		}
		// May be null. Every later use of row.runtimePlan is guarded.
		row.runtimePlan = LmdbNativeExplain.recordRuntimeEntryPlan(explainTarget, arg, layout,
				row.boundMask());
		LmdbNativeExplain.addRuntimeMetric(explainTarget, "nativeInvocationsActual", 1L);
		// A fused-SIP session already attached to this thread is reused. Only a session created
		// here is closed in the finally, so a nested group evaluation shares its caller's session.
		LmdbFusedSipFactorizedRuntime.Session inherited = LmdbFusedSipFactorizedRuntime.currentOrNull();
		boolean ownsSession = inherited == null;
		LmdbFusedSipFactorizedRuntime.Session session = ownsSession
				? LmdbFusedSipFactorizedRuntime.create(System.identityHashCode(arg),
						row.runtimePlan != null)
				: inherited;
		// Set only after the result exists and a final cancellation check passed. A failed or
		// cancelled run still reports telemetry but does not complete the runtime plan.
		boolean completed = false;
		try (LmdbFusedSipFactorizedRuntime.Scope ignored = LmdbFusedSipFactorizedRuntime.attach(session)) {
			List<BindingSet> result = evaluateInitialized(row);
			cancellation.check();
			session.recordMaterializationBoundary(result.size());
			completed = true;
			return result;
		} finally {
			// Nested finally blocks make sure the run filter is closed and an owned session
			// released even when telemetry or plan completion throws.
			try {
				if (row.runtimePlan != null) {
					row.runtimePlan.fusedTelemetry(session.telemetry());
				}
				if (completed) {
					row.completeRuntimePlan();
				}
			} finally {
				try {
					if (prefixRunFilter != null) {
						prefixRunFilter.close();
					}
				} finally {
					if (ownsSession) {
						session.close();
					}
				}
			}
		}
	}

	/**
	 * Gates parallel kernel IR proposals, the replay-safe candidate set, budget refusals in the
	 * dispatch loop and the label shown at the decision point.
	 */
	private boolean requiresSerialDispatch() {
		// Computed values, full-row DISTINCT or replay-unsafe input need one serial evaluator.
		return containsSerialComputedValueCopy(arg) || AggregateSpec.anyFullRowDistinct(aggregates)
				|| !SlotPlan.encounterOrderReplaySafe(arg);
	}

	boolean requiresOpaqueEncounterOrder() {
		// Opaque collectors are not mergeable; their callbacks must see the exact logical input sequence.
		for (AggregateSpec aggregate : aggregates) {
			if (aggregate.reducer.mergeLaw == NativeReducerCapabilities.MergeLaw.OPAQUE) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs arbitration directly on this iteration with direct metrics and the current arg as the
	 * original input. Unlike evaluateInitialized, it uses no speculative copy, filter lease or
	 * fallback handling.
	 */
	void explainStrategies(RowState row) {
		evaluateArbitrated(row, LmdbNativeAttemptMetrics.direct(), arg);
	}

	/**
	 * Label for the dispatch loop. The longer text appears only when serial dispatch is required.
	 */
	String decisionPoint() {
		return requiresSerialDispatch() ? "GROUP BY dispatch (Computed values, full-row DISTINCT or encounter order require one serial value authority)"
				: "GROUP BY dispatch";
	}

	// Runs the arbitrated strategies on a speculative copy that borrows the input filters, and
	// falls back to sequential evaluation when every candidate declines.
	private List<BindingSet> evaluateInitialized(RowState row) {
		// The lease is finished in exactly one way per outcome: commit when a candidate produced
		// rows, discard before any sequential retry, and abort with the failure when evaluation
		// throws.
		NativeFilterLease filterLease = new NativeFilterLease();
		// The copy forwards its result resources to this iteration, so rows it materializes are
		// released when this iteration closes.
		NativeGroupIteration speculative = withArg(filterLease.borrow(arg));
		LmdbNativeAttemptMetrics metrics = LmdbNativeAttemptMetrics.root(explainTarget);
		try {
			List<BindingSet> results = speculative.evaluateArbitrated(row, metrics, arg);
			cancellation.check();
			// Null means every offered candidate declined. Opaque aggregates then retry with
			// encounter order required and the CUSTOM_AGGREGATE_ORDER reason, and other aggregates
			// retry through the plain fallback without that requirement.
			if (results == null) {
				filterLease.discard();
				return requiresOpaqueEncounterOrder()
						? evaluateSequentialFallback(row,
								EncounterOrderFallback.Reason.CUSTOM_AGGREGATE_ORDER)
						: evaluateSequentialFallback(row);
			}
			// Metrics reach the parent only on this success path. Both fallback paths build their
			// own root metrics.
			filterLease.commit();
			metrics.commitToParent();
			return results;
		} catch (EncounterOrderFallback fallback) {
			filterLease.discard();
			// A real failure carried by the fallback signal wins over the fallback itself.
			throwRealFailureSuppressedBy(fallback);
			return evaluateSequentialFallback(row, fallback.reason);
		} catch (RuntimeException | Error failure) {
			filterLease.abort(failure);
			throw failure;
		}
	}

	// True if any extension in the plan tree copies a computed or semantic value.
	static boolean containsComputedValueCopy(SlotPlan plan) {
		// Recurses through extension, filter, join, left join, multi-join, union and minus nodes.
		// Any other node, patterns included, counts as having no copy. An extension checks its own
		// copies before its input.
		if (plan instanceof ExtensionPlan) {
			for (CopyBinding copy : ((ExtensionPlan) plan).copies) {
				if (copy.computedValue != null || copy.semanticValue != null) {
					return true;
				}
			}
			return containsComputedValueCopy(((ExtensionPlan) plan).arg);
		} else if (plan instanceof FilterPlan) {
			return containsComputedValueCopy(((FilterPlan) plan).arg);
		} else if (plan instanceof LeftJoinPlan) {
			return containsComputedValueCopy(((LeftJoinPlan) plan).left)
					|| containsComputedValueCopy(((LeftJoinPlan) plan).right);
		} else if (plan instanceof JoinPlan) {
			return containsComputedValueCopy(((JoinPlan) plan).left)
					|| containsComputedValueCopy(((JoinPlan) plan).right);
		} else if (plan instanceof MultiJoinPlan) {
			for (SlotPlan child : ((MultiJoinPlan) plan).children) {
				if (containsComputedValueCopy(child)) {
					return true;
				}
			}
			return false;
		} else if (plan instanceof UnionPlan) {
			return containsComputedValueCopy(((UnionPlan) plan).left)
					|| containsComputedValueCopy(((UnionPlan) plan).right);
		} else if (plan instanceof MinusPlan) {
			return containsComputedValueCopy(((MinusPlan) plan).left)
					|| containsComputedValueCopy(((MinusPlan) plan).right);
		}
		return false;
	}

	// Like containsComputedValueCopy, but tolerates replay-safe, worker-bindable scalars whose
	// effect is pure or query-stable.
	static boolean containsSerialComputedValueCopy(SlotPlan plan) {
		if (plan instanceof ExtensionPlan) {
			for (CopyBinding copy : ((ExtensionPlan) plan).copies) {
				if (copy.semanticValue != null) {
					return true;
				}
				// A computed copy is tolerated only if it has a scalar plan, the copy is replay
				// safe, the scalar is worker bindable, and its effect is PURE or QUERY_STABLE. A
				// semantic-value copy always forces serial dispatch.
				if (copy.computedValue != null) {
					NativeScalarPlan scalarPlan = copy.computedValue.scalarPlan();
					// && binds tighter than ||, so the last clause reads as "the effect is neither
					// PURE nor QUERY_STABLE".
					if (scalarPlan == null || !copy.encounterOrderReplaySafe
							|| !scalarPlan.workerBindable()
							|| scalarPlan.effect() != EffectClass.PURE
									&& scalarPlan.effect() != EffectClass.QUERY_STABLE) {
						return true;
					}
				}
			}
			return containsSerialComputedValueCopy(((ExtensionPlan) plan).arg);
		} else if (plan instanceof FilterPlan) {
			return containsSerialComputedValueCopy(((FilterPlan) plan).arg);
		} else if (plan instanceof LeftJoinPlan) {
			return containsSerialComputedValueCopy(((LeftJoinPlan) plan).left)
					|| containsSerialComputedValueCopy(((LeftJoinPlan) plan).right);
		} else if (plan instanceof JoinPlan) {
			return containsSerialComputedValueCopy(((JoinPlan) plan).left)
					|| containsSerialComputedValueCopy(((JoinPlan) plan).right);
		} else if (plan instanceof MultiJoinPlan) {
			for (SlotPlan child : ((MultiJoinPlan) plan).children) {
				if (containsSerialComputedValueCopy(child)) {
					return true;
				}
			}
			return false;
		} else if (plan instanceof UnionPlan) {
			return containsSerialComputedValueCopy(((UnionPlan) plan).left)
					|| containsSerialComputedValueCopy(((UnionPlan) plan).right);
		} else if (plan instanceof MinusPlan) {
			return containsSerialComputedValueCopy(((MinusPlan) plan).left)
					|| containsSerialComputedValueCopy(((MinusPlan) plan).right);
		}
		return false;
	}

	/**
	 * Prices the leapfrog join plus one group update per output row. The group count is 1 for an
	 * ungrouped query and NaN (unknown) otherwise. Without a leapfrog quote, it falls back to a
	 * set-at-a-time interpreted-row estimate over arg.
	 */
	private LmdbNativeCostQuote wcojQuote(RowState row) {
		double groups = groupSlots.length == 0 ? 1d : Double.NaN;
		LmdbNativeLeapfrogQuote.Quote quote = LmdbNativeLeapfrogQuote.quote(
				LmdbNativeLeapfrogJoin.shape(arg, row.boundMask()), row, row.boundMask());
		if (quote != null) {
			return LmdbNativeCostQuote.streaming(quote.vector().plus(
					LmdbNativeCostVectors.perRow(LmdbNativeCostVector.Feature.GROUP_UPDATE,
							quote.rows())), groups);
		}
		return LmdbNativeCostQuote.streaming(
				LmdbNativeCostVectors.setAtATime(arg, row, row.boundMask(),
						LmdbNativeCostVector.Feature.INTERPRETED_ROW).plus(
						LmdbNativeCostVectors.perRow(LmdbNativeCostVector.Feature.GROUP_UPDATE,
								LmdbNativeWork.rowsOut(arg, row, row.boundMask()))),
				groups);
	}

	// Worst-case-optimal join + counting aggregate: streams the leapfrog output straight into
	// the group accumulators. Null declines to contenders.
	private List<BindingSet> evaluateWcoj(RowState row) {
		RowCursor cursor;
		try {
			cursor = LmdbNativeLeapfrogJoin.tryOpen(arg, row);
		} catch (IOException e) {
			throw new QueryEvaluationException(e);
		}
		// No cursor means the leapfrog join cannot serve this input, and null declines.
		if (cursor == null) {
			return null;
		}
		LmdbNativeAttemptMetrics metrics = LmdbNativeAttemptMetrics.root(explainTarget);
		try (NativeGroupTable table = NativeGroupTable.create(groupSlots, aggregates, aggContext,
				sequentialDistinctChannels, true, true)) {
			// A factorized cursor reports how many logical rows each physical row stands for, and
			// other cursors count one. A row with multiplicity 3 therefore adds 3 to each count.
			final boolean surfacesMultiplicity = cursor instanceof FactorizedRowCursor;
			try (RowCursor input = cursor) {
				int probeTick = 0;
				while (row.advance(cursor)) {
					// The deadline is polled with a running tick on every row.
					LmdbNativeProbeDeadline.poll(++probeTick);
					table.add(row, surfacesMultiplicity ? ((FactorizedRowCursor) cursor).multiplicity() : 1L);
				}
			} catch (IOException e) {
				throw new QueryEvaluationException(e);
			}
			List<BindingSet> results = table.results(this, metrics);
			metrics.deferStrategy(explainTarget, "wcoj");
			metrics.commitToParent();
			return results;
		}
	}

	// Same group configuration over a different input; shares cancellation and result ownership.
	private NativeGroupIteration withArg(SlotPlan attemptArg) {
		NativeGroupIteration iteration = new NativeGroupIteration(source, attemptArg, layout, groupSlots,
				aggregates, strictCompare, base, prefixPattern, prefixRunPlan, prefixCountRunRows,
				prefixDistinctRuns, prefixRunFilter, prefixRootKindFilter, prefixMinRunCount,
				existsIntersection, adjacencyAggregate, havingCondition, explainTarget, cancellation,
				forcedExecutionStrategy, evaluationContext);
		// typeMatrix and alternatives are set after construction, so they are copied explicitly.
		// resultOwner always points to the first creator, so a copy of a copy still forwards
		// resources to the iteration the caller holds.
		iteration.typeMatrix = typeMatrix;
		iteration.alternatives = alternatives;
		iteration.resultOwner = resultOwner == null ? this : resultOwner;
		return iteration;
	}

	// Rethrows the real failure carried by a fallback signal, if any.
	static void throwRealFailureSuppressedBy(EncounterOrderFallback fallback) {
		Throwable realFailure = EncounterOrderFallback.realFailure(fallback);
		// Errors and runtime exceptions are rethrown unchanged, and any other throwable is wrapped
		// in QueryEvaluationException. A null real failure returns normally, so the caller goes on
		// to the sequential fallback.
		if (realFailure instanceof Error) {
			throw (Error) realFailure;
		} else if (realFailure instanceof RuntimeException) {
			throw (RuntimeException) realFailure;
		} else if (realFailure != null) {
			throw new QueryEvaluationException(realFailure);
		}
	}

	// Offers every applicable GROUP BY strategy for this row to the arbiter.
	void offerCandidates(RowState row, LmdbNativeAttemptMetrics metrics, SlotPlan originalArg,
			LmdbNativeCandidateOffers<List<BindingSet>> arbiter) throws IOException {
		// replaySafe requires both that no serial authority is needed and that arg can replay
		// encounter order. Most candidates below depend on it.
		boolean singleAuthority = requiresSerialDispatch();
		boolean replaySafe = !singleAuthority && SlotPlan.encounterOrderReplaySafe(arg);
		boolean opaque = requiresOpaqueEncounterOrder();
		// Planned only for replay-safe input with no opaque aggregate. A specialized plan becomes
		// the orderedDistinctGroups candidate, and its presence also limits fixed kernel contexts.
		NativeAggregateDistinctPlan orderedDistinct = replaySafe && !opaque
				? LmdbNativeOrderPlanner.aggregate(arg, groupSlots, aggregates, row)
				: null;
		// Candidate join shapes for the factorized tail evaluator.
		MultiJoinPlan directMultiJoin = replaySafe && arg instanceof MultiJoinPlan
				&& ((MultiJoinPlan) arg).children.length >= 2 ? (MultiJoinPlan) arg : null;
		// If arg is not already a multi-join of two or more children, the code first tries to
		// reshape an OPTIONAL over a bag join and then to peel trailing patterns off a left-deep
		// join.
		if (replaySafe && directMultiJoin == null && arg instanceof LeftJoinPlan) {
			directMultiJoin = reshapeLeftJoinForFactorization((LeftJoinPlan) arg);
		}
		if (replaySafe && directMultiJoin == null) {
			directMultiJoin = peelTrailingPatterns(arg);
		}
		// typeMatrixIr means kernel lowering recognizes a type-matrix aggregate, given any
		// recognized HAVING. typeMatrixOwned also needs a matrix and empty base bindings; when it
		// holds, most other candidates are withheld and the matrix becomes the terminal fallback.
		boolean typeMatrixIr = LmdbNativeKernelLowering.typeMatrixAggregate(arg, groupSlots, aggregates,
				LmdbNativeKernelLowering.recognizeHaving(havingCondition, aggregates));
		boolean typeMatrixOwned = typeMatrixIr && typeMatrix != null && base.isEmpty();
		// Work is estimated when a matrix exists and either the base is empty or the IR recognizes
		// the shape. Otherwise it is UNKNOWN.
		LmdbNativeWork typeMatrixWork = typeMatrix != null && (base.isEmpty() || typeMatrixIr)
				? typeMatrix.estimateWork()
				: LmdbNativeWork.UNKNOWN;
		if (typeMatrixOwned) {
			directMultiJoin = null;
		}
		// The parallel plan is the multi-join itself, or a single pattern wrapped as a one-child
		// multi-join with no filters. Other shapes, non-replay-safe input and type-matrix
		// ownership give null.
		MultiJoinPlan parallelPlan = !typeMatrixOwned && replaySafe && arg instanceof MultiJoinPlan
				&& ((MultiJoinPlan) arg).children.length >= 1
				? (MultiJoinPlan) arg
				: !typeMatrixOwned && replaySafe && arg instanceof PatternPlan
						? new MultiJoinPlan(new SlotPlan[] { arg }, new MaskedFilter[0])
						: null;
		// A factorized tail is selected only when a multi-join shape was found above.
		FactorizedTail.Selection factorizedSelection = directMultiJoin == null ? null
				: FactorizedTail.select(directMultiJoin, row, groupSlots, aggregates, metrics.child());
		FactorizedTail factorized = factorizedSelection == null ? null : factorizedSelection.tail;
		MultiJoinPlan factorizedPlan = directMultiJoin;
		// Prepared before any proposal is built, except during strategy preview, where the
		// evaluation path records a runtime condition instead.
		if (existsIntersection != null && !LmdbNativeStrategyPreview.active()) {
			existsIntersection.prepare(source, row);
		}
		// The count is prepared once, outside the lazy offer, so the work estimate, physical plan
		// and execution share one preparation. At run time a null count declines; otherwise every
		// aggregate's count is set to it and one ungrouped row is returned. A count of 0 passes
		// sawRow false, which still yields COUNT 0.
		if (indexedCount != null) {
			LmdbNativeIndexedCount.PreparedCount preparedCount = indexedCount.prepare(row);
			LmdbNativeWork indexedCountWork = indexedCount.estimateWork(row, preparedCount);
			arbiter.offer(() -> {
				LmdbNativeStrategyProposal<List<BindingSet>> proposal = estimatedProposal(() -> {
					Long count = indexedCount.count(row, preparedCount);
					if (count == null) {
						return null;
					}
					AggState state = new AggState(aggregates, 16, aggContext,
							sequentialDistinctChannels);
					Arrays.fill(state.counts, count.longValue());
					if (row.runtimePlan != null) {
						row.runtimePlan.activate("indexedCount", new SlotPlan[0]);
					}
					metrics.deferStrategy(explainTarget, "indexedCount");
					return List.of(toBindingSet(null, state, count.longValue() > 0L));
				}, "indexedCount", indexedCountWork);
				// Marks the listed strategy tags as dominated by this proposal.
				proposal = proposal.withDominates(Set.of("nestedLoop", "prefixRunGroups",
						"irAggregate", "irAggregateInterpreted",
						"irAggregateParallel", "irAggregateParallelInterpreted",
						"parallelAggregation"));
				proposal = proposal.withOptionalAggregatePhysicalPlan(
						indexedCount.physicalPlan(preparedCount));
				// A cold anchor is attached only when the prepared count supplies one.
				NativeAggregatePhysicalPlan.ColdAnchor coldAnchor =
						indexedCount.coldAnchor(preparedCount);
				return coldAnchor == null ? proposal : proposal.withColdAnchor(coldAnchor);
			});
		}
		// Each alternative is prepared lazily inside its offer. When preparation yields null, work
		// falls back to the unprepared step's estimate, or to UNKNOWN for a step that is not a
		// physical alternative.
		for (NativeGroupStep.Alternative alternative : alternatives) {
			// Alternatives are raced only when there is no caller binding row.
			if (base.isEmpty()) {
				arbiter.offer(() -> {
					QueryEvaluationStep step = alternative.step();
					NativeAggregateAlternative.Prepared prepared = step instanceof NativeAggregateAlternative
							? ((NativeAggregateAlternative) step).prepare(row)
							: null;
					LmdbNativeWork work;
					if (prepared != null) {
						work = prepared.estimateWork();
					} else {
						QueryEvaluationStep fallbackStep = alternative.step();
						work = fallbackStep instanceof NativeAggregateAlternative
								? ((NativeAggregateAlternative) fallbackStep).estimateWork(source)
								: LmdbNativeWork.UNKNOWN;
					}
					LmdbNativeStrategyProposal<List<BindingSet>> proposal = estimatedProposal(
							() -> evaluateAlternative(alternative, prepared, row),
							alternative.tag(), work);
					// Only a prepared alternative carries a physical plan with its retention.
					return prepared == null ? proposal : proposal.withAggregatePhysicalPlan(
							new NativeAggregatePhysicalPlan(arg, prepared.retention(), prepared));
				});
			}
		}
		// Priced by the term domain's own work estimate for the current bound mask.
		if (termDomain != null) {
			arbiter.offer(() -> estimatedProposal(() -> evaluateTermDomain(row, metrics),
					"termDomain",
					termDomain.estimateWork(row, row.boundMask())));
		}
		// The adjacency candidate needs a plan that handles this row and a source whose index
		// profile allows adjacency. A handled row without adjacency is recorded as a decline with
		// its reason instead of being offered.
		NativeLmdbQuerySource.IndexAccessProfile adjacencyProfile =
				adjacencyAggregate != null && adjacencyAggregate.handles(row)
						? row.source.indexAccessProfile() : null;
		if (adjacencyProfile != null && !adjacencyProfile.adjacencyPossible()) {
			LmdbNativeAttemptMetrics.recordDecline(explainTarget, "adjacencyAggregate",
					"The adjacency index is not serving this source; the metadata path would fall back to scans");
		}
		if (adjacencyProfile != null && adjacencyProfile.adjacencyPossible()) {
			// Its quote scales the scanned-row cost by 1.15 and charges one group update per 16
			// output rows. It also dominates prefix runs, nested loop and ordered single-pattern
			// grouping.
			arbiter.offer(() -> estimatedProposal(() -> {
				List<BindingSet> result = adjacencyAggregate.evaluate(this, row);
				if (result != null) {
					metrics.deferStrategy(explainTarget, "adjacencyAggregate");
				}
				return result;
			}, "adjacencyAggregate", adjacencyAggregate.estimateWork(row))
					.withAggregatePhysicalPlan(new NativeAggregatePhysicalPlan(arg,
							NativeAggregatePhysicalPlan.Retention.STREAMING, adjacencyAggregate))
					.withCostQuote(LmdbNativeCostQuote.streaming(
							LmdbNativeCostVectors.plan(arg, row, row.boundMask(),
									LmdbNativeCostVector.Feature.SCANNED_ROW).plus(
											LmdbNativeCostVectors.perRow(
													LmdbNativeCostVector.Feature.GROUP_UPDATE,
													LmdbNativeWork.rowsOut(arg, row,
															row.boundMask()) / 16d))
									.scale(1.15),
							groupSlots.length == 0 ? 1d : Double.NaN))
					.withDominates(Set.of("prefixRunGroups", "nestedLoop", "orderedSinglePatternGroups")));
		}
		// Offered only with no caller bindings. When the matrix owns evaluation, it is also
		// installed below as the terminal fallback.
		if (typeMatrix != null && base.isEmpty()) {
			arbiter.offer(
					() -> estimatedProposal(this::evaluateTypeMatrixFallback, "typeMatrix",
							typeMatrixWork));
		}
		// A null result declines, and only a non-null result records the execution path.
		if (existsIntersection != null) {
			arbiter.offer(() -> estimatedProposal(() -> {
				List<BindingSet> result = existsIntersection.evaluate(source, row);
				if (result != null) {
					LmdbNativeExplain.recordExecutionPath(explainTarget, "existsIntersection");
				}
				return result;
			}, "existsIntersection", arg.estimateWork(row, row.boundMask()))
					.withPlanningWork(LmdbNativeWork.planning(arg, row, row.boundMask())));
		}
		// Quoted as the pattern's scan cost plus group updates: a single update for an ungrouped
		// query, otherwise one per 16 estimated pattern rows.
		if (prefixRunHandlesRow(row)) {
			arbiter.offer(() -> estimatedProposal(() -> {
				List<BindingSet> result = evaluatePrefixRuns(row);
				if (result != null) {
					metrics.deferStrategy(explainTarget, "prefixRunGroups");
				}
				return result;
			}, "prefixRunGroups", prefixPattern.estimateWork(row, row.boundMask()))
					.withCostQuote(LmdbNativeCostQuote.streaming(
							LmdbNativeCostVectors.pattern(prefixPattern, row, row.boundMask()).plus(
									LmdbNativeCostVectors.perRow(LmdbNativeCostVector.Feature.GROUP_UPDATE,
											groupSlots.length == 0 ? 1d
													: LmdbNativeCostVectors.rows(prefixPattern, row,
															row.boundMask()) / 16d)),
							groupSlots.length == 0 ? 1d : Double.NaN))
					.withDominates(Set.of("nestedLoop", "orderedSinglePatternGroups")));
		}
		// An encounter-ordered plan is sought only when the type matrix does not own evaluation
		// and reordered grouping is not allowed. When such a plan exists, the ordered-distinct
		// candidate is not offered.
		NativeGroupResultCursor.GroupingPlan encounterOrdered = !typeMatrixOwned
				&& !NativeGroupResultCursor.allowsReorderedGrouping(this)
				? NativeGroupResultCursor.orderedPlan(this, row)
				: null;
		if (encounterOrdered != null) {
			arbiter.offer(() -> estimatedProposal(() -> {
				// For a synthetic source, its execution context is passed as owner of the opened
				// ordered plan.
				NativeLmdbQuerySource querySource = source;
				NativeExecutionContext owner = querySource instanceof SyntheticValueSource
						? ((SyntheticValueSource) querySource).executionContext() : null;
				try (NativeReplayBindingList.Builder results = collectResults()) {
					results.drain(encounterOrdered.open(this, owner));
					metrics.deferStrategy(explainTarget, encounterOrdered.tag());
					return results.finish();
				}
			},
					encounterOrdered.tag(),
					encounterOrdered.input().estimateWork(row, row.boundMask()))
					.withAggregatePhysicalPlan(NativeAggregatePhysicalPlan.typed(encounterOrdered, this)));
		} else if (!typeMatrixOwned && orderedDistinct != null && orderedDistinct.specialized()) {
			// Offered only for a specialized ordered plan. It runs with an ordered AggContext and
			// activates the runtime plan on the ordered input.
			arbiter.offer(() -> estimatedProposal(() -> {
				if (row.runtimePlan != null) {
					row.runtimePlan.activate("orderedDistinctGroups", new SlotPlan[] { orderedDistinct.arg });
				}
				List<BindingSet> result = evaluateOrderedDistinct(row, orderedDistinct,
						new AggContext(source, strictCompare, true), metrics);
				metrics.deferStrategy(explainTarget, "orderedDistinctGroups");
				return result;
			}, "orderedDistinctGroups",
					orderedDistinct.arg.estimateWork(row, row.boundMask()))
					.withPlanningWork(LmdbNativeWork.planning(orderedDistinct.arg, row, row.boundMask()))
					.withCostQuote(sequentialQuote(orderedDistinct.arg, row)));
		}
		// Offered for weighted wildcard-predicate shapes; its cost quote falls back to the
		// sequential quote when no batch vector exists.
		if (!typeMatrixOwned
				&& LmdbWildcardPredicateBatch.weightedAggregateCandidate(arg, aggregates)) {
			arbiter.offer(() -> estimatedProposal(
					() -> evaluateWildcardWeighted(row, new AggContext(source, strictCompare, true), metrics),
					"wildcardPredicateReduced",
					LmdbWildcardPredicateBatch.estimateWeightedAggregateWork(arg, row, groupSlots,
							aggregates)).withCostQuote(wildcardWeightedQuote(arg, row)));
		}
		// Work is left UNKNOWN, and the cost quote carries the estimate.
		if (!typeMatrixOwned && wcojHandlesRow(row)) {
			arbiter.offer(() -> estimatedProposal(() -> evaluateWcoj(row), "wcoj",
					LmdbNativeWork.UNKNOWN)
					.withCostQuote(wcojQuote(row)));
		}
		// At most one serial packed f-tree form is offered, chosen by input shape. The parallel
		// proposal is offered either way and may return no proposal.
		if (!typeMatrixOwned && LmdbNativePackedFtree.enabled()) {
			// Serial packed f-tree aggregate, over a MultiJoinPlan or a factorizable input.
			if (arg instanceof MultiJoinPlan) {
				MultiJoinPlan packedPlan = (MultiJoinPlan) arg;
				arbiter.offer(() -> estimatedProposal(() -> LmdbNativePackedFtree.tryEvaluateAggregateSerial(packedPlan,
						row, groupSlots, aggregates, this, explainTarget),
						"packedFtreeAggregate(serial)",
						LmdbNativePackedFtree.estimateAggregateWork(packedPlan, row, groupSlots, aggregates))
						.withCostQuote(LmdbNativePackedFtree.aggregateQuote(packedPlan, row, groupSlots, aggregates)));
			} else if (LmdbNativeFactorAlgebra.candidate(arg)) {
				arbiter.offer(() -> estimatedProposal(() -> LmdbNativePackedFtree.tryEvaluateAggregateSerial(arg,
						row, groupSlots, aggregates, this, explainTarget),
						"packedFtreeAggregate(serial)",
						LmdbNativePackedFtree.estimateAggregateWork(arg, row, groupSlots, aggregates))
						.withCostQuote(LmdbNativeCostQuote.streaming(
								LmdbNativeCostVectors.plan(arg, row, row.boundMask(),
										LmdbNativeCostVector.Feature.GENERATED_ROW).plus(
												LmdbNativeCostVectors.perRow(
														LmdbNativeCostVector.Feature.GROUP_UPDATE,
														LmdbNativeWork.rowsOut(arg, row, row.boundMask()),
														row)),
								groupSlots.length == 0 ? 1d : Double.NaN)));
			}
			// The parallel sibling; it may decline by returning no proposal.
			arbiter.offer(() -> LmdbNativePackedFtree.proposeParallelAggregate(
					arg, row, groupSlots, aggregates, this, explainTarget));
		}
		// The prefix is the derived order minus the tail branches: an order of 5 plans with 2 tail
		// branches joins 3 as prefix. Work is a range around the factorized cost, and
		// factorized::discardUnopenedProbe is passed as the proposal's cleanup action.
		if (!typeMatrixOwned && factorized != null) {
			final MultiJoinPlan.OrderedPlan factorizedDerived = factorizedSelection.derived;
			final FactorizedTail preparedTail = factorized;
			final double factorizedCost = LmdbNativeWork.factorizedCost(factorizedDerived,
					factorizedDerived.order.length - factorized.branchCount(), row);
			final int factorizedPrefix = factorizedDerived.order.length - factorized.branchCount();
			arbiter.offer(() -> new LmdbNativeStrategyProposal<>(
					() -> evaluateFactorized(row, factorizedPlan, factorizedDerived, preparedTail),
					estimatedWork(factorizedCost),
					"factorizedTail", factorized::discardUnopenedProbe).withCostQuote(LmdbNativeCostQuote.streaming(
							LmdbNativeCostVectors.factorizedTail(factorizedDerived.order, factorizedPrefix,
									preparedTail.costBranches(), preparedTail.rowSpecs(),
									groupSlots.length > 0 || preparedTail.groupsByTail(),
									LmdbNativeWork.rowsOut(arg, row, row.boundMask()),
									row, row.boundMask()),
							groupSlots.length == 0 && havingCondition == null ? 1d : Double.NaN)));
		}
		if (parallelPlan != null) {
			// A single pattern is wrapped as a one-child join for the parallel collector.
			arbiter.offer(() -> LmdbNativeParallelAggregation.propose(this, parallelPlan, row, metrics));
		}
		// Runtime Java compilation is offered only for an original MultiJoinPlan input.
		if (!typeMatrixOwned && originalArg instanceof MultiJoinPlan) {
			arbiter.offer(() -> LmdbNativeJaninoAggregate.propose(
					(MultiJoinPlan) originalArg, row, groupSlots, aggregates, this, explainTarget));
		}
		// Kernel IR routes: compiled or interpreted, serial or parallel, each gated by its admission.
		boolean wildcardIr = LmdbNativeKernelExecution.wildcardIrCandidate(arg);
		boolean compiledIr = LmdbNativeKernelExecution.janinoAdmitted(arg);
		boolean interpretedIr = LmdbNativeKernelInterpreter.enabled();
		// Kernel IR parallel proposals are withheld whenever serial dispatch is required.
		boolean parallelIr = !singleAuthority && LmdbNativeKernelExecution.aggregateParallelProposalEnabled();
		boolean nodeDomainIntersectionIr = existsIntersection != null
				&& LmdbNativeKernelLowering.nodeDomainIntersectionAggregate(arg, row, groupSlots,
						aggregates, LmdbNativeKernelLowering.recognizeHaving(havingCondition, aggregates));
		// For a type-matrix shape, the compiled route depends on whether code generation is
		// enabled rather than on the Janino admission of arg.
		compiledIr = typeMatrixIr ? LmdbNativeJaninoCodegen.enabled() : compiledIr;
		boolean orderedDistinctSpecialist = orderedDistinct != null && orderedDistinct.specialized();
		// Fixed contexts are allowed unless a specialized ordered-distinct plan exists and neither
		// serial dispatch nor a forced strategy applies.
		boolean allowFixedContexts = singleAuthority || forcedExecutionStrategy != null
				|| !orderedDistinctSpecialist;
		LmdbNativeKernelExecution.AggregateAdmission compiledAdmission = compiledIr
				? LmdbNativeKernelExecution.aggregateAdmission(arg, row, groupSlots, aggregates,
						havingCondition, false, strictCompare, allowFixedContexts, explainTarget)
				: null;
		LmdbNativeKernelExecution.AggregateAdmission interpretedAdmission = interpretedIr
				? LmdbNativeKernelExecution.aggregateAdmission(arg, row, groupSlots, aggregates,
						havingCondition, true, strictCompare, allowFixedContexts, explainTarget)
				: null;
		// A route is offered only when its admission named one.
		String compiledSerialRoute = compiledAdmission == null ? null : compiledAdmission.route();
		String interpretedSerialRoute = interpretedAdmission == null ? null : interpretedAdmission.route();
		compiledIr = compiledIr && compiledSerialRoute != null;
		interpretedIr = interpretedIr && interpretedSerialRoute != null;
		// A forced strategy keeps the generic tag, so the forcing matches it. Otherwise the
		// admission's named route becomes the tag.
		String compiledSerialTag = "irAggregate".equals(forcedExecutionStrategy) ? "irAggregate"
				: compiledSerialRoute != null ? compiledSerialRoute : "irAggregate";
		String interpretedSerialTag = "irAggregateInterpreted".equals(forcedExecutionStrategy)
				? "irAggregateInterpreted"
				: interpretedSerialRoute != null ? interpretedSerialRoute : "irAggregateInterpreted";
		String compiledParallelTag = typeMatrixIr ? "irAggregateTypeMatrixParallel"
				: "irAggregateParallel";
		String interpretedParallelTag = typeMatrixIr ? "irAggregateTypeMatrixParallelInterpreted"
				: "irAggregateParallelInterpreted";
		// Ranks the available routes as compiled parallel, interpreted parallel, compiled serial,
		// then interpreted serial. Null means no kernel IR candidate is offered.
		String highestIrTag = compiledIr && parallelIr ? compiledParallelTag
				: interpretedIr && parallelIr ? interpretedParallelTag
				: compiledIr ? compiledSerialTag
				: interpretedIr ? interpretedSerialTag : null;
		// Logged only for forced runs, so the chosen shape can be compared with the requested
		// strategy.
		if (forcedExecutionStrategy != null && logger.isInfoEnabled()) {
			logger.info(
					"LMDB forced GROUP BY shape: requested={}, input={}, originalInput={}, groupSlots={}, aggregates={}, replaySafe={}, typeMatrixIr={}, typeMatrixOwned={}, wildcardIr={}, compiledIr={}, interpretedIr={}, parallelIr={}, nodeDomainIntersectionIr={}, algorithmicSpecialist={}, serialTags=[{}, {}], parallelTags=[{}, {}], highestIrTag={}",
					forcedExecutionStrategy, arg.getClass().getSimpleName(),
					originalArg.getClass().getSimpleName(), groupSlots.length, aggregates.length, replaySafe,
					typeMatrixIr, typeMatrixOwned, wildcardIr, compiledIr, interpretedIr, parallelIr,
					nodeDomainIntersectionIr,
					algorithmicSpecialistHandlesRow(row), compiledSerialTag, interpretedSerialTag,
					compiledParallelTag, interpretedParallelTag, highestIrTag);
		}
		// The IR work starts from arg's estimate and is replaced by a more specific known
		// estimate: node-domain intersection first, then type matrix, then wildcard batch. When
		// the result is unknown, planning work comes from arg instead.
		if (highestIrTag != null) {
			LmdbNativeWork candidateWork = arg.estimateWork(row, row.boundMask());
			if (nodeDomainIntersectionIr) {
				LmdbNativeWork intersectionWork = existsIntersection.nodeDomainIrWork(source, row);
				if (intersectionWork.known()) {
					candidateWork = intersectionWork;
				}
			} else if (typeMatrixIr && typeMatrix != null) {
				LmdbNativeWork physicalTypeMatrixWork = typeMatrixWork;
				if (physicalTypeMatrixWork.known()) {
					candidateWork = physicalTypeMatrixWork;
				}
			} else if (wildcardIr) {
				LmdbNativeWork physicalWildcardWork =
						LmdbWildcardPredicateBatch.estimateWeightedAggregateWork(arg,
								row, groupSlots, aggregates);
				if (physicalWildcardWork.known()) {
					candidateWork = physicalWildcardWork;
				}
			}
			LmdbNativeWork irAggregateWork = candidateWork;
			LmdbNativeWork irAggregatePlanning = irAggregateWork.known() ? irAggregateWork
					: LmdbNativeWork.planning(arg, row, row.boundMask());
			// Parallel proposals are built lazily, so their task reservation is requested only
			// when the dispatch loop asks for them.
			if (parallelIr) {
				if (compiledIr) {
					arbiter.offer(() -> parallelKernelProposal(row, compiledAdmission, compiledParallelTag,
							false, allowFixedContexts, irAggregateWork, irAggregatePlanning));
				}
				if (interpretedIr) {
					arbiter.offer(() -> parallelKernelProposal(row, interpretedAdmission, interpretedParallelTag,
							true, allowFixedContexts, irAggregateWork, irAggregatePlanning));
				}
			}
			if (compiledIr) {
				arbiter.offer(() -> withKernelQuote(
						estimatedProposal(() -> LmdbNativeKernelExecution.tryEvaluateAggregateSerial(arg, row,
								groupSlots, aggregates, this, explainTarget, havingCondition, false,
								allowFixedContexts), compiledSerialTag, irAggregateWork)
										.withPlanningWork(irAggregatePlanning)
										.withOptionalAggregatePhysicalPlan(
												compiledAdmission.physicalPlan(arg, row, false)),
						row, compiledSerialTag, 0, compiledAdmission));
			}
			if (interpretedIr) {
				arbiter.offer(() -> withKernelQuote(
						estimatedProposal(() -> LmdbNativeKernelExecution.tryEvaluateAggregateSerial(arg, row,
								groupSlots, aggregates, this, explainTarget, havingCondition, true,
								allowFixedContexts), interpretedSerialTag, irAggregateWork)
										.withPlanningWork(irAggregatePlanning)
										.withOptionalAggregatePhysicalPlan(
												interpretedAdmission.physicalPlan(arg, row, false)),
						row, interpretedSerialTag, 0, interpretedAdmission));
			}
		}
		// Offered only for replay-safe input without opaque aggregates, when the single group slot
		// is a position of the one pattern.
		if (!typeMatrixOwned
				&& replaySafe && !opaque && orderedSinglePatternHandlesRow()) {
			arbiter.offer(() -> estimatedProposal(() -> {
				List<BindingSet> result = evaluateOrderedSinglePatternGroups(row, metrics);
				if (result != null) {
					metrics.deferStrategy(explainTarget, "orderedSinglePatternGroups");
				}
				return result;
			}, "orderedSinglePatternGroups", arg.estimateWork(row, row.boundMask()))
					.withPlanningWork(LmdbNativeWork.planning(arg, row, row.boundMask()))
					.withAggregatePhysicalPlan(new NativeAggregatePhysicalPlan(arg,
							NativeAggregatePhysicalPlan.Retention.STREAMING)));
		}
		// Replay-safe input gets a fresh ordered aggregate context; otherwise the instance's
		// shared context is reused.
		AggContext sequentialContext = replaySafe
				? new AggContext(source, strictCompare, true)
				: aggContext;
		// Withheld when the type matrix owns evaluation, and for opaque aggregates unless a
		// strategy is forced. In the owned case the type matrix becomes the terminal fallback
		// instead.
		if (!typeMatrixOwned && (!opaque || forcedExecutionStrategy != null)) {
			// If binding lexical inputs yields a different plan that the cost model can describe,
			// that plan is quoted and run; otherwise arg is used.
			SlotPlan planned = NativeAggregatePhysicalPlan
					.bindLexicalInputs(arg, row);
			SlotPlan quotedInput = planned == null || planned == arg
					|| NativeAggregateCostQuotes.describe(planned, row, row.boundMask()) == null
							? arg : planned;
			// A physical plan is attached only for a pattern input or a rewritten input. Its
			// retention is bounded events when the group table uses typed events, and retained
			// groups otherwise.
			arbiter.offer(() -> estimatedProposal(
					() -> evaluateSequential(row, sequentialContext, metrics, quotedInput),
					"nestedLoop",
					quotedInput.estimateWork(row, row.boundMask()))
					.withPlanningWork(LmdbNativeWork.planning(quotedInput, row, row.boundMask()))
					.withCostQuote(sequentialQuote(quotedInput, row))
					.withOptionalAggregatePhysicalPlan(quotedInput instanceof PatternPlan
							|| quotedInput != arg
							? new NativeAggregatePhysicalPlan(quotedInput,
									NativeGroupTable.usesTypedEvents(groupSlots, aggregates)
											? NativeAggregatePhysicalPlan.Retention.BOUNDED_EVENTS
											: NativeAggregatePhysicalPlan.Retention.RETAINED_GROUPS)
							: null));
			// With a rewritten input, the plain arg is also offered as nestedLoop(autoChild), so
			// the dispatch loop can compare the two.
			if (quotedInput != arg) {
				arbiter.offer(() -> estimatedProposal(() -> evaluateSequential(row, sequentialContext, metrics),
						"nestedLoop(autoChild)",
						arg.estimateWork(row, row.boundMask()))
						.withPlanningWork(LmdbNativeWork.planning(arg, row, row.boundMask()))
						.withCostQuote(sequentialQuote(arg, row)));
			}
		} else if (typeMatrixOwned) {
			// With no other candidate for owned type-matrix shapes, the matrix is registered as
			// the terminal fallback rather than as an ordinary offer.
			arbiter.terminalFallback(
					() -> estimatedProposal(this::evaluateTypeMatrixFallback, "typeMatrix", typeMatrixWork));
		}

	}

	/**
	 * Builds offers with cost quotes attached, a sweep-based fallback estimate and the input row
	 * spread, collects candidates, then runs an eager dispatch loop. Preview mode only previews
	 * and returns an empty list. A null selection means every candidate declined, and null is
	 * returned to evaluateInitialized.
	 */
	List<BindingSet> evaluateArbitrated(RowState row, LmdbNativeAttemptMetrics metrics, SlotPlan originalArg) {
		NativeAggregateCostQuotes costQuotes = new NativeAggregateCostQuotes(this, row);
		LmdbNativeOffers<List<BindingSet>> offers = new LmdbNativeOffers<List<BindingSet>>(
				LmdbNativeDecisionPoint.GROUP, costQuotes::attach)
				.fallbackEstimate(LmdbNativeCostVectors.sweepWork(row))
				.inputSpread(LmdbNativeCostVectors.rowSpread(arg, row,
						row.boundMask()));
		try {
			offerCandidates(row, metrics, originalArg, offers);
			// Budget refusals are enabled only for replay-safe input with no serial or opaque
			// requirement. Advice is scoped by the row and the original input.
			LmdbNativeDispatchLoop<Void, List<BindingSet>> loop = new LmdbNativeDispatchLoop<>(
					LmdbNativeDecisionPoint.GROUP, offers.strategies(), explainTarget)
							.label(decisionPoint())
							.sharedRow(row)
							.forcing(forcedExecutionStrategy)
							.advice(LmdbNativeAdvisoryLearner.scope(row, originalArg))
							.budgetRefusals(!requiresSerialDispatch() && !requiresOpaqueEncounterOrder()
									&& SlotPlan.encounterOrderReplaySafe(arg))
							.eager();
			// The preview prices candidates without running them, so the empty list is a
			// placeholder for explain output and not a query answer.
			if (LmdbNativeStrategyPreview.active()) {
				if (existsIntersection != null) {
					QueryExplanationContext.withRuntimeCondition(
							"Node-domain intersection pricing requires execution-time synopsis preparation",
							() -> previewQuietly(loop));
				} else {
					loop.preview(null);
				}
				return List.of();
			}
			LmdbNativeDispatchLoop.Selection<List<BindingSet>> selection = loop.dispatch(null);
			cancellation.check();
			// A null selection is passed up as null so the caller chooses the sequential fallback.
			if (selection == null) {
				return null;
			}
			// The parallel collector picks its own inner strategy, so its label is fetched
			// afterwards.
			if ("parallelAggregation".equals(selection.id())) {
				recordParallelStrategy(metrics);
			}
			return selection.value();
		} catch (IOException e) {
			throw new QueryEvaluationException(e);
		}
	}

	/**
	 * Wraps the checked IOException so the preview fits a callback that cannot throw it.
	 */
	private static LmdbNativeDecisionRecord previewQuietly(LmdbNativeDispatchLoop<Void, List<BindingSet>> loop) {
		try {
			return loop.preview(null);
		} catch (IOException e) {
			throw new QueryEvaluationException(e);
		}
	}

	/**
	 * Runs with row.source attached as the evaluation source. Rows are copied into a replay list
	 * owned by this iteration and charged to the row's memory ledger.
	 */
	private List<BindingSet> evaluateAlternative(NativeGroupStep.Alternative alternative,
			NativeAggregateAlternative.Prepared prepared, RowState row) {
		try (SyntheticValueSource.EvaluationScope ignored = SyntheticValueSource.attachEvaluation(row.source)) {
			// A prepared alternative evaluates against the base and the shared token, and a null
			// input declines.
			if (prepared != null) {
				// A prepared alternative's input must close before the copied result is returned.
				CloseableIteration<BindingSet> input = prepared.evaluate(base, cancellation);
				if (input == null) {
					return null;
				}
				// The step lambda ignores its bindings and returns the input already opened.
				try (CloseableIteration<BindingSet> iteration = input) {
					return NativeReplayBindingList.copy(
							NativeResultSteps.open(bindings -> input, base), this, row.memoryScope
									.ledger(LmdbNativeHashJoin.queryMemory()));
				}
			}
			// An unprepared physical alternative is adapted so that it also receives the shared
			// cancellation token.
			QueryEvaluationStep step = alternative.step();
			if (step instanceof NativeAggregateAlternative) {
				NativeAggregateAlternative physical = (NativeAggregateAlternative) step;
				step = bindings -> physical.evaluate(bindings, cancellation);
			}
			return NativeReplayBindingList.copy(NativeResultSteps.open(step, base),
					this, row.memoryScope.ledger(LmdbNativeHashJoin.queryMemory()));
		}
	}

	// Materializes the type matrix's rows as the result.
	private List<BindingSet> evaluateTypeMatrixFallback() {
		try (NativeReplayBindingList.Builder result = collectResults()) {
			try (CloseableIteration<BindingSet> rows = typeMatrix.evaluate(base, source, cancellation)) {
				while (rows.hasNext()) {
					// Checked once per row, so a long matrix stops promptly after cancellation.
					cancellation.check();
					result.add(rows.next());
				}
			}
			return result.finish();
		}
	}

	/**
	 * Declines with null, recording below-threshold, when the admission rejects parallel work, and
	 * also when no task reservation is granted. Otherwise serial work and planning are scaled to
	 * the granted workers, and the reservation travels with the proposal.
	 */
	private LmdbNativeStrategyProposal<List<BindingSet>> parallelKernelProposal(RowState row,
			LmdbNativeKernelExecution.AggregateAdmission admission,
			String tag, boolean interpreted, boolean allowFixedContexts,
			LmdbNativeWork serialWork, LmdbNativeWork serialPlanning) {
		if (!admission.parallelWorkAdmitted(arg, row)) {
			LmdbNativeAttemptMetrics.captureDecline(tag, "below-threshold");
			return null;
		}
		LmdbNativeParallelPipelines.TaskReservation reservation =
				LmdbNativeParallelPipelines.quoteTasks(true,
						LmdbNativeKernelExecution.parallelProposalWorkers());
		if (reservation == null) {
			return null;
		}
		// The granted count can be smaller than requested, so it rather than the request drives
		// work scaling and the physical plan.
		int workers = reservation.grantedWorkers();
		return withKernelQuote(estimatedProposal(() -> LmdbNativeKernelExecution.tryEvaluateAggregateParallel(arg, row,
				groupSlots, aggregates, this, explainTarget, havingCondition, interpreted,
				allowFixedContexts, reservation),
				tag, LmdbNativeKernelExecution.parallelProposalWork(serialWork, workers),
				LmdbNativeKernelExecution.parallelStartupWork())
						.withParallelReservation(reservation)
						.withPlanningWork(LmdbNativeKernelExecution.parallelProposalWork(serialPlanning, workers))
						.withOptionalAggregatePhysicalPlan(
								admission.physicalPlan(arg, row, true, workers))
						.withParallelShape(LmdbNativeStaticPrior.ParallelShape.aggregate(arg, row,
								row.boundMask(), groupSlots)), row, tag, workers, admission);
	}

	/**
	 * Zero startup work by default.
	 */
	private LmdbNativeStrategyProposal<List<BindingSet>> estimatedProposal(
			LmdbNativeStrategyProposal.Opener<List<BindingSet>> opener, String tag, LmdbNativeWork estimatedWork) {
		return estimatedProposal(opener, tag, estimatedWork, LmdbNativeWork.ZERO);
	}

	/**
	 * Expected output rows are 1 for an ungrouped query without HAVING and NaN (unknown)
	 * otherwise, because HAVING can drop the single row. The opener is wrapped with cancellation
	 * checks, and the cleanup action does nothing.
	 */
	private LmdbNativeStrategyProposal<List<BindingSet>> estimatedProposal(
			LmdbNativeStrategyProposal.Opener<List<BindingSet>> opener, String tag,
			LmdbNativeWork estimatedWork, LmdbNativeWork startupWork) {
		LmdbNativeStrategyProposal<List<BindingSet>> proposal = new LmdbNativeStrategyProposal<>(
				terminalOpener(opener), estimatedWork, startupWork,
				groupSlots.length == 0 && havingCondition == null ? 1d : Double.NaN, tag, () -> { });
		return proposal;
	}

	// Checks cancellation before and after the opener runs.
	private LmdbNativeStrategyProposal.Opener<List<BindingSet>> terminalOpener(
			LmdbNativeStrategyProposal.Opener<List<BindingSet>> opener) {
		return () -> {
			cancellation.check();
			List<BindingSet> result = opener.open();
			cancellation.check();
			return result;
		};
	}

	/**
	 * Sequential execution profile of the input plus one group update per estimated output row.
	 */
	private LmdbNativeCostQuote sequentialQuote(SlotPlan input, RowState row) {
		long boundMask = row.boundMask();
		return LmdbNativeCostQuote.streaming(
				LmdbNativePlanExecutionProfile.profile(input, row, boundMask,
						LmdbNativePlanExecutionProfile.Mode.SEQUENTIAL).plus(
								LmdbNativeCostVectors.perRow(LmdbNativeCostVector.Feature.GROUP_UPDATE,
										LmdbNativeWork.rowsOut(input, row, boundMask), row)),
				groupSlots.length == 0 && havingCondition == null ? 1d : Double.NaN);
	}

	/**
	 * Falls back to the sequential quote when the wildcard batch cannot produce a cost vector.
	 */
	private LmdbNativeCostQuote wildcardWeightedQuote(SlotPlan input, RowState row) {
		LmdbNativeCostVector streaming =
				LmdbWildcardPredicateBatch.weightedAggregateVector(input, row, groupSlots, aggregates);
		if (streaming == null) {
			return sequentialQuote(input, row);
		}
		return LmdbNativeCostQuote.streaming(streaming,
				groupSlots.length == 0 && havingCondition == null ? 1d : Double.NaN);
	}

	/**
	 * Prefers the kernel quote. When that is null and the kernel adds scalar work, the work is
	 * added to the proposal's existing quote, keeping its other fields.
	 */
	private LmdbNativeStrategyProposal<List<BindingSet>> withKernelQuote(
			LmdbNativeStrategyProposal<List<BindingSet>> proposal, RowState row, String tag,
			int workers, LmdbNativeKernelExecution.AggregateAdmission admission) {
		LmdbNativeCostQuote quote = kernelQuote(arg, row, tag, workers, admission);
		if (quote == null) {
			// Without a kernel quote, add the kernel's extra scalar work to the proposal's own quote.
			LmdbNativeCostVector scalar = NativeScalarCosts.additionalForKernel(arg, row,
					row.boundMask(), admission.lowered().bindings);
			if (!scalar.isZero()) {
				quote = LmdbNativeStrategyProposal.quote(proposal);
				// With workers, the scalar work is divided by the parallel speedup: a speedup of 4
				// turns scalar work of 8 into 2.
				if (workers > 0) {
					LmdbNativeStaticPrior.ParallelShape shape =
							LmdbNativeStaticPrior.ParallelShape.aggregate(arg, row, row.boundMask(),
									groupSlots);
					scalar = scalar.scale(1d / LmdbNativeStaticPrior.parallelSpeedup(shape, workers));
				}
				quote = new LmdbNativeCostQuote(quote.startup(),
						quote.streaming().plus(scalar), quote.outputRows(), quote.ordered(),
						quote.distinct(), quote.chunked(), quote.inputSpread(), quote.outputProvenEmpty());
			}
		}
		return proposal.withOptionalCostQuote(quote);
	}

	/**
	 * Returns null, meaning no override, for inputs without a correlated body. Otherwise row cost
	 * uses the interpreted or generated row feature chosen by tag, plus per-row group updates.
	 */
	private LmdbNativeCostQuote kernelQuote(SlotPlan input, RowState row, String tag, int quotedWorkers,
			LmdbNativeKernelExecution.AggregateAdmission admission) {
		LmdbNativeKernelIr.Kernel kernel = admission.lowered().kernel;
		// A single ungrouped kind-0 output over a node-domain intersection gets no quote here.
		if (kernel.pipeline.size() == 1
				&& kernel.pipeline.getFirst() instanceof LmdbNativeKernelIr.EnumerateNodeDomainIntersection
				&& kernel.terminal instanceof LmdbNativeKernelIr.Aggregate) {
			LmdbNativeKernelIr.Aggregate aggregate =
					(LmdbNativeKernelIr.Aggregate) kernel.terminal;
			if (aggregate.groupCols.length == 0 && aggregate.outputs.length == 1
					&& aggregate.outputs[0].kind == 0) {
				return null;
			}
		}
		if (!LmdbNativePlanExecutionProfile.hasCorrelatedBody(input)) {
			return null;
		}
		long boundMask = row.boundMask();
		double rows = LmdbNativeWork.rowsOut(input, row, boundMask);
		LmdbNativeCostVector streaming = LmdbNativePlanExecutionProfile.kernelVector(input, row, boundMask,
				tag.contains("Interpreted") ? LmdbNativeCostVector.Feature.INTERPRETED_ROW
						: LmdbNativeCostVector.Feature.GENERATED_ROW,
				admission.lowered().bindings).plus(
						LmdbNativeCostVectors.perRow(LmdbNativeCostVector.Feature.GROUP_UPDATE, rows, row));
		LmdbNativeCostVector startup = LmdbNativeCostVector.point(LmdbNativeCostVector.Feature.OPEN, 1d);
		// Parallel tags divide streaming cost by the speedup and add worker start and merge costs
		// to startup.
		if (tag.contains("Parallel")) {
			// Without quoted workers, at least 2 are assumed.
			int workers = quotedWorkers > 0 ? quotedWorkers
					: Math.max(2, LmdbNativeKernelExecution.parallelProposalWorkers());
			LmdbNativeStaticPrior.ParallelShape shape =
					LmdbNativeStaticPrior.ParallelShape.aggregate(input, row, boundMask, groupSlots);
			streaming = streaming.scale(1d / LmdbNativeStaticPrior.parallelSpeedup(shape, workers));
			startup = startup.plus(LmdbNativeCostVector.point(LmdbNativeCostVector.Feature.WORKER_START,
					workers)).plus(LmdbNativeStaticPrior.parallelMerge(shape, workers));
		}
		return new LmdbNativeCostQuote(startup, streaming,
				groupSlots.length == 0 && havingCondition == null ? 1d : Double.NaN, false, false);
	}

	/**
	 * Negative or non-finite estimates become UNKNOWN. Otherwise the center is at least 64 and the
	 * range spans half to double it: 10 gives 32..128, and 1000 gives 500..2000.
	 */
	private static LmdbNativeWork estimatedWork(double estimate) {
		if (estimate < 0d || !Double.isFinite(estimate)) {
			return LmdbNativeWork.UNKNOWN;
		}
		double center = Math.max(64d, estimate);
		return LmdbNativeWork.between(center * 0.5d, center * 2d);
	}

	// Single group slot bound by a single pattern; evaluateOrderedSinglePatternGroups may still decline.
	private boolean orderedSinglePatternHandlesRow() {
		if (groupSlots.length != 1 || !(arg instanceof PatternPlan)) {
			return false;
		}
		// A negative position means the group slot is not one of the pattern's quad positions.
		return ((PatternPlan) arg).quadPositionOfSlot(groupSlots[0]) >= 0;
	}

	/**
	 * The last label is consumed only when execution paths are recorded.
	 */
	private void recordParallelStrategy(LmdbNativeAttemptMetrics metrics) {
		if (LmdbNativeExplain.recordsExecutionPaths(explainTarget)) {
			metrics.deferStrategy(explainTarget, LmdbNativeParallelAggregation.consumeLastStrategyLabel());
		}
	}

	/**
	 * Closes the value if it is AutoCloseable and throws any close failure; any other value is
	 * ignored.
	 */
	private static void discardBlocking(Object value) {
		if (value instanceof AutoCloseable) {
			Throwable failure = KernelRuntime.closeResource((AutoCloseable) value, null);
			if (failure != null) {
				NativeContextClosingIteration.throwFailure(failure);
			}
		}
	}

	// Repeats the complete fragment sequentially after a staged attempt fell back.
	List<BindingSet> evaluateSequentialFallback(RowState speculativeRow,
			EncounterOrderFallback.Reason reason) {
		return evaluateSequentialFallback(speculativeRow, reason, arg);
	}

	/**
	 * Both non-private forms require encounter order.
	 */
	List<BindingSet> evaluateSequentialFallback(RowState speculativeRow,
			EncounterOrderFallback.Reason reason, SlotPlan originalInput) {
		return evaluateSequentialFallback(speculativeRow, reason, true, originalInput);
	}

	// Fallback after every candidate declined; encounter order is not required here.
	private List<BindingSet> evaluateSequentialFallback(RowState speculativeRow) {
		return evaluateSequentialFallback(speculativeRow, null, false, arg);
	}

	/**
	 * With encounter order, the runtime plan restarts under the fallback reason; without it,
	 * nestedLoop is activated on the original input. The explain log records the reason name or
	 * that the selected candidates declined.
	 */
	private List<BindingSet> evaluateSequentialFallback(RowState speculativeRow,
			EncounterOrderFallback.Reason reason, boolean encounterOrderRequired,
			SlotPlan originalInput) {
		// Each retry gets a fresh row but keeps the speculative runtime plan.
		RowState row = new RowState(source, layout, base, explainTarget, cancellation);
		// Set explicitly, because a fresh RowState starts without the requirement.
		row.encounterOrderRequired = encounterOrderRequired;
		row.runtimePlan = speculativeRow.runtimePlan;
		if (row.runtimePlan != null) {
			if (encounterOrderRequired) {
				row.runtimePlan.restartWithEncounterOrderFallback(reason, originalInput);
			} else {
				row.runtimePlan.activate("nestedLoop", new SlotPlan[] { originalInput });
			}
		}
		// Seeding is repeated for the fresh row; if it fails, the no-input result is returned as
		// on the first attempt.
		if (!initialize(row)) {
			return noInputResult();
		}
		LmdbNativeAttemptMetrics metrics = LmdbNativeAttemptMetrics.root(explainTarget);
		LmdbNativeDispatchLoop.logDirect(explainTarget, "GROUP BY fallback", "nestedLoop",
				reason == null ? "Selected candidates declined" : reason.name());
		// A new non-ordered AggContext is used, unlike the replay-safe nestedLoop candidate.
		List<BindingSet> results = evaluateSequential(row, new AggContext(source, strictCompare),
				metrics, originalInput);
		metrics.commitToParent();
		return results;
	}

	// Streams the row cursor through the accumulators and finalizes one BindingSet per group.
	List<BindingSet> evaluateSequential(RowState row, AggContext context, LmdbNativeAttemptMetrics metrics) {
		return evaluateSequential(row, context, metrics, arg);
	}

	private List<BindingSet> evaluateSequential(RowState row, AggContext context, LmdbNativeAttemptMetrics metrics,
			SlotPlan input) {
		// Opaque aggregates need the logical (unfactorized) input in encounter order.
		boolean opaque = requiresOpaqueEncounterOrder();
		// OR-assignment keeps a requirement already set by the fallback path.
		row.encounterOrderRequired |= opaque;
		try (NativeGroupTable table = NativeGroupTable.create(groupSlots, aggregates, context,
				sequentialDistinctChannels, true, true)) {
			try {
				// Opaque inputs are wrapped by LmdbNativeFactorAlgebra.logical before the row
				// state sees them.
				try (RowCursor cursor = row.aggregateInput(opaque
						? LmdbNativeFactorAlgebra.logical(input.open(row), row) : input.open(row))) {
					int probeTick = 0;
					// The local advance stops without throwing once cancellation is requested,
					// before or after a step.
					while (advance(cursor)) {
						LmdbNativeProbeDeadline.poll(++probeTick);
						table.add(row, cursor instanceof FactorizedRowCursor
								? ((FactorizedRowCursor) cursor).multiplicity() : 1L);
					}
				}
			} catch (IOException e) {
				throw new QueryEvaluationException(e);
			}
			List<BindingSet> results = table.results(this, metrics);
			// The table reports which internal strategy it used, and that name is what is
			// recorded.
			metrics.deferStrategy(explainTarget, table.strategyName());
			return results;
		}
	}

	// Groups the term-domain cursor's rows, weighted by their multiplicity, in the ordinary group table.
	private List<BindingSet> evaluateTermDomain(RowState row, LmdbNativeAttemptMetrics metrics) throws IOException {
		// Null declines. Each row's multiplicity is read through a FactorizedRowCursor cast of the
		// domain cursor.
		RowCursor domain = termDomain.tryOpen(row);
		if (domain == null) {
			return null;
		}
		try (RowCursor cursor = domain; NativeGroupTable table = NativeGroupTable.create(groupSlots, aggregates,
				aggContext, sequentialDistinctChannels, true, true)) {
			while (row.advance(domain)) {
				cancellation.check();
				table.add(row, ((FactorizedRowCursor) domain).multiplicity());
			}
			cancellation.check();
			List<BindingSet> results = table.results(this, metrics);
			metrics.deferStrategy(explainTarget, "termDomain");
			return results;
		}
	}

	// Declines with null when no weighted wildcard cursor can be opened.
	private List<BindingSet> evaluateWildcardWeighted(RowState row, AggContext context,
			LmdbNativeAttemptMetrics metrics) {
		try (NativeGroupTable table = NativeGroupTable.create(groupSlots, aggregates, context,
				sequentialDistinctChannels, true, true)) {
			try {
				RowCursor weighted = LmdbWildcardPredicateBatch.openWeightedAggregate(arg, row, groupSlots,
						aggregates, NativeBatch.configuredRows());
				// A null weighted cursor declines before any row is added to the table.
				if (weighted == null) {
					return null;
				}
				try (RowCursor cursor = row.aggregateInput(weighted)) {
					int probeTick = 0;
					while (advance(cursor)) {
						LmdbNativeProbeDeadline.poll(++probeTick);
						table.add(row, ((FactorizedRowCursor) cursor).multiplicity());
					}
				}
			} catch (IOException e) {
				throw new QueryEvaluationException(e);
			}
			List<BindingSet> results = table.results(this, metrics);
			metrics.deferStrategy(explainTarget, "wildcardPredicateReduced");
			// Records the actual join order: the derived order of a multi-join, or arg alone.
			if (row.runtimePlan != null) {
				SlotPlan[] actualOrder = arg instanceof MultiJoinPlan
						? ((MultiJoinPlan) arg).derivedPlan(row).order
						: new SlotPlan[] { arg };
				row.runtimePlan.activate("wildcardPredicateReduced", actualOrder);
			}
			return results;
		}
	}

	/**
	 * Returns false rather than throwing when cancellation is requested before or after the step.
	 * Callers then build results from the rows already seen.
	 */
	private boolean advance(RowCursor cursor) throws IOException {
		if (cancellation.isCancellationRequested()) {
			return false;
		}
		return cursor.next() && !cancellation.isCancellationRequested();
	}

	/**
	 * Same check for prefix-run cursors, which are not RowCursors.
	 */
	private boolean advance(LmdbPrefixRunCursor cursor) throws IOException {
		if (cancellation.isCancellationRequested()) {
			return false;
		}
		return cursor.next() && !cancellation.isCancellationRequested();
	}

	// Evaluates an ordered input with order-relative DISTINCT channels, picking the grouping
	// form the input order supports.
	List<BindingSet> evaluateOrderedDistinct(RowState row, NativeAggregateDistinctPlan plan, AggContext context,
			LmdbNativeAttemptMetrics metrics) {
		// Ungrouped case: one state over every row. sawRow false yields the empty-input values,
		// such as COUNT 0.
		if (groupSlots.length == 0) {
			AggState state = new AggState(aggregates, 16, context, plan.channels);
			boolean sawRow = false;
			try (RowCursor cursor = row.aggregateInput(plan.arg.open(row))) {
				int probeTick = 0;
				while (advance(cursor)) {
					LmdbNativeProbeDeadline.poll(++probeTick);
					sawRow = true;
					state.add(row);
				}
			} catch (IOException e) {
				throw new QueryEvaluationException(e);
			}
			return List.of(toBindingSet(null, state, sawRow));
		}
		// The grouping form depends on order: a complete group-key prefix streams, a partial
		// prefix partitions, and no prefix keeps a map.
		if (LmdbNativeOrderPlanner.completeGroupPrefix(plan, groupSlots)) {
			return evaluateStreamingOrderedGroups(row, plan, context);
		}
		if (plan.groupPrefixSlots.length > 0) {
			return evaluatePartitionedOrderedGroups(row, plan, context);
		}
		// Without group adjacency, a retained map is needed.
		return evaluateOrderedGroupMap(row, plan, context, metrics);
	}

	// Input is ordered by the full group key, so each group is finished when the key changes.
	List<BindingSet> evaluateStreamingOrderedGroups(RowState row, NativeAggregateDistinctPlan plan,
			AggContext context) {
		try (NativeReplayBindingList.Builder results = collectResults()) {
			GroupKey current = null;
			AggState state = null;
			try (RowCursor cursor = row.aggregateInput(plan.arg.open(row))) {
				int probeTick = 0;
				while (row.advance(cursor)) {
					LmdbNativeProbeDeadline.poll(++probeTick);
					// Keys compare by raw slot ids and a change closes the previous group. Keys
					// 5,5,7 emit group 5 with two rows when 7 arrives, then group 7 after the
					// loop.
					if (current == null || !sameKey(current, row, groupSlots)) {
						if (current != null) {
							results.add(toPhysicalRow(current, state, true));
						}
						current = groupKey(row);
						state = new AggState(aggregates, 16, context, plan.channels);
					}
					state.add(row);
				}
				if (current != null) {
					results.add(toPhysicalRow(current, state, true));
				}
			} catch (IOException e) {
				throw new QueryEvaluationException(e);
			}
			return results.finish();
		}
	}

	// Input is ordered by a prefix of the group key; a bounded table collects the groups of
	// each contiguous prefix span.
	List<BindingSet> evaluatePartitionedOrderedGroups(RowState row, NativeAggregateDistinctPlan plan,
			AggContext context) {
		try (NativeReplayBindingList.Builder results = collectResults()) {
			// Holds the prefix ids of the current span; initialized guards the first comparison.
			long[] partition = new long[plan.groupPrefixSlots.length];
			boolean initialized = false;
			NativeGroupTable groups = null;
			try {
				try (RowCursor cursor = row.aggregateInput(plan.arg.open(row))) {
					try {
						int probeTick = 0;
						while (row.advance(cursor)) {
							LmdbNativeProbeDeadline.poll(++probeTick);
							// On a prefix change the previous span's table is drained and closed,
							// and a new bounded table starts. For prefix values A,A,B, the A
							// groups are emitted before any B row is added.
							if (!initialized || !sameValues(partition, row, plan.groupPrefixSlots)) {
								if (groups != null) {
									results.drain(groups.physicalResults(this));
									groups.close();
								}
								copyValues(partition, row, plan.groupPrefixSlots);
								initialized = true;
								groups = NativeGroupTable.boundedPrefix(groupSlots, aggregates, context, row);
							}
							groups.add(row);
						}
						if (groups != null) {
							results.drain(groups.physicalResults(this));
						}
					} catch (Throwable failure) {
						// A failure is rethrown with any close failure of the current table
						// attached.
						NativeContextClosingIteration.throwFailure(
								KernelRuntime.closeResource(groups, failure));
					} finally {
						if (groups != null) {
							groups.close();
						}
					}
				}
			} catch (IOException e) {
				throw new QueryEvaluationException(e);
			}
			return results.finish();
		}
	}

	// Keyed-map fallback when the input order proves no group adjacency.
	List<BindingSet> evaluateOrderedGroupMap(RowState row, NativeAggregateDistinctPlan plan,
			AggContext context, LmdbNativeAttemptMetrics metrics) {
		try (NativeGroupTable table = NativeGroupTable.create(groupSlots, aggregates, context, plan.channels,
				false, false)) {
			try (RowCursor cursor = row.aggregateInput(plan.arg.open(row))) {
				int probeTick = 0;
				while (row.advance(cursor)) {
					LmdbNativeProbeDeadline.poll(++probeTick);
					table.add(row);
				}
			} catch (IOException e) {
				throw new QueryEvaluationException(e);
			}
			return table.results(this, metrics);
		}
	}

	/**
	 * Emits one physical row per entry in HashMap iteration order, polling cancellation with a
	 * running tick.
	 */
	void appendGroupResults(NativeReplayBindingList.Builder results,
			HashMap<GroupKey, AggState> groups) {
		int tick = 0;
		for (Map.Entry<GroupKey, AggState> entry : groups.entrySet()) {
			cancellation.poll(tick++);
			results.add(toPhysicalRow(entry.getKey(), entry.getValue(), true));
		}
	}

	/**
	 * Compares key ids positionally with the row's slots. key.ids must be at least as long as
	 * slots.
	 */
	boolean sameKey(GroupKey key, RowState row, int[] slots) {
		for (int i = 0; i < slots.length; i++) {
			if (key.ids[i] != row.slots[slots[i]]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Same positional comparison against a plain id array, used for partition prefixes.
	 */
	boolean sameValues(long[] values, RowState row, int[] slots) {
		for (int i = 0; i < slots.length; i++) {
			if (values[i] != row.slots[slots[i]]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Overwrites values in place, so the caller's array is reused across spans.
	 */
	void copyValues(long[] values, RowState row, int[] slots) {
		for (int i = 0; i < slots.length; i++) {
			values[i] = row.slots[slots[i]];
		}
	}

	// Groups by a single pattern slot without hashing, by scanning an index ordered on that slot.
	// Returns null to decline.
	List<BindingSet> evaluateOrderedSinglePatternGroups(RowState row, LmdbNativeAttemptMetrics metrics) {
		if (groupSlots.length != 1 || !(arg instanceof PatternPlan)) {
			return null;
		}
		PatternPlan pattern = (PatternPlan) arg;
		int field = pattern.quadPositionOfSlot(groupSlots[0]);
		StatementOrder order;
		// Quad positions 0 to 3 map to S, P, O and C order; any other position declines.
		switch (field) {
		case 0:
			order = StatementOrder.S;
			break;
		case 1:
			order = StatementOrder.P;
			break;
		case 2:
			order = StatementOrder.O;
			break;
		case 3:
			order = StatementOrder.C;
			break;
		default:
			return null;
		}
		// The index is picked for that order given the pattern's currently bound terms, and the
		// grouping below relies on rows arriving sorted by the group slot.
		String indexName = row.source.indexName(order, pattern.s.lookup(row.slots), pattern.p.lookup(row.slots),
				pattern.o.lookup(row.slots), pattern.c.lookup(row.slots));
		PatternPlan ordered = pattern.withOrder(order, indexName);
		AggContext context = new AggContext(source, strictCompare, true);
		try (NativeReplayBindingList.Builder results = collectResults()) {
			// -1 is only a placeholder; state == null marks the first row.
			long currentKey = -1L;
			long completedGroups = 0L;
			long completedRows = 0L;
			AggState state = null;
			try (RowCursor cursor = row.aggregateInput(ordered.open(row))) {
				int probeTick = 0;
				while (row.advance(cursor)) {
					LmdbNativeProbeDeadline.poll(++probeTick);
					long key = row.slots[groupSlots[0]];
					if (state == null || key != currentKey) {
						if (state != null) {
							results.add(toPhysicalRow(new GroupKey(new long[] { currentKey }), state, true));
							completedGroups++;
						}
						currentKey = key;
						state = new AggState(aggregates, 16, context, sequentialDistinctChannels);
					}
					state.add(row);
					completedRows++;
				}
				if (state != null) {
					results.add(toPhysicalRow(new GroupKey(new long[] { currentKey }), state, true));
					completedGroups++;
				}
			} catch (UnsupportedOperationException e) {
				return null;
			} catch (IOException e) {
				throw new QueryEvaluationException(e);
			}
			metrics.recordOrderedGroups(completedRows, completedGroups);
			return results.finish();
		}
	}

	/**
	 * Needs both prefix parts and no pattern slot bound at runtime by the current row.
	 */
	boolean prefixRunHandlesRow(RowState row) {
		return prefixRunPlan != null && prefixPattern != null
				&& !prefixPattern.hasRuntimeBoundSlot(row);
	}

	// Only count aggregates over a leapfrog-joinable input qualify.
	boolean wcojHandlesRow(RowState row) {
		return AggregateSpec.allCounts(aggregates)
				&& LmdbNativeLeapfrogJoin.canOpen(arg, row.boundMask());
	}

	// Reported in forced-strategy diagnostics.
	private boolean algorithmicSpecialistHandlesRow(RowState row) {
		return indexedCount != null || (adjacencyAggregate != null && adjacencyAggregate.handles(row))
				|| prefixRunHandlesRow(row)
				|| wcojHandlesRow(row);
	}

	/**
	 * Tries the root-domain shortcut first, then the parallel prefix-run evaluator, then a serial
	 * prefix-run cursor. The first non-null result wins.
	 */
	List<BindingSet> evaluatePrefixRuns(RowState row) {
		if (!prefixRunHandlesRow(row)) {
			return null;
		}
		List<BindingSet> domainGroups = tryEvaluateDomainGroups(row);
		if (domainGroups != null) {
			return domainGroups;
		}
		List<BindingSet> parallel = LmdbNativeParallelPrefixRuns.tryEvaluate(this, row);
		if (parallel != null) {
			return parallel;
		}
		// Each position's id from the row. tryEvaluateDomainGroups requires -1 in all four
		// positions.
		long subj = prefixPattern.s.lookup(row.slots);
		long pred = prefixPattern.p.lookup(row.slots);
		long obj = prefixPattern.o.lookup(row.slots);
		long context = prefixPattern.c.lookup(row.slots);
		// The observer is created only when a runtime plan is recording.
		NativeLmdbQuerySource.AdjacencyAccessObserver observer = row.runtimePlan == null ? null
				: row.runtimePlan.adjacencyAccessAt(LmdbNativeExplain.describe(prefixPattern, row.layout));
		// A null cursor means the prefix-run structure cannot serve this shape; returning null
		// lets other strategies take over. The cursor closes before the results are returned.
		try (NativeReplayBindingList.Builder results = collectResults()) {
			try (LmdbPrefixRunCursor cursor = source.prefixRuns(prefixRunPlan, subj, pred, obj, context,
					prefixCountRunRows, observer, row.cursorCancellation())) {
				if (cursor == null) {
					return null;
				}
				appendPrefixRows(row, cursor, results);
			} catch (IOException e) {
				throw new QueryEvaluationException(e);
			}
			return results.finish();
		}
	}

	/**
	 * Runs in one of three modes: ungrouped, run counting per group key, or one output row per
	 * accepted run. Each run is bound into the row after a mark and rolled back in finally, so
	 * rejected or failed runs leave the row unchanged.
	 */
	private void appendPrefixRows(RowState row, LmdbPrefixRunCursor cursor,
			NativeReplayBindingList.Builder results) throws IOException {
		AggContext orderedContext = new AggContext(source, strictCompare, true);
		if (groupSlots.length == 0) {
			AggState state = new AggState(aggregates, 16, orderedContext, sequentialDistinctChannels);
			boolean sawRow = false;
			int probeTick = 0;
			while (advance(cursor)) {
				LmdbNativeProbeDeadline.poll(++probeTick);
				// The mark saves the row state so that rollback can undo the bindings of this run.
				int mark = row.mark();
				try {
					if (!prefixPattern.bind(cursor.quad(), row) || !acceptRun(row)) {
						continue;
					}
					sawRow = true;
					if (prefixCountRunRows) {
						for (int i = 0; i < aggregates.length; i++) {
							// Math.addExact throws ArithmeticException on long overflow instead of
							// wrapping.
							state.counts[i] = Math.addExact(state.counts[i], cursor.runRowCount());
						}
					} else {
						state.add(row);
					}
				} finally {
					row.rollback(mark);
				}
			}
			// Emitted even when no run was accepted; sawRow false makes COUNT 0.
			results.add(toPhysicalRow(null, state, sawRow));
			return;
		}
		// Adjacent runs with equal group keys are merged, and the count is the number of runs, not
		// rows. Keys A,A,B emit A=2 then B=1, named after the first aggregate only.
		if (prefixDistinctRuns) {
			GroupKey currentKey = null;
			long distinctCount = 0L;
			int probeTick = 0;
			while (advance(cursor)) {
				LmdbNativeProbeDeadline.poll(++probeTick);
				int mark = row.mark();
				try {
					if (!prefixPattern.bind(cursor.quad(), row) || !acceptRun(row)) {
						continue;
					}
					GroupKey key = groupKey(row);
					// GroupKey equality is compared only against the previous key, so only
					// adjacent runs merge.
					if (currentKey == null || !currentKey.equals(key)) {
						if (currentKey != null) {
							results.add(groupCountBindingSet(currentKey, distinctCount));
						}
						currentKey = key;
						distinctCount = 0L;
					}
					distinctCount += 1L;
				} finally {
					row.rollback(mark);
				}
			}
			if (currentKey != null) {
				results.add(groupCountBindingSet(currentKey, distinctCount));
			}
			return;
		}
		int probeTick = 0;
		while (advance(cursor)) {
			LmdbNativeProbeDeadline.poll(++probeTick);
			int mark = row.mark();
			try {
				if (!prefixPattern.bind(cursor.quad(), row) || !acceptRun(row)) {
					continue;
				}
				// When run row counts are used, runs shorter than prefixMinRunCount are dropped;
				// otherwise every accepted run is emitted as its own group.
				if (!prefixCountRunRows || cursor.runRowCount() >= prefixMinRunCount) {
					AggState state = new AggState(aggregates, 16, orderedContext, sequentialDistinctChannels);
					if (prefixCountRunRows) {
						for (int i = 0; i < aggregates.length; i++) {
							// A fresh state starts at zero, so each count equals the run's row
							// count.
							state.counts[i] += cursor.runRowCount();
						}
					} else {
						state.add(row);
					}
					results.add(toPhysicalRow(groupKey(row), state, true));
				}
			} finally {
				row.rollback(mark);
			}
		}
	}

	/**
	 * Counts quads per subject or object root across the store. It requires run row counts, no run
	 * merging, one group slot, no key range or context restriction, and the group slot at the
	 * pattern's subject or object. A node-domain synopsis is tried first, then a root-domain
	 * cursor.
	 */
	private List<BindingSet> tryEvaluateDomainGroups(RowState row) {
		if (!prefixCountRunRows || prefixDistinctRuns || groupSlots.length != 1 || prefixRunPlan.hasKeyRange()
				|| prefixRunPlan.acceptedContexts() != null || prefixRunPlan.namedContextsOnly()) {
			return null;
		}
		long subj = prefixPattern.s.lookup(row.slots);
		long pred = prefixPattern.p.lookup(row.slots);
		long obj = prefixPattern.o.lookup(row.slots);
		long context = prefixPattern.c.lookup(row.slots);
		// Any position bound to a concrete id rules out a whole-store root domain.
		if (subj != -1L || pred != -1L || obj != -1L || context != -1L) {
			return null;
		}
		final boolean bySubject;
		final Term rootTerm;
		// The group slot picks the direction: subject roots for SOC, object roots for OSC.
		if (prefixPattern.s.hasSlot() && prefixPattern.s.slot == groupSlots[0]) {
			bySubject = true;
			rootTerm = prefixPattern.s;
		} else if (prefixPattern.o.hasSlot() && prefixPattern.o.slot == groupSlots[0]) {
			bySubject = false;
			rootTerm = prefixPattern.o;
		} else {
			return null;
		}
		ADJACENCY_DOMAIN_GROUP_ELIGIBLE.incrementAndGet();
		// May be null, and every use is guarded.
		LmdbAdjacencyOptimizationTelemetry optimization = LmdbAdjacencyOptimizationTelemetry.create(
				explainTarget, LmdbAdjacencyOptimizationTelemetry.Grain.ROOT,
				bySubject ? LmdbAdjacencyOptimizationTelemetry.Direction.SOC
						: LmdbAdjacencyOptimizationTelemetry.Direction.OSC);
		if (optimization != null) {
			optimization.trackPageHeaderFastPaths();
			optimization.trackPayloadDecodes();
			optimization.source("ROOT_DOMAIN_MERGE");
		}
		try (NativeReplayBindingList.Builder results = collectResults()) {
			boolean synopsisHandled = false;
			try (NativeLmdbQuerySource.NativeProbe probe =
					source.newProbe(row.cursorCancellation())) {
				NativeLmdbQuerySource.NodeDomainSynopsis synopsis =
						probe.nodeDomainSynopsis(bySubject);
				// A null synopsis falls through to the cursor path after the probe has closed.
				if (synopsis != null) {
					AggContext orderedContext = new AggContext(source, strictCompare, true);
					NativeLmdbQuerySource.NodeDomainSynopsis.RootCursor roots =
							synopsis.cursor();
					int pollTick = 0;
					while (roots.next()) {
						// Cancellation is polled with the tick before the increment and the
						// deadline with the tick after it.
						row.cancellation.poll(pollTick++);
						LmdbNativeProbeDeadline.poll(pollTick);
						appendDomainGroup(row, rootTerm, roots.rootId(), roots.quadMultiplicity(),
								orderedContext, results);
					}
					row.cancellation.check();
					synopsisHandled = true;
					if (optimization != null) {
						optimization.source("ROOT_DOMAIN_SYNOPSIS");
					}
				}
			} catch (IOException e) {
				throw new QueryEvaluationException(e);
			}
			// Success is recorded only after the probe has closed without failure.
			if (synopsisHandled) {
				ADJACENCY_DOMAIN_GROUP_RUNS.incrementAndGet();
				if (optimization != null) {
					optimization.publish(explainTarget);
				}
				return results.finish();
			}
			try (LmdbAdjacencyRootDomainCursor roots = LmdbAdjacencyRootDomainCursor.open(source, bySubject,
					prefixRootKindFilter, optimization, row.cancellation)) {
				// No root-domain cursor declines, so evaluatePrefixRuns goes on to the parallel
				// and serial paths.
				if (roots == null) {
					ADJACENCY_DOMAIN_GROUP_UNAVAILABLE.incrementAndGet();
					return null;
				}
				AggContext orderedContext = new AggContext(source, strictCompare, true);
				int pollTick = 0;
				while (roots.advance()) {
					row.cancellation.poll(pollTick++);
					LmdbNativeProbeDeadline.poll(pollTick);
					appendDomainGroup(row, rootTerm, roots.root(), roots.quadMultiplicity(),
							orderedContext, results);
				}
				row.cancellation.check();
				ADJACENCY_DOMAIN_GROUP_RUNS.incrementAndGet();
				if (optimization != null) {
					optimization.publish(explainTarget);
				}
			} catch (IOException e) {
				throw new QueryEvaluationException(e);
			}
			return results.finish();
		}
	}

	/**
	 * Roots below the minimum are skipped before binding. A root with multiplicity 12 and a
	 * minimum of 10 yields one row with every count at 12, while multiplicity 9 yields none.
	 */
	private void appendDomainGroup(RowState row, Term rootTerm,
			long rootId, long multiplicity, AggContext orderedContext,
			NativeReplayBindingList.Builder results) {
		// With the default minimum of 0, no root is skipped here.
		if (multiplicity < prefixMinRunCount) {
			return;
		}
		int mark = row.mark();
		try {
			if (!prefixPattern.bindTerm(rootTerm, rootId, row)
					|| !acceptRun(row)) {
				return;
			}
			AggState state = new AggState(aggregates, 16, orderedContext, sequentialDistinctChannels);
			for (int i = 0; i < aggregates.length; i++) {
				state.counts[i] = multiplicity;
			}
			results.add(toPhysicalRow(groupKey(row), state, true));
		} finally {
			row.rollback(mark);
		}
	}

	/**
	 * With no filter, every run is accepted.
	 */
	private boolean acceptRun(RowState row) {
		return prefixRunFilter == null || prefixRunFilter.accept(row);
	}

	/**
	 * Builds a group row whose single count is bound to the first aggregate's name.
	 */
	BindingSet groupCountBindingSet(GroupKey key, long count) {
		QueryBindingSet result = new QueryBindingSet(groupSlots.length + 1);
		for (int i = 0; i < groupSlots.length; i++) {
			long id = key.ids[i];
			// Ids -1 and 0 leave the group variable unbound.
			if (id != -1L && id != 0L) {
				result.addBinding(slotNames[groupSlots[i]], source.lazyValue(id,
						layout.positionMask(groupSlots[i])));
			}
		}
		// A BigInteger literal is typed xsd:integer.
		result.addBinding(aggregates[0].name, SimpleValueFactory.getInstance().createLiteral(BigInteger.valueOf(count)));
		return result;
	}

	/**
	 * Copies the slot ids into a new array, so later row changes do not alter the key.
	 */
	GroupKey groupKey(RowState row) {
		long[] ids = new long[groupSlots.length];
		for (int i = 0; i < groupSlots.length; i++) {
			ids[i] = row.slots[groupSlots[i]];
		}
		return new GroupKey(ids);
	}

	// Aggregates a join prefix against a factorized tail. On failure the tail is closed (with
	// close failures suppressed onto the original) and the failure rethrown.
	List<BindingSet> evaluateFactorized(RowState row, MultiJoinPlan plan, MultiJoinPlan.OrderedPlan derived,
			FactorizedTail tail) {
		List<BindingSet> results;
		try {
			AggContext orderedContext = new AggContext(source, strictCompare, true);
			results = evaluateFactorizedInternal(row, plan, derived, tail, orderedContext);
		} catch (RuntimeException | Error problem) {
			try {
				tail.close();
			} catch (RuntimeException | Error closeFailure) {
				// Needed because Throwable.addSuppressed throws IllegalArgumentException when
				// asked to suppress the same exception.
				if (problem != closeFailure) {
					problem.addSuppressed(closeFailure);
				}
			}
			throw problem;
		}
		// The engagement description is captured before close and built only when paths are
		// recorded.
		String strategy = LmdbNativeExplain.recordsExecutionPaths(explainTarget)
				? tail.describeEngagement() : null;
		// On success, the tail is closed here and engagement is recorded after close.
		tail.close();
		tail.recordEngagement();
		tail.metrics.deferStrategy(explainTarget, strategy);
		// Commit only after the result is complete and the tail has closed.
		tail.metrics.commitToParent();
		return results;
	}

	/**
	 * When the tail provides the grouping, a tail-grouped table receives per-prefix-row aggregates
	 * through its long groups. Otherwise the ordinary hash-channel table aggregates each prefix
	 * row against the tail. In both cases the prefix covers derived.order.length minus
	 * tail.branchCount() plans.
	 */
	List<BindingSet> evaluateFactorizedInternal(RowState row, MultiJoinPlan plan, MultiJoinPlan.OrderedPlan derived,
			FactorizedTail tail, AggContext context) {
		int prefixLength = derived.order.length - tail.branchCount();

		if (tail.groupsByTail()) {
			try (NativeGroupTable groups = NativeGroupTable.tailGrouped(aggregates, context, hashDistinctChannels)) {
				try (RowCursor prefix = openFactorizedPrefix(row, plan, derived, tail, prefixLength)) {
					// The prefix cursor is advanced directly, without the cancellation-aware
					// advance used by the sequential paths.
					while (prefix.next()) {
						tail.aggregateGrouped(row, groups.longGroups(), context);
					}
				} catch (IOException e) {
					throw new QueryEvaluationException(e);
				}
				return groups.results(this, tail.metrics);
			}
		}

		// Hash channels are used here rather than the sequential ones that the streaming paths
		// use.
		try (NativeGroupTable groups = NativeGroupTable.create(groupSlots, aggregates, context,
				hashDistinctChannels, false, true)) {
			try (RowCursor prefix = openFactorizedPrefix(row, plan, derived, tail, prefixLength)) {
				while (prefix.next()) {
					groups.aggregateFactorized(row, tail);
				}
			} catch (IOException e) {
				throw new QueryEvaluationException(e);
			}
			return groups.results(this, tail.metrics);
		}
	}

	// Opens the prefix through the chunk pipeline when it qualifies, otherwise the serial join
	// chain, and records which one was used in tail.prefixStrategy.
	private RowCursor openFactorizedPrefix(RowState row, MultiJoinPlan plan, MultiJoinPlan.OrderedPlan derived,
			FactorizedTail tail, int prefixLength) throws IOException {
		RowCursor prefix = LmdbNativeChunkPipeline.tryOpenPrefix(plan, derived, prefixLength, row,
				tail.memoBudget);
		// prefixStrategy records which route opened the prefix, so the engagement description can
		// report it.
		if (prefix != null) {
			tail.prefixStrategy = "chunkPipeline";
			return prefix;
		}
		tail.prefixStrategy = "chain";
		return plan.openChain(derived, prefixLength, row);
	}

	/**
	 * Adopts the first row's memory scope as the result scope if none was chosen. Returns false
	 * when the base bindings cannot be seeded; otherwise it refreshes the bound mask used by the
	 * estimates and candidates.
	 */
	boolean initialize(RowState row) {
		if (resultMemoryScope == null) {
			resultMemoryScope = row.memoryScope;
		}
		// Seeding failure is the signal callers turn into noInputResult.
		if (!NativeRowSeeder.seed(row.slots, layout, base, source)) {
			return false;
		}
		row.recomputeBoundMask();
		return true;
	}

	// Rewrites OPTIONAL over a bag join so that only the bag children covering the slots read by
	// the optional side and by the bag filters move under the LeftJoinPlan; the remaining
	// children stay as siblings in a new MultiJoinPlan. Returns null when the shape does not
	// split into two non-empty parts.
	static MultiJoinPlan reshapeLeftJoinForFactorization(LeftJoinPlan leftJoinPlan) {
		if (!(leftJoinPlan.left instanceof MultiJoinPlan)) {
			return null;
		}
		// A negative read mask means the right side's reads are not known, and no reshape is
		// tried.
		long rightReads = LmdbNativeAggregateCompiler.memoReadMask(leftJoinPlan.right);
		if (rightReads < 0L) {
			return null;
		}
		MultiJoinPlan leftBag = (MultiJoinPlan) leftJoinPlan.left;
		// Kept children must cover the slots the optional side reads and every slot a bag filter reads.
		long keepReads = rightReads;
		// A filter with an unknown mask stops the reshape; otherwise its reads join the slots to
		// keep.
		for (MaskedFilter filter : leftBag.filters) {
			if (filter.mask < 0L) {
				return null;
			}
			keepReads |= filter.mask;
		}
		// Only slots the bag actually produces need covering.
		long needCover = keepReads & leftBag.producedMask();
		ArrayList<SlotPlan> keep = new ArrayList<>();
		boolean[] kept = new boolean[leftBag.children.length];
		int firstKeepIndex = -1;
		long keepProduced = 0L;
		// Greedy scan in child order: a child is kept only if it produces a slot still uncovered.
		// To cover {a,b} with child 0 making c, child 1 making a and child 2 making a and b,
		// children 1 and 2 are kept and child 0 stays outside.
		for (int i = 0; i < leftBag.children.length; i++) {
			SlotPlan child = leftBag.children[i];
			if ((needCover & ~keepProduced) != 0L
					&& (child.producedMask() & needCover & ~keepProduced) != 0L) {
				keep.add(child);
				kept[i] = true;
				if (firstKeepIndex < 0) {
					firstKeepIndex = i;
				}
				keepProduced |= child.producedMask();
			}
		}
		// Both parts must be non-empty.
		if ((needCover & ~keepProduced) == 0L && !keep.isEmpty()
				&& keep.size() != leftBag.children.length) {
			// A single kept child with no bag filters is used as it is. Otherwise the kept
			// children and all of the bag's filters form the new left side.
			SlotPlan keepPlan = keep.size() == 1 && leftBag.filters.length == 0
					? keep.get(0) : new MultiJoinPlan(keep.toArray(SlotPlan[]::new), leftBag.filters);
			SlotPlan[] children = new SlotPlan[leftBag.children.length - keep.size() + 1];
			int at = 0;
			for (int i = 0; i < leftBag.children.length; i++) {
				// The new left join takes the place of the first kept child, and the other kept
				// children drop out of the outer list. In the example above, the result is child 0
				// followed by the left join.
				if (i == firstKeepIndex) {
					children[at++] = new LeftJoinPlan(keepPlan, leftJoinPlan.right,
							leftJoinPlan.lexicalSharedSlots, leftJoinPlan.lexicalHashKeys,
							leftJoinPlan.lexicalProblemSlots);
				} else if (!kept[i]) {
					children[at++] = leftBag.children[i];
				}
			}
			return new MultiJoinPlan(children, new MaskedFilter[0]);
		}
		return null;
	}

	// Flattens a left-deep join whose trailing right sides are patterns into one MultiJoinPlan
	// over a replay-safe root. Returns null when there is nothing to peel or a trailing pattern
	// produces a slot the root binds only optionally.
	static MultiJoinPlan peelTrailingPatterns(SlotPlan arg) {
		ArrayList<SlotPlan> trailingReversed = new ArrayList<>();
		SlotPlan node = arg;
		// Walks down the left spine collecting pattern right sides, so they are gathered
		// last-first.
		while (node instanceof JoinPlan && ((JoinPlan) node).right instanceof PatternPlan) {
			trailingReversed.add(((JoinPlan) node).right);
			node = ((JoinPlan) node).left;
		}
		if (trailingReversed.isEmpty()) {
			return null;
		}
		// The remaining root must itself replay encounter order, or no flattening is offered.
		if (!SlotPlan.encounterOrderReplaySafe(node)) {
			return null;
		}
		// Slots the root may produce without assuring them. A trailing pattern producing one of
		// them declines the rewrite.
		long optionalOnly = node.producedMask() & ~SlotPlan.assuredMask(node);
		for (SlotPlan pattern : trailingReversed) {
			if ((pattern.producedMask() & optionalOnly) != 0L) {
				return null;
			}
		}
		SlotPlan[] children = new SlotPlan[trailingReversed.size() + 1];
		children[0] = node;
		// Reversed back, so the result is the root followed by the patterns in their original join
		// order.
		for (int i = 0; i < trailingReversed.size(); i++) {
			children[i + 1] = trailingReversed.get(trailingReversed.size() - 1 - i);
		}
		return new MultiJoinPlan(children, new MaskedFilter[0]);
	}

	/**
	 * A grouped query over no input yields no rows. An ungrouped one yields one row from an empty
	 * state with sawRow false, so COUNT is 0.
	 */
	List<BindingSet> noInputResult() {
		if (groupSlots.length != 0) {
			return List.of();
		}
		return List.of(toBindingSet(null, new AggState(aggregates, 16, aggContext,
				sequentialDistinctChannels), false));
	}

	// One (group id, count) row as a BindingSet; the group binding is omitted for ungrouped
	// counts and for unbound ids.
	BindingSet kernelGroupRow(long groupId, long count) {
		cancellation.check();
		LmdbNativeProbeDeadline.poll(0);
		QueryBindingSet result = new QueryBindingSet(groupSlots.length + aggregates.length);
		// A group binding is written only for exactly one group slot; ids -1 and 0 leave it
		// unbound.
		if (groupSlots.length == 1 && groupId != -1L
				&& groupId != 0L) {
			result.addBinding(slotNames[groupSlots[0]],
					source.lazyValue(groupId, layout.positionMask(groupSlots[0])));
		}
		// One shared xsd:integer literal for every count slot.
		Literal countLiteral = SimpleValueFactory.getInstance().createLiteral(BigInteger.valueOf(count));
		for (int i = 0; i < aggregates.length; i++) {
			cancellation.poll(i);
			LmdbNativeProbeDeadline.poll(i);
			result.addBinding(aggregates[i].name, countLiteral);
		}
		cancellation.check();
		LmdbNativeProbeDeadline.poll(0);
		return result;
	}

	// Decodes one kernel output row: group ids first, then each aggregate output by its encoding
	// (integer literal, numeric hook result, row-aggregate hook result, or a lazy term id).
	// Missing values leave their bindings out.
	BindingSet kernelGroupRow(long[] rowBuf, int base, LmdbNativeKernelBindings.KernelGroupLayout layout,
			LmdbNativeKernelHooks hooks) {
		cancellation.check();
		LmdbNativeProbeDeadline.poll(0);
		QueryBindingSet result = new QueryBindingSet(layout.groupEngineSlots.length + layout.outs.length);
		for (int i = 0; i < layout.groupEngineSlots.length; i++) {
			cancellation.poll(i);
			LmdbNativeProbeDeadline.poll(i);
			// Group ids come first in the row buffer, starting at base.
			long id = rowBuf[base + i];
			if (id != -1L && id != 0L) {
				result.addBinding(slotNames[layout.groupEngineSlots[i]], source.lazyValue(id,
						this.layout.positionMask(layout.groupEngineSlots[i])));
			}
		}
		// Each output advances the offset by its encoding's width, so wider encodings consume more
		// than one buffer word.
		int offset = base + layout.groupEngineSlots.length;
		for (int i = 0; i < layout.outs.length; i++) {
			cancellation.poll(i);
			LmdbNativeProbeDeadline.poll(i);
			LmdbNativeKernelBindings.AggOut out = layout.outs[i];
			long raw = rowBuf[offset];
			offset += LmdbNativeKernelBindings.encodingWidth(out.encoding);
			// Encoding 0 is a raw count, and 1 and 3 are handles resolved by the hooks.
			switch (out.encoding) {
			case 0:
				result.addBinding(out.spec.name,
						SimpleValueFactory.getInstance().createLiteral(BigInteger.valueOf(raw)));
				break;
			case 1: {
				// Math.toIntExact throws ArithmeticException when the handle exceeds the int
				// range.
				Literal numeric = hooks.numericResult(i, Math.toIntExact(raw));
				if (numeric != null) {
					result.addBinding(out.spec.name, numeric);
				}
				break;
			}
			case 3: {
				Value value = hooks.rowAggregateResult(i, Math.toIntExact(raw));
				if (value != null) {
					result.addBinding(out.spec.name, value);
				}
				break;
			}
			// Other encodings are term ids, with -1 meaning unbound. The position mask is looked
			// up by the aggregate's name.
			default:
				if (raw != -1L) {
					result.addBinding(out.spec.name, source.lazyValue(raw, this.layout.positionMask(out.spec.name)));
				}
				break;
			}
		}
		cancellation.check();
		LmdbNativeProbeDeadline.poll(0);
		return result;
	}

	// One row of group ids followed by counts, as a BindingSet with xsd:integer count literals.
	BindingSet toCountBindingSet(long[] row) {
		cancellation.check();
		QueryBindingSet result = new QueryBindingSet(groupSlots.length + aggregates.length);
		for (int i = 0; i < groupSlots.length; i++) {
			long id = row[i];
			if (id != -1L && id != 0L) {
				result.addBinding(slotNames[groupSlots[i]], source.lazyValue(id,
						layout.positionMask(groupSlots[i])));
			}
		}
		// Count i is read at row[groupSlots.length + i], after the group ids.
		for (int i = 0; i < aggregates.length; i++) {
			result.addBinding(aggregates[i].name,
					SimpleValueFactory.getInstance().createLiteral(BigInteger.valueOf(row[groupSlots.length + i])));
		}
		return result;
	}

	/**
	 * Group ids come from the key unless it is null, which marks an ungrouped row; ids -1 and 0
	 * mean unbound. Aggregates whose value is null are left out.
	 */
	BindingSet toBindingSet(NativeLmdbQuerySource valueSource,
			GroupKey key, AggState state, boolean sawRow) {
		cancellation.check();
		QueryBindingSet result = new QueryBindingSet(groupSlots.length + aggregates.length);
		if (key != null) {
			for (int i = 0; i < groupSlots.length; i++) {
				long id = key.ids[i];
				if (id != -1L && id != 0L) {
					result.addBinding(slotNames[groupSlots[i]], valueSource.lazyValue(id,
							layout.positionMask(groupSlots[i])));
				}
			}
		}
		for (int i = 0; i < aggregates.length; i++) {
			Value value = aggregateResultValue(i, state, sawRow);
			if (value != null) {
				result.addBinding(aggregates[i].name, value);
			}
		}
		return result;
	}

	/**
	 * Cached after the first build. The name order matches the cell order produced by
	 * toPhysicalRow.
	 */
	NativeResultRow.Schema physicalSchema() {
		if (physicalSchema == null) {
			String[] names = new String[groupSlots.length + aggregates.length];
			for (int index = 0; index < groupSlots.length; index++) {
				names[index] = slotNames[groupSlots[index]];
			}
			for (int index = 0; index < aggregates.length; index++) {
				names[groupSlots.length + index] = aggregates[index].name;
			}
			physicalSchema = new NativeResultRow.Schema(names);
		}
		return physicalSchema;
	}

	// Builds a physical row. Only lexical-length demands carry their summary forward; all other
	// aggregates are finalized into RDF cells.
	NativeResultRow toPhysicalRow(GroupKey key, AggState state, boolean sawRow) {
		cancellation.check();
		// Ensures the cached schema exists before it is attached to the row.
		physicalSchema();
		NativeResultCell[] cells = new NativeResultCell[groupSlots.length + aggregates.length];
		for (int index = 0; index < groupSlots.length; index++) {
			// A null key, used for ungrouped rows, makes every group cell unbound.
			long id = key == null ? -1L : key.ids[index];
			Value value = id == -1L || id == 0L ? null
					: source.lazyValue(id, layout.positionMask(groupSlots[index]));
			cells[index] = value == null ? NativeResultCell.unbound() : NativeResultCell.term(value);
		}
		for (int index = 0; index < aggregates.length; index++) {
			// A lexical-length demand stores only the concatenated length, skipping
			// aggregateResultValue, which would reject it.
			if (aggregates[index].resultDemand == NativeAggregateResultDemand.LEXICAL_LENGTH) {
				cells[groupSlots.length + index] =
						NativeResultCell.lexicalLength(state.concatLengths[index]);
				LENGTH_SUMMARY_RESULTS.incrementAndGet();
				LmdbNativeExplain.addRuntimeMetric(explainTarget, "aggregateLengthSummariesActual", 1L);
			} else {
				Value value = aggregateResultValue(index, state, sawRow);
				cells[groupSlots.length + index] =
						value == null ? NativeResultCell.unbound() : NativeResultCell.term(value);
			}
		}
		cancellation.check();
		return new NativeResultRow(physicalSchema, cells);
	}

	BindingSet toBindingSet(GroupKey key, AggState state, boolean sawRow) {
		return toBindingSet(source, key, state, sawRow);
	}

	// Final value of one aggregate; null leaves the binding unbound (type errors included).
	private Value aggregateResultValue(int index, AggState state, boolean sawRow) {
		AggregateSpec aggregate = aggregates[index];
		// Summaries must have been handled by toPhysicalRow before this point.
		if (aggregate.resultDemand != NativeAggregateResultDemand.FULL_VALUE) {
			throw new IllegalStateException("Unconsumed aggregate lexical summary at RDF result boundary");
		}
		switch (aggregate.kind) {
		case COUNT: {
			// With no rows the count is 0, whatever the state holds.
			return SimpleValueFactory.getInstance().createLiteral(BigInteger.valueOf(sawRow ? state.count(index) : 0L));
		}
		case SUM: {
			// A type error anywhere leaves the result unbound, even when nothing was folded.
			state.finishDistinctValueAggregate(index, cancellation);
			// The distinct values are finished first, so type errors found while folding them are
			// seen here.
			if (state.typeErrors != null && state.typeErrors[index]) {
				return null;
			}
			Literal total = state.sumValue(index);
			return total == null ? AggContext.INTEGER_ZERO : total;
		}
		case AVG:
			// Type errors are checked before the count test.
			state.finishDistinctValueAggregate(index, cancellation);
			if (state.typeErrors != null && state.typeErrors[index]) {
				return null;
			}
			// No counted values gives integer 0 rather than a division by zero.
			if (state.avgCounts == null || state.avgCounts[index] == 0L) {
				return AggContext.INTEGER_ZERO;
			}
			{
				Literal current = state.sumValue(index);
				Literal sum = current == null ? AggContext.INTEGER_ZERO : current;
				// Sum divided by count through MathUtil: a sum of 7 over 2 values gives the
				// decimal 3.5.
				return MathUtil.compute(sum,
						SimpleValueFactory.getInstance().createLiteral(state.avgCounts[index]), MathExpr.MathOp.DIVIDE);
			}
		case MIN:
		case MAX:
		case SAMPLE: {
			// MIN, MAX and SAMPLE all read the value stored by the state.
			return state.extremeValue(index);
		}
		case GROUP_CONCAT: {
			// GROUP_CONCAT is returned as a plain string literal of the concatenated text.
			return SimpleValueFactory.getInstance().createLiteral(state.concatValue(index));
		}
		case CUSTOM: {
			// A collector reporting an evaluation error leaves the binding unbound rather than
			// failing the query.
			try {
				return state.customCollectors[index].getFinalValue();
			} catch (ValueExprEvaluationException typeError) {
				return null;
			}
		}
		default:
			// Reached only for a kind not listed above.
			throw new AssertionError(aggregate.kind);
		}
	}

}
