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
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.sail.lmdb.ValueIds;

@Experimental
final class LmdbNativeTypeMatrix implements QueryEvaluationStep {
	/**
	 * Static and atomic, so one total is shared by every instance and thread; the sweep adds one
	 * per subject it emits and one per key run a cursor steps over.
	 */
	static final AtomicLong SUBJECT_ROOTS_VISITED = new AtomicLong();
	static final AtomicLong PREDICATE_ROOTS_VISITED = new AtomicLong();
	private final NativeLmdbQuerySource source;

	/**
	 * Reusable batch of edges: an edge with source -1 carries one direct source type in
	 * edgeDirectSourceTypes, while any other source indexes a span of source types; reverse swaps
	 * the order of each counted pair.
	 */
	private static final class LinkageMorsel implements AutoCloseable {
		private PlaneMorselTelemetry telemetry;
		private boolean reverse;
		private boolean acquired;
		private final int[] edgeSources = new int[65536];
		private final long[] edgeDirectSourceTypes = new long[65536];
		private final long[] edgeDirectMultiplicities = new long[65536];
		private final long[] edgeTargets = new long[65536];
		private final long[] edgeMultiplicities = new long[65536];
		private final int[] sortedEdgeOrdinals = new int[65536];
		private final long[] uniqueTargetIds = new long[65536];
		/**
		 * One slot longer than the edge arrays, so groupTargets can store the end sentinel after a
		 * full batch of 65536 unique targets.
		 */
		private final int[] targetGroupStarts = new int[65537];
		/**
		 * Indexed by target value minus minimumTargetValue, so the dense path needs every target
		 * value to lie within 131072 of the minimum; char entries limit ordinals to 0..65535.
		 */
		private final char[] denseTargetOrdinals = new char[131072];
		private final int[] denseTargetTypeOffsets = new int[65536];
		private final int[] denseTargetTypeLengths = new int[65536];
		private final int[] sourceTypeOffsets = new int[65536];
		private final int[] sourceTypeLengths = new int[65536];
		private final TypeScratch targetScratch = new TypeScratch();
		private long[] sourceTypeValues = new long[8192];
		private long[] sourceTypeMultiplicities = new long[8192];
		private long[] denseTargetTypeValues = new long[8192];
		private long[] denseTargetTypeMultiplicities = new long[8192];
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
