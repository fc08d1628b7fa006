package org.eclipse.rdf4j.sail.lmdb.csf;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Experimental
@InternalUseOnly
public final class ImmutablePagedQuadCsfIndex implements AutoCloseable {
    /**
     * Caches the ordinal range [firstOrdinal, endOrdinal) of one page. A globalPage of -1 marks
     * the cursor as empty.
     */
    private static final class OrdinalCursor {
        long firstOrdinal;
        long endOrdinal;
        int globalPage = -1;
    }

    public static final int HANDLE_SLOT = 0xfe;
    public static final int PLANE_COUNT = 4;
    private static final int LOCAL_ROW_BITS = 10;
    private static final int LOCAL_ROW_MASK = (1 << LOCAL_ROW_BITS) - 1;
    private static final long MAX_LOCAL_REFERENCE = (1L << 40) - 1;
    private static final int MAX_PAGE_ID = (1 << 30) - 2;
    private static final int PAGE_HINT_SHIFT = 10;
    // Rough sizing terms; these are admission estimates only.
    private static final long PENDING_PAGE_ROUGH_BYTES = 16L * 8192L;
    private static final long ROW_CHUNK_ROUGH_BYTES = 8L * 32_768L;
    private static final long MODELED_PARTITION_BUILD_SCRATCH_BYTES = 26L * 8_192L;
    private static final long MODELED_FIXED_BUILD_SCRATCH_BYTES = 4L << 20;
    private static final long MODELED_INDEX_FIXED_BYTES = 4L << 10;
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

        int partitionAt(int rowOrdinal);

        long rowAt(int rowOrdinal);

        boolean tombstoneAt(int rowOrdinal);

        long pairCountAt(int rowOrdinal);

        int copyPairsAt(int rowOrdinal,
                long startPair,
                int limit,
                long[] firstValues,
                int firstOffset,
                long[] secondValues,
                int secondOffset);
    }

    @Experimental
    public record RewriteResult(ImmutablePagedQuadCsfIndex index,
            int sharedShardCount,
            int replacedShardCount,
            int allocatedShardCount,
            long allocatedNativeBytes,
            long sharedNativeBytes) {
    }

    private static final MemoryReservation NO_RESERVATION = () -> {
    };
    private static final MemoryBudget UNACCOUNTED_BUDGET = (nativeBytes, modeledJavaBytes) -> NO_RESERVATION;

    private final int predicateCount;
    private final int[] partitionShardStarts;
    private final int[] partitionShardCounts;
    private final long[] partitionRowCounts;
    private final long[] partitionQuadCounts;
    private final CsfShard[] shards;
    private final long[] partitionShardRadixDescriptors;
    private final int[] partitionShardRadixBounds;
    private final long[] shardFirstRowOrdinals;
    private final int[] shardFirstPageIds;
    private final int[] pageShardHints;
    private final int pageCount;
    private final long nativeBytes;
    private final long usedPageBytes;
    private final long modeledJavaBytes;
    private final MemoryReservation indexReservation;
    /**
     * Starts at 1 for the reference held by whoever constructed the index.
     */
    private final AtomicLong references = new AtomicLong(1L);
    private volatile SharedPartitionLookup[] sharedPartitionLookups;

    private ImmutablePagedQuadCsfIndex(int predicateCount,
            int[] partitionShardStarts,
            int[] partitionShardCounts,
            long[] partitionRowCounts,
            long[] partitionQuadCounts,
            CsfShard[] shards,
            MemoryReservation indexReservation) {
        this.predicateCount = predicateCount;
        this.partitionShardStarts = partitionShardStarts;
        this.partitionShardCounts = partitionShardCounts;
        this.partitionRowCounts = partitionRowCounts;
        this.partitionQuadCounts = partitionQuadCounts;
        this.shards = shards;
        this.indexReservation = Objects.requireNonNull(indexReservation, "indexReservation");
        this.partitionShardRadixDescriptors = new long[partitionShardStarts.length];
        this.partitionShardRadixBounds =
                new int[CsfRadixDirectory.totalBoundsLength(partitionShardCounts)];
        // This runs before the ordinal and page tables are filled. It needs only the radix arrays
        // allocated just above and the shard counts.
        buildPartitionShardRadixDirectories();
        this.shardFirstRowOrdinals = new long[shards.length];
        this.shardFirstPageIds = new int[shards.length];
        long nativeTotal = 0L;
        long usedTotal = 0L;
        long pages = 0L;
        for (int partition = 0; partition < partitionShardStarts.length; partition++) {
            long rowOrdinal = 0L;
            int start = partitionShardStarts[partition];
            int end = start + partitionShardCounts[partition];
            for (int shard = start; shard < end; shard++) {
                // Row ordinals restart at 0 in every partition, while page ids keep counting
                // across all partitions. That makes a global page id unique for the whole index.
                shardFirstRowOrdinals[shard] = rowOrdinal;
                shardFirstPageIds[shard] = Math.toIntExact(pages);
                rowOrdinal = Math.addExact(rowOrdinal, shards[shard].rowCount());
                pages = Math.addExact(pages, shards[shard].pageCount());
                nativeTotal = Math.addExact(nativeTotal, shards[shard].nativeBytes());
                usedTotal = Math.addExact(usedTotal, shards[shard].usedPageBytes());
            }
            // The shards of a partition must together hold exactly the partition's recorded row
            // count, or the ordinal lookups would index past real rows.
            if (rowOrdinal != partitionRowCounts[partition]) {
                throw new IllegalStateException("partition shard rows " + rowOrdinal + " do not match "
                        + partitionRowCounts[partition]);
            }
        }
        // At most MAX_PAGE_ID + 1 = 2^30 - 1 pages are accepted. The 30 page bits plus
        // LOCAL_ROW_BITS add up to the 40 bits bounded by MAX_LOCAL_REFERENCE.
        if (pages > MAX_PAGE_ID + 1L) {
            throw new IllegalArgumentException("CSF page count exceeds packed-handle bound: " + pages);
        }
        this.pageCount = Math.toIntExact(pages);
        this.nativeBytes = nativeTotal;
        this.usedPageBytes = usedTotal;
        this.modeledJavaBytes = modeledIndexBytes(predicateCount, partitionShardCounts, shards.length,
                this.pageCount);
        // This runs last because it needs both shardFirstPageIds and the final pageCount.
        this.pageShardHints = buildPageShardHints(shardFirstPageIds, shards, pageCount);
    }

    public static Builder sizingBuilder(int predicateCount) {
        return sizingBuilder(predicateCount, LiteralDatatypeLookup.NONE);
    }

    public static Builder sizingBuilder(int predicateCount,
            LiteralDatatypeLookup literalDatatypeLookup) {
        // A sizing builder has no plan and reserves no memory.
        return new Builder(predicateCount, null, UNACCOUNTED_BUDGET, literalDatatypeLookup);
    }

    public static Builder materializingBuilder(BuildPlan plan) {
        return materializingBuilder(plan, UNACCOUNTED_BUDGET);
    }

    public static Builder materializingBuilder(BuildPlan plan, MemoryBudget budget) {
        return materializingBuilder(plan, budget, LiteralDatatypeLookup.NONE);
    }

    public static Builder materializingBuilder(BuildPlan plan, MemoryBudget budget,
            LiteralDatatypeLookup literalDatatypeLookup) {
        Objects.requireNonNull(plan, "plan");
        // Materializing requires a plan, and the predicate count is taken from it.
        return new Builder(plan.predicateCount, plan, Objects.requireNonNull(budget, "budget"),
                literalDatatypeLookup);
    }

    @Experimental
    @FunctionalInterface
    public interface LiteralDatatypeLookup {
        LiteralDatatypeLookup NONE = (ids, offset, length, target, targetOffset) -> 0;

        int lookup(long[] ids, int offset, int length, long[] target, int targetOffset)
                throws IOException;
    }

    public static BuildPlan mergeBuildPlans(BuildPlan[] fragments) {
        Objects.requireNonNull(fragments, "fragments");
        if (fragments.length == 0) {
            throw new IllegalArgumentException("at least one CSF build fragment is required");
        }
        int predicateCount = Objects.requireNonNull(fragments[0], "fragments[0]").predicateCount;
        int partitionCount = Math.multiplyExact(predicateCount, PLANE_COUNT);
        int[] starts = new int[partitionCount];
        int[] counts = new int[partitionCount];
        long[] rows = new long[partitionCount];
        long[] quads = new long[partitionCount];
        long shardCount = 0L;
        for (int fragmentIndex = 0; fragmentIndex < fragments.length; fragmentIndex++) {
            BuildPlan fragment = Objects.requireNonNull(fragments[fragmentIndex], "fragments[" + fragmentIndex + "]");
            if (fragment.predicateCount != predicateCount) {
                throw new IllegalArgumentException("CSF fragments have different predicate counts");
            }
            for (int partition = 0; partition < partitionCount; partition++) {
                counts[partition] =
                        Math.addExact(counts[partition], fragment.partitionShardCounts[partition]);
                rows[partition] =
                        Math.addExact(rows[partition], fragment.partitionRowCounts[partition]);
                quads[partition] =
                        Math.addExact(quads[partition], fragment.partitionQuadCounts[partition]);
            }
            shardCount = Math.addExact(shardCount, fragment.shardPlans.length);
        }
        CsfShard.Plan[] mergedShards = new CsfShard.Plan[Math.toIntExact(shardCount)];
        int output = 0;
        for (int partition = 0; partition < partitionCount; partition++) {
            starts[partition] = output;
            boolean haveFence = false;
            long previousLastRow = 0L;
            // Fragments are appended in array order within each partition, so the caller must pass
            // them in row order or the fence check below rejects the merge.
            for (BuildPlan fragment : fragments) {
                int source = fragment.partitionShardStarts[partition];
                int end = source + fragment.partitionShardCounts[partition];
                for (; source < end; source++) {
                    CsfShard.Plan shard = fragment.shardPlans[source];
                    // Shards must rise in unsigned row order across fragments. A shard may start
                    // on the row the previous one ended on only if it starts with a continuation
                    // of that row. For example, last row 10 followed by first row 10 passes only
                    // with startsWithContinuation, and first row 9 always fails. The first shard
                    // of each partition has no fence to meet.
                    int fenceComparison = haveFence ? Long.compareUnsigned(previousLastRow, shard.firstRow) : -1;
                    if (haveFence && (fenceComparison > 0
                            || (fenceComparison == 0 && !shard.startsWithContinuation))) {
                        throw new IllegalArgumentException(
                                "CSF fragments are not strictly row ordered in partition " + partition);
                    }
                    mergedShards[output++] = shard;
                    previousLastRow = shard.lastRow;
                    haveFence = true;
                }
            }
            // Each partition must receive exactly the summed shard count of all fragments.
            if (output - starts[partition] != counts[partition]) {
                throw new IllegalStateException("CSF fragment shard merge count changed");
            }
        }
        if (output != mergedShards.length) {
            throw new IllegalStateException("CSF fragment merge produced " + output + " of "
                    + mergedShards.length + " shards");
        }
        return new BuildPlan(predicateCount, starts, counts, rows, quads, mergedShards);
    }

    public static ImmutablePagedQuadCsfIndex mergeMaterializedFragments(BuildPlan mergedPlan,
            ImmutablePagedQuadCsfIndex[] fragments, MemoryBudget budget) {
        Objects.requireNonNull(mergedPlan, "mergedPlan");
        Objects.requireNonNull(fragments, "fragments");
        Objects.requireNonNull(budget, "budget");
        // Only modeled Java bytes are reserved here. The shards are retained from the fragments
        // rather than allocated, so no native bytes are new.
        MemoryReservation rootReservation = requireReservation(budget.reserve(0L,
                modeledIndexBytes(mergedPlan.predicateCount, mergedPlan.partitionShardCounts,
                        mergedPlan.shardPlans.length, Math.toIntExact(mergedPlan.totalPageCount))));
        CsfShard[] mergedShards = new CsfShard[mergedPlan.shardPlans.length];
        int retained = 0;
        try {
            for (int partition = 0; partition < mergedPlan.partitionShardStarts.length; partition++) {
                int output = mergedPlan.partitionShardStarts[partition];
                for (int fragmentIndex = 0; fragmentIndex < fragments.length; fragmentIndex++) {
                    ImmutablePagedQuadCsfIndex fragment = Objects.requireNonNull(fragments[fragmentIndex],
                            "fragments[" + fragmentIndex + "]");
                    if (fragment.predicateCount != mergedPlan.predicateCount) {
                        throw new IllegalArgumentException(
                                "materialized CSF fragments have different predicate counts");
                    }
                    int source = fragment.partitionShardStarts[partition];
                    int end = source + fragment.partitionShardCounts[partition];
                    for (; source < end; source++) {
                        CsfShard shard = fragment.shards[source];
                        CsfShard.Plan expected = mergedPlan.shardPlans[output];
                        // A materialized shard must match its sizing plan exactly. Otherwise the
                        // merged partition counts and page ids would disagree with the shards they
                        // describe.
                        if (shard.nativeBytes() != expected.nativeBytes()
                                || shard.usedPageBytes() != expected.usedPageBytes
                                || shard.rowCount() != expected.rowCount
                                || shard.quadCount() != expected.quadCount
                                || shard.firstRow() != expected.firstRow
                                || shard.lastRow() != expected.lastRow) {
                            throw new IllegalStateException(
                                    "CSF fragment materialization differs from merged sizing plan at shard "
                                            + output);
                        }
                        // Each shard gains a reference for the merged index, which shares the
                        // shard with its fragment. On success, ownership of the shard and of
                        // rootReservation passes to the new index.
                        shard.retain();
                        mergedShards[output++] = shard;
                        retained++;
                    }
                }
                if (output != mergedPlan.partitionShardStarts[partition]
                        + mergedPlan.partitionShardCounts[partition]) {
                    throw new IllegalStateException("CSF materialized fragments changed partition shard count");
                }
            }
            return new ImmutablePagedQuadCsfIndex(mergedPlan.predicateCount,
                    mergedPlan.partitionShardStarts.clone(), mergedPlan.partitionShardCounts.clone(),
                    mergedPlan.partitionRowCounts.clone(), mergedPlan.partitionQuadCounts.clone(),
                    mergedShards, rootReservation);
        } catch (RuntimeException | Error failure) {
            // Any failure, including one thrown by the constructor, releases every shard retained
            // so far and returns the reservation, so nothing stays pinned.
            for (int i = 0; i < retained; i++) {
                if (mergedShards[i] != null) {
                    mergedShards[i].release();
                }
            }
            rootReservation.close();
            throw failure;
        }
    }

    public static long modeledBuildScratchBytes(int predicateCount) {
        // This bound keeps predicateCount * PLANE_COUNT within int. For example, predicateCount 1
        // gives 4,194,304 + 2 * 212,992 = 4,620,288 bytes.
        if (predicateCount < 0 || predicateCount > Integer.MAX_VALUE / PLANE_COUNT) {
            throw new IllegalArgumentException("predicate count out of range: " + predicateCount);
        }
        return Math.addExact(MODELED_FIXED_BUILD_SCRATCH_BYTES,
                Math.multiplyExact(Math.multiplyExact(predicateCount, 2L),
                        MODELED_PARTITION_BUILD_SCRATCH_BYTES));
    }

    public int predicateCount() {
        return predicateCount;
    }

    public int pageCount() {
        return pageCount;
    }

    public int shardCount() {
        return shards.length;
    }

    public long nativeBytes() {
        return nativeBytes;
    }

    public long usedPageBytes() {
        return usedPageBytes;
    }

    public long modeledJavaBytes() {
        return modeledJavaBytes;
    }

    public long rowCount(long predicateOrdinal, int plane) {
        return partitionRowCounts[partitionIndex(predicateOrdinal, plane)];
    }

    public long quadCount(long predicateOrdinal, int plane) {
        return partitionQuadCounts[partitionIndex(predicateOrdinal, plane)];
    }

    public long totalQuadCount(int plane) {
        if (plane < 0 || plane >= PLANE_COUNT) {
            throw new IllegalArgumentException("plane out of range: " + plane);
        }
        long total = 0L;
        for (int predicate = 0; predicate < predicateCount; predicate++) {
            // Partitions are laid out predicate-major with PLANE_COUNT planes per predicate.
            total = Math.addExact(total, partitionQuadCounts[predicate * PLANE_COUNT + plane]);
        }
        return total;
    }

    public long findLocalReference(long predicateOrdinal, int plane, long rawRowId) {
        return findLocalReference(predicateOrdinal, plane, rawRowId, new LookupCursor());
    }

    public long findLocalReference(long predicateOrdinal, int plane, long rawRowId,
            LookupCursor cursor) {
        return findLocalReferenceByPartition(partitionIndex(predicateOrdinal, plane), rawRowId,
                Objects.requireNonNull(cursor, "cursor"));
    }

    public long findLocalReference(long predicateOrdinal, int plane, long rawRowId,
            LookupCursor cursor, long rawContext) {
        return findLocalReferenceByPartition(partitionIndex(predicateOrdinal, plane), rawRowId,
                Objects.requireNonNull(cursor, "cursor"), rawContext);
    }

    private long findLocalReferenceByPartition(int partition, long rawRowId, LookupCursor cursor) {
        return findLocalReferenceByPartition(partition, rawRowId, cursor, -1L);
    }

    private long findLocalReferenceByPartition(int partition, long rawRowId, LookupCursor cursor,
            long rawContext) {
        int count = partitionShardCounts[partition];
        // An empty partition has no shards to search, so every row id misses.
        if (count == 0) {
            return 0L;
        }
        if (!cursor.covers(this, partition, rawRowId)) {
            int start = partitionShardStarts[partition];
            int floor = count == 1
                    ? floorSingleShard(start, rawRowId)
                    : floorShard(partition, start, count, rawRowId);
            if (floor < start) {
                return 0L;
            }
            CsfShard shard = shards[floor];
            int localPage = shard.floorPage(rawRowId);
            if (localPage < 0) {
                return 0L;
            }
            int globalPage = Math.addExact(shardFirstPageIds[floor], localPage);
            long address = shard.validatedPageAddress(localPage);
            // The context filter runs before the cursor moves, so a rejected row leaves the cursor
            // on its previous page. A negative rawContext disables the filter.
            if (rawContext >= 0L && !rowMayContainContext(globalPage, address, rawRowId, rawContext)) {
                return 0L;
            }
            // Reloading only on a real page change keeps whatever state the cursor cached for that
            // page.
            if (cursor.owner != this || cursor.globalPage != globalPage) {
                cursor.pageChanged(this, partition, globalPage, address);
            }
        } else if (rawContext >= 0L && !rowMayContainContext(cursor.globalPage,
                pageAddress(cursor.globalPage), rawRowId, rawContext)) {
            return 0L;
        }
        int localRow = cursor.findRowCached(rawRowId);
        // A row found on a page the cursor does not mark reusable is reported as absent (0).
        if (localRow >= 0 && cursor.reusablePage) {
            return packLocalReference(cursor.globalPage, localRow);
        }
        return 0;
    }

    private long localReferenceAtOrdinal(int partition, long ordinal, OrdinalCursor cursor) {
        long rows = partitionRowCounts[partition];
        if (ordinal < 0L || ordinal >= rows) {
            throw new IllegalArgumentException("row ordinal out of range: " + ordinal + " of " + rows);
        }
        // On a hit inside the cached range [firstOrdinal, endOrdinal) of the last page, no search
        // is needed, which helps sequential ordinal scans.
        if (cursor != null && cursor.globalPage >= 0 && ordinal >= cursor.firstOrdinal
                && ordinal < cursor.endOrdinal) {
            return packLocalReference(cursor.globalPage, Math.toIntExact(ordinal - cursor.firstOrdinal));
        }
        int start = partitionShardStarts[partition];
        int end = start + partitionShardCounts[partition];
        int low = start;
        int high = end - 1;
        int shardIndex = -1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            if (shardFirstRowOrdinals[mid] <= ordinal) {
                shardIndex = mid;
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }
        // A zero-row shard holds only a continuation and has the same first ordinal as its
        // neighbour. Step back to the shard that actually owns the row.
        while (shardIndex >= start && shards[shardIndex].rowCount() == 0) {
            shardIndex--;
        }
        if (shardIndex < start) {
            throw new IllegalStateException("row ordinal maps only to continuation shards");
        }

        CsfShard shard = shards[shardIndex];
        long localOrdinal = ordinal - shardFirstRowOrdinals[shardIndex];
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
        // Pages with no unique rows are continuation pages. Step back to the page where the row
        // starts.
        while (page >= 0 && shard.pageUniqueRows(page) == 0) {
            page--;
        }
        if (page < 0) {
            throw new IllegalStateException("row ordinal maps only to continuation pages");
        }
        long pageFirst = shardFirstRowOrdinals[shardIndex] + shard.pageFirstRowOrdinal(page);
        int uniqueRows = shard.pageUniqueRows(page);
        int localRow = Math.toIntExact(ordinal - pageFirst);
        if (localRow < 0 || localRow >= uniqueRows) {
            throw new IllegalStateException("row ordinal is outside its directory page");
        }
        int globalPage = Math.addExact(shardFirstPageIds[shardIndex], page);
        if (cursor != null) {
            cursor.firstOrdinal = pageFirst;
            cursor.endOrdinal = pageFirst + uniqueRows;
            cursor.globalPage = globalPage;
        }
        return packLocalReference(globalPage, localRow);
    }

    long findLocalReference(long predicateOrdinal, int plane, long rawRowId,
            AcceleratedLookupCursor cursor) {
        Objects.requireNonNull(cursor, "cursor");
        int partition = partitionIndex(predicateOrdinal, plane);
        int count = partitionShardCounts[partition];
        if (count == 0) {
            return 0L;
        }
        int floor;
        int localPage;
        if (cursor.covers(this, partition, rawRowId)) {
            floor = cursor.shard;
            localPage = cursor.localPage;
        } else {
            int start = partitionShardStarts[partition];
            floor = count == 1
                    ? floorSingleShard(start, rawRowId)
                    : floorShard(partition, start, count, rawRowId);
            if (floor < start) {
                return 0L;
            }
            CsfShard shard = shards[floor];
            localPage = shard.floorPage(rawRowId);
            if (localPage < 0) {
                return 0L;
            }
            // The page is copied into the cursor, which is itself the page reader, only when the
            // shard or page differs from what it holds.
            if (cursor.owner != this || cursor.shard != floor || cursor.localPage != localPage) {
                shard.page(localPage, cursor);
                cursor.pageChanged(this, partition, floor, localPage);
            }
        }
        CompactCsfPageReader page = cursor;
        int localRow = cursor.findRowCached(rawRowId);
        // Rows on continuation pages yield 0 so that a row is only ever referenced from the page
        // where it starts.
        if (localRow >= 0 && !page.continuation()) {
            int globalPage = Math.addExact(shardFirstPageIds[floor], localPage);
            return packLocalReference(globalPage, localRow);
        }
        return 0L;
    }

    public long packHandle(long localReference) {
        // Zero is rejected because the lookups use 0 to mean "not found".
        if (localReference <= 0 || localReference > MAX_LOCAL_REFERENCE) {
            throw new IllegalArgumentException("invalid CSF local reference: " + localReference);
        }
        // The slot byte sits in bits 40 to 47 above the 40-bit local reference. For example, local
        // reference 5 gives 0xFE_0000_0005. isHandle accepts exactly this shape.
        return ((long) HANDLE_SLOT << 40) | localReference;
    }

    public static boolean isHandle(long handle) {
        return handle > 0 && (handle >>> 48) == 0 && (int) (handle >>> 40) == HANDLE_SLOT;
    }

    public static long localReference(long handle) {
        if (!isHandle(handle)) {
            throw new IllegalArgumentException("not a CSF run handle: " + handle);
        }
        // This keeps the low 40 bits, which is the inverse of packHandle.
        return handle & 0xFF_FFFF_FFFFL;
    }

    public void resolve(long localReference, RowCursor target) {
        Objects.requireNonNull(target, "target").resolve(this, localReference);
    }

    public void resolve(long localReference, RowCursor target, long rawContext) {
        // A negative context means the lookup is unfiltered.
        if (rawContext < 0) {
            resolve(localReference, target);
        } else {
            Objects.requireNonNull(target, "target").resolve(this, localReference, rawContext);
        }
    }

    public void resolveContextSlice(long localReference, RowCursor target, long rawContext) {
        Objects.requireNonNull(target, "target").resolveContextSlice(this, localReference, rawContext);
    }

    public KeyDomain keyDomain(long predicateOrdinal, int plane) {
        return new KeyDomain(this, partitionIndex(predicateOrdinal, plane));
    }

    public PartitionLookup partitionLookup(long predicateOrdinal, int plane) {
        return new PartitionLookup(this, partitionIndex(predicateOrdinal, plane));
    }

    public SharedPartitionLookup sharedPartitionLookup(long predicateOrdinal, int plane) {
        return sharedPartitionLookupByIndex(partitionIndex(predicateOrdinal, plane));
    }

    public SharedPartitionLookup sharedPartitionLookupIfPresent(long predicateOrdinal, int plane) {
        int partition = partitionIndex(predicateOrdinal, plane);
        // The volatile field is read once, so the null test and the indexing see the same array.
        // The result is null until shared lookups exist.
        SharedPartitionLookup[] lookups = sharedPartitionLookups;
        return lookups == null ? null : lookups[partition];
    }

}
