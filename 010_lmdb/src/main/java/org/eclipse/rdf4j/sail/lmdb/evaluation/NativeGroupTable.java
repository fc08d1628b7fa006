/*
 * Accumulates grouped aggregate state for incoming rows and renders one result per group. The
 * factories choose a Mode from the group slot count and the aggregate kinds, and also decide
 * whether rows may go to a bounded count store or a typed group store instead of in-memory
 * AggState structures. Those stores are created on the first row through prepareTyped and
 * prepareBounded. Once initializeUnbounded builds the in-memory structures, the other two paths
 * are switched off, and it refuses to run after either store exists. Results are drained once
 * through physicalResults or results, peers built by createParallel combine with mergeFrom, and
 * close releases the stores.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntUnaryOperator;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.sail.lmdb.LmdbQueryMemoryManager;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

/**
 * Dispatcher among grouping table strategies. The strategy and {@code channels} are fixed at construction; bounded
 * and typed stores are set up lazily on the first row.
 */
@Experimental
final class NativeGroupTable implements AutoCloseable {

	/**
	 * ZERO keeps one AggState, SINGLE_SLOT maps one long key to states, TUPLE_COUNTS keeps only
	 * plain counts per tuple, and TUPLE_STATES keeps one AggState per tuple.
	 */
	enum Mode {
		ZERO, SINGLE_SLOT, TUPLE_COUNTS, TUPLE_STATES
	}

	final int[] groupSlots;
	final AggregateSpec[] aggregates;
	final AggContext ctx;
	final AggregateDistinctChannels channels;
	final Mode mode;

	/**
	 * When set, primitiveCountRows and primitiveTupleRows count rows taken by the tuple modes;
	 * they are reported once by commitRowMetrics.
	 */
	final boolean rowMetrics;
	long primitiveCountRows;
	long primitiveTupleRows;

	boolean factorizedTailUsed;
	LmdbNativeAttemptMetrics workerMetrics;
	boolean rowMetricsCommitted;

	/** The single group of a zero-slot grouping; an empty input still yields one group. */
	AggState single;
	/**
	 * Tells the renderer whether the zero-slot group received any contribution, since that group
	 * is emitted even for empty input.
	 */
	boolean sawRow;

	/**
	 * Set only by initializeUnbounded in SINGLE_SLOT mode.
	 */
	LongAggStateMap longGroups;

	PrimitiveTupleTable tuples;
	/**
	 * Flat row-major counts: the count of aggregate i for tuple group g sits at g *
	 * aggregates.length + i.
	 */
	long[] tupleCounts;
	/**
	 * Indexed by the group number that tuples.findOrInsert returns; slots stay null until a
	 * group's first contribution.
	 */
	AggState[] tupleStates;
	/**
	 * Fresh state kept across factorized calls whose tail contributed nothing, so an unused group
	 * neither enters the table nor forces a new allocation.
	 */
	AggState spareGroupState;

	/**
	 * Cleared when initializeUnbounded runs, so later rows never switch to the bounded store.
	 */
	private boolean boundedAllowed;
	/**
	 * Makes the key-authority check in prepareBounded run only on the first row; if that check
	 * fails, boundedCounts stays null for good.
	 */
	private boolean boundedChecked;
	private boolean unboundedReady;
	/**
	 * Set after results drains a bounded or typed store; checkOpen then rejects every later call.
	 */
	private boolean boundedConsumed;
	private boolean closed;
	private NativeCountGroupStore boundedCounts;
	private LmdbQueryMemoryManager.QueryLedger countLedger;
	private boolean typedAllowed;
	private NativeTypedGroupStore typedGroups;
	/**
	 * Scratch buffers reused on every bounded add to pass group keys and aggregate inputs without
	 * allocating per row.
	 */
	private long[] boundedKeys;
	private long[] boundedInputs;

	private NativeGroupTable(int[] groupSlots, AggregateSpec[] aggregates, AggContext ctx,
			AggregateDistinctChannels channels, Mode mode, boolean rowMetrics) {
		this(groupSlots, aggregates, ctx, channels, mode, rowMetrics, false);
	}

	private NativeGroupTable(int[] groupSlots, AggregateSpec[] aggregates, AggContext ctx,
			AggregateDistinctChannels channels, Mode mode, boolean rowMetrics, boolean boundedAllowed) {
		this.groupSlots = groupSlots;
		this.aggregates = aggregates;
		this.ctx = ctx;
		this.channels = channels;
		this.mode = mode;
		this.rowMetrics = rowMetrics;
		this.boundedAllowed = boundedAllowed;
		// Without a bounded or typed path the in-memory structures are built at once; otherwise
		// they wait so the first row can still go to a bounded store.
		if (!boundedAllowed) {
			initializeUnbounded();
		}
	}

	private void initializeUnbounded() {
		// Throws on a closed or drained table, so late callers fail here rather than rebuilding
		// state.
		checkOpen();
		if (boundedCounts != null || typedGroups != null) {
			throw new IllegalStateException("Cannot expose AggState after bounded input");
		}
		if (unboundedReady) {
			return;
		}
		// Turning both flags off keeps later rows from reaching the bounded or typed stores and
		// splitting groups across two representations.
		boundedAllowed = false;
		typedAllowed = false;
		unboundedReady = true;
		switch (mode) {
		// The single group gets a larger initial size (1 << 16) than per-group states, which
		// newGroupState creates with 16.
		case ZERO -> single = new AggState(aggregates, 1 << 16, ctx, channels);
		case SINGLE_SLOT -> longGroups = new LongAggStateMap();
		case TUPLE_COUNTS -> {
			// A canonical-key function is passed only when the term authority is a
			// NativeGeneratedKeyAuthority; otherwise null is passed.
			tuples = new PrimitiveTupleTable(groupSlots.length, 256, rowMetrics, IntUnaryOperator.identity(),
					ctx.termAuthority instanceof NativeGeneratedKeyAuthority
							? ctx.termAuthority::canonicalTermKey
							: null);
			// Starts with room for 16 groups when there are at least one aggregate, with a floor
			// of 16 longs; for example, 3 aggregates give 48 longs.
			tupleCounts = new long[Math.max(16, aggregates.length * 16)];
		}
		case TUPLE_STATES -> {
			tuples = new PrimitiveTupleTable(groupSlots.length, 256, rowMetrics, IntUnaryOperator.identity(),
					ctx.termAuthority instanceof NativeGeneratedKeyAuthority
							? ctx.termAuthority::canonicalTermKey
							: null);
			tupleStates = new AggState[16];
		}
		}
	}

	static NativeGroupTable create(int[] groupSlots, AggregateSpec[] aggregates, AggContext ctx,
			AggregateDistinctChannels channels, boolean allowCountFastPath, boolean rowMetrics) {
		Mode mode;
		// Single-slot keys use LongAggStateMap only when the term authority is not a
		// NativeGeneratedKeyAuthority; with that authority a single slot falls through to the
		// tuple modes.
		if (groupSlots.length == 0) {
			mode = Mode.ZERO;
		} else if (groupSlots.length == 1 && !(ctx.termAuthority instanceof NativeGeneratedKeyAuthority)) {
			mode = Mode.SINGLE_SLOT;
		} else {
			mode = allowCountFastPath && pureCounts(aggregates) ? Mode.TUPLE_COUNTS : Mode.TUPLE_STATES;
		}
		// The bounded count store needs the fast-path flag, only COUNT aggregates, no full-row
		// distinct and no MONOTONIC distinct channel. With zero group slots it also needs at least
		// one distinct aggregate.
		var bounded = allowCountFastPath && NativeCountGroupStore.enabled()
				&& AggregateSpec.allCounts(aggregates)
				&& !AggregateSpec.anyFullRowDistinct(aggregates)
				&& !hasMonotonicDistinct(channels)
				&& (groupSlots.length > 0
				|| java.util.Arrays.stream(aggregates)
						.anyMatch(a -> a.distinct));
		var typed = usesTypedEvents(groupSlots, aggregates);
		var boundedOrTyped = bounded || typed;
		// Passing bounded || typed postpones in-memory setup; the two flags are then set exactly,
		// so a typed-only table starts with boundedAllowed false but is still built lazily.
		var table = new NativeGroupTable(groupSlots, aggregates, ctx, channels, mode, rowMetrics, boundedOrTyped);
		table.boundedAllowed = bounded;
		table.typedAllowed = typed;
		return table;
	}

	/**
	 * True when the typed store supports the aggregates and they are not a plain all-count set
	 * without full-row distinct. It also requires group slots or, with none, a distinct aggregate
	 * or a GROUP_CONCAT whose full value is demanded.
	 */
	static boolean usesTypedEvents(int[] groupSlots, AggregateSpec[] aggregates) {
		return NativeCountGroupStore.enabled() && NativeTypedGroupStore.supports(aggregates)
				&& (!AggregateSpec.allCounts(aggregates)
						|| AggregateSpec.anyFullRowDistinct(aggregates))
				&& (groupSlots.length > 0 || java.util.Arrays.stream(aggregates)
						.anyMatch(a -> a.distinct || a.kind == AggKind.GROUP_CONCAT
								&& a.resultDemand == NativeAggregateResultDemand.FULL_VALUE));
	}

	static NativeGroupTable boundedPrefix(int[] groups, AggregateSpec[] aggregates, AggContext context, RowState row) {
		if (!NativeTypedGroupStore.supports(aggregates)) {
			throw new IllegalArgumentException("Ordered prefix has no bounded reducer encoding");
		}
		// Canonical count keys need at most 64 group slots and 64 aggregates, only counts without
		// full-row distinct, and a row key authority that supports canonical term keys.
		var canonicalKeys = groups.length <= Long.SIZE
				&& aggregates.length <= Long.SIZE
				&& AggregateSpec.allCounts(aggregates)
				&& !AggregateSpec.anyFullRowDistinct(aggregates)
				&& row.keyAuthority() != null
				&& row.keyAuthority().supportsCanonicalTermKeys();
		// Built lazily with hash distinct channels; exactly one of the bounded or typed paths is
		// then enabled, so this table never gets in-memory state through add.
		var table = new NativeGroupTable(groups, aggregates, context, AggregateDistinctChannels.allHash(aggregates),
				Mode.TUPLE_STATES, false, true);
		table.boundedAllowed = canonicalKeys;
		table.typedAllowed = !canonicalKeys;
		return table;
	}

	static NativeGroupTable createParallel(int[] groups, AggregateSpec[] aggregates, AggContext context,
			AggregateDistinctChannels channels) {
		return createParallel(groups, aggregates, context, channels, false);
	}

	static NativeGroupTable createParallel(int[] groups, AggregateSpec[] aggregates, AggContext context,
			AggregateDistinctChannels channels, boolean rowMetrics) {
		var table = create(groups, aggregates, context, channels, true, rowMetrics);
		// Peer tables must stay in memory, because mergeFrom rejects bounded and typed stores, so
		// they are initialized here before any row arrives.
		table.boundedAllowed = false;
		table.initializeUnbounded();
		return table;
	}

	/** Single-slot table for tail-grouped aggregation; it has no group slot array. */
	static NativeGroupTable tailGrouped(AggregateSpec[] aggregates, AggContext ctx,
			AggregateDistinctChannels channels) {
		// groupSlots is null here, and boundedAllowed is false, so the constructor builds
		// LongAggStateMap at once; longGroups() is the way in, since the add paths read
		// groupSlots[0].
		return new NativeGroupTable(null, aggregates, ctx, channels, Mode.SINGLE_SLOT, false);
	}

	private static boolean hasMonotonicDistinct(AggregateDistinctChannels channels) {
		for (var mode : channels.modes) {
			if (mode == NativeDistinctChannelMode.MONOTONIC) {
				return true;
			}
		}
		return false;
	}

	static boolean pureCounts(AggregateSpec[] aggregates) {
		for (var aggregate : aggregates) {
			// A DISTINCT count is not a pure count, because it needs membership state rather than
			// a bare tally.
			if (aggregate.kind != AggKind.COUNT || aggregate.distinct) {
				return false;
			}
		}
		return true;
	}

	String strategyName() {
		return switch (mode) {
		case ZERO -> "aggState";
		case SINGLE_SLOT -> "singleSlotGroups";
		case TUPLE_COUNTS, TUPLE_STATES -> "primitiveTupleGroups";
		};
	}

	/**
	 * Forces in-memory setup, so it throws if a bounded or typed store already took rows.
	 */
	LongAggStateMap longGroups() {
		initializeUnbounded();
		return longGroups;
	}

	/** Weighted variant of {@link #add(RowState)}; grouping semantics are identical. */
	void add(RowState row, long weight) {
		if (weight < 0) {
			throw new IllegalArgumentException("Negative aggregate multiplicity");
		}
		if (weight == 0) {
			return;
		}
		// After the negative and zero checks this branch is weight 1, which uses the unweighted
		// add.
		if (weight <= 1) {
			add(row);
			return;
		}
		if (addBounded(row, weight)) {
			return;
		}
		initializeUnbounded();
		switch (mode) {
		case ZERO -> {
			sawRow = true;
			single.add(row, weight);
		}
		case SINGLE_SLOT -> {
			long key = groupValue(row.slots[groupSlots[0]]);
			var state = longGroups.get(key);
			if (state == null) {
				state = newGroupState();
				longGroups.put(key, state);
			}
			state.add(row, weight);
		}
		case TUPLE_COUNTS -> {
			int group = tuples.findOrInsert(row.slots, groupSlots, true);
			int required = (group + 1) * aggregates.length;
			if (required > tupleCounts.length) {
				// Grows to at least the needed length, doubling when that is larger; with 2
				// aggregates and 32 longs, group 16 needs 34 and the array grows to 64.
				tupleCounts = Arrays.copyOf(tupleCounts, Math.max(required, tupleCounts.length << 1));
			}
			int offset = group * aggregates.length;
			for (int i = 0; i < aggregates.length; i++) {
				if (aggregates[i].hasInput(row)) {
					// addCounts combines the existing count with the weight, instead of the plain
					// ++ that add(RowState) uses.
					tupleCounts[offset + i] = FactorizedTail.addCounts(tupleCounts[offset + i], weight);
				}
			}
			if (rowMetrics) {
				primitiveCountRows++;
			}
		}
		case TUPLE_STATES -> {
			int group = tuples.findOrInsert(row.slots, groupSlots, true);
			if (group >= tupleStates.length) {
				// A single doubling covers only a group index just past the end; addProjected
				// instead grows to at least group + 1.
				tupleStates = Arrays.copyOf(tupleStates, tupleStates.length << 1);
			}
			var state = tupleStates[group];
			if (state == null) {
				state = newGroupState();
				tupleStates[group] = state;
			}
			state.add(row, weight);
			if (rowMetrics) {
				primitiveTupleRows++;
			}
		}
		}
	}

	void add(RowState row) {
		// Typed and bounded stores are tried first with weight 1; the in-memory structures are
		// touched only when both decline.
		if (addBounded(row, 1)) {
			return;
		}
		initializeUnbounded();
		switch (mode) {
		case ZERO -> {
			sawRow = true;
			single.add(row);
		}
		case SINGLE_SLOT -> {
			long key = groupValue(row.slots[groupSlots[0]]);
			var state = longGroups.get(key);
			if (state == null) {
				state = newGroupState();
				longGroups.put(key, state);
			}
			state.add(row);
		}
		case TUPLE_COUNTS -> {
			int group = tuples.findOrInsert(row.slots, groupSlots, true);
			int required = (group + 1) * aggregates.length;
			if (required > tupleCounts.length) {
				tupleCounts = Arrays.copyOf(tupleCounts, Math.max(required, tupleCounts.length << 1));
			}
			int offset = group * aggregates.length;
			for (int i = 0; i < aggregates.length; i++) {
				if (aggregates[i].hasInput(row)) {
					tupleCounts[offset + i]++;
				}
			}
			if (rowMetrics) {
				primitiveCountRows++;
			}
		}
		case TUPLE_STATES -> {
			int group = tuples.findOrInsert(row.slots, groupSlots, true);
			if (group >= tupleStates.length) {
				tupleStates = Arrays.copyOf(tupleStates, tupleStates.length << 1);
			}
			var state = tupleStates[group];
			if (state == null) {
				state = newGroupState();
				tupleStates[group] = state;
			}
			state.add(row);
			if (rowMetrics) {
				primitiveTupleRows++;
			}
		}
		}
	}

	/**
	 * Folds a factorized tail into the group of the row. A new group is only kept when the tail contributed to it;
	 * otherwise its state is reused as the spare for the next fresh group.
	 */
	void aggregateFactorized(RowState row, FactorizedTail tail) throws IOException {
		// With typed grouping the tail feeds this table directly through aggregateInto, after the
		// typed store exists.
		if (typedAllowed) {
			prepareTyped(row);
			tail.aggregateInto(row, this);
			return;
		}
		if (boundedCounts != null) {
			throw new IllegalStateException("Cannot mix an owned factor tail with bounded direct-add groups");
		}
		initializeUnbounded();
		switch (mode) {
		// sawRow is set only if the tail actually contributed to the single group.
		case ZERO -> sawRow |= tail.aggregate(row, single);
		case SINGLE_SLOT -> {
			long key = groupValue(row.slots[groupSlots[0]]);
			var state = longGroups.get(key);
			// A missing key borrows the spare state; the key is inserted, and the spare handed
			// over, only when the tail reports a contribution.
			boolean fresh = state == null;
			if (fresh) {
				if (spareGroupState == null) {
					spareGroupState = newGroupState();
				}
				state = spareGroupState;
			}
			if (tail.aggregate(row, state) && fresh) {
				longGroups.put(key, state);
				spareGroupState = null;
			}
		}
		// Counts-only tuples have no AggState for a tail to fold into.
		case TUPLE_COUNTS -> throw new IllegalStateException("factorized aggregation over a counts-only table");
		case TUPLE_STATES -> {
			// find does not insert, so a row whose tail adds nothing leaves no empty group behind.
			int group = tuples.find(row.slots, groupSlots, true);
			AggState state;
			if (group < 0) {
				if (spareGroupState == null) {
					spareGroupState = newGroupState();
				}
				state = spareGroupState;
			} else {
				state = tupleStates[group];
			}
			if (tail.aggregate(row, state) && group < 0) {
				// Inserted only now, and the group array grown if needed, after the tail proved it
				// contributed.
				group = tuples.findOrInsert(row.slots, groupSlots, true);
				if (group >= tupleStates.length) {
					tupleStates = Arrays.copyOf(tupleStates, tupleStates.length << 1);
				}
				tupleStates[group] = state;
				spareGroupState = null;
			}
			if (rowMetrics) {
				primitiveTupleRows++;
			}
		}
		}
	}

	/** Adds a structurally proved count contribution; only valid with typed grouping. */
	void addProvedCount(RowState row, int index, long weight, int[] selected) {
		// prepareTyped also creates the typed store on first use, so this may be the call that
		// opens it.
		if (!prepareTyped(row)) {
			throw new IllegalStateException("Structural count contribution requires bounded typed grouping");
		}
		typedGroups.addCountContribution(row, index, weight, selected);
	}

	boolean observesFactorWeight(int index, long id) {
		// Until a typed store exists, the decision comes from the aggregate spec and context
		// alone.
		return typedGroups == null
				? AggState.observesWeight(aggregates[index], ctx, id)
				: typedGroups.observesWeight(index, id);
	}

	/** Maps the unbound id {@code 0} to the group key {@code -1}. */
	private static long groupValue(long id) {
		// For example, an unbound slot with id 0 groups under key -1, while id 7 stays 7.
		return id == 0L ? -1L : id;
	}

	void addProjected(RowState row, long weight, int[] indices, int[] membershipChannels) {
		if (weight <= 0) {
			throw new IllegalArgumentException("Nonpositive marginal contribution");
		}
		// Typed store first, then the bounded store, then in-memory state, in the same priority as
		// addBounded.
		if (prepareTyped(row)) {
			typedGroups.add(row, weight, indices);
			return;
		}
		if (prepareBounded(row)) {
			for (int i = 0; i < groupSlots.length; i++) {
				boundedKeys[i] = groupValue(row.slots[groupSlots[i]]);
			}
			if (indices.length == 0) {
				// No aggregate selected: record the group key alone.
				boundedCounts.addChannel(boundedKeys, -1, -1, 1);
			}
			for (int i : indices) {
				var spec = aggregates[i];
				// An input without a value is passed as -1. A distinct aggregate always gets
				// weight 1, since repeats of a value should not raise its membership count.
				boundedCounts.addChannel(boundedKeys, i, spec.hasInput(row) ? spec.value(row) : -1,
						spec.distinct ? 1 : weight);
			}
			return;
		}
		initializeUnbounded();
		switch (mode) {
		case ZERO -> {
			sawRow = true;
			single.addProjected(row, weight, indices, membershipChannels);
		}
		case SINGLE_SLOT -> {
			long key = groupValue(row.slots[groupSlots[0]]);
			var state = longGroups.get(key);
			if (state == null) {
				state = newGroupState();
				longGroups.put(key, state);
			}
			state.addProjected(row, weight, indices, membershipChannels);
		}
		case TUPLE_COUNTS -> {
			int group = tuples.findOrInsert(row.slots, groupSlots, true);
			// multiplyExact throws on int overflow instead of wrapping into a negative size.
			int required = Math.multiplyExact(group + 1, aggregates.length);
			if (required > tupleCounts.length) {
				tupleCounts = Arrays.copyOf(tupleCounts, Math.max(required, tupleCounts.length << 1));
			}
			int offset = group * aggregates.length;
			// Only the selected aggregate indices are counted; the rest of the group's counts stay
			// unchanged.
			for (int i : indices) {
				if (aggregates[i].hasInput(row)) {
					tupleCounts[offset + i] = FactorizedTail.addCounts(tupleCounts[offset + i], weight);
				}
			}
		}
		case TUPLE_STATES -> {
			int group = tuples.findOrInsert(row.slots, groupSlots, true);
			if (group >= tupleStates.length) {
				tupleStates = Arrays.copyOf(tupleStates, Math.max(group + 1, tupleStates.length << 1));
			}
			var state = tupleStates[group];
			if (state == null) {
				state = newGroupState();
				tupleStates[group] = state;
			}
			state.addProjected(row, weight, indices, membershipChannels);
		}
		}
	}

	private boolean prepareBounded(RowState row) {
		checkOpen();
		if (!boundedAllowed) {
			return false;
		}
		// The key authority of the first row decides for the whole table; without canonical term
		// keys every row falls back to in-memory state.
		if (!boundedChecked) {
			boundedChecked = true;
			var authority = row.keyAuthority();
			if (authority == null || !authority.supportsCanonicalTermKeys()) {
				return false;
			}
			var distinct = new boolean[aggregates.length];
			for (int i = 0; i < distinct.length; i++) {
				distinct[i] = aggregates[i].distinct;
			}
			// The count store charges its memory to a query ledger taken from the row's memory
			// scope; the same ledger is reused when results are copied out.
			countLedger = row.memoryScope.ledger(LmdbNativeHashJoin.queryMemory());
			boundedCounts = new NativeCountGroupStore(groupSlots.length, distinct,
					authority::canonicalTermKey,
					LmdbNativeProbeDeadline
							.currentKernelCancellation(row.cancellation, null), countLedger);
			boundedKeys = new long[groupSlots.length];
			boundedInputs = new long[aggregates.length];
		}
		// False when the first-row check failed, which sends the caller to initializeUnbounded.
		return boundedCounts != null;
	}

	private boolean addBounded(RowState row, long weight) {
		if (prepareTyped(row)) {
			typedGroups.add(row, weight);
			return true;
		}
		if (!prepareBounded(row)) {
			return false;
		}
		for (int i = 0; i < groupSlots.length; i++) {
			boundedKeys[i] = groupValue(row.slots[groupSlots[i]]);
		}
		for (int i = 0; i < aggregates.length; i++) {
			// -1 marks a row with no input for that aggregate.
			boundedInputs[i] = aggregates[i].hasInput(row) ? aggregates[i].value(row) : -1;
		}
		// One key and one non-distinct aggregate use the store's single-count entry point; every
		// other shape goes through the array form.
		if (groupSlots.length == 1 && aggregates.length == 1 && !aggregates[0].distinct) {
			boundedCounts.addSingleCount(boundedKeys[0], boundedInputs[0], weight);
		} else {
			boundedCounts.add(boundedKeys, boundedInputs, weight);
		}
		if (rowMetrics) {
			if (mode == Mode.TUPLE_COUNTS) {
				primitiveCountRows++;
			} else if (mode == Mode.TUPLE_STATES) {
				primitiveTupleRows++;
			}
		}
		return true;
	}

	private boolean prepareTyped(RowState row) {
		checkOpen();
		if (!typedAllowed) {
			return false;
		}
		if (typedGroups == null) {
			typedGroups = new NativeTypedGroupStore(groupSlots, aggregates, ctx, row);
		}
		return true;
	}

	private void checkOpen() {
		// A drained bounded table cannot be reused, because its store has already been streamed
		// out.
		if (closed || boundedConsumed) {
			throw new IllegalStateException("Grouping table is closed or already drained");
		}
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		// Fields are cleared before closing so a second close, or a failure during close, never
		// closes a store twice.
		var store = boundedCounts;
		boundedCounts = null;
		var typed = typedGroups;
		typedGroups = null;
		// Both stores are closed even if the first fails; the first failure is carried along and
		// rethrown at the end.
		Throwable failure = KernelRuntime.closeResource(store, null);
		failure = KernelRuntime.closeResource(typed, failure);
		if (failure != null) {
			NativeContextClosingIteration.throwFailure(failure);
		}
	}

	/** Folds an identically shaped peer table into this one. */
	void mergeFrom(NativeGroupTable other) {
		mergeFrom(other, ctx.cancellation);
	}

	void mergeFrom(NativeGroupTable other, NativeCancellationToken cancellation) {
		try (var phase = NativeExecutionPhaseEvent.start("merge", cancellation)) {
			mergeFromUnmeasured(other, cancellation);
			// Checked again after the merge so a cancellation during the last stretch is still
			// reported.
			cancellation.check();
			LmdbNativeProbeDeadline.poll(0);
			phase.complete();
		}
	}

	private void mergeFromUnmeasured(NativeGroupTable other, NativeCancellationToken cancellation) {
		cancellation.check();
		LmdbNativeProbeDeadline.poll(0);
		if (boundedCounts != null || other.boundedCounts != null
				|| typedGroups != null || other.typedGroups != null) {
			throw new IllegalStateException("Bounded groups must merge through their record stream, not AggState");
		}
		// Both sides are forced into memory; either call throws if its table already took bounded
		// or typed rows.
		initializeUnbounded();
		other.initializeUnbounded();
		if (rowMetrics) {
			primitiveCountRows += other.primitiveCountRows;
			primitiveTupleRows += other.primitiveTupleRows;
			if (tuples != null) {
				tuples.mergeMetricsFrom(other.tuples);
			}
		}
		switch (mode) {
		case ZERO -> {
			single.mergeFrom(other.single, cancellation);
			sawRow |= other.sawRow;
		}
		case SINGLE_SLOT -> {
			// Walks the peer's raw key and value arrays, skipping empty slots, and adopts the
			// peer's state objects by reference when the key is new here.
			for (int i = 0; i < other.longGroups.values.length; i++) {
				cancellation.poll(i);
				LmdbNativeProbeDeadline.poll(i);
				if (other.longGroups.values[i] == null) {
					continue;
				}
				var existing = longGroups.get(other.longGroups.keys[i]);
				if (existing == null) {
					longGroups.put(other.longGroups.keys[i], other.longGroups.values[i]);
				} else {
					existing.mergeFrom(other.longGroups.values[i], cancellation);
				}
			}
		}
		case TUPLE_COUNTS -> {
			var scratch = new long[groupSlots.length];
			// The peer key is copied into scratch and looked up with identity slots, so
			// findOrInsert reads scratch[0..width) as the tuple.
			int[] identity = identitySlots(groupSlots.length);
			for (int otherGroup = 0; otherGroup < other.tuples.size; otherGroup++) {
				cancellation.poll(otherGroup);
				LmdbNativeProbeDeadline.poll(otherGroup);
				for (int i = 0; i < scratch.length; i++) {
					scratch[i] = other.tuples.key(otherGroup, i);
				}
				int group = tuples.findOrInsert(scratch, identity, false);
				int required = (group + 1) * aggregates.length;
				if (required > tupleCounts.length) {
					tupleCounts = Arrays.copyOf(tupleCounts, Math.max(required, tupleCounts.length << 1));
				}
				int offset = group * aggregates.length;
				int otherOffset = otherGroup * aggregates.length;
				for (int i = 0; i < aggregates.length; i++) {
					// Merged counts combine through addCounts, the same way weighted rows are
					// combined.
					tupleCounts[offset + i] = FactorizedTail
							.addCounts(tupleCounts[offset + i], other.tupleCounts[otherOffset + i]);
				}
			}
		}
		case TUPLE_STATES -> {
			var scratch = new long[groupSlots.length];
			int[] identity = identitySlots(groupSlots.length);
			for (int otherGroup = 0; otherGroup < other.tuples.size; otherGroup++) {
				cancellation.poll(otherGroup);
				LmdbNativeProbeDeadline.poll(otherGroup);
				for (int i = 0; i < scratch.length; i++) {
					scratch[i] = other.tuples.key(otherGroup, i);
				}
				int group = tuples.findOrInsert(scratch, identity, false);
				if (group >= tupleStates.length) {
					tupleStates = Arrays.copyOf(tupleStates, tupleStates.length << 1);
				}
				if (tupleStates[group] == null) {
					// Groups this table lacks take the peer's AggState object itself; shared
					// groups merge into this table's state.
					tupleStates[group] = other.tupleStates[otherGroup];
				} else {
					tupleStates[group].mergeFrom(other.tupleStates[otherGroup], cancellation);
				}
			}
		}
		}
	}

	static int[] identitySlots(int width) {
		var slots = new int[width];
		for (int i = 0; i < width; i++) {
			slots[i] = i;
		}
		return slots;
	}

	NativeResultCursor physicalResults(NativeGroupIteration iteration) {
		iteration.cancellation.check();
		LmdbNativeProbeDeadline.poll(0);
		checkOpen();
		// The typed store renders its own cursor; a bounded store is finished before streaming its
		// records.
		if (typedGroups != null) {
			return typedGroups.cursor(iteration);
		}
		if (boundedCounts != null) {
			boundedCounts.finish();
		} else {
			initializeUnbounded();
		}
		return new NativeResultCursor() {
			private final NativeExecutionPhaseEvent.Coalesced render =
					NativeExecutionPhaseEvent.coalesced("render", iteration.cancellation);
			private int position;
			private boolean exhausted;
			// Bounded records arrive as group keys followed by one count per aggregate, so the
			// buffer holds both.
			private final long[] countRow = boundedCounts == null
					? null
					: new long[groupSlots.length + aggregates.length];

			@Override
			public NativeExecutionContext executionContext() {
				return ctx.source instanceof SyntheticValueSource synthetic
						? synthetic.executionContext()
						: null;
			}

			@Override
			public NativeCancellationToken cancellation() {
				return iteration.cancellation;
			}

			@Override
			public NativeResultRow next() {
				if (exhausted) {
					return null;
				}
				render.start();
				try {
					iteration.cancellation.check();
					LmdbNativeProbeDeadline.poll(0);
					var row = nextRow();
					iteration.cancellation.check();
					LmdbNativeProbeDeadline.poll(0);
					return row;
				} catch (Throwable failure) {
					NativeContextClosingIteration.throwFailure(KernelRuntime.closeResource(this, failure));
					throw new AssertionError("unreachable");
				}
			}

			private NativeResultRow nextRow() {
				if (countRow != null) {
					// Each bounded record becomes a fresh externally held membership state whose
					// counts are copied from the tail of the record.
					if (boundedCounts.next(countRow)) {
						var state = AggState.externalMembership(aggregates, ctx);
						System.arraycopy(countRow, groupSlots.length, state.counts, 0, aggregates.length);
						return iteration.toPhysicalRow(new GroupKey(Arrays.copyOf(countRow, groupSlots.length)), state,
								true);
					}
				} else {
					switch (mode) {
					case ZERO -> {
						// Yields exactly one row, even with no input; sawRow tells the renderer
						// whether any row arrived.
						if (position++ == 0) {
							return iteration.toPhysicalRow(null, single, sawRow);
						}
					}
					case SINGLE_SLOT -> {
						// position walks the map's raw value slots, skipping empty ones, so the
						// order follows the map's layout.
						while (position < longGroups.values.length) {
							int current = position++;
							iteration.cancellation.poll(current);
							LmdbNativeProbeDeadline.poll(current);
							if (longGroups.values[current] != null) {
								return iteration.toPhysicalRow(new GroupKey(new long[]{longGroups.keys[current]}),
										longGroups.values[current], true);
							}
						}
					}
					case TUPLE_COUNTS -> {
						if (position < tuples.size) {
							int current = position++;
							var state = AggState.externalMembership(aggregates, ctx);
							System.arraycopy(tupleCounts, current * aggregates.length, state.counts, 0,
									aggregates.length);
							return iteration.toPhysicalRow(tuples.groupKey(current), state, true);
						}
					}
					case TUPLE_STATES -> {
						if (position < tuples.size) {
							int current = position++;
							return iteration.toPhysicalRow(tuples.groupKey(current), tupleStates[current], true);
						}
					}
					}
				}
				// Running out of groups ends the render phase and closes the cursor, and through
				// it the table, so the cursor closes itself once drained.
				render.complete();
				close();
				return null;
			}

			@Override
			public void close() {
				if (!exhausted) {
					exhausted = true;
					try {
						// Closing the cursor releases the table's stores, so each physicalResults
						// cursor is the last use of its table.
						NativeGroupTable.this.close();
					} finally {
						render.close();
					}
				}
			}
		};
	}

	List<BindingSet> results(NativeGroupIteration it, LmdbNativeAttemptMetrics metrics) {
		try (var phase = NativeExecutionPhaseEvent.start("render", it.cancellation)) {
			var results = resultsUnmeasured(it, metrics);
			it.cancellation.check();
			LmdbNativeProbeDeadline.poll(0);
			phase.complete();
			return results;
		}
	}

	private List<BindingSet> resultsUnmeasured(NativeGroupIteration it, LmdbNativeAttemptMetrics metrics) {
		it.cancellation.check();
		LmdbNativeProbeDeadline.poll(0);
		checkOpen();
		if (typedGroups != null) {
			// Typed results are copied into a list charged to the typed store's ledger, then the
			// table is marked drained.
			var result = NativeReplayBindingList.copy(typedGroups.cursor(it), it, typedGroups.ledger());
			boundedConsumed = true;
			commitRowMetrics(metrics);
			return result;
		}
		// Bounded mode chosen but no row ever arrived: zero slots give one row of zero counts,
		// keyed groups give nothing.
		if (boundedAllowed && !boundedChecked && !unboundedReady) {
			return groupSlots.length == 0 ? List.of(it.toCountBindingSet(new long[aggregates.length]))
					: List.of();
		}
		if (boundedCounts != null) {
			var result = NativeReplayBindingList.copy(physicalResults(it), it, countLedger);
			boundedConsumed = true;
			commitRowMetrics(metrics);
			return result;
		}
		initializeUnbounded();
		if (mode == Mode.ZERO) {
			// The single group renders straight to a binding set without a cursor, and the table
			// stays open.
			return List.of(it.toBindingSet(null, single, sawRow));
		}
		commitRowMetrics(metrics);
		return NativeReplayBindingList.copy(physicalResults(it), it, it.resultLedger());
	}

	private void commitRowMetrics(LmdbNativeAttemptMetrics metrics) {
		// The flag makes sure the counters are reported only once, even if results runs again.
		if (rowMetrics && !rowMetricsCommitted) {
			rowMetricsCommitted = true;
			if (tuples != null) {
				tuples.commitMetrics();
			}
			metrics.recordPrimitiveCountGroupRows(primitiveCountRows);
			metrics.recordPrimitiveTupleGroupRows(primitiveTupleRows);
		}
	}

	AggState newGroupState() {
		// Per-group states start small (capacity 16); only the ZERO single group is sized larger.
		return new AggState(aggregates, 16, ctx, channels);
	}
}
