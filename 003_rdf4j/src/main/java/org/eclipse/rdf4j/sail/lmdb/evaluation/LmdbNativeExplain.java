/*
 * Records explain and telemetry annotations for the LMDB native evaluator on query-model nodes,
 * and renders compiled slot plans as text. Most recording methods first redirect a node to its
 * logical origin, which is stored in metadata by bindLogicalOrigin, and return early unless
 * summary or runtime telemetry is enabled. They then write metrics while holding the node's
 * monitor, and copy each write onto a QueryRoot's argument so that both nodes show the same value.
 * Execution paths and strategy declines are kept as sorted, deduplicated, capped immutable
 * summaries in node metadata, next to their rendered strings. The describe methods walk a
 * slot-plan tree recursively and pass a bound-slot mask to the nodes whose output depends on join
 * order.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Arrays;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.algebra.QueryRoot;
import org.eclipse.rdf4j.query.algebra.TupleExpr;

/**
 * Shared marker and child-plan vocabulary used by native LMDB planners, executing nodes, and telemetry.
 */
@Experimental
final class LmdbNativeExplain {

	/** Maximum number of distinct runtime paths retained in the deterministic aggregate telemetry string. */
	private static final int MAX_REPORTED_PATHS = 8;

	/** Maximum number of distinct failed strategy attempts retained in the deterministic aggregate telemetry string. */
	private static final int MAX_REPORTED_DECLINES = 32;

	/** Query-local aggregate maintained behind the rendered execution-path string. */
	private static final Object EXECUTION_PATH_SUMMARY_KEY = new Object();

	/** Query-local aggregate maintained behind the rendered strategy-decline string. */
	private static final Object STRATEGY_DECLINE_SUMMARY_KEY = new Object();

	/** Physical-node metadata key pointing back to its logical model. */
	private static final Object LOGICAL_ORIGIN_KEY = new Object();

	/** Execution engine identifier stored on every marked native node. */
	static final String ENGINE = "lmdb-native";
	static final String KIND_AGGREGATE = "aggregate";
	static final String KIND_ROW = "row";
	static final String KIND_BGP = "bgp";
	static final String KIND_GENERIC_HOSTED = "genericHostedRoot";
	static final String KIND_HYBRID = "hybridRoot";
	static final String PHYSICAL_PLAN = "nativePhysicalPlan";
	static final String EXECUTION_PATH = "nativeExecutionPath";
	static final String STRATEGY_DECLINES = "nativeStrategyDeclines";
	static final String STRATEGY_PROPOSAL_COSTS = "nativeStrategyProposalCosts";
	static final String STRATEGY_PROPOSAL_FEATURES = "nativeStrategyProposalFeatures";
	static final String DECISION_OUTCOME = "nativeDecisionOutcome";
	/**
	 * recordDecision builds metric names as this prefix, then the decision point's name, a dot and
	 * a slot number, for example "nativeDecision.<point>.0".
	 */
	static final String DECISION_PREFIX = "nativeDecision.";
	/**
	 * Slots run from 0 to 7 for each decision point; a slot at or above this cap is never written.
	 */
	private static final int MAX_DECISIONS_PER_POINT = 8;
	static final String RUNTIME_ENTRY_PLAN = "nativeRuntimeEntryPlan";
	static final String INITIAL_BOUND_MASK = "nativeInitialBoundMask";

	private LmdbNativeExplain() {
	}

	/**
	 * Binds a physical explain tree to its logical origin, copying the origin's summary and runtime telemetry
	 * enablement flags.
	 */
	static void bindLogicalOrigin(TupleExpr physical, TupleExpr logical) {
		// The origin is resolved before it is stored, so binding to an already bound physical node
		// links straight to its logical origin. Lookups therefore never need more than one hop.
		TupleExpr origin = logicalOrigin(logical);
		physical.setQueryModelMetadata(LOGICAL_ORIGIN_KEY, origin);
		physical.setExecutionSummaryEnabled(origin.isExecutionSummaryEnabled());
		physical.setRuntimeTelemetryEnabled(origin.isRuntimeTelemetryEnabled());
	}

	/**
	 * Returns the stored origin when one is present, and otherwise the node itself, so unbound
	 * logical nodes map to themselves. A null input yields null, which every caller here rejects
	 * or lets fail.
	 */
	private static TupleExpr logicalOrigin(TupleExpr expression) {
		if (expression == null) {
			return null;
		}
		Object origin = expression.getQueryModelMetadata(LOGICAL_ORIGIN_KEY);
		return origin instanceof TupleExpr ? (TupleExpr) origin : expression;
	}

	/** Records the normalized set of runtime paths actually taken below a logical query node or query root. */
	static void recordExecutionPath(TupleExpr expr, String path) {
		expr = logicalOrigin(expr);
		if (expr == null || path == null || !recordsExecutionPaths(expr)) {
			return;
		}
		// Locking the logical node serializes concurrent executions that share it, so two updates
		// cannot both read the same old summary and lose a path.
		synchronized (expr) {
			// The stored summary object is used only while the rendered metric exists. If that
			// metric is absent, any leftover metadata is ignored and a fresh one-entry summary is
			// started.
			ExecutionPathSummary summary = expr.getStringMetricActual(EXECUTION_PATH) == null
					? null
					: (ExecutionPathSummary) expr.getQueryModelMetadata(EXECUTION_PATH_SUMMARY_KEY);
			summary = summary == null ? ExecutionPathSummary.first(path) : summary.add(path);
			// add returns null for a duplicate path, or once the summary is already truncated. The
			// node is then left exactly as it was.
			if (summary == null) {
				return;
			}
			expr.setQueryModelMetadata(EXECUTION_PATH_SUMMARY_KEY, summary);
			expr.setStringMetricActual(EXECUTION_PATH, summary.rendered);
			// A query root's argument receives the same rendered string. The argument's lock is
			// taken inside the root's lock, so the nesting order is always root first, then
			// argument.
			if (expr instanceof QueryRoot) {
				TupleExpr arg = ((QueryRoot) expr).getArg();
				synchronized (arg) {
					arg.setStringMetricActual(EXECUTION_PATH, summary.rendered);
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
		// Padding both strings with the separator makes this a whole-entry match. For rendered "a
		// | ab", path "a" finds " | a | " inside " | a | ab | ", but path "b" finds nothing even
		// though "ab" contains "b".
		return rendered != null && (" | " + rendered + " | ").contains(" | " + path + " | ");
	}

	/** Records a planner rejection or structural decline as strategy:reason. */
	static void recordStrategyDecline(TupleExpr expr, String strategy, String reason) {
		expr = logicalOrigin(expr);
		if (expr == null || strategy == null || reason == null || !recordsExecutionPaths(expr)) {
			return;
		}
		// The decline is stored under one combined key, so the same strategy with two different
		// reasons counts as two distinct entries.
		String decline = strategy + ":" + reason;
		synchronized (expr) {
			// Follows the same stale-metadata rule and dedup/truncation flow as
			// recordExecutionPath, but with a cap of 32 entries instead of 8.
			StrategyDeclineSummary summary = expr.getStringMetricActual(STRATEGY_DECLINES) == null
					? null
					: (StrategyDeclineSummary) expr.getQueryModelMetadata(STRATEGY_DECLINE_SUMMARY_KEY);
			summary = summary == null ? StrategyDeclineSummary.first(decline) : summary.add(decline);
			if (summary == null) {
				return;
			}
			expr.setQueryModelMetadata(STRATEGY_DECLINE_SUMMARY_KEY, summary);
			expr.setStringMetricActual(STRATEGY_DECLINES, summary.rendered);
			if (expr instanceof QueryRoot) {
				TupleExpr arg = ((QueryRoot) expr).getArg();
				synchronized (arg) {
					arg.setStringMetricActual(STRATEGY_DECLINES, summary.rendered);
				}
			}
		}
	}

	/** Records the rendered strategy proposal costs. */
	static void recordStrategyProposalCosts(TupleExpr expr, String rendered) {
		setRuntimeMetric(expr, STRATEGY_PROPOSAL_COSTS, rendered);
	}

	/** Records the rendered strategy proposal features. */
	static void recordStrategyProposalFeatures(TupleExpr expr, String rendered) {
		setRuntimeMetric(expr, STRATEGY_PROPOSAL_FEATURES, rendered);
	}

	/** Records the rendered decision outcome. */
	static void recordDecisionOutcome(TupleExpr expr, String rendered) {
		setRuntimeMetric(expr, DECISION_OUTCOME, rendered);
	}

	/**
	 * Records one occurrence of a decision under the given decision point. A negative slot takes the next free slot;
	 * a non-negative slot overwrites that slot. Returns the slot used.
	 */
	static int recordDecision(
			TupleExpr expr, LmdbNativeDecisionPoint point, int slot, String rendered) {
		expr = logicalOrigin(expr);
		if (expr == null || rendered == null || !recordsExecutionPaths(expr)) {
			// When recording is off, the caller's slot comes back unchanged, which may still be
			// negative.
			return slot;
		}
		String prefix = DECISION_PREFIX + point.name() + ".";
		synchronized (expr) {
			int taken = slot;
			// A negative slot scans upward for the first unset metric name. If all eight are
			// taken, taken ends at 8.
			if (taken < 0) {
				for (taken = 0; taken < MAX_DECISIONS_PER_POINT && expr.getStringMetricActual(prefix
						+ taken) != null; taken++) {
				}
			}
			// A full scan, or a caller slot of 8 or more, returns that number without writing
			// anything, so callers can tell that nothing was recorded.
			if (taken >= MAX_DECISIONS_PER_POINT) {
				return taken;
			}
			expr.setStringMetricActual(prefix + taken, rendered);
			if (expr instanceof QueryRoot) {
				TupleExpr arg = ((QueryRoot) expr).getArg();
				synchronized (arg) {
					arg.setStringMetricActual(prefix + taken, rendered);
				}
			}
			return taken;
		}
	}

	/**
	 * Either flag enables path, decline and decision recording. This check does not resolve the
	 * logical origin itself, so callers pass an already resolved node.
	 */
	static boolean recordsExecutionPaths(TupleExpr expr) {
		return expr != null && (expr.isExecutionSummaryEnabled() || expr.isRuntimeTelemetryEnabled());
	}

	/**
	 * Returns null when runtime telemetry is off; otherwise it starts a runtime-plan invocation
	 * for the resolved origin. Only the first call's bound mask is kept as the initial one.
	 */
	static LmdbNativeRuntimePlan.Invocation recordRuntimeEntryPlan(
			TupleExpr expr, SlotPlan plan, NativeSlotLayout layout, long boundMask) {
		expr = logicalOrigin(expr);
		if (expr == null || !expr.isRuntimeTelemetryEnabled()) {
			return null;
		}
		// The mask text is rendered lazily and reused for the argument, so it is built at most
		// once per call.
		String initialBoundMask = null;
		synchronized (expr) {
			if (expr.getStringMetricActual(INITIAL_BOUND_MASK) == null) {
				initialBoundMask = describeBoundMask(boundMask, layout.slotNames());
				expr.setStringMetricActual(INITIAL_BOUND_MASK, initialBoundMask);
			}
			if (expr instanceof QueryRoot) {
				TupleExpr arg = ((QueryRoot) expr).getArg();
				synchronized (arg) {
					// The argument is checked on its own because its metric may have been set
					// separately from the root's.
					if (arg.getStringMetricActual(INITIAL_BOUND_MASK) == null) {
						if (initialBoundMask == null) {
							initialBoundMask = describeBoundMask(boundMask, layout.slotNames());
						}
						arg.setStringMetricActual(INITIAL_BOUND_MASK, initialBoundMask);
					}
				}
			}
		}
		return LmdbNativeRuntimePlan.begin(expr, plan, layout, boundMask);
	}

	static void addRuntimeMetric(TupleExpr expr, String metricName, long delta) {
		expr = logicalOrigin(expr);
		// A zero delta is skipped, so a metric that never grows stays unset instead of being
		// created as zero.
		if (expr == null || !expr.isRuntimeTelemetryEnabled() || delta == 0L) {
			return;
		}
		// The delta is applied to the root and to its argument separately; each node keeps its own
		// running total.
		addRuntimeMetricNode(expr, metricName, delta);
		if (expr instanceof QueryRoot) {
			addRuntimeMetricNode(((QueryRoot) expr).getArg(), metricName, delta);
		}
	}

	static void adoptRuntimePlan(TupleExpr expr, LmdbNativeRuntimePlan.Invocation completed) {
		// The origin is resolved here so the completed invocation is adopted by the logical node
		// rather than by a physical copy.
		LmdbNativeRuntimePlan.adopt(logicalOrigin(expr), completed);
	}

	static void setRuntimeMetric(TupleExpr expr, String metricName, long value) {
		expr = logicalOrigin(expr);
		if (expr == null || !expr.isRuntimeTelemetryEnabled()) {
			return;
		}
		// Overwrites rather than accumulates; use addRuntimeMetric for counters.
		setLongRuntimeMetricNode(expr, metricName, value);
		if (expr instanceof QueryRoot) {
			setLongRuntimeMetricNode(((QueryRoot) expr).getArg(), metricName, value);
		}
	}

	/** Sets the metric to zero if it has not been set yet. */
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
			// Only a negative value, which this code treats as unset, is replaced, so any count
			// already recorded is never reset to zero.
			if (expr.getLongMetricActual(metricName) < 0L) {
				expr.setLongMetricActual(metricName, 0L);
			}
		}
	}

	static void setRuntimeMetric(TupleExpr expr, String metricName, String value) {
		expr = logicalOrigin(expr);
		// A null value is ignored, so it never clears a string metric that was already set.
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
			// Clamping at zero keeps a negative unset value out of the sum, so adding 5 to an
			// unset metric gives 5.
			expr.setLongMetricActual(metricName, Math.max(0L, current) + delta);
		}
	}

	/** Marks a logical query node and, for a query root, its argument. */
	static void mark(TupleExpr expr, String kind) {
		mark(expr, kind, null);
	}

	/** Marks a logical query node with its fixed native physical plan. */
	static void mark(TupleExpr expr, String kind, String physicalPlan) {
		// Unlike the recording methods, marking does not check whether telemetry is enabled:
		// planned markers are always written to the resolved node.
		expr = logicalOrigin(expr);
		markNode(expr, kind, physicalPlan);
		if (expr instanceof QueryRoot) {
			markNode(((QueryRoot) expr).getArg(), kind, physicalPlan);
		}
	}

	private static void markNode(TupleExpr expr, String kind, String physicalPlan) {
		expr.setStringMetricPlanned("plannedExecutionEngine", ENGINE);
		expr.setStringMetricPlanned("plannedExecutionKind", kind);
		// A null or empty plan writes only the engine and kind, and leaves any physical-plan
		// markers already on the node untouched.
		if (physicalPlan != null && !physicalPlan.isEmpty()) {
			expr.setStringMetricPlanned(PHYSICAL_PLAN, physicalPlan);
			expr.setStringMetricPlanned("plannedPhysicalPlan",
					LmdbNativeRuntimePlan.planned(kind, physicalPlan));
		}
	}

	/** True if the node, or a query root's argument, is marked for native execution. */
	static boolean isMarked(TupleExpr expr) {
		// This method does not resolve the logical origin, so it inspects the node it is given
		// and, for a query root, that root's argument.
		if (ENGINE.equals(expr.getStringMetricPlanned("plannedExecutionEngine"))) {
			return true;
		}
		if (expr instanceof QueryRoot) {
			return ENGINE.equals(((QueryRoot) expr).getArg().getStringMetricPlanned("plannedExecutionEngine"));
		}
		return false;
	}

	/** Stable textual description of a compiled slot-plan tree. */
	static String describe(SlotPlan plan, NativeSlotLayout layout) {
		return describe(plan, layout.slotNames(), 0L);
	}

	static String describeSlots(int[] slots, NativeSlotLayout layout) {
		return describeSlots(slots, layout.slotNames());
	}

	/** Stable textual description of a join-order-sensitive compiled slot-plan tree. */
	static String describe(SlotPlan plan, String[] slotNames, long boundMask) {
		// Empty and singleton plans are compared by identity with their shared instances.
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
			// The index shown is taken from the first alternative only. With no alternatives it is
			// empty, and the index field is left out when the name is null or empty.
			String index = multi.alternatives.length == 0 ? "" : multi.alternatives[0].indexName;
			return "ExactDomainDrive(slot=" + slot(multi.constrainedSlot, slotNames)
					+ ", arity=" + multi.alternatives.length
					+ ", access=per-value-index"
					+ (index == null || index.isEmpty() ? "" : ", index=" + index)
					+ ", fallback=" + (multi.fallback != null) + ")";
		}
		if (plan instanceof MultiJoinPlan) {
			// The child order is derived from the current bound mask, so the same plan can render
			// differently depending on which slots are bound on entry.
			MultiJoinPlan.OrderedPlan ordered = ((MultiJoinPlan) plan).derive(boundMask);
			StringBuilder sb = new StringBuilder("MultiJoin(order=[");
			for (int i = 0; i < ordered.order.length; i++) {
				if (i > 0) {
					sb.append(" -> ");
				}
				sb.append(describe(ordered.order[i], slotNames, boundMask));
			}
			sb.append("]");
			// Filter depths are printed only when there are any, so filterless joins keep the
			// shorter form.
			if (ordered.filterDepth.length > 0) {
				sb.append(", filterDepths=").append(java.util.Arrays.toString(ordered.filterDepth));
			}
			return sb.append(")").toString();
		}
		if (plan instanceof NativeAliasJoinPlan) {
			NativeAliasJoinPlan alias = (NativeAliasJoinPlan) plan;
			// A null inverted plan is shown as a placeholder instead of being described.
			return "AliasJoin(original=" + describe(alias.original, slotNames, boundMask) + ", guardedRightDriven="
					+ (alias.inverted == null
							? "<unavailable:correlated-input>"
							: describe(alias.inverted, slotNames, boundMask))
					+ ", originalOrderMemo="
					+ describe(alias.memoized, slotNames, boundMask) + ")";
		}
		if (plan instanceof NativeAliasJoinMemoPlan) {
			return "CorrelatedFragmentMemo("
					+ describe(((NativeAliasJoinMemoPlan) plan).original, slotNames, boundMask) + ")";
		}
		if (plan instanceof JoinPlan) {
			JoinPlan join = (JoinPlan) plan;
			return "Join(left=" + describe(join.left, slotNames, boundMask) + ", right="
					+ describe(join.right, slotNames, boundMask) + ")";
		}
		if (plan instanceof LeftJoinPlan) {
			LeftJoinPlan leftJoin = (LeftJoinPlan) plan;
			// The checks run in a fixed priority. Problem slots mean a frame left join; otherwise
			// no shared slots means a plain LeftJoin; otherwise hash keys choose the hash form
			// over the replay form.
			String kind = leftJoin.lexicalProblemSlots != null
					? "LexicalFrameLeftJoin"
					: leftJoin.lexicalSharedSlots == null
							? "LeftJoin"
							: leftJoin.lexicalHashKeys
									? "LexicalHashLeftJoin"
									: "LexicalReplayLeftJoin";
			return kind + "(left=" + describe(leftJoin.left, slotNames, boundMask) + ", right="
					+ describe(leftJoin.right, slotNames, boundMask) + ")";
		}
		if (plan instanceof LateralPlan) {
			LateralPlan lateral = (LateralPlan) plan;
			// The right side is described with the lateral input slots added to the mask. For
			// example, boundMask 0x1 with rightInputMask 0x6 describes the right side under 0x7.
			return "Lateral(inputs=" + describeBoundMask(lateral.rightInputMask, slotNames)
					+ ", left=" + describe(lateral.left, slotNames, boundMask) + ", right="
					+ describe(lateral.right, slotNames, boundMask | lateral.rightInputMask) + ")";
		}
		if (plan instanceof UnionPlan) {
			UnionPlan union = (UnionPlan) plan;
			return "Union(left=" + describe(union.left, slotNames, boundMask) + ", right="
					+ describe(union.right, slotNames, boundMask) + ")";
		}
		if (plan instanceof OrderedUnionPlan) {
			OrderedUnionPlan orderedUnion = (OrderedUnionPlan) plan;
			return "OrderedUnion(orderSlots=" + describeSlots(orderedUnion.orderSlots, slotNames)
					+ ", left=" + describe(orderedUnion.left, slotNames, boundMask)
					+ ", right=" + describe(orderedUnion.right, slotNames, boundMask) + ")";
		}
		if (plan instanceof MergeOrderedJoinPlan) {
			MergeOrderedJoinPlan merge = (MergeOrderedJoinPlan) plan;
			return "MergeOrderedJoin(keySlots=" + describeSlots(merge.keySeqSlots, slotNames)
					+ ", join=" + describe(merge.join, slotNames, boundMask) + ")";
		}
		if (plan instanceof FilterPlan) {
			FilterPlan filter = (FilterPlan) plan;
			// A negative filter mask, meaning bit 63 is set, is shown as "sticky" instead of as a
			// slot list.
			String filterMask = filter.filterMask
					< 0L ? "sticky" : describeBoundMask(filter.filterMask, slotNames);
			return "Filter(mask=" + filterMask + ", arg=" + describe(filter.arg, slotNames, boundMask) + ")";
		}
		if (plan instanceof EntryBindingCompatibilityPlan) {
			EntryBindingCompatibilityPlan entry = (EntryBindingCompatibilityPlan) plan;
			return "EntryBindingCompatibility(mask=" + describeBoundMask(entry.restoredMask, slotNames)
					+ ", arg=" + describe(entry.arg, slotNames, boundMask & ~entry.restoredMask) + ")";
		}
		if (plan instanceof ExtensionPlan) {
			ExtensionPlan extension = (ExtensionPlan) plan;
			return "Extension(copies=" + extension.copies.length
					+ ", arg=" + describe(extension.arg, slotNames, boundMask) + ")";
		}
		if (plan instanceof MinusPlan) {
			MinusPlan minus = (MinusPlan) plan;
			return "Minus(left=" + describe(minus.left, slotNames, boundMask) + ", right="
					+ describe(minus.right, slotNames, boundMask) + ", sharedMask="
					+ describeBoundMask(minus.sharedMask, slotNames) + ")";
		}
		if (plan instanceof ValuesPlan) {
			return "Values(rows=" + ((ValuesPlan) plan).rows.length + ")";
		}
		if (plan instanceof PathPlan) {
			return "Path";
		}
		if (plan instanceof GenericEvalPlan) {
			GenericEvalPlan island = (GenericEvalPlan) plan;
			return "GenericEvalPlan(node=" + island.nodeName + ", outSlots="
					+ describeSlots(island.outSlots, slotNames) + ")";
		}
		if (plan instanceof NativeGraphPlan) {
			return ((NativeGraphPlan) plan).describe();
		}
		if (plan instanceof NativeSubqueryPlan) {
			return ((NativeSubqueryPlan) plan).describe();
		}
		if (plan instanceof NativeKeyedSubqueryJoinPlan) {
			NativeKeyedSubqueryJoinPlan keyed = (NativeKeyedSubqueryJoinPlan) plan;
			return "KeyedSubqueryJoin(provider=" + keyed.provider.tag() + ", key="
					+ slot(keyed.keySlot, slotNames) + ", payload=" + describeSlots(keyed.payloadSlots, slotNames)
					+ ", subqueryFirst=" + keyed.subqueryFirst()
					+ ", probe=" + describe(keyed.probe, slotNames, boundMask)
					+ ", subquery=" + keyed.subPlan.describe() + ")";
		}
		if (plan instanceof DrainGuardPlan) {
			DrainGuardPlan guard = (DrainGuardPlan) plan;
			return "DrainGuard(delegate=" + describe(guard.delegate, slotNames, boundMask)
					+ ", drained=" + describe(guard.drained, slotNames, boundMask) + ")";
		}
		// Any other plan type falls back to its simple class name, so it still renders, but
		// without children or details.
		return plan.getClass().getSimpleName();
	}

	/** Deterministic pattern description, including its index and range, if any. */
	private static String describePattern(PatternPlan pattern, String[] slotNames) {
		// The index name must be non-null, because isEmpty is called on it. The range part shows
		// the index field sequence, the low key, the exclusive high key and the static estimate.
		String index = pattern.indexName.isEmpty() ? "" : ", indexName=" + pattern.indexName;
		String range = pattern.range == null
				? ""
				: ", range=" + pattern.range.indexFieldSeq() + "[low=" + Arrays.toString(pattern.range.lowKey())
						+ ", high=" + Arrays.toString(pattern.range.highKeyExclusive()) + "], estimate="
						+ pattern.staticEstimate;
		return "Pattern(s=" + term(pattern.s, slotNames) + ", p=" + term(pattern.p, slotNames) + ", o="
				+ term(pattern.o, slotNames) + ", c=" + term(pattern.c, slotNames) + ", contexts="
				+ contexts(pattern.contexts) + index + range + ")";
	}

	private static String term(Term term, String[] slotNames) {
		// A constant that also has a slot shows both parts. A term with neither prints as "*".
		if (term.isConstant() && term.hasSlot()) {
			return slot(term.slot, slotNames) + "=const(" + term.constant + ")";
		}
		if (term.isConstant()) {
			return "const(" + term.constant + ")";
		}
		if (term.hasSlot()) {
			return slot(term.slot, slotNames);
		}
		return "*";
	}

	private static String slot(int slot, String[] slotNames) {
		// A negative slot prints "*", a slot beyond the name array prints "#n" only, and slot 2
		// named "x" prints "?x#2".
		if (slot < 0) {
			return "*";
		}
		if (slot < slotNames.length) {
			return "?" + slotNames[slot] + "#" + slot;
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
		return sb.append(']').toString();
	}

	private static String describeBoundMask(long boundMask, String[] slotNames) {
		// The array is sized by the bit count, and the loop visits all 64 bits in ascending order.
		// For example, 0x5 with names a, b, c gives "0x5 [?a#0, ?c#2]".
		int[] slots = new int[Long.bitCount(boundMask)];
		int cursor = 0;
		for (int slot = 0; slot < 64; slot++) {
			if ((boundMask & (1L << slot)) != 0L) {
				slots[cursor++] = slot;
			}
		}
		return "0x" + Long.toHexString(boundMask) + " " + describeSlots(slots, slotNames);
	}

	private static String contexts(ContextConstraint contexts) {
		// Emptiness is checked before fixedness, so an empty constraint never prints as "any" or
		// "fixed(0)".
		if (contexts.isEmpty()) {
			return "empty";
		}
		if (!contexts.isFixed()) {
			return "any";
		}
		return "fixed(" + contexts.ids.length + ")";
	}

	/**
	 * An immutable, sorted, deduplicated set of path strings. Each change builds a new instance,
	 * which keeps its joined rendering precomputed for the metric.
	 */
	private static final class ExecutionPathSummary {
		private final String[] paths;

		private final boolean truncated;

		private final String rendered;

		private ExecutionPathSummary(String[] paths, boolean truncated) {
			this.paths = paths;
			this.truncated = truncated;
			// For example, paths a and b with truncated set render as "a | b | ...".
			rendered = String.join(" | ", paths) + (truncated ? " | ..." : "");
		}

		private static ExecutionPathSummary first(String path) {
			return new ExecutionPathSummary(new String[] { path }, false);
		}

		private ExecutionPathSummary add(String path) {
			// Binary search relies on paths staying sorted, which the insertion below preserves. A
			// negative result encodes the insertion point.
			int index = Arrays.binarySearch(paths, path);
			if (index >= 0 || truncated) {
				return null;
			}
			// At the cap of 8, a new distinct path only sets the truncated flag. From then on
			// every add returns null, so the set is frozen.
			if (paths.length == MAX_REPORTED_PATHS) {
				return new ExecutionPathSummary(paths, true);
			}
			// For example, with paths a and c, adding b makes binarySearch return -2; the
			// insertion point is 1, which yields a, b, c.
			int insertionPoint = -index - 1;
			String[] expanded = new String[paths.length + 1];
			System.arraycopy(paths, 0, expanded, 0, insertionPoint);
			expanded[insertionPoint] = path;
			System.arraycopy(paths, insertionPoint, expanded, insertionPoint + 1, paths.length - insertionPoint);
			return new ExecutionPathSummary(expanded, false);
		}
	}

	/**
	 * Holds distinct "strategy:reason" strings with the same sorted, copy-on-change rules as
	 * ExecutionPathSummary, capped at 32 entries.
	 */
	private static final class StrategyDeclineSummary {
		private final String[] declines;

		private final boolean truncated;

		private final String rendered;

		private StrategyDeclineSummary(String[] declines, boolean truncated) {
			this.declines = declines;
			this.truncated = truncated;
			rendered = String.join(" | ", declines) + (truncated ? " | ..." : "");
		}

		private static StrategyDeclineSummary first(String decline) {
			return new StrategyDeclineSummary(new String[] { decline }, false);
		}

		private StrategyDeclineSummary add(String decline) {
			int index = Arrays.binarySearch(declines, decline);
			if (index >= 0 || truncated) {
				return null;
			}
			// Once 32 declines are held, the first new distinct decline only marks the summary
			// truncated, and every later add returns null.
			if (declines.length == MAX_REPORTED_DECLINES) {
				return new StrategyDeclineSummary(declines, true);
			}
			// The negative search result is turned back into the sorted position. For example, -1
			// becomes 0, so the new decline goes first.
			int insertionPoint = -index - 1;
			String[] expanded = new String[declines.length + 1];
			System.arraycopy(declines, 0, expanded, 0, insertionPoint);
			expanded[insertionPoint] = decline;
			System.arraycopy(declines, insertionPoint, expanded, insertionPoint + 1, declines.length - insertionPoint);
			return new StrategyDeclineSummary(expanded, false);
		}
	}
}
