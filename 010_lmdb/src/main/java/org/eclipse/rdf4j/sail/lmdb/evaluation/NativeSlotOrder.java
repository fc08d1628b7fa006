package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Arrays;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Canonical order facts for a stage's compile-time {@code VarName -> slot} layout. A bit in a position is an order
 * class, not a binding occurrence. A fixed slot is bound identically by every row flowing to downstream consumption
 * and cannot refine that order.
 *
 * <p>
 * {@code positions[d]} holds the order classes discriminated by order depth {@code d}; within a class no direction is
 * claimed. An entry equal to {@code 0} is a barrier behind which entries are undefined.
 */
@Experimental
final class NativeSlotOrder {

	static final NativeSlotOrder NONE = new NativeSlotOrder(new long[0], 0L);

	/**
	 * The array is kept as given, without a copy.
	 */
	final long[] positions;
	/** Slot bits bound to a single value for every row; they do not refine the order. */
	final long fixedMask;

	NativeSlotOrder(long[] positions, long fixedMask) {
		this.positions = positions;
		this.fixedMask = fixedMask;
	}

	/** Appends an order barrier after this order; entries past it make no claim. */
	NativeSlotOrder withBarrier() {
		// An order that already ends in a barrier is returned unchanged, so repeated calls add at
		// most one zero.
		if (positions.length > 0 && positions[positions.length - 1] == 0L) {
			return this;
		}
		// The padding entry is 0L, which is the barrier.
		return new NativeSlotOrder(Arrays.copyOf(positions, positions.length + 1), fixedMask);
	}

	/**
	 * Propagates copies through the order: a copy of a source slot joins the source's order classes and fixedness, a
	 * copy with neither source nor computed value is fixed, and any computed copy appends a barrier.
	 */
	NativeSlotOrder withAliases(CopyBinding[] copies) {
		// The copy leaves this order's positions untouched.
		long[] aliased = Arrays.copyOf(positions, positions.length);
		long fixed = fixedMask;
		boolean computed = false;
		for (CopyBinding copy : copies) {
			long target = 1L << copy.targetSlot;
			if (copy.sourceSlot >= 0) {
				long source = 1L << copy.sourceSlot;
				// Fixedness and class bits are read from the running state, so chained copies
				// propagate in array order. With a to b then b to c, c is fixed when a is.
				if ((fixed & source) != 0L) {
					fixed |= target;
				}
				for (int i = 0; i < aliased.length; i++) {
					if ((aliased[i] & source) != 0L) {
						aliased[i] |= target;
					}
				}
			} else if (copy.computed == null && copy.computedValue == null && copy.semanticValue == null) {
				// a copy without source or computed value is fixed unbound for every row
				fixed |= target;
			} else {
				computed = true;
			}
		}
		NativeSlotOrder result = new NativeSlotOrder(aliased, fixed);
		// The barrier is added after all copies, so aliased classes still join the existing
		// positions.
		return computed ? result.withBarrier() : result;
	}

	/** Varying key slots covered by the leading order positions, in key order. */
	int[] leadingKeySlots(int[] keySlots, long producedMask) {
		// Fixed or unproduced keys need no ordering and are dropped first.
		long remaining = varyingMask(keySlots, producedMask);
		if (remaining == 0L) {
			return new int[0];
		}
		long covered = 0L;
		for (long position : positions) {
			long matches = position & remaining;
			// Coverage stops at the first position with no remaining key, including a barrier.
			// Positions {a},{c},{b} with keys [a,b] give [a].
			if (matches == 0L) {
				break;
			}
			covered |= matches;
			remaining &= ~matches;
			if (remaining == 0L) {
				break;
			}
		}
		return slotsInInputOrder(keySlots, covered);
	}

	/** Whether the positions order every varying requested key in the requested sequence. */
	boolean ordersAll(int[] requested, long producedMask) {
		int next = nextVarying(requested, 0, producedMask);
		if (next == requested.length) {
			return true;
		}
		for (long position : positions) {
			// Each position must contain the next varying key, and consecutive keys in the same
			// class are consumed together. With {a,b},{c}, [a,c] holds but [c,a] does not.
			if (position == 0L || (position & (1L << requested[next])) == 0L) {
				return false;
			}
			do {
				next = nextVarying(requested, next + 1, producedMask);
			} while (next < requested.length && (position & (1L << requested[next])) != 0L);
			if (next == requested.length) {
				return true;
			}
		}
		return false;
	}

	/** Number of requested key positions covered exactly; duplicate slots advance one named position apiece. */
	int exactPrefixLength(int[] requested, long producedMask) {
		int next = nextVarying(requested, 0, producedMask);
		int covered = 0;
		for (long position : positions) {
			// Every requested entry counts, duplicates included. Positions {a},{b} with [a,a,b]
			// give 3.
			if (next == requested.length || position == 0L || (position & (1L << requested[next])) == 0L) {
				break;
			}
			do {
				covered++;
				next = nextVarying(requested, next + 1, producedMask);
			} while (next < requested.length && (position & (1L << requested[next])) != 0L);
		}
		return covered;
	}

	/** Index of the next requested key that is produced and not fixed, or {@code requested.length}. */
	private int nextVarying(int[] requested, int start, long producedMask) {
		for (int i = start; i < requested.length; i++) {
			long bit = 1L << requested[i];
			if ((fixedMask & bit) == 0L && (producedMask & bit) != 0L) {
				return i;
			}
		}
		return requested.length;
	}

	private long varyingMask(int[] slots, long producedMask) {
		return mask(slots) & producedMask & ~fixedMask;
	}

	private static int[] slotsInInputOrder(int[] slots, long selected) {
		int[] result = new int[Long.bitCount(selected)];
		int size = 0;
		long seen = 0L;
		for (int slot : slots) {
			long bit = 1L << slot;
			if ((selected & bit) != 0L && (seen & bit) == 0L) {
				result[size++] = slot;
				seen |= bit;
			}
		}
		// Selected bits that never appear in slots leave the result short, so it is trimmed.
		return size == result.length ? result : Arrays.copyOf(result, size);
	}

	static long mask(int[] slots) {
		long mask = 0L;
		for (int slot : slots) {
			mask |= 1L << slot;
		}
		return mask;
	}
}
