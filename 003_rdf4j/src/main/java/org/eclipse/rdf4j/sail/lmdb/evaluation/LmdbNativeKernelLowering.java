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
/*
 * Turns already-lowered row kernels into ordered, distinct or aggregate kernel forms for the
 * native LMDB evaluation path. Ordered output reuses lowerRows and attaches order keys, limit and
 * offset to its Emit terminal. Distinct rewrites a copy of the pipeline, picks the key columns and
 * rebuilds the bindings so only those columns are emitted. Wildcard demand specialization walks
 * the pipeline and its nested sub-pipelines, replacing PAYLOAD demands whose value and context
 * columns are dead. Every path declines by returning null after logging a reason, and the
 * aggregate overloads fill in defaults before calling lowerAggregateInternal.
 */
/*
 * Lowers a slot-plan subtree that feeds an aggregate, or a join core that feeds rows, into a
 * native kernel IR plus its bindings, or declines it with a reason string. Aggregates first try
 * special shapes (type matrix, node-domain intersection, weighted computed counts, shared-factor
 * projections). If none fits, a builder lowers the join core with its peeled filters. If that
 * fails, the plan itself is used as row producer when the bridge is enabled or the failure reason
 * asks for it. HAVING conditions are matched to a single aggregate-versus-integer comparison. Row
 * lowering follows the same pattern: build the core, optional arms and filters, then bridge or
 * decline.
 */
/*
 * Lowers slot-based query plans into a native kernel IR and the binding requests the kernel needs
 * at run time. A Builder walks the plans, opening one node list per join depth, assigning kernel
 * columns to row slots through slotColumn and slotColumnDepth, and collecting constants, adjacency
 * requests and filters as it goes. Optional arms and lexical-frame left joins are lowered into
 * nested groups: builder state is saved, the arm is lowered at its own depths, and those depths
 * are then folded into one node at a home depth. openDepth must have run before nodes are added to
 * the current depth. lowerRowsWithPlanProducer covers the simplest case, where one plan producer
 * supplies every row.
 */
/*
 * Lowers a tree of slot plans into per-depth native kernel IR nodes, plus side tables that the IR
 * refers to by list index. Builder.lowerJoinOperand walks the plan recursively and dispatches on
 * its type. Each operand usually opens a depth, binds its produced slots to columns, and registers
 * a request (domain, plan, adjacency, scan site or constant) whose index goes into the emitted
 * node. The slotColumn and slotColumnDepth maps are shared state, so the order in which operands
 * are lowered decides which operand a later filter or expression resolves to.
 */
/*
 * Lowers planned query operators (UNION arms, BIND copies and filters) into per-depth node lists
 * of LmdbNativeKernelIr. The nested Builder holds mutable state that its methods read and update
 * in place: slot-to-column maps, per-depth node and filter lists, and column masks. Each method
 * returns false and records a reason string when a shape cannot be lowered. UNION arms are lowered
 * into temporary depths and then harvested into flat pipelines, where appendDepthPipeline
 * interleaves filters with nodes. BIND copies become column aliases or bind hooks, and an equal
 * earlier scalar hook is reused by aliasing its column.
 */
/*
 * Turns query-plan triple patterns and single-step property paths into native kernel IR nodes
 * appended at the current depth. Each lowering either emits nodes, creating columns for fresh
 * slots and setting bits in assuredMask, and returns true, or stores a decline string in reason
 * and returns false so the caller can take another route. Within a pattern, the physical form is
 * computed first, then scan routes are tried, then variable-predicate lowering, then the
 * constant-predicate probes and enumerations. The static counters are process-wide atomics shared
 * by every builder.
 */
/*
 * Lowers parts of a query plan (triple patterns, multi-value patterns, VALUES blocks and filters)
 * into native kernel IR nodes and gathers them in a Builder. The Builder also collects the
 * constants, key domains, filter hooks, scan sites and columns that those nodes refer to by index.
 * Each lowering method either appends nodes to the current depth and returns true, or returns
 * false, sometimes after setting a decline reason, so the caller can take another route.
 * lowerFilter tries routes in a fixed order: id comparison, exists witness, hook filter, row
 * witness, and finally the residual list. Witness attempts run under a snapshot that truncates
 * every list back to its size before the attempt if the attempt fails.
 */
/*
 * Lowers join plans into kernel IR nodes and rewrites finished pipelines of those nodes. A Builder
 * holds the mutable lowering state: the slot-to-column map, the mask of slots the plan guarantees
 * to bind, and at most one pending hash build. tryLowerHashJoin turns a two-pattern join into a
 * pending build plus a HashProbe. tryLowerCyclicCore turns a cyclic join into one depth per
 * variable using EnumerateAdjKeys, Probe and Intersect nodes. The static passes run over whole
 * pipelines afterwards: markDomainDrivenEnumerations records which later node consumes each
 * enumerated column, and fuseSipBatchProbes merges SIP-driven enumerations with the node that
 * follows them.
 */
/*
 * Lowers slot-plan joins and filters into kernel IR nodes, with a Builder that holds the mutable
 * state for one lowering attempt. That state includes the row layout, slot masks, domain requests,
 * reusable scalars, kernel residuals, DISTINCT bookkeeping and a pending hash-join build side.
 * Filters enter through lowerFilterStrict, which tries these in order: an existence witness, an id
 * filter, a hook and a kernel residual. Witnesses are built by lowerWitness and lowerWitnessPlan,
 * which thread correlated columns through a WitnessColumns map into a sub-pipeline that
 * placeWitness attaches. Under DISTINCT, existentialComponents picks pattern groups whose values
 * are never retained, and these are lowered as existence checks rather than joins. Two static
 * counters record how often witness and residual lowering succeed.
 */
/*
 * Lowers the witness subplans behind EXISTS-style conditions into kernel IR nodes and places the
 * resulting Exists filter at a depth. Joins, unions, left joins, extensions, VALUES and single
 * patterns each append Node lists to a pipeline. A WitnessColumns map is threaded through them to
 * record which slot lives in which kernel column, along with the deepest outer depth reached and
 * whether correlation may be unbound. Builder-wide state (optionalColMask, constants, keyDomains,
 * reason) is changed as lowering proceeds. Each method returns false to decline and leaves a
 * reason tag.
 */
/*
 * Lowers parts of a slot plan, chiefly the witness scopes used by aggregates and by the right side
 * of MINUS, into kernel IR nodes. A Builder gathers per-depth node lists, key-domain requests,
 * filter hooks and residual filters, and IR nodes refer to hooks, residuals and domains by their
 * list positions. Each witness lowering method appends nodes to a caller-owned pipeline list and
 * returns false to decline, usually after setting reason. Terms are resolved through
 * witnessOperand, which also records in a WitnessColumns map the witness-local columns it creates,
 * the deepest outer depth it reads and whether any outer correlation may be unbound.
 */
/*
 * Builds an LMDB native-kernel program and its runtime bindings from state that Builder has
 * collected per join depth. The per-depth nodes, the filters, the constants and the hook or
 * request lists are gathered into one pipeline: entry-depth filters first, then each depth in
 * order, then terminal-compatibility nodes. The pipeline may then be reoriented, marked for
 * domain-driven enumeration and fused into SIP batch probes. Finally the lists are packed into
 * arrays for LmdbNativeKernelBindings. Reorientation rewrites entries of adjacencies and
 * wildcardRequests in place, so both build methods do it before the bindings snapshot those lists.
 * A null result means the plan can't be lowered; buildAggregate also sets reason in that case.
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

	static final String SCAN_SOURCES_PROPERTY = "rdf4j.lmdb.janinoCodegen.scanSources";

	static final String UNION_SOURCES_PROPERTY = "rdf4j.lmdb.janinoCodegen.unionSources";

	static final String PLAN_BRIDGE_PROPERTY = "rdf4j.lmdb.janinoCodegen.planBridge";

    /**
     * Connected components over a slot-plan join's children, keyed by root, with the slots each component
     * references.
     */
    record WitnessComponents(int[] roots, long[] slotsByRoot) {

        /** Whether the component at {@code root} references a retained slot that {@code provided} does not cover. */
        boolean hasUnprovidedSlots(final int root, final long retained, final long provided) {
            // A slot is unprovided when the component references it, the caller retains it and the
            // provided mask lacks it. Example: slotsByRoot[root]=0b1011, retained=0b0011,
            // provided=0b0001 gives 0b0010, so the result is true.
            return (slotsByRoot[root] & retained & ~provided) != 0;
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

	/** Counts {@link LmdbNativeKernelIr.BindHook} lowerings. */
	static final AtomicLong BIND_HOOK_LOWERINGS = new AtomicLong();

	static final String CONTEXT_COLUMNS_PROPERTY = "rdf4j.lmdb.janinoCodegen.contextColumns";

	static boolean contextColumnsEnabled() {
		return Boolean.parseBoolean(System.getProperty(CONTEXT_COLUMNS_PROPERTY, "true"));
	}

	/**
	 * Counts native pattern lowerings that carried an active context constraint or context column.
	 */
	static final AtomicLong CONTEXT_COLUMN_LOWERINGS = new AtomicLong();

	static final String OUTPUT_MODS_PROPERTY = "rdf4j.lmdb.janinoCodegen.outputMods";

	static boolean outputModsEnabled() {
		return Boolean.parseBoolean(System.getProperty(OUTPUT_MODS_PROPERTY, "true"));
	}

	/**
	 * Number of successful ordered-output lowerings.
	 */
	static final AtomicLong OUTPUT_MODS_LOWERINGS = new AtomicLong();

	/**
	 * Lower an ORDER BY / SLICE output sink over the rows kernel: {@link #lowerRows} followed by an
	 * {@link LmdbNativeKernelIr.OutputMods} attachment (order keys, limit, offset) on the emit terminal.<br>
	 * <br>
	 * Declines (returns {@code null}) when output mods are disabled, the row lowering declines or bridges to a plan,
	 * the terminal is distinct, or residual filters or plan producers are present. Order slots that are not emitted
	 * columns are skipped.
	 */
	static Lowered lowerOrderedRows(SlotPlan plan, RowState row, boolean preferScans, int[] orderSlots,
			boolean[] orderAscending, long limit, long offset, boolean strictCompare,
			Set<Long> scanPredicates, boolean scanVariablePredicates, boolean suppressHash) {
		// Checked before any lowering work, so a disabled feature never runs lowerRows and never
		// reaches the counter.
		if (!outputModsEnabled()) {
			return null;
		}
		Lowered lowered = lowerRows(plan, row, null, preferScans, scanPredicates,
				scanVariablePredicates, suppressHash);
		// A lowering that bridges to a plan is rejected just like a failed one, so output mods are
		// only attached to fully native kernels.
		if (lowered == null || lowered.planBridgeReason != null) {
			declineQuiet("order-sink:" + (lowered == null ? "lowering-declined" : "plan-bridge"));
			return null;
		}
		// The cast assumes a rows lowering always ends in an Emit terminal; any other terminal
		// would throw ClassCastException here.
		LmdbNativeKernelIr.Emit emit = (LmdbNativeKernelIr.Emit) lowered.kernel.terminal;
		if (emit.distinct) {
			declineQuiet("order-sink:distinct-terminal");
			return null;
		}
		LmdbNativeKernelBindings bindings = lowered.bindings;
		if (!bindings.residualFilters.isEmpty()) {
			declineQuiet("order-sink:residual-filter");
			return null;
		}
		if (bindings.planRequests.length > 0) {
			declineQuiet("order-sink:plan-producer");
			return null;
		}
		// columnEngineSlots maps an emit column index to its engine slot, and each order slot is
		// found by a linear search. Example: emittedSlots {4,7,2}, orderSlots {2,9},
		// orderAscending {false,true} gives keys[0]=2 and descending[0]=true; slot 9 is not
		// emitted and is skipped, so keyCount=1.
		int[] emittedSlots = bindings.columnEngineSlots;
		int[] keys = new int[orderSlots.length];
		boolean[] descending = new boolean[orderSlots.length];
		int keyCount = 0;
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
		// If no order slot was emitted, the mods carry only limit and offset with the order flag
		// false; otherwise the key arrays are trimmed to keyCount.
		LmdbNativeKernelIr.OutputMods mods = keyCount == 0
				? new LmdbNativeKernelIr.OutputMods(null, null, false, limit, offset)
				: new LmdbNativeKernelIr.OutputMods(Arrays.copyOf(keys, keyCount),
						Arrays.copyOf(descending, keyCount), true, limit, offset);
		LmdbNativeKernelIr.Kernel kernel = new LmdbNativeKernelIr.Kernel(lowered.kernel.columnCount,
				lowered.kernel.pipeline, emit.withMods(mods));
		// Bindings are rebuilt only when real order keys exist, keeping the same adjacencies and
		// columns but forcing the third flag to true; sinkDistinct fills that same argument from
		// hooksRequired.
		LmdbNativeKernelBindings sunk = keyCount == 0
				? bindings
				: bindings.withAdjacenciesAndColumns(bindings.adjacencies, bindings.columnEngineSlots, true);
		// Incremented only after every decline check has passed, so the process-wide count never
		// includes declined attempts.
		OUTPUT_MODS_LOWERINGS.incrementAndGet();
		// planBridgeReason is known to be null here, and strictCompare is passed straight through
		// to the result.
		return new Lowered(kernel, sunk, null, strictCompare);
	}

	private static void declineQuiet(String reason) {
		// Boolean.getBoolean reads the system property on every call, so debug output can be
		// switched on at runtime; it prints only when the value is "true".
		if (Boolean.getBoolean("rdf4j.lmdb.janinoCodegen.debug")) {
			System.err.println("[ir-lowering] quiet decline: " + reason);
		}
	}

	private static void declineDistinct(TupleExpr declineTarget, String reason) {
		// Distinct declines are recorded as metrics under "irKernelDistinct" against the target
		// expression, then logged like quiet declines.
		LmdbNativeAttemptMetrics.recordDecline(declineTarget, "irKernelDistinct", reason);
		declineQuiet(reason);
	}

	/**
	 * Sink a DISTINCT over the given slots into the emit terminal of a rows lowering: the emit hashes the key
	 * columns natively, probe closes drop their multiplicity, and (when enabled) dead-valued adjacency key
	 * enumerations are demoted to key-only mode.
	 *
	 * <p>Returns the extended lowering, or {@code null} to decline.
	 */
	private static Lowered sinkDistinct(Lowered lowered, Builder builder, int[] distinctSlots,
			TupleExpr declineTarget) {
		LmdbNativeKernelBindings bindings = lowered.bindings;
		if (!bindings.residualFilters.isEmpty()) {
			declineDistinct(declineTarget, "distinct-sink:residual-filter");
			return null;
		}
		if (bindings.planRequests.length > 0) {
			declineDistinct(declineTarget, "distinct-sink:plan-producer");
			return null;
		}

		// The pipeline is copied so every rewrite below goes through set on the copy, and the
		// input kernel's list is never changed.
		List<LmdbNativeKernelIr.Node> pipeline = new ArrayList<>(lowered.kernel.pipeline);
		for (LmdbNativeKernelIr.Node node : pipeline) {
			// Any of these node kinds anywhere in the top-level pipeline makes the distinct sink
			// decline before anything is rewritten.
			if (node instanceof LmdbNativeKernelIr.LeftProbe || node instanceof LmdbNativeKernelIr.LeftGroup
					|| node instanceof LmdbNativeKernelIr.Union || node instanceof LmdbNativeKernelIr.PathExpand) {
				declineDistinct(declineTarget, "distinct-sink:node:" + node.getClass().getSimpleName());
				return null;
			}
		}
		// Probe closes no longer need to keep their multiplicity.
		for (int i = 0; i < pipeline.size(); i++) {
			if (pipeline.get(i) instanceof LmdbNativeKernelIr.ProbeClose) {
				LmdbNativeKernelIr.ProbeClose close = (LmdbNativeKernelIr.ProbeClose) pipeline.get(i);
				// Only closes that keep multiplicity are replaced, and the dynamic and static
				// constructor forms are kept apart so each keeps its own fields.
				if (close.multiplicity) {
					pipeline.set(i, close.dynamic
							? new LmdbNativeKernelIr.ProbeClose(close.adjacency, close.bySubject, close.predicate,
									close.key, close.target, false, close.seek)
							: new LmdbNativeKernelIr.ProbeClose(close.adjacency, close.key, close.target, false,
									close.seek));
				}
			}
		}

		// Every distinct slot must map to an emitted column or be an entry slot of the builder.
		int[] emittedSlots = bindings.columnEngineSlots;
		// LinkedHashSet keeps the first-seen order of the distinct slots and removes repeats, for
		// example two slots that resolve to the same kernel column.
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
				// The key stored is the kernel column taken from Emit.cols, not the emit index
				// found by the search.
				keyCols.add(((LmdbNativeKernelIr.Emit) lowered.kernel.terminal).cols[col]);
			} else if (slot < 0 || slot >= 64 || (builder.entryMask >>> slot & 1L) == 0L) {
				declineDistinct(declineTarget, "distinct-sink:unproduced-key[slot=" + slot + "]");
				return null;
			}
		}
		// This happens when every distinct slot was an entry slot, which leaves nothing for the
		// emit to hash.
		if (keyCols.isEmpty()) {
			declineDistinct(declineTarget, "distinct-sink:no-key-columns");
			return null;
		}

		LmdbNativeKernelBindings.AdjacencyRequest[] adjacencyRequests = bindings.adjacencies;
		if (distinctDeadValueDemotionEnabled()) {
			// An EnumerateAdjKeys whose value column is not a key column and is not read by any later
			// pipeline node drops its value column (valueCol=-1).
			for (int i = 0; i < pipeline.size(); i++) {
				if (pipeline.get(i) instanceof LmdbNativeKernelIr.EnumerateAdjKeys) {
					LmdbNativeKernelIr.EnumerateAdjKeys keys = (LmdbNativeKernelIr.EnumerateAdjKeys) pipeline.get(i);
					// Demotion needs a real value column, an inactive context, a value column
					// outside the key set, and no later pipeline node reading that column.
					if (keys.valueCol >= 0 && !keys.ctxActive()
							&& !keyCols.contains(keys.valueCol)
							&& !LmdbNativeKernelIr.Kernel.pipelineTouchesColumn(pipeline, i, keys.valueCol)) {
						// The wildcard form keeps its subject and runtime-predicate fields. The
						// non-wildcard form also marks its adjacency request with
						// withNonEmptyKeys.
						if (keys.wildcard) {
							pipeline.set(i, new LmdbNativeKernelIr.EnumerateAdjKeys(keys.adjacency,
									keys.bySubject, keys.runtimePredicate, keys.keyCol, -1, -1, null, false,
									keys.sipDriven, keys.sipConsumer));
						} else {
							pipeline.set(i, new LmdbNativeKernelIr.EnumerateAdjKeys(keys.adjacency, keys.keyCol,
									-1, -1, null, false, keys.sipDriven, keys.sipConsumer));
							// The identity check makes sure the shared adjacencies array is cloned
							// once, on the first write, so the bindings of the input lowering are
							// never changed.
							if (adjacencyRequests == bindings.adjacencies) {
								adjacencyRequests = bindings.adjacencies.clone();
							}
							adjacencyRequests[keys.adjacency] = adjacencyRequests[keys.adjacency].withNonEmptyKeys();
						}
					}
				}
			}
		}

		// Demand columns follow keyCols order. specializeWildcardDemands returns early when the
		// demand is ordered or EXPANDED, so it only changes nodes in the other cases.
		int[] demandColumns = keyCols.stream().mapToInt(Integer::intValue).toArray();
		specializeWildcardDemands(pipeline,
				LmdbWildcardPhysicalDemand.projection(true, demandColumns, new int[0]));

		// Emit columns start with the longest prefix of key columns produced by sorted enumeration loops in
		// pipeline order; the remaining key columns follow.
		List<Integer> aligned = new ArrayList<>();
		// chain starts true and stays true only while every loop column seen so far is a sorted
		// key column that is also unique within its loop.
		boolean chain = true; // all preceding loops within the key set and unique
		for (LmdbNativeKernelIr.Node node : pipeline) {
			int[] loopCols;
			boolean[] uniqueCols;
			boolean sorted;
			// An adjacency key column is unique per loop, while its value and context columns can
			// repeat, so they can end the chain.
			if (node instanceof LmdbNativeKernelIr.EnumerateAdjKeys) {
				LmdbNativeKernelIr.EnumerateAdjKeys keys = (LmdbNativeKernelIr.EnumerateAdjKeys) node;
				if (keys.ctxCol >= 0) {
					loopCols = new int[] { keys.keyCol, keys.valueCol, keys.ctxCol };
					uniqueCols = new boolean[] { true, false, false };
				} else if (keys.valueCol >= 0) {
					loopCols = new int[] { keys.keyCol, keys.valueCol };
					uniqueCols = new boolean[] { true, false };
				} else {
					loopCols = new int[] { keys.keyCol };
					uniqueCols = new boolean[] { true };
				}
				sorted = true;
			} else if (node instanceof LmdbNativeKernelIr.Probe) {
				LmdbNativeKernelIr.Probe probe = (LmdbNativeKernelIr.Probe) node;
				if (probe.ctxCol >= 0) {
					loopCols = new int[] { probe.valueCol, probe.ctxCol };
					uniqueCols = new boolean[] { false, false };
				} else {
					loopCols = new int[] { probe.valueCol };
					uniqueCols = new boolean[] { false };
				}
				sorted = true;
			} else if (node instanceof LmdbNativeKernelIr.EnumerateDomain) {
				LmdbNativeKernelIr.EnumerateDomain domain = (LmdbNativeKernelIr.EnumerateDomain) node;
				loopCols = new int[] { domain.col };
				uniqueCols = new boolean[] { false };
				// A domain loop counts as sorted only if it has sortedKeys and the builder lists a
				// non-negative ordered domain for its column; a column beyond that list counts as
				// unsorted.
				sorted = domain.sortedKeys && domain.col < builder.columnOrderedDomains.size()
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
				// These nodes end the aligned prefix.
				chain = false;
				continue;
			} else {
				continue; // other nodes leave the chain unchanged
			}
			// Example: EnumerateAdjKeys(key 0, value 1) then Probe(value 2) with keyCols {2,0}.
			// Column 0 is added and chain stays true because it is unique. Column 1 is not a key,
			// so chain becomes false. The Probe then adds nothing, aligned is [0] and emitCols
			// becomes [0,2].
			for (int i = 0; i < loopCols.length; i++) {
				if (chain && sorted && keyCols.contains(loopCols[i])) {
					aligned.add(loopCols[i]);
					chain = uniqueCols[i]; // a unique key keeps the prefix chain open; a repeatable one ends it
				} else {
					chain = false;
				}
			}
		}
		// emitCols holds the aligned prefix first, then the remaining key columns in keyCols
		// order.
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
		// The new Emit carries the aligned prefix length, and any output mods from the input
		// terminal are replaced with none.
		LmdbNativeKernelIr.Kernel kernel = new LmdbNativeKernelIr.Kernel(lowered.kernel.columnCount, pipeline,
				new LmdbNativeKernelIr.Emit(emitCols, true, aligned.size(),
						LmdbNativeKernelIr.OutputMods.none()));

		// Emit only the key columns.
		int[] sunkSlots = new int[emitCols.length];
		// kernelColumnEngineSlots maps each kernel column back to an engine slot, so the bindings
		// list only the key columns, in emit order.
		for (int i = 0; i < emitCols.length; i++) {
			sunkSlots[i] = bindings.kernelColumnEngineSlots[emitCols[i]];
		}
		LmdbNativeKernelBindings sunk = bindings.withAdjacenciesAndColumns(adjacencyRequests,
				sunkSlots, bindings.hooksRequired);
		// planBridgeReason is carried over, and no strict-compare flag is set on this result.
		return new Lowered(kernel, sunk, lowered.planBridgeReason);
	}

	/**
	 * Rewrites pipeline in place. Nodes holding nested pipelines (Exists, LeftGroup,
	 * LexicalFrameLeftJoin, Union) are rebuilt with specialized copies of their sub-lists, because
	 * the nested lists are never changed directly.
	 */
	private static void specializeWildcardDemands(List<LmdbNativeKernelIr.Node> pipeline,
			LmdbWildcardPhysicalDemand physicalDemand) {
		// Ordered output or EXPANDED duplicates need full payload rows, so no demand is downgraded
		// in those cases.
		if (physicalDemand.ordered()
				|| physicalDemand.duplicatePolicy == LmdbWildcardPhysicalDemand.DuplicatePolicy.EXPANDED) {
			return;
		}
		for (int i = 0; i < pipeline.size(); i++) {
			LmdbNativeKernelIr.Node node = pipeline.get(i);
			if (node instanceof LmdbNativeKernelIr.Exists) {
				LmdbNativeKernelIr.Exists exists = (LmdbNativeKernelIr.Exists) node;
				List<LmdbNativeKernelIr.Node> nested = new ArrayList<>(exists.pipeline);
				specializeWildcardDemands(nested, physicalDemand);
				pipeline.set(i, new LmdbNativeKernelIr.Exists(exists.negated, nested));
			} else if (node instanceof LmdbNativeKernelIr.LeftGroup) {
				LmdbNativeKernelIr.LeftGroup group = (LmdbNativeKernelIr.LeftGroup) node;
				List<LmdbNativeKernelIr.Node> nested = new ArrayList<>(group.arm);
				specializeWildcardDemands(nested, physicalDemand);
				pipeline.set(i, group.withArm(nested));
			} else if (node instanceof LmdbNativeKernelIr.LexicalFrameLeftJoin) {
				LmdbNativeKernelIr.LexicalFrameLeftJoin lexical =
						(LmdbNativeKernelIr.LexicalFrameLeftJoin) node;
				List<LmdbNativeKernelIr.Node> left = new ArrayList<>(lexical.left);
				List<LmdbNativeKernelIr.Node> right = new ArrayList<>(lexical.right);
				specializeWildcardDemands(left, physicalDemand);
				specializeWildcardDemands(right, physicalDemand);
				pipeline.set(i, new LmdbNativeKernelIr.LexicalFrameLeftJoin(left, right,
						lexical.problemCols));
			} else if (node instanceof LmdbNativeKernelIr.Union) {
				LmdbNativeKernelIr.Union union = (LmdbNativeKernelIr.Union) node;
				List<List<LmdbNativeKernelIr.Node>> branches = new ArrayList<>(union.branches.size());
				for (List<LmdbNativeKernelIr.Node> branch : union.branches) {
					List<LmdbNativeKernelIr.Node> nested = new ArrayList<>(branch);
					specializeWildcardDemands(nested, physicalDemand);
					branches.add(nested);
				}
				pipeline.set(i, new LmdbNativeKernelIr.Union(branches));
			} else if (node instanceof LmdbNativeKernelIr.EnumeratePredicates) {
				LmdbNativeKernelIr.EnumeratePredicates enumerate =
						(LmdbNativeKernelIr.EnumeratePredicates) node;
				// Only wildcard enumerations still asking for PAYLOAD are candidates; everything
				// else is left as is.
				if (!enumerate.wildcard
						|| enumerate.demand != LmdbWildcardPhysicalDemand.Demand.PAYLOAD) {
					continue;
				}
				// The payload stays live if the value or context column is in the live mask or is
				// read by a later node; in either case the node is kept.
				boolean payloadLive = columnLive(physicalDemand, enumerate.valueCol)
						|| columnLive(physicalDemand, enumerate.ctxCol)
						|| enumerate.valueCol >= 0
								&& LmdbNativeKernelIr.Kernel.pipelineTouchesColumn(pipeline, i,
										enumerate.valueCol)
						|| enumerate.ctxCol >= 0
								&& LmdbNativeKernelIr.Kernel.pipelineTouchesColumn(pipeline, i,
										enumerate.ctxCol);
				if (payloadLive) {
					continue;
				}
				LmdbWildcardPhysicalDemand.Demand demand;
				// WEIGHTED keeps pair counts. DISTINCT needs the predicate only when the predicate
				// column is live. Every other policy only asks whether a node exists.
				switch (physicalDemand.duplicatePolicy) {
				case WEIGHTED:
					demand = LmdbWildcardPhysicalDemand.Demand.PAIR_MULTIPLICITY;
					break;
				case DISTINCT:
					demand = columnLive(physicalDemand, enumerate.predicateCol)
							? LmdbWildcardPhysicalDemand.Demand.PREDICATE_ANY
							: LmdbWildcardPhysicalDemand.Demand.NODE_ANY;
					break;
				default:
					demand = LmdbWildcardPhysicalDemand.Demand.NODE_ANY;
				}
				pipeline.set(i, enumerate.withDemand(demand));
			} else if (node instanceof LmdbNativeKernelIr.EnumerateWildcard) {
				LmdbNativeKernelIr.EnumerateWildcard enumerateWild =
						(LmdbNativeKernelIr.EnumerateWildcard) node;
				if (enumerateWild.demand != LmdbWildcardPhysicalDemand.Demand.PAYLOAD) {
					continue;
				}
				boolean payloadLive = columnLive(physicalDemand, enumerateWild.valueCol)
						|| columnLive(physicalDemand, enumerateWild.ctxCol)
						|| LmdbNativeKernelIr.Kernel.pipelineTouchesColumn(pipeline, i,
								enumerateWild.valueCol)
						|| enumerateWild.ctxCol >= 0
								&& LmdbNativeKernelIr.Kernel.pipelineTouchesColumn(pipeline, i,
										enumerateWild.ctxCol);
				if (payloadLive) {
					continue;
				}
				boolean keyLive = columnLive(physicalDemand, enumerateWild.keyCol);
				boolean predicateLive = columnLive(physicalDemand, enumerateWild.predicateCol);
				LmdbWildcardPhysicalDemand.Demand demand;
				// Example: with a non-weighted policy, a live predicate and a dead key gives
				// PREDICATE_ANY, both dead gives NODE_ANY, and a live key gives PAIR_PRESENCE.
				if (physicalDemand.duplicatePolicy == LmdbWildcardPhysicalDemand.DuplicatePolicy.WEIGHTED) {
					demand = LmdbWildcardPhysicalDemand.Demand.PAIR_MULTIPLICITY;
				} else if (predicateLive && !keyLive) {
					demand = LmdbWildcardPhysicalDemand.Demand.PREDICATE_ANY;
				} else if (!keyLive && !predicateLive) {
					demand = LmdbWildcardPhysicalDemand.Demand.NODE_ANY;
				} else {
					demand = LmdbWildcardPhysicalDemand.Demand.PAIR_PRESENCE;
				}
				pipeline.set(i, enumerateWild.withDemand(demand));
			}
		}
	}

	private static boolean columnLive(LmdbWildcardPhysicalDemand demand, int column) {
		// Negative columns and columns of 64 or more count as dead, so an absent column of -1
		// never makes a payload live.
		return column >= 0 && column < 64 && (demand.liveMask >>> column & 1L) != 0L;
	}

	/**
	 * Derive a weighted wildcard demand whose live columns are the group columns and the columns of kind-1
	 * outputs; returns {@code null} when an output is of any kind other than 0 or 1.
	 */
	private static LmdbWildcardPhysicalDemand aggregateWildcardDemand(int[] groupCols,
			LmdbNativeKernelIr.AggregateOutput[] outputs) {
		// Example: groupCols {1,3} plus a kind-1 output at column 5 gives liveMask 0b101010, which
		// is 42; kind-0 outputs add no bits.
		long liveMask = 0L;
		for (int groupCol : groupCols) {
			liveMask |= 1L << groupCol;
		}
		for (LmdbNativeKernelIr.AggregateOutput output : outputs) {
			if (output.kind != 0 && output.kind != 1) {
				return null;
			}
			if (output.kind == 1) {
				liveMask |= 1L << output.col;
			}
		}
		return LmdbWildcardPhysicalDemand.weighted(liveMask);
	}

	static Lowered lowerAggregate(SlotPlan plan, RowState row, int[] groupSlots, AggregateSpec[] aggregates,
			TupleExpr declineTarget) {
		// Defaults preferScans to false.
		return lowerAggregate(plan, row, groupSlots, aggregates, declineTarget, false);
	}

	static Lowered lowerAggregate(SlotPlan plan, RowState row, int[] groupSlots, AggregateSpec[] aggregates,
			TupleExpr declineTarget, boolean preferScans) {
		// Defaults having to null.
		return lowerAggregate(plan, row, groupSlots, aggregates, null, declineTarget, preferScans);
	}

	static Lowered lowerAggregate(SlotPlan plan, RowState row, int[] groupSlots, AggregateSpec[] aggregates,
			LmdbNativeKernelIr.Having having, TupleExpr declineTarget, boolean preferScans,
			boolean strictCompare) {
		// Defaults scanVariablePredicates to false.
		return lowerAggregate(plan, row, groupSlots, aggregates, having, declineTarget, preferScans, false, strictCompare);
	}

	static Lowered lowerAggregate(SlotPlan plan, RowState row, int[] groupSlots, AggregateSpec[] aggregates,
			LmdbNativeKernelIr.Having having, TupleExpr declineTarget, boolean preferScans,
			boolean scanVariablePredicates, boolean strictCompare) {
		// Defaults allowFixedContexts to false.
		return lowerAggregate(plan, row, groupSlots, aggregates, having, declineTarget, preferScans,
				scanVariablePredicates, strictCompare, false);
	}

	static Lowered lowerAggregate(SlotPlan plan, RowState row, int[] groupSlots, AggregateSpec[] aggregates,
			LmdbNativeKernelIr.Having having, TupleExpr declineTarget, boolean preferScans,
			boolean scanVariablePredicates, boolean strictCompare, boolean allowFixedContexts) {
		Lowered lowered = lowerAggregateInternal(plan, row, groupSlots, aggregates, having, declineTarget, preferScans,
				scanVariablePredicates, allowFixedContexts);
		// Strict order comparison is applied only to a successful lowering; a decline stays null.
		return lowered == null ? null : lowered.withStrictOrderCompare(strictCompare);
	}

	static Lowered lowerAggregate(SlotPlan plan, RowState row, int[] groupSlots, AggregateSpec[] aggregates,
			LmdbNativeKernelIr.Having having, TupleExpr declineTarget, boolean preferScans) {
		// This overload calls the internal lowering directly with both trailing flags false and
		// never calls withStrictOrderCompare.
		return lowerAggregateInternal(plan, row, groupSlots, aggregates, having, declineTarget, preferScans, false,
				false);
	}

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

	/**
	 * Counts successful hash-join lowerings; it is static and atomic, so all builders on all
	 * threads share one count.
	 */
	static final AtomicLong HASH_JOIN_LOWERINGS = new AtomicLong();

	static final String WCOJ_KERNEL_PROPERTY = "rdf4j.lmdb.janinoCodegen.wcoj";

	static boolean wcojKernelEnabled() {
		return Boolean.parseBoolean(System.getProperty(WCOJ_KERNEL_PROPERTY, "true"));
	}

	/**
	 * Counts successful cyclic-core lowerings, shared in the same way as HASH_JOIN_LOWERINGS.
	 */
	static final AtomicLong WCOJ_LOWERINGS = new AtomicLong();

	static final String ROW_EXISTS_PROPERTY = "rdf4j.lmdb.janinoCodegen.rowExists";

	static boolean rowExistsEnabled() {
		return Boolean.parseBoolean(System.getProperty(ROW_EXISTS_PROPERTY, "true"));
	}

	/**
	 * Process-wide counter, incremented once for each witness attempt that succeeds in
	 * lowerWitnessWithRollback(NativeBooleanFilter).
	 */
	static final AtomicLong ROW_EXISTS_LOWERINGS = new AtomicLong();

		/**
		 * Counts the exists-family witness lowerings in lowerFilter whose filter has a
		 * non-negative mask; each of these also increments ROW_EXISTS_LOWERINGS.
		 */
		static final AtomicLong PLACEABLE_WITNESS_LOWERINGS = new AtomicLong();

	static final String AGG_RESIDUAL_PROPERTY = "rdf4j.lmdb.janinoCodegen.aggResidual";

	static boolean aggResidualEnabled() {
		return Boolean.parseBoolean(System.getProperty(AGG_RESIDUAL_PROPERTY, "true"));
	}

    /** Counts filters lowered to a kernel residual. */
    static final AtomicLong AGG_RESIDUAL_LOWERINGS = new AtomicLong();

	static final String MIXED_BINDING_PROPERTY = "rdf4j.lmdb.janinoCodegen.mixedBinding";

	static final String DISTINCT_DEAD_VALUE_DEMOTION_PROPERTY = "rdf4j.lmdb.janinoCodegen.distinctDeadValueDemotion";

	static boolean mixedBindingEnabled() {
		return Boolean.parseBoolean(System.getProperty(MIXED_BINDING_PROPERTY, "true"));
	}

	static boolean distinctDeadValueDemotionEnabled() {
		return Boolean.parseBoolean(System.getProperty(DISTINCT_DEAD_VALUE_DEMOTION_PROPERTY, "true"));
	}

	/**
	 * Counts patterns lowered as scans because scans were preferred for variable predicates or for the configured
	 * scan predicates.
	 */
	static final AtomicLong MIXED_BINDING_LOWERINGS = new AtomicLong();
	/**
	 * Counts patterns lowered through the variable-predicate path.
	 */
	static final AtomicLong VARIABLE_PREDICATE_LOWERINGS = new AtomicLong();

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

	/**
	 * One pattern on the distinct spine, paired with the depth that was current right after it was
	 * lowered.
	 */
	record DistinctRowStep(PatternPlan pattern, int depth) {
	}

    /** A component lowered as an existential witness, with its outer depth. */
    record DistinctWitness(List<PatternPlan> patterns, int depth) {
        DistinctWitness {
            // Copies the list, so later changes to the caller's list cannot alter the recorded
            // witness.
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

	/**
	 * Chooses the aggregate lowering strategy in a fixed order: the earliest match wins, and each
	 * strategy that does not fit returns null so the next is tried. Failures reached through
	 * aggregateDeclineOrBridge either bridge or record a decline on declineTarget before returning
	 * null.
	 */
	private static Lowered lowerAggregateInternal(SlotPlan arg, RowState row, int[] groupSlots,
			AggregateSpec[] aggregates, LmdbNativeKernelIr.Having having, TupleExpr declineTarget, boolean preferScans,
			boolean scanVariablePredicates, boolean allowFixedContexts) {
		// Physical-cell plans skip all special shapes and go straight through a result transfer.
		// The required mask collects one bit per group or aggregate slot; for example, group slots
		// {1, 3} give 0b1010 = 10 before the aggregate bits are added.
		if (SlotPlan.requiresPhysicalCells(arg)) {
			long required = 0L;
			for (final int slot : groupSlots) {
				if (slot >= 0) {
					required |= 1L << slot;
				}
			}
			for (final AggregateSpec aggregate : aggregates) {
				// Any aggregate that wants less than the full value declines here, before the
				// transfer is built.
				if (aggregate.resultDemand != NativeAggregateResultDemand.FULL_VALUE) {
					decline(declineTarget, "agg:typed-native-result-boundary");
					return null;
				}
				// The aggregate's row inputs are computed against slots already assured by the
				// plan or bound in the row, so only the slots still needed are added.
				required |= aggregate.rowInputMask(SlotPlan.assuredMask(arg) | row.boundMask());
				if (aggregate.slot >= 0) {
					required |= 1L << aggregate.slot;
				}
			}
			// A null transfer means the required slots cannot be carried across, so the whole
			// aggregate declines rather than falling back.
			final NativeLogicalResultTransferPlan transfer = NativeLogicalResultTransferPlan.close(arg, row,
					required);
			if (transfer == null) {
				decline(declineTarget, "agg:typed-native-result-boundary");
				return null;
			}
			return lowerAggregateWithPlanProducer(transfer, row, groupSlots, aggregates, having);
		}
		// The non-physical path enforces the same full-value demand before any shape is tried.
		for (final AggregateSpec aggregate : aggregates) {
			if (aggregate.resultDemand != NativeAggregateResultDemand.FULL_VALUE) {
				decline(declineTarget, "agg:typed-native-result-boundary");
				return null;
			}
		}
		final Lowered typeMatrix = lowerTypeMatrixAggregate(arg, groupSlots, aggregates, having);
		if (typeMatrix != null) {
			return typeMatrix;
		}
		final Lowered nodeDomainIntersection = lowerNodeDomainIntersectionAggregate(arg, row, groupSlots, aggregates,
				having);
		if (nodeDomainIntersection != null) {
			return nodeDomainIntersection;
		}
		// Both weighted and projection shapes are skipped when scans are preferred or variable
		// predicates must be scanned.
		if (!preferScans && !scanVariablePredicates
				&& preferWeightedComputedCount(arg, row, groupSlots, aggregates)) {
			final Lowered weighted = lowerAggregateWithPlanProducer(arg, row, groupSlots, aggregates, having);
			if (weighted != null) {
				return new Lowered(weighted.kernel, weighted.bindings, "agg:weighted-computed-wildcard");
			}
		}
		if (!preferScans && !scanVariablePredicates && arg instanceof MultiJoinPlan
				&& LmdbNativePackedFtree.projectionAggregateCandidate((MultiJoinPlan) arg, row, groupSlots,
						aggregates)) {
			final Lowered projected = lowerAggregateWithPlanProducer(arg, row, groupSlots, aggregates, having);
			// A projected lowering is kept only if it actually produced aggregate projections or a
			// weighted plan count; otherwise control falls through to the generic builder.
			if (projected != null && (projected.kernel.aggregateProjections != null
					|| LmdbNativeKernelIr.weightedPlanCount(projected.kernel))) {
				return new Lowered(projected.kernel, projected.bindings, "agg:shared-factor-projections");
			}
		}
		final List<MaskedFilter> filters = new ArrayList<MaskedFilter>();
		SlotPlan core = arg;
		// The condition tests arg, not core, so it is fixed for the whole loop. Filters are
		// collected outermost first while unwrapping down to the first non-filter plan.
		while (SlotPlan.encounterOrderReplaySafe(arg) && core instanceof FilterPlan) {
			final FilterPlan filterPlan = (FilterPlan) core;
			filters.add(new MaskedFilter(filterPlan.filter, filterPlan.filterMask));
			core = filterPlan.arg;
		}
		final Builder builder = new Builder(row, "agg:");
		// Slots assured by the plan or already bound in the row count as available inputs for
		// aggregates.
		builder.aggregateInputAssuredMask = SlotPlan.assuredMask(arg) | row.boundMask();
		builder.preferScans = preferScans;
		builder.scanVariablePredicates = scanVariablePredicates;
		builder.allowFixedContexts = allowFixedContexts;
		// An empty operand still yields the aggregate's empty group.
		if (core instanceof EmptyPlan) {
			builder.lowerEmptyAggregate(groupSlots, aggregates);
		} else {
			// Join lowering failure hands the builder's own reason to the bridge-or-decline path.
			if (!builder.lowerJoinOperand(core, filters, row)) {
				return aggregateDeclineOrBridge(arg, row, groupSlots, aggregates, having, declineTarget,
						builder.reason);
			}
			// Lowering can succeed yet add no join operands; that case is treated as a failure
			// with its own reason.
			if (builder.joinOperands == 0) {
				return aggregateDeclineOrBridge(arg, row, groupSlots, aggregates, having, declineTarget,
						"agg:no-children");
			}
			for (final MaskedFilter masked : filters) {
				// Peeled filters must each lower strictly; the first one that cannot sends the
				// whole aggregate to the bridge-or-decline path.
				if (!builder.lowerFilterStrict(masked)) {
					return aggregateDeclineOrBridge(arg, row, groupSlots, aggregates, having, declineTarget,
							builder.reason);
				}
			}
		}
		final Lowered lowered = builder.buildAggregate(groupSlots, aggregates, having,
				distinctExpected(arg, row, groupSlots.length > 0));
		if (lowered == null) {
			return aggregateDeclineOrBridge(arg, row, groupSlots, aggregates, having, declineTarget, builder.reason);
		}
		// When bind hooks were registered and any aggregate still reads slots that are not
		// assured, the builder's result is discarded and the aggregate is re-lowered with the plan
		// as producer.
		if (!builder.bindHooks.isEmpty()) {
			for (final AggregateSpec aggregate : aggregates) {
				if (aggregate.rowInputMask(builder.aggregateInputAssuredMask) != 0L) {
					return lowerAggregateWithPlanProducer(arg, row, groupSlots, aggregates, having);
				}
			}
		}
		return lowered;
	}

	/**
	 * True only for ungrouped-order, grouped queries whose aggregates are all plain non-distinct
	 * COUNTs over a weighted projection candidate containing a computed value copy. Factor rows
	 * must be enabled, and the system property is on unless set to exactly "false".
	 */
	static boolean preferWeightedComputedCount(final SlotPlan arg, final RowState row, final int[] groupSlots,
			final AggregateSpec[] aggregates) {
		if (row.encounterOrderRequired || groupSlots.length == 0 || aggregates.length == 0
				|| !LmdbNativeFactorRows.enabled()
				|| "false".equals(System.getProperty(
						"rdf4j.lmdb.janinoCodegen.weightedComputedGroups", "true"))
				|| !LmdbWildcardPredicateBatch.weightedProjectionCandidate(arg)
				|| !NativeGroupIteration.containsComputedValueCopy(arg)) {
			return false;
		}
		for (final AggregateSpec aggregate : aggregates) {
			if (aggregate.kind != AggKind.COUNT || aggregate.distinct) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds a kernel with no producers and a type-matrix terminal. The bindings are empty apart
	 * from the group layout and one type-matrix request taken from the plan. A HAVING clause
	 * always rules this shape out.
	 */
	private static Lowered lowerTypeMatrixAggregate(final SlotPlan arg, final int[] groupSlots,
			final AggregateSpec[] aggregates, final LmdbNativeKernelIr.Having having) {
		if (having != null) {
			return null;
		}
		final LmdbTypeMatrixPlan plan = LmdbTypeMatrixPlan.tryCreate(arg, groupSlots, aggregates);
		if (plan == null) {
			return null;
		}
		final LmdbNativeKernelIr.TypeMatrixAggregate terminal =
				new LmdbNativeKernelIr.TypeMatrixAggregate(0, plan.linkage(),
						plan.subjectTypeKeyPosition, aggregates.length);
		final LmdbNativeKernelIr.Kernel kernel =
				new LmdbNativeKernelIr.Kernel(0, List.of(), terminal);
		final LmdbNativeKernelBindings.AggOut[] outputs = new LmdbNativeKernelBindings.AggOut[aggregates.length];
		for (int i = 0; i < aggregates.length; i++) {
			// Every aggregate output reads column 0 of the terminal.
			outputs[i] = new LmdbNativeKernelBindings.AggOut(aggregates[i], 0);
		}
		final LmdbNativeKernelBindings.KernelGroupLayout layout =
				new LmdbNativeKernelBindings.KernelGroupLayout(groupSlots.clone(), outputs);
		final LmdbNativeKernelBindings bindings =
				new LmdbNativeKernelBindings(new LmdbNativeKernelBindings.AdjacencyRequest[0], new long[0],
						new int[0], new LmdbNativeKernelBindings.DomainRequest[0],
						new LmdbNativeKernelBindings.FilterHook[0], new int[0], List.of(), layout, false)
						.withTypeMatrixRequests(new LmdbNativeKernelBindings.TypeMatrixRequest[] {
								new LmdbNativeKernelBindings.TypeMatrixRequest(plan.subjectTypePredicate,
										plan.objectTypePredicate, plan.predicateFilters, plan.edgePredicateSlot) });
		return new Lowered(kernel, bindings);
	}

	/**
	 * Uses the same HAVING and tryCreate test as the lowering, without building the kernel.
	 */
	static boolean typeMatrixAggregate(final SlotPlan arg, final int[] groupSlots,
			final AggregateSpec[] aggregates, final LmdbNativeKernelIr.Having having) {
		return having == null && LmdbTypeMatrixPlan.tryCreate(arg, groupSlots, aggregates) != null;
	}

	/**
	 * Matches an ungrouped single COUNT(DISTINCT ?x), where ?x is unbound in the row, over a
	 * filter whose argument is a statement pattern and whose condition is an exists-pattern
	 * varying only ?x. The count is then of nodes present in both patterns' subject-or-object
	 * domains.
	 */
	private static Lowered lowerNodeDomainIntersectionAggregate(final SlotPlan arg, final RowState row,
			final int[] groupSlots, final AggregateSpec[] aggregates, final LmdbNativeKernelIr.Having having) {
		if (groupSlots.length != 0 || aggregates.length != 1 || having != null) {
			return null;
		}
		final AggregateSpec aggregate = aggregates[0];
		if (aggregate.kind != AggKind.COUNT || !aggregate.distinct || aggregate.slot < 0
				|| row.slots[aggregate.slot] != -1L || !(arg instanceof FilterPlan)) {
			return null;
		}
		final FilterPlan filterPlan = (FilterPlan) arg;
		if (!(filterPlan.arg instanceof PatternPlan)) {
			return null;
		}
		final PatternPlan outer = (PatternPlan) filterPlan.arg;
		NativeBooleanFilter condition = NativeFilterLease.inspect(filterPlan.filter);
		// A recording wrapper is unwrapped once so the exists filter underneath it can be
		// recognised.
		if (condition instanceof RecordingNativeBooleanFilter) {
			condition = NativeFilterLease.inspect(((RecordingNativeBooleanFilter) condition).delegate);
		}
		if (!(condition instanceof StatementPatternExistsFilter)) {
			return null;
		}
		final StatementPatternExistsFilter exists = (StatementPatternExistsFilter) condition;
		// Both patterns must be unrestricted and ?x must be the exists filter's only varying slot;
		// otherwise the count would depend on other bindings.
		if (exists.varyingSlots.length != 1 || exists.varyingSlots[0] != aggregate.slot
				|| !unrestrictedNodeDomain(outer) || !unrestrictedNodeDomain(exists)) {
			return null;
		}
		final int outerField = outer.quadPositionOfSlot(aggregate.slot);
		final int existsField = nodeDomainField(exists, aggregate.slot);
		// Predicate or context positions (field values 1, 3 or -1) are rejected; only subject 0 or
		// object 2 qualify.
		if (!subjectOrObject(outerField) || !subjectOrObject(existsField)) {
			return null;
		}
		// One producer feeding a COUNT(*) terminal with no group slots and no HAVING. The
		// aggregate slot is passed as the only value slot in the bindings.
		final LmdbNativeKernelIr.EnumerateNodeDomainIntersection producer =
				new LmdbNativeKernelIr.EnumerateNodeDomainIntersection(0, 0);
		final LmdbNativeKernelIr.Aggregate terminal =
				new LmdbNativeKernelIr.Aggregate(new int[0],
						new LmdbNativeKernelIr.AggregateOutput[] {
								LmdbNativeKernelIr.AggregateOutput.countStar() },
						null, LmdbNativeKernelIr.OutputMods.none());
		final LmdbNativeKernelIr.Kernel kernel =
				new LmdbNativeKernelIr.Kernel(1, List.of(producer), terminal);
		final LmdbNativeKernelBindings.KernelGroupLayout layout =
				new LmdbNativeKernelBindings.KernelGroupLayout(new int[0],
						new LmdbNativeKernelBindings.AggOut[] {
								new LmdbNativeKernelBindings.AggOut(aggregate, 0) });
		final LmdbNativeKernelBindings bindings =
				new LmdbNativeKernelBindings(new LmdbNativeKernelBindings.AdjacencyRequest[0],
						new long[0], new int[0], new LmdbNativeKernelBindings.DomainRequest[0],
						new LmdbNativeKernelBindings.FilterHook[0], new int[] { aggregate.slot },
						List.of(), layout, false)
						.withNodeDomainIntersectionRequests(new LmdbNativeKernelBindings.NodeDomainIntersectionRequest[] {
								new LmdbNativeKernelBindings.NodeDomainIntersectionRequest(
										outerField == 0,
										existsField == 0) });
		return new Lowered(kernel, bindings);
	}

	/**
	 * Runs the full lowering and keeps only whether it succeeded, so the built kernel is
	 * discarded.
	 */
	static boolean nodeDomainIntersectionAggregate(final SlotPlan arg, final RowState row,
			final int[] groupSlots, final AggregateSpec[] aggregates, final LmdbNativeKernelIr.Having having) {
		return lowerNodeDomainIntersectionAggregate(arg, row, groupSlots, aggregates, having) != null;
	}

	/**
	 * Requires no range restriction, no fixed or named context scope, no slot used twice, an
	 * unbound context, and variables for subject, predicate and object.
	 */
	private static boolean unrestrictedNodeDomain(final PatternPlan pattern) {
		return pattern.range == null && !pattern.contexts.isFixed() && !pattern.namedContextScope
				&& !pattern.hasRepeatedSlot() && unboundContext(pattern.c)
				&& allVariable(pattern.s, pattern.p, pattern.o);
	}

	private static boolean unrestrictedNodeDomain(final StatementPatternExistsFilter pattern) {
		return !pattern.contexts.isFixed() && !pattern.namedContextScope && unboundContext(pattern.c)
				&& allVariable(pattern.s, pattern.p, pattern.o);
	}

	/**
	 * A context term counts as unbound only if it is neither a constant nor tied to a slot.
	 */
	private static boolean unboundContext(final Term term) {
		return !term.isConstant() && !term.hasSlot();
	}

	private static boolean allVariable(final Term... terms) {
		for (final Term term : terms) {
			if (term.isConstant()) {
				return false;
			}
		}
		return true;
	}

	// Quad position of the slot in the pattern: 0 for subject, 2 for object, -1 otherwise.
	private static int nodeDomainField(final StatementPatternExistsFilter pattern, final int slot) {
		// Subject is checked first, so a slot appearing in both subject and object reports 0.
		if (!pattern.s.isConstant() && pattern.s.slot == slot) {
			return 0;
		}
		if (!pattern.o.isConstant() && pattern.o.slot == slot) {
			return 2;
		}
		return -1;
	}

	private static boolean subjectOrObject(final int field) {
		return field == 0 || field == 2;
	}

	/**
	 * Returns null when the sink is disabled or nothing matches. For a conjunction, only the first
	 * recognisable conjunct, searched left first, is returned. Constant-on-the-left forms are
	 * flipped: HAVING (5 < ?c) becomes ?c GT 5, giving threshold 5 and op code 4 for the aggregate
	 * named c.
	 */
	static LmdbNativeKernelIr.Having recognizeHaving(final ValueExpr condition,
			final AggregateSpec[] aggregates) {
		if (condition == null || !havingSinkEnabled()) {
			return null;
		}
		if (condition instanceof And) {
			final LmdbNativeKernelIr.Having left = recognizeHaving(((And) condition).getLeftArg(), aggregates);
			return left != null ? left : recognizeHaving(((And) condition).getRightArg(), aggregates);
		}
		if (!(condition instanceof Compare)) {
			return null;
		}
		final Compare compare = (Compare) condition;
		Compare.CompareOp op = compare.getOperator();
		String name = aggregateVariableName(compare.getLeftArg());
		Long threshold = exactIntegerConstant(compare.getRightArg());
		if (name == null || threshold == null) {
			name = aggregateVariableName(compare.getRightArg());
			threshold = exactIntegerConstant(compare.getLeftArg());
			op = reverseCompare(op);
		}
		if (name == null || threshold == null) {
			return null;
		}
		// The comparison is tied to the first aggregate whose name matches; names that match no
		// aggregate give null.
		for (int i = 0; i < aggregates.length; i++) {
			if (name.equals(aggregates[i].name)) {
				return new LmdbNativeKernelIr.Having(i, irCompareOp(op), threshold);
			}
		}
		return null;
	}

	private static String aggregateVariableName(final ValueExpr expr) {
		// Only an unbound variable names an aggregate result; a Var carrying a value is treated as
		// a constant, not a name.
		return expr instanceof Var && !((Var) expr).hasValue() ? ((Var) expr).getName() : null;
	}

	/**
	 * Accepts only XSD integer-family literals that fit a long. A value such as 2^63 makes
	 * longValueExact throw ArithmeticException, so the result is null.
	 */
	private static Long exactIntegerConstant(final ValueExpr expr) {
		if (!(expr instanceof ValueConstant) || !(((ValueConstant) expr).getValue() instanceof Literal)) {
			return null;
		}
		final Literal literal = (Literal) ((ValueConstant) expr).getValue();
		final CoreDatatype.XSD datatype = literal.getCoreDatatype().asXSDDatatypeOrNull();
		if (datatype == null || !datatype.isIntegerDatatype()) {
			return null;
		}
		try {
			return literal.integerValue().longValueExact();
		} catch (final ArithmeticException | IllegalArgumentException ignored) {
			return null;
		}
	}

	/**
	 * Swapping operands mirrors the ordering operators; EQ and NE are symmetric and pass through
	 * unchanged.
	 */
	private static Compare.CompareOp reverseCompare(final Compare.CompareOp op) {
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

	/**
	 * Codes run EQ=0, NE=1, LT=2, LE=3, GT=4; GE and any other operator fall to the default, 5.
	 */
	private static int irCompareOp(final Compare.CompareOp op) {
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
		default:
			return 5;
		}
	}

	private static Lowered aggregateDeclineOrBridge(final SlotPlan arg, final RowState row, final int[] groupSlots,
			final AggregateSpec[] aggregates, final LmdbNativeKernelIr.Having having,
			final TupleExpr declineTarget, final String reason) {
		// Subquery-plan and uncorrelated-witness failures retry with the plan producer even when
		// the bridge is disabled, and keep that result's own reason.
		if (reason != null && (reason.contains("NativeSubqueryPlan")
				|| "agg:witness-uncorrelated".equals(reason))) {
			final Lowered semantic = lowerAggregateWithPlanProducer(arg, row, groupSlots, aggregates, having);
			if (semantic != null) {
				return semantic;
			}
		}
		// With the bridge enabled, a successful bridged result is tagged with the failure reason
		// that triggered it.
		if (planBridgeEnabled()) {
			final Lowered bridged = lowerAggregateWithPlanProducer(arg, row, groupSlots, aggregates, having);
			if (bridged != null) {
				return new Lowered(bridged.kernel, bridged.bindings, reason);
			}
		}
		decline(declineTarget, reason);
		return null;
	}

	// Lowers the aggregate with the plan itself as row producer. Count-only aggregates over filters may first
	// try a factored plan with the guard filters peeled off and lowered as id filters.

	private static Lowered lowerAggregateWithPlanProducer(final SlotPlan arg, final RowState row,
			final int[] groupSlots, final AggregateSpec[] aggregates, final LmdbNativeKernelIr.Having having) {
		// Builds the required-slot mask from group slots and aggregate inputs, then lowers the
		// whole plan as the row source.
		final Builder bridge = new Builder(row, "agg:");
		bridge.aggregateInputAssuredMask = SlotPlan.assuredMask(arg) | row.boundMask();
		long requiredMask = 0L;
		for (final int groupSlot : groupSlots) {
			if (groupSlot >= 0) {
				requiredMask |= 1L << groupSlot;
			}
		}
		for (final AggregateSpec aggregate : aggregates) {
			requiredMask |= aggregate.rowInputMask(bridge.aggregateInputAssuredMask);
			// A plain non-distinct COUNT whose slot is already assured needs no values from that
			// slot, so its bit is left out; every other aggregate slot is required.
			if (aggregate.slot >= 0
					&& (aggregate.kind != AggKind.COUNT || aggregate.distinct
							|| (bridge.aggregateInputAssuredMask & (1L << aggregate.slot)) == 0L)) {
				requiredMask |= 1L << aggregate.slot;
			}
		}
		// An empty aggregate array leaves countsOnly false.
		boolean countsOnly = aggregates.length > 0;
		for (final AggregateSpec aggregate : aggregates) {
			countsOnly &= aggregate.kind == AggKind.COUNT && !aggregate.distinct;
		}
		// Guard peeling is opt-in, since Boolean.getBoolean is false unless the property is
		// "true". It is also skipped when factor plans are explicitly set to "false".
		if (countsOnly && arg instanceof FilterPlan
				&& Boolean.getBoolean("rdf4j.lmdb.janinoCodegen.factorGuardPeeling")
				&& !"false".equals(System.getProperty("rdf4j.lmdb.janinoCodegen.factorPlans"))) {
			final List<FilterPlan> filters = new ArrayList<>();
			SlotPlan core = arg;
			long demanded = requiredMask;
			// Peeling stops at a filter whose mask is -1 (all bits set). The slots read by each
			// peeled filter are added to the demand so the core still produces them.
			while (core instanceof FilterPlan && ((FilterPlan) core).filterMask != -1L) {
				final FilterPlan filter = (FilterPlan) core;
				filters.add(filter);
				demanded |= filter.filterMask;
				core = filter.arg;
			}
			if (!filters.isEmpty()) {
				final Builder factored = new Builder(row, "agg:");
				factored.aggregateInputAssuredMask = SlotPlan.assuredMask(core) | row.boundMask();
				factored.lowerPlanRows(core, demanded, false);
				boolean admitted = true;
				// Peeled filters are lowered as id filters innermost first, the reverse of
				// collection order; any filter that cannot be lowered abandons the factored
				// attempt.
				for (int i = filters.size() - 1; i >= 0; i--) {
					if (!factored.lowerIdFilter(Builder.inspectFilter(filters.get(i).filter))) {
						admitted = false;
						break;
					}
				}
				if (admitted) {
					final Lowered lowered = factored.buildAggregate(groupSlots, aggregates, having,
							distinctExpected(arg, row, groupSlots.length > 0));
					// The factored lowering is kept only if the resulting kernel really carries a
					// factor plan; otherwise the unfactored bridge below runs.
					if (lowered != null && LmdbNativeKernelIr.factorPlan(lowered.kernel) != null) {
						return lowered;
					}
				}
			}
		}
		bridge.lowerPlanRows(arg, requiredMask, countsOnly);
		return bridge.buildAggregate(groupSlots, aggregates, having, distinctExpected(arg, row, groupSlots.length > 0));
	}

	/**
	 * Grouped aggregates always get 16. Otherwise the row estimate under the bound mask is used,
	 * falling back to the plain estimate when it is non-finite or non-positive, and the result is
	 * clamped to 16..16384. For example, 100.2 gives 101, 50000 gives 16384, and NaN gives 16.
	 */
	private static int distinctExpected(final SlotPlan arg, final RowState row, final boolean grouped) {
		if (grouped) {
			return 16;
		}
		double estimate = arg.estimateRows(row, row.boundMask());
		if (!Double.isFinite(estimate) || estimate <= 0.0d) {
			estimate = arg.estimate(row);
		}
		if (!Double.isFinite(estimate) || estimate <= 16.0d) {
			return 16;
		}
		return (int) Math.min(16_384.0d, Math.ceil(estimate));
	}

	// Lowers a join core with its optional arms and filters, bridging or declining when a step fails.

	private static Lowered lowerRowCore(SlotPlan original, final SlotPlan core,
			final List<SlotPlan> optionalArms,
			final List<MaskedFilter> outerFilters, final RowState row, final TupleExpr declineTarget,
			final boolean preferScans, final Set<Long> scanPredicates, final boolean scanVariablePredicates,
			final boolean suppressHash) {
		// Row lowering uses an empty reason prefix, unlike the "agg:" prefix of aggregate
		// builders.
		final Builder builder = new Builder(row, "");
		builder.preferScans = preferScans;
		builder.scanPredicates = scanPredicates;
		builder.scanVariablePredicates = scanVariablePredicates;
		builder.suppressHash = suppressHash;
		final List<MaskedFilter> coreFilters = new ArrayList<>(0);
		if (!builder.lowerJoinOperand(core, coreFilters, row)) {
			return rowDeclineOrBridge(original, row, declineTarget, builder.reason);
		}
		if (builder.joinOperands == 0) {
			return rowDeclineOrBridge(original, row, declineTarget, "no-children");
		}
		// Optional arms are lowered after the core; the first arm that fails goes to
		// bridge-or-decline with the builder's reason.
		for (final SlotPlan arm : optionalArms) {
			if (!builder.lowerOptionalArm(arm)) {
				return rowDeclineOrBridge(original, row, declineTarget, builder.reason);
			}
		}
		// Core filters gathered during join lowering go in before the outer filters. Both use the
		// non-strict lowerFilter, whose result is not checked.
		for (final MaskedFilter masked : coreFilters) {
			builder.lowerFilter(masked);
		}
		for (final MaskedFilter masked : outerFilters) {
			builder.lowerFilter(masked);
		}
		final Lowered lowered = builder.build();
		// A null build is reported as "no-columns".
		if (lowered == null) {
			return rowDeclineOrBridge(original, row, declineTarget, "no-columns");
		}
		return lowered;
	}

	private static Lowered rowDeclineOrBridge(final SlotPlan original, final RowState row,
			final TupleExpr declineTarget, final String reason) {
		// Optional arms chained on another optional always go to the plan producer with a null
		// reason, even when the bridge is disabled.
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
	 * Passes the failure reason through so the plan-producer result records why it was bridged.
	 */
	private static Lowered lowerRowsWithPlanBridge(final SlotPlan plan, final RowState row, final String reason) {
		return lowerRowsWithPlanProducer(plan, row, reason);
	}

	/**
	 * Builds a kernel whose only node is a PlanRows over every slot the plan produces; each slot
	 * bound on entry, in ascending slot order, is passed as entry operand i, and output column i
	 * maps to the i-th produced slot. Example: with three slots, bound mask 0b101 and produced
	 * mask 0b110, boundSlots is [0,2] with inputs entry(0) and entry(1), output is [1,2] and
	 * columns is [0,1].
	 */
	private static Lowered lowerRowsWithPlanProducer(SlotPlan plan, RowState row, String reason) {
		int[] output = slots(plan.producedMask(), row.slots.length);
		int[] boundSlots = slots(row.boundMask(), row.slots.length);
		LmdbNativeKernelIr.Operand[] inputs = new LmdbNativeKernelIr.Operand[boundSlots.length];
		for (int i = 0; i < inputs.length; i++) {
			inputs[i] = LmdbNativeKernelIr.Operand.entry(i);
		}
		int[] columns = new int[output.length];
		for (int i = 0; i < columns.length; i++) {
			columns[i] = i;
		}
		LmdbNativeKernelIr.Kernel kernel = new LmdbNativeKernelIr.Kernel(columns.length, List.of(
				new LmdbNativeKernelIr.PlanRows(0, columns, inputs)),
				new LmdbNativeKernelIr.Emit(columns, false,
						LmdbNativeKernelIr.OutputMods.none()));
		LmdbNativeKernelBindings bindings = new LmdbNativeKernelBindings(
				new LmdbNativeKernelBindings.AdjacencyRequest[0],
				new long[0],
				boundSlots,
				new LmdbNativeKernelBindings.DomainRequest[0],
				new LmdbNativeKernelBindings.FilterHook[0],
				output,
				List.of(),
				new StatementOrder[0],
				new LmdbNativeKernelBindings.PlanRequest[] {
						new LmdbNativeKernelBindings.PlanRequest(plan, output, boundSlots)
				},
				null,
				false,
				16);
		return new Lowered(kernel, bindings, reason);
	}

	/**
	 * Makes two passes so the result has exactly as many entries as set bits; slots are returned
	 * in ascending order, and bits at or above slotCount or 64 are ignored. Example: mask 0b1010
	 * with slotCount 3 gives [1], because bit 3 lies outside the slot range.
	 */
	private static int[] slots(long mask, int slotCount) {
		int count = 0;
		for (int slot = 0; slot < slotCount && slot < 64; slot++) {
			if ((mask >>> slot & 1L) != 0)
				count++;
		}
		int[] out = new int[count];
		int at = 0;
		for (int slot = 0; slot < slotCount && slot < 64; slot++) {
			if ((mask >>> slot & 1L) != 0)
				out[at++] = slot;
		}
		return out;
	}

	/**
	 * Columns the group writes that were already live before it go to the restore list, and the
	 * others go to the reset list. Example: produced {1,3,4} with inherited {3} gives reset [1,4]
	 * and restore [3].
	 */
	private static LmdbNativeKernelIr.LeftGroup leftGroupWithFrame(List<LmdbNativeKernelIr.Node> nodes,
			BitSet inheritedColumns) {
		BitSet produced = new BitSet();
		for (LmdbNativeKernelIr.Node node : nodes) {
			node.produced(produced);
		}
		BitSet restore = (BitSet) produced.clone();
		restore.and(inheritedColumns);
		BitSet reset = (BitSet) produced.clone();
		reset.andNot(inheritedColumns);
		return new LmdbNativeKernelIr.LeftGroup(nodes, bitSetColumns(reset), bitSetColumns(restore));
	}

	private static int[] bitSetColumns(BitSet columns) {
		int[] result = new int[columns.cardinality()];
		int out = 0;
		// Walks the set bits with nextSetBit, so columns come out in ascending order.
		for (int column = columns.nextSetBit(0); column >= 0; column = columns.nextSetBit(column + 1)) {
			result[out++] = column;
		}
		return result;
	}

	/**
	 * The message is printed only when the named system property is true, but the decline is
	 * always recorded in the metrics under the "irKernel" label.
	 */
	private static void decline(TupleExpr declineTarget, String reason) {
		if (Boolean.getBoolean("rdf4j.lmdb.janinoCodegen.debug"))
			System.err.println("[ir-lowering] decline: " + reason);
		LmdbNativeAttemptMetrics.recordDecline(declineTarget, "irKernel", reason);
	}

	/**
	 * The list positions in filterHooks, kernelResiduals and keyDomains are the ids that
	 * FilterValue, FilterResidual, FilterInConstants and EnumerateDomain nodes carry, so entries
	 * must only be appended and never reordered.
	 */
	static final class Builder {

		/**
		 * Slot-to-column pins set while a lexical-frame left join lowers its branches; the
		 * previous pins are always restored in that method's finally block.
		 */
		private final Map<Integer, Integer> pinnedColumns = new HashMap<>();

		/**
		 * Lowers a UNION operand: each arm lowers in isolation from the slot columns bound before the union into its
		 * own depths, slots newly bound by an arm share one pinned column, and the harvested arms are attached as one
		 * union node on the home depth.
		 */
		private boolean lowerUnionOperand(UnionPlan union, RowState row) {
			// When union sources are disabled, the whole operand is rejected before any state is
			// touched.
			if (!unionSourcesEnabled()) {
				reason = reasonPrefix + "child:UnionPlan";
				return false;
			}
			// Forgets remembered scalar columns so that no reuse spans the union boundary.
			reusableScalars.clear();
			joinOperands++;
			// The home depth opened here is where the finished Union node is attached; the arms
			// get depths above it.
			openDepth();
			int homeDepth = nodesPerDepth.size() - 1;
			// Pins of enclosing operators are restored once this union is lowered.
			Map<Integer, Integer> enclosingPins = new HashMap<>(pinnedColumns);
			// Every arm starts from the slot columns bound before the union.
			int[] columnsBefore = slotColumn.clone();
			int[] depthsBefore = slotColumnDepth.clone();
			long assuredBefore = assuredMask;
			// Starts with every bit set, so ANDing each arm's mask yields the intersection; arms
			// assuring 0b110 and 0b011 leave 0b010.
			long assuredInEveryBranch = -1L;
			long producedByAny = 0L;
			// Every-bit start for the same reason: only slots bound by all arms survive the AND on
			// each arm.
			long producedByEvery = -1L;
			List<List<LmdbNativeKernelIr.Node>> branches = new ArrayList<>(2);
			for (SlotPlan arm : new SlotPlan[] { union.left, union.right }) {
				// Each arm sees exactly the bindings from before the union, not those left by the
				// previous arm.
				System.arraycopy(columnsBefore, 0, slotColumn, 0, slotColumn.length);
				System.arraycopy(depthsBefore, 0, slotColumnDepth, 0, slotColumnDepth.length);
				assuredMask = assuredBefore;
				// Every arm lowers into its own depths, harvested into a self-contained sequence.
				openDepth();
				int depthMark = nodesPerDepth.size() - 1;
				// The floor keeps this arm's filters from being placed below its first depth; the
				// finally block restores the outer floor even if lowering throws.
				int previousFilterDepthFloor = filterDepthFloor;
				filterDepthFloor = depthMark;
				List<MaskedFilter> branchFilters = new ArrayList<>(0);
				boolean lowered;
				try {
					// Branch filters are lowered only when the operand itself lowered, because of
					// the short-circuit.
					lowered = lowerJoinOperand(arm, branchFilters, row, false)
							&& lowerBranchFilters(branchFilters, depthMark);
				} finally {
					filterDepthFloor = previousFilterDepthFloor;
				}
				// On failure the arm's depths are still harvested, which removes them and returns
				// the depth lists to depthMark entries; the harvested nodes are dropped.
				if (!lowered) {
					harvestDepths(depthMark);
					return false;
				}
				List<LmdbNativeKernelIr.Node> branch = harvestDepths(depthMark);
				// An arm that emitted no nodes is rejected rather than becoming an empty Union
				// branch.
				if (branch.isEmpty()) {
					reason = reasonPrefix + "union-empty-branch";
					return false;
				}
				branches.add(branch);
				long branchProduced = 0L;
				// A slot counts as produced by this arm when it was unbound before the union and
				// is bound now; for example, if slot 3 is now on column 7, bit 3 is set and pin
				// 3→7 is stored.
				for (int slot = 0; slot < slotColumn.length; slot++) {
					if (columnsBefore[slot] < 0 && slotColumn[slot] >= 0) {
						branchProduced |= 1L << slot;
						pinnedColumns.put(slot, slotColumn[slot]);
					}
				}
				// producedByAny collects slots bound by at least one arm; producedByEvery keeps
				// only those bound by all arms so far.
				producedByAny |= branchProduced;
				producedByEvery &= branchProduced;
				assuredInEveryBranch &= assuredMask;
			}
			// Publish the union result on its home depth: every slot bound by some arm reads its pinned
			// column, which is unordered when every arm binds it and optional otherwise.
			System.arraycopy(columnsBefore, 0, slotColumn, 0, slotColumn.length);
			System.arraycopy(depthsBefore, 0, slotColumnDepth, 0, slotColumnDepth.length);
			// Example: the left arm binds x and y and the right arm binds only x. Both end on
			// their pinned columns at homeDepth; x's column loses its ordered domain and y's
			// column becomes optional, since the right arm leaves it NULL.
			for (int slot = 0; slot < slotColumn.length; slot++) {
				if ((producedByAny >>> slot & 1L) != 0L) {
					int column = pinnedColumns.get(slot);
					slotColumn[slot] = column;
					slotColumnDepth[slot] = homeDepth;
					if ((producedByEvery >>> slot & 1L) != 0L) {
						columnOrderedDomains.set(column, -1);
					}
					if ((producedByEvery >>> slot & 1L) == 0L) {
						optionalColMask |= 1L << column;
					}
				}
			}
			// After the union, only slots that every arm assured remain assured.
			assuredMask = assuredInEveryBranch;
			// Puts back the enclosing operator's pins so that pins made for this union do not
			// outlive it.
			pinnedColumns.clear();
			pinnedColumns.putAll(enclosingPins);
			// The Union node is appended to homeDepth after all arms, so it follows any nodes
			// already there.
			nodesPerDepth.get(homeDepth).add(new LmdbNativeKernelIr.Union(branches));
			return true;
		}

		/**
		 * Lowers an arm's filters and requires each of them to land at depthMark or above, so none
		 * escapes into the enclosing depths.
		 */
		private boolean lowerBranchFilters(List<MaskedFilter> branchFilters, int depthMark) {
			if (branchFilters.isEmpty()) {
				return true;
			}
			// Snapshots the filter counts at entry and at each depth below the arm; a count that
			// grows after lowering means a filter escaped.
			int entryFiltersBefore = entryDepthFilters.size();
			int[] belowBefore = new int[depthMark];
			for (int d = 0; d < depthMark; d++) {
				belowBefore[d] = filtersPerDepth.get(d).size();
			}
			for (MaskedFilter branchFilter : branchFilters) {
				// Stops at the first filter that cannot be lowered strictly; its own reason is
				// kept.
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

		/**
		 * Flattens depths mark and above into one node list and then removes those depths, so both
		 * per-depth lists shrink back to mark entries.
		 */
		private List<LmdbNativeKernelIr.Node> harvestDepths(int mark) {
			List<LmdbNativeKernelIr.Node> harvested = new ArrayList<>();
			// Seeds the available columns with what entry filters and lower depths produce, so a
			// filter that reads outer columns can be placed at the start of the arm.
			BitSet available = availableColumnsBefore(mark);
			for (int d = mark; d < nodesPerDepth.size(); d++) {
				appendDepthPipeline(harvested, nodesPerDepth.get(d), filtersPerDepth.get(d), available,
						columnDomain(), d, barrierCountBefore(d, 0));
			}
			// Removes from the end so that the indices of the remaining depths do not shift.
			while (nodesPerDepth.size() > mark) {
				nodesPerDepth.remove(nodesPerDepth.size() - 1);
				filtersPerDepth.remove(filtersPerDepth.size() - 1);
			}
			return harvested;
		}

		/**
		 * Collects, via each node's produced callback, every column bound by entry filters and by
		 * depths below the given one.
		 */
		private BitSet availableColumnsBefore(int depth) {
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
		 * Emits the depth's nodes in order and places each filter at the first position where the columns it reads are
		 * available, within its bounds and at its original barrier count. Filters that never find a position are
		 * appended at the end of the depth.
		 */
		static void appendDepthPipeline(List<LmdbNativeKernelIr.Node> pipeline,
				List<LmdbNativeKernelIr.Node> nodes, List<LmdbNativeKernelIr.Node> filters, BitSet available,
				int columnDomain, int depth, int barrierBeforeDepth) {
			// Without filters the nodes are copied unchanged, but available is still updated for
			// the depths that follow.
			if (filters.isEmpty()) {
				for (LmdbNativeKernelIr.Node node : nodes) {
					pipeline.add(node);
					node.produced(available);
				}
				return;
			}
			// Read sets and placement bounds are computed once per filter, before any node is
			// emitted.
			List<BitSet> filterReads = new ArrayList<>(filters.size());
			List<FilterBounds> filterBounds = new ArrayList<>(filters.size());
			for (LmdbNativeKernelIr.Node filter : filters) {
				BitSet reads = readColumns(filter, columnDomain);
				filterReads.add(reads);
				filterBounds.add(filterBounds(filter, reads, nodes, depth));
			}
			// Prefix counts of reordering barriers: barriersAt[i] holds the barriers before
			// position i. With barrierBeforeDepth 1 and nodes [scan, barrier, scan], the array is
			// [1, 1, 2, 2].
			int[] barriersAt = new int[nodes.size() + 1];
			barriersAt[0] = barrierBeforeDepth;
			for (int i = 0; i < nodes.size(); i++) {
				barriersAt[i + 1] = barriersAt[i] + (nodes.get(i).reorderingBarrier() ? 1 : 0);
			}
			boolean[] emittedFilters = new boolean[filters.size()];

			// Filters are tried before and after each node; position i+1 after node i is also the
			// next iteration's first position, and filters already emitted are skipped there.
			for (int i = 0; i < nodes.size(); i++) {
				appendReadyFilters(pipeline, filters, filterReads, filterBounds,
						emittedFilters, available, i, barriersAt[i]);
				LmdbNativeKernelIr.Node node = nodes.get(i);
				pipeline.add(node);
				BitSet produced = new BitSet();
				node.produced(produced);
				available.or(produced);
				appendReadyFilters(pipeline, filters, filterReads, filterBounds,
						emittedFilters, available, i + 1, barriersAt[i + 1]);
			}
			// Also handles an empty node list, where the loop never runs and position 0 is tried
			// only here.
			appendReadyFilters(pipeline, filters, filterReads, filterBounds,
					emittedFilters, available, nodes.size(), barriersAt[nodes.size()]);
			for (int i = 0; i < filters.size(); i++) {
				if (!emittedFilters[i]) {
					// Filters that found no position keep their original order at the end of the depth.
					pipeline.add(filters.get(i));
				}
			}
		}

		/**
		 * Emits, one at a time, the lowest-index filter that fits at this position, then rescans,
		 * because emitting one filter can unblock a later one that was held behind it.
		 */
		private static void appendReadyFilters(List<LmdbNativeKernelIr.Node> pipeline,
				List<LmdbNativeKernelIr.Node> filters, List<BitSet> filterReads, List<FilterBounds> filterBounds,
				boolean[] emittedFilters, BitSet available, int position, int barrierCount) {
			while (true) {
				int selected = -1;
				for (int i = 0; i < filters.size(); i++) {
					if (!emittedFilters[i]) {
						FilterBounds bounds = filterBounds.get(i);
						// A filter fits when the position lies within its bounds, the barrier
						// count matches the one at its original place, every column it reads is
						// available, and it does not overtake a pending barrier.
						if (position >= bounds.earliest && position <= bounds.latest
								&& barrierCount == bounds.originalBarrierCount
								&& containsAll(available, filterReads.get(i))
								&& !crossesUnemittedFilterBoundary(filters, emittedFilters, i)) {
							selected = i;
							break;
						}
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
		 * A candidate may not pass any earlier unemitted filter when either of the two is a
		 * reordering barrier; two non-barrier filters may pass each other.
		 */
		private static boolean crossesUnemittedFilterBoundary(
				List<LmdbNativeKernelIr.Node> filters, boolean[] emittedFilters, int candidate) {
			boolean candidateBarrier = filters.get(candidate).reorderingBarrier();
			for (int i = 0; i < candidate; i++) {
				if (!emittedFilters[i]
						&& (candidateBarrier || filters.get(i).reorderingBarrier())) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Derives the positions a filter may occupy among this depth's nodes from the nodes that
		 * produce the columns it reads.
		 */
		private static FilterBounds filterBounds(LmdbNativeKernelIr.Node filter, BitSet reads,
				List<LmdbNativeKernelIr.Node> nodes, int depth) {
			// A negative original stage means the current depth; a negative original position
			// means the end of the node list.
			int originalDepth = filter.originalFilterStage < 0 ? depth : filter.originalFilterStage;
			int originalPosition = filter.originalFilterPosition < 0 ? nodes.size()
					: filter.originalFilterPosition;
			int earliest = 0;
			int latest = nodes.size();
			for (int i = 0; i < nodes.size(); i++) {
				BitSet produced = new BitSet();
				nodes.get(i).produced(produced);
				if (!produced.intersects(reads)) {
					continue;
				}
				// A producer before the filter's original place must stay before it, so earliest
				// moves past that producer; a producer at or after that place must stay after it,
				// so latest stops there.
				boolean beforeOriginal = depth < originalDepth
						|| (depth == originalDepth && i < originalPosition);
				if (beforeOriginal) {
					// Example: nodes [scan x, scan y], a filter reading y with original position
					// 2; scan y at index 1 is before the original place, so earliest becomes 2 and
					// the bounds are 2..2.
					earliest = Math.max(earliest, i + 1);
				} else {
					latest = Math.min(latest, i);
				}
			}
			// A barrier filter at its original depth is pinned to its original position, clamped
			// to 0..size; if this leaves earliest above latest, the filter never fits and is
			// appended at the end.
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

		/**
		 * True when the required set minus the available set is empty; the clone leaves the
		 * caller's set untouched.
		 */
		private static boolean containsAll(BitSet available, BitSet required) {
			BitSet missing = (BitSet) required.clone();
			missing.andNot(available);
			return missing.isEmpty();
		}

		/**
		 * Probes each column separately through Kernel.readsColumns, so the cost grows with
		 * columnDomain.
		 */
		private static BitSet readColumns(LmdbNativeKernelIr.Node node, int columnDomain) {
			BitSet reads = new BitSet();
			for (int column = 0; column < columnDomain; column++) {
				BitSet candidate = new BitSet();
				candidate.set(column);
				if (LmdbNativeKernelIr.Kernel.readsColumns(node, candidate)) {
					reads.set(column);
				}
			}
			return reads;
		}

		/**
		 * Lowers the BIND copies of an extension into alias nodes or bind hooks on the current depth.
		 */
		private boolean lowerExtensionCopies(ExtensionPlan extension) {
			// Index of the first hook this extension adds; only that hook can receive solution
			// scope below.
			int firstHook = bindHooks.size();
			boolean needsSolutionScope = false;
			// BIND copies need an operand lowered before them.
			if (joinOperands == 0) {
				reason = reasonPrefix + "no-children";
				return false;
			}
			for (CopyBinding copy : extension.copies) {
				// Accumulates across all copies: any copy that is not replay-safe in encounter
				// order makes the extension need solution scope.
				needsSolutionScope |= !copy.encounterOrderReplaySafe;
				// The target slot must still be unbound; rebinding is rejected.
				if (!slotFresh(copy.targetSlot)) {
					reason = reasonPrefix + "bind-target-bound";
					return false;
				}
				if (copy.termChecked) {
					// Term-checked binds are not lowered.
					reason = reasonPrefix + "bind-computed-value";
					return false;
				}
				// Clearing before and after means this copy neither reuses an earlier scalar
				// column nor is reused by a later one.
				if (copy.semanticValue != null || !copy.encounterOrderReplaySafe) {
					reusableScalars.clear();
					if (!lowerGeneralCopy(copy)) {
						return false;
					}
					reusableScalars.clear();
					continue;
				}
				// computedValue is tested before computed, so a copy carrying both takes the
				// computed-value path.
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
				if (copy.sourceSlot >= 0) {
					source = expressionOperand(copy.sourceSlot);
					// A source slot without a kernel operand falls back to a bind hook.
					if (source == null) {
						if (!lowerGeneralCopy(copy)) {
							return false;
						}
						continue;
					}
				} else {
					source = LmdbNativeKernelIr.Operand.constant(constantIndex(copy.constant));
				}
				// With setNullOnError and a possibly NULL source, the copy goes to a hook instead
				// of a plain alias.
				if (copy.setNullOnError && operandMaybeNull(source)) {
					if (!lowerGeneralCopy(copy)) {
						return false;
					}
					continue;
				}
				// Plain copy: alias the source into a fresh column.
				int target = newColumn(copy.targetSlot);
				// A possibly NULL source makes the alias column optional as well.
				if (operandMaybeNull(source)) {
					optionalColMask |= 1L << target;
				}
				// An identity alias of a column whose ids are in ascending order is itself ordered.
				if (source.kind == 2 && source.index < columnOrderedDomains.size()) {
					int orderedDomain = columnOrderedDomains.get(source.index);
					if (orderedDomain >= 0) {
						markOrderedDomain(target, orderedDomain);
					}
				}
				currentDepthNodes().add(new LmdbNativeKernelIr.BindAlias(source, target));
			}
			// Solution scope is set only on the first hook this extension added, and only when at
			// least one copy was not replay-safe.
			if (needsSolutionScope && bindHooks.size() > firstHook) {
				bindHooks.set(firstHook, bindHooks.get(firstHook).withSolutionScope());
			}
			return true;
		}

		/**
		 * Lowers a BIND to a bind hook over its required slots, reusing the column of an equal earlier scalar bind when
		 * possible.
		 */
		private boolean lowerGeneralCopy(CopyBinding copy) {
			if (!bindHooksEnabled()) {
				reason = reasonPrefix + "bind-computed";
				return false;
			}
			// A negative required mask means the required slots are unknown.
			long mask = copy.requiredMask();
			if (mask < 0) {
				// Unknown required slots: pass every available column.
				mask = availableColumnMask();
			}
			int[] inputSlots = slots(mask, slotColumn.length);
			LmdbNativeKernelIr.Operand[] args = new LmdbNativeKernelIr.Operand[inputSlots.length];
			for (int i = 0; i < args.length; i++) {
				LmdbNativeKernelIr.Operand operand = expressionOperand(inputSlots[i]);
				// A slot with no kernel operand gets the constant id -1, so args stays aligned
				// with inputSlots.
				args[i] = operand == null ? LmdbNativeKernelIr.Operand.constant(constantIndex(-1L)) : operand;
			}
			NativeScalarPlan scalarPlan = planForCopy(copy);
			int reusableColumn = reusableScalarColumn(copy, scalarPlan, args);
			// Reuse emits an alias of the earlier hook's column; no new hook is added and the
			// counter is not incremented.
			if (reusableColumn >= 0) {
				int target = newColumn(copy.targetSlot);
				optionalColMask |= 1L << target;
				currentDepthNodes().add(new LmdbNativeKernelIr.BindAlias(
						LmdbNativeKernelIr.Operand.col(reusableColumn), target));
				return true;
			}
			int target = newColumn(copy.targetSlot);
			optionalColMask |= 1L << target;
			bindHooks.add(new LmdbNativeKernelBindings.BindHook(copy, inputSlots));
			// The hook counts as effectful when there is no scalar plan, when the plan cannot be
			// reused across solutions, or when the copy is not replay-safe.
			boolean effectful = scalarPlan == null || !scalarCanReuseAcrossSolutions(scalarPlan)
					|| !copy.encounterOrderReplaySafe;
			// The node refers to the hook just added by its list index, bindHooks.size() - 1.
			currentDepthNodes().add(new LmdbNativeKernelIr.BindHook(bindHooks.size() - 1, args, target, effectful));
			// Records the new column so that a later equal scalar BIND can alias it.
			rememberReusableScalar(copy, scalarPlan, args, target);
			BIND_HOOK_LOWERINGS.incrementAndGet();
			return true;
		}

		/**
		 * Lowers a computed BIND with at most two column inputs to a bind hook. A BIND without inputs that folds to a
		 * constant id becomes a constant alias; other shapes fall back to {@link #lowerGeneralCopy}.
		 */
		private boolean lowerComputedCopy(CopyBinding copy) {
			if (!bindHooksEnabled()) {
				reason = reasonPrefix + "bind-computed";
				return false;
			}
			// Unlike the fallback in lowerGeneralCopy, a computed BIND that is not replay-safe is
			// rejected outright.
			if (!copy.computed.encounterOrderReplaySafe()) {
				reason = reasonPrefix + "bind-computed-unstable";
				return false;
			}
			long mask = copy.computed.requiredMask();
			if (mask == 0L) {
				// No input slot at all: try folding the value to a constant id.
				long folded = copy.computed.id(slot -> -1L);
				if (folded != -1L) {
					int target = newColumn(copy.targetSlot);
					currentDepthNodes().add(new LmdbNativeKernelIr.BindAlias(
							LmdbNativeKernelIr.Operand.constant(constantIndex(folded)), target));
					return true;
				}
			}
			// More than two inputs are passed to the general hook path.
			int bits = Long.bitCount(mask);
			if (bits > 2) {
				return lowerGeneralCopy(copy);
			}
			int[] argSlots = new int[bits];
			LmdbNativeKernelIr.Operand[] args = new LmdbNativeKernelIr.Operand[bits];
			int out = 0;
			// Collects input slots in ascending order and stops once all set bits are found; mask
			// 0b1010 gives argSlots [1, 3].
			for (int slot = 0; slot < 64 && out < bits; slot++) {
				if ((mask >>> slot & 1L) != 0L) {
					LmdbNativeKernelIr.Operand operand = expressionOperand(slot);
					// If any input lacks a kernel operand, the whole copy takes the general path.
					if (operand == null) {
						return lowerGeneralCopy(copy);
					}
					argSlots[out] = slot;
					args[out] = operand;
					out++;
				}
			}
			NativeScalarPlan scalarPlan = copy.computed.scalarPlan();
			int reusableColumn = reusableScalarColumn(copy, scalarPlan, args);
			if (reusableColumn >= 0) {
				int target = newColumn(copy.targetSlot);
				optionalColMask |= 1L << target;
				currentDepthNodes().add(new LmdbNativeKernelIr.BindAlias(
						LmdbNativeKernelIr.Operand.col(reusableColumn), target));
				return true;
			}
			int target = newColumn(copy.targetSlot);
			optionalColMask |= 1L << target;
			bindHooks.add(new LmdbNativeKernelBindings.BindHook(copy, argSlots));
			boolean effectful = scalarPlan == null || !scalarCanReuseAcrossSolutions(scalarPlan)
					|| !copy.encounterOrderReplaySafe;
			currentDepthNodes().add(
					new LmdbNativeKernelIr.BindHook(bindHooks.size() - 1, args, target, effectful));
			rememberReusableScalar(copy, scalarPlan, args, target);
			BIND_HOOK_LOWERINGS.incrementAndGet();
			return true;
		}

		/**
		 * Lowers a computed-value BIND with at most two column inputs to a bind hook; other shapes fall back to
		 * {@link #lowerGeneralCopy}.
		 */
		private boolean lowerComputedValueCopy(CopyBinding copy) {
			if (!bindHooksEnabled()) {
				reason = reasonPrefix + "bind-computed";
				return false;
			}
			// Replay safety is checked here, which is why the effectful test below omits it.
			if (!copy.encounterOrderReplaySafe) {
				reason = reasonPrefix + "bind-computed-unstable";
				return false;
			}
			// Unlike lowerComputedCopy, a mask of zero is not folded to a constant and goes
			// straight to a hook.
			long mask = copy.computedValue.requiredMask;
			int bits = Long.bitCount(mask);
			if (bits > 2) {
				return lowerGeneralCopy(copy);
			}
			int[] argSlots = new int[bits];
			LmdbNativeKernelIr.Operand[] args = new LmdbNativeKernelIr.Operand[bits];
			int out = 0;
			for (int slot = 0; slot < 64 && out < bits; slot++) {
				if ((mask >>> slot & 1L) != 0L) {
					LmdbNativeKernelIr.Operand operand = expressionOperand(slot);
					if (operand == null) {
						return lowerGeneralCopy(copy);
					}
					argSlots[out] = slot;
					args[out] = operand;
					out++;
				}
			}
			NativeScalarPlan scalarPlan = copy.computedValue.scalarPlan();
			int reusableColumn = reusableScalarColumn(copy, scalarPlan, args);
			if (reusableColumn >= 0) {
				int target = newColumn(copy.targetSlot);
				optionalColMask |= 1L << target;
				currentDepthNodes()
						.add(new LmdbNativeKernelIr.BindAlias(LmdbNativeKernelIr.Operand.col(reusableColumn), target));
				return true;
			}
			int target = newColumn(copy.targetSlot);
			optionalColMask |= 1L << target;
			bindHooks.add(new LmdbNativeKernelBindings.BindHook(copy, argSlots));
			boolean effectful = scalarPlan == null || !scalarCanReuseAcrossSolutions(scalarPlan);
			currentDepthNodes().add(
					new LmdbNativeKernelIr.BindHook(bindHooks.size() - 1, args, target, effectful));
			rememberReusableScalar(copy, scalarPlan, args, target);
			BIND_HOOK_LOWERINGS.incrementAndGet();
			return true;
		}

		/**
		 * Prefers the computed plan; returns null when the copy has neither computed form.
		 */
		private static NativeScalarPlan planForCopy(CopyBinding copy) {
			if (copy.computed != null) {
				return copy.computed.scalarPlan();
			}
			return copy.computedValue == null ? null : copy.computedValue.scalarPlan();
		}

		/**
		 * Returns the column of an equal earlier scalar bind, or -1; targets pinned by a union never reuse one.
		 */
		private int reusableScalarColumn(CopyBinding copy, NativeScalarPlan plan,
				LmdbNativeKernelIr.Operand[] args) {
			// Any target slot that has a pin gets its own column and is never an alias of a
			// remembered one.
			if (pinnedColumns.containsKey(copy.targetSlot)) {
				return -1;
			}
			ScalarReuseKey key = scalarReuseKey(copy, plan, args);
			// A null key means this copy cannot take part in reuse.
			if (key == null) {
				return -1;
			}
			Integer column = reusableScalars.get(key);
			return column == null ? -1 : column;
		}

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
        /**
         * Both DISTINCT lists may be null; every append is guarded, so a null list simply skips
         * the bookkeeping.
         */
        List<DistinctRowStep> distinctSpine;
		List<DistinctWitness> distinctWitnesses;
		/**
		 * At most one build may be pending, so a non-null value blocks a second hash join and also
		 * blocks the cyclic-core lowering.
		 */
		private LmdbNativeHashJoin.KernelHashPlan pendingHashBuild;

		/**
		 * Lowers the collected pipeline with an aggregate terminal, or returns {@code null} with
		 * {@link #reason} set when the aggregate can't be expressed in the kernel.
		 */
		Lowered buildAggregate(int[] groupSlots, AggregateSpec[] aggregates, LmdbNativeKernelIr.Having having,
				int distinctExpected) {
			// With no outputs there is nothing to reduce, so the plan is rejected up front.
			if (aggregates.length == 0) {
				reason = "agg:no-aggregate-outputs";
				return null;
			}
			int[] groupCols = new int[groupSlots.length];
			for (int i = 0; i < groupSlots.length; i++) {
				// Column assignment is requested before the check, so a slot is refused only if it
				// still has no column afterwards.
				ensureAggregateColumn(groupSlots[i]);
				if (groupSlots[i] < 0 || groupSlots[i] >= slotColumn.length || slotColumn[groupSlots[i]] < 0) {
					reason = "agg:group-slot-unavailable";
					return null;
				}
				groupCols[i] = slotColumn[groupSlots[i]];
			}
			for (AggregateSpec spec : aggregates) {
				// Aggregates whose row inputs aren't all assured get columns for every row slot
				// now, so those columns exist before the output loop sizes anything.
				if (spec.rowInputMask(aggregateInputAssuredMask) != 0L) {
					for (int slot : spec.rowSlots) {
						ensureAggregateColumn(slot);
					}
				} else if (spec.slot >= 0 && (spec.kind == AggKind.SAMPLE || spec.kind == AggKind.GROUP_CONCAT)) {
					ensureAggregateColumn(spec.slot);
				}
			}
			LmdbNativeKernelIr.AggregateOutput[] outputs = new LmdbNativeKernelIr.AggregateOutput[aggregates.length];
			LmdbNativeKernelBindings.AggOut[] outs = new LmdbNativeKernelBindings.AggOut[aggregates.length];
			Map<Integer, Integer> valueColumns = new HashMap<>();
			// Any grouping needs hooks; the output loop below can turn this on for ungrouped
			// kernels as well.
			boolean hooksRequired = groupCols.length > 0;
			for (int i = 0; i < aggregates.length; i++) {
				AggregateSpec spec = aggregates[i];
				long visibleMask = 0L;
				if (spec.rowSlots != null) {
					for (int slot : spec.rowSlots) {
						// Example: rowSlots {1, 3} gives visibleMask 0b1010 (10).
						visibleMask |= 1L << slot;
					}
				}
				// Falls back to whole-row state when the reducer asks for it, for DISTINCT with no
				// single input slot, or when none of the row slots is assured bound.
				boolean rowState = spec.reducer.rowState || spec.slot < 0 && spec.distinct
						|| spec.rowSlots != null && (visibleMask & aggregateInputAssuredMask) == 0L;
				if (rowState) {
					// Inputs are the explicit row slots, all slots with available columns for
					// CUSTOM, the single slot, or none.
					int[] inputSlots = spec.rowSlots != null ? spec.rowSlots
							: spec.kind == AggKind.CUSTOM
									? LmdbNativeKernelLowering.slots(availableColumnMask(), slotColumn.length)
									: spec.slot >= 0 ? new int[] { spec.slot } : new int[0];
					int[] inputColumns = new int[inputSlots.length];
					for (int j = 0; j < inputSlots.length; j++) {
						inputColumns[j] = ensureAggregateColumn(inputSlots[j]);
					}
					outputs[i] = LmdbNativeKernelIr.AggregateOutput.rowState(inputColumns);
					outs[i] = new LmdbNativeKernelBindings.AggOut(spec, 3);
					hooksRequired = true;
				} else if (spec.kind == AggKind.COUNT && !spec.distinct && (spec.slot < 0 && spec.constant != -1L
						|| spec.slot >= 0 && (aggregateInputAssuredMask & 1L << spec.slot) != 0L)) {
					outputs[i] = LmdbNativeKernelIr.AggregateOutput.countStar();
					outs[i] = new LmdbNativeKernelBindings.AggOut(spec, 0);
				} else {
					// Every remaining kind reads one column, so a missing column rejects the plan.
					if (spec.slot < 0 || spec.slot >= slotColumn.length || slotColumn[spec.slot] < 0) {
						reason = "agg:input-unavailable";
						return null;
					}
					int col = slotColumn[spec.slot];
					// valueColumns memoizes by slot, so several aggregates over the same nullable
					// slot share one scratch column and one bind hook.
					if (!planRequests.isEmpty() && (aggregateInputAssuredMask & 1L << spec.slot) == 0L) {
						// Inputs that may be unbound are normalized into a scratch column by a bind hook.
						col = valueColumns.computeIfAbsent(spec.slot, valueSlot -> {
							int target = scratchColumn();
							bindHooks.add(LmdbNativeKernelBindings.BindHook.normalizeNullableInput(valueSlot.intValue()));
							// The IR node refers to the hook by its index, which is valid only
							// because the hook was appended just before.
							currentDepthNodes()
									.add(new LmdbNativeKernelIr.BindHook(bindHooks.size() - 1,
											new LmdbNativeKernelIr.Operand[] {
													LmdbNativeKernelIr.Operand.col(slotColumn[valueSlot.intValue()]) },
											target));
							return target;
						}).intValue();
						hooksRequired = true;
					}
					switch (spec.kind) {
					case COUNT:
						if (spec.distinct) {
							hooksRequired = true;
							// The ordered variant is chosen only when ungrouped, the column comes
							// from depth 0 and an ordered domain was recorded for that column; any
							// other case falls back to plain countDistinct.
							int orderedDomain = groupCols.length == 0 && slotColumnDepth[spec.slot] == 0
									&& col < columnOrderedDomains.size() ? columnOrderedDomains.get(col).intValue()
											: -1;
							outputs[i] = orderedDomain >= 0
									? LmdbNativeKernelIr.AggregateOutput.countDistinctOrdered(col, orderedDomain)
									: LmdbNativeKernelIr.AggregateOutput.countDistinct(col);
						} else {
							outputs[i] = LmdbNativeKernelIr.AggregateOutput.count(col);
						}
						outs[i] = new LmdbNativeKernelBindings.AggOut(spec, 0);
						break;
					case SUM:
						// DISTINCT SUM is gated by a configuration switch; when it is off the
						// whole kernel is rejected rather than computing a non-distinct sum.
						if (spec.distinct && !LmdbNativeKernelLowering.distinctNumericAggregatesEnabled()) {
							reason = "agg:sum-distinct-disabled[property=rdf4j.lmdb.janinoCodegen.distinctNumericAggregates=false]";
							return null;
						}
						outputs[i] = spec.distinct ? LmdbNativeKernelIr.AggregateOutput.sumDistinct(col)
								: LmdbNativeKernelIr.AggregateOutput.sum(col);
						outs[i] = new LmdbNativeKernelBindings.AggOut(spec, 1);
						hooksRequired = true;
						break;
					case MIN:
						outputs[i] = LmdbNativeKernelIr.AggregateOutput.minId(col);
						outs[i] = new LmdbNativeKernelBindings.AggOut(spec, 2);
						hooksRequired = true;
						break;
					case MAX:
						outputs[i] = LmdbNativeKernelIr.AggregateOutput.maxId(col);
						outs[i] = new LmdbNativeKernelBindings.AggOut(spec, 2);
						hooksRequired = true;
						break;
					case AVG:
						if (spec.distinct && !LmdbNativeKernelLowering.distinctNumericAggregatesEnabled()) {
							reason = "agg:avg-distinct-disabled[property=rdf4j.lmdb.janinoCodegen.distinctNumericAggregates=false]";
							return null;
						}
						outputs[i] = spec.distinct ? LmdbNativeKernelIr.AggregateOutput.avgDistinct(col)
								: LmdbNativeKernelIr.AggregateOutput.avg(col);
						outs[i] = new LmdbNativeKernelBindings.AggOut(spec, 1);
						hooksRequired = true;
						break;
					default:
						// Any other kind, including SAMPLE, GROUP_CONCAT and CUSTOM outside
						// row-state mode, is rejected with its name in the reason.
						reason = "agg:" + spec.kind;
						return null;
					}
				}
			}
			List<LmdbNativeKernelIr.Node> pipeline = new ArrayList<>(entryDepthFilters);
			// The same BitSet is passed to every depth, so columns produced at one depth count as
			// available at later depths.
			BitSet available = availableColumnsBefore(0);
			for (int d = 0; d < nodesPerDepth.size(); d++) {
				appendDepthPipeline(pipeline, nodesPerDepth.get(d), filtersPerDepth.get(d), available, columnDomain(),
						d, barrierCountBefore(d, 0));
			}
			pipeline.addAll(terminalCompatibility);
			// If no column has been assigned at all, a scratch column is requested before the
			// column count is read.
			if (columnEngineSlots.isEmpty()) {
				scratchColumn();
			}
			int columnCount = columnDomain();
			// Above 64 columns the kernel is rejected, the width of a long bitmask; for example 65
			// columns returns null.
			if (columnCount > 64) {
				reason = "agg:no-columns";
				return null;
			}
			LmdbNativeKernelIr.Aggregate terminal = new LmdbNativeKernelIr.Aggregate(groupCols, outputs, null,
					LmdbNativeKernelIr.OutputMods.none());
			// HAVING is folded into the terminal only when it tests a count-kind output; otherwise
			// the terminal carries no HAVING.
			if (having != null && outputs[having.outputIndex].isCountKind()) {
				terminal = terminal.having(having.outputIndex, having.op, having.threshold);
				LmdbNativeKernelLowering.HAVING_SINKS.incrementAndGet();
			}
			LmdbWildcardPhysicalDemand aggregateDemand = LmdbNativeKernelLowering.aggregateWildcardDemand(groupCols,
					outputs);
			if (aggregateDemand != null) {
				LmdbNativeKernelLowering.specializeWildcardDemands(pipeline, aggregateDemand);
			}
			// Producer reorientation is skipped when encounter order matters or when any output
			// has kind 11.
			if (!row.encounterOrderRequired && Arrays.stream(outputs).noneMatch(output -> output.kind == 11)) {
				pipeline = orientReusableProducers(pipeline, columnCount);
			}
			LmdbNativeKernelIr.Kernel semanticKernel = new LmdbNativeKernelIr.Kernel(columnCount, pipeline, terminal);
			// SIP marking and probe fusion work on a copy; if they change nothing, the semantic
			// kernel object is reused.
			List<LmdbNativeKernelIr.Node> sipPipeline = new ArrayList<>(semanticKernel.pipeline);
			markDomainDrivenEnumerations(sipPipeline);
			sipPipeline = fuseSipBatchProbes(sipPipeline);
			LmdbNativeKernelIr.Kernel kernel = sipPipeline.equals(semanticKernel.pipeline) ? semanticKernel
					: new LmdbNativeKernelIr.Kernel(columnCount, sipPipeline, semanticKernel.terminal);
			long[] constantArray = new long[constants.size()];
			for (int i = 0; i < constantArray.length; i++) {
				constantArray[i] = constants.get(i).longValue();
			}
			int[] entryArray = new int[entrySlotIds.size()];
			for (int i = 0; i < entryArray.length; i++) {
				entryArray[i] = entrySlotIds.get(i).intValue();
			}
			// Holds only non-negative engine slots, the ones that are emitted.
			int[] columnArray = emittedEngineSlots();
			LmdbNativeKernelBindings bindings = new LmdbNativeKernelBindings(
					adjacencies.toArray(new LmdbNativeKernelBindings.AdjacencyRequest[0]),
					constantArray, entryArray, keyDomains.toArray(new LmdbNativeKernelBindings.DomainRequest[0]),
					filterHooks.toArray(new LmdbNativeKernelBindings.FilterHook[0]),
					bindHooks.toArray(new LmdbNativeKernelBindings.BindHook[0]), columnArray, residualFilters,
					scanSites.toArray(new LmdbNativeKernelBindings.ScanSite[0]),
					planRequests.toArray(new LmdbNativeKernelBindings.PlanRequest[0]),
					new LmdbNativeKernelBindings.KernelGroupLayout(groupSlots.clone(), outs), hooksRequired,
					distinctExpected, kernelResiduals.toArray(new MaskedFilter[0]));
			// withKernelColumns receives the full column-to-slot list, negative entries included.
			return new Lowered(kernel, withVariablePredicateRequests(bindings.withKernelColumns(kernelEngineSlots())));
		}

		/**
		 * Flips the orientation of producers whose view is referenced exactly once, when the schedule prefers
		 * the neighbouring root. Returns the pipeline unchanged if it can't be safely replayed.
		 */
		private List<LmdbNativeKernelIr.Node> orientReusableProducers(List<LmdbNativeKernelIr.Node> pipeline,
				int columns) {
			// Any unsafe node, at any nesting depth, leaves the whole pipeline as it is.
			if (!orientationReplaySafe(pipeline)) {
				return pipeline;
			}
			int[] fixedReferences = new int[adjacencies.size()];
			int[] wildcardReferences = new int[wildcardRequests.size()];
			// A view is flipped only when it has exactly one reference, because its request entry
			// is replaced in place and every node sharing it would see the change.
			countOrientationViews(pipeline, fixedReferences, wildcardReferences);
			return orientRegion(pipeline, columns, fixedReferences, wildcardReferences);
		}

		private static boolean orientationReplaySafe(List<LmdbNativeKernelIr.Node> nodes) {
			for (LmdbNativeKernelIr.Node node : nodes) {
				List<List<LmdbNativeKernelIr.Node>> regions = childRegions(node);
				// Rejects barrier nodes with no child regions, any residual filter and any
				// non-reusable value filter, then recurses into nested pipelines.
				if (node.reorderingBarrier() && regions.isEmpty() || node instanceof LmdbNativeKernelIr.FilterResidual
						|| node instanceof LmdbNativeKernelIr.FilterValue filter && !filter.reusable) {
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

		/**
		 * Lists the nested pipelines of composite nodes; every other node yields an empty list and
		 * is treated as a leaf.
		 */
		private static List<List<LmdbNativeKernelIr.Node>> childRegions(LmdbNativeKernelIr.Node node) {
			if (node instanceof LmdbNativeKernelIr.Exists exists) {
				return List.of(exists.pipeline);
			}
			if (node instanceof LmdbNativeKernelIr.Union union) {
				return union.branches;
			}
			if (node instanceof LmdbNativeKernelIr.LeftGroup optional) {
				return List.of(optional.arm);
			}
			if (node instanceof LmdbNativeKernelIr.LexicalFrameLeftJoin frameJoin) {
				return List.of(frameJoin.left, frameJoin.right);
			}
			if (node instanceof LmdbNativeKernelIr.HashBuild hash) {
				return List.of(hash.pipeline);
			}
			return List.of();
		}

		private static void countOrientationViews(List<LmdbNativeKernelIr.Node> nodes, int[] fixed, int[] wildcard) {
			// Overrides only the two callbacks that report a view index, tallying one reference
			// for each call.
			LmdbNativeKernelIr.Requirements references = new LmdbNativeKernelIr.Requirements() {
				@Override
				void adjacency(int index) {
					fixed[index]++;
				}

				@Override
				void wildcardView(int index) {
					wildcard[index]++;
				}
			};
			for (LmdbNativeKernelIr.Node node : nodes) {
				node.requirements(references);
			}
		}

		private List<LmdbNativeKernelIr.Node> orientRegion(List<LmdbNativeKernelIr.Node> nodes, int columns,
				int[] fixed, int[] wildcard) {
			// Positions are preserved; the schedule is asked about the original list, so earlier
			// replacements don't affect later decisions.
			List<LmdbNativeKernelIr.Node> result = new ArrayList<>(nodes);
			for (int position = 0; position < nodes.size(); position++) {
				LmdbNativeKernelIr.Node node = nodes.get(position);
				LmdbNativeKernelIr.Node replacement = node;
				if (LmdbNativeProducerSchedule.preferNeighborRoot(nodes, position, columns)) {
					// SIP-driven key enumerations keep their orientation.
					if (node instanceof LmdbNativeKernelIr.EnumerateAdjKeys keys && !keys.sipDriven) {
						if (keys.wildcard && wildcard[keys.adjacency] == 1) {
							wildcardRequests.set(keys.adjacency,
									new LmdbNativeKernelBindings.WildcardRequest(!keys.bySubject));
							replacement = keys.reversed();
						} else if (!keys.wildcard && fixed[keys.adjacency] == 1) {
							LmdbNativeKernelBindings.AdjacencyRequest request = adjacencies.get(keys.adjacency);
							// Rebuilt with only bySubject flipped; the predicate and the key flags
							// are carried over.
							adjacencies.set(keys.adjacency,
									new LmdbNativeKernelBindings.AdjacencyRequest(request.predicate, !request.bySubject,
											request.needsKeyEnum, request.needsNonEmptyKeys));
							replacement = keys.reversed();
						}
					} else if (node instanceof LmdbNativeKernelIr.EnumerateWildcard enumeration
							&& wildcard[enumeration.view] == 1) {
						wildcardRequests.set(enumeration.view,
								new LmdbNativeKernelBindings.WildcardRequest(!enumeration.bySubject));
						replacement = new LmdbNativeKernelIr.EnumerateWildcard(enumeration.view, !enumeration.bySubject,
								enumeration.demand, enumeration.valueCol, enumeration.predicateCol, enumeration.keyCol,
								enumeration.ctxCol, enumeration.ctxMatch, enumeration.ctxExcludeDefault);
					}
				}
				// Composite nodes are rebuilt with each nested region reoriented recursively,
				// using the same reference counts.
				if (node instanceof LmdbNativeKernelIr.Exists exists) {
					replacement = new LmdbNativeKernelIr.Exists(exists.negated,
							orientRegion(exists.pipeline, columns, fixed, wildcard));
				} else if (node instanceof LmdbNativeKernelIr.Union union) {
					List<List<LmdbNativeKernelIr.Node>> branches = new ArrayList<>();
					for (List<LmdbNativeKernelIr.Node> branch : union.branches) {
						branches.add(orientRegion(branch, columns, fixed, wildcard));
					}
					replacement = new LmdbNativeKernelIr.Union(branches);
				} else if (node instanceof LmdbNativeKernelIr.LeftGroup optional) {
					replacement = optional.withArm(orientRegion(optional.arm, columns, fixed, wildcard));
				} else if (node instanceof LmdbNativeKernelIr.LexicalFrameLeftJoin frameJoin) {
					replacement = new LmdbNativeKernelIr.LexicalFrameLeftJoin(orientRegion(frameJoin.left, columns,
							fixed, wildcard), orientRegion(frameJoin.right, columns, fixed, wildcard),
							frameJoin.problemCols);
				} else if (node instanceof LmdbNativeKernelIr.HashBuild hash) {
					replacement = new LmdbNativeKernelIr.HashBuild(hash.tableId, hash.keyCols, hash.payloadCols,
							orientRegion(hash.pipeline, columns, fixed, wildcard), hash.maxRows, hash.estimatedRows);
				}
				result.set(position, replacement);
			}
			return result;
		}

		/**
		 * Lowers the collected pipeline with an emitting terminal, or returns {@code null} when nothing is
		 * emitted or the column domain doesn't fit.
		 */
		Lowered build() {
			// Nothing is emitted unless at least one column maps to an engine slot.
			if (columnEngineSlots.stream().noneMatch(slot -> slot.intValue() >= 0)) {
				return null;
			}
			// The hash preamble is lowered before the column-count check, so the check sees the
			// state left after lowering.
			LmdbNativeKernelIr.Node hashPreamble = pendingHashBuild == null ? null : lowerPendingHashBuild();
			if (columnDomain() > 64) {
				return null;
			}
			List<LmdbNativeKernelIr.Node> pipeline = new ArrayList<>(entryDepthFilters);
			if (hashPreamble != null) {
				pipeline.add(hashPreamble);
			}
			BitSet available = availableColumnsBefore(0);
			if (hashPreamble != null) {
				// Columns the preamble produces are marked available before depth 0 is appended.
				hashPreamble.produced(available);
			}
			for (int d = 0; d < nodesPerDepth.size(); d++) {
				appendDepthPipeline(pipeline, nodesPerDepth.get(d), filtersPerDepth.get(d), available, columnDomain(),
						d, barrierCountBefore(d, 0));
			}
			pipeline.addAll(terminalCompatibility);
			markDomainDrivenEnumerations(pipeline);
			pipeline = new ArrayList<>(fuseSipBatchProbes(pipeline));
			// Example: columnEngineSlots [4, -1, 7] gives emitColumns [0, 2], and
			// emittedEngineSlots gives [4, 7].
			int[] emitColumns = IntStream.range(0, columnDomain())
					.filter(column -> columnEngineSlots.get(column).intValue() >= 0).toArray();
			// Unlike buildAggregate, orientation here runs after SIP marking and probe fusion.
			if (!row.encounterOrderRequired) {
				pipeline = orientReusableProducers(pipeline, columnDomain());
			}
			LmdbNativeKernelIr.Kernel kernel = new LmdbNativeKernelIr.Kernel(columnDomain(), pipeline,
					new LmdbNativeKernelIr.Emit(emitColumns, false, LmdbNativeKernelIr.OutputMods.none()));
			long[] constantArray = new long[constants.size()];
			for (int i = 0; i < constantArray.length; i++) {
				constantArray[i] = constants.get(i).longValue();
			}
			int[] entryArray = new int[entrySlotIds.size()];
			for (int i = 0; i < entryArray.length; i++) {
				entryArray[i] = entrySlotIds.get(i).intValue();
			}
			int[] columnArray = emittedEngineSlots();
			// No group layout and no required hooks, since the terminal emits rows.
			LmdbNativeKernelBindings bindings = new LmdbNativeKernelBindings(
					adjacencies.toArray(new LmdbNativeKernelBindings.AdjacencyRequest[0]),
					constantArray, entryArray, keyDomains.toArray(new LmdbNativeKernelBindings.DomainRequest[0]),
					filterHooks.toArray(new LmdbNativeKernelBindings.FilterHook[0]),
					bindHooks.toArray(new LmdbNativeKernelBindings.BindHook[0]), columnArray, residualFilters,
					scanSites.toArray(new LmdbNativeKernelBindings.ScanSite[0]),
					planRequests.toArray(new LmdbNativeKernelBindings.PlanRequest[0]), null, false, 16,
					kernelResiduals.toArray(new MaskedFilter[0]));
			return new Lowered(kernel, withVariablePredicateRequests(bindings.withKernelColumns(kernelEngineSlots())));
		}

		private int[] emittedEngineSlots() {
			return columnEngineSlots.stream().mapToInt(Integer::intValue).filter(slot -> slot >= 0).toArray();
		}

		private int[] kernelEngineSlots() {
			return columnEngineSlots.stream().mapToInt(Integer::intValue).toArray();
		}
		/**
		 * True when the pending build side is read by a scan, that is when it has a range or
		 * prefers a pattern scan.
		 */
		private boolean pendingHashBuildScan;

		/**
		 * Marks each non-SIP domain or adjacency-key enumeration as domain-driven when a later node in the same
		 * pipeline consumes its column (or an alias of it) as a key, recording a description of that consumer. Nested
		 * pipelines are handled first.
		 */
		private static void markDomainDrivenEnumerations(List<LmdbNativeKernelIr.Node> pipeline) {
			// First pass: nested arms are copied into new lists, processed recursively, and the
			// container is rebuilt around them, so the container nodes themselves are never
			// mutated. The top-level list must be mutable because set is called on it.
			for (int at = 0; at < pipeline.size(); at++) {
				LmdbNativeKernelIr.Node node = pipeline.get(at);
				if (node instanceof LmdbNativeKernelIr.Exists e) {
					ArrayList<LmdbNativeKernelIr.Node> arm = new ArrayList<>(e.pipeline);
					markDomainDrivenEnumerations(arm);
					pipeline.set(at, new LmdbNativeKernelIr.Exists(e.negated, arm));
				} else if (node instanceof LmdbNativeKernelIr.LeftGroup g) {
					ArrayList<LmdbNativeKernelIr.Node> arm = new ArrayList<>(g.arm);
					markDomainDrivenEnumerations(arm);
					pipeline.set(at, g.withArm(arm));
				} else if (node instanceof LmdbNativeKernelIr.LexicalFrameLeftJoin lf) {
					ArrayList<LmdbNativeKernelIr.Node> left = new ArrayList<>(lf.left);
					ArrayList<LmdbNativeKernelIr.Node> right = new ArrayList<>(lf.right);
					markDomainDrivenEnumerations(left);
					markDomainDrivenEnumerations(right);
					pipeline.set(at, new LmdbNativeKernelIr.LexicalFrameLeftJoin(left, right, lf.problemCols));
				} else if (node instanceof LmdbNativeKernelIr.Union u) {
					ArrayList<List<LmdbNativeKernelIr.Node>> branches = new ArrayList<>(u.branches.size());
					for (List<LmdbNativeKernelIr.Node> branch : u.branches) {
						ArrayList<LmdbNativeKernelIr.Node> arm = new ArrayList<>(branch);
						markDomainDrivenEnumerations(arm);
						branches.add(arm);
					}
					pipeline.set(at, new LmdbNativeKernelIr.Union(branches));
				}
			}
			// Second pass: a SIP-driven enumeration is skipped because it is already driven from
			// outside.
			for (int at = 0; at < pipeline.size(); at++) {
				LmdbNativeKernelIr.Node node = pipeline.get(at);
				final int materializerColumn;
				if (node instanceof LmdbNativeKernelIr.EnumerateDomain ed) {
					if (ed.sipDriven) {
						continue;
					}
					materializerColumn = ed.col;
				} else if (node instanceof LmdbNativeKernelIr.EnumerateAdjKeys ak) {
					if (ak.sipDriven) {
						continue;
					}
					materializerColumn = ak.keyCol;
				} else {
					continue;
				}
				// Follow aliases of the materialized column; the first other node that uses one of these columns as a
				// key is the consumer.
				BitSet producedColumns = new BitSet();
				producedColumns.set(materializerColumn);
				String consumer = null;
				for (int next = at + 1; next < pipeline.size() && consumer == null; next++) {
					LmdbNativeKernelIr.Node candidate = pipeline.get(next);
					if (candidate instanceof LmdbNativeKernelIr.BindAlias alias
							&& alias.source.kind == 2
							&& producedColumns.get(alias.source.index)) {
						producedColumns.set(alias.dstCol);
					} else {
						consumer = domainConsumer(candidate, producedColumns);
					}
				}
				// With no consumer anywhere after it, the enumeration is left unchanged.
				if (consumer == null) {
					continue;
				}
				// The node is rebuilt with every field kept, the domain-driven flag set to true
				// and the consumer description attached. A wildcard EnumerateAdjKeys needs the
				// constructor that also carries bySubject and runtimePredicate.
				if (node instanceof LmdbNativeKernelIr.EnumerateDomain ed) {
					pipeline.set(at, new LmdbNativeKernelIr.EnumerateDomain(ed.domain, ed.col, true, consumer,
							ed.sortedKeys));
				} else {
					LmdbNativeKernelIr.EnumerateAdjKeys ak = (LmdbNativeKernelIr.EnumerateAdjKeys) node;
					pipeline.set(at, ak.wildcard
							? new LmdbNativeKernelIr.EnumerateAdjKeys(ak.adjacency, ak.bySubject, ak.runtimePredicate,
									ak.keyCol, ak.valueCol, ak.ctxCol, ak.ctxMatch, ak.ctxExcludeDefault, true,
									consumer)
							: new LmdbNativeKernelIr.EnumerateAdjKeys(ak.adjacency, ak.keyCol, ak.valueCol, ak.ctxCol,
									ak.ctxMatch, ak.ctxExcludeDefault, true, consumer));
				}
			}
		}

		/**
		 * Node kinds are tested in a fixed order, and the description of the first match is
		 * returned. Nested containers are searched child by child, and the label of their
		 * container is prepended, for example "NotExists/Probe(adjacency=…)". Aliases inside
		 * nested arms are not followed, and null means there is no consumer.
		 */
		private static String domainConsumer(LmdbNativeKernelIr.Node node, BitSet domainColumns) {
			if (node instanceof LmdbNativeKernelIr.EnumeratePredicates ep
					&& ep.wildcard
					&& (operandIn(ep.key, domainColumns))) {
				return "EnumerateWildcard(view=" + ep.view + ")";
			}
			if (node instanceof LmdbNativeKernelIr.Probe p && operandIn(p.key, domainColumns)) {
				return "Probe(adjacency=" + p.adjacency + ")";
			}
			if (node instanceof LmdbNativeKernelIr.LeftProbe lp && operandIn(lp.key, domainColumns)) {
				return "LeftProbe(adjacency=" + lp.adjacency + ")";
			}
			if (node instanceof LmdbNativeKernelIr.ProbeClose pc
					&& (operandIn(pc.key, domainColumns) || operandIn(pc.target, domainColumns))) {
				return "ProbeClose(adjacency=" + pc.adjacency + ")";
			}
			if (node instanceof LmdbNativeKernelIr.PathExpand pe && operandIn(pe.source, domainColumns)) {
				return "PathExpand(adjacency=" + pe.adjacency + ")";
			}
			if (node instanceof LmdbNativeKernelIr.Intersect i) {
				// The description reports the adjacency paired with the first matching key.
				for (int k = 0; k < i.keys.length; k++) {
					if (operandIn(i.keys[k], domainColumns)) {
						return "Intersect(adjacency=" + i.adjacencies[k] + ")";
					}
				}
			}
			if (node instanceof LmdbNativeKernelIr.Exists e) {
				for (LmdbNativeKernelIr.Node child : e.pipeline) {
					String consumer = domainConsumer(child, domainColumns);
					if (consumer != null) {
						return (e.negated ? "NotExists/" : "Exists/") + consumer;
					}
				}
			}
			if (node instanceof LmdbNativeKernelIr.LeftGroup g) {
				for (LmdbNativeKernelIr.Node child : g.arm) {
					String consumer = domainConsumer(child, domainColumns);
					if (consumer != null) {
						return "Optional/" + consumer;
					}
				}
			}
			if (node instanceof LmdbNativeKernelIr.LexicalFrameLeftJoin lf) {
				for (LmdbNativeKernelIr.Node child : lf.left) {
					String consumer = domainConsumer(child, domainColumns);
					if (consumer != null) {
						return "LexicalLeft/" + consumer;
					}
				}
				for (LmdbNativeKernelIr.Node child : lf.right) {
					String consumer = domainConsumer(child, domainColumns);
					if (consumer != null) {
						return "LexicalRight/" + consumer;
					}
				}
			}
			if (node instanceof LmdbNativeKernelIr.Union u) {
				for (List<LmdbNativeKernelIr.Node> branch : u.branches) {
					for (LmdbNativeKernelIr.Node child : branch) {
						String consumer = domainConsumer(child, domainColumns);
						if (consumer != null) {
							return "Union/" + consumer;
						}
					}
				}
			}
			return null;
		}

		private static boolean operandIn(LmdbNativeKernelIr.Operand operand, BitSet domainColumns) {
			// True only for operands of kind 2 whose index bit is set in the given set.
			return operand.kind == 2 && domainColumns.get(operand.index);
		}

		/**
		 * Recursively fuses a SIP-driven domain or adjacency-key enumeration with an immediately following wildcard
		 * predicate enumeration or probe keyed on the enumerated column.
		 */
		private static List<LmdbNativeKernelIr.Node> fuseSipBatchProbes(List<LmdbNativeKernelIr.Node> nodes) {
			// First pass rebuilds the container nodes from their recursively fused arms, so fusion
			// works bottom-up and nodes are only paired within the same list.
			ArrayList<LmdbNativeKernelIr.Node> nested = new ArrayList<>(nodes.size());
			for (LmdbNativeKernelIr.Node node : nodes) {
				if (node instanceof LmdbNativeKernelIr.Exists e) {
					nested.add(new LmdbNativeKernelIr.Exists(e.negated, fuseSipBatchProbes(e.pipeline)));
				} else if (node instanceof LmdbNativeKernelIr.LeftGroup g) {
					nested.add(g.withArm(fuseSipBatchProbes(g.arm)));
				} else if (node instanceof LmdbNativeKernelIr.LexicalFrameLeftJoin lf) {
					nested.add(new LmdbNativeKernelIr.LexicalFrameLeftJoin(fuseSipBatchProbes(lf.left),
							fuseSipBatchProbes(lf.right), lf.problemCols));
				} else if (node instanceof LmdbNativeKernelIr.Union u) {
					ArrayList<List<LmdbNativeKernelIr.Node>> branches = new ArrayList<>(u.branches.size());
					for (List<LmdbNativeKernelIr.Node> branch : u.branches) {
						branches.add(fuseSipBatchProbes(branch));
					}
					nested.add(new LmdbNativeKernelIr.Union(branches));
				} else {
					nested.add(node);
				}
			}
			ArrayList<LmdbNativeKernelIr.Node> fused = new ArrayList<>(nested.size());
			// Second pass looks one node ahead; when a pair is fused, at++ skips the partner so it
			// is not emitted twice.
			for (int at = 0; at < nested.size(); at++) {
				LmdbNativeKernelIr.Node source = nested.get(at);
				// Fusion with a wildcard enumeration requires it to have no target and a key of
				// kind 2.
				if (at + 1 < nested.size()
						&& nested.get(at + 1) instanceof LmdbNativeKernelIr.EnumeratePredicates ep
						&& ep.wildcard
						&& ep.target == null
						&& ep.key.kind == 2) {
					// Example: a SIP-driven EnumerateDomain on col 5 followed by a wildcard
					// EnumeratePredicates keyed on col 5 becomes a single SipDomainWildcard.
					if (source instanceof LmdbNativeKernelIr.EnumerateDomain ed
							&& ed.col == ep.key.index
							&& ed.sipDriven) {
						fused.add(new LmdbNativeKernelIr.SipDomainWildcard(ed.domain, ep.view, ep.bySubject, ep.demand,
								ed.col, ep.predicateCol, ep.valueCol, ep.ctxCol, ep.ctxMatch,
								ep.ctxExcludeDefault));
						at++;
						continue;
					}
					// Adjacency keys fuse only when they are non-wildcard and bind no value column
					// (valueCol < 0).
					if (source instanceof LmdbNativeKernelIr.EnumerateAdjKeys ak
							&& !ak.wildcard
							&& ak.valueCol < 0
							&& ak.keyCol == ep.key.index
							&& ak.sipDriven) {
						fused.add(new LmdbNativeKernelIr.SipKeyWildcard(ak.adjacency, ep.view, ep.bySubject, ep.demand,
								ak.keyCol, ep.predicateCol, ep.valueCol, ep.ctxCol, ep.ctxMatch, ep.ctxExcludeDefault));
						at++;
						continue;
					}
				}
				// If a wildcard enumeration followed but did not match, this test sees no Probe
				// next, so the source is emitted unchanged.
				if (at + 1 >= nested.size()
						|| !(nested.get(at + 1) instanceof LmdbNativeKernelIr.Probe probe)
						|| probe.key.kind != 2) {
					fused.add(source);
				} else if (source instanceof LmdbNativeKernelIr.EnumerateDomain ed
						&& ed.col == probe.key.index && ed.sipDriven) {
					fused.add(new LmdbNativeKernelIr.SipDomainProbe(ed.domain, probe.adjacency, ed.col, probe.valueCol,
							probe.ctxCol, probe.ctxMatch, probe.ctxExcludeDefault));
					at++;
				} else if (source instanceof LmdbNativeKernelIr.EnumerateAdjKeys keys
						&& keys.valueCol < 0
						&& keys.keyCol == probe.key.index
						&& keys.sipDriven) {
					fused.add(new LmdbNativeKernelIr.SipKeyProbe(keys.adjacency, probe.adjacency, keys.keyCol,
							probe.valueCol, probe.ctxCol, probe.ctxMatch, probe.ctxExcludeDefault));
					at++;
				} else {
					fused.add(source);
				}
			}
			// Returns an unmodifiable list, so callers cannot change the fused result.
			return List.copyOf(fused);
		}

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

        /** Lowers the pending hash-join build side. */
        private org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.Node lowerPendingHashBuild() {
            // Requires pendingHashBuild to be set, since its build pattern is dereferenced at
            // once.
            final LmdbNativeHashJoin.KernelHashPlan plan = pendingHashBuild;
            final PatternPlan pattern = plan.build;
            // Scratch columns are allocated only for variable positions; -1 marks a position the
            // build writes nothing into.
            final int subjectCol = pattern.s.hasSlot() ? scratchColumn() : -1;
            final int objectCol = pattern.o.hasSlot() ? scratchColumn() : -1;
            final List<org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.Node> sub = new ArrayList<>(1);
            // The scan path passes four operands in subject, predicate, object, context order,
            // where null leaves a position unbound, and writes only the subject and object.
            if (pendingHashBuildScan) {
                final org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.Operand[] terms = new org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.Operand[4];
                terms[0] = pattern.s.isConstant()
                        ? org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.Operand.constant(
                                constantIndex(pattern.s.constant))
                        : null;
                // The predicate constant is read on every path, so every build pattern must carry
                // a constant predicate.
                terms[1] = org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.Operand.constant(
                        constantIndex(pattern.p.constant));
                terms[2] = pattern.o.isConstant()
                        ? org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.Operand.constant(
                                constantIndex(pattern.o.constant))
                        : null;
                final int[] outCols = new int[] { subjectCol, -1, objectCol, -1 };
                sub.add(new org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.ScanQuad(scan(
                        pattern.statementOrder, pattern.range, false), terms, outCols));
            } else if (pattern.s.hasSlot() && pattern.o.hasSlot()) {
                final int adj = adjacency(pattern.p.constant, true, true);
                sub.add(new org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.EnumerateAdjKeys(adj,
                        subjectCol, objectCol));
            } else if (pattern.s.isConstant()) {
                final int adj = adjacency(pattern.p.constant, true, false);
                sub.add(new org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.Probe(adj,
                        org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.Operand.constant(
                                constantIndex(pattern.s.constant)),
                        objectCol));
            } else {
                final int adj = adjacency(pattern.p.constant, false, false);
                sub.add(new org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.Probe(adj,
                        org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.Operand.constant(
                                constantIndex(pattern.o.constant)),
                        subjectCol));
            }
            // Key columns keep the order of plan.keySlots, so probe keys must be given in that
            // same order.
            final int[] keyCols = new int[plan.keySlots.length];
            for (int i = 0; i < plan.keySlots.length; i++) {
                keyCols[i] = buildSideColumn(pattern, plan.keySlots[i], subjectCol, objectCol);
            }
            // Slots are bits of a long, so this mask assumes slot numbers 0 to 63.
            long keyMask = 0;
            for (int slot : plan.keySlots) {
                keyMask |= (1L << slot);
            }
            // The payload is every produced slot that is not a key. Example: produced {2,5} with
            // key {2} gives payload {5}.
            final int[] payloadSlots = LmdbNativeAggregateCompiler.slotsOf(
                    pattern.producedMask() & ~keyMask);
            final int[] payloadCols = new int[payloadSlots.length];
            for (int i = 0; i < payloadSlots.length; i++) {
                payloadCols[i] = buildSideColumn(pattern, payloadSlots[i], subjectCol, objectCol);
            }
            // The row estimate is rounded up and never below 1. Example: 0.3 becomes 1 and 7.2
            // becomes 8.
            return new org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.HashBuild(
                    0, keyCols, payloadCols, sub, plan.maxBuildRows,
                    (long) Math.ceil(Math.max(1.0, plan.buildRowsEstimate)));
        }

        /** The column the build pattern writes a given slot into. */
        private int buildSideColumn(final PatternPlan pattern, final int slot,
                final int subjectCol, final int objectCol) {
            // When the subject and object share a slot, the subject column is returned; a slot on
            // neither end throws.
            if (pattern.s.hasSlot() && pattern.s.slot == slot) {
                return subjectCol;
            }
            if (pattern.o.hasSlot() && pattern.o.slot == slot) {
                return objectCol;
            }
            throw new IllegalStateException("hash-join build slot " + slot
                    + " is not produced by the build pattern");
        }

        /**
         * Connected components of the ordered children that are lowerable as existential witnesses.
         */
        private List<List<PatternPlan>> existentialComponents(final SlotPlan[] order,
                final List<MaskedFilter> filters) {
            // Retained and entry slots count as anchored, because those values must come from the
            // spine and not from a witness.
            final long anchored = distinctRetainedMask | entryMask;
            long filterMask = 0L;
            for (final MaskedFilter filter : filters) {
                // A negative mask means the filter's footprint is not a plain slot set, so no
                // component is deferred at all.
                if (filter.mask < 0) {
                    return Collections.emptyList();
                }
                filterMask |= filter.mask;
            }
            final int n = order.length;
            final long[] varMask = new long[n];
            final boolean[] pattern = new boolean[n];
            for (int i = 0; i < n; i++) {
                if (order[i] instanceof PatternPlan child) {
                    // Only patterns without a context variable may be deferred; every other child
                    // stays on the spine.
                    pattern[i] = !child.c.hasSlot();
                    // Only subject and object slots link patterns into components; the predicate
                    // and context do not.
                    if (child.s.hasSlot()) {
                        varMask[i] |= 1L << child.s.slot;
                    }
                    if (child.o.hasSlot()) {
                        varMask[i] |= 1L << child.o.slot;
                    }
                } else {
                    // Non-pattern children contribute all the slots they produce, which can tie
                    // them into components.
                    varMask[i] = order[i].producedMask();
                }
            }
            final WitnessComponents groups = LmdbNativeKernelLowering.witnessComponents(
                    varMask, anchored);
            final int[] roots = groups.roots();
            // LinkedHashMap keeps the components in order of their first child, so the result
            // follows the join order.
            final Map<Integer, List<Integer>> components = new LinkedHashMap<>();
            for (int i = 0; i < n; i++) {
                if (roots[i] < 0) {
                    continue;
                }
                components.computeIfAbsent(roots[i], ignored -> new ArrayList<>()).add(i);
            }
            final List<List<Integer>> eligible = new ArrayList<>();
            for (final List<Integer> member : components.values()) {
                boolean allPatterns = true;
                for (final int index : member) {
                    allPatterns &= pattern[index];
                }
                // The component's slots that are not anchored are values it computes only for
                // itself. A filter that reads any of them needs real rows, so the component cannot
                // become a bare existence check.
                final long provided = groups.slotsByRoot()[roots[member.getFirst()]];
                final long componentScratch = provided & ~anchored;
                if (!allPatterns || (componentScratch & filterMask) != 0) {
                    continue;
                }
                eligible.add(member);
            }
            // Runs to a fixed point. Each pass puts every non-deferred child, plus the entry
            // slots, on the spine. It then drops one component whose retained slots the spine
            // cannot bind, or any one component if nothing is left on the spine. A dropped
            // component's variables join the spine on the next pass.
            boolean changed = true;
            while (changed && !eligible.isEmpty()) {
                changed = false;
                final boolean[] deferredIndex = new boolean[n];
                for (final List<Integer> member : eligible) {
                    for (final int index : member) {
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
                for (final Iterator<List<Integer>> iterator = eligible.iterator(); iterator.hasNext(); ) {
                    final List<Integer> member = iterator.next();
                    final int root = roots[member.getFirst()];
                    // With every child deferred there is nothing to attach witnesses to, so one
                    // component is returned to the spine.
                    if (spineEmpty
                            || groups.hasUnprovidedSlots(root, distinctRetainedMask, spineVars)) {
                        iterator.remove();
                        changed = true;
                        // Stops after one removal, because the spine variables have changed and
                        // must be recomputed.
                        break;
                    }
                }
            }
            final List<List<PatternPlan>> result = new ArrayList<>(eligible.size());
            for (final List<Integer> member : eligible) {
                final List<PatternPlan> patterns = new ArrayList<>(member.size());
                for (final int index : member) {
                    // The cast holds because every eligible member passed the allPatterns check.
                    patterns.add((PatternPlan) order[index]);
                }
                result.add(patterns);
            }
            return result;
        }

        /**
         * Lower one deferred component as a witness, falling back to lowering its patterns as ordinary joins.
         */
        private boolean lowerExistentialComponent(final List<PatternPlan> component) {
            // The witness attempt runs under rollback; if it fails, each pattern is lowered as an
            // ordinary join operand instead.
            if (lowerWitnessWithRollback(() -> lowerExistentialWitness(component))) {
                return true;
            }
            for (final PatternPlan patternPlan : component) {
                ++joinOperands;
                if (!lowerPattern(patternPlan)) {
                    return false;
                }
                if (distinctSpine != null) {
                    // Records the depth reached after each fallback pattern so DISTINCT can replay
                    // the spine.
                    distinctSpine.add(new DistinctRowStep(patternPlan, depth()));
                }
            }
            return true;
        }

        /** Lower one whole component to a placeable witness, preferring correlated patterns first. */
        private boolean lowerExistentialWitness(final List<PatternPlan> component) {
            final List<org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.Node> sub = new ArrayList<>();
            final WitnessColumns witnessCols = new WitnessColumns();
            final List<PatternPlan> remaining = new ArrayList<>(component);
            final List<PatternPlan> witnessOrder = new ArrayList<>(component.size());
            boolean witnessed = true;
            // Greedy ordering: first a pattern correlated through a variable, then one correlated
            // as a pattern, otherwise the first remaining. The loop stops at the first pattern
            // that fails to lower.
            while (!remaining.isEmpty() && witnessed) {
                int pick = -1;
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
                final PatternPlan pattern = remaining.remove(Math.max(pick, 0));
                witnessOrder.add(pattern);
                witnessed = lowerWitnessPatternPlan(pattern, witnessCols, sub);
            }
            // Placement is tried only when every pattern lowered; the witness is placed as a
            // positive, not negated, existence check.
            final boolean placed = witnessed && placeWitness(false, sub, witnessCols);
            if (placed && distinctWitnesses != null) {
                // The recorded order is the greedy order actually used, not the component's
                // original order.
                distinctWitnesses.add(new DistinctWitness(witnessOrder, witnessCols.outerDepth));
            }
            return placed;
        }

        /**
         * The strict per-filter chain: witness existence, id filter, hook, kernel residual — in that order.
         */
        boolean lowerFilterStrict(final MaskedFilter masked) {
            // Cached scalars are valid only within one row pipeline, so each filter starts with an
            // empty cache.
            reusableScalars.clear();
            final NativeBooleanFilter filter = inspectFilter(masked.filter);
            // Any negation over a non-exists leaf whose operand may raise an error is refused
            // outright.
            if (unsafeBooleanNegation(filter, false)) {
                reason = reasonPrefix + "sticky-negated-condition";
                return false;
            }
            // A non-negative mask is a plain slot footprint; only those filters may use the id,
            // hook and residual paths directly.
            if (masked.mask >= 0) {
                // The witness route is tried only when an exists filter appears somewhere inside
                // this filter.
                if (!preferScans && existsFamily(filter) && lowerWitnessWithRollback(filter)) {
                    LmdbNativeKernelLowering.PLACEABLE_WITNESS_LOWERINGS.incrementAndGet();
                    return true;
                }
                // Short-circuit order: the first lowering that succeeds wins, and the later ones
                // are never tried.
                if (lowerIdFilter(filter) || lowerHookFilter(masked) || lowerKernelResidual(masked)) {
                    return true;
                }
                reason = reasonPrefix + "filter:" + filter.getClass().getSimpleName();
                return false;
            }
            // && binds tighter than ||, so a witness is tried unless scans are preferred.
            // Otherwise a residual runs that reads every currently available column.
            return !preferScans && lowerWitnessWithRollback(filter)
                    || lowerKernelResidual(new MaskedFilter(masked.filter, availableColumnMask()));
        }

        private static boolean unsafeBooleanNegation(final NativeBooleanFilter filter, final boolean negated) {
            // Tracks negation parity: an error-free negation ends the walk with false, while any
            // other negation flips the parity before descending. Example: NOT(a = b) with a
            // non-error-free operand reaches the comparison leaf with parity true and is unsafe.
            // NOT NOT x restores the parity to false.
            final NativeBooleanFilter inspected = inspectFilter(filter);
            if (inspected instanceof NegatedNativeBooleanFilter not) {
                return !not.errorFreeOperand && unsafeBooleanNegation(not.delegate, !negated);
            }
            if (inspected instanceof BooleanCombinationFilter combination) {
                return unsafeBooleanNegation(combination.left, negated)
                        || unsafeBooleanNegation(combination.right, negated);
            }
            return negated
                    && !(inspected instanceof StatementPatternExistsFilter || inspected instanceof ExistsFilter);
        }

        private static boolean existsFamily(final NativeBooleanFilter filter) {
            // True when an exists filter appears anywhere beneath recording wrappers, negations or
            // either side of a combination.
            final NativeBooleanFilter inspected = NativeFilterLease.inspect(filter);
            if (inspected instanceof RecordingNativeBooleanFilter recording) {
                return existsFamily(recording.delegate);
            }
            if (inspected instanceof NegatedNativeBooleanFilter negated) {
                return existsFamily(negated.delegate);
            }
            if (inspected instanceof StatementPatternExistsFilter || inspected instanceof ExistsFilter) {
                return true;
            }
            if (inspected instanceof BooleanCombinationFilter combination) {
                return existsFamily(combination.left) || existsFamily(combination.right);
            }
            return false;
        }

        /** Attach a fully row-resident predicate as one kernel residual. */
        private boolean lowerKernelResidual(final MaskedFilter masked) {
            // Returns false without side effects when residual lowering is switched off.
            if (!LmdbNativeKernelLowering.aggResidualEnabled()) {
                return false;
            }
            final long mask = masked.mask;
            final int width = Long.bitCount(mask);
            // A negative mask or more than 60 slots is refused before any arrays are built.
            if (mask < 0 || width > 60) {
                return false;
            }
            final LmdbNativeKernelIr.Operand[] args = new LmdbNativeKernelIr.Operand[width];
            final int[] slots = new int[width];
            int maxDepth = -1;
            int i = 0;
            // Visits the set bits from lowest to highest, because m &= m - 1 clears the lowest
            // bit. Example: mask 0b10100 visits slots 2 and then 4.
            for (long m = mask; m != 0; m &= m - 1) {
                final int slot = Long.numberOfTrailingZeros(m);
                final LmdbNativeKernelIr.Operand operand = expressionOperand(slot);
                // Slots without an operand are fed the constant for id -1.
                final LmdbNativeKernelIr.Operand spec = operand != null ? operand
                        : LmdbNativeKernelIr.Operand.constant(constantIndex(-1));
                args[i] = spec;
                slots[i] = slot;
                i++;
                // The filter is placed at the deepest operand depth, the first point where all of
                // its inputs exist.
                maxDepth = Math.max(maxDepth, operandDepth(spec));
            }
            // Adding before taking size - 1 makes spec equal to this filter's index in
            // kernelResiduals.
            kernelResiduals.add(masked);
            final int spec = kernelResiduals.size() - 1;
            placeFilter(new LmdbNativeKernelIr.FilterResidual(spec, args, slots), maxDepth);
            LmdbNativeKernelLowering.AGG_RESIDUAL_LOWERINGS.incrementAndGet();
            return true;
        }

        /**
         * Lower one filter as a witness for existence contexts. A conjunction (or a negated disjunction) splits into
         * its operands; other boolean combinations are refused.
         */
        private boolean lowerWitness(final NativeBooleanFilter filter, final boolean negated) {
            // Recording wrappers are unwrapped and negations flip the flag before matching the
            // concrete filter kind.
            final NativeBooleanFilter inspected = NativeFilterLease.inspect(filter);
            if (inspected instanceof RecordingNativeBooleanFilter recording) {
                return lowerWitness(recording.delegate, negated);
            }
            if (inspected instanceof NegatedNativeBooleanFilter not) {
                return lowerWitness(not.delegate, !negated);
            }
            if (inspected instanceof StatementPatternExistsFilter exists) {
                if (!statementWitnessEligible(exists)) {
                    reason = "agg:witness-pattern-guards";
                    return false;
                }
                final List<org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.Node> pipeline = new ArrayList<>(1);
                final WitnessColumns witnessCols = new WitnessColumns();
                final boolean lowered;
                // A predicate that prefers scans goes through the full pattern-plan path;
                // otherwise the adjacency-based pattern lowering is used.
                if (prefersPredicateScan(exists.p.constant)) {
                    final PatternPlan pattern = new PatternPlan(exists.s, exists.p, exists.o, exists.c,
                            exists.contexts, exists.namedContextScope, 1.0);
                    lowered = lowerWitnessPatternPlan(pattern, witnessCols, pipeline);
                } else {
                    lowered = lowerWitnessPattern(exists.s, exists.p.constant, exists.o, witnessCols, pipeline);
                }
                if (!lowered) {
                    return false;
                }
                return placeWitness(negated, pipeline, witnessCols);
            }
            if (inspected instanceof ExistsFilter exists) {
                // The previous hidden mask is restored in finally, so an early return or an
                // exception cannot leak hidden slots.
                final long previousHidden = hiddenSlotMask;
                try {
                    // Hide the slots outside this EXISTS's retained bindings while its sub-plan is lowered.
                    if (exists.retainedBindingNames != null) {
                        // Null retained names hide nothing. Otherwise every layout slot whose name
                        // is not retained becomes hidden.
                        for (int slot = 0; slot < row.layout.slotNames().length; slot++) {
                            if (!exists.retainedBindingNames.contains(row.layout.slotName(slot))) {
                                hiddenSlotMask |= 1L << slot;
                            }
                        }
                    }
                    final List<org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.Node> pipeline = new ArrayList<>();
                    final WitnessColumns witnessCols = new WitnessColumns();
                    return lowerWitnessPlan(exists.subPlan, witnessCols, pipeline)
                            && placeWitness(negated, pipeline, witnessCols);
                } finally {
                    hiddenSlotMask = previousHidden;
                }
            }
            if (inspected instanceof BooleanCombinationFilter combination) {
                // Only an unnegated AND or a negated OR splits into operands, since NOT(A OR B)
                // equals NOT A AND NOT B. The other two shapes are refused.
                if (combination.conjunction == negated) {
                    reason = "agg:sticky-disjunction";
                    return false;
                }
                return lowerWitnessOperand(combination.left, negated)
                        && lowerWitnessOperand(combination.right, negated);
            }
            // Plain leaf filters are accepted only when not negated, and the hook receives the
            // filter's own batch read mask.
            if (!negated && (lowerIdFilter(inspected)
                    || lowerHookFilter(new MaskedFilter(inspected, inspected.batchReadMask())))) {
                return true;
            }
            reason = "agg:sticky:" + inspected.getClass().getSimpleName();
            return false;
        }

        /**
         * Recursively lowers a slot-plan subtree to witness pipeline nodes, threading the correlated columns through
         * {@code witnessCols}.
         */
        private boolean lowerWitnessPlan(final SlotPlan plan,
                final WitnessColumns witnessCols,
                final List<org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.Node> pipeline) {
            // An empty plan requests an empty domain, so enumerating it yields no rows and the
            // existence check fails.
            if (plan == EmptyPlan.INSTANCE) {
                // An empty plan enumerates an empty domain.
                keyDomains.add(new LmdbNativeKernelBindings.DomainRequest(new long[0]));
                pipeline.add(new org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.EnumerateDomain(
                        keyDomains.size() - 1, scratchColumn()));
                return true;
            }
            if (plan == SingletonPlan.INSTANCE) {
                // A singleton plan yields exactly the entry row.
                pipeline.add(new org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.EnumerateEntry());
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
            // The checks run in order and the first match wins, so MultiJoinPlan is handled before
            // any JoinPlan branch.
            if (plan instanceof MultiJoinPlan join) {
                return lowerWitnessJoin(join, witnessCols, pipeline);
            }
            if (plan instanceof JoinPlan join) {
                return lowerWitnessPlan(join.left, witnessCols, pipeline)
                        && lowerWitnessPlan(join.right, witnessCols, pipeline);
            }
            if (plan instanceof FilterPlan filter) {
                // The argument is lowered first so the filter's input columns exist when the
                // filter is attached.
                return lowerWitnessPlan(filter.arg, witnessCols, pipeline)
                        && lowerWitnessFilter(new MaskedFilter(filter.filter, filter.filterMask), witnessCols,
                                pipeline);
            }
            if (plan instanceof ExtensionPlan extension) {
                return lowerWitnessPlan(extension.arg, witnessCols, pipeline)
                        && lowerWitnessExtension(extension, witnessCols, pipeline);
            }
            if (plan instanceof UnionPlan union) {
                return lowerWitnessUnion(union, witnessCols, pipeline);
            }
            if (plan instanceof LeftJoinPlan leftJoin) {
                // Left joins that carry lexical shared or problem slots are refused before either
                // side is lowered.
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
         * Lowers MINUS as a negated nested existence probe, only when both sides always bind the shared slots.
         */
        private boolean lowerWitnessMinus(final MinusPlan minus, final WitnessColumns witnessCols,
                final List<org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.Node> pipeline) {
            // Every shared slot must be bound on both sides. Example: shared {1,3} with left
            // assured {1} is refused.
            final long leftAssured = SlotPlan.assuredMask(minus.left);
            final long rightAssured = SlotPlan.assuredMask(minus.right);
            if ((leftAssured & minus.sharedMask) != minus.sharedMask
                    || (rightAssured & minus.sharedMask) != minus.sharedMask) {
                reason = "agg:witness-minus-nullable-shared-domain";
                return false;
            }
            // The left side is lowered into the caller's pipeline, where its columns feed the
            // shared-slot checks.
            if (!lowerWitnessPlan(minus.left, witnessCols, pipeline)) {
                return false;
            }
            for (long remaining = minus.sharedMask; remaining != 0; remaining &= remaining - 1) {
                final int slot = Long.numberOfTrailingZeros(remaining);
                final LmdbNativeKernelIr.Operand shared = witnessOperand(Term.slot(slot), witnessCols);
                // Each shared slot must resolve to an operand that can never be null, or the probe
                // could not compare it.
                if (shared == null || operandMaybeNull(shared)) {
                    reason = "agg:witness-minus-shared-slot-unavailable";
                    return false;
                }
            }
            // The right arm works on a copy, so its column mappings never leak into the left
            // side's mapping.
            final WitnessColumns rightColumns = new WitnessColumns(witnessCols);
            final List<org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.Node> rightPipeline = new ArrayList<>();
            if (!lowerWitnessPlan(minus.right, rightColumns, rightPipeline) || rightPipeline.isEmpty()) {
                // A failure from the arm's own lowering keeps its reason; only an empty arm with
                // no reason gets this one.
                if (reason == null) {
                    reason = "agg:witness-minus-empty-arm";
                }
                return false;
            }
            // Only the outer depth and the nullable flag flow back from the right arm, never its
            // column mappings.
            witnessCols.outerDepth = Math.max(witnessCols.outerDepth, rightColumns.outerDepth);
            witnessCols.nullableOuterCorrelation |= rightColumns.nullableOuterCorrelation;
            // The right arm is added as a negated nested existence probe after the left side's
            // nodes.
            pipeline.add(new LmdbNativeKernelIr.Exists(true, rightPipeline));
            return true;
        }

		private int scratchColumn() {
			// Passing -1 allocates a column that is tied to no slot.
			int column = allocateColumn(-1);
			return column;
		}

		/**
		 * Lowers a join of exactly two hash-joinable patterns as a pending hash build plus a probe of the other side.
		 */
		private boolean tryLowerHashJoin(MultiJoinPlan multiJoin, RowState row) {
			// Cheap state checks come first; the join must have exactly two children, and both
			// must be patterns.
			if (suppressHash || !hashJoinKernelEnabled() || !reasonPrefix.isEmpty()
					|| distinctRetainedMask != 0L || pendingHashBuild != null
					|| multiJoin.children.length != 2
					|| !(multiJoin.children[0] instanceof PatternPlan)
					|| !(multiJoin.children[1] instanceof PatternPlan)) {
				return false;
			}
			PatternPlan first = (PatternPlan) multiJoin.children[0];
			PatternPlan second = (PatternPlan) multiJoin.children[1];
			if (!hashJoinablePattern(first) || !hashJoinablePattern(second)) {
				return false;
			}
			// Both sides must bind only slots that have no column yet, because their payload and
			// key columns are allocated fresh.
			if (anyProducedSlotColumned(first) || anyProducedSlotColumned(second)) {
				return false;
			}
			LmdbNativeHashJoin.KernelHashPlan plan = preferredRowHashPlan(multiJoin, row);
			if (plan == null) {
				return false;
			}
			// A build side that has a range must also pass rangeScanCompatible, and any scanned
			// build needs scan sources to be enabled.
			boolean scanBuild = plan.build.range != null || prefersPatternScan(plan.build);
			if (scanBuild && (!scanSourcesEnabled()
					|| plan.build.range != null && !rangeScanCompatible(plan.build))) {
				return false;
			}
			// The build is recorded before the probe side is lowered. If that lowering then
			// throws, these fields stay set.
			pendingHashBuild = plan;
			pendingHashBuildScan = scanBuild;
			List<MaskedFilter> probeFilters = new ArrayList<>(0);
			// The guards above are meant to make the probe side lower with no residual filters, so
			// either failure here is treated as an internal error.
			if (!lowerJoinOperand(plan.probe, probeFilters, row, false)
					|| !probeFilters.isEmpty()) {
				throw new IllegalStateException("hash-join probe side failed to lower after passing its guards: "
						+ reason);
			}
			long keysMask = 0L;
			// Every key slot must already resolve to an operand after the probe side is lowered;
			// otherwise an exception is thrown.
			LmdbNativeKernelIr.Operand[] key = new LmdbNativeKernelIr.Operand[plan.keySlots.length];
			for (int keyIndex = 0; keyIndex < plan.keySlots.length; keyIndex++) {
				key[keyIndex] = slotOperand(plan.keySlots[keyIndex]);
				if (key[keyIndex] == null) {
					throw new IllegalStateException("hash-join key slot " + plan.keySlots[keyIndex]
							+ " has no operand");
				}
				keysMask |= 1L << plan.keySlots[keyIndex];
			}
			// Example: if the build produces slots {1,2,5} and the key slots are {2}, the payload
			// is {1,5}, so two new columns are allocated.
			long payloadMask = plan.build.producedMask() & ~keysMask;
			int[] payloadSlots = LmdbNativeAggregateCompiler.slotsOf(payloadMask);
			int[] payloadCols = new int[payloadSlots.length];
			for (int payloadIndex = 0; payloadIndex < payloadSlots.length; payloadIndex++) {
				payloadCols[payloadIndex] = newColumn(payloadSlots[payloadIndex]);
			}
			assuredMask |= payloadMask;
			currentDepthNodes().add(new LmdbNativeKernelIr.HashProbe(0, key, payloadCols));
			HASH_JOIN_LOWERINGS.incrementAndGet();
			return true;
		}

		/**
		 * Lowers a connected cycle of at least three patterns, in which every variable is shared by exactly two
		 * patterns, as one depth per variable: the first pattern enumerates its adjacency keys, and each further
		 * variable is reached by a probe or, when several patterns close on it, by intersecting their adjacencies.
		 */
		private boolean tryLowerCyclicCore(MultiJoinPlan multiJoin, RowState row) {
			// Needs at least three children, and no pending build or retained-distinct mask.
			if (!wcojKernelEnabled() || distinctRetainedMask != 0L || pendingHashBuild != null
					|| multiJoin.children.length < 3) {
				return false;
			}
			SlotPlan[] children = multiJoin.children;
			// Slots produced by at least one, at least two and more than two children.
			long degreeOnce = 0L;
			long degreeTwice = 0L;
			long degreeMore = 0L;
			long vars = 0L;
			for (SlotPlan child : children) {
				if (!(child instanceof PatternPlan pattern)) {
					return false;
				}
				// Each pattern needs both a subject slot and an object slot, must not be
				// runtime-bound, and must produce only slots that have no column yet.
				if (prefersPatternScan(pattern) || !hashJoinablePattern(pattern)
						|| !pattern.s.hasSlot() || !pattern.o.hasSlot() || pattern.hasRuntimeBoundSlot(row)
						|| anyProducedSlotColumned(pattern)) {
					return false;
				}
				long produced = pattern.producedMask();
				degreeMore |= degreeTwice & produced;
				degreeTwice |= degreeOnce & produced;
				degreeOnce |= produced;
				vars |= produced;
			}
			// A cycle has as many variables as edges, hence the bitCount check; none of the
			// variables may already be bound in the row.
			if (degreeMore != 0L || vars != degreeTwice || Long.bitCount(vars) != children.length
					|| (vars & row.boundMask()) != 0L) {
				return false;
			}
			// All children must be connected through shared variables.
			boolean[] reached = new boolean[children.length];
			reached[0] = true;
			long reach = children[0].producedMask();
			int reachedCount = 1;
			boolean grew = true;
			while (grew) {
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
			// Every child must belong to the core; a partial core is refused.
			for (boolean member : core) {
				if (!member) {
					return false;
				}
			}
			PatternPlan root = (PatternPlan) children[0];
			boolean[] consumed = new boolean[children.length];
			consumed[0] = true;
			// The root gets its own depth, where one adjacency-key enumeration binds both its
			// subject and object columns.
			openDepth();
			int rootAdj = adjacency(root.p.constant, true, true);
			int rootSubjectCol = newColumn(root.s.slot);
			int rootObjectCol = newColumn(root.o.slot);
			currentDepthNodes().add(new LmdbNativeKernelIr.EnumerateAdjKeys(rootAdj, rootSubjectCol, rootObjectCol));
			assuredMask |= 1L << root.s.slot | 1L << root.o.slot;
			long bound = 1L << root.s.slot | 1L << root.o.slot;
			int remaining = children.length - 1;
			// Each iteration opens one depth and binds one variable, consuming every pattern that
			// reaches that variable.
			while (remaining > 0) {
				// Pick the next unbound variable of an unconsumed pattern whose other end is already bound.
				int nextVar = -1;
				List<Integer> incident = new ArrayList<>(2);
				for (int i = 0; i < children.length && nextVar < 0; i++) {
					if (!consumed[i]) {
						PatternPlan pattern = (PatternPlan) children[i];
						// A pattern with both ends bound should already have been consumed, since
						// every incident pattern is consumed when its second end is bound.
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
				}
				if (nextVar < 0) {
					throw new IllegalStateException("cycle lowering found no reachable next vertex");
				}
				// Collect every unconsumed pattern linking the next variable to a bound one.
				incident.clear();
				for (int i = 0; i < children.length; i++) {
					PatternPlan pattern = (PatternPlan) children[i];
					if (!consumed[i] && (pattern.s.slot == nextVar || pattern.o.slot == nextVar)) {
						int other = pattern.s.slot == nextVar ? pattern.o.slot : pattern.s.slot;
						if ((bound >>> other & 1L) != 0L) {
							incident.add(i);
						}
					}
				}
				openDepth();
				int valueCol = newColumn(nextVar);
				// A single incident pattern becomes a Probe keyed on its bound end, with forward
				// meaning the next variable is the object. Several incident patterns become an
				// Intersect. In the triangle, the root binds a and b, then c is reached from both
				// b–c and c–a, giving one Intersect and leaving remaining at 0.
				if (incident.size() == 1) {
					PatternPlan pattern = (PatternPlan) children[incident.get(0)];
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
					currentDepthNodes().add(new LmdbNativeKernelIr.Intersect(adjacencyIds, keys, valueCol));
				}
				for (Integer index : incident) {
					consumed[index] = true;
					remaining--;
				}
				assuredMask |= 1L << nextVar;
				bound |= 1L << nextVar;
			}
			joinOperands += children.length;
			WCOJ_LOWERINGS.incrementAndGet();
			return true;
		}

		/** Whether any slot this pattern produces already has a column. */
		private boolean anyProducedSlotColumned(PatternPlan pattern) {
			// mask &= mask - 1 clears the lowest set bit, so the loop visits each produced slot
			// exactly once.
			for (long mask = pattern.producedMask(); mask != 0L; mask &= mask - 1L) {
				int slot = Long.numberOfTrailingZeros(mask);
				if (slot < slotColumn.length && slotColumn[slot] >= 0) {
					return true;
				}
			}
			return false;
		}

		private static final int UNASSIGNED_DOMAIN = -2;
			/**
			 * Supplies the evaluation scope that filterReusable checks for query-scoped filters.
			 */
			final RowState row;
		/**
		 * Slots bound on entry, taken from the row's bound mask; only bits below 64 can be
		 * present.
		 */
		final long entryMask;
		/**
		 * Entry slots that are temporarily treated as unbound; lowerLexicalFrameLeftJoin sets bits
		 * here and always restores the previous mask.
		 */
		long hiddenSlotMask;
		/**
		 * Prepended to every recorded decline, so a failed path guard records reasonPrefix +
		 * "path-guards".
		 */
		final String reasonPrefix;
		/**
		 * When true, every pattern without a range first tries the scan route before any native
		 * probe.
		 */
		boolean preferScans;
		/**
		 * When set, tryLowerHashJoin returns false before any other check.
		 */
		boolean suppressHash;
		/**
		 * Constant predicate ids that are lowered as scans; null turns the check off.
		 */
		Set<Long> scanPredicates;
		boolean scanVariablePredicates;
			/**
			 * When false, lowerPatternAsScan declines every pattern whose context scope is fixed.
			 */
			boolean allowFixedContexts;
		/**
		 * Slots known to be bound on every row; appendPhysicalBindings adds bits only when assured
		 * is true, and optional lowering restores the value saved before the arm, because an
		 * optional arm may leave a slot unbound.
		 */
		long assuredMask;
		/**
		 * Bit per slot (1L << slot) set when that slot is known bound in every row reaching the
		 * aggregate; a set bit lets COUNT become count-star and skips null normalization.
		 */
		long aggregateInputAssuredMask;
		/**
		 * Last decline reason; not every false return writes it, for example a path whose
		 * predicate prefers a scan.
		 */
		String reason;

		/** Nodes per join depth; index = the walk's loop depth. */
		final List<List<LmdbNativeKernelIr.Node>> nodesPerDepth = new ArrayList<>();
		/**
		 * Nodes that run at entry depth; lowerLexicalFrameLeftJoin adds aliases here that copy
		 * non-column entry operands into columns.
		 */
		final List<LmdbNativeKernelIr.Node> entryDepthFilters = new ArrayList<>();
			/**
			 * One filter list per opened depth, indexed by placement depth in placeFilter.
			 */
			final List<List<LmdbNativeKernelIr.Node>> filtersPerDepth = new ArrayList<>();
		final List<LmdbNativeKernelIr.Node> terminalCompatibility = new ArrayList<>();
		/**
		 * While a branch is lowered this holds the branch's depth and it is then restored; -1
		 * while no branch is active.
		 */
		int filterDepthFloor = -1;
			/**
			 * Operands refer to entries here by the index that constantIndex returns.
			 */
			final List<Long> constants = new ArrayList<>();
		/**
		 * Position in this list is the entry operand index, and each slot is added at most once.
		 */
		final List<Integer> entrySlotIds = new ArrayList<>();
        /**
         * A request's position in this list is the domain id that its EnumerateDomain node refers
         * to.
         */
        final List<org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelBindings.DomainRequest> keyDomains = new ArrayList<>();
		final List<LmdbNativeKernelBindings.PlanRequest> planRequests = new ArrayList<>();
		/**
		 * One bit per column index for columns written by an optional arm, which may therefore be
		 * unbound.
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

		/**
		 * A slot is fresh when it is in range, has no column yet, and is not visible as an entry
		 * binding; a bit in hiddenSlotMask makes an entry-bound slot count as fresh.
		 */
		private boolean slotFresh(int slot) {
			return slot >= 0 && slot < slotColumn.length
					&& ((entryMask & ~hiddenSlotMask) >>> slot & 1L) == 0
					&& slotColumn[slot] < 0;
		}

		private record PhysicalPattern(PatternPlan pattern, int[] constantSlots, long[] constantIds) {
		}

		/** Replaces constant-bound slot terms with plain constants, remembering the slots they bind. */
		private PhysicalPattern physicalPattern(PatternPlan original) {
			Term[] planned = new Term[] { original.s, original.p, original.o, original.c };
			Term[] physical = planned.clone();
			int[] slots = new int[planned.length];
			long[] ids = new long[planned.length];
			int count = 0;
			for (int i = 0; i < planned.length; i++) {
				Term term = planned[i];
				if (term.bindConstant && term.isConstant()) {
					slots[count] = term.slot;
					ids[count] = term.constant;
					count++;
					physical[i] = Term.constant(term.constant);
				}
			}
			// When no term is constant-bound, the original plan is reused and both arrays are
			// empty.
			if (count == 0)
				return new PhysicalPattern(original, new int[0], new long[0]);
			PatternPlan pattern = new PatternPlan(physical[0], physical[1], physical[2], physical[3],
					original.contexts, original.namedContextScope, original.statementOrder, original.indexName,
					original.range, original.staticEstimate, original.accessProfile);
			// Example: if p is constant-bound to id 17 through slot 4, p becomes
			// Term.constant(17), constantSlots is [4] and constantIds is [17]; the arrays are
			// trimmed to count.
			return new PhysicalPattern(pattern, Arrays.copyOf(slots, count), Arrays.copyOf(ids, count));
		}

		/**
		 * For each constant-bound slot this ensures the slot has a column and aliases any earlier
		 * operand into it, then emits a compatibility filter against the constant before binding
		 * the constant into the column; it stops with a reason on the first slot that is out of
		 * range.
		 */
		private boolean appendPhysicalBindings(PhysicalPattern physical, boolean assured) {
			for (int i = 0; i < physical.constantSlots.length; i++) {
				int slot = physical.constantSlots[i];
				if (slot < 0 || slot >= slotColumn.length) {
					reason = reasonPrefix + "constant-slot-range";
					return false;
				}
				LmdbNativeKernelIr.Operand previous = slotOperand(slot);
				int column = slotColumn[slot];
				if (column < 0)
					column = newColumn(slot);
				// The alias is skipped when the earlier operand already refers to this same
				// column.
				if (previous != null && (previous.kind != 2 || previous.index != column))
					currentDepthNodes()
							.add(new LmdbNativeKernelIr.BindAlias(previous, column));
				int constant = constantIndex(physical.constantIds[i]);
				currentDepthNodes().add(new LmdbNativeKernelIr.FilterEntryCompatible(
						LmdbNativeKernelIr.Operand.col(column), constant));
				currentDepthNodes().add(new LmdbNativeKernelIr.BindAlias(
						LmdbNativeKernelIr.Operand.constant(constant), column));
				if (assured)
					assuredMask |= 1L << slot;
			}
			return true;
		}

		/**
		 * Unlike appendPhysicalBindings, this writes into the caller's keyNodes and leaves the
		 * depth lists alone.
		 */
		private boolean appendWitnessBindings(PhysicalPattern physical, WitnessColumns witnessColumns,
				List<LmdbNativeKernelIr.Node> keyNodes) {
			for (int i = 0; i < physical.constantSlots.length; i++) {
				int slot = physical.constantSlots[i];
				if (slot < 0 || slot >= slotColumn.length) {
					reason = reasonPrefix + "constant-slot-range";
					return false;
				}
				// A slot bound on entry or already given a column correlates with outer rows, so
				// it must resolve to a witness operand; failing to resolve it declines the whole
				// lowering.
				boolean correlatedConstant = (entryMask >>> slot & 1L) != 0 || slotColumn[slot] >= 0;
				LmdbNativeKernelIr.Operand operand = witnessOperand(Term.slot(slot), witnessColumns);
				if (operand == null && correlatedConstant) {
					reason = reasonPrefix + "witness-constant-slot-nullable";
					return false;
				}
				// An uncorrelated slot with no operand gets a scratch column, recorded in
				// witnessColumns so later lookups find it.
				if (operand == null) {
					int column = scratchColumn();
					witnessColumns.put(slot, column);
					operand = LmdbNativeKernelIr.Operand.col(column);
				}
				int constant = constantIndex(physical.constantIds[i]);
				// Slots held in witnessColumns are filtered and bound like physical bindings; an
				// operand that resolved outside the map only gets an id comparison against the
				// constant.
				if (witnessColumns.containsKey(slot)) {
					keyNodes.add(new LmdbNativeKernelIr.FilterEntryCompatible(operand, constant));
					keyNodes.add(new LmdbNativeKernelIr.BindAlias(
							LmdbNativeKernelIr.Operand.constant(constant), operand.index));
				} else {
					keyNodes.add(new LmdbNativeKernelIr.FilterCompareId(false, operand,
							LmdbNativeKernelIr.Operand.constant(constant)));
				}
			}
			return true;
		}

		/** True when the operand is a column written by an optional arm, which may be unbound. */
		private boolean operandMaybeNull(LmdbNativeKernelIr.Operand operand) {
			return operand.kind == 2 && (optionalColMask >>> operand.index & 1L) == 1L;
		}

		/**
		 * Lowers one optional join arm: a plain constant-predicate pattern with one bound endpoint and one fresh
		 * endpoint becomes a left probe; everything else becomes a left group.
		 */
		boolean lowerOptionalArm(SlotPlan arm) {
			// Cached scalar columns are dropped, so the arm cannot reuse a scalar value computed
			// before it.
			reusableScalars.clear();
			if (!preferScans && arm instanceof PatternPlan) {
				PhysicalPattern physical = physicalPattern((PatternPlan) arm);
				PatternPlan pattern = physical.pattern;
				if (prefersPatternScan(pattern))
					return lowerOptionalGroup(arm);
				// Patterns with constant-bound slots need the filter-and-bind sequence, which only
				// the group path emits.
				if (physical.constantSlots.length > 0)
					return lowerOptionalGroup(arm);
				// Endpoint probes only handle a plain constant-predicate pattern.
				if (pattern.range != null || pattern.hasRepeatedSlot() || pattern.namedContextScope
						|| !pattern.p.isConstant() || pattern.p.hasSlot() || pattern.c.hasSlot()
						|| pattern.c.isConstant() || pattern.contexts.isFixed() || pattern.statementOrder != null)
					return lowerOptionalGroup(arm);
				LmdbNativeKernelIr.Operand subjectOperand = operandOf(pattern.s);
				LmdbNativeKernelIr.Operand objectOperand = operandOf(pattern.o);
				// A probe key taken from a column an earlier optional arm wrote might be unbound,
				// so such patterns fall back to a group.
				if ((subjectOperand != null && operandMaybeNull(subjectOperand))
						|| (objectOperand != null && operandMaybeNull(objectOperand)))
					return lowerOptionalGroup(arm);

				// Probe from a bound subject to a fresh object column, or the reverse.
				if (subjectOperand != null && objectOperand == null
						&& pattern.o.hasSlot() && slotFresh(pattern.o.slot)) {
					// The probe gets its own depth, and its output column is marked optional
					// because a left probe can leave it unbound; the adjacency flag is true for
					// the subject-to-object direction and false for the reverse.
					openDepth();
					int edge = adjacency(pattern.p.constant, true, false);
					int outColumn = newColumn(pattern.o.slot);
					optionalColMask |= 1L << outColumn;
					currentDepthNodes().add(new LmdbNativeKernelIr.LeftProbe(edge, subjectOperand, outColumn));
					return appendPhysicalBindings(physical, false);
				}
				if (objectOperand != null && subjectOperand == null
						&& pattern.s.hasSlot() && slotFresh(pattern.s.slot)) {
					openDepth();
					int edge = adjacency(pattern.p.constant, false, false);
					int outColumn = newColumn(pattern.s.slot);
					optionalColMask |= 1L << outColumn;
					currentDepthNodes().add(new LmdbNativeKernelIr.LeftProbe(edge, objectOperand, outColumn));
					return appendPhysicalBindings(physical, false);
				}
				return lowerOptionalGroup(arm);
			}
			return lowerOptionalGroup(arm);
		}

		/**
		 * Opens a home depth, lowers the arm at a deeper depth with the filter floor pinned there,
		 * then harvests the arm's depths into one left group at the home depth; on failure the
		 * partial depths are harvested and thrown away.
		 */
		private boolean lowerOptionalGroup(SlotPlan arm) {
			// Entry bindings the arm writes are first copied into columns at the home depth.
			openDepth();
			int homeDepth = nodesPerDepth.size() - 1;
			long armEntryBindings = arm.producedMask()
					& entryMask & ~hiddenSlotMask;
			// Visits set bits from lowest to highest by clearing the lowest bit each round; for
			// example, 0b1010 visits slot 1 and then slot 3.
			while (armEntryBindings != 0) {
				int slot = Long.numberOfTrailingZeros(armEntryBindings);
				armEntryBindings &= armEntryBindings - 1;
				if (slotColumn[slot] >= 0)
					continue;
				LmdbNativeKernelIr.Operand entryValue = slotOperand(slot);
				if (entryValue != null) {
					int column = newColumn(slot);
					nodesPerDepth.get(homeDepth)
							.add(new LmdbNativeKernelIr.BindAlias(entryValue, column));
				}
			}
			// This snapshot is taken after the entry copies, so those columns count as live before
			// the group and get restored rather than reset.
			int[] saveColumns = slotColumn.clone();
			long saveAssured = assuredMask;
			openDepth();
			int armDepth = nodesPerDepth.size() - 1;
			int saveFilterDepthFloor = filterDepthFloor;
			filterDepthFloor = armDepth;
			List<MaskedFilter> armFilters = new ArrayList<>(0);
			boolean armLowered;
			try {
				armLowered = lowerJoinOperand(arm, armFilters, row, false)
						&& lowerBranchFilters(armFilters, armDepth);
			} finally {
				filterDepthFloor = saveFilterDepthFloor;
			}
			if (!armLowered) {
				harvestDepths(armDepth);
				return false;
			}
			List<LmdbNativeKernelIr.Node> nodes = harvestDepths(armDepth);
			if (nodes.isEmpty()) {
				reason = reasonPrefix + "optional-arm-empty";
				return false;
			}
			// Columns first assigned inside the arm are marked optional and moved to the home
			// depth, where the left group that writes them lives.
			for (int slot = 0; slot < slotColumn.length; slot++) {
				if (saveColumns[slot] < 0 && slotColumn[slot] >= 0) {
					optionalColMask |= 1L << slotColumn[slot];
					slotColumnDepth[slot] = homeDepth;
				}
			}
			assuredMask = saveAssured;
			BitSet entryLive = new BitSet();
			for (int column : saveColumns)
				if (column >= 0)
					entryLive.set(column);
			nodesPerDepth.get(homeDepth).add(leftGroupWithFrame(nodes, entryLive));
			return true;
		}

		/**
		 * Lowers a left join whose lexical problem slots must see entry values in both branches:
		 * those slots are hidden and pinned to entry columns, the left and right sides are lowered
		 * in separate branches, and the slots are then pointed back at their entry columns.
		 */
		private boolean lowerLexicalFrameLeftJoin(LeftJoinPlan leftJoin, List<MaskedFilter> filters,
				RowState row) {
			int[] boundary = leftJoin.lexicalProblemSlots;
			int[] slots = new int[boundary.length];
			int[] entryColumns = new int[boundary.length];
			int active = 0;
			for (int slot : boundary) {
				LmdbNativeKernelIr.Operand operand = slotOperand(slot);
				// Boundary slots with no operand take no part in the frame; if none remain, the
				// join is lowered as its left side followed by an ordinary optional arm.
				if (operand == null)
					continue;
				int entryColumn;
				if (operand.kind == 2)
					entryColumn = operand.index;
				else {
					entryColumn = newColumn(slot);
					entryDepthFilters.add(new LmdbNativeKernelIr.BindAlias(operand, entryColumn));
				}
				slots[active] = slot;
				entryColumns[active] = entryColumn;
				active++;
			}
			if (active == 0) {
				return lowerJoinOperand(leftJoin.left, filters, row, false)
						&& lowerOptionalArm(leftJoin.right);
			}
			slots = Arrays.copyOf(slots, active);
			entryColumns = Arrays.copyOf(entryColumns, active);

			int startDepth = nodesPerDepth.size();
			int[] saveColumns = slotColumn.clone();
			int[] saveDepths = slotColumnDepth.clone();
			long saveAssured = assuredMask;
			// All of this state is rolled back in the finally block when lowering fails; the
			// hidden mask and the pins are restored even when it succeeds.
			long saveHidden = hiddenSlotMask;
			Map<Integer, Integer> savePins = new HashMap<>(pinnedColumns);
			boolean succeeded = false;
			try {
				openDepth();
				int leftDepth = nodesPerDepth.size() - 1;
				for (int i = 0; i < active; i++) {
					int slot = slots[i];
					hiddenSlotMask |= 1L << slot;
					pinnedColumns.put(slot, entryColumns[i]);
					slotColumn[slot] = -1;
					slotColumnDepth[slot] = -1;
				}
				openDepth();
				int leftBranch = nodesPerDepth.size() - 1;
				int saveFilterFloor = filterDepthFloor;
				filterDepthFloor = leftBranch;
				List<MaskedFilter> leftFilters = new ArrayList<>(0);
				boolean leftOk;
				try {
					leftOk = lowerJoinOperand(leftJoin.left, leftFilters, row, false)
							&& lowerBranchFilters(leftFilters, leftBranch);
				} finally {
					filterDepthFloor = saveFilterFloor;
				}
				if (!leftOk)
					return false;
				List<LmdbNativeKernelIr.Node> left = harvestDepths(leftBranch);
				if (left.isEmpty()) {
					reason = reasonPrefix + "lexical-left-empty";
					return false;
				}
				long leftAssured = assuredMask;
				int[] leftColumns = slotColumn.clone();

				// The boundary slots are cleared again so the right side does not reuse column
				// assignments made by the left side.
				for (int slot : slots) {
					slotColumn[slot] = -1;
					slotColumnDepth[slot] = -1;
				}
				openDepth();
				int rightBranch = nodesPerDepth.size() - 1;
				saveFilterFloor = filterDepthFloor;
				filterDepthFloor = rightBranch;
				List<MaskedFilter> rightFilters = new ArrayList<>(0);
				boolean rightOk;
				try {
					rightOk = lowerJoinOperand(leftJoin.right, rightFilters, row, false)
							&& lowerBranchFilters(rightFilters, rightBranch);
				} finally {
					filterDepthFloor = saveFilterFloor;
				}
				if (!rightOk)
					return false;
				List<LmdbNativeKernelIr.Node> right = harvestDepths(rightBranch);
				if (right.isEmpty()) {
					reason = reasonPrefix + "lexical-right-empty";
					return false;
				}
				// Columns the right side adds beyond the left side's columns are optional and
				// belong to the frame's depth.
				for (int slot = 0; slot < slotColumn.length; slot++) {
					if (leftColumns[slot] < 0 && slotColumn[slot] >= 0) {
						optionalColMask |= 1L << slotColumn[slot];
						slotColumnDepth[slot] = leftDepth;
					}
				}
				for (int i = 0; i < active; i++) {
					int slot = slots[i];
					slotColumn[slot] = entryColumns[i];
					slotColumnDepth[slot] = saveDepths[slot];
				}
				// Because & binds before |, this is leftAssured | (saveAssured & mask(slots)).
				// Example: leftAssured 0b0110, saveAssured 0b0001 and slots [0,3] give 0b0110 |
				// 0b0001 = 0b0111.
				assuredMask = leftAssured | saveAssured & mask(slots);
				nodesPerDepth.get(leftDepth).add(new LmdbNativeKernelIr.LexicalFrameLeftJoin(
						left, right, entryColumns));
				succeeded = true;
				return true;
			} finally {
				hiddenSlotMask = saveHidden;
				pinnedColumns.clear();
				pinnedColumns.putAll(savePins);
				if (!succeeded) {
					harvestDepths(startDepth);
					System.arraycopy(saveColumns, 0, slotColumn, 0, slotColumn.length);
					System.arraycopy(saveDepths, 0, slotColumnDepth, 0, slotColumnDepth.length);
					assuredMask = saveAssured;
				}
			}
		}

		/**
		 * Sets one bit per listed slot.
		 */
		private static long mask(int[] slots) {
			long result = 0;
			for (int slot : slots)
				result |= 1L << slot;
			return result;
		}

		final List<LmdbNativeKernelBindings.AdjacencyRequest> adjacencies = new ArrayList<>();
		final List<LmdbNativeKernelBindings.NodePredicateRequest> nodePredicateRequests = new ArrayList<>();
		final List<LmdbNativeKernelBindings.DynamicRequest> dynamicRequests = new ArrayList<>();
		final List<LmdbNativeKernelBindings.WildcardRequest> wildcardRequests = new ArrayList<>();
		final List<LmdbNativeKernelBindings.FilterHook> filterHooks = new ArrayList<>();

		/** BIND hooks, indexed by the {@link LmdbNativeKernelIr.BindHook} nodes. */
		final List<LmdbNativeKernelBindings.BindHook> bindHooks = new ArrayList<>();
		private record ScalarReuseOperand(int kind, int index) {
		}

		/**
		 * Equality of the record components decides whether two scalar BINDs may share one hook
		 * column.
		 */
		private record ScalarReuseKey(NativeScalarPlan plan, List<ScalarReuseOperand> operands, boolean replaySafe,
				boolean setNullOnError) {
			ScalarReuseKey {
				// An unmodifiable copy, so later edits to the caller's list cannot change the
				// key's hash while it sits in reusableScalars.
				operands = List.copyOf(operands);
			}
		}

		/**
		 * Maps a scalar computation and its operands to the target it was written to; a later
		 * registration with the same key replaces the earlier target.
		 */
		final Map<ScalarReuseKey, Integer> reusableScalars = new HashMap<>();
			/**
			 * Parallel to columnOrderedDomains: rollback removes one entry from each list
			 * together, so both lists must always have the same length. Scratch columns hold a
			 * negative engine slot here.
			 */
			final List<Integer> columnEngineSlots = new ArrayList<>();

		/** Domain id per column for columns whose ids arrive in ascending order (-1 = unordered). */
		final List<Integer> columnOrderedDomains = new ArrayList<>();
			/**
			 * Filters that no native route accepted; lowerFilter appends here only after every
			 * other route has declined.
			 */
			final List<MaskedFilter> residualFilters = new ArrayList<>();
        /**
         * Residual filters executed by the kernel, indexed by {@code FilterResidual.spec}.
         */
        final List<MaskedFilter> kernelResiduals = new ArrayList<>();
		final List<LmdbNativeKernelBindings.ScanSite> scanSites = new ArrayList<>();

		/**
		 * Column per slot; a negative entry means the slot is unbound, which is how
		 * lowerUnionOperand detects slots an arm newly binds.
		 */
		final int[] slotColumn;

		private boolean lowerPatternAsScan(PatternPlan pattern) {
			if (!scanSourcesEnabled()) {
				return false;
			}
			if (pattern.contexts.isFixed() && !allowFixedContexts) {
				return false;
			}
			if (pattern.contexts.isEmpty()
					|| pattern.s.bindConstant || pattern.o.bindConstant
					|| pattern.p.bindConstant || pattern.c.bindConstant) {
				return false; // an empty context scope or a bind-constant term stays with the iterator
			}
			if (pattern.contexts.isFixed() && pattern.contexts.ids.length > 1
					&& pattern.statementOrder != null) {
				return false; // ordered scans over several fixed graphs are not merged
			}
			if (pattern.namedContextScope && !pattern.c.hasSlot() && !pattern.c.isConstant()) {
				return false; // the named-graph selector needs a context column to read
			}
			// Positions 0 to 3 are subject, predicate, object and context. terms holds a bound
			// operand and outCols holds an output column for each position, and claimedSlots
			// records which slot wrote s, p or o so that a later repeat of the same slot can be
			// found.
			LmdbNativeKernelIr.Operand[] terms = new LmdbNativeKernelIr.Operand[4];
			int[] outCols = { -1, -1, -1, -1 };
			int[] claimedSlots = { -1, -1, -1 };
			List<LmdbNativeKernelIr.Node> repeats = new ArrayList<>(0);
			// The && chain stops at the first term that is neither a usable operand nor a
			// variable, and the whole pattern is then declined.
			if (scanTerm(pattern.s, 0, terms, outCols, claimedSlots, repeats)
					&& scanTerm(pattern.p, 1, terms, outCols, claimedSlots, repeats)
					&& scanTerm(pattern.o, 2, terms, outCols, claimedSlots, repeats)) {
				LmdbNativeKernelIr.Operand contextOperand = null;
				// The context takes a constant first, then an operand for its slot, and only
				// otherwise a new output column.
				if (pattern.c.isConstant()) {
					contextOperand = LmdbNativeKernelIr.Operand.constant(constantIndex(pattern.c.constant));
				} else if (pattern.c.hasSlot()) {
					contextOperand = operandOf(pattern.c);
				}
				if (pattern.c.hasSlot()) {
					if (contextOperand != null) {
						terms[3] = contextOperand;
					} else {
						outCols[3] = newColumn(pattern.c.slot);
					}
				} else if (contextOperand != null) {
					terms[3] = contextOperand; // constant context: a fixed bound field, no column
				}
				// When every position is a bound field, a scratch column in the context position
				// gives the scan at least one output column.
				if (outCols[0] < 0 && outCols[1] < 0 && outCols[2] < 0 && outCols[3] < 0) {
					outCols[3] = scratchColumn();
				}
				// a scanned subject is always bound
				if (pattern.s.hasSlot()) {
					assuredMask |= 1L << pattern.s.slot;
				}
				// A fixed scope is expanded into one scan per graph id; this can still decline
				// when a constant context lies outside the scope.
				if (pattern.contexts.isFixed()) {
					if (!lowerFixedContextScans(pattern, terms, outCols, contextOperand)) {
						return false;
					}
				} else {
					currentDepthNodes().add(new LmdbNativeKernelIr.ScanQuad(
							scan(pattern.statementOrder, pattern.range, false), terms, outCols));
				}
				// Repeat-equality filters go after the scan because they compare columns that the
				// scan writes.
				currentDepthNodes().addAll(repeats);
				if (pattern.namedContextScope) {
					// GRAPH g { ... } excludes the default graph (context id 0)
					LmdbNativeKernelIr.Operand projectedContext = contextOperand != null
							? contextOperand
							: LmdbNativeKernelIr.Operand.col(outCols[3]);
					// A true first argument makes the comparison not-equal (lowerIdFilter passes
					// op == NE in this position), so only rows whose context differs from id 0 are
					// kept.
					currentDepthNodes().add(new LmdbNativeKernelIr.FilterCompareId(true,
							projectedContext, LmdbNativeKernelIr.Operand.constant(constantIndex(0L))));
				}
				return true;
			}
			return false;
		}

		/**
		 * Expands a fixed context scope into one context-bound scan per graph id; several graph ids are
		 * combined under a union.
		 */
		private boolean lowerFixedContextScans(PatternPlan pattern, LmdbNativeKernelIr.Operand[] terms,
				int[] outCols,
				LmdbNativeKernelIr.Operand contextOperand) {
			long[] contextIds;
			if (pattern.c.isConstant()) {
				// a constant context must be one of the scope ids
				if (!pattern.contexts.contains(pattern.c.constant)) {
					return false;
				}
				// A constant context narrows the expansion to that single graph id.
				contextIds = new long[] { pattern.c.constant };
			} else {
				contextIds = pattern.contexts.ids;
			}
			// With a single id no union is built and the one arm is appended inline; for example
			// ids {3, 7} give two arms, each a ScanQuad with its own context constant, wrapped in
			// a Union.
			List<List<LmdbNativeKernelIr.Node>> branches =
					contextIds.length > 1 ? new ArrayList<>(contextIds.length) : null;
			for (long contextId : contextIds) {
				LmdbNativeKernelIr.Operand fixedContext =
						LmdbNativeKernelIr.Operand.constant(constantIndex(contextId));
				// Each arm gets its own copy of terms so that setting the context does not affect
				// other arms, while all arms share outCols and so write the same columns.
				LmdbNativeKernelIr.Operand[] armTerms = terms.clone();
				armTerms[3] = fixedContext;
				List<LmdbNativeKernelIr.Node> arm = new ArrayList<>(2);
				// A context variable that is already bound gets an equality check against this
				// arm's graph id before the scan.
				if (pattern.c.hasSlot() && contextOperand != null) {
					// a bound context must match this arm's graph id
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
				currentDepthNodes().add(new LmdbNativeKernelIr.Union(branches));
			}
			return true;
		}

		private boolean rangeScanCompatible(PatternPlan pattern) {
			// Delegates to the static check, passing slotFresh as the per-slot test.
			return LmdbNativeKernelLowering.rangeScanCompatible(pattern, this::slotFresh);
		}

		/** Decline reason describing the pattern's key range. */
		private String rangeDeclineReason(PatternPlan pattern) {
			// Null low or high keys are reported as open; for example the string has the form
			// pattern-range[index=...,plannedIndex=...,low=open,high=bounded,firstVarying=...].
			return reasonPrefix + "pattern-range[index=" + pattern.range.indexFieldSeq()
					+ ",plannedIndex=" + pattern.indexName
					+ ",low=" + (pattern.range.lowKey() == null ? "open" : "bounded")
					+ ",high=" + (pattern.range.highKeyExclusive() == null ? "open" : "bounded")
					+ ",firstVarying=" + pattern.range.firstVaryingField() + "]";
		}

		private boolean scanTerm(Term term, int position, LmdbNativeKernelIr.Operand[] terms, int[] outCols,
				int[] claimedSlots, List<LmdbNativeKernelIr.Node> repeats) {
			// Checks run in order: repeat of an earlier variable, then bound operand, then new
			// column.
			if (term.hasSlot()) {
				// Only earlier positions are compared, so the first occurrence owns the real
				// column. For ?x p ?x the subject gets a new column, and the object then finds
				// claimedSlots[0] equal to its slot and gets a scratch column plus an equality
				// filter between the two columns.
				for (int earlier = 0; earlier < position; earlier++) {
					if (claimedSlots[earlier] == term.slot) {
						int repeatColumn = scratchColumn(); // a repeated variable: equality constraint
						outCols[position] = repeatColumn;
						claimedSlots[position] = term.slot;
						repeats.add(new LmdbNativeKernelIr.FilterCompareId(false,
								LmdbNativeKernelIr.Operand.col(outCols[earlier]),
								LmdbNativeKernelIr.Operand.col(repeatColumn)));
						return true;
					}
				}
			}
			// A non-null operand makes this position a bound field of the scan and produces no
			// output column.
			LmdbNativeKernelIr.Operand operand = operandOf(term);
			if (operand != null) {
				terms[position] = operand;
				return true;
			}
			// A term with no operand and no slot cannot be scanned, so the whole pattern is
			// declined.
			if (!term.hasSlot()) {
				return false;
			}
			outCols[position] = newColumn(term.slot); // an unbound variable gets a new column
			claimedSlots[position] = term.slot;
			return true;
		}

		boolean lowerMultiValuePattern(MultiValuePatternPlan plan) {
			// Without a fallback pattern there is nothing to join against the driven slot.
			if (plan.fallback == null) {
				reason = reasonPrefix + "multi-value-no-fallback";
				return false;
			}
			int slot = plan.constrainedSlot;
			// The slot is driven only when it is valid, not bound at entry and has no column yet.
			// For example constants {a, b, c} give an exact domain of arity 3, and the fallback
			// pattern is then lowered with the slot bound.
			if (slot >= 0 && (entryMask >>> slot & 1L) != 1L && slotColumn[slot] < 0) {
				// drive the slot with the constants: exact domain, arity = constants.length
				openDepth();
				keyDomains.add(new LmdbNativeKernelBindings.DomainRequest(plan.constants.clone()));
				int domain = keyDomains.size() - 1;
				int column = newColumn(slot);
				currentDepthNodes().add(new LmdbNativeKernelIr.EnumerateDomain(domain, column, true,
						"ExactDomainDrive(slot=" + slot + ",arity=" + plan.constants.length + ")"));
				return lowerPatternInline(plan.fallback);
			}
			reason = reasonPrefix + "multi-value-slot-bound";
			return false;
		}

		boolean lowerValues(ValuesPlan plan) {
			// The fast path needs every row to bind all slots, exactly one produced slot, and that
			// slot neither bound at entry nor already in an available column. For example VALUES
			// ?x { a b c } becomes the domain [a, b, c] enumerated into a new column.
			if (plan.bindsAllSlotsEveryRow && Long.bitCount(plan.producedMask()) == 1
					&& (plan.producedMask() & (entryMask | availableColumnMask())) == 0L) {
				// The single set bit of the produced mask is the slot index.
				int slot = Long.numberOfTrailingZeros(plan.producedMask());
				long[] domain = new long[plan.rows.length];
				for (int i = 0; i < plan.rows.length; i++) {
					ValuesRow valuesRow = plan.rows[i];
					// -1 marks that no binding for the slot was found in this row.
					long id = -1L;
					for (int j = 0; j < valuesRow.slots.length; j++) {
						if (valuesRow.slots[j] == slot) {
							id = valuesRow.values[j];
							break;
						}
					}
					if (id == -1L) {
						reason = reasonPrefix + "values-missing-binding";
						return false; // a row that does not bind the slot has no constant to drive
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
			// Multi-slot VALUES blocks, and blocks whose rows may leave a slot unbound, go through
			// the general operator lowering.
			return lowerNativeOperator(plan);
		}

		void lowerFilter(MaskedFilter masked) {
			reusableScalars.clear();
			// The filter form returned here is what the instanceof checks in lowerIdFilter test.
			NativeBooleanFilter filter = inspectFilter(masked.filter);
			if (lowerIdFilter(filter)) {
				return;
			}
			// Exists-family filters try the witness route before the hook route, but only when
			// rows can exist natively and the decline prefix is empty.
			if (rowExistsEnabled() && reasonPrefix.isEmpty() && existsFamily(filter)
					&& lowerWitnessWithRollback(masked.filter)) {
				if (masked.mask >= 0L) {
					PLACEABLE_WITNESS_LOWERINGS.incrementAndGet();
				}
				return;
			}
			if (lowerHookFilter(masked)) {
				return;
			}
			// Reached only after the hook route declines; lowerRowWitness handles only negative
			// masks, which lowerHookFilter always rejects.
			if (lowerRowWitness(masked)) {
				return;
			}
			residualFilters.add(masked);
		}

		private boolean lowerRowWitness(MaskedFilter masked) {
			if (!rowExistsEnabled() || masked.mask >= 0L || !reasonPrefix.isEmpty()) {
				return false;
			}
			return lowerWitnessWithRollback(masked.filter);
		}

		private boolean lowerWitnessWithRollback(NativeBooleanFilter filter) {
			// A success here is counted once in ROW_EXISTS_LOWERINGS, whichever caller made the
			// attempt.
			if (lowerWitnessWithRollback(() -> lowerWitness(filter, false))) {
				ROW_EXISTS_LOWERINGS.incrementAndGet();
				return true;
			}
			return false;
		}

		private boolean lowerWitnessWithRollback(BooleanSupplier attempt) {
			// Records the size of every append-only list, plus the optional mask and the reason,
			// so that a failed attempt can be undone by truncation.
			int adjacencyMark = adjacencies.size();
			int constantMark = constants.size();
			int entryMark = entrySlotIds.size();
			int keyDomainMark = keyDomains.size();
			int filterHookMark = filterHooks.size();
			int scanMark = scanSites.size();
			int residualMark = kernelResiduals.size();
			int columnMark = columnEngineSlots.size();
			long optionalMaskBefore = optionalColMask;
			int entryFilterMark = entryDepthFilters.size();
			// Marks are taken only for depths that already exist when the attempt starts.
			int[] depthFilterMarks = new int[filtersPerDepth.size()];
			for (int depth = 0; depth < filtersPerDepth.size(); depth++) {
				depthFilterMarks[depth] = filtersPerDepth.get(depth).size();
			}
			String reasonBefore = reason;
			boolean lowered = attempt.getAsBoolean();
			// columns added by the attempt are scratch columns without an engine slot
			assert columnEngineSlots.subList(columnMark, columnEngineSlots.size()).stream()
					.allMatch(slot -> slot < 0);
			// On success everything the attempt appended is kept.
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
			// Engine slots and ordered domains are removed in step, which keeps the two parallel
			// lists the same length.
			while (columnEngineSlots.size() > columnMark) {
				columnEngineSlots.remove(columnEngineSlots.size() - 1);
				columnOrderedDomains.remove(columnOrderedDomains.size() - 1);
			}
			optionalColMask = optionalMaskBefore;
			// Restoring the reason keeps a failed attempt's decline message from reaching the
			// routes tried after it.
			reason = reasonBefore;
			return false;
		}

		private boolean lowerIdFilter(NativeBooleanFilter filter) {
			if (filter instanceof OrderedSlotCompareFilter compare) {
				if (compare.op != Compare.CompareOp.EQ && compare.op != Compare.CompareOp.NE) {
					return false; // relational ops go through the cached hook path
				}
				// two id-equal UNBOUND operands are NOT equal in SPARQL (Unbound = Unbound -> error ->
				// false), so an id compare is sound only with a guaranteed-bound side. Neither side is
				// guaranteed -> bail to the hook rather than risk a SPARQL-invalid row.
				boolean sound = (assuredMask >>> compare.leftSlot & 1L) == 1L
						|| (assuredMask >>> compare.rightSlot & 1L) == 1L;
				// A null operand means the slot cannot be read natively here, so the comparison
				// falls to the hook.
				LmdbNativeKernelIr.Operand left = expressionOperand(compare.leftSlot);
				LmdbNativeKernelIr.Operand right = expressionOperand(compare.rightSlot);
				if (sound && left != null && right != null
						&& !operandMaybeNull(left) && !operandMaybeNull(right)) {
					// The node goes at the deeper of the two operand depths; for example depths 0
					// and 2 place it at depth 2, unless the floor is higher.
					placeFilter(
							new LmdbNativeKernelIr.FilterCompareId(compare.op == Compare.CompareOp.NE, left, right),
							Math.max(operandDepth(left), operandDepth(right)));
					return true;
				}
				return false;
			}
			if (filter instanceof CachedCompareFilter compare) {
				if (compare.op != Compare.CompareOp.EQ && compare.op != Compare.CompareOp.NE) {
					return false; // relational ops go through the cached hook path, never the IR
				}
				// an id compare is sound only for a guaranteed-bound slot side or a safe resource-id
				// constant; otherwise bail to the hook scalar, which handles SPARQL unbound semantics.
				boolean sound = (assuredMask >>> compare.slot & 1L) == 1L
						|| LmdbNativeAggregateCompiler.safeResourceId(compare.constant);
				LmdbNativeKernelIr.Operand slotSide = expressionOperand(compare.slot);
				if (sound && slotSide != null && !operandMaybeNull(slotSide)) {
					LmdbNativeKernelIr.Operand constSide =
							LmdbNativeKernelIr.Operand.constant(constantIndex(compare.constant));
					placeFilter(new LmdbNativeKernelIr.FilterCompareId(
							compare.op == Compare.CompareOp.NE, slotSide, constSide), operandDepth(slotSide));
					return true;
				}
				return false; // unbound / unsafe constant: the hook scalar keeps SPARQL semantics
			}
			if (filter instanceof ValueSetFilter membership) {
				// Every accepted id must be a safe resource id; one unsafe id declines the whole
				// membership test.
				LmdbNativeKernelIr.Operand slotSide = expressionOperand(membership.slot);
				if (slotSide != null && !operandMaybeNull(slotSide)) {
					int[] indices = new int[membership.accepted.length];
					for (int i = 0; i < membership.accepted.length; i++) {
						if (!LmdbNativeAggregateCompiler.safeResourceId(membership.accepted[i])) {
							return false; // not a safe resource id: leave it to the hook
						}
						indices[i] = constantIndex(membership.accepted[i]);
					}
					// The accepted id set also serves as a key domain for the filtered column.
					keyDomains.add(
							new LmdbNativeKernelBindings.DomainRequest(
									membership.accepted.clone()));
					// The new key domain's index is passed to the node together with the constant
					// indices.
					int sipDomain = keyDomains.size() - 1;
					placeFilter(new LmdbNativeKernelIr.FilterInConstants(
							slotSide, indices, sipDomain, "ValueSetFilter(slot=" + membership.slot + ")"),
							operandDepth(slotSide));
					return true;
				}
				return false; // unbound rows are error -> false membership: the hook keeps SPARQL semantics
			}
			return false;
		}

		/**
		 * Lowers a filter over at most three slots into a hook node; date and ordered-integer comparisons
		 * against a constant get specialized nodes.
		 */
		private boolean lowerHookFilter(MaskedFilter masked) {
			long mask = masked.mask;
			// A negative mask, or one covering more than three slots, is left to the routes tried
			// after this one.
			if (mask < 0L || Long.bitCount(mask) > 3) {
				return false;
			}
			int bits = Long.bitCount(mask);
			int[] argSlots = new int[bits];
			LmdbNativeKernelIr.Operand[] args = new LmdbNativeKernelIr.Operand[bits];
			int filterDepth = -1;
			int out = 0;
			// Bits are scanned from 0 upward, so argSlots is in ascending order; for example mask
			// 0b1010 gives argSlots [1, 3].
			for (int slot = 0; slot < 64; slot++) {
				if (((mask >>> slot) & 1L) != 0L) {
					LmdbNativeKernelIr.Operand operand = expressionOperand(slot);
					if (operand == null) {
						return false;
					}
					argSlots[out] = slot;
					args[out] = operand;
					filterDepth = Math.max(filterDepth, operandDepth(operand));
					out++;
				}
			}
			NativeBooleanFilter delegate = inspectFilter(masked.filter);
			// The hook is registered before the node type is chosen, and every node variant refers
			// to it by this index.
			filterHooks.add(new LmdbNativeKernelBindings.FilterHook(masked, argSlots));
			int filterId = filterHooks.size() - 1;
			// A one-slot comparison against a constant whose id type is 21 becomes a
			// FilterDateCompare.
			if (bits == 1 && delegate instanceof CachedCompareFilter compare
					&& compare.slot == argSlots[0] && ValueIds.getIdType(compare.constant) == 21) {
				placeFilter(new LmdbNativeKernelIr.FilterDateCompare(filterId, args[0], constantIndex(compare.constant),
						LmdbNativeKernelLowering.irCompareOp(compare.op), compare.constantOnLeft, compare.checkBound),
						filterDepth);
				return true;
			}
			// Needs a checked bound, an ordered-integer constant and fragments enabled.
			if (bits == 1 && delegate instanceof CachedCompareFilter c
					&& c.slot == argSlots[0] && c.checkBound && ValueIds.isOrderedInteger(c.constant)
					&& LmdbNativeKernelHooks.fragmentsEnabled()) {
				// ordered integer ids compare like their values: run it as a fragment compare
				placeFilter(new LmdbNativeKernelIr.FilterFragmentCompare(filterId, args[0],
						constantIndex(c.constant), irCompareOp(c.op), c.constantOnLeft), filterDepth);
				return true;
			}
			// Any other filter becomes a generic hook node, carrying its reusability flag and page
			// proof.
			placeFilter(new LmdbNativeKernelIr.FilterValue(filterId, args,
					filterReusable(delegate), delegate.pageProof(argSlots)), filterDepth);
			return true;
		}

		/**
		 * True when a hook filter's result may be reused: its reads are declared, replay-safe and forkable to
		 * parallel workers.
		 */
		private boolean filterReusable(NativeBooleanFilter filter) {
			NativePredicateCapabilities proof = filter.capabilities();
			// Correlation reads must fall within the batch read mask; for example batch reads
			// 0b0110 with correlation reads 0b0100 pass, and 0b1000 fails.
			if (filter.batchReadMask() < 0 || proof.correlationReads() < 0 || !proof.replaySafe()
					|| (proof.correlationReads() & ~filter.batchReadMask()) != 0
					|| !filter.parallelWorkerForkable()) {
				return false;
			}
			// a query-scoped filter also needs a live generic execution context
			SyntheticValueSource scope = row.evaluationScope();
			// Parsed as !requiresQueryScope || (scope and its contexts all non-null), so a filter
			// that is not query-scoped needs no scope at all.
			return !proof.requiresQueryScope() || scope != null
					&& scope.executionContext() != null
					&& scope.executionContext().genericContextOrNull() != null;
		}

		/**
		 * Places a filter node at the deeper of its operands' depth and the placement floor, recording where it
		 * was created.
		 */
		private void placeFilter(LmdbNativeKernelIr.Node filterNode, int filterDepth) {
			// The floor can only push a filter deeper; for example operand depth 1 with floor 3
			// places it at depth 3.
			int placementDepth = Math.max(filterDepth, filterDepthFloor);
			int originalStage = depth();
			// Before any depth is open the stage is -1 and the position is recorded as 0.
			int originalPosition = originalStage < 0 ? 0 : currentDepthNodes().size();
			filterNode.filterPlacement(originalStage, placementDepth, originalPosition,
					barrierCountBefore(originalStage, originalPosition));
			// A non-negative placement depth must already have an entry in filtersPerDepth.
			if (placementDepth < 0) {
				entryDepthFilters.add(filterNode);
			} else {
				filtersPerDepth.get(placementDepth).add(filterNode);
			}
		}

		private void rememberReusableScalar(CopyBinding copy, NativeScalarPlan plan,
				LmdbNativeKernelIr.Operand[] args, int target) {
			// A null key means the scalar cannot be reused, so nothing is remembered.
			ScalarReuseKey key = scalarReuseKey(copy, plan, args);
			if (key != null) {
				reusableScalars.put(key, target);
			}
		}

		private ScalarReuseKey scalarReuseKey(CopyBinding copy, NativeScalarPlan plan,
				LmdbNativeKernelIr.Operand[] args) {
			// Declines reuse when the plan says its result depends on the current solution, when
			// the copy is not safe to replay in encounter order, or when there are no arguments.
			if (plan == null || !scalarCanReuseAcrossSolutions(plan) || !copy.encounterOrderReplaySafe
					|| args == null) {
				return null;
			}
			List<ScalarReuseOperand> operands = new ArrayList<>(args.length);
			for (LmdbNativeKernelIr.Operand arg : args) {
				// An operand of kind 0 or a null operand makes the whole key unusable, so the
				// method returns null rather than a partial key.
				if (arg == null || arg.kind == 0) {
					return null;
				}
				operands.add(new ScalarReuseOperand(arg.kind, arg.index));
			}
			// replaySafe is always true here, because a false value already returned null above.
			return new ScalarReuseKey(plan, operands, copy.encounterOrderReplaySafe, copy.setNullOnError);
		}

		private static boolean scalarCanReuseAcrossSolutions(NativeScalarPlan plan) {
			// The plan is asked about reuse under its own scoped evaluation.
			return plan.canReuseAcrossSolutions(plan.scopedEvaluation());
		}

		boolean lowerPattern(PatternPlan pattern) {
			// Opens a fresh depth for this pattern; lowerPatternInline itself never opens one.
			openDepth();
			return lowerPatternInline(pattern);
		}

		private boolean lowerPath(PathPlan path) {
			// Only one-step paths with no named-context scope and no context slot or constant are
			// supported.
			if (path.steps.length != 1 || path.namedContextScope || path.ctx.hasSlot() || path.ctx.isConstant()) {
				reason = reasonPrefix + "path-guards";
				return false;
			}
			if (path.contexts.isEmpty()) {
				reason = reasonPrefix + "path-empty-contexts";
				return false;
			}
			PathStep step = path.steps[0];
			// A predicate that prefers a scan is declined here without recording a reason.
			if (prefersPredicateScan(step.predicate)) {
				return false;
			}
			// Only the subject-to-object orientation, positions 0 and 2, is handled.
			if (step.subjPos != 0 || step.objPos != 2) {
				reason = reasonPrefix + "path-orientation";
				return false;
			}
			// A zero-length path also matches each start node with itself, so it needs 0 hops;
			// otherwise at least 1.
			int minHops = path.zeroLength ? 0 : 1;
			LmdbNativeKernelIr.Operand subject = pathEndpoint(path.subjSlot, path.subjConst);
			LmdbNativeKernelIr.Operand object = pathEndpoint(path.objSlot, path.objConst);
			LmdbNativeKernelIr.Operand[] contexts = pathContexts(path);
			// Endpoints that may evaluate to null cannot seed an expansion.
			if ((subject != null && operandMaybeNull(subject)) || (object != null && operandMaybeNull(object))) {
				reason = reasonPrefix + "path-endpoint-maybe-null";
				return false;
			}
			int adj;
			// Forward shape: a known subject expands along outgoing adjacency into the fresh
			// object column.
			if (subject != null && object == null && path.objSlot >= 0 && slotFresh(path.objSlot)) {
				openDepth();
				adj = adjacency(step.predicate, true, false);
				currentDepthNodes()
						.add(new LmdbNativeKernelIr.PathExpand(adj, subject, newColumn(path.objSlot), minHops,
								contexts));
				// Keeps the subject slot bound when its value came from a constant rather than an
				// existing column.
				preservePathSourceBinding(path.subjSlot, subject);
				return true;
			}
			// Backward shape: a known object expands along incoming adjacency into the fresh
			// subject column.
			if (object != null && subject == null && path.subjSlot >= 0 && slotFresh(path.subjSlot)) {
				openDepth();
				adj = adjacency(step.predicate, false, false);
				currentDepthNodes()
						.add(new LmdbNativeKernelIr.PathExpand(adj, object, newColumn(path.subjSlot), minHops,
								contexts));
				preservePathSourceBinding(path.objSlot, object);
				return true;
			}
			// Both ends fresh and distinct; the same slot at both ends falls through to
			// path-shape.
			if (subject == null && object == null && path.subjSlot >= 0 && path.objSlot >= 0
					&& path.subjSlot != path.objSlot && slotFresh(path.subjSlot) && slotFresh(path.objSlot)) {
				// A zero-hop walk from every node cannot be combined with a fixed context list.
				if (minHops == 0 && contexts.length > 0) {
					reason = reasonPrefix + "path-zero-free-fixed-contexts";
					return false;
				}
				if (minHops == 0 && !scanSourcesEnabled()) {
					reason = reasonPrefix + "path-shape";
					return false;
				}
				openDepth();
				// The third argument is true only for the one-hop case.
				adj = adjacency(step.predicate, true, minHops == 1);
				int startColumn = newColumn(path.subjSlot);
				// With 0 hops every term can match itself, so all terms from scan(null, null) are
				// starts; with 1 hop a term with no edges yields nothing, so adjacency keys are
				// enough.
				if (minHops == 0) {
					currentDepthNodes().add(new LmdbNativeKernelIr.EnumerateTerms(scan(null, null), startColumn));
				} else {
					currentDepthNodes().add(new LmdbNativeKernelIr.EnumerateAdjKeys(adj, startColumn, -1));
				}
				currentDepthNodes().add(new LmdbNativeKernelIr.PathExpand(adj,
						LmdbNativeKernelIr.Operand.col(startColumn), newColumn(path.objSlot), minHops, contexts));
				return true;
			}
			reason = reasonPrefix + "path-shape";
			return false;
		}

		private void preservePathSourceBinding(int slot, LmdbNativeKernelIr.Operand source) {
			// Adds the alias only when the slot exists, the source is known and the slot has no
			// column yet.
			if (slot >= 0 && source != null && slotColumn[slot] < 0) {
				currentDepthNodes().add(new LmdbNativeKernelIr.BindAlias(source, newColumn(slot)));
			}
		}

		private LmdbNativeKernelIr.Operand[] pathContexts(PathPlan path) {
			// Non-fixed contexts yield an empty array; PathExpand then receives no context
			// operands.
			if (!path.contexts.isFixed()) {
				return new LmdbNativeKernelIr.Operand[0];
			}
			LmdbNativeKernelIr.Operand[] contexts = new LmdbNativeKernelIr.Operand[path.contexts.ids.length];
			for (int i = 0; i < contexts.length; i++) {
				// Each fixed context id becomes a constant operand through its constant index.
				contexts[i] = LmdbNativeKernelIr.Operand.constant(constantIndex(path.contexts.ids[i]));
			}
			return contexts;
		}

		private LmdbNativeKernelIr.Operand pathEndpoint(int slot, long constant) {
			// -1 marks an endpoint without a constant.
			if (constant != -1L) {
				// A constant wins over a slot for the same endpoint.
				return LmdbNativeKernelIr.Operand.constant(constantIndex(constant));
			}
			// A missing slot gives null, as does a slot for which slotOperand yields nothing, so
			// the caller treats that end as unknown.
			return slot >= 0 ? slotOperand(slot) : null;
		}

		private boolean lowerPatternInline(PatternPlan pattern) {
			var physical = physicalPattern(pattern);
			PatternPlan physicalPattern = physical.pattern();
			// Patterns with nullable inputs go to the generic native operator using the original
			// pattern, not its physical form.
			if (hasNullableInputs(pattern)) {
				return lowerNativeOperator(pattern);
			}
			// A range pattern lowers only as a compatible scan; otherwise its specific decline
			// reason is recorded.
			if (physicalPattern.range != null) {
				if (rangeScanCompatible(physicalPattern) && lowerPatternAsScan(physicalPattern)) {
					return appendPhysicalBindings(physical, true);
				}
				reason = rangeDeclineReason(physicalPattern);
				return false;
			}
			// Scan preference is checked before any native probe so it overrides every later
			// route.
			if (preferScans && lowerPatternAsScan(physicalPattern)) {
				return appendPhysicalBindings(physical, true);
			}
			// A variable predicate is lowered as a scan when scans are preferred for variable predicates.
			if (scanVariablePredicates && !physicalPattern.p.isConstant()
					&& lowerPatternAsScan(physicalPattern)) {
				MIXED_BINDING_LOWERINGS.incrementAndGet();
				return appendPhysicalBindings(physical, true);
			}
			// A constant predicate from the configured scan predicates is lowered as a scan.
			if (scanPredicates != null && physicalPattern.p.isConstant() && !physicalPattern.p.hasSlot()
					&& scanPredicates.contains(physicalPattern.p.constant)
					&& lowerPatternAsScan(physicalPattern)) {
				MIXED_BINDING_LOWERINGS.incrementAndGet();
				return appendPhysicalBindings(physical, true);
			}
			// A context-bearing pattern can only lower natively when context columns are enabled and its
			// contexts are not a fixed set.
			boolean ctxBearing = physicalPattern.namedContextScope || physicalPattern.c.isConstant()
					|| physicalPattern.c.hasSlot() || physicalPattern.contexts.isFixed();
			boolean equalityEligible = LmdbNativeKernelLowering.contextColumnsEnabled()
					&& !physicalPattern.contexts.isFixed();
			// A context that is both constant and slot at once is never lowerable.
			boolean ctxLowerable = ctxBearing && equalityEligible
					&& (!physicalPattern.c.isConstant() || !physicalPattern.c.hasSlot());
			// Variable-predicate lowering also needs no repeated slot and no demanded statement
			// order.
			boolean variablePredicate = !physicalPattern.p.isConstant() && !physicalPattern.hasRepeatedSlot()
					&& (!ctxBearing || ctxLowerable)
					&& physicalPattern.statementOrder == null;
			if (variablePredicate && lowerVariablePredicatePattern(physicalPattern, ctxLowerable)) {
				return appendPhysicalBindings(physical, true);
			}
			// Shapes the constant-predicate probes below cannot express fall back to a scan, or
			// decline with pattern-guards.
			if (physicalPattern.hasRepeatedSlot() || !physicalPattern.p.isConstant() || physicalPattern.p.hasSlot()
					|| (ctxBearing && !ctxLowerable)) {
				if (lowerPatternAsScan(physicalPattern)) {
					return appendPhysicalBindings(physical, true);
				}
				reason = reasonPrefix + "pattern-guards";
				return false;
			}
			// A pattern with a demanded statement order is only lowered through the scan path.
			if (physicalPattern.statementOrder != null) {
				if (lowerPatternAsScan(physicalPattern)) {
					return appendPhysicalBindings(physical, true);
				}
				reason = reasonPrefix + "pattern-ordered-scan";
				return false;
			}
			// ctxMatch filters by a known context, ctxProject writes the context into a new
			// column, and ctxExclude comes from named-context scope.
			LmdbNativeKernelIr.Operand ctxMatch = null;
			boolean ctxProject = false;
			boolean ctxExclude = physicalPattern.namedContextScope;
			if (ctxLowerable) {
				if (physicalPattern.c.isConstant()) {
					ctxMatch = LmdbNativeKernelIr.Operand.constant(constantIndex(physicalPattern.c.constant));
				} else if (physicalPattern.c.hasSlot()) {
					// A bound context slot is matched like a constant; an unbound one is projected into a column.
					LmdbNativeKernelIr.Operand bound = slotOperand(physicalPattern.c.slot);
					if (bound != null) {
						ctxMatch = bound;
					} else {
						ctxProject = true;
					}
				}
			}
			boolean ctxActive = ctxMatch != null || ctxProject || ctxExclude;
			// Constant subject, fresh object: enumerate the object domain directly.
			if (!ctxActive && physicalPattern.s.isConstant() && !physicalPattern.s.hasSlot()
					&& !physicalPattern.o.isConstant() && physicalPattern.o.hasSlot()
					&& slotFresh(physicalPattern.o.slot)) {
				int objectDomain = patternDomainIndex(physicalPattern.p.constant, physicalPattern.s.constant, true);
				int objectColumn = newColumn(physicalPattern.o.slot);
				// When the domain keeps a semantic order, the new column is recorded as ordered by
				// that domain.
				boolean sortedKeys = patternDomainHasSemanticOrder();
				if (sortedKeys) {
					markOrderedDomain(objectColumn, objectDomain);
				}
				currentDepthNodes().add(
						new LmdbNativeKernelIr.EnumerateDomain(objectDomain, objectColumn, false, null, sortedKeys));
				return appendPhysicalBindings(physical, true);
			}
			// Constant object, fresh subject: enumerate the subject domain directly.
			if (!ctxActive && physicalPattern.o.isConstant() && !physicalPattern.o.hasSlot()
					&& !physicalPattern.s.isConstant() && physicalPattern.s.hasSlot()
					&& slotFresh(physicalPattern.s.slot)) {
				int subjectDomain = patternDomainIndex(physicalPattern.p.constant, physicalPattern.o.constant,
						false);
				int subjectColumn = newColumn(physicalPattern.s.slot);
				boolean sortedKeys = patternDomainHasSemanticOrder();
				if (sortedKeys) {
					markOrderedDomain(subjectColumn, subjectDomain);
				}
				currentDepthNodes().add(
						new LmdbNativeKernelIr.EnumerateDomain(subjectDomain, subjectColumn, false, null,
								sortedKeys));
				// Only the subject branch marks the slot as assured; the object-domain branch
				// above does not.
				assuredMask |= 1L << physicalPattern.s.slot;
				return appendPhysicalBindings(physical, true);
			}
			LmdbNativeKernelIr.Operand subjectOperand = operandOf(physicalPattern.s);
			LmdbNativeKernelIr.Operand objectOperand = operandOf(physicalPattern.o);
			// The subject slot is marked assured before the shape is checked, so the bit stays set
			// even if the pattern is declined below.
			if (physicalPattern.s.hasSlot()) {
				assuredMask |= 1L << physicalPattern.s.slot;
			}
			// A context column is created only when the context is projected; -1 means none.
			if (subjectOperand != null && objectOperand == null && physicalPattern.o.hasSlot()) {
				// Forward: s is known — probe for o.
				int adj = adjacency(physicalPattern.p.constant, true, false);
				currentDepthNodes().add(new LmdbNativeKernelIr.Probe(adj, subjectOperand,
						newColumn(physicalPattern.o.slot), ctxProject ? newColumn(physicalPattern.c.slot) : -1,
						ctxMatch, ctxExclude));
				witnessCtxLowering(ctxActive);
				return appendPhysicalBindings(physical, true);
			}
			if (objectOperand != null && subjectOperand == null && physicalPattern.s.hasSlot()) {
				// Backward: o is known — probe for s.
				int adj = adjacency(physicalPattern.p.constant, false, false);
				currentDepthNodes().add(new LmdbNativeKernelIr.Probe(adj, objectOperand,
						newColumn(physicalPattern.s.slot), ctxProject ? newColumn(physicalPattern.c.slot) : -1,
						ctxMatch, ctxExclude));
				witnessCtxLowering(ctxActive);
				return appendPhysicalBindings(physical, true);
			}
			// ProbeClose carries no context operands, so any active context sends the pair through
			// a scan instead.
			if (subjectOperand != null && objectOperand != null) {
				// Both ends known: close the pair, or scan when a context constraint applies.
				if (ctxActive) {
					if (lowerPatternAsScan(physicalPattern)) {
						return appendPhysicalBindings(physical, true);
					}
					reason = reasonPrefix + "pattern-ctx-shape";
					return false;
				}
				int adj = adjacency(physicalPattern.p.constant, true, false);
				currentDepthNodes().add(
						new LmdbNativeKernelIr.ProbeClose(adj, subjectOperand, objectOperand, true,
								LmdbNativeKernelIr.probeCloseSeekEnabled()));
				return appendPhysicalBindings(physical, true);
			}
			// Both fresh: walk the adjacency keys into the subject column and their values into
			// the object column.
			if (subjectOperand == null && objectOperand == null && physicalPattern.s.hasSlot()
					&& physicalPattern.o.hasSlot()) {
				int adj = adjacency(physicalPattern.p.constant, true, true);
				int keyColumn = newColumn(physicalPattern.s.slot);
				int valueColumn = newColumn(physicalPattern.o.slot);
				currentDepthNodes().add(new LmdbNativeKernelIr.EnumerateAdjKeys(adj, keyColumn, valueColumn,
						ctxProject ? newColumn(physicalPattern.c.slot) : -1, ctxMatch, ctxExclude));
				witnessCtxLowering(ctxActive);
				return appendPhysicalBindings(physical, true);
			}
			// Any other mix, such as a constant endpoint paired with a bound slot in this branch,
			// ends here.
			reason = reasonPrefix + "pattern-shape";
			return false;
		}

		/**
		 * Lowers a pattern whose predicate position is a variable slot. A bound predicate probes or walks the
		 * dynamic and wildcard views; a fresh predicate slot is enumerated into its own column.
		 */
		private boolean lowerVariablePredicatePattern(PatternPlan pattern, boolean ctxLowerable) {
			// When node predicates are enabled, a fresh predicate is read from the node-predicate
			// view rather than the wildcard view.
			boolean projection = LmdbNativeKernelIr.nodePredicatesEnabled();
			boolean wildcard = true;
			if (pattern.p.isConstant() || !pattern.p.hasSlot()) {
				return false;
			}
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
			// A non-null operand means the predicate slot already has a value from an earlier
			// step.
			LmdbNativeKernelIr.Operand predOperand = slotOperand(pattern.p.slot);
			if (predOperand != null) {
				// The predicate is already bound: probe or walk with it as an operand.
				if (subject != null && object == null && pattern.o.hasSlot()
						&& slotFresh(pattern.o.slot)) {
					// dynamicView(true) reads in the forward direction and false in the backward
					// direction, matching which endpoint is known.
					int view = dynamicView(true);
					currentDepthNodes().add(new LmdbNativeKernelIr.ProbeVariable(view, true, subject, predOperand,
							newColumn(pattern.o.slot),
							ctxProject ? newColumn(pattern.c.slot) : -1, ctxMatch,
							ctxExclude));
				} else if (object != null && subject == null && pattern.s.hasSlot()
						&& slotFresh(pattern.s.slot)) {
					int view = dynamicView(false);
					currentDepthNodes().add(new LmdbNativeKernelIr.ProbeVariable(view, false, object, predOperand,
							newColumn(pattern.s.slot),
							ctxProject ? newColumn(pattern.c.slot) : -1, ctxMatch,
							ctxExclude));
					assuredMask |= 1L << pattern.s.slot;
				} else if (subject != null && object != null && !ctxActive) {
					int view = dynamicView(true);
					currentDepthNodes().add(new LmdbNativeKernelIr.ProbeClose(view, true, predOperand, subject,
							object, true, LmdbNativeKernelIr.probeCloseSeekEnabled()));
				} else if (subject == null && object == null && pattern.s.hasSlot()
						&& pattern.o.hasSlot() && slotFresh(pattern.s.slot)
						&& slotFresh(pattern.o.slot) && wildcard) {
					// Both endpoints fresh: walk all (s, o) pairs of the bound predicate.
					int view = wildcardView(true);
					currentDepthNodes().add(new LmdbNativeKernelIr.EnumerateAdjKeys(view, true, predOperand,
							newColumn(pattern.s.slot), newColumn(pattern.o.slot),
							ctxProject ? newColumn(pattern.c.slot) : -1,
							ctxMatch, ctxExclude, false, null));
					assuredMask |= 1L << pattern.s.slot;
				} else {
					// Returning false lets lowerPatternInline try its scan fallback.
					return false;
				}
				witnessCtxLowering(ctxActive);
				VARIABLE_PREDICATE_LOWERINGS.incrementAndGet();
				return true;
			}
			// A predicate slot that is bound but gives no operand cannot be enumerated.
			if (!slotFresh(pattern.p.slot)) {
				return false;
			}
			if (subject != null && object == null && pattern.o.hasSlot() && slotFresh(pattern.o.slot)) {
				// Unbound predicate through a known subject: enumerate its predicates and objects.
				int column = newColumn(pattern.p.slot);
				boolean proj = projection;
				int view = proj ? nodePredicateView(true) : wildcardView(true);
				// The second argument is true only when the wildcard view is used instead of the
				// node-predicate view.
				currentDepthNodes().add(new LmdbNativeKernelIr.EnumeratePredicates(view, !proj, true,
						LmdbWildcardPhysicalDemand.Demand.PAYLOAD, subject, null, column,
						newColumn(pattern.o.slot),
						ctxProject ? newColumn(pattern.c.slot) : -1,
						ctxMatch, ctxExclude));
			} else if (object != null && subject == null && pattern.s.hasSlot() && slotFresh(pattern.s.slot)) {
				// Unbound predicate through a known object: enumerate its predicates and subjects.
				int column = newColumn(pattern.p.slot);
				boolean proj = projection;
				int view = proj ? nodePredicateView(false) : wildcardView(false);
				currentDepthNodes().add(new LmdbNativeKernelIr.EnumeratePredicates(view, !proj, false,
						LmdbWildcardPhysicalDemand.Demand.PAYLOAD, object, null, column,
						newColumn(pattern.s.slot),
						ctxProject ? newColumn(pattern.c.slot) : -1,
						ctxMatch, ctxExclude));
				assuredMask |= 1L << pattern.s.slot;
			} else if (subject != null && object != null && wildcard) {
				// Both endpoints known: enumerate the predicates connecting the pair.
				int column = newColumn(pattern.p.slot);
				int view = wildcardView(true);
				// The object column is -1 because the object is already known.
				currentDepthNodes().add(new LmdbNativeKernelIr.EnumeratePredicates(view, true, true,
						LmdbWildcardPhysicalDemand.Demand.PAYLOAD, subject, object, column,
						-1,
						ctxProject ? newColumn(pattern.c.slot) : -1,
						ctxMatch, ctxExclude));
			} else if (subject == null && object == null && pattern.s.hasSlot() && pattern.o.hasSlot()
					&& slotFresh(pattern.s.slot) && slotFresh(pattern.o.slot) && wildcard) {
				// Nothing bound: enumerate every (s, p, o).
				int column = newColumn(pattern.p.slot);
				int view = wildcardView(true);
				// With nothing bound, every statement fills the subject, predicate and object
				// columns.
				currentDepthNodes().add(new LmdbNativeKernelIr.EnumerateWildcard(view, true,
						LmdbWildcardPhysicalDemand.Demand.PAYLOAD, newColumn(pattern.s.slot), column,
						newColumn(pattern.o.slot),
						ctxProject ? newColumn(pattern.c.slot) : -1,
						ctxMatch, ctxExclude));
				assuredMask |= 1L << pattern.s.slot;
			} else {
				return false;
			}
			witnessCtxLowering(ctxActive);
			VARIABLE_PREDICATE_LOWERINGS.incrementAndGet();
			return true;
		}

		private void witnessCtxLowering(boolean ctxActive) {
			// Counted only when at least one of match, projection or exclusion was active.
			if (ctxActive) {
				CONTEXT_COLUMN_LOWERINGS.incrementAndGet();
			}
		}
		/**
		 * Depth at which each slot's column was assigned; arms that bind a slot move its entry to
		 * their home depth.
		 */
		final int[] slotColumnDepth;

		/**
		 * Counts lowered join operands; lowerExtensionCopies refuses to run while it is still
		 * zero.
		 */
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

		Builder(RowState row, String reasonPrefix) {
			this.row = row;
			this.reasonPrefix = reasonPrefix;
			// Stays at "unknown" until a failing step stores a specific reason.
			this.reason = reasonPrefix + "unknown";
			this.entryMask = row.boundMask();
			this.slotColumn = new int[row.slots.length];
			this.slotColumnDepth = new int[row.slots.length];
			Arrays.fill(slotColumn, -1);
		}

		/** Current walk-loop depth; -1 before any depth is opened. */
		private int depth() {
			return nodesPerDepth.size() - 1;
		}

		/**
		 * Requires openDepth to have run at least once; otherwise the get index is -1.
		 */
		private List<LmdbNativeKernelIr.Node> currentDepthNodes() {
			return nodesPerDepth.get(nodesPerDepth.size() - 1);
		}

		/**
		 * Keeps nodesPerDepth and filtersPerDepth the same length, and clears scalar reuse so
		 * cached scalar columns never cross a depth boundary.
		 */
		private void openDepth() {
			nodesPerDepth.add(new ArrayList<>());
			filtersPerDepth.add(new ArrayList<>());
			reusableScalars.clear();
		}

		/** Counts reordering barriers before the given depth and position, in depth-major order. */
		private int barrierCountBefore(int emissionDepth, int emissionIndex) {
			int barriers = 0;
			for (int depth = 0; depth < emissionDepth; depth++)
				for (LmdbNativeKernelIr.Node node : nodesPerDepth.get(depth))
					if (node.reorderingBarrier())
						barriers++;
			if (emissionDepth >= 0 && emissionDepth < nodesPerDepth.size()) {
				List<LmdbNativeKernelIr.Node> current = nodesPerDepth.get(emissionDepth);
				for (int index = 0; index < Math.min(emissionIndex, current.size()); index++)
					if (current.get(index).reorderingBarrier())
						barriers++;
			}
			return barriers;
		}
	}

}
