/*
 * Evaluates a nested subquery body as a slot plan inside an enclosing native row. open() finds or
 * builds a lazily replayed result for the current frame, keyed by the outer-row term IDs and any
 * supplied graph values, and NativeSubqueryCursor binds each solution's output cells into the
 * row's slots under a mark so they can be rolled back. Body evaluation and every later pull run
 * inside inLexicalScope, which enters the cancellation scope, attaches the row's value source and
 * flags a kernel subplan. Replays are cached in the NativeExecutionContext, separately per probe
 * attempt when one is active. withPhysicalPlan, rebindPhysicalPlan and forWorker derive copies
 * that carry a selected physical recipe or a worker-scoped step, with a snapshot of the selection
 * bindings kept for rebinding.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.MutableBindingSet;
import org.eclipse.rdf4j.query.algebra.Projection;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.GraphFrameBindings;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.evaluationsteps.ProjectionQueryEvaluationStep;
import org.eclipse.rdf4j.query.explanation.QueryExplanationContext;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

@Experimental
final class NativeSubqueryPlan implements SlotPlan {
	/**
	 * Process-wide counter, incremented each time forWorker builds a worker-bound copy.
	 */
	static final AtomicLong WORKER_BINDINGS = new AtomicLong();

	/**
	 * Resources bound to a worker source.
	 *
	 * @param step               worker-scoped native step
	 * @param context            matching expression context
	 * @param lateralStepFactory worker-scoped lateral planner, or {@code null}
	 */
	record BoundExecution(QueryEvaluationStep step, QueryEvaluationContext context,
			BiFunction<Set<String>, NativeExecutionContext, QueryEvaluationStep> lateralStepFactory) {
	}

	/**
	 * forWorker throws when bind returns null or a BoundExecution whose step is null.
	 */
	@FunctionalInterface
	interface WorkerFactory {
		/** Construct the quoted child's complete state for a worker source. */
		BoundExecution bind(NativeScalarPlan.WorkerContext worker);
	}

	private final QueryEvaluationStep step;
	private final int[] outSlots;
	private final String[] outNames;
	private final int[] frameInputSlots; // positions bound by the enclosing row; part of the frame key
	private final String[] frameInputNames; // their variable names, parallel, for re-binding the frame
	private final String[] frameParameterNames; // names this independent frame expects
	/**
	 * Graph parameter names that cross the boundary only when the caller explicitly supplied them;
	 * frameBindings removes them otherwise.
	 */
	private final String[] privateGraphParameters;
	/**
	 * Parallel to frameParameterNames: true where that parameter is also a private graph
	 * parameter. open and frameBindings index it alongside frameInputSlots, so frameParameterNames
	 * must be at least as long as frameInputSlots.
	 */
	private final boolean[] graphFrameInputs;
	private final Projection projection; // source logical child for physical-plan selection, or null
	private final QueryEvaluationContext context; // expression context matching the logical child
	/**
	 * One bit per output slot. Java keeps only the low six bits of a long shift distance, so the
	 * mask is exact only for slots 0 to 63.
	 */
	private final long producedMask;
	private final WorkerFactory workerFactory;
	private final BiFunction<Set<String>, NativeExecutionContext,
			QueryEvaluationStep> lateralStepFactory; // invoked once per binding domain
	/**
	 * Non-null only on copies made by the recipe constructor; withPhysicalPlan and forWorker read
	 * it as "already specialized".
	 */
	private final NativeAggregateCostQuotes.Input physicalInput;

	// Decisions retained after successful physical specialization.
	private final NativePhysicalResultPlan physicalRecipe;
	/**
	 * Snapshot of the bindings the recipe was selected against, reused whenever the recipe is
	 * rebound to another step.
	 */
	private final BindingSet physicalBindings;

	/**
	 * Frame parameters take the same names as the frame inputs; there are no private graph
	 * parameters, projection, context, worker factory or lateral planner.
	 */
	NativeSubqueryPlan(QueryEvaluationStep step, int[] outSlots, String[] outNames, int[] frameInputSlots,
			String[] frameInputNames) {
		this(step, outSlots, outNames, frameInputSlots, frameInputNames,
				frameInputNames, new String[0], null, null);
	}

	NativeSubqueryPlan(QueryEvaluationStep step, int[] outSlots, String[] outNames, int[] frameInputSlots,
			String[] frameInputNames, String[] frameParameterNames,
			String[] privateGraphParameters, Projection projection, QueryEvaluationContext context) {
		this(step, outSlots, outNames, frameInputSlots, frameInputNames, frameParameterNames,
				privateGraphParameters, projection, context, null, null);
	}

	NativeSubqueryPlan(QueryEvaluationStep step, int[] outSlots, String[] outNames, int[] frameInputSlots,
			String[] frameInputNames, String[] frameParameterNames,
			String[] privateGraphParameters, Projection projection, QueryEvaluationContext context,
			WorkerFactory workerFactory) {
		this(step, outSlots, outNames, frameInputSlots, frameInputNames, frameParameterNames,
				privateGraphParameters, projection, context, workerFactory, null);
	}

	/**
	 * Clones every array so later changes by the caller cannot alter the plan. Example:
	 * frameParameterNames ["g","x"] with privateGraphParameters ["g"] gives graphFrameInputs
	 * [true,false]; outSlots {1,3} gives producedMask 0b1010 = 10.
	 */
	NativeSubqueryPlan(QueryEvaluationStep step, int[] outSlots, String[] outNames, int[] frameInputSlots,
			String[] frameInputNames, String[] frameParameterNames,
			String[] privateGraphParameters, Projection projection, QueryEvaluationContext context,
			WorkerFactory workerFactory,
			BiFunction<Set<String>, NativeExecutionContext, QueryEvaluationStep> lateralStepFactory) {
		this.step = step;
		this.outSlots = outSlots.clone();
		this.outNames = outNames.clone();
		this.frameInputSlots = frameInputSlots.clone();
		this.frameInputNames = frameInputNames.clone();
		this.frameParameterNames = frameParameterNames.clone();
		this.privateGraphParameters = privateGraphParameters.clone();
		this.graphFrameInputs = new boolean[frameParameterNames.length];
		List<String> privateNames = Arrays.asList(privateGraphParameters);
		for (int i = 0; i < frameParameterNames.length; i++) {
			graphFrameInputs[i] = privateNames.contains(frameParameterNames[i]);
		}
		this.projection = projection;
		this.context = context;
		this.workerFactory = workerFactory;
		this.lateralStepFactory = lateralStepFactory;
		this.physicalInput = null;
		this.physicalRecipe = null;
		this.physicalBindings = null;
		long mask = 0L;
		for (int slot : outSlots) {
			mask |= 1L << slot;
		}
		this.producedMask = mask;
	}

	/**
	 * Specialized copy: runs the recipe's step, shares the original's arrays and drops the lateral
	 * planner, so preparedStep returns the recipe step directly.
	 */
	private NativeSubqueryPlan(NativeSubqueryPlan original, NativePhysicalResultPlan recipe,
			BindingSet bindings) {
		this.step = recipe.step();
		this.outSlots = original.outSlots;
		this.outNames = original.outNames;
		this.frameInputSlots = original.frameInputSlots;
		this.frameInputNames = original.frameInputNames;
		this.frameParameterNames = original.frameParameterNames;
		this.privateGraphParameters = original.privateGraphParameters;
		this.graphFrameInputs = original.graphFrameInputs;
		this.projection = original.projection;
		this.context = original.context;
		this.producedMask = original.producedMask;
		this.workerFactory = original.workerFactory;
		this.lateralStepFactory = null;
		this.physicalInput = recipe.input();
		this.physicalRecipe = recipe;
		// Copied so the retained bindings stay independent of the caller's binding set.
		this.physicalBindings = NativeEntryBindings.copyValues(bindings);
	}

	/** Whether this boundary owns a worker binder and any retained recipe can be rebound. */
	boolean workerBindable() {
		// A copy without a recipe is bindable whenever a factory exists; a specialized copy also
		// needs a rebind recipe, which forWorker relies on.
		return workerFactory != null && (physicalRecipe == null || physicalRecipe.rebindRecipe() != null);
	}

	/** Whether the body step requires physical results. */
	boolean requiresPhysicalResults() {
		// False for any body step that is not a NativeResultStep.
		return step instanceof NativeResultStep nativeStep && nativeStep.requiresPhysicalResults();
	}

	NativeAggregateCostQuotes.Input physicalInput() {
		return physicalInput;
	}

	NativePhysicalOutputEvidence outputEvidence() {
		// Null until withPhysicalPlan or a rebind has produced a specialized copy.
		return physicalRecipe == null ? null : physicalRecipe.outputEvidence();
	}

	/**
	 * Record equality compares the lists by content, so two boundaries with the same topology are
	 * equal whatever body step each one selected.
	 */
	private record BoundaryStructure(List<Integer> outputs, List<String> names,
			List<Integer> frameInputs, List<String> frameNames,
			List<String> frameParameters, List<String> privateParameters,
			List<String> projection, boolean subquery) {
	}

	/**
	 * Boundary topology independent of selected child operators: outer slots, names, frame dependencies, graph
	 * parameters, projection names with their aliases, and the subquery flag.
	 */
	Object boundaryStructure() {
		// Each projection element contributes its name followed by its alias, or its name again
		// when unaliased. Example: ?x AS ?y gives ["x","y"], plain ?x gives ["x","x"].
		List<String> elements = projection == null ? List.of()
				: projection.getProjectionElemList().getElements().stream()
						.flatMap(element -> Stream.of(element.getName(),
								(String) element.getProjectionAlias().orElse(element.getName())))
						.toList();
		return new BoundaryStructure(Arrays.stream(outSlots).boxed().toList(),
				List.copyOf(Arrays.asList(outNames)),
				Arrays.stream(frameInputSlots).boxed().toList(),
				List.copyOf(Arrays.asList(frameInputNames)),
				List.copyOf(Arrays.asList(frameParameterNames)),
				List.copyOf(Arrays.asList(privateGraphParameters)),
				elements,
				projection != null && projection.isSubquery());
	}

	/** Selected body's slot-to-output columns, or {@code null} when any column lacks evidence. */
	Map<Integer, NativePhysicalOutputEvidence.Column> outputColumns() {
		// Null when unspecialized or when any output name has no column; otherwise an immutable
		// map keyed by outer slot.
		NativePhysicalOutputEvidence evidence = outputEvidence();
		if (evidence == null) {
			return null;
		}
		Map<Integer, NativePhysicalOutputEvidence.Column> columns = new HashMap<>();
		for (int i = 0; i < outSlots.length; i++) {
			NativePhysicalOutputEvidence.Column column = evidence.column(outNames[i]);
			if (column == null) {
				return null;
			}
			columns.put(outSlots[i], column);
		}
		return Map.copyOf(columns);
	}

	String physicalProperties() {
		// "AUTO" marks a boundary with no retained physical recipe.
		return physicalRecipe == null ? "AUTO"
				: physicalRecipe.physicalProperties();
	}

	/**
	 * Returns this when already specialized. Returns null when the body depends on the outer row,
	 * has private graph parameters or a lateral planner, is not a NativeResultStep, has no
	 * execution context, or no recipe is selected.
	 */
	NativeSubqueryPlan withPhysicalPlan(RowState row) {
		if (physicalInput != null) {
			return this;
		}
		// Selection runs once against a single binding set, which only fits a body whose input
		// does not vary from row to row.
		if ((frameInputSlots.length != 0 || privateGraphParameters.length != 0
				|| lateralStepFactory != null)
				|| !(step instanceof NativeResultStep nativeStep)) {
			return null;
		}
		NativeExecutionContext execution = executionContextOrNull(row);
		if (execution == null) {
			return null;
		}
		// Select the physical plan against the same bindings the frame-free replay uses.
		BindingSet input = frameBindings(row, execution.queryBase());
		BindingSet body = NativeEntryBindings.preserve(input, projection == null ? input
				: ProjectionQueryEvaluationStep.withInheritedGraphInput(
						projection, input, context));
		NativePhysicalResultPlan recipe = inLexicalScope(row.source, row.cancellation, () -> {
			NativePhysicalResultPlan selected = nativeStep.physicalPlan(body);
			// When a strategy preview is active, the selected step is also reported to it.
			if (selected != null && LmdbNativeStrategyPreview.active()) {
				LmdbNativeStrategyPreview.inspect(selected.step());
			}
			return selected;
		});
		// The specialized copy keeps body, the exact bindings the selection saw.
		return recipe == null ? null : boundPhysical(recipe, body);
	}

	private NativeSubqueryPlan boundPhysical(NativePhysicalResultPlan recipe,
			BindingSet bindings) {
		return new NativeSubqueryPlan(this, recipe, bindings);
	}

	/** Rebind this frame's physical recipe to the actual child's step. */
	NativeSubqueryPlan rebindPhysicalPlan(NativeSubqueryPlan actual,
			NativeScalarPlan.WorkerContext worker) {
		if (physicalRecipe == null) {
			return null;
		}
		NativePhysicalResultPlan recipe = physicalRecipe.rebind(
				actual.step, worker, physicalBindings);
		return recipe == null ? null : actual.boundPhysical(recipe, physicalBindings);
	}

	/**
	 * Builds a copy whose step, context and lateral planner come from the worker factory. A plan
	 * with no recipe is returned as is; a specialized plan also rebinds its recipe, and declines
	 * parallel execution when that rebind fails.
	 */
	NativeSubqueryPlan forWorker(NativeScalarPlan.WorkerContext worker) {
		BoundExecution bound = workerFactory == null ? null : workerFactory.bind(worker);
		if (bound == null || bound.step() == null) {
			throw new IllegalStateException(
					"native lexical boundary has no worker construction recipe");
		}
		WORKER_BINDINGS.incrementAndGet();
		NativeSubqueryPlan result = new NativeSubqueryPlan(bound.step(), outSlots,
				outNames, frameInputSlots, frameInputNames, frameParameterNames,
				privateGraphParameters, projection, bound.context(), workerFactory,
				bound.lateralStepFactory());
		if (physicalInput == null) {
			return result;
		}
		// Rebuild the physical child under the worker's source.
		NativePhysicalResultPlan recipe;
		// The worker's source is attached while rebinding so the rebuilt child resolves against
		// that worker.
		try (SyntheticValueSource.EvaluationScope ignored =
				SyntheticValueSource.attachEvaluation(worker.source())) {
			recipe = physicalRecipe.rebind(bound.step(), worker, physicalBindings);
		}
		if (recipe == null) {
			throw new LmdbNativeKernelPartitions.ParallelKernelDecline(
					"quoted-child-worker-recipe-unavailable");
		}
		return result.boundPhysical(recipe, physicalBindings);
	}

	@Override
	public double estimateRows(RowState row, long boundMask) {
		return LmdbNativeCostVectors.algebraRows(projection, row == null ? null : row.source);
	}

	@Override
	public long producedMask() {
		return producedMask;
	}

	/**
	 * Computed on each call from frameInputSlots with the same bit rule as producedMask.
	 */
	long frameInputMask() {
		long mask = 0L;
		for (int slot : frameInputSlots) {
			mask |= 1L << slot;
		}
		return mask;
	}

	String describe() {
		// Physical plans describe their own operator tree; other steps show only their class name.
		String nested = step instanceof LmdbNativePhysicalPlan physical
				? physical.nativePhysicalPlan()
				: step.getClass().getSimpleName();
		return "NativeSubquery(frameInputs=" + Arrays.toString(frameInputNames)
				+ ", step=" + nested + ")";
	}

	void explainStrategies() {
		// Independent subqueries explain their shape directly; correlated ones under a runtime condition.
		if (frameInputNames.length == 0) {
			LmdbNativeStrategyPreview.inspect(step);
		} else {
			QueryExplanationContext.withRuntimeCondition(
					"Outer-row values required for " + String.join(", ", frameInputNames),
					() -> LmdbNativeStrategyPreview.inspect(step));
		}
	}

	@Override
	public RowCursor open(RowState row) throws IOException {
		// Replays are cached per frame in the execution context; without one, the cursor owns a fresh evaluation.
		final NativeLazyResultReplay state;
		final boolean ownsState;
		if (frameInputSlots.length == 0) {
			state = frameFreeState(row);
			ownsState = false;
		} else {
			NativeExecutionContext execution = executionContextOrNull(row);
			if (execution == null) {
				state = evaluateOnce(row, frameBindings(row, row.base));
				ownsState = true;
			} else {
				// Supplied graph inputs leave their frameIds entry at 0 and key by value instead.
				// Example: inputs (x, g) with g supplied give frameIds [id(x), 0] and
				// suppliedGraphs [null, g].
				long[] frameIds = new long[frameInputSlots.length];
				// Stays null unless some graph is supplied, so rows without supplied graphs
				// produce equal keys.
				Value[] suppliedGraphs = null;
				for (int i = 0; i < frameInputSlots.length; i++) {
					if (graphFrameInputs[i]
							&& GraphFrameBindings.isSupplied(row.base, frameParameterNames[i])) {
						if (suppliedGraphs == null) {
							suppliedGraphs = new Value[frameInputSlots.length];
						}
						// Supplied graphs key the frame by value rather than by slot ID.
						suppliedGraphs[i] = row.base.getValue(frameParameterNames[i]);
					} else {
						frameIds[i] = row.slots[frameInputSlots[i]];
					}
				}
				FrameKey key = new FrameKey(this, frameIds, suppliedGraphs);
				state = replayState(execution, key, () -> evaluateOnce(row, frameBindings(row, row.base)));
				ownsState = false;
			}
		}
		// Cached replays are owned by the execution context, so the cursor gets state to close
		// only in the uncached case.
		return new NativeSubqueryCursor(this, row, state.cursor(row.cancellation),
				ownsState ? state : null);
	}

	/** Whether the boundary depends on no outer-row input. */
	boolean independentOfOuterRow() {
		// Also requires no private graph parameters and no lateral planner, unlike the frame-free
		// check in open.
		return frameInputSlots.length == 0 && privateGraphParameters.length == 0
				&& lateralStepFactory == null;
	}

	String[] outNames() {
		return outNames;
	}

	int[] outSlots() {
		return outSlots;
	}

	NativeExecutionContext executionContextOf(RowState row) {
		return executionContext(row);
	}

	long internTerm(RowState row, Value value, int targetSlot) {
		return idOfOrIntern(row, value, targetSlot);
	}

	/**
	 * Only frame-free boundaries have one shared result set; the call also throws when the row's
	 * source has no execution context.
	 */
	NativeResultCursor openSolutions(RowState row) {
		if (frameInputSlots.length != 0) {
			throw new IllegalStateException(
					"frame-parameterized boundary has no frame-free solutions");
		}
		return frameFreeState(row).cursor(row.cancellation);
	}

	private NativeLazyResultReplay frameFreeState(RowState row) {
		// Keyed by the plan alone and evaluated against the query base rather than the row base,
		// so every row reuses the same evaluation.
		NativeExecutionContext execution = executionContext(row);
		return replayState(execution, this,
				() -> evaluateOnce(row, frameBindings(row, execution.queryBase())));
	}

	private static NativeLazyResultReplay replayState(NativeExecutionContext execution, Object lexicalKey,
			Supplier<NativeLazyResultReplay> factory) {
		return attemptScopedState(execution, lexicalKey, factory);
	}

	/**
	 * Without an active probe attempt the state lives as long as the execution context's cache.
	 * With one, the key is wrapped with the attempt, and the attempt is told to discard that state
	 * when it ends, so a retry never sees a prior attempt's replay.
	 */
	static <T> T attemptScopedState(NativeExecutionContext execution,
			Object lexicalKey, Supplier<T> factory) {
		LmdbNativeProbeDeadline attempt = LmdbNativeProbeDeadline.currentOrNull();
		// Each probe attempt keys its state separately and discards it with the attempt.
		Object key = attempt == null ? lexicalKey : new AttemptKey(lexicalKey, attempt);
		T state = execution.nativeState(key, factory);
		if (attempt != null) {
			attempt.retainAttemptState(new AttemptOwner(execution, key),
					() -> execution.discardNativeState(key, state));
		}
		return state;
	}

	private record AttemptKey(Object lexicalKey, LmdbNativeProbeDeadline attempt) {
	}

	private record AttemptOwner(NativeExecutionContext execution, Object key) {
	}

	/** Cache identity of one subquery evaluation: exact frame terms and supplied graphs. */
	private static final class FrameKey {
		private final NativeSubqueryPlan plan;
		private final long[] frameIds;
		private final Value[] suppliedGraphs;

		FrameKey(NativeSubqueryPlan plan, long[] frameIds, Value[] suppliedGraphs) {
			this.plan = plan;
			this.frameIds = frameIds;
			this.suppliedGraphs = suppliedGraphs;
		}

		@Override
		public boolean equals(Object object) {
			// Plans match by identity, so two equal-looking plans never share cached results.
			return object instanceof FrameKey key
					&& key.plan == plan
					&& Arrays.equals(key.frameIds, frameIds)
					&& Arrays.equals(key.suppliedGraphs, suppliedGraphs);
		}

		@Override
		public int hashCode() {
			// The boundary is compared by identity; a null graph array is a valid key dimension.
			return 31 * (31 * System.identityHashCode(plan) + Arrays.hashCode(frameIds))
					+ Arrays.hashCode(suppliedGraphs);
		}
	}

	/**
	 * Preserve the inherited outer row while binding the frame parameters from the enclosing row's values.
	 */
	private BindingSet frameBindings(RowState row, BindingSet base) {
		if (frameInputSlots.length == 0 && privateGraphParameters.length == 0) {
			return base;
		}
		MutableBindingSet bindings = NativeEntryBindings.copyValues(base);
		// Only explicitly supplied graph state may cross this boundary.
		for (String parameter : privateGraphParameters) {
			if (!GraphFrameBindings.isSupplied(base, parameter)) {
				bindings.removeBinding(parameter);
			}
		}
		for (int i = 0; i < frameInputSlots.length; i++) {
			if (graphFrameInputs[i]
					&& GraphFrameBindings.isSupplied(base, frameParameterNames[i])) {
				continue;
			}
			Value value = row.view.getValue(frameInputNames[i]);
			if (value == null) {
				bindings.removeBinding(frameParameterNames[i]);
			} else if (graphFrameInputs[i]) {
				bindings = GraphFrameBindings.supply(bindings, frameParameterNames[i], value);
			} else {
				bindings.setBinding(frameParameterNames[i], value);
			}
		}
		return NativeEntryBindings.preserveFrame(base, bindings, row.view,
				frameInputNames, frameParameterNames);
	}

	/** Evaluate the body once for the given input bindings. */
	private NativeLazyResultReplay evaluateOnce(RowState row, BindingSet input) {
		NativeExecutionContext owner = executionContextOrNull(row);
		NativeLazyResultReplay replay = null;
		try (
				NativeExecutionContext.Lease opening =
						owner == null ? null : owner.retainActiveLease();
				NativeExecutionContext.ProducerScope ignored =
						owner == null ? null : owner.borrowCachedProducer()) {
			// replay is set only once prepareReplay returns, so a failure while releasing the
			// lease or scope still closes the built replay.
			return replay = prepareReplay(row, input, owner);
		} catch (RuntimeException | Error failure) {
			// Release anything built before the failure.
			KernelRuntime.closeResource(replay, failure);
			throw failure;
		}
	}

	/**
	 * The delegate cursor is opened in lexical scope, but its rows are pulled later from outside
	 * it; the wrapper re-enters the producer scope and lexical scope on every next and close.
	 */
	private NativeLazyResultReplay prepareReplay(RowState row, BindingSet input,
			NativeExecutionContext owner) {
		row.cancellation.check();
		QueryEvaluationStep prepared = preparedStep(row);
		// With a projection, the body input also gets the graph input the projection inherits from
		// the outer bindings.
		BindingSet bodyInput = NativeEntryBindings.preserve(input, projection == null ? input
				: ProjectionQueryEvaluationStep.withInheritedGraphInput(
						projection, input, context));
		NativeLmdbQuerySource source = row.source;
		NativeCancellationToken cancellation = row.cancellation;
		NativeResultCursor delegate = inLexicalScope(source, cancellation,
				() -> NativeResultSteps.open(prepared, bodyInput));
		NativeResultCursor scoped = new NativeResultCursor() {
			@Override
			public NativeResultRow next() {
				try (NativeExecutionContext.ProducerScope ignored =
						owner == null ? null : owner.borrowCachedProducer()) {
					return inLexicalScope(source, cancellation, () -> {
						// Check cancellation on both sides of each pull.
						cancellation.check();
						NativeResultRow next = delegate.next();
						cancellation.check();
						return next;
					});
				}
			}

			@Override
			public NativeCancellationToken cancellation() {
				return delegate.cancellation();
			}

			@Override
			public NativeExecutionContext executionContext() {
				return delegate.executionContext();
			}

			@Override
			public boolean requestCancellation() {
				return delegate.requestCancellation();
			}

			@Override
			public void close() {
				try (NativeExecutionContext.ProducerScope ignored =
						owner == null ? null : owner.borrowCachedProducer()) {
					inLexicalScope(source, cancellation, () -> {
						delegate.close();
						return null;
					});
				}
			}
		};
		// The replay records outNames so later readers look up the same output columns.
		return new NativeLazyResultReplay(outNames, owner, cancellation, scoped);
	}

	/**
	 * Without a lateral planner the stored step is used unchanged.
	 */
	private QueryEvaluationStep preparedStep(RowState row) {
		if (lateralStepFactory == null) {
			return step;
		}
		NativeExecutionContext execution = executionContext(row);
		// The lateral step is planned once per set of names bound by the enclosing row.
		Set<String> originalDomain = Set.copyOf(row.base.getBindingNames());
		return execution.nativeState(new ScopedStepKey(this, originalDomain),
				() -> lateralStepFactory.apply(originalDomain, execution));
	}

	/**
	 * Opens the cancellation scope and attaches the source before running action;
	 * enterKernelSubplan's result is handed back to leaveKernelSubplan so the earlier nesting
	 * state is restored.
	 */
	private static <T> T inLexicalScope(NativeLmdbQuerySource source, NativeCancellationToken cancellation,
			java.util.function.Supplier<T> action) {
		try (
				NativeCancellationToken.Scope cancellationScope = cancellation.enter();
				SyntheticValueSource.EvaluationScope ignored =
						SyntheticValueSource.attachEvaluation(source)
		) {
			// Mark the nested evaluation as a kernel subplan while the action runs.
			boolean nested = LmdbNativeEvaluationStrategy.enterKernelSubplan();
			try {
				return action.get();
			} finally {
				LmdbNativeEvaluationStrategy.leaveKernelSubplan(nested);
			}
		}
	}

	private record ScopedStepKey(NativeSubqueryPlan plan, Set<String> originalDomain) {
	}

	private static NativeExecutionContext executionContext(RowState row) {
		// Requires the row's source to be a SyntheticValueSource with an execution context.
		NativeExecutionContext execution = executionContextOrNull(row);
		if (execution == null) {
			throw new IllegalStateException(
					"native subquery evaluated without an evaluation-scoped term authority");
		}
		return execution;
	}

	private static NativeExecutionContext executionContextOrNull(RowState row) {
		// Null for any source that is not a SyntheticValueSource.
		return row.source instanceof SyntheticValueSource synthetic
				? synthetic.executionContext()
				: null;
	}

	/**
	 * Casts the source, so it needs a SyntheticValueSource; the target slot's position mask goes
	 * along with the value.
	 */
	private long idOfOrIntern(RowState row, Value value, int targetSlot) {
		// Resolve the value to an ID through the synthetic value source.
		return ((SyntheticValueSource) row.source).internComputedValue(value,
				row.positionMask(targetSlot));
	}

	/**
	 * Yields one solution per cursor step, binding each output cell into the enclosing row. Bindings of the
	 * previous solution are rolled back before the next one is pulled, so the mark/bind/rollback protocol of the
	 * enclosing row holds.
	 */
	private static final class NativeSubqueryCursor implements RowCursor {
		private final NativeSubqueryPlan plan;
		private final RowState row;
		private final NativeResultCursor solutions;
		/**
		 * Non-null only when open evaluated the body without an execution context.
		 */
		private final NativeLazyResultReplay ownedState;

		/**
		 * Row mark of the solution currently bound; -1 means nothing is bound.
		 */
		private int activeMark = -1;

		private NativeSubqueryCursor(NativeSubqueryPlan plan, RowState row, NativeResultCursor solutions,
				NativeLazyResultReplay ownedState) {
			this.plan = plan;
			this.row = row;
			this.solutions = solutions;
			this.ownedState = ownedState;
		}

		@Override
		public boolean next() {
			release();
			NativeResultRow solution;
			row.cancellation.check();
			while ((solution = solutions.next()) != null) {
				row.cancellation.check();
				int mark = row.mark();
				boolean compatible = true;
				for (int i = 0; i < plan.outSlots.length; i++) {
					NativeResultCell cell = solution.cell(plan.outNames[i]);
					if (cell.kind() == NativeResultCell.Kind.LEXICAL_SUMMARY) {
						row.bindSummary(plan.outSlots[i], cell);
					} else if (cell.state() == NativeResultCell.State.BOUND
							&& !row.bindOrCheckTerm(plan.outSlots[i],
							plan.idOfOrIntern(row, cell.value(), plan.outSlots[i]))) {
						// The slot is already bound to a different term — skip the row.
						compatible = false;
						break;
					}
				}
				if (compatible) {
					activeMark = mark;
					return true;
				}
				row.rollback(mark);
			}
			row.cancellation.check();
			return false;
		}

		private void release() {
			if (activeMark >= 0) {
				row.rollback(activeMark);
				activeMark = -1;
			}
		}

		@Override
		public void close() {
			try {
				release();
			} finally {
				try {
					solutions.close();
				} finally {
					if (ownedState != null) {
						ownedState.close();
					}
				}
			}
		}
	}

}
