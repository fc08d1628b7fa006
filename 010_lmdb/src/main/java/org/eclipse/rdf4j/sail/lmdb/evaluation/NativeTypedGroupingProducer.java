/*
 * Decides whether a streaming grouped aggregate may use a producer that keeps no cross-group
 * membership, and quotes its cost for a row state. create screens the plan once and snapshots its
 * group slots, aggregates and distinct-channel layout. quote re-derives the distinct plan for the
 * row's current order and returns work only when the group prefix is complete and the channels
 * still match that snapshot. coldAnchor explains the choice only after such a quote.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Arrays;

/** Fixed-shape grouping whose complete visible prefix has proved equal distinct-key membership. */
final class NativeTypedGroupingProducer implements NativeAggregatePhysicalPlan.Producer {
	private final SlotPlan input;
	private final NativeLmdbQuerySource source;
	private final int[] groups;
	private final AggregateSpec[] aggregates;
	private final int[] specChannels;
	private final int[] slots;
	private final long[] constants;
	private final NativeDistinctChannelMode[] modes;
	private final String properties;

	private NativeTypedGroupingProducer(NativeGroupResultCursor.GroupingPlan plan,
			NativeGroupIteration iteration) {
		input = plan.input();
		source = iteration.source;
		groups = iteration.groupSlots.clone();
		aggregates = iteration.aggregates.clone();
		specChannels = plan.channels().specChannels.clone();
		slots = plan.channels().slots.clone();
		constants = plan.channels().constants.clone();
		modes = plan.channels().modes.clone();
		properties = NativeAggregatePhysicalPlan.groupProperties(plan, groups, aggregates);
	}

	static NativeAggregatePhysicalPlan.Producer create(NativeGroupResultCursor.GroupingPlan plan,
			NativeGroupIteration iteration) {
		// Null means the producer does not apply: the plan is non-streaming, has no group key or
		// unbounded membership, or an aggregate is a full-row distinct one.
		if (!plan.streaming() || iteration.groupSlots.length == 0
				|| !NativeGroupResultCursor.boundedMembership(plan.channels())
				|| AggregateSpec.anyFullRowDistinct(iteration.aggregates)) {
			return null;
		}
		for (NativeDistinctChannelMode mode : plan.channels().modes) {
			// Only MONOTONIC and CONSTANT_ONCE channels are allowed, so a HASH channel rejects the
			// plan.
			if (mode != NativeDistinctChannelMode.MONOTONIC && mode != NativeDistinctChannelMode.CONSTANT_ONCE) {
				return null;
			}
		}
		boolean reducedMaterialization = false;
		for (AggregateSpec aggregate : iteration.aggregates) {
			if (aggregate.reducer.spillEncoding == NativeReducerCapabilities.SpillEncoding.OPAQUE
					|| aggregate.reducer.mergeLaw == NativeReducerCapabilities.MergeLaw.ORDERED_CONCAT) {
				return null;
			}
			// At least one aggregate must pair a LEXICAL_LENGTH merge law with LEXICAL_LENGTH
			// demand. For example, with two aggregates where only the second qualifies, the
			// producer is still built.
			reducedMaterialization |= aggregate.reducer.mergeLaw == NativeReducerCapabilities.MergeLaw.LEXICAL_LENGTH
					&& aggregate.resultDemand == NativeAggregateResultDemand.LEXICAL_LENGTH;
		}
		return reducedMaterialization ? new NativeTypedGroupingProducer(plan, iteration) : null;
	}

	@Override
	public NativeAggregatePhysicalPlan.Work quote(RowState row) {
		row.cancellation.check();
		if (row.source != source || !NativeGroupResultCursor.canonicalStoredDomain(row.source)) {
			return null;
		}
		// The order is taken from this row rather than from create time, so the quote reflects how
		// the input actually arrives.
		NativeAggregateDistinctPlan current = LmdbNativeOrderPlanner.aggregateInCurrentOrder(
				input, groups, aggregates, row);
		if (!LmdbNativeOrderPlanner.completeGroupPrefix(current, groups)
				|| !membershipProved(current.channels)) {
			return null;
		}
		NativeAggregateCostQuotes.Input description = NativeAggregateCostQuotes.describe(
				input, row, row.boundMask());
		// An input that can't be described gets no quote. Otherwise the work pairs the description
		// with a zero cost vector and 1.0.
		return description == null ? null : new NativeAggregatePhysicalPlan.Work(
				description, LmdbNativeCostVector.zero(), 1.0);
	}

	private boolean membershipProved(AggregateDistinctChannels current) {
		// Spec channels, slots, constants and mode count must equal the snapshot exactly.
		if (!Arrays.equals(specChannels, current.specChannels) || !Arrays.equals(slots, current.slots)
				|| !Arrays.equals(constants, current.constants) || modes.length != current.modes.length) {
			return false;
		}
		for (int index = 0; index < modes.length; index++) {
			NativeDistinctChannelMode actual = current.modes[index];
			// A current HASH mode always fails, and a snapshot CONSTANT_ONCE must stay
			// CONSTANT_ONCE. A snapshot MONOTONIC accepts any other non-HASH mode, so MONOTONIC to
			// CONSTANT_ONCE passes but the reverse fails.
			if (actual == NativeDistinctChannelMode.HASH || (modes[index] == NativeDistinctChannelMode.CONSTANT_ONCE
					&& actual != NativeDistinctChannelMode.CONSTANT_ONCE)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String properties() {
		return properties;
	}

	@Override
	public NativeAggregatePhysicalPlan.ColdAnchor coldAnchor(RowState row,
			NativeAggregatePhysicalPlan.Work quotedWork) {
		row.cancellation.check();
		if (quotedWork == null || row.source != source) {
			return null;
		}
		return new NativeAggregatePhysicalPlan.ColdAnchor(
				"the selected complete visible group-prefix producer computes demanded lexical lengths directly,"
						+ " without constructing full concatenated text or retaining its input events",
				"a query-owned input cursor and current group/key use bounded state;"
						+ " the query ledger owns the reducers, one last member per MONOTONIC channel or one value"
						+ " per CONSTANT_ONCE channel, and the current output adapter;"
						+ " no cross-group membership or concatenated full text is retained");
	}
}
