/*
 * Translates a slot-based query plan into a native kernel: a pipeline of IR nodes, a terminal that
 * emits rows, distinct rows, ordered rows or aggregates, and bindings listing the views,
 * constants, domains, scan sites, hooks and sub-plans those nodes refer to by index. Entry points
 * peel outer filters and optional arms, then drive a Builder that maps engine slots to kernel
 * columns, opens one node list per join depth and finally flattens the depths, placing each filter
 * once its input columns exist. Shapes that cannot lower natively are wrapped in one PlanRows
 * producer or recorded as declines with a null result. System properties switch strategies on and
 * off, and process-wide counters tally their use.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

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
import org.eclipse.rdf4j.sail.lmdb.LmdbKeyRange;
import org.eclipse.rdf4j.sail.lmdb.ValueIds;

/**
 * Lowers query plans into native kernel nodes. The {@code Builder} collects the nodes per depth together with
 * the columns, constants and view requests they refer to.
 */
@Experimental
final class LmdbNativeKernelLowering {
	/**
	 * Keys of the system properties that switch lowering strategies on or off. The getters below
	 * repeat each key as a string literal instead of reading these constants, so a key change has
	 * to be made in both places.
	 */
	static final String SCAN_SOURCES_PROPERTY = "rdf4j.lmdb.janinoCodegen.scanSources";
	static final String UNION_SOURCES_PROPERTY = "rdf4j.lmdb.janinoCodegen.unionSources";
	static final String PLAN_BRIDGE_PROPERTY = "rdf4j.lmdb.janinoCodegen.planBridge";
	static final String DISTINCT_NUMERIC_PROPERTY = "rdf4j.lmdb.janinoCodegen.distinctNumericAggregates";
	static final String HAVING_SINK_PROPERTY = "rdf4j.lmdb.irAggregate.having.enabled";

	/**
	 * Accepts only a constant predicate with no slot, and a context that is neither a slot nor a
	 * constant, outside a named-context scope and without fixed contexts.
	 */
	static boolean statementWitnessEligible(StatementPatternExistsFilter exists) {
		// This is the same guard that lowerWitness applies to a StatementPatternExistsFilter
		// before it builds a witness pipeline, so a true result means that guard will not reject
		// the pattern.
		return !exists.namedContextScope && !exists.contexts.isFixed() && exists.p.isConstant()
				&& !exists.p.hasSlot() && !exists.c.hasSlot() && !exists.c.isConstant();
	}

	/**
	 * Requires scans not preferred, a non-empty shared mask, every shared slot assured on both
	 * sides, and a right side that produces no available slot beyond the shared ones. Example:
	 * shared=0b0011, right produced=0b0111, available=0b0100 leaves 0b0100, so false.
	 */
	static boolean minusWitnessEligible(MinusPlan minus, long availableMask, boolean preferScans) {
		// lowerJoinOperand repeats this test inline for a MinusPlan, with the builder's
		// availableColumnMask standing in for availableMask; keep the two in step when the rule
		// changes.
		long assuredShared = SlotPlan.assuredMask(minus.left) & SlotPlan.assuredMask(minus.right);
		return !preferScans && minus.sharedMask != 0L && (assuredShared & minus.sharedMask) == minus.sharedMask
				&& (minus.right.producedMask() & availableMask & ~minus.sharedMask) == 0L;
	}

	/**
	 * Descends through extensions and filters to the arm's root. Filters are passed through
	 * unchecked, while every extension copy must be inert or the whole arm is rejected.
	 */
	static boolean minusWitnessArmSupported(SlotPlan arm, long availableMask) {
		// Walks down one level per iteration; the loop only ends at a node that is neither an
		// extension nor a filter, and that node's type alone decides the result.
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
	 * Every getter here reads its property on each call, so a change applies to the next lowering.
	 * Boolean.parseBoolean turns any value other than a case-insensitive "true" into false, so an
	 * unrecognised value disables a feature that defaults to on.
	 */
	static boolean scanSourcesEnabled() {
		return Boolean.parseBoolean(System.getProperty("rdf4j.lmdb.janinoCodegen.scanSources", "true"));
	}

	static boolean unionSourcesEnabled() {
		return Boolean.parseBoolean(System.getProperty("rdf4j.lmdb.janinoCodegen.unionSources", "true"));
	}

	/**
	 * The plan bridge is the only feature here that defaults to off. When it is on,
	 * rowDeclineOrBridge and aggregateDeclineOrBridge return a PlanRows-producer kernel tagged
	 * with the decline reason instead of recording a decline and returning null.
	 */
	static boolean planBridgeEnabled() {
		return Boolean.parseBoolean(System.getProperty("rdf4j.lmdb.janinoCodegen.planBridge", "false"));
	}

	static boolean distinctNumericAggregatesEnabled() {
		return Boolean.parseBoolean(
				System.getProperty("rdf4j.lmdb.janinoCodegen.distinctNumericAggregates", "true"));
	}

	/**
	 * Read by recognizeHaving; when off it returns null, so no HAVING threshold is ever sunk into
	 * an aggregate terminal.
	 */
	static boolean havingSinkEnabled() {
		return Boolean.parseBoolean(System.getProperty("rdf4j.lmdb.irAggregate.having.enabled", "true"));
	}

	/**
	 * Incremented by buildAggregate each time a recognised HAVING threshold is attached to a
	 * count-kind aggregate output.
	 */
	static final AtomicLong HAVING_SINKS = new AtomicLong();
	static final String BIND_HOOK_PROPERTY = "rdf4j.lmdb.janinoCodegen.bindHooks";

	static boolean bindHooksEnabled() {
		return Boolean.parseBoolean(System.getProperty("rdf4j.lmdb.janinoCodegen.bindHooks", "true"));
	}

	/**
	 * Number of computed BIND columns lowered to explicit native hooks by the current process.
	 */
	static final AtomicLong BIND_HOOK_LOWERINGS = new AtomicLong();
	static final String CONTEXT_COLUMNS_PROPERTY = "rdf4j.lmdb.janinoCodegen.contextColumns";

	/**
	 * Gates the context match, projection and exclusion forms in lowerPatternInline; with it off,
	 * a pattern that mentions any context skips both the variable-predicate and the
	 * constant-predicate shapes and can only lower through the final scan.
	 */
	static boolean contextColumnsEnabled() {
		return Boolean.parseBoolean(System.getProperty("rdf4j.lmdb.janinoCodegen.contextColumns", "true"));
	}

	/** Cumulative count of patterns lowered with an active context match, projection or exclusion. */
	static final AtomicLong CONTEXT_COLUMN_LOWERINGS = new AtomicLong();
	static final String OUTPUT_MODS_PROPERTY = "rdf4j.lmdb.janinoCodegen.outputMods";

	/**
	 * Read first by lowerOrderedRows, which returns null without recording any decline when this
	 * is off.
	 */
	static boolean outputModsEnabled() {
		return Boolean.parseBoolean(System.getProperty("rdf4j.lmdb.janinoCodegen.outputMods", "true"));
	}

	/**
	 * Incremented once per kernel that lowerOrderedRows returns with ORDER BY keys or a
	 * LIMIT/OFFSET window attached to its Emit.
	 */
	static final AtomicLong OUTPUT_MODS_LOWERINGS = new AtomicLong();
	static final String HASH_JOIN_PROPERTY = "rdf4j.lmdb.janinoCodegen.hashJoin";

	/**
	 * Read by tryLowerHashJoin, which additionally requires row lowering, no DISTINCT sink, no
	 * pending build and exactly two pattern children.
	 */
	static boolean hashJoinKernelEnabled() {
		return Boolean.parseBoolean(System.getProperty("rdf4j.lmdb.janinoCodegen.hashJoin", "true"));
	}

	/** Counts joins lowered to the hash-join kernel. */
	static final AtomicLong HASH_JOIN_LOWERINGS = new AtomicLong();
	static final String WCOJ_KERNEL_PROPERTY = "rdf4j.lmdb.janinoCodegen.wcoj";

	/**
	 * Read by tryLowerCyclicCore before any degree counting or cycle detection is done.
	 */
	static boolean wcojKernelEnabled() {
		return Boolean.parseBoolean(System.getProperty("rdf4j.lmdb.janinoCodegen.wcoj", "true"));
	}

	/** Counts joins lowered to the WCOJ cyclic-core kernel. */
	static final AtomicLong WCOJ_LOWERINGS = new AtomicLong();
	static final String ROW_EXISTS_PROPERTY = "rdf4j.lmdb.janinoCodegen.rowExists";

	/**
	 * Gates lowering EXISTS-family filters as row witnesses in lowerFilter and lowerRowWitness;
	 * lowerFilterStrict and lowerMinusArm do not consult it.
	 */
	static boolean rowExistsEnabled() {
		return Boolean.parseBoolean(System.getProperty("rdf4j.lmdb.janinoCodegen.rowExists", "true"));
	}

	/**
	 * Incremented by lowerWitnessWithRollback(NativeBooleanFilter) whenever a filter witness
	 * lowers, whichever caller asked for it.
	 */
	static final AtomicLong ROW_EXISTS_LOWERINGS = new AtomicLong();
	/**
	 * Counts EXISTS-family filters with a known, non-negative slot mask that lowered as witnesses,
	 * from both lowerFilter and lowerFilterStrict.
	 */
	static final AtomicLong PLACEABLE_WITNESS_LOWERINGS = new AtomicLong();
	static final String AGG_RESIDUAL_PROPERTY = "rdf4j.lmdb.janinoCodegen.aggResidual";

	/**
	 * Read by lowerKernelResidual; lowerWitnessFilter emits FilterResidual nodes for wide filters
	 * without consulting it.
	 */
	static boolean aggResidualEnabled() {
		return Boolean.parseBoolean(System.getProperty("rdf4j.lmdb.janinoCodegen.aggResidual", "true"));
	}

	/*
	 * Counts how many witness FILTERs were lowered as opaque native residuals. It is for observability only and has
	 * no effect on execution.
	 */
	static final AtomicLong AGG_RESIDUAL_LOWERINGS = new AtomicLong();
	static final String MIXED_BINDING_PROPERTY = "rdf4j.lmdb.janinoCodegen.mixedBinding";
	static final String DISTINCT_DEAD_VALUE_DEMOTION_PROPERTY = "rdf4j.lmdb.janinoCodegen.distinctDeadValueDemotion";

	static boolean mixedBindingEnabled() {
		return Boolean.parseBoolean(System.getProperty("rdf4j.lmdb.janinoCodegen.mixedBinding", "true"));
	}

	/**
	 * Gates the dead-value demotion step inside sinkDistinct only.
	 */
	static boolean distinctDeadValueDemotionEnabled() {
		return Boolean.parseBoolean(
				System.getProperty("rdf4j.lmdb.janinoCodegen.distinctDeadValueDemotion", "true"));
	}

	/** Cumulative count of patterns lowered as scans through the variable-predicate or scan-predicate gates. */
	static final AtomicLong MIXED_BINDING_LOWERINGS = new AtomicLong();
	/** Cumulative count of variable-predicate patterns lowered natively. */
	static final AtomicLong VARIABLE_PREDICATE_LOWERINGS = new AtomicLong();
	/**
	 * Widest filter, counted in slots, that lowerHookFilter and lowerWitnessFilter turn into a
	 * filter hook; wider filters go to kernel residuals or are refused.
	 */
	private static final int MAX_HOOK_ARGS = 3;
	/**
	 * Largest VALUES table lowerWitnessValues accepts inside a witness, since a table over several
	 * variables becomes one union branch per row.
	 */
	private static final int MAX_VALUES_TABLE_ROWS = 64;

	/**
	 * Static holder; every entry point is static and all per-lowering state lives in a Builder
	 * instance.
	 */
	private LmdbNativeKernelLowering() {
	}

	/**
	 * Immutable result of one lowering. A non-null planBridgeReason marks a kernel built around
	 * the PlanRows fallback, which lowerOrderedRows refuses to decorate with order or window
	 * modifiers.
	 */
	static final class Lowered {
		final LmdbNativeKernelIr.Kernel kernel;
		final LmdbNativeKernelBindings bindings;
		// Why the plan-producer bridge was used, or null.
		final String planBridgeReason;

		/**
		 * Whether the kernel compares ORDER BY keys with strict SPARQL ordering instead of term-id order.
		 */
		final boolean strictOrderCompare;

		Lowered(final LmdbNativeKernelIr.Kernel kernel, final LmdbNativeKernelBindings bindings) {
			this(kernel, bindings, null);
		}

		Lowered(final LmdbNativeKernelIr.Kernel kernel, final LmdbNativeKernelBindings bindings,
				final String planBridgeReason) {
			this(kernel, bindings, planBridgeReason, false);
		}

		Lowered(final LmdbNativeKernelIr.Kernel kernel, final LmdbNativeKernelBindings bindings,
				final String planBridgeReason, final boolean strictOrderCompare) {
			this.kernel = kernel;
			this.bindings = bindings;
			this.planBridgeReason = planBridgeReason;
			this.strictOrderCompare = strictOrderCompare;
		}

		Lowered withTelemetry(final LmdbNativeKernelIr.Kernel.TelemetryMode mode) {
			// Returns this instance when the kernel reports no different telemetry variant, so
			// callers can compare by identity to see whether anything changed.
			final LmdbNativeKernelIr.Kernel variant = kernel.withTelemetry(mode);
			return variant == kernel ? this
					: new Lowered(variant, bindings, planBridgeReason, strictOrderCompare);
		}

		Lowered withStrictOrderCompare(final boolean strict) {
			// Same identity-preserving shortcut as withTelemetry: an unchanged flag returns this
			// rather than a copy.
			return strict == strictOrderCompare ? this
					: new Lowered(kernel, bindings, planBridgeReason, strict);
		}
	}

	static Lowered lowerRows(final SlotPlan root, final RowState row, final TupleExpr declineTarget) {
		// Convenience overloads fill in preferScans=false, no scan-predicate set and
		// scanVariablePredicates=false, all ending in the six-argument form.
		return lowerRows(root, row, declineTarget, false);
	}

	static Lowered lowerRows(final SlotPlan root, final RowState row, final TupleExpr declineTarget,
			final boolean preferScans) {
		return lowerRows(root, row, declineTarget, preferScans, null);
	}

	static Lowered lowerRows(final SlotPlan root, final RowState row, final TupleExpr declineTarget,
			final boolean preferScans, final Set<Long> scanPredicates) {
		return lowerRows(root, row, declineTarget, preferScans, scanPredicates, false);
	}

	static Lowered lowerRows(final SlotPlan root, final RowState row, final TupleExpr declineTarget,
			final boolean preferScans, final Set<Long> scanPredicates, final boolean scanVariablePredicates) {
		// Physical-cell results cannot be represented by any kernel built here, so the whole plan
		// declines before anything is peeled.
		if (SlotPlan.requiresPhysicalCells(root)) {
			decline(declineTarget, "row:typed-native-result-boundary");
			return null;
		}
		// An empty plan goes straight to the PlanRows producer with a null reason, so the result
		// counts as a normal lowering rather than a bridge.
		if (root == EmptyPlan.INSTANCE) {
			return lowerRowsWithPlanProducer(root, row, null);
		}
		// While the encounter order allows it, peel optional arms (innermost first) and filters off
		// the top of the plan; what remains is the core.
		final List<SlotPlan> optionalArms = new ArrayList<>(0);
		final List<MaskedFilter> outerFilters = new ArrayList<>(0);
		SlotPlan core = root;
		// The condition tests root, not core, so it is the same on every pass: either peeling
		// continues until a node that cannot be peeled, or nothing is peeled and the root is
		// lowered as it is.
		while (SlotPlan.encounterOrderReplaySafe(root)) {
			if (core instanceof final LeftJoinPlan leftJoin) {
				// Shared lexical slots fall back to the plan producer.
				if (leftJoin.lexicalSharedSlots != null) {
					return lowerRowsWithPlanProducer(root, row, null);
				}
				if (leftJoin.lexicalProblemSlots == null) {
					// Arms are met outermost first, so inserting at index 0 puts the innermost
					// first. Example: LeftJoin(LeftJoin(A,B),C) adds C, then B at 0, giving [B,C]
					// with core A; lowerRowCore lowers them in that order after A.
					optionalArms.add(0, leftJoin.right);
					core = leftJoin.left;
					continue;
				}
				// A problem slot that is already bound falls back to the plan producer; otherwise the
				// optional stays part of the core.
				for (int slot : leftJoin.lexicalProblemSlots) {
					if ((row.boundMask() & (1L << slot)) != 0) {
						return lowerRowsWithPlanProducer(root, row, null);
					}
				}
				// Leaving the loop keeps this LeftJoinPlan as the core; lowerJoinOperand later
				// routes it to lowerLexicalFrameLeftJoin because its problem slots are non-null.
				break;
			}
			else if (core instanceof final FilterPlan filterPlan) {
				// Filters are recorded outermost first, whatever their depth among the peeled
				// optionals, and lowerRowCore applies them after the optional arms and the filters
				// collected inside the core.
				outerFilters.add(new MaskedFilter(filterPlan.filter, filterPlan.filterMask));
				core = filterPlan.arg;
			}
			else {
				break;
			}
		}
		return lowerRowCore(root, core, optionalArms, outerFilters, row, declineTarget, preferScans,
				scanPredicates, scanVariablePredicates);
	}

	static Lowered lowerDistinctRows(final SlotPlan root, final RowState row, final TupleExpr declineTarget,
			final boolean preferScans, final int[] distinctSlots) {
		return lowerDistinctRows(root, row, declineTarget, preferScans, distinctSlots, null);
	}

	static Lowered lowerDistinctRows(final SlotPlan root, final RowState row, final TupleExpr declineTarget,
			final boolean preferScans, final int[] distinctSlots, final Set<Long> scanPredicates) {
		return lowerDistinctRows(root, row, declineTarget, preferScans, distinctSlots, scanPredicates, false);
	}

	static Lowered lowerDistinctRows(final SlotPlan root, final RowState row, final TupleExpr declineTarget,
			final boolean preferScans, final int[] distinctSlots, final Set<Long> scanPredicates,
			final boolean scanVariablePredicates) {
		// Peel outer filters onto the kernel while the encounter order allows it.
		final List<MaskedFilter> outerFilters = new ArrayList<>(0);
		SlotPlan core = root;
		// As in lowerRows, the replay test reads root, so peeling is all or nothing with respect
		// to encounter order.
		while (SlotPlan.encounterOrderReplaySafe(root)) {
			if (core instanceof final FilterPlan filterPlan) {
				outerFilters.add(new MaskedFilter(filterPlan.filter, filterPlan.filterMask));
				core = filterPlan.arg;
				continue;
			}
			break;
		}
		if (core instanceof LeftJoinPlan) {
			// Optional arms are not lowered under a distinct sink.
			declineDistinct(declineTarget, "distinct-sink:optional");
			return null;
		}
		// Builds the retained-slot mask and ignores slots outside 0..63. Example: distinctSlots
		// {2,5,70} gives 0b100100; a list with only out-of-range slots gives 0 and the sink
		// declines.
		long retained = 0L;
		for (int slot : distinctSlots) {
			if (slot >= 0 && slot < 64) {
				retained |= 1L << slot;
			}
		}
		if (retained == 0L) {
			declineDistinct(declineTarget, "distinct-sink:no-keys");
			return null;
		}
		// An empty reason prefix marks row lowering, which lets lowerFilter try EXISTS filters as
		// row witnesses. The retained mask set below disables the hash-join and cyclic-core
		// strategies and turns on existential deferral inside multi-joins.
		final Builder builder = new Builder(row, "");
		builder.preferScans = preferScans;
		builder.scanPredicates = scanPredicates;
		builder.scanVariablePredicates = scanVariablePredicates;
		builder.distinctRetainedMask = retained;
		// Filters collected while lowering the core are applied after the join operands, before the
		// outer filters.
		final List<MaskedFilter> coreFilters = new ArrayList<>(0);
		if (!builder.lowerJoinOperand(core, coreFilters, row)) {
			declineDistinct(declineTarget, builder.reason);
			return null;
		}
		// A core that lowered without contributing any operand has no row source, so there would
		// be nothing to deduplicate.
		if (builder.joinOperands == 0) {
			declineDistinct(declineTarget, "no-children");
			return null;
		}
		// Filters are lowered after all operands so their placement can see every column; these
		// use lowerFilter, which may leave a residual, and sinkDistinct declines when one is left.
		for (final MaskedFilter masked : coreFilters) {
			builder.lowerFilter(masked);
		}
		for (final MaskedFilter masked : outerFilters) {
			builder.lowerFilter(masked);
		}
		// build returns null when no column is bound to an engine slot or when the kernel would
		// need more than 64 columns.
		final Lowered lowered = builder.build();
		if (lowered == null) {
			declineDistinct(declineTarget, "no-columns");
			return null;
		}
		return sinkDistinct(lowered, builder, distinctSlots, declineTarget);
	}

	/**
	 * Lowers the plan and records ORDER BY keys and the LIMIT/OFFSET window on the kernel's emit. Order keys are
	 * slots that the kernel emits; keys that are not emitted are skipped.
	 * <p>
	 * {@code strictCompare} selects strict SPARQL ordering instead of term-id order for the returned kernel.
	 */
	static Lowered lowerOrderedRows(final SlotPlan root, final RowState row, final boolean preferScans,
			final int[] orderSlots, final boolean[] orderAscending, final long limit, final long offset,
			final boolean strictCompare) {
		return lowerOrderedRows(root, row, preferScans, orderSlots, orderAscending, limit, offset, strictCompare,
				null);
	}

	/**
	 * As {@link #lowerOrderedRows(SlotPlan, RowState, boolean, int[], boolean[], long, long, boolean)} with the set
	 * of predicates that may be enumerated by scan.
	 */
	static Lowered lowerOrderedRows(final SlotPlan root, final RowState row, final boolean preferScans,
			final int[] orderSlots, final boolean[] orderAscending, final long limit, final long offset,
			final boolean strictCompare, final Set<Long> scanPredicates) {
		return lowerOrderedRows(root, row, preferScans, orderSlots, orderAscending, limit, offset, strictCompare,
				scanPredicates, false);
	}

	static Lowered lowerOrderedRows(final SlotPlan root, final RowState row, final boolean preferScans,
			final int[] orderSlots, final boolean[] orderAscending, final long limit, final long offset,
			final boolean strictCompare, final Set<Long> scanPredicates, final boolean scanVariablePredicates) {
		// Returns null without any decline record, so callers simply see a miss when output
		// modifiers are disabled.
		if (!outputModsEnabled()) {
			return null;
		}
		// A null declineTarget is passed, so any decline inside lowerRows is recorded with a null
		// target; this method reports its own reasons only through declineQuiet.
		final Lowered lowered = lowerRows(root, row, null, preferScans, scanPredicates, scanVariablePredicates);
		// A bridged kernel is a PlanRows fallback; the sink only decorates kernels the Builder
		// assembled node by node.
		if (lowered == null || lowered.planBridgeReason != null) {
			declineQuiet("order-sink:" + (lowered == null ? "lowering-declined" : "plan-bridge"));
			return null;
		}
		// Both Builder.build and the PlanRows fallback end in an Emit, so the cast holds for every
		// non-null lowering that reaches this point.
		final LmdbNativeKernelIr.Emit emit = (LmdbNativeKernelIr.Emit) lowered.kernel.terminal;
		if (emit.distinct) {
			// Ordering or slicing a distinct stream is not modelled by the sink.
			declineQuiet("order-sink:distinct-terminal");
			return null;
		}
		final LmdbNativeKernelBindings bindings = lowered.bindings;
		if (!bindings.residualFilters.isEmpty()) {
			// Residual filters run after emit, so the sink cannot own the ordering or the window.
			declineQuiet("order-sink:residual-filter");
			return null;
		}
		// Kernels that draw rows from a PlanRows producer are also left to the caller to sort and
		// slice.
		if (bindings.planRequests.length > 0) {
			declineQuiet("order-sink:plan-producer");
			return null;
		}
		// Map each ORDER key slot to its position in the emitted tuple; keys that are not emitted are
		// skipped.
		final int[] emittedSlots = bindings.columnEngineSlots;
		final int[] keys = new int[orderSlots.length];
		final boolean[] descending = new boolean[orderSlots.length];
		int keyCount = 0;
		// Maps each key to its emit position by linear search. Example: emitted slots [4,7,2],
		// order slots [2,9] with ascending [false,true]: slot 2 is column 2 and descending, slot 9
		// is not emitted and skipped, leaving keys [2], descending [true], keyCount 1.
		for (int i = 0; i < orderSlots.length; i++) {
			int col = -1;
			for (int c = 0; c < emittedSlots.length; c++) {
				if (emittedSlots[c] == orderSlots[i]) {
					col = c;
					break;
				}
			}
			if (col >= 0) {
				keys[keyCount] = col;
				descending[keyCount] = !orderAscending[i];
				keyCount++;
			}
		}
		final LmdbNativeKernelIr.OutputMods mods = keyCount == 0
				// No emitted keys: no sort, only the LIMIT/OFFSET window.
				? new LmdbNativeKernelIr.OutputMods(null, null, false, limit, offset)
				: new LmdbNativeKernelIr.OutputMods(Arrays.copyOf(keys, keyCount),
						Arrays.copyOf(descending, keyCount), true, limit, offset);
		// Only the terminal changes; column count and pipeline are reused exactly as lowered.
		final LmdbNativeKernelIr.Kernel kernel = new LmdbNativeKernelIr.Kernel(lowered.kernel.columnCount,
				lowered.kernel.pipeline, emit.withMods(mods));
		// When keys are emitted, the columns are shipped for the comparator; otherwise the bindings
		// stay as they are.
		final LmdbNativeKernelBindings sunk = keyCount == 0 ? bindings
				: bindings.withAdjacenciesAndColumns(bindings.adjacencies, bindings.columnEngineSlots, true);
		OUTPUT_MODS_LOWERINGS.incrementAndGet();
		// strictCompare is carried on the Lowered wrapper; the kernel object itself does not store
		// it.
		return new Lowered(kernel, sunk, null, strictCompare);
	}

	private static void declineQuiet(final String reason) {
		// Quiet declines go only to standard error and only when the debug property is set; unlike
		// decline they record no metric.
		if (Boolean.getBoolean("rdf4j.lmdb.janinoCodegen.debug")) {
			System.err.println("[ir-lowering] quiet decline: " + reason);
		}
	}

	private static void declineDistinct(final TupleExpr declineTarget, final String reason) {
		// Distinct-sink declines are recorded under their own metric family and also printed in
		// debug mode.
		LmdbNativeAttemptMetrics.recordDecline(declineTarget, "irKernelDistinct", reason);
		declineQuiet(reason);
	}

	/**
	 * Finalizes a lowered plan as a DISTINCT sink: multiplicity probe-closes become plain closes, and the Emit
	 * closes distinct over the sink's key columns, with the columns the pipeline enumerates in sorted order
	 * leading. Shapes carrying residual filters, plan producers, left-join arms, unions or path expansions
	 * decline.
	 */
	private static Lowered sinkDistinct(
			Lowered lowered,
			Builder builder,
			int[] distinctSlots,
			final TupleExpr declineTarget) {
		// The input is a finished row kernel; it is rewritten into a distinct one without
		// mutation, since every change goes into copies of the pipeline and of the adjacency
		// array.
		LmdbNativeKernelBindings bindings = lowered.bindings;
		if (!bindings.residualFilters.isEmpty()) {
			declineDistinct(declineTarget, "distinct-sink:residual-filter");
			return null;
		}
		if (bindings.planRequests.length > 0) {
			declineDistinct(declineTarget, "distinct-sink:plan-producer");
			return null;
		}
		// Copying the pipeline lets nodes be replaced by index without touching the original
		// kernel's list.
		List<LmdbNativeKernelIr.Node> pipeline = new ArrayList<>(lowered.kernel.pipeline);
		// Only top-level nodes are checked here; nested pipelines inside other node kinds are left
		// as lowered.
		for (LmdbNativeKernelIr.Node node : pipeline) {
			if (node instanceof LmdbNativeKernelIr.LeftProbe
					|| node instanceof LmdbNativeKernelIr.LeftGroup
					|| node instanceof LmdbNativeKernelIr.Union
					|| node instanceof LmdbNativeKernelIr.PathExpand) {
				// Left-join arms, union branches and path expansions are not sunk into a distinct Emit.
				declineDistinct(declineTarget, "distinct-sink:node:" + node.getClass().getSimpleName());
				return null;
			}
		}
		// Under a distinct emit the number of matching edges for a closing probe does not change
		// the output, so the multiplicity flag is cleared in a rebuilt copy of each such node.
		for (int i = 0; i < pipeline.size(); i++) {
			if (pipeline.get(i) instanceof LmdbNativeKernelIr.ProbeClose) {
				LmdbNativeKernelIr.ProbeClose close = (LmdbNativeKernelIr.ProbeClose) pipeline.get(i);
				if (close.multiplicity) {
					pipeline.set(
							i,
							close.dynamic
									? new LmdbNativeKernelIr.ProbeClose(
											close.adjacency,
											close.bySubject,
											close.predicate,
											close.key,
											close.target,
											false,
											close.seek)
									: new LmdbNativeKernelIr.ProbeClose(
											close.adjacency,
											close.key,
											close.target,
											false,
											close.seek));
				}
			}
		}
		// emittedSlots lists the engine slot of each Emit column in emit order, so a hit at index
		// col selects Emit.cols[col]. The LinkedHashSet drops a repeated column while keeping
		// first-seen order.
		int[] emittedSlots = bindings.columnEngineSlots;
		LinkedHashSet<Integer> keyCols = new LinkedHashSet<>();
		for (int slot : distinctSlots) {
			int col = -1;
			for (int i = 0; i < emittedSlots.length; i++) {
				if (emittedSlots[i] == slot) {
					col = i;
					break;
				}
			}
			if (col >= 0) {
				keyCols.add(((LmdbNativeKernelIr.Emit) lowered.kernel.terminal).cols[col]);
				continue;
			}
			// A key slot without an emitted column must already be bound on entry.
			if (slot < 0 || slot >= 64 || (builder.entryMask >>> slot & 1L) == 0L) {
				declineDistinct(declineTarget, "distinct-sink:unproduced-key[slot=" + slot + "]");
				return null;
			}
		}
		if (keyCols.isEmpty()) {
			declineDistinct(declineTarget, "distinct-sink:no-key-columns");
			return null;
		}
		// Dead-value demotion: an adjacency key enumeration whose value column is neither a distinct key nor
		// read later in the pipeline only needs its keys, so its value (and context) columns are dropped.
		LmdbNativeKernelBindings.AdjacencyRequest[] adjacencyRequests = bindings.adjacencies;
		// Example: an EnumerateAdjKeys binding key column 0 and value column 1, where only column
		// 0 is a distinct key and no later node reads column 1, is rewritten with its value and
		// context columns set to -1.
		if (distinctDeadValueDemotionEnabled()) {
			for (int i = 0; i < pipeline.size(); i++) {
				if (!(pipeline.get(i) instanceof LmdbNativeKernelIr.EnumerateAdjKeys)) {
					continue;
				}
				LmdbNativeKernelIr.EnumerateAdjKeys keys = (LmdbNativeKernelIr.EnumerateAdjKeys) pipeline.get(i);
				// Skipped when there is no value column, when a context is matched, projected or
				// excluded, when the value column is itself a distinct key, or when any later node
				// reads it.
				if (keys.valueCol < 0
						|| keys.ctxActive()
						|| keyCols.contains(keys.valueCol)
						|| LmdbNativeKernelIr.Kernel.pipelineTouchesColumn(pipeline, i, keys.valueCol)) {
					continue;
				}
				if (keys.wildcard) {
					pipeline.set(
							i,
							new LmdbNativeKernelIr.EnumerateAdjKeys(
									keys.adjacency,
									keys.bySubject,
									keys.runtimePredicate,
									keys.keyCol,
									-1,
									-1,
									null,
									false,
									keys.sipDriven,
									keys.sipConsumer));
				} else {
					pipeline.set(
							i,
							new LmdbNativeKernelIr.EnumerateAdjKeys(
									keys.adjacency,
									keys.keyCol,
									-1,
									-1,
									null,
									false,
									keys.sipDriven,
									keys.sipConsumer));
					// Cloned on first write only, so the input bindings keep their own adjacency
					// array untouched.
					if (adjacencyRequests == bindings.adjacencies) {
						adjacencyRequests = adjacencyRequests.clone();
					}
					// The demoted adjacency now only enumerates keys that have at least one value.
					adjacencyRequests[keys.adjacency] = adjacencyRequests[keys.adjacency].withNonEmptyKeys();
				}
			}
		}
		// The distinct key columns form a projection demand; wildcard enumerations whose payload
		// is neither a key nor read later are downgraded to a cheaper demand.
		int[] demandColumns = keyCols.stream().mapToInt(Integer::intValue).toArray();
		specializeWildcardDemands(pipeline, LmdbWildcardPhysicalDemand.projection(true, demandColumns, new int[0]));
		// Key columns that the pipeline enumerates in sorted order, as an unbroken chain from the start,
		// lead the Emit as its ordered prefix; the remaining key columns follow.
		List<Integer> aligned = new ArrayList<>();
		// chain stays true while each placed column is both a key and from a sorted source; once
		// false it is never set back to true except by a unique key column already on the chain.
		boolean chain = true;
		for (LmdbNativeKernelIr.Node node : pipeline) {
			final int[] loopCols;
			final boolean[] uniqueCols;
			final boolean sorted;
			// An adjacency key enumeration yields unique keys in order, each followed by its
			// values and optional context, so only the key column can keep the chain going past
			// it.
			if (node instanceof LmdbNativeKernelIr.EnumerateAdjKeys keys) {
				if (keys.ctxCol >= 0) {
					loopCols = new int[] {keys.keyCol, keys.valueCol, keys.ctxCol};
					uniqueCols = new boolean[] {true, false, false};
				} else if (keys.valueCol >= 0) {
					loopCols = new int[] {keys.keyCol, keys.valueCol};
					uniqueCols = new boolean[] {true, false};
				} else {
					loopCols = new int[] {keys.keyCol};
					uniqueCols = new boolean[] {true};
				}
				sorted = true;
			} else if (node instanceof LmdbNativeKernelIr.Probe probe) {
				// A probe's value column is sorted within one key but repeats across keys, so it
				// may join the chain once and then ends it.
				if (probe.ctxCol >= 0) {
					loopCols = new int[] {probe.valueCol, probe.ctxCol};
					uniqueCols = new boolean[] {false, false};
				} else {
					loopCols = new int[] {probe.valueCol};
					uniqueCols = new boolean[] {false};
				}
				sorted = true;
			} else if (node instanceof LmdbNativeKernelIr.EnumerateDomain domain) {
				// A domain only continues the chain when its keys are sorted and its column is ordered.
				loopCols = new int[] {domain.col};
				uniqueCols = new boolean[] {false};
				sorted = domain.sortedKeys
						&& domain.col < builder.columnOrderedDomains.size()
						&& builder.columnOrderedDomains.get(domain.col) >= 0;
			} else if (node instanceof LmdbNativeKernelIr.ScanQuad
					|| node instanceof LmdbNativeKernelIr.PlanRows
					|| node instanceof LmdbNativeKernelIr.Intersect
					|| node instanceof LmdbNativeKernelIr.EnumerateTerms
					|| node instanceof LmdbNativeKernelIr.SipDomainProbe
					|| node instanceof LmdbNativeKernelIr.SipKeyProbe
					|| node instanceof LmdbNativeKernelIr.SipDomainWildcard
					|| node instanceof LmdbNativeKernelIr.SipKeyWildcard
					|| node instanceof LmdbNativeKernelIr.EnumeratePredicates
					|| node instanceof LmdbNativeKernelIr.EnumerateWildcard) {
				// These sources end the sorted chain.
				chain = false;
				continue;
			} else {
				// Other nodes neither place columns nor break the chain.
				continue;
			}
			// Example: keyCols {0,1} and an EnumerateAdjKeys with key 0 and value 1: column 0 is
			// added and, being unique, keeps the chain; column 1 is added and ends it, so aligned
			// is [0,1]. With keyCols {1}, column 0 is not a key, the chain ends at once and
			// aligned stays empty.
			for (int i = 0; i < loopCols.length; i++) {
				if (chain && sorted && keyCols.contains(loopCols[i])) {
					aligned.add(loopCols[i]);
					// A non-unique column ends the chain: later columns are not sorted across its values.
					chain = uniqueCols[i];
				} else {
					chain = false;
				}
			}
		}
		// Emit columns are the aligned prefix followed by the remaining key columns in their
		// first-seen order; aligned holds only columns taken from keyCols.
		int[] emitCols = new int[keyCols.size()];
		int out = 0;
		for (int col : aligned) {
			emitCols[out++] = col;
		}
		for (int col : keyCols) {
			if (!aligned.contains(col)) {
				emitCols[out++] = col;
			}
		}
		// The distinct Emit is given aligned.size() as the length of its sorted leading prefix and
		// no output modifiers.
		LmdbNativeKernelIr.Kernel kernel = new LmdbNativeKernelIr.Kernel(
				lowered.kernel.columnCount,
				pipeline,
				new LmdbNativeKernelIr.Emit(
						emitCols,
						true,
						aligned.size(),
						LmdbNativeKernelIr.OutputMods.none()));
		// kernelColumnEngineSlots is indexed by column number, scratch columns included, so each
		// Emit column maps straight to its engine slot.
		int[] sunkSlots = new int[emitCols.length];
		for (int i = 0; i < emitCols.length; i++) {
			sunkSlots[i] = bindings.kernelColumnEngineSlots[emitCols[i]];
		}
		LmdbNativeKernelBindings sunk =
				bindings.withAdjacenciesAndColumns(adjacencyRequests, sunkSlots, bindings.hooksRequired);
		// hooksRequired is carried over from the input bindings along with the possibly demoted
		// adjacency array.
		return new Lowered(kernel, sunk, lowered.planBridgeReason);
	}

	private static void specializeWildcardDemands(
			List<LmdbNativeKernelIr.Node> pipeline,
			LmdbWildcardPhysicalDemand physicalDemand) {
		// Ordered demands and the EXPANDED duplicate policy keep every enumeration at full
		// payload, so nothing is rewritten.
		if (physicalDemand.ordered()
				|| physicalDemand.duplicatePolicy == LmdbWildcardPhysicalDemand.DuplicatePolicy.EXPANDED) {
			return;
		}
		for (int i = 0; i < pipeline.size(); i++) {
			LmdbNativeKernelIr.Node node = pipeline.get(i);
			// Nested regions are rewritten recursively and their container node rebuilt around the
			// rewritten copy; the caller's list is updated in place.
			if (node instanceof LmdbNativeKernelIr.Exists exists) {
				ArrayList<LmdbNativeKernelIr.Node> nested = new ArrayList<>(exists.pipeline);
				specializeWildcardDemands(nested, physicalDemand);
				pipeline.set(i, new LmdbNativeKernelIr.Exists(exists.negated, nested));
				continue;
			}
			if (node instanceof LmdbNativeKernelIr.LeftGroup group) {
				ArrayList<LmdbNativeKernelIr.Node> nested = new ArrayList<>(group.arm);
				specializeWildcardDemands(nested, physicalDemand);
				pipeline.set(i, group.withArm(nested));
				continue;
			}
			if (node instanceof LmdbNativeKernelIr.LexicalFrameLeftJoin lexical) {
				ArrayList<LmdbNativeKernelIr.Node> left = new ArrayList<>(lexical.left);
				ArrayList<LmdbNativeKernelIr.Node> right = new ArrayList<>(lexical.right);
				specializeWildcardDemands(left, physicalDemand);
				specializeWildcardDemands(right, physicalDemand);
				pipeline.set(
						i,
						new LmdbNativeKernelIr.LexicalFrameLeftJoin(left, right, lexical.problemCols));
				continue;
			}
			if (node instanceof LmdbNativeKernelIr.Union union) {
				ArrayList<List<LmdbNativeKernelIr.Node>> branches =
						new ArrayList<>(union.branches.size());
				for (List<LmdbNativeKernelIr.Node> branch : union.branches) {
					ArrayList<LmdbNativeKernelIr.Node> nested = new ArrayList<>(branch);
					specializeWildcardDemands(nested, physicalDemand);
					branches.add(nested);
				}
				pipeline.set(i, new LmdbNativeKernelIr.Union(branches));
				continue;
			}
			if (node instanceof LmdbNativeKernelIr.EnumeratePredicates enumerate
					&& enumerate.wildcard
					&& enumerate.demand == LmdbWildcardPhysicalDemand.Demand.PAYLOAD) {
				// The payload counts as live when the value or context column is in the demand's
				// live mask or is read by any node after position i.
				boolean payloadLive = columnLive(physicalDemand, enumerate.valueCol)
						|| columnLive(physicalDemand, enumerate.ctxCol)
						|| enumerate.valueCol >= 0
								&& LmdbNativeKernelIr.Kernel.pipelineTouchesColumn(pipeline, i, enumerate.valueCol)
						|| enumerate.ctxCol >= 0
								&& LmdbNativeKernelIr.Kernel.pipelineTouchesColumn(pipeline, i, enumerate.ctxCol);
				if (!payloadLive) {
					// With a dead payload the weakest sufficient demand is chosen: weighted
					// duplicates keep pair multiplicity, distinct duplicates keep the predicate
					// only when its column is live, and every other policy needs just the node.
					LmdbWildcardPhysicalDemand.Demand demand = switch (physicalDemand.duplicatePolicy) {
						case WEIGHTED -> LmdbWildcardPhysicalDemand.Demand.PAIR_MULTIPLICITY;
						case DISTINCT -> columnLive(physicalDemand, enumerate.predicateCol)
								? LmdbWildcardPhysicalDemand.Demand.PREDICATE_ANY
								: LmdbWildcardPhysicalDemand.Demand.NODE_ANY;
						default -> LmdbWildcardPhysicalDemand.Demand.NODE_ANY;
					};
					pipeline.set(i, enumerate.withDemand(demand));
				}
			} else if (node instanceof LmdbNativeKernelIr.EnumerateWildcard enumerate
					&& enumerate.demand == LmdbWildcardPhysicalDemand.Demand.PAYLOAD) {
				boolean payloadLive = columnLive(physicalDemand, enumerate.valueCol)
						|| columnLive(physicalDemand, enumerate.ctxCol)
						|| LmdbNativeKernelIr.Kernel.pipelineTouchesColumn(pipeline, i, enumerate.valueCol)
						|| enumerate.ctxCol >= 0
								&& LmdbNativeKernelIr.Kernel.pipelineTouchesColumn(pipeline, i, enumerate.ctxCol);
				if (!payloadLive) {
					boolean keyLive = columnLive(physicalDemand, enumerate.keyCol);
					boolean predicateLive = columnLive(physicalDemand, enumerate.predicateCol);
					// Example: distinct policy with the key column dead and the predicate column
					// live gives PREDICATE_ANY; both dead gives NODE_ANY; a live key gives
					// PAIR_PRESENCE whatever the predicate.
					LmdbWildcardPhysicalDemand.Demand demand =
							physicalDemand.duplicatePolicy == LmdbWildcardPhysicalDemand.DuplicatePolicy.WEIGHTED
									? LmdbWildcardPhysicalDemand.Demand.PAIR_MULTIPLICITY
									: predicateLive && !keyLive
											? LmdbWildcardPhysicalDemand.Demand.PREDICATE_ANY
											: !keyLive && !predicateLive
													? LmdbWildcardPhysicalDemand.Demand.NODE_ANY
													: LmdbWildcardPhysicalDemand.Demand.PAIR_PRESENCE;
					pipeline.set(i, enumerate.withDemand(demand));
				}
			}
		}
	}

	private static boolean columnLive(LmdbWildcardPhysicalDemand demand, int column) {
		// Columns outside 0..63 have no bit in the live mask and so always count as dead.
		return column >= 0 && column < 64 && (demand.liveMask >>> column & 1L) != 0L;
	}

	private static LmdbWildcardPhysicalDemand aggregateWildcardDemand(
			int[] groupCols,
			LmdbNativeKernelIr.AggregateOutput[] outputs) {
		// Every group column is live, and so is the input column of each kind-1 output; kind-0
		// outputs add no column. A null result makes buildAggregate skip demand specialization
		// altogether.
		long liveMask = 0L;
		for (int groupCol : groupCols) {
			liveMask |= 1L << groupCol;
		}
		for (LmdbNativeKernelIr.AggregateOutput output : outputs) {
			if (output.kind != 0 && output.kind != 1) {
				// Only output kinds 0 and 1 get a weighted demand.
				return null;
			}
			if (output.kind == 1) {
				liveMask |= 1L << output.col;
			}
		}
		return LmdbWildcardPhysicalDemand.weighted(liveMask);
	}

	/**
	 * Lowers a GROUP BY aggregate over {@code arg} into a native kernel, or returns {@code null} when it
	 * declines. In the overloads that take it, {@code having} may be {@code null}.
	 */
	static Lowered lowerAggregate(
			SlotPlan arg,
			RowState row,
			int[] groupSlots,
			AggregateSpec[] aggregates,
			final TupleExpr declineTarget) {
		// Overload chain: this form uses preferScans=false; the others add HAVING, scan flags,
		// strict comparison and fixed-context permission in turn, and all end in
		// lowerAggregateInternal.
		return lowerAggregate(arg, row, groupSlots, aggregates, declineTarget, false);
	}

	static Lowered lowerAggregate(
			SlotPlan arg,
			RowState row,
			int[] groupSlots,
			AggregateSpec[] aggregates,
			final TupleExpr declineTarget,
			boolean preferScans) {
		return lowerAggregate(arg, row, groupSlots, aggregates, null, declineTarget, preferScans);
	}

	static Lowered lowerAggregate(
			SlotPlan arg,
			RowState row,
			int[] groupSlots,
			AggregateSpec[] aggregates,
			LmdbNativeKernelIr.Having having,
			final TupleExpr declineTarget,
			boolean preferScans,
			boolean strictCompare) {
		return lowerAggregate(
				arg,
				row,
				groupSlots,
				aggregates,
				having,
				declineTarget,
				preferScans,
				false,
				strictCompare);
	}

	static Lowered lowerAggregate(
			SlotPlan arg,
			RowState row,
			int[] groupSlots,
			AggregateSpec[] aggregates,
			LmdbNativeKernelIr.Having having,
			final TupleExpr declineTarget,
			boolean preferScans,
			boolean scanVariablePredicates,
			boolean strictCompare) {
		return lowerAggregate(
				arg,
				row,
				groupSlots,
				aggregates,
				having,
				declineTarget,
				preferScans,
				scanVariablePredicates,
				strictCompare,
				false);
	}

	static Lowered lowerAggregate(
			SlotPlan arg,
			RowState row,
			int[] groupSlots,
			AggregateSpec[] aggregates,
			LmdbNativeKernelIr.Having having,
			final TupleExpr declineTarget,
			boolean preferScans,
			boolean scanVariablePredicates,
			boolean strictCompare,
			boolean allowFixedContexts) {
		Lowered lowered = lowerAggregateInternal(
				arg,
				row,
				groupSlots,
				aggregates,
				having,
				declineTarget,
				preferScans,
				scanVariablePredicates,
				allowFixedContexts);
		// Strict comparison is applied to whichever lowering succeeded, including the fast paths
		// and plan-producer fallbacks.
		return lowered == null ? null : lowered.withStrictOrderCompare(strictCompare);
	}

	static Lowered lowerAggregate(
			SlotPlan arg,
			RowState row,
			int[] groupSlots,
			AggregateSpec[] aggregates,
			LmdbNativeKernelIr.Having having,
			final TupleExpr declineTarget,
			boolean preferScans) {
		// This overload bypasses withStrictOrderCompare, so its result keeps strictOrderCompare
		// false; it also disallows variable-predicate scans and fixed contexts.
		return lowerAggregateInternal(
				arg,
				row,
				groupSlots,
				aggregates,
				having,
				declineTarget,
				preferScans,
				false,
				false);
	}

	private static Lowered lowerAggregateInternal(
			SlotPlan arg,
			RowState row,
			int[] groupSlots,
			AggregateSpec[] aggregates,
			LmdbNativeKernelIr.Having having,
			final TupleExpr declineTarget,
			boolean preferScans,
			boolean scanVariablePredicates,
			boolean allowFixedContexts) {
		if (SlotPlan.requiresPhysicalCells(arg)) {
			// Typed physical cells send the whole aggregate through a result-transfer plan feeding
			// a PlanRows producer; the mask collects group slots, row inputs and aggregate input
			// slots so the transfer carries every value the aggregate reads.
			long required = 0L;
			for (int slot : groupSlots) {
				if (slot >= 0) {
					required |= 1L << slot;
				}
			}
			for (AggregateSpec aggregate : aggregates) {
				// Only full-value results can be produced here; any other demand declines before
				// the transfer plan is built.
				if (aggregate.resultDemand != NativeAggregateResultDemand.FULL_VALUE) {
					decline(declineTarget, "agg:typed-native-result-boundary");
					return null;
				}
				required |=
						aggregate.rowInputMask(SlotPlan.assuredMask(arg) | row.boundMask());
				if (aggregate.slot >= 0) {
					required |= 1L << aggregate.slot;
				}
			}
			NativeLogicalResultTransferPlan transfer =
					NativeLogicalResultTransferPlan.close(arg, row, required);
			if (transfer == null) {
				decline(declineTarget, "agg:typed-native-result-boundary");
				return null;
			}
			return lowerAggregateWithPlanProducer(transfer, row, groupSlots, aggregates, having);
		}
		// Strategies below are tried in a fixed order and the first that yields a kernel wins:
		// type matrix, node-domain intersection, weighted computed count, shared-factor
		// projections, then the general Builder path.
		for (AggregateSpec aggregate : aggregates) {
			if (aggregate.resultDemand != NativeAggregateResultDemand.FULL_VALUE) {
				decline(declineTarget, "agg:typed-native-result-boundary");
				return null;
			}
		}
		Lowered typeMatrix = lowerTypeMatrixAggregate(arg, groupSlots, aggregates, having);
		if (typeMatrix != null) {
			return typeMatrix;
		}
		Lowered nodeDomainIntersection =
				lowerNodeDomainIntersectionAggregate(arg, row, groupSlots, aggregates, having);
		if (nodeDomainIntersection != null) {
			return nodeDomainIntersection;
		}
		// The weighted-count and projection shortcuts run only when neither scans nor
		// variable-predicate scans are requested, and their results carry a bridge reason.
		if (!preferScans
				&& !scanVariablePredicates
				&& preferWeightedComputedCount(arg, row, groupSlots, aggregates)) {
			Lowered weighted =
					lowerAggregateWithPlanProducer(arg, row, groupSlots, aggregates, having);
			if (weighted != null) {
				return new Lowered(
						weighted.kernel,
						weighted.bindings,
						"agg:weighted-computed-wildcard");
			}
		}
		if (!preferScans
				&& !scanVariablePredicates
				&& arg instanceof MultiJoinPlan multi
				&& LmdbNativePackedFtree.projectionAggregateCandidate(
						multi,
						row,
						groupSlots,
						aggregates)) {
			Lowered projected =
					lowerAggregateWithPlanProducer(arg, row, groupSlots, aggregates, having);
			if (projected != null
					&& (projected.kernel.aggregateProjections != null
							|| LmdbNativeKernelIr.weightedPlanCount(projected.kernel))) {
				// Only kept when the plan producer yields aggregate projections or a weighted count.
				return new Lowered(
						projected.kernel,
						projected.bindings,
						"agg:shared-factor-projections");
			}
		}
		List<MaskedFilter> filters = new ArrayList<>();
		SlotPlan core = arg;
		// Only replay-safe inputs have their top filters peeled; the peeled filters are lowered
		// strictly once the core is in place.
		while (SlotPlan.encounterOrderReplaySafe(arg) && core instanceof FilterPlan) {
			FilterPlan filterPlan = (FilterPlan) core;
			filters.add(new MaskedFilter(filterPlan.filter, filterPlan.filterMask));
			core = filterPlan.arg;
		}
		Builder builder = new Builder(row, "agg:");
		// Slots the input plan guarantees plus slots bound on entry; a COUNT over one of these can
		// count rows instead of reading a possibly unbound column.
		builder.aggregateInputAssuredMask = SlotPlan.assuredMask(arg) | row.boundMask();
		builder.preferScans = preferScans;
		builder.scanVariablePredicates = scanVariablePredicates;
		builder.allowFixedContexts = allowFixedContexts;
		// An EmptyPlan core still needs a column for every group and aggregate slot, which
		// lowerEmptyAggregate supplies over an empty domain.
		if (core instanceof EmptyPlan) {
			builder.lowerEmptyAggregate(groupSlots, aggregates);
		} else {
			if (!builder.lowerJoinOperand(core, filters, row)) {
				return aggregateDeclineOrBridge(
						arg,
						row,
						groupSlots,
						aggregates,
						having,
						declineTarget,
						builder.reason);
			}
			if (builder.joinOperands == 0) {
				return aggregateDeclineOrBridge(
						arg,
						row,
						groupSlots,
						aggregates,
						having,
						declineTarget,
						"agg:no-children");
			}
			for (MaskedFilter masked : filters) {
				// Aggregates consume every row inside the kernel, so filters use the strict
				// lowering, which fails instead of leaving a residual to run after emit.
				if (!builder.lowerFilterStrict(masked)) {
					return aggregateDeclineOrBridge(
							arg,
							row,
							groupSlots,
							aggregates,
							having,
							declineTarget,
							builder.reason);
				}
			}
		}
		// distinctExpected sizes the kernel's distinct-tracking hint: 16 when grouped, otherwise a
		// row estimate clamped to 16..16384.
		Lowered lowered = builder.buildAggregate(
				groupSlots,
				aggregates,
				having,
				distinctExpected(arg, row, groupSlots.length > 0));
		if (lowered == null) {
			return aggregateDeclineOrBridge(
					arg,
					row,
					groupSlots,
					aggregates,
					having,
					declineTarget,
					builder.reason);
		}
		// When bind hooks were emitted and any aggregate reads row inputs that are not assured,
		// the native result is discarded and the aggregate is rebuilt over a PlanRows producer.
		if (!builder.bindHooks.isEmpty()) {
			for (AggregateSpec aggregate : aggregates) {
				if (aggregate.rowInputMask(builder.aggregateInputAssuredMask) != 0L) {
					return lowerAggregateWithPlanProducer(
							arg,
							row,
							groupSlots,
							aggregates,
							having);
				}
			}
		}
		return lowered;
	}

	static boolean preferWeightedComputedCount(
			SlotPlan arg,
			RowState row,
			int[] groupSlots,
			AggregateSpec[] aggregates) {
		// Each early exit leaves the decision to the other strategies: encounter order required,
		// no groups or aggregates, factor rows disabled, or the weightedComputedGroups property
		// set to "false".
		if (row.encounterOrderRequired
				|| groupSlots.length == 0
				|| aggregates.length == 0
				|| !LmdbNativeFactorRows.enabled()
				|| "false"
						.equals(
								System.getProperty(
										"rdf4j.lmdb.janinoCodegen.weightedComputedGroups",
										"true"))) {
			return false;
		}
		if (!LmdbWildcardPredicateBatch.weightedProjectionCandidate(arg)
				|| !NativeGroupIteration.containsComputedValueCopy(arg)) {
			return false;
		}
		// Every aggregate must be a plain COUNT; one DISTINCT count or any other kind rules the
		// shortcut out.
		for (AggregateSpec aggregate : aggregates) {
			if (aggregate.kind != AggKind.COUNT || aggregate.distinct) {
				return false;
			}
		}
		return true;
	}

	private static Lowered lowerTypeMatrixAggregate(SlotPlan arg, int[] groupSlots, AggregateSpec[] aggregates,
			LmdbNativeKernelIr.Having having) {
		// HAVING thresholds are not modelled by the type-matrix terminal, so their presence rules
		// this path out.
		if (having != null) {
			return null;
		}
		// tryCreate decides whether the shape fits; null means it does not and the next strategy
		// is tried.
		LmdbTypeMatrixPlan plan = LmdbTypeMatrixPlan.tryCreate(arg, groupSlots, aggregates);
		if (plan == null) {
			return null;
		}
		// The type-matrix kernel has no columns and no pipeline; its terminal computes all outputs
		// from the request registered below, each encoded as a long count.
		LmdbNativeKernelIr.TypeMatrixAggregate terminal = new LmdbNativeKernelIr.TypeMatrixAggregate(0,
				plan.linkage(), plan.subjectTypeKeyPosition, aggregates.length);
		LmdbNativeKernelIr.Kernel kernel = new LmdbNativeKernelIr.Kernel(0, List.of(), terminal);
		LmdbNativeKernelBindings.AggOut[] outputs = new LmdbNativeKernelBindings.AggOut[aggregates.length];
		for (int i = 0; i < aggregates.length; i++) {
			outputs[i] = new LmdbNativeKernelBindings.AggOut(aggregates[i], LmdbNativeKernelBindings.ENC_LONG_COUNT);
		}
		LmdbNativeKernelBindings.KernelGroupLayout layout = new LmdbNativeKernelBindings.KernelGroupLayout(
				groupSlots.clone(), outputs);
		// Every other request table is empty, and there are no output slots since the terminal
		// writes only aggregate values.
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
	 * Predicate form of lowerTypeMatrixAggregate for callers that only need to know whether the
	 * path applies.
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
		if (groupSlots.length != 0 || aggregates.length != 1 || having != null) {
			return null;
		}
		AggregateSpec aggregate = aggregates[0];
		// Requires a single COUNT(DISTINCT ?x) with no groups or HAVING, ?x unbound in the row (id
		// -1), and a filter directly over one pattern.
		if (aggregate.kind != AggKind.COUNT || !aggregate.distinct || aggregate.slot < 0
				|| row.slots[aggregate.slot] != -1L || !(arg instanceof FilterPlan filterPlan)
				|| !(filterPlan.arg instanceof PatternPlan outer)) {
			return null;
		}
		// The condition is inspected through the lease, unwrapping one recording layer if present.
		NativeBooleanFilter condition = NativeFilterLease.inspect(filterPlan.filter);
		if (condition instanceof RecordingNativeBooleanFilter recording) {
			condition = NativeFilterLease.inspect(recording.delegate);
		}
		if (!(condition instanceof StatementPatternExistsFilter exists)) {
			return null;
		}
		// The exists pattern must vary only in ?x, and both patterns must be free of ranges, fixed
		// contexts, named scopes, bound contexts and constant positions.
		if (exists.varyingSlots.length != 1 || exists.varyingSlots[0] != aggregate.slot
				|| !unrestrictedNodeDomain(outer) || !unrestrictedNodeDomain(exists)) {
			return null;
		}
		// quadPositionOfSlot and nodeDomainField report 0 for subject and 2 for object; a
		// predicate or context position ends the attempt.
		int outerField = outer.quadPositionOfSlot(aggregate.slot);
		int existsField = nodeDomainField(exists, aggregate.slot);
		if (!subjectOrObject(outerField) || !subjectOrObject(existsField)) {
			return null;
		}
		// One producer fills column 0 and the terminal counts its rows, so the count equals the
		// size of the intersected node domain.
		LmdbNativeKernelIr.EnumerateNodeDomainIntersection producer = new LmdbNativeKernelIr.EnumerateNodeDomainIntersection(
				0, 0);
		LmdbNativeKernelIr.Aggregate terminal = new LmdbNativeKernelIr.Aggregate(new int[0],
				new LmdbNativeKernelIr.AggregateOutput[] { LmdbNativeKernelIr.AggregateOutput.countStar() }, null,
				LmdbNativeKernelIr.OutputMods.none());
		LmdbNativeKernelIr.Kernel kernel = new LmdbNativeKernelIr.Kernel(1, List.of(producer), terminal);
		LmdbNativeKernelBindings.KernelGroupLayout layout = new LmdbNativeKernelBindings.KernelGroupLayout(new int[0],
				new LmdbNativeKernelBindings.AggOut[] { new LmdbNativeKernelBindings.AggOut(aggregate, LmdbNativeKernelBindings.ENC_LONG_COUNT) });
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
		// Runs the full lowering and discards the result, so request objects are built just to
		// answer yes or no.
		return lowerNodeDomainIntersectionAggregate(arg, row, groupSlots, aggregates, having) != null;
	}

	private static boolean unrestrictedNodeDomain(PatternPlan pattern) {
		// A node domain is unrestricted when nothing narrows the matched statements: no key range,
		// no fixed or named contexts, no repeated slot, a free context and no constant among
		// subject, predicate and object.
		return pattern.range == null && !pattern.contexts.isFixed() && !pattern.namedContextScope
				&& !pattern.hasRepeatedSlot() && unboundContext(pattern.c)
				&& allVariable(pattern.s, pattern.p, pattern.o);
	}

	private static boolean unrestrictedNodeDomain(StatementPatternExistsFilter pattern) {
		return !pattern.contexts.isFixed() && !pattern.namedContextScope && unboundContext(pattern.c)
				&& allVariable(pattern.s, pattern.p, pattern.o);
	}

	private static boolean unboundContext(Term term) {
		// A free context position: neither a constant nor a slot.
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
		// The subject wins when the slot appears in both positions; the predicate position is
		// never reported.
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
		// Null when there is no condition or HAVING sinking is disabled.
		if (condition == null || !havingSinkEnabled()) {
			return null;
		}
		if (condition instanceof And) {
			// A conjunction sinks at most one threshold: the first recognisable one, searching the
			// left operand before the right.
			LmdbNativeKernelIr.Having left = recognizeHaving(((And) condition).getLeftArg(), aggregates);
			return left != null ? left : recognizeHaving(((And) condition).getRightArg(), aggregates);
		}
		if (!(condition instanceof Compare compare)) {
			return null;
		}
		Compare.CompareOp op = compare.getOperator();
		String name = aggregateVariableName(compare.getLeftArg());
		Long threshold = exactIntegerConstant(compare.getRightArg());
		// When the variable is not on the left, the operands are swapped and the operator
		// mirrored. Example: 10 < ?c reads name c and threshold 10, with LT mirrored to GT, i.e.
		// ?c > 10.
		if (name == null || threshold == null) {
			name = aggregateVariableName(compare.getRightArg());
			threshold = exactIntegerConstant(compare.getLeftArg());
			op = reverseCompare(op);
		}
		if (name == null || threshold == null) {
			return null;
		}
		for (int i = 0; i < aggregates.length; i++) {
			// The variable must name an aggregate output; the first aggregate with that name
			// supplies the output index.
			if (name.equals(aggregates[i].name)) {
				return new LmdbNativeKernelIr.Having(i, irCompareOp(op), threshold);
			}
		}
		return null;
	}

	private static String aggregateVariableName(ValueExpr expr) {
		return expr instanceof Var && !((Var) expr).hasValue() ? ((Var) expr).getName() : null;
	}

	private static Long exactIntegerConstant(ValueExpr expr) {
		// Only literals whose core datatype is an XSD integer type qualify; decimals and doubles
		// are refused even when their value is integral.
		if (!(expr instanceof ValueConstant) || !(((ValueConstant) expr).getValue() instanceof Literal)) {
			return null;
		}
		Literal literal = (Literal) ((ValueConstant) expr).getValue();
		// asXSDDatatypeOrNull yields null for non-XSD datatypes, which are refused.
		CoreDatatype.XSD datatype = literal.getCoreDatatype().asXSDDatatypeOrNull();
		if (datatype == null || !datatype.isIntegerDatatype()) {
			return null;
		}
		try {
			// longValueExact throws for values outside the long range, so such thresholds are
			// refused rather than truncated.
			return literal.integerValue().longValueExact();
		} catch (ArithmeticException | IllegalArgumentException ignored) {
			return null;
		}
	}

	private static Compare.CompareOp reverseCompare(Compare.CompareOp op) {
		// Mirrors an operator for swapped operands; EQ and NE are symmetric and returned
		// unchanged.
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

	private static int irCompareOp(Compare.CompareOp op) {
		// The default arm handles GE.
		switch (op) {
		case EQ:
			return LmdbNativeKernelIr.OP_EQ;
		case NE:
			return LmdbNativeKernelIr.OP_NE;
		case LT:
			return LmdbNativeKernelIr.OP_LT;
		case LE:
			return LmdbNativeKernelIr.OP_LE;
		case GT:
			return LmdbNativeKernelIr.OP_GT;
		default:
			return LmdbNativeKernelIr.OP_GE;
		}
	}

	private static Lowered aggregateDeclineOrBridge(SlotPlan arg, RowState row, int[] groupSlots,
			AggregateSpec[] aggregates, LmdbNativeKernelIr.Having having, TupleExpr declineTarget, String reason) {
		// Witness correlation failures and declines that mention NativeSubqueryPlan are retried
		// through a PlanRows producer even with the bridge off, and a success is returned
		// untagged, as a normal lowering.
		if (reason != null
				&& ("agg:witness-uncorrelated".equals(reason) || reason.contains("NativeSubqueryPlan"))) {
			Lowered semantic = lowerAggregateWithPlanProducer(arg, row, groupSlots, aggregates, having);
			if (semantic != null) {
				return semantic;
			}
		}
		// With the bridge on, any other reason also falls back to the producer, and the kernel
		// carries the reason so callers can tell it was bridged.
		if (planBridgeEnabled()) {
			Lowered bridged = lowerAggregateWithPlanProducer(arg, row, groupSlots, aggregates, having);
			if (bridged != null) {
				return new Lowered(bridged.kernel, bridged.bindings, reason);
			}
		}
		decline(declineTarget, reason);
		return null;
	}

	/**
	 * Lower an aggregate whose input is produced by one PlanRows producer.
	 */
	private static Lowered lowerAggregateWithPlanProducer(SlotPlan arg, RowState row, int[] groupSlots,
			AggregateSpec[] aggregates, LmdbNativeKernelIr.Having having) {
		Builder bridge = new Builder(row, "agg:");
		// The required mask lists slots the producer must materialise: group slots, row inputs,
		// and each aggregate's input slot unless it is a plain COUNT over an assured slot, which
		// counts rows. Example: COUNT(?x) with ?x assured adds nothing; COUNT(DISTINCT ?x) adds
		// ?x.
		bridge.aggregateInputAssuredMask = SlotPlan.assuredMask(arg) | row.boundMask();
		long requiredMask = 0L;
		for (int groupSlot : groupSlots) {
			if (groupSlot >= 0) {
				requiredMask |= 1L << groupSlot;
			}
		}
		for (AggregateSpec aggregate : aggregates) {
			requiredMask |= aggregate.rowInputMask(bridge.aggregateInputAssuredMask);
			if (aggregate.slot >= 0 && (aggregate.kind != AggKind.COUNT || aggregate.distinct
					|| (bridge.aggregateInputAssuredMask & (1L << aggregate.slot)) == 0L)) {
				requiredMask |= 1L << aggregate.slot;
			}
		}
		// countsOnly is true only for a non-empty list made entirely of plain, non-distinct
		// COUNTs.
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
			// Peeling stops at a filter whose mask is -1, since its read set is unknown; demanded
			// grows by each peeled filter's mask so the producer outputs what those filters read.
			while (core instanceof FilterPlan filter && filter.filterMask != -1L) {
				filters.add(filter);
				demanded |= filter.filterMask;
				core = filter.arg;
			}
			if (!filters.isEmpty()) {
				// A separate Builder keeps an abandoned factored attempt from leaving state in the
				// bridge builder.
				Builder factored = new Builder(row, "agg:");
				factored.aggregateInputAssuredMask = SlotPlan.assuredMask(core) | row.boundMask();
				factored.lowerPlanRows(core, demanded, false);
				boolean admitted = true;
				// Filters were collected outermost first, so walking backwards applies the
				// innermost first, matching evaluation order.
				for (int i = filters.size() - 1; i >= 0; i--) {
					// Every peeled filter must lower as an id filter; one refusal abandons the
					// whole factored attempt.
					if (!factored.lowerIdFilter(Builder.inspectFilter(filters.get(i).filter))) {
						admitted = false;
						break;
					}
				}
				if (admitted) {
					Lowered lowered = factored.buildAggregate(groupSlots, aggregates, having,
							distinctExpected(arg, row, groupSlots.length > 0));
					// The factored kernel is kept only when it yields a factor plan; otherwise the
					// unfactored producer below is used.
					if (lowered != null && LmdbNativeKernelIr.factorPlan(lowered.kernel) != null) {
						return lowered;
					}
				}
			}
		}
		// The unfactored fallback hands the entire input plan to one producer, passing countsOnly
		// as its factor-projection flag.
		bridge.lowerPlanRows(arg, requiredMask, countsOnly);
		return bridge.buildAggregate(groupSlots, aggregates, having,
				distinctExpected(arg, row, groupSlots.length > 0));
	}

	private static int distinctExpected(SlotPlan arg, RowState row, boolean grouped) {
		// Grouped aggregates always get the minimum hint of 16, whatever the input size.
		if (grouped) {
			return 16;
		}
		// The bound-aware estimate is preferred; when unusable the plain estimate is tried.
		// Example: 100.2 rows gives 101, one million rows is capped at 16384, and 8 rows or a
		// non-finite value gives 16.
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
		// Order matters: the core operand first, then optional arms innermost first, then filters
		// collected inside the core, then the peeled outer filters, and finally build.
		Builder builder = new Builder(row, "");
		builder.preferScans = preferScans;
		builder.scanPredicates = scanPredicates;
		builder.scanVariablePredicates = scanVariablePredicates;
		List<MaskedFilter> coreFilters = new ArrayList<>(0);
		if (!builder.lowerJoinOperand(core, coreFilters, row)) {
			return rowDeclineOrBridge(original, row, declineTarget, builder.reason);
		}
		if (builder.joinOperands == 0) {
			return rowDeclineOrBridge(original, row, declineTarget, "no-children");
		}
		for (SlotPlan arm : optionalArms) {
			// Each arm sees the columns bound by the core and by the arms lowered before it.
			if (!builder.lowerOptionalArm(arm)) {
				return rowDeclineOrBridge(original, row, declineTarget, builder.reason);
			}
		}
		// lowerFilter never fails; a filter it cannot place becomes a residual in the bindings.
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
		// Bridged results keep the decline reason on the Lowered; otherwise the decline is
		// recorded and null returned.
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
		// Thin alias kept as its own entry point; bridge and non-bridge fallbacks build identical
		// kernels and differ only in the reason passed.
		return lowerRowsWithPlanProducer(plan, row, reason);
	}

	private static Lowered lowerRowsWithPlanProducer(SlotPlan plan, RowState row, String reason) {
		// Outputs are every slot the plan produces and inputs every slot bound on entry, both
		// ascending. Example: produced mask 0b1010 over four slots gives output slots [1,3] in
		// columns [0,1]; entry operand i feeds input slot i of the request.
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
		// A single PlanRows node fills all columns and the Emit passes them through unchanged,
		// without distinct or modifiers.
		LmdbNativeKernelIr.Kernel kernel = new LmdbNativeKernelIr.Kernel(
				outputColumns.length,
				List.of(new LmdbNativeKernelIr.PlanRows(0, outputColumns, inputOperands)),
				new LmdbNativeKernelIr.Emit(outputColumns, false, LmdbNativeKernelIr.OutputMods.none()));
		// Only the entry slots, output slots and the one plan request are populated; the distinct
		// hint is 16.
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

	private static int[] slots(long mask, int slotCount) {
		// Counts set bits first to size the array exactly, then fills it in ascending slot order;
		// bits at or above slotCount or 64 are ignored.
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

	private static LmdbNativeKernelIr.LeftGroup leftGroupWithFrame(List<LmdbNativeKernelIr.Node> arm,
			BitSet inheritedColumns) {
		// Splits the arm's produced columns: those live before the arm go to the restore list, the
		// rest to the reset list. Example: arm produces {3,5} with inherited {1,3}, giving restore
		// [3] and reset [5].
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
		// Unlike declineQuiet, every decline is recorded in the attempt metrics under irKernel;
		// the debug print is extra.
		if (Boolean.getBoolean("rdf4j.lmdb.janinoCodegen.debug")) {
			System.err.println("[ir-lowering] decline: " + reason);
		}
		LmdbNativeAttemptMetrics.recordDecline(declineTarget, "irKernel", reason);
	}

	// Slot Column Depth records the depth at which each slot's column was produced. Operand Depth
	// recovers that depth so a filter, or an extension or aggregate input, is placed after the data
	// it reads. A non-column operand has no producing depth and yields -1.
	static final class Builder {
		/**
		 * Producer column of each slot, or -1 when the slot has no binding column.
		 */
		final int[] slotColumn;
		/**
		 * Marker in columnOrderedDomains for a column no ordered domain has claimed; -1 means
		 * several writes, and 0 or more is the single domain index.
		 */
		private static final int UNASSIGNED_DOMAIN = -2;
		final RowState row;
		/**
		 * Captured once from the row, so slots bound during lowering never count as entry
		 * bindings.
		 */
		final long entryMask;
		/**
		 * Engine slots whose native column is bound but must look absent to input planning.
		 */
		long hiddenSlotMask;
		final String reasonPrefix;
		boolean preferScans;
		/** Constant predicates whose patterns may be lowered as scans. */
		Set<Long> scanPredicates;
		/** Whether variable-predicate patterns may lower through a native quad scan. */
		boolean scanVariablePredicates;
		boolean allowFixedContexts;
	/**
	 * Slots known to be bound on every row produced so far; id filters rely on it for soundness,
	 * and scans, probes and enumerations add the slots they always bind.
	 */
	long assuredMask;
		/**
		 * Used only by aggregate lowering: slots assured by the input plan or bound on entry, over
		 * which COUNT can count rows.
		 */
		long aggregateInputAssuredMask;
		/**
		 * Last decline reason; starts as the prefix plus "unknown" and is overwritten by the step
		 * that fails, though some refusals return false without touching it.
		 */
		String reason;
		/** One node list per scan depth. */
		final List<List<LmdbNativeKernelIr.Node>> nodesPerDepth = new ArrayList<>();
		/** Filter nodes placed ahead of the first depth's pipeline. */
		final List<LmdbNativeKernelIr.Node> entryDepthFilters = new ArrayList<>();
		/** Filter nodes per depth, appended together with that depth's nodes. */
		final List<List<LmdbNativeKernelIr.Node>> filtersPerDepth = new ArrayList<>();
		/** Nodes appended after all depths. */
		final List<LmdbNativeKernelIr.Node> terminalCompatibility = new ArrayList<>();
		/**
		 * Lowest depth at which placeFilter may put a filter; -1 allows entry-level placement.
		 * Union branches and optional groups raise it while they lower, and opaque operators raise
		 * it for good.
		 */
		int filterDepthFloor = -1;
		/**
		 * Constant pool; constantIndex appends on every call without deduplication, so one id may
		 * occupy several indices.
		 */
		final List<Long> constants = new ArrayList<>();
		/**
		 * Entry operand index to engine slot, interned by slotOperand on first use.
		 */
		final List<Integer> entrySlotIds = new ArrayList<>();
		final List<LmdbNativeKernelBindings.DomainRequest> keyDomains = new ArrayList<>();
		final List<LmdbNativeKernelBindings.PlanRequest> planRequests = new ArrayList<>();
	/**
	 * One bit per column, not per slot: set for columns that may be unbound on some rows, such as
	 * optional-arm outputs, union columns not bound by every branch and hook outputs.
	 */
	long optionalColMask;

		private boolean slotFresh(int slot) {
			// A slot is fresh when it is in range, has no column yet and is not visible as an
			// entry binding; an entry slot hidden by hiddenSlotMask counts as fresh.
			return slot >= 0 && slot < slotColumn.length
					&& ((entryMask & ~hiddenSlotMask) >>> slot & 1L) == 0L && slotColumn[slot] < 0;
		}

		private record PhysicalPattern(PatternPlan pattern, int[] constantSlots, long[] constantIds) {
		}

		private PhysicalPattern physicalPattern(PatternPlan original) {
			// Terms flagged bindConstant are matched as plain constants in the physical pattern,
			// and their slots remembered so the constant can be bound afterwards. Example: a
			// subject that is slot 3 with bindConstant set becomes a constant subject with
			// constantSlots [3].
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
			// With no such terms the original pattern object is reused as is.
			if (count == 0) {
				return new PhysicalPattern(original, new int[0], new long[0]);
			}
			PatternPlan physical = new PatternPlan(physicalTerms[0], physicalTerms[1], physicalTerms[2],
					physicalTerms[3], original.contexts, original.namedContextScope, original.statementOrder,
					original.indexName, original.range, original.staticEstimate, original.accessProfile);
			return new PhysicalPattern(physical, Arrays.copyOf(slots, count),
					Arrays.copyOf(ids, count));
		}

	/**
	 * Engine slots pinned to a column; copies targeting these slots never reuse an earlier scalar column.
	 */
	private final Map<Integer, Integer> pinnedColumns = new HashMap<>();

		/**
		 * Maps slots to witness columns, together with the outer depth a witness correlates to and whether that
		 * correlation may be unbound.
		 */
		private static final class WitnessColumns extends HashMap<Integer, Integer> {
		private static final long serialVersionUID = 1L;
			/** The outer pipeline's depth index, or -1 for none. */
			int outerDepth = -1;
			/** Whether the outer correlation binding may be unbound. */
			boolean nullableOuterCorrelation;

		WitnessColumns() {
		}

		WitnessColumns(WitnessColumns source) {
			// Copies the slot map and both flags so a branch can add witness columns without
			// affecting its parent until merged explicitly.
			super(source);
			outerDepth = source.outerDepth;
			nullableOuterCorrelation = source.nullableOuterCorrelation;
		}
		}

	private boolean appendPhysicalBindings(PhysicalPattern physical, boolean assured) {
		// Each bound constant gets a column, an alias from any other operand, a compatibility
		// filter against the constant, and finally the constant itself aliased into the column.
		for (int i = 0; i < physical.constantSlots.length; i++) {
			int slot = physical.constantSlots[i];
			if (slot < 0 || slot >= slotColumn.length) {
				reason = reasonPrefix + "constant-slot-range";
				return false;
			}
			LmdbNativeKernelIr.Operand existing = slotOperand(slot);
			int column = slotColumn[slot];
			if (column < 0) {
				column = newColumn(slot);
			}
			// Operand kind 2 is a column; an entry or constant operand, or a different column, is
			// first copied into the slot's column so the compatibility filter sees the earlier
			// value.
			if (existing != null && (existing.kind != 2 || existing.index != column)) {
				currentDepthNodes().add(new LmdbNativeKernelIr.BindAlias(existing, column));
			}
			int constant = constantIndex(physical.constantIds[i]);
			currentDepthNodes().add(new LmdbNativeKernelIr.FilterEntryCompatible(
					LmdbNativeKernelIr.Operand.col(column), constant));
			currentDepthNodes().add(
					new LmdbNativeKernelIr.BindAlias(LmdbNativeKernelIr.Operand.constant(constant), column));
			// Optional arms pass false, since a constant bound inside an optional is absent on
			// rows where the arm does not match.
			if (assured) {
				assuredMask |= 1L << slot;
			}
		}
		return true;
	}

	private boolean appendWitnessBindings(PhysicalPattern physical, WitnessColumns witnessCols,
			List<LmdbNativeKernelIr.Node> pipeline) {
		for (int i = 0; i < physical.constantSlots.length; i++) {
			int slot = physical.constantSlots[i];
			if (slot < 0 || slot >= slotColumn.length) {
				reason = reasonPrefix + "constant-slot-range";
				return false;
			}
			// An outer slot is bound outside the witness, either on entry or by a column produced
			// earlier.
			boolean outer = (entryMask >>> slot & 1L) != 0 || slotColumn[slot] >= 0;
			LmdbNativeKernelIr.Operand existing = witnessOperand(Term.slot(slot), witnessCols);
			// witnessOperand yields null for an outer slot only when the outer binding may be
			// unbound or the slot is hidden, so the constant cannot be correlated with it.
			if (existing == null && outer) {
				reason = reasonPrefix + "witness-constant-slot-nullable";
				return false;
			}
			if (existing == null) {
				int column = scratchColumn();
				witnessCols.put(slot, column);
				existing = LmdbNativeKernelIr.Operand.col(column);
			}
			int constant = constantIndex(physical.constantIds[i]);
			// A witness-local column can take the constant after a compatibility check; an outer
			// operand is only compared, never overwritten.
			if (witnessCols.containsKey(slot)) {
				pipeline.add(new LmdbNativeKernelIr.FilterEntryCompatible(existing, constant));
				pipeline.add(new LmdbNativeKernelIr.BindAlias(LmdbNativeKernelIr.Operand.constant(constant),
						existing.index));
			} else {
				pipeline.add(new LmdbNativeKernelIr.FilterCompareId(false, existing,
						LmdbNativeKernelIr.Operand.constant(constant)));
			}
		}
		return true;
	}

	private boolean operandMaybeNull(LmdbNativeKernelIr.Operand operand) {
		// Only column operands can be unbound; entry and constant operands always hold a value.
		return operand.kind == 2 && (optionalColMask >>> operand.index & 1L) == 1L;
	}

	boolean lowerOptionalArm(SlotPlan arm) {
		// Split boundary: nothing from the main pipeline is reusable inside the optional
		// arm, so reuse must never reach past this point.
		reusableScalars.clear();
		// Single-pattern optional arm: lower it as one left probe where possible.
		if (!preferScans && arm instanceof PatternPlan) {
			PhysicalPattern physical = physicalPattern((PatternPlan) arm);
			PatternPlan pattern = physical.pattern;
			// Scan-preferred patterns, bind-constant terms, ranges, repeated slots, any context
			// work, variable or slotted predicates and ordered patterns all take the general group
			// path.
			if (prefersPatternScan(pattern)) {
				return lowerOptionalGroup(arm);
			}
			if (physical.constantSlots.length > 0) {
				return lowerOptionalGroup(arm);
			}
			if (pattern.range != null || pattern.hasRepeatedSlot() || pattern.namedContextScope
					|| !pattern.p.isConstant() || pattern.p.hasSlot()
					|| pattern.c.hasSlot() || pattern.c.isConstant() || pattern.contexts.isFixed()
					|| pattern.statementOrder != null) {
				return lowerOptionalGroup(arm);
			}
			LmdbNativeKernelIr.Operand subject = operandOf(pattern.s);
			LmdbNativeKernelIr.Operand object = operandOf(pattern.o);
			// A key that may itself be unbound cannot drive a left probe, so the group path
			// handles it.
			if ((subject != null && operandMaybeNull(subject)) || (object != null && operandMaybeNull(object))) {
				return lowerOptionalGroup(arm);
			}
			// Subject bound and object fresh: one LeftProbe over the forward adjacency keyed by
			// the subject, writing the object into a nullable column; the mirrored case below
			// probes the reverse adjacency from the object.
			if (subject != null && object == null && pattern.o.hasSlot() && slotFresh(pattern.o.slot)) {
				openDepth();
				int adj = adjacency(pattern.p.constant, true, false);
				int column = newColumn(pattern.o.slot);
				optionalColMask |= 1L << column;
				currentDepthNodes().add(new LmdbNativeKernelIr.LeftProbe(adj, subject, column));
				// Assured is false because the arm's bindings are absent on rows the probe does
				// not match.
				return appendPhysicalBindings(physical, false);
			}
			if (object != null && subject == null && pattern.s.hasSlot() && slotFresh(pattern.s.slot)) {
				openDepth();
				int adj = adjacency(pattern.p.constant, false, false);
				int column = newColumn(pattern.s.slot);
				optionalColMask |= 1L << column;
				currentDepthNodes().add(new LmdbNativeKernelIr.LeftProbe(adj, object, column));
				return appendPhysicalBindings(physical, false);
			}
			return lowerOptionalGroup(arm);
		}
		return lowerOptionalGroup(arm);
	}

	private boolean lowerOptionalGroup(SlotPlan arm) {
		// Entry bindings written by the arm rebind into a fresh column at the arm's
		// home depth.
		openDepth();
		int homeDepth = nodesPerDepth.size() - 1;
		// Entry slots the arm may rebind are copied into columns first, so the arm writes and
		// restores a column rather than an entry value; slots that already have columns are
		// skipped.
		long entryBindingsWrittenByArm = arm.producedMask() & entryMask & ~hiddenSlotMask;
		while (entryBindingsWrittenByArm != 0) {
			int slot = Long.numberOfTrailingZeros(entryBindingsWrittenByArm);
			entryBindingsWrittenByArm &= entryBindingsWrittenByArm - 1;
			if (slotColumn[slot] >= 0) {
				continue;
			}
			LmdbNativeKernelIr.Operand entry = slotOperand(slot);
			if (entry != null) {
				int column = newColumn(slot);
				nodesPerDepth.get(homeDepth).add(new LmdbNativeKernelIr.BindAlias(entry, column));
			}
		}
		// Snapshots taken before the arm decide which columns the arm introduced and which
		// assurance must be restored.
		int[] columnsBefore = slotColumn.clone();
		long assuredBefore = assuredMask;
		openDepth();
		int depthMark = nodesPerDepth.size() - 1;
		int previousFilterDepthFloor = filterDepthFloor;
		filterDepthFloor = depthMark;
		List<MaskedFilter> armFilters = new ArrayList<>(0);
		boolean lowered;
		try {
			// The floor keeps the arm's filters inside the arm's depths; it is restored in finally
			// whether lowering succeeds or throws.
			lowered = lowerJoinOperand(arm, armFilters, row, false)
					&& lowerBranchFilters(armFilters, depthMark);
		} finally {
			filterDepthFloor = previousFilterDepthFloor;
		}
		if (!lowered) {
			// Harvesting on failure discards the partial arm depths from the depth list.
			harvestDepths(depthMark);
			return false;
		}
		List<LmdbNativeKernelIr.Node> armNodes = harvestDepths(depthMark);
		if (armNodes.isEmpty()) {
			reason = reasonPrefix + "optional-arm-empty";
			return false;
		}
		// Columns first bound inside the arm may be unbound after it, so they are marked optional
		// and their depth moved to the home depth, where the LeftGroup produces them.
		for (int slot = 0; slot < slotColumn.length; slot++) {
			if (columnsBefore[slot] < 0 && slotColumn[slot] >= 0) {
				optionalColMask |= 1L << slotColumn[slot];
				slotColumnDepth[slot] = homeDepth;
			}
		}
		// Bindings made inside the arm are not assured after the group.
		assuredMask = assuredBefore;
		// The arm frame owns only columns live on entry.
		BitSet inheritedColumns = new BitSet();
		for (int column : columnsBefore) {
			if (column >= 0) {
				inheritedColumns.set(column);
			}
		}
		// The LeftGroup is appended at the home depth, after the entry aliases added there.
		nodesPerDepth.get(homeDepth)
				.add(leftGroupWithFrame(armNodes, inheritedColumns));
		return true;
	}

	private boolean lowerLexicalFrameLeftJoin(LeftJoinPlan leftJoin, List<MaskedFilter> enclosingFilters,
			RowState row) {
		// Problem slots with an operand become active: a column operand keeps its column, while an
		// entry or constant operand is aliased into a new column at entry level.
		int[] candidateSlots = leftJoin.lexicalProblemSlots;
		int[] activeSlots = new int[candidateSlots.length];
		int[] problemCols = new int[candidateSlots.length];
		int active = 0;
		for (int slot : candidateSlots) {
			LmdbNativeKernelIr.Operand saved = slotOperand(slot);
			if (saved == null) {
				continue;
			}
			int column;
			if (saved.kind == 2) {
				column = saved.index;
			} else {
				column = newColumn(slot);
				entryDepthFilters.add(new LmdbNativeKernelIr.BindAlias(saved, column));
			}
			activeSlots[active] = slot;
			problemCols[active] = column;
			active++;
		}
		// With no active problem slot this is an ordinary left join.
		if (active == 0) {
			return lowerJoinOperand(leftJoin.left, enclosingFilters, row, false)
					&& lowerOptionalArm(leftJoin.right);
		}
		activeSlots = java.util.Arrays.copyOf(activeSlots, active);
		problemCols = java.util.Arrays.copyOf(problemCols, active);

		// The finally block always restores hidden slots and pins; when lowering does not complete
		// it also discards depths from branchBase and restores columns, depths and assurance.
		int branchBase = nodesPerDepth.size();
		int[] columnsBefore = slotColumn.clone();
		int[] depthsBefore = slotColumnDepth.clone();
		long assuredBefore = assuredMask;
		long previousHidden = hiddenSlotMask;
		Map<Integer, Integer> previousPins = new HashMap<>(pinnedColumns);
		boolean completed = false;
		try {
			openDepth();
			int homeDepth = nodesPerDepth.size() - 1;
			// Active slots are hidden and pinned to their problem columns, so both sides see them
			// as unbound while any write through newColumn lands in the same column.
			for (int i = 0; i < active; i++) {
				int slot = activeSlots[i];
				hiddenSlotMask |= 1L << slot;
				pinnedColumns.put(slot, problemCols[i]);
				// Make the problem slot invisible while lowering the join's left side.
				slotColumn[slot] = -1;
				slotColumnDepth[slot] = -1;
			}

			openDepth();
			int leftMark = nodesPerDepth.size() - 1;
			int previousFloor = filterDepthFloor;
			// The left side lowers with the floor at its first depth so its filters stay inside
			// it.
			filterDepthFloor = leftMark;
			List<MaskedFilter> leftFilters = new ArrayList<>(0);
			boolean leftLowered;
			try {
				leftLowered = lowerJoinOperand(leftJoin.left, leftFilters, row, false)
						&& lowerBranchFilters(leftFilters, leftMark);
			} finally {
				filterDepthFloor = previousFloor;
			}
			if (!leftLowered) {
				return false;
			}
			List<LmdbNativeKernelIr.Node> leftNodes = harvestDepths(leftMark);
			if (leftNodes.isEmpty()) {
				reason = reasonPrefix + "lexical-left-empty";
				return false;
			}
			// Left-side assurance is kept for after the join; the right side's assurance is
			// discarded.
			long assuredAfterLeft = assuredMask;
			int[] columnsAfterLeft = slotColumn.clone();

			// Hide the problem slots again before lowering the right side.
			for (int slot : activeSlots) {
				slotColumn[slot] = -1;
				slotColumnDepth[slot] = -1;
			}
			openDepth();
			// The right side opens its own depth and is harvested separately from the left.
			int rightMark = nodesPerDepth.size() - 1;
			previousFloor = filterDepthFloor;
			filterDepthFloor = rightMark;
			List<MaskedFilter> rightFilters = new ArrayList<>(0);
			boolean rightLowered;
			try {
				rightLowered = lowerJoinOperand(leftJoin.right, rightFilters, row, false)
						&& lowerBranchFilters(rightFilters, rightMark);
			} finally {
				filterDepthFloor = previousFloor;
			}
			if (!rightLowered) {
				return false;
			}
			List<LmdbNativeKernelIr.Node> rightNodes = harvestDepths(rightMark);
			if (rightNodes.isEmpty()) {
				reason = reasonPrefix + "lexical-right-empty";
				return false;
			}
			// Columns first bound on the right side may stay unbound and are marked optional at
			// the home depth.
			for (int slot = 0; slot < slotColumn.length; slot++) {
				if (columnsAfterLeft[slot] < 0 && slotColumn[slot] >= 0) {
					optionalColMask |= 1L << slotColumn[slot];
					slotColumnDepth[slot] = homeDepth;
				}
			}
			for (int i = 0; i < active; i++) {
				int slot = activeSlots[i];
				// Restore the problem columns after the join.
				slotColumn[slot] = problemCols[i];
				slotColumnDepth[slot] = depthsBefore[slot];
			}
			// Problem slots keep whatever assurance they had before the join, on top of everything
			// the left side assured.
			assuredMask = assuredAfterLeft | (assuredBefore & mask(activeSlots));
			nodesPerDepth.get(homeDepth).add(new LmdbNativeKernelIr.LexicalFrameLeftJoin(
					leftNodes, rightNodes, problemCols));
			completed = true;
			return true;
		} finally {
			hiddenSlotMask = previousHidden;
			pinnedColumns.clear();
			pinnedColumns.putAll(previousPins);
			if (!completed) {
				harvestDepths(branchBase);
				System.arraycopy(columnsBefore, 0, slotColumn, 0, slotColumn.length);
				System.arraycopy(depthsBefore, 0, slotColumnDepth, 0, slotColumnDepth.length);
				assuredMask = assuredBefore;
			}
		}
	}

	private static long mask(int[] slots) {
		long mask = 0;
		for (int slot : slots) {
			mask |= 1L << slot;
		}
		return mask;
	}

	/**
	 * Request tables indexed by the adjacency, view, hook and scan numbers stored in IR nodes;
	 * entries are appended in lowering order and copied into the bindings by build or
	 * buildAggregate.
	 */
	final List<LmdbNativeKernelBindings.AdjacencyRequest> adjacencies = new ArrayList<>();
	final List<LmdbNativeKernelBindings.NodePredicateRequest> nodePredicateRequests = new ArrayList<>();
	final List<LmdbNativeKernelBindings.DynamicRequest> dynamicRequests = new ArrayList<>();
	final List<LmdbNativeKernelBindings.WildcardRequest> wildcardRequests = new ArrayList<>();
	final List<LmdbNativeKernelBindings.FilterHook> filterHooks = new ArrayList<>();

	final List<LmdbNativeKernelBindings.BindHook> bindHooks = new ArrayList<>();

	/**
	 * Operand identity used in reuse keys: kind and index only.
	 */
	private record ScalarReuseOperand(int kind, int index) {
	}

	private record ScalarReuseKey(NativeScalarPlan plan, List<ScalarReuseOperand> operands, boolean replaySafe,
			boolean setNullOnError) {
		ScalarReuseKey {
			// Copies the operand list so a key stored in reusableScalars cannot change its hash
			// later.
			operands = List.copyOf(operands);
		}
	}

		/** Scalar results already materialised, keyed for reuse; cleared when a union is lowered. */
		final Map<ScalarReuseKey, Integer> reusableScalars = new HashMap<>();

		/**
		 * Engine slot of each column by column index; scratch columns hold -1 and are left out of
		 * the emitted columns.
		 */
		final List<Integer> columnEngineSlots = new ArrayList<>();

	/**
	 * Parallel to columnEngineSlots: UNASSIGNED_DOMAIN, -1 for mixed, or the key-domain index that
	 * ordered the column.
	 */
	final List<Integer> columnOrderedDomains = new ArrayList<>();

	/**
	 * Filters lowerFilter could not place; they travel in the bindings to run after emit, and both
	 * output sinks decline when any are present.
	 */
	final List<MaskedFilter> residualFilters = new ArrayList<>();

	/**
	 * Filters executed as opaque FilterResidual nodes, indexed by each node's residual number.
	 */
	final List<MaskedFilter> kernelResiduals = new ArrayList<>();

	final List<LmdbNativeKernelBindings.ScanSite> scanSites = new ArrayList<>();

		/**
		 * Depth at which each slot's column was produced; operandDepth reads it to place filters.
		 */
		final int[] slotColumnDepth;

		/** Count of lowered pipeline operands */
		int joinOperands;

	Builder(RowState row, String reasonPrefix) {
		this.row = row;
		this.reasonPrefix = reasonPrefix;
		this.reason = reasonPrefix + "unknown";
		// Slots bound on entry, captured once.
		this.entryMask = row.boundMask();
		slotColumn = new int[row.slots.length];
		slotColumnDepth = new int[row.slots.length];
		// slotColumnDepth keeps the default 0 for every slot; only slotColumn needs the -1
		// sentinel.
		Arrays.fill(slotColumn, -1);
	}

	private int depth() {
		// Index of the newest depth, or -1 before any depth is opened.
		return nodesPerDepth.size() - 1;
	}

	private List<LmdbNativeKernelIr.Node> currentDepthNodes() {
		// Nodes always go into the newest depth; callers open a depth before adding.
		return nodesPerDepth.get(nodesPerDepth.size() - 1);
	}

	private void openDepth() {
		// Node lists and filter lists are always appended together, keeping their indices aligned.
		nodesPerDepth.add(new ArrayList<>());
		filtersPerDepth.add(new ArrayList<>());
		reusableScalars.clear(); // barrier: reuse never survives past here
	}

	private int barrierCountBefore(int atDepth, int position) {
		// Counts reordering barriers in all earlier depths plus those before position in atDepth.
		// Example: depths [[B,x],[y,B,z]], atDepth 1 and position 2 count both B nodes, giving 2.
		int count = 0;
		for (int d = 0; d < atDepth; d++) {
			for (LmdbNativeKernelIr.Node node : nodesPerDepth.get(d)) {
				if (node.reorderingBarrier()) {
					count++;
				}
			}
		}
		if (atDepth >= 0 && atDepth < nodesPerDepth.size()) {
			List<LmdbNativeKernelIr.Node> nodes = nodesPerDepth.get(atDepth);
			for (int i = 0; i < Math.min(position, nodes.size()); i++) {
				if (nodes.get(i).reorderingBarrier()) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * The number of columns allocated so far.
	 */
	private int columnDomain() {
		return columnEngineSlots.size();
	}

	private int allocateColumn(int engineSlot) {
		// Column numbers are dense and assigned in allocation order; every new column starts
		// without an ordered domain.
		int column = columnEngineSlots.size();
		columnEngineSlots.add(engineSlot);
		columnOrderedDomains.add(UNASSIGNED_DOMAIN);
		return column;
	}

	private int newColumn(int engineSlot) {
		// A pinned slot reuses its pinned column so union branches and lexical left-join sides
		// write one column; either way reuse entries tied to the column are dropped because its
		// value is about to change.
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
		// Drops cached scalars stored in the column or computed from it.
		reusableScalars.entrySet().removeIf(entry -> entry.getValue() == column
				|| entry.getKey().operands().stream()
						.anyMatch(operand -> operand.kind() == 2
								&& operand.index() == column));
	}

	private void markOrderedDomain(int column, int domain) {
		// Example: an unassigned column marked with domain 3 becomes 3; marking it again with any
		// domain, even 3, makes it -1.
		int current = columnOrderedDomains.get(column);
		// -2: no domain yet; -1: mixed domains.
		columnOrderedDomains.set(column,
				current == UNASSIGNED_DOMAIN ? domain : -1);
	}

	private boolean patternDomainHasSemanticOrder() {
		// Semantic order holds only when the query source, or the source a synthetic wrapper
		// delegates to, reports canonical ids.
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

	private int adjacency(long predicate, boolean bySubject, boolean needsKeyEnum) {
		// Every call adds a new request, even for an identical predicate and direction, so each
		// node owns its adjacency index.
		adjacencies.add(new LmdbNativeKernelBindings.AdjacencyRequest(predicate, bySubject, needsKeyEnum));
		return adjacencies.size() - 1;
	}

	private boolean prefersPredicateScan(long predicate) {
		// preferScans forces every predicate to scan; otherwise only predicates listed in
		// scanPredicates do.
		return preferScans || (scanPredicates != null && scanPredicates.contains(predicate));
	}

	private boolean prefersPatternScan(PatternPlan pattern) {
		// A constant predicate that also carries a slot is never scan-preferred by the predicate
		// set; a variable predicate follows scanVariablePredicates.
		if (preferScans) {
			return true;
		}
		return pattern.p.isConstant()
				? !pattern.p.hasSlot() && prefersPredicateScan(pattern.p.constant)
				: scanVariablePredicates;
	}

	private int nodePredicateView(boolean bySubject) {
		// Node-predicate and dynamic views are shared: at most one request exists per direction.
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

	private int wildcardView(boolean bySubject) {
		// Wildcard views are never shared, which lets orientRegion flip the direction of a view
		// referenced by exactly one node.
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
		// Scan sites are appended in lowering order; ScanQuad and EnumerateTerms nodes refer to
		// them by index.
		scanSites.add(new LmdbNativeKernelBindings.ScanSite(order, range, forceLmdb));
		return scanSites.size() - 1;
	}

	/**
	 * Resolves a query-plan term to its kernel operand; constants intern into the constant pool, slots resolve
	 * through {@link #slotOperand}.
	 */
	private LmdbNativeKernelIr.Operand operandOf(Term term) {
		// A constant without a slot becomes a pooled constant; a term that is neither returns
		// null; any slotted term, including a constant that also has a slot, resolves through
		// slotOperand.
		if (term.isConstant() && !term.hasSlot()) {
			return LmdbNativeKernelIr.Operand.constant(constantIndex(term.constant));
		}
		if (!term.hasSlot()) {
			return null;
		}
		return slotOperand(term.slot);
	}

	/**
	 * A hidden slot has no operand; an entry-bound slot becomes an entry operand (interned once), otherwise the
	 * slot's local column is used.
	 */
	private LmdbNativeKernelIr.Operand slotOperand(int slot) {
		if (slot < 0 || slot >= slotColumn.length) {
			return null;
		}
		if ((hiddenSlotMask >>> slot & 1L) == 1) {
			// Hidden while a lexical left join lowers its branches; only pinned columns
			// may stand for it.
			return null;
		}
		if ((entryMask >>> slot & 1L) == 1) {
			// Linear search interns each entry slot once, so every use of a slot shares one entry
			// operand index.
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

		private LmdbNativeKernelIr.Operand expressionOperand(int slot) {
			// A hidden or unbound slot can still be read through its pinned column; that column is
			// marked optional because the current branch may not have written it.
			LmdbNativeKernelIr.Operand operand = slotOperand(slot);
			if (operand != null) {
				return operand;
			}
			Integer pinned = pinnedColumns.get(slot);
			if (pinned == null) {
				return null;
			}
			optionalColMask |= 1L << pinned.intValue();
			return LmdbNativeKernelIr.Operand.col(pinned);
		}

		private int operandDepth(LmdbNativeKernelIr.Operand operand) {
			// The owning slot's depth is found by scanning slotColumn; a column owned by no slot,
			// such as a scratch column, counts as produced at the current depth.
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

		void lowerEmptyAggregate(int[] groupSlots, AggregateSpec[] aggregates) {
			// An empty literal domain yields no rows; group and aggregate slots all map to its one
			// scratch column so buildAggregate finds a column for each, and joinOperands is set so
			// the result counts as lowered.
			openDepth();
			int column = scratchColumn();
			keyDomains.add(new LmdbNativeKernelBindings.DomainRequest(new long[0]));
			currentDepthNodes().add(
					new LmdbNativeKernelIr.EnumerateDomain(keyDomains.size() - 1, column));
			joinOperands = 1;
			for (int groupSlot : groupSlots) {
				mapEmptySlot(groupSlot, column);
			}
			for (AggregateSpec aggregate : aggregates) {
				mapEmptySlot(aggregate.slot, column);
			}
		}

		/** Materialises the plan's rows into new columns for the required slots. */
		void lowerPlanRows(SlotPlan plan, long requiredMask) {
			lowerPlanRows(plan, requiredMask, false);
		}

		void lowerPlanRows(SlotPlan plan, long requiredMask, boolean factorProjection) {
			openDepth();
			// Output slots are the required slots in ascending order, each given a fresh column.
			int[] outputSlots = slots(requiredMask, slotColumn.length);
			int[] outputColumns = new int[outputSlots.length];
			for (int i = 0; i < outputSlots.length; i++) {
				outputColumns[i] = newColumn(outputSlots[i]);
			}
			// A producer with no outputs still gets a scratch column so the kernel has at least
			// one.
			if (outputColumns.length == 0) {
				scratchColumn();
			}
			// The request carries no input slots, so this producer is not correlated with entry
			// bindings; joinOperands is set to 1, replacing any earlier count.
			planRequests.add(new LmdbNativeKernelBindings.PlanRequest(plan, outputSlots,
					new int[0], factorProjection));
			currentDepthNodes().add(new LmdbNativeKernelIr.PlanRows(
					planRequests.size() - 1, outputColumns));
			joinOperands = 1;
		}

		private boolean lowerNativeOperator(SlotPlan plan) {
			// Input Slots are captured in ascending engine slot order.
			List<Integer> inputSlots = new ArrayList<>();
			List<LmdbNativeKernelIr.Operand> inputs = new ArrayList<>();
			// Every slot readable as an expression operand is passed, so the operator is
			// correlated with all current bindings.
			for (int slot = 0; slot < slotColumn.length; slot++) {
				LmdbNativeKernelIr.Operand operand = expressionOperand(slot);
				if (operand != null) {
					inputSlots.add(slot);
					inputs.add(operand);
				}
			}
			openDepth();
			// The floor rises to this depth so no later filter is placed before the opaque
			// operator runs.
			filterDepthFloor = Math.max(filterDepthFloor, depth());
			int[] outputSlots = slots(plan.producedMask(), slotColumn.length);
			int[] outputCols = new int[outputSlots.length];
			long assured = SlotPlan.assuredMask(plan);
			for (int i = 0; i < outputSlots.length; i++) {
				int slot = outputSlots[i];
				// Slots already columned are overwritten in place; slots the plan does not assure
				// become optional columns.
				int col = (slotColumn[slot] >= 0) ? slotColumn[slot] : newColumn(slot);
				outputCols[i] = col;
				if ((assured & (1L << slot)) == 0L) {
					optionalColMask |= 1L << col;
				}
				slotColumnDepth[slot] = depth();
			}
			if (columnEngineSlots.isEmpty()) {
				scratchColumn();
			}
			int[] inputArray = inputSlots.stream().mapToInt(Integer::intValue).toArray();
			planRequests.add(new LmdbNativeKernelBindings.PlanRequest(plan, outputSlots, inputArray));
			currentDepthNodes().add(new LmdbNativeKernelIr.PlanRows(
					planRequests.size() - 1, outputCols,
					inputs.toArray(new LmdbNativeKernelIr.Operand[0])));
			joinOperands++;
			return true;
		}

		private long availableColumnMask() {
			// Slots with any expression operand, including entry bindings and pinned columns.
			long mask = 0L;
			for (int slot = 0; slot < slotColumn.length; slot++) {
				if (expressionOperand(slot) != null) {
					mask |= 1L << slot;
				}
			}
			return mask;
		}

		private boolean hasNullableInputs(SlotPlan plan) {
			// A pattern reading a possibly unbound column cannot be probed directly and is handed
			// to a native operator instead.
			for (long mask = plan.producedMask(); mask != 0L; mask &= mask - 1L) {
				LmdbNativeKernelIr.Operand operand = slotOperand(Long.numberOfTrailingZeros(mask));
				if (operand != null && operandMaybeNull(operand)) {
					return true;
				}
			}
			return false;
		}

		private void mapEmptySlot(int slot, int column) {
			// Out-of-range slots, such as -1 for a slotless aggregate, are skipped.
			if (slot >= 0 && slot < slotColumn.length) {
				slotColumn[slot] = column;
				slotColumnDepth[slot] = depth();
			}
		}

		boolean lowerJoinOperand(SlotPlan plan, List<MaskedFilter> filters, RowState row) {
			// The package-visible form starts at top level, the only place an
			// EntryBindingCompatibilityPlan is accepted.
			return lowerJoinOperand(plan, filters, row, true);
		}

		private boolean lowerJoinOperand(
				SlotPlan plan,
				List<MaskedFilter> filters,
				RowState row,
				boolean top) {
			if (plan instanceof NativeAliasJoinPlan alias) {
				// Collects the alias plan's fresh slots that are already taken, so select can
				// choose a variant that does not rebind them; aggregate lowering always asks for
				// an encounter-order-safe choice.
				long occupied = 0L;
				for (long remaining = alias.freshMask; remaining != 0L;
						remaining &= remaining - 1L) {
					int slot = Long.numberOfTrailingZeros(remaining);
					if (!slotFresh(slot)) {
						occupied |= 1L << slot;
					}
				}
				plan = alias.select(row, availableBindings(), occupied,
						row.encounterOrderRequired || !reasonPrefix.isEmpty());
			}
			// Plans that cannot be replayed keep their order through lowerOrderedOperand, which
			// raises the filter floor after each part.
			if (!SlotPlan.encounterOrderReplaySafe(plan)) {
				return lowerOrderedOperand(plan, row);
			}
			if (plan instanceof NativeAliasJoinMemoPlan) {
				return lowerNativeOperator(plan);
			}
			if (plan == EmptyPlan.INSTANCE) {
				lowerPlanRows(plan, 0L);
				return true;
			} else if (plan == SingletonPlan.INSTANCE) {
				// The identity row is a legitimate operand; its body is EnumerateEntry, a scan
				// of the entry row.
				joinOperands++;
				openDepth();
				currentDepthNodes().add(new LmdbNativeKernelIr.EnumerateEntry());
				return true;
			} else if (plan instanceof EntryBindingCompatibilityPlan entry) {
				// Entry-binding checks go into terminalCompatibility, after every depth, so they
				// only fit the outermost plan.
				if (!top) {
					reason = reasonPrefix + "entry-binding-boundary-nested";
					return false;
				}
				if (!lowerJoinOperand(entry.arg, filters, row, false)) {
					return false;
				}
				return lowerEntryBindingCompatibility(entry);
			} else if (plan instanceof JoinPlan join) {
				return lowerJoinOperand(join.left, filters, row, false)
						&& lowerJoinOperand(join.right, filters, row, false);
			} else if (plan instanceof MultiJoinPlan multiJoin) {
				List<MaskedFilter> multiFilters = Arrays.asList(multiJoin.filters);
				List<MaskedFilter> filterContext = new ArrayList<>(filters);
				filterContext.addAll(multiFilters);
				// Hash join and cyclic core are tried before the ordinary order; each lowers every
				// child itself, so only the join's own filters remain.
				if (tryLowerHashJoin(multiJoin, row)) {
					return lowerRegisteredFilters(multiFilters);
				}
				if (tryLowerCyclicCore(multiJoin, row)) {
					return lowerRegisteredFilters(multiFilters);
				}
				SlotPlan[] order = multiJoin.derivedPlanForLowering(row,
						availableBindings()).order;
				// Existential components are deferred only under a DISTINCT sink, where patterns
				// touching no retained variable can become witnesses after the other children.
				List<List<PatternPlan>> existential = distinctRetainedMask == 0L
						? Collections.emptyList()
						: existentialComponents(order, filterContext);
				Set<SlotPlan> deferred = Collections.newSetFromMap(new IdentityHashMap<>());
				for (List<PatternPlan> component : existential) {
					deferred.addAll(component);
				}
				// Children lower in the order chosen by derivedPlanForLowering for the bindings
				// available now.
				for (SlotPlan child : order) {
					if (!deferred.contains(child)
							&& !lowerJoinOperand(child, filters, row, false)) {
						return false;
					}
				}
				for (List<PatternPlan> component : existential) {
					if (!lowerExistentialComponent(component)) {
						return false;
					}
				}
				// The multi-join's filters are placed once all its children, deferred components
				// included, are lowered.
				return lowerRegisteredFilters(multiFilters);
			} else if (plan instanceof FilterPlan filterPlan) {
				if (!lowerJoinOperand(filterPlan.arg, filters, row, false)) {
					return false;
				}
				// A nested filter is placed right after its argument rather than handed back
				// through filters.
				return lowerRegisteredFilters(List.of(
						new MaskedFilter(filterPlan.filter, filterPlan.filterMask)));
			} else if (plan instanceof ExtensionPlan extension) {
				return lowerJoinOperand(extension.arg, filters, row, false)
						&& lowerExtensionCopies(extension);
			} else if (plan instanceof UnionPlan) {
				return lowerUnionOperand((UnionPlan) plan, row);
			} else if (plan instanceof PathPlan) {
				// A single-step path lowers as adjacency expansion unless scans are preferred; on
				// refusal it becomes a native operator.
				joinOperands++;
				return !preferScans && lowerPath((PathPlan) plan) || lowerNativeOperator(plan);
			} else if (plan instanceof MinusPlan minus) {
				if (!lowerJoinOperand(minus.left, filters, row, false)) {
					return false;
				}
				// The witness form requires shared slots bound on both sides and a right side that
				// binds nothing else already available; rollback undoes partial tables when it
				// fails.
				long assuredShared = SlotPlan.assuredMask(minus.left)
						& SlotPlan.assuredMask(minus.right);
				if (!preferScans && minus.sharedMask != 0L
						&& (assuredShared & minus.sharedMask) == minus.sharedMask
						&& (minus.right.producedMask() & availableColumnMask()
						& ~minus.sharedMask) == 0L
						&& lowerWitnessWithRollback(() -> lowerMinusArm(minus.right))) {
					return true;
				}
				// The fallback keeps the lowered left side and gives the operator a Singleton
				// left, so it only tests each incoming row against the right side.
				return lowerNativeOperator(
						new MinusPlan(SingletonPlan.INSTANCE, minus.right, minus.sharedMask));
			} else if (plan instanceof LeftJoinPlan leftJoin) {
				// Shared lexical slots go to a native operator, problem slots to the lexical
				// frame; otherwise the left side lowers inline and the right as an optional arm.
				if (leftJoin.lexicalSharedSlots != null) {
					return lowerNativeOperator(leftJoin);
				}
				if (leftJoin.lexicalProblemSlots != null) {
					return lowerLexicalFrameLeftJoin(leftJoin, filters, row);
				}
				return lowerJoinOperand(leftJoin.left, filters, row, false)
						&& lowerOptionalArm(leftJoin.right);
			} else if (plan instanceof GeneralPathPlan
					|| plan instanceof ZeroLengthPathPlan
					|| plan instanceof NativeSubqueryPlan
					|| plan instanceof NativeGraphPlan
					|| plan instanceof RowDistinctPlan
					|| plan instanceof LateralPlan
					|| plan instanceof TripleTermScanPlan) {
				// These plan kinds have no node-level form here and always become opaque PlanRows
				// operators.
				return lowerNativeOperator(plan);
			}
			// Leaf operands are counted before lowering, so a failing leaf still increments
			// joinOperands.
			joinOperands++;
			if (plan instanceof PatternPlan) {
				return lowerPattern((PatternPlan) plan);
			} else if (plan instanceof MultiValuePatternPlan) {
				return lowerMultiValuePattern((MultiValuePatternPlan) plan);
			} else if (plan instanceof ValuesPlan) {
				return lowerValues((ValuesPlan) plan);
			}
			// The prefix separates an unsupported root from an unsupported child in decline
			// metrics.
			reason = reasonPrefix + (top ? "unsupported:" : "child:")
					+ plan.getClass().getSimpleName();
			return false;
		}

		long availableBindings() {
			// Slots usable as join inputs: not hidden, bound on entry, assured or columned, and
			// resolving to an operand that cannot be unbound.
			long available = 0L;
			for (int slot = 0; slot < slotColumn.length; slot++) {
				if ((hiddenSlotMask >>> slot & 1L) != 0L) {
					continue;
				}
				if ((((entryMask >>> slot) & 1L) != 0L)
						|| (assuredMask >>> slot & 1L) != 0L
						|| slotColumn[slot] >= 0) {
					LmdbNativeKernelIr.Operand operand = slotOperand(slot);
					if (operand != null && !operandMaybeNull(operand)) {
						available |= 1L << slot;
					}
				}
			}
			return available;
		}

		private boolean lowerOrderedOperand(SlotPlan plan, RowState row) {
			// Joins lower both sides in order, each with its own filters placed right after it.
			if (plan instanceof JoinPlan join) {
				return lowerOrderedChild(join.left, row) && lowerOrderedChild(join.right, row);
			}
			if (plan instanceof FilterPlan filter) {
				if (!lowerOrderedChild(filter.arg, row)) {
					return false;
				}
				// The floor keeps this filter from moving above the ordered argument.
				filterDepthFloor = Math.max(filterDepthFloor, depth());
				return lowerFilterStrict(new MaskedFilter(filter.filter, filter.filterMask));
			}
			if (plan instanceof UnionPlan union) {
				return lowerUnionOperand(union, row);
			}
			// Any other ordered plan becomes an opaque operator, again with the floor raised to
			// its depth.
			boolean lowered = lowerNativeOperator(plan);
			filterDepthFloor = Math.max(filterDepthFloor, depth());
			return lowered;
		}

		private boolean lowerOrderedChild(SlotPlan plan, RowState row) {
			// Filters collected while lowering the child are placed strictly right after it, so
			// none is deferred to the caller.
			List<MaskedFilter> localFilters = new ArrayList<>();
			if (!lowerJoinOperand(plan, localFilters, row, false)) {
				return false;
			}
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
				// A filter with unknown reads or a fixed-placement capability may not float above
				// the current depth; the floor is restored in finally.
				if (filter.mask < 0L || filter.filter.capabilities().fixedPlacement()) {
					filterDepthFloor = Math.max(previousFloor, depth());
				}
				try {
					if (!lowerFilterStrict(filter)) {
						return false;
					}
				} finally {
					filterDepthFloor = previousFloor;
				}
			}
			return true;
		}

		private boolean lowerEntryBindingCompatibility(EntryBindingCompatibilityPlan entry) {
			// Each checked slot gets a column, a compatibility filter against the expected id,
			// then an alias of that id into the column.
			for (int i = 0; i < entry.slots.length; i++) {
				int slot = entry.slots[i];
				if (slot < 0 || slot >= slotColumn.length) {
					reason = reasonPrefix + "entry-binding-slot";
					return false;
				}
				int column = slotColumn[slot];
				// A slot with no column is given one, but only when some depth exists to produce
				// rows.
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
		 * Retained slots of an enclosing DISTINCT, 0 when none. While nonzero, existential components of a
		 * multi-join are lowered after its other operands.
		 */
		long distinctRetainedMask;

		/**
		 * A hash-join build side planned for this join, lowered later into its own node.
		 */
		private LmdbNativeHashJoin.KernelHashPlan pendingHashBuild;

		/**
		 * Lowers both arms of a UNION as branch pipelines harvested into one Union node. A slot bound by any
		 * branch keeps a shared column, which is optional unless every branch binds it.
		 */
		private boolean lowerUnionOperand(UnionPlan union, RowState row) {
			// Disabled union sources decline with the same reason as an unsupported union child.
			if (!unionSourcesEnabled()) {
				reason = reasonPrefix + "child:UnionPlan";
				return false;
			}
			reusableScalars.clear();
			// The whole union counts as one operand and opens the home depth where the Union node
			// will sit.
			joinOperands++;
			openDepth();
			int homeDepth = nodesPerDepth.size() - 1;
			// Enclosing pins are saved and restored at the end; pins added by the branches exist
			// only while the union lowers.
			Map<Integer, Integer> enclosingPins = new HashMap<>(pinnedColumns);
			int[] columnsBefore = slotColumn.clone();
			int[] depthsBefore = slotColumnDepth.clone();
			long assuredBefore = assuredMask;
			// Start as all ones so the per-branch ANDs compute intersections.
			long assuredInEveryBranch = -1L;
			long producedByAny = 0L;
			long producedByEvery = -1L;
			List<List<LmdbNativeKernelIr.Node>> branches = new ArrayList<>(2);
			for (SlotPlan arm : new SlotPlan[] { union.left, union.right }) {
				// Each branch starts from the same column snapshot and assurance, so it cannot see
				// bindings made by the other branch.
				System.arraycopy(columnsBefore, 0, slotColumn, 0, slotColumn.length);
				System.arraycopy(depthsBefore, 0, slotColumnDepth, 0, slotColumnDepth.length);
				assuredMask = assuredBefore;
				openDepth();
				int depthMark = nodesPerDepth.size() - 1;
				// Branch filters attach at the branch itself, never below it.
				int previousFilterDepthFloor = filterDepthFloor;
				filterDepthFloor = depthMark;
				List<MaskedFilter> branchFilters = new ArrayList<>(0);
				boolean lowered;
				try {
					lowered = lowerJoinOperand(arm, branchFilters, row, false)
							&& lowerBranchFilters(branchFilters, depthMark);
				} finally {
					filterDepthFloor = previousFilterDepthFloor;
				}
				if (!lowered) {
					harvestDepths(depthMark);
					return false;
				}
				List<LmdbNativeKernelIr.Node> branch = harvestDepths(depthMark);
				if (branch.isEmpty()) {
					reason = reasonPrefix + "union-empty-branch";
					return false;
				}
				branches.add(branch);
				long branchProduced = 0L;
				for (int slot = 0; slot < slotColumn.length; slot++) {
					if (columnsBefore[slot] < 0 && slotColumn[slot] >= 0) {
						branchProduced |= 1L << slot;
						// Pinning a column a branch introduced makes the next branch's newColumn
						// for that slot return it, so both branches write one shared column.
						pinnedColumns.put(slot, slotColumn[slot]);
					}
				}
				producedByAny |= branchProduced;
				producedByEvery &= branchProduced;
				assuredInEveryBranch &= assuredMask;
			}
			// After both branches, columns revert to the pre-union snapshot and only shared
			// columns of produced slots are reinstated at the home depth.
			System.arraycopy(columnsBefore, 0, slotColumn, 0, slotColumn.length);
			System.arraycopy(depthsBefore, 0, slotColumnDepth, 0, slotColumnDepth.length);
			for (int slot = 0; slot < slotColumn.length; slot++) {
				if ((producedByAny >>> slot & 1L) != 0L) {
					int column = pinnedColumns.get(slot);
					slotColumn[slot] = column;
					slotColumnDepth[slot] = homeDepth;
					// A column written by both branches may carry different domains, so its
					// ordered-domain marker becomes mixed.
					if ((producedByEvery >>> slot & 1L) != 0L) {
						columnOrderedDomains.set(column, -1);
					}
					// A slot produced by only one branch is unbound on the other branch's rows.
					// Example: left binds {x,y} and right {x}: x's column is required, y's column
					// is optional.
					if ((producedByEvery >>> slot & 1L) == 0L) {
						optionalColMask |= 1L << column;
					}
				}
			}
			// Only slots assured in both branches stay assured.
			assuredMask = assuredInEveryBranch;
			pinnedColumns.clear();
			pinnedColumns.putAll(enclosingPins);
			nodesPerDepth.get(homeDepth).add(new LmdbNativeKernelIr.Union(branches));
			return true;
		}

		private boolean lowerBranchFilters(List<MaskedFilter> branchFilters, int depthMark) {
			// Branch filters must land at or after the branch's first depth; any that went to
			// entry level or a lower depth fails the branch.
			if (branchFilters.isEmpty()) {
				return true;
			}
			// Filter counts below the branch are snapshotted so an escape can be detected after
			// placement.
			int entryFiltersBefore = entryDepthFilters.size();
			int[] belowBefore = new int[depthMark];
			for (int d = 0; d < depthMark; d++) {
				belowBefore[d] = filtersPerDepth.get(d).size();
			}
			for (MaskedFilter branchFilter : branchFilters) {
				if (!lowerFilterStrict(branchFilter)) {
					return false;
				}
			}
			if (entryDepthFilters.size() != entryFiltersBefore) {
				reason = reasonPrefix + "union-branch-filter-escaped";
				return false;
			}
			for (int d = 0; d < depthMark; d++) {
				if (filtersPerDepth.get(d).size() != belowBefore[d]) {
					reason = reasonPrefix + "union-branch-filter-escaped";
					return false;
				}
			}
			return true;
		}

		private List<LmdbNativeKernelIr.Node> harvestDepths(int mark) {
			// Flattens depths from mark onward into one node list, placing filters, then removes
			// those depths so the caller can wrap the list in a container node.
			List<LmdbNativeKernelIr.Node> harvested = new ArrayList<>();
			// Columns produced by entry-level nodes and by depths before mark count as available
			// to harvested filters.
			BitSet available = availableColumnsBefore(mark);
			for (int d = mark; d < nodesPerDepth.size(); d++) {
				appendDepthPipeline(harvested, nodesPerDepth.get(d), filtersPerDepth.get(d),
						available, columnDomain(), d, barrierCountBefore(d, 0));
			}
			while (nodesPerDepth.size() > mark) {
				nodesPerDepth.remove(nodesPerDepth.size() - 1);
				filtersPerDepth.remove(filtersPerDepth.size() - 1);
			}
			return harvested;
		}

		private BitSet availableColumnsBefore(int depth) {
			// Columns produced by entry-level nodes and by every depth below the given one.
			BitSet available = new BitSet();
			for (LmdbNativeKernelIr.Node node : entryDepthFilters) {
				node.produced(available);
			}
			for (int d = 0; d < depth; d++) {
				for (LmdbNativeKernelIr.Node node : nodesPerDepth.get(d)) {
					node.produced(available);
				}
			}
			return available;
		}

/**
 * Appends the nodes of one depth to the pipeline, placing each filter as soon as the columns it reads are
 * available, its position lies within its bounds and the barrier count matches its original one. Filters
 * that could not be placed are appended at the end.
 */
	static void appendDepthPipeline(List<LmdbNativeKernelIr.Node> pipeline,
			List<LmdbNativeKernelIr.Node> nodes, List<LmdbNativeKernelIr.Node> filters, BitSet available,
			int columnDomain, int depth, int barrierBeforeDepth) {
		// Without filters the nodes are copied and their outputs added to available, which later
		// depths read.
		if (filters.isEmpty()) {
			for (LmdbNativeKernelIr.Node node : nodes) {
				pipeline.add(node);
				node.produced(available);
			}
			return;
		}
		List<BitSet> filterReads = new ArrayList<>(filters.size());
		List<FilterBounds> filterBounds = new ArrayList<>(filters.size());
		for (LmdbNativeKernelIr.Node filter : filters) {
			BitSet reads = readColumns(filter, columnDomain);
			filterReads.add(reads);
			filterBounds.add(filterBounds(filter, reads, nodes, depth));
		}
		// barriersAt[i] counts reordering barriers before node i, earlier depths included.
		// Example: base 1 and nodes [a,B,c] give [1,1,2,2].
		int[] barriersAt = new int[nodes.size() + 1];
		barriersAt[0] = barrierBeforeDepth;
		for (int i = 0; i < nodes.size(); i++) {
			barriersAt[i + 1] = barriersAt[i] + (nodes.get(i).reorderingBarrier() ? 1 : 0);
		}
		boolean[] emittedFilters = new boolean[filters.size()];
		// Filters are tried before and after each node, so each goes as early as its reads, bounds
		// and barrier count allow.
		for (int i = 0; i < nodes.size(); i++) {
			appendReadyFilters(pipeline, filters, filterReads, filterBounds, emittedFilters, available, i,
					barriersAt[i]);
			LmdbNativeKernelIr.Node node = nodes.get(i);
			pipeline.add(node);
			BitSet produced = new BitSet();
			node.produced(produced);
			available.or(produced);
			appendReadyFilters(pipeline, filters, filterReads, filterBounds, emittedFilters, available, i + 1,
					barriersAt[i + 1]);
		}
		appendReadyFilters(pipeline, filters, filterReads, filterBounds, emittedFilters, available, nodes.size(),
				barriersAt[nodes.size()]);
		// Filters never placed keep their relative order at the end of the depth.
		for (int i = 0; i < filters.size(); i++) {
			if (!emittedFilters[i]) {
				pipeline.add(filters.get(i));
			}
		}
	}

	private static void appendReadyFilters(
			List<LmdbNativeKernelIr.Node> pipeline,
			List<LmdbNativeKernelIr.Node> filters,
			List<BitSet> filterReads,
			List<FilterBounds> filterBounds,
			boolean[] emittedFilters,
			BitSet available,
			int position,
			int barrierCount) {
		while (true) {
			// Picks the first eligible filter in list order, appends it and repeats, so filters
			// ready at once keep their registration order.
			int selected = -1;
			for (int i = 0; i < filters.size(); i++) {
				if (emittedFilters[i]) {
					continue;
				}
				FilterBounds bounds = filterBounds.get(i);
				// Eligible means inside its position bounds, at its original barrier count, with
				// all read columns available, and not jumping an earlier unemitted barrier filter.
				if (position >= bounds.earliest && position <= bounds.latest
						&& barrierCount == bounds.originalBarrierCount && containsAll(available, filterReads.get(i))
						&& !crossesUnemittedFilterBoundary(filters, emittedFilters, i)) {
					selected = i;
					break;
				}
			}
			if (selected < 0) {
				return;
			}
			pipeline.add(filters.get(selected));
			emittedFilters[selected] = true;
		}
	}

	/**
	 * A filter may not move ahead of an earlier unemitted filter when either of them is a reordering
	 * barrier.
	 */
	private static boolean crossesUnemittedFilterBoundary(
			List<LmdbNativeKernelIr.Node> filters, boolean[] emittedFilters, int candidate) {
		boolean candidateBarrier = filters.get(candidate).reorderingBarrier();
		for (int i = 0; i < candidate; i++) {
			if (!emittedFilters[i] && (candidateBarrier || filters.get(i).reorderingBarrier())) {
				return true;
			}
		}
		return false;
	}

	private static FilterBounds filterBounds(
			LmdbNativeKernelIr.Node filter,
			BitSet reads,
			List<LmdbNativeKernelIr.Node> nodes,
			int depth) {
		// A filter with no recorded stage or position is treated as registered at the end of this
		// depth.
		int originalDepth = filter.originalFilterStage < 0 ? depth : filter.originalFilterStage;
		int originalPosition = filter.originalFilterPosition < 0 ? nodes.size() : filter.originalFilterPosition;
		int earliest = 0;
		int latest = nodes.size();
		// A producer of a read column before the original position must run first, so earliest
		// moves past it; one at or after it must not, so latest stops before it. Example: original
		// position 2 and reads produced by nodes 0 and 3 give earliest 1, latest 3.
		for (int i = 0; i < nodes.size(); i++) {
			BitSet produced = new BitSet();
			nodes.get(i).produced(produced);
			if (produced.intersects(reads)) {
				boolean beforeOriginal = depth < originalDepth
						|| (depth == originalDepth && i < originalPosition);
				if (beforeOriginal) {
					earliest = Math.max(earliest, i + 1);
				} else {
					latest = Math.min(latest, i);
				}
			}
		}
		// A barrier filter in its own depth is pinned to its original position, clamped into the
		// node range.
		if (filter.reorderingBarrier() && originalDepth == depth) {
			int pinnedPosition = Math.max(0, Math.min(originalPosition, nodes.size()));
			earliest = Math.max(earliest, pinnedPosition);
			latest = Math.min(latest, pinnedPosition);
		}
		int originalBarrierCount = filter.originalFilterBarrierCount;
		return new FilterBounds(earliest, latest, originalBarrierCount);
	}

	private static final class FilterBounds {
		final int earliest;
		final int latest;
		final int originalBarrierCount;

		FilterBounds(int earliest, int latest, int originalBarrierCount) {
			this.earliest = earliest;
			this.latest = latest;
			this.originalBarrierCount = originalBarrierCount;
		}
	}

	private static boolean containsAll(BitSet available, BitSet required) {
		BitSet missing = (BitSet) required.clone();
		missing.andNot(available);
		return missing.isEmpty();
	}

	private static BitSet readColumns(LmdbNativeKernelIr.Node node, int columnDomain) {
		BitSet reads = new BitSet();
		// Each column is tested alone against readsColumns, giving the exact read set over the
		// first columnDomain columns.
		for (int column = 0; column < columnDomain; column++) {
			BitSet candidate = new BitSet();
			candidate.set(column);
			if (LmdbNativeKernelIr.Kernel.readsColumns(node, candidate)) {
				reads.set(column);
			}
		}
		return reads;
	}

	private boolean lowerExtensionCopies(ExtensionPlan extension) {
		// firstHook marks where this extension's hooks start, so solution scope can be set on its
		// first one.
		int firstHook = bindHooks.size();
		boolean needsSolutionScope = false;
		// An extension needs a row producer below it; with no operands lowered there is nothing to
		// extend.
		if (joinOperands == 0) {
			reason = reasonPrefix + "no-children";
			return false;
		}
		for (CopyBinding copy : extension.copies) {
			needsSolutionScope |= !copy.encounterOrderReplaySafe;
			// Each target must be fresh: the kernel never rebinds a slot that already has a column
			// or entry value.
			if (!slotFresh(copy.targetSlot)) {
				reason = reasonPrefix + "bind-target-bound";
				return false;
			}
			if (copy.termChecked) {
				reason = reasonPrefix + "bind-computed-value";
				return false;
			}
			if (copy.semanticValue != null || !copy.encounterOrderReplaySafe) {
				// Such copies go through a general hook with no scalar reuse around them.
				reusableScalars.clear();
				if (!lowerGeneralCopy(copy)) {
					return false;
				}
				reusableScalars.clear();
				continue;
			}
			if (copy.computedValue != null) {
				if (!lowerComputedValueCopy(copy)) {
					return false;
				}
				continue;
			}
			if (copy.computed != null) {
				if (!lowerComputedCopy(copy)) {
					return false;
				}
				continue;
			}
			LmdbNativeKernelIr.Operand source;
			// A plain copy: a slot source resolves as an expression operand, a constant source
			// becomes a pooled constant.
			if (copy.sourceSlot >= 0) {
				source = expressionOperand(copy.sourceSlot);
				if (source == null) {
					// No direct operand for the source slot: fall back to a general hook.
					if (!lowerGeneralCopy(copy)) {
						return false;
					}
					continue;
				}
			} else {
				source = LmdbNativeKernelIr.Operand.constant(constantIndex(copy.constant));
			}
			// Error-to-null copies whose source may be null need the general hook.
			if (copy.setNullOnError && operandMaybeNull(source)) {
				if (!lowerGeneralCopy(copy)) {
					return false;
				}
				continue;
			}
			int target = newColumn(copy.targetSlot);
			// A copy of a possibly unbound source is itself possibly unbound.
			if (operandMaybeNull(source)) {
				optionalColMask |= 1L << target;
			}
			// A copy of a column drawn from an ordered domain inherits that domain marker.
			if (source.kind == 2 && source.index < columnOrderedDomains.size()) {
				int orderedDomain = columnOrderedDomains.get(source.index);
				if (orderedDomain >= 0) {
					markOrderedDomain(target, orderedDomain);
				}
			}
			currentDepthNodes().add(new LmdbNativeKernelIr.BindAlias(source, target));
		}
		// When any copy in the extension is not replay-safe, the first hook added here is given
		// solution scope.
		if (needsSolutionScope && bindHooks.size() > firstHook) {
			bindHooks.set(firstHook,
					bindHooks.get(firstHook).withSolutionScope());
		}
		return true;
	}

	/**
	 * Lowers a copy to a general bind hook over every slot of its required mask, reusing the column of an
	 * earlier identical scalar where possible.
	 */
	private boolean lowerGeneralCopy(CopyBinding copy) {
		// Disabled bind hooks make every computed copy decline with bind-computed.
		if (!bindHooksEnabled()) {
			reason = reasonPrefix + "bind-computed";
			return false;
		}
		long mask = copy.requiredMask();
		if (mask < 0) {
			// Unknown inputs: pass every available column.
			mask = availableColumnMask();
		}
		int[] inputSlots = slots(mask, slotColumn.length);
		LmdbNativeKernelIr.Operand[] args = new LmdbNativeKernelIr.Operand[inputSlots.length];
		for (int i = 0; i < args.length; i++) {
			LmdbNativeKernelIr.Operand operand = expressionOperand(inputSlots[i]);
			// A required slot without an operand is passed the id -1, the value this code also
			// uses for a missing binding.
			args[i] = operand == null
					? LmdbNativeKernelIr.Operand.constant(constantIndex(-1L))
					: operand;
		}
		// An identical earlier scalar over the same operands is aliased instead of recomputed.
		NativeScalarPlan scalarPlan = planForCopy(copy);
		int reusableColumn = reusableScalarColumn(copy, scalarPlan, args);
		if (reusableColumn >= 0) {
			int target = newColumn(copy.targetSlot);
			optionalColMask |= 1L << target;
			currentDepthNodes().add(
					new LmdbNativeKernelIr.BindAlias(
							LmdbNativeKernelIr.Operand.col(reusableColumn), target));
			return true;
		}
		int target = newColumn(copy.targetSlot);
		// Hook outputs are always marked optional.
		optionalColMask |= 1L << target;
		bindHooks.add(new LmdbNativeKernelBindings.BindHook(copy, inputSlots));
		// A hook is effectful exactly when no reuse key can be formed, so effectful hooks are
		// never remembered for reuse.
		boolean effectful = scalarPlan == null || !scalarCanReuseAcrossSolutions(scalarPlan)
				|| !copy.encounterOrderReplaySafe;
		currentDepthNodes().add(new LmdbNativeKernelIr.BindHook(
				bindHooks.size() - 1, args, target, effectful));
		rememberReusableScalar(copy, scalarPlan, args, target);
		BIND_HOOK_LOWERINGS.incrementAndGet();
		return true;
	}

	private boolean lowerComputedCopy(CopyBinding copy) {
		if (!bindHooksEnabled()) {
			reason = reasonPrefix + "bind-computed";
			return false;
		}
		if (!copy.computed.encounterOrderReplaySafe()) {
			reason = reasonPrefix + "bind-computed-unstable";
			return false;
		}
		long mask = copy.computed.requiredMask();
		// An expression without inputs that evaluates to a term is folded into a constant alias.
		if (mask == 0L) {
			long folded = copy.computed.id(slot -> -1L);
			if (folded != -1L) {
				int target = newColumn(copy.targetSlot);
				currentDepthNodes().add(new LmdbNativeKernelIr.BindAlias(
						LmdbNativeKernelIr.Operand.constant(constantIndex(folded)), target));
				return true;
			}
		}
		// Up to two inputs use a direct hook over their operands; more inputs, or an input without
		// an operand, fall back to the general hook.
		int bits = Long.bitCount(mask);
		// More than two inputs go through the general hook.
		if (bits > 2) {
			return lowerGeneralCopy(copy);
		}
		int[] argSlots = new int[bits];
		LmdbNativeKernelIr.Operand[] args = new LmdbNativeKernelIr.Operand[bits];
		// Operands are collected in ascending slot order; out stops the loop once every set bit is
		// seen.
		for (int out = 0, slot = 0; slot < Long.SIZE && out < bits; slot++) {
			if (((mask >>> slot) & 1L) != 0) {
				LmdbNativeKernelIr.Operand operand = expressionOperand(slot);
				if (operand == null) {
					return lowerGeneralCopy(copy);
				}
				argSlots[out] = slot;
				args[out++] = operand;
			}
		}
		NativeScalarPlan scalarPlan = copy.computed.scalarPlan();
		int reusableColumn = reusableScalarColumn(copy, scalarPlan, args);
		if (reusableColumn >= 0) {
			int target = newColumn(copy.targetSlot);
			optionalColMask |= 1L << target;
			currentDepthNodes().add(
					new LmdbNativeKernelIr.BindAlias(
							LmdbNativeKernelIr.Operand.col(reusableColumn), target));
			return true;
		}
		int target = newColumn(copy.targetSlot);
		optionalColMask |= 1L << target;
		bindHooks.add(new LmdbNativeKernelBindings.BindHook(copy, argSlots));
		boolean effectful = scalarPlan == null || !scalarCanReuseAcrossSolutions(scalarPlan)
				|| !copy.encounterOrderReplaySafe;
		currentDepthNodes().add(new LmdbNativeKernelIr.BindHook(
				bindHooks.size() - 1, args, target, effectful));
		rememberReusableScalar(copy, scalarPlan, args, target);
		BIND_HOOK_LOWERINGS.incrementAndGet();
		return true;
	}

	private boolean lowerComputedValueCopy(CopyBinding copy) {
		if (!bindHooksEnabled()) {
			reason = reasonPrefix + "bind-computed";
			return false;
		}
		// Value-computed copies must be replay-safe; there is no general-hook escape for an
		// unstable one.
		if (!copy.encounterOrderReplaySafe) {
			reason = reasonPrefix + "bind-computed-unstable";
			return false;
		}
		long mask = copy.computedValue.requiredMask;
		int bits = Long.bitCount(mask);
		if (bits > 2) {
			return lowerGeneralCopy(copy);
		}
		int[] argSlots = new int[bits];
		LmdbNativeKernelIr.Operand[] args = new LmdbNativeKernelIr.Operand[bits];
		for (int out = 0, slot = 0; slot < Long.SIZE && out < bits; slot++) {
			if (((mask >>> slot) & 1L) != 0) {
				LmdbNativeKernelIr.Operand operand = expressionOperand(slot);
				if (operand == null) {
					return lowerGeneralCopy(copy);
				}
				argSlots[out] = slot;
				args[out++] = operand;
			}
		}
		NativeScalarPlan scalarPlan = copy.computedValue.scalarPlan();
		int reusableColumn = reusableScalarColumn(copy, scalarPlan, args);
		if (reusableColumn >= 0) {
			int target = newColumn(copy.targetSlot);
			optionalColMask |= 1L << target;
			currentDepthNodes().add(
					new LmdbNativeKernelIr.BindAlias(
							LmdbNativeKernelIr.Operand.col(reusableColumn), target));
			return true;
		}
		int target = newColumn(copy.targetSlot);
		optionalColMask |= 1L << target;
		bindHooks.add(new LmdbNativeKernelBindings.BindHook(copy, argSlots));
		// The replay-safe test is left out here because it was enforced on entry.
		boolean effectful = scalarPlan == null || !scalarCanReuseAcrossSolutions(scalarPlan);
		currentDepthNodes().add(new LmdbNativeKernelIr.BindHook(
				bindHooks.size() - 1, args, target, effectful));
		rememberReusableScalar(copy, scalarPlan, args, target);
		BIND_HOOK_LOWERINGS.incrementAndGet();
		return true;
	}

	private static NativeScalarPlan planForCopy(CopyBinding copy) {
		// Scalar plan of a computed or value-computed copy; null for copies with neither, which
		// are never reused.
		if (copy.computed != null) {
			return copy.computed.scalarPlan();
		}
		return copy.computedValue == null ? null : copy.computedValue.scalarPlan();
	}

	/**
	 * Returns the column of an earlier identical reusable scalar over the same operands, or -1. Copies
	 * targeting a pinned slot never reuse a column.
	 */
	private int reusableScalarColumn(CopyBinding copy, NativeScalarPlan plan,
			LmdbNativeKernelIr.Operand[] args) {
		// Pinned targets must write their pinned column, so an alias to another column is never
		// used for them.
		if (pinnedColumns.containsKey(copy.targetSlot)) {
			return -1;
		}
		ScalarReuseKey key = scalarReuseKey(copy, plan, args);
		if (key == null) {
			return -1;
		}
		Integer column = reusableScalars.get(key);
		return column == null ? -1 : column.intValue();
	}

	private void rememberReusableScalar(CopyBinding copy, NativeScalarPlan plan,
			LmdbNativeKernelIr.Operand[] args, int target) {
		ScalarReuseKey key = scalarReuseKey(copy, plan, args);
		if (key != null) {
			reusableScalars.put(key, target);
		}
	}

	private ScalarReuseKey scalarReuseKey(CopyBinding copy, NativeScalarPlan plan,
			LmdbNativeKernelIr.Operand[] args) {
		// No key, and so no reuse, for copies without a reusable plan, unstable copies or missing
		// arguments; an operand of kind 0 also rules reuse out.
		if (plan == null || !scalarCanReuseAcrossSolutions(plan) || !copy.encounterOrderReplaySafe
				|| args == null) {
			return null;
		}
		List<ScalarReuseOperand> operands = new ArrayList<>(args.length);
		for (LmdbNativeKernelIr.Operand arg : args) {
			if (arg == null || arg.kind == 0) {
				return null;
			}
			operands.add(new ScalarReuseOperand(arg.kind, arg.index));
		}
		// The key includes setNullOnError so copies differing only in error handling do not share
		// a column.
		return new ScalarReuseKey(plan, operands, copy.encounterOrderReplaySafe,
				copy.setNullOnError);
	}

	private static boolean scalarCanReuseAcrossSolutions(NativeScalarPlan plan) {
		return plan.canReuseAcrossSolutions(plan.scopedEvaluation());
	}

	boolean lowerPattern(PatternPlan pattern) {
		// Each pattern operand gets its own depth, starting a new nesting level for its producer
		// nodes.
		openDepth();
		return lowerPatternInline(pattern);
	}

	private boolean lowerPath(PathPlan path) {
		// Only single-step paths over a free, unnamed, non-constant context are lowered directly.
		if (path.steps.length != 1 || path.namedContextScope || path.ctx.hasSlot() || path.ctx.isConstant()) {
			reason = reasonPrefix + "path-guards";
			return false;
		}
		if (path.contexts.isEmpty()) {
			reason = reasonPrefix + "path-empty-contexts";
			return false;
		}
		PathStep step = path.steps[0];
		// Scan-preferred predicates return false without a reason so lowerJoinOperand falls back
		// to a native operator.
		if (prefersPredicateScan(step.predicate)) {
			return false;
		}
		// The step must run from subject to object.
		if (step.subjPos != 0 || step.objPos != 2) {
			reason = reasonPrefix + "path-orientation";
			return false;
		}
		// Zero-length paths allow 0 hops, so the start node itself is also reached.
		int minHops = path.zeroLength ? 0 : 1;
		LmdbNativeKernelIr.Operand subject = pathEndpoint(path.subjSlot, path.subjConst);
		LmdbNativeKernelIr.Operand object = pathEndpoint(path.objSlot, path.objConst);
		LmdbNativeKernelIr.Operand[] contexts = pathContexts(path);
		// Endpoints that may be null are not lowered.
		if ((subject != null && operandMaybeNull(subject)) || (object != null && operandMaybeNull(object))) {
			reason = reasonPrefix + "path-endpoint-maybe-null";
			return false;
		}
		// Subject bound, object fresh: expand forward from the subject; the mirrored case expands
		// backward from the object.
		if (subject != null && object == null && path.objSlot >= 0 && slotFresh(path.objSlot)) {
			openDepth();
			int adj = adjacency(step.predicate, true, false);
			currentDepthNodes().add(new LmdbNativeKernelIr.PathExpand(
					adj, subject, newColumn(path.objSlot), minHops, contexts));
			// The bound endpoint gets a column of its own if it only had an entry or constant
			// operand.
			preservePathSourceBinding(path.subjSlot, subject);
			return true;
		}
		if (object != null && subject == null && path.subjSlot >= 0 && slotFresh(path.subjSlot)) {
			openDepth();
			int adj = adjacency(step.predicate, false, false);
			currentDepthNodes().add(new LmdbNativeKernelIr.PathExpand(
					adj, object, newColumn(path.subjSlot), minHops, contexts));
			preservePathSourceBinding(path.objSlot, object);
			return true;
		}
		if (subject == null && object == null
				&& path.subjSlot >= 0 && path.objSlot >= 0 && path.subjSlot != path.objSlot
				&& slotFresh(path.subjSlot) && slotFresh(path.objSlot)) {
			// Zero-length paths with fixed contexts are not lowered.
			if (minHops == 0 && contexts.length > 0) {
				reason = reasonPrefix + "path-zero-free-fixed-contexts";
				return false;
			}
			// A free zero-length path enumerates all terms, which needs scan sources.
			if (minHops == 0 && !scanSourcesEnabled()) {
				reason = reasonPrefix + "path-shape";
				return false;
			}
			// Both endpoints fresh: start nodes come from all terms for a zero-length path or from
			// the adjacency's keys otherwise, then each start is expanded.
			openDepth();
			// Key enumeration on the adjacency is requested only when starts are drawn from it.
			int adj = adjacency(step.predicate, true, minHops == 1);
			int startColumn = newColumn(path.subjSlot);
			if (minHops == 0) {
				currentDepthNodes().add(new LmdbNativeKernelIr.EnumerateTerms(
						scan(null, null), startColumn));
			} else {
				currentDepthNodes().add(new LmdbNativeKernelIr.EnumerateAdjKeys(
						adj, startColumn, -1));
			}
			currentDepthNodes().add(new LmdbNativeKernelIr.PathExpand(adj,
					LmdbNativeKernelIr.Operand.col(startColumn), newColumn(path.objSlot),
					minHops, contexts));
			return true;
		}
		reason = reasonPrefix + "path-shape";
		return false;
	}

	private void preservePathSourceBinding(int slot, LmdbNativeKernelIr.Operand source) {
		// Only slots still without a column get an alias; constants and absent slots are skipped.
		if (slot >= 0 && source != null && slotColumn[slot] < 0) {
			currentDepthNodes().add(new LmdbNativeKernelIr.BindAlias(source, newColumn(slot)));
		}
	}

	private LmdbNativeKernelIr.Operand[] pathContexts(PathPlan path) {
		// Unfixed contexts pass no context operands; fixed ones pass each allowed context id as a
		// constant.
		if (!path.contexts.isFixed()) {
			return new LmdbNativeKernelIr.Operand[0];
		}
		LmdbNativeKernelIr.Operand[] contexts = new LmdbNativeKernelIr.Operand[path.contexts.ids.length];
		for (int i = 0; i < contexts.length; i++) {
			contexts[i] = LmdbNativeKernelIr.Operand.constant(constantIndex(path.contexts.ids[i]));
		}
		return contexts;
	}

	private LmdbNativeKernelIr.Operand pathEndpoint(int slot, long constant) {
		// -1 means the endpoint is not a constant; a slotted endpoint resolves through slotOperand
		// and may be null when unbound.
		if (constant != -1L) {
			return LmdbNativeKernelIr.Operand.constant(constantIndex(constant));
		}
		return slot >= 0 ? slotOperand(slot) : null;
	}

		private boolean lowerPatternInline(PatternPlan pattern) {
			// Attempts run in a fixed order: nullable inputs to a native operator, planned ranges,
			// preferred scans, variable predicates by scan, predicate-set scans,
			// variable-predicate nodes, constant-predicate shapes, then a final scan.
			PhysicalPattern physical = physicalPattern(pattern);
			PatternPlan physicalPattern = physical.pattern;
			// Nullable inputs are checked on the original pattern, before bind-constant terms are
			// stripped.
			if (hasNullableInputs(pattern)) {
				return lowerNativeOperator(pattern);
			}
			if (physicalPattern.range != null) {
				// A planned index range is either kept as a range scan or the pattern is declined.
				if (rangeScanCompatible(physicalPattern) && lowerPatternAsScan(physicalPattern)) {
					return appendPhysicalBindings(physical, true);
				}
				reason = rangeDeclineReason(physicalPattern);
				return false;
			}
			if (preferScans && lowerPatternAsScan(physicalPattern)) {
				return appendPhysicalBindings(physical, true);
			}
			if (scanVariablePredicates && !physicalPattern.p.isConstant()
					&& lowerPatternAsScan(physicalPattern)) {
				MIXED_BINDING_LOWERINGS.incrementAndGet();
				return appendPhysicalBindings(physical, true);
			}
			if (scanPredicates != null && physicalPattern.p.isConstant()
					&& !physicalPattern.p.hasSlot()
					&& scanPredicates.contains(physicalPattern.p.constant)
					&& lowerPatternAsScan(physicalPattern)) {
				MIXED_BINDING_LOWERINGS.incrementAndGet();
				return appendPhysicalBindings(physical, true);
			}
			// A pattern mentions a context when it has a named scope, a constant or slotted
			// context, or fixed contexts.
			boolean ctxBearing = physicalPattern.namedContextScope
					|| physicalPattern.c.isConstant()
					|| physicalPattern.c.hasSlot()
					|| physicalPattern.contexts.isFixed();
			// Fixed contexts are left to the scan path; a context term that is both constant and slotted is too.
			boolean ctxLowerable = ctxBearing
					&& contextColumnsEnabled()
					&& !physicalPattern.contexts.isFixed()
					&& (!physicalPattern.c.isConstant() || !physicalPattern.c.hasSlot());
			// Variable predicates are tried before the constant-predicate shapes.
			boolean variablePredicate = !physicalPattern.p.isConstant()
					&& !physicalPattern.hasRepeatedSlot()
					&& (!ctxBearing || ctxLowerable)
					&& physicalPattern.statementOrder == null;
			// Variable-predicate patterns that cannot lower here continue to the scan fallback at
			// the end.
			if (variablePredicate && lowerVariablePredicatePattern(physicalPattern, ctxLowerable)) {
				return appendPhysicalBindings(physical, true);
			}
			if (!physicalPattern.hasRepeatedSlot()
					&& physicalPattern.p.isConstant() && !physicalPattern.p.hasSlot()
					&& (!ctxBearing || ctxLowerable)) {
				// An ordered constant-predicate pattern must be a scan; a refused scan declines
				// rather than trying other shapes.
				if (physicalPattern.statementOrder != null) {
					if (lowerPatternAsScan(physicalPattern)) {
						return appendPhysicalBindings(physical, true);
					}
					reason = reasonPrefix + "pattern-ordered-scan";
					return false;
				}
				LmdbNativeKernelIr.Operand ctxMatch = null;
				boolean ctxProject = false;
				boolean ctxExclude = physicalPattern.namedContextScope;
				// A constant context is matched; a slotted context is matched when bound and
				// projected into a new column when free; a named scope excludes the default
				// context.
				if (ctxLowerable) {
					if (physicalPattern.c.isConstant()) {
						ctxMatch = LmdbNativeKernelIr.Operand.constant(constantIndex(physicalPattern.c.constant));
					} else if (physicalPattern.c.hasSlot()) {
						LmdbNativeKernelIr.Operand bound = slotOperand(physicalPattern.c.slot);
						if (bound != null) {
							ctxMatch = bound;
						} else {
							ctxProject = true;
						}
					}
				}
				boolean ctxActive = ctxMatch != null || ctxProject || ctxExclude;
				// One constant endpoint and a fresh other endpoint: enumerate the pattern domain.
				if (!ctxActive && physicalPattern.s.isConstant() && !physicalPattern.s.hasSlot()
						&& !physicalPattern.o.isConstant() && physicalPattern.o.hasSlot()
						&& slotFresh(physicalPattern.o.slot)) {
					int domain = patternDomainIndex(physicalPattern.p.constant,
							physicalPattern.s.constant, true);
					int column = newColumn(physicalPattern.o.slot);
					boolean sortedKeys = patternDomainHasSemanticOrder();
					if (sortedKeys) {
						markOrderedDomain(column, domain);
					}
					currentDepthNodes().add(new LmdbNativeKernelIr.EnumerateDomain(domain, column, false, null,
							sortedKeys));
					return appendPhysicalBindings(physical, true);
				}
				if (!ctxActive && physicalPattern.o.isConstant() && !physicalPattern.o.hasSlot()
						&& !physicalPattern.s.isConstant() && physicalPattern.s.hasSlot()
						&& slotFresh(physicalPattern.s.slot)) {
					int domain = patternDomainIndex(physicalPattern.p.constant,
							physicalPattern.o.constant, false);
					int column = newColumn(physicalPattern.s.slot);
					boolean sortedKeys = patternDomainHasSemanticOrder();
					if (sortedKeys) {
						markOrderedDomain(column, domain);
					}
					currentDepthNodes().add(new LmdbNativeKernelIr.EnumerateDomain(domain, column, false, null,
							sortedKeys));
					// The freshly bound subject slot is recorded as assured.
					assuredMask |= 1L << physicalPattern.s.slot;
					return appendPhysicalBindings(physical, true);
				}
				LmdbNativeKernelIr.Operand subject = operandOf(physicalPattern.s);
				LmdbNativeKernelIr.Operand object = operandOf(physicalPattern.o);
				// The subject slot is marked assured before the probe shapes are chosen.
				if (physicalPattern.s.hasSlot()) {
					assuredMask |= 1L << physicalPattern.s.slot;
				}
				// One endpoint bound: probe the adjacency from it into a fresh column for the
				// other endpoint, projecting the context when requested.
				if (subject != null && object == null && physicalPattern.o.hasSlot()) {
					int adj = adjacency(physicalPattern.p.constant, true, false);
					currentDepthNodes()
							.add(new LmdbNativeKernelIr.Probe(adj, subject, newColumn(physicalPattern.o.slot),
									ctxProject ? newColumn(physicalPattern.c.slot) : -1, ctxMatch, ctxExclude));
					witnessCtxLowering(ctxActive);
					return appendPhysicalBindings(physical, true);
				}
				if (object != null && subject == null && physicalPattern.s.hasSlot()) {
					int adj = adjacency(physicalPattern.p.constant, false, false);
					currentDepthNodes()
							.add(new LmdbNativeKernelIr.Probe(adj, object, newColumn(physicalPattern.s.slot),
									ctxProject ? newColumn(physicalPattern.c.slot) : -1, ctxMatch, ctxExclude));
					witnessCtxLowering(ctxActive);
					return appendPhysicalBindings(physical, true);
				}
				if (subject != null && object != null) {
					if (ctxActive) {
						// Both endpoints bound under a context constraint: only a scan fits.
						if (lowerPatternAsScan(physicalPattern)) {
							return appendPhysicalBindings(physical, true);
						}
						reason = reasonPrefix + "pattern-ctx-shape";
						return false;
					}
					// Both bound with no context work: a closing probe checks the edge with its
					// multiplicity flag set, which sinkDistinct may later clear.
					int adj = adjacency(physicalPattern.p.constant, true, false);
					currentDepthNodes()
							.add(new LmdbNativeKernelIr.ProbeClose(adj, subject, object, true,
									LmdbNativeKernelIr.probeCloseSeekEnabled()));
					return appendPhysicalBindings(physical, true);
				}
				// Both endpoints free: enumerate the adjacency keys and their values.
				if (subject == null && object == null
						&& physicalPattern.s.hasSlot() && physicalPattern.o.hasSlot()) {
					// Key enumeration is requested on the forward adjacency; each key is followed
					// by its values.
					int adj = adjacency(physicalPattern.p.constant, true, true);
					int keyColumn = newColumn(physicalPattern.s.slot);
					int valueColumn = newColumn(physicalPattern.o.slot);
					currentDepthNodes()
							.add(new LmdbNativeKernelIr.EnumerateAdjKeys(adj, keyColumn, valueColumn,
									ctxProject ? newColumn(physicalPattern.c.slot) : -1, ctxMatch, ctxExclude));
					witnessCtxLowering(ctxActive);
					return appendPhysicalBindings(physical, true);
				}
				reason = reasonPrefix + "pattern-shape";
				return false;
			}
			// Anything else falls back to a scan.
			if (lowerPatternAsScan(physicalPattern)) {
				return appendPhysicalBindings(physical, true);
			}
			reason = reasonPrefix + "pattern-guards";
			return false;
		}

		private boolean lowerVariablePredicatePattern(PatternPlan pattern, boolean ctxLowerable) {
			// Node-predicate projection views are used when enabled; otherwise enumerations use a
			// wildcard view.
			boolean projection = LmdbNativeKernelIr.nodePredicatesEnabled();
			boolean wildcard = true;
			if (!pattern.p.isConstant() && pattern.p.hasSlot()) {
				LmdbNativeKernelIr.Operand ctxMatch = null;
				boolean ctxProject = false;
				boolean ctxExclude = pattern.namedContextScope;
				if (ctxLowerable) {
					if (pattern.c.isConstant()) {
						ctxMatch = LmdbNativeKernelIr.Operand.constant(constantIndex(pattern.c.constant));
					} else if (pattern.c.hasSlot()) {
						LmdbNativeKernelIr.Operand bound = slotOperand(pattern.c.slot);
						if (bound != null) {
							ctxMatch = bound;
						} else {
							ctxProject = true;
						}
					}
				}
				boolean ctxActive = ctxMatch != null || ctxProject || ctxExclude;
				LmdbNativeKernelIr.Operand subject = operandOf(pattern.s);
				LmdbNativeKernelIr.Operand object = operandOf(pattern.o);
				LmdbNativeKernelIr.Operand predicate = slotOperand(pattern.p.slot);
				// A bound predicate probes a dynamic view; a fresh one is enumerated below.
				if (predicate != null) {
					if (subject != null && object == null && pattern.o.hasSlot()
							&& slotFresh(pattern.o.slot)) {
						int view = dynamicView(true);
						currentDepthNodes().add(new LmdbNativeKernelIr.ProbeVariable(view, true, subject,
								predicate, newColumn(pattern.o.slot),
								ctxProject ? newColumn(pattern.c.slot) : -1, ctxMatch, ctxExclude));
					} else if (object != null && subject == null && pattern.s.hasSlot()
							&& slotFresh(pattern.s.slot)) {
						int view = dynamicView(false);
						currentDepthNodes().add(new LmdbNativeKernelIr.ProbeVariable(view, false, object,
								predicate, newColumn(pattern.s.slot),
								ctxProject ? newColumn(pattern.c.slot) : -1, ctxMatch, ctxExclude));
						assuredMask |= 1L << pattern.s.slot;
					} else if (subject != null && object != null && !ctxActive) {
						int view = dynamicView(true);
						currentDepthNodes().add(new LmdbNativeKernelIr.ProbeClose(view, true, predicate,
								subject, object, true, LmdbNativeKernelIr.probeCloseSeekEnabled()));
					} else if (subject == null && object == null
							&& pattern.s.hasSlot() && pattern.o.hasSlot()
							&& slotFresh(pattern.s.slot) && slotFresh(pattern.o.slot)
							&& wildcard) {
						int view = wildcardView(true);
						currentDepthNodes().add(new LmdbNativeKernelIr.EnumerateAdjKeys(view, true, predicate,
								newColumn(pattern.s.slot), newColumn(pattern.o.slot),
								ctxProject ? newColumn(pattern.c.slot) : -1, ctxMatch, ctxExclude, false, null));
						assuredMask |= 1L << pattern.s.slot;
					} else {
						return false;
					}
					witnessCtxLowering(ctxActive);
					VARIABLE_PREDICATE_LOWERINGS.incrementAndGet();
					return true;
				}
				// An unbound predicate must be fresh, since it will receive a new column.
				if (!slotFresh(pattern.p.slot)) {
					return false;
				}
				if (subject != null && object == null && pattern.o.hasSlot()
						&& slotFresh(pattern.o.slot)) {
					int predicateColumn = newColumn(pattern.p.slot);
					boolean useProjection = projection;
					int view = useProjection ? nodePredicateView(true) : wildcardView(true);
					currentDepthNodes().add(new LmdbNativeKernelIr.EnumeratePredicates(view,
							!useProjection, true, LmdbWildcardPhysicalDemand.Demand.PAYLOAD, subject, null,
							predicateColumn, newColumn(pattern.o.slot),
							ctxProject ? newColumn(pattern.c.slot) : -1, ctxMatch, ctxExclude));
				} else if (object != null && subject == null && pattern.s.hasSlot()
						&& slotFresh(pattern.s.slot)) {
					int predicateColumn = newColumn(pattern.p.slot);
					boolean useProjection = projection;
					int view = useProjection ? nodePredicateView(false) : wildcardView(false);
					currentDepthNodes().add(new LmdbNativeKernelIr.EnumeratePredicates(view,
							!useProjection, false, LmdbWildcardPhysicalDemand.Demand.PAYLOAD, object, null,
							predicateColumn, newColumn(pattern.s.slot),
							ctxProject ? newColumn(pattern.c.slot) : -1, ctxMatch, ctxExclude));
					assuredMask |= 1L << pattern.s.slot;
				} else if (subject != null && object != null && wildcard) {
					// Both endpoints bound: enumerate the predicates linking them.
					int predicateColumn = newColumn(pattern.p.slot);
					int view = wildcardView(true);
					currentDepthNodes().add(new LmdbNativeKernelIr.EnumeratePredicates(view, true, true,
							LmdbWildcardPhysicalDemand.Demand.PAYLOAD, subject, object, predicateColumn, -1,
							ctxProject ? newColumn(pattern.c.slot) : -1, ctxMatch, ctxExclude));
				} else if (subject == null && object == null
						&& pattern.s.hasSlot() && pattern.o.hasSlot()
						&& slotFresh(pattern.s.slot) && slotFresh(pattern.o.slot)
						&& wildcard) {
					int predicateColumn = newColumn(pattern.p.slot);
					int view = wildcardView(true);
					currentDepthNodes().add(new LmdbNativeKernelIr.EnumerateWildcard(view, true,
							LmdbWildcardPhysicalDemand.Demand.PAYLOAD, newColumn(pattern.s.slot),
							predicateColumn, newColumn(pattern.o.slot),
							ctxProject ? newColumn(pattern.c.slot) : -1, ctxMatch, ctxExclude));
					assuredMask |= 1L << pattern.s.slot;
				} else {
					return false;
				}
				witnessCtxLowering(ctxActive);
				VARIABLE_PREDICATE_LOWERINGS.incrementAndGet();
				return true;
			}
			return false;
		}

		private void witnessCtxLowering(boolean ctxActive) {
			if (ctxActive) {
				CONTEXT_COLUMN_LOWERINGS.incrementAndGet();
			}
		}

		private boolean lowerPatternAsScan(PatternPlan pattern) {
			// Scans need scan sources, permission for fixed contexts and no bind-constant terms;
			// an empty context set matches nothing and is not scanned.
			if (!scanSourcesEnabled()) {
				return false;
			}
			if (pattern.contexts.isFixed() && !allowFixedContexts) {
				// Fixed contexts are only scanned when explicitly allowed.
				return false;
			}
			// Position 3 of the scan is the context: an output column, or a constant/bound operand to match.
			if (pattern.contexts.isEmpty()
					|| pattern.s.bindConstant || pattern.o.bindConstant || pattern.p.bindConstant || pattern.c.bindConstant) {
				return false;
			}
			if (pattern.contexts.isFixed() && pattern.contexts.ids.length > 1
					&& pattern.statementOrder != null) {
				// One ordered scan cannot be split across several fixed contexts.
				return false;
			}
			if (pattern.namedContextScope && !pattern.c.hasSlot() && !pattern.c.isConstant()) {
				// A named-context scope needs a context term to filter on.
				return false;
			}
			LmdbNativeKernelIr.Operand[] terms = new LmdbNativeKernelIr.Operand[4];
			int[] outCols = {-1, -1, -1, -1};
			// Claimed slots cover subject, predicate and object so a repeated slot becomes an
			// equality filter; the context position is handled separately.
			int[] claimedSlots = {-1, -1, -1};
			List<LmdbNativeKernelIr.Node> repeats = new ArrayList<>(0);
			if (!scanTerm(pattern.s, 0, terms, outCols, claimedSlots, repeats)
					|| !scanTerm(pattern.p, 1, terms, outCols, claimedSlots, repeats)
					|| !scanTerm(pattern.o, 2, terms, outCols, claimedSlots, repeats)) {
				return false;
			}
			LmdbNativeKernelIr.Operand contextOperand = null;
			if (pattern.c.isConstant()) {
				contextOperand = LmdbNativeKernelIr.Operand.constant(constantIndex(pattern.c.constant));
			} else if (pattern.c.hasSlot()) {
				contextOperand = operandOf(pattern.c);
			}
			// A slotted context is matched when it resolves to an operand and written to a new
			// column otherwise; a constant context is always matched.
			if (pattern.c.hasSlot()) {
				if (contextOperand != null) {
					terms[3] = contextOperand;
				} else {
					// An unbound context slot gets its own output column.
					outCols[3] = newColumn(pattern.c.slot);
				}
			} else if (contextOperand != null) {
				terms[3] = contextOperand;
			}
			if (outCols[0] < 0 && outCols[1] < 0 && outCols[2] < 0 && outCols[3] < 0) {
				// A scan with every term bound still needs one output column.
				outCols[3] = scratchColumn();
			}
			// The subject slot is assured after a scan; predicate and object slots are not
			// recorded.
			if (pattern.s.hasSlot()) {
				assuredMask |= 1L << pattern.s.slot;
			}
			if (pattern.contexts.isFixed()) {
				// Fixed contexts expand to one scan per context, unioned when there are several.
				if (!lowerFixedContextScans(pattern, terms, outCols, contextOperand)) {
					return false;
				}
			} else {
				currentDepthNodes().add(new LmdbNativeKernelIr.ScanQuad(
						scan(pattern.statementOrder, pattern.range, false), terms, outCols));
			}
			// Repeat filters follow the scan that writes both columns.
			currentDepthNodes().addAll(repeats);
			if (pattern.namedContextScope) {
				// Named-context scope filters out context id 0.
				LmdbNativeKernelIr.Operand projectedContext = contextOperand != null
						? contextOperand
						: LmdbNativeKernelIr.Operand.col(outCols[3]);
				currentDepthNodes().add(new LmdbNativeKernelIr.FilterCompareId(true,
						projectedContext, LmdbNativeKernelIr.Operand.constant(constantIndex(0L))));
			}
			return true;
		}

		private boolean lowerFixedContextScans(PatternPlan pattern, LmdbNativeKernelIr.Operand[] terms,
				int[] outCols, LmdbNativeKernelIr.Operand contextOperand) {
			long[] contextIds;
			if (pattern.c.isConstant()) {
				// A constant context outside the fixed set can match nothing, so the pattern is
				// not lowered this way.
				if (!pattern.contexts.contains(pattern.c.constant)) {
					return false;
				}
				contextIds = new long[] { pattern.c.constant };
			} else {
				contextIds = pattern.contexts.ids;
			}
			List<List<LmdbNativeKernelIr.Node>> branches = contextIds.length > 1
					? new ArrayList<>(contextIds.length) : null;
			for (long contextId : contextIds) {
				LmdbNativeKernelIr.Operand fixedContext = LmdbNativeKernelIr.Operand.constant(
						constantIndex(contextId));
				LmdbNativeKernelIr.Operand[] armTerms = terms.clone();
				armTerms[3] = fixedContext;
				List<LmdbNativeKernelIr.Node> arm = new ArrayList<>(2);
				// A bound context slot is compared with each fixed context id before that
				// context's scan.
				if (pattern.c.hasSlot() && contextOperand != null) {
					arm.add(new LmdbNativeKernelIr.FilterCompareId(false, contextOperand, fixedContext));
				}
				arm.add(new LmdbNativeKernelIr.ScanQuad(
						scan(pattern.statementOrder, pattern.range, false), armTerms, outCols));
				if (branches == null) {
					currentDepthNodes().addAll(arm);
				} else {
					branches.add(arm);
				}
			}
			if (branches != null) {
				// Several fixed contexts become a union of one scan per context.
				currentDepthNodes().add(new LmdbNativeKernelIr.Union(branches));
			}
			return true;
		}

		private boolean rangeScanCompatible(PatternPlan pattern) {
			// A planned range is kept only for an unordered scan on the same index the range was
			// built for.
			if (!scanSourcesEnabled() || pattern.statementOrder != null
					|| pattern.indexName == null
					|| !pattern.indexName.equals(pattern.range.indexFieldSeq())) {
				return false;
			}
			// A negative first varying field means no position varies, and the range scan is
			// accepted.
			int expectedFirst = pattern.range.firstVaryingField();
			if (expectedFirst < 0) {
				return true;
			}
			// Walks index positions in order; constant-only positions are skipped, and the first
			// other position must be the range's first varying field and still unbound. Example:
			// index "spoc" with a constant subject and a fresh predicate slot passes only when
			// firstVaryingField is 1.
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
				// The first non-constant index field must be the range's first varying field and stable.
				if (!term.isConstant() || term.hasSlot()) {
					return field == expectedFirst && rangeTermStable(term);
				}
			}
			return false;
		}

		private boolean rangeTermStable(Term term) {
			// A slotless term is stable; a slotted one only while still fresh.
			return !term.hasSlot() || slotFresh(term.slot);
		}

		private String rangeDeclineReason(PatternPlan pattern) {
			// The reason records only whether each bound exists, not the key values.
			return reasonPrefix + "pattern-range[index="
					+ pattern.range.indexFieldSeq()
					+ ",plannedIndex=" + pattern.indexName
					+ ",low=" + (pattern.range.lowKey() == null ? "open" : "bounded")
					+ ",high=" + (pattern.range.highKeyExclusive() == null ? "open" : "bounded")
					+ ",firstVarying=" + pattern.range.firstVaryingField() + "]";
		}

		/**
		 * Binds the pattern's terms positionally onto [s,p,o,(ctx)]; a repeated slot gets a scratch column and an id
		 * equality filter against the earlier column instead of clobbering the earlier binding.
		 */
		private boolean scanTerm(Term term, int position, LmdbNativeKernelIr.Operand[] terms, int[] outCols,
				int[] claimedSlots, List<LmdbNativeKernelIr.Node> repeats) {
			if (term.hasSlot()) {
				// A slot seen earlier in this pattern writes a scratch column and adds an id
				// equality filter against the first column instead of overwriting it.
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
			LmdbNativeKernelIr.Operand operand = operandOf(term);
			if (operand != null) {
				terms[position] = operand;
				return true;
			}
			// A term with neither a constant nor a slot cannot be scanned here.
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
			// The constrained slot must be neither entry-bound nor columned, because its domain
			// enumeration writes a new column.
			if (slot >= 0 && (entryMask >>> slot & 1L) != 1L && slotColumn[slot] < 0) {
				openDepth();
				// The constants are cloned into the domain request, so the request does not share
				// the plan's array.
				keyDomains.add(
						new LmdbNativeKernelBindings.DomainRequest(plan.constants.clone()));
				int domain = keyDomains.size() - 1;
				int column = newColumn(slot);
				currentDepthNodes().add(new LmdbNativeKernelIr.EnumerateDomain(domain, column, true,
						"ExactDomainDrive(slot=" + slot + ",arity=" + plan.constants.length + ")"));
				// The fallback pattern then sees the slot as bound and can probe from it.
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
			// Applies only when every row binds exactly one slot that is not yet bound anywhere.
			if (plan.bindsAllSlotsEveryRow && Long.bitCount(plan.producedMask()) == 1
					&& (plan.producedMask() & (entryMask | availableColumnMask())) == 0L) {
				int slot = Long.numberOfTrailingZeros(plan.producedMask());
				long[] domain = new long[plan.rows.length];
				for (int i = 0; i < plan.rows.length; i++) {
					ValuesRow valuesRow = plan.rows[i];
					long id = -1L;
					for (int j = 0; j < valuesRow.slots.length; j++) {
						if (valuesRow.slots[j] == slot) {
							id = valuesRow.values[j];
							break;
						}
					}
					// -1 means the row has no value for the slot; such a table declines.
					if (id == -1L) {
						reason = reasonPrefix + "values-missing-binding";
						return false;
					}
					domain[i] = id;
				}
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
			// Order of attempts: id comparison, row witness for EXISTS filters, slot hook, row
			// witness for mask-free filters, then residual; the method always succeeds.
			reusableScalars.clear();
			NativeBooleanFilter filter = inspectFilter(masked.filter);
			if (lowerIdFilter(filter)) {
				return;
			}
			// An existential filter is tried as a row witness first, ahead of the slot-keyed hook lowering.
			if (LmdbNativeKernelLowering.rowExistsEnabled() && reasonPrefix.isEmpty() && existsFamily(filter)
					&& lowerWitnessWithRollback(masked.filter)) {
				// Only witnesses for filters with a known mask count as placeable.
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
			// Row witnesses are tried only during row lowering and only for filters without a
			// mask.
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

		private boolean lowerWitnessWithRollback(BooleanSupplier attempt) {
			// Marks record the size of every append-only table the attempt may grow; on failure
			// each is truncated back, together with columns, depth filters and the reason.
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
			// Attempts under rollback may only allocate scratch columns (engine slot -1); one that
			// binds an engine slot trips this assertion when assertions are enabled.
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
				// Only EQ and NE have an id-level meaning; ordering comparisons need values.
				if (compare.op != Compare.CompareOp.EQ && compare.op != Compare.CompareOp.NE) {
					return false;
				}
				// Id equality is only sound when at least one operand is assured to be bound.
				boolean sound = ((assuredMask >>> compare.leftSlot) & 1L) == 1L
						|| ((assuredMask >>> compare.rightSlot) & 1L) == 1L;
				LmdbNativeKernelIr.Operand left = expressionOperand(compare.leftSlot);
				LmdbNativeKernelIr.Operand right = expressionOperand(compare.rightSlot);
				// Both operands must resolve and never be unbound, and the filter goes at the
				// deeper of their two producing depths.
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
					// Every accepted id must be a safe resource id, otherwise the filter falls
					// through to the other lowerings.
					int[] indices = new int[membership.accepted.length];
					for (int i = 0; i < membership.accepted.length; i++) {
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
			// Unknown masks and filters over more than three slots are not hooked.
			if (mask < 0L || Long.bitCount(mask) > MAX_HOOK_ARGS) {
				return false;
			}
			final int bits = Long.bitCount(mask);
			int[] argSlots = new int[bits];
			LmdbNativeKernelIr.Operand[] args = new LmdbNativeKernelIr.Operand[bits];
			int filterDepth = -1;
			int out = 0;
			for (int slot = 0; slot < 64; slot++) {
				if (((mask >>> slot) & 1L) == 0L) {
					continue;
				}
				LmdbNativeKernelIr.Operand operand = expressionOperand(slot);
				// A slot without an operand cannot feed the hook, so the filter is left to later
				// lowerings before any hook is registered.
				if (operand == null) {
					return false;
				}
				argSlots[out] = slot;
				args[out] = operand;
				filterDepth = Math.max(filterDepth, operandDepth(operand));
				out++;
			}
			NativeBooleanFilter delegate = inspectFilter(masked.filter);
			// The hook is registered before the node kind is chosen; all three node kinds refer to
			// it by filterId.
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
			// Any failed condition makes the filter non-reusable, which also stops orientRegion
			// from reorienting the pipeline.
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
			// The filter keeps its registration stage, position and barrier count, which bound its
			// movement later. Example: registered at depth 2 with inputs from depth 0 and floor
			// -1, it goes to depth 0; with floor 1 it goes to depth 1.
			int placementDepth = Math.max(filterDepth, filterDepthFloor);
			int originalStage = depth();
			int originalPosition = originalStage < 0 ? 0 : currentDepthNodes().size();
			filterNode.filterPlacement(
					originalStage,
					placementDepth,
					originalPosition,
					barrierCountBefore(originalStage, originalPosition));
			// A negative depth means no producing column, so the filter runs ahead of every depth.
			if (placementDepth < 0) {
				entryDepthFilters.add(filterNode);
			} else {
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
				// The first pass rewrites nested pipelines in place, so the second pass sees their
				// consumers through domainConsumer.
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
				// Columns copied by BindAlias are followed, so a consumer reading an alias still
				// counts. Example: EnumerateDomain into column 2, BindAlias 2 to 5, then a Probe
				// keyed on column 5 marks the domain sip-driven by that Probe.
				BitSet aliases = new BitSet();
				aliases.set(producedColumn);
				String consumer = null;
				// Scans every later node until one consumes a tracked column.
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
			// Only nodes using a column as a lookup key count; a wildcard predicate enumeration
			// counts through its key operand.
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

		/**
		 * Whether the operand is a column operand whose column is set in {@code columns}.
		 */
		private static boolean operandIn(LmdbNativeKernelIr.Operand operand, BitSet columns) {
			return operand.kind == 2 && columns.get(operand.index);
		}

		/**
		 * Rewrites a lowered node list, fusing a SIP-driven enumerate immediately followed by a wildcard enumerate or
		 * a probe keyed by its key column into the matching SIP node, and recursing into sub-pipelines.
		 */
		private static List<LmdbNativeKernelIr.Node> fuseSipBatchProbes(List<LmdbNativeKernelIr.Node> input) {
			ArrayList<LmdbNativeKernelIr.Node> nested = new ArrayList<>(input.size());
			for (LmdbNativeKernelIr.Node node : input) {
				if (node instanceof LmdbNativeKernelIr.Exists exists) {
					nested.add(new LmdbNativeKernelIr.Exists(exists.negated,
							fuseSipBatchProbes(exists.pipeline)));
				} else if (node instanceof LmdbNativeKernelIr.LeftGroup group) {
					nested.add(group.withArm(fuseSipBatchProbes(group.arm)));
				} else if (node instanceof LmdbNativeKernelIr.LexicalFrameLeftJoin lexical) {
					nested.add(new LmdbNativeKernelIr.LexicalFrameLeftJoin(
							fuseSipBatchProbes(lexical.left),
							fuseSipBatchProbes(lexical.right),
							lexical.problemCols));
				} else if (node instanceof LmdbNativeKernelIr.Union union) {
					ArrayList<List<LmdbNativeKernelIr.Node>> branches = new ArrayList<>(union.branches.size());
					for (List<LmdbNativeKernelIr.Node> branch : union.branches) {
						branches.add(fuseSipBatchProbes(branch));
					}
					nested.add(new LmdbNativeKernelIr.Union(branches));
				} else {
					nested.add(node);
				}
			}
			ArrayList<LmdbNativeKernelIr.Node> fused = new ArrayList<>(nested.size());
			// Fusion looks only at adjacent pairs, the producer at index at and the consumer right
			// after it; each pair is consumed once.
			for (int at = 0; at < nested.size(); at++) {
				LmdbNativeKernelIr.Node producer = nested.get(at);
				// operand kind 2 is a column operand
				if (at + 1 < nested.size()
						&& nested.get(at + 1) instanceof LmdbNativeKernelIr.EnumeratePredicates wildcard
						&& wildcard.wildcard && wildcard.target == null
						&& wildcard.key.kind == 2) {
					// A sip-driven domain feeding a wildcard enumeration keyed on its column
					// becomes one SipDomainWildcard node.
					if (producer instanceof LmdbNativeKernelIr.EnumerateDomain domain
							&& domain.col == wildcard.key.index && domain.sipDriven) {
						fused.add(new LmdbNativeKernelIr.SipDomainWildcard(domain.domain, wildcard.view,
								wildcard.bySubject, wildcard.demand, domain.col,
								wildcard.predicateCol, wildcard.valueCol, wildcard.ctxCol,
								wildcard.ctxMatch, wildcard.ctxExcludeDefault));
						at++;
						continue;
					}
					// A value-less, sip-driven fixed key enumeration can also drive the wildcard,
					// producing SipKeyWildcard.
					if (producer instanceof LmdbNativeKernelIr.EnumerateAdjKeys keys
							&& !keys.wildcard && keys.valueCol < 0 && keys.keyCol == wildcard.key.index
							&& keys.sipDriven) {
						fused.add(new LmdbNativeKernelIr.SipKeyWildcard(keys.adjacency, wildcard.view,
								wildcard.bySubject, wildcard.demand, keys.keyCol,
								wildcard.predicateCol, wildcard.valueCol, wildcard.ctxCol,
								wildcard.ctxMatch, wildcard.ctxExcludeDefault));
						at++;
						continue;
					}
				}
				if (at + 1 < nested.size()
						&& nested.get(at + 1) instanceof LmdbNativeKernelIr.Probe probe
						&& probe.key.kind == 2) {
					// A sip-driven domain directly followed by a probe keyed on its column becomes
					// SipDomainProbe; a value-less key enumeration becomes SipKeyProbe.
					if (producer instanceof LmdbNativeKernelIr.EnumerateDomain domain
							&& domain.col == probe.key.index && domain.sipDriven) {
						fused.add(new LmdbNativeKernelIr.SipDomainProbe(domain.domain, probe.adjacency,
								domain.col, probe.valueCol, probe.ctxCol, probe.ctxMatch,
								probe.ctxExcludeDefault));
						at++;
						continue;
					}
					if (producer instanceof LmdbNativeKernelIr.EnumerateAdjKeys keys
							&& keys.valueCol < 0 && keys.keyCol == probe.key.index && keys.sipDriven) {
						fused.add(new LmdbNativeKernelIr.SipKeyProbe(keys.adjacency, probe.adjacency,
								keys.keyCol, probe.valueCol, probe.ctxCol, probe.ctxMatch,
								probe.ctxExcludeDefault));
						at++;
						continue;
					}
				}
				fused.add(producer);
			}
			// Returns an immutable list; callers that need to mutate it copy it first.
			return List.copyOf(fused);
		}

		private int scratchColumn() {
			// Scratch columns carry engine slot -1, so they are never emitted and do not count as
			// output in build.
			return allocateColumn(-1);
		}

		private boolean tryLowerHashJoin(MultiJoinPlan multiJoin, RowState row) {
			// Hash joins are planned only for row lowering without a DISTINCT sink or earlier
			// pending build, and only over exactly two patterns.
			if (!hashJoinKernelEnabled() || !reasonPrefix.isEmpty() || distinctRetainedMask != 0L
					|| pendingHashBuild != null || multiJoin.children.length != 2
					|| !(multiJoin.children[0] instanceof PatternPlan) || !(multiJoin.children[1] instanceof PatternPlan)) {
				return false;
			}
			PatternPlan first = (PatternPlan) multiJoin.children[0];
			PatternPlan second = (PatternPlan) multiJoin.children[1];
			if (!hashJoinablePattern(first) || !hashJoinablePattern(second)) {
				return false;
			}
			// Neither pattern may produce a slot that already has a column, so neither side is
			// correlated with earlier columns.
			if (anyProducedSlotColumned(first) || anyProducedSlotColumned(second)) {
				return false;
			}
			LmdbNativeHashJoin.KernelHashPlan plan = LmdbNativeHashJoin.tryPlanKernel(multiJoin, first, second,
					row);
			// A scan-preferred build side is left to other strategies.
			if (plan == null || prefersPatternScan(plan.build)) {
				return false;
			}
			// The build side is stored for build to lower later as a preamble; the probe side
			// lowers now as an ordinary operand.
			pendingHashBuild = plan;
			List<MaskedFilter> probeFilters = new ArrayList<>(0);
			// The guards above are meant to make the probe lowerable, so a failure is treated as
			// an internal error rather than a decline.
			if (!lowerJoinOperand(plan.probe, probeFilters, row, false) || !probeFilters.isEmpty()) {
				throw new IllegalStateException(
						"hash-join probe side failed to lower after passing its guards: " + reason);
			}
			long keyMaskUsed = 0L;
			LmdbNativeKernelIr.Operand[] keyOps = new LmdbNativeKernelIr.Operand[plan.keySlots.length];
			for (int i = 0; i < plan.keySlots.length; i++) {
				keyOps[i] = slotOperand(plan.keySlots[i]);
				if (keyOps[i] == null) {
					throw new IllegalStateException(
							"hash-join key slot " + plan.keySlots[i] + " has no operand");
				}
				keyMaskUsed |= 1L << plan.keySlots[i];
			}
			// Build-side slots other than the join keys become payload columns written by the
			// probe; they count as assured.
			long payloadMask = plan.build.producedMask() & ~keyMaskUsed;
			int[] payloadSlots = LmdbNativeAggregateCompiler.slotsOf(payloadMask);
			int[] dstCols = new int[payloadSlots.length];
			for (int i = 0; i < payloadSlots.length; i++) {
				dstCols[i] = newColumn(payloadSlots[i]);
			}
			assuredMask |= payloadMask;
			currentDepthNodes().add(new LmdbNativeKernelIr.HashProbe(0, keyOps, dstCols));
			HASH_JOIN_LOWERINGS.incrementAndGet();
			return true;
		}

		private boolean tryLowerCyclicCore(MultiJoinPlan multiJoin, RowState row) {
			// Cyclic cores need at least three patterns and are not used under a DISTINCT sink or
			// beside a pending hash build.
			if (!wcojKernelEnabled() || distinctRetainedMask != 0L || pendingHashBuild != null
					|| multiJoin.children.length < 3) {
				return false;
			}
			SlotPlan[] children = multiJoin.children;
			long degreeOnce = 0L;
			long degreeTwice = 0L;
			long degreeMore = 0L;
			long vars = 0L;
			for (SlotPlan child : children) {
				if (!(child instanceof PatternPlan)) {
					return false;
				}
				PatternPlan pattern = (PatternPlan) child;
				if (prefersPatternScan(pattern)
						|| !hashJoinablePattern(pattern)
						|| !pattern.s.hasSlot() || !pattern.o.hasSlot()
						|| pattern.hasRuntimeBoundSlot(row)
						|| anyProducedSlotColumned(pattern)) {
					return false;
				}
				// Three masks track how many patterns produce each slot. Example: triangle
				// (a,b),(b,c),(c,a) leaves every slot in degreeTwice and none in degreeMore, with
				// three variables for three patterns.
				long produced = pattern.producedMask();
				degreeMore |= degreeTwice & produced;
				degreeTwice |= degreeOnce & produced;
				degreeOnce |= produced;
				vars |= produced;
			}
			// Every variable must occur in exactly two patterns, variables must equal patterns in
			// number, and none may be entry-bound.
			if (degreeMore != 0L || vars != degreeTwice || Long.bitCount(vars) != children.length
					|| (vars & row.boundMask()) != 0L) {
				return false;
			}
			// Every variable has degree two; connectivity distinguishes one n-cycle from several disjoint cycles.
			boolean[] reached = new boolean[children.length];
			reached[0] = true;
			long reach = children[0].producedMask();
			int reachedCount = 1;
			// Fixed-point reachability from the first pattern through shared variables.
			for (boolean grew = true; grew;) {
				grew = false;
				for (int i = 1; i < children.length; i++) {
					if (!reached[i] && (children[i].producedMask() & reach) != 0L) {
						reached[i] = true;
						reach |= children[i].producedMask();
						reachedCount++;
						grew = true;
					}
				}
			}
			if (reachedCount != children.length) {
				return false;
			}
			boolean[] core = LmdbNativeLeapfrogJoin.findCyclicCore(children, row.boundMask());
			if (core == null) {
				return false;
			}
			for (boolean member : core) {
				if (!member) {
					return false;
				}
			}

			// The first pattern seeds the cycle by enumerating its full adjacency into two
			// columns; each later step binds one new variable.
			PatternPlan root = (PatternPlan) children[0];
			boolean[] consumed = new boolean[children.length];
			consumed[0] = true;
			openDepth();
			int rootAdj = adjacency(root.p.constant, true, true);
			int rootSubjectCol = newColumn(root.s.slot);
			int rootObjectCol = newColumn(root.o.slot);
			currentDepthNodes().add(new LmdbNativeKernelIr.EnumerateAdjKeys(rootAdj, rootSubjectCol, rootObjectCol));
			assuredMask |= (1L << root.s.slot) | (1L << root.o.slot);
			long bound = (1L << root.s.slot) | (1L << root.o.slot);
			int remaining = children.length - 1;
			while (remaining > 0) {
				int nextVar = -1;
				List<Integer> incident = new ArrayList<>(2);
				// The next variable is the unbound endpoint of the first unconsumed pattern whose
				// other endpoint is bound.
				for (int i = 0; i < children.length && nextVar < 0; i++) {
					if (consumed[i]) {
						continue;
					}
					PatternPlan pattern = (PatternPlan) children[i];
					// Takes the first unbound endpoint; a pattern with both ends bound is expected
					// to have been consumed earlier, so -1 signals a broken invariant.
					int fresh = (bound >>> pattern.s.slot & 1L) == 0L ? pattern.s.slot
							: (bound >>> pattern.o.slot & 1L) == 0L ? pattern.o.slot : -1;
					if (fresh < 0) {
						throw new IllegalStateException("cycle lowering left a closed pattern unconsumed");
					}
					int other = fresh == pattern.s.slot ? pattern.o.slot : pattern.s.slot;
					if ((bound >>> other & 1L) != 0L) {
						nextVar = fresh;
					}
				}
				if (nextVar < 0) {
					throw new IllegalStateException("cycle lowering found no reachable next vertex");
				}
				incident.clear();
				// Every unconsumed pattern linking the new variable to a bound one joins this
				// step: one gives a Probe, several an Intersect. Example: in the triangle after
				// binding a and b, c links to both, so (b,c) and (c,a) form one Intersect.
				for (int i = 0; i < children.length; i++) {
					PatternPlan pattern = (PatternPlan) children[i];
					if (consumed[i] || (pattern.s.slot != nextVar && pattern.o.slot != nextVar)) {
						continue;
					}
					int other = pattern.s.slot == nextVar ? pattern.o.slot : pattern.s.slot;
					if ((bound >>> other & 1L) != 0L) {
						incident.add(i);
					}
				}
				openDepth();
				int valueCol = newColumn(nextVar);
				if (incident.size() == 1) {
					PatternPlan pattern = (PatternPlan) children[incident.get(0)];
					// forward means the new variable is the object, so the forward adjacency is
					// probed with the subject as key.
					boolean forward = pattern.o.slot == nextVar;
					int adj = adjacency(pattern.p.constant, forward, false);
					LmdbNativeKernelIr.Operand key = slotOperand(forward ? pattern.s.slot : pattern.o.slot);
					currentDepthNodes().add(new LmdbNativeKernelIr.Probe(adj, key, valueCol));
				} else {
					int[] adjacencyIds = new int[incident.size()];
					LmdbNativeKernelIr.Operand[] keys = new LmdbNativeKernelIr.Operand[incident.size()];
					for (int j = 0; j < incident.size(); j++) {
						PatternPlan pattern = (PatternPlan) children[incident.get(j)];
						boolean forward = pattern.o.slot == nextVar;
						adjacencyIds[j] = adjacency(pattern.p.constant, forward, false);
						keys[j] = slotOperand(forward ? pattern.s.slot : pattern.o.slot);
					}
					currentDepthNodes()
							.add(new LmdbNativeKernelIr.Intersect(adjacencyIds, keys, valueCol));
				}
				for (int i : incident) {
					consumed[i] = true;
					remaining--;
				}
				assuredMask |= 1L << nextVar;
				bound |= 1L << nextVar;
			}
			// All children count as operands at once, since the loop consumed them all.
			joinOperands += children.length;
			WCOJ_LOWERINGS.incrementAndGet();
			return true;
		}

		private boolean anyProducedSlotColumned(PatternPlan pattern) {
			for (long mask = pattern.producedMask(); mask != 0L; mask &= mask - 1L) {
				int slot = Long.numberOfTrailingZeros(mask);
				if (slot < slotColumn.length && slotColumn[slot] >= 0) {
					return true;
				}
			}
			return false;
		}

		private boolean hashJoinablePattern(PatternPlan pattern) {
			// Hash-joinable: constant predicate, no bind-constant endpoints, no context work, no
			// ordering, no repeated slot, each endpoint a slot or constant, and at least one slot.
			return !pattern.hasRepeatedSlot()
					&& pattern.p.isConstant() && !pattern.p.hasSlot()
					&& !pattern.s.bindConstant && !pattern.o.bindConstant
					&& !pattern.namedContextScope
					&& !pattern.c.isConstant() && !pattern.c.hasSlot() && !pattern.contexts.isFixed()
					&& pattern.statementOrder == null
					&& (pattern.s.hasSlot() || pattern.s.isConstant())
					&& (pattern.o.hasSlot() || pattern.o.isConstant())
					&& (pattern.s.hasSlot() || pattern.o.hasSlot());
		}

		private LmdbNativeKernelIr.Node lowerPendingHashBuild() {
			LmdbNativeHashJoin.KernelHashPlan plan = pendingHashBuild;
			PatternPlan pattern = plan.build;
			// Build columns are scratch columns allocated when build runs; keys and payload are
			// read from them.
			int subjectCol = pattern.s.hasSlot() ? scratchColumn() : -1;
			int objectCol = pattern.o.hasSlot() ? scratchColumn() : -1;
			List<LmdbNativeKernelIr.Node> sub = new ArrayList<>(1);
			// Two slots enumerate adjacency keys with values; otherwise one endpoint is constant
			// and the other is probed from it.
			if (pattern.s.hasSlot() && pattern.o.hasSlot()) {
				int adj = adjacency(pattern.p.constant, true, true);
				sub.add(new LmdbNativeKernelIr.EnumerateAdjKeys(adj, subjectCol, objectCol));
			} else if (pattern.s.isConstant()) {
				int adj = adjacency(pattern.p.constant, true, false);
				sub.add(new LmdbNativeKernelIr.Probe(adj,
						LmdbNativeKernelIr.Operand.constant(constantIndex(pattern.s.constant)), objectCol));
			} else {
				int adj = adjacency(pattern.p.constant, false, false);
				sub.add(new LmdbNativeKernelIr.Probe(adj,
						LmdbNativeKernelIr.Operand.constant(constantIndex(pattern.o.constant)), subjectCol));
			}
			int[] keyCols = new int[plan.keySlots.length];
			for (int i = 0; i < plan.keySlots.length; i++) {
				keyCols[i] = buildSideColumn(pattern, plan.keySlots[i], subjectCol, objectCol);
			}
			long keyMask = 0L;
			for (int slot : plan.keySlots) {
				keyMask |= 1L << slot;
			}
			int[] payloadSlots = LmdbNativeAggregateCompiler.slotsOf(pattern.producedMask() & ~keyMask);
			int[] payloadCols = new int[payloadSlots.length];
			for (int i = 0; i < payloadSlots.length; i++) {
				payloadCols[i] = buildSideColumn(pattern, payloadSlots[i], subjectCol, objectCol);
			}
			// The row estimate is rounded up and never below 1.
			return new LmdbNativeKernelIr.HashBuild(0, keyCols, payloadCols, sub, plan.maxBuildRows,
					(long) Math.ceil(Math.max(1.0, plan.buildRowsEstimate)));
		}

		private int buildSideColumn(PatternPlan pattern, int slot, int subjectCol, int objectCol) {
			// Maps a build-side slot to the scratch column the build pipeline writes for it.
			if (pattern.s.hasSlot() && pattern.s.slot == slot) {
				return subjectCol;
			}
			if (pattern.o.hasSlot() && pattern.o.slot == slot) {
				return objectCol;
			}
			throw new IllegalStateException(
					"hash-join build slot " + slot + " is not produced by the build pattern");
		}

		/**
		 * Groups the join operands into components connected by their non-anchored variables and keeps the
		 * components that consist only of patterns without a context slot and whose variables touch no filter mask.
		 * A filter with a negative mask disables the selection.
		 */
		private List<List<PatternPlan>> existentialComponents(SlotPlan[] order,
				List<MaskedFilter> filters) {
			// Anchored variables, DISTINCT-retained or entry-bound, do not connect operands; two
			// operands share a component only through unanchored variables.
			long anchored = distinctRetainedMask | entryMask;
			long filterMask = 0L;
			for (MaskedFilter filter : filters) {
				// A filter with unknown reads could touch any variable, so no component is
				// deferred.
				if (filter.mask < 0L) {
					return Collections.emptyList();
				}
				filterMask |= filter.mask;
			}
			int n = order.length;
			long[] varMask = new long[n];
			long[] scratch = new long[n];
			boolean[] pattern = new boolean[n];
			for (int i = 0; i < n; i++) {
				if (order[i] instanceof PatternPlan) {
					PatternPlan child = (PatternPlan) order[i];
					// Only patterns without a context slot are eligible; for them only subject and
					// object slots count as variables.
					pattern[i] = !child.c.hasSlot();
					if (child.s.hasSlot()) {
						varMask[i] |= 1L << child.s.slot;
					}
					if (child.o.hasSlot()) {
						varMask[i] |= 1L << child.o.slot;
					}
				} else {
					varMask[i] = order[i].producedMask();
				}
				scratch[i] = varMask[i] & ~anchored;
			}
			int[] root = new int[n];
			for (int i = 0; i < n; i++) {
				root[i] = i;
			}
			// Pairwise union-find over operands sharing an unanchored variable; operands with none
			// belong to no component.
			for (int i = 0; i < n; i++) {
				for (int j = i + 1; j < n; j++) {
					if ((scratch[i] & scratch[j]) != 0L) {
						root[find(root, i)] = find(root, j);
					}
				}
			}
			Map<Integer, List<Integer>> components = new LinkedHashMap<>();
			for (int i = 0; i < n; i++) {
				if (scratch[i] != 0L) {
					components.computeIfAbsent(find(root, i), key -> new ArrayList<>()).add(i);
				}
			}
			List<List<Integer>> eligible = new ArrayList<>();
			for (List<Integer> member : components.values()) {
				long componentScratch = 0L;
				boolean allPatterns = true;
				for (int index : member) {
					componentScratch |= scratch[index];
					allPatterns &= pattern[index];
				}
				// A component is eligible when all members are eligible patterns and no filter
				// reads its unanchored variables.
				if (allPatterns && (componentScratch & filterMask) == 0L) {
					eligible.add(member);
				}
			}
			// Drop, one at a time until stable, any component that leaves the spine empty or touches a
			// DISTINCT-retained variable not covered by the entry variables or the remaining spine.
			boolean changed = true;
			while (changed && !eligible.isEmpty()) {
				changed = false;
				boolean[] deferredIndex = new boolean[n];
				for (List<Integer> member : eligible) {
					for (int index : member) {
						deferredIndex[index] = true;
					}
				}
				long spineVars = entryMask;
				boolean spineEmpty = true;
				for (int i = 0; i < n; i++) {
					if (!deferredIndex[i]) {
						spineVars |= varMask[i];
						spineEmpty = false;
					}
				}
				for (Iterator<List<Integer>> iterator = eligible.iterator(); iterator.hasNext();) {
					List<Integer> member = iterator.next();
					long touchedRetained = 0L;
					for (int index : member) {
						touchedRetained |= varMask[index] & distinctRetainedMask;
					}
					// An empty spine would leave nothing to drive rows; either drop triggers
					// another pass over the smaller set.
					if (spineEmpty || (touchedRetained & ~spineVars) != 0L) {
						iterator.remove();
						changed = true;
						break;
					}
				}
			}
			List<List<PatternPlan>> result = new ArrayList<>(eligible.size());
			for (List<Integer> member : eligible) {
				List<PatternPlan> patterns = new ArrayList<>(member.size());
				for (int index : member) {
					patterns.add((PatternPlan) order[index]);
				}
				result.add(patterns);
			}
			return result;
		}

		private static int find(int[] root, int index) {
			// Follows parents to the root and links the start index directly to it.
			int at = index;
			while (root[at] != at) {
				at = root[at];
			}
			root[index] = at;
			return at;
		}

		private boolean lowerExistentialComponent(List<PatternPlan> component) {
			// A component first tries to lower as one EXISTS witness; rollback undoes partial
			// tables when it cannot.
			if (lowerWitnessWithRollback(() -> lowerExistentialWitness(component))) {
				return true;
			}
			// The witness form did not lower: lower each pattern as an ordinary join operand instead.
			for (PatternPlan patternPlan : component) {
				// Each fallback pattern counts as an operand and gets its own depth.
				joinOperands++;
				if (!lowerPattern(patternPlan)) {
					return false;
				}
			}
			return true;
		}

		private boolean lowerExistentialWitness(List<PatternPlan> component) {
			List<LmdbNativeKernelIr.Node> sub = new ArrayList<>();
			WitnessColumns witnessCols = new WitnessColumns();
			List<PatternPlan> remaining = new ArrayList<>(component);
			boolean witnessed = true;
			// Stops at the first pattern that fails; the partial witness is undone by the caller's
			// rollback.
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
				witnessed = lowerWitnessPatternPlan(remaining.remove(Math.max(pick, 0)), witnessCols, sub);
			}
			// The finished pipeline becomes a positive EXISTS filter correlated at the deepest
			// outer depth it read.
			return witnessed && placeWitness(false, sub, witnessCols);
		}

		boolean lowerFilterStrict(MaskedFilter masked) {
			reusableScalars.clear();
			NativeBooleanFilter filter = inspectFilter(masked.filter);
			// A negation over anything but an EXISTS-family filter may hide an evaluation error,
			// so strict lowering refuses it.
			if (unsafeBooleanNegation(filter, false)) {
				reason = reasonPrefix + "sticky-negated-condition";
				return false;
			}
			if (masked.mask >= 0L) {
				// Known-mask filters try a witness (EXISTS family, scans not preferred), then id
				// filter, hook or kernel residual; otherwise the filter declines with its class
				// name.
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
			// Unknown-mask filters try a witness, then a kernel residual reading every available
			// slot.
			return (!preferScans && lowerWitnessWithRollback(filter))
					|| lowerKernelResidual(new MaskedFilter(masked.filter, availableColumnMask()));
		}

		/**
		 * True when a condition other than an EXISTS-family filter sits under odd negation, looking through NOTs
		 * whose operand is known to be error-free.
		 */
		private static boolean unsafeBooleanNegation(NativeBooleanFilter filter, boolean negated) {
			filter = inspectFilter(filter);
			// Example: NOT EXISTS is safe; NOT(?x > 3) with an operand that may error is unsafe;
			// NOT(NOT(?x > 3)) flips parity twice and is safe.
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
			// Recording wrappers and negations are looked through; a boolean combination counts
			// when either side does.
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
			// At most 60 slots are passed; unknown masks are refused.
			int width = Long.bitCount(mask);
			if (mask < 0L || width > 60) {
				return false;
			}
			org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.Operand[] args =
					new org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.Operand[width];
			int[] slots = new int[width];
			int maxDepth = -1;
			int i = 0;
			for (long m = mask; m != 0L; m &= m - 1L) {
				int slot = Long.numberOfTrailingZeros(m);
				org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.Operand operand =
						expressionOperand(slot);
				// A slot without an operand reads the id -1 constant.
				if (operand == null) {
					operand = org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.Operand.constant(constantIndex(
							-1L));
				}
				args[i] = operand;
				slots[i] = slot;
				i++;
				// The residual goes at the deepest producing depth of its operands.
				int operandDepth = operandDepth(operand);
				maxDepth = Math.max(maxDepth, operandDepth);
			}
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
				// Scan-preferred predicates build a PatternPlan with estimate 1.0 and lower
				// through the scan-capable witness path.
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
				long previousHidden = hiddenSlotMask;
				try {
					// Slots outside the subquery's retained names are hidden so the sub-plan
					// treats them as unbound; the previous mask is restored in finally.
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
			// The right arm lowers against a copy of the witness columns, so its bindings stay
			// local until merged below.
			WitnessColumns rightColumns = new WitnessColumns(witnessCols);
			List<LmdbNativeKernelIr.Node> rightPipeline = new ArrayList<>();
			if (!lowerWitnessPlan(leftJoin.right, rightColumns, rightPipeline)
					|| rightPipeline.isEmpty()) {
				if (reason == null) {
					reason = "agg:witness-optional-empty-arm";
				}
				return false;
			}
			// Columns live before the arm are restored after it; only columns the arm adds are
			// reset.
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
			// The witness correlates at the deepest outer depth either arm read.
			witnessCols.outerDepth = Math.max(witnessCols.outerDepth, rightColumns.outerDepth);
			pipeline.add(leftGroupWithFrame(rightPipeline, inheritedColumns));
			return true;
		}

		/** MINUS lowers as a negated witness over its right arm once every shared slot is bound on both sides. */
		private boolean lowerWitnessMinus(MinusPlan minus, WitnessColumns witnessCols,
				List<LmdbNativeKernelIr.Node> pipeline) {
			long leftAssured = SlotPlan.assuredMask(minus.left);
			long rightAssured = SlotPlan.assuredMask(minus.right);
			// Shared slots must be assured on both sides, so MINUS compatibility reduces to id
			// equality on bound values.
			if ((leftAssured & minus.sharedMask) != minus.sharedMask
					|| (rightAssured & minus.sharedMask) != minus.sharedMask) {
				reason = "agg:witness-minus-nullable-shared-domain";
				return false;
			}
			if (!lowerWitnessPlan(minus.left, witnessCols, pipeline)) {
				return false;
			}
			// Each shared slot must resolve in the witness to an operand that can never be
			// unbound.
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
			// The right arm becomes a negated EXISTS inside the witness pipeline.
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
			int outerDepth = witnessCols.outerDepth;
			// Each branch lowers from its own copy of the witness columns.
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
				for (int slot = 0; slot < 64; slot++) {
					if (((produced >>> slot) & 1L) == 0L || witnessCols.containsKey(slot)) {
						continue; // not produced by this arm, or an outer binding (not alignable)
					}
					Integer local = branchColumns.get(slot);
					if (local == null) {
						continue;
					}
					// All branches share one scratch column per produced slot; a branch writing
					// elsewhere adds an alias into it. Example: left writes ?y to column 7 and
					// right to column 9; a new shared column receives aliases from both.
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
				// Only plain slot or constant copies are allowed inside a witness.
				if (copy.computed != null || copy.computedValue != null || copy.semanticValue != null || copy.termChecked) {
					reason = "agg:witness-bind-computed";
					return false;
				}
				// A target already bound inside or outside the witness would be a rebind and is
				// refused.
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
				// An error-to-null copy from a possibly unbound source is refused.
				if (copy.setNullOnError && copy.sourceSlot >= 0 && operandMaybeNull(source)) {
					reason = "agg:witness-bind-null-on-error";
					return false;
				}
				// Every copy writes a fresh scratch column registered as witness-local.
				int target = scratchColumn();
				witnessCols.put(copy.targetSlot, target);
				pipeline.add(new LmdbNativeKernelIr.BindAlias(source, target));
			}
			return true;
		}

		private boolean placeWitness(boolean negated, List<LmdbNativeKernelIr.Node> pipeline, WitnessColumns witnessCols) {
			// A correlation on a possibly unbound outer column cannot be checked by id, so the
			// witness declines.
			if (witnessCols.nullableOuterCorrelation) {
				reason = "agg:witness-nullable-outer-correlation";
				return false;
			}
			// During aggregate lowering the witness sits no shallower than the current depth;
			// during row lowering it goes at the deepest outer depth it read, -1 before the floor
			// is applied when it read none.
			int witnessDepth = reasonPrefix.startsWith("agg:")
					? Math.max(witnessCols.outerDepth, depth()) : witnessCols.outerDepth;
			placeFilter(new LmdbNativeKernelIr.Exists(negated, pipeline), witnessDepth);
			return true;
		}

		private boolean lowerWitnessOperand(NativeBooleanFilter operand, boolean negated) {
			NativeBooleanFilter inner = operand;
			boolean innerNegated = negated;
			// Strips recording wrappers and negations, tracking the parity of negations.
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
			// Nested EXISTS filters and combinations recurse through lowerWitness with the final
			// parity.
			if (inner instanceof StatementPatternExistsFilter || inner instanceof ExistsFilter
					|| inner instanceof BooleanCombinationFilter) {
				return lowerWitness(inner, innerNegated);
			}
			// A plain predicate under odd negation is refused.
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
			// Children are ordered with no bound slots assumed; only pattern, multi-value and
			// VALUES children are accepted.
			for (SlotPlan child : subJoin.derivedPlan(0L).order) {
				if (child instanceof PatternPlan || child instanceof MultiValuePatternPlan || child instanceof ValuesPlan) {
					remaining.add(child);
				} else {
					reason = "agg:witness-child:" + child.getClass().getSimpleName();
					return false;
				}
			}
			// Greedy order: each round lowers the first child that is a VALUES or multi-value plan
			// or a pattern correlated with something bound, then restarts; a round without
			// progress means the rest cannot be correlated.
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
			for (MaskedFilter subFilter : subJoin.filters) {
				if (!lowerWitnessFilter(subFilter, witnessCols, pipeline)) {
					return false;
				}
			}
			return true;
		}

		private boolean lowerWitnessValues(ValuesPlan plan, WitnessColumns witnessCols,
				List<LmdbNativeKernelIr.Node> pipeline) {
			// An empty table enumerates an empty domain, so the witness finds nothing.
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
			// A table binding no variables matches once per outer row.
			if (variables == 0) {
				pipeline.add(new LmdbNativeKernelIr.EnumerateEntry());
				return true;
			}
			if (plan.rows.length > MAX_VALUES_TABLE_ROWS || variables > 6) {
				reason = "agg:witness-values-shape";
				return false;
			}
			int[] slots = new int[variables];
			LmdbNativeKernelIr.Operand[] correlated = new LmdbNativeKernelIr.Operand[variables];
			int[] localColumns = new int[variables];
			Arrays.fill(localColumns, -1);
			int variable = 0;
			for (int slot = 0; slot < 64; slot++) {
				if ((produced >>> slot & 1L) == 0L) {
					continue;
				}
				slots[variable] = slot;
				LmdbNativeKernelIr.Operand bound = witnessOperand(Term.slot(slot), witnessCols);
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
			// One variable: a free slot enumerates the values as a domain; a bound slot is
			// filtered by membership in them.
			if (variables == 1) {
				long[] domain = new long[plan.rows.length];
				for (int row = 0; row < plan.rows.length; row++) {
					domain[row] = witnessValue(plan.rows[row], slots[0]);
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
			// Several variables: one union branch per row, comparing bound slots and aliasing free
			// ones. Example: rows (1,2) and (3,4) over bound ?a and free ?b give two branches,
			// each a compare on ?a then an alias into ?b's column.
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
			// A single row needs no union and is inlined.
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
			// Correlated when subject or object is a constant or a bound slot.
			return witnessTermAvailable(pattern.s, witnessCols) || witnessTermAvailable(pattern.o, witnessCols);
		}

		private boolean witnessVariableCorrelated(PatternPlan pattern, WitnessColumns witnessCols) {
			// Requires a bound slot, not just a constant, in subject or object.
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
			// Bind-constant terms are stripped first; their constants are applied to witness
			// columns after the pattern lowers.
			PhysicalPattern physical = physicalPattern(pattern);
			pattern = physical.pattern;
			if (pattern.range != null) {
				if (witnessRangeScanCompatible(pattern, witnessCols)
						&& lowerWitnessPatternAsScan(pattern, witnessCols, pipeline)) {
					return appendWitnessBindings(physical, witnessCols, pipeline);
				}
				// Reuses the row decline text, swapping its prefix for the witness one.
				reason = "agg:witness-" + rangeDeclineReason(pattern).substring(reasonPrefix.length());
				return false;
			}
			if (prefersPatternScan(pattern)) {
				if (lowerWitnessPatternAsScan(pattern, witnessCols, pipeline)) {
					return appendWitnessBindings(physical, witnessCols, pipeline);
				}
				reason = "agg:witness-scan-unavailable";
				return false;
			}
			// Non-scan witnesses need a constant predicate and no context work.
			if (pattern.namedContextScope || !pattern.p.isConstant() || pattern.p.hasSlot()
					|| pattern.c.hasSlot() || pattern.c.isConstant() || pattern.contexts.isFixed()) {
				reason = "agg:witness-pattern-guards";
				return false;
			}
			if (pattern.hasRepeatedSlot()) {
				// A pattern linking a slot to itself closes an edge from the bound endpoint to
				// itself; other repeated slots decline.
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
			// Witness scans refuse fixed or constant contexts, bind-constant terms and named
			// scopes without a context slot.
			if (!LmdbNativeKernelLowering.scanSourcesEnabled()
					|| pattern.contexts.isFixed() || pattern.c.isConstant()
					|| pattern.s.bindConstant || pattern.o.bindConstant || pattern.p.bindConstant
					|| (pattern.namedContextScope && !pattern.c.hasSlot())) {
				return false;
			}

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
			// When no position is written, the scan still writes a scratch column.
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
			pipeline.addAll(repeats);
			// In a named-context scope the default context is excluded when the context was
			// written to a column.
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
			int expectedFirst = pattern.range.firstVaryingField();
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
				// The first non-constant index position must be the range's first varying field
				// and a slot not yet bound in the witness.
				return field == expectedFirst && term.hasSlot()
						&& witnessOperand(term, witnessCols) == null && !witnessCols.nullableOuterCorrelation;
			}
			return false;
		}

		private boolean witnessScanTerm(Term term, int position,
				LmdbNativeKernelIr.Operand[] terms, int[] outCols, int[] claimedSlots,
				List<LmdbNativeKernelIr.Node> repeats, WitnessColumns witnessCols) {
			if (term.hasSlot()) {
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
			// Unlike scanTerm, a free slotless term is left open here and the scan writes nothing
			// for it.
			LmdbNativeKernelIr.Operand operand = witnessOperand(term, witnessCols);
			if (operand != null) {
				terms[position] = operand;
				return true;
			}
			// A nullable outer correlation flagged by witnessOperand stops the scan.
			if (witnessCols.nullableOuterCorrelation) {
				return false;
			}
			if (!term.hasSlot()) {
				return true;
			}
			int column = scratchColumn();
			outCols[position] = column;
			claimedSlots[position] = term.slot;
			witnessCols.put(term.slot, column);
			return true;
		}

		private boolean lowerWitnessFilter(MaskedFilter masked, WitnessColumns witnessCols,
				List<LmdbNativeKernelIr.Node> pipeline) {
			// A filter without a mask falls back to its own batch read mask.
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
			if (bits > MAX_HOOK_ARGS) {
				// Filters reading more than three slots are emitted as opaque kernel residuals.
				kernelResiduals.add(masked);
				pipeline.add(new LmdbNativeKernelIr.FilterResidual(
						kernelResiduals.size() - 1, args, argSlots));
				LmdbNativeKernelLowering.AGG_RESIDUAL_LOWERINGS.incrementAndGet();
				return true;
			}
			NativeBooleanFilter delegate = inspectFilter(masked.filter);
			filterHooks.add(new LmdbNativeKernelBindings.FilterHook(masked, argSlots));
			// Other filters become hooks evaluated inside the witness pipeline.
			pipeline.add(new LmdbNativeKernelIr.FilterValue(filterHooks.size() - 1, args,
					filterReusable(delegate), delegate.pageProof(argSlots)));
			return true;
		}

		private static NativeBooleanFilter inspectFilter(NativeBooleanFilter filter) {
			// Unwraps lease inspection and recording wrappers until a plain filter remains.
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
			// Scan-preferred predicates return false without a reason here.
			if (prefersPredicateScan(predicate)) {
				return false;
			}
			LmdbNativeKernelIr.Operand subject = witnessOperand(s, witnessCols);
			LmdbNativeKernelIr.Operand object = witnessOperand(o, witnessCols);
			// Both endpoints bound: a closing probe without multiplicity, since a witness only
			// needs existence.
			if (subject != null && object != null) {
				int adj = adjacency(predicate, true, false);
				pipeline.add(new LmdbNativeKernelIr.ProbeClose(
						adj, subject, object, false, LmdbNativeKernelIr.probeCloseSeekEnabled()));
				return true;
			}
			// One endpoint bound: probe into a scratch column, registered as witness-local when
			// the other endpoint is a slot.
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
				// Requests are reused only when predicate, key and direction match and the request
				// is not a literal domain.
				if (existing.literal == null && existing.predicate == predicate && existing.key == key
						&& existing.bySubject == bySubject) {
					return i;
				}
			}
			keyDomains.add(new LmdbNativeKernelBindings.DomainRequest(predicate, key, bySubject));
			return keyDomains.size() - 1;
		}

		boolean lowerMinusArm(SlotPlan arm) {
			// The arm's produced slots bound which slots its filters may read.
			long rightDomain = arm.producedMask();
			List<LmdbNativeKernelIr.Node> pipeline = new ArrayList<>();
			WitnessColumns witnessCols = new WitnessColumns();
			List<MaskedFilter> armFilters = new ArrayList<>(0);
			for (;;) {
				if (arm instanceof ExtensionPlan) {
					// Extensions must be inert; filters are deferred until the arm's core lowers.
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
					// Multi-join filters reading slots outside the arm abort the witness.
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
				// Each peeled filter must read only slots the arm produces.
				if ((armFilter.mask & ~rightDomain) != 0L) {
					return false;
				}
				if (!lowerWitnessFilter(armFilter, witnessCols, pipeline)) {
					return false;
				}
			}
			// The arm becomes a negated EXISTS correlated at the deepest outer depth it read.
			return placeWitness(true, pipeline, witnessCols);
		}

		private boolean witnessExtensionIsInert(ExtensionPlan extension) {
			for (CopyBinding copy : extension.copies) {
				// A target slot that already has an operand would correlate the extension with the
				// outer row.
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
				// A free slot enumerates the constants as a domain into a witness-local column.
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

		private LmdbNativeKernelIr.Operand witnessOperand(Term term, WitnessColumns witnessCols) {
			// Resolution order: constant, nullable outer (flagged and refused), witness-local
			// column, then a non-nullable outer operand whose depth raises outerDepth.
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

		/**
		 * Returns the column bound to the slot, binding an alias for it at the current depth when it has none yet
		 * (a constant operand when the slot has no operand). Returns -1 for an out-of-range slot.
		 */
		private int ensureAggregateColumn(int slot) {
			// Slots without a column get one aliased from their entry operand, or from the id -1
			// when they have none, opening a depth first if none exists.
			if (slot < 0 || slot >= slotColumn.length) {
				return -1;
			}
			if (slotColumn[slot] >= 0) {
				return slotColumn[slot];
			}
			var lexical = slotOperand(slot);
			if (nodesPerDepth.isEmpty()) {
				openDepth();
			}
			int col = newColumn(slot);
			currentDepthNodes().add(new LmdbNativeKernelIr.BindAlias(
					lexical != null ? lexical : LmdbNativeKernelIr.Operand.constant(constantIndex(-1L)), col));
			return col;
		}

		Lowered buildAggregate(int[] groupSlots, AggregateSpec[] aggregates, int distinctExpected) {
			return buildAggregate(groupSlots, aggregates, null, distinctExpected);
		}

		Lowered buildAggregate(int[] groupSlots, AggregateSpec[] aggregates, LmdbNativeKernelIr.Having having,
				int distinctExpected) {
			// An aggregate without outputs has nothing to compute and declines.
			if (aggregates.length == 0) {
				reason = "agg:no-aggregate-outputs";
				return null;
			}
			int[] groupCols = new int[groupSlots.length];
			// Group slots are given columns when needed; a slot still without a column afterwards
			// is out of range and declines.
			for (int i = 0; i < groupSlots.length; i++) {
				ensureAggregateColumn(groupSlots[i]);
				if (groupSlots[i] < 0 || groupSlots[i] >= slotColumn.length || slotColumn[groupSlots[i]] < 0) {
					reason = "agg:group-slot-unavailable";
					return null;
				}
				groupCols[i] = slotColumn[groupSlots[i]];
			}
			for (AggregateSpec spec : aggregates) {
				// Row-state inputs and SAMPLE or GROUP_CONCAT inputs get columns before the output
				// loop reads slotColumn.
				if (spec.rowInputMask(aggregateInputAssuredMask) != 0L) {
					for (int rowSlot : spec.rowSlots) {
						ensureAggregateColumn(rowSlot);
					}
				} else if (spec.slot >= 0
						&& (spec.kind == AggKind.SAMPLE
								|| spec.kind == AggKind.GROUP_CONCAT)) {
					ensureAggregateColumn(spec.slot);
				}
			}
			LmdbNativeKernelIr.AggregateOutput[] kernelOutputs = new LmdbNativeKernelIr.AggregateOutput[aggregates.length];
			LmdbNativeKernelBindings.AggOut[] kernelProjection = new LmdbNativeKernelBindings.AggOut[aggregates.length];
			Map<Integer, Integer> aggregateBindColumns = new HashMap<>();
			// Hooks are needed for any grouping; outputs below add further reasons.
			boolean needsAggregateHooks = groupCols.length > 0;
			for (int i = 0; i < aggregates.length; i++) {
				var spec = aggregates[i];
				long rowInputMask = 0L;
				if (spec.rowSlots != null) {
					for (int rowSlot : spec.rowSlots) {
						rowInputMask |= 1L << rowSlot;
					}
				}
				// Row-state outputs pass whole input rows to a hook: reducers that need it,
				// DISTINCT without an input slot, or row inputs none of which is assured.
				boolean rowState = spec.reducer.rowState
						// A DISTINCT aggregate without an input slot also takes the row-state path.
						|| (spec.slot < 0 && spec.distinct)
						|| (spec.rowSlots != null
								&& (rowInputMask & aggregateInputAssuredMask) == 0L);
				if (rowState) {
					// Inputs come from rowSlots; a custom aggregate reads every available slot;
					// otherwise the single input slot, or none.
					int[] inputSlots = spec.rowSlots != null ? spec.rowSlots
							: spec.kind == AggKind.CUSTOM ? slots(availableColumnMask(), slotColumn.length)
							: spec.slot >= 0 ? new int[] { spec.slot } : new int[0];
					int[] inputCols = new int[inputSlots.length];
					for (int j = 0; j < inputSlots.length; j++) {
						inputCols[j] = ensureAggregateColumn(inputSlots[j]);
					}
					kernelOutputs[i] = LmdbNativeKernelIr.AggregateOutput.rowState(inputCols);
					kernelProjection[i] = new LmdbNativeKernelBindings.AggOut(spec, LmdbNativeKernelBindings.ENC_ROW_STATE);
					needsAggregateHooks = true;
				} else if (spec.kind == AggKind.COUNT && !spec.distinct
						&& ((spec.slot < 0 && spec.constant != -1L)
							|| (spec.slot >= 0 && (aggregateInputAssuredMask & (1L << spec.slot)) != 0L))) {
					kernelOutputs[i] = LmdbNativeKernelIr.AggregateOutput.countStar();
					kernelProjection[i] = new LmdbNativeKernelBindings.AggOut(spec, LmdbNativeKernelBindings.ENC_LONG_COUNT);
				} else {
					if (spec.slot < 0 || spec.slot >= slotColumn.length || slotColumn[spec.slot] < 0) {
						reason = "agg:input-unavailable";
						return null;
					}
					int col = slotColumn[spec.slot];
					// With a plan producer, an unassured input is first normalized by a bind hook
					// into a scratch column, created once per slot.
					if (!planRequests.isEmpty()
							&& (aggregateInputAssuredMask & (1L << spec.slot)) == 0L) {
						col = aggregateBindColumns.computeIfAbsent(spec.slot, slot -> {
							int target = scratchColumn();
							bindHooks.add(LmdbNativeKernelBindings.BindHook.normalizeNullableInput(slot));
							currentDepthNodes().add(new LmdbNativeKernelIr.BindHook(bindHooks.size() - 1,
									new LmdbNativeKernelIr.Operand[] {
										LmdbNativeKernelIr.Operand.col(slotColumn[slot])
									}, target));
							return target;
						});
						needsAggregateHooks = true;
					}
					switch (spec.kind) {
					case COUNT:
						if (spec.distinct) {
							needsAggregateHooks = true;
							// An ungrouped COUNT DISTINCT over a column produced at depth 0 from
							// one ordered domain uses the ordered variant.
							int orderedDomain = groupCols.length == 0
									&& slotColumnDepth[spec.slot] == 0
									&& col < columnOrderedDomains.size()
									? columnOrderedDomains.get(col) : -1;
							kernelOutputs[i] = orderedDomain >= 0
									? LmdbNativeKernelIr.AggregateOutput.countDistinctOrdered(col, orderedDomain)
									: LmdbNativeKernelIr.AggregateOutput.countDistinct(col);
						} else {
							kernelOutputs[i] = LmdbNativeKernelIr.AggregateOutput.count(col);
						}
						kernelProjection[i] = new LmdbNativeKernelBindings.AggOut(spec, LmdbNativeKernelBindings.ENC_LONG_COUNT);
						break;
					case SUM:
						if (spec.distinct && !distinctNumericAggregatesEnabled()) {
							reason = "agg:sum-distinct-disabled[property=rdf4j.lmdb.janinoCodegen.distinctNumericAggregates=false]";
							return null;
						}
						kernelOutputs[i] = spec.distinct ? LmdbNativeKernelIr.AggregateOutput.sumDistinct(col)
								: LmdbNativeKernelIr.AggregateOutput.sum(col);
						kernelProjection[i] = new LmdbNativeKernelBindings.AggOut(spec, LmdbNativeKernelBindings.ENC_EXACT_NUMERIC);
						needsAggregateHooks = true;
						break;
					case MIN:
						kernelOutputs[i] = LmdbNativeKernelIr.AggregateOutput.minId(col);
						kernelProjection[i] = new LmdbNativeKernelBindings.AggOut(spec, LmdbNativeKernelBindings.ENC_VALUE_ID);
						needsAggregateHooks = true;
						break;
					case MAX:
						kernelOutputs[i] = LmdbNativeKernelIr.AggregateOutput.maxId(col);
						kernelProjection[i] = new LmdbNativeKernelBindings.AggOut(spec, LmdbNativeKernelBindings.ENC_VALUE_ID);
						needsAggregateHooks = true;
						break;
					case AVG:
						if (spec.distinct && !distinctNumericAggregatesEnabled()) {
							reason = "agg:avg-distinct-disabled[property=rdf4j.lmdb.janinoCodegen.distinctNumericAggregates=false]";
							return null;
						}
						kernelOutputs[i] = spec.distinct ? LmdbNativeKernelIr.AggregateOutput.avgDistinct(col)
								: LmdbNativeKernelIr.AggregateOutput.avg(col);
						kernelProjection[i] = new LmdbNativeKernelBindings.AggOut(spec, LmdbNativeKernelBindings.ENC_EXACT_NUMERIC);
						needsAggregateHooks = true;
						break;
					default:
						reason = "agg:" + spec.kind;
						return null;
					}
				}
			}
			// Assembly mirrors build: entry filters, each depth with its filters placed, then the
			// terminal compatibility checks.
			List<LmdbNativeKernelIr.Node> pipeline = new ArrayList<>(entryDepthFilters);
			BitSet live = availableColumnsBefore(0);
			for (int d = 0; d < nodesPerDepth.size(); d++) {
				appendDepthPipeline(pipeline, nodesPerDepth.get(d), filtersPerDepth.get(d), live, columnDomain(), d,
						barrierCountBefore(d, 0));
			}
			pipeline.addAll(terminalCompatibility);
			if (columnEngineSlots.isEmpty()) {
				scratchColumn();
			}
			int numColumns = columnDomain();
			// optionalColMask and the live masks hold one bit per column, so more than 64 columns
			// declines.
			if (numColumns > 64) {
				reason = "agg:no-columns";
				return null;
			}
			// ---- kernel artifact: kernel(Aggregate(pipeline)), group slots + per-output projection ----
			LmdbNativeKernelIr.Aggregate terminal = new LmdbNativeKernelIr.Aggregate(groupCols, kernelOutputs, null,
					LmdbNativeKernelIr.OutputMods.none());
			// HAVING is sunk only onto count-kind outputs; otherwise the terminal carries none.
			if (having != null && kernelOutputs[having.outputIndex].isCountKind()) {
				terminal = terminal.having(having.outputIndex, having.op, having.threshold);
				HAVING_SINKS.incrementAndGet();
			}
			var wildcardAggregateDemand = aggregateWildcardDemand(groupCols, kernelOutputs);
			if (wildcardAggregateDemand != null) {
				specializeWildcardDemands(pipeline, wildcardAggregateDemand);
			}
			// Producer orientation is skipped when encounter order is required or any output has
			// kind 11.
			if (!row.encounterOrderRequired && !Arrays.stream(kernelOutputs).anyMatch(
					output -> output.kind == 11)) {
				pipeline = orientReusableProducers(pipeline, numColumns);
			}
			LmdbNativeKernelIr.Kernel unfusedKernel = new LmdbNativeKernelIr.Kernel(numColumns, pipeline, terminal);
			List<LmdbNativeKernelIr.Node> mutablePipeline = new ArrayList<>(unfusedKernel.pipeline);
			// Enumerations are marked sip-driven before fusion, since fusion only merges marked
			// producers.
			markDomainDrivenEnumerations(mutablePipeline);
			mutablePipeline = fuseSipBatchProbes(mutablePipeline);
			// The unfused kernel instance is reused when nothing was marked or fused.
			LmdbNativeKernelIr.Kernel kernel = mutablePipeline.equals(unfusedKernel.pipeline) ? unfusedKernel
					: new LmdbNativeKernelIr.Kernel(numColumns, mutablePipeline, unfusedKernel.terminal);
			long[] constantArray = new long[constants.size()];
			for (int i = 0; i < constantArray.length; i++) {
				constantArray[i] = constants.get(i);
			}
			int[] entryArray = new int[entrySlotIds.size()];
			for (int i = 0; i < entryArray.length; i++) {
				entryArray[i] = entrySlotIds.get(i);
			}
			int[] engineSlots = emittedEngineSlots();
			// Request tables are frozen into arrays in final order; engineSlots lists emitted
			// slots only, while withKernelColumns adds the per-column mapping including scratch
			// columns.
			LmdbNativeKernelBindings bindings = new LmdbNativeKernelBindings(
					adjacencies.toArray(new LmdbNativeKernelBindings.AdjacencyRequest[0]),
					constantArray, entryArray,
					keyDomains.toArray(new LmdbNativeKernelBindings.DomainRequest[0]),
					filterHooks.toArray(new LmdbNativeKernelBindings.FilterHook[0]),
					bindHooks.toArray(new LmdbNativeKernelBindings.BindHook[0]),
					engineSlots, residualFilters,
					scanSites.toArray(new LmdbNativeKernelBindings.ScanSite[0]),
					planRequests.toArray(new LmdbNativeKernelBindings.PlanRequest[0]),
					new LmdbNativeKernelBindings.KernelGroupLayout(groupSlots.clone(), kernelProjection),
					needsAggregateHooks,
					distinctExpected,
					kernelResiduals.toArray(new MaskedFilter[0]));
			return new Lowered(kernel, withVariablePredicateRequests(bindings.withKernelColumns(kernelEngineSlots())));
		}

		private List<LmdbNativeKernelIr.Node> orientReusableProducers(
				List<LmdbNativeKernelIr.Node> pipeline, int columnCount) {
			// Orientation may change which direction a producer scans; it runs only when the whole
			// tree is safe to reorder.
			if (!orientationReplaySafe(pipeline)) {
				return pipeline;
			}
			// Reference counts per fixed adjacency and wildcard view decide which requests may be
			// flipped.
			int[] fixedReferences = new int[adjacencies.size()];
			int[] wildcardReferences = new int[wildcardRequests.size()];
			countOrientationViews(pipeline, fixedReferences, wildcardReferences);
			return orientRegion(pipeline, columnCount, fixedReferences, wildcardReferences);
		}

		/**
		 * Orientation is applied only when no node in the tree is a reordering barrier without child regions, a
		 * residual filter, or a non-reusable value filter.
		 */
		private static boolean orientationReplaySafe(List<LmdbNativeKernelIr.Node> nodes) {
			for (LmdbNativeKernelIr.Node node : nodes) {
				var regions = childRegions(node);
				if (node.reorderingBarrier() && regions.isEmpty()
						|| node instanceof LmdbNativeKernelIr.FilterResidual
						|| (node instanceof LmdbNativeKernelIr.FilterValue value && !value.reusable)) {
					return false;
				}
				for (List<LmdbNativeKernelIr.Node> region : regions) {
					if (!orientationReplaySafe(region)) {
						return false;
					}
				}
			}
			return true;
		}

		private static List<List<LmdbNativeKernelIr.Node>> childRegions(LmdbNativeKernelIr.Node node) {
			if (node instanceof LmdbNativeKernelIr.Exists exists) {
				return List.of(exists.pipeline);
			} else if (node instanceof LmdbNativeKernelIr.Union union) {
				return union.branches;
			} else if (node instanceof LmdbNativeKernelIr.LeftGroup outer) {
				return List.of(outer.arm);
			} else if (node instanceof LmdbNativeKernelIr.LexicalFrameLeftJoin outer) {
				return List.of(outer.left, outer.right);
			} else if (node instanceof LmdbNativeKernelIr.HashBuild build) {
				return List.of(build.pipeline);
			}
			return List.of();
		}

		private static void countOrientationViews(
				List<LmdbNativeKernelIr.Node> nodes, int[] fixedReferences, int[] wildcardReferences) {
			LmdbNativeKernelIr.Requirements counter = new LmdbNativeKernelIr.Requirements() {
				@Override
				void adjacency(int adjacency) {
					fixedReferences[adjacency]++;
				}

				@Override
				void wildcardView(int view) {
					wildcardReferences[view]++;
				}
			};
			for (LmdbNativeKernelIr.Node node : nodes) {
				node.requirements(counter);
			}
		}

		private List<LmdbNativeKernelIr.Node> orientRegion(List<LmdbNativeKernelIr.Node> nodes, int columnCount,
				int[] fixedReferences, int[] wildcardReferences) {
			List<LmdbNativeKernelIr.Node> out = new ArrayList<>(nodes);
			for (int i = 0; i < nodes.size(); i++) {
				LmdbNativeKernelIr.Node node = nodes.get(i);
				LmdbNativeKernelIr.Node replacement = node;
				// Flips a producer only when the schedule prefers it and its request is referenced
				// once, updating the request to match. Example: a fixed EnumerateAdjKeys on
				// adjacency 4 referenced once becomes reversed and request 4 gets the opposite
				// bySubject.
				if (LmdbNativeProducerSchedule.preferNeighborRoot(nodes, i, columnCount)) {
					if (node instanceof LmdbNativeKernelIr.EnumerateAdjKeys enumerate
							&& !enumerate.sipDriven) {
						if (enumerate.wildcard
								&& wildcardReferences[enumerate.adjacency] == 1) {
							wildcardRequests.set(enumerate.adjacency,
									new LmdbNativeKernelBindings.WildcardRequest(!enumerate.bySubject));
							replacement = enumerate.reversed();
						} else if (!enumerate.wildcard
								&& fixedReferences[enumerate.adjacency] == 1) {
							var request = adjacencies.get(enumerate.adjacency);
							adjacencies.set(enumerate.adjacency,
									new LmdbNativeKernelBindings.AdjacencyRequest(request.predicate,
											!request.bySubject, request.needsKeyEnum, request.needsNonEmptyKeys));
							replacement = enumerate.reversed();
						}
					} else if (node instanceof LmdbNativeKernelIr.EnumerateWildcard enumerate
							&& wildcardReferences[enumerate.view] == 1) {
						wildcardRequests.set(enumerate.view,
								new LmdbNativeKernelBindings.WildcardRequest(!enumerate.bySubject));
						// The wildcard rebuild swaps key and value columns along with the
						// direction.
						replacement = new LmdbNativeKernelIr.EnumerateWildcard(
								enumerate.view, !enumerate.bySubject, enumerate.demand, enumerate.valueCol,
								enumerate.predicateCol, enumerate.keyCol,
								enumerate.ctxCol, enumerate.ctxMatch, enumerate.ctxExcludeDefault);
					}
				}
				// Container nodes are rebuilt around recursively oriented regions.
				if (node instanceof LmdbNativeKernelIr.Exists exists) {
					replacement = new LmdbNativeKernelIr.Exists(exists.negated,
							orientRegion(exists.pipeline, columnCount, fixedReferences, wildcardReferences));
				} else if (node instanceof LmdbNativeKernelIr.Union union) {
					List<List<LmdbNativeKernelIr.Node>> branches = new ArrayList<>();
					for (List<LmdbNativeKernelIr.Node> branch : union.branches) {
						branches.add(orientRegion(branch, columnCount, fixedReferences, wildcardReferences));
					}
					replacement = new LmdbNativeKernelIr.Union(branches);
				} else if (node instanceof LmdbNativeKernelIr.LeftGroup outer) {
					replacement = outer.withArm(orientRegion(
							outer.arm, columnCount, fixedReferences, wildcardReferences));
				} else if (node instanceof LmdbNativeKernelIr.LexicalFrameLeftJoin outer) {
					replacement = new LmdbNativeKernelIr.LexicalFrameLeftJoin(
							orientRegion(outer.left, columnCount, fixedReferences, wildcardReferences),
							orientRegion(outer.right, columnCount, fixedReferences, wildcardReferences),
							outer.problemCols);
				} else if (node instanceof LmdbNativeKernelIr.HashBuild build) {
					replacement = new LmdbNativeKernelIr.HashBuild(
							build.tableId, build.keyCols, build.payloadCols,
							orientRegion(
									build.pipeline, columnCount, fixedReferences, wildcardReferences),
							build.maxRows, build.estimatedRows);
				}
				out.set(i, replacement);
			}
			return out;
		}

		Lowered build() {
			// A kernel with no engine-slot column emits nothing and is not built.
			if (columnEngineSlots.stream().noneMatch(slot -> slot >= 0)) {
				return null;
			}
			// A pending hash build is lowered into a preamble placed ahead of the depth pipelines.
			LmdbNativeKernelIr.Node pendingHashBuild = this.pendingHashBuild == null
					? null : lowerPendingHashBuild();
			if (columnDomain() > 64) {
				return null;
			}
			List<LmdbNativeKernelIr.Node> pipeline = new ArrayList<>(entryDepthFilters);
			// The build preamble runs after entry filters and before the first depth; its outputs
			// count as live for filter placement.
			if (pendingHashBuild != null) {
				pipeline.add(pendingHashBuild);
			}
			BitSet live = availableColumnsBefore(0);
			if (pendingHashBuild != null) {
				pendingHashBuild.produced(live);
			}
			for (int d = 0; d < nodesPerDepth.size(); d++) {
				appendDepthPipeline(pipeline, nodesPerDepth.get(d), filtersPerDepth.get(d), live, columnDomain(), d,
						barrierCountBefore(d, 0));
			}
			pipeline.addAll(terminalCompatibility);
			// Here marking and fusion run before orientation, the reverse of buildAggregate.
			markDomainDrivenEnumerations(pipeline);
			pipeline = new ArrayList<>(fuseSipBatchProbes(pipeline));

			// Emit columns are the engine-slot columns in ascending order, matching
			// emittedEngineSlots index by index; sinkDistinct and lowerOrderedRows depend on that
			// pairing.
			int[] cols = IntStream.range(0, columnDomain())
					.filter(col -> columnEngineSlots.get(col) >= 0)
					.toArray();
			// Orientation is skipped when the row must keep encounter order.
			if (!row.encounterOrderRequired) {
				pipeline = orientReusableProducers(pipeline, columnDomain());
			}
			LmdbNativeKernelIr.Kernel kernel = new LmdbNativeKernelIr.Kernel(columnDomain(), pipeline,
					new LmdbNativeKernelIr.Emit(cols, false, LmdbNativeKernelIr.OutputMods.none()));
			long[] constantArray = new long[constants.size()];
			for (int i = 0; i < constantArray.length; i++) {
				constantArray[i] = constants.get(i);
			}
			int[] entryArray = new int[entrySlotIds.size()];
			for (int i = 0; i < entryArray.length; i++) {
				entryArray[i] = entrySlotIds.get(i);
			}
			int[] engineSlots = emittedEngineSlots();
			LmdbNativeKernelBindings bindings = new LmdbNativeKernelBindings(
					adjacencies.toArray(new LmdbNativeKernelBindings.AdjacencyRequest[0]),
					constantArray, entryArray,
					keyDomains.toArray(new LmdbNativeKernelBindings.DomainRequest[0]),
					filterHooks.toArray(new LmdbNativeKernelBindings.FilterHook[0]),
					bindHooks.toArray(new LmdbNativeKernelBindings.BindHook[0]),
					engineSlots, residualFilters,
					scanSites.toArray(new LmdbNativeKernelBindings.ScanSite[0]),
					planRequests.toArray(new LmdbNativeKernelBindings.PlanRequest[0]),
					null, false, 16,
					kernelResiduals.toArray(new MaskedFilter[0]));
			return new Lowered(kernel, withVariablePredicateRequests(bindings.withKernelColumns(kernelEngineSlots())));
		}

		private int[] emittedEngineSlots() {
			// Engine slots of emitted columns in column order, scratch columns omitted.
			return columnEngineSlots.stream().mapToInt(Integer::intValue)
					.filter(slot -> slot >= 0).toArray();
		}

		private int[] kernelEngineSlots() {
			// Engine slot of every column, scratch columns included as -1.
			return columnEngineSlots.stream().mapToInt(Integer::intValue).toArray();
		}
	}
}
