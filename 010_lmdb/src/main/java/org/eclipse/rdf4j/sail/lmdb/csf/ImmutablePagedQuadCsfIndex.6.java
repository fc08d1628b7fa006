package org.eclipse.rdf4j.sail.lmdb.csf;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;

@Experimental
@InternalUseOnly
public final class ImmutablePagedQuadCsfIndex implements AutoCloseable {

    private final int[] partitionShardStarts;
    private final int[] partitionShardCounts;
    private final long[] partitionRowCounts;
    private final CsfShard[] shards;
    private final int[] shardFirstPageIds;
    private final int pageCount;
    /**
     * The reference count starts at 1.
     */
    private final AtomicLong references = new AtomicLong(1);

    @Experimental
    public static final class SharedPartitionLookup implements AutoCloseable {

        private static long decodeThreshold(long rows) {
            // An empty partition never reaches the threshold. Otherwise the threshold is the row
            // count, with a floor of 4096.
            if (rows <= 0L) {
                return Long.MAX_VALUE;
            }
            return Math.max(4096L, rows);
        }

        private static long exactThreshold(long rows) {
            if (rows <= 0L) {
                return Long.MAX_VALUE;
            }
            // The threshold is twice the row count, saturating, with a floor of 8192. An empty
            // partition gets Long.MAX_VALUE.
            long scaled = rows > Long.MAX_VALUE / 2L ? Long.MAX_VALUE : rows * 2L;
            return Math.max(8192L, scaled);
        }

        private static int mixShared(long value) {
            long mixed = value * 0x9E3779B97F4A7C15L;
            return (int) (mixed ^ (mixed >>> 32));
        }

        private record Analysis(boolean affine, long first, long affineStride, long unit, int denseRange) {
            private static final Analysis EMPTY = new Analysis(false, 0L, 0L, 0L, 0);
        }

        private record DirectOrdinalLayout(boolean direct, int firstPage) {
            /**
             * A firstPage of -1 goes with direct = false.
             */
            private static final DirectOrdinalLayout NONE = new DirectOrdinalLayout(false, -1);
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
        private static final int MIN_BATCH_PROMOTION_PROBES = 8192;
        private static final int MAX_BATCH_PROMOTION_PROBES = 1 << 20;
        private static final int MIN_BATCH_CALLS_FOR_PROMOTION = 2;
        private static final int PRESSURE_CHECK_INTERVAL = 256;
        private static final int MAX_ORDERED_MORSEL_KEYS = 8192;
        private static final long MIN_POINT_PROBE_WORK = 4L;

        enum BatchStrategy {
            EXACT_HASH,
            ORDERED_MERGE,
            POINT_PROBES,
            HYBRID
        }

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
        private final boolean singlePage;
        private final int singlePageId;
        private final long singlePageAddress;

        private LookupCursor packedCursor;
        private OrdinalCursor ordinalCursor;
        private boolean affine;
        private long affineFirst;
        private long affineStride;
        private long batchProbes;
        private int batchCalls;
        private int pressureCountdown = PRESSURE_CHECK_INTERVAL;
        private long lastKey;
        private long lastReference;
        private long claimedBytes;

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

        private PartitionLookup(ImmutablePagedQuadCsfIndex owner, int partition) {
            this.owner = owner;
            this.partition = partition;
            keyDomain = new KeyDomain(owner, partition);
            rowCount = owner.partitionRowCounts[partition];
            promotionAt = promotionThreshold(rowCount);
            int shardStart = owner.partitionShardStarts[partition];
            // The single-page path is used only when the partition has exactly one shard with one
            // page that holds at least one unique row. Its page id and address are cached for
            // every lookup.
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

        public long find(long key) {
            ensureOpen();
            if (exactReady) {
                checkPressure();
                // checkPressure may drop the exact table, so exactReady is read again and the
                // lookup falls back to findCold if the table is gone.
                return exactReady ? findExact(key) : findCold(key);
            }
            // This one-entry cache is consulted only while no exact table exists. findBatch also
            // refreshes it with its last key.
            if (haveLast && key == lastKey) {
                return lastReference;
            }
            long reference = findCold(key);
            lastKey = key;
            lastReference = reference;
            haveLast = true;
            return reference;
        }

        public int findBatch(long[] keys, int keyOffset, int count, long[] references, int referenceOffset) {
            Objects.requireNonNull(keys, "keys");
            Objects.requireNonNull(references, "references");
            // The bounds are compared as subtractions so that keyOffset + count cannot overflow
            // int. A count of zero is accepted and returns 0.
            if (keyOffset < 0 || count < 0 || keyOffset > keys.length - count
                    || referenceOffset < 0 || referenceOffset > references.length - count) {
                throw new IllegalArgumentException("invalid partition lookup batch range");
            }
            ensureOpen();
            checkPressure();
            final int found;
            // The exact table takes precedence. The ordered merge is tried only for unsigned
            // nondecreasing keys when the partition is not affine, because affine lookups are
            // already arithmetic.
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
            // The last key and reference of the batch become the single-entry cache used by find.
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

            // Each morsel of at most MAX_ORDERED_MORSEL_KEYS keys is planned on its own span. A
            // few widely spread keys then fall back to point probes without forcing the whole
            // batch to do so.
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

            // Only keys answered by point probes count toward promotion. Merged morsels do not.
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

        private OrderedMorselPlan planOrderedMorsel(long[] keys, int keyOffset, int count) {
            if (count == 0 || rowCount == 0L) {
                return new OrderedMorselPlan(
                    new BatchEstimate(BatchStrategy.ORDERED_MERGE, 0L, 0L, 0L, 0), 0L, 0L);
            }
            long firstKey = keys[keyOffset];
            long lastBatchKey = keys[keyOffset + count - 1];
            // end starts at the lower bound of the last key. It moves one past that row when the
            // key is present, so [from, end) covers every row that can match the morsel.
            long from = keyDomain.lowerBoundOrdinal(firstKey);
            long end = keyDomain.lowerBoundOrdinal(lastBatchKey);
            if (end < rowCount && keyDomain.keyAt(end) == lastBatchKey) {
                end++;
            }
            long span = end - from;
            long probeWork = pointProbeWork();
            long pointWork = saturatedMultiply(count, probeWork);
            // Merge cost is two bound searches plus one step per key and per scanned row. A
            // negative span makes the merge cost Long.MAX_VALUE, so point probes are chosen.
            // Example: 1000 rows give a probe work of 12; 100 keys then cost 1200 as point probes,
            // while a span of 500 costs 24 + 100 + 500 = 624, so the morsel is merged.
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

        private int findSortedMorsel(
            long[] keys,
            int keyOffset,
            int count,
            long[] references,
            int referenceOffset,
            long from,
            long end
        ) {
            // Keys that are never matched, including every key on an early return, must read as 0,
            // which means not found.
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
            // This is a two-pointer merge. It relies on the keys and the cursor rows both
            // ascending in unsigned order, so each side only ever moves forward.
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
                // Duplicate query keys each count as found. The cursor moves on only after all
                // copies of the target are filled.
                do {
                    references[referenceOffset + query] = reference;
                    found++;
                    query++;
                } while (query < count && keys[keyOffset + query] == target);
                ready = cursor.advance();
            }
            return found;
        }

        private long pointProbeWork() {
            // The work estimate is the bit length of the row count plus 2, with a floor of
            // MIN_POINT_PROBE_WORK. For 1000 rows this gives 10 + 2 = 12. Zero or one row gives 4.
            long searchableRows = Math.max(1L, rowCount);
            long searchDepth = 64 - Long.numberOfLeadingZeros(searchableRows);
            return Math.max(MIN_POINT_PROBE_WORK, searchDepth + 2L);
        }

        private static long saturatedAdd(long left, long right) {
            long result = left + right;
            // Inputs are expected to be non-negative. Any wrap past Long.MAX_VALUE clamps to
            // Long.MAX_VALUE.
            return result >= 0L && result >= left ? result : Long.MAX_VALUE;
        }

        private static long saturatedMultiply(long left, long right) {
            // A non-positive factor yields 0, not a negative product.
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

        private long findCold(long key) {
            if (rowCount == 0L) {
                return 0L;
            }
            if (affine) {
                // A single-row affine partition has stride 0, so it is matched by equality to
                // avoid dividing by zero.
                if (rowCount == 1L) {
                    return key == affineFirst ? localReferenceAtOrdinal(0L) : 0L;
                }
                // Unsigned remainder and division treat a wrapped delta as a large ordinal, which
                // the row count check then rejects. Example: first 10, stride 3, key 16 gives
                // delta 6 and ordinal 2.
                long delta = key - affineFirst;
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
                // Keys outside the page's unsigned first and last row are rejected before the
                // cached row search.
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
                // A single-page cursor is bound to its page once and then reused for every lookup.
                if (singlePage) {
                    cursor.pageChanged(owner, partition, singlePageId, singlePageAddress);
                }
                packedCursor = cursor;
            }
            return cursor;
        }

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

        private long findExact(long key) {
            // The table uses linear probing. A slot holds ordinal + 1, so 0 marks an empty slot.
            // The table always has at least twice as many slots as rows, so an empty slot ends
            // every miss.
            int slot = mix(key) & exactMask;
            for (; ; ) {
                // Short slots are read with & 0xFFFF because short is signed. This lets entries
                // reach 0xFFFF.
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

        private void observeBatch(int work) {
            // Nothing is counted once promotion has succeeded or been refused.
            if (work <= 0 || exactReady || affine || promotionRefused) {
                return;
            }
            batchCalls = Math.min(Integer.MAX_VALUE, batchCalls + 1);
            batchProbes = Math.min(Integer.MAX_VALUE, batchProbes + work);
            if (batchCalls >= MIN_BATCH_CALLS_FOR_PROMOTION && batchProbes >= promotionAt) {
                promoteExact();
            }
        }

        private void promoteExact() {
            // Any refusal sets promotionRefused, so promotion is never retried for this lookup.
            if (rowCount <= 0L || rowCount > Integer.MAX_VALUE) {
                promotionRefused = true;
                return;
            }
            // Affine promotion is tried before the single-page check, so a single page can still
            // become affine without allocating a table.
            if (tryPromoteAffine()) {
                return;
            }
            if (singlePage) {
                promotionRefused = true;
                return;
            }
            int count = (int) rowCount;
            // The slot count is twice the row count rounded up to a power of two. Example: 3000
            // rows need 6000 slots, giving 8192 short slots and mask 8191.
            long requiredSlots = Math.max(2L, ((long) count) << 1);
            if (requiredSlots > (1L << 30)) {
                promotionRefused = true;
                return;
            }
            int tableLength = 1;
            while (tableLength < requiredSlots) {
                tableLength <<= 1;
            }
            // With at most 0xFFFE rows, ordinal + 1 fits in an unsigned 16-bit slot.
            boolean shortSlots = count <= 0xFFFE;
            long slotBytes = shortSlots
                ? CsfAdaptiveMemory.shortArrayBytes(tableLength)
                : CsfAdaptiveMemory.intArrayBytes(tableLength);
            // Memory for both long arrays and the slot table is claimed before allocating. The
            // claim is released if any allocation fails or the build throws.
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
                    // A cursor that yields more or fewer rows than rowCount fails the build.
                    // Overrunning would also write past the arrays.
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
                // The fields are published only after a complete build, so a failure leaves the
                // lookup on the cold path.
                exactKeys = keys;
                exactReferences = references;
                exactShortSlots = shortTable;
                exactIntSlots = intTable;
                exactMask = mask;
                claimedBytes = claim;
                exactReady = true;
                pressureCountdown = PRESSURE_CHECK_INTERVAL;
                CsfAdaptiveMemory.recordPromotion();
            } catch (RuntimeException | Error failure) {
                CsfAdaptiveMemory.releaseClaim(claim);
                throw failure;
            }
        }

        private void checkPressure() {
            // Memory pressure is polled once every PRESSURE_CHECK_INTERVAL exact lookups or
            // batches. Dropping the table also blocks any later promotion.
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
            // claimedBytes is cleared before release, so repeated calls release the claim at most
            // once.
            if (claimedBytes != 0L) {
                long claim = claimedBytes;
                claimedBytes = 0L;
                CsfAdaptiveMemory.releaseClaim(claim);
            }
        }

        @Override
        public void close() {
            // close is idempotent. After it, find and findBatch throw.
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

        private static int promotionThreshold(long rows) {
            if (rows <= 0L) {
                return Integer.MAX_VALUE;
            }
            // Four probes per row, kept within [MIN_BATCH_PROMOTION_PROBES,
            // MAX_BATCH_PROMOTION_PROBES]. Example: 1000 rows give 4000, raised to 8192. An empty
            // partition never reaches the threshold.
            long scaledRows = rows > Long.MAX_VALUE / 4L ? Long.MAX_VALUE : rows * 4L;
            long threshold = Math.max(MIN_BATCH_PROMOTION_PROBES, scaledRows);
            return (int) Math.min(MAX_BATCH_PROMOTION_PROBES, threshold);
        }

        private boolean tryPromoteAffine() {
            AffineLayout candidate = affineCandidate(owner, partition, rowCount);
            if (!candidate.affine) {
                return false;
            }
            // The candidate was checked only at sampled ordinals, so every key is verified here
            // before the affine form is used. The wrapping arithmetic matches what findCold
            // recomputes.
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

        private static AffineLayout affineCandidate(ImmutablePagedQuadCsfIndex owner, int partition, long rows) {
            if (rows == 0L) {
                return AffineLayout.NONE;
            }
            KeyDomain domain = new KeyDomain(owner, partition);
            // One row is affine with stride 0.
            long first = domain.keyAt(0L);
            if (rows == 1L) {
                return new AffineLayout(true, first, 0L);
            }
            long second = domain.keyAt(1L);
            long stride = second - first;
            // A zero stride with more than one row means a repeated key, so the partition is not
            // affine. The first and last keys must also fit the line.
            if (stride == 0L || first + (rows - 1L) * stride != domain.keyAt(rows - 1L)) {
                return new AffineLayout(false, first, stride);
            }
            // Sampling the quarter, middle and three-quarter ordinals rejects most non-affine
            // partitions before the full scan.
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

        private static int mix(long value) {
            // The value is multiplied by the constant and the high half is folded into the low
            // half, so that the low bits used by the mask depend on every key bit.
            long mixed = value * 0x9E3779B97F4A7C15L;
            return (int) (mixed ^ (mixed >>> 32));
        }

        private record AffineLayout(boolean affine, long first, long stride) {
            private static final AffineLayout NONE = new AffineLayout(false, 0L, 0L);
        }
    }

    private static final class OrdinalCursor {
        long firstOrdinal;
        long endOrdinal;
        int globalPage = -1;
    }
}
