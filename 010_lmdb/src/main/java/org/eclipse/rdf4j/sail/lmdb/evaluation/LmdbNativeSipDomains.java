/*
 * Provides cursors that walk identifier domains in ascending unsigned order. There are three
 * kinds: an intersection that merge-joins two cursors, a wrapper that skips ids a SIP filter
 * rejects, and a cursor over a slice of a sorted array with optional per-value counts. A cursor is
 * positioned by advance or seekAtLeast, and current and multiplicity are meaningful only after one
 * of those returned true. Cursors nest, so an intersection's multiplicity is the saturated product
 * of the counts its inputs report for the shared id.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

/**
 * Composition of unsigned sorted SIP identifier domains.
 */
final class LmdbNativeSipDomains {

    private LmdbNativeSipDomains() {
    }

    static LmdbNativeIdDomain intersect(LmdbNativeIdDomain left, LmdbNativeIdDomain right) {
        return new Intersection(left, right);
    }

    static LmdbNativeIdDomain filter(LmdbNativeIdDomain source, LmdbNativeSipFilter.Domain filter) {
        // Passing ALL returns the source unchanged, since a wrapper whose mayContain accepts every
        // id would only add a per-id call.
        return filter == LmdbNativeSipFilter.ALL ? source : new Filtering(source, filter);
    }

    static LmdbNativeIdDomain factorized(long[] values, long[] multiplicities, int offset, int length) {
        return new FactorizedArray(values, multiplicities, offset, length);
    }

    /**
     * Merge-joins two ascending cursors and emits only ids present in both. Each side may already
     * sit on an unconsumed id from a seek, and the ready flags record that.
     */
    private static final class Intersection implements LmdbNativeIdDomain {
        private final LmdbNativeIdDomain left;
        private final LmdbNativeIdDomain right;
        /**
         * A true flag means that side is positioned on an id not yet emitted, so advance must read
         * it rather than step past it.
         */
        private boolean leftReady;
        private boolean rightReady;
        private long current;
        private long multiplicity;
        private boolean closed;

        Intersection(LmdbNativeIdDomain left, LmdbNativeIdDomain right) {
            this.left = left;
            this.right = right;
        }

        @Override
        public long cardinalityUpperBound() {
            return Math.min(left.cardinalityUpperBound(), right.cardinalityUpperBound());
        }

        @Override
        public boolean advance() {
            if (closed) {
                return false;
            }
            // A side that is not already positioned is stepped once. If either side is exhausted,
            // the intersection is empty from here on.
            if (!leftReady && !(leftReady = left.advance())) {
                return false;
            }
            if (!rightReady && !(rightReady = right.advance())) {
                return false;
            }
            while (true) {
                long l = left.current();
                long r = right.current();
                // The lagging side seeks to the other's id. For example, with left at 5 and right
                // at 9, left seeks to at least 9. If left lands on 12, right then seeks to at
                // least 12, and this repeats until the ids match or one side runs out.
                int comparison = Long.compareUnsigned(l, r);
                if (comparison == 0) {
                    current = l;
                    multiplicity = saturatedMultiply(left.multiplicity(), right.multiplicity());
                    // Clearing both flags makes the next advance step both sides past the id just
                    // emitted, so no id is emitted twice.
                    leftReady = false;
                    rightReady = false;
                    return true;
                }
                if (comparison < 0) {
                    if (!(leftReady = left.seekAtLeast(r))) {
                        return false;
                    }
                } else if (!(rightReady = right.seekAtLeast(l))) {
                    return false;
                }
            }
        }

        @Override
        public boolean seekAtLeast(long id) {
            // Both sides are repositioned even if the first seek fails. The ready flags then make
            // advance start from these seek positions instead of stepping beyond them.
            leftReady = left.seekAtLeast(id);
            rightReady = right.seekAtLeast(id);
            return leftReady && rightReady && advance();
        }

        @Override
        public long current() {
            return current;
        }

        @Override
        public long multiplicity() {
            return multiplicity;
        }

        @Override
        public void close() {
            if (!closed) {
                closed = true;
                // The finally block closes the right side even when closing the left side throws.
                try {
                    left.close();
                } finally {
                    right.close();
                }
            }
        }
    }

    private static final class Filtering implements LmdbNativeIdDomain {
        private final LmdbNativeIdDomain source;
        private final LmdbNativeSipFilter.Domain filter;

        Filtering(LmdbNativeIdDomain source, LmdbNativeSipFilter.Domain filter) {
            this.source = source;
            this.filter = filter;
        }

        @Override
        public long cardinalityUpperBound() {
            return Math.min(source.cardinalityUpperBound(), filter.cardinalityUpperBound());
        }

        @Override
        public boolean advance() {
            // Steps the source until the filter accepts its id. A non-exact filter such as a Bloom
            // filter can let ids through that are not really in the filtered set.
            while (source.advance()) {
                if (filter.mayContain(source.current())) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean seekAtLeast(long id) {
            if (!source.seekAtLeast(id)) {
                return false;
            }
            // The id the seek landed on is tested first, and the cursor steps forward only when
            // the filter rejects it.
            if (filter.mayContain(source.current())) {
                return true;
            }
            return advance();
        }

        @Override
        public long current() {
            return source.current();
        }

        @Override
        public long multiplicity() {
            // The filter only drops ids, so counts pass through unchanged.
            return source.multiplicity();
        }

        @Override
        public void close() {
            source.close();
        }
    }

    /**
     * Cursor over values[offset, offset+length), which must be ascending in unsigned order. The
     * ordinal is -1 before the first advance and equals length once the cursor is exhausted or
     * closed.
     */
    private static final class FactorizedArray implements LmdbNativeIdDomain {
        private final long[] values;
        private final long[] multiplicities;
        private final int offset;
        private final int length;
        private int ordinal = -1;

        FactorizedArray(long[] values, long[] multiplicities, int offset, int length) {
            // The bounds are compared as offset > array.length - length so that offset + length
            // cannot overflow int. Null multiplicities are allowed and skip their check.
            if (offset < 0 || length < 0 || offset > values.length - length
                    || multiplicities != null && offset > multiplicities.length - length) {
                throw new IllegalArgumentException("invalid factorized domain range");
            }
            this.values = values;
            this.multiplicities = multiplicities;
            this.offset = offset;
            this.length = length;
        }

        @Override
        public long cardinalityUpperBound() {
            return length;
        }

        @Override
        public boolean advance() {
            if (ordinal + 1 < length) {
                ordinal++;
                return true;
            }
            ordinal = length;
            return false;
        }

        @Override
        public boolean seekAtLeast(long id) {
            // The search starts at the current ordinal, or 0 before the first advance, so a seek
            // never moves backward. For example, with values [3,7,9] at ordinal 0, seeking 8 ends
            // with low 2 and current 9.
            int low = Math.max(0, ordinal);
            int high = length;
            while (low < high) {
                int mid = (low + high) >>> 1;
                if (Long.compareUnsigned(values[offset + mid], id) < 0) {
                    low = mid + 1;
                } else {
                    high = mid;
                }
            }
            // When no value is at least id, the ordinal becomes length and the cursor is
            // exhausted.
            ordinal = low;
            return ordinal < length;
        }

        @Override
        public long current() {
            return values[offset + ordinal];
        }

        @Override
        public long multiplicity() {
            // Without a counts array, each value counts once.
            return multiplicities == null ? 1L : multiplicities[offset + ordinal];
        }

        @Override
        public void close() {
            ordinal = length;
        }
    }

    /**
     * Returns 0 when either count is zero or negative. Overflow is detected by dividing back: 2^40
     * times 2^40 wraps, the quotient no longer equals right, and the result saturates to
     * Long.MAX_VALUE.
     */
    private static long saturatedMultiply(long left, long right) {
        if (left <= 0L || right <= 0L) {
            return 0L;
        }
        long result = left * right;
        return result / left == right ? result : Long.MAX_VALUE;
    }
}
