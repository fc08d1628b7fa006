/*
 * Keeps approximate statistics for at most maxTrackedPredicates predicates: a triple count and
 * HyperLogLog sketches of distinct subjects and objects, from which meanFanOut divides triples by
 * distinct keys. A count-min sketch over all predicates is updated on every add and removal. Once
 * the map is full, that sketch decides admission: the tracked predicate with the smallest triple
 * count is replaced when a newcomer's sketched frequency exceeds it. minimumTrackedCount caches
 * that smallest count to skip the scan, with 0 meaning unknown. All non-private methods
 * synchronize on the instance.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.util.Arrays;
import java.util.OptionalDouble;
import java.util.OptionalLong;

import org.eclipse.collections.impl.map.mutable.primitive.LongObjectHashMap;

/**
 * Predicate-local fan-out estimates maintained from recorded adds and removals.
 */
final class LmdbFanOutStats {

	static final int DEFAULT_MAX_TRACKED_PREDICATES = 4096;
	/**
	 * 64 registers per sketch, so the low 6 hash bits select a register.
	 */
	private static final int HLL_REGISTERS = 64;
	private static final int FREQUENCY_ROWS = 4;
	/**
	 * A power-of-two width lets masking with FREQUENCY_MASK pick a column.
	 */
	private static final int FREQUENCY_WIDTH = 8192;
	private static final int FREQUENCY_MASK = FREQUENCY_WIDTH - 1;
	private static final long[] FREQUENCY_SEEDS = {
			0x9e3779b97f4a7c15L, 0xc2b2ae3d27d4eb4fL, 0x165667b19e3779f9L, 0x85ebca77c2b2ae63L
	};

	private final int maxTrackedPredicates;
	private final LongObjectHashMap<PredicateStats> predicates;
	private final int[][] frequency = new int[FREQUENCY_ROWS][FREQUENCY_WIDTH];
	private long minimumTrackedCount;

	LmdbFanOutStats() {
		this(DEFAULT_MAX_TRACKED_PREDICATES);
	}

	LmdbFanOutStats(int maxTrackedPredicates) {
		if (maxTrackedPredicates <= 0) {
			throw new IllegalArgumentException("maxTrackedPredicates must be positive");
		}
		this.maxTrackedPredicates = maxTrackedPredicates;
		this.predicates = new LongObjectHashMap<>(maxTrackedPredicates);
	}

	synchronized void recordAdded(long subject, long predicate, long object) {
		// The sketch is updated before admission, so the frequency admit reads already includes
		// this add.
		updateFrequency(predicate, 1);
		PredicateStats stats = predicates.get(predicate);
		if (stats == null) {
			stats = admit(predicate);
			if (stats == null) {
				return;
			}
		}
		stats.recordAdded(subject, object);
		// Admitting a predicate clears the cached minimum; once the map is full it is recomputed
		// here, after the new count has been incremented.
		if (predicates.size() == maxTrackedPredicates && minimumTrackedCount == 0L) {
			refreshMinimum();
		}
	}

	synchronized void recordRemoved(long subject, long predicate, long object) {
		updateFrequency(predicate, -1);
		PredicateStats stats = predicates.get(predicate);
		if (stats != null) {
			stats.recordRemoved();
			// A removal can drop a tracked count below the cached minimum, so the cache is
			// invalidated. The registers are not lowered, so distinct estimates still include
			// removed keys until clear.
			minimumTrackedCount = 0L;
		}
	}

	synchronized OptionalDouble meanFanOut(long predicate, boolean bySubject) {
		PredicateStats stats = predicates.get(predicate);
		if (stats == null) {
			return OptionalDouble.empty();
		}
		long triples = stats.tripleCount;
		if (triples == 0L) {
			return OptionalDouble.of(0.0);
		}
		double distinct = estimateDistinct(bySubject ? stats.subjects : stats.objects);
		// For example, 100 triples over an estimated 25 distinct subjects give 4.0.
		return distinct > 0.0 ? OptionalDouble.of(triples / distinct) : OptionalDouble.empty();
	}

	synchronized OptionalDouble distinctKeys(long predicate, boolean bySubject) {
		PredicateStats stats = predicates.get(predicate);
		if (stats == null) {
			return OptionalDouble.empty();
		}
		if (stats.tripleCount == 0L) {
			return OptionalDouble.of(0.0);
		}
		return OptionalDouble.of(estimateDistinct(bySubject ? stats.subjects : stats.objects));
	}

	synchronized OptionalLong tripleCount(long predicate) {
		PredicateStats stats = predicates.get(predicate);
		return stats == null ? OptionalLong.empty() : OptionalLong.of(stats.tripleCount);
	}

	synchronized int trackedPredicateCount() {
		return predicates.size();
	}

	synchronized void clear() {
		predicates.clear();
		for (int[] row : frequency) {
			Arrays.fill(row, 0);
		}
		minimumTrackedCount = 0L;
	}

	private PredicateStats admit(long predicate) {
		if (predicates.size() < maxTrackedPredicates) {
			PredicateStats admitted = new PredicateStats(predicate);
			predicates.put(predicate, admitted);
			return admitted;
		}
		long approximateCount = frequency(predicate);
		// A predicate whose sketched count does not exceed the cached minimum cannot displace any
		// tracked one, so the scan is skipped.
		if (minimumTrackedCount != 0L && approximateCount <= minimumTrackedCount) {
			return null;
		}
		PredicateStats victim = leastFrequent();
		// With two slots holding counts 5 and 3, a newcomer sketched at 4 evicts the 3 and starts
		// at zero, losing the evicted sketches. One sketched at 3 is rejected, and 3 is cached as
		// the minimum.
		if (victim != null && approximateCount > victim.tripleCount) {
			predicates.removeKey(victim.predicate);
			PredicateStats admitted = new PredicateStats(predicate);
			predicates.put(predicate, admitted);
			minimumTrackedCount = 0L;
			return admitted;
		}
		minimumTrackedCount = victim == null ? 0L : victim.tripleCount;
		return null;
	}

	private PredicateStats leastFrequent() {
		PredicateStats least = null;
		for (PredicateStats stats : predicates) {
			if (least == null || stats.tripleCount < least.tripleCount) {
				least = stats;
			}
		}
		return least;
	}

	private void refreshMinimum() {
		PredicateStats least = leastFrequent();
		minimumTrackedCount = least == null ? 0L : least.tripleCount;
	}

	// Count-min sketch update, saturating at both ends.
	private void updateFrequency(long predicate, int delta) {
		for (int row = 0; row < FREQUENCY_ROWS; row++) {
			int index = (int) mix64(predicate ^ FREQUENCY_SEEDS[row]) & FREQUENCY_MASK;
			int current = frequency[row][index];
			if (delta > 0) {
				if (current != Integer.MAX_VALUE) {
					frequency[row][index] = current + 1;
				}
			} else if (current > 0) {
				frequency[row][index] = current - 1;
			}
		}
	}

	private long frequency(long predicate) {
		int estimate = Integer.MAX_VALUE;
		for (int row = 0; row < FREQUENCY_ROWS; row++) {
			int index = (int) mix64(predicate ^ FREQUENCY_SEEDS[row]) & FREQUENCY_MASK;
			// Adds only raise a cell when predicates collide, so the smallest cell across rows is
			// the closest estimate.
			estimate = Math.min(estimate, frequency[row][index]);
		}
		return estimate;
	}

	// HyperLogLog register update: low bits pick the register, the rest give the rank.
	private static void offer(long[] registers, long value) {
		long hash = mix64(value);
		int register = (int) hash & (HLL_REGISTERS - 1);
		long remaining = hash >>> 6;
		// Dropping the 6 register bits leaves at least six leading zeros, so subtracting 5 makes
		// ranks start at 1; a remaining value of 0 gives rank 59.
		long rank = Long.numberOfLeadingZeros(remaining) - 5L;
		registers[register] = Math.max(registers[register], rank);
	}

	private static double estimateDistinct(long[] registers) {
		double inverseSum = 0.0d;
		int zeroRegisters = 0;
		for (long register : registers) {
			inverseSum += Math.scalb(1.0d, -(int) register);
			if (register == 0L) {
				zeroRegisters++;
			}
		}
		// 0.709 is the usual HyperLogLog constant for 64 registers. Small estimates switch to
		// linear counting: with one register at rank 1 and 63 at zero, the result is 64 *
		// ln(64/63), about 1.01.
		double alpha = 0.709d;
		double estimate = alpha * HLL_REGISTERS * HLL_REGISTERS / inverseSum;
		if (estimate <= 2.5d * HLL_REGISTERS && zeroRegisters > 0) {
			estimate = HLL_REGISTERS * Math.log((double) HLL_REGISTERS / zeroRegisters);
		}
		return estimate;
	}

	private static long mix64(long value) {
		value = (value ^ (value >>> 30)) * 0xbf58476d1ce4e5b9L;
		value = (value ^ (value >>> 27)) * 0x94d049bb133111ebL;
		return value ^ (value >>> 31);
	}

	/**
	 * tripleCount stops at Long.MAX_VALUE on adds and at 0 on removals.
	 */
	private static final class PredicateStats {
		private final long predicate;
		private final long[] subjects = new long[HLL_REGISTERS];
		private final long[] objects = new long[HLL_REGISTERS];
		private long tripleCount;

		private PredicateStats(long predicate) {
			this.predicate = predicate;
		}

		private void recordAdded(long subject, long object) {
			if (tripleCount != Long.MAX_VALUE) {
				tripleCount++;
			}
			offer(subjects, subject);
			offer(objects, object);
		}

		private void recordRemoved() {
			if (tripleCount > 0L) {
				tripleCount--;
			}
		}
	}
}
