package org.eclipse.rdf4j.sail.lmdb.evaluation;

/** Multiplicative uncertainty of a row estimate, downward and upward. */
record LmdbNativeRowSpread(double down, double up) {

	/**
	 * A factor of 1 has log 0, so combining with EXACT leaves the other spread unchanged.
	 */
	static final LmdbNativeRowSpread EXACT = new LmdbNativeRowSpread(1, 1);
	static final LmdbNativeRowSpread UNKNOWN = new LmdbNativeRowSpread(Double.POSITIVE_INFINITY,
			Double.POSITIVE_INFINITY);
	static final LmdbNativeRowSpread SCAN = new LmdbNativeRowSpread(1.5, 1.5);
	static final LmdbNativeRowSpread PROBE = new LmdbNativeRowSpread(3, 2);
	static final LmdbNativeRowSpread STRUCTURAL = new LmdbNativeRowSpread(16, 16);

	/** Combines independent factors by root sum of squares in log space. */
	LmdbNativeRowSpread times(LmdbNativeRowSpread other) {
		return new LmdbNativeRowSpread(combined(down, other.down), combined(up, other.up));
	}

	static double combined(double left, double right) {
		if (Double.isInfinite(left) || Double.isInfinite(right)) {
			return Double.POSITIVE_INFINITY;
		}
		// Infinity propagates. For example, 2 and 2 give exp(ln 2 * sqrt 2), about 2.67.
		return Math.exp(Math.hypot(Math.log(left), Math.log(right)));
	}

	LmdbNativeRowSpread widest(LmdbNativeRowSpread other) {
		return new LmdbNativeRowSpread(Math.max(down, other.down), Math.max(up, other.up));
	}

	/**
	 * Any count down to zero becomes possible, while the upward factor is kept.
	 */
	LmdbNativeRowSpread mayRejectAll() {
		return new LmdbNativeRowSpread(Double.POSITIVE_INFINITY, up);
	}

	/** Caps the upward factor at the given factor, never below 1. */
	LmdbNativeRowSpread upAtMost(double factor) {
		return new LmdbNativeRowSpread(down, Math.max(1.0, Math.min(up, factor)));
	}

	/**
	 * Only the upward factor decides whether the estimate is known.
	 */
	boolean known() {
		return Double.isFinite(up);
	}
}
