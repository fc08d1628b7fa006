package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryBindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.sail.lmdb.ValueIds;

/**
 * In linkage mode this counts (source type, target type) pairs across linked subjects, and
 * otherwise (source type, predicate) pairs. The static counters are shared by all instances.
 */
@Experimental
final class LmdbNativeTypeMatrix implements QueryEvaluationStep {
	/**
	 * Neighbor ids decoded into type scratch buffers.
	 */
	static final AtomicLong BULK_NEIGHBORS_DECODED = new AtomicLong();
	/**
	 * Type-run lookups for linkage targets.
	 */
	static final AtomicLong TARGET_TYPE_LOOKUPS = new AtomicLong();
	/**
	 * Largest active predicate set ever observed beside one subject's source type values.
	 */
	static final AtomicLong PEAK_PREDICATES_MERGED = new AtomicLong();

	private final NativeLmdbQuerySource source;
	private final long subjectTypePredicate;
	private final long objectTypePredicate;
	private final int subjectTypeKeyPosition;
	private final String[] groupNames;
	private final String[] aggregateNames;
	private final NativeSlotLayout layout;

	/**
	 * Counts type pairs by sweeping subjects in order; returns null when the required type adjacency views are
	 * unavailable or not neighbor ordered.
	 */
	private List<BindingSet> trySubjectMajorAdjacencyScan(NativeLmdbQuerySource.NativeProbe probe,
			LongHashSet acceptedPredicates, long[] predicateCatalog) throws IOException {
		NativeLmdbQuerySource.NativeAdjacency sourceTypes = probe.adjacency(subjectTypePredicate, true);
		NativeLmdbQuerySource.NativeAdjacency targetTypes = linkageMode() ? probe.adjacency(objectTypePredicate, true)
				: null;
		// The decoders merge only adjacent equal values, so each run in both views must be in
		// neighbor order. Otherwise null tells the caller to use another strategy, after both
		// views go to closeAdjacency.
		if (sourceTypes == null || linkageMode() && targetTypes == null
				|| !sourceTypes.runsNeighborOrdered() || targetTypes != null && !targetTypes.runsNeighborOrdered()) {
			closeAdjacency(sourceTypes);
			closeAdjacency(targetTypes);
			return null;
		}
		SubjectPredicateSweep subjectSweep = SubjectPredicateSweep.open(probe, predicateCatalog, acceptedPredicates);
		if (subjectSweep == null) {
			closeAdjacency(sourceTypes);
			closeAdjacency(targetTypes);
			return null;
		}
		// try-with-resources closes these in reverse order, so cursors close before their views,
		// and it skips the null target resources outside linkage mode.
		try (NativeLmdbQuerySource.NativeAdjacency sourceAdjacency = sourceTypes;
				NativeLmdbQuerySource.NativeAdjacency targetAdjacency = targetTypes;
				SubjectPredicateSweep sweep = subjectSweep;
				NativeLmdbQuerySource.NativeAdjacency.BoundRunCursor sourceTypeRuns = sourceTypes
						.openBoundRunCursor();
				NativeLmdbQuerySource.NativeAdjacency.BoundRunCursor targetTypeRuns = targetTypes == null ? null
						: targetTypes.openBoundRunCursor()) {
			PairCountMap counters = new PairCountMap();
			TypeScratch sourceTypeScratch = new TypeScratch();
			TypeScratch targetTypeScratch = linkageMode() ? new TypeScratch() : null;
			CursorTargetMerge targetMerge = linkageMode() ? new CursorTargetMerge() : null;
			int pollTick = 0;
			while (subjectSweep.advanceSubject()) {
				LmdbNativeProbeDeadline.poll(++pollTick);
				// bind returns -1 when a key has no type run, and that subject is skipped. Any
				// other non-positive size from this view is treated as corrupt.
				long sourceTypeRunSize = sourceTypeRuns.bind(subjectSweep.subject());
				if (sourceTypeRunSize == -1L) {
					continue;
				}
				if (sourceTypeRunSize <= 0) {
					throw new IllegalStateException("complete outgoing type view declined subject "
							+ Long.toUnsignedString(subjectSweep.subject()));
				}
				sourceTypeScratch.read(sourceTypeRuns, sourceTypeRunSize);
				// The counter is static, so this keeps the largest active predicate set seen by
				// any instance.
				PEAK_PREDICATES_MERGED.accumulateAndGet(subjectSweep.activeSize(), Math::max);
				if (!linkageMode()) {
					accumulateSubjectUsage(subjectSweep, sourceTypeScratch, counters);
					continue;
				}
				targetMerge.reset(subjectSweep);
				while (targetMerge.advanceTarget()) {
					LmdbNativeProbeDeadline.poll(++pollTick);
					long targetTypeRunSize = targetTypeRuns.bind(targetMerge.target());
					// Counted before the -1 check, so lookups for targets without types are
					// included.
					TARGET_TYPE_LOOKUPS.incrementAndGet();
					if (targetTypeRunSize == -1L) {
						continue;
					}
					if (targetTypeRunSize <= 0) {
						throw new IllegalStateException("complete outgoing type view declined target "
								+ Long.toUnsignedString(targetMerge.target()));
					}
					targetTypeScratch.read(targetTypeRuns, targetTypeRunSize);
					accumulateSubjectLinkage(sourceTypeScratch, targetTypeScratch,
							targetMerge.multiplicity(), counters);
				}
			}
			return emitPairCounters(counters);
		}
	}

	private static void accumulateSubjectUsage(SubjectPredicateSweep subjectSweep, TypeScratch sourceTypes,
			PairCountMap counters) {
		int pollTick = 0;
		for (int predicateIndex = 0; predicateIndex < subjectSweep.activeSize(); predicateIndex++) {
			LmdbNativeProbeDeadline.poll(++pollTick);
			SubjectPredicateSweep.Plane plane = subjectSweep.activePlane(predicateIndex);
			long edgeMultiplicity = plane.cursor.runSize();
			for (int typeIndex = 0; typeIndex < sourceTypes.size; typeIndex++) {
				LmdbNativeProbeDeadline.poll(++pollTick);
				// Each type adds its multiplicity times the predicate's run size. For example, a
				// type seen twice with a run of 3 edges adds 6. multiplyExact throws
				// ArithmeticException instead of letting a count wrap.
				counters.add(sourceTypes.values[typeIndex], plane.predicate,
						Math.multiplyExact(sourceTypes.multiplicities[typeIndex], edgeMultiplicity));
			}
		}
	}

	private static void accumulateSubjectLinkage(TypeScratch sourceTypes, TypeScratch targetTypes,
			long edgeMultiplicity, PairCountMap counters) {
		int pollTick = 0;
		for (int sourceIndex = 0; sourceIndex < sourceTypes.size; sourceIndex++) {
			LmdbNativeProbeDeadline.poll(++pollTick);
			// The source-by-edge product is computed once, outside the target loop. For example,
			// source multiplicity 2, edge multiplicity 3 and target multiplicity 4 add 24 to the
			// pair.
			long sourceAndEdge = Math.multiplyExact(sourceTypes.multiplicities[sourceIndex],
					edgeMultiplicity);
			for (int targetIndex = 0; targetIndex < targetTypes.size; targetIndex++) {
				LmdbNativeProbeDeadline.poll(++pollTick);
				counters.add(sourceTypes.values[sourceIndex], targetTypes.values[targetIndex],
						Math.multiplyExact(sourceAndEdge, targetTypes.multiplicities[targetIndex]));
			}
		}
	}

	private List<BindingSet> emitPairCounters(PairCountMap counters) {
		ArrayList<BindingSet> results = new ArrayList<>(counters.size);
		long[] keys = new long[2];
		int pollTick = 0;
		// Rows come out in hash-slot order, not in any sorted order.
		for (int i = 0; i < counters.firstKeys.length; i++) {
			LmdbNativeProbeDeadline.poll(++pollTick);
			if (counters.used[i]) {
				// firstKeys always hold the subject type, so subjectTypeKeyPosition (0 or 1)
				// decides which group name receives it. Group names are bound by position into
				// this two-slot array.
				keys[subjectTypeKeyPosition] = counters.firstKeys[i];
				keys[1 - subjectTypeKeyPosition] = counters.secondKeys[i];
				QueryBindingSet row = new QueryBindingSet(groupNames.length + aggregateNames.length);
				for (int group = 0; group < groupNames.length; group++) {
					row.addBinding(groupNames[group], source
							.lazyValue(keys[group], layout.positionMask(groupNames[group])));
				}
				// Every aggregate name receives the same pair count.
				for (String aggregateName : aggregateNames) {
					row.addBinding(aggregateName, SimpleValueFactory.getInstance()
							.createLiteral(BigInteger.valueOf(counters.counts[i])));
				}
				results.add(row);
			}
		}
		return results;
	}

	/**
	 * Collapses a run of type neighbors into distinct values with their multiplicities.
	 */
	private static final class TypeScratch {
		private static final int BLOCK_SIZE = 256;
		private final long[] block = new long[BLOCK_SIZE];
		private long[] values = new long[8];
		private long[] multiplicities = new long[8];
		private int size;

		/**
		 * Collapses equal neighbors, which must be adjacent. For example, [5, 5, 9] becomes values
		 * [5, 9] with multiplicities [2, 1]. An empty run leaves size 0.
		 */
		void read(NativeLmdbQuerySource.NativeAdjacency.BoundRunCursor cursor, long runSize) {
			size = 0;
			long previous = 0;
			long multiplicity = 0;
			boolean hasPrevious = false;
			int pollTick = 0;
			for (long offset = 0; offset < runSize;) {
				LmdbNativeProbeDeadline.poll(++pollTick);
				// The request is at most BLOCK_SIZE, so the int cast cannot truncate.
				int requested = (int) Math.min(block.length, runSize - offset);
				int copied = cursor.copyNeighbors(offset, requested, block, 0);
				// A non-positive copy count would never advance offset and the loop would spin, so
				// a short run is an error.
				if (copied <= 0) {
					throw new IllegalStateException("adjacency type run ended before its declared size");
				}
				BULK_NEIGHBORS_DECODED.addAndGet(copied);
				for (int i = 0; i < copied; i++) {
					LmdbNativeProbeDeadline.poll(++pollTick);
					long value = block[i];
					if (!hasPrevious) {
						previous = value;
						multiplicity = 1;
						hasPrevious = true;
					} else if (value == previous) {
						multiplicity++;
					} else {
						append(previous, multiplicity);
						previous = value;
						multiplicity = 1;
					}
				}
				offset += copied;
			}
			if (hasPrevious) {
				append(previous, multiplicity);
			}
		}

		void read(NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor cursor,
				PlaneMorselTelemetry telemetry) {
			size = 0;
			long runSize = cursor.runSize();
			long previous = 0;
			long multiplicity = 0;
			boolean hasPrevious = false;
			int pollTick = 0;
			for (long offset = 0; offset < runSize;) {
				LmdbNativeProbeDeadline.poll(++pollTick);
				int requested = (int) Math.min(block.length, runSize - offset);
				int copied = cursor.copyNeighbors(offset, requested, block, 0);
				if (copied <= 0) {
					throw new IllegalStateException("adjacency type run ended before its declared size");
				}
				telemetry.bulkNeighborsDecoded += copied;
				for (int i = 0; i < copied; i++) {
					LmdbNativeProbeDeadline.poll(++pollTick);
					long value = block[i];
					if (!hasPrevious) {
						previous = value;
						multiplicity = 1;
						hasPrevious = true;
					} else if (value == previous) {
						multiplicity++;
					} else {
						append(previous, multiplicity);
						previous = value;
						multiplicity = 1;
					}
				}
				offset += copied;
			}
			if (hasPrevious) {
				append(previous, multiplicity);
			}
		}

		void read(NativeLmdbQuerySource.RunView view, long runHandle, long runSize) {
			read(view, runHandle, runSize, null);
		}

		void read(NativeLmdbQuerySource.RunView view, long runHandle, long runSize,
				PlaneMorselTelemetry telemetry) {
			size = 0;
			// A single-neighbor run is read directly, without the block copy.
			if (runSize == 1) {
				values[0] = view.neighborAt(runHandle, 0);
				multiplicities[0] = 1;
				size = 1;
				if (telemetry == null) {
					BULK_NEIGHBORS_DECODED.incrementAndGet();
				} else {
					telemetry.bulkNeighborsDecoded++;
				}
				return;
			}
			long previous = 0;
			long multiplicity = 0;
			boolean hasPrevious = false;
			int pollTick = 0;
			for (long offset = 0; offset < runSize;) {
				LmdbNativeProbeDeadline.poll(++pollTick);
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
					LmdbNativeProbeDeadline.poll(++pollTick);
					long value = block[i];
					if (!hasPrevious) {
						previous = value;
						multiplicity = 1;
						hasPrevious = true;
					} else if (value == previous) {
						multiplicity++;
					} else {
						append(previous, multiplicity);
						previous = value;
						multiplicity = 1;
					}
				}
				offset += copied;
			}
			if (hasPrevious) {
				append(previous, multiplicity);
			}
		}

		/**
		 * values and multiplicities grow together so their indices stay paired. Starting from
		 * length 8, doubling never yields zero.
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
	 * Direct-mapped cache of source types for keys that have one or two distinct types.
	 */
	private static final class SourceTypeCache {
		private static final int CAPACITY = 16_384;
		private static final int MASK = CAPACITY - 1;
		private final long[] keys = new long[CAPACITY];
		private final long[] firstValues = new long[CAPACITY];
		private final long[] firstMultiplicities = new long[CAPACITY];
		private final long[] secondValues = new long[CAPACITY];
		private final long[] secondMultiplicities = new long[CAPACITY];
		private final byte[] sizes = new byte[CAPACITY];

		boolean read(long key, TypeScratch target, PlaneMorselTelemetry telemetry) {
			int slot = LongCountMap.mix(key) & MASK;
			// A slot counts only if put has written it, which sizes records; comparing keys alone
			// cannot tell an untouched slot from a stored one.
			if (keys[slot] != key || sizes[slot] == 0) {
				telemetry.sourceTypeCacheMisses++;
				return false;
			}
			telemetry.sourceTypeCacheHits++;
			// Indices 0 and 1 are written directly, relying on TypeScratch arrays starting at
			// length 8 and never shrinking. A stale second entry is ignored because size limits
			// what is read.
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
			// Only runs with one or two distinct types are cached, so larger ones always miss. A
			// slot collision overwrites the earlier key.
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
	 * A bounded CSR copy of the subjects of an rdf:type root cursor and their type values.
	 */
	private static final class TypeDomainWindow {
		private static final int INTERPOLATION_SPAN_FACTOR = 16;
		private static final int MIXED_SUBJECT_ID_TYPES = -1;
		private final long[] subjectIds = new long[8_192];
		private final int[] typeOffsets = new int[8_192];
		private final int[] typeLengths = new int[8_192];
		private long[] typeValues = new long[8_192];
		private long[] typeMultiplicities = new long[8_192];
		private int[] typeResultOrdinals = new int[8_192];
		private int size;
		private int typeValueCount;
		private int uniformSubjectIdType;
		private long minimumSubjectValue;
		private long maximumSubjectValue;

		void read(NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor typeRoots,
				TypeScratch scratch, PlaneMorselTelemetry telemetry) {
			size = 0;
			typeValueCount = 0;
			uniformSubjectIdType = MIXED_SUBJECT_ID_TYPES;
			int pollTick = 0;
			while (typeRoots.advance()) {
				LmdbNativeProbeDeadline.poll(++pollTick);
				// The window holds at most 8192 subjects, and a larger morsel throws instead of
				// growing.
				if (size == subjectIds.length) {
					throw new IllegalStateException("rdf:type root cursor exceeded its morsel window");
				}
				long subject = typeRoots.key();
				subjectIds[size] = subject;
				int idType = ValueIds.getIdType(subject);
				if (size == 0) {
					uniformSubjectIdType = idType;
					// Interpolation needs every subject to share one id type. A differing type
					// switches to MIXED_SUBJECT_ID_TYPES for the rest of the read.
					minimumSubjectValue = ValueIds.getValue(subject);
				} else if (uniformSubjectIdType != idType) {
					uniformSubjectIdType = MIXED_SUBJECT_ID_TYPES;
				}
				// The last key read becomes the maximum, which is right only when the cursor
				// yields subjects in ascending order. interpolatedLowerBound declines when maximum
				// < minimum.
				maximumSubjectValue = ValueIds.getValue(subject);
				typeOffsets[size] = typeValueCount;
				if (typeRoots.runSize() == 1) {
					ensureTypeCapacity(typeValueCount + 1);
					typeLengths[size] = 1;
					typeValues[typeValueCount] = typeRoots.neighborAt(0);
					typeMultiplicities[typeValueCount++] = 1;
					telemetry.bulkNeighborsDecoded++;
				} else {
					scratch.read(typeRoots, telemetry);
					// addExact throws instead of letting the CSR offset wrap.
					ensureTypeCapacity(Math.addExact(typeValueCount, scratch.size));
					typeLengths[size] = scratch.size;
					System.arraycopy(scratch.values, 0, typeValues, typeValueCount, scratch.size);
					System.arraycopy(scratch.multiplicities, 0, typeMultiplicities, typeValueCount,
							scratch.size);
					typeValueCount += scratch.size;
				}
				size++;
			}
		}

		/**
		 * Returns the first index at or after fromIndex whose id is not below subject in unsigned
		 * order. subjectIds must be ascending from fromIndex on.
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
			int step = 2;
			while (fromIndex + step < size
					&& Long.compareUnsigned(subjectIds[fromIndex + step], subject) < 0) {
				step <<= 1;
			}
			// Doubling stops once subjectIds[fromIndex + step] reaches subject or passes size. The
			// earlier probe at fromIndex + step/2 was below subject, so the bound lies in
			// (fromIndex + step/2, fromIndex + step]. For example, from 10 with step 8 the search
			// covers indices 15 to 18.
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
		 * Returns -1 when interpolation does not apply, and otherwise the same bound
		 * lowerBoundSubject would find.
		 */
		private int interpolatedLowerBound(long subject, int fromIndex) {
			if (uniformSubjectIdType < 0 || ValueIds.getIdType(subject) != uniformSubjectIdType
					|| minimumSubjectValue < 0 || maximumSubjectValue < minimumSubjectValue) {
				return -1;
			}
			long span = maximumSubjectValue - minimumSubjectValue;
			// Interpolation is used only when ids are dense, with span at most 16 per stored
			// subject. Otherwise -1 sends the caller to the galloping search.
			if (span <= 0 || span > (long) size * INTERPOLATION_SPAN_FACTOR) {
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
			// span is at most size × 16 and size at most 8192, so delta × (size − 1) stays well
			// inside long. Because delta ≤ span, the estimate is at most size − 1. For example,
			// minimum 100, maximum 1100, 101 subjects and target 600 give 500 × 100 / 1000 = 50.
			int estimate = (int) (delta * (size - 1L) / span);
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
				// subjectIds[low] < subject, so the lower bound lies above low.
				low = low + 1;
			} else {
				low = fromIndex;
				high = estimate;
				// subjectIds[estimate] > subject; it is the bound when nothing before it reaches subject.
				if (estimate == fromIndex || Long.compareUnsigned(subjectIds[estimate - 1], subject) < 0) {
					return estimate;
				}
			}
			// Every element below low is < subject and the element at high, if any, is >= subject.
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
		 * All three parallel arrays grow together so one type offset indexes each of them.
		 * multiplyExact throws if doubling would overflow int.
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

}
