package org.eclipse.rdf4j.sail.lmdb.csf;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;

/**
 * Read-only paged CSF index. Pages are grouped into shards, and each partition owns a contiguous
 * range of shards with its own row count. Page ids are global across shards.
 */
@Experimental
@InternalUseOnly
public final class ImmutablePagedQuadCsfIndex implements AutoCloseable {

	private final CsfShard[] shards;
	private final int[] partitionShardStarts;
	private final int[] partitionShardCounts;
	private final long[] partitionRowCounts;
	private final int[] shardFirstPageIds;
	private final int pageCount;

	/**
	 * Scratch state for localReferenceAtOrdinal. globalPage is -1 until a page has been resolved.
	 */
	private static final class OrdinalCursor {
		long firstOrdinal;
		long endOrdinal;
		int globalPage = -1;
	}

	/**
	 * Key cursor over the rows of one partition. It reads pages through itself as a {@link CompactCsfPageReader} and
	 * does not allocate per key.
	 */
	@Experimental
	public static final class KeyCursor extends CompactCsfPageReader {
		private final ImmutablePagedQuadCsfIndex owner;
		private final int shardEnd;
		private final long endOrdinal;
		private CompactCsfPageReader extentPage;
		private int shardIndex;
		private int localPage;
		private int localRow;
		private int loadedShard = -1;
		private int loadedPage = -1;
		private long key;
		private long localReference;
		private int firstPageId;
		private int firstLocalRow;
		private long edgeCount;
		private long distinctNeighborCount;
		private long cachedPairOrdinal = -1;
		private long cachedNeighbor;
		private long cachedContext;
		private long cachedContextOrdinal = -1;
		private int cachedPairPageId;
		private int cachedPairRow;
		private int cachedPairLocal;
		private final boolean includeEdgeCount;
		private long boundContext = -1;
		private long ordinal;
		private boolean ready;

		private KeyCursor(ImmutablePagedQuadCsfIndex owner, int partition, boolean includeEdgeCount) {
			this(owner, partition, includeEdgeCount, 0L, owner.partitionRowCounts[partition]);
		}

		private KeyCursor(ImmutablePagedQuadCsfIndex owner, int partition, boolean includeEdgeCount, long fromOrdinal,
				long toOrdinal) {
			this.owner = owner;
			this.shardIndex = owner.partitionShardStarts[partition];
			this.shardEnd = shardIndex + owner.partitionShardCounts[partition];
			this.includeEdgeCount = includeEdgeCount;
			long rows = owner.partitionRowCounts[partition];
			if (fromOrdinal < 0L || toOrdinal < fromOrdinal || toOrdinal > rows) {
				throw new IllegalArgumentException(
						"invalid key cursor window: [" + fromOrdinal + ", " + toOrdinal + ") of " + rows);
			}
			this.ordinal = fromOrdinal;
			this.endOrdinal = toOrdinal;
			// An empty window starts exhausted.
			if (fromOrdinal == toOrdinal) {
				this.shardIndex = shardEnd;
			} else if (fromOrdinal != 0L) {
				// A nonzero start resolves the ordinal to a packed page and row reference, then to
				// the shard and shard-local page holding it.
				long reference = owner.localReferenceAtOrdinal(partition, fromOrdinal, new OrdinalCursor());
				int pageId = unpackPageId(reference);
				shardIndex = owner.shardForPage(pageId);
				localPage = pageId - owner.shardFirstPageIds[shardIndex];
				localRow = unpackLocalRow(reference);
			}
		}

		public boolean advance() {
			ready = false;
			if (ordinal >= endOrdinal) {
				return false;
			}
			while (shardIndex < shardEnd) {
				CsfShard shard = owner.shards[shardIndex];
				while (localPage < shard.pageCount()) {
					if (boundContext >= 0L) {
						long address = shard.validatedPageAddress(localPage);
						// Continuation pages hold tails of a row that began on an earlier page.
						// Emitting their first row would repeat a key.
						if (shard.pageIsContinuation(localPage)) {
							localPage++;
							localRow = 0;
							continue;
						}
						if (!mayContainContext(address, boundContext)) {
							int rows = UnsafeAccess.getIntLE(address + 24L);
							long last = UnsafeAccess.getLongLE(address + 48L);
							int pageId = owner.shardFirstPageIds[shardIndex] + localPage;
							// When the page's last row may still hold the bound context, skipping
							// stops on that row (rows - 1); otherwise the whole page is passed
							// over. Only the last row is tested because it may continue onto later
							// pages.
							int candidate = owner.rowMayContainContext(pageId, address, last, boundContext) ? rows - 1
									: rows;
							// The skip is clamped at zero when localRow is already past the
							// candidate, and to the rows left in the window, so ordinal never
							// passes endOrdinal.
							int skipped = (int) Math.min(Math.max(0, candidate - localRow), endOrdinal - ordinal);
							localRow += skipped;
							ordinal += skipped;
							if (ordinal >= endOrdinal) {
								return false;
							}
							if (localRow >= rows) {
								localPage++;
								localRow = 0;
								continue;
							}
							// A row that survives the skip is always the page's last row, so its
							// key is the header's last key. The page is never loaded into this
							// reader here, which is why ensureRunReady reloads firstPageId
							// whenever a context is bound.
							position(last, pageId, localRow);
							return true;
						}
					}
					load(shard);
					// Same rule as in the bound-context path: a continuation page starts with an
					// already-emitted key.
					if (continuation()) {
						localPage++;
						localRow = 0;
						continue;
					}
					if (localRow < rowCount()) {
						position(rowAt(localRow), owner.shardFirstPageIds[shardIndex] + localPage, localRow);
						return true;
					}
					localPage++;
					localRow = 0;
				}
				shardIndex++;
				localPage = 0;
				localRow = 0;
			}
			return false;
		}

		/**
		 * Moves localRow and ordinal past this row and resets the lazily computed counts and pair
		 * caches to their -1 sentinels.
		 */
		private void position(long key, int pageId, int row) {
			this.key = key;
			this.firstPageId = pageId;
			this.firstLocalRow = row;
			this.localReference = packLocalReference(pageId, row);
			this.edgeCount = -1L;
			this.distinctNeighborCount = -1L;
			this.cachedPairOrdinal = -1L;
			this.cachedContextOrdinal = -1L;
			this.localRow++;
			this.ordinal++;
			this.ready = true;
		}

		public long key() {
			ensureReady();
			return key;
		}

		/**
		 * Fills key ids with primitive stores.
		 */
		public int fillKeys(long[] target, int targetOffset, int maximum) {
			Objects.requireNonNull(target, "target");
			// Written as offset > length - maximum so the check cannot overflow int.
			if (targetOffset < 0 || maximum < 0 || targetOffset > target.length - maximum) {
				throw new IllegalArgumentException("invalid key batch target range");
			}
			int copied = 0;
			while (copied < maximum && advance()) {
				target[targetOffset + copied++] = key;
			}
			return copied;
		}

		/**
		 * Fills root keys and their edge counts, a page at a time when no context is bound; with a bound context it
		 * goes row by row.
		 */
		public int fillRootCounts(long[] rootTarget, int rootOffset, long[] countTarget, int countOffset,
				int maximum) {
			Objects.requireNonNull(rootTarget, "rootTarget");
			Objects.requireNonNull(countTarget, "countTarget");
			if (rootOffset < 0 || countOffset < 0 || maximum < 0 ||
					rootOffset > rootTarget.length - maximum ||
					countOffset > countTarget.length - maximum) {
				throw new IllegalArgumentException("invalid root-count batch target range");
			}
			if (maximum == 0) {
				return 0;
			}
			if (boundContext >= 0L) {
				int copied = 0;
				while (copied < maximum && advance()) {
					rootTarget[rootOffset + copied] = key;
					countTarget[countOffset + copied++] = edgeCount();
				}
				return copied;
			}
			ready = false;
			int copied = 0;
			while (copied < maximum && ordinal < endOrdinal && shardIndex < shardEnd) {
				CsfShard shard = owner.shards[shardIndex];
				while (copied < maximum && ordinal < endOrdinal && localPage < shard.pageCount()) {
					load(shard);
					if (continuation()) {
						localPage++;
						localRow = 0;
						continue;
					}
					int available = rowCount() - localRow;
					if (available <= 0) {
						localPage++;
						localRow = 0;
						continue;
					}
					int batch = Math.min(available, maximum - copied);
					// The result fits in an int because batch is already an int and this takes the
					// minimum.
					batch = (int) Math.min(batch, endOrdinal - ordinal);
					int output = copied;
					int pageId = owner.shardFirstPageIds[shardIndex] + localPage;
					int firstRow = localRow;
					copyRows(firstRow, batch, rootTarget, rootOffset + output);
					copyRowQuadCounts(firstRow, batch, countTarget, countOffset + output);
					// Only a page's last row can spill onto later pages, so only the final row of
					// a batch that reaches the page end gets extent edges added.
					if (firstRow + batch == rowCount()) {
						int last = output + batch - 1;
						long root = rootTarget[rootOffset + last];
						countTarget[countOffset + last] = countExtentEdges(pageId, root,
								countTarget[countOffset + last]);
					}
					copied += batch;
					localRow += batch;
					ordinal += batch;
					int lastOutput = copied - 1;
					// Leaves the cursor on the last copied row, as advance() would. This lets the
					// single-row accessors work after a batch.
					key = rootTarget[rootOffset + lastOutput];
					firstPageId = pageId;
					firstLocalRow = firstRow + batch - 1;
					localReference = packLocalReference(firstPageId, firstLocalRow);
					edgeCount = countTarget[countOffset + lastOutput];
					distinctNeighborCount = -1L;
					cachedPairOrdinal = -1L;
					cachedContextOrdinal = -1L;
					ready = true;
				}
				if (localPage >= shard.pageCount()) {
					shardIndex++;
					localPage = 0;
					localRow = 0;
				}
			}
			// A short batch means the window or the partition ended, so no row is current.
			if (copied < maximum) {
				ready = false;
			}
			return copied;
		}

		public long localReference() {
			ensureReady();
			return localReference;
		}

		public long firstPageAddress() {
			ensureRunReady();
			return nativeAddress();
		}

		public int firstLocalRow() {
			ensureRunReady();
			return firstLocalRow;
		}

		public boolean singlePageRow() {
			ensureRunReady();
			return nextExtentPageId(firstPageId, this) == -1;
		}

		public long edgeCount() {
			ensureRunReady();
			return edgeCount;
		}

		public long distinctNeighborCount() {
			ensureRunReady();
			if (distinctNeighborCount < 0L) {
				distinctNeighborCount = countDistinctNeighbors();
			}
			return distinctNeighborCount;
		}

		public long neighborAt(long ordinal) {
			ensurePair(ordinal);
			return cachedNeighbor;
		}

		public long contextAt(long ordinal) {
			ensurePair(ordinal);
			if (cachedContextOrdinal != ordinal) {
				CompactCsfPageReader reader = this;
				// A pair on a later extent page needs that page reloaded, because the extent
				// reader may have moved since ensurePair.
				if (cachedPairPageId != firstPageId) {
					reader = extentPage();
					owner.page(cachedPairPageId, reader);
				}
				cachedContext = reader.contextAtOrdinal(cachedPairRow, cachedPairLocal);
				cachedContextOrdinal = ordinal;
			}
			return cachedContext;
		}

		public int copyPairs(long fromOrdinal, int length, long[] neighborTarget, int neighborOffset,
				long[] contextTarget, int contextOffset) {
			ensureRunReady();
			if (length < 0 || fromOrdinal < 0L || fromOrdinal > edgeCount) {
				throw new IllegalArgumentException("invalid CSF key-cursor copy range");
			}
			int requested = (int) Math.min(length, edgeCount - fromOrdinal);
			if (requested == 0) {
				return 0;
			}
			long global = 0L;
			int pageId = firstPageId;
			int row = firstLocalRow;
			int output = 0;
			CompactCsfPageReader reader = this;
			while (pageId != -1 && output < requested) {
				if (pageId != firstPageId) {
					reader = extentPage();
					owner.page(pageId, reader);
					// Each later page in the chain must be a continuation whose first row is still
					// this key. Otherwise the chain is inconsistent.
					if (!reader.continuation() || reader.firstRow() != key) {
						throw new IllegalStateException("CSF extent chain changes row coordinate");
					}
				}
				int pageEdges = reader.rowQuadCount(row);
				long pageEnd = global + pageEdges;
				if (fromOrdinal < pageEnd) {
					int localFrom = (int) Math.max(0L, fromOrdinal - global);
					int take = Math.min(requested - output, pageEdges - localFrom);
					// A null target gets offset 0, so either side can be skipped. copyFibers, by
					// contrast, needs both targets.
					int copied = reader.copyRow(row, localFrom, take, neighborTarget,
							neighborTarget == null ? 0 : neighborOffset + output, contextTarget,
							contextTarget == null ? 0 : contextOffset + output);
					if (copied != take) {
						throw new IllegalStateException("CSF key cursor copied " + copied + " of " + take);
					}
					output += copied;
				}
				// global counts the row's edges on the pages already walked. If the first page
				// holds 5 and fromOrdinal is 6, that page is skipped and copying starts at local
				// offset 1 of the next.
				global = pageEnd;
				pageId = nextExtentPageId(pageId, reader);
				row = 0;
			}
			return output;
		}

		public int copyFibers(long fromOrdinal, int length, long[] neighborTarget, int neighborOffset,
				long[] multiplicityTarget, int multiplicityOffset) {
			ensureRunReady();
			if (length < 0 || fromOrdinal < 0L || fromOrdinal > edgeCount) {
				throw new IllegalArgumentException("invalid CSF key-cursor fiber-copy range");
			}
			if (neighborTarget == null || multiplicityTarget == null || neighborOffset < 0 || multiplicityOffset < 0 ||
					neighborOffset > neighborTarget.length - length ||
					multiplicityOffset > multiplicityTarget.length - length) {
				throw new IllegalArgumentException("invalid CSF key-cursor fiber-copy target range");
			}
			// fromOrdinal == edgeCount is a valid, empty range.
			if (length == 0 || fromOrdinal == edgeCount) {
				return 0;
			}
			int copied = 0;
			long global = 0L;
			int pageId = firstPageId;
			int row = firstLocalRow;
			CompactCsfPageReader reader = this;
			while (pageId != -1 && copied < length) {
				if (pageId != firstPageId) {
					reader = extentPage();
					owner.page(pageId, reader);
					if (!reader.continuation() || reader.firstRow() != key) {
						throw new IllegalStateException("CSF extent chain changes row coordinate");
					}
				}
				int pageQuads = reader.rowQuadCount(row);
				long pageEnd = global + pageQuads;
				if (fromOrdinal < pageEnd) {
					int localFrom = (int) Math.max(0L, fromOrdinal - global);
					int pageCopied = reader.copyFibersFromQuadOffset(row, localFrom, length - copied, neighborTarget,
							neighborOffset + copied, multiplicityTarget, multiplicityOffset + copied);
					// A neighbor split across a page boundary shows up as the last fiber of one
					// page and the first of the next. The two are merged and the rest of this page
					// is shifted left by one. For example, (7, 2) then (7, 1) becomes (7, 3).
					// addExact throws on overflow.
					if (copied > 0 && pageCopied > 0 &&
							neighborTarget[neighborOffset + copied - 1] == neighborTarget[neighborOffset + copied]) {
						multiplicityTarget[multiplicityOffset + copied - 1] = Math.addExact(
								multiplicityTarget[multiplicityOffset + copied - 1],
								multiplicityTarget[multiplicityOffset + copied]);
						if (pageCopied > 1) {
							System.arraycopy(neighborTarget, neighborOffset + copied + 1, neighborTarget,
									neighborOffset + copied, pageCopied - 1);
							System.arraycopy(multiplicityTarget, multiplicityOffset + copied + 1, multiplicityTarget,
									multiplicityOffset + copied, pageCopied - 1);
						}
						pageCopied--;
					}
					copied += pageCopied;
				}
				global = pageEnd;
				pageId = nextExtentPageId(pageId, reader);
				row = 0;
			}
			return copied;
		}

		private void ensurePair(long ordinal) {
			ensureRunReady();
			if (ordinal < 0L || ordinal >= edgeCount) {
				throw new IllegalArgumentException("run ordinal out of range: " + ordinal + " of " + edgeCount);
			}
			if (cachedPairOrdinal == ordinal) {
				return;
			}
			long global = 0L;
			int pageId = firstPageId;
			int row = firstLocalRow;
			CompactCsfPageReader reader = this;
			while (pageId != -1) {
				if (pageId != firstPageId) {
					reader = extentPage();
					owner.page(pageId, reader);
					if (!reader.continuation() || reader.firstRow() != key) {
						throw new IllegalStateException("CSF extent chain changes row coordinate");
					}
				}
				int pageEdges = reader.rowQuadCount(row);
				long pageEnd = global + pageEdges;
				if (ordinal < pageEnd) {
					int local = (int) (ordinal - global);
					cachedNeighbor = reader.neighborAtOrdinal(row, local);
					cachedPairPageId = pageId;
					cachedPairRow = row;
					cachedPairLocal = local;
					cachedPairOrdinal = ordinal;
					return;
				}
				global = pageEnd;
				pageId = nextExtentPageId(pageId, reader);
				row = 0;
			}
			throw new IllegalStateException("CSF extent chain ended before ordinal " + ordinal);
		}

		private long countEdges() {
			long count = rowQuadCount(firstLocalRow);
			int next = nextExtentPageId(firstPageId, this);
			while (next != -1) {
				CompactCsfPageReader extent = extentPage();
				owner.page(next, extent);
				if (!extent.continuation() || extent.firstRow() != key) {
					throw new IllegalStateException("CSF extent chain changes row coordinate");
				}
				count = Math.addExact(count, extent.rowQuadCount(0));
				next = nextExtentPageId(next, extent);
			}
			return count;
		}

		/**
		 * Walks consecutive page ids while they continue root. The continuation test on root
		 * replaces the key check done in countEdges.
		 */
		private long countExtentEdges(int pageId, long root, long firstPageCount) {
			long count = firstPageCount;
			for (int next = pageId + 1; next < owner.pageCount && owner.isExtentContinuation(next, root); next++) {
				CompactCsfPageReader extent = extentPage();
				owner.page(next, extent);
				count = Math.addExact(count, extent.rowQuadCount(0));
			}
			return count;
		}

		private long countDistinctNeighbors() {
			long count = rowNeighborCount(firstLocalRow);
			long previousLast = neighborAtFiber(firstLocalRow, Math.subtractExact(rowNeighborCount(firstLocalRow), 1));
			int next = nextExtentPageId(firstPageId, this);
			while (next != -1) {
				CompactCsfPageReader extent = extentPage();
				owner.page(next, extent);
				if (!extent.continuation() || extent.firstRow() != key) {
					throw new IllegalStateException("CSF extent chain changes row coordinate");
				}
				int pageNeighbors = extent.rowNeighborCount(0);
				long first = extent.neighborAtFiber(0, 0);
				// The same boundary rule applies here: a page whose first neighbor equals the
				// previous page's last neighbor adds one fewer distinct neighbor.
				count = Math.addExact(count, pageNeighbors - (first == previousLast ? 1L : 0L));
				previousLast = extent.neighborAtFiber(0, pageNeighbors - 1);
				next = nextExtentPageId(next, extent);
			}
			return count;
		}

		/**
		 * Only a page whose last row is the current key can continue onto the next page id. -1
		 * ends the chain.
		 */
		private int nextExtentPageId(int pageId, CompactCsfPageReader current) {
			if (current.lastRow() != key) {
				return -1;
			}
			int next = pageId + 1;
			if (next >= owner.pageCount) {
				return -1;
			}
			return owner.isExtentContinuation(next, key) ? next : -1;
		}

		/**
		 * A second reader, created lazily and reused, so that this reader stays on the key's first
		 * page while the chain is walked.
		 */
		private CompactCsfPageReader extentPage() {
			CompactCsfPageReader reader = extentPage;
			if (reader == null) {
				reader = new CompactCsfPageReader();
				extentPage = reader;
			}
			return reader;
		}

		private void load(CsfShard shard) {
			// Skips reloading when the requested page is already loaded in this reader.
			if (loadedShard != shardIndex || loadedPage != localPage) {
				shard.page(localPage, this);
				loadedShard = shardIndex;
				loadedPage = localPage;
			}
		}

		private void ensureReady() {
			if (!ready) {
				throw new IllegalStateException("key cursor is not positioned on a row");
			}
		}

		/**
		 * The edge count is resolved lazily on first use. It is available only on cursors built
		 * with includeEdgeCount.
		 */
		private void ensureRunReady() {
			ensureReady();
			if (!includeEdgeCount) {
				throw new IllegalStateException("coordinate-only key cursor does not resolve run contents");
			}
			if (edgeCount < 0L) {
				// With a bound context the positioned page may not be loaded into this reader (see
				// the skip path in advance), so it is loaded before counting.
				if (boundContext >= 0L) {
					owner.page(firstPageId, this);
				}
				edgeCount = countEdges();
			}
		}

	}

	private interface PageSink {
		void emit(int partition, CompactCsfPageEncoder.PageImage image, long firstRowOrdinal, int uniqueRows);

		default void emitMeasured(int partition, CompactCsfPageEncoder encoder, CsfPageData.View data,
				CompactCsfPageEncoder.Layout layout, long firstRowOrdinal, int uniqueRows) {
			// Bit 0 of the layout flags marks a continuation page. The heap encoder must reproduce
			// a page that was already measured, so a null image is treated as inconsistent state.
			boolean continuation = (layout.flags & 1) != 0;
			CompactCsfPageEncoder.PageImage image = encoder.tryEncode(data.materialize(), continuation, layout.pageId);
			if (image == null) {
				throw new IllegalStateException("measured CSF page did not produce a heap oracle image");
			}
			emit(partition, image, firstRowOrdinal, uniqueRows);
		}
		void finish();
	}

	private static final class CollectingSink implements PageSink {
		final List<CompactCsfPageEncoder.PageImage> images = new ArrayList<>();

		@Override
		public void emit(int partition, CompactCsfPageEncoder.PageImage image, long firstRowOrdinal, int uniqueRows) {
			// This collector serves a single page-local encoding, so only partition 0 is accepted.
			if (partition != 0) {
				throw new IllegalStateException("page-local collector received partition " + partition);
			}
			images.add(image);
		}

		@Override
		public void finish() {
		}
	}

	private static final class MutableShardPlan {
		long[] pageFingerprints = new long[16];
		int pages;
		long capacity;
		long used;
		long rows;
		long quads;
		long firstRow;
		long lastRow;
		long firstGlobalRowOrdinal;
		boolean startsWithContinuation;
		boolean started;

		/**
		 * The first page added fixes the shard's starting row, global ordinal and continuation
		 * flag. The totals use addExact, so overflow throws rather than wraps.
		 */
		void add(CompactCsfPageEncoder.PageImage image, long firstRowOrdinal, int uniqueRows) {
			if (!started) {
				started = true;
				firstRow = image.firstRow();
				firstGlobalRowOrdinal = firstRowOrdinal;
				startsWithContinuation = image.continuation();
			}
			ensurePageCapacity();
			pageFingerprints[pages] = pageFingerprint(image.bytes());
			pages++;
			capacity = Math.addExact(capacity, image.capacity());
			used = Math.addExact(used, image.usedBytes());
			rows = Math.addExact(rows, uniqueRows);
			quads = Math.addExact(quads, image.quadCount());
			lastRow = image.lastRow();
		}

		void add(CompactCsfPageEncoder.Layout layout, long firstRowOrdinal, int uniqueRows) {
			if (!started) {
				started = true;
				firstRow = layout.firstRow;
				firstGlobalRowOrdinal = firstRowOrdinal;
				startsWithContinuation = (layout.flags & 1) != 0;
			}
			ensurePageCapacity();
			pageFingerprints[pages] = layout.fingerprint;
			pages++;
			capacity = Math.addExact(capacity, layout.capacity);
			used = Math.addExact(used, layout.usedBytes);
			rows = Math.addExact(rows, uniqueRows);
			quads = Math.addExact(quads, layout.quadCount);
			lastRow = layout.lastRow;
		}

		/**
		 * Trims the fingerprint array to the pages actually added.
		 */
		CsfShard.Plan seal() {
			return new CsfShard.Plan(pages, capacity, used, rows, quads, firstRow, lastRow, startsWithContinuation,
					Arrays.copyOf(pageFingerprints, pages));
		}

		private void ensurePageCapacity() {
			if (pages == pageFingerprints.length) {
				// Capacity doubles from 16 as pages are added.
				pageFingerprints = Arrays.copyOf(pageFingerprints, pageFingerprints.length * 2);
			}
		}

		/**
		 * 64-bit FNV-1a hash over the page bytes.
		 */
		private static long pageFingerprint(byte[] bytes) {
			long fingerprint = 0xcbf29ce484222325L;
			for (byte value : bytes) {
				fingerprint = (fingerprint ^ Byte.toUnsignedLong(value)) * 0x100000001b3L;
			}
			return fingerprint;
		}
	}

}
