/*
 * Counts edges in an LMDB-backed adjacency store, weighted by how many times each source occurs,
 * as part of a query evaluation step. CursorTargetMerge merges several sorted neighbor runs into
 * distinct target ids, each with the number of runs and positions it came from. PairCountMap and
 * the counters passed to accumulateUsage collect weighted counts keyed by one or two ids.
 * PlaneMorselTelemetry gathers statistics per unit of work, sums them across units with mergeFrom,
 * and publishes them once through commit into the static counters.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;

@Experimental
final class LmdbNativeTypeMatrix implements QueryEvaluationStep {

    /**
     * Process-wide statistics shared by every instance and thread; AtomicLong keeps concurrent
     * commits from losing updates, and nothing here ever resets them.
     */
    static final AtomicLong NODE_PREDICATE_ROWS_VISITED = new AtomicLong();
    static final AtomicLong DYNAMIC_PREDICATE_SWEEPS = new AtomicLong();
    static final AtomicLong PREDICATE_ROOTS_VISITED = new AtomicLong();
    static final AtomicLong BULK_NEIGHBORS_DECODED = new AtomicLong();
    static final AtomicLong TARGET_TYPE_LOOKUPS = new AtomicLong();
    static final AtomicLong SOURCE_TYPE_BATCH_LOOKUPS = new AtomicLong();
    static final AtomicLong SOURCE_TYPE_CACHE_HITS = new AtomicLong();
    static final AtomicLong SOURCE_TYPE_CACHE_MISSES = new AtomicLong();
    static final AtomicLong SIDEWAYS_TYPE_MORSELS = new AtomicLong();
    static final AtomicLong SIDEWAYS_SUBJECTS = new AtomicLong();
    static final AtomicLong SIDEWAYS_EDGE_PROBES = new AtomicLong();
    static final AtomicLong SIDEWAYS_EDGE_MATCHES = new AtomicLong();
    static final AtomicLong SIDEWAYS_ROOT_COUNT_BATCHES = new AtomicLong();
    static final AtomicLong DENSE_TARGET_BREAKERS = new AtomicLong();
    static final AtomicLong RADIX_TARGET_BREAKERS = new AtomicLong();
    static final AtomicLong HEADER_REJECTED_EDGE_PAGES = new AtomicLong();
    static final AtomicLong TARGET_TYPE_BATCH_LOOKUPS = new AtomicLong();
    static final AtomicLong EDGE_FIBERS_VISITED = new AtomicLong();
    static final AtomicLong UNIQUE_TARGETS_RESOLVED = new AtomicLong();
    static final AtomicLong TARGET_TYPE_RUNS_DECODED = new AtomicLong();
    static final AtomicLong PEAK_MORSEL_FIBERS = new AtomicLong();
    static final AtomicLong BORROWED_TYPE_SLICES = new AtomicLong();
    static final AtomicLong LABEL_SYNOPSIS_SLICES = new AtomicLong();
    static final AtomicLong PARALLEL_ADJACENCY_MORSELS = new AtomicLong();
    static final AtomicLong PARALLEL_ADJACENCY_STEALS = new AtomicLong();

    private final NativeLmdbQuerySource source;

    /**
     * Merges the key runs of every active plane of a sweep into one ascending stream of distinct
     * target ids, using a binary min-heap of entry indexes. Each entry decodes its run in blocks
     * of up to BLOCK_SIZE ids rather than one id at a time. Call reset before the first
     * advanceTarget; target and multiplicity are valid only after advanceTarget returns true.
     */
    private static final class CursorTargetMerge {
        private static final int BLOCK_SIZE = 256;
        private NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor[] cursors = new NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor[8];
        private long[] sizes = new long[8];
        private long[] nextOffsets = new long[8];
        private long[] current = new long[8];
        private int[] blockIndexes = new int[8];
        private int[] blockLengths = new int[8];
        private int[] heap = new int[8];
        /**
         * One flat buffer for all entries: entry i owns slots i*BLOCK_SIZE up to
         * (i+1)*BLOCK_SIZE-1, so growing it keeps each entry's block at the same offset.
         */
        private long[] blocks = new long[8 * BLOCK_SIZE];
        private int entries;
        private int heapSize;
        private long target;
        private long multiplicity;

        /**
         * Reuses this object for a new sweep, overwriting per-entry state only for the first
         * activeSize entries; entries whose run is empty never enter the heap.
         */
        void reset(final SubjectPredicateSweep sweep) {
            entries = sweep.activeSize();
            heapSize = 0;
            ensureCapacity(entries);
            int pollTick = 0;
            for (int i = 0; i < entries; i++) {
                pollTick++;
                pollCancellation(pollTick);
                final NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor cursor = sweep.activePlane(i).cursor;
                cursors[i] = cursor;
                sizes[i] = cursor.runSize();
                nextOffsets[i] = 0L;
                if (sizes[i] > 0L) {
                    loadBlock(i);
                    push(i);
                }
            }
        }

        /**
         * Pops every entry whose current id equals the heap minimum and drains each one while its
         * id stays equal, so multiplicity counts all occurrences. For example, runs [3,5] and
         * [3,3,4] yield target 3 with multiplicity 3, then 4 with 1, then 5 with 1. Equal ids fold
         * into one target only if each run is in ascending unsigned order.
         */
        boolean advanceTarget() {
            if (heapSize == 0)
                return false;
            target = current[heap[0]];
            multiplicity = 0L;
            int pollTick = 0;
            do {
                pollTick++;
                pollCancellation(pollTick);
                final int entry = pop();
                do {
                    pollTick++;
                    pollCancellation(pollTick);
                    // addExact throws ArithmeticException instead of wrapping if the occurrence
                    // count overflows.
                    multiplicity = Math.addExact(multiplicity, 1L);
                } while (advanceEntry(entry) && current[entry] == target);
                // An entry is pushed back only while its run still has ids; an exhausted entry
                // leaves the heap for good, so heapSize reaching zero ends the merge.
                if (hasCurrent(entry)) {
                    push(entry);
                }
            } while (heapSize > 0 && current[heap[0]] == target);
            return true;
        }

        long target() {
            return target;
        }

        long multiplicity() {
            return multiplicity;
        }

        /**
         * Moves an entry to its next id, first inside the buffered block and then by decoding the
         * next block. When the declared run size is used up, it sets blockLengths to zero, which
         * is the signal that hasCurrent reads.
         */
        private boolean advanceEntry(final int entry) {
            final int index = ++blockIndexes[entry];
            if (index < blockLengths[entry]) {
                current[entry] = blocks[entry * BLOCK_SIZE + index];
                return true;
            }
            if (nextOffsets[entry] >= sizes[entry]) {
                blockLengths[entry] = 0;
                return false;
            }
            loadBlock(entry);
            return true;
        }

        private boolean hasCurrent(final int entry) {
            return blockLengths[entry] > 0;
        }

        /**
         * Decodes at most BLOCK_SIZE ids starting at nextOffsets; with a run of 600 this loads
         * 256, 256 and then 88. A cursor that copies nothing before reaching its declared size is
         * treated as corrupt rather than as an early end.
         */
        private void loadBlock(final int entry) {
            final int requested = (int) Math.min((long) BLOCK_SIZE, sizes[entry] - nextOffsets[entry]);
            final int copied = cursors[entry].copyNeighbors(nextOffsets[entry], requested, blocks, entry * BLOCK_SIZE);
            if (copied <= 0)
                throw new IllegalStateException("adjacency edge run ended before its declared size");
            BULK_NEIGHBORS_DECODED.addAndGet(copied);
            blockIndexes[entry] = 0;
            blockLengths[entry] = copied;
            nextOffsets[entry] += copied;
            current[entry] = blocks[entry * BLOCK_SIZE];
        }

        /**
         * Doubles from the current length until it reaches the required size, for example 8 to 32
         * when 20 entries are needed. multiplyExact turns an overflow into an exception instead of
         * a negative size.
         */
        private void ensureCapacity(final int required) {
            if (required <= cursors.length)
                return;
            int capacity = cursors.length;
            while (capacity < required) {
                capacity = Math.multiplyExact(capacity, 2);
            }
            cursors = Arrays.copyOf(cursors, capacity);
            sizes = Arrays.copyOf(sizes, capacity);
            nextOffsets = Arrays.copyOf(nextOffsets, capacity);
            current = Arrays.copyOf(current, capacity);
            blockIndexes = Arrays.copyOf(blockIndexes, capacity);
            blockLengths = Arrays.copyOf(blockLengths, capacity);
            heap = Arrays.copyOf(heap, capacity);
            blocks = Arrays.copyOf(blocks, Math.multiplyExact(capacity, BLOCK_SIZE));
        }

        /**
         * Standard sift-up: the new entry climbs past every parent whose current id is larger.
         */
        private void push(final int entry) {
            int position = heapSize++;
            while (position > 0) {
                final int parent = (position - 1) >>> 1;
                if (compare(heap[parent], entry) <= 0)
                    break;
                heap[position] = heap[parent];
                position = parent;
            }
            heap[position] = entry;
        }

        /**
         * Removes the root, then sifts the last heap element down from the top, following the
         * smaller child each time. The caller must ensure heapSize is positive.
         */
        private int pop() {
            final int result = heap[0];
            final int replacement = heap[--heapSize];
            if (heapSize > 0) {
                int position = 0;
                while (true) {
                    final int left = position * 2 + 1;
                    if (left >= heapSize)
                        break;
                    final int right = left + 1;
                    final int child = right < heapSize && compare(heap[right], heap[left]) < 0 ? right : left;
                    if (compare(replacement, heap[child]) <= 0)
                        break;
                    heap[position] = heap[child];
                    position = child;
                }
                heap[position] = replacement;
            }
            return result;
        }

        /**
         * Ids compare as unsigned, so values with the top bit set sort after all non-negative
         * ones.
         */
        private int compare(final int left, final int right) {
            return Long.compareUnsigned(current[left], current[right]);
        }
    }

    /**
     * Open-addressing hash map from a pair of longs to a long count, using linear probing. The
     * capacity stays a power of two, starting at 64 and doubling, so findSlot can mask the hash
     * instead of taking a remainder.
     */
    private static final class PairCountMap {
        private long[] firstKeys = new long[64];
        private long[] secondKeys = new long[64];
        private long[] counts = new long[64];
        private boolean[] used = new boolean[64];
        private int size;
        private int lastSlot = -1;

        /**
         * lastSlot short-circuits repeated adds of the same pair, which skips hashing when input
         * arrives grouped by pair.
         */
        void add(final long first, final long second, final long delta) {
            if (lastSlot >= 0 && firstKeys[lastSlot] == first && secondKeys[lastSlot] == second) {
                counts[lastSlot] = Math.addExact(counts[lastSlot], delta);
                return;
            }
            // Keeps the load at or below three quarters. With 64 slots, an add made while size is
            // 48 computes 49*4=196 > 192 and grows first, even if the pair already exists. This
            // guarantees a free slot, so probing always ends.
            if ((size + 1L) * 4L > firstKeys.length * 3L) {
                grow();
            }
            int index = findSlot(first, second, firstKeys, secondKeys, used);
            if (!used[index]) {
                used[index] = true;
                firstKeys[index] = first;
                secondKeys[index] = second;
                size++;
            }
            counts[index] = Math.addExact(counts[index], delta);
            lastSlot = index;
        }

        /**
         * Walks the other map's slot array and re-adds each used pair with its count, so counts
         * for the same pair are summed. The other map is left unchanged.
         */
        void mergeFrom(final PairCountMap other) {
            int pollTick = 0;
            for (int index = 0; index < other.firstKeys.length; index++) {
                pollTick++;
                pollCancellation(pollTick);
                if (other.used[index]) {
                    add(other.firstKeys[index], other.secondKeys[index], other.counts[index]);
                }
            }
        }

        /**
         * Rehashes into twice the capacity. lastSlot is cleared because slot positions change, and
         * size stays the same because no pair is added or removed.
         */
        private void grow() {
            final long[] oldFirst = firstKeys;
            final long[] oldSecond = secondKeys;
            final long[] oldCounts = counts;
            final boolean[] oldUsed = used;
            final int capacity = Math.multiplyExact(oldFirst.length, 2);
            firstKeys = new long[capacity];
            secondKeys = new long[capacity];
            counts = new long[capacity];
            used = new boolean[capacity];
            lastSlot = -1;
            for (int i = 0; i < oldFirst.length; i++) {
                if (oldUsed[i]) {
                    final int index = findSlot(oldFirst[i], oldSecond[i], firstKeys, secondKeys, used);
                    used[index] = true;
                    firstKeys[index] = oldFirst[i];
                    secondKeys[index] = oldSecond[i];
                    counts[index] = oldCounts[i];
                }
            }
        }

        /**
         * Probes from the hashed slot until it finds either the matching pair or an unused slot.
         * The caller tells which one it got by checking used[index].
         */
        private static int findSlot(final long first, final long second, final long[] firstKeys, final long[] secondKeys,
                final boolean[] used) {
            final int mask = firstKeys.length - 1;
            int index = (LongCountMap.mix(first) * 31 + LongCountMap.mix(second)) & mask;
            while (used[index] && (firstKeys[index] != first || secondKeys[index] != second)) {
                index = (index + 1) & mask;
            }
            return index;
        }
    }

    private record PlaneMorsel(int predicateOrdinal, long predicate, long fromOrdinal, long toOrdinal) {
    }

    private record TypeDomainMorsel(long fromOrdinal, long toOrdinal) {
    }

    /**
     * Accumulates page, root-row and fiber totals over eligible planes. The complete flag stays
     * true only if every added plane had complete statistics.
     */
    private static final class ResourcePageAdmission {
        private final LongHashSet eligiblePredicates;
        private boolean completePageStatistics = true;
        private long eligiblePages;
        private long rejectablePages;
        private long eligibleRootRows;
        private long rejectableRootRows;
        private long eligibleFibers;
        private long rejectableFibers;

        private ResourcePageAdmission(final LongHashSet eligiblePredicates) {
            this.eligiblePredicates = eligiblePredicates;
        }

        private void addEligible(final ResourcePlanePages plane) {
            completePageStatistics &= plane.complete;
            eligiblePages = Math.addExact(eligiblePages, plane.pages);
            rejectablePages = Math.addExact(rejectablePages, plane.rejectablePages);
            eligibleRootRows = Math.addExact(eligibleRootRows, plane.rootRows);
            rejectableRootRows = Math.addExact(rejectableRootRows, plane.rejectableRootRows);
            eligibleFibers = Math.addExact(eligibleFibers, plane.fibers);
            rejectableFibers = Math.addExact(rejectableFibers, plane.rejectableFibers);
        }
    }

    private static final class ResourcePlanePages {
        private boolean mayContainResource;
        private boolean complete = true;
        private long pages;
        private long rejectablePages;
        private long rootRows;
        private long rejectableRootRows;
        private long fibers;
        private long rejectableFibers;

        /**
         * A negative count from the adjacency marks the statistics as incomplete instead of being
         * treated as a real value.
         */
        private static ResourcePlanePages forAdjacency(final NativeLmdbQuerySource.NativeAdjacency adjacency) {
            final ResourcePlanePages result = new ResourcePlanePages();
            result.pages = adjacency.pageCount();
            result.rootRows = adjacency.keyCount();
            result.fibers = adjacency.quadCount();
            result.complete = result.pages >= 0L && result.rootRows >= 0L && result.fibers >= 0L;
            return result;
        }

        /**
         * With no statistics available, a plane is assumed to possibly contain the resource, so it
         * cannot be excluded on page counts.
         */
        private static ResourcePlanePages incomplete() {
            final ResourcePlanePages result = new ResourcePlanePages();
            result.mayContainResource = true;
            result.complete = false;
            return result;
        }
    }

    private record PageMorsel(int predicateOrdinal, long fromPage, long toPage, long firstRoot) {
    }

    private record ParallelPlaneResult(PairCountMap counters, PlaneMorselTelemetry telemetry, boolean supported) {
    }

    /**
     * Per-worker counters held in plain fields with no synchronisation. Each unit of work fills
     * its own instance, the instances are combined with mergeFrom, and the total is published once
     * with commit.
     */
    private static final class PlaneMorselTelemetry {
        private long predicateRoots;
        private long edgeFibers;
        private long bulkNeighborsDecoded;
        private long sourceTypeBatchLookups;
        private long sourceTypeCacheHits;
        private long sourceTypeCacheMisses;
        private long sidewaysTypeMorsels;
        private long sidewaysSubjects;
        private long sidewaysEdgeProbes;
        private long sidewaysEdgeMatches;
        private long sidewaysRootCountBatches;
        private long denseTargetBreakers;
        private long radixTargetBreakers;
        private long targetTypeBatchLookups;
        private long targetTypeLookups;
        private long uniqueTargetsResolved;
        private long targetTypeRunsDecoded;
        private long peakMorselFibers;
        private long borrowedTypeSlices;
        private long labelSynopsisSlices;
        private long morsels;
        private long steals;
        private long neighborKindHeaderChecks;
        private long neighborKindHeaderHits;
        private long headerRejectedPages;
        private long headerNeighborIdsDecoded;

        /**
         * Sums every counter with overflow checks. peakMorselFibers takes the maximum instead,
         * because it is a peak value rather than a total.
         */
        void mergeFrom(final PlaneMorselTelemetry other) {
            predicateRoots = Math.addExact(predicateRoots, other.predicateRoots);
            edgeFibers = Math.addExact(edgeFibers, other.edgeFibers);
            bulkNeighborsDecoded = Math.addExact(bulkNeighborsDecoded, other.bulkNeighborsDecoded);
            sourceTypeBatchLookups = Math.addExact(sourceTypeBatchLookups, other.sourceTypeBatchLookups);
            sourceTypeCacheHits = Math.addExact(sourceTypeCacheHits, other.sourceTypeCacheHits);
            sourceTypeCacheMisses = Math.addExact(sourceTypeCacheMisses, other.sourceTypeCacheMisses);
            sidewaysTypeMorsels = Math.addExact(sidewaysTypeMorsels, other.sidewaysTypeMorsels);
            sidewaysSubjects = Math.addExact(sidewaysSubjects, other.sidewaysSubjects);
            sidewaysEdgeProbes = Math.addExact(sidewaysEdgeProbes, other.sidewaysEdgeProbes);
            sidewaysEdgeMatches = Math.addExact(sidewaysEdgeMatches, other.sidewaysEdgeMatches);
            sidewaysRootCountBatches = Math.addExact(sidewaysRootCountBatches, other.sidewaysRootCountBatches);
            denseTargetBreakers = Math.addExact(denseTargetBreakers, other.denseTargetBreakers);
            radixTargetBreakers = Math.addExact(radixTargetBreakers, other.radixTargetBreakers);
            targetTypeBatchLookups = Math.addExact(targetTypeBatchLookups, other.targetTypeBatchLookups);
            targetTypeLookups = Math.addExact(targetTypeLookups, other.targetTypeLookups);
            uniqueTargetsResolved = Math.addExact(uniqueTargetsResolved, other.uniqueTargetsResolved);
            targetTypeRunsDecoded = Math.addExact(targetTypeRunsDecoded, other.targetTypeRunsDecoded);
            peakMorselFibers = Math.max(peakMorselFibers, other.peakMorselFibers);
            borrowedTypeSlices = Math.addExact(borrowedTypeSlices, other.borrowedTypeSlices);
            labelSynopsisSlices = Math.addExact(labelSynopsisSlices, other.labelSynopsisSlices);
            morsels = Math.addExact(morsels, other.morsels);
            steals = Math.addExact(steals, other.steals);
            neighborKindHeaderChecks = Math.addExact(neighborKindHeaderChecks, other.neighborKindHeaderChecks);
            neighborKindHeaderHits = Math.addExact(neighborKindHeaderHits, other.neighborKindHeaderHits);
            headerRejectedPages = Math.addExact(headerRejectedPages, other.headerRejectedPages);
            headerNeighborIdsDecoded = Math.addExact(headerNeighborIdsDecoded, other.headerNeighborIdsDecoded);
        }

        /**
         * Adds the totals to the static counters. Morsel and steal counts are published only for
         * parallel runs. When an optimization telemetry object is given, it also receives labels
         * built from which paths ran: the source label gains "+BORROWED_TYPE_SLICES" when borrowed
         * slices were used, and the kernel label is set only if at least one target breaker kind
         * ran.
         */
        void commit(final boolean parallel, final LmdbAdjacencyOptimizationTelemetry optimization) {
            PREDICATE_ROOTS_VISITED.addAndGet(predicateRoots);
            EDGE_FIBERS_VISITED.addAndGet(edgeFibers);
            BULK_NEIGHBORS_DECODED.addAndGet(bulkNeighborsDecoded);
            SOURCE_TYPE_BATCH_LOOKUPS.addAndGet(sourceTypeBatchLookups);
            SOURCE_TYPE_CACHE_HITS.addAndGet(sourceTypeCacheHits);
            SOURCE_TYPE_CACHE_MISSES.addAndGet(sourceTypeCacheMisses);
            SIDEWAYS_TYPE_MORSELS.addAndGet(sidewaysTypeMorsels);
            SIDEWAYS_SUBJECTS.addAndGet(sidewaysSubjects);
            SIDEWAYS_EDGE_PROBES.addAndGet(sidewaysEdgeProbes);
            SIDEWAYS_EDGE_MATCHES.addAndGet(sidewaysEdgeMatches);
            SIDEWAYS_ROOT_COUNT_BATCHES.addAndGet(sidewaysRootCountBatches);
            DENSE_TARGET_BREAKERS.addAndGet(denseTargetBreakers);
            RADIX_TARGET_BREAKERS.addAndGet(radixTargetBreakers);
            TARGET_TYPE_BATCH_LOOKUPS.addAndGet(targetTypeBatchLookups);
            TARGET_TYPE_LOOKUPS.addAndGet(targetTypeLookups);
            UNIQUE_TARGETS_RESOLVED.addAndGet(uniqueTargetsResolved);
            TARGET_TYPE_RUNS_DECODED.addAndGet(targetTypeRunsDecoded);
            PEAK_MORSEL_FIBERS.accumulateAndGet(peakMorselFibers, Math::max);
            BORROWED_TYPE_SLICES.addAndGet(borrowedTypeSlices);
            LABEL_SYNOPSIS_SLICES.addAndGet(labelSynopsisSlices);
            HEADER_REJECTED_EDGE_PAGES.addAndGet(headerRejectedPages);
            if (parallel) {
                PARALLEL_ADJACENCY_MORSELS.addAndGet(morsels);
                PARALLEL_ADJACENCY_STEALS.addAndGet(steals);
            }
            if (optimization != null) {
                optimization.trackPageHeaderFastPaths();
                optimization.neighborKindHeaders(neighborKindHeaderChecks, neighborKindHeaderHits);
                optimization.headerRejectedPages(headerRejectedPages);
                String source = sidewaysTypeMorsels > 0L ? "SIDEWAYS_TYPE_MORSELS" : "PLANE_MORSELS";
                if (borrowedTypeSlices > 0L) {
                    source += "+BORROWED_TYPE_SLICES";
                }
                optimization.source(source);
                optimization.rootsVisited(predicateRoots);
                optimization.rootIdsDecoded(predicateRoots);
                optimization.fibersVisited(edgeFibers);
                // Neighbor ids decoded is the sum of ids decoded from headers, from bulk blocks
                // and from target type runs.
                optimization.neighborIdsDecoded(
                        Math.addExact(headerNeighborIdsDecoded, Math.addExact(bulkNeighborsDecoded, targetTypeRunsDecoded)));
                optimization.rootMetadataReads(sidewaysRootCountBatches);
                optimization.fiberMetadataReads(edgeFibers);
                optimization.sipWindows(sidewaysTypeMorsels, sidewaysSubjects);
                optimization.morsels(morsels);
                optimization.steals(steals);
                if (denseTargetBreakers > 0L && radixTargetBreakers > 0L) {
                    optimization.setKernel("DENSE_MASK+RADIX");
                } else if (denseTargetBreakers > 0L) {
                    optimization.setKernel("DENSE_MASK");
                } else if (radixTargetBreakers > 0L) {
                    optimization.setKernel("RADIX");
                }
            }
        }
    }

    /**
     * Tolerates null so cleanup paths can close an adjacency that was never opened.
     */
    private static void closeAdjacency(final NativeLmdbQuerySource.NativeAdjacency adjacency) {
        if (adjacency != null) {
            adjacency.close();
        }
    }

    /**
     * Adds, for each outgoing predicate of the instance that passes the filter,
     * sourceTypeMultiplicity times that predicate's edge run size. For example, a multiplicity of
     * 3 and a run of 4 edges adds 12. A null acceptedPredicates accepts every predicate.
     */
    private void accumulateUsage(final long instance,
            final long sourceTypeMultiplicity,
            final LongHashSet acceptedPredicates,
            final NativeLmdbQuerySource.NodePredicates outgoingPredicates,
            final NativeLmdbQuerySource.DynamicAdjacency dynamicOutgoing,
            final long[] predicateCatalog,
            final LongCountMap counters) {
        // Without a node-predicate index, every predicate in the catalog is probed one at a time
        // against the dynamic view, so the cost grows with the catalog size rather than with the
        // node's own predicates.
        if (outgoingPredicates == null) {
            DYNAMIC_PREDICATE_SWEEPS.incrementAndGet();
            int pollTick = 0;
            for (final long predicate : predicateCatalog) {
                pollTick++;
                pollCancellation(pollTick);
                if (acceptedPredicates != null && !acceptedPredicates.contains(predicate)) {
                    continue;
                }
                final long run = dynamicOutgoing.runFor(instance, predicate);
                // A positive result is a run handle, and -2 means the view refused the pair; any
                // other value means the node has no edges for that predicate and is skipped.
                if (run > 0L) {
                    counters.add(predicate, Math.multiplyExact(sourceTypeMultiplicity, dynamicOutgoing.size(run)));
                } else if (run == -2L) {
                    throw new IllegalStateException("complete dynamic outgoing view declined node-predicate pair");
                }
            }
            return;
        }
        // try-with-resources closes the row cursor on every exit, including the exceptions thrown
        // below.
        try (NativeLmdbQuerySource.NodePredicates.PredicateRowCursor cursor = outgoingPredicates.openRow(instance)) {
            if (cursor == null) {
                throw new IllegalStateException(
                        "complete outgoing node-predicate view declined node " + Long.toUnsignedString(instance));
            }
            // A node with no outgoing predicates returns before the row-visit counter is
            // incremented, so that counter counts only non-empty rows.
            if (!cursor.advance()) {
                return;
            }
            NODE_PREDICATE_ROWS_VISITED.incrementAndGet();
            int pollTick = 0;
            do {
                pollTick++;
                pollCancellation(pollTick);
                final long predicate = cursor.predicate();
                if (acceptedPredicates == null || acceptedPredicates.contains(predicate)) {
                    final long contribution =
                            Math.multiplyExact(sourceTypeMultiplicity, outgoingPredicates.size(cursor.runHandle()));
                    counters.add(predicate, contribution);
                }
            } while (cursor.advance());
        }
    }

}
