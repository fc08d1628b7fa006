/*
 * Computes the exact intersection of two node domains, where each side describes each of 64 type
 * slots by a bitmap of ordinals, a sorted list of ids, or neither, plus one sorted list of double
 * ids. The constructor pairs the two sides slot by slot, picks a mode from which forms are
 * present, and cuts each pairing into at most 16 partitions while summing a work estimate. Callers
 * read partitionCount and then count or iterate each partition on its own. The class never writes
 * to the shared arrays after construction, so partitions and cursors read them together without
 * copying.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource;

/**
 * An exact intersection of two LMDB node domains, split into partitions that can be counted or iterated separately.
 */
final class LmdbNodeDomainIntersection implements NativeLmdbQuerySource.NodeDomainIntersection {
	/**
	 * Slot count for real types. It is also reused as the type field of double partitions, which
	 * lies outside 0..63.
	 */
	private static final int TYPE_SLOTS = 64;
	private static final int MAX_PARTITIONS_PER_TYPE = 16;
	/**
	 * Mode names give the left side's form first, then the right side's.
	 */
	private static final int DENSE_DENSE = 0;
	private static final int SPARSE_DENSE = 1;
	private static final int DENSE_SPARSE = 2;
	private static final int SPARSE_SPARSE = 3;
	private static final int DOUBLE_SPARSE = 4;

	/**
	 * All per-side arrays are indexed by type. First is the ordinal of bit 0 in the bitmap and
	 * spans is its bit count; sparse and double lists hold full ids in unsigned sorted order, as
	 * the unsigned binary search requires.
	 */
	private final long[] leftFirst;
	private final int[] leftSpans;
	private final long[][] leftDense;
	private final long[][] leftSparse;
	private final long[] leftDoubles;

	private final long[] rightFirst;
	private final int[] rightSpans;
	private final long[][] rightDense;
	private final long[][] rightSparse;
	private final long[] rightDoubles;

	private final Partition[] partitions;
	private final long estimatedWork;

	private LmdbNodeDomainIntersection(long[] leftFirst, int[] leftSpans, long[][] leftDense, long[][] leftSparse,
			long[] leftDoubles, long[] rightFirst, int[] rightSpans, long[][] rightDense, long[][] rightSparse,
			long[] rightDoubles) {
		this.leftFirst = leftFirst;
		this.leftSpans = leftSpans;
		this.leftDense = leftDense;
		this.leftSparse = leftSparse;
		this.leftDoubles = leftDoubles;
		this.rightFirst = rightFirst;
		this.rightSpans = rightSpans;
		this.rightDense = rightDense;
		this.rightSparse = rightSparse;
		this.rightDoubles = rightDoubles;

		List<Partition> built = new ArrayList<>();
		// Doubles are partitioned first, so their partitions take the lowest indices.
		long work = addSparsePartitions(built, DOUBLE_SPARSE, TYPE_SLOTS, leftDoubles.length);
		for (int type = 0; type < TYPE_SLOTS; ++type) {
			long[] ld = leftDense[type];
			long[] rd = rightDense[type];
			long[] ls = leftSparse[type];
			long[] rs = rightSparse[type];
			// A bitmap takes priority over a list on the same side, matching the contains helper.
			// A slot where either side has neither form gets no partition, which makes its
			// intersection empty.
			if (ld != null && rd != null) {
				long start = Math.max(leftFirst[type], rightFirst[type]);
				// Only the overlap of the two bitmap ranges can match. For example, left [100,300)
				// and right [250,350) give [250,300), which is 50 ordinals and 1 word. addExact
				// throws instead of wrapping.
				long end = Math.min(Math.addExact(leftFirst[type], leftSpans[type]),
						Math.addExact(rightFirst[type], rightSpans[type]));
				if (start < end) {
					long words = (end - start + 63L) / 64L;
					work = Math.addExact(work, addDensePartitions(built, type, start, end, words));
				}
			} else if (ls != null && rd != null) {
				// The list side is walked and each id is probed in the other side's bitmap, so the
				// work is the list length.
				work = Math.addExact(work, addSparsePartitions(built, SPARSE_DENSE, type, ls.length));
			} else if (ld != null && rs != null) {
				work = Math.addExact(work, addSparsePartitions(built, DENSE_SPARSE, type, rs.length));
			} else if (ls != null && rs != null) {
				// The left list is walked and each id is binary-searched in the right list.
				work = Math.addExact(work, addSparsePartitions(built, SPARSE_SPARSE, type, ls.length));
			}
		}
		this.partitions = built.toArray(new Partition[0]);
		this.estimatedWork = work;
	}

	static LmdbNodeDomainIntersection create(LmdbNodeDomainSynopsis left, LmdbNodeDomainSynopsis right) {
		return new LmdbNodeDomainIntersection(left.intersectionFirstOrdinals(), left.intersectionSpans(),
				left.intersectionDensePresence(), left.intersectionSparseIds(), left.intersectionDoubleIds(),
				right.intersectionFirstOrdinals(), right.intersectionSpans(), right.intersectionDensePresence(),
				right.intersectionSparseIds(), right.intersectionDoubleIds());
	}

	static LmdbNodeDomainIntersection create(LmdbNodeDomainSynopsis left, LmdbNodeDomainPresence right) {
		return new LmdbNodeDomainIntersection(left.intersectionFirstOrdinals(), left.intersectionSpans(),
				left.intersectionDensePresence(), left.intersectionSparseIds(), left.intersectionDoubleIds(),
				right.intersectionFirstOrdinals(), right.intersectionSpans(), right.intersectionDensePresence(),
				right.intersectionSparseIds(), right.intersectionDoubleIds());
	}

	private static long addDensePartitions(List<Partition> target, int type, long start, long end, long words) {
		int count = Math.toIntExact(Math.min(MAX_PARTITIONS_PER_TYPE, words));
		// Because + binds tighter than &, this takes the ceiling of the range divided by count and
		// rounds it up to a multiple of 64, with a floor of 64. For example, 5000 ordinals over 79
		// words gives count 16, a ceiling of 313 and partitions of 320, so 16 partitions result.
		long ordinalsPerPartition = Math.max(64L, (end - start + count - 1L) / count + 63L & ~63L);
		for (long from = start; from < end; from = Math.min(end, from + ordinalsPerPartition)) {
			target.add(new Partition(DENSE_DENSE, type, from, Math.min(end, from + ordinalsPerPartition)));
		}
		// For dense pairs the work is the word count, not the number of matches.
		return words;
	}

	private static long addSparsePartitions(List<Partition> target, int mode, int type, int length) {
		if (length == 0) {
			return 0;
		}
		int count = Math.min(MAX_PARTITIONS_PER_TYPE, length);
		// The stride is the ceiling of length over count, so fewer than count partitions can
		// result. For example, length 20 gives stride 2 and 10 partitions.
		int stride = (length + count - 1) / count;
		for (int from = 0; from < length; from += stride) {
			target.add(new Partition(mode, type, from, Math.min(length, from + stride)));
		}
		return length;
	}

	@Override
	public long estimatedWork() {
		return estimatedWork;
	}

	@Override
	public boolean contains(long nodeId) {
		// Double ids are checked only against the double lists. Other ids are routed by type, and
		// a type outside 0..63 is never contained.
		if (ValueIds.isDouble(nodeId)) {
			return unsignedBinarySearch(leftDoubles, nodeId) >= 0 && unsignedBinarySearch(rightDoubles, nodeId) >= 0;
		}
		int type = ValueIds.getIdType(nodeId);
		return type >= 0 && type < TYPE_SLOTS
				&& contains(nodeId, type, leftFirst, leftSpans, leftDense, leftSparse)
				&& contains(nodeId, type, rightFirst, rightSpans, rightDense, rightSparse);
	}

	@Override
	public int partitionCount() {
		return partitions.length;
	}

	@Override
	public long countPartition(int partition) {
		Partition p = partitions[partition];
		return switch (p.mode) {
		case DENSE_DENSE -> countDenseDense(p.type, p.from, p.to);
		case SPARSE_DENSE -> countSparseDense(leftSparse[p.type], rightFirst[p.type], rightSpans[p.type],
				rightDense[p.type], Math.toIntExact(p.from), Math.toIntExact(p.to));
		case DENSE_SPARSE -> countSparseDense(rightSparse[p.type], leftFirst[p.type], leftSpans[p.type],
				leftDense[p.type], Math.toIntExact(p.from), Math.toIntExact(p.to));
		case SPARSE_SPARSE -> countSparseSparse(leftSparse[p.type], rightSparse[p.type], Math.toIntExact(p.from),
				Math.toIntExact(p.to));
		// The default arm handles DOUBLE_SPARSE.
		default -> countSparseSparse(leftDoubles, rightDoubles, Math.toIntExact(p.from), Math.toIntExact(p.to));
		};
	}

	@Override
	public NativeLmdbQuerySource.NodeDomainIntersection.Cursor cursor(int partition) {
		return new PartitionCursor(partitions[partition]);
	}

	private long countDenseDense(int type, long start, long end) {
		long count = 0;
		// Ordinals are taken 64 at a time as windows aligned to each bitmap's own first ordinal.
		// Offsets are non-negative because the partition start is at least both first ordinals.
		for (long ordinal = start; ordinal < end; ordinal += 64L) {
			int width = Math.toIntExact(Math.min(64L, end - ordinal));
			long word = shiftedWord(leftDense[type], ordinal - leftFirst[type])
					& shiftedWord(rightDense[type], ordinal - rightFirst[type]);
			// The last window of a partition may be shorter than 64, so bits past end are masked
			// out.
			if (width != 64) {
				word &= (1L << width) - 1L;
			}
			count += Long.bitCount(word);
		}
		return count;
	}

	/**
	 * Returns the 64 bits starting at bitOffset in the low bits. For example, offset 70 gives
	 * words[1]>>>6 | words[2]<<58, and bits past the array's end read as zero.
	 */
	private static long shiftedWord(long[] words, long bitOffset) {
		int wordIndex = Math.toIntExact(bitOffset >>> 6);
		int shift = ((int) bitOffset) & 63;
		long word = words[wordIndex] >>> shift;
		if (shift != 0 && wordIndex + 1 < words.length) {
			word |= words[wordIndex + 1] << (64 - shift);
		}
		return word;
	}

	private static long countSparseDense(long[] sparse, long first, int span, long[] dense, int from, int to) {
		long count = 0;
		for (int i = from; i < to; ++i) {
			// Ordinals outside [0, span) of the bitmap count as absent rather than being read.
			long offset = valueOrdinal(sparse[i]) - first;
			if (offset >= 0 && offset < span && bitIsSet(dense, offset)) {
				++count;
			}
		}
		return count;
	}

	private static long countSparseSparse(long[] left, long[] right, int from, int to) {
		long count = 0;
		for (int i = from; i < to; ++i) {
			if (unsignedBinarySearch(right, left[i]) >= 0) {
				++count;
			}
		}
		return count;
	}

	private static long valueOrdinal(long id) {
		// Keeps only the low 56 bits of the value part as the ordinal.
		return ValueIds.getValue(id) & 0x00ffffffffffffffL;
	}

	private static boolean bitIsSet(long[] words, long index) {
		return (words[Math.toIntExact(index >>> 6)] & (1L << (((int) index) & 63))) != 0L;
	}

	/**
	 * Compares as unsigned so ids with the top bit set sort last. It returns -1 instead of an
	 * insertion point.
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

	/**
	 * For DENSE_DENSE, from and to are ordinals; for every other mode they are indices into the
	 * walked list. Ranges are half-open.
	 */
	private record Partition(int mode, int type, long from, long to) {
	}

	private final class PartitionCursor implements NativeLmdbQuerySource.NodeDomainIntersection.Cursor {
		private final Partition partition;
		private long position;
		private long nodeId;

		private PartitionCursor(Partition partition) {
			this.partition = partition;
			// Starts one before from, so the first call to next examines from itself.
			this.position = partition.from - 1L;
		}

		@Override
		public boolean next() {
			// Once position reaches to, every later call returns false. In list modes nodeId is
			// overwritten by ids that do not match, so it is meaningful only after next returns
			// true.
			while ((++position) < partition.to) {
				switch (partition.mode) {
				case DENSE_DENSE: {
					long leftOffset = position - leftFirst[partition.type];
					long rightOffset = position - rightFirst[partition.type];
					if (bitIsSet(leftDense[partition.type], leftOffset)
							&& bitIsSet(rightDense[partition.type], rightOffset)) {
						// Rebuilds the id from the type and ordinal, because the bitmaps store
						// presence only.
						nodeId = ValueIds.createId(partition.type, position);
						return true;
					}
					break;
				}
				case SPARSE_DENSE:
					// The stored id is emitted as is; only its ordinal is used for the bitmap
					// probe.
					nodeId = leftSparse[partition.type][Math.toIntExact(position)];
					if (containsDense(nodeId, rightFirst[partition.type], rightSpans[partition.type],
							rightDense[partition.type])) {
						return true;
					}
					break;
				case DENSE_SPARSE:
					nodeId = rightSparse[partition.type][Math.toIntExact(position)];
					if (containsDense(nodeId, leftFirst[partition.type], leftSpans[partition.type],
							leftDense[partition.type])) {
						return true;
					}
					break;
				case SPARSE_SPARSE:
					nodeId = leftSparse[partition.type][Math.toIntExact(position)];
					if (unsignedBinarySearch(rightSparse[partition.type], nodeId) >= 0) {
						return true;
					}
					break;
				default:
					nodeId = leftDoubles[Math.toIntExact(position)];
					if (unsignedBinarySearch(rightDoubles, nodeId) >= 0) {
						return true;
					}
					break;
				}
			}
			return false;
		}

		@Override
		public long nodeId() {
			return nodeId;
		}
	}

	private static boolean containsDense(long id, long first, int span, long[] dense) {
		long offset = valueOrdinal(id) - first;
		return offset >= 0 && offset < span && bitIsSet(dense, offset);
	}

	/**
	 * Prefers the bitmap over the list when both exist, as the constructor does.
	 */
	private static boolean contains(long id, int type, long[] first, int[] spans, long[][] dense, long[][] sparse) {
		long[] denseValues = dense[type];
		if (denseValues != null) {
			return containsDense(id, first[type], spans[type], denseValues);
		}
		long[] sparseValues = sparse[type];
		return sparseValues != null && unsignedBinarySearch(sparseValues, id) >= 0;
	}
}
