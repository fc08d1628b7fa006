package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.algebra.Compare;
import org.eclipse.rdf4j.sail.lmdb.ValueIds;

/**
 * Lowers the canonical native plan into the native kernel IR.
 */
@Experimental
final class LmdbNativeKernelLowering {

	/**
	 * Incremented on every successful witness lowering. Both counters are static and shared across
	 * builders, hence AtomicLong.
	 */
	static final AtomicLong ROW_EXISTS_LOWERINGS = new AtomicLong();
	static final AtomicLong PLACEABLE_WITNESS_LOWERINGS = new AtomicLong();

	static final class Builder {
		final RowState row;
		final long entryMask;
		final String reasonPrefix;
		long assuredMask;
		String reason;
		final List<LmdbNativeKernelIr.Node> entryDepthFilters = new ArrayList<>();
		final List<List<LmdbNativeKernelIr.Node>> filtersPerDepth = new ArrayList<>();
		/**
		 * -1 leaves placement unconstrained; placeFilter raises any shallower depth to this floor.
		 */
		int filterDepthFloor = -1;
		final List<Long> constants = new ArrayList<>();
		final List<Integer> entrySlotIds = new ArrayList<>();
		final List<LmdbNativeKernelBindings.DomainRequest> keyDomains = new ArrayList<>();

		final List<LmdbNativeKernelBindings.AdjacencyRequest> adjacencies = new ArrayList<>();
		final List<LmdbNativeKernelBindings.FilterHook> filterHooks = new ArrayList<>();
		final Map<ScalarReuseKey, Integer> reusableScalars = new HashMap<>();
		/**
		 * Kept parallel to columnOrderedDomains; rollback trims both together.
		 */
		final List<Integer> columnEngineSlots = new ArrayList<>();
		final List<Integer> columnOrderedDomains = new ArrayList<>();
		final List<MaskedFilter> residualFilters = new ArrayList<>();
		final List<MaskedFilter> kernelResiduals = new ArrayList<>();
		final List<LmdbNativeKernelBindings.ScanSite> scanSites = new ArrayList<>();
		final int[] slotColumn;

		/**
		 * Binds the pattern's terms positionally onto [s,p,o,(ctx)]; a repeated slot gets a scratch column and an id
		 * equality filter against the earlier column instead of clobbering the earlier binding.
		 */
		private boolean scanTerm(Term term, int position, LmdbNativeKernelIr.Operand[] terms, int[] outCols,
				int[] claimedSlots, List<LmdbNativeKernelIr.Node> repeats) {
			// Only positions before this one are searched, so callers must fill positions in
			// order. For ?x :p ?x, position 2 gets a scratch column and a non-negated id compare
			// of col(outCols[0]) against that scratch column.
			if (term.hasSlot()) {
				for (int earlier = 0; earlier < position; earlier++) {
					if (claimedSlots[earlier] != term.slot) {
						continue;
					}
					int repeatColumn = scratchColumn();
					outCols[position] = repeatColumn;
					claimedSlots[position] = term.slot;
					repeats.add(new LmdbNativeKernelIr.FilterCompareId(false,
							LmdbNativeKernelIr.Operand.col(outCols[earlier]),
							LmdbNativeKernelIr.Operand.col(repeatColumn)));
					return true;
				}
			}
			// The repeat check must come first. A slot claimed earlier in this pattern then
			// becomes a scratch column plus a filter, never a second operand or column.
			LmdbNativeKernelIr.Operand operand = operandOf(term);
			if (operand != null) {
				terms[position] = operand;
				return true;
			}
			// Returns false only for a term that has neither an operand nor a slot.
			if (!term.hasSlot()) {
				return false;
			}
			outCols[position] = newColumn(term.slot);
			claimedSlots[position] = term.slot;
			return true;
		}

		/**
		 * Lowers a multi-value pattern by enumerating its constants as a domain over the constrained slot and then
		 * lowering the fallback pattern inline. The slot must not already be bound.
		 */
		boolean lowerMultiValuePattern(MultiValuePatternPlan plan) {
			if (plan.fallback == null) {
				reason = reasonPrefix + "multi-value-no-fallback";
				return false;
			}
			int slot = plan.constrainedSlot;
			// The slot must be a real slot (>= 0), must not be bound at entry, and must have no
			// column yet. Otherwise the enumerated domain would rebind a live value.
			if (slot >= 0 && (entryMask >>> slot & 1L) != 1L && slotColumn[slot] < 0) {
				openDepth();
				keyDomains.add(
						new LmdbNativeKernelBindings.DomainRequest((long[]) plan.constants.clone()));
				int domain = keyDomains.size() - 1;
				int column = newColumn(slot);
				currentDepthNodes().add(new LmdbNativeKernelIr.EnumerateDomain(domain, column, true,
						"ExactDomainDrive(slot=" + slot + ",arity=" + plan.constants.length + ")"));
				return lowerPatternInline(plan.fallback);
			}
			reason = reasonPrefix + "multi-value-slot-bound";
			return false;
		}

		/**
		 * A VALUES clause that binds one fresh slot in every row lowers as an enumerated domain; any other shape goes
		 * through the generic native operator lowering.
		 */
		boolean lowerValues(ValuesPlan plan) {
			// Applies only when every row binds every slot, exactly one slot is produced, and that
			// slot is not bound at entry or by an existing column. For example, producedMask
			// 0b1000 gives slot 3.
			if (plan.bindsAllSlotsEveryRow && Long.bitCount(plan.producedMask()) == 1
					&& (plan.producedMask() & (entryMask | availableColumnMask())) == 0L) {
				int slot = Long.numberOfTrailingZeros(plan.producedMask());
				long[] domain = new long[plan.rows.length];
				for (int i = 0; i < plan.rows.length; i++) {
					ValuesRow valuesRow = plan.rows[i];
					// -1 marks a row with no value for the slot. One such row abandons the domain
					// lowering and sets the reason.
					long id = -1L;
					for (int j = 0; j < valuesRow.slots.length; j++) {
						if (valuesRow.slots[j] == slot) {
							id = valuesRow.values[j];
							break;
						}
					}
					if (id == -1L) {
						reason = reasonPrefix + "values-missing-binding";
						return false;
					}
					domain[i] = id;
				}
				// The depth is opened before newColumn, so the column belongs to the new
				// enumeration depth.
				openDepth();
				keyDomains.add(new LmdbNativeKernelBindings.DomainRequest(domain));
				int domainIndex = keyDomains.size() - 1;
				int column = newColumn(slot);
				currentDepthNodes().add(new LmdbNativeKernelIr.EnumerateDomain(domainIndex, column));
				return true;
			}
			return lowerNativeOperator(plan);
		}

		void lowerFilter(MaskedFilter masked) {
			// Cleared for each filter, so scalar reuse never crosses filter boundaries.
			reusableScalars.clear();
			NativeBooleanFilter filter = inspectFilter(masked.filter);
			// Order matters: id filters, then the top-level existential witness, then the
			// slot-keyed hook, then the mask-free witness, and last the residual set.
			if (lowerIdFilter(filter)) {
				return;
			}
			// An existential filter is tried as a row witness first, ahead of the slot-keyed hook lowering.
			if (LmdbNativeKernelLowering.rowExistsEnabled() && reasonPrefix.isEmpty() && existsFamily(filter)
					&& lowerWitnessWithRollback(masked.filter)) {
				// Counted as placeable only when the filter also carried a slot mask, so a hook
				// lowering was possible.
				if (masked.mask >= 0L) {
					LmdbNativeKernelLowering.PLACEABLE_WITNESS_LOWERINGS.incrementAndGet();
				}
				return;
			}
			if (lowerHookFilter(masked)) {
				return;
			}
			if (lowerRowWitness(masked)) {
				return;
			}
			residualFilters.add(masked);
		}

		/**
		 * A mask-free filter has no slot-keyed hook; it is tried as a row witness before it falls back to the
		 * residual set.
		 */
		private boolean lowerRowWitness(MaskedFilter masked) {
			// A negative mask means the filter has no slot mask. Such filters never reach here
			// through lowerHookFilter, which rejects negative masks. Witnesses are tried only when
			// reasonPrefix is empty.
			if (!LmdbNativeKernelLowering.rowExistsEnabled() || masked.mask >= 0L || !reasonPrefix.isEmpty()) {
				return false;
			}
			return lowerWitnessWithRollback(masked.filter);
		}

		private boolean lowerWitnessWithRollback(NativeBooleanFilter filter) {
			if (lowerWitnessWithRollback(() -> lowerWitness(filter, false))) {
				LmdbNativeKernelLowering.ROW_EXISTS_LOWERINGS.incrementAndGet();
				return true;
			}
			return false;
		}

		/**
		 * Snapshots the size of every list a lowering attempt appends to, runs the attempt, and on
		 * failure truncates each list back to its mark and restores reason. Only depths that
		 * already existed at the start have marks. Anything added to these lists outside this set
		 * is kept after a failed attempt.
		 */
		private boolean lowerWitnessWithRollback(BooleanSupplier attempt) {
			int adjacencyMark = adjacencies.size();
			int constantMark = constants.size();
			int entryMark = entrySlotIds.size();
			int keyDomainMark = keyDomains.size();
			int filterHookMark = filterHooks.size();
			int scanMark = scanSites.size();
			int residualMark = kernelResiduals.size();
			int columnMark = columnEngineSlots.size();
			int entryFilterMark = entryDepthFilters.size();
			int[] depthFilterMarks = new int[filtersPerDepth.size()];
			for (int depth = 0; depth < filtersPerDepth.size(); depth++) {
				depthFilterMarks[depth] = filtersPerDepth.get(depth).size();
			}
			String reasonBefore = reason;
			boolean lowered = attempt.getAsBoolean();
			// Columns added during an attempt must carry a negative engine slot. slotColumn is not
			// restored on rollback, so an attempt must not bind a slot's column.
			assert columnEngineSlots.subList(columnMark, columnEngineSlots.size()).stream()
					.allMatch(slot -> slot < 0);
			if (lowered) {
				return true;
			}
			while (adjacencies.size() > adjacencyMark) {
				adjacencies.remove(adjacencies.size() - 1);
			}
			while (constants.size() > constantMark) {
				constants.remove(constants.size() - 1);
			}
			while (entrySlotIds.size() > entryMark) {
				entrySlotIds.remove(entrySlotIds.size() - 1);
			}
			while (keyDomains.size() > keyDomainMark) {
				keyDomains.remove(keyDomains.size() - 1);
			}
			while (filterHooks.size() > filterHookMark) {
				filterHooks.remove(filterHooks.size() - 1);
			}
			while (scanSites.size() > scanMark) {
				scanSites.remove(scanSites.size() - 1);
			}
			while (kernelResiduals.size() > residualMark) {
				kernelResiduals.remove(kernelResiduals.size() - 1);
			}
			while (entryDepthFilters.size() > entryFilterMark) {
				entryDepthFilters.remove(entryDepthFilters.size() - 1);
			}
			for (int depth = 0; depth < depthFilterMarks.length; depth++) {
				List<LmdbNativeKernelIr.Node> depthFilters = filtersPerDepth.get(depth);
				while (depthFilters.size() > depthFilterMarks[depth]) {
					depthFilters.remove(depthFilters.size() - 1);
				}
			}
			// columnEngineSlots and columnOrderedDomains grow in step, so both are trimmed
			// together to keep their indices aligned.
			while (columnEngineSlots.size() > columnMark) {
				columnEngineSlots.remove(columnEngineSlots.size() - 1);
				columnOrderedDomains.remove(columnOrderedDomains.size() - 1);
			}
			reason = reasonBefore;
			return false;
		}

		/** Lowers over term ids: an ID equality compare or an accepted-set membership. */
		private boolean lowerIdFilter(NativeBooleanFilter filter) {
			if (filter instanceof OrderedSlotCompareFilter compare) {
				// Only EQ and NE map onto id comparison. The NE case sets the negation flag of
				// FilterCompareId.
				if (compare.op != Compare.CompareOp.EQ && compare.op != Compare.CompareOp.NE) {
					return false;
				}
				// Id equality is only sound when at least one operand is assured to be bound.
				boolean sound = ((assuredMask >>> compare.leftSlot) & 1L) == 1L
						|| ((assuredMask >>> compare.rightSlot) & 1L) == 1L;
				LmdbNativeKernelIr.Operand left = expressionOperand(compare.leftSlot);
				LmdbNativeKernelIr.Operand right = expressionOperand(compare.rightSlot);
				// Operands that may be null are rejected, and the filter is placed at the deeper
				// operand's depth so both values exist when it runs.
				if (sound && left != null && right != null && !operandMaybeNull(left) && !operandMaybeNull(right)) {
					placeFilter(new LmdbNativeKernelIr.FilterCompareId(compare.op == Compare.CompareOp.NE, left, right),
							Math.max(operandDepth(left), operandDepth(right)));
					return true;
				}
				return false;
			}
			if (filter instanceof CachedCompareFilter compare1) {
				if (compare1.op != Compare.CompareOp.EQ && compare1.op != Compare.CompareOp.NE) {
					return false;
				}
				// Sound when the slot is assured bound or the constant is a safe resource id.
				boolean sound = ((assuredMask >>> compare1.slot) & 1L) == 1L
						|| LmdbNativeAggregateCompiler.safeResourceId(compare1.constant);
				LmdbNativeKernelIr.Operand slotSide = expressionOperand(compare1.slot);
				if (sound && slotSide != null && !operandMaybeNull(slotSide)) {
					LmdbNativeKernelIr.Operand constSide =
							LmdbNativeKernelIr.Operand.constant(constantIndex(compare1.constant));
					placeFilter(new LmdbNativeKernelIr.FilterCompareId(
							compare1.op == Compare.CompareOp.NE, slotSide, constSide), operandDepth(slotSide));
					return true;
				}
				return false;
			}
			if (filter instanceof ValueSetFilter membership) {
				LmdbNativeKernelIr.Operand slotSide = expressionOperand(membership.slot);
				if (slotSide != null && !operandMaybeNull(slotSide)) {
					int[] indices = new int[membership.accepted.length];
					for (int i = 0; i < membership.accepted.length; i++) {
						// One unsafe id rejects the whole filter. indices stays parallel to
						// accepted. An empty accepted set still lowers, with no constants and an
						// empty domain.
						if (!LmdbNativeAggregateCompiler.safeResourceId(membership.accepted[i])) {
							return false;
						}
						indices[i] = constantIndex(membership.accepted[i]);
					}
					// The accepted set is also registered as a key domain the filter node refers to.
					keyDomains.add(new LmdbNativeKernelBindings.DomainRequest(membership.accepted.clone()));
					final int sipDomain = keyDomains.size() - 1;
					placeFilter(new LmdbNativeKernelIr.FilterInConstants(slotSide, indices, sipDomain,
							"ValueSetFilter(slot=" + membership.slot + ")"), operandDepth(slotSide));
					return true;
				}
				return false;
			}
			return false;
		}

		/**
		 * Lowers a masked filter over at most three slots into a filter hook whose arguments are the slots' operands;
		 * single-operand compares against suitable constants use a dedicated compare node.
		 */
		private boolean lowerHookFilter(MaskedFilter masked) {
			long mask = masked.mask;
			// A negative mask, or more than three slots, stays off the hook path.
			if (mask < 0L || Long.bitCount(mask) > 3) {
				return false;
			}
			final int bits = Long.bitCount(mask);
			int[] argSlots = new int[bits];
			LmdbNativeKernelIr.Operand[] args = new LmdbNativeKernelIr.Operand[bits];
			int filterDepth = -1;
			int out = 0;
			// Slots are visited in ascending order, so argSlots is sorted. For example, mask
			// 0b10010 gives argSlots {1, 4}. A mask of 0 yields no args and depth -1.
			for (int slot = 0; slot < 64; slot++) {
				if (((mask >>> slot) & 1L) == 0L) {
					continue;
				}
				LmdbNativeKernelIr.Operand operand = expressionOperand(slot);
				if (operand == null) {
					// The method returns here, before the hook is registered, so a rejected filter
					// leaves no hook behind.
					return false;
				}
				argSlots[out] = slot;
				args[out] = operand;
				filterDepth = Math.max(filterDepth, operandDepth(operand));
				out++;
			}
			NativeBooleanFilter delegate = inspectFilter(masked.filter);
			// The hook is registered before the node kind is chosen, because all three node kinds
			// refer to it by filterId.
			filterHooks.add(new LmdbNativeKernelBindings.FilterHook(masked, argSlots));
			int filterId = filterHooks.size() - 1;
			// Id type 21 selects the date compare kernel.
			if (bits == 1 && delegate instanceof CachedCompareFilter compare
					&& compare.slot == argSlots[0]
					&& ValueIds.getIdType(compare.constant) == 21) {
				placeFilter(new LmdbNativeKernelIr.FilterDateCompare(
						filterId, args[0], constantIndex(compare.constant),
						irCompareOp(compare.op), compare.constantOnLeft, compare.checkBound), filterDepth);
				return true;
			}
			// Ordered-integer constants compare in the fragment kernel when fragments are enabled.
			if (bits == 1 && delegate instanceof CachedCompareFilter ord
					&& ord.slot == argSlots[0] && ord.checkBound
					&& ValueIds.isOrderedInteger(ord.constant)
					&& LmdbNativeKernelHooks.fragmentsEnabled()) {
				placeFilter(new LmdbNativeKernelIr.FilterFragmentCompare(
						filterId, args[0], constantIndex(ord.constant),
						irCompareOp(ord.op), ord.constantOnLeft), filterDepth);
				return true;
			}
			placeFilter(new LmdbNativeKernelIr.FilterValue(filterId, args, filterReusable(delegate),
					delegate.pageProof(argSlots)), filterDepth);
			return true;
		}

		/**
		 * Whether the filter's result may be reused: its reads must be known, replay-safe, covered by the batch read
		 * mask and forkable, and a query-scoped filter needs a generic execution context.
		 */
		private boolean filterReusable(NativeBooleanFilter filter) {
			NativePredicateCapabilities proof = filter.capabilities();
			// A negative mask means the reads are unknown. Correlation reads must lie inside the
			// batch read mask. With batch mask 0b0110, reads of 0b0010 pass and reads of 0b1000
			// fail.
			if (filter.batchReadMask() < 0L
					|| proof.correlationReads() < 0L
					|| !proof.replaySafe()
					|| (proof.correlationReads() & ~filter.batchReadMask()) != 0L
					|| !filter.parallelWorkerForkable()) {
				return false;
			}
			SyntheticValueSource scope = row.evaluationScope();
			return !proof.requiresQueryScope()
					|| scope != null && scope.executionContext() != null
					&& scope.executionContext().genericContextOrNull() != null;
		}

		private void placeFilter(LmdbNativeKernelIr.Node filterNode, int filterDepth) {
			// A filter is never placed shallower than filterDepthFloor. Depth -1 means the entry
			// depth.
			int placementDepth = Math.max(filterDepth, filterDepthFloor);
			int originalStage = depth();
			// The origin is recorded before the node is added. With no depth open, the position is
			// 0.
			int originalPosition = originalStage < 0 ? 0 : currentDepthNodes().size();
			filterNode.filterPlacement(
					originalStage,
					placementDepth,
					originalPosition,
					barrierCountBefore(originalStage, originalPosition));
			if (placementDepth < 0) {
				entryDepthFilters.add(filterNode);
			} else {
				// filtersPerDepth must already hold a list for placementDepth.
				filtersPerDepth.get(placementDepth).add(filterNode);
			}
		}

		/**
		 * Marks {@link LmdbNativeKernelIr.EnumerateDomain EnumerateDomain} and
		 * {@link LmdbNativeKernelIr.EnumerateAdjKeys EnumerateAdjKeys} nodes as sip-driven when a later node (following
		 * column aliases) consumes the produced column as a key, recording that consumer's label.
		 */
		private static void markDomainDrivenEnumerations(List<LmdbNativeKernelIr.Node> pipeline) {
			// Nested pipelines first.
			for (int at = 0; at < pipeline.size(); at++) {
				LmdbNativeKernelIr.Node node = pipeline.get(at);
				if (node instanceof LmdbNativeKernelIr.Exists e) {
					ArrayList<LmdbNativeKernelIr.Node> inner = new ArrayList<>(e.pipeline);
					markDomainDrivenEnumerations(inner);
					pipeline.set(at, new LmdbNativeKernelIr.Exists(e.negated, inner));
				} else if (node instanceof LmdbNativeKernelIr.LeftGroup g) {
					ArrayList<LmdbNativeKernelIr.Node> arm = new ArrayList<>(g.arm);
					markDomainDrivenEnumerations(arm);
					pipeline.set(at, g.withArm(arm));
				} else if (node instanceof LmdbNativeKernelIr.LexicalFrameLeftJoin leftJoin) {
					ArrayList<LmdbNativeKernelIr.Node> left = new ArrayList<>(leftJoin.left);
					ArrayList<LmdbNativeKernelIr.Node> right = new ArrayList<>(leftJoin.right);
					markDomainDrivenEnumerations(left);
					markDomainDrivenEnumerations(right);
					pipeline.set(at, new LmdbNativeKernelIr.LexicalFrameLeftJoin(left, right, leftJoin.problemCols));
				} else if (node instanceof LmdbNativeKernelIr.Union u) {
					ArrayList<List<LmdbNativeKernelIr.Node>> branches = new ArrayList<>(u.branches.size());
					for (List<LmdbNativeKernelIr.Node> branch : u.branches) {
						ArrayList<LmdbNativeKernelIr.Node> inner = new ArrayList<>(branch);
						markDomainDrivenEnumerations(inner);
						branches.add(inner);
					}
					pipeline.set(at, new LmdbNativeKernelIr.Union(branches));
				}
			}
			for (int at = 0; at < pipeline.size(); at++) {
				LmdbNativeKernelIr.Node node = pipeline.get(at);
				int producedColumn;
				if (node instanceof LmdbNativeKernelIr.EnumerateDomain ed) {
					// Enumerations that are already sip-driven keep their existing label.
					if (ed.sipDriven) {
						continue;
					}
					producedColumn = ed.col;
				} else if (node instanceof LmdbNativeKernelIr.EnumerateAdjKeys eak) {
					if (eak.sipDriven) {
						continue;
					}
					producedColumn = eak.keyCol;
				} else {
					continue;
				}
				BitSet aliases = new BitSet();
				aliases.set(producedColumn);
				String consumer = null;
				// Only later nodes in the same pipeline are searched. A matching BindAlias adds
				// its destination column to the alias set. Any other node that does not consume
				// the columns is skipped. The search stops at the first consumer.
				for (int next = at + 1; next < pipeline.size() && consumer == null; next++) {
					LmdbNativeKernelIr.Node candidate = pipeline.get(next);
					if (candidate instanceof LmdbNativeKernelIr.BindAlias alias
							&& alias.source.kind == 2 && aliases.get(alias.source.index)) {
						aliases.set(alias.dstCol);
					} else {
						consumer = domainConsumer(candidate, aliases);
					}
				}
				if (consumer == null) {
					continue;
				}
				if (node instanceof LmdbNativeKernelIr.EnumerateDomain ed) {
					pipeline.set(at, new LmdbNativeKernelIr.EnumerateDomain(
							ed.domain, ed.col, true, consumer, ed.sortedKeys));
				} else {
					LmdbNativeKernelIr.EnumerateAdjKeys eak = (LmdbNativeKernelIr.EnumerateAdjKeys) node;
					// The rebuild keeps the wildcard or fixed form of the original node.
					pipeline.set(at, eak.wildcard
							? new LmdbNativeKernelIr.EnumerateAdjKeys(eak.adjacency, eak.bySubject,
									eak.runtimePredicate, eak.keyCol, eak.valueCol, eak.ctxCol, eak.ctxMatch,
									eak.ctxExcludeDefault, true, consumer)
							: new LmdbNativeKernelIr.EnumerateAdjKeys(eak.adjacency, eak.keyCol, eak.valueCol,
									eak.ctxCol, eak.ctxMatch, eak.ctxExcludeDefault, true, consumer));
				}
			}
		}

		/**
		 * The label of the node (searching nested pipelines too) that uses one of the aliased columns as a key, or
		 * null when the node is not among the keyed node kinds or does not use them.
		 */
		private static String domainConsumer(LmdbNativeKernelIr.Node node, BitSet aliases) {
			// Checks run in a fixed order and the first match wins. Nested hits carry a prefix
			// naming the enclosing node kind.
			if (node instanceof LmdbNativeKernelIr.EnumeratePredicates ep && ep.wildcard
					&& operandIn(ep.key, aliases)) {
				return "EnumerateWildcard(view=" + ep.view + ")";
			}
			if (node instanceof LmdbNativeKernelIr.Probe p && operandIn(p.key, aliases)) {
				return "Probe(adjacency=" + p.adjacency + ")";
			}
			if (node instanceof LmdbNativeKernelIr.LeftProbe lp && operandIn(lp.key, aliases)) {
				return "LeftProbe(adjacency=" + lp.adjacency + ")";
			}
			if (node instanceof LmdbNativeKernelIr.ProbeClose pc
					&& (operandIn(pc.key, aliases) || operandIn(pc.target, aliases))) {
				return "ProbeClose(adjacency=" + pc.adjacency + ")";
			}
			if (node instanceof LmdbNativeKernelIr.PathExpand pe && operandIn(pe.source, aliases)) {
				return "PathExpand(adjacency=" + pe.adjacency + ")";
			}
			if (node instanceof LmdbNativeKernelIr.Intersect in) {
				// The label names the adjacency of the first key that uses an aliased column.
				for (int i = 0; i < in.keys.length; i++) {
					if (operandIn(in.keys[i], aliases)) {
						return "Intersect(adjacency=" + in.adjacencies[i] + ")";
					}
				}
			}
			if (node instanceof LmdbNativeKernelIr.Exists e) {
				for (LmdbNativeKernelIr.Node nested : e.pipeline) {
					String consumer = domainConsumer(nested, aliases);
					if (consumer != null) {
						return (e.negated ? "NotExists/" : "Exists/") + consumer;
					}
				}
			}
			if (node instanceof LmdbNativeKernelIr.LeftGroup g) {
				for (LmdbNativeKernelIr.Node nested : g.arm) {
					String consumer = domainConsumer(nested, aliases);
					if (consumer != null) {
						return "Optional/" + consumer;
					}
				}
			}
			if (node instanceof LmdbNativeKernelIr.LexicalFrameLeftJoin leftJoin) {
				for (LmdbNativeKernelIr.Node nested : leftJoin.left) {
					String consumer = domainConsumer(nested, aliases);
					if (consumer != null) {
						return "LexicalLeft/" + consumer;
					}
				}
				for (LmdbNativeKernelIr.Node nested : leftJoin.right) {
					String consumer = domainConsumer(nested, aliases);
					if (consumer != null) {
						return "LexicalRight/" + consumer;
					}
				}
			}
			if (node instanceof LmdbNativeKernelIr.Union u) {
				for (List<LmdbNativeKernelIr.Node> branch : u.branches) {
					for (LmdbNativeKernelIr.Node nested : branch) {
						String consumer = domainConsumer(nested, aliases);
						if (consumer != null) {
							return "Union/" + consumer;
						}
					}
				}
			}
			return null;
		}
	}
}
