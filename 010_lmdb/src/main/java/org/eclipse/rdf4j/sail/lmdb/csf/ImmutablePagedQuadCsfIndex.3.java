package org.eclipse.rdf4j.sail.lmdb.csf;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;

@Experimental
@InternalUseOnly
public final class ImmutablePagedQuadCsfIndex implements AutoCloseable {

	@Experimental
	public interface RowUpdateSource {

		int size();

		int partitionAt(int position);

		long rowAt(int position);

		boolean tombstoneAt(int position);

		long pairCountAt(int position);

		int copyPairsAt(int position,
				long pairOffset,
				int requested,
				long[] neighborBuffer,
				int neighborOffset,
				long[] contextBuffer,
				int contextOffset);
	}

	private final int predicateCount;
	private final int[] partitionShardStarts;
	private final int[] partitionShardCounts;
	private final long[] partitionRowCounts;
	private final long[] partitionQuadCounts;
	private final CsfShard[] shards;
	private final long[] partitionShardRadixDescriptors;
	private final int[] partitionShardRadixBounds;
	private final int[] shardFirstPageIds;
	private final int[] pageShardHints;
	private final int pageCount;
	private final long nativeBytes;
	private final long usedPageBytes;
	private final MemoryReservation indexReservation;
	private final AtomicLong references = new AtomicLong(1L);
	private volatile SharedPartitionLookup[] sharedPartitionLookups;

	private static final class PageRewritePlan {

		final CsfShard.PageSpec[] pages;
		final int[] slices;

		PageRewritePlan(CsfShard.PageSpec[] pages, int[] slices) {
			this.pages = pages;
			this.slices = slices;
		}

		int shardCount() {
			// slices holds shard boundaries: shard i covers pages[slices[i]] up to pages[slices[i
			// + 1]], so there is one more slice than shards.
			return slices.length - 1;
		}

		long pageCount() {
			return pages.length;
		}

		CsfShard[] materialize(MemoryBudget budget) {
			CsfShard[] result = new CsfShard[shardCount()];
			int built = 0;
			try {
				for (int i = 0; i < result.length; i++) {
					result[i] = CsfShard.compose(pages, slices[i], slices[i + 1], budget);
					built++;
				}
				return result;
			} catch (RuntimeException | Error failure) {
				log.warn(failure.getMessage(), failure);
				for (int i = 0; i < built; i++) {
					result[i].release();
				}
				throw failure;
			}
		}
	}

	private void streamMergedRows(RewriteGroup group,
			RowUpdateSource updates,
			Builder target) {
		BaseGroupRows baseRows = new BaseGroupRows(group.oldShardFrom, group.oldShardTo);
		int update = group.updateFrom;
		// Both buffers are reused for every row and cap each copy at 4096 pairs.
		long[] neighbors = new long[4096];
		long[] contexts = new long[4096];
		// Merges base rows and updates in unsigned row order. Both inputs must already be sorted
		// that way or rows come out of order.
		while (baseRows.hasRow() || update < group.updateTo) {
			boolean replaceBase = false;
			boolean takeUpdate;
			if (!baseRows.hasRow()) {
				takeUpdate = true;
			} else if (update >= group.updateTo) {
				takeUpdate = false;
			} else {
				int comparison = Long.compareUnsigned(updates.rowAt(update), baseRows.row());
				// On an equal row the update wins and the base row is skipped, so an update
				// replaces the whole row.
				takeUpdate = comparison <= 0;
				replaceBase = comparison == 0;
			}
			if (takeUpdate) {
				// A tombstone writes nothing; with an equal base row it removes that row from the
				// output.
				if (!updates.tombstoneAt(update)) {
					emitUpdateRow(target, updates, update, neighbors, contexts);
				}
				update++;
				if (replaceBase) {
					baseRows.advance();
				}
			} else {
				emitBaseRow(target, baseRows, neighbors, contexts);
				baseRows.advance();
			}
		}
	}

	private static void emitUpdateRow(Builder target,
			RowUpdateSource updates,
			int update,
			long[] neighbors,
			long[] contexts) {
		target.beginRow(0L, 0, updates.rowAt(update));
		long total = updates.pairCountAt(update);
		for (long at = 0; at < total;) {
			int requested = (int) Math.min(neighbors.length, total - at);
			int copied = updates.copyPairsAt(update, at, requested, neighbors, 0, contexts, 0);
			// A short copy throws instead of being retried; this keeps the loop from spinning when
			// a source returns zero pairs.
			if (copied != requested) {
				throw new IllegalStateException("row update copied " + copied + " of " + requested + " pairs");
			}
			for (int i = 0; i < copied; i++) {
				target.pair(neighbors[i], contexts[i]);
			}
			at += copied;
		}
		target.endRow();
	}

	private void emitBaseRow(Builder target,
			BaseGroupRows baseRows,
			long[] neighbors,
			long[] contexts) {
		RowCursor cursor = new RowCursor();
		resolve(baseRows.localReference(), cursor);
		target.beginRow(0L, 0, baseRows.row());
		long total = cursor.edgeCount();
		for (long at = 0; at < total;) {
			int requested = (int) Math.min(neighbors.length, total - at);
			int copied = cursor.copy(at, requested, neighbors, 0, contexts, 0);
			if (copied != requested) {
				throw new IllegalStateException("base CSF row copied " + copied + " of " + requested + " pairs");
			}
			for (int i = 0; i < copied; i++) {
				target.pair(neighbors[i], contexts[i]);
			}
			at += copied;
		}
		target.endRow();
	}

	private final class BaseGroupRows {

		private final int shardEnd;
		private final CompactCsfPageReader reader = new CompactCsfPageReader();
		private int shardIndex;
		private int localPage;
		private int localRow;
		private boolean ready;
		private long row;
		private long localReference;

		private BaseGroupRows(int shardStart, int shardEnd) {
			// A negative shard bound means the group has no old shards; clamping both to 0 leaves
			// the iterator empty.
			shardIndex = shardStart < 0 ? 0 : shardStart;
			this.shardEnd = shardEnd < 0 ? 0 : shardEnd;
			// Positions on the first row so hasRow() is valid right after construction.
			advance();
		}

		boolean hasRow() {
			return ready;
		}

		long row() {
			if (!ready) {
				throw new IllegalStateException("base row iterator is exhausted");
			}
			return row;
		}

		long localReference() {
			if (!ready) {
				throw new IllegalStateException("base row iterator is exhausted");
			}
			return localReference;
		}

		void advance() {
			ready = false;
			while (shardIndex < shardEnd) {
				CsfShard shard = shards[shardIndex];
				while (localPage < shard.pageCount()) {
					shard.page(localPage, reader);
					// Continuation pages carry the tail of a row begun on an earlier page, so they
					// are skipped and each row is yielded once, from its first page.
					if (reader.continuation()) {
						localPage++;
						localRow = 0;
						continue;
					}
					if (localRow < reader.rowCount()) {
						row = reader.rowAt(localRow);
						localReference = packLocalReference(shardFirstPageIds[shardIndex] + localPage, localRow);
						localRow++;
						ready = true;
						return;
					}
					localPage++;
					localRow = 0;
				}
				shardIndex++;
				localPage = 0;
				localRow = 0;
			}
		}
	}

	private static final class RewriteGroup {

		final int partition;
		final int oldShardFrom;
		final int oldShardTo;
		int updateFrom;
		int updateTo;
		BuildPlan fullPlan;
		PageRewritePlan pagePlan;

		RewriteGroup(int partition,
				int oldShardFrom,
				int oldShardTo,
				int updateFrom,
				int updateTo) {
			this.partition = partition;
			this.oldShardFrom = oldShardFrom;
			this.oldShardTo = oldShardTo;
			this.updateFrom = updateFrom;
			this.updateTo = updateTo;
		}

		boolean affected() {
			return updateFrom < updateTo;
		}

		int oldShardCount() {
			// Mirrors the negative-start rule in BaseGroupRows: no old shards.
			return oldShardFrom < 0 ? 0 : oldShardTo - oldShardFrom;
		}

		int replacementShardCount() {
			// A page plan takes precedence; without one, fullPlan must be set.
			return pagePlan != null ? pagePlan.shardCount() : fullPlan.shardCount();
		}

		long replacementPageCount() {
			return pagePlan != null ? pagePlan.pageCount() : fullPlan.pageCount();
		}
	}

	public void retain() {
		long current;
		do {
			current = references.get();
			if (current <= 0) {
				throw new IllegalStateException("CSF index is already closed");
			}
		} while (!references.compareAndSet(current, current + 1));
	}

	@Override
	public void close() {
		long remaining = references.decrementAndGet();
		// Over-release throws, and the count stays negative, so later retain calls also fail.
		if (remaining < 0) {
			throw new IllegalStateException("CSF index released more times than retained");
		}
		// The last release frees the lookups, every shard and the reservation, in that order,
		// exactly once.
		if (remaining == 0) {
			SharedPartitionLookup[] lookups = sharedPartitionLookups;
			sharedPartitionLookups = null;
			if (lookups != null) {
				for (SharedPartitionLookup lookup : lookups) {
					if (lookup != null) {
						lookup.close();
					}
				}
			}
			for (CsfShard shard : shards) {
				shard.release();
			}
			indexReservation.close();
		}
	}

	long shardReferenceCountForTest(int shard) {
		return shards[shard].referenceCount();
	}

	int maxShardChainDepthForTest() {
		int maximum = 0;
		for (CsfShard shard : shards) {
			maximum = Math.max(maximum, shard.chainDepth());
		}
		return maximum;
	}

	long routingDirectoryBytesForTest() {
		long bytes = rootRoutingDirectoryBytesForTest(predicateCount, partitionShardCounts);
		for (CsfShard shard : shards) {
			bytes = Math.addExact(bytes, shard.routingLayoutBytesForTest());
		}
		return bytes;
	}

	static long rootRoutingDirectoryBytesForTest(int predicateCount, int[] partitionShardCounts) {
		long partitions = Math.multiplyExact((long) predicateCount, 4L);
		if (partitionShardCounts.length != partitions) {
			throw new IllegalArgumentException("partition shard count length does not match predicate count");
		}
		return Math.addExact(arrayBytes(partitions, Long.BYTES),
				arrayBytes(CsfRadixDirectory.totalBoundsLength(partitionShardCounts), Integer.BYTES));
	}

	private int partitionIndex(long predicateOrdinal, int plane) {
		if (predicateOrdinal < 0 || predicateOrdinal >= predicateCount) {
			throw new IllegalArgumentException("predicate ordinal out of range: " + predicateOrdinal);
		}
		if (plane < 0 || plane >= 4) {
			throw new IllegalArgumentException("plane out of range: " + plane);
		}
		// Each predicate owns four consecutive partitions, one per plane; ordinal 3, plane 2 gives
		// partition 14.
		return Math.toIntExact(predicateOrdinal * 4L + plane);
	}

	private int floorSingleShard(int start, long row) {
		// Returns start - 1 when the row precedes the partition's only shard.
		return Long.compareUnsigned(row, shards[start].firstRow()) < 0 ? start - 1 : start;
	}

	private int floorShard(int partition, int start, int count, long row) {
		int floor = CsfRadixDirectory.floorShards(shards, start, count, row, partitionShardRadixBounds,
				partitionShardRadixDescriptors[partition]);
		// step back over shards that only continue a row started in an earlier shard
		while (floor > start && shards[floor].firstRow() == row && shards[floor].pageIsContinuation(0, row)) {
			floor--;
		}
		return floor;
	}

	private void buildPartitionShardRadixDirectories() {
		int boundsOffset = 0;
		for (int partition = 0; partition < partitionShardCounts.length; partition++) {
			int count = partitionShardCounts[partition];
			// Only partitions with two or more shards get a radix directory; their bounds are
			// packed back to back.
			if (count >= 2) {
				int start = partitionShardStarts[partition];
				long descriptor = CsfRadixDirectory.descriptor(boundsOffset, count, shards[start].firstRow(),
						shards[start + count - 1].firstRow());
				partitionShardRadixDescriptors[partition] = descriptor;
				CsfRadixDirectory.buildShardBounds(shards, start, count, partitionShardRadixBounds, boundsOffset,
						descriptor);
				boundsOffset = Math.addExact(boundsOffset, CsfRadixDirectory.boundsLength(count));
			}
		}
		// The bounds array must be filled exactly; any gap or excess means its sizing disagrees
		// with the shard counts.
		if (boundsOffset != partitionShardRadixBounds.length) {
			throw new IllegalStateException("partition shard radix sizing mismatch");
		}
	}

	private void page(int globalPageId,
			CompactCsfPageReader target) {
		int shard = shardForPage(globalPageId);
		shards[shard].page(globalPageId - shardFirstPageIds[shard], target);
	}

	private long pageAddress(int globalPageId) {
		int shard = shardForPage(globalPageId);
		return shards[shard].validatedPageAddress(globalPageId - shardFirstPageIds[shard]);
	}

	private boolean rowMayContainContext(int pageId,
			long address,
			long row,
			long rawContext) {
		if (CompactCsfPageReader.mayContainContext(address, rawContext)) {
			return true;
		}
		// When this page's filter rules the context out, later pages matter only if this row
		// continues onto them; the scan stops at the first page that does not continue the row.
		if (UnsafeAccess.getLongLE(address + 48L) != row) {
			return false;
		}
		for (int next = pageId + 1; next < pageCount && isExtentContinuation(next, row); next++) {
			if (CompactCsfPageReader.mayContainContext(pageAddress(next), rawContext)) {
				return true;
			}
		}
		return false;
	}

	private boolean isExtentContinuation(int globalPageId,
			long expectedRow) {
		int shard = shardForPage(globalPageId);
		return shards[shard].pageIsContinuation(globalPageId - shardFirstPageIds[shard], expectedRow);
	}

	private int shardForPage(int pageId) {
		if (pageId < 0 || pageId >= pageCount) {
			throw new IllegalArgumentException("page ID out of range: " + pageId);
		}
		// one hint per block of 1024 pages names the shard holding the block's first page
		int block = pageId >>> 10;
		// The hint is the last shard starting at or before the block's first page, so the answer
		// is that shard or a later one.
		int hint = pageShardHints[block];
		if (hint + 1 == shards.length || pageId < shardFirstPageIds[hint + 1]) {
			return hint;
		}
		// The search only needs to reach the shard holding the next block's first page; past the
		// last block it covers all remaining shards.
		int end = block + 1 < pageShardHints.length ? pageShardHints[block + 1] + 1 : shards.length;
		int found = Arrays.binarySearch(shardFirstPageIds, hint + 1, end, pageId);
		// On a miss, binarySearch returns -(insertion point) - 1, so -found - 2 is the last shard
		// whose first page is below pageId.
		return found >= 0 ? found : -found - 2;
	}

	private static int[] buildPageShardHints(int[] starts,
			CsfShard[] shards,
			int pages) {
		if (pages == 0) {
			return new int[0];
		}
		// One hint per block of 1024 pages, rounded up; 2048 pages give 2 blocks and 2049 give 3.
		int blocks = ((pages - 1) >>> 10) + 1;
		int[] hints = new int[blocks];
		int shard = 0;
		for (int block = 0; block < blocks; block++) {
			int firstPage = block << 10;
			while (shard + 1 < shards.length && starts[shard + 1] <= firstPage) {
				shard++;
			}
			hints[block] = shard;
		}
		return hints;
	}

	// page ID + 1 in the upper bits, local row in the low 10 bits
	private static long packLocalReference(int pageId,
			int localRow) {
		// Page ID 1073741822 is the largest that fits: stored as ID + 1 it still fits in 30 bits,
		// which with the 10 row bits gives a 40-bit handle. For example page 5, row 3 packs to (6
		// << 10) | 3 = 6147.
		if (pageId < 0 || pageId > 1073741822) {
			throw new IllegalArgumentException("page ID cannot be packed in a u40 CSF handle: " + pageId);
		}
		if (localRow < 0 || localRow > 1023) {
			throw new IllegalArgumentException("local row cannot be packed in a CSF handle: " + localRow);
		}
		// Storing the page as ID + 1 means a reference of zero never decodes, so a zero handle is
		// rejected rather than read as page 0, row 0.
		return (((long) pageId) + 1L) << 10 | localRow;
	}

	private static int unpackPageId(long localReference) {
		long encodedPage = localReference >>> 10;
		// Rejects zero and any encoded page beyond the packing bound, matching the limits
		// packLocalReference enforces.
		if (encodedPage == 0L || encodedPage - 1L > 1073741822L) {
			throw new IllegalArgumentException("invalid CSF local reference: " + localReference);
		}
		return (int) (encodedPage - 1L);
	}

	private static int unpackLocalRow(long localReference) {
		return (int) (localReference & 0x3ffL);
	}

	private static long modeledIndexBytes(int predicates,
			int[] partitionShardCounts,
			int shards,
			int pages) {
		long partitions = Math.multiplyExact((long) predicates, 4);
		if (partitionShardCounts.length != partitions) {
			throw new IllegalArgumentException("partition shard count length does not match predicate count");
		}
		long bytes = 64L * 64L;
		bytes = Math.addExact(bytes, arrayBytes(partitions, Integer.BYTES) * 2L);
		bytes = Math.addExact(bytes, arrayBytes(partitions, Long.BYTES) * 2L);
		bytes = Math.addExact(bytes, arrayBytes(partitions, Long.BYTES));
		bytes = Math.addExact(bytes,
				arrayBytes(CsfRadixDirectory.totalBoundsLength(partitionShardCounts), Integer.BYTES));
		bytes = Math.addExact(bytes, arrayBytes(shards, Long.BYTES) * 3L);
		bytes = Math.addExact(bytes,
				arrayBytes(pages + 1024L - 1L >>> 10, Integer.BYTES));
		return bytes;
	}

	private static long arrayBytes(long length, long elementBytes) {
		// A 16-byte header plus the elements, rounded up to a multiple of 8; three ints take 16 +
		// 12 = 28, stored as 32.
		return Math.addExact(16L, Math.multiplyExact(length, elementBytes)) + 7L & ~7L;
	}

	@Experimental
	public static final class BuildPlan {

		private final int predicateCount;
		private final int[] partitionShardStarts;
		private final int[] partitionShardCounts;
		private final long[] partitionRowCounts;
		private final long[] partitionQuadCounts;
		private final CsfShard.Plan[] shardPlans;
		private final long totalPageCount;
		private final long nativeBytes;
		private final long usedPageBytes;
		private final long modeledJavaBytes;

		private BuildPlan(int predicateCount,
				int[] partitionShardStarts,
				int[] partitionShardCounts,
				long[] partitionRowCounts,
				long[] partitionQuadCounts,
				CsfShard.Plan[] shardPlans) {
			this.predicateCount = predicateCount;
			this.partitionShardStarts = partitionShardStarts;
			this.partitionShardCounts = partitionShardCounts;
			this.partitionRowCounts = partitionRowCounts;
			this.partitionQuadCounts = partitionQuadCounts;
			this.shardPlans = shardPlans;
			long pages = 0L;
			long nativeTotal = 0L;
			long usedTotal = 0L;
			for (CsfShard.Plan shard : shardPlans) {
				pages = Math.addExact(pages, shard.pageCount);
				nativeTotal = Math.addExact(nativeTotal, shard.nativeBytes());
				usedTotal = Math.addExact(usedTotal, shard.usedPageBytes);
			}
			// Global page IDs run from 0 to pages - 1 and must pack into a local reference, so at
			// most 1073741823 pages are allowed.
			if (pages > 1073741823L) {
				throw new IllegalArgumentException("CSF page count exceeds packed-handle bound: " + pages);
			}
			totalPageCount = pages;
			nativeBytes = nativeTotal;
			usedPageBytes = usedTotal;
			modeledJavaBytes = Math.addExact(
					modeledIndexBytes(predicateCount, partitionShardCounts, shardPlans.length, Math.toIntExact(pages)),
					Math.multiplyExact(shardPlans.length, 3L * 64L));
		}

		public int predicateCount() {
			return predicateCount;
		}

		public long pageCount() {
			return totalPageCount;
		}

		public int shardCount() {
			return shardPlans.length;
		}

		public long usedPageBytes() {
			return usedPageBytes;
		}

		public long pageCapacityBytes() {
			long total = 0L;
			for (CsfShard.Plan shard : shardPlans) {
				total = Math.addExact(total, shard.pageCapacityBytes);
			}
			return total;
		}

		public long directoryBytes() {
			// Whatever native memory is not page capacity is counted as directory.
			return nativeBytes - pageCapacityBytes();
		}

		public long nativeBytes() {
			return nativeBytes;
		}

		public long modeledJavaBytes() {
			return modeledJavaBytes;
		}

		public long totalModeledBytes() {
			return Math.addExact(nativeBytes, modeledJavaBytes);
		}

		public long rowCount(long predicateOrdinal,
				int plane) {
			return partitionRowCounts[partition(predicateOrdinal, plane)];
		}

		public long quadCount(long predicateOrdinal,
				int plane) {
			return partitionQuadCounts[partition(predicateOrdinal, plane)];
		}

		public long pages(long predicateOrdinal,
				int plane) {
			int partition = partition(predicateOrdinal, plane);
			long total = 0L;
			int start = partitionShardStarts[partition];
			for (int i = 0; i < partitionShardCounts[partition]; i++) {
				total = Math.addExact(total, shardPlans[start + i].pageCount);
			}
			return total;
		}

		private int partition(long predicateOrdinal,
				int plane) {
			if (predicateOrdinal < 0 || predicateOrdinal >= predicateCount || plane < 0
					|| plane >= 4) {
				throw new IllegalArgumentException(
						"invalid predicate/plane: " + predicateOrdinal + '/' + plane);
			}
			return Math.toIntExact(predicateOrdinal * 4L + plane);
		}
	}
}
