/*
 * Lowers a tree of slot plans into per-depth native kernel IR nodes, plus side tables that the IR
 * refers to by list index. Builder.lowerJoinOperand walks the plan recursively and dispatches on
 * its type. Each operand usually opens a depth, binds its produced slots to columns, and registers
 * a request (domain, plan, adjacency, scan site or constant) whose index goes into the emitted
 * node. The slotColumn and slotColumnDepth maps are shared state, so the order in which operands
 * are lowered decides which operand a later filter or expression resolves to.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.order.StatementOrder;
import org.eclipse.rdf4j.sail.lmdb.LmdbKeyRange;

@Experimental
final class LmdbNativeKernelLowering {

	/**
	 * One pattern on the distinct spine, paired with the depth that was current right after it was
	 * lowered.
	 */
	record DistinctRowStep(PatternPlan pattern, int depth) {
	}

	record DistinctWitness(List<PatternPlan> patterns, int depth) {
		DistinctWitness {
			// List.copyOf takes an unmodifiable snapshot, so later changes to the caller's list do
			// not reach the witness; null elements are rejected.
			patterns = List.copyOf(patterns);
		}
	}

	/**
	 * Mutable accumulator. In this code every request list is only appended to, and IR nodes hold
	 * indexes into those lists, so removing or reordering entries would break existing nodes.
	 */
	static final class Builder {
		final RowState row;
		/**
		 * Bit per slot bound by the entry row; slotOperand turns such slots into entry operands,
		 * never column operands.
		 */
		final long entryMask;
		/**
		 * Slots set here resolve to no operand at all, even if they are also in entryMask or have
		 * a column.
		 */
		long hiddenSlotMask;
		final String reasonPrefix;
		boolean preferScans;
		Set<Long> scanPredicates;
		boolean scanVariablePredicates;
		/**
		 * availableBindings considers slots in this mask even when they have no column yet.
		 */
		long assuredMask;
		String reason;
		final List<List<LmdbNativeKernelIr.Node>> nodesPerDepth = new ArrayList<>();
		final List<LmdbNativeKernelIr.Node> terminalCompatibility = new ArrayList<>();
		/**
		 * Lowest depth at which a filter may be placed; -1 means no floor.
		 */
		int filterDepthFloor = -1;
		final List<Long> constants = new ArrayList<>();
		/**
		 * Position in this list is the entry operand index, and each slot is added at most once.
		 */
		final List<Integer> entrySlotIds = new ArrayList<>();
		final List<LmdbNativeKernelBindings.DomainRequest> keyDomains = new ArrayList<>();
		final List<LmdbNativeKernelBindings.PlanRequest> planRequests = new ArrayList<>();
		/**
		 * Bit per column, not per slot, for columns that may be unbound when read.
		 */
		long optionalColMask;

		/**
		 * Emits a single depth that enumerates a domain built from an empty id array. Every group
		 * and aggregate slot is mapped onto that one column, and slots out of range are skipped.
		 * joinOperands is set to 1 rather than incremented.
		 */
		void lowerEmptyAggregate(int[] groupSlots, AggregateSpec[] aggregates) {
			openDepth();
			int column = scratchColumn();
			keyDomains.add(new LmdbNativeKernelBindings.DomainRequest(new long[0]));
			currentDepthNodes()
					.add(new LmdbNativeKernelIr.EnumerateDomain(keyDomains.size() - 1, column));
			joinOperands = 1;
			for (int groupSlot : groupSlots) {
				mapEmptySlot(groupSlot, column);
			}
			for (AggregateSpec aggregate : aggregates) {
				mapEmptySlot(aggregate.slot, column);
			}
		}

		void lowerPlanRows(SlotPlan plan, long requiredMask) {
			lowerPlanRows(plan, requiredMask, false);
		}

		/**
		 * Hands the whole plan to a single PlanRows node at a fresh depth, with one new column per
		 * slot in requiredMask. The empty input array means the plan reads no slots from outer
		 * depths.
		 */
		void lowerPlanRows(SlotPlan plan, long requiredMask, boolean factorProjection) {
			openDepth();
			int[] outputSlots = LmdbNativeKernelLowering.slots(requiredMask, slotColumn.length);
			int[] outputColumns = new int[outputSlots.length];
			for (int i = 0; i < outputSlots.length; i++) {
				outputColumns[i] = newColumn(outputSlots[i]);
			}
			// A zero-width result, such as requiredMask 0 from EmptyPlan, still allocates a
			// scratch column.
			if (outputColumns.length == 0) {
				scratchColumn();
			}
			planRequests
					.add(new LmdbNativeKernelBindings.PlanRequest(plan, outputSlots, new int[0], factorProjection));
			currentDepthNodes()
					.add(new LmdbNativeKernelIr.PlanRows(planRequests.size() - 1, outputColumns));
			joinOperands = 1;
		}
		final List<LmdbNativeKernelBindings.AdjacencyRequest> adjacencies = new ArrayList<>();
		final List<LmdbNativeKernelBindings.NodePredicateRequest> nodePredicateRequests = new ArrayList<>();
		final List<LmdbNativeKernelBindings.DynamicRequest> dynamicRequests = new ArrayList<>();
		final List<LmdbNativeKernelBindings.WildcardRequest> wildcardRequests = new ArrayList<>();
		final Map<ScalarReuseKey, Integer> reusableScalars = new HashMap<>();
		final List<Integer> columnEngineSlots = new ArrayList<>();
		final List<Integer> columnOrderedDomains = new ArrayList<>();
		final List<LmdbNativeKernelBindings.ScanSite> scanSites = new ArrayList<>();
		final int[] slotColumn;
		final int[] slotColumnDepth;
		int joinOperands;

		/**
		 * Equals the count of allocated columns, which is also the index the next column will
		 * receive.
		 */
		private int columnDomain() {
			return columnEngineSlots.size();
		}

		/**
		 * Columns are numbered densely from 0, and the two parallel lists are extended together so
		 * they stay the same length.
		 */
		private int allocateColumn(int engineSlot) {
			int column = columnEngineSlots.size();
			columnEngineSlots.add(engineSlot);
			// -2 marks a column with no ordered domain assigned yet
			columnOrderedDomains.add(-2);
			return column;
		}

		/**
		 * A pinned column is reused in place of a fresh one. In both cases the slot is rebound at
		 * the current depth, and any cached scalar stored in or reading that column is dropped
		 * because its value would be stale.
		 */
		private int newColumn(int engineSlot) {
			Integer pinned = pinnedColumns.get(engineSlot);
			if (pinned != null) {
				invalidateScalarReuseForColumn(pinned);
				slotColumn[engineSlot] = pinned;
				slotColumnDepth[engineSlot] = depth();
				return pinned;
			}
			int column = allocateColumn(engineSlot);
			invalidateScalarReuseForColumn(column);
			slotColumn[engineSlot] = column;
			slotColumnDepth[engineSlot] = depth();
			return column;
		}

		private void invalidateScalarReuseForColumn(int column) {
			// Kind 2 is the column operand kind, the same kind operandDepth matches against
			// slotColumn.
			reusableScalars.entrySet()
					.removeIf(entry -> entry.getValue().intValue() == column || entry.getKey()
							.operands()
							.stream()
							.anyMatch(operand -> operand.kind() == 2 && operand.index() == column));
		}

		/**
		 * Example: column 3 at -2 marked with domain 5 becomes 5; marking it again with 7 gives
		 * -1, which no later mark can change.
		 */
		private void markOrderedDomain(int column, int domain) {
			int current = columnOrderedDomains.get(column);
			// a second domain on the same column makes its order ambiguous (-1)
			columnOrderedDomains.set(column, current == -2 ? domain : -1);
		}

		private boolean patternDomainHasSemanticOrder() {
			// Unwraps only one SyntheticValueSource layer; a null source yields false.
			NativeLmdbQuerySource patternSource = row.source;
			if (patternSource instanceof SyntheticValueSource) {
				patternSource = ((SyntheticValueSource) patternSource).delegate;
			}
			return patternSource != null && patternSource.hasCanonicalIds();
		}

		private int constantIndex(long id) {
			constants.add(id);
			return constants.size() - 1;
		}

		/**
		 * Each call appends a new request, with no de-duplication.
		 */
		private int adjacency(long predicate, boolean bySubject, boolean needsKeyEnum) {
			adjacencies.add(new LmdbNativeKernelBindings.AdjacencyRequest(predicate, bySubject, needsKeyEnum));
			return adjacencies.size() - 1;
		}

		private boolean prefersPredicateScan(long predicate) {
			// && binds tighter than ||, so preferScans wins outright; a null scanPredicates counts
			// as an empty set.
			return preferScans || scanPredicates != null && scanPredicates.contains(predicate);
		}

		private boolean prefersPatternScan(PatternPlan pattern) {
			if (preferScans) {
				return true;
			}
			// A constant predicate that is also bound to a slot never uses the per-predicate
			// preference; variable predicates follow scanVariablePredicates.
			return pattern.p.isConstant() ? !pattern.p.hasSlot() && prefersPredicateScan(pattern.p.constant)
					: scanVariablePredicates;
		}

		/**
		 * Reuses the existing request for the same direction, so the list never holds more than
		 * two entries.
		 */
		private int nodePredicateView(boolean bySubject) {
			for (int i = 0; i < nodePredicateRequests.size(); i++) {
				if (nodePredicateRequests.get(i).bySubject() == bySubject) {
					return i;
				}
			}
			nodePredicateRequests.add(new LmdbNativeKernelBindings.NodePredicateRequest(bySubject));
			return nodePredicateRequests.size() - 1;
		}

		private int dynamicView(boolean bySubject) {
			for (int i = 0; i < dynamicRequests.size(); i++) {
				if (dynamicRequests.get(i).bySubject() == bySubject) {
					return i;
				}
			}
			dynamicRequests.add(new LmdbNativeKernelBindings.DynamicRequest(bySubject));
			return dynamicRequests.size() - 1;
		}

		/**
		 * Unlike the two views above, every call adds a new wildcard request.
		 */
		private int wildcardView(boolean bySubject) {
			wildcardRequests.add(new LmdbNativeKernelBindings.WildcardRequest(bySubject));
			return wildcardRequests.size() - 1;
		}

		private LmdbNativeKernelBindings withVariablePredicateRequests(LmdbNativeKernelBindings bindings) {
			return bindings.withVariablePredicateRequests(
					nodePredicateRequests.toArray(new LmdbNativeKernelBindings.NodePredicateRequest[0]),
					dynamicRequests.toArray(new LmdbNativeKernelBindings.DynamicRequest[0]),
					wildcardRequests.toArray(new LmdbNativeKernelBindings.WildcardRequest[0]));
		}

		private int scan(StatementOrder order, LmdbKeyRange range) {
			return scan(order, range, false);
		}

		private int scan(StatementOrder order, LmdbKeyRange range, boolean forceLmdb) {
			scanSites.add(new LmdbNativeKernelBindings.ScanSite(order, range, forceLmdb));
			return scanSites.size() - 1;
		}

		/**
		 * A constant without a slot adds a fresh constants entry on every call. A term with a slot
		 * resolves through the slot even if it is also constant. A term with neither yields null.
		 */
		private LmdbNativeKernelIr.Operand operandOf(Term term) {
			if (term.isConstant() && !term.hasSlot()) {
				return LmdbNativeKernelIr.Operand.constant(constantIndex(term.constant));
			}
			if (!term.hasSlot()) {
				return null;
			}
			return slotOperand(term.slot);
		}

		/**
		 * Resolution order is: out-of-range or hidden gives null, then entry, then bound column,
		 * otherwise null. Example: with entrySlotIds [1], entry slot 4 is appended and becomes
		 * entry operand 1.
		 */
		private LmdbNativeKernelIr.Operand slotOperand(int slot) {
			if (slot >= 0 && slot < slotColumn.length) {
				if ((hiddenSlotMask >>> slot & 1L) == 1L) {
					return null;
				}
				if ((entryMask >>> slot & 1L) == 1L) {
					int index = entrySlotIds.indexOf(slot);
					if (index < 0) {
						entrySlotIds.add(slot);
						index = entrySlotIds.size() - 1;
					}
					return LmdbNativeKernelIr.Operand.entry(index);
				}
				if (slotColumn[slot] >= 0) {
					return LmdbNativeKernelIr.Operand.col(slotColumn[slot]);
				}
				return null;
			}
			return null;
		}

		private LmdbNativeKernelIr.Operand expressionOperand(int slot) {
			LmdbNativeKernelIr.Operand operand = slotOperand(slot);
			if (operand != null) {
				return operand;
			}
			// fall back to a pinned column, which may still be unbound (optional)
			Integer pinned = pinnedColumns.get(slot);
			if (pinned == null) {
				return null;
			}
			optionalColMask |= 1L << pinned.intValue();
			return LmdbNativeKernelIr.Operand.col(pinned);
		}

		/**
		 * Non-column operands report -1. Column operands report the depth of the first slot mapped
		 * to that column, or the current depth if no slot maps to it.
		 */
		private int operandDepth(LmdbNativeKernelIr.Operand operand) {
			if (operand.kind != 2) {
				return -1;
			}
			for (int slot = 0; slot < slotColumn.length; slot++) {
				if (slotColumn[slot] == operand.index) {
					return slotColumnDepth[slot];
				}
			}
			return depth();
		}

		/**
		 * Every slot that currently resolves, including optional pinned columns, becomes an input.
		 * The filter floor is then raised to the new depth so later filters are not placed below
		 * the operator. Always returns true.
		 */
		private boolean lowerNativeOperator(SlotPlan plan) {
			List<Integer> inputSlots = new ArrayList<>();
			List<LmdbNativeKernelIr.Operand> inputs = new ArrayList<>();
			for (int slot = 0; slot < slotColumn.length; slot++) {
				LmdbNativeKernelIr.Operand operand = expressionOperand(slot);
				if (operand != null) {
					inputSlots.add(slot);
					inputs.add(operand);
				}
			}
			openDepth();
			filterDepthFloor = Math.max(filterDepthFloor, depth());
			int[] outputSlots = LmdbNativeKernelLowering.slots(plan.producedMask(), slotColumn.length);
			int[] outputCols = new int[outputSlots.length];
			long assured = SlotPlan.assuredMask(plan);
			for (int i = 0; i < outputSlots.length; i++) {
				int slot = outputSlots[i];
				// Slots that already have a column keep it, so outer consumers of that column see
				// the operator's output.
				int col = slotColumn[slot] >= 0 ? slotColumn[slot] : newColumn(slot);
				outputCols[i] = col;
				// Assurance is tested per slot, but optionality is recorded per column.
				if ((assured & (1L << slot)) == 0L) {
					optionalColMask |= 1L << col;
				}
				slotColumnDepth[slot] = depth();
			}
			if (columnEngineSlots.isEmpty()) {
				scratchColumn();
			}
			int[] inputArray = inputSlots.stream()
					.mapToInt(Integer::intValue)
					.toArray();
			planRequests.add(new LmdbNativeKernelBindings.PlanRequest(plan, outputSlots, inputArray));
			currentDepthNodes().add(new LmdbNativeKernelIr.PlanRows(planRequests.size() - 1, outputCols,
					inputs.toArray(new LmdbNativeKernelIr.Operand[0])));
			joinOperands++;
			return true;
		}

		/**
		 * The result has one bit per slot, not per column, for each slot that expressionOperand
		 * can resolve.
		 */
		private long availableColumnMask() {
			long mask = 0L;
			for (int slot = 0; slot < slotColumn.length; slot++) {
				if (expressionOperand(slot) != null) {
					mask |= 1L << slot;
				}
			}
			return mask;
		}

		private boolean hasNullableInputs(SlotPlan plan) {
			// mask &= mask - 1 clears the lowest set bit, so each produced slot is visited once.
			for (long mask = plan.producedMask(); mask != 0L; mask &= mask - 1) {
				LmdbNativeKernelIr.Operand operand = slotOperand(Long.numberOfTrailingZeros(mask));
				if (operand != null && operandMaybeNull(operand)) {
					return true;
				}
			}
			return false;
		}

		private void mapEmptySlot(int slot, int column) {
			// Slots out of range are silently ignored.
			if (slot < 0 || slot >= slotColumn.length) {
				return;
			}
			slotColumn[slot] = column;
			slotColumnDepth[slot] = depth();
		}
		/**
		 * Maps a slot to a column fixed in advance; both newColumn and expressionOperand consult
		 * it.
		 */
		private final Map<Integer, Integer> pinnedColumns = new HashMap<>();

		boolean lowerJoinOperand(SlotPlan plan, List<MaskedFilter> filters, RowState row) {
			return lowerJoinOperand(plan, filters, row, true);
		}

		/**
		 * Dispatches on plan type, and the order of the checks matters. Alias plans are resolved
		 * first, and any plan that is not replay-safe takes the ordered path before the other
		 * cases. A false result means lowering failed, and some branches set reason.
		 */
		private boolean lowerJoinOperand(SlotPlan plan, List<MaskedFilter> filters, RowState row, boolean top) {
			if (plan instanceof NativeAliasJoinPlan alias) {
				long occupied = 0L;
				// Collects the alias's fresh slots that are already occupied, so select can choose
				// a variant that does not rebind them.
				for (long remaining = alias.freshMask; remaining != 0L; remaining &= remaining - 1) {
					int slot = Long.numberOfTrailingZeros(remaining);
					if (!slotFresh(slot)) {
						occupied |= 1L << slot;
					}
				}
				plan = alias.select(row, availableBindings(), occupied,
						row.encounterOrderRequired || !reasonPrefix.isEmpty());
			}
			if (!SlotPlan.encounterOrderReplaySafe(plan)) {
				return lowerOrderedOperand(plan, row);
			}
			if (plan instanceof NativeAliasJoinMemoPlan) {
				return lowerNativeOperator(plan);
			}
			// EmptyPlan and SingletonPlan are matched by identity with their shared instances.
			if (plan == EmptyPlan.INSTANCE) {
				lowerPlanRows(plan, 0L);
				return true;
			}
			if (plan == SingletonPlan.INSTANCE) {
				joinOperands++;
				openDepth();
				// The new depth enumerates the entry row alone.
				currentDepthNodes().add(new LmdbNativeKernelIr.EnumerateEntry());
				return true;
			}
			if (plan instanceof EntryBindingCompatibilityPlan entry) {
				// Entry-binding checks go into terminalCompatibility, so they are accepted only at
				// the top level.
				if (!top) {
					reason = reasonPrefix + "entry-binding-boundary-nested";
					return false;
				}
				return lowerJoinOperand(entry.arg, filters, row, false) && lowerEntryBindingCompatibility(entry);
			}
			if (plan instanceof JoinPlan join) {
				return lowerJoinOperand(join.left, filters, row, false)
						&& lowerJoinOperand(join.right, filters, row, false);
			}
			if (plan instanceof MultiJoinPlan multiJoin) {
				List<MaskedFilter> multiFilters = Arrays.asList(multiJoin.filters);
				List<MaskedFilter> filterContext = new ArrayList<>(filters);
				filterContext.addAll(multiFilters);
				if (tryLowerHashJoin(multiJoin, row)) {
					return lowerRegisteredFilters(multiFilters);
				}
				if (tryLowerCyclicCore(multiJoin, row)) {
					return lowerRegisteredFilters(multiFilters);
				}
				SlotPlan[] order = multiJoin.derivedPlanForLowering(row, availableBindings()).order;
				// The distinct spine starts only at top level, with no filters in context and only
				// pattern children. This is what makes the PatternPlan cast below hold.
				if (distinctRetainedMask != 0L
						&& top
						&& filterContext.isEmpty()
						&& Arrays.stream(order)
								.allMatch(orderedPlan -> orderedPlan instanceof PatternPlan)) {
					distinctSpine = new ArrayList<>();
					distinctWitnesses = new ArrayList<>();
				}
				List<List<PatternPlan>> existential = distinctRetainedMask == 0L
						? Collections.emptyList()
						: existentialComponents(order, filterContext);
				// Identity set: plans are compared by reference, so equal but distinct plan
				// objects are not deferred together.
				Set<SlotPlan> deferred = Collections.newSetFromMap(new IdentityHashMap<>());
				for (List<PatternPlan> component : existential) {
					deferred.addAll(component);
				}
				for (SlotPlan child : order) {
					if (deferred.contains(child)) {
						continue;
					}
					if (!lowerJoinOperand(child, filters, row, false)) {
						return false;
					}
					if (distinctSpine != null && top) {
						distinctSpine.add(new DistinctRowStep((PatternPlan) child, depth()));
					}
				}
				// Existential components are lowered only after every other child has bound its
				// slots.
				for (List<PatternPlan> component : existential) {
					if (!lowerExistentialComponent(component)) {
						return false;
					}
				}
				return lowerRegisteredFilters(multiFilters);
			}
			if (plan instanceof FilterPlan filterPlan) {
				return lowerJoinOperand(filterPlan.arg, filters, row, false)
						&& lowerRegisteredFilters(List
								.of(new MaskedFilter(filterPlan.filter, filterPlan.filterMask)));
			}
			if (plan instanceof ExtensionPlan extension) {
				return lowerJoinOperand(extension.arg, filters, row, false)
						&& lowerExtensionCopies(extension);
			}
			if (plan instanceof UnionPlan union) {
				return lowerUnionOperand(union, row);
			}
			if (plan instanceof PathPlan path) {
				joinOperands++;
				// lowerNativeOperator always returns true, so this branch never fails, and a
				// fallback adds to joinOperands a second time.
				return !preferScans && lowerPath(path) || lowerNativeOperator(path);
			}
			if (plan instanceof MinusPlan minus) {
				if (!lowerJoinOperand(minus.left, filters, row, false)) {
					return false;
				}
				// First tries a witness lowering with rollback. Otherwise the right arm runs as a
				// native operator with a singleton left, evaluated against the bindings already in
				// place.
				if (minusWitnessEligible(minus, availableColumnMask(),
						preferScans) && lowerWitnessWithRollback(() -> lowerMinusArm(
								minus.right))) {
					return true;
				}
				return lowerNativeOperator(new MinusPlan(SingletonPlan.INSTANCE, minus.right,
						minus.sharedMask));
			}
			if (plan instanceof LeftJoinPlan leftJoin) {
				if (leftJoin.lexicalSharedSlots != null) {
					return lowerNativeOperator(leftJoin);
				}
				if (leftJoin.lexicalProblemSlots != null) {
					return lowerLexicalFrameLeftJoin(leftJoin, filters, row);
				}
				return lowerJoinOperand(leftJoin.left, filters, row, false)
						&& lowerOptionalArm(leftJoin.right);
			}
			if (plan instanceof GeneralPathPlan
					|| plan instanceof ZeroLengthPathPlan
					|| plan instanceof NativeSubqueryPlan
					|| plan instanceof NativeKeyedSubqueryJoinPlan
					|| plan instanceof NativeGraphPlan
					|| plan instanceof RowDistinctPlan
					|| plan instanceof LateralPlan
					|| plan instanceof TripleTermScanPlan) {
				return lowerNativeOperator(plan);
			}
			// Leaf operands are counted before the type check, so an unsupported leaf still
			// increments joinOperands.
			joinOperands++;
			if (plan instanceof PatternPlan pattern) {
				return lowerPattern(pattern);
			}
			if (plan instanceof MultiValuePatternPlan multiValue) {
				return lowerMultiValuePattern(multiValue);
			}
			if (plan instanceof ValuesPlan values) {
				return lowerValues(values);
			}
			reason = reasonPrefix + (top ? "unsupported:" : "child:")
					+ plan.getClass().getSimpleName();
			return false;
		}

		/**
		 * A slot counts only if it is not hidden, is entry-bound, assured or has a column, and
		 * resolves to an operand that operandMaybeNull reports as non-null. Example: an entry slot
		 * 2 gives bit 4.
		 */
		long availableBindings() {
			long available = 0L;
			for (int slot = 0; slot < slotColumn.length; slot++) {
				if ((hiddenSlotMask >>> slot & 1L) != 0L
						|| (entryMask >>> slot & 1L) == 0L
								&& (assuredMask >>> slot & 1L) == 0L
								&& slotColumn[slot] < 0) {
					continue;
				}
				LmdbNativeKernelIr.Operand operand = slotOperand(slot);
				if (operand != null && !operandMaybeNull(operand)) {
					available |= 1L << slot;
				}
			}
			return available;
		}

		/**
		 * Joins and filters recurse and place filters strictly at the current floor, unions lower
		 * as usual, and anything else becomes a native operator with the floor raised to its
		 * depth.
		 */
		private boolean lowerOrderedOperand(SlotPlan plan, RowState row) {
			if (plan instanceof JoinPlan join) {
				return lowerOrderedChild(join.left, row) && lowerOrderedChild(join.right, row);
			}
			if (plan instanceof FilterPlan filter) {
				if (!lowerOrderedChild(filter.arg, row)) {
					return false;
				}
				filterDepthFloor = Math.max(filterDepthFloor, depth());
				return lowerFilterStrict(new MaskedFilter(filter.filter, filter.filterMask));
			}
			if (plan instanceof UnionPlan union) {
				return lowerUnionOperand(union, row);
			}
			boolean lowered = lowerNativeOperator(plan);
			filterDepthFloor = Math.max(filterDepthFloor, depth());
			return lowered;
		}

		private boolean lowerOrderedChild(SlotPlan plan, RowState row) {
			List<MaskedFilter> localFilters = new ArrayList<>();
			if (!lowerJoinOperand(plan, localFilters, row, false)) {
				return false;
			}
			// Any filters that the child added to the local list are placed strictly, right after
			// that child.
			for (MaskedFilter filter : localFilters) {
				if (!lowerFilterStrict(filter)) {
					return false;
				}
			}
			return true;
		}

		private boolean lowerRegisteredFilters(List<MaskedFilter> filters) {
			for (MaskedFilter filter : filters) {
				int previousFloor = filterDepthFloor;
				// A negative mask or fixed placement pins the filter at the current depth. The
				// floor is restored in finally, so one filter's pin never leaks into the next.
				if (filter.mask < 0L || filter.filter.capabilities().fixedPlacement()) {
					filterDepthFloor = Math.max(previousFloor, depth());
				}
				try {
					if (!lowerFilterStrict(filter)) {
						return false;
					}
				}
				finally {
					filterDepthFloor = previousFloor;
				}
			}
			return true;
		}

		private boolean lowerEntryBindingCompatibility(EntryBindingCompatibilityPlan entry) {
			// Each slot needs a column, and a new one is created only if some depth already
			// exists. The compatibility test and the alias bind share one constant index. Example:
			// ids[0] at constant 7 yields a filter on the column against 7, then binds 7 into that
			// same column.
			for (int i = 0; i < entry.slots.length; i++) {
				int slot = entry.slots[i];
				if (slot < 0 || slot >= slotColumn.length) {
					reason = reasonPrefix + "entry-binding-slot";
					return false;
				}
				int column = slotColumn[slot];
				if (column < 0) {
					if (nodesPerDepth.isEmpty()) {
						reason = reasonPrefix + "entry-binding-no-producer";
						return false;
					}
					column = newColumn(slot);
				}
				int constant = constantIndex(entry.ids[i]);
				terminalCompatibility.add(new LmdbNativeKernelIr.FilterEntryCompatible(
						LmdbNativeKernelIr.Operand.col(column), constant));
				terminalCompatibility.add(new LmdbNativeKernelIr.BindAlias(
						LmdbNativeKernelIr.Operand.constant(constant), column));
			}
			return true;
		}
		/**
		 * A nonzero value turns on existential deferral; distinctSpine stays null until a
		 * multi-join enables it.
		 */
		long distinctRetainedMask;
		List<DistinctRowStep> distinctSpine;
		List<DistinctWitness> distinctWitnesses;

		private LmdbNativeHashJoin.KernelHashPlan pendingHashBuild;
		private boolean pendingHashBuildScan;
	}
}
