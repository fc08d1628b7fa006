/*
 * Keeps, for each (predicate, plane) partition, a sorted list of rows whose unsigned-ordered
 * (neighbor, context) pairs sit in immutable native pages grouped into reference-counted shards,
 * and answers row lookups with packed local references that the cursor classes turn back into
 * pages. Building takes two passes: a sizing Builder yields a BuildPlan, and a materializing
 * Builder replays the same rows and must match that plan. Fragments merge by concatenating shards,
 * and rewrite applies sorted updates by sharing, page-patching or rebuilding shard groups. Global
 * page IDs run through shards in partition order, and PartitionLookup and SharedPartitionLookup
 * add adaptive accelerators over the cold searches.
 */
package org.eclipse.rdf4j.sail.lmdb.csf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An immutable, paged CSF index over quad runs.
 */
@Experimental
@InternalUseOnly
public final class ImmutablePagedQuadCsfIndex implements AutoCloseable {
    /**
     * Remembers the ordinal range [firstOrdinal, endOrdinal) of the last directory page found by
     * localReferenceAtOrdinal, so a later ordinal on that page is packed with no search at all;
     * globalPage stays -1 until the first lookup fills it.
     */
    private static final class OrdinalCursor {
        long firstOrdinal;
        long endOrdinal;
        int globalPage = -1;
    }

    /**
     * Tag written into bits 40 to 47 of a packed handle; isHandle accepts only values whose bits
     * 48 and up are zero and whose next byte equals this tag.
     */
    public static final int HANDLE_SLOT = 0xfe;
    public static final int PLANE_COUNT = 4;
    /**
     * A local reference keeps the row index within its page in its low 10 bits, so only rows 0 to
     * 1023 of a page can be addressed.
     */
    private static final int LOCAL_ROW_BITS = 10;
    private static final int LOCAL_ROW_MASK = (1 << LOCAL_ROW_BITS) - 1;
    /**
     * Local references are 40-bit values: 30 bits holding the page ID plus one, then 10 bits of
     * local row.
     */
    private static final long MAX_LOCAL_REFERENCE = (1L << 40) - 1;
    /**
     * Largest page ID that packLocalReference accepts; adding one still fits in 30 bits, so every
     * packed reference stays nonzero and zero can mean a miss.
     */
    private static final int MAX_PAGE_ID = (1 << 30) - 2;
    /**
     * shardForPage and buildPageShardHints keep one shard hint per block of 2^10 = 1024 global
     * pages.
     */
    private static final int PAGE_HINT_SHIFT = 10;
    // Rough sizing terms; these are admission estimates only.
    private static final long PENDING_PAGE_ROUGH_BYTES = 16L * 8192L;
    /**
     * Once an open row's rough size reaches 8 * 32768 = 262,144 bytes, Builder.pair flushes it as
     * a partial piece and continues the row as an extent.
     */
    private static final long ROW_CHUNK_ROUGH_BYTES = 8L * 32_768L;
    /**
     * Per-predicate scratch term for modeledBuildScratchBytes, charged twice per predicate: 26 *
     * 8192 = 212,992 bytes each time.
     */
    private static final long MODELED_PARTITION_BUILD_SCRATCH_BYTES = 26L * 8_192L;
    /**
     * Fixed 4 MiB term of the build scratch model.
     */
    private static final long MODELED_FIXED_BUILD_SCRATCH_BYTES = 4L << 20;
    /**
     * Fixed 4 KiB term that modeledIndexBytes adds before the array terms.
     */
    private static final long MODELED_INDEX_FIXED_BYTES = 4L << 10;
    private static final Logger log = LoggerFactory.getLogger(ImmutablePagedQuadCsfIndex.class);

    /**
     * Handle for memory charged against a MemoryBudget; closing it returns the charge. close
     * declares no checked exception, so callers can close it in finally blocks without a catch.
     */
    @Experimental
    @FunctionalInterface
    public interface MemoryReservation extends AutoCloseable {
        @Override
        void close();
    }

    /**
     * Charges native and modeled heap bytes; requireReservation turns a null result into an
     * IllegalStateException, so returning null is how a budget refuses.
     */
    @Experimental
    @FunctionalInterface
    public interface MemoryBudget {
        MemoryReservation reserve(long nativeBytes, long modeledJavaBytes);
    }

    /**
     * Random-access list of row updates that rewrite reads by index. validateUpdates requires
     * entries strictly ascending by (partition, unsigned row), tombstones with no pairs and
     * replacements with at least one pair; copyPairsAt must copy exactly the requested count or
     * the emitting code throws.
     */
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

    /**
     * Outcome of rewrite: the new index plus the counts of shards shared by reference, old shards
     * replaced and new shards allocated, and the native bytes in the allocated and shared groups.
     */
    @Experimental
    public record RewriteResult(ImmutablePagedQuadCsfIndex index,
            int sharedShardCount,
            int replacedShardCount,
            int allocatedShardCount,
            long allocatedNativeBytes,
            long sharedNativeBytes) {
    }

    /**
     * Reservation that releases nothing; used where no budget tracks memory and as the sink's
     * placeholder after its reservation has moved to an index.
     */
    private static final MemoryReservation NO_RESERVATION = () -> {
    };
    /**
     * Budget that accepts every request without tracking it; sizing builders use it because they
     * allocate no shards.
     */
    private static final MemoryBudget UNACCOUNTED_BUDGET = (nativeBytes, modeledJavaBytes) -> NO_RESERVATION;

    private final int predicateCount;
	/**
	 * Index of each partition's first shard in shards; a partition's shards are contiguous and
	 * ordered by unsigned row.
	 */
	private final int[] partitionShardStarts;
    /**
     * Number of shards per partition; zero means the partition has no rows and every lookup in it
     * returns zero.
     */
    private final int[] partitionShardCounts;
	// rows per (predicate, plane) partition; partition index = predicate * 4 + plane
	private final long[] partitionRowCounts;
    /**
     * Total pairs per partition, counted as quads.
     */
    private final long[] partitionQuadCounts;
	/**
	 * All column shards.
	 */
	private final CsfShard[] shards;
    /**
     * Radix descriptor per partition, set only for partitions with two or more shards; it is built
     * from the partition's offset into partitionShardRadixBounds, its shard count and the first
     * rows of its first and last shard.
     */
    private final long[] partitionShardRadixDescriptors;
    /**
     * Bounds of all partitions' radix directories, sized by CsfRadixDirectory.totalBoundsLength
     * and filled back to back.
     */
    private final int[] partitionShardRadixBounds;
    /**
     * Ordinal of each shard's first row counted from zero within its own partition, not across the
     * index; localReferenceAtOrdinal and KeyDomain.keyAt binary search it.
     */
    private final long[] shardFirstRowOrdinals;
	/**
	 * First global page ID of each shard.
	 */
	private final int[] shardFirstPageIds;
    /**
     * One shard index per block of 1024 global pages; see shardForPage.
     */
    private final int[] pageShardHints;
    private final int pageCount;
    private final long nativeBytes;
    private final long usedPageBytes;
    private final long modeledJavaBytes;
    /**
     * Charge for the modeled index arrays; closed when the last reference is released.
     */
    private final MemoryReservation indexReservation;
    /**
     * Reference count that starts at one for the creator; retain adds owners and close frees
     * everything when it reaches zero.
     */
    private final AtomicLong references = new AtomicLong(1L);
    /**
     * Created lazily by sharedPartitionLookupByIndex, then closed and cleared when the index's
     * last reference goes.
     */
    private volatile SharedPartitionLookup[] sharedPartitionLookups;

    private ImmutablePagedQuadCsfIndex(int predicateCount,
            int[] partitionShardStarts,
            int[] partitionShardCounts,
            long[] partitionRowCounts,
            long[] partitionQuadCounts,
            CsfShard[] shards,
            MemoryReservation indexReservation) {
        // The constructor keeps the arrays it is given without copying, so callers pass clones or
        // arrays they no longer touch.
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
        // Only partitions with at least two shards get a radix directory; see
        // buildPartitionShardRadixDirectories.
        buildPartitionShardRadixDirectories();
        this.shardFirstRowOrdinals = new long[shards.length];
        this.shardFirstPageIds = new int[shards.length];
        long nativeTotal = 0L;
        long usedTotal = 0L;
        long pages = 0L;
        // Row ordinals restart at zero in every partition, while page IDs run on across all
        // partitions in shard order. Example: partition 0 with shards of 3 and 2 pages gives them
        // first page IDs 0 and 3, and partition 1's first shard starts at page 5.
        for (int partition = 0; partition < partitionShardStarts.length; partition++) {
            long rowOrdinal = 0L;
            int start = partitionShardStarts[partition];
            int end = start + partitionShardCounts[partition];
            for (int shard = start; shard < end; shard++) {
                shardFirstRowOrdinals[shard] = rowOrdinal;
                shardFirstPageIds[shard] = Math.toIntExact(pages);
                rowOrdinal = Math.addExact(rowOrdinal, shards[shard].rowCount());
                pages = Math.addExact(pages, shards[shard].pageCount());
                nativeTotal = Math.addExact(nativeTotal, shards[shard].nativeBytes());
                usedTotal = Math.addExact(usedTotal, shards[shard].usedPageBytes());
            }
            // The stated partition row count must equal the sum of its shards' head rows, because
            // ordinal lookups search shard first ordinals against that count.
            if (rowOrdinal != partitionRowCounts[partition]) {
                throw new IllegalStateException("partition shard rows " + rowOrdinal + " do not match "
                        + partitionRowCounts[partition]);
            }
        }
        // Every page ID must fit packLocalReference, so at most MAX_PAGE_ID + 1 pages are allowed;
        // the addExact calls above already rule out long overflow.
        if (pages > MAX_PAGE_ID + 1L) {
            throw new IllegalArgumentException("CSF page count exceeds packed-handle bound: " + pages);
        }
        this.pageCount = Math.toIntExact(pages);
        this.nativeBytes = nativeTotal;
        this.usedPageBytes = usedTotal;
        // The heap model uses the same formula as the plans, so a budget charged from a BuildPlan
        // matches the finished index.
        this.modeledJavaBytes = modeledIndexBytes(predicateCount, partitionShardCounts, shards.length,
                this.pageCount);
        // Hints need shardFirstPageIds complete, so they are built last.
        this.pageShardHints = buildPageShardHints(shardFirstPageIds, shards, pageCount);
    }

    /**
     * Sizing builder with no datatype lookup; it records page layouts and yields a BuildPlan
     * through finishPlan.
     */
    public static Builder sizingBuilder(int predicateCount) {
        return sizingBuilder(predicateCount, LiteralDatatypeLookup.NONE);
    }

    public static Builder sizingBuilder(int predicateCount,
            LiteralDatatypeLookup literalDatatypeLookup) {
        // A null plan selects SizingSink; the budget is never charged because no shards are
        // allocated.
        return new Builder(predicateCount, null, UNACCOUNTED_BUDGET, literalDatatypeLookup);
    }

    public static Builder materializingBuilder(BuildPlan plan) {
        return materializingBuilder(plan, UNACCOUNTED_BUDGET);
    }

    public static Builder materializingBuilder(BuildPlan plan, MemoryBudget budget) {
        return materializingBuilder(plan, budget, LiteralDatatypeLookup.NONE);
    }

    /**
     * Replays rows against a plan from a sizing pass. MaterializingSink reserves the modeled index
     * bytes at once, and each shard reserves its native bytes when its first page arrives.
     */
    public static Builder materializingBuilder(BuildPlan plan, MemoryBudget budget,
            LiteralDatatypeLookup literalDatatypeLookup) {
        Objects.requireNonNull(plan, "plan");
        return new Builder(plan.predicateCount, plan, Objects.requireNonNull(budget, "budget"),
                literalDatatypeLookup);
    }

	/**
	 * Hook handed to every page encoder; NONE returns 0 without writing to target.
	 */
	@Experimental
	@FunctionalInterface
	public interface LiteralDatatypeLookup {
		LiteralDatatypeLookup NONE = (ids, offset, length, target, targetOffset) -> 0;

		int lookup(long[] ids, int offset, int length, long[] target, int targetOffset) throws IOException;
	}

    /**
     * Concatenates per-fragment sizing plans partition by partition, keeping fragments in array
     * order, and checks that rows stay ascending across the seams. Example: fragment A ends a
     * partition at row 100 and fragment B's first shard starts at row 100; this is accepted only
     * when that shard starts with a continuation page, so row 100 spans both fragments.
     */
    public static BuildPlan mergeBuildPlans(BuildPlan[] fragments) {
        Objects.requireNonNull(fragments, "fragments");
        if (fragments.length == 0) {
            throw new IllegalArgumentException("at least one CSF build fragment is required");
        }
        int predicateCount = Objects.requireNonNull(fragments[0], "fragments[0]").predicateCount;
        // Fragment 0 fixes the predicate count; every fragment is compared against it below.
        int partitionCount = Math.multiplyExact(predicateCount, PLANE_COUNT);
        int[] starts = new int[partitionCount];
        int[] counts = new int[partitionCount];
        long[] rows = new long[partitionCount];
        long[] quads = new long[partitionCount];
        long shardCount = 0L;
        // First pass: per-partition totals and the overall shard count, each with overflow checks.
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
        // Second pass: for each partition, append every fragment's shards for it, so the output is
        // partition-major and the partition starts are cumulative.
        for (int partition = 0; partition < partitionCount; partition++) {
            starts[partition] = output;
            boolean haveFence = false;
            long previousLastRow = 0L;
            for (BuildPlan fragment : fragments) {
                int source = fragment.partitionShardStarts[partition];
                int end = source + fragment.partitionShardCounts[partition];
                for (; source < end; source++) {
                    CsfShard.Plan shard = fragment.shardPlans[source];
                    // Unsigned comparison of the previous shard's last row with this shard's first
                    // row; -1 stands for the case with no previous shard.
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
            // The shards appended for a partition must equal the total counted in the first pass.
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

    /**
     * Builds one index from materialized fragment indexes that match mergedPlan, sharing their
     * shards by reference instead of copying pages. Each shard is retained, so the fragments can
     * be closed afterwards, and the merged index releases its own references when it closes.
     */
    public static ImmutablePagedQuadCsfIndex mergeMaterializedFragments(BuildPlan mergedPlan,
            ImmutablePagedQuadCsfIndex[] fragments, MemoryBudget budget) {
        Objects.requireNonNull(mergedPlan, "mergedPlan");
        Objects.requireNonNull(fragments, "fragments");
        Objects.requireNonNull(budget, "budget");
        // Only modeled heap bytes are charged here because no native memory is allocated; the
        // shards keep their own reservations.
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
                        // Each fragment shard must match the merged plan's entry at the same
                        // position in size and row bounds, so the constructor's totals agree with
                        // the plan.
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
                        // The shard is retained before it is stored, so the failure path releases
                        // exactly the shards counted by retained.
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
            // Plan arrays are cloned because the constructor keeps the arrays it receives.
            return new ImmutablePagedQuadCsfIndex(mergedPlan.predicateCount,
                    mergedPlan.partitionShardStarts.clone(), mergedPlan.partitionShardCounts.clone(),
                    mergedPlan.partitionRowCounts.clone(), mergedPlan.partitionQuadCounts.clone(),
                    mergedShards, rootReservation);
        } catch (RuntimeException | Error failure) {
            for (int i = 0; i < retained; i++) {
                if (mergedShards[i] != null) {
                    mergedShards[i].release();
                }
            }
            rootReservation.close();
            throw failure;
        }
    }

    /**
     * Estimate of heap scratch for a build: 4 MiB plus 212,992 bytes for each of two entries per
     * predicate. Example: 10 predicates give 4,194,304 + 20 * 212,992 = 8,454,144 bytes. The range
     * check keeps predicateCount * PLANE_COUNT within int.
     */
    public static long modeledBuildScratchBytes(int predicateCount) {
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

    /**
     * partitionIndex rejects predicate ordinals outside [0, predicateCount) and planes outside [0,
     * 4) with IllegalArgumentException.
     */
    public long rowCount(long predicateOrdinal, int plane) {
        return partitionRowCounts[partitionIndex(predicateOrdinal, plane)];
    }

    public long quadCount(long predicateOrdinal, int plane) {
        return partitionQuadCounts[partitionIndex(predicateOrdinal, plane)];
    }

    /**
     * Sums one plane over all predicates; partitions interleave planes, so that plane's entries
     * are PLANE_COUNT apart.
     */
    public long totalQuadCount(int plane) {
        if (plane < 0 || plane >= PLANE_COUNT) {
            throw new IllegalArgumentException("plane out of range: " + plane);
        }
        long total = 0L;
        for (int predicate = 0; predicate < predicateCount; predicate++) {
            total = Math.addExact(total, partitionQuadCounts[predicate * PLANE_COUNT + plane]);
        }
        return total;
    }

    /**
     * Uses a fresh cursor per call, so nothing is cached between lookups.
     */
    public long findLocalReference(long predicateOrdinal, int plane, long rawRowId) {
        return findLocalReference(predicateOrdinal, plane, rawRowId, new LookupCursor());
    }

    /**
     * Returns a packed local reference, or zero when rawRowId is not a head row of the partition;
     * the cursor keeps the last page, so nearby lookups skip the shard and page searches.
     */
    public long findLocalReference(long predicateOrdinal, int plane, long rawRowId,
            LookupCursor cursor) {
        return findLocalReferenceByPartition(partitionIndex(predicateOrdinal, plane), rawRowId,
                Objects.requireNonNull(cursor, "cursor"));
    }

    /**
     * Same as above, but also returns zero when no page holding the row's pairs may contain
     * rawContext according to the pages' context summaries.
     */
    public long findLocalReference(long predicateOrdinal, int plane, long rawRowId,
            LookupCursor cursor, long rawContext) {
        return findLocalReferenceByPartition(partitionIndex(predicateOrdinal, plane), rawRowId,
                Objects.requireNonNull(cursor, "cursor"), rawContext);
    }

    private long findLocalReferenceByPartition(int partition, long rawRowId, LookupCursor cursor) {
        return findLocalReferenceByPartition(partition, rawRowId, cursor, -1L);
    }

    /**
     * A negative rawContext disables the context check. The cursor is reused only while it covers
     * rawRowId on a non-continuation page of this index and partition; otherwise the shard comes
     * from a floor search, the page from the shard's floor search, and the cursor is rebound if
     * the page differs.
     */
    private long findLocalReferenceByPartition(int partition, long rawRowId, LookupCursor cursor,
            long rawContext) {
        int count = partitionShardCounts[partition];
        if (count == 0) {
            return 0L;
        }
        if (!cursor.covers(this, partition, rawRowId)) {
            int start = partitionShardStarts[partition];
            // Single-shard partitions skip the radix directory and compare against that shard's
            // first row directly.
            int floor = count == 1
                    ? floorSingleShard(start, rawRowId)
                    : floorShard(partition, start, count, rawRowId);
            // A floor below start means rawRowId sorts before every shard's first row.
            if (floor < start) {
                return 0L;
            }
            CsfShard shard = shards[floor];
            // A negative local page is treated as a miss.
            int localPage = shard.floorPage(rawRowId);
            if (localPage < 0) {
                return 0L;
            }
            int globalPage = Math.addExact(shardFirstPageIds[floor], localPage);
            long address = shard.validatedPageAddress(localPage);
            // The context filter runs before the cursor is rebound, so a filtered miss leaves the
            // cursor on its previous page.
            if (rawContext >= 0L && !rowMayContainContext(globalPage, address, rawRowId, rawContext)) {
                return 0L;
            }
            // Rebinding rereads the page header, so it is skipped when the cursor already sits on
            // this page.
            if (cursor.owner != this || cursor.globalPage != globalPage) {
                cursor.pageChanged(this, partition, globalPage, address);
            }
        } else if (rawContext >= 0L && !rowMayContainContext(cursor.globalPage,
                pageAddress(cursor.globalPage), rawRowId, rawContext)) {
            return 0L;
        }
        // Binary search among the page's row IDs; a hit is packed only on a reusable page, because
        // continuation pages carry no head rows.
        int localRow = cursor.findRowCached(rawRowId);
        if (localRow >= 0 && cursor.reusablePage) {
            return packLocalReference(cursor.globalPage, localRow);
        }
        return 0;
    }

    /**
     * Maps a zero-based row ordinal within the partition to a packed local reference with two
     * binary searches: the last shard whose first ordinal is at most the ordinal, then the last
     * page in it whose first ordinal is at most the shard-local ordinal. Shards and pages with no
     * head rows share their successor's first ordinal, so both searches step back past them. A
     * supplied cursor caches the page's range.
     */
    private long localReferenceAtOrdinal(int partition, long ordinal, OrdinalCursor cursor) {
        long rows = partitionRowCounts[partition];
        if (ordinal < 0L || ordinal >= rows) {
            throw new IllegalArgumentException("row ordinal out of range: " + ordinal + " of " + rows);
        }
        // Fast path: the ordinal lies on the page cached by the cursor, so its local row is its
        // offset from the page's first ordinal.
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
        // A shard with zero rows holds only continuation pages of a row that an earlier shard
        // owns, so the search steps back to that shard.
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
        while (page >= 0 && shard.pageUniqueRows(page) == 0) {
            page--;
        }
        if (page < 0) {
            throw new IllegalStateException("row ordinal maps only to continuation pages");
        }
        // Example: a shard whose first partition ordinal is 2048, with page 3 starting at local
        // ordinal 600, maps ordinal 2700 to local row 2700 - 2648 = 52, valid if that page has
        // more than 52 head rows.
        long pageFirst = shardFirstRowOrdinals[shardIndex] + shard.pageFirstRowOrdinal(page);
        int uniqueRows = shard.pageUniqueRows(page);
        int localRow = Math.toIntExact(ordinal - pageFirst);
        if (localRow < 0 || localRow >= uniqueRows) {
            throw new IllegalStateException("row ordinal is outside its directory page");
        }
        int globalPage = Math.addExact(shardFirstPageIds[shardIndex], page);
        // Cache the page's ordinal range so the next ordinal on it skips both searches.
        if (cursor != null) {
            cursor.firstOrdinal = pageFirst;
            cursor.endOrdinal = pageFirst + uniqueRows;
            cursor.globalPage = globalPage;
        }
        return packLocalReference(globalPage, localRow);
    }

    /**
     * Package-private variant that uses an AcceleratedLookupCursor, which is itself the page
     * reader. The shard page is read into the cursor only when the shard or local page changes,
     * and the cursor decides how rows are searched. Returns zero on a miss or when the matched
     * page is a continuation page.
     */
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
        // A covering cursor supplies both the shard and the local page, skipping the floor
        // searches.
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
            if (cursor.owner != this || cursor.shard != floor || cursor.localPage != localPage) {
                // The page is loaded into the cursor before pageChanged, which reads the first
                // row, last row and continuation flag from the loaded page.
                shard.page(localPage, cursor);
                cursor.pageChanged(this, partition, floor, localPage);
            }
        }
        CompactCsfPageReader page = cursor;
        int localRow = cursor.findRowCached(rawRowId);
        if (localRow >= 0 && !page.continuation()) {
            int globalPage = Math.addExact(shardFirstPageIds[floor], localPage);
            return packLocalReference(globalPage, localRow);
        }
        return 0L;
    }

    /**
     * Prefixes a local reference with HANDLE_SLOT in bits 40 to 47. Example: reference 4101
     * becomes (0xfe << 40) | 4101. Zero and anything wider than 40 bits are rejected, so a handle
     * never carries the miss value.
     */
    public long packHandle(long localReference) {
        if (localReference <= 0 || localReference > MAX_LOCAL_REFERENCE) {
            throw new IllegalArgumentException("invalid CSF local reference: " + localReference);
        }
        return ((long) HANDLE_SLOT << 40) | localReference;
    }

    /**
     * True only for positive values whose top 16 bits are zero and whose bits 40 to 47 equal
     * HANDLE_SLOT.
     */
    public static boolean isHandle(long handle) {
        return handle > 0 && (handle >>> 48) == 0 && (int) (handle >>> 40) == HANDLE_SLOT;
    }

    /**
     * Strips the tag, leaving the low 40 bits as the local reference.
     */
    public static long localReference(long handle) {
        if (!isHandle(handle)) {
            throw new IllegalArgumentException("not a CSF run handle: " + handle);
        }
        return handle & MAX_LOCAL_REFERENCE;
    }

    /**
     * Binds the row cursor to the row named by the reference, building its chain of extent pages.
     */
    public void resolve(long localReference, RowCursor target) {
        Objects.requireNonNull(target, "target").resolve(this, localReference);
    }

    /**
     * A negative rawContext means no context filter; otherwise the cursor keeps only the pages
     * whose context summary may hold the context.
     */
    public void resolve(long localReference, RowCursor target, long rawContext) {
        if (rawContext < 0) {
            resolve(localReference, target);
        } else {
            Objects.requireNonNull(target, "target").resolve(this, localReference, rawContext);
        }
    }

    /**
     * Binds the full extent chain but marks it as a context slice, so nextContextCandidate can
     * skip extents whose pages cannot hold the context.
     */
    public void resolveContextSlice(long localReference, RowCursor target, long rawContext) {
        Objects.requireNonNull(target, "target").resolveContextSlice(this, localReference, rawContext);
    }

    /**
     * Lightweight view; creating one allocates no per-row state.
     */
    public KeyDomain keyDomain(long predicateOrdinal, int plane) {
        return new KeyDomain(this, partitionIndex(predicateOrdinal, plane));
    }

    /**
     * Each call returns a new PartitionLookup with its own caches and accelerators; nothing is
     * shared between calls.
     */
    public PartitionLookup partitionLookup(long predicateOrdinal, int plane) {
        return new PartitionLookup(this, partitionIndex(predicateOrdinal, plane));
    }

    /**
     * Returns the single shared lookup of the partition, creating it on first use; later calls get
     * the same object.
     */
    public SharedPartitionLookup sharedPartitionLookup(long predicateOrdinal, int plane) {
        return sharedPartitionLookupByIndex(partitionIndex(predicateOrdinal, plane));
    }

    /**
     * Never creates anything; returns null when the lookup array or this partition's entry does
     * not exist yet.
     */
    public SharedPartitionLookup sharedPartitionLookupIfPresent(long predicateOrdinal, int plane) {
        int partition = partitionIndex(predicateOrdinal, plane);
        SharedPartitionLookup[] lookups = sharedPartitionLookups;
        return lookups == null ? null : lookups[partition];
    }

	/**
	 * A run of old shards whose row ranges overlap or chain because a row continues from one shard
	 * into the next, together with the slice [updateFrom, updateTo) of updates routed to it. An
	 * oldShardFrom of -1 marks a group with no old shards, used for partitions that are new or
	 * empty. Affected groups get a page-level plan when they hold exactly one old shard and a full
	 * rebuild plan otherwise.
	 */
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
			// A group with no old shards contributes nothing to the old shard counts.
			return oldShardFrom < 0 ? 0 : oldShardTo - oldShardFrom;
		}

		int replacementShardCount() {
			// pagePlan takes precedence and fullPlan is used otherwise, so this is only called on
			// affected groups after planReplacement.
			return pagePlan != null ? pagePlan.shardCount() : fullPlan.shardCount();
		}

		long replacementPageCount() {
			return pagePlan != null ? pagePlan.pageCount() : fullPlan.pageCount();
		}
	}

	// Lazily creates the lookup array and the per-partition lookup with double-checked locking.
	private SharedPartitionLookup sharedPartitionLookupByIndex(int partition) {
		// The array is published through the volatile field before any entry is filled; the index
		// lock guards only array creation, and entries are created under a lock on the array.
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

	/**
	 * Builds a new index from this one and sorted row updates, leaving this index unchanged. A
	 * planning pass sizes every replacement, so the result's modeled bytes are reserved up front;
	 * a materializing pass then builds replacements and retains untouched shards.
	 * newPredicateCount may grow but not shrink, and partitions beyond the old count hold only
	 * updated rows.
	 */
	public RewriteResult rewrite(int newPredicateCount, RowUpdateSource updates,
			MemoryBudget budget) {
		Objects.requireNonNull(updates, "updates");
		Objects.requireNonNull(budget, "budget");
		// The upper bound is Integer.MAX_VALUE / 4 rounded down, which keeps the new partition
		// count inside int.
		if (newPredicateCount < predicateCount || newPredicateCount > 536870911) {
			throw new IllegalArgumentException(
					"new predicate count out of range: " + newPredicateCount);
		}
		int newPartitionCount = Math.multiplyExact(newPredicateCount, 4);
		validateUpdates(updates, newPartitionCount);

		// updateStarts and updateEnds give each partition its contiguous slice of the sorted
		// updates, with -1 marking a partition with no updates. Example: update partitions [0, 0,
		// 3] give partition 0 the slice [0, 2) and partition 3 the slice [2, 3).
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
		// Planning pass: affected groups are sized by planReplacement, while unaffected ones count
		// their old shards and pages unchanged.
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
		// The root reservation covers the modeled arrays of the final index; each replacement
		// shard reserves its own native bytes while it is materialized.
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
		try {
			// Materializing pass, in the same partition and group order as planning, so output
			// positions match newCounts.
			for (int partition = 0; partition < newPartitionCount; partition++) {
				newStarts[partition] = output;
				for (RewriteGroup group : groupsByPartition[partition]) {
					if (group.affected()) {
						// Replacement shards come back already owned and are not retained again;
						// only their exclusiveNativeBytes are summed as allocated, since
						// page-level plans can reuse old pages through PageSpec.shared.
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
							// An untouched shard is shared: one more reference is taken, so both
							// the old and the new index own it.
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
				// Materialization must reproduce the planned shard count; otherwise the reserved
				// model and the partition starts would not match the shards.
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
			// From here on the new index owns the shards and the root reservation, so the finally
			// block must leave them alone.
			transferred = true;
			return new RewriteResult(rewritten, sharedShardCount, replacedShardCount,
					allocatedShardCount, allocatedNativeBytes, sharedNativeBytes);
		} finally {
			// On failure, release every shard placed so far, whether freshly built or retained,
			// and return the root reservation.
			if (!transferred) {
				for (int i = 0; i < output; i++) {
					newShards[i].release();
				}
				rootReservation.close();
			}
		}
	}

	/**
	 * Checks that update partitions lie in range, that entries ascend strictly by partition and
	 * then by unsigned row, and that a tombstone has zero pairs while a replacement has at least
	 * one. Example: rows 5 then 5 in the same partition are rejected, and so is partition 2 after
	 * partition 3.
	 */
	private void validateUpdates(RowUpdateSource updates, int partitionCount) {
		int previousPartition = -1;
		// previousRow is compared only when the partition repeats, so its initial zero is never
		// checked against the first entry.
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

	/**
	 * Splits a partition's old shards into groups that can be replaced independently, then routes
	 * the partition's updates to groups by row. A shard joins the current group while its first
	 * row is at most the largest last row so far, which keeps a row split across shards inside one
	 * group.
	 */
	private List<RewriteGroup> rewriteGroups(int partition, int updateStart, int updateEnd,
			RowUpdateSource updates) {
		List<RewriteGroup> groups = new ArrayList<>();
		int oldPartitionCount = predicateCount * 4;
		// Partitions that are new in this rewrite or have no old shards get one shard-less group,
		// and only when they have updates.
		if (partition >= oldPartitionCount || partitionShardCounts[partition] == 0) {
			if (updateStart >= 0) {
				groups.add(new RewriteGroup(partition, -1, -1, updateStart, updateEnd));
			}
			return groups;
		}
		int start = partitionShardStarts[partition];
		int end = start + partitionShardCounts[partition];
		for (int shard = start; shard < end;) {
			int from = shard;
			long lastRow = shards[shard].lastRow();
			shard++;
			// Unsigned comparison; equality means the next shard continues the same row.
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
		// Each group takes the updates whose rows sort before the next group's first row, and the
		// last group takes the rest. Example: group first rows 10, 50 and 90 with update rows 5,
		// 20, 60 and 100 give group 0 rows 5 and 20, group 1 row 60 and group 2 row 100.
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

	/**
	 * A group with exactly one old shard gets a page-level plan that keeps untouched pages. Groups
	 * with several old shards, or none, are re-encoded in full through a one-predicate sizing
	 * builder, whose plan materializeReplacement later replays with the same rows.
	 */
	private void planReplacement(RewriteGroup group, RowUpdateSource updates) {
		if (group.oldShardCount() == 1) {
			group.pagePlan = pageRewritePlan(group, updates);
			return;
		}
		// The temporary builder writes every row at predicate 0, plane 0, so its single partition
		// holds the group's rows whatever the target partition is.
		try (Builder builder = sizingBuilder(1)) {
			streamMergedRows(group, updates, builder);
			group.fullPlan = builder.finishPlan();
		}
	}

	/**
	 * Produces owned shards for an affected group. The full path builds a temporary index from the
	 * sizing plan, retains its shards and then closes that index, so each shard ends up holding
	 * only the reference taken here.
	 */
	private CsfShard[] materializeReplacement(RewriteGroup group, RowUpdateSource updates,
			MemoryBudget budget) {
		if (group.pagePlan != null) {
			return group.pagePlan.materialize(budget);
		}
		// Only reservations with native bytes reach the caller's budget; the rest get a no-op.
		MemoryBudget shardOnlyBudget = (nativeBytes, modeledJavaBytes) -> nativeBytes == 0
				? NO_RESERVATION
				: budget.reserve(nativeBytes, modeledJavaBytes);
		// The temporary index's root request asks for zero native bytes and so gets NO_RESERVATION
		// from shardOnlyBudget, which keeps its model charge off the caller's budget.
		ImmutablePagedQuadCsfIndex temporary = null;
		CsfShard[] retained = null;
		int retainedCount = 0;
		try (Builder builder = materializingBuilder(group.fullPlan, shardOnlyBudget)) {
			streamMergedRows(group, updates, builder);
			temporary = builder.finishIndex();
			// Cloned so the returned array is separate from the temporary index's internal array,
			// which close walks to release shards.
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

	/**
	 * Plans a rewrite of one old shard as a list of page specs: pages no update touches are shared
	 * from the source shard, and each window of pages an update touches is re-encoded from the
	 * merge of its old rows with its updates. Windows that overlap or touch are merged; for
	 * example [2, 3) and [3, 4) become [2, 4) carrying both updates.
	 */
	private PageRewritePlan pageRewritePlan(RewriteGroup group, RowUpdateSource updates) {
		CsfShard source = shards[group.oldShardFrom];
		List<PageWindow> windows = new ArrayList<>();
		PageWindow current = null;
		for (int update = group.updateFrom; update < group.updateTo; update++) {
			PageWindow candidate = pageWindow(source, updates.rowAt(update), update);
			// Only the most recent window is compared, which relies on the updates being sorted by
			// row.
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

		// Capacity guess: the source page count plus two replacement pages per window.
		List<CsfShard.PageSpec> output =
				new ArrayList<>(source.pageCount() + windows.size() * 2);
		// Between windows the old pages are copied by reference, then oldPage jumps past the pages
		// each window replaces.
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

	/**
	 * Chooses the old pages [fromPage, toPage) that an update of row must rewrite. A zero-width
	 * window inserts replacement pages at a position without replacing old pages; it is chosen
	 * when the neighboring head page starts a multi-page extent, which is then left as it is.
	 */
	private PageWindow pageWindow(CsfShard shard, long row, int update) {
		int pageCount = shard.pageCount();
		int floor = shard.floorPage(row);
		// The row sorts before the shard's first page.
		if (floor < 0) {
			// An insertion before the first row of the shard has no old page to expand backward.
			if (pageCount > 0 && !hasContinuationAfter(shard, 0)) {
				return new PageWindow(0, 1, update, update + 1);
			}
			return new PageWindow(0, 0, update, update + 1);
		}
		boolean continuation = shard.pageIsContinuation(floor);
		int localRow = shard.findRow(floor, row);
		// The row exists on a head page: rewrite that page, and when the row is the page's first
		// row, also the following pages that continue that same row.
		if (localRow >= 0 && !continuation) {
			int to = floor + 1;
			if (localRow == 0) {
				while (to < pageCount && shard.pageIsContinuation(to, row)) {
					to++;
				}
			}
			return new PageWindow(floor, to, update, update + 1);
		}
		// The row is missing and either floor is a continuation page or the row sorts after
		// floor's last row, so the insertion point is the next head page after any continuation
		// pages.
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
			// No head page follows: floor is rewritten only when it is a head page with no extent
			// after it; otherwise the update is appended at the end.
			if (!continuation && !hasContinuationAfter(shard, floor)) {
				return new PageWindow(floor, floor + 1, update, update + 1);
			}
			return new PageWindow(after, after, update, update + 1);
		}
		// The row falls among a head page's rows but is absent, so that page is rewritten to
		// insert it.
		return new PageWindow(floor, floor + 1, update, update + 1);
	}

	/**
	 * True when page is a head page and the next page continues the head page's first row, i.e.
	 * the page starts an extent chain.
	 */
	private static boolean hasContinuationAfter(CsfShard shard, int page) {
		return page >= 0 && page + 1 < shard.pageCount() && !shard.pageIsContinuation(page)
				&& shard.pageIsContinuation(page + 1, shard.pageFirstRow(page));
	}

	/**
	 * Re-encodes one window by merging the window's old head rows with its updates in unsigned row
	 * order into a one-partition builder whose CollectingSink keeps the heap page images. An
	 * update equal to a base row replaces it, a tombstone drops it, and a lower update is inserted
	 * before it.
	 */
	private List<CompactCsfPageEncoder.PageImage> collectReplacementPages(CsfShard source,
			PageWindow window, RowUpdateSource updates) {
		CollectingSink sink = new CollectingSink();
		try (Builder target = new Builder(1, sink)) {
			PageRows baseRows = new PageRows(source, window.fromPage, window.toPage);
			int update = window.updateFrom;
			// Pairs are moved through these 4096-entry buffers in chunks.
			long[] neighbors = new long[4096];
			long[] contexts = new long[4096];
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
					// takeUpdate covers both insertion (the update sorts lower) and replacement
					// (equal rows); replaceBase skips the old row only when the rows are equal.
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
			// Flushes pending rows and finishes the sink, so every image is in sink.images before
			// it is returned.
			target.finishPartitions();
		}
		return sink.images;
	}

	/**
	 * Copies one old row, with its continuation pages inside the window, into the target builder.
	 * The first loop totals the row's quads, following continuation pages only when the row is at
	 * local row 0; the second copies that many pairs page by page in chunks of up to 4096.
	 */
	private static void emitBasePageRow(Builder target, PageRows baseRows, long[] neighbors,
			long[] contexts) {
		long logicalRow = baseRows.row();
		target.beginRow(0L, 0, logicalRow);
		CompactCsfPageReader reader = baseRows.reader;
		int localRow = baseRows.localRow;
		long total = 0;
		int page = baseRows.page;
		int row = localRow;
		do {
			// Reloading moves the reader shared with PageRows; PageRows.advance reloads its page
			// before reading again, so its position stays valid.
			baseRows.source.page(page, reader);
			total = Math.addExact(total, reader.rowQuadCount(row));
			page++;
			row = 0;
		} while (localRow == 0 && page < baseRows.toPage
				&& baseRows.source.pageIsContinuation(page, logicalRow));

		// The second pass starts again at the row's first page and its local index.
		long copiedTotal = 0;
		page = baseRows.page;
		row = localRow;
		while (copiedTotal < total) {
			baseRows.source.page(page, reader);
			int pageEdges = reader.rowQuadCount(row);
			for (int from = 0; from < pageEdges;) {
				int requested = Math.min(neighbors.length, pageEdges - from);
				int copied = reader.copyRow(row, from, requested, neighbors, 0, contexts, 0);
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

	/**
	 * Cuts a page-spec list into shard boundaries of about CsfShard.targetPages pages, extending
	 * cuts past continuation pages and never exceeding 4096 pages per shard. Cuts happen only
	 * while more than splitThreshold pages remain, so the last shard may hold up to that many.
	 * Example: with targetPages 256 the threshold is 512, and 1000 plain pages give boundaries [0,
	 * 256, 512, 1000].
	 */
	private static int[] shardSlices(CsfShard.PageSpec[] pages) {
		if (pages.length == 0) {
			// An empty list yields the single boundary 0, i.e. zero shards.
			return new int[] {0};
		}
		List<Integer> boundaries = new ArrayList<>();
		boundaries.add(0);
		int start = 0;
		int targetPages = CsfShard.targetPages();
		int splitThreshold = Math.min(4096,
				Math.max(targetPages + 1, targetPages * 2));
		while (pages.length - start > splitThreshold) {
			int end = Math.min(pages.length, start + targetPages);
			// Extend the cut past continuation pages so an extent chain stays in one shard, up to
			// the 4096-page cap.
			while (end < pages.length && continuation(pages[end])
					&& end - start < 4096) {
				end++;
			}
			// Past the cap, cut at 4096 pages and back off to the nearest page that is not a
			// continuation.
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

	/**
	 * Continuation flag taken from the new image, or from the source page for a shared spec.
	 */
	private static boolean continuation(CsfShard.PageSpec page) {
		return page.image != null
				? page.image.continuation()
				: page.source.pageIsContinuation(page.sourcePage);
	}

	/**
	 * Old pages [fromPage, toPage) that the encoded pages in replacements stand in for, fed by
	 * updates [updateFrom, updateTo); toPage and updateTo grow as later updates merge in.
	 */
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

	/**
	 * Iterates the head rows of pages [fromPage, toPage) of one shard in order, skipping
	 * continuation pages; page and localRow name the current row for emitBasePageRow.
	 */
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
			// Positions on the first head row, if there is one.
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

		void advance() {
			// localRow advances only when a row was current, so the constructor's first call
			// examines local row 0.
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

	/**
	 * Page specs of the rewritten shard plus slice boundaries from shardSlices; slice i spans
	 * pages [slices[i], slices[i + 1]).
	 */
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

		/**
		 * Composes each slice into a shard; on failure it releases the shards built so far and
		 * rethrows.
		 */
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

	/**
	 * Same merge rule as collectReplacementPages, but over every head row of the group's old
	 * shards read through BaseGroupRows, feeding partition 0 of a one-predicate builder.
	 */
	private void streamMergedRows(RewriteGroup group,
			RowUpdateSource updates,
			Builder target) {
		BaseGroupRows baseRows = new BaseGroupRows(group.oldShardFrom, group.oldShardTo);
		int update = group.updateFrom;
		long[] neighbors = new long[4096];
		long[] contexts = new long[4096];
		while (baseRows.hasRow() || update < group.updateTo) {
			boolean replaceBase = false;
			boolean takeUpdate;
			if (!baseRows.hasRow()) {
				takeUpdate = true;
			} else if (update >= group.updateTo) {
				takeUpdate = false;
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
				emitBaseRow(target, baseRows, neighbors, contexts);
				baseRows.advance();
			}
		}
	}

	/**
	 * Writes one update as a row at predicate 0, plane 0, copying its pairs in chunks of up to
	 * 4096; the source must return exactly the requested count each time. Pairs must already
	 * ascend strictly by (neighbor, context), or Builder.pair throws.
	 */
	private static void emitUpdateRow(Builder target,
			RowUpdateSource updates,
			int update,
			long[] neighbors,
			long[] contexts) {
		target.beginRow(0L, 0, updates.rowAt(update));
		long total = updates.pairCountAt(update);
		for (long at = 0; at < total;) {
			// Example: 10,000 pairs are copied as 4096, 4096 and 1808.
			int requested = (int) Math.min(neighbors.length, total - at);
			int copied = updates.copyPairsAt(update, at, requested, neighbors, 0, contexts, 0);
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

	/**
	 * Copies an old row through a RowCursor, which follows the row's extent chain across pages and
	 * shards of this index.
	 */
	private void emitBaseRow(Builder target,
			BaseGroupRows baseRows,
			long[] neighbors,
			long[] contexts) {
		// A fresh cursor per row; resolve loads the row's pages into it.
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

	/**
	 * Iterates the head rows of shards [shardStart, shardEnd) of this index, skipping continuation
	 * pages, and keeps each row's packed local reference for emitBaseRow. Negative bounds, used by
	 * shard-less groups, give an empty iteration.
	 */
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
			shardIndex = shardStart < 0 ? 0 : shardStart;
			this.shardEnd = shardEnd < 0 ? 0 : shardEnd;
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
					if (reader.continuation()) {
						localPage++;
						localRow = 0;
						continue;
					}
					if (localRow < reader.rowCount()) {
						row = reader.rowAt(localRow);
						// The global page ID is the shard's first page ID plus the local page.
						localReference = packLocalReference(shardFirstPageIds[shardIndex] + localPage, localRow);
						// Unlike PageRows, localRow advances right after capture, so the next
						// advance starts at the following row.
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

	/**
	 * Adds a reference unless the count has already reached zero; the compare-and-set loop keeps
	 * retain from reviving an index when it races with the last close.
	 */
	public void retain() {
		long current;
		do {
			current = references.get();
			if (current <= 0) {
				throw new IllegalStateException("CSF index is already closed");
			}
		} while (!references.compareAndSet(current, current + 1));
	}

	/**
	 * Drops one reference; the call that reaches zero closes the shared lookups, releases one
	 * reference on every shard and returns the index reservation. Extra closes drive the count
	 * negative and throw.
	 */
	@Override
	public void close() {
		long remaining = references.decrementAndGet();
		if (remaining < 0) {
			throw new IllegalStateException("CSF index released more times than retained");
		}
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

	/**
	 * Root directory bytes plus each shard's own routing layout.
	 */
	long routingDirectoryBytesForTest() {
		long bytes = rootRoutingDirectoryBytesForTest(predicateCount, partitionShardCounts);
		for (CsfShard shard : shards) {
			bytes = Math.addExact(bytes, shard.routingLayoutBytesForTest());
		}
		return bytes;
	}

	/**
	 * Models the radix descriptor array and the bounds array with arrayBytes.
	 */
	static long rootRoutingDirectoryBytesForTest(int predicateCount, int[] partitionShardCounts) {
		long partitions = Math.multiplyExact((long) predicateCount, 4L);
		if (partitionShardCounts.length != partitions) {
			throw new IllegalArgumentException("partition shard count length does not match predicate count");
		}
		return Math.addExact(arrayBytes(partitions, Long.BYTES),
				arrayBytes(CsfRadixDirectory.totalBoundsLength(partitionShardCounts), Integer.BYTES));
	}

	/**
	 * Partitions interleave planes: predicate p, plane k maps to p * 4 + k, so predicate 2, plane
	 * 3 is partition 11.
	 */
	private int partitionIndex(long predicateOrdinal, int plane) {
		if (predicateOrdinal < 0 || predicateOrdinal >= predicateCount) {
			throw new IllegalArgumentException("predicate ordinal out of range: " + predicateOrdinal);
		}
		if (plane < 0 || plane >= 4) {
			throw new IllegalArgumentException("plane out of range: " + plane);
		}
		return Math.toIntExact(predicateOrdinal * 4L + plane);
	}

	/**
	 * Returns start - 1, the miss marker, when row sorts below the only shard's first row.
	 */
	private int floorSingleShard(int start, long row) {
		return Long.compareUnsigned(row, shards[start].firstRow()) < 0 ? start - 1 : start;
	}

	private int floorShard(int partition, int start, int count, long row) {
		// Callers treat a result below start as a miss.
		int floor = CsfRadixDirectory.floorShards(shards, start, count, row, partitionShardRadixBounds,
				partitionShardRadixDescriptors[partition]);
		// step back over shards that only continue a row started in an earlier shard
		while (floor > start && shards[floor].firstRow() == row && shards[floor].pageIsContinuation(0, row)) {
			floor--;
		}
		return floor;
	}

	/**
	 * Fills descriptors and bounds for every partition with at least two shards, placing their
	 * bounds back to back; partitions with one or no shards need none because lookups compare
	 * directly. The final offset must equal the precomputed total length.
	 */
	private void buildPartitionShardRadixDirectories() {
		int boundsOffset = 0;
		for (int partition = 0; partition < partitionShardCounts.length; partition++) {
			int count = partitionShardCounts[partition];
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
		if (boundsOffset != partitionShardRadixBounds.length) {
			throw new IllegalStateException("partition shard radix sizing mismatch");
		}
	}

	/**
	 * Loads a global page into the reader by translating it to a shard and local page.
	 */
	private void page(int globalPageId,
			CompactCsfPageReader target) {
		int shard = shardForPage(globalPageId);
		shards[shard].page(globalPageId - shardFirstPageIds[shard], target);
	}

	private long pageAddress(int globalPageId) {
		int shard = shardForPage(globalPageId);
		return shards[shard].validatedPageAddress(globalPageId - shardFirstPageIds[shard]);
	}

	/**
	 * Checks whether any page holding row's pairs may contain rawContext: first the given page's
	 * summary, then, when row is that page's last row (offset 48, as LookupCursor.pageChanged
	 * reads it), each following page that continues row. False is definite; true means the context
	 * may be present.
	 */
	private boolean rowMayContainContext(int pageId,
			long address,
			long row,
			long rawContext) {
		if (CompactCsfPageReader.mayContainContext(address, rawContext)) {
			return true;
		}
		// Only a page's last row can spill into following pages, so any other row stops here.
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

	/**
	 * Finds the shard holding a global page. The block's hint is the answer when the next shard
	 * starts after pageId; otherwise a binary search runs over shard first page IDs between the
	 * hint and the next block's hint. Example: shard first pages [0, 700, 1500, 2000] and 2100
	 * pages: page 1600 is in block 1 with hint 1, shard 2 starts at 1500, and the search over
	 * shards [2, 4) misses with insertion point 3, giving shard 2.
	 */
	private int shardForPage(int pageId) {
		if (pageId < 0 || pageId >= pageCount) {
			throw new IllegalArgumentException("page ID out of range: " + pageId);
		}
		// one hint per block of 1024 pages names the shard holding the block's first page
		int block = pageId >>> PAGE_HINT_SHIFT;
		int hint = pageShardHints[block];
		if (hint + 1 == shards.length || pageId < shardFirstPageIds[hint + 1]) {
			return hint;
		}
		int end = block + 1 < pageShardHints.length ? pageShardHints[block + 1] + 1 : shards.length;
		int found = Arrays.binarySearch(shardFirstPageIds, hint + 1, end, pageId);
		// binarySearch returns -(insertion point) - 1 on a miss, so -found - 2 is the index just
		// before the insertion point.
		return found >= 0 ? found : -found - 2;
	}

	/**
	 * For each 1024-page block, records the last shard whose first page ID is at most the block's
	 * first page, walking the shards forward once. Example: shard first pages [0, 700, 1500, 2000]
	 * with 2100 pages give hints [0, 1, 3].
	 */
	private static int[] buildPageShardHints(int[] starts,
			CsfShard[] shards,
			int pages) {
		if (pages == 0) {
			return new int[0];
		}
		int blocks = ((pages - 1) >>> PAGE_HINT_SHIFT) + 1;
		int[] hints = new int[blocks];
		int shard = 0;
		for (int block = 0; block < blocks; block++) {
			int firstPage = block << PAGE_HINT_SHIFT;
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
		if (pageId < 0 || pageId > MAX_PAGE_ID) {
			throw new IllegalArgumentException("page ID cannot be packed in a u40 CSF handle: " + pageId);
		}
		if (localRow < 0 || localRow > LOCAL_ROW_MASK) {
			throw new IllegalArgumentException("local row cannot be packed in a CSF handle: " + localRow);
		}
		// Example: page 3, row 5 packs to (4 << 10) | 5 = 4101. Adding one to the page keeps every
		// valid reference nonzero, so zero can mean not found.
		return (((long) pageId) + 1L) << LOCAL_ROW_BITS | localRow;
	}

	/**
	 * Rejects a zero page field, which no packed reference has, and page fields above MAX_PAGE_ID
	 * + 1.
	 */
	private static int unpackPageId(long localReference) {
		long encodedPage = localReference >>> LOCAL_ROW_BITS;
		if (encodedPage == 0L || encodedPage - 1L > MAX_PAGE_ID) {
			throw new IllegalArgumentException("invalid CSF local reference: " + localReference);
		}
		return (int) (encodedPage - 1L);
	}

	/**
	 * Low 10 bits; no check against the page's row count here, since RowCursor checks it after
	 * loading the page.
	 */
	private static int unpackLocalRow(long localReference) {
		return (int) (localReference & LOCAL_ROW_MASK);
	}

	/**
	 * Heap model of one index's arrays, so budgets can be charged before building: a fixed 4 KiB,
	 * two int and three long arrays per partition, the radix bounds, three 8-byte entries per
	 * shard, and one int hint per 1024 pages.
	 */
	private static long modeledIndexBytes(int predicates,
			int[] partitionShardCounts,
			int shards,
			int pages) {
		long partitions = Math.multiplyExact((long) predicates, 4);
		if (partitionShardCounts.length != partitions) {
			throw new IllegalArgumentException("partition shard count length does not match predicate count");
		}
		long bytes = MODELED_INDEX_FIXED_BYTES;
		bytes = Math.addExact(bytes, arrayBytes(partitions, Integer.BYTES) * 2L);
		bytes = Math.addExact(bytes, arrayBytes(partitions, Long.BYTES) * 2L);
		bytes = Math.addExact(bytes, arrayBytes(partitions, Long.BYTES));
		bytes = Math.addExact(bytes,
				arrayBytes(CsfRadixDirectory.totalBoundsLength(partitionShardCounts), Integer.BYTES));
		bytes = Math.addExact(bytes, arrayBytes(shards, Long.BYTES) * 3L);
		// Shift binds looser than addition, so this is (pages + 1023) >>> 10, the hint block count
		// rounded up.
		bytes = Math.addExact(bytes,
				arrayBytes(pages + 1024L - 1L >>> PAGE_HINT_SHIFT, Integer.BYTES));
		return bytes;
	}

	/**
	 * Array model of a 16-byte header plus the elements, rounded up to a multiple of 8; & binds
	 * looser than +, so the rounding applies to the whole sum. Example: 5 ints give 16 + 20 = 36,
	 * rounded to 40.
	 */
	private static long arrayBytes(long length, long elementBytes) {
		return Math.addExact(16L, Math.multiplyExact(length, elementBytes)) + 7L & ~7L;
	}

	/**
	 * Result of a sizing pass: each partition's shard layout and totals plus one CsfShard.Plan per
	 * shard, with page, native and used totals. Materializing builders and
	 * mergeMaterializedFragments check real output against it, and budgets are charged from it
	 * before any page is written.
	 */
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
			// 1073741823 is MAX_PAGE_ID + 1, the same page bound the index constructor enforces.
			if (pages > 1073741823L) {
				throw new IllegalArgumentException("CSF page count exceeds packed-handle bound: " + pages);
			}
			totalPageCount = pages;
			nativeBytes = nativeTotal;
			usedPageBytes = usedTotal;
			// Adds 192 modeled bytes per shard on top of the index arrays; MaterializingSink
			// reserves the same 192 bytes for each shard it opens.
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

		/**
		 * Native bytes left after subtracting every shard's page capacity.
		 */
		public long directoryBytes() {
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

	/**
	 * Receives finished pages from a PartitionAccumulator in emission order per partition;
	 * SizingSink records layouts, MaterializingSink writes native pages and CollectingSink keeps
	 * heap images.
	 */
	private interface PageSink {
		void emit(int partition, CompactCsfPageEncoder.PageImage image, long firstRowOrdinal, int uniqueRows);

		// Encodes the measured page on the heap and emits the resulting image.
		default void emitMeasured(int partition, CompactCsfPageEncoder encoder, CsfPageData.View data,
				CompactCsfPageEncoder.Layout layout, long firstRowOrdinal, int uniqueRows) {
			// Bit 0 of the layout flags marks a continuation page, the same bit the page header
			// flags use.
			boolean continuation = (layout.flags & 1) != 0;
			CompactCsfPageEncoder.PageImage image = encoder.tryEncode(data.materialize(), continuation, layout.pageId);
			if (image == null) {
				throw new IllegalStateException("measured CSF page did not produce a heap oracle image");
			}
			emit(partition, image, firstRowOrdinal, uniqueRows);
		}

		void finish();
	}

	/**
	 * Shared partition lookup state for a stable immutable partition object.
	 */
	@Experimental
	public static final class SharedPartitionLookup implements AutoCloseable {

		/**
		 * Snapshot of all neighbors of the partition laid out row by row, stored with the
		 * accelerator that was current when it was decoded so key-to-ordinal mapping matches the
		 * arrays; claim is the memory charged for the arrays.
		 */
		private record DecodedNeighbors(SharedAccelerator mapper,
				// Prefix offsets over the partition's decoded rows (length rowCount+1).
				int[] rowOffsets,
				long[] neighbors,
				long claim) {
		}

		/**
		 * Key-to-row structure shared by all threads: find returns a packed local reference or
		 * zero, findOrdinal a zero-based row ordinal or -1. The affine accessors let
		 * DecodedRunCursor compute ordinals inline.
		 */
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

        /**
         * Whether row ordinals map to pages by arithmetic alone, and the partition's first global
         * page when they do.
         */
        private record DirectOrdinalLayout(boolean direct, int firstPage) {
            private static final DirectOrdinalLayout NONE = new DirectOrdinalLayout(false, -1);
        }

		private static final int MIN_ANALYSIS_PROBES = 256;
		private static final int MAX_ANALYSIS_PROBES = 4096;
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
		/**
		 * Total work reported by observe and observeQuery, compared with the thresholds below.
		 */
		private final AtomicLong observedProbes = new AtomicLong();
		/**
		 * First positive lifetime ID seen; zero means none yet.
		 */
		private final AtomicLong firstObservedLifetime = new AtomicLong();
		private final AtomicBoolean multipleObservedLifetimes = new AtomicBoolean();
		/**
		 * Keeps at most one promotion task queued on an executor at a time.
		 */
		private final AtomicBoolean promotionScheduled = new AtomicBoolean();
		/**
		 * Installed by promote and cleared only by dropOptional or close.
		 */
		private volatile SharedAccelerator accelerator;
		private volatile DecodedNeighbors decodedNeighbors;
		/**
		 * Set once analysis found neither affine nor dense keys, so only an exact table remains to
		 * try.
		 */
		private volatile boolean analyzedSparse;
		/**
		 * Stops further promote attempts after an exact table failed or memory pressure dropped an
		 * accelerator.
		 */
		private volatile boolean promotionRefused;
		/**
		 * Work total at which decoded neighbors are next attempted; pushed forward after a refused
		 * claim or allocation.
		 */
		private volatile long decodedRetryAt;
		private volatile boolean decodedPermanentlyRefused;
		private volatile boolean closed;
		/**
		 * Returned by bindDecoded when no decoded neighbors are held.
		 */
		public static final long DECODED_INACTIVE = Long.MIN_VALUE;

		/**
		 * Thresholds are derived once from the row count; see analysisThreshold, exactThreshold
		 * and decodeThreshold.
		 */
		private SharedPartitionLookup(ImmutablePagedQuadCsfIndex owner, int partition) {
			this.owner = owner;
			this.partition = partition;
			rowCount = owner.partitionRowCounts[partition];
			analysisAt = analysisThreshold(rowCount);
			exactAt = exactThreshold(rowCount);
			decodeAt = decodeThreshold(rowCount);
			decodedRetryAt = decodeAt;
			DirectOrdinalLayout layout = directOrdinalLayout(owner, partition, rowCount);
			directOrdinalLayout = layout.direct;
			firstDirectoryPage = layout.firstPage;
		}

		/**
		 * Uses the installed accelerator when there is one, otherwise the owning index's cold
		 * search with the caller's cursor, which each caller supplies because cursors are mutable.
		 */
		public long find(long key, LookupCursor coldCursor) {
			Objects.requireNonNull(coldCursor, "coldCursor");
			SharedAccelerator current = accelerator;
			if (current != null) {
				return current.find(key);
			}
			return owner.findLocalReferenceByPartition(partition, key, coldCursor);
		}

		/**
		 * Returns Long.MIN_VALUE when nothing is decoded, zero on a miss and ordinal + 1 on a hit,
		 * so a hit token is never zero.
		 */
		public long findDecodedOrdinal(long key) {
			DecodedNeighbors decoded = decodedNeighbors;
			if (decoded == null) {
				return Long.MIN_VALUE;
			}
			long ordinal = decoded.mapper.findOrdinal(key);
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
			// The cursor keeps this snapshot, so it stays usable even after decodedNeighbors is
			// cleared.
			target.bind(decoded, (int) ordinal);
			return ordinal + 1L;
		}

		/** Rebinds the cursor to a previously returned token. */
		public void bindDecodedToken(long ordinalToken, DecodedRunCursor target) {
			Objects.requireNonNull(target, "target");
			DecodedNeighbors decoded = requireDecoded();
			// Tokens are one-based; checkedDecodedOrdinal turns a token into an ordinal below the
			// decoded row count.
			int ordinal = checkedDecodedOrdinal(ordinalToken, decoded.rowOffsets.length - 1);
			target.bind(decoded, ordinal);
		}

		public long decodedEdgeCount(long ordinalToken) {
			DecodedNeighbors decoded = requireDecoded();
			int ordinal = checkedDecodedOrdinal(ordinalToken, decoded.rowOffsets.length - 1);
			// Run length from consecutive prefix offsets.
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

		/**
		 * Copies up to length neighbors from runOffset, cut off at the end of the run; an offset
		 * equal to the run size copies nothing.
		 */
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
			int copied = Math.min(length, size - (int) runOffset);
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
			// Checked against the row count rather than the decoded arrays, so it works without
			// decoded neighbors.
			int ordinal = checkedDecodedOrdinal(ordinalToken, Math.toIntExact(rowCount));
			return referenceAtOrdinal(ordinal);
		}

		public boolean neighborsDecoded() {
			return decodedNeighbors != null;
		}

		/**
		 * Reusable single-thread cursor over one run of a decoded snapshot: attach once per
		 * snapshot, then bind keys to select a row's slice of the shared neighbor array.
		 */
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
			 * Copies the affine parameters out of the mapper so bindSize can compute ordinals
			 * without calls through the interface.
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
				clearRow();
				return true;
			}

			public long bind(long key) {
				int size = bindSize(key);
				return size < 0 ? 0L : ordinal + 1L;
			}

			/**
			 * Binds the row for key and returns its neighbor count, or -1 on a miss, which also
			 * unbinds the row. With a power-of-two affine stride the ordinal is (key - first) >>>
			 * shift after the mask rejects keys off the stride; other strides use the mapper.
			 */
			public int bindSize(long key) {
				ensureAttached();
				long found;
				if (affine) {
					if (rowCount == 1) {
						found = key == affineFirst ? 0L : -1L;
					} else if (affineShift >= 0) {
						// affineMask rejects keys off the stride; the shift yields the row ordinal
						long delta = key - affineFirst;
						if ((delta & affineMask) != 0L) {
							clearRow();
							return -1;
						}
						// Example: first 1000, stride 8 (shift 3, mask 7): key 1040 gives delta 40
						// and candidate 5.
						long candidate = delta >>> affineShift;
						found = candidate >= 0L && candidate < rowCount ? candidate : -1L;
					} else {
						found = table.mapper.findOrdinal(key);
					}
				} else {
					found = table.mapper.findOrdinal(key);
				}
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
				// Binary search over absolute positions [start + fromOffset, end) of the shared
				// array, converted back to a run offset at the end.
				int low = start + (int) fromOffset;
				int high = end;
				while (low < high) {
					int mid = (low + high) >>> 1;
					if (Long.compareUnsigned(table.neighbors[mid], neighbor) < 0) {
						low = mid + 1;
					} else {
						high = mid;
					}
				}
				return low - start;
			}

			/**
			 * Copies up to length neighbors of the bound run from offset; an offset equal to the
			 * run size copies nothing.
			 */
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

		/**
		 * Token t names ordinal t - 1; tokens at or below zero and ordinals at or beyond rows are
		 * rejected.
		 */
		private static int checkedDecodedOrdinal(long token, int rows) {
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
			// Range checks are written as subtractions so large offsets cannot overflow.
			if (keyOffset < 0 || count < 0 || keyOffset > keys.length - count
					|| referenceOffset < 0 || referenceOffset > references.length - count) {
				throw new IllegalArgumentException("invalid shared partition batch range");
			}
			// The accelerator is read once, so the whole batch uses one accelerator even if
			// another thread drops it meanwhile.
			SharedAccelerator current = accelerator;
			if (current == null) {
				return -1;
			}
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

		/**
		 * Adds work to the shared total and promotes on the calling thread once a threshold is
		 * crossed.
		 */
		public void observe(long work) {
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
			if (!multipleObservedLifetimes.get() || !promotionNeeded(total)) {
				return;
			}
			// Only one task is queued at a time; the flag is cleared when the task finishes or the
			// executor rejects it.
			if (!promotionScheduled.compareAndSet(false, true)) {
				return;
			}
			try {
				executor.execute(() -> {
					try {
						// Rechecked on the executor thread, since the lookup may have closed
						// before the task ran.
						if (!closed && multipleObservedLifetimes.get()) {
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
		 * Records the first lifetime ID by compare-and-set and flags multiple lifetimes once a
		 * different ID arrives; when the compare-and-set loses a race, the winning ID is reread
		 * before comparing.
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

		private static final long ANALYZE_AFTER_PROBES = 256;
		private static final long ANALYZE_PROBES_PER_ROW_SHIFT = 3;
		private static final long MAX_ANALYZE_AFTER_PROBES = 4096;
		private static final long DECODED_NEIGHBORS_AFTER_PROBES = 4096;
		private static final long LIFETIME_WORK_BUCKET_MASK = 4095;
		private static final int DENSE_PAGE_SIZE = 1024;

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
		 * Reports 0, 1 or 2, where 2 stands for two or more.
		 */
		public long observedLifetimes() {
			return multipleObservedLifetimes.get() ? 2L
					: firstObservedLifetime.get() == 0L ? 0L : 1L;
		}

		private long recordWork(long work) {
			long total = observedProbes.addAndGet(work);
			SharedAccelerator current = accelerator;
			DecodedNeighbors decoded = decodedNeighbors;
			// Each time the total crosses a 4096-work boundary, give up claimed memory if the budget is under
			// pressure.
			if ((decoded != null || current != null && current.claimedBytes() != 0L)
					&& (total & LIFETIME_WORK_BUCKET_MASK) < work && CsfAdaptiveMemory.underPressure()) {
				// Example: the total moving from 4090 to 4100 with work 10 leaves 4100 & 4095 = 4,
				// below 10, so a 4096 boundary was crossed and pressure is checked.
				dropOptional(current);
			}
			return total;
		}

		/**
		 * Same conditions as promoteEligible, read without locking to decide whether scheduling a
		 * task is worth it.
		 */
		private boolean promotionNeeded(long total) {
			SharedAccelerator current = accelerator;
			return current == null && !promotionRefused && total >= analysisAt
					|| current != null && decodedNeighbors == null && !decodedPermanentlyRefused
							&& total >= decodedRetryAt;
		}

		/**
		 * First tries the key accelerator once analysisAt is reached, then decoded neighbors once
		 * an accelerator exists and decodedRetryAt is reached; both steps recheck their conditions
		 * under the lock.
		 */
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

		/**
		 * Runs the key analysis at most once: affine keys get an accelerator with no memory claim
		 * and dense keys a rank bitmap; otherwise the partition is marked sparse and an exact hash
		 * table is tried once enough work is seen. A failed exact attempt refuses promotion for
		 * good.
		 */
		private synchronized void promote(long observed) {
			if (closed || accelerator != null || promotionRefused) {
				return;
			}
			if (!analyzedSparse) {
				Analysis analysis = analyze();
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
			// Sparse partitions wait for exactAt before paying for a hash table.
			if (observed >= exactAt && !tryExact()) {
				promotionRefused = true;
			}
		}

		/**
		 * One pass over the keys in order decides between affine (key = first + ordinal * stride),
		 * dense (all keys on a grid of step unit spanning at most 4 * rows positions) and neither.
		 * unit is the lowest set bit of the OR of all differences. Example: keys 8, 12, 20, 24
		 * have differences 4, 8, 4, OR 12, unit 4, span 16 and range 5, at most 16: dense, not
		 * affine.
		 */
		private Analysis analyze() {
			if (rowCount == 0L) {
				// An empty partition never promotes.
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
					// Differences use wrapping arithmetic; keys come in unsigned ascending order,
					// so each difference is the unsigned gap.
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
			// A single row counts as affine with stride 0.
			if (rowCount == 1L) {
				return new Analysis(true, first, 0L, 0L, 0);
			}
			if (affine) {
				return new Analysis(true, first, affineStride, 0L, 0);
			}
			long unit = Long.lowestOneBit(differenceOr);
			if (unit == 0L) {
				return new Analysis(false, first, 0L, 0L, 0);
			}
			long span = last - first;
			// span is a sum of multiples of unit, so this also confirms the grid.
			if ((span & unit - 1L) != 0L) {
				return new Analysis(false, first, 0L, 0L, 0);
			}
			long rangeMinusOne = Long.divideUnsigned(span, unit);
			// The range must fit an int bitmap index.
			if (Long.compareUnsigned(rangeMinusOne, Integer.MAX_VALUE - 1L) > 0) {
				return new Analysis(false, first, 0L, 0L, 0);
			}
			long range = rangeMinusOne + 1L;
			long maximumDenseRange = rowCount > Long.MAX_VALUE / 4L ? Long.MAX_VALUE : rowCount * 4L;
			if (range > maximumDenseRange) {
				return new Analysis(false, first, 0L, 0L, 0);
			}
			return new Analysis(false, first, 0L, unit, (int) range);
		}

		/**
		 * Builds a bitmap with one bit per grid position plus a prefix rank per 64-bit word, so an
		 * ordinal is the rank of the key's bit. Ranks are shorts when rowCount is at most 65535,
		 * so every prefix fits an unsigned short. Memory is claimed before allocating and returned
		 * on any failure.
		 */
		private boolean tryDense(Analysis analysis) {
			int range = analysis.denseRange;
			// Words rounded up: a range of 130 needs 3 words.
			int words = range + Long.SIZE - 1 >>> 6;
			boolean shortRanks = rowCount <= 0xffffL;
			long rankBytes = shortRanks ? CsfAdaptiveMemory.shortArrayBytes(words + 1)
					: CsfAdaptiveMemory.intArrayBytes(words + 1);
			long bytes = Math.addExact(CsfAdaptiveMemory.longArrayBytes(words), rankBytes);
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
					// Java uses only the low six bits of a long shift count, so this selects the
					// bit within word position >>> 6.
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
				// Prefix entry w holds the set bits in words before w; the extra final entry holds
				// the total.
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

		/**
		 * Open-addressing table with linear probing, sized to the next power of two at least twice
		 * the row count (at least 2, at most 2^30 slots), mapping keys to row ordinals. Example:
		 * 3000 rows need 6000 slots, giving 8192. Ordinals are shorts for at most 65536 rows and
		 * are read back unsigned.
		 */
		private boolean tryExact() {
			if (rowCount > Integer.MAX_VALUE) {
				return false;
			}
			int count = (int) rowCount;
			long requiredSlots = Math.max(2L, (long) count << 1);
			if (requiredSlots > 1073741824L) {
				return false;
			}
			int tableLength = 1;
			while (tableLength < requiredSlots) {
				tableLength <<= 1;
			}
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
						// Linear probing; the table is at most half full, so an empty slot is
						// always found.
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

		/**
		 * Decodes every row's neighbors into one flat array with prefix offsets, so runs can be
		 * read without page access. Row or edge counts beyond int addressing refuse permanently; a
		 * refused claim or allocation only postpones the next try via retryThreshold.
		 */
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
				// This cursor resolves run contents, which decoding needs to copy neighbors.
				KeyCursor cursor = new KeyCursor(owner, partition, true);
				int row = 0;
				int edge = 0;
				while (cursor.advance()) {
					if (row >= rows) {
						throw new IllegalStateException("decoded partition cursor exceeded its row count");
					}
					rowOffsets[row] = edge;
					long runSize = cursor.edgeCount();
					if (runSize < 0L || runSize > Integer.MAX_VALUE - edge) {
						throw new IllegalStateException(
								"decoded partition edge count exceeds int addressing");
					}
					int count = (int) runSize;
					// A null context target copies neighbors only.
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
				// The current accelerator is stored with the arrays so later ordinal lookups match
				// this layout.
				decodedNeighbors = new DecodedNeighbors(accelerator, rowOffsets, neighbors, claim);
				CsfAdaptiveMemory.recordPromotion();
			} catch (RuntimeException | Error failure) {
				CsfAdaptiveMemory.releaseClaim(claim);
				throw failure;
			}
		}

		/**
		 * Work before the first analysis: one eighth of the rows, clamped to [256, 4096]. Example:
		 * 10,000 rows give 1250 and 1,000 rows give 256; empty partitions never reach the
		 * threshold.
		 */
		private static long analysisThreshold(long rows) {
			if (rows <= 0L) {
				return Long.MAX_VALUE;
			}
			long scaled = Math.max(ANALYZE_AFTER_PROBES, rows >>> ANALYZE_PROBES_PER_ROW_SHIFT);
			return Math.min(MAX_ANALYZE_AFTER_PROBES, scaled);
		}

		/**
		 * The next decoding try comes after at least max(4096, rows) more work, saturating at
		 * Long.MAX_VALUE.
		 */
		private static long retryThreshold(long observed, long rows) {
			long delay = Math.max(DECODED_NEIGHBORS_AFTER_PROBES, rows);
			return observed > Long.MAX_VALUE - delay ? Long.MAX_VALUE : observed + delay;
		}

		private long referenceAtOrdinal(long ordinal) {
			// With full pages of a fixed row count, the page and local row follow directly from the ordinal.
			if (directOrdinalLayout) {
				// Example: ordinal 2500 maps to page firstDirectoryPage + 2, local row 2500 % 1024
				// = 452.
				int page = Math.addExact(firstDirectoryPage, Math.toIntExact(ordinal / DENSE_PAGE_SIZE));
				int localRow = (int) (ordinal % DENSE_PAGE_SIZE);
				return ImmutablePagedQuadCsfIndex.packLocalReference(page, localRow);
			}
			return owner.localReferenceAtOrdinal(partition, ordinal, null);
		}

		/**
		 * Under memory pressure, drops the accelerator's claim unless decoded neighbors exist, in
		 * which case nothing is dropped. Only the accelerator still installed as expected and
		 * holding a claim is cleared, and further promotion is then refused.
		 */
		private void dropOptional(SharedAccelerator expected) {
			synchronized (this) {
				if (decodedNeighbors != null) {
					return;
				}
				if (accelerator == expected && expected != null && expected.claimedBytes() != 0L) {
					accelerator = null;
					promotionRefused = true;
					CsfAdaptiveMemory.releaseClaim(expected.claimedBytes());
				}
			}
		}

		/**
		 * Runs once; later calls return at once. It clears both published structures and returns
		 * their claims.
		 */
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
		 * Ordinals map by arithmetic only when every page of the partition holds exactly min(1024,
		 * remaining rows) head rows, so all pages but the last are full and none is
		 * continuation-only. This also relies on the partition's pages having consecutive global
		 * IDs, as the constructor assigns them. Example: 2500 rows in pages of 1024, 1024 and 452
		 * qualify; 1000, 1024 and 476 do not.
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

		/**
		 * denseRange is zero when the dense layout does not apply.
		 */
		private record Analysis(boolean affine, long first, long affineStride, long unit, int denseRange) {
			private static final Analysis EMPTY = new Analysis(false, 0L, 0L, 0L, 0);
		}

		/**
		 * Stores nothing per row: a key is a hit when it equals first + ordinal * stride for an
		 * ordinal below rowCount. Power-of-two strides use a mask and shift instead of unsigned
		 * division.
		 */
		private final class AffineAccelerator implements SharedAccelerator {
			private final long first;
			private final long stride;
			private final int strideShift;
			private final long strideMask;

			private AffineAccelerator(long first, long stride) {
				this.first = first;
				this.stride = stride;
				// Example: stride 8 gives shift 3 and mask 7, while stride 12 gives shift -1 and
				// takes the division path.
				this.strideShift = stride != 0L && Long.bitCount(stride) == 1
						? Long.numberOfTrailingZeros(stride) : -1;
				this.strideMask = strideShift >= 0 ? stride - 1L : 0L;
			}

			@Override
			public long find(long key) {
				long ordinal = findOrdinal(key);
				return ordinal < 0L ? 0L : referenceAtOrdinal(ordinal);
			}

			@Override
			public long findOrdinal(long key) {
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

		/**
		 * Answers an ordinal as the rank of the key's grid bit: the prefix rank of its word plus
		 * the set bits below it in the word. unit is a power of two, so dividing by it is a shift.
		 * Example: position 70 is bit 6 of word 1, and its rank is prefix[1] plus the set bits
		 * among positions 64 to 69.
		 */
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
				// Short prefixes are read as unsigned values.
				int rank = shortPrefix != null ? shortPrefix[word] & 0xffff : intPrefix[word];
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

		/**
		 * Linear-probing lookup in the table tryExact builds; an empty slot ends the probe, which
		 * is why zero keys cannot be stored.
		 */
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

        /**
         * Decoding waits for at least max(4096, rows) work.
         */
        private static long decodeThreshold(long rows) {
            if (rows <= 0L) {
                return Long.MAX_VALUE;
            }
            return Math.max(4096L, rows);
        }

        /**
         * An exact table waits for at least max(8192, 2 * rows) work, with saturation for huge row
         * counts.
         */
        private static long exactThreshold(long rows) {
            if (rows <= 0L) {
                return Long.MAX_VALUE;
            }
            long scaled = rows > Long.MAX_VALUE / 2L ? Long.MAX_VALUE : rows * 2L;
            return Math.max(8192L, scaled);
        }

        /**
         * Multiplies by a fixed constant and folds the high half of the product into the low half,
         * since only the low bits index the table.
         */
        private static int mixShared(long value) {
            long mixed = value * 0x9E3779B97F4A7C15L;
            return (int) (mixed ^ (mixed >>> 32));
        }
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

		/**
		 * Accumulator of the open row's partition, resolved once in beginRow.
		 */
		private PartitionAccumulator currentAccumulator;

		private boolean rowOpen;

		private int currentPartition;

		private long currentRow;

		/**
		 * Last pair of the open row, kept for the ordering check and to detect a new fiber.
		 */
		private long lastNeighbor;

		private long lastContext;

		/**
		 * Fibers and quads of the current piece of the open row; both reset when a partial piece
		 * is flushed.
		 */
		private int currentFibers;

		private int currentQuads;

		private boolean hasPair;

		/**
		 * True while the open row is a continuation or has already flushed a piece, so later
		 * pieces become extent pages.
		 */
		private boolean partialRow;

		/**
		 * Ordinal of the row being split, or -1 for an unsplit row.
		 */
		private long partialRowOrdinal;

		/**
		 * Planes already finalized; rows for them are rejected afterwards.
		 */
		private final boolean[] finishedPlanes = new boolean[4];

		private boolean finished;

		/**
		 * Set when finishIndex hands the sink's shards and reservation to an index, so close
		 * leaves them alone.
		 */
		private boolean outputTransferred;

		private Builder(int predicateCount, BuildPlan plan, MemoryBudget budget,
				LiteralDatatypeLookup literalDatatypeLookup) {
			// predicateCount may be zero here; 536870911 keeps predicateCount * 4 within int.
			if (predicateCount < 0 || predicateCount > 536870911) {
				throw new IllegalArgumentException("predicate count out of range: " + predicateCount);
			}
			this.predicateCount = predicateCount;
			this.materializationPlan = plan;
			this.partitions = new PartitionAccumulator[predicateCount * 4];
			this.sink = plan == null ? new SizingSink(partitions.length) : new MaterializingSink(plan, budget);
			this.literalDatatypeLookup = Objects.requireNonNull(literalDatatypeLookup, "literalDatatypeLookup");
		}

		/**
		 * Internal builder writing into a given sink for page-local re-encoding; it requires at
		 * least one predicate.
		 */
		private Builder(int predicateCount, PageSink sink) {
			if (predicateCount <= 0 || predicateCount > 536870911) {
				throw new IllegalArgumentException("predicate count out of range: " + predicateCount);
			}
			this.predicateCount = predicateCount;
			this.materializationPlan = null;
			this.partitions = new PartitionAccumulator[predicateCount * 4];
			this.sink = Objects.requireNonNull(sink, "sink");
			this.literalDatatypeLookup = LiteralDatatypeLookup.NONE;
		}

		/**
		 * Starts a new head row; rows in a partition must ascend strictly by unsigned value.
		 */
		public void beginRow(long predicateOrdinal, int plane, long rawRowId) {
			beginRow(predicateOrdinal, plane, rawRowId, false);
		}

		/**
		 * Starts a row whose earlier pairs ended in a previous fragment; it must be the first row
		 * of its partition, and its pages are emitted as continuations.
		 */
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
			if (finishedPlanes[plane]) {
				throw new IllegalStateException("CSF plane " + plane + " has already been finalized");
			}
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
				partialRowOrdinal = -1L;
			}
			rowOpen = true;
		}

		/**
		 * Appends one pair to the open row, enforcing strictly ascending unsigned (neighbor,
		 * context) order. A new fiber starts when the neighbor changes or a new piece begins.
		 */
		public void pair(long rawNeighborId, long rawContextId) {
			if (!rowOpen) {
				throw new IllegalStateException("pair outside a CSF row");
			}
			if (hasPair) {
				int neighborComparison = Long.compareUnsigned(lastNeighbor, rawNeighborId);
				if (neighborComparison > 0 || neighborComparison == 0 && Long.compareUnsigned(lastContext, rawContextId) >= 0) {
					throw new IllegalStateException("row pairs must be strictly unsigned (neighbor,context) ascending");
				}
			}
			// Large rows are emitted in partial pieces of roughly 256 KiB.
			if (currentQuads > 0 && currentRowRoughBytes() >= ROW_CHUNK_ROUGH_BYTES) {
				// The piece so far is emitted as extent pages and the row continues in fresh page
				// scratch, so the accumulator never holds much more than one chunk of a row.
				partialRowOrdinal = currentAccumulator.emitPartialInputRow(partialRow, partialRowOrdinal);
				partialRow = true;
				currentAccumulator.beginInputRow(currentRow);
				currentFibers = 0;
				currentQuads = 0;
			}
			// After a split the first pair of the new piece opens a fiber even if its neighbor
			// equals the previous one, so each piece starts with its own fiber.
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

		/**
		 * Closes the open row; a row with no pairs is rejected.
		 */
		public void endRow() {
			if (!rowOpen) {
				throw new IllegalStateException("no open CSF row");
			}
			if (!hasPair || currentQuads == 0) {
				throw new IllegalStateException("CSF source emitted an empty row");
			}
			currentAccumulator.endInputRow(partialRow, partialRowOrdinal);
			currentAccumulator = null;
			rowOpen = false;
		}

		// Estimated encoded size of the open row: header plus per-fiber and per-quad bytes.
		private long currentRowRoughBytes() {
			// Example: 100 fibers and 30,000 quads estimate 24 + 1600 + 240,000 = 241,624 bytes,
			// still under the 262,144-byte chunk limit.
			return 24L + currentFibers * 16L + currentQuads * 8L;
		}

		/**
		 * Flushes the pending rows of one plane in every predicate and then forbids more rows for
		 * it; finishing a finished plane again does nothing.
		 */
		public void finishPlane(int plane) {
			ensureActive();
			if (rowOpen) {
				throw new IllegalStateException("cannot finalize a plane with an open CSF row");
			}
			if (plane < 0 || plane >= 4) {
				throw new IllegalArgumentException("plane out of range: " + plane);
			}
			if (finishedPlanes[plane]) {
				return;
			}
			for (int predicate = 0; predicate < predicateCount; predicate++) {
				PartitionAccumulator partition = partitions[predicate * 4 + plane];
				if (partition != null) {
					partition.flushPending();
				}
			}
			finishedPlanes[plane] = true;
		}

		/**
		 * Finishes all planes and returns the sizing plan; only valid for sizing builders.
		 */
		public BuildPlan finishPlan() {
			if (materializationPlan != null) {
				throw new IllegalStateException("this is a materialization builder");
			}
			finishPartitions();
			return ((SizingSink) sink).plan(predicateCount, partitions);
		}

		/**
		 * Materializes the index; only valid for materializing builders, and afterwards the index
		 * owns the shards and the reservation.
		 */
		public ImmutablePagedQuadCsfIndex finishIndex() {
			if (materializationPlan == null) {
				throw new IllegalStateException("this is a sizing builder");
			}
			finishPartitions();
			ImmutablePagedQuadCsfIndex index = ((MaterializingSink) sink).finish(partitions);
			outputTransferred = true;
			return index;
		}

		/**
		 * Releases a materializing sink's partial shards and reservation unless finishIndex
		 * transferred them; a sizing sink is not AutoCloseable and holds nothing to release.
		 */
		@Override
		public void close() {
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

		/**
		 * Accumulators are created lazily, so untouched partitions hold no scratch.
		 */
		private PartitionAccumulator partition(int index) {
			PartitionAccumulator accumulator = partitions[index];
			if (accumulator == null) {
				accumulator = new PartitionAccumulator(index, sink, literalDatatypeLookup);
				partitions[index] = accumulator;
			}
			return accumulator;
		}

		/**
		 * Finishing every plane flushes all pending pages; sink.finish then seals or checks the
		 * remaining shards, and the builder accepts no further calls.
		 */
		private void finishPartitions() {
			ensureActive();
			if (rowOpen) {
				throw new IllegalStateException("cannot finish with an open CSF row");
			}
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

    /**
     * Lookup facade for one partition.
     *
     * <p>
     * Callers receive only opaque local references.
     */
    @Experimental
    public static final class PartitionLookup implements AutoCloseable {
        /**
         * promotionThreshold clamps 4 * rows between this and MAX_BATCH_PROMOTION_PROBES.
         */
        private static final int MIN_BATCH_PROMOTION_PROBES = 8192;
        private static final int MAX_BATCH_PROMOTION_PROBES = 1 << 20;
        /**
         * At least two batches must be seen before promotion.
         */
        private static final int MIN_BATCH_CALLS_FOR_PROMOTION = 2;
        /**
         * Memory pressure is polled once per this many exact-table lookups.
         */
        private static final int PRESSURE_CHECK_INTERVAL = 256;
        /**
         * Sorted batches are planned in morsels of at most this many keys.
         */
        private static final int MAX_ORDERED_MORSEL_KEYS = 8192;
        /**
         * Floor for the estimated cost of one point probe.
         */
        private static final long MIN_POINT_PROBE_WORK = 4L;

        /**
         * Strategy recorded in lastBatchEstimate; HYBRID means a batch mixed merged and probed
         * morsels.
         */
        enum BatchStrategy {
            EXACT_HASH,
            ORDERED_MERGE,
            POINT_PROBES,
            HYBRID
        }

        /**
         * Cost figures of the last batch, kept for inspection; work values saturate at
         * Long.MAX_VALUE.
         */
        record BatchEstimate(
            BatchStrategy strategy,
            long pointWork,
            long mergeWork,
            long scannedRows,
            int morsels
        ) {
        }

        private record OrderedMorselPlan(BatchEstimate estimate, long fromOrdinal, long endOrdinal) {
        }

        private final ImmutablePagedQuadCsfIndex owner;
        private final int partition;
        private final KeyDomain keyDomain;
        private final long rowCount;
        private final int promotionAt;
        /**
         * Set when the partition is one shard of one page with head rows; lookups then search that
         * page directly.
         */
        private final boolean singlePage;
        private final int singlePageId;
        private final long singlePageAddress;

        /**
         * Created on the first cold lookup and bound once to the single page when there is one.
         */
        private LookupCursor packedCursor;
        private OrdinalCursor ordinalCursor;
        private boolean affine;
        private long affineFirst;
        private long affineStride;
        /**
         * Counters that decide exact-table promotion; both saturate at Integer.MAX_VALUE.
         */
        private long batchProbes;
        private int batchCalls;
        private int pressureCountdown = PRESSURE_CHECK_INTERVAL;
        /**
         * One-entry memo of the last key and its reference, used while the exact table is not
         * ready.
         */
        private long lastKey;
        private long lastReference;
        private long claimedBytes;

        /**
         * Exact table: exactKeys and exactReferences indexed by row ordinal, with slot arrays
         * holding ordinal + 1 so zero marks an empty slot.
         */
        private long[] exactKeys;
        private long[] exactReferences;
        private short[] exactShortSlots;
        private int[] exactIntSlots;
        private int exactMask;
        private boolean exactReady;
        private boolean promotionRefused;
        private boolean closed;
        private boolean haveLast;

        private BatchEstimate lastBatchEstimate = new BatchEstimate(BatchStrategy.POINT_PROBES, 0L, 0L, 0L, 0);

        /**
         * The single-page fast path needs the page to hold head rows; its address is validated
         * once here.
         */
        private PartitionLookup(ImmutablePagedQuadCsfIndex owner, int partition) {
            this.owner = owner;
            this.partition = partition;
            keyDomain = new KeyDomain(owner, partition);
            rowCount = owner.partitionRowCounts[partition];
            promotionAt = promotionThreshold(rowCount);
            int shardStart = owner.partitionShardStarts[partition];
            if (owner.partitionShardCounts[partition] == 1
                    && owner.shards[shardStart].pageCount() == 1
                    && owner.shards[shardStart].pageUniqueRows(0) > 0) {
                this.singlePage = true;
                this.singlePageId = owner.shardFirstPageIds[shardStart];
                this.singlePageAddress = owner.shards[shardStart].validatedPageAddress(0);
            } else {
                this.singlePage = false;
                this.singlePageId = -1;
                this.singlePageAddress = 0L;
            }
        }

        /**
         * Uses the exact table when ready, otherwise the one-entry memo and then the cold path.
         * checkPressure may drop the table, so exactReady is tested again after it.
         */
        public long find(long key) {
            ensureOpen();
            if (exactReady) {
                checkPressure();
                return exactReady ? findExact(key) : findCold(key);
            }
            if (haveLast && key == lastKey) {
                return lastReference;
            }
            long reference = findCold(key);
            lastKey = key;
            lastReference = reference;
            haveLast = true;
            return reference;
        }

        /**
         * Chooses per batch: the exact table when built; ordered merge planning when keys are
         * unsigned nondecreasing and the partition is not affine; otherwise point probes, which
         * count toward exact promotion. Range checks use subtraction so offsets cannot overflow.
         */
        public int findBatch(long[] keys, int keyOffset, int count, long[] references, int referenceOffset) {
            Objects.requireNonNull(keys, "keys");
            Objects.requireNonNull(references, "references");
            if (keyOffset < 0 || count < 0 || keyOffset > keys.length - count
                    || referenceOffset < 0 || referenceOffset > references.length - count) {
                throw new IllegalArgumentException("invalid partition lookup batch range");
            }
            ensureOpen();
            checkPressure();
            final int found;
            if (exactReady) {
                found = findExactBatch(keys, keyOffset, count, references, referenceOffset);
                lastBatchEstimate = new BatchEstimate(
                    BatchStrategy.EXACT_HASH, count, Long.MAX_VALUE, 0L, count == 0 ? 0 : 1
                );
            } else if (!affine && unsignedNondecreasing(keys, keyOffset, count)) {
                found = findOrderedBatch(keys, keyOffset, count, references, referenceOffset);
            } else {
                found = findColdBatch(keys, keyOffset, count, references, referenceOffset);
                observeBatch(count);
                long pointWork = saturatedMultiply(count, pointProbeWork());
                lastBatchEstimate = new BatchEstimate(
                    BatchStrategy.POINT_PROBES, pointWork, Long.MAX_VALUE, 0L, count == 0 ? 0 : 1);
            }
            // The batch's last key and reference refresh the memo for later single finds.
            if (count > 0) {
                lastKey = keys[keyOffset + count - 1];
                lastReference = references[referenceOffset + count - 1];
                haveLast = true;
            }
            return found;
        }

        private int findExactBatch(long[] keys, int keyOffset, int count, long[] references, int referenceOffset) {
            int found = 0;
            for (int i = 0; i < count; i++) {
                long reference = findExact(keys[keyOffset + i]);
                references[referenceOffset + i] = reference;
                if (reference != 0L) {
                    found++;
                }
            }
            return found;
        }

        private int findColdBatch(long[] keys, int keyOffset, int count, long[] references, int referenceOffset) {
            int found = 0;
            for (int i = 0; i < count; i++) {
                long reference = findCold(keys[keyOffset + i]);
                references[referenceOffset + i] = reference;
                if (reference != 0L) {
                    found++;
                }
            }
            return found;
        }

        /**
         * Finds a sorted batch by planning a merge for each bounded morsel.
         *
         * <p>
         * The merge occurs only in the partition's ordinal domain and is chosen per morsel, based on the span of that
         * morsel rather than the span of the whole batch.
         */
        private int findOrderedBatch(long[] keys, int keyOffset, int count, long[] references, int referenceOffset) {
            int found = 0;
            int pointProbes = 0;
            int mergeMorsels = 0;
            int pointMorsels = 0;
            long pointWork = 0L;
            long mergeWork = 0L;
            long scannedRows = 0L;

            // Each morsel decides on its own, so a sparse stretch of keys falls back to probes
            // while a dense stretch merges.
            for (int consumed = 0; consumed < count; ) {
                int morselCount = Math.min(MAX_ORDERED_MORSEL_KEYS, count - consumed);
                OrderedMorselPlan plan = planOrderedMorsel(keys, keyOffset + consumed, morselCount);
                BatchEstimate estimate = plan.estimate();
                pointWork = saturatedAdd(pointWork, estimate.pointWork());
                mergeWork = saturatedAdd(mergeWork, estimate.mergeWork());
                if (estimate.strategy() == BatchStrategy.ORDERED_MERGE) {
                    found += findSortedMorsel(
                        keys, keyOffset + consumed, morselCount,
                        references, referenceOffset + consumed,
                        plan.fromOrdinal(), plan.endOrdinal());
                    scannedRows = saturatedAdd(scannedRows, estimate.scannedRows());
                    mergeMorsels++;
                } else {
                    found += findColdBatch(keys, keyOffset + consumed, morselCount, references, referenceOffset + consumed);
                    pointProbes += morselCount;
                    pointMorsels++;
                }
                consumed += morselCount;
            }

            // Only keys answered by point probes are reported to observeBatch.
            if (pointProbes > 0) {
                observeBatch(pointProbes);
            }
            BatchStrategy strategy = mergeMorsels == 0
                ? BatchStrategy.POINT_PROBES
                : pointMorsels == 0 ? BatchStrategy.ORDERED_MERGE : BatchStrategy.HYBRID;
            lastBatchEstimate = new BatchEstimate(
                strategy, pointWork, mergeWork, scannedRows, mergeMorsels + pointMorsels);
            return found;
        }

        /**
         * Finds the ordinal window [from, end) that could hold the morsel's keys and compares
         * point-probe cost, count * probeWork, with merge cost, two boundary searches plus count +
         * span. Example: 1,000,000 rows give probeWork 22; 1000 keys over 5000 rows cost 22,000 by
         * probes and 44 + 1000 + 5000 = 6044 by merge, so merge wins, but over 100,000 rows merge
         * costs 101,044 and probes win.
         */
        private OrderedMorselPlan planOrderedMorsel(long[] keys, int keyOffset, int count) {
            if (count == 0 || rowCount == 0L) {
                return new OrderedMorselPlan(
                    new BatchEstimate(BatchStrategy.ORDERED_MERGE, 0L, 0L, 0L, 0), 0L, 0L);
            }
            long firstKey = keys[keyOffset];
            long lastBatchKey = keys[keyOffset + count - 1];
            long from = keyDomain.lowerBoundOrdinal(firstKey);
            long end = keyDomain.lowerBoundOrdinal(lastBatchKey);
            // Counting the last key's own row makes end exclusive just past it.
            if (end < rowCount && keyDomain.keyAt(end) == lastBatchKey) {
                end++;
            }
            long span = end - from;
            long probeWork = pointProbeWork();
            long pointWork = saturatedMultiply(count, probeWork);
            long mergeWork = span < 0L
                ? Long.MAX_VALUE
                : saturatedAdd(saturatedMultiply(2L, probeWork), saturatedAdd(count, span));
            BatchStrategy strategy = mergeWork < pointWork
                ? BatchStrategy.ORDERED_MERGE
                : BatchStrategy.POINT_PROBES;
            return new OrderedMorselPlan(
                new BatchEstimate(strategy, pointWork, mergeWork, Math.max(0L, span), 1),
                from,
                end
            );
        }

        /**
         * Merge-joins the sorted keys with the partition's keys in [from, end): the cursor moves
         * past smaller keys, a query key with no row is skipped, and a match fills every
         * consecutive duplicate query. References are zeroed first so misses need no write.
         */
        private int findSortedMorsel(
            long[] keys,
            int keyOffset,
            int count,
            long[] references,
            int referenceOffset,
            long from,
            long end
        ) {
            Arrays.fill(references, referenceOffset, referenceOffset + count, 0L);
            if (count == 0 || rowCount == 0L) {
                return 0;
            }
            long span = end - from;
            if (span == 0L) {
                return 0;
            }
            KeyCursor cursor = new KeyCursor(owner, partition, false, from, end);
            boolean ready = cursor.advance();
            int query = 0;
            int found = 0;
            while (query < count && ready) {
                long target = keys[keyOffset + query];
                long candidate = cursor.key();
                int comparison = Long.compareUnsigned(candidate, target);
                if (comparison < 0) {
                    ready = cursor.advance();
                    continue;
                }
                if (comparison > 0) {
                    query++;
                    continue;
                }
                // Duplicate query keys share the reference of the matching row.
                long reference = cursor.localReference();
                do {
                    references[referenceOffset + query] = reference;
                    found++;
                    query++;
                } while (query < count && keys[keyOffset + query] == target);
                ready = cursor.advance();
            }
            return found;
        }

        /**
         * Bit length of the row count plus 2, at least 4. Example: 1,000,000 rows have bit length
         * 20, giving 22.
         */
        private long pointProbeWork() {
            long searchableRows = Math.max(1L, rowCount);
            long searchDepth = 64 - Long.numberOfLeadingZeros(searchableRows);
            return Math.max(MIN_POINT_PROBE_WORK, searchDepth + 2L);
        }

        /**
         * Saturates at Long.MAX_VALUE on overflow; the inputs here are nonnegative.
         */
        private static long saturatedAdd(long left, long right) {
            long result = left + right;
            return result >= 0L && result >= left ? result : Long.MAX_VALUE;
        }

        /**
         * A nonpositive factor gives zero, so an empty morsel costs nothing.
         */
        private static long saturatedMultiply(long left, long right) {
            if (left <= 0L || right <= 0L) {
                return 0L;
            }
            return left > Long.MAX_VALUE / right ? Long.MAX_VALUE : left * right;
        }

        /**
         * Returns whether the keys in the supplied window are in unsigned nondecreasing order.
         */
        private static boolean unsignedNondecreasing(long[] keys, int offset, int count) {
            for (int i = 1; i < count; i++) {
                if (Long.compareUnsigned(keys[offset + i - 1], keys[offset + i]) > 0) {
                    return false;
                }
            }
            return true;
        }

        public boolean exactDictionaryReady() {
            return exactReady;
        }

        public boolean affine() {
            return affine;
        }

        int observedBatchCalls() {
            return batchCalls;
        }

        long observedBatchProbes() {
            return batchProbes;
        }

        BatchEstimate lastBatchEstimate() {
            return lastBatchEstimate;
        }

        /**
         * Affine partitions compute the ordinal by arithmetic; single-page partitions search the
         * page bound to the cursor after a range check against its first and last row; all others
         * use the owning index's cold search.
         */
        private long findCold(long key) {
            if (rowCount == 0L) {
                return 0L;
            }
            if (affine) {
                if (rowCount == 1L) {
                    return key == affineFirst ? localReferenceAtOrdinal(0L) : 0L;
                }
                long delta = key - affineFirst;
                // Example: first 100, stride 3, key 112: delta 12, remainder 0, ordinal 4,
                // accepted if rowCount is above 4.
                if (Long.remainderUnsigned(delta, affineStride) == 0L) {
                    long ordinal = Long.divideUnsigned(delta, affineStride);
                    if (Long.compareUnsigned(ordinal, rowCount) < 0
                        && affineFirst + ordinal * affineStride == key) {
                        return localReferenceAtOrdinal(ordinal);
                    }
                }
                return 0L;
            }
            LookupCursor cursor = packedCursor();
            if (singlePage) {
                if (Long.compareUnsigned(key, cursor.pageFirstRow) < 0
                    || Long.compareUnsigned(key, cursor.pageLastRow) > 0) {
                    return 0L;
                }
                int localRow = cursor.findRowCached(key);
                return localRow < 0 ? 0L : packLocalReference(singlePageId, localRow);
            }
            return owner.findLocalReferenceByPartition(partition, key, cursor);
        }

        private LookupCursor packedCursor() {
            LookupCursor cursor = packedCursor;
            if (cursor == null) {
                cursor = new LookupCursor();
                if (singlePage) {
                    cursor.pageChanged(owner, partition, singlePageId, singlePageAddress);
                }
                packedCursor = cursor;
            }
            return cursor;
        }

        /**
         * Single-page partitions map ordinals straight to local rows; others go through
         * localReferenceAtOrdinal with a reused cursor that caches the last page range.
         */
        private long localReferenceAtOrdinal(long ordinal) {
            if (singlePage) {
                return packLocalReference(singlePageId, Math.toIntExact(ordinal));
            }
            OrdinalCursor cursor = ordinalCursor;
            if (cursor == null) {
                cursor = new OrdinalCursor();
                ordinalCursor = cursor;
            }
            return owner.localReferenceAtOrdinal(partition, ordinal, cursor);
        }

        /**
         * Probes from the key's hash slot until an empty slot (a miss) or a slot whose ordinal's
         * key matches; the table is at most half full, so the probe ends.
         */
        private long findExact(long key) {
            int slot = mix(key) & exactMask;
            for (; ; ) {
                int entry = exactShortSlots != null ? exactShortSlots[slot] & 0xFFFF : exactIntSlots[slot];
                if (entry == 0) {
                    return 0L;
                }
                int ordinal = entry - 1;
                if (exactKeys[ordinal] == key) {
                    return exactReferences[ordinal];
                }
                slot = (slot + 1) & exactMask;
            }
        }

        /**
         * Counts batch calls and probes and promotes once both thresholds are met; does nothing
         * once exact or affine promotion has happened or been refused.
         */
        private void observeBatch(int work) {
            if (work <= 0 || exactReady || affine || promotionRefused) {
                return;
            }
            batchCalls = Math.min(Integer.MAX_VALUE, batchCalls + 1);
            batchProbes = Math.min(Integer.MAX_VALUE, batchProbes + work);
            if (batchCalls >= MIN_BATCH_CALLS_FOR_PROMOTION && batchProbes >= promotionAt) {
                promoteExact();
            }
        }

        /**
         * Tries affine first, which needs no memory; single-page partitions stop there, since
         * their cold path is already one page search. Otherwise builds an exact table after
         * claiming its memory; a refused claim or allocation refuses promotion for good.
         */
        private void promoteExact() {
            if (rowCount <= 0L || rowCount > Integer.MAX_VALUE) {
                promotionRefused = true;
                return;
            }
            if (tryPromoteAffine()) {
                return;
            }
            if (singlePage) {
                promotionRefused = true;
                return;
            }
            int count = (int) rowCount;
            long requiredSlots = Math.max(2L, ((long) count) << 1);
            if (requiredSlots > (1L << 30)) {
                promotionRefused = true;
                return;
            }
            int tableLength = 1;
            while (tableLength < requiredSlots) {
                tableLength <<= 1;
            }
            // Slots store ordinal + 1, so short slots allow at most 65534 rows and the stored
            // value fits an unsigned short.
            boolean shortSlots = count <= 0xFFFE;
            long slotBytes = shortSlots
                ? CsfAdaptiveMemory.shortArrayBytes(tableLength)
                : CsfAdaptiveMemory.intArrayBytes(tableLength);
            // Keys and references need one long each per row, plus the slot table.
            long bytes = Math.addExact(
                Math.multiplyExact(CsfAdaptiveMemory.longArrayBytes(count), 2L), slotBytes);
            long claim = CsfAdaptiveMemory.tryClaim(bytes);
            if (claim == 0L) {
                promotionRefused = true;
                return;
            }
            long[] keys = CsfAdaptiveMemory.tryLongArray(null, count);
            long[] references = CsfAdaptiveMemory.tryLongArray(null, count);
            short[] shortTable = shortSlots ? CsfAdaptiveMemory.tryShortArray(null, tableLength) : null;
            int[] intTable = shortSlots ? null : CsfAdaptiveMemory.tryIntArray(null, tableLength);
            if (keys == null || references == null || (shortSlots && shortTable == null) || (!shortSlots && intTable == null)) {
                CsfAdaptiveMemory.releaseClaim(claim);
                promotionRefused = true;
                return;
            }
            try {
                KeyCursor cursor = new KeyCursor(owner, partition, false);
                int ordinal = 0;
                int mask = tableLength - 1;
                while (cursor.advance()) {
                    if (ordinal >= count) {
                        throw new IllegalStateException("partition key cursor exceeded its row count");
                    }
                    long key = cursor.key();
                    keys[ordinal] = key;
                    references[ordinal] = cursor.localReference();
                    int slot = mix(key) & mask;
                    if (shortSlots) {
                        while (shortTable[slot] != 0) {
                            slot = (slot + 1) & mask;
                        }
                        shortTable[slot] = (short) (ordinal + 1);
                    } else {
                        while (intTable[slot] != 0) {
                            slot = (slot + 1) & mask;
                        }
                        intTable[slot] = ordinal + 1;
                    }
                    ordinal++;
                }
                if (ordinal != count) {
                    throw new IllegalStateException(
                        "partition key cursor produced " + ordinal + " of " + count + " rows");
                }
                exactKeys = keys;
                exactReferences = references;
                exactShortSlots = shortTable;
                exactIntSlots = intTable;
                exactMask = mask;
                claimedBytes = claim;
                exactReady = true;
                // Restart the pressure countdown for the new table.
                pressureCountdown = PRESSURE_CHECK_INTERVAL;
                CsfAdaptiveMemory.recordPromotion();
            } catch (RuntimeException | Error failure) {
                CsfAdaptiveMemory.releaseClaim(claim);
                throw failure;
            }
        }

        /**
         * Polls memory pressure every 256 calls while the exact table exists; under pressure the
         * table is dropped and re-promotion refused.
         */
        private void checkPressure() {
            if (exactReady && --pressureCountdown <= 0) {
                pressureCountdown = PRESSURE_CHECK_INTERVAL;
                if (CsfAdaptiveMemory.underPressure()) {
                    dropExact();
                    promotionRefused = true;
                }
            }
        }

        private void dropExact() {
            exactReady = false;
            exactKeys = null;
            exactReferences = null;
            exactShortSlots = null;
            exactIntSlots = null;
            exactMask = 0;
            if (claimedBytes != 0L) {
                long claim = claimedBytes;
                claimedBytes = 0L;
                CsfAdaptiveMemory.releaseClaim(claim);
            }
        }

        @Override
        public void close() {
            if (!closed) {
                closed = true;
                dropExact();
                LookupCursor cursor = packedCursor;
                packedCursor = null;
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        private void ensureOpen() {
            if (closed) {
                throw new IllegalStateException("partition lookup is closed");
            }
        }

        /**
         * Four probes per row, clamped to [8192, 1,048,576]. Example: 5,000 rows give 20,000 and
         * 1,000 rows give 8192.
         */
        private static int promotionThreshold(long rows) {
            if (rows <= 0L) {
                return Integer.MAX_VALUE;
            }
            long scaledRows = rows > Long.MAX_VALUE / 4L ? Long.MAX_VALUE : rows * 4L;
            long threshold = Math.max(MIN_BATCH_PROMOTION_PROBES, scaledRows);
            return (int) Math.min(MAX_BATCH_PROMOTION_PROBES, threshold);
        }

        /**
         * A cheap sample must look affine before every key is checked; any mismatch leaves the
         * lookup unpromoted so the exact table can still be tried.
         */
        private boolean tryPromoteAffine() {
            AffineLayout candidate = affineCandidate(owner, partition, rowCount);
            if (!candidate.affine) {
                return false;
            }
            KeyCursor cursor = new KeyCursor(owner, partition, false);
            long ordinal = 0L;
            while (cursor.advance()) {
                if (cursor.key() != candidate.first + ordinal * candidate.stride) {
                    return false;
                }
                ordinal++;
            }
            if (ordinal != rowCount) {
                throw new IllegalStateException(
                    "affine verification produced " + ordinal + " of " + rowCount + " rows");
            }
            affineFirst = candidate.first;
            affineStride = candidate.stride;
            affine = true;
            CsfAdaptiveMemory.recordPromotion();
            return true;
        }

        /**
         * Samples keys at ordinals 0, 1 and rows - 1 and at the quarter, middle and three-quarter
         * points against first + ordinal * stride, with stride = key(1) - key(0). Example: 100
         * rows also check ordinals 25, 50 and 74.
         */
        private static AffineLayout affineCandidate(ImmutablePagedQuadCsfIndex owner, int partition, long rows) {
            if (rows == 0L) {
                return AffineLayout.NONE;
            }
            KeyDomain domain = new KeyDomain(owner, partition);
            long first = domain.keyAt(0L);
            if (rows == 1L) {
                return new AffineLayout(true, first, 0L);
            }
            long second = domain.keyAt(1L);
            long stride = second - first;
            if (stride == 0L || first + (rows - 1L) * stride != domain.keyAt(rows - 1L)) {
                return new AffineLayout(false, first, stride);
            }
            long quarter = rows >>> 2;
            long middle = rows >>> 1;
            long threeQuarter = rows - 1L - quarter;
            if (domain.keyAt(quarter) != first + quarter * stride
                || domain.keyAt(middle) != first + middle * stride
                || domain.keyAt(threeQuarter) != first + threeQuarter * stride) {
                return new AffineLayout(false, first, stride);
            }
            return new AffineLayout(true, first, stride);
        }

        /**
         * Same mixing as mixShared.
         */
        private static int mix(long value) {
            long mixed = value * 0x9E3779B97F4A7C15L;
            return (int) (mixed ^ (mixed >>> 32));
        }

        private record AffineLayout(boolean affine, long first, long stride) {
            private static final AffineLayout NONE = new AffineLayout(false, 0L, 0L);
        }
    }

	/**
	 * Mutable single-owner cursor caching one page's row directory in native memory: first and
	 * last row, row count, row ID array and optional radix index. Lookups that stay on the page
	 * skip the shard and page searches; close releases the native search state.
	 */
	@Experimental
	public static final class LookupCursor implements AutoCloseable {

		private ImmutablePagedQuadCsfIndex owner;

		private long rowIdsAddress;

		private long rowRadixAddress;

		private long pageFirstRow;

		private long pageLastRow;

		private int partition = -1;

		private int globalPage = -1;

		private int rowCount;

		private int rowRadixBits;

		private int pageLookups;

		private boolean reusablePage;

		private PackedLongVector.NativeSearchState searchState;

		/**
		 * Reads the page header: offset 40 first row, 48 last row, 24 row count, 80 row ID offset,
		 * 148 radix offset, 156 radix descriptor and 6 the flags. An existing native search state
		 * is rebound to the new page instead of being recreated.
		 */
		private void pageChanged(final ImmutablePagedQuadCsfIndex owner, final int partition, final int globalPage,
				final long pageAddress) {
			this.owner = owner;
			this.pageFirstRow = UnsafeAccess.getLongLE(pageAddress + 40L);
			this.pageLastRow = UnsafeAccess.getLongLE(pageAddress + 48L);
			this.partition = partition;
			this.globalPage = globalPage;
			this.rowCount = UnsafeAccess.getIntLE(pageAddress + 24L);
			final int rowIdsOffset = UnsafeAccess.getIntLE(pageAddress + 80L);
			this.rowIdsAddress = pageAddress + rowIdsOffset;
			final int descriptor = UnsafeAccess.getIntLE(pageAddress + 156L);
			this.rowRadixBits = CompactCsfPageAccelerators.rowRadixBits(descriptor);
			this.rowRadixAddress = rowRadixBits == 0 ? 0L
					: pageAddress + UnsafeAccess.getIntLE(pageAddress + 148L);
			final int flags = UnsafeAccess.getUnsignedShortLE(pageAddress + 6L);
			// pages with the low flag bit set are not reused across lookups
			this.reusablePage = (flags & 1) == 0;
			this.pageLookups = 0;
			final PackedLongVector.NativeSearchState state = searchState;
			if (state != null) {
				bindSearchState(state);
			}
		}

		/**
		 * True only on a reusable page of the same index and partition whose unsigned row range
		 * includes row.
		 */
		private boolean covers(final ImmutablePagedQuadCsfIndex owner, final int partition, final long row) {
			return reusablePage && this.owner == owner && this.partition == partition
					&& Long.compareUnsigned(pageFirstRow, row) <= 0
					&& Long.compareUnsigned(row, pageLastRow) <= 0;
		}

		/**
		 * Uses a native search state once one exists; otherwise a direct native binary search,
		 * with the radix index when the page has one. The state is created on the second lookup of
		 * a reusable page with at least 64 rows, so one-off lookups do not pay for it.
		 */
		private int findRowCached(final long row) {
			final PackedLongVector.NativeSearchState state = searchState;
			if (state != null) {
				return state.binarySearchUnsigned(row);
			}
			final int result = rowRadixBits == 0
					? PackedLongVector.nativeBinarySearchUnsigned(rowIdsAddress, rowCount, row)
					: PackedLongVector.nativeBinarySearchUnsigned(rowIdsAddress, rowCount, row, rowRadixAddress,
							rowRadixBits);
			if (reusablePage && rowCount >= 64 && ++pageLookups == 2) {
				final PackedLongVector.NativeSearchState created = PackedLongVector.tryNativeSearchState();
				if (created != null) {
					searchState = created;
					bindSearchState(created);
				}
			}
			return result;
		}

		private void bindSearchState(final PackedLongVector.NativeSearchState state) {
			if (rowRadixBits == 0) {
				state.bindUnindexedSearch(rowIdsAddress, rowCount);
			} else {
				state.bindNativeSearch(rowIdsAddress, rowCount, rowRadixAddress, rowRadixBits);
			}
		}

		/**
		 * Releases the native search state and forgets the page, so covers fails until the next
		 * bind.
		 */
		@Override
		public void close() {
			final PackedLongVector.NativeSearchState state = searchState;
			searchState = null;
			if (state != null) {
				state.close();
			}
			owner = null;
			partition = -1;
			globalPage = -1;
			rowIdsAddress = 0L;
			rowRadixAddress = 0L;
			rowCount = 0;
			pageLookups = 0;
			reusablePage = false;
		}
	}

	/**
	 * Lookup cursor that is its own page reader and switches to a decoded copy of the page's row
	 * IDs once enough lookups hit one page, optionally adding an accelerator of decodedLookupKind.
	 */
	static final class AcceleratedLookupCursor extends CompactCsfPageReader {

		private final CsfRowLookupAccelerators.Kind decodedLookupKind;

		private ImmutablePagedQuadCsfIndex owner;

		private long pageFirstRow;

		private long pageLastRow;

		private int partition = -1;

		private int shard = -1;

		private int localPage = -1;

		private int pageLookups;

		private int decodedRowCount;

		private int lastRowOrdinal = -1;

		private boolean reusablePage;

		private long[] decodedRows;

		private CsfRowLookupAccelerators.Index decodedLookup;

		AcceleratedLookupCursor(final CsfRowLookupAccelerators.Kind decodedLookupKind) {
			this.decodedLookupKind = Objects.requireNonNull(decodedLookupKind, "decodedLookupKind");
		}

		private void pageChanged(final ImmutablePagedQuadCsfIndex owner, final int partition, final int shard,
				final int localPage) {
			this.owner = owner;
			this.pageFirstRow = firstRow();
			this.pageLastRow = lastRow();
			this.partition = partition;
			this.shard = shard;
			this.localPage = localPage;
			this.pageLookups = 0;
			this.decodedRowCount = 0;
			this.lastRowOrdinal = -1;
			this.reusablePage = !continuation();
			this.decodedLookup = null;
		}

		private boolean covers(final ImmutablePagedQuadCsfIndex owner, final int partition, final long row) {
			return reusablePage && this.owner == owner && this.partition == partition
					&& Long.compareUnsigned(pageFirstRow, row) <= 0
					&& Long.compareUnsigned(row, pageLastRow) <= 0;
		}

		/**
		 * Decodes the rows once the lookups so far times the probes per packed search reach the
		 * row count. Example: 1000 rows take 10 probes per search, so decoding happens on the
		 * 101st lookup of the page.
		 */
		private int findRowCached(final long row) {
			if (decodedRowCount != 0) {
				return findDecodedRow(row);
			}
			final int rowCount = rowCount();
			final int packedProbes = 32 - Integer.numberOfLeadingZeros(rowCount);
			// decode the page's rows once the packed probes spent so far reach the row count
			if ((long) pageLookups++ * packedProbes >= rowCount) {
				if (decodedRows == null) {
					// Sized for 1024 rows, the most a local reference can address in one page.
					decodedRows = new long[1024];
				}
				copyRowsTo(decodedRows);
				decodedRowCount = rowCount;
				if (decodedLookupKind == CsfRowLookupAccelerators.Kind.BINARY) {
					decodedLookup = null;
				} else {
					final CsfRowLookupAccelerators.Index built = CsfRowLookupAccelerators.build(decodedLookupKind,
							decodedRows, rowCount);
					// A build that falls back to binary search is discarded, so selectedKind
					// reports binary.
					decodedLookup = built.kind() == CsfRowLookupAccelerators.Kind.BINARY ? null : built;
				}
				return findDecodedRow(row);
			}
			return super.findRow(row);
		}

		/**
		 * Checks the last hit and its neighbor toward the target first, which serves ascending or
		 * repeated lookups in one or two comparisons. If the target falls strictly between them it
		 * is absent; otherwise the binary search range is narrowed to the side past the neighbor.
		 */
		private int findDecodedRow(final long target) {
			int low = 0;
			int high = decodedRowCount - 1;
			if (lastRowOrdinal >= 0) {
				final int comparison = Long.compareUnsigned(decodedRows[lastRowOrdinal], target);
				if (comparison == 0) {
					return lastRowOrdinal;
				}
				final int adjacent = lastRowOrdinal + (comparison < 0 ? 1 : -1);
				if (adjacent >= 0 && adjacent < decodedRowCount) {
					final int adjacentComparison = Long.compareUnsigned(decodedRows[adjacent], target);
					if (adjacentComparison == 0) {
						lastRowOrdinal = adjacent;
						return adjacent;
					}
					// Example: last hit holds 40, the next row 50, target 45: 40 < 45 < 50, so no
					// row can match.
					if (comparison < 0 && adjacentComparison > 0 || comparison > 0 && adjacentComparison < 0) {
						return -1;
					}
				}
				if (decodedLookup == null) {
					if (comparison < 0) {
						low = Math.min(decodedRowCount, adjacent + 1);
					} else {
						high = Math.max(-1, adjacent - 1);
					}
				}
			}
			final int found = decodedLookup != null ? decodedLookup.find(target)
					: binarySearchUnsigned(decodedRows, low, high, target);
			if (found >= 0) {
				lastRowOrdinal = found;
			}
			return found;
		}

		private static int binarySearchUnsigned(final long[] rows, int low, int high, final long target) {
			while (low <= high) {
				final int mid = (low + high) >>> 1;
				final int comparison = Long.compareUnsigned(rows[mid], target);
				if (comparison < 0) {
					low = mid + 1;
				} else if (comparison > 0) {
					high = mid - 1;
				} else {
					return mid;
				}
			}
			return -1;
		}

		CsfRowLookupAccelerators.Kind selectedKind() {
			return decodedLookup != null ? decodedLookup.kind() : CsfRowLookupAccelerators.Kind.BINARY;
		}
	}

	/**
	 * Page reader bound to a caller-supplied page address and local row; it reads the row's fibers
	 * (neighbor and context count) from a quad offset and remembers where the last copy stopped,
	 * so sequential copies avoid a new seek.
	 */
	@Experimental
	public static final class BorrowedPageReader extends CompactCsfPageReader {

		private int row;

		private int nextFiber;

		private int skipContexts;

		private long nextQuad;

		private long edgeCount;

		private long previousNeighbor;

		private boolean bound;

		public void bind(final long pageAddress, final int localRow) {
			bound = false;
			bindTrusted(pageAddress);
			row = localRow;
			edgeCount = rowQuadCount(row);
			skipContexts = 0;
			nextFiber = 0;
			previousNeighbor = 0L;
			nextQuad = 0L;
			bound = true;
		}

		public int copyFibers(final long fromQuad, final int maximum, final long[] values,
				final long[] weights) {
			if (!bound || fromQuad < 0L || fromQuad > edgeCount || maximum < 0
					|| maximum > values.length || maximum > weights.length) {
				throw new IllegalArgumentException("invalid borrowed page fiber range");
			}
			if (maximum == 0 || fromQuad == edgeCount) {
				return 0;
			}
			// Seeking forward continues from the remembered fiber; seeking backward restarts from
			// fiber 0.
			if (fromQuad != nextQuad) {
				final boolean forward = fromQuad > nextQuad;
				final int fromFiber = forward ? nextFiber : 0;
				final int skip = Math.toIntExact(forward ? fromQuad - nextQuad : fromQuad);
				// high 32 bits hold the fiber, low 32 bits the contexts to skip within it
				final long position = seekFollowingFiber(row, fromFiber, skip);
				final int fiber = (int) (position >>> 32);
				// The neighbor before the target fiber is needed to decode the fibers after it.
				previousNeighbor = neighborBeforeFollowingFiber(row, fromFiber, fiber,
						forward ? previousNeighbor : 0L);
				nextFiber = fiber;
				skipContexts = (int) position;
				nextQuad = fromQuad;
			}
			final int copied = super.copyFollowingFibers(row, nextFiber, maximum, previousNeighbor, values, 0,
					weights, 0);
			if (copied > 0) {
				// The first fiber may be partly consumed, so the contexts skipped inside it come
				// off its weight. Example: fromQuad lands 2 contexts into a fiber of 5, so its
				// weight is reported as 3.
				weights[0] -= skipContexts;
				skipContexts = 0;
				for (int i = 0; i < copied; i++) {
					nextQuad = Math.addExact(nextQuad, weights[i]);
				}
				nextFiber += copied;
				previousNeighbor = values[copied - 1];
			}
			return copied;
		}
	}

	/** Cursor over the quads of one first-coordinate row, which may span a chain of extent pages. */
	@Experimental
	public static final class RowCursor extends CompactCsfPageReader {
		private ImmutablePagedQuadCsfIndex owner;
		private long localReference;
		/**
		 * Context the cursor was resolved with, or -1 for an unfiltered resolve.
		 */
		private long boundContext = -1L;
		/**
		 * True after resolveContextSlice; lets nextContextCandidate skip extents.
		 */
		private boolean contextSlice;
		/**
		 * End ordinal of the extent found by the last nextContextCandidate call.
		 */
		private long candidateEnd;
		private int firstPageId, firstLocalRow;
		private long expectedRow, edgeCount;
		private boolean orderedIntegerDomain, singlePageRow;
		private int locatedLocalRow, locatedLocalOrdinal;
		private int loadedPageId = -1;
		/**
		 * For multi-page rows, the page ID and first quad ordinal of each extent; unused when
		 * singlePageRow is set.
		 */
		private int[] extentPageIds;
		private long[] extentStarts;
		private int extentCount;
		/**
		 * Next quad ordinal of the sequential fiber copy, or -1 when copyFibers must seek first.
		 */
		private long borrowedNextQuad = -1L;
		private int borrowedExtent, borrowedFiber, borrowedSkipContexts;
		private long borrowedPreviousNeighbor;

		public long edgeCount() {
			ensureResolved();
			return edgeCount;
		}

		/**
		 * Returns the first ordinal at or after fromOrdinal that may hold rawContext and sets
		 * contextCandidateEnd to the end of that extent; edgeCount means no candidate. Only
		 * context-slice resolutions skip; otherwise fromOrdinal comes back unchanged with the
		 * whole row as the candidate.
		 */
		public long nextContextCandidate(long fromOrdinal, long rawContext) {
			ensureResolved();
			if (fromOrdinal < 0L || fromOrdinal > edgeCount) {
				throw new IllegalArgumentException("fromOrdinal out of range: " + fromOrdinal);
			}
			candidateEnd = edgeCount;
			if (!contextSlice || rawContext < 0L || fromOrdinal == edgeCount) {
				return fromOrdinal;
			}
			if (singlePageRow) {
				return CompactCsfPageReader.mayContainContext(owner.pageAddress(firstPageId), rawContext)
						? fromOrdinal
						: edgeCount;
			}
			for (int index = extentIndexOf(fromOrdinal); index < extentCount; index++) {
				if (CompactCsfPageReader.mayContainContext(owner.pageAddress(extentPageIds[index]), rawContext)) {
					candidateEnd = index + 1 < extentCount ? extentStarts[index + 1] : edgeCount;
					return Math.max(fromOrdinal, extentStarts[index]);
				}
			}
			return edgeCount;
		}

		public long contextCandidateEnd() {
			return candidateEnd;
		}

		/**
		 * End of the extent holding fromOrdinal, or the row's end for single-page rows.
		 */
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
			// Flag bit 4 at offset 6 marks a common context, stored as a long at offset 72, the
			// same fields PageCursor reads.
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

		/**
		 * Copies fibers (neighbor and quad count) from quad fromOrdinal across the row's extent
		 * pages, resuming where the last copy stopped when fromOrdinal equals it. A fiber split
		 * across two pages is reported as two entries here.
		 */
		public int copyFibers(long fromOrdinal, int maximum, long[] neighbors, long[] fiberQuadCounts) {
			ensureResolved();
			if (fromOrdinal < 0L || fromOrdinal > edgeCount || maximum < 0 || maximum > neighbors.length
					|| maximum > fiberQuadCounts.length) {
				throw new IllegalArgumentException("invalid borrowed row fiber range");
			}
			if (maximum == 0 || fromOrdinal == edgeCount) {
				return 0;
			}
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
				// At the end of a page's fibers, move to the next extent, whose row starts at
				// local row 0 with no previous neighbor.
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

		/**
		 * Seeks the sequential fiber position to ordinal: a forward move within the same extent
		 * continues from the current fiber, anything else restarts at the extent's first fiber.
		 * seekFollowingFiber packs the fiber in the high 32 bits and the contexts to skip in the
		 * low 32.
		 */
		private void positionBorrowed(long ordinal) {
			int targetExtent = singlePageRow ? 0 : extentIndexOf(ordinal);
			boolean forward = borrowedNextQuad >= 0L && ordinal > borrowedNextQuad
					&& targetExtent == borrowedExtent;
			loadPage(singlePageRow ? firstPageId : extentPageIds[targetExtent]);
			int localRow = targetExtent == 0 ? firstLocalRow : 0;
			int local = Math.toIntExact(forward ? ordinal - borrowedNextQuad
					: ordinal - (singlePageRow ? 0L : extentStarts[targetExtent]));
			int fromFiber = forward ? borrowedFiber : 0;
			long position = seekFollowingFiber(localRow, fromFiber, local);
			int fiber = (int) (position >>> 32);
			borrowedPreviousNeighbor = neighborBeforeFollowingFiber(localRow, fromFiber, fiber,
					forward ? borrowedPreviousNeighbor : 0L);
			borrowedExtent = targetExtent;
			borrowedFiber = fiber;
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

		/**
		 * Copies pairs from fromOrdinal, crossing extents for multi-page rows; either target may
		 * be null to skip that column. Example: extents starting at 0 and 500, with fromOrdinal
		 * 480 and length 50, copy 20 pairs from the first page and 30 from the second.
		 */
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

		/**
		 * First ordinal at or after fromOrdinal whose (neighbor, context) is not below the given
		 * pair, searched extent by extent and moving on when a page's search runs off its end.
		 */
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
				if (found < pageEdges) {
					return global + found;
				}
			}
			return edgeCount;
		}

		/**
		 * Unpacks the reference, loads its page and rejects rows past the page or on a
		 * continuation page. Only a page's last row can continue, so only then is the chain of
		 * following continuation pages walked, recording each extent's page and first ordinal and
		 * summing quads. Resolving the same reference again without a filter returns at once.
		 */
		private void resolve(ImmutablePagedQuadCsfIndex owner, long localReference) {
			if (this.owner == owner && this.localReference == localReference && boundContext < 0L) {
				return;
			}
			borrowedNextQuad = -1L;
			if (this.owner != owner) {
				this.owner = owner;
				this.localReference = Long.MIN_VALUE;
				loadedPageId = -1;
			}
			int pageId = ImmutablePagedQuadCsfIndex.unpackPageId(localReference);
			int localRow = ImmutablePagedQuadCsfIndex.unpackLocalRow(localReference);
			loadPage(pageId);
			if (localRow >= rowCount() || continuation()) {
				throw new IllegalArgumentException("CSF handle does not identify a first-row coordinate");
			}
			boolean lastRow = localRow == rowCount() - 1;
			// Only the last row's coordinate is read, since only it can continue; other rows use 0
			// and never enter the chain.
			long row = lastRow ? lastRow() : 0L;
			long count = rowQuadCount(localRow);
			boolean ordered = allOrderedIntegerNeighbors();
			extentCount = 0;
			int currentPage = lastRow ? nextExtentPageId(pageId, row) : -1;
			boolean singlePage = currentPage == -1;
			// Multi-page rows register the first page as extent 0 at ordinal 0.
			if (!singlePage) {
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

		/**
		 * Walks the same chain as the unfiltered resolve but keeps only pages whose context
		 * summary may hold rawContext, so edgeCount and the extents cover only those pages. Header
		 * fields are read by offset to decide continuation without loading pages that are left
		 * out.
		 */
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
						// The first matching page becomes an extent only once a second matching
						// page appears.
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
				// On a continuation page the row goes on only when it is the page's only row.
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
		 * Binds the whole extent chain from page headers alone, without loading pages, and records
		 * the context so nextContextCandidate can skip extents. The ordered flag is bit 5 at
		 * offset 6 of each page.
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

		/**
		 * Maps a row ordinal to the page and local position holding it; allowEnd also admits
		 * edgeCount itself.
		 */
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
			if (ordinal >= edgeCount) {
				throw new IllegalStateException("CSF extent chain does not contain ordinal " + ordinal);
			}
			int index = extentIndexOf(ordinal);
			loadPage(extentPageIds[index]);
			locatedLocalRow = index == 0 ? firstLocalRow : 0;
			locatedLocalOrdinal = (int) (ordinal - extentStarts[index]);
		}

		/**
		 * Last extent whose start is at most ordinal, with an upper-biased midpoint so the loop
		 * ends. Example: starts [0, 500, 900] and ordinal 700 give extent 1.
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

		/**
		 * Grows both arrays together, doubling from 4.
		 */
		private void addExtent(int pageId, long start) {
			if (extentPageIds == null) {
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
		 * The next page continues the row only when the current page's last row is it and the next
		 * page is a continuation for it.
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
		 * Skips reloading when the page is already in this reader.
		 */
		private void loadPage(int pageId) {
			if (loadedPageId != pageId) {
				owner.page(pageId, this);
				loadedPageId = pageId;
			}
		}
	}

	/**
	 * Read-only view of one partition's head-row keys by ordinal, offering cursors and ordinal
	 * searches.
	 */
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

		/**
		 * A cursor that skips rows whose pages cannot hold rawContext.
		 */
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

		/**
		 * Sums the page counts of the partition's shards, continuation pages included.
		 */
		public long pageCount() {
			int start = owner.partitionShardStarts[partition];
			int end = start + owner.partitionShardCounts[partition];
			long pages = 0L;
			for (int shard = start; shard < end; shard++) {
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

		/**
		 * Same two binary searches as localReferenceAtOrdinal, returning the row ID instead of a
		 * reference.
		 */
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

		/**
		 * Binary search by ordinal that calls keyAt at each step, so each step does two more
		 * binary searches; returns keyCount when every key is smaller.
		 */
		public long lowerBoundOrdinal(long key) {
			long low = 0, high = keyCount();
			while (low < high) {
				long mid = (low + high) >>> 1;
				if (Long.compareUnsigned(keyAt(mid), key) < 0) {
					low = mid + 1;
				} else {
					high = mid;
				}
			}
			return low;
		}

		/**
		 * Binary search for an exact unsigned match, calling keyAt at each step.
		 */
		public boolean contains(long key) {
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
		 * Skips whole shards until the one holding the first requested page.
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
			ready = false;
			while (pagesRemaining > 0L && shardIndex < shardEnd) {
				CsfShard shard = owner.shards[shardIndex];
				if (localPage < shard.pageCount()) {
					headerAddress = shard.validatedPageAddress(localPage++);
					pagesRemaining--;
					ready = true;
					return true;
				}
				shardIndex++;
				localPage = 0;
			}
			return false;
		}

		/**
		 * Header offset 24 holds the page's row count, the same field LookupCursor reads.
		 */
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

		/**
		 * Counts the page's pairs with the given context, or returns at most 1 when distinct. A
		 * page with a common context answers from its header; others copy contexts row by row in
		 * chunks of 256.
		 */
		public long countContext(long context, boolean distinct) {
			ensurePageReady();
			if (hasCommonContext()) {
				long count = commonContext() == context ? quads() : 0L;
				return distinct ? Math.min(1L, count) : count;
			}
			ensurePayloadBound();
			if (countContexts == null) {
				countContexts = new long[256];
			}
			long total = 0L;
			for (int r = 0; r < rowCount(); r++) {
				int n = rowQuadCount(r);
				for (int off = 0; off < n;) {
					int chunk = Math.min(countContexts.length, n - off);
					int copied = copyRow(r, off, chunk, null, 0, countContexts, 0);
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
			bindTrusted(headerAddress);
		}

		private void ensurePageReady() {
			if (!ready) {
				throw new IllegalStateException("page cursor is not positioned on a page");
			}
		}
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
		/**
		 * Second reader for extent pages, so this cursor's own loaded page stays on the head row.
		 */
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
		/**
		 * Run ordinal whose neighbor is cached, with its page, row and local position; -1 when
		 * none.
		 */
		private long cachedPairOrdinal = -1;
		private long cachedNeighbor;
		private long cachedContext;
		private long cachedContextOrdinal = -1;
		private int cachedPairPageId;
		private int cachedPairRow;
		private int cachedPairLocal;
		/**
		 * Without edge counts the cursor yields only keys and references, and run accessors throw.
		 */
		private final boolean includeEdgeCount;
		/**
		 * Context filter; -1 means none.
		 */
		private long boundContext = -1;
		private long ordinal;
		private boolean ready;

		private KeyCursor(ImmutablePagedQuadCsfIndex owner, int partition, boolean includeEdgeCount) {
			this(owner, partition, includeEdgeCount, 0L, owner.partitionRowCounts[partition]);
		}

		/**
		 * A nonzero start ordinal is located with localReferenceAtOrdinal and turned into shard,
		 * page and row; an empty window starts exhausted.
		 */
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
			if (fromOrdinal == toOrdinal) {
				this.shardIndex = shardEnd;
			} else if (fromOrdinal != 0L) {
				long reference = owner.localReferenceAtOrdinal(partition, fromOrdinal, new OrdinalCursor());
				int pageId = unpackPageId(reference);
				shardIndex = owner.shardForPage(pageId);
				localPage = pageId - owner.shardFirstPageIds[shardIndex];
				localRow = unpackLocalRow(reference);
			}
		}

		/**
		 * Moves to the next head row, skipping continuation pages. With a bound context, a page
		 * whose summary cannot hold the context is skipped without loading, except its last row
		 * when a continuation page may still hold it.
		 */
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
						if (shard.pageIsContinuation(localPage)) {
							localPage++;
							localRow = 0;
							continue;
						}
						if (!mayContainContext(address, boundContext)) {
							int rows = UnsafeAccess.getIntLE(address + 24L);
							long last = UnsafeAccess.getLongLE(address + 48L);
							int pageId = owner.shardFirstPageIds[shardIndex] + localPage;
							// The last row stays a candidate when its continuation pages may hold
							// the context.
							int candidate = owner.rowMayContainContext(pageId, address, last, boundContext) ? rows - 1
									: rows;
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
							// Positions on the page's last row using the header value without
							// loading the page; ensureRunReady loads it if run data is needed.
							position(last, pageId, localRow);
							return true;
						}
					}
					load(shard);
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
		 * Resets cached run data and moves localRow and ordinal past the row.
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
			// Batch path: copies keys and per-page quad counts in runs within one page. Only a
			// page's last row may have extent pages, so only its count is corrected by
			// countExtentEdges.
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
					batch = (int) Math.min(batch, endOrdinal - ordinal);
					int output = copied;
					int pageId = owner.shardFirstPageIds[shardIndex] + localPage;
					int firstRow = localRow;
					copyRows(firstRow, batch, rootTarget, rootOffset + output);
					copyRowQuadCounts(firstRow, batch, countTarget, countOffset + output);
					if (firstRow + batch == rowCount()) {
						int last = output + batch - 1;
						long root = rootTarget[rootOffset + last];
						countTarget[countOffset + last] = countExtentEdges(pageId, root,
								countTarget[countOffset + last]);
					}
					copied += batch;
					localRow += batch;
					ordinal += batch;
					// The cursor ends on the last row copied, as if advance had stopped there.
					int lastOutput = copied - 1;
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

		/**
		 * Reuses the page found by ensurePair; when it is an extent page it is reloaded into the
		 * extent reader, which other calls may have moved.
		 */
		public long contextAt(long ordinal) {
			ensurePair(ordinal);
			if (cachedContextOrdinal != ordinal) {
				CompactCsfPageReader reader = this;
				if (cachedPairPageId != firstPageId) {
					reader = extentPage();
					owner.page(cachedPairPageId, reader);
				}
				cachedContext = reader.contextAtOrdinal(cachedPairRow, cachedPairLocal);
				cachedContextOrdinal = ordinal;
			}
			return cachedContext;
		}

		/**
		 * Walks the row's pages from the head page through its extent chain, copying the part of
		 * each page at or after fromOrdinal.
		 */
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
					if (!reader.continuation() || reader.firstRow() != key) {
						throw new IllegalStateException("CSF extent chain changes row coordinate");
					}
				}
				int pageEdges = reader.rowQuadCount(row);
				long pageEnd = global + pageEdges;
				if (fromOrdinal < pageEnd) {
					int localFrom = (int) Math.max(0L, fromOrdinal - global);
					int take = Math.min(requested - output, pageEdges - localFrom);
					int copied = reader.copyRow(row, localFrom, take, neighborTarget,
							neighborTarget == null ? 0 : neighborOffset + output, contextTarget,
							contextTarget == null ? 0 : contextOffset + output);
					if (copied != take) {
						throw new IllegalStateException("CSF key cursor copied " + copied + " of " + take);
					}
					output += copied;
				}
				global = pageEnd;
				pageId = nextExtentPageId(pageId, reader);
				row = 0;
			}
			return output;
		}

		/**
		 * Copies fibers (neighbor and multiplicity) from a quad offset across extent pages. When a
		 * page's first fiber has the same neighbor as the previous page's last, the two merge by
		 * adding multiplicities and shifting the rest left. Example: neighbor 7 with 3 contexts at
		 * a page end and 2 at the next page's start is reported once with 5.
		 */
		public int copyFibers(long fromOrdinal, int length, long[] neighborTarget, int neighborOffset,
				long[] multiplicityTarget, int multiplicityOffset) {
			ensureRunReady();
			if (length < 0 || fromOrdinal < 0L || fromOrdinal > edgeCount) {
				throw new IllegalArgumentException("invalid CSF key-cursor fiber-copy range");
			}
			// Targets must have room for length entries from their offsets, even when fewer fibers
			// are copied.
			if (neighborTarget == null || multiplicityTarget == null || neighborOffset < 0 || multiplicityOffset < 0 ||
					neighborOffset > neighborTarget.length - length ||
					multiplicityOffset > multiplicityTarget.length - length) {
				throw new IllegalArgumentException("invalid CSF key-cursor fiber-copy target range");
			}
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

		/**
		 * Finds the page and local position of a run ordinal by walking extents, and caches them
		 * with the neighbor.
		 */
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

		/**
		 * The head page's count for the row plus row 0 of each continuation page in the chain.
		 */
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
		 * Adds the row 0 counts of consecutive pages after pageId that continue root.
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

		/**
		 * Sums fiber counts over the pages, subtracting one at each page boundary where the same
		 * neighbor continues. Example: pages with neighbors [1, 4, 7] and [7, 9] give 3 + 2 - 1 =
		 * 4.
		 */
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
				count = Math.addExact(count, pageNeighbors - (first == previousLast ? 1L : 0L));
				previousLast = extent.neighborAtFiber(0, pageNeighbors - 1);
				next = nextExtentPageId(next, extent);
			}
			return count;
		}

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

		private CompactCsfPageReader extentPage() {
			CompactCsfPageReader reader = extentPage;
			if (reader == null) {
				reader = new CompactCsfPageReader();
				extentPage = reader;
			}
			return reader;
		}

		private void load(CsfShard shard) {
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
		 * Edge counts are computed lazily; under a context filter advance may not have loaded the
		 * head page, so it is loaded first.
		 */
		private void ensureRunReady() {
			ensureReady();
			if (!includeEdgeCount) {
				throw new IllegalStateException("coordinate-only key cursor does not resolve run contents");
			}
			if (edgeCount < 0L) {
				if (boundContext >= 0L) {
					owner.page(firstPageId, this);
				}
				edgeCount = countEdges();
			}
		}

	}

	/**
	 * Collects partition 0's heap page images in order for a page-level rewrite; the default
	 * emitMeasured encodes each on the heap.
	 */
	private static final class CollectingSink implements PageSink {
		final List<CompactCsfPageEncoder.PageImage> images = new ArrayList<>();

		@Override
		public void emit(int partition, CompactCsfPageEncoder.PageImage image, long firstRowOrdinal, int uniqueRows) {
			if (partition != 0) {
				throw new IllegalStateException("page-local collector received partition " + partition);
			}
			images.add(image);
		}

		@Override
		public void finish() {
		}
	}

	/**
	 * Running totals for a shard being sized: pages, capacity, used bytes, head rows, quads, row
	 * bounds, whether it starts with a continuation page, and one fingerprint per page, all sealed
	 * into a CsfShard.Plan.
	 */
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

		CsfShard.Plan seal() {
			return new CsfShard.Plan(pages, capacity, used, rows, quads, firstRow, lastRow, startsWithContinuation,
					Arrays.copyOf(pageFingerprints, pages));
		}

		private void ensurePageCapacity() {
			if (pages == pageFingerprints.length) {
				pageFingerprints = Arrays.copyOf(pageFingerprints, pageFingerprints.length * 2);
			}
		}

		/**
		 * 64-bit multiply-xor hash over every page byte.
		 */
		private static long pageFingerprint(byte[] bytes) {
			long fingerprint = 0xcbf29ce484222325L;
			for (byte value : bytes) {
				fingerprint = (fingerprint ^ Byte.toUnsignedLong(value)) * 0x100000001b3L;
			}
			return fingerprint;
		}
	}

	/**
	 * Groups emitted page layouts into shard plans per partition: a new shard starts when the
	 * current one has targetPages pages and the next page is a head page, or at the hard limit of
	 * 4096 pages, so continuation pages stay with their head page unless the limit intervenes.
	 */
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
		/**
		 * Lays out the partitions' shard plans consecutively and takes row and quad totals from
		 * the accumulators; untouched partitions stay at zero.
		 */
		BuildPlan plan(int predicateCount, PartitionAccumulator[] partitions) {
			int[] starts = new int[plans.length];
			int[] counts = new int[plans.length];
			long[] rows = new long[plans.length];
			long[] quads = new long[plans.length];
			int totalShards = 0;
			for (int partition = 0; partition < plans.length; partition++) {
				starts[partition] = totalShards;
				List<CsfShard.Plan> list = plans[partition];
				counts[partition] = list == null ? 0 : list.size();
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
	/**
	 * Writes pages into native shards in the plan's exact order: one writer per partition at a
	 * time, opened with a reservation of the planned native bytes and 192 modeled bytes, and
	 * finished once it holds the planned page count. Any divergence from the plan throws a
	 * mismatch.
	 */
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
			nextShardInPartition = plan.partitionShardStarts.clone();
			emittedPagesInShard = new int[plan.partitionShardStarts.length];
			writers = new CsfShard.Writer[plan.partitionShardStarts.length];
			shardFirstGlobalOrdinals = new long[plan.partitionShardStarts.length];
			// The index arrays' model is reserved at once and handed to the index in finish.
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
				shardFirstGlobalOrdinals[partition] = firstRowOrdinal;
			}
			CsfShard.Plan shardPlan = plan.shardPlans[globalShard];
			// Row ordinals are rebased to the shard's first row ordinal.
			writer.emit(image, firstRowOrdinal - shardFirstGlobalOrdinals[partition], uniqueRows);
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
		public void emitMeasured(int partition, CompactCsfPageEncoder encoder, CsfPageData.View data,
				CompactCsfPageEncoder.Layout layout, long firstRowOrdinal, int uniqueRows) {
			CsfShard.Writer writer = writer(partition, firstRowOrdinal);
			int globalShard = nextShardInPartition[partition];
			CsfShard.Plan shardPlan = plan.shardPlans[globalShard];
			// Native path: reserves room in the shard, encodes straight into it and commits the
			// page.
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
		/**
		 * Every partition must have closed its last writer and produced all its planned shards.
		 */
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
		 * Checks accepted row and quad totals against the plan and that every shard exists, then
		 * builds the index and hands it the shards and the reservation.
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
			// Ownership moves to the index, so close must release nothing afterwards.
			indexReservation = NO_RESERVATION;
			transferred = true;
			return index;
		}
		/**
		 * Closes open writers and releases finished shards and the reservation when no index was
		 * built; a second call does nothing.
		 */
		@Override
		public void close() {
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
	/**
	 * A null reservation means the budget refused, which is turned into an exception.
	 */
	private static MemoryReservation requireReservation(MemoryReservation reservation) {
		if (reservation == null) {
			throw new IllegalStateException("CSF memory budget refused an exact reservation");
		}
		return reservation;
	}
	/**
	 * Collects one partition's rows into page scratch and cuts them into pages: whole rows packed
	 * as many per page as fit, and rows too large for a page split into extent pages by fiber
	 * groups and then by contexts. It assigns partition-local row ordinals and keeps accepted row
	 * and quad totals.
	 */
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
		/**
		 * True while a row's extent is being emitted: pages after the first are marked
		 * continuation and carry no head row.
		 */
		private boolean extentOpen;
		private PartitionAccumulator(int partition, PageSink sink, LiteralDatatypeLookup literalDatatypeLookup) {
			this.partition = partition;
			this.sink = sink;
			encoder = new CompactCsfPageEncoder(literalDatatypeLookup);
		}
		void validateNextRow(long row) {
			if (hasRow && Long.compareUnsigned(lastRow, row) >= 0) {
				throw new IllegalStateException("partition rows must be strictly unsigned ascending");
			}
		}
		/**
		 * Starts a partition whose first row continues a row from an earlier fragment, with an open extent.
		 */
		long beginContinuation(long row) {
			if (hasRow || acceptedRows != 0L || acceptedQuads != 0L || !pending.isEmpty() || extentOpen) {
				throw new IllegalStateException(
						"a continuation row must be first in its CSF fragment partition");
			}
			lastRow = row;
			hasRow = true;
			extentOpen = true;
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
			// A continuation row already has its ordinal; a new row gets one now, and rows ahead
			// of it in scratch are written first so page order matches ordinal order.
			if (!continuation) {
				rowOrdinal = acceptRow(pending.rows[rowIndex]);
				// Earlier pending rows are emitted before the partial row.
				if (rowIndex > 0) {
					emitRows(pending, 0, rowIndex, pendingFirstRowOrdinal);
				}
			}
			acceptedQuads = Math.addExact(acceptedQuads, quads);
			emitSingleRow(pending, rowIndex, rowOrdinal);
			pending.clear();
			return rowOrdinal;
		}
		/**
		 * Ends a row: a split row's last piece is emitted and its extent closed, while a whole row
		 * is accepted and the scratch is flushed at 1024 rows or about 128 KiB.
		 */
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
			// 1024 rows is the most a local reference can address in one page.
			if (pending.rowCount >= 1024 || pending.roughBytes() >= PENDING_PAGE_ROUGH_BYTES) {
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
		/**
		 * Emits rows [fromRow, toRow) as pages: all at once if they fit, a lone oversized row as
		 * extent pages, otherwise the largest fitting prefix, repeating with the rest. Example: 10
		 * rows where only 6 fit give a page of 6, then the other 4 are tried again.
		 */
		private void emitRows(CsfPageData data, int fromRow, int toRow, long firstOrdinal) {
			while (fromRow < toRow) {
				pageView.rows(data, fromRow, toRow);
				if (encoder.tryMeasure(pageView, false, 0, layout)) {
					sink.emitMeasured(partition, encoder, pageView, layout, firstOrdinal, toRow - fromRow);
					return;
				}
				// A single row that cannot fit becomes an extent, closed here since no further
				// pieces follow.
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
		/**
		 * Emits one row as one or more extent pages; the first is a head page with one unique row
		 * and the rest are continuations.
		 */
		private void emitSingleRow(CsfPageData data, int rowIndex, long rowOrdinal) {
			if (rowIndex < 0 || rowIndex >= data.rowCount) {
				throw new IllegalArgumentException("extent row is out of range");
			}
			pageView.rows(data, rowIndex, rowIndex + 1);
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
		/**
		 * Splits one fiber's contexts by binary search for the longest range [from, mid) that
		 * fits, emits it and continues from there; a single context that cannot fit throws.
		 */
		private void emitSplitContextFiber(CsfPageData data, int rowIndex, int rowFiber, long rowOrdinal) {
			int sourceFiber = data.rowFiberStarts[rowIndex] + rowFiber;
			int total = data.fiberContextCounts[sourceFiber];
			int from = 0;
			while (from < total) {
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
		/**
		 * Largest row count in [1, n - 1] that fits one page, where n = toRow - fromRow; 0 when
		 * not even one row fits.
		 */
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
		/**
		 * Largest fiber end whose fibers [fromFiber, end) fit with all their contexts; fromFiber
		 * when not even one fiber fits.
		 */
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
		/**
		 * The first extent page is a head page counting one unique row; later ones are
		 * continuation pages counting zero.
		 */
		private void emitExtentPage(CsfPageData.View data, long rowOrdinal) {
			emitPage(data, extentOpen, rowOrdinal, extentOpen ? 0 : 1);
			extentOpen = true;
		}
		/**
		 * Measures again before emitting, since the layout is reused between measurements.
		 */
		private void emitPage(CsfPageData.View data, boolean continuation, long rowOrdinal, int uniqueRows) {
			if (!encoder.tryMeasure(data, continuation, 0, layout)) {
				throw new IllegalStateException("CSF split still exceeds the maximum page capacity");
			}
			sink.emitMeasured(partition, encoder, data, layout, rowOrdinal, uniqueRows);
		}
	}

}
