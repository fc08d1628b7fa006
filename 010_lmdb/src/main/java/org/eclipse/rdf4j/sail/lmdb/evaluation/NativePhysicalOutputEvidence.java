/*
 * Builds and checks records of the exact output columns of a native physical result, each tied to
 * one evaluation. The two factories, grouped and rdfRows, capture three things: an input recipe,
 * one Column per output name with a fresh identity object, and a Receipt. The Receipt holds the
 * source's id space, backing space and snapshot, the cancellation token's evaluation id and owner
 * thread, the bindings, and the group and aggregate recipes. Either factory returns null when it
 * cannot describe the result exactly. Later, validFor and matchesGrouping compare a live source,
 * bindings and grouping against the receipt. sameReceipt compares two evidences by receipt
 * identity, columns and quoted input.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.GraphFrameBindings;

/** Exact output column identities of a native physical result, tied to one evaluation receipt. */
final class NativePhysicalOutputEvidence {

	enum Domain {
		RDF_TERM, LEXICAL_LENGTH, LENGTH_INTEGER
	}

	/**
	 * Record equality compares definition with its own equals, so a definition built as a fresh
	 * Object makes two columns equal only when they share that exact object.
	 */
	record Column(Object definition, NativeResultCell.Kind kind, Domain domain,
			NativeAggregateResultDemand demand, List<NativeResultCell.State> states) {

		Column {
			Objects.requireNonNull(definition, "lexical definition");
			// The copy keeps the column immutable; List.copyOf throws on a null list or a null
			// element.
			states = List.copyOf(states);
		}

		/**
		 * Uses none of this column's fields: the result is an RDF_TERM cell in the LENGTH_INTEGER
		 * domain with full-value demand, all three states and the given definition.
		 */
		Column length(Object resultDefinition) {
			return new Column(resultDefinition, NativeResultCell.Kind.RDF_TERM, Domain.LENGTH_INTEGER,
					NativeAggregateResultDemand.FULL_VALUE, STATES);
		}
	}

	/**
	 * Every column built in this class admits bound, unbound and error cells.
	 */
	private static final List<NativeResultCell.State> STATES = List.of(NativeResultCell.State.BOUND,
			NativeResultCell.State.UNBOUND, NativeResultCell.State.ERROR);

	/**
	 * Boxed immutable lists stand in for the channel arrays so that record equality compares
	 * contents rather than array references.
	 */
	private record Membership(List<NativeDistinctChannelMode> modes, List<Integer> specChannels, List<Integer> slots,
			List<Long> constants) {

		static Membership of(AggregateDistinctChannels channels) {
			return new Membership(List.copyOf(Arrays.asList(channels.modes.clone())),
					Arrays.stream(channels.specChannels).boxed().toList(),
					Arrays.stream(channels.slots).boxed().toList(),
					Arrays.stream(channels.constants).boxed().toList());
		}
	}

	/**
	 * A value snapshot of an AggregateSpec, so matchesGrouping can compare a later spec field by
	 * field through record equality.
	 */
	private record AggregateRecipe(String name, int slot, int position, long constant, boolean distinct, AggKind kind,
			String separator, List<Integer> rowSlots, NativeAggregateResultDemand demand, Object definition) {

		static AggregateRecipe of(AggregateSpec aggregate) {
			// A custom aggregate gives null, which makes grouped return null and makes any equals
			// check against it in matchesGrouping fail.
			return aggregate.custom != null ? null
					: new AggregateRecipe(aggregate.name, aggregate.slot, aggregate.positionMask, aggregate.constant,
							aggregate.distinct, aggregate.kind, aggregate.separator,
							aggregate.rowSlots == null ? null : Arrays.stream(aggregate.rowSlots).boxed().toList(),
							aggregate.resultDemand, aggregate.definition);
		}
	}

	/**
	 * The choice field is a fresh object per capture, so two receipts with otherwise equal fields
	 * still differ; sameReceipt goes further and compares receipts by reference.
	 */
	private record Receipt(Object choice, NativeAggregateCostQuotes.Input output, Object idSpace,
			Object backingSpace, long evaluation,
			long owner, long snapshot, BindingSet bindings, List<Integer> groups, List<String> groupNames,
			List<AggregateRecipe> aggregates, NativePhysicalInputRecipe input,
			NativeAggregatePhysicalPlan.Retention retention, Membership membership,
			NativeAggregatePhysicalPlan.ColdAnchor anchor) {
	}

	private final Receipt receipt;
	private final NativeAggregateCostQuotes.Input quotedInput;
	private final Map<String, Column> columns;

	private NativePhysicalOutputEvidence(Receipt receipt, NativeAggregateCostQuotes.Input quotedInput,
			Map<String, Column> columns) {
		this.receipt = receipt;
		this.quotedInput = quotedInput;
		// The immutable copy rejects null keys and values and keeps callers from changing the
		// columns after capture.
		this.columns = Map.copyOf(columns);
	}

	static NativePhysicalOutputEvidence grouped(NativeAggregateCostQuotes.Input output,
			NativeGroupResultCursor.GroupingPlan bound, NativeGroupIteration iteration,
			NativeAggregatePhysicalPlan physical, NativeAggregatePhysicalPlan.ColdAnchor anchor) {
		NativePhysicalInputRecipe input = NativePhysicalInputRecipe.capture(bound.input());
		// Without a capturable input recipe or a physical plan, the result cannot be described
		// exactly.
		if (input == null || physical == null) {
			return null;
		}
		List<AggregateRecipe> aggregates = new ArrayList<>(iteration.aggregates.length);
		Map<String, Column> columns = new LinkedHashMap<>();
		List<String> groupNames = new ArrayList<>(iteration.groupSlots.length);
		for (int group : iteration.groupSlots) {
			String name = iteration.layout.slotName(group);
			groupNames.add(name);
			// Each group column gets its own definition object; a repeated slot name overwrites
			// the earlier entry but keeps its first position in the LinkedHashMap.
			columns.put(name, new Column(new Object(), NativeResultCell.Kind.RDF_TERM, Domain.RDF_TERM,
					NativeAggregateResultDemand.FULL_VALUE, STATES));
		}
		for (AggregateSpec aggregate : iteration.aggregates) {
			AggregateRecipe recipe = AggregateRecipe.of(aggregate);
			if (recipe == null) {
				return null;
			}
			aggregates.add(recipe);
			// Lexical-length demand makes the column a lexical summary in the LEXICAL_LENGTH
			// domain instead of a full RDF term.
			boolean summary = aggregate.resultDemand == NativeAggregateResultDemand.LEXICAL_LENGTH;
			// With no explicit definition, the spec object itself serves as the column's identity.
			Object definition = aggregate.definition == null ? aggregate : aggregate.definition;
			columns.put(aggregate.name, new Column(definition,
					summary ? NativeResultCell.Kind.LEXICAL_SUMMARY : NativeResultCell.Kind.RDF_TERM,
					summary ? Domain.LEXICAL_LENGTH : Domain.RDF_TERM, aggregate.resultDemand, STATES));
		}
		NativeCancellationToken cancellation = iteration.cancellation;
		Receipt receipt = new Receipt(new Object(), output, iteration.source.idSpace(),
				backingSpace(iteration.source),
				cancellation.evaluationId(), cancellation.ownerThreadId(), snapshot(iteration.source),
				NativeEntryBindings.snapshot(iteration.base),
				Arrays.stream(iteration.groupSlots).boxed().toList(), List.copyOf(groupNames), List.copyOf(aggregates),
				input, physical.retention(), Membership.of(bound.channels()), anchor);
		return new NativePhysicalOutputEvidence(receipt, output, columns);
	}

	/**
	 * Describes a plain row result that copies sourceSlots[i] into the output name targetNames[i];
	 * it returns null when any mapping is ambiguous or unsupported.
	 */
	static NativePhysicalOutputEvidence rdfRows(SlotPlan input, NativeAggregateCostQuotes.Input quote,
			NativeLmdbQuerySource source, BindingSet bindings, int[] sourceSlots, String[] targetNames) {
		NativePhysicalInputRecipe recipe = NativePhysicalInputRecipe.capture(input);
		if (recipe == null || SlotPlan.requiresPhysicalCells(input)
				|| !(source instanceof SyntheticValueSource synthetic)
				|| synthetic.executionContext() == null) {
			return null;
		}
		// Keyed by source slot, so every target name fed from the same slot shares one Column
		// object.
		Map<Integer, Column> definitions = new HashMap<>();
		Map<String, Column> columns = new LinkedHashMap<>();
		for (int index = 0; index < sourceSlots.length; index++) {
			// A negative source slot has no column to describe, so the whole result gets no
			// evidence.
			if (sourceSlots[index] < 0) {
				return null;
			}
			Column column = definitions.computeIfAbsent(sourceSlots[index],
					ignored -> new Column(new Object(), NativeResultCell.Kind.RDF_TERM, Domain.RDF_TERM,
							NativeAggregateResultDemand.FULL_VALUE, STATES));
			Column previous = columns.putIfAbsent(targetNames[index], column);
			// For example, sourceSlots [3,3] with names [a,b] gives a and b one shared column.
			// Slots [3,4] with names [a,a] reach here with two different columns and return null.
			if (previous != null && previous != column) {
				return null;
			}
		}
		NativeCancellationToken cancellation = synthetic.executionContext().cancellation();
		// A row result has no groups, aggregates, distinct channels or anchor, and streams its
		// rows.
		Receipt receipt = new Receipt(new Object(), quote, source.idSpace(), backingSpace(source),
				cancellation.evaluationId(), cancellation.ownerThreadId(), snapshot(source),
				NativeEntryBindings.snapshot(bindings), List.of(), List.of(), List.of(), recipe,
				NativeAggregatePhysicalPlan.Retention.STREAMING,
				new Membership(List.of(), List.of(), List.of(), List.of()), null);
		return new NativePhysicalOutputEvidence(receipt, quote, columns);
	}

	/**
	 * Binding set equality alone does not cover supplied-ness, so each name of expected must also
	 * be supplied in both or in neither.
	 */
	static boolean sameEntry(org.eclipse.rdf4j.query.BindingSet expected,
			org.eclipse.rdf4j.query.BindingSet actual) {
		if (!expected.equals(actual)) {
			return false;
		}
		for (String name : expected.getBindingNames()) {
			if (GraphFrameBindings.isSupplied(expected, name) != GraphFrameBindings.isSupplied(actual, name)) {
				return false;
			}
		}
		return true;
	}

	boolean matchesGrouping(SlotPlan input, int[] groups, AggregateSpec[] aggregates, NativeSlotLayout layout,
			NativeLmdbQuerySource source, BindingSet bindings) {
		// Cheap identity, bindings, group-slot and size checks run before the per-index name and
		// recipe comparisons below.
		if (!validFor(source) || !sameEntry(receipt.bindings, bindings)
				|| !receipt.groups.equals(Arrays.stream(groups).boxed().toList())
				|| aggregates.length != receipt.aggregates.size() || !receipt.input.matches(input)) {
			return false;
		}
		for (int index = 0; index < groups.length; index++) {
			if (!receipt.groupNames.get(index).equals(layout.slotName(groups[index]))) {
				return false;
			}
		}
		for (int index = 0; index < aggregates.length; index++) {
			// AggregateRecipe.of returns null for a custom aggregate, which never equals a
			// recorded recipe.
			if (!receipt.aggregates.get(index).equals(AggregateRecipe.of(aggregates[index]))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Only a synthetic source with an execution context qualifies; it must also share the backing
	 * family and snapshot, and come from the same evaluation id and owner thread.
	 */
	boolean validFor(NativeLmdbQuerySource source) {
		if (!(source instanceof SyntheticValueSource synthetic) || synthetic.executionContext() == null
				|| !sourceFamilyMatches(source)) {
			return false;
		}
		NativeCancellationToken cancellation = synthetic.executionContext().cancellation();
		return cancellation.evaluationId() == receipt.evaluation
				&& cancellation.ownerThreadId() == receipt.owner;
	}

	boolean sourceFamilyMatches(NativeLmdbQuerySource source) {
		long actualSnapshot = snapshot(source);
		// Backing spaces compare by reference. Long.MIN_VALUE means no snapshot was captured, and
		// then any snapshot passes; otherwise the live snapshot must be known and equal. For
		// example, receipt 7 against live MIN_VALUE fails.
		return receipt.backingSpace == backingSpace(source)
				&& (receipt.snapshot == Long.MIN_VALUE
						|| (actualSnapshot != Long.MIN_VALUE && actualSnapshot == receipt.snapshot));
	}

	/**
	 * Unwraps nested synthetic delegates until a non-synthetic source is reached, and returns that
	 * source's id space.
	 */
	private static Object backingSpace(NativeLmdbQuerySource source) {
		return source instanceof SyntheticValueSource synthetic ? backingSpace(synthetic.delegate)
				: source.idSpace();
	}

	Object completeIdSpace() {
		return receipt.idSpace;
	}

	/**
	 * A parallel source is checked first and reports its own snapshot id; synthetic wrappers defer
	 * to their delegate, and anything else gives the Long.MIN_VALUE sentinel.
	 */
	private static long snapshot(NativeLmdbQuerySource source) {
		if (source instanceof NativeLmdbQuerySource.ParallelSource parallel) {
			return parallel.snapshotId();
		}
		return source instanceof SyntheticValueSource synthetic ? snapshot(synthetic.delegate) : Long.MIN_VALUE;
	}

	Column column(String name) {
		return columns.get(name);
	}

	Map<String, Column> columns() {
		return columns;
	}

	NativeAggregatePhysicalPlan.ColdAnchor anchor() {
		return receipt.anchor;
	}

	NativeAggregateCostQuotes.Input quotedInput() {
		return quotedInput;
	}

	/**
	 * The receipt is shared, so sameReceipt against this instance holds only when the new columns
	 * and quote also equal this one's.
	 */
	NativePhysicalOutputEvidence withColumns(NativeAggregateCostQuotes.Input input,
			Map<String, Column> mapped) {
		return new NativePhysicalOutputEvidence(receipt, input, mapped);
	}

	boolean sameReceipt(NativePhysicalOutputEvidence actual) {
		// Reference equality on the receipt ties a match to one specific capture, not to
		// equal-looking fields.
		return actual != null && receipt == actual.receipt && columns.equals(actual.columns)
				&& quotedInput.equals(actual.quotedInput);
	}
}
