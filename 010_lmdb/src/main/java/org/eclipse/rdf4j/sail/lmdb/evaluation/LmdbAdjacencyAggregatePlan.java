/*
 * Answers SPARQL COUNT aggregates over a single statement pattern, optionally wrapped in plain
 * slot copies, by reading LMDB prefix-run cursors, adjacency key-domain cardinalities and node
 * metadata instead of materialising matching rows. tryCreate inspects the plan and aggregate specs
 * once and either declines with null or fixes the pattern shape into final fields. For each row,
 * handles confirms the row's bindings match that shape; quote and estimateWork price the work;
 * evaluate answers it. Evaluation splits into fixed-predicate paths and variable-predicate paths.
 * The variable-predicate paths first load a PredicateCatalog of every predicate with its row
 * count, then heap-merge one cursor per predicate through CursorMerge. Both catalog and merge
 * reserve memory in the query ledger and release it on close; any method returning null means this
 * plan declines and the caller must use another strategy.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.OptionalLong;

import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryBindingSet;
import org.eclipse.rdf4j.sail.lmdb.LmdbPrefixRunCursor;
import org.eclipse.rdf4j.sail.lmdb.LmdbPrefixRunPlan;
import org.eclipse.rdf4j.sail.lmdb.LmdbQueryMemoryManager;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

/**
 * Answers COUNT aggregates over a single statement pattern from LMDB adjacency prefix runs and metadata.
 */
final class LmdbAdjacencyAggregatePlan implements NativeAggregatePhysicalPlan.Producer {
	private static final String ENABLED_PROPERTY = "rdf4j.lmdb.directAdjacency.scanAggregates.enabled";
	/**
	 * Field codes: 0, 1 and 2 are the subject, predicate and object positions that Counts.distinct
	 * reports. STAR and CONSTANT are negative, so they never collide with a quad position, which
	 * resolve only accepts when non-negative.
	 */
	private static final int STAR = -1;
	private static final int CONSTANT = -2;

	/**
	 * Constant ids below are -1L when the position is unbound in the pattern.
	 */
	private final PatternPlan pattern;
	private final int groupSlot;
	private final int groupField;
	/**
	 * Id of the constant the group slot resolves to, or -1L when the group is a pattern position
	 * or there is no group.
	 */
	private final long groupConstant;
	private final CountChannel[] channels;
	private final long predicate;
	private final long subject;
	private final long object;
	/**
	 * Null means no graph restriction; an empty array means no graph is accepted, so every plane
	 * scan under it yields nothing.
	 */
	private final long[] acceptedContexts;
	private final boolean namedContextsOnly;

	private LmdbAdjacencyAggregatePlan(PatternPlan pattern, int groupSlot, int groupField, long groupConstant,
			CountChannel[] channels, long predicate, long subject, long object, long[] acceptedContexts,
			boolean namedContextsOnly) {
		this.pattern = pattern;
		this.groupSlot = groupSlot;
		this.groupField = groupField;
		this.groupConstant = groupConstant;
		this.channels = channels;
		this.predicate = predicate;
		this.subject = subject;
		this.object = object;
		this.acceptedContexts = acceptedContexts;
		this.namedContextsOnly = namedContextsOnly;
	}

	/**
	 * Returns null whenever any part of the query shape falls outside what the count paths can
	 * answer; debug prints the reason only when the codegen debug property is set.
	 */
	static LmdbAdjacencyAggregatePlan tryCreate(SlotPlan plan, int[] groupSlots, AggregateSpec[] aggregates) {
		if (!enabled()) {
			return null;
		}
		ResolvedInput input = ResolvedInput.tryCreate(plan);
		if (input == null) {
			debug("input=" + plan.getClass().getSimpleName());
			return null;
		}
		// Declines more than one group slot, an empty aggregate list, a key range with an unbound
		// predicate, and repeated variables. It also declines a subject or object position that is
		// neither a slot nor a constant.
		if (groupSlots.length > 1 || aggregates.length == 0
				|| (input.pattern.range != null && !input.pattern.p.isConstant())
				|| input.pattern.hasRepeatedSlot()
				|| (!input.pattern.s.hasSlot() && !input.pattern.s.isConstant())
				|| (!input.pattern.o.hasSlot() && !input.pattern.o.isConstant())) {
			debug("pattern group=" + groupSlots.length
					+ " aggregates=" + aggregates.length
					+ " range=" + (input.pattern.range != null)
					+ " contexts=" + input.pattern.contexts.isFixed()
					+ " named=" + input.pattern.namedContextScope
					+ " repeated=" + input.pattern.hasRepeatedSlot()
					+ " cConstant=" + input.pattern.c.isConstant()
					+ " sSlot=" + input.pattern.s.hasSlot()
					+ " oSlot=" + input.pattern.o.hasSlot()
					+ " sConstant=" + input.pattern.s.isConstant()
					+ " oConstant=" + input.pattern.o.isConstant());
			return null;
		}

		// With no group slot the group acts as STAR. A real group slot must resolve to subject,
		// predicate, object or a usable constant; the fourth position, field 3, is refused.
		ResolvedValue group = groupSlots.length == 0 ? ResolvedValue.star() : input.resolve(groupSlots[0]);
		if (group == null || group.field == 3
				|| (groupSlots.length > 0 && group.field == STAR)) {
			debug("group=" + group);
			return null;
		}

		// Each aggregate must be a COUNT and cannot be a DISTINCT over several row slots. Its
		// argument becomes a field code: wildcard gives STAR, a slot gives its resolved position,
		// and a constant other than -1L or 0L gives CONSTANT.
		CountChannel[] channels = new CountChannel[aggregates.length];
		for (int i = 0; i < aggregates.length; i++) {
			AggregateSpec aggregate = aggregates[i];
			if (aggregate.kind != AggKind.COUNT
					|| (aggregate.rowSlots != null && aggregate.distinct)) {
				debug("aggregate kind=" + aggregate.kind
						+ " rowDistinct=" + (aggregate.rowSlots != null && aggregate.distinct));
				return null;
			}
			ResolvedValue value;
			if (aggregate.isWildcardCount()) {
				value = ResolvedValue.star();
			} else if (aggregate.slot >= 0) {
				value = input.resolve(aggregate.slot);
			} else if (aggregate.constant == -1L) {
				return null;
			} else if (aggregate.constant == 0L) {
				return null;
			} else {
				value = ResolvedValue.constant(aggregate.constant);
			}
			if (value == null || value.field == 3) {
				debug("aggregate value=" + value);
				return null;
			}
			channels[i] = new CountChannel(aggregate.name, value.field, aggregate.distinct);
		}

		// A constant predicate id of 0 is declined, because -1L and 0 are both treated as "no id"
		// by the constant resolution rules.
		long predicate = input.pattern.p.isConstant() ? input.pattern.p.constant : -1L;
		if (predicate == 0L) {
			return null;
		}
		long subject = input.pattern.s.isConstant() ? input.pattern.s.constant : -1L;
		long object = input.pattern.o.isConstant() ? input.pattern.o.constant : -1L;
		long[] acceptedContexts = input.pattern.contexts.isFixed() ? input.pattern.contexts.ids : null;
		// A constant graph narrows the accepted set to that one id. For example, fixed contexts
		// {5, 7} with constant graph 9 give an empty array, so no statement qualifies. A constant
		// 0 under a named-graph scope is also emptied.
		if (input.pattern.c.isConstant()) {
			if ((acceptedContexts != null && !input.pattern.contexts.contains(input.pattern.c.constant))
					|| (input.pattern.namedContextScope && input.pattern.c.constant == 0L)) {
				acceptedContexts = new long[0];
			} else {
				acceptedContexts = new long[] { input.pattern.c.constant };
			}
		}

		return new LmdbAdjacencyAggregatePlan(input.pattern,
				groupSlots.length == 0 ? -1 : groupSlots[0],
				group.field, group.constant, channels, predicate, subject, object, acceptedContexts,
				input.pattern.namedContextScope);
	}

	private static void debug(String reason) {
		if (Boolean.getBoolean("rdf4j.lmdb.janinoCodegen.debug")) {
			System.err.println("[adjacency-aggregate] decline: " + reason);
		}
	}

	/**
	 * The row must leave unbound every position the plan treats as a variable, and must agree with
	 * each constant subject or object. When the predicate is constant, the row's predicate slot is
	 * not checked.
	 */
	boolean handles(RowState row) {
		return enabled()
				&& (subject != -1L
						? pattern.s.lookup(row.slots) == subject
						: pattern.s.lookup(row.slots) == -1L)
				&& (object != -1L
						? pattern.o.lookup(row.slots) == object
						: pattern.o.lookup(row.slots) == -1L)
				&& (pattern.c.isConstant()
						|| pattern.c.lookup(row.slots) == -1L)
				&& (predicate != -1L
						|| pattern.p.lookup(row.slots) == -1L);
	}

	/**
	 * Read on every call, so toggling the property affects plans already built; an unset property
	 * means enabled, and any value other than a case-insensitive "true" disables.
	 */
	private static boolean enabled() {
		String configured = System.getProperty(ENABLED_PROPERTY);
		return configured == null || Boolean.parseBoolean(configured);
	}

	/** Estimates the LMDB work of answering this aggregate for the given row. */
	LmdbNativeWork estimateWork(RowState row) {
		if (!handles(row)) {
			return LmdbNativeWork.UNKNOWN;
		}
		NativeAggregatePhysicalPlan.Work physical = quote(row);
		if (physical != null) {
			LmdbNativeCostVector operations = physical.input().operations().plus(physical.extra());
			double low = 0;
			double high = 0;
			for (LmdbNativeCostVector.Feature feature : LmdbNativeCostVector.Feature.values()) {
				low = boundedAdd(low, operations.low(feature));
				high = boundedAdd(high, operations.high(feature));
			}
			return LmdbNativeWork.between(low, high);
		}
		// For a variable predicate answerable from node metadata, the work is one lookup per
		// distinct subject or object domain plus one per channel. For example, COUNT(DISTINCT ?s)
		// and COUNT(*) give 1 + 2 = 3.
		if (predicate == -1L) {
			try {
				Counts counts = completeNodeDomainCounts(row.source, row.cancellation);
				return counts == null ? LmdbNativeWork.UNKNOWN : LmdbNativeWork.exact(
						(needsDistinct(0) ? 1 : 0) + (needsDistinct(2) ? 1 : 0)
								+ channels.length);
			} catch (IOException exception) {
				throw new QueryEvaluationException(exception);
			}
		}
		if (subject != -1L || object != -1L
				|| acceptedContexts != null || namedContextsOnly || pattern.range != null) {
			return LmdbNativeWork.UNKNOWN;
		}
		OptionalLong subjects = row.source.adjacencyKeyDomainCardinality(predicate, true);
		OptionalLong objects = row.source.adjacencyKeyDomainCardinality(predicate, false);
		// When grouping by subject or object, the range runs from one visit per root up to 1 +
		// roots × (2 + channels). For example, 100 subjects and 2 channels give 100 to 401. A
		// DISTINCT over the opposite endpoint is left unpriced.
		if (groupField == 0 || groupField == 2) {
			OptionalLong groups = groupField == 0 ? subjects : objects;
			if (groups.isEmpty()) {
				return LmdbNativeWork.UNKNOWN;
			}
			double roots = groups.getAsLong();
			int opposite = groupField == 0 ? 2 : 0;
			if (needsDistinct(opposite)) {
				return LmdbNativeWork.UNKNOWN;
			}
			return LmdbNativeWork.between(roots, 1 + roots * (2.0 + channels.length));
		}
		// For an ungrouped fixed predicate, each needed metadata source (the predicate-prefix run
		// for row totals, and each endpoint domain for DISTINCT) adds one lookup; a missing source
		// makes the work unknown.
		int lookups = 0;
		if (needsRows() || needsDistinct(-1)
				|| needsDistinct(-2)
				|| needsDistinct(1)) {
			LmdbPrefixRunPlan totals = row.source.prefixRunPlan(
					new int[] { 1 }, -1L,
					predicate, -1L, -1L);
			if (totals == null || !totals.usesAdjacency()) {
				return LmdbNativeWork.UNKNOWN;
			}
			lookups++;
		}
		if (needsDistinct(0)) {
			if (subjects.isEmpty()) {
				return LmdbNativeWork.UNKNOWN;
			}
			lookups++;
		}
		if (needsDistinct(2)) {
			if (objects.isEmpty()) {
				return LmdbNativeWork.UNKNOWN;
			}
			lookups++;
		}
		return LmdbNativeWork.exact(lookups + channels.length);
	}

	@Override
	public String properties() {
		return "ADJACENCY_COUNT[fixedPredicate=" + (predicate != -1L)
				+ ",groupField=" + groupField
				+ ",rootHeap=" + (predicate == -1L)
				+ ",channels=" + Arrays.toString(Arrays.stream(channels)
						.map(channel -> channel.field + ":" + channel.distinct).toArray(String[]::new)) + "]";
	}

	@Override
	public NativeAggregatePhysicalPlan.KeyProperties keyProperties() {
		return new NativeAggregatePhysicalPlan.KeyProperties(groupSlot < 0
				? LmdbNativePhysicalVariantKey.GroupingMode.NONE
				: LmdbNativePhysicalVariantKey.GroupingMode.STREAMING_GROUPS, false);
	}

	@Override
	public NativeAggregatePhysicalPlan.Work quote(RowState row) {
		row.cancellation.check();
		if (!handles(row) || subject != -1L
				|| object != -1L || acceptedContexts != null
				|| namedContextsOnly || pattern.range != null) {
			return null;
		}
		NativeLmdbQuerySource backing = row.source;
		while (backing instanceof SyntheticValueSource synthetic) {
			backing = synthetic.delegate;
		}
		if (!backing.hasCanonicalIds()) {
			return null;
		}
		try {
			if (predicate != -1L) {
				// With a fixed predicate, an ungrouped query answered from plane metadata costs
				// one lookup per channel. Grouping by subject or object costs one input and one
				// output per root of that direction.
				if (groupSlot < 0 && reducesCompleteVisiblePlaneFromMetadata(row, predicate)) {
					return metadataWork(channels.length, 0);
				}
				if (groupField != 0 && groupField != 2) {
					return null;
				}
				int opposite = groupField == 0 ? 2 : 0;
				LmdbPrefixRunPlan plan = row.source.prefixRunPlan(new int[] { groupField },
						-1L, predicate, -1L, -1L);
				OptionalLong roots = row.source.adjacencyKeyDomainCardinality(
						predicate, groupField == 0);
				if (needsDistinct(opposite) || plan == null || !plan.usesAdjacency() || roots.isEmpty()) {
					return null;
				}
				double count = roots.getAsLong();
				return new NativeAggregatePhysicalPlan.Work(new NativeAggregateCostQuotes.Input(count, count, 1,
						0, 0), LmdbNativeCostVector.point(
								LmdbNativeCostVector.Feature.OUTPUT_MATERIALIZATION, count));
			}
			// With a variable predicate, node-domain metadata is tried first. Otherwise the
			// predicate catalog must be an adjacency run keyed by the predicate alone.
			Counts counts = completeNodeDomainCounts(row.source, row.cancellation);
			if (counts != null) {
				return metadataWork(channels.length, 0);
			}
			LmdbPrefixRunPlan catalog = row.source.prefixRunPlan(new int[] { 1 },
					-1L, -1L, -1L, -1L);
			if (catalog == null || !catalog.usesAdjacency() || catalog.prefixLength() != 1
					|| !Arrays.equals(catalog.prefixFields(), new int[] { 1 })) {
				return null;
			}
			// Only global or predicate-grouped shapes are priced here; grouping by subject or
			// object with a variable predicate falls through to a null quote.
			if (groupField != 0 && groupField != 2) {
				try (NativeLmdbQuerySource.NativeProbe probe = row.source.newProbe();
						NativeLmdbQuerySource.WildcardAdjacency planes = probe.wildcardAdjacency(true)) {
					if (planes == null) {
						return null;
					}
					double visits = 0;
					double minimumUpdates = 0;
					double largestSubjects = 0;
					double largestObjects = 0;
					int visiblePlanes = 0;
					// Each predicate plane with at least one outgoing root is visible. Its
					// DISTINCT subject or object domains add to the merge visits, except when
					// grouping by predicate, where they are not accumulated.
					for (int ordinal = 0; ordinal < planes.predicateCount(); ordinal++) {
						row.cancellation.check();
						OptionalLong outgoingRoots =
								row.source.adjacencyKeyDomainCardinality(planes.predicateAt(ordinal), true);
						if (outgoingRoots.isEmpty()) {
							return null;
						}
						long planeRoots = outgoingRoots.getAsLong();
						if (planeRoots == 0) {
							continue;
						}
						visiblePlanes++;
						long planePredicate = planes.predicateAt(ordinal);
						for (int endpoint : new int[] { 0, 2 }) {
							if (needsDistinct(endpoint)) {
								LmdbPrefixRunPlan rootPlan = row.source.prefixRunPlan(new int[] { endpoint },
										-1L, planePredicate, -1L, -1L);
								OptionalLong count =
										row.source.adjacencyKeyDomainCardinality(planePredicate,
												endpoint == 0);
								if (rootPlan == null || !rootPlan.usesAdjacency() || count.isEmpty()) {
									return null;
								}
								if (groupField != 1) {
									visits = boundedAdd(visits, count.getAsLong());
									if (endpoint == 0) {
										largestSubjects = Math.max(largestSubjects, count.getAsLong());
									} else {
										largestObjects = Math.max(largestObjects, count.getAsLong());
									}
								}
							}
						}
					}
					// With no merge visits, the answer is pure metadata: one catalog lookup plus
					// (1 + channels) per visible plane, with one output group per plane when
					// grouped.
					if (visits == 0) {
						return metadataWork(1 + visiblePlanes * (1.0 + channels.length),
								groupSlot < 0 ? 0 : visiblePlanes);
					}
					// The minimum update count is the largest subject domain plus the largest
					// object domain. Heap comparisons are visits × ceil(log2(max(2, planes))); for
					// example, 1000 visits over 5 planes give 3 × 1000 = 3000, bounded between 0
					// and 6000.
					minimumUpdates = boundedAdd(largestSubjects, largestObjects);
					double comparisons = visits * Math.ceil(Math.log(Math.max(2, visiblePlanes)) / Math.log(2));
					LmdbNativeCostVector heap = LmdbNativeCostVector.bounds(
							LmdbNativeCostVector.Feature.SORT_N_LOG2_N, 0,
							Math.min(Double.MAX_VALUE, comparisons), Math.min(Double.MAX_VALUE, 2 * comparisons));
					return new NativeAggregatePhysicalPlan.Work(
							new NativeAggregateCostQuotes.Input(visits, visits,
									1 + visiblePlanes * (1.0 + channels.length), 0, 0, minimumUpdates, visits,
									LmdbNativeCostVector.zero()), heap);
				}
			}
			return null;
		} catch (IOException exception) {
			throw new QueryEvaluationException(exception);
		}
	}

	@Override
	public NativeAggregatePhysicalPlan.ColdAnchor coldAnchor(RowState row,
			NativeAggregatePhysicalPlan.Work quotedWork) {
		if (quotedWork == null) {
			return null;
		}
		row.cancellation.check();
		return new NativeAggregatePhysicalPlan.ColdAnchor(
				"complete visible predicate/endpoint domains and run headers answer the admitted COUNT channels "
						+ "without reconstructing their statement payload mappings",
				"ledger-owned catalog and cursor heads retain at most one root per visible plane and count channel; "
						+ "no input-cardinality membership set is built; global output is one mapping and grouped generated "
						+ "output uses ledger-bounded replay");
	}

	/**
	 * Zero groups add no output cost; otherwise output materialisation is charged once per group.
	 */
	private static NativeAggregatePhysicalPlan.Work metadataWork(double lookups, double groups) {
		LmdbNativeCostVector scaleInOutputDimension = groups == 0 ? LmdbNativeCostVector.zero()
				: LmdbNativeCostVector.point(LmdbNativeCostVector.Feature.OUTPUT_MATERIALIZATION, groups);
		return new NativeAggregatePhysicalPlan.Work(new NativeAggregateCostQuotes.Input(groups, 0, lookups, 0, 0),
				scaleInOutputDimension);
	}

	/**
	 * Caps the sum at Double.MAX_VALUE so an overflow to infinity cannot leak into cost
	 * comparisons.
	 */
	private static double boundedAdd(double left, double right) {
		return Math.min(Double.MAX_VALUE, left + right);
	}

	/** Reports whether an ungrouped COUNT over one fixed predicate can be answered from plane metadata. */
	boolean reducesCompleteVisiblePlaneFromMetadata(RowState row, long fixedPredicate) {
		if (!handles(row) || predicate != fixedPredicate
				|| predicate == -1L || groupSlot >= 0
				|| subject != -1L
				|| object != -1L || acceptedContexts != null
				|| namedContextsOnly || pattern.range != null) {
			return false;
		}
		NativeLmdbQuerySource backing = row.source;
		while (backing instanceof SyntheticValueSource synthetic) {
			backing = synthetic.delegate;
		}
		if (!backing.hasCanonicalIds()) {
			return false;
		}
		boolean rows = false;
		for (CountChannel channel : channels) {
			if (channel.distinct && (channel.field == 0
					|| channel.field == 2)) {
				if (row.source.adjacencyKeyDomainCardinality(predicate,
						channel.field == 0).isEmpty()) {
					return false;
				}
			} else {
				rows = true;
			}
		}
		if (rows) {
			LmdbPrefixRunPlan totals = row.source.prefixRunPlan(
					new int[] { 1 }, -1L,
					predicate, -1L,
					-1L);
			if (totals == null || !totals.usesAdjacency()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Reports whether the predicate catalog can answer this COUNT shape: the predicate is unbound, the endpoints
	 * and graph are unrestricted, grouping is global or by predicate, and DISTINCT is counted only over the
	 * predicate or non-field values.
	 */
	boolean reducesCompleteVisiblePredicateCatalog(RowState row) {
		// The same unrestricted-pattern and canonical-id preconditions as quote, limited to
		// global, constant or predicate grouping.
		if (!handles(row) || predicate != -1L
				|| subject != -1L
				|| object != -1L || acceptedContexts != null
				|| namedContextsOnly || pattern.range != null
				|| (groupField != STAR && groupField != CONSTANT
						&& groupField != 1)) {
			return false;
		}
		NativeLmdbQuerySource backing = row.source;
		while (backing instanceof SyntheticValueSource synthetic) {
			backing = synthetic.delegate;
		}
		if (!backing.hasCanonicalIds()) {
			return false;
		}
		for (CountChannel channel : channels) {
			// DISTINCT subjects or objects cannot be read from the predicate catalog.
			if (channel.distinct && channel.field != STAR && channel.field != CONSTANT
					&& channel.field != 1) {
				return false;
			}
		}
		LmdbPrefixRunPlan catalog = row.source.prefixRunPlan(new int[] { 1 },
				-1L, -1L, -1L, -1L);
		return catalog != null && catalog.usesAdjacency() && catalog.prefixLength() == 1
				&& Arrays.equals(catalog.prefixFields(), new int[] { 1 });
	}

	/**
	 * A null result means the count paths declined mid-way. The scan phase span is marked complete
	 * only when a result was produced, and I/O failures are rethrown as query evaluation failures.
	 */
	List<BindingSet> evaluate(NativeGroupIteration owner, RowState row) {
		if (!handles(row)) {
			return null;
		}
		try (NativeExecutionPhaseEvent.Span scan =
				NativeExecutionPhaseEvent.inputStage("scan", row.cancellation)) {
			List<BindingSet> result = predicate == -1L
					? evaluateVariablePredicate(owner) : evaluateFixedPredicate(owner, predicate);
			if (result != null) {
				scan.complete();
			}
			return result;
		} catch (IOException exception) {
			throw new QueryEvaluationException(exception);
		}
	}

	/**
	 * Without fixed endpoints, grouping by subject or object streams roots. Otherwise one plane
	 * summary is produced, keyed by the constant group or, when grouping by predicate, by the
	 * fixed predicate itself.
	 */
	private List<BindingSet> evaluateFixedPredicate(NativeGroupIteration owner, long fixedPredicate)
			throws IOException {
		if (subject == -1L && object == -1L) {
			if (groupField == 0 || groupField == 2) {
				return groupedDirectional(owner, fixedPredicate, groupField == 0);
			}
			Counts counts = planeCounts(owner.source, fixedPredicate);
			if (counts == null) {
				return null;
			}
			// A grouped query over an empty plane yields no group at all rather than a zero-count
			// row.
			if (groupSlot >= 0 && !counts.hasInput()) {
				return List.of();
			}
			long groupId = groupSlot < 0 ? -1L
					: groupConstant != -1L ? groupConstant : fixedPredicate;
			return List.of(binding(owner, groupId, counts));
		}
		return fixedEndpointCounts(owner, fixedPredicate);
	}

	/** Counts the runs under a fixed root endpoint, optionally narrowed to one fixed neighbour. */
	private List<BindingSet> fixedEndpointCounts(NativeGroupIteration owner, long fixedPredicate)
			throws IOException {
		boolean outgoing = subject != -1L;
		long fixedRoot = outgoing ? subject : object;
		long fixedNeighbor = outgoing ? object : subject;
		int rootField = outgoing ? 0 : 2;
		int neighborField = outgoing ? 2 : 0;
		LmdbPrefixRunPlan runPlan = contextual(owner.source.prefixRunPlan(new int[] { rootField, neighborField },
				-1L, fixedPredicate, -1L, -1L));
		if (runPlan == null || !runPlan.usesAdjacency()) {
			return null;
		}
		// A builder is opened only when grouping by the root or neighbour endpoint; other
		// groupings produce a single summary binding.
		try (NativeReplayBindingList.Builder groups = groupField == rootField || groupField == neighborField
				? owner.collectResults() : null) {
			long rows = 0;
			long distinctNeighbors = 0;
			try (LmdbPrefixRunCursor cursor = owner.source.prefixRuns(runPlan,
					-1L, fixedPredicate, -1L, -1L, true)) {
				if (cursor == null) {
					return null;
				}
				long[] seek = fixedNeighbor == -1L
						? new long[] { fixedRoot } : new long[] { fixedRoot, fixedNeighbor };
				if (cursor.seekTo(seek)) {
					while (cursor.next()) {
						long root = cursor.prefixValue(rootField);
						long neighbor = cursor.prefixValue(neighborField);
						if (root != fixedRoot
								|| (fixedNeighbor != -1L
										&& neighbor != fixedNeighbor)) {
							break;
						}
						long runRows = cursor.runRowCount();
						rows = Math.addExact(rows, runRows);
						distinctNeighbors++;
						// Grouping by neighbour emits one binding per run, each counting only that
						// run's rows with every distinct count at 1.
						if (groups != null && groupField == neighborField) {
							groups.add(binding(owner, neighbor, new Counts(runRows, 1, 1, 1)));
						}
					}
				}
			}
			// The fixed endpoint and the predicate each count as one distinct value when any row
			// matched; the free endpoint counts one distinct value per run.
			Counts counts = outgoing
					? new Counts(rows, rows > 0 ? 1 : 0, rows > 0 ? 1 : 0, distinctNeighbors)
					: new Counts(rows, distinctNeighbors, rows > 0 ? 1 : 0, rows > 0 ? 1 : 0);
			if (groups != null) {
				// Grouping by the fixed root emits one group only when it had rows.
				if (groupField == rootField && rows > 0) {
					groups.add(binding(owner, fixedRoot, counts));
				}
				return groups.finish();
			}
			if (groupSlot >= 0 && rows == 0) {
				return List.of();
			}
			long groupId = groupSlot < 0 ? -1L
					: groupConstant != -1L ? groupConstant : fixedPredicate;
			return List.of(binding(owner, groupId, counts));
		}
	}

	/**
	 * When DISTINCT neighbours are needed on an unrestricted plane, the per-run metadata count is
	 * tried first. A null from that attempt falls back to scanning with the neighbour in the
	 * prefix.
	 */
	private List<BindingSet> groupedDirectional(NativeGroupIteration owner, long fixedPredicate, boolean outgoing)
			throws IOException {
		int neighborField = outgoing ? 2 : 0;
		if (needsDistinct(neighborField)
				&& acceptedContexts == null && !namedContextsOnly && pattern.range == null) {
			List<BindingSet> metadata = groupedDirectional(owner, fixedPredicate, outgoing, true);
			if (metadata != null) {
				return metadata;
			}
		}
		return groupedDirectional(owner, fixedPredicate, outgoing, false);
	}

	/**
	 * Relies on the cursor returning runs ordered by root, so all runs of one root are adjacent
	 * and a change of root closes that root's group.
	 */
	private List<BindingSet> groupedDirectional(NativeGroupIteration owner, long fixedPredicate, boolean outgoing,
			boolean metadataDistinctNeighbors)
			throws IOException {
		int rootField = outgoing ? 0 : 2;
		int neighborField = outgoing ? 2 : 0;
		boolean needDistinctNeighbors = needsDistinct(neighborField);
		// Counting distinct neighbours by scanning needs the neighbour in the run prefix.
		int[] prefixFields = !needDistinctNeighbors || metadataDistinctNeighbors
				? new int[] { rootField } : new int[] { rootField, neighborField };
		LmdbPrefixRunPlan runPlan = contextual(owner.source.prefixRunPlan(prefixFields,
				-1L, fixedPredicate,
				-1L,
				-1L));
		if (runPlan == null || !runPlan.usesAdjacency()) {
			return null;
		}
		try (NativeReplayBindingList.Builder results = owner.collectResults();
				LmdbPrefixRunCursor cursor = owner.source.prefixRuns(runPlan,
						-1L, fixedPredicate,
						-1L, -1L, true)) {
			if (cursor == null) {
				return null;
			}
			long currentRoot = -1L;
			long rows = 0;
			long distinctNeighbors = 0;
			while (cursor.next()) {
				long root = cursor.prefixValue(rootField);
				if (currentRoot != -1L && root != currentRoot) {
					results.add(binding(owner, currentRoot, groupCounts(rows, currentRoot,
							fixedPredicate, distinctNeighbors)));
					rows = 0;
					distinctNeighbors = 0;
				}
				currentRoot = root;
				rows = Math.addExact(rows, cursor.runRowCount());
				// The metadata count is assigned rather than summed, so the root keeps its last
				// run's value. A negative count declines the whole result.
				if (metadataDistinctNeighbors) {
					distinctNeighbors = cursor.distinctNeighborCount();
					if (distinctNeighbors < 0) {
						return null;
					}
					LmdbPrefixRunPlan.recordMetadataCount();
				} else if (needDistinctNeighbors) {
					distinctNeighbors++;
				}
			}
			if (currentRoot != -1L) {
				results.add(binding(owner, currentRoot, groupCounts(rows, currentRoot,
						fixedPredicate, distinctNeighbors)));
			}
			return results.finish();
		}
	}

	/**
	 * Inside one directional group the root endpoint and the predicate are each a single distinct
	 * value, and the neighbour count fills the other endpoint.
	 */
	private Counts groupCounts(long rows, long root, long fixedPredicate, long distinctNeighbors) {
		return groupField == 0
				? new Counts(rows, 1, 1, distinctNeighbors)
				: new Counts(rows, distinctNeighbors, 1, 1);
	}

	/**
	 * Node-domain metadata answers first when it applies. Otherwise the predicate catalog drives a
	 * per-predicate loop (grouping by predicate), a cursor merge (grouping by subject or object),
	 * or a global sum.
	 */
	private List<BindingSet> evaluateVariablePredicate(NativeGroupIteration owner) throws IOException {
		Counts metadata = completeNodeDomainCounts(owner.source, owner.cancellation);
		if (metadata != null) {
			return groupSlot >= 0 && !metadata.hasInput() ? List.of()
					: List.of(binding(owner, groupConstant, metadata));
		}
		try (PredicateCatalog catalog = PredicateCatalog.open(owner)) {
			if (catalog == null) {
				return null;
			}
			if (groupField == 1) {
				try (NativeReplayBindingList.Builder results = owner.collectResults()) {
					for (int i = 0; i < catalog.size; i++) {
						// Catalog row counts are reused only for an unrestricted pattern;
						// otherwise each plane is recounted under its restrictions. Predicates
						// with zero matching rows produce no group.
						Counts counts = subject == -1L
								&& object == -1L && acceptedContexts == null
								&& !namedContextsOnly && pattern.range == null
										? planeCounts(owner.source, catalog.predicates[i], catalog.rowCounts[i])
										: matchingPlaneCounts(owner.source, catalog.predicates[i]);
						if (counts == null) {
							return null;
						}
						if (counts.rows > 0) {
							results.add(binding(owner, catalog.predicates[i], counts));
						}
					}
					return results.finish();
				}
			}
			if (groupField == 0 || groupField == 2) {
				if (subject == -1L
						&& object == -1L) {
					return groupedVariablePredicate(owner, catalog, groupField == 0);
				}
				return groupedVariablePredicateWithFixedEndpoint(owner, catalog);
			}
			Counts counts = variablePredicateGlobalCounts(owner.source, catalog);
			if (counts == null) {
				return null;
			}
			return groupSlot >= 0 && !counts.hasInput() ? List.of()
					: List.of(binding(owner, groupConstant, counts));
		}
	}

	/**
	 * Applies only to an unrestricted, variable-predicate pattern with global or constant grouping
	 * whose channels are solely DISTINCT subject or object. In that case the store's node counts
	 * are the whole answer and rows can stay 0.
	 */
	private Counts completeNodeDomainCounts(NativeLmdbQuerySource source, NativeCancellationToken cancellation)
			throws IOException {
		if (predicate != -1L
				|| subject != -1L
				|| object != -1L || acceptedContexts != null
				|| namedContextsOnly || pattern.range != null
				|| (groupField != STAR && groupField != CONSTANT) || needsRows()
				|| needsDistinct(STAR) || needsDistinct(CONSTANT)
				|| needsDistinct(1)) {
			return null;
		}
		NativeLmdbQuerySource backing = source;
		while (backing instanceof SyntheticValueSource synthetic) {
			backing = synthetic.delegate;
		}
		if (!backing.hasCanonicalIds()) {
			return null;
		}
		long subjects = 0;
		long objects = 0;
		// The probe is opened on the wrapper source, while canonical ids were checked on the
		// unwrapped store. A negative node count declines.
		try (NativeLmdbQuerySource.NativeProbe probe = source.newProbe()) {
			cancellation.check();
			if (needsDistinct(0)) {
				NativeLmdbQuerySource.NodePredicates nodes = probe.nodePredicates(true);
				if (nodes == null || (subjects = nodes.nodeCount()) < 0) {
					return null;
				}
			}
			cancellation.check();
			if (needsDistinct(2)) {
				NativeLmdbQuerySource.NodePredicates nodes = probe.nodePredicates(false);
				if (nodes == null || (objects = nodes.nodeCount()) < 0) {
					return null;
				}
			}
		}
		return new Counts(0, subjects, 0, objects);
	}

	/**
	 * Catalog totals stand in for row and predicate counts when no endpoint or graph restriction
	 * applies; otherwise each plane is counted and a predicate counts as distinct only when it
	 * contributed rows.
	 */
	private Counts variablePredicateGlobalCounts(NativeLmdbQuerySource source, PredicateCatalog catalog)
			throws IOException {
		long rows = 0;
		long distinctPredicates = 0;
		boolean canUseCatalogRows = subject == -1L
				&& object == -1L && acceptedContexts == null
				&& !namedContextsOnly;
		if (canUseCatalogRows) {
			rows = catalog.totalRows;
			distinctPredicates = catalog.size;
		} else {
			for (int i = 0; i < catalog.size; i++) {
				Counts counts = matchingPlaneCounts(source, catalog.predicates[i]);
				if (counts == null) {
					return null;
				}
				rows = Math.addExact(rows, counts.rows);
				if (counts.rows > 0) {
					distinctPredicates++;
				}
			}
		}
		long distinctSubjects = 0;
		// A fixed subject is one distinct subject if any row matched. A fixed object makes
		// distinct subjects the neighbours merged across every predicate at that object. With both
		// free, the distinct roots are merged across predicates.
		if (needsDistinct(0)) {
			if (subject != -1L) {
				distinctSubjects = rows > 0 ? 1 : 0;
			} else if (object != -1L) {
				distinctSubjects = distinctNeighborsAtFixedRoot(source, catalog, false, object, subject);
			} else {
				distinctSubjects = distinctRoots(source, catalog, true);
			}
			if (distinctSubjects < 0) {
				return null;
			}
		}
		long distinctObjects = 0;
		if (needsDistinct(2)) {
			if (object != -1L) {
				distinctObjects = rows > 0 ? 1 : 0;
			} else if (subject != -1L) {
				distinctObjects = distinctNeighborsAtFixedRoot(source, catalog, true, subject, object);
			} else {
				distinctObjects = distinctRoots(source, catalog, false);
			}
			if (distinctObjects < 0) {
				return null;
			}
		}
		return new Counts(rows, distinctSubjects, distinctPredicates, distinctObjects);
	}

	/**
	 * The merge yields each (root, neighbour) key once in ascending order, summed over predicates;
	 * keys are folded per root into rows, neighbour count and predicates first seen at that root.
	 * For example, s1 with p1:(o1) and p2:(o1,o2) gives keys (s1,o1) and (s1,o2), 2 neighbours and
	 * 2 predicates.
	 */
	private List<BindingSet> groupedVariablePredicate(NativeGroupIteration owner, PredicateCatalog catalog,
			boolean outgoing)
			throws IOException {
		int rootField = outgoing ? 0 : 2;
		int neighborField = outgoing ? 2 : 0;
		try (NativeReplayBindingList.Builder results = owner.collectResults();
				CursorMerge merge = CursorMerge.open(owner.source, catalog, rootField, neighborField,
						acceptedContexts, namedContextsOnly, -1L,
						-1L)) {
			if (merge == null) {
				return null;
			}
			long currentRoot = -1L;
			long rows = 0;
			long distinctNeighbors = 0;
			long distinctPredicates = 0;
			while (merge.hasNext()) {
				long root = merge.root();
				if (currentRoot != -1L && root != currentRoot) {
					Counts counts = outgoing
							? new Counts(rows, 1, distinctPredicates, distinctNeighbors)
							: new Counts(rows, distinctNeighbors, distinctPredicates, 1);
					results.add(binding(owner, currentRoot, counts));
					rows = 0;
					distinctNeighbors = 0;
					distinctPredicates = 0;
				}
				currentRoot = root;
				rows = Math.addExact(rows, merge.rows());
				distinctNeighbors++;
				distinctPredicates = Math.addExact(distinctPredicates, merge.newPredicatesAtRoot());
				merge.advance();
			}
			if (currentRoot != -1L) {
				Counts counts = outgoing
						? new Counts(rows, 1, distinctPredicates, distinctNeighbors)
						: new Counts(rows, distinctNeighbors, distinctPredicates, 1);
				results.add(binding(owner, currentRoot, counts));
			}
			return results.finish();
		}
	}

	private List<BindingSet> groupedVariablePredicateWithFixedEndpoint(NativeGroupIteration owner,
			PredicateCatalog catalog) throws IOException {
		// Grouping on an endpoint that is itself fixed leaves exactly one possible group, equal to
		// the global counts keyed by that constant, or none when no row matched.
		boolean groupIsFixed = groupField == 0
				&& subject != -1L
				|| groupField == 2 && object != -1L;
		if (groupIsFixed) {
			Counts counts = variablePredicateGlobalCounts(owner.source, catalog);
			if (counts == null) {
				return null;
			}
			return counts.rows == 0 ? List.of()
					: List.of(binding(owner, groupField == 0 ? subject : object, counts));
		}
		boolean outgoing = subject != -1L;
		long fixedRoot = outgoing ? subject : object;
		long fixedNeighbor = outgoing ? object : subject;
		int rootField = outgoing ? 0 : 2;
		int neighborField = outgoing ? 2 : 0;
		// Every predicate cursor is seeked to the fixed root (and neighbour, if fixed); each
		// merged key then becomes one group for the free endpoint, counting the predicates that
		// reach it.
		try (NativeReplayBindingList.Builder results = owner.collectResults();
				CursorMerge merge = CursorMerge.open(owner.source, catalog, rootField, neighborField,
						acceptedContexts, namedContextsOnly, fixedRoot, fixedNeighbor)) {
			if (merge == null) {
				return null;
			}
			while (merge.hasNext()) {
				long neighbor = merge.neighbor();
				long rows = merge.rows();
				results.add(binding(owner, neighbor, new Counts(rows, 1, merge.predicatesAtKey(), 1)));
				merge.advance();
			}
			return results.finish();
		}
	}

	private Counts matchingPlaneCounts(NativeLmdbQuerySource source, long fixedPredicate) throws IOException {
		return subject == -1L
				&& object == -1L
				? planeCounts(source, fixedPredicate)
				: fixedEndpointPlaneCounts(source, fixedPredicate);
	}

	/**
	 * Same seek-and-scan as fixedEndpointCounts, returning only the summary counts for one
	 * predicate plane.
	 */
	private Counts fixedEndpointPlaneCounts(NativeLmdbQuerySource source, long fixedPredicate)
			throws IOException {
		boolean outgoing = subject != -1L;
		long fixedRoot = outgoing ? subject : object;
		long fixedNeighbor = outgoing ? object : subject;
		int rootField = outgoing ? 0 : 2;
		int neighborField = outgoing ? 2 : 0;
		LmdbPrefixRunPlan runPlan = contextual(source.prefixRunPlan(new int[] { rootField, neighborField },
				-1L, fixedPredicate, -1L, -1L));
		if (runPlan == null || !runPlan.usesAdjacency()) {
			return null;
		}
		long rows = 0;
		long distinctNeighbors = 0;
		try (LmdbPrefixRunCursor cursor = source.prefixRuns(runPlan,
				-1L, fixedPredicate,
				-1L, -1L, true)) {
			if (cursor == null) {
				return null;
			}
			long[] seek = fixedNeighbor == -1L
					? new long[] { fixedRoot } : new long[] { fixedRoot, fixedNeighbor };
			if (cursor.seekTo(seek)) {
				while (cursor.next()) {
					long root = cursor.prefixValue(rootField);
					long neighbor = cursor.prefixValue(neighborField);
					if (root != fixedRoot
							|| (fixedNeighbor != -1L && neighbor != fixedNeighbor)) {
						break;
					}
					rows = Math.addExact(rows, cursor.runRowCount());
					distinctNeighbors++;
				}
			}
		}
		return outgoing ? new Counts(rows, rows > 0 ? 1 : 0, rows > 0 ? 1 : 0, distinctNeighbors)
				: new Counts(rows, distinctNeighbors, rows > 0 ? 1 : 0, rows > 0 ? 1 : 0);
	}

	/**
	 * Counting merged keys counts each neighbour once even when several predicates reach it,
	 * because the merge collapses equal keys. A value of -1 signals a decline.
	 */
	private long distinctNeighborsAtFixedRoot(NativeLmdbQuerySource source, PredicateCatalog catalog,
			boolean outgoing, long fixedRoot, long fixedNeighbor) throws IOException {
		int rootField = outgoing ? 0 : 2;
		int neighborField = outgoing ? 2 : 0;
		try (CursorMerge merge = CursorMerge.open(source, catalog, rootField, neighborField, acceptedContexts,
				namedContextsOnly, fixedRoot, fixedNeighbor)) {
			if (merge == null) {
				return -1;
			}
			long distinct = 0;
			while (merge.hasNext()) {
				distinct++;
				merge.advance();
			}
			return distinct;
		}
	}

	private Counts planeCounts(NativeLmdbQuerySource source, long fixedPredicate) throws IOException {
		return planeCounts(source, fixedPredicate, -1);
	}

	/**
	 * A non-negative knownRows (from the catalog) skips any row scan. Otherwise plane rows come
	 * from a single predicate-prefix run, or from the first root scan that runs anyway for a
	 * DISTINCT endpoint.
	 */
	private Counts planeCounts(NativeLmdbQuerySource source, long fixedPredicate, long knownRows) throws IOException {
		boolean needRows = needsRows();
		boolean needPresence = needsDistinct(-1)
				|| needsDistinct(-2)
				|| needsDistinct(1);
		boolean needSubjects = needsDistinct(0);
		boolean needObjects = needsDistinct(2);
		long rows = knownRows >= 0 ? knownRows : 0;
		boolean rowsKnown = knownRows >= 0;
		if (!rowsKnown && (needRows || needPresence)) {
			rows = planeRows(source, fixedPredicate);
			rowsKnown = rows >= 0;
		}
		long subjects = 0;
		long objects = 0;
		boolean needRowScan = !rowsKnown && (needRows || needPresence);
		if (needSubjects) {
			RootCounts outgoing = rootCounts(source, fixedPredicate, true, needRowScan);
			if (outgoing == null) {
				return null;
			}
			subjects = outgoing.roots;
			if (needRowScan) {
				rows = outgoing.rows;
				rowsKnown = true;
				needRowScan = false;
			}
		}
		if (needObjects) {
			RootCounts incoming = rootCounts(source, fixedPredicate, false, needRowScan);
			if (incoming == null) {
				return null;
			}
			objects = incoming.roots;
			if (needRowScan) {
				rows = incoming.rows;
				rowsKnown = true;
				needRowScan = false;
			}
		}
		// When rows are still unknown and no endpoint scan happened, one directional scan is made,
		// incoming only when the key range varies first on the object.
		if (needRowScan) {
			boolean outgoingDirection = pattern.range == null
					|| pattern.range.firstVaryingField() != 2;
			RootCounts directional = rootCounts(source, fixedPredicate, outgoingDirection, true);
			if (directional == null) {
				return null;
			}
			rows = directional.rows;
			rowsKnown = true;
		}
		// Without a row total, the plane counts as present when either endpoint has a root.
		boolean present = rowsKnown ? rows > 0 : subjects > 0 || objects > 0;
		return new Counts(rowsKnown ? rows : 0, subjects, present ? 1 : 0, objects);
	}

	private boolean needsRows() {
		for (CountChannel channel : channels) {
			if (!channel.distinct) {
				return true;
			}
		}
		return false;
	}

	private boolean needsDistinct(int field) {
		for (CountChannel channel : channels) {
			if (channel.distinct && channel.field == field) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns -1 for a restricted plane or a missing plan, meaning unknown. The cursor's first run
	 * is the predicate total, and a first run under a different predicate means the plane is
	 * empty.
	 */
	private long planeRows(NativeLmdbQuerySource source, long fixedPredicate) throws IOException {
		if (acceptedContexts != null || namedContextsOnly || pattern.range != null) {
			return -1;
		}
		LmdbPrefixRunPlan plan = contextual(source.prefixRunPlan(new int[] { 1 },
				-1L, fixedPredicate,
				-1L, -1L));
		if (plan == null || !plan.usesAdjacency()) {
			return -1;
		}
		try (LmdbPrefixRunCursor cursor = source.prefixRuns(plan,
				-1L, fixedPredicate,
				-1L, -1L, true)) {
			if (cursor == null) {
				return -1;
			}
			if (!cursor.next()) {
				return 0;
			}
			return cursor.prefixValue(1) == fixedPredicate ? cursor.runRowCount() : 0;
		}
	}

	/**
	 * Endpoint-domain metadata answers an unrestricted plane when rows are not needed. Otherwise
	 * the scan counts each root-prefix run as one distinct root, and the countRows flag also
	 * reaches prefixRuns.
	 */
	private RootCounts rootCounts(NativeLmdbQuerySource source, long fixedPredicate, boolean outgoing,
			boolean countRows) throws IOException {
		if (!countRows && acceptedContexts == null && !namedContextsOnly && pattern.range == null) {
			OptionalLong rootCount =
					source.adjacencyKeyDomainCardinality(fixedPredicate, outgoing);
			if (rootCount.isPresent()) {
				LmdbPrefixRunPlan.recordDirectionalMetadataCount(outgoing);
				return new RootCounts(0, rootCount.getAsLong());
			}
		}
		int rootField = outgoing ? 0 : 2;
		LmdbPrefixRunPlan plan = contextual(source.prefixRunPlan(new int[] { rootField },
				-1L, fixedPredicate,
				-1L, -1L));
		if (plan == null || !plan.usesAdjacency()) {
			return null;
		}
		long rows = 0;
		long roots = 0;
		try (LmdbPrefixRunCursor cursor = source.prefixRuns(plan,
				-1L, fixedPredicate,
				-1L, -1L, countRows)) {
			if (cursor == null) {
				return null;
			}
			while (cursor.next()) {
				roots++;
				if (countRows) {
					rows = Math.addExact(rows, cursor.runRowCount());
				}
			}
		}
		return new RootCounts(rows, roots);
	}

	/**
	 * Applies the pattern's graph filter and key range to a plan; any plan that is missing or does
	 * not use adjacency becomes null, so callers decline.
	 */
	private LmdbPrefixRunPlan contextual(LmdbPrefixRunPlan plan) {
		if (plan == null || !plan.usesAdjacency()) {
			return null;
		}
		if (acceptedContexts != null || namedContextsOnly) {
			plan = plan.withContextFilter(acceptedContexts, namedContextsOnly);
		}
		if (pattern.range != null) {
			plan = plan.withKeyRange(pattern.range);
		}
		return plan;
	}

	/**
	 * A negative neighbour field makes the merge compare roots only, so each distinct root across
	 * all predicates is counted once.
	 */
	private long distinctRoots(NativeLmdbQuerySource source, PredicateCatalog catalog, boolean outgoing)
			throws IOException {
		int rootField = outgoing ? 0 : 2;
		try (CursorMerge merge = CursorMerge.open(source, catalog, rootField, -1, acceptedContexts,
				namedContextsOnly, -1L, -1L)) {
			if (merge == null) {
				return -1;
			}
			long distinct = 0;
			while (merge.hasNext()) {
				distinct++;
				merge.advance();
			}
			return distinct;
		}
	}

	/**
	 * The group variable is left unbound for the id -1L or 0. Each channel is bound to an integer
	 * literal holding either the row total or the distinct count for its field.
	 */
	private BindingSet binding(NativeGroupIteration owner, long groupId, Counts counts) {
		QueryBindingSet result = new QueryBindingSet((groupSlot < 0 ? 0 : 1) + channels.length);
		if (groupSlot >= 0 && groupId != -1L && groupId != 0) {
			result.addBinding(owner.slotNames[groupSlot],
					owner.source.lazyValue(groupId, owner.layout.positionMask(groupSlot)));
		}
		for (CountChannel channel : channels) {
			long count = channel.distinct ? counts.distinct(channel.field) : counts.rows;
			result.addBinding(channel.name, SimpleValueFactory.getInstance()
					.createLiteral(BigInteger.valueOf(count)));
		}
		return result;
	}

	private record CountChannel(String name, int field, boolean distinct) {
	}

	/**
	 * Per-field tallies for one output group; predicates counts distinct predicate ids.
	 */
	private record Counts(long rows, long subjects, long predicates, long objects) {
		boolean hasInput() {
			return rows > 0 || subjects > 0 || predicates > 0 || objects > 0;
		}

		long distinct(int field) {
			return switch (field) {
				// DISTINCT over a wildcard or a constant is at most one value, so it is 1 whenever
				// any row exists.
				case STAR, CONSTANT -> rows == 0 ? 0 : 1;
				case 0 -> subjects;
				case 1 -> predicates;
				case 2 -> objects;
				default -> throw new IllegalArgumentException(
						"unsupported COUNT(DISTINCT) field: " + field);
			};
		}
	}

	private record RootCounts(long rows, long roots) {
	}

	private record ResolvedValue(int field, long constant) {
		static ResolvedValue star() {
			return new ResolvedValue(STAR, -1L);
		}

		static ResolvedValue constant(long value) {
			return new ResolvedValue(CONSTANT, value);
		}
	}

	/**
	 * A pattern reached through ExtensionPlan layers whose copies only move a slot or inject a
	 * constant; any computed, semantic or term-checked copy makes tryCreate decline.
	 */
	private static final class ResolvedInput {
		final PatternPlan pattern;
		final CopyBinding[] copies;

		private ResolvedInput(PatternPlan pattern, CopyBinding[] copies) {
			this.pattern = pattern;
			this.copies = copies;
		}

		static ResolvedInput tryCreate(SlotPlan plan) {
			ArrayList<CopyBinding> copies = new ArrayList<>();
			SlotPlan current = plan;
			while (current instanceof ExtensionPlan extension) {
				for (CopyBinding copy : extension.copies) {
					if (copy.computed != null || copy.computedValue != null
							|| copy.semanticValue != null || copy.termChecked) {
						return null;
					}
					copies.add(copy);
				}
				current = extension.arg;
			}
			return current instanceof PatternPlan pattern
					? new ResolvedInput(pattern, copies.toArray(CopyBinding[]::new)) : null;
		}

		ResolvedValue resolve(int slot) {
			return resolve(slot, 0);
		}

		/**
		 * Resolves a slot to its pattern position, or follows copies to a source slot or constant.
		 * The depth limit of one more than the number of copies stops cyclic copy chains, and
		 * constants -1L and 0 are refused.
		 */
		private ResolvedValue resolve(int slot, int depth) {
			if (depth > copies.length) {
				return null;
			}
			int field = pattern.quadPositionOfSlot(slot);
			if (field >= 0) {
				return new ResolvedValue(field, -1L);
			}
			for (CopyBinding copy : copies) {
				if (copy.targetSlot == slot) {
					if (copy.sourceSlot >= 0) {
						return resolve(copy.sourceSlot, depth + 1);
					}
					if (copy.constant == -1L
							|| copy.constant == 0L) {
						return null;
					}
					return ResolvedValue.constant(copy.constant);
				}
			}
			return null;
		}
	}

	/**
	 * Holds predicate ids and their row counts in parallel arrays that start at 16 entries and
	 * double, with totalRows as the overflow-checked sum.
	 */
	private static final class PredicateCatalog implements AutoCloseable {
		long[] predicates = new long[16];
		long[] rowCounts = new long[16];
		long totalRows;
		int size;
		private final LmdbQueryMemoryManager.QueryLedger ledger;
		private final LmdbQueryMemoryManager.Reservation reservation;
		private boolean closed;

		private PredicateCatalog(LmdbQueryMemoryManager.QueryLedger ledger,
				LmdbQueryMemoryManager.Reservation reservation) {
			this.ledger = ledger;
			this.reservation = reservation;
		}

		/**
		 * Reads one run per predicate from the predicate-prefix plan. On any null or exception
		 * path the finally block closes the catalog and so releases its reservation.
		 */
		static PredicateCatalog open(NativeGroupIteration owner) throws IOException {
			NativeLmdbQuerySource source = owner.source;
			LmdbPrefixRunPlan plan = source.prefixRunPlan(new int[] { 1 },
					-1L, -1L, -1L, -1L);
			if (plan == null || !plan.usesAdjacency()) {
				return null;
			}
			LmdbQueryMemoryManager.QueryLedger ledger = owner.resultLedger();
			LmdbQueryMemoryManager.Reservation reservation = ledger.reserve(catalogBytes(16), null);
			if (reservation == null) {
				return null;
			}
			PredicateCatalog catalog;
			boolean complete;
			try {
				catalog = new PredicateCatalog(ledger, reservation);
				complete = false;
			} catch (RuntimeException | Error failure) {
				reservation.close();
				throw failure;
			}
			try {
				try (LmdbPrefixRunCursor cursor = source.prefixRuns(plan,
						-1L, -1L, -1L, -1L, true)) {
					if (cursor == null) {
						return null;
					}
					while (cursor.next()) {
						// The size check stops doubling from overflowing int; a refused memory
						// growth declines the whole aggregate.
						if (catalog.size == catalog.predicates.length
								&& (catalog.size > Integer.MAX_VALUE / 2 || !catalog.grow(catalog.size * 2))) {
							return null;
						}
						catalog.predicates[catalog.size] = cursor.prefixValue(1);
						catalog.rowCounts[catalog.size] = cursor.runRowCount();
						catalog.totalRows = Math.addExact(catalog.totalRows, catalog.rowCounts[catalog.size]);
						catalog.size++;
					}
				}
				complete = true;
				return catalog;
			} finally {
				if (!complete) {
					catalog.close();
				}
			}
		}

		/**
		 * Reserves the new capacity before copying, then releases the old byte count, so the
		 * arrays are swapped only after memory was granted.
		 */
		private boolean grow(int capacity) {
			long oldBytes = reservation.bytes();
			if (!reservation.tryGrow(catalogBytes(capacity))) {
				return false;
			}
			long[] nextPredicates = Arrays.copyOf(predicates, capacity);
			long[] nextCounts = Arrays.copyOf(rowCounts, capacity);
			predicates = nextPredicates;
			rowCounts = nextCounts;
			reservation.release(oldBytes);
			return true;
		}

		/**
		 * 128 bytes of fixed overhead plus two longs per entry; for example, capacity 32 reserves
		 * 128 + 512 = 640 bytes.
		 */
		private static long catalogBytes(int capacity) {
			return Math.addExact(128,
					Math.multiplyExact(16L, capacity));
		}

		@Override
		public void close() {
			// Idempotent; dropping the arrays makes any later use fail fast.
			if (!closed) {
				closed = true;
				predicates = null;
				rowCounts = null;
				reservation.close();
			}
		}
	}

	/** Merges one key-only cursor per predicate by root, optional neighbour, and predicate. */
	private static final class CursorMerge implements AutoCloseable {
		/**
		 * Parallel per-cursor arrays hold each cursor's current head; heap stores cursor indexes
		 * ordered by unsigned root, then neighbour when nested, then predicate.
		 */
		private final LmdbPrefixRunCursor[] cursors;
		private final long[] predicates;
		private final long[] roots;
		private final long[] neighbors;
		private final long[] rowCounts;
		/**
		 * Last root at which each predicate cursor was counted, so a predicate adds to
		 * newPredicatesAtRoot only once per root.
		 */
		private final long[] lastPredicateRoot;
		private final int[] heap;
		private final boolean nested;
		private final int rootField;
		private final int neighborField;
		private final long fixedRoot;
		private final long fixedNeighbor;
		private final LmdbQueryMemoryManager.Reservation reservation;
		private boolean closed;
		private int heapSize;
		private long root;
		private long neighbor;
		private long rows;
		private long newPredicatesAtRoot;
		private long predicatesAtKey;

		private CursorMerge(int size, boolean nested, int rootField, int neighborField, long fixedRoot,
				long fixedNeighbor, LmdbQueryMemoryManager.Reservation reservation) {
			LmdbPrefixRunPlan.recordMergeWidth(size);
			this.cursors = new LmdbPrefixRunCursor[size];
			this.predicates = new long[size];
			this.roots = new long[size];
			this.neighbors = new long[size];
			this.rowCounts = new long[size];
			this.lastPredicateRoot = new long[size];
			Arrays.fill(lastPredicateRoot, -1L);
			this.heap = new int[size];
			this.nested = nested;
			this.rootField = rootField;
			this.neighborField = neighborField;
			this.fixedRoot = fixedRoot;
			this.fixedNeighbor = fixedNeighbor;
			this.reservation = reservation;
		}

		static CursorMerge open(NativeLmdbQuerySource source, PredicateCatalog catalog, int rootField,
				int neighborField, long[] acceptedContexts, boolean namedContextsOnly, long fixedRoot,
				long fixedNeighbor) throws IOException {
			// Reserves 384 bytes plus 56 per predicate; for example, 10 predicates reserve 944
			// bytes.
			long bytes = Math.addExact(384L, Math.multiplyExact(56L, catalog.size));
			LmdbQueryMemoryManager.Reservation reservation = catalog.ledger.reserve(bytes, null);
			if (reservation == null) {
				return null;
			}
			CursorMerge merge;
			try {
				merge = new CursorMerge(catalog.size, neighborField >= 0, rootField, neighborField,
						fixedRoot, fixedNeighbor, reservation);
			} catch (RuntimeException | Error failure) {
				reservation.close();
				throw failure;
			}
			try {
				for (int i = 0; i < catalog.size; i++) {
					long predicate = catalog.predicates[i];
					int[] fields = neighborField < 0
							? new int[] { rootField } : new int[] { rootField, neighborField };
					LmdbPrefixRunPlan plan = source.prefixRunPlan(fields,
							-1L, predicate,
							-1L, -1L);
					if (plan == null || !plan.usesAdjacency()) {
						merge.close();
						return null;
					}
					if (acceptedContexts != null || namedContextsOnly) {
						plan = plan.withContextFilter(acceptedContexts, namedContextsOnly);
					}
					LmdbPrefixRunCursor cursor = source.prefixRuns(plan,
							-1L, predicate,
							-1L, -1L, true);
					if (cursor == null) {
						merge.close();
						return null;
					}
					merge.cursors[i] = cursor;
					merge.predicates[i] = predicate;
					// A cursor whose seek finds nothing is never pushed but remains in the array,
					// so close still releases it.
					if (fixedRoot != -1L) {
						long[] seek = fixedNeighbor == -1L
								? new long[] { fixedRoot } : new long[] { fixedRoot, fixedNeighbor };
						if (!cursor.seekTo(seek)) {
							continue;
						}
					}
					if (merge.readHead(i)) {
						merge.push(i);
					}
				}
				// Loads the first key so hasNext, root and rows are valid immediately after open.
				merge.prepare();
				return merge;
			} catch (IOException | RuntimeException | Error failure) {
				// Closes the partial merge and rethrows the original failure, surfacing a close
				// failure that closeResource retained separately.
				Throwable retained = KernelRuntime.closeResource(merge, failure);
				if (retained != failure) {
					KernelRuntime.rethrowCloseFailure(retained);
				}
				throw failure;
			}
		}

		boolean hasNext() {
			// The root -1L marks that every cursor has been exhausted.
			return root != -1L;
		}

		long root() {
			return root;
		}

		long rows() {
			return rows;
		}

		long neighbor() {
			return neighbor;
		}

		long predicatesAtKey() {
			return predicatesAtKey;
		}

		long newPredicatesAtRoot() {
			return newPredicatesAtRoot;
		}

		void advance() throws IOException {
			prepare();
		}

		/**
		 * Pops every cursor positioned on the current key, summing rows and counting predicates,
		 * and refills each popped cursor's head before testing the next heap top. Consumers must
		 * read the accessors before calling advance again.
		 */
		private void prepare() throws IOException {
			if (heapSize == 0) {
				root = -1L;
				return;
			}
			int first = heap[0];
			root = roots[first];
			neighbor = nested ? neighbors[first] : -1L;
			rows = 0;
			newPredicatesAtRoot = 0;
			predicatesAtKey = 0;
			do {
				int index = pop();
				rows = Math.addExact(rows, rowCounts[index]);
				predicatesAtKey++;
				if (lastPredicateRoot[index] != root) {
					lastPredicateRoot[index] = root;
					newPredicatesAtRoot++;
				}
				if (readHead(index)) {
					push(index);
				}
			} while (heapSize > 0 && sameKey(heap[0]));
		}

		private boolean sameKey(int index) {
			return roots[index] == root && (!nested || neighbors[index] == neighbor);
		}

		/**
		 * Returns false once a cursor ends or moves past the fixed root or neighbour, which drops
		 * that cursor from the merge for good.
		 */
		private boolean readHead(int index) throws IOException {
			LmdbPrefixRunCursor cursor = cursors[index];
			if (!cursor.next()) {
				return false;
			}
			roots[index] = cursor.prefixValue(rootField);
			neighbors[index] = nested ? cursor.prefixValue(neighborField)
					: -1L;
			if ((fixedRoot != -1L && roots[index] != fixedRoot)
					|| (fixedNeighbor != -1L
							&& neighbors[index] != fixedNeighbor)) {
				return false;
			}
			rowCounts[index] = cursor.runRowCount();
			return true;
		}

		/**
		 * Sift-up insertion into the binary min-heap using compare.
		 */
		private void push(int index) {
			int position = heapSize++;
			while (position > 0) {
				int parent = (position - 1) >>> 1;
				if (compare(heap[parent], index) <= 0) {
					break;
				}
				heap[position] = heap[parent];
				position = parent;
			}
			heap[position] = index;
		}

		/**
		 * Removes the top and sifts the last entry down into its place.
		 */
		private int pop() {
			int result = heap[0];
			int replacement = heap[--heapSize];
			if (heapSize > 0) {
				int position = 0;
				while (true) {
					int left = position * 2 + 1;
					if (left >= heapSize) {
						break;
					}
					int right = left + 1;
					int child = right < heapSize && compare(heap[right], heap[left]) < 0 ? right : left;
					if (compare(replacement, heap[child]) <= 0) {
						break;
					}
					heap[position] = heap[child];
					position = child;
				}
				heap[position] = replacement;
			}
			return result;
		}

		private int compare(int left, int right) {
			// Unsigned comparison keeps the order the cursors return ids in, including ids with
			// the sign bit set.
			int compared = Long.compareUnsigned(roots[left], roots[right]);
			if (compared == 0 && nested) {
				compared = Long.compareUnsigned(neighbors[left], neighbors[right]);
			}
			if (compared == 0) {
				compared = Long.compareUnsigned(predicates[left], predicates[right]);
			}
			return compared;
		}

		@Override
		public void close() {
			// Idempotent. The first close failure is kept and later ones are added as suppressed,
			// so one failing cursor does not stop the rest or the reservation from closing.
			if (closed) {
				return;
			}
			closed = true;
			Throwable failure = null;
			for (LmdbPrefixRunCursor cursor : cursors) {
				if (cursor != null) {
					try {
						cursor.close();
					} catch (RuntimeException | Error problem) {
						if (failure == null) {
							failure = problem;
						} else if (failure != problem) {
							failure.addSuppressed(problem);
						}
					}
				}
			}
			failure = KernelRuntime.closeResource(reservation, failure);
			KernelRuntime.rethrowCloseFailure(failure);
		}
	}
}
