package org.eclipse.rdf4j.sail.lmdb.csf;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;

/**
 * An immutable, paged CSF index over quad runs.
 */
@Experimental
@InternalUseOnly
public final class ImmutablePagedQuadCsfIndex implements AutoCloseable {

	/**
	 * Lookup partitions stored as slices of the shard array.
	 */
	private final int[] partitionShardStarts;
	private final int[] partitionShardCounts;

	/**
	 * All column shards.
	 */
	private final CsfShard[] shards;

	/**
	 * First global page ID of each shard.
	 */
	private final int[] shardFirstPageIds;

	private final int pageCount;

	/**
	 * Shared partition lookup state for a stable immutable partition object.
	 */
	@Experimental
	public static final class SharedPartitionLookup implements AutoCloseable {

		private static final long ANALYZE_AFTER_PROBES = 256;
		private static final long ANALYZE_PROBES_PER_ROW_SHIFT = 3;
		private static final long MAX_ANALYZE_AFTER_PROBES = 4096;
		private static final long DECODED_NEIGHBORS_AFTER_PROBES = 4096;
		private static final long LIFETIME_WORK_BUCKET_MASK = 4095;
		private static final int DENSE_PAGE_SIZE = 1024;

		private final ImmutablePagedQuadCsfIndex owner;
		private final int partition;
		private final long rowCount;
		private final long analysisAt;
		private final long exactAt;
		private final boolean directOrdinalLayout;
		private final int firstDirectoryPage;
		private final AtomicLong observedProbes = new AtomicLong();
		private final AtomicLong firstObservedLifetime = new AtomicLong();
		private final AtomicBoolean multipleObservedLifetimes = new AtomicBoolean();
		private volatile SharedAccelerator accelerator;
		private volatile DecodedNeighbors decodedNeighbors;
		private volatile boolean analyzedSparse;
		private volatile boolean promotionRefused;
		private volatile long decodedRetryAt;
		private volatile boolean decodedPermanentlyRefused;
		private volatile boolean closed;

		public boolean accelerated() {
			return accelerator != null;
		}

		public String acceleratorKind() {
			SharedAccelerator current = accelerator;
			if (current == null) {
				return "cold";
			}
			return decodedNeighbors == null ? current.kind() : current.kind() + "+decoded-neighbors";
		}

		public long observedProbes() {
			return observedProbes.get();
		}

		/**
		 * Reports 0, 1, or 2, where 2 means two or more lifetimes.
		 */
		public long observedLifetimes() {
			return multipleObservedLifetimes.get() ? 2L
					: firstObservedLifetime.get() == 0L ? 0L : 1L;
		}

		private long recordWork(long work) {
			// The running total includes this call's work, so a single large call can cross a
			// bucket boundary.
			long total = observedProbes.addAndGet(work);
			SharedAccelerator current = accelerator;
			DecodedNeighbors decoded = decodedNeighbors;
			// Each time the total crosses a 4096-work boundary, give up claimed memory if the budget is under
			// pressure.
			if ((decoded != null || current != null && current.claimedBytes() != 0L)
					&& (total & LIFETIME_WORK_BUCKET_MASK) < work && CsfAdaptiveMemory.underPressure()) {
				// Nothing is dropped while decoded neighbors exist, because they hold a reference
				// to the accelerator.
				dropOptional(current);
			}
			return total;
		}

		/**
		 * Must match the conditions in promoteEligible, so the cheap check and the promotion
		 * agree.
		 */
		private boolean promotionNeeded(long total) {
			SharedAccelerator current = accelerator;
			return current == null && !promotionRefused && total >= analysisAt
					|| current != null && decodedNeighbors == null && !decodedPermanentlyRefused
							&& total >= decodedRetryAt;
		}

		private void promoteEligible(long total) {
			SharedAccelerator current = accelerator;
			if (current == null && !promotionRefused && total >= analysisAt) {
				promote(total);
				current = accelerator;
			}
			if (current != null && decodedNeighbors == null && !decodedPermanentlyRefused
					&& total >= decodedRetryAt) {
				promoteDecoded(total);
			}
		}

		private synchronized void promote(long observed) {
			// Rechecked under the lock because promoteEligible reads this state without it.
			// Callers racing past the threshold build at most one accelerator.
			if (closed || accelerator != null || promotionRefused) {
				return;
			}
			// Once affine and dense both fail, later calls skip the full rescan and only retry the
			// exact table.
			if (!analyzedSparse) {
				Analysis analysis = analyze();
				// An affine accelerator claims no memory, so pressure release in dropOptional
				// never removes it.
				if (analysis.affine) {
					accelerator = new AffineAccelerator(analysis.first, analysis.affineStride);
					CsfAdaptiveMemory.recordPromotion();
					return;
				}
				if (analysis.denseRange > 0 && tryDense(analysis)) {
					return;
				}
				analyzedSparse = true;
			}
			// Before exactAt nothing is built and a later call tries again. A failed exact build
			// refuses promotion for good.
			if (observed >= exactAt && !tryExact()) {
				promotionRefused = true;
			}
		}

		private Analysis analyze() {
			if (rowCount == 0L) {
				// An empty partition is never promoted.
				promotionRefused = true;
				return Analysis.EMPTY;
			}
			KeyCursor cursor = new KeyCursor(owner, partition, false);
			long first = 0L;
			long previous = 0L;
			long last = 0L;
			long affineStride = 0L;
			long differenceOr = 0L;
			long ordinal = 0L;
			boolean affine = true;
			while (cursor.advance()) {
				long key = cursor.key();
				if (ordinal == 0L) {
					first = key;
				} else {
					long difference = key - previous;
					if (difference == 0L) {
						throw new IllegalStateException("partition key cursor produced duplicate keys");
					}
					differenceOr |= difference;
					if (ordinal == 1L) {
						affineStride = difference;
					} else if (key != first + ordinal * affineStride) {
						affine = false;
					}
				}
				previous = key;
				last = key;
				ordinal++;
			}
			if (ordinal != rowCount) {
				throw new IllegalStateException(
						"partition analysis produced " + ordinal + " of " + rowCount + " rows");
			}
			// A single row is recorded as affine with stride 0.
			if (rowCount == 1L) {
				return new Analysis(true, first, 0L, 0L, 0);
			}
			if (affine) {
				return new Analysis(true, first, affineStride, 0L, 0);
			}
			// The lowest set bit of the OR of all differences is the largest power of two dividing
			// every gap, e.g. keys 8, 16, 40 give gaps 8 and 24, OR 24, unit 8, span 32, range 5.
			long unit = Long.lowestOneBit(differenceOr);
			if (unit == 0L) {
				return new Analysis(false, first, 0L, 0L, 0);
			}
			long span = last - first;
			if ((span & unit - 1L) != 0L) {
				return new Analysis(false, first, 0L, 0L, 0);
			}
			long rangeMinusOne = Long.divideUnsigned(span, unit);
			// Keeps range = rangeMinusOne + 1 within int, since it is stored as an int and used as
			// a bit index.
			if (Long.compareUnsigned(rangeMinusOne, Integer.MAX_VALUE - 1L) > 0) {
				return new Analysis(false, first, 0L, 0L, 0);
			}
			long range = rangeMinusOne + 1L;
			// Caps the bitmap at four positions per row, with a guard so rowCount * 4 cannot
			// overflow.
			long maximumDenseRange = rowCount > Long.MAX_VALUE / 4L ? Long.MAX_VALUE : rowCount * 4L;
			if (range > maximumDenseRange) {
				return new Analysis(false, first, 0L, 0L, 0);
			}
			return new Analysis(false, first, 0L, unit, (int) range);
		}

		private boolean tryDense(Analysis analysis) {
			int range = analysis.denseRange;
			// Ceiling of range / 64, e.g. range 130 needs 3 words.
			int words = range + Long.SIZE - 1 >>> 6;
			// Ranks run up to rowCount inclusive in the final prefix entry, so the short form is
			// limited to 0xffff.
			boolean shortRanks = rowCount <= 0xffffL;
			long rankBytes = shortRanks ? CsfAdaptiveMemory.shortArrayBytes(words + 1)
					: CsfAdaptiveMemory.intArrayBytes(words + 1);
			long bytes = Math.addExact(CsfAdaptiveMemory.longArrayBytes(words), rankBytes);
			// A zero claim means the memory budget refused. Every later failure path must release
			// a granted claim.
			long claim = CsfAdaptiveMemory.tryClaim(bytes);
			if (claim == 0L) {
				return false;
			}
			long[] bits = CsfAdaptiveMemory.tryLongArray(null, words);
			short[] shortPrefix = shortRanks ? CsfAdaptiveMemory.tryShortArray(null, words + 1)
					: null;
			int[] intPrefix = shortRanks ? null : CsfAdaptiveMemory.tryIntArray(null, words + 1);
			if (bits == null || shortRanks && shortPrefix == null || !shortRanks && intPrefix == null) {
				CsfAdaptiveMemory.releaseClaim(claim);
				return false;
			}
			try {
				KeyCursor cursor = new KeyCursor(owner, partition, false);
				int seen = 0;
				while (cursor.advance()) {
					long delta = cursor.key() - analysis.first;
					if ((delta & analysis.unit - 1L) != 0L) {
						throw new IllegalStateException("dense partition unit changed during materialization");
					}
					long normalized = Long.divideUnsigned(delta, analysis.unit);
					if (Long.compareUnsigned(normalized, range) >= 0) {
						throw new IllegalStateException("dense partition key exceeded its normalized range");
					}
					int position = (int) normalized;
					// Java shifts a long by the low six bits of the count only, so this is bit
					// position % 64 inside word position / 64.
					long mask = 1L << position;
					int word = position >>> 6;
					if ((bits[word] & mask) != 0L) {
						throw new IllegalStateException("dense partition key duplicated its normalized position");
					}
					bits[word] |= mask;
					seen++;
				}
				if (seen != rowCount) {
					throw new IllegalStateException(
							"dense partition materialized " + seen + " of " + rowCount);
				}
				int rank = 0;
				for (int word = 0; word < words; word++) {
					if (shortRanks) {
						shortPrefix[word] = (short) rank;
					} else {
						intPrefix[word] = rank;
					}
					rank += Long.bitCount(bits[word]);
				}
				if (shortRanks) {
					shortPrefix[words] = (short) rank;
				} else {
					intPrefix[words] = rank;
				}
				accelerator = new DenseAccelerator(analysis.first, analysis.unit, range, bits, shortPrefix,
						intPrefix, claim);
				CsfAdaptiveMemory.recordPromotion();
				return true;
			} catch (RuntimeException | Error failure) {
				CsfAdaptiveMemory.releaseClaim(claim);
				throw failure;
			}
		}

		private boolean tryExact() {
			if (rowCount > Integer.MAX_VALUE) {
				return false;
			}
			int count = (int) rowCount;
			// Twice as many slots as keys, rounded up to a power of two, keeps the table at most
			// half full. Linear probing then always reaches an empty slot, and lookups stop at
			// one. Example: 3 rows need 6 slots, so length 8 and mask 7.
			long requiredSlots = Math.max(2L, (long) count << 1);
			if (requiredSlots > 1073741824L) {
				return false;
			}
			int tableLength = 1;
			while (tableLength < requiredSlots) {
				tableLength <<= 1;
			}
			// Ordinals 0..65535 fit in 16 bits when read back unsigned with & 0xffffL.
			boolean shortOrdinals = count <= 65536;
			long ordinalBytes = shortOrdinals ? CsfAdaptiveMemory.shortArrayBytes(tableLength)
					: CsfAdaptiveMemory.intArrayBytes(tableLength);
			long bytes = Math.addExact(CsfAdaptiveMemory.longArrayBytes(tableLength), ordinalBytes);
			long claim = CsfAdaptiveMemory.tryClaim(bytes);
			if (claim == 0L) {
				return false;
			}
			long[] slotKeys = CsfAdaptiveMemory.tryLongArray(null, tableLength);
			short[] shortSlotOrdinals = shortOrdinals ? CsfAdaptiveMemory.tryShortArray(null, tableLength)
					: null;
			int[] intSlotOrdinals = shortOrdinals ? null : CsfAdaptiveMemory.tryIntArray(null, tableLength);
			if (slotKeys == null || shortOrdinals && shortSlotOrdinals == null
					|| !shortOrdinals && intSlotOrdinals == null) {
				CsfAdaptiveMemory.releaseClaim(claim);
				return false;
			}
			try {
				KeyCursor cursor = new KeyCursor(owner, partition, false);
				int ordinal = 0;
				int mask = tableLength - 1;
				while (cursor.advance()) {
					if (ordinal >= count) {
						throw new IllegalStateException(
								"shared exact cursor exceeded its row count");
					}
					long key = cursor.key();
					// Zero marks an empty slot in the key table, so a zero key cannot be stored.
					if (key == 0L) {
						throw new IllegalStateException(
								"zero cannot be stored in the shared exact key table");
					}
					int slot = mixShared(key) & mask;
					while (slotKeys[slot] != 0L) {
						slot = slot + 1 & mask;
					}
					slotKeys[slot] = key;
					if (shortOrdinals) {
						shortSlotOrdinals[slot] = (short) ordinal;
					} else {
						intSlotOrdinals[slot] = ordinal;
					}
					ordinal++;
				}
				if (ordinal != count) {
					throw new IllegalStateException(
							"shared exact cursor produced " + ordinal + " of " + count);
				}
				accelerator = new ExactAccelerator(slotKeys, shortSlotOrdinals, intSlotOrdinals, mask, claim);
				CsfAdaptiveMemory.recordPromotion();
				return true;
			} catch (RuntimeException | Error failure) {
				CsfAdaptiveMemory.releaseClaim(claim);
				throw failure;
			}
		}

		private synchronized void promoteDecoded(long observed) {
			if (closed || decodedNeighbors != null || decodedPermanentlyRefused
					|| observed < decodedRetryAt || accelerator == null) {
				return;
			}
			if (rowCount <= 0L || rowCount > Integer.MAX_VALUE) {
				decodedPermanentlyRefused = true;
				return;
			}
			long edgeCount = owner.partitionQuadCounts[partition];
			if (edgeCount < 0L || edgeCount > Integer.MAX_VALUE) {
				decodedPermanentlyRefused = true;
				return;
			}
			int rows = (int) rowCount;
			int edges = (int) edgeCount;
			long bytes = Math.addExact(CsfAdaptiveMemory.intArrayBytes(rows + 1),
					CsfAdaptiveMemory.longArrayBytes(edges));
			long claim = CsfAdaptiveMemory.tryClaim(bytes);
			if (claim == 0L) {
				// Under memory refusal the decoded view is retried after max(4096, rows) more
				// work, e.g. observed 10000 with 1000 rows retries at 14096.
				decodedRetryAt = retryThreshold(observed, rowCount);
				return;
			}
			int[] rowOffsets = CsfAdaptiveMemory.tryIntArray(null, rows + 1);
			// A zero-edge partition uses a plain empty array instead of a budgeted allocation.
			long[] neighbors = edges == 0 ? new long[0] : CsfAdaptiveMemory.tryLongArray(null, edges);
			if (rowOffsets == null || edges != 0 && neighbors == null) {
				CsfAdaptiveMemory.releaseClaim(claim);
				decodedRetryAt = retryThreshold(observed, rowCount);
				return;
			}
			try {
				KeyCursor cursor = new KeyCursor(owner, partition, true);
				int row = 0;
				int edge = 0;
				while (cursor.advance()) {
					if (row >= rows) {
						throw new IllegalStateException("decoded partition cursor exceeded its row count");
					}
					// rowOffsets has rows + 1 entries. Row r's neighbors lie in [rowOffsets[r],
					// rowOffsets[r + 1]).
					rowOffsets[row] = edge;
					long runSize = cursor.edgeCount();
					// Keeps the running edge offset within int range before adding the run.
					if (runSize < 0L || runSize > Integer.MAX_VALUE - edge) {
						throw new IllegalStateException(
								"decoded partition edge count exceeds int addressing");
					}
					int count = (int) runSize;
					int copied = cursor.copyPairs(0L, count, neighbors, edge, null, 0);
					if (copied != count) {
						throw new IllegalStateException(
								"decoded partition copied " + copied + " of " + count + " neighbors");
					}
					edge += count;
					row++;
				}
				if (row != rows || edge != edges) {
					throw new IllegalStateException(
							"decoded partition produced " + row + "/" + rows + " rows and " + edge + "/"
									+ edges + " edges");
				}
				rowOffsets[rows] = edge;
				decodedNeighbors = new DecodedNeighbors(accelerator, rowOffsets, neighbors, claim);
				CsfAdaptiveMemory.recordPromotion();
			} catch (RuntimeException | Error failure) {
				CsfAdaptiveMemory.releaseClaim(claim);
				throw failure;
			}
		}

		private static long analysisThreshold(long rows) {
			if (rows <= 0L) {
				// Rows of zero or less never reach the threshold.
				return Long.MAX_VALUE;
			}
			// One probe per eight rows, clamped to [256, 4096], e.g. 10000 rows give 1250 and
			// 100000 rows give 4096.
			long scaled = Math.max(ANALYZE_AFTER_PROBES, rows >>> ANALYZE_PROBES_PER_ROW_SHIFT);
			return Math.min(MAX_ANALYZE_AFTER_PROBES, scaled);
		}

		private static long retryThreshold(long observed, long rows) {
			long delay = Math.max(DECODED_NEIGHBORS_AFTER_PROBES, rows);
			// Saturates at Long.MAX_VALUE instead of overflowing.
			return observed > Long.MAX_VALUE - delay ? Long.MAX_VALUE : observed + delay;
		}

		private long referenceAtOrdinal(long ordinal) {
			// With full pages of a fixed row count, the page and local row follow directly from the ordinal.
			if (directOrdinalLayout) {
				// Example: ordinal 2050 maps to firstDirectoryPage + 2, local row 2. The exact
				// math throws instead of wrapping.
				int page = Math.addExact(firstDirectoryPage, Math.toIntExact(ordinal / DENSE_PAGE_SIZE));
				int localRow = (int) (ordinal % DENSE_PAGE_SIZE);
				return ImmutablePagedQuadCsfIndex.packLocalReference(page, localRow);
			}
			return owner.localReferenceAtOrdinal(partition, ordinal, null);
		}

		private void dropOptional(SharedAccelerator expected) {
			synchronized (this) {
				if (decodedNeighbors != null) {
					return;
				}
				// Releases only if the accelerator is still the one seen outside the lock.
				// Refusing further promotion stops it from being rebuilt under the same pressure.
				if (accelerator == expected && expected != null && expected.claimedBytes() != 0L) {
					accelerator = null;
					promotionRefused = true;
					CsfAdaptiveMemory.releaseClaim(expected.claimedBytes());
				}
			}
		}

		@Override
		public synchronized void close() {
			if (closed) {
				return;
			}
			closed = true;
			DecodedNeighbors decoded = decodedNeighbors;
			decodedNeighbors = null;
			if (decoded != null) {
				CsfAdaptiveMemory.releaseClaim(decoded.claim);
			}
			SharedAccelerator current = accelerator;
			accelerator = null;
			if (current != null && current.claimedBytes() != 0L) {
				CsfAdaptiveMemory.releaseClaim(current.claimedBytes());
			}
		}

		/**
		 * Direct mapping holds only when every page but the last holds exactly 1024 unique rows
		 * and the last holds the rest. Any other page shape falls back to the owner's lookup.
		 */
		private static DirectOrdinalLayout directOrdinalLayout(ImmutablePagedQuadCsfIndex owner, int partition,
				long rows) {
			if (rows <= 0L) {
				return DirectOrdinalLayout.NONE;
			}
			long ordinal = 0L;
			int start = owner.partitionShardStarts[partition];
			int end = start + owner.partitionShardCounts[partition];
			int firstPage = start < end ? owner.shardFirstPageIds[start] : -1;
			for (int shardIndex = start; shardIndex < end; shardIndex++) {
				CsfShard shard = owner.shards[shardIndex];
				for (int page = 0; page < shard.pageCount(); page++) {
					int uniqueRows = shard.pageUniqueRows(page);
					if (uniqueRows <= 0) {
						return DirectOrdinalLayout.NONE;
					}
					int expected = (int) Math.min(DENSE_PAGE_SIZE, rows - ordinal);
					if (uniqueRows != expected) {
						return DirectOrdinalLayout.NONE;
					}
					ordinal += uniqueRows;
				}
			}
			return ordinal == rows ? new DirectOrdinalLayout(true, firstPage) : DirectOrdinalLayout.NONE;
		}

		private record Analysis(boolean affine, long first, long affineStride, long unit, int denseRange) {
			private static final Analysis EMPTY = new Analysis(false, 0L, 0L, 0L, 0);
		}

		private record DirectOrdinalLayout(boolean direct, int firstPage) {
			private static final DirectOrdinalLayout NONE = new DirectOrdinalLayout(false, -1);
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

		private final class AffineAccelerator implements SharedAccelerator {
			private final long first;
			private final long stride;
			private final int strideShift;
			private final long strideMask;

			private AffineAccelerator(long first, long stride) {
				this.first = first;
				this.stride = stride;
				// A power-of-two stride uses a mask and shift in place of unsigned division.
				this.strideShift = stride != 0L && Long.bitCount(stride) == 1
						? Long.numberOfTrailingZeros(stride) : -1;
				this.strideMask = strideShift >= 0 ? stride - 1L : 0L;
			}

			@Override
			public long find(long key) {
				long ordinal = findOrdinal(key);
				// Zero signals a key absent from this partition.
				return ordinal < 0L ? 0L : referenceAtOrdinal(ordinal);
			}

			@Override
			public long findOrdinal(long key) {
				// A single row is stored with stride 0, which the division path below cannot
				// handle, so it is matched directly.
				if (rowCount == 1L) {
					return key == first ? 0L : -1L;
				}
				long delta = key - first;
				long ordinal;
				if (strideShift >= 0) {
					if ((delta & strideMask) != 0L) {
						return -1L;
					}
					ordinal = delta >>> strideShift;
				} else {
					if (Long.remainderUnsigned(delta, stride) != 0L) {
						return -1L;
					}
					ordinal = Long.divideUnsigned(delta, stride);
				}
				// The unsigned compare also rejects keys below first, whose delta wraps to a huge
				// value.
				return Long.compareUnsigned(ordinal, rowCount) < 0
						&& first + ordinal * stride == key ? ordinal : -1L;
			}

			@Override
			public boolean affine() {
				return true;
			}

			@Override
			public long affineFirst() {
				return first;
			}

			@Override
			public int affineShift() {
				return strideShift;
			}

			@Override
			public long affineMask() {
				return strideMask;
			}

			@Override
			public long claimedBytes() {
				return 0L;
			}

			@Override
			public String kind() {
				return "affine";
			}
		}

		private final class DenseAccelerator implements SharedAccelerator {
			private final long first;
			private final long unit;
			private final int unitShift;
			private final int range;
			private final long[] bits;
			private final short[] shortPrefix;
			private final int[] intPrefix;
			private final long claim;

			private DenseAccelerator(long first, long unit, int range, long[] bits, short[] shortPrefix,
					int[] intPrefix, long claim) {
				this.first = first;
				this.unit = unit;
				this.unitShift = Long.numberOfTrailingZeros(unit);
				this.range = range;
				this.bits = bits;
				this.shortPrefix = shortPrefix;
				this.intPrefix = intPrefix;
				this.claim = claim;
			}

			@Override
			public long find(long key) {
				long ordinal = findOrdinal(key);
				return ordinal < 0L ? 0L : referenceAtOrdinal(ordinal);
			}

			@Override
			public long findOrdinal(long key) {
				long delta = key - first;
				if ((delta & unit - 1L) != 0L) {
					return -1L;
				}
				long normalized = delta >>> unitShift;
				// Keys below first wrap to a large unsigned delta and fail this range check.
				if (Long.compareUnsigned(normalized, range) >= 0) {
					return -1L;
				}
				int position = (int) normalized;
				int word = position >>> 6;
				long bit = 1L << position;
				long occupied = bits[word];
				if ((occupied & bit) == 0L) {
					return -1L;
				}
				int rank = shortPrefix != null ? shortPrefix[word] & 0xffff : intPrefix[word];
				// Ordinal = rows in earlier words plus set bits below this one in the same word,
				// e.g. prefix 5 and two lower bits give 7.
				rank += Long.bitCount(occupied & bit - 1L);
				return rank;
			}

			@Override
			public long claimedBytes() {
				return claim;
			}

			@Override
			public String kind() {
				return "dense-rank";
			}
		}

		private final class ExactAccelerator implements SharedAccelerator {
			private final long[] slotKeys;
			private final short[] shortSlotOrdinals;
			private final int[] intSlotOrdinals;
			private final int mask;
			private final long claim;

			private ExactAccelerator(long[] slotKeys, short[] shortSlotOrdinals, int[] intSlotOrdinals,
					int mask, long claim) {
				this.slotKeys = slotKeys;
				this.shortSlotOrdinals = shortSlotOrdinals;
				this.intSlotOrdinals = intSlotOrdinals;
				this.mask = mask;
				this.claim = claim;
			}

			@Override
			public long find(long key) {
				long ordinal = findOrdinal(key);
				return ordinal < 0L ? 0L : referenceAtOrdinal(ordinal);
			}

			@Override
			public long findOrdinal(long key) {
				int slot = findSlot(key);
				if (slot < 0) {
					return -1L;
				}
				return shortSlotOrdinals != null ? shortSlotOrdinals[slot] & 0xffffL : intSlotOrdinals[slot];
			}

			private int findSlot(long key) {
				int slot = mixShared(key) & mask;
				while (true) {
					long candidate = slotKeys[slot];
					// The table is never full, so this loop always finds a zero slot or the key.
					if (candidate == 0L) {
						return -1;
					}
					if (candidate == key) {
						return slot;
					}
					slot = slot + 1 & mask;
				}
			}

			@Override
			public long claimedBytes() {
				return claim;
			}

			@Override
			public String kind() {
				return "exact-slot-hash";
			}
		}

		private record DecodedNeighbors(SharedAccelerator mapper, int[] rowOffsets, long[] neighbors, long claim) {
		}

	}

}
