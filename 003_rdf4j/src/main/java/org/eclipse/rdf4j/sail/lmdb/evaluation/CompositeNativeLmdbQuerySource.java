/*
 * Combines several query sources that share one id space into a single source. Value, id and
 * cost-model lookups go to the first member. Scans, counts and statistics use only the members
 * that held statements at construction: a lone active member is called directly, several are
 * concatenated (unordered scans) or merged (ordered scans), and statistics are summed or reduced
 * conservatively to empty or null when any member cannot answer. Prefix-run cursors, probes and
 * parallel sources are built per member, closed together on failure, and cancellation of a
 * concatenated iterator is forwarded to the child that is currently open.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.OptionalDouble;
import java.util.OptionalLong;
import java.util.function.Predicate;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.order.StatementOrder;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.QueryInterruptedException;
import org.eclipse.rdf4j.sail.lmdb.LmdbPrefixRunCursor;
import org.eclipse.rdf4j.sail.lmdb.LmdbPrefixRunPlan;
import org.eclipse.rdf4j.sail.lmdb.LmdbRootScanPartition;
import org.eclipse.rdf4j.sail.lmdb.RecordCursorCancellation;
import org.eclipse.rdf4j.sail.lmdb.RecordIterator;
import org.eclipse.rdf4j.sail.lmdb.ValueResolutionScope;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelQueryCancelledException;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

/**
 * Every member has the same idSpace object, which combine checks, so an id from one member means
 * the same value in all of them; that is why single-member delegation to the first source is
 * enough for value and id work.
 */
@Experimental
final class CompositeNativeLmdbQuerySource implements NativeLmdbQuerySource {
	/**
	 * All members in caller order. The first entry answers every value, id and cost-model
	 * question, and the validator and wildcard-view checks visit every entry, including members
	 * without statements.
	 */
	private final List<NativeLmdbQuerySource> sources;
	/**
	 * Members whose hasStatementsInSource was true when the constructor ran; it is computed once
	 * and never refreshed. Scans, counts and statistics consult only this list, so an empty member
	 * adds no cursors and no work.
	 */
	private final List<NativeLmdbQuerySource> activeSources;
	/**
	 * First member, in list order, that supports triple-term scans, or null when none does; only
	 * this member is asked for triple terms.
	 */
	private final NativeLmdbQuerySource tripleTermSource;
	/**
	 * Shared id-space token taken from the first member and returned unchanged by idSpace().
	 */
	private final Object idSpace;

	/**
	 * Callers pass a list they will not mutate: combine hands over List.copyOf and the parallel
	 * paths hand over List.of.
	 */
	private CompositeNativeLmdbQuerySource(List<NativeLmdbQuerySource> sources, Object idSpace) {
		this.sources = sources;
		this.activeSources = sources.stream().filter(NativeLmdbQuerySource::hasStatementsInSource).toList();
		this.tripleTermSource = sources.stream().filter(NativeLmdbQuerySource::supportsTripleTermScan).findFirst()
				.orElse(null);
		this.idSpace = idSpace;
	}

	/**
	 * Returns null for an empty list or when any member's idSpace() is a different object,
	 * compared by reference rather than equals. A one-element list is returned unwrapped. Example:
	 * [A, B] whose id spaces are the same object yields a composite over an immutable copy; if B
	 * reports another object the result is null and no composite is made.
	 */
	static NativeLmdbQuerySource combine(List<NativeLmdbQuerySource> sources) {
		if (sources.isEmpty()) {
			return null;
		}
		NativeLmdbQuerySource first = sources.get(0);
		Object idSpace = first.idSpace();
		for (NativeLmdbQuerySource source : sources) {
			if (source.idSpace() != idSpace) {
				return null;
			}
		}
		if (sources.size() == 1) {
			return first;
		}
		return new CompositeNativeLmdbQuerySource(List.copyOf(sources), idSpace);
	}

	/**
	 * Returns null as soon as any member has no validator, so a composite is only stable when
	 * every member is; otherwise the returned runnable runs each member validator in list order.
	 */
	@Override
	public Runnable stableGraphRestrictionValidator() {
		List<Runnable> validators = new ArrayList<>(sources.size());
		for (NativeLmdbQuerySource source : sources) {
			Runnable validator = source.stableGraphRestrictionValidator();
			if (validator == null) {
				return null;
			}
			validators.add(validator);
		}
		return () -> validators.forEach(Runnable::run);
	}

	/**
	 * Id lookups need only one member because all members share the id space checked by combine.
	 */
	@Override
	public long idOf(Value value) throws QueryEvaluationException {
		return sources.get(0).idOf(value);
	}

	@Override
	public long idOf(Value value, int positionMask) throws QueryEvaluationException {
		return sources.get(0).idOf(value, positionMask);
	}

	@Override
	public Object valueLookupScope() {
		return sources.get(0).valueLookupScope();
	}

	@Override
	public Value lazyValue(long id) throws QueryEvaluationException {
		return sources.get(0).lazyValue(id);
	}

	@Override
	public Value lazyValue(long id, int positionMask) throws QueryEvaluationException {
		return sources.get(0).lazyValue(id, positionMask);
	}

	@Override
	public Value lazyValue(long id, int positionMask, ValueResolutionScope valueScope) throws QueryEvaluationException {
		return sources.get(0).lazyValue(id, positionMask, valueScope);
	}

	/**
	 * Snapshot and reuse both go to the first member, so a snapshot taken here is always
	 * interpreted by the same member that produced it.
	 */
	@Override
	public Object projectedValueSnapshot() {
		return sources.get(0).projectedValueSnapshot();
	}

	@Override
	public Value reuseProjectedValue(Object snapshot, long id, int positionMask, ValueResolutionScope valueScope,
			Value supplied, long semanticVersion) {
		return sources.get(0).reuseProjectedValue(snapshot, id, positionMask, valueScope, supplied, semanticVersion);
	}

	@Override
	public boolean withProjectedValueAccess(ValueResolutionScope scope,
			Predicate<ProjectedValueAccess> capture) {
		return sources.get(0).withProjectedValueAccess(scope, capture);
	}

	/**
	 * True when at least one member supports triple-term scans.
	 */
	@Override
	public boolean supportsTripleTermScan() {
		return tripleTermSource != null;
	}

	@Override
	public RecordIterator tripleTerms(long subj, long pred, long obj) throws java.io.IOException {
		return tripleTerms(subj, pred, obj, null);
	}

	/**
	 * With no supporting member the interface default runs without the cancellation argument;
	 * otherwise only the first supporting member is scanned and other members are never asked.
	 */
	@Override
	public RecordIterator tripleTerms(long subj, long pred, long obj, CursorCancellation cancellation)
		throws java.io.IOException {
		return tripleTermSource == null
			? NativeLmdbQuerySource.super.tripleTerms(subj, pred, obj)
			: tripleTermSource.tripleTerms(subj, pred, obj, cancellation);
	}

	@Override
	public long literalDatatypeId(long id) {
		return sources.get(0).literalDatatypeId(id);
	}

	@Override
	public int literalDatatypeIds(long[] ids, int offset, int length, long[] target, int targetOffset) {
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

	/**
	 * The null is cast so that the observer overload is chosen; the other five-argument overloads
	 * take a key range or a root-scan partition and a bare null would be ambiguous.
	 */
	@Override
	public RecordIterator statements(long subj, long pred, long obj, long context) throws java.io.IOException {
		return statements(subj, pred, obj, context, (AdjacencyAccessObserver) null);
	}

	@Override
	public RecordIterator statements(long subj, long pred, long obj, long context, AdjacencyAccessObserver observer)
			throws java.io.IOException {
		return statements(subj, pred, obj, context, observer, null);
	}

	/**
	 * One active member is called directly with no wrapper. For zero or several members a lazy
	 * concatenation is returned: all rows of member 0, then member 1, and so on, with no
	 * de-duplication across members; with zero members it yields no rows.
	 */
	@Override
	public RecordIterator statements(long subj, long pred, long obj, long context, AdjacencyAccessObserver observer,
		CursorCancellation cancellation) throws java.io.IOException {
		NativeLmdbQuerySource active = onlyActiveSource();
		if (active != null) {
			return active.statements(subj, pred, obj, context, observer, cancellation);
		}
		return new ConcatenatingRecordIterator(activeSources, subj, pred, obj, context, null, observer,
			ConcatenatingRecordIterator.AccessMode.ORDINARY, cancellation);
	}

	@Override
	public RecordIterator statementsInEncounterOrder(long subj, long pred, long obj, long context,
			AdjacencyAccessObserver observer) throws java.io.IOException {
		return statementsInEncounterOrder(subj, pred, obj, context, observer, null);
	}

	/**
	 * Same routing as statements, but each member is asked for its encounter-order scan.
	 */
	@Override
	public RecordIterator statementsInEncounterOrder(long subj, long pred, long obj, long context,
		AdjacencyAccessObserver observer, CursorCancellation cancellation) throws java.io.IOException {
		NativeLmdbQuerySource active = onlyActiveSource();
		if (active != null) {
			return active.statementsInEncounterOrder(subj, pred, obj, context, observer, cancellation);
		}
		return new ConcatenatingRecordIterator(activeSources, subj, pred, obj, context, null, observer,
			ConcatenatingRecordIterator.AccessMode.ENCOUNTER_ORDER, cancellation);
	}

	@Override
	public RecordIterator lmdbStatements(long subj, long pred, long obj, long context, AdjacencyAccessObserver observer)
			throws java.io.IOException {
		return lmdbStatements(subj, pred, obj, context, observer, null);
	}

	/**
	 * Same routing as statements, but each member is asked for its LMDB scan.
	 */
	@Override
	public RecordIterator lmdbStatements(long subj, long pred, long obj, long context, AdjacencyAccessObserver observer,
		CursorCancellation cancellation) throws java.io.IOException {
		NativeLmdbQuerySource active = onlyActiveSource();
		if (active != null) {
			return active.lmdbStatements(subj, pred, obj, context, observer, cancellation);
		}
		return new ConcatenatingRecordIterator(activeSources, subj, pred, obj, context, null, observer,
			ConcatenatingRecordIterator.AccessMode.FORCED_LMDB, cancellation);
	}

	@Override
	public RecordIterator statements(long subj, long pred, long obj, long context, org.eclipse.rdf4j.sail.lmdb.LmdbKeyRange range)
			throws java.io.IOException {
		return statements(subj, pred, obj, context, range, null);
	}

	@Override
	public RecordIterator statements(long subj, long pred, long obj, long context, org.eclipse.rdf4j.sail.lmdb.LmdbKeyRange range,
			AdjacencyAccessObserver observer) throws java.io.IOException {
		return statements(subj, pred, obj, context, range, observer, null);
	}

	/**
	 * A non-null range makes the concatenation call each member's range overload whatever the
	 * access mode.
	 */
	@Override
	public RecordIterator statements(long subj, long pred, long obj, long context, org.eclipse.rdf4j.sail.lmdb.LmdbKeyRange range,
		AdjacencyAccessObserver observer, CursorCancellation cancellation)
		throws java.io.IOException {
		NativeLmdbQuerySource active = onlyActiveSource();
		if (active != null) {
			return active.statements(subj, pred, obj, context, range, observer, cancellation);
		}
		return new ConcatenatingRecordIterator(activeSources, subj, pred, obj, context, range, observer,
			ConcatenatingRecordIterator.AccessMode.ORDINARY, cancellation);
	}

	/**
	 * Captures the caller's current cancellation so the probe and its member probes observe it.
	 */
	@Override
	public NativeProbe newProbe() {
		return newProbe(NativeLmdbQuerySource.captureCursorCancellation());
	}

	/**
	 * With several active members, or none, the composite probe owns one member probe per active
	 * source.
	 */
	@Override
	public NativeProbe newProbe(CursorCancellation cancellation) {
		NativeLmdbQuerySource active = onlyActiveSource();
		if (active != null) {
			return active.newProbe(cancellation);
		}
		return new CompositeProbe(activeSources, cancellation);
	}

	/**
	 * A negative member bound counts as unknown. Zero active members give 0; any unknown member
	 * makes the whole answer empty, and the sum saturates. Example: bounds 3 and 5 give 8; a
	 * member bound of Long.MAX_VALUE plus 5 gives Long.MAX_VALUE.
	 */
	@Override
	public OptionalLong rootScanPartitionCountUpperBound(long subj, long pred, long obj, long context,
		int targetPartitions) {
		NativeLmdbQuerySource active = onlyActiveSource();
		if (active != null) {
			OptionalLong bound = active.rootScanPartitionCountUpperBound(subj, pred, obj, context, targetPartitions);
			return bound.isPresent() && bound.getAsLong() >= 0L ? bound : OptionalLong.empty();
		}
		long total = 0L;
		for (NativeLmdbQuerySource source : activeSources) {
			OptionalLong bound = source.rootScanPartitionCountUpperBound(subj, pred, obj, context, targetPartitions);
			if (bound.isEmpty() || bound.getAsLong() < 0L) {
				return OptionalLong.empty();
			}
			long count = bound.getAsLong();
			total = count > Long.MAX_VALUE - total ? Long.MAX_VALUE : total + count;
		}
		return OptionalLong.of(total);
	}

	/**
	 * Each member's partitions are tagged with that member's index in activeSources through
	 * withMember, so partitionStatements can route them back. A null plan from any member makes
	 * the composite plan null; partitions are listed member by member in list order.
	 */
	@Override
	public LmdbRootScanPartition[] planRootScanPartitions(long subj, long pred, long obj, long context,
		int targetPartitions) throws java.io.IOException {
		NativeLmdbQuerySource active = onlyActiveSource();
		if (active != null) {
			return active.planRootScanPartitions(subj, pred, obj, context, targetPartitions);
		}
		List<LmdbRootScanPartition> combined = new ArrayList<>();
		for (int sourceIndex = 0; sourceIndex < activeSources.size(); sourceIndex++) {
			LmdbRootScanPartition[] sourcePartitions = activeSources.get(sourceIndex)
					.planRootScanPartitions(subj, pred, obj, context, targetPartitions);
			if (sourcePartitions == null) {
				return null;
			}
			for (LmdbRootScanPartition partition : sourcePartitions) {
				combined.add(partition.withMember(sourceIndex));
			}
		}
		return combined.toArray(new LmdbRootScanPartition[0]);
	}

	@Override
	public RecordIterator statements(long subj, long pred, long obj, long context, LmdbRootScanPartition partition)
			throws java.io.IOException {
		return partitionStatements(subj, pred, obj, context, partition, null);
	}

	/**
	 * Reverses the tagging done by planRootScanPartitions. Example: a partition tagged 1 goes to
	 * activeSources.get(1) with its member reset to 0, the value a lone source expects. An index
	 * outside the active list raises IllegalStateException.
	 */
	@Override
	public RecordIterator partitionStatements(long subj, long pred, long obj, long context,
			LmdbRootScanPartition partition, CursorCancellation cancellation) throws java.io.IOException {
		NativeLmdbQuerySource active = onlyActiveSource();
		if (active != null) {
			return active.partitionStatements(subj, pred, obj, context, partition, cancellation);
		}
		int member = partition.member();
		if (member < 0 || member >= activeSources.size()) {
			throw new IllegalStateException("Partition member " + member + " out of range for composite with "
					+ activeSources.size() + " active sources");
		}
		return activeSources.get(member).partitionStatements(subj, pred, obj, context, partition.withMember(0),
				cancellation);
	}

	@Override
	public RecordIterator statements(StatementOrder order, long subj, long pred, long obj, long context)
		throws java.io.IOException {
		return statements(order, subj, pred, obj, context, null);
	}

	@Override
	public RecordIterator statements(StatementOrder order, long subj, long pred, long obj, long context,
		AdjacencyAccessObserver observer) throws java.io.IOException {
		return statements(order, subj, pred, obj, context, observer, null);
	}

	/**
	 * Opens one ordered iterator per member before merging. If opening any member fails, the
	 * iterators already open are closed, their close failures are added as suppressed, and the
	 * original failure is rethrown so no cursor is left open.
	 */
	@Override
	public RecordIterator statements(StatementOrder order, long subj, long pred, long obj, long context,
		AdjacencyAccessObserver observer, CursorCancellation cancellation) throws java.io.IOException {
		NativeLmdbQuerySource active = onlyActiveSource();
		if (active != null) {
			return active.statements(order, subj, pred, obj, context, observer, cancellation);
		}
		List<RecordIterator> iterators = new ArrayList<>(activeSources.size());
		for (NativeLmdbQuerySource source : activeSources) {
			try {
				iterators.add(source.statements(order, subj, pred, obj, context, observer, cancellation));
			} catch (java.io.IOException | RuntimeException | Error e) {
				closeIterators(iterators, e);
				throw e;
			}
		}
		return OrderedRecordIterator.merge(iterators, order, cancellation);
	}

	@Override
	public RecordIterator lmdbStatements(StatementOrder order, long subj, long pred, long obj, long context,
		AdjacencyAccessObserver observer) throws java.io.IOException {
		return lmdbStatements(order, subj, pred, obj, context, observer, null);
	}

	/**
	 * LMDB variant of the ordered merge, with the same open-all-or-close-all handling.
	 */
	@Override
	public RecordIterator lmdbStatements(StatementOrder order, long subj, long pred, long obj, long context,
		AdjacencyAccessObserver observer, CursorCancellation cancellation)
		throws java.io.IOException {
		NativeLmdbQuerySource active = onlyActiveSource();
		if (active != null) {
			return active.lmdbStatements(order, subj, pred, obj, context, observer, cancellation);
		}
		List<RecordIterator> iterators = new ArrayList<>(activeSources.size());
		for (NativeLmdbQuerySource source : activeSources) {
			try {
				iterators.add(source.lmdbStatements(order, subj, pred, obj, context, observer, cancellation));
			} catch (java.io.IOException | RuntimeException | Error e) {
				closeIterators(iterators, e);
				throw e;
			}
		}
		return OrderedRecordIterator.merge(iterators, order, cancellation);
	}

	/**
	 * Merged profile for ordinary access.
	 */
	@Override
	public IndexAccessProfile indexAccessProfile() {
		return indexAccessProfile(false);
	}

	/**
	 * Merged profile for pinned LMDB sweeps.
	 */
	@Override
	public IndexAccessProfile pinnedLmdbSweepProfile() {
		return indexAccessProfile(true);
	}

	/**
	 * Null when there are no active members or any member has no profile. Entries add with
	 * saturation, sources add with Math.addExact and therefore throw on int overflow, and
	 * adjacencyPossible is true if any member allows adjacency. Predicate work of -2 from any
	 * member stays -2; other work values combine through addAvailableWork. The first member's
	 * prefix table becomes the accumulator and later members narrow it.
	 */
	private IndexAccessProfile indexAccessProfile(boolean pinnedSweep) {
		if (activeSources.isEmpty()) {
			return null;
		}
		int[][] prefixes = null;
		long entries = 0L;
		int sources = 0;
		boolean adjacencyPossible = false;
		long predicates = -1L;
		long outgoing = -1L;
		long incoming = -1L;
		for (NativeLmdbQuerySource source : activeSources) {
			IndexAccessProfile profile = pinnedSweep ? source.pinnedLmdbSweepProfile() : source.indexAccessProfile();
			if (profile == null) {
				return null;
			}
			entries = Long.MAX_VALUE - entries < profile.entries() ? Long.MAX_VALUE : entries + profile.entries();
			sources = Math.addExact(sources, profile.sources());
			adjacencyPossible |= profile.adjacencyPossible();
			predicates = predicates == -2L || profile.adjacencyPredicateWork() == -2L ? -2L
					: addAvailableWork(predicates, profile.adjacencyPredicateWork());
			outgoing = addAvailableWork(outgoing, profile.outgoingAdjacencyWork());
			incoming = addAvailableWork(incoming, profile.incomingAdjacencyWork());
			if (prefixes == null) {
				prefixes = profile.prefixes();
				continue;
			}
			// Row 0 holds the unordered masks and row k holds StatementOrder.values()[k - 1]. For
			// each of the 16 mask values, a cell stays usable only if both sides are non-negative,
			// and then keeps the bits both members share. Example: 7 and 3 give 3; 7 and -1 give
			// -1.
			for (int order = 0; order < prefixes.length; order++) {
				StatementOrder statementOrder = order == 0 ? null : StatementOrder.values()[order - 1];
				for (int mask = 0; mask < 16; mask++) {
					int other = profile.prefixMask(statementOrder, mask);
					prefixes[order][mask] = prefixes[order][mask] >= 0 && other >= 0 ? prefixes[order][mask] & other
							: -1;
				}
			}
		}
		return new IndexAccessProfile(entries, sources, prefixes, adjacencyPossible, predicates, outgoing, incoming);
	}

	/**
	 * A negative value means unknown work: unknown plus known is the known side, two knowns add
	 * with saturation. Example: -1 and 7 give 7; 5 and 7 give 12; -1 and -1 give -1.
	 */
	private static long addAvailableWork(long left, long right) {
		if (left < 0L) {
			return right;
		}
		if (right < 0L) {
			return left;
		}
		return Long.MAX_VALUE - left < right ? Long.MAX_VALUE : left + right;
	}

	/**
	 * A name is returned only with exactly one active member. Any empty member name, any mismatch,
	 * zero members or several members give the empty string. Example: two members both naming the
	 * same index still give an empty string because active is 2.
	 */
	@Override
	public String indexName(long subj, long pred, long obj, long context) {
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

	/**
	 * Any empty member name gives an empty string, as do zero active members. Differing names give
	 * the merged name for the order. Identical names from several members give the merged name
	 * unless OrderedRecordIterator treats the name as physical, in which case the common name is
	 * returned.
	 */
	@Override
	public String indexName(StatementOrder order, long subj, long pred, long obj, long context) {
		String common = null;
		boolean mismatched = false;
		for (NativeLmdbQuerySource source : activeSources) {
			String indexName = source.indexName(order, subj, pred, obj, context);
			if (indexName.isEmpty()) {
				return "";
			}
			if (common != null && !common.equals(indexName)) {
				mismatched = true;
			}
			else if (common == null) {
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

	/**
	 * The first member's plan becomes the composite plan, and every other member must produce a
	 * plan with the same prefix length, adjacency flag and field sequence; a null or differing
	 * member plan makes the answer null.
	 */
	@Override
	public LmdbPrefixRunPlan prefixRunPlan(int[] prefixFields, long subj, long pred, long obj, long context) {
		NativeLmdbQuerySource active = onlyActiveSource();
		if (active != null) {
			return active.prefixRunPlan(prefixFields, subj, pred, obj, context);
		}
		if (activeSources.isEmpty()) {
			return null;
		}
		LmdbPrefixRunPlan commonPlan = activeSources.get(0).prefixRunPlan(prefixFields, subj, pred, obj, context);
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
	public LmdbPrefixRunCursor prefixRuns(LmdbPrefixRunPlan plan, long subj, long pred, long obj, long context,
		boolean countRunRows) throws java.io.IOException {
		return prefixRuns(plan, subj, pred, obj, context, countRunRows, null);
	}

	@Override
	public LmdbPrefixRunCursor prefixRuns(LmdbPrefixRunPlan plan, long subj, long pred, long obj, long context,
		boolean countRunRows, AdjacencyAccessObserver observer) throws java.io.IOException {
		return prefixRuns(plan, subj, pred, obj, context, countRunRows, observer,
				NativeLmdbQuerySource.captureCursorCancellation());
	}

	/**
	 * Empty cursor when there are no active members or no plan. Each member re-plans with the
	 * composite plan's prefix fields and takes on its constraints. An incompatible member plan or
	 * a null member cursor closes the cursors opened so far and returns null; a thrown failure
	 * closes them with that failure as the primary and is rethrown.
	 */
	@Override
	public LmdbPrefixRunCursor prefixRuns(LmdbPrefixRunPlan plan, long subj, long pred, long obj, long context,
		boolean countRunRows, AdjacencyAccessObserver observer,
		CursorCancellation cancellation) throws java.io.IOException {
		NativeLmdbQuerySource active = onlyActiveSource();
		if (active != null) {
			return active.prefixRuns(plan, subj, pred, obj, context, countRunRows, observer, cancellation);
		}
		if (activeSources.isEmpty() || plan == null) {
			return LmdbPrefixRunCursor.EMPTY;
		}
		List<LmdbPrefixRunCursor> cursors = new ArrayList<>(activeSources.size());
		try {
			int[] prefixFields = plan.prefixFields();
			for (NativeLmdbQuerySource source : activeSources) {
				LmdbPrefixRunPlan memberPlan = source.prefixRunPlan(prefixFields, subj, pred, obj, context);
				if (!compatiblePrefixRunPlans(plan, memberPlan)) {
					closePrefixRunCursors(cursors, null);
					return null;
				}
				// Each member plan takes on the constraints of the composite plan.
				memberPlan = memberPlan.withConstraintsOf(plan);
				LmdbPrefixRunCursor cursor = source.prefixRuns(memberPlan, subj, pred, obj, context, countRunRows, observer,
						cancellation);
				if (cursor == null) {
					closePrefixRunCursors(cursors, null);
					return null;
				}
				cursors.add(cursor);
			}
			return new CompositePrefixRunCursor(cursors, plan, countRunRows);
		} catch (java.io.IOException | RuntimeException | Error e) {
			closePrefixRunCursors(cursors, e);
			throw e;
		}
	}

	/**
	 * Split values are only known for a lone active member; a true composite gives null.
	 */
	@Override
	public long[][] prefixRunSplitValues(LmdbPrefixRunPlan plan, long subj, long pred, long obj, long context,
			int targetPartitions, int tupleLength) throws java.io.IOException {
		NativeLmdbQuerySource active = onlyActiveSource();
		return active == null
				? null
				: active.prefixRunSplitValues(plan, subj, pred, obj, context, targetPartitions, tupleLength);
	}

	@Override
	public long count(long subj, long pred, long obj, long context) throws java.io.IOException {
		return count(subj, pred, obj, context, null);
	}

	/**
	 * Sums member counts and stops at Long.MAX_VALUE instead of overflowing; zero active members
	 * give 0.
	 */
	@Override
	public long count(long subj, long pred, long obj, long context, CursorCancellation cancellation)
			throws java.io.IOException {
		long count = 0L;
		for (NativeLmdbQuerySource source : activeSources) {
			long sourceCount = source.count(subj, pred, obj, context, cancellation);
			if (Long.MAX_VALUE - count < sourceCount) {
				return Long.MAX_VALUE;
			}
			count += sourceCount;
		}
		return count;
	}

	/**
	 * True only if every active member counts the context from metadata; vacuously true with no
	 * active members.
	 */
	@Override
	public boolean countsContextFromMetadata(long context) throws java.io.IOException {
		for (NativeLmdbQuerySource source : activeSources) {
			if (!source.countsContextFromMetadata(context)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean has(long subj, long pred, long obj, long context) throws java.io.IOException {
		return has(subj, pred, obj, context, null);
	}

	@Override
	public boolean has(long subj, long pred, long obj, long context, AdjacencyAccessObserver observer)
			throws java.io.IOException {
		return has(subj, pred, obj, context, observer, null);
	}

	/**
	 * Stops at the first member that has a match, so later members and their observer callbacks
	 * are skipped.
	 */
	@Override
	public boolean has(long subj, long pred, long obj, long context, AdjacencyAccessObserver observer,
		CursorCancellation cancellation) throws java.io.IOException {
		for (NativeLmdbQuerySource source : activeSources) {
			if (source.has(subj, pred, obj, context, observer, cancellation)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Plain sum of member estimates; zero active members give 0.0.
	 */
	@Override
	public double estimate(long subj, long pred, long obj, long context) {
		double estimate = 0.0;
		for (NativeLmdbQuerySource source : activeSources) {
			estimate += source.estimate(subj, pred, obj, context);
		}
		return estimate;
	}

	/**
	 * Empty with no active members or when any member lacks a value; otherwise the member fan-outs
	 * are added together.
	 */
	@Override
	public OptionalDouble meanFanOut(long predicate, boolean bySubject) {
		NativeLmdbQuerySource active = onlyActiveSource();
		if (active != null) {
			return active.meanFanOut(predicate, bySubject);
		}
		if (activeSources.isEmpty()) {
			return OptionalDouble.empty();
		}
		double fanOut = 0.0;
		for (NativeLmdbQuerySource source : activeSources) {
			OptionalDouble sourceFanOut = source.meanFanOut(predicate, bySubject);
			if (sourceFanOut.isEmpty()) {
				return OptionalDouble.empty();
			}
			fanOut += sourceFanOut.getAsDouble();
		}
		return OptionalDouble.of(fanOut);
	}

	/**
	 * Empty with no active members or when any member lacks a count; otherwise member key counts
	 * are added together.
	 */
	@Override
	public OptionalDouble distinctFanOutKeys(long predicate, boolean bySubject) {
		NativeLmdbQuerySource active = onlyActiveSource();
		if (active != null) {
			return active.distinctFanOutKeys(predicate, bySubject);
		}
		if (activeSources.isEmpty()) {
			return OptionalDouble.empty();
		}
		double keys = 0.0;
		for (NativeLmdbQuerySource source : activeSources) {
			OptionalDouble sourceKeys = source.distinctFanOutKeys(predicate, bySubject);
			if (sourceKeys.isEmpty()) {
				return OptionalDouble.empty();
			}
			keys += sourceKeys.getAsDouble();
		}
		return OptionalDouble.of(keys);
	}

	/**
	 * Only a lone active member can answer; any other number of members gives empty.
	 */
	@Override
	public OptionalDouble meanNodeDegree(boolean bySubject) {
		NativeLmdbQuerySource active = onlyActiveSource();
		return active == null ? OptionalDouble.empty() : active.meanNodeDegree(bySubject);
	}

	@Override
	public OptionalDouble meanNodePredicates(boolean bySubject) {
		NativeLmdbQuerySource active = onlyActiveSource();
		return active == null ? OptionalDouble.empty() : active.meanNodePredicates(bySubject);
	}

	/**
	 * Checks every member, including those without statements.
	 */
	@Override
	public boolean mayHaveWildcardViews() {
		for (NativeLmdbQuerySource source : sources) {
			if (source.mayHaveWildcardViews()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Empty when any member lacks a cardinality; otherwise the member values are summed, so zero
	 * active members give 0.
	 */
	@Override
	public OptionalLong predicateDomainCardinality() {
		long total = 0L;
		for (NativeLmdbQuerySource source : activeSources) {
			OptionalLong cardinality = source.predicateDomainCardinality();
			if (cardinality.isEmpty()) {
				return OptionalLong.empty();
			}
			total += cardinality.getAsLong();
		}
		return OptionalLong.of(total);
	}

	/**
	 * Zero active members give 0. A lone member's negative value is treated as unknown. With
	 * several members at most one may report a non-zero domain. Example: 0, 12, 0 gives 12; 4 and
	 * 9 give empty; all zeros leave positiveCardinality at -1, and Math.max turns it into 0.
	 */
	@Override
	public OptionalLong adjacencyKeyDomainCardinality(long predicate, boolean bySubject) {
		if (activeSources.isEmpty()) {
			return OptionalLong.of(0L);
		}
		if (activeSources.size() == 1) {
			OptionalLong cardinality = activeSources.get(0).adjacencyKeyDomainCardinality(predicate, bySubject);
			return cardinality.isPresent() && cardinality.getAsLong() < 0L ? OptionalLong.empty() : cardinality;
		}

		// Only a single non-empty member domain is accepted; summing several could count shared keys twice.
		long positiveCardinality = -1L;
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

	/**
	 * Empty with no active members or when any member cannot give its degree; member degrees add
	 * with saturation at Long.MAX_VALUE.
	 */
	@Override
	public OptionalLong exactDegree(long predicate, long key, boolean bySubject) {
		NativeLmdbQuerySource active = onlyActiveSource();
		if (active != null) {
			return active.exactDegree(predicate, key, bySubject);
		}
		if (activeSources.isEmpty()) {
			return OptionalLong.empty();
		}
		long degree = 0L;
		for (NativeLmdbQuerySource source : activeSources) {
			OptionalLong sourceDegree = source.exactDegree(predicate, key, bySubject);
			if (sourceDegree.isEmpty()) {
				return OptionalLong.empty();
			}
			long value = sourceDegree.getAsLong();
			degree = Long.MAX_VALUE - degree < value ? Long.MAX_VALUE : degree + value;
		}
		return OptionalLong.of(degree);
	}

	/**
	 * Unlike exactDegree, a negative member count or a sum that would pass Long.MAX_VALUE gives
	 * empty instead of a saturated value; zero active members give 0.
	 */
	@Override
	public OptionalLong exactPredicateCount(long predicate) {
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

	/**
	 * Gathers one prepared plan per member and rejects the whole composite (null) if any plan is
	 * null, has negative or non-finite work, has low work outside zero to work (the negated
	 * comparisons also reject NaN), has high work below work, or would push a running total to
	 * infinity. Metadata lookups stay known only while every member reports a non-negative count
	 * and the exact sum fits in a long.
	 */
	@Override
	public PreparedPredicateCount prepareExactPredicateCount(long predicate) {
		List<PreparedPredicateCount> plans = new ArrayList<>(activeSources.size());
		double workUnits = 0.0;
		double workUnitsLow = 0.0;
		double workUnitsHigh = 0.0;
		long metadataLookups = 0L;
		boolean metadataLookupsKnown = true;
		for (NativeLmdbQuerySource source : activeSources) {
			PreparedPredicateCount plan = source.prepareExactPredicateCount(predicate);
			if (plan == null || plan.workUnits() < 0.0 || !Double.isFinite(plan.workUnits())
					|| !Double.isFinite(workUnits + plan.workUnits()) || !(plan.workUnitsLow() >= 0.0)
					|| !(plan.workUnitsLow() <= plan.workUnits()) || plan.workUnitsHigh() < plan.workUnits()
					|| !Double.isFinite(plan.workUnitsHigh())
					|| !Double.isFinite(workUnitsHigh + plan.workUnitsHigh())) {
				return null;
			}
			plans.add(plan);
			workUnits += plan.workUnits();
			workUnitsLow += plan.workUnitsLow();
			workUnitsHigh += plan.workUnitsHigh();
			OptionalLong sourceLookups = plan.metadataLookups();
			if (sourceLookups.isEmpty() || sourceLookups.getAsLong() < 0L) {
				metadataLookupsKnown = false;
			}
			else if (metadataLookupsKnown) {
				try {
					metadataLookups = Math.addExact(metadataLookups, sourceLookups.getAsLong());
				}
				catch (ArithmeticException overflow) {
					metadataLookupsKnown = false;
				}
			}
		}
		// Totals are copied into effectively final locals so the anonymous plan can capture them.
		double quotedWork = workUnits;
		double quotedWorkLow = workUnitsLow;
		double quotedWorkHigh = workUnitsHigh;
		OptionalLong quotedMetadataLookups = metadataLookupsKnown
				? OptionalLong.of(metadataLookups)
				: OptionalLong.empty();
		return new PreparedPredicateCount() {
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

			// Runs member plans in list order; any empty, negative or overflowing member result
			// makes the whole count empty. Example: 4 and 6 give 10.
			@Override
			public OptionalLong execute() throws java.io.IOException {
				long count = 0L;
				for (PreparedPredicateCount plan : plans) {
					OptionalLong sourceCount = plan.execute();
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
		};
	}

	/**
	 * Null with no active members, when any member has no domain, or when members disagree on the
	 * index field sequence. Otherwise the bounds widen to cover all members. Example: [1, 10] and
	 * [5, 20] give [1, 20].
	 */
	@Override
	public OrderedIntegerDomain orderedIntegerDomain(long subj, long pred, long obj, long context,
			int varyingField) {
		if (activeSources.isEmpty()) {
			return null;
		}
		String commonIndex = null;
		long min = Long.MAX_VALUE;
		long max = Long.MIN_VALUE;
		for (NativeLmdbQuerySource source : activeSources) {
			OrderedIntegerDomain domain = source.orderedIntegerDomain(subj, pred, obj, context, varyingField);
			if (domain == null || (commonIndex != null && !commonIndex.equals(domain.indexFieldSeq()))) {
				return null;
			}
			commonIndex = domain.indexFieldSeq();
			min = Math.min(min, domain.minValue());
			max = Math.max(max, domain.maxValue());
		}
		return new OrderedIntegerDomain(commonIndex, min, max);
	}

	/**
	 * Reflects the active list fixed at construction.
	 */
	@Override
	public boolean hasStatementsInSource() {
		return !activeSources.isEmpty();
	}

	/**
	 * The lone active member, or null when there are none or several; most methods use it to skip
	 * composite wrapping.
	 */
	private NativeLmdbQuerySource onlyActiveSource() {
		return activeSources.size() == 1 ? activeSources.get(0) : null;
	}

	/**
	 * Plans are compatible when the candidate exists and matches prefix length, adjacency use and
	 * field sequence; constraints are not compared because prefixRuns copies them over.
	 */
	private static boolean compatiblePrefixRunPlans(LmdbPrefixRunPlan expected, LmdbPrefixRunPlan candidate) {
		return candidate != null && expected.prefixLength() == candidate.prefixLength()
				&& expected.usesAdjacency() == candidate.usesAdjacency()
				&& Arrays.equals(expected.fieldSequence(), candidate.fieldSequence());
	}

	/**
	 * Closes every cursor even after a failure. The first close failure is kept and later ones are
	 * suppressed onto it. Without a primary that failure is thrown here; with a primary, failures
	 * are only suppressed onto it and the caller rethrows the primary.
	 */
	private static void closePrefixRunCursors(List<LmdbPrefixRunCursor> cursors, Throwable primary) {
		Throwable failure = primary;
		for (LmdbPrefixRunCursor cursor : cursors) {
			try {
				cursor.close();
			}
			catch (RuntimeException | Error closeFailure) {
				if (failure == null) {
					failure = closeFailure;
				}
				else {
					addSuppressed(failure, closeFailure);
				}
			}
		}
		if (primary == null) {
			throwUnchecked(failure);
		}
	}

	/**
	 * K-way merge of member prefix-run cursors. Each member's current prefix is buffered in
	 * composite prefix order, the smallest is emitted, and all members holding that same prefix
	 * are consumed together as one run. When rows are counted, the cursor is bound to its creating
	 * thread.
	 */
	private static final class CompositePrefixRunCursor implements LmdbPrefixRunCursor {
		private final List<LmdbPrefixRunCursor> cursors;
		private final Thread owner;
		private final int[] orderedPrefixFields;
		private final boolean countRunRows;
		/**
		 * One buffered prefix per member, in composite prefix-field order.
		 */
		private final long[][] heads;
		/**
		 * Whether the matching heads entry holds a live prefix; false before priming and after
		 * exhaustion or a seek.
		 */
		private final boolean[] headReady;
		/**
		 * Prefix last returned by next; heads equal to it are advanced on the next call.
		 */
		private final long[] emittedPrefix;
		/**
		 * Quad for the current run: prefix positions are filled by next, the rest lazily from the
		 * representative member.
		 */
		private final long[] quad = new long[4];
		/**
		 * Member whose head supplied the emitted prefix; quad() copies its full quad.
		 */
		private LmdbPrefixRunCursor representative;
		/**
		 * Set after an emission so that the following next or seek first advances every member
		 * that shared the emitted prefix.
		 */
		private boolean emittedHeadsPending;
		/**
		 * Whether quad has already been completed from the representative for the current
		 * emission.
		 */
		private boolean quadReady;
		private boolean closed;
		/**
		 * Summed run rows for the current emission when counting, otherwise 1.
		 */
		private long runRowCount;
		/**
		 * Copy of the bound from stopBefore; next ends the merge once the smallest head reaches
		 * it.
		 */
		private long[] stopPrefix;

		/**
		 * The owner thread is recorded only when run rows are counted, so an uncounted cursor can
		 * be used from any thread.
		 */
		private CompositePrefixRunCursor(List<LmdbPrefixRunCursor> cursors, LmdbPrefixRunPlan plan,
				boolean countRunRows) {
			this.cursors = List.copyOf(cursors);
			this.orderedPrefixFields = orderedPrefixFields(plan);
			this.countRunRows = countRunRows;
			this.owner = countRunRows ? Thread.currentThread() : null;
			this.heads = new long[cursors.size()][orderedPrefixFields.length];
			this.headReady = new boolean[cursors.size()];
			this.emittedPrefix = new long[orderedPrefixFields.length];
		}

		/**
		 * Order matters: advance the heads consumed by the last emission, pull every member
		 * without a head, pick the smallest head, check the stop bound, then publish. Example: A
		 * holds prefixes 1 and 3, B holds 1 and 2. The first call emits 1 with A's and B's run
		 * rows summed, the second advances both and emits 2 from B, the third emits 3 from A.
		 */
		@Override
		public synchronized boolean next() throws java.io.IOException {
			if (closed) {
				return false;
			}
			checkOwner();
			advanceEmittedHeads();
			// Members without a buffered head are pulled once here, which also primes every member
			// on the first call.
			for (int i = 0; i < cursors.size(); i++) {
				if (!headReady[i] && cursors.get(i).next()) {
					copyPrefix(i);
				}
			}

			// With no live head every member is exhausted, so the cursor closes itself and reports
			// the end.
			int first = firstHead();
			if (first < 0) {
				close();
				return false;
			}
			System.arraycopy(heads[first], 0, emittedPrefix, 0, emittedPrefix.length);
			// Heads at or past the stop bound end the merge even if members still hold rows.
			if (stopPrefix != null && comparePrefixTo(emittedPrefix, stopPrefix) >= 0) {
				close();
				return false;
			}
			// Only prefix positions are written here; the remaining quad positions are filled on
			// demand by quad().
			for (int i = 0; i < orderedPrefixFields.length; i++) {
				quad[orderedPrefixFields[i]] = emittedPrefix[i];
			}
			representative = cursors.get(first);
			quadReady = false;
			long mergedRunRowCount = 0L;
			for (int i = 0; i < heads.length; i++) {
				// Run rows come only from members whose head equals the emitted prefix, saturating
				// at Long.MAX_VALUE.
				if (headReady[i] && samePrefix(emittedPrefix, heads[i]) && countRunRows) {
					mergedRunRowCount = addSaturated(mergedRunRowCount, cursors.get(i).runRowCount());
				}
			}
			emittedHeadsPending = true;
			runRowCount = countRunRows ? mergedRunRowCount : 1L;
			return true;
		}

		/**
		 * Runs at the start of the next step rather than right after emission, so the
		 * representative and every member cursor stay on the emitted run while the caller reads
		 * it.
		 */
		private void advanceEmittedHeads() throws java.io.IOException {
			if (!emittedHeadsPending) {
				return;
			}
			emittedHeadsPending = false;
			representative = null;
			for (int i = 0; i < heads.length; i++) {
				if (headReady[i] && samePrefix(emittedPrefix, heads[i])) {
					headNext(i);
				}
			}
		}

		/**
		 * Ties keep the lowest member index, so the representative is the earliest member holding
		 * the smallest prefix.
		 */
		private int firstHead() {
			int first = -1;
			for (int i = 0; i < heads.length; i++) {
				if (headReady[i] && (first < 0 || comparePrefix(heads[i], heads[first]) < 0)) {
					first = i;
				}
			}
			return first;
		}

		/**
		 * Ids compare as unsigned 64-bit values. Example: -1L sorts after 5L.
		 */
		private int comparePrefix(long[] left, long[] right) {
			for (int i = 0; i < orderedPrefixFields.length; i++) {
				int compared = Long.compareUnsigned(left[i], right[i]);
				if (compared != 0) {
					return compared;
				}
			}
			return 0;
		}

		/**
		 * Compares over the shorter length; if that part is equal, the longer side is greater.
		 * Example: a two-field head equal to a one-field bound on its first field compares
		 * greater, so it counts as reached; against an equal three-field bound it compares
		 * smaller.
		 */
		private int comparePrefixTo(long[] head, long[] prefixValues) {
			int length = Math.min(orderedPrefixFields.length, prefixValues.length);
			for (int i = 0; i < length; i++) {
				int compared = Long.compareUnsigned(head[i], prefixValues[i]);
				if (compared != 0) {
					return compared;
				}
			}
			return Integer.compare(orderedPrefixFields.length, prefixValues.length);
		}

		private boolean samePrefix(long[] left, long[] right) {
			return comparePrefix(left, right) == 0;
		}

		/**
		 * A member that has no next run loses its head and drops out of the merge until a seek
		 * brings it back.
		 */
		private void headNext(int index) throws java.io.IOException {
			LmdbPrefixRunCursor cursor = cursors.get(index);
			if (cursor.next()) {
				copyPrefix(index);
			}
			else {
				headReady[index] = false;
			}
		}

		/**
		 * Reads member values in composite prefix order so heads of all members compare position
		 * by position.
		 */
		private void copyPrefix(int index) {
			LmdbPrefixRunCursor cursor = cursors.get(index);
			long[] head = heads[index];
			for (int i = 0; i < orderedPrefixFields.length; i++) {
				head[i] = cursor.prefixValue(orderedPrefixFields[i]);
			}
			headReady[index] = true;
		}

		/**
		 * Seeks on the last prefix field. Heads already at or past the value are kept. Other
		 * members lose their head and are sought, and a later next pulls from them again. Returns
		 * true if any member is still positioned.
		 */
		@Override
		public synchronized boolean seekTo(long value) throws java.io.IOException {
			if (closed) {
				return false;
			}
			checkOwner();
			advanceEmittedHeads();
			int streamedPosition = orderedPrefixFields.length - 1;
			boolean any = false;
			for (int i = 0; i < cursors.size(); i++) {
				long[] head = heads[i];
				if (headReady[i] && Long.compareUnsigned(head[streamedPosition], value) >= 0) {
					any = true;
				}
				else {
					headReady[i] = false;
					any |= cursors.get(i).seekTo(value);
				}
			}
			return any;
		}

		/**
		 * Same as the single-value seek, but compares the whole prefix using comparePrefixTo's
		 * length rule.
		 */
		@Override
		public synchronized boolean seekTo(long[] prefixValues) throws java.io.IOException {
			if (closed) {
				return false;
			}
			checkOwner();
			advanceEmittedHeads();
			boolean any = false;
			for (int i = 0; i < cursors.size(); i++) {
				long[] head = heads[i];
				if (headReady[i] && comparePrefixTo(head, prefixValues) >= 0) {
					any = true;
				}
				else {
					headReady[i] = false;
					any |= cursors.get(i).seekTo(prefixValues);
				}
			}
			return any;
		}

		/**
		 * Keeps its own copy of the bound for the merge check and passes the caller's array to
		 * every member.
		 */
		@Override
		public synchronized void stopBefore(long[] prefixValues) {
			if (closed) {
				return;
			}
			checkOwner();
			stopPrefix = prefixValues == null ? null : java.util.Arrays.copyOf(prefixValues, prefixValues.length);
			for (LmdbPrefixRunCursor cursor : cursors) {
				cursor.stopBefore(prefixValues);
			}
		}

		/**
		 * The representative's head equals the emitted prefix, so copying its whole quad keeps the
		 * prefix positions and fills the others; the copy is made at most once per emission.
		 */
		@Override
		public synchronized long[] quad() {
			checkOwner();
			if (!quadReady && representative != null) {
				System.arraycopy(representative.quad(), 0, quad, 0, quad.length);
				quadReady = true;
			}
			return quad;
		}

		/**
		 * Prefix fields are served from quad without locking or copying; other fields go through
		 * quad().
		 */
		@Override
		public long prefixValue(int field) {
			for (int prefixField : orderedPrefixFields) {
				if (prefixField == field) {
					return quad[field];
				}
			}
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

		/**
		 * Sums the chosen counter over all members, saturating at Long.MAX_VALUE.
		 */
		private long metric(Metric metric) {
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

		/**
		 * Joins the distinct member index names with ", ", skipping EMPTY members.
		 */
		@Override
		public String getIndexName() {
			return cursors.stream().filter(cursor -> cursor != LmdbPrefixRunCursor.EMPTY)
					.map(LmdbPrefixRunCursor::getIndexName).distinct().collect(java.util.stream.Collectors.joining(", "));
		}

		/**
		 * Idempotent; marks the cursor closed before closing members, so later calls return early
		 * and close failures surface once.
		 */
		@Override
		public synchronized void close() {
			if (closed) {
				return;
			}
			checkOwner();
			closed = true;
			closePrefixRunCursors(cursors, null);
		}

		/**
		 * Only enforced when an owner was recorded, which happens only for counted cursors.
		 */
		private void checkOwner() {
			if (owner != null && Thread.currentThread() != owner) {
				throw new IllegalStateException(
						"Composite run-count cursor must be used and closed by its creating thread");
			}
		}

		/**
		 * Maps each letter of the plan's field sequence to its quad position: s 0, p 1, o 2, c 3.
		 * Example: sequence "pos" with prefix length 2 gives [1, 2]. Any other letter is rejected.
		 */
		private static int[] orderedPrefixFields(LmdbPrefixRunPlan plan) {
			char[] fieldSequence = plan.fieldSequence();
			int[] fields = new int[plan.prefixLength()];
			for (int i = 0; i < fields.length; i++) {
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

		/**
		 * Adds and stops at Long.MAX_VALUE; inputs are expected non-negative.
		 */
		private static long addSaturated(long left, long right) {
			return Long.MAX_VALUE - left < right ? Long.MAX_VALUE : left + right;
		}

		/**
		 * Counters that metric() can total across member cursors.
		 */
		private enum Metric {
			SCANNED,
			MATCHED,
			FILTERED
		}
	}

	/**
	 * Each active member must open exactly count non-null children, and known snapshot ids
	 * (Long.MIN_VALUE means unknown) must all match. Result j is a composite over child j of every
	 * member. Example: count 2 with members A and B gives [A0+B0, A1+B1]. The composite snapshot
	 * is known only if every child's is.
	 */
	@Override
	public ParallelSource[] openParallelSources(int count) throws java.io.IOException {
		NativeLmdbQuerySource active = onlyActiveSource();
		if (active != null) {
			return openSingleActiveParallelSources(active, count);
		}
		// Holds each member's children so the finally block can close them if the method does not
		// finish.
		ParallelSource[][] members = new ParallelSource[activeSources.size()][];
		boolean complete = false;
		boolean allSnapshotsIdentified = true;
		long snapshotId = Long.MIN_VALUE;
		Throwable primary = null;
		try {
			for (int i = 0; i < activeSources.size(); i++) {
				members[i] = activeSources.get(i).openParallelSources(count);
				if (members[i] == null || members[i].length != count) {
					return null;
				}
				for (ParallelSource source : members[i]) {
					if (source == null) {
						return null;
					}
					long childSnapshotId = source.snapshotId();
					if (childSnapshotId == Long.MIN_VALUE) {
						allSnapshotsIdentified = false;
					}
					else if (snapshotId == Long.MIN_VALUE) {
						snapshotId = childSnapshotId;
					}
					else if (snapshotId != childSnapshotId) {
						return null;
					}
				}
			}
			// Any unknown child makes the shared snapshot unknown, even if the others agree.
			long compositeSnapshotId = allSnapshotsIdentified ? snapshotId
					: Long.MIN_VALUE;
			ParallelSource[] result = new ParallelSource[count];
			for (int j = 0; j < count; j++) {
				ParallelSource[] owned = new ParallelSource[activeSources.size()];
				for (int i = 0; i < activeSources.size(); i++) {
					owned[i] = members[i][j];
				}
				// Each wrapper owns its children and gives them a fresh composite for query calls.
				result[j] = new CompositeParallelSource(
						new CompositeNativeLmdbQuerySource(List.of(owned), idSpace), owned, compositeSnapshotId);
			}
			complete = true;
			return result;
		}
		catch (java.io.IOException | RuntimeException | Error e) {
			primary = e;
			throw e;
		}
		finally {
			// complete is false on every null return as well as on exceptions, so all opened
			// children are closed. On a null return, close failures are thrown; on an exception,
			// they are suppressed onto it.
			if (!complete) {
				Throwable failure = closeParallelMembers(members, primary);
				if (primary == null) {
					throwUnchecked(failure);
				}
			}
		}
	}


	/**
	 * Children of a lone member are returned as they are when their snapshot ids are all equal or
	 * all unknown; differing known ids give null after closing every child.
	 */
	private ParallelSource[] openSingleActiveParallelSources(NativeLmdbQuerySource active, int count)
			throws java.io.IOException {
		ParallelSource[] opened = active.openParallelSources(count);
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
			for (ParallelSource source : opened) {
				if (source == null) {
					return null;
				}
				long childSnapshotId = source.snapshotId();
				if (childSnapshotId == Long.MIN_VALUE) {
					sawUnknownSnapshot = true;
				}
				else if (!sawKnownSnapshot) {
					sawKnownSnapshot = true;
					snapshotId = childSnapshotId;
				}
				else if (snapshotId != childSnapshotId) {
					return null;
				}
			}
			// Mixed known and unknown ids would let callers treat some children as sharing a
			// snapshot, so each child gets its own wrapper that reports unknown.
			if (sawKnownSnapshot && sawUnknownSnapshot) {
				// Known and unknown snapshot ids are mixed: wrap every child so all advertise an unknown snapshot.
				ParallelSource[] normalized = new ParallelSource[count];
				for (int i = 0; i < count; i++) {
					ParallelSource child = opened[i];
					normalized[i] = new CompositeParallelSource(
							new CompositeNativeLmdbQuerySource(List.of(child), idSpace), new ParallelSource[] {child},
							Long.MIN_VALUE);
				}
				complete = true;
				return normalized;
			}
			complete = true;
			return opened;
		}
		catch (RuntimeException | Error e) {
			primary = e;
			throw e;
		}
		finally {
			if (!complete) {
				Throwable failure = closeParallelSources(opened, primary);
				if (primary == null) {
					throwUnchecked(failure);
				}
			}
		}
	}

	/**
	 * A parallel worker over one child per member. Query calls go to a composite built from those
	 * children, and close closes the owned children exactly once.
	 */
	private static final class CompositeParallelSource implements ParallelSource {
		private final CompositeNativeLmdbQuerySource delegate;
		private final ParallelSource[] owned;
		private final long snapshotId;
		private boolean closed;

		CompositeParallelSource(CompositeNativeLmdbQuerySource delegate, ParallelSource[] owned,
				long snapshotId) {
			this.delegate = delegate;
			this.owned = owned;
			this.snapshotId = snapshotId;
		}

		@Override
		public long snapshotId() {
			return snapshotId;
		}

		/**
		 * Closes every owned child; the first close failure is thrown and the rest are suppressed
		 * onto it.
		 */
		@Override
		public synchronized void close() {
			if (!closed) {
				closed = true;
				throwUnchecked(closeParallelSources(owned, null));
			}
		}

		@Override
		public long idOf(Value value) throws QueryEvaluationException {
			return delegate.idOf(value);
		}

		@Override
		public long idOf(Value value, int positionMask) throws QueryEvaluationException {
			return delegate.idOf(value, positionMask);
		}

		@Override
		public Object valueLookupScope() {
			return delegate.valueLookupScope();
		}

		@Override
		public Value lazyValue(long id) throws QueryEvaluationException {
			return delegate.lazyValue(id);
		}

		@Override
		public Value lazyValue(long id, int positionMask) throws QueryEvaluationException {
			return delegate.lazyValue(id, positionMask);
		}

		@Override
		public Value lazyValue(long id, int positionMask, ValueResolutionScope valueScope)
				throws QueryEvaluationException {
			return delegate.lazyValue(id, positionMask, valueScope);
		}

		@Override
		public boolean supportsTripleTermScan() {
			return delegate.supportsTripleTermScan();
		}

		@Override
		public RecordIterator tripleTerms(long subj, long pred, long obj) throws java.io.IOException {
			return delegate.tripleTerms(subj, pred, obj);
		}

		@Override
		public RecordIterator tripleTerms(long subj, long pred, long obj, CursorCancellation cancellation)
				throws java.io.IOException {
			return delegate.tripleTerms(subj, pred, obj, cancellation);
		}

		@Override
		public long literalDatatypeId(long id) {
			return delegate.literalDatatypeId(id);
		}

		@Override
		public int literalDatatypeIds(long[] ids, int offset, int length, long[] target, int targetOffset) {
			return delegate.literalDatatypeIds(ids, offset, length, target, targetOffset);
		}

		/**
		 * Members not defined by the composite, such as this one, resolve to the interface
		 * defaults on the delegate.
		 */
		@Override
		public LmdbNativeValueCodec nativeValueCodec() {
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
		public RecordIterator statements(long subj, long pred, long obj, long context)
				throws java.io.IOException {
			return delegate.statements(subj, pred, obj, context);
		}

		@Override
		public RecordIterator statements(long subj, long pred, long obj, long context,
				AdjacencyAccessObserver observer) throws java.io.IOException {
			return delegate.statements(subj, pred, obj, context, observer);
		}

		@Override
		public RecordIterator statements(long subj, long pred, long obj, long context,
				AdjacencyAccessObserver observer, CursorCancellation cancellation)
				throws java.io.IOException {
			return delegate.statements(subj, pred, obj, context, observer, cancellation);
		}

		@Override
		public RecordIterator statementsInEncounterOrder(long subj, long pred, long obj, long context,
				AdjacencyAccessObserver observer) throws java.io.IOException {
			return delegate.statementsInEncounterOrder(subj, pred, obj, context, observer);
		}

		@Override
		public RecordIterator statementsInEncounterOrder(long subj, long pred, long obj, long context,
				AdjacencyAccessObserver observer, CursorCancellation cancellation)
				throws java.io.IOException {
			return delegate.statementsInEncounterOrder(subj, pred, obj, context, observer, cancellation);
		}

		@Override
		public RecordIterator lmdbStatements(long subj, long pred, long obj, long context,
				AdjacencyAccessObserver observer) throws java.io.IOException {
			return delegate.lmdbStatements(subj, pred, obj, context, observer);
		}

		@Override
		public RecordIterator lmdbStatements(long subj, long pred, long obj, long context,
				AdjacencyAccessObserver observer, CursorCancellation cancellation)
				throws java.io.IOException {
			return delegate.lmdbStatements(subj, pred, obj, context, observer, cancellation);
		}

		@Override
		public RecordIterator statements(long subj, long pred, long obj, long context,
				org.eclipse.rdf4j.sail.lmdb.LmdbKeyRange range) throws java.io.IOException {
			return delegate.statements(subj, pred, obj, context, range);
		}

		@Override
		public RecordIterator statements(long subj, long pred, long obj, long context,
				org.eclipse.rdf4j.sail.lmdb.LmdbKeyRange range, AdjacencyAccessObserver observer)
				throws java.io.IOException {
			return delegate.statements(subj, pred, obj, context, range, observer);
		}

		@Override
		public RecordIterator statements(long subj, long pred, long obj, long context,
				org.eclipse.rdf4j.sail.lmdb.LmdbKeyRange range, AdjacencyAccessObserver observer,
				CursorCancellation cancellation) throws java.io.IOException {
			return delegate.statements(subj, pred, obj, context, range, observer, cancellation);
		}

		@Override
		public RecordIterator statements(StatementOrder order, long subj, long pred, long obj, long context)
				throws java.io.IOException {
			return delegate.statements(order, subj, pred, obj, context);
		}

		@Override
		public RecordIterator statements(StatementOrder order, long subj, long pred, long obj, long context,
				AdjacencyAccessObserver observer) throws java.io.IOException {
			return delegate.statements(order, subj, pred, obj, context, observer);
		}

		@Override
		public RecordIterator statements(StatementOrder order, long subj, long pred, long obj, long context,
				AdjacencyAccessObserver observer, CursorCancellation cancellation)
				throws java.io.IOException {
			return delegate.statements(order, subj, pred, obj, context, observer, cancellation);
		}

		@Override
		public RecordIterator lmdbStatements(StatementOrder order, long subj, long pred, long obj, long context,
				AdjacencyAccessObserver observer) throws java.io.IOException {
			return delegate.lmdbStatements(order, subj, pred, obj, context, observer);
		}

		@Override
		public RecordIterator lmdbStatements(StatementOrder order, long subj, long pred, long obj, long context,
				AdjacencyAccessObserver observer, CursorCancellation cancellation)
				throws java.io.IOException {
			return delegate.lmdbStatements(order, subj, pred, obj, context, observer, cancellation);
		}

		@Override
		public LmdbPrefixRunPlan prefixRunPlan(int[] prefixFields, long subj, long pred, long obj, long context) {
			return delegate.prefixRunPlan(prefixFields, subj, pred, obj, context);
		}

		@Override
		public LmdbPrefixRunCursor prefixRuns(LmdbPrefixRunPlan plan, long subj, long pred, long obj, long context,
				boolean countRunRows) throws java.io.IOException {
			return delegate.prefixRuns(plan, subj, pred, obj, context, countRunRows);
		}

		@Override
		public LmdbPrefixRunCursor prefixRuns(LmdbPrefixRunPlan plan, long subj, long pred, long obj, long context,
				boolean countRunRows, AdjacencyAccessObserver observer) throws java.io.IOException {
			return prefixRuns(plan, subj, pred, obj, context, countRunRows, observer,
					NativeLmdbQuerySource.captureCursorCancellation());
		}

		@Override
		public LmdbPrefixRunCursor prefixRuns(LmdbPrefixRunPlan plan, long subj, long pred, long obj, long context,
				boolean countRunRows, AdjacencyAccessObserver observer, CursorCancellation cancellation)
				throws java.io.IOException {
			return delegate.prefixRuns(plan, subj, pred, obj, context, countRunRows, observer, cancellation);
		}

		@Override
		public long[][] prefixRunSplitValues(LmdbPrefixRunPlan plan, long subj, long pred, long obj, long context,
				int targetPartitions, int tupleLength) throws java.io.IOException {
			return delegate.prefixRunSplitValues(plan, subj, pred, obj, context, targetPartitions, tupleLength);
		}

		@Override
		public OptionalLong rootScanPartitionCountUpperBound(long subj, long pred, long obj, long context,
				int targetPartitions) {
			return delegate.rootScanPartitionCountUpperBound(subj, pred, obj, context, targetPartitions);
		}

		@Override
		public LmdbRootScanPartition[] planRootScanPartitions(long subj, long pred, long obj, long context,
				int targetPartitions) throws java.io.IOException {
			return delegate.planRootScanPartitions(subj, pred, obj, context, targetPartitions);
		}

		@Override
		public RecordIterator statements(long subj, long pred, long obj, long context,
				LmdbRootScanPartition partition) throws java.io.IOException {
			return delegate.statements(subj, pred, obj, context, partition);
		}

		@Override
		public RecordIterator partitionStatements(long subj, long pred, long obj, long context,
				LmdbRootScanPartition partition, CursorCancellation cancellation) throws java.io.IOException {
			return delegate.partitionStatements(subj, pred, obj, context, partition, cancellation);
		}

		@Override
		public IndexAccessProfile indexAccessProfile() {
			return delegate.indexAccessProfile();
		}

		@Override
		public IndexAccessProfile pinnedLmdbSweepProfile() {
			return delegate.pinnedLmdbSweepProfile();
		}

		@Override
		public String indexName(long subj, long pred, long obj, long context) {
			return delegate.indexName(subj, pred, obj, context);
		}

		@Override
		public String indexName(StatementOrder order, long subj, long pred, long obj, long context) {
			return delegate.indexName(order, subj, pred, obj, context);
		}

		@Override
		public NativeProbe newProbe() {
			return delegate.newProbe();
		}

		@Override
		public NativeProbe newProbe(CursorCancellation cancellation) {
			return delegate.newProbe(cancellation);
		}

		/**
		 * Forwards with no cancellation, like the composite's own overload.
		 */
		@Override
		public long count(long subj, long pred, long obj, long context) throws java.io.IOException {
			return count(subj, pred, obj, context, null);
		}

		@Override
		public long count(long subj, long pred, long obj, long context, CursorCancellation cancellation)
				throws java.io.IOException {
			return delegate.count(subj, pred, obj, context, cancellation);
		}

		@Override
		public boolean countsContextFromMetadata(long context) throws java.io.IOException {
			return delegate.countsContextFromMetadata(context);
		}

		@Override
		public boolean has(long subj, long pred, long obj, long context) throws java.io.IOException {
			return delegate.has(subj, pred, obj, context);
		}

		@Override
		public boolean has(long subj, long pred, long obj, long context, AdjacencyAccessObserver observer)
				throws java.io.IOException {
			return has(subj, pred, obj, context, observer, null);
		}

		@Override
		public boolean has(long subj, long pred, long obj, long context, AdjacencyAccessObserver observer,
				CursorCancellation cancellation) throws java.io.IOException {
			return delegate.has(subj, pred, obj, context, observer, cancellation);
		}

		@Override
		public double estimate(long subj, long pred, long obj, long context) {
			return delegate.estimate(subj, pred, obj, context);
		}

		@Override
		public OptionalDouble meanFanOut(long predicate, boolean bySubject) {
			return delegate.meanFanOut(predicate, bySubject);
		}

		@Override
		public OptionalDouble distinctFanOutKeys(long predicate, boolean bySubject) {
			return delegate.distinctFanOutKeys(predicate, bySubject);
		}

		@Override
		public OptionalDouble matchProbability(long predicate, boolean bySubject, double candidateKeys) {
			return delegate.matchProbability(predicate, bySubject, candidateKeys);
		}

		@Override
		public OptionalLong adjacencyKeyDomainCardinality(long predicate, boolean bySubject) {
			return delegate.adjacencyKeyDomainCardinality(predicate, bySubject);
		}

		@Override
		public boolean mayHaveWildcardViews() {
			return delegate.mayHaveWildcardViews();
		}

		@Override
		public OptionalLong predicateDomainCardinality() {
			return delegate.predicateDomainCardinality();
		}

		@Override
		public OptionalDouble meanNodeDegree(boolean bySubject) {
			return delegate.meanNodeDegree(bySubject);
		}

		@Override
		public OptionalDouble meanNodePredicates(boolean bySubject) {
			return delegate.meanNodePredicates(bySubject);
		}

		@Override
		public OptionalLong exactDegree(long predicate, long key, boolean bySubject) {
			return delegate.exactDegree(predicate, key, bySubject);
		}

		@Override
		public OptionalLong exactPredicateCount(long predicate) {
			return delegate.exactPredicateCount(predicate);
		}

		@Override
		public PreparedPredicateCount prepareExactPredicateCount(long predicate) {
			return delegate.prepareExactPredicateCount(predicate);
		}

		@Override
		public OrderedIntegerDomain orderedIntegerDomain(long subj, long pred, long obj, long context,
				int varyingField) {
			return delegate.orderedIntegerDomain(subj, pred, obj, context, varyingField);
		}

		@Override
		public boolean hasStatementsInSource() {
			return delegate.hasStatementsInSource();
		}
	}

	/**
	 * Probe over one member probe per active source, with one reusable concatenating iterator that
	 * every open() resets. The domain predicate records what the last open() bound, for
	 * adjacency-domain queries.
	 */
	private static final class CompositeProbe implements NativeProbe {
		private final NativeProbe[] probes;
		private final ConcatenatingProbeIterator iterator;
		private ConcatenatingProbeIterator current;
		private long domainPredicate;
		private boolean closed;

		/**
		 * If creating a member probe or the iterator fails, the probes already created are closed
		 * and their close failures are suppressed onto the original, which is rethrown.
		 */
		private CompositeProbe(List<NativeLmdbQuerySource> sources, CursorCancellation cancellation) {
			probes = new NativeProbe[sources.size()];
			int created = 0;
			try {
				for (; created < probes.length; created++) {
					probes[created] = sources.get(created).newProbe(cancellation);
				}
				// A single iterator is created here and reset on every open().
				iterator = new ConcatenatingProbeIterator(this, probes, cancellation);
			}
			catch (RuntimeException | Error e) {
				for (int i = 0; i < created; i++) {
					try {
						probes[i].close();
					}
					catch (RuntimeException | Error closeFailure) {
						addSuppressed(e, closeFailure);
					}
				}
				throw e;
			}
		}

		@Override
		public RecordIterator open(long subj, long pred, long obj, long context)
			throws java.io.IOException {
			return open(subj, pred, obj, context, null);
		}

		/**
		 * Reuses the single iterator; a reset failure closes the iterator and the whole probe
		 * before the failure is rethrown, so the probe cannot be opened again.
		 */
		@Override
		public RecordIterator open(long subj, long pred, long obj, long context, AdjacencyAccessObserver observer)
			throws java.io.IOException {
			if (closed) {
				throw new java.io.IOException("composite probe already closed");
			}
			// An adjacency cache domain is tracked only for a bound subject and predicate with an open object.
			domainPredicate = subj > 0L && obj <= 0L && pred > 0L ? pred : 0L;
			try {
				iterator.reset(subj, pred, obj, context, observer);
			}
			catch (RuntimeException | Error e) {
				fail(iterator, e);
				throw e;
			}
			current = iterator;
			return current;
		}

		/**
		 * Null when closed or when the last open() did not bind subject and predicate with an open
		 * object. Each member supplies the adjacency key domain of that predicate; any null closes
		 * the domains built so far and gives null, otherwise their union is returned.
		 */
		@Override
		public LmdbNativeIdDomain adjacencyCacheKeyDomain() throws java.io.IOException {
			if (closed || domainPredicate <= 0L) {
				return null;
			}
			// Every member must supply a domain; otherwise no union is returned.
			LmdbNativeIdDomain[] domains = new LmdbNativeIdDomain[probes.length];
			int created = 0;
			try {
				for (; created < probes.length; created++) {
					domains[created] = LmdbNativeIdDomain.adjacencyKeys(probes[created].adjacency(domainPredicate, true));
					if (domains[created] == null) {
						closeDomains(domains, created, null);
						return null;
					}
				}
				return LmdbNativeIdDomain.union(domains);
			}
			catch (java.io.IOException | RuntimeException | Error failure) {
				closeDomains(domains, created, failure);
				throw failure;
			}
		}

		/**
		 * Tries with the left role enumerated first. If a member cannot answer and the roles
		 * differ, the roles are swapped and tried again.
		 */
		@Override
		public NodeDomainIntersection nodeDomainIntersection(boolean leftBySubject, boolean rightBySubject)
				throws java.io.IOException {
			if (closed) {
				throw new java.io.IOException("composite probe already closed");
			}
			// Enumerate the left role first; with mixed roles, fall back to enumerating the right role.
			NodeDomainIntersection intersection = compositeIntersection(leftBySubject, rightBySubject);
			return intersection == null && leftBySubject != rightBySubject
					? compositeIntersection(rightBySubject, leftBySubject)
					: intersection;
		}

		/**
		 * Per member, a same-role domain is enumerated. If the roles match, it also serves as
		 * result membership; otherwise a second same-role domain for the membership role is
		 * requested. Any null gives null.
		 */
		private NodeDomainIntersection compositeIntersection(boolean enumerateBySubject, boolean membershipBySubject)
				throws java.io.IOException {
			NodeDomainIntersection[] enumerated = new NodeDomainIntersection[probes.length];
			NodeDomainIntersection[] enumerationMembership = new NodeDomainIntersection[probes.length];
			NodeDomainIntersection[] resultMembership = new NodeDomainIntersection[probes.length];
			for (int i = 0; i < probes.length; i++) {
				// Each member is asked for a same-role domain to enumerate and, if the roles differ, one for membership.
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

		/**
		 * Closes domains 0 through last; null slots are skipped. Close failures are thrown only
		 * when no primary is given; otherwise they are suppressed onto it.
		 */
		private static void closeDomains(LmdbNativeIdDomain[] domains, int last, Throwable primary) {
			Throwable failure = primary;
			for (int i = 0; i <= last && i < domains.length; i++) {
				LmdbNativeIdDomain domain = domains[i];
				if (domain != null) {
					try {
						domain.close();
					}
					catch (RuntimeException | Error closeFailure) {
						if (failure == null) {
							failure = closeFailure;
						}
						else {
							addSuppressed(failure, closeFailure);
						}
					}
				}
			}
			if (primary == null && failure instanceof RuntimeException runtime) {
				throw runtime;
			}
			if (primary == null && failure instanceof Error error) {
				throw error;
			}
		}

		/**
		 * Idempotent. Closes the open iterator first, then every member probe; the first failure
		 * is rethrown and later ones are suppressed.
		 */
		@Override
		public void close() {
			if (closed) {
				return;
			}
			closed = true;
			domainPredicate = 0L;
			Throwable failure = null;
			ConcatenatingProbeIterator iterator = current;
			current = null;
			if (iterator != null) {
				try {
					iterator.close();
				}
				catch (RuntimeException | Error e) {
					failure = e;
				}
			}
			for (NativeProbe probe : probes) {
				try {
					probe.close();
				}
				catch (RuntimeException | Error e) {
					if (failure == null) {
						failure = e;
					}
					else {
						addSuppressed(failure, e);
					}
				}
			}
			if (failure instanceof RuntimeException runtime) {
				throw runtime;
			}
			if (failure != null) {
				throw (Error) failure;
			}
		}

		/**
		 * Detaches the iterator, closes it and then the whole probe, suppressing any close
		 * failures onto the primary so the caller can rethrow it.
		 */
		private void fail(ConcatenatingProbeIterator iterator, Throwable primary) {
			if (current == iterator) {
				current = null;
			}
			try {
				iterator.close();
			}
			catch (RuntimeException | Error closeFailure) {
				addSuppressed(primary, closeFailure);
			}
			try {
				close();
			}
			catch (RuntimeException | Error closeFailure) {
				addSuppressed(primary, closeFailure);
			}
		}
	}

	/**
	 * Closes all iterators and suppresses every close failure onto the primary.
	 */
	private static void closeIterators(List<RecordIterator> iterators, Throwable primary) {
		for (RecordIterator iterator : iterators) {
			try {
				iterator.close();
			}
			catch (RuntimeException | Error closeFailure) {
				addSuppressed(primary, closeFailure);
			}
		}
	}

	/**
	 * Closes each member's children in order, threading one failure through so later failures are
	 * suppressed onto it.
	 */
	private static Throwable closeParallelMembers(ParallelSource[][] members, Throwable primary) {
		Throwable failure = primary;
		for (ParallelSource[] member : members) {
			if (member != null) {
				failure = closeParallelSources(member, failure);
			}
		}
		return failure;
	}

	/**
	 * Returns the primary if given, else the first close failure, with later failures suppressed
	 * onto it; null when nothing failed.
	 */
	private static Throwable closeParallelSources(ParallelSource[] sources, Throwable primary) {
		Throwable failure = primary;
		for (ParallelSource source : sources) {
			if (source != null) {
				try {
					source.close();
				}
				catch (RuntimeException | Error closeFailure) {
					if (failure == null) {
						failure = closeFailure;
					}
					else {
						addSuppressed(failure, closeFailure);
					}
				}
			}
		}
		return failure;
	}

	/**
	 * Skips self-suppression, which Throwable.addSuppressed rejects with IllegalArgumentException.
	 */
	private static void addSuppressed(Throwable primary, Throwable secondary) {
		if (primary != secondary) {
			primary.addSuppressed(secondary);
		}
	}

	/**
	 * A null failure is a no-op; callers pass only null, unchecked exceptions or errors.
	 */
	private static void throwUnchecked(Throwable failure) {
		if (failure instanceof RuntimeException runtime) {
			throw runtime;
		}
		if (failure != null) {
			throw (Error) failure;
		}
	}

	/**
	 * Union of member intersections whose partitions are concatenated member by member. Example:
	 * members with 2 and 3 partitions give 5, and partition 3 maps to member 1, partition 1. A
	 * node belongs to the union if some member's enumeration domain and some member's result
	 * domain hold it. Cursors skip nodes an earlier member already enumerated.
	 */
	private static final class CompositeNodeDomainIntersection implements NodeDomainIntersection {
		private final NodeDomainIntersection[] enumerated;
		private final NodeDomainIntersection[] enumerationMembership;
		private final NodeDomainIntersection[] resultMembership;
		private final int[] partitionMembers;
		private final int[] memberPartitions;
		private final long estimatedWork;

		private CompositeNodeDomainIntersection(NodeDomainIntersection[] enumerated,
				NodeDomainIntersection[] enumerationMembership, NodeDomainIntersection[] resultMembership) {
			this.enumerated = enumerated;
			this.enumerationMembership = enumerationMembership;
			this.resultMembership = resultMembership;
			int partitionCount = 0;
			long work = 0L;
			for (NodeDomainIntersection domain : enumerated) {
				// Math.addExact throws if the total partition count passes Integer.MAX_VALUE; work
				// saturates instead.
				partitionCount = Math.addExact(partitionCount, domain.partitionCount());
				work = saturatedAdd(work, domain.estimatedWork());
			}
			partitionMembers = new int[partitionCount];
			memberPartitions = new int[partitionCount];
			int partition = 0;
			for (int member = 0; member < enumerated.length; member++) {
				for (int memberPartition = 0; memberPartition < enumerated[member].partitionCount();
						memberPartition++) {
					partitionMembers[partition] = member;
					memberPartitions[partition] = memberPartition;
					partition++;
				}
			}
			estimatedWork = work;
		}

		private static long saturatedAdd(long left, long right) {
			return right > Long.MAX_VALUE - left ? Long.MAX_VALUE : left + right;
		}

		@Override
		public long estimatedWork() {
			return estimatedWork;
		}

		@Override
		public boolean contains(long nodeId) {
			return presentIn(enumerationMembership, nodeId) && presentIn(resultMembership, nodeId);
		}

		private static boolean presentIn(NodeDomainIntersection[] memberships, long nodeId) {
			for (NodeDomainIntersection membership : memberships) {
				if (membership.contains(nodeId)) {
					return true;
				}
			}
			return false;
		}

		@Override
		public int partitionCount() {
			return partitionMembers.length;
		}

		/**
		 * Counts by walking a fresh cursor, so it includes the cross-member de-duplication and
		 * result filtering.
		 */
		@Override
		public long countPartition(int partition) {
			long count = 0L;
			Cursor cursor = cursor(partition);
			while (cursor.next()) {
				count += 1L;
			}
			return count;
		}

		@Override
		public Cursor cursor(int partition) {
			int member = partitionMembers[partition];
			return new CompositeNodeDomainCursor(member, enumerated[member].cursor(memberPartitions[partition]));
		}

		private final class CompositeNodeDomainCursor implements Cursor {
			private final int member;
			private final Cursor delegate;
			private long nodeId;

			private CompositeNodeDomainCursor(int member, Cursor delegate) {
				this.member = member;
				this.delegate = delegate;
			}

			/**
			 * Skips candidates an earlier member's enumeration domain contains, so a shared node
			 * comes only from the first member that enumerates it, and keeps only those present in
			 * some result domain.
			 */
			@Override
			public boolean next() {
				while (delegate.next()) {
					long candidate = delegate.nodeId();
					if (!seenInEarlierMember(candidate) && presentInResult(candidate)) {
						nodeId = candidate;
						return true;
					}
				}
				return false;
			}

			private boolean seenInEarlierMember(long candidate) {
				for (int earlier = 0; earlier < member; earlier++) {
					if (enumerationMembership[earlier].contains(candidate)) {
						return true;
					}
				}
				return false;
			}

			private boolean presentInResult(long candidate) {
				for (NodeDomainIntersection membership : resultMembership) {
					if (membership.contains(candidate)) {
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
	 * Looks up the childGeneration long field of the given class; it runs in static initializers,
	 * so failure becomes ExceptionInInitializerError.
	 */
	private static VarHandle childGenerationHandle(Class<?> owner) {
		try {
			return MethodHandles.lookup().findVarHandle(owner, "childGeneration", long.class);
		}
		catch (ReflectiveOperationException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	// Concatenates the rows of each member probe; cancellation requests are forwarded to the current child.
	private static final class ConcatenatingProbeIterator implements RecordIterator {
		/**
		 * Release/acquire view of childGeneration, read by cancelling threads.
		 */
		private static final VarHandle CHILD_GENERATION = childGenerationHandle(ConcatenatingProbeIterator.class);
		private final CompositeProbe owner;
		private final NativeProbe[] probes;
		private long subj;
		private long pred;
		private long obj;
		private long context;
		private AdjacencyAccessObserver observer;
		private int index;
		/**
		 * Volatile because a cancelling thread reads it while the iterating thread replaces it.
		 */
		private volatile RecordIterator current;
		/**
		 * Cancellation generation of the current child, written with release before current is
		 * published.
		 */
		private long childGeneration;
		private CursorCancellation cancellation;
		/**
		 * Starts closed; reset opens it for each probe use and close closes it.
		 */
		private final RecordCursorCancellation request = new RecordCursorCancellation();

		/**
		 * The iterator keeps the worker view of the cancellation and refreshes it on every next or
		 * seek.
		 */
		private ConcatenatingProbeIterator(CompositeProbe owner, NativeProbe[] probes,
				CursorCancellation cancellation) {
			this.cancellation = cancellation == null ? null : cancellation.forWorker();
			this.owner = owner;
			this.probes = probes;
		}

		/**
		 * Closes the request first so that a late cancellation is not forwarded to the previous
		 * child, then closes that child, stores the new bounds, rewinds to the first member and
		 * reopens the request.
		 */
		private void reset(long subj, long pred, long obj, long context, AdjacencyAccessObserver observer) {
			request.close();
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
			this.index = 0;
			request.open();
		}

		@Override
		public boolean requestCancellation() {
			return requestCancellation(request.generation());
		}

		@Override
		public long cancellationGeneration() {
			return request.generation();
		}

		/**
		 * A request for a stale generation is refused. Otherwise the current child is read, its
		 * generation acquired, and both the child and the request generation are checked again, so
		 * a signal never reaches a child that was swapped in after the request.
		 */
		@Override
		public boolean requestCancellation(long generation) {
			if (!request.request(generation)) {
				return false;
			}
			RecordIterator child = current;
			if (child != null) {
				// Forward only if neither the child nor the generation changed; a signal for retired work must not
				// stop the next source.
				long childSelection = (long) CHILD_GENERATION.getAcquire(this);
				if (current == child && request.generation() == generation) {
					RecordIterator.forwardCancellation(child, childSelection);
				}
			}
			return true;
		}

		/**
		 * Opens member probes lazily in order. Each exhausted child is closed before moving on,
		 * and cancellation is checked after every open and row. After the last member, exhaustion
		 * is sealed and checked once more. An IOException fails the whole probe and is wrapped in
		 * QueryEvaluationException.
		 */
		@Override
		public long[] next() {
			if (request.isClosed()) {
				return null;
			}
			try {
				enterCancellation();
				while (index < probes.length) {
					if (current == null) {
						// Every member probe is opened with the same bounds, so rows from
						// different members may repeat.
						RecordIterator child = probes[index].open(subj, pred, obj, context, observer);
						// Publish the child's cancellation generation before the child itself.
						long selectedGeneration = child.cancellationGeneration();
						if (childGeneration != selectedGeneration) {
							CHILD_GENERATION.setRelease(this, selectedGeneration);
						}
						current = child;
						checkpointCancellation();
					}
					long[] row = current.next();
					checkpointCancellation();
					if (row != null) {
						return row;
					}
					RecordIterator exhausted = current;
					current = null;
					exhausted.close();
					if (++index < probes.length) {
						// Check for cancellation before opening the next member.
						checkpointCancellation();
					}
				}
				request.sealExhaustion();
				checkpointCancellation();
				return null;
			}
			catch (java.io.IOException e) {
				owner.fail(this, e);
				throw new QueryEvaluationException(e);
			}
			catch (RuntimeException | Error e) {
				fail(e);
				throw e;
			}
		}

		/**
		 * Only moves within the current child; before the first row, or between members, it
		 * returns false.
		 */
		@Override
		public boolean seekForward(long subj, long pred, long obj, long context) {
			if (request.isClosed()) {
				return false;
			}
			try {
				enterCancellation();
				boolean positioned = current != null && current.seekForward(subj, pred, obj, context);
				checkpointCancellation();
				return positioned;
			}
			catch (RuntimeException | Error e) {
				fail(e);
				throw e;
			}
		}

		/**
		 * A failure caused by a granted cancellation only closes this cursor and leaves the probe
		 * usable; any other failure closes the probe as well.
		 */
		private void fail(Throwable failure) {
			if (request.isCancelled() && (failure instanceof QueryInterruptedException
					|| failure instanceof KernelQueryCancelledException)) {
				KernelRuntime.closeCursor(this, failure);
			}
			else {
				owner.fail(this, failure);
			}
		}

		/**
		 * Takes a fresh worker view on each entry, then checks for cancellation before any member
		 * is touched.
		 */
		private void enterCancellation() {
			if (cancellation != null) {
				cancellation = cancellation.forWorker();
			}
			checkpointCancellation();
		}

		private void checkpointCancellation() {
			request.checkpoint(cancellation);
		}

		/**
		 * Idempotent; closing the request first stops later cancellation forwarding before the
		 * child is closed.
		 */
		@Override
		public void close() {
			if (request.isClosed()) {
				return;
			}
			request.close();
			RecordIterator iterator = current;
			current = null;
			if (iterator != null) {
				iterator.close();
			}
		}
	}

	/**
	 * One-shot concatenation of member scans. Members are opened lazily in list order, each with
	 * the same bounds, access mode or range, and each is closed as soon as it is exhausted. The
	 * request starts active, with no reset needed.
	 */
	private static final class ConcatenatingRecordIterator implements RecordIterator {
		private static final VarHandle CHILD_GENERATION = childGenerationHandle(ConcatenatingRecordIterator.class);
		private final List<NativeLmdbQuerySource> sources;
		private final long subj;
		private final long pred;
		private final long obj;
		private final long context;
		private final org.eclipse.rdf4j.sail.lmdb.LmdbKeyRange range;
		private final AdjacencyAccessObserver observer;
		private final AccessMode accessMode;
		private CursorCancellation cancellation;
		private int index;
		private volatile RecordIterator current;
		private long childGeneration;

		/**
		 * Which member scan to open when no range is given.
		 */
		private enum AccessMode {ORDINARY, ENCOUNTER_ORDER, FORCED_LMDB}
		private final RecordCursorCancellation request = RecordCursorCancellation.active();

		private ConcatenatingRecordIterator(List<NativeLmdbQuerySource> sources, long subj, long pred, long obj,
				long context, org.eclipse.rdf4j.sail.lmdb.LmdbKeyRange range, AdjacencyAccessObserver observer,
			AccessMode accessMode, CursorCancellation cancellation) {
			this.cancellation = cancellation == null ? null : cancellation.forWorker();
			this.sources = sources;
			this.subj = subj;
			this.pred = pred;
			this.obj = obj;
			this.context = context;
			this.range = range;
			this.observer = observer;
			this.accessMode = accessMode;
		}

		/**
		 * Forwards to the current child using the child generation acquired after reading it, and
		 * only if that child is still current.
		 */
		@Override
		public boolean requestCancellation() {
			if (!request.request()) {
				return false;
			}
			RecordIterator child = current;
			if (child != null) {
				long childSelection = (long) CHILD_GENERATION.getAcquire(this);
				if (current == child) {
					RecordIterator.forwardCancellation(child, childSelection);
				}
			}
			return true;
		}

		/**
		 * Any failure, with an IOException wrapped in QueryEvaluationException, closes this
		 * iterator through KernelRuntime.closeCursor before it is rethrown.
		 */
		@Override
		public long[] next() {
			if (request.isClosed()) {
				return null;
			}
			try {
				enterCancellation();
				while (index < sources.size()) {
					if (current == null) {
						NativeLmdbQuerySource source = sources.get(index);
						// A range overrides the access mode, matching the range overloads of the
						// composite.
						RecordIterator iterator = range != null
							? source.statements(subj, pred, obj, context, range, observer, cancellation)
							: switch (accessMode) {
								case ORDINARY -> source.statements(subj, pred, obj, context, observer, cancellation);
								case ENCOUNTER_ORDER -> source.statementsInEncounterOrder(subj, pred, obj, context,
									observer, cancellation);
								case FORCED_LMDB -> source.lmdbStatements(subj, pred, obj, context, observer,
									cancellation);
							};
						RecordIterator child = iterator;
						// The child's generation is published with release before current is set,
						// so a cancelling thread that sees the new child also sees its generation.
						long selectedGeneration = child.cancellationGeneration();
						if (childGeneration != selectedGeneration) {
							CHILD_GENERATION.setRelease(this, selectedGeneration);
						}
						current = child;
						checkpointCancellation();
					}
					long[] row = current.next();
					checkpointCancellation();
					if (row != null) {
						return row;
					}
					RecordIterator exhausted = current;
					current = null;
					exhausted.close();
					if (++index < sources.size()) {
						checkpointCancellation();
					}
				}
				request.sealExhaustion();
				checkpointCancellation();
				return null;
			}
			catch (java.io.IOException e) {
				QueryEvaluationException failure = new QueryEvaluationException(e);
				KernelRuntime.closeCursor(this, failure);
				throw failure;
			}
			catch (RuntimeException | Error failure) {
				KernelRuntime.closeCursor(this, failure);
				throw failure;
			}
		}

		/**
		 * Seeks only within the open child; it never opens the next member.
		 */
		@Override
		public boolean seekForward(long subj, long pred, long obj, long context) {
			if (request.isClosed()) {
				return false;
			}
			try {
				enterCancellation();
				boolean positioned = current != null && current.seekForward(subj, pred, obj, context);
				checkpointCancellation();
				return positioned;
			}
			catch (RuntimeException | Error failure) {
				KernelRuntime.closeCursor(this, failure);
				throw failure;
			}
		}

		private void enterCancellation() {
			if (cancellation != null) {
				cancellation = cancellation.forWorker();
			}
			checkpointCancellation();
		}

		private void checkpointCancellation() {
			request.checkpoint(cancellation);
		}

		/**
		 * Idempotent; the request is closed before the open child, so no cancellation is forwarded
		 * to it during close.
		 */
		@Override
		public void close() {
			if (request.isClosed()) {
				return;
			}
			request.close();
			RecordIterator owned = current;
			current = null;
			if (owned != null) {
				owned.close();
			}
		}
	}
}
