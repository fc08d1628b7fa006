/*
 * Collects runtime telemetry from native LMDB query evaluation and renders it as text stored in a
 * query node's "runtimePhysicalPlan" string metric. begin attaches a per-node Summary, kept in
 * query-model metadata, and returns an Invocation: one per distinct pair of rendered entry plan
 * and initial bound mask. The running evaluation reports strategy, join order, Janino, adjacency,
 * adaptive-placement and fused telemetry through that Invocation. Invocations made by deferred
 * have no target and publish nothing until adopt merges them into a node's summary. Each publish
 * re-renders the whole summary under the summary lock, and most updates republish only when a
 * counter is a power of two.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.order.StatementOrder;
import org.eclipse.rdf4j.query.algebra.QueryRoot;
import org.eclipse.rdf4j.query.algebra.TupleExpr;

/**
 * Renderer and render-time adapters for the native querySource runtime plan model.
 */
@Experimental
final class LmdbNativeRuntimePlan {

	/**
	 * Identity key under which the Summary is stored as query-model metadata; a fresh Object
	 * cannot equal any other metadata key.
	 */
	private static final Object SUMMARY_KEY = new Object();

	private LmdbNativeRuntimePlan() {
	}

	/**
	 * Returns null when there is no target or runtime telemetry is disabled on it, so callers must
	 * handle a null invocation. Otherwise it finds or creates the target's Summary and registers
	 * the entry plan there. A plan with the same rendered shape and bound mask as an earlier one
	 * reuses that earlier Invocation.
	 */
	static Invocation begin(TupleExpr target, SlotPlan entryPlan, NativeSlotLayout layout, long initialBoundMask) {
		if (target == null || !target.isRuntimeTelemetryEnabled()) {
			return null;
		}
		return summary(target).begin(entryPlan, layout.slotNames(), initialBoundMask);
	}

	/**
	 * Builds an Invocation under a Summary with no target, so its publish calls return without
	 * rendering. The collected state reaches a query node only when it is passed to adopt. Unlike
	 * begin, this does not check whether telemetry is enabled.
	 */
	static Invocation deferred(SlotPlan entryPlan, NativeSlotLayout layout, long initialBoundMask) {
		return new Summary(null).begin(entryPlan, layout.slotNames(), initialBoundMask);
	}

	/** Adopts a deferred completed invocation into the target's summary. */
	static void adopt(TupleExpr target, Invocation completed) {
		// A null completed invocation, as begin returns when telemetry is off, is ignored here
		// too.
		if (target == null || !target.isRuntimeTelemetryEnabled() || completed == null) {
			return;
		}
		summary(target).merge(completed);
	}

	/**
	 * Runs under the target's monitor so concurrent begin and adopt calls on one node share a
	 * single Summary. The stored Summary is reused only while the node's "runtimePhysicalPlan"
	 * metric is non-null. If that metric has been cleared, a new Summary replaces the old one and
	 * the metric is reset to the header-only rendering, dropping earlier invocations.
	 */
	private static Summary summary(TupleExpr target) {
		synchronized (target) {
			Summary summary = target.getStringMetricActual("runtimePhysicalPlan") == null ? null
					: (Summary) target.getQueryModelMetadata(SUMMARY_KEY);
			if (summary == null) {
				summary = new Summary(target);
				target.setQueryModelMetadata(SUMMARY_KEY, summary);
				target.setStringMetricActual("runtimePhysicalPlan", summary.render());
			}
			return summary;
		}
	}

	/**
	 * Combines two fused telemetry snapshots. EMPTY is compared by reference and treated as an
	 * identity, so merging with it returns the other argument itself. Counters are summed, domains
	 * and filters are merged by their identifying fields, and kernel bind counts are summed per
	 * key. The query key comes from the left argument.
	 */
	private static LmdbFusedSipFactorizedRuntime.Telemetry mergeTelemetry(
			LmdbFusedSipFactorizedRuntime.Telemetry left, LmdbFusedSipFactorizedRuntime.Telemetry right) {
		if (left == LmdbFusedSipFactorizedRuntime.Telemetry.EMPTY) {
			return right;
		}
		if (right == LmdbFusedSipFactorizedRuntime.Telemetry.EMPTY) {
			return left;
		}
		// Domains are keyed by id, label, producer, representation and exact flag; the
		// LinkedHashMap keeps left entries first, then new right ones. For two matching domains
		// the cardinality bound is the larger of the two and consumers are unioned. Bytes, nanos,
		// tests, rejects and driven rows are summed, so bounds 10 and 40 with 3 and 5 tests give
		// bound 40 and 8 tests.
		Map<List<?>, LmdbFusedSipFactorizedRuntime.DomainTelemetry> domains = new LinkedHashMap<>();
		for (List<LmdbFusedSipFactorizedRuntime.DomainTelemetry> source : List.of(left.domains(), right.domains())) {
			for (LmdbFusedSipFactorizedRuntime.DomainTelemetry domain : source) {
				domains.merge(List.of(domain.id(), domain.label(), domain.producer(), domain.representation(),
						domain.exact()), domain, (a, b) -> new LmdbFusedSipFactorizedRuntime.DomainTelemetry(a.id(),
								a.label(), a.producer(), a.representation(), a.exact(), Math.max(
										a.cardinalityUpperBound(), b.cardinalityUpperBound()), a.claimedBytes()
												+ b.claimedBytes(), a.estimatedBytes() + b.estimatedBytes(),
								a.buildNanos() + b.buildNanos(), union(a.consumers(), b.consumers()), a.tests()
										+ b.tests(), a.rejects() + b.rejects(), a.drivenRows() + b.drivenRows()));
			}
		}
		// Filters match on id, label, both stages and the learned flag, so a filter placed at a
		// different stage stays a separate entry. All counters of matching entries are summed.
		Map<List<?>, LmdbFusedSipFactorizedRuntime.FilterTelemetry> filters = new LinkedHashMap<>();
		for (List<LmdbFusedSipFactorizedRuntime.FilterTelemetry> source : List.of(left.filters(), right.filters())) {
			for (LmdbFusedSipFactorizedRuntime.FilterTelemetry filter : source) {
				filters.merge(List.of(filter.id(), filter.label(), filter.originalStage(), filter.selectedStage(),
						filter.learned()), filter, (a, b) -> new LmdbFusedSipFactorizedRuntime.FilterTelemetry(a.id(),
								a.label(), a.originalStage(), a.selectedStage(), a.learned(), a.placements()
										+ b.placements(), a.moves() + b.moves(), a.observations() + b.observations(),
								a.tested() + b.tested(), a.accepted() + b.accepted(), a.elapsedNanos() + b
										.elapsedNanos(), a.downstreamRowsAvoided() + b.downstreamRowsAvoided()));
			}
		}
		// Starts from a copy of left's kernel counts, then adds right's per key: {k=2} and {k=3,
		// m=1} give {k=5, m=1}.
		Map<String, Long> kernels = new LinkedHashMap<>(left.kernelBinds());
		right.kernelBinds().forEach((key, value) -> kernels.merge(key, value, Long::sum));
		LmdbFusedSipFactorizedRuntime.FactorizationTelemetry leftFactorization = left.factorization();
		LmdbFusedSipFactorizedRuntime.FactorizationTelemetry rightFactorization = right.factorization();
		// Factorization counters are added field by field, and modes are unioned in first-seen
		// order.
		LmdbFusedSipFactorizedRuntime.FactorizationTelemetry factorization = new LmdbFusedSipFactorizedRuntime.FactorizationTelemetry(
				union(leftFactorization.modes(), rightFactorization.modes()),
				leftFactorization.rootRows() + rightFactorization.rootRows(),
				leftFactorization.parentRows() + rightFactorization.parentRows(),
				leftFactorization.candidateRows() + rightFactorization.candidateRows(),
				leftFactorization.storedLanes() + rightFactorization.storedLanes(),
				leftFactorization.rejectedBeforeMaterialization()
						+ rightFactorization.rejectedBeforeMaterialization(),
				leftFactorization.optionalNullLanes() + rightFactorization.optionalNullLanes(),
				leftFactorization.flatEquivalentRows() + rightFactorization.flatEquivalentRows(),
				leftFactorization.multiplicityExtra() + rightFactorization.multiplicityExtra(),
				leftFactorization.materializationBoundaries() + rightFactorization.materializationBoundaries(),
				leftFactorization.flattenedRows() + rightFactorization.flattenedRows(),
				leftFactorization.refusals() + rightFactorization.refusals());
		return new LmdbFusedSipFactorizedRuntime.Telemetry(left.queryKey(),
				left.sipTests() + right.sipTests(), left.sipRejects() + right.sipRejects(),
				left.sipBypasses() + right.sipBypasses(), left.sipDrivenRows() + right.sipDrivenRows(),
				left.retainedBytes() + right.retainedBytes(), left.memoryRefusals() + right.memoryRefusals(),
				List.copyOf(domains.values()), factorization, List.copyOf(filters.values()),
				left.relocatedFilterTests() + right.relocatedFilterTests(),
				left.filtersRelocated() + right.filtersRelocated(), Map.copyOf(kernels));
	}

	/**
	 * Order-preserving, de-duplicated concatenation: [a, b] and [b, c] give [a, b, c]. The result
	 * is immutable, and List.copyOf rejects null elements.
	 */
	private static <T> List<T> union(List<T> left, List<T> right) {
		LinkedHashSet<T> values = new LinkedHashSet<>(left);
		values.addAll(right);
		return List.copyOf(values);
	}

	/**
	 * Formats a plan before execution: a fixed header, the kind, then each line of plan indented
	 * by four spaces, with no trailing newline.
	 */
	static String planned(String kind, String plan) {
		StringBuilder out = new StringBuilder("LMDB native physical plan (planned)\n");
		out.append("  kind: ").append(kind).append('\n');
		out.append("  plan:\n");
		appendIndented(out, plan, "    ");
		return out.toString();
	}

	private static void appendIndented(StringBuilder out, String text, String indent) {
		// The -1 limit keeps trailing empty strings, so "a\n" becomes two lines and ends with an
		// indented empty line rather than losing the break. \R matches any line-break sequence,
		// including \r\n.
		String[] lines = text.split("\\R", -1);
		for (int i = 0; i < lines.length; i++) {
			if (i > 0) {
				out.append('\n');
			}
			out.append(indent).append(lines[i]);
		}
	}

	/**
	 * Per-node collection of invocations. invocations keeps creation order, which is also each
	 * Invocation's index and the render order. byShape finds the existing Invocation for a
	 * repeated shape. Both are changed only under this Summary's lock.
	 */
	private static final class Summary {
		private final TupleExpr target;
		private final List<Invocation> invocations = new ArrayList<>();
		private final Map<InvocationShape, Invocation> byShape = new LinkedHashMap<>();

		private Summary(TupleExpr target) {
			this.target = target;
		}

		/**
		 * The plan description is computed before taking the lock, since only the lookup and
		 * insertion need to be atomic. A new shape is published at once regardless of counts; a
		 * repeated one only raises that Invocation's open count.
		 */
		private Invocation begin(SlotPlan entryPlan, String[] slotNames, long initialBoundMask) {
			String renderedShape = LmdbNativeExplain.describe(entryPlan, slotNames, initialBoundMask);
			Invocation invocation;
			boolean fresh;
			synchronized (this) {
				InvocationShape shape = new InvocationShape(renderedShape, initialBoundMask);
				invocation = byShape.get(shape);
				fresh = invocation == null;
				if (fresh) {
					invocation = new Invocation(this, invocations.size(), entryPlan, slotNames, initialBoundMask);
					invocations.add(invocation);
					byShape.put(shape, invocation);
				}
			}
			// A known shape is reused; its reopen count is published only at
			// powers of two.
			if (fresh) {
				publish();
			} else {
				invocation.reopened();
			}
			return invocation;
		}

		/**
		 * Renders every invocation and stores the text on the target. When the target is a
		 * QueryRoot, the same text is also stored on its argument under the argument's own lock.
		 * Rendering happens under the Summary lock and takes each invocation's lock inside it, so
		 * invocation methods release their own lock before calling here.
		 */
		private synchronized void publish() {
			if (target == null) {
				return;
			}
			String rendered = render();
			target.setStringMetricActual("runtimePhysicalPlan", rendered);
			if (target instanceof QueryRoot) {
				TupleExpr arg = ((QueryRoot) target).getArg();
				synchronized (arg) {
					arg.setStringMetricActual("runtimePhysicalPlan", rendered);
				}
			}
		}

		/**
		 * Finds or creates the Invocation for the completed one's shape, recomputed from its entry
		 * plan and mask, so a deferred run lands on the same node as a live run of the same shape.
		 * It always republishes, without the power-of-two gate.
		 */
		private synchronized void merge(Invocation completed) {
			InvocationShape shape = new InvocationShape(
					LmdbNativeExplain.describe(completed.entryPlan, completed.slotNames, completed.initialBoundMask),
					completed.initialBoundMask);
			Invocation existing = byShape.get(shape);
			if (existing == null) {
				existing = new Invocation(this, invocations.size(), completed.entryPlan, completed.slotNames,
						completed.initialBoundMask);
				invocations.add(existing);
				byShape.put(shape, existing);
			}
			existing.merge(completed);
			publish();
		}

		/**
		 * Produces the header followed by every invocation in index order; with no invocations
		 * only the header remains, which is what summary() stores on creation.
		 */
		private String render() {
			StringBuilder out = new StringBuilder("LMDB native physical plan (executed)");
			for (Invocation invocation : invocations) {
				invocation.render(out);
			}
			return out.toString();
		}
	}

	/**
	 * Map key pairing the rendered entry plan with the initial bound mask, so equal text under
	 * different masks stays distinct.
	 */
	private static final class InvocationShape {
		private final String renderedPlan;
		private final long initialBoundMask;

		private InvocationShape(String renderedPlan, long initialBoundMask) {
			this.renderedPlan = renderedPlan;
			this.initialBoundMask = initialBoundMask;
		}

		@Override
		public boolean equals(Object other) {
			if (!(other instanceof InvocationShape)) {
				return false;
			}
			InvocationShape shape = (InvocationShape) other;
			return renderedPlan.equals(shape.renderedPlan) && initialBoundMask == shape.initialBoundMask;
		}

		@Override
		public int hashCode() {
			// Mixes the text hash with the mask hash; equal shapes always give equal hashes, as
			// equals requires.
			return renderedPlan.hashCode() * 31 + Long.hashCode(initialBoundMask);
		}
	}

	/**
	 * Holds the mutable state for one shape. Every mutator and render take this object's lock, so
	 * a rendering sees one consistent snapshot. The field defaults describe the state before any
	 * activation point is reached.
	 */
	@Experimental
	/**
	 * One invocation shape. Repeated opens update this shared node and publish
	 * only power-of-two reopen counts.
	 */
	static final class Invocation {

		private final Summary owner;
		private final int index;
		private final SlotPlan entryPlan;
		private final String[] slotNames;
		private final long initialBoundMask;
		private String strategy = "NOT_ACTIVATED";
		private List<String> actualOrder = List.of();
		private boolean janinoUsed;
		private String janinoReason = "NOT_ATTEMPTED[no Janino activation point reached]";
		private String janinoRoute;
		private List<String> generatedOrder = List.of();
		private boolean adjacencyAccessUsed;
		/**
		 * Access groups in first-seen order, which is the order attempts are rendered.
		 */
		private final Map<AdjacencyAccessKey, AdjacencyAccess> adjacencyAccesses = new LinkedHashMap<>();
		private final AdjacencyMeasurement adjacencyMeasurement = new AdjacencyMeasurement("IN_MEMORY_ADJACENCY");
		private final AdjacencyMeasurement lmdbMeasurement = new AdjacencyMeasurement("LMDB");
		private boolean adjacencyUsed;
		private String adjacencyState = "NOT_CONSIDERED";
		private String adjacencyReason = "NOT_ATTEMPTED[no adjacency SIP activation point reached]";
		private String adjacencyWhere;
		private long adjacencyMembershipChecks;
		private long adjacencyRowsRejected;
		private boolean adaptiveUsed;
		private String adaptiveReason;
		private String adaptiveEpochs = "[]";
		private Integer adaptiveFinalDepth;
		/**
		 * Telemetry last reported by this invocation's own run, replaced on each report.
		 */
		private LmdbFusedSipFactorizedRuntime.Telemetry fusedTelemetry
				= LmdbFusedSipFactorizedRuntime.Telemetry.EMPTY;
		/**
		 * Accumulated telemetry from adopted invocations, kept apart from fusedTelemetry and
		 * merged with it only when rendering.
		 */
		private LmdbFusedSipFactorizedRuntime.Telemetry adoptedFusedTelemetry
				= LmdbFusedSipFactorizedRuntime.Telemetry.EMPTY;
		private boolean completed;
		/**
		 * Starts at 1 for the open that created the invocation; adoptedOpens counts opens brought
		 * in by merge.
		 */
		private long opens = 1L;
		private long adoptedOpens;
		/**
		 * The array last rendered into actualOrder, compared by identity to skip re-rendering the
		 * same array.
		 */
		private SlotPlan[] lastRenderedOrder;

		private Invocation(Summary owner, int index, SlotPlan entryPlan, String[] slotNames, long initialBoundMask) {
			this.owner = owner;
			this.index = index;
			this.entryPlan = entryPlan;
			this.slotNames = slotNames.clone();
			this.initialBoundMask = initialBoundMask;
			adaptiveReason = initialAdaptiveReason(entryPlan);
		}

		/**
		 * Folds a finished invocation in. For opens: a live invocation at 1 that adopts runs with
		 * 3 and then 2 opens gets adoptedOpens 3 then 5, so opens shows 3, then 5. Strategy and
		 * order are taken as given. Janino, adjacency SIP and adaptive details replace this state
		 * only when the completed run used them, and used flags and completed stay set once true.
		 * This method does not publish; Summary.merge does.
		 */
		private synchronized void merge(Invocation completed) {
			adoptedOpens += completed.opens;
			opens = Math.max(opens, adoptedOpens);
			strategy = completed.strategy;
			actualOrder = completed.actualOrder;
			lastRenderedOrder = completed.lastRenderedOrder;
			if (completed.janinoUsed) {
				janinoUsed = true;
				janinoReason = completed.janinoReason;
				janinoRoute = completed.janinoRoute;
				generatedOrder = completed.generatedOrder;
			}
			adjacencyAccessUsed |= completed.adjacencyAccessUsed;
			// For an access key present in both, the completed run's count is added into this
			// invocation's entry.
			completed.adjacencyAccesses.forEach((key, access) -> adjacencyAccesses.merge(key, access, (left, right) -> {
				left.count += right.count;
				return left;
			}));
			adjacencyMeasurement.merge(completed.adjacencyMeasurement);
			lmdbMeasurement.merge(completed.lmdbMeasurement);
			if (completed.adjacencyUsed) {
				adjacencyUsed = true;
				adjacencyState = completed.adjacencyState;
				adjacencyReason = completed.adjacencyReason;
				adjacencyWhere = completed.adjacencyWhere;
			}
			adjacencyMembershipChecks += completed.adjacencyMembershipChecks;
			adjacencyRowsRejected += completed.adjacencyRowsRejected;
			if (completed.adaptiveUsed) {
				adaptiveUsed = true;
				adaptiveReason = completed.adaptiveReason;
				adaptiveEpochs = completed.adaptiveEpochs;
				adaptiveFinalDepth = completed.adaptiveFinalDepth;
			}
			this.completed |= completed.completed;
			// The completed run's own and adopted telemetry are merged first, then added to what
			// this invocation has adopted, leaving fusedTelemetry for this invocation's own run.
			adoptedFusedTelemetry = LmdbNativeRuntimePlan.mergeTelemetry(adoptedFusedTelemetry,
					LmdbNativeRuntimePlan.mergeTelemetry(completed.fusedTelemetry, completed.adoptedFusedTelemetry));
		}

		/**
		 * Explains at creation why adaptive filter placement has not run yet. The system property
		 * is read on every call and defaults to enabled. Extension wrappers are skipped while
		 * encounter-order replay is safe, and the inner plan must be a MultiJoinPlan with at least
		 * two children. Three filters with one adaptive-eligible give
		 * "NOT_ATTEMPTED[eligibleFilters=1]"; with none eligible the result is
		 * "NO_ELIGIBLE_FILTER[filterCount=3]".
		 */
		private static String initialAdaptiveReason(SlotPlan plan) {
			if (!Boolean.parseBoolean(System.getProperty("rdf4j.lmdb.adaptiveFilterPlacement.enabled", "true"))) {
				return "FEATURE_DISABLED[rdf4j.lmdb.adaptiveFilterPlacement.enabled=false]";
			}
			SlotPlan candidate = plan;
			while (candidate instanceof ExtensionPlan && SlotPlan.encounterOrderReplaySafe(candidate)) {
				candidate = ((ExtensionPlan) candidate).arg;
			}
			if (!(candidate instanceof MultiJoinPlan)) {
				return "UNSUPPORTED_PLAN[type=" + candidate.getClass().getSimpleName() + "]";
			}
			MultiJoinPlan multiJoin = (MultiJoinPlan) candidate;
			if (multiJoin.children.length < 2) {
				return "TOO_FEW_CHILDREN[count=" + multiJoin.children.length + "]";
			}
			int eligible = 0;
			for (MaskedFilter filter : multiJoin.filters) {
				if (filter.adaptive.adaptiveEligible) {
					eligible++;
				}
			}
			return eligible == 0 ? "NO_ELIGIBLE_FILTER[filterCount=" + multiJoin.filters.length + "]"
					: "NOT_ATTEMPTED[eligibleFilters=" + eligible + "]";
		}

		/**
		 * Power-of-two test: n & (n - 1) clears the lowest set bit, so it is zero for 1, 2, 4 and
		 * 8 and nonzero for 3, 5 and 6. Since opens starts at 1, a shape opened many times
		 * publishes only at opens 1, 2, 4, 8 and so on.
		 */
		private synchronized boolean publishAllowed() {
			return (opens & opens - 1L) == 0L;
		}

		/**
		 * Checks the gate under this lock, then publishes without holding it, because
		 * owner.publish takes the summary lock and then this one.
		 */
		private void publishIfAllowed() {
			if (publishAllowed()) {
				owner.publish();
			}
		}

		/**
		 * The increment and the gate check share one lock hold, so two threads cannot both see the
		 * same count. The seventh reopen makes opens 8 and publishes; opens 9 does not.
		 */
		void reopened() {
			boolean publish;
			synchronized (this) {
				opens++;
				publish = publishAllowed();
			}
			if (publish) {
				owner.publish();
			}
		}

		/**
		 * Skips all work when the strategy is unchanged and no new order array is given. When
		 * Janino was used but adjacency SIP never ran, the adjacency decision is rewritten as
		 * superseded by the new strategy.
		 */
		void activate(String strategy, SlotPlan[] order) {
			synchronized (this) {
				if (strategy.equals(this.strategy) && (order == null || order == lastRenderedOrder)) {
					return;
				}
				this.strategy = strategy;
				setActualOrder(order);
				if (janinoUsed && !adjacencyUsed) {
					adjacencyState = "NOT_CONSIDERED";
					adjacencyReason = "SUPERSEDED_BY_STRATEGY[strategy=" + strategy + "]";
					adjacencyWhere = null;
				}
			}
			publishIfAllowed();
		}

		/**
		 * Restarts the invocation as a sequential fallback with a single entry order. Janino,
		 * adjacency access, adjacency SIP and adaptive-placement state are cleared back to unused,
		 * with the fallback reason recorded for each. Opens, completed status and fused telemetry
		 * are left as they are.
		 */
		void restartWithEncounterOrderFallback(EncounterOrderFallback.Reason reason, SlotPlan entryOrder) {
			String renderedReason = "ENCOUNTER_ORDER_REQUIRES_LMDB[reason=" + reason + "]";
			synchronized (this) {
				strategy = "SEQUENTIAL_FALLBACK[reason=" + reason + "]";
				setActualOrder(new SlotPlan[] { entryOrder });
				janinoUsed = false;
				janinoReason = renderedReason;
				janinoRoute = null;
				generatedOrder = List.of();
				adjacencyAccessUsed = false;
				adjacencyAccesses.clear();
				adjacencyMeasurement.clear();
				lmdbMeasurement.clear();
				adjacencyUsed = false;
				adjacencyState = "NOT_CONSIDERED";
				adjacencyReason = renderedReason;
				adjacencyWhere = null;
				adjacencyMembershipChecks = 0L;
				adjacencyRowsRejected = 0L;
				adaptiveUsed = false;
				adaptiveReason = renderedReason;
				adaptiveEpochs = "[]";
				adaptiveFinalDepth = null;
			}
			publishIfAllowed();
		}

		/**
		 * Synchronizes with {@link #render(StringBuilder)} so a partially
		 * updated order is never rendered.
		 */
		void actualOrder(SlotPlan[] order) {
			boolean changed;
			synchronized (this) {
				changed = setActualOrder(order);
			}
			if (changed) {
				publishIfAllowed();
			}
		}

		/** Callers hold the invocation lock; rendered text is copied before it escapes. */
		private boolean setActualOrder(SlotPlan[] order) {
			// Identity, not content, decides whether re-rendering is needed: null, or the same
			// array as last time, returns false and leaves actualOrder untouched. A new array is
			// described child by child against this invocation's slot names and mask.
			if (order != null && order != lastRenderedOrder) {
				ArrayList<String> rendered = new ArrayList<>(order.length);
				for (SlotPlan child : order) {
					rendered.add(LmdbNativeExplain.describe(child, slotNames, initialBoundMask));
				}
				actualOrder = List.copyOf(rendered);
				lastRenderedOrder = order;
				return true;
			}
			return false;
		}

		/**
		 * Once Janino has been activated, later decline reasons are ignored, and repeating the
		 * current reason does not republish.
		 */
		void janinoDeclined(String reason) {
			synchronized (this) {
				if (janinoUsed || reason.equals(janinoReason)) {
					return;
				}
				janinoReason = reason;
			}
			publishIfAllowed();
		}

		/**
		 * generatedOrder is read from actualOrder after the update, so a null or already rendered
		 * order leaves generatedOrder equal to the order already shown.
		 */
		void janinoActivated(String route, SlotPlan[] order) {
			synchronized (this) {
				janinoUsed = true;
				janinoReason = "ACTIVATED";
				janinoRoute = route;
				setActualOrder(order);
				generatedOrder = actualOrder;
			}
			publishIfAllowed();
		}

		/**
		 * Returns an observer tied to one location; every callback records into this invocation
		 * with that location. Each callback maps to a source, an outcome and whether the in-memory
		 * snapshot was used. access gives SELECTED or INELIGIBLE from "used", selected names
		 * ADJACENCY for snapshot reads and LMDB otherwise, and candidate and outranked keep the
		 * caller's source.
		 */
		NativeLmdbQuerySource.AdjacencyAccessObserver adjacencyAccessAt(String where) {
			return new NativeLmdbQuerySource.AdjacencyAccessObserver() {
				@Override
				public void access(boolean used, String reason, StatementOrder requestedOrder, long subj, long pred,
						long obj, long ctx) {
					recordAdjacencyAccess("ADJACENCY", used ? "SELECTED" : "INELIGIBLE", used, reason, requestedOrder,
							subj, pred, obj, ctx, where);
				}

				@Override
				public void candidate(String source, String reason, StatementOrder requestedOrder, long subj, long pred,
						long obj, long ctx) {
					recordAdjacencyAccess(source, "CANDIDATE", false, reason, requestedOrder, subj, pred, obj, ctx,
							where);
				}

				@Override
				public void selected(boolean fromSnapshot, String reason, StatementOrder requestedOrder, long subj,
						long pred, long obj, long ctx) {
					recordAdjacencyAccess(fromSnapshot ? "ADJACENCY" : "LMDB", "SELECTED", fromSnapshot, reason,
							requestedOrder, subj, pred, obj, ctx, where);
				}

				@Override
				public void outranked(String source, String reason, StatementOrder requestedOrder, long subj,
						long pred, long obj, long ctx) {
					recordAdjacencyAccess(source, "OUTRANKED", false, reason, requestedOrder, subj, pred, obj, ctx,
							where);
				}

				@Override
				public void ineligible(String reason, StatementOrder requestedOrder, long subj, long pred, long obj,
						long ctx) {
					recordAdjacencyAccess("ADJACENCY", "INELIGIBLE", false, reason, requestedOrder, subj, pred, obj,
							ctx, where);
				}

				@Override
				public void measurement(boolean fromSnapshot, long scanned, long matched, long filtered, boolean censored) {
					recordAdjacencyMeasurement(fromSnapshot, scanned, matched, filtered, censored);
				}
			};
		}

		/**
		 * Only the counters for the matching source are updated. A publish happens when that
		 * source's total of completed plus censored reaches a power of two and opens is one too.
		 * The fourth LMDB measurement with opens 2 publishes; the fifth does not.
		 */
		private void recordAdjacencyMeasurement(boolean fromSnapshot, long scanned, long matched, long filtered,
				boolean censored) {
			boolean publish;
			synchronized (this) {
				publish = (fromSnapshot ? adjacencyMeasurement : lmdbMeasurement).add(scanned, matched, filtered, censored);
			}
			if (publish && publishAllowed()) {
				owner.publish();
			}
		}

		/**
		 * Accesses are grouped by source, outcome, reason, order, location and which of the four
		 * ids are bound (id > 0), not by the ids themselves. A new group publishes at once, and
		 * repeats publish when its count hits 2, 4, 8; both cases also need opens to be a power of
		 * two. The stored entry keeps the ids from the first access.
		 */
		private void recordAdjacencyAccess(String source, String outcome, boolean snapshotUsed, String reason,
				StatementOrder requestedOrder, long subj, long pred, long obj, long ctx, String where) {
			boolean publish;
			synchronized (this) {
				adjacencyAccessUsed |= snapshotUsed;
				AdjacencyAccessKey key = new AdjacencyAccessKey(source, outcome, reason, requestedOrder, subj > 0L,
						pred > 0L, obj > 0L, ctx > 0L, where);
				AdjacencyAccess existing = adjacencyAccesses.get(key);
				if (existing == null) {
					adjacencyAccesses.put(key, new AdjacencyAccess(source, outcome, reason, requestedOrder, subj, pred,
							obj, ctx, where));
					publish = true;
				} else {
					publish = existing.incrementAndShouldPublish();
				}
			}
			if (publish && publishAllowed()) {
				owner.publish();
			}
		}

		/**
		 * Decisions stop changing once membership checks have run. An identical state, reason and
		 * location is dropped without republishing.
		 */
		void adjacencyDecision(String state, String reason, String where) {
			synchronized (this) {
				if (adjacencyUsed || (state.equals(adjacencyState) && reason.equals(adjacencyReason)
						&& Objects.equals(where, adjacencyWhere))) {
					return;
				}
				adjacencyState = state;
				adjacencyReason = reason;
				adjacencyWhere = where;
			}
			publishIfAllowed();
		}

		/**
		 * Only updates counters and never publishes; the new counts appear at the next publish
		 * caused by another event.
		 */
		synchronized void adjacencyMembershipCheck(String where, boolean rejected) {
			adjacencyUsed = true;
			adjacencyState = "ACTIVATED";
			adjacencyReason = "MEMBERSHIP_CHECK_EXECUTED";
			adjacencyWhere = where;
			adjacencyMembershipChecks++;
			if (rejected) {
				adjacencyRowsRejected++;
			}
		}

		/**
		 * checks > 0 marks adjacency SIP as used, and a used flag already set stays set. State and
		 * reason are overwritten even after use, unlike in adjacencyDecision.
		 */
		void adjacencyRetired(long checks, long misses) {
			synchronized (this) {
				adjacencyUsed |= checks > 0L;
				adjacencyState = "RETIRED";
				adjacencyReason = "RUNTIME_COST_REJECTED[membershipChecks=" + checks + ",rowsRejected=" + misses + "]";
			}
			publishIfAllowed();
		}

		/**
		 * epochs is a preformatted string stored and rendered as given.
		 */
		void adaptivePlacement(String epochs, int finalDepth) {
			synchronized (this) {
				adaptiveUsed = true;
				adaptiveReason = "ACTIVATED";
				adaptiveEpochs = epochs;
				adaptiveFinalDepth = finalDepth;
			}
			publishIfAllowed();
		}

		/**
		 * Replaces this invocation's own fused telemetry rather than adding to it; a null snapshot
		 * is ignored. Adopted telemetry is kept separately and merged only at render time.
		 */
		void fusedTelemetry(LmdbFusedSipFactorizedRuntime.Telemetry telemetry) {
			if (telemetry == null) {
				return;
			}
			synchronized (this) {
				fusedTelemetry = telemetry;
			}
			publishIfAllowed();
		}

		/**
		 * Goes through the same power-of-two gate as the other updates.
		 */
		void publish() {
			publishIfAllowed();
		}

		/**
		 * Only the first call can publish; later calls return at once.
		 */
		void complete() {
			synchronized (this) {
				if (completed) {
					return;
				}
				completed = true;
			}
			publishIfAllowed();
		}

		/**
		 * Holding this lock keeps all fields consistent for one snapshot. With no order recorded
		 * yet, the entry plan is described instead. Membership counts print only after adjacency
		 * SIP was used, and kernels only when bind counts exist; the other fused sections always
		 * appear.
		 */
		private synchronized void render(StringBuilder out) {
			LmdbFusedSipFactorizedRuntime.Telemetry telemetry = LmdbNativeRuntimePlan.mergeTelemetry(fusedTelemetry,
					adoptedFusedTelemetry);
			out.append("\n  invocation[").append(index).append("]:");
			out.append("\n    status: ").append(completed ? "COMPLETED" : "ACTIVE_OR_PARTIAL");
			out.append("\n    opens: ").append(opens);
			out.append("\n    strategy: ").append(strategy);
			out.append("\n    initialBoundMask: 0x").append(Long.toHexString(initialBoundMask));
			out.append("\n    actualOrder:");
			if (actualOrder.isEmpty()) {
				out.append("\n      <not opened; entryPlan=")
						.append(LmdbNativeExplain.describe(entryPlan, slotNames, initialBoundMask)).append('>');
			} else {
				appendOrder(out, actualOrder, "      ");
			}
			out.append("\n    janino:");
			out.append("\n      used: ").append(janinoUsed);
			out.append("\n      reason: ").append(janinoReason);
			if (janinoRoute != null) {
				out.append("\n      route: ").append(janinoRoute);
			}
			if (!generatedOrder.isEmpty()) {
				out.append("\n      generatedOrder:");
				appendOrder(out, generatedOrder, "        ");
			}
			out.append("\n    adjacencyAccess:");
			out.append("\n      used: ").append(adjacencyAccessUsed);
			out.append("\n      attempts:");
			if (adjacencyAccesses.isEmpty()) {
				out.append("\n        <none; reason=NO_STATEMENT_ACCESS_REACHED>");
			} else {
				int accessIndex = 0;
				for (AdjacencyAccess access : adjacencyAccesses.values()) {
					access.render(out, accessIndex++);
				}
			}
			out.append("\n      measurements:");
			if (adjacencyMeasurement.total() == 0L && lmdbMeasurement.total() == 0L) {
				out.append("\n        <none; reason=NO_MEASURED_STATEMENT_ACCESS_COMPLETED>");
			} else {
				adjacencyMeasurement.render(out);
				lmdbMeasurement.render(out);
			}
			out.append("\n    adjacencySIP:");
			out.append("\n      used: ").append(adjacencyUsed);
			out.append("\n      scope: planner/interpreted");
			out.append("\n      state: ").append(adjacencyState);
			out.append("\n      reason: ").append(adjacencyReason);
			if (adjacencyWhere != null) {
				out.append("\n      where: ").append(adjacencyWhere);
			}
			if (adjacencyUsed) {
				out.append("\n      membershipChecks: ").append(adjacencyMembershipChecks);
				out.append("\n      rowsRejected: ").append(adjacencyRowsRejected);
			}
			out.append("\n    adaptiveFilterPlacement:");
			out.append("\n      used: ").append(adaptiveUsed);
			out.append("\n      scope: planner/interpreted");
			out.append("\n      reason: ").append(adaptiveReason);
			out.append("\n      epochs: ").append(adaptiveEpochs);
			out.append("\n      finalDepth: ")
					.append(adaptiveFinalDepth == null ? "<not applicable>" : adaptiveFinalDepth);
			renderKernels(out, telemetry.kernelBinds());
			renderRuntimeSip(out, telemetry);
			renderFactorization(out, telemetry.factorization());
			renderRuntimeFilters(out, telemetry);
		}

		private static void renderKernels(StringBuilder out, Map<String, Long> kernelBinds) {
			if (kernelBinds.isEmpty()) {
				return;
			}
			out.append("\n    kernels:");
			kernelBinds.forEach((key, count) -> out.append("\n      ").append(key).append(" binds=").append(count));
		}

		private static void renderRuntimeSip(StringBuilder out,
				LmdbFusedSipFactorizedRuntime.Telemetry telemetry) {
			// Reason order: used, with zero membership tests but some driven rows, means domains
			// drove the scan. Otherwise, active domains that went unused come next, then domains
			// installed but none active, then nothing installed.
			boolean used = telemetry.runtimeSipUsed();
			String reason;
			if (used) {
				reason = telemetry.sipTests() == 0L && telemetry.sipDrivenRows() > 0L
						? "ACTIVATED[DOMAIN_DRIVEN]" : "ACTIVATED";
			} else if (telemetry.activeDomainCount() > 0L) {
				reason = "DOMAINS_INSTALLED_BUT_NOT_CONSUMED";
			} else if (!telemetry.domains().isEmpty()) {
				reason = "NO_USEFUL_DOMAIN[all domains are ALL]";
			} else {
				reason = "NOT_ATTEMPTED[no generated/runtime SIP domain installed]";
			}
			out.append("\n    runtimeSIP:");
			out.append("\n      used: ").append(used);
			out.append("\n      scope: generated/factorized");
			out.append("\n      reason: ").append(reason);
			out.append("\n      activeDomains: ").append(telemetry.activeDomainCount());
			out.append("\n      installedDomains: ").append(telemetry.domains().size());
			out.append("\n      membershipTests: ").append(telemetry.sipTests());
			out.append("\n      domainDrivenRows: ").append(telemetry.sipDrivenRows());
			out.append("\n      rowsRejectedBeforeProbe: ").append(telemetry.sipRejects());
			out.append("\n      bypassedTests: ").append(telemetry.sipBypasses());
			out.append("\n      rejectionRatio: ").append(formatRatio(telemetry.sipRejectionRatio()));
			out.append("\n      retainedBytes: ").append(telemetry.retainedBytes());
			out.append("\n      memoryRefusals: ").append(telemetry.memoryRefusals());
			out.append("\n      domains:");
			if (telemetry.domains().isEmpty()) {
				out.append("\n        <none>");
				return;
			}
			// At most 16 entries are printed. The check fires when a 17th entry is reached, so a
			// list of exactly 16 shows no omission line.
			int rendered = 0;
			for (LmdbFusedSipFactorizedRuntime.DomainTelemetry domain : telemetry.domains()) {
				if (rendered++ == 16) {
					out.append("\n        ... (remaining domains omitted)");
					break;
				}
				out.append("\n        ").append(domain.id()).append(':');
				out.append("\n          label: ").append(domain.label());
				out.append("\n          producer: ").append(domain.producer());
				out.append("\n          representation: ").append(domain.representation());
				out.append("\n          exact: ").append(domain.exact());
				out.append("\n          cardinalityUpperBound: ").append(domain.cardinalityUpperBound());
				out.append("\n          buildNanos: ").append(domain.buildNanos());
				out.append("\n          claimedBytes: ").append(domain.claimedBytes());
				out.append("\n          estimatedRepresentationBytes: ").append(domain.estimatedBytes());
				out.append("\n          consumers: ").append(domain.consumers());
				out.append("\n          tests: ").append(domain.tests());
				out.append("\n          rejects: ").append(domain.rejects());
				out.append("\n          drivenRows: ").append(domain.drivenRows());
			}
		}

		private static void renderFactorization(StringBuilder out,
				LmdbFusedSipFactorizedRuntime.FactorizationTelemetry telemetry) {
			out.append("\n    factorization:");
			out.append("\n      used: ").append(telemetry.used());
			out.append("\n      scope: native/generated");
			out.append("\n      modes: ").append(telemetry.modes());
			out.append("\n      rootRows: ").append(telemetry.rootRows());
			out.append("\n      parentRows: ").append(telemetry.parentRows());
			out.append("\n      candidateRows: ").append(telemetry.candidateRows());
			out.append("\n      storedLanes: ").append(telemetry.storedLanes());
			out.append("\n      flatEquivalentRows: ").append(telemetry.flatEquivalentRows());
			out.append("\n      rowsRejectedBeforeMaterialization: ")
					.append(telemetry.rejectedBeforeMaterialization());
			out.append("\n      optionalNullLanes: ").append(telemetry.optionalNullLanes());
			out.append("\n      multiplicityExtra: ").append(telemetry.multiplicityExtra());
			out.append("\n      materializationBoundaries: ").append(telemetry.materializationBoundaries());
			out.append("\n      flattenedRows: ").append(telemetry.flattenedRows());
			out.append("\n      compressionRatio: ").append(formatRatio(telemetry.compressionRatio()));
			out.append("\n      admissionRefusals: ").append(telemetry.refusals());
		}

		private static void renderRuntimeFilters(StringBuilder out,
				LmdbFusedSipFactorizedRuntime.Telemetry telemetry) {
			// The section counts as used when any filter entry reports used.
			boolean used = telemetry.filters().stream().anyMatch(LmdbFusedSipFactorizedRuntime.FilterTelemetry::used);
			out.append("\n    runtimeFilterPlacement:");
			out.append("\n      used: ").append(used);
			out.append("\n      scope: generated/factorized");
			out.append("\n      reason: ").append(used ? "ACTIVATED"
					: "NOT_ATTEMPTED[no generated/factorized filter placement observed]");
			out.append("\n      filtersRelocated: ").append(telemetry.filtersRelocated());
			out.append("\n      tests: ").append(telemetry.relocatedFilterTests());
			out.append("\n      filters:");
			if (telemetry.filters().isEmpty()) {
				out.append("\n        <none>");
				return;
			}
			int rendered = 0;
			for (LmdbFusedSipFactorizedRuntime.FilterTelemetry filter : telemetry.filters()) {
				if (rendered++ == 16) {
					out.append("\n        ... (remaining filters omitted)");
					break;
				}
				out.append("\n        ").append(filter.id()).append(':');
				out.append("\n          label: ").append(filter.label());
				out.append("\n          originalStage: ").append(filter.originalStage());
				out.append("\n          selectedStage: ").append(filter.selectedStage());
				out.append("\n          learned: ").append(filter.learned());
				out.append("\n          placements: ").append(filter.placements());
				out.append("\n          moves: ").append(filter.moves());
				out.append("\n          observations: ").append(filter.observations());
				out.append("\n          tested: ").append(filter.tested());
				out.append("\n          accepted: ").append(filter.accepted());
				out.append("\n          elapsedNanos: ").append(filter.elapsedNanos());
				out.append("\n          downstreamRowsAvoided: ").append(filter.downstreamRowsAvoided());
			}
		}

		/**
		 * Locale.ROOT fixes '.' as the decimal separator whatever the default locale is; 0.25
		 * renders as 0.2500.
		 */
		private static String formatRatio(double ratio) {
			return String.format(Locale.ROOT, "%.4f", ratio);
		}

		/**
		 * Each entry goes on its own line, numbered from 0.
		 */
		private static void appendOrder(StringBuilder out, List<String> order, String indent) {
			for (int i = 0; i < order.size(); i++) {
				out.append('\n').append(indent).append(i).append(": ").append(order.get(i));
			}
		}

		/**
		 * Grouping key for adjacency accesses; bound flags replace the ids, so accesses that
		 * differ only in bound values fall into one group.
		 */
		private record AdjacencyAccessKey(String source, String outcome, String reason,
				StatementOrder requestedOrder, boolean subjectBound, boolean predicateBound, boolean objectBound,
				boolean contextBound, String where) {
		}

		/**
		 * One group of accesses, with the ids of its first access kept as a sample; count is how
		 * many accesses fell into it.
		 */
		private static final class AdjacencyAccess {
			private final String source;
			private final String outcome;
			private final String reason;
			private final StatementOrder requestedOrder;
			private final long subj;
			private final long pred;
			private final long obj;
			private final long ctx;
			private final String where;
			private long count = 1L;

			private AdjacencyAccess(String source, String outcome, String reason, StatementOrder requestedOrder,
					long subj, long pred, long obj, long ctx, String where) {
				this.source = source;
				this.outcome = outcome;
				this.reason = reason;
				this.requestedOrder = requestedOrder;
				this.subj = subj;
				this.pred = pred;
				this.obj = obj;
				this.ctx = ctx;
				this.where = where;
			}

			/**
			 * Returns true at counts 2, 4, 8 and so on, matching the other power-of-two gates.
			 */
			private boolean incrementAndShouldPublish() {
				count++;
				return (count & count - 1L) == 0L;
			}

			/**
			 * The ADJACENCY source is shown as IN_MEMORY_ADJACENCY, matching the measurement
			 * label. bindingValues states whether the shown ids belong to the only access or are a
			 * sample from several.
			 */
			private void render(StringBuilder out, int index) {
				out.append("\n        ").append(index).append(':');
				out.append("\n          source: ")
						.append("ADJACENCY".equals(source) ? "IN_MEMORY_ADJACENCY" : source);
				out.append("\n          outcome: ").append(outcome);
				out.append("\n          reason: ").append(reason);
				out.append("\n          where: ").append(where);
				out.append("\n          requestedOrder: ")
						.append(requestedOrder == null ? "<default>" : requestedOrder);
				out.append("\n          subject: ");
				appendTerm(out, subj);
				out.append("\n          predicate: ");
				appendTerm(out, pred);
				out.append("\n          object: ");
				appendTerm(out, obj);
				out.append("\n          context: ");
				appendTerm(out, ctx);
				out.append("\n          bindingValues: ")
						.append(count == 1L ? "exact" : "representative (aggregated by bound/unbound shape)");
				out.append("\n          opens: ").append(count);
			}

			private static void appendTerm(StringBuilder out, long value) {
				// Non-positive ids print as UNBOUND, matching the boundness test of the grouping
				// key.
				if (value <= 0L) {
					out.append("UNBOUND");
				} else {
					out.append("BOUND[").append(value).append(']');
				}
			}
		}

		/**
		 * Running totals for reads from one source; completed plus censored make up the total.
		 */
		private static final class AdjacencyMeasurement {
			private final String source;
			private long completed;
			private long censored;
			private long scannedRows;
			private long matchedRows;
			private long filteredRows;

			private AdjacencyMeasurement(String source) {
				this.source = source;
			}

			/**
			 * Each call counts as completed or censored and adds the row counts. It then reports
			 * whether the new total is a power of two: totals 1, 2 and 4 give true, 3 gives false.
			 */
			private boolean add(long scanned, long matched, long filtered, boolean isCensored) {
				if (isCensored) {
					censored++;
				} else {
					completed++;
				}
				scannedRows += scanned;
				matchedRows += matched;
				filteredRows += filtered;
				long total = total();
				return (total & total - 1L) == 0L;
			}

			private long total() {
				return completed + censored;
			}

			private void clear() {
				completed = 0L;
				censored = 0L;
				scannedRows = 0L;
				matchedRows = 0L;
				filteredRows = 0L;
			}

			/**
			 * Plain addition of another measurement's counters, with no publish signal.
			 */
			private void merge(AdjacencyMeasurement other) {
				completed += other.completed;
				censored += other.censored;
				scannedRows += other.scannedRows;
				matchedRows += other.matchedRows;
				filteredRows += other.filteredRows;
			}

			/**
			 * A source with no recorded reads prints nothing, so either source can be absent from
			 * the output.
			 */
			private void render(StringBuilder out) {
				if (total() == 0L) {
					return;
				}
				out.append("\n        ").append(source).append(':');
				out.append("\n          completed: ").append(completed);
				out.append("\n          censored: ").append(censored);
				out.append("\n          rowsScannedActual: ").append(scannedRows);
				out.append("\n          rowsMatchedActual: ").append(matchedRows);
				out.append("\n          rowsFilteredActual: ").append(filteredRows);
			}
		}
	}
}
