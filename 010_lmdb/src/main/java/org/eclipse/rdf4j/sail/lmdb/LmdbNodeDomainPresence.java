/*
 * Builds an in-memory set of the distinct root identifiers of one plane of an adjacency index and
 * answers membership and exact intersection counts against another such set. build makes two
 * passes over a RootMerge of every predicate's key domain. The first pass gathers per-type
 * statistics, from which Layout chooses a bitmap or a sorted array for each type and models a byte
 * cost that must fit the budget and the memory account. The second pass, fill, writes the roots
 * into the allocated arrays and checks that the counts still match. Inline doubles are kept apart
 * in one sorted array, and close releases the memory charge.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.sail.lmdb.csf.ImmutablePagedQuadCsfIndex;
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource;

final class LmdbNodeDomainPresence implements NativeLmdbQuerySource.NodeDomainPresence, AutoCloseable {
    /**
     * Type codes outside 0..63 have no slot, so contains reports them absent.
     */
    private static final int TYPE_SLOTS = 64;
    /**
     * Keeps the low 56 bits of an identifier's value as its ordinal, so ordinals are never
     * negative.
     */
    private static final long VALUE_MASK = 0xffffffffffffffL;
    /**
     * Use a contiguous ordinal bitmap only while its span stays within a small constant factor of the type population.
     */
    private static final int MAX_SPAN_TO_CARDINALITY = 16;
    /**
     * Per-array header size assumed by the byte model; it is an estimate, not a measured value.
     */
    private static final int OBJECT_HEADER_BYTES = 16;
    /**
     * Shared by all builds and overwritten by each Layout.select; volatile so a reader sees the
     * latest write.
     */
    private static volatile String lastBuildDiagnostic = "not attempted";
    /**
     * Process-wide counters updated by every intersectionCardinality call: the number of calls and
     * the total elapsed nanoseconds.
     */
    static final AtomicLong INTERSECTION_CALLS = new AtomicLong();
    static final AtomicLong INTERSECTION_NANOS = new AtomicLong();

    /**
     * Per type, the smallest ordinal seen; bit 0 of that type's bitmap stands for this ordinal.
     */
    private final long[] firstOrdinals;
    /**
     * Per type, the bitmap length in bits; left at zero for sparse and absent types.
     */
    private final int[] spans;
    /**
     * One bit for every represented ordinal between the type's smallest and largest dense member.
     */
    private final long[][] densePresence;
    /**
     * Sorted identifiers, per type, for types that are not stored as a bitmap.
     */
    private final long[][] sparseIds;
    /**
     * Sorted inline-double identifiers, ordered as unsigned longs.
     */
    private final long[] doubleIds;
    /**
     * Number of distinct roots, doubles included.
     */
    private final long cardinality;
    /**
     * Memory reservation held for this instance's lifetime and released by close.
     */
    private final LmdbAdjacencyMemoryAccount.Charge charge;

    private LmdbNodeDomainPresence(long[] firstOrdinals, int[] spans, long[][] densePresence, long[][] sparseIds,
            long[] doubleIds, long cardinality, LmdbAdjacencyMemoryAccount.Charge charge) {
        this.firstOrdinals = firstOrdinals;
        this.spans = spans;
        this.densePresence = densePresence;
        this.sparseIds = sparseIds;
        this.doubleIds = doubleIds;
        this.cardinality = cardinality;
        this.charge = charge;
    }

    /**
     * Returns null when the plane is outside 0..3, the budget is not positive, the model exceeds
     * the budget, the account refuses the charge, or arithmetic overflows. If allocation or
     * filling throws, the charge is closed before the failure propagates.
     */
    static LmdbNodeDomainPresence build(LmdbInMemoryAdjacencyIndex base, int plane, LmdbAdjacencyMemoryAccount account,
            long maximumBytes) {
        Objects.requireNonNull(base, "base");
        Objects.requireNonNull(account, "account");
        if (plane < 0 || plane >= 4 || maximumBytes <= 0L) {
            return null;
        }

        final Statistics statistics;
        try {
            statistics = collectStatistics(base, plane);
            Layout layout = Layout.select(statistics, maximumBytes);
            if (layout == null) {
                return null;
            }
            LmdbAdjacencyMemoryAccount.Charge charge = account
                    .tryCharge(LmdbAdjacencyMemoryAccount.MemoryKind.DOMAIN_SYNOPSIS, layout.modeledBytes);
            if (charge == null) {
                return null;
            }
            try {
                LmdbNodeDomainPresence presence = layout.allocate(charge);
                presence.fill(base, plane);
                return presence;
            } catch (RuntimeException | Error failure) {
                charge.close();
                throw failure;
            }
        } catch (ArithmeticException refused) {
            return null;
        }
    }

    static String lastBuildDiagnostic() {
        return lastBuildDiagnostic;
    }

    @Override
    public long cardinality() {
        return cardinality;
    }

    @Override
    public boolean contains(long rootId) {
        // Doubles are checked first because they are not split by type.
        if (ValueIds.isDouble(rootId)) {
            return unsignedBinarySearch(doubleIds, rootId) >= 0;
        }
        int type = ValueIds.getIdType(rootId);
        if (type < 0 || type >= TYPE_SLOTS) {
            return false;
        }
        long[] dense = densePresence[type];
        if (dense != null) {
            // Example: with first ordinal 100 and span 50, ordinal 120 tests bit 20, while ordinal
            // 90 gives offset -10 and is absent.
            long offset = valueOrdinal(rootId) - firstOrdinals[type];
            return offset >= 0 && offset < spans[type] && bitIsSet(dense, offset);
        }
        long[] sparse = sparseIds[type];
        // A type with neither array had no roots at all.
        return sparse != null && unsignedBinarySearch(sparse, rootId) >= 0;
    }

    /**
     * Counts the exact intersection with another presence's layout. Ordinal bitmaps use word-wise AND; sparse members
     * are probed against a bitmap or merged with the other sorted members.
     */
    long intersectionCardinality(long[] otherFirstOrdinals, int[] otherSpans, long[][] otherDensePresence,
            long[][] otherSparseIds, long[] otherDoubleIds) {
        // The other layout's arrays must each have 64 slots. For every type, one of four
        // strategies is chosen by which representation each side uses; a type present on only one
        // side adds nothing. addExact throws rather than wrapping on overflow.
        long started = System.nanoTime();
        long count = unsignedIntersectionCardinality(doubleIds, otherDoubleIds);
        for (int type = 0; type < TYPE_SLOTS; type++) {
            long[] dense = densePresence[type];
            long[] otherDense = otherDensePresence[type];
            if (dense != null && otherDense != null) {
                count = Math.addExact(count, denseIntersectionCardinality(firstOrdinals[type], spans[type], dense,
                        otherFirstOrdinals[type], otherSpans[type], otherDense));
            } else if (dense != null && otherSparseIds[type] != null) {
                count = Math.addExact(count, sparseDenseIntersectionCardinality(otherSparseIds[type],
                        firstOrdinals[type], spans[type], dense));
            } else if (sparseIds[type] != null && otherDense != null) {
                count = Math.addExact(count, sparseDenseIntersectionCardinality(sparseIds[type],
                        otherFirstOrdinals[type], otherSpans[type], otherDense));
            } else if (sparseIds[type] != null && otherSparseIds[type] != null) {
                count = Math.addExact(count, unsignedIntersectionCardinality(sparseIds[type], otherSparseIds[type]));
            }
        }
        INTERSECTION_CALLS.incrementAndGet();
        INTERSECTION_NANOS.addAndGet(System.nanoTime() - started);
        return count;
    }

    @Override
    public void close() {
        charge.close();
    }

    long[] intersectionFirstOrdinals() {
        return firstOrdinals;
    }

    int[] intersectionSpans() {
        return spans;
    }

    long[][] intersectionDensePresence() {
        return densePresence;
    }

    long[][] intersectionSparseIds() {
        return sparseIds;
    }

    long[] intersectionDoubleIds() {
        return doubleIds;
    }

    /**
     * Must receive the same base and plane as the statistics pass. RootMerge yields roots in
     * ascending unsigned order, so the sparse and double arrays come out sorted without an
     * explicit sort. Bitmap offsets are non-negative because firstOrdinals holds each type's
     * minimum.
     */
    private void fill(LmdbInMemoryAdjacencyIndex base, int plane) {
        int[] positions = new int[TYPE_SLOTS];
        int doublePosition = 0;
        RootMerge roots = new RootMerge(base, plane);
        while (roots.advance()) {
            long rootId = roots.rootId();
            if (ValueIds.isDouble(rootId)) {
                doubleIds[doublePosition++] = rootId;
                continue;
            }
            int type = ValueIds.getIdType(rootId);
            long[] dense = densePresence[type];
            if (dense != null) {
                setBit(dense, valueOrdinal(rootId) - firstOrdinals[type]);
            } else {
                sparseIds[type][positions[type]++] = rootId;
            }
        }
        // A mismatch means the second pass saw different roots than the statistics pass; only
        // sparse and double counts can be checked this way.
        if (doublePosition != doubleIds.length) {
            throw new IllegalStateException(
                    "double root cardinality changed between immutable presence passes");
        }
        for (int type = 0; type < TYPE_SLOTS; type++) {
            if (sparseIds[type] != null && positions[type] != sparseIds[type].length) {
                throw new IllegalStateException(
                        "root cardinality changed between immutable presence passes for type " + type);
            }
        }
    }

    private static Statistics collectStatistics(LmdbInMemoryAdjacencyIndex base, int plane) {
        Statistics statistics = new Statistics();
        RootMerge roots = new RootMerge(base, plane);
        while (roots.advance()) {
            statistics.observe(roots.rootId());
        }
        return statistics;
    }

    private static long valueOrdinal(long id) {
        return ValueIds.getValue(id) & VALUE_MASK;
    }

    private static long bitmapArrayBytes(long entries) {
        return arrayBytes(bitmapWordCount(entries), Long.BYTES);
    }

    private static int bitmapWordCount(long entries) {
        // Rounds up to whole words, for example 65 bits need 2 words.
        return Math.toIntExact(Math.addExact(entries, Long.SIZE - 1) / Long.SIZE);
    }

    private static void setBit(long[] words, long index) {
        // The upper bits of the index select the word, and the low six bits select the bit within
        // it.
        words[Math.toIntExact(index >>> 6)] |= 1L << ((int) index & 0x3f);
    }

    private static boolean bitIsSet(long[] words, long index) {
        return (words[Math.toIntExact(index >>> 6)] & (1L << ((int) index & 0x3f))) != 0L;
    }

    /**
     * Returns the match index or -1; the array must be sorted by unsigned comparison.
     */
    private static int unsignedBinarySearch(long[] values, long target) {
        int low = 0;
        int high = values.length - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            int comparison = Long.compareUnsigned(values[mid], target);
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

    private static long denseIntersectionCardinality(long firstOrdinal, int span, long[] words, long otherFirstOrdinal,
            int otherSpan, long[] otherWords) {
        // The loop covers only the overlapping ordinal range [start, end); when the ranges do not
        // overlap, it never runs and the count is 0.
        long start = Math.max(firstOrdinal, otherFirstOrdinal);
        long end = Math.min(Math.addExact(firstOrdinal, span), Math.addExact(otherFirstOrdinal, otherSpan));
        long count = 0L;
        // Each step aligns 64 bits from both bitmaps to the same ordinal, even when their first
        // ordinals differ by a non-multiple of 64.
        for (long ordinal = start; ordinal < end; ordinal += Long.SIZE) {
            int width = Math.toIntExact(Math.min((long) Long.SIZE, end - ordinal));
            long intersection = shiftedWord(words, ordinal - firstOrdinal)
                    & shiftedWord(otherWords, ordinal - otherFirstOrdinal);
            if (width != Long.SIZE) {
                // Clears bits past end, for example keeping only the low 20 bits when 20 ordinals
                // remain.
                intersection &= (1L << width) - 1L;
            }
            count += Long.bitCount(intersection);
        }
        return count;
    }

    /**
     * Returns the 64 bits starting at bitOffset, taking the high part from the next word. Past the
     * last word those bits are zero. The shift != 0 test matters because Java masks a shift of 64
     * to 0, which would OR in the whole next word.
     */
    private static long shiftedWord(long[] words, long bitOffset) {
        int wordIndex = Math.toIntExact(bitOffset >>> 6);
        int shift = (int) bitOffset & 0x3f;
        long word = words[wordIndex] >>> shift;
        if (shift != 0 && wordIndex + 1 < words.length) {
            word |= words[wordIndex + 1] << (Long.SIZE - shift);
        }
        return word;
    }

    private static long sparseDenseIntersectionCardinality(long[] sparse, long firstOrdinal, int span,
            long[] dense) {
        long count = 0L;
        // Each sparse id is looked up in the bitmap, so the cost is linear in the sparse side
        // only.
        for (long id : sparse) {
            long offset = valueOrdinal(id) - firstOrdinal;
            if (offset >= 0 && offset < span && bitIsSet(dense, offset)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Merge walk over two unsigned-sorted, duplicate-free arrays, counting equal elements in O(n +
     * m).
     */
    private static long unsignedIntersectionCardinality(long[] left, long[] right) {
        int leftPosition = 0;
        int rightPosition = 0;
        long count = 0L;
        while (leftPosition < left.length && rightPosition < right.length) {
            int comparison = Long.compareUnsigned(left[leftPosition], right[rightPosition]);
            if (comparison < 0) {
                leftPosition++;
            } else if (comparison > 0) {
                rightPosition++;
            } else {
                count++;
                leftPosition++;
                rightPosition++;
            }
        }
        return count;
    }

    private static long arrayBytes(long length, long width) {
        // Header plus payload, rounded up to 8 bytes: three longs give 16 + 24 = 40, and three
        // ints give 16 + 12 = 28, which rounds to 32.
        return align8(Math.addExact(OBJECT_HEADER_BYTES, Math.multiplyExact(length, width)));
    }

    private static long align8(long bytes) {
        // Adding 7 and clearing the low three bits rounds up, for example 28 becomes 32.
        return Math.addExact(bytes, 7L) & ~7L;
    }

    /**
     * Per-type count, minimum and maximum ordinal from one pass. The minimum starts at
     * Long.MAX_VALUE so the first observation replaces it; types never seen keep it and are
     * skipped through their zero count.
     */
    private static final class Statistics {
        final long[] minimumOrdinals = new long[TYPE_SLOTS];
        final long[] maximumOrdinals = new long[TYPE_SLOTS];
        final long[] cardinalities = new long[TYPE_SLOTS];
        long doubleCardinality;
        long cardinality;

        Statistics() {
            Arrays.fill(minimumOrdinals, Long.MAX_VALUE);
        }

        void observe(long rootId) {
            // Overflow throws ArithmeticException, which build turns into a null result.
            cardinality = Math.addExact(cardinality, 1L);
            if (ValueIds.isDouble(rootId)) {
                doubleCardinality = Math.addExact(doubleCardinality, 1L);
                return;
            }
            int type = ValueIds.getIdType(rootId);
            long ordinal = valueOrdinal(rootId);
            cardinalities[type] = Math.addExact(cardinalities[type], 1L);
            minimumOrdinals[type] = Math.min(minimumOrdinals[type], ordinal);
            maximumOrdinals[type] = Math.max(maximumOrdinals[type], ordinal);
        }
    }

    private static final class Layout {
        final Statistics statistics;
        final boolean[] dense = new boolean[TYPE_SLOTS];
        final int[] spans = new int[TYPE_SLOTS];
        final int[] cardinalities = new int[TYPE_SLOTS];
        final int doubleCardinality;
        final long modeledBytes;

        /**
         * Models the instance and its four top-level arrays, then adds the cheaper representation
         * for each present type and the double array.
         */
        private Layout(Statistics statistics) {
            this.statistics = statistics;
            this.doubleCardinality = Math.toIntExact(statistics.doubleCardinality);
            long bytes = align8(72L);
            bytes = Math.addExact(bytes, arrayBytes(TYPE_SLOTS, Long.BYTES));
            bytes = Math.addExact(bytes, arrayBytes(TYPE_SLOTS, Integer.BYTES));
            // The two reference arrays, densePresence and sparseIds, are modeled as 64 eight-byte
            // slots each.
            bytes = Math.addExact(bytes,
                    arrayBytes(TYPE_SLOTS, Long.BYTES) * 2L);
            for (int type = 0; type < TYPE_SLOTS; type++) {
                long cardinality = statistics.cardinalities[type];
                if (cardinality == 0L) {
                    continue;
                }
                cardinalities[type] = Math.toIntExact(cardinality);
                // Inclusive span cannot overflow because each ordinal is an unsigned 56-bit value in a sign-bit-free
                // long.
                long span = Math.addExact(
                        Math.subtractExact(statistics.maximumOrdinals[type], statistics.minimumOrdinals[type]), 1L);
                long denseBytes = Long.MAX_VALUE;
                // A bitmap is considered only if its span fits an int and is at most 16 times the
                // count. With 1000 roots over a span of 16000, the bitmap costs 16 + 2000 = 2016
                // bytes against 16 + 8000 = 8016 for sparse, so dense wins. A span of 16001 forces
                // sparse.
                if (span <= Integer.MAX_VALUE && span <= Math.multiplyExact(cardinality, MAX_SPAN_TO_CARDINALITY)) {
                    denseBytes = bitmapArrayBytes(span);
                }
                long sparseBytes = arrayBytes(cardinality, Long.BYTES);
                // Ties go to the bitmap.
                dense[type] = denseBytes <= sparseBytes;
                if (dense[type]) {
                    spans[type] = Math.toIntExact(span);
                    bytes = Math.addExact(bytes, denseBytes);
                } else {
                    bytes = Math.addExact(bytes, sparseBytes);
                }
            }
            if (doubleCardinality != 0) {
                bytes = Math.addExact(bytes, arrayBytes(doubleCardinality, Long.BYTES));
            }
            modeledBytes = bytes;
        }

        /**
         * Records a diagnostic in every case and returns null when the model exceeds the budget or
         * overflows.
         */
        static Layout select(Statistics statistics, long maximumBytes) {
            try {
                Layout layout = new Layout(statistics);
                lastBuildDiagnostic = layout.diagnostic(maximumBytes);
                return layout.modeledBytes <= maximumBytes ? layout : null;
            } catch (ArithmeticException refused) {
                lastBuildDiagnostic = "overflow; maximumBytes=" + maximumBytes + "; cardinality="
                        + statistics.cardinality;
                return null;
            }
        }

        private String diagnostic(long maximumBytes) {
            return "cardinality=" + statistics.cardinality + "; modeledBytes=" + modeledBytes + "; maximumBytes="
                    + maximumBytes;
        }

        /**
         * Creates empty arrays sized from the statistics for fill to populate. spans is cloned so
         * the instance does not share the Layout's array. Sparse types keep span 0.
         */
        LmdbNodeDomainPresence allocate(LmdbAdjacencyMemoryAccount.Charge charge) {
            long[] firstOrdinals = new long[TYPE_SLOTS];
            long[][] densePresence = new long[TYPE_SLOTS][];
            long[][] sparseIds = new long[TYPE_SLOTS][];
            for (int type = 0; type < TYPE_SLOTS; type++) {
                if (cardinalities[type] == 0) {
                    continue;
                }
                firstOrdinals[type] = statistics.minimumOrdinals[type];
                if (dense[type]) {
                    densePresence[type] = new long[bitmapWordCount(spans[type])];
                } else {
                    sparseIds[type] = new long[cardinalities[type]];
                }
            }
            return new LmdbNodeDomainPresence(firstOrdinals, spans.clone(), densePresence, sparseIds,
                    new long[doubleCardinality], statistics.cardinality, charge);
        }
    }

    /**
     * Unions one plane's per-predicate key domains by unsigned key value, yielding each distinct root once.
     */
    private static final class RootMerge {
        /**
         * Unsigned order makes the merge output match the unsigned-sorted arrays that fill writes.
         */
        private static final Comparator<PlaneCursor> UNSIGNED_KEY_ORDER =
                (left, right) -> Long.compareUnsigned(left.key(), right.key());

        private final PriorityQueue<PlaneCursor> heap;
        private long rootId;

        RootMerge(LmdbInMemoryAdjacencyIndex base, int plane) {
            // More predicates than an int can hold throws ArithmeticException, which build maps to
            // null.
            int predicates = Math.toIntExact(base.predicateCatalog().size());
            // PriorityQueue rejects a capacity below 1, so an empty catalog still gets 1.
            this.heap = new PriorityQueue<>(Math.max(1, predicates), UNSIGNED_KEY_ORDER);
            for (int predicate = 0; predicate < predicates; predicate++) {
                ImmutablePagedQuadCsfIndex.KeyDomain domain = base.keyDomain(predicate, plane);
                // Null or empty domains are skipped, and a cursor whose first advance fails is
                // dropped.
                if (domain == null || domain.keyCount() == 0L) {
                    continue;
                }
                PlaneCursor cursor = new PlaneCursor(domain.cursor());
                if (cursor.advance()) {
                    heap.add(cursor);
                }
            }
        }

        /**
         * Advances to the next distinct root and consumes every predicate cursor containing that root.
         */
        boolean advance() {
            if (heap.isEmpty()) {
                return false;
            }
            // Takes the smallest current key, then pops every cursor sitting on it so that a root
            // shared by several predicates is reported once. The output is ascending only if each
            // cursor yields its keys in ascending unsigned order.
            rootId = heap.peek().key();
            do {
                PlaneCursor cursor = heap.remove();
                if (cursor.advance()) {
                    heap.add(cursor);
                }
            } while (!heap.isEmpty() && heap.peek().key() == rootId);
            return true;
        }

        long rootId() {
            return rootId;
        }
    }

    /**
     * Wraps the key cursor of one predicate's domain for use in the root merge.
     */
    private static final class PlaneCursor {
        /**
         * key is read only after advance has returned true.
         */
        private final ImmutablePagedQuadCsfIndex.KeyCursor cursor;

        PlaneCursor(ImmutablePagedQuadCsfIndex.KeyCursor cursor) {
            this.cursor = cursor;
        }

        boolean advance() {
            return cursor.advance();
        }

        long key() {
            return cursor.key();
        }
    }

}
