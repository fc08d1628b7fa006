/*
 * Counts type/predicate pairs, or type/type pairs in linkage mode, by sweeping subjects in order
 * and reading each subject's type run from an adjacency view. Type runs are decoded in blocks into
 * TypeScratch, where consecutive equal neighbors collapse into one type with a multiplicity. Each
 * pair's count is the product of the multiplicities along the path, summed into a PairCountMap.
 * The map is then turned into one row per pair. SourceTypeCache and TypeDomainWindow are reusable
 * buffers that hold decoded type runs between reads. The static counters are shared by every
 * instance and thread.
 */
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
 * Native evaluation step that counts type/predicate or type/type pairs from LMDB adjacency views and emits one
 * grouped row per pair.
 */
@Experimental
final class LmdbNativeTypeMatrix implements QueryEvaluationStep {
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
	// Largest number of active predicate planes seen for a single subject.
	static final AtomicLong PEAK_PREDICATES_MERGED = new AtomicLong();

	private final NativeLmdbQuerySource source;
	private final long subjectTypePredicate;
	private final long objectTypePredicate;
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
	 * Supplies the position mask passed to lazyValue for each group name.
	 */
	private final NativeSlotLayout layout;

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

		SubjectPredicateSweep subjectSweep = SubjectPredicateSweep.open(probe, predicateCatalog, acceptedPredicates);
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

}
