/*
 * Builds membership filters over 64-bit ids compared as unsigned numbers. The factories choose the
 * most compact exact form: EMPTY, Singleton, an arithmetic progression, or a binary-searched
 * sorted array. Builder collects streamed ids and falls back to a Bloom filter, or to ALL, when
 * the exact array would exceed a byte budget. And and Or combine filters, with shortcuts for ALL
 * and EMPTY, and Descriptor carries only metadata. Unless exact() is true, mayContain can return
 * true for absent ids, so a true result only means the id may not be pruned.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Arrays;
import java.util.Objects;
import java.util.function.LongConsumer;

/**
 * Filters compiled for sideways information passing over logical identifiers in LMDB's unsigned ordering.
 */
final class LmdbNativeSipFilter {

    /**
     * These are offsets added to an id before mix to derive the two hash values that the Bloom
     * double hashing combines.
     */
    private static final long GOLDEN = -7046029254386353131L;
    private static final long MIX_2 = -4417276706812531889L;

    /**
     * A possibly approximate set of ids. A false result from mayContain means the id is absent,
     * while a true result is definite only for exact domains.
     */
    interface Domain {
        boolean mayContain(long id);

        /**
         * Stable representation identifier of this domain.
         */
        default String representation() {
            return getClass().getSimpleName()
                    .toUpperCase();
        }

        /**
         * Approximate number of bytes retained by the domain's values.
         */
        default long estimatedBytes() {
            return 0L;
        }

        /**
         * True when no false positive is possible.
         */
        default boolean exact() {
            return false;
        }

        /**
         * Upper cardinality bound, or {@link Long#MAX_VALUE} when unknown.
         */
        default long cardinalityUpperBound() {
            return Long.MAX_VALUE;
        }

        /**
         * Index of the first element not less than the given value in unsigned order, or -1 when unsupported.
         */
        default int lowerBound(long minimumInclusive) {
            return -1;
        }

        /**
         * Compact an unsigned-sorted range in place, preserving order, and return the number of retained values.
         */
        default int compactSorted(long[] values, int offset, int length) {
            // Compacts in place: the write index out never passes the read index i, so no value is
            // overwritten before it is read.
            int out = offset;
            int end = offset + length;
            for (int i = offset; i < end; i++) {
                long value = values[i];
                if (mayContain(value)) {
                    values[out++] = value;
                }
            }
            return out - offset;
        }
    }

    /**
     * Accepts every id. It is not exact and its cardinality is unknown, and and/or recognise it by
     * identity to simplify.
     */
    static final Domain ALL = new Domain() {
        @Override
        public boolean mayContain(long id) {
            return true;
        }

        @Override
        public String representation() {
            return "ALL";
        }
    };

    /**
     * Rejects every id. It is exact with cardinality 0, and its lowerBound of 0 is the end of an
     * empty sequence.
     */
    static final Domain EMPTY = new Domain() {
        @Override
        public boolean mayContain(long id) {
            return false;
        }

        @Override
        public String representation() {
            return "EMPTY";
        }

        @Override
        public boolean exact() {
            return true;
        }

        @Override
        public long cardinalityUpperBound() {
            return 0L;
        }

        @Override
        public int lowerBound(long minimumInclusive) {
            return 0;
        }
    };

    private LmdbNativeSipFilter() {
    }

    static Domain affine(long first, long stride, int count) {
        // A count of zero or less gives the empty set. A stride of zero makes every term equal
        // first, which is a singleton.
        if (count <= 0) {
            return EMPTY;
        }
        if (stride == 0L) {
            return new Singleton(first);
        }
        return new Affine(first, stride, count);
    }

    static Domain sorted(long[] values, int offset, int length, boolean copy) {
        // An out-of-range offset or length throws IndexOutOfBoundsException before any work is
        // done.
        Objects.checkFromIndexSize(offset, length, values.length);
        if (length == 0) {
            return EMPTY;
        }
        if (length == 1) {
            return new Singleton(values[offset]);
        }
        // Without copying, deduplication rewrites the caller's array in place and the returned
        // domain keeps a reference to it.
        long[] data = copy ? Arrays.copyOfRange(values, offset, offset + length) : values;
        int start = copy ? 0 : offset;
        // This also throws when the range is not ascending in unsigned order.
        int unique = deduplicateUnsigned(data, start, length);
        if (unique == 1) {
            return new Singleton(data[start]);
        }

        // After deduplication there are at least two distinct ids, so the stride is nonzero. For
        // example, [10,20,30] becomes Affine(10,10,3), while [10,20,35] stays Sorted.
        long stride = data[start + 1] - data[start];
        boolean affine = stride != 0L;
        for (int i = 2; affine && i < unique; i++) {
            affine = data[start + i] - data[start + i - 1] == stride;
        }
        if (affine) {
            return new Affine(data[start], stride, unique);
        }

        return new Sorted(data, start, unique);
    }

    /**
     * Validates order but neither copies nor removes duplicates, so the returned domain keeps a
     * reference to the caller's array.
     */
    static Domain borrowedSorted(long[] values, int offset, int length) {
        Objects.checkFromIndexSize(offset, length, values.length);
        if (length == 0) {
            return EMPTY;
        }
        if (length == 1) {
            return new Singleton(values[offset]);
        }

        long previous = values[offset];
        boolean allEqual = true;
        // The first gap sets the stride. For [4,4,6] the stride is 0, so the result is not affine,
        // and since not all values are equal it becomes Sorted with the duplicate kept.
        long stride = values[offset + 1] - previous;
        boolean affine = stride != 0L;
        for (int i = 1; i < length; i++) {
            long value = values[offset + i];
            if (Long.compareUnsigned(previous, value) > 0) {
                throw new IllegalArgumentException("SIP exact domain must be unsigned sorted");
            }
            allEqual &= value == previous;
            // The gap at i == 1 defines the stride, so checking starts at the second gap.
            if (i > 1 && value - previous != stride) {
                affine = false;
            }
            previous = value;
        }
        if (allEqual) {
            return new Singleton(values[offset]);
        }
        if (affine) {
            return new Affine(values[offset], stride, length);
        }
        return new Sorted(values, offset, length);
    }

    static Builder builder(int expectedValues, long maximumBytes, boolean allowBloom) {
        return new Builder(expectedValues, maximumBytes, allowBloom);
    }

    static Domain descriptor(String representation, boolean exact, long cardinalityUpperBound) {
        // A negative cardinality bound is clamped to 0, and a null representation throws.
        return new Descriptor(Objects.requireNonNull(representation), exact, Math.max(0L, cardinalityUpperBound));
    }

    static Domain and(Domain left, Domain right) {
        if (left == ALL) {
            return right;
        }
        if (right == ALL) {
            return left;
        }
        if (left == EMPTY || right == EMPTY) {
            return EMPTY;
        }
        return new And(left, right);
    }

    static Domain or(Domain left, Domain right) {
        if (left == ALL || right == ALL) {
            return ALL;
        }
        if (left == EMPTY) {
            return right;
        }
        if (right == EMPTY) {
            return left;
        }
        return new Or(left, right);
    }

    /**
     * Requires length of at least 1, since it reads values[offset] unconditionally. It keeps the
     * first id of each run, so [1,1,2] becomes [1,2] and returns 2, and it throws on any
     * descending step.
     */
    private static int deduplicateUnsigned(long[] values, int offset, int length) {
        int out = offset + 1;
        int end = offset + length;
        long previous = values[offset];
        for (int i = offset + 1; i < end; i++) {
            long value = values[i];
            if (Long.compareUnsigned(value, previous) < 0) {
                throw new IllegalArgumentException("SIP exact domain must be unsigned sorted");
            }
            if (value != previous) {
                values[out++] = value;
                previous = value;
            }
        }
        return out - offset;
    }

    /**
     * Collects ids in exact mode into a growing array while tracking whether they arrived in
     * unsigned order. Once growth would exceed maximumBytes, it switches to Bloom mode for good
     * and stops storing ids.
     */
    static final class Builder implements LongConsumer {

        private final int expectedValues;
        private final long maximumBytes;
        private final boolean allowBloom;
        private long[] values;
        private int size;
        private boolean sorted = true;
        private long previous;
        private long[] bloomWords;
        private int bloomMask;
        private int bloomHashCount;
        private long bloomCardinality;

        Builder(int expectedValues, long maximumBytes, boolean allowBloom) {
            this.expectedValues = Math.max(1, expectedValues);
            this.maximumBytes = Math.max(0L, maximumBytes);
            this.allowBloom = allowBloom;
            int maximumExactValues = (int) Math.min(Integer.MAX_VALUE, this.maximumBytes / Long.BYTES);
            // The initial capacity is the smallest of expectedValues, 1024 and the budget in
            // longs, but at least 1. For example, expected 5000 with 4096 bytes gives 512.
            int capacity = Math.max(1, Math.min(Math.min(this.expectedValues, 1024), Math.max(1, maximumExactValues)));
            this.values = new long[capacity];
        }

        @Override
        public void accept(long value) {
            // Bloom mode is permanent: every later id only sets bits and increments the count.
            if (bloomWords != null) {
                addBloom(value);
                bloomCardinality++;
                return;
            }

            if (size > 0 && Long.compareUnsigned(previous, value) > 0) {
                sorted = false;
            }
            if (size == values.length) {
                // Grows by half plus one, for example 512 to 769, and leaves exact mode as soon as
                // that grown array would exceed the byte budget.
                int next = values.length + (values.length >>> 1) + 1;
                if (next * (long) Long.BYTES > maximumBytes) {
                    if (!allowBloom) {
                        // A zero-byte switch creates an empty bit array, which build turns into
                        // ALL. The id is counted but recorded nowhere.
                        switchToBloom(0L);
                        bloomCardinality++;
                        return;
                    }
                    switchToBloom(maximumBytes);
                    addBloom(value);
                    bloomCardinality++;
                    return;
                }
                values = Arrays.copyOf(values, next);
            }
            values[size++] = value;
            previous = value;
        }

        Domain build() {
            if (bloomWords != null) {
                // An empty bit array, or a disallowed Bloom, yields ALL, which prunes nothing.
                return allowBloom && bloomWords.length != 0
                        ? new Bloom(bloomWords, bloomMask, bloomHashCount, bloomCardinality)
                        : ALL;
            }
            if (size == 0) {
                return EMPTY;
            }
            if (!sorted) {
                // For example, [-1,3,5] sorts signed as [-1,3,5], but in unsigned order -1 is the
                // largest, so the rotation below produces [3,5,-1].
                Arrays.sort(values, 0, size);
                // Signed sort places negative values first; rotate them behind the rest for unsigned order.
                int firstNonNegative = 0;
                while (firstNonNegative < size && values[firstNonNegative] < 0L) {
                    firstNonNegative++;
                }
                if (firstNonNegative != 0 && firstNonNegative != size) {
                    long[] rotated = new long[values.length];
                    int nonNegative = size - firstNonNegative;
                    System.arraycopy(values, firstNonNegative, rotated, 0, nonNegative);
                    System.arraycopy(values, 0, rotated, nonNegative, firstNonNegative);
                    values = rotated;
                }
            }
            int unique = deduplicateUnsigned(values, 0, size);
            long exactBytes = unique * (long) Long.BYTES;
            if (exactBytes <= maximumBytes) {
                // Copying detaches the result from the builder's array. sorted still narrows the
                // result to Singleton or Affine where the data allows.
                return sorted(values, 0, unique, true);
            }
            if (!allowBloom) {
                return ALL;
            }
            // Used only when the deduplicated ids still exceed the budget.
            return Bloom.build(values, unique, maximumBytes);
        }

        private void switchToBloom(long bytes) {
            if (bytes <= 0L) {
                bloomWords = new long[0];
                bloomMask = 0;
                bloomHashCount = 0;
                bloomCardinality = size;
                values = null;
                return;
            }
            // Uses the largest power-of-two word count within the budget, capped at 2^26 words, so
            // a mask can replace a modulo. For example, 4096 bytes gives 512 words and mask 32767.
            // Seven hashes are used when there are at least 12 bits per expected id, otherwise
            // four.
            long maximumWords = Math.max(1L, bytes / Long.BYTES);
            int wordCount = 1;
            while ((wordCount << 1) <= maximumWords && wordCount < 1 << 26) {
                wordCount <<= 1;
            }
            this.bloomWords = new long[wordCount];
            this.bloomMask = wordCount * Long.SIZE - 1;
            this.bloomHashCount = wordCount * (long) Long.SIZE >= expectedValues * 12L ? 7 : 4;
            // Replays the ids already collected so none are lost when the array is dropped.
            for (int i = 0; i < size; i++) {
                addBloom(values[i]);
            }
            bloomCardinality = size;
            values = null;
        }

        private void addBloom(long value) {
            if (bloomWords.length == 0) {
                return;
            }
            // Double hashing: probe h sets bit h1 + h*h2, with h2 forced odd. bit>>>6 picks the
            // word, and the shift uses the low six bits of bit.
            long h1 = mix(value + GOLDEN);
            long h2 = mix(value + MIX_2) | 1L;
            for (int h = 0; h < bloomHashCount; h++) {
                int bit = (int) (h1 + h * h2) & bloomMask;
                bloomWords[bit >>> 6] |= 1L << bit;
            }
        }
    }

    private record And(Domain left, Domain right) implements Domain {
        @Override
        public boolean mayContain(long id) {
            return left.mayContain(id) && right.mayContain(id);
        }

        @Override
        public String representation() {
            return "INTERSECTION";
        }

        @Override
        public long estimatedBytes() {
            return saturatedBytes(left.estimatedBytes(), right.estimatedBytes());
        }

        @Override
        public boolean exact() {
            return left.exact() && right.exact();
        }

        @Override
        public long cardinalityUpperBound() {
            return Math.min(left.cardinalityUpperBound(), right.cardinalityUpperBound());
        }
    }

    private record Or(Domain left, Domain right) implements Domain {
        @Override
        public boolean mayContain(long id) {
            return left.mayContain(id) || right.mayContain(id);
        }

        @Override
        public String representation() {
            return "UNION";
        }

        @Override
        public long estimatedBytes() {
            return saturatedBytes(left.estimatedBytes(), right.estimatedBytes());
        }

        @Override
        public boolean exact() {
            // The union is exact only when neither side can yield a false positive.
            return left.exact() && right.exact();
        }

        @Override
        public long cardinalityUpperBound() {
            long a = left.cardinalityUpperBound();
            long b = right.cardinalityUpperBound();
            long sum = a + b;
            // The sum saturates at Long.MAX_VALUE on overflow.
            return sum < 0L || sum < a ? Long.MAX_VALUE : sum;
        }
    }

    private record Singleton(long value) implements Domain {
        @Override
        public String representation() {
            return "SINGLETON";
        }

        @Override
        public boolean mayContain(long id) {
            return id == value;
        }

        @Override
        public boolean exact() {
            return true;
        }

        @Override
        public long cardinalityUpperBound() {
            return 1L;
        }

        @Override
        public int lowerBound(long minimumInclusive) {
            // Returns 0 when the value is at least the minimum, otherwise 1, which is past the
            // only element.
            return Long.compareUnsigned(value, minimumInclusive) < 0 ? 1 : 0;
        }
    }

    private record Affine(long first, long stride, int count) implements Domain {
        @Override
        public String representation() {
            return "AFFINE";
        }

        @Override
        public boolean mayContain(long id) {
            // The subtraction wraps, but ids below first are rejected before delta is used.
            long delta = id - first;
            if (Long.compareUnsigned(id, first) < 0) {
                return false;
            }
            // For example, with first 10, stride 5 and count 3, id 20 gives ordinal 2 and 10+10 ==
            // 20, so it is accepted. Id 22 fails the exact landing check, and id 25 gives ordinal
            // 3, which is not below count.
            long ordinal = Long.divideUnsigned(delta, stride);
            return Long.compareUnsigned(ordinal, count) < 0 && first + ordinal * stride == id;
        }

        @Override
        public boolean exact() {
            return true;
        }

        @Override
        public long cardinalityUpperBound() {
            return count;
        }

        @Override
        public int lowerBound(long minimumInclusive) {
            if (Long.compareUnsigned(minimumInclusive, first) <= 0) {
                return 0;
            }
            long delta = minimumInclusive - first;
            // This is a ceiling division. For example, minimum 12 with first 10 and stride 5 gives
            // q 0, and since 10 != 12 it becomes 1, which is value 15. The result is clamped to
            // count.
            long q = Long.divideUnsigned(delta, stride);
            if (first + q * stride != minimumInclusive) {
                q++;
            }
            return (int) (Long.compareUnsigned(q, count) < 0 ? q : count);
        }
    }

    private record Sorted(long[] values, int offset, int length) implements Domain {
        @Override
        public String representation() {
            return "EXACT_SORTED";
        }

        @Override
        public long estimatedBytes() {
            return length * (long) Long.BYTES;
        }

        @Override
        public boolean mayContain(long id) {
            int low = offset;
            int high = offset + length - 1;
            while (low <= high) {
                int mid = (low + high) >>> 1;
                int comparison = Long.compareUnsigned(values[mid], id);
                if (comparison < 0) {
                    low = mid + 1;
                } else if (comparison > 0) {
                    high = mid - 1;
                } else {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean exact() {
            return true;
        }

        @Override
        public long cardinalityUpperBound() {
            return length;
        }

        @Override
        public int lowerBound(long minimumInclusive) {
            int low = 0;
            int high = length;
            while (low < high) {
                int mid = (low + high) >>> 1;
                if (Long.compareUnsigned(values[offset + mid], minimumInclusive) < 0) {
                    low = mid + 1;
                } else {
                    high = mid;
                }
            }
            // The returned index is relative to offset, not to the array start.
            return low;
        }

        /**
         * Merge-joins sorted candidates against the domain and keeps candidates equal to a domain
         * value. The domain index does not advance on a match, so duplicate candidates are all
         * kept, and candidates left over after the domain is exhausted are dropped.
         */
        @Override
        public int compactSorted(long[] candidates, int offset, int length) {
            int out = offset;
            int candidate = offset;
            int candidateEnd = offset + length;
            int domain = this.offset;
            int domainEnd = this.offset + this.length;
            while (candidate < candidateEnd && domain < domainEnd) {
                long left = candidates[candidate];
                long right = values[domain];
                int comparison = Long.compareUnsigned(left, right);
                if (comparison < 0) {
                    candidate++;
                } else if (comparison > 0) {
                    domain++;
                } else {
                    candidates[out++] = left;
                    candidate++;
                }
            }
            return out - offset;
        }
    }

    private record Bloom(long[] words, int mask, int hashCount, long cardinality) implements Domain {
        @Override
        public String representation() {
            return "BLOOM";
        }

        @Override
        public long estimatedBytes() {
            return words.length * (long) Long.BYTES;
        }

        static Domain build(long[] values, int size, long maximumBytes) {
            int wordCount = 1;
            long maxWords = Math.max(1L, maximumBytes / Long.BYTES);
            // Stops doubling once the word count reaches the number of ids or the budget. For
            // example, 100 ids with 1 MiB gives 128 words, which is 8192 bits, at least 12 per id,
            // so seven hashes are used.
            while ((wordCount << 1) <= maxWords && wordCount < size) {
                wordCount <<= 1;
            }
            long[] words = new long[wordCount];
            int bitMask = wordCount * Long.SIZE - 1;
            int hashes = wordCount * Long.SIZE >= size * 12L ? 7 : 4;
            for (int i = 0; i < size; i++) {
                long h1 = mix(values[i] + GOLDEN);
                long h2 = mix(values[i] + MIX_2) | 1L;
                for (int h = 0; h < hashes; h++) {
                    int bit = (int) (h1 + h * h2) & bitMask;
                    words[bit >>> 6] |= 1L << bit;
                }
            }
            return new Bloom(words, bitMask, hashes, size);
        }

        @Override
        public boolean mayContain(long id) {
            long h1 = mix(id + GOLDEN);
            long h2 = mix(id + MIX_2) | 1L;
            for (int h = 0; h < hashCount; h++) {
                int bit = (int) (h1 + h * h2) & mask;
                // A single unset probe bit proves the id was never added. If all probe bits are
                // set, the result may be a false positive.
                if ((words[bit >>> 6] & (1L << bit)) == 0L) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public long cardinalityUpperBound() {
            return cardinality;
        }
    }

    /**
     * The record components themselves implement representation, exact and cardinalityUpperBound.
     */
    private record Descriptor(String representation, boolean exact, long cardinalityUpperBound) implements Domain {
        @Override
        public boolean mayContain(long id) {
            // Descriptors carry metadata only and never reject a value.
            return true;
        }
    }

    private static long saturatedBytes(long left, long right) {
        long sum = left + right;
        // The sum saturates at Long.MAX_VALUE on overflow.
        return sum < 0L || sum < left ? Long.MAX_VALUE : sum;
    }

    /**
     * Scrambles bits with xor-shifts and multiplications so that neighbouring ids map to unrelated
     * hash values.
     */
    private static long mix(long value) {
        value ^= value >>> 33;
        value *= -49064778989728563L;
        value ^= value >>> 33;
        value *= -4265267296055464877L;
        return value ^ (value >>> 33);
    }
}
