/*
 * Builds interchangeable lookup indexes that map a 64-bit value back to its ordinal in an array of
 * strictly unsigned-ascending rows, returning -1 when the value is absent. build picks one
 * implementation from a Kind. Each index validates the rows first, stores the given array without
 * copying it, and derives a small directory: bucket bounds, a fitted line, or hash displacements.
 * Each index also reports its directory size, a modeled heap footprint and a worst-case probe
 * count. adaptive uses that probe count to choose between the learned, radix and binary forms.
 */
package org.eclipse.rdf4j.sail.lmdb.csf;

import java.util.Arrays;
import java.util.Objects;

/** Alternative lookup structures over strictly unsigned-ascending row arrays. */
final class CsfRowLookupAccelerators {
	private static final int ARRAY_HEADER_BYTES = 16;
	private static final int OBJECT_HEADER_BYTES = 16;
	/**
	 * Ranges of at most this many entries are scanned linearly instead of binary searched;
	 * HashPartitionedIndex uses the same crossover for its buckets.
	 */
	private static final int SMALL_SCAN = 8;
	private static final int HASH_BUCKET_LOAD = 4;
	/**
	 * Marks a hash bucket that holds no rows. It cannot collide with a direct-slot code -free-1,
	 * because free is below 0xffff.
	 */
	private static final int EMPTY_BUCKET = Integer.MIN_VALUE;
	private static final int MAX_MPHF_ATTEMPTS = 64;
	private static final long GOLDEN = 0x9e37_79b9_7f4a_7c15L;
	private static final long MIX_1 = 0xbf58_476d_1ce4_e5b9L;
	private static final long MIX_2 = 0x94d0_49bb_1331_11ebL;

	private CsfRowLookupAccelerators() {
	}

	/**
	 * Selects the implementation that build constructs; ADAPTIVE resolves to a LEARNED, PAGE_RADIX
	 * or BINARY index at build time.
	 */
	enum Kind {
		BINARY,
		PAGE_RADIX,
		HIGH_BITS,
		LEARNED,
		MINIMAL_PERFECT_HASH,
		HASH_PARTITIONED,
		ADAPTIVE
	}

	/**
	 * Every implementation's find returns the row ordinal whose value equals the argument, or -1.
	 */
	interface Index {
		int find(long value);

		Kind kind();

		/**
		 * auxiliaryBytes counts only the index's own directory payload. modeledJavaBytes adds
		 * object and array headers, rounded to 8 bytes.
		 */
		long auxiliaryBytes();

		long modeledJavaBytes();

		/**
		 * Maximum array entries the implementation may scan or probe after
		 * deterministic prediction.
		 */
		int worstCaseCandidates();
	}

	static Index build(final Kind kind, final long[] exponents, final int count) {
		return switch (Objects.requireNonNull(kind, "kind")) {
		case BINARY -> binary(exponents, count);
		case PAGE_RADIX -> pageRadix(exponents, count, preferredRadixBits(count));
		// HIGH_BITS always uses an 8-bit prefix, giving 256 buckets and a 257-entry bounds array
		// regardless of count.
		case HIGH_BITS -> highBits(exponents, count, 8);
		case LEARNED -> learned(exponents, count);
		case MINIMAL_PERFECT_HASH -> minimalPerfectHash(exponents, count);
		case HASH_PARTITIONED -> hashPartitioned(exponents, count, HASH_BUCKET_LOAD);
		case ADAPTIVE -> adaptive(exponents, count);
		};
	}

	static BinaryIndex binary(final long[] exponents, final int count) {
		return new BinaryIndex(exponents, count);
	}

	static PageRadixIndex pageRadix(final long[] exponents, final int count, final int bits) {
		return new PageRadixIndex(exponents, count, bits);
	}

	static HighBitsIndex highBits(final long[] exponents, final int count, final int bits) {
		return new HighBitsIndex(exponents, count, bits);
	}

	static LearnedIndex learned(final long[] exponents, final int count) {
		return new LearnedIndex(exponents, count);
	}

	static MinimalPerfectHashIndex minimalPerfectHash(final long[] exponents, final int count) {
		return MinimalPerfectHashIndex.build(exponents, count);
	}

	static HashPartitionedIndex hashPartitioned(final long[] exponents, final int count, final int targetLoad) {
		return new HashPartitionedIndex(exponents, count, targetLoad);
	}

	/**
	 * Deterministically escapes the learned model when its upper-bound error
	 * exceeds a fixed absolute and count-relative limit.
	 */
	static Index adaptive(final long[] exponents, final int count) {
		final LearnedIndex learned = learned(exponents, count);
		// Tolerated error is count/16 clamped to [4, 16]. For example, count 100 gives 6 and count
		// 1000 gives 16.
		final int maxError = Math.min(16, Math.max(4, count >>> 4));
		if (count > 1 && learned.worstCaseCandidates() > maxError) {
			// Below 128 rows the radix alternative is never tried; a poorly fitting learned model
			// falls straight to binary search.
			if (count >= 128) {
				final PageRadixIndex radix = pageRadix(exponents, count, preferredRadixBits(count));
				// The radix index is kept only if its largest bucket holds fewer than half the
				// rows; otherwise plain binary search is no worse.
				if (radix.worstCaseCandidates() < count >>> 1) {
					return radix;
				}
			}
			return binary(exponents, count);
		}
		return learned;
	}

	/** Closed unsigned binary search used by bounded neighborhood fallbacks. */
	static int binarySearchUnsigned(final long[] exponents, int low, int high, final long key) {
		// Bounds are inclusive, so an empty range is high < low. Callers with an exclusive end
		// pass end - 1. A miss returns -1 rather than an insertion point.
		while (low <= high) {
			// The unsigned shift keeps the midpoint correct even if low + high exceeds
			// Integer.MAX_VALUE.
			final int middle = (low + high) >>> 1;
			final int comparison = Long.compareUnsigned(exponents[middle], key);
			if (comparison < 0) {
				low = middle + 1;
			} else if (comparison > 0) {
				high = middle - 1;
			} else {
				return middle;
			}
		}
		return -1;
	}

	/**
	 * Bounded neighborhood search; small ranges fail fast in ascending order
	 * without losing binary search's worst-case behavior above the crossover.
	 */
	private static int search(final long[] rows, final int from, final int toExclusive, final long key) {
		final int length = toExclusive - from;
		if (length <= 0) {
			return -1;
		}
		if (length <= SMALL_SCAN) {
			for (int i = from; i < toExclusive; i++) {
				final int comparison = Long.compareUnsigned(rows[i], key);
				if (comparison == 0) {
					return i;
				}
				// Because rows ascend, the first row greater than the key ends the scan early.
				if (comparison > 0) {
					return -1;
				}
			}
			return -1;
		}
		return binarySearchUnsigned(rows, from, toExclusive - 1, key);
	}

	private static void validate(final long[] exponents, final int count) {
		Objects.requireNonNull(exponents, "rows");
		// Capping count at 0xffff lets every ordinal and bucket bound fit in a char, which the
		// directories below rely on.
		if (count < 0 || count > exponents.length || count > 0xffff) {
			throw new IllegalArgumentException("invalid row count: " + count);
		}
		for (int i = 1; i < count; i++) {
			// Equal neighbours are rejected too, so each value maps to exactly one ordinal.
			if (Long.compareUnsigned(exponents[i - 1], exponents[i]) >= 0) {
				throw new IllegalArgumentException("rows are not strictly unsigned-ascending at ordinal " + i);
			}
		}
	}

	/**
	 * Radix bits grow with count. For example, 100 rows give 4 bits, which is 16 buckets.
	 */
	private static int preferredRadixBits(final int count) {
		if (count <= 32) {
			return 3;
		}
		if (count <= 128) {
			return 4;
		}
		if (count <= 512) {
			return 5;
		}
		return 6;
	}

	private static int nextPowerOfTwo(final int value) {
		// Rounds up to a power of two, so 5 becomes 8, 8 stays 8, and 0 or 1 becomes 1.
		return value <= 1 ? 1 : 1 << (Integer.SIZE - Integer.numberOfLeadingZeros(value - 1));
	}

	private static int bitLength(final long value) {
		return value == 0 ? 0 : Long.SIZE - Long.numberOfLeadingZeros(value);
	}

	private static double unsignedDouble(final long value) {
		// Reinterprets a negative long as its unsigned magnitude by clearing the sign bit and
		// adding 2^63 back as a double.
		return value >= 0 ? value : (value & Long.MAX_VALUE) + 0x1p63;
	}

	private static long mix(long value) {
		value = (value ^ (value >>> 30)) * MIX_1;
		value = (value ^ (value >>> 27)) * MIX_2;
		return value ^ (value >>> 31);
	}

	private static int bucket(final long key, final long seed, final int mask) {
		// The cast binds before the mask, so the low bits of the mixed value select the bucket.
		// The mask must be a power of two minus one.
		return (int) mix(key ^ seed) & mask;
	}

	private static int slot(final long key, final long seed, final int displacement, final int count) {
		// The unsigned remainder keeps the slot in [0, count) even when the mixed value is
		// negative as a signed long.
		return (int) Long.remainderUnsigned(mix(key + seed + GOLDEN * displacement), count);
	}

	private static long arrayBytes(final int length, final int bytesPerElement) {
		// Worked example: 17 chars give 16 + 34 = 50 bytes, which is aligned up to 56.
		return align8(Math.addExact((long) ARRAY_HEADER_BYTES, Math.multiplyExact((long) length, bytesPerElement)));
	}

	private static long objectBytes(final long fieldBytes) {
		return align8(OBJECT_HEADER_BYTES + fieldBytes);
	}

	private static long align8(final long bytes) {
		// Rounds up to a multiple of 8, so 21 becomes 24 and 24 stays 24.
		return (bytes + 7) & ~7;
	}

	static final class BinaryIndex implements Index {
		private final long[] rows;
		private final int count;

		private BinaryIndex(final long[] exponents, final int count) {
			validate(exponents, count);
			rows = exponents;
			this.count = count;
		}

		@Override
		public int find(final long value) {
			// With count 0 the range is [0, -1], so the loop never runs and the result is -1.
			return binarySearchUnsigned(rows, 0, count - 1, value);
		}

		@Override
		public Kind kind() {
			return Kind.BINARY;
		}

		@Override
		public long auxiliaryBytes() {
			return 0;
		}

		@Override
		public long modeledJavaBytes() {
			return objectBytes(12);
		}

		@Override
		public int worstCaseCandidates() {
			// A binary search touches only about log2(count) entries, yet count is the figure
			// reported here.
			return count;
		}
	}

	/** Big-endian radix-page lookup restricted to the populated row range. */
	static final class PageRadixIndex implements Index {
		private final long[] rows;
		private final int count;
		private final long first;
		private final long last;
		private final int shift;
		private final int mask;
		private final char[] bounds;
		private final int worst;

		private PageRadixIndex(final long[] exponents, final int count, final int requestedBits) {
			validate(exponents, count);
			if (requestedBits < 1 || requestedBits > 12) {
				throw new IllegalArgumentException("radix bits out of range: " + requestedBits);
			}
			rows = exponents;
			this.count = count;
			if (count == 0) {
				first = last = 0;
				shift = 0;
				mask = 0;
				bounds = new char[]{0, 0};
				worst = 0;
				return;
			}
			first = rows[0];
			last = rows[count - 1];
			// Buckets cover only the span from first to last. For example, rows from 1000 to 1255
			// have a span of 255 and a bitLength of 8. With 4 requested bits, shift is 4 and value
			// 1100 falls in bucket (100 >>> 4) = 6.
			final int rangeBits = Math.max(1, bitLength(last - first));
			final int bits = Math.min(requestedBits, rangeBits);
			// A span narrower than the requested bits lowers the bucket count, so a single-valued
			// range still gets two buckets with shift 0.
			shift = Math.max(0, rangeBits - bits);
			final int bucketCount = 1 << bits;
			mask = bucketCount - 1;
			bounds = new char[bucketCount + 1];
			int row = 0;
			int maxBucket = 0;
			for (int b = 0; b < bucketCount; b++) {
				bounds[b] = (char) row;
				// Ascending rows give non-decreasing buckets, so each bucket's rows form one
				// contiguous run starting at bounds[b]. An empty bucket gets bounds[b] == bounds[b
				// + 1].
				while (row < count && localBucket(rows[row]) == b) {
					row++;
				}
				maxBucket = Math.max(maxBucket, row - bounds[b]);
			}
			bounds[bucketCount] = (char) count;
			worst = maxBucket;
		}

		private int localBucket(final long rowIndex) {
			return (int) ((rowIndex - first) >>> shift) & mask;
		}

		@Override
		public int find(final long value) {
			// The range check must run first: localBucket assumes value - first does not wrap and
			// stays within the span.
			if (count == 0 || Long.compareUnsigned(value, first) < 0 || Long.compareUnsigned(value, last) > 0) {
				return -1;
			}
			final int b = localBucket(value);
			return search(rows, bounds[b], bounds[b + 1], value);
		}

		@Override
		public Kind kind() {
			return Kind.PAGE_RADIX;
		}

		@Override
		public long auxiliaryBytes() {
			return (long) bounds.length * Character.BYTES;
		}

		@Override
		public long modeledJavaBytes() {
			return objectBytes(48) + arrayBytes(bounds.length, Character.BYTES);
		}

		@Override
		public int worstCaseCandidates() {
			return worst;
		}
	}

	/** Fixed MSB prefix directory. */
	static final class HighBitsIndex implements Index {
		private final long[] rows;
		private final int count;
		private final int bits;
		private final char[] bounds;
		private final int worst;

		private HighBitsIndex(final long[] exponents, final int count, final int bits) {
			validate(exponents, count);
			if (bits < 1 || bits > 12) {
				throw new IllegalArgumentException("prefix bits out of range: " + bits);
			}
			rows = exponents;
			this.count = count;
			this.bits = bits;
			final int bucketCount = 1 << bits;
			bounds = new char[bucketCount + 1];
			int row = 0;
			int maxBucket = 0;
			for (int b = 0; b < bucketCount; b++) {
				bounds[b] = (char) row;
				// Unsigned ascending order makes the top-bit prefixes non-decreasing, so one
				// forward pass assigns each bucket its contiguous run.
				while (row < count && prefix(rows[row]) == b) {
					row++;
				}
				maxBucket = Math.max(maxBucket, row - bounds[b]);
			}
			bounds[bucketCount] = (char) count;
			worst = maxBucket;
		}

		private int prefix(final long rowIndex) {
			// With 8 bits, a value whose top byte is 0x03 lands in bucket 3. The unsigned shift
			// keeps the prefix non-negative for high-bit values.
			return (int) (rowIndex >>> (64 - bits));
		}

		@Override
		public int find(final long value) {
			// No range check is needed, because every value maps to a valid bucket and empty
			// buckets give an empty search range.
			final int b = prefix(value);
			return search(rows, bounds[b], bounds[b + 1], value);
		}

		@Override
		public Kind kind() {
			return Kind.HIGH_BITS;
		}

		@Override
		public long auxiliaryBytes() {
			return (long) bounds.length * Character.BYTES;
		}

		@Override
		public long modeledJavaBytes() {
			return objectBytes(24) + arrayBytes(bounds.length, Character.BYTES);
		}

		@Override
		public int worstCaseCandidates() {
			return worst;
		}
	}

	/** Linear interpolation between the first and last rows with a measured maximum error. */
	static final class LearnedIndex implements Index {
		private final long[] rows;
		private final int count;
		private final long first;
		private final long last;
		private final double scale;
		private final int maxError;

		private LearnedIndex(final long[] exponents, final int count) {
			validate(exponents, count);
			rows = exponents;
			this.count = count;
			if (count == 0) {
				first = last = 0;
				scale = 0;
				maxError = 0;
				return;
			}
			first = rows[0];
			last = rows[count - 1];
			if (count == 1) {
				scale = 0;
				maxError = 0;
				return;
			}
			final double span = unsignedDouble(last - first);
			// scale maps the unsigned distance from first onto ordinals 0 to count - 1, so first
			// predicts 0 and last predicts count - 1.
			scale = span == 0 ? 0 : (count - 1) / span;
			int error = 0;
			// Measures the error on every stored row. For rows {0, 1, 2, 100}, scale is 3/100. Row
			// 2 predicts round(0.06) = 0, off by 2, so maxError is 2.
			for (int i = 0; i < count; i++) {
				error = Math.max(error, Math.abs(predict(rows[i]) - i));
			}
			maxError = error;
		}

		private int predict(final long value) {
			if (count <= 1) {
				return 0;
			}
			final long estimate = Math.round(unsignedDouble(value - first) * scale);
			// Clamping keeps the prediction a valid index even when rounding overshoots the ends.
			return (int) Math.max(0L, Math.min(count - 1L, estimate));
		}

		@Override
		public int find(final long value) {
			if (count == 0 || Long.compareUnsigned(value, first) < 0 || Long.compareUnsigned(value, last) > 0) {
				return -1;
			}
			final int predicted = predict(value);
			// An exact hit on the predicted slot avoids the neighbourhood search entirely.
			if (rows[predicted] == value) {
				return predicted;
			}
			// Only rows within the measured error around the prediction can match.
			return search(rows, Math.max(0, predicted - maxError), Math.min(count, predicted + maxError + 1), value);
		}

		@Override
		public Kind kind() {
			return Kind.LEARNED;
		}

		@Override
		public long auxiliaryBytes() {
			// A fixed figure that does not depend on count; this index keeps no arrays of its own.
			return 28;
		}

		@Override
		public long modeledJavaBytes() {
			return objectBytes(40);
		}

		@Override
		public int worstCaseCandidates() {
			// The search window spans maxError on each side plus the predicted slot. For the {0,
			// 1, 2, 100} example this is min(4, 5) = 4.
			return Math.min(count, maxError * 2 + 1);
		}

		int maxError() {
			return maxError;
		}
	}

	/** Hash-and-displace minimal perfect hash over the row values. */
	static final class MinimalPerfectHashIndex implements Index {
		private final long[] rows;
		private final int count;
		private final int bucketMask;
		private final long seed;
		private final int[] displacement;
		private final char[] slotToOrdinal;
		private final int worstBucket;
		private final int attempts;

		private MinimalPerfectHashIndex(final long[] rows, final int count, final int bucketMask, final long seed,
				final int[] displacement, final char[] slotToOrdinal, final int worstBucket, final int attempts) {
			this.rows = rows;
			this.count = count;
			this.bucketMask = bucketMask;
			this.seed = seed;
			this.displacement = displacement;
			this.slotToOrdinal = slotToOrdinal;
			this.worstBucket = worstBucket;
			this.attempts = attempts;
		}

		private static MinimalPerfectHashIndex build(final long[] exponents, final int count) {
			validate(exponents, count);
			if (count == 0) {
				return new MinimalPerfectHashIndex(exponents, 0, 0, 0, new int[]{EMPTY_BUCKET}, new char[0], 0, 1);
			}
			// About four rows per bucket, rounded to a power of two. For example, 10 rows give
			// ceil(10/4) = 3, rounded to 4 buckets.
			final int bucketCount = nextPowerOfTwo(Math.max(1, (count + HASH_BUCKET_LOAD - 1) / HASH_BUCKET_LOAD));
			for (int attempt = 1; attempt <= MAX_MPHF_ATTEMPTS; attempt++) {
				// Deterministic seed per attempt.
				final long seed = mix((GOLDEN * attempt) ^ count);
				final MinimalPerfectHashIndex built = tryBuild(exponents, count, bucketCount, seed, attempt);
				if (built != null) {
					return built;
				}
			}
			// All 64 seeds failed, so construction fails rather than returning a partial table.
			throw new IllegalStateException("cannot construct minimal perfect hash for " + count + " rows");
		}

		private static MinimalPerfectHashIndex tryBuild(
				final long[] exponents, final int count, final int bucketCount, final long seed,
				final int attempt) {
			final int bucketMask = bucketCount - 1;
			// Counting pass: sizes, starts and cursor act as a counting sort that groups row
			// ordinals by bucket in rowsByBucket.
			final int[] sizes = new int[bucketCount];
			for (int row = 0; row < count; row++) {
				sizes[bucket(exponents[row], seed, bucketMask)]++;
			}
			final int[] starts = new int[bucketCount + 1];
			int maxBucket = 0;
			for (int b = 0; b < bucketCount; b++) {
				starts[b + 1] = starts[b] + sizes[b];
				maxBucket = Math.max(maxBucket, sizes[b]);
			}
			final int[] cursor = Arrays.copyOf(starts, bucketCount);
			final int[] rowsByBucket = new int[count];
			for (int row = 0; row < count; row++) {
				final int b = bucket(exponents[row], seed, bucketMask);
				rowsByBucket[cursor[b]++] = row;
			}
			// Pack bucket size above bucket id so sorting orders buckets by size; the largest are placed first.
			final long[] bucketOrder = new long[bucketCount];
			for (int b = 0; b < bucketCount; b++) {
				// The id sits in the low 32 bits, so equal-sized buckets sort by id and the order
				// is deterministic.
				bucketOrder[b] = ((long) sizes[b] << 32) | (b & 0xffff_ffffL);
			}
			Arrays.sort(bucketOrder);
			final boolean[] occupied = new boolean[count];
			final int[] displacement = new int[bucketCount];
			Arrays.fill(displacement, EMPTY_BUCKET);
			final char[] output = new char[count];
			final int[] pending = new int[Math.max(1, maxBucket)];
			// The search tries displacements 1 up to max(4096, 64·count) before this seed is
			// abandoned.
			final int maxDisplacement = Math.max(4096, count * 64);
			// Walks from the largest bucket down. Buckets of size 0 or 1 are skipped here: empty
			// ones keep EMPTY_BUCKET, and singletons take leftover slots below.
			for (int order = bucketOrder.length - 1; order >= 0; order--) {
				final int b = (int) bucketOrder[order];
				final int size = sizes[b];
				if (size <= 1) {
					continue;
				}
				boolean found = false;
				for (int d = 1; d <= maxDisplacement && !found; d++) {
					boolean valid = true;
					// A displacement fits only if every row in the bucket lands on an unoccupied
					// slot and no two rows of the bucket collide. pending holds the slots chosen
					// so far for this bucket.
					for (int i = 0; i < size; i++) {
						final int row = rowsByBucket[starts[b] + i];
						final int candidate = slot(exponents[row], seed, d, count);
						if (occupied[candidate]) {
							valid = false;
							break;
						}
						for (int j = 0; j < i; j++) {
							if (pending[j] == candidate) {
								valid = false;
								break;
							}
						}
						if (!valid) {
							break;
						}
						pending[i] = candidate;
					}
					if (valid) {
						found = true;
						displacement[b] = d;
						// Commits the whole bucket at once, so a rejected displacement never
						// leaves slots marked occupied.
						for (int i = 0; i < size; i++) {
							final int candidate = pending[i];
							final int row = rowsByBucket[starts[b] + i];
							occupied[candidate] = true;
							output[candidate] = (char) row;
						}
					}
				}
				if (!found) {
					// No displacement fits this bucket; the caller retries with a new seed.
					return null;
				}
			}
			// Singletons are placed directly into the lowest free slots and encoded as -free-1.
			// For example, slot 0 is stored as -1 and decoded in find as -(-1)-1 = 0.
			int free = 0;
			for (final long encoded : bucketOrder) {
				final int b = (int) encoded;
				if (sizes[b] != 1) {
					continue;
				}
				while (free < count && occupied[free]) {
					free++;
				}
				if (free == count) {
					return null;
				}
				displacement[b] = -free - 1;
				final int row = rowsByBucket[starts[b]];
				occupied[free] = true;
				output[free] = (char) row;
			}
			return new MinimalPerfectHashIndex(exponents, count, bucketMask, seed, displacement, output, maxBucket,
					attempt);
		}

		@Override
		public int find(final long value) {
			if (count == 0) {
				return -1;
			}
			final int b = bucket(value, seed, bucketMask);
			final int code = displacement[b];
			if (code == EMPTY_BUCKET) {
				return -1;
			}
			// A positive code is a displacement to rehash with; a negative code points straight at
			// a slot.
			final int candidate = code < 0 ? -code - 1 : slot(value, seed, code, count);
			final int row = slotToOrdinal[candidate];
			// A value that was never stored can still hash into a populated bucket and reach some
			// slot, so the stored row must be compared before returning.
			return row < count && rows[row] == value ? row : -1;
		}

		@Override
		public Kind kind() {
			return Kind.MINIMAL_PERFECT_HASH;
		}

		@Override
		public long auxiliaryBytes() {
			return (long) displacement.length * Integer.BYTES
					+ (long) slotToOrdinal.length * Character.BYTES;
		}

		@Override
		public long modeledJavaBytes() {
			return objectBytes(44)
					+ arrayBytes(displacement.length, Integer.BYTES)
					+ arrayBytes(slotToOrdinal.length, Character.BYTES);
		}

		@Override
		public int worstCaseCandidates() {
			// find inspects exactly one slot and compares one row.
			return 1;
		}

		int worstBucket() {
			return worstBucket;
		}

		int buildAttempts() {
			return attempts;
		}
	}

	/** Hash-bucketed ordinal directory with a per-bucket scan or binary search. */
	static final class HashPartitionedIndex implements Index {
		private final long[] rows;
		private final int count;
		private final int mask;
		private final char[] offsets;
		private final char[] ordinals;
		private final int worst;

		private HashPartitionedIndex(final long[] exponents, final int count, final int targetLoad) {
			validate(exponents, count);
			if (targetLoad < 1 || targetLoad > 64) {
				throw new IllegalArgumentException("target bucket load out of range: " + targetLoad);
			}
			rows = exponents;
			this.count = count;
			// Same sizing rule as the perfect hash, using the caller's load. For example, 100 rows
			// at load 4 give 25 buckets, rounded up to 32.
			final int bucketCount = nextPowerOfTwo(Math.max(1, (count + targetLoad - 1) / targetLoad));
			mask = bucketCount - 1;
			final int[] sizes = new int[bucketCount];
			for (int row = 0; row < count; row++) {
				// Uses seed 0, so bucket assignment depends only on the value; find must hash with
				// the same seed.
				sizes[bucket(rows[row], 0, mask)]++;
			}
			offsets = new char[bucketCount + 1];
			int offset = 0;
			int maxBucket = 0;
			for (int b = 0; b < bucketCount; b++) {
				offsets[b] = (char) offset;
				offset += sizes[b];
				maxBucket = Math.max(maxBucket, sizes[b]);
			}
			offsets[bucketCount] = (char) offset;
			ordinals = new char[count];
			final int[] cursor = new int[bucketCount];
			for (int b = 0; b < bucketCount; b++) {
				cursor[b] = offsets[b];
			}
			// Filling in ascending row order keeps ordinals ascending within each bucket, which
			// the binary search in find depends on.
			for (int row = 0; row < count; row++) {
				final int b = bucket(rows[row], 0, mask);
				ordinals[cursor[b]++] = (char) row;
			}
			worst = maxBucket;
		}

		@Override
		public int find(final long value) {
			if (count == 0) {
				return -1;
			}
			final int b = bucket(value, 0, mask);
			int lower = offsets[b];
			final int end = offsets[b + 1];
			// Small buckets are scanned with plain equality. Hashing leaves their rows in
			// ascending but non-contiguous order, so there is no early exit.
			if (end - lower <= SMALL_SCAN) {
				for (int i = lower; i < end; i++) {
					final int row = ordinals[i];
					if (rows[row] == value) {
						return row;
					}
				}
				return -1;
			}
			// Ordinals within a bucket ascend, so their rows ascend; binary search
			// for the first row not below the value.
			int high = end;
			while (lower < high) {
				final int middle = (lower + high) >>> 1;
				final int row = ordinals[middle];
				if (Long.compareUnsigned(rows[row], value) < 0) {
					lower = middle + 1;
				} else {
					high = middle;
				}
			}
			// lower is the first position whose row is not below the value. Only that row can
			// match, and lower == end means every row in the bucket is smaller.
			if (lower < end) {
				final int row = ordinals[lower];
				if (rows[row] == value) {
					return row;
				}
			}
			return -1;
		}

		@Override
		public Kind kind() {
			return Kind.HASH_PARTITIONED;
		}

		@Override
		public long auxiliaryBytes() {
			return ((long) offsets.length + ordinals.length) * Character.BYTES;
		}

		@Override
		public long modeledJavaBytes() {
			return objectBytes(36)
					+ arrayBytes(offsets.length, Character.BYTES)
					+ arrayBytes(ordinals.length, Character.BYTES);
		}

		@Override
		public int worstCaseCandidates() {
			// Reports the largest bucket's size, although buckets above SMALL_SCAN are binary
			// searched.
			return worst;
		}
	}
}
