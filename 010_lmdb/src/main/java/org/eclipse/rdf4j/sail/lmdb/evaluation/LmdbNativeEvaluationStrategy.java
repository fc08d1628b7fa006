/*
 * Evaluation strategy that tries LMDB-native compilation for query roots, aggregate kernels,
 * EXISTS subqueries and uniform-values joins, and uses the inherited generic compilation whenever
 * native execution is off, has no usable source, or a native compiler returns nothing. optimize
 * builds a per-query value position analysis. Precompilation reads that analysis from a
 * thread-local scoped override if one is set, and from a volatile query-wide field otherwise.
 * Setter overrides mirror configuration into shadow fields so that worker copies and the lazily
 * built generic-only view start with the same settings. A static per-thread kernel-subplan flag
 * turns off strategy forcing and uniform-values planning inside nested subplans, and callers must
 * pair enterKernelSubplan with leaveKernelSubplan.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import org.eclipse.rdf4j.collection.factory.api.CollectionFactory;
import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.transaction.QueryEvaluationMode;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.Distinct;
import org.eclipse.rdf4j.query.algebra.Exists;
import org.eclipse.rdf4j.query.algebra.GroupElem;
import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.QueryRoot;
import org.eclipse.rdf4j.query.algebra.Reduced;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryOptimizerPipeline;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryValueEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.TripleSource;
import org.eclipse.rdf4j.query.algebra.evaluation.federation.FederatedServiceResolver;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.EvaluationStatistics;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.StrictEvaluationStrategy;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.evaluationsteps.AdaptiveFilterEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.evaluationsteps.BatchCorrelatedJoinProvider;
import org.eclipse.rdf4j.sail.base.SailDatasetTripleTermSource;
import org.eclipse.rdf4j.sail.helpers.SlowQueryContextHolder;
import org.eclipse.rdf4j.sail.lmdb.LmdbPartitionedDistinctIteration;
import org.eclipse.rdf4j.sail.lmdb.LmdbStableOrderPlanner;

/**
 * LMDB-specific RDF4J evaluation strategy. Native kernels are inserted only for shapes known to be safe; every miss
 * returns to the generic strategy at tuple-expression or aggregate-kernel scope.
 */
@Experimental
@InternalUseOnly
public final class LmdbNativeEvaluationStrategy extends StrictEvaluationStrategy
		implements BatchCorrelatedJoinProvider.Host {
	/**
	 * Null when the triple source yields no native source or its ids are not canonical; every
	 * native branch checks this before use.
	 */
	private final NativeLmdbQuerySource nativeSource;
	/**
	 * False for the generic-only view, which skips every native branch in precompilation, Join,
	 * EXISTS and the batch join provider.
	 */
	private final boolean nativeEnabled;
	/**
	 * Read with Boolean.getBoolean, so only the literal "true" (ignoring case) turns it on; query
	 * roots then compile through the generic-only view, and uniform-values hints are not prepared.
	 */
	private final boolean forceRootGeneric;
	/**
	 * Resolved once from the slow-query context at construction; null means no forcing.
	 */
	private final String forcedExecutionStrategy;
	/**
	 * Static, so every strategy instance running on a thread sees the same nesting flag.
	 */
	private static final ThreadLocal<Boolean> KERNEL_SUBPLAN = ThreadLocal.withInitial(() -> Boolean.FALSE);
	// These fields are the source from which the worker and generic-only views copy through.
	// The optimizer and every worker view consume the same per-query immutable analysis.
	private final EvaluationStatistics evaluationStatistics;
	/**
	 * Built over the same triple source this strategy evaluates.
	 */
	private final LmdbStableOrderPlanner stableOrderPlanner;
	/**
	 * The constructor arguments are retained so that worker and generic-only copies can be built
	 * with identical settings.
	 */
	private final TripleSource tripleSourceArg;
	private final Dataset datasetArg;
	private final long iterationCacheSyncThresholdArg;
	private final boolean trackResultSizeArg;

	/**
	 * The shadows hold values passed to the superclass setters; volatile makes writes by the
	 * synchronized setters visible to copy construction on other threads.
	 */
	private volatile FederatedServiceResolver serviceResolverShadow;
	private volatile QueryOptimizerPipeline optimizerPipelineShadow;
	private volatile boolean trackTimeShadow;
	private volatile boolean trackResultSizeShadow;
	/**
	 * Published through double-checked locking in genericOnlyView, which relies on this field
	 * being volatile.
	 */
	private volatile LmdbNativeEvaluationStrategy genericOnlyView;
	private volatile NativeValuePositionAnalysis valuePositions;
	/**
	 * Not final: the generic-only view replaces its own ThreadLocal with this one, so scopes
	 * opened here are visible there too.
	 */
	private ThreadLocal<NativeValuePositionAnalysis> scopedValuePositions = new ThreadLocal<>();
	/**
	 * Carries a hint from prepare(Join) down to precompileTupleExpr for the join's original
	 * argument.
	 */
	private final ThreadLocal<NativeUniformValuesJoin.Hint> scopedUniformValues = new ThreadLocal<>();

	/**
	 * A scoped override set by withValuePositions takes precedence over the query-wide analysis.
	 */
	NativeValuePositionAnalysis valuePositionSnapshot() {
		NativeValuePositionAnalysis scoped = scopedValuePositions.get();
		return scoped != null ? scoped : valuePositions;
	}

	<T> T withValuePositions(NativeValuePositionAnalysis snapshot, Supplier<T> action) {
		// A null snapshot runs the action without touching the thread-local, so any enclosing
		// scope stays in effect.
		if (snapshot == null) {
			return action.get();
		}
		// The previous value is restored in finally so that nested scopes unwind correctly even if
		// the action throws. When there was no previous value the entry is removed rather than set
		// to null.
		NativeValuePositionAnalysis previous = scopedValuePositions.get();
		scopedValuePositions.set(snapshot);
		try {
			return action.get();
		} finally {
			if (previous == null) {
				scopedValuePositions.remove();
			} else {
				scopedValuePositions.set(previous);
			}
		}
	}

	/**
	 * Inside a scope only the scoped value is replaced, which leaves the query-wide field
	 * untouched. Outside a scope the field is updated here and on the generic-only view, so the
	 * two stay in step.
	 */
	private void setValuePositions(NativeValuePositionAnalysis positions) {
		if (scopedValuePositions.get() != null) {
			scopedValuePositions.set(positions);
		} else {
			valuePositions = positions;
			if (genericOnlyView != null) {
				genericOnlyView.valuePositions = positions;
			}
		}
	}

	/**
	 * Returns null when no analysis is installed.
	 */
	NativeValuePositionAnalysis copyValuePositions(QueryModelNode original, QueryModelNode copy) {
		NativeValuePositionAnalysis current = valuePositionSnapshot();
		return current == null ? null : current.copySubtree(original, copy);
	}

	@Override
	public TupleExpr optimize(TupleExpr expr, EvaluationStatistics statistics, BindingSet bindings) {
		// If the enclosing analysis needs full aggregate values, the new one is widened the same
		// way, so a nested query cannot narrow the demand set by its outer query.
		return withPreparedTupleExpr(expr, prepared -> {
			// Analyze the prepared tree and install this query's immutable positional contract.
			NativeValuePositionAnalysis enclosing = valuePositionSnapshot();
			NativeValuePositionAnalysis positions = NativeValuePositionAnalysis.analyze(prepared);
			if (enclosing != null && enclosing.requiresFullAggregateValues()) {
				positions = positions.fullAggregateValues();
			}
			setValuePositions(positions);
			// The optimizer runs with this exact analysis as the scoped snapshot, so any
			// setValuePositions call during optimization replaces only the scoped value.
			NativeValuePositionAnalysis frozen = positions;
			return withValuePositions(frozen, () -> super.optimize(prepared, statistics, bindings));
		});
	}

	/**
	 * Returns the analysis's variable-name-to-mask map for expr, analyzing expr first if the
	 * current analysis does not contain it.
	 */
	Map<String, Integer> valuePositionMasks(TupleExpr expr) {
		return selectValuePositions(expr).masksFor(expr);
	}

	/**
	 * With no analysis the demand defaults to FULL_VALUE.
	 */
	NativeAggregateResultDemand aggregateResultDemand(GroupElem element) {
		NativeValuePositionAnalysis current = valuePositionSnapshot();
		return current == null ? NativeAggregateResultDemand.FULL_VALUE : current.aggregateDemand(element);
	}

	Object aggregateDefinition(GroupElem element) {
		NativeValuePositionAnalysis current = valuePositionSnapshot();
		return current == null ? null : current.aggregateDefinition(element);
	}

	/**
	 * Reuses the current analysis when it already contains expr; otherwise analyzes expr on its
	 * own and installs the result for the rest of the scope.
	 */
	private NativeValuePositionAnalysis selectValuePositions(TupleExpr expr) {
		NativeValuePositionAnalysis current = valuePositionSnapshot();
		if (current == null || !current.containsContext(expr)) {
			NativeValuePositionAnalysis analyzed = NativeValuePositionAnalysis.analyze(expr);
			// Keep global aggregate-result demand conservative even when the expression enters a new analysis
			// scope.
			current = current != null && current.requiresFullAggregateValues()
					? analyzed.fullAggregateValues()
					: analyzed;
			setValuePositions(current);
		}
		return current;
	}

	/**
	 * Boolean.parseBoolean defaults to enabled, and any property value other than "true" (ignoring
	 * case) disables native execution. The property is read on each construction.
	 */
	LmdbNativeEvaluationStrategy(
			TripleSource tripleSource, Dataset dataset, FederatedServiceResolver serviceResolver,
			long iterationCacheSyncThreshold, EvaluationStatistics evaluationStatistics, boolean trackResultSize) {
		this(tripleSource, dataset, serviceResolver, iterationCacheSyncThreshold, evaluationStatistics,
				trackResultSize, Boolean.parseBoolean(System.getProperty("rdf4j.lmdb.nativeQueryEngine.enabled", "true")));
	}

	/**
	 * Shared by the public-facing constructor, the generic-only view and worker copies; only
	 * nativeEnabled differs between them.
	 */
	private LmdbNativeEvaluationStrategy(
			TripleSource tripleSource, Dataset dataset, FederatedServiceResolver serviceResolver,
			long iterationCacheSyncThreshold, EvaluationStatistics evaluationStatistics, boolean trackResultSize,
			boolean nativeEnabled) {
		super(tripleSource, dataset, serviceResolver, iterationCacheSyncThreshold, evaluationStatistics,
				trackResultSize);
		// A NativeWorkerTripleSource yields its wrapped source directly, so workers keep the
		// native source they were given.
		NativeLmdbQuerySource extracted = extractNativeSource(tripleSource);
		// Native execution needs canonical ids; without them the query stays on the generic path.
		nativeSource = extracted != null && extracted.hasCanonicalIds() ? extracted : null;
		this.nativeEnabled = nativeEnabled;
		this.forceRootGeneric = Boolean.getBoolean("rdf4j.lmdb.nativeQueryEngine.forceRootGeneric");
		this.forcedExecutionStrategy = resolveForcedExecutionStrategy();
		this.evaluationStatistics = evaluationStatistics;
		this.stableOrderPlanner = new LmdbStableOrderPlanner(tripleSource);
		this.tripleSourceArg = tripleSource;
		this.datasetArg = dataset;
		this.serviceResolverShadow = serviceResolver;
		this.iterationCacheSyncThresholdArg = iterationCacheSyncThreshold;
		this.trackResultSizeArg = trackResultSize;
		this.trackResultSizeShadow = trackResultSize;
	}

	/**
	 * Resolves the forced execution strategy from the slow-query context once during construction. No value or the
	 * neutral sentinel {@code NOT_ACTIVATED} means no forcing; unknown names are rejected.
	 */
	private static String resolveForcedExecutionStrategy() {
		// Throws during construction, so an unknown forced name makes creating the strategy fail
		// rather than evaluation.
		String requested = currentForcedExecutionStrategy();
		if (requested != null && !LmdbNativeForceableStrategies.isForceable(requested)) {
			throw new QueryEvaluationException("Unknown LMDB execution strategy '" + requested
					+ "'. Valid values: (empty), NOT_ACTIVATED, "
					+ String.join(", ", LmdbNativeForceableStrategies.names()) + ".");
		}
		return requested;
	}

	private static String currentForcedExecutionStrategy() {
		// With no slow-query context there is no forcing; isNoForcing also maps the neutral
		// sentinel to null.
		SlowQueryContextHolder.SlowQueryContext context = SlowQueryContextHolder.get();
		String requested = context == null ? null : context.getForcedExecutionStrategy();
		return LmdbNativeForceableStrategies.isNoForcing(requested) ? null : requested;
	}

	/** Forced strategy name; disabled inside nested kernel subplans. */
	String forcedExecutionStrategyName() {
		// Returns the value captured at construction, whereas
		// forcedExecutionStrategyForCurrentThread re-reads the context on every call.
		return Boolean.TRUE.equals(KERNEL_SUBPLAN.get()) ? null : forcedExecutionStrategy;
	}

	/**
	 * Reads the forced strategy from the current thread's slow-query context; disabled inside nested kernel subplans.
	 */
	static String forcedExecutionStrategyForCurrentThread() {
		return Boolean.TRUE.equals(KERNEL_SUBPLAN.get()) ? null : currentForcedExecutionStrategy();
	}

	/**
	 * Returns whether the thread was already inside a subplan, and the caller must hand that value
	 * to leaveKernelSubplan. For example, an outer enter returns false and sets the flag; a nested
	 * enter returns true; the nested leave(true) keeps the flag set; the outer leave(false) clears
	 * it.
	 */
	static boolean enterKernelSubplan() {
		boolean nested = Boolean.TRUE.equals(KERNEL_SUBPLAN.get());
		KERNEL_SUBPLAN.set(Boolean.TRUE);
		return nested;
	}

	static void leaveKernelSubplan(boolean nested) {
		if (!nested) {
			KERNEL_SUBPLAN.set(Boolean.FALSE);
		}
	}

	/**
	 * Lazily created view of this strategy with native execution disabled; it shares this strategy's value position
	 * state.
	 */
	LmdbNativeEvaluationStrategy genericOnlyView() {
		// Double-checked locking; the second read inside the monitor prevents two views being
		// built when threads race.
		LmdbNativeEvaluationStrategy view = genericOnlyView;
		if (view == null) {
			synchronized (this) {
				view = genericOnlyView;
				if (view == null) {
					// The view is built with nativeEnabled false; it still extracts a native
					// source, but no branch will use it.
					view = new LmdbNativeEvaluationStrategy(tripleSourceArg, datasetArg,
							serviceResolverShadow, iterationCacheSyncThresholdArg, evaluationStatistics,
							trackResultSizeArg, false);
					view.setCollectionFactory(getCollectionFactory());
					view.setTrackTime(trackTimeShadow);
					view.setTrackResultSize(trackResultSizeShadow);
					view.setQueryEvaluationMode(getQueryEvaluationMode());
					view.setQueryExecutionPolicy(getQueryExecutionPolicy());
					// Sharing the ThreadLocal object itself means a scoped snapshot opened on this
					// strategy also applies while the view compiles.
					view.valuePositions = valuePositions;
					view.scopedValuePositions = scopedValuePositions;
					// The pipeline is copied only once it has been set, so the view otherwise
					// keeps the superclass default.
					if (optimizerPipelineShadow != null) {
						view.setOptimizerPipeline(optimizerPipelineShadow);
					}
					genericOnlyView = view;
				}
			}
		}
		return view;
	}

	/** Wraps a structural context with this evaluation's value capturer. */
	QueryEvaluationContext evaluationContext(QueryEvaluationContext structural) {
		return new EvaluationScopedQueryEvaluationContext(structural, valueCapturer());
	}

	/**
	 * Installs this evaluation's value capturer on a synthetic source's execution context.
	 */
	NativeLmdbQuerySource captureEvaluationValues(NativeLmdbQuerySource source) {
		// Only synthetic sources that have an execution context receive the capturer; any other
		// source is returned unchanged.
		if (source instanceof SyntheticValueSource synthetic && synthetic.executionContext() != null) {
			synthetic.executionContext().installValueCapturer(valueCapturer());
		}
		return source;
	}

	ValueFactory valueFactory() {
		return tripleSourceArg.getValueFactory();
	}

	NativeLmdbQuerySource nativeSource() {
		return nativeSource;
	}

	TripleSource graphTripleSource() {
		return tripleSourceArg;
	}

	LmdbNativeEvaluationStrategy forWorker(NativeLmdbQuerySource source) {
		// Uses the scoped snapshot when one is open, so a worker created inside a scope inherits
		// that scope's analysis.
		return forWorker(source, valuePositionSnapshot());
	}

	LmdbNativeEvaluationStrategy forWorker(NativeLmdbQuerySource source, NativeValuePositionAnalysis positions) {
		// The worker gets its own scoped ThreadLocal and its own generic-only view; the positions
		// passed in become its query-wide analysis.
		LmdbNativeEvaluationStrategy worker = new LmdbNativeEvaluationStrategy(
				new NativeWorkerTripleSource(source, valueFactory()), datasetArg,
				serviceResolverShadow, iterationCacheSyncThresholdArg, evaluationStatistics, trackResultSizeArg,
				nativeEnabled);
		worker.setCollectionFactory(getCollectionFactory());
		worker.setTrackTime(trackTimeShadow);
		worker.setTrackResultSize(trackResultSizeShadow);
		worker.setQueryEvaluationMode(getQueryEvaluationMode());
		worker.setQueryExecutionPolicy(getQueryExecutionPolicy());
		worker.valuePositions = positions;
		if (optimizerPipelineShadow != null) {
			worker.setOptimizerPipeline(optimizerPipelineShadow);
		}
		return worker;
	}

	@Override
	public synchronized void setFederatedServiceResolver(FederatedServiceResolver resolver) {
		super.setFederatedServiceResolver(resolver);
		this.serviceResolverShadow = resolver;
		LmdbNativeEvaluationStrategy view = genericOnlyView;
		if (view != null) {
			view.setFederatedServiceResolver(resolver);
		}
	}

	@Override
	public synchronized void setOptimizerPipeline(QueryOptimizerPipeline pipeline) {
		super.setOptimizerPipeline(pipeline);
		this.optimizerPipelineShadow = pipeline;
		LmdbNativeEvaluationStrategy view = genericOnlyView;
		if (view != null) {
			view.setOptimizerPipeline(pipeline);
		}
	}

	@Override
	public synchronized void setTrackTime(boolean trackTime) {
		super.setTrackTime(trackTime);
		this.trackTimeShadow = trackTime;
		LmdbNativeEvaluationStrategy view = genericOnlyView;
		if (view != null) {
			view.setTrackTime(trackTime);
		}
	}

	@Override
	public synchronized void setTrackResultSize(boolean trackResultSize) {
		super.setTrackResultSize(trackResultSize);
		this.trackResultSizeShadow = trackResultSize;
		LmdbNativeEvaluationStrategy view = genericOnlyView;
		if (view != null) {
			view.setTrackResultSize(trackResultSize);
		}
	}

	@Override
	public synchronized void setCollectionFactory(Supplier<CollectionFactory> collectionFactory) {
		super.setCollectionFactory(collectionFactory);
		LmdbNativeEvaluationStrategy view = genericOnlyView;
		if (view != null) {
			view.setCollectionFactory(collectionFactory);
		}
	}

	@Override
	public synchronized void setQueryEvaluationMode(QueryEvaluationMode queryEvaluationMode) {
		super.setQueryEvaluationMode(queryEvaluationMode);
		LmdbNativeEvaluationStrategy view = genericOnlyView;
		if (view != null) {
			view.setQueryEvaluationMode(queryEvaluationMode);
		}
	}

	@Override
	protected QueryEvaluationContext createArrayBindingContext(QueryEvaluationContext context, String[] allVariables) {
		// Wraps the array binding context with a layout covering every variable of the query.
		return new LmdbQueryEvaluationContext(super.createArrayBindingContext(context, allVariables),
				new QueryWideVarLayout(allVariables));
	}

	@Override
	protected QueryEvaluationStep precompileTupleExpr(TupleExpr expr, QueryEvaluationContext context) {
		// Compilation runs under the analysis that covers expr.
		NativeValuePositionAnalysis positions = selectValuePositions(expr);
		return withValuePositions(positions, () -> {
			NativeUniformValuesJoin.Hint hint = scopedUniformValues.get();
			// The hint applies only to the identical node it was prepared for. It is removed while
			// compiling so that the nested precompile of the same expression takes the ordinary
			// path, and it is restored in finally for the enclosing prepare(Join) to clear.
			if (hint != null && hint.original() == expr) {
				scopedUniformValues.remove();
				try {
					QueryEvaluationStep ordinary = precompileWithPreparedValues(expr, context);
					QueryEvaluationStep restricted = withValuePositions(hint.positions(),
							() -> LmdbNativeAggregateCompiler.tryCompile(hint.restricted(), context, this,
									nativeSource));
					// If the restricted native kernel cannot be compiled, only the ordinary step
					// is used; otherwise a guard chooses between the two steps.
					return restricted == null ? ordinary
							: NativeUniformValuesJoin.guard(hint, ordinary, restricted);
				} finally {
					scopedUniformValues.set(hint);
				}
			}
			return precompileWithPreparedValues(expr, context);
		});
	}

	@Override
	protected QueryEvaluationStep prepare(Join join, QueryEvaluationContext context) {
		// A hint is prepared only when native execution is on, a source exists, the root is not
		// forced generic, and the thread is outside a kernel subplan.
		NativeUniformValuesJoin.Hint hint = nativeEnabled && nativeSource != null && !forceRootGeneric
				&& !Boolean.TRUE.equals(KERNEL_SUBPLAN.get())
						? NativeUniformValuesJoin.prepare(join, context, this, nativeSource)
						: null;
		if (hint == null) {
			return super.prepare(join, context);
		}
		// The hint stays scoped for the superclass's recursive prepare so that precompileTupleExpr
		// can pick it up for the matching argument; the previous hint is restored afterwards.
		NativeUniformValuesJoin.Hint previous = scopedUniformValues.get();
		scopedUniformValues.set(hint);
		try {
			return super.prepare(join, context);
		} finally {
			if (previous == null) {
				scopedUniformValues.remove();
			} else {
				scopedUniformValues.set(previous);
			}
		}
	}

	private QueryEvaluationStep precompileWithPreparedValues(TupleExpr expr, QueryEvaluationContext context) {
		if (nativeEnabled && nativeSource != null) {
			// A query root always goes to compileHostedPlan, which handles an empty source itself;
			// other expressions try an aggregate kernel only when the source has statements.
			if (expr instanceof QueryRoot) {
				return compileHostedPlan(expr, context);
			}
			if (nativeSource.hasStatementsInSource()) {
				QueryEvaluationStep aggregateStep = LmdbNativeAggregateCompiler.tryCompile(expr, context, this,
						nativeSource);
				if (aggregateStep != null) {
					return aggregateStep;
				}
			}
		}
		return super.precompileTupleExpr(expr, context);
	}

	/**
	 * Compiles a query root natively, or hosts the generic plan together with the reason native compilation was not
	 * used.
	 */
	private QueryEvaluationStep compileHostedPlan(TupleExpr expr, QueryEvaluationContext context) {
		LmdbNativeAggregateCompiler.CompileOutcome outcome;
		// The first applicable reason wins: forced generic, then a source known to be empty, then
		// whatever compileRoot reports.
		if (forceRootGeneric) {
			outcome = LmdbNativeAggregateCompiler.CompileOutcome.unsupported("forceRootGeneric");
		} else if (!nativeSource.hasStatementsInSource()) {
			outcome = LmdbNativeAggregateCompiler.CompileOutcome.unsupported("known-empty-source");
		} else {
			outcome = LmdbNativeAggregateCompiler.compileRoot(expr, context, this, nativeSource);
		}
		if (outcome.isSupported()) {
			return outcome.step();
		}
		// Under forceRootGeneric, the generic-only view compiles the hosted plan so that nested
		// nodes also avoid native kernels.
		LmdbNativeEvaluationStrategy hostCompiler = forceRootGeneric ? genericOnlyView() : this;
		GenericRootPlan hosted = new GenericRootPlan(
				hostCompiler.genericPrecompile(expr, context), outcome.hostReason(), expr);
		// Counts every root that ends up as a hosted generic plan.
		LmdbNativeAggregateCompiler.HOSTED_GENERIC.incrementAndGet();
		if (LmdbNativeExplain.recordsExecutionPaths(expr)) {
			LmdbNativeExplain.mark(expr, "genericHostedRoot",
					hosted.nativePhysicalPlan());
		}
		LmdbNativeStrategyPreview.inspect(hosted);
		return hosted;
	}

	@Override
	protected QueryEvaluationStep prepare(Distinct node, QueryEvaluationContext context)
			throws QueryEvaluationException {
		// The stable-order planner is consulted only when experimental optimizations are enabled;
		// otherwise DISTINCT uses the standard path.
		Optional<LmdbStableOrderPlanner.Resolution> resolution = getQueryExecutionPolicy()
				.experimentalQueryOptimizations()
						? stableOrderPlanner.plan(node.getArg())
						: Optional.empty();
		if (resolution.isPresent()) {
			return preparePartitioned(node.getArg(), resolution.get(), context);
		}
		return super.prepare(node, context);
	}

	@Override
	protected QueryEvaluationStep prepare(Reduced node, QueryEvaluationContext context)
			throws QueryEvaluationException {
		// REDUCED takes the same partitioned path as DISTINCT, and the full duplicate removal this
		// gives is allowed for REDUCED.
		Optional<LmdbStableOrderPlanner.Resolution> resolution = getQueryExecutionPolicy()
				.experimentalQueryOptimizations()
						? stableOrderPlanner.plan(node.getArg())
						: Optional.empty();
		if (resolution.isPresent()) {
			return preparePartitioned(node.getArg(), resolution.get(), context);
		}
		return super.prepare(node, context);
	}

	@Override
	protected QueryValueEvaluationStep prepare(Exists node, QueryEvaluationContext context)
			throws QueryEvaluationException {
		// Native EXISTS is attempted only when the source holds statements; a null step falls back
		// to the generic EXISTS.
		if (nativeEnabled && nativeSource != null && nativeSource.hasStatementsInSource()) {
			QueryValueEvaluationStep existsStep = LmdbNativeAggregateCompiler.tryCompileExists(
					node.getSubQuery(), context, this, nativeSource);
			if (existsStep != null) {
				return existsStep;
			}
		}
		return super.prepare(node, context);
	}

	private QueryEvaluationStep preparePartitioned(TupleExpr tupleExpr,
			LmdbStableOrderPlanner.Resolution resolution, QueryEvaluationContext context) {
		// Each execution gets its own collection factory, which is closed if creating the iteration fails.
		resolution.apply();
		QueryEvaluationStep child = genericPrecompile(tupleExpr, context);
		// The supplier is captured at prepare time, so later setCollectionFactory calls do not
		// affect this step.
		Supplier<CollectionFactory> collectionFactorySupplier = getCollectionFactory();
		return bindings -> {
			CollectionFactory collectionFactory = collectionFactorySupplier.get();
			try {
				CloseableIteration<BindingSet> evaluate = child.evaluate(bindings);
				return new LmdbPartitionedDistinctIteration(evaluate, collectionFactory.createSetOfBindingSets(),
						resolution.getVisibleBindingName(), collectionFactory);
			} catch (RuntimeException | Error e) {
				try {
					collectionFactory.close();
				} catch (RuntimeException | Error closeFailure) {
					// A close failure is attached as suppressed to the original error, unless it
					// is that same throwable, which cannot suppress itself.
					if (closeFailure != e) {
						e.addSuppressed(closeFailure);
					}
				}
				throw e;
			}
		};
	}

	private void annotateNativeExplainPlan(TupleExpr expr, QueryEvaluationContext context) {
		// Expressions that already carry an explain mark are skipped, so annotation is attempted
		// at most once per node.
		if (LmdbNativeExplain.isMarked(expr)) {
			return;
		}
		LmdbNativeAggregateCompiler.tryAnnotateForExplain(expr, context, this, nativeSource);
	}

	/**
	 * Exposes native accumulator joins to the shared correlated-Join driver when native execution is available.
	 */
	public BatchCorrelatedJoinProvider batchCorrelatedJoinProvider() {
		// Returning null leaves correlated joins to the shared driver's non-native handling.
		return nativeEnabled && nativeSource != null ? LmdbNativeAccumulateJoin.INSTANCE : null;
	}

	QueryEvaluationStep genericPrecompile(TupleExpr expr, QueryEvaluationContext context) {
		// Both branches call the superclass method directly, bypassing this class's
		// precompileTupleExpr override, so no root hosting or aggregate kernel is tried at this
		// level.
		if (AdaptiveFilterEvaluationStep.isPlanningContext(context)) {
			return super.precompileTupleExpr(expr, context);
		}
		return super.precompileGenericTupleExpr(expr, context);
	}

	EvaluationStatistics evaluationStatistics() {
		return evaluationStatistics;
	}

	private static NativeLmdbQuerySource extractNativeSource(TripleSource tripleSource) {
		// A worker's source is unwrapped as is, without the canonical-id check being skipped; the
		// constructor still applies that check.
		if (tripleSource instanceof NativeWorkerTripleSource worker) {
			return worker.source;
		}
		if (tripleSource instanceof SailDatasetTripleTermSource) {
			// A transaction's uncommitted statement changes are in none of the native sources.
			if (((SailDatasetTripleTermSource) tripleSource).hasPendingStatementChanges()) {
				return null;
			}
			List<NativeLmdbQuerySource> sources = ((SailDatasetTripleTermSource) tripleSource)
					.getDatasets(NativeLmdbQuerySource.class);
			// All native sources of the dataset are merged into one source.
			return CompositeNativeLmdbQuerySource.combine(sources);
		}
		// Any other kind of triple source has no native source.
		return null;
	}
}
