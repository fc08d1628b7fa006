package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;
import java.util.OptionalDouble;
import java.util.OptionalLong;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.common.order.StatementOrder;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.sail.lmdb.LmdbKeyRange;
import org.eclipse.rdf4j.sail.lmdb.LmdbPrefixRunCursor;
import org.eclipse.rdf4j.sail.lmdb.LmdbPrefixRunPlan;
import org.eclipse.rdf4j.sail.lmdb.LmdbRootScanPartition;
import org.eclipse.rdf4j.sail.lmdb.RecordIterator;
import org.eclipse.rdf4j.sail.lmdb.ValueIds;
import org.eclipse.rdf4j.sail.lmdb.ValuePosition;
import org.eclipse.rdf4j.sail.lmdb.ValueStore;
import org.eclipse.rdf4j.sail.lmdb.factor.BorrowedFactorBatch;

/**
 * Internal query-time access to LMDB statements and values in ID space.
 */
@Experimental
@InternalUseOnly
public interface NativeLmdbQuerySource {
	/**
	 * Reason reported when a required encounter order can only be provided by an LMDB scan.
	 */
	String LMDB_ENCOUNTER_ORDER_REASON = "ENCOUNTER_ORDER_REQUIRES_LMDB";

	/**
	 * Id used for a term that has no known id.
	 */
	long UNKNOWN_ID = -1L;

	/**
	 * Checks query cancellation and the native probe deadline.
	 */
	static void checkpointCancellation() {
		NativeCancellationToken.checkCurrent();
		// Query cancellation is checked before the deadline is polled.
		LmdbNativeProbeDeadline.poll(0);
	}

	/**
	 * Resolve a term to a source-local LMDB value id.
	 *
	 * @throws QueryEvaluationException if the source cannot resolve the value
	 */
	long idOf(Value value) throws QueryEvaluationException;

	/**
	 * Resolve a term used at one syntactic position. The default validates the mask and then ignores it.
	 */
	default long idOf(Value value, int positionMask) throws QueryEvaluationException {
		// The mask is validated even though it is then ignored, so an invalid mask fails on every
		// source.
		ValuePosition.validateMask(positionMask);
		return idOf(value);
	}

	/**
	 * An optional value look-up scope of the backing value store, or {@code null} when the id space is no
	 * {@link ValueStore}.
	 */
	default Object valueLookupScope() {
		Object idSpace = idSpace();
		if (!(idSpace instanceof ValueStore)) {
			return null;
		}
		// The IOException is rethrown as QueryEvaluationException, matching the exception the
		// value look-up methods declare.
		try {
			return ((ValueStore) idSpace).valueLookupScope();
		} catch (IOException e) {
			throw new QueryEvaluationException(e);
		}
	}

	/**
	 * Materialize the term for an id.
	 */
	Value lazyValue(long id) throws QueryEvaluationException;

	/**
	 * Materialize one result term at an explicit syntactic position. The default ignores the position.
	 */
	default Value lazyValue(long id, int positionMask) throws QueryEvaluationException {
		return lazyValue(id);
	}

	/**
	 * Whether {@link #tripleTerms(long, long, long)} is supported.
	 */
	default boolean supportsTripleTermScan() {
		return false;
	}

	/**
	 * Visit stored triple-term values matching the given fields.
	 */
	default RecordIterator tripleTerms(long subj, long pred, long obj) throws IOException {
		throw new UnsupportedOperationException(
				"triple-term scans are not supported by " + getClass().getName());
	}

	/**
	 * The datatype id of a literal, or {@link #UNKNOWN_ID} when it is not known.
	 */
	default long literalDatatypeId(long id) {
		return UNKNOWN_ID;
	}

	/**
	 * Resolve the datatype ids of a range of ids. The default calls {@link #literalDatatypeId(long)} per id.
	 */
	default int literalDatatypeIds(long[] ids, int offset, int length, long[] target, int targetOffset) {
		// Both ranges are checked before any write, so a bad range leaves target unchanged.
		// Otherwise exactly length entries are written, and length is returned.
		Objects.checkFromIndexSize(offset, length, ids.length);
		Objects.checkFromIndexSize(targetOffset, length, target.length);
		for (int i = 0; i < length; i++) {
			target[targetOffset + i] = literalDatatypeId(ids[offset + i]);
		}
		return length;
	}

	/**
	 * A codec over this source's value store, or {@code null} when the id space is no {@link ValueStore}.
	 */
	default LmdbNativeValueCodec nativeValueCodec() {
		Object idSpace = idSpace();
		// A new codec is created on every call.
		return idSpace instanceof ValueStore ? new LmdbNativeValueCodec((ValueStore) idSpace) : null;
	}

	/**
	 * The source-local identity of the id space.
	 */
	Object idSpace();

	/**
	 * Whether term ids are canonical. Sources without a {@link ValueStore} id space are treated as canonical; a value
	 * store decides by its language-tag policy.
	 */
	default boolean hasCanonicalIds() {
		Object idSpace = idSpace();
		// A source whose id space is not a ValueStore counts as canonical.
		return !(idSpace instanceof ValueStore) || ((ValueStore) idSpace).usesCanonicalLanguageTags();
	}

	/**
	 * Identity for caches whose entries depend on cardinalities from this source. Defaults to the id space.
	 */
	default Object costModelIdentity() {
		return idSpace();
	}

	/**
	 * Cost-model context of this source, or {@code null} when none is available.
	 */
	default LmdbNativeCostModelContext costModelContext() {
		return null;
	}

	/**
	 * Release the adaptive cost model registered for an identity.
	 */
	static void releaseCostModel(Object identity) {
		LmdbNativeAdaptiveCostModel.release(identity);
	}

	/**
	 * Scan statements matching the given ids.
	 */
	RecordIterator statements(long subj, long pred, long obj, long context) throws IOException;

	/**
	 * Observer for adjacency access-path choices and scan measurements.
	 */
	@Experimental
	interface AdjacencyAccessObserver {
		/**
		 * Report whether an adjacency view or an LMDB scan serves a pattern, and why.
		 */
		void access(boolean adjacency, String reason, StatementOrder requestedOrder, long subj,
				long pred, long obj, long context);

		/**
		 * candidate and outranked do nothing by default. selected forwards to access, and
		 * ineligible forwards with adjacency false.
		 */
		default void candidate(String source, String reason, StatementOrder requestedOrder, long subj,
				long pred, long obj, long context) {
		}

		default void selected(boolean adjacency, String reason, StatementOrder requestedOrder, long subj,
				long pred, long obj, long context) {
			access(adjacency, reason, requestedOrder, subj, pred, obj, context);
		}

		default void outranked(String source, String reason, StatementOrder requestedOrder, long subj,
				long pred, long obj, long context) {
		}

		default void ineligible(String reason, StatementOrder requestedOrder, long subj, long pred,
				long obj, long context) {
			access(false, reason, requestedOrder, subj, pred, obj, context);
		}

		/**
		 * Report the row counts of one finished access. The default ignores them.
		 */
		default void measurement(boolean adjacency, long scannedRows, long matchedRows, long filteredRows,
				boolean censored) {
		}

		/**
		 * Like {@link #measurement(boolean, long, long, long, boolean)}, also telling whether the scanned count is
		 * physical.
		 */
		default void measurement(boolean adjacency, long scannedRows, long matchedRows, long filteredRows,
				boolean censored, boolean physicalScanCount) {
			// The default drops the physical-scan flag.
			measurement(adjacency, scannedRows, matchedRows, filteredRows, censored);
		}
	}

	/**
	 * Like {@link #statements(long,long,long,long)} but with an access observer. The default ignores the observer.
	 */
	default RecordIterator statements(long subj, long pred, long obj, long context,
			AdjacencyAccessObserver observer) throws IOException {
		return statements(subj, pred, obj, context);
	}

	/**
	 * Scan in encounter order. Defaults to the observed scan.
	 */
	default RecordIterator statementsInEncounterOrder(long subj, long pred, long obj, long context,
			AdjacencyAccessObserver observer) throws IOException {
		return statements(subj, pred, obj, context, observer);
	}

	/**
	 * Scan explicitly through LMDB. Defaults to the observed scan.
	 */
	default RecordIterator lmdbStatements(long subj, long pred, long obj, long context,
			AdjacencyAccessObserver observer) throws IOException {
		return statements(subj, pred, obj, context, observer);
	}

	/**
	 * Scan a key range inside the pattern selected by {@code (subj, pred, obj, context)}. The default ignores the
	 * range.
	 */
	default RecordIterator statements(long subj, long pred, long obj, long context, LmdbKeyRange range)
			throws IOException {
		return statements(subj, pred, obj, context);
	}

	default RecordIterator statements(long subj, long pred, long obj, long context, LmdbKeyRange range,
			AdjacencyAccessObserver observer) throws IOException {
		return statements(subj, pred, obj, context, range);
	}

	/**
	 * Scan the bound pattern in a requested order.
	 */
	default RecordIterator statements(StatementOrder order, long subj, long pred, long obj, long context)
			throws IOException {
		throw new UnsupportedOperationException("Ordered native statement scans are not supported");
	}

	default RecordIterator statements(StatementOrder order, long subj, long pred, long obj, long context,
			AdjacencyAccessObserver observer) throws IOException {
		return statements(order, subj, pred, obj, context);
	}

	default RecordIterator lmdbStatements(StatementOrder order, long subj, long pred, long obj, long context,
			AdjacencyAccessObserver observer) throws IOException {
		return statements(order, subj, pred, obj, context, observer);
	}

	/**
	 * The name of the statement index chosen for this scan. The empty string means unknown.
	 */
	default String indexName(long subj, long pred, long obj, long context) {
		return "";
	}

	default String indexName(StatementOrder order, long subj, long pred, long obj, long context) {
		return indexName(subj, pred, obj, context);
	}

	/**
	 * Inputs for the physical index-binding policy, or {@code null} when unavailable.
	 */
	default IndexAccessProfile indexAccessProfile() {
		return null;
	}

	/**
	 * Profile of a whole-index sweep on the pinned snapshot, or {@code null} when unavailable.
	 */
	default IndexAccessProfile pinnedLmdbSweepProfile() {
		return null;
	}

	/**
	 * A defensively copied physical access profile. Prefix masks hold one row of 16 binding-mask entries for the null
	 * order, followed by one row per {@link StatementOrder}.
	 */
	@Experimental
	record IndexAccessProfile(
			long entries,
			int sources,
			int[][] prefixes,
			boolean adjacencyPossible,
			long adjacencyPredicateWork,
			long outgoingAdjacencyWork,
			long incomingAdjacencyWork) {
		/**
		 * Reading prefixes.length makes a null prefixes array fail with NullPointerException.
		 * adjacencyPredicateWork accepts values down to -2; the other two work fields accept
		 * values down to -1.
		 */
		public IndexAccessProfile {
			if (entries < 0 || sources < 1 || adjacencyPredicateWork < -2
					|| outgoingAdjacencyWork < -1 || incomingAdjacencyWork < -1
					|| prefixes.length != StatementOrder.values().length + 1) {
				throw new IllegalArgumentException("Invalid physical index access profile");
			}
			// Rows are copied before their lengths are checked. A caller who later changes its own
			// arrays can neither bypass the check nor alter the profile.
			prefixes = Arrays.stream(prefixes).map(int[]::clone).toArray(int[][]::new);
			for (int[] row : prefixes) {
				if (row.length != 16) {
					throw new IllegalArgumentException("Invalid physical index binding masks");
				}
			}
		}

		@Override
		public int[][] prefixes() {
			// Each call returns a fresh deep copy; prefixMask below reads the internal rows
			// directly.
			return Arrays.stream(prefixes).map(int[]::clone).toArray(int[][]::new);
		}

		public int prefixMask(StatementOrder order, int bindingMask) {
			// A null order uses row 0, and an order with ordinal k uses row k + 1. bindingMask
			// must be 0 to 15, or the array access throws.
			return prefixes[order == null ? 0 : order.ordinal() + 1][bindingMask];
		}
	}

	/**
	 * Choose a prefix-run plan for a bound pattern and the given prefix fields, or {@code null} when unsupported.
	 */
	default LmdbPrefixRunPlan prefixRunPlan(int[] requiredFields, long subj, long pred, long obj,
			long context) {
		return null;
	}

	/**
	 * Open a prefix-run cursor for a plan, or {@code null} when unsupported.
	 */
	default LmdbPrefixRunCursor prefixRuns(LmdbPrefixRunPlan plan, long subj, long pred, long obj,
			long context, boolean includeQuadCounts) throws IOException {
		return null;
	}

	default LmdbPrefixRunCursor prefixRuns(LmdbPrefixRunPlan plan, long subj, long pred, long obj,
			long context, boolean includeQuadCounts, AdjacencyAccessObserver observer) throws IOException {
		return prefixRuns(plan, subj, pred, obj, context, includeQuadCounts);
	}

	/**
	 * Split values for partitioning a prefix-run plan, or {@code null} when unsupported.
	 */
	default long[][] prefixRunSplitValues(LmdbPrefixRunPlan plan, long subj, long pred,
			long obj, long context, int maximumPartitions, int requiredPrefixLength) throws IOException {
		return null;
	}

	/**
	 * Open a probe over this source. Each {@code open} closes the previously opened iterator.
	 */
	/**
	 * Number of distinct predicates. Default: unknown.
	 */
	default OptionalLong predicateDomainCardinality() {
		return OptionalLong.empty();
	}

	/**
	 * Mean degree per node. Default: unknown.
	 */
	default OptionalDouble meanNodeDegree(final boolean bySubject) {
		return OptionalDouble.empty();
	}

	/**
	 * Mean number of predicates per node. Default: unknown.
	 */
	default OptionalDouble meanNodePredicates(final boolean bySubject) {
		return OptionalDouble.empty();
	}

	default NativeProbe newProbe() {
		return new NativeProbe() {
			private RecordIterator current;

			@Override
			public RecordIterator open(long subj, long pred, long obj, long context) throws IOException {
				// Only one iterator is live per probe. An iterator returned by open must not be
				// used after the next open or close.
				if (current != null) {
					current.close();
				}
				current = statements(subj, pred, obj, context);
				return current;
			}

			@Override
			public void close() {
				if (current != null) {
					current.close();
					current = null;
				}
			}
		};
	}

	/**
	 * Number of statements matching the bound pattern.
	 */
	long count(long subj, long pred, long obj, long context) throws IOException;

	/**
	 * Whether a statement matching the bound pattern exists.
	 */
	boolean has(long subj, long pred, long obj, long context) throws IOException;

	default boolean has(long subj, long pred, long obj, long context, AdjacencyAccessObserver observer)
			throws IOException {
		return has(subj, pred, obj, context);
	}

	/**
	 * Estimated cardinality of the bound pattern for planning.
	 */
	double estimate(long subj, long pred, long obj, long context);

	/**
	 * Mean fan-out of a predicate by subject (or object). Empty where the source has no such statistic.
	 */
	default OptionalDouble meanFanOut(long predicate, boolean bySubject) {
		return OptionalDouble.empty();
	}

	/**
	 * Distinct subjects (or objects) of a predicate.
	 */
	default OptionalDouble distinctFanOutKeys(long predicate, boolean bySubject) {
		return OptionalDouble.empty();
	}

	/**
	 * Fraction of candidate keys expected to have a match under the predicate, from the exact key-domain size or the
	 * distinct fan-out keys.
	 */
	default OptionalDouble matchProbability(long predicate, boolean bySubject, double producerRows) {
		// Written as !(producerRows > 0) so that NaN is rejected along with zero and negative
		// values.
		if (!(producerRows > 0d) || !Double.isFinite(producerRows)) {
			return OptionalDouble.empty();
		}
		OptionalLong domain = adjacencyKeyDomainCardinality(predicate, bySubject);
		// The exact key domain wins over the distinct-key statistic. NaN stands for neither being
		// available and is rejected below.
		double supportedKeys = domain.isPresent() ? domain.getAsLong()
				: distinctFanOutKeys(predicate, bySubject).orElse(Double.NaN);
		if (!Double.isFinite(supportedKeys) || supportedKeys < 0d) {
			return OptionalDouble.empty();
		}
		// The result is capped at 1. For example, 300 supported keys over 1000 producer rows gives
		// 0.3, while 5000 over 1000 gives 1.
		return OptionalDouble.of(Math.min(1d, supportedKeys / producerRows));
	}

	default OptionalLong adjacencyKeyDomainCardinality(long predicate, boolean bySubject) {
		return OptionalLong.empty();
	}

	/**
	 * Exact degree of one subject (or object) under one predicate.
	 */
	default OptionalLong exactDegree(long predicate, long key, boolean bySubject) {
		return OptionalLong.empty();
	}

	/**
	 * Exact number of statements with one predicate.
	 */
	default OptionalLong exactPredicateCount(long predicate) {
		return OptionalLong.empty();
	}

	/**
	 * Prepare an exact predicate count, or {@code null} when unsupported.
	 */
	default PreparedPredicateCount prepareExactPredicateCount(long predicate) {
		return null;
	}

	interface PreparedPredicateCount {
		/**
		 * Estimated work of executing this count.
		 */
		double workUnits();

		default double workUnitsLow() {
			return workUnits();
		}

		default double workUnitsHigh() {
			return workUnits();
		}

		/**
		 * Metadata lookups of this count, if known.
		 */
		default OptionalLong metadataLookups() {
			return OptionalLong.empty();
		}

		/**
		 * Execute the prepared count.
		 */
		OptionalLong execute() throws IOException;
	}

	/**
	 * An integer value interval of one index field sequence.
	 */
	@Experimental
	record OrderedIntegerDomain(String indexFieldSeq, long minValue, long maxValue) {
		public OrderedIntegerDomain {
			Objects.requireNonNull(indexFieldSeq, "indexFieldSeq");
			if (minValue > maxValue) {
				throw new IllegalArgumentException("ordered-integer domain minimum exceeds maximum");
			}
		}
	}

	/**
	 * Integer domain of the varying field for the bound pattern, or {@code null} when unknown.
	 */
	default OrderedIntegerDomain orderedIntegerDomain(long subj, long pred, long obj, long context,
			int varyingField) {
		return null;
	}

	/**
	 * Whether this source holds any statements.
	 */
	boolean hasStatementsInSource();

	/**
	 * A source for use by one parallel worker.
	 */
	@Experimental
	interface ParallelSource extends NativeLmdbQuerySource, Closeable {
		long UNKNOWN_SNAPSHOT_ID = Long.MIN_VALUE;

		/**
		 * The snapshot pinned by this view, or {@link #UNKNOWN_SNAPSHOT_ID} when unknown.
		 */
		default long snapshotId() {
			return UNKNOWN_SNAPSHOT_ID;
		}

		@Override
		void close();
	}

	/**
	 * Open parallel sources, or {@code null} when unsupported.
	 */
	default ParallelSource[] openParallelSources(int maximumSources) throws IOException {
		return null;
	}

	/**
	 * Split a root scan into partitions to be scanned with
	 * {@link #statements(long, long, long, long, LmdbRootScanPartition)}, or {@code null} when unsupported.
	 */
	default LmdbRootScanPartition[] planRootScanPartitions(long subj, long pred, long obj, long context,
			int targetPartitions) throws IOException {
		return null;
	}

	default RecordIterator statements(long subj, long pred, long obj, long context, LmdbRootScanPartition partition)
			throws IOException {
		throw new UnsupportedOperationException("Range-partitioned scans are not supported by this source");
	}

	/**
	 * A probe over a source. {@code open} may close the iterator it returned before.
	 */
	@Experimental
	interface NativeProbe extends Closeable {
		RecordIterator open(long subj, long pred, long obj, long context) throws IOException;

		default RecordIterator open(long subj, long pred, long obj, long context,
				AdjacencyAccessObserver observer) throws IOException {
			return open(subj, pred, obj, context);
		}

		/**
		 * Whether adjacency views of this probe come from a cache.
		 */
		default boolean adjacencyCacheBacked() {
			return false;
		}

		/**
		 * Id domain of the cache keys of this probe, or {@code null}.
		 */
		default LmdbNativeIdDomain adjacencyCacheKeyDomain() throws IOException {
			return null;
		}

		/**
		 * Complete adjacency for one predicate and direction, or {@code null} when unavailable.
		 */
		default NativeAdjacency adjacency(long predicate, boolean bySubject) throws IOException {
			return null;
		}

		/**
		 * Label synopsis for one predicate and direction, or {@code null} when unavailable.
		 */
		default LabelSynopsis labelSynopsis(long predicate, boolean bySubject) throws IOException {
			return null;
		}

		/**
		 * Node-domain synopsis, or {@code null} when unavailable.
		 */
		default NodeDomainSynopsis nodeDomainSynopsis(boolean bySubject) throws IOException {
			return null;
		}

		/**
		 * Node-domain membership, or {@code null} when unavailable.
		 */
		default NodeDomainPresence nodeDomainPresence(boolean bySubject) throws IOException {
			return null;
		}

		/**
		 * Intersection of two node domains, or {@code null} when neither pairing of synopsis and presence is
		 * available.
		 */
		default NodeDomainIntersection nodeDomainIntersection(boolean leftBySubject,
				boolean rightBySubject) throws IOException {
			NodeDomainSynopsis left = nodeDomainSynopsis(leftBySubject);
			// When both sides use the same direction, the synopsis is intersected with itself.
			if (leftBySubject == rightBySubject) {
				return left == null ? null : left.intersection(left);
			}
			NodeDomainPresence right = nodeDomainPresence(rightBySubject);
			// The left synopsis with the right presence is tried first, then the opposite pairing;
			// either one is enough to answer.
			if (left != null && right != null) {
				return left.intersection(right);
			}
			NodeDomainSynopsis reversedLeft = nodeDomainSynopsis(rightBySubject);
			NodeDomainPresence reversedRight = nodeDomainPresence(leftBySubject);
			return reversedLeft != null && reversedRight != null
					? reversedLeft.intersection(reversedRight) : null;
		}

		/**
		 * Datatype summary of a node domain, or {@code null} when unavailable.
		 */
		default DatatypeSummary nodeDomainDatatypeSummary(boolean bySubject,
				DatatypeSummaryBuildObserver buildObserver) throws IOException {
			return null;
		}

		/**
		 * Predicates per node, or {@code null} when unavailable.
		 */
		default NodePredicates nodePredicates(boolean bySubject) throws IOException {
			return null;
		}

		/**
		 * Adjacency addressed by node and predicate, or {@code null} when unavailable.
		 */
		default DynamicAdjacency dynamicAdjacency(boolean bySubject) throws IOException {
			return null;
		}

		/**
		 * Adjacency over all predicates, or {@code null} when unavailable.
		 */
		default WildcardAdjacency wildcardAdjacency(boolean bySubject) throws IOException {
			return null;
		}

		/**
		 * Borrow adjacency and report the access to the observer.
		 */
		default NativeAdjacency adjacency(long predicate, boolean bySubject,
				AdjacencyAccessObserver observer) throws IOException {
			NativeAdjacency adjacency = adjacency(predicate, bySubject);
			if (observer != null) {
				// Unbound fields are reported as -1. The requested order is S for subject keys and
				// O for object keys.
				observer.access(adjacency != null,
						adjacency != null ? "COMPLETE_ADJACENCY_VIEW"
								: "ADJACENCY_VIEW_UNAVAILABLE[probeReturnedNull]",
						bySubject ? StatementOrder.S : StatementOrder.O, -1L, predicate, -1L, -1L);
			}
			return adjacency;
		}

		@Override
		void close();
	}

	/**
	 * Labels of an adjacency key domain.
	 */
	@Experimental
	interface LabelSynopsis {
		/**
		 * Bind the labels of one key to the target slice.
		 */
		boolean borrowLabels(long predicate, NativeAdjacency.NeighborSlice target);
	}

	/**
	 * Membership in a node domain.
	 */
	@Experimental
	interface NodeDomainPresence {
		long cardinality();

		boolean contains(long nodeId);

		/**
		 * Size of the intersection with another domain, or a negative value when unknown.
		 */
		default long intersectionCardinality(NodeDomainPresence other) {
			return -1L;
		}
	}

	/**
	 * A node domain that can enumerate its roots.
	 */
	@Experimental
	interface NodeDomainSynopsis extends NodeDomainPresence {
		@Override
		long cardinality();

		@Override
		boolean contains(long nodeId);

		RootCursor cursor();

		/**
		 * Intersection with another domain, or {@code null} when unsupported.
		 */
		default NodeDomainIntersection
				intersection(NodeDomainPresence other) {
			return null;
		}

		@Experimental
		interface RootCursor {
			boolean next();

			long rootId();

			long quadMultiplicity();
		}
	}

	/**
	 * A partitioned intersection of two node domains.
	 */
	@Experimental
	interface NodeDomainIntersection {
		long estimatedWork();

		boolean contains(long nodeId);

		int partitionCount();

		long countPartition(int partition);

		Cursor cursor(int partition);

		@Experimental
		interface Cursor {
			boolean next();

			long nodeId();
		}
	}

	/**
	 * Progress callback for a datatype-summary build.
	 */
	@Experimental
	interface DatatypeSummaryBuildObserver {
		void literalHeaderBatch(boolean aboutRootHandles);
	}

	/**
	 * Datatype groups of a node domain.
	 */
	@Experimental
	interface DatatypeSummary {
		GroupCursor cursor();

		@Experimental
		interface GroupCursor {
			boolean next();

			long representativeId();

			long datatypeId();

			boolean referenced();

			long quadMultiplicity();
		}
	}

	/**
	 * Neighbor and context runs addressed by run handle.
	 */
	@Experimental
	interface RunView {
		/**
		 * End of a span of run offsets and, if known, the context shared by all of them.
		 */
		final class ContextSpan {
			private long end;
			/**
			 * A fresh span has end 0 and no common context, so commonContext() throws until set is
			 * called with a non-negative context.
			 */
			private long context = UNKNOWN_ID;

			public void set(long end, long context) {
				this.end = end;
				this.context = context;
			}

			public long end() {
				return end;
			}

			public boolean hasCommonContext() {
				// Any non-negative id counts as a common context. UNKNOWN_ID (-1) marks its
				// absence, which is also the initial state.
				return context >= 0L;
			}

			/**
			 * @throws IllegalStateException if the span has no common context
			 */
			public long commonContext() {
				if (!hasCommonContext()) {
					throw new IllegalStateException("span has no common context proof");
				}
				return context;
			}

			public static boolean acceptsContext(long context, long requiredContext, long[] allowedContexts,
					boolean excludeDefault) {
				// Precedence groups this as (excludeDefault and context 0) or (a required context
				// is set and differs). A negative requiredContext means no context is required.
				if (excludeDefault && context == 0L
						|| requiredContext >= 0L && context != requiredContext) {
					return false;
				}
				// A null allow-list accepts every context that passed the checks above; an empty
				// array accepts none.
				if (allowedContexts == null) {
					return true;
				}
				for (long accepted : allowedContexts) {
					if (context == accepted) {
						return true;
					}
				}
				return false;
			}

			/**
			 * Copy neighbors of one context span, skipping a span whose common context is not accepted.
			 *
			 * @return the number of copied neighbors; zero with an updated span for a rejected common context
			 */
			public int copyAccepted(RunView view, long runHandle, long runOffset, long runEnd, int maxLength,
					long[] neighborTarget, int neighborOffset, long[] contextTarget, int contextOffset,
					long requiredContext, long[] allowedContexts, boolean excludeDefault) {
				if (runOffset < 0L || runEnd < runOffset || maxLength < 0) {
					throw new IllegalArgumentException("invalid context window");
				}
				// With no context filter at all, the span machinery is bypassed. Rows are copied
				// directly, and the span is recorded as ending after the copied rows with no
				// common context.
				if (requiredContext < 0L && allowedContexts == null && !excludeDefault) {
					int copied = view.copyNeighbors(runHandle, runOffset,
							(int) Math.min(maxLength, runEnd - runOffset), neighborTarget, neighborOffset);
					if (contextTarget != null
							&& view.copyContexts(runHandle, runOffset, copied, contextTarget,
							contextOffset) != copied) {
						throw new IllegalStateException("native adjacency returned a short context copy");
					}
					set(runOffset + copied, UNKNOWN_ID);
					return copied;
				}
				view.contextSpan(runHandle, runOffset, this);
				// The span end is clamped to the caller's window; a span that reaches past runEnd
				// is consumed only up to runEnd.
				long spanEnd = Math.min(runEnd, end);
				// An empty window (runOffset == runEnd) may make no progress. Any other window
				// must advance, or the caller's loop would never end.
				if (runOffset < runEnd && spanEnd <= runOffset) {
					// a span that does not advance would loop forever
					throw new IllegalStateException("context span made no progress");
				}
				long commonContext = hasCommonContext() ? commonContext() : UNKNOWN_ID;
				// A rejected common context skips the whole span at once. Nothing is copied, zero
				// is returned, and end() moves to the clamped span end so the caller resumes
				// there. For runOffset 10, a span ending at 25 and runEnd 40, the result is 0 with
				// end() at 25.
				if (commonContext >= 0L
						&& !acceptsContext(commonContext, requiredContext, allowedContexts, excludeDefault)) {
					set(spanEnd, commonContext);
					return 0;
				}
				// Spans without a common context reach this point unfiltered. Their rows are
				// copied with per-row contexts, and this method applies no acceptsContext check to
				// them.
				int copied = (int) Math.min(maxLength, spanEnd - runOffset);
				copied = view.copyContextSpan(runHandle, runOffset, copied, neighborTarget, neighborOffset,
						commonContext >= 0L ? null : contextTarget, contextOffset);
				// A short copy would leave the caller's neighbor and context columns partly stale,
				// so any count other than the requested one is rejected.
				if (copied != Math.min(maxLength, spanEnd - runOffset)) {
					throw new IllegalStateException("native adjacency returned a short context-span copy");
				}
				if (commonContext >= 0L && contextTarget != null) {
					Arrays.fill(contextTarget, contextOffset, contextOffset + copied, commonContext);
				}
				set(runOffset + copied, commonContext);
				return copied;
			}

			public int copyAccepted(NativeAdjacency.KeyRunCursor view, long runOffset, long runEnd, int maxLength,
					long[] neighborTarget, int neighborOffset, long[] contextTarget, int contextOffset,
					long requiredContext, long[] allowedContexts, boolean excludeDefault) {
				if (runOffset < 0L || runEnd < runOffset || maxLength < 0) {
					throw new IllegalArgumentException("invalid context window");
				}
				if (requiredContext < 0L && allowedContexts == null && !excludeDefault) {
					int copied = view.copyNeighbors(runOffset, (int) Math.min(maxLength, runEnd - runOffset),
							neighborTarget, neighborOffset);
					if (contextTarget != null
							&& view.copyContexts(runOffset, copied, contextTarget, contextOffset) != copied) {
						throw new IllegalStateException("native adjacency returned a short context copy");
					}
					set(runOffset + copied, UNKNOWN_ID);
					return copied;
				}
				// Cursors that cannot describe spans return false. The rest of the window is then
				// handled as one span with no common context, which leads to the unfiltered
				// per-row copy below.
				boolean proven = view.contextSpan(runOffset, this);
				if (!proven) {
					set(runEnd, UNKNOWN_ID);
				}
				long spanEnd = Math.min(runEnd, end);
				if (runOffset < runEnd && spanEnd <= runOffset) {
					throw new IllegalStateException("context span made no progress");
				}
				long commonContext = hasCommonContext() ? commonContext() : UNKNOWN_ID;
				if (commonContext >= 0L
						&& !acceptsContext(commonContext, requiredContext, allowedContexts, excludeDefault)) {
					set(spanEnd, commonContext);
					return 0;
				}
				int copied = (int) Math.min(maxLength, spanEnd - runOffset);
				copied = view.copyContextSpan(runOffset, copied, neighborTarget, neighborOffset,
						commonContext >= 0L ? null : contextTarget, contextOffset);
				if (copied != Math.min(maxLength, spanEnd - runOffset)) {
					throw new IllegalStateException("native adjacency returned a short context-span copy");
				}
				if (commonContext >= 0L && contextTarget != null) {
					Arrays.fill(contextTarget, contextOffset, contextOffset + copied, commonContext);
				}
				set(runOffset + copied, commonContext);
				return copied;
			}
		}

		/**
		 * Describe the context span starting at one run offset.
		 */
		default void contextSpan(long runHandle, long runOffset, ContextSpan target) {
			// The offset may equal size, which gives an empty span ending at size.
			long size = size(runHandle);
			if (runOffset < 0L || runOffset > size) {
				throw new IllegalArgumentException("context span offset out of range: " + runOffset);
			}
			// without span knowledge the rest of the run is one span with no common context
			target.set(size, UNKNOWN_ID);
		}

		/**
		 * Read the neighbor at an offset inside a span returned by {@link #contextSpan(long, long, ContextSpan)}.
		 */
		default long neighborInContextSpan(long runHandle, long runOffset) {
			return neighborAt(runHandle, runOffset);
		}

		/**
		 * Read the context at an offset inside a span returned by {@link #contextSpan(long, long, ContextSpan)}.
		 */
		default long contextInContextSpan(long runHandle, long runOffset) {
			return contextAt(runHandle, runOffset);
		}

		/**
		 * Copy neighbors and contexts of a span. Without a neighbor target only contexts are copied; without a
		 * context target only neighbors are copied.
		 */
		default int copyContextSpan(long runHandle, long runOffset, int maxLength,
				long[] neighborTarget, int neighborOffset, long[] contextTarget, int contextOffset) {
			// Without a neighbor target only contexts are copied, and their count is returned.
			if (neighborTarget == null) {
				return copyContexts(runHandle, runOffset, maxLength, contextTarget, contextOffset);
			}
			int copied = copyNeighbors(runHandle, runOffset, maxLength, neighborTarget, neighborOffset);
			if (contextTarget != null
					&& copyContexts(runHandle, runOffset, copied, contextTarget, contextOffset) != copied) {
				throw new IllegalStateException("native adjacency returned a short context copy");
			}
			return copied;
		}

		long size(long runHandle);

		long neighborAt(long runHandle, long runOffset);

		long contextAt(long runHandle, long runOffset);

		/**
		 * Copy {@code min(maxLength, size - runOffset)} neighbor ids.
		 */
		default int copyNeighbors(long runHandle, long runOffset, int maxLength, long[] target, int targetOffset) {
			// The cast is lossless because the minimum is at most maxLength.
			int copied = (int) Math.min(maxLength, size(runHandle) - runOffset);
			for (int i = 0; i < copied; i++) {
				target[targetOffset + i] = neighborAt(runHandle, runOffset + i);
			}
			return copied;
		}

		/**
		 * Copy {@code min(maxLength, size - runOffset)} context ids parallel to
		 * {@link #copyNeighbors(long, long, int, long[], int)}.
		 */
		default int copyContexts(long runHandle, long runOffset, int maxLength, long[] target, int targetOffset) {
			int copied = (int) Math.min(maxLength, size(runHandle) - runOffset);
			for (int i = 0; i < copied; i++) {
				target[targetOffset + i] = contextAt(runHandle, runOffset + i);
			}
			return copied;
		}

		/**
		 * Return the first offset at or after {@code fromOffset} whose {@code (neighbor, context)} pair is not less
		 * than the supplied one, or {@code -1} when unsupported.
		 */
		default long lowerBound(long runHandle, long fromOffset, long neighbor, long context) {
			return -1L;
		}

		/**
		 * Whether runs are ordered by neighbor id.
		 */
		default boolean runsNeighborOrdered() {
			return false;
		}
	}

	/**
	 * Adjacency addressed by node and predicate.
	 */
	@Experimental
	interface DynamicAdjacency extends RunView {
		/**
		 * The node has no run.
		 */
		long NOT_FOUND = -1L;

		/**
		 * The view does not cover the node.
		 */
		long NOT_COVERED = -2L;

		/**
		 * Resolve {@code (node, predicate)} to a run handle, {@link #NOT_FOUND}, or {@link #NOT_COVERED}.
		 */
		long runFor(long node, long predicate);
	}

	/**
	 * Predicates per node, each with its run.
	 */
	@Experimental
	interface NodePredicates extends RunView {
		/**
		 * The node has no row.
		 */
		long NOT_FOUND = -1L;

		/**
		 * The view does not cover the node.
		 */
		long NOT_COVERED = -2L;

		/**
		 * Number of nodes, or a negative value when unknown.
		 */
		default long nodeCount() {
			return -1L;
		}

		/**
		 * Resolve a node to a row handle, {@link #NOT_FOUND}, or {@link #NOT_COVERED}.
		 */
		long find(long node);

		/**
		 * Number of predicates in a row.
		 */
		long rowSize(long rowHandle);

		/**
		 * Copy predicates and run handles of a row from an offset and return the number copied.
		 */
		int copyRow(long node, long rowHandle, long offset, int maximum, long[] predicates, int predicateOffset,
				long[] runs, int runOffset);

		/**
		 * A cursor over the predicates of one row.
		 */
		@Experimental
		interface PredicateRowCursor extends AutoCloseable {
			boolean advance();

			long predicate();

			long runHandle();

			/**
			 * Number of predicates visited so far.
			 */
			long work();

			@Override
			default void close() {
			}
		}

		/**
		 * Open a cursor over the predicates of a node, or {@code null} when the view does not cover the node.
		 */
		default PredicateRowCursor openRow(long node) {
			long rowHandle = find(node);
			// A node the view does not cover gives null rather than an empty cursor.
			if (rowHandle == NOT_COVERED) {
				return null;
			}
			return new PredicateRowCursor() {
				private static final int CHUNK = 256;

				private final long[] predicates = new long[CHUNK];
				private final long[] runs = new long[CHUNK];
				private long offset;
				private long work;
				private int index;
				private int count;
				private long predicate;
				private long run;

				@Override
				public boolean advance() {
					// A NOT_FOUND row yields an empty cursor, while NOT_COVERED returned null
					// above, so callers can tell an absent row from an uncovered node.
					if (rowHandle == NOT_FOUND) {
						return false;
					}
					// Rows are fetched in chunks of up to 256 entries, and the next chunk is
					// copied only when the previous one is used up.
					if (index == count) {
						count = copyRow(node, rowHandle, offset, CHUNK, predicates, 0, runs, 0);
						index = 0;
						if (count == 0) {
							return false;
						}
						// The count is checked after the zero test so that an empty copy ends
						// iteration normally. A negative or oversized count would index outside
						// the chunk arrays.
						if (count < 0 || count > CHUNK) {
							throw new IllegalStateException("invalid node-predicate row copy count: " + count);
						}
						// addExact makes a row offset that overflows long fail instead of
						// wrapping.
						offset = Math.addExact(offset, count);
					}
					predicate = predicates[index];
					run = runs[index++];
					// work saturates at Long.MAX_VALUE rather than wrapping negative.
					if (work != Long.MAX_VALUE) {
						work++;
					}
					return true;
				}

				@Override
				public long predicate() {
					return predicate;
				}

				@Override
				public long runHandle() {
					return run;
				}

				@Override
				public long work() {
					return work;
				}
			};
		}

		/**
		 * Mean number of predicates per node, or NaN when unknown.
		 */
		default double meanPredicateDegree() {
			return Double.NaN;
		}
	}

	/**
	 * Adjacency over all predicates; one predicate is bound at a time.
	 */
	@Experimental
	interface WildcardAdjacency extends RunView, AutoCloseable {
		int predicateCount();

		long predicateAt(int predicateOrdinal);

		/**
		 * Locate a predicate by unsigned id with a binary search, or return {@code -1}.
		 */
		default int predicateOrdinal(long predicate) {
			int low = 0;
			int high = predicateCount() - 1;
			while (low <= high) {
				// The midpoint is written as low plus half the gap so it cannot overflow int. The
				// search assumes predicateAt ascends in unsigned order, so ids with the top bit
				// set sort after all others.
				int probe = low + ((high - low) >>> 1);
				int comparison = Long.compareUnsigned(predicateAt(probe), predicate);
				if (comparison < 0) {
					low = probe + 1;
				} else if (comparison > 0) {
					high = probe - 1;
				} else {
					return probe;
				}
			}
			return -1;
		}

		void bind(int predicateOrdinal);

		int boundPredicateOrdinal();

		long keyCount();

		long maximumKey();

		long keyAt(long keyOrdinal);

		int findBatch(long[] keys, int keyOffset, int keyCount, long[] runHandles, int handleOffset);

		/**
		 * Look up keys and return the first lane with a positive run handle, or {@code -1} when there is none.
		 */
		default int anyBatch(long[] keys, int keyOffset, int keyCount, long[] runHandles, int handleOffset) {
			// The match count from findBatch is not used; the lanes are scanned instead. Only
			// handles above 0 qualify, so NOT_FOUND, NOT_COVERED and 0 are skipped.
			findBatch(keys, keyOffset, keyCount, runHandles, handleOffset);
			for (int i = 0; i < keyCount; i++) {
				if (runHandles[handleOffset + i] > 0L) {
					return i;
				}
			}
			return -1;
		}

		NativeAdjacency.KeyRunCursor openKeyRunCursor();

		default long quadCount() {
			return -1L;
		}

		default NativeAdjacency.KeyRunCursor openKeyRunCursor(long fromOrdinal, long toOrdinal) {
			long count = keyCount();
			// A negative keyCount means the view cannot enumerate keys, so every window is
			// rejected rather than opened.
			if (fromOrdinal < 0L || toOrdinal < fromOrdinal || count < 0L || toOrdinal > count) {
				throw new IllegalArgumentException(
						"invalid wildcard key-run window: [" + fromOrdinal + ", " + toOrdinal + ") of " + count);
			}
			NativeAdjacency.KeyRunCursor delegate = openKeyRunCursor();
			if (delegate == null) {
				return null;
			}
			return NativeAdjacency.boundedKeyRunCursor(delegate, fromOrdinal, toOrdinal);
		}

		/**
		 * Page cursor over the bound predicate, or {@code null} when unsupported.
		 */
		default NativeAdjacency.AdjacencyPageCursor openPageCursor() {
			return null;
		}

		/**
		 * Number of pages of the bound predicate, or a negative value when unsupported.
		 */
		default long pageCount() {
			return -1L;
		}

		/**
		 * Page cursor over a page range, or {@code null} when unsupported.
		 */
		default NativeAdjacency.AdjacencyPageCursor openPageCursor(long fromPage, long toPage) {
			return null;
		}

		@Override
		void close();
	}

	/**
	 * Adjacency for one predicate and direction; a handle is valid only until this object closes.
	 */
	@Experimental
	interface NativeAdjacency extends RunView, AutoCloseable {
		/**
		 * The view does not contain the key.
		 */
		long NOT_FOUND = -1L;

		/**
		 * The view does not cover the key.
		 */
		long NOT_COVERED = -2L;

		/**
		 * A fixed-capacity batch of per-predicate counts.
		 */
		@Experimental
		final class PlaneBatch {
			private final long[] predicates;
			private final long[] quadCounts;
			private final long[] socRootCounts;
			private final long[] oscRootCounts;
			private int size;

			public PlaneBatch(int capacity) {
				// Capacity must be positive so that every column can hold at least one entry.
				if (capacity <= 0) {
					throw new IllegalArgumentException("plane batch capacity must be positive");
				}
				predicates = new long[capacity];
				quadCounts = new long[capacity];
				socRootCounts = new long[capacity];
				oscRootCounts = new long[capacity];
			}

			public int capacity() {
				return predicates.length;
			}

			public int size() {
				return size;
			}

			public long[] predicates() {
				return predicates;
			}

			public long[] quadCounts() {
				return quadCounts;
			}

			public long[] socRootCounts() {
				return socRootCounts;
			}

			public long[] oscRootCounts() {
				return oscRootCounts;
			}

			public void clear() {
				size = 0;
			}

			public void append(long predicate, long quadCount, long socRootCount, long oscRootCount) {
				// A full batch throws instead of overwriting; callers clear it between fills.
				if (size == capacity()) {
					throw new IllegalStateException("plane batch is full");
				}
				predicates[size] = predicate;
				quadCounts[size] = quadCount;
				socRootCounts[size] = socRootCount;
				oscRootCounts[size] = oscRootCount;
				size++;
			}
		}

		/**
		 * A columnar batch of roots with their runs.
		 */
		@Experimental
		final class RootBatch {
			/**
			 * A distinct neighbor count is available from {@link #distinctNeighborCounts()}.
			 */
			public static final int DISTINCT_NEIGHBOR_COUNT_AVAILABLE = 1;
			/**
			 * Every row of the run has the same context.
			 */
			public static final int UNIFORM_CONTEXT = 1 << 1;
			/**
			 * The batch contains no roots.
			 */
			public static final int EMPTY_ID_TYPE = Integer.MAX_VALUE;
			/**
			 * The batch contains several id types.
			 */
			public static final int MIXED_ID_TYPES = Integer.MIN_VALUE;
			/**
			 * The batch contains no roots.
			 */
			public static final int EMPTY_TERM_KIND = Integer.MAX_VALUE;
			/**
			 * The batch contains several {@link ValueIds} term kinds.
			 */
			public static final int MIXED_TERM_KINDS = Integer.MIN_VALUE;
			/**
			 * No root with a core datatype tag was appended.
			 */
			public static final int EMPTY_CORE_DATATYPE_TAG = Integer.MAX_VALUE;

			private final long[] rootIds;
			private final int[] predicateOrdinals;
			private final long[] runHandles;
			private final long[] quadMultiplicities;
			private final long[] distinctNeighborCounts;
			private final int[] flags;
			private int size;
			private int uniformRootIdType = EMPTY_ID_TYPE;
			private int uniformRootTermKind = EMPTY_TERM_KIND;
			private int uniformRootCoreDatatypeTag = EMPTY_CORE_DATATYPE_TAG;

			public RootBatch(int capacity) {
				if (capacity <= 0) {
					throw new IllegalArgumentException("root batch capacity must be positive");
				}
				rootIds = new long[capacity];
				predicateOrdinals = new int[capacity];
				runHandles = new long[capacity];
				quadMultiplicities = new long[capacity];
				distinctNeighborCounts = new long[capacity];
				flags = new int[capacity];
			}

			public int capacity() {
				return rootIds.length;
			}

			public int size() {
				return size;
			}

			public long[] rootIds() {
				return rootIds;
			}

			public int[] predicateOrdinals() {
				return predicateOrdinals;
			}

			public long[] runHandles() {
				return runHandles;
			}

			public long[] quadMultiplicities() {
				return quadMultiplicities;
			}

			public long[] distinctNeighborCounts() {
				return distinctNeighborCounts;
			}

			public int[] flags() {
				return flags;
			}

			/**
			 * The sole {@link ValueIds} id type of {@link #rootIds()}, or {@link #EMPTY_ID_TYPE} or
			 * {@link #MIXED_ID_TYPES}.
			 */
			public int uniformRootIdType() {
				return uniformRootIdType;
			}

			/**
			 * The sole {@link ValueIds} term kind of {@link #rootIds()}, or {@link #EMPTY_TERM_KIND} or
			 * {@link #MIXED_TERM_KINDS}.
			 */
			public int uniformRootTermKind() {
				return uniformRootTermKind;
			}

			/**
			 * The sole core datatype tag of the roots, {@link #EMPTY_CORE_DATATYPE_TAG} when none was seen, or
			 * {@code 0} when the tags differ.
			 */
			public int uniformRootCoreDatatypeTag() {
				return uniformRootCoreDatatypeTag;
			}

			public void clear() {
				size = 0;
				// Only size and the trait sentinels are reset; the column arrays keep stale values
				// beyond size.
				uniformRootIdType = EMPTY_ID_TYPE;
				uniformRootTermKind = EMPTY_TERM_KIND;
				uniformRootCoreDatatypeTag = EMPTY_CORE_DATATYPE_TAG;
			}

			/**
			 * @throws IllegalStateException if the batch is full
			 */
			public void append(long rootId, int predicateOrdinal, long runHandle, long quadMultiplicity,
					long distinctNeighborCount, int flags) {
				if (size == capacity()) {
					throw new IllegalStateException("root batch is full");
				}
				int rootIdType = ValueIds.getIdType(rootId);
				int rootTermKind = ValueIds.termKind(rootId);
				// The first root fixes the uniform id type and term kind; later roots can only
				// replace them with the MIXED sentinels.
				if (size == 0) {
					uniformRootIdType = rootIdType;
					uniformRootTermKind = rootTermKind;
				} else if (uniformRootIdType != rootIdType) {
					uniformRootIdType = MIXED_ID_TYPES;
				}
				if (size != 0 && uniformRootTermKind != rootTermKind) {
					uniformRootTermKind = MIXED_TERM_KINDS;
				}
				// Only roots of term kind 2 contribute a core datatype tag. Roots of other kinds
				// leave the tag unchanged, so a batch with mixed term kinds can still report a
				// single tag. Once two tags differ, the result is 0.
				if (rootTermKind == 2) {
					int datatypeTag = ValueIds.encodedCoreDatatypeTag(rootId);
					if (uniformRootCoreDatatypeTag == EMPTY_CORE_DATATYPE_TAG) {
						uniformRootCoreDatatypeTag = datatypeTag;
					} else if (uniformRootCoreDatatypeTag != datatypeTag) {
						uniformRootCoreDatatypeTag = 0;
					}
				}
				rootIds[size] = rootId;
				predicateOrdinals[size] = predicateOrdinal;
				runHandles[size] = runHandle;
				quadMultiplicities[size] = quadMultiplicity;
				distinctNeighborCounts[size] = distinctNeighborCount;
				this.flags[size] = flags;
				size++;
			}
		}

		/**
		 * A reusable batch of neighbor fibers, each a distinct neighbor with its multiplicity.
		 */
		@Experimental
		final class FiberBatch {
			private static final int DECODE_CAPACITY = 1024;

			/**
			 * The batch contains no fiber.
			 */
			public static final int EMPTY_ID_TYPE = Integer.MAX_VALUE;
			/**
			 * The batch contains several id types.
			 */
			public static final int MIXED_ID_TYPES = Integer.MIN_VALUE;
			/**
			 * The batch contains no fiber.
			 */
			public static final int EMPTY_TERM_KIND = Integer.MAX_VALUE;
			/**
			 * The batch contains several {@link ValueIds} term kinds.
			 */
			public static final int MIXED_TERM_KINDS = Integer.MIN_VALUE;
			/**
			 * No neighbor with a core datatype tag was appended.
			 */
			public static final int EMPTY_CORE_DATATYPE_TAG = Integer.MAX_VALUE;

			private final long[] neighborIds;
			private final long[] contextMultiplicities;
			private final long[] decodedNeighbors = new long[DECODE_CAPACITY];
			private int size;
			private Object runOwner;
			private long rootId;
			private long runHandle;
			private long runSize;
			private long nextRunOffset;
			private long loadedRunOffset;
			private int decodedIndex;
			private int decodedCount;
			private boolean pendingFiber;
			private long pendingNeighbor;
			private long pendingMultiplicity;
			private int uniformNeighborIdType = EMPTY_ID_TYPE;
			private int uniformNeighborTermKind = EMPTY_TERM_KIND;
			private int uniformNeighborCoreDatatypeTag = EMPTY_CORE_DATATYPE_TAG;

			public FiberBatch(int capacity) {
				if (capacity <= 0) {
					throw new IllegalArgumentException("fiber batch capacity must be positive");
				}
				neighborIds = new long[capacity];
				contextMultiplicities = new long[capacity];
				// Long.MIN_VALUE differs from every handle accepted by fillFibers, so the first
				// prepare always starts a fresh run position.
				runHandle = Long.MIN_VALUE;
			}

			public int capacity() {
				return neighborIds.length;
			}

			public int size() {
				return size;
			}

			public long[] neighborIds() {
				return neighborIds;
			}

			public long[] contextMultiplicities() {
				return contextMultiplicities;
			}

			public long nextRunOffset() {
				return nextRunOffset;
			}

			public int uniformNeighborIdType() {
				return uniformNeighborIdType;
			}

			public int uniformNeighborTermKind() {
				return uniformNeighborTermKind;
			}

			/**
			 * The sole core datatype tag of the batch, {@link #EMPTY_CORE_DATATYPE_TAG} when none was seen, or
			 * {@code 0} when the tags differ.
			 */
			public int uniformNeighborCoreDatatypeTag() {
				return uniformNeighborCoreDatatypeTag;
			}

			/**
			 * Clear the batch; the run position is reset only when a different run is given.
			 */
			private void prepare(Object runOwner, long rootId, long runHandle, long runSize) {
				size = 0;
				uniformNeighborIdType = EMPTY_ID_TYPE;
				uniformNeighborTermKind = EMPTY_TERM_KIND;
				uniformNeighborCoreDatatypeTag = EMPTY_CORE_DATATYPE_TAG;
				if (this.runOwner != runOwner || this.rootId != rootId || this.runHandle != runHandle
						|| this.runSize != runSize) {
					this.runOwner = runOwner;
					this.rootId = rootId;
					this.runHandle = runHandle;
					this.runSize = runSize;
					nextRunOffset = 0L;
					loadedRunOffset = 0L;
					decodedIndex = 0;
					decodedCount = 0;
					pendingFiber = false;
					pendingNeighbor = 0L;
					pendingMultiplicity = 0L;
				}
			}

			/**
			 * Prepare the batch for fibers copied by the caller.
			 */
			public void preparePhysical(Object runOwner, long rootId, long runHandle, long runSize) {
				prepare(runOwner, rootId, runHandle, runSize);
			}

			/**
			 * Commit fibers that were copied into {@link #neighborIds()} and {@link #contextMultiplicities()}.
			 */
			public void commitPhysical(int count) {
				commitPhysical(count, true);
			}

			/**
			 * Commit copied fibers, optionally without classifying their term traits.
			 */
			public void commitPhysical(int count, boolean classifyTermTraits) {
				if (count < 0 || count > capacity()) {
					throw new IllegalArgumentException("invalid physical fiber count: " + count);
				}
				// This path sets size directly without calling append. The uniform id-type,
				// term-kind and datatype-tag fields therefore keep the empty sentinels set by
				// prepare, even though the batch now holds fibers.
				if (!classifyTermTraits) {
					for (int i = 0; i < count; i++) {
						long multiplicity = contextMultiplicities[i];
						// Written as nextRunOffset > runSize - multiplicity rather than
						// nextRunOffset + multiplicity > runSize, so a huge multiplicity cannot
						// overflow past the check. With runSize 10 and nextRunOffset 7, a
						// multiplicity of 4 fails (7 > 6), while 3 is accepted and moves the
						// offset to 10.
						if (multiplicity <= 0L || nextRunOffset > runSize - multiplicity) {
							throw new IllegalStateException("physical fiber exceeds its declared run");
						}
						nextRunOffset += multiplicity;
					}
					size = count;
					return;
				}
				for (int i = 0; i < count; i++) {
					long neighbor = neighborIds[i];
					long multiplicity = contextMultiplicities[i];
					if (multiplicity <= 0L || nextRunOffset > runSize - multiplicity) {
						throw new IllegalStateException("physical fiber exceeds its declared run");
					}
					append(neighbor, multiplicity);
					nextRunOffset += multiplicity;
				}
			}

			private void append(long neighborId, long contextMultiplicity) {
				int neighborIdType = ValueIds.getIdType(neighborId);
				int neighborTermKind = ValueIds.termKind(neighborId);
				// The first fiber fixes the uniform id type and term kind; later fibers can only
				// replace them with the MIXED sentinels.
				if (size == 0) {
					uniformNeighborIdType = neighborIdType;
					uniformNeighborTermKind = neighborTermKind;
				} else if (uniformNeighborIdType != neighborIdType) {
					uniformNeighborIdType = MIXED_ID_TYPES;
				}
				if (size != 0 && uniformNeighborTermKind != neighborTermKind) {
					uniformNeighborTermKind = MIXED_TERM_KINDS;
				}
				// Same trait tracking as RootBatch.append: only term kind 2 contributes a datatype
				// tag, and differing tags give 0.
				if (neighborTermKind == 2) {
					int datatypeTag = ValueIds.encodedCoreDatatypeTag(neighborId);
					if (uniformNeighborCoreDatatypeTag == EMPTY_CORE_DATATYPE_TAG) {
						uniformNeighborCoreDatatypeTag = datatypeTag;
					} else if (uniformNeighborCoreDatatypeTag != datatypeTag) {
						uniformNeighborCoreDatatypeTag = 0;
					}
				}
				neighborIds[size] = neighborId;
				contextMultiplicities[size] = contextMultiplicity;
				size++;
			}

			private boolean ensureDecoded(RunView adjacency, long runHandle) {
				if (decodedIndex < decodedCount) {
					return true;
				}
				if (loadedRunOffset >= runSize) {
					return false;
				}
				int requested =
						(int) Math.min(decodedNeighbors.length, runSize - loadedRunOffset);
				int copied = adjacency.copyNeighbors(runHandle, loadedRunOffset, requested, decodedNeighbors, 0);
				// A copy of zero or fewer rows before loadedRunOffset reaches runSize means the
				// run is shorter than size() reported; without this check the caller would loop
				// forever.
				if (copied <= 0) {
					throw new IllegalStateException("adjacency fiber run ended before its declared size");
				}
				loadedRunOffset += copied;
				decodedIndex = 0;
				decodedCount = copied;
				return true;
			}

			private long peekDecoded() {
				return decodedNeighbors[decodedIndex];
			}

			private void consumeDecoded() {
				decodedIndex++;
				// nextRunOffset counts rows consumed into fibers, while loadedRunOffset counts
				// rows already decoded, so loadedRunOffset may run ahead by up to one decode
				// chunk.
				nextRunOffset++;
			}
		}

		/**
		 * A mutable descriptor for one borrowed neighbor slice.
		 */
		@Experimental
		final class NeighborSlice {
			private long[] values;
			private int offset;
			private int length;

			public long[] values() {
				return values;
			}

			public int offset() {
				return offset;
			}

			public int length() {
				return length;
			}

			/**
			 * Bind the slice after checking that {@code offset + length} fits within {@code values}.
			 */
			public void bind(long[] values, int offset, int length) {
				Objects.requireNonNull(values, "values");
				// The form offset > values.length - length avoids the overflow that offset +
				// length could hit.
				if (offset < 0 || length < 0 || offset > values.length - length) {
					throw new IllegalArgumentException("invalid borrowed neighbor slice");
				}
				this.values = values;
				this.offset = offset;
				this.length = length;
			}

			public void clear() {
				// Clearing drops the array reference, so the slice no longer holds the borrowed
				// array.
				values = null;
				offset = 0;
				length = 0;
			}
		}

		/**
		 * A cursor bound to the run of one key at a time.
		 */
		@Experimental
		interface BoundRunCursor extends AutoCloseable {
			/**
			 * Place the bound run into a factor batch lane. The default refuses.
			 */
			default boolean borrow(BorrowedFactorBatch target, int lane) {
				return false;
			}

			/**
			 * Read a neighbor inside a span returned by {@link #contextSpan(long, ContextSpan)}.
			 */
			default long neighborInContextSpan(long runOffset) {
				return neighborAt(runOffset);
			}

			/**
			 * Read a context inside a span returned by {@link #contextSpan(long, ContextSpan)}.
			 */
			default long contextInContextSpan(long runOffset) {
				return contextAt(runOffset);
			}

			/**
			 * Describe the context span starting at one run offset.
			 *
			 * @return {@code true} if {@code target} was updated
			 */
			default boolean contextSpan(long runOffset, ContextSpan target) {
				return false;
			}

			/**
			 * Copy neighbors and contexts of a span returned by {@link #contextSpan(long, ContextSpan)}.
			 */
			default int copyContextSpan(long runOffset, int maxLength,
					long[] neighborTarget, int neighborOffset, long[] contextTarget, int contextOffset) {
				if (neighborTarget == null) {
					return copyContexts(runOffset, maxLength, contextTarget, contextOffset);
				}
				int copied = copyNeighbors(runOffset, maxLength, neighborTarget, neighborOffset);
				if (contextTarget != null
						&& copyContexts(runOffset, copied, contextTarget, contextOffset) != copied) {
					throw new IllegalStateException("native adjacency returned a short context copy");
				}
				return copied;
			}

			/**
			 * Bind one key and return its run size, or the non-positive lookup result.
			 */
			long bind(long key);

			long neighborAt(long runOffset);

			long contextAt(long runOffset);

			int copyNeighbors(long runOffset, int maxLength, long[] target, int targetOffset);

			int copyContexts(long runOffset, int maxLength, long[] target, int targetOffset);

			/**
			 * Return the first offset at or after {@code fromOffset} whose {@code (neighbor, context)} pair is not
			 * less than the supplied pair, or {@code -1} when unsupported.
			 */
			default long lowerBound(long fromOffset, long neighbor, long context) {
				return -1L;
			}

			@Override
			default void close() {
			}
		}

		/**
		 * A cursor over the keys of a view together with their runs.
		 */
		@Experimental
		interface KeyRunCursor extends AutoCloseable {
			/**
			 * Returned by {@link #distinctNeighborCount()} when the count is unknown.
			 */
			long DISTINCT_NEIGHBOR_COUNT_UNKNOWN = -1L;

			/**
			 * Describe the context span starting at one run offset.
			 *
			 * @return {@code true} if {@code target} was updated
			 */
			default boolean contextSpan(long runOffset, ContextSpan target) {
				return false;
			}

			default long neighborInContextSpan(long runOffset) {
				return neighborAt(runOffset);
			}

			default long contextInContextSpan(long runOffset) {
				return contextAt(runOffset);
			}

			/**
			 * Copy neighbors and contexts of a span returned by {@link #contextSpan(long, ContextSpan)}.
			 */
			default int copyContextSpan(long runOffset, int maxLength,
					long[] neighborTarget, int neighborOffset, long[] contextTarget, int contextOffset) {
				if (neighborTarget == null) {
					return copyContexts(runOffset, maxLength, contextTarget, contextOffset);
				}
				int copied = copyNeighbors(runOffset, maxLength, neighborTarget, neighborOffset);
				if (contextTarget != null
						&& copyContexts(runOffset, copied, contextTarget, contextOffset) != copied) {
					throw new IllegalStateException("native adjacency returned a short context copy");
				}
				return copied;
			}

			/**
			 * Place the current run into a factor batch lane. The default refuses.
			 */
			default boolean borrow(BorrowedFactorBatch target, int lane) {
				return false;
			}

			/**
			 * Advance to the next key.
			 *
			 * @return {@code false} at the end
			 */
			boolean advance();

			/**
			 * Advance and return the next key, or {@code -1} at the end.
			 */
			default long nextKey() {
				return advance() ? key() : -1L;
			}

			/**
			 * Copy up to {@code maxRows} next keys and return the number copied.
			 */
			default int fillKeys(long[] targetKeys, int targetOffset, int maxRows) {
				Objects.requireNonNull(targetKeys, "targetKeys");
				if (targetOffset < 0 || maxRows < 0 || targetOffset > targetKeys.length - maxRows) {
					throw new IllegalArgumentException("invalid key-run batch target range");
				}
				int copied = 0;
				// The bound is tested before advance(), so a full batch never consumes a key it
				// cannot store; maxRows 0 copies nothing.
				while (copied < maxRows && advance()) {
					targetKeys[targetOffset + copied++] = key();
				}
				return copied;
			}

			/**
			 * Copy up to {@code maxRows} next keys with their run sizes and return the number copied.
			 */
			default int fillRootCounts(long[] targetKeys, int targetOffset,
					long[] targetRunSizes, int runSizeOffset, int maxRows) {
				Objects.requireNonNull(targetKeys, "targetKeys");
				Objects.requireNonNull(targetRunSizes, "targetRunSizes");
				if (targetOffset < 0 || runSizeOffset < 0 || maxRows < 0
						|| targetOffset > targetKeys.length - maxRows
						|| runSizeOffset > targetRunSizes.length - maxRows) {
					throw new IllegalArgumentException("invalid root-count batch target range");
				}
				int copied = 0;
				while (copied < maxRows && advance()) {
					targetKeys[targetOffset + copied] = key();
					targetRunSizes[runSizeOffset + copied] = runSize();
					copied++;
				}
				return copied;
			}

			/**
			 * Fill a root batch with the next keys, including distinct neighbor counts.
			 *
			 * @return the batch size
			 */
			default int fillRoots(int predicateOrdinal, RootBatch target) {
				return fillRoots(predicateOrdinal, target, true);
			}

			/**
			 * Fill a root batch with the next keys, optionally with distinct neighbor counts.
			 */
			default int fillRoots(int predicateOrdinal, RootBatch target, boolean includeDistinctNeighborCount) {
				Objects.requireNonNull(target, "target");
				// Earlier contents are discarded. Each appended root takes its run size as its
				// quad multiplicity.
				target.clear();
				while (target.size() < target.capacity() && advance()) {
					long distinctNeighborCount = includeDistinctNeighborCount ? distinctNeighborCount()
							: DISTINCT_NEIGHBOR_COUNT_UNKNOWN;
					// Only a non-negative count sets the availability flag;
					// DISTINCT_NEIGHBOR_COUNT_UNKNOWN leaves flags at 0.
					int flags = distinctNeighborCount >= 0L ? RootBatch.DISTINCT_NEIGHBOR_COUNT_AVAILABLE : 0;
					target.append(key(), predicateOrdinal, runHandle(), runSize(), distinctNeighborCount, flags);
				}
				return target.size();
			}

			long key();

			/**
			 * Run handle of the current key.
			 */
			long runHandle();

			/**
			 * Run size of the current key.
			 */
			long runSize();

			default long distinctNeighborCount() {
				return DISTINCT_NEIGHBOR_COUNT_UNKNOWN;
			}

			/**
			 * Fill the batch with fibers of the current run: each stretch of equal adjacent neighbors becomes one
			 * neighbor with its multiplicity.
			 */
			default int fillFibers(FiberBatch target) {
				Objects.requireNonNull(target, "target");
				long currentRunSize = runSize();
				// Passing this cursor as run owner lets prepare keep the position when the same
				// cursor fills the same key and run again, so successive calls walk through a long
				// run. Any other owner, key, handle or size restarts at offset 0.
				target.prepare(this, key(), runHandle(), currentRunSize);
				while (target.size() < target.capacity() && target.nextRunOffset < currentRunSize) {
					long currentNeighbor = neighborAt(target.nextRunOffset);
					long currentRunStart = target.nextRunOffset;
					target.nextRunOffset++;
					// Only adjacent equal neighbors merge. A run [5, 5, 7, 7, 7, 9] yields fibers
					// (5, 2), (7, 3), (9, 1), while [5, 7, 5] yields three fibers with 5 twice. A
					// stretch is always finished within one call, so a fiber is never split across
					// batches.
					while (target.nextRunOffset < currentRunSize && neighborAt(target.nextRunOffset) == currentNeighbor) {
						target.nextRunOffset++;
					}
					target.append(currentNeighbor, target.nextRunOffset - currentRunStart);
				}
				return target.size();
			}

			/**
			 * The flag is ignored here; term traits are always classified.
			 */
			default int fillFibers(FiberBatch target, boolean classifyTermTraits) {
				return fillFibers(target);
			}

			/**
			 * Copy at most {@code maxFibers} fibers starting at {@code runOffset} into parallel neighbor and
			 * multiplicity columns.
			 */
			default int copyFibers(long runOffset, int maxFibers, long[] neighborTarget, int neighborOffset,
					long[] contextMultiplicityTarget, int multiplicityOffset) {
				Objects.requireNonNull(neighborTarget, "neighborTarget");
				Objects.requireNonNull(contextMultiplicityTarget, "multiplicityTarget");
				long currentRunSize = runSize();
				// runOffset may equal the run size, which copies zero fibers.
				if (runOffset < 0L || runOffset > currentRunSize || maxFibers < 0
						|| neighborOffset < 0 || multiplicityOffset < 0
						|| neighborOffset > neighborTarget.length - maxFibers
						|| multiplicityOffset > contextMultiplicityTarget.length - maxFibers) {
					throw new IllegalArgumentException("invalid key-run fiber-copy range");
				}
				// This method keeps no position. To continue, a caller adds the returned
				// multiplicities to runOffset itself.
				int copied = 0;
				long currentOffset = runOffset;
				while (copied < maxFibers && currentOffset < currentRunSize) {
					long currentNeighbor = neighborAt(currentOffset);
					long currentRunStart = currentOffset;
					currentOffset++;
					while (currentOffset < currentRunSize && neighborAt(currentOffset) == currentNeighbor) {
						currentOffset++;
					}
					neighborTarget[neighborOffset + copied] = currentNeighbor;
					contextMultiplicityTarget[multiplicityOffset + copied] = currentOffset - currentRunStart;
					copied++;
				}
				return copied;
			}

			long neighborAt(long runOffset);

			long contextAt(long runOffset);

			int copyNeighbors(long runOffset, int maxLength, long[] target, int targetOffset);

			int copyContexts(long runOffset, int maxLength, long[] target, int targetOffset);

			@Override
			default void close() {
			}
		}

		/**
		 * A factor source over this adjacency, or {@code null} when unsupported.
		 */
		default BorrowedFactorBatch.Source openFactorSource() {
			return null;
		}

		/**
		 * Place a run of this adjacency into a factor batch lane. The default refuses.
		 */
		default boolean borrowRun(long runHandle, BorrowedFactorBatch target, int lane) {
			return false;
		}

		/**
		 * Bind the neighbors of a key to the target slice. The default clears the slice and refuses.
		 *
		 * @return {@code false} when the neighbors cannot be borrowed
		 */
		default boolean borrowNeighbors(long key, NeighborSlice target) {
			Objects.requireNonNull(target, "target");
			target.clear();
			return false;
		}

		/**
		 * Whether {@link #borrowNeighbors(long, NeighborSlice)} is supported.
		 */
		default boolean supportsBorrowedNeighbors() {
			return false;
		}

		/**
		 * Open a cursor that binds the run of one key at a time.
		 */
		default BoundRunCursor openBoundRunCursor() {
			NativeAdjacency adjacency = this;
			return new BoundRunCursor() {
				private long handle;

				@Override
				public long bind(long key) {
					handle = adjacency.find(key);
					// A positive handle yields the run size. NOT_FOUND, NOT_COVERED or 0 are
					// passed back unchanged so the caller can tell them apart from sizes.
					return handle > 0L ? adjacency.size(handle) : handle;
				}

				@Override
				public long neighborInContextSpan(long runOffset) {
					return adjacency.neighborInContextSpan(handle, runOffset);
				}

				@Override
				public long contextInContextSpan(long runOffset) {
					return adjacency.contextInContextSpan(handle, runOffset);
				}

				@Override
				public boolean contextSpan(long runOffset, ContextSpan target) {
					adjacency.contextSpan(handle, runOffset, target);
					// RunView.contextSpan always fills the target, so this cursor always reports
					// true.
					return true;
				}

				@Override
				public int copyContextSpan(long runOffset, int maxLength, long[] neighborTarget, int neighborOffset,
						long[] contextTarget, int contextOffset) {
					return adjacency.copyContextSpan(handle, runOffset, maxLength, neighborTarget, neighborOffset,
							contextTarget, contextOffset);
				}

				@Override
				public boolean borrow(BorrowedFactorBatch target, int lane) {
					return adjacency.borrowRun(handle, target, lane);
				}

				@Override
				public long neighborAt(long runOffset) {
					return adjacency.neighborAt(handle, runOffset);
				}

				@Override
				public long contextAt(long runOffset) {
					return adjacency.contextAt(handle, runOffset);
				}

				@Override
				public int copyNeighbors(long runOffset, int maxLength, long[] target, int targetOffset) {
					return adjacency.copyNeighbors(handle, runOffset, maxLength, target, targetOffset);
				}

				@Override
				public int copyContexts(long runOffset, int maxLength, long[] target, int targetOffset) {
					return adjacency.copyContexts(handle, runOffset, maxLength, target, targetOffset);
				}

				@Override
				public long lowerBound(long fromOffset, long neighbor, long context) {
					return adjacency.lowerBound(handle, fromOffset, neighbor, context);
				}
			};
		}

		/**
		 * Look up a range of keys and return how many have a positive run handle.
		 */
		default int findBatch(long[] keys, int keyOffset, int keyCount, long[] runHandles, int handleOffset) {
			Objects.requireNonNull(keys, "keys");
			Objects.requireNonNull(runHandles, "runHandles");
			// The range checks use subtraction to avoid int overflow. Every lane is written,
			// including non-positive handles, but only positive handles count toward the result.
			if (keyOffset < 0 || keyCount < 0 || keyOffset > keys.length - keyCount
					|| handleOffset < 0 || handleOffset > runHandles.length - keyCount) {
				throw new IllegalArgumentException("invalid adjacency batch range");
			}
			int matched = 0;
			for (int i = 0; i < keyCount; i++) {
				long handle = find(keys[keyOffset + i]);
				runHandles[handleOffset + i] = handle;
				if (handle > 0L) {
					matched++;
				}
			}
			return matched;
		}

		/**
		 * Fill the batch with fibers of one run, continuing where the previous call on the same run stopped.
		 */
		default int fillFibers(long rootId, long runHandle, FiberBatch target) {
			Objects.requireNonNull(target, "target");
			// NOT_FOUND, NOT_COVERED and 0 are all rejected; only positive handles address runs
			// here.
			if (runHandle <= 0L) {
				throw new IllegalArgumentException("fiber scan requires a positive run handle");
			}
			long currentRunSize = size(runHandle);
			// prepare resets the position only for a different adjacency, root, handle or run
			// size, so repeated calls with the same arguments resume after the last fiber emitted.
			target.prepare(this, rootId, runHandle, currentRunSize);
			while (target.size() < target.capacity()) {
				if (!target.pendingFiber) {
					if (!target.ensureDecoded(this, runHandle)) {
						break;
					}
					target.pendingNeighbor = target.peekDecoded();
					target.pendingMultiplicity = 0L;
					target.pendingFiber = true;
				}
				// ensureDecoded refills the decode buffer inside this loop, so a stretch that
				// crosses a decode chunk of 1024 entries still becomes one fiber. pendingFiber is
				// therefore false again whenever the method returns.
				while (target.ensureDecoded(this, runHandle)
						&& target.peekDecoded() == target.pendingNeighbor) {
					target.consumeDecoded();
					target.pendingMultiplicity++;
				}
				target.append(target.pendingNeighbor, target.pendingMultiplicity);
				target.pendingFiber = false;
			}
			return target.size();
		}

		/**
		 * Whether {@link #openKeyRunCursor()} enumerates the keys of this view.
		 */
		default boolean supportsKeyEnumeration() {
			return false;
		}

		/**
		 * Whether every key returned by this view has a non-empty neighbor run.
		 */
		default boolean keysImplyNonEmptyRuns() {
			return false;
		}

		/**
		 * The number of keys, or a negative value when key enumeration is unsupported.
		 */
		default long keyCount() {
			return -1L;
		}

		/**
		 * The key at one ordinal.
		 */
		default long keyAt(long keyOrdinal) {
			throw new UnsupportedOperationException("key enumeration is not supported by this adjacency view");
		}

		/**
		 * Return the first ordinal whose key is not less than {@code key} in unsigned order.
		 */
		default long lowerBoundKeyOrdinal(long key) {
			long low = 0L;
			long high = keyCount();
			if (high < 0L) {
				throw new UnsupportedOperationException("key enumeration is not supported by this adjacency view");
			}
			while (low < high) {
				// The unsigned shift keeps the midpoint correct for the non-negative bounds used
				// here. Keys must ascend in unsigned order. The result is keyCount when every key
				// is less than the one sought, and 0 on an empty view.
				long mid = (low + high) >>> 1;
				if (Long.compareUnsigned(keyAt(mid), key) < 0) {
					low = mid + 1L;
				} else {
					high = mid;
				}
			}
			return low;
		}

		/**
		 * Enumerate keys with their runs, or return {@code null} when key enumeration is unsupported.
		 */
		default KeyRunCursor openKeyRunCursor() {
			if (!supportsKeyEnumeration()) {
				return null;
			}
			NativeAdjacency adjacency = this;
			return new KeyRunCursor() {
				// The key count is captured once when the cursor opens.
				private final long count = adjacency.keyCount();
				private long ordinal;
				private long key;
				private long handle;
				private long size;

				@Override
				public boolean advance() {
					if (ordinal >= count) {
						return false;
					}
					key = adjacency.keyAt(ordinal++);
					handle = adjacency.find(key);
					// Keys without a positive handle are still returned, with run size 0.
					size = handle > 0L ? adjacency.size(handle) : 0L;
					return true;
				}

				@Override
				public long key() {
					return key;
				}

				@Override
				public long runHandle() {
					return handle;
				}

				@Override
				public long runSize() {
					return size;
				}

				@Override
				public boolean contextSpan(long runOffset, ContextSpan target) {
					adjacency.contextSpan(handle, runOffset, target);
					return true;
				}

				@Override
				public long neighborInContextSpan(long runOffset) {
					return adjacency.neighborInContextSpan(handle, runOffset);
				}

				@Override
				public long contextInContextSpan(long runOffset) {
					return adjacency.contextInContextSpan(handle, runOffset);
				}

				@Override
				public int copyContextSpan(long runOffset, int maxLength, long[] neighborTarget, int neighborOffset,
						long[] contextTarget, int contextOffset) {
					return adjacency.copyContextSpan(handle, runOffset, maxLength, neighborTarget, neighborOffset,
							contextTarget, contextOffset);
				}

				@Override
				public long neighborAt(long runOffset) {
					return adjacency.neighborAt(handle, runOffset);
				}

				@Override
				public long contextAt(long runOffset) {
					return adjacency.contextAt(handle, runOffset);
				}

				@Override
				public int copyNeighbors(long runOffset, int maxLength, long[] target, int targetOffset) {
					return adjacency.copyNeighbors(handle, runOffset, maxLength, target, targetOffset);
				}

				@Override
				public int copyContexts(long runOffset, int maxLength, long[] target, int targetOffset) {
					return adjacency.copyContexts(handle, runOffset, maxLength, target, targetOffset);
				}
			};
		}

		/**
		 * Enumerate the keys of an ordinal window. The default skips the keys before the window.
		 */
		default KeyRunCursor openKeyRunCursor(long fromOrdinal, long toOrdinal) {
			long count = keyCount();
			if (fromOrdinal < 0L || toOrdinal < fromOrdinal || count < 0L
					|| toOrdinal > count) {
				throw new IllegalArgumentException(
						"invalid key-run window: [" + fromOrdinal + ", " + toOrdinal + ") of " + count);
			}
			KeyRunCursor delegate = openKeyRunCursor();
			if (delegate == null) {
				return null;
			}
			return boundedKeyRunCursor(delegate, fromOrdinal, toOrdinal);
		}

		/**
		 * Restrict a cursor to the keys in {@code [fromOrdinal, toOrdinal)}.
		 */
		static KeyRunCursor boundedKeyRunCursor(KeyRunCursor delegate, long fromOrdinal,
				long toOrdinal) {
			// Methods not overridden here, such as borrow, fillRoots and fillFibers, use the
			// KeyRunCursor defaults over this wrapper; borrow therefore returns false.
			return new KeyRunCursor() {
				private long ordinal;

				@Override
				public boolean advance() {
					// The skip happens lazily on the first advance. With fromOrdinal 3 and
					// toOrdinal 5, the first call consumes delegate keys 0 to 3 and stops on 3,
					// the second stops on 4, and the third returns false.
					while (ordinal < fromOrdinal) {
						if (!delegate.advance()) {
							return false;
						}
						ordinal++;
					}
					// The window bound is tested before the delegate advances, so the delegate is
					// never moved past toOrdinal.
					if (ordinal < toOrdinal && delegate.advance()) {
						ordinal++;
						return true;
					}
					return false;
				}

				@Override
				public long key() {
					return delegate.key();
				}

				@Override
				public long runHandle() {
					return delegate.runHandle();
				}

				@Override
				public long runSize() {
					return delegate.runSize();
				}

				@Override
				public long distinctNeighborCount() {
					return delegate.distinctNeighborCount();
				}

				@Override
				public long neighborAt(long runOffset) {
					return delegate.neighborAt(runOffset);
				}

				@Override
				public long contextAt(long runOffset) {
					return delegate.contextAt(runOffset);
				}

				@Override
				public int copyNeighbors(long runOffset, int maxLength, long[] target, int targetOffset) {
					return delegate.copyNeighbors(runOffset, maxLength, target, targetOffset);
				}

				@Override
				public int copyContexts(long runOffset, int maxLength, long[] target, int targetOffset) {
					return delegate.copyContexts(runOffset, maxLength, target, targetOffset);
				}

				@Override
				public boolean contextSpan(long runOffset, ContextSpan target) {
					return delegate.contextSpan(runOffset, target);
				}

				@Override
				public long neighborInContextSpan(long runOffset) {
					return delegate.neighborInContextSpan(runOffset);
				}

				@Override
				public long contextInContextSpan(long runOffset) {
					return delegate.contextInContextSpan(runOffset);
				}

				@Override
				public int copyContextSpan(long runOffset, int maxLength, long[] neighborTarget,
						int neighborOffset, long[] contextTarget, int contextOffset) {
					return delegate.copyContextSpan(runOffset, maxLength, neighborTarget, neighborOffset,
							contextTarget, contextOffset);
				}

				@Override
				public void close() {
					delegate.close();
				}
			};
		}

		/**
		 * Number of pages, or a negative value when unsupported.
		 */
		default long pageCount() {
			return -1L;
		}

		/**
		 * Total quad count, or a negative value when unknown.
		 */
		default long quadCount() {
			return -1L;
		}

		/**
		 * Page cursor over this view, or {@code null} when unsupported.
		 */
		default AdjacencyPageCursor openPageCursor() {
			return null;
		}

		/**
		 * Page cursor over a page range, or {@code null} when unsupported.
		 */
		default AdjacencyPageCursor openPageCursor(long fromPage, long toPage) {
			return null;
		}

		/**
		 * A cursor over the pages of an adjacency view. Each page holds rows, each row holds fibers.
		 */
		@Experimental
		interface AdjacencyPageCursor extends AutoCloseable {
			@Experimental
			enum TermKindColumn {
				ROW,
				NEIGHBOR
			}

			/**
			 * 63 sets the low six bits, so the default header mask excludes no term kind.
			 */
			int ALL_TERM_KINDS = 63;

			boolean advance();

			int rowCount();

			int fiberCount();

			long quadCount();

			long firstRow();

			default long firstNeighbor() {
				return neighborAt(0, 0);
			}

			/**
			 * Term-kind bit mask of one column of this page. The default has all bits set.
			 */
			default int headerTermKindMask(TermKindColumn column) {
				Objects.requireNonNull(column, "column");
				return ALL_TERM_KINDS;
			}

			/**
			 * Whether every quad in this page has the same context.
			 */
			default boolean hasCommonContext() {
				return false;
			}

			default long commonContext() {
				throw new UnsupportedOperationException("common context is unavailable");
			}

			/**
			 * Copy the quads of one row. Returns {@code -1} when unsupported.
			 */
			default int copyRowQuads(int row, int firstQuad, int quadCount, long[] neighbors, long[] contexts) {
				return -1;
			}

			/**
			 * Copy root ids and quad counts of a row range and return the number of rows copied.
			 */
			default int copyRootCounts(int firstRow, int rowCount, long[] rootIds, int rootOffset, long[] quadCounts,
					int countOffset) {
				Objects.requireNonNull(rootIds, "rootTarget");
				Objects.requireNonNull(quadCounts, "countTarget");
				int totalRows = rowCount();
				// The range checks use subtraction so that large offsets cannot overflow int. An
				// empty row range copies nothing and returns 0.
				if (totalRows < 0 || firstRow < 0 || rowCount < 0 || firstRow > totalRows
						|| rowCount > totalRows - firstRow
						|| rootOffset < 0 || countOffset < 0
						|| rootOffset > rootIds.length - rowCount
						|| countOffset > quadCounts.length - rowCount) {
					throw new IllegalArgumentException("invalid root-count batch range");
				}
				for (int row = 0; row < rowCount; row++) {
					rootIds[rootOffset + row] = rowAt(firstRow + row);
					quadCounts[countOffset + row] = rowQuadCount(firstRow + row);
				}
				return rowCount;
			}

			default boolean supportsContextAccess() {
				return false;
			}

			long rowAt(int row);

			long rowQuadCount(int row);

			int rowFiberCount(int row);

			long neighborAt(int row, int fiber);

			long fiberContextCount(int row, int fiber);

			/**
			 * Copy a range of fibers of one row.
			 */
			int copyRowFibers(int row, int firstFiber, int fiberCount,
					long[] neighbors, int neighborOffset, long[] contexts, int contextOffset);

			boolean uniformRowTermKind();

			boolean uniformRowLiteralDatatype();

			boolean uniformNeighborTermKind();

			boolean uniformNeighborLiteralDatatype();

			@Override
			default void close() {
			}
		}

		/**
		 * Resolve one key to a run handle, {@link #NOT_FOUND}, or {@link #NOT_COVERED}.
		 */
		long find(long key);

		@Override
		default void close() {
		}
	}
}
