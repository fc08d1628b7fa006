/*
 * Buffers up to 65,536 edges, each holding a source type, a multiplicity and a target id. It then
 * groups the edges by target and resolves every distinct target with one findBatch call. Callers
 * append, prepare, read by group, then clear. groupStart and groupEnd give a range of sorted
 * positions, and edgeOrdinal maps a position back to its edge's append order. Grouping uses a
 * dense counting pass when targets share one id type and have close values; otherwise it uses a
 * radix sort.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation.codegen;

import java.util.Arrays;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.ValueIds;
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource;

/** Reusable column-major bridge for one bounded type-matrix target batch. */
@Experimental
public final class TypeMatrixTargetBatch {
	private static final int CAPACITY = 65_536;
	private static final int RADIX_BITS = 11;
	private static final int RADIX_BUCKETS = 1 << RADIX_BITS;
	private static final int DENSE_SPAN_LIMIT = CAPACITY << 2;
	/**
	 * The dense path is used only when the value span is at most 16 times both the edge count and
	 * the distinct-target count.
	 */
	private static final int DENSE_SPAN_FACTOR = 16;
	private final long[] sourceTypes = new long[CAPACITY];
	private final long[] sourceMultiplicities = new long[CAPACITY];
	private final long[] targets = new long[CAPACITY];
	private final int[] sortedOrdinals = new int[CAPACITY];
	private final int[] scratchOrdinals = new int[CAPACITY];
	private final int[] radixCounts = new int[RADIX_BUCKETS];
	private final long[] uniqueTargets = new long[CAPACITY];
	private final long[] targetHandles = new long[CAPACITY];
	private final int[] groupStarts = new int[CAPACITY + 1];
	/**
	 * One slot per target value offset. It first holds a presence flag, then group + 1, with 0
	 * meaning absent; a char tops out at 65,535.
	 */
	private final char[] denseTargetOrdinals = new char[CAPACITY << 1];
	private int size;
	private int groups;
	/**
	 * -1 when the batch is empty or mixes id types.
	 */
	private int uniformIdType = -1;
	private long minimumTargetValue = Long.MAX_VALUE;
	private long maximumTargetValue = Long.MIN_VALUE;

	/**
	 * Returns false without storing anything once 65,536 edges are held.
	 */
	public boolean append(long sourceType, long sourceMultiplicity, long target) {
		if (size == CAPACITY) {
			return false;
		}
		int idType = ValueIds.getIdType(target);
		if (size == 0) {
			uniformIdType = idType;
		} else if (uniformIdType != idType) {
			uniformIdType = -1;
		}
		sourceTypes[size] = sourceType;
		sourceMultiplicities[size] = sourceMultiplicity;
		targets[size] = target;
		long targetValue = ValueIds.getValue(target);
		minimumTargetValue = Math.min(minimumTargetValue, targetValue);
		maximumTargetValue = Math.max(maximumTargetValue, targetValue);
		size++;
		return true;
	}

	/**
	 * Returns the group count; with no edges, findBatch is not called. The dense path uses
	 * targetHandles as write cursors, so findBatch must run last to overwrite them.
	 */
	public int prepare(NativeLmdbQuerySource.NativeAdjacency targetTypes) {
		if (size == 0) {
			groups = 0;
			return 0;
		}
		if (!prepareDense()) {
			radixSort();
			groups = 0;
			long previous = 0L;
			for (int sorted = 0; sorted < size; sorted++) {
				long target = targets[sortedOrdinals[sorted]];
				// After sorting, equal ids sit next to each other, so each change of id opens a
				// new group.
				if (sorted == 0 || target != previous) {
					uniqueTargets[groups] = target;
					groupStarts[groups++] = sorted;
					previous = target;
				}
			}
			// Sentinel so that groupEnd of the last group returns size.
			groupStarts[groups] = size;
		}
		targetTypes.findBatch(uniqueTargets, 0, groups, targetHandles, 0);
		return groups;
	}

	public long targetHandle(int group) {
		return targetHandles[group];
	}

	public int groupStart(int group) {
		return groupStarts[group];
	}

	public int groupEnd(int group) {
		return groupStarts[group + 1];
	}

	public int edgeOrdinal(int sortedOrdinal) {
		return sortedOrdinals[sortedOrdinal];
	}

	public long sourceType(int edgeOrdinal) {
		return sourceTypes[edgeOrdinal];
	}

	public long sourceMultiplicity(int edgeOrdinal) {
		return sourceMultiplicities[edgeOrdinal];
	}

	public void clear() {
		size = 0;
		groups = 0;
		uniformIdType = -1;
		minimumTargetValue = Long.MAX_VALUE;
		maximumTargetValue = Long.MIN_VALUE;
	}

	/**
	 * Example: 100 edges with values 1000 to 2599 give a span of 1,600, which passes 16 × 100. If
	 * only 50 values are distinct, 1,600 > 800 rejects the batch after marking.
	 */
	private boolean prepareDense() {
		if (uniformIdType < 0 || minimumTargetValue < 0L
				|| maximumTargetValue < minimumTargetValue) {
			return false;
		}
		long spanLong = maximumTargetValue - minimumTargetValue + 1L;
		if (spanLong <= 0L || spanLong > denseTargetOrdinals.length
				|| spanLong > (long) size * DENSE_SPAN_FACTOR) {
			return false;
		}
		int span = (int) spanLong;
		Arrays.fill(denseTargetOrdinals, 0, span, (char) 0);
		for (int edge = 0; edge < size; edge++) {
			int bit = (int) (ValueIds.getValue(targets[edge]) - minimumTargetValue);
			denseTargetOrdinals[bit] = 1;
		}
		groups = 0;
		for (int bit = 0; bit < span; bit++) {
			if (denseTargetOrdinals[bit] != 0) {
				// Stops before group + 1 would exceed a char's 65,535 and leaves grouping to the
				// radix path.
				if (groups == CAPACITY - 1) {
					return false;
				}
				denseTargetOrdinals[bit] = (char) (groups + 1);
				uniqueTargets[groups++] = ValueIds.createId(uniformIdType,
						minimumTargetValue + bit);
			}
		}
		if (spanLong > (long) groups * DENSE_SPAN_FACTOR) {
			return false;
		}
		// Counting sort: counts are stored one slot ahead, and the prefix sum turns groupStarts[g]
		// into that group's first position. Filling in edge order keeps append order inside each
		// group.
		Arrays.fill(groupStarts, 0, groups + 1, 0);
		for (int edge = 0; edge < size; edge++) {
			int bit = (int) (ValueIds.getValue(targets[edge]) - minimumTargetValue);
			int group = denseTargetOrdinals[bit] - 1;
			groupStarts[group + 1]++;
		}
		for (int group = 0; group < groups; group++) {
			groupStarts[group + 1] += groupStarts[group];
			targetHandles[group] = groupStarts[group];
		}
		for (int edge = 0; edge < size; edge++) {
			int bit = (int) (ValueIds.getValue(targets[edge]) - minimumTargetValue);
			int group = denseTargetOrdinals[bit] - 1;
			sortedOrdinals[(int) targetHandles[group]++] = edge;
		}
		return true;
	}

	private void radixSort() {
		// With one id type, the low 7 bits are skipped and 11-bit digits are used; otherwise 8-bit
		// digits span the whole id.
		int tagShift = uniformIdType >= 0 ? 7 : 0;
		int radixBits = uniformIdType >= 0 ? RADIX_BITS : 8;
		int bucketCount = 1 << radixBits;
		int bucketMask = bucketCount - 1;
		long first = targets[0] >>> tagShift;
		long differingBits = 0L;
		for (int i = 1; i < size; i++) {
			differingBits |= first ^ targets[i] >>> tagShift;
		}
		// The passes reach the highest bit that differs from the first id. A highest differing bit
		// of 20 gives (21 + 10) / 11 = 2 passes, and identical ids need none.
		int passes = differingBits == 0L
				? 0
				: (64 - Long.numberOfLeadingZeros(differingBits)
						+ radixBits - 1) / radixBits;
		if (passes == 0) {
			for (int i = 0; i < size; i++) {
				sortedOrdinals[i] = i;
			}
			return;
		}
		// Chooses the starting buffer so the last pass writes into sortedOrdinals; with 2 passes
		// the order goes sorted, scratch, sorted.
		int[] source = (passes & 1) == 0 ? sortedOrdinals : scratchOrdinals;
		int[] target = source == sortedOrdinals ? scratchOrdinals : sortedOrdinals;
		for (int i = 0; i < size; i++) {
			source[i] = i;
		}
		// Each pass is a stable counting sort on one digit, so the order from earlier digits is
		// kept.
		for (int pass = 0; pass < passes; pass++) {
			Arrays.fill(radixCounts, 0, bucketCount, 0);
			int shift = tagShift + pass * radixBits;
			for (int i = 0; i < size; i++) {
				radixCounts[(int) (targets[source[i]] >>> shift) & bucketMask]++;
			}
			int offset = 0;
			for (int bucket = 0; bucket < bucketCount; bucket++) {
				int count = radixCounts[bucket];
				radixCounts[bucket] = offset;
				offset += count;
			}
			for (int i = 0; i < size; i++) {
				int ordinal = source[i];
				int bucket = (int) (targets[ordinal] >>> shift) & bucketMask;
				target[radixCounts[bucket]++] = ordinal;
			}
			source = target;
			target = target == sortedOrdinals ? scratchOrdinals : sortedOrdinals;
		}
	}
}
