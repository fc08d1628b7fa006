/*
 * Records LMDB native-engine explanation metadata on RDF4J query-model nodes and renders native
 * slot plans as text. Each recorder first resolves a node to its logical origin (set by
 * bindLogicalOrigin) and checks the origin's summary or telemetry flags. It then writes metrics
 * under that node's monitor and copies them onto a QueryRoot's argument. Execution paths and
 * strategy declines build up in bounded, sorted, immutable summaries kept in query-model metadata
 * and exposed as " | "-joined strings. bindLogicalOrigin must run before recording on a physical
 * node, otherwise metrics land on the physical node itself.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Arrays;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.algebra.QueryRoot;
import org.eclipse.rdf4j.query.algebra.TupleExpr;

/**
 * Bounded compile-time and runtime hosting metadata exposed to RDF4J's query-plan explanation and trace output.
 */
@Experimental
final class LmdbNativeExplain {

	/**
	 * Cap on distinct execution paths kept per node; a further distinct path only marks the
	 * summary truncated, which renders as a trailing " | ...".
	 */
	private static final int MAX_REPORTED_PATHS = 8;
	/**
	 * Cap on distinct strategy declines kept per node, with the same truncation behaviour as
	 * execution paths.
	 */
	private static final int MAX_REPORTED_DECLINES = 32;
	/**
	 * Fresh Object identities used as private metadata keys, so no other code can read or
	 * overwrite these entries by accident.
	 */
	private static final Object EXECUTION_PATH_SUMMARY_KEY = new Object();
	private static final Object STRATEGY_DECLINE_SUMMARY_KEY = new Object();
	private static final Object LOGICAL_ORIGIN_KEY = new Object();

	/**
	 * Written to the plannedExecutionEngine metric by markNode and compared by isMarked to
	 * recognise natively hosted nodes.
	 */
	static final String ENGINE = "lmdb-native";
	static final String KIND_AGGREGATE = "aggregate";
	static final String KIND_ROW = "row";
	static final String KIND_BGP = "bgp";
	static final String KIND_GENERIC_HOSTED = "genericHostedRoot";
	static final String KIND_HYBRID = "hybridRoot";

	/**
	 * Metric names shared with the runtime-plan and hosting code; changing a string changes what
	 * explanation output shows.
	 */
	static final String PHYSICAL_PLAN = "nativePhysicalPlan";
	static final String EXECUTION_PATH = "nativeExecutionPath";
	static final String STRATEGY_DECLINES = "nativeStrategyDeclines";
	static final String STRATEGY_PROPOSAL_COSTS = "nativeStrategyProposalCosts";
	static final String ADAPTIVE_COST_DECISION = "nativeAdaptiveCostDecision";
	static final String RUNTIME_ENTRY_PLAN = "nativeRuntimeEntryPlan";
	static final String INITIAL_BOUND_MASK = "nativeInitialBoundMask";

	private LmdbNativeExplain() {
	}

	/**
	 * Binds a physical expression to the logical origin of the given expression, so that explanation metrics are
	 * recorded on that origin, and copies the origin's summary and telemetry flags.
	 */
	static void bindLogicalOrigin(TupleExpr physical, TupleExpr logical) {
		// Resolving first collapses chains: if logical is itself bound to origin L, physical is
		// bound straight to L, so every later lookup needs one hop. logical must be non-null,
		// since the origin's flags are read directly.
		TupleExpr origin = logicalOrigin(logical);
		physical.setQueryModelMetadata(LOGICAL_ORIGIN_KEY, origin);
		// Copying the flags lets code that checks the physical node's own flags see the same
		// settings as its origin.
		physical.setExecutionSummaryEnabled(origin.isExecutionSummaryEnabled());
		physical.setRuntimeTelemetryEnabled(origin.isRuntimeTelemetryEnabled());
	}

	/**
	 * Follows a single hop: returns the bound origin, or the expression itself when it has none;
	 * null stays null.
	 */
	private static TupleExpr logicalOrigin(TupleExpr expression) {
		if (expression == null) {
			return null;
		}
		Object origin = expression.getQueryModelMetadata(LOGICAL_ORIGIN_KEY);
		return origin instanceof TupleExpr ? (TupleExpr) origin : expression;
	}

	/**
	 * Does nothing unless the origin has execution summary or runtime telemetry enabled.
	 */
	static void recordExecutionPath(TupleExpr expr, String path) {
		expr = logicalOrigin(expr);
		if (expr == null || path == null || !recordsExecutionPaths(expr)) {
			return;
		}
		synchronized (expr) {
			// The stored summary is used only while the rendered metric is still present; if the
			// metric was cleared, a stale summary is ignored and a fresh one is started.
			ExecutionPathSummary summary = expr.getStringMetricActual(EXECUTION_PATH) == null ? null
					: (ExecutionPathSummary) expr.getQueryModelMetadata(EXECUTION_PATH_SUMMARY_KEY);
			ExecutionPathSummary updated = summary == null ? ExecutionPathSummary.first(path) : summary.add(path);
			// A null from add means the path was already recorded or the summary is already
			// truncated, so nothing is rewritten.
			if (updated == null) {
				return;
			}
			expr.setQueryModelMetadata(EXECUTION_PATH_SUMMARY_KEY, updated);
			expr.setStringMetricActual(EXECUTION_PATH, updated.rendered);
			// The same value is copied onto the root's argument so it also shows on the child
			// node; locks are always taken root first, then argument.
			if (expr instanceof QueryRoot) {
				TupleExpr arg = ((QueryRoot) expr).getArg();
				synchronized (arg) {
					arg.setStringMetricActual(EXECUTION_PATH, updated.rendered);
				}
			}
		}
	}

	/** True if any repeated execution of a logical node has recorded the exact physical path. */
	static boolean hasExecutionPath(TupleExpr expr, String path) {
		expr = logicalOrigin(expr);
		if (expr == null || path == null) {
			return false;
		}
		String rendered = expr.getStringMetricActual(EXECUTION_PATH);
		// Padding both sides with the delimiter matches whole entries only: with rendered "a |
		// ab", path "a" finds " | a | " but path "b" does not match inside "ab".
		return rendered != null && (" | " + rendered + " | ").contains(" | " + path + " | ");
	}

	static void recordStrategyDecline(TupleExpr expr, String strategy, String reason) {
		expr = logicalOrigin(expr);
		if (expr == null || strategy == null || reason == null || !recordsExecutionPaths(expr)) {
			return;
		}
		// Declines are keyed as "strategy:reason", so the same reason under two strategies counts
		// as two entries.
		String decline = strategy + ':' + reason;
		synchronized (expr) {
			StrategyDeclineSummary summary = expr.getStringMetricActual(STRATEGY_DECLINES) == null ? null
					: (StrategyDeclineSummary) expr.getQueryModelMetadata(STRATEGY_DECLINE_SUMMARY_KEY);
			StrategyDeclineSummary updated = summary == null ? StrategyDeclineSummary.first(decline)
					: summary.add(decline);
			if (updated == null) {
				return;
			}
			expr.setQueryModelMetadata(STRATEGY_DECLINE_SUMMARY_KEY, updated);
			expr.setStringMetricActual(STRATEGY_DECLINES, updated.rendered);
			if (expr instanceof QueryRoot) {
				TupleExpr arg = ((QueryRoot) expr).getArg();
				synchronized (arg) {
					arg.setStringMetricActual(STRATEGY_DECLINES, updated.rendered);
				}
			}
		}
	}

	static void recordStrategyProposalCosts(TupleExpr expr, double batchCost, double parallelCost) {
		// Default tags for the batch-versus-parallel comparison.
		recordStrategyProposalCosts(expr, "batch", batchCost, "parallelPipelines", parallelCost);
	}

	static void recordStrategyProposalCosts(TupleExpr expr, String firstTag, double firstCost,
			String secondTag, double secondCost) {
		// Uses Double's string form, e.g. costs 1.5 and 2.0 give
		// "batch=1.5,parallelPipelines=2.0".
		recordStrategyProposalCosts(expr, firstTag + '=' + firstCost + ',' + secondTag + '=' + secondCost);
	}

	static void recordStrategyProposalCosts(TupleExpr expr, String rendered) {
		// Unlike paths and declines, this needs runtime telemetry; an enabled execution summary
		// alone records nothing.
		setRuntimeMetric(expr, STRATEGY_PROPOSAL_COSTS, rendered);
	}

	static void recordAdaptiveCostDecision(TupleExpr expr, String rendered) {
		setRuntimeMetric(expr, ADAPTIVE_COST_DECISION, rendered);
	}

	/**
	 * Does not resolve the logical origin, so callers pass the already resolved node.
	 */
	static boolean recordsExecutionPaths(TupleExpr expr) {
		return expr != null && (expr.isExecutionSummaryEnabled() || expr.isRuntimeTelemetryEnabled());
	}

	/**
	 * Returns null when telemetry is off. Otherwise the initial bound mask is set only once per
	 * node: the first entry's mask stays and later entries do not overwrite it.
	 */
	static LmdbNativeRuntimePlan.Invocation recordRuntimeEntryPlan(TupleExpr expr, SlotPlan plan,
			NativeSlotLayout layout, long boundMask) {
		expr = logicalOrigin(expr);
		if (expr == null || !expr.isRuntimeTelemetryEnabled()) {
			return null;
		}
		String initialBoundMask = null;
		synchronized (expr) {
			if (expr.getStringMetricActual(INITIAL_BOUND_MASK) == null) {
				// The description is built at most once per call and reused for the root's
				// argument.
				initialBoundMask = describeBoundMask(boundMask, layout.slotNames());
				expr.setStringMetricActual(INITIAL_BOUND_MASK, initialBoundMask);
			}
			if (expr instanceof QueryRoot) {
				TupleExpr arg = ((QueryRoot) expr).getArg();
				synchronized (arg) {
					if (arg.getStringMetricActual(INITIAL_BOUND_MASK) == null) {
						if (initialBoundMask == null) {
							initialBoundMask = describeBoundMask(boundMask, layout.slotNames());
						}
						arg.setStringMetricActual(INITIAL_BOUND_MASK, initialBoundMask);
					}
				}
			}
		}
		// Called after the mask is stored, so the invocation starts with the entry mask already
		// visible.
		return LmdbNativeRuntimePlan.begin(expr, plan, layout, boundMask);
	}

	static void addRuntimeMetric(TupleExpr expr, String metricName, long delta) {
		expr = logicalOrigin(expr);
		// A zero delta is skipped, so a metric that was never touched keeps its unset state rather
		// than showing as zero.
		if (expr == null || !expr.isRuntimeTelemetryEnabled() || delta == 0L) {
			return;
		}
		addRuntimeMetricNode(expr, metricName, delta);
		if (expr instanceof QueryRoot) {
			addRuntimeMetricNode(((QueryRoot) expr).getArg(), metricName, delta);
		}
	}

	static void adoptRuntimePlan(TupleExpr expr, LmdbNativeRuntimePlan.Invocation completed) {
		// Passes the resolved origin, which is null for a null expr, and applies no telemetry
		// check here.
		LmdbNativeRuntimePlan.adopt(logicalOrigin(expr), completed);
	}

	/**
	 * Overwrites the value; use addRuntimeMetric to accumulate.
	 */
	static void setRuntimeMetric(TupleExpr expr, String metricName, long value) {
		expr = logicalOrigin(expr);
		if (expr == null || !expr.isRuntimeTelemetryEnabled()) {
			return;
		}
		setLongRuntimeMetricNode(expr, metricName, value);
		if (expr instanceof QueryRoot) {
			setLongRuntimeMetricNode(((QueryRoot) expr).getArg(), metricName, value);
		}
	}

	/**
	 * Makes a counter show as 0 instead of absent when nothing is later added to it; an existing
	 * count is kept.
	 */
	static void initializeRuntimeMetric(TupleExpr expr, String metricName) {
		expr = logicalOrigin(expr);
		if (expr == null || !expr.isRuntimeTelemetryEnabled()) {
			return;
		}
		initializeRuntimeMetricNode(expr, metricName);
		if (expr instanceof QueryRoot) {
			initializeRuntimeMetricNode(((QueryRoot) expr).getArg(), metricName);
		}
	}

	static boolean runtimeTelemetryEnabled(TupleExpr expr) {
		expr = logicalOrigin(expr);
		return expr != null && expr.isRuntimeTelemetryEnabled();
	}

	private static void initializeRuntimeMetricNode(TupleExpr expr, String metricName) {
		synchronized (expr) {
			// Only a negative (unset) value is replaced, so calling this after addRuntimeMetric
			// does not reset the count.
			if (expr.getLongMetricActual(metricName) < 0L) {
				expr.setLongMetricActual(metricName, 0L);
			}
		}
	}

	static void setRuntimeMetric(TupleExpr expr, String metricName, String value) {
		expr = logicalOrigin(expr);
		if (expr == null || value == null || !expr.isRuntimeTelemetryEnabled()) {
			return;
		}
		setStringRuntimeMetricNode(expr, metricName, value);
		if (expr instanceof QueryRoot) {
			setStringRuntimeMetricNode(((QueryRoot) expr).getArg(), metricName, value);
		}
	}

	private static void setLongRuntimeMetricNode(TupleExpr expr, String metricName, long value) {
		synchronized (expr) {
			expr.setLongMetricActual(metricName, value);
		}
	}

	private static void setStringRuntimeMetricNode(TupleExpr expr, String metricName, String value) {
		synchronized (expr) {
			expr.setStringMetricActual(metricName, value);
		}
	}

	private static void addRuntimeMetricNode(TupleExpr expr, String metricName, long delta) {
		synchronized (expr) {
			long current = expr.getLongMetricActual(metricName);
			// Math.max treats a negative unset value as zero: current -1 with delta 5 stores 5,
			// not 4.
			expr.setLongMetricActual(metricName, Math.max(0L, current) + delta);
		}
	}

	static void mark(TupleExpr expr, String kind) {
		mark(expr, kind, null);
	}

	/**
	 * Planned metrics are written whatever the telemetry flags are; expr must be non-null because
	 * markNode reads it directly.
	 */
	static void mark(TupleExpr expr, String kind, String physicalPlan) {
		expr = logicalOrigin(expr);
		markNode(expr, kind, physicalPlan);
		if (expr instanceof QueryRoot) {
			markNode(((QueryRoot) expr).getArg(), kind, physicalPlan);
		}
	}

	private static void markNode(TupleExpr expr, String kind, String physicalPlan) {
		expr.setStringMetricPlanned("plannedExecutionEngine", ENGINE);
		expr.setStringMetricPlanned("plannedExecutionKind", kind);
		// An empty or null physical plan leaves any earlier planned plan metrics in place.
		if (physicalPlan != null && !physicalPlan.isEmpty()) {
			expr.setStringMetricPlanned(PHYSICAL_PLAN, physicalPlan);
			expr.setStringMetricPlanned("plannedPhysicalPlan", LmdbNativeRuntimePlan.planned(kind, physicalPlan));
		}
	}

	/**
	 * Checks the node and, for a root, its argument, without resolving a logical origin.
	 */
	static boolean isMarked(TupleExpr expr) {
		if (ENGINE.equals(expr.getStringMetricPlanned("plannedExecutionEngine"))) {
			return true;
		}
		if (expr instanceof QueryRoot) {
			return ENGINE.equals(((QueryRoot) expr).getArg()
					.getStringMetricPlanned("plannedExecutionEngine"));
		}
		return false;
	}

	static String describe(SlotPlan plan, NativeSlotLayout layout) {
		return describe(plan, layout.slotNames(), 0L);
	}

	static String describeSlots(int[] slots, NativeSlotLayout layout) {
		return describeSlots(slots, layout.slotNames());
	}

	/**
	 * Recursively renders a plan tree. Singletons are matched by identity, the rest by instanceof
	 * in this order, and unknown types fall back to their simple class name. boundMask is passed
	 * down because join ordering and input masks depend on which slots are already bound.
	 */
	static String describe(SlotPlan plan, String[] slotNames, long boundMask) {
		if (plan == EmptyPlan.INSTANCE) {
			return "Empty";
		}
		if (plan == SingletonPlan.INSTANCE) {
			return "Singleton";
		}
		if (plan instanceof PatternPlan) {
			return describePattern((PatternPlan) plan, slotNames);
		}
		if (plan instanceof MultiValuePatternPlan) {
			MultiValuePatternPlan multi = (MultiValuePatternPlan) plan;
			// The first alternative's index name stands for all of them; with no alternatives the
			// index part is left out.
			String index = multi.alternatives.length == 0 ? "" : multi.alternatives[0].indexName;
			return "ExactDomainDrive(slot=" + slot(multi.constrainedSlot, slotNames)
					+ ", arity=" + multi.alternatives.length
					+ ", access=per-value-index"
					+ (index == null || index.isEmpty() ? "" : ", index=" + index)
					+ ", fallback=" + (multi.fallback != null) + ')';
		}
		if (plan instanceof MultiJoinPlan) {
			// The order comes from derive(boundMask), so one plan can render differently for
			// different entry masks.
			MultiJoinPlan.OrderedPlan ordered = ((MultiJoinPlan) plan).derive(boundMask);
			StringBuilder sb = new StringBuilder("MultiJoin(order=[");
			for (int i = 0; i < ordered.order.length; i++) {
				if (i > 0) {
					sb.append(" -> ");
				}
				sb.append(describe(ordered.order[i], slotNames, boundMask));
			}
			sb.append(']');
			if (ordered.filterDepth.length > 0) {
				sb.append(", filterDepths=").append(java.util.Arrays.toString(ordered.filterDepth));
			}
			return sb.append(')').toString();
		}
		if (plan instanceof NativeAliasJoinPlan) {
			NativeAliasJoinPlan alias = (NativeAliasJoinPlan) plan;
			return "AliasJoin(original=" + describe(alias.original, slotNames, boundMask)
					+ ", guardedRightDriven=" + (alias.inverted == null
							? "<unavailable:correlated-input>"
							: describe(alias.inverted, slotNames, boundMask))
					+ ", originalOrderMemo=" + describe(alias.memoized, slotNames, boundMask) + ')';
		}
		if (plan instanceof NativeAliasJoinMemoPlan) {
			return "CorrelatedFragmentMemo("
					+ describe(((NativeAliasJoinMemoPlan) plan).original, slotNames, boundMask) + ')';
		}
		if (plan instanceof JoinPlan) {
			JoinPlan join = (JoinPlan) plan;
			return "Join(left=" + describe(join.left, slotNames, boundMask)
					+ ", right=" + describe(join.right, slotNames, boundMask) + ')';
		}
		if (plan instanceof LeftJoinPlan) {
			LeftJoinPlan leftJoin = (LeftJoinPlan) plan;
			// Problem slots take precedence; otherwise no shared slots gives a plain LeftJoin, and
			// shared slots choose hash or replay from lexicalHashKeys.
			String kind = leftJoin.lexicalProblemSlots != null
					? "LexicalFrameLeftJoin"
					: leftJoin.lexicalSharedSlots == null
							? "LeftJoin"
							: leftJoin.lexicalHashKeys ? "LexicalHashLeftJoin" : "LexicalReplayLeftJoin";
			return kind + "(left=" + describe(leftJoin.left, slotNames, boundMask)
					+ ", right=" + describe(leftJoin.right, slotNames, boundMask) + ')';
		}
		if (plan instanceof LateralPlan) {
			LateralPlan lateral = (LateralPlan) plan;
			return "Lateral(inputs=" + describeBoundMask(lateral.rightInputMask, slotNames)
					+ ", left=" + describe(lateral.left, slotNames, boundMask)
					+ ", right=" + describe(lateral.right, slotNames, boundMask | lateral.rightInputMask) + ')';
		}
		if (plan instanceof UnionPlan) {
			UnionPlan union = (UnionPlan) plan;
			return "Union(left=" + describe(union.left, slotNames, boundMask)
					+ ", right=" + describe(union.right, slotNames, boundMask) + ')';
		}
		if (plan instanceof OrderedUnionPlan) {
			OrderedUnionPlan union = (OrderedUnionPlan) plan;
			return "OrderedUnion(orderSlots=" + describeSlots(union.orderSlots, slotNames)
					+ ", left=" + describe(union.left, slotNames, boundMask)
					+ ", right=" + describe(union.right, slotNames, boundMask) + ')';
		}
		if (plan instanceof MergeOrderedJoinPlan) {
			MergeOrderedJoinPlan merge = (MergeOrderedJoinPlan) plan;
			return "MergeOrderedJoin(keySlots=" + describeSlots(merge.keySeqSlots, slotNames)
					+ ", join=" + describe(merge.join, slotNames, boundMask) + ')';
		}
		if (plan instanceof FilterPlan) {
			FilterPlan filter = (FilterPlan) plan;
			// A negative mask is shown as "sticky" instead of being decoded as slot bits.
			String filterMask = filter.filterMask < 0L ? "sticky" : describeBoundMask(filter.filterMask, slotNames);
			return "Filter(mask=" + filterMask + ", arg=" + describe(filter.arg, slotNames, boundMask) + ')';
		}
		if (plan instanceof EntryBindingCompatibilityPlan) {
			EntryBindingCompatibilityPlan entry = (EntryBindingCompatibilityPlan) plan;
			return "EntryBindingCompatibility(mask=" + describeBoundMask(entry.restoredMask, slotNames)
					+ ", arg=" + describe(entry.arg, slotNames, boundMask & ~entry.restoredMask) + ')';
		}
		if (plan instanceof ExtensionPlan) {
			ExtensionPlan extension = (ExtensionPlan) plan;
			return "Extension(copies=" + extension.copies.length
					+ ", arg=" + describe(extension.arg, slotNames, boundMask) + ')';
		}
		if (plan instanceof MinusPlan) {
			MinusPlan minus = (MinusPlan) plan;
			return "Minus(left=" + describe(minus.left, slotNames, boundMask)
					+ ", right=" + describe(minus.right, slotNames, boundMask)
					+ ", sharedMask=" + describeBoundMask(minus.sharedMask, slotNames) + ')';
		}
		if (plan instanceof ValuesPlan) {
			ValuesPlan values = (ValuesPlan) plan;
			return "Values(rows=" + values.rows.length + ')';
		}
		if (plan instanceof PathPlan) {
			return "Path";
		}
		if (plan instanceof GenericEvalPlan) {
			GenericEvalPlan island = (GenericEvalPlan) plan;
			return "GenericEvalPlan(node=" + island.nodeName + ", outSlots=" + describeSlots(island.outSlots, slotNames) + ')';
		}
		if (plan instanceof NativeGraphPlan) {
			return ((NativeGraphPlan) plan).describe();
		}
		if (plan instanceof NativeSubqueryPlan) {
			return ((NativeSubqueryPlan) plan).describe();
		}
		if (plan instanceof DrainGuardPlan) {
			DrainGuardPlan guard = (DrainGuardPlan) plan;
			return "DrainGuard(delegate=" + describe(guard.delegate, slotNames, boundMask)
					+ ", drained=" + describe(guard.drained, slotNames, boundMask) + ')';
		}
		// Fallback for plan types not handled above.
		return plan.getClass().getSimpleName();
	}

	private static String describePattern(PatternPlan pattern, String[] slotNames) {
		// indexName must be non-null. The range part, including the static estimate, appears only
		// when the pattern has a range.
		String index = pattern.indexName.isEmpty() ? "" : ", indexName=" + pattern.indexName;
		String range = pattern.range == null ? "" : ", range=" + pattern.range.indexFieldSeq()
				+ "[low=" + java.util.Arrays.toString(pattern.range.lowKey()) + ", high="
				+ java.util.Arrays.toString(pattern.range.highKeyExclusive()) + "], estimate="
				+ pattern.staticEstimate;
		return "Pattern(s=" + term(pattern.s, slotNames) + ", p=" + term(pattern.p, slotNames) + ", o="
				+ term(pattern.o, slotNames) + ", c=" + term(pattern.c, slotNames)
				+ ", contexts=" + contexts(pattern.contexts) + index + range + ')';
	}

	private static String term(Term term, String[] slotNames) {
		// A constant that also has a slot shows both, e.g. slot 0 named "s" with constant x gives
		// "?s#0=const(x)".
		if (term.isConstant() && term.hasSlot()) {
			return slot(term.slot, slotNames) + "=const(" + term.constant + ')';
		}
		if (term.isConstant()) {
			return "const(" + term.constant + ')';
		}
		if (term.hasSlot()) {
			return slot(term.slot, slotNames);
		}
		return "*";
	}

	/**
	 * Negative slot gives "*", a named slot gives "?name#n" (slot 3 named "o" gives "?o#3"), and a
	 * slot past the name array gives "#n".
	 */
	private static String slot(int slot, String[] slotNames) {
		if (slot < 0) {
			return "*";
		}
		if (slot < slotNames.length) {
			return '?' + slotNames[slot] + "#" + slot;
		}
		return "#" + slot;
	}

	private static String describeSlots(int[] slots, String[] slotNames) {
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < slots.length; i++) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(slot(slots[i], slotNames));
		}
		return sb.append(']')
				.toString();
	}

	private static String describeBoundMask(long boundMask, String[] slotNames) {
		// bitCount sizes the array exactly and the loop covers all 64 bits: mask 0x5 with names a,
		// b, c gives "0x5 [?a#0, ?c#2]".
		int[] slots = new int[Long.bitCount(boundMask)];
		int cursor = 0;
		for (int slot = 0; slot < 64; slot++) {
			if ((boundMask & (1L << slot)) != 0L) {
				slots[cursor++] = slot;
			}
		}
		return "0x" + Long.toHexString(boundMask) + " " + describeSlots(slots, slotNames);
	}

	/**
	 * An empty constraint shows "empty", a non-fixed one "any", and a fixed one only its id count.
	 */
	private static String contexts(ContextConstraint contexts) {
		if (contexts.isEmpty()) {
			return "empty";
		}
		if (!contexts.isFixed()) {
			return "any";
		}
		return "fixed(" + contexts.ids.length + ')';
	}

	/**
	 * Immutable set of distinct paths kept sorted so binarySearch works; add returns a new
	 * instance, or null when nothing changes.
	 */
	private static final class ExecutionPathSummary {

		private final String[] paths;
		private final boolean truncated;
		private final String rendered;

		private ExecutionPathSummary(String[] paths, boolean truncated) {
			this.paths = paths;
			this.truncated = truncated;
			// Rendered once here so callers reuse the string instead of joining the paths on every
			// update.
			this.rendered = String.join(" | ", paths) + (truncated ? " | ..." : "");
		}

		private static ExecutionPathSummary first(String path) {
			return new ExecutionPathSummary(new String[] {
					path
			}, false);
		}

		private ExecutionPathSummary add(String path) {
			// Relies on the array staying sorted, which the insertion below keeps.
			int index = Arrays.binarySearch(paths, path);
			if (index >= 0 || truncated) {
				return null;
			}
			// At the cap the new path is dropped and only the truncated flag is set: an eighth
			// stored path plus a new distinct one keeps the same eight and adds " | ...", and
			// later adds return null.
			if (paths.length == MAX_REPORTED_PATHS) {
				return new ExecutionPathSummary(paths, true);
			}
			// binarySearch returns -(insertionPoint) - 1 for a miss: adding "b" to ["a", "c"]
			// gives -2, so insertion point 1 and result ["a", "b", "c"].
			int insertionPoint = -index - 1;
			String[] expanded = new String[paths.length + 1];
			System.arraycopy(paths, 0, expanded, 0, insertionPoint);
			expanded[insertionPoint] = path;
			System.arraycopy(paths, insertionPoint, expanded, insertionPoint + 1,
					paths.length - insertionPoint);
			return new ExecutionPathSummary(expanded, false);
		}
	}

	/**
	 * Same bounded, sorted, immutable summary as ExecutionPathSummary, used for "strategy:reason"
	 * entries.
	 */
	private static final class StrategyDeclineSummary {

		private final String[] declines;
		private final boolean truncated;
		private final String rendered;

		private StrategyDeclineSummary(String[] declines, boolean truncated) {
			this.declines = declines;
			this.truncated = truncated;
			this.rendered = String.join(" | ", declines) + (truncated ? " | ..." : "");
		}

		private static StrategyDeclineSummary first(String decline) {
			return new StrategyDeclineSummary(new String[] {
					decline
			}, false);
		}

		private StrategyDeclineSummary add(String decline) {
			int index = Arrays.binarySearch(declines, decline);
			if (index >= 0 || truncated) {
				return null;
			}
			// Once 32 declines are stored, a new distinct decline only sets the truncated flag.
			if (declines.length == MAX_REPORTED_DECLINES) {
				return new StrategyDeclineSummary(declines, true);
			}
			int insertionPoint = -index - 1;
			String[] expanded = new String[declines.length + 1];
			System.arraycopy(declines, 0, expanded, 0, insertionPoint);
			expanded[insertionPoint] = decline;
			System.arraycopy(declines, insertionPoint, expanded, insertionPoint + 1,
					declines.length - insertionPoint);
			return new StrategyDeclineSummary(expanded, false);
		}
	}

}
