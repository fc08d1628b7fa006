package org.eclipse.rdf4j.sail.lmdb.csf;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Experimental
@InternalUseOnly
public final class ImmutablePagedQuadCsfIndex implements AutoCloseable {

	private static final Logger log = LoggerFactory.getLogger(ImmutablePagedQuadCsfIndex.class);

	@Experimental
	@FunctionalInterface
	public interface MemoryReservation extends AutoCloseable {

		@Override
		void close();
	}

	@Experimental
	@FunctionalInterface
	public interface MemoryBudget {

		MemoryReservation reserve(long nativeBytes, long modeledJavaBytes);
	}

	@Experimental
	public interface RowUpdateSource {

		int size();

		int partitionAt(int update);

		long rowAt(int update);

		boolean tombstoneAt(int update);

		long pairCountAt(int update);

		int copyPairsAt(int update, long skip, int maximum, long[] neighbors, int neighborOffset,
				long[] contexts, int contextOffset);
	}

	@Experimental
	public record RewriteResult(ImmutablePagedQuadCsfIndex index, int sharedShardCount,
			int replacedShardCount, int allocatedShardCount, long allocatedNativeBytes,
			long sharedNativeBytes) {
	}

	private static final MemoryReservation NO_RESERVATION = () -> {
	};

	private final int predicateCount;
	private final int[] partitionShardStarts;
	private final int[] partitionShardCounts;
	private final long[] partitionRowCounts;
	private final CsfShard[] shards;
	private final int pageCount;
	private final long nativeBytes;
	private final long modeledJavaBytes;
	private volatile SharedPartitionLookup[] sharedPartitionLookups;

	private static final class RewriteGroup {
		final int partition;
		final int oldShardFrom;
		final int oldShardTo;
		int updateFrom;
		int updateTo;
		BuildPlan fullPlan;
		PageRewritePlan pagePlan;

		RewriteGroup(int partition, int oldShardFrom, int oldShardTo, int updateFrom, int updateTo) {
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
			return oldShardFrom < 0 ? 0 : oldShardTo - oldShardFrom;
		}

		int replacementShardCount() {
			return pagePlan != null ? pagePlan.shardCount() : fullPlan.shardCount();
		}

		long replacementPageCount() {
			return pagePlan != null ? pagePlan.pageCount() : fullPlan.pageCount();
		}
	}

	// Lazily creates the lookup array and the per-partition lookup with double-checked locking.
	private SharedPartitionLookup sharedPartitionLookupByIndex(int partition) {
		SharedPartitionLookup[] lookups = sharedPartitionLookups;
		if (lookups == null) {
			synchronized (this) {
				lookups = sharedPartitionLookups;
				if (lookups == null) {
					lookups = new SharedPartitionLookup[partitionRowCounts.length];
					sharedPartitionLookups = lookups;
				}
			}
		}
		SharedPartitionLookup lookup = lookups[partition];
		if (lookup == null) {
			synchronized (lookups) {
				lookup = lookups[partition];
				if (lookup == null) {
					lookup = new SharedPartitionLookup(this, partition);
					lookups[partition] = lookup;
				}
			}
		}
		return lookup;
	}

	public RewriteResult rewrite(int newPredicateCount, RowUpdateSource updates,
			MemoryBudget budget) {
		Objects.requireNonNull(updates, "updates");
		Objects.requireNonNull(budget, "budget");
		// The upper bound is Integer.MAX_VALUE / 4, so the partition count of four per predicate
		// (at most 2147483644) still fits in an int. The predicate count may grow but never
		// shrink.
		if (newPredicateCount < predicateCount || newPredicateCount > 536870911) {
			throw new IllegalArgumentException(
					"new predicate count out of range: " + newPredicateCount);
		}
		int newPartitionCount = Math.multiplyExact(newPredicateCount, 4);
		validateUpdates(updates, newPartitionCount);

		// Validation guarantees updates are grouped by partition, so each partition's updates form
		// one contiguous range [updateStarts, updateEnds). A start of -1 marks a partition with no
		// updates.
		int[] updateStarts = new int[newPartitionCount];
		int[] updateEnds = new int[newPartitionCount];
		Arrays.fill(updateStarts, -1);
		for (int update = 0; update < updates.size(); update++) {
			int partition = updates.partitionAt(update);
			if (updateStarts[partition] < 0) {
				updateStarts[partition] = update;
			}
			updateEnds[partition] = update + 1;
		}

		List<RewriteGroup>[] groupsByPartition = new List[newPartitionCount];
		long finalShardCountLong = 0L;
		long finalPageCountLong = 0L;
		int replacedShardCount = 0;
		int[] newCounts = new int[newPartitionCount];
		// Planning pass. Every shard and page count is computed before any memory is reserved or
		// any shard is built, so the root reservation covers the whole new index up front.
		for (int partition = 0; partition < newPartitionCount; partition++) {
			List<RewriteGroup> groups = rewriteGroups(partition, updateStarts[partition],
					updateEnds[partition], updates);
			groupsByPartition[partition] = groups;
			for (RewriteGroup group : groups) {
				if (group.affected()) {
					planReplacement(group, updates);
					newCounts[partition] =
							Math.addExact(newCounts[partition], group.replacementShardCount());
					finalShardCountLong =
							Math.addExact(finalShardCountLong, group.replacementShardCount());
					finalPageCountLong =
							Math.addExact(finalPageCountLong, group.replacementPageCount());
					replacedShardCount = Math.addExact(replacedShardCount, group.oldShardCount());
				} else {
					newCounts[partition] = Math.addExact(newCounts[partition], group.oldShardCount());
					finalShardCountLong =
							Math.addExact(finalShardCountLong, group.oldShardCount());
					for (int shard = group.oldShardFrom; shard < group.oldShardTo; shard++) {
						finalPageCountLong =
								Math.addExact(finalPageCountLong, shards[shard].pageCount());
					}
				}
			}
		}
		int finalShardCount = Math.toIntExact(finalShardCountLong);
		int finalPageCount = Math.toIntExact(finalPageCountLong);
		// Only modeled Java bytes are reserved here. Native bytes are reserved per shard while
		// replacements are materialized.
		MemoryReservation rootReservation = requireReservation(budget.reserve(0L,
				modeledIndexBytes(newPredicateCount, newCounts, finalShardCount, finalPageCount)));

		int[] newStarts = new int[newPartitionCount];
		long[] newRows = new long[newPartitionCount];
		long[] newQuads = new long[newPartitionCount];
		CsfShard[] newShards = new CsfShard[finalShardCount];
		int output = 0;
		int sharedShardCount = 0;
		int allocatedShardCount = 0;
		long allocatedNativeBytes = 0L;
		long sharedNativeBytes = 0L;
		boolean transferred = false;
		// Each slot in newShards up to output holds one reference: either a freshly built shard or
		// a retained shared one. If anything fails before the new index takes ownership, all of
		// them are released and the root reservation is closed.
		try {
			for (int partition = 0; partition < newPartitionCount; partition++) {
				newStarts[partition] = output;
				for (RewriteGroup group : groupsByPartition[partition]) {
					if (group.affected()) {
						CsfShard[] replacements = materializeReplacement(group, updates, budget);
						for (CsfShard replacement : replacements) {
							newShards[output++] = replacement;
							allocatedShardCount++;
							allocatedNativeBytes =
									Math.addExact(allocatedNativeBytes, replacement.exclusiveNativeBytes());
							newRows[partition] = Math.addExact(newRows[partition], replacement.rowCount());
							newQuads[partition] =
									Math.addExact(newQuads[partition], replacement.quadCount());
						}
					} else {
						for (int shard = group.oldShardFrom; shard < group.oldShardTo; shard++) {
							CsfShard shared = shards[shard];
							shared.retain();
							newShards[output++] = shared;
							sharedShardCount++;
							sharedNativeBytes =
									Math.addExact(sharedNativeBytes, shared.nativeBytes());
							newRows[partition] = Math.addExact(newRows[partition], shared.rowCount());
							newQuads[partition] =
									Math.addExact(newQuads[partition], shared.quadCount());
						}
					}
				}
				// Materialization must reproduce the planned per-partition counts, because
				// newCounts is handed to the new index as its shard counts.
				if (newCounts[partition] != output - newStarts[partition]) {
					throw new IllegalStateException(
							"CSF rewrite changed planned shard count for partition " + partition);
				}
			}
			if (output != finalShardCount) {
				throw new IllegalStateException("CSF rewrite produced " + output + " of "
						+ finalShardCount + " planned shards");
			}
			ImmutablePagedQuadCsfIndex rewritten =
					new ImmutablePagedQuadCsfIndex(newPredicateCount, newStarts, newCounts, newRows,
							newQuads, newShards, rootReservation);
			// This is set only after the constructor returns, since the new index then owns the
			// shards and the reservation.
			transferred = true;
			return new RewriteResult(rewritten, sharedShardCount, replacedShardCount,
					allocatedShardCount, allocatedNativeBytes, sharedNativeBytes);
		} finally {
			if (!transferred) {
				for (int i = 0; i < output; i++) {
					newShards[i].release();
				}
				rootReservation.close();
			}
		}
	}

	/**
	 * Updates must be strictly ascending by partition, then by unsigned row, so duplicates are
	 * rejected. A tombstone carries zero pairs, and a replacement carries at least one.
	 */
	private void validateUpdates(RowUpdateSource updates, int partitionCount) {
		int previousPartition = -1;
		long previousRow = 0L;
		for (int i = 0; i < updates.size(); i++) {
			int partition = updates.partitionAt(i);
			if (partition < 0 || partition >= partitionCount) {
				throw new IllegalArgumentException(
						"update partition out of range at " + i + ": " + partition);
			}
			long row = updates.rowAt(i);
			if (partition < previousPartition
					|| (partition == previousPartition
							&& Long.compareUnsigned(previousRow, row) >= 0)) {
				throw new IllegalArgumentException(
						"updates must be strictly ordered by (partition,unsigned row) at " + i);
			}
			long pairs = updates.pairCountAt(i);
			if (updates.tombstoneAt(i)) {
				if (pairs != 0) {
					throw new IllegalArgumentException(
							"tombstone update has pairs at " + i + ": " + pairs);
				}
			} else if (pairs <= 0) {
				throw new IllegalArgumentException("replacement update is empty at " + i);
			}
			previousPartition = partition;
			previousRow = row;
		}
	}

	private List<RewriteGroup> rewriteGroups(int partition, int updateStart, int updateEnd,
			RowUpdateSource updates) {
		List<RewriteGroup> groups = new ArrayList<>();
		int oldPartitionCount = predicateCount * 4;
		// New partitions and empty old partitions get at most one group with no old shards (-1,
		// -1), and that group is always fully rebuilt.
		if (partition >= oldPartitionCount || partitionShardCounts[partition] == 0) {
			if (updateStart >= 0) {
				groups.add(new RewriteGroup(partition, -1, -1, updateStart, updateEnd));
			}
			return groups;
		}
		int start = partitionShardStarts[partition];
		int end = start + partitionShardCounts[partition];
		// Shards whose first row is not past the running last row are grouped together. This keeps
		// a row spread over several shards inside one rewrite unit.
		for (int shard = start; shard < end;) {
			int from = shard;
			long lastRow = shards[shard].lastRow();
			shard++;
			while (shard < end
					&& Long.compareUnsigned(shards[shard].firstRow(), lastRow) <= 0) {
				if (Long.compareUnsigned(shards[shard].lastRow(), lastRow) > 0) {
					lastRow = shards[shard].lastRow();
				}
				shard++;
			}
			groups.add(new RewriteGroup(partition, from, shard, 0, 0));
		}
		if (updateStart < 0) {
			return groups;
		}
		// Each group takes the updates below the next group's first row, and the last group takes
		// the rest. Rows before the first shard therefore go to the first group, and rows after
		// the last shard go to the last group.
		int cursor = updateStart;
		for (int i = 0; i < groups.size(); i++) {
			RewriteGroup group = groups.get(i);
			group.updateFrom = cursor;
			if (i + 1 == groups.size()) {
				cursor = updateEnd;
			} else {
				long nextFirstRow = shards[groups.get(i + 1).oldShardFrom].firstRow();
				while (cursor < updateEnd
						&& Long.compareUnsigned(updates.rowAt(cursor), nextFirstRow) < 0) {
					cursor++;
				}
			}
			group.updateTo = cursor;
		}
		if (cursor != updateEnd) {
			throw new IllegalStateException(
					"failed to route every CSF row update in partition " + partition);
		}
		return groups;
	}

	private void planReplacement(RewriteGroup group, RowUpdateSource updates) {
		// A group with a single old shard is patched page by page. Overlapping groups are rebuilt
		// in full, with a sizing-only builder used here to plan.
		if (group.oldShardCount() == 1) {
			group.pagePlan = pageRewritePlan(group, updates);
			return;
		}
		try (Builder builder = sizingBuilder(1)) {
			streamMergedRows(group, updates, builder);
			group.fullPlan = builder.finishPlan();
		}
	}

	private CsfShard[] materializeReplacement(RewriteGroup group, RowUpdateSource updates,
			MemoryBudget budget) {
		if (group.pagePlan != null) {
			return group.pagePlan.materialize(budget);
		}
		// Only reservations with native bytes reach the caller's budget; the rest get a no-op.
		MemoryBudget shardOnlyBudget = (nativeBytes, modeledJavaBytes) -> nativeBytes == 0
				? NO_RESERVATION
				: budget.reserve(nativeBytes, modeledJavaBytes);
		ImmutablePagedQuadCsfIndex temporary = null;
		CsfShard[] retained = null;
		int retainedCount = 0;
		try (Builder builder = materializingBuilder(group.fullPlan, shardOnlyBudget)) {
			streamMergedRows(group, updates, builder);
			temporary = builder.finishIndex();
			// The shard array is cloned and each shard retained, so closing the temporary index in
			// finally does not free the returned shards. retainedCount limits the release on
			// failure to the retains that actually happened.
			retained = temporary.shards.clone();
			for (CsfShard shard : retained) {
				shard.retain();
				retainedCount++;
			}
			return retained;
		} catch (RuntimeException | Error failure) {
			log.warn(failure.getMessage(), failure);
			if (retained != null) {
				for (int i = 0; i < retainedCount; i++) {
					retained[i].release();
				}
			}
			throw failure;
		} finally {
			if (temporary != null) {
				temporary.close();
			}
		}
	}

	private PageRewritePlan pageRewritePlan(RewriteGroup group, RowUpdateSource updates) {
		CsfShard source = shards[group.oldShardFrom];
		List<PageWindow> windows = new ArrayList<>();
		PageWindow current = null;
		for (int update = group.updateFrom; update < group.updateTo; update++) {
			PageWindow candidate = pageWindow(source, updates.rowAt(update), update);
			// Updates arrive in ascending row order, so windows are ascending by page. A window
			// starting at or before the current window's end is merged into it, so no old page is
			// rewritten twice.
			if (current == null || candidate.fromPage > current.toPage) {
				current = candidate;
				windows.add(current);
			} else {
				current.toPage = Math.max(current.toPage, candidate.toPage);
				current.updateTo = update + 1;
			}
		}
		for (PageWindow window : windows) {
			window.replacements = collectReplacementPages(source, window, updates);
		}

		List<CsfShard.PageSpec> output =
				new ArrayList<>(source.pageCount() + windows.size() * 2);
		// Pages outside any window are shared by reference. Each window's page range is replaced
		// by its re-encoded pages, which may be zero pages for a deleted range.
		int oldPage = 0;
		for (PageWindow window : windows) {
			for (; oldPage < window.fromPage; oldPage++) {
				output.add(CsfShard.PageSpec.shared(source, oldPage));
			}
			for (CompactCsfPageEncoder.PageImage replacement : window.replacements) {
				output.add(CsfShard.PageSpec.encoded(replacement));
			}
			oldPage = window.toPage;
		}
		for (; oldPage < source.pageCount(); oldPage++) {
			output.add(CsfShard.PageSpec.shared(source, oldPage));
		}
		CsfShard.PageSpec[] pages = output.toArray(CsfShard.PageSpec[]::new);
		return new PageRewritePlan(pages, shardSlices(pages));
	}

	private PageWindow pageWindow(CsfShard shard, long row, int update) {
		int pageCount = shard.pageCount();
		int floor = shard.floorPage(row);
		if (floor < 0) {
			// An insertion before the first row of the shard has no old page to expand backward.
			if (pageCount > 0 && !hasContinuationAfter(shard, 0)) {
				return new PageWindow(0, 1, update, update + 1);
			}
			return new PageWindow(0, 0, update, update + 1);
		}
		boolean continuation = shard.pageIsContinuation(floor);
		int localRow = shard.findRow(floor, row);
		if (localRow >= 0 && !continuation) {
			int to = floor + 1;
			// A row found on a page is followed onto later continuation pages only when it is the
			// page's first row, matching the assumption in emitBasePageRow.
			if (localRow == 0) {
				while (to < pageCount && shard.pageIsContinuation(to, row)) {
					to++;
				}
			}
			return new PageWindow(floor, to, update, update + 1);
		}
		// The row is absent and sorts after the floor page's extent. It joins the next standalone
		// page, or else becomes a zero-width insertion so multi-page rows stay untouched.
		if (continuation || Long.compareUnsigned(row, shard.pageLastRow(floor)) > 0) {
			int after = floor + 1;
			while (after < pageCount && shard.pageIsContinuation(after)) {
				after++;
			}
			if (after < pageCount) {
				if (!hasContinuationAfter(shard, after)) {
					return new PageWindow(after, after + 1, update, update + 1);
				}
				// Keep the update as a zero-width replacement and retain the old pages.
				return new PageWindow(after, after, update, update + 1);
			}
			if (!continuation && !hasContinuationAfter(shard, floor)) {
				return new PageWindow(floor, floor + 1, update, update + 1);
			}
			return new PageWindow(after, after, update, update + 1);
		}
		// The row is absent but falls within the floor page's range, so only that page is
		// re-encoded.
		return new PageWindow(floor, floor + 1, update, update + 1);
	}

	/**
	 * True when page starts a row that carries on onto page + 1.
	 */
	private static boolean hasContinuationAfter(CsfShard shard, int page) {
		return page >= 0 && page + 1 < shard.pageCount() && !shard.pageIsContinuation(page)
				&& shard.pageIsContinuation(page + 1, shard.pageFirstRow(page));
	}

	private List<CompactCsfPageEncoder.PageImage> collectReplacementPages(CsfShard source,
			PageWindow window, RowUpdateSource updates) {
		CollectingSink sink = new CollectingSink();
		try (Builder target = new Builder(1, sink)) {
			PageRows baseRows = new PageRows(source, window.fromPage, window.toPage);
			int update = window.updateFrom;
			long[] neighbors = new long[4096];
			long[] contexts = new long[4096];
			// Two-way merge of base rows and updates. On equal rows the update wins and the base
			// row is dropped, and a tombstone emits nothing, which deletes the row.
			while (baseRows.hasRow() || update < window.updateTo) {
				boolean replaceBase;
				boolean takeUpdate;
				if (!baseRows.hasRow()) {
					takeUpdate = true;
					replaceBase = false;
				} else if (update >= window.updateTo) {
					takeUpdate = false;
					replaceBase = false;
				} else {
					int comparison = Long.compareUnsigned(updates.rowAt(update), baseRows.row());
					takeUpdate = comparison <= 0;
					replaceBase = comparison == 0;
				}
				if (takeUpdate) {
					if (!updates.tombstoneAt(update)) {
						emitUpdateRow(target, updates, update, neighbors, contexts);
					}
					update++;
					if (replaceBase) {
						baseRows.advance();
					}
				} else {
					emitBasePageRow(target, baseRows, neighbors, contexts);
					baseRows.advance();
				}
			}
			target.finishPartitions();
		}
		return sink.images;
	}

	private static void emitBasePageRow(Builder target, PageRows baseRows, long[] neighbors,
			long[] contexts) {
		long logicalRow = baseRows.row();
		target.beginRow(0L, 0, logicalRow);
		CompactCsfPageReader reader = baseRows.reader;
		int localRow = baseRows.localRow;
		long total = 0;
		int page = baseRows.page;
		int row = localRow;
		// The first pass sums the row's pair count across its pages, and this total is what ends
		// the copy loop below.
		do {
			baseRows.source.page(page, reader);
			total = Math.addExact(total, reader.rowQuadCount(row));
			page++;
			row = 0;
		} while (localRow == 0 && page < baseRows.toPage
				&& baseRows.source.pageIsContinuation(page, logicalRow));

		long copiedTotal = 0;
		page = baseRows.page;
		row = localRow;
		while (copiedTotal < total) {
			baseRows.source.page(page, reader);
			int pageEdges = reader.rowQuadCount(row);
			for (int from = 0; from < pageEdges;) {
				int requested = Math.min(neighbors.length, pageEdges - from);
				int copied = reader.copyRow(row, from, requested, neighbors, 0, contexts, 0);
				// A short copy would silently truncate the row, so it is treated as corruption.
				if (copied != requested) {
					throw new IllegalStateException(
							"base CSF page copied " + copied + " of " + requested);
				}
				for (int i = 0; i < copied; i++) {
					target.pair(neighbors[i], contexts[i]);
				}
				from += copied;
				copiedTotal += copied;
			}
			page++;
			row = 0;
		}
		target.endRow();
	}

	private static int[] shardSlices(CsfShard.PageSpec[] pages) {
		// No pages yields zero shards.
		if (pages.length == 0) {
			return new int[] {0};
		}
		List<Integer> boundaries = new ArrayList<>();
		boundaries.add(0);
		int start = 0;
		int targetPages = CsfShard.targetPages();
		// A remainder of up to twice targetPages (capped at 4096, and at least targetPages + 1) is
		// kept as one shard. For example, with targetPages 1024 and 3000 pages, one cut near 1024
		// leaves 1976 pages, which stay together.
		int splitThreshold = Math.min(4096,
				Math.max(targetPages + 1, targetPages * 2));
		while (pages.length - start > splitThreshold) {
			int end = Math.min(pages.length, start + targetPages);
			// A cut is never placed before a continuation page, so a multi-page row stays in one
			// shard of at most 4096 pages.
			while (end < pages.length && continuation(pages[end])
					&& end - start < 4096) {
				end++;
			}
			// This is reachable only when targetPages exceeds 4096. The cut then backs off to the
			// nearest row start.
			if (end - start > 4096) {
				end = start + 4096;
				while (end > start && end < pages.length && continuation(pages[end])) {
					end--;
				}
			}
			if (end <= start || end - start > 4096) {
				throw new IllegalStateException(
						"one CSF extent exceeds the maximum shard page count");
			}
			boundaries.add(end);
			start = end;
		}
		if (pages.length - start > 4096) {
			throw new IllegalStateException(
					"CSF shard tail exceeds the maximum page count");
		}
		boundaries.add(pages.length);
		int[] result = new int[boundaries.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = boundaries.get(i);
		}
		return result;
	}

	private static boolean continuation(CsfShard.PageSpec page) {
		return page.image != null
				? page.image.continuation()
				: page.source.pageIsContinuation(page.sourcePage);
	}

	private static final class PageWindow {
		final int fromPage;
		int toPage;
		final int updateFrom;
		int updateTo;
		List<CompactCsfPageEncoder.PageImage> replacements;

		PageWindow(int fromPage, int toPage, int updateFrom, int updateTo) {
			this.fromPage = fromPage;
			this.toPage = toPage;
			this.updateFrom = updateFrom;
			this.updateTo = updateTo;
		}
	}

	private final class PageRows {
		private final CsfShard source;
		private final int toPage;
		private final CompactCsfPageReader reader = new CompactCsfPageReader();
		private int page;
		private int localRow;
		private boolean ready;
		private long row;

		PageRows(CsfShard source, int fromPage, int toPage) {
			this.source = source;
			this.page = fromPage;
			this.toPage = toPage;
			advance();
		}

		boolean hasRow() {
			return ready;
		}

		long row() {
			if (!ready) {
				throw new IllegalStateException("page-row iterator is exhausted");
			}
			return row;
		}

		/**
		 * A row is consumed only if one was ready, so the constructor's call starts at local row
		 * 0. Continuation pages are skipped because their pairs belong to a row that
		 * emitBasePageRow already read from its first page.
		 */
		void advance() {
			if (ready) {
				localRow++;
			}
			ready = false;
			while (page < toPage) {
				source.page(page, reader);
				if (reader.continuation()) {
					page++;
					localRow = 0;
					continue;
				}
				if (localRow < reader.rowCount()) {
					row = reader.rowAt(localRow);
					ready = true;
					return;
				}
				page++;
				localRow = 0;
			}
		}
	}

	private static final class PageRewritePlan {
		final CsfShard.PageSpec[] pages;
		final int[] slices;

		PageRewritePlan(CsfShard.PageSpec[] pages, int[] slices) {
			this.pages = pages;
			this.slices = slices;
		}

		int shardCount() {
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
				// Shards built before the failure are released, so a partial result leaks nothing.
				for (int i = 0; i < built; i++) {
					result[i].release();
				}
				throw failure;
			}
		}
	}

}
