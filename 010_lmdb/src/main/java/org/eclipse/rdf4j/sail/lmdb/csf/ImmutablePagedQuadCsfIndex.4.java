package org.eclipse.rdf4j.sail.lmdb.csf;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Experimental
@InternalUseOnly
public final class ImmutablePagedQuadCsfIndex implements AutoCloseable {

	private static final Logger log = LoggerFactory.getLogger(ImmutablePagedQuadCsfIndex.class);

	private final int predicateCount;

	// rows per (predicate, plane) partition; partition index = predicate * 4 + plane
	private final long[] partitionRowCounts;

	// reference count, starting with the creator's reference
	private final AtomicLong references = new AtomicLong(1L);

	@Experimental
	@FunctionalInterface
	public interface LiteralDatatypeLookup {
		/**
		 * Returns 0 without writing to target.
		 */
		LiteralDatatypeLookup NONE = (ids, offset, length, target, targetOffset) -> 0;

		int lookup(long[] ids, int offset, int length, long[] target, int targetOffset) throws IOException;
	}

	private interface PageSink {
		void emit(int partition, CompactCsfPageEncoder.PageImage image, long firstRowOrdinal, int uniqueRows);

		// Encodes the measured page on the heap and emits the resulting image.
		default void emitMeasured(int partition, CompactCsfPageEncoder encoder, CsfPageData.View data,
				CompactCsfPageEncoder.Layout layout, long firstRowOrdinal, int uniqueRows) {
			// Bit 0 of the layout flags marks a continuation page.
			boolean continuation = (layout.flags & 1) != 0;
			CompactCsfPageEncoder.PageImage image = encoder.tryEncode(data.materialize(), continuation, layout.pageId);
			// A measured page must always encode; a null image is treated as an inconsistency, not
			// as a skip.
			if (image == null) {
				throw new IllegalStateException("measured CSF page did not produce a heap oracle image");
			}
			emit(partition, image, firstRowOrdinal, uniqueRows);
		}

		void finish();
	}

	@Experimental
	public static final class SharedPartitionLookup implements AutoCloseable {

		private record DecodedNeighbors(SharedAccelerator mapper,
				// Prefix offsets over the partition's decoded rows (length rowCount+1).
				int[] rowOffsets,
				long[] neighbors,
				long claim) {
		}

		private interface SharedAccelerator {
			long find(long key);

			long findOrdinal(long key);

			long claimedBytes();

			String kind();

			default boolean affine() {
				return false;
			}

			default long affineFirst() {
				return 0L;
			}

			default int affineShift() {
				return -1;
			}

			default long affineMask() {
				return 0L;
			}
		}

		private record DirectOrdinalLayout(boolean direct, int firstPage) {

			private static final DirectOrdinalLayout NONE = new DirectOrdinalLayout(false, -1);
		}

		private static final int MIN_ANALYSIS_PROBES = 256;
		private static final int MAX_ANALYSIS_PROBES = 4096;
		/**
		 * This is 8192 probes, twice the analysis cap.
		 */
		private static final int MIN_EXACT_PROBES = MAX_ANALYSIS_PROBES * 2;
		private static final int MIN_DECODE_PROBES = 4096;
		private static final int DENSE_RANGE_FACTOR = 4;
		private static final long PRESSURE_SAMPLE_MASK = 0xfffL;
		private final ImmutablePagedQuadCsfIndex owner;
		private final int partition;
		private final long rowCount;
		private final long analysisAt;
		private final long exactAt;
		private final long decodeAt;
		private final boolean directOrdinalLayout;
		private final int firstDirectoryPage;
		private final AtomicLong observedProbes = new AtomicLong();
		private final AtomicLong firstObservedLifetime = new AtomicLong();
		private final AtomicBoolean multipleObservedLifetimes = new AtomicBoolean();
		private final AtomicBoolean promotionScheduled = new AtomicBoolean();
		private volatile SharedAccelerator accelerator;
		private volatile DecodedNeighbors decodedNeighbors;
		private volatile boolean analyzedSparse;
		private volatile boolean promotionRefused;
		private volatile long decodedRetryAt;
		private volatile boolean decodedPermanentlyRefused;
		private volatile boolean closed;
		public static final long DECODED_INACTIVE = Long.MIN_VALUE;

		private SharedPartitionLookup(ImmutablePagedQuadCsfIndex owner, int partition) {
			this.owner = owner;
			this.partition = partition;
			rowCount = owner.partitionRowCounts[partition];
			analysisAt = analysisThreshold(rowCount);
			exactAt = exactThreshold(rowCount);
			decodeAt = decodeThreshold(rowCount);
			// The first decode attempt is allowed at the decode threshold.
			decodedRetryAt = decodeAt;
			DirectOrdinalLayout layout = directOrdinalLayout(owner, partition, rowCount);
			directOrdinalLayout = layout.direct;
			firstDirectoryPage = layout.firstPage;
		}

		/**
		 * The cursor is required even when an accelerator answers, so callers cannot rely on
		 * passing null.
		 */
		public long find(long key, LookupCursor coldCursor) {
			Objects.requireNonNull(coldCursor, "coldCursor");
			SharedAccelerator current = accelerator;
			if (current != null) {
				return current.find(key);
			}
			return owner.findLocalReferenceByPartition(partition, key, coldCursor);
		}

		public long findDecodedOrdinal(long key) {
			DecodedNeighbors decoded = decodedNeighbors;
			if (decoded == null) {
				return Long.MIN_VALUE;
			}
			long ordinal = decoded.mapper.findOrdinal(key);
			// Tokens are one-based, so 0 can signal a miss. Long.MIN_VALUE equals
			// DECODED_INACTIVE.
			return ordinal < 0L ? 0L : ordinal + 1L;
		}

		/**
		 * Resolve a decoded-run token and initialize a reusable cursor for this partition only.
		 *
		 * @return {@code 0} for a miss, {@link #DECODED_INACTIVE} when no decoded neighbors are retained, or a
		 *         one-based decoded ordinal token.
		 */
		public long bindDecoded(long key, DecodedRunCursor target) {
			Objects.requireNonNull(target, "target");
			DecodedNeighbors decoded = decodedNeighbors;
			if (decoded == null) {
				target.clear();
				return Long.MIN_VALUE;
			}
			long ordinal = decoded.mapper.findOrdinal(key);
			if (ordinal < 0L) {
				target.clear();
				return 0L;
			}
			target.bind(decoded, (int) ordinal);
			// The returned token is the ordinal plus one, matching findDecodedOrdinal.
			return ordinal + 1L;
		}

		/** Rebinds the cursor to a previously returned token. */
		public void bindDecodedToken(long ordinalToken, DecodedRunCursor target) {
			Objects.requireNonNull(target, "target");
			DecodedNeighbors decoded = requireDecoded();
			// The row count comes from the retained table, which has rowOffsets.length - 1 rows.
			int ordinal = checkedDecodedOrdinal(ordinalToken, decoded.rowOffsets.length - 1);
			target.bind(decoded, ordinal);
		}

		public long decodedEdgeCount(long ordinalToken) {
			DecodedNeighbors decoded = requireDecoded();
			int ordinal = checkedDecodedOrdinal(ordinalToken, decoded.rowOffsets.length - 1);
			return decoded.rowOffsets[ordinal + 1] - decoded.rowOffsets[ordinal];
		}

		public long decodedNeighborAt(long ordinalToken, long runOffset) {
			DecodedNeighbors decoded = requireDecoded();
			int ordinal = checkedDecodedOrdinal(ordinalToken, decoded.rowOffsets.length - 1);
			int start = decoded.rowOffsets[ordinal];
			int end = decoded.rowOffsets[ordinal + 1];
			if (runOffset < 0 || runOffset >= end - start) {
				throw new IllegalArgumentException(
						"decoded run offset out of range: " + runOffset + " of " + (end - start));
			}
			return decoded.neighbors[start + (int) runOffset];
		}

		public int copyDecodedNeighbors(long ordinalToken,
				long runOffset,
				int length,
				long[] target,
				int targetOffset) {
			Objects.requireNonNull(target, "target");
			DecodedNeighbors decoded = requireDecoded();
			int ordinal = checkedDecodedOrdinal(ordinalToken, decoded.rowOffsets.length - 1);
			int start = decoded.rowOffsets[ordinal];
			int end = decoded.rowOffsets[ordinal + 1];
			int size = end - start;
			if (runOffset < 0 || runOffset > size || length < 0) {
				throw new IllegalArgumentException("invalid decoded neighbor copy range");
			}
			// Copying stops at the end of the run. When runOffset equals the run size, nothing is
			// copied and 0 is returned.
			int copied = Math.min(length, size - (int) runOffset);
			// Comparing against target.length - copied avoids the int overflow that targetOffset +
			// copied could cause.
			if (targetOffset < 0 || targetOffset > target.length - copied) {
				throw new IllegalArgumentException("decoded neighbor target range is out of bounds");
			}
			if (copied > 0) {
				System.arraycopy(decoded.neighbors, start + (int) runOffset, target, targetOffset, copied);
			}
			return copied;
		}

		/** Local reference of the row that a decoded ordinal token names. */
		public long decodedLocalReference(long ordinalToken) {
			// The check is against the partition row count, not the decoded table, so this works
			// without retained neighbors. toIntExact throws when rowCount exceeds the int range.
			int ordinal = checkedDecodedOrdinal(ordinalToken, Math.toIntExact(rowCount));
			return referenceAtOrdinal(ordinal);
		}

		public boolean neighborsDecoded() {
			return decodedNeighbors != null;
		}

		@Experimental
		public static final class DecodedRunCursor {

			private DecodedNeighbors table;

			private int ordinal = -1;

			private int start;

			private int end;

			private boolean affine;

			private long affineFirst;

			private long affineMask;

			private int affineShift = -1;

			private int rowCount;

			private void bind(DecodedNeighbors table, int ordinal) {
				this.table = table;
				this.ordinal = ordinal;
				this.start = table.rowOffsets[ordinal];
				this.end = table.rowOffsets[ordinal + 1];
			}

			/**
			 * The mapper's affine parameters are copied into the cursor so bindSize can resolve
			 * keys without calling the mapper. Non-affine mappers reset them to defaults.
			 */
			public boolean attach(SharedPartitionLookup lookup) {
				Objects.requireNonNull(lookup, "lookup");
				DecodedNeighbors decoded = lookup.decodedNeighbors;
				if (decoded == null) {
					clear();
					return false;
				}
				table = decoded;
				rowCount = decoded.rowOffsets.length - 1;
				SharedAccelerator mapper = decoded.mapper;
				affine = mapper.affine();
				if (affine) {
					affineFirst = mapper.affineFirst();
					affineShift = mapper.affineShift();
					affineMask = mapper.affineMask();
				} else {
					affineFirst = 0L;
					affineShift = -1;
					affineMask = 0L;
				}
				// Attaching leaves no row bound until bind or bindSize succeeds.
				clearRow();
				return true;
			}

			public long bind(long key) {
				int size = bindSize(key);
				// Like the partition methods, this returns 0 for a miss and the one-based ordinal
				// token otherwise.
				return size < 0 ? 0L : ordinal + 1L;
			}

			public int bindSize(long key) {
				ensureAttached();
				long found;
				if (affine) {
					// With a single decoded row, only the first key can match, so neither the
					// stride nor the mapper is consulted.
					if (rowCount == 1) {
						found = key == affineFirst ? 0L : -1L;
					} else if (affineShift >= 0) {
						// affineMask rejects keys off the stride; the shift yields the row ordinal
						long delta = key - affineFirst;
						if ((delta & affineMask) != 0L) {
							clearRow();
							return -1;
						}
						// The unsigned shift of a negative delta is non-negative only when the
						// shift is above zero. The candidate >= 0 test covers a shift of zero,
						// where a negative delta would stay negative.
						long candidate = delta >>> affineShift;
						found = candidate >= 0L && candidate < rowCount ? candidate : -1L;
					} else {
						found = table.mapper.findOrdinal(key);
					}
				} else {
					found = table.mapper.findOrdinal(key);
				}
				// A miss unbinds the row but keeps the table attached.
				if (found < 0L) {
					clearRow();
					return -1;
				}
				ordinal = (int) found;
				start = table.rowOffsets[ordinal];
				end = table.rowOffsets[ordinal + 1];
				return end - start;
			}

			private void clearRow() {
				ordinal = -1;
				start = 0;
				end = 0;
			}

			private void clear() {
				table = null;
				affine = false;
				affineFirst = 0L;
				affineMask = 0L;
				affineShift = -1;
				rowCount = 0;
				clearRow();
			}

			public int ordinal() {
				return ordinal;
			}

			public long size() {
				ensureBound();
				return end - start;
			}

			public long neighborAt(long offset) {
				ensureBound();
				if (offset < 0 || offset >= end - start) {
					throw new IllegalArgumentException(
							"decoded run offset out of range: " + offset + " of " + (end - start));
				}
				return table.neighbors[start + (int) offset];
			}

			// Unchecked access; the caller validates the offset.
			public long neighborAtInt(int offset) {
				return table.neighbors[start + offset];
			}

			// The shared neighbor array; the bound run starts at neighborOffset().
			public long[] neighborArray() {
				ensureBound();
				return table.neighbors;
			}

			public int neighborOffset() {
				ensureBound();
				return start;
			}

			public int boundSize() {
				ensureBound();
				return end - start;
			}

			// Run-relative offset of the first neighbor not unsigned-less than the given one.
			public long lowerBound(long fromOffset, long neighbor) {
				ensureBound();
				if (fromOffset < 0 || fromOffset > end - start) {
					throw new IllegalArgumentException("invalid decoded lower-bound offset");
				}
				int low = start + (int) fromOffset;
				int high = end;
				while (low < high) {
					// The unsigned halving keeps the midpoint correct even if low + high
					// overflows.
					int mid = (low + high) >>> 1;
					if (Long.compareUnsigned(table.neighbors[mid], neighbor) < 0) {
						low = mid + 1;
					} else {
						high = mid;
					}
				}
				// The result is relative to the run and lies between fromOffset and the run size.
				return low - start;
			}

			public int copyNeighbors(long offset, int length, long[] target, int targetOffset) {
				ensureBound();
				Objects.requireNonNull(target, "target");
				int size = end - start;
				if (offset < 0 || offset > size || length < 0) {
					throw new IllegalArgumentException("invalid decoded run copy range");
				}
				int copied = Math.min(length, size - (int) offset);
				if (targetOffset < 0 || targetOffset > target.length - copied) {
					throw new IllegalArgumentException("decoded run target range is out of bounds");
				}
				if (copied > 0) {
					System.arraycopy(table.neighbors, start + (int) offset, target, targetOffset, copied);
				}
				return copied;
			}

			private void ensureAttached() {
				if (table == null) {
					throw new IllegalStateException("decoded run cursor is not attached");
				}
			}

			private void ensureBound() {
				ensureAttached();
				if (ordinal < 0) {
					throw new IllegalStateException("decoded run cursor is not bound");
				}
			}
		}

		private DecodedNeighbors requireDecoded() {
			DecodedNeighbors decoded = decodedNeighbors;
			if (decoded == null) {
				throw new IllegalStateException("decoded partition neighbors are no longer retained");
			}
			return decoded;
		}

		private static int checkedDecodedOrdinal(long token, int rows) {
			// Token 0 and negative tokens are rejected. Token n names ordinal n - 1, which must be
			// below rows.
			long ordinal = token - 1L;
			if (token <= 0L || ordinal >= rows) {
				throw new IllegalArgumentException("decoded row token out of range: " + token + " of " + rows);
			}
			return (int) ordinal;
		}

		// Returns the number of nonzero references written, or -1 when no accelerator is installed.
		public int findAcceleratedBatch(long[] keys, int keyOffset, int count,
				long[] references, int referenceOffset) {
			Objects.requireNonNull(keys, "keys");
			Objects.requireNonNull(references, "references");
			// The subtraction form keeps the range check free of int overflow for large offsets.
			if (keyOffset < 0 || count < 0 || keyOffset > keys.length - count
					|| referenceOffset < 0 || referenceOffset > references.length - count) {
				throw new IllegalArgumentException("invalid shared partition batch range");
			}
			SharedAccelerator current = accelerator;
			if (current == null) {
				return -1;
			}
			// Misses leave 0 in the references array and are not counted.
			int found = 0;
			for (int i = 0; i < count; i++) {
				long reference = current.find(keys[keyOffset + i]);
				references[referenceOffset + i] = reference;
				if (reference != 0L) {
					found++;
				}
			}
			return found;
		}

		public void observe(long work) {
			// Non-positive work and observations after close are ignored.
			if (work <= 0L || closed) {
				return;
			}
			long total = recordWork(work);
			promoteEligible(total);
		}

		// Promotion runs on the executor only once more than one lifetime has been observed.
		public void observeQuery(long work, long lifetimeId, Executor executor) {
			Objects.requireNonNull(executor, "executor");
			if (work <= 0L || lifetimeId <= 0L || closed) {
				return;
			}
			recordLifetime(lifetimeId);
			long total = recordWork(work);
			// Work from a single lifetime is counted but never triggers promotion on this path.
			if (!multipleObservedLifetimes.get() || !promotionNeeded(total)) {
				return;
			}
			// At most one promotion task is pending at a time. The flag is cleared when the task
			// finishes or when the executor rejects it, so a later observation can schedule again.
			if (!promotionScheduled.compareAndSet(false, true)) {
				return;
			}
			try {
				executor.execute(() -> {
					try {
						if (!closed && multipleObservedLifetimes.get()) {
							// This reads the current probe total rather than the one captured at
							// scheduling time, so work recorded in the meantime counts too.
							promoteEligible(observedProbes.get());
						}
					} finally {
						promotionScheduled.set(false);
					}
				});
			} catch (RejectedExecutionException rejected) {
				promotionScheduled.set(false);
			}
		}

		/**
		 * The first caller installs its lifetime id. A caller that loses the race re-reads the
		 * winner. Repeats of the same id never set the flag, and once set, the flag is never
		 * cleared.
		 */
		private void recordLifetime(long lifetimeId) {
			long first = firstObservedLifetime.get();
			if (first == 0L && firstObservedLifetime.compareAndSet(0L, lifetimeId)) {
				return;
			}
			if (first == 0L) {
				first = firstObservedLifetime.get();
			}
			if (first != lifetimeId) {
				multipleObservedLifetimes.set(true);
			}
		}
	}

	@FunctionalInterface
	@Experimental
	public interface MemoryBudget {
		MemoryReservation reserve(long stagingBytes, long rows);
	}

	/**
	 * Collects CSF rows per (predicate, plane) partition. Pairs within a row must arrive in strictly ascending
	 * unsigned (neighbor, context) order. Without a plan the builder only sizes the pages; with a plan it
	 * materializes the index.
	 */
	@Experimental
	public static final class Builder implements AutoCloseable {

		private final int predicateCount;

		private final PartitionAccumulator[] partitions;

		private final PageSink sink;

		private final BuildPlan materializationPlan;

		private final LiteralDatatypeLookup literalDatatypeLookup;

		private PartitionAccumulator currentAccumulator;

		private boolean rowOpen;

		private int currentPartition;

		private long currentRow;

		private long lastNeighbor;

		private long lastContext;

		private int currentFibers;

		private int currentQuads;

		private boolean hasPair;

		private boolean partialRow;

		private long partialRowOrdinal;

		private final boolean[] finishedPlanes = new boolean[4];

		private boolean finished;

		private boolean outputTransferred;

		private Builder(int predicateCount, BuildPlan plan, MemoryBudget budget,
				LiteralDatatypeLookup literalDatatypeLookup) {
			// 536870911 is 2^29 - 1, the largest count whose partition array of predicateCount * 4
			// still fits in an int (2147483644). Zero predicates are allowed here, which gives an
			// empty partition array.
			if (predicateCount < 0 || predicateCount > 536870911) {
				throw new IllegalArgumentException("predicate count out of range: " + predicateCount);
			}
			this.predicateCount = predicateCount;
			this.materializationPlan = plan;
			this.partitions = new PartitionAccumulator[predicateCount * 4];
			this.sink = plan == null ? new SizingSink(partitions.length) : new MaterializingSink(plan, budget);
			this.literalDatatypeLookup = Objects.requireNonNull(literalDatatypeLookup, "literalDatatypeLookup");
		}

		private Builder(int predicateCount, PageSink sink) {
			// Unlike the plan constructor, this one rejects a predicate count of zero.
			if (predicateCount <= 0 || predicateCount > 536870911) {
				throw new IllegalArgumentException("predicate count out of range: " + predicateCount);
			}
			this.predicateCount = predicateCount;
			this.materializationPlan = null;
			this.partitions = new PartitionAccumulator[predicateCount * 4];
			this.sink = Objects.requireNonNull(sink, "sink");
			this.literalDatatypeLookup = LiteralDatatypeLookup.NONE;
		}

		public void beginRow(long predicateOrdinal, int plane, long rawRowId) {
			beginRow(predicateOrdinal, plane, rawRowId, false);
		}

		public void beginContinuationRow(long predicateOrdinal, int plane, long rawRowId) {
			beginRow(predicateOrdinal, plane, rawRowId, true);
		}

		private void beginRow(long predicateOrdinal, int plane, long rawRowId, boolean continuation) {
			ensureActive();
			if (rowOpen) {
				throw new IllegalStateException("previous CSF row has not ended");
			}
			if (predicateOrdinal < 0 || predicateOrdinal >= predicateCount || plane < 0 || plane >= 4) {
				throw new IllegalArgumentException("invalid predicate/plane: " + predicateOrdinal + "/" + plane);
			}
			// Once a plane is finalized, no rows may start in it for any predicate.
			if (finishedPlanes[plane]) {
				throw new IllegalStateException("CSF plane " + plane + " has already been finalized");
			}
			// For example, predicate 3 and plane 2 give partition 14. toIntExact guards the long
			// product, although the predicateCount limit already keeps it in range.
			currentPartition = Math.toIntExact(predicateOrdinal * 4L + plane);
			currentRow = rawRowId;
			// Resolve the partition once per row; pair() then uses the accumulator directly.
			PartitionAccumulator partition = partition(currentPartition);
			if (continuation) {
				partialRowOrdinal = partition.beginContinuation(rawRowId);
			} else {
				partition.validateNextRow(rawRowId);
			}
			partition.beginInputRow(rawRowId);
			currentAccumulator = partition;
			hasPair = false;
			currentFibers = 0;
			currentQuads = 0;
			partialRow = continuation;
			if (!continuation) {
				// A fresh row has no partial ordinal; a continuation keeps the one returned by
				// beginContinuation.
				partialRowOrdinal = -1L;
			}
			rowOpen = true;
		}

		public void pair(long rawNeighborId, long rawContextId) {
			if (!rowOpen) {
				throw new IllegalStateException("pair outside a CSF row");
			}
			if (hasPair) {
				// Comparisons are unsigned, so ids with the high bit set sort last, and an exact
				// duplicate pair is rejected.
				int neighborComparison = Long.compareUnsigned(lastNeighbor, rawNeighborId);
				if (neighborComparison > 0 || neighborComparison == 0 && Long.compareUnsigned(lastContext, rawContextId) >= 0) {
					throw new IllegalStateException("row pairs must be strictly unsigned (neighbor,context) ascending");
				}
			}
			// Large rows are emitted in partial pieces of roughly 256 KiB.
			if (currentQuads > 0 && currentRowRoughBytes() >= 262144L) {
				partialRowOrdinal = currentAccumulator.emitPartialInputRow(partialRow, partialRowOrdinal);
				partialRow = true;
				currentAccumulator.beginInputRow(currentRow);
				currentFibers = 0;
				currentQuads = 0;
			}
			// A piece that has just started always opens a new fiber, even when the neighbor
			// repeats the last one before the split.
			boolean newFiber = currentQuads == 0 || lastNeighbor != rawNeighborId;
			if (newFiber) {
				currentFibers++;
			}
			currentAccumulator.appendPair(rawNeighborId, rawContextId, newFiber);
			currentQuads++;
			lastNeighbor = rawNeighborId;
			lastContext = rawContextId;
			hasPair = true;
		}

		public void endRow() {
			if (!rowOpen) {
				throw new IllegalStateException("no open CSF row");
			}
			// A row must contain at least one pair; empty rows are rejected instead of being
			// encoded.
			if (!hasPair || currentQuads == 0) {
				throw new IllegalStateException("CSF source emitted an empty row");
			}
			currentAccumulator.endInputRow(partialRow, partialRowOrdinal);
			currentAccumulator = null;
			rowOpen = false;
		}

		// Estimated encoded size of the open row: header plus per-fiber and per-quad bytes.
		private long currentRowRoughBytes() {
			return 24L + currentFibers * 16L + currentQuads * 8L;
		}

		public void finishPlane(int plane) {
			ensureActive();
			if (rowOpen) {
				throw new IllegalStateException("cannot finalize a plane with an open CSF row");
			}
			if (plane < 0 || plane >= 4) {
				throw new IllegalArgumentException("plane out of range: " + plane);
			}
			// Finalizing a plane twice is a no-op.
			if (finishedPlanes[plane]) {
				return;
			}
			// Only partitions that received rows have an accumulator to flush.
			for (int predicate = 0; predicate < predicateCount; predicate++) {
				PartitionAccumulator partition = partitions[predicate * 4 + plane];
				if (partition != null) {
					partition.flushPending();
				}
			}
			finishedPlanes[plane] = true;
		}

		public BuildPlan finishPlan() {
			if (materializationPlan != null) {
				throw new IllegalStateException("this is a materialization builder");
			}
			finishPartitions();
			return ((SizingSink) sink).plan(predicateCount, partitions);
		}

		public ImmutablePagedQuadCsfIndex finishIndex() {
			if (materializationPlan == null) {
				throw new IllegalStateException("this is a sizing builder");
			}
			finishPartitions();
			ImmutablePagedQuadCsfIndex index = ((MaterializingSink) sink).finish(partitions);
			// Once the index owns the sink's output, close() must leave the sink alone.
			outputTransferred = true;
			return index;
		}

		@Override
		public void close() {
			// Runtime failures from closing the sink are logged and rethrown unchanged. Checked
			// exceptions are logged and wrapped in IllegalStateException.
			if (sink instanceof AutoCloseable closeable && !outputTransferred) {
				try {
					closeable.close();
				} catch (RuntimeException | Error failure) {
					log.warn(failure.getMessage(), failure);
					throw failure;
				} catch (Exception impossible) {
					log.warn(impossible.getMessage(), impossible);
					throw new IllegalStateException(impossible);
				}
			}
		}

		private PartitionAccumulator partition(int index) {
			PartitionAccumulator accumulator = partitions[index];
			if (accumulator == null) {
				accumulator = new PartitionAccumulator(index, sink, literalDatatypeLookup);
				partitions[index] = accumulator;
			}
			return accumulator;
		}

		private void finishPartitions() {
			ensureActive();
			if (rowOpen) {
				throw new IllegalStateException("cannot finish with an open CSF row");
			}
			// All four planes are flushed, then the sink is finished, and only then is the builder
			// marked finished. Setting the flag earlier would make finishPlane's ensureActive
			// check throw.
			for (int plane = 0; plane < 4; plane++) {
				finishPlane(plane);
			}
			sink.finish();
			finished = true;
		}

		private void ensureActive() {
			if (finished) {
				throw new IllegalStateException("CSF builder is finished");
			}
		}
	}
}
