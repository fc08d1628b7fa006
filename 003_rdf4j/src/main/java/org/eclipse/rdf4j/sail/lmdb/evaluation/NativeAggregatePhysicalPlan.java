/*
 * Describes how an aggregate runs physically: the input plan it opens, how much state it keeps
 * (Retention), and an optional Producer that quotes Work for an outer row. The static helpers
 * render input and grouping plans as property strings and bind lexical subquery inputs to a row.
 * They also move a selected input's physical choices onto an equivalent prepared input, returning
 * null when equivalence is not shown. typed() builds a plan from a grouping plan and its iteration
 * by choosing a retention level and then a producer.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Arrays;
import java.util.List;

/**
 * Physical description of an aggregate: the input it opens, how much state it retains, and an optional producer
 * that quotes and describes the grouping work.
 */
record NativeAggregatePhysicalPlan(
		SlotPlan input,
		NativeAggregatePhysicalPlan.Retention retention,
		NativeAggregatePhysicalPlan.Producer producer) {
	/**
	 * With this constructor the producer is null, so properties() reports only the input
	 * description.
	 */
	NativeAggregatePhysicalPlan(SlotPlan input, Retention retention) {
		this(input, retention, null);
	}

	interface Producer {
		Work quote(RowState outer);

		String properties();

		/**
		 * Returns reduction and retained-state proofs for this producer, or {@code null} when none is offered.
		 */
		default ColdAnchor coldAnchor(RowState outer, Work quoted) {
			return null;
		}
	}

	/**
	 * Two non-blank proof descriptions: one for the input reduction and one for the retained-state bound.
	 */
	record ColdAnchor(String inputReductionProof, String retainedStateBoundProof) {
		/**
		 * Both proofs are required: a null or blank value on either side throws, so a ColdAnchor
		 * that exists always carries two usable descriptions.
		 */
		ColdAnchor {
			if (inputReductionProof == null || inputReductionProof.isBlank() || retainedStateBoundProof == null
					|| retainedStateBoundProof.isBlank()) {
				throw new IllegalArgumentException("a cold anchor needs both input and retained-state proofs");
			}
		}
	}

	record OutputProof(NativePhysicalOutputEvidence evidence, long outputMask, List<Integer> integerSlots) {
		OutputProof {
			// The list is copied so later changes to the caller's list do not reach this record;
			// List.copyOf also throws on a null list or a null element.
			integerSlots = List.copyOf(integerSlots);
		}
	}

	/**
	 * A work quote: input dependency, extra cost, retained rows (NaN when unknown) and an optional output proof.
	 */
	record Work(NativeAggregateCostQuotes.Input input, LmdbNativeCostVector extra, double retainedRows,
			OutputProof outputProof) {
		/**
		 * Leaves retainedRows as NaN, meaning unknown, and attaches no output proof.
		 */
		Work(NativeAggregateCostQuotes.Input input, LmdbNativeCostVector extra) {
			this(input, extra, Double.NaN, null);
		}

		Work(NativeAggregateCostQuotes.Input input, LmdbNativeCostVector extra, double retainedRows) {
			this(input, extra, retainedRows, null);
		}
	}

	enum Retention {
		STREAMING,
		BOUNDED_EVENTS,
		RESIDENT_STATE,
		RETAINED_GROUPS
	}

	String properties() {
		// The producer's properties follow a semicolon, for example a pattern input with a
		// producer gives "PATTERN[order=…,index=…];" followed by the producer text.
		return inputProperties(input) + (producer == null ? "" : ";" + producer.properties());
	}

	static String inputProperties(SlotPlan plan) {
		// Extension and closed-result wrappers recurse into their input, so nested plans render as
		// nested brackets such as EXTENSION[PATTERN[…]].
		if (plan instanceof NativeSubqueryPlan lexical) {
			return "LEXICAL[" + lexical.physicalProperties() + "]";
		}
		if (plan instanceof PatternPlan pattern) {
			return "PATTERN[order=" + pattern.statementOrder + ",index=" + pattern.indexName + "]";
		}
		if (plan instanceof ExtensionPlan extension) {
			return "EXTENSION[" + inputProperties(extension.arg) + "]";
		}
		if (plan instanceof NativeLogicalResultTransferPlan transfer) {
			return "CLOSED_RESULT[" + inputProperties(transfer.input) + "]";
		}
		// Any other plan kind is shown only by its simple class name.
		return plan.getClass().getSimpleName();
	}

	static String groupProperties(NativeGroupResultCursor.GroupingPlan plan, int[] groups,
			AggregateSpec[] aggregates) {
		StringBuilder result = new StringBuilder("GROUP[strategy=").append(plan.tag())
				.append(",streaming=").append(plan.streaming())
				.append(",groups=").append(Arrays.toString(groups))
				.append(",membership=").append(Arrays.toString(plan.channels().modes))
				.append(",reducers=");
		// Each reducer is written as kind:distinct:resultDemand followed by '/', including the
		// last one; with no aggregates the text reads "reducers=,input=".
		for (AggregateSpec aggregate : aggregates) {
			result.append(aggregate.kind).append(':').append(aggregate.distinct).append(':')
					.append(aggregate.resultDemand).append('/');
		}
		return result.append(",input=").append(inputProperties(plan.input())).append(']').toString();
	}

	/**
	 * Binds lexical subquery inputs (directly or below extensions) to the given row; other inputs are returned
	 * unchanged.
	 */
	static SlotPlan bindLexicalInputs(SlotPlan input, RowState parent) {
		if (input instanceof NativeSubqueryPlan subquery) {
			return subquery.withPhysicalPlan(parent);
		}
		if (input instanceof ExtensionPlan extension) {
			SlotPlan child = bindLexicalInputs(extension.arg, parent);
			// A null from the child propagates as null. An unchanged child returns the same input
			// instance rather than a new ExtensionPlan, so callers can compare by identity.
			return child == null ? null : child == extension.arg ? input : new ExtensionPlan(child, extension.copies);
		}
		return input;
	}

	/**
	 * Transfers the selected input's physical choices onto an equivalent prepared input, or returns {@code null}
	 * when equivalence cannot be shown.
	 */
	static SlotPlan rebindInput(SlotPlan selectedSource, SlotPlan preparedInput,
			NativeScalarPlan.WorkerContext worker) {
		// Both sides must be the same plan kind; any mixed pair falls through to null at the end.
		if (selectedSource instanceof NativeSubqueryPlan selected && preparedInput instanceof NativeSubqueryPlan prepared) {
			return selected.rebindPhysicalPlan(prepared, worker);
		}
		if (selectedSource instanceof PatternPlan selected && preparedInput instanceof PatternPlan prepared) {
			NativePhysicalInputRecipe recipe = NativePhysicalInputRecipe.capture(selected);
			// The prepared pattern is reordered to the selected order and index only if a recipe
			// could be captured from the selection and it matches the prepared pattern.
			return recipe != null && recipe.matches(prepared)
					? prepared.withOrder(selected.statementOrder, selected.indexName)
					: null;
		}
		// Copy counts must agree before recipes are compared. The child is then rebound
		// recursively and the prepared copies are kept.
		if (selectedSource instanceof ExtensionPlan selected && preparedInput instanceof ExtensionPlan prepared
				&& selected.copies.length == prepared.copies.length) {
			NativePhysicalInputRecipe recipe = NativePhysicalInputRecipe.capture(selected);
			if (recipe != null && recipe.matches(prepared)) {
				SlotPlan child = rebindInput(selected.arg, prepared.arg, worker);
				return child == null ? null : new ExtensionPlan(child, prepared.copies);
			}
			return null;
		}
		if (selectedSource instanceof ValuesPlan && preparedInput instanceof ValuesPlan) {
			NativePhysicalInputRecipe recipe = NativePhysicalInputRecipe.capture(selectedSource);
			return recipe != null && recipe.matches(preparedInput) ? preparedInput : null;
		}
		// Singleton and empty inputs have no physical choices to move, so the prepared input is
		// returned as is.
		if (selectedSource instanceof SingletonPlan && preparedInput instanceof SingletonPlan
				|| selectedSource instanceof EmptyPlan && preparedInput instanceof EmptyPlan) {
			return preparedInput;
		}
		return null;
	}

	static NativeAggregatePhysicalPlan typed(NativeGroupResultCursor.GroupingPlan plan, NativeGroupIteration iteration) {
		Retention retention;
		// Retention is decided in order: a streaming plan, then typed events, then the remaining
		// case.
		if (plan.streaming()) {
			retention = Retention.STREAMING;
		} else if (NativeGroupTable.usesTypedEvents(iteration.groupSlots, iteration.aggregates)) {
			retention = Retention.BOUNDED_EVENTS;
		} else {
			// With no group slots and no membership channels the grouping is treated as streaming;
			// otherwise groups are retained.
			retention = iteration.groupSlots.length == 0 && plan.channels().channelCount() == 0
					? Retention.STREAMING
					: Retention.RETAINED_GROUPS;
		}
		// The typed grouping producer is tried first, and the selected-result producer is asked
		// only when it returns null.
		Producer producer = NativeTypedGroupingProducer.create(plan, iteration);
		if (producer == null) {
			producer = NativeSelectedResultProducer.create(plan, iteration);
		}
		return new NativeAggregatePhysicalPlan(plan.input(), retention, producer);
	}
}
