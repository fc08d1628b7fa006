/*
 * Lowers parts of a slot plan, chiefly the witness scopes used by aggregates and by the right side
 * of MINUS, into kernel IR nodes. A Builder gathers per-depth node lists, key-domain requests,
 * filter hooks and residual filters, and IR nodes refer to hooks, residuals and domains by their
 * list positions. Each witness lowering method appends nodes to a caller-owned pipeline list and
 * returns false to decline, usually after setting reason. Terms are resolved through
 * witnessOperand, which also records in a WitnessColumns map the witness-local columns it creates,
 * the deepest outer depth it reads and whether any outer correlation may be unbound.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
final class LmdbNativeKernelLowering {

	// Number of witness filters lowered as kernel residuals.
	static final AtomicLong AGG_RESIDUAL_LOWERINGS = new AtomicLong();

	/**
	 * The list positions in filterHooks, kernelResiduals and keyDomains are the ids that
	 * FilterValue, FilterResidual, FilterInConstants and EnumerateDomain nodes carry, so entries
	 * must only be appended and never reordered.
	 */
	static final class Builder {
		/**
		 * Holds the reason for the latest decline. Some false returns leave it unchanged, for
		 * example the predicate-scan decline in lowerWitnessPattern.
		 */
		String reason;
		final List<List<LmdbNativeKernelIr.Node>> nodesPerDepth = new ArrayList<>();
		final List<LmdbNativeKernelBindings.DomainRequest> keyDomains = new ArrayList<>();
		final List<LmdbNativeKernelBindings.FilterHook> filterHooks = new ArrayList<>();
		final List<MaskedFilter> kernelResiduals = new ArrayList<>();
		/**
		 * Maps a slot to its main-pipeline column. A negative entry means the slot has no column
		 * yet, which ensureAggregateColumn tests for.
		 */
		final int[] slotColumn;

		/**
		 * The witness scope's column map: witness-local slots to scan-local columns, plus witness-level
		 * facts (whether an outer correlation may be unbound, and the deepest depth at which any
		 * enclosing-scope binding is read).
		 */
		private static final class WitnessColumns extends HashMap<Integer, Integer> {
			private static final long serialVersionUID = 1L;
			/** Deepest depth at which any enclosing-scope correlation binding is read; -1 if none. */
			int outerDepth = -1;
			/** True when at least one outer correlation may be unbound. */
			boolean nullableOuterCorrelation;

			WitnessColumns() {
			}

			WitnessColumns(WitnessColumns source) {
				// The HashMap copy constructor copies the slot-to-column entries, and both
				// witness-level facts are copied too, so later puts on the copy leave the source
				// untouched.
				super(source);
				this.outerDepth = source.outerDepth;
				this.nullableOuterCorrelation = source.nullableOuterCorrelation;
			}
		}

		/**
		 * Whether a witness pattern qualifies for range-scan evaluation: scan sources are enabled, there
		 * is no statement order, the index name equals the range's index field sequence, and the first
		 * varying field is an uncorrelated pattern slot.
		 */
		private boolean witnessRangeScanCompatible(PatternPlan pattern, WitnessColumns witnessCols) {
			// Any of these conditions disqualifies the pattern before its fields are examined.
			if (!scanSourcesEnabled() || pattern.statementOrder != null
					|| pattern.indexName == null
					|| !pattern.indexName.equals(pattern.range.indexFieldSeq())) {
				return false;
			}
			int expectedFirst = pattern.range.firstVaryingField();
			// A negative first varying field means no field varies, so there is nothing left to
			// check.
			if (expectedFirst < 0) {
				return true;
			}
			// Walks the fields in index order. With indexName "pos", a constant p is skipped as
			// bound prefix, and then o must be the range's first varying field (2), must be a
			// slot, must not resolve to an operand and must not have set the nullable-outer flag.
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
					continue; // bound prefix position
				}
				// The first non-constant position must be the range's first varying field.
				return field == expectedFirst && term.hasSlot()
						&& witnessOperand(term, witnessCols) == null && !witnessCols.nullableOuterCorrelation;
			}
			// Reached only when every index position is a constant without a slot, even though the
			// range reported a varying field.
			return false;
		}

		/**
		 * Maps one pattern term onto the scan descriptor: stores the bound operand in {@code terms}, or
		 * claims a fresh out-column (repeat-checked when its slot was already claimed by an earlier
		 * field). False signals a shape the lowering cannot bind.
		 */
		private boolean witnessScanTerm(Term term, int position,
				LmdbNativeKernelIr.Operand[] terms, int[] outCols, int[] claimedSlots,
				List<LmdbNativeKernelIr.Node> repeats, WitnessColumns witnessCols) {
			// For the pattern ?x p ?x, position 0 claims the slot's column, and position 2 then
			// finds the same slot at claimedSlots[0]. It gets a new column of its own, and an
			// equality compare between the two columns is added to repeats.
			if (term.hasSlot()) {
				// A repeated slot constrains by equality: its columns are compared after the scan.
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
			// A constant, a witness-local column or a non-null outer binding becomes a fixed scan
			// term instead of an output column.
			LmdbNativeKernelIr.Operand operand = witnessOperand(term, witnessCols);
			if (operand != null) {
				terms[position] = operand;
				return true;
			}
			// witnessOperand sets this flag when it meets a maybe-null outer binding, and it stays
			// set for the rest of the witness, so this position cannot be scanned safely.
			if (witnessCols.nullableOuterCorrelation) {
				return false; // possibly unbound outer correlation
			}
			// A non-constant term without a slot is left unbound and gets no column.
			if (!term.hasSlot()) {
				return true;
			}
			// Fresh witness-local slot: a scan out-column.
			int column = scratchColumn();
			outCols[position] = column;
			claimedSlots[position] = term.slot;
			// Registering the column lets later terms, filters and the repeat check resolve this
			// slot to the scan's output.
			witnessCols.put(term.slot, column);
			return true;
		}

		/**
		 * Lowers one filter of a witness into the witness pipeline, as a residual when it reads more than
		 * three slots and as a filter hook otherwise.
		 */
		private boolean lowerWitnessFilter(MaskedFilter masked, WitnessColumns witnessCols,
				List<LmdbNativeKernelIr.Node> pipeline) {
			// A negative stored mask means the read set is unknown, so it is taken from the
			// unwrapped filter. The result is still rejected if it is negative or has more than 60
			// bits.
			long mask = masked.mask >= 0L ? masked.mask : inspectFilter(masked.filter).batchReadMask();
			int bits = Long.bitCount(mask);
			if (mask < 0L || bits > 60) {
				reason = "agg:witness-filter-mask";
				return false;
			}
			int[] argSlots = new int[bits];
			LmdbNativeKernelIr.Operand[] args = new LmdbNativeKernelIr.Operand[bits];
			int out = 0;
			// Arguments follow ascending slot order. A mask of 0b1011 gives argSlots {0, 1, 3},
			// and each slot must resolve through witnessOperand or the filter declines.
			for (int slot = 0; slot < Long.SIZE; slot++) {
				if ((mask >>> slot & 1L) != 0L) {
					LmdbNativeKernelIr.Operand operand = witnessOperand(Term.slot(slot), witnessCols);
					if (operand == null) {
						reason = "agg:witness-filter-slot";
						return false;
					}
					argSlots[out] = slot;
					args[out] = operand;
					out++;
				}
			}
			// With more than three arguments the filter becomes a residual, and its index is the
			// list position it was just appended at.
			if (bits > 3) {
				kernelResiduals.add(masked);
				pipeline.add(new LmdbNativeKernelIr.FilterResidual(kernelResiduals.size() - 1, args, argSlots));
				AGG_RESIDUAL_LOWERINGS.incrementAndGet();
				return true;
			}
			// The unwrapped delegate decides whether the hook is reusable and supplies the page
			// proof for these argument slots, while the hook keeps the original masked filter.
			NativeBooleanFilter delegate = inspectFilter(masked.filter);
			filterHooks.add(new LmdbNativeKernelBindings.FilterHook(masked, argSlots));
			pipeline.add(new LmdbNativeKernelIr.FilterValue(filterHooks.size() - 1, args,
					filterReusable(delegate), delegate.pageProof(argSlots)));
			return true;
		}

		private static NativeBooleanFilter inspectFilter(NativeBooleanFilter filter) {
			// Peels lease and recording wrappers in any nesting order until neither applies.
			while (true) {
				filter = NativeFilterLease.inspect(filter);
				if (filter instanceof RecordingNativeBooleanFilter recording) {
					filter = recording.delegate;
					continue;
				}
				return filter;
			}
		}

		private boolean lowerWitnessPattern(Term s, long predicate, Term o, WitnessColumns witnessCols,
				List<LmdbNativeKernelIr.Node> pipeline) {
			// Declines without setting reason when the predicate prefers a scan.
			if (prefersPredicateScan(predicate)) {
				return false;
			}
			LmdbNativeKernelIr.Operand subject = witnessOperand(s, witnessCols);
			LmdbNativeKernelIr.Operand object = witnessOperand(o, witnessCols);
			// With both ends bound, the probe only checks that the edge exists and binds nothing.
			if (subject != null && object != null) {
				int adj = adjacency(predicate, true, false);
				pipeline.add(new LmdbNativeKernelIr.ProbeClose(adj, subject, object, false,
						LmdbNativeKernelIr.probeCloseSeekEnabled()));
				return true;
			}
			// Subject bound and object variable: the probe writes the object into a new column.
			// The column is mapped only when the object has a slot.
			if (subject != null && !o.isConstant()) {
				int adj = adjacency(predicate, true, false);
				int column = scratchColumn();
				if (o.hasSlot()) {
					witnessCols.put(o.slot, column);
				}
				pipeline.add(new LmdbNativeKernelIr.Probe(adj, subject, column));
				return true;
			}
			// The mirror case, probing from a bound object to produce the subject column.
			if (object != null && !s.isConstant()) {
				int adj = adjacency(predicate, false, false);
				int column = scratchColumn();
				if (s.hasSlot()) {
					witnessCols.put(s.slot, column);
				}
				pipeline.add(new LmdbNativeKernelIr.Probe(adj, object, column));
				return true;
			}
			// Neither end is correlated, so no probe can drive this pattern.
			reason = "agg:witness-uncorrelated";
			return false;
		}

		private int patternDomainIndex(long predicate, long key, boolean bySubject) {
			// Reuses an existing non-literal request with the same predicate, key and direction.
			// Otherwise it appends a new request and returns its position.
			for (int i = 0; i < keyDomains.size(); i++) {
				LmdbNativeKernelBindings.DomainRequest existing = keyDomains.get(i);
				if (existing.literal == null
						&& existing.predicate == predicate && existing.key == key
						&& existing.bySubject == bySubject) {
					return i;
				}
			}
			keyDomains.add(new LmdbNativeKernelBindings.DomainRequest(predicate, key, bySubject));
			return keyDomains.size() - 1;
		}

		/**
		 * Lowers the right side of a MINUS as a negated witness: inert extensions and filters are peeled
		 * off, the remaining root is lowered as a witness, and the peeled filters are applied to it.
		 * Filters that read slots outside the arm's produced domain decline.
		 */
		boolean lowerMinusArm(SlotPlan arm) {
			// The produced mask is taken from the outermost arm, before any peeling, and every
			// filter is checked against it.
			long rightDomain = arm.producedMask();
			List<LmdbNativeKernelIr.Node> pipeline = new ArrayList<>();
			WitnessColumns witnessCols = new WitnessColumns();
			List<MaskedFilter> armFilters = new ArrayList<>(0);
			// Inert extensions are skipped and filters are collected outer to inner until some
			// other plan node is reached.
			while (true) {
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
			if (!minusWitnessRootSupported(arm)) {
				reason = "agg:minus-arm:" + arm.getClass().getSimpleName();
				return false;
			}
			if (arm instanceof PatternPlan) {
				if (!lowerWitnessPatternPlan((PatternPlan) arm, witnessCols, pipeline)) {
					return false;
				}
			} else if (arm instanceof MultiValuePatternPlan) {
				if (!lowerWitnessMultiValue((MultiValuePatternPlan) arm, witnessCols, pipeline)) {
					return false;
				}
			} else {
				// The join's own filters must stay within the arm's domain before the join is
				// lowered.
				for (MaskedFilter filter : ((MultiJoinPlan) arm).filters) {
					if ((filter.mask & ~rightDomain) != 0L) {
						// The filter reads a slot the arm does not produce.
						return false;
					}
				}
				if (!lowerWitnessJoin((MultiJoinPlan) arm, witnessCols, pipeline)) {
					return false;
				}
			}
			// Peeled filters are lowered after the root so that their slots resolve to the witness
			// columns the root created.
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
		 * True when every copy of the extension is inert under the minus-arm lowering; otherwise records
		 * the reason and returns false.
		 */
		private boolean witnessExtensionIsInert(ExtensionPlan extension) {
			for (CopyBinding copy : extension.copies) {
				// Whether the outer frame has an operand for the copy's target slot chooses which
				// decline reason is recorded.
				boolean targetAvailable = slotOperand(copy.targetSlot) != null;
				if (!witnessCopyIsInert(copy, targetAvailable)) {
					reason = targetAvailable ? "agg:witness-bind-correlated" : "agg:witness-bind-computed-value";
					return false;
				}
			}
			return true;
		}

		/**
		 * Lowers a value-set pattern inside a witness: a bound slot is checked for membership in the
		 * constant set, an unbound one enumerates the constants; the fallback pattern follows.
		 */
		private boolean lowerWitnessMultiValue(MultiValuePatternPlan plan, WitnessColumns witnessCols,
				List<LmdbNativeKernelIr.Node> pipeline) {
			// Both branches below end by lowering the fallback, so a plan without one cannot be
			// handled.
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
			// A bound slot that may be null has no reliable membership test.
			if (bound != null && operandMaybeNull(bound)) {
				reason = "agg:witness-multi-value-slot-optional";
				return false;
			}
			if (bound != null) {
				// The correlated binding must be a member of the constant set.
				int[] indices = new int[plan.constants.length];
				for (int i = 0; i < indices.length; i++) {
					indices[i] = constantIndex(plan.constants[i]);
				}
				keyDomains.add(new LmdbNativeKernelBindings.DomainRequest(plan.constants.clone()));
				int sipDomain = keyDomains.size() - 1;
				pipeline.add(new LmdbNativeKernelIr.FilterInConstants(bound, indices, sipDomain,
						"WitnessMembership(slot=" + slot + ")"));
			} else {
				// Uncorrelated value set: enumerate the constants into a fresh witness column.
				int column = scratchColumn();
				keyDomains.add(new LmdbNativeKernelBindings.DomainRequest(plan.constants.clone()));
				pipeline.add(new LmdbNativeKernelIr.EnumerateDomain(keyDomains.size() - 1, column, true,
						"WitnessExactDomainDrive(slot=" + slot + ",arity=" + plan.constants.length + ")"));
				witnessCols.put(slot, column);
			}
			return lowerWitnessPatternPlan(plan.fallback, witnessCols, pipeline);
		}

		private LmdbNativeKernelIr.Operand witnessOperand(Term term, WitnessColumns witnessCols) {
			// Resolution order: a pure constant, then a refusal for a maybe-null outer binding,
			// then a witness-local column, then the outer binding.
			if (term.isConstant() && !term.hasSlot()) {
				return LmdbNativeKernelIr.Operand.constant(constantIndex(term.constant));
			}
			if (!term.hasSlot()) {
				return null;
			}
			LmdbNativeKernelIr.Operand outer = slotOperand(term.slot);
			// The check comes before the local lookup, so a maybe-null outer binding declines even
			// if a witness column exists for the slot.
			if (outer != null && operandMaybeNull(outer)) {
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
			// Records the deepest outer depth read so far. For example, reads at depths 1 and 3
			// leave outerDepth at 3.
			witnessCols.outerDepth = Math.max(witnessCols.outerDepth, operandDepth(outer));
			return outer;
		}

		/**
		 * Resolves an aggregate argument slot to a column of the main pipeline: existing columns are
		 * reused, otherwise a BindAlias column is added. -1 when the slot is out of range.
		 */
		private int ensureAggregateColumn(int slot) {
			// Out-of-range slots, including negative ones, return -1 and add no node.
			if (slot < 0 || slot >= slotColumn.length) {
				return -1;
			}
			if (slotColumn[slot] >= 0) {
				return slotColumn[slot];
			}
			LmdbNativeKernelIr.Operand source = slotOperand(slot);
			// Opens a first depth when none exists, so the BindAlias always has a node list to go
			// into.
			if (nodesPerDepth.isEmpty()) {
				openDepth();
			}
			int column = newColumn(slot);
			// A slot absent from the outer frame is bound to the -1L constant.
			currentDepthNodes().add(new LmdbNativeKernelIr.BindAlias(source != null ? source
					: LmdbNativeKernelIr.Operand.constant(constantIndex(-1L)), column));
			return column;
		}
		/**
		 * Delegates to the four-argument overload, passing null as the third argument.
		 */
		Lowered buildAggregate(int[] groupSlots, AggregateSpec[] aggregates, int distinctExpected) {
			return buildAggregate(groupSlots, aggregates, null, distinctExpected);
		}

	}

}
