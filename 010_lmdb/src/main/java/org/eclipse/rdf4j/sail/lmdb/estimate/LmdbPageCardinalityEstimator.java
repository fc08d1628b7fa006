/*
 * Estimates and counts entries of key ranges in named databases of an LMDB data file, and chooses
 * statement-index orders for binding patterns. Each query runs inside a ReadView that holds the
 * read side of snapshotLock and a SnapshotCache keyed by transaction id, mapping generation and
 * pinning mode. The snapshot carries the meta page, a page cache and parsed named-database
 * headers, and later queries with the same key reuse it. Named databases are resolved through the
 * main database and handed to an LmdbBtreeRangeCounter built over the snapshot. close() takes the
 * write lock, so it waits until every open view is closed.
 */
package org.eclipse.rdf4j.sail.lmdb.estimate;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.BooleanSupplier;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.util.GroupMatcher;
import org.lwjgl.util.lmdb.LMDB;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared LMDB B-tree page/key-prefix estimator.
 *
 * <p>
 * Estimates entry counts of LMDB key ranges from B-tree page and key-prefix samples, and offers exact range counts
 * for pinned read transactions.
 */
public final class LmdbPageCardinalityEstimator implements Closeable {

	/**
	 * Quality-annotated estimate returned by estimateEntriesWithQuality. asEstimate copies each
	 * field one-to-one from a RangeCountResult, so adding a field here means adding it there too.
	 */
	public record Estimate(long entries, boolean exact, boolean exhaustive, long hardLowerBound,
			long hardUpperBound, double effectiveSampleSize, double effectiveSampleFraction,
			double sampledMassFraction, double relativeStandardError, double disagreement,
			double physicalPilotDisagreement, double pilotFinalDisagreement, double directRatioDisagreement,
			boolean lowEffectiveSample, boolean disagreementDetected, boolean additionalEvidenceUsed,
			boolean secondaryEvidenceRecommended, int physicalProbeBudgetUsed, int residualPilotProbeBudgetUsed,
			int residualFinalProbeBudgetUsed, int conditionalProbeBudgetUsed) {
	}

	/**
	 * Work counters for an exact count or prefix scan, read back from the range counter.
	 */
	public record ExactWork(long branchPagesRead, long leafPagesRead, long leafHeadersRead,
			long keyPrefixesRead, long pageCacheHits) {
	}

	public record ExactCount(long entries, ExactWork work) {
	}

	public record PrefixRun(byte[] representativeKey, long entries) {
	}

	/**
	 * Returned by ReadView.prefixRunsExact, which wraps each call so it is checked against the
	 * owning scope.
	 */
	public interface ExactPrefixCursor extends AutoCloseable {
		PrefixRun next() throws IOException;

		ExactWork work();

		@Override
		void close();
	}

	/**
	 * Effective shape of one statement-index order for a binding pattern.
	 *
	 * <p>
	 * Components that are absent from a binding mask are skipped when computing the contiguous prefix; bound
	 * components after that prefix count as residual fields. The range methods return the given value when its
	 * component is part of the prefix, and {@code -1} otherwise.
	 */
	public record IndexShape(int prefixLength, int prefixComponentMask, int residualFieldCount) {
		public long rangeSubject(long subjectId) {
			return rangeValue(0, subjectId);
		}

		public long rangePredicate(long predicateId) {
			return rangeValue(1, predicateId);
		}

		public long rangeObject(long objectId) {
			return rangeValue(2, objectId);
		}

		public long rangeContext(long contextId) {
			return rangeValue(3, contextId);
		}

		private long rangeValue(int componentId, long value) {
			// Bit i of the mask corresponds to component i (s=0, p=1, o=2, c=3), matching the bits
			// set by bindingMask. The -1 for a component outside the prefix is the same value
			// bindingMask treats as unbound.
			return (prefixComponentMask & (1 << componentId)) != 0 ? value : -1L;
		}
	}

	/**
	 * Cardinality estimate or exact count together with its quality measures.
	 */
	public record CardinalityEstimate(double entries, boolean exact, double hardLowerBound, double hardUpperBound,
			double effectiveSampleSize, double effectiveSampleFraction, double sampledMassFraction,
			double relativeStandardError, double disagreement, boolean additionalEvidenceUsed,
			boolean secondaryEvidenceRecommended) {
		/**
		 * An exact count has zero-width bounds, infinite effective sample size, full sample
		 * fraction and zero relative error, so combiners can recognise it without reading the
		 * exact flag.
		 */
		public static CardinalityEstimate exact(double entries) {
			return new CardinalityEstimate(entries, true, entries, entries, Double.POSITIVE_INFINITY, 1.0, 0.0, 0.0,
					1.0, false, false);
		}

		/**
		 * Carries no evidence: bounds are [0, infinity], and error and disagreement are infinite.
		 */
		public static CardinalityEstimate unqualified(double entries) {
			return new CardinalityEstimate(entries, false, 0.0, Double.POSITIVE_INFINITY, 0.0, 0.0, 1.0,
					Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, false, false);
		}
	}

	/**
	 * Per-binding-mask shapes and residual layout scores for one statement-index order.
	 */
	private record IndexLayout(char firstField, IndexShape[] shapesByPattern, int[] residualLayoutScoreByPattern) {
	}

	/**
	 * Primary and secondary statement-index selection for each binding mask.
	 */
	static final class IndexConfiguration {
		/**
		 * One layout per configured physical index, in the order the list was given. The two
		 * arrays below are indexed by binding mask 0..15 and hold layout positions; a secondary
		 * entry is -1 when no secondary applies.
		 */
		private final IndexLayout[] layouts;
		private final int[] primaryIndexByPattern;
		private final int[] secondaryIndexByPattern;

		private IndexConfiguration(IndexLayout[] layouts, int[] primaryIndexByPattern,
				int[] secondaryIndexByPattern) {
			this.layouts = layouts;
			this.primaryIndexByPattern = primaryIndexByPattern;
			this.secondaryIndexByPattern = secondaryIndexByPattern;
		}

		int primaryIndex(int bindingMask) {
			// validateBindingMask rejects any bit above the four component bits before the array
			// is read.
			return primaryIndexByPattern[validateBindingMask(bindingMask)];
		}

		int secondaryIndex(int bindingMask) {
			return secondaryIndexByPattern[validateBindingMask(bindingMask)];
		}

		IndexShape indexShape(int index, int bindingMask) {
			// Index positions refer to the order of the list passed to configureIndexes.
			if (index < 0 || index >= layouts.length) {
				throw new IllegalArgumentException("Invalid index layout: " + index);
			}
			return layouts[index].shapesByPattern()[validateBindingMask(bindingMask)];
		}
	}

	private static final Logger logger = LoggerFactory.getLogger(LmdbPageCardinalityEstimator.class);

	private static final int STATEMENT_COMPONENT_COUNT = 4;
	/**
	 * Sixteen binding masks, one per subset of subject, predicate, object and context.
	 */
	private static final int BINDING_SHAPE_COUNT = 1 << STATEMENT_COMPONENT_COUNT;
	private final LmdbDataFile dataFile;
	/**
	 * Each open ReadView holds one read lock from acquisition in snapshot() until its close().
	 * close() of the estimator needs the write lock, so it cannot proceed while any view is open.
	 */
	private final ReentrantReadWriteLock snapshotLock = new ReentrantReadWriteLock();
	/**
	 * Most recently built snapshot. snapshot() reuses it when the next request matches, and
	 * replaces it otherwise.
	 */
	private volatile SnapshotCache lastSnapshot;
	private boolean closed;
	/**
	 * Null until configureIndexes is called; primaryIndex, secondaryIndex and indexShape throw
	 * until then.
	 */
	private IndexConfiguration indexConfiguration;

	/**
	 * Opens an estimator over a filesystem {@code data.mdb} without an LMDB environment handle.
	 *
	 * @param dataMdbFile filesystem path to {@code data.mdb}
	 */
	public LmdbPageCardinalityEstimator(File dataMdbFile) throws IOException {
		// Environment 0 means no LMDB environment handle, so only unpinned, file-based snapshots
		// are used.
		this(dataMdbFile, 0);
	}

	/**
	 * Opens an estimator over {@code data.mdb} and an LMDB environment handle. {@code environment} may be {@code 0}.
	 */
	public LmdbPageCardinalityEstimator(File dataMdbFile, long environment) throws IOException {
		this.dataFile = new LmdbDataFile(dataMdbFile, environment);
	}

	/**
	 * Opens an estimator over an LMDB environment and its main database handle.
	 */
	public LmdbPageCardinalityEstimator(File dataMdbFile, long environment, int mainDatabase) throws IOException {
		// Supplying a main database handle only makes sense together with an environment, so both
		// are checked before the data file is opened.
		if (environment == 0L) {
			throw new IllegalArgumentException("An LMDB environment is required when a main database handle is supplied");
		}
		if (mainDatabase < 0) {
			throw new IllegalArgumentException("Invalid LMDB main database handle " + mainDatabase);
		}
		this.dataFile = new LmdbDataFile(dataMdbFile, environment, mainDatabase);
	}

	/**
	 * Creates an estimation scope for one pinned read-only LMDB transaction.
	 */
	public ReadView readTransaction(long transaction) throws IOException {
		if (transaction == 0L) {
			throw new IllegalArgumentException("A pinned read-only LMDB transaction is required");
		}
		// The transaction id selects which meta page to read. The handle itself is kept so the
		// snapshot can be tied to the transaction's native mapping.
		long transactionId = LMDB.mdb_txn_id(transaction);
		// Epoch 0 with reconcile=false makes snapshot() compare the native map address and size on
		// each reuse, rather than validating against a generation.
		return new ReadView(snapshot(transactionId, transaction, 0L, false));
	}

	/**
	 * Creates an estimation scope for a pinned read-only LMDB transaction whose native mapping is validated for the
	 * given mapping generation.
	 */
	public ReadView readTransaction(long transaction, long interactionEpoch) throws IOException {
		if (transaction == 0L) {
			throw new IllegalArgumentException("A pinned read-only LMDB transaction is required");
		}
		long transactionId = LMDB.mdb_txn_id(transaction);
		// reconcile=true makes a cache hit validate the native map against the cached meta instead
		// of rebuilding it, and the epoch becomes part of the cache key.
		return new ReadView(snapshot(transactionId, transaction, interactionEpoch, true));
	}

	/**
	 * Owner-confined estimation scope that pins and reuses one LMDB snapshot.
	 */
	public final class ReadView implements AutoCloseable {
		/**
		 * The read hold of a ReentrantReadWriteLock belongs to the thread that acquired it. Only
		 * the creating thread may use or close the view, so the unlock in close() happens on the
		 * thread that owns the hold.
		 */
		private final Thread owner = Thread.currentThread();
		/**
		 * Set to null by close(); every later use through openSnapshot then fails.
		 */
		private SnapshotCache snapshot;

		private ReadView(SnapshotCache snapshot) {
			this.snapshot = snapshot;
		}

		public long totalEntries(String tableName) throws IOException {
			LmdbDb table = namedDb(openSnapshot(), tableName);
			// A table missing from the main database counts as zero entries, not as an error.
			return table == null ? 0L : table.entries();
		}

		public long estimateEntries(String tableName, byte[] lowerBound, int lowerBoundLength, byte[] upperBound,
				int upperBoundLength, GroupMatcher groupMatcher, int residualPredicateAtomCount)
				throws IOException {
			return estimateEntriesDetailed(openSnapshot(), tableName, lowerBound, lowerBoundLength, upperBound,
					upperBoundLength, groupMatcher, residualPredicateAtomCount).entries;
		}

		public Estimate estimateEntriesWithQuality(String tableName, byte[] lowerBound, int lowerBoundLength,
				byte[] upperBound, int upperBoundLength, GroupMatcher groupMatcher,
				int residualPredicateAtomCount) throws IOException {
			return asEstimate(estimateEntriesDetailed(openSnapshot(), tableName, lowerBound, lowerBoundLength,
					upperBound, upperBoundLength, groupMatcher, residualPredicateAtomCount));
		}

		public ExactCount countEntriesExact(String tableName, byte[] lowerKey, int lowerKeyLength,
				boolean lowerInclusive, byte[] upperKey, int upperKeyLength, boolean upperInclusive,
				BooleanSupplier cancelled) throws IOException {
			// The owner and open-scope checks run first, then the null check on cancelled, then
			// one cancellation check before any page is read.
			SnapshotCache snapshot = openSnapshot();
			Objects.requireNonNull(cancelled, "cancelled");
			LmdbBtreeRangeCounter.checkCancelled(cancelled);
			// Exact counting is refused (null) when the meta page found for this snapshot belongs
			// to a different transaction id than the one requested.
			if (snapshot.meta.txnId() != snapshot.txnId) {
				return null;
			}
			LmdbDb table = namedDb(snapshot, tableName);
			// Only databases with zero flags are counted exactly; any flagged database yields
			// null.
			if (table != null && table.flags() != 0) {
				return null;
			}
			return exactCounter(snapshot, tableName).countEntriesExact(table, lowerKey, lowerKeyLength,
					lowerInclusive, upperKey, upperKeyLength, upperInclusive, cancelled);
		}

		public ExactPrefixCursor prefixRunsExact(String tableName, byte[] lowerKey, int lowerKeyLength,
				boolean lowerInclusive, byte[] upperKey, int upperKeyLength, boolean upperInclusive,
				int prefixFieldCount, BooleanSupplier cancelled) throws IOException {
			SnapshotCache snapshot = openSnapshot();
			Objects.requireNonNull(cancelled, "cancelled");
			LmdbBtreeRangeCounter.checkCancelled(cancelled);
			if (snapshot.meta.txnId() != snapshot.txnId) {
				return null;
			}
			LmdbDb table = namedDb(snapshot, tableName);
			if (table != null && table.flags() != 0) {
				return null;
			}
			// The underlying cursor reads through this snapshot's page cache. The wrapper below
			// keeps it tied to the view's lifetime.
			final var cursor = exactCounter(snapshot, tableName).prefixRunsExact(table, lowerKey,
					lowerKeyLength, lowerInclusive, upperKey, upperKeyLength, upperInclusive, prefixFieldCount,
					cancelled);
			return new ExactPrefixCursor() {
				@Override
				public PrefixRun next() throws IOException {
					// Re-checking the owner and open state on each step means the cursor cannot be
					// advanced after its ReadView has been closed.
					openSnapshot();
					return cursor.next();
				}

				@Override
				public ExactWork work() {
					openSnapshot();
					return cursor.work();
				}

				@Override
				public void close() {
					// Closing only checks the owner, so a cursor can still be closed after its
					// view is closed.
					checkOwner();
					cursor.close();
				}
			};
		}

		/**
		 * A new counter per call, sharing the snapshot's page cache, so pages read by earlier
		 * queries in this snapshot are hits. The identity separates cached pages by table name.
		 */
		private LmdbBtreeRangeCounter exactCounter(SnapshotCache snapshot, String tableName) {
			return new LmdbBtreeRangeCounter(dataFile, snapshot.meta, snapshot.pageCache,
					stableDatabaseIdentity(tableName));
		}

		private SnapshotCache openSnapshot() {
			checkOwner();
			if (snapshot == null) {
				throw new IllegalStateException("LMDB estimation scope is closed");
			}
			return snapshot;
		}

		private void checkOwner() {
			if (Thread.currentThread() != owner) {
				throw new IllegalStateException("LMDB estimation scope must be used by its creating thread");
			}
		}

		@Override
		public void close() {
			checkOwner();
			if (snapshot != null) {
				// Clearing the field before unlocking makes a second close() a no-op, so the read
				// lock is released exactly once.
				snapshot = null;
				snapshotLock.readLock().unlock();
			}
		}
	}

	public void configureIndexes(List<String> physicalIndexes) {
		// Replaces any earlier configuration as a whole. Invalid input throws before the field
		// changes.
		this.indexConfiguration = createIndexConfiguration(physicalIndexes);
	}

	static IndexConfiguration createIndexConfiguration(List<String> physicalIndexes) {
		if (physicalIndexes.isEmpty()) {
			throw new IllegalArgumentException("At least one LMDB statement index is required");
		}
		IndexLayout[] layouts = new IndexLayout[physicalIndexes.size()];
		for (int index = 0; index < physicalIndexes.size(); index++) {
			layouts[index] = createIndexLayout(physicalIndexes.get(index));
		}
		int[] primaryIndexes = new int[BINDING_SHAPE_COUNT];
		int[] secondaryIndexes = new int[BINDING_SHAPE_COUNT];
		// Primary and secondary choices are computed eagerly for all sixteen masks, so later
		// lookups are plain array reads.
		for (int pattern = 0; pattern < BINDING_SHAPE_COUNT; pattern++) {
			int primary = selectPrimaryIndex(layouts, pattern);
			primaryIndexes[pattern] = primary;
			secondaryIndexes[pattern] = selectSecondaryIndex(layouts, primary, pattern);
		}
		return new IndexConfiguration(layouts, primaryIndexes, secondaryIndexes);
	}

	public static int bindingMask(long subjectId, long predicateId, long objectId, long contextId) {
		// A non-negative id counts as bound; any negative id (such as the -1 from IndexShape)
		// leaves that bit clear. Example: subject 5, predicate -1, object 9, context -1 gives 1|4
		// = 5.
		return (subjectId >= 0 ? 1 : 0)
				| (predicateId >= 0 ? 2 : 0)
				| (objectId >= 0 ? 4 : 0)
				| (contextId >= 0 ? 8 : 0);
	}

	public int primaryIndex(int bindingMask) {
		return configuredIndexes().primaryIndex(bindingMask);
	}

	public int secondaryIndex(int bindingMask) {
		return configuredIndexes().secondaryIndex(bindingMask);
	}

	public IndexShape indexShape(int index, int bindingMask) {
		return configuredIndexes().indexShape(index, bindingMask);
	}

	private IndexConfiguration configuredIndexes() {
		if (indexConfiguration == null) {
			throw new IllegalStateException("LMDB statement indexes have not been configured");
		}
		return indexConfiguration;
	}

	/**
	 * Combines estimates for two disjoint databases. The result is exact only when both inputs are exact.
	 */
	public static CardinalityEstimate combineDatabaseEstimates(Estimate left, Estimate right) {
		// Summed in double so two large long counts cannot overflow.
		double count = (double) left.entries() + right.entries();
		if (left.exact() && right.exact()) {
			return CardinalityEstimate.exact(count);
		}
		double lower = (double) left.hardLowerBound() + right.hardLowerBound();
		double upper = (double) left.hardUpperBound() + right.hardUpperBound();
		// Each non-exact part's standard deviation is its count times its relative error; a
		// missing or negative error counts as 1.0.
		double leftStandardDeviation = left.exact() ? 0.0
				: left.entries() * finiteQuality(left.relativeStandardError(), 1.0);
		double rightStandardDeviation = right.exact() ? 0.0
				: right.entries() * finiteQuality(right.relativeStandardError(), 1.0);
		// Independent errors add in quadrature. Example: 100 entries at 0.1 and 300 at 0.2 give
		// deviations 10 and 60, hypot 60.83, relative error 60.83/400 = 0.152. With a zero total,
		// the larger of the two errors is kept.
		double relativeStandardError = count > 0.0
				? Math.hypot(leftStandardDeviation, rightStandardDeviation) / count
				: Math.max(finiteQuality(left.relativeStandardError(), 0.0),
						finiteQuality(right.relativeStandardError(), 0.0));
		double effectiveSampleSize = combinedEffectiveSampleSize(count, left, right);
		// Coverage figures are averaged weighted by each side's entry count; an empty pair falls
		// back to full sample fraction and zero sampled mass.
		double effectiveSampleFraction = weightedQualityAverage(left.entries(), left.effectiveSampleFraction(),
				right.entries(), right.effectiveSampleFraction(), 1.0);
		double sampledMassFraction = weightedQualityAverage(left.entries(), left.sampledMassFraction(),
				right.entries(), right.sampledMassFraction(), 0.0);
		double disagreement = Math.max(left.disagreement(), right.disagreement());
		// A secondary layout is recommended if either side asks for one, has a low effective
		// sample, or reports disagreement above 6.25.
		boolean secondaryRecommended = left.secondaryEvidenceRecommended()
				|| right.secondaryEvidenceRecommended() || left.lowEffectiveSample() || right.lowEffectiveSample()
				|| left.disagreement() > 6.25 || right.disagreement() > 6.25;
		return new CardinalityEstimate(count, false, lower, upper, effectiveSampleSize, effectiveSampleFraction,
				sampledMassFraction, relativeStandardError, disagreement,
				left.additionalEvidenceUsed() || right.additionalEvidenceUsed(), secondaryRecommended);
	}

	/**
	 * Combines two useful physical-index estimates for one finite pattern. Exact counts and intersected hard bounds take
	 * precedence; otherwise an effective-sample, spread-aware log-space average is used.
	 */
	public static CardinalityEstimate combineIndexEstimates(CardinalityEstimate first,
			CardinalityEstimate second) {
		// A negative or non-finite side carries no usable count, so the other side is returned
		// unchanged, even if it is unusable too.
		if (!Double.isFinite(first.entries()) || first.entries() < 0.0) {
			return second;
		}
		if (!Double.isFinite(second.entries()) || second.entries() < 0.0) {
			return first;
		}
		// The first exact input wins outright, with no merging of bounds.
		if (first.exact()) {
			return first;
		}
		if (second.exact()) {
			return second;
		}
		double firstWeight = layoutQualityWeight(first);
		double secondWeight = layoutQualityWeight(second);
		// Share of the first estimate in the log-space blend; two zero weights split evenly.
		// layoutQualityWeight floors at 0.01, so zero weights do not occur from it.
		double firstFraction = firstWeight + secondWeight > 0.0
				? firstWeight / (firstWeight + secondWeight)
				: 0.5;
		double mutualDisagreement = multiplicativeLayoutDisagreement(first.entries(), second.entries());
		// When the two counts differ by more than a factor 2.5, neither side may dominate: the
		// first share is clamped to [0.35, 0.65].
		if (mutualDisagreement > 2.5) {
			firstFraction = Math.max(0.35, Math.min(0.65, firstFraction));
		}
		// Weighted geometric mean of count+1. Example: 99 and 999 with weights 3 and 1 give share
		// 0.75, clamped to 0.65 since they differ tenfold; exp(0.65 ln 100 + 0.35 ln 1000) - 1 ≈
		// 223.
		double combined = Math.expm1(Math.log1p(first.entries()) * firstFraction
				+ Math.log1p(second.entries()) * (1.0 - firstFraction));
		double lower = Math.max(first.hardLowerBound(), second.hardLowerBound());
		double upper = Math.min(first.hardUpperBound(), second.hardUpperBound());
		// The blend is clamped to the intersection of both hard bounds. When the intersections are
		// disjoint, no value satisfies both, so the heavier estimate is returned whole, preferring
		// the first on a tie.
		if (lower <= upper) {
			combined = Math.max(lower, Math.min(upper, combined));
		} else {
			logger.debug("Page-estimator layout hard bounds disagree: first=[{},{}], second=[{},{}]",
					first.hardLowerBound(), first.hardUpperBound(), second.hardLowerBound(),
					second.hardUpperBound());
			return firstWeight >= secondWeight ? first : second;
		}
		// The reported sample size is the sum of the two quality weights, not of the input sample
		// sizes.
		double effectiveSampleSize = firstWeight + secondWeight;
		double relativeStandardError = Math.min(first.relativeStandardError(), second.relativeStandardError());
		return new CardinalityEstimate(combined, false, lower, upper, effectiveSampleSize,
				Math.max(first.effectiveSampleFraction(), second.effectiveSampleFraction()),
				Math.min(first.sampledMassFraction(), second.sampledMassFraction()), relativeStandardError,
				Math.max(Math.max(first.disagreement(), second.disagreement()), mutualDisagreement), true, false);
	}

	private static IndexLayout createIndexLayout(String physicalIndex) {
		// An order must name each of s, p, o and c exactly once; wrong length, unknown letter or
		// repeated letter throws.
		if (physicalIndex.length() != STATEMENT_COMPONENT_COUNT) {
			throw new IllegalArgumentException("Invalid LMDB statement index: " + physicalIndex);
		}
		int[] fieldComponents = new int[STATEMENT_COMPONENT_COUNT];
		int seen = 0;
		for (int i = 0; i < fieldComponents.length; i++) {
			int component = componentIndex(physicalIndex.charAt(i));
			int bit = 1 << component;
			if ((seen & bit) != 0) {
				throw new IllegalArgumentException("Duplicate component in LMDB statement index: " + physicalIndex);
			}
			seen |= bit;
			fieldComponents[i] = component;
		}

		IndexShape[] shapes = new IndexShape[BINDING_SHAPE_COUNT];
		int[] residualLayoutScores = new int[BINDING_SHAPE_COUNT];
		for (int pattern = 0; pattern < BINDING_SHAPE_COUNT; pattern++) {
			int prefixLength = 0;
			int prefixMask = 0;
			int residualLayoutScore = 0;
			// Walks key fields in index order. A bound field extends the usable prefix only while
			// every earlier field was bound too.
			for (int field = 0; field < fieldComponents.length; field++) {
				int component = fieldComponents[field];
				int componentBit = 1 << component;
				if ((pattern & componentBit) == 0) {
					continue;
				}
				int residualIndex = fieldComponents.length - field - 1;
				// Each bound field adds a nibble weighted by its position, so a field bound
				// earlier in the key outweighs any number of later ones. Example "spoc" with s and
				// o bound (mask 5): 1<<12 + 1<<4 = 4112, prefix length 1, mask 1, one residual
				// field.
				residualLayoutScore += 1 << residualIndex * 4;
				if (prefixLength == field) {
					prefixLength++;
					prefixMask |= componentBit;
				}
			}
			shapes[pattern] = new IndexShape(prefixLength, prefixMask,
					Integer.bitCount(pattern) - prefixLength);
			residualLayoutScores[pattern] = residualLayoutScore;
		}
		// The first letter is kept so the secondary selection can prefer an order whose top key
		// level differs.
		return new IndexLayout(physicalIndex.charAt(0), shapes, residualLayoutScores);
	}

	private static int componentIndex(char component) {
		switch (component) {
		case 's':
			return 0;
		case 'p':
			return 1;
		case 'o':
			return 2;
		case 'c':
			return 3;
		default:
			throw new IllegalArgumentException("Invalid LMDB statement-index component: " + component);
		}
	}

	private static int selectPrimaryIndex(IndexLayout[] layouts, int bindingMask) {
		int bestIndex = -1;
		int bestPrefix = -1;
		int bestResidualLayoutScore = Integer.MIN_VALUE;
		for (int index = 0; index < layouts.length; index++) {
			IndexLayout layout = layouts[index];
			int prefix = layout.shapesByPattern()[bindingMask].prefixLength();
			int residualLayoutScore = layout.residualLayoutScoreByPattern()[bindingMask];
			// Longest contiguous bound prefix wins; ties go to the higher residual score, then to
			// the earlier index. Prefix starts at -1, so the first layout is always taken and a
			// non-empty list never yields -1.
			if (prefix > bestPrefix
					|| prefix == bestPrefix && residualLayoutScore > bestResidualLayoutScore) {
				bestIndex = index;
				bestPrefix = prefix;
				bestResidualLayoutScore = residualLayoutScore;
			}
		}
		return bestIndex;
	}

	private static int selectSecondaryIndex(IndexLayout[] layouts, int primaryIndex, int bindingMask) {
		// A secondary is only chosen when some component is bound but the primary, which has the
		// longest prefix, has none. Then every layout has prefix 0 and the check below skips none.
		if (bindingMask == 0 || layouts[primaryIndex].shapesByPattern()[bindingMask].prefixLength() != 0) {
			return -1;
		}
		char primaryFirstField = layouts[primaryIndex].firstField();
		int bestIndex = -1;
		boolean bestDiffersAtFirstLevel = false;
		int bestResidualLayoutScore = Integer.MIN_VALUE;
		for (int index = 0; index < layouts.length; index++) {
			if (index == primaryIndex) {
				continue;
			}
			IndexLayout layout = layouts[index];
			if (layout.shapesByPattern()[bindingMask].prefixLength() != 0) {
				continue;
			}
			boolean differentFirst = layout.firstField() != primaryFirstField;
			int residualLayoutScore = layout.residualLayoutScoreByPattern()[bindingMask];
			// Prefers an order whose first field differs from the primary's, then the higher
			// residual score. Returns -1 when the primary is the only layout.
			if (bestIndex == -1
					|| differentFirst && !bestDiffersAtFirstLevel
					|| differentFirst == bestDiffersAtFirstLevel
							&& residualLayoutScore > bestResidualLayoutScore) {
				bestIndex = index;
				bestDiffersAtFirstLevel = differentFirst;
				bestResidualLayoutScore = residualLayoutScore;
			}
		}
		return bestIndex;
	}

	private static int validateBindingMask(int bindingMask) {
		// Any bit outside the low four rejects the mask, including negative values.
		if ((bindingMask & ~(BINDING_SHAPE_COUNT - 1)) != 0) {
			throw new IllegalArgumentException("Invalid binding mask: " + bindingMask);
		}
		return bindingMask;
	}

	/**
	 * Weight of a layout estimate from its effective sample size and coverage, discounted by its relative error and
	 * reported disagreement. Exact counts are handled by {@code combineIndexEstimates} before this weight is used.
	 */
	private static double layoutQualityWeight(CardinalityEstimate layout) {
		// An infinite sample size, as from an exact count, is capped at one million so the weight
		// stays finite.
		double effectiveSampleSize = Double.isFinite(layout.effectiveSampleSize())
				? Math.max(1.0, layout.effectiveSampleSize())
				: 1_000_000.0;
		double coverage = Math.max(0.05, Math.min(1.0, layout.effectiveSampleFraction()));
		double relativeStandardError = finiteQuality(layout.relativeStandardError(), 1.0);
		double disagreement = Math.max(1.0, finiteQuality(layout.disagreement(), 100.0));
		// Weight = n·coverage / ((1 + n·rse²)·√disagreement). Example: n=100, coverage 0.5, rse
		// 0.1, disagreement 4 gives 50 / (2·2) = 12.5, halved to 6.25 if a secondary is
		// recommended. The 0.01 floor keeps both weights positive.
		double quality = effectiveSampleSize * coverage / ((1.0 + effectiveSampleSize
				* relativeStandardError * relativeStandardError) * Math.sqrt(disagreement));
		if (layout.secondaryEvidenceRecommended()) {
			quality *= 0.5;
		}
		return Math.max(0.01, quality);
	}

	private static double combinedEffectiveSampleSize(double totalCount, Estimate left, Estimate right) {
		// An empty total keeps the smaller of the two reported sample sizes.
		if (totalCount <= 0.0) {
			return Math.min(left.effectiveSampleSize(), right.effectiveSampleSize());
		}
		double inverseVariance = effectiveVarianceDenominator(left) + effectiveVarianceDenominator(right);
		// Exact or empty parts add no variance; if both add none, the combined sample is infinite.
		// Example: 100 entries at n=25 and 300 at n=100 give 400 + 900; 400² / 1300 ≈ 123.
		return inverseVariance <= 0.0 ? Double.POSITIVE_INFINITY : totalCount * totalCount / inverseVariance;
	}

	private static double effectiveVarianceDenominator(Estimate part) {
		if (part.exact() || part.entries() <= 0L) {
			return 0.0;
		}
		double n = Math.max(1.0, finiteQuality(part.effectiveSampleSize(), 1.0));
		return (double) part.entries() * part.entries() / n;
	}

	private static double weightedQualityAverage(long leftWeight, double leftQuality, long rightWeight,
			double rightQuality, double emptyValue) {
		double totalWeight = (double) leftWeight + rightWeight;
		if (totalWeight <= 0.0) {
			return emptyValue;
		}
		return (leftWeight * finiteQuality(leftQuality, emptyValue)
				+ rightWeight * finiteQuality(rightQuality, emptyValue)) / totalWeight;
	}

	private static double finiteQuality(double value, double defaultValue) {
		// Negative, NaN and infinite qualities are replaced by the caller's default.
		return Double.isFinite(value) && value >= 0.0 ? value : defaultValue;
	}

	private static double multiplicativeLayoutDisagreement(double leftEstimate, double rightEstimate) {
		// Adding one to each side keeps the ratio defined when a count is zero. Example: 0 and 9
		// give a disagreement of 10.
		double left = Math.max(0.0, leftEstimate) + 1.0;
		double right = Math.max(0.0, rightEstimate) + 1.0;
		return Math.max(left / right, right / left);
	}

	public long estimateEntries(long transactionId, String tableName, byte[] boundLower, int boundLowerLength,
			byte[] boundUpper, int boundUpperLength, GroupMatcher matcher) throws IOException {
		return estimateEntries(transactionId, tableName, boundLower, boundLowerLength, boundUpper,
				boundUpperLength, matcher, matcher == null ? 0 : 1);
	}

	public long estimateEntries(long transactionId, String tableName, byte[] boundLower, int boundLowerLength,
			byte[] boundUpper, int boundUpperLength, GroupMatcher matcher, int residualPredicateAtomCount)
			throws IOException {
		return estimateEntriesDetailed(transactionId, tableName, boundLower, boundLowerLength, boundUpper,
				boundUpperLength, matcher, residualPredicateAtomCount).entries;
	}

	public Estimate estimateEntriesWithQuality(long transactionId, String tableName, byte[] boundLower,
			int boundLowerLength, byte[] boundUpper, int boundUpperLength, GroupMatcher matcher,
			int residualPredicateAtomCount) throws IOException {
		RangeCountResult result = estimateEntriesDetailed(transactionId, tableName, boundLower, boundLowerLength,
				boundUpper, boundUpperLength, matcher, residualPredicateAtomCount);
		return asEstimate(result);
	}

	private static Estimate asEstimate(RangeCountResult result) {
		return new Estimate(result.entries, result.exact, result.exhaustive, result.hardLowerBound,
				result.hardUpperBound, result.effectiveSampleSize, result.effectiveSampleFraction,
				result.sampledMassFraction, result.relativeStandardError, result.disagreement,
				result.physicalPilotDisagreement, result.pilotFinalDisagreement,
				result.directRatioDisagreement, result.lowEffectiveSample, result.disagreementDetected,
				result.additionalEvidenceUsed, result.secondaryEvidenceRecommended,
				result.physicalProbeBudgetUsed, result.residualPilotProbeBudgetUsed,
				result.residualFinalProbeBudgetUsed, result.conditionalProbeBudgetUsed);
	}

	RangeCountResult estimateEntriesDetailed(long transactionId, String tableName, byte[] boundLower,
			int boundLowerLength, byte[] boundUpper, int boundUpperLength, GroupMatcher matcher,
			int residualPredicateAtomCount) throws IOException {
		// Opens an unpinned scope for the id, which is closed again here, so the read lock is
		// released before returning.
		try (ReadView scope = readTransactionById(transactionId)) {
			return estimateEntriesDetailed(scope.openSnapshot(), tableName, boundLower, boundLowerLength, boundUpper,
					boundUpperLength, matcher, residualPredicateAtomCount);
		}
	}

	private RangeCountResult estimateEntriesDetailed(SnapshotCache snapshot, String tableName,
			byte[] boundLower, int boundLowerLength, byte[] boundUpper, int boundUpperLength,
			GroupMatcher matcher, int residualPredicateAtomCount) throws IOException {
		LmdbDb table = namedDb(snapshot, tableName);

		// A missing or empty table gives an exact, exhaustive zero with bounds [0, 0]; the other
		// quality fields keep the defaults of RangeCountResult.
		if (table == null || table.isEmpty()) {
			RangeCountResult result = new RangeCountResult();
			result.exact = true;
			result.exhaustive = true;
			result.hardLowerBound = 0L;
			result.hardUpperBound = 0L;
			result.mode = RangeCountResult.Mode.EXACT_EMPTY;
			return result;
		}

		LmdbBtreeRangeCounter counter = new LmdbBtreeRangeCounter(dataFile, snapshot.meta,
				snapshot.pageCache, stableDatabaseIdentity(tableName));
		// A negative atom count is treated as zero.
		return counter.estimateRange(table, boundLower, boundLowerLength, boundUpper, boundUpperLength, matcher,
				Math.max(0, residualPredicateAtomCount));
	}

	/**
	 * Experimental rank propagation. The keys must be sorted in ascending LMDB byte order and belong to {@code tableName}.
	 */
	@Experimental
	public long[] estimateEntryRanks(long transactionId, String tableName, byte[][] sortedKeys) throws IOException {
		long[] ranks = new long[sortedKeys.length];
		try (ReadView scope = readTransactionById(transactionId)) {
			SnapshotCache snapshot = scope.openSnapshot();
			LmdbDb table = namedDb(snapshot, tableName);
			// A missing or empty table leaves every rank at zero.
			if (table == null || table.isEmpty()) {
				return ranks;
			}
			// This counter is built without the snapshot's page cache or a database identity.
			LmdbBtreeRangeCounter counter = new LmdbBtreeRangeCounter(dataFile, snapshot.meta);
			long entries = table.entries();
			long previousRank = 0L;
			for (int i = 0; i < sortedKeys.length; i++) {
				byte[] key = sortedKeys[i];
				double cumulativeProbability = counter.estimateRankFraction(table, key, key.length);
				// Ranks are clamped between the previous rank and the table size, so the result
				// never decreases. Example: 1000 entries, fractions 0.2 then 0.15 give 200 then
				// 200.
				long rank = Math.min(entries,
						Math.max(previousRank, Math.round(cumulativeProbability * entries)));
				ranks[i] = rank;
				previousRank = rank;
			}
		}
		return ranks;
	}

	public long totalEntries(long transactionId, String tableName) throws IOException {
		try (ReadView scope = readTransactionById(transactionId)) {
			LmdbDb db = namedDb(scope.openSnapshot(), tableName);
			return db == null ? 0L : db.entries();
		}
	}

	private ReadView readTransactionById(long transactionId) throws IOException {
		// Transaction handle 0 makes the snapshot unpinned: the meta is read from the file for
		// this id, with no native mapping attached.
		return new ReadView(snapshot(transactionId, 0L, 0L, false));
	}

	@Override
	public void close() throws IOException {
		// A thread holding a read lock cannot acquire the write lock of a ReentrantReadWriteLock
		// and would wait forever, so this case fails fast instead.
		if (snapshotLock.getReadHoldCount() > 0) {
			throw new IllegalStateException("Cannot close the LMDB page cardinality estimator while an active "
					+ "LMDB estimation/read scope is held by the calling thread");
		}
		// Waits for every open ReadView to release its read lock. The closed flag makes repeat
		// calls no-ops.
		snapshotLock.writeLock().lock();
		try {
			if (!closed) {
				closed = true;
				lastSnapshot = null;
				dataFile.close();
			}
		} finally {
			snapshotLock.writeLock().unlock();
		}
	}

	private SnapshotCache snapshot(long transactionId, long transaction, long interactionEpoch,
			boolean reconcileInteraction) throws IOException {
		// On success the read lock stays held and passes to the returned ReadView.
		// retainLock=false releases it on any exception or closed state.
		snapshotLock.readLock().lock();
		boolean retainLock = false;
		try {
			if (closed) {
				throw new IOException("LMDB page cardinality estimator is closed");
			}
			boolean pinned = transaction != 0L;
			SnapshotCache snapshot = lastSnapshot;
			// A cache hit needs the same transaction id, mapping generation, pinning and reconcile
			// mode.
			if (snapshot != null && snapshot.matches(transactionId, interactionEpoch, pinned, reconcileInteraction)) {
				// An unpinned snapshot depends only on the file meta, so it is reused as is.
				if (!pinned) {
					retainLock = true;
					return snapshot;
				}
				if (reconcileInteraction) {
					dataFile.validateNativeMap(snapshot.meta, transaction, transactionId);
					retainLock = true;
					return snapshot;
				}
				// Without a generation to validate against, the transaction's current native map
				// is fetched again. The cached snapshot is reused only if the map address and size
				// are unchanged.
				LmdbMeta live = dataFile.withNativeMap(snapshot.meta, snapshot.anchor,
						transaction, transactionId);
				if (snapshot.meta.nativeMapAddress() == live.nativeMapAddress()
						&& snapshot.meta.nativeMappedSize() == live.nativeMappedSize()) {
					retainLock = true;
					return snapshot;
				}
				// A moved or resized mapping gets a new snapshot with the same anchor but a new,
				// empty page cache and named-database map, so no page from the old mapping is
				// served.
				SnapshotCache published = new SnapshotCache(transactionId, interactionEpoch, live,
						snapshot.anchor, pinned, reconcileInteraction);
				lastSnapshot = published;
				retainLock = true;
				return published;
			}
			LmdbMeta meta = dataFile.readMetaForTxn(transactionId);
			LmdbDataFile.MappingAnchor anchor = null;
			if (pinned) {
				// Pinned snapshots anchor the mapping for this meta before attaching the
				// transaction's native map.
				anchor = dataFile.mappingAnchor(meta);
				meta = dataFile.withNativeMap(meta, anchor, transaction, transactionId);
			}
			SnapshotCache fresh = new SnapshotCache(transactionId, interactionEpoch, meta, anchor, pinned,
					reconcileInteraction);
			lastSnapshot = fresh;
			retainLock = true;
			return fresh;
		} finally {
			if (!retainLock) {
				snapshotLock.readLock().unlock();
			}
		}
	}

	private LmdbDb namedDb(SnapshotCache snapshot, String tableName) throws IOException {
		// Headers are cached per snapshot. A table that is not found is not cached, so later calls
		// look it up again.
		LmdbDb cached = snapshot.namedDbs.get(tableName);
		if (cached != null) {
			return cached;
		}

		LmdbBtreeRangeCounter stats = new LmdbBtreeRangeCounter(dataFile, snapshot.meta,
				snapshot.pageCache, stableDatabaseIdentity("<main>"));
		RangeCountResult lookupStats = new RangeCountResult();
		byte[] keyBytes = tableName.getBytes(StandardCharsets.UTF_8);
		// Copy of the name plus one trailing zero byte, which a new array holds by default. It is
		// used when the bare name is not a key in the main database.
		byte[] nullTerminatedKey = new byte[keyBytes.length + 1];
		System.arraycopy(keyBytes, 0, nullTerminatedKey, 0, keyBytes.length);
		byte[] valueBytes = stats.findValueByExactKey(snapshot.meta.mainDb(), keyBytes, keyBytes.length, lookupStats);
		if (valueBytes == null) {
			valueBytes = stats.findValueByExactKey(snapshot.meta.mainDb(), nullTerminatedKey,
					nullTerminatedKey.length, lookupStats);
		}
		if (valueBytes == null) {
			return null;
		}
		ByteBuffer value = ByteBuffer.wrap(valueBytes).order(snapshot.meta.byteOrder());
		LmdbDb parsed = LmdbDb.parse(value, 0);
		// If two threads parse the same table at once, both get the first stored header.
		LmdbDb existing = snapshot.namedDbs.putIfAbsent(tableName, parsed);
		return existing == null ? parsed : existing;
	}

	private long stableDatabaseIdentity(String tableName) {
		// 64-bit xor-then-multiply hash over the name's UTF-16 chars. The same name always yields
		// the same identity across snapshots; distinct names may collide.
		long h = 0xcbf29ce484222325L;
		for (int i = 0; i < tableName.length(); i++) {
			h ^= tableName.charAt(i);
			h *= 0x100000001b3L;
		}
		return h;
	}

	private static final class SnapshotCache {
		final long txnId;
		/**
		 * Holds the interactionEpoch passed to snapshot(); it is 0 for every request that does not
		 * reconcile.
		 */
		final long mappingGeneration;
		final LmdbMeta meta;
		final LmdbDataFile.MappingAnchor anchor;
		/**
		 * True when built for a pinned transaction handle.
		 */
		final boolean borrowed;
		/**
		 * True when built with reconcileInteraction, which selects native-map validation instead
		 * of an address and size comparison on reuse.
		 */
		final boolean managed;
		/**
		 * Fresh per snapshot and shared by every counter built over it, so page hits never cross
		 * snapshots.
		 */
		final LmdbPageCache pageCache = new LmdbPageCache();
		final Map<String, LmdbDb> namedDbs = new ConcurrentHashMap<>();

		SnapshotCache(long txnId, long mappingGeneration, LmdbMeta meta, LmdbDataFile.MappingAnchor anchor,
				boolean borrowed, boolean managed) {
			this.txnId = txnId;
			this.mappingGeneration = mappingGeneration;
			this.meta = meta;
			this.anchor = anchor;
			this.borrowed = borrowed;
			this.managed = managed;
		}

		/**
		 * All four parts must match. A pinned and an unpinned request for the same id never share
		 * a snapshot.
		 */
		boolean matches(long currentTxnId, long currentMappingGeneration, boolean pinned, boolean reconcile) {
			return txnId == currentTxnId
					&& mappingGeneration == currentMappingGeneration
					&& borrowed == pinned
					&& managed == reconcile;
		}
	}

}
