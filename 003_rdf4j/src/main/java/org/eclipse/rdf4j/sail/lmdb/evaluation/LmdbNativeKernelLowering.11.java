/*
 * Lowers the witness subplans behind EXISTS-style conditions into kernel IR nodes and places the
 * resulting Exists filter at a depth. Joins, unions, left joins, extensions, VALUES and single
 * patterns each append Node lists to a pipeline. A WitnessColumns map is threaded through them to
 * record which slot lives in which kernel column, along with the deepest outer depth reached and
 * whether correlation may be unbound. Builder-wide state (optionalColMask, constants, keyDomains,
 * reason) is changed as lowering proceeds. Each method returns false to decline and leaves a
 * reason tag.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelBindings.DomainRequest;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.BindAlias;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.EnumerateDomain;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.EnumerateEntry;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.Exists;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.FilterCompareId;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.FilterInConstants;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.Node;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.Operand;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.ProbeClose;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.ScanQuad;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.Union;

@Experimental
final class LmdbNativeKernelLowering {

	/**
	 * Holds the mutable state of one lowering; the witness methods read entryMask and slotColumn
	 * and write optionalColMask, keyDomains and reason.
	 */
	static final class Builder {
		final RowState row;
		/**
		 * Bit s set means slot s is already available when the kernel is entered, so witness
		 * patterns can correlate with it.
		 */
		final long entryMask;
		/**
		 * Checked for the "agg:" prefix in placeWitness and stripped from range decline reasons in
		 * lowerWitnessPatternPlan.
		 */
		final String reasonPrefix;
		/**
		 * Stays null until a decline; several paths set it only when still null, so a more
		 * specific tag from a nested call survives.
		 */
		String reason;
		final List<Long> constants = new ArrayList<>();
		/**
		 * EnumerateDomain nodes refer to requests by list index, so each request is added before
		 * the node that uses keyDomains.size() - 1.
		 */
		final List<DomainRequest> keyDomains = new ArrayList<>();
		/**
		 * Bit c set means column c may be left unbound for some rows; union, left-join and bind
		 * lowering set bits here.
		 */
		long optionalColMask;

		private record PhysicalPattern(PatternPlan pattern, int[] constantSlots, long[] constantIds) {
		}

		/**
		 * Indexed by slot; a non-negative entry counts as an already-bound column in the
		 * availability checks.
		 */
		final int[] slotColumn;

		/** Maps witness slots to the kernel columns that hold them. */
		private static final class WitnessColumns extends HashMap<Integer, Integer> {
			private static final long serialVersionUID = 1L;

			/** Deepest outer depth the witness correlates with; {@code -1} when none. */
			int outerDepth = -1;

			/** Set when a correlation operand may be unbound for some outer tuples. */
			boolean nullableOuterCorrelation;

			WitnessColumns() {
				super();
			}

			/**
			 * Copies both flags along with the map, so a union arm or left-join arm can extend its
			 * copy without touching the parent until merged.
			 */
			WitnessColumns(WitnessColumns source) {
				super(source);
				this.outerDepth = source.outerDepth;
				this.nullableOuterCorrelation = source.nullableOuterCorrelation;
			}
		}

		/**
		 * Lowers the right side of a left join as a left group; the columns it adds become optional.
		 */
		private boolean lowerWitnessLeftJoin(LeftJoinPlan leftJoin, WitnessColumns witnessCols,
				List<Node> pipeline) {
			// The left side shares the caller's columns and pipeline; only the right side is
			// lowered in isolation.
			if (!lowerWitnessPlan(leftJoin.left, witnessCols, pipeline)) {
				return false;
			}
			WitnessColumns rightColumns = new WitnessColumns(witnessCols);
			List<Node> rightPipeline = new ArrayList<>();
			// An empty right pipeline is declined too, because the group needs at least one node.
			if (!lowerWitnessPlan(leftJoin.right, rightColumns, rightPipeline) || rightPipeline.isEmpty()) {
				// Keeps a more specific reason already set by the nested call.
				if (reason == null) {
					reason = "agg:witness-optional-empty-arm";
				}
				return false;
			}
			// The columns bound before the group, handed to leftGroupWithFrame as the group's
			// frame.
			BitSet inheritedColumns = new BitSet();
			for (int column : witnessCols.values()) {
				inheritedColumns.set(column);
			}
			// Only the group's new columns become optional.
			for (Map.Entry<Integer, Integer> produced : rightColumns.entrySet()) {
				if (!witnessCols.containsKey(produced.getKey())) {
					witnessCols.put(produced.getKey(), produced.getValue());
					optionalColMask |= 1L << produced.getValue();
				}
			}
			// The merged correlation facts come from the right arm, since its copy started from
			// the caller's values.
			witnessCols.outerDepth = Math.max(witnessCols.outerDepth, rightColumns.outerDepth);
			witnessCols.nullableOuterCorrelation |= rightColumns.nullableOuterCorrelation;
			pipeline.add(leftGroupWithFrame(rightPipeline, inheritedColumns));
			return true;
		}

		private boolean lowerWitnessUnion(UnionPlan union, WitnessColumns witnessCols,
				List<Node> pipeline) {
			if (!unionSourcesEnabled()) {
				reason = "agg:witness-union-disabled";
				return false;
			}
			List<List<Node>> branches = new ArrayList<>(2);
			Map<Integer, Integer> sharedColumns = new HashMap<>();
			int outerDepth = witnessCols.outerDepth;
			// Starts as all ones so that AND-ing each arm's assured slots leaves only slots bound
			// non-optionally in both arms.
			long assuredLocalInEveryBranch = -1L;
			boolean nullableOuterCorrelation = witnessCols.nullableOuterCorrelation;
			for (SlotPlan arm : new SlotPlan[] { union.left, union.right }) {
				WitnessColumns branchColumns = new WitnessColumns(witnessCols);
				List<Node> branch = new ArrayList<>();
				if (!lowerWitnessPlan(arm, branchColumns, branch) || branch.isEmpty()) {
					if (reason == null) {
						reason = "agg:witness-union-empty-branch";
					}
					return false;
				}
				outerDepth = Math.max(outerDepth, branchColumns.outerDepth);
				nullableOuterCorrelation |= branchColumns.nullableOuterCorrelation;
				long assuredLocal = 0L;
				long produced = arm.producedMask();
				// Only slots this arm produces and that were not bound before the union get a
				// shared column.
				for (int slot = 0; slot < 64; slot++) {
					if ((produced >>> slot & 1L) == 0L
							|| witnessCols.containsKey(slot)) {
						continue;
					}
					Integer local = branchColumns.get(slot);
					if (local == null) {
						continue;
					}
					// A local column not marked optional counts as assured for this slot in this
					// arm.
					if ((optionalColMask >>> local & 1L) == 0L) {
						assuredLocal |= 1L << slot;
					}
					// The first arm to bind a slot allocates the shared column and later arms
					// reuse it; a BindAlias copies the arm's local column into it when they
					// differ.
					int shared = sharedColumns.computeIfAbsent(slot, ignored -> scratchColumn());
					if (local != shared) {
						branch.add(new BindAlias(Operand.col(local), shared));
					}
				}
				assuredLocalInEveryBranch &= assuredLocal;
				branches.add(branch);
			}
			for (Map.Entry<Integer, Integer> shared : sharedColumns.entrySet()) {
				witnessCols.put(shared.getKey(), shared.getValue());
				// Arm-local variables are optional only when some arm can leave them unbound.
				if ((assuredLocalInEveryBranch >>> shared.getKey() & 1L) == 0L) {
					optionalColMask |= 1L << shared.getValue();
				}
			}
			witnessCols.outerDepth = outerDepth;
			witnessCols.nullableOuterCorrelation = nullableOuterCorrelation;
			pipeline.add(new Union(branches));
			return true;
		}

		private boolean lowerWitnessExtension(ExtensionPlan extension, WitnessColumns witnessCols,
				List<Node> pipeline) {
			for (CopyBinding copy : extension.copies) {
				// Only plain copies of a slot or constant are lowered; computed or term-checked
				// bindings decline.
				if (copy.computed != null || copy.computedValue != null || copy.semanticValue != null
						|| copy.termChecked) {
					reason = "agg:witness-bind-computed";
					return false;
				}
				// A target that is already bound would be rebound, so this declines.
				if (witnessOperand(Term.slot(copy.targetSlot), witnessCols) != null) {
					reason = "agg:witness-bind-target-bound";
					return false;
				}
				Operand source = copy.sourceSlot >= 0
						? witnessOperand(Term.slot(copy.sourceSlot), witnessCols)
						: Operand.constant(constantIndex(copy.constant));
				if (source == null) {
					reason = "agg:witness-bind-source-unavailable";
					return false;
				}
				// Declines a null-on-error copy whose source slot may be unbound.
				if (copy.setNullOnError && copy.sourceSlot >= 0 && operandMaybeNull(source)) {
					reason = "agg:witness-bind-null-on-error";
					return false;
				}
				int target = scratchColumn();
				witnessCols.put(copy.targetSlot, target);
				// Optionality carries over from the source to the new target column.
				if (operandMaybeNull(source)) {
					optionalColMask |= 1L << target;
				}
				pipeline.add(new BindAlias(source, target));
			}
			return true;
		}

		private boolean placeWitness(boolean negated, List<Node> pipeline, WitnessColumns witnessCols) {
			// Declines when an outer correlation operand may be unbound for some outer tuples.
			if (witnessCols.nullableOuterCorrelation) {
				reason = "agg:witness-nullable-outer-correlation";
				return false;
			}
			// On the aggregate path the witness is placed no shallower than the current depth.
			int witnessDepth = reasonPrefix.startsWith("agg:")
					? Math.max(witnessCols.outerDepth, depth())
					: witnessCols.outerDepth;
			placeFilter(new Exists(negated, pipeline), witnessDepth);
			return true;
		}

		private boolean lowerWitnessOperand(NativeBooleanFilter operand, boolean negated) {
			NativeBooleanFilter inner = operand;
			boolean innerNegated = negated;
			// Unwraps lease, recording and negation wrappers until none remain; each negation
			// flips innerNegated, so two negations cancel.
			for (;;) {
				inner = NativeFilterLease.inspect(inner);
				if (inner instanceof RecordingNativeBooleanFilter recording) {
					inner = recording.delegate;
				} else if (inner instanceof NegatedNativeBooleanFilter negation) {
					inner = negation.delegate;
					innerNegated = !innerNegated;
				} else {
					break;
				}
			}
			if (inner instanceof StatementPatternExistsFilter
					|| inner instanceof ExistsFilter
					|| inner instanceof BooleanCombinationFilter) {
				return lowerWitness(inner, innerNegated);
			}
			// Apart from existential and boolean-combination filters, only non-negated conditions
			// can be lowered.
			if (innerNegated) {
				reason = "agg:sticky-negated-condition";
				return false;
			}
			// Tries the id-filter lowering first, then the hook filter limited to the operand's
			// batch read mask.
			if (lowerIdFilter(inner) || lowerHookFilter(new MaskedFilter(inner, inner.batchReadMask()))) {
				return true;
			}
			reason = "agg:sticky-conjunct:" + inner.getClass().getSimpleName();
			return false;
		}

		private boolean lowerWitnessJoin(MultiJoinPlan subJoin, WitnessColumns witnessCols,
				List<Node> pipeline) {
			List<SlotPlan> remaining = new ArrayList<>();
			// Only pattern, multi-value pattern and VALUES children are accepted; any other child
			// declines with its class name.
			for (SlotPlan child : subJoin.derivedPlan(0L).order) {
				if (!(child instanceof PatternPlan) && !(child instanceof MultiValuePatternPlan)
						&& !(child instanceof ValuesPlan)) {
					reason = "agg:witness-child:" + child.getClass().getSimpleName();
					return false;
				}
				remaining.add(child);
			}
			// Lower children in an order where each pattern is correlated with what is already bound.
			while (!remaining.isEmpty()) {
				boolean progressed = false;
				for (int i = 0; i < remaining.size(); i++) {
					SlotPlan candidate = remaining.get(i);
					if (candidate instanceof ValuesPlan values) {
						if (!lowerWitnessValues(values, witnessCols, pipeline)) {
							return false;
						}
					} else if (candidate instanceof MultiValuePatternPlan multiValue) {
						if (!lowerWitnessMultiValue(multiValue, witnessCols, pipeline)) {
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
			// Filters are lowered after every child so the slots they read are already bound.
			for (MaskedFilter subFilter : subJoin.filters) {
				if (!lowerWitnessFilter(subFilter, witnessCols, pipeline)) {
					return false;
				}
			}
			return true;
		}

		private boolean lowerWitnessValues(ValuesPlan plan, WitnessColumns witnessCols,
				List<Node> pipeline) {
			// An empty VALUES enumerates an empty domain request instead of declining.
			if (plan.rows.length == 0) {
				keyDomains.add(new DomainRequest(new long[0]));
				pipeline.add(new EnumerateDomain(keyDomains.size() - 1, scratchColumn()));
				return true;
			}
			if (!plan.bindsAllSlotsEveryRow) {
				reason = "agg:witness-values-partial";
				return false;
			}
			long produced = plan.producedMask();
			int variables = Long.bitCount(produced);
			// Rows exist but no variables are bound, so a single entry passes the witness.
			if (variables == 0) {
				pipeline.add(new EnumerateEntry());
				return true;
			}
			// Caps the row count at 64 and the variable count at 6.
			if (plan.rows.length > 64 || variables > 6) {
				reason = "agg:witness-values-shape";
				return false;
			}
			int[] slots = new int[variables];
			Operand[] correlated = new Operand[variables];
			int[] localColumns = new int[variables];
			Arrays.fill(localColumns, -1);
			int variable = 0;
			// Slots are visited in ascending order, so index i in slots, correlated and
			// localColumns refers to the same variable.
			for (int slot = 0; slot < 64; slot++) {
				if ((produced >>> slot & 1L) == 0L) {
					continue;
				}
				slots[variable] = slot;
				Operand bound = witnessOperand(Term.slot(slot), witnessCols);
				// A slot bound before the VALUES is correlated and compared; it must not be
				// optional. Otherwise it gets a fresh local column.
				if (bound != null) {
					if (operandMaybeNull(bound)) {
						reason = "agg:witness-values-slot-optional";
						return false;
					}
					correlated[variable] = bound;
				} else {
					int column = scratchColumn();
					localColumns[variable] = column;
					witnessCols.put(slot, column);
				}
				variable++;
			}
			if (variables == 1) {
				long[] domain = new long[plan.rows.length];
				for (int row = 0; row < plan.rows.length; row++) {
					domain[row] = witnessValue(plan.rows[row], slots[0]);
					// witnessValue returns -1 for a slot the row does not bind.
					if (domain[row] == -1L) {
						reason = "agg:witness-values-missing-binding";
						return false;
					}
				}
				// Example: VALUES ?x {1 2 3} with ?x unbound enumerates a three-value domain into
				// a new column; with ?x bound it becomes one FilterInConstants over three constant
				// indexes.
				if (correlated[0] == null) {
					keyDomains.add(new DomainRequest(domain));
					pipeline.add(new EnumerateDomain(keyDomains.size() - 1, localColumns[0]));
				} else {
					int[] constants = new int[domain.length];
					for (int i = 0; i < domain.length; i++) {
						constants[i] = constantIndex(domain[i]);
					}
					pipeline.add(new FilterInConstants(correlated[0], constants));
				}
				return true;
			}
			// One branch per row: correlated variables are compared with the row's value, local ones
			// are bound to it.
			List<List<Node>> branches = new ArrayList<>(plan.rows.length);
			for (ValuesRow row : plan.rows) {
				List<Node> branch = new ArrayList<>(variables);
				for (int i = 0; i < variables; i++) {
					long value = witnessValue(row, slots[i]);
					if (value == -1L) {
						reason = "agg:witness-values-missing-binding";
						return false;
					}
					Operand constant = Operand.constant(constantIndex(value));
					if (correlated[i] != null) {
						branch.add(new FilterCompareId(false, correlated[i], constant));
					} else {
						branch.add(new BindAlias(constant, localColumns[i]));
					}
				}
				branches.add(branch);
			}
			// A single row needs no Union; its nodes are added to the pipeline directly.
			if (branches.size() == 1) {
				pipeline.addAll(branches.get(0));
			} else {
				pipeline.add(new Union(branches));
			}
			return true;
		}

		private static long witnessValue(ValuesRow row, int slot) {
			// Linear search over the row's bound slots; returns -1 when the slot is absent.
			for (int i = 0; i < row.slots.length; i++) {
				if (row.slots[i] == slot) {
					return row.values[i];
				}
			}
			return -1L;
		}

		private boolean witnessPatternCorrelated(PatternPlan pattern, WitnessColumns witnessCols) {
			// Only subject and object count; a bound predicate or context alone does not make a
			// pattern correlated.
			return witnessTermAvailable(pattern.s, witnessCols) || witnessTermAvailable(pattern.o, witnessCols);
		}

		private boolean witnessVariableCorrelated(PatternPlan pattern, WitnessColumns witnessCols) {
			return witnessVariableAvailable(pattern.s, witnessCols) || witnessVariableAvailable(pattern.o, witnessCols);
		}

		private boolean witnessVariableAvailable(Term term, WitnessColumns witnessCols) {
			// Unlike witnessTermAvailable, a constant term never counts here.
			return !term.isConstant() && term.hasSlot()
					&& (witnessCols.containsKey(term.slot) || (entryMask >>> term.slot & 1L) == 1L
							|| slotColumn[term.slot] >= 0);
		}

		private boolean witnessTermAvailable(Term term, WitnessColumns witnessCols) {
			// A constant without a slot is always available, while a slotless non-constant term
			// never is.
			if (term.isConstant() && !term.hasSlot()) {
				return true;
			}
			if (!term.hasSlot()) {
				return false;
			}
			if (witnessCols.containsKey(term.slot)) {
				return true;
			}
			return (entryMask >>> term.slot & 1L) == 1L
					|| slotColumn[term.slot] >= 0;
		}

		private boolean witnessLocalMaybeNull(Term term, WitnessColumns witnessCols) {
			// Only columns bound inside the witness are checked; outer columns are not in
			// optionalColMask's witness entries.
			Integer column = term.hasSlot() ? witnessCols.get(term.slot) : null;
			return column != null && (optionalColMask >>> column & 1L) != 0L;
		}

		private boolean lowerWitnessPatternPlan(PatternPlan pattern, WitnessColumns witnessCols,
				List<Node> pipeline) {
			PhysicalPattern physical = physicalPattern(pattern);
			PatternPlan physicalPattern = physical.pattern;
			// Declines when any term would correlate with a witness-local column that may be
			// unbound.
			if (witnessLocalMaybeNull(physicalPattern.s, witnessCols)
					|| witnessLocalMaybeNull(physicalPattern.p, witnessCols)
					|| witnessLocalMaybeNull(physicalPattern.o, witnessCols)
					|| witnessLocalMaybeNull(physicalPattern.c, witnessCols)) {
				reason = "agg:witness-nullable-local-correlation";
				return false;
			}
			// Range patterns have to be lowered as scans; the decline reason keeps the part after
			// reasonPrefix and adds the "agg:witness-" prefix to it.
			if (physicalPattern.range != null) {
				if (!witnessRangeScanCompatible(physicalPattern, witnessCols)
						|| !lowerWitnessPatternAsScan(physicalPattern, witnessCols, pipeline)) {
					reason = "agg:witness-" + rangeDeclineReason(physicalPattern)
							.substring(reasonPrefix.length());
					return false;
				}
				return appendWitnessBindings(physical, witnessCols, pipeline);
			}
			if (prefersPatternScan(physicalPattern)) {
				if (lowerWitnessPatternAsScan(physicalPattern, witnessCols, pipeline)) {
					return appendWitnessBindings(physical, witnessCols, pipeline);
				}
				reason = "agg:witness-scan-unavailable";
				return false;
			}
			// The adjacency path needs a constant predicate without a slot, and a context that is
			// neither a slot nor a constant under default contexts.
			if (physicalPattern.namedContextScope || !physicalPattern.p.isConstant() || physicalPattern.p.hasSlot()
					|| physicalPattern.c.hasSlot() || physicalPattern.c.isConstant() || physicalPattern.contexts.isFixed()) {
				reason = "agg:witness-pattern-guards";
				return false;
			}
			if (physicalPattern.hasRepeatedSlot()) {
				// `?x p ?x`: probe the adjacency from the endpoint back to itself.
				if (physicalPattern.s.hasSlot() && physicalPattern.o.hasSlot()
						&& physicalPattern.s.slot == physicalPattern.o.slot) {
					Operand endpoint = witnessOperand(physicalPattern.s, witnessCols);
					if (endpoint != null) {
						int adj = adjacency(physicalPattern.p.constant, true, false);
						pipeline.add(new ProbeClose(adj, endpoint, endpoint, false,
								LmdbNativeKernelIr.probeCloseSeekEnabled()));
						return appendWitnessBindings(physical, witnessCols, pipeline);
					}
				}
				reason = "agg:witness-repeated-slot";
				return false;
			}
			if (!lowerWitnessPattern(physicalPattern.s, physicalPattern.p.constant, physicalPattern.o, witnessCols, pipeline)) {
				return false;
			}
			return appendWitnessBindings(physical, witnessCols, pipeline);
		}

		private boolean lowerWitnessPatternAsScan(PatternPlan pattern, WitnessColumns witnessCols,
				List<Node> pipeline) {
			// Declines when scans are disabled, contexts are fixed, the context is constant, a
			// term binds a constant, or a named-context scope has no context slot.
			if (!scanSourcesEnabled() || pattern.contexts.isFixed() || pattern.c.isConstant()
					|| pattern.s.bindConstant || pattern.o.bindConstant || pattern.p.bindConstant
					|| pattern.namedContextScope && !pattern.c.hasSlot()) {
				return false;
			}
			// Positions 0 to 3 are subject, predicate, object and context; -1 in outCols means the
			// scan writes nothing there, and repeats gathers nodes that witnessScanTerm adds for
			// the scan.
			Operand[] terms = new Operand[4];
			int[] outCols = { -1, -1, -1, -1 };
			int[] claimedSlots = { -1, -1, -1, -1 };
			List<Node> repeats = new ArrayList<>(0);
			if (!witnessScanTerm(pattern.s, 0, terms, outCols, claimedSlots, repeats, witnessCols)
					|| !witnessScanTerm(pattern.p, 1, terms, outCols, claimedSlots, repeats, witnessCols)
					|| !witnessScanTerm(pattern.o, 2, terms, outCols, claimedSlots, repeats, witnessCols)
					|| !witnessScanTerm(pattern.c, 3, terms, outCols, claimedSlots, repeats, witnessCols)) {
				return false;
			}
			boolean writes = false;
			for (int column : outCols) {
				writes |= column >= 0;
			}
			// When no position writes a column, the context position gets a scratch column so the
			// scan has at least one output.
			if (!writes) {
				outCols[3] = scratchColumn();
			}
			pipeline.add(new ScanQuad(scan(pattern.statementOrder, pattern.range, false), terms, outCols));
			// Repeat nodes go after the scan because they run on the rows it emits.
			pipeline.addAll(repeats);
			if (pattern.namedContextScope) {
				int contextColumn = outCols[3];
				// The context check against constant id 0 is added only when the context position
				// has a column.
				if (contextColumn >= 0) {
					pipeline.add(new FilterCompareId(true, Operand.col(contextColumn),
							Operand.constant(constantIndex(0L))));
				}
			}
			return true;
		}
	}

}
