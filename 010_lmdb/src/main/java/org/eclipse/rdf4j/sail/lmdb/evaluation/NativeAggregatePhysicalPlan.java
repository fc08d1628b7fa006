/*
 * Holds one physical alternative for an aggregate: its input plan, retention strategy, optional
 * cost-quoting Producer and the grouping key properties. Nested records carry the producer's
 * quotes, made of a base Input, extra costs, optional retained rows and an output proof, and the
 * two-proof cold anchor. Static helpers turn input plans into property strings for events. Others
 * rebind a chosen input onto a prepared one of the same shape, and typed derives retention,
 * hashing and grouping mode from a GroupingPlan.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Arrays;
import java.util.List;

/** The physical alternative selected inside one semantically anchored aggregate. */
record NativeAggregatePhysicalPlan(
		SlotPlan input,
		Retention retention,
		Producer producer,
		KeyProperties keyProperties) {

	/**
	 * Carries no producer and no key properties.
	 */
	NativeAggregatePhysicalPlan(SlotPlan input, Retention retention) {
		this(input, retention, null, null);
	}

	NativeAggregatePhysicalPlan(SlotPlan input, Retention retention, Producer producer) {
		// Takes key properties from the producer when present; the default reports none.
		this(input, retention, producer, producer == null ? null : producer.keyProperties());
	}

	/**
	 * Quotes cost for a row and describes itself; by default it offers no key properties and no
	 * cold anchor.
	 */
	interface Producer {
		Work quote(RowState row);
		String properties();
		default KeyProperties keyProperties() {
			return null;
		}
		default ColdAnchor coldAnchor(RowState row, Work quotedWork) {
			return null;
		}
	}

	record KeyProperties(
			LmdbNativePhysicalVariantKey.GroupingMode groupingMode,
			boolean requiresHashing) {
	}

	/** Pair of non-blank proofs, one for the input and one for the retained state. */
	record ColdAnchor(String inputReductionProof, String retainedStateBoundProof) {
		/**
		 * Rejects a null or blank proof on either side.
		 */
		ColdAnchor {
			if (inputReductionProof == null || inputReductionProof.isBlank()
					|| retainedStateBoundProof == null || retainedStateBoundProof.isBlank()) {
				throw new IllegalArgumentException(
						"a cold anchor needs both input and retained-state proofs");
			}
		}
	}

	record Work(NativeAggregateCostQuotes.Input input, LmdbNativeCostVector extra,
			double retainedRows, OutputProof outputProof) {
		/**
		 * Retained rows default to NaN, meaning not given, with no output proof.
		 */
		Work(NativeAggregateCostQuotes.Input input, LmdbNativeCostVector extra) {
			this(input, extra, Double.NaN, null);
		}
		Work(NativeAggregateCostQuotes.Input input, LmdbNativeCostVector extra, double retainedRows) {
			this(input, extra, retainedRows, null);
		}
	}

	record OutputProof(NativePhysicalOutputEvidence evidence, long outputMask,
			List<Integer> integerSlots) {
		OutputProof {
			// List.copyOf takes an unmodifiable copy and throws on a null list or null elements.
			integerSlots = List.copyOf(integerSlots);
		}
	}

	/**
	 * For example "PATTERN[order=…,index=…]" followed by ";KERNEL[…]" when a producer is present.
	 */
	String properties() {
		return inputProperties(input)
				+ (producer == null ? "" : ";" + producer.properties());
	}

	/**
	 * Recurses through extension and closed-result wrappers; other plan types fall back to their
	 * simple class name.
	 */
	static String inputProperties(SlotPlan input) {
		if (input instanceof NativeSubqueryPlan lexical) {
			return "LEXICAL[" + lexical.physicalProperties() + "]";
		}
		if (input instanceof PatternPlan pattern) {
			return "PATTERN[order=" + pattern.statementOrder + ",index=" + pattern.indexName + "]";
		}
		if (input instanceof ExtensionPlan extension) {
			return "EXTENSION[" + inputProperties(extension.arg) + "]";
		}
		if (input instanceof NativeLogicalResultTransferPlan transfer) {
			return "CLOSED_RESULT[" + inputProperties(transfer.input) + "]";
		}
		return input.getClass().getSimpleName();
	}

	static String groupProperties(NativeGroupResultCursor.GroupingPlan plan, int[] groups,
			AggregateSpec[] aggregates) {
		StringBuilder result = new StringBuilder("GROUP[strategy=").append(plan.tag())
				.append(",streaming=").append(plan.streaming())
				.append(",groups=").append(Arrays.toString(groups))
				.append(",membership=").append(Arrays.toString(plan.channels().modes))
				.append(",reducers=");
		// Each reducer ends with '/', so the list keeps a trailing slash before ",input=".
		for (AggregateSpec aggregate : aggregates) {
			result.append(aggregate.kind).append(':').append(aggregate.distinct).append(':')
					.append(aggregate.resultDemand).append('/');
		}
		return result.append(",input=").append(inputProperties(plan.input())).append(']').toString();
	}

	/** Binds lexical subquery inputs, descending through extensions. */
	static SlotPlan bindLexicalInputs(SlotPlan input, RowState row) {
		// A null child propagates, and an unchanged child returns the original extension instead
		// of a new one.
		if (input instanceof NativeSubqueryPlan subquery) {
			return subquery.withPhysicalPlan(row);
		}
		if (input instanceof ExtensionPlan extension) {
			SlotPlan child = bindLexicalInputs(extension.arg, row);
			return child == null ? null
					: child == extension.arg ? input : new ExtensionPlan(child, extension.copies);
		}
		return input;
	}

	/** Rebinds a selected structural recipe to a prepared input, or returns null when they differ. */
	static SlotPlan rebindInput(SlotPlan selected, SlotPlan prepared, NativeScalarPlan.WorkerContext worker) {
		// Both plans must be the same kind. Patterns, extensions and values must also match the
		// captured recipe, and extensions need equal copy counts. Singleton and empty plans pass
		// the prepared one through, and any other pairing returns null.
		if (selected instanceof NativeSubqueryPlan lexical
				&& prepared instanceof NativeSubqueryPlan actual) {
			return lexical.rebindPhysicalPlan(actual, worker);
		}
		if (selected instanceof PatternPlan pattern && prepared instanceof PatternPlan actual) {
			NativePhysicalInputRecipe recipe = NativePhysicalInputRecipe.capture(pattern);
			return recipe != null && recipe.matches(actual)
					? actual.withOrder(pattern.statementOrder, pattern.indexName) : null;
		}
		if (selected instanceof ExtensionPlan extension && prepared instanceof ExtensionPlan actual
				&& extension.copies.length == actual.copies.length) {
			NativePhysicalInputRecipe recipe = NativePhysicalInputRecipe.capture(extension);
			if (recipe == null || !recipe.matches(actual)) {
				return null;
			}
			SlotPlan child = rebindInput(extension.arg, actual.arg, worker);
			return child == null ? null : new ExtensionPlan(child, actual.copies);
		}
		if (selected instanceof ValuesPlan && prepared instanceof ValuesPlan) {
			NativePhysicalInputRecipe recipe = NativePhysicalInputRecipe.capture(selected);
			return recipe != null && recipe.matches(prepared) ? prepared : null;
		}
		if (selected instanceof SingletonPlan && prepared instanceof SingletonPlan
				|| selected instanceof EmptyPlan && prepared instanceof EmptyPlan) {
			return prepared;
		}
		return null;
	}

	enum Retention {
		STREAMING,
		BOUNDED_EVENTS,
		RESIDENT_STATE,
		RETAINED_GROUPS
	}

	static NativeAggregatePhysicalPlan typed(
			NativeGroupResultCursor.GroupingPlan plan,
			NativeGroupIteration iteration) {
		// Checked in order: a streaming plan streams; typed events use bounded events; an
		// ungrouped plan with no distinct channels streams; everything else retains groups.
		Retention retention = plan.streaming()
				? Retention.STREAMING
				: NativeGroupTable.usesTypedEvents(iteration.groupSlots, iteration.aggregates)
						? Retention.BOUNDED_EVENTS
						: iteration.groupSlots.length == 0 && plan.channels().channelCount() == 0
								? Retention.STREAMING
								: Retention.RETAINED_GROUPS;
		// Retained groups always hash. A streaming plan hashes only when some distinct channel
		// uses HASH mode, and bounded events never do.
		boolean hashKeys = retention == Retention.RETAINED_GROUPS;
		if (plan.streaming()) {
			for (NativeDistinctChannelMode mode : plan.channels().modes) {
				hashKeys |= mode == NativeDistinctChannelMode.HASH;
			}
		}
		// With no group slots the mode is NONE, whatever the retention.
		LmdbNativePhysicalVariantKey.GroupingMode grouping = iteration.groupSlots.length == 0
				? LmdbNativePhysicalVariantKey.GroupingMode.NONE
				: retention == Retention.RETAINED_GROUPS
						? LmdbNativePhysicalVariantKey.GroupingMode.HASHED
						: LmdbNativePhysicalVariantKey.GroupingMode.STREAMING_GROUPS;
		// A typed grouping producer is preferred, with the selected-result producer as the
		// fallback.
		Producer producer = NativeTypedGroupingProducer.create(plan, iteration);
		if (producer == null) {
			producer = NativeSelectedResultProducer.create(plan, iteration);
		}
		return new NativeAggregatePhysicalPlan(plan.input(), retention, producer,
				new KeyProperties(grouping, hashKeys));
	}

}
