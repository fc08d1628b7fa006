/*
 * Tracks bag weights across a join. left() stores the left row's weight, emit() sets remaining to
 * left × right, and repeat() hands out the extra copies until one is left. multiplicity() can
 * instead claim all of them at once.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Multiplies left and right bag weights and repeats the current row that many times, unless the consumer claims the
 * combined multiplicity directly.
 */
@Experimental
final class JoinWeightDelivery {
	private long leftWeight = 1;
	private long remaining;
	private boolean current;
	private boolean claimed;

	static long claim(RowCursor cursor) {
		long weight = cursor instanceof FactorizedRowCursor factorized
				? factorized.multiplicity()
				: 1;
		// Weights must be positive; a zero or negative weight fails at once.
		if (weight <= 0) {
			throw new IllegalStateException("nonpositive join bag weight");
		}
		return weight;
	}

	void left(RowCursor cursor) {
		leftWeight = claim(cursor);
	}

	void emit(long rightWeight) {
		// multiplyExact throws on overflow. Example: weights 3 and 4 give 12, which is one
		// emission plus 11 repeats.
		remaining = Math.multiplyExact(leftWeight, rightWeight);
		current = true;
		claimed = false;
	}

	boolean repeat() {
		if (!current || claimed || remaining <= 1) {
			current = false;
			remaining = 0;
			claimed = false;
			return false;
		}
		remaining--;
		return true;
	}

	long multiplicity() {
		if (!current) {
			throw new IllegalStateException("join multiplicity requested without a current row");
		}
		long result = remaining;
		// Setting remaining to 1 and claimed to true makes the next repeat() end the current row.
		remaining = 1;
		claimed = true;
		return result;
	}

	void clear() {
		current = false;
		remaining = 0;
		claimed = false;
	}
}
