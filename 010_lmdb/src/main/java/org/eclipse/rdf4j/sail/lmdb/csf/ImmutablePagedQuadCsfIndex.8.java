package org.eclipse.rdf4j.sail.lmdb.csf;

import java.util.Arrays;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;

@Experimental
@InternalUseOnly
public final class ImmutablePagedQuadCsfIndex implements AutoCloseable {

	/**
	 * Partition p owns shards from partitionShardStarts[p] for partitionShardCounts[p] entries.
	 */
	private final int[] partitionShardStarts;
	private final int[] partitionShardCounts;
	private final long[] partitionRowCounts;
	private final CsfShard[] shards;
	private final long[] shardFirstRowOrdinals;
	private final int pageCount;

	/** Cursor over the quads of one first-coordinate row, which may span a chain of extent pages. */
	@Experimental
	public static final class RowCursor extends CompactCsfPageReader {
		private ImmutablePagedQuadCsfIndex owner;
		private long localReference;
		/**
		 * -1 means the cursor is bound to no context.
		 */
		private long boundContext = -1L;
		private boolean contextSlice;
		private long candidateEnd;
		private int firstPageId, firstLocalRow;
		private long expectedRow, edgeCount;
		private boolean orderedIntegerDomain, singlePageRow;
		private int locatedLocalRow, locatedLocalOrdinal;
		private int loadedPageId = -1;
		private int[] extentPageIds;
		private long[] extentStarts;
		private int extentCount;
		/**
		 * -1 means no borrowed position is held; every rebinding resets it.
		 */
		private long borrowedNextQuad = -1L;
		private int borrowedExtent, borrowedFiber, borrowedSkipContexts;
		private long borrowedPreviousNeighbor;

		public long edgeCount() {
			ensureResolved();
			return edgeCount;
		}

		public long nextContextCandidate(long fromOrdinal, long rawContext) {
			ensureResolved();
			if (fromOrdinal < 0L || fromOrdinal > edgeCount) {
				throw new IllegalArgumentException("fromOrdinal out of range: " + fromOrdinal);
			}
			// candidateEnd is a side effect read back by contextCandidateEnd, so that value
			// belongs to the most recent call here.
			candidateEnd = edgeCount;
			if (!contextSlice || rawContext < 0L || fromOrdinal == edgeCount) {
				return fromOrdinal;
			}
			// A single-page row is either wholly a candidate or wholly skipped.
			if (singlePageRow) {
				return CompactCsfPageReader.mayContainContext(owner.pageAddress(firstPageId), rawContext)
						? fromOrdinal
						: edgeCount;
			}
			for (int index = extentIndexOf(fromOrdinal); index < extentCount; index++) {
				if (CompactCsfPageReader.mayContainContext(owner.pageAddress(extentPageIds[index]), rawContext)) {
					candidateEnd = index + 1 < extentCount ? extentStarts[index + 1] : edgeCount;
					// A page summary can only rule a context out, so the returned range may still
					// hold other contexts.
					return Math.max(fromOrdinal, extentStarts[index]);
				}
			}
			return edgeCount;
		}

		public long contextCandidateEnd() {
			return candidateEnd;
		}

		public long contextSpanEnd(long fromOrdinal) {
			ensureResolved();
			if (fromOrdinal < 0L || fromOrdinal > edgeCount) {
				throw new IllegalArgumentException("row ordinal out of range: " + fromOrdinal);
			}
			if (singlePageRow || fromOrdinal == edgeCount) {
				return edgeCount;
			}
			int index = extentIndexOf(fromOrdinal);
			return index + 1 < extentCount ? extentStarts[index + 1] : edgeCount;
		}

		/** Returns the context recorded in the header of the page holding the ordinal, or -1 when none is flagged. */
		public long contextSpanCommonContext(long fromOrdinal) {
			ensureResolved();
			if (fromOrdinal < 0L || fromOrdinal >= edgeCount) {
				throw new IllegalArgumentException("row ordinal out of range: " + fromOrdinal);
			}
			int page = singlePageRow ? firstPageId : extentPageIds[extentIndexOf(fromOrdinal)];
			long address = owner.pageAddress(page);
			return (UnsafeAccess.getUnsignedShortLE(address + 6L) & 1 << 4) == 0 ? -1L
					: UnsafeAccess.getLongLE(address + 72L);
		}

		public long firstPageAddress() {
			ensureResolved();
			loadPage(firstPageId);
			return nativeAddress();
		}

		public int firstLocalRow() {
			ensureResolved();
			return firstLocalRow;
		}

		public boolean singlePageRow() {
			ensureResolved();
			return singlePageRow;
		}

		public int copyFibers(long fromOrdinal, int maximum, long[] neighbors, long[] fiberQuadCounts) {
			ensureResolved();
			if (fromOrdinal < 0L || fromOrdinal > edgeCount || maximum < 0 || maximum > neighbors.length
					|| maximum > fiberQuadCounts.length) {
				throw new IllegalArgumentException("invalid borrowed row fiber range");
			}
			if (maximum == 0 || fromOrdinal == edgeCount) {
				return 0;
			}
			// Sequential calls that continue exactly where the last one stopped keep the borrowed
			// position and skip the seek.
			if (fromOrdinal != borrowedNextQuad) {
				positionBorrowed(fromOrdinal);
			}
			int copied = 0;
			while (copied < maximum && borrowedNextQuad < edgeCount) {
				loadPage(singlePageRow ? firstPageId : extentPageIds[borrowedExtent]);
				int localRow = borrowedExtent == 0 ? firstLocalRow : 0;
				int got = copyFollowingFibers(localRow, borrowedFiber, maximum - copied, borrowedPreviousNeighbor,
						neighbors, copied, fiberQuadCounts, copied);
				if (got > 0) {
					fiberQuadCounts[copied] -= borrowedSkipContexts;
					borrowedSkipContexts = 0;
					for (int i = copied; i < copied + got; i++) {
						borrowedNextQuad += fiberQuadCounts[i];
					}
					borrowedPreviousNeighbor = neighbors[copied + got - 1];
					borrowedFiber += got;
					copied += got;
				}
				// At the end of a page's fibers the next extent starts over at fiber 0 with a
				// previous neighbor of zero. Reaching that point without copying anything would
				// otherwise loop forever, hence the exception.
				if (borrowedFiber == rowNeighborCount(localRow) && borrowedNextQuad < edgeCount) {
					borrowedExtent++;
					borrowedFiber = 0;
					borrowedPreviousNeighbor = 0L;
				} else if (got == 0) {
					throw new IllegalStateException("CSF borrowed reader made no progress");
				}
			}
			return copied;
		}

		private void positionBorrowed(long ordinal) {
			int targetExtent = singlePageRow ? 0 : extentIndexOf(ordinal);
			// Resuming from the current borrowed position is only valid when moving forward inside
			// the same extent; otherwise the seek restarts at fiber 0 of the target page with a
			// previous neighbor of zero.
			boolean forward = borrowedNextQuad >= 0L && ordinal > borrowedNextQuad
					&& targetExtent == borrowedExtent;
			loadPage(singlePageRow ? firstPageId : extentPageIds[targetExtent]);
			int localRow = targetExtent == 0 ? firstLocalRow : 0;
			int local = Math.toIntExact(forward ? ordinal - borrowedNextQuad
					: ordinal - (singlePageRow ? 0L : extentStarts[targetExtent]));
			int fromFiber = forward ? borrowedFiber : 0;
			long position = seekFollowingFiber(localRow, fromFiber, local);
			// The seek packs its result as fiber index in the high 32 bits and a skip count in the
			// low 32 bits.
			int fiber = (int) (position >>> 32);
			borrowedPreviousNeighbor = neighborBeforeFollowingFiber(localRow, fromFiber, fiber,
					forward ? borrowedPreviousNeighbor : 0L);
			borrowedExtent = targetExtent;
			borrowedFiber = fiber;
			// The low 32 bits of the packed position are quads of the landing fiber that come
			// before the ordinal; copyFibers subtracts them from the first fiber it copies after
			// this call.
			borrowedSkipContexts = (int) position;
			borrowedNextQuad = ordinal;
		}

		public boolean orderedIntegerDomain() {
			ensureResolved();
			return orderedIntegerDomain;
		}

		public long neighborAt(long ordinal) {
			locate(ordinal, false);
			return neighborAtOrdinal(locatedLocalRow, locatedLocalOrdinal);
		}

		public long contextAt(long ordinal) {
			locate(ordinal, false);
			return contextAtOrdinal(locatedLocalRow, locatedLocalOrdinal);
		}

		public int copy(long fromOrdinal, int length, long[] neighborTarget, int neighborOffset,
				long[] contextTarget, int contextOffset) {
			ensureResolved();
			if (length < 0 || fromOrdinal < 0L || fromOrdinal > edgeCount) {
				throw new IllegalArgumentException("invalid CSF copy range");
			}
			int copied = (int) Math.min((long) length, edgeCount - fromOrdinal);
			if (copied == 0) {
				return 0;
			}
			if (singlePageRow) {
				loadPage(firstPageId);
				return copyRow(firstLocalRow, Math.toIntExact(fromOrdinal), copied, neighborTarget, neighborOffset,
						contextTarget, contextOffset);
			}
			int output = 0;
			for (int index = extentIndexOf(fromOrdinal); index < extentCount && output < copied; index++) {
				loadPage(extentPageIds[index]);
				int localRow = index == 0 ? firstLocalRow : 0;
				long global = extentStarts[index];
				int pageEdges = rowQuadCount(localRow);
				// Only the first visited extent starts mid-page; later extents are read from their
				// local ordinal 0.
				int localFrom = (int) Math.max(0L, fromOrdinal - global);
				int take = Math.min(copied - output, pageEdges - localFrom);
				int got = copyRow(localRow, localFrom, take, neighborTarget,
						neighborTarget == null ? 0 : neighborOffset + output, contextTarget,
						contextTarget == null ? 0 : contextOffset + output);
				if (got != take) {
					throw new IllegalStateException("CSF page copied " + got + " of " + take);
				}
				output += got;
			}
			return output;
		}

		public long lowerBound(long fromOrdinal, long neighbor, long context) {
			ensureResolved();
			if (fromOrdinal < 0L || fromOrdinal > edgeCount) {
				throw new IllegalArgumentException("fromOrdinal out of range: " + fromOrdinal);
			}
			if (fromOrdinal == edgeCount) {
				return edgeCount;
			}
			if (singlePageRow) {
				loadPage(firstPageId);
				return lowerBound(firstLocalRow, Math.toIntExact(fromOrdinal), neighbor, context);
			}
			for (int index = extentIndexOf(fromOrdinal); index < extentCount; index++) {
				loadPage(extentPageIds[index]);
				int localRow = index == 0 ? firstLocalRow : 0;
				long global = extentStarts[index];
				int pageEdges = rowQuadCount(localRow);
				int localFrom = (int) Math.max(0L, fromOrdinal - global);
				int found = lowerBound(localRow, localFrom, neighbor, context);
				// A result equal to the page's quad count means nothing on that page qualifies, so
				// the search moves on to the next extent.
				if (found < pageEdges) {
					return global + found;
				}
			}
			return edgeCount;
		}

		private void resolve(ImmutablePagedQuadCsfIndex owner, long localReference) {
			// The fast path applies only to a binding without a context, so a cursor last bound by
			// either context overload always resolves again.
			if (this.owner == owner && this.localReference == localReference && boundContext < 0L) {
				return;
			}
			borrowedNextQuad = -1L;
			if (this.owner != owner) {
				this.owner = owner;
				// Clearing localReference keeps a later fast-path check from matching a handle of
				// the previous owner.
				this.localReference = Long.MIN_VALUE;
				loadedPageId = -1;
			}
			int pageId = ImmutablePagedQuadCsfIndex.unpackPageId(localReference);
			int localRow = ImmutablePagedQuadCsfIndex.unpackLocalRow(localReference);
			loadPage(pageId);
			if (localRow >= rowCount() || continuation()) {
				throw new IllegalArgumentException("CSF handle does not identify a first-row coordinate");
			}
			// Only the last row of a page can continue onto the following pages, so the row
			// coordinate is read only for it.
			boolean lastRow = localRow == rowCount() - 1;
			long row = lastRow ? lastRow() : 0L;
			long count = rowQuadCount(localRow);
			boolean ordered = allOrderedIntegerNeighbors();
			extentCount = 0;
			int currentPage = lastRow ? nextExtentPageId(pageId, row) : -1;
			boolean singlePage = currentPage == -1;
			if (!singlePage) {
				// Extent starts are cumulative quad counts: a first page holding 3 quads and a
				// continuation holding 5 give starts {0, 3} and edgeCount 8.
				addExtent(pageId, 0L);
			}
			while (currentPage != -1) {
				addExtent(currentPage, count);
				loadPage(currentPage);
				if (firstRow() != row) {
					throw new IllegalStateException("CSF extent chain changes row coordinate");
				}
				count = Math.addExact(count, rowQuadCount(0));
				ordered &= allOrderedIntegerNeighbors();
				currentPage = nextExtentPageId(currentPage, row);
			}
			this.localReference = localReference;
			boundContext = -1L;
			contextSlice = false;
			firstPageId = pageId;
			firstLocalRow = localRow;
			expectedRow = row;
			edgeCount = count;
			orderedIntegerDomain = ordered;
			singlePageRow = singlePage;
		}

		private void resolve(ImmutablePagedQuadCsfIndex owner, long localReference, long rawContext) {
			if (this.owner == owner && this.localReference == localReference && boundContext == rawContext
					&& !contextSlice) {
				return;
			}
			borrowedNextQuad = -1L;
			if (this.owner != owner) {
				this.owner = owner;
				loadedPageId = -1;
			}
			int page = ImmutablePagedQuadCsfIndex.unpackPageId(localReference);
			int localRow = ImmutablePagedQuadCsfIndex.unpackLocalRow(localReference);
			long address = owner.pageAddress(page);
			int rows = UnsafeAccess.getIntLE(address + 24L);
			if (localRow >= rows || (UnsafeAccess.getUnsignedShortLE(address + 6L) & 1) != 0) {
				throw new IllegalArgumentException("CSF handle does not identify a first-row coordinate");
			}
			boolean lastRow = localRow == rows - 1;
			long row = lastRow ? UnsafeAccess.getLongLE(address + 48L) : 0L;
			long count = 0L;
			boolean ordered = true;
			int first = -1;
			int firstRow = 0;
			extentCount = 0;
			// Only pages whose context summary may hold rawContext become extents of the row.
			while (true) {
				if (CompactCsfPageReader.mayContainContext(address, rawContext)) {
					loadPage(page);
					if (first == -1) {
						first = page;
						firstRow = localRow;
					} else {
						if (extentCount == 0) {
							addExtent(first, 0L);
						}
						addExtent(page, count);
					}
					count = Math.addExact(count, rowQuadCount(localRow));
					ordered &= allOrderedIntegerNeighbors();
				}
				int next = page + 1;
				if (!lastRow || next >= owner.pageCount
						|| !owner.isExtentContinuation(next, row)) {
					break;
				}
				page = next;
				localRow = 0;
				address = owner.pageAddress(page);
				// A continuation page carries the row further only when that row is its single
				// row.
				lastRow = UnsafeAccess.getIntLE(address + 24L) == 1;
			}
			this.localReference = localReference;
			boundContext = rawContext;
			contextSlice = false;
			firstPageId = first;
			firstLocalRow = firstRow;
			expectedRow = row;
			edgeCount = count;
			orderedIntegerDomain = ordered;
			singlePageRow = extentCount == 0;
		}

		/**
		 * Unlike the filtering overload, this keeps every page of the chain and reads counts from
		 * page headers without loading pages; context filtering is left to nextContextCandidate.
		 */
		private void resolveContextSlice(ImmutablePagedQuadCsfIndex owner, long localReference, long rawContext) {
			if (this.owner == owner && this.localReference == localReference && boundContext == rawContext
					&& contextSlice) {
				return;
			}
			borrowedNextQuad = -1L;
			if (this.owner != owner) {
				this.owner = owner;
				loadedPageId = -1;
			}
			int page = ImmutablePagedQuadCsfIndex.unpackPageId(localReference);
			int localRow = ImmutablePagedQuadCsfIndex.unpackLocalRow(localReference);
			long address = owner.pageAddress(page);
			int rows = UnsafeAccess.getIntLE(address + 24L);
			if (localRow >= rows || (UnsafeAccess.getUnsignedShortLE(address + 6L) & 1) != 0) {
				throw new IllegalArgumentException("CSF handle does not identify a first-row coordinate");
			}
			long row = localRow == rows - 1 ? UnsafeAccess.getLongLE(address + 48L) : 0L;
			boolean last = localRow == rows - 1;
			long count = CompactCsfPageReader.trustedRowQuadCount(address, localRow);
			boolean ordered = (UnsafeAccess.getUnsignedShortLE(address + 6L) & 1 << 5) != 0;
			extentCount = 0;
			for (int next = page + 1; last && next < owner.pageCount
					&& owner.isExtentContinuation(next, row); next++) {
				if (extentCount == 0) {
					addExtent(page, 0L);
				}
				addExtent(next, count);
				address = owner.pageAddress(next);
				count = Math.addExact(count, CompactCsfPageReader.trustedRowQuadCount(address, 0));
				ordered &= (UnsafeAccess.getUnsignedShortLE(address + 6L) & 1 << 5) != 0;
				last = UnsafeAccess.getIntLE(address + 24L) == 1;
			}
			this.localReference = localReference;
			boundContext = rawContext;
			contextSlice = true;
			firstPageId = page;
			firstLocalRow = localRow;
			expectedRow = row;
			edgeCount = count;
			orderedIntegerDomain = ordered;
			singlePageRow = extentCount == 0;
		}

		private void locate(long ordinal, boolean allowEnd) {
			ensureResolved();
			long upper = allowEnd ? edgeCount : edgeCount - 1L;
			if (ordinal < 0L || ordinal > upper) {
				throw new IllegalArgumentException("row ordinal out of range: " + ordinal + " of " + edgeCount);
			}
			if (singlePageRow) {
				loadPage(firstPageId);
				locatedLocalRow = firstLocalRow;
				locatedLocalOrdinal = Math.toIntExact(ordinal);
				return;
			}
			// Only reachable with allowEnd, since a multi-page row has no extent to hold the end
			// position.
			if (ordinal >= edgeCount) {
				throw new IllegalStateException("CSF extent chain does not contain ordinal " + ordinal);
			}
			int index = extentIndexOf(ordinal);
			loadPage(extentPageIds[index]);
			locatedLocalRow = index == 0 ? firstLocalRow : 0;
			locatedLocalOrdinal = (int) (ordinal - extentStarts[index]);
		}

		/**
		 * Returns the last extent whose start is at or below the ordinal; starts {0, 10, 25} and
		 * ordinal 12 give 1. The midpoint rounds up so that low = middle always makes progress.
		 * With no extents it returns 0.
		 */
		private int extentIndexOf(long ordinal) {
			int low = 0;
			int high = extentCount - 1;
			while (low < high) {
				int middle = (low + high + 1) >>> 1;
				if (extentStarts[middle] <= ordinal) {
					low = middle;
				} else {
					high = middle - 1;
				}
			}
			return low;
		}

		private void addExtent(int pageId, long start) {
			if (extentPageIds == null) {
				// Extent arrays start at 4 entries and double when full, and are kept across
				// rebindings.
				extentPageIds = new int[4];
				extentStarts = new long[4];
			} else if (extentCount == extentPageIds.length) {
				extentPageIds = Arrays.copyOf(extentPageIds, extentCount * 2);
				extentStarts = Arrays.copyOf(extentStarts, extentCount * 2);
			}
			extentPageIds[extentCount] = pageId;
			extentStarts[extentCount] = start;
			extentCount++;
		}

		private void ensureResolved() {
			if (owner == null) {
				throw new IllegalStateException("CSF row cursor is not resolved");
			}
		}

		/**
		 * The chain continues only while the page's last row is the expected row and the next page
		 * exists and continues that row.
		 */
		private int nextExtentPageId(int pageId, long expectedRow) {
			if (lastRow() != expectedRow) {
				return -1;
			}
			int next = pageId + 1;
			if (next >= owner.pageCount) {
				return -1;
			}
			return owner.isExtentContinuation(next, expectedRow) ? next : -1;
		}

		/**
		 * Rebinding to another owner resets loadedPageId to -1, so a page id of the old owner is
		 * never taken as loaded.
		 */
		private void loadPage(int pageId) {
			if (loadedPageId != pageId) {
				owner.page(pageId, this);
				loadedPageId = pageId;
			}
		}
	}

	@Experimental
	public static final class KeyDomain {
		private final ImmutablePagedQuadCsfIndex owner;
		private final int partition;

		private KeyDomain(ImmutablePagedQuadCsfIndex owner, int partition) {
			this.owner = owner;
			this.partition = partition;
		}

		public long keyCount() {
			return owner.partitionRowCounts[partition];
		}

		public KeyCursor cursor() {
			return new KeyCursor(owner, partition, true, 0L, keyCount());
		}

		public KeyCursor contextCandidateCursor(long rawContext) {
			KeyCursor cursor = cursor();
			cursor.boundContext = rawContext;
			return cursor;
		}

		public KeyCursor cursor(long fromOrdinal, long toOrdinal) {
			long count = keyCount();
			if (fromOrdinal < 0L || toOrdinal < fromOrdinal || toOrdinal > count) {
				throw new IllegalArgumentException(
						"invalid key cursor window: [" + fromOrdinal + ", " + toOrdinal + ") of " + count);
			}
			return new KeyCursor(owner, partition, true, fromOrdinal, toOrdinal);
		}

		public PageCursor pageCursor() {
			return new PageCursor(owner, partition, 0L, pageCount());
		}

		public long pageCount() {
			int start = owner.partitionShardStarts[partition];
			int end = start + owner.partitionShardCounts[partition];
			long pages = 0L;
			for (int shard = start; shard < end; shard++) {
				// addExact throws instead of wrapping on overflow.
				pages = Math.addExact(pages, owner.shards[shard].pageCount());
			}
			return pages;
		}

		public PageCursor pageCursor(long fromPage, long toPage) {
			long count = pageCount();
			if (fromPage < 0L || toPage < fromPage || toPage > count) {
				throw new IllegalArgumentException(
						"invalid page cursor window: [" + fromPage + ", " + toPage + ") of " + count);
			}
			return new PageCursor(owner, partition, fromPage, toPage);
		}

		public long keyAt(long ordinal) {
			long count = keyCount();
			if (ordinal < 0L || ordinal >= count) {
				throw new IllegalArgumentException("key ordinal out of range: " + ordinal + " of " + count);
			}
			int start = owner.partitionShardStarts[partition];
			int end = start + owner.partitionShardCounts[partition];
			int low = start, high = end - 1, candidate = -1;
			while (low <= high) {
				int mid = (low + high) >>> 1;
				// Shard first-row ordinals are relative to the partition and ascend over the shard
				// range.
				if (owner.shardFirstRowOrdinals[mid] <= ordinal) {
					candidate = mid;
					low = mid + 1;
				} else {
					high = mid - 1;
				}
			}
			// Skip shards that hold only continuation pages.
			while (candidate >= start && owner.shards[candidate].rowCount() == 0) {
				candidate--;
			}
			if (candidate < start) {
				throw new IllegalStateException("row ordinal maps only to continuation shards");
			}
			CsfShard shard = owner.shards[candidate];
			long localOrdinal = ordinal - owner.shardFirstRowOrdinals[candidate];
			low = 0;
			high = shard.pageCount() - 1;
			int page = -1;
			while (low <= high) {
				int mid = (low + high) >>> 1;
				if (shard.pageFirstRowOrdinal(mid) <= localOrdinal) {
					page = mid;
					low = mid + 1;
				} else {
					high = mid - 1;
				}
			}
			// Pages holding only continuations own no row ordinals, so the search steps back to
			// the page where the row begins.
			while (page >= 0 && shard.pageUniqueRows(page) == 0) {
				page--;
			}
			if (page < 0) {
				throw new IllegalStateException("row ordinal maps only to continuation pages");
			}
			long firstOrdinal = shard.pageFirstRowOrdinal(page);
			int localRow = Math.toIntExact(localOrdinal - firstOrdinal);
			if (localRow < 0 || localRow >= shard.pageUniqueRows(page)) {
				throw new IllegalStateException("row ordinal is outside its directory page");
			}
			return shard.rowAt(page, localRow);
		}

		public long lowerBoundOrdinal(long key) {
			long low = 0, high = keyCount();
			while (low < high) {
				long mid = (low + high) >>> 1;
				// Keys are ordered as unsigned values. Every probe runs the two-level search in
				// keyAt, so a lookup costs about log squared steps; with every key smaller it
				// returns keyCount.
				if (Long.compareUnsigned(keyAt(mid), key) < 0) {
					low = mid + 1;
				} else {
					high = mid;
				}
			}
			return low;
		}

		public boolean contains(long key) {
			// For an empty domain high is -1 and no probe runs.
			long low = 0, high = keyCount() - 1;
			while (low <= high) {
				long mid = (low + high) >>> 1, candidate = keyAt(mid);
				int comparison = Long.compareUnsigned(candidate, key);
				if (comparison < 0) {
					low = mid + 1;
				} else if (comparison > 0) {
					high = mid - 1;
				} else {
					return true;
				}
			}
			return false;
		}
	}

}
