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
	 * Process-wide counters: SUBJECT_ROOTS_VISITED counts subjects yielded by advanceSubject, and
	 * PREDICATE_ROOTS_VISITED counts every cursor run advanced, including empty ones.
	 */
	static final AtomicLong SUBJECT_ROOTS_VISITED = new AtomicLong();
	static final AtomicLong PREDICATE_ROOTS_VISITED = new AtomicLong();
	private final NativeLmdbQuerySource source;

	/**
	 * Reusable scratch for one batch of up to 65,536 edges. Every per-edge array is indexed by the
	 * same edge ordinal.
	 */
	private static final class LinkageMorsel implements AutoCloseable {
		private PlaneMorselTelemetry telemetry;
		private boolean reverse;
		private boolean acquired;
		private final int[] edgeSources = new int[65_536];
		private final long[] edgeDirectSourceTypes = new long[65_536];
		private final long[] edgeDirectMultiplicities = new long[65_536];
		private final long[] edgeTargets = new long[65_536];
		private final long[] edgeMultiplicities = new long[65_536];
		private final int[] sortedEdgeOrdinals = new int[65_536];
		private final long[] uniqueTargetIds = new long[65_536];
		private final int[] targetGroupStarts = new int[65_537];
		private final char[] denseTargetOrdinals = new char[131_072];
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

		private void accumulateDenseTargets(final PairCountMap counters,
				final AtomicReference<Throwable> workerFailure) {
			int pollTick = 0;
			for (int edge = 0; edge < fiberCount; edge++) {
				pollTick++;
				LmdbNativeProbeDeadline.poll(pollTick);
				// When peerStopped is true the method returns with counters only partly filled.
				if (peerStopped(workerFailure, pollTick)) {
					return;
				}
				// The target value minus the minimum indexes the dense ordinal table, so every
				// target value in the morsel must lie within 131,072 of minimumTargetValue.
				final int bit = (int) (ValueIds.getValue(edgeTargets[edge]) - minimumTargetValue);
				final int ordinal = denseTargetOrdinals[bit];
				final int source = edgeSources[edge];
				// An edge with source -1 carries its own source type and multiplicity in the
				// direct arrays instead of pointing at a source's type list.
				if (source == -1) {
					final int targetEnd = denseTargetTypeOffsets[ordinal] + denseTargetTypeLengths[ordinal];
					for (int targetType = denseTargetTypeOffsets[ordinal]; targetType < targetEnd; targetType++) {
						pollTick++;
						LmdbNativeProbeDeadline.poll(pollTick);
						if (peerStopped(workerFailure, pollTick)) {
							return;
						}
						// multiplyExact throws ArithmeticException on overflow instead of wrapping
						// into a wrong count.
						final long multiplicity = Math.multiplyExact(edgeDirectMultiplicities[edge],
								denseTargetTypeMultiplicities[targetType]);
						// reverse swaps the pair so that the target type comes first in the
						// counter key.
						if (reverse) {
							counters.add(denseTargetTypeValues[targetType], edgeDirectSourceTypes[edge],
									multiplicity);
						} else {
							counters.add(edgeDirectSourceTypes[edge], denseTargetTypeValues[targetType],
									multiplicity);
						}
					}
					continue;
				}
				// A negative offset code refers to the borrowed type window by its bitwise complement.
				final int sourceCode = sourceTypeOffsets[source];
				final long[] sourceValues = sourceCode < 0 ? borrowedSourceTypes.typeValues : sourceTypeValues;
				final long[] sourceMultiplicities = sourceCode < 0 ? borrowedSourceTypes.typeMultiplicities
						: sourceTypeMultiplicities;
				final int sourceOffset = sourceCode < 0 ? borrowedSourceTypes.typeOffsets[~sourceCode] : sourceCode;
				final int sourceEnd = sourceOffset + sourceTypeLengths[source];
				final int targetEnd = denseTargetTypeOffsets[ordinal] + denseTargetTypeLengths[ordinal];
				for (int sourceType = sourceOffset; sourceType < sourceEnd; sourceType++) {
					pollTick++;
					LmdbNativeProbeDeadline.poll(pollTick);
					if (peerStopped(workerFailure, pollTick)) {
						return;
					}
					// The source-by-edge product is computed once per source type and reused for
					// every target type. For example, weights 2, 3 and 4 add 24 to the pair.
					final long knownAndEdge = Math.multiplyExact(sourceMultiplicities[sourceType],
							edgeMultiplicities[edge]);
					for (int targetType = denseTargetTypeOffsets[ordinal]; targetType < targetEnd; targetType++) {
						pollTick++;
						LmdbNativeProbeDeadline.poll(pollTick);
						if (peerStopped(workerFailure, pollTick)) {
							return;
						}
						final long multiplicity = Math.multiplyExact(knownAndEdge,
								denseTargetTypeMultiplicities[targetType]);
						if (reverse) {
							counters.add(denseTargetTypeValues[targetType], sourceValues[sourceType],
									multiplicity);
						} else {
							counters.add(sourceValues[sourceType], denseTargetTypeValues[targetType],
									multiplicity);
						}
					}
				}
			}
		}

		private int groupTargets(final AtomicReference<Throwable> workerFailure) {
			int uniqueTargetCount = 0;
			long previous = 0L;
			int pollTick = 0;
			for (int sorted = 0; sorted < fiberCount; sorted++) {
				pollTick++;
				LmdbNativeProbeDeadline.poll(pollTick);
				if (peerStopped(workerFailure, pollTick)) {
					return uniqueTargetCount;
				}
				final long target = edgeTargets[sortedEdgeOrdinals[sorted]];
				// This needs sortedEdgeOrdinals ordered by target so that equal targets are
				// adjacent. The sorted == 0 test is required because previous starts at 0, which
				// could equal the first real target.
				if (sorted == 0 || target != previous) {
					uniqueTargetIds[uniqueTargetCount] = target;
					targetGroupStarts[uniqueTargetCount++] = sorted;
					previous = target;
				}
			}
			// Closing sentinel: group i spans targetGroupStarts[i] up to targetGroupStarts[i + 1],
			// which is why that array has one more slot than the edge arrays.
			targetGroupStarts[uniqueTargetCount] = fiberCount;
			return uniqueTargetCount;
		}

		/**
		 * Expands every edge of one target group against the types in targetScratch, which the
		 * caller must have filled for this target.
		 */
		private void accumulateTargetGroup(final int target,
				final PairCountMap counters,
				final AtomicReference<Throwable> workerFailure) {
			int pollTick = 0;
			for (int sorted = targetGroupStarts[target]; sorted < targetGroupStarts[target + 1]; sorted++) {
				pollTick++;
				LmdbNativeProbeDeadline.poll(pollTick);
				if (peerStopped(workerFailure, pollTick)) {
					return;
				}
				final int edge = sortedEdgeOrdinals[sorted];
				final int source = edgeSources[edge];
				final long edgeMultiplicity = edgeMultiplicities[edge];
				if (source == -1) {
					for (int targetType = 0; targetType < targetScratch.size; targetType++) {
						pollTick++;
						LmdbNativeProbeDeadline.poll(pollTick);
						if (peerStopped(workerFailure, pollTick)) {
							return;
						}
						final long multiplicity = Math.multiplyExact(edgeDirectMultiplicities[edge],
								targetScratch.multiplicities[targetType]);
						if (reverse) {
							counters.add(targetScratch.values[targetType], edgeDirectSourceTypes[edge],
									multiplicity);
						} else {
							counters.add(edgeDirectSourceTypes[edge], targetScratch.values[targetType],
									multiplicity);
						}
					}
					continue;
				}
				// Same complement encoding of sourceCode as in accumulateDenseTargets.
				final int sourceCode = sourceTypeOffsets[source];
				final long[] sourceValues = sourceCode < 0 ? borrowedSourceTypes.typeValues : sourceTypeValues;
				final long[] sourceMultiplicities = sourceCode < 0 ? borrowedSourceTypes.typeMultiplicities
						: sourceTypeMultiplicities;
				final int sourceOffset = sourceCode < 0 ? borrowedSourceTypes.typeOffsets[~sourceCode] : sourceCode;
				final int sourceEnd = sourceOffset + sourceTypeLengths[source];
				for (int sourceType = sourceOffset; sourceType < sourceEnd; sourceType++) {
					pollTick++;
					LmdbNativeProbeDeadline.poll(pollTick);
					if (peerStopped(workerFailure, pollTick)) {
						return;
					}
					final long knownAndEdge = Math.multiplyExact(sourceMultiplicities[sourceType],
							edgeMultiplicity);
					for (int targetType = 0; targetType < targetScratch.size; targetType++) {
						pollTick++;
						LmdbNativeProbeDeadline.poll(pollTick);
						if (peerStopped(workerFailure, pollTick)) {
							return;
						}
						final long multiplicity = Math.multiplyExact(knownAndEdge,
								targetScratch.multiplicities[targetType]);
						if (reverse) {
							counters.add(targetScratch.values[targetType], sourceValues[sourceType],
									multiplicity);
						} else {
							counters.add(sourceValues[sourceType], targetScratch.values[targetType],
									multiplicity);
						}
					}
				}
			}
		}

		/**
		 * Same expansion as accumulateTargetGroup, specialised for a target with exactly one type,
		 * so the inner target loop disappears.
		 */
		private void accumulateSingleTargetTypeGroup(final int target,
				final long targetType,
				final long targetMultiplicity,
				final PairCountMap counters,
				final AtomicReference<Throwable> workerFailure) {
			int pollTick = 0;
			for (int sorted = targetGroupStarts[target]; sorted < targetGroupStarts[target + 1]; sorted++) {
				pollTick++;
				LmdbNativeProbeDeadline.poll(pollTick);
				if (peerStopped(workerFailure, pollTick)) {
					return;
				}
				final int edge = sortedEdgeOrdinals[sorted];
				final int source = edgeSources[edge];
				if (source == -1) {
					final long multiplicity = Math.multiplyExact(edgeDirectMultiplicities[edge],
							targetMultiplicity);
					if (reverse) {
						counters.add(targetType, edgeDirectSourceTypes[edge], multiplicity);
					} else {
						counters.add(edgeDirectSourceTypes[edge], targetType, multiplicity);
					}
					continue;
				}
				final int sourceCode = sourceTypeOffsets[source];
				final long[] sourceValues = sourceCode < 0 ? borrowedSourceTypes.typeValues : sourceTypeValues;
				final long[] sourceMultiplicities = sourceCode < 0 ? borrowedSourceTypes.typeMultiplicities
						: sourceTypeMultiplicities;
				final int sourceOffset = sourceCode < 0 ? borrowedSourceTypes.typeOffsets[~sourceCode] : sourceCode;
				final int sourceEnd = sourceOffset + sourceTypeLengths[source];
				final long edgeMultiplicity = edgeMultiplicities[edge];
				for (int sourceType = sourceOffset; sourceType < sourceEnd; sourceType++) {
					pollTick++;
					LmdbNativeProbeDeadline.poll(pollTick);
					if (peerStopped(workerFailure, pollTick)) {
						return;
					}
					final long multiplicity = Math.multiplyExact(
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

		private static void radixSortEdgeOrdinals(final long[] keys,
				final int length,
				final int uniformIdType,
				final int[] output,
				final int[] scratch,
				final int[] counts) {
			radixSortEdgeOrdinals(keys, length, uniformIdType, output, scratch, counts, null);
		}

		/**
		 * Stable least-significant-digit radix sort that writes edge ordinals into output in
		 * unsigned ascending key order. Equal keys keep ascending ordinal order because every
		 * counting pass is stable.
		 */
		private static void radixSortEdgeOrdinals(final long[] keys,
				final int length,
				final int uniformIdType,
				final int[] output,
				final int[] scratch,
				final int[] counts,
				final AtomicReference<Throwable> workerFailure) {
			int pollTick = 0;
			// With a uniform id type the low tag bits are equal in every key and are skipped.
			final int tagShift = uniformIdType >= 0 ? 7 : 0;
			// Eleven-bit digits need counts to hold at least 2,048 entries, and byte digits need
			// 256.
			final int radixBits = uniformIdType >= 0 ? 11 : Byte.SIZE;
			final int bucketCount = 1 << radixBits;
			final int bucketMask = bucketCount - 1;
			final long first = keys[0] >>> tagShift;
			long differingBits = 0L;
			for (int i = 1; i < length; i++) {
				pollTick++;
				LmdbNativeProbeDeadline.poll(pollTick);
				if (peerStopped(workerFailure, pollTick)) {
					return;
				}
				differingBits |= first ^ (keys[i] >>> tagShift);
			}
			// Only radix digits that cover bits differing between keys can change the order.
			final int passes = differingBits == 0L ? 0
					: (Long.SIZE - Long.numberOfLeadingZeros(differingBits) + radixBits - 1) / radixBits;
			if (passes == 0) {
				for (int i = 0; i < length; i++) {
					pollTick++;
					LmdbNativeProbeDeadline.poll(pollTick);
					if (peerStopped(workerFailure, pollTick)) {
						return;
					}
					output[i] = i;
				}
				return;
			}
			// Picking the start array by pass parity makes the last pass land in output. Each pass
			// writes into the other array, so an odd pass count must start in scratch and an even
			// one in output.
			int[] source = (passes & 1) == 0 ? output : scratch;
			int[] target = source == output ? scratch : output;
			for (int i = 0; i < length; i++) {
				pollTick++;
				LmdbNativeProbeDeadline.poll(pollTick);
				if (peerStopped(workerFailure, pollTick)) {
					return;
				}
				source[i] = i;
			}
			for (int pass = 0; pass < passes; pass++) {
				pollTick++;
				LmdbNativeProbeDeadline.poll(pollTick);
				if (peerStopped(workerFailure, pollTick)) {
					return;
				}
				Arrays.fill(counts, 0, bucketCount, 0);
				final int shift = tagShift + pass * radixBits;
				for (int i = 0; i < length; i++) {
					pollTick++;
					LmdbNativeProbeDeadline.poll(pollTick);
					if (peerStopped(workerFailure, pollTick)) {
						return;
					}
					counts[(int) (keys[source[i]] >>> shift) & bucketMask]++;
				}
				// Turns bucket counts into exclusive start offsets, so the scatter below places
				// each ordinal after every smaller digit while earlier ordinals stay first.
				int offset = 0;
				for (int bucket = 0; bucket < bucketCount; bucket++) {
					pollTick++;
					LmdbNativeProbeDeadline.poll(pollTick);
					if (peerStopped(workerFailure, pollTick)) {
						return;
					}
					final int size = counts[bucket];
					counts[bucket] = offset;
					offset += size;
				}
				for (int i = 0; i < length; i++) {
					pollTick++;
					LmdbNativeProbeDeadline.poll(pollTick);
					if (peerStopped(workerFailure, pollTick)) {
						return;
					}
					final int ordinal = source[i];
					final int bucket = (int) (keys[ordinal] >>> shift) & bucketMask;
					target[counts[bucket]++] = ordinal;
				}
				final int[] temporary = source;
				source = target;
				target = temporary;
			}
		}

		/**
		 * Values and multiplicities grow together so they stay parallel at equal indexes.
		 */
		private void ensureSourceTypeCapacity(final int required) {
			if (required > sourceTypeValues.length) {
				final int capacity = expandedCapacity(sourceTypeValues.length, required);
				sourceTypeValues = Arrays.copyOf(sourceTypeValues, capacity);
				sourceTypeMultiplicities = Arrays.copyOf(sourceTypeMultiplicities, capacity);
			}
		}

		private void ensureDenseTargetTypeCapacity(final int required) {
			if (required > denseTargetTypeValues.length) {
				final int capacity = expandedCapacity(denseTargetTypeValues.length, required);
				denseTargetTypeValues = Arrays.copyOf(denseTargetTypeValues, capacity);
				denseTargetTypeMultiplicities = Arrays.copyOf(denseTargetTypeMultiplicities, capacity);
			}
		}

		/**
		 * current must be positive or the loop never ends. From 8,192, a request for 20,000
		 * doubles twice to 32,768, and multiplyExact throws once doubling passes
		 * Integer.MAX_VALUE.
		 */
		private static int expandedCapacity(final int current, final int required) {
			int capacity = current;
			while (capacity < required) {
				capacity = Math.multiplyExact(capacity, 2);
			}
			return capacity;
		}

		/**
		 * The -2 type marker and the inverted minimum and maximum mean no target has been seen
		 * yet, so any first value replaces both bounds.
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

		@Override
		public void close() {
			// Only an acquired morsel is reset, so a second close does nothing. The large arrays
			// are kept for reuse.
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
	 * This is a k-way merge over one key-run cursor per predicate. A min-heap ordered by unsigned
	 * subject, then predicate, yields each subject once together with every plane that has a
	 * non-empty run for it.
	 */
	private static final class SubjectPredicateSweep implements AutoCloseable {

		private static final class Plane implements AutoCloseable {
			final long predicate;
			final NativeLmdbQuerySource.NativeAdjacency adjacency;
			final NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor cursor;
			long subject;

			private Plane(final long predicate,
					final NativeLmdbQuerySource.NativeAdjacency adjacency,
					final NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor cursor) {
				this.predicate = predicate;
				this.adjacency = adjacency;
				this.cursor = cursor;
			}

			/**
			 * The cursor is closed before its adjacency, and both closes are attempted even if the
			 * first fails. The first failure is thrown with the second suppressed.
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

		private final Plane[] planes;
		private final int[] heap;
		private final int[] active;
		private int heapSize;
		private int activeSize;
		private long subject;
		private boolean closed;

		private SubjectPredicateSweep(final Plane[] planes) {
			this.planes = planes;
			this.heap = new int[planes.length];
			this.active = new int[planes.length];
			for (int i = 0; i < planes.length; i++) {
				if (advancePlane(i)) {
					push(i);
				}
			}
		}

		/**
		 * Returns null when an accepted predicate has no adjacency, one that is not
		 * neighbor-ordered, or no cursor, after closing every plane already opened. A null
		 * acceptedPredicates accepts every predicate in the catalog.
		 */
		static SubjectPredicateSweep open(final NativeLmdbQuerySource.NativeProbe probe,
				final long[] predicateCatalog,
				final LongHashSet acceptedPredicates) throws IOException {
			final Plane[] opened = new Plane[predicateCatalog.length];
			int count = 0;
			int pollTick = 0;
			try {
				for (final long predicate : predicateCatalog) {
					pollTick++;
					LmdbNativeProbeDeadline.poll(pollTick);
					if (acceptedPredicates != null && !acceptedPredicates.contains(predicate)) {
						continue;
					}
					final NativeLmdbQuerySource.NativeAdjacency adjacency = probe.adjacency(predicate, true);
					if (adjacency == null || !adjacency.runsNeighborOrdered()) {
						closeAdjacency(adjacency);
						closePlanes(opened, count, null);
						return null;
					}
					final NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor cursor = adjacency.openKeyRunCursor();
					if (cursor == null) {
						adjacency.close();
						closePlanes(opened, count, null);
						return null;
					}
					opened[count++] = new Plane(predicate, adjacency, cursor);
				}
				return new SubjectPredicateSweep(Arrays.copyOf(opened, count));
			} catch (final IOException | RuntimeException | Error failure) {
				closePlanes(opened, count, failure);
				throw failure;
			}
		}

		/**
		 * Planes returned by the previous call were popped off the heap, so they are advanced and
		 * pushed back first. Then every plane sharing the smallest subject is popped into active
		 * in ascending predicate order.
		 */
		boolean advanceSubject() {
			int pollTick = 0;
			for (int i = 0; i < activeSize; i++) {
				pollTick++;
				LmdbNativeProbeDeadline.poll(pollTick);
				final int plane = active[i];
				if (advancePlane(plane)) {
					push(plane);
				}
			}
			activeSize = 0;
			if (heapSize == 0) {
				return false;
			}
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

		Plane activePlane(final int index) {
			return planes[active[index]];
		}

		/**
		 * Empty runs are skipped but still counted. A false result means the cursor is exhausted
		 * and the plane never re-enters the heap.
		 */
		private boolean advancePlane(final int index) {
			final Plane plane = planes[index];
			int pollTick = 0;
			while (plane.cursor.advance()) {
				pollTick++;
				LmdbNativeProbeDeadline.poll(pollTick);
				PREDICATE_ROOTS_VISITED.incrementAndGet();
				if (plane.cursor.runSize() > 0L) {
					plane.subject = plane.cursor.key();
					return true;
				}
			}
			return false;
		}

		private void push(final int plane) {
			int position = heapSize++;
			while (position > 0) {
				final int parent = (position - 1) >>> 1;
				if (compare(heap[parent], plane) <= 0) {
					break;
				}
				heap[position] = heap[parent];
				position = parent;
			}
			heap[position] = plane;
		}

		private int pop() {
			final int result = heap[0];
			final int replacement = heap[--heapSize];
			if (heapSize > 0) {
				int position = 0;
				while (true) {
					final int left = (position << 1) + 1;
					if (left >= heapSize) {
						break;
					}
					final int right = left + 1;
					final int child = right < heapSize && compare(heap[right], heap[left]) < 0 ? right : left;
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
		 * The predicate tiebreak makes the heap order total, so planes with equal subjects come
		 * out in a fixed order.
		 */
		private int compare(final int left, final int right) {
			final int key = Long.compareUnsigned(planes[left].subject, planes[right].subject);
			return key != 0 ? key : Long.compareUnsigned(planes[left].predicate, planes[right].predicate);
		}

		@Override
		public void close() {
			if (closed) {
				return;
			}
			closed = true;
			closePlanes(planes, planes.length, null);
		}

		private static void closePlanes(final Plane[] planes, final int count, final Throwable primary) {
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
			// With a primary failure, close errors only ride along as suppressed and the caller
			// rethrows the primary.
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
