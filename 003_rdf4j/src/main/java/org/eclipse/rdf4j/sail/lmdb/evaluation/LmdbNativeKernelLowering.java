/*
 * Decides whether a slot plan can be lowered into a native kernel, and holds the feature switches
 * and counters that govern that lowering. Each switch is read from a system property on every
 * call, and the counters are process-wide atomic longs. The row entry points peel outer optionals
 * and filters off the plan and pass the core to a Builder. They wrap the resulting kernel and
 * bindings in an immutable Lowered, or record a decline reason against the target and return null.
 * Witness helpers group children by shared slot bitmasks with union-find, and the eligibility
 * predicates check exists filters, minus arms and two-pattern joins against the shapes the kernel
 * supports.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.algebra.TupleExpr;

@Experimental
final class LmdbNativeKernelLowering {

	static final String SCAN_SOURCES_PROPERTY = "rdf4j.lmdb.janinoCodegen.scanSources";

	static final String UNION_SOURCES_PROPERTY = "rdf4j.lmdb.janinoCodegen.unionSources";

	static final String PLAN_BRIDGE_PROPERTY = "rdf4j.lmdb.janinoCodegen.planBridge";

	/**
	 * Result of witnessComponents: roots holds each child's component root (a child index) or -1,
	 * and slotsByRoot, indexed by that root, holds the OR of every slot of the component's
	 * children, anchored slots included.
	 */
	record WitnessComponents(int[] roots, long[] slotsByRoot) {

		boolean hasUnprovidedSlots(int root, long retained, long provided) {
			// True when the component has a retained slot that is not provided; root must not be
			// -1. Example: slotsByRoot[root]=0b0110, retained=0b0100, provided=0b0010 gives
			// 0b0100, so true.
			return (slotsByRoot[root] & retained & ~provided) != 0L;
		}
	}

	/**
	 * Groups children into connected components of shared non-anchored slots. Children without private slots get
	 * root -1.
	 */
	static WitnessComponents witnessComponents(long[] slotsByChild, long anchored) {
		// Slots are bit positions of a long, so there are at most 64 of them and the
		// first-producer table is sized Long.SIZE.
		int[] roots = new int[slotsByChild.length];
		int[] firstProducerBySlot = new int[Long.SIZE];
		Arrays.fill(firstProducerBySlot, -1);
		for (int child = 0; child < roots.length; child++) {
			roots[child] = child;
			long privateSlots = slotsByChild[child] & ~anchored;
			// Visits each set bit once; slots &= slots - 1 clears the lowest set bit on each pass.
			for (long slots = privateSlots; slots != 0L; slots &= slots - 1L) {
				int slot = Long.numberOfTrailingZeros(slots);
				int first = firstProducerBySlot[slot];
				if (first < 0) {
					firstProducerBySlot[slot] = child;
				} else {
					// Union step that links the first producer's root under this child's root.
					// Example: child 0 has slot 3 and child 2 has slots 3 and 5; when child 2
					// reaches slot 3, roots[root(0)] becomes 2, so both end up in component 2.
					roots[findWitnessRoot(roots, first)] = findWitnessRoot(roots, child);
				}
			}
		}
		// Second pass flattens every entry to its final root, so callers read roots[child]
		// directly with no further find.
		long[] slotsByRoot = new long[roots.length];
		for (int child = 0; child < roots.length; child++) {
			// A child whose slots are all anchored never takes part in a union, so no other
			// child's path runs through it, and overwriting its entry with -1 is harmless to later
			// finds.
			if ((slotsByChild[child] & ~anchored) == 0L) {
				roots[child] = -1;
				continue;
			}
			int root = findWitnessRoot(roots, child);
			roots[child] = root;
			slotsByRoot[root] |= slotsByChild[child];
		}
		return new WitnessComponents(roots, slotsByRoot);
	}

	/**
	 * Find with path halving: each visited entry is repointed to its grandparent, which shortens
	 * later lookups on the same chain.
	 */
	private static int findWitnessRoot(int[] roots, int child) {
		while (roots[child] != child) {
			roots[child] = roots[roots[child]];
			child = roots[child];
		}
		return child;
	}

	/**
	 * Accepts only a constant predicate with no slot, and a context that is neither a slot nor a
	 * constant, outside a named-context scope and without fixed contexts.
	 */
	static boolean statementWitnessEligible(StatementPatternExistsFilter exists) {
		return !exists.namedContextScope && !exists.contexts.isFixed() && exists.p.isConstant()
				&& !exists.p.hasSlot() && !exists.c.hasSlot() && !exists.c.isConstant();
	}

	/**
	 * Requires scans not preferred, a non-empty shared mask, every shared slot assured on both
	 * sides, and a right side that produces no available slot beyond the shared ones. Example:
	 * shared=0b0011, right produced=0b0111, available=0b0100 leaves 0b0100, so false.
	 */
	static boolean minusWitnessEligible(MinusPlan minus, long availableMask, boolean preferScans) {
		long assuredShared = SlotPlan.assuredMask(minus.left) & SlotPlan.assuredMask(minus.right);
		return !preferScans && minus.sharedMask != 0L && (assuredShared & minus.sharedMask) == minus.sharedMask
				&& (minus.right.producedMask() & availableMask & ~minus.sharedMask) == 0L;
	}

	/**
	 * Descends through extensions and filters to the arm's root. Filters are passed through
	 * unchecked, while every extension copy must be inert or the whole arm is rejected.
	 */
	static boolean minusWitnessArmSupported(SlotPlan arm, long availableMask) {
		while (true) {
			if (arm instanceof ExtensionPlan extension) {
				for (CopyBinding copy : extension.copies) {
					// The target counts as available when its bit is set in availableMask, and
					// that alone makes the copy non-inert.
					if (!witnessCopyIsInert(copy, (availableMask & 1L << copy.targetSlot) != 0L)) {
						return false;
					}
				}
				arm = extension.arg;
			} else if (arm instanceof FilterPlan filter) {
				arm = filter.arg;
			} else {
				return minusWitnessRootSupported(arm);
			}
		}
	}

	/**
	 * Only a single pattern, a multi-value pattern or a multi-join may sit at the bottom of a
	 * witnessed minus arm.
	 */
	private static boolean minusWitnessRootSupported(SlotPlan arm) {
		return arm instanceof PatternPlan || arm instanceof MultiValuePatternPlan
				|| arm instanceof MultiJoinPlan;
	}

	/**
	 * A copy is inert only when it writes a target not already available and carries no computed
	 * value, no semantic value and no term check.
	 */
	private static boolean witnessCopyIsInert(CopyBinding copy, boolean targetAvailable) {
		return !targetAvailable && copy.computedValue == null && copy.semanticValue == null && !copy.termChecked;
	}

	/**
	 * Boolean.parseBoolean is true only for "true" in any case, so setting the property to any
	 * other value turns the feature off. Scan sources default to on, while the plan bridge below
	 * defaults to off.
	 */
	static boolean scanSourcesEnabled() {
		return Boolean.parseBoolean(System.getProperty(SCAN_SOURCES_PROPERTY, "true"));
	}

	static boolean unionSourcesEnabled() {
		return Boolean.parseBoolean(System.getProperty(UNION_SOURCES_PROPERTY, "true"));
	}

	static boolean planBridgeEnabled() {
		return Boolean.parseBoolean(System.getProperty(PLAN_BRIDGE_PROPERTY, "false"));
	}

	static final String DISTINCT_NUMERIC_PROPERTY = "rdf4j.lmdb.janinoCodegen.distinctNumericAggregates";

	static boolean distinctNumericAggregatesEnabled() {
		return Boolean.parseBoolean(System.getProperty(DISTINCT_NUMERIC_PROPERTY, "true"));
	}

	static final String HAVING_SINK_PROPERTY = "rdf4j.lmdb.irAggregate.having.enabled";

	static boolean havingSinkEnabled() {
		return Boolean.parseBoolean(System.getProperty(HAVING_SINK_PROPERTY, "true"));
	}

	/**
	 * Shared counter with no reader or writer in this class; it is visible to every thread in the
	 * process.
	 */
	static final java.util.concurrent.atomic.AtomicLong HAVING_SINKS =
			new java.util.concurrent.atomic.AtomicLong();

	static final String BIND_HOOK_PROPERTY = "rdf4j.lmdb.janinoCodegen.bindHooks";

	static boolean bindHooksEnabled() {
		return Boolean.parseBoolean(System.getProperty(BIND_HOOK_PROPERTY, "true"));
	}

	static final java.util.concurrent.atomic.AtomicLong BIND_HOOK_LOWERINGS =
			new java.util.concurrent.atomic.AtomicLong();

	static final String CONTEXT_COLUMNS_PROPERTY = "rdf4j.lmdb.janinoCodegen.contextColumns";

	static boolean contextColumnsEnabled() {
		return Boolean.parseBoolean(System.getProperty(CONTEXT_COLUMNS_PROPERTY, "true"));
	}

	static final java.util.concurrent.atomic.AtomicLong CONTEXT_COLUMN_LOWERINGS =
			new java.util.concurrent.atomic.AtomicLong();

	static final String OUTPUT_MODS_PROPERTY = "rdf4j.lmdb.janinoCodegen.outputMods";

	static boolean outputModsEnabled() {
		return Boolean.parseBoolean(System.getProperty(OUTPUT_MODS_PROPERTY, "true"));
	}

	static final java.util.concurrent.atomic.AtomicLong OUTPUT_MODS_LOWERINGS =
			new java.util.concurrent.atomic.AtomicLong();

	static final String HASH_JOIN_PROPERTY = "rdf4j.lmdb.janinoCodegen.hashJoin";

	static boolean hashJoinKernelEnabled() {
		return Boolean.parseBoolean(System.getProperty(HASH_JOIN_PROPERTY, "true"));
	}

	/**
	 * Returns the kernel hash plan for a join of two hash-joinable patterns, or null when the hash kernel does not
	 * apply.
	 */
	static LmdbNativeHashJoin.KernelHashPlan preferredRowHashPlan(MultiJoinPlan multiJoin, RowState row) {
		// Declines unless the switch is on and the join has exactly two children that are both
		// hash-joinable PatternPlans.
		if (!hashJoinKernelEnabled() || multiJoin.children.length != 2 || !(multiJoin.children[0] instanceof PatternPlan pa)
				|| !(multiJoin.children[1] instanceof PatternPlan pb) || !hashJoinablePattern(pa)
				|| !hashJoinablePattern(pb)) {
			return null;
		}
		var plan = LmdbNativeHashJoin.tryPlanKernel(multiJoin, pa, pb, row);
		// A plan whose build side has no range is kept. A ranged build side must pass
		// rangeScanCompatible, with every slot treated as fresh, or the hash plan is dropped.
		return plan != null && plan.build.range != null && !rangeScanCompatible(plan.build, slot -> true)
				? null
				: plan;
	}

	/**
	 * Walks the index's field letters in order and skips constant, slot-less terms as a fixed
	 * prefix. The first term that is not skipped must be the range's first varying field and must
	 * be slot-less or fresh. Example: index "pso" with p constant and s a fresh slot gives true
	 * when firstVaryingField is 0. If every term is fixed, the loop ends and the result is false.
	 */
	private static boolean rangeScanCompatible(PatternPlan pattern, java.util.function.IntPredicate freshSlot) {
		if (!scanSourcesEnabled() || pattern.statementOrder != null || pattern.indexName == null
				|| !pattern.indexName.equals(pattern.range.indexFieldSeq())) {
			return false;
		}
		int expectedFirst = pattern.range.firstVaryingField();
		// A negative first varying field means nothing varies in the range, so any field order is
		// accepted.
		if (expectedFirst < 0) {
			return true;
		}
		for (int i = 0; i < pattern.indexName.length(); i++) {
			int field = switch (pattern.indexName.charAt(i)) {
				case 's' -> 0;
				case 'p' -> 1;
				case 'o' -> 2;
				case 'c' -> 3;
				default -> -1;
			};
			// An index letter outside s, p, o, c makes the pattern incompatible rather than
			// failing.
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
			return field == expectedFirst && (!term.hasSlot() || freshSlot.test(term.slot));
		}
		return false;
	}

	/**
	 * Requires no repeated slot and a constant predicate with no slot. It also requires no
	 * bind-constant subject or object, a context that is neither slot nor constant, no
	 * named-context scope, no fixed contexts and no statement order.
	 */
	private static boolean hashJoinablePattern(PatternPlan p) {
		return !p.hasRepeatedSlot() && p.p.isConstant() && !p.p.hasSlot() && !p.s.bindConstant && !p.o.bindConstant
				&& !p.namedContextScope && !p.c.isConstant() && !p.c.hasSlot() && !p.contexts.isFixed()
				&& p.statementOrder == null
				// subject and object must each be a slot or a constant, and at least one must be a slot
				&& (p.s.hasSlot() || p.s.isConstant()) && (p.o.hasSlot() || p.o.isConstant())
				&& (p.s.hasSlot() || p.o.hasSlot());
	}

	static final java.util.concurrent.atomic.AtomicLong HASH_JOIN_LOWERINGS =
			new java.util.concurrent.atomic.AtomicLong();

	static final String WCOJ_KERNEL_PROPERTY = "rdf4j.lmdb.janinoCodegen.wcoj";

	static boolean wcojKernelEnabled() {
		return Boolean.parseBoolean(System.getProperty(WCOJ_KERNEL_PROPERTY, "true"));
	}

	static final java.util.concurrent.atomic.AtomicLong WCOJ_LOWERINGS =
			new java.util.concurrent.atomic.AtomicLong();

	static final String ROW_EXISTS_PROPERTY = "rdf4j.lmdb.janinoCodegen.rowExists";

	static boolean rowExistsEnabled() {
		return Boolean.parseBoolean(System.getProperty(ROW_EXISTS_PROPERTY, "true"));
	}

	static final java.util.concurrent.atomic.AtomicLong ROW_EXISTS_LOWERINGS =
			new java.util.concurrent.atomic.AtomicLong();

	static final java.util.concurrent.atomic.AtomicLong PLACEABLE_WITNESS_LOWERINGS =
			new java.util.concurrent.atomic.AtomicLong();

	static final String AGG_RESIDUAL_PROPERTY = "rdf4j.lmdb.janinoCodegen.aggResidual";

	static boolean aggResidualEnabled() {
		return Boolean.parseBoolean(System.getProperty(AGG_RESIDUAL_PROPERTY, "true"));
	}

	static final java.util.concurrent.atomic.AtomicLong AGG_RESIDUAL_LOWERINGS =
			new java.util.concurrent.atomic.AtomicLong();

	static final String MIXED_BINDING_PROPERTY = "rdf4j.lmdb.janinoCodegen.mixedBinding";

	static final String DISTINCT_DEAD_VALUE_DEMOTION_PROPERTY = "rdf4j.lmdb.janinoCodegen.distinctDeadValueDemotion";

	static boolean mixedBindingEnabled() {
		return Boolean.parseBoolean(System.getProperty(MIXED_BINDING_PROPERTY, "true"));
	}

	static boolean distinctDeadValueDemotionEnabled() {
		return Boolean.parseBoolean(System.getProperty(DISTINCT_DEAD_VALUE_DEMOTION_PROPERTY, "true"));
	}

	static final java.util.concurrent.atomic.AtomicLong MIXED_BINDING_LOWERINGS =
			new java.util.concurrent.atomic.AtomicLong();

	static final java.util.concurrent.atomic.AtomicLong VARIABLE_PREDICATE_LOWERINGS =
			new java.util.concurrent.atomic.AtomicLong();

	private static final int MAX_HOOK_ARGS = 3;

	private static final int MAX_VALUES_TABLE_ROWS = 64;

	private LmdbNativeKernelLowering() {
	}

	/**
	 * The compact constructor copies both lists into unmodifiable lists, so later changes to the
	 * builder's lists do not reach this record; null elements are rejected.
	 */
	record DistinctRowInput(List<DistinctRowStep> spine, List<DistinctWitness> witnesses) {
		DistinctRowInput {
			spine = List.copyOf(spine);
			witnesses = List.copyOf(witnesses);
		}
	}

	record DistinctRowStep(PatternPlan pattern, int depth) {
	}

	record DistinctWitness(List<PatternPlan> patterns, int depth) {
		DistinctWitness {
			patterns = List.copyOf(patterns);
		}
	}

	/** Immutable result of a lowering: the kernel together with its bindings. */
	static final class Lowered {
		final DistinctRowInput distinctRowInput;
		final LmdbNativeKernelIr.Kernel kernel;
		final LmdbNativeKernelBindings bindings;
		final String planBridgeReason;
		final boolean strictOrderCompare;

		Lowered(LmdbNativeKernelIr.Kernel kernel, LmdbNativeKernelBindings bindings) {
			this(kernel, bindings, null);
		}

		Lowered(LmdbNativeKernelIr.Kernel kernel, LmdbNativeKernelBindings bindings, String planBridgeReason) {
			this(kernel, bindings, planBridgeReason, false);
		}

		Lowered(LmdbNativeKernelIr.Kernel kernel, LmdbNativeKernelBindings bindings, String planBridgeReason,
				boolean strictOrderCompare) {
			this(kernel, bindings, planBridgeReason, strictOrderCompare, null);
		}

		private Lowered(LmdbNativeKernelIr.Kernel kernel, LmdbNativeKernelBindings bindings,
				String planBridgeReason, boolean strictOrderCompare, DistinctRowInput distinctRowInput) {
			this.distinctRowInput = distinctRowInput;
			this.kernel = kernel;
			this.bindings = bindings;
			this.planBridgeReason = planBridgeReason;
			this.strictOrderCompare = strictOrderCompare;
		}

		/** The same kernel and bindings under a different telemetry mode. */
		Lowered withTelemetry(LmdbNativeKernelIr.Kernel.TelemetryMode mode) {
			LmdbNativeKernelIr.Kernel variant = kernel.withTelemetry(mode);
			// Returns this when the kernel hands back the same instance, so an unchanged telemetry
			// mode allocates nothing.
			return variant == kernel ? this
					: new Lowered(variant, bindings, planBridgeReason, strictOrderCompare, distinctRowInput);
		}

		Lowered withStrictOrderCompare(boolean strict) {
			return strict == strictOrderCompare ? this
					: new Lowered(kernel, bindings, planBridgeReason, strict, distinctRowInput);
		}

		Lowered withDistinctRowInput(DistinctRowInput input) {
			return new Lowered(kernel, bindings, planBridgeReason, strictOrderCompare, input);
		}
	}

	/**
	 * The shorter overloads chain down, filling in defaults of false, null, false and false, until
	 * the full overload is reached.
	 */
	static Lowered lowerRows(SlotPlan arg, RowState row, TupleExpr declineTarget) {
		return lowerRows(arg, row, declineTarget, false);
	}

	static Lowered lowerRows(SlotPlan arg, RowState row, TupleExpr declineTarget, boolean preferScans) {
		return lowerRows(arg, row, declineTarget, preferScans, null);
	}

	static Lowered lowerRows(SlotPlan arg, RowState row, TupleExpr declineTarget, boolean preferScans,
			java.util.Set<Long> scanPredicates) {
		return lowerRows(arg, row, declineTarget, preferScans, scanPredicates, false);
	}

	static Lowered lowerRows(SlotPlan arg, RowState row, TupleExpr declineTarget, boolean preferScans,
			java.util.Set<Long> scanPredicates, boolean scanVariablePredicates) {
		return lowerRows(arg, row, declineTarget, preferScans, scanPredicates, scanVariablePredicates, false);
	}

	static Lowered lowerRows(SlotPlan arg, RowState row, TupleExpr declineTarget, boolean preferScans,
			java.util.Set<Long> scanPredicates, boolean scanVariablePredicates, boolean suppressHash) {
		// A plan that needs typed physical cells declines before any peeling happens.
		if (SlotPlan.requiresPhysicalCells(arg)) {
			decline(declineTarget, "row:typed-native-result-boundary");
			return null;
		}
		// The empty plan skips core lowering and goes straight to the plan-producer path.
		if (arg == EmptyPlan.INSTANCE) {
			return lowerRowsWithPlanProducer(arg, row, null);
		}
		// Peel outer optional arms and filters off the join core.
		List<SlotPlan> optionalArms = new ArrayList<>(0);
		List<MaskedFilter> outerFilters = new ArrayList<>(0);
		SlotPlan core = arg;
		// The condition tests the whole arg, not the current core, so peeling happens only when
		// the entire plan allows encounter-order replay; otherwise core stays equal to arg.
		while (SlotPlan.encounterOrderReplaySafe(arg)) {
			if (core instanceof LeftJoinPlan lj) {
				// Lexically shared slots send the whole plan, not just the core, to the
				// plan-producer path.
				if (lj.lexicalSharedSlots != null) {
					return lowerRowsWithPlanProducer(arg, row, null);
				}
				if (lj.lexicalProblemSlots != null) {
					for (int slot : lj.lexicalProblemSlots) {
						// A problem slot that is already bound in the incoming row also forces the
						// plan-producer path.
						if ((row.boundMask() & (1L << slot)) != 0L) {
							return lowerRowsWithPlanProducer(arg, row, null);
						}
					}
					// an optional with problem slots stays part of the core
					break;
				}
				// Arms are peeled outermost first and inserted at the front, so LJ(LJ(A,B),C)
				// yields [B, C]: the innermost arm comes first.
				optionalArms.add(0, lj.right);
				core = lj.left;
			} else if (core instanceof FilterPlan fp) {
				// Outer filters are collected outermost first, each with its own filter mask.
				outerFilters.add(new MaskedFilter(fp.filter, fp.filterMask));
				core = fp.arg;
			} else {
				break;
			}
		}
		return lowerRowCore(arg, core, optionalArms, outerFilters, row, declineTarget, preferScans,
				scanPredicates, scanVariablePredicates, suppressHash);
	}

	/** Lowers a distinct sink over a mandatory row source; returns null when it declines. */
	static Lowered lowerDistinctRows(SlotPlan arg, RowState row, TupleExpr declineTarget, boolean preferScans,
			int[] distinctSlots) {
		return lowerDistinctRows(arg, row, declineTarget, preferScans, distinctSlots, null);
	}

	static Lowered lowerDistinctRows(SlotPlan arg, RowState row, TupleExpr declineTarget, boolean preferScans,
			int[] distinctSlots, java.util.Set<Long> scanPredicates) {
		return lowerDistinctRows(arg, row, declineTarget, preferScans, distinctSlots, scanPredicates, false);
	}

	static Lowered lowerDistinctRows(SlotPlan arg, RowState row, TupleExpr declineTarget, boolean preferScans,
			int[] distinctSlots, java.util.Set<Long> scanPredicates, boolean scanVariablePredicates) {
		List<MaskedFilter> outerFilters = new ArrayList<>(0);
		SlotPlan core = arg;
		// Distinct lowering peels only filters, and an optional at the core then declines
		// outright.
		while (SlotPlan.encounterOrderReplaySafe(arg) && core instanceof FilterPlan fp) {
			outerFilters.add(new MaskedFilter(fp.filter, fp.filterMask));
			core = fp.arg;
		}
		if (core instanceof LeftJoinPlan) {
			declineDistinct(declineTarget, "distinct-sink:optional");
			return null;
		}
		// Builds the retained mask from the distinct slots and ignores indices outside 0..63.
		// Example: {1, 70, -1} gives 0b10, and an all-invalid list gives 0 and declines.
		long retained = 0L;
		for (int slot : distinctSlots) {
			if (slot >= 0 && slot < Long.SIZE) {
				retained |= 1L << slot;
			}
		}
		if (retained == 0L) {
			declineDistinct(declineTarget, "distinct-sink:no-keys");
			return null;
		}
		Builder builder = new Builder(row, "");
		builder.preferScans = preferScans;
		builder.scanPredicates = scanPredicates;
		builder.scanVariablePredicates = scanVariablePredicates;
		builder.distinctRetainedMask = retained;
		List<MaskedFilter> coreFilters = new ArrayList<>(0);
		// The core is lowered as a join operand, and filters found inside it are gathered into
		// coreFilters for later lowering.
		if (!builder.lowerJoinOperand(core, coreFilters, row)) {
			declineDistinct(declineTarget, builder.reason);
			return null;
		}
		if (builder.joinOperands == 0) {
			declineDistinct(declineTarget, "no-children");
			return null;
		}
		// Core filters are lowered before the peeled outer filters, keeping inner-to-outer order.
		for (MaskedFilter masked : coreFilters) {
			builder.lowerFilter(masked);
		}
		for (MaskedFilter masked : outerFilters) {
			builder.lowerFilter(masked);
		}
		Lowered lowered = builder.build();
		if (lowered == null) {
			declineDistinct(declineTarget, "no-columns");
			return null;
		}
		Lowered sunk = sinkDistinct(lowered, builder, distinctSlots, declineTarget);
		// The distinct row input is attached only when the builder recorded a spine and no outer
		// filters were peeled.
		return sunk != null && builder.distinctSpine != null && outerFilters.isEmpty()
				? sunk.withDistinctRowInput(new DistinctRowInput(builder.distinctSpine, builder.distinctWitnesses))
				: sunk;
	}

	/**
	 * These overloads fill in a null scanPredicates set and false for variable-predicate scanning
	 * before delegating.
	 */
	static Lowered lowerOrderedRows(SlotPlan arg, RowState row, boolean preferScans, int[] orderSlots,
			boolean[] orderAscending, long limit, long offset, boolean strictCompare) {
		return lowerOrderedRows(arg, row, preferScans, orderSlots, orderAscending, limit, offset, strictCompare,
				null);
	}

	static Lowered lowerOrderedRows(SlotPlan arg, RowState row, boolean preferScans, int[] orderSlots,
			boolean[] orderAscending, long limit, long offset, boolean strictCompare,
			java.util.Set<Long> scanPredicates) {
		return lowerOrderedRows(arg, row, preferScans, orderSlots, orderAscending, limit, offset, strictCompare,
				scanPredicates, false);
	}

	static Lowered lowerOrderedRows(SlotPlan arg, RowState row, boolean preferScans, int[] orderSlots,
			boolean[] orderAscending, long limit, long offset, boolean strictCompare,
			java.util.Set<Long> scanPredicates, boolean scanVariablePredicates) {
		return lowerOrderedRows(arg, row, preferScans, orderSlots, orderAscending, limit, offset, strictCompare,
				scanPredicates, scanVariablePredicates, false);
	}

}
