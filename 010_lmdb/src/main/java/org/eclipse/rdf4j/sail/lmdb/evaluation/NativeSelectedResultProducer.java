/*
 * Decides whether a global aggregate with no grouping keys can be answered by a fixed per-slot
 * state, and prices that plan. create admits only iterations where every aggregate is a full-value
 * count, numeric or extrema reducer with no membership tracking and no row state, bound to a
 * single slot. It then keeps the producer only if a result transfer over those slots can be
 * closed. quote repeats that proof for each row's source and wraps the cost quote with an output
 * proof, which coldAnchor later checks before it extends the child anchor's proof text.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.List;

/** Closes the one transform below the exact lexical quote that was selected. */
final class NativeSelectedResultProducer implements NativeAggregatePhysicalPlan.Producer {
	private final SlotPlan input;
	private final AggregateSpec[] aggregates;
	private final long required;

	private NativeSelectedResultProducer(SlotPlan input, AggregateSpec[] aggregates, long required) {
		this.input = input;
		this.aggregates = aggregates.clone();
		this.required = required;
	}

	static NativeAggregatePhysicalPlan.Producer create(NativeGroupResultCursor.GroupingPlan plan,
			NativeGroupIteration iteration) {
		// Grouping slots, channels or typed events rule this plan out, as does an input that needs
		// no physical cells; null means this producer does not apply.
		if (iteration.groupSlots.length != 0
				|| plan.channels().channelCount() != 0
				|| NativeGroupTable.usesTypedEvents(iteration.groupSlots, iteration.aggregates)
				|| !SlotPlan.requiresPhysicalCells(plan.input())) {
			return null;
		}

		long required = 0L;
		for (AggregateSpec aggregate : iteration.aggregates) {
			if (aggregate.resultDemand != NativeAggregateResultDemand.FULL_VALUE
					|| aggregate.reducer.membership != NativeReducerCapabilities.Membership.NONE
					|| (aggregate.reducer.mergeLaw != NativeReducerCapabilities.MergeLaw.EXACT_COUNT
							&& aggregate.reducer.mergeLaw != NativeReducerCapabilities.MergeLaw.EXACT_NUMERIC
							&& aggregate.reducer.mergeLaw != NativeReducerCapabilities.MergeLaw.EXTREMA_REPRESENTATIVE)
					|| aggregate.reducer.rowState
					|| aggregate.rowSlots != null
					|| aggregate.slot < 0) {
				return null;
			}
			// Builds the bitmask of aggregate output slots; for example, slots 0 and 3 give 0b1001
			// = 9.
			required |= 1L << aggregate.slot;
		}

		NativeSelectedResultProducer producer = new NativeSelectedResultProducer(
				plan.input(), iteration.aggregates, required);
		// The producer is kept only if the transfer can be proved against the planning-time
		// source.
		return producer.provedTransfer(iteration.source) == null ? null : producer;
	}

	private NativeLogicalResultTransferPlan provedTransfer(NativeLmdbQuerySource source) {
		NativeLogicalResultTransferPlan transfer = NativeLogicalResultTransferPlan.close(input, source, required);
		if (transfer == null) {
			return null;
		}
		for (AggregateSpec aggregate : aggregates) {
			// Count aggregates pass on any column, but every other aggregate's column must carry
			// integer-length evidence.
			if (aggregate.reducer.mergeLaw != NativeReducerCapabilities.MergeLaw.EXACT_COUNT
					&& transfer.column(aggregate.slot).domain() != NativePhysicalOutputEvidence.Domain.LENGTH_INTEGER) {
				return null;
			}
		}
		return transfer;
	}

	@Override
	public NativeAggregatePhysicalPlan.Work quote(RowState row) {
		// The proof is redone against the row's own source, which may differ from the planning
		// source checked in create.
		NativeLogicalResultTransferPlan transfer = provedTransfer(row.source);
		if (transfer == null) {
			return null;
		}
		// Collects the slots of non-count aggregates, which provedTransfer has just shown to hold
		// integer-length values.
		List<Integer> integerSlots = new ArrayList<>();
		for (AggregateSpec aggregate : aggregates) {
			if (aggregate.reducer.mergeLaw != NativeReducerCapabilities.MergeLaw.EXACT_COUNT) {
				integerSlots.add(aggregate.slot);
			}
		}
		NativeAggregateCostQuotes.Input quoted = NativeAggregateCostQuotes.describe(input, row, row.boundMask());
		return quoted == null ? null : new NativeAggregatePhysicalPlan.Work(quoted, LmdbNativeCostVector.zero(), 1.0,
				new NativeAggregatePhysicalPlan.OutputProof(transfer.evidence(), required, integerSlots));
	}

	@Override
	public NativeAggregatePhysicalPlan.ColdAnchor coldAnchor(RowState row,
			NativeAggregatePhysicalPlan.Work work) {
		// Rejects work whose proof was built for a different slot mask or whose evidence no longer
		// holds for this row's source.
		if (work == null || work.outputProof() == null
				|| work.outputProof().outputMask() != required
				|| !work.outputProof().evidence().validFor(row.source)) {
			return null;
		}
		NativeAggregatePhysicalPlan.ColdAnchor child = work.outputProof().evidence().anchor();
		return child == null ? null : new NativeAggregatePhysicalPlan.ColdAnchor(
				child.inputReductionProof() + "; the same quoted child passes through explicit aliases/STRLEN to"
						+ " genuine primitive output lanes",
				child.retainedStateBoundProof() + "; the shared ledger additionally owns the lexical bounded/spillable"
						+ " replay, one fixed global numeric/count state, scalar transfer and one output mapping; "
						+ "no all-input event table is retained");
	}

	@Override
	public String properties() {
		return "SELECTED_RESULT_FIXED_GLOBAL";
	}
}
