/*
 * Evaluates a nested query step for the current native row and writes its solutions back into that
 * row's slots. open builds the step's input bindings by copying outer slot values into parameter
 * names. It then gets a replayable result set from the execution context's native state, keyed by
 * the plan alone or by the plan plus the outer frame values, and wraps it in a cursor. That cursor
 * binds each solution's named columns into the output slots, skips solutions that conflict with
 * slots already bound, and rolls its bindings back on the next advance or on close.
 * withPhysicalPlan, forWorker and rebindPhysicalPlan produce copies that carry a selected physical
 * recipe or a worker-specific step. Opening the step and pulling each result row both run inside a
 * cancellation and synthetic-value scope.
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

/**
 * Evaluates an RDF4J-owned lexical algebra entry from one native machine row. Results are read as
 * {@link NativeResultCursor} rows and bound into the row's output slots.
 */
@Experimental
final class NativeSubqueryPlan implements SlotPlan {

	private final QueryEvaluationStep step;
	/**
	 * Parallel to outNames: result column outNames[i] is bound into row slot outSlots[i].
	 */
	private final int[] outSlots;
	private final String[] outNames;
	/**
	 * frameInputSlots, frameInputNames and frameParameterNames are parallel: the row slot, the
	 * name read from the row view, and the binding name set in the step's input.
	 */
	private final int[] frameInputSlots;
	private final String[] frameInputNames;
	private final String[] frameParameterNames;
	/**
	 * Graph parameters that are removed from the step input unless the base bindings mark them as
	 * supplied.
	 */
	private final String[] privateGraphParameters;
	/**
	 * Per frame parameter, true when that parameter is also listed in privateGraphParameters.
	 */
	private final boolean[] graphFrameInputs;
	private final Projection projection;
	private final QueryEvaluationContext context;
	/**
	 * One bit per output slot. Only slots 0 to 63 get distinct bits, because Java uses just the
	 * low six bits of a long shift count.
	 */
	private final long producedMask;
	private final WorkerFactory workerFactory;
	private final BiFunction<Set<String>, NativeExecutionContext, QueryEvaluationStep> lateralStepFactory;
	/**
	 * The three physical fields stay null except in copies made by the private recipe constructor.
	 */
	private final NativeAggregateCostQuotes.Input physicalInput;
	private final NativePhysicalResultPlan physicalRecipe;
	private final BindingSet physicalBindings;

	/**
	 * Produces the step, context and lateral factory for one worker. forWorker rejects a result
	 * that is null or has a null step.
	 */
	@FunctionalInterface
	interface WorkerFactory {
		BoundExecution bind(NativeScalarPlan.WorkerContext worker);
	}

	record BoundExecution(QueryEvaluationStep step, QueryEvaluationContext context,
			BiFunction<Set<String>, NativeExecutionContext, QueryEvaluationStep> lateralStepFactory) {
	}

	/**
	 * Uses the frame input names as the parameter names, with no private graph parameters, no
	 * projection and no context.
	 */
	NativeSubqueryPlan(QueryEvaluationStep step, int[] outSlots, String[] outNames,
			int[] frameInputSlots, String[] frameInputNames) {
		this(step, outSlots, outNames, frameInputSlots, frameInputNames,
				frameInputNames, new String[0], null, null);
	}

	NativeSubqueryPlan(QueryEvaluationStep step, int[] outSlots, String[] outNames,
			int[] frameInputSlots, String[] frameInputNames, String[] frameParameterNames,
			String[] privateGraphParameters, Projection projection,
			QueryEvaluationContext context) {
		this(step, outSlots, outNames, frameInputSlots, frameInputNames, frameParameterNames,
				privateGraphParameters, projection, context, null, null);
	}

	NativeSubqueryPlan(QueryEvaluationStep step, int[] outSlots, String[] outNames,
			int[] frameInputSlots, String[] frameInputNames, String[] frameParameterNames,
			String[] privateGraphParameters, Projection projection,
			QueryEvaluationContext context, WorkerFactory workerFactory) {
		this(step, outSlots, outNames, frameInputSlots, frameInputNames, frameParameterNames,
				privateGraphParameters, projection, context, workerFactory, null);
	}

	/**
	 * Arrays are cloned, so later changes to the caller's arrays do not reach this plan. Example:
	 * frameParameterNames ["g","x"] with privateGraphParameters ["g"] gives graphFrameInputs
	 * [true,false], and outSlots {0,3} gives producedMask 9.
	 */
	NativeSubqueryPlan(QueryEvaluationStep step, int[] outSlots, String[] outNames,
			int[] frameInputSlots, String[] frameInputNames, String[] frameParameterNames,
			String[] privateGraphParameters, Projection projection,
			QueryEvaluationContext context, WorkerFactory workerFactory,
			BiFunction<Set<String>, NativeExecutionContext, QueryEvaluationStep> lateralStepFactory) {
		this.step = step;
		this.outSlots = outSlots.clone();
		this.outNames = outNames.clone();
		this.frameInputSlots = frameInputSlots.clone();
		this.frameInputNames = frameInputNames.clone();
		this.frameParameterNames = frameParameterNames.clone();
		this.privateGraphParameters = privateGraphParameters.clone();
		this.graphFrameInputs = new boolean[frameParameterNames.length];
		java.util.List<String> graphParameters = java.util.Arrays.asList(privateGraphParameters);
		for (int i = 0; i < frameParameterNames.length; i++) {
			graphFrameInputs[i] = graphParameters.contains(frameParameterNames[i]);
		}
		this.projection = projection;
		this.context = context;
		this.workerFactory = workerFactory;
		this.lateralStepFactory = lateralStepFactory;
		physicalInput = null;
		physicalRecipe = null;
		physicalBindings = null;
		long mask = 0L;
		for (int slot : outSlots)
			mask |= 1L << slot;
		producedMask = mask;
	}

	/**
	 * Shares the original's arrays without cloning them, takes its step from the recipe, drops the
	 * lateral factory, and keeps a copy of the bindings the recipe was selected with so later
	 * rebinds can reuse them.
	 */
	private NativeSubqueryPlan(NativeSubqueryPlan original, NativePhysicalResultPlan recipe,
			BindingSet bindings) {
		step = recipe.step();
		outSlots = original.outSlots;
		outNames = original.outNames;
		frameInputSlots = original.frameInputSlots;
		frameInputNames = original.frameInputNames;
		frameParameterNames = original.frameParameterNames;
		privateGraphParameters = original.privateGraphParameters;
		graphFrameInputs = original.graphFrameInputs;
		projection = original.projection;
		context = original.context;
		producedMask = original.producedMask;
		workerFactory = original.workerFactory;
		lateralStepFactory = null;
		physicalInput = recipe.input();
		physicalRecipe = recipe;
		physicalBindings = NativeEntryBindings.copyValues(bindings);
	}

	/**
	 * A physical copy can move to a worker only when its recipe also offers a rebind recipe.
	 */
	boolean workerBindable() {
		return workerFactory != null && (physicalRecipe == null || physicalRecipe.rebindRecipe() != null);
	}

	boolean requiresPhysicalResults() {
		return step instanceof NativeResultStep nativeStep && nativeStep.requiresPhysicalResults();
	}

	NativeAggregateCostQuotes.Input physicalInput() {
		return physicalInput;
	}

	NativePhysicalOutputEvidence outputEvidence() {
		return physicalRecipe == null ? null : physicalRecipe.outputEvidence();
	}

	/** Coarse executable-boundary structure. */
	private record BoundaryStructure(List<Integer> outputs, List<String> names,
			List<Integer> frameInputs, List<String> frameNames, List<String> frameParameters,
			List<String> privateParameters, List<String> projection, boolean subquery) {
	}

	/**
	 * Returns a record, so two plans with equal slots, names and projection compare equal. Each
	 * projection element contributes its name and then its alias, or the name again: x AS y gives
	 * "x","y", and an unaliased z gives "z","z".
	 */
	Object boundaryStructure() {
		List<String> projected = projection == null
				? List.of()
				: projection.getProjectionElemList().getElements().stream()
						.flatMap(element -> Stream.of(element.getName(),
								element.getProjectionAlias().orElse(element.getName())))
						.toList();
		return new BoundaryStructure(
				Arrays.stream(outSlots).boxed().toList(), List.copyOf(Arrays.asList(outNames)),
				Arrays.stream(frameInputSlots).boxed().toList(),
				List.copyOf(Arrays.asList(frameInputNames)), List.copyOf(Arrays.asList(frameParameterNames)),
				List.copyOf(Arrays.asList(privateGraphParameters)), projected,
				projection != null && projection.isSubquery());
	}

	/**
	 * Returns null when no recipe evidence exists or when any output name has no evidence column;
	 * otherwise returns an immutable map keyed by output slot.
	 */
	Map<Integer, NativePhysicalOutputEvidence.Column> outputColumns() {
		NativePhysicalOutputEvidence evidence = outputEvidence();
		if (evidence == null) {
			return null;
		}
		Map<Integer, NativePhysicalOutputEvidence.Column> result = new HashMap<>();
		for (int index = 0; index < outSlots.length; index++) {
			NativePhysicalOutputEvidence.Column column = evidence.column(outNames[index]);
			if (column == null) {
				return null;
			}
			result.put(outSlots[index], column);
		}
		return Map.copyOf(result);
	}

	String physicalProperties() {
		return physicalRecipe == null ? "AUTO" : physicalRecipe.physicalProperties();
	}

	/**
	 * Returns this when a recipe is already bound. Returns null for frame-parameterized,
	 * private-graph or lateral plans, for non-native steps, for rows without an execution context,
	 * and when the step offers no recipe. Body bindings are built the same way as in
	 * prepareReplay.
	 */
	NativeSubqueryPlan withPhysicalPlan(RowState row) {
		if (physicalInput != null) {
			return this;
		}
		if (frameInputSlots.length != 0 || privateGraphParameters.length != 0 || lateralStepFactory != null
				|| !(step instanceof NativeResultStep nativeStep)) {
			return null;
		}
		NativeExecutionContext execution = executionContextOrNull(row);
		if (execution == null) {
			return null;
		}
		BindingSet input = frameBindings(row, execution.queryBase());
		BindingSet body = NativeEntryBindings.preserve(input,
				projection == null ? input
						: ProjectionQueryEvaluationStep.withInheritedGraphInput(projection, input, context));
		NativePhysicalResultPlan recipe = inLexicalScope(row.source, row.cancellation,
				() -> {
					NativePhysicalResultPlan selected = nativeStep.physicalPlan(body);
					// Strategy preview inspection happens only while the preview is active and
					// only for a selected recipe.
					if (selected != null && LmdbNativeStrategyPreview.active()) {
						LmdbNativeStrategyPreview.inspect(selected.step());
					}
					return selected;
				});
		return recipe == null ? null : boundPhysical(recipe, body);
	}

	private NativeSubqueryPlan boundPhysical(NativePhysicalResultPlan recipe, BindingSet bindings) {
		return new NativeSubqueryPlan(this, recipe, bindings);
	}

	/**
	 * This plan supplies the recipe and its saved bindings; actual supplies the step to rebind
	 * against and the fields of the returned copy.
	 */
	NativeSubqueryPlan rebindPhysicalPlan(NativeSubqueryPlan actual, NativeScalarPlan.WorkerContext worker) {
		if (physicalRecipe == null) {
			return null;
		}
		NativePhysicalResultPlan recipe = physicalRecipe.rebind(actual.step, worker, physicalBindings);
		return recipe == null ? null : actual.boundPhysical(recipe, physicalBindings);
	}

	/**
	 * Throws when there is no factory or the factory yields no step, and the counter is
	 * incremented only after that check. The new plan goes through the public constructor, so it
	 * starts without a recipe; a physical original then has its recipe rebound to the worker's
	 * step.
	 */
	NativeSubqueryPlan forWorker(NativeScalarPlan.WorkerContext worker) {
		BoundExecution bound = workerFactory == null ? null : workerFactory.bind(worker);
		if (bound == null || bound.step() == null) {
			throw new IllegalStateException("native lexical boundary has no worker construction recipe");
		}
		WORKER_BINDINGS.incrementAndGet();
		NativeSubqueryPlan result = new NativeSubqueryPlan(bound.step(), outSlots, outNames,
				frameInputSlots, frameInputNames, frameParameterNames, privateGraphParameters,
				projection, bound.context(), workerFactory, bound.lateralStepFactory());
		if (physicalInput == null) {
			return result;
		}
		NativePhysicalResultPlan recipe;
		// The rebind runs with the worker's source attached as the synthetic value source.
		try (var ignored = SyntheticValueSource.attachEvaluation(worker.source())) {
			recipe = physicalRecipe.rebind(bound.step(), worker, physicalBindings);
		}
		// A recipe that cannot be rebound aborts the parallel kernel through a decline exception
		// instead of silently falling back to the non-physical plan.
		if (recipe == null) {
			throw new LmdbNativeKernelPartitions.ParallelKernelDecline(
					"quoted-child-worker-recipe-unavailable");
		}
		return result.boundPhysical(recipe, physicalBindings);
	}

	/** Number of successful delegated worker-instance constructions. */
	static final AtomicLong WORKER_BINDINGS = new AtomicLong();

	@Override
	public long producedMask() {
		return producedMask;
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
	 * Only frame-free plans qualify, because the replay is shared under this plan as the only key.
	 * The returned cursor reads raw solutions and binds nothing into the row.
	 */
	NativeResultCursor openSolutions(RowState row) {
		if (frameInputSlots.length != 0) {
			throw new IllegalStateException("frame-parameterized boundary has no frame-free solutions");
		}
		NativeExecutionContext execution = executionContext(row);
		return replayState(execution, this,
				() -> evaluateOnce(row, frameBindings(row, execution.queryBase()))).cursor(row.cancellation);
	}

	/**
	 * Recomputed on each call, with the same six-bit shift limit as producedMask.
	 */
	long frameInputMask() {
		long mask = 0L;
		for (int slot : frameInputSlots) {
			mask |= 1L << slot;
		}
		return mask;
	}

	String describe() {
		String nested = step instanceof LmdbNativePhysicalPlan physical
				? physical.nativePhysicalPlan()
				: step.getClass().getSimpleName();
		return "NativeSubquery(frameInputs=" + java.util.Arrays.toString(frameInputNames)
				+ ", step=" + nested + ")";
	}

	void explainStrategies() {
		if (frameInputNames.length == 0) {
			LmdbNativeStrategyPreview.inspect(step);
		} else {
			// Frame-parameterized steps are inspected under a runtime condition that names the
			// outer values they depend on.
			org.eclipse.rdf4j.query.explanation.QueryExplanationContext.withRuntimeCondition(
					"Outer-row values required for " + String.join(", ", frameInputNames),
					() -> LmdbNativeStrategyPreview.inspect(step));
		}
	}

	@Override
	public RowCursor open(RowState row) throws IOException {
		final NativeLazyResultReplay state;
		final boolean ownsState;
		if (frameInputSlots.length == 0) {
			NativeExecutionContext execution = executionContext(row);
			state = replayState(execution, this,
					() -> evaluateOnce(row, frameBindings(row, execution.queryBase())));
			ownsState = false;
		} else {
			NativeExecutionContext execution = executionContextOrNull(row);
			if (execution == null) {
				// With no execution context there is no shared cache, so this replay is closed by
				// the cursor.
				state = evaluateOnce(row, frameBindings(row, row.base));
				ownsState = true;
			} else {
				long[] frameIds = new long[frameInputSlots.length];
				Value[] suppliedGraphs = null;
				for (int i = 0; i < frameInputSlots.length; i++) {
					// A graph parameter already supplied by the base contributes its value to the
					// key instead of a slot id, and its frameIds entry stays 0.
					if (graphFrameInputs[i]
							&& GraphFrameBindings.isSupplied(row.base, frameParameterNames[i])) {
						// Allocated lazily, so the array stays null when no graph is supplied;
						// Arrays.equals treats two nulls as equal.
						if (suppliedGraphs == null) {
							suppliedGraphs = new Value[frameInputSlots.length];
						}
						suppliedGraphs[i] = row.base.getValue(frameParameterNames[i]);
					} else {
						frameIds[i] = row.slots[frameInputSlots[i]];
					}
				}
				FrameKey key = new FrameKey(this, frameIds, suppliedGraphs);
				state = replayState(execution, key,
						() -> evaluateOnce(row, frameBindings(row, row.base)));
				ownsState = false;
			}
		}
		return new NativeSubqueryCursor(this, row, state.cursor(row.cancellation), ownsState ? state : null);
	}

	private static NativeLazyResultReplay replayState(NativeExecutionContext execution, Object lexicalKey,
			java.util.function.Supplier<NativeLazyResultReplay> factory) {
		return attemptScopedState(execution, lexicalKey, factory);
	}

	/**
	 * Inside a probe deadline attempt, the key is wrapped with that attempt so separate attempts
	 * never share state. The attempt also registers a callback that discards the state from the
	 * context. Outside an attempt, the state lives under the bare key for the life of the
	 * execution context.
	 */
	static <T> T attemptScopedState(NativeExecutionContext execution, Object lexicalKey,
			java.util.function.Supplier<T> factory) {
		LmdbNativeProbeDeadline attempt = LmdbNativeProbeDeadline.currentOrNull();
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

	/**
	 * Not a record, because record equality compares array components by reference; this class
	 * compares the arrays by content and the plan by identity.
	 */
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
		public boolean equals(Object other) {
			return other instanceof FrameKey key && key.plan == plan
					&& Arrays.equals(key.frameIds, frameIds)
					&& Arrays.equals(key.suppliedGraphs, suppliedGraphs);
		}

		@Override
		public int hashCode() {
			return 31 * (31 * System.identityHashCode(plan) + Arrays.hashCode(frameIds))
					+ Arrays.hashCode(suppliedGraphs);
		}
	}

	/**
	 * Returns base itself when there are no frame inputs and no private graph parameters.
	 * Otherwise it works on a copy: unsupplied private graph parameters are dropped, and each
	 * frame input is copied from the row view into its parameter name. Example: input "o" with
	 * parameter "p" and o=<a> in the view yields p=<a>.
	 */
	private BindingSet frameBindings(RowState row, BindingSet base) {
		if (frameInputSlots.length == 0 && privateGraphParameters.length == 0) {
			return base;
		}
		MutableBindingSet values = NativeEntryBindings.copyValues(base);
		for (String parameter : privateGraphParameters) {
			if (!GraphFrameBindings.isSupplied(base, parameter)) {
				values.removeBinding(parameter);
			}
		}
		for (int i = 0; i < frameInputSlots.length; i++) {
			if (graphFrameInputs[i]
					&& GraphFrameBindings.isSupplied(base, frameParameterNames[i])) {
				// A graph parameter the base already supplies keeps that value and ignores the
				// outer row.
				continue;
			}
			Value value = row.view.getValue(frameInputNames[i]);
			if (value == null) {
				// An unbound outer value removes the parameter, so a value inherited from base
				// cannot leak into the step.
				values.removeBinding(frameParameterNames[i]);
			} else if (graphFrameInputs[i]) {
				// GraphFrameBindings.supply returns the set to use from here on, so values is
				// reassigned.
				values = GraphFrameBindings.supply(values, frameParameterNames[i], value);
			} else {
				values.setBinding(frameParameterNames[i], value);
			}
		}
		return NativeEntryBindings.preserveFrame(base, values, row.view, frameInputNames,
				frameParameterNames);
	}

	/**
	 * Holds a lease and a producer scope while the replay is prepared. If closing them throws
	 * after prepareReplay has returned, the catch closes the already built replay; before that
	 * point replay is still null.
	 */
	private NativeLazyResultReplay evaluateOnce(RowState row, BindingSet input) {
		NativeExecutionContext owner = executionContextOrNull(row);
		NativeLazyResultReplay replay = null;
		try (NativeExecutionContext.Lease opening = owner == null ? null : owner.retainActiveLease();
				NativeExecutionContext.ProducerScope ignored = owner == null ? null : owner.borrowCachedProducer()) {
			replay = prepareReplay(row, input, owner);
			return replay;
		} catch (RuntimeException | Error failure) {
			org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime.closeResource(replay, failure);
			throw failure;
		}
	}

	private NativeLazyResultReplay prepareReplay(RowState row, BindingSet input,
			NativeExecutionContext owner) {
		// Checked before any work, so a cancelled query never opens the step.
		row.cancellation.check();
		QueryEvaluationStep prepared = preparedStep(row);
		BindingSet bodyInput = NativeEntryBindings.preserve(input, projection == null ? input
				: ProjectionQueryEvaluationStep.withInheritedGraphInput(projection, input, context));
		NativeLmdbQuerySource source = row.source;
		NativeCancellationToken cancellation = row.cancellation;
		NativeResultCursor delegate = inLexicalScope(source, cancellation,
				() -> NativeResultSteps.open(prepared, bodyInput));
		// Rows may be pulled long after open returns, so next and close borrow the producer and
		// re-enter the lexical scope on every call rather than relying on the scope used at open.
		NativeResultCursor scoped = new NativeResultCursor() {
			@Override
			public NativeResultRow next() {
				try (NativeExecutionContext.ProducerScope ignored = owner == null ? null
						: owner.borrowCachedProducer()) {
					return inLexicalScope(source, cancellation, () -> {
						// Cancellation is checked both before and after each delegate row, so a
						// cancel during a slow pull is seen before the row is returned.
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
				try (NativeExecutionContext.ProducerScope ignored = owner == null ? null
						: owner.borrowCachedProducer()) {
					inLexicalScope(source, cancellation, () -> {
						delegate.close();
						return null;
					});
				}
			}
		};
		return new NativeLazyResultReplay(outNames, owner, cancellation, scoped);
	}

	/**
	 * Without a lateral factory the fixed step is used. Otherwise rows whose base bindings have
	 * the same names share one cached step, even when their values differ.
	 */
	private QueryEvaluationStep preparedStep(RowState row) {
		if (lateralStepFactory == null) {
			return step;
		}
		NativeExecutionContext execution = executionContext(row);
		// One lateral step is kept per plan and entry binding domain, not per current outer-slot state.
		Set<String> originalDomain = Set.copyOf(row.base.getBindingNames());
		return execution.nativeState(new ScopedStepKey(this, originalDomain), () -> lateralStepFactory
				.apply(originalDomain, execution));
	}

	/**
	 * The cancellation scope is entered before the source is attached, and both close in reverse
	 * order. leaveKernelSubplan receives the flag returned by enterKernelSubplan and runs in
	 * finally, so the nesting state is restored even when the action throws.
	 */
	private static <T> T inLexicalScope(NativeLmdbQuerySource source, NativeCancellationToken cancellation,
			java.util.function.Supplier<T> action) {
		try (NativeCancellationToken.Scope cancellationScope = cancellation.enter();
				SyntheticValueSource.EvaluationScope ignored = SyntheticValueSource.attachEvaluation(source)) {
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
		NativeExecutionContext execution = executionContextOrNull(row);
		if (execution == null) {
			throw new IllegalStateException("native subquery evaluated without an evaluation-scoped term authority");
		}
		return execution;
	}

	/**
	 * Only rows whose source is a SyntheticValueSource have an execution context; every other row
	 * gets null.
	 */
	private static NativeExecutionContext executionContextOrNull(RowState row) {
		return row.source instanceof SyntheticValueSource synthetic ? synthetic.executionContext() : null;
	}

	/** Interns a subquery value as a computed value for the target slot. */
	private long idOfOrIntern(RowState row, Value value, int targetSlot) {
		// The cast requires a synthetic source, as executionContext does; the row's position mask
		// for the target slot goes with the interned value.
		return ((SyntheticValueSource) row.source).internComputedValue(value, row.positionMask(targetSlot));
	}

	private static final class NativeSubqueryCursor implements RowCursor {
		private final NativeSubqueryPlan plan;
		private final RowState row;
		private final NativeResultCursor solutions;
		private final NativeLazyResultReplay ownedState;
		/**
		 * -1 means this cursor currently holds no bindings in the row.
		 */
		private int activeMark = -1;

		private NativeSubqueryCursor(NativeSubqueryPlan plan, RowState row, NativeResultCursor solutions,
				NativeLazyResultReplay ownedState) {
			this.plan = plan;
			this.row = row;
			this.solutions = solutions;
			this.ownedState = ownedState;
		}

		/**
		 * Each call first undoes the previous solution's bindings and then tries solutions until
		 * one fits. Summary cells are bound directly, bound cells are interned and checked against
		 * the slot, and unbound cells leave the slot untouched. If slot 2 already holds id 7 and
		 * the solution gives id 9, a false result from bindOrCheckTerm rolls back to the mark and
		 * the loop moves to the next solution.
		 */
		@Override
		public boolean next() {
			release();
			row.cancellation.check();
			while (true) {
				NativeResultRow solution = solutions.next();
				if (solution == null) {
					row.cancellation.check();
					return false;
				}
				row.cancellation.check();
				int mark = row.mark();
				boolean compatible = true;
				for (int i = 0; i < plan.outSlots.length; i++) {
					NativeResultCell cell = solution.cell(plan.outNames[i]);
					if (cell.kind() == NativeResultCell.Kind.LEXICAL_SUMMARY) {
						row.bindSummary(plan.outSlots[i], cell);
					} else if (cell.state() == NativeResultCell.State.BOUND) {
						if (!row.bindOrCheckTerm(plan.outSlots[i],
								plan.idOfOrIntern(row, cell.value(), plan.outSlots[i]))) {
							compatible = false;
							break;
						}
					}
				}
				if (compatible) {
					activeMark = mark;
					return true;
				}
				row.rollback(mark);
			}
		}

		/**
		 * Rolls back only when this cursor still holds bindings, and resets the mark so a second
		 * call does nothing.
		 */
		private void release() {
			if (activeMark >= 0) {
				row.rollback(activeMark);
				activeMark = -1;
			}
		}

		/**
		 * The nested finally blocks close the solutions and any owned replay even when rollback or
		 * an earlier close throws.
		 */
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
