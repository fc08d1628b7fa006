package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
final class LmdbNativeKernelLowering {

	/*
	 * Counts how many witness FILTERs were lowered as opaque native residuals. It is for observability only and has
	 * no effect on execution.
	 */
	static final AtomicLong AGG_RESIDUAL_LOWERINGS = new AtomicLong();

	static final class Builder {

		final RowState row;
		final long entryMask;
		final String reasonPrefix;
		String reason;
		final List<Long> constants = new ArrayList<>();
		final List<LmdbNativeKernelBindings.DomainRequest> keyDomains = new ArrayList<>();

		private record PhysicalPattern(PatternPlan pattern, int[] constantSlots, long[] constantIds) {
		}

		final List<LmdbNativeKernelBindings.FilterHook> filterHooks = new ArrayList<>();

		final List<MaskedFilter> kernelResiduals = new ArrayList<>();

		/**
		 * Producer column of each slot, or -1 when the slot has no binding column.
		 */
		final int[] slotColumn;

		/**
		 * Maps a slot to the column this witness wrote for it. The copy constructor also carries
		 * the depth and the nullable flag.
		 */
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

		private boolean lowerWitnessValues(ValuesPlan plan, WitnessColumns witnessCols,
				List<LmdbNativeKernelIr.Node> pipeline) {
			// A VALUES with no rows becomes an enumeration of an empty domain, so the witness
			// produces no rows at all.
			if (plan.rows.length == 0) {
				keyDomains.add(new LmdbNativeKernelBindings.DomainRequest(new long[0]));
				pipeline.add(new LmdbNativeKernelIr.EnumerateDomain(keyDomains.size() - 1, scratchColumn()));
				return true;
			}
			if (!plan.bindsAllSlotsEveryRow) {
				reason = "agg:witness-values-partial";
				return false;
			}
			long produced = plan.producedMask();
			int variables = Long.bitCount(produced);
			// Rows exist but bind no slot, so only the entry enumeration is added and nothing is
			// filtered or bound.
			if (variables == 0) {
				pipeline.add(new LmdbNativeKernelIr.EnumerateEntry());
				return true;
			}
			// Shape limits: more than 64 rows or more than 6 produced slots are declined.
			if (plan.rows.length > 64 || variables > 6) {
				reason = "agg:witness-values-shape";
				return false;
			}
			int[] slots = new int[variables];
			LmdbNativeKernelIr.Operand[] correlated = new LmdbNativeKernelIr.Operand[variables];
			int[] localColumns = new int[variables];
			Arrays.fill(localColumns, -1);
			int variable = 0;
			// Bits are visited in ascending slot order, so slots, correlated and localColumns
			// share the index i used by the row loops below.
			for (int slot = 0; slot < 64; slot++) {
				if ((produced >>> slot & 1L) == 0L) {
					continue;
				}
				slots[variable] = slot;
				LmdbNativeKernelIr.Operand bound = witnessOperand(Term.slot(slot), witnessCols);
				if (bound != null) {
					// A nullable outer slot never reaches this check, because witnessOperand
					// returns null for it and the slot gets a local column below.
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
			// With one slot, the rows form a domain. For example, rows binding the slot to ids 5
			// and 9 give [5, 9]. That domain is enumerated into a local column, or checked as a
			// membership test when the slot is already bound.
			if (variables == 1) {
				long[] domain = new long[plan.rows.length];
				for (int row = 0; row < plan.rows.length; row++) {
					domain[row] = witnessValue(plan.rows[row], slots[0]);
					// -1 is witnessValue's marker for a row that lacks the slot, so the shape is
					// declined here as well.
					if (domain[row] == -1L) {
						reason = "agg:witness-values-missing-binding";
						return false;
					}
				}
				if (correlated[0] == null) {
					keyDomains.add(new LmdbNativeKernelBindings.DomainRequest(domain));
					pipeline.add(new LmdbNativeKernelIr.EnumerateDomain(keyDomains.size() - 1, localColumns[0]));
				} else {
					int[] constants = new int[domain.length];
					for (int i = 0; i < domain.length; i++) {
						constants[i] = constantIndex(domain[i]);
					}
					pipeline.add(new LmdbNativeKernelIr.FilterInConstants(correlated[0], constants));
				}
				return true;
			}
			// With several slots, each row becomes one branch. Bound slots are compared with the
			// row constant and unbound slots are aliased to it. The branches are joined by a
			// Union, and a single row is inlined without one.
			List<List<LmdbNativeKernelIr.Node>> branches = new ArrayList<>(plan.rows.length);
			for (ValuesRow row : plan.rows) {
				List<LmdbNativeKernelIr.Node> branch = new ArrayList<>(variables);
				for (int i = 0; i < variables; i++) {
					long value = witnessValue(row, slots[i]);
					if (value == -1L) {
						reason = "agg:witness-values-missing-binding";
						return false;
					}
					LmdbNativeKernelIr.Operand constant = LmdbNativeKernelIr.Operand.constant(constantIndex(value));
					if (correlated[i] != null) {
						branch.add(new LmdbNativeKernelIr.FilterCompareId(false, correlated[i], constant));
					} else {
						branch.add(new LmdbNativeKernelIr.BindAlias(constant, localColumns[i]));
					}
				}
				branches.add(branch);
			}
			if (branches.size() == 1) {
				pipeline.addAll(branches.get(0));
			} else {
				pipeline.add(new LmdbNativeKernelIr.Union(branches));
			}
			return true;
		}

		// Returns -1 when the row does not bind the slot.
		private static long witnessValue(ValuesRow row, int slot) {
			for (int i = 0; i < row.slots.length; i++) {
				if (row.slots[i] == slot) {
					return row.values[i];
				}
			}
			return -1L;
		}

		private boolean witnessPatternCorrelated(PatternPlan pattern, WitnessColumns witnessCols) {
			return witnessTermAvailable(pattern.s, witnessCols) || witnessTermAvailable(pattern.o, witnessCols);
		}

		private boolean witnessVariableCorrelated(PatternPlan pattern, WitnessColumns witnessCols) {
			return witnessVariableAvailable(pattern.s, witnessCols) || witnessVariableAvailable(pattern.o, witnessCols);
		}

		private boolean witnessVariableAvailable(Term term, WitnessColumns witnessCols) {
			return !term.isConstant() && term.hasSlot() && (witnessCols.containsKey(term.slot)
					|| (entryMask >>> term.slot & 1L) == 1L || slotColumn[term.slot] >= 0);
		}

		private boolean witnessTermAvailable(Term term, WitnessColumns witnessCols) {
			if (term.isConstant() && !term.hasSlot()) {
				return true;
			}
			if (!term.hasSlot()) {
				return false;
			}
			if (witnessCols.containsKey(term.slot)) {
				return true;
			}
			// Otherwise the slot must be bound on entry or by an existing producer column.
			return (entryMask >>> term.slot & 1L) == 1L || slotColumn[term.slot] >= 0;
		}

		private boolean lowerWitnessPatternPlan(PatternPlan pattern, WitnessColumns witnessCols,
				List<LmdbNativeKernelIr.Node> pipeline) {
			// Lowering continues on the physical pattern, while the bindings appended afterwards
			// come from the physical record.
			PhysicalPattern physical = physicalPattern(pattern);
			pattern = physical.pattern;
			if (pattern.range != null) {
				if (witnessRangeScanCompatible(pattern, witnessCols)
						&& lowerWitnessPatternAsScan(pattern, witnessCols, pipeline)) {
					return appendWitnessBindings(physical, witnessCols, pipeline);
				}
				// rangeDeclineReason must return a string that starts with reasonPrefix; that
				// prefix is cut off and "agg:witness-" is put in its place.
				reason = "agg:witness-" + rangeDeclineReason(pattern).substring(reasonPrefix.length());
				return false;
			}
			// When a scan is preferred and cannot be built, the witness declines instead of
			// falling back to adjacency probes.
			if (prefersPatternScan(pattern)) {
				if (lowerWitnessPatternAsScan(pattern, witnessCols, pipeline)) {
					return appendWitnessBindings(physical, witnessCols, pipeline);
				}
				reason = "agg:witness-scan-unavailable";
				return false;
			}
			// The probe path needs a constant predicate with no slot, and a context that is
			// neither bound, constant, fixed nor named-scoped.
			if (pattern.namedContextScope || !pattern.p.isConstant() || pattern.p.hasSlot()
					|| pattern.c.hasSlot() || pattern.c.isConstant() || pattern.contexts.isFixed()) {
				reason = "agg:witness-pattern-guards";
				return false;
			}
			if (pattern.hasRepeatedSlot()) {
				// The only repeated-slot shape lowered is subject equal to object with that slot
				// already bound; ProbeClose then checks the same endpoint on both sides. Every
				// other repeat is declined.
				if (pattern.s.hasSlot() && pattern.o.hasSlot() && pattern.s.slot == pattern.o.slot) {
					LmdbNativeKernelIr.Operand endpoint = witnessOperand(pattern.s, witnessCols);
					if (endpoint != null) {
						int adj = adjacency(pattern.p.constant, true, false);
						pipeline.add(new LmdbNativeKernelIr.ProbeClose(adj, endpoint, endpoint, false,
								LmdbNativeKernelIr.probeCloseSeekEnabled()));
						return appendWitnessBindings(physical, witnessCols, pipeline);
					}
				}
				reason = "agg:witness-repeated-slot";
				return false;
			}
			if (!lowerWitnessPattern(pattern.s, pattern.p.constant, pattern.o, witnessCols, pipeline)) {
				return false;
			}
			return appendWitnessBindings(physical, witnessCols, pipeline);
		}

		private boolean lowerWitnessPatternAsScan(PatternPlan pattern, WitnessColumns witnessCols,
				List<LmdbNativeKernelIr.Node> pipeline) {
			if (!LmdbNativeKernelLowering.scanSourcesEnabled()
					|| pattern.contexts.isFixed() || pattern.c.isConstant()
					|| pattern.s.bindConstant || pattern.o.bindConstant || pattern.p.bindConstant
					|| (pattern.namedContextScope && !pattern.c.hasSlot())) {
				return false;
			}

			// Positions 0 to 3 are subject, predicate, object and context.
			LmdbNativeKernelIr.Operand[] terms = new LmdbNativeKernelIr.Operand[4];
			int[] outCols = { -1, -1, -1, -1 };
			int[] claimedSlots = { -1, -1, -1, -1 };
			List<LmdbNativeKernelIr.Node> repeats = new ArrayList<>(0);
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
			if (!writes) {
				// An existence-only scan still writes one scratch column.
				outCols[3] = scratchColumn();
			}
			pipeline.add(new LmdbNativeKernelIr.ScanQuad(
					scan(pattern.statementOrder, pattern.range, false), terms, outCols));
			// Equality checks for repeated slots must follow the scan, because they read the
			// columns the scan writes.
			pipeline.addAll(repeats);
			// Under a named-context scope, the context column is checked against constant id 0
			// with the flag true, where the repeat checks pass false. The check is added only when
			// the scan writes the context.
			if (pattern.namedContextScope) {
				int contextColumn = outCols[3];
				if (contextColumn >= 0) {
					pipeline.add(new LmdbNativeKernelIr.FilterCompareId(true,
							LmdbNativeKernelIr.Operand.col(contextColumn),
							LmdbNativeKernelIr.Operand.constant(constantIndex(0L))));
				}
			}
			return true;
		}

		private boolean witnessRangeScanCompatible(PatternPlan pattern, WitnessColumns witnessCols) {
			if (!LmdbNativeKernelLowering.scanSourcesEnabled()
					|| pattern.statementOrder != null || pattern.indexName == null
					|| !pattern.indexName.equals(pattern.range.indexFieldSeq())) {
				return false;
			}
			// A negative first varying field means the range fixes every key field, so any
			// correlation is compatible.
			int expectedFirst = pattern.range.firstVaryingField();
			if (expectedFirst < 0) {
				return true;
			}
			// Index fields are walked in key order and pure constants are skipped. The first
			// non-constant field must be the range's first varying field, hold an unbound slot,
			// and no nullable outer correlation may exist. For example, with index "spoc",
			// constant s and unbound p, expectedFirst must be 1.
			for (int i = 0; i < pattern.indexName.length(); i++) {
				int field = switch (pattern.indexName.charAt(i)) {
				case 's' -> 0;
				case 'p' -> 1;
				case 'o' -> 2;
				case 'c' -> 3;
				default -> -1;
				};
				if (field < 0) {
					return false;
				}
				Term term = switch (field) {
				case 0 -> pattern.s;
				case 1 -> pattern.p;
				case 2 -> pattern.o;
				case 3 -> pattern.c;
				default -> throw new IllegalStateException("invalid quad field " + field);
				};
				if (term.isConstant() && !term.hasSlot()) {
					continue;
				}
				return field == expectedFirst && term.hasSlot()
						&& witnessOperand(term, witnessCols) == null && !witnessCols.nullableOuterCorrelation;
			}
			// Every index field was a pure constant although the range varies, so the pattern is
			// declined.
			return false;
		}

		private boolean witnessScanTerm(Term term, int position,
				LmdbNativeKernelIr.Operand[] terms, int[] outCols, int[] claimedSlots,
				List<LmdbNativeKernelIr.Node> repeats, WitnessColumns witnessCols) {
			if (term.hasSlot()) {
				// claimedSlots is set only together with outCols, so outCols[earlier] is always a
				// written column.
				for (int earlier = 0; earlier < position; earlier++) {
					if (claimedSlots[earlier] == term.slot) {
						int repeatColumn = scratchColumn();
						outCols[position] = repeatColumn;
						claimedSlots[position] = term.slot;
						repeats.add(new LmdbNativeKernelIr.FilterCompareId(false,
								LmdbNativeKernelIr.Operand.col(outCols[earlier]),
								LmdbNativeKernelIr.Operand.col(repeatColumn)));
						return true;
					}
				}
			}
			LmdbNativeKernelIr.Operand operand = witnessOperand(term, witnessCols);
			if (operand != null) {
				terms[position] = operand;
				return true;
			}
			// The flag may have just been set by the witnessOperand call above.
			if (witnessCols.nullableOuterCorrelation) {
				return false;
			}
			// A non-constant term without a slot is left unbound and writes no column.
			if (!term.hasSlot()) {
				return true;
			}
			int column = scratchColumn();
			outCols[position] = column;
			claimedSlots[position] = term.slot;
			// Registering the column lets later steps of this witness correlate on the slot.
			witnessCols.put(term.slot, column);
			return true;
		}

		private boolean lowerWitnessFilter(MaskedFilter masked, WitnessColumns witnessCols,
				List<LmdbNativeKernelIr.Node> pipeline) {
			// A negative mask means the mask is unknown, so the filter's own read mask is used. If
			// that is still negative, or more than 60 slots are read, the filter is declined.
			long mask = masked.mask >= 0L ? masked.mask : inspectFilter(masked.filter).batchReadMask();
			int bits = Long.bitCount(mask);
			if (mask < 0L || bits > 60) {
				reason = "agg:witness-filter-mask";
				return false;
			}
			int[] argSlots = new int[bits];
			LmdbNativeKernelIr.Operand[] args = new LmdbNativeKernelIr.Operand[bits];
			int out = 0;
			for (int slot = 0; slot < 64; slot++) {
				if ((mask >>> slot & 1L) == 0L) {
					continue;
				}
				LmdbNativeKernelIr.Operand operand = witnessOperand(Term.slot(slot), witnessCols);
				if (operand == null) {
					reason = "agg:witness-filter-slot";
					return false;
				}
				argSlots[out] = slot;
				args[out] = operand;
				out++;
			}
			// Arguments are passed in ascending slot order, matching argSlots.
			if (bits > 3) {
				// Filters reading more than three slots are emitted as opaque kernel residuals.
				kernelResiduals.add(masked);
				pipeline.add(new LmdbNativeKernelIr.FilterResidual(
						kernelResiduals.size() - 1, args, argSlots));
				LmdbNativeKernelLowering.AGG_RESIDUAL_LOWERINGS.incrementAndGet();
				return true;
			}
			NativeBooleanFilter delegate = inspectFilter(masked.filter);
			filterHooks.add(new LmdbNativeKernelBindings.FilterHook(masked, argSlots));
			// The hook index is the position just appended to filterHooks.
			pipeline.add(new LmdbNativeKernelIr.FilterValue(filterHooks.size() - 1, args,
					filterReusable(delegate), delegate.pageProof(argSlots)));
			return true;
		}

		private static NativeBooleanFilter inspectFilter(NativeBooleanFilter filter) {
			// Lease and recording wrappers are unwrapped repeatedly until neither applies.
			for (;;) {
				filter = NativeFilterLease.inspect(filter);
				if (!(filter instanceof RecordingNativeBooleanFilter recording)) {
					return filter;
				}
				filter = recording.delegate;
			}
		}

		private boolean lowerWitnessPattern(Term s, long predicate, Term o, WitnessColumns witnessCols,
				List<LmdbNativeKernelIr.Node> pipeline) {
			if (prefersPredicateScan(predicate)) {
				// This declines without setting reason.
				return false;
			}
			LmdbNativeKernelIr.Operand subject = witnessOperand(s, witnessCols);
			LmdbNativeKernelIr.Operand object = witnessOperand(o, witnessCols);
			// Both ends bound: an existence check. One end bound: probe forward from the subject
			// or backward from the object, writing the other end into a new column.
			if (subject != null && object != null) {
				int adj = adjacency(predicate, true, false);
				pipeline.add(new LmdbNativeKernelIr.ProbeClose(
						adj, subject, object, false, LmdbNativeKernelIr.probeCloseSeekEnabled()));
				return true;
			}
			if (subject != null && !o.isConstant()) {
				int adj = adjacency(predicate, true, false);
				int column = scratchColumn();
				if (o.hasSlot()) {
					witnessCols.put(o.slot, column);
				}
				pipeline.add(new LmdbNativeKernelIr.Probe(adj, subject, column));
				return true;
			}
			if (object != null && !s.isConstant()) {
				int adj = adjacency(predicate, false, false);
				int column = scratchColumn();
				if (s.hasSlot()) {
					witnessCols.put(s.slot, column);
				}
				pipeline.add(new LmdbNativeKernelIr.Probe(adj, object, column));
				return true;
			}
			reason = "agg:witness-uncorrelated";
			return false;
		}

		/** Requests the (predicate, direction, bound endpoint) domain once and reuses an existing request. */
		private int patternDomainIndex(long predicate, long key, boolean bySubject) {
			for (int i = 0; i < keyDomains.size(); i++) {
				LmdbNativeKernelBindings.DomainRequest existing = keyDomains.get(i);
				// A null literal marks a predicate request rather than a literal domain, so only
				// requests of that kind are reused.
				if (existing.literal == null && existing.predicate == predicate && existing.key == key
						&& existing.bySubject == bySubject) {
					return i;
				}
			}
			keyDomains.add(new LmdbNativeKernelBindings.DomainRequest(predicate, key, bySubject));
			return keyDomains.size() - 1;
		}

		boolean lowerMinusArm(SlotPlan arm) {
			long rightDomain = arm.producedMask();
			List<LmdbNativeKernelIr.Node> pipeline = new ArrayList<>();
			WitnessColumns witnessCols = new WitnessColumns();
			List<MaskedFilter> armFilters = new ArrayList<>(0);
			// Inert extensions and filters are peeled from the outside in, and the filters run
			// after the core pattern in that same order.
			for (;;) {
				if (arm instanceof ExtensionPlan) {
					if (!witnessExtensionIsInert((ExtensionPlan) arm)) {
						return false;
					}
					arm = ((ExtensionPlan) arm).arg;
				} else if (arm instanceof FilterPlan filterPlan) {
					armFilters.add(new MaskedFilter(filterPlan.filter, filterPlan.filterMask));
					arm = filterPlan.arg;
				} else {
					break;
				}
			}
			if (arm instanceof PatternPlan) {
				if (!lowerWitnessPatternPlan((PatternPlan) arm, witnessCols, pipeline)) {
					return false;
				}
			} else if (arm instanceof MultiValuePatternPlan) {
				if (!lowerWitnessMultiValue((MultiValuePatternPlan) arm, witnessCols, pipeline)) {
					return false;
				}
			} else if (arm instanceof MultiJoinPlan) {
				for (MaskedFilter filter : ((MultiJoinPlan) arm).filters) {
					// A filter reading any slot the arm does not produce is declined, leaving
					// reason unchanged.
					if ((filter.mask & ~rightDomain) != 0L) {
						return false;
					}
				}
				if (!lowerWitnessJoin((MultiJoinPlan) arm, witnessCols, pipeline)) {
					return false;
				}
			} else {
				reason = "agg:minus-arm:" + arm.getClass().getSimpleName();
				return false;
			}
			for (MaskedFilter armFilter : armFilters) {
				if ((armFilter.mask & ~rightDomain) != 0L) {
					return false;
				}
				if (!lowerWitnessFilter(armFilter, witnessCols, pipeline)) {
					return false;
				}
			}
			return placeWitness(true, pipeline, witnessCols);
		}

		/**
		 * A copy may not target a slot that is already bound outside the witness, and it may carry
		 * no computed or semantic value and no term check.
		 */
		private boolean witnessExtensionIsInert(ExtensionPlan extension) {
			for (CopyBinding copy : extension.copies) {
				if (slotOperand(copy.targetSlot) != null) {
					reason = "agg:witness-bind-correlated";
					return false;
				}
				if (copy.computedValue != null || copy.semanticValue != null || copy.termChecked) {
					reason = "agg:witness-bind-computed-value";
					return false;
				}
			}
			return true;
		}

		private boolean lowerWitnessMultiValue(MultiValuePatternPlan plan, WitnessColumns witnessCols,
				List<LmdbNativeKernelIr.Node> pipeline) {
			if (plan.fallback == null) {
				reason = "agg:witness-multi-value-no-fallback";
				return false;
			}
			int slot = plan.constrainedSlot;
			if (slot < 0) {
				reason = "agg:witness-multi-value-slot";
				return false;
			}
			LmdbNativeKernelIr.Operand bound = witnessOperand(Term.slot(slot), witnessCols);
			// A membership check also registers the constant set as a domain request.
			if (bound != null) {
				// A bound slot is checked for membership in the constant set; the fallback pattern follows.
				int[] indices = new int[plan.constants.length];
				for (int i = 0; i < indices.length; i++) {
					indices[i] = constantIndex(plan.constants[i]);
				}
				keyDomains.add(new LmdbNativeKernelBindings.DomainRequest(plan.constants.clone()));
				int sipDomain = keyDomains.size() - 1;
				pipeline.add(new LmdbNativeKernelIr.FilterInConstants(bound, indices, sipDomain,
						"WitnessMembership(slot=" + slot + ")"));
			} else {
				// An unbound slot is driven by enumerating the exact constant set, so the fallback
				// pattern sees it bound.
				int column = scratchColumn();
				final long[] constants = plan.constants.clone();
				keyDomains.add(new LmdbNativeKernelBindings.DomainRequest(constants));
				pipeline.add(new LmdbNativeKernelIr.EnumerateDomain(
						keyDomains.size() - 1, column, true,
						"WitnessExactDomainDrive(slot=" + slot + ",arity=" + constants.length + ")"));
				witnessCols.put(slot, column);
			}
			return lowerWitnessPatternPlan(plan.fallback, witnessCols, pipeline);
		}

		/**
		 * Order matters here. A nullable outer binding is checked before the witness-local lookup,
		 * so it hides even a column the witness already wrote. A local column is preferred over a
		 * non-null outer one, and only outer operands raise outerDepth.
		 */
		private LmdbNativeKernelIr.Operand witnessOperand(Term term, WitnessColumns witnessCols) {
			if (term.isConstant() && !term.hasSlot()) {
				return LmdbNativeKernelIr.Operand.constant(constantIndex(term.constant));
			}
			if (!term.hasSlot()) {
				return null;
			}
			LmdbNativeKernelIr.Operand outer = slotOperand(term.slot);
			if (outer != null && operandMaybeNull(outer)) {
				// A nullable outer binding cannot correlate the witness; flag it so callers can decline.
				witnessCols.nullableOuterCorrelation = true;
				return null;
			}
			Integer witnessLocal = witnessCols.get(term.slot);
			if (witnessLocal != null) {
				return LmdbNativeKernelIr.Operand.col(witnessLocal);
			}
			if (outer == null) {
				return null;
			}
			witnessCols.outerDepth = Math.max(witnessCols.outerDepth, operandDepth(outer));
			return outer;
		}
	}

}
