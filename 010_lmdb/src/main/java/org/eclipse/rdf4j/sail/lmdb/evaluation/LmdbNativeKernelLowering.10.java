package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
final class LmdbNativeKernelLowering {
	/**
	 * This counter is incremented on each successful witness lowering of a non-negative-mask
	 * filter. It is static, so it is shared by every Builder.
	 */
	static final AtomicLong PLACEABLE_WITNESS_LOWERINGS = new AtomicLong();

	/**
	 * This counter is incremented on each kernel residual placed. It is static and shared by every
	 * Builder.
	 */
	static final AtomicLong AGG_RESIDUAL_LOWERINGS = new AtomicLong();

	/**
	 * Lowers filters and witness sub-plans into native kernel pipelines, recording a reason when a lowering is
	 * refused.
	 */
	static final class Builder {
		final RowState row;
		long hiddenSlotMask;
		final String reasonPrefix;
		final List<LmdbNativeKernelBindings.DomainRequest> keyDomains = new ArrayList<>();
		boolean preferScans;
		long optionalColMask;
		final Map<ScalarReuseKey, Integer> reusableScalars = new HashMap<>();
		final List<MaskedFilter> kernelResiduals = new ArrayList<>();
		String reason;

		/** witness correlation slot → pipeline column; depth = outer pattern the fragment joins to */
		private static final class WitnessColumns extends HashMap<Integer, Integer> {
			private static final long serialVersionUID = 1L;
			int outerDepth = -1;
			boolean nullableOuterCorrelation;

			WitnessColumns() {
			}

			WitnessColumns(WitnessColumns source) {
				super(source);
				outerDepth = source.outerDepth;
				nullableOuterCorrelation = source.nullableOuterCorrelation;
			}
		}

		private boolean lowerExistentialWitness(List<PatternPlan> component) {
			List<LmdbNativeKernelIr.Node> sub = new ArrayList<>();
			WitnessColumns witnessCols = new WitnessColumns();
			List<PatternPlan> remaining = new ArrayList<>(component);
			boolean witnessed = true;
			// Each pass lowers one fragment, preferring fragments that can join to columns already
			// bound.
			while (!remaining.isEmpty() && witnessed) {
				int pick = -1;
				// prefer a fragment correlated on an already-bound variable, then one correlated by pattern;
				// otherwise take the first
				for (int i = 0; i < remaining.size() && pick < 0; i++) {
					if (witnessVariableCorrelated(remaining.get(i), witnessCols)) {
						pick = i;
					}
				}
				for (int i = 0; i < remaining.size() && pick < 0; i++) {
					if (witnessPatternCorrelated(remaining.get(i), witnessCols)) {
						pick = i;
					}
				}
				// When no fragment is correlated, pick stays -1 and the first remaining fragment
				// is taken. The loop stops at the first fragment that fails to lower.
				witnessed = lowerWitnessPatternPlan(remaining.remove(Math.max(pick, 0)), witnessCols, sub);
			}
			// The component is placed as a positive witness.
			return witnessed && placeWitness(false, sub, witnessCols);
		}

		boolean lowerFilterStrict(MaskedFilter masked) {
			// Scalar reuse entries are scoped to a single filter.
			reusableScalars.clear();
			NativeBooleanFilter filter = inspectFilter(masked.filter);
			if (unsafeBooleanNegation(filter, false)) {
				reason = reasonPrefix + "sticky-negated-condition";
				return false;
			}
			// A negative mask has bit 63 set and is never accepted by lowerKernelResidual. Such
			// filters skip the EXISTS-family check and fall back to a residual over the columns
			// available now.
			if (masked.mask >= 0L) {
				// When preferScans is set, witness lowering is skipped entirely.
				if (!preferScans && existsFamily(filter) && lowerWitnessWithRollback(filter)) {
					PLACEABLE_WITNESS_LOWERINGS.incrementAndGet();
					return true;
				}
				if (lowerIdFilter(filter) || lowerHookFilter(masked) || lowerKernelResidual(masked)) {
					return true;
				}
				reason = reasonPrefix + "filter:" + filter.getClass().getSimpleName();
				return false;
			}
			// The witness attempt here does not require an EXISTS-family filter. A residual is
			// then tried with availableColumnMask in place of the filter's own mask.
			return (!preferScans && lowerWitnessWithRollback(filter))
					|| lowerKernelResidual(new MaskedFilter(masked.filter, availableColumnMask()));
		}

		/**
		 * True when a condition other than an EXISTS-family filter sits under odd negation, looking through NOTs
		 * whose operand is known to be error-free.
		 */
		private static boolean unsafeBooleanNegation(NativeBooleanFilter filter, boolean negated) {
			filter = inspectFilter(filter);
			if (filter instanceof NegatedNativeBooleanFilter not) {
				// an error-free operand makes the NOT safe; otherwise recurse with parity flipped
				return !not.errorFreeOperand && unsafeBooleanNegation(not.delegate, !negated);
			}
			if (filter instanceof BooleanCombinationFilter combination) {
				return unsafeBooleanNegation(combination.left, negated) || unsafeBooleanNegation(combination.right,
						negated);
			}
			// any negated condition other than an EXISTS-family filter is unsafe
			return negated && !(filter instanceof StatementPatternExistsFilter) && !(filter instanceof ExistsFilter);
		}

		/** True when the filter contains an EXISTS-family filter. */
		private static boolean existsFamily(NativeBooleanFilter filter) {
			filter = NativeFilterLease.inspect(filter);
			if (filter instanceof RecordingNativeBooleanFilter) {
				return existsFamily(((RecordingNativeBooleanFilter) filter).delegate);
			}
			if (filter instanceof NegatedNativeBooleanFilter) {
				return existsFamily(((NegatedNativeBooleanFilter) filter).delegate);
			}
			if (filter instanceof StatementPatternExistsFilter || filter instanceof ExistsFilter) {
				return true;
			}
			if (filter instanceof BooleanCombinationFilter combination) {
				return existsFamily(combination.left) || existsFamily(combination.right);
			}
			return false;
		}

		/**
		 * Places the filter as a kernel residual over the slots its mask reads; a slot without an expression
		 * operand reads a constant instead.
		 */
		private boolean lowerKernelResidual(MaskedFilter masked) {
			if (!aggResidualEnabled()) {
				return false;
			}
			long mask = masked.mask;
			int width = Long.bitCount(mask);
			// Masks with bit 63 set, or with more than 60 slots, are refused and leave the filter
			// to other lowerings.
			if (mask < 0L || width > 60) {
				return false;
			}
			org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.Operand[] args =
					new org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.Operand[width];
			int[] slots = new int[width];
			int maxDepth = -1;
			int i = 0;
			// Clearing the lowest set bit visits slots in ascending order. For example, mask
			// 0b1010 yields width 2, slots {1, 3}, and args in that order.
			for (long m = mask; m != 0L; m &= m - 1L) {
				int slot = Long.numberOfTrailingZeros(m);
				org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.Operand operand =
						expressionOperand(slot);
				if (operand == null) {
					operand = org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.Operand.constant(constantIndex(
							-1L));
				}
				args[i] = operand;
				slots[i] = slot;
				i++;
				int operandDepth = operandDepth(operand);
				// The residual is placed at the deepest depth among its operands.
				maxDepth = Math.max(maxDepth, operandDepth);
			}
			// The FilterResidual refers to its filter by position in kernelResiduals, so the add
			// must come before size() - 1 is read.
			kernelResiduals.add(masked);
			placeFilter(new org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.FilterResidual(
					kernelResiduals.size() - 1, args, slots), maxDepth);
			AGG_RESIDUAL_LOWERINGS.incrementAndGet();
			return true;
		}

		/** Boolean lowering for existential and negative-existential predicates. */
		private boolean lowerWitness(NativeBooleanFilter filter, boolean negated) {
			filter = NativeFilterLease.inspect(filter);
			if (filter instanceof RecordingNativeBooleanFilter) {
				return lowerWitness(((RecordingNativeBooleanFilter) filter).delegate, negated);
			}
			if (filter instanceof NegatedNativeBooleanFilter) {
				return lowerWitness(((NegatedNativeBooleanFilter) filter).delegate, !negated);
			}
			if (filter instanceof StatementPatternExistsFilter exists) {
				// only patterns with a constant predicate and an unbound, slotless, unfixed context qualify
				if (exists.namedContextScope || exists.contexts.isFixed() || !exists.p.isConstant()
						|| exists.p.hasSlot() || exists.c.hasSlot() || exists.c.isConstant()) {
					reason = "agg:witness-pattern-guards";
					return false;
				}
				List<LmdbNativeKernelIr.Node> pipeline = new ArrayList<>(1);
				WitnessColumns witnessCols = new WitnessColumns();
				boolean lowered;
				// Predicates that prefer a scan go through the general pattern-plan path with
				// weight 1.0. All others take the direct pattern lowering.
				if (prefersPredicateScan(exists.p.constant)) {
					PatternPlan pattern = new PatternPlan(exists.s, exists.p, exists.o, exists.c, exists.contexts,
							exists.namedContextScope, 1.0);
					lowered = lowerWitnessPatternPlan(pattern, witnessCols, pipeline);
				} else {
					lowered = lowerWitnessPattern(exists.s, exists.p.constant, exists.o, witnessCols, pipeline);
				}
				if (!lowered) {
					return false;
				}
				return placeWitness(negated, pipeline, witnessCols);
			}
			// EXISTS subquery: the sub-plan lowers as a witness, with slots outside the retained bindings
			// hidden while it lowers
			if (filter instanceof ExistsFilter exists) {
				// hiddenSlotMask is only OR-ed while the sub-plan lowers, so outer hidden slots
				// stay hidden. The finally restores it on every exit, including early returns.
				long previousHidden = hiddenSlotMask;
				try {
					// A null retained set hides no further slots.
					if (exists.retainedBindingNames != null) {
						for (int slot = 0; slot < row.layout.slotNames().length; slot++) {
							if (!exists.retainedBindingNames.contains(row.layout.slotName(slot))) {
								hiddenSlotMask |= 1L << slot;
							}
						}
					}
					List<LmdbNativeKernelIr.Node> pipeline = new ArrayList<>();
					WitnessColumns witnessCols = new WitnessColumns();
					if (!lowerWitnessPlan(exists.subPlan, witnessCols, pipeline)) {
						return false;
					}
					return placeWitness(negated, pipeline, witnessCols);
				} finally {
					hiddenSlotMask = previousHidden;
				}
			}
			if (filter instanceof BooleanCombinationFilter combination) {
				// a disjunction, or a negated conjunction, cannot be lowered as a witness
				if (combination.conjunction == negated) {
					reason = "agg:sticky-disjunction";
					return false;
				}
				return lowerWitnessOperand(combination.left, negated) && lowerWitnessOperand(combination.right,
						negated);
			}
			// plain predicates lower only when not negated
			if (!negated && (lowerIdFilter(filter) || lowerHookFilter(new MaskedFilter(filter,
					filter.batchReadMask())))) {
				return true;
			}
			reason = "agg:sticky:" + filter.getClass().getSimpleName();
			return false;
		}

		/** Lowers a sub-plan into a witness pipeline. */
		private boolean lowerWitnessPlan(SlotPlan plan, WitnessColumns witnessCols,
				List<LmdbNativeKernelIr.Node> pipeline) {
			// Enumerating an empty domain yields no rows, so the Exists always fails.
			if (plan == EmptyPlan.INSTANCE) {
				// empty domain: the existence witness fails
				keyDomains.add(new LmdbNativeKernelBindings.DomainRequest(new long[0]));
				pipeline.add(new LmdbNativeKernelIr.EnumerateDomain(keyDomains.size() - 1, scratchColumn()));
				return true;
			}
			if (plan == SingletonPlan.INSTANCE) {
				pipeline.add(new LmdbNativeKernelIr.EnumerateEntry());
				return true;
			}
			if (plan instanceof PatternPlan pattern) {
				return lowerWitnessPatternPlan(pattern, witnessCols, pipeline);
			}
			if (plan instanceof MultiValuePatternPlan multiValue) {
				return lowerWitnessMultiValue(multiValue, witnessCols, pipeline);
			}
			if (plan instanceof ValuesPlan values) {
				return lowerWitnessValues(values, witnessCols, pipeline);
			}
			if (plan instanceof MultiJoinPlan join) {
				return lowerWitnessJoin(join, witnessCols, pipeline);
			}
			if (plan instanceof JoinPlan join) {
				return lowerWitnessPlan(join.left, witnessCols, pipeline) && lowerWitnessPlan(join.right, witnessCols,
						pipeline);
			}
			if (plan instanceof FilterPlan filter) {
				return lowerWitnessPlan(filter.arg, witnessCols, pipeline) && lowerWitnessFilter(
						new MaskedFilter(filter.filter, filter.filterMask), witnessCols, pipeline);
			}
			if (plan instanceof ExtensionPlan extension) {
				return lowerWitnessPlan(extension.arg, witnessCols, pipeline) && lowerWitnessExtension(extension,
						witnessCols, pipeline);
			}
			if (plan instanceof UnionPlan union) {
				return lowerWitnessUnion(union, witnessCols, pipeline);
			}
			if (plan instanceof LeftJoinPlan leftJoin) {
				if (leftJoin.lexicalSharedSlots != null || leftJoin.lexicalProblemSlots != null) {
					reason = "agg:witness-lexical-left-join";
					return false;
				}
				return lowerWitnessLeftJoin(leftJoin, witnessCols, pipeline);
			}
			if (plan instanceof MinusPlan minus) {
				return lowerWitnessMinus(minus, witnessCols, pipeline);
			}
			reason = "agg:witness-subplan:" + plan.getClass().getSimpleName();
			return false;
		}

		/**
		 * OPTIONAL inside a witness lowers as a left group over the right arm; columns that only the right arm
		 * produces are published to the enclosing witness and marked optional.
		 */
		private boolean lowerWitnessLeftJoin(LeftJoinPlan leftJoin, WitnessColumns witnessCols,
				List<LmdbNativeKernelIr.Node> pipeline) {
			if (!lowerWitnessPlan(leftJoin.left, witnessCols, pipeline)) {
				return false;
			}
			// The right arm lowers against a copy so that the loop below can tell which columns
			// only the right arm produced.
			WitnessColumns rightColumns = new WitnessColumns(witnessCols);
			List<LmdbNativeKernelIr.Node> rightPipeline = new ArrayList<>();
			if (!lowerWitnessPlan(leftJoin.right, rightColumns, rightPipeline)
					|| rightPipeline.isEmpty()) {
				// A reason already set by the nested lowering is kept. The generic reason is used
				// only when none was recorded.
				if (reason == null) {
					reason = "agg:witness-optional-empty-arm";
				}
				return false;
			}
			// Columns bound before the OPTIONAL become the frame of the left group.
			BitSet inheritedColumns = new BitSet();
			for (int column : witnessCols.values()) {
				inheritedColumns.set(column);
			}
			// columns produced only by the optional arm may stay unbound: mark them optional
			for (Map.Entry<Integer, Integer> produced : rightColumns.entrySet()) {
				if (witnessCols.containsKey(produced.getKey())) {
					continue;
				}
				witnessCols.put(produced.getKey(), produced.getValue());
				optionalColMask |= 1L << produced.getValue();
			}
			witnessCols.outerDepth = Math.max(witnessCols.outerDepth, rightColumns.outerDepth);
			pipeline.add(leftGroupWithFrame(rightPipeline, inheritedColumns));
			return true;
		}

		/** MINUS lowers as a negated witness over its right arm once every shared slot is bound on both sides. */
		private boolean lowerWitnessMinus(MinusPlan minus, WitnessColumns witnessCols,
				List<LmdbNativeKernelIr.Node> pipeline) {
			long leftAssured = SlotPlan.assuredMask(minus.left);
			long rightAssured = SlotPlan.assuredMask(minus.right);
			// Every shared slot must be assured on both sides. MINUS keeps a row when a shared
			// variable is unbound on either side, and a negated Exists correlated on the shared
			// columns would not reproduce that.
			if ((leftAssured & minus.sharedMask) != minus.sharedMask
					|| (rightAssured & minus.sharedMask) != minus.sharedMask) {
				reason = "agg:witness-minus-nullable-shared-domain";
				return false;
			}
			if (!lowerWitnessPlan(minus.left, witnessCols, pipeline)) {
				return false;
			}
			for (long remaining = minus.sharedMask; remaining != 0L; remaining &= remaining - 1L) {
				int slot = Long.numberOfTrailingZeros(remaining);
				LmdbNativeKernelIr.Operand shared = witnessOperand(Term.slot(slot), witnessCols);
				if (shared == null || operandMaybeNull(shared)) {
					reason = "agg:witness-minus-shared-slot-unavailable";
					return false;
				}
			}
			WitnessColumns rightColumns = new WitnessColumns(witnessCols);
			List<LmdbNativeKernelIr.Node> rightPipeline = new ArrayList<>();
			if (!lowerWitnessPlan(minus.right, rightColumns, rightPipeline)
					|| rightPipeline.isEmpty()) {
				if (reason == null) {
					reason = "agg:witness-minus-empty-arm";
				}
				return false;
			}
			witnessCols.outerDepth = Math.max(witnessCols.outerDepth, rightColumns.outerDepth);
			pipeline.add(new LmdbNativeKernelIr.Exists(true, rightPipeline));
			return true;
		}

		private boolean lowerWitnessUnion(UnionPlan union, WitnessColumns witnessCols,
				List<LmdbNativeKernelIr.Node> pipeline) {
			if (!unionSourcesEnabled()) {
				reason = "agg:witness-union-disabled";
				return false;
			}
			List<List<LmdbNativeKernelIr.Node>> branches = new ArrayList<>(2);
			Map<Integer, Integer> sharedColumns = new HashMap<>();
			// The union sits as deep as its deepest branch.
			int outerDepth = witnessCols.outerDepth;
			for (SlotPlan arm : new SlotPlan[] { union.left, union.right }) {
				WitnessColumns branchColumns = new WitnessColumns(witnessCols);
				List<LmdbNativeKernelIr.Node> branch = new ArrayList<>();
				if (!lowerWitnessPlan(arm, branchColumns, branch) || branch.isEmpty()) {
					if (reason == null) {
						reason = "agg:witness-union-empty-branch";
					}
					return false;
				}
				outerDepth = Math.max(outerDepth, branchColumns.outerDepth);
				long produced = arm.producedMask();
				// The produced mask is a long, so at most 64 slots are checked.
				for (int slot = 0; slot < 64; slot++) {
					if (((produced >>> slot) & 1L) == 0L || witnessCols.containsKey(slot)) {
						continue; // not produced by this arm, or an outer binding (not alignable)
					}
					Integer local = branchColumns.get(slot);
					if (local == null) {
						continue;
					}
					// Each slot gets one shared column, allocated by the first arm that binds it.
					// An arm that bound the slot to a different column copies it over with a
					// BindAlias. A slot bound by only one arm is still published and stays unbound
					// in the other arm.
					int shared = sharedColumns.computeIfAbsent(slot, ignored -> scratchColumn());
					if (local != shared) {
						branch.add(new LmdbNativeKernelIr.BindAlias(LmdbNativeKernelIr.Operand.col(local), shared));
					}
				}
				branches.add(branch);
			}
			// publish the aligned branch columns to the enclosing witness
			for (Map.Entry<Integer, Integer> shared : sharedColumns.entrySet()) {
				witnessCols.put(shared.getKey(), shared.getValue());
			}
			witnessCols.outerDepth = outerDepth;
			pipeline.add(new LmdbNativeKernelIr.Union(branches));
			return true;
		}

		/** In-arm BIND; erroring copies are eligible only when evaluation cannot reach the error case. */
		private boolean lowerWitnessExtension(ExtensionPlan extension, WitnessColumns witnessCols,
				List<LmdbNativeKernelIr.Node> pipeline) {
			for (CopyBinding copy : extension.copies) {
				if (copy.computed != null || copy.computedValue != null || copy.semanticValue != null || copy.termChecked) {
					reason = "agg:witness-bind-computed";
					return false;
				}
				// Rebinding a column the witness already binds is refused.
				if (witnessOperand(Term.slot(copy.targetSlot), witnessCols) != null) {
					reason = "agg:witness-bind-target-bound";
					return false;
				}
				LmdbNativeKernelIr.Operand source;
				if (copy.sourceSlot >= 0) {
					source = witnessOperand(Term.slot(copy.sourceSlot), witnessCols);
				} else {
					source = LmdbNativeKernelIr.Operand.constant(constantIndex(copy.constant));
				}
				if (source == null) {
					reason = "agg:witness-bind-source-unavailable";
					return false;
				}
				// Null-on-error copies are refused only when the source slot may be null. Constant
				// sources are exempt.
				if (copy.setNullOnError && copy.sourceSlot >= 0 && operandMaybeNull(source)) {
					reason = "agg:witness-bind-null-on-error";
					return false;
				}
				// Each copy gets a fresh column and is registered at once, so a later copy in the
				// same extension can read an earlier target.
				int target = scratchColumn();
				witnessCols.put(copy.targetSlot, target);
				pipeline.add(new LmdbNativeKernelIr.BindAlias(source, target));
			}
			return true;
		}

		private boolean placeWitness(boolean negated, List<LmdbNativeKernelIr.Node> pipeline, WitnessColumns witnessCols) {
			if (witnessCols.nullableOuterCorrelation) {
				reason = "agg:witness-nullable-outer-correlation";
				return false;
			}
			// Builders whose prefix starts with "agg:" never place a witness shallower than the
			// current depth.
			int witnessDepth = reasonPrefix.startsWith("agg:")
					? Math.max(witnessCols.outerDepth, depth()) : witnessCols.outerDepth;
			placeFilter(new LmdbNativeKernelIr.Exists(negated, pipeline), witnessDepth);
			return true;
		}

		private boolean lowerWitnessOperand(NativeBooleanFilter operand, boolean negated) {
			NativeBooleanFilter inner = operand;
			boolean innerNegated = negated;
			// Wrapping layers are stripped, with parity flipped once per NOT, before deciding how
			// the operand lowers.
			while (true) {
				inner = NativeFilterLease.inspect(inner);
				if (inner instanceof RecordingNativeBooleanFilter) {
					inner = ((RecordingNativeBooleanFilter) inner).delegate;
				} else if (inner instanceof NegatedNativeBooleanFilter) {
					inner = ((NegatedNativeBooleanFilter) inner).delegate;
					innerNegated = !innerNegated;
				} else {
					break;
				}
			}
			if (inner instanceof StatementPatternExistsFilter || inner instanceof ExistsFilter
					|| inner instanceof BooleanCombinationFilter) {
				return lowerWitness(inner, innerNegated);
			}
			if (innerNegated) {
				reason = "agg:sticky-negated-condition";
				return false;
			}
			if (lowerIdFilter(inner) || lowerHookFilter(new MaskedFilter(inner, inner.batchReadMask()))) {
				return true;
			}
			reason = "agg:sticky-conjunct:" + inner.getClass().getSimpleName();
			return false;
		}

		private boolean lowerWitnessJoin(MultiJoinPlan subJoin, WitnessColumns witnessCols,
				List<LmdbNativeKernelIr.Node> pipeline) {
			List<SlotPlan> remaining = new ArrayList<>();
			// Only pattern, multi-value pattern and VALUES children are accepted. Any other child
			// refuses the whole join.
			for (SlotPlan child : subJoin.derivedPlan(0L).order) {
				if (child instanceof PatternPlan || child instanceof MultiValuePatternPlan || child instanceof ValuesPlan) {
					remaining.add(child);
				} else {
					reason = "agg:witness-child:" + child.getClass().getSimpleName();
					return false;
				}
			}
			// Each round lowers the first eligible child. VALUES and multi-value patterns are
			// always eligible, while a pattern must be correlated with columns already bound. A
			// round with no progress means the remaining patterns cannot be correlated.
			while (!remaining.isEmpty()) {
				boolean progressed = false;
				for (int i = 0; i < remaining.size(); i++) {
					SlotPlan candidate = remaining.get(i);
					if (candidate instanceof ValuesPlan) {
						if (!lowerWitnessValues((ValuesPlan) candidate, witnessCols, pipeline)) {
							return false;
						}
					} else if (candidate instanceof MultiValuePatternPlan) {
						if (!lowerWitnessMultiValue((MultiValuePatternPlan) candidate, witnessCols, pipeline)) {
							return false;
						}
					} else {
						PatternPlan pattern = (PatternPlan) candidate;
						if (!witnessPatternCorrelated(pattern, witnessCols)) {
							continue;
						}
						if (!lowerWitnessPatternPlan(pattern, witnessCols, pipeline)) {
							return false;
						}
					}
					remaining.remove(i);
					progressed = true;
					break;
				}
				if (!progressed) {
					reason = "agg:witness-uncorrelated";
					return false;
				}
			}
			// Filters lower after every child, so the slots they read are already bound.
			for (MaskedFilter subFilter : subJoin.filters) {
				if (!lowerWitnessFilter(subFilter, witnessCols, pipeline)) {
					return false;
				}
			}
			return true;
		}
	}
}
