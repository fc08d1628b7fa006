/*
 * Answers a grouped count over typed subjects and their outgoing predicates by scanning LMDB
 * indexes directly, optionally linking each edge to the type of its target when an object-type
 * predicate is bound. A call to evaluate may first swap in a per-evaluation source copy, then
 * tries three native routes in turn: an adjacency scan that walks source-type runs, a parallel
 * table scan, and a sequential subject-ordered co-scan into a group table. Any external binding,
 * or predicate filters that cannot be resolved up front, sends the query to a lazily compiled
 * generic step instead. Native routes fully build their result list before returning it. The
 * static counters are process-wide metrics shared by every instance and thread.
 */
/*
 * Counts type pairs over the LMDB adjacency data for a set of predicates and returns them as
 * binding sets. The entry method sums per-predicate root cardinalities and picks a direction. It
 * then tries several kernels in a fixed order: an arbitrated or fixed-order choice between the
 * parallel sideways and page morsel scans, then a parallel plane scan, then a single-threaded
 * plane scan. Each kernel returns null to mean "could not run, try the next", so null propagates
 * up as a fallback signal and is distinct from an empty list. The sideways kernel cuts the
 * type-root domain into 8192-wide morsels held in per-worker deques and merges the workers' pair
 * counters. The static counters record which path produced a result.
 */
/*
 * Computes type-level statistics over LMDB adjacency planes, either pair counts between source and
 * target types ("linkage") or per-predicate usage counts for source types.
 * resourceNeighborPredicates first reads page headers and drops predicate planes whose neighbours
 * can never be resources. In the parallel sideways scan, each worker takes key-ordinal morsels of
 * the source-type plane from its own deque and steals from peers when that deque is empty. For
 * each morsel it reads the typed subjects into a window, then merge-joins that window with the
 * overlapping roots of every accepted edge plane. Workers share only the deques and the
 * workerFailure reference; each fills its own PairCountMap.
 */
/*
 * Counts type-pair usage over the adjacency data of accepted predicates by splitting the scan
 * across pooled workers, either into runs of pages or into ranges of root ordinals. Both entry
 * points return null whenever the parallel path cannot be used, so the caller can take another
 * path. Each worker scans with its own source and probe, takes tasks from its own deque and steals
 * from others, and builds a private PairCountMap. The coordinator waits for all workers, merges
 * their counters and telemetry only if every worker reported support, and emits the merged counts
 * as binding sets. A shared AtomicReference holds the first failure, and every worker stops once
 * it is set.
 */
/*
 * Counts type co-occurrences over LMDB adjacency views in parallel. Each worker drains predicate
 * morsels, walks the subjects of each predicate's key runs, and adds weighted counts to its own
 * PairCountMap. When linkageMode() is false, a subject's types are paired with the predicate; when
 * it is true, they are paired with the types of every object reached through the edge. Type lists
 * are either borrowed as slices straight from the type adjacency or decoded into scratch buffers,
 * with linkage work batched through a LinkageMorsel. Workers share only their deques and one
 * failure reference, and the drain helpers wait for every worker before closing the per-worker
 * sources.
 */
/*
 * Counts type/predicate pairs, or type/type pairs in linkage mode, by sweeping subjects in order
 * and reading each subject's type run from an adjacency view. Type runs are decoded in blocks into
 * TypeScratch, where consecutive equal neighbors collapse into one type with a multiplicity. Each
 * pair's count is the product of the multiplicities along the path, summed into a PairCountMap.
 * The map is then turned into one row per pair. SourceTypeCache and TypeDomainWindow are reusable
 * buffers that hold decoded type runs between reads. The static counters are shared by every
 * instance and thread.
 */
/*
 * Accumulates counts for pairs of type values. LinkageMorsel buffers up to 65,536 edges from typed
 * sources to target ids. On flush it resolves each distinct target's types in one batch lookup and
 * adds pair counts into a PairCountMap. It uses a dense table when target values lie close
 * together and a radix-sorted grouping otherwise. UsageAccumulator gives type values dense
 * ordinals, keeps one count plane per predicate and later emits non-zero cells as (type,
 * predicate, count). Long loops call pollCancellation with a rising tick, and loops given a shared
 * failure reference return early once peerStopped or the reference reports a failure.
 */
/*
 * Counts how often pairs of types are joined by edges, where each edge's source types, target
 * types and multiplicities are multiplied into a PairCountMap. LinkageMorsel holds one batch of up
 * to 65536 edges in fixed parallel arrays, radix-sorts edge ordinals by target and groups them,
 * then feeds each edge's source-type by target-type product into the counters.
 * SubjectPredicateSweep merges the key-run cursors of many predicate adjacencies into one
 * ascending walk over subjects. After each advanceSubject call, the planes positioned on the
 * current subject can be read. Long loops poll for cancellation with a running tick and stop early
 * once peerStopped reports true.
 */
/*
 * Counts edges in an LMDB-backed adjacency store, weighted by how many times each source occurs,
 * as part of a query evaluation step. CursorTargetMerge merges several sorted neighbor runs into
 * distinct target ids, each with the number of runs and positions it came from. PairCountMap and
 * the counters passed to accumulateUsage collect weighted counts keyed by one or two ids.
 * PlaneMorselTelemetry gathers statistics per unit of work, sums them across units with mergeFrom,
 * and publishes them once through commit into the static counters.
 */
/*
 * Counts statements grouped by subject type, keyed either by predicate or, in linkage mode, by the
 * types of the linked objects, and turns the counts into binding rows. One path scans s/p/o
 * records in subject order, buffers each subject's run and adds into a map keyed by two-slot
 * GroupKey values; above a size estimate the scan is split into subject ranges for pool workers
 * whose private maps are summed. Another path walks a node's outgoing adjacency runs, k-way merges
 * their targets, resolves target types and adds weighted counts into a LongCountMap, which
 * emitTypeCounters converts into rows. Long loops poll for cancellation throughout.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalLong;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.CloseableIteratorIteration;
import org.eclipse.rdf4j.common.order.StatementOrder;
import org.eclipse.rdf4j.http.client.QueryExecutionContext;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryBindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.sail.lmdb.LmdbPrefixRunCursor;
import org.eclipse.rdf4j.sail.lmdb.LmdbPrefixRunPlan;
import org.eclipse.rdf4j.sail.lmdb.RecordIterator;
import org.eclipse.rdf4j.sail.lmdb.ValueIds;
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource.NativeAdjacency;
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor;
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource.NativeAdjacency.FiberBatch;
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor;
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource.NativeProbe;

/**
 * Holds fixed plan parameters for one query shape; the only mutable state is the lazily built
 * generic fallback step.
 */
@Experimental
final class LmdbNativeTypeMatrix implements QueryEvaluationStep {
	/**
	 * Counts only instances built through the package constructor, so per-evaluation copies do not
	 * inflate the number of plans.
	 */
	static final AtomicLong PLANNED = new AtomicLong();

	/**
	 * Incremented each time a native type-matrix evaluation completes.
	 */
	static final AtomicLong RUNS = new AtomicLong();

	/**
	 * Process-wide run counters, never reset here. The parallel sideways path and the sequential
	 * plane path increment PLANE_MORSEL_RUNS. Only the sideways path increments PARALLEL_RUNS and
	 * SIDEWAYS_REVERSE_RUNS.
	 */
	static final AtomicLong PARALLEL_RUNS = new AtomicLong();
	/**
	 * Static metrics like these are shared across all instances and are bumped concurrently, hence
	 * the atomics; ADJACENCY_RUNS is incremented together with RUNS when the adjacency route
	 * produces the result.
	 */
	static final AtomicLong ADJACENCY_RUNS = new AtomicLong();
	/**
	 * Incremented once per source-type run walked by the adjacency scan, not once per instance
	 * inside the run.
	 */
	static final AtomicLong TYPE_ROOTS_VISITED = new AtomicLong();

    /**
     * Process-wide statistics shared by every instance and thread; AtomicLong keeps concurrent
     * commits from losing updates, and nothing here ever resets them.
     */
    static final AtomicLong NODE_PREDICATE_ROWS_VISITED = new AtomicLong();
	/**
	 * Counts accumulateLinkage calls that had no node-predicate view and had to sweep the whole
	 * predicate catalog.
	 */
	static final AtomicLong DYNAMIC_PREDICATE_SWEEPS = new AtomicLong();
	/**
	 * Static and atomic, so one total is shared by every instance and thread; the sweep adds one
	 * per subject it emits and one per key run a cursor steps over.
	 */
	static final AtomicLong SUBJECT_ROOTS_VISITED = new AtomicLong();
	static final AtomicLong PREDICATE_ROOTS_VISITED = new AtomicLong();
	/**
	 * Incremented by every TypeScratch read that is given no PlaneMorselTelemetry, and by the
	 * plain bound-run read.
	 */
	static final AtomicLong BULK_NEIGHBORS_DECODED = new AtomicLong();
	/**
	 * Incremented once per target bind in linkage mode, including targets whose run is skipped
	 * with -1.
	 */
	static final AtomicLong TARGET_TYPE_LOOKUPS = new AtomicLong();
	/**
	 * Holds the largest number of runs merged for any single node, kept as a running maximum
	 * across threads.
	 */
	static final AtomicLong PEAK_PREDICATES_MERGED = new AtomicLong();
	static final AtomicLong PLANE_MORSEL_RUNS = new AtomicLong();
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
	static final AtomicLong SIDEWAYS_REVERSE_RUNS = new AtomicLong();

	/**
	 * Process-wide counter that is never reset here. It grows by one for each predicate plane that
	 * resourceNeighborPredicates rejects from headers alone.
	 */
	static final AtomicLong NON_RESOURCE_PLANES_PRUNED = new AtomicLong();
	static final AtomicLong HEADER_REJECTED_EDGE_PAGES = new AtomicLong();
	/**
	 * Incremented by arbitrateLinkageMorselKernel according to the id of the strategy the dispatch
	 * loop selected.
	 */
	static final AtomicLong SIDEWAYS_ARBITER_WINS = new AtomicLong();
	static final AtomicLong PAGE_MORSEL_ARBITER_WINS = new AtomicLong();
	static final AtomicLong TARGET_TYPE_BATCH_LOOKUPS = new AtomicLong();
	static final AtomicLong EDGE_FIBERS_VISITED = new AtomicLong();
	static final AtomicLong UNIQUE_TARGETS_RESOLVED = new AtomicLong();
	static final AtomicLong TARGET_TYPE_RUNS_DECODED = new AtomicLong();
	static final AtomicLong PEAK_MORSEL_FIBERS = new AtomicLong();
	static final AtomicLong BORROWED_TYPE_SLICES = new AtomicLong();
	static final AtomicLong LABEL_SYNOPSIS_SLICES = new AtomicLong();
	static final AtomicLong PARALLEL_ADJACENCY_MORSELS = new AtomicLong();
	static final AtomicLong PARALLEL_ADJACENCY_STEALS = new AtomicLong();

	private static final int BATCH_ROWS = 256;

	private static final int ROOT_MORSEL_ROWS = 8 * 1024;
	private static final int FIBER_MORSEL_ROWS = 64 * 1024;
	private static final int PAGE_MORSEL_PAGES = 8;
	/**
	 * Labels handed to the strategy preview so that explain output can name both morsel dispatch
	 * candidates.
	 */
	static final String SIDEWAYS_MORSEL_CANDIDATE = "typeMatrix(sidewaysTypeMorsels)";
	static final String PAGE_MORSEL_CANDIDATE = "typeMatrix(pageMorsels)";

	/**
	 * Zeroes each counter with a separate set call, so an evaluation running at the same time may
	 * leave partial counts; any new counter must be added here as well.
	 */
	static void resetMetrics() {
		PLANNED.set(0L);
		RUNS.set(0L);
		PARALLEL_RUNS.set(0L);
		ADJACENCY_RUNS.set(0L);
		TYPE_ROOTS_VISITED.set(0L);
		NODE_PREDICATE_ROWS_VISITED.set(0L);
		DYNAMIC_PREDICATE_SWEEPS.set(0L);
		SUBJECT_ROOTS_VISITED.set(0L);
		PREDICATE_ROOTS_VISITED.set(0L);
		BULK_NEIGHBORS_DECODED.set(0L);
		TARGET_TYPE_LOOKUPS.set(0L);
		PEAK_PREDICATES_MERGED.set(0L);
		PLANE_MORSEL_RUNS.set(0L);
		SOURCE_TYPE_BATCH_LOOKUPS.set(0L);
		SOURCE_TYPE_CACHE_HITS.set(0L);
		SOURCE_TYPE_CACHE_MISSES.set(0L);
		SIDEWAYS_TYPE_MORSELS.set(0L);
		SIDEWAYS_SUBJECTS.set(0L);
		SIDEWAYS_EDGE_PROBES.set(0L);
		SIDEWAYS_EDGE_MATCHES.set(0L);
		SIDEWAYS_ROOT_COUNT_BATCHES.set(0L);
		DENSE_TARGET_BREAKERS.set(0L);
		RADIX_TARGET_BREAKERS.set(0L);
		SIDEWAYS_REVERSE_RUNS.set(0L);
		NON_RESOURCE_PLANES_PRUNED.set(0L);
		HEADER_REJECTED_EDGE_PAGES.set(0L);
		SIDEWAYS_ARBITER_WINS.set(0L);
		PAGE_MORSEL_ARBITER_WINS.set(0L);
		TARGET_TYPE_BATCH_LOOKUPS.set(0L);
		EDGE_FIBERS_VISITED.set(0L);
		UNIQUE_TARGETS_RESOLVED.set(0L);
		TARGET_TYPE_RUNS_DECODED.set(0L);
		PEAK_MORSEL_FIBERS.set(0L);
		BORROWED_TYPE_SLICES.set(0L);
		LABEL_SYNOPSIS_SLICES.set(0L);
		PARALLEL_ADJACENCY_MORSELS.set(0L);
		PARALLEL_ADJACENCY_STEALS.set(0L);
	}

	/**
	 * Records both morsel candidates as deferred, because the choice between them depends on facts
	 * known only once execution begins.
	 */
	void explainMorselStrategies() {
		LmdbNativeStrategyPreview.runtime("type-matrix morsel dispatch",
				List.of(SIDEWAYS_MORSEL_CANDIDATE, PAGE_MORSEL_CANDIDATE),
				"The type-matrix strategy must bind first; " +
						"predicate roots, linkage direction, page statistics and worker admission are determined during execution");
	}

	/**
	 * Store view used for estimates, scans and lazy value decoding; an evaluation may run on a
	 * copy bound to a different source.
	 */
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

	/**
	 * Source types come from this plane on a forward scan; in linkage mode the reverse scan reads
	 * target types from it.
	 */
	private final long subjectTypePredicate;

	/**
	 * Opened only in linkage mode, where it supplies the target types when the linkage batch is
	 * flushed.
	 */
	private final long objectTypePredicate;

	/**
	 * Half-open range [fromOrdinal, toOrdinal) of root ordinals within one predicate, never wider
	 * than 8192.
	 */
	private record PlaneMorsel(int predicateOrdinal, long predicate, long fromOrdinal, long toOrdinal) {
	}

	/**
	 * Half-open range [fromPage, toPage) of one predicate's pages; firstRoot is the first row of
	 * fromPage and serves only as the sort key.
	 */
	private record PageMorsel(int predicateOrdinal, long fromPage, long toPage, long firstRoot) {
	}
	/**
	 * Either 0 or 1: the slot of the two-element key array that receives the subject type when
	 * rows are built; the other slot gets the predicate or target type.
	 */
	private final int subjectTypeKeyPosition;
	/**
	 * Indexed in parallel with the two-element key array in emitPairCounters, so more than two
	 * names would run past it.
	 */
	private final String[] groupNames;
	/**
	 * Every aggregate name is bound to the same pair count.
	 */
	private final String[] aggregateNames;
	/**
	 * Each filter is tested against a row in which the candidate predicate id is bound at
	 * edgePredicateSlot; a predicate is kept only if every filter accepts it.
	 */
	private final MaskedFilter[] predicateFilters;
	private final int edgePredicateSlot;
	/**
	 * Supplies the position mask passed to lazyValue for each group name.
	 */
	private final NativeSlotLayout layout;

	/**
	 * Fills the shared targetMerge with the outgoing runs of one instance that pass
	 * acceptedPredicates (null accepts all), then hands the merged targets to
	 * accumulateMergedTargets. A missing node-predicate view falls back to one dynamic lookup per
	 * catalog predicate.
	 */
	private void accumulateLinkage(long instance, long sourceTypeMultiplicity,
			LongHashSet acceptedPredicates,
			NativeLmdbQuerySource.NodePredicates outgoingPredicates,
			NativeLmdbQuerySource.DynamicAdjacency dynamicOutgoing,
			long[] predicateCatalog,
			NativeLmdbQuerySource.NativeAdjacency.BoundRunCursor targetTypeRuns,
			RunMerge targetMerge, LongCountMap counters) {
		if (outgoingPredicates == null) {
			// Without a node-predicate view, probe the dynamic adjacency once per catalog predicate.
			DYNAMIC_PREDICATE_SWEEPS.incrementAndGet();
			// targetMerge is reused across instances, so entries from the previous node must be
			// dropped before any run is added.
			targetMerge.clear();
			int pollTick = 0;
			for (long predicate : predicateCatalog) {
				pollTick++;
				pollCancellation(pollTick);
				if (acceptedPredicates != null && !acceptedPredicates.contains(predicate)) {
					continue;
				}
				// Only positive handles are merged; 0 and other negative values except -2 are
				// skipped as "no edges".
				long run = dynamicOutgoing.runFor(instance, predicate);
				if (run > 0L) {
					targetMerge.add(run, dynamicOutgoing.size(run));
				} else if (run == -2L) {
					// -2 means the complete view declined the pair.
					throw new IllegalStateException("complete dynamic outgoing view declined node-predicate pair");
				}
			}
			PEAK_PREDICATES_MERGED.accumulateAndGet(targetMerge.entryCount(), Math::max);
			accumulateMergedTargets(sourceTypeMultiplicity, targetTypeRuns, targetMerge, counters);
			return;
		}
		targetMerge.clear();
		// Outgoing edges of this node only.
		try (NativeLmdbQuerySource.NodePredicates.PredicateRowCursor cursor = outgoingPredicates.openRow(instance)) {
			if (cursor == null) {
				throw new IllegalStateException("complete outgoing node-predicate view declined node "
						+ Long.toUnsignedString(instance));
			}
			// A node with no outgoing rows returns here without touching counters; targetMerge was
			// already cleared above.
			if (!cursor.advance()) {
				return;
			}
			NODE_PREDICATE_ROWS_VISITED.incrementAndGet();
			int pollTick = 0;
			do {
				pollTick++;
				pollCancellation(pollTick);
				if (acceptedPredicates != null && !acceptedPredicates.contains(cursor.predicate())) {
					continue;
				}
				long run = cursor.runHandle();
				long runSize = outgoingPredicates.size(run);
				// Empty runs are left out because RunMerge.add reads the first neighbor of every
				// run it receives.
				if (runSize > 0L) {
					targetMerge.add(run, runSize);
				}
			} while (cursor.advance());
		}
		PEAK_PREDICATES_MERGED.accumulateAndGet(targetMerge.entryCount(), Math::max);
		accumulateMergedTargets(sourceTypeMultiplicity, targetTypeRuns, targetMerge, counters);
	}

	/**
	 * Resolves each distinct merged target through the bound type cursor and adds the combined multiplicity once per
	 * run of equal target types.
	 */
	private void accumulateMergedTargets(long sourceTypeMultiplicity,
			NativeLmdbQuerySource.NativeAdjacency.BoundRunCursor targetTypeRuns,
			RunMerge targetMerge, LongCountMap counters) {
		int pollTick = 0;
		while (targetMerge.advanceTarget()) {
			pollTick++;
			pollCancellation(pollTick);
			long target = targetMerge.target();
			// bind returns the size of the target's type run: -1 means the target has no types and
			// is skipped, while 0 or any other negative value is treated as a refusal and throws.
			long targetTypeRunSize = targetTypeRuns.bind(target);
			TARGET_TYPE_LOOKUPS.incrementAndGet();
			if (targetTypeRunSize == -1L) {
				continue;
			}
			if (targetTypeRunSize <= 0L) {
				throw new IllegalStateException("complete outgoing type view declined target "
						+ Long.toUnsignedString(target));
			}
			// Each target weighs sourceTypeMultiplicity times the number of edges reaching it,
			// e.g. 2 times 3 gives 6; multiplyExact throws ArithmeticException instead of wrapping
			// on overflow.
			long sourceAndEdgeMultiplicity = Math.multiplyExact(sourceTypeMultiplicity, targetMerge.multiplicity());
			long offset = 0;
			// Consecutive equal types are folded into one add; with weight 6 and types [A, A, B],
			// A gains 12 and B gains 6. A type repeated non-adjacently is added twice, and the sum
			// stays the same.
			while (offset < targetTypeRunSize) {
				pollTick++;
				pollCancellation(pollTick);
				long targetType = targetTypeRuns.neighborAt(offset);
				long next = offset + 1;
				while (next < targetTypeRunSize && targetTypeRuns.neighborAt(next) == targetType) {
					pollTick++;
					pollCancellation(pollTick);
					next++;
				}
				counters.add(targetType,
						Math.multiplyExact(sourceAndEdgeMultiplicity, next - offset));
				offset = next;
			}
		}
	}

	private void emitTypeCounters(List<BindingSet> results, long sourceType, LongCountMap counters) {
		int pollTick = 0;
		// Walks the LongCountMap backing slots directly, so rows come out in slot order and unused
		// slots are skipped.
		for (int i = 0; i < counters.keys.length; i++) {
			pollTick++;
			pollCancellation(pollTick);
			if (!counters.used[i]) {
				continue;
			}
			QueryBindingSet row = new QueryBindingSet(groupNames.length + aggregateNames.length);
			// The two keys are placed so subjectTypeKeyPosition 0 yields [sourceType, targetKey];
			// group names are bound by index into this array, so at most two groups can be
			// resolved.
			long[] keys = new long[2];
			keys[subjectTypeKeyPosition] = sourceType;
			keys[1 - subjectTypeKeyPosition] = counters.keys[i];
			for (int group = 0; group < groupNames.length; group++) {
				row.addBinding(groupNames[group],
						source.lazyValue(keys[group], layout.positionMask(groupNames[group])));
			}
			// Every aggregate name receives the same count, as an integer literal built from the
			// long.
			for (String aggregateName : aggregateNames) {
				row.addBinding(aggregateName,
						SimpleValueFactory.getInstance().createLiteral(BigInteger.valueOf(counters.counts[i])));
			}
			results.add(row);
		}
	}

	/**
	 * K-way merge over the predicate runs of one node. Each distinct target carries the summed multiplicity of all
	 * runs reaching it; the arrays grow only when a node brings more runs than held before.
	 */
	private static final class RunMerge {
		private final NativeLmdbQuerySource.RunView view;
		/**
		 * These arrays are parallel and indexed by entry number; offsets tracks each run's read
		 * position and neighbors caches the value at that position.
		 */
		private long[] handles = new long[16];
		private long[] offsets = new long[16];
		private long[] sizes = new long[16];
		private long[] neighbors = new long[16];
		// indices of participating runs, min-heap keyed on their current neighbor (unsigned)
		private int[] heap = new int[16];
		private int entries;
		private int heapSize;
		private long target;
		private long multiplicity;

		private RunMerge(NativeLmdbQuerySource.RunView view) {
			this.view = view;
		}

		void clear() {
			entries = 0;
			heapSize = 0;
		}

		void add(long handle, long size) {
			ensureCapacity(entries + 1);
			int entry = entries++;
			handles[entry] = handle;
			offsets[entry] = 0;
			sizes[entry] = size;
			// Reads position 0 immediately, so size must be at least 1; the entry then joins the
			// heap keyed on that neighbor.
			neighbors[entry] = view.neighborAt(handle, 0);
			push(entry);
		}

		int entryCount() {
			return entries;
		}

		/**
		 * Pops every run whose current neighbor equals the heap minimum and consumes its equal
		 * prefix, summing one per element. Runs [5, 5, 9] and [5, 7] yield target 5 with
		 * multiplicity 3, then 7 with 1, then 9 with 1. Targets come out once each and in
		 * ascending unsigned order when every run is sorted that way.
		 */
		boolean advanceTarget() {
			if (heapSize == 0) {
				return false;
			}
			target = neighbors[heap[0]];
			multiplicity = 0;
			int pollTick = 0;
			do {
				pollTick++;
				pollCancellation(pollTick);
				int entry = pop();
				long offset = offsets[entry];
				long size = sizes[entry];
				// one pop per predicate run, then consume its whole equal run locally
				do {
					pollTick++;
					pollCancellation(pollTick);
					multiplicity = Math.addExact(multiplicity, 1);
					offset++;
				} while (offset < size && view.neighborAt(handles[entry], offset) == target);
				offsets[entry] = offset;
				// An exhausted run is not pushed back, so the heap shrinks until advanceTarget
				// reports false.
				if (offset < size) {
					neighbors[entry] = view.neighborAt(handles[entry], offset);
					push(entry);
				}
			} while (heapSize > 0 && neighbors[heap[0]] == target);
			return true;
		}

		long target() {
			return target;
		}

		long multiplicity() {
			return multiplicity;
		}

		private void ensureCapacity(int required) {
			if (required <= handles.length) {
				return;
			}
			// required is always entries + 1, so one doubling from the current length is enough;
			// all five arrays grow together to stay parallel.
			int capacity = Math.multiplyExact(handles.length, 2);
			handles = Arrays.copyOf(handles, capacity);
			offsets = Arrays.copyOf(offsets, capacity);
			sizes = Arrays.copyOf(sizes, capacity);
			neighbors = Arrays.copyOf(neighbors, capacity);
			heap = Arrays.copyOf(heap, capacity);
		}

		private void push(int entry) {
			int position = heapSize++;
			while (position > 0) {
				// Sift-up moves parents down until the entry's neighbor is not smaller, then
				// stores the entry once.
				int parent = (position - 1) >>> 1;
				if (compare(heap[parent], entry) <= 0) {
					break;
				}
				heap[position] = heap[parent];
				position = parent;
			}
			heap[position] = entry;
		}

		private int pop() {
			int result = heap[0];
			int replacement = heap[--heapSize];
			if (heapSize > 0) {
				int position = 0;
				while (true) {
					int left = 2 * position + 1;
					if (left >= heapSize) {
						break;
					}
					int right = left + 1;
					// Sift-down follows the smaller child so the root keeps the minimum neighbor.
					int child = right < heapSize && compare(heap[right], heap[left]) < 0 ? right : left;
					if (compare(replacement, heap[child]) <= 0) {
						break;
					}
					heap[position] = heap[child];
					position = child;
				}
				heap[position] = replacement;
			}
			return result;
		}

		private int compare(int left, int right) {
			// Unsigned comparison makes ids with the high bit set sort after all others, matching
			// the unsigned order used for subject bounds.
			return Long.compareUnsigned(neighbors[left], neighbors[right]);
		}
	}

	/**
	 * Slot order handed to refill: key slot 0 from ids[0], slot 1 from ids[1].
	 */
	private static final int[] IDENTITY_KEY_SLOTS = { 0, 1 };

	/**
	 * Single-pass aggregation. Records of one subject sort contiguously in s/p/o, so records can be grouped per
	 * subject without materializing it, and parallel workers can split on s-prefix ranges.
	 */
	private void coScan(RecordIterator rows, long[] stopBeforeSubject,
			LongHashSet acceptedPredicates, NativeLmdbQuerySource.NativeProbe targetTypeProbe,
			Map<GroupKey, long[]> table) throws IOException {
		// Passing null for workerFailure means no peer can stop the scan; it ends only when rows
		// run out or the stop subject is reached.
		coScan(rows, stopBeforeSubject, acceptedPredicates, targetTypeProbe, table, null);
	}

	private void coScan(RecordIterator rows, long[] stopBeforeSubject,
			LongHashSet acceptedPredicates, NativeLmdbQuerySource.NativeProbe targetTypeProbe,
			Map<GroupKey, long[]> table, AtomicReference<Throwable> workerFailure) throws IOException {
		GroupKey probeKey = new GroupKey(new long[2]);
		// Holds up to 256 records of four longs each; subject, predicate and object sit at offsets
		// 0, 1 and 2 of each record.
		long[] batch = new long[1024];
		long currentSubject = 0;
		boolean inRun = false;
		// per-subject run buffers, flushed when the subject changes
		long[] runPredicates = new long[64];
		long[] runObjects = new long[64];
		int runSize = 0;
		int pollTick = 0;
		scan:
		while (workerFailure == null || workerFailure.get() == null) {
			pollTick++;
			pollCancellation(pollTick);
			int filled = rows.fill(batch, 256);
			if (filled <= 0) {
				break;
			}
			for (int i = 0; i < filled; i++) {
				pollTick++;
				pollCancellation(pollTick);
				if (peerStopped(workerFailure, pollTick)) {
					break scan;
				}
				long subject = batch[i * 4];
				// stopBeforeSubject is an exclusive unsigned upper bound; a parallel worker passes
				// the next split value so ranges do not overlap.
				if (stopBeforeSubject != null && Long.compareUnsigned(subject, stopBeforeSubject[0]) >= 0) {
					break scan;
				}
				// Records of one subject are contiguous, so a change of subject closes the
				// previous run and flushes it before buffering starts again.
				if (!inRun || subject != currentSubject) {
					if (inRun) {
						flushRun(runPredicates, runObjects, runSize, acceptedPredicates, targetTypeProbe, table,
								probeKey, workerFailure);
						if (workerFailure != null && workerFailure.get() != null) {
							break scan;
						}
					}
					currentSubject = subject;
					inRun = true;
					runSize = 0;
				}
				if (runSize == runPredicates.length) {
					runPredicates = Arrays.copyOf(runPredicates, runSize * 2);
					runObjects = Arrays.copyOf(runObjects, runSize * 2);
				}
				runPredicates[runSize] = batch[i * 4 + 1];
				runObjects[runSize] = batch[i * 4 + 2];
				runSize++;
			}
			// A batch shorter than the 256 requested means the iterator is exhausted, avoiding
			// another fill call.
			if (filled < 256) {
				break;
			}
		}
		// The last buffered subject has no following subject to trigger its flush, so it is
		// flushed here unless a peer already failed.
		if (inRun && (workerFailure == null || workerFailure.get() == null)) {
			flushRun(runPredicates, runObjects, runSize, acceptedPredicates, targetTypeProbe, table, probeKey,
					workerFailure);
		}
	}

	private void flushRun(long[] runPredicates, long[] runObjects, int runSize,
			LongHashSet acceptedPredicates, NativeLmdbQuerySource.NativeProbe targetTypeProbe,
			Map<GroupKey, long[]> table, GroupKey probeKey, AtomicReference<Throwable> workerFailure)
			throws IOException {
		// first collects the subject's types, then counts each accepted statement once per subject type
		int typeCount = 0;
		int pollTick = 0;
		for (int i = 0; i < runSize; i++) {
			pollTick++;
			pollCancellation(pollTick);
			if (peerStopped(workerFailure, pollTick)) {
				return;
			}
			if (runPredicates[i] == subjectTypePredicate) {
				typeCount++;
			}
		}
		// Subjects without any type statement contribute nothing to the table.
		if (typeCount == 0) {
			return;
		}
		long[] subjectTypes = new long[typeCount];
		int t = 0;
		for (int i = 0; i < runSize; i++) {
			pollTick++;
			pollCancellation(pollTick);
			if (peerStopped(workerFailure, pollTick)) {
				return;
			}
			if (runPredicates[i] == subjectTypePredicate) {
				subjectTypes[t++] = runObjects[i];
			}
		}
		for (int i = 0; i < runSize; i++) {
			pollTick++;
			pollCancellation(pollTick);
			if (peerStopped(workerFailure, pollTick)) {
				return;
			}
			long predicate = runPredicates[i];
			if (acceptedPredicates != null && !acceptedPredicates.contains(predicate)) {
				continue;
			}
			// Each accepted statement adds one per subject type; type statements themselves are
			// counted too when their predicate is accepted.
			if (linkageMode()) {
				long object = runObjects[i];
				// Linkage mode looks up the object's types; a subject with types T1 and T2 linking
				// to an object of type U adds one to (T1, U) and one to (T2, U).
				try (RecordIterator targetTypes = targetTypeProbe.open(object, objectTypePredicate, -1, -1)) {
					long[] targetTypeRow;
					while ((targetTypeRow = targetTypes.next()) != null) {
						pollTick++;
						pollCancellation(pollTick);
						if (peerStopped(workerFailure, pollTick)) {
							return;
						}
						long targetType = targetTypeRow[2];
						for (long subjectType : subjectTypes) {
							pollTick++;
							pollCancellation(pollTick);
							if (peerStopped(workerFailure, pollTick)) {
								return;
							}
							increment(table, subjectType, targetType, probeKey);
						}
					}
				}
			} else {
				for (long subjectType : subjectTypes) {
					pollTick++;
					pollCancellation(pollTick);
					if (peerStopped(workerFailure, pollTick)) {
						return;
					}
					increment(table, subjectType, predicate, probeKey);
				}
			}
		}
	}

	/**
	 * probeKey is reused for lookups to avoid allocating a key per statement; only a missing key
	 * is stored, as a copy, because probeKey is overwritten on the next call.
	 */
	private void increment(Map<GroupKey, long[]> table, long subjectTypeKey, long secondKey, GroupKey probeKey) {
		probeKey.ids[subjectTypeKeyPosition] = subjectTypeKey;
		probeKey.ids[1 - subjectTypeKeyPosition] = secondKey;
		probeKey.refill(probeKey.ids, IDENTITY_KEY_SLOTS);
		long[] counter = table.get(probeKey);
		if (counter == null) {
			counter = new long[1];
			table.put(probeKey.storedCopy(), counter);
		}
		counter[0]++;
	}

	/**
	 * Splits the s/p/o source scan on subject prefixes across the shared pool. Workers fill private tables that are
	 * summed afterwards. Returns null when the parallel path does not apply.
	 */
	private Map<GroupKey, long[]> tryParallelScan(LongHashSet acceptedPredicates) throws IOException {
		// A threshold of zero or less skips the size check; otherwise a non-finite estimate or one
		// below the threshold keeps the scan sequential.
		long threshold = Long.getLong("rdf4j.lmdb.prefixRun.parallelMinEstimate", 500_000L);
		if (threshold > 0) {
			double estimate = source.estimate(-1, -1, -1, -1);
			if (!Double.isFinite(estimate) || estimate < threshold) {
				return null;
			}
		}
		int desiredWorkers = LmdbNativeParallelPipelines.configuredThreads();
		if (desiredWorkers < 2) {
			return null;
		}
		LmdbPrefixRunPlan subjectPlan = source.prefixRunPlan(new int[] { 0 }, -1, -1, -1, -1);
		if (subjectPlan == null) {
			return null;
		}
		try (LmdbNativeParallelPipelines.TaskReservation reservation =
				LmdbNativeParallelPipelines.tryReserveTasks(false, desiredWorkers)) {
			if (reservation == null || reservation.grantedWorkers() < 2) {
				return null;
			}
			int workers = reservation.grantedWorkers();
			// About four split values per worker are requested so ranges can be balanced across
			// workers pulling from a shared queue.
			long[][] splits = source.prefixRunSplitValues(subjectPlan, -1, -1, -1, -1, workers * 4, 1);
			if (splits == null || splits.length == 0) {
				return null;
			}
			NativeLmdbQuerySource.ParallelSource[] sources = source.openParallelSources(workers);
			// Sources are closed before falling back when fewer than the granted workers could be
			// opened.
			if (sources == null || sources.length < workers) {
				closeAll(sources);
				return null;
			}
			List<Future<Map<GroupKey, long[]>>> futures = new ArrayList<>(workers);
			AtomicReference<Throwable> workerFailure = new AtomicReference<>();
			// Captured on the submitting thread so every worker inherits the probe deadline and cancellation.
			LmdbNativeProbeDeadline probeParent = LmdbNativeProbeDeadline.currentOrNull();
			NativeCancellationToken queryCancellation = NativeCancellationToken.current();
			Throwable primaryFailure = null;
			try {
				try {
				// n split values define n + 1 ranges: range 0 has no lower bound and the last has
				// no upper bound.
				int ranges = splits.length + 1;
				ConcurrentLinkedQueue<Integer> queue = new ConcurrentLinkedQueue<>();
				for (int i = 0; i < ranges; i++) {
					queue.add(i);
				}
				try {
					for (int w = 0; w < workers; w++) {
						NativeLmdbQuerySource workerSource = sources[w];
						NativeExecutionContext.WorkerContext replayContext =
								NativeExecutionContext.captureWorkerContext();
						futures.add(LmdbNativeParallelPipelines.pool().submit(() -> {
							Map<GroupKey, long[]> local = new HashMap<>();
							try {
								try (QueryExecutionContext.Activation replayScope = replayContext.activate();
										LmdbNativeProbeDeadline.Scope ignored =
												LmdbNativeProbeDeadline.inherit(probeParent);
										NativeCancellationToken.Scope cancellationScope =
												NativeCancellationToken.inherit(queryCancellation)) {
									NativeLmdbQuerySource.CursorCancellation scanCancellation =
											NativeLmdbQuerySource.captureCursorCancellation(queryCancellation);
									try (NativeLmdbQuerySource.NativeProbe targetTypes = linkageMode()
											? workerSource.newProbe(scanCancellation) : null) {
									int pollTick = 0;
									Integer range;
									// Workers keep pulling ranges until the queue is empty or any
									// worker has published a failure.
									while (workerFailure.get() == null && ((range = queue.poll()) != null)) {
										NativeCancellationToken.checkCurrent();
										pollTick++;
										pollCancellation(pollTick);
										long[] lo = range == 0 ? null : splits[range - 1];
										long[] hi = range == splits.length ? null : splits[range];
										try (RecordIterator rows =
											workerSource.lmdbStatements(StatementOrder.S, -1, -1, -1, -1,
													null, scanCancellation)) {
											// seekForward false means no record at or after the
											// lower bound, so the range is skipped.
											if (lo != null && !rows.seekForward(lo[0], 0, 0, 0)) {
												continue;
											}
											coScan(rows, hi, acceptedPredicates, targetTypes, local, workerFailure);
										}
									}
								}
							}
								return local;
							} catch (IOException | RuntimeException | Error failure) {
								// Only the first failure is kept; publishing it makes every other
								// worker's scan loops stop early.
								workerFailure.compareAndSet(null, failure);
								throw failure;
							}
						}));
					}
				} catch (RuntimeException | Error submissionFailure) {
					rethrowPublishedWorkerFailure(workerFailure, submissionFailure);
				}
				// All workers finish before merging, so partial maps are never summed with a
				// failure pending.
				Throwable failure = awaitWorkersBeforeClose(futures, workerFailure);
				if (failure != null) {
					rethrowWorkerFailure(failure);
				}
				Map<GroupKey, long[]> merged = new HashMap<>();
				int mergePollTick = 0;
				for (Future<Map<GroupKey, long[]>> future : futures) {
					mergePollTick++;
					pollCancellation(mergePollTick);
					try {
						for (Map.Entry<GroupKey, long[]> entry : future.get().entrySet()) {
							mergePollTick++;
							pollCancellation(mergePollTick);
							// Maps from different workers can hold the same key, since one
							// subject's types can be reached from several ranges' statements, so
							// counts are summed into a fresh array per key.
							merged.computeIfAbsent(entry.getKey(), ignored -> new long[1])[0] += entry
									.getValue()[0];
						}
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						throw new QueryEvaluationException(e);
					} catch (ExecutionException e) {
						rethrowWorkerFailure(e.getCause() == null ? e : e.getCause());
					}
				}
				return merged;
			} catch (IOException | RuntimeException | Error failure) {
				// Recorded so the finally block does not replace the propagating failure with a
				// later one.
				primaryFailure = failure;
				workerFailure.compareAndSet(null, failure);
				throw failure;
			}
			} finally {
				// Futures, sources and the primary failure go to drainAndCloseWorkers; a failure
				// it returns is rethrown only when nothing else is already propagating.
				Throwable failure = drainAndCloseWorkers(futures, workerFailure, sources, primaryFailure);
				if (primaryFailure == null && failure != null) {
					rethrowWorkerFailure(failure);
				}
			}
		}
	}

	private static void closeAll(NativeLmdbQuerySource.ParallelSource[] sources) {
		if (sources == null) {
			return;
		}
		Throwable failure = null;
		// Every non-null source is closed even after a failure; the first failure is thrown after
		// the loop and later ones are attached as suppressed.
		for (NativeLmdbQuerySource.ParallelSource source : sources) {
			if (source == null) {
				continue;
			}
			try {
				source.close();
			} catch (RuntimeException | Error problem) {
				if (failure == null) {
					failure = problem;
				} else if (failure != problem) {
					failure.addSuppressed(problem);
				}
			}
		}
		if (failure instanceof Error error) {
			throw error;
		}
		if (failure != null) {
			throw (RuntimeException) failure;
		}
	}

	/**
	 * Sweeps subjects in order, binds each subject's type run (and, in linkage mode, each target's type run) and
	 * accumulates the pair counts. Returns {@code null} when the required adjacency views are unavailable or not
	 * neighbor ordered, or when the subject sweep cannot be opened.
	 */
	private List<BindingSet> trySubjectMajorAdjacencyScan(NativeLmdbQuerySource.NativeProbe probe,
			LongHashSet acceptedPredicates, long[] predicateCatalog) throws IOException {
		// The subject-type view is always required; the target-type view is opened only in linkage
		// mode.
		NativeLmdbQuerySource.NativeAdjacency sourceTypes = probe.adjacency(subjectTypePredicate, true);
		NativeLmdbQuerySource.NativeAdjacency targetTypes = linkageMode() ? probe.adjacency(objectTypePredicate, true)
				: null;
		// Neighbor ordering matters because TypeScratch.read merges only adjacent equal neighbors
		// into one type with a multiplicity.
		if (sourceTypes == null || (linkageMode() && targetTypes == null)
				|| !sourceTypes.runsNeighborOrdered()
				|| (targetTypes != null && !targetTypes.runsNeighborOrdered())) {
			// The try-with-resources below has not been reached yet, so views already opened must
			// be closed here; targetTypes is null outside linkage mode.
			closeAdjacency(sourceTypes);
			closeAdjacency(targetTypes);
			return null;
		}

		SubjectPredicateSweep subjectSweep;
		try {
			subjectSweep = SubjectPredicateSweep.open(probe, predicateCatalog, acceptedPredicates);
		} catch (IOException | RuntimeException | Error failure) {
			closeAdjacency(sourceTypes);
			closeAdjacency(targetTypes);
			throw failure;
		}
		if (subjectSweep == null) {
			closeAdjacency(sourceTypes);
			closeAdjacency(targetTypes);
			return null;
		}

		// Java skips null resources and closes the rest in reverse order, so the cursors close
		// before the sweep and the views they read from.
		try (NativeLmdbQuerySource.NativeAdjacency ignoredSourceTypes = sourceTypes;
				NativeLmdbQuerySource.NativeAdjacency ignoredTargetTypes = targetTypes;
				SubjectPredicateSweep ignoredSubjectSweep = subjectSweep;
				NativeLmdbQuerySource.NativeAdjacency.BoundRunCursor sourceTypeRuns = sourceTypes
						.openBoundRunCursor();
				NativeLmdbQuerySource.NativeAdjacency.BoundRunCursor targetTypeRuns = targetTypes == null ? null
						: targetTypes.openBoundRunCursor()) {
			// Keys are (subject type, predicate) in usage mode and (subject type, target type) in
			// linkage mode.
			PairCountMap counters = new PairCountMap();
			TypeScratch sourceTypeScratch = new TypeScratch();
			TypeScratch targetTypeScratch = linkageMode() ? new TypeScratch() : null;
			CursorTargetMerge targetMerge = linkageMode() ? new CursorTargetMerge() : null;
			int pollTick = 0;

			while (subjectSweep.advanceSubject()) {
				pollCancellation(++pollTick);
				long sourceTypeRunSize = sourceTypeRuns.bind(subjectSweep.subject());
				// A run size of -1 skips this subject.
				if (sourceTypeRunSize == -1L) {
					continue;
				}
				// The view is expected to hold every subject, so a non-positive size other than -1
				// breaks that rule and stops evaluation.
				if (sourceTypeRunSize <= 0L) {
					throw new IllegalStateException(
							"complete outgoing type view declined subject " + Long.toUnsignedString(
									subjectSweep.subject()));
				}
				sourceTypeScratch.read(sourceTypeRuns, sourceTypeRunSize);
				// Records the largest number of active predicate planes seen for any subject so
				// far.
				PEAK_PREDICATES_MERGED.accumulateAndGet(subjectSweep.activeSize(), Math::max);
				if (!linkageMode()) {
					accumulateSubjectUsage(subjectSweep, sourceTypeScratch, counters);
					continue;
				}

				// Reset once per subject so targets come from this subject's active planes, each
				// with its edge multiplicity.
				targetMerge.reset(subjectSweep);
				while (targetMerge.advanceTarget()) {
					pollCancellation(++pollTick);
					long targetTypeRunSize = targetTypeRuns.bind(targetMerge.target());
					TARGET_TYPE_LOOKUPS.incrementAndGet();
					// A run size of -1 skips this target.
					if (targetTypeRunSize == -1L) {
						continue;
					}
					if (targetTypeRunSize <= 0L) {
						throw new IllegalStateException(
								"complete outgoing type view declined target " + Long.toUnsignedString(
										targetMerge.target()));
					}
					targetTypeScratch.read(targetTypeRuns, targetTypeRunSize);
					// Example: subject types A×1 and B×2, target multiplicity 3, target type C×1
					// give (A,C)+=3 and (B,C)+=6.
					accumulateSubjectLinkage(sourceTypeScratch, targetTypeScratch, targetMerge.multiplicity(),
							counters);
				}
			}
			return emitPairCounters(counters);
		}
	}

	/**
	 * Each active plane adds, for every subject type, the type multiplicity times the plane's run
	 * size; types A×2 on a plane with 3 edges add 6 to (A, predicate). multiplyExact throws
	 * ArithmeticException instead of wrapping on overflow.
	 */
	private static void accumulateSubjectUsage(SubjectPredicateSweep subjectSweep, TypeScratch sourceTypes,
			PairCountMap counters) {
		int pollTick = 0;
		for (int predicateIndex = 0; predicateIndex < subjectSweep.activeSize(); predicateIndex++) {
			pollCancellation(++pollTick);
			SubjectPredicateSweep.Plane plane = subjectSweep.activePlane(predicateIndex);
			long edgeMultiplicity = plane.cursor.runSize();
			for (int typeIndex = 0; typeIndex < sourceTypes.size; typeIndex++) {
				pollCancellation(++pollTick);
				counters.add(sourceTypes.values[typeIndex], plane.predicate,
						Math.multiplyExact(sourceTypes.multiplicities[typeIndex], edgeMultiplicity));
			}
		}
	}

	private static void accumulateSubjectLinkage(TypeScratch sourceTypes, TypeScratch targetTypes,
			long edgeMultiplicity,
			PairCountMap counters) {
		int pollTick = 0;
		for (int sourceIndex = 0; sourceIndex < sourceTypes.size; sourceIndex++) {
			pollCancellation(++pollTick);
			// The source-times-edge product is computed once per source type and reused for every
			// target type.
			long sourceAndEdge = Math.multiplyExact(sourceTypes.multiplicities[sourceIndex], edgeMultiplicity);
			for (int targetIndex = 0; targetIndex < targetTypes.size; targetIndex++) {
				pollCancellation(++pollTick);
				counters.add(sourceTypes.values[sourceIndex], targetTypes.values[targetIndex],
						Math.multiplyExact(sourceAndEdge, targetTypes.multiplicities[targetIndex]));
			}
		}
	}

	/**
	 * Walks the map's slot arrays and skips unused slots, so rows come out in slot order, not key
	 * order.
	 */
	private List<BindingSet> emitPairCounters(PairCountMap counters) {
		ArrayList<BindingSet> results = new ArrayList<>(counters.size);
		long[] keys = new long[2];
		int pollTick = 0;
		for (int i = 0; i < counters.firstKeys.length; i++) {
			pollCancellation(++pollTick);
			if (!counters.used[i]) {
				continue;
			}
			// With subjectTypeKeyPosition 1, keys[1] holds the subject type and keys[0] the
			// predicate or target type, so group 0 binds the second key.
			keys[subjectTypeKeyPosition] = counters.firstKeys[i];
			keys[1 - subjectTypeKeyPosition] = counters.secondKeys[i];
			QueryBindingSet row = new QueryBindingSet(groupNames.length + aggregateNames.length);
			for (int group = 0; group < groupNames.length; group++) {
				row.addBinding(groupNames[group],
						source.lazyValue(keys[group], layout.positionMask(groupNames[group])));
			}
			for (String aggregateName : aggregateNames) {
				// createLiteral with a BigInteger yields an xsd:integer literal.
				row.addBinding(aggregateName, SimpleValueFactory.getInstance()
						.createLiteral(BigInteger.valueOf(counters.counts[i])));
			}
			results.add(row);
		}
		return results;
	}

	/**
	 * Reusable decode buffer: values and multiplicities are parallel arrays whose first size
	 * entries are valid, refilled in 256-neighbor blocks.
	 */
	private static final class TypeScratch {
		private static final int BLOCK_SIZE = 256;
		private final long[] block = new long[BLOCK_SIZE];
		private long[] values = new long[8];
		private long[] multiplicities = new long[8];
		private int size;

		/**
		 * Example: a run [5,5,7] gives values [5,7] and multiplicities [2,1]; the multiplicities
		 * always sum to runSize.
		 */
		void read(NativeLmdbQuerySource.NativeAdjacency.BoundRunCursor cursor, long runSize) {
			size = 0;
			long previous = 0L;
			long multiplicity = 0L;
			boolean hasPrevious = false;
			int pollTick = 0;
			for (long offset = 0L; offset < runSize;) {
				pollCancellation(++pollTick);
				// Capped at the block length, so the int cast cannot overflow.
				int requested = (int) Math.min(block.length, runSize - offset);
				int copied = cursor.copyNeighbors(offset, requested, block, 0);
				// A non-positive copy would never advance offset, so the loop would never end; it
				// is treated as a short run.
				if (copied <= 0) {
					throw new IllegalStateException("adjacency type run ended before its declared size");
				}
				BULK_NEIGHBORS_DECODED.addAndGet(copied);
				for (int i = 0; i < copied; i++) {
					pollCancellation(++pollTick);
					long value = block[i];
					if (!hasPrevious) {
						previous = value;
						multiplicity = 1L;
						hasPrevious = true;
					} else if (value == previous) {
						multiplicity++;
					} else {
						append(previous, multiplicity);
						previous = value;
						multiplicity = 1L;
					}
				}
				offset += copied;
			}
			// A zero-length run leaves size at 0.
			if (hasPrevious) {
				append(previous, multiplicity);
			}
		}

		/**
		 * Same grouping as the bound-run read, but the run size comes from the cursor and decoded
		 * counts go to the per-morsel telemetry, not the static counter.
		 */
		void read(NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor cursor,
				PlaneMorselTelemetry telemetry) {
			size = 0;
			long runSize = cursor.runSize();
			long previous = 0L;
			long multiplicity = 0L;
			boolean hasPrevious = false;
			int pollTick = 0;
			for (long offset = 0L; offset < runSize;) {
				pollCancellation(++pollTick);
				int requested = (int) Math.min(block.length, runSize - offset);
				int copied = cursor.copyNeighbors(offset, requested, block, 0);
				if (copied <= 0) {
					throw new IllegalStateException("adjacency type run ended before its declared size");
				}
				telemetry.bulkNeighborsDecoded += copied;
				for (int i = 0; i < copied; i++) {
					pollCancellation(++pollTick);
					long value = block[i];
					if (!hasPrevious) {
						previous = value;
						multiplicity = 1L;
						hasPrevious = true;
					} else if (value == previous) {
						multiplicity++;
					} else {
						append(previous, multiplicity);
						previous = value;
						multiplicity = 1L;
					}
				}
				offset += copied;
			}
			if (hasPrevious) {
				append(previous, multiplicity);
			}
		}

		/**
		 * A null telemetry routes decoded counts to the static BULK_NEIGHBORS_DECODED counter.
		 */
		void read(NativeLmdbQuerySource.RunView view, long runHandle, long runSize) {
			read(view, runHandle, runSize, null);
		}

		void read(NativeLmdbQuerySource.RunView view, long runHandle, long runSize,
				PlaneMorselTelemetry telemetry) {
			size = 0;
			// A single-neighbor run needs no block copy or grouping.
			if (runSize == 1L) {
				values[0] = view.neighborAt(runHandle, 0L);
				multiplicities[0] = 1L;
				size = 1;
				if (telemetry == null) {
					BULK_NEIGHBORS_DECODED.incrementAndGet();
				} else {
					telemetry.bulkNeighborsDecoded++;
				}
				return;
			}
			long previous = 0L;
			long multiplicity = 0L;
			boolean hasPrevious = false;
			int pollTick = 0;
			for (long offset = 0L; offset < runSize;) {
				pollCancellation(++pollTick);
				int requested = (int) Math.min(block.length, runSize - offset);
				int copied = view.copyNeighbors(runHandle, offset, requested, block, 0);
				if (copied <= 0) {
					throw new IllegalStateException("adjacency type run ended before its declared size");
				}
				if (telemetry == null) {
					BULK_NEIGHBORS_DECODED.addAndGet(copied);
				} else {
					telemetry.bulkNeighborsDecoded += copied;
				}
				for (int i = 0; i < copied; i++) {
					pollCancellation(++pollTick);
					long value = block[i];
					if (!hasPrevious) {
						previous = value;
						multiplicity = 1L;
						hasPrevious = true;
					} else if (value == previous) {
						multiplicity++;
					} else {
						append(previous, multiplicity);
						previous = value;
						multiplicity = 1L;
					}
				}
				offset += copied;
			}
			if (hasPrevious) {
				append(previous, multiplicity);
			}
		}

		/**
		 * Doubles both arrays together; they start at 8, so doubling never leaves a zero length.
		 */
		private void append(long value, long multiplicity) {
			if (size == values.length) {
				values = Arrays.copyOf(values, size << 1);
				multiplicities = Arrays.copyOf(multiplicities, size << 1);
			}
			values[size] = value;
			multiplicities[size] = multiplicity;
			size++;
		}
	}

	/**
	 * Direct-mapped cache for source type runs with one or two distinct types. A colliding key overwrites the slot.
	 */
	private static final class SourceTypeCache {
		/**
		 * A power of two, so masking the mixed hash with MASK picks a slot in range.
		 */
		private static final int CAPACITY = 16_384;
		private static final int MASK = CAPACITY - 1;
		private final long[] keys = new long[CAPACITY];
		private final long[] firstValues = new long[CAPACITY];
		private final long[] firstMultiplicities = new long[CAPACITY];
		private final long[] secondValues = new long[CAPACITY];
		private final long[] secondMultiplicities = new long[CAPACITY];
		private final byte[] sizes = new byte[CAPACITY];

		/**
		 * Copies at most two entries into target, which always has room because its arrays start
		 * at 8.
		 */
		boolean read(long key, TypeScratch target, PlaneMorselTelemetry telemetry) {
			int slot = LongCountMap.mix(key) & MASK;
			// The sizes check stops an empty slot, whose key defaults to zero, from matching key
			// 0.
			if (keys[slot] != key || sizes[slot] == 0) {
				telemetry.sourceTypeCacheMisses++;
				return false;
			}
			telemetry.sourceTypeCacheHits++;
			target.size = sizes[slot];
			target.values[0] = firstValues[slot];
			target.multiplicities[0] = firstMultiplicities[slot];
			if (target.size == 2) {
				target.values[1] = secondValues[slot];
				target.multiplicities[1] = secondMultiplicities[slot];
			}
			return true;
		}

		void put(long key, TypeScratch source) {
			// Runs with no types or more than two distinct types are not cached; any earlier entry
			// in the slot stays.
			if (source.size < 1 || source.size > 2) {
				return;
			}
			int slot = LongCountMap.mix(key) & MASK;
			keys[slot] = key;
			sizes[slot] = (byte) source.size;
			firstValues[slot] = source.values[0];
			firstMultiplicities[slot] = source.multiplicities[0];
			if (source.size == 2) {
				secondValues[slot] = source.values[1];
				secondMultiplicities[slot] = source.multiplicities[1];
			}
		}
	}

	/**
	 * A window of rdf:type roots in subject order, holding each subject's type values and their multiplicities in
	 * flat arrays.
	 */
	private static final class TypeDomainWindow {
		/**
		 * Interpolation is tried only when the value span is at most 16 times the number of
		 * subjects.
		 */
		private static final int INTERPOLATION_SPAN_FACTOR = 16;
		/**
		 * Any negative id type is read as mixed, which disables interpolation.
		 */
		private static final int MIXED_SUBJECT_ID_TYPES = -1;

		/**
		 * Holds at most 8192 subjects; typeOffsets and typeLengths locate each subject's slice in
		 * the flat type arrays.
		 */
		private final long[] subjectIds = new long[8192];
		private final int[] typeOffsets = new int[8192];
		private final int[] typeLengths = new int[8192];
		private long[] typeValues = new long[8192];
		private long[] typeMultiplicities = new long[8192];
		/**
		 * Grown together with the type value arrays so the three stay the same length.
		 */
		private int[] typeResultOrdinals = new int[8192];
		private int size;
		private int typeValueCount;
		private int uniformSubjectIdType;
		private long minimumSubjectValue;
		private long maximumSubjectValue;

		/**
		 * The minimum comes from the first subject and the maximum from the last, so they bound
		 * the window only when keys arrive in ascending order.
		 */
		void read(NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor typeRoots, TypeScratch scratch,
				PlaneMorselTelemetry telemetry) {
			size = 0;
			typeValueCount = 0;
			uniformSubjectIdType = MIXED_SUBJECT_ID_TYPES;
			int pollTick = 0;
			while (typeRoots.advance()) {
				pollCancellation(++pollTick);
				if (size == subjectIds.length) {
					throw new IllegalStateException("rdf:type root cursor exceeded its morsel window");
				}
				long subject = typeRoots.key();
				subjectIds[size] = subject;
				int idType = ValueIds.getIdType(subject);
				if (size == 0) {
					uniformSubjectIdType = idType;
					minimumSubjectValue = ValueIds.getValue(subject);
				} else if (uniformSubjectIdType != idType) {
					uniformSubjectIdType = MIXED_SUBJECT_ID_TYPES;
				}
				maximumSubjectValue = ValueIds.getValue(subject);
				typeOffsets[size] = typeValueCount;
				// A single-neighbor run is stored directly without going through the scratch
				// buffer.
				if (typeRoots.runSize() == 1L) {
					ensureTypeCapacity(typeValueCount + 1);
					typeLengths[size] = 1;
					typeValues[typeValueCount] = typeRoots.neighborAt(0L);
					typeMultiplicities[typeValueCount++] = 1L;
					telemetry.bulkNeighborsDecoded++;
				} else {
					scratch.read(typeRoots, telemetry);
					ensureTypeCapacity(Math.addExact(typeValueCount, scratch.size));
					typeLengths[size] = scratch.size;
					System.arraycopy(scratch.values, 0, typeValues, typeValueCount, scratch.size);
					System.arraycopy(scratch.multiplicities, 0, typeMultiplicities, typeValueCount, scratch.size);
					typeValueCount += scratch.size;
				}
				size++;
			}
		}

		/**
		 * Returns the first index at or after fromIndex whose id is unsigned-greater than or equal
		 * to subject, or size if there is none. It tries interpolation, then the next slot, then
		 * an exponential search.
		 */
		int lowerBoundSubject(long subject, int fromIndex) {
			if (fromIndex >= size || Long.compareUnsigned(subjectIds[fromIndex], subject) >= 0) {
				return fromIndex;
			}
			int interpolated = interpolatedLowerBound(subject, fromIndex);
			if (interpolated >= 0) {
				return interpolated;
			}
			int next = fromIndex + 1;
			if (next >= size || Long.compareUnsigned(subjectIds[next], subject) >= 0) {
				return next;
			}
			// Exponential search for an upper bound, then binary search inside it.
			int step = 2;
			// Example: from 0, ids[2] and ids[4] below subject but ids[8] not gives step 8, then a
			// binary search over [5, 9).
			while (fromIndex + step < size
					&& Long.compareUnsigned(subjectIds[fromIndex + step], subject) < 0) {
				step <<= 1;
			}
			// Entries up to fromIndex + step/2 are already known to be below subject, so the
			// search starts just after them.
			int low = fromIndex + (step >>> 1) + 1;
			int high = Math.min(size, fromIndex + step + 1);
			while (low < high) {
				int middle = (low + high) >>> 1;
				if (Long.compareUnsigned(subjectIds[middle], subject) < 0) {
					low = middle + 1;
				} else {
					high = middle;
				}
			}
			return low;
		}

		/**
		 * Estimates the lower bound from the subject's value when all subjects share one id type and their values are
		 * dense enough; returns -1 when interpolation does not apply.
		 */
		private int interpolatedLowerBound(long subject, int fromIndex) {
			if (uniformSubjectIdType < 0 || ValueIds.getIdType(subject) != uniformSubjectIdType
					|| minimumSubjectValue < 0L || maximumSubjectValue < minimumSubjectValue) {
				return -1;
			}
			long span = maximumSubjectValue - minimumSubjectValue;
			// Widening size to long keeps the product from overflowing int.
			if (span <= 0L || span > size * (long) INTERPOLATION_SPAN_FACTOR) {
				return -1;
			}
			long target = ValueIds.getValue(subject);
			if (target <= minimumSubjectValue) {
				return fromIndex;
			}
			if (target > maximumSubjectValue) {
				return size;
			}
			long delta = target - minimumSubjectValue;
			int estimate = (int) (delta * (size - 1L) / span);
			// The estimate never goes below fromIndex, so the result stays inside the caller's
			// range.
			estimate = Math.max(estimate, fromIndex);
			int comparison = Long.compareUnsigned(subjectIds[estimate], subject);
			if (comparison == 0) {
				return estimate;
			}
			int low;
			int high;
			if (comparison < 0) {
				low = estimate + 1;
				high = size;
				if (low == high || Long.compareUnsigned(subjectIds[low], subject) >= 0) {
					return low;
				}
				// The entry after the estimate is still below the subject; binary search what remains.
				low++;
			} else {
				low = fromIndex;
				high = estimate;
				// When the slot before the estimate is below subject, the estimate is already the
				// lower bound.
				if (estimate == fromIndex || Long.compareUnsigned(subjectIds[estimate - 1], subject) < 0) {
					return estimate;
				}
			}
			while (low < high) {
				int middle = (low + high) >>> 1;
				if (Long.compareUnsigned(subjectIds[middle], subject) < 0) {
					low = middle + 1;
				} else {
					high = middle;
				}
			}
			return low;
		}

		/**
		 * Grows by doubling until required fits; multiplyExact throws rather than wrapping if the
		 * capacity would pass the int range.
		 */
		private void ensureTypeCapacity(int required) {
			if (required <= typeValues.length) {
				return;
			}
			int capacity = typeValues.length;
			while (capacity < required) {
				capacity = Math.multiplyExact(capacity, 2);
			}
			typeValues = Arrays.copyOf(typeValues, capacity);
			typeMultiplicities = Arrays.copyOf(typeMultiplicities, capacity);
			typeResultOrdinals = Arrays.copyOf(typeResultOrdinals, capacity);
		}
	}
	private final LmdbNativeEvaluationStrategy strategy;
	private final NativeValuePositionAnalysis valuePositions;
	private final TupleExpr originalExpr;

	/**
	 * Returns null when no kernel could run, and an empty list when linkage admission leaves no
	 * eligible predicate. A null predicate set means every predicate in predicateCatalog is
	 * accepted. A catalog position is an occurrence ordinal, so a predicate listed twice is
	 * scanned twice.
	 */
	private List<BindingSet> tryPlaneMorselAdjacencyScan(
			NativeLmdbQuerySource.NativeProbe probe,
			LongHashSet acceptedPredicates,
			long[] predicateCatalog,
			LmdbAdjacencyOptimizationTelemetry optimization) throws IOException {
		LongHashSet eligiblePredicates = acceptedPredicates;
		ResourcePageAdmission pageAdmission = null;
		// In linkage mode, page admission narrows the predicate set, and its statistics later
		// decide whether arbitration is possible.
		if (linkageMode()) {
			pageAdmission = resourceNeighborPredicates(probe, acceptedPredicates, predicateCatalog, optimization);
			eligiblePredicates = pageAdmission.eligiblePredicates;
			if (eligiblePredicates.size == 0) {
				return List.of();
			}
		}
		// First pass: sums outgoing root cardinalities. planeRootCounts is indexed by catalog
		// ordinal and stays zero for skipped predicates.
		long acceptedRoots = 0;
		long[] planeRootCounts = new long[predicateCatalog.length];
		int pollTick = 0;
		for (int occurrenceOrdinal = 0; occurrenceOrdinal < predicateCatalog.length; occurrenceOrdinal++) {
			pollCancellation(++pollTick);
			long predicate = predicateCatalog[occurrenceOrdinal];
			if (eligiblePredicates == null || eligiblePredicates.contains(predicate)) {
				OptionalLong roots =
						source.adjacencyKeyDomainCardinality(predicate, true);
				// One eligible predicate with unknown cardinality makes the whole method give up,
				// since no kernel can be sized without it.
				if (roots.isEmpty()) {
					return null;
				}
				planeRootCounts[occurrenceOrdinal] = roots.getAsLong();
				// addExact throws ArithmeticException on overflow instead of wrapping to a
				// negative total.
				acceptedRoots = Math.addExact(acceptedRoots, planeRootCounts[occurrenceOrdinal]);
			}
		}
		// Fewer than 256 accepted roots in total returns null, so no kernel runs.
		if (acceptedRoots < 256L) {
			return null;
		}
		boolean reverseLinkage = false;
		long sidewaysRoots = acceptedRoots;
		if (linkageMode()) {
			// Incoming cardinalities are summed but saturate at Long.MAX_VALUE on an unknown count
			// or on overflow. A saturated total exceeds any smaller acceptedRoots and so selects
			// the reverse direction. Example: 1000 outgoing and 3000 incoming roots give
			// reverseLinkage true and sidewaysRoots 3000.
			long incomingRoots = 0;
			for (int occurrenceOrdinal = 0; occurrenceOrdinal < predicateCatalog.length; occurrenceOrdinal++) {
				pollCancellation(++pollTick);
				long predicate = predicateCatalog[occurrenceOrdinal];
				if (eligiblePredicates != null && !eligiblePredicates.contains(predicate)) {
					continue;
				}
				OptionalLong roots =
						source.adjacencyKeyDomainCardinality(predicate, false);
				if (roots.isEmpty() || incomingRoots > Long.MAX_VALUE - roots.getAsLong()) {
					incomingRoots = Long.MAX_VALUE;
					break;
				}
				incomingRoots += roots.getAsLong();
			}
			if (incomingRoots > acceptedRoots) {
				reverseLinkage = true;
				sidewaysRoots = incomingRoots;
			}
		}
		// Cost arbitration needs complete page statistics. If the arbiter yields null, control
		// falls through to the parallel plane scan rather than to the fixed sideways-then-page
		// order.
		if (linkageMode() && pageAdmission != null && pageAdmission.completePageStatistics) {
			List<BindingSet> selected = arbitrateLinkageMorselKernel(
					probe, eligiblePredicates, predicateCatalog, acceptedRoots, sidewaysRoots, reverseLinkage,
					pageAdmission, optimization);
			if (selected != null)
				return selected;
		} else {
			LmdbNativeDispatchLoop.logDirect(originalExpr, "type-matrix morsel dispatch",
					"typeMatrix(sidewaysTypeMorsels)",
					"Sideways traversal precedes page traversal when complete linkage page statistics are unavailable");
			// Without arbitration, sideways is always attempted before page morsels.
			List<BindingSet> sidewaysMorsels = tryParallelSidewaysTypeMorselAdjacencyScan(
					eligiblePredicates, predicateCatalog, sidewaysRoots, reverseLinkage, optimization);
			if (sidewaysMorsels != null)
				return sidewaysMorsels;
			LmdbNativeDispatchLoop.logDirect(originalExpr, "type-matrix morsel fallback",
					"typeMatrix(pageMorsels)", "Sideways traversal could not bind");
			List<BindingSet> pageMorsels = tryParallelPageMorselAdjacencyScan(probe, eligiblePredicates,
					predicateCatalog, acceptedRoots, optimization);
			if (pageMorsels != null)
				return pageMorsels;
		}
		// Parallel plane kernel, sized by the per-ordinal counts from the first pass.
		List<BindingSet> parallel = tryParallelPlaneMorselAdjacencyScan(eligiblePredicates,
				predicateCatalog, planeRootCounts, acceptedRoots, optimization);
		if (parallel != null)
			return parallel;
		NativeLmdbQuerySource.NativeAdjacency sourceTypes =
				probe.adjacency(subjectTypePredicate, true);
		NativeLmdbQuerySource.NativeAdjacency targetTypes = linkageMode()
				? probe.adjacency(objectTypePredicate, true)
				: null;
		// The sequential fallback requires the subject-type adjacency to exist, and in linkage
		// mode the object-type adjacency too, with all of them in neighbor-ordered runs.
		if (sourceTypes == null || linkageMode() && targetTypes == null
				|| !sourceTypes.runsNeighborOrdered()
				|| (targetTypes != null && !targetTypes.runsNeighborOrdered())) {
			// These adjacencies are not yet under try-with-resources, so they must be closed
			// explicitly on this early return.
			closeAdjacency(sourceTypes);
			closeAdjacency(targetTypes);
			return null;
		}
		PairCountMap counters = new PairCountMap();
		PlaneMorselTelemetry telemetry = new PlaneMorselTelemetry();
		// Borrowed slices are used only when every type adjacency supports them. Otherwise the
		// decoded path needs a handle buffer, type scratch and, in linkage mode, a LinkageMorsel.
		boolean borrowedTypeSlices = sourceTypes.supportsBorrowedNeighbors()
				&& (!linkageMode() || targetTypes.supportsBorrowedNeighbors());
		// Null resources are allowed in try-with-resources, so targetTypes and linkage may be
		// absent outside linkage mode.
		try (NativeLmdbQuerySource.NativeAdjacency sourceTypesClose = sourceTypes;
				NativeLmdbQuerySource.NativeAdjacency targetTypesClose = targetTypes;
				LinkageMorsel linkage = linkageMode() && !borrowedTypeSlices
						? LinkageMorsel.acquire(telemetry, false) : null) {
			// Root batches hold up to 8192 roots. A fiber batch of 256 is allocated only in
			// linkage mode, where object types are looked up.
			NativeLmdbQuerySource.NativeAdjacency.RootBatch roots =
					new NativeLmdbQuerySource.NativeAdjacency.RootBatch(8192);
			NativeLmdbQuerySource.NativeAdjacency.FiberBatch fibers = linkageMode()
					? new NativeLmdbQuerySource.NativeAdjacency.FiberBatch(256)
					: null;
			long[] sourceTypeHandles = borrowedTypeSlices
					? null : new long[8192];
			TypeScratch sourceTypeScratch = borrowedTypeSlices
					? null : new TypeScratch();
			NativeLmdbQuerySource.NativeAdjacency.NeighborSlice sourceTypeSlice =
					borrowedTypeSlices
							? new NativeLmdbQuerySource.NativeAdjacency.NeighborSlice()
							: null;
			NativeLmdbQuerySource.NativeAdjacency.NeighborSlice targetTypeSlice =
					borrowedTypeSlices && linkageMode()
					? new NativeLmdbQuerySource.NativeAdjacency.NeighborSlice()
					: null;
			for (int occurrenceOrdinal = 0; occurrenceOrdinal < predicateCatalog.length;
					occurrenceOrdinal++) {
				pollCancellation(++pollTick);
				long predicate = predicateCatalog[occurrenceOrdinal];
				if (eligiblePredicates == null || eligiblePredicates.contains(predicate)) {
					NativeLmdbQuerySource.NativeAdjacency edges =
							probe.adjacency(predicate, true);
					// One edge adjacency that is missing or not neighbor ordered abandons the
					// whole scan and discards the counters gathered so far.
					if (edges == null || !edges.runsNeighborOrdered()) {
						closeAdjacency(edges);
						return null;
					}
					try (NativeLmdbQuerySource.NativeAdjacency edgesClose = edges;
							NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor edgeRoots =
									edges.openKeyRunCursor()) {
						if (edgeRoots == null)
							return null;
						// fillRoots refills the reused batch tagged with the occurrence ordinal,
						// and the loop ends when it reports zero roots.
						while (edgeRoots.fillRoots(occurrenceOrdinal, roots, false) > 0) {
							pollCancellation(++pollTick);
							int rootCount = roots.size();
							telemetry.predicateRoots += rootCount;
							if (borrowedTypeSlices) {
								accumulateBorrowedRootBatch(null, null, sourceTypes,
										targetTypes, edges,
										roots, fibers, predicate, sourceTypeSlice,
										targetTypeSlice, counters,
										telemetry, null);
							} else {
								accumulateDecodedRootBatch(sourceTypes, targetTypes,
										edges, roots, fibers, predicate, sourceTypeHandles,
										sourceTypeScratch, linkage, counters, telemetry, null);
							}
						}
					}
				}
			}
			// The decoded linkage path may still hold buffered entries, which must reach the
			// counters before they are emitted.
			if (linkage != null)
				linkage.flush(targetTypes, counters);
			telemetry.commit(false, optimization);
			PLANE_MORSEL_RUNS.incrementAndGet();
			return emitPairCounters(counters);
		}
	}

	/**
	 * Returns null unless the estimate reaches the threshold, at least two workers are configured
	 * and granted, and the type domain yields 2 to Integer.MAX_VALUE morsels. A non-positive
	 * threshold property disables the estimate gate. Morsel count is the ceiling of typeRoots over
	 * 8192, so 20000 type roots give 3 tasks.
	 */
	private List<BindingSet> tryParallelSidewaysTypeMorselAdjacencyScan(
			LongHashSet acceptedPredicates,
			long[] predicateCatalog,
			long acceptedRoots,
			boolean reverse,
			LmdbAdjacencyOptimizationTelemetry optimization) throws IOException {
		long threshold = Long.getLong("rdf4j.lmdb.prefixRun.parallelMinEstimate", 500_000L);
		if (threshold > 0 && acceptedRoots < threshold)
			return null;
		int desiredWorkers = LmdbNativeParallelPipelines.configuredThreads();
		if (desiredWorkers < 2)
			return null;
		// Morsels partition the roots of the type predicate on the known side, which is the object
		// side when the direction is reversed.
		long knownTypePredicate = reverse ? objectTypePredicate : subjectTypePredicate;
		OptionalLong typeRootCountOptional =
				source.adjacencyKeyDomainCardinality(knownTypePredicate, true);
		if (typeRootCountOptional.isEmpty())
			return null;
		long typeRootCount = typeRootCountOptional.getAsLong();
		long taskCountLong = typeRootCount == 0 ? 0
				: ((typeRootCount - 1) / 8192L) + 1;
		if (taskCountLong < 2L || taskCountLong > Integer.MAX_VALUE) {
			return null;
		}
		// Compacts the accepted catalog ordinals so workers need not test predicate membership
		// again.
		int[] acceptedOrdinals = new int[predicateCatalog.length];
		int acceptedCount = 0;
		int pollTick = 0;
		for (int occurrenceOrdinal = 0; occurrenceOrdinal < predicateCatalog.length;
				occurrenceOrdinal++) {
			pollCancellation(++pollTick);
			long predicate = predicateCatalog[occurrenceOrdinal];
			if (acceptedPredicates == null || acceptedPredicates.contains(predicate)) {
				acceptedOrdinals[acceptedCount++] = occurrenceOrdinal;
			}
		}
		// No accepted predicate is a definite empty result, not a fallback.
		if (acceptedCount == 0)
			return List.of();
		acceptedOrdinals = Arrays.copyOf(acceptedOrdinals, acceptedCount);
		try (LmdbNativeParallelPipelines.TaskReservation reservation =
				LmdbNativeParallelPipelines.tryReserveTasks(true, desiredWorkers)) {
			// The pool may grant fewer workers than requested, and the reservation is released by
			// try-with-resources on every exit.
			if (reservation == null || reservation.grantedWorkers() < 2) {
				return null;
			}
			int workers = reservation.grantedWorkers();
			ConcurrentLinkedDeque<TypeDomainMorsel>[] deques = new ConcurrentLinkedDeque[workers];
			for (int worker = 0; worker < workers; worker++)
				deques[worker] = new ConcurrentLinkedDeque<>();
			int taskCount = (int) taskCountLong;
			// Contiguous ranges of type-domain morsels are dealt to the workers in order.
			for (int task = 0; task < taskCount; task++) {
				pollCancellation(++pollTick);
				long fromOrdinal = task * 8192L;
				long toOrdinal = Math.min(typeRootCount, fromOrdinal + 8192L);
				// Proportional dealing, for example 3 tasks over 2 workers: task 0 and task 1 go
				// to worker 0, and task 2 goes to worker 1. Every worker receives the full deque
				// array.
				int worker = (int) (((long) task * workers) / taskCount);
				deques[worker].addLast(new TypeDomainMorsel(fromOrdinal, toOrdinal));
			}
			NativeLmdbQuerySource.ParallelSource[] sources = source.openParallelSources(workers);
			// One parallel source per worker is needed. On a shortfall, whatever was opened is
			// closed before falling back.
			if (sources == null || sources.length < workers) {
				closeAll(sources);
				return null;
			}
			AtomicReference<Throwable> workerFailure = new AtomicReference<>();
			// Deadline, cancellation token and execution context are captured on the calling
			// thread so each pool task can reinstate them.
			LmdbNativeProbeDeadline probeParent = LmdbNativeProbeDeadline.currentOrNull();
			NativeCancellationToken queryCancellation =
					NativeCancellationToken.current();
			List<Future<ParallelPlaneResult>> futures =
					new ArrayList<>(workers);
			Throwable primaryFailure = null;
			try {
				try {
					for (int worker = 0; worker < workers; worker++) {
						int workerIndex = worker;
						NativeLmdbQuerySource workerSource = sources[worker];
						int[] workerAcceptedOrdinals = acceptedOrdinals;
						NativeExecutionContext.WorkerContext replayContext =
								NativeExecutionContext.captureWorkerContext();
						futures.add(LmdbNativeParallelPipelines.pool().submit(() -> {
							try (QueryExecutionContext.Activation replayScope =
									replayContext.activate();
									LmdbNativeProbeDeadline.Scope ignored =
											LmdbNativeProbeDeadline.inherit(
													probeParent);
									NativeCancellationToken.Scope cancellationScope =
											NativeCancellationToken.inherit(
													queryCancellation)) {
								return scanSidewaysTypeMorsels(
										workerSource,
										workerIndex, deques, predicateCatalog, workerAcceptedOrdinals,
										reverse, workerFailure);
							} catch (IOException | RuntimeException | Error failure) {
								// The first failure is published through workerFailure, which the
								// other workers also receive, before it is rethrown into the
								// future.
								workerFailure.compareAndSet(null, failure);
								throw failure;
							}
						}));
					}
				} catch (RuntimeException | Error submissionFailure) {
					// A submission failure is rethrown together with any worker failure already
					// published.
					rethrowPublishedWorkerFailure(workerFailure, submissionFailure);
				}
				PairCountMap counters = new PairCountMap();
				PlaneMorselTelemetry telemetry = new PlaneMorselTelemetry();
				// All workers must finish before the futures are read. Any recorded failure is
				// rethrown here.
				Throwable failure = awaitWorkersBeforeClose(futures, workerFailure);
				if (failure != null) {
					rethrowWorkerFailure(failure);
				}
				boolean supported = true;
				for (Future<ParallelPlaneResult> future : futures) {
					try {
						ParallelPlaneResult result = future.get();
						// Every future is still read, but counters from unsupported workers are
						// skipped, and one unsupported worker turns the whole result into null.
						supported &= result.supported;
						if (result.supported) {
							counters.mergeFrom(result.counters);
							telemetry.mergeFrom(result.telemetry);
						}
					} catch (InterruptedException problem) {
						Thread.currentThread().interrupt();
						throw new QueryEvaluationException(problem);
					} catch (ExecutionException problem) {
						rethrowWorkerFailure(problem.getCause() == null ? problem : problem.getCause());
					}
				}
				if (!supported)
					return null;
				telemetry.commit(true, optimization);
				if (reverse)
					SIDEWAYS_REVERSE_RUNS.incrementAndGet();
				PARALLEL_RUNS.incrementAndGet();
				PLANE_MORSEL_RUNS.incrementAndGet();
				return emitPairCounters(counters);
			} catch (IOException | RuntimeException | Error failure) {
				// Recording the primary failure keeps the finally block from replacing it with a
				// secondary one.
				primaryFailure = failure;
				workerFailure.compareAndSet(null, failure);
				throw failure;
			} finally {
				// Always drains outstanding futures and closes the sources. A failure found here
				// is thrown only when nothing else was already propagating.
				Throwable failure = drainAndCloseWorkers(
						futures, workerFailure, sources, primaryFailure);
				if (primaryFailure == null && failure != null) {
					rethrowWorkerFailure(failure);
				}
			}
		}
	}

	/**
	 * Ordinal range of one type-domain morsel. It is at most 8192 wide, and the last one is
	 * clipped to the type root count.
	 */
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

	/**
	 * supported is false when a worker could not run its morsels, which makes the caller discard
	 * all results.
	 */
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

	/**
	 * Runs one worker: it drains its own deque, then steals from peers until all deques are empty
	 * or a failure is published. Every native view is closed by try-with-resources, so a view that
	 * returns early still releases the probe.
	 */
	private ParallelPlaneResult scanPlaneMorsels(NativeLmdbQuerySource workerSource, int workerIndex,
			ConcurrentLinkedDeque<PlaneMorsel>[] deques, AtomicReference<Throwable> workerFailure)
			throws IOException {
		PairCountMap counters = new PairCountMap();
		PlaneMorselTelemetry telemetry = new PlaneMorselTelemetry();
		try (NativeLmdbQuerySource.NativeProbe probe = workerSource.newProbe()) {
			NativeLmdbQuerySource.NativeAdjacency sourceTypes = probe.adjacency(subjectTypePredicate, true);
			NativeLmdbQuerySource.NativeAdjacency targetTypes = linkageMode()
					? probe.adjacency(objectTypePredicate, true)
					: null;
			// Borrowing is used only when every type view this mode needs supports it, so one
			// morsel never mixes the borrowed and decoded paths.
			boolean borrowedTypeSlices = sourceTypes != null && sourceTypes.supportsBorrowedNeighbors()
					&& (!linkageMode() || targetTypes != null && targetTypes.supportsBorrowedNeighbors());
			// A LinkageMorsel buffers decoded linkage work and is acquired only for the decoded
			// linkage path; in every other case the resource is null and try-with-resources skips
			// it.
			try (NativeLmdbQuerySource.NativeAdjacency ownedSourceTypes = sourceTypes;
					NativeLmdbQuerySource.NativeAdjacency ownedTargetTypes = targetTypes;
					LinkageMorsel linkage = linkageMode() && !borrowedTypeSlices
							? LinkageMorsel.acquire(telemetry, false)
							: null) {
				// Both accumulate paths read runs in neighbor order, so any missing or unordered
				// type view makes the whole worker report unsupported.
				if (sourceTypes == null || linkageMode() && targetTypes == null
						|| !sourceTypes.runsNeighborOrdered()
						|| targetTypes != null && !targetTypes.runsNeighborOrdered()) {
					return new ParallelPlaneResult(counters, telemetry, false);
				}

				// Roots are fetched in batches of up to 8,192 and fibers in batches of up to 256.
				// The handle array matches the root batch size because findBatch writes one handle
				// per root.
				NativeLmdbQuerySource.NativeAdjacency.RootBatch roots = new NativeLmdbQuerySource.NativeAdjacency.RootBatch(
						8_192);
				NativeLmdbQuerySource.NativeAdjacency.FiberBatch fibers = linkageMode()
						? new NativeLmdbQuerySource.NativeAdjacency.FiberBatch(256)
						: null;
				NativeLmdbQuerySource.NativeAdjacency.NeighborSlice sourceTypeSlice = borrowedTypeSlices
						? new NativeLmdbQuerySource.NativeAdjacency.NeighborSlice()
						: null;
				NativeLmdbQuerySource.NativeAdjacency.NeighborSlice targetTypeSlice = borrowedTypeSlices
						&& linkageMode()
								? new NativeLmdbQuerySource.NativeAdjacency.NeighborSlice()
								: null;
				// Decoded-path buffers are allocated once per worker and reused for every root
				// batch.
				long[] sourceTypeHandles = borrowedTypeSlices ? null : new long[8_192];
				TypeScratch sourceTypeScratch = borrowedTypeSlices ? null : new TypeScratch();
				int pollTick = 0;
				// A published failure from any worker ends this loop before the next morsel is
				// taken.
				while (workerFailure.get() == null) {
					pollCancellation(++pollTick);
					NativeCancellationToken.checkCurrent();
					// The owner takes from the tail while thieves take from the head, so both ends
					// of a deque are used and contention between them stays low.
					PlaneMorsel morsel = deques[workerIndex].pollLast();
					if (morsel == null) {
						morsel = stealMorsel(workerIndex, deques);
						if (morsel == null) {
							break;
						}
						telemetry.steals++;
					}
					// An interrupt is turned into a QueryEvaluationException so that it travels
					// through the same failure path as other worker errors.
					if (Thread.currentThread().isInterrupted()) {
						throw new QueryEvaluationException("parallel adjacency morsel worker interrupted");
					}
					try (NativeLmdbQuerySource.NativeAdjacency edges = probe
							.adjacency(morsel.predicate, true)) {
						// A per-predicate view that cannot be walked by runs also makes the worker
						// unsupported.
						if (edges == null || !edges.runsNeighborOrdered()) {
							return new ParallelPlaneResult(counters, telemetry, false);
						}
						try (NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor edgeRoots = edges.openKeyRunCursor(
								morsel.fromOrdinal, morsel.toOrdinal)) {
							if (edgeRoots == null) {
								return new ParallelPlaneResult(counters, telemetry, false);
							}
							// Each call refills the same RootBatch, so roots from the previous
							// batch must be used up before the next fill.
							while (edgeRoots.fillRoots(morsel.predicateOrdinal, roots, false) > 0) {
								pollCancellation(++pollTick);
								// A stop seen here returns supported=true with partial counters,
								// because the published failure, not this result, decides the
								// outcome.
								if (peerStopped(workerFailure, pollTick)) {
									return new ParallelPlaneResult(counters, telemetry, true);
								}
								telemetry.predicateRoots += roots.size();
								if (borrowedTypeSlices) {
									accumulateBorrowedRootBatch(null, null, sourceTypes, targetTypes,
											edges, roots, fibers, morsel.predicate, sourceTypeSlice,
											targetTypeSlice, counters, telemetry, workerFailure);
								} else {
									accumulateDecodedRootBatch(sourceTypes, targetTypes, edges, roots, fibers,
											morsel.predicate, sourceTypeHandles, sourceTypeScratch, linkage,
											counters, telemetry, workerFailure);
								}
							}
						}
					}
					telemetry.morsels++;
				}
				// Leftover linkage work is flushed only on a clean finish, never after a peer has
				// failed.
				if (workerFailure.get() != null) {
					return new ParallelPlaneResult(counters, telemetry, true);
				}
				if (linkage != null) {
					linkage.flush(targetTypes, counters, workerFailure);
				}
			}
		}
		return new ParallelPlaneResult(counters, telemetry, true);
	}

	/**
	 * Visits every other deque once in ring order and takes from its head. Example: with 4 deques,
	 * worker 2 tries 3, then 0, then 1, and returns null if all are empty.
	 */
	private static PlaneMorsel stealMorsel(int workerIndex, ConcurrentLinkedDeque<PlaneMorsel>[] deques) {
		for (int offset = 1; offset < deques.length; offset++) {
			PlaneMorsel morsel = deques[(workerIndex + offset) % deques.length].pollFirst();
			if (morsel != null) {
				return morsel;
			}
		}
		return null;
	}

	/**
	 * Errors, IOExceptions and RuntimeExceptions are rethrown as they are; any other checked
	 * Throwable is wrapped in QueryEvaluationException.
	 */
	private static void rethrowWorkerFailure(Throwable failure) throws IOException {
		if (failure instanceof Error error) {
			throw error;
		}
		if (failure instanceof IOException) {
			throw (IOException) failure;
		}
		if (failure instanceof RuntimeException) {
			throw (RuntimeException) failure;
		}
		throw new QueryEvaluationException(failure);
	}

	/**
	 * Publishes the submission failure only if nothing was published before. When a worker failure
	 * won the race, the submission failure is added to it as suppressed. The identity check avoids
	 * calling addSuppressed on the same object, which Throwable rejects.
	 */
	private static void rethrowPublishedWorkerFailure(AtomicReference<Throwable> workerFailure,
			Throwable submissionFailure) throws IOException {
		workerFailure.compareAndSet(null, submissionFailure);
		Throwable publishedFailure = workerFailure.get();
		if (publishedFailure != submissionFailure) {
			publishedFailure.addSuppressed(submissionFailure);
		}
		rethrowWorkerFailure(publishedFailure);
	}

	/**
	 * The futures are copied into a List<Future<?>> to fit the shared helper's signature. The
	 * failure that started the stop wins over the first problem seen while draining, which is
	 * attached to it as suppressed.
	 */
	private static Throwable awaitWorkersBeforeClose(List<? extends Future<?>> futures,
			AtomicReference<Throwable> failure) {
		List<Future<?>> drainFutures = new ArrayList<>(futures.size());
		drainFutures.addAll(futures);
		Throwable firstProblem = LmdbNativeParallelPrefixRuns.awaitWorkersBeforeClose(drainFutures, failure);
		Throwable initiatingFailure = failure.get();
		if (initiatingFailure == null) {
			return firstProblem;
		}
		if (firstProblem != null && firstProblem != initiatingFailure) {
			initiatingFailure.addSuppressed(firstProblem);
		}
		return initiatingFailure;
	}

	/**
	 * Reads the shared reference only on every 1,024th tick to keep volatile reads out of tight
	 * loops. For example, tick 1024 checks and tick 1025 does not. A null reference never stops
	 * the caller.
	 */
	private static boolean peerStopped(AtomicReference<Throwable> workerFailure, int pollTick) {
		return workerFailure != null && (pollTick & 1023) == 0 && workerFailure.get() != null;
	}

	/**
	 * Sources are closed only after every worker has been awaited, because workers still read
	 * them. A close failure is thrown directly only when there is no earlier failure; otherwise it
	 * is suppressed onto that failure. The combined failure is returned for the caller to throw.
	 */
	private static Throwable drainAndCloseWorkers(List<? extends Future<?>> futures,
			AtomicReference<Throwable> workerFailure, NativeLmdbQuerySource.ParallelSource[] sources,
			Throwable primaryFailure) {
		Throwable failure = primaryFailure;
		Throwable drainFailure = awaitWorkersBeforeClose(futures, workerFailure);
		if (failure == null) {
			failure = drainFailure;
		} else if (drainFailure != null && drainFailure != failure) {
			failure.addSuppressed(drainFailure);
		}
		try {
			closeAll(sources);
		} catch (RuntimeException | Error closeFailure) {
			if (failure == null) {
				throw closeFailure;
			}
			if (closeFailure != failure) {
				failure.addSuppressed(closeFailure);
			}
		}
		return failure;
	}

	/**
	 * Borrowed path for one root batch: each root's types are lent as a slice, so no per-root copy
	 * is made.
	 */
	private void accumulateBorrowedRootBatch(NativeLmdbQuerySource.LabelSynopsis sourceTypeSynopsis,
			NativeLmdbQuerySource.LabelSynopsis targetTypeSynopsis,
			NativeLmdbQuerySource.NativeAdjacency sourceTypes,
			NativeLmdbQuerySource.NativeAdjacency targetTypes, NativeLmdbQuerySource.NativeAdjacency edges,
			NativeLmdbQuerySource.NativeAdjacency.RootBatch roots,
			NativeLmdbQuerySource.NativeAdjacency.FiberBatch fibers, long predicate,
			NativeLmdbQuerySource.NativeAdjacency.NeighborSlice sourceTypeSlice,
			NativeLmdbQuerySource.NativeAdjacency.NeighborSlice targetTypeSlice, PairCountMap counters,
			PlaneMorselTelemetry telemetry, AtomicReference<Throwable> workerFailure) {
		int pollTick = 0;
		for (int rootIndex = 0; rootIndex < roots.size(); rootIndex++) {
			pollCancellation(++pollTick);
			if (peerStopped(workerFailure, pollTick)) {
				return;
			}
			long rootId = roots.rootIds()[rootIndex];
			// Borrowing was confirmed before this path was chosen, so a refusal here is treated as
			// an inconsistent view rather than as an empty type list.
			if (!borrowTypeLabels(sourceTypeSynopsis, sourceTypes, rootId, sourceTypeSlice)) {
				throw new IllegalStateException(
						"borrow-capable outgoing type view declined source root");
			}
			telemetry.borrowedTypeSlices++;
			if (sourceTypeSynopsis != null) {
				telemetry.labelSynopsisSlices++;
			}
			// An untyped subject adds nothing in either mode.
			if (sourceTypeSlice.length() == 0) {
				continue;
			}
			// Fibers of a root's edge run are pulled in batches until fillFibers returns 0 or the
			// run offset reaches the root's quad multiplicity, which marks the end of that run.
			if (linkageMode()) {
				long edgeRunHandle = roots.runHandles()[rootIndex];
				while (true) {
					pollCancellation(++pollTick);
					if (peerStopped(workerFailure, pollTick)) {
						return;
					}
					int fiberCount = edges.fillFibers(rootId, edgeRunHandle, fibers);
					if (fiberCount == 0) {
						break;
					}
					telemetry.edgeFibers += fiberCount;
					for (int fiber = 0; fiber < fiberCount; fiber++) {
						pollCancellation(++pollTick);
						if (peerStopped(workerFailure, pollTick)) {
							return;
						}
						if (!borrowTypeLabels(targetTypeSynopsis, targetTypes, fibers.neighborIds()[fiber],
								targetTypeSlice)) {
							throw new IllegalStateException(
									"borrow-capable outgoing type view declined target fiber");
						}
						telemetry.borrowedTypeSlices++;
						if (targetTypeSynopsis != null) {
							telemetry.labelSynopsisSlices++;
						}
						if (targetTypeSlice.length() > 0) {
							// Each fiber is weighted by its context multiplicity, and untyped
							// targets are skipped.
							accumulateBorrowedLinkage(sourceTypeSlice, targetTypeSlice,
									fibers.contextMultiplicities()[fiber], counters, workerFailure);
						}
					}
					if (fibers.nextRunOffset() >= roots.quadMultiplicities()[rootIndex]) {
						break;
					}
				}
			} else {
				accumulateBorrowedUsage(sourceTypeSlice, predicate, roots.quadMultiplicities()[rootIndex],
						counters, workerFailure);
			}
		}
	}

	/**
	 * A label synopsis, when given, replaces the adjacency as the label source. scanPlaneMorsels
	 * always passes null, so borrowNeighbors is used there.
	 */
	private static boolean borrowTypeLabels(NativeLmdbQuerySource.LabelSynopsis synopsis,
			NativeLmdbQuerySource.NativeAdjacency adjacency,
			long rootId,
			NativeLmdbQuerySource.NativeAdjacency.NeighborSlice target) {
		return synopsis != null ? synopsis.borrowLabels(rootId, target)
				: adjacency.borrowNeighbors(rootId, target);
	}

	/**
	 * Groups consecutive equal type ids and adds run length times edge multiplicity. Example:
	 * types [7,7,9] with multiplicity 3 add (7,p,6) and (9,p,3). Math.multiplyExact throws
	 * ArithmeticException instead of wrapping on overflow.
	 */
	private static void accumulateBorrowedUsage(
			NativeLmdbQuerySource.NativeAdjacency.NeighborSlice sourceTypes,
			long predicate, long edgeMultiplicity, PairCountMap counters,
			AtomicReference<Throwable> workerFailure) {
		long[] values = sourceTypes.values();
		int end = sourceTypes.offset() + sourceTypes.length();
		int pollTick = 0;
		for (int at = sourceTypes.offset(); at < end;) {
			pollCancellation(++pollTick);
			if (peerStopped(workerFailure, pollTick)) {
				return;
			}
			long type = values[at];
			int next = at + 1;
			while (next < end && values[next] == type) {
				pollCancellation(++pollTick);
				if (peerStopped(workerFailure, pollTick)) {
					return;
				}
				next++;
			}
			counters.add(type, predicate, Math.multiplyExact(next - at, edgeMultiplicity));
			at = next;
		}
	}

	/**
	 * Adds the cross product of the source type runs and the target type runs. Example: sources
	 * [A,A], targets [X,Y,Y] and multiplicity 2 give A–X 2×2×1=4 and A–Y 2×2×2=8. The target runs
	 * are scanned again for each source run.
	 */
	private static void accumulateBorrowedLinkage(
			NativeLmdbQuerySource.NativeAdjacency.NeighborSlice sourceTypes,
			NativeLmdbQuerySource.NativeAdjacency.NeighborSlice targetTypes, long edgeMultiplicity,
			PairCountMap counters, AtomicReference<Throwable> workerFailure) {
		long[] sourceValues = sourceTypes.values();
		long[] targetValues = targetTypes.values();
		int sourceEnd = sourceTypes.offset() + sourceTypes.length();
		int targetEnd = targetTypes.offset() + targetTypes.length();
		int pollTick = 0;
		for (int sourceAt = sourceTypes.offset(); sourceAt < sourceEnd;) {
			pollCancellation(++pollTick);
			if (peerStopped(workerFailure, pollTick)) {
				return;
			}
			long sourceType = sourceValues[sourceAt];
			int sourceNext = sourceAt + 1;
			while (sourceNext < sourceEnd && sourceValues[sourceNext] == sourceType) {
				pollCancellation(++pollTick);
				if (peerStopped(workerFailure, pollTick)) {
					return;
				}
				sourceNext++;
			}
			// The source run times the edge multiplicity is computed once per source run and
			// reused for every target run.
			long sourceAndEdge = Math.multiplyExact(sourceNext - sourceAt, edgeMultiplicity);
			for (int targetAt = targetTypes.offset(); targetAt < targetEnd;) {
				pollCancellation(++pollTick);
				if (peerStopped(workerFailure, pollTick)) {
					return;
				}
				long targetType = targetValues[targetAt];
				int targetNext = targetAt + 1;
				while (targetNext < targetEnd && targetValues[targetNext] == targetType) {
					pollCancellation(++pollTick);
					if (peerStopped(workerFailure, pollTick)) {
						return;
					}
					targetNext++;
				}
				counters.add(sourceType, targetType,
						Math.multiplyExact(sourceAndEdge, (long) (targetNext - targetAt)));
				targetAt = targetNext;
			}
			sourceAt = sourceNext;
		}
	}

	/**
	 * Decoded scratch already holds distinct types with their counts, so each type is scaled once
	 * by the edge multiplicity.
	 */
	private static void accumulatePlaneUsage(TypeScratch sourceTypes, long predicate, long edgeMultiplicity,
			PairCountMap counters, AtomicReference<Throwable> workerFailure) {
		int pollTick = 0;
		for (int typeIndex = 0; typeIndex < sourceTypes.size; typeIndex++) {
			pollCancellation(++pollTick);
			if (peerStopped(workerFailure, pollTick)) {
				return;
			}
			counters.add(sourceTypes.values[typeIndex], predicate,
					Math.multiplyExact(sourceTypes.multiplicities[typeIndex], edgeMultiplicity));
		}
	}

	/**
	 * Decoded path: one findBatch call resolves type handles for the whole root batch before any
	 * root is read.
	 */
	private void accumulateDecodedRootBatch(NativeLmdbQuerySource.NativeAdjacency sourceTypes,
			NativeLmdbQuerySource.NativeAdjacency targetTypes, NativeLmdbQuerySource.NativeAdjacency edges,
			NativeLmdbQuerySource.NativeAdjacency.RootBatch roots,
			NativeLmdbQuerySource.NativeAdjacency.FiberBatch fibers, long predicate, long[] sourceTypeHandles,
			TypeScratch sourceTypeScratch, LinkageMorsel linkage, PairCountMap counters,
			PlaneMorselTelemetry telemetry, AtomicReference<Throwable> workerFailure) {
		int rootCount = roots.size();
		sourceTypes.findBatch(roots.rootIds(), 0, rootCount, sourceTypeHandles, 0);
		telemetry.sourceTypeBatchLookups++;
		int pollTick = 0;
		for (int rootIndex = 0; rootIndex < rootCount; rootIndex++) {
			pollCancellation(++pollTick);
			if (peerStopped(workerFailure, pollTick)) {
				return;
			}
			long sourceTypeHandle = sourceTypeHandles[rootIndex];
			// -1 marks a root without any type entry
			if (sourceTypeHandle == -1L) {
				continue;
			}
			// Only -1 means "no types". Any other non-positive handle means the view declined the
			// root.
			if (sourceTypeHandle <= 0) {
				throw new IllegalStateException("complete outgoing type view declined source root");
			}
			sourceTypeScratch.read(sourceTypes, sourceTypeHandle, sourceTypes.size(sourceTypeHandle), telemetry);
			if (linkageMode()) {
				// A flush empties the buffered sources, so it must happen before this source is
				// appended and gets its ordinal.
				if (!linkage.canStartSource()) {
					linkage.flush(targetTypes, counters, workerFailure);
				}
				int sourceOrdinal = linkage.appendSource(sourceTypeScratch);
				long rootId = roots.rootIds()[rootIndex];
				long edgeRunHandle = roots.runHandles()[rootIndex];
				while (true) {
					pollCancellation(++pollTick);
					if (peerStopped(workerFailure, pollTick)) {
						return;
					}
					int fiberCount = edges.fillFibers(rootId, edgeRunHandle, fibers);
					if (fiberCount == 0) {
						break;
					}
					// After a flush for fiber space, the current source is appended again because
					// its earlier ordinal belonged to the flushed buffer.
					if (!linkage.hasFiberCapacity(fiberCount)) {
						linkage.flush(targetTypes, counters, workerFailure);
						sourceOrdinal = linkage.appendSource(sourceTypeScratch);
					}
					linkage.appendFibers(sourceOrdinal, fibers, fiberCount, workerFailure);
					if (fibers.nextRunOffset() >= roots.quadMultiplicities()[rootIndex]) {
						break;
					}
				}
			} else {
				accumulatePlaneUsage(sourceTypeScratch, predicate, roots.quadMultiplicities()[rootIndex],
						counters, workerFailure);
			}
		}
	}

	/**
	 * Lists one value per prefix run on component 1 and reads it as a predicate id. Returns null
	 * when no adjacency-backed plan or cursor exists, so null means "unsupported", unlike an empty
	 * array. The buffer doubles from 32 and is trimmed to size at the end.
	 */
	private long[] predicateCatalog() throws IOException {
		LmdbPrefixRunPlan plan = source.prefixRunPlan(new int[] { 1 }, -1L, -1L, -1L, -1L);
		if (plan == null || !plan.usesAdjacency()) {
			return null;
		}
		long[] predicates = new long[32];
		int size = 0;
		try (LmdbPrefixRunCursor cursor = source.prefixRuns(plan, -1L, -1L, -1L, -1L, false)) {
			if (cursor == null) {
				return null;
			}
			int pollTick = 0;
			while (cursor.next()) {
				pollCancellation(++pollTick);
				if (size == predicates.length) {
					predicates = Arrays.copyOf(predicates, size << 1);
				}
				predicates[size++] = cursor.prefixValue(1);
			}
		}
		return Arrays.copyOf(predicates, size);
	}

	/**
	 * Plans page tasks, reserves workers, runs them and merges the counts; null means parallel
	 * evaluation was not possible and nothing was emitted.
	 */
	private List<BindingSet> tryParallelPageMorselAdjacencyScan(NativeLmdbQuerySource.NativeProbe probe,
			LongHashSet acceptedPredicates, long[] predicateCatalog, long acceptedRoots,
			LmdbAdjacencyOptimizationTelemetry optimization) throws java.io.IOException {
		// Parallel scheduling is only attempted for estimates at or above the configured threshold.
		long threshold = Long.getLong("rdf4j.lmdb.prefixRun.parallelMinEstimate", 500_000L);
		// A threshold of zero or less turns this gate off; with the default, 499,999 accepted
		// roots return null while 500,000 go on.
		if (threshold > 0L && acceptedRoots < threshold) {
			return null;
		}
		int desiredWorkers = LmdbNativeParallelPipelines.configuredThreads();
		// With fewer than two configured threads there is nothing to split.
		if (desiredWorkers < 2) {
			return null;
		}
		ArrayList<PageMorsel> tasks = new ArrayList<>();
		int pollTick = 0;
		for (int predicateOrdinal = 0; predicateOrdinal < predicateCatalog.length; predicateOrdinal++) {
			pollTick++;
			pollCancellation(pollTick);
			long predicate = predicateCatalog[predicateOrdinal];
			// A null acceptedPredicates set means every catalog predicate is scanned.
			if (acceptedPredicates != null && !acceptedPredicates.contains(predicate)) {
				continue;
			}
			try (NativeLmdbQuerySource.NativeAdjacency adjacency = probe.adjacency(predicate, true)) {
				// A missing view or a negative page count means this predicate has no page layout,
				// so the whole parallel attempt falls back instead of skipping only this
				// predicate.
				if (adjacency == null || adjacency.pageCount() < 0L) {
					return null;
				}
				try (NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor pages = adjacency
						.openPageCursor()) {
					if (pages == null) {
						return null;
					}
					// Every run of eight consecutive pages of a predicate becomes one task.
					long fromPage = 0L;
					// page counts the pages seen so far, so fromPage is the index of the page that
					// opened the current run; with 19 pages this emits [0,8) and [8,16) in the
					// loop and [16,19) after it.
					long page = 0L;
					long firstRoot = 0L;
					while (pages.advance()) {
						pollTick++;
						pollCancellation(pollTick);
						if ((page++ % 8L) == 0L) {
							fromPage = page - 1L;
							firstRoot = pages.firstRow();
						}
						if (page - fromPage == 8L) {
							tasks.add(new PageMorsel(predicateOrdinal, fromPage, page, firstRoot));
						}
					}
					// Emits the final short run; with 16 pages, page - fromPage is 8 and nothing
					// is added twice, and with zero pages nothing is added.
					if (page > fromPage && page - fromPage < 8L) {
						tasks.add(new PageMorsel(predicateOrdinal, fromPage, page, firstRoot));
					}
				}
			}
		}
		// Sorting by the first root makes the static ownership contiguous in the global key order.
		tasks.sort((left, right) -> Long.compareUnsigned(left.firstRoot, right.firstRoot));
		// The reservation may grant fewer workers than asked for, and leaving the try block
		// releases it.
		try (LmdbNativeParallelPipelines.TaskReservation reservation = LmdbNativeParallelPipelines
				.tryReserveTasks(true, desiredWorkers)) {
			if (reservation == null || reservation.grantedWorkers() < 2) {
				return null;
			}
			int workers = reservation.grantedWorkers();
			@SuppressWarnings("unchecked")
			ConcurrentLinkedDeque<PageMorsel>[] deques = new ConcurrentLinkedDeque[workers];
			for (int worker = 0; worker < workers; worker++) {
				deques[worker] = new ConcurrentLinkedDeque<>();
			}
			int taskCount = tasks.size();
			for (int task = 0; task < taskCount; task++) {
				pollTick++;
				pollCancellation(pollTick);
				// Deals contiguous blocks of the sorted tasks; with 10 tasks and 3 workers, tasks
				// 0–3 go to worker 0, 4–6 to worker 1 and 7–9 to worker 2, and the long product
				// cannot overflow.
				int worker = (int) (((long) task * workers) / taskCount);
				deques[worker].addLast(tasks.get(task));
			}
			// Checked after dealing because with zero tasks the loop above never divides by
			// taskCount; one task gives no parallelism.
			if (taskCount < 2) {
				return null;
			}
			NativeLmdbQuerySource.ParallelSource[] sources = source.openParallelSources(workers);
			if (sources == null || sources.length < workers) {
				// Closes whatever sources were opened when fewer than one per worker came back.
				closeAll(sources);
				return null;
			}
			// Holds the first failure from any thread; workers poll it to stop early, and
			// compareAndSet keeps the earliest.
			AtomicReference<Throwable> workerFailure = new AtomicReference<>();
			// Deadline and cancellation are captured on the calling thread, because pool threads
			// would not see the caller's thread-bound state.
			var probeParent = LmdbNativeProbeDeadline.currentOrNull();
			NativeCancellationToken queryCancellation = NativeCancellationToken.current();
			List<Future<ParallelPlaneResult>> futures = new ArrayList<>(workers);
			Throwable primaryFailure = null;
			try {
				try {
					for (int worker = 0; worker < workers; worker++) {
						final int workerIndex = worker;
						final NativeLmdbQuerySource workerSource = sources[worker];
						// Captured per worker on the submitting thread and activated inside the
						// task for its whole run.
						final var replayContext = NativeExecutionContext.captureWorkerContext();
						futures.add(LmdbNativeParallelPipelines.pool().submit(() -> {
							try (var ignoredValueCache = replayContext.activate();
									var ignoredDeadline = LmdbNativeProbeDeadline.inherit(probeParent);
									var ignoredCancellation = NativeCancellationToken.inherit(queryCancellation)) {
								return scanPageMorsels(workerSource, workerIndex, deques, predicateCatalog,
										workerFailure);
							} catch (java.io.IOException | RuntimeException | Error e) {
								// Publishing before rethrowing lets peers stop at once while the
								// future still completes with the same exception.
								workerFailure.compareAndSet(null, e);
								throw e;
							}
						}));
					}
				} catch (RuntimeException | Error e) {
					// A failed submission is passed along together with any failure a worker has
					// already published.
					rethrowPublishedWorkerFailure(workerFailure, e);
				}
				PairCountMap counters = new PairCountMap();
				PlaneMorselTelemetry telemetry = new PlaneMorselTelemetry();

				// All workers are awaited before any result is read, so no worker is still using a
				// source when results are merged or sources are closed.
				Throwable failure = awaitWorkersBeforeClose(futures, workerFailure);
				if (failure != null) {
					rethrowWorkerFailure(failure);
				}
				boolean supported = true;
				for (Future<ParallelPlaneResult> future : futures) {
					try {
						ParallelPlaneResult result = future.get();
						// One unsupported worker makes the whole run unsupported; its partial
						// counters are never merged.
						supported &= result.supported;
						if (result.supported) {
							counters.mergeFrom(result.counters);
							telemetry.mergeFrom(result.telemetry);
						}
					} catch (InterruptedException e) {
						// Restores the interrupt flag before wrapping, so callers can still see
						// it.
						Thread.currentThread().interrupt();
						throw new QueryEvaluationException(e);
					} catch (ExecutionException e) {
						// Unwraps the worker's own exception when there is one.
						rethrowWorkerFailure(e.getCause() == null ? e : e.getCause());
					}
				}
				if (!supported) {
					return null;
				}
				// Telemetry and run counters are recorded only for a run whose results are
				// emitted.
				telemetry.commit(true, optimization);
				PARALLEL_RUNS.incrementAndGet();
				PLANE_MORSEL_RUNS.incrementAndGet();
				return emitPairCounters(counters);
			} catch (java.io.IOException | RuntimeException | Error e) {
				// Remembered so that a failure during cleanup below does not replace the exception
				// already being thrown.
				primaryFailure = e;
				workerFailure.compareAndSet(null, e);
				throw e;
			} finally {
				// Runs on every exit, including the null returns, so workers are drained and
				// sources closed exactly here.
				Throwable failure = drainAndCloseWorkers(futures, workerFailure,
						sources, primaryFailure);
				// A close failure is only propagated when no
				// primary failure is already propagating.
				if (primaryFailure == null && failure != null) {
					rethrowWorkerFailure(failure);
				}
			}
		}
	}

	/**
	 * Worker loop for page tasks. It opens its own probe and type views, consumes tasks until none
	 * are left or a failure is published, and returns its private counters.
	 */
	private ParallelPlaneResult scanPageMorsels(NativeLmdbQuerySource workerSource, int workerIndex,
			ConcurrentLinkedDeque<PageMorsel>[] deques, long[] predicateCatalog,
			AtomicReference<Throwable> workerFailure) throws java.io.IOException {
		PairCountMap counters = new PairCountMap();
		PlaneMorselTelemetry telemetry = new PlaneMorselTelemetry();
		try (NativeLmdbQuerySource.NativeProbe probe = workerSource.newProbe();
				NativeLmdbQuerySource.NativeAdjacency sourceTypes = probe.adjacency(subjectTypePredicate,
						true); NativeLmdbQuerySource.NativeAdjacency targetTypes = linkageMode()
								? probe.adjacency(objectTypePredicate, true)
								: null; LinkageMorsel linkage = linkageMode()
										? LinkageMorsel.acquire(telemetry, false)
										: null) {
			// Fusing type lookups into the page scan needs neighbor-ordered runs on every view
			// used; otherwise the worker reports unsupported.
			if (sourceTypes == null || (linkageMode() && targetTypes == null)
					|| !sourceTypes.runsNeighborOrdered()
					|| (targetTypes != null && !targetTypes.runsNeighborOrdered())) {
				return new ParallelPlaneResult(counters, telemetry, false);
			}
			// Sized to the 1,024-row page limit enforced below; these buffers are reused for every
			// page.
			long[] rootIds = new long[1024];
			long[] rootMultiplicities = new long[1024];
			long[] sourceTypeHandles = new long[1024];
			// Scratch for copying a root's fibers in linkage mode, refilled for each chunk.
			long[] pageFiberIds = linkageMode() ? new long[65536] : null;
			long[] pageFiberMultiplicities = linkageMode() ? new long[65536] : null;
			TypeScratch sourceTypeScratch = new TypeScratch();
			SourceTypeCache sourceTypeCache = new SourceTypeCache();
			int pollTick = 0;
			// Own tasks are taken from the tail; other workers' tasks are stolen from the head.
			while (workerFailure.get() == null) {
				pollTick++;
				pollCancellation(pollTick);
				NativeCancellationToken.checkCurrent();
				// Taking from the tail of its own deque while thieves take from the head keeps
				// owner and thieves at opposite ends.
				PageMorsel morsel = deques[workerIndex].pollLast();
				if (morsel == null) {
					morsel = stealPageTask(workerIndex, deques);
					if (morsel == null) {
						break;
					}
					// Counts only tasks taken from other workers.
					telemetry.steals++;
				}
				if (Thread.currentThread().isInterrupted()) {
					throw new QueryEvaluationException(
							"parallel adjacency page-morsel worker interrupted");
				}
				long predicate = predicateCatalog[morsel.predicateOrdinal];
				try (NativeLmdbQuerySource.NativeAdjacency edges = probe.adjacency(predicate, true)) {
					if (edges == null || !edges.runsNeighborOrdered()) {
						return new ParallelPlaneResult(counters, telemetry, false);
					}
					try (NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor pages = edges
							.openPageCursor(morsel.fromPage, morsel.toPage)) {
						if (pages == null) {
							return new ParallelPlaneResult(counters, telemetry, false);
						}
						while (pages.advance()) {
							pollTick++;
							pollCancellation(pollTick);
							// When peerStopped reports that another thread has stopped, the worker
							// ends early; the published failure, not these partial counts, decides
							// the outcome.
							if (peerStopped(workerFailure, pollTick)) {
								return new ParallelPlaneResult(counters, telemetry, true);
							}
							if (linkageMode()) {
								// A page whose neighbors all share one term kind is
								// skipped whole when that kind is not a resource.
								boolean uniformNeighborKind = pages.uniformNeighborTermKind();
								telemetry.neighborKindHeaderChecks += 1L;
								if (uniformNeighborKind) {
									telemetry.neighborKindHeaderHits += 1L;
									int representativeKind = pageRepresentativeNeighborKind(pages);
									telemetry.headerNeighborIdsDecoded += 1L;
									// The page still counts as a processed morsel even though none
									// of its roots are read.
									if (!resourceTermKind(representativeKind)) {
										telemetry.headerRejectedPages += 1L;
										telemetry.morsels += 1L;
										continue;
									}
								}
							}
							int rootCount = pages.rowCount();
							// A page with more rows than the fixed buffers breaks the page layout
							// this scan assumes.
							if (rootCount > rootIds.length) {
								throw new IllegalStateException("CSF page exceeds the root-morsel contract");
							}
							for (int root = 0; root < rootCount; root++) {
								pollTick++;
								pollCancellation(pollTick);
								rootIds[root] = pages.rowAt(root);
								rootMultiplicities[root] = pages.rowQuadCount(root);
							}
							// One batched lookup fills a type handle for every root on the page
							// before any root is accumulated.
							sourceTypes.findBatch(rootIds, 0, rootCount, sourceTypeHandles, 0);
							telemetry.sourceTypeBatchLookups++;
							telemetry.predicateRoots += rootCount;
							accumulatePageMorsel(sourceTypes, targetTypes, pages, predicate, rootCount, rootIds,
									rootMultiplicities, sourceTypeHandles,
									sourceTypeScratch, sourceTypeCache,
									linkage, counters, telemetry, pageFiberIds, pageFiberMultiplicities,
									workerFailure);
							telemetry.morsels++;
						}
					}
				}
			}
			// Entries still pending in the linkage batch must be flushed before the counters are
			// returned, or they would be lost.
			if (linkage != null) {
				linkage.flush(targetTypes, counters, workerFailure);
			}

		}
		return new ParallelPlaneResult(counters, telemetry, true);
	}

	/**
	 * Valid only for pages reported as having a uniform neighbor kind. It takes the first neighbor
	 * of the first row that has fibers, because any neighbor shows the kind of all of them.
	 */
	private static int pageRepresentativeNeighborKind(
			NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor page) {
		{
			int pollTick = 0;
			for (int row = 0; row < page.rowCount(); row++) {
				pollTick++;
				pollCancellation(pollTick);
				if (page.rowFiberCount(row) > 0) {
					return ValueIds.termKind(page.neighborAt(row, 0));
				}
			}
			// A page marked uniform must contain at least one neighbor, so reaching this point
			// breaks that contract.
			throw new IllegalStateException("non-empty adjacency page has no representative neighbor");
		}

	}

	/**
	 * Adds one page's roots to the counters, weighting each by its quad count. In linkage mode it
	 * routes the root's fibers through the linkage batch instead.
	 */
	private void accumulatePageMorsel(NativeLmdbQuerySource.NativeAdjacency sourceTypes,
			NativeLmdbQuerySource.NativeAdjacency targetTypes,
			NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor page, long predicate,
			int rootCount, long[] rootIds, long[] rootMultiplicities, long[] sourceTypeHandles,
			TypeScratch sourceTypeScratch,
			SourceTypeCache sourceTypeCache, LinkageMorsel linkage,
			PairCountMap counters,
			PlaneMorselTelemetry telemetry, long[] pageFiberIds, long[] pageFiberMultiplicities,
			AtomicReference<Throwable> workerFailure) {
		{
			int pollTick = 0;
			outer: for (int root = 0; root < rootCount; root++) {
				pollTick++;
				pollCancellation(pollTick);
				if (peerStopped(workerFailure, pollTick)) {
					return;
				}
				long sourceTypeHandle = sourceTypeHandles[root];
				// -1 marks a root that has no entry in the subject type view, so it adds nothing.
				if (sourceTypeHandle == -1L) {
					continue;
				}
				// Any other non-positive handle is a lookup refusal, which a complete type view
				// must never give.
				if (sourceTypeHandle <= 0L) {
					throw new IllegalStateException("complete outgoing type view declined page root");
				}
				// A root seen earlier in this worker reuses its decoded types instead of reading
				// the type view again.
				if (!sourceTypeCache.read(rootIds[root], sourceTypeScratch, telemetry)) {
					sourceTypeScratch.read(sourceTypes, sourceTypeHandle,
							sourceTypes.size(sourceTypeHandle), telemetry);
					sourceTypeCache.put(rootIds[root], sourceTypeScratch);
				}
				if (linkageMode()) {
					// Copies the root's fibers in chunks that fit the linkage batch, flushing when it is full.
					for (int fiber = 0; true;) {
						pollTick++;
						pollCancellation(pollTick);
						if (peerStopped(workerFailure, pollTick)) {
							return;
						}
						// The batch is flushed before a new source entry is added whenever it has
						// no room to start one.
						if (!linkage.canStartSource()) {
							linkage.flush(targetTypes, counters, workerFailure);
						}
						int sourceOrdinal = linkage.appendSource(sourceTypeScratch);
						int available = linkage.remainingFiberCapacity();
						int copied = page.copyRowFibers(root, fiber, available,
								pageFiberIds, 0,
								pageFiberMultiplicities, 0);
						// Zero copied fibers means the root is exhausted; the source entry just
						// appended, if it got no fibers, is removed.
						if (copied == 0) {
							linkage.removeLastSourceIfEmpty(sourceOrdinal);
							continue outer;
						}
						linkage.appendFibers(sourceOrdinal, pageFiberIds,
								pageFiberMultiplicities, copied, workerFailure);
						// Advances the fiber offset so the next chunk of a root whose fibers
						// exceed the batch capacity continues where this one stopped.
						fiber += copied;
					}
				}
				// The root's quad count serves as the weight of its type usage under this
				// predicate.
				accumulatePlaneUsage(sourceTypeScratch, predicate, rootMultiplicities[root],
						counters, workerFailure);
			}
		}
	}

	/** Steals a task from the head of another worker's deque. */
	private static PageMorsel stealPageTask(int workerIndex, ConcurrentLinkedDeque<PageMorsel>[] deques) {
		// Visits the other deques in ring order after its own index and never its own; with 4
		// workers, worker 2 checks 3, 0, 1.
		for (int offset = 1; offset < deques.length; offset++) {
			PageMorsel morsel = deques[(workerIndex + offset) % deques.length].pollFirst();
			if (morsel != null) {
				return morsel;
			}
		}
		return null;
	}

	/**
	 * Like the page variant, but it splits each predicate's root ordinals by planeRootCounts
	 * instead of reading page cursors, so no probe is needed while planning.
	 */
	private List<BindingSet> tryParallelPlaneMorselAdjacencyScan(LongHashSet acceptedPredicates,
			long[] predicateCatalog, long[] planeRootCounts, long acceptedRoots,
			LmdbAdjacencyOptimizationTelemetry optimization) throws java.io.IOException {
		// Parallel scheduling is only attempted for estimates at or above the configured threshold.
		long threshold = Long.getLong("rdf4j.lmdb.prefixRun.parallelMinEstimate", 500_000L);
		if (threshold > 0L && acceptedRoots < threshold) {
			return null;
		}
		int desiredWorkers = LmdbNativeParallelPipelines.configuredThreads();
		if (desiredWorkers < 2) {
			return null;
		}
		try (LmdbNativeParallelPipelines.TaskReservation reservation = LmdbNativeParallelPipelines
				.tryReserveTasks(true, desiredWorkers)) {
			if (reservation == null || reservation.grantedWorkers() < 2) {
				return null;
			}
			int workers = reservation.grantedWorkers();
			@SuppressWarnings("unchecked")
			ConcurrentLinkedDeque<PlaneMorsel>[] deques = new ConcurrentLinkedDeque[workers];
			for (int worker = 0; worker < workers; worker++) {
				deques[worker] = new ConcurrentLinkedDeque<>();
			}
			// Roots of each accepted predicate are split into ranges of 8192, dealt round-robin to the workers.
			long morselCount = 0L;
			int pollTick = 0;
			for (int predicateOrdinal = 0; predicateOrdinal < predicateCatalog.length; predicateOrdinal++) {
				pollTick++;
				pollCancellation(pollTick);
				long predicate = predicateCatalog[predicateOrdinal];
				if (acceptedPredicates != null && !acceptedPredicates.contains(predicate)) {
					continue;
				}
				long rootCount = planeRootCounts[predicateOrdinal];
				for (long from = 0L; from < rootCount; from += 8192L) {
					pollTick++;
					pollCancellation(pollTick);
					long to = Math.min(rootCount, from + 8192L);
					deques[(int) (morselCount++ % workers)].addLast(
							new PlaneMorsel(predicateOrdinal, predicate, from, to));
				}
			}
			// Fewer than two morsels give no parallel work; the deques are simply discarded.
			if (morselCount < 2L) {
				return null;
			}
			NativeLmdbQuerySource.ParallelSource[] sources = source.openParallelSources(workers);
			// Fallback needs at least one source per granted worker.
			if (sources == null || sources.length < workers) {
				closeAll(sources);
				return null;
			}
			AtomicReference<Throwable> workerFailure = new AtomicReference<>();
			var probeParent = LmdbNativeProbeDeadline.currentOrNull();
			NativeCancellationToken queryCancellation = NativeCancellationToken.current();
			List<Future<ParallelPlaneResult>> futures = new ArrayList<>(workers);
			Throwable primaryFailure = null;
			try {
				try {
					for (int worker = 0; worker < workers; worker++) {
						final int workerIndex = worker;
						final NativeLmdbQuerySource workerSource = sources[worker];
						final var replayContext = NativeExecutionContext.captureWorkerContext();
						futures.add(LmdbNativeParallelPipelines.pool().submit(() -> {
							try (var ignoredValueCache = replayContext.activate();
									var ignoredDeadline = LmdbNativeProbeDeadline.inherit(probeParent);
									var ignoredCancellation = NativeCancellationToken.inherit(queryCancellation)) {
								// Each worker consumes plane morsels from its own deque and shares
								// workerFailure so that all workers stop on the first failure.
								return scanPlaneMorsels(workerSource, workerIndex, deques, workerFailure);
							} catch (java.io.IOException | RuntimeException | Error e) {
								workerFailure.compareAndSet(null, e);
								throw e;
							}
						}));
					}
				} catch (RuntimeException | Error e) {
					rethrowPublishedWorkerFailure(workerFailure, e);
				}
				PairCountMap counters = new PairCountMap();
				PlaneMorselTelemetry telemetry = new PlaneMorselTelemetry();
				// Every worker is awaited before results are read and before cleanup closes the
				// sources.
				Throwable failure = awaitWorkersBeforeClose(futures, workerFailure);
				if (failure != null) {
					rethrowWorkerFailure(failure);
				}
				boolean supported = true;
				for (Future<ParallelPlaneResult> future : futures) {

					try {
						ParallelPlaneResult result = future.get();
						// A single unsupported worker turns the whole result into a fallback.
						supported &= result.supported;
						if (result.supported) {
							counters.mergeFrom(result.counters);
							telemetry.mergeFrom(result.telemetry);
						}
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						throw new QueryEvaluationException(e);
					} catch (ExecutionException e) {
						rethrowWorkerFailure(e.getCause() == null ? e : e.getCause());
					}
				}
				if (!supported) {
					return null;
				}
				telemetry.commit(true, optimization);
				PARALLEL_RUNS.incrementAndGet();
				PLANE_MORSEL_RUNS.incrementAndGet();
				return emitPairCounters(counters);
			} catch (java.io.IOException | RuntimeException | Error e) {
				// Kept so a cleanup failure cannot mask this exception.
				primaryFailure = e;
				workerFailure.compareAndSet(null, e);
				throw e;
			} finally {
				// Drains the workers and closes the sources on every path out of the method.
				Throwable failure = drainAndCloseWorkers(futures, workerFailure,
						sources, primaryFailure);
				// A close failure is only propagated when no
				// primary failure is already propagating.
				if (primaryFailure == null && failure != null) {
					rethrowWorkerFailure(failure);
				}
			}
		}

	}

	/**
	 * Admits each catalog predicate, optionally filtered by acceptedPredicates (null accepts all),
	 * unless header inspection proves its outgoing plane holds no resource neighbours. Pruned
	 * planes bump NON_RESOURCE_PLANES_PRUNED and report their rejectable page count to telemetry.
	 */
	private static ResourcePageAdmission resourceNeighborPredicates(final NativeProbe probe,
			final LongHashSet acceptedPredicates, final long[] predicateCatalog,
			final LmdbAdjacencyOptimizationTelemetry optimization) throws IOException {
		final ResourcePageAdmission admission = new ResourcePageAdmission(
				new LongHashSet(Math.max(4, predicateCatalog.length)));
		if (optimization != null) {
			optimization.trackPageHeaderFastPaths();
		}
		int pollTick = 0;
		for (final long predicate : predicateCatalog) {
			pollCancellation(++pollTick);
			if (acceptedPredicates != null && !acceptedPredicates.contains(predicate)) {
				continue;
			}
			if (optimization != null) {
				optimization.planeVisited();
			}
			final ResourcePlanePages plane = inspectResourceNeighborPages(probe, predicate, true, optimization);
			if (plane.mayContainResource) {
				admission.eligiblePredicates.add(predicate);
				admission.addEligible(plane);
			} else {
				NON_RESOURCE_PLANES_PRUNED.incrementAndGet();
				if (optimization != null) {
					optimization.headerRejectedPages(plane.rejectablePages);
				}
			}
		}
		return admission;
	}

	/**
	 * Stops at the first non-empty page that is mixed or uniformly resource-kinded, so the plane
	 * is rejected only if every non-empty page is uniform and non-resource. Example: pages
	 * [uniform literal, empty, uniform literal] give mayContainResource=false with
	 * rejectablePages=2.
	 */
	private static ResourcePlanePages inspectResourceNeighborPages(final NativeProbe probe, final long predicate,
			final boolean outgoing, final LmdbAdjacencyOptimizationTelemetry optimization) throws IOException {
		try (NativeAdjacency adjacency = probe.adjacency(predicate, outgoing)) {
			if (adjacency == null) {
				// Keep selection strict rather than inferring anything for a plane that could not be inspected.
				return ResourcePlanePages.incomplete();
			}
			final ResourcePlanePages result = ResourcePlanePages.forAdjacency(adjacency);
			try (AdjacencyPageCursor pages = adjacency.openPageCursor()) {
				if (pages == null || !result.complete) {
					return ResourcePlanePages.incomplete();
				}
				int pollTick = 0;
				while (pages.advance()) {
					pollCancellation(++pollTick);
					if (optimization != null) {
						optimization.pageVisited();
					}
					if (pages.fiberCount() == 0) {
						continue;
					}
					final boolean uniformNeighborKind = pages.uniformNeighborTermKind();
					if (optimization != null) {
						optimization.neighborKindHeader(uniformNeighborKind);
					}
					if (uniformNeighborKind) {
						// Because the page is uniform, one representative decode decides the whole
						// page, which is why exactly one decoded id is recorded.
						final int termKind = pageRepresentativeNeighborKind(pages);
						if (optimization != null) {
							optimization.neighborIdsDecoded(1L);
						}
						if (resourceTermKind(termKind)) {
							result.mayContainResource = true;
							return result;
						}
						result.rejectablePages++;
						// addExact throws ArithmeticException on overflow instead of wrapping the
						// totals.
						result.rejectableRootRows = Math.addExact(result.rejectableRootRows, pages.rowCount());
						result.rejectableFibers = Math.addExact(result.rejectableFibers, pages.fiberCount());
					} else {
						result.mayContainResource = true;
						return result;
					}
				}
				return result;
			}
		}
	}

	// Workers take type-domain morsels from their own deque, steal from peers once it runs dry, and scan the
	// sideways edge windows that overlap each morsel.
	private ParallelPlaneResult scanSidewaysTypeMorsels(final NativeLmdbQuerySource workerSource,
			final int workerIndex, final ConcurrentLinkedDeque<TypeDomainMorsel>[] deques,
			final long[] predicateCatalog, final int[] acceptedOrdinals, final boolean reverse,
			final AtomicReference<Throwable> workerFailure) throws IOException {
		// Edge planes are indexed by predicate ordinal and stay open across all morsels; the
		// finally block closes them.
		final PairCountMap counters = new PairCountMap();
		final PlaneMorselTelemetry telemetry = new PlaneMorselTelemetry();
		final NativeAdjacency[] edges = new NativeAdjacency[predicateCatalog.length];
		try (NativeProbe probe = workerSource.newProbe();
				NativeAdjacency sourceTypes = probe.adjacency(reverse
						? objectTypePredicate
						: subjectTypePredicate, true);
				NativeAdjacency targetTypes = linkageMode()
						? probe.adjacency(reverse ? subjectTypePredicate : objectTypePredicate, true)
						: null;
				LinkageMorsel linkage = linkageMode() ? LinkageMorsel.acquire(telemetry, reverse) : null) {
			// The merge join needs neighbour-ordered runs and key enumeration; without them the
			// worker reports unsupported before doing any work.
			if (sourceTypes == null || !sourceTypes.runsNeighborOrdered() || !sourceTypes.supportsKeyEnumeration() ||
					(linkageMode() && (targetTypes == null || !targetTypes.runsNeighborOrdered()))) {
				return new ParallelPlaneResult(counters, telemetry, false);
			}
			int pollTick = 0;
			for (final int predicateOrdinal : acceptedOrdinals) {
				pollCancellation(++pollTick);
				// A stopped peer yields supported=true; the failure itself travels through
				// workerFailure.
				if (peerStopped(workerFailure, pollTick)) {
					return new ParallelPlaneResult(counters, telemetry, true);
				}
				// An adjacency that fails the checks is not yet stored in edges, so it is closed
				// here; stored ones are closed in finally.
				final NativeAdjacency adjacency = probe.adjacency(predicateCatalog[predicateOrdinal], !reverse);
				if (adjacency == null || !adjacency.runsNeighborOrdered() || !adjacency.supportsKeyEnumeration()) {
					closeAdjacency(adjacency);
					return new ParallelPlaneResult(counters, telemetry, false);
				}
				edges[predicateOrdinal] = adjacency;
			}
			final TypeDomainWindow typeWindow = new TypeDomainWindow();
			final TypeScratch typeScratch = new TypeScratch();
			// Exactly one mode is active: usage counting when linkageMode() is off, otherwise
			// fiber batches of 256 feeding the linkage morsel.
			final UsageAccumulator usage = linkageMode() ? null : new UsageAccumulator(predicateCatalog);
			final FiberBatch fibers = linkageMode() ? new FiberBatch(256) : null;
			while (workerFailure.get() == null) {
				pollCancellation(++pollTick);
				NativeCancellationToken.checkCurrent();
				// The owner takes from the tail while thieves take from the head of a peer deque.
				TypeDomainMorsel morsel = deques[workerIndex].pollLast();
				if (morsel == null) {
					morsel = stealTypeDomainMorsel(workerIndex, deques);
					if (morsel == null) {
						// The worker finishes once its own deque and every peer deque are empty.
						break;
					}
					telemetry.steals++;
				}
				if (Thread.currentThread().isInterrupted()) {
					throw new QueryEvaluationException("parallel sideways type-domain worker interrupted");
				}
				try (KeyRunCursor typeRoots = sourceTypes.openKeyRunCursor(morsel.fromOrdinal, morsel.toOrdinal)) {
					if (typeRoots == null) {
						return new ParallelPlaneResult(counters, telemetry, false);
					}
					typeWindow.read(typeRoots, typeScratch, telemetry);
				}
				if (usage != null) {
					usage.bindTypes(typeWindow);
				}
				telemetry.sidewaysTypeMorsels++;
				telemetry.sidewaysSubjects += typeWindow.size;
				final long firstSubject = typeWindow.subjectIds[0];
				// Example: keyCount 1000 and morsel [500,750) give upperSubject=keyAt(750), so
				// each edge is scanned over [lowerBound(first subject), lowerBound(upperSubject))
				// and roots of the next morsel are excluded. The last morsel has no upper bound
				// and scans to the edge's keyCount.
				final boolean hasUpperBound = morsel.toOrdinal < sourceTypes.keyCount();
				final long upperSubject = hasUpperBound ? sourceTypes.keyAt(morsel.toOrdinal) : 0L;
				for (final int predicateOrdinal : acceptedOrdinals) {
					pollCancellation(++pollTick);
					if (peerStopped(workerFailure, pollTick)) {
						return new ParallelPlaneResult(counters, telemetry, true);
					}
					final NativeAdjacency edge = edges[predicateOrdinal];
					final long fromOrdinal = edge.lowerBoundKeyOrdinal(firstSubject);
					final long toOrdinal = hasUpperBound ? edge.lowerBoundKeyOrdinal(upperSubject)
							: edge.keyCount();
					try (KeyRunCursor edgeRoots = edge.openKeyRunCursor(fromOrdinal, toOrdinal)) {
						if (edgeRoots == null) {
							return new ParallelPlaneResult(counters, telemetry, false);
						}
						accumulateSidewaysPlane(typeWindow, edgeRoots, predicateOrdinal, targetTypes, fibers,
								linkage, usage, counters, telemetry, workerFailure);
					}
				}
				telemetry.morsels++;
			}
			// After a peer failure, flushing or emitting would publish partial per-worker state,
			// so both are skipped.
			if (workerFailure.get() != null) {
				return new ParallelPlaneResult(counters, telemetry, true);
			}
			// Linkage flushes and usage emits once per worker, after all its morsels, into that
			// worker's own counters.
			if (linkage != null) {
				linkage.flush(targetTypes, counters);
			}
			if (usage != null) {
				usage.emit(counters);
			}
			return new ParallelPlaneResult(counters, telemetry, true);
		} finally {
			for (final NativeAdjacency adjacency : edges) {
				closeAdjacency(adjacency);
			}
		}
	}

	/**
	 * Merge join of ascending edge roots against the ascending window subjects. Each matched
	 * subject's run goes either through the single-type fast path or through fiber batches against
	 * every type of that subject.
	 */
	private void accumulateSidewaysPlane(final TypeDomainWindow typeWindow, final KeyRunCursor edgeRoots,
			final int predicateOrdinal, final NativeAdjacency targetTypes, final FiberBatch fibers,
			final LinkageMorsel linkage, final UsageAccumulator usage, final PairCountMap counters,
			final PlaneMorselTelemetry telemetry, final AtomicReference<Throwable> workerFailure) {
		// Usage counting takes the batched root-count path.
		if (usage != null) {
			accumulateSidewaysUsagePlane(typeWindow, edgeRoots, predicateOrdinal, usage, telemetry, workerFailure);
			return;
		}
		// Edge roots and type-window subjects are both ascending, so the type cursor only moves forward.
		int typeCursor = 0;
		int pollTick = 0;
		while (edgeRoots.advance()) {
			pollCancellation(++pollTick);
			if (peerStopped(workerFailure, pollTick)) {
				return;
			}
			telemetry.sidewaysEdgeProbes++;
			telemetry.predicateRoots++;
			final long edgeRoot = edgeRoots.key();
			// The cursor only re-searches when the current subject is not the root, and
			// lowerBoundSubject starts from typeCursor, so the window is scanned forward once.
			if (typeCursor >= typeWindow.size || typeWindow.subjectIds[typeCursor] != edgeRoot) {
				typeCursor = typeWindow.lowerBoundSubject(edgeRoot, typeCursor);
			}
			if (typeCursor == typeWindow.size || typeWindow.subjectIds[typeCursor] != edgeRoot) {
				continue;
			}
			telemetry.sidewaysEdgeMatches++;
			// Roots are distinct ascending keys, so a matched subject cannot match again and the
			// cursor moves past it.
			final int sourceIndex = typeCursor++;
			final long edgeRunSize = edgeRoots.runSize();
			final int sourceTypeOffset = typeWindow.typeOffsets[sourceIndex];
			if (typeWindow.typeLengths[sourceIndex] == 1) {
				linkage.appendSingleTypedRun(typeWindow.typeValues[sourceTypeOffset],
						typeWindow.typeMultiplicities[sourceTypeOffset], edgeRoots,
						edgeRunSize, targetTypes, counters, workerFailure);
				continue;
			}
			do {
				pollCancellation(++pollTick);
				if (peerStopped(workerFailure, pollTick)) {
					return;
				}
				final int fiberCount = edgeRoots.fillFibers(fibers, false); // linkage only
				// An empty fill ends the run even if nextRunOffset has not reached edgeRunSize,
				// which prevents an endless loop.
				if (fiberCount == 0) {
					break;
				}
				linkage.appendTypedFibers(typeWindow, sourceIndex, fibers, fiberCount, targetTypes,
						counters, workerFailure);
			} while (fibers.nextRunOffset() < edgeRunSize);
		}
	}

	private void accumulateSidewaysUsagePlane(final TypeDomainWindow typeWindow, final KeyRunCursor edgeRoots,
			final int predicateOrdinal, final UsageAccumulator usage, final PlaneMorselTelemetry telemetry,
			final AtomicReference<Throwable> workerFailure) {
		// Stream overlapping edge roots in batches of root counts and multiply each matching root's multiplicity
		// into the usage of its types.
		int typeCursor = 0;
		final long[] usagePlane = usage.plane(predicateOrdinal);
		int pollTick = 0;
		// Each batch copies up to rootIds.length roots with their multiplicities; zero copied
		// means the edge range is exhausted.
		for (int copied; (copied = edgeRoots.fillRootCounts(usage.rootIds, 0, usage.rootMultiplicities, 0,
				usage.rootIds.length)) != 0;) {
			pollCancellation(++pollTick);
			if (peerStopped(workerFailure, pollTick)) {
				return;
			}
			telemetry.sidewaysRootCountBatches++;
			telemetry.sidewaysEdgeProbes += copied;
			telemetry.predicateRoots += copied;
			for (int rootIndex = 0; rootIndex < copied; rootIndex++) {
				pollCancellation(++pollTick);
				if (peerStopped(workerFailure, pollTick)) {
					return;
				}
				// Once the window is exhausted, no later root can match, so the remaining batches
				// are abandoned.
				if (typeCursor >= typeWindow.size) {
					return;
				}
				final long edgeRoot = usage.rootIds[rootIndex];
				if (typeWindow.subjectIds[typeCursor] != edgeRoot) {
					typeCursor = typeWindow.lowerBoundSubject(edgeRoot, typeCursor);
				}
				if (typeCursor == typeWindow.size || typeWindow.subjectIds[typeCursor] != edgeRoot) {
					continue;
				}
				telemetry.sidewaysEdgeMatches++;
				accumulateSidewaysUsage(typeWindow, typeCursor++, usage.rootMultiplicities[rootIndex], usagePlane,
						workerFailure);
			}
		}
	}

	/**
	 * Adds typeMultiplicity × edgeMultiplicity to each of the subject's types. Example: a subject
	 * with type A (multiplicity 2) and type B (multiplicity 1), under edge multiplicity 3, adds 6
	 * to A and 3 to B. multiplyExact and addExact throw on overflow.
	 */
	private static void accumulateSidewaysUsage(final TypeDomainWindow typeWindow, final int sourceIndex,
			final long edgeMultiplicity, final long[] usagePlane, final AtomicReference<Throwable> workerFailure) {
		final int typeEnd = typeWindow.typeOffsets[sourceIndex] + typeWindow.typeLengths[sourceIndex];
		int pollTick = 0;
		for (int typeIndex = typeWindow.typeOffsets[sourceIndex]; typeIndex < typeEnd; typeIndex++) {
			pollCancellation(++pollTick);
			if (peerStopped(workerFailure, pollTick)) {
				return;
			}
			final long multiplicity = Math.multiplyExact(typeWindow.typeMultiplicities[typeIndex],
					edgeMultiplicity);
			final int typeOrdinal = typeWindow.typeResultOrdinals[typeIndex];
			usagePlane[typeOrdinal] = Math.addExact(usagePlane[typeOrdinal], multiplicity);
		}
	}

	/**
	 * Peers are tried in ring order after the thief. With 4 deques, worker 2 tries 3, 0, then 1,
	 * taking from the head of each deque, and returns null only when all are empty.
	 */
	private static TypeDomainMorsel stealTypeDomainMorsel(final int workerIndex,
			final ConcurrentLinkedDeque<TypeDomainMorsel>[] deques) {
		for (int offset = 1; offset < deques.length; offset++) {
			final TypeDomainMorsel morsel = deques[(workerIndex + offset) % deques.length].pollFirst();
			if (morsel != null) {
				return morsel;
			}
		}
		return null;
	}

	/**
	 * Quotes the work of the sideways and page kernels and lets the dispatch loop run one of them.
	 * Sideways work is UNKNOWN when the known-side type cardinality is absent. Returns null when
	 * the loop selects nothing or the chosen kernel declines.
	 */
	private List<BindingSet> arbitrateLinkageMorselKernel(
			NativeLmdbQuerySource.NativeProbe probe,
			LongHashSet eligiblePredicates,
			long[] predicateCatalog,
			long acceptedRoots,
			long sidewaysRoots,
			boolean reverseLinkage,
			ResourcePageAdmission pageAdmission,
			LmdbAdjacencyOptimizationTelemetry optimization) throws IOException {
		OptionalLong typeRootCount = source.adjacencyKeyDomainCardinality(
				reverseLinkage ? objectTypePredicate : subjectTypePredicate, true);
		LmdbNativeWork sidewaysWork = typeRootCount.isPresent()
				? morselWork(sidewaysWorkRows(sidewaysRoots, typeRootCount.getAsLong(), pageAdmission))
				: LmdbNativeWork.UNKNOWN;
		LmdbNativeWork pageWork = morselWork(pageWorkRows(pageAdmission));
		LmdbNativeStrategy<Void, List<BindingSet>> sideways = morselStrategy(
				"typeMatrix(sidewaysTypeMorsels)", sidewaysWork,
				() -> tryParallelSidewaysTypeMorselAdjacencyScan(eligiblePredicates, predicateCatalog,
						sidewaysRoots, reverseLinkage, optimization));
		LmdbNativeStrategy<Void, List<BindingSet>> page = morselStrategy(
				"typeMatrix(pageMorsels)", pageWork,
				() -> tryParallelPageMorselAdjacencyScan(probe, eligiblePredicates, predicateCatalog,
						acceptedRoots, optimization));
		LmdbNativeDispatchLoop.Selection<List<BindingSet>> selection = new LmdbNativeDispatchLoop<>(
				LmdbNativeDecisionPoint.TYPE_MATRIX_MORSEL, List.of(sideways, page), originalExpr)
				.dispatch(null);
		List<BindingSet> selected = selection == null ? null : selection.value();
		String winner = selection == null ? null : selection.id();
		if ("typeMatrix(sidewaysTypeMorsels)".equals(winner))
			SIDEWAYS_ARBITER_WINS.incrementAndGet();
		else if ("typeMatrix(pageMorsels)".equals(winner))
			PAGE_MORSEL_ARBITER_WINS.incrementAndGet();
		recordMorselArbitration(winner, sidewaysWork, pageWork, pageAdmission);
		return selected;
	}

	/**
	 * Wraps a kernel opener as a strategy whose admission always succeeds. Its cost quote carries
	 * only the work band, with NaN as the second argument.
	 */
	private static LmdbNativeStrategy<Void, List<BindingSet>> morselStrategy(
			String id, LmdbNativeWork work, LmdbNativeCandidate.Opener<List<BindingSet>> opener) {
		return new LmdbNativeStrategy<>() {
			@Override
			public String id() {
				return id;
			}

			@Override
			public LmdbNativeDecisionPoint point() {
				return LmdbNativeDecisionPoint.TYPE_MATRIX_MORSEL;
			}

			@Override
			public LmdbNativeAdmission<List<BindingSet>> admit(Void context) {
				return LmdbNativeAdmission.of(LmdbNativeCandidate.of(
						id, LmdbNativeCostQuote.ofWork(work, Double.NaN), opener));
			}
		};
	}

	/**
	 * Writes nothing unless runtime telemetry is enabled on the expression. Otherwise it stores
	 * one semicolon-separated key=value string of the estimates and page admission counts.
	 */
	private void recordMorselArbitration(
			String winner,
			LmdbNativeWork sidewaysWork,
			LmdbNativeWork pageWork,
			ResourcePageAdmission pageAdmission) {
		if (originalExpr == null || !originalExpr.isRuntimeTelemetryEnabled()) {
			return;
		}
		String rendered = "winner=" + (winner == null ? "NONE" : winner)
				+ ";sidewaysWork=" + renderWork(sidewaysWork)
				+ ";pageWork=" + renderWork(pageWork)
				+ ";eligiblePages=" + pageAdmission.eligiblePages
				+ ";rejectablePages=" + pageAdmission.rejectablePages
				+ ";eligibleRootRows=" + pageAdmission.eligibleRootRows
				+ ";rejectableRootRows=" + pageAdmission.rejectableRootRows
				+ ";eligibleFiberUpperBound=" + pageAdmission.eligibleFibers
				+ ";rejectableFibers=" + pageAdmission.rejectableFibers;
		LmdbNativeExplain.setRuntimeMetric(
				originalExpr, "nativeTypeMatrixMorselArbitration", rendered);
	}

	/**
	 * Renders known work as "low..high".
	 */
	private static String renderWork(LmdbNativeWork work) {
		return work.known() ? work.low() + ".." + work.high() : "UNKNOWN";
	}

	/**
	 * Turns a point estimate into a band of plus or minus 25 percent, so 1000 gives 750..1250.
	 * NaN, infinite or negative input gives UNKNOWN.
	 */
	private static LmdbNativeWork morselWork(double workRows) {
		if (!Double.isFinite(workRows) || workRows < 0) {
			return LmdbNativeWork.UNKNOWN;
		}
		return LmdbNativeWork.between(workRows * 0.75, workRows * 1.25);
	}

	/**
	 * Adds type roots, sideways roots, eligible fibers scaled by the typed fraction, and 8 probes
	 * per eligible predicate per type morsel. Example: 16384 type roots, 32768 sideways roots,
	 * 10000 fibers and 3 predicates give a fraction of 0.5 and 2 morsels, so 16384 + 32768 + 5000
	 * + 48 = 54200.
	 */
	private static double sidewaysWorkRows(
			long sidewaysRoots, long typeRoots,
			ResourcePageAdmission pageAdmission) {
		double typedFraction = sidewaysRoots == 0
				? 0 : Math.min(1.0, typeRoots / (double) sidewaysRoots);
		double typeMorsels = Math.ceil(typeRoots / 8192.0);
		double predicateProbeWork =
				typeMorsels * pageAdmission.eligiblePredicates.size * 8.0;
		return (double) typeRoots + sidewaysRoots
				+ pageAdmission.eligibleFibers * typedFraction
				+ predicateProbeWork;
	}

	/**
	 * Counts only what page admission cannot reject, weighting roots by 2 and pages by 9. Example:
	 * 1000/200 roots, 5000/1000 fibers and 10/2 pages give 1600 + 4000 + 72 = 5672.
	 */
	private static double pageWorkRows(ResourcePageAdmission pageAdmission) {
		long retainedRoots = pageAdmission.eligibleRootRows - pageAdmission.rejectableRootRows;
		long retainedFibers = pageAdmission.eligibleFibers - pageAdmission.rejectableFibers;
		long retainedPages = pageAdmission.eligiblePages - pageAdmission.rejectablePages;
		return retainedRoots * 2.0 + retainedFibers + retainedPages * 9.0;
	}
	private final QueryEvaluationContext context;
	/**
	 * Built at most once per instance, on first fallback, under the lock taken by genericStep().
	 */
	private QueryEvaluationStep genericStep;

	LmdbNativeTypeMatrix(NativeLmdbQuerySource source, long subjectTypePredicate, long objectTypePredicate,
			int subjectTypeKeyPosition, String[] groupNames, String[] aggregateNames,
			MaskedFilter[] predicateFilters, int edgePredicateSlot,
			NativeSlotLayout layout, LmdbNativeEvaluationStrategy strategy, TupleExpr originalExpr,
			QueryEvaluationContext context) {
		// Takes a value-position snapshot from the strategy at planning time, or none when there
		// is no strategy, and counts the plan.
		this(source, subjectTypePredicate, objectTypePredicate, subjectTypeKeyPosition, groupNames, aggregateNames,
				predicateFilters, edgePredicateSlot, layout, strategy, originalExpr, context, true,
				strategy == null ? null : strategy.valuePositionSnapshot());
	}

	/**
	 * The countPlan flag lets copyForEvaluation reuse construction without touching PLANNED.
	 */
	private LmdbNativeTypeMatrix(NativeLmdbQuerySource source, long subjectTypePredicate, long objectTypePredicate,
			int subjectTypeKeyPosition, String[] groupNames, String[] aggregateNames,
			MaskedFilter[] predicateFilters, int edgePredicateSlot,
			NativeSlotLayout layout, LmdbNativeEvaluationStrategy strategy, TupleExpr originalExpr,
			QueryEvaluationContext context, boolean countPlan, NativeValuePositionAnalysis valuePositions) {
		this.source = source;
		this.subjectTypePredicate = subjectTypePredicate;
		this.objectTypePredicate = objectTypePredicate;
		this.subjectTypeKeyPosition = subjectTypeKeyPosition;
		this.groupNames = groupNames;
		this.aggregateNames = aggregateNames;
		this.predicateFilters = predicateFilters;
		this.edgePredicateSlot = edgePredicateSlot;
		this.layout = layout;
		this.strategy = strategy;
		this.valuePositions = valuePositions;
		this.originalExpr = originalExpr;
		this.context = context;
		if (countPlan) {
			PLANNED.incrementAndGet();
		}
	}

	// A bound object-type predicate (not the -1 wildcard) means source and target types are linked.
	private boolean linkageMode() {
		return objectTypePredicate != -1L;
	}

	/**
	 * Sums cardinality estimates for all statements, for source-type statements, and in linkage
	 * mode for target-type statements, where -1 leaves a position unbound; for example 1000 + 100
	 * + 0 gives a center of 1100 and a range of 550 to 2200.
	 */
	LmdbNativeWork estimateWork() {
		double edges = source.estimate(-1L, -1L, -1L, -1L);
		double sourceTypes = source.estimate(-1L, subjectTypePredicate, -1L, -1L);
		double targetTypes = linkageMode()
				? source.estimate(-1L, objectTypePredicate, -1L, -1L)
				: 0.0d;
		// A NaN, infinite or negative estimate makes the bounds meaningless, so the work is
		// reported as unknown.
		if (!Double.isFinite(edges) || !Double.isFinite(sourceTypes) || !Double.isFinite(targetTypes) || edges < 0
				|| sourceTypes < 0 || targetTypes < 0) {
			return LmdbNativeWork.UNKNOWN;
		}
		// The floor of 64 keeps tiny stores from reporting near-zero work; a sum of 10 still gives
		// the range 32 to 128.
		double center = Math.max(64.0d, edges + sourceTypes + targetTypes);
		return LmdbNativeWork.between(center * 0.5d, center * 2.0d);
	}

	private static boolean resourceTermKind(int termKind) {
		return termKind == 1 || termKind == 3 || termKind == 4;
	}

	@Override
	public CloseableIteration<BindingSet> evaluate(BindingSet bindings) {
		// Wraps the store in an evaluation source; when the wrapper is a different object, the
		// overload below evaluates a copy instead of this instance.
		return evaluate(bindings, SyntheticValueSource.forEvaluation(source));
	}

	/**
	 * Values are captured from the evaluation source before routing so the strategy sees them
	 * whether or not a copy is used; the copy keeps this planned instance bound to its original
	 * source.
	 */
	CloseableIteration<BindingSet> evaluate(BindingSet bindings, NativeLmdbQuerySource evaluationSource) {
		if (strategy != null) {
			strategy.captureEvaluationValues(evaluationSource);
		}
		if (evaluationSource != source) {
			return copyForEvaluation(evaluationSource).evaluateCurrentSource(bindings);
		}
		return evaluateCurrentSource(bindings);
	}

	/**
	 * Installs the caller's cancellation token for the duration of this call, which covers all
	 * scanning on the native routes because they build their results before returning.
	 */
	CloseableIteration<BindingSet> evaluate(BindingSet bindings, NativeLmdbQuerySource evaluationSource,
			NativeCancellationToken cancellation) {
		try (NativeCancellationToken.Scope ignored = NativeCancellationToken.inherit(cancellation)) {
			return evaluate(bindings, evaluationSource);
		}
	}

	/**
	 * Checks the deadline and the cancellation token only when the low ten bits of the tick are
	 * zero, so callers using ++tick first poll at tick 1024 and then every 1024 ticks after that.
	 */
	private static void pollCancellation(int tick) {
		if ((tick & 1023) == 0) {
			LmdbNativeProbeDeadline.poll(tick);
			NativeCancellationToken.checkCurrent();
		}
	}

	private CloseableIteration<BindingSet> evaluateCurrentSource(BindingSet bindings) {
		// External bindings may constrain any pattern term; defer to the generic step.
		if (!bindings.isEmpty()) {
			return NativeExecutionContextCarrier.forEvaluation(genericStep().evaluate(bindings), source);
		}
		LongHashSet acceptedPredicates;
		try {
			acceptedPredicates = precomputeAcceptedPredicates(bindings);
		} catch (IOException e) {
			throw new QueryEvaluationException(e);
		}
		// Predicate filters that could not be resolved to an accepted set force the generic fallback.
		if (predicateFilters.length > 0 && acceptedPredicates == null) {
			return NativeExecutionContextCarrier.forEvaluation(genericStep().evaluate(bindings), source);
		}
		try {
			// Telemetry may be absent (null), so every use is guarded; the ROOT and FIBER grains
			// are registered in addition to PLANE because the adjacency walk works at all three
			// levels.
			LmdbAdjacencyOptimizationTelemetry optimization = LmdbAdjacencyOptimizationTelemetry
					.create(originalExpr, LmdbAdjacencyOptimizationTelemetry.Grain.PLANE,
							linkageMode() ? LmdbAdjacencyOptimizationTelemetry.Direction.BOTH
									: LmdbAdjacencyOptimizationTelemetry.Direction.SOC);
			if (optimization != null) {
				optimization.grain(LmdbAdjacencyOptimizationTelemetry.Grain.ROOT);
				optimization.grain(LmdbAdjacencyOptimizationTelemetry.Grain.FIBER);
			}
			// A null result means the indexes lack the needed neighbor-ordered layout, and the
			// table-based routes are tried next.
			List<BindingSet> adjacency = tryAdjacencyScan(acceptedPredicates, optimization);
			if (adjacency != null) {
				RUNS.incrementAndGet();
				ADJACENCY_RUNS.incrementAndGet();
				if (optimization != null) {
					optimization.publish(originalExpr);
				}
				LmdbNativeExplain.recordExecutionPath(originalExpr, "typeMatrix");
				return NativeExecutionContextCarrier.forEvaluation(new CloseableIteratorIteration<>(adjacency.iterator()), source);
			}
			// A null table means the parallel route did not run; the fallback scans statements in
			// subject order and opens a target-type probe only in linkage mode.
			Map<GroupKey, long[]> table = tryParallelScan(acceptedPredicates);
			boolean parallel = table != null;
			if (table == null) {
				table = new HashMap<>();
				NativeLmdbQuerySource.CursorCancellation scanCancellation = NativeLmdbQuerySource.captureCursorCancellation();
				try (RecordIterator rows = source.lmdbStatements(StatementOrder.S, -1L, -1L, -1L, -1L, null,
						scanCancellation);
						NativeLmdbQuerySource.NativeProbe targetTypes = linkageMode() ? source.newProbe(scanCancellation) : null) {
					coScan(rows, null, acceptedPredicates, targetTypes, table);
				}
			}
			// Each table entry becomes one row: every group id is decoded lazily with the position
			// mask of its variable, and every aggregate name gets the same count, slot 0 of the
			// entry, as an integer literal. For example, an entry holding [42] binds 42 to each
			// aggregate.
			ArrayList<BindingSet> results = new ArrayList<>(table.size());
			int pollTick = 0;
			for (Map.Entry<GroupKey, long[]> entry : table.entrySet()) {
				pollCancellation(++pollTick);
				QueryBindingSet row = new QueryBindingSet(groupNames.length + aggregateNames.length);
				for (int i = 0; i < groupNames.length; i++) {
					row.addBinding(groupNames[i], source.lazyValue(entry.getKey().ids[i],
							layout.positionMask(groupNames[i])));
				}
				for (String aggregateName : aggregateNames) {
					row.addBinding(aggregateName,
							SimpleValueFactory.getInstance().createLiteral(BigInteger.valueOf(entry.getValue()[0])));
				}
				results.add(row);
			}
			RUNS.incrementAndGet();
			if (parallel) {
				PARALLEL_RUNS.incrementAndGet();
			}
			LmdbNativeExplain.recordExecutionPath(originalExpr, "typeMatrix");
			return NativeExecutionContextCarrier.forEvaluation(new CloseableIteratorIteration<>(results.iterator()), source);
		} catch (IOException e) {
			throw new QueryEvaluationException(e);
		}
	}

	/**
	 * Shares the plan arrays and the value-position snapshot with this instance but passes false
	 * for countPlan.
	 */
	private LmdbNativeTypeMatrix copyForEvaluation(NativeLmdbQuerySource evaluationSource) {
		return new LmdbNativeTypeMatrix(evaluationSource, subjectTypePredicate, objectTypePredicate,
				subjectTypeKeyPosition, groupNames, aggregateNames, predicateFilters, edgePredicateSlot, layout,
				strategy, originalExpr, context, false, valuePositions);
	}

	/**
	 * Synchronized so that concurrent fallbacks compile the generic plan once; when the source
	 * carries a synthetic execution context, that context replaces the planning context before
	 * compiling.
	 */
	private synchronized QueryEvaluationStep genericStep() {
		if (genericStep == null) {
			QueryEvaluationContext evaluationContext = context;
			if (source instanceof SyntheticValueSource synthetic && synthetic.executionContext() != null) {
				evaluationContext = synthetic.executionContext().genericContext(context, strategy);
			}
			final QueryEvaluationContext preparedContext = evaluationContext;
			genericStep = strategy.withValuePositions(valuePositions,
					() -> strategy.genericPrecompile(originalExpr, preparedContext));
		}
		return genericStep;
	}

	/**
	 * Collects the predicate ids accepted by every {@link #predicateFilters} entry, using a single predicate-extent
	 * scan. Returns {@code null} when there are no predicate filters or the accepted set cannot be computed natively.
	 */
	private LongHashSet precomputeAcceptedPredicates(BindingSet bindings) throws IOException {
		if (predicateFilters.length == 0) {
			return null;
		}
		// Asks for distinct values of key position 1, the predicate, so each predicate is visited
		// once rather than once per statement.
		LmdbPrefixRunPlan predicatePlan = source.prefixRunPlan(new int[] { 1 }, -1L, -1L, -1L, -1L);
		if (predicatePlan == null) {
			return null;
		}
		RowState row = new RowState(source, layout, bindings);
		// If the row cannot be initialized from the bindings, the filters cannot be tested
		// natively, and null forces the fallback.
		if (!LmdbNativeAggregateCompiler.initializeRow(row, bindings, source, layout)) {
			return null;
		}
		LongHashSet accepted = new LongHashSet(64);
		try (LmdbPrefixRunCursor cursor = source.prefixRuns(predicatePlan, -1L, -1L, -1L, -1L, false)) {
			if (cursor == null) {
				return null;
			}
			int pollTick = 0;
			while (cursor.next()) {
				pollCancellation(++pollTick);
				long predicateId = cursor.prefixValue(1);
				// The mark and rollback restore the row after each candidate, so a binding left by
				// one predicate never leaks into the next test.
				int mark = row.mark();
				try {
					// A failed bind skips the predicate, and the finally block still rolls the row
					// back.
					if (!row.bind(edgePredicateSlot, predicateId)) {
						continue;
					}
					boolean pass = true;
					for (MaskedFilter filter : predicateFilters) {
						if (!filter.filter.accept(row)) {
							pass = false;
							break;
						}
					}
					if (pass) {
						accepted.add(predicateId);
					}
				} finally {
					row.rollback(mark);
				}
			}
		}
		return accepted;
	}

	/**
	 * Returns rows per source type by walking source-type adjacency runs and merging each
	 * instance's outgoing predicates, or null when the store's layout cannot support this route.
	 * Without outgoing node-predicate runs it tries plane morsels and then a subject-major scan.
	 */
	private List<BindingSet> tryAdjacencyScan(LongHashSet acceptedPredicates,
			LmdbAdjacencyOptimizationTelemetry optimization) throws IOException {
		if (optimization != null) {
			optimization.trackPayloadDecodes();
		}
		long[] predicateCatalog = predicateCatalog();
		if (predicateCatalog == null) {
			return null;
		}
		try (NativeLmdbQuerySource.NativeProbe probe = source.newProbe()) {
			NativeLmdbQuerySource.NodePredicates outgoingPredicates = probe.nodePredicates(true);
			if (outgoingPredicates == null) {
				List<BindingSet> planeMorsels = tryPlaneMorselAdjacencyScan(probe, acceptedPredicates, predicateCatalog, optimization);
				return planeMorsels != null ? planeMorsels
						: trySubjectMajorAdjacencyScan(probe, acceptedPredicates, predicateCatalog);
			}
			NativeLmdbQuerySource.NativeAdjacency sourceTypes = probe.adjacency(subjectTypePredicate, false);
			NativeLmdbQuerySource.NativeAdjacency targetTypes = linkageMode() ? probe.adjacency(objectTypePredicate, true) : null;
			NativeLmdbQuerySource.RunView outgoingRuns = outgoingPredicates;
			// Every run view must be neighbor-ordered, because the walk below relies on equal
			// neighbors being adjacent.
			if (sourceTypes == null || outgoingRuns == null || (linkageMode() && targetTypes == null)
					|| !sourceTypes.runsNeighborOrdered() || !outgoingRuns.runsNeighborOrdered()
					|| (targetTypes != null && !targetTypes.runsNeighborOrdered())) {
				// These adjacencies are not yet owned by the try-with-resources block, so they are
				// closed here before giving up.
				closeAdjacency(sourceTypes);
				closeAdjacency(targetTypes);
				return null;
			}
			// From here the adjacencies and cursors are closed automatically, including on the
			// early return when no key-run cursor is available.
			try (NativeLmdbQuerySource.NativeAdjacency adjacency = sourceTypes;
					NativeLmdbQuerySource.NativeAdjacency adjacency1 = targetTypes;
					NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor typeRoots = sourceTypes.openKeyRunCursor();
					NativeLmdbQuerySource.NativeAdjacency.BoundRunCursor targetTypeRuns = targetTypes == null ? null
							: targetTypes.openBoundRunCursor()) {
				if (typeRoots == null) {
					return null;
				}
				ArrayList<BindingSet> results = new ArrayList<>();
				// The run merge over outgoing predicates is needed only to pair edges with target
				// types, so it is created only in linkage mode.
				RunMerge targetMerge = linkageMode() ? new RunMerge(outgoingRuns) : null;
				int pollTick = 0;
				while (typeRoots.advance()) {
					pollCancellation(++pollTick);
					TYPE_ROOTS_VISITED.incrementAndGet();
					if (optimization != null) {
						optimization.rootsVisited(1L);
						optimization.rootIdDecoded();
						optimization.rootMetadataRead();
					}
					long sourceType = typeRoots.key();
					// A fresh counter map for each source type, released in finally even if
					// accumulation throws.
					LongCountMap counters = new LongCountMap();
					try {
						long runSize = typeRoots.runSize();
						// Runs are neighbor-ordered, so repeated instances are adjacent and counted as one multiplicity.
						for (long offset = 0; offset < runSize;) {
							pollCancellation(++pollTick);
							long instance = typeRoots.neighborAt(offset);
							if (optimization != null) {
								optimization.neighborIdsDecoded(1L);
							}
							long next = offset + 1;
							for (; next < runSize && typeRoots.neighborAt(next) == instance; next++) {
								pollCancellation(++pollTick);
								if (optimization != null) {
									optimization.neighborIdsDecoded(1L);
								}
							}
							long sourceTypeMultiplicity = next - offset;
							if (linkageMode()) {
								accumulateLinkage(instance, sourceTypeMultiplicity, acceptedPredicates,
										outgoingPredicates, null, predicateCatalog, targetTypeRuns, targetMerge, counters);
							} else {
								accumulateUsage(instance, sourceTypeMultiplicity, acceptedPredicates,
										outgoingPredicates, null, predicateCatalog, counters);
							}
							offset = next;
						}
						// Emits this source type's counters as rows before the map is closed.
						emitTypeCounters(results, sourceType, counters);
					} finally {
						counters.close();
					}
				}
				// The source label is recorded only after every type root has been walked
				// successfully.
				if (optimization != null) {
					optimization.source("NODE_PREDICATE_ROOT_SCAN");
				}
				return results;
			}
		}
	}

	/**
	 * Maps type values to dense ordinals through an open-addressing index and keeps one count plane per predicate
	 * ordinal, indexed by type ordinal.
	 */
	private static final class UsageAccumulator {
		/**
		 * Indexed by predicate ordinal; emit pairs counts[i] with predicates[i], so both arrays
		 * share the same ordinal space.
		 */
		private final long[] predicates;
		private final long[] rootIds = new long[8_192];
		private final long[] rootMultiplicities = new long[8_192];
		/**
		 * Open-addressing index from type value to ordinal; the length must stay a power of two
		 * because slots are found with a bit mask.
		 */
		private long[] typeKeys = new long[256];
		private int[] typeOrdinals = new int[256];
		private boolean[] used = new boolean[256];
		/**
		 * Ordinal-to-type table, doubled when full; its length also sets how long a freshly
		 * created or extended count plane is.
		 */
		private long[] typeValues = new long[128];
		private long[][] counts;
		private int typeCount;
		/**
		 * Three quarters of the initial 256 slots, so the index is rebuilt before it can fill and
		 * the probe loops in ordinal always find a free slot.
		 */
		private int threshold = 192;

		private UsageAccumulator(long[] predicates) {
			this.predicates = predicates;
			this.counts = new long[predicates.length][];
		}

		/**
		 * Resolves every type in the window to its ordinal, adding unseen types, and writes the
		 * results in place into window.typeResultOrdinals.
		 */
		void bindTypes(TypeDomainWindow window) {
			int pollTick = 0;
			for (int index = 0; index < window.typeValueCount; index++) {
				pollCancellation(++pollTick);
				window.typeResultOrdinals[index] = ordinal(window.typeValues[index]);
			}
		}

		/**
		 * Creates the plane on first use, or extends it with zeros when types were added since it
		 * was made, so it is at least typeValues.length long when returned.
		 */
		long[] plane(int predicateOrdinal) {
			long[] plane = counts[predicateOrdinal];
			if (plane == null) {
				plane = new long[typeValues.length];
				counts[predicateOrdinal] = plane;
			} else if (plane.length < typeValues.length) {
				plane = Arrays.copyOf(plane, typeValues.length);
				counts[predicateOrdinal] = plane;
			}
			return plane;
		}

		/**
		 * Predicates whose plane was never requested are skipped, and zero cells are not emitted.
		 */
		void emit(PairCountMap target) {
			int pollTick = 0;
			for (int predicateOrdinal = 0; predicateOrdinal < counts.length; predicateOrdinal++) {
				pollCancellation(++pollTick);
				long[] plane = counts[predicateOrdinal];
				if (plane == null) {
					continue;
				}
				for (int typeOrdinal = 0; typeOrdinal < typeCount; typeOrdinal++) {
					pollCancellation(++pollTick);
					long count = plane[typeOrdinal];
					if (count != 0L) {
						target.add(typeValues[typeOrdinal], predicates[predicateOrdinal], count);
					}
				}
			}
		}

		/**
		 * Linear probing from the mixed hash; an existing key returns its ordinal, otherwise the
		 * type takes the next ordinal in insertion order.
		 */
		private int ordinal(long type) {
			int mask = typeKeys.length - 1;
			int slot = LongCountMap.mix(type) & mask;
			while (used[slot]) {
				if (typeKeys[slot] == type) {
					return typeOrdinals[slot];
				}
				slot = (slot + 1) & mask;
			}
			if (typeCount == typeValues.length) {
				typeValues = Arrays.copyOf(typeValues, typeValues.length << 1);
			}
			int ordinal = typeCount++;
			typeValues[ordinal] = type;
			used[slot] = true;
			typeKeys[slot] = type;
			typeOrdinals[slot] = ordinal;
			// Growth happens after insertion; for example the 192nd distinct type doubles the
			// index from 256 to 512 slots and raises the threshold to 384.
			if (typeCount >= threshold) {
				growIndex();
			}
			return ordinal;
		}

		/**
		 * Rehashes every used slot into a table twice as large, keeping each type's ordinal, so
		 * ordinals and count planes stay valid across growth.
		 */
		private void growIndex() {
			long[] oldKeys = typeKeys;
			int[] oldOrdinals = typeOrdinals;
			boolean[] oldUsed = used;
			typeKeys = new long[oldKeys.length << 1];
			typeOrdinals = new int[typeKeys.length];
			used = new boolean[typeKeys.length];
			int mask = typeKeys.length - 1;
			for (int index = 0; index < oldKeys.length; index++) {
				if (!oldUsed[index]) {
					continue;
				}
				int slot = LongCountMap.mix(oldKeys[index]) & mask;
				while (used[slot]) {
					slot = (slot + 1) & mask;
				}
				used[slot] = true;
				typeKeys[slot] = oldKeys[index];
				typeOrdinals[slot] = oldOrdinals[index];
			}
			threshold = typeKeys.length - (typeKeys.length >>> 2);
		}
	}

	/**
	 * Reusable batch of edges: an edge with source -1 carries one direct source type in
	 * edgeDirectSourceTypes, while any other source indexes a span of source types; reverse swaps
	 * the order of each counted pair.
	 */
	private static final class LinkageMorsel implements AutoCloseable {
		/**
		 * Marks an edge whose source type is stored inline in edgeDirectSourceTypes rather than
		 * through a registered source ordinal.
		 */
		private static final int DIRECT_SOURCE_TYPE = -1;
		/**
		 * Sticky marker: once two edges in the morsel have different id types, the dense path is
		 * ruled out until the morsel is cleared.
		 */
		private static final int MIXED_TARGET_ID_TYPES = -1;
		private static final int EMPTY_TARGET_ID_TYPE = -2;
		private static final int UNIFORM_TARGET_RADIX_BITS = 11;
		private static final ThreadLocal<LinkageMorsel> REUSABLE = ThreadLocal.withInitial(LinkageMorsel::new);
		private PlaneMorselTelemetry telemetry;
		private boolean reverse;
		private boolean acquired;
		private final int[] edgeSources = new int[65_536];
		private final long[] edgeDirectSourceTypes = new long[65_536];
		private final long[] edgeDirectMultiplicities = new long[65_536];
		private final long[] edgeTargets = new long[65_536];
		private final long[] edgeMultiplicities = new long[65_536];
		private final int[] sortedEdgeOrdinals = new int[65_536];
		private final int[] radixScratchOrdinals = new int[65_536];
		private final long[] uniqueTargetIds = new long[65_536];
		private final long[] uniqueTargetHandles = new long[65_536];
		/**
		 * One slot longer than the edge arrays, so groupTargets can store the end sentinel after a
		 * full batch of 65536 unique targets.
		 */
		private final int[] targetGroupStarts = new int[65537];
		private final int[] radixCounts = new int[1 << UNIFORM_TARGET_RADIX_BITS];
		/**
		 * Holds one slot per target value in the span, first as a seen flag and then as the
		 * target's ordinal; 131,072 slots bound the span the dense path accepts.
		 */
		private final char[] denseTargetOrdinals = new char[1 << 17];
		private final int[] denseTargetTypeOffsets = new int[65_536];
		private final int[] denseTargetTypeLengths = new int[65_536];
		private final int[] sourceTypeOffsets = new int[65_536];
		private final int[] sourceTypeLengths = new int[65_536];
		private final TypeScratch targetScratch = new TypeScratch();
		private long[] sourceTypeValues = new long[8_192];
		private long[] sourceTypeMultiplicities = new long[8_192];
		private long[] denseTargetTypeValues = new long[8_192];
		private long[] denseTargetTypeMultiplicities = new long[8_192];
		private TypeDomainWindow borrowedSourceTypes;
		private int sourceCount;
		private int sourceTypeValueCount;
		private int fiberCount;
		private int uniformTargetIdType = -2;
		private long minimumTargetValue = Long.MAX_VALUE;
		private long maximumTargetValue = Long.MIN_VALUE;

		/**
		 * Dense-target path, with no sorting: each edge finds its target's type span through
		 * denseTargetOrdinals and adds every source-type by target-type product to counters.
		 */
		private void accumulateDenseTargets(PairCountMap counters, AtomicReference<Throwable> workerFailure) {
			int pollTick = 0;

			for (int edge = 0; edge < fiberCount; edge++) {

				pollTick++;
				pollCancellation(pollTick);
				if (peerStopped(workerFailure, pollTick)) {
					return;
				}
				// An edge whose target value lies outside the dense window throws
				// ArrayIndexOutOfBoundsException here.
				int bit = (int) (ValueIds.getValue(edgeTargets[edge]) - minimumTargetValue);
				int ordinal = denseTargetOrdinals[bit];
				int source = edgeSources[edge];
				if (source == -1) {
					int targetEnd = denseTargetTypeOffsets[ordinal] + denseTargetTypeLengths[ordinal];
					for (int targetType = denseTargetTypeOffsets[ordinal]; targetType < targetEnd; targetType++) {

						pollTick++;
						pollCancellation(pollTick);
						if (peerStopped(workerFailure, pollTick)) {
							return;
						}
						// multiplyExact throws ArithmeticException on overflow, so a count can
						// never wrap around into a wrong value.
						long multiplicity = Math.multiplyExact(edgeDirectMultiplicities[edge],
								denseTargetTypeMultiplicities[targetType]);
					// With reverse set, the pair is recorded as (target type, source type).
					if (reverse) {
							counters.add(denseTargetTypeValues[targetType], edgeDirectSourceTypes[edge], multiplicity);
						} else {
							counters.add(edgeDirectSourceTypes[edge], denseTargetTypeValues[targetType], multiplicity);
						}
					}
					continue;
				}
				// a negative offset indexes the borrowed type window through its bitwise complement
				int sourceCode = sourceTypeOffsets[source];
				long[] sourceValues = sourceCode < 0 ? borrowedSourceTypes.typeValues : sourceTypeValues;
				long[] sourceMultiplicities = sourceCode < 0 ? borrowedSourceTypes.typeMultiplicities
						: sourceTypeMultiplicities;
				int sourceOffset = sourceCode < 0 ? borrowedSourceTypes.typeOffsets[~sourceCode] : sourceCode;
				int sourceEnd = sourceOffset + sourceTypeLengths[source];
				int targetEnd = denseTargetTypeOffsets[ordinal] + denseTargetTypeLengths[ordinal];
				for (int sourceType = sourceOffset; sourceType < sourceEnd; sourceType++) {

					pollTick++;
					pollCancellation(pollTick);
					if (peerStopped(workerFailure, pollTick)) {
						return;
					}
					// The source-type by edge product is computed once, outside the target loop.
					// For example, source multiplicity 2, edge 3 and target-type 4 add 24 to the
					// pair.
					long knownAndEdge = Math.multiplyExact(sourceMultiplicities[sourceType],
							edgeMultiplicities[edge]);
					for (int targetType = denseTargetTypeOffsets[ordinal]; targetType < targetEnd; targetType++) {

						pollTick++;
						pollCancellation(pollTick);
						if (peerStopped(workerFailure, pollTick)) {
							return;
						}
						long multiplicity = Math.multiplyExact(knownAndEdge,
								denseTargetTypeMultiplicities[targetType]);
					if (reverse) {
							counters.add(denseTargetTypeValues[targetType], sourceValues[sourceType], multiplicity);
						} else {
							counters.add(sourceValues[sourceType], denseTargetTypeValues[targetType], multiplicity);
						}
					}
				}
			}
		}

		/**
		 * Needs sortedEdgeOrdinals to be sorted by target so that equal targets sit next to each
		 * other. Sorted targets [5,5,9] give uniqueTargetIds [5,9], group starts [0,2,3], and a
		 * return value of 2.
		 */
		private int groupTargets(AtomicReference<Throwable> workerFailure) {
			int uniqueTargetCount = 0;
			long previous = 0L;
			int pollTick = 0;
			for (int sorted = 0; sorted < fiberCount; sorted++) {

				pollTick++;
				pollCancellation(pollTick);
				if (peerStopped(workerFailure, pollTick)) {
					// An early stop returns before the end sentinel is written, so the groups are
					// incomplete.
					return uniqueTargetCount;
				}
				long target = edgeTargets[sortedEdgeOrdinals[sorted]];
				if (sorted == 0 || target != previous) {
					uniqueTargetIds[uniqueTargetCount] = target;
					targetGroupStarts[uniqueTargetCount++] = sorted;
					previous = target;
				}
			}
			// The sentinel lets group i always end at targetGroupStarts[i + 1], including the last
			// group.
			targetGroupStarts[uniqueTargetCount] = fiberCount;
			return uniqueTargetCount;
		}

		/**
		 * Every edge in group target is paired with the same type list held in targetScratch
		 * (values, multiplicities, size); edges are reached through sortedEdgeOrdinals.
		 */
		private void accumulateTargetGroup(int target, PairCountMap counters, AtomicReference<Throwable> workerFailure) {
			int pollTick = 0;
			for (int sorted = targetGroupStarts[target]; sorted < targetGroupStarts[target + 1]; sorted++) {

				pollTick++;
				pollCancellation(pollTick);
				if (peerStopped(workerFailure, pollTick)) {
					return;
				}
				int edge = sortedEdgeOrdinals[sorted];
				int source = edgeSources[edge];
				long edgeMultiplicity = edgeMultiplicities[edge];
				if (source == -1) {
					for (int targetType = 0; targetType < targetScratch.size; targetType++) {

						pollTick++;
						pollCancellation(pollTick);
						if (peerStopped(workerFailure, pollTick)) {
							return;
						}
						long multiplicity = Math.multiplyExact(edgeDirectMultiplicities[edge],
								targetScratch.multiplicities[targetType]);
					if (reverse) {
							counters.add(targetScratch.values[targetType], edgeDirectSourceTypes[edge], multiplicity);
						} else {
							counters.add(edgeDirectSourceTypes[edge], targetScratch.values[targetType], multiplicity);
						}
					}
					continue;
				}
				int sourceCode = sourceTypeOffsets[source];
				long[] sourceValues = sourceCode < 0 ? borrowedSourceTypes.typeValues : sourceTypeValues;
				long[] sourceMultiplicities = sourceCode < 0 ? borrowedSourceTypes.typeMultiplicities
						: sourceTypeMultiplicities;
				int sourceOffset = sourceCode < 0 ? borrowedSourceTypes.typeOffsets[~sourceCode] : sourceCode;
				int sourceEnd = sourceOffset + sourceTypeLengths[source];
				for (int sourceType = sourceOffset; sourceType < sourceEnd; sourceType++) {

					pollTick++;
					pollCancellation(pollTick);
					if (peerStopped(workerFailure, pollTick)) {
						return;
					}
					long knownAndEdge = Math.multiplyExact(sourceMultiplicities[sourceType], edgeMultiplicity);
					for (int targetType = 0; targetType < targetScratch.size; targetType++) {

						pollTick++;
						pollCancellation(pollTick);
						if (peerStopped(workerFailure, pollTick)) {
							return;
						}
						long multiplicity = Math.multiplyExact(knownAndEdge,
								targetScratch.multiplicities[targetType]);
					if (reverse) {
							counters.add(targetScratch.values[targetType], sourceValues[sourceType], multiplicity);
						} else {
							counters.add(sourceValues[sourceType], targetScratch.values[targetType], multiplicity);
						}
					}
				}
			}
		}

		/**
		 * Variant for a target with exactly one type: the target-type loop disappears and
		 * targetMultiplicity is applied to each source-type product.
		 */
		private void accumulateSingleTargetTypeGroup(int target, long targetType, long targetMultiplicity,
				PairCountMap counters, AtomicReference<Throwable> workerFailure) {
			int pollTick = 0;
			for (int sorted = targetGroupStarts[target]; sorted < targetGroupStarts[target + 1]; sorted++) {

				pollTick++;
				pollCancellation(pollTick);
				if (peerStopped(workerFailure, pollTick)) {
					return;
				}
				int edge = sortedEdgeOrdinals[sorted];
				int source = edgeSources[edge];
				if (source == -1) {
					long multiplicity = Math.multiplyExact(edgeDirectMultiplicities[edge], targetMultiplicity);
					if (reverse) {
						counters.add(targetType, edgeDirectSourceTypes[edge], multiplicity);
					} else {
						counters.add(edgeDirectSourceTypes[edge], targetType, multiplicity);
					}
					continue;
				}
				int sourceCode = sourceTypeOffsets[source];
				long[] sourceValues = sourceCode < 0 ? borrowedSourceTypes.typeValues : sourceTypeValues;
				long[] sourceMultiplicities = sourceCode < 0 ? borrowedSourceTypes.typeMultiplicities
						: sourceTypeMultiplicities;
				int sourceOffset = sourceCode < 0 ? borrowedSourceTypes.typeOffsets[~sourceCode] : sourceCode;
				int sourceEnd = sourceOffset + sourceTypeLengths[source];
				long edgeMultiplicity = edgeMultiplicities[edge];
				for (int sourceType = sourceOffset; sourceType < sourceEnd; sourceType++) {

					pollTick++;
					pollCancellation(pollTick);
					if (peerStopped(workerFailure, pollTick)) {
						return;
					}
					long multiplicity = Math.multiplyExact(
							Math.multiplyExact(sourceMultiplicities[sourceType], edgeMultiplicity),
							targetMultiplicity);
					if (reverse) {
						counters.add(targetType, sourceValues[sourceType], multiplicity);
					} else {
						counters.add(sourceValues[sourceType], targetType, multiplicity);
					}
				}
			}
		}

		/**
		 * Same sort with a null workerFailure passed to peerStopped.
		 */
		private static void radixSortEdgeOrdinals(long[] keys, int length, int uniformIdType, int[] output,
				int[] scratch, int[] counts) {
			radixSortEdgeOrdinals(keys, length, uniformIdType, output, scratch, counts, null);
		}

		/**
		 * Stable least-significant-digit radix sort that writes into output the edge ordinals
		 * 0..length-1, ordered by their unsigned key bits from tagShift upward; scratch must hold
		 * length entries and counts must hold bucketCount.
		 */
		private static void radixSortEdgeOrdinals(long[] keys, int length, int uniformIdType, int[] output,
				int[] scratch, int[] counts, AtomicReference<Throwable> workerFailure) {
			int pollTick = 0;
			// When uniformIdType is non-negative, the low 7 bits are skipped and 11-bit digits are
			// used; otherwise 8-bit digits start at bit 0.
			int tagShift = uniformIdType >= 0 ? 7 : 0;
			int radixBits = uniformIdType >= 0 ? 11 : 8;
			int bucketCount = 1 << radixBits;
			int bucketMask = bucketCount - 1;
			// Reads keys[0], so length must be at least 1.
			long first = keys[0] >>> tagShift;
			long differingBits = 0L;
			for (int i = 1; i < length; i++) {

				pollTick++;
				pollCancellation(pollTick);
				if (peerStopped(workerFailure, pollTick)) {
					return;
				}
				// The OR of XORs against the first key marks every bit position where some keys
				// differ; higher bits are shared by all keys and need no pass.
				differingBits |= first ^ (keys[i] >>> tagShift);
			}
			// Ceiling of the significant bit length over radixBits: a 16-bit span with 11-bit
			// digits gives (16+10)/11 = 2 passes, and a 20-bit span with 8-bit digits gives
			// (20+7)/8 = 3.
			int passes = differingBits == 0L ? 0
					: (64 - Long.numberOfLeadingZeros(differingBits) + radixBits - 1) / radixBits;
			// All keys are equal, so identity order is already sorted.
			if (passes == 0) {
				for (int i = 0; i < length; i++) {

					pollTick++;
					pollCancellation(pollTick);
					if (peerStopped(workerFailure, pollTick)) {
						return;
					}
					output[i] = i;
				}
				return;
			}
			// start in the buffer that makes the last pass land in output
			int[] source = (passes & 1) == 0 ? output : scratch;
			int[] target = source == output ? scratch : output;
			for (int i = 0; i < length; i++) {

				pollTick++;
				pollCancellation(pollTick);
				if (peerStopped(workerFailure, pollTick)) {
					return;
				}
				source[i] = i;
			}
			// Each pass is a stable counting sort on one digit, so order set by lower digits
			// survives inside equal higher digits.
			for (int pass = 0; pass < passes; pass++) {

				pollTick++;
				pollCancellation(pollTick);
				if (peerStopped(workerFailure, pollTick)) {
					return;
				}
				Arrays.fill(counts, 0, bucketCount, 0);
				int shift = tagShift + pass * radixBits;
				for (int i = 0; i < length; i++) {

					pollTick++;
					pollCancellation(pollTick);
					if (peerStopped(workerFailure, pollTick)) {
						return;
					}
					counts[(int) (keys[source[i]] >>> shift) & bucketMask]++;
				}
				int offset = 0;
				// Turns bucket counts into start offsets: counts [2,0,3] become [0,2,2].
				for (int bucket = 0; bucket < bucketCount; bucket++) {

					pollTick++;
					pollCancellation(pollTick);
					if (peerStopped(workerFailure, pollTick)) {
						return;
					}
					int size = counts[bucket];
					counts[bucket] = offset;
					offset += size;
				}
				for (int i = 0; i < length; i++) {

					pollTick++;
					pollCancellation(pollTick);
					if (peerStopped(workerFailure, pollTick)) {
						return;
					}
					int ordinal = source[i];
					int bucket = (int) (keys[ordinal] >>> shift) & bucketMask;
					target[counts[bucket]++] = ordinal;
				}
				// Ping-pong step: the pass's target becomes the next pass's source.
				source = target;
				target = target == output ? scratch : output;
			}
		}

		/**
		 * Grows both parallel arrays together, so a source-type index is valid in either one.
		 */
		private void ensureSourceTypeCapacity(int required) {
			if (required > sourceTypeValues.length) {
				int capacity = expandedCapacity(sourceTypeValues.length, required);
				sourceTypeValues = Arrays.copyOf(sourceTypeValues, capacity);
				sourceTypeMultiplicities = Arrays.copyOf(sourceTypeMultiplicities, capacity);
			}
		}

		private void ensureDenseTargetTypeCapacity(int required) {
			if (required > denseTargetTypeValues.length) {
				int capacity = expandedCapacity(denseTargetTypeValues.length, required);
				denseTargetTypeValues = Arrays.copyOf(denseTargetTypeValues, capacity);
				denseTargetTypeMultiplicities = Arrays.copyOf(denseTargetTypeMultiplicities, capacity);
			}
		}

		/**
		 * Doubles from current until it reaches required, for example 8192 to 16384 to 32768 for
		 * 20000; multiplyExact throws rather than wrap past int range.
		 */
		private static int expandedCapacity(int current, int required) {
			int capacity;
			for (capacity = current; capacity < required; capacity = Math.multiplyExact(capacity, 2)) {
			}
			return capacity;
		}

		/**
		 * Resets only counters, the borrowed window and the min/max sentinels; array contents are
		 * left as they are and become unreadable because the counts are zero.
		 */
		private void clear() {
			sourceCount = 0;
			sourceTypeValueCount = 0;
			fiberCount = 0;
			borrowedSourceTypes = null;
			uniformTargetIdType = -2;
			minimumTargetValue = Long.MAX_VALUE;
			maximumTargetValue = Long.MIN_VALUE;
		}

		/**
		 * Does nothing unless acquired is set, so a second close is harmless.
		 */
		@Override
		public void close() {
			if (!acquired) {
				return;
			}
			clear();
			telemetry = null;
			reverse = false;
			acquired = false;
		}

		/**
		 * Only one holder per thread at a time: a second acquire before the flag is reset throws
		 * instead of handing out arrays already in use.
		 */
		static LinkageMorsel acquire(PlaneMorselTelemetry telemetry, boolean reverse) {
			LinkageMorsel morsel = REUSABLE.get();
			if (morsel.acquired) {
				throw new IllegalStateException("linkage morsel is already acquired on this worker");
			}
			morsel.telemetry = Objects.requireNonNull(telemetry, "telemetry");
			morsel.reverse = reverse;
			morsel.acquired = true;
			morsel.clear();
			return morsel;
		}

		/**
		 * A negative count is reported as not fitting rather than letting the capacity check pass.
		 */
		boolean hasFiberCapacity(int count) {
			return count >= 0 && count <= edgeSources.length - fiberCount;
		}

		int remainingFiberCapacity() {
			return edgeSources.length - fiberCount;
		}

		/**
		 * Whether another source can be registered and at least one more fiber still fits.
		 */
		boolean canStartSource() {
			return sourceCount < sourceTypeOffsets.length && hasFiberCapacity(1);
		}

		int appendSource(TypeScratch sourceTypes) {
			return appendSource(sourceTypes.values, sourceTypes.multiplicities, 0, sourceTypes.size);
		}

		/**
		 * A morsel borrows at most one window at a time; mixing windows would make the
		 * complemented indexes ambiguous.
		 */
		int appendSource(TypeDomainWindow sourceTypes, int sourceIndex) {
			if (borrowedSourceTypes != null && borrowedSourceTypes != sourceTypes) {
				throw new IllegalStateException("linkage breaker crossed a borrowed type-domain window");
			}
			if (sourceCount == sourceTypeOffsets.length) {
				throw new IllegalStateException("linkage morsel contains more roots than fibers");
			}
			borrowedSourceTypes = sourceTypes;
			int ordinal = sourceCount++;
			// Borrowed sources store the complemented window index instead of an offset into the local type arrays.
			sourceTypeOffsets[ordinal] = ~sourceIndex;
			sourceTypeLengths[ordinal] = sourceTypes.typeLengths[sourceIndex];
			return ordinal;
		}

		/**
		 * Copies the type domain to the end of the local type arrays, so each source is one
		 * contiguous slice addressed by its offset and length.
		 */
		private int appendSource(long[] values, long[] multiplicities, int offset, int length) {
			if (sourceCount == sourceTypeOffsets.length) {
				throw new IllegalStateException("linkage morsel contains more roots than fibers");
			}
			// addExact throws on int overflow rather than letting a wrapped total skip the
			// capacity growth.
			ensureSourceTypeCapacity(Math.addExact(sourceTypeValueCount, length));
			int ordinal = sourceCount++;
			sourceTypeOffsets[ordinal] = sourceTypeValueCount;
			sourceTypeLengths[ordinal] = length;
			System.arraycopy(values, offset, sourceTypeValues, sourceTypeValueCount, length);
			System.arraycopy(multiplicities, offset, sourceTypeMultiplicities, sourceTypeValueCount, length);
			sourceTypeValueCount += length;
			return ordinal;
		}

		void appendFibers(int sourceOrdinal, NativeLmdbQuerySource.NativeAdjacency.FiberBatch fibers, int count) {
			appendFibers(sourceOrdinal, fibers, count, null);
		}

		void appendFibers(int sourceOrdinal, NativeLmdbQuerySource.NativeAdjacency.FiberBatch fibers, int count,
				AtomicReference<Throwable> workerFailure) {
			appendFibers(sourceOrdinal, fibers.neighborIds(), fibers.contextMultiplicities(), count, workerFailure);
		}

		/**
		 * Expands each fiber into one direct edge per source type, multiplying their
		 * multiplicities; for example a source type weighted 3 and a fiber weighted 2 give an edge
		 * weighted 6, and multiplyExact throws on overflow.
		 */
		void appendTypedFibers(TypeDomainWindow sourceTypes, int sourceIndex,
				NativeLmdbQuerySource.NativeAdjacency.FiberBatch fibers, int count,
				NativeLmdbQuerySource.NativeAdjacency targetTypes, PairCountMap counters,
				AtomicReference<Throwable> workerFailure) {
			long[] targetIds = fibers.neighborIds();
			long[] targetMultiplicities = fibers.contextMultiplicities();
			int sourceOffset = sourceTypes.typeOffsets[sourceIndex];
			int sourceEnd = sourceOffset + sourceTypes.typeLengths[sourceIndex];
			int pollTick = 0;
			for (int fiber = 0; fiber < count; fiber++) {
				pollCancellation(++pollTick);
				if (peerStopped(workerFailure, pollTick)) {
					return;
				}
				long target = targetIds[fiber];
				int termKind = ValueIds.termKind(target);
				// Only targets whose termKind is 1, 3 or 4 become edges; all other fibers are
				// dropped before any type work.
				if (termKind != 1 && termKind != 3 && termKind != 4) {
					continue;
				}
				for (int sourceType = sourceOffset; sourceType < sourceEnd; sourceType++) {
					pollCancellation(++pollTick);
					if (peerStopped(workerFailure, pollTick)) {
						return;
					}
					// The morsel is flushed mid-fiber when full, so one fiber's edges can end up
					// split across two flushes.
					if (fiberCount == edgeSources.length) {
						flush(targetTypes, counters, workerFailure);
						if (workerFailure != null && workerFailure.get() != null) {
							return;
						}
					}
					appendDirectEdge(sourceTypes.typeValues[sourceType],
							Math.multiplyExact(sourceTypes.typeMultiplicities[sourceType],
									targetMultiplicities[fiber]),
							target);
				}
			}
			telemetry.edgeFibers += count;
			telemetry.peakMorselFibers = Math.max(telemetry.peakMorselFibers, fiberCount);
		}

		/**
		 * Appends direct edges for a single source type from a fiber run, copying fibers straight into the morsel's
		 * edge arrays and flushing whenever the morsel is full.
		 */
		void appendSingleTypedRun(long sourceType, long sourceMultiplicity,
				NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor edgeRoots, long edgeRunSize,
				NativeLmdbQuerySource.NativeAdjacency targetTypes, PairCountMap counters,
				AtomicReference<Throwable> workerFailure) {
			long runOffset = 0L;
			int pollTick = 0;
			// Reads the run in chunks no larger than the free edge space, flushing first whenever
			// the morsel is full.
			while (runOffset < edgeRunSize) {
				pollCancellation(++pollTick);
				if (peerStopped(workerFailure, pollTick)) {
					return;
				}
				if (fiberCount == edgeSources.length) {
					telemetry.peakMorselFibers = Math.max(telemetry.peakMorselFibers, fiberCount);
					flush(targetTypes, counters, workerFailure);
					if (workerFailure != null && workerFailure.get() != null) {
						return;
					}
				}
				int start = fiberCount;
				// Copies straight into edgeTargets and edgeDirectMultiplicities starting at
				// fiberCount; appendDirectEdge then writes each kept edge at an index no greater
				// than the one being read, so filtering compacts the chunk in place.
				int copied = edgeRoots.copyFibers(runOffset, edgeSources.length - start, edgeTargets, start,
						edgeDirectMultiplicities, start);
				// A chunk that copies nothing before the declared size is reached would otherwise
				// loop forever.
				if (copied <= 0) {
					throw new IllegalStateException("adjacency fiber run ended before its declared size");
				}
				long consumed = 0L;
				for (int input = start; input < start + copied; input++) {
					pollCancellation(++pollTick);
					if (peerStopped(workerFailure, pollTick)) {
						return;
					}
					long target = edgeTargets[input];
					long contextMultiplicity = edgeDirectMultiplicities[input];
					consumed = Math.addExact(consumed, contextMultiplicity);
					int termKind = ValueIds.termKind(target);
					if (termKind == 1 || termKind == 3 || termKind == 4) {
						appendDirectEdge(sourceType, Math.multiplyExact(sourceMultiplicity, contextMultiplicity),
								target);
					}
				}
				// The offset advances by the sum of context multiplicities, not by the fiber
				// count; three copied fibers weighted 1, 2 and 1 move it forward by 4.
				runOffset = Math.addExact(runOffset, consumed);
				telemetry.edgeFibers += copied;
			}
			telemetry.peakMorselFibers = Math.max(telemetry.peakMorselFibers, fiberCount);
		}

		/**
		 * The combined weight lives in edgeDirectMultiplicities and edgeMultiplicities is fixed at
		 * 1, so direct edges carry their weight in one place.
		 */
		private void appendDirectEdge(long sourceType, long sourceAndEdgeMultiplicity, long target) {
			int idType = ValueIds.getIdType(target);
			if (uniformTargetIdType == EMPTY_TARGET_ID_TYPE) {
				uniformTargetIdType = idType;
			} else if (uniformTargetIdType != idType) {
				uniformTargetIdType = MIXED_TARGET_ID_TYPES;
			}
			edgeSources[fiberCount] = DIRECT_SOURCE_TYPE;
			edgeDirectSourceTypes[fiberCount] = sourceType;
			edgeDirectMultiplicities[fiberCount] = sourceAndEdgeMultiplicity;
			edgeTargets[fiberCount] = target;
			edgeMultiplicities[fiberCount] = 1L;
			// The running minimum and maximum target values feed the span test of the dense
			// breaker.
			long targetValue = ValueIds.getValue(target);
			minimumTargetValue = Math.min(minimumTargetValue, targetValue);
			maximumTargetValue = Math.max(maximumTargetValue, targetValue);
			fiberCount++;
		}

		void appendFibers(int sourceOrdinal, long[] targetIds, long[] multiplicities, int count) {
			appendFibers(sourceOrdinal, targetIds, multiplicities, count, null);
		}

		/**
		 * Capacity is checked for the whole batch up front because this variant never flushes;
		 * filtered fibers still count toward edgeFibers telemetry.
		 */
		void appendFibers(int sourceOrdinal, long[] targetIds, long[] multiplicities, int count,
				AtomicReference<Throwable> workerFailure) {
			if (!hasFiberCapacity(count)) {
				throw new IllegalStateException("linkage fiber morsel is full");
			}
			int pollTick = 0;
			for (int i = 0; i < count; i++) {
				pollCancellation(++pollTick);
				if (peerStopped(workerFailure, pollTick)) {
					return;
				}
				int termKind = ValueIds.termKind(targetIds[i]);
				if (termKind == 1 || termKind == 3 || termKind == 4) {
					int idType = ValueIds.getIdType(targetIds[i]);
					if (uniformTargetIdType == EMPTY_TARGET_ID_TYPE) {
						uniformTargetIdType = idType;
					} else if (uniformTargetIdType != idType) {
						uniformTargetIdType = MIXED_TARGET_ID_TYPES;
					}
					edgeSources[fiberCount] = sourceOrdinal;
					edgeTargets[fiberCount] = targetIds[i];
					edgeMultiplicities[fiberCount] = multiplicities[i];
					long targetValue = ValueIds.getValue(targetIds[i]);
					minimumTargetValue = Math.min(minimumTargetValue, targetValue);
					maximumTargetValue = Math.max(maximumTargetValue, targetValue);
					fiberCount++;
				}
			}
			telemetry.edgeFibers += count;
			telemetry.peakMorselFibers = Math.max(telemetry.peakMorselFibers, fiberCount);
		}

		/**
		 * Sources are appended contiguously, so only the most recent one can be rolled back by
		 * resetting the value count to its start offset.
		 */
		void removeLastSourceIfEmpty(int sourceOrdinal) {
			if (sourceOrdinal != sourceCount - 1) {
				throw new IllegalStateException("only the last empty linkage source can be removed");
			}
			sourceTypeValueCount = sourceTypeOffsets[sourceOrdinal];
			sourceCount--;
		}

		void flush(NativeLmdbQuerySource.NativeAdjacency targetTypes, PairCountMap counters) {
			flush(targetTypes, counters, null);
		}

		/**
		 * An empty morsel is only cleared; otherwise the dense breaker is tried first and the
		 * radix path runs only when it declines.
		 */
		void flush(NativeLmdbQuerySource.NativeAdjacency targetTypes, PairCountMap counters,
				AtomicReference<Throwable> workerFailure) {
			if (fiberCount == 0) {
				clear();
				return;
			}
			if (tryDenseTargetBreaker(targetTypes, counters, workerFailure)) {
				telemetry.denseTargetBreakers++;
				clear();
				return;
			}
			// A failed dense attempt caused by a peer stop also returns false, so the failure is
			// checked before starting the radix work.
			if (workerFailure != null && workerFailure.get() != null) {
				return;
			}
			telemetry.radixTargetBreakers++;
			radixSortEdgeOrdinals(edgeTargets, fiberCount, uniformTargetIdType, sortedEdgeOrdinals,
					radixScratchOrdinals, radixCounts, workerFailure);
			if (workerFailure != null && workerFailure.get() != null) {
				return;
			}
			// Group the sorted edges by target, resolve all target type handles in one batch, then accumulate each
			// target group.
			int uniqueTargetCount = groupTargets(workerFailure);
			if (workerFailure != null && workerFailure.get() != null) {
				return;
			}
			targetTypes.findBatch(uniqueTargetIds, 0, uniqueTargetCount, uniqueTargetHandles, 0);
			telemetry.targetTypeBatchLookups++;
			telemetry.targetTypeLookups += uniqueTargetCount;
			telemetry.uniqueTargetsResolved += uniqueTargetCount;
			int pollTick = 0;
			for (int target = 0; target < uniqueTargetCount; target++) {
				pollCancellation(++pollTick);
				if (peerStopped(workerFailure, pollTick)) {
					return;
				}
				long handle = uniqueTargetHandles[target];
				// A handle of -1 means the target has no type run and contributes nothing; any
				// other non-positive handle is treated as an error.
				if (handle == -1L) {
					continue;
				}
				if (handle <= 0L) {
					throw new IllegalStateException("complete outgoing type view declined target fiber");
				}
				targetScratch.read(targetTypes, handle, targetTypes.size(handle), telemetry);
				telemetry.targetTypeRunsDecoded++;
				// A target with exactly one type takes a single-type accumulation path; all others
				// go through the general group accumulation.
				if (targetScratch.size == 1) {
					accumulateSingleTargetTypeGroup(target, targetScratch.values[0],
							targetScratch.multiplicities[0], counters, workerFailure);
				} else {
					accumulateTargetGroup(target, counters, workerFailure);
				}
				if (workerFailure != null && workerFailure.get() != null) {
					return;
				}
			}
			clear();
		}

		private boolean tryDenseTargetBreaker(NativeLmdbQuerySource.NativeAdjacency targetTypes,
				PairCountMap counters, AtomicReference<Throwable> workerFailure) {
			// Requires all edges to share one id type and non-negative values, because ids are
			// rebuilt from the uniform id type plus a value offset.
			if (uniformTargetIdType < 0 || minimumTargetValue < 0L
					|| maximumTargetValue < minimumTargetValue) {
				return false;
			}
			long spanLong = maximumTargetValue - minimumTargetValue + 1L;
			// A span that is non-positive (max minus min overflowed), larger than the ordinal
			// table or above sixteen times the edge count is rejected; for example 1,000 edges
			// allow a span of at most 16,000.
			if (spanLong <= 0L || spanLong > denseTargetOrdinals.length || spanLong > (long) fiberCount * 16L) {
				return false;
			}
			int span = (int) spanLong;
			Arrays.fill(denseTargetOrdinals, 0, span, (char) 0);
			int uniqueTargetCount = 0;
			int pollTick = 0;
			for (int edge = 0; edge < fiberCount; edge++) {
				pollCancellation(++pollTick);
				if (peerStopped(workerFailure, pollTick)) {
					return false;
				}
				int bit = (int) (ValueIds.getValue(edgeTargets[edge]) - minimumTargetValue);
				if (denseTargetOrdinals[bit] == 0) {
					denseTargetOrdinals[bit] = (char) 1;
					uniqueTargetCount++;
				}
			}
			// Rechecked against distinct targets; with a span of 4,001 and only 200 distinct
			// targets (limit 3,200) the dense path declines, leaving the counters untouched.
			if (spanLong > (long) uniqueTargetCount * 16L) {
				return false;
			}
			int target = 0;
			// Replaces each seen flag with the target's ordinal in ascending value order; ordinals
			// never exceed 65,535, so they fit in a char.
			for (int bit = 0; bit < span; bit++) {
				pollCancellation(++pollTick);
				if (peerStopped(workerFailure, pollTick)) {
					return false;
				}
				if (denseTargetOrdinals[bit] != 0) {
					denseTargetOrdinals[bit] = (char) target;
					uniqueTargetIds[target++] = ValueIds.createId(uniformTargetIdType,
							minimumTargetValue + bit);
				}
			}
			targetTypes.findBatch(uniqueTargetIds, 0, uniqueTargetCount, uniqueTargetHandles, 0);
			telemetry.targetTypeBatchLookups++;
			telemetry.targetTypeLookups += uniqueTargetCount;
			telemetry.uniqueTargetsResolved += uniqueTargetCount;
			int targetTypeValueCount = 0;
			for (int ordinal = 0; ordinal < uniqueTargetCount; ordinal++) {
				pollCancellation(++pollTick);
				if (peerStopped(workerFailure, pollTick)) {
					return false;
				}
				// Each target's types are copied into one contiguous slice; a target with handle
				// -1 keeps length 0 and adds no pairs.
				denseTargetTypeOffsets[ordinal] = targetTypeValueCount;
				denseTargetTypeLengths[ordinal] = 0;
				long handle = uniqueTargetHandles[ordinal];
				if (handle == -1L) {
					continue;
				}
				if (handle <= 0L) {
					throw new IllegalStateException("complete outgoing type view declined dense target");
				}
				targetScratch.read(targetTypes, handle, targetTypes.size(handle), telemetry);
				telemetry.targetTypeRunsDecoded++;
				ensureDenseTargetTypeCapacity(Math.addExact(targetTypeValueCount, targetScratch.size));
				System.arraycopy(targetScratch.values, 0, denseTargetTypeValues, targetTypeValueCount,
						targetScratch.size);
				System.arraycopy(targetScratch.multiplicities, 0, denseTargetTypeMultiplicities,
						targetTypeValueCount, targetScratch.size);
				denseTargetTypeLengths[ordinal] = targetScratch.size;
				targetTypeValueCount += targetScratch.size;
			}
			// The counters are touched only after every target type has been resolved, so an
			// earlier return of false leaves them unchanged.
			accumulateDenseTargets(counters, workerFailure);
			return true;
		}
	}

	/**
	 * K-way merge over one key-run cursor per predicate: a heap orders planes by current subject,
	 * and advanceSubject collects every plane that shares the smallest subject.
	 */
	private static final class SubjectPredicateSweep implements AutoCloseable {
		private final Plane[] planes;
		// min-heap of plane indexes ordered by subject, then predicate
		private final int[] heap;
		/**
		 * Planes popped for the current subject; they are advanced and pushed back only on the
		 * next advanceSubject call, so callers can read their cursors in between.
		 */
		private final int[] active;
		private int heapSize;
		private int activeSize;
		private long subject;
		private boolean closed;

		private static final class Plane implements AutoCloseable {
			final long predicate;
			final NativeLmdbQuerySource.NativeAdjacency adjacency;
			final NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor cursor;
			long subject;

			private Plane(long predicate, NativeLmdbQuerySource.NativeAdjacency adjacency,
					NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor cursor) {
				this.predicate = predicate;
				this.adjacency = adjacency;
				this.cursor = cursor;
			}

			/**
			 * Closes the cursor before the adjacency and tries both even when the first throws;
			 * the first failure is rethrown with the later one suppressed.
			 */
			@Override
			public void close() {
				Throwable failure = null;
				try {
					cursor.close();
				} catch (RuntimeException | Error problem) {
					failure = problem;
				}
				try {
					adjacency.close();
				} catch (RuntimeException | Error problem) {
					if (failure == null) {
						failure = problem;
					} else if (failure != problem) {
						failure.addSuppressed(problem);
					}
				}
				if (failure instanceof Error) {
					throw (Error) failure;
				}
				if (failure != null) {
					throw (RuntimeException) failure;
				}
			}
		}

		/**
		 * Primes every plane to its first non-empty run and heaps the planes that have one;
		 * exhausted planes are left out from the start.
		 */
		private SubjectPredicateSweep(Plane[] planes) {
			this.planes = planes;
			heap = new int[planes.length];
			active = new int[planes.length];
			for (int i = 0; i < planes.length; i++) {
				if (advancePlane(i)) {
					push(i);
				}
			}
		}

		/**
		 * Returns null, with every opened plane closed, if an accepted predicate has no adjacency,
		 * its runs are not neighbor-ordered, or it has no cursor. A null acceptedPredicates
		 * accepts every predicate in the catalog.
		 */
		static SubjectPredicateSweep open(NativeLmdbQuerySource.NativeProbe probe, long[] predicateCatalog,
				LongHashSet acceptedPredicates) throws IOException {
			Plane[] opened = new Plane[predicateCatalog.length];
			int count = 0;
			int pollTick = 0;
			try {
				for (long predicate : predicateCatalog) {
					pollTick++;
					pollCancellation(pollTick);
					if (acceptedPredicates == null || acceptedPredicates.contains(predicate)) {
						NativeLmdbQuerySource.NativeAdjacency adjacency = probe.adjacency(predicate, true);
						if (adjacency == null || !adjacency.runsNeighborOrdered()) {
							closeAdjacency(adjacency);
							closePlanes(opened, count, null);
							return null;
						}
						NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor cursor = adjacency.openKeyRunCursor();
						if (cursor == null) {
							adjacency.close();
							closePlanes(opened, count, null);
							return null;
						}
						opened[count++] = new Plane(predicate, adjacency, cursor);
					}
				}
				// Trims the array to the planes actually opened, so later loops never see null
				// slots.
				return new SubjectPredicateSweep(Arrays.copyOf(opened, count));
			} catch (IOException | RuntimeException | Error failure) {
				closePlanes(opened, count, failure);
				throw failure;
			}
		}

		/**
		 * Re-inserts the previous subject's planes after advancing them, then pops all planes tied
		 * at the new minimum subject; returns false once every plane is exhausted.
		 */
		boolean advanceSubject() {
			int pollTick = 0;
			for (int i = 0; i < activeSize; i++) {
				pollTick++;
				pollCancellation(pollTick);
				int plane = active[i];
				if (advancePlane(plane)) {
					push(plane);
				}
			}
			activeSize = 0;
			if (heapSize == 0) {
				return false;
			}
			// heap[0] is the smallest subject, and the loop pops until the root's subject differs.
			subject = planes[heap[0]].subject;
			do {
				active[activeSize++] = pop();
			} while (heapSize > 0 && planes[heap[0]].subject == subject);
			SUBJECT_ROOTS_VISITED.incrementAndGet();
			return true;
		}

		long subject() {
			return subject;
		}

		int activeSize() {
			return activeSize;
		}

		Plane activePlane(int index) {
			return planes[active[index]];
		}

		/**
		 * Skips runs whose size is 0 and counts every step in PREDICATE_ROOTS_VISITED; it returns
		 * false when the cursor is exhausted.
		 */
		private boolean advancePlane(int index) {
			Plane plane = planes[index];
			int pollTick = 0;
			while (plane.cursor.advance()) {
				pollTick++;
				pollCancellation(pollTick);
				PREDICATE_ROOTS_VISITED.incrementAndGet();
				if (plane.cursor.runSize() > 0L) {
					plane.subject = plane.cursor.key();
					return true;
				}
			}
			return false;
		}

		/**
		 * Sift-up that moves parents down into the hole and writes the plane once at its final
		 * position.
		 */
		private void push(int plane) {
			int position;
			int parent;
			for (position = heapSize++; position > 0; position = parent) {
				// Parent of position p is (p - 1) / 2; the unsigned shift is applied after the
				// subtraction.
				parent = position - 1 >>> 1;
				if (compare(heap[parent], plane) <= 0) {
					break;
				}
				heap[position] = heap[parent];
			}
			heap[position] = plane;
		}

		/**
		 * Requires heapSize > 0; it takes the root and sifts the last element down from the top,
		 * choosing the smaller child each step.
		 */
		private int pop() {
			int result = heap[0];
			int replacement = heap[--heapSize];
			if (heapSize > 0) {
				int position = 0;
				while (true) {
					int left = position * 2 + 1;
					if (left >= heapSize) {
						break;
					}
					int right = left + 1;
					int child = right < heapSize && compare(heap[right], heap[left]) < 0 ? right : left;
					if (compare(replacement, heap[child]) <= 0) {
						break;
					}
					heap[position] = heap[child];
					position = child;
				}
				heap[position] = replacement;
				return result;
			}
			return result;
		}

		/**
		 * Unsigned order on subject, then predicate, so ties on a subject pop in ascending
		 * predicate order.
		 */
		private int compare(int left, int right) {
			int key = Long.compareUnsigned(planes[left].subject, planes[right].subject);
			return key != 0 ? key : Long.compareUnsigned(planes[left].predicate, planes[right].predicate);
		}

		/**
		 * The closed flag makes repeated close calls no-ops.
		 */
		@Override
		public void close() {
			if (closed) {
				return;
			}
			closed = true;
			closePlanes(planes, planes.length, null);
		}

		/**
		 * Closes the first count planes and attaches each failure to the first one, or to primary
		 * when given.
		 */
		private static void closePlanes(Plane[] planes, int count, Throwable primary) {
			Throwable failure = primary;
			for (int i = 0; i < count; i++) {
				try {
					planes[i].close();
				} catch (RuntimeException | Error problem) {
					if (failure == null) {
						failure = problem;
					} else if (failure != problem) {
						failure.addSuppressed(problem);
					}
				}
			}
			// with a primary failure the caller rethrows it; otherwise surface the first close failure
			if (primary == null) {
				if (failure instanceof Error) {
					throw (Error) failure;
				}
				if (failure != null) {
					throw (RuntimeException) failure;
				}
			}
		}
	}

}
