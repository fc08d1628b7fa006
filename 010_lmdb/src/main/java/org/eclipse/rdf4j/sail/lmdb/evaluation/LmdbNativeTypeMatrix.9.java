package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;

@Experimental
final class LmdbNativeTypeMatrix implements QueryEvaluationStep {
	// Counts non-empty node-predicate rows read while accumulating predicate usage.
	static final AtomicLong NODE_PREDICATE_ROWS_VISITED = new AtomicLong();
	// Counts sweeps over the predicate catalog when no node-predicate view is available.
	static final AtomicLong DYNAMIC_PREDICATE_SWEEPS = new AtomicLong();
	static final AtomicLong PREDICATE_ROOTS_VISITED = new AtomicLong();
	// Counts neighbor ids copied in bulk from adjacency runs.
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
	/**
	 * Holds a running maximum, updated with Math::max rather than added to.
	 */
	static final AtomicLong PEAK_MORSEL_FIBERS = new AtomicLong();
	static final AtomicLong BORROWED_TYPE_SLICES = new AtomicLong();
	static final AtomicLong LABEL_SYNOPSIS_SLICES = new AtomicLong();
	static final AtomicLong PARALLEL_ADJACENCY_MORSELS = new AtomicLong();
	static final AtomicLong PARALLEL_ADJACENCY_STEALS = new AtomicLong();
	private final NativeLmdbQuerySource source;

	// K-way merge over sorted neighbor runs, yielding each distinct target with its multiplicity.
	private static final class CursorTargetMerge {
		/**
		 * Entry i owns the slice of blocks starting at i * BLOCK_SIZE, so block arrays never
		 * overlap between entries.
		 */
		private static final int BLOCK_SIZE = 256;

		private NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor[] cursors = new NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor[8];
		private long[] sizes = new long[8];
		private long[] nextOffsets = new long[8];
		private long[] current = new long[8];
		private int[] blockIndexes = new int[8];
		private int[] blockLengths = new int[8];
		private int[] heap = new int[8];
		private long[] blocks = new long[8 * BLOCK_SIZE];
		private int entries;
		private int heapSize;
		private long target;
		private long multiplicity;

		/**
		 * Entries with an empty run are never pushed. If every run is empty, advanceTarget returns
		 * false at once.
		 */
		void reset(final SubjectPredicateSweep sweep) {
			entries = sweep.activeSize();
			heapSize = 0;
			ensureCapacity(entries);
			int pollTick = 0;
			for (int i = 0; i < entries; i++) {
				LmdbNativeProbeDeadline.poll(++pollTick);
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
		 * Yields each distinct target once, with its multiplicity counted across all runs,
		 * including repeats within one run. For example, runs [3, 3, 5] and [3, 7] yield 3 with
		 * multiplicity 3, then 5 with 1, then 7 with 1.
		 */
		boolean advanceTarget() {
			if (heapSize == 0) {
				return false;
			}
			target = current[heap[0]];
			multiplicity = 0L;
			int pollTick = 0;
			do {
				LmdbNativeProbeDeadline.poll(++pollTick);
				final int entry = pop();
				do {
					LmdbNativeProbeDeadline.poll(++pollTick);
					multiplicity = Math.addExact(multiplicity, 1L);
				} while (advanceEntry(entry) && current[entry] == target);
				// An exhausted entry has blockLengths set to 0 and is left out of the heap for
				// good.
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
		 * Returns false only when the run is exhausted. Otherwise it moves within the current
		 * block or loads the next block.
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

		private void loadBlock(final int entry) {
			final int requested = (int) Math.min(BLOCK_SIZE, sizes[entry] - nextOffsets[entry]);
			final int copied = cursors[entry].copyNeighbors(nextOffsets[entry], requested, blocks,
					entry * BLOCK_SIZE);
			// Throws instead of treating the run as shorter than declared. A zero-length block
			// would leave the entry without a current value.
			if (copied <= 0) {
				throw new IllegalStateException("adjacency edge run ended before its declared size");
			}
			BULK_NEIGHBORS_DECODED.addAndGet(copied);
			blockIndexes[entry] = 0;
			blockLengths[entry] = copied;
			nextOffsets[entry] += copied;
			current[entry] = blocks[entry * BLOCK_SIZE];
		}

		/**
		 * Capacity doubles from 8 until it covers the requirement, for example 20 entries give 32
		 * slots and 8192 block longs. Arrays never shrink, and slots at or beyond entries are
		 * ignored.
		 */
		private void ensureCapacity(final int required) {
			if (required <= cursors.length) {
				return;
			}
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

		private void push(final int entry) {
			int position = heapSize++;
			while (position > 0) {
				final int parent = (position - 1) >>> 1;
				if (compare(heap[parent], entry) <= 0) {
					break;
				}
				heap[position] = heap[parent];
				position = parent;
			}
			heap[position] = entry;
		}

		/**
		 * Requires heapSize > 0. The last heap element is sifted down from the root to refill the
		 * vacated top.
		 */
		private int pop() {
			final int result = heap[0];
			final int replacement = heap[--heapSize];
			if (heapSize > 0) {
				int position = 0;
				for (;;) {
					final int left = position * 2 + 1;
					if (left >= heapSize) {
						break;
					}
					int child = left;
					final int right = left + 1;
					if (right < heapSize && compare(heap[right], heap[child]) < 0) {
						child = right;
					}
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

		/**
		 * Runs must be sorted ascending in this unsigned order. Otherwise equal targets from
		 * different runs, or repeats within one run, would not be adjacent and would come out as
		 * separate targets.
		 */
		private int compare(final int left, final int right) {
			return Long.compareUnsigned(current[left], current[right]);
		}
	}

	// Open-addressing map from (first, second) key pairs to counts.
	private static final class PairCountMap {
		/**
		 * Capacities stay powers of two, so findSlot can mask instead of taking a remainder.
		 */
		private long[] firstKeys = new long[64];
		private long[] secondKeys = new long[64];
		private long[] counts = new long[64];
		private boolean[] used = new boolean[64];
		private int size;
		/**
		 * Caches the slot of the previous add so repeated adds of the same pair skip hashing. grow
		 * resets it because slots move.
		 */
		private int lastSlot = -1;

		void add(final long first, final long second, final long delta) {
			if (lastSlot >= 0 && firstKeys[lastSlot] == first && secondKeys[lastSlot] == second) {
				counts[lastSlot] = Math.addExact(counts[lastSlot], delta);
				return;
			}
			// Keeps the load at or below 3/4, so probing always finds a free slot. With 64 slots,
			// 48 pairs fit and the 49th insert grows to 128. The check runs even when the pair
			// already exists.
			if ((size + 1L) * 4L > firstKeys.length * 3L) {
				grow();
			}
			final int index = findSlot(first, second, firstKeys, secondKeys, used);
			if (!used[index]) {
				used[index] = true;
				firstKeys[index] = first;
				secondKeys[index] = second;
				size++;
			}
			// Throws ArithmeticException on count overflow rather than wrapping.
			counts[index] = Math.addExact(counts[index], delta);
			lastSlot = index;
		}

		/**
		 * Adds the other map's counts pair by pair. Pairs present in both maps are summed.
		 */
		void mergeFrom(final PairCountMap other) {
			int pollTick = 0;
			for (int index = 0; index < other.firstKeys.length; index++) {
				LmdbNativeProbeDeadline.poll(++pollTick);
				if (other.used[index]) {
					add(other.firstKeys[index], other.secondKeys[index], other.counts[index]);
				}
			}
		}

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
					// The old table holds each pair once, so findSlot always lands on an empty
					// slot here and size stays unchanged.
					final int index = findSlot(oldFirst[i], oldSecond[i], firstKeys, secondKeys, used);
					used[index] = true;
					firstKeys[index] = oldFirst[i];
					secondKeys[index] = oldSecond[i];
					counts[index] = oldCounts[i];
				}
			}
		}

		private static int findSlot(final long first, final long second, final long[] firstKeys,
				final long[] secondKeys, final boolean[] used) {
			final int mask = firstKeys.length - 1;
			// The mask keeps the index non-negative even when the combined hash is negative.
			// Collisions probe linearly.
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
			// Once any added plane is incomplete, the whole admission stays incomplete.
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

		private static ResourcePlanePages forAdjacency(final NativeLmdbQuerySource.NativeAdjacency adjacency) {
			final ResourcePlanePages result = new ResourcePlanePages();
			result.pages = adjacency.pageCount();
			result.rootRows = adjacency.keyCount();
			result.fibers = adjacency.quadCount();
			// A negative count from the adjacency marks the plane's statistics incomplete.
			result.complete = result.pages >= 0L && result.rootRows >= 0L && result.fibers >= 0L;
			return result;
		}

		/**
		 * With nothing known about the plane, it is assumed to possibly contain a resource.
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
	 * Per-morsel counters merged without contention and published to the shared counters once, in
	 * commit.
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
			// Peak fibers is a maximum over morsels, not a sum.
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
			// Morsel and steal counts are published only for parallel runs.
			if (parallel) {
				PARALLEL_ADJACENCY_MORSELS.addAndGet(morsels);
				PARALLEL_ADJACENCY_STEALS.addAndGet(steals);
			}
			// With no optimization telemetry, only the static counters are updated.
			if (optimization != null) {
				optimization.trackPageHeaderFastPaths();
				optimization.neighborKindHeaders(neighborKindHeaderChecks, neighborKindHeaderHits);
				optimization.headerRejectedPages(headerRejectedPages);
				String source = sidewaysTypeMorsels > 0 ? "SIDEWAYS_TYPE_MORSELS" : "PLANE_MORSELS";
				if (borrowedTypeSlices > 0) {
					source += "+BORROWED_TYPE_SLICES";
				}
				optimization.source(source);
				optimization.rootsVisited(predicateRoots);
				optimization.rootIdsDecoded(predicateRoots);
				optimization.fibersVisited(edgeFibers);
				// Neighbor ids decoded combine header-decoded ids, bulk-copied ids and decoded
				// target type runs.
				optimization.neighborIdsDecoded(Math.addExact(headerNeighborIdsDecoded, Math.addExact(
						bulkNeighborsDecoded, targetTypeRunsDecoded)));
				optimization.rootMetadataReads(sidewaysRootCountBatches);
				optimization.fiberMetadataReads(edgeFibers);
				optimization.sipWindows(sidewaysTypeMorsels, sidewaysSubjects);
				optimization.morsels(morsels);
				optimization.steals(steals);
				// The kernel stays unset when neither breaker kind was counted.
				if (denseTargetBreakers > 0 && radixTargetBreakers > 0) {
					optimization.setKernel("DENSE_MASK+RADIX");
				} else if (denseTargetBreakers > 0) {
					optimization.setKernel("DENSE_MASK");
				} else if (radixTargetBreakers > 0) {
					optimization.setKernel("RADIX");
				}
			}
		}
	}

	/**
	 * Tolerates null so callers can close adjacencies that were never opened.
	 */
	private static void closeAdjacency(final NativeLmdbQuerySource.NativeAdjacency adjacency) {
		if (adjacency != null) {
			adjacency.close();
		}
	}

	/**
	 * Adds sourceTypeMultiplicity times the run size for each accepted outgoing predicate of
	 * instance. For example, multiplicity 3 and a run of 4 add 12. A null acceptedPredicates
	 * accepts every predicate. Overflow throws.
	 */
	private void accumulateUsage(final long instance, final long sourceTypeMultiplicity,
			final LongHashSet acceptedPredicates,
			final NativeLmdbQuerySource.NodePredicates outgoingPredicates,
			final NativeLmdbQuerySource.DynamicAdjacency dynamicOutgoing, final long[] predicateCatalog,
			final LongCountMap counters) {
		// Without a node-predicate view, every catalog predicate is probed on the dynamic view.
		// This costs one probe per catalog entry, not per used predicate.
		if (outgoingPredicates == null) {
			DYNAMIC_PREDICATE_SWEEPS.incrementAndGet();
			int pollTick = 0;
			for (final long predicate : predicateCatalog) {
				LmdbNativeProbeDeadline.poll(++pollTick);
				if (acceptedPredicates != null && !acceptedPredicates.contains(predicate)) {
					continue;
				}
				final long run = dynamicOutgoing.runFor(instance, predicate);
				// Only positive run handles contribute. -2 is an error, and other non-positive
				// values mean the pair has no run.
				if (run > 0L) {
					counters.add(predicate, Math.multiplyExact(sourceTypeMultiplicity, dynamicOutgoing.size(run)));
				} else if (run == -2L) {
					throw new IllegalStateException("complete dynamic outgoing view declined node-predicate pair");
				}
			}
			return;
		}
		try (NativeLmdbQuerySource.NodePredicates.PredicateRowCursor cursor = outgoingPredicates.openRow(instance)) {
			// A null cursor means the view refused the node. This is an error, unlike an empty
			// row.
			if (cursor == null) {
				throw new IllegalStateException(
						"complete outgoing node-predicate view declined node " + Long.toUnsignedString(instance));
			}
			// An empty row returns without counting as a visited row.
			if (!cursor.advance()) {
				return;
			}
			NODE_PREDICATE_ROWS_VISITED.incrementAndGet();
			int pollTick = 0;
			do {
				LmdbNativeProbeDeadline.poll(++pollTick);
				final long predicate = cursor.predicate();
				if (acceptedPredicates != null && !acceptedPredicates.contains(predicate)) {
					// In a do-while, continue jumps to the condition, so the cursor still advances
					// past the skipped predicate.
					continue;
				}
				final long contribution = Math.multiplyExact(sourceTypeMultiplicity,
						outgoingPredicates.size(cursor.runHandle()));
				counters.add(predicate, contribution);
			} while (cursor.advance());
		}
	}

}
