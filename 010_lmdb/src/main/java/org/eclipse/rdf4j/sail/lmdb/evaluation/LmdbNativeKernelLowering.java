package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.algebra.TupleExpr;

@Experimental
final class LmdbNativeKernelLowering {
	static final String SCAN_SOURCES_PROPERTY = "rdf4j.lmdb.janinoCodegen.scanSources";
	static final String UNION_SOURCES_PROPERTY = "rdf4j.lmdb.janinoCodegen.unionSources";
	static final String PLAN_BRIDGE_PROPERTY = "rdf4j.lmdb.janinoCodegen.planBridge";
	static final String DISTINCT_NUMERIC_PROPERTY = "rdf4j.lmdb.janinoCodegen.distinctNumericAggregates";
	static final String HAVING_SINK_PROPERTY = "rdf4j.lmdb.irAggregate.having.enabled";

	/**
	 * Boolean.parseBoolean is true only for "true" in any letter case. Any other set value, such
	 * as "yes" or "1", disables the feature, while an unset property uses the default given here.
	 */
	static boolean scanSourcesEnabled() {
		return Boolean.parseBoolean(System.getProperty("rdf4j.lmdb.janinoCodegen.scanSources", "true"));
	}

	static boolean unionSourcesEnabled() {
		return Boolean.parseBoolean(System.getProperty("rdf4j.lmdb.janinoCodegen.unionSources", "true"));
	}

	/**
	 * Unlike the other switches here, the plan bridge is off unless the property is set.
	 */
	static boolean planBridgeEnabled() {
		return Boolean.parseBoolean(System.getProperty("rdf4j.lmdb.janinoCodegen.planBridge", "false"));
	}

	static boolean distinctNumericAggregatesEnabled() {
		return Boolean.parseBoolean(
				System.getProperty("rdf4j.lmdb.janinoCodegen.distinctNumericAggregates", "true"));
	}

	static boolean havingSinkEnabled() {
		return Boolean.parseBoolean(System.getProperty("rdf4j.lmdb.irAggregate.having.enabled", "true"));
	}

	/**
	 * These are process-wide counters updated with incrementAndGet, so concurrent lowerings are
	 * counted without locking.
	 */
	static final AtomicLong HAVING_SINKS = new AtomicLong();
	static final String BIND_HOOK_PROPERTY = "rdf4j.lmdb.janinoCodegen.bindHooks";

	static boolean bindHooksEnabled() {
		return Boolean.parseBoolean(System.getProperty("rdf4j.lmdb.janinoCodegen.bindHooks", "true"));
	}

	static final AtomicLong BIND_HOOK_LOWERINGS = new AtomicLong();
	static final String CONTEXT_COLUMNS_PROPERTY = "rdf4j.lmdb.janinoCodegen.contextColumns";

	static boolean contextColumnsEnabled() {
		return Boolean.parseBoolean(System.getProperty("rdf4j.lmdb.janinoCodegen.contextColumns", "true"));
	}

	static final AtomicLong CONTEXT_COLUMN_LOWERINGS = new AtomicLong();
	static final String OUTPUT_MODS_PROPERTY = "rdf4j.lmdb.janinoCodegen.outputMods";

	static boolean outputModsEnabled() {
		return Boolean.parseBoolean(System.getProperty("rdf4j.lmdb.janinoCodegen.outputMods", "true"));
	}

	static final AtomicLong OUTPUT_MODS_LOWERINGS = new AtomicLong();
	static final String HASH_JOIN_PROPERTY = "rdf4j.lmdb.janinoCodegen.hashJoin";

	static boolean hashJoinKernelEnabled() {
		return Boolean.parseBoolean(System.getProperty("rdf4j.lmdb.janinoCodegen.hashJoin", "true"));
	}

	static final AtomicLong HASH_JOIN_LOWERINGS = new AtomicLong();
	static final String WCOJ_KERNEL_PROPERTY = "rdf4j.lmdb.janinoCodegen.wcoj";

	static boolean wcojKernelEnabled() {
		return Boolean.parseBoolean(System.getProperty("rdf4j.lmdb.janinoCodegen.wcoj", "true"));
	}

	static final AtomicLong WCOJ_LOWERINGS = new AtomicLong();
	static final String ROW_EXISTS_PROPERTY = "rdf4j.lmdb.janinoCodegen.rowExists";

	static boolean rowExistsEnabled() {
		return Boolean.parseBoolean(System.getProperty("rdf4j.lmdb.janinoCodegen.rowExists", "true"));
	}

	static final AtomicLong ROW_EXISTS_LOWERINGS = new AtomicLong();
	static final AtomicLong PLACEABLE_WITNESS_LOWERINGS = new AtomicLong();
	static final String AGG_RESIDUAL_PROPERTY = "rdf4j.lmdb.janinoCodegen.aggResidual";

	static boolean aggResidualEnabled() {
		return Boolean.parseBoolean(System.getProperty("rdf4j.lmdb.janinoCodegen.aggResidual", "true"));
	}

	static final AtomicLong AGG_RESIDUAL_LOWERINGS = new AtomicLong();
	static final String MIXED_BINDING_PROPERTY = "rdf4j.lmdb.janinoCodegen.mixedBinding";
	static final String DISTINCT_DEAD_VALUE_DEMOTION_PROPERTY = "rdf4j.lmdb.janinoCodegen.distinctDeadValueDemotion";

	static boolean mixedBindingEnabled() {
		return Boolean.parseBoolean(System.getProperty("rdf4j.lmdb.janinoCodegen.mixedBinding", "true"));
	}

	static boolean distinctDeadValueDemotionEnabled() {
		return Boolean.parseBoolean(
				System.getProperty("rdf4j.lmdb.janinoCodegen.distinctDeadValueDemotion", "true"));
	}

	static final AtomicLong MIXED_BINDING_LOWERINGS = new AtomicLong();
	static final AtomicLong VARIABLE_PREDICATE_LOWERINGS = new AtomicLong();
	private static final int MAX_HOOK_ARGS = 3;
	private static final int MAX_VALUES_TABLE_ROWS = 64;

	private LmdbNativeKernelLowering() {
	}

	static final class Lowered {
		final LmdbNativeKernelIr.Kernel kernel;
		final LmdbNativeKernelBindings bindings;
		// Why the plan-producer bridge was used, or null.
		final String planBridgeReason;

		/**
		 * Whether the kernel compares ORDER BY keys with strict SPARQL ordering instead of term-id order.
		 */
		final boolean strictOrderCompare;

		/**
		 * This defaults to no bridge reason and term-id ordering.
		 */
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
			final LmdbNativeKernelIr.Kernel variant = kernel.withTelemetry(mode);
			// The same instance is returned when nothing changes, which lets callers compare
			// results by identity.
			return variant == kernel ? this
					: new Lowered(variant, bindings, planBridgeReason, strictOrderCompare);
		}

		Lowered withStrictOrderCompare(final boolean strict) {
			return strict == strictOrderCompare ? this
					: new Lowered(kernel, bindings, planBridgeReason, strict);
		}
	}

	/**
	 * These overloads default to no scan preference, no scan predicate set and no
	 * variable-predicate scans.
	 */
	static Lowered lowerRows(final SlotPlan root, final RowState row, final TupleExpr declineTarget) {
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
		// The physical-cell check runs before the empty-plan shortcut, so it also declines an
		// empty root that needs physical cells.
		if (SlotPlan.requiresPhysicalCells(root)) {
			decline(declineTarget, "row:typed-native-result-boundary");
			return null;
		}
		// This is an identity comparison with the EmptyPlan singleton, and it goes straight to the
		// plan producer.
		if (root == EmptyPlan.INSTANCE) {
			return lowerRowsWithPlanProducer(root, row, null);
		}
		// While the encounter order allows it, peel optional arms (innermost first) and filters off
		// the top of the plan; what remains is the core.
		final List<SlotPlan> optionalArms = new ArrayList<>(0);
		final List<MaskedFilter> outerFilters = new ArrayList<>(0);
		SlotPlan core = root;
		// The condition tests root, which does not change inside the loop, so the loop ends only
		// through break or return. If root is not replay safe, nothing is peeled and the whole
		// plan becomes the core.
		while (SlotPlan.encounterOrderReplaySafe(root)) {
			if (core instanceof final LeftJoinPlan leftJoin) {
				// Shared lexical slots fall back to the plan producer.
				if (leftJoin.lexicalSharedSlots != null) {
					return lowerRowsWithPlanProducer(root, row, null);
				}
				if (leftJoin.lexicalProblemSlots == null) {
					// Outer left joins are peeled first and each arm is inserted at the front, so
					// the list ends innermost first. For LeftJoin(LeftJoin(A, B), C), C is added
					// first and then B goes in front of it, giving [B, C] with core A.
					optionalArms.add(0, leftJoin.right);
					core = leftJoin.left;
					continue;
				}
				// A problem slot that is already bound falls back to the plan producer; otherwise the
				// optional stays part of the core.
				for (int slot : leftJoin.lexicalProblemSlots) {
					// The slot's bit in boundMask is set when the row has already bound that slot.
					if ((row.boundMask() & (1L << slot)) != 0) {
						return lowerRowsWithPlanProducer(root, row, null);
					}
				}
				// An unbound problem slot keeps this left join, and everything under it, inside
				// the core passed to lowerRowCore.
				break;
			}
			else if (core instanceof final FilterPlan filterPlan) {
				// Each peeled filter keeps its own mask, so filters are collected outermost first.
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
		while (SlotPlan.encounterOrderReplaySafe(root)) {
			if (core instanceof final FilterPlan filterPlan) {
				outerFilters.add(new MaskedFilter(filterPlan.filter, filterPlan.filterMask));
				core = filterPlan.arg;
				continue;
			}
			break;
		}
		// This also rejects a left join that remains at the top after filters are peeled.
		if (core instanceof LeftJoinPlan) {
			// Optional arms are not lowered under a distinct sink.
			declineDistinct(declineTarget, "distinct-sink:optional");
			return null;
		}
		long retained = 0L;
		for (int slot : distinctSlots) {
			// Only slots 0..63 fit the 64-bit retained mask, and other slots are dropped. For
			// example, {0, 3, 70} gives retained = 0b1001 = 9.
			if (slot >= 0 && slot < 64) {
				retained |= 1L << slot;
			}
		}
		// This covers an empty distinctSlots array as well as one whose slots all fall outside
		// 0..63.
		if (retained == 0L) {
			declineDistinct(declineTarget, "distinct-sink:no-keys");
			return null;
		}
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
		// Lowering succeeded but produced no join operand, so the kernel would have no input.
		if (builder.joinOperands == 0) {
			declineDistinct(declineTarget, "no-children");
			return null;
		}
		// Core filters are lowered before outer filters. Each outer filter list is ordered
		// outermost first, as it was peeled.
		for (final MaskedFilter masked : coreFilters) {
			builder.lowerFilter(masked);
		}
		for (final MaskedFilter masked : outerFilters) {
			builder.lowerFilter(masked);
		}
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
		// When output mods are disabled, this returns without any decline record or debug output.
		if (!outputModsEnabled()) {
			return null;
		}
		final Lowered lowered = lowerRows(root, row, null, preferScans, scanPredicates, scanVariablePredicates);
		// A bridged lowering is declined because the sink places ordering and the window on the
		// kernel's own emit.
		if (lowered == null || lowered.planBridgeReason != null) {
			declineQuiet("order-sink:" + (lowered == null ? "lowering-declined" : "plan-bridge"));
			return null;
		}
		// The terminal is cast without a check, so any terminal other than Emit throws
		// ClassCastException here.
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
		if (bindings.planRequests.length > 0) {
			declineQuiet("order-sink:plan-producer");
			return null;
		}
		// Map each ORDER key slot to its position in the emitted tuple; keys that are not emitted are
		// skipped.
		final int[] emittedSlots = bindings.columnEngineSlots;
		// The arrays are sized for every key and trimmed to keyCount with Arrays.copyOf.
		final int[] keys = new int[orderSlots.length];
		final boolean[] descending = new boolean[orderSlots.length];
		int keyCount = 0;
		// Each ORDER key is mapped to the first emitted column holding its slot. With emitted
		// slots [4, 1, 7], orderSlots [7, 2, 1] and ascending [true, false, false], the result is
		// keys [2, 1] and descending [false, true]. Slot 2 is not emitted, so it is skipped.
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
		// The boolean marks whether a sort is present. Without keys, only limit and offset shape
		// the output.
		final LmdbNativeKernelIr.OutputMods mods = keyCount == 0
				// No emitted keys: no sort, only the LIMIT/OFFSET window.
				? new LmdbNativeKernelIr.OutputMods(null, null, false, limit, offset)
				: new LmdbNativeKernelIr.OutputMods(Arrays.copyOf(keys, keyCount),
						Arrays.copyOf(descending, keyCount), true, limit, offset);
		// Only the emit changes. The column count and pipeline are reused from the lowered kernel.
		final LmdbNativeKernelIr.Kernel kernel = new LmdbNativeKernelIr.Kernel(lowered.kernel.columnCount,
				lowered.kernel.pipeline, emit.withMods(mods));
		// When keys are emitted, the columns are shipped for the comparator; otherwise the bindings
		// stay as they are.
		final LmdbNativeKernelBindings sunk = keyCount == 0 ? bindings
				: bindings.withAdjacenciesAndColumns(bindings.adjacencies, bindings.columnEngineSlots, true);
		OUTPUT_MODS_LOWERINGS.incrementAndGet();
		// The bridge reason is always null here, because bridged lowerings were declined above.
		return new Lowered(kernel, sunk, null, strictCompare);
	}

	private static void declineQuiet(final String reason) {
		// Boolean.getBoolean reads the system property directly, so debug output is off unless it
		// is set to "true".
		if (Boolean.getBoolean("rdf4j.lmdb.janinoCodegen.debug")) {
			System.err.println("[ir-lowering] quiet decline: " + reason);
		}
	}

	/**
	 * This records the decline against declineTarget and then prints it when debug is on.
	 */
	private static void declineDistinct(final TupleExpr declineTarget, final String reason) {
		LmdbNativeAttemptMetrics.recordDecline(declineTarget, "irKernelDistinct", reason);
		declineQuiet(reason);
	}
}
