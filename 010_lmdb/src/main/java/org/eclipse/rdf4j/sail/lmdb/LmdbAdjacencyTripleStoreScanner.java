/*
 * Reads statement rows from a TripleStore inside one LMDB transaction and turns them into
 * adjacency groups for a GroupConsumer, and plans key ranges so that this work can be split.
 * Planning starts in planRanges, which returns ScanRange tiles built from prefix splits, weighted
 * predicate groups or raw ordered splits. Each tile is later passed to scanRange, which opens a
 * range iterator and hands it to scanBatched or scanBatchedCovered. Those two merge consecutive
 * rows that share a key and predicate into begin, pair and end calls. The instance holds a reused
 * row buffer, telemetry counters and identity-keyed caches of predicate weights and coverage
 * catalogs. ensureSnapshotValid compares the transaction version and data revision against the
 * values captured at construction.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.LongAdder;

import org.eclipse.rdf4j.common.order.StatementOrder;
import org.eclipse.rdf4j.sail.SailException;
import org.lwjgl.util.lmdb.LMDB;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LMDB TripleStore implementation of snapshot-consistent adjacency scanning.
 */
final class LmdbAdjacencyTripleStoreScanner implements AdjacencySourceScanner {

	/**
	 * Quad field positions passed to prefixRunPlan, where 0 is the subject, 1 the predicate and 2
	 * the object slot, as the scans below read them. The preferred arrays put the predicate first.
	 * The fallback arrays put the row key (subject for outgoing, object for incoming) first.
	 */
	private static final int[] PREDICATE_PREFIX_FIELDS = new int[] { 1 };
	private static final int[] OUTGOING_PREDICATE_ROW_FIELDS = new int[] { 1, 0 };
	private static final int[] OUTGOING_ROW_PREDICATE_FIELDS = new int[] { 0, 1 };
	private static final int[] INCOMING_PREDICATE_ROW_FIELDS = new int[] { 1, 2 };
	private static final int[] INCOMING_ROW_PREDICATE_FIELDS = new int[] { 2, 1 };

	/**
	 * Rows requested per fill call. The shared buffer holds four longs per row, so it has 8192
	 * slots.
	 */
	private static final int BATCH_ROWS = 2048;
	private static final Logger logger = LoggerFactory.getLogger(LmdbAdjacencyTripleStoreScanner.class);

	private final TripleStore tripleStore;
	private final TxnManager.Txn txn;
	private final long snapshotRevision;
	private final long snapshotId;
	private final long initialTxnVersion;
	/**
	 * When true, ensureSnapshotValid checks only the transaction version and ignores data revision
	 * changes.
	 */
	private final boolean allowRevisionAdvance;
	/**
	 * Allocated lazily by quadBatch and refilled by every batched scan on this instance, so its
	 * contents are meaningful only until the next fill.
	 */
	private long[] quadBatch;
	/**
	 * Telemetry counters reported by telemetry(). Seeks count opened iterators and forward seeks;
	 * skipped counts rows rejected by coverage.
	 */
	private long cursorRowsScanned;
	private long cursorRowsMatched;
	private long cursorRowsSkipped;
	private long cursorSeeks;
	/**
	 * Weight cache key, compared by reference and not by content, so refilling the same array in
	 * place returns stale weights.
	 */
	private long[] weighedPredicates;
	private long[] explicitWeights;
	private long[] inferredWeights;
	/**
	 * Separate flags let a null result from the store be cached as well, so each kind is looked up
	 * at most once per predicate array.
	 */
	private boolean explicitWeightsResolved;
	private boolean inferredWeightsResolved;
	/**
	 * Identity-keyed cache for selectedPredicateCatalog. Returning the same array for the same
	 * coverage lets the predicateWeights reference check hit.
	 */
	private LmdbAdjacencyCoverage weighedCoverage;
	private long[] weighedCoveragePredicates;

	LmdbAdjacencyTripleStoreScanner(TripleStore tripleStore, TxnManager.Txn txn, long snapshotRevision) {
		this(tripleStore, txn, snapshotRevision, false);
	}

	LmdbAdjacencyTripleStoreScanner(TripleStore tripleStore, TxnManager.Txn txn, long snapshotRevision,
			boolean allowRevisionAdvance) {
		this.tripleStore = tripleStore;
		this.txn = txn;
		this.snapshotRevision = snapshotRevision;
		// Captures the LMDB transaction id of the handle that every scan below reads through.
		this.snapshotId = LMDB.mdb_txn_id(txn.get());
		this.initialTxnVersion = txn.version();
		this.allowRevisionAdvance = allowRevisionAdvance;
	}

	/**
	 * Asks which index the store would choose for subject order (outgoing) or predicate order
	 * (incoming) with every field unbound. Ordered scans are supported only when that index name
	 * starts with "sp" or "po".
	 */
	@Override
	public boolean supportsOrderedScan(boolean outgoing) {
		var indexName = tripleStore.getIndexName(outgoing ? StatementOrder.S : StatementOrder.P, -1L, -1L, -1L, -1L);
		return indexName.startsWith(outgoing ? "sp" : "po");
	}

	/**
	 * Same test with the predicate bound to 0. Outgoing needs a "ps" index and incoming a "po"
	 * index.
	 */
	@Override
	public boolean supportsPredicatePartitionedScan(boolean outgoing) {
		var indexName = tripleStore.getIndexName(outgoing ? StatementOrder.S : StatementOrder.P, -1L, 0L, -1L, -1L);
		return indexName.startsWith(outgoing ? "ps" : "po");
	}

	@Override
	public long[] approximatePredicateStatementCounts(int plane, long[] sortedPredicates) {
		if (plane < 0 || plane >= 4) {
			throw new IllegalArgumentException("plane out of range: " + plane);
		}
		// Planes 0 and 1 use explicit counts, and planes 2 and 3 use inferred counts.
		var explicit = (plane == 0 || plane == 1);
		return predicateWeights(explicit, sortedPredicates);
	}

	/**
	 * Returns null for a null or empty array. Otherwise it returns the cached store estimate for
	 * this exact array reference, and a new reference clears both cached kinds.
	 */
	private long[] predicateWeights(boolean explicit, long[] sortedPredicates) {
		if (sortedPredicates == null || sortedPredicates.length == 0) {
			return null;
		}
		if (weighedPredicates != sortedPredicates) {
			weighedPredicates = sortedPredicates;
			explicitWeights = null;
			inferredWeights = null;
			explicitWeightsResolved = false;
			inferredWeightsResolved = false;
		}
		if (explicit) {
			if (!explicitWeightsResolved) {
				// The flag is set before the lookup, so a null or failed result is not retried for
				// the same array.
				explicitWeightsResolved = true;
				explicitWeights = tripleStore.approximatePredicateStatementCounts(txn, true, sortedPredicates);
			}
			return explicitWeights;
		}
		if (!inferredWeightsResolved) {
			inferredWeightsResolved = true;
			inferredWeights = tripleStore.approximatePredicateStatementCounts(txn, false, sortedPredicates);
		}
		return inferredWeights;
	}

	@Override
	public ScanRange[] planRanges(int plane, LmdbAdjacencyCoverage coverage, long[] sortedPredicates,
			int targetRanges)
			throws IOException {
		// Plane encoding as in plane(): 0 is explicit outgoing, 1 explicit incoming, 2 inferred
		// outgoing and 3 inferred incoming.
		var outgoing = (plane == 0 || plane == 2);
		var explicit = (plane == 0 || plane == 1);

		if (plane < 0 || plane >= 4) {
			throw new IllegalArgumentException("plane out of range: " + plane);
		}

		// One target range or fewer means no split: the empty array tells the caller to scan
		// unsplit.
		if (targetRanges <= 1) {
			return NO_SCAN_RANGES;
		}

		var preferredRowFields = outgoing
				? OUTGOING_PREDICATE_ROW_FIELDS
				: INCOMING_PREDICATE_ROW_FIELDS;
		var fallbackRowFields = outgoing
				? OUTGOING_ROW_PREDICATE_FIELDS
				: INCOMING_ROW_PREDICATE_FIELDS;
		var prefixRunPlan = tripleStore.prefixRunPlan(preferredRowFields, -1L, -1L, -1L, -1L);
		// Partial coverage plans ranges only around the selected predicates. That path gives up
		// when the predicate-leading plan is null.
		if (!coverage.isFull()) {
			return planSelectedPredicateRanges(prefixRunPlan, coverage, explicit, outgoing, targetRanges);
		}

		// With full coverage and at least two predicates, weight-balanced ranges are tried first
		// and are kept only if they give more than one range.
		if (prefixRunPlan != null && sortedPredicates != null && sortedPredicates.length > 1) {
			var weighted = planPredicateWeightedRanges(prefixRunPlan, explicit, outgoing, sortedPredicates,
					targetRanges, plane);
			if (weighted.length > 1) {
				return weighted;
			}
		}

		if (prefixRunPlan == null) {
			prefixRunPlan = tripleStore.prefixRunPlan(fallbackRowFields, -1L, -1L, -1L, -1L);
		}
		if (prefixRunPlan == null) {
			return NO_SCAN_RANGES;
		}
		// Asks for targetRanges - 1 split prefixes, which yields targetRanges ranges when enough
		// are found.
		var prefixSplits = tripleStore.planPrefixRunSplitValues(txn, prefixRunPlan, -1L, -1L, -1L, -1L, explicit,
				targetRanges - 1, prefixRunPlan.prefixLength());
		// At least half of the wanted splits are needed, capped at the number wanted. For example,
		// 8 targets need min(7, 4) = 4 splits, and 2 or 3 targets need 1.
		var minimumUsefulSplits = Math.min(targetRanges - 1, Math.max(1, targetRanges / 2));
		if (prefixSplits != null && prefixSplits.length >= minimumUsefulSplits) {
			var indexName = prefixRunPlan.index().toString();
			var ranges = new ScanRange[prefixSplits.length + 1];
			// A null low key means the first range is open at the start. Each split is the
			// exclusive high key of one range and the low key of the next, so the ranges tile the
			// index without gaps. For example, splits a and b give (null, a), [a, b) and [b,
			// null).
			byte[] from = null;
			for (var i = 0; i < prefixSplits.length; i++) {
				var to = encodePrefix(prefixSplits[i]);
				if (from != null && Arrays.compareUnsigned(from, to) >= 0) {
					throw new IOException("adjacency split prefixes are not strictly ascending on " + indexName);
				}
				ranges[i] = ScanRange.ordinary(new LmdbKeyRange(from, to, indexName));
				from = to;
			}
			ranges[ranges.length - 1] = ScanRange.ordinary(new LmdbKeyRange(from, null, indexName));
			return ranges;
		}
		// When there are too few prefix splits, keys are split by the first row field. Such keys
		// may fall inside a row, and rawRanges carries the continuation data for that case.
		var firstRowField = outgoing ? 0 : 2;
		var splits = tripleStore.planOrderedSplits(txn, prefixRunPlan, explicit, targetRanges - 1, firstRowField);
		if (splits.isEmpty()) {
			return NO_SCAN_RANGES;
		}
		return rawRanges(prefixRunPlan.index().toString(), splits, null, null, false, 0L);
	}

	/**
	 * Groups adjacent sorted predicates by weight. Each group spans from the encoding of its first
	 * predicate to the encoding of the next group's first predicate, and the outer ends stay open.
	 * For example, predicates [3, 7, 9] in groups [0,1) and [1,3) give (null, enc(7)) and [enc(7),
	 * null). Returns empty if weights are missing, mismatched or form a single group.
	 */
	private ScanRange[] planPredicateWeightedRanges(LmdbPrefixRunPlan prefixRunPlan, boolean explicit,
			boolean outgoing, long[] sortedPredicates, int targetRanges, int plane) throws IOException {
		var weights = predicateWeights(explicit, sortedPredicates);
		if (weights == null || weights.length != sortedPredicates.length) {
			return NO_SCAN_RANGES;
		}
		var groups = LmdbAdjacencyPredicateWorkSplit.plan(weights, targetRanges);
		if (groups.length <= 1) {
			return NO_SCAN_RANGES;
		}
		var indexName = prefixRunPlan.index().toString();
		var ranges = new ArrayList<ScanRange>(targetRanges);
		long heaviest = 0L;
		long total = 0L;
		for (var group : groups) {
			byte[] groupFrom = group.fromInclusive() == 0 ? null
					: encodePrefix(new long[] { sortedPredicates[group.fromInclusive()] });
			byte[] groupTo = group.toExclusive() == sortedPredicates.length ? null
					: encodePrefix(new long[] { sortedPredicates[group.toExclusive()] });
			if (group.partitions() > 1) {
				addWeightedPredicateSubRanges(ranges, prefixRunPlan, explicit, outgoing,
						sortedPredicates[group.fromInclusive()], group.partitions(), groupFrom, groupTo, indexName);
			} else {
				ranges.add(ScanRange.ordinary(new LmdbKeyRange(groupFrom, groupTo, indexName)));
			}
			// addExact throws ArithmeticException if the total weight overflows. Both total and
			// heaviest feed only the debug message.
			total = Math.addExact(total, group.weight());
			heaviest = Math.max(heaviest, group.weight() / group.partitions());
		}
		var tiling = validatedTiling(ranges, indexName);
		if (logger.isDebugEnabled()) {
			logger.debug(
					"Planned {} weight-balanced adjacency ranges on {} for plane {}: ~{} statements per range, heaviest ~{}",
					tiling.length, indexName, plane, total / Math.max(1, targetRanges), heaviest);
		}
		return tiling;
	}

	/**
	 * Splits one weighted group into about the given number of partitions within the group's first
	 * predicate. Prefix splits are used when enough are found; otherwise ordered splits are used.
	 * If both fall short, whatever prefix splits exist are used, and the last range always closes
	 * at groupTo.
	 */
	private void addWeightedPredicateSubRanges(List<ScanRange> target, LmdbPrefixRunPlan prefixRunPlan,
			boolean explicit, boolean outgoing, long predicate, int partitions, byte[] groupFrom, byte[] groupTo,
			String indexName) throws IOException {
		var prefixSplits = tripleStore.planPrefixRunSplitValues(txn, prefixRunPlan, -1L, predicate, -1L, -1L, explicit,
				partitions - 1, prefixRunPlan.prefixLength());
		var minimumUsefulSplits = Math.min(partitions - 1, Math.max(1, partitions / 2));
		if (prefixSplits == null || prefixSplits.length < minimumUsefulSplits) {
			var firstRowField = outgoing ? 0 : 2;
			var splits = tripleStore.planOrderedSplits(txn, prefixRunPlan, -1L, predicate, -1L, -1L, explicit,
					partitions - 1, firstRowField);
			if (!splits.isEmpty()) {
				target.addAll(Arrays.asList(
						rawRanges(indexName, splits, groupFrom, groupTo, false, 0L)));
				return;
			}
		}
		byte[] from = groupFrom;
		if (prefixSplits != null) {
			for (var prefix : prefixSplits) {
				var to = encodePrefix(prefix);
				// A split is kept only when it lies strictly between the current low key and
				// groupTo, so the sub-ranges stay non-empty, ascending and inside the group.
				if ((from == null || Arrays.compareUnsigned(from, to) < 0)
						&& (groupTo == null || Arrays.compareUnsigned(to, groupTo) < 0)) {
					target.add(ScanRange.ordinary(new LmdbKeyRange(from, to, indexName)));
					from = to;
				}
			}
		}
		target.add(ScanRange.ordinary(new LmdbKeyRange(from, groupTo, indexName)));
	}

	/**
	 * Accepts only an exact tiling. The first low key and the last high key must be null, each
	 * range must ascend, and each high key must equal the next range's low key. That way the
	 * ranges cover the whole index once. An empty list gives no ranges.
	 */
	private static ScanRange[] validatedTiling(List<ScanRange> rangeList, String indexName) throws IOException {
		var ranges = rangeList.toArray(ScanRange[]::new);
		if (ranges.length == 0) {
			return NO_SCAN_RANGES;
		}
		if (ranges[0].keyRange().lowKey() != null || ranges[ranges.length - 1].keyRange().highKeyExclusive() != null) {
			throw new IOException("weighted adjacency range plan is not open ended on " + indexName);
		}
		for (var i = 0; i < ranges.length; i++) {
			var from = ranges[i].keyRange().lowKey();
			var to = ranges[i].keyRange().highKeyExclusive();
			if (from != null && to != null && Arrays.compareUnsigned(from, to) >= 0) {
				throw new IOException("weighted adjacency range plan is not ascending on " + indexName);
			}
			if (i + 1 < ranges.length && !Arrays.equals(to, ranges[i + 1].keyRange().lowKey())) {
				throw new IOException("weighted adjacency range plan leaves a gap on " + indexName);
			}
		}
		return ranges;
	}

	/**
	 * Builds ranges that cover only the selected predicates, each bounded by its encoded prefix
	 * and that prefix's successor. It gives up when nothing is selected, when there are more
	 * predicates than target ranges (each needs at least one range), when there is no plan, or
	 * when the plan's index does not lead with "p".
	 */
	private ScanRange[] planSelectedPredicateRanges(LmdbPrefixRunPlan prefixRunPlan, LmdbAdjacencyCoverage coverage,
			boolean explicit, boolean outgoing, int targetRanges) throws IOException {
		var selectedPredicateCount = coverage.selectedPredicateCount();
		if (selectedPredicateCount == 0 || selectedPredicateCount > targetRanges || prefixRunPlan == null
				|| !prefixRunPlan.index().toString().startsWith("p")) {
			return NO_SCAN_RANGES;
		}
		var predicateCatalog = selectedPredicateCatalog(coverage);
		var weights = predicateWeights(explicit, predicateCatalog);
		// Partitions follow the weights when there is one weight per predicate. Otherwise the
		// target count is spread evenly.
		var partitions = weights != null && weights.length == selectedPredicateCount
				? LmdbAdjacencyPredicateWorkSplit.apportionPartitions(weights, targetRanges)
				: evenPartitions(selectedPredicateCount, targetRanges);

		var ranges = new ArrayList<ScanRange>(targetRanges);
		for (var i = 0; i < selectedPredicateCount; i++) {
			addSelectedPredicateRanges(ranges, prefixRunPlan, explicit, outgoing, predicateCatalog[i],
					partitions[i]);
		}
		return ranges.toArray(ScanRange[]::new);
	}

	private long[] selectedPredicateCatalog(LmdbAdjacencyCoverage coverage) {
		if (weighedCoverage != coverage) {
			var count = coverage.selectedPredicateCount();
			var predicates = new long[count];
			for (var i = 0; i < count; i++) {
				predicates[i] = coverage.selectedPredicateAt(i);
			}
			weighedCoverage = coverage;
			weighedCoveragePredicates = predicates;
		}
		return weighedCoveragePredicates;
	}

	/**
	 * The caller has already ruled out a zero count. For example, 3 predicates and 8 ranges give
	 * base 2 and extra 2, so [3, 3, 2]; the sum is always targetRanges.
	 */
	private static int[] evenPartitions(int predicateCount, int targetRanges) {
		var partitions = new int[predicateCount];
		var base = targetRanges / predicateCount;
		var extra = targetRanges % predicateCount;
		for (var i = 0; i < predicateCount; i++) {
			partitions[i] = base + (i < extra ? 1 : 0);
		}
		return partitions;
	}

	/**
	 * Each range is tagged with its predicate, so scanBatchedCovered rejects any row from another
	 * predicate. The upper bound is the prefix successor, or null (open) if every prefix byte is
	 * 0xFF.
	 */
	private void addSelectedPredicateRanges(List<ScanRange> ranges, LmdbPrefixRunPlan prefixRunPlan, boolean explicit,
			boolean outgoing, long predicate, int partitions) throws IOException {
		var indexName = prefixRunPlan.index().toString();
		byte[] from = encodePrefix(new long[] { predicate });
		byte[] to = prefixSuccessor(from);
		var prefixSplits = tripleStore.planPrefixRunSplitValues(txn, prefixRunPlan, -1L, predicate, -1L, -1L, explicit,
				partitions - 1, prefixRunPlan.prefixLength());
		var minimumUsefulSplits = Math.min(partitions - 1, Math.max(1, partitions / 2));
		if (prefixSplits == null || prefixSplits.length < minimumUsefulSplits) {
			var rowField = outgoing ? 0 : 2;
			var splits = tripleStore.planOrderedSplits(txn, prefixRunPlan, -1L, predicate, -1L, -1L, explicit,
					partitions - 1, rowField);
			if (!splits.isEmpty()) {
				ranges.addAll(Arrays.asList(rawRanges(indexName, splits, from, to, true, predicate)));
				return;
			}
		}
		var currentFrom = from;
		if (prefixSplits != null) {
			for (var prefix : prefixSplits) {
				var currentTo = encodePrefix(prefix);
				// Splits outside the predicate's bounds, or not above the current low key, are
				// dropped so that each range stays non-empty and within the predicate.
				if (Arrays.compareUnsigned(currentFrom, currentTo) < 0
						&& (to == null || Arrays.compareUnsigned(currentTo, to) < 0)) {
					ranges.add(ScanRange.predicateRange(new LmdbKeyRange(currentFrom, currentTo, indexName),
							predicate));
					currentFrom = currentTo;
				}
			}
		}
		ranges.add(ScanRange.predicateRange(new LmdbKeyRange(currentFrom, to, indexName), predicate));
	}

	/**
	 * Builds splits.size() + 1 consecutive ranges from firstFrom through each split key to
	 * finalTo. A range whose lower split starts with a continuation resumes in the middle of a
	 * row. Predicate-bounded ranges keep their fixed predicate and take only the continuation row;
	 * others take both continuation values from the split.
	 */
	private static ScanRange[] rawRanges(String indexName, List<TripleStore.OrderedSplit> splits, byte[] firstFrom,
			byte[] finalTo, boolean predicateConstrained, long predicate) {
		var ranges = new ScanRange[splits.size() + 1];
		byte[] from = firstFrom;
		TripleStore.OrderedSplit lower = null;
		for (var i = 0; i <= splits.size(); i++) {
			var to = i < splits.size() ? splits.get(i).key() : finalTo;
			var range = new LmdbKeyRange(from, to, indexName);
			if (lower != null && lower.startsWithContinuation()) {
				ranges[i] = predicateConstrained
						? ScanRange.predicateContinuation(range, predicate, lower.continuationRow())
						: new ScanRange(range, true, lower.continuationPredicate(), lower.continuationRow());
			} else {
				ranges[i] = predicateConstrained
						? ScanRange.predicateRange(range, predicate)
						: ScanRange.ordinary(range);
			}
			if (i < splits.size()) {
				lower = splits.get(i);
				from = to;
			}
		}
		return ranges;
	}

	@Override
	public void scanRange(int plane, LmdbAdjacencyCoverage coverage, ScanRange range,
			GroupConsumer consumer) throws IOException {
		// A null range is handled by the interface's default behaviour.
		if (range == null) {
			AdjacencySourceScanner.super.scanRange(plane, coverage, null, consumer);
			return;
		}
		var outgoing = (plane == 0 || plane == 2);
		var explicit = (plane == 0 || plane == 1);

		if (plane < 0 || plane >= 4) {
			throw new IllegalArgumentException("plane out of range: " + plane);
		}

		cursorSeeks++;
		try (var it = tripleStore.getTriplesRangeUsingIndex(txn, -1L, -1L, -1L, -1L, explicit, range.keyRange())) {
			if (coverage.isFull()) {
				scanBatched(it, outgoing, explicit, consumer);
			} else {
				scanBatchedCovered(it, outgoing, explicit, coverage,
						range.predicateConstrained() ? range.constrainedPredicate() : 0L, consumer);
			}
		}
	}

	/**
	 * Sizes the buffer exactly from the unsigned varint lengths, with addExact guarding against
	 * int overflow, and then writes the values in order. The backing array is the encoded prefix.
	 */
	private static byte[] encodePrefix(long[] values) {
		var length = 0;
		for (var value : values) {
			length = Math.addExact(length, Varint.calcLengthUnsigned(value));
		}
		var buffer = ByteBuffer.allocate(length);
		Varint.writeListUnsigned(buffer, values);
		return buffer.array();
	}

	/**
	 * Finds the last byte below 0xFF, increments it and cuts off the rest. The result is the
	 * smallest key above every key with this prefix under unsigned comparison. For example, {05,
	 * FF} gives {06}; all-0xFF input gives null, which means no upper bound.
	 */
	private static byte[] prefixSuccessor(byte[] prefix) {
		var successor = Arrays.copyOf(prefix, prefix.length);
		for (var i = successor.length - 1; i >= 0; i--) {
			var current = Byte.toUnsignedInt(successor[i]);
			if (current != 0xFF) {
				successor[i] = (byte) (current + 1);
				return Arrays.copyOf(successor, i + 1);
			}
		}
		return null;
	}

	/**
	 * Merges the ascending explicit and inferred predicate arrays and skips any value not greater
	 * than the last one emitted. Each predicate is reported once, in unsigned order. For example,
	 * [2, 5] and [2, 9] give 2, 5, 9.
	 */
	@Override
	public void scanPredicates(PredicateConsumer consumer) throws IOException {
		var explicit = distinctPredicates(true);
		var inferred = distinctPredicates(false);
		int left = 0;
		int right = 0;
		long previous = 0L;
		boolean hasPrevious = false;
		while (left < explicit.length || right < inferred.length) {
			long next;
			if (right >= inferred.length) {
				next = explicit[left++];
			} else if (left >= explicit.length) {
				next = inferred[right++];
			} else {
				var compare = Long.compareUnsigned(explicit[left], inferred[right]);
				next = compare <= 0 ? explicit[left++] : inferred[right++];
			}
			if (hasPrevious && Long.compareUnsigned(previous, next) >= 0) {
				continue;
			}
			consumer.predicate(next);
			previous = next;
			hasPrevious = true;
		}
	}

	/**
	 * Uses predicate prefix runs when the store offers a predicate-leading plan. Otherwise it
	 * scans the predicate-ordered iterator and collapses consecutive equal predicates. Both paths
	 * throw if predicates descend. The array starts at 16 slots and doubles when full.
	 */
	private long[] distinctPredicates(boolean explicit) throws IOException {
		long[] values = new long[16];
		int count = 0;
		var predicatePrefixPlan = tripleStore.prefixRunPlan(PREDICATE_PREFIX_FIELDS, -1L, -1L, -1L, -1L);
		if (predicatePrefixPlan != null) {
			cursorSeeks++;
			try (var runs = tripleStore.getPrefixRuns(txn, predicatePrefixPlan, -1L, -1L, -1L, -1L, explicit, false)) {
				while (runs.next()) {
					// Each prefix run counts as one scanned and one matched row.
					cursorRowsScanned++;
					cursorRowsMatched++;
					var predicate = runs.quad()[1];
					if (count > 0 && Long.compareUnsigned(values[count - 1], predicate) > 0) {
						throw new IOException("predicate stream is not unsigned ascending");
					}
					if (count == values.length) {
						values = Arrays.copyOf(values, values.length * 2);
					}
					values[count++] = predicate;
				}
			}
		} else {
			try (var it = incomingIterator(explicit)) {
				var batch = quadBatch();
				long previous = 0L;
				var hasPrevious = false;
				int filled;
				while ((filled = it.fill(batch, BATCH_ROWS)) > 0) {
					cursorRowsScanned += filled;
					cursorRowsMatched += filled;
					for (var i = 0; i < filled; i++) {
						var predicate = batch[i * 4 + 1];
						if (hasPrevious && predicate == previous) {
							continue;
						}
						if (hasPrevious && Long.compareUnsigned(previous, predicate) > 0) {
							throw new IOException("predicate stream is not unsigned ascending");
						}
						if (count == values.length) {
							values = Arrays.copyOf(values, values.length * 2);
						}
						values[count++] = predicate;
						previous = predicate;
						hasPrevious = true;
					}
				}
			}
		}
		return Arrays.copyOf(values, count);
	}

	@Override
	public void scanContexts(ContextConsumer consumer) throws IOException {
		// The default context (id 0) is not reported.
		try (var cit = tripleStore.getContexts(txn)) {
			long[] quad;
			// Each returned array carries the context id in its first slot, and null ends the
			// iteration.
			while ((quad = cit.next()) != null) {
				if (quad[0] != 0L) {
					consumer.context(quad[0]);
				}
			}
		}
	}

	@Override
	public void scanOutgoing(boolean explicit, GroupConsumer consumer) throws IOException {
		// call cursor: scan(-1, -1, -1, -1, explicit, sp) -> expect subject ordered
		cursorSeeks++;
		try (var it = tripleStore.getTriples(txn, StatementOrder.S, -1, -1, -1, -1, explicit)) {
			scanBatched(it, true, explicit, consumer);
		}
	}

	@Override
	public void scanOutgoing(boolean explicit, LmdbAdjacencyCoverage coverage, GroupConsumer consumer)
			throws IOException {
		// Full coverage scans unfiltered, and an empty selection emits nothing.
		if (coverage.isFull()) {
			scanOutgoing(explicit, consumer);
			return;
		}
		if (coverage.selectedPredicateCount() == 0) {
			return;
		}
		var firstPredicate = coverage.selectedPredicateAt(0);
		// The index the store picks for the first selected predicate decides the path for all of
		// them. A "ps" index gives one bounded query per selected predicate; any other index gives
		// one subject-ordered scan with forward seeks.
		var selectedIndex = tripleStore.getIndexName(StatementOrder.S, -1, firstPredicate, -1, -1);
		if (selectedIndex.startsWith("ps")) {
			for (var i = 0; i < coverage.selectedPredicateCount(); i++) {
				var predicate = coverage.selectedPredicateAt(i);
				cursorSeeks++;
				try (var it = tripleStore.getTriples(txn, StatementOrder.S, -1, predicate, -1, -1, explicit)) {
					scanBatched(it, true, explicit, consumer);
				}
			}
			return;
		}
		scanSelectedOutgoingFromSubjectIndex(explicit, coverage, consumer);
	}

	@Override
	public void scanIncoming(boolean explicit, GroupConsumer consumer) throws IOException {
		try (var it = incomingIterator(explicit)) {
			scanBatched(it, false, explicit, consumer);
		}
	}

	@Override
	public void scanIncoming(boolean explicit, LmdbAdjacencyCoverage coverage, GroupConsumer consumer)
			throws IOException {
		if (coverage.isFull()) {
			scanIncoming(explicit, consumer);
			return;
		}
		// Each LMDB query is one contiguous predicate range in the predicate-object order. A dictionary-sorted
		// catalog gives increasing ranges, so output remains predicate,object,subject ordered.
		for (var i = 0; i < coverage.selectedPredicateCount(); i++) {
			var predicate = coverage.selectedPredicateAt(i);
			cursorSeeks++;
			try (var it = tripleStore.getTriples(txn, StatementOrder.P, -1, predicate, -1, -1, explicit)) {
				scanBatched(it, false, explicit, consumer);
			}
		}
	}

	/**
	 * Walks subject-ordered rows and groups the covered ones by subject and predicate. An
	 * uncovered row closes any open group and seeks past the rest of that predicate. For example,
	 * with selected predicates [4, 9], row (10, 5) seeks to (10, 9, 0, 0), and row (10, 12) seeks
	 * to (11, 0, 0, 0).
	 */
	private void scanSelectedOutgoingFromSubjectIndex(boolean explicit, LmdbAdjacencyCoverage coverage,
			GroupConsumer consumer) throws IOException {
		cursorSeeks++;
		try (var it = tripleStore.getTriples(txn, StatementOrder.S, -1, -1, -1, -1, explicit)) {
			long[] quad;
			boolean inGroup = false;
			long groupSubject = 0L;
			long groupPredicate = 0L;
			long n = 0L;
			while ((quad = it.next()) != null) {
				cursorRowsScanned++;
				n++;
				if (n % 100_000_000L == 0L && logger.isInfoEnabled()) {
					logger.info("scanSelectedOutgoing: {}", n);
				}
				var subject = quad[0];
				var predicate = quad[1];
				if (coverage.covers(predicate)) {
					cursorRowsMatched++;
					if (!inGroup || subject != groupSubject || predicate != groupPredicate) {
						if (inGroup) {
							consumer.end();
						}
						consumer.begin(subject, predicate, explicit ? 0 : 2);
						groupSubject = subject;
						groupPredicate = predicate;
						inGroup = true;
					}
					// The second pair value is the row's fourth field, clamped to zero or above.
					consumer.pair(quad[2], Math.max(0L, quad[3]));
					continue;
				}
				cursorRowsSkipped++;
				if (inGroup) {
					consumer.end();
					inGroup = false;
				}
				var nextPredicateIndex = coverage.firstSelectedPredicateAfter(predicate);
				if (nextPredicateIndex < coverage.selectedPredicateCount()) {
					cursorSeeks++;
					it.seekForward(subject, coverage.selectedPredicateAt(nextPredicateIndex), 0L, 0L);
				} else if (subject == -1L) {
					break;
				} else {
					// Local LMDB subjects are nonnegative internal values; -1L is the exclusive upper sentinel.
					cursorSeeks++;
					it.seekForward(subject + 1L, 0L, 0L, 0L);
				}
			}
			if (inGroup) {
				consumer.end();
			}
		}
	}

	/**
	 * Static totals shared by every instance and thread. They feed only the progress log lines.
	 */
	static LongAdder scannedIn = new LongAdder();
	static LongAdder scannedOut = new LongAdder();

	/**
	 * Per-instance row count that sets how often the interrupt check and progress log run.
	 */
	long scanned = 0;

	/**
	 * Rows sit at i * 4 in the buffer. The group key is field 0 for outgoing and field 2 for
	 * incoming, and the paired value is the other one of the two. Only adjacent rows with the same
	 * key and predicate share a group, so the same pair appearing again later starts a new group.
	 */
	private void scanBatched(RecordIterator it, boolean outgoing, boolean explicit, GroupConsumer consumer) {
		var batch = quadBatch();
		boolean inGroup = false;
		long groupKey = 0L;
		long groupPredicate = 0L;
		int filled;
		while ((filled = it.fill(batch, BATCH_ROWS)) > 0) {
			cursorRowsScanned += filled;
			cursorRowsMatched += filled;
			for (var i = 0; i < filled; i++) {
				if (outgoing) {
					scannedOut.increment();
				} else {
					scannedIn.increment();
				}
				var offset = i * 4;
				// Every ten million rows on this instance, the interrupt flag is checked without
				// being cleared, and an interrupted thread stops the scan with a SailException.
				if (++scanned % 10_000_000L == 0) {
					if (Thread.currentThread().isInterrupted()) {
						throw new SailException("Adjacency index building was interrupted");
					}
					if (logger.isInfoEnabled()) {
						logger.info((outgoing ? "scanOutgoing: {}" : "scanIncoming: {}"), (outgoing ? scannedOut.sum() : scannedIn.sum()));
					}
				}
				var key = batch[offset + (outgoing ? 0 : 2)];
				var predicate = batch[offset + 1];
				if (!inGroup || key != groupKey || predicate != groupPredicate) {
					if (inGroup) {
						consumer.end();
					}
					consumer.begin(key, predicate, plane(outgoing, explicit));
					groupKey = key;
					groupPredicate = predicate;
					inGroup = true;
				}
				var n = batch[offset + (outgoing ? 2 : 0)];
				var mult = batch[offset + 3];
				consumer.pair(n, Math.max(0L, mult));
			}
		}
		if (inGroup) {
			consumer.end();
		}
	}

	/**
	 * Same grouping as scanBatched, except that rows with uncovered predicates are skipped,
	 * counted and close the open group, so no group spans a skipped row. Only covered rows count
	 * as matched.
	 */
	private void scanBatchedCovered(RecordIterator it, boolean outgoing, boolean explicit,
			LmdbAdjacencyCoverage coverage, long constrainedPredicate, GroupConsumer consumer) {
		var batch = quadBatch();
		var inGroup = false;
		long groupKey = 0L;
		long groupPredicate = 0L;
		int filled;
		while ((filled = it.fill(batch, BATCH_ROWS)) > 0) {
			cursorRowsScanned += filled;
			for (var i = 0; i < filled; i++) {
				var offset = i * 4;
				var predicate = batch[offset + 1];
				// A predicate-bounded range that yields another predicate means its key bounds are
				// wrong, so the scan fails rather than emit the row.
				if (constrainedPredicate != 0L && predicate != constrainedPredicate) {
					throw new IllegalStateException("predicate-bounded LMDB range for " + constrainedPredicate
							+ " emitted " + predicate);
				}
				if (!coverage.covers(predicate)) {
					cursorRowsSkipped++;
					if (inGroup) {
						consumer.end();
						inGroup = false;
					}
					continue;
				}
				cursorRowsMatched++;
				var key = batch[offset + (outgoing ? 0 : 2)];
				if (!inGroup || key != groupKey || predicate != groupPredicate) {
					if (inGroup) {
						consumer.end();
					}
					consumer.begin(key, predicate, plane(outgoing, explicit));
					groupKey = key;
					groupPredicate = predicate;
					inGroup = true;
				}
				var n = batch[offset + (outgoing ? 2 : 0)];
				var mult = batch[offset + 3];
				consumer.pair(n, Math.max(0L, mult));
			}
		}
		if (inGroup) {
			consumer.end();
		}
	}

	private static int plane(boolean outgoing, boolean explicit) {
		if (outgoing) {
			return explicit ? 0 : 2;
		}
		return explicit ? 1 : 3;
	}

	private RecordIterator incomingIterator(boolean explicit) throws IOException {
		// call cursor: scan(-1, -1, -1, -1, explicit, po) -> expect predicate ordered
		cursorSeeks++;
		return tripleStore.getTriples(txn, StatementOrder.P, -1, -1, -1, -1, explicit);
	}

	/**
	 * Allocated once per instance and shared by every batched scan.
	 */
	private long[] quadBatch() {
		if (quadBatch == null) {
			quadBatch = new long[BATCH_ROWS * 4];
		}
		return quadBatch;
	}

	@Override
	public Telemetry telemetry() {
		return new Telemetry(cursorRowsScanned, cursorRowsMatched, cursorRowsSkipped, cursorSeeks);
	}

	@Override
	public long snapshotRevision() {
		return snapshotRevision;
	}

	@Override
	public long snapshotId() {
		return snapshotId;
	}

	/**
	 * A changed transaction version raises LmdbAdjacencyBuildInvalidatedException. Unless revision
	 * advance is allowed, a data revision that differs from the snapshot revision raises
	 * IOException.
	 */
	@Override
	public void ensureSnapshotValid() throws IOException {
		if (txn.version() != initialTxnVersion) {
			throw new LmdbAdjacencyBuildInvalidatedException();
		}
		if (!allowRevisionAdvance) {
			long currentRevision = tripleStore.getDataRevision();
			if (currentRevision != snapshotRevision) {
				throw new IOException("data revision advanced from " + snapshotRevision + " to " + currentRevision
						+ " during the build; online catch-up requires the commit collector");
			}
		}
	}

	/**
	 * Nothing to release: each scan closes its own iterator, and the transaction is not closed
	 * here.
	 */
	@Override
	public void close() {
	}
}
