/*
 * Computes SPARQL GROUP BY results over a native LMDB slot plan: it gathers candidate aggregation
 * strategies, lets a cost arbiter pick and run one, and falls back to a sequential hash-table fold
 * when none of them produces a result. The first hasNext call runs evaluateAll. That seeds a
 * RowState from the outer bindings, opens or joins a fused runtime session, and runs
 * evaluateInitialized against a copy of the iteration whose input plan is borrowed from a filter
 * lease. offerCandidates registers each applicable strategy as a proposal with a work estimate,
 * and result rows are built by toPhysicalRow or toBindingSet from group keys and AggState. Result
 * resources belong to the root iteration and are closed on close; all copies share one
 * cancellation token, which is checked throughout.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.math.BigInteger;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Spliterator;
import java.util.concurrent.TimeUnit;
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
 * Evaluates GROUP BY over a native slot plan. Candidate aggregation strategies are offered to a cost arbiter, and only
 * the selected one is executed; when every candidate declines, a sequential fold is used as fallback.
 */
@Experimental
final class NativeGroupIteration implements CloseableIteration<BindingSet>, CooperativeCancellation {

	/** Identity linking the aggregate execution events of this boundary. */
	final long diagnosticBoundaryId = NativeAggregateExecutionEvent.nextBoundaryId();

	/**
	 * Memory scope charged for materialized results. initialize adopts it from the first RowState
	 * it sees; otherwise resultLedger opens it lazily.
	 */
	private LmdbNativeQueryMemoryScope resultMemoryScope;

	/**
	 * Used only to log the inputs of a forced GROUP BY decision at info level.
	 */
	private static final Logger logger = LoggerFactory.getLogger(NativeGroupIteration.class);
	/**
	 * Static counters shared by all iterations and threads; AtomicLong keeps concurrent increments
	 * exact.
	 */
	static final AtomicLong PRIMITIVE_TUPLE_GROUP_ROWS = new AtomicLong();
	static final AtomicLong PRIMITIVE_COUNT_GROUP_ROWS = new AtomicLong();
	static final AtomicLong ORDERED_GROUP_ROWS = new AtomicLong();
	static final AtomicLong ORDERED_GROUPS = new AtomicLong();
	static final AtomicLong ADJACENCY_DOMAIN_GROUP_RUNS = new AtomicLong();
	/**
	 * The eligible counter counts domain-group attempts that pass all shape checks. The runs
	 * counter counts attempts completed by the synopsis or the root-domain cursor. The unavailable
	 * counter counts attempts where the root-domain cursor could not be opened.
	 */
	static final AtomicLong ADJACENCY_DOMAIN_GROUP_ELIGIBLE = new AtomicLong();
	static final AtomicLong ADJACENCY_DOMAIN_GROUP_UNAVAILABLE = new AtomicLong();
	/**
	 * Store access used to resolve values lazily and to open probes, prefix runs and parallel
	 * sibling sources.
	 */
	final NativeLmdbQuerySource source;
	/**
	 * Input plan to aggregate. withArg makes a copy that differs only in this field.
	 */
	final SlotPlan arg;
	final NativeSlotLayout layout;
	/**
	 * Variable names indexed by slot number; used to name the group bindings in result rows.
	 */
	final String[] slotNames;
	/**
	 * Slots forming the group key. An empty array means one global group, so noInputResult returns
	 * one row and proposals predict one row when there is no HAVING.
	 */
	final int[] groupSlots;
	/**
	 * Aggregate specifications. Their order fixes the column order after the group slots and the
	 * per-index arrays read from AggState.
	 */
	final AggregateSpec[] aggregates;
	/**
	 * Non-null only when tryCreate recognizes the plan, grouping and aggregates as countable
	 * through an index; it is then offered as the indexedCount strategy.
	 */
	final LmdbNativeIndexedCount indexedCount;
	/**
	 * Context built without the third constructor flag. It is used by the WCOJ and term-domain
	 * paths, by noInputResult, and by the nested loop when the input is not replay-safe.
	 */
	final AggContext aggContext;
	/**
	 * Non-null only when tryCreate finds a term-domain plan for this grouping; it is then offered
	 * as termDomain.
	 */
	final NativeTermDomainPlan termDomain;
	/** DISTINCT channels used when the input is folded sequentially. */
	final AggregateDistinctChannels sequentialDistinctChannels;
	/** DISTINCT channels where every channel is hashed. */
	final AggregateDistinctChannels hashDistinctChannels;

	/**
	 * Passed to every AggContext built in this class, including those for hedge shadows and
	 * fallbacks.
	 */
	final boolean strictCompare;
	/**
	 * Outer bindings seeded into each RowState. When non-empty, alternatives and the type-matrix
	 * strategy are not offered.
	 */
	final BindingSet base;
	final PatternPlan prefixPattern;
	/**
	 * Together with prefixPattern, enables the prefix-run strategy. Both must be non-null, and no
	 * slot of the pattern may be bound at runtime.
	 */
	final LmdbPrefixRunPlan prefixRunPlan;
	/**
	 * When set, each run adds its row count to every aggregate instead of folding its bound row.
	 * The adjacency domain-group path also requires it.
	 */
	final boolean prefixCountRunRows;
	/**
	 * When set together with group slots, runs are counted per group key instead of being emitted
	 * as rows of their own.
	 */
	final boolean prefixDistinctRuns;
	/** Prefix-run filter. Carries evaluator allocations that must be released. */
	final NativeBooleanFilter prefixRunFilter;
	/** Term-kind filter applied to the roots of the adjacency domain scan. */
	final LmdbNativeTermKindFilter prefixRootKindFilter;
	/**
	 * With run-row counting, runs or domain roots with fewer rows than this are skipped.
	 */
	final long prefixMinRunCount;
	/**
	 * Prepared before strategies run (outside preview) and offered as existsIntersection; it can
	 * also supply the IR work estimate.
	 */
	final LmdbNativeExistsIntersection existsIntersection;
	/** Aggregate evaluated directly over an adjacency domain. */
	final LmdbAdjacencyAggregatePlan adjacencyAggregate;
	/**
	 * Assigned after construction and copied by withArg. It is offered only when there are no
	 * outer bindings.
	 */
	LmdbNativeTypeMatrix typeMatrix;
	/** Alternative group steps, offered only when there are no outer bindings. */
	List<NativeGroupStep.Alternative> alternatives = List.of();
	/**
	 * Passed to IR admission and kernels. When it is null and there are no group slots, every
	 * proposal predicts exactly one result row.
	 */
	final ValueExpr havingCondition;
	/**
	 * Receives execution paths, runtime metrics and runtime plans; may be null, as produceBackup
	 * checks.
	 */
	final TupleExpr explainTarget;
	/**
	 * Token shared with every withArg copy. close and requestCancellation both signal it.
	 */
	final NativeCancellationToken cancellation;
	/**
	 * Strategy tag forced for this thread, or null. It drives arbiter forcing, IR tag naming,
	 * whether fixed contexts are allowed, and whether a nested loop is offered for opaque
	 * aggregates.
	 */
	final String forcedExecutionStrategy;
	/**
	 * Carried unchanged into copies made by withArg.
	 */
	final QueryEvaluationContext evaluationContext;

	/**
	 * Built once by the first hasNext from evaluateAll; null before that and after close.
	 */
	Iterator<BindingSet> resultIterator;
	/**
	 * Row fetched ahead by hasNext and handed out and cleared by next.
	 */
	BindingSet next;

	/**
	 * Resources closed by close. Only the root iteration fills this list, because copies forward
	 * their registrations.
	 */
	private List<AutoCloseable> resultResources;
	/**
	 * Null on the root iteration. On copies it always points at the root, so copies of copies
	 * still forward to one owner.
	 */
	private NativeGroupIteration resultOwner;

	/** Count of aggregate results emitted as lexical-length summaries. */
	static final AtomicLong LENGTH_SUMMARY_RESULTS = new AtomicLong();

	/**
	 * Volatile so hasNext and requestCancellation on other threads see a close without taking the
	 * lock.
	 */
	volatile boolean closed;

	/**
	 * Every constructor forwards to the private one, passing null, false or 0L for absent
	 * features. All paths except forStructuralReducer and withArg derive a fresh token from the
	 * source.
	 */
	NativeGroupIteration(NativeLmdbQuerySource source, SlotPlan arg, NativeSlotLayout layout, int[] groupSlots,
			AggregateSpec[] aggregates, boolean strictCompare, BindingSet base,
			PatternPlan prefixPattern, LmdbPrefixRunPlan prefixRunPlan, boolean prefixCountRunRows,
			TupleExpr explainTarget) {
		// The forced strategy is read from the calling thread here, at construction, so it is
		// fixed before evaluation starts.
		this(source, arg, layout, groupSlots, aggregates, strictCompare, base, prefixPattern, prefixRunPlan,
				prefixCountRunRows, false, null, null, 0L, null, null, null, explainTarget,
				LmdbNativeEvaluationStrategy.forcedExecutionStrategyForCurrentThread());
	}

	NativeGroupIteration(NativeLmdbQuerySource source, SlotPlan arg, NativeSlotLayout layout, int[] groupSlots,
			AggregateSpec[] aggregates, boolean strictCompare, BindingSet base,
			PatternPlan prefixPattern, LmdbPrefixRunPlan prefixRunPlan, boolean prefixCountRunRows,
			boolean prefixDistinctRuns, NativeBooleanFilter prefixRunFilter, long prefixMinRunCount,
			LmdbNativeExistsIntersection existsIntersection, TupleExpr explainTarget) {
		this(source, arg, layout, groupSlots, aggregates, strictCompare, base, prefixPattern, prefixRunPlan,
				prefixCountRunRows, prefixDistinctRuns, prefixRunFilter, null, prefixMinRunCount,
				existsIntersection, null, null, explainTarget,
				LmdbNativeEvaluationStrategy.forcedExecutionStrategyForCurrentThread());
	}

	NativeGroupIteration(NativeLmdbQuerySource source, SlotPlan arg, NativeSlotLayout layout, int[] groupSlots,
			AggregateSpec[] aggregates, boolean strictCompare, BindingSet base,
			PatternPlan prefixPattern, LmdbPrefixRunPlan prefixRunPlan, boolean prefixCountRunRows,
			boolean prefixDistinctRuns, NativeBooleanFilter prefixRunFilter, long prefixMinRunCount,
			LmdbNativeExistsIntersection existsIntersection, LmdbAdjacencyAggregatePlan adjacencyAggregate,
			ValueExpr havingCondition, TupleExpr explainTarget) {
		this(source, arg, layout, groupSlots, aggregates, strictCompare, base, prefixPattern, prefixRunPlan,
				prefixCountRunRows, prefixDistinctRuns, prefixRunFilter, null, prefixMinRunCount, existsIntersection,
				adjacencyAggregate, havingCondition, explainTarget,
				NativeCancellationToken.forSource(source),
				LmdbNativeEvaluationStrategy.forcedExecutionStrategyForCurrentThread(), null);
	}

	NativeGroupIteration(NativeLmdbQuerySource source, SlotPlan arg, NativeSlotLayout layout, int[] groupSlots,
			AggregateSpec[] aggregates, boolean strictCompare, BindingSet base,
			PatternPlan prefixPattern, LmdbPrefixRunPlan prefixRunPlan, boolean prefixCountRunRows,
			boolean prefixDistinctRuns, NativeBooleanFilter prefixRunFilter,
			LmdbNativeTermKindFilter prefixRootKindFilter, long prefixMinRunCount,
			LmdbNativeExistsIntersection existsIntersection, LmdbAdjacencyAggregatePlan adjacencyAggregate,
			ValueExpr havingCondition, TupleExpr explainTarget, String forcedExecutionStrategy) {
		this(source, arg, layout, groupSlots, aggregates, strictCompare, base, prefixPattern, prefixRunPlan,
				prefixCountRunRows, prefixDistinctRuns, prefixRunFilter, prefixRootKindFilter, prefixMinRunCount,
				existsIntersection, adjacencyAggregate, havingCondition, explainTarget,
				NativeCancellationToken.forSource(source), forcedExecutionStrategy, null);
	}

	NativeGroupIteration(NativeLmdbQuerySource source, SlotPlan arg, NativeSlotLayout layout, int[] groupSlots,
			AggregateSpec[] aggregates, boolean strictCompare, BindingSet base,
			PatternPlan prefixPattern, LmdbPrefixRunPlan prefixRunPlan, boolean prefixCountRunRows,
			boolean prefixDistinctRuns, NativeBooleanFilter prefixRunFilter,
			LmdbNativeTermKindFilter prefixRootKindFilter, long prefixMinRunCount,
			LmdbNativeExistsIntersection existsIntersection, LmdbAdjacencyAggregatePlan adjacencyAggregate,
			ValueExpr havingCondition, TupleExpr explainTarget, String forcedExecutionStrategy,
			QueryEvaluationContext evaluationContext) {
		this(source, arg, layout, groupSlots, aggregates, strictCompare, base, prefixPattern, prefixRunPlan,
				prefixCountRunRows, prefixDistinctRuns, prefixRunFilter, prefixRootKindFilter, prefixMinRunCount,
				existsIntersection, adjacencyAggregate, havingCondition, explainTarget,
				NativeCancellationToken.forSource(source), forcedExecutionStrategy, evaluationContext);
	}

	/**
	 * Creates an iteration used as a structural reducer: the input plan is a placeholder and the cancellation token is
	 * a child of the given one.
	 */
	static NativeGroupIteration forStructuralReducer(NativeLmdbQuerySource source, NativeSlotLayout layout,
			int[] groups, AggregateSpec[] specs, NativeCancellationToken cancellation, TupleExpr target) {
		// Builds a global-style reducer: strict comparison, no outer bindings and no prefix,
		// filter, intersection or adjacency features. Only the general strategies can apply.
		return new NativeGroupIteration(source, SlotPlan.singleton(), layout, groups, specs, true,
				EmptyBindingSet.getInstance(), null, null, false, false, null, null, 0L, null, null, null, target,
				new NativeCancellationToken(cancellation), null, null);
	}

	private NativeGroupIteration(NativeLmdbQuerySource source, SlotPlan arg, NativeSlotLayout layout,
			int[] groupSlots, AggregateSpec[] aggregates, boolean strictCompare, BindingSet base,
			PatternPlan prefixPattern, LmdbPrefixRunPlan prefixRunPlan, boolean prefixCountRunRows,
			boolean prefixDistinctRuns, NativeBooleanFilter prefixRunFilter,
			LmdbNativeTermKindFilter prefixRootKindFilter, long prefixMinRunCount,
			LmdbNativeExistsIntersection existsIntersection, LmdbAdjacencyAggregatePlan adjacencyAggregate,
			ValueExpr havingCondition, TupleExpr explainTarget, NativeCancellationToken cancellation,
			String forcedExecutionStrategy, QueryEvaluationContext evaluationContext) {
		this.source = source;
		this.arg = arg;
		this.layout = layout;
		// Slot names are cached from the layout once, so row building does not go back to the
		// layout for names.
		this.slotNames = layout.slotNames();
		this.groupSlots = groupSlots;
		this.aggregates = aggregates;
		// Specialist plans are derived eagerly. Each tryCreate yields null when its strategy does
		// not fit, and a null field suppresses the matching offer in offerCandidates.
		this.indexedCount = LmdbNativeIndexedCount.tryCreate(arg, groupSlots, aggregates);
		this.aggContext = new AggContext(source, strictCompare);
		this.termDomain = NativeTermDomainPlan.tryCreate(arg, groupSlots, aggregates, explainTarget);
		// Two channel sets are kept. Sequential folds, ordered groups and the specialists use the
		// sequential set, and only evaluateFactorizedInternal uses the all-hash set.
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
	 * Checks run in a fixed order: closed first, then a pending cancellation, then a buffered row,
	 * and only then the full computation. A cancellation raised during evaluation goes to
	 * finishCancellation instead of propagating directly.
	 */
	@Override
	public boolean hasNext() {
		if (closed) {
			return false;
		}
		KernelQueryCancelledException cancellationSignal = cancellation.pollCancellation();
		if (cancellationSignal != null) {
			return finishCancellation(cancellationSignal);
		}
		if (next != null) {
			return true;
		}
		// The whole result is materialized on the first call; later calls only step through the
		// list.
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
	 * Closes the iteration and normally reports exhaustion. The exception is rethrown only when
	 * the token does not own this cancellation or when it carries suppressed failures, so cleanup
	 * errors are not lost.
	 */
	private boolean finishCancellation(KernelQueryCancelledException cancelled) {
		close();
		if (cancellation.unownedCancellation(cancelled) || cancelled.getSuppressed().length != 0) {
			KernelRuntime.rethrowCloseFailure(cancelled);
		}
		return false;
	}

	/**
	 * Relies on hasNext to fill the buffered row, then clears it so the next hasNext advances.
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
	 * Synchronized with ownResultResource so no resource is added while the list is drained. Every
	 * resource is closed even if an earlier one fails; failures are combined through closeResource
	 * and thrown once at the end.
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
	 * Registers a resource to be closed together with this iteration. Attempt copies delegate to their owning
	 * iteration; after close the resource is closed right away.
	 */
	synchronized void ownResultResource(final AutoCloseable resource) {
		// Copies never hold resources themselves, so a registration on a copy is handed to the
		// root owner.
		if (resultOwner != null) {
			resultOwner.ownResultResource(resource);
			return;
		}
		if (closed) {
			// A failure while closing the late resource is thrown before the token is checked.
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

	/** Lazily opens the memory scope for materialized results and returns its ledger. */
	LmdbQueryMemoryManager.QueryLedger resultLedger() {
		// Synthetic sources share the memory scope of their execution context; any other source
		// gets a new scope. If initialize already adopted the row's scope, that scope is kept.
		if (resultMemoryScope == null) {
			resultMemoryScope = source instanceof SyntheticValueSource synthetic
					? synthetic.executionContext().memoryScope()
					: new LmdbNativeQueryMemoryScope();
		}
		// The ledger is taken against the query memory pool that LmdbNativeHashJoin exposes.
		return resultMemoryScope.ledger(LmdbNativeHashJoin.queryMemory());
	}

	/** Creates a result accumulator bound to the result ledger. */
	NativeReplayBindingList.Builder collectResults() {
		// The builder receives this iteration and the result ledger, so collected rows are charged
		// to the result memory scope.
		return new NativeReplayBindingList.Builder(this, resultLedger());
	}

	/**
	 * Returns false once closed, so callers can tell the request had no effect. Otherwise it only
	 * signals the token and does not close.
	 */
	@Override
	public boolean requestCancellation() {
		if (closed) {
			return false;
		}
		cancellation.requestCancellation();
		return true;
	}

	/** Reduces every input row into group-by result rows. */
	List<BindingSet> evaluateAll() {
		// The cancellation scope and both phase spans are closed on every exit, but complete is
		// called only after a successful run. A failing or cancelled run therefore leaves the
		// phases uncompleted.
		try (NativeCancellationToken.Scope cancellationScope = cancellation.enter();
				NativeExecutionPhaseEvent.Span phase = NativeExecutionPhaseEvent.start("group", cancellation);
				NativeExecutionPhaseEvent.InputScope inputPhases = NativeExecutionPhaseEvent
						.inputScope(cancellation)) {
			List<BindingSet> results = evaluateAllUnmeasured();
			inputPhases.complete();
			phase.complete();
			return results;
		}
	}

	private List<BindingSet> evaluateAllUnmeasured() {
		cancellation.check();
		// A fresh RowState is seeded from the outer bindings. When seeding fails there is no
		// input, and the prefix-run filter is closed right here, because the finally block below
		// is not reached on that path.
		RowState row = new RowState(source, layout, base, explainTarget, cancellation);
		if (!initialize(row)) {
			LmdbNativeExplain.recordExecutionPath(explainTarget, "emptySeed");
			if (prefixRunFilter != null) {
				prefixRunFilter.close();
			}
			return noInputResult();
		}
		// The runtime plan is recorded against the mask of slots bound after seeding.
		row.runtimePlan = LmdbNativeExplain.recordRuntimeEntryPlan(explainTarget, arg, layout,
				row.boundMask());
		LmdbNativeExplain.addRuntimeMetric(explainTarget, "nativeInvocationsActual", 1L);
		// A fused session already attached to the thread is reused and left open. Only a session
		// created here is closed in the finally block.
		LmdbFusedSipFactorizedRuntime.Session inherited = LmdbFusedSipFactorizedRuntime.currentOrNull();
		boolean ownsSession = inherited == null;
		LmdbFusedSipFactorizedRuntime.Session session = ownsSession
				? LmdbFusedSipFactorizedRuntime.create(System.identityHashCode(arg), row.runtimePlan != null)
				: inherited;
		boolean completed = false;
		try (LmdbFusedSipFactorizedRuntime.Scope ignored = LmdbFusedSipFactorizedRuntime.attach(session)) {
			List<BindingSet> result = evaluateInitialized(row);
			cancellation.check();
			// Hedge backup results are not recorded here; produceBackup records the boundary on
			// its own shadow session.
			if (!(result instanceof HedgeAggregateResult)) {
				session.recordMaterializationBoundary(result.size());
			}
			// completeRuntimePlan runs only after success, while fused telemetry is attached even
			// when evaluation failed.
			completed = true;
			return result;
		} finally {
			// The nested try/finally blocks make sure the filter and an owned session are closed
			// even if telemetry or plan completion throws.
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
	 * True when a computed copy must run serially, any aggregate uses full-row DISTINCT, or the
	 * plan cannot replay its encounter order. Any of these disables replay-safe strategies,
	 * probing, hedging and parallel IR lanes.
	 */
	private boolean requiresSerialDispatch() {
		return containsSerialComputedValueCopy(arg)
				|| AggregateSpec.anyFullRowDistinct(aggregates)
				|| !SlotPlan.encounterOrderReplaySafe(arg);
	}

	/**
	 * An opaque merge law makes the aggregate order-sensitive here. It disables hedging and
	 * ordered-DISTINCT planning, makes the fold read the logical input form, and selects the
	 * CUSTOM_AGGREGATE_ORDER fallback reason.
	 */
	boolean requiresOpaqueEncounterOrder() {
		for (AggregateSpec aggregate : aggregates) {
			if (aggregate.reducer.mergeLaw == NativeReducerCapabilities.MergeLaw.OPAQUE) {
				return true;
			}
		}
		return false;
	}

	void explainStrategies(RowState row) {
		// Runs arbitration on this iteration's own plan with direct metrics, without a filter
		// lease or the sequential fallback.
		evaluateArbitrated(row, LmdbNativeAttemptMetrics.direct(), arg);
	}

	/** Label of the GROUP BY dispatch decision, naming the reason when serial dispatch is required. */
	String decisionPoint() {
		// The same label goes to arbiter diagnostics, forcing, previews and the fallback log, so
		// all of them name the decision identically.
		return requiresSerialDispatch()
				? "GROUP BY dispatch (Computed values, full-row DISTINCT or encounter order require one serial value authority)"
				: "GROUP BY dispatch";
	}

	/**
	 * Lets the arbiter select and run one strategy over a leased copy of the input; falls back to the sequential fold
	 * when no strategy produced a result.
	 */
	private List<BindingSet> evaluateInitialized(RowState row) {
		// The speculative copy runs on a plan borrowed from the lease. commit keeps the lease when
		// a strategy succeeded, discard drops it before a fallback, and abort releases it with the
		// failure.
		NativeFilterLease filterLease = new NativeFilterLease();
		NativeGroupIteration speculative = withArg(filterLease.borrow(arg));
		// Metrics gathered during arbitration are committed to the parent only when a strategy
		// produced a result.
		LmdbNativeAttemptMetrics metrics = LmdbNativeAttemptMetrics.root(explainTarget);
		try {
			List<BindingSet> results = speculative.evaluateArbitrated(row, metrics, arg);
			cancellation.check();
			if (results == null) {
				filterLease.discard();
				// When every candidate declined, opaque aggregates force the encounter-order
				// fallback with a named reason; otherwise the plain sequential fold runs.
				return requiresOpaqueEncounterOrder()
						? evaluateSequentialFallback(row, EncounterOrderFallback.Reason.CUSTOM_AGGREGATE_ORDER)
						: evaluateSequentialFallback(row);
			}
			filterLease.commit();
			metrics.commitToParent();
			return results;
		} catch (final EncounterOrderFallback fallback) {
			filterLease.discard();
			throwRealFailureSuppressedBy(fallback);
			return evaluateSequentialFallback(row, fallback.reason);
		} catch (final RuntimeException | Error failure) {
			filterLease.abort(failure);
			throw failure;
		}
	}

	/** Whether the plan contains an extension copy with a computed or semantic value. */
	static boolean containsComputedValueCopy(final SlotPlan plan) {
		if (plan instanceof ExtensionPlan extension) {
			for (final CopyBinding copy : extension.copies) {
				if (copy.computedValue != null || copy.semanticValue != null) {
					return true;
				}
			}
			return containsComputedValueCopy(extension.arg);
		}
		if (plan instanceof FilterPlan) {
			return containsComputedValueCopy(((FilterPlan) plan).arg);
		}
		if (plan instanceof LeftJoinPlan) {
			return containsComputedValueCopy(((LeftJoinPlan) plan).left)
					|| containsComputedValueCopy(((LeftJoinPlan) plan).right);
		}
		if (plan instanceof JoinPlan) {
			return containsComputedValueCopy(((JoinPlan) plan).left)
					|| containsComputedValueCopy(((JoinPlan) plan).right);
		}
		if (plan instanceof MultiJoinPlan) {
			for (final SlotPlan child : ((MultiJoinPlan) plan).children) {
				if (containsComputedValueCopy(child)) {
					return true;
				}
			}
			return false;
		}
		if (plan instanceof UnionPlan) {
			return containsComputedValueCopy(((UnionPlan) plan).left)
					|| containsComputedValueCopy(((UnionPlan) plan).right);
		}
		if (plan instanceof MinusPlan) {
			return containsComputedValueCopy(((MinusPlan) plan).left)
					|| containsComputedValueCopy(((MinusPlan) plan).right);
		}
		return false;
	}

	/**
	 * Whether the plan contains a copy that must be evaluated serially: any semantic value, or a computed value whose
	 * scalar plan is missing, not replay-safe, not bindable in workers, or neither pure nor query-stable.
	 */
	static boolean containsSerialComputedValueCopy(final SlotPlan plan) {
		if (plan instanceof ExtensionPlan extension) {
			for (final CopyBinding copy : extension.copies) {
				if (copy.semanticValue != null) {
					return true;
				}
				if (copy.computedValue != null) {
					final var scalarPlan = copy.computedValue.scalarPlan();
					// Because && binds tighter than ||, the last clause reads: the effect is
					// neither PURE nor QUERY_STABLE.
					if (scalarPlan == null || !copy.encounterOrderReplaySafe || !scalarPlan.workerBindable()
							|| scalarPlan.effect() != EffectClass.PURE
								&& scalarPlan.effect() != EffectClass.QUERY_STABLE) {
						return true;
					}
				}
			}
			return containsSerialComputedValueCopy(extension.arg);
		}
		if (plan instanceof FilterPlan) {
			return containsSerialComputedValueCopy(((FilterPlan) plan).arg);
		}
		if (plan instanceof LeftJoinPlan) {
			return containsSerialComputedValueCopy(((LeftJoinPlan) plan).left)
					|| containsSerialComputedValueCopy(((LeftJoinPlan) plan).right);
		}
		if (plan instanceof JoinPlan) {
			return containsSerialComputedValueCopy(((JoinPlan) plan).left)
					|| containsSerialComputedValueCopy(((JoinPlan) plan).right);
		}
		if (plan instanceof MultiJoinPlan) {
			for (final SlotPlan child : ((MultiJoinPlan) plan).children) {
				if (containsSerialComputedValueCopy(child)) {
					return true;
				}
			}
			return false;
		}
		if (plan instanceof UnionPlan) {
			return containsSerialComputedValueCopy(((UnionPlan) plan).left)
					|| containsSerialComputedValueCopy(((UnionPlan) plan).right);
		}
		if (plan instanceof MinusPlan) {
			return containsSerialComputedValueCopy(((MinusPlan) plan).left)
					|| containsSerialComputedValueCopy(((MinusPlan) plan).right);
		}
		return false;
	}

	/**
	 * Aggregates over a leapfrog (worst-case optimal) join. Returns null when the input can't be opened that way.
	 */
	private List<BindingSet> evaluateWcoj(RowState row) {
		RowCursor cursor;
		try {
			// tryOpen returns null when a leapfrog join cannot be built for this plan and row, and
			// that null declines the strategy.
			cursor = LmdbNativeLeapfrogJoin.tryOpen(arg, row);
		} catch (IOException e) {
			throw new QueryEvaluationException(e);
		}
		if (cursor == null) {
			return null;
		}
		LmdbNativeAttemptMetrics metrics = LmdbNativeAttemptMetrics.root(explainTarget);
		NativeGroupTable table = NativeGroupTable.create(
				groupSlots,
				aggregates,
				aggContext,
				sequentialDistinctChannels,
				true,
				true);
		// Factorized cursors carry a multiplicity per row.
		boolean countFactorized = cursor instanceof FactorizedRowCursor;
		// The cursor closes before results are built; the table closes after results are returned
		// or on failure.
		try (table) {
			try (cursor) {
				int probePollTick = 0;
				// Each row adds its cursor multiplicity, or 1, to its group. The probe deadline is
				// polled with an increasing tick on every row.
				while (row.advance(cursor)) {
					probePollTick++;
					LmdbNativeProbeDeadline.poll(probePollTick);
					table.add(row, countFactorized ? ((FactorizedRowCursor) cursor).multiplicity() : 1);
				}
			} catch (IOException e) {
				throw new QueryEvaluationException(e);
			}
			// The results are built and the strategy recorded only after the whole join has been
			// consumed.
			List<BindingSet> results = table.results(this, metrics);
			metrics.deferStrategy(explainTarget, "wcoj");
			metrics.commitToParent();
			return results;
		}
	}

	/** Returns a copy that differs only by its input plan; result resources are owned by the original. */
	private NativeGroupIteration withArg(final SlotPlan attemptArg) {
		final NativeGroupIteration iteration = new NativeGroupIteration(
				source,
				attemptArg,
				layout,
				groupSlots,
				aggregates,
				strictCompare,
				base,
				prefixPattern,
				prefixRunPlan,
				prefixCountRunRows,
				prefixDistinctRuns,
				prefixRunFilter,
				prefixRootKindFilter,
				prefixMinRunCount,
				existsIntersection,
				adjacencyAggregate,
				havingCondition,
				explainTarget,
				cancellation,
				forcedExecutionStrategy,
				evaluationContext);
		iteration.typeMatrix = typeMatrix;
		iteration.alternatives = alternatives;
		// Copies of copies inherit the root rather than their direct parent, so resource
		// registration forwards in one hop.
		iteration.resultOwner = resultOwner == null ? this : resultOwner;
		return iteration;
	}

	/** Rethrows the real failure carried by a fallback signal, if there is one. */
	private static void throwRealFailureSuppressedBy(final EncounterOrderFallback fallback) {
		// Errors and runtime exceptions are rethrown as they are, and other throwables are wrapped
		// in QueryEvaluationException. When there is no real failure the method returns, and the
		// caller falls back.
		final Throwable realFailure = EncounterOrderFallback.realFailure(fallback);
		if (realFailure instanceof Error) {
			throw (Error) realFailure;
		}
		if (realFailure instanceof RuntimeException) {
			throw (RuntimeException) realFailure;
		}
		if (realFailure != null) {
			throw new QueryEvaluationException(realFailure);
		}
	}

	/** Offers every applicable aggregation strategy to the arbiter. */
	void offerCandidates(
			final RowState row,
			final LmdbNativeAttemptMetrics metrics,
			final SlotPlan originalArg,
			final LmdbNativeCandidateOffers<List<BindingSet>> arbiter) throws IOException {
		// singleAuthority means serial dispatch is required; replaySafe additionally needs the
		// plan to replay its encounter order. Most of the order-dependent offers below depend on
		// these two flags.
		final boolean singleAuthority = requiresSerialDispatch();
		final boolean replaySafe = !singleAuthority && SlotPlan.encounterOrderReplaySafe(arg);
		final boolean opaque = requiresOpaqueEncounterOrder();
		// Ordered-DISTINCT planning is attempted only for replay-safe input with no opaque
		// aggregate.
		final NativeAggregateDistinctPlan orderedDistinct = replaySafe && !opaque
				? LmdbNativeOrderPlanner.aggregate(arg, groupSlots, aggregates, row)
				: null;

		// The factorization input is chosen in priority order: a direct multi-join with at least
		// two children, then a left join reshaped around its multi-join, then a join chain with
		// its trailing patterns peeled off. For example, Join(Join(X, P1), P2) with a replay-safe
		// X becomes MultiJoin(X, P1, P2).
		final MultiJoinPlan directMultiJoin = replaySafe
				&& arg instanceof MultiJoinPlan
				&& ((MultiJoinPlan) arg).children.length >= 2 ? (MultiJoinPlan) arg : null;
		final MultiJoinPlan directLeftJoinMultiJoin = replaySafe && directMultiJoin == null
				&& arg instanceof LeftJoinPlan ? reshapeLeftJoinForFactorization((LeftJoinPlan) arg) : null;
		final MultiJoinPlan factorizationInput = directMultiJoin != null ? directMultiJoin
				: directLeftJoinMultiJoin != null ? directLeftJoinMultiJoin
						: replaySafe ? peelTrailingPatterns(arg) : null;
		// True when kernel lowering recognizes a type-matrix aggregate for this grouping, together
		// with any HAVING it can recognize.
		final boolean typeMatrixIr = LmdbNativeKernelLowering.typeMatrixAggregate(
				arg,
				groupSlots,
				aggregates,
				LmdbNativeKernelLowering.recognizeHaving(havingCondition, aggregates));
		// The type matrix owns the aggregate when it exists, lowering recognizes it, and there are
		// no outer bindings. Most other offers are then skipped, and the type matrix becomes the
		// terminal fallback.
		final boolean typeMatrixOwned = typeMatrixIr && typeMatrix != null && base.isEmpty();
		// The type-matrix work is estimated whenever that strategy can be offered or lowered to
		// IR; otherwise it stays UNKNOWN.
		final LmdbNativeWork typeMatrixWork = typeMatrix != null
				&& (base.isEmpty() || typeMatrixIr) ? typeMatrix.estimateWork() : LmdbNativeWork.UNKNOWN;
		// When the type matrix owns the aggregate, no factorized multi-join is offered.
		final MultiJoinPlan nodeDomainFactorizationInput = typeMatrixOwned ? null : factorizationInput;
		// The parallel plan is the multi-join itself, or a lone pattern wrapped as a one-child
		// multi-join without filters.
		final MultiJoinPlan parallelPlan = !typeMatrixOwned && replaySafe
				&& arg instanceof MultiJoinPlan
				&& ((MultiJoinPlan) arg).children.length >= 1 ? (MultiJoinPlan) arg
				: !typeMatrixOwned && replaySafe && arg instanceof PatternPlan ? new MultiJoinPlan(new SlotPlan[] { arg },
						new MaskedFilter[0]) : null;
		// select picks a tail to factorize out of the multi-join, or yields null when none fits.
		// Its metrics go to a child of this attempt's metrics.
		final FactorizedTail.Selection factorizedSelection = nodeDomainFactorizationInput == null ? null
				: FactorizedTail.select(
						nodeDomainFactorizationInput,
						row,
						groupSlots,
						aggregates,
						metrics.child());
		final FactorizedTail factorized = factorizedSelection == null ? null : factorizedSelection.tail;
		final MultiJoinPlan factorizedPlan = nodeDomainFactorizationInput;
		// The intersection is prepared only when strategies may actually run, not for previews.
		if (existsIntersection != null && !LmdbNativeStrategyPreview.active()) {
			existsIntersection.prepare(source, row);
		}

		if (indexedCount != null) {
			// The count is prepared once here and shared by the work estimate, the opener, the
			// physical plan and the cold anchor.
			final LmdbNativeIndexedCount.PreparedCount preparedCount = indexedCount.prepare(row);
			final LmdbNativeWork indexedCountWork = indexedCount.estimateWork(row, preparedCount);
			arbiter
					.offer(
							() -> {
								LmdbNativeStrategyProposal<List<BindingSet>> proposal = estimatedProposal(
										() -> {
											final Long count = indexedCount.count(row, preparedCount);
											if (count == null) {
												return null;
											}
											final AggState state = new AggState(
													aggregates,
													16,
													aggContext,
													sequentialDistinctChannels);
											// The single index count is written into every
											// aggregate's count. sawRow is passed as true only
											// when the count is positive.
											Arrays.fill(state.counts, count.longValue());
											if (row.runtimePlan != null) {
												row.runtimePlan.activate("indexedCount", new SlotPlan[0]);
											}
											metrics.deferStrategy(explainTarget, "indexedCount");
											return List.of(toBindingSet(null, state, count.longValue() > 0));
										},
										"indexedCount",
										indexedCountWork);
								proposal = proposal
										.withOptionalAggregatePhysicalPlan(indexedCount.physicalPlan(preparedCount));
								final NativeAggregatePhysicalPlan.ColdAnchor coldAnchor = indexedCount
										.coldAnchor(preparedCount);
								// A cold anchor is attached only when the prepared count supplies
								// one.
								return coldAnchor == null ? proposal : proposal.withColdAnchor(coldAnchor);
							});
		}

		// Alternatives are offered only when there are no outer bindings.
		for (final NativeGroupStep.Alternative alternative : alternatives) {
			if (base.isEmpty()) {
				arbiter
						.offer(() -> {
							final QueryEvaluationStep step = alternative.step();
							// Preparing a physical alternative here lets its work estimate and
							// retention come from the prepared state. Otherwise the unprepared
							// estimate is used, or UNKNOWN for non-physical steps.
							final NativeAggregateAlternative.Prepared prepared =
									step instanceof NativeAggregateAlternative physical
											? physical.prepare(row)
											: null;
							final LmdbNativeWork work;
							if (prepared != null) {
								work = prepared.estimateWork();
							} else {
								final QueryEvaluationStep fallbackStep = alternative.step();
								work = fallbackStep instanceof NativeAggregateAlternative physical
										? physical.estimateWork(source)
										: LmdbNativeWork.UNKNOWN;
							}
							final LmdbNativeStrategyProposal<List<BindingSet>> proposal = estimatedProposal(
									() -> evaluateAlternative(alternative, prepared, row),
									alternative.tag(),
									work);
							// Only prepared alternatives carry a physical plan, built from their
							// retention.
							return prepared == null ? proposal
									: proposal.withAggregatePhysicalPlan(
											new NativeAggregatePhysicalPlan(
													arg,
													prepared.retention(),
													prepared));
						});
			}
		}

		// Estimated with the row's current bound mask; the opener declines with null when the
		// domain cannot be opened.
		if (termDomain != null) {
			arbiter
					.offer(
							() -> estimatedProposal(
									() -> evaluateTermDomain(row, metrics),
									"termDomain",
									termDomain.estimateWork(row, row.boundMask())));
		}

		// Offered only when the adjacency plan handles this row, and described with STREAMING
		// retention.
		if (adjacencyAggregate != null && adjacencyAggregate.handles(row)) {
			arbiter
					.offer(
							() -> estimatedProposal(
									() -> {
										// A null result declines; the strategy is recorded only
										// when it produced rows.
										final List<BindingSet> result = adjacencyAggregate.evaluate(this, row);
										if (result != null) {
											metrics.deferStrategy(explainTarget, "adjacencyAggregate");
										}
										return result;
									},
									"adjacencyAggregate",
									adjacencyAggregate.estimateWork(row))
											.withAggregatePhysicalPlan(
													new NativeAggregatePhysicalPlan(
															arg,
															NativeAggregatePhysicalPlan.Retention.STREAMING,
															adjacencyAggregate)));
		}

		// The fourth argument makes this proposal probeable only when the type matrix owns the
		// aggregate.
		if (typeMatrix != null && base.isEmpty()) {
			arbiter
					.offer(
							() -> estimatedProposal(
									this::evaluateTypeMatrixFallback,
									"typeMatrix",
									typeMatrixWork,
									typeMatrixOwned));
		}

		// Estimated by the plain plan's work, with planning work priced separately.
		if (existsIntersection != null) {
			arbiter
					.offer(
							() -> estimatedProposal(
									() -> {
										final List<BindingSet> result = existsIntersection.evaluate(source, row);
										if (result != null) {
											LmdbNativeExplain.recordExecutionPath(explainTarget, "existsIntersection");
										}
										return result;
									},
									"existsIntersection",
									arg.estimateWork(row, row.boundMask()))
											.withPlanningWork(LmdbNativeWork.planning(arg, row, row.boundMask())));
		}

		// Work is estimated from the prefix pattern alone; evaluatePrefixRuns still declines with
		// null when no route opens.
		if (prefixRunHandlesRow(row)) {
			arbiter
					.offer(
							() -> estimatedProposal(
									() -> {
										final List<BindingSet> result = evaluatePrefixRuns(row);
										if (result != null) {
											metrics.deferStrategy(explainTarget, "prefixRunGroups");
										}
										return result;
									},
									"prefixRunGroups",
									prefixPattern.estimateWork(row, row.boundMask())));
		}

		// An encounter-ordered grouping plan is built only when reordered grouping is not allowed.
		// It excludes the ordered-DISTINCT specialist, which is offered only in the else branch.
		final NativeGroupResultCursor.GroupingPlan encounterOrdered = !typeMatrixOwned
				&& !NativeGroupResultCursor.allowsReorderedGrouping(this)
						? NativeGroupResultCursor.orderedPlan(this, row)
						: null;
		if (encounterOrdered != null) {
			arbiter
					.offer(
							() -> estimatedProposal(
									() -> {
										final NativeLmdbQuerySource source = this.source;
										// For synthetic sources, the execution context is passed
										// to open as the owner; other sources pass null.
										final NativeExecutionContext owner = source instanceof SyntheticValueSource synthetic
												? synthetic.executionContext()
												: null;
										// try-with-resources closes the builder even if draining
										// the grouped cursor fails.
										try (NativeReplayBindingList.Builder results = collectResults()) {
											results.drain(encounterOrdered.open(this, owner));
											metrics.deferStrategy(explainTarget, encounterOrdered.tag());
											return results.finish();
										}
									},
									encounterOrdered.tag(),
									encounterOrdered.input().estimateWork(row, row.boundMask()))
											.withAggregatePhysicalPlan(
													NativeAggregatePhysicalPlan.typed(
															encounterOrdered,
															this)));
		} else if (!typeMatrixOwned && orderedDistinct != null && orderedDistinct.specialized()) {
			arbiter
					.offer(
							() -> estimatedProposal(
									() -> {
										// The runtime plan records the ordered-DISTINCT input as
										// the active order.
										if (row.runtimePlan != null) {
											row.runtimePlan
													.activate("orderedDistinctGroups", new SlotPlan[] { orderedDistinct.arg });
										}
										final List<BindingSet> result = evaluateOrderedDistinct(
												row,
												orderedDistinct,
												new AggContext(source, strictCompare, true),
												metrics);
										metrics.deferStrategy(explainTarget, "orderedDistinctGroups");
										return result;
									},
									"orderedDistinctGroups",
									orderedDistinct.arg.estimateWork(row, row.boundMask()))
											.withPlanningWork(
													LmdbNativeWork.planning(orderedDistinct.arg, row, row.boundMask())));
		}

		// Offered when the batch recognizes a weighted aggregate shape; the opener still declines
		// when the weighted cursor cannot open.
		if (!typeMatrixOwned && LmdbWildcardPredicateBatch.weightedAggregateCandidate(arg, aggregates)) {
			arbiter
					.offer(
							() -> estimatedProposal(
									() -> evaluateWildcardWeighted(row, new AggContext(source, strictCompare, true), metrics),
									"wildcardPredicateReduced",
									LmdbWildcardPredicateBatch
											.estimateWeightedAggregateWork(arg, row, groupSlots, aggregates)));
		}

		if (!typeMatrixOwned && wcojHandlesRow(row)) {
			// Offered with UNKNOWN work, because no cost model is available for the leapfrog join
			// here.
			arbiter.offer(() -> estimatedProposal(() -> evaluateWcoj(row), "wcoj", LmdbNativeWork.UNKNOWN));
		}

		if (!typeMatrixOwned && LmdbNativePackedFtree.enabled()) {
			// A multi-join input is handed over as it is; any other plan is offered only when the
			// factor algebra accepts it.
			if (arg instanceof MultiJoinPlan packedPlan) {
				arbiter
						.offer(
								() -> estimatedProposal(
										() -> LmdbNativePackedFtree
												.tryEvaluateAggregate(
														packedPlan,
														row,
														groupSlots,
														aggregates,
														this,
														explainTarget),
										"packedFtreeAggregate",
										LmdbNativePackedFtree
												.estimateAggregateWork(packedPlan, row, groupSlots, aggregates)));
			} else if (LmdbNativeFactorAlgebra.candidate(arg)) {
				arbiter
						.offer(
								() -> estimatedProposal(
										() -> LmdbNativePackedFtree
												.tryEvaluateAggregate(
														arg,
														row,
														groupSlots,
														aggregates,
														this,
														explainTarget),
										"packedFtreeAggregate",
										LmdbNativePackedFtree.estimateAggregateWork(arg, row, groupSlots, aggregates)));
			}
		}

		if (!typeMatrixOwned && factorized != null) {
			final MultiJoinPlan.OrderedPlan factorizedDerived = factorizedSelection.derived;
			// The priced prefix length is the derived order length minus the tail's branch count.
			// For example, five ordered children with two tail branches price a three-step prefix.
			// estimatedWork then spans half to double that cost.
			final double factorizedCost = LmdbNativeStrategyProposal.factorizedCost(
					factorizedDerived,
					factorizedDerived.order.length - factorized.branchCount(),
					row);
			arbiter
					.offer(
							() -> new LmdbNativeStrategyProposal<>(
									() -> evaluateFactorized(row, factorizedPlan, factorizedDerived, factorized),
									estimatedWork(factorizedCost),
									"factorizedTail",
									factorized::discardUnopenedProbe));
		}

		if (parallelPlan != null) {
			// parallelPlan is null when the type matrix owns the aggregate or the input is not
			// replay-safe, so no offer is made then.
			arbiter.offer(() -> LmdbNativeParallelAggregation.propose(this, parallelPlan, row, metrics));
		}

		if (!typeMatrixOwned && originalArg instanceof MultiJoinPlan multiJoin) {
			// Receives originalArg, the root iteration's plan, rather than the leased copy's arg.
			arbiter.offer(() -> LmdbNativeJaninoAggregate.propose(multiJoin, row, groupSlots, aggregates, this,
					explainTarget));
		}

		// Up to four IR lanes can be offered: compiled or interpreted, each serial or parallel.
		// Parallel lanes also require that serial dispatch is not needed and that parallel
		// proposals are enabled.
		final boolean wildcardIr = LmdbNativeKernelExecution
				.wildcardIrCandidate(arg);
		final boolean compiledIr = LmdbNativeKernelExecution.janinoAdmitted(arg);
		final boolean interpretedIr = LmdbNativeKernelInterpreter.enabled();
		final boolean parallelIr = !singleAuthority && LmdbNativeKernelExecution.aggregateParallelProposalEnabled();
		final boolean nodeDomainIntersectionIr = existsIntersection != null
				&& LmdbNativeKernelLowering.nodeDomainIntersectionAggregate(
						arg,
						row,
						groupSlots,
						aggregates,
						LmdbNativeKernelLowering.recognizeHaving(havingCondition, aggregates));
		// For a type-matrix aggregate, compilation depends only on the code generator being enabled.
		final boolean compiledIrFinal = typeMatrixIr
				? LmdbNativeJaninoCodegen.enabled()
				: compiledIr;
		final boolean orderedDistinctSpecialist = orderedDistinct != null && orderedDistinct.specialized();
		// Fixed contexts are allowed unless a specialized ordered-DISTINCT plan exists under automatic dispatch.
		final boolean allowFixedContexts = singleAuthority
				|| forcedExecutionStrategy != null
				|| !orderedDistinctSpecialist;
		// Admission is computed once per lane; the boolean flag is true for the interpreted lane
		// and false for the compiled one. A lane whose admission yields no route is not offered.
		final LmdbNativeKernelExecution.AggregateAdmission compiledAdmission = compiledIrFinal
				? LmdbNativeKernelExecution.aggregateAdmission(
						arg,
						row,
						groupSlots,
						aggregates,
						havingCondition,
						false,
						strictCompare,
						allowFixedContexts,
						explainTarget)
				: null;
		final LmdbNativeKernelExecution.AggregateAdmission interpretedAdmission = interpretedIr
				? LmdbNativeKernelExecution.aggregateAdmission(
						arg,
						row,
						groupSlots,
						aggregates,
						havingCondition,
						true,
						strictCompare,
						allowFixedContexts,
						explainTarget)
				: null;
		String compiledSerialRoute = compiledAdmission == null ? null : compiledAdmission.route();
		final String interpretedSerialRoute = interpretedAdmission == null ? null
				: interpretedAdmission.route();
		// An IR lane is usable only when its admission yielded a route.
		final boolean compiledIrKernelExecution = compiledIrFinal && compiledSerialRoute != null;
		final boolean interpretedIrKernelExecution = interpretedIr && interpretedSerialRoute != null;
		// A forced IR tag keeps its generic name so the arbiter's forcing matches it; otherwise
		// the admission route names the lane. Parallel tags depend only on whether the aggregate
		// is a type matrix.
		final String compiledSerialTag = "irAggregate".equals(forcedExecutionStrategy)
				? "irAggregate"
				: compiledSerialRoute != null
						? compiledSerialRoute
						: "irAggregate";
		final String interpretedSerialTag = "irAggregateInterpreted".equals(forcedExecutionStrategy)
				? "irAggregateInterpreted"
				: interpretedSerialRoute != null
						? interpretedSerialRoute
						: "irAggregateInterpreted";
		final String compiledParallelTag = typeMatrixIr
				? "irAggregateTypeMatrixParallel"
				: "irAggregateParallel";
		final String interpretedParallelTag = typeMatrixIr
				? "irAggregateTypeMatrixParallelInterpreted"
				: "irAggregateParallelInterpreted";
		// Precedence is compiled parallel, interpreted parallel, compiled serial, interpreted
		// serial; null means no IR lane is offered. For example, a compiled lane with parallelIr
		// false yields compiledSerialTag.
		final String highestIrTag = compiledIrKernelExecution && parallelIr ? compiledParallelTag
				: interpretedIrKernelExecution && parallelIr ? interpretedParallelTag
						: compiledIrKernelExecution ? compiledSerialTag
								: interpretedIrKernelExecution ? interpretedSerialTag : null;
		final boolean algorithmicSpecialist = algorithmicSpecialistHandlesRow(row);
		// Execution-resource witnesses are attached only when no algorithmic specialist handles the row.
		final boolean witnessIr = !algorithmicSpecialist;
		// Logged only for forced runs, so the shape that led to the forced choice can be
		// inspected.
		if (forcedExecutionStrategy != null && logger.isInfoEnabled()) {
			logger.info(
					"LMDB forced GROUP BY shape: requested={}, input={}, originalInput={}, "
							+ "groupSlots={}, aggregates={}, replaySafe={}, typeMatrixIr={}, typeMatrixOwned={}, "
							+ "wildcardIr={}, compiledIr={}, interpretedIr={}, parallelIr={}, "
							+ "nodeDomainIntersectionIr={}, algorithmicSpecialist={}, "
							+ "serialTags=[{}, {}], parallelTags=[{}, {}], highestIrTag={}",
					forcedExecutionStrategy,
					arg.getClass().getSimpleName(),
					originalArg.getClass().getSimpleName(),
					groupSlots.length,
					aggregates.length,
					replaySafe,
					typeMatrixIr,
					typeMatrixOwned,
					wildcardIr,
					compiledIrKernelExecution,
					interpretedIrKernelExecution,
					parallelIr,
					nodeDomainIntersectionIr,
					algorithmicSpecialist,
					compiledSerialTag,
					interpretedSerialTag,
					compiledParallelTag,
					interpretedParallelTag,
					highestIrTag);
		}
		if (highestIrTag != null) {
			final LmdbNativeWork candidateWork;
			// The IR work defaults to the plan estimate. Only the first applicable branch among
			// node-domain intersection, type matrix and wildcard batch is tried, and its estimate
			// replaces the default only when it is known.
			LmdbNativeWork candidateWorkValue = arg.estimateWork(row, row.boundMask());
			if (nodeDomainIntersectionIr) {
				final LmdbNativeWork intersectionWork = existsIntersection.nodeDomainIrWork(source, row);
				if (intersectionWork.known()) {
					candidateWorkValue = intersectionWork;
				}
			} else if (typeMatrixIr && typeMatrix != null) {
				final LmdbNativeWork physicalTypeMatrixWork = typeMatrixWork;
				if (physicalTypeMatrixWork.known()) {
					candidateWorkValue = physicalTypeMatrixWork;
				}
			} else if (wildcardIr) {
				final LmdbNativeWork physicalWildcardWork = LmdbWildcardPredicateBatch
						.estimateWeightedAggregateWork(arg, row, groupSlots, aggregates);
				if (physicalWildcardWork.known()) {
					candidateWorkValue = physicalWildcardWork;
				}
			}
			candidateWork = candidateWorkValue;
			final LmdbNativeWork irAggregateWork = candidateWork;
			// With known work, planning is priced by the same work; otherwise a planning estimate
			// of the plan is used.
			final LmdbNativeWork irAggregatePlanning = irAggregateWork.known()
					? irAggregateWork
					: LmdbNativeWork.planning(arg, row, row.boundMask());

			LmdbNativeStrategyProposal.ExpectedPlanningPrior serialExpectedPrior = null;
			LmdbNativeStrategyProposal.ExpectedPlanningPrior parallelExpectedPrior = null;
			// With unknown work, blocking expected-planning priors are built from the expected
			// serial work. The parallel prior needs at least two proposal workers.
			if (!irAggregateWork.known()) {
				final double expectedSerialWork = LmdbNativeWork.expectedWork(arg, row, row.boundMask());
				serialExpectedPrior = LmdbNativeStrategyProposal.ExpectedPlanningPrior
						.blocking(expectedSerialWork);
				final int workers = LmdbNativeKernelExecution.parallelProposalWorkers();
				if (workers >= 2) {
					parallelExpectedPrior = LmdbNativeStrategyProposal.ExpectedPlanningPrior.blocking(
							LmdbNativeStrategyProposal.parallelCost(expectedSerialWork, workers));
				}
			}
			final LmdbNativeStrategyProposal.ExpectedPlanningPrior irSerialExpectedPrior = serialExpectedPrior;
			final LmdbNativeStrategyProposal.ExpectedPlanningPrior irParallelExpectedPrior = parallelExpectedPrior;

			if (parallelIr) {
				// Execution-resource witnesses are attached only when no algorithmic specialist
				// handles the row, and the physical plan is taken from the same admission.
				if (compiledIrKernelExecution) {
					arbiter
							.offer(
									() -> estimatedProposal(
											() -> LmdbNativeKernelExecution
													.tryEvaluateAggregateParallel(
															arg,
															row,
															groupSlots,
															aggregates,
															this,
															explainTarget,
															havingCondition,
															false,
															allowFixedContexts),
											compiledParallelTag,
											LmdbNativeKernelExecution.parallelProposalWork(irAggregateWork),
											LmdbNativeKernelExecution.parallelStartupWork())
													.withPlanningWork(
															LmdbNativeKernelExecution
																	.parallelProposalWork(irAggregatePlanning))
													.withOptionalExpectedPlanningPrior(irParallelExpectedPrior)
													.withOptionalExecutionResourceWitness(
															witnessIr
																	? compiledAdmission
																			.executionResourceWitness(row, true)
																	: null)
													.withOptionalAggregatePhysicalPlan(
															compiledAdmission
																	.physicalPlan(arg, row, true)));
				}

				if (interpretedIrKernelExecution) {
					arbiter
							.offer(
									() -> estimatedProposal(
											() -> LmdbNativeKernelExecution
													.tryEvaluateAggregateParallel(
															arg,
															row,
															groupSlots,
															aggregates,
															this,
															explainTarget,
															havingCondition,
															true,
															allowFixedContexts),
											interpretedParallelTag,
											LmdbNativeKernelExecution.parallelProposalWork(irAggregateWork),
											LmdbNativeKernelExecution.parallelStartupWork())
													.withPlanningWork(
															LmdbNativeKernelExecution
																	.parallelProposalWork(irAggregatePlanning))
													.withOptionalExpectedPlanningPrior(irParallelExpectedPrior)
													.withOptionalExecutionResourceWitness(
															witnessIr
																	? interpretedAdmission
																			.executionResourceWitness(row, true)
																	: null)
													.withOptionalAggregatePhysicalPlan(
															interpretedAdmission
																	.physicalPlan(arg, row, true)));
				}
			}

			// Serial lanes use the raw IR work estimate with no startup term, unlike the parallel
			// lanes.
			if (compiledIrKernelExecution) {
				arbiter
						.offer(
								() -> estimatedProposal(
										() -> LmdbNativeKernelExecution
												.tryEvaluateAggregateSerial(
														arg,
														row,
														groupSlots,
														aggregates,
														this,
														explainTarget,
														havingCondition,
														false,
														allowFixedContexts),
										compiledSerialTag,
										irAggregateWork)
												.withPlanningWork(irAggregatePlanning)
												.withOptionalExpectedPlanningPrior(irSerialExpectedPrior)
												.withOptionalExecutionResourceWitness(
														witnessIr
																? compiledAdmission
																		.executionResourceWitness(row, false)
																: null)
												.withOptionalAggregatePhysicalPlan(
														compiledAdmission
																.physicalPlan(arg, row, false)));
			}

			if (interpretedIrKernelExecution) {
				arbiter
						.offer(
								() -> estimatedProposal(
										() -> LmdbNativeKernelExecution
												.tryEvaluateAggregateSerial(
														arg,
														row,
														groupSlots,
														aggregates,
														this,
														explainTarget,
														havingCondition,
														true,
														allowFixedContexts),
										interpretedSerialTag,
										irAggregateWork)
												.withPlanningWork(irAggregatePlanning)
												.withOptionalExpectedPlanningPrior(irSerialExpectedPrior)
												.withOptionalExecutionResourceWitness(
														witnessIr
																? interpretedAdmission
																		.executionResourceWitness(row, false)
																: null)
												.withOptionalAggregatePhysicalPlan(
														interpretedAdmission
																.physicalPlan(arg, row, false)));
			}
		}

		// Needs a single group slot at a pattern position, replay-safe input and no opaque
		// aggregate, and is skipped when the type matrix owns the aggregate.
		if (!typeMatrixOwned && replaySafe && !opaque && orderedSinglePatternHandlesRow()) {
			arbiter
					.offer(
							() -> estimatedProposal(
									() -> {
										final List<BindingSet> result = evaluateOrderedSinglePatternGroups(
												row,
												metrics);
										if (result != null) {
											metrics.deferStrategy(explainTarget, "orderedSinglePatternGroups");
										}
										return result;
									},
									"orderedSinglePatternGroups",
									arg.estimateWork(row, row.boundMask()))
											.withPlanningWork(LmdbNativeWork.planning(arg, row, row.boundMask()))
											.withAggregatePhysicalPlan(
													new NativeAggregatePhysicalPlan(
															arg,
															NativeAggregatePhysicalPlan.Retention.STREAMING)));
		}

		// Generic hash table fallback.
		final AggContext sequentialContext = replaySafe
				? new AggContext(source, strictCompare, true)
				: aggContext;
		// With opaque (custom) aggregates the nested loop is offered only when a strategy is forced.
		if (!typeMatrixOwned && (!opaque || forcedExecutionStrategy != null)) {
			// Bind the current row's lexical inputs; the bound plan is used only when it can be described.
			final SlotPlan planned = NativeAggregatePhysicalPlan
					.bindLexicalInputs(arg, row);
			// The lexically bound plan replaces the input only when it differs from the plan and
			// the cost quotes can describe it; otherwise the original plan is quoted.
			final SlotPlan quotedInput = planned != null && planned != arg
					&& NativeAggregateCostQuotes.describe(planned, row, row.boundMask()) != null
							? planned
							: arg;
			// Uses the replay-safe context when the input is replay-safe, else aggContext. A
			// physical plan is attached only for a pattern input or a substituted plan, with
			// BOUNDED_EVENTS retention when the table uses typed events and RETAINED_GROUPS
			// otherwise.
			arbiter
					.offer(
							() -> estimatedProposal(
									() -> evaluateSequential(row, sequentialContext, metrics, quotedInput),
									"nestedLoop",
									quotedInput.estimateWork(row, row.boundMask()))
											.withPlanningWork(
													LmdbNativeWork.planning(quotedInput, row, row.boundMask()))
											.withOptionalAggregatePhysicalPlan(
													quotedInput instanceof PatternPlan || quotedInput != arg
															? new NativeAggregatePhysicalPlan(
																	quotedInput,
																	NativeGroupTable.usesTypedEvents(groupSlots, aggregates)
																			? NativeAggregatePhysicalPlan.Retention.BOUNDED_EVENTS
																			: NativeAggregatePhysicalPlan.Retention.RETAINED_GROUPS)
															: null));
			// When a substituted plan was quoted, the original plan is also offered as
			// nestedLoop(autoChild), so the arbiter can compare the two.
			if (quotedInput != arg) {
				arbiter
						.offer(
								() -> estimatedProposal(
										() -> evaluateSequential(row, sequentialContext, metrics),
										"nestedLoop(autoChild)",
										arg.estimateWork(row, row.boundMask()))
												.withPlanningWork(LmdbNativeWork.planning(arg, row, row.boundMask())));
			}
		} else if (typeMatrixOwned) {
			// With an owned type matrix, no nested loop exists, so the type matrix is registered
			// as the terminal fallback.
			arbiter
					.terminalFallback(() -> estimatedProposal(
							this::evaluateTypeMatrixFallback,
							"typeMatrix",
							typeMatrixWork));
		}
	}

	/**
	 * Offers the candidates to a strategy arbiter and runs the selected one. In preview mode only the decision is
	 * reported and an empty list is returned.
	 */
	List<BindingSet> evaluateArbitrated(
			final RowState row,
			final LmdbNativeAttemptMetrics metrics,
			final SlotPlan originalArg) {
		// The cost quotes are attached to every proposal through estimateWith.
		final NativeAggregateCostQuotes costQuotes = new NativeAggregateCostQuotes(this, row);
		final boolean replaySafe = !requiresSerialDispatch() && SlotPlan.encounterOrderReplaySafe(arg);
		// Probing needs replay-safe input, and hedging additionally needs no opaque aggregate.
		// Forcing is configured last, using the same decision label.
		try (LmdbNativeStrategyArbiter<List<BindingSet>> arbiter = LmdbNativeStrategyArbiter
				.<List<BindingSet>>forExpr(
						explainTarget,
						source)
				.diagnostics(cancellation, diagnosticBoundaryId, decisionPoint())
				.estimateWith(costQuotes::attach)
				.probeHarness(replaySafe ? LmdbNativeProbeHarness.blocking() : null)
				.hedgeSupport(replaySafe && !requiresOpaqueEncounterOrder() ? hedgeSupport() : null)
				.sharedRow(row)
				.forcing(forcedExecutionStrategy, decisionPoint())) {
			offerCandidates(row, metrics, originalArg, arbiter);
			if (LmdbNativeStrategyPreview.active()) {
				// Node-domain intersection pricing needs preparation at execution time, so its preview is marked as
				// conditional.
				if (existsIntersection != null) {
					// The preview runs inside a runtime condition, so the explanation marks the
					// intersection price as conditional.
					QueryExplanationContext.withRuntimeCondition(
							"Node-domain intersection pricing requires execution-time synopsis preparation",
							() -> arbiter.preview(decisionPoint()));
				} else {
					arbiter.preview(decisionPoint());
				}
				return List.of();
			}
			// Elapsed wall-clock milliseconds are recorded as nanoseconds against the winner's
			// predicted work, and only when a strategy produced a result.
			final long startedMillis = System.currentTimeMillis();
			final List<BindingSet> selected = arbiter.select();
			cancellation.check();
			if (selected != null) {
				LmdbNativeCostCalibration
						.record(
								arbiter.winningTag(),
								arbiter.winningPredictedWork(),
								TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis() - startedMillis));
				// Parallel aggregation records its concrete sub-strategy label separately.
				if ("parallelAggregation".equals(arbiter.winningTag())) {
					recordParallelStrategy(metrics);
				}
			}
			// A null return means every candidate declined; evaluateInitialized then runs the
			// sequential fallback.
			return selected;
		} catch (final IOException e) {
			throw new QueryEvaluationException(e);
		}
	}

	/** Evaluates one alternative step and copies its results into a replay list. */
	private List<BindingSet> evaluateAlternative(
			final NativeGroupStep.Alternative alternative,
			final NativeAggregateAlternative.Prepared prepared,
			final RowState row) {
		// The row's source stays attached during evaluation. Results are copied into a replay list
		// charged to the row's memory scope, so the input iteration can be closed before the list
		// is read.
		try (SyntheticValueSource.EvaluationScope ignored = SyntheticValueSource.attachEvaluation(row.source)) {
			if (prepared != null) {
				final CloseableIteration<BindingSet> input = prepared.evaluate(base, cancellation);
				// A prepared alternative that returns no input declines the strategy.
				if (input == null) {
					return null;
				}
				try (input) {
					return NativeReplayBindingList
							.copy(
									NativeResultSteps.open(bindings -> input, base),
									this,
									row.memoryScope.ledger(LmdbNativeHashJoin.queryMemory()));
				}
			}
			QueryEvaluationStep step = alternative.step();
			// An unprepared physical alternative is wrapped so its evaluation sees the shared
			// cancellation token.
			if (step instanceof NativeAggregateAlternative physical) {
				step = bindings -> physical.evaluate(bindings, cancellation);
			}
			return NativeReplayBindingList.copy(
					NativeResultSteps.open(step, base),
					this,
					row.memoryScope.ledger(LmdbNativeHashJoin.queryMemory()));
		}
	}

	/** Collects all rows produced by the type matrix. */
	private List<BindingSet> evaluateTypeMatrixFallback() {
		// Rows are copied one by one with a cancellation check before each row; the type-matrix
		// iteration closes before finish.
		try (NativeReplayBindingList.Builder result = collectResults()) {
			try (CloseableIteration<BindingSet> rows = typeMatrix.evaluate(base, source)) {
				while (rows.hasNext()) {
					cancellation.check();
					result.add(rows.next());
				}
			}
			return result.finish();
		}
	}

	/**
	 * Default form: zero startup work and probing enabled.
	 */
	private LmdbNativeStrategyProposal<List<BindingSet>> estimatedProposal(
			final LmdbNativeStrategyProposal.Opener<List<BindingSet>> opener,
			final String tag,
			final LmdbNativeWork estimatedWork) {
		return estimatedProposal(opener, tag, estimatedWork, true);
	}

	/**
	 * The no-op cleanup hook means nothing is released when this proposal is not chosen.
	 */
	private LmdbNativeStrategyProposal<List<BindingSet>> estimatedProposal(
			final LmdbNativeStrategyProposal.Opener<List<BindingSet>> opener,
			final String tag,
			final LmdbNativeWork estimatedWork,
			final boolean probeable) {
		// A global aggregate without HAVING yields exactly one row; otherwise the row count is unknown.
		final LmdbNativeStrategyProposal<List<BindingSet>> proposal = new LmdbNativeStrategyProposal<>(
				terminalOpener(opener),
				estimatedWork,
				LmdbNativeWork.ZERO,
				groupSlots.length == 0 && havingCondition == null ? 1.0 : Double.NaN,
				tag,
				() -> {},
				probeable);
		return proposal;
	}

	/**
	 * Variant with explicit startup work, used by the parallel IR lanes; it passes no probeable
	 * flag.
	 */
	private LmdbNativeStrategyProposal<List<BindingSet>> estimatedProposal(
			final LmdbNativeStrategyProposal.Opener<List<BindingSet>> opener,
			final String tag,
			final LmdbNativeWork estimatedWork,
			final LmdbNativeWork startupWork) {
		final LmdbNativeStrategyProposal<List<BindingSet>> proposal = new LmdbNativeStrategyProposal<>(
				terminalOpener(opener),
				estimatedWork,
				startupWork,
				groupSlots.length == 0 && havingCondition == null ? 1.0 : Double.NaN,
				tag,
				() -> {});
		return proposal;
	}

	/** Wraps an opener with cancellation checks before and after it runs. */
	private LmdbNativeStrategyProposal.Opener<List<BindingSet>> terminalOpener(
			final LmdbNativeStrategyProposal.Opener<List<BindingSet>> opener) {
		// The check after the opener makes a cancellation requested during the strategy be seen
		// before its result is handed back.
		return () -> {
			cancellation.check();
			final List<BindingSet> result = opener.open();
			cancellation.check();
			return result;
		};
	}

	/**
	 * Negative, NaN or infinite estimates give UNKNOWN. Otherwise the center is at least 64 and
	 * the range spans half to double it: an estimate of 10 gives 32 to 128, and 1000 gives 500 to
	 * 2000.
	 */
	private static LmdbNativeWork estimatedWork(final double estimate) {
		if (!(estimate >= 0.0 && Double.isFinite(estimate))) {
			return LmdbNativeWork.UNKNOWN;
		}
		final double center = Math.max(64.0, estimate);
		return LmdbNativeWork.between(center * 0.5, center * 2.0);
	}

	/** A single group slot bound by a position of a single pattern. */
	private boolean orderedSinglePatternHandlesRow() {
		if (groupSlots.length == 1 && arg instanceof PatternPlan) {
			// A negative position means the group slot is not bound by any position of the
			// pattern.
			return ((PatternPlan) arg).quadPositionOfSlot(groupSlots[0]) >= 0;
		}
		return false;
	}

	private void recordParallelStrategy(final LmdbNativeAttemptMetrics metrics) {
		// The label is consumed only when execution paths are recorded.
		if (LmdbNativeExplain.recordsExecutionPaths(explainTarget)) {
			metrics.deferStrategy(explainTarget, LmdbNativeParallelAggregation.consumeLastStrategyLabel());
		}
	}

	/** Hedge support; backups are produced only for the nested-loop strategy. */
	LmdbNativeHedgeSupport<List<BindingSet>> hedgeSupport() {
		return new LmdbNativeHedgeSupport<List<BindingSet>>() {
			@Override
			public LmdbNativeHedgeSupport.ShadowContext openShadowContext() throws IOException {
				// Exactly one sibling source must open; otherwise no shadow context is made and no
				// backup can run.
				final NativeLmdbQuerySource.ParallelSource[] siblings = NativeGroupIteration.this.source
						.openParallelSources(1);
				if (siblings == null || siblings.length != 1) {
					return null;
				}
				// The shadow row shares the layout, outer bindings, explain target and token, but
				// reads from the sibling source.
				final RowState shadowRow = new RowState(siblings[0], NativeGroupIteration.this.layout,
						NativeGroupIteration.this.base, NativeGroupIteration.this.explainTarget,
						NativeGroupIteration.this.cancellation);
				return new LmdbNativeHedgeSupport.ShadowContext(siblings[0], shadowRow);
			}

			@Override
			public List<BindingSet> produceBackup(final LmdbNativeHedgeSupport.ShadowContext context,
					final String pinnedTag, final LmdbNativeCostObservation observation) {
				// Only the nestedLoop strategy can be backed up; other pinned tags get null.
				if (!supportsTag(pinnedTag)) {
					return null;
				}
				final RowState shadowRow = context.shadowRow;
				final LmdbNativeAttemptMetrics metrics = LmdbNativeAttemptMetrics
						.root(NativeGroupIteration.this.explainTarget);
				// With an empty seed, the no-input result is wrapped without a runtime plan.
				if (!NativeGroupIteration.this.initialize(shadowRow)) {
					metrics.deferStrategy(NativeGroupIteration.this.explainTarget, "emptySeed");
					return new HedgeAggregateResult(NativeGroupIteration.this.noInputResult(), metrics, null);
				}
				// A deferred runtime plan is created only when runtime telemetry is enabled, and
				// it is published only if this backup is adopted.
				if (NativeGroupIteration.this.explainTarget != null
						&& NativeGroupIteration.this.explainTarget.isRuntimeTelemetryEnabled()) {
					shadowRow.runtimePlan = LmdbNativeRuntimePlan.deferred(NativeGroupIteration.this.arg,
							NativeGroupIteration.this.layout, shadowRow.boundMask());
					shadowRow.runtimePlan
							.activate("nestedLoop", new SlotPlan[] { NativeGroupIteration.this.arg });
				}
				// The shadow always gets its own fused session, so it shares no session state with
				// the primary run.
				try (LmdbFusedSipFactorizedRuntime.Session session = LmdbFusedSipFactorizedRuntime.create(
						System.identityHashCode(NativeGroupIteration.this.arg), shadowRow.runtimePlan != null);
						LmdbFusedSipFactorizedRuntime.Scope ignored = LmdbFusedSipFactorizedRuntime.attach(session)) {
					// The fold runs against the sibling source through a context built with the
					// third flag set.
					final List<BindingSet> result = NativeGroupIteration.this.evaluateSequential(shadowRow,
							new AggContext(context.sibling, NativeGroupIteration.this.strictCompare, true), metrics);
					session.recordMaterializationBoundary(result.size());
					if (shadowRow.runtimePlan != null) {
						shadowRow.runtimePlan.fusedTelemetry(session.telemetry());
					}
					shadowRow.completeRuntimePlan();
					return new HedgeAggregateResult(result, metrics, shadowRow.runtimePlan);
				}
			}

			@Override
			public List<BindingSet> adopt(final List<BindingSet> result) {
				// Adopting a backup publishes its metrics and runtime plan to the explain target.
				if (result instanceof HedgeAggregateResult) {
					((HedgeAggregateResult) result).publish(NativeGroupIteration.this.explainTarget);
				}
				return result;
			}

			@Override
			public void discard(final List<BindingSet> result) {
				LmdbNativeProbeHarness.discardBlocking(result);
			}

			@Override
			public boolean supportsTag(final String pinnedTag) {
				return "nestedLoop".equals(pinnedTag);
			}
		};
	}

	/**
	 * Result of a hedge backup. Its metrics and runtime plan are published once, when the result is adopted.
	 */
	private static final class HedgeAggregateResult extends AbstractList<BindingSet> implements AutoCloseable {

		private final List<BindingSet> rows;
		private final LmdbNativeAttemptMetrics metrics;
		private final LmdbNativeRuntimePlan.Invocation runtimePlan;
		/**
		 * These flags make publish and close each take effect at most once, even under concurrent
		 * calls.
		 */
		private boolean published;
		private boolean closed;

		private HedgeAggregateResult(final List<BindingSet> rows, final LmdbNativeAttemptMetrics metrics,
				final LmdbNativeRuntimePlan.Invocation runtimePlan) {
			this.rows = rows;
			this.metrics = metrics;
			this.runtimePlan = runtimePlan;
		}

		private synchronized void publish(final TupleExpr target) {
			if (!published) {
				published = true;
				metrics.commitToParent();
				LmdbNativeExplain.adoptRuntimePlan(target, runtimePlan);
			}
		}

		@Override
		public BindingSet get(final int index) {
			return rows.get(index);
		}

		@Override
		public int size() {
			return rows.size();
		}

		@Override
		public Iterator<BindingSet> iterator() {
			return rows.iterator();
		}

		@Override
		public Spliterator<BindingSet> spliterator() {
			return rows.spliterator();
		}

		@Override
		public synchronized void close() {
			// Closing hands the rows to the probe harness for discarding, exactly once.
			if (!closed) {
				closed = true;
				LmdbNativeProbeHarness.discardBlocking(rows);
			}
		}
	}

	/** Falls back to the sequential fold, requiring encounter order. */
	List<BindingSet> evaluateSequentialFallback(
			final RowState speculativeRow,
			final EncounterOrderFallback.Reason reason) {
		// Passing a reason always marks the fallback as requiring encounter order.
		return evaluateSequentialFallback(speculativeRow, reason, true);
	}

	private List<BindingSet> evaluateSequentialFallback(RowState speculativeRow) {
		// No reason and no encounter-order requirement; used when every candidate declined.
		return evaluateSequentialFallback(speculativeRow, null, false);
	}

	private List<BindingSet> evaluateSequentialFallback(
			final RowState speculativeRow,
			final EncounterOrderFallback.Reason reason,
			final boolean encounterOrderRequired) {
		// A fresh RowState is seeded instead of reusing the row the strategies ran on; only the
		// runtime plan is carried over.
		final RowState row = new RowState(source, layout, base, explainTarget, cancellation);
		row.encounterOrderRequired = encounterOrderRequired;
		row.runtimePlan = speculativeRow.runtimePlan;
		if (row.runtimePlan != null) {
			// With encounter order required, the runtime plan restarts under the fallback reason;
			// otherwise it switches to nestedLoop on the plan.
			if (encounterOrderRequired) {
				row.runtimePlan.restartWithEncounterOrderFallback(reason, arg);
			} else {
				row.runtimePlan.activate("nestedLoop", new SlotPlan[] { arg });
			}
		}
		if (!initialize(row)) {
			return noInputResult();
		}
		final LmdbNativeAttemptMetrics metrics = LmdbNativeAttemptMetrics.root(explainTarget);
		// The direct log names the reason, or that the candidates declined when no reason was
		// given.
		LmdbNativeStrategyArbiter.logDirect(
				explainTarget,
				"GROUP BY fallback",
				"nestedLoop",
				reason == null ? "Selected candidates declined" : reason.name());
		// Uses a context without the third flag, unlike the replay-safe nested-loop candidate.
		final List<BindingSet> results = evaluateSequential(row, new AggContext(source, strictCompare), metrics);
		metrics.commitToParent();
		return results;
	}

	/** The generic fold over the input plan. */
	List<BindingSet> evaluateSequential(
			final RowState row,
			final AggContext context,
			final LmdbNativeAttemptMetrics metrics) {
		// Folds the full input plan rather than a lexically bound substitute.
		return evaluateSequential(row, context, metrics, arg);
	}

	/** Runs the generic fold over the given input into a {@link NativeGroupTable}. */
	private List<BindingSet> evaluateSequential(
			final RowState row,
			final AggContext context,
			final LmdbNativeAttemptMetrics metrics,
			final SlotPlan input) {
		final boolean opaque = requiresOpaqueEncounterOrder();
		// The encounter-order requirement on the row is only ever set here, never cleared.
		row.encounterOrderRequired |= opaque;
		final NativeGroupTable table = NativeGroupTable.create(
				groupSlots,
				aggregates,
				context,
				sequentialDistinctChannels,
				true,
				true);
		try (table) {
			try {
				final RowCursor opened = input.open(row);
				// Opaque (custom) aggregates are order-sensitive, so the input is read through its logical form.
				try (RowCursor cursor = row.aggregateInput(
						opaque ? LmdbNativeFactorAlgebra.logical(opened, row) : opened)) {
					int probePollTick = 0;
					// advance ends the loop without throwing when cancellation is requested. Rows
					// are weighted by factorized multiplicity, or 1.
					while (advance(cursor)) {
						probePollTick++;
						LmdbNativeProbeDeadline.poll(probePollTick);
						table.add(row, cursor instanceof FactorizedRowCursor factorized
								? factorized.multiplicity()
								: 1);
					}
				}
			} catch (IOException e) {
				throw new QueryEvaluationException(e);
			}
			final List<BindingSet> results = table.results(this, metrics);
			// The strategy name comes from the table, which reports how it actually grouped.
			metrics.deferStrategy(explainTarget, table.strategyName());
			return results;
		}
	}

	private List<BindingSet> evaluateTermDomain(final RowState row, final LmdbNativeAttemptMetrics metrics)
			throws IOException {
		// A null domain cursor declines with null. The multiplicity cast below requires tryOpen to
		// return a FactorizedRowCursor.
		final RowCursor domain = termDomain.tryOpen(row);
		if (domain == null) {
			return null;
		}
		try (domain; final NativeGroupTable table = NativeGroupTable.create(
				groupSlots,
				aggregates,
				aggContext,
				sequentialDistinctChannels,
				true,
				true)) {
			while (row.advance(domain)) {
				cancellation.check();
				table.add(row, ((FactorizedRowCursor) domain).multiplicity());
			}
			cancellation.check();
			final List<BindingSet> results = table.results(this, metrics);
			metrics.deferStrategy(explainTarget, "termDomain");
			return results;
		}
	}

	/** Aggregates over the weighted rows of a wildcard-predicate batch. */
	private List<BindingSet> evaluateWildcardWeighted(
			final RowState row,
			final AggContext context,
			final LmdbNativeAttemptMetrics metrics) {
		final NativeGroupTable table = NativeGroupTable.create(
				groupSlots,
				aggregates,
				context,
				sequentialDistinctChannels,
				true,
				true);
		try (table) {
			try {
				// The weighted cursor reads in batches of the configured row count, and each row
				// counts with its weight as multiplicity. A null cursor declines.
				final RowCursor weighted = LmdbWildcardPredicateBatch.openWeightedAggregate(
						arg,
						row,
						groupSlots,
						aggregates,
						NativeBatch.configuredRows());
				if (weighted == null) {
					return null;
				}
				try (RowCursor cursor = row.aggregateInput(weighted)) {
					int probePollTick = 0;
					while (advance(cursor)) {
						probePollTick++;
						LmdbNativeProbeDeadline.poll(probePollTick);
						table.add(row, ((FactorizedRowCursor) cursor).multiplicity());
					}
				}
			} catch (IOException e) {
				throw new QueryEvaluationException(e);
			}
			final List<BindingSet> results = table.results(this, metrics);
			metrics.deferStrategy(explainTarget, "wildcardPredicateReduced");
			if (row.runtimePlan != null) {
				// Runtime attribution follows the derived join order.
				final SlotPlan[] actualOrder = arg instanceof MultiJoinPlan
						? ((MultiJoinPlan) arg).derivedPlan(row).order
						: new SlotPlan[] { arg };
				row.runtimePlan.activate("wildcardPredicateReduced", actualOrder);
			}
			return results;
		}
	}

	/**
	 * Cancellation is checked before and after next, so a request seen on either side ends the
	 * scan as if it were exhausted, and a row fetched just before a late request is dropped.
	 */
	private boolean advance(final RowCursor cursor) throws IOException {
		if (cancellation.isCancellationRequested()) {
			return false;
		}
		return cursor.next() && !cancellation.isCancellationRequested();
	}

	/**
	 * Same early-stop rule for prefix-run cursors.
	 */
	private boolean advance(final LmdbPrefixRunCursor cursor) throws IOException {
		if (cancellation.isCancellationRequested()) {
			return false;
		}
		return cursor.next() && !cancellation.isCancellationRequested();
	}

	/** Consumes an ordered input, without a full hash table when the order prefix covers every group slot. */
	List<BindingSet> evaluateOrderedDistinct(
			final RowState row,
			final NativeAggregateDistinctPlan plan,
			final AggContext context,
			final LmdbNativeAttemptMetrics metrics) {
		// Without group slots, one state folds every row; sawRow tells an empty input from a
		// non-empty one.
		if (groupSlots.length == 0) {
			final AggState state = new AggState(aggregates, 16, context, plan.channels);
			boolean sawRow = false;
			try (RowCursor cursor = row.aggregateInput(plan.arg.open(row))) {
				int probePollTick = 0;
				while (advance(cursor)) {
					probePollTick++;
					LmdbNativeProbeDeadline.poll(probePollTick);
					sawRow = true;
					state.add(row);
				}
			} catch (IOException e) {
				throw new QueryEvaluationException(e);
			}
			return List.of(toBindingSet(null, state, sawRow));
		}
		// The path is chosen by how much of the group key the input order covers: all of it
		// streams groups, a partial prefix partitions into bounded tables, and none uses a full
		// group map.
		if (LmdbNativeOrderPlanner.completeGroupPrefix(plan, groupSlots)) {
			return evaluateStreamingOrderedGroups(row, plan, context);
		}
		if (plan.groupPrefixSlots.length > 0) {
			return evaluatePartitionedOrderedGroups(row, plan, context);
		}
		return evaluateOrderedGroupMap(row, plan, context, metrics);
	}

	/**
	 * Rows arrive sorted by the whole group key, so a group is complete when the key changes. For
	 * example, keys A, A, B emit A's row when B first appears, and B's row after the loop.
	 */
	List<BindingSet> evaluateStreamingOrderedGroups(
			final RowState row,
			final NativeAggregateDistinctPlan plan,
			final AggContext context) {
		try (NativeReplayBindingList.Builder results = collectResults()) {
			GroupKey current = null;
			AggState state = null;
			try (RowCursor cursor = row.aggregateInput(plan.arg.open(row))) {
				int probePollTick = 0;
				while (row.advance(cursor)) {
					probePollTick++;
					LmdbNativeProbeDeadline.poll(probePollTick);
					if (current == null || !sameKey(current, row, groupSlots)) {
						if (current != null) {
							results
									.add(toPhysicalRow(current, state, true));
						}
						current = groupKey(row);
						state = new AggState(
								aggregates,
								16,
								context,
								plan.channels);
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

	/**
	 * Rows are sorted only by the prefix slots. Each run of equal prefix values gets a fresh
	 * bounded table, which is drained into the results and closed when the prefix changes.
	 */
	List<BindingSet> evaluatePartitionedOrderedGroups(
			final RowState row,
			final NativeAggregateDistinctPlan plan,
			final AggContext context) {
		try (NativeReplayBindingList.Builder results = collectResults()) {
			final long[] partition = new long[plan.groupPrefixSlots.length];
			boolean initialized = false;
			NativeGroupTable groups = null;
			try {
				try (RowCursor cursor = row.aggregateInput(plan.arg.open(row))) {
					try {
						int probePollTick = 0;
						while (row.advance(cursor)) {
							probePollTick++;
							LmdbNativeProbeDeadline.poll(probePollTick);
							// initialized keeps the initial zeros of the partition buffer from
							// matching the first row.
							if (!initialized || !sameValues(partition, row, plan.groupPrefixSlots)) {
								if (groups != null) {
									results.drain(groups.physicalResults(this));
									groups.close();
								}
								copyValues(partition, row, plan.groupPrefixSlots);
								initialized = true;
								groups = NativeGroupTable
										.boundedPrefix(groupSlots, aggregates, context, row);
							}
							groups.add(row);
						}
						if (groups != null) {
							results.drain(groups.physicalResults(this));
						}
					} catch (Throwable failure) {
						NativeContextClosingIteration.throwFailure(KernelRuntime
								.closeResource(groups, failure));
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

	List<BindingSet> evaluateOrderedGroupMap(
			final RowState row,
			final NativeAggregateDistinctPlan plan,
			final AggContext context,
			final LmdbNativeAttemptMetrics metrics) {
		// With no usable order, all groups stay in one table until the input ends.
		final NativeGroupTable table = NativeGroupTable
				.create(groupSlots, aggregates, context, plan.channels, false, false);
		try {
			try (table) {
				try (RowCursor cursor = row.aggregateInput(plan.arg.open(row))) {
					int probePollTick = 0;
					while (row.advance(cursor)) {
						probePollTick++;
						LmdbNativeProbeDeadline.poll(probePollTick);
						table.add(row);
					}
				}
				return table.results(this, metrics);
			}
		} catch (IOException e) {
			throw new QueryEvaluationException(e);
		}
	}

	void appendGroupResults(
			final NativeReplayBindingList.Builder results,
			final HashMap<GroupKey, AggState> groups) {
		// Emits one physical row per entry in HashMap iteration order, polling cancellation with a
		// running tick.
		int tick = 0;
		for (Map.Entry<GroupKey, AggState> entry : groups.entrySet()) {
			cancellation.poll(tick++);
			results.add(toPhysicalRow(entry.getKey(), entry.getValue(), true));
		}
	}

	/**
	 * Compares ids position by position; the key must hold at least as many ids as the given
	 * slots.
	 */
	boolean sameKey(final GroupKey key, final RowState row, final int[] slots) {
		for (int i = 0; i < slots.length; i++) {
			if (key.ids[i] != row.slots[slots[i]]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Used with copyValues to detect a change in the partition prefix values.
	 */
	boolean sameValues(final long[] values, final RowState row, final int[] slots) {
		for (int i = 0; i < slots.length; i++) {
			if (values[i] != row.slots[slots[i]]) {
				return false;
			}
		}
		return true;
	}

	void copyValues(final long[] values, final RowState row, final int[] slots) {
		for (int i = 0; i < slots.length; i++) {
			values[i] = row.slots[slots[i]];
		}
	}

	List<BindingSet> evaluateOrderedSinglePatternGroups(final RowState row, final LmdbNativeAttemptMetrics metrics) {
		if (groupSlots.length != 1 || !(arg instanceof PatternPlan)) {
			return null;
		}
		final PatternPlan pattern = (PatternPlan) arg;
		final int field = pattern.quadPositionOfSlot(groupSlots[0]);
		final StatementOrder order;
		// Quad positions 0 to 3 map to the S, P, O and C orders; any other position declines.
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
			order = null;
			break;
		}
		if (order == null) {
			return null;
		}
		// The index is chosen for that order from the currently bound pattern terms, and the
		// reordered scan makes rows with equal group ids adjacent.
		final String indexName = row.source.indexName(
				order,
				pattern.s.lookup(row.slots),
				pattern.p.lookup(row.slots),
				pattern.o.lookup(row.slots),
				pattern.c.lookup(row.slots));
		final PatternPlan ordered = pattern.withOrder(order, indexName);
		final AggContext context = new AggContext(source, strictCompare, true);
		try (NativeReplayBindingList.Builder results = collectResults()) {
			// The first row is detected by state being null, so the initial value of currentKey is
			// never compared.
			long currentKey = -1;
			long completedGroups = 0;
			long completedRows = 0;
			AggState state = null;
			try (RowCursor cursor = row.aggregateInput(ordered.open(row))) {
				int probePollTick = 0;
				while (row.advance(cursor)) {
					probePollTick++;
					LmdbNativeProbeDeadline.poll(probePollTick);
					final long key = row.slots[groupSlots[0]];
					if (state == null || key != currentKey) {
						if (state != null) {
							results
									.add(toPhysicalRow(new GroupKey(new long[] { currentKey }),
											state, true));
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
			// Rows and groups are counted as they are emitted; for example, keys A, A, B, B, B
			// record 5 rows and 2 groups.
			metrics.recordOrderedGroups(completedRows, completedGroups);
			return results.finish();
		}
	}

	boolean prefixRunHandlesRow(final RowState row) {
		return prefixRunPlan != null
				&& prefixPattern != null
				&& !prefixPattern.hasRuntimeBoundSlot(row);
	}

	/**
	 * Only count-only aggregates over an input the leapfrog join can open qualify.
	 */
	boolean wcojHandlesRow(final RowState row) {
		return AggregateSpec.allCounts(aggregates)
				&& LmdbNativeLeapfrogJoin.canOpen(arg, row.boundMask());
	}

	/**
	 * When any of these four specialists applies, IR proposals get no execution-resource witness.
	 */
	private boolean algorithmicSpecialistHandlesRow(final RowState row) {
		return indexedCount != null
				|| (adjacencyAggregate != null && adjacencyAggregate.handles(row))
				|| prefixRunHandlesRow(row)
				|| wcojHandlesRow(row);
	}

	List<BindingSet> evaluatePrefixRuns(final RowState row) {
		if (!prefixRunHandlesRow(row)) {
			return null;
		}
		// Routes are tried in order: adjacency domain groups, then parallel prefix runs, then a
		// serial prefix-run cursor. A null from one falls through to the next.
		final List<BindingSet> domainGroups = tryEvaluateDomainGroups(row);
		if (domainGroups != null) {
			return domainGroups;
		}
		final List<BindingSet> parallel = LmdbNativeParallelPrefixRuns.tryEvaluate(this, row);
		if (parallel != null) {
			return parallel;
		}
		// The four pattern terms are looked up against the row's slots and passed to the
		// prefix-run cursor.
		final long subj = prefixPattern.s.lookup(row.slots);
		final long pred = prefixPattern.p.lookup(row.slots);
		final long obj = prefixPattern.o.lookup(row.slots);
		final long ctx = prefixPattern.c.lookup(row.slots);
		// An adjacency access observer is created only when a runtime plan is being recorded.
		final NativeLmdbQuerySource.AdjacencyAccessObserver observer = row.runtimePlan == null
				? null
				: row.runtimePlan.adjacencyAccessAt(LmdbNativeExplain.describe(prefixPattern, row.layout));
		try (NativeReplayBindingList.Builder results = collectResults()) {
			try (LmdbPrefixRunCursor cursor = source
					.prefixRuns(prefixRunPlan, subj, pred, obj, ctx, prefixCountRunRows, observer)) {
				// try-with-resources accepts a null resource, so a null cursor can return a
				// decline without a close call.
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

	private void appendPrefixRows(
			final RowState row,
			final LmdbPrefixRunCursor cursor,
			final NativeReplayBindingList.Builder results)
			throws IOException {
		final AggContext orderedContext = new AggContext(source, strictCompare, true);
		// In a global aggregate, each accepted run folds into one state. With run-row counting,
		// each run adds its row count through addExact, so overflow throws ArithmeticException
		// instead of wrapping.
		if (groupSlots.length == 0) {
			final AggState state = new AggState(aggregates, 16, orderedContext, sequentialDistinctChannels);
			boolean sawRow = false;
			int probePollTick = 0;
			while (advance(cursor)) {
				probePollTick++;
				LmdbNativeProbeDeadline.poll(probePollTick);
				// mark and rollback undo the bindings made by bind, so each run starts from the
				// same row.
				final int mark = row.mark();
				try {
					if (prefixPattern.bind(cursor.quad(), row) && acceptRun(row)) {
						sawRow = true;
						if (prefixCountRunRows) {
							for (int i = 0; i < aggregates.length; i++) {
								state.counts[i] = Math.addExact(state.counts[i], cursor.runRowCount());
							}
						} else {
							state.add(row);
						}
					}
				} finally {
					row.rollback(mark);
				}
			}
			// Exactly one row is emitted, with sawRow false when no run was accepted.
			results.add(toPhysicalRow(null, state, sawRow));
			return;
		}
		// Counts accepted runs, not rows, per group key. Runs for the same key must be adjacent,
		// because only the previous key is kept: runs with keys A, A, B emit A=2 and then B=1.
		if (prefixDistinctRuns) {
			GroupKey currentKey = null;
			long distinctCount = 0;
			int probePollTick = 0;
			while (advance(cursor)) {
				probePollTick++;
				LmdbNativeProbeDeadline.poll(probePollTick);
				final int mark = row.mark();
				try {
					if (prefixPattern.bind(cursor.quad(), row) && acceptRun(row)) {
						final GroupKey key = groupKey(row);
						if (currentKey == null || !currentKey.equals(key)) {
							if (currentKey != null) {
								results.add(groupCountBindingSet(currentKey, distinctCount));
							}
							currentKey = key;
							distinctCount = 0;
						}
						distinctCount++;
					}
				} finally {
					row.rollback(mark);
				}
			}
			if (currentKey != null) {
				results.add(groupCountBindingSet(currentKey, distinctCount));
			}
			return;
		}
		// Otherwise each accepted run becomes its own group row. With run-row counting, runs
		// shorter than prefixMinRunCount are skipped: with a minimum of 3, runs of 2 and 5 rows
		// emit only the second, with count 5.
		int probePollTick = 0;
		while (advance(cursor)) {
			probePollTick++;
			LmdbNativeProbeDeadline.poll(probePollTick);
			final int mark = row.mark();
			try {
				if (prefixPattern.bind(cursor.quad(), row) && acceptRun(row)) {
					if (!prefixCountRunRows || cursor.runRowCount() >= prefixMinRunCount) {
						final AggState state = new AggState(aggregates, 16, orderedContext,
								sequentialDistinctChannels);
						if (prefixCountRunRows) {
							for (int i = 0; i < aggregates.length; i++) {
								state.counts[i] += cursor.runRowCount();
							}
						} else {
							state.add(row);
						}
						results.add(toPhysicalRow(groupKey(row), state, true));
					}
				}
			} finally {
				row.rollback(mark);
			}
		}
	}

	private List<BindingSet> tryEvaluateDomainGroups(final RowState row) {
		// Applies only to run-row counting without distinct runs, with a single group slot, no key
		// range, no accepted-context set and no restriction to named contexts.
		if (!prefixCountRunRows
				|| prefixDistinctRuns
				|| groupSlots.length != 1
				|| prefixRunPlan.hasKeyRange()
				|| prefixRunPlan.acceptedContexts() != null
				|| prefixRunPlan.namedContextsOnly()) {
			return null;
		}
		final long subj = prefixPattern.s.lookup(row.slots);
		final long pred = prefixPattern.p.lookup(row.slots);
		final long obj = prefixPattern.o.lookup(row.slots);
		final long ctx = prefixPattern.c.lookup(row.slots);
		// Each looked-up term must be -1; any other value declines.
		if (subj != -1 || pred != -1 || obj != -1 || ctx != -1) {
			return null;
		}
		final boolean bySubject;
		final Term rootTerm;
		// The group slot must be the slot of prefixPattern.s or prefixPattern.o, and bySubject
		// records which one, choosing the adjacency direction.
		if (prefixPattern.s.hasSlot() && prefixPattern.s.slot == groupSlots[0]) {
			bySubject = true;
			rootTerm = prefixPattern.s; // group by subject
		} else if (prefixPattern.o.hasSlot() && prefixPattern.o.slot == groupSlots[0]) {
			bySubject = false;
			rootTerm = prefixPattern.o; // group by object
		} else {
			return null;
		}
		// Counted only after every shape check has passed.
		ADJACENCY_DOMAIN_GROUP_ELIGIBLE.incrementAndGet();
		LmdbAdjacencyOptimizationTelemetry optimization = LmdbAdjacencyOptimizationTelemetry
				.create(
						explainTarget,
						LmdbAdjacencyOptimizationTelemetry.Grain.ROOT,
						bySubject
								? LmdbAdjacencyOptimizationTelemetry.Direction.SOC
								: LmdbAdjacencyOptimizationTelemetry.Direction.OSC);
		// The telemetry object may be null; every use below is guarded.
		if (optimization != null) {
			optimization.trackPageHeaderFastPaths();
			optimization.trackPayloadDecodes();
			optimization.source("ROOT_DOMAIN_MERGE");
		}
		try (NativeReplayBindingList.Builder results = collectResults()) {
			// Prefer the node-domain synopsis when the probe provides one.
			boolean synopsisHandled = false;
			// Synopsis roots are consumed while the probe is open, and the probe is closed before
			// any fallback cursor opens.
			try (NativeLmdbQuerySource.NativeProbe probe = source.newProbe()) {
				final NativeLmdbQuerySource.NodeDomainSynopsis synopsis = probe.nodeDomainSynopsis(bySubject);
				if (synopsis != null) {
					final AggContext orderedContext = new AggContext(source, strictCompare, true);
					final NativeLmdbQuerySource.NodeDomainSynopsis.RootCursor roots = synopsis.cursor();
					int pollTick = 0;
					while (roots.next()) {
						row.cancellation.poll(pollTick);
						pollTick++;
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
			} catch (final IOException e) {
				throw new QueryEvaluationException(e);
			}
			// When the synopsis handled the domain, the run is counted and telemetry published
			// without opening the root cursor.
			if (synopsisHandled) {
				ADJACENCY_DOMAIN_GROUP_RUNS.incrementAndGet();
				if (optimization != null) {
					optimization.publish(explainTarget);
				}
				return results.finish();
			}
			final LmdbAdjacencyRootDomainCursor roots;
			try {
				// The root-domain cursor applies the term-kind filter; null means the domain is
				// unavailable, and the strategy declines.
				roots = LmdbAdjacencyRootDomainCursor
						.open(source, bySubject, prefixRootKindFilter, optimization, row.cancellation);
				if (roots == null) {
					ADJACENCY_DOMAIN_GROUP_UNAVAILABLE.incrementAndGet();
					return null;
				}
			} catch (final IOException e) {
				throw new QueryEvaluationException(e);
			}
			try (roots) {
				int pollTick = 0;
				final AggContext orderedContext = new AggContext(source, strictCompare, true);
				while (roots.advance()) {
					// No cursor is polled here, so cancellation and the probe deadline are polled explicitly.
					row.cancellation.poll(pollTick);
					pollTick++;
					LmdbNativeProbeDeadline.poll(pollTick);
					appendDomainGroup(row, rootTerm, roots.root(), roots.quadMultiplicity(),
							orderedContext, results);
				}
				row.cancellation.check();
				ADJACENCY_DOMAIN_GROUP_RUNS.incrementAndGet();
				if (optimization != null) {
					optimization.publish(explainTarget);
				}
			}
			return results.finish();
		}
	}

	/**
	 * Each root becomes one group whose count for every aggregate is the root's quad multiplicity.
	 * With a minimum of 2, multiplicities 1 and 4 emit only the second root, with counts of 4.
	 */
	private void appendDomainGroup(
			final RowState row,
			final Term rootTerm,
			final long rootId,
			final long multiplicity,
			final AggContext orderedContext,
			final NativeReplayBindingList.Builder results) {
		if (multiplicity < prefixMinRunCount) {
			return;
		}
		final int mark = row.mark();
		try {
			// Binding the root may fail or be rejected by the run filter; the finally block rolls
			// the row back in every case.
			if (!prefixPattern.bindTerm(rootTerm, rootId, row) || !acceptRun(row)) {
				return;
			}
			final AggState state = new AggState(aggregates, 16, orderedContext, sequentialDistinctChannels);
			for (int i = 0; i < aggregates.length; i++) {
				state.counts[i] = multiplicity;
			}
			results.add(toPhysicalRow(groupKey(row), state, true));
		} finally {
			row.rollback(mark);
		}
	}

	private boolean acceptRun(final RowState row) {
		// Without a filter every run is accepted.
		return prefixRunFilter == null || prefixRunFilter.accept(row);
	}

	BindingSet groupCountBindingSet(final GroupKey key, final long count) {
		// Only the first aggregate receives the count, and ids -1 and 0 leave the group variable
		// unbound.
		final QueryBindingSet result = new QueryBindingSet(groupSlots.length + 1);
		for (int i = 0; i < groupSlots.length; i++) {
			final long id = key.ids[i];
			if (id != -1L && id != 0L) {
				result
						.addBinding(
								slotNames[groupSlots[i]],
								source.lazyValue(id, layout.positionMask(groupSlots[i])));
			}
		}
		result
				.addBinding(
						aggregates[0].name,
						SimpleValueFactory.getInstance().createLiteral(BigInteger.valueOf(count)));
		return result;
	}

	GroupKey groupKey(final RowState row) {
		// The key copies the current slot ids, so later row changes do not affect it.
		final long[] ids = new long[groupSlots.length];
		for (int i = 0; i < groupSlots.length; i++) {
			ids[i] = row.slots[groupSlots[i]];
		}
		return new GroupKey(ids);
	}

	/** Aggregates over a prefix cursor combined with a factorized tail; the tail is closed on every path. */
	List<BindingSet> evaluateFactorized(
			final RowState row,
			final MultiJoinPlan plan,
			final MultiJoinPlan.OrderedPlan derived,
			final FactorizedTail tail) {
		final List<BindingSet> results;
		try {
			results = evaluateFactorizedInternal(
					row,
					plan,
					derived,
					tail,
					new AggContext(source, strictCompare, true));
		} catch (RuntimeException | Error problem) {
			// On failure the tail is still closed. A distinct close failure is attached as
			// suppressed, and the same throwable is never added to itself, which addSuppressed
			// rejects.
			try {
				tail.close();
			} catch (RuntimeException | Error closeFailure) {
				if (problem != closeFailure) {
					problem.addSuppressed(closeFailure);
				}
			}
			throw problem;
		}
		// The engagement is described before the tail closes, and only when paths are recorded.
		final String strategy = LmdbNativeExplain.recordsExecutionPaths(explainTarget)
				? tail.describeEngagement()
				: null;
		// On success the tail is closed, its engagement recorded, and its metrics committed after
		// the strategy is deferred.
		tail.close();
		tail.recordEngagement();
		tail.metrics.deferStrategy(explainTarget, strategy);
		tail.metrics.commitToParent();
		return results;
	}

	List<BindingSet> evaluateFactorizedInternal(
			final RowState row,
			final MultiJoinPlan plan,
			final MultiJoinPlan.OrderedPlan derived,
			final FactorizedTail tail,
			final AggContext context) {
		// The prefix is the derived order minus the tail branches, matching the count used when
		// pricing the proposal.
		final int prefixLength = derived.order.length - tail.branchCount();
		// When the tail determines the groups, the tail aggregates straight into the table's long-keyed groups.
		if (tail.groupsByTail()) {
			final NativeGroupTable table = NativeGroupTable.tailGrouped(
					aggregates,
					context,
					hashDistinctChannels);
			try (table) {
				// Each prefix row drives one tail aggregation into the long-keyed groups, and the
				// prefix closes before results are built.
				try (RowCursor prefix = openFactorizedPrefix(row, plan, derived, tail, prefixLength)) {
					while (prefix.next()) {
						tail.aggregateGrouped(row, table.longGroups(), context);
					}
				} catch (IOException e) {
					throw new QueryEvaluationException(e);
				}
				return table.results(this, tail.metrics);
			}
		}

		// Otherwise the table aggregates the tail for each prefix row using hash DISTINCT
		// channels.
		final NativeGroupTable table = NativeGroupTable.create(
				groupSlots,
				aggregates,
				context,
				hashDistinctChannels,
				false,
				true);
		try (table) {
			try (RowCursor prefix = openFactorizedPrefix(row, plan, derived, tail, prefixLength)) {
				while (prefix.next()) {
					table.aggregateFactorized(row, tail);
				}
			} catch (IOException e) {
				throw new QueryEvaluationException(e);
			}
			return table.results(this, tail.metrics);
		}
	}

	/** Opens the prefix through the chunk pipeline when possible, otherwise as a join chain. */
	private RowCursor openFactorizedPrefix(
			final RowState row,
			final MultiJoinPlan plan,
			final MultiJoinPlan.OrderedPlan derived,
			final FactorizedTail tail,
			final int prefixLength)
			throws IOException {
		// The chunk pipeline is bounded by the tail's memo budget. The path taken is stored in
		// tail.prefixStrategy for the explain output.
		final RowCursor prefix = LmdbNativeChunkPipeline.tryOpenPrefix(
				plan,
				derived,
				prefixLength,
				row,
				tail.memoBudget);
		if (prefix != null) {
			tail.prefixStrategy = "chunkPipeline";
			return prefix;
		}
		tail.prefixStrategy = "chain";
		return plan.openChain(derived, prefixLength, row);
	}

	boolean initialize(final RowState row) {
		// The first row's memory scope becomes the result scope unless one already exists.
		if (resultMemoryScope == null) {
			resultMemoryScope = row.memoryScope;
		}
		// Seeding copies the outer bindings into the slots; a false result is treated as empty
		// input by every caller.
		if (!NativeRowSeeder.seed(row.slots, layout, base, source)) {
			return false;
		}
		// The bound mask is recomputed so strategies see the slots fixed by seeding.
		row.recomputeBoundMask();
		return true;
	}

	/**
	 * Reshapes {@code LeftJoin(MultiJoin(children...), right)} into a multi-join in which only the left children needed
	 * to cover the slots read by the right side and the filters stay under the left join. Returns {@code null} when the
	 * shape doesn't match or no such split exists.
	 */
	static MultiJoinPlan reshapeLeftJoinForFactorization(final LeftJoinPlan leftJoinPlan) {
		if (!(leftJoinPlan.left instanceof MultiJoinPlan)) {
			return null;
		}
		// A negative read mask counts as unknown, and the reshape is declined; the same holds for
		// any filter mask.
		final long rightReads = LmdbNativeAggregateCompiler.memoReadMask(leftJoinPlan.right);
		if (rightReads < 0L) {
			return null;
		}
		final MultiJoinPlan leftBag = (MultiJoinPlan) leftJoinPlan.left;
		long keepReads = rightReads;
		for (final MaskedFilter filter : leftBag.filters) {
			if (filter.mask < 0L) {
				return null;
			}
			keepReads |= filter.mask;
		}
		// Only slots that the left bag itself produces have to be covered.
		final long needCover = keepReads & leftBag.producedMask();
		// Keep the children that cover `needCover`.
		final java.util.ArrayList<SlotPlan> keep = new java.util.ArrayList<>();
		final boolean[] kept = new boolean[leftBag.children.length];
		int firstKeepIndex = -1;
		long keepProduced = 0L;
		for (int i = 0; i < leftBag.children.length; i++) {
			final SlotPlan child = leftBag.children[i];
			// Greedy pass in child order: a child is kept when it produces a needed slot still
			// uncovered. With needed {x, y} and children A(x), B(z), C(x, y), A is kept, B is
			// skipped, and C is kept for y.
			if ((needCover & ~keepProduced) != 0L && (child.producedMask() & needCover & ~keepProduced) != 0L) {
				keep.add(child);
				kept[i] = true;
				if (firstKeepIndex < 0) {
					firstKeepIndex = i;
				}
				keepProduced |= child.producedMask();
			}
		}
		// Decline when the kept children don't cover `needCover`, when nothing is kept, or when all children are kept.
		if (((needCover & ~keepProduced) != 0L) || keep.isEmpty() || keep.size() == leftBag.children.length) {
			return null;
		}
		// A single kept child without filters is used directly; otherwise the kept children and
		// all filters form a nested multi-join.
		final SlotPlan keepPlan = keep.size() == 1 && leftBag.filters.length == 0 ? keep.get(0)
				: new MultiJoinPlan(keep.toArray(new SlotPlan[0]), leftBag.filters);
		// The left join takes the first kept child's position, and the other children keep their
		// order. Children A, B, C with A and C kept become [LeftJoin(MultiJoin(A, C), right), B].
		final SlotPlan[] children = new SlotPlan[leftBag.children.length - keep.size() + 1];
		int at = 0;
		for (int i = 0; i < leftBag.children.length; i++) {
			if (i == firstKeepIndex) {
				children[at++] = new LeftJoinPlan(keepPlan, leftJoinPlan.right, leftJoinPlan.lexicalSharedSlots,
						leftJoinPlan.lexicalHashKeys, leftJoinPlan.lexicalProblemSlots);
			} else if (!kept[i]) {
				children[at++] = leftBag.children[i];
			}
		}
		// The outer multi-join carries no filters, because they all moved under the left join.
		return new MultiJoinPlan(children, new MaskedFilter[0]);
	}

	/**
	 * Flattens a left-deep chain of joins whose right children are patterns into one multi-join, with the chain's core
	 * first and the peeled patterns in their original order. Returns {@code null} when no pattern can be peeled, when
	 * the core is not replay-safe, or when a peeled pattern produces a slot the core binds only optionally.
	 */
	static MultiJoinPlan peelTrailingPatterns(final SlotPlan arg) {
		final java.util.ArrayList<SlotPlan> trailingReversed = new java.util.ArrayList<>();
		SlotPlan node = arg;
		// Walks down the left spine collecting right-hand patterns, so they are gathered last
		// first.
		while (node instanceof JoinPlan && ((JoinPlan) node).right instanceof PatternPlan) {
			trailingReversed.add(((JoinPlan) node).right);
			node = ((JoinPlan) node).left;
		}
		if (trailingReversed.isEmpty()) {
			return null;
		}
		if (!SlotPlan.encounterOrderReplaySafe(node)) {
			return null;
		}
		// Slots the core produces but does not assure.
		final long optionalOnly = node.producedMask() & ~SlotPlan.assuredMask(node);
		for (final SlotPlan pattern : trailingReversed) {
			// A peeled pattern producing an optional-only slot of the core would change optional
			// semantics, so the peel is declined.
			if ((pattern.producedMask() & optionalOnly) != 0L) {
				return null;
			}
		}
		final SlotPlan[] children = new SlotPlan[trailingReversed.size() + 1];
		children[0] = node;
		// Patterns are restored to their original order after the core: Join(Join(Core, P1), P2)
		// becomes [Core, P1, P2].
		for (int i = 0; i < trailingReversed.size(); i++) {
			children[i + 1] = trailingReversed.get(trailingReversed.size() - 1 - i);
		}
		return new MultiJoinPlan(children, new MaskedFilter[0]);
	}

	List<BindingSet> noInputResult() {
		// With grouping, empty input yields no rows. A global aggregate yields one row from an
		// empty state with sawRow false, for example COUNT 0 and SUM 0.
		if (groupSlots.length != 0) {
			return List.of();
		}
		return List.of(toBindingSet(
				null,
				new AggState(aggregates, 16, aggContext, sequentialDistinctChannels),
				false));
	}

	BindingSet toBindingSet(final GroupKey key, final AggState state, final boolean sawRow) {
		return toBindingSet(source, key, state, sawRow);
	}

	/** Builds a result row from a kernel group id and a count bound to every aggregate. */
	BindingSet kernelGroupRow(final long groupId, final long count) {
		cancellation.check();
		LmdbNativeProbeDeadline.poll(0);
		final QueryBindingSet result = new QueryBindingSet(groupSlots.length + aggregates.length);
		// A group binding is added only when there is exactly one group slot, and never for ids -1
		// or 0. One count literal is shared by every aggregate.
		if (groupSlots.length == 1 && groupId != -1L && groupId != 0L) {
			result.addBinding(slotNames[groupSlots[0]],
					source.lazyValue(groupId, layout.positionMask(groupSlots[0])));
		}
		final Literal countLiteral = SimpleValueFactory.getInstance().createLiteral(BigInteger.valueOf(count));
		for (int i = 0; i < aggregates.length; i++) {
			cancellation.poll(i);
			LmdbNativeProbeDeadline.poll(i);
			result.addBinding(aggregates[i].name, countLiteral);
		}
		cancellation.check();
		LmdbNativeProbeDeadline.poll(0);
		return result;
	}

	/**
	 * Builds a result row from a generated-kernel row buffer: group ids first, then each aggregate output decoded by
	 * its encoding.
	 */
	BindingSet kernelGroupRow(
			final long[] rowBuf,
			final int base,
			final LmdbNativeKernelBindings.KernelGroupLayout layout,
			final LmdbNativeKernelHooks hooks) {
		cancellation.check();
		LmdbNativeProbeDeadline.poll(0);
		// Group ids are read from base onward, then the aggregate outputs, whose slot widths come
		// from encodingWidth. With two group ids at base 10, the first aggregate is read at 12.
		final QueryBindingSet result = new QueryBindingSet(layout.groupEngineSlots.length + layout.outs.length);
		for (int i = 0; i < layout.groupEngineSlots.length; i++) {
			cancellation.poll(i);
			LmdbNativeProbeDeadline.poll(i);
			final long id = rowBuf[base + i];
			if (id != -1L && id != 0L) {
				result.addBinding(
						slotNames[layout.groupEngineSlots[i]],
						source.lazyValue(id, this.layout.positionMask(layout.groupEngineSlots[i])));
			}
		}
		int offset = base + layout.groupEngineSlots.length;
		for (int i = 0; i < layout.outs.length; i++) {
			cancellation.poll(i);
			LmdbNativeProbeDeadline.poll(i);
			final LmdbNativeKernelBindings.AggOut out = layout.outs[i];
			final long raw = rowBuf[offset];
			offset += LmdbNativeKernelBindings.encodingWidth(out.encoding);
			// Long counts become integer literals. The exact-numeric and row-state encodings hold
			// an index that toIntExact narrows before it is passed to the hooks. Any other
			// encoding holds a term id, where -1 leaves the aggregate unbound.
			switch (out.encoding) {
			case LmdbNativeKernelBindings.ENC_LONG_COUNT: {
				result.addBinding(out.spec.name, SimpleValueFactory.getInstance()
						.createLiteral(BigInteger.valueOf(raw)));
				break;
			}
			case LmdbNativeKernelBindings.ENC_EXACT_NUMERIC: {
				final Literal numeric = hooks.numericResult(i, Math.toIntExact(raw));
				if (numeric != null) {
					result.addBinding(out.spec.name, numeric);
				}
				break;
			}
			case LmdbNativeKernelBindings.ENC_ROW_STATE: {
				final Value value = hooks.rowAggregateResult(i, Math.toIntExact(raw));
				if (value != null) {
					result.addBinding(out.spec.name, value);
				}
				break;
			}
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

	/** Builds a result row from group ids followed by one count per aggregate. */
	BindingSet toCountBindingSet(final long[] row) {
		cancellation.check();
		// The array holds group ids followed by one count per aggregate: with one group slot and
		// two aggregates, row[0] is the id and row[1] and row[2] are the counts.
		final QueryBindingSet result = new QueryBindingSet(groupSlots.length + aggregates.length);
		for (int i = 0; i < groupSlots.length; i++) {
			final long id = row[i];
			if (id != -1L && id != 0L) {
				result.addBinding(slotNames[groupSlots[i]], source.lazyValue(id, layout.positionMask(groupSlots[i])));
			}
		}
		for (int i = 0; i < aggregates.length; i++) {
			result.addBinding(
					aggregates[i].name,
					SimpleValueFactory.getInstance()
							.createLiteral(BigInteger.valueOf(row[groupSlots.length + i])));
		}
		return result;
	}

	/**
	 * Builds the binding set for one group, resolving group ids lazily through the given source; aggregates without a
	 * value stay unbound.
	 */
	BindingSet toBindingSet(
			final NativeLmdbQuerySource valueSource,
			final GroupKey key,
			final AggState state,
			final boolean sawRow) {
		cancellation.check();
		final QueryBindingSet result = new QueryBindingSet(groupSlots.length + aggregates.length);
		// A null key, as in a global aggregate, binds no group variables.
		if (key != null) {
			for (int i = 0; i < groupSlots.length; i++) {
				final long id = key.ids[i];
				if (id != -1L && id != 0L) {
					result
							.addBinding(
									slotNames[groupSlots[i]],
									valueSource.lazyValue(id, layout.positionMask(groupSlots[i])));
				}
			}
		}
		for (int i = 0; i < aggregates.length; i++) {
			final Value value = aggregateResultValue(i, state, sawRow);
			if (value != null) {
				result.addBinding(aggregates[i].name, value);
			}
		}
		return result;
	}

	/** Lazily built schema shared by every emitted physical row. */
	private NativeResultRow.Schema physicalSchema;

	/**
	 * The names are the group variables followed by the aggregate names, matching the cell order
	 * in toPhysicalRow.
	 */
	NativeResultRow.Schema physicalSchema() {
		if (physicalSchema == null) {
			final String[] names = new String[groupSlots.length + aggregates.length];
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

	NativeResultRow toPhysicalRow(final GroupKey key, final AggState state, final boolean sawRow) {
		cancellation.check();
		// Called for its side effect, so the schema field is built before it is read below.
		physicalSchema();
		final NativeResultCell[] cells = new NativeResultCell[groupSlots.length + aggregates.length];
		for (int index = 0; index < groupSlots.length; index++) {
			final long id = key == null
					? -1L
					: key.ids[index];
			final Value value = id != -1L
					&& id != 0L
							? source.lazyValue(id, layout.positionMask(groupSlots[index]))
							: null;
			cells[index] = value == null
					? NativeResultCell.unbound()
					: NativeResultCell.term(value);
		}
		for (int index = 0; index < aggregates.length; index++) {
			// Length-only aggregates emit the accumulated concatenation length instead of a value,
			// and count the emission both globally and in the runtime metrics.
			if (aggregates[index].resultDemand == NativeAggregateResultDemand.LEXICAL_LENGTH) {
				cells[groupSlots.length + index] = NativeResultCell
						.lexicalLength(state.concatLengths[index]);
				LENGTH_SUMMARY_RESULTS.incrementAndGet();
				LmdbNativeExplain.addRuntimeMetric(explainTarget, "aggregateLengthSummariesActual", 1L);
			} else {
				final Value value = aggregateResultValue(index, state, sawRow);
				cells[groupSlots.length + index] = value == null
						? NativeResultCell.unbound()
						: NativeResultCell.term(value);
			}
		}
		cancellation.check();
		return new NativeResultRow(physicalSchema, cells);
	}

	private Value aggregateResultValue(final int index, final AggState state, final boolean sawRow) {
		final AggregateSpec aggregate = aggregates[index];
		if (aggregate.resultDemand != NativeAggregateResultDemand.FULL_VALUE) {
			// Lexical-length summaries must never be turned into RDF values here.
			throw new IllegalStateException("Unconsumed aggregate lexical summary at RDF result boundary");
		}
		switch (aggregate.kind) {
			// COUNT is 0 whenever no row was seen, whatever the state holds.
			case COUNT:
				return SimpleValueFactory
						.getInstance()
						.createLiteral(BigInteger.valueOf(sawRow ? state.count(index) : 0));
			case SUM: {
				// DISTINCT values are finished before the sum is read. A recorded type error
				// leaves SUM unbound, and a missing sum yields integer zero.
				state.finishDistinctValueAggregate(index, cancellation);
				if (state.typeErrors != null && state.typeErrors[index]) {
					return null;
				}
				final Literal total = state.sumValue(index);
				return total == null ? AggContext.INTEGER_ZERO : total;
			}
			case AVG: {
				state.finishDistinctValueAggregate(index, cancellation);
				if (state.typeErrors != null && state.typeErrors[index]) {
					return null;
				}
				// AVG of no values is integer zero. Otherwise the sum is divided by the count with
				// SPARQL arithmetic: a sum of 7 over 2 values gives 3.5.
				if (state.avgCounts == null || state.avgCounts[index] == 0) {
					return AggContext.INTEGER_ZERO;
				}
				final Literal current = state.sumValue(index);
				final Literal sum = current == null ? AggContext.INTEGER_ZERO : current;
				return MathUtil
						.compute(
								sum,
								SimpleValueFactory.getInstance().createLiteral(state.avgCounts[index]),
								MathExpr.MathOp.DIVIDE);
			}
			case MIN:
			case MAX:
			case SAMPLE:
				// MIN, MAX and SAMPLE all read the single extreme value kept for this index.
				return state.extremeValue(index);
			case GROUP_CONCAT:
				return SimpleValueFactory
						.getInstance()
						.createLiteral(state.concatValue(index));
			case CUSTOM:
				// An evaluation error leaves this aggregate unbound.
				try {
					return state.customCollectors[index].getFinalValue();
				} catch (ValueExprEvaluationException typeError) {
					return null;
				}
			default:
				// Any aggregate kind not handled above fails loudly instead of yielding an unbound
				// value.
				throw new AssertionError(aggregate.kind);
		}
	}

}
