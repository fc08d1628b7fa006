/*
 * Evaluation strategy for the LMDB store that tries native compilation at precompile time and
 * otherwise falls back to the inherited StrictEvaluationStrategy logic. Native compilation covers
 * root plans, aggregates, EXISTS subqueries, selected graph paths and uniform-values joins. A
 * value-position analysis built in optimize is kept in an instance field and in a thread-local
 * scope, so nested compilation reads the snapshot that belongs to its subtree. Setter overrides
 * record their values or read them back through getters, and forward them to a lazily built
 * generic-only view; forWorker builds copies that read through another native source. A static
 * thread-local kernel-subplan flag turns off forcing and native join and graph specialization
 * while a kernel subplan compiles.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import org.eclipse.rdf4j.collection.factory.api.CollectionFactory;
import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.common.transaction.QueryEvaluationMode;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.QueryExecutionPolicy;
import org.eclipse.rdf4j.query.algebra.ArbitraryLengthPath;
import org.eclipse.rdf4j.query.algebra.Distinct;
import org.eclipse.rdf4j.query.algebra.Exists;
import org.eclipse.rdf4j.query.algebra.Graph;
import org.eclipse.rdf4j.query.algebra.Group;
import org.eclipse.rdf4j.query.algebra.GroupElem;
import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.QueryRoot;
import org.eclipse.rdf4j.query.algebra.Service;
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
import org.eclipse.rdf4j.query.algebra.evaluation.impl.evaluationsteps.OrderedEvaluation;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.restrictions.PreparedRestrictionPlan;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.restrictions.RestrictionBlueprint;
import org.eclipse.rdf4j.query.algebra.helpers.TupleExprs;
import org.eclipse.rdf4j.query.impl.EmptyBindingSet;
import org.eclipse.rdf4j.query.impl.RemoteBNode;
import org.eclipse.rdf4j.sail.base.SailDatasetTripleTermSource;
import org.eclipse.rdf4j.sail.helpers.SlowQueryContextHolder;
import org.eclipse.rdf4j.sail.lmdb.LmdbDistinctOrderMarker;
import org.eclipse.rdf4j.sail.lmdb.LmdbPartitionedDistinctSteps;

/**
 * Native LMDB-aware evaluation strategy that checks for supported native patterns at precompile time before delegating
 * to the generic StrictEvaluationStrategy.
 */
@Experimental
@InternalUseOnly
public final class LmdbNativeEvaluationStrategy extends StrictEvaluationStrategy
		implements BatchCorrelatedJoinProvider.Host {

	/**
	 * Null unless the extracted source reports canonical ids; every native path checks this before
	 * compiling natively.
	 */
	private final NativeLmdbQuerySource nativeSource;
	/**
	 * Read from a system property that defaults to true; it is false for the generic-only view,
	 * which turns off every native branch there.
	 */
	private final boolean nativeEnabled;
	/**
	 * Read from a system property that defaults to false. When set, root plans are compiled
	 * through the generic-only view, and join and graph-body specialization is skipped.
	 */
	private final boolean forceRootGeneric;
	/**
	 * Resolved and validated once, when the strategy is constructed, from the slow-query context
	 * of the constructing thread.
	 */
	private final String forcedExecutionStrategy;
	/**
	 * Static, so the flag is shared by all instances on a thread; enterKernelSubplan and
	 * leaveKernelSubplan maintain it.
	 */
	private static final ThreadLocal<Boolean> KERNEL_SUBPLAN = ThreadLocal.withInitial(() -> Boolean.FALSE);
	/**
	 * The constructor arguments are kept so the generic-only view and worker copies can be built
	 * with the same inputs.
	 */
	private final EvaluationStatistics evaluationStatistics;
	private final TripleSource tripleSourceArg;
	private final Dataset datasetArg;
	private final long iterationCacheSyncThresholdArg;
	private final boolean trackResultSizeArg;
	// Snapshots of setter mutations made after construction (see setXxx overrides below)
	private volatile FederatedServiceResolver serviceResolverShadow;
	/**
	 * Recorded only when set after construction; null means the view and workers keep their own
	 * default pipeline.
	 */
	private volatile QueryOptimizerPipeline optimizerPipelineShadow;
	private volatile boolean trackTimeShadow;
	private volatile boolean trackResultSizeShadow;
	// lazily-created generic-only view; shares value position state with this instance
	private volatile LmdbNativeEvaluationStrategy genericOnlyView;
	/**
	 * Last analysis installed outside any scope; setValuePositions also copies it to the
	 * generic-only view.
	 */
	private volatile NativeValuePositionAnalysis valuePositions;
	/**
	 * Not final because the generic-only view replaces its own with this instance's thread-local,
	 * so scoped snapshots are seen by both strategies.
	 */
	private ThreadLocal<NativeValuePositionAnalysis> scopedValuePositions = new ThreadLocal<>();
	/**
	 * Published by prepare(Join) only for the duration of super.prepare, so that
	 * precompileTupleExpr can recognise the join it belongs to.
	 */
	private final ThreadLocal<NativeUniformValuesJoin.Hint> scopedUniformValues = new ThreadLocal<>();

	/**
	 * A snapshot scoped to the current thread takes precedence over the instance-wide analysis.
	 */
	NativeValuePositionAnalysis valuePositionSnapshot() {
		NativeValuePositionAnalysis scoped = scopedValuePositions.get();
		return scoped != null ? scoped : valuePositions;
	}

	<T> T withValuePositions(NativeValuePositionAnalysis snapshot, Supplier<T> action) {
		if (snapshot == null) {
			return action.get();
		}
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
	 * Inside a scope only the scoped value changes, and withValuePositions overwrites it on exit.
	 * Outside a scope the instance field and the view's field are both updated.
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
	 * Returns null when no analysis is available; otherwise it maps the analysis of the original
	 * subtree onto its copy.
	 */
	NativeValuePositionAnalysis copyValuePositions(QueryModelNode original, QueryModelNode copy) {
		NativeValuePositionAnalysis current = valuePositionSnapshot();
		return current == null ? null : current.copySubtree(original, copy);
	}

	/**
	 * The prepared expression is analyzed afresh. A full-aggregate-values requirement from an
	 * enclosing analysis is carried over so a nested optimize cannot weaken it. super.optimize
	 * then runs with that analysis as the scoped snapshot; frozen exists because positions is
	 * reassigned and so cannot be captured by the lambda.
	 */
	@Override
	public TupleExpr optimize(TupleExpr expr, EvaluationStatistics statistics, BindingSet bindings) {
		return withPreparedTupleExpr(expr, prepared -> {
			NativeValuePositionAnalysis enclosing = valuePositionSnapshot();
			NativeValuePositionAnalysis positions = NativeValuePositionAnalysis.analyze(prepared);
			if (enclosing != null && enclosing.requiresFullAggregateValues()) {
				positions = positions.fullAggregateValues();
			}
			setValuePositions(positions);
			NativeValuePositionAnalysis frozen = positions;
			return withValuePositions(frozen, () -> super.optimize(prepared, statistics, bindings));
		});
	}

	/**
	 * May re-analyze and install a new analysis first; see selectValuePositions.
	 */
	Map<String, Integer> valuePositionMasks(TupleExpr expr) {
		return selectValuePositions(expr).masksFor(expr);
	}

	/**
	 * With no analysis, the full value is demanded, which is the conservative choice.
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
	 * The current analysis is reused only if it already covers expr as a context. Otherwise expr
	 * is analyzed and installed, keeping the full-aggregate-values requirement of the analysis it
	 * replaces.
	 */
	private NativeValuePositionAnalysis selectValuePositions(TupleExpr expr) {
		NativeValuePositionAnalysis current = valuePositionSnapshot();
		if (current == null || !current.containsContext(expr)) {
			NativeValuePositionAnalysis analyzed = NativeValuePositionAnalysis.analyze(expr);
			current = current != null && current.requiresFullAggregateValues() ? analyzed.fullAggregateValues()
					: analyzed;
			setValuePositions(current);
		}
		return current;
	}

	/**
	 * Native evaluation is on unless the property is set to something other than "true";
	 * Boolean.parseBoolean treats any other text as false.
	 */
	LmdbNativeEvaluationStrategy(TripleSource tripleSource,
			Dataset dataset,
			FederatedServiceResolver serviceResolver,
			long iterationCacheSyncThreshold,
			EvaluationStatistics evaluationStatistics,
			boolean trackResultSize) {
		this(tripleSource, dataset, serviceResolver, iterationCacheSyncThreshold, evaluationStatistics,
				trackResultSize,
				Boolean.parseBoolean(System.getProperty("rdf4j.lmdb.nativeQueryEngine.enabled", "true")));
	}

	private LmdbNativeEvaluationStrategy(TripleSource tripleSource,
			Dataset dataset,
			FederatedServiceResolver serviceResolver,
			long iterationCacheSyncThreshold,
			EvaluationStatistics evaluationStatistics,
			boolean trackResultSize,
			boolean nativeEnabled) {
		super(tripleSource, dataset, serviceResolver, iterationCacheSyncThreshold, evaluationStatistics,
				trackResultSize);
		// Worker sources are unwrapped directly; dataset sources are combined from all
		// NativeLmdbQuerySource datasets.
		NativeLmdbQuerySource extracted = extractNativeSource(tripleSource);
		this.nativeSource = extracted != null && extracted.hasCanonicalIds() ? extracted : null;
		this.nativeEnabled = nativeEnabled;
		// Boolean.getBoolean is true only when the property exists and equals "true", ignoring
		// case.
		this.forceRootGeneric = Boolean.getBoolean("rdf4j.lmdb.nativeQueryEngine.forceRootGeneric");
		this.forcedExecutionStrategy = resolveForcedExecutionStrategy();
		this.evaluationStatistics = evaluationStatistics;
		this.tripleSourceArg = tripleSource;
		this.datasetArg = dataset;
		this.serviceResolverShadow = serviceResolver;
		this.iterationCacheSyncThresholdArg = iterationCacheSyncThreshold;
		this.trackResultSizeArg = trackResultSize;
		this.trackResultSizeShadow = trackResultSize;
	}

	/**
	 * Each option from the requested value is trimmed and checked. The first unknown one aborts
	 * construction with a QueryEvaluationException that lists the valid names.
	 */
	private static String resolveForcedExecutionStrategy() {
		String requested = currentForcedExecutionStrategy();
		if (requested != null) {
			for (String option : LmdbNativeForceableStrategies.options(requested)) {
				if (!LmdbNativeForceableStrategies.isForceable(option.trim())) {
					throw new QueryEvaluationException("Unknown LMDB execution strategy '" + option.trim()
							+ "'. Valid values: (empty), NOT_ACTIVATED, "
							+ String.join(", ", LmdbNativeForceableStrategies.names()) + ".");
				}
			}
		}
		return requested;
	}

	/**
	 * Returns null when there is no slow-query context or when the request means no forcing.
	 */
	private static String currentForcedExecutionStrategy() {
		SlowQueryContextHolder.SlowQueryContext context = SlowQueryContextHolder.get();
		String requested = context == null ? null : context.getForcedExecutionStrategy();
		return LmdbNativeForceableStrategies.isNoForcing(requested) ? null : requested;
	}

	/**
	 * Returns the forced execution strategy resolved when this strategy was created, or {@code null} while a kernel
	 * subplan is being compiled on the current thread.
	 */
	String forcedExecutionStrategyName() {
		// A kernel subplan always compiles without forcing, even when the enclosing query forces a
		// strategy.
		return Boolean.TRUE.equals(KERNEL_SUBPLAN.get()) ? null : forcedExecutionStrategy;
	}

	/**
	 * Unlike forcedExecutionStrategyName, this reads the live slow-query context rather than the
	 * value resolved at construction.
	 */
	static String forcedExecutionStrategyForCurrentThread() {
		return Boolean.TRUE.equals(KERNEL_SUBPLAN.get()) ? null : currentForcedExecutionStrategy();
	}

	/**
	 * Returns the forcing active in the dispatch loop, falling back to the forcing of the current query scope. Returns
	 * {@code null} for {@code NOT_ACTIVATED} and blank values.
	 */
	static String requestedForcedExecutionStrategy() {
		// The dispatch loop's forcing wins. For example, an active forcing "X" is returned even
		// when the query scope requests another strategy.
		String active = LmdbNativeDispatchLoop.activeForcing();
		return active != null ? active : currentForcedExecutionStrategy();
	}

	/**
	 * Returns whether the thread was already inside a kernel subplan; the caller must pass that
	 * result to leaveKernelSubplan.
	 */
	static boolean enterKernelSubplan() {
		boolean nested = Boolean.TRUE.equals(KERNEL_SUBPLAN.get());
		KERNEL_SUBPLAN.set(Boolean.TRUE);
		return nested;
	}

	/**
	 * Only the outermost leave clears the flag. For example, enter returns false, a nested enter
	 * returns true, leave(true) keeps the flag and leave(false) clears it.
	 */
	static void leaveKernelSubplan(boolean nested) {
		if (!nested) {
			KERNEL_SUBPLAN.set(Boolean.FALSE);
		}
	}

	/**
	 * Returns a lazily-created copy of this strategy with the native engine disabled.
	 */
	LmdbNativeEvaluationStrategy genericOnlyView() {
		// Double-checked locking on the volatile field: the unsynchronized read is the fast path,
		// and the second read under the lock stops two threads from building two views.
		LmdbNativeEvaluationStrategy view = genericOnlyView;
		if (view == null) {
			synchronized (this) {
				view = genericOnlyView;
				if (view == null) {
					// The view is built with nativeEnabled false but with the same triple source,
					// statistics and result-size setting as this strategy.
					view = new LmdbNativeEvaluationStrategy(tripleSourceArg, datasetArg, serviceResolverShadow,
							iterationCacheSyncThresholdArg, evaluationStatistics, trackResultSizeArg, false);
					// copy shadowed setter state so the view reflects any post-construction mutations
					view.setCollectionFactory(getCollectionFactory());
					view.setTrackTime(trackTimeShadow);
					view.setTrackResultSize(trackResultSizeShadow);
					view.setQueryEvaluationMode(getQueryEvaluationMode());
					view.setQueryExecutionPolicy(getQueryExecutionPolicy());
					// The view also shares this instance's scoped thread-local, so snapshots
					// installed by either strategy are visible to both.
					view.valuePositions = valuePositions;
					view.scopedValuePositions = scopedValuePositions;
					// Only an explicitly set pipeline is copied; otherwise the view keeps the
					// pipeline it was constructed with.
					if (optimizerPipelineShadow != null) {
						view.setOptimizerPipeline(optimizerPipelineShadow);
					}
					genericOnlyView = view;
				}
			}
		}
		return view;
	}

	/**
	 * Wraps the structural context so values met during evaluation go to this strategy's value
	 * capturer.
	 */
	QueryEvaluationContext evaluationContext(QueryEvaluationContext structural) {
		return new EvaluationScopedQueryEvaluationContext(structural, valueCapturer());
	}

	/**
	 * Only synthetic sources that have an execution context get the capturer installed; any other
	 * source is returned unchanged.
	 */
	NativeLmdbQuerySource captureEvaluationValues(NativeLmdbQuerySource source) {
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

	/**
	 * Creates a strategy for parallel workers that reads through the supplied native source.
	 */
	LmdbNativeEvaluationStrategy forWorker(NativeLmdbQuerySource source) {
		// The worker receives the analysis visible on the calling thread at this moment.
		return forWorker(source, valuePositionSnapshot());
	}

	LmdbNativeEvaluationStrategy forWorker(NativeLmdbQuerySource source, NativeValuePositionAnalysis positions) {
		// Wrapping the source in NativeWorkerTripleSource makes the constructor extract it
		// directly. The constructor still requires canonical ids, so a source without them yields
		// a worker whose native paths are off.
		LmdbNativeEvaluationStrategy worker = new LmdbNativeEvaluationStrategy(
				new NativeWorkerTripleSource(source, valueFactory()), datasetArg, serviceResolverShadow,
				iterationCacheSyncThresholdArg, evaluationStatistics, trackResultSizeArg, nativeEnabled);
		worker.setCollectionFactory(getCollectionFactory());
		worker.setTrackTime(trackTimeShadow);
		worker.setTrackResultSize(trackResultSizeShadow);
		worker.setQueryEvaluationMode(getQueryEvaluationMode());
		worker.setQueryExecutionPolicy(getQueryExecutionPolicy());
		// Set as the worker's instance-wide analysis; the worker has its own scope thread-local
		// and does not share the caller's.
		worker.valuePositions = positions;
		if (optimizerPipelineShadow != null) {
			worker.setOptimizerPipeline(optimizerPipelineShadow);
		}
		return worker;
	}

	@Override
	public synchronized void setFederatedServiceResolver(FederatedServiceResolver resolver) {
		super.setFederatedServiceResolver(resolver);
		serviceResolverShadow = resolver;
		LmdbNativeEvaluationStrategy view = genericOnlyView;
		if (view != null) {
			view.setFederatedServiceResolver(resolver);
		}
	}

	@Override
	public synchronized void setOptimizerPipeline(QueryOptimizerPipeline pipeline) {
		super.setOptimizerPipeline(pipeline);
		optimizerPipelineShadow = pipeline;
		LmdbNativeEvaluationStrategy view = genericOnlyView;
		if (view != null) {
			view.setOptimizerPipeline(pipeline);
		}
	}

	@Override
	public synchronized void setTrackTime(boolean trackTime) {
		super.setTrackTime(trackTime);
		trackTimeShadow = trackTime;
		LmdbNativeEvaluationStrategy view = genericOnlyView;
		if (view != null) {
			view.setTrackTime(trackTime);
		}
	}

	@Override
	public synchronized void setTrackResultSize(boolean trackResultSize) {
		super.setTrackResultSize(trackResultSize);
		trackResultSizeShadow = trackResultSize;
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
	protected QueryEvaluationContext createArrayBindingContext(QueryEvaluationContext context,
			String[] allVariables) {
		// Attaches a layout covering all variables of the query to the array binding context.
		return new LmdbQueryEvaluationContext(super.createArrayBindingContext(context, allVariables),
				new QueryWideVarLayout(allVariables));
	}

	@Override
	protected QueryEvaluationStep precompileTupleExpr(TupleExpr expr, QueryEvaluationContext context) {
		// Picks or installs the analysis covering expr and compiles under it as the scoped
		// snapshot.
		NativeValuePositionAnalysis positions = selectValuePositions(expr);
		return withValuePositions(positions, () -> {
			NativeUniformValuesJoin.Hint hint = scopedUniformValues.get();
			// The hint applies only to the exact node that prepare(Join) published it for,
			// compared by identity.
			if (hint != null && hint.original() == expr) {
				// Removed while both plans compile so that recursive precompile calls cannot claim
				// it. It is restored in finally, and prepare(Join) clears it afterwards.
				scopedUniformValues.remove();
				try {
					QueryEvaluationStep ordinary = precompileWithPreparedValues(expr, context);
					// The restricted variant compiles under the hint's own analysis. If it cannot
					// be compiled natively, the ordinary plan is used without a guard.
					QueryEvaluationStep restricted = withValuePositions(hint.positions(),
							() -> LmdbNativeAggregateCompiler.tryCompile(hint.restricted(), context, this,
									nativeSource));
					return restricted == null ? ordinary : NativeUniformValuesJoin.guard(hint, ordinary, restricted);
				} finally {
					scopedUniformValues.set(hint);
				}
			}
			return precompileWithPreparedValues(expr, context);
		});
	}

	@Override
	protected QueryEvaluationStep prepare(Join join, QueryEvaluationContext context) {
		// A hint is prepared only when native evaluation is active, the root is not forced
		// generic, no kernel subplan is compiling and ordered evaluation is not required. Inside a
		// graph restriction region, the join must also not need a semantic restriction join.
		NativeUniformValuesJoin.Hint hint = nativeEnabled && nativeSource != null && !forceRootGeneric
				&& !Boolean.TRUE.equals(KERNEL_SUBPLAN.get())
				&& !OrderedEvaluation.isRequired(join)
				&& (!AdaptiveFilterEvaluationStep.includesGraphRestrictionRegion(context)
						|| !NativeGraphFusion.requiresSemanticRestrictionJoin(join, context.getDataset(),
								getQueryExecutionPolicy().graphJoinOptimization(), evaluationStatistics))
								? NativeUniformValuesJoin.prepare(join, context, this, nativeSource)
								: null;
		if (hint == null) {
			return super.prepare(join, context);
		}
		// The hint is visible only while super.prepare compiles the join's operands; the previous
		// value, or its absence, is restored afterwards.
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

	/**
	 * The checks run in this order: native off; then a graph restriction boundary, where only a
	 * selected path may compile natively; then a query root, which goes to hosted compilation;
	 * then the aggregate compiler for non-empty sources; otherwise generic compilation.
	 */
	private QueryEvaluationStep precompileWithPreparedValues(TupleExpr expr, QueryEvaluationContext context) {
		if (!nativeEnabled || nativeSource == null) {
			return super.precompileTupleExpr(expr, context);
		}

		if (keepsGraphRestrictionBoundary(expr, context)) {
			// Native compilation is attempted only when the source is not known to be empty;
			// otherwise the generic plan handles the node.
			if (canCompileSelectedPath(expr, context) && nativeSource.hasStatementsInSource()) {
				QueryEvaluationStep path = LmdbNativeAggregateCompiler.tryCompileSelectedGraphPath(expr, context,
						this, nativeSource);
				if (path != null) {
					return path;
				}
			}
			return super.precompileTupleExpr(expr, context);
		}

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

		return super.precompileTupleExpr(expr, context);
	}

	/**
	 * The class must be exactly ArbitraryLengthPath, so subclasses are excluded. An active graph
	 * is required, with no correlated path bindings, no remote blank-node identity in the physical
	 * graph and no graph boundary inside the path.
	 */
	private static boolean canCompileSelectedPath(TupleExpr expression, QueryEvaluationContext context) {
		QueryEvaluationContext.ActiveGraph graph = context.getActiveGraph();
		return expression.getClass() == ArbitraryLengthPath.class
				&& graph != null
				&& context.getCorrelatedPathBindingNames().isEmpty()
				&& !RemoteBNode.containsRemoteIdentity(graph.physicalGraph())
				&& !TupleExprs.containsGraphBoundary(expression);
	}

	/**
	 * A boundary is kept when the mode is not OFF and the context has a graph restriction region.
	 * Graph nodes always keep it. Any node under an active graph keeps it unless the mode is
	 * FORCE_INDEPENDENT. Otherwise the node itself or an enclosing join must need a semantic
	 * restriction join.
	 */
	private boolean keepsGraphRestrictionBoundary(TupleExpr expr, QueryEvaluationContext context) {
		QueryExecutionPolicy.GraphJoinOptimization mode = getQueryExecutionPolicy().graphJoinOptimization();
		if (mode == QueryExecutionPolicy.GraphJoinOptimization.OFF
				|| !AdaptiveFilterEvaluationStep.includesGraphRestrictionRegion(context)) {
			return false;
		}
		if (expr instanceof Graph || (!(mode == QueryExecutionPolicy.GraphJoinOptimization.FORCE_INDEPENDENT)
				&& context.getActiveGraph() != null)) {
			return true;
		}
		Dataset dataset = context.getDataset();
		return NativeGraphFusion.requiresSemanticRestrictionJoin(expr, dataset, mode, evaluationStatistics)
				|| keepsGraphRestrictionDriver(expr, dataset, mode);
	}

	/**
	 * Walks up through TupleExpr ancestors and stops at a Service or a non-TupleExpr parent. It
	 * returns true when a branch on the way is the right operand of a join whose left operand
	 * contains a graph boundary and which needs a semantic restriction join.
	 */
	private boolean keepsGraphRestrictionDriver(TupleExpr expr, Dataset dataset,
			QueryExecutionPolicy.GraphJoinOptimization mode) {
		for (TupleExpr branch = expr; branch
				.getParentNode() instanceof TupleExpr parent && !(parent instanceof Service); branch = parent) {
			if (parent instanceof Join join && join.getRightArg() == branch
					&& TupleExprs.containsGraphBoundary(join.getLeftArg())
					&& NativeGraphFusion.requiresSemanticRestrictionJoin(join, dataset, mode,
							evaluationStatistics)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected PreparedRestrictionPlan specializeGraphBodyRestriction(TupleExpr preparedBody,
			QueryEvaluationContext selectedContext, PreparedRestrictionPlan genericPlan) {
		QueryExecutionPolicy.GraphJoinOptimization mode = getQueryExecutionPolicy().graphJoinOptimization();
		// The generic plan is kept unless native evaluation is active and nothing forces it off.
		// The mode must also be REQUIRE_RESTRICTED or AUTO, the blueprint STABLE, and an active
		// graph present with no remote blank-node identity.
		if (!nativeEnabled || nativeSource == null || forceRootGeneric || Boolean.TRUE.equals(KERNEL_SUBPLAN.get())
				|| OrderedEvaluation.isRequired(preparedBody)
				|| (mode != QueryExecutionPolicy.GraphJoinOptimization.REQUIRE_RESTRICTED
						&& mode != QueryExecutionPolicy.GraphJoinOptimization.AUTO)
				|| genericPlan.blueprint().realization() != RestrictionBlueprint.Realization.STABLE
				|| selectedContext.getActiveGraph() == null
				|| RemoteBNode.containsRemoteIdentity(selectedContext.getActiveGraph().physicalGraph())) {
			return genericPlan;
		}
		return NativeGraphPlan.specializeSelectedBody(preparedBody, selectedContext, this, nativeSource, genericPlan);
	}

	private QueryEvaluationStep compileHostedPlan(TupleExpr expr, QueryEvaluationContext context) {
		final LmdbNativeAggregateCompiler.CompileOutcome outcome;
		// Unsupported outcomes carry a reason, and that reason is recorded on the hosted plan.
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
		// When forced generic, the fallback is compiled through the generic-only view, so native
		// branches stay off for the whole subtree, not just the root.
		LmdbNativeEvaluationStrategy hostCompiler = forceRootGeneric ? genericOnlyView() : this;
		GenericRootPlan hosted = new GenericRootPlan(hostCompiler.genericPrecompile(expr, context),
				outcome.hostReason(), expr);
		// Counts each root compiled as a hosted generic plan.
		LmdbNativeAggregateCompiler.HOSTED_GENERIC.incrementAndGet();
		if (LmdbNativeExplain.recordsExecutionPaths(expr)) {
			LmdbNativeExplain.mark(expr, "genericHostedRoot", hosted.nativePhysicalPlan());
		}
		LmdbNativeStrategyPreview.inspect(hosted);
		return hosted;
	}

	@Override
	protected QueryEvaluationStep prepare(Distinct node, QueryEvaluationContext context) throws QueryEvaluationException {
		// Indexed distinct is tried only when native evaluation is disabled. The supplier gives it
		// the partitioned or plain plan as its fallback, and a null result means it did not apply.
		if (!nativeEnabled) {
			QueryEvaluationStep indexed = LmdbIndexedDistinct.prepare(node, context, tripleSourceArg,
					() -> preparePartitionedDistinct(node, context));
			if (indexed != null) {
				return indexed;
			}
		}
		return preparePartitionedDistinct(node, context);
	}

	@Override
	protected QueryEvaluationStep prepare(Group node, QueryEvaluationContext context) {
		// Same pattern as Distinct: the indexed distinct count is tried only with native
		// evaluation disabled, and null falls back to the inherited plan.
		if (!nativeEnabled) {
			QueryEvaluationStep indexed = LmdbIndexedDistinctCount.prepare(node, context, tripleSourceArg,
					() -> super.prepare(node, context));
			if (indexed != null) {
				return indexed;
			}
		}
		return super.prepare(node, context);
	}

	private QueryEvaluationStep preparePartitionedDistinct(Distinct node, QueryEvaluationContext context) {
		// When a partition binding is marked, the argument is evaluated generically and
		// deduplicated per partition.
		Optional<String> partitionBindingName = markPartitionBinding(node, context.getDataset());
		if (partitionBindingName.isPresent()) {
			return preparePartitioned(node.getArg(), partitionBindingName.get(), context);
		}
		return super.prepare(node, context);
	}

	private Optional<String> markPartitionBinding(Distinct node, Dataset dataset) {
		// Marking applies only when native evaluation is not active and the order marker is
		// enabled for the triple source. The variables bound outside the node are computed against
		// an empty binding set.
		if ((nativeEnabled && nativeSource != null) || !LmdbDistinctOrderMarker.enabled(tripleSourceArg)) {
			return Optional.empty();
		}
		return LmdbDistinctOrderMarker.mark(node.getArg(), tripleSourceArg, dataset,
				LmdbDistinctOrderMarker.boundOutside(node, EmptyBindingSet.getInstance()));
	}

	@Override
	protected QueryValueEvaluationStep prepare(Exists node, QueryEvaluationContext context)
			throws QueryEvaluationException {
		// Native EXISTS needs an active native source that is not known to be empty, and no graph
		// restriction boundary around the subquery; a null result falls back to the inherited
		// step.
		if (nativeEnabled && nativeSource != null && nativeSource.hasStatementsInSource()
				&& !keepsGraphRestrictionBoundary(node.getSubQuery(), context)) {
			QueryValueEvaluationStep existsStep = LmdbNativeAggregateCompiler.tryCompileExists(node.getSubQuery(),
					context, this, nativeSource);
			if (existsStep != null) {
				return existsStep;
			}
		}
		return super.prepare(node, context);
	}

	private QueryEvaluationStep preparePartitioned(TupleExpr tupleExpr, String partitionBindingName,
			QueryEvaluationContext context) {
		return LmdbPartitionedDistinctSteps.partitioned(genericPrecompile(tupleExpr, context),
				partitionBindingName, getCollectionFactory());
	}

	private void annotateNativeExplainPlan(TupleExpr expr, QueryEvaluationContext context) {
		if (LmdbNativeExplain.isMarked(expr)) {
			return;
		}
		LmdbNativeAggregateCompiler.tryAnnotateForExplain(expr, context, this, nativeSource);
	}

	@Override
	public BatchCorrelatedJoinProvider batchCorrelatedJoinProvider() {
		// Null means no batch-correlated join is provided whenever native evaluation is not
		// active.
		return nativeEnabled && nativeSource != null ? LmdbNativeAccumulateJoin.INSTANCE : null;
	}

	QueryEvaluationStep genericPrecompile(TupleExpr expr, QueryEvaluationContext context) {
		// In a planning context, the inherited precompileTupleExpr is used; otherwise the
		// inherited generic path is used. Neither goes through this class's precompileTupleExpr
		// override.
		if (AdaptiveFilterEvaluationStep.isPlanningContext(context)) {
			return super.precompileTupleExpr(expr, context);
		}
		return super.precompileGenericTupleExpr(expr, context);
	}

	EvaluationStatistics evaluationStatistics() {
		return evaluationStatistics;
	}

	private static NativeLmdbQuerySource extractNativeSource(TripleSource tripleSource) {
		// Returns the source field directly, without combining or copying it.
		if (tripleSource instanceof NativeWorkerTripleSource worker) {
			return worker.source;
		}
		if (tripleSource instanceof SailDatasetTripleTermSource) {
			List<NativeLmdbQuerySource> sources = ((SailDatasetTripleTermSource) tripleSource)
					.getDatasets(NativeLmdbQuerySource.class);
			return CompositeNativeLmdbQuerySource.combine(sources);
		}
		return null;
	}
}
