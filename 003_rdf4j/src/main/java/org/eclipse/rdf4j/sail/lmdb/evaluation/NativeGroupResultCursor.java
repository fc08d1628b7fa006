/*
 * Runs a grouped aggregation as a pull cursor that does all setup lazily on the first next(): it
 * seeds the iteration, then either dispatches through a cost-arbitrated physical site (when an
 * owner step exists), streams over input already ordered by group key, or fills a group table
 * before emitting anything. Each next() runs inside the cancellation scope, releases the memory
 * reserved for the previously returned row, and tears everything down once it returns null or
 * fails. Flags guarded by the object monitor let close() on another thread hand cleanup to an
 * in-progress next(). FullAttempt wraps an alternative full-value group step whose buffered rows
 * compete with the ordered and table plans.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import static org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime.closeResource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeCancellationToken.Scope;
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeExecutionContext.Lease;
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeExecutionPhaseEvent.InputOwner;
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeExecutionPhaseEvent.InputScope;
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeExecutionPhaseEvent.Span;
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeResultCell.Kind;
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeResultCell.State;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime.AggregateMemory;

final class NativeGroupResultCursor implements NativeResultCursor {

	private final NativeGroupIteration iteration;
	private final NativeGroupStep owner;
	private final NativeGroupResultCursor.GroupingPlan fixedPlan;
	/**
	 * Resources this cursor owns beyond its own plan (the FullAttempt registered by physicalSite);
	 * each is closed in cleanup and the list is then cleared.
	 */
	private final List<AutoCloseable> alternatives = new ArrayList<>();
	/**
	 * Cursor chosen by physicalSite; it is also stored in results, and finishSelection closes and
	 * clears it after cleanup.
	 */
	private NativeResultCursor selectedResults;
	private final NativeExecutionContext context;
	/**
	 * Held for the cursor's lifetime only when this cursor closes its context; otherwise each
	 * next() takes a short-lived active lease instead.
	 */
	private final Lease lease;
	private final boolean closeContext;
	private final boolean closeAggregateContext;
	/**
	 * Present for top-level cursors (no fixed plan, or owning the aggregate context); cursors
	 * opened from a GroupingPlan candidate do not track input phases.
	 */
	private final InputOwner inputPhases;
	private RowState row;
	private RowCursor input;
	private NativeGroupTable table;
	private NativeResultCursor results;
	private GroupKey currentKey;
	private AggState currentState;
	private AggregateMemory streamingMemory;
	private AggregateMemory resultMemory;
	/**
	 * Bytes reserved in resultMemory for the row last returned by the streaming path; zero once
	 * released.
	 */
	private long resultBytes;
	private AggregateDistinctChannels channels;
	private boolean initialized;
	private boolean streaming;
	private boolean inputDone;
	/**
	 * True when the row that ended the previous group is still loaded in row state, so the next
	 * call must consume it before advancing input.
	 */
	private boolean pendingInput;
	/**
	 * Set while a next() runs outside the monitor; close() uses it to avoid cleaning up underneath
	 * an advance.
	 */
	private boolean active;
	/**
	 * Once true, next() returns null and requestCancellation() reports false.
	 */
	private boolean closeRequested;
	/**
	 * Guarantees cleanup runs at most once, whichever of next() or close() claims it first.
	 */
	private boolean cleanupStarted;
	/**
	 * True only when input ran out normally; cleanup signals runtime-plan, phase and span
	 * completion only in that case.
	 */
	private boolean completed;
	private int probeTicks;
	private Span phase;
	/**
	 * First failure seen; later next() calls rethrow it instead of doing any work.
	 */
	private Throwable terminalFailure;

	NativeGroupResultCursor(NativeGroupIteration iteration, NativeExecutionContext context, boolean closeContext) {
		this(null, iteration, context, closeContext, null);
	}

	NativeGroupResultCursor(NativeGroupStep owner, NativeGroupIteration iteration, NativeExecutionContext context,
			boolean closeContext) {
		this(owner, iteration, context, closeContext, null);
	}

	NativeGroupResultCursor(NativeGroupStep owner, NativeGroupIteration iteration, NativeExecutionContext context,
			boolean closeContext, GroupingPlan fixedPlan) {
		// A cursor built from a fixed plan leaves the aggregate context open by default, so the
		// parent that owns the context closes it.
		this(owner, iteration, context, closeContext, fixedPlan, fixedPlan == null);
	}

	NativeGroupResultCursor(NativeGroupStep owner, NativeGroupIteration iteration, NativeExecutionContext context,
			boolean closeContext, GroupingPlan fixedPlan, boolean closeAggregateContext) {
		this.owner = owner;
		this.fixedPlan = fixedPlan;
		this.iteration = iteration;
		this.context = context;
		this.closeContext = closeContext;
		this.closeAggregateContext = closeAggregateContext;
		// A lease is taken only if there is a context and this cursor is responsible for closing
		// it.
		this.lease = context == null || !closeContext ? null : context.retainLease();
		this.inputPhases = fixedPlan == null || closeAggregateContext
				? NativeExecutionPhaseEvent.inputOwner(cancellation())
				: null;
	}

	@Override
	public NativeExecutionContext executionContext() {
		return context;
	}

	@Override
	public NativeCancellationToken cancellation() {
		return iteration.cancellation;
	}

	@Override
	public NativeResultRow next() {
		Throwable failure;
		NativeResultRow result;
		Lease activeLease;
		// State checks happen under the monitor, but the actual advance runs outside it so close()
		// and requestCancellation() can interleave with a slow step.
		synchronized (this) {
			if (terminalFailure != null) {
				NativeContextClosingIteration.throwFailure(terminalFailure);
			}
			if (closeRequested) {
				return null;
			}
			if (active) {
				throw new IllegalStateException("Concurrent physical group advances are not supported");
			}
			active = true;
			failure = null;
			result = null;
			activeLease = null;
		}
		try (Scope ignored = cancellation().enter(); InputScope inputScope = inputPhases == null ? null
				: inputPhases.enter()) {
			// The reservation for the last streamed row covers only that row, so it is dropped as
			// soon as the caller asks for the next one.
			if (resultBytes != 0L) {
				resultMemory.release(resultBytes);
				resultBytes = 0L;
			}
			// Without a cursor-wide lease, an active lease pins the context just for this call and
			// is closed right after cleanup below.
			if (context != null && lease == null) {
				activeLease = context.retainActiveLease();
			}
			LmdbNativeProbeDeadline.poll(0);
			cancellation().check();
			if (!initialized) {
				initialize();
			}
			result = streaming ? nextStreaming() : results.next();
			cancellation().check();
			if (result == null) {
				completed = true;
			}
		} catch (Throwable problem) {
			failure = problem;
		}
		boolean cleanup;
		synchronized (this) {
			active = false;
			// Exhaustion or any failure ends the cursor; exactly one caller, this one or a
			// concurrent close(), wins the right to clean up.
			closeRequested |= failure != null || result == null;
			cleanup = closeRequested && !cleanupStarted;
			cleanupStarted |= cleanup;
		}
		if (cleanup) {
			failure = cleanup(failure);
		}
		failure = closeResource(activeLease, failure);
		// A row produced just before a cancellation is withheld; the recheck after releasing the
		// lease turns it into a failure.
		if (failure == null && result != null) {
			try {
				cancellation().check();
			} catch (Throwable problem) {
				failure = problem;
			}
		}
		if (cleanup) {
			failure = finishSelection(failure);
		}
		// The failure is retained before being thrown so every later call rethrows the same
		// problem.
		if (failure != null) {
			retainTerminalFailure(failure);
			NativeContextClosingIteration.throwFailure(failure);
		}
		return result;
	}

	void ownAlternative(AutoCloseable resource) {
		alternatives.add(resource);
	}

	/**
	 * Binds an input slot plan, the distinct channels to use, whether grouping can stream over
	 * key-ordered input, and the tag used for explain output and cost offers.
	 */
	record GroupingPlan(SlotPlan input, AggregateDistinctChannels channels, boolean streaming, String tag) {

		NativeGroupResultCursor open(NativeGroupIteration iteration, NativeExecutionContext context) {
			// Passing a fixed plan with closeContext false yields a nested cursor that closes
			// neither the execution context nor the aggregate context.
			return new NativeGroupResultCursor(null, iteration, context, false, this);
		}
	}

	/**
	 * The fallback plan: never streaming, keeps the iteration's own input and sequential distinct
	 * channels, tagged nestedLoop.
	 */
	static GroupingPlan tablePlan(NativeGroupIteration iteration) {
		return new GroupingPlan(iteration.arg, iteration.sequentialDistinctChannels, false, "nestedLoop");
	}

	/**
	 * Tries ordered strategies in turn: current input order already yielding a complete group-key
	 * prefix with no HASH channels and typed-store support; then, if every reducer tolerates
	 * reordering, a reordered aggregate plan; then, only when there are no sequential distinct
	 * channels or full-row distinct aggregates, a tuple plan whose distinct strategy is ADJACENT.
	 * Returns null with no group slots, a source lacking canonical ids, or when no step applies.
	 */
	static GroupingPlan orderedPlan(NativeGroupIteration iteration, RowState row) {
		if (iteration.groupSlots.length == 0 || !canonicalStoredDomain(iteration.source)) {
			return null;
		}
		var current = LmdbNativeOrderPlanner.aggregateInCurrentOrder(
				iteration.arg, iteration.groupSlots, iteration.aggregates, row);
		if (LmdbNativeOrderPlanner.completeGroupPrefix(current, iteration.groupSlots)
				&& boundedMembership(current.channels)
				&& NativeTypedGroupStore.supports(iteration.aggregates)) {
			return new GroupingPlan(iteration.arg, current.channels, true, "orderedDistinctGroups");
		}
		if (!allowsReorderedGrouping(iteration)) {
			return null;
		}
		NativeAggregateDistinctPlan orderedDistinct = LmdbNativeOrderPlanner.aggregate(iteration.arg,
				iteration.groupSlots, iteration.aggregates, row);
		if (LmdbNativeOrderPlanner.completeGroupPrefix(orderedDistinct, iteration.groupSlots)
				&& boundedMembership(orderedDistinct.channels)) {
			return new GroupingPlan(orderedDistinct.arg, orderedDistinct.channels, true, "orderedDistinctGroups");
		}
		if (iteration.sequentialDistinctChannels.channelCount() != 0
				|| AggregateSpec.anyFullRowDistinct(iteration.aggregates)) {
			return null;
		}
		NativeTupleDistinctPlan ordered = LmdbNativeOrderPlanner.tuple(iteration.arg, iteration.groupSlots, row);
		return ordered.strategy == NativeDistinctStrategy.ADJACENT
				? new GroupingPlan(ordered.arg, iteration.sequentialDistinctChannels, true, "orderedDistinctGroups")
				: null;
	}

	/**
	 * Order matters: row state must exist before iteration.initialize seeds it, and plan choice
	 * depends on that seeding result.
	 */
	private void initialize() throws Exception {
		initialized = true;
		if (fixedPlan == null || closeAggregateContext) {
			phase = NativeExecutionPhaseEvent.startDetached("group", cancellation());
		}
		row = new RowState(iteration.source, iteration.layout, iteration.base, iteration.explainTarget,
				cancellation());
		boolean seeded = iteration.initialize(row);
		// With an owner and seeded input, the physical site picks and opens a candidate cursor and
		// no local plan is used.
		if (owner != null && seeded) {
			selectedResults = physicalSite(row, false);
			results = selectedResults;
			return;
		}
		GroupingPlan plan = fixedPlan;
		if (plan == null) {
			plan = seeded ? orderedPlan(iteration, row) : null;
			if (plan == null) {
				plan = tablePlan(iteration);
			}
		}
		channels = plan.channels();
		// An unseeded iteration never streams; it takes the table path without opening input, so
		// results come from an empty table.
		streaming = seeded && plan.streaming();
		// If any reducer cannot accept reordered input, the row state is told to keep encounter
		// order.
		row.encounterOrderRequired |= !allowsReorderedGrouping(iteration);
		if (streaming) {
			streamingMemory = AggregateMemory
					.forLedger(row.memoryScope.ledger(LmdbNativeHashJoin.queryMemory()));
			// Fixed streaming overhead is 512 bytes plus 128 per aggregate, e.g. 3 aggregates
			// reserve 512 + 384 = 896 bytes; the exact arithmetic throws ArithmeticException
			// instead of wrapping.
			streamingMemory.reserve(Math.addExact(512L,
					Math.multiplyExact(128L, iteration.aggregates.length)));
			input = openInput(plan);
			LmdbNativeExplain.recordExecutionPath(iteration.explainTarget, plan.tag());
			return;
		}
		table = NativeGroupTable.create(iteration.groupSlots, iteration.aggregates, iteration.aggContext, channels,
				true, false);
		if (seeded) {
			input = openInput(plan);
			// The table path drains the entire input up front; a factorized cursor contributes its
			// multiplicity per row, any other cursor counts each row once.
			while (row.advance(input)) {
				LmdbNativeProbeDeadline.poll(++probeTicks);
				cancellation().check();
				table.add(row, input instanceof FactorizedRowCursor factorized ? factorized.multiplicity()
						: 1L);
			}
			cancellation().check();
			// Input is closed and nulled here so cleanup does not close it a second time.
			input.close();
			input = null;
		}
		results = table.physicalResults(iteration);
		LmdbNativeExplain.recordExecutionPath(iteration.explainTarget, plan.tag());
	}

	void previewPhysicalSite(RowState row) throws IOException {
		physicalSite(row, true);
	}

	/**
	 * Gathers the table plan, the ordered plan if any, and the owner's full-value alternative as
	 * competing offers, then lets the dispatch loop pick one under forced strategy and learned
	 * advice. Dereferences owner, so it needs a non-null owner. In preview mode nothing opens and
	 * null is returned.
	 */
	private NativeResultCursor physicalSite(RowState row, boolean preview) throws IOException {
		var telemetry = new StringBuilder("[");
		var quotes = new NativeAggregateCostQuotes(iteration, row, telemetry);
		var offers = new LmdbNativeOffers<NativeResultCursor>(
				LmdbNativeDecisionPoint.GROUP_PHYSICAL)
				.fallbackEstimate(LmdbNativeCostVectors.sweepWork(row))
				.inputSpread(LmdbNativeCostVectors.rowSpread(iteration.arg, row,
						row.boundMask()));
		offerGroupingPlan(offers, quotes, tablePlan(iteration), row);
		GroupingPlan ordered = orderedPlan(iteration, row);
		if (ordered != null) {
			offerGroupingPlan(offers, quotes, ordered, row);
		}
		NativeGroupStep full = owner.fullValueAlternative();
		FullAttempt fullAttempt = null;
		if (full != null) {
			fullAttempt = new FullAttempt(full, iteration);
			// Registered before offering so cleanup closes the attempt even if offering or
			// dispatch throws.
			ownAlternative(fullAttempt);
			fullAttempt.offer(offers, telemetry);
		}
		var loop = new LmdbNativeDispatchLoop<Void, NativeResultCursor>(
				LmdbNativeDecisionPoint.GROUP_PHYSICAL, offers.strategies(), iteration.explainTarget)
				.label(iteration.decisionPoint()).forcing(iteration.forcedExecutionStrategy)
				.advice(LmdbNativeAdvisoryLearner.scope(row, iteration.arg));
		if (preview) {
			loop.preview(null);
			if (fullAttempt != null) {
				LmdbNativeStrategyPreview.inspect(fullAttempt.iteration.arg);
			}
			return null;
		}
		LmdbNativeDispatchLoop.Selection<NativeResultCursor> selected;
		try {
			selected = loop.dispatch(null);
		} catch (EncounterOrderFallback fallback) {
			if (fullAttempt == null) {
				throw fallback;
			}
			return fullAttempt.replay(fallback);
		}
		iteration.cancellation.check();
		if (selected == null) {
			throw new QueryEvaluationException("No legal native physical aggregate candidate could open");
		}
		LmdbNativeCostObservation observation = selected.observation();
		// When the selection carries a cost observation, the chosen cursor is wrapped so its
		// actual cost gets recorded.
		return observation == null ? selected.value() : observation.observed(selected.value());
	}

	private void offerGroupingPlan(LmdbNativeOffers<NativeResultCursor> offers,
			NativeAggregateCostQuotes quotes, GroupingPlan original, RowState row) throws IOException {
		// If lexical inputs can be bound to the current row, the offered plan uses that bound
		// input; a null result keeps the original plan.
		SlotPlan quotedInput = NativeAggregatePhysicalPlan.bindLexicalInputs(original.input(), row);
		GroupingPlan plan = quotedInput == null ? original
				: new GroupingPlan(quotedInput, original.channels(), original.streaming(), original.tag());
		// The proposal is built lazily; opening it creates a nested cursor sharing this cursor's
		// execution context.
		offers.offer(plan.tag(), () -> quotes.attach(
				new LmdbNativeStrategyProposal<NativeResultCursor>(
						() -> plan.open(iteration, executionContext()), plan.input().estimateWork(row,
								row.boundMask()),
						LmdbNativeWork.ZERO,
						iteration.groupSlots.length == 0 && iteration.havingCondition == null ? 1 : Double.NaN,
						plan.tag(),
						() -> {
						}).withAggregatePhysicalPlan(NativeAggregatePhysicalPlan.typed(plan, iteration))));
	}

	/**
	 * Inputs requiring opaque encounter order are first wrapped in a logical factor view before
	 * row state adapts them for aggregation.
	 */
	private RowCursor openInput(GroupingPlan plan) throws Exception {
		RowCursor opened = plan.input().open(row);
		return row.aggregateInput(iteration.requiresOpaqueEncounterOrder()
				? LmdbNativeFactorAlgebra.logical(opened, row)
				: opened);
	}

	/**
	 * Synthetic sources are unwrapped through their delegates until a real source answers whether
	 * ids are canonical.
	 */
	static boolean canonicalStoredDomain(NativeLmdbQuerySource source) {
		while (source instanceof SyntheticValueSource synthetic) {
			source = synthetic.delegate;
		}
		return source.hasCanonicalIds();
	}

	/**
	 * Empty aggregate lists allow reordering; a single reducer that cannot reorder forbids it.
	 */
	static boolean allowsReorderedGrouping(NativeGroupIteration iteration) {
		for (AggregateSpec aggregate : iteration.aggregates) {
			if (!aggregate.reducer.canReorderInput()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Hash-based distinct membership is unbounded, so any HASH channel disqualifies streaming; no
	 * channels counts as bounded.
	 */
	static boolean boundedMembership(AggregateDistinctChannels channels) {
		for (NativeDistinctChannelMode mode : channels.modes) {
			if (mode == NativeDistinctChannelMode.HASH) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Relies on input ordered so equal group keys are adjacent. For keys a, a, b: rows one and two
	 * accumulate into a; row three differs, so a is returned with pendingInput set; the next call
	 * reuses row three to start b; exhaustion then returns b; a further call sees inputDone and
	 * returns null. Empty input returns null without any group.
	 */
	private NativeResultRow nextStreaming() throws Exception {
		if (inputDone) {
			return null;
		}
		while (pendingInput || row.advance(input)) {
			LmdbNativeProbeDeadline.poll(++probeTicks);
			cancellation().check();
			pendingInput = false;
			if (currentKey != null && !iteration.sameKey(currentKey, row, iteration.groupSlots)) {
				NativeResultRow result = finishCurrentGroup();
				pendingInput = true;
				return result;
			}
			if (currentKey == null) {
				currentKey = iteration.groupKey(row);
				currentState = AggState.bounded(iteration.aggregates, 0, iteration.aggContext, channels,
						cancellation(), row.memoryScope.ledger(LmdbNativeHashJoin.queryMemory()));
			}
			currentState.add(row, input instanceof FactorizedRowCursor factorized ? factorized.multiplicity()
					: 1L);
		}
		cancellation().check();
		inputDone = true;
		if (currentKey == null) {
			return null;
		}
		return finishCurrentGroup();
	}

	/**
	 * Key and state are detached before rendering so cleanup never closes this group's state a
	 * second time; the state's external resources are closed whether rendering succeeds or fails.
	 */
	private NativeResultRow finishCurrentGroup() {
		AggState state = currentState;
		GroupKey key = currentKey;
		currentState = null;
		currentKey = null;
		Throwable failure = null;
		try (Span render = NativeExecutionPhaseEvent.start("render", cancellation())) {
			NativeResultRow result = iteration.toPhysicalRow(key, state, true);
			retainCurrentResult(result);
			cancellation().check();
			render.complete();
			return result;
		} catch (RuntimeException | Error problem) {
			failure = problem;
			throw problem;
		} finally {
			Throwable closed = closeResource(state::closeExternal, failure);
			if (closed != failure) {
				NativeContextClosingIteration.throwFailure(closed);
			}
		}
	}

	/**
	 * Estimates the row's footprint as 128 bytes plus 64 per column plus owned bytes of bound RDF
	 * terms, e.g. three columns with no bound terms reserve 128 + 192 = 320 bytes. A negative
	 * owned size falls back to the value table's retained estimate. next() releases this
	 * reservation on its following call.
	 */
	private void retainCurrentResult(NativeResultRow result) {
		long bytes = 128L + 64L * result.schema().size();
		for (int index = 0; index < result.schema().size(); index++) {
			cancellation().poll(index);
			var cell = result.cell(index);
			if (cell.state() == State.BOUND && cell.kind() == Kind.RDF_TERM) {
				long owned = AggContext.ownedValueBytes(cell.value());
				bytes = Math.addExact(bytes, owned < 0 ? NativeRuntimeValueTable.retainedValueBytes(cell.value(), 0) : owned);
			}
		}
		if (resultMemory == null) {
			resultMemory = AggregateMemory
					.forLedger(row.memoryScope.ledger(LmdbNativeHashJoin.queryMemory()));
		}
		resultMemory.reserve(bytes);
		resultBytes = bytes;
	}

	/**
	 * The first failure wins; later ones do not overwrite it.
	 */
	private synchronized void retainTerminalFailure(Throwable failure) {
		if (terminalFailure == null) {
			terminalFailure = failure;
		}
	}

	@Override
	public synchronized boolean requestCancellation() {
		if (closeRequested) {
			return false;
		}
		cancellation().requestCancellation();
		return true;
	}

	@Override
	public void close() {
		boolean cleanup;
		synchronized (this) {
			if (closeRequested) {
				return;
			}
			closeRequested = true;
			cancellation().requestCancellation();
			cleanup = !active && !cleanupStarted;
			cleanupStarted |= cleanup;
		}
		if (cleanup) {
			Throwable failure = finishSelection(cleanup(null));
			if (failure != null) {
				retainTerminalFailure(failure);
				NativeContextClosingIteration.throwFailure(failure);
			}
		}
	}

	/**
	 * Each step receives the running failure and returns it, so every resource is still visited
	 * after an earlier close fails. Completion signals (runtime plan, input phases, phase span)
	 * fire only when input was exhausted and nothing failed; lease and context are released near
	 * the end.
	 */
	private Throwable cleanup(Throwable failure) {
		failure = closeResource(resultMemory, failure);
		resultMemory = null;
		resultBytes = 0L;
		if (currentState != null) {
			failure = closeResource(currentState::closeExternal, failure);
			currentState = null;
		}
		failure = closeResource(streamingMemory, failure);
		streamingMemory = null;
		failure = closeResource(results, failure);
		failure = closeResource(input, failure);
		failure = closeResource(table, failure);
		for (AutoCloseable alternative : alternatives) {
			failure = closeResource(alternative, failure);
		}
		alternatives.clear();
		if (closeAggregateContext) {
			failure = closeResource(iteration.aggContext::close, failure);
		}
		if (row != null) {
			if (completed) {
				row.completeRuntimePlan();
			}
			failure = closeResource(row::closeDecodedInputs, failure);
		}
		if (inputPhases != null && completed && failure == null) {
			inputPhases.complete();
		}
		failure = closeResource(inputPhases, failure);
		if (completed && failure == null) {
			try {
				cancellation().check();
			} catch (Throwable cancelled) {
				failure = cancelled;
			}
		}
		failure = closeResource(lease, failure);
		if (closeContext) {
			failure = closeResource(context, failure);
		}
		if (phase != null) {
			if (completed && failure == null) {
				phase.complete();
			}
			failure = closeResource(phase, failure);
		}
		return failure;
	}

	/**
	 * Runs after cleanup and, in next(), after the per-call lease is released.
	 */
	private Throwable finishSelection(Throwable failure) {
		if (selectedResults != null) {
			failure = closeResource(selectedResults, failure);
			selectedResults = null;
		}
		return failure;
	}

	/**
	 * Evaluates the owner's full-value group step over its own synthetic evaluation source and
	 * filter lease, offering its candidates as cursors over buffered binding sets. Closing commits
	 * the filters if one of its candidates was selected, otherwise aborts them.
	 */
	private static final class FullAttempt implements AutoCloseable {

		private final NativeGroupIteration iteration;
		private final RowState row;
		private final SyntheticValueSource evaluation;
		private final boolean closeContext;
		private final NativeFilterLease filters = new NativeFilterLease();
		private final LmdbNativeAttemptMetrics metrics;
		private final SlotPlan originalArg;
		private final boolean seeded;
		private boolean closed;
		private boolean selected;

		FullAttempt(NativeGroupStep full, NativeGroupIteration parent) {
			// The parent evaluation is attached only while the invocation source is created; the
			// context is closed later only when it was not inherited.
			try (SyntheticValueSource.EvaluationScope ignored = SyntheticValueSource.attachEvaluation(
					parent.source)) {
				evaluation = full.source instanceof SyntheticValueSource synthetic
						? synthetic.forInvocation(full.generatedKeys, full.layout, parent.base)
						: SyntheticValueSource.forEvaluation(full.source);
				closeContext = !SyntheticValueSource.inheritedEvaluation(evaluation);
			}
			originalArg = full.arg;
			metrics = LmdbNativeAttemptMetrics.root(parent.explainTarget);
			NativeGroupIteration accepted = null;
			RowState acceptedRow = null;
			try {
				accepted = new NativeGroupIteration(evaluation, filters.borrow(full.arg), full.layout,
						full.groupSlots, full.aggregates, full.strictCompare, parent.base,
						full.prefixPattern, full.prefixRunPlan, full.prefixCountRunRows, full.prefixDistinctRuns,
						full.prefixRunFilter, full.prefixRootKindFilter, full.prefixMinRunCount,
						full.existsIntersection, full.adjacencyAggregate, full.havingCondition,
						parent.explainTarget, parent.forcedExecutionStrategy, full.evaluationContext(evaluation));
				accepted.typeMatrix = full.typeMatrix;
				accepted.alternatives = full.alternatives;
				acceptedRow = new RowState(evaluation, full.layout, parent.base, parent.explainTarget,
						accepted.cancellation);
				seeded = accepted.initialize(acceptedRow);
				iteration = accepted;
				row = acceptedRow;
			} catch (RuntimeException | Error failure) {
				closeResource(accepted, failure);
				if (accepted != null) {
					closeResource(accepted.aggContext::close, failure);
				}
				if (acceptedRow != null) {
					closeResource(acceptedRow::closeDecodedInputs, failure);
				}
				filters.abort(failure);
				if (closeContext) {
					closeResource(evaluation.executionContext(), failure);
				}
				throw failure;
			}
		}

		void offer(LmdbNativeOffers<NativeResultCursor> arbiter, StringBuilder telemetry)
				throws IOException {
			// An unseeded iteration contributes no offers.
			if (!seeded) {
				return;
			}
			var quotes = new NativeAggregateCostQuotes(iteration, row, telemetry);
			iteration.offerCandidates(row, metrics, originalArg,
					new LmdbNativeCandidateOffers<>() {
						@Override
						LmdbNativeCandidateOffers<List<BindingSet>> offer(
								LmdbNativeCandidateOffers.Proposer<List<BindingSet>> proposer) throws IOException {
							arbiter.offer(() -> map(proposer.propose(), quotes));
							return this;
						}

						@Override
						LmdbNativeCandidateOffers<List<BindingSet>> terminalFallback(
								LmdbNativeCandidateOffers.Proposer<List<BindingSet>> proposer) {
							arbiter.terminalFallback(() -> map(proposer.propose(), quotes));
							return this;
						}
					});
		}

		private LmdbNativeStrategyProposal<NativeResultCursor> map(
				LmdbNativeStrategyProposal<List<BindingSet>> proposal, NativeAggregateCostQuotes quotes) {
			if (proposal == null) {
				return null;
			}
			String tag = proposal.tag;
			// These tags collide with this cursor's own plan tags, so they gain a suffix, e.g.
			// nestedLoop becomes nestedLoop(fullValue).
			if ("nestedLoop".equals(tag) || "orderedDistinctGroups".equals(tag)) {
				tag = tag + "(fullValue)";
			}
			quotes.attach(proposal, tag);
			String actualTag = tag;
			// The mapping runs only when the candidate is actually chosen: it commits attempt
			// metrics, records the path and marks the attempt selected.
			return proposal.map(rows -> {
				metrics.commitToParent();
				LmdbNativeExplain.recordExecutionPath(iteration.explainTarget, actualTag);
				NativeResultCursor cursor = cursor(rows);
				selected = true;
				return cursor;
			}, tag);
		}

		/**
		 * Wraps buffered rows; close closes the iterator and the list if either is AutoCloseable,
		 * and runs once.
		 */
		private NativeResultCursor cursor(List<BindingSet> rows) {
			Iterator<BindingSet> results = rows.iterator();
			return new NativeResultCursor() {
				private boolean closed;

				@Override
				public NativeResultRow next() {
					iteration.cancellation.check();
					return results.hasNext()
							? NativeResultRow.fromBindingSet(results.next())
							: null;
				}

				@Override
				public NativeExecutionContext executionContext() {
					return evaluation.executionContext();
				}

				@Override
				public NativeCancellationToken cancellation() {
					return iteration.cancellation;
				}

				@Override
				public void close() {
					if (closed) {
						return;
					}
					closed = true;
					Throwable failure = results instanceof AutoCloseable resource
							? closeResource(resource, null)
							: null;
					failure = rows instanceof AutoCloseable resource
							? closeResource(resource, failure)
							: failure;
					if (failure != null) {
						NativeContextClosingIteration.throwFailure(failure);
					}
				}
			};
		}

		private NativeResultCursor replay(EncounterOrderFallback fallback) {
			NativeGroupIteration.throwRealFailureSuppressedBy(fallback);
			// Filters are discarded before sequential fallback evaluation reruns the original
			// argument.
			filters.discard();
			List<BindingSet> rows = iteration.evaluateSequentialFallback(row, fallback.reason, originalArg);
			NativeResultCursor result = cursor(rows);
			selected = true;
			return result;
		}

		@Override
		public void close() {
			if (closed) {
				return;
			}
			closed = true;
			Throwable failure = closeResource(iteration, null);
			failure = closeResource(iteration.aggContext::close, failure);
			failure = closeResource(row::closeDecodedInputs, failure);
			failure = closeResource(selected ? filters::commit : () -> filters.abort(null), failure);
			failure = closeResource(iteration.prefixRunFilter == null ? null : iteration.prefixRunFilter::close,
					failure);
			if (closeContext) {
				failure = closeResource(evaluation.executionContext(), failure);
			}
			if (failure != null) {
				NativeContextClosingIteration.throwFailure(failure);
			}
		}
	}
}
