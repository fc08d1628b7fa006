/*
 * Groups rows by their encoded group slots and computes aggregates using up to three spilling
 * sorts. Each added row writes one marker row with tag 0, plus one row for each aggregate channel
 * that has input, into the membership sort. Finishing that sort drops repeated marker and distinct
 * rows, then feeds the survivors into the encounter sort, which is keyed by group and production
 * ordinal. The encounter pass folds rows into one AggState per group, applies an optional HAVING
 * on a count, and encodes each rendered row into an output sort. All adds must come before cursor,
 * which finishes the work and replays output rows with offset and limit.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.sail.lmdb.LmdbQueryMemoryManager;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

/**
 * Groups already-encoded LMDB ids and their explicit root/local offsets using spilling sorts. Distinct
 * traversal compares encoded rows bytewise; native encoded values become {@link Value}s only at reducer,
 * render, or ordering boundaries.
 */
final class NativeTypedGroupStore implements AutoCloseable {
	private static final int IO_BYTES = 512;
	private final int[] groups;
	private final AggregateSpec[] specs;
	private AggContext context;
	private final NativeCancellationToken cancellation;
	private final LmdbQueryMemoryManager.QueryLedger ledger;
	private final KernelRuntime.AggregateMemory memory;
	private final NativeExecutionContext values;
	private final NativeLmdbQuerySource source;
	private final NativeLmdbQuerySource backing;
	private final LmdbNativeKernelIr.Aggregate finalAggregate;
	private final int membershipWidth;
	private final int tagOffset;
	private final int membershipOffset;
	private final int ordinalOffset;
	private final int originalOffset;
	private final int valueOffset;
	private final int weightOffset;
	private final int width;
	private final long runBytes;
	private long[] scratch;
	private long[] read;
	private long[] previous;
	private NativeSpillSort membership;
	private NativeSpillSort encounter;
	private NativeSpillSort output;
	private NativeSortedRows input;
	private NativeSortedRows result;
	private NativeResultRow.Schema schema;
	private long nextOrdinal;
	private long resultCount;
	private int ticks;
	private boolean finished;
	private boolean closed;

	/**
	 * Returns false when any reducer uses an opaque spill encoding, since such state cannot be written to
	 * the spill space.
	 */
	static boolean supports(AggregateSpec[] specs) {
		for (AggregateSpec spec : specs) {
			if (spec.reducer.spillEncoding == NativeReducerCapabilities.SpillEncoding.OPAQUE) {
				return false;
			}
		}
		return true;
	}

	NativeTypedGroupStore(int[] groups, AggregateSpec[] specs, AggContext logical, RowState base) {
		this(groups, specs, logical, base, null);
	}

	NativeTypedGroupStore(int[] groups, AggregateSpec[] specs, AggContext logical, RowState base,
			LmdbNativeKernelIr.Aggregate finalAggregate) {
		this(groups, specs, logical, base, finalAggregate, logical.encounterOrderChanging);
	}

	NativeTypedGroupStore(int[] groups, AggregateSpec[] specs, AggContext logical, RowState base,
			LmdbNativeKernelIr.Aggregate finalAggregate, boolean pooledEncounter) {
		this.groups = groups;
		this.specs = specs;
		this.finalAggregate = finalAggregate;
		source = logical.source;
		NativeLmdbQuerySource layer = source;
		while (layer instanceof SyntheticValueSource synthetic) {
			layer = synthetic.delegate;
		}
		backing = layer;
		cancellation = base.cancellation;
		ledger = base.memoryScope.ledger(LmdbNativeHashJoin.queryMemory());
		memory = KernelRuntime.AggregateMemory.forLedger(ledger);
		NativeExecutionContext inherited = source instanceof SyntheticValueSource syn
				? syn.executionContext()
				: null;
		values = inherited == null ? new NativeExecutionContext() : new NativeExecutionContext(inherited);
		// The membership area must be as wide as the widest multi-slot distinct channel, and at
		// least one column for single-expression channels.
		int localWidth = 1;
		for (AggregateSpec spec : specs) {
			if (spec.distinct && spec.rowSlots != null) {
				localWidth = Math.max(localWidth, spec.rowSlots.length);
			}
		}
		membershipWidth = localWidth;
		// Packed row layout is: canonical group ids, tag, membership columns, root and local
		// ordinal, original group ids, value, weight. For example, with two groups and
		// membershipWidth 1 the offsets are tag 2, membership 3, ordinal 4, original 6, value 8
		// and weight 9, giving a width of 10.
		tagOffset = groups.length;
		membershipOffset = tagOffset + 1;
		ordinalOffset = membershipOffset + membershipWidth;
		originalOffset = ordinalOffset + 2;
		valueOffset = originalOffset + groups.length;
		weightOffset = valueOffset + 1;
		width = weightOffset + 1;
		long localCeiling = NativeCountGroupStore.configuredMaxBytes();
		// A third of the configured ceiling goes to each sort's in-memory run, with a floor of
		// 4096 bytes. For example, a 3000-byte ceiling still yields 4096.
		runBytes = Math.max(4096L, localCeiling / 3L);
		try {
			long rowWidth = Math.max(width, 2L + 2L * (groups.length + specs.length + base.base.size()));
			long bound = 2L * (8704L + 16L * (8L * rowWidth + 256L)) + 4096L;
			// The fixed estimate plus two run budgets is reserved before any array is allocated.
			// addExact and multiplyExact throw ArithmeticException on overflow, and that exception
			// reaches fail like any other failure.
			memory.reserve(Math.addExact(bound, Math.multiplyExact(2L, runBytes)));
			scratch = new long[width];
			read = new long[width];
			previous = new long[width];
			context = new AggContext(source, logical.comparator.isStrict(), pooledEncounter, false,
					new KernelRuntime.MemoryAccount() {
				private long retained;

				@Override
				public boolean tryReserve(long algorithmBytes) {
					if (algorithmBytes > localCeiling - retained || !memory.tryReserve(algorithmBytes)) {
						return false;
					}
					retained += algorithmBytes;
					return true;
				}

				@Override
				public void release(long algorithmBytes) {
					memory.release(algorithmBytes);
					retained -= algorithmBytes;
				}
			});
			membership = sorter(width, this::compareMembership, runBytes);
			encounter = sorter(width, this::compareEncounter, runBytes);
		} catch (Throwable e) {
			// fail closes the partly built store, releasing the reservation and any sorter already
			// created, then rethrows.
			fail(e);
		}
	}

	/**
	 * Both width arguments get the same row width. The sorter spills once it exceeds memoryBytes
	 * and calls check while it works.
	 */
	private NativeSpillSort sorter(int payloadWidth, PackedRowComparator comparator, long memoryBytes) {
		return new NativeSpillSort(
				payloadWidth,
				payloadWidth,
				comparator,
				-1,
				LmdbNativeAttemptMetrics.direct(),
				memoryBytes,
				this::check,
				IO_BYTES);
	}

	/** Accumulates one ordered unit; the ordinal preserves production order inside every group. */
	void add(RowState row, long weight) {
		add(row, weight, null);
	}

	/** Accumulates only the selected aggregate channels; {@code null} selects all of them. */
	void add(RowState row, long weight, int[] relevantSlots) {
		// The ordinal is taken before it is incremented, so the first unit gets 0. addExact throws
		// rather than wrapping past Long.MAX_VALUE.
		long ordinal = nextOrdinal;
		nextOrdinal = Math.addExact(nextOrdinal, 1L);
		addOrdered(row, weight, relevantSlots, ordinal, 0L);
	}

	/** Accumulates an explicitly ordered root unit. */
	void addOrdered(RowState row, long weight, long rootOrdinal, long localOrdinal) {
		addOrdered(row, weight, null, rootOrdinal, localOrdinal);
	}

	/** Accumulates an explicitly ordered unit for the selected aggregate channels only. */
	void addOrderedProjected(RowState row, long weight, int[] relevantSlots, long rootOrdinal, long localOrdinal) {
		addOrdered(row, weight, relevantSlots, rootOrdinal, localOrdinal);
	}

	/**
	 * Adds a contribution to a plain (non-distinct) COUNT channel; the channel is recorded as observed
	 * without reading its input value.
	 */
	void addCountContribution(RowState row, int spec, long weight, int[] relevantSlots) {
		// Only plain COUNT may skip reading its input, because its value is never consulted; the
		// value column is written as -1.
		if (specs[spec].kind != AggKind.COUNT || specs[spec].distinct) {
			throw new IllegalArgumentException("Count contribution requires a plain COUNT channel");
		}
		long ordinal = nextOrdinal;
		nextOrdinal = Math.addExact(nextOrdinal, 1L);
		addOrdered(row, weight, relevantSlots, ordinal, 0L, spec);
	}

	/** Adds one observation for every selected channel. */
	private void addOrdered(
			RowState row,
			long weight,
			int[] relevantSlots,
			long rootOrdinal,
			long localOrdinal) {
		addOrdered(row, weight, relevantSlots, rootOrdinal, localOrdinal, -1);
	}

	private void addOrdered(
			RowState row,
			long weight,
			int[] relevantSlots,
			long rootOrdinal,
			long localOrdinal,
			int proofAdmittedSpec) {
		// A weight of zero or less is rejected, and so is any add after finish or close.
		if (closed || finished || weight <= 0L) {
			throw new IllegalStateException("Invalid reducer input or closed grouping store");
		}
		try {
			check();
			// Clearing the row leaves tag 0 in the first row, which becomes the group marker. It
			// also zeroes any membership columns that were not filled.
			Arrays.fill(scratch, 0L);
			for (int slot = 0; slot < groups.length; slot++) {
				// An unbound slot (0) becomes -1. The canonical id drives sorting and equality,
				// while the original id is kept for building the GroupKey.
				long bound = boundValue(row.slots[groups[slot]]);
				scratch[slot] = canonical(bound);
				scratch[originalOffset + slot] = bound;
			}
			scratch[ordinalOffset] = rootOrdinal;
			scratch[ordinalOffset + 1] = localOrdinal;
			// The marker row makes sure the group survives even when no channel has input, so a
			// COUNT over unbound values still yields a row with count 0.
			membership.add(scratch, rootOrdinal);
			int count = relevantSlots == null ? specs.length : relevantSlots.length;
			for (int slot = 0; slot < count; slot++) {
				poll();
				int index = relevantSlots == null ? slot : relevantSlots[slot];
				AggregateSpec spec = specs[index];
				// Channels whose input is unbound are skipped, except the one admitted by
				// addCountContribution.
				if (index != proofAdmittedSpec && !spec.hasInput(row)) {
					continue;
				}
				scratch[tagOffset] = index + 1L;
				// This reset is needed because a previous channel in the same unit may have filled
				// more membership columns.
				Arrays.fill(scratch, membershipOffset, ordinalOffset, 0L);
				// For distinct channels the canonical values go into the membership columns.
				// Repeated values then compare equal up to the ordinal and can be dropped in
				// finish.
				if (spec.distinct) {
					if (spec.rowSlots == null) {
						scratch[membershipOffset] = canonical(spec.value(row));
					} else {
						for (int local = 0; local < spec.rowSlots.length; local++) {
							scratch[membershipOffset + local] = canonical(boundValue(row.slots[spec.rowSlots[local]]));
						}
					}
				}
				scratch[valueOffset] = index == proofAdmittedSpec ? -1L : spec.value(row);
				// A distinct channel always counts as 1, so a row of weight 3 adds weight 1 for
				// that channel.
				scratch[weightOffset] = spec.distinct ? 1L : weight;
				membership.add(scratch, rootOrdinal);
			}
		} catch (IOException e) {
			fail(new UncheckedIOException(e));
		} catch (RuntimeException | Error e) {
			fail(e);
		}
	}

	/**
	 * Maps the unbound state 0 to -1 and leaves every other id unchanged.
	 */
	private static long boundValue(long state) {
		return state == 0L ? -1L : state;
	}

	/**
	 * Produces a key that compares equal for equal terms across synthetic layers. Unbound gives
	 * -1. Generated-key sources intern the value. Otherwise the code finds the first layer that
	 * materializes the id and maps it to a store id when the backing store has canonical ids,
	 * falling back to an interned generated key.
	 */
	private long canonical(long state) {
		if (state == -1L || state == 0L) {
			return -1L;
		}
		if (source instanceof SyntheticValueSource synthetic
				&& synthetic.keyAuthority() instanceof NativeGeneratedKeyAuthority) {
			Value value = source.lazyValue(state);
			if (value == null) {
				throw new QueryEvaluationException("Unresolvable aggregate term: " + state);
			}
			return values.runtimeValueTable().key(values.internGeneratedKey(value));
		}
		Value materialized = null;
		NativeLmdbQuerySource current = this.source;
		while (current instanceof SyntheticValueSource layer) {
			NativeExecutionContext local = layer.executionContext();
			materialized = local == null ? null : local.internedValueOf(state);
			if (materialized == null) {
				materialized = layer.catalog.valueOf(state);
			}
			if (materialized == null) {
				current = layer.delegate;
				continue;
			}
			if (!backing.hasCanonicalIds()) {
				// Fall back to the generated key of the materialized value below.
				break;
			}
			// Without a local execution context the backing store is asked directly; otherwise the
			// context's resolver also uses the layer's catalog.
			long storeId = local == null ? backing.idOf(materialized)
					: local.valueResolver(backing, layer.catalog).storeId(materialized);
			if (storeId != -1L) {
				return storeId;
			}
			// A store id of -1 means the value is not in the store, so the generated-key path
			// below is used.
			break;
		}
		// No layer claimed the id, and the backing ids are canonical, so the id itself is already
		// a canonical key.
		if (materialized == null && backing.hasCanonicalIds()) {
			return state;
		}
		if (materialized == null) {
			materialized = source.lazyValue(state);
		}
		if (materialized == null) {
			throw new QueryEvaluationException("Unresolvable aggregate term: " + state);
		}
		return values.runtimeValueTable().key(values.internGeneratedKey(materialized));
	}

	/**
	 * Compares group, tag and membership columns unsigned, then the ordinals. Equal rows become
	 * adjacent with the earliest production first, so deduplication keeps the first occurrence.
	 */
	private int compareMembership(long[] data, int left, long[] scratch, int right) {
		poll();
		for (int offset = 0; offset < ordinalOffset; offset++) {
			int result = Long.compareUnsigned(data[left + offset], scratch[right + offset]);
			if (result != 0) {
				return result;
			}
		}
		return compareOrdinal(data, left + ordinalOffset, scratch, right + ordinalOffset);
	}

	/**
	 * Orders rows by group, then production ordinal, then tag. Reducers therefore see rows in
	 * encounter order, and a marker row precedes its unit's channel rows.
	 */
	private int compareEncounter(long[] data, int left, long[] scratch, int right) {
		poll();
		for (int offset = 0; offset < groups.length; offset++) {
			int result = Long.compareUnsigned(data[left + offset], scratch[right + offset]);
			if (result != 0) {
				return result;
			}
		}
		int result = compareOrdinal(data, left + ordinalOffset, scratch, right + ordinalOffset);
		return result != 0 ? result : Long.compare(data[left + tagOffset], scratch[right + tagOffset]);
	}

	/**
	 * Compares root ordinals first, then local ordinals, both signed.
	 */
	private static int compareOrdinal(long[] left, int lo, long[] right, int ro) {
		int result = Long.compare(left[lo], right[ro]);
		return result != 0 ? result : Long.compare(left[lo + 1], right[ro + 1]);
	}

	/**
	 * Compares only the first count columns, so callers can choose a prefix to compare.
	 */
	private static boolean same(long[] left, long[] right, int count) {
		for (int i = 0; i < count; i++) {
			if (left[i] != right[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Runs two passes, membership then encounter, and finally sorts the output. finished is set
	 * only after everything succeeds.
	 */
	private void finish(NativeGroupIteration rendering) throws IOException {
		if (finished) {
			return;
		}
		check();
		input = sorted(membership);
		try (NativeExecutionPhaseEvent.Span sort = NativeExecutionPhaseEvent.start("merge", cancellation);
				NativeExecutionPhaseEvent.Coalesced deduplication = NativeExecutionPhaseEvent.coalesced("distinct",
						cancellation)) {
			boolean hasPrevious = false;
			while (input.next(read)) {
				poll();
				int tag = Math.toIntExact(read[tagOffset]);
				// Only marker rows and distinct channels are deduplicated. Non-distinct rows pass
				// even when identical, so their weights still add up. Marker rows of one group are
				// all equal before the ordinal, so only the earliest of them survives.
				boolean consult = tag == 0 || specs[tag - 1].distinct;
				if (consult && tag != 0) {
					deduplication.start();
				}
				// The comparison stops before the ordinal, so two rows that differ only in
				// production order count as duplicates.
				if (!consult || !hasPrevious || !same(previous, read, ordinalOffset)) {
					encounter.add(read, read[ordinalOffset]);
				}
				System.arraycopy(read, 0, previous, 0, width);
				hasPrevious = true;
			}
			check();
			deduplication.complete();
			sort.complete();
		}
		input.close();
		input = null;
		// The membership sort is closed as soon as it has been drained, freeing its spill before
		// the encounter sort is read.
		membership.close();
		membership = null;
		input = sorted(encounter);
		AggState currentState = null;
		GroupKey currentKey = null;
		long currentOrdinal = 0L;
		long currentLocal = 0L;
		Throwable failure = null;
		try (NativeExecutionPhaseEvent.Span sort = NativeExecutionPhaseEvent.start("merge", cancellation);
				NativeExecutionPhaseEvent.Coalesced render = NativeExecutionPhaseEvent.coalesced("render",
						cancellation)) {
			try {
				while (input.next(read)) {
					poll();
					// Groups are split on the canonical columns. The finished group is emitted
					// first, and its state is closed before a new one opens.
					if (currentState == null || !same(previous, read, groups.length)) {
						if (currentState != null) {
							emit(rendering, currentKey, currentState, true, currentOrdinal, currentLocal, render);
							currentState.closeExternal();
						}
						currentState = AggState.externalMembership(specs, context, cancellation, ledger);
						// The key uses the original bound ids, not the canonical ones. An
						// ungrouped aggregate has a null key.
						currentKey = groups.length == 0
								? null
								: new GroupKey(Arrays.copyOfRange(read, originalOffset, valueOffset));
						// The first row of a group has its smallest ordinal, and this ordinal
						// orders the group in the output when the order keys tie.
						currentOrdinal = read[ordinalOffset];
						currentLocal = read[ordinalOffset + 1];
						System.arraycopy(read, 0, previous, 0, groups.length);
					}
					int tag = Math.toIntExact(read[tagOffset]);
					// A marker row only opens the group and contributes no value.
					if (tag != 0) {
						currentState.addExternal(tag - 1, read[valueOffset], read[weightOffset]);
					}
				}
				if (currentState != null) {
					emit(rendering, currentKey, currentState, true, currentOrdinal, currentLocal, render);
				} else if (groups.length == 0) {
					// An empty ungrouped aggregate still yields one result row.
					currentState = AggState.externalMembership(specs, context, cancellation, ledger);
					emit(rendering, null, currentState, false, 0L, 0L, render);
				}
				check();
				render.complete();
				sort.complete();
			} catch (Throwable e) {
				failure = e;
			} finally {
				// Whatever happens, the last open state is closed, and any close failure is
				// attached to an earlier failure.
				AggState state = currentState;
				failure = KernelRuntime.closeResource(state == null ? null : state::closeExternal, failure);
			}
		}
		if (failure != null) {
			NativeContextClosingIteration.throwFailure(failure);
		}
		input.close();
		input = null;
		encounter.close();
		encounter = null;
		// output stays null when no row was emitted, for example when HAVING rejected every group,
		// and the cursor then yields nothing.
		if (output != null) {
			result = sorted(output);
		}
		check();
		finished = true;
	}

	/**
	 * If the check after sorting throws, the sorted rows are closed before the failure is
	 * rethrown.
	 */
	private NativeSortedRows sorted(NativeSpillSort sorter) throws IOException {
		try (NativeExecutionPhaseEvent.Span sort = NativeExecutionPhaseEvent.start("sort", cancellation)) {
			check();
			NativeSortedRows sorted = sorter.sortedRows();
			try {
				check();
				sort.complete();
				return sorted;
			} catch (RuntimeException | Error e) {
				NativeContextClosingIteration.throwFailure(KernelRuntime.closeResource(sorted, e));
				throw new AssertionError("unreachable");
			}
		}
	}

	private void emit(
			NativeGroupIteration rendering,
			GroupKey key,
			AggState state,
			boolean hasInputRow,
			long ordinal,
			long localOrdinal,
			NativeExecutionPhaseEvent.Coalesced render) throws IOException {
		// Groups failing HAVING are never rendered, stored or counted in resultCount.
		if (finalAggregate != null && finalAggregate.having != null
				&& !havingHolds(
						state.count(finalAggregate.having.outputIndex),
						finalAggregate.having.op,
						finalAggregate.having.threshold)) {
			return;
		}
		render.start();
		check();
		NativeResultRow row = rendering.toPhysicalRow(key, state, hasInputRow);
		// The schema comes from the first rendered row, and the output sorter is created only
		// then, with two columns of ordinal plus two columns for each output column.
		if (schema == null) {
			schema = row.schema();
			output = sorter(2 + 2 * schema.size(), this::compareOutput, runBytes);
		}
		long[] encoded = new long[2 + 2 * schema.size()];
		encoded[0] = ordinal;
		encoded[1] = localOrdinal;
		for (int column = 0; column < schema.size(); column++) {
			poll();
			NativeResultCell cell = row.cell(column);
			// The status packs the kind and state as kind ordinal times 256 plus state ordinal.
			// For example, kind 1 with state 0 gives 256. BOUND cells store a code-point length
			// for lexical summaries and a generated key for everything else.
			encoded[2 + 2 * column] = cell.kind().ordinal() * 256L + cell.state().ordinal();
			if (cell.state() == NativeResultCell.State.BOUND) {
				encoded[3 + 2 * column] = cell.kind() == NativeResultCell.Kind.LEXICAL_SUMMARY
						? cell.codePointLength()
						: values.internGeneratedKey(cell.value());
			}
		}
		output.add(encoded, ordinal);
		check();
		resultCount = Math.addExact(resultCount, 1L);
	}

	/**
	 * Applies the order keys in turn. Value order uses the comparator, COUNT columns compare as
	 * longs, and other columns compare by source id unsigned, so an unbound -1 sorts last.
	 * Descending keys negate the result, and a full tie falls back to encounter ordinal.
	 */
	private int compareOutput(long[] data, int left, long[] scratch, int right) {
		poll();
		LmdbNativeKernelIr.OutputMods modifiers = finalAggregate == null ? null : finalAggregate.mods;
		if (modifiers != null && modifiers.orderKeys != null) {
			for (int order = 0; order < modifiers.orderKeys.length; order++) {
				int column = modifiers.orderKeys[order];
				Value leftValue = outputValue(data, left, column);
				Value rightValue = outputValue(scratch, right, column);
				int result;
				if (modifiers.valueOrder) {
					result = context.comparator.compare(leftValue, rightValue);
				} else if (column >= groups.length
						&& specs[column - groups.length].kind == AggKind.COUNT) {
					result = Long.compare(((Literal) leftValue).longValue(), ((Literal) rightValue).longValue());
				} else {
					long leftId = leftValue == null ? -1L : source.idOf(leftValue);
					long rightId = rightValue == null ? -1L : source.idOf(rightValue);
					result = Long.compareUnsigned(leftId, rightId);
				}
				if (result != 0) {
					return modifiers.descending != null && modifiers.descending[order] ? -result : result;
				}
			}
		}
		return compareOrdinal(data, left, scratch, right);
	}

	/**
	 * Only RDF_TERM columns can be decoded here; a BOUND cell yields its value and any other state
	 * yields null.
	 */
	private Value outputValue(long[] data, int offset, int column) {
		long status = data[offset + 2 + 2 * column];
		if (status / 256L != NativeResultCell.Kind.RDF_TERM.ordinal()) {
			throw new IllegalStateException("Lexical summary cannot escape to ordinary aggregate ordering");
		}
		return status % 256L == NativeResultCell.State.BOUND.ordinal()
				? values.valueOf(data[offset + 3 + 2 * column])
				: null;
	}

	/**
	 * Operator codes 0 to 5 mean =, !=, <, <=, > and >=; any other code is treated as >=.
	 */
	private static boolean havingHolds(long count, int operator, long value) {
		return switch (operator) {
			case 0 -> count == value;
			case 1 -> count != value;
			case 2 -> count < value;
			case 3 -> count <= value;
			case 4 -> count > value;
			default -> count >= value;
		};
	}

	/**
	 * Any failure while finishing closes the store and is rethrown before a cursor is returned.
	 */
	NativeResultCursor cursor(NativeGroupIteration rendering) {
		try {
			finish(rendering);
		} catch (IOException e) {
			fail(new UncheckedIOException(e));
		} catch (RuntimeException | Error e) {
			fail(e);
		}
		return new NativeResultCursor() {
			private final NativeExecutionPhaseEvent.Coalesced render =
					NativeExecutionPhaseEvent.coalesced("render", cancellation);
			private final long[] encoded =
					schema == null ? null : new long[2 + 2 * schema.size()];
			private long skipped;
			private long emitted;
			private boolean exhausted;

			@Override
			public NativeExecutionContext executionContext() {
				return source instanceof SyntheticValueSource synthetic
						? synthetic.executionContext()
						: null;
			}

			@Override
			public NativeCancellationToken cancellation() {
				return cancellation;
			}

			@Override
			public NativeResultRow next() {
				if (exhausted) {
					return null;
				}
				render.start();
				try {
					check();
					LmdbNativeKernelIr.OutputMods modifiers = finalAggregate == null
							? LmdbNativeKernelIr.OutputMods.none()
							: finalAggregate.mods;
					// A negative limit means no limit. Once the limit is reached, the whole store
					// is closed.
					if (modifiers.limit >= 0L && emitted >= modifiers.limit) {
						render.complete();
						close();
						return null;
					}
					// skipped persists across calls, so the offset rows are consumed only once, at
					// the first call.
					while (skipped < modifiers.offset && result != null && result.next(encoded)) {
						poll();
						skipped++;
					}
					if (result == null || !result.next(encoded)) {
						render.complete();
						close();
						return null;
					}
					NativeResultCell[] cells = new NativeResultCell[schema.size()];
					for (int column = 0; column < cells.length; column++) {
						poll();
						long status = encoded[2 + 2 * column];
						// This reverses the packing done in emit: dividing by 256 gives the kind
						// and the remainder gives the state.
						NativeResultCell.Kind kind = NativeResultCell.Kind.values()[(int) (status / 256L)];
						NativeResultCell.State state =
								NativeResultCell.State.values()[(int) (status % 256L)];
						cells[column] = state == NativeResultCell.State.BOUND
								? kind == NativeResultCell.Kind.RDF_TERM
										? NativeResultCell.term(values.valueOf(encoded[3 + 2 * column]))
										: NativeResultCell.lexicalLength(encoded[3 + 2 * column])
								: state == NativeResultCell.State.ERROR
										? NativeResultCell.error(kind)
										: NativeResultCell.unbound(kind);
					}
					check();
					emitted++;
					return new NativeResultRow(schema, cells);
				} catch (IOException e) {
					render.close();
					fail(new UncheckedIOException(e));
				} catch (RuntimeException | Error e) {
					render.close();
					fail(e);
				}
				throw new AssertionError("unreachable");
			}

			@Override
			public void close() {
				exhausted = true;
				try {
					NativeTypedGroupStore.this.close();
				} finally {
					render.close();
				}
			}
		};
	}

	/** Number of result rows emitted. */
	long size() {
		return resultCount;
	}

	boolean observesWeight(int index, long id) {
		// The answer comes entirely from AggState, for this channel's spec and the store's
		// context.
		return AggState.observesWeight(specs[index], context, id);
	}

	/** The memory ledger charged by this store. */
	LmdbQueryMemoryManager.QueryLedger ledger() {
		return ledger;
	}

	private void poll() {
		// A full check runs only on every 1024th call, which keeps tight loops cheap.
		if ((++ticks & 1023) == 0) {
			check();
		}
	}

	private void check() {
		cancellation.check();
		LmdbNativeProbeDeadline.poll(0);
	}

	private void fail(Throwable cause) {
		// Closes the store, attaching any close failures to cause, then throws.
		NativeContextClosingIteration.throwFailure(KernelRuntime.closeResource(this, cause));
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		Throwable failure = KernelRuntime.closeResource(input, null);
		failure = KernelRuntime.closeResource(result, failure);
		failure = KernelRuntime.closeResource(membership, failure);
		failure = KernelRuntime.closeResource(encounter, failure);
		failure = KernelRuntime.closeResource(output, failure);
		failure = KernelRuntime.closeResource(context == null ? null : context::close, failure);
		failure = KernelRuntime.closeResource(values, failure);
		failure = KernelRuntime.closeResource(memory, failure);
		if (failure != null) {
			NativeContextClosingIteration.throwFailure(failure);
		}
	}
}
