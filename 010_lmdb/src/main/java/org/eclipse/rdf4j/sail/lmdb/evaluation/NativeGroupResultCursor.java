/*
 * Produces grouped aggregate rows lazily, with all setup deferred to the first next() call. That
 * call builds the row state and seeds the iteration, then takes one of three paths. It delegates
 * to an arbitrated alternative, streams groups from input already ordered by group key, or drains
 * all input into a group table and reads its results back. Streaming keeps one open key and state
 * and flushes it when the key changes. One cleanup pass releases the lease, memory reservations,
 * phase spans and selection feedback, and runs from next() or close(), whichever ends the cursor
 * first; the first failure then sticks.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import static org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime.closeResource;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

final class NativeGroupResultCursor implements NativeResultCursor {
	private final NativeGroupIteration iteration;

	private final NativeGroupStep owner;

	private final GroupingPlan fixedPlan;

	private final List<AutoCloseable> alternatives = new ArrayList<>();

	private NativePhysicalGroupArbitration.Selection selection;

	private final NativeExecutionContext context;

	private final NativeExecutionContext.Lease lease;

	private final boolean closeContext;

	private final boolean closeAggregateContext;

	private final NativeExecutionPhaseEvent.InputOwner inputPhases;

	private RowState row;

	private RowCursor input;

	private NativeGroupTable table;

	private NativeResultCursor results;

	private GroupKey currentKey;

	private AggState currentState;

	private KernelRuntime.AggregateMemory streamingMemory;

	private KernelRuntime.AggregateMemory resultMemory;

	private long resultBytes;

	private AggregateDistinctChannels channels;

	private boolean initialized;

	private boolean streaming;

	private boolean inputDone;

	private boolean pendingInput;

	private boolean active;

	private boolean closeRequested;

	private boolean cleanupStarted;

	private boolean completed;

	private int probeTicks;

	private NativeExecutionPhaseEvent.Span phase;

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
		// A lease is held for the cursor's whole life only when it closes the context; otherwise
		// next() takes an active lease per call and drops it before returning.
		this.lease = context == null || !closeContext ? null : context.retainLease();
		// Input phases are tracked only for adaptive cursors or fixed-plan cursors that own the
		// aggregate context; cursors opened by GroupingPlan.open get none.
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
		Throwable failure = null;
		NativeExecutionContext.Lease activeLease = null;
		NativeResultRow result = null;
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
		}
		try (NativeCancellationToken.Scope ignored = cancellation().enter();
				NativeExecutionPhaseEvent.InputScope inputScope = inputPhases == null ? null : inputPhases.enter()) {
			// The previous result row is now the caller's, so the bytes reserved for it in
			// retainCurrentResult are given back before producing the next one.
			if (resultBytes != 0L) {
				resultMemory.release(resultBytes);
				resultBytes = 0L;
			}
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
			} else if (selection != null && selection.selected().observation() != null) {
				selection.selected().observation().firstOutput();
				selection.selected().observation().addProducedRow();
			}
		} catch (Throwable t) {
			failure = t;
		}
		boolean cleanup;
		synchronized (this) {
			active = false;
			// Exhaustion or failure closes the cursor, so later calls return null or rethrow;
			// cleanupStarted makes sure that only one of next() and close() runs cleanup.
			closeRequested |= failure != null || result == null;
			cleanup = closeRequested && !cleanupStarted;
			cleanupStarted |= cleanup;
		}
		if (cleanup) {
			failure = cleanup(failure);
		}
		// The per-call lease is dropped only after cleanup, so cleanup still runs with the context
		// leased.
		failure = closeResource(activeLease, failure);
		if (failure == null && result != null) {
			try {
				cancellation().check();
			} catch (Throwable t) {
				failure = t;
			}
		}
		if (cleanup) {
			// finishSelection runs after cleanup has closed the results it came from, and it sees
			// the combined failure so the alternative is reported as exhausted or failed
			// correctly.
			failure = finishSelection(failure);
		}
		if (failure != null) {
			// Keeping the first failure makes every later next() rethrow it instead of returning
			// null.
			retainTerminalFailure(failure);
			NativeContextClosingIteration.throwFailure(failure);
		}
		return result;
	}

	/**
	 * Alternatives registered here are closed by cleanup, in order, after the table.
	 */
	void ownAlternative(AutoCloseable resource) {
		alternatives.add(resource);
	}

	record GroupingPlan(SlotPlan input, AggregateDistinctChannels channels,
			boolean streaming, String tag) {

		NativeGroupResultCursor open(NativeGroupIteration iteration,
				NativeExecutionContext context) {
			// Passing a fixed plan makes closeAggregateContext false (see the four-argument
			// constructor), so this cursor neither closes the aggregate context nor records
			// phases.
			return new NativeGroupResultCursor(null, iteration, context,
					false, this);
		}
	}

	/**
	 * Fallback plan: never streams, so initialize drains all input into a group table.
	 */
	static GroupingPlan tablePlan(NativeGroupIteration iteration) {
		return new GroupingPlan(iteration.arg,
				iteration.sequentialDistinctChannels, false,
				"nestedLoop");
	}

	/**
	 * Tries three ordered plans in turn and returns null when none applies. First comes the
	 * current order with a complete group prefix and bounded distinct channels, then a reordered
	 * aggregate plan if every reducer allows reordering, and last an adjacent tuple-distinct
	 * order.
	 */
	static GroupingPlan orderedPlan(NativeGroupIteration iteration,
			RowState row) {
		if (iteration.groupSlots.length == 0
				|| !canonicalStoredDomain(iteration.source)) {
			return null;
		}
		NativeAggregateDistinctPlan current = LmdbNativeOrderPlanner.aggregateInCurrentOrder(
				iteration.arg, iteration.groupSlots, iteration.aggregates, row);
		if (LmdbNativeOrderPlanner.completeGroupPrefix(current, iteration.groupSlots)
				&& boundedMembership(current.channels)
				&& NativeTypedGroupStore.supports(iteration.aggregates)) {
			return new GroupingPlan(iteration.arg, current.channels,
					true, "orderedDistinctGroups");
		}
		if (!allowsReorderedGrouping(iteration)) {
			return null;
		}
		NativeAggregateDistinctPlan aggregate = LmdbNativeOrderPlanner.aggregate(
				iteration.arg, iteration.groupSlots, iteration.aggregates, row);
		if (LmdbNativeOrderPlanner.completeGroupPrefix(aggregate, iteration.groupSlots)
				&& boundedMembership(aggregate.channels)) {
			return new GroupingPlan(aggregate.arg, aggregate.channels,
					true, "orderedDistinctGroups");
		}
		// The tuple path carries the iteration's sequential channels, so it is only valid when
		// there are none and no aggregate is distinct over the full row.
		if (iteration.sequentialDistinctChannels.channelCount() != 0
				|| AggregateSpec.anyFullRowDistinct(iteration.aggregates)) {
			return null;
		}
		NativeTupleDistinctPlan tuple = LmdbNativeOrderPlanner.tuple(iteration.arg,
				iteration.groupSlots, row);
		if (tuple.strategy == NativeDistinctStrategy.ADJACENT) {
			return new GroupingPlan(tuple.arg,
					iteration.sequentialDistinctChannels, true,
					"orderedDistinctGroups");
		}
		return null;
	}

	private void initialize() throws Exception {
		initialized = true;
		if (fixedPlan == null || closeAggregateContext) {
			phase = NativeExecutionPhaseEvent.startDetached("group", cancellation());
		}
		row = new RowState(iteration.source, iteration.layout, iteration.base,
				iteration.explainTarget, cancellation());
		boolean seeded = iteration.initialize(row);
		// With an owner and a seeded iteration, arbitration picks the physical alternative, and
		// its cursor becomes the result source; no plan is built here.
		if (owner != null && seeded) {
			selection = NativePhysicalGroupArbitration.select(owner, this,
					iteration, row);
			results = selection.selected().value();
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
		// An unseeded iteration never streams, even under a streaming plan, and leaves the group
		// table empty.
		streaming = seeded && plan.streaming();
		// Any reducer that cannot reorder its input forces encounter order on the row.
		row.encounterOrderRequired |= !allowsReorderedGrouping(iteration);
		if (streaming) {
			streamingMemory = KernelRuntime.AggregateMemory.forLedger(
					row.memoryScope.ledger(LmdbNativeHashJoin.queryMemory()));
			// Fixed reservation for the streaming path: 512 bytes plus 128 per aggregate, e.g. 3
			// aggregates reserve 896 bytes.
			streamingMemory.reserve(Math.addExact(512L,
					Math.multiplyExact(128L, iteration.aggregates.length)));
			input = openInput(plan);
			LmdbNativeExplain.recordExecutionPath(iteration.explainTarget, plan.tag());
			return;
		}
		table = NativeGroupTable.create(iteration.groupSlots, iteration.aggregates,
				iteration.aggContext, channels, true, false);
		if (seeded) {
			input = openInput(plan);
			while (row.advance(input)) {
				LmdbNativeProbeDeadline.poll(++probeTicks);
				cancellation().check();
				// A factorized cursor's row stands for several rows, so its multiplicity weights
				// the add; plain rows count once.
				table.add(row, input instanceof FactorizedRowCursor factorized
						? factorized.multiplicity() : 1L);
			}
			cancellation().check();
			input.close();
			input = null;
		}
		results = table.physicalResults(iteration);
		LmdbNativeExplain.recordExecutionPath(iteration.explainTarget, plan.tag());
	}

	private RowCursor openInput(GroupingPlan plan) throws Exception {
		RowCursor opened = plan.input().open(row);
		// When the iteration needs opaque encounter order, the opened cursor is wrapped in a
		// logical view before aggregation.
		return row.aggregateInput(iteration.requiresOpaqueEncounterOrder()
				? LmdbNativeFactorAlgebra.logical(opened, row) : opened);
	}

	/**
	 * Synthetic value sources are unwrapped to the innermost delegate, whose ids decide.
	 */
	static boolean canonicalStoredDomain(NativeLmdbQuerySource source) {
		while (source instanceof SyntheticValueSource synthetic) {
			source = synthetic.delegate;
		}
		return source.hasCanonicalIds();
	}

	static boolean allowsReorderedGrouping(NativeGroupIteration iteration) {
		for (AggregateSpec aggregate : iteration.aggregates) {
			if (!aggregate.reducer.canReorderInput()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Any HASH channel makes membership unbounded, which rules out streaming.
	 */
	static boolean boundedMembership(AggregateDistinctChannels channels) {
		for (NativeDistinctChannelMode mode : channels.modes) {
			if (mode == NativeDistinctChannelMode.HASH) {
				return false;
			}
		}
		return true;
	}

	private NativeResultRow nextStreaming() throws Exception {
		if (inputDone) {
			return null;
		}
		while (pendingInput || row.advance(input)) {
			LmdbNativeProbeDeadline.poll(++probeTicks);
			cancellation().check();
			pendingInput = false;
			// On a key change the finished group is returned and pendingInput keeps the current
			// row, so the next call reuses it without advancing and it starts the new group.
			if (currentKey != null && !iteration.sameKey(currentKey, row, iteration.groupSlots)) {
				NativeResultRow result = finishCurrentGroup();
				pendingInput = true;
				return result;
			}
			if (currentKey == null) {
				currentKey = iteration.groupKey(row);
				currentState = AggState.bounded(iteration.aggregates, 0, iteration.aggContext,
						channels, cancellation(),
						row.memoryScope.ledger(LmdbNativeHashJoin.queryMemory()));
			}
			currentState.add(row, input instanceof FactorizedRowCursor factorized
					? factorized.multiplicity() : 1L);
		}
		cancellation().check();
		inputDone = true;
		// Empty input yields no group at all rather than one empty group.
		if (currentKey == null) {
			return null;
		}
		return finishCurrentGroup();
	}

	/**
	 * The key and state fields are cleared before rendering, so cleanup cannot close the state a
	 * second time; the state is always closed externally here.
	 */
	private NativeResultRow finishCurrentGroup() {
		AggState state = currentState;
		GroupKey key = currentKey;
		currentState = null;
		currentKey = null;
		Throwable failure = null;
		try (NativeExecutionPhaseEvent.Span render = NativeExecutionPhaseEvent.start("render", cancellation())) {
			NativeResultRow result = iteration.toPhysicalRow(key, state, true);
			retainCurrentResult(result);
			cancellation().check();
			render.complete();
			return result;
		} catch (RuntimeException | Error t) {
			failure = t;
			throw t;
		} finally {
			Throwable closed = closeResource(state::closeExternal, failure);
			// A failure from closing the state is thrown only when it is not the rendering failure
			// already propagating.
			if (closed != failure) {
				NativeContextClosingIteration.throwFailure(closed);
			}
		}
	}

	private void retainCurrentResult(NativeResultRow result) {
		// Estimate of 128 bytes plus 64 per column, plus owned bytes of each bound RDF term. E.g.
		// 2 columns with no bound terms reserve 256 bytes.
		long bytes = 128L + 64L * result.schema().size();
		for (int index = 0; index < result.schema().size(); index++) {
			cancellation().poll(index);
			NativeResultCell cell = result.cell(index);
			if (cell.state() == NativeResultCell.State.BOUND
					&& cell.kind() == NativeResultCell.Kind.RDF_TERM) {
				long owned = AggContext.ownedValueBytes(cell.value());
				// A negative owned size falls back to the runtime value table's retained size.
				bytes = Math.addExact(bytes, owned < 0L
						? NativeRuntimeValueTable.retainedValueBytes(cell.value(), 0) : owned);
			}
		}
		if (resultMemory == null) {
			resultMemory = KernelRuntime.AggregateMemory.forLedger(
					row.memoryScope.ledger(LmdbNativeHashJoin.queryMemory()));
		}
		resultMemory.reserve(bytes);
		// Recorded so the next call to next() releases exactly this amount.
		resultBytes = bytes;
	}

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
			// If an advance is running, cleanup is left to it; next() sees closeRequested when it
			// finishes.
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
	 * Closes everything in a fixed order, carrying the first failure while still closing the rest.
	 * Completion steps run only when the cursor finished without failure.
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
				// The runtime plan is completed only after full exhaustion, not on early close.
				row.completeRuntimePlan();
			}
			failure = closeResource(row::closeDecodedInputs, failure);
		}
		if (inputPhases != null && completed && failure == null) {
			inputPhases.complete();
		}
		failure = closeResource(inputPhases, failure);
		// A last cancellation check after clean completion surfaces a cancellation that arrived
		// during cleanup.
		if (completed && failure == null) {
			try {
				cancellation().check();
			} catch (Throwable t) {
				failure = t;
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
	 * Reports the selected alternative as exhausted or failed, then closes it. Elapsed time
	 * against predicted work is fed to cost calibration only after clean completion.
	 */
	private Throwable finishSelection(Throwable failure) {
		if (selection != null) {
			if (completed && failure == null) {
				selection.selected().exhausted();
			} else if (failure != null) {
				selection.selected().failed(failure);
			}
			failure = closeResource(selection.selected(), failure);
			if (completed && failure == null) {
				LmdbNativeCostCalibration.record(selection.tag(),
						selection.predictedWork(), System.nanoTime() - selection.startedNanos());
			}
			selection = null;
		}
		return failure;
	}
}
