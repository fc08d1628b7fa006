/*
 * Lowers a slot-plan subtree that feeds an aggregate, or a join core that feeds rows, into a
 * native kernel IR plus its bindings, or declines it with a reason string. Aggregates first try
 * special shapes (type matrix, node-domain intersection, weighted computed counts, shared-factor
 * projections). If none fits, a builder lowers the join core with its peeled filters. If that
 * fails, the plan itself is used as row producer when the bridge is enabled or the failure reason
 * asks for it. HAVING conditions are matched to a single aggregate-versus-integer comparison. Row
 * lowering follows the same pattern: build the core, optional arms and filters, then bridge or
 * decline.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.query.algebra.And;
import org.eclipse.rdf4j.query.algebra.Compare;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.ValueConstant;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.query.algebra.Var;

@Experimental
final class LmdbNativeKernelLowering {

	/**
	 * Chooses the aggregate lowering strategy in a fixed order: the earliest match wins, and each
	 * strategy that does not fit returns null so the next is tried. Failures reached through
	 * aggregateDeclineOrBridge either bridge or record a decline on declineTarget before returning
	 * null.
	 */
	private static Lowered lowerAggregateInternal(SlotPlan arg, RowState row, int[] groupSlots,
			AggregateSpec[] aggregates, LmdbNativeKernelIr.Having having, TupleExpr declineTarget, boolean preferScans,
			boolean scanVariablePredicates, boolean allowFixedContexts) {
		// Physical-cell plans skip all special shapes and go straight through a result transfer.
		// The required mask collects one bit per group or aggregate slot; for example, group slots
		// {1, 3} give 0b1010 = 10 before the aggregate bits are added.
		if (SlotPlan.requiresPhysicalCells(arg)) {
			long required = 0L;
			for (final int slot : groupSlots) {
				if (slot >= 0) {
					required |= 1L << slot;
				}
			}
			for (final AggregateSpec aggregate : aggregates) {
				// Any aggregate that wants less than the full value declines here, before the
				// transfer is built.
				if (aggregate.resultDemand != NativeAggregateResultDemand.FULL_VALUE) {
					decline(declineTarget, "agg:typed-native-result-boundary");
					return null;
				}
				// The aggregate's row inputs are computed against slots already assured by the
				// plan or bound in the row, so only the slots still needed are added.
				required |= aggregate.rowInputMask(SlotPlan.assuredMask(arg) | row.boundMask());
				if (aggregate.slot >= 0) {
					required |= 1L << aggregate.slot;
				}
			}
			// A null transfer means the required slots cannot be carried across, so the whole
			// aggregate declines rather than falling back.
			final NativeLogicalResultTransferPlan transfer = NativeLogicalResultTransferPlan.close(arg, row,
					required);
			if (transfer == null) {
				decline(declineTarget, "agg:typed-native-result-boundary");
				return null;
			}
			return lowerAggregateWithPlanProducer(transfer, row, groupSlots, aggregates, having);
		}
		// The non-physical path enforces the same full-value demand before any shape is tried.
		for (final AggregateSpec aggregate : aggregates) {
			if (aggregate.resultDemand != NativeAggregateResultDemand.FULL_VALUE) {
				decline(declineTarget, "agg:typed-native-result-boundary");
				return null;
			}
		}
		final Lowered typeMatrix = lowerTypeMatrixAggregate(arg, groupSlots, aggregates, having);
		if (typeMatrix != null) {
			return typeMatrix;
		}
		final Lowered nodeDomainIntersection = lowerNodeDomainIntersectionAggregate(arg, row, groupSlots, aggregates,
				having);
		if (nodeDomainIntersection != null) {
			return nodeDomainIntersection;
		}
		// Both weighted and projection shapes are skipped when scans are preferred or variable
		// predicates must be scanned.
		if (!preferScans && !scanVariablePredicates
				&& preferWeightedComputedCount(arg, row, groupSlots, aggregates)) {
			final Lowered weighted = lowerAggregateWithPlanProducer(arg, row, groupSlots, aggregates, having);
			if (weighted != null) {
				return new Lowered(weighted.kernel, weighted.bindings, "agg:weighted-computed-wildcard");
			}
		}
		if (!preferScans && !scanVariablePredicates && arg instanceof MultiJoinPlan
				&& LmdbNativePackedFtree.projectionAggregateCandidate((MultiJoinPlan) arg, row, groupSlots,
						aggregates)) {
			final Lowered projected = lowerAggregateWithPlanProducer(arg, row, groupSlots, aggregates, having);
			// A projected lowering is kept only if it actually produced aggregate projections or a
			// weighted plan count; otherwise control falls through to the generic builder.
			if (projected != null && (projected.kernel.aggregateProjections != null
					|| LmdbNativeKernelIr.weightedPlanCount(projected.kernel))) {
				return new Lowered(projected.kernel, projected.bindings, "agg:shared-factor-projections");
			}
		}
		final List<MaskedFilter> filters = new ArrayList<MaskedFilter>();
		SlotPlan core = arg;
		// The condition tests arg, not core, so it is fixed for the whole loop. Filters are
		// collected outermost first while unwrapping down to the first non-filter plan.
		while (SlotPlan.encounterOrderReplaySafe(arg) && core instanceof FilterPlan) {
			final FilterPlan filterPlan = (FilterPlan) core;
			filters.add(new MaskedFilter(filterPlan.filter, filterPlan.filterMask));
			core = filterPlan.arg;
		}
		final Builder builder = new Builder(row, "agg:");
		// Slots assured by the plan or already bound in the row count as available inputs for
		// aggregates.
		builder.aggregateInputAssuredMask = SlotPlan.assuredMask(arg) | row.boundMask();
		builder.preferScans = preferScans;
		builder.scanVariablePredicates = scanVariablePredicates;
		builder.allowFixedContexts = allowFixedContexts;
		// An empty operand still yields the aggregate's empty group.
		if (core instanceof EmptyPlan) {
			builder.lowerEmptyAggregate(groupSlots, aggregates);
		} else {
			// Join lowering failure hands the builder's own reason to the bridge-or-decline path.
			if (!builder.lowerJoinOperand(core, filters, row)) {
				return aggregateDeclineOrBridge(arg, row, groupSlots, aggregates, having, declineTarget,
						builder.reason);
			}
			// Lowering can succeed yet add no join operands; that case is treated as a failure
			// with its own reason.
			if (builder.joinOperands == 0) {
				return aggregateDeclineOrBridge(arg, row, groupSlots, aggregates, having, declineTarget,
						"agg:no-children");
			}
			for (final MaskedFilter masked : filters) {
				// Peeled filters must each lower strictly; the first one that cannot sends the
				// whole aggregate to the bridge-or-decline path.
				if (!builder.lowerFilterStrict(masked)) {
					return aggregateDeclineOrBridge(arg, row, groupSlots, aggregates, having, declineTarget,
							builder.reason);
				}
			}
		}
		final Lowered lowered = builder.buildAggregate(groupSlots, aggregates, having,
				distinctExpected(arg, row, groupSlots.length > 0));
		if (lowered == null) {
			return aggregateDeclineOrBridge(arg, row, groupSlots, aggregates, having, declineTarget, builder.reason);
		}
		// When bind hooks were registered and any aggregate still reads slots that are not
		// assured, the builder's result is discarded and the aggregate is re-lowered with the plan
		// as producer.
		if (!builder.bindHooks.isEmpty()) {
			for (final AggregateSpec aggregate : aggregates) {
				if (aggregate.rowInputMask(builder.aggregateInputAssuredMask) != 0L) {
					return lowerAggregateWithPlanProducer(arg, row, groupSlots, aggregates, having);
				}
			}
		}
		return lowered;
	}

	/**
	 * True only for ungrouped-order, grouped queries whose aggregates are all plain non-distinct
	 * COUNTs over a weighted projection candidate containing a computed value copy. Factor rows
	 * must be enabled, and the system property is on unless set to exactly "false".
	 */
	static boolean preferWeightedComputedCount(final SlotPlan arg, final RowState row, final int[] groupSlots,
			final AggregateSpec[] aggregates) {
		if (row.encounterOrderRequired || groupSlots.length == 0 || aggregates.length == 0
				|| !LmdbNativeFactorRows.enabled()
				|| "false".equals(System.getProperty(
						"rdf4j.lmdb.janinoCodegen.weightedComputedGroups", "true"))
				|| !LmdbWildcardPredicateBatch.weightedProjectionCandidate(arg)
				|| !NativeGroupIteration.containsComputedValueCopy(arg)) {
			return false;
		}
		for (final AggregateSpec aggregate : aggregates) {
			if (aggregate.kind != AggKind.COUNT || aggregate.distinct) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds a kernel with no producers and a type-matrix terminal. The bindings are empty apart
	 * from the group layout and one type-matrix request taken from the plan. A HAVING clause
	 * always rules this shape out.
	 */
	private static Lowered lowerTypeMatrixAggregate(final SlotPlan arg, final int[] groupSlots,
			final AggregateSpec[] aggregates, final LmdbNativeKernelIr.Having having) {
		if (having != null) {
			return null;
		}
		final LmdbTypeMatrixPlan plan = LmdbTypeMatrixPlan.tryCreate(arg, groupSlots, aggregates);
		if (plan == null) {
			return null;
		}
		final LmdbNativeKernelIr.TypeMatrixAggregate terminal =
				new LmdbNativeKernelIr.TypeMatrixAggregate(0, plan.linkage(),
						plan.subjectTypeKeyPosition, aggregates.length);
		final LmdbNativeKernelIr.Kernel kernel =
				new LmdbNativeKernelIr.Kernel(0, List.of(), terminal);
		final LmdbNativeKernelBindings.AggOut[] outputs = new LmdbNativeKernelBindings.AggOut[aggregates.length];
		for (int i = 0; i < aggregates.length; i++) {
			// Every aggregate output reads column 0 of the terminal.
			outputs[i] = new LmdbNativeKernelBindings.AggOut(aggregates[i], 0);
		}
		final LmdbNativeKernelBindings.KernelGroupLayout layout =
				new LmdbNativeKernelBindings.KernelGroupLayout(groupSlots.clone(), outputs);
		final LmdbNativeKernelBindings bindings =
				new LmdbNativeKernelBindings(new LmdbNativeKernelBindings.AdjacencyRequest[0], new long[0],
						new int[0], new LmdbNativeKernelBindings.DomainRequest[0],
						new LmdbNativeKernelBindings.FilterHook[0], new int[0], List.of(), layout, false)
						.withTypeMatrixRequests(new LmdbNativeKernelBindings.TypeMatrixRequest[] {
								new LmdbNativeKernelBindings.TypeMatrixRequest(plan.subjectTypePredicate,
										plan.objectTypePredicate, plan.predicateFilters, plan.edgePredicateSlot) });
		return new Lowered(kernel, bindings);
	}

	/**
	 * Uses the same HAVING and tryCreate test as the lowering, without building the kernel.
	 */
	static boolean typeMatrixAggregate(final SlotPlan arg, final int[] groupSlots,
			final AggregateSpec[] aggregates, final LmdbNativeKernelIr.Having having) {
		return having == null && LmdbTypeMatrixPlan.tryCreate(arg, groupSlots, aggregates) != null;
	}

	/**
	 * Matches an ungrouped single COUNT(DISTINCT ?x), where ?x is unbound in the row, over a
	 * filter whose argument is a statement pattern and whose condition is an exists-pattern
	 * varying only ?x. The count is then of nodes present in both patterns' subject-or-object
	 * domains.
	 */
	private static Lowered lowerNodeDomainIntersectionAggregate(final SlotPlan arg, final RowState row,
			final int[] groupSlots, final AggregateSpec[] aggregates, final LmdbNativeKernelIr.Having having) {
		if (groupSlots.length != 0 || aggregates.length != 1 || having != null) {
			return null;
		}
		final AggregateSpec aggregate = aggregates[0];
		if (aggregate.kind != AggKind.COUNT || !aggregate.distinct || aggregate.slot < 0
				|| row.slots[aggregate.slot] != -1L || !(arg instanceof FilterPlan)) {
			return null;
		}
		final FilterPlan filterPlan = (FilterPlan) arg;
		if (!(filterPlan.arg instanceof PatternPlan)) {
			return null;
		}
		final PatternPlan outer = (PatternPlan) filterPlan.arg;
		NativeBooleanFilter condition = NativeFilterLease.inspect(filterPlan.filter);
		// A recording wrapper is unwrapped once so the exists filter underneath it can be
		// recognised.
		if (condition instanceof RecordingNativeBooleanFilter) {
			condition = NativeFilterLease.inspect(((RecordingNativeBooleanFilter) condition).delegate);
		}
		if (!(condition instanceof StatementPatternExistsFilter)) {
			return null;
		}
		final StatementPatternExistsFilter exists = (StatementPatternExistsFilter) condition;
		// Both patterns must be unrestricted and ?x must be the exists filter's only varying slot;
		// otherwise the count would depend on other bindings.
		if (exists.varyingSlots.length != 1 || exists.varyingSlots[0] != aggregate.slot
				|| !unrestrictedNodeDomain(outer) || !unrestrictedNodeDomain(exists)) {
			return null;
		}
		final int outerField = outer.quadPositionOfSlot(aggregate.slot);
		final int existsField = nodeDomainField(exists, aggregate.slot);
		// Predicate or context positions (field values 1, 3 or -1) are rejected; only subject 0 or
		// object 2 qualify.
		if (!subjectOrObject(outerField) || !subjectOrObject(existsField)) {
			return null;
		}
		// One producer feeding a COUNT(*) terminal with no group slots and no HAVING. The
		// aggregate slot is passed as the only value slot in the bindings.
		final LmdbNativeKernelIr.EnumerateNodeDomainIntersection producer =
				new LmdbNativeKernelIr.EnumerateNodeDomainIntersection(0, 0);
		final LmdbNativeKernelIr.Aggregate terminal =
				new LmdbNativeKernelIr.Aggregate(new int[0],
						new LmdbNativeKernelIr.AggregateOutput[] {
								LmdbNativeKernelIr.AggregateOutput.countStar() },
						null, LmdbNativeKernelIr.OutputMods.none());
		final LmdbNativeKernelIr.Kernel kernel =
				new LmdbNativeKernelIr.Kernel(1, List.of(producer), terminal);
		final LmdbNativeKernelBindings.KernelGroupLayout layout =
				new LmdbNativeKernelBindings.KernelGroupLayout(new int[0],
						new LmdbNativeKernelBindings.AggOut[] {
								new LmdbNativeKernelBindings.AggOut(aggregate, 0) });
		final LmdbNativeKernelBindings bindings =
				new LmdbNativeKernelBindings(new LmdbNativeKernelBindings.AdjacencyRequest[0],
						new long[0], new int[0], new LmdbNativeKernelBindings.DomainRequest[0],
						new LmdbNativeKernelBindings.FilterHook[0], new int[] { aggregate.slot },
						List.of(), layout, false)
						.withNodeDomainIntersectionRequests(new LmdbNativeKernelBindings.NodeDomainIntersectionRequest[] {
								new LmdbNativeKernelBindings.NodeDomainIntersectionRequest(
										outerField == 0,
										existsField == 0) });
		return new Lowered(kernel, bindings);
	}

	/**
	 * Runs the full lowering and keeps only whether it succeeded, so the built kernel is
	 * discarded.
	 */
	static boolean nodeDomainIntersectionAggregate(final SlotPlan arg, final RowState row,
			final int[] groupSlots, final AggregateSpec[] aggregates, final LmdbNativeKernelIr.Having having) {
		return lowerNodeDomainIntersectionAggregate(arg, row, groupSlots, aggregates, having) != null;
	}

	/**
	 * Requires no range restriction, no fixed or named context scope, no slot used twice, an
	 * unbound context, and variables for subject, predicate and object.
	 */
	private static boolean unrestrictedNodeDomain(final PatternPlan pattern) {
		return pattern.range == null && !pattern.contexts.isFixed() && !pattern.namedContextScope
				&& !pattern.hasRepeatedSlot() && unboundContext(pattern.c)
				&& allVariable(pattern.s, pattern.p, pattern.o);
	}

	private static boolean unrestrictedNodeDomain(final StatementPatternExistsFilter pattern) {
		return !pattern.contexts.isFixed() && !pattern.namedContextScope && unboundContext(pattern.c)
				&& allVariable(pattern.s, pattern.p, pattern.o);
	}

	/**
	 * A context term counts as unbound only if it is neither a constant nor tied to a slot.
	 */
	private static boolean unboundContext(final Term term) {
		return !term.isConstant() && !term.hasSlot();
	}

	private static boolean allVariable(final Term... terms) {
		for (final Term term : terms) {
			if (term.isConstant()) {
				return false;
			}
		}
		return true;
	}

	// Quad position of the slot in the pattern: 0 for subject, 2 for object, -1 otherwise.
	private static int nodeDomainField(final StatementPatternExistsFilter pattern, final int slot) {
		// Subject is checked first, so a slot appearing in both subject and object reports 0.
		if (!pattern.s.isConstant() && pattern.s.slot == slot) {
			return 0;
		}
		if (!pattern.o.isConstant() && pattern.o.slot == slot) {
			return 2;
		}
		return -1;
	}

	private static boolean subjectOrObject(final int field) {
		return field == 0 || field == 2;
	}

	/**
	 * Returns null when the sink is disabled or nothing matches. For a conjunction, only the first
	 * recognisable conjunct, searched left first, is returned. Constant-on-the-left forms are
	 * flipped: HAVING (5 < ?c) becomes ?c GT 5, giving threshold 5 and op code 4 for the aggregate
	 * named c.
	 */
	static LmdbNativeKernelIr.Having recognizeHaving(final ValueExpr condition,
			final AggregateSpec[] aggregates) {
		if (condition == null || !havingSinkEnabled()) {
			return null;
		}
		if (condition instanceof And) {
			final LmdbNativeKernelIr.Having left = recognizeHaving(((And) condition).getLeftArg(), aggregates);
			return left != null ? left : recognizeHaving(((And) condition).getRightArg(), aggregates);
		}
		if (!(condition instanceof Compare)) {
			return null;
		}
		final Compare compare = (Compare) condition;
		Compare.CompareOp op = compare.getOperator();
		String name = aggregateVariableName(compare.getLeftArg());
		Long threshold = exactIntegerConstant(compare.getRightArg());
		if (name == null || threshold == null) {
			name = aggregateVariableName(compare.getRightArg());
			threshold = exactIntegerConstant(compare.getLeftArg());
			op = reverseCompare(op);
		}
		if (name == null || threshold == null) {
			return null;
		}
		// The comparison is tied to the first aggregate whose name matches; names that match no
		// aggregate give null.
		for (int i = 0; i < aggregates.length; i++) {
			if (name.equals(aggregates[i].name)) {
				return new LmdbNativeKernelIr.Having(i, irCompareOp(op), threshold);
			}
		}
		return null;
	}

	private static String aggregateVariableName(final ValueExpr expr) {
		// Only an unbound variable names an aggregate result; a Var carrying a value is treated as
		// a constant, not a name.
		return expr instanceof Var && !((Var) expr).hasValue() ? ((Var) expr).getName() : null;
	}

	/**
	 * Accepts only XSD integer-family literals that fit a long. A value such as 2^63 makes
	 * longValueExact throw ArithmeticException, so the result is null.
	 */
	private static Long exactIntegerConstant(final ValueExpr expr) {
		if (!(expr instanceof ValueConstant) || !(((ValueConstant) expr).getValue() instanceof Literal)) {
			return null;
		}
		final Literal literal = (Literal) ((ValueConstant) expr).getValue();
		final CoreDatatype.XSD datatype = literal.getCoreDatatype().asXSDDatatypeOrNull();
		if (datatype == null || !datatype.isIntegerDatatype()) {
			return null;
		}
		try {
			return literal.integerValue().longValueExact();
		} catch (final ArithmeticException | IllegalArgumentException ignored) {
			return null;
		}
	}

	/**
	 * Swapping operands mirrors the ordering operators; EQ and NE are symmetric and pass through
	 * unchanged.
	 */
	private static Compare.CompareOp reverseCompare(final Compare.CompareOp op) {
		switch (op) {
		case LT:
			return Compare.CompareOp.GT;
		case LE:
			return Compare.CompareOp.GE;
		case GT:
			return Compare.CompareOp.LT;
		case GE:
			return Compare.CompareOp.LE;
		default:
			return op;
		}
	}

	/**
	 * Codes run EQ=0, NE=1, LT=2, LE=3, GT=4; GE and any other operator fall to the default, 5.
	 */
	private static int irCompareOp(final Compare.CompareOp op) {
		switch (op) {
		case EQ:
			return 0;
		case NE:
			return 1;
		case LT:
			return 2;
		case LE:
			return 3;
		case GT:
			return 4;
		default:
			return 5;
		}
	}

	private static Lowered aggregateDeclineOrBridge(final SlotPlan arg, final RowState row, final int[] groupSlots,
			final AggregateSpec[] aggregates, final LmdbNativeKernelIr.Having having,
			final TupleExpr declineTarget, final String reason) {
		// Subquery-plan and uncorrelated-witness failures retry with the plan producer even when
		// the bridge is disabled, and keep that result's own reason.
		if (reason != null && (reason.contains("NativeSubqueryPlan")
				|| "agg:witness-uncorrelated".equals(reason))) {
			final Lowered semantic = lowerAggregateWithPlanProducer(arg, row, groupSlots, aggregates, having);
			if (semantic != null) {
				return semantic;
			}
		}
		// With the bridge enabled, a successful bridged result is tagged with the failure reason
		// that triggered it.
		if (planBridgeEnabled()) {
			final Lowered bridged = lowerAggregateWithPlanProducer(arg, row, groupSlots, aggregates, having);
			if (bridged != null) {
				return new Lowered(bridged.kernel, bridged.bindings, reason);
			}
		}
		decline(declineTarget, reason);
		return null;
	}

	// Lowers the aggregate with the plan itself as row producer. Count-only aggregates over filters may first
	// try a factored plan with the guard filters peeled off and lowered as id filters.

	private static Lowered lowerAggregateWithPlanProducer(final SlotPlan arg, final RowState row,
			final int[] groupSlots, final AggregateSpec[] aggregates, final LmdbNativeKernelIr.Having having) {
		// Builds the required-slot mask from group slots and aggregate inputs, then lowers the
		// whole plan as the row source.
		final Builder bridge = new Builder(row, "agg:");
		bridge.aggregateInputAssuredMask = SlotPlan.assuredMask(arg) | row.boundMask();
		long requiredMask = 0L;
		for (final int groupSlot : groupSlots) {
			if (groupSlot >= 0) {
				requiredMask |= 1L << groupSlot;
			}
		}
		for (final AggregateSpec aggregate : aggregates) {
			requiredMask |= aggregate.rowInputMask(bridge.aggregateInputAssuredMask);
			// A plain non-distinct COUNT whose slot is already assured needs no values from that
			// slot, so its bit is left out; every other aggregate slot is required.
			if (aggregate.slot >= 0
					&& (aggregate.kind != AggKind.COUNT || aggregate.distinct
							|| (bridge.aggregateInputAssuredMask & (1L << aggregate.slot)) == 0L)) {
				requiredMask |= 1L << aggregate.slot;
			}
		}
		// An empty aggregate array leaves countsOnly false.
		boolean countsOnly = aggregates.length > 0;
		for (final AggregateSpec aggregate : aggregates) {
			countsOnly &= aggregate.kind == AggKind.COUNT && !aggregate.distinct;
		}
		// Guard peeling is opt-in, since Boolean.getBoolean is false unless the property is
		// "true". It is also skipped when factor plans are explicitly set to "false".
		if (countsOnly && arg instanceof FilterPlan
				&& Boolean.getBoolean("rdf4j.lmdb.janinoCodegen.factorGuardPeeling")
				&& !"false".equals(System.getProperty("rdf4j.lmdb.janinoCodegen.factorPlans"))) {
			final List<FilterPlan> filters = new ArrayList<>();
			SlotPlan core = arg;
			long demanded = requiredMask;
			// Peeling stops at a filter whose mask is -1 (all bits set). The slots read by each
			// peeled filter are added to the demand so the core still produces them.
			while (core instanceof FilterPlan && ((FilterPlan) core).filterMask != -1L) {
				final FilterPlan filter = (FilterPlan) core;
				filters.add(filter);
				demanded |= filter.filterMask;
				core = filter.arg;
			}
			if (!filters.isEmpty()) {
				final Builder factored = new Builder(row, "agg:");
				factored.aggregateInputAssuredMask = SlotPlan.assuredMask(core) | row.boundMask();
				factored.lowerPlanRows(core, demanded, false);
				boolean admitted = true;
				// Peeled filters are lowered as id filters innermost first, the reverse of
				// collection order; any filter that cannot be lowered abandons the factored
				// attempt.
				for (int i = filters.size() - 1; i >= 0; i--) {
					if (!factored.lowerIdFilter(Builder.inspectFilter(filters.get(i).filter))) {
						admitted = false;
						break;
					}
				}
				if (admitted) {
					final Lowered lowered = factored.buildAggregate(groupSlots, aggregates, having,
							distinctExpected(arg, row, groupSlots.length > 0));
					// The factored lowering is kept only if the resulting kernel really carries a
					// factor plan; otherwise the unfactored bridge below runs.
					if (lowered != null && LmdbNativeKernelIr.factorPlan(lowered.kernel) != null) {
						return lowered;
					}
				}
			}
		}
		bridge.lowerPlanRows(arg, requiredMask, countsOnly);
		return bridge.buildAggregate(groupSlots, aggregates, having, distinctExpected(arg, row, groupSlots.length > 0));
	}

	/**
	 * Grouped aggregates always get 16. Otherwise the row estimate under the bound mask is used,
	 * falling back to the plain estimate when it is non-finite or non-positive, and the result is
	 * clamped to 16..16384. For example, 100.2 gives 101, 50000 gives 16384, and NaN gives 16.
	 */
	private static int distinctExpected(final SlotPlan arg, final RowState row, final boolean grouped) {
		if (grouped) {
			return 16;
		}
		double estimate = arg.estimateRows(row, row.boundMask());
		if (!Double.isFinite(estimate) || estimate <= 0.0d) {
			estimate = arg.estimate(row);
		}
		if (!Double.isFinite(estimate) || estimate <= 16.0d) {
			return 16;
		}
		return (int) Math.min(16_384.0d, Math.ceil(estimate));
	}

	// Lowers a join core with its optional arms and filters, bridging or declining when a step fails.

	private static Lowered lowerRowCore(SlotPlan original, final SlotPlan core,
			final List<SlotPlan> optionalArms,
			final List<MaskedFilter> outerFilters, final RowState row, final TupleExpr declineTarget,
			final boolean preferScans, final Set<Long> scanPredicates, final boolean scanVariablePredicates,
			final boolean suppressHash) {
		// Row lowering uses an empty reason prefix, unlike the "agg:" prefix of aggregate
		// builders.
		final Builder builder = new Builder(row, "");
		builder.preferScans = preferScans;
		builder.scanPredicates = scanPredicates;
		builder.scanVariablePredicates = scanVariablePredicates;
		builder.suppressHash = suppressHash;
		final List<MaskedFilter> coreFilters = new ArrayList<>(0);
		if (!builder.lowerJoinOperand(core, coreFilters, row)) {
			return rowDeclineOrBridge(original, row, declineTarget, builder.reason);
		}
		if (builder.joinOperands == 0) {
			return rowDeclineOrBridge(original, row, declineTarget, "no-children");
		}
		// Optional arms are lowered after the core; the first arm that fails goes to
		// bridge-or-decline with the builder's reason.
		for (final SlotPlan arm : optionalArms) {
			if (!builder.lowerOptionalArm(arm)) {
				return rowDeclineOrBridge(original, row, declineTarget, builder.reason);
			}
		}
		// Core filters gathered during join lowering go in before the outer filters. Both use the
		// non-strict lowerFilter, whose result is not checked.
		for (final MaskedFilter masked : coreFilters) {
			builder.lowerFilter(masked);
		}
		for (final MaskedFilter masked : outerFilters) {
			builder.lowerFilter(masked);
		}
		final Lowered lowered = builder.build();
		// A null build is reported as "no-columns".
		if (lowered == null) {
			return rowDeclineOrBridge(original, row, declineTarget, "no-columns");
		}
		return lowered;
	}

	private static Lowered rowDeclineOrBridge(final SlotPlan original, final RowState row,
			final TupleExpr declineTarget, final String reason) {
		// Optional arms chained on another optional always go to the plan producer with a null
		// reason, even when the bridge is disabled.
		if ("optional-chained-on-optional".equals(reason)) {
			return lowerRowsWithPlanProducer(original, row, null);
		}
		if (planBridgeEnabled()) {
			return lowerRowsWithPlanBridge(original, row, reason);
		}
		decline(declineTarget, reason);
		return null;
	}

	/**
	 * Passes the failure reason through so the plan-producer result records why it was bridged.
	 */
	private static Lowered lowerRowsWithPlanBridge(final SlotPlan plan, final RowState row, final String reason) {
		return lowerRowsWithPlanProducer(plan, row, reason);
	}

}
