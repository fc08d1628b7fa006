package org.eclipse.rdf4j.sail.lmdb.csf;

import java.util.Objects;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;

@Experimental
@InternalUseOnly
public final class ImmutablePagedQuadCsfIndex implements AutoCloseable {
	private final int[] partitionShardStarts;
	private final int[] partitionShardCounts;
	private final CsfShard[] shards;
	private final int pageCount;

	/**
	 * Walks the pages of one partition across its shards and reads page headers and row, root and fiber data from
	 * them.
	 */
	@Experimental
	public static final class PageCursor extends CompactCsfPageReader {
		private final ImmutablePagedQuadCsfIndex owner;
		private final int shardEnd;
		private long pagesRemaining;
		private int shardIndex;
		private int localPage;
		private boolean ready;
		private long[] countContexts;
		private long headerAddress;

		/**
		 * Maps the partition-relative firstPage to a shard and a local page by subtracting each
		 * shard's page count. With shards of 4 and 6 pages, firstPage 5 lands in the second shard
		 * at local page 1. If firstPage is past every shard, shardIndex ends at shardEnd and
		 * advance returns false.
		 */
		private PageCursor(ImmutablePagedQuadCsfIndex owner, int partition, long firstPage, long endPageExclusive) {
			this.owner = owner;
			shardIndex = owner.partitionShardStarts[partition];
			shardEnd = shardIndex + owner.partitionShardCounts[partition];
			long remaining = firstPage;
			while (shardIndex < shardEnd) {
				int shardPages = owner.shards[shardIndex].pageCount();
				if (remaining < shardPages) {
					localPage = Math.toIntExact(remaining);
					break;
				}
				remaining -= shardPages;
				shardIndex++;
			}
			pagesRemaining = endPageExclusive - firstPage;
		}

		public boolean advance() {
			// Cleared first so that a failed advance leaves every accessor throwing rather than
			// reading the previous page.
			ready = false;
			while (pagesRemaining > 0L && shardIndex < shardEnd) {
				CsfShard shard = owner.shards[shardIndex];
				if (localPage < shard.pageCount()) {
					headerAddress = shard.validatedPageAddress(localPage++);
					pagesRemaining--;
					ready = true;
					return true;
				}
				// Empty or exhausted shards are skipped.
				shardIndex++;
				localPage = 0;
			}
			return false;
		}

		public int roots() {
			ensurePageReady();
			return UnsafeAccess.getIntLE(headerAddress + 24);
		}

		public int fibers() {
			ensurePageReady();
			return UnsafeAccess.getIntLE(headerAddress + 28);
		}

		public long quads() {
			ensurePageReady();
			// This is an unsigned 32-bit field, widened so that counts above Integer.MAX_VALUE
			// stay positive.
			return Integer.toUnsignedLong(UnsafeAccess.getIntLE(headerAddress + 32));
		}

		public long firstRoot() {
			ensurePageReady();
			return UnsafeAccess.getLongLE(headerAddress + 40);
		}

		@Override
		public long firstNeighbor() {
			ensurePageReady();
			return UnsafeAccess.getLongLE(headerAddress + 56);
		}

		@Override
		public boolean hasCommonContext() {
			ensurePageReady();
			return headerFlag(16);
		}

		@Override
		public long commonContext() {
			ensurePageReady();
			if (!hasCommonContext()) {
				throw new IllegalStateException("page does not have a common context");
			}
			return UnsafeAccess.getLongLE(headerAddress + 72);
		}

		public long countContext(long context, boolean distinct) {
			ensurePageReady();
			if (hasCommonContext()) {
				// Every quad on the page shares one context, so the count is all or nothing. With
				// distinct, the result is clamped to 0 or 1.
				long count = commonContext() == context ? quads() : 0L;
				return distinct ? Math.min(1L, count) : count;
			}
			ensurePayloadBound();
			if (countContexts == null) {
				// This buffer is allocated once per cursor and reused. Rows are copied in chunks
				// of at most 256, so a row of 600 quads is read as 256, 256 and 88.
				countContexts = new long[256];
			}
			long total = 0L;
			for (int r = 0; r < rowCount(); r++) {
				int n = rowQuadCount(r);
				for (int off = 0; off < n;) {
					int chunk = Math.min(countContexts.length, n - off);
					int copied = copyRow(r, off, chunk, null, 0, countContexts, 0);
					// A short copy would leave stale entries in the buffer and miscount, so it
					// fails instead.
					if (copied != chunk) {
						throw new IllegalStateException("CSF graph count returned a short context copy");
					}
					for (int i = 0; i < copied; i++) {
						if (countContexts[i] == context) {
							total++;
							if (distinct) {
								return 1L;
							}
						}
					}
					off += copied;
				}
			}
			return total;
		}

		public int copyRootQuads(int row, int localOffset, int length, long[] neighbor,
				long[] context) {
			ensurePayloadBound();
			return copyRow(row, localOffset, length, neighbor, 0, context, 0);
		}

		public int copyRootCounts(int firstRow, int rows, long[] roots, int rootOffset,
				long[] quadCounts, int countOffset) {
			ensurePayloadBound();
			Objects.requireNonNull(roots, "rootTarget");
			Objects.requireNonNull(quadCounts, "countTarget");
			int total = rowCount();
			// Ranges are checked by subtraction rather than addition, so large firstRow, rows or
			// offsets cannot overflow int and slip past the check.
			if (total < 0 || firstRow < 0 || rows < 0 || firstRow > total || rows > total - firstRow
					|| rootOffset < 0 || countOffset < 0 || rootOffset > roots.length - rows
					|| countOffset > quadCounts.length - rows) {
				throw new IllegalArgumentException("invalid root-count batch range");
			}
			copyRows(firstRow, rows, roots, rootOffset);
			copyRowQuadCounts(firstRow, rows, quadCounts, countOffset);
			return rows;
		}

		public long rootAt(int row) {
			ensurePayloadBound();
			return rowAt(row);
		}

		public long rootQuadCount(int row) {
			ensurePayloadBound();
			return Integer.toUnsignedLong(rowQuadCount(row));
		}

		public int rootFiberCount(int row) {
			ensurePayloadBound();
			return rowNeighborCount(row);
		}

		public long neighborAt(int row, int localNeighbor) {
			ensurePayloadBound();
			return neighborAtFiber(row, localNeighbor);
		}

		public long neighborContextCount(int row, int localNeighbor) {
			ensurePayloadBound();
			return Integer.toUnsignedLong(fiberContextCount(rowFiberStart(row) + localNeighbor));
		}

		public int copyRootFibers(int row, int localOffset, int length,
				long[] neighbor, int neighborOffset, long[] contextCount, int countOffset) {
			ensurePayloadBound();
			return copyFibers(row, localOffset, length, neighbor, neighborOffset, contextCount, countOffset);
		}

		public boolean rowsHaveUniformTermKind() {
			ensurePageReady();
			return headerFlag(64);
		}

		public boolean rowsHaveUniformLiteralDatatype() {
			ensurePageReady();
			return headerFlag(128);
		}

		public boolean neighborsHaveUniformTermKind() {
			ensurePageReady();
			return headerFlag(256);
		}

		public boolean neighborsHaveUniformLiteralDatatype() {
			ensurePageReady();
			return headerFlag(512);
		}

		// page flags are an unsigned little-endian short at offset 6 of the page header
		private boolean headerFlag(int flag) {
			return (UnsafeAccess.getUnsignedShortLE(headerAddress + 6L) & flag) != 0;
		}

		private void ensurePayloadBound() {
			ensurePageReady();
			// Rebinds to the current header on every payload read, because advance moves
			// headerAddress.
			bindTrusted(headerAddress);
		}

		private void ensurePageReady() {
			if (!ready) {
				throw new IllegalStateException("page cursor is not positioned on a page");
			}
		}
	}
}
