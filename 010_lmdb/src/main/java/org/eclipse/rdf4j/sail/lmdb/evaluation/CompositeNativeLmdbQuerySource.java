/*
 * Reads several LMDB query sources through one NativeLmdbQuerySource, and on each call either
 * forwards to the sole active member or combines the members. Unordered statement reads chain the
 * members lazily through ConcatenatingRecordIterator. Ordered reads open every member and hand the
 * iterators to OrderedRecordIterator.merge. Prefix runs are merged by CompositePrefixRunCursor in
 * unsigned prefix order. Counts, work figures and statistics are added with saturation, or become
 * unknown or null when a member lacks an exact answer. Parallel sources, probes and node-domain
 * intersections are built per member and wrapped, so one close releases every member resource and
 * close failures ride along as suppressed exceptions.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.OptionalDouble;
import java.util.OptionalLong;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.order.StatementOrder;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.sail.lmdb.LmdbKeyRange;
import org.eclipse.rdf4j.sail.lmdb.LmdbPrefixRunCursor;
import org.eclipse.rdf4j.sail.lmdb.LmdbPrefixRunPlan;
import org.eclipse.rdf4j.sail.lmdb.LmdbRootScanPartition;
import org.eclipse.rdf4j.sail.lmdb.RecordIterator;

/**
 * Presents a fixed list of native LMDB query sources that share one id space as one query source. Value lookups go to
 * the first source; statement access covers only the sources that have statements.
 *
 * <p>Unsupported composite capabilities return null rather than a partial answer. Objects created for several members
 * are closed again when creation fails part way.</p>
 */
@Experimental
final class CompositeNativeLmdbQuerySource implements NativeLmdbQuerySource {

	/**
	 * All members in the caller's order. The first one answers value, datatype and cost-model
	 * lookups for the whole composite, whether or not it holds statements.
	 */
	private final List<NativeLmdbQuerySource> sources;
	/**
	 * Members that reported statements, in member order and fixed at construction. Member indexes
	 * carried by root-scan partitions and used inside merged cursors and parallel wrappers refer
	 * to this list, not to sources.
	 */
	private final List<NativeLmdbQuerySource> activeSources;
	/**
	 * First member, searched over all sources and not only the active ones, that supports
	 * triple-term scans; null when none does.
	 */
	private final NativeLmdbQuerySource tripleTermSource;
	/**
	 * Shared id-space object checked by combine, reported by idSpace() and reused when building
	 * child composites for parallel sources.
	 */
	private final Object idSpace;

	private CompositeNativeLmdbQuerySource(final List<NativeLmdbQuerySource> sources, final Object idSpace) {
		this.sources = sources;
		// hasStatementsInSource is asked only once, here, so a member that later gains or loses
		// statements is not reclassified for this composite instance.
		this.activeSources = sources.stream().filter(NativeLmdbQuerySource::hasStatementsInSource).toList();
		this.tripleTermSource = sources.stream()
				.filter(NativeLmdbQuerySource::supportsTripleTermScan)
				.findFirst()
				.orElse(null);
		this.idSpace = idSpace;
	}

	/**
	 * Returns {@code null} for an empty list, the sole input for a single-source list, a composite for multiple inputs
	 * sharing one id space, or {@code null} when id spaces differ.
	 */
	static NativeLmdbQuerySource combine(final List<NativeLmdbQuerySource> sources) {
		if (sources.isEmpty()) {
			return null;
		}
		// Id spaces are compared by reference, so two equal but distinct id-space objects count as
		// different and the result is null. The single-input shortcut runs only after this loop,
		// so a lone input is checked against itself first.
		final NativeLmdbQuerySource first = sources.get(0);
		final Object idSpace = first.idSpace();
		for (NativeLmdbQuerySource source : sources) {
			if (source.idSpace() != idSpace) {
				return null;
			}
		}
		if (sources.size() == 1) {
			return first;
		}
		// List.copyOf gives an unmodifiable copy and rejects null elements, so later changes to
		// the caller's list do not reach the composite.
		return new CompositeNativeLmdbQuerySource(List.copyOf(sources), idSpace);
	}

	@Override
	public long idOf(final Value value) throws QueryEvaluationException {
		// Every member shares one id space, so the first member can map values to ids for all of
		// them, including members without statements.
		return sources.get(0).idOf(value);
	}

	@Override
	public long idOf(final Value value, final int positionMask) throws QueryEvaluationException {
		return sources.get(0).idOf(value, positionMask);
	}

	@Override
	public Object valueLookupScope() {
		return sources.get(0).valueLookupScope();
	}

	@Override
	public Value lazyValue(final long id) throws QueryEvaluationException {
		// Ids resolved through the first member are valid for every member because combine has
		// already required one shared id space.
		return sources.get(0).lazyValue(id);
	}

	@Override
	public Value lazyValue(final long id, final int positionMask) throws QueryEvaluationException {
		return sources.get(0).lazyValue(id, positionMask);
	}

	@Override
	public boolean supportsTripleTermScan() {
		return tripleTermSource != null;
	}

	@Override
	public RecordIterator tripleTerms(final long subj, final long pred, final long obj) throws IOException {
		if (tripleTermSource == null) {
			// With no member supporting triple-term scans, the interface default answers for the
			// composite.
			return NativeLmdbQuerySource.super.tripleTerms(subj, pred, obj);
		}
		return tripleTermSource.tripleTerms(subj, pred, obj);
	}

	@Override
	public long literalDatatypeId(final long id) {
		// Datatype ids live in the shared id space, so the first member answers for all members.
		return sources.get(0).literalDatatypeId(id);
	}

	@Override
	public int literalDatatypeIds(final long[] ids, final int offset, final int length, final long[] target,
			final int targetOffset) {
		return sources.get(0).literalDatatypeIds(ids, offset, length, target, targetOffset);
	}

	@Override
	public Object idSpace() {
		return idSpace;
	}

	@Override
	public Object costModelIdentity() {
		return sources.get(0).costModelIdentity();
	}

	@Override
	public LmdbNativeCostModelContext costModelContext() {
		return sources.get(0).costModelContext();
	}

	@Override
	public RecordIterator statements(final long subj, final long pred, final long obj, final long context)
			throws IOException {
		// The cast selects the observer overload; a bare null would match both five-argument
		// overloads, range and observer, and would not compile.
		return statements(subj, pred, obj, context, (AdjacencyAccessObserver) null);
	}

	@Override
	public RecordIterator statements(final long subj, final long pred, final long obj, final long context,
			final AdjacencyAccessObserver observer) throws IOException {
		// Exactly one active member: its own iterator is returned with no wrapping. With zero or
		// several members, a concatenating iterator walks activeSources in order; with zero
		// members it ends on the first next.
		NativeLmdbQuerySource source = onlyActiveSource();
		if (source != null) {
			return source.statements(subj, pred, obj, context, observer);
		}
		// ORDINARY makes each member read through its own statements method. Rows arrive member
		// after member, with no global order across members and no removal of rows present in
		// several members.
		return new ConcatenatingRecordIterator(activeSources, subj, pred, obj, context, null, observer,
				ConcatenatingRecordIterator.AccessMode.ORDINARY);
	}

	@Override
	public RecordIterator statementsInEncounterOrder(final long subj, final long pred, final long obj,
			final long context, final AdjacencyAccessObserver observer) throws IOException {
		NativeLmdbQuerySource source = onlyActiveSource();
		if (source != null) {
			return source.statementsInEncounterOrder(subj, pred, obj, context, observer);
		}
		// Keep composite concatenation physical and lazy: later members are opened only after earlier members are exhausted.
		return new ConcatenatingRecordIterator(activeSources, subj, pred, obj, context, null, observer,
				ConcatenatingRecordIterator.AccessMode.ENCOUNTER_ORDER);
	}

	@Override
	public RecordIterator lmdbStatements(final long subj, final long pred, final long obj, final long context,
			final AdjacencyAccessObserver observer) throws IOException {
		NativeLmdbQuerySource source = onlyActiveSource();
		if (source != null) {
			return source.lmdbStatements(subj, pred, obj, context, observer);
		}
		// FORCED_LMDB makes each member read through lmdbStatements when the iterator opens it.
		return new ConcatenatingRecordIterator(activeSources, subj, pred, obj, context, null, observer,
				ConcatenatingRecordIterator.AccessMode.FORCED_LMDB);
	}

	@Override
	public RecordIterator statements(final long subj, final long pred, final long obj, final long context,
			final LmdbKeyRange range) throws IOException {
		return statements(subj, pred, obj, context, range, null);
	}

	@Override
	public RecordIterator statements(final long subj, final long pred, final long obj, final long context,
			final LmdbKeyRange range, final AdjacencyAccessObserver observer) throws IOException {
		NativeLmdbQuerySource source = onlyActiveSource();
		if (source != null) {
			return source.statements(subj, pred, obj, context, range, observer);
		}
		// A non-null range overrides the access mode inside the iterator, so every member is read
		// through its range overload.
		return new ConcatenatingRecordIterator(activeSources, subj, pred, obj, context, range, observer,
				ConcatenatingRecordIterator.AccessMode.ORDINARY);
	}

	@Override
	public NativeLmdbQuerySource.NativeProbe newProbe() {
		NativeLmdbQuerySource source = onlyActiveSource();
		if (source != null) {
			return source.newProbe();
		}
		// The composite probe creates one probe per active member at once; with no active member
		// it holds an empty probe array and every open yields no rows.
		return new CompositeProbe(activeSources);
	}

	@Override
	public LmdbRootScanPartition[] planRootScanPartitions(final long subj, final long pred, final long obj,
			final long context, final int targetPartitions) throws IOException {
		NativeLmdbQuerySource source = onlyActiveSource();
		if (source != null) {
			return source.planRootScanPartitions(subj, pred, obj, context, targetPartitions);
		}
		// Each member plans for the full target on its own, so the result can hold up to
		// targetPartitions times the member count. Example: members returning 3 and 2 partitions
		// give 5, tagged 0, 0, 0, 1, 1. A member that cannot partition (null) makes the whole
		// answer null; no active member gives an empty array.
		List<LmdbRootScanPartition> combined = new ArrayList<>();
		for (int i = 0; i < activeSources.size(); i++) {
			LmdbRootScanPartition[] memberPartitions = activeSources.get(i)
					.planRootScanPartitions(subj, pred, obj, context, targetPartitions);
			if (memberPartitions == null) {
				return null;
			}
			for (LmdbRootScanPartition partition : memberPartitions) {
				combined.add(partition.withMember(i));
			}
		}
		return combined.toArray(new LmdbRootScanPartition[0]);
	}

	@Override
	public RecordIterator statements(final long subj, final long pred, final long obj, final long context,
			final LmdbRootScanPartition partition) throws IOException {
		NativeLmdbQuerySource source = onlyActiveSource();
		if (source != null) {
			return source.statements(subj, pred, obj, context, partition);
		}
		// The tag set by planRootScanPartitions selects the member in activeSources order. The
		// partition handed to that member is retagged 0, since the member answers as a single
		// source.
		int member = partition.member();
		if (member < 0 || member >= activeSources.size()) {
			throw new IllegalStateException(
					"Partition member " + member + " out of range for composite with " + activeSources.size()
							+ " active sources");
		}
		return activeSources.get(member).statements(subj, pred, obj, context, partition.withMember(0));
	}

	@Override
	public RecordIterator statements(final StatementOrder order, final long subj, final long pred, final long obj,
			final long context) throws IOException {
		return statements(order, subj, pred, obj, context, null);
	}

	@Override
	public RecordIterator statements(final StatementOrder order, final long subj, final long pred, final long obj,
			final long context, final AdjacencyAccessObserver observer) throws IOException {
		NativeLmdbQuerySource source = onlyActiveSource();
		if (source != null) {
			return source.statements(order, subj, pred, obj, context, observer);
		}
		// A merge needs every member's stream at once, so all member iterators are opened here,
		// unlike the lazy concatenation. If one open fails, the iterators already opened are
		// closed, their close failures are suppressed into the original exception, and that
		// exception is rethrown.
		List<RecordIterator> iterators = new ArrayList<>(activeSources.size());
		for (NativeLmdbQuerySource activeSource : activeSources) {
			try {
				iterators.add(activeSource.statements(order, subj, pred, obj, context, observer));
			} catch (final IOException | RuntimeException | Error e) {
				closeIterators(iterators, e);
				throw e;
			}
		}
		// The member streams, each in the requested order, are merged into one stream in that
		// order.
		return OrderedRecordIterator.merge(iterators, order);
	}

	@Override
	public RecordIterator lmdbStatements(final StatementOrder order, final long subj, final long pred, final long obj,
			final long context, final AdjacencyAccessObserver observer) throws IOException {
		NativeLmdbQuerySource source = onlyActiveSource();
		if (source != null) {
			return source.lmdbStatements(order, subj, pred, obj, context, observer);
		}
		// Same eager open and cleanup as the ordered statements method, but each member is read
		// through lmdbStatements.
		List<RecordIterator> iterators = new ArrayList<>(activeSources.size());
		for (NativeLmdbQuerySource activeSource : activeSources) {
			try {
				iterators.add(activeSource.lmdbStatements(order, subj, pred, obj, context, observer));
			} catch (final IOException | RuntimeException | Error e) {
				closeIterators(iterators, e);
				throw e;
			}
		}
		return OrderedRecordIterator.merge(iterators, order);
	}

	@Override
	public NativeLmdbQuerySource.IndexAccessProfile indexAccessProfile() {
		// false selects each member's indexAccessProfile; pinnedLmdbSweepProfile passes true to
		// select each member's pinned sweep profile.
		return indexAccessProfile(false);
	}

	@Override
	public NativeLmdbQuerySource.IndexAccessProfile pinnedLmdbSweepProfile() {
		return indexAccessProfile(true);
	}

	private NativeLmdbQuerySource.IndexAccessProfile indexAccessProfile(final boolean pinnedSweep) {
		// Null when there is no active member or any member has no profile.
		if (activeSources.isEmpty()) {
			return null;
		}
		// Seeded from the first member's table, then narrowed by each later member. Row 0 is for
		// no order and row k for StatementOrder.values()[k-1]; each row holds one entry per
		// four-bit mask 0 to 15. A negative entry on either side gives -1, otherwise the two are
		// ANDed, e.g. 0b0110 & 0b0011 = 0b0010.
		int[][] prefixes = null;
		long entries = 0L;
		int sources = 0;
		boolean adjacencyPossible = false;
		// -1 marks adjacency work as not yet known; addAvailableWork replaces it with the first
		// known member value.
		long predicates = -1L;
		long outgoing = -1L;
		long incoming = -1L;
		for (NativeLmdbQuerySource source : activeSources) {
			NativeLmdbQuerySource.IndexAccessProfile profile = pinnedSweep
					? source.pinnedLmdbSweepProfile()
					: source.indexAccessProfile();
			if (profile == null) {
				return null;
			}
			// Entries saturate at Long.MAX_VALUE, while the source count uses addExact and throws
			// ArithmeticException on int overflow.
			entries = Long.MAX_VALUE - entries < profile.entries() ? Long.MAX_VALUE : entries + profile.entries();
			sources = Math.addExact(sources, profile.sources());
			adjacencyPossible |= profile.adjacencyPossible();
			// -2 is sticky for predicate work: once any member reports -2 the combined value stays
			// -2. Any other negative value is treated as unavailable and skipped by
			// addAvailableWork.
			predicates = predicates == -2L || profile.adjacencyPredicateWork() == -2L
					? -2L
					: addAvailableWork(predicates, profile.adjacencyPredicateWork());
			outgoing = addAvailableWork(outgoing, profile.outgoingAdjacencyWork());
			incoming = addAvailableWork(incoming, profile.incomingAdjacencyWork());
			if (prefixes == null) {
				prefixes = profile.prefixes();
				continue;
			}
			for (int order = 0; order < prefixes.length; order++) {
				StatementOrder statementOrder = order == 0 ? null : StatementOrder.values()[order - 1];
				for (int mask = 0; mask < 16; mask++) {
					int other = profile.prefixMask(statementOrder, mask);
					prefixes[order][mask] = prefixes[order][mask] >= 0 && other >= 0
							? prefixes[order][mask] & other
							: -1;
				}
			}
		}
		return new NativeLmdbQuerySource.IndexAccessProfile(entries, sources, prefixes, adjacencyPossible,
				predicates, outgoing, incoming);
	}

	/**
	 * Negative means unavailable: an unavailable side yields the other side, and two non-negative
	 * sides add with saturation. Examples: (-1, 5) gives 5, (3, 4) gives 7, (-1, -1) gives -1,
	 * (Long.MAX_VALUE, 1) gives Long.MAX_VALUE.
	 */
	private static long addAvailableWork(final long left, final long right) {
		if (left < 0L) {
			return right;
		}
		if (right < 0L) {
			return left;
		}
		return Long.MAX_VALUE - left < right ? Long.MAX_VALUE : left + right;
	}

	@Override
	public String indexName(final long subj, final long pred, final long obj, final long context) {
		// A name is reported only when exactly one active member gives a non-empty name. An empty
		// answer, a disagreement, several agreeing members or no member at all give "".
		String common = null;
		int active = 0;
		for (NativeLmdbQuerySource source : activeSources) {
			String indexName = source.indexName(subj, pred, obj, context);
			if (indexName.isEmpty() || (common != null && !common.equals(indexName))) {
				return "";
			}
			common = indexName;
			active++;
		}
		return active == 1 ? common : "";
	}

	@Override
	public String indexName(final StatementOrder order, final long subj, final long pred, final long obj,
			final long context) {
		// An empty member answer, or no member at all, gives "". Disagreeing members give the
		// merged name for the order. Agreeing members keep their shared name only when there is
		// one member or OrderedRecordIterator.isPhysicalIndexName accepts it; otherwise the merged
		// name is reported.
		String common = null;
		boolean mismatched = false;
		for (NativeLmdbQuerySource source : activeSources) {
			String indexName = source.indexName(order, subj, pred, obj, context);
			if (indexName.isEmpty()) {
				return "";
			}
			if (common != null && !common.equals(indexName)) {
				mismatched = true;
				continue;
			}
			if (common == null) {
				common = indexName;
			}
		}
		if (common == null) {
			return "";
		}
		if (mismatched) {
			return OrderedRecordIterator.mergedIndexName(order);
		}
		return activeSources.size() > 1 && !OrderedRecordIterator.isPhysicalIndexName(common)
				? OrderedRecordIterator.mergedIndexName(order)
				: common;
	}

	@Override
	public LmdbPrefixRunPlan prefixRunPlan(final int[] prefixFields, final long subj, final long pred, final long obj,
			final long context) {
		// A single active input gives the composite its plan unchanged.
		NativeLmdbQuerySource source = onlyActiveSource();
		if (source != null) {
			return source.prefixRunPlan(prefixFields, subj, pred, obj, context);
		}
		if (activeSources.isEmpty()) {
			return null;
		}

		// Every active member must expose the same key order as the first member instead of merely returning some
		// non-null plan.
		LmdbPrefixRunPlan commonPlan = activeSources.get(0).prefixRunPlan(prefixFields, subj, pred, obj, context);
		// The first member's plan is the reference. Each later member must plan the same prefix
		// length, adjacency use and field sequence, or the composite offers no plan, because its
		// merged cursor needs every member in one physical order.
		if (commonPlan == null) {
			return null;
		}
		for (int i = 1; i < activeSources.size(); i++) {
			LmdbPrefixRunPlan memberPlan = activeSources.get(i).prefixRunPlan(prefixFields, subj, pred, obj, context);
			if (!compatiblePrefixRunPlans(commonPlan, memberPlan)) {
				return null;
			}
		}
		return commonPlan;
	}

	@Override
	public LmdbPrefixRunCursor prefixRuns(final LmdbPrefixRunPlan plan, final long subj, final long pred,
			final long obj, final long context, final boolean countRunRows) throws IOException {
		return prefixRuns(plan, subj, pred, obj, context, countRunRows, null);
	}

	@Override
	public LmdbPrefixRunCursor prefixRuns(final LmdbPrefixRunPlan plan, final long subj, final long pred,
			final long obj, final long context, final boolean countRunRows, final AdjacencyAccessObserver observer)
			throws IOException {
		NativeLmdbQuerySource source = onlyActiveSource();
		if (source != null) {
			return source.prefixRuns(plan, subj, pred, obj, context, countRunRows, observer);
		}
		// Without active members or without a plan the answer is the empty cursor.
		if (activeSources.isEmpty()) {
			return LmdbPrefixRunCursor.EMPTY;
		}
		if (plan == null) {
			return LmdbPrefixRunCursor.EMPTY;
		}
		List<LmdbPrefixRunCursor> cursors = new ArrayList<>(activeSources.size());
		try {
			// Each member re-plans against its own indexes and must return the exact same key order.
			int[] prefixFields = plan.prefixFields();
			for (NativeLmdbQuerySource activeSource : activeSources) {
				LmdbPrefixRunPlan memberPlan = activeSource.prefixRunPlan(prefixFields, subj, pred, obj, context);
				// compatiblePrefixRunPlans is false for a null member plan, so a member that
				// cannot plan also ends the call with null.
				if (!compatiblePrefixRunPlans(plan, memberPlan)) {
					// There is no primary failure here, so a failing close is thrown instead of
					// null being returned.
					closePrefixRunCursors(cursors, null);
					return null;
				}
				// Apply the caller plan's constraints to the member's own plan.
				memberPlan = memberPlan.withConstraintsOf(plan);
				LmdbPrefixRunCursor cursor = activeSource.prefixRuns(memberPlan, subj, pred, obj, context,
						countRunRows, observer);
				if (cursor == null) {
					// There is no safe partial answer.
					closePrefixRunCursors(cursors, null);
					return null;
				}
				// cursors holds only the cursors opened so far, which are exactly what the cleanup
				// paths must close.
				cursors.add(cursor);
			}

			// The merged cursor takes over closing the member cursors.
			return new CompositePrefixRunCursor(cursors, plan, countRunRows);
		} catch (final IOException | RuntimeException | Error e) {
			closePrefixRunCursors(cursors, e);
			throw e;
		}
	}

	@Override
	public long[][] prefixRunSplitValues(final LmdbPrefixRunPlan plan, final long subj, final long pred,
			final long obj, final long context, final int targetPartitions, final int tupleLength) throws IOException {
		// Split values are only available from a single active member.
		NativeLmdbQuerySource source = onlyActiveSource();
		return source == null
				? null
				: source.prefixRunSplitValues(plan, subj, pred, obj, context, targetPartitions, tupleLength);
	}

	@Override
	public long count(final long subj, final long pred, final long obj, final long context) throws IOException {
		// Saturating sum: if adding a member's count would pass Long.MAX_VALUE, the result is
		// Long.MAX_VALUE and the remaining members are not asked. No active member gives 0.
		long count = 0L;
		for (NativeLmdbQuerySource source : activeSources) {
			long sourceCount = source.count(subj, pred, obj, context);
			if (Long.MAX_VALUE - count < sourceCount) {
				return Long.MAX_VALUE;
			}
			count += sourceCount;
		}
		return count;
	}

	@Override
	public boolean has(final long subj, final long pred, final long obj, final long context) throws IOException {
		return has(subj, pred, obj, context, null);
	}

	@Override
	public boolean has(final long subj, final long pred, final long obj, final long context,
			final AdjacencyAccessObserver observer) throws IOException {
		// Members are asked in order and the first hit ends the search, so later members are not
		// touched.
		for (NativeLmdbQuerySource source : activeSources) {
			if (source.has(subj, pred, obj, context, observer)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public double estimate(final long subj, final long pred, final long obj, final long context) {
		// Plain double sum of member estimates, with no allowance for statements held by several
		// members; no active member gives 0.0.
		double estimate = 0.0d;
		for (NativeLmdbQuerySource source : activeSources) {
			estimate += source.estimate(subj, pred, obj, context);
		}
		return estimate;
	}

	@Override
	public OptionalDouble meanFanOut(final long predicate, final boolean bySubject) {
		NativeLmdbQuerySource source = onlyActiveSource();
		if (source != null) {
			return source.meanFanOut(predicate, bySubject);
		}
		if (activeSources.isEmpty()) {
			return OptionalDouble.empty();
		}
		// The composite mean is the sum of the member means, not a weighted average. Example: 2.0
		// and 3.5 give 5.5.
		double fanOut = 0.0d;
		for (NativeLmdbQuerySource activeSource : activeSources) {
			OptionalDouble sourceFanOut = activeSource.meanFanOut(predicate, bySubject);
			if (sourceFanOut.isEmpty()) {
				return OptionalDouble.empty();
			}
			fanOut += sourceFanOut.getAsDouble();
		}
		return OptionalDouble.of(fanOut);
	}

	@Override
	public OptionalLong adjacencyKeyDomainCardinality(final long predicate, final boolean bySubject) {
		if (activeSources.isEmpty()) {
			// No active member means no keys at all, which is exactly zero.
			return OptionalLong.of(0L);
		}
		if (activeSources.size() == 1) {
			OptionalLong cardinality = activeSources.get(0)
					.adjacencyKeyDomainCardinality(predicate, bySubject);
			// A single member's negative cardinality is reported as unknown rather than passed on.
			return cardinality.isPresent() && cardinality.getAsLong() < 0L ? OptionalLong.empty() : cardinality;
		}
		// A sum only bounds a union, so the cardinality is exact only when every member is known and at most one of
		// them is non-empty.
		long positiveCardinality = -1L;
		// positiveCardinality -1 means no non-empty member has been seen yet. Examples: members 0,
		// 7, 0 give 7; members 3 and 4 give unknown; all members 0 give max(0, -1) = 0.
		for (NativeLmdbQuerySource source : activeSources) {
			OptionalLong sourceCardinality = source.adjacencyKeyDomainCardinality(predicate, bySubject);
			if (sourceCardinality.isEmpty() || sourceCardinality.getAsLong() < 0L) {
				return OptionalLong.empty();
			}
			long value = sourceCardinality.getAsLong();
			if (value == 0L) {
				continue;
			}
			if (positiveCardinality >= 0L) {
				return OptionalLong.empty();
			}
			positiveCardinality = value;
		}
		return OptionalLong.of(Math.max(0L, positiveCardinality));
	}

	@Override
	public OptionalLong exactDegree(final long predicate, final long key, final boolean bySubject) {
		// Any absent exact member means the composite would have to estimate part of the answer.
		NativeLmdbQuerySource source = onlyActiveSource();
		if (source != null) {
			return source.exactDegree(predicate, key, bySubject);
		}
		if (activeSources.isEmpty()) {
			return OptionalLong.empty();
		}
		long degree = 0L;
		for (NativeLmdbQuerySource activeSource : activeSources) {
			OptionalLong sourceDegree = activeSource.exactDegree(predicate, key, bySubject);
			if (sourceDegree.isEmpty()) {
				return OptionalLong.empty();
			}
			long value = sourceDegree.getAsLong();
			// Saturating sum. Example: Long.MAX_VALUE - 1 plus 5 gives Long.MAX_VALUE rather than
			// wrapping negative.
			degree = Long.MAX_VALUE - degree < value ? Long.MAX_VALUE : degree + value;
		}
		return OptionalLong.of(degree);
	}

	@Override
	public OptionalLong exactPredicateCount(final long predicate) {
		// No active member gives an exact 0. A negative member count, or a sum that would pass
		// Long.MAX_VALUE, makes the result unknown rather than saturated, since a clamped value
		// would not be exact.
		long count = 0L;
		for (NativeLmdbQuerySource source : activeSources) {
			OptionalLong sourceCount = source.exactPredicateCount(predicate);
			if (sourceCount.isEmpty()) {
				return OptionalLong.empty();
			}
			long value = sourceCount.getAsLong();
			if (value < 0L || Long.MAX_VALUE - count < value) {
				return OptionalLong.empty();
			}
			count += value;
		}
		return OptionalLong.of(count);
	}

	@Override
	public NativeLmdbQuerySource.PreparedPredicateCount prepareExactPredicateCount(final long predicate) {
		// Member plans are prepared up front, so the quoted work is known before anything runs;
		// only execute reads data. With no active member the plan quotes zero work and counts 0.
		final List<NativeLmdbQuerySource.PreparedPredicateCount> plans = new ArrayList<>(activeSources.size());
		double workUnits = 0.0d;
		double workUnitsLow = 0.0d;
		double workUnitsHigh = 0.0d;
		long metadataLookups = 0L;
		boolean metadataLookupsKnown = true;
		for (NativeLmdbQuerySource source : activeSources) {
			final NativeLmdbQuerySource.PreparedPredicateCount plan = source
					.prepareExactPredicateCount(predicate);
			// Per member this requires finite non-negative work, a low bound in [0, work] (the
			// negated >= also rejects NaN), and a finite high bound no smaller than the work. The
			// running sums of work and of the high bound must also stay finite.
			if (plan == null || plan.workUnits() < 0.0d || !Double.isFinite(plan.workUnits())
					|| !Double.isFinite(workUnits + plan.workUnits())
					|| !(plan.workUnitsLow() >= 0.0d) || plan.workUnitsLow() > plan.workUnits()
					|| plan.workUnitsHigh() < plan.workUnits() || !Double.isFinite(plan.workUnitsHigh())
					|| !Double.isFinite(workUnitsHigh + plan.workUnitsHigh())) {
				// A missing or invalid source plan must suppress the whole opportunity; otherwise a partial sum could be
				// mistaken for an exact predicate count.
				return null;
			}
			plans.add(plan);
			workUnits += plan.workUnits();
			workUnitsLow += plan.workUnitsLow();
			workUnitsHigh += plan.workUnitsHigh();
			final OptionalLong sourceLookups = plan.metadataLookups();
			// Once any member's lookup count is unknown, negative or overflowing, the total stays
			// unknown, because later counts are added only while metadataLookupsKnown holds.
			if (sourceLookups.isEmpty() || sourceLookups.getAsLong() < 0L) {
				metadataLookupsKnown = false;
			} else if (metadataLookupsKnown) {
				try {
					metadataLookups = Math.addExact(metadataLookups, sourceLookups.getAsLong());
				} catch (final ArithmeticException overflow) {
					// An overflowing lookup count is reported as unknown.
					metadataLookupsKnown = false;
				}
			}
		}

		// The totals are copied into finals that the returned plan captures, so its quoted figures
		// are fixed at preparation time.
		final double quotedWork = workUnits;
		final double quotedWorkLow = workUnitsLow;
		final double quotedWorkHigh = workUnitsHigh;
		final OptionalLong quotedMetadataLookups = metadataLookupsKnown
				? OptionalLong.of(metadataLookups)
				: OptionalLong.empty();
		return new NativeLmdbQuerySource.PreparedPredicateCount() {
			@Override
			public double workUnits() {
				return quotedWork;
			}

			@Override
			public double workUnitsLow() {
				return quotedWorkLow;
			}

			@Override
			public double workUnitsHigh() {
				return quotedWorkHigh;
			}

			@Override
			public OptionalLong metadataLookups() {
				return quotedMetadataLookups;
			}

			@Override
			public OptionalLong execute() throws IOException {
				long count = 0L;
				// Member plans run in activeSources order. An unknown, negative or overflowing
				// member count stops execution at once, and later member plans are not run.
				for (NativeLmdbQuerySource.PreparedPredicateCount plan : plans) {
					final OptionalLong sourceCount = plan.execute();
					if (sourceCount.isEmpty()) {
						// One member without an exact count leaves the composite without one.
						return OptionalLong.empty();
					}
					final long value = sourceCount.getAsLong();
					if (value < 0L || Long.MAX_VALUE - count < value) {
						return OptionalLong.empty();
					}
					count += value;
				}
				return OptionalLong.of(count);
			}
		};
	}

	@Override
	public NativeLmdbQuerySource.OrderedIntegerDomain orderedIntegerDomain(final long subj, final long pred,
			final long obj, final long context, final int varyingField) {
		if (activeSources.isEmpty()) {
			return null;
		}
		// Every member must report the same index field sequence, and the composite domain is the
		// hull of the member ranges. Example: [3, 10] and [1, 5] give [1, 10].
		String commonIndex = null;
		long min = Long.MAX_VALUE;
		long max = Long.MIN_VALUE;
		for (NativeLmdbQuerySource source : activeSources) {
			NativeLmdbQuerySource.OrderedIntegerDomain domain = source.orderedIntegerDomain(subj, pred, obj, context,
					varyingField);
			if (domain == null
					|| (commonIndex != null && !commonIndex.equals(domain.indexFieldSeq()))) {
				return null;
			}
			commonIndex = domain.indexFieldSeq();
			min = Math.min(min, domain.minValue());
			max = Math.max(max, domain.maxValue());
		}
		return new NativeLmdbQuerySource.OrderedIntegerDomain(commonIndex, min, max);
	}

	@Override
	public boolean hasStatementsInSource() {
		return !activeSources.isEmpty();
	}

	private NativeLmdbQuerySource onlyActiveSource() {
		// Null for zero members as well as for several, so callers that treat an empty composite
		// differently check for zero themselves.
		return activeSources.size() == 1 ? activeSources.get(0) : null;
	}

	/**
	 * Plans are compatible when prefix length, adjacency use and field sequence all match, so both scan in the same
	 * physical order.
	 */
	private static boolean compatiblePrefixRunPlans(final LmdbPrefixRunPlan expected,
			final LmdbPrefixRunPlan candidate) {
		// expected must be non-null; a null candidate gives false, which callers treat as "no
		// plan".
		return candidate != null
				&& expected.prefixLength() == candidate.prefixLength()
				&& expected.usesAdjacency() == candidate.usesAdjacency()
				&& Arrays.equals(expected.fieldSequence(), candidate.fieldSequence());
	}

	/**
	 * Every cursor is closed even after earlier close failures. throwUnchecked is reached only
	 * without a primary, when any collected failure was caught as RuntimeException or Error.
	 */
	private static void closePrefixRunCursors(final List<LmdbPrefixRunCursor> cursors, final Throwable primary) {
		Throwable failure = primary;
		for (LmdbPrefixRunCursor cursor : cursors) {
			try {
				cursor.close();
			} catch (final RuntimeException | Error closeFailure) {
				// Without a primary failure, every cursor is closed and the first close failure is rethrown.
				if (failure == null) {
					failure = closeFailure;
				} else {
					addSuppressed(failure, closeFailure);
				}
			}
		}
		// With a primary failure, close failures are suppressed into it and the caller rethrows it.
		if (primary == null) {
			throwUnchecked(failure);
		}
	}

	/**
	 * Merges one sorted prefix-run cursor per member, emitting the smallest current head in unsigned {@code prefix[]}
	 * order. Heads with equal prefixes form one run; ties prefer the lower member index, whose cursor supplies the run's
	 * full quad on demand.
	 */
	private static final class CompositePrefixRunCursor implements LmdbPrefixRunCursor {

		/**
		 * Selects which member counter metric() sums.
		 */
		private enum Metric {
			SCANNED,
			MATCHED,
			FILTERED
		}

		/**
		 * Member cursors in activeSources order; index i matches heads[i] and headReady[i], and
		 * the lower index wins ties.
		 */
		private final List<LmdbPrefixRunCursor> cursors;
		/**
		 * Captured at construction; checkOwner rejects next, seeks, stopBefore, quad and close
		 * from any other thread.
		 */
		private final Thread owner = Thread.currentThread();
		/**
		 * Quad slot (0 to 3) for each prefix position, in comparison order.
		 */
		private final int[] orderedPrefixFields;
		private final boolean countRunRows;
		private final String indexName;
		/**
		 * heads[i] is member i's current prefix in comparison order, meaningful only while
		 * headReady[i] is true.
		 */
		private final long[][] heads;
		private final boolean[] headReady;
		/**
		 * Prefix of the run last returned by next; members whose head equals it formed that run
		 * and are advanced on the next move.
		 */
		private final long[] emittedPrefix;
		/**
		 * Field-indexed quad of the current run: next fills the prefix slots, and quad() copies
		 * the other slots from the representative on demand.
		 */
		private final long[] quad = new long[4];
		/**
		 * Lowest-index member cursor whose head formed the current run; cleared when the heads are
		 * advanced.
		 */
		private LmdbPrefixRunCursor representative;
		private boolean emittedHeadsPending;
		private boolean quadReady;
		private boolean closed;
		private long runRowCount;
		/**
		 * Copy of the bound set by stopBefore, or null when no bound is set.
		 */
		private long[] stopPrefix;

		private CompositePrefixRunCursor(final List<LmdbPrefixRunCursor> cursors, final LmdbPrefixRunPlan plan,
				final boolean countRunRows) {
			this.cursors = List.copyOf(cursors);
			this.orderedPrefixFields = orderedPrefixFields(plan);
			this.countRunRows = countRunRows;
			this.indexName = plan.indexName();
			this.heads = new long[cursors.size()][orderedPrefixFields.length];
			this.headReady = new boolean[cursors.size()];
			this.emittedPrefix = new long[orderedPrefixFields.length];
		}

		@Override
		public boolean next() throws IOException {
			checkOwner();
			if (closed) {
				return false;
			}
			// Members whose head formed the previous run are moved past it here rather than at the
			// end of the previous call, so the previous run's representative stays readable
			// between calls.
			advanceEmittedHeads();
			// Members without a loaded head are asked for their next run; this loads every head on
			// the first call and reloads heads dropped by a seek.
			for (int i = 0; i < cursors.size(); i++) {
				if (!headReady[i] && cursors.get(i).next()) {
					copyPrefix(i);
				}
			}

			// -1 means every member is exhausted, which closes this cursor and every member.
			int first = firstHead();
			if (first < 0) {
				close();
				return false;
			}
			System.arraycopy(heads[first], 0, emittedPrefix, 0, emittedPrefix.length);
			// Runs at or past the stop prefix end the cursor here, even if a member has not
			// applied its own stop bound.
			if (stopPrefix != null && comparePrefixTo(emittedPrefix, stopPrefix) >= 0) {
				close();
				return false;
			}
			// Only prefix slots are set here; the other slots still hold the previous run's values
			// until quad() reloads them, which clearing quadReady forces.
			for (int i = 0; i < orderedPrefixFields.length; i++) {
				quad[orderedPrefixFields[i]] = emittedPrefix[i];
			}
			representative = cursors.get(first);
			quadReady = false;
			// Sum the run row counts of every head sharing the emitted prefix; those heads are advanced on the next call.
			long mergedRunRowCount = 0L;
			// Example with row counting: members 0 and 2 both hold the emitted prefix with run
			// counts 4 and 6, so the run reports 10; member 1 with a larger head is left out.
			for (int i = 0; i < heads.length; i++) {
				if (headReady[i] && samePrefix(emittedPrefix, heads[i])) {
					if (countRunRows) {
						mergedRunRowCount = addSaturated(mergedRunRowCount, cursors.get(i).runRowCount());
					}
				}
			}
			emittedHeadsPending = true;
			// Without row counts each run reports a single row.
			runRowCount = countRunRows ? mergedRunRowCount : 1L;
			return true;
		}

		private void advanceEmittedHeads() throws IOException {
			if (!emittedHeadsPending) {
				return;
			}
			emittedHeadsPending = false;
			// Advance source positions only while starting the next run, so the emitted run stays readable until then.
			representative = null;
			for (int i = 0; i < heads.length; i++) {
				if (headReady[i] && samePrefix(emittedPrefix, heads[i])) {
					headNext(i);
				}
			}
		}

		private int firstHead() {
			int first = -1;
			for (int i = 0; i < heads.length; i++) {
				// Strict less-than keeps the earlier index on equal prefixes, so the lowest member
				// index becomes the representative. The comparison is unsigned, so a head of -1L,
				// with all bits set, sorts after 5.
				if (headReady[i] && (first < 0 || comparePrefix(heads[i], heads[first]) < 0)) {
					first = i;
				}
			}
			return first;
		}

		private int comparePrefix(final long[] left, final long[] right) {
			for (int i = 0; i < orderedPrefixFields.length; i++) {
				int compared = Long.compareUnsigned(left[i], right[i]);
				if (compared != 0) {
					return compared;
				}
			}
			return 0;
		}

		private int comparePrefixTo(final long[] head, final long[] prefixValues) {
			// Only the shared leading fields are compared. Example with a two-field prefix: head
			// [4, 9] against [4] gives 1, so every run starting with 4 counts as at or past that
			// bound, while head [3, 9] against [4] gives -1.
			int length = Math.min(orderedPrefixFields.length, prefixValues.length);
			for (int i = 0; i < length; i++) {
				int compared = Long.compareUnsigned(head[i], prefixValues[i]);
				if (compared != 0) {
					return compared;
				}
			}
			// On equal shared fields, the shorter prefix sorts first.
			return Integer.compare(orderedPrefixFields.length, prefixValues.length);
		}

		private boolean samePrefix(final long[] left, final long[] right) {
			return comparePrefix(left, right) == 0;
		}

		private void headNext(final int index) throws IOException {
			LmdbPrefixRunCursor cursor = cursors.get(index);
			// An exhausted member is marked not ready, so firstHead and the shared-prefix scans
			// skip it.
			if (cursor.next()) {
				copyPrefix(index);
			} else {
				headReady[index] = false;
			}
		}

		private void copyPrefix(final int index) {
			LmdbPrefixRunCursor cursor = cursors.get(index);
			long[] head = heads[index];
			for (int i = 0; i < orderedPrefixFields.length; i++) {
				// prefixValue takes a quad field index, hence the mapping through
				// orderedPrefixFields.
				head[i] = cursor.prefixValue(orderedPrefixFields[i]);
			}
			headReady[index] = true;
		}

		@Override
		public boolean seekTo(final long value) throws IOException {
			checkOwner();
			if (closed) {
				return false;
			}
			// Advancing the emitted heads first ensures the run already returned cannot be kept as
			// a head below and returned again.
			advanceEmittedHeads();
			// Heads already at or beyond the value on the last prefix field are kept; every other member seeks and its
			// head is reloaded on the next call.
			int streamedPosition = orderedPrefixFields.length - 1;
			boolean any = false;
			for (int i = 0; i < cursors.size(); i++) {
				long[] head = heads[i];
				// Only the last prefix field is compared. Example with a two-field prefix: heads
				// [3, 8] and [3, 2], seekTo(5): the first head is kept, the second member seeks to
				// 5. The result is true when a head was kept or a member seek succeeded.
				if (headReady[i] && Long.compareUnsigned(head[streamedPosition], value) >= 0) {
					any = true;
				} else {
					headReady[i] = false;
					any |= cursors.get(i).seekTo(value);
				}
			}
			return any;
		}

		@Override
		public boolean seekTo(final long[] prefixValues) throws IOException {
			checkOwner();
			if (closed) {
				return false;
			}
			advanceEmittedHeads();
			boolean any = false;
			for (int i = 0; i < cursors.size(); i++) {
				long[] head = heads[i];
				// Same keep-or-seek rule as the single-value seek, but compared over the whole
				// given prefix with comparePrefixTo.
				if (headReady[i] && comparePrefixTo(head, prefixValues) >= 0) {
					any = true;
				} else {
					headReady[i] = false;
					any |= cursors.get(i).seekTo(prefixValues);
				}
			}
			return any;
		}

		@Override
		public void stopBefore(final long[] prefixValues) {
			checkOwner();
			if (closed) {
				return;
			}
			// The bound is copied, so later changes to the caller's array do not move it.
			stopPrefix = prefixValues == null ? null : Arrays.copyOf(prefixValues, prefixValues.length);
			// Propagate to every member; the composite also checks the stop prefix itself in next().
			for (LmdbPrefixRunCursor cursor : cursors) {
				cursor.stopBefore(prefixValues);
			}
		}

		@Override
		public long[] quad() {
			checkOwner();
			// The representative's quad is copied at most once per run; repeated calls return the
			// same array until the next run.
			if (!quadReady && representative != null) {
				System.arraycopy(representative.quad(), 0, quad, 0, quad.length);
				quadReady = true;
			}
			return quad;
		}

		@Override
		public long prefixValue(final int field) {
			// A prefix field is answered from quad without loading the rest; any other field makes
			// quad() copy the representative's quad.
			for (int prefixField : orderedPrefixFields) {
				if (prefixField == field) {
					return quad[field];
				}
			}
			// Non-prefix fields come from the representative's full quad.
			return quad()[field];
		}

		@Override
		public long runRowCount() {
			return runRowCount;
		}

		@Override
		public long getSourceRowsScannedActual() {
			return metric(Metric.SCANNED);
		}

		@Override
		public long getSourceRowsMatchedActual() {
			return metric(Metric.MATCHED);
		}

		@Override
		public long getSourceRowsFilteredActual() {
			return metric(Metric.FILTERED);
		}

		private long metric(final Metric metric) {
			// Saturating sum of one counter across all member cursors, whether or not they are
			// exhausted.
			long total = 0L;
			for (LmdbPrefixRunCursor cursor : cursors) {
				long value = switch (metric) {
					case SCANNED -> cursor.getSourceRowsScannedActual();
					case MATCHED -> cursor.getSourceRowsMatchedActual();
					case FILTERED -> cursor.getSourceRowsFilteredActual();
				};
				total = addSaturated(total, value);
			}
			return total;
		}

		@Override
		public String getIndexName() {
			return indexName;
		}

		@Override
		public void close() {
			checkOwner();
			if (closed) {
				return;
			}
			// closed is set before the members are closed, so a repeat call does nothing even if a
			// member close throws; closePrefixRunCursors closes every member and throws the first
			// failure.
			closed = true;
			closePrefixRunCursors(cursors, null);
		}

		private void checkOwner() {
			if (Thread.currentThread() != owner) {
				throw new IllegalStateException(
						"Composite prefix cursor must be used and closed by its creating thread");
			}
		}

		private static int[] orderedPrefixFields(final LmdbPrefixRunPlan plan) {
			// Prefix values are in comparison order, while quad accessors are field-indexed.
			char[] fieldSequence = plan.fieldSequence();
			int[] fields = new int[plan.prefixLength()];
			for (int i = 0; i < fields.length; i++) {
				// Example: field sequence "pos" with prefix length 2 gives [1, 2], so prefix
				// position 0 fills quad slot 1 and position 1 fills slot 2.
				fields[i] = switch (fieldSequence[i]) {
					case 's' -> 0;
					case 'p' -> 1;
					case 'o' -> 2;
					case 'c' -> 3;
					default -> throw new IllegalArgumentException("Invalid statement field: " + fieldSequence[i]);
				};
			}
			return fields;
		}

		private static long addSaturated(final long left, final long right) {
			// Sum clamped at Long.MAX_VALUE, used for run row counts and the source-row metrics.
			return Long.MAX_VALUE - left < right ? Long.MAX_VALUE : left + right;
		}

	}

	@Override
	public NativeLmdbQuerySource.ParallelSource[] openParallelSources(final int count) throws IOException {
		// One member delegates wholesale; with several members all known child snapshot ids must agree.
		NativeLmdbQuerySource source = onlyActiveSource();
		if (source != null) {
			return openSingleActiveParallelSources(source, count);
		}

		// members[i] holds member i's opened parallel sources; null slots are members not yet
		// opened, which the cleanup skips.
		ParallelSource[][] members = new ParallelSource[activeSources.size()][];
		// Becomes true only once every wrapper is built; until then the finally block closes
		// everything opened, including on null returns.
		boolean complete = false;
		boolean allSnapshotsIdentified = true;
		// Long.MIN_VALUE marks an unknown snapshot id, both for a child and for snapshotId before
		// the first known id.
		long snapshotId = Long.MIN_VALUE;
		Throwable primary = null;
		try {
			// Every member must contribute exactly the requested number of non-null sources.
			for (int i = 0; i < activeSources.size(); i++) {
				members[i] = activeSources.get(i).openParallelSources(count);
				// A null array or one of the wrong length gives null; the finally block closes
				// what was opened so far, including this member's array.
				if (members[i] == null || members[i].length != count) {
					return null;
				}
				for (ParallelSource child : members[i]) {
					if (child == null) {
						return null;
					}
					// Snapshot identity may be unknown for some member; any two known identities must agree.
					long childSnapshotId = child.snapshotId();
					if (childSnapshotId == Long.MIN_VALUE) {
						allSnapshotsIdentified = false;
					} else if (snapshotId == Long.MIN_VALUE) {
						snapshotId = childSnapshotId;
					} else if (snapshotId != childSnapshotId) {
						return null;
					}
				}
			}
			// The composite id is known only if every child reported one. Example: children 7, 7
			// and Long.MIN_VALUE give Long.MIN_VALUE for every wrapper, even though the known ids
			// agree.
			long compositeSnapshotId = allSnapshotsIdentified ? snapshotId : Long.MIN_VALUE;

			// Each wrapper owns the j-th source of every member.
			ParallelSource[] result = new ParallelSource[count];
			// Transposes members: with members A and B and count 2, result[0] owns A0 and B0 and
			// result[1] owns A1 and B1. Each wrapper sees its children through a new composite in
			// member order, sharing this composite's id space.
			for (int j = 0; j < count; j++) {
				ParallelSource[] owned = new ParallelSource[activeSources.size()];
				for (int i = 0; i < activeSources.size(); i++) {
					owned[i] = members[i][j];
				}
				// The new composite recomputes its own active members and triple-term source from
				// the children.
				result[j] = new CompositeParallelSource(
						new CompositeNativeLmdbQuerySource(List.of(owned), idSpace), owned, compositeSnapshotId);
			}
			complete = true;
			return result;
		} catch (final IOException | RuntimeException | Error e) {
			// Recording the primary makes the finally block suppress close failures into it rather
			// than throw them.
			primary = e;
			throw e;
		} finally {
			// Until every wrapper is built, all opened member sources are closed on any exit.
			if (!complete) {
				// On a null return there is no primary, so the first close failure is thrown from
				// the finally block.
				Throwable failure = closeParallelMembers(members, primary);
				if (primary == null) {
					throwUnchecked(failure);
				}
			}
		}
	}

	/**
	 * Returns the single member's parallel sources unchanged when their snapshot ids are consistent. When known and
	 * unknown ids are mixed, each source is wrapped with an unknown snapshot id. A wrong count, a null source or
	 * conflicting known ids give null after closing what was opened.
	 */
	private ParallelSource[] openSingleActiveParallelSources(final NativeLmdbQuerySource source, final int count)
			throws IOException {
		// Opened outside the try: if this call throws there is nothing to close, and the catch
		// below needs only unchecked types because the body throws no IOException.
		ParallelSource[] opened = source.openParallelSources(count);
		if (opened == null) {
			return null;
		}
		boolean complete = false;
		boolean sawKnownSnapshot = false;
		boolean sawUnknownSnapshot = false;
		long snapshotId = Long.MIN_VALUE;
		Throwable primary = null;
		try {
			if (opened.length != count) {
				return null;
			}
			for (ParallelSource child : opened) {
				if (child == null) {
					return null;
				}
				long childSnapshotId = child.snapshotId();
				if (childSnapshotId == Long.MIN_VALUE) {
					sawUnknownSnapshot = true;
				} else if (!sawKnownSnapshot) {
					sawKnownSnapshot = true;
					snapshotId = childSnapshotId;
				} else if (snapshotId != childSnapshotId) {
					// Conflicting known ids cannot be presented as one snapshot.
					return null;
				}
			}
			// Examples: ids 7, 7 or Long.MIN_VALUE, Long.MIN_VALUE return the opened array as is;
			// 7, Long.MIN_VALUE wrap both children; 7, 8 give null after closing both.
			if (!(sawKnownSnapshot && sawUnknownSnapshot)) {
				// Every leaf agrees on a known id, or no leaf knows one; the original owning array can be returned as is.
				complete = true;
				return opened;
			}

			// Mixed known and unknown ids: wrap each child with an unknown snapshot id.
			ParallelSource[] normalized = new ParallelSource[count];
			for (int i = 0; i < count; i++) {
				ParallelSource child = opened[i];
				// Each wrapper owns exactly one child, so closing the wrapper closes that child.
				normalized[i] = new CompositeParallelSource(
						new CompositeNativeLmdbQuerySource(List.of(child), idSpace),
						new ParallelSource[] { child }, Long.MIN_VALUE);
			}
			complete = true;
			return normalized;
		} catch (final RuntimeException | Error e) {
			primary = e;
			throw e;
		} finally {
			if (!complete) {
				Throwable failure = closeParallelSources(opened, primary);
				if (primary == null) {
					throwUnchecked(failure);
				}
			}
		}
	}

	/**
	 * Parallel source view over a composite of member parallel sources; closing it closes every owned member source.
	 */
	private static final class CompositeParallelSource implements ParallelSource {

		/**
		 * Composite over the owned children that answers every query for this wrapper.
		 */
		private final CompositeNativeLmdbQuerySource delegate;
		/**
		 * Children closed by this wrapper's close; the delegate composite holds the same children
		 * and is not closed separately.
		 */
		private final ParallelSource[] owned;
		private final long snapshotId;
		private boolean closed;

		CompositeParallelSource(final CompositeNativeLmdbQuerySource delegate, final ParallelSource[] owned,
				final long snapshotId) {
			this.delegate = delegate;
			this.owned = owned;
			this.snapshotId = snapshotId;
		}

		@Override
		public long snapshotId() {
			return snapshotId;
		}

		@Override
		public synchronized void close() {
			if (closed) {
				return;
			}
			closed = true;
			throwUnchecked(closeParallelSources(owned, null));
		}

		@Override
		public long idOf(final Value value) throws QueryEvaluationException {
			return delegate.idOf(value);
		}

		@Override
		public long idOf(final Value value, final int positionMask) throws QueryEvaluationException {
			return delegate.idOf(value, positionMask);
		}

		@Override
		public Object valueLookupScope() {
			return delegate.valueLookupScope();
		}

		@Override
		public Value lazyValue(final long id) throws QueryEvaluationException {
			return delegate.lazyValue(id);
		}

		@Override
		public Value lazyValue(final long id, final int positionMask) throws QueryEvaluationException {
			return delegate.lazyValue(id, positionMask);
		}

		@Override
		public boolean supportsTripleTermScan() {
			return delegate.supportsTripleTermScan();
		}

		@Override
		public RecordIterator tripleTerms(final long subj, final long pred, final long obj) throws IOException {
			return delegate.tripleTerms(subj, pred, obj);
		}

		@Override
		public long literalDatatypeId(final long id) {
			return delegate.literalDatatypeId(id);
		}

		@Override
		public int literalDatatypeIds(final long[] ids, final int offset, final int length, final long[] target,
				final int targetOffset) {
			return delegate.literalDatatypeIds(ids, offset, length, target, targetOffset);
		}

		@Override
		public LmdbNativeValueCodec nativeValueCodec() {
			// The composite does not declare nativeValueCodec, hasCanonicalIds, distinctFanOutKeys
			// or matchProbability, so the interface defaults answer these on the delegate.
			return delegate.nativeValueCodec();
		}

		@Override
		public Object idSpace() {
			return delegate.idSpace();
		}

		@Override
		public boolean hasCanonicalIds() {
			return delegate.hasCanonicalIds();
		}

		@Override
		public Object costModelIdentity() {
			return delegate.costModelIdentity();
		}

		@Override
		public LmdbNativeCostModelContext costModelContext() {
			return delegate.costModelContext();
		}

		@Override
		public RecordIterator statements(final long subj, final long pred, final long obj, final long context)
				throws IOException {
			return delegate.statements(subj, pred, obj, context);
		}

		@Override
		public RecordIterator statements(final long subj, final long pred, final long obj, final long context,
				final AdjacencyAccessObserver observer) throws IOException {
			return delegate.statements(subj, pred, obj, context, observer);
		}

		@Override
		public RecordIterator statementsInEncounterOrder(final long subj, final long pred, final long obj,
				final long context, final AdjacencyAccessObserver observer) throws IOException {
			return delegate.statementsInEncounterOrder(subj, pred, obj, context, observer);
		}

		@Override
		public RecordIterator lmdbStatements(final long subj, final long pred, final long obj, final long context,
				final AdjacencyAccessObserver observer) throws IOException {
			return delegate.lmdbStatements(subj, pred, obj, context, observer);
		}

		@Override
		public RecordIterator statements(final long subj, final long pred, final long obj, final long context,
				final LmdbKeyRange range) throws IOException {
			return delegate.statements(subj, pred, obj, context, range);
		}

		@Override
		public RecordIterator statements(final long subj, final long pred, final long obj, final long context,
				final LmdbKeyRange range, final AdjacencyAccessObserver observer) throws IOException {
			return delegate.statements(subj, pred, obj, context, range, observer);
		}

		@Override
		public RecordIterator statements(final StatementOrder order, final long subj, final long pred,
				final long obj, final long context) throws IOException {
			return delegate.statements(order, subj, pred, obj, context);
		}

		@Override
		public RecordIterator statements(final StatementOrder order, final long subj, final long pred,
				final long obj, final long context, final AdjacencyAccessObserver observer) throws IOException {
			return delegate.statements(order, subj, pred, obj, context, observer);
		}

		@Override
		public RecordIterator lmdbStatements(final StatementOrder order, final long subj, final long pred,
				final long obj, final long context, final AdjacencyAccessObserver observer) throws IOException {
			return delegate.lmdbStatements(order, subj, pred, obj, context, observer);
		}

		@Override
		public LmdbPrefixRunPlan prefixRunPlan(final int[] prefixFields, final long subj, final long pred,
				final long obj, final long context) {
			return delegate.prefixRunPlan(prefixFields, subj, pred, obj, context);
		}

		@Override
		public LmdbPrefixRunCursor prefixRuns(final LmdbPrefixRunPlan plan, final long subj, final long pred,
				final long obj, final long context, final boolean countRunRows) throws IOException {
			return delegate.prefixRuns(plan, subj, pred, obj, context, countRunRows);
		}

		@Override
		public LmdbPrefixRunCursor prefixRuns(final LmdbPrefixRunPlan plan, final long subj, final long pred,
				final long obj, final long context, final boolean countRunRows, final AdjacencyAccessObserver observer)
				throws IOException {
			return delegate.prefixRuns(plan, subj, pred, obj, context, countRunRows, observer);
		}

		@Override
		public long[][] prefixRunSplitValues(final LmdbPrefixRunPlan plan, final long subj, final long pred,
				final long obj, final long context, final int targetPartitions, final int tupleLength)
				throws IOException {
			return delegate.prefixRunSplitValues(plan, subj, pred, obj, context, targetPartitions, tupleLength);
		}

		@Override
		public LmdbRootScanPartition[] planRootScanPartitions(final long subj, final long pred, final long obj,
				final long context, final int targetPartitions) throws IOException {
			return delegate.planRootScanPartitions(subj, pred, obj, context, targetPartitions);
		}

		@Override
		public RecordIterator statements(final long subj, final long pred, final long obj, final long context,
				final LmdbRootScanPartition partition) throws IOException {
			return delegate.statements(subj, pred, obj, context, partition);
		}

		@Override
		public NativeLmdbQuerySource.IndexAccessProfile indexAccessProfile() {
			return delegate.indexAccessProfile();
		}

		@Override
		public NativeLmdbQuerySource.IndexAccessProfile pinnedLmdbSweepProfile() {
			return delegate.pinnedLmdbSweepProfile();
		}

		@Override
		public String indexName(final long subj, final long pred, final long obj, final long context) {
			return delegate.indexName(subj, pred, obj, context);
		}

		@Override
		public String indexName(final StatementOrder order, final long subj, final long pred, final long obj,
				final long context) {
			return delegate.indexName(order, subj, pred, obj, context);
		}

		@Override
		public NativeLmdbQuerySource.NativeProbe newProbe() {
			return delegate.newProbe();
		}

		@Override
		public long count(final long subj, final long pred, final long obj, final long context) throws IOException {
			return delegate.count(subj, pred, obj, context);
		}

		@Override
		public boolean has(final long subj, final long pred, final long obj, final long context) throws IOException {
			return delegate.has(subj, pred, obj, context);
		}

		@Override
		public boolean has(final long subj, final long pred, final long obj, final long context,
				final AdjacencyAccessObserver observer) throws IOException {
			return delegate.has(subj, pred, obj, context, observer);
		}

		@Override
		public double estimate(final long subj, final long pred, final long obj, final long context) {
			return delegate.estimate(subj, pred, obj, context);
		}

		@Override
		public java.util.OptionalDouble meanFanOut(final long predicate, final boolean bySubject) {
			return delegate.meanFanOut(predicate, bySubject);
		}

		@Override
		public java.util.OptionalDouble distinctFanOutKeys(final long predicate, final boolean bySubject) {
			return delegate.distinctFanOutKeys(predicate, bySubject);
		}

		@Override
		public java.util.OptionalDouble matchProbability(final long predicate, final boolean bySubject,
				final double candidateKeys) {
			return delegate.matchProbability(predicate, bySubject, candidateKeys);
		}

		@Override
		public java.util.OptionalLong adjacencyKeyDomainCardinality(final long predicate, final boolean bySubject) {
			return delegate.adjacencyKeyDomainCardinality(predicate, bySubject);
		}

		@Override
		public java.util.OptionalLong exactDegree(final long predicate, final long key, final boolean bySubject) {
			return delegate.exactDegree(predicate, key, bySubject);
		}

		@Override
		public java.util.OptionalLong exactPredicateCount(final long predicate) {
			return delegate.exactPredicateCount(predicate);
		}

		@Override
		public NativeLmdbQuerySource.PreparedPredicateCount prepareExactPredicateCount(final long predicate) {
			return delegate.prepareExactPredicateCount(predicate);
		}

		@Override
		public NativeLmdbQuerySource.OrderedIntegerDomain orderedIntegerDomain(final long subj, final long pred,
				final long obj, final long context, final int varyingField) {
			return delegate.orderedIntegerDomain(subj, pred, obj, context, varyingField);
		}

		@Override
		public boolean hasStatementsInSource() {
			return delegate.hasStatementsInSource();
		}

	}

	/**
	 * Probe over several member probes, created once. Each open resets one shared concatenating iterator in place.
	 */
	private static final class CompositeProbe implements NativeLmdbQuerySource.NativeProbe {

		/**
		 * Member probes in activeSources order, created by the constructor and closed by close.
		 */
		private final NativeLmdbQuerySource.NativeProbe[] probes;
		/**
		 * Single concatenating iterator returned by every open; a new open restarts it, which
		 * invalidates the iterator a caller got from an earlier open.
		 */
		private final ConcatenatingProbeIterator iterator;
		/**
		 * Iterator handed out by the last open; cleared when the probe closes or fail detaches it.
		 */
		private ConcatenatingProbeIterator current;
		/**
		 * Predicate of the last open when that pattern had a positive subject and predicate and an
		 * object of zero or less; otherwise 0, which disables adjacencyCacheKeyDomain.
		 */
		private long domainPredicate;
		private boolean closed;

		private CompositeProbe(final List<NativeLmdbQuerySource> sources) {
			probes = new NativeLmdbQuerySource.NativeProbe[sources.size()];
			// created counts the probes made so far, so a failure closes only those, with their
			// close failures suppressed into the original exception.
			int created = 0;
			try {
				while (created < probes.length) {
					probes[created] = sources.get(created).newProbe();
					created++;
				}
				iterator = new ConcatenatingProbeIterator(this, probes);
			} catch (final RuntimeException | Error e) {
				for (int i = 0; i < created; i++) {
					try {
						probes[i].close();
					} catch (final RuntimeException | Error closeFailure) {
						addSuppressed(e, closeFailure);
					}
				}
				throw e;
			}
		}

		@Override
		public RecordIterator open(final long subj, final long pred, final long obj, final long context)
				throws IOException {
			return open(subj, pred, obj, context, null);
		}

		@Override
		public RecordIterator open(final long subj, final long pred, final long obj, final long context,
				final AdjacencyAccessObserver observer) throws IOException {
			if (closed) {
				throw new IOException("composite probe already closed");
			}
			// Example: open(5, 9, 0, 0) records 9; open(5, 9, 7, 0) or open(0, 9, 0, 0) records 0.
			domainPredicate = subj > 0L && obj <= 0L && pred > 0L ? pred : 0L;
			// A failed reset closes the whole probe.
			try {
				// reset closes the member iterator left from the previous open, the only step here
				// that can fail.
				iterator.reset(subj, pred, obj, context, observer);
			} catch (final RuntimeException | Error e) {
				fail(iterator, e);
				throw e;
			}
			current = iterator;
			return current;
		}

		@Override
		public LmdbNativeIdDomain adjacencyCacheKeyDomain() throws IOException {
			// One key domain per member is built from the predicate recorded by the last open, in
			// member order. A member without a domain closes the domains built so far and makes
			// the result null.
			if (closed || domainPredicate <= 0L) {
				return null;
			}
			LmdbNativeIdDomain[] domains = new LmdbNativeIdDomain[probes.length];
			int created = 0;
			try {
				while (created < probes.length) {
					domains[created] = LmdbNativeIdDomain.adjacencyKeys(probes[created]
							.adjacency(domainPredicate, true));
					if (domains[created] == null) {
						// created is passed as the inclusive last index; that slot is still null
						// and is skipped.
						closeDomains(domains, created, null);
						return null;
					}
					created++;
				}
				return LmdbNativeIdDomain.union(domains);
			} catch (final IOException | RuntimeException | Error failure) {
				// Close the member domains if the union cannot be built.
				closeDomains(domains, created, failure);
				throw failure;
			}
		}

		@Override
		public NativeLmdbQuerySource.NodeDomainIntersection nodeDomainIntersection(final boolean leftBySubject,
				final boolean rightBySubject) throws IOException {
			if (closed) {
				throw new IOException("composite probe already closed");
			}
			// If the requested orientation is unavailable, try the reversed one.
			NativeLmdbQuerySource.NodeDomainIntersection intersection = compositeIntersection(leftBySubject,
					rightBySubject);
			// The reversed request differs only when the two orientations differ, so equal
			// orientations are tried once.
			return intersection == null && leftBySubject != rightBySubject
					? compositeIntersection(rightBySubject, leftBySubject)
					: intersection;
		}

		private NativeLmdbQuerySource.NodeDomainIntersection compositeIntersection(final boolean enumerateBySubject,
				final boolean membershipBySubject) throws IOException {
			NativeLmdbQuerySource.NodeDomainIntersection[] enumerated = new NativeLmdbQuerySource.NodeDomainIntersection[probes.length];
			NativeLmdbQuerySource.NodeDomainIntersection[] enumerationMembership = new NativeLmdbQuerySource.NodeDomainIntersection[probes.length];
			NativeLmdbQuerySource.NodeDomainIntersection[] resultMembership = new NativeLmdbQuerySource.NodeDomainIntersection[probes.length];
			for (int i = 0; i < probes.length; i++) {
				// Per member, one intersection in the enumeration orientation serves both for
				// enumeration and for enumeration membership. resultMembership reuses it when the
				// orientations agree and asks the member again otherwise. Any null member answer
				// makes the composite null.
				enumerated[i] = probes[i].nodeDomainIntersection(enumerateBySubject, enumerateBySubject);
				enumerationMembership[i] = enumerated[i];
				resultMembership[i] = enumerateBySubject == membershipBySubject
						? enumerationMembership[i]
						: probes[i].nodeDomainIntersection(membershipBySubject, membershipBySubject);
				if (enumerated[i] == null || enumerationMembership[i] == null || resultMembership[i] == null) {
					return null;
				}
			}
			return new CompositeNodeDomainIntersection(enumerated, enumerationMembership, resultMembership);
		}

		private static void closeDomains(final LmdbNativeIdDomain[] domains, final int last,
				final Throwable primary) {
			Throwable failure = primary;
			// last is inclusive and also bounded by the array length, so a failure in union, when
			// created equals probes.length, still closes every member domain.
			for (int i = 0; i <= last && i < domains.length; i++) {
				LmdbNativeIdDomain domain = domains[i];
				if (domain == null) {
					continue;
				}
				try {
					domain.close();
				} catch (final RuntimeException | Error closeFailure) {
					if (failure == null) {
						failure = closeFailure;
					} else {
						addSuppressed(failure, closeFailure);
					}
				}
			}
			if (primary == null) {
				throwUnchecked(failure);
			}
		}

		@Override
		public void close() {
			if (closed) {
				return;
			}
			// Close is idempotent; the current iterator is closed before the member probes.
			closed = true;
			// Resetting the predicate makes adjacencyCacheKeyDomain return null after close.
			domainPredicate = 0L;
			Throwable failure = null;
			ConcatenatingProbeIterator iterator = current;
			current = null;
			if (iterator != null) {
				try {
					iterator.close();
				} catch (final RuntimeException | Error e) {
					failure = e;
				}
			}
			for (NativeLmdbQuerySource.NativeProbe probe : probes) {
				try {
					probe.close();
				} catch (final RuntimeException | Error e) {
					if (failure == null) {
						failure = e;
					} else {
						addSuppressed(failure, e);
					}
				}
			}
			// The first failure is rethrown only after every member probe has had a chance to
			// close; later failures are suppressed into it.
			if (failure instanceof RuntimeException runtimeException) {
				throw runtimeException;
			}
			if (failure != null) {
				throw (Error) failure;
			}
		}

		private void fail(final ConcatenatingProbeIterator iterator, final Throwable primary) {
			// Cleanup failures are suppressed into the original failure.
			if (current == iterator) {
				current = null;
			}
			try {
				iterator.close();
			} catch (final RuntimeException | Error closeFailure) {
				addSuppressed(primary, closeFailure);
			}
			try {
				close();
			} catch (final RuntimeException | Error closeFailure) {
				addSuppressed(primary, closeFailure);
			}
		}

	}

	private static void closeIterators(final List<RecordIterator> iterators, final Throwable primary) {
		// Every iterator is closed; close failures are suppressed into primary, which the caller
		// rethrows.
		for (RecordIterator iterator : iterators) {
			try {
				iterator.close();
			} catch (final RuntimeException | Error closeFailure) {
				addSuppressed(primary, closeFailure);
			}
		}
	}

	private static Throwable closeParallelMembers(final ParallelSource[][] members, final Throwable primary) {
		Throwable failure = primary;
		for (ParallelSource[] member : members) {
			if (member != null) {
				// The failure is threaded through, so the first failure stays primary across all
				// members.
				failure = closeParallelSources(member, failure);
			}
		}
		return failure;
	}

	private static Throwable closeParallelSources(final ParallelSource[] sources, final Throwable primary) {
		Throwable failure = primary;
		for (ParallelSource source : sources) {
			if (source == null) {
				continue;
			}
			try {
				source.close();
			} catch (final RuntimeException | Error closeFailure) {
				if (failure == null) {
					failure = closeFailure;
				} else {
					addSuppressed(failure, closeFailure);
				}
			}
		}
		return failure;
	}

	private static void addSuppressed(final Throwable primary, final Throwable secondary) {
		// Throwable.addSuppressed throws IllegalArgumentException for self-suppression, which
		// would happen when the primary and a close failure are the same object.
		if (primary != secondary) {
			primary.addSuppressed(secondary);
		}
	}

	private static void throwUnchecked(final Throwable failure) {
		// Callers pass only null or failures caught as RuntimeException or Error, so the cast
		// cannot fail; null does nothing.
		if (failure instanceof RuntimeException runtimeException) {
			throw runtimeException;
		}
		if (failure != null) {
			throw (Error) failure;
		}
	}

	/**
	 * Union of member node-domain intersections. Partitions are the members' partitions in member order; a node is
	 * emitted only by the first member enumerating it, and only if some member's result membership contains it.
	 */
	private static final class CompositeNodeDomainIntersection implements NativeLmdbQuerySource.NodeDomainIntersection {

		/**
		 * Arrays indexed by member, in the owning probe's member order.
		 */
		private final NativeLmdbQuerySource.NodeDomainIntersection[] enumerated;
		private final NativeLmdbQuerySource.NodeDomainIntersection[] enumerationMembership;
		private final NativeLmdbQuerySource.NodeDomainIntersection[] resultMembership;
		/**
		 * Flattens member partitions into one numbering. Example: member 0 has 2 partitions and
		 * member 1 has 3, giving partitionMembers [0, 0, 1, 1, 1] and memberPartitions [0, 1, 0,
		 * 1, 2].
		 */
		private final int[] partitionMembers;
		private final int[] memberPartitions;
		private final long estimatedWork;

		private CompositeNodeDomainIntersection(final NativeLmdbQuerySource.NodeDomainIntersection[] enumerated,
				final NativeLmdbQuerySource.NodeDomainIntersection[] enumerationMembership,
				final NativeLmdbQuerySource.NodeDomainIntersection[] resultMembership) {
			this.enumerated = enumerated;
			this.enumerationMembership = enumerationMembership;
			this.resultMembership = resultMembership;
			int total = 0;
			long work = 0L;
			for (NativeLmdbQuerySource.NodeDomainIntersection member : enumerated) {
				// The partition total uses addExact and so throws on int overflow, while estimated
				// work saturates.
				total = Math.addExact(total, member.partitionCount());
				work = saturatedAdd(work, member.estimatedWork());
			}
			partitionMembers = new int[total];
			memberPartitions = new int[total];
			int aggregate = 0;
			for (int member = 0; member < enumerated.length; member++) {
				for (int partition = 0; partition < enumerated[member].partitionCount(); partition++) {
					partitionMembers[aggregate] = member;
					memberPartitions[aggregate] = partition;
					aggregate++;
				}
			}
			estimatedWork = work;
		}

		private static long saturatedAdd(final long left, final long right) {
			return right > Long.MAX_VALUE - left ? Long.MAX_VALUE : left + right;
		}

		@Override
		public long estimatedWork() {
			return estimatedWork;
		}

		@Override
		public boolean contains(final long nodeId) {
			// The two memberships may come from different members: a node qualifies if any member
			// enumerates it and any member's result membership contains it.
			return presentIn(enumerationMembership, nodeId) && presentIn(resultMembership, nodeId);
		}

		private static boolean presentIn(final NativeLmdbQuerySource.NodeDomainIntersection[] memberships,
				final long nodeId) {
			for (NativeLmdbQuerySource.NodeDomainIntersection intersection : memberships) {
				if (intersection.contains(nodeId)) {
					return true;
				}
			}
			return false;
		}

		@Override
		public int partitionCount() {
			return partitionMembers.length;
		}

		@Override
		public long countPartition(final int partition) {
			// Nodes enumerated by an earlier member are skipped, so cross-member repeats are not counted.
			long count = 0L;
			// Counting walks the whole partition cursor, so its cost grows with every enumerated
			// node, including the ones skipped.
			Cursor cursor = cursor(partition);
			while (cursor.next()) {
				count++;
			}
			return count;
		}

		@Override
		public Cursor cursor(final int partition) {
			int member = partitionMembers[partition];
			return new CompositeNodeDomainCursor(member, enumerated[member].cursor(memberPartitions[partition]));
		}

		private final class CompositeNodeDomainCursor implements Cursor {

			private final int member;
			private final Cursor delegate;
			private long nodeId;

			private CompositeNodeDomainCursor(final int member, final Cursor delegate) {
				this.member = member;
				this.delegate = delegate;
			}

			@Override
			public boolean next() {
				// Example: node 42 is enumerated by members 0 and 1; member 1's partitions skip
				// it, so it is emitted only from member 0, and only if some member's result
				// membership contains it.
				while (delegate.next()) {
					long candidate = delegate.nodeId();
					if (!seenInEarlierMember(candidate) && presentInResult(candidate)) {
						nodeId = candidate;
						return true;
					}
				}
				return false;
			}

			private boolean seenInEarlierMember(final long candidate) {
				for (int earlier = 0; earlier < member; earlier++) {
					if (enumerationMembership[earlier].contains(candidate)) {
						return true;
					}
				}
				return false;
			}

			private boolean presentInResult(final long candidate) {
				for (NativeLmdbQuerySource.NodeDomainIntersection intersection : resultMembership) {
					if (intersection.contains(candidate)) {
						return true;
					}
				}
				return false;
			}

			@Override
			public long nodeId() {
				return nodeId;
			}
		}
	}

	/**
	 * Iterates the member probes one after another, keeping at most one member iterator open. Any failure closes the
	 * owning probe and reports the original exception.
	 */
	private static final class ConcatenatingProbeIterator implements RecordIterator {

		/**
		 * Probe closed through fail on any member failure during open, next, close or seek.
		 */
		private final CompositeProbe owner;
		private final NativeLmdbQuerySource.NativeProbe[] probes;
		private long subj;
		private long pred;
		private long obj;
		private long context;
		private AdjacencyAccessObserver observer;
		/**
		 * index is the member being read; current is its open iterator, or null before that member
		 * is opened.
		 */
		private int index;
		private RecordIterator current;
		// Closed until the first reset.
		private boolean closed = true;

		private ConcatenatingProbeIterator(final CompositeProbe owner,
				final NativeLmdbQuerySource.NativeProbe[] probes) {
			this.owner = owner;
			this.probes = probes;
		}

		/**
		 * Works whether or not the previous use ran to the end: it reopens lazily from member 0
		 * with the new pattern.
		 */
		private void reset(final long subj, final long pred, final long obj, final long context,
				final AdjacencyAccessObserver observer) {
			// Close any member iterator left from the previous use.
			RecordIterator previous = current;
			current = null;
			if (previous != null) {
				previous.close();
			}
			this.subj = subj;
			this.pred = pred;
			this.obj = obj;
			this.context = context;
			this.observer = observer;
			index = 0;
			closed = false;
		}

		@Override
		public long[] next() {
			if (closed) {
				return null;
			}
			while (index < probes.length) {
				if (current == null) {
					// Member iterators are opened lazily.
					try {
						// The IOException is wrapped in QueryEvaluationException because next
						// cannot throw checked exceptions.
						current = probes[index].open(subj, pred, obj, context, observer);
					} catch (final IOException e) {
						owner.fail(this, e);
						throw new QueryEvaluationException(e);
					} catch (final RuntimeException | Error e) {
						owner.fail(this, e);
						throw e;
					}
				}
				long[] row;
				try {
					row = current.next();
				} catch (final RuntimeException | Error e) {
					owner.fail(this, e);
					throw e;
				}
				if (row != null) {
					return row;
				}
				// The exhausted member is closed before moving on, so at most one member iterator
				// is open at any time.
				RecordIterator exhausted = current;
				current = null;
				try {
					exhausted.close();
				} catch (final RuntimeException | Error e) {
					owner.fail(this, e);
					throw e;
				}
				index++;
			}
			close();
			return null;
		}

		@Override
		public boolean seekForward(final long subj, final long pred, final long obj, final long context) {
			// The seek applies only to the member currently open: it returns false before the
			// first next and after exhaustion, and never moves on to later members.
			if (closed || current == null) {
				return false;
			}
			try {
				return current.seekForward(subj, pred, obj, context);
			} catch (final RuntimeException | Error e) {
				owner.fail(this, e);
				throw e;
			}
		}

		@Override
		public void close() {
			if (closed) {
				return;
			}
			closed = true;
			RecordIterator iterator = current;
			current = null;
			if (iterator != null) {
				iterator.close();
			}
		}
	}

	private static final class ConcatenatingRecordIterator implements RecordIterator {

		/**
		 * Selects which member method reads a member when no key range is given.
		 */
		private enum AccessMode {
			ORDINARY,
			ENCOUNTER_ORDER,
			FORCED_LMDB
		}

		private final List<NativeLmdbQuerySource> sources;
		private final long subj;
		private final long pred;
		private final long obj;
		private final long context;
		private final LmdbKeyRange range;
		private final AdjacencyAccessObserver observer;
		private final AccessMode accessMode;
		private int index;
		private RecordIterator current;
		private boolean closed;

		private ConcatenatingRecordIterator(final List<NativeLmdbQuerySource> sources, final long subj,
				final long pred, final long obj, final long context, final LmdbKeyRange range,
				final AdjacencyAccessObserver observer, final AccessMode accessMode) {
			this.sources = sources;
			this.subj = subj;
			this.pred = pred;
			this.obj = obj;
			this.context = context;
			this.range = range;
			this.observer = observer;
			this.accessMode = accessMode;
		}

		@Override
		public long[] next() {
			if (closed) {
				return null;
			}
			while (index < sources.size()) {
				if (current == null) {
					try {
						NativeLmdbQuerySource source = sources.get(index);
						// Open only the current member's iterator.
						current = range != null
								? source.statements(subj, pred, obj, context, range, observer)
								: switch (accessMode) {
								case ORDINARY -> source.statements(subj, pred, obj, context, observer);
								case ENCOUNTER_ORDER -> source.statementsInEncounterOrder(subj, pred, obj, context,
										observer);
								case FORCED_LMDB -> source.lmdbStatements(subj, pred, obj, context, observer);
								};
					} catch (final IOException e) {
						// The IOException is wrapped because next cannot throw checked exceptions.
						throw new QueryEvaluationException(e);
					}
				}
				// An exhausted member is closed and the index advances; after the last member the
				// iterator closes itself, so later calls return null.
				long[] row = current.next();
				if (row != null) {
					return row;
				}
				current.close();
				current = null;
				index++;
			}
			close();
			return null;
		}

		@Override
		public boolean seekForward(final long subj, final long pred, final long obj, final long context) {
			if (closed || current == null) {
				return false;
			}
			// Seeks only within the member currently open; later members start from their
			// beginning when reached.
			return current.seekForward(subj, pred, obj, context);
		}

		@Override
		public void close() {
			if (closed) {
				return;
			}
			closed = true;
			if (current != null) {
				current.close();
				current = null;
			}
		}
	}
}
