package org.eclipse.rdf4j.sail.lmdb.evaluation;

/** Saturating mathematics for bounded slice spools; a negative limit denotes an unbounded limit. */
final class NativeSliceMath {
	private NativeSliceMath() {
	}

	/** Returns {@code limit + offset}, saturating at Long.MAX_VALUE and treating a negative limit as infinite. */
	static long limitPlusOffset(long limit, long offset) {
		if (offset < 0) {
			throw new IllegalArgumentException("offset must be non-negative");
		}
		if (limit < 0) {
			return Long.MAX_VALUE;
		}
		return saturatingAdd(limit, offset);
	}

	static long saturatingAdd(long left, long right) {
		if (left < 0 || right < 0) {
			throw new IllegalArgumentException("slice operands must be non-negative");
		}
		// Testing against MAX_VALUE - right avoids overflow. For example, MAX_VALUE - 1 plus 5
		// gives MAX_VALUE.
		return left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
	}

	static int boundedInt(long value) {
		if (value <= 0) {
			return 0;
		}
		// For example, 3_000_000_000 gives Integer.MAX_VALUE, and -7 gives 0.
		return value >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) value;
	}

	static int fromIndex(long offset, int size) {
		return Math.min(size, boundedInt(offset));
	}

	static int toIndex(int from, int size, long limit) {
		if (limit < 0) {
			return size;
		}
		// This assumes from is at most size, as fromIndex guarantees. For example, size 10, from 3
		// and limit 5 give 8.
		int remaining = size - from;
		return from + Math.min(remaining, boundedInt(limit));
	}
}
