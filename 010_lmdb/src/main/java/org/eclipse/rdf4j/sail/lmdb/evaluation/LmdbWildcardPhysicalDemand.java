/*
 * Immutable description of what a consumer needs from a wildcard scan. Each of the four factories
 * fixes a combination of duplicate policy and scope. projection builds the live mask from slot
 * numbers and picks either DISTINCT with GLOBAL scope or EXPANDED with PER_INPUT scope, keeping
 * the requested slot order. The other factories take a prepared mask and request no ordering,
 * which ordered() reports as false.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Arrays;

/**
 * Physical consumer demands on a wildcard scan: the live slots, how duplicate records are handled, the scope of that
 * handling and the slot order the consumer requires.
 */
final class LmdbWildcardPhysicalDemand {

	enum Demand {
		NODE_ANY,
		PREDICATE_ANY,
		PAIR_PRESENCE,
		PAIR_MULTIPLICITY,
		PAYLOAD
	}

	enum Scope {
		GLOBAL,
		PER_INPUT
	}

	enum DuplicatePolicy {
		ANY,
		DISTINCT,
		WEIGHTED,
		EXPANDED
	}

	final long liveMask;
	final DuplicatePolicy duplicatePolicy;
	final Scope scope;
	final int[] orderSlots;

	private LmdbWildcardPhysicalDemand(long liveMask, DuplicatePolicy duplicatePolicy, Scope scope, int[] orderSlots) {
		this.liveMask = liveMask;
		this.duplicatePolicy = duplicatePolicy;
		this.scope = scope;
		// Non-empty arrays are cloned, so later changes to the caller's array do not affect this
		// demand.
		this.orderSlots = orderSlots.length == 0 ? orderSlots : orderSlots.clone();
	}

	static LmdbWildcardPhysicalDemand projection(boolean distinct, int[] sourceSlots, int[] orderSlots) {
		return new LmdbWildcardPhysicalDemand(mask(sourceSlots),
				distinct ? DuplicatePolicy.DISTINCT : DuplicatePolicy.EXPANDED,
				distinct ? Scope.GLOBAL : Scope.PER_INPUT, orderSlots);
	}

	static LmdbWildcardPhysicalDemand weighted(long liveMask) {
		return new LmdbWildcardPhysicalDemand(liveMask, DuplicatePolicy.WEIGHTED, Scope.PER_INPUT, new int[0]);
	}

	static LmdbWildcardPhysicalDemand expanded(long liveMask) {
		return new LmdbWildcardPhysicalDemand(liveMask, DuplicatePolicy.EXPANDED, Scope.PER_INPUT, new int[0]);
	}

	/**
	 * Returns a demand for the given compatibility mask that accepts any duplicate handling.
	 */
	static LmdbWildcardPhysicalDemand membership(long compatibilityMask) {
		return new LmdbWildcardPhysicalDemand(compatibilityMask, DuplicatePolicy.ANY, Scope.PER_INPUT, new int[0]);
	}

	boolean ordered() {
		return orderSlots.length != 0;
	}

	private static long mask(int[] slots) {
		// Slots outside 0..63 are dropped without error. Example: {0, 3, 70} gives the mask 0x9.
		long mask = 0L;
		for (int slot : slots) {
			if (slot >= 0 && slot < 64) {
				mask |= 1L << slot;
			}
		}
		return mask;
	}

	@Override
	public String toString() {
		// The mask is printed as unsigned hexadecimal, so bit 63 does not show up as a negative
		// number.
		return "WildcardDemand[live=" + Long.toUnsignedString(liveMask, 16) + ",duplicates=" + duplicatePolicy
				+ ",scope=" + scope + ",order=" + Arrays.toString(orderSlots) + "]";
	}
}
