package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Set;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.order.StatementOrder;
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

	private static Lowered lowerTypeMatrixAggregate(SlotPlan arg, int[] groupSlots, AggregateSpec[] aggregates,
			LmdbNativeKernelIr.Having having) {
		// HAVING is not handled by the type-matrix path.
		if (having != null) {
			return null;
		}
		LmdbTypeMatrixPlan plan = LmdbTypeMatrixPlan.tryCreate(arg, groupSlots, aggregates);
		if (plan == null) {
			return null;
		}
		LmdbNativeKernelIr.TypeMatrixAggregate terminal = new LmdbNativeKernelIr.TypeMatrixAggregate(0,
				plan.linkage(), plan.subjectTypeKeyPosition, aggregates.length);
		// The kernel has no producers and no columns.
		LmdbNativeKernelIr.Kernel kernel = new LmdbNativeKernelIr.Kernel(0, List.of(), terminal);
		LmdbNativeKernelBindings.AggOut[] outputs = new LmdbNativeKernelBindings.AggOut[aggregates.length];
		for (int i = 0; i < aggregates.length; i++) {
			outputs[i] = new LmdbNativeKernelBindings.AggOut(aggregates[i], 0);
		}
		LmdbNativeKernelBindings.KernelGroupLayout layout = new LmdbNativeKernelBindings.KernelGroupLayout(
				groupSlots.clone(), outputs);
		LmdbNativeKernelBindings bindings = new LmdbNativeKernelBindings(
				new LmdbNativeKernelBindings.AdjacencyRequest[0], new long[0], new int[0],
				new LmdbNativeKernelBindings.DomainRequest[0], new LmdbNativeKernelBindings.FilterHook[0],
				new int[0], List.of(), layout, false)
				.withTypeMatrixRequests(new LmdbNativeKernelBindings.TypeMatrixRequest[] {
						new LmdbNativeKernelBindings.TypeMatrixRequest(plan.subjectTypePredicate,
								plan.objectTypePredicate, plan.predicateFilters, plan.edgePredicateSlot) });
		return new Lowered(kernel, bindings);
	}

	/**
	 * Mirrors the guards of lowerTypeMatrixAggregate without building anything. The two must stay
	 * in step.
	 */
	static boolean typeMatrixAggregate(SlotPlan arg, int[] groupSlots, AggregateSpec[] aggregates,
			LmdbNativeKernelIr.Having having) {
		if (having != null) {
			return false;
		}
		LmdbTypeMatrixPlan plan = LmdbTypeMatrixPlan.tryCreate(arg, groupSlots, aggregates);
		return plan != null;
	}

	private static Lowered lowerNodeDomainIntersectionAggregate(SlotPlan arg, RowState row, int[] groupSlots,
			AggregateSpec[] aggregates, LmdbNativeKernelIr.Having having) {
		// Only COUNT(DISTINCT ?x) qualifies, with no grouping and no HAVING, where ?x is still
		// unbound in the row (-1L) and the input is a filter directly over one pattern.
		if (groupSlots.length != 0 || aggregates.length != 1 || having != null) {
			return null;
		}
		AggregateSpec aggregate = aggregates[0];
		if (aggregate.kind != AggKind.COUNT || !aggregate.distinct || aggregate.slot < 0
				|| row.slots[aggregate.slot] != -1L || !(arg instanceof FilterPlan filterPlan)
				|| !(filterPlan.arg instanceof PatternPlan outer)) {
			return null;
		}
		NativeBooleanFilter condition = NativeFilterLease.inspect(filterPlan.filter);
		// A recording wrapper is unwrapped once to reach the inspected filter.
		if (condition instanceof RecordingNativeBooleanFilter recording) {
			condition = NativeFilterLease.inspect(recording.delegate);
		}
		if (!(condition instanceof StatementPatternExistsFilter exists)) {
			return null;
		}
		// The EXISTS pattern must vary only in the counted slot, and neither pattern may restrict
		// its node domain.
		if (exists.varyingSlots.length != 1 || exists.varyingSlots[0] != aggregate.slot
				|| !unrestrictedNodeDomain(outer) || !unrestrictedNodeDomain(exists)) {
			return null;
		}
		int outerField = outer.quadPositionOfSlot(aggregate.slot);
		int existsField = nodeDomainField(exists, aggregate.slot);
		// Position 0 is subject and 2 is object. Predicate and context positions decline.
		if (!subjectOrObject(outerField) || !subjectOrObject(existsField)) {
			return null;
		}
		LmdbNativeKernelIr.EnumerateNodeDomainIntersection producer = new LmdbNativeKernelIr.EnumerateNodeDomainIntersection(
				0, 0);
		LmdbNativeKernelIr.Aggregate terminal = new LmdbNativeKernelIr.Aggregate(new int[0],
				new LmdbNativeKernelIr.AggregateOutput[] { LmdbNativeKernelIr.AggregateOutput.countStar() }, null,
				LmdbNativeKernelIr.OutputMods.none());
		LmdbNativeKernelIr.Kernel kernel = new LmdbNativeKernelIr.Kernel(1, List.of(producer), terminal);
		LmdbNativeKernelBindings.KernelGroupLayout layout = new LmdbNativeKernelBindings.KernelGroupLayout(new int[0],
				new LmdbNativeKernelBindings.AggOut[] { new LmdbNativeKernelBindings.AggOut(aggregate, 0) });
		// The counted slot is the only output slot. Each request flag is true when that slot is
		// the subject of its pattern and false when it is the object.
		LmdbNativeKernelBindings bindings = new LmdbNativeKernelBindings(
				new LmdbNativeKernelBindings.AdjacencyRequest[0], new long[0], new int[0],
				new LmdbNativeKernelBindings.DomainRequest[0], new LmdbNativeKernelBindings.FilterHook[0],
				new int[] { aggregate.slot }, List.of(), layout, false)
				.withNodeDomainIntersectionRequests(new LmdbNativeKernelBindings.NodeDomainIntersectionRequest[] {
						new LmdbNativeKernelBindings.NodeDomainIntersectionRequest(outerField == 0, existsField == 0) });
		return new Lowered(kernel, bindings);
	}

	static boolean nodeDomainIntersectionAggregate(SlotPlan arg, RowState row, int[] groupSlots,
			AggregateSpec[] aggregates, LmdbNativeKernelIr.Having having) {
		return lowerNodeDomainIntersectionAggregate(arg, row, groupSlots, aggregates, having) != null;
	}

	/**
	 * Unlike the EXISTS variant, the outer pattern must also have no range and no repeated slot.
	 */
	private static boolean unrestrictedNodeDomain(PatternPlan pattern) {
		return pattern.range == null && !pattern.contexts.isFixed() && !pattern.namedContextScope
				&& !pattern.hasRepeatedSlot() && unboundContext(pattern.c)
				&& allVariable(pattern.s, pattern.p, pattern.o);
	}

	private static boolean unrestrictedNodeDomain(StatementPatternExistsFilter pattern) {
		return !pattern.contexts.isFixed() && !pattern.namedContextScope && unboundContext(pattern.c)
				&& allVariable(pattern.s, pattern.p, pattern.o);
	}

	private static boolean unboundContext(Term term) {
		return !term.isConstant() && !term.hasSlot();
	}

	private static boolean allVariable(Term... terms) {
		for (Term term : terms) {
			if (term.isConstant()) {
				return false;
			}
		}
		return true;
	}

	private static int nodeDomainField(StatementPatternExistsFilter pattern, int slot) {
		// The subject is checked first, so a slot in both subject and object reports 0. The result
		// is -1 when the slot is in neither.
		if (!pattern.s.isConstant() && pattern.s.slot == slot) {
			return 0;
		}
		if (!pattern.o.isConstant() && pattern.o.slot == slot) {
			return 2;
		}
		return -1;
	}

	private static boolean subjectOrObject(int field) {
		return field == 0 || field == 2;
	}

	/**
	 * Recognise a HAVING predicate as an integral threshold over one aggregate
	 * column.
	 */
	static LmdbNativeKernelIr.Having recognizeHaving(ValueExpr condition, AggregateSpec[] aggregates) {
		if (condition == null || !havingSinkEnabled()) {
			return null;
		}
		if (condition instanceof And) {
			// Only one conjunct becomes the Having. The left one is preferred, and the right is
			// tried only when the left is not recognised.
			LmdbNativeKernelIr.Having left = recognizeHaving(((And) condition).getLeftArg(), aggregates);
			return left != null ? left : recognizeHaving(((And) condition).getRightArg(), aggregates);
		}
		if (!(condition instanceof Compare compare)) {
			return null;
		}
		Compare.CompareOp op = compare.getOperator();
		String name = aggregateVariableName(compare.getLeftArg());
		Long threshold = exactIntegerConstant(compare.getRightArg());
		// If the aggregate is not on the left, the mirrored form is tried. "5 < ?n" is read as "?n
		// > 5", so the operator is reversed along with the sides.
		if (name == null || threshold == null) {
			name = aggregateVariableName(compare.getRightArg());
			threshold = exactIntegerConstant(compare.getLeftArg());
			op = reverseCompare(op);
		}
		if (name == null || threshold == null) {
			return null;
		}
		for (int i = 0; i < aggregates.length; i++) {
			if (name.equals(aggregates[i].name)) {
				// i is the aggregate's column index, and the first aggregate with a matching name
				// wins.
				return new LmdbNativeKernelIr.Having(i, irCompareOp(op), threshold);
			}
		}
		return null;
	}

	private static String aggregateVariableName(ValueExpr expr) {
		// Only an unbound Var names an aggregate. A Var carrying a value is a constant.
		return expr instanceof Var && !((Var) expr).hasValue() ? ((Var) expr).getName() : null;
	}

	private static Long exactIntegerConstant(ValueExpr expr) {
		if (!(expr instanceof ValueConstant) || !(((ValueConstant) expr).getValue() instanceof Literal)) {
			return null;
		}
		Literal literal = (Literal) ((ValueConstant) expr).getValue();
		CoreDatatype.XSD datatype = literal.getCoreDatatype().asXSDDatatypeOrNull();
		// Only XSD integer-family datatypes qualify. A decimal such as 5.0 is rejected even though
		// its value is integral.
		if (datatype == null || !datatype.isIntegerDatatype()) {
			return null;
		}
		try {
			// Values outside the long range and malformed labels both throw, and both mean the
			// threshold is not recognised.
			return literal.integerValue().longValueExact();
		} catch (ArithmeticException | IllegalArgumentException ignored) {
			return null;
		}
	}

	private static Compare.CompareOp reverseCompare(Compare.CompareOp op) {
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
			// EQ and NE are symmetric and pass through unchanged.
			return op;
		}
	}

	private static int irCompareOp(Compare.CompareOp op) {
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
		// GE, and any operator not listed, maps to 5. These codes are what Having receives.
		default:
			return 5;
		}
	}

	private static Lowered aggregateDeclineOrBridge(SlotPlan arg, RowState row, int[] groupSlots,
			AggregateSpec[] aggregates, LmdbNativeKernelIr.Having having, TupleExpr declineTarget, String reason) {
		// These reasons try the plan producer whatever planBridgeEnabled says. A success is
		// returned without the decline reason.
		if (reason != null
				&& ("agg:witness-uncorrelated".equals(reason) || reason.contains("NativeSubqueryPlan"))) {
			Lowered semantic = lowerAggregateWithPlanProducer(arg, row, groupSlots, aggregates, having);
			if (semantic != null) {
				return semantic;
			}
		}
		if (planBridgeEnabled()) {
			Lowered bridged = lowerAggregateWithPlanProducer(arg, row, groupSlots, aggregates, having);
			if (bridged != null) {
				// A bridged result carries the decline reason with it.
				return new Lowered(bridged.kernel, bridged.bindings, reason);
			}
		}
		// Records the decline metric and returns null, meaning no kernel.
		decline(declineTarget, reason);
		return null;
	}

	/**
	 * Lower an aggregate whose input is produced by one PlanRows producer.
	 */
	private static Lowered lowerAggregateWithPlanProducer(SlotPlan arg, RowState row, int[] groupSlots,
			AggregateSpec[] aggregates, LmdbNativeKernelIr.Having having) {
		Builder bridge = new Builder(row, "agg:");
		bridge.aggregateInputAssuredMask = SlotPlan.assuredMask(arg) | row.boundMask();
		long requiredMask = 0L;
		for (int groupSlot : groupSlots) {
			if (groupSlot >= 0) {
				requiredMask |= 1L << groupSlot;
			}
		}
		for (AggregateSpec aggregate : aggregates) {
			requiredMask |= aggregate.rowInputMask(bridge.aggregateInputAssuredMask);
			// A non-distinct COUNT over a slot the input always binds only needs each row to
			// exist, so that slot is left out of the mask. Every other aggregate slot must be
			// materialised.
			if (aggregate.slot >= 0 && (aggregate.kind != AggKind.COUNT || aggregate.distinct
					|| (bridge.aggregateInputAssuredMask & (1L << aggregate.slot)) == 0L)) {
				requiredMask |= 1L << aggregate.slot;
			}
		}
		// This starts true only when there is at least one aggregate, so an empty aggregate list
		// is never count-only.
		boolean countsOnly = aggregates.length > 0;
		for (AggregateSpec aggregate : aggregates) {
			countsOnly &= aggregate.kind == AggKind.COUNT && !aggregate.distinct;
		}
		// peel the filters off a count-only input and lower them as id filters over the core's rows
		if (countsOnly && arg instanceof FilterPlan
				&& Boolean.getBoolean("rdf4j.lmdb.janinoCodegen.factorGuardPeeling")
				&& !"false".equals(System.getProperty("rdf4j.lmdb.janinoCodegen.factorPlans"))) {
			List<FilterPlan> filters = new ArrayList<>();
			SlotPlan core = arg;
			long demanded = requiredMask;
			// Collects stacked filters outermost first, stopping at the first non-filter or at a
			// filter whose mask is -1L. Their slots join the demand so the core still produces
			// what the id filters read.
			while (core instanceof FilterPlan filter && filter.filterMask != -1L) {
				filters.add(filter);
				demanded |= filter.filterMask;
				core = filter.arg;
			}
			if (!filters.isEmpty()) {
				Builder factored = new Builder(row, "agg:");
				factored.aggregateInputAssuredMask = SlotPlan.assuredMask(core) | row.boundMask();
				factored.lowerPlanRows(core, demanded, false);
				boolean admitted = true;
				// Filters are lowered in reverse collection order, innermost first. One filter
				// that cannot become an id filter abandons peeling.
				for (int i = filters.size() - 1; i >= 0; i--) {
					if (!factored.lowerIdFilter(Builder.inspectFilter(filters.get(i).filter))) {
						admitted = false;
						break;
					}
				}
				if (admitted) {
					Lowered lowered = factored.buildAggregate(groupSlots, aggregates, having,
							distinctExpected(arg, row, groupSlots.length > 0));
					// The peeled form is kept only if its kernel also factors. Otherwise the
					// unpeeled bridge below is built, using a separate builder.
					if (lowered != null && LmdbNativeKernelIr.factorPlan(lowered.kernel) != null) {
						return lowered;
					}
				}
			}
		}
		bridge.lowerPlanRows(arg, requiredMask, countsOnly);
		return bridge.buildAggregate(groupSlots, aggregates, having,
				distinctExpected(arg, row, groupSlots.length > 0));
	}

	/**
	 * Grouped inputs always get 16. Otherwise the estimate under the bound mask is used, falling
	 * back to the plain estimate, and the result is clamped to 16..16384. For example, 1000.2
	 * becomes 1001, 1e6 becomes 16384, and NaN becomes 16.
	 */
	private static int distinctExpected(SlotPlan arg, RowState row, boolean grouped) {
		if (grouped) {
			return 16;
		}
		double estimate = arg.estimateRows(row, row.boundMask());
		if (!Double.isFinite(estimate) || estimate <= 0.0) {
			estimate = arg.estimate(row);
		}
		if (!Double.isFinite(estimate) || estimate <= 16.0) {
			return 16;
		}
		return (int) Math.min(16384.0, Math.ceil(estimate));
	}

	private static Lowered lowerRowCore(SlotPlan original, SlotPlan core, List<SlotPlan> optionalArms,
			List<MaskedFilter> outerFilters, RowState row, TupleExpr declineTarget, boolean preferScans,
			Set<Long> scanPredicates, boolean scanVariablePredicates) {
		Builder builder = new Builder(row, "");
		builder.preferScans = preferScans;
		builder.scanPredicates = scanPredicates;
		builder.scanVariablePredicates = scanVariablePredicates;
		List<MaskedFilter> coreFilters = new ArrayList<>(0);
		if (!builder.lowerJoinOperand(core, coreFilters, row)) {
			return rowDeclineOrBridge(original, row, declineTarget, builder.reason);
		}
		// A core that lowered to no join operands has nothing to drive the kernel.
		if (builder.joinOperands == 0) {
			return rowDeclineOrBridge(original, row, declineTarget, "no-children");
		}
		for (SlotPlan arm : optionalArms) {
			if (!builder.lowerOptionalArm(arm)) {
				return rowDeclineOrBridge(original, row, declineTarget, builder.reason);
			}
		}
		// Filters gathered while lowering the core are applied only after all optional arms, and
		// before the outer filters.
		for (MaskedFilter masked : coreFilters) {
			builder.lowerFilter(masked);
		}
		for (MaskedFilter masked : outerFilters) {
			builder.lowerFilter(masked);
		}
		Lowered lowered = builder.build();
		if (lowered == null) {
			return rowDeclineOrBridge(original, row, declineTarget, "no-columns");
		}
		return lowered;
	}

	private static Lowered rowDeclineOrBridge(SlotPlan original, RowState row, TupleExpr declineTarget,
			String reason) {
		// this reason is lowered through a plan producer even when the plan bridge is disabled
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
	 * Lower row fallback shapes through one PlanRows producer.
	 * Bound slots enter as entry operands, produced slots are collected once,
	 * and the terminal emit passes those columns through.
	 */
	private static Lowered lowerRowsWithPlanBridge(SlotPlan plan, RowState row, String reason) {
		return lowerRowsWithPlanProducer(plan, row, reason);
	}

	private static Lowered lowerRowsWithPlanProducer(SlotPlan plan, RowState row, String reason) {
		// Slots are listed in ascending order, and entry operand i and output column i both refer
		// to the i-th listed slot. A produced mask of 0b1010 gives slots [1, 3] on columns [0, 1].
		int[] outputSlots = slots(plan.producedMask(), row.slots.length);
		int[] inputSlots = slots(row.boundMask(), row.slots.length);
		LmdbNativeKernelIr.Operand[] inputOperands = new LmdbNativeKernelIr.Operand[inputSlots.length];
		for (int index = 0; index < inputOperands.length; index++) {
			inputOperands[index] = LmdbNativeKernelIr.Operand.entry(index);
		}
		int[] outputColumns = new int[outputSlots.length];
		for (int i = 0; i < outputColumns.length; i++) {
			outputColumns[i] = i;
		}
		LmdbNativeKernelIr.Kernel kernel = new LmdbNativeKernelIr.Kernel(
				outputColumns.length,
				List.of(new LmdbNativeKernelIr.PlanRows(0, outputColumns, inputOperands)),
				new LmdbNativeKernelIr.Emit(outputColumns, false, LmdbNativeKernelIr.OutputMods.none()));
		LmdbNativeKernelBindings bindings = new LmdbNativeKernelBindings(
				new LmdbNativeKernelBindings.AdjacencyRequest[0],
				new long[0],
				inputSlots,
				new LmdbNativeKernelBindings.DomainRequest[0],
				new LmdbNativeKernelBindings.FilterHook[0],
				outputSlots,
				List.of(),
				new StatementOrder[0],
				new LmdbNativeKernelBindings.PlanRequest[] {
						new LmdbNativeKernelBindings.PlanRequest(plan, outputSlots, inputSlots) },
				null,
				false,
				16);
		return new Lowered(kernel, bindings, reason);
	}

	/**
	 * Slots at or beyond 64 or slotCount are ignored. The first pass counts so the array is
	 * exactly sized.
	 */
	private static int[] slots(long mask, int slotCount) {
		int count = 0;
		for (int slot = 0; slot < slotCount && slot < 64; slot++) {
			count += (mask >>> slot & 1L) != 0L ? 1 : 0;
		}
		int[] slots = new int[count];
		int out = 0;
		for (int slot = 0; slot < slotCount && slot < 64; slot++) {
			if (((mask >>> slot) & 1L) != 0L) {
				slots[out++] = slot;
			}
		}
		return slots;
	}

	/**
	 * Columns the arm writes that were already set outside it are restored, while columns only the
	 * arm produces are reset. An arm producing {2, 5} with inherited {5} gives reset [2] and
	 * restore [5].
	 */
	private static LmdbNativeKernelIr.LeftGroup leftGroupWithFrame(List<LmdbNativeKernelIr.Node> arm,
			BitSet inheritedColumns) {
		BitSet armColumns = new BitSet();
		for (LmdbNativeKernelIr.Node node : arm) {
			node.produced(armColumns);
		}
		BitSet restoreColumns = (BitSet) armColumns.clone();
		restoreColumns.and(inheritedColumns);
		BitSet resetColumns = (BitSet) armColumns.clone();
		resetColumns.andNot(inheritedColumns);
		return new LmdbNativeKernelIr.LeftGroup(arm, bitSetColumns(resetColumns), bitSetColumns(restoreColumns));
	}

	private static int[] bitSetColumns(BitSet columns) {
		int[] result = new int[columns.cardinality()];
		int out = 0;
		for (int column = columns.nextSetBit(0); column >= 0; column = columns.nextSetBit(column + 1)) {
			result[out++] = column;
		}
		return result;
	}

	private static void decline(TupleExpr declineTarget, String reason) {
		// Printing is opt-in through the debug property, but the metric is always recorded.
		if (Boolean.getBoolean("rdf4j.lmdb.janinoCodegen.debug")) {
			System.err.println("[ir-lowering] decline: " + reason);
		}
		LmdbNativeAttemptMetrics.recordDecline(declineTarget, "irKernel", reason);
	}

	static final class Builder {
		final int[] slotColumn;
		private static final int UNASSIGNED_DOMAIN = -2;
		final RowState row;
		final long entryMask;
		long hiddenSlotMask;
		final String reasonPrefix;
		boolean preferScans;
		java.util.Set<Long> scanPredicates;
		boolean scanVariablePredicates;
		boolean allowFixedContexts;
		long assuredMask;
		long aggregateInputAssuredMask;
		String reason;
		final java.util.List<List<LmdbNativeKernelIr.Node>> nodesPerDepth = new ArrayList<>();
		final List<LmdbNativeKernelIr.Node> entryDepthFilters = new ArrayList<>();
		final List<List<LmdbNativeKernelIr.Node>> filtersPerDepth = new ArrayList<>();
		final List<LmdbNativeKernelIr.Node> terminalCompatibility = new ArrayList<>();
		int filterDepthFloor = -1;
		final List<Long> constants = new ArrayList<>();
		final List<Integer> entrySlotIds = new ArrayList<>();
		final List<LmdbNativeKernelBindings.DomainRequest> keyDomains = new ArrayList<>();
		final List<LmdbNativeKernelBindings.PlanRequest> planRequests = new ArrayList<>();
		long optionalColMask;

		/**
		 * A slot is fresh when it is in range, is not a visible entry slot (hidden entry slots
		 * count as fresh), and has no column assigned yet.
		 */
		private boolean slotFresh(int slot) {
			return slot >= 0 && slot < slotColumn.length
					&& ((entryMask & ~hiddenSlotMask) >>> slot & 1L) == 0L && slotColumn[slot] < 0;
		}

		private record PhysicalPattern(PatternPlan pattern, int[] constantSlots, long[] constantIds) {
		}

		/**
		 * Constant terms flagged bindConstant are replaced by plain constants, and their slot and
		 * id pairs are returned alongside. Positions run s, p, o, c.
		 */
		private PhysicalPattern physicalPattern(PatternPlan original) {
			Term[] originalTerms = { original.s, original.p, original.o, original.c };
			Term[] physicalTerms = originalTerms.clone();
			int[] slots = new int[originalTerms.length];
			long[] ids = new long[originalTerms.length];
			int count = 0;
			for (int i = 0; i < originalTerms.length; i++) {
				Term term = originalTerms[i];
				if (term.bindConstant && term.isConstant()) {
					slots[count] = term.slot;
					ids[count] = term.constant;
					count++;
					physicalTerms[i] = Term.constant(term.constant);
				}
			}
			// Without such terms the original plan instance is returned as is.
			if (count == 0) {
				return new PhysicalPattern(original, new int[0], new long[0]);
			}
			PatternPlan physical = new PatternPlan(physicalTerms[0], physicalTerms[1], physicalTerms[2],
					physicalTerms[3], original.contexts, original.namedContextScope, original.statementOrder,
					original.indexName, original.range, original.staticEstimate, original.accessProfile);
			// Both arrays are trimmed to the number of rewritten terms.
			return new PhysicalPattern(physical, Arrays.copyOf(slots, count),
					Arrays.copyOf(ids, count));
		}
	}
}
