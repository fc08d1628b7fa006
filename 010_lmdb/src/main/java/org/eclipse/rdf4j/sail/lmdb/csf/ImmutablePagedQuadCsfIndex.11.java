package org.eclipse.rdf4j.sail.lmdb.csf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;

@Experimental
@InternalUseOnly
public final class ImmutablePagedQuadCsfIndex implements AutoCloseable {
	private final int predicateCount;
	private final int[] partitionShardStarts;
	private final int[] partitionShardCounts;
	private final long[] partitionRowCounts;
	private final long[] partitionQuadCounts;
	private final CsfShard[] shards;
	private final int pageCount;
	private final long nativeBytes;

	@Experimental
	@FunctionalInterface
	public interface MemoryReservation extends AutoCloseable {
		@Override
		void close();
	}
	@Experimental
	@FunctionalInterface
	public interface MemoryBudget {
		MemoryReservation reserve(long nativeBytes, long overheadBytes);
	}
	private static final MemoryReservation NO_RESERVATION = () -> {};

	private interface PageSink {
		void emit(int partition, CompactCsfPageEncoder.PageImage image, long firstRowOrdinal, int uniqueRows);

		default void emitMeasured(int partition, CompactCsfPageEncoder encoder, CsfPageData.View data,
				CompactCsfPageEncoder.Layout layout, long firstRowOrdinal, int uniqueRows) {
			// Bit 0 of the layout flags marks a page that continues a row from an earlier page.
			boolean continuation = (layout.flags & 1) != 0;
			CompactCsfPageEncoder.PageImage image = encoder.tryEncode(data.materialize(), continuation, layout.pageId);
			// A null image means the encoder rejected data it had already measured as fitting.
			if (image == null) {
				throw new IllegalStateException("measured CSF page did not produce a heap oracle image");
			}
			emit(partition, image, firstRowOrdinal, uniqueRows);
		}

		void finish();
	}
	private static final class SizingSink implements PageSink {
		private final List<CsfShard.Plan>[] plans;
		private final MutableShardPlan[] current;
		private final int targetPages;

		@SuppressWarnings("unchecked")
		private SizingSink(int partitions) {
			plans = new List[partitions];
			current = new MutableShardPlan[partitions];
			targetPages = CsfShard.targetPages();
		}
		@Override
		public void emit(int partition, CompactCsfPageEncoder.PageImage image, long firstRowOrdinal, int uniqueRows) {
			MutableShardPlan shard = current[partition];
			if (shard == null) {
				shard = new MutableShardPlan();
				current[partition] = shard;
			} else if ((shard.pages >= targetPages && !image.continuation()) || shard.pages >= 4096) {
				seal(partition);
				shard = new MutableShardPlan();
				current[partition] = shard;
			}
			shard.add(image, firstRowOrdinal, uniqueRows);
		}
		@Override
		public void emitMeasured(int partition, CompactCsfPageEncoder encoder, CsfPageData.View data,
				CompactCsfPageEncoder.Layout layout, long firstRowOrdinal, int uniqueRows) {
			MutableShardPlan shard = current[partition];
			boolean continuation = (layout.flags & 1) != 0;
			if (shard == null) {
				shard = new MutableShardPlan();
				current[partition] = shard;
			} else if ((shard.pages >= targetPages && !continuation) || shard.pages >= 4096) {
				seal(partition);
				shard = new MutableShardPlan();
				current[partition] = shard;
			}
			// Sizing takes the layout's measured size without encoding the page.
			shard.add(layout, firstRowOrdinal, uniqueRows);
		}
		@Override
		public void finish() {
			for (int partition = 0; partition < current.length; partition++) {
				seal(partition);
			}
		}
		private void seal(int partition) {
			MutableShardPlan shard = current[partition];
			// A plan that never received a page is dropped, so empty partitions contribute no
			// shards.
			if (shard == null || !shard.started) {
				return;
			}
			List<CsfShard.Plan> list = plans[partition];
			if (list == null) {
				list = new ArrayList<>();
				plans[partition] = list;
			}
			list.add(shard.seal());
			current[partition] = null;
		}
		BuildPlan plan(int predicateCount, PartitionAccumulator[] partitions) {
			int[] starts = new int[plans.length];
			int[] counts = new int[plans.length];
			long[] rows = new long[plans.length];
			long[] quads = new long[plans.length];
			int totalShards = 0;
			for (int partition = 0; partition < plans.length; partition++) {
				// Shards are numbered globally in partition order. For example, counts [2, 0, 3]
				// give starts [0, 2, 2], and partition 2 owns shards 2 to 4.
				starts[partition] = totalShards;
				List<CsfShard.Plan> list = plans[partition];
				counts[partition] = list == null ? 0 : list.size();
				// Throws on int overflow rather than wrapping the shard numbering.
				totalShards = Math.addExact(totalShards, counts[partition]);
				if (partitions[partition] != null) {
					rows[partition] = partitions[partition].acceptedRows;
					quads[partition] = partitions[partition].acceptedQuads;
				}
			}
			CsfShard.Plan[] flattened = new CsfShard.Plan[totalShards];
			int at = 0;
			for (List<CsfShard.Plan> list : plans) {
				if (list != null) {
					for (CsfShard.Plan plan : list) {
						flattened[at++] = plan;
					}
				}
			}
			return new BuildPlan(predicateCount, starts, counts, rows, quads, flattened);
		}
	}
	private static final class MaterializingSink implements PageSink, AutoCloseable {
		private final BuildPlan plan;
		private final MemoryBudget budget;
		private final CsfShard[] shards;
		private final int[] nextShardInPartition;
		private final int[] emittedPagesInShard;
		private final CsfShard.Writer[] writers;
		private final long[] shardFirstGlobalOrdinals;
		private MemoryReservation indexReservation;
		private boolean transferred;

		private MaterializingSink(BuildPlan plan, MemoryBudget budget) {
			this.plan = plan;
			this.budget = budget;
			shards = new CsfShard[plan.shardPlans.length];
			// Per-partition cursor into the global shard numbering. It starts at the partition's
			// first planned shard and advances as each shard completes.
			nextShardInPartition = plan.partitionShardStarts.clone();
			emittedPagesInShard = new int[plan.partitionShardStarts.length];
			writers = new CsfShard.Writer[plan.partitionShardStarts.length];
			shardFirstGlobalOrdinals = new long[plan.partitionShardStarts.length];
			// The index-level reservation has no native bytes, only modeled overhead. It is taken
			// up front and handed to the built index in finish.
			indexReservation = requireReservation(budget.reserve(0L,
					modeledIndexBytes(plan.predicateCount, plan.partitionShardCounts, plan.shardPlans.length,
							Math.toIntExact(plan.totalPageCount))));
		}
		@Override
		public void emit(int partition, CompactCsfPageEncoder.PageImage image, long firstRowOrdinal, int uniqueRows) {
			CsfShard.Writer writer = writers[partition];
			int globalShard = nextShardInPartition[partition];
			int partitionEnd = plan.partitionShardStarts[partition] + plan.partitionShardCounts[partition];
			if (writer == null) {
				if (globalShard >= partitionEnd) {
					throw mismatch("partition " + partition + " emitted an unexpected shard");
				}
				CsfShard.Plan shardPlan = plan.shardPlans[globalShard];
				MemoryReservation reservation = requireReservation(
						budget.reserve(shardPlan.nativeBytes(), 192L));
				writer = CsfShard.writer(shardPlan, reservation);
				writers[partition] = writer;
				// Row ordinals inside a shard are relative to the shard's first page. For example,
				// if a shard starts at partition ordinal 1000, a page at ordinal 1024 is stored as
				// 24.
				shardFirstGlobalOrdinals[partition] = firstRowOrdinal;
			}
			CsfShard.Plan shardPlan = plan.shardPlans[globalShard];
			writer.emit(image, firstRowOrdinal - shardFirstGlobalOrdinals[partition], uniqueRows);
			int emitted = ++emittedPagesInShard[partition];
			// A shard is finished exactly when it has received its planned page count; one page
			// more is a mismatch.
			if (emitted == shardPlan.pageCount) {
				shards[globalShard] = writer.finish();
				writers[partition] = null;
				emittedPagesInShard[partition] = 0;
				nextShardInPartition[partition]++;
			} else if (emitted > shardPlan.pageCount) {
				throw mismatch("partition " + partition + " overfilled shard " + globalShard);
			}
		}
		@Override
		public void emitMeasured(int partition, CompactCsfPageEncoder encoder, CsfPageData.View data,
				CompactCsfPageEncoder.Layout layout, long firstRowOrdinal, int uniqueRows) {
			CsfShard.Writer writer = writer(partition, firstRowOrdinal);
			int globalShard = nextShardInPartition[partition];
			CsfShard.Plan shardPlan = plan.shardPlans[globalShard];
			// The page is encoded straight into the shard's native memory at the reserved address,
			// then committed.
			long pageAddress = writer.reserve(layout);
			encoder.writeNative(data, layout, pageAddress);
			writer.commit(layout, firstRowOrdinal - shardFirstGlobalOrdinals[partition], uniqueRows);
			completePage(partition, globalShard, shardPlan, writer);
		}
		private CsfShard.Writer writer(int partition, long firstRowOrdinal) {
			CsfShard.Writer writer = writers[partition];
			int globalShard = nextShardInPartition[partition];
			int partitionEnd = plan.partitionShardStarts[partition] + plan.partitionShardCounts[partition];
			if (writer == null) {
				if (globalShard >= partitionEnd) {
					throw mismatch("partition " + partition + " emitted an unexpected shard");
				}
				CsfShard.Plan shardPlan = plan.shardPlans[globalShard];
				MemoryReservation reservation = requireReservation(
						budget.reserve(shardPlan.nativeBytes(), 192L));
				writer = CsfShard.writer(shardPlan, reservation);
				writers[partition] = writer;
				shardFirstGlobalOrdinals[partition] = firstRowOrdinal;
			}
			return writer;
		}
		private void completePage(int partition, int globalShard, CsfShard.Plan shardPlan, CsfShard.Writer writer) {
			int emitted = ++emittedPagesInShard[partition];
			if (emitted == shardPlan.pageCount) {
				shards[globalShard] = writer.finish();
				writers[partition] = null;
				emittedPagesInShard[partition] = 0;
				nextShardInPartition[partition]++;
			} else if (emitted > shardPlan.pageCount) {
				throw mismatch("partition " + partition + " overfilled shard " + globalShard);
			}
		}
		@Override
		public void finish() {
			for (int partition = 0; partition < writers.length; partition++) {
				if (writers[partition] != null) {
					throw mismatch("partition " + partition + " ended with a partial shard");
				}
				int expected = plan.partitionShardStarts[partition] + plan.partitionShardCounts[partition];
				if (nextShardInPartition[partition] != expected) {
					throw mismatch("partition " + partition + " emitted "
							+ (nextShardInPartition[partition] - plan.partitionShardStarts[partition]) + " of "
							+ plan.partitionShardCounts[partition] + " shards");
				}
			}
		}
		/**
		 * The second pass must accept the same rows and quads per partition as the sizing pass,
		 * and every planned shard must exist.
		 */
		ImmutablePagedQuadCsfIndex finish(PartitionAccumulator[] partitions) {
			for (int i = 0; i < partitions.length; i++) {
				long rows = partitions[i] == null ? 0L : partitions[i].acceptedRows;
				long quads = partitions[i] == null ? 0L : partitions[i].acceptedQuads;
				if (rows != plan.partitionRowCounts[i] || quads != plan.partitionQuadCounts[i]) {
					throw mismatch("partition " + i + " row/quad totals changed from " + plan.partitionRowCounts[i]
							+ "/" + plan.partitionQuadCounts[i] + " to " + rows + "/" + quads);
				}
			}
			for (int i = 0; i < shards.length; i++) {
				if (shards[i] == null) {
					throw mismatch("shard " + i + " was not materialized");
				}
			}
			ImmutablePagedQuadCsfIndex index = new ImmutablePagedQuadCsfIndex(plan.predicateCount,
					plan.partitionShardStarts.clone(), plan.partitionShardCounts.clone(), plan.partitionRowCounts.clone(),
					plan.partitionQuadCounts.clone(), shards.clone(), indexReservation);
			// Ownership of the index reservation moves to the index. After this, close releases
			// nothing and is a no-op.
			indexReservation = NO_RESERVATION;
			transferred = true;
			return index;
		}
		@Override
		public void close() {
			// Once built or already closed, the shards belong to the index or were released, so
			// nothing is freed twice.
			if (transferred) {
				return;
			}
			for (CsfShard.Writer writer : writers) {
				if (writer != null) {
					writer.close();
				}
			}
			for (CsfShard shard : shards) {
				if (shard != null) {
					shard.release();
				}
			}
			indexReservation.close();
			indexReservation = NO_RESERVATION;
			transferred = true;
		}
		private static IllegalStateException mismatch(String detail) {
			return new IllegalStateException("CSF sizing/materialization mismatch: " + detail);
		}
	}
	private static MemoryReservation requireReservation(MemoryReservation reservation) {
		if (reservation == null) {
			throw new IllegalStateException("CSF memory budget refused an exact reservation");
		}
		return reservation;
	}
	@Experimental
	@FunctionalInterface
	public interface LiteralDatatypeLookup {
		LiteralDatatypeLookup NONE = (ids, offset, length, target, targetOffset) -> 0;
		int lookup(long[] ids, int offset, int length, long[] target, int targetOffset) throws IOException;
	}
	private static final class PartitionAccumulator {
		private final int partition;
		private final PageSink sink;
		private final CompactCsfPageEncoder encoder;
		private final CompactCsfPageEncoder.Layout layout = new CompactCsfPageEncoder.Layout();
		private final CsfPageData pending = new CsfPageData();
		private final CsfPageData.View pageView = new CsfPageData.View();
		private final CsfPageData.View candidateView = new CsfPageData.View();
		private long pendingFirstRowOrdinal;
		private long acceptedRows;
		private long acceptedQuads;
		private long lastRow;
		private boolean hasRow;
		private boolean extentOpen;
		private PartitionAccumulator(int partition, PageSink sink, LiteralDatatypeLookup literalDatatypeLookup) {
			this.partition = partition;
			this.sink = sink;
			encoder = new CompactCsfPageEncoder(literalDatatypeLookup);
		}
		void validateNextRow(long row) {
			// Rows compare as unsigned longs. A negative long sorts after every positive one, and
			// equal rows are rejected.
			if (hasRow && Long.compareUnsigned(lastRow, row) >= 0) {
				throw new IllegalStateException("partition rows must be strictly unsigned ascending");
			}
		}
		/**
		 * Starts a partition whose first row continues a row from an earlier fragment, with an open extent.
		 */
		long beginContinuation(long row) {
			// A continuation row is allowed only as the first row of an empty partition.
			if (hasRow || acceptedRows != 0L || acceptedQuads != 0L || !pending.isEmpty() || extentOpen) {
				throw new IllegalStateException(
						"a continuation row must be first in its CSF fragment partition");
			}
			lastRow = row;
			hasRow = true;
			extentOpen = true;
			// The continued row keeps its ordinal from the earlier fragment. It is not counted in
			// acceptedRows, but it sets lastRow so the next row must be greater.
			return 0L;
		}
		/** Assigns the next partition-local ordinal to a newly accepted row. */
		long acceptRow(long row) {
			validateNextRow(row);
			long ordinal = acceptedRows;
			acceptedRows = Math.incrementExact(acceptedRows);
			lastRow = row;
			hasRow = true;
			return ordinal;
		}
		void beginInputRow(long row) {
			pending.beginRow(row);
		}
		void appendPair(long neighbor, long context, boolean newFiber) {
			pending.appendPair(neighbor, context, newFiber);
		}
		/** Returns the accepted ordinal, or the given ordinal for a continuation. */
		long emitPartialInputRow(boolean continuation, long rowOrdinal) {
			pending.endRow();
			int rowIndex = pending.rowCount - 1;
			long quads = pending.rowQuadCounts[rowIndex];
			if (!continuation) {
				// A new partial row gets its ordinal before the earlier pending rows are emitted.
				// Those rows used the ordinals before it, so the order of ordinals still matches
				// the order of pages.
				rowOrdinal = acceptRow(pending.rows[rowIndex]);
				// Earlier pending rows are emitted before the partial row.
				if (rowIndex > 0) {
					emitRows(pending, 0, rowIndex, pendingFirstRowOrdinal);
				}
			}
			acceptedQuads = Math.addExact(acceptedQuads, quads);
			// The extent is left open, so the remaining pages of this row are emitted as
			// continuations.
			emitSingleRow(pending, rowIndex, rowOrdinal);
			pending.clear();
			return rowOrdinal;
		}
		void endInputRow(boolean partial, long rowOrdinal) {
			pending.endRow();
			int rowIndex = pending.rowCount - 1;
			acceptedQuads = Math.addExact(acceptedQuads, pending.rowQuadCounts[rowIndex]);
			if (partial) {
				// A partial input row must be the only row in the page scratch.
				if (rowIndex != 0) {
					throw new IllegalStateException("a continued CSF row must be isolated in page scratch");
				}
				emitSingleRow(pending, rowIndex, rowOrdinal);
				finishExtent();
				pending.clear();
				return;
			}
			long ordinal = acceptRow(pending.rows[rowIndex]);
			if (pending.rowCount == 1) {
				pendingFirstRowOrdinal = ordinal;
			}
			// Pending rows are flushed at 1024 rows or about 128 KiB of encoded size, which limits
			// scratch growth and the size of later measurements.
			if (pending.rowCount >= 1024 || pending.roughBytes() >= 128 * 1024) {
				flushPending();
			}
		}
		/** Closes the open extent. */
		void finishExtent() {
			extentOpen = false;
		}
		void flushPending() {
			if (pending.isEmpty()) {
				return;
			}
			try {
				emitRows(pending, 0, pending.rowCount, pendingFirstRowOrdinal);
			} finally {
				pending.clear();
			}
		}
		private void emitRows(CsfPageData data, int fromRow, int toRow, long firstOrdinal) {
			while (fromRow < toRow) {
				pageView.rows(data, fromRow, toRow);
				if (encoder.tryMeasure(pageView, false, 0, layout)) {
					sink.emitMeasured(partition, encoder, pageView, layout, firstOrdinal, toRow - fromRow);
					return;
				}
				// A single row that is too large for one page is split into extent pages by fiber
				// and context.
				if (toRow - fromRow == 1) {
					emitSingleRow(data, fromRow, firstOrdinal);
					finishExtent();
					return;
				}
				// Binary search for the largest row prefix that fits in one page.
				int prefixRows = largestRowPrefix(data, fromRow, toRow);
				if (prefixRows <= 0 || prefixRows >= toRow - fromRow) {
					throw new IllegalStateException("unable to split an oversized CSF page by row");
				}
				pageView.rows(data, fromRow, fromRow + prefixRows);
				emitPage(pageView, false, firstOrdinal, prefixRows);
				fromRow += prefixRows;
				firstOrdinal += prefixRows;
			}
		}
		private void emitSingleRow(CsfPageData data, int rowIndex, long rowOrdinal) {
			if (rowIndex < 0 || rowIndex >= data.rowCount) {
				throw new IllegalArgumentException("extent row is out of range");
			}
			pageView.rows(data, rowIndex, rowIndex + 1);
			// The measurement carries the extent's open state, so a row continuing an earlier
			// fragment is measured as a continuation page.
			if (encoder.tryMeasure(pageView, extentOpen, 0, layout)) {
				emitExtentPage(pageView, rowOrdinal);
				return;
			}
			// Emit maximal contiguous fiber groups first; a single fiber that is still too large is split by
			// context coordinate.
			int rowFibers = data.rowFiberCounts[rowIndex];
			if (rowFibers > 1) {
				int fromFiber = 0;
				while (fromFiber < rowFibers) {
					int toFiber = largestFiberPrefix(data, rowIndex, fromFiber);
					// No whole fiber fits from here, so this fiber alone is split across pages by
					// context.
					if (toFiber <= fromFiber) {
						emitSplitContextFiber(data, rowIndex, fromFiber, rowOrdinal);
						fromFiber++;
						continue;
					}
					int fiberBase = data.rowFiberStarts[rowIndex];
					pageView.rowFibers(data, rowIndex, fromFiber, toFiber, 0,
							data.fiberContextCounts[fiberBase + toFiber - 1]);
					emitExtentPage(pageView, rowOrdinal);
					fromFiber = toFiber;
				}
				return;
			}
			emitSplitContextFiber(data, rowIndex, 0, rowOrdinal);
		}
		private void emitSplitContextFiber(CsfPageData data, int rowIndex, int rowFiber, long rowOrdinal) {
			int sourceFiber = data.rowFiberStarts[rowIndex] + rowFiber;
			int total = data.fiberContextCounts[sourceFiber];
			int from = 0;
			while (from < total) {
				// The search looks for the largest context end that still fits in one page. At
				// least one context must fit, or the row cannot be stored.
				int low = from + 1;
				int high = total;
				int best = -1;
				while (low <= high) {
					int mid = (low + high) >>> 1;
					candidateView.rowFibers(data, rowIndex, rowFiber, rowFiber + 1, from, mid);
					if (encoder.tryMeasure(candidateView, extentOpen, 0, layout)) {
						best = mid;
						low = mid + 1;
					} else {
						high = mid - 1;
					}
				}
				if (best <= from) {
					throw new IllegalStateException("one context coordinate cannot fit in a 64-KiB CSF page");
				}
				pageView.rowFibers(data, rowIndex, rowFiber, rowFiber + 1, from, best);
				emitExtentPage(pageView, rowOrdinal);
				from = best;
			}
		}
		private int largestRowPrefix(CsfPageData data, int fromRow, int toRow) {
			int low = 1, high = toRow - fromRow - 1, best = 0;
			while (low <= high) {
				int mid = (low + high) >>> 1;
				candidateView.rows(data, fromRow, fromRow + mid);
				if (encoder.tryMeasure(candidateView, false, 0, layout)) {
					best = mid;
					low = mid + 1;
				} else {
					high = mid - 1;
				}
			}
			return best;
		}
		private int largestFiberPrefix(CsfPageData data, int rowIndex, int fromFiber) {
			int rowFibers = data.rowFiberCounts[rowIndex];
			int low = fromFiber + 1, high = rowFibers, best = fromFiber;
			while (low <= high) {
				int mid = (low + high) >>> 1;
				int fiberBase = data.rowFiberStarts[rowIndex];
				candidateView.rowFibers(data, rowIndex, fromFiber, mid, 0,
						data.fiberContextCounts[fiberBase + mid - 1]);
				if (encoder.tryMeasure(candidateView, extentOpen, 0, layout)) {
					best = mid;
					low = mid + 1;
				} else {
					high = mid - 1;
				}
			}
			return best;
		}
		private void emitExtentPage(CsfPageData.View data, long rowOrdinal) {
			// Only the page that opens an extent counts as one unique row; continuation pages
			// count zero. This way each row is counted exactly once.
			emitPage(data, extentOpen, rowOrdinal, extentOpen ? 0 : 1);
			extentOpen = true;
		}
		private void emitPage(CsfPageData.View data, boolean continuation, long rowOrdinal, int uniqueRows) {
			// The layout is re-measured here because the binary searches overwrite the shared
			// layout with their last candidate, which may not be this view.
			if (!encoder.tryMeasure(data, continuation, 0, layout)) {
				throw new IllegalStateException("CSF split still exceeds the maximum page capacity");
			}
			sink.emitMeasured(partition, encoder, data, layout, rowOrdinal, uniqueRows);
		}
	}
}
