/*
 * Holds per-predicate quad and key counts for four planes as an immutable snapshot: a sorted base
 * column plus a stack of signed delta Updates arranged like a binary counter. Writers accumulate
 * deltas in an UpdateBuilder hash table, and build() turns them into an Update sorted by unsigned
 * id. with() carries that Update into the summary levels and returns a new snapshot that shares
 * the base arrays. quadCount and keyCount binary-search the base and each occupied level and add
 * up the hits, while activePredicates and predicateDomain read from a flattened copy. Predicate
 * ids are ordered as unsigned 64-bit values everywhere, and the builder rejects id zero.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.util.Arrays;

import org.eclipse.rdf4j.sail.lmdb.csf.ImmutablePagedQuadCsfIndex;

/**
 * Immutable per-predicate plane statistics for the unified adjacency store.
 *
 * <p>
 * The base is either {@link #empty()}, created by {@link #fromCsf(long[], ImmutablePagedQuadCsfIndex)}, or copied from
 * given columns by {@link #base(long[], long[], long[])}. An {@link UpdateBuilder} records signed deltas for the same
 * four planes and is published through {@link #with(Update)} as a new immutable snapshot. Equal-ranked updates are
 * merged into binary summary levels, so readers add the base plus O(log n) summary entries. {@link #flattened()}
 * folds the summary levels into a single base.
 * </p>
 */
final class LmdbAdjacencyPlaneStatistics {
	/**
	 * Every count column is predicate-major with four entries per predicate, so predicate position
	 * i and plane p are stored at index i * 4 + p.
	 */
	private static final int PLANE_COUNT = 4;
	private static final Update[] NO_UPDATES = new Update[0];
	private static final LmdbAdjacencyPlaneStatistics EMPTY = new LmdbAdjacencyPlaneStatistics(new long[0],
			new long[0], new long[0], NO_UPDATES);

	private final long[] basePredicates;
	private final long[] baseQuadCounts;
	private final long[] baseKeyCounts;
	private final Update[] summaryLevels;
	/**
	 * Written lazily without locking; two threads may both compute it, and each result is built
	 * from the same immutable data.
	 */
	private volatile PredicateDomain predicateDomain;

	private LmdbAdjacencyPlaneStatistics(long[] basePredicates, long[] baseQuadCounts, long[] baseKeyCounts,
			Update[] summaryLevels) {
		this.basePredicates = basePredicates;
		this.baseQuadCounts = baseQuadCounts;
		this.baseKeyCounts = baseKeyCounts;
		this.summaryLevels = summaryLevels;
	}

	static LmdbAdjacencyPlaneStatistics empty() {
		return EMPTY;
	}

	static LmdbAdjacencyPlaneStatistics base(long[] sortedRawPredicates, long[] quadCounts, long[] keyCounts) {
		// multiplyExact throws before any allocation when the four-plane column length would
		// overflow int.
		int countLength = Math.multiplyExact(sortedRawPredicates.length, PLANE_COUNT);
		if (quadCounts.length != countLength || keyCounts.length != countLength) {
			throw new IllegalArgumentException("plane-statistics columns have different lengths");
		}
		// countIn relies on unsigned binary search, so base ids must be strictly ascending; an
		// equal neighbour is rejected as well.
		validateStrictUnsigned(sortedRawPredicates);
		for (int i = 0; i < countLength; i++) {
			if (quadCounts[i] < 0 || keyCounts[i] < 0) {
				throw new IllegalArgumentException("negative base plane count at " + i);
			}
		}
		if (sortedRawPredicates.length == 0) {
			return EMPTY;
		}
		// Cloning detaches the snapshot from the caller's arrays, so later writes to those arrays
		// do not change its counts.
		return new LmdbAdjacencyPlaneStatistics(
				sortedRawPredicates.clone(),
				quadCounts.clone(),
				keyCounts.clone(),
				NO_UPDATES);
	}

	static LmdbAdjacencyPlaneStatistics fromCsf(long[] sortedRawPredicates, ImmutablePagedQuadCsfIndex csf) {
		// Predicate position i in the CSF is read as the counts of sortedRawPredicates[i].
		if (sortedRawPredicates.length != csf.predicateCount()) {
			throw new IllegalArgumentException("predicate catalog and CSF partition counts differ");
		}
		long[] quadCounts = new long[Math.multiplyExact(sortedRawPredicates.length, PLANE_COUNT)];
		long[] keyCounts = new long[quadCounts.length];
		for (int predicate = 0; predicate < sortedRawPredicates.length; predicate++) {
			for (int plane = 0; plane < PLANE_COUNT; plane++) {
				int index = predicate * PLANE_COUNT + plane;
				quadCounts[index] = csf.quadCount(predicate, plane);
				keyCounts[index] = csf.rowCount(predicate, plane);
			}
		}
		// Going through base() applies the same non-negativity and ordering checks to the CSF
		// counts.
		return base(sortedRawPredicates, quadCounts, keyCounts);
	}

	/**
	 * Works like incrementing a binary counter: starting empty, updates A, B, C, D leave the
	 * levels as [A], then [null, A+B], then [C, A+B], then [null, null, A+B+C+D], so a read visits
	 * at most one merged Update per level.
	 */
	LmdbAdjacencyPlaneStatistics with(Update update) {
		if (update == null || update.isEmpty()) {
			return this;
		}
		Update carry = update;
		// The clone keeps this snapshot's levels untouched; only the returned snapshot sees the
		// carry.
		Update[] levels = summaryLevels.clone();
		int level = 0;
		while (!carry.isEmpty()) {
			if (level == levels.length) {
				// Each level holds about twice as many merged updates as the one below it, so 64
				// levels bound the number of updates one chain can absorb.
				if (level >= Long.SIZE) {
					throw new IllegalStateException("plane-statistics summary exceeds 64 binary levels");
				}
				levels = Arrays.copyOf(levels, level + 1);
			}
			Update existing = levels[level];
			if (existing == null) {
				levels[level] = carry;
				break;
			}
			// The occupied level is emptied and the merged result moves up one level. Predicates
			// whose summed deltas cancel to zero keep their entry in the merge.
			levels[level] = null;
			carry = Update.merge(existing, carry);
			level++;
		}
		// trimLevels drops trailing empty levels, so summaryLevelCount is the highest occupied
		// level plus one.
		return new LmdbAdjacencyPlaneStatistics(basePredicates, baseQuadCounts, baseKeyCounts, trimLevels(levels));
	}

	/**
	 * Builds the union of predicate ids from the base and every level, then asks this snapshot for
	 * each id's totals. Example: base {5} and a level {3, 5} give candidates [5, 3, 5], sorted [3,
	 * 5, 5], deduplicated to [3, 5].
	 */
	LmdbAdjacencyPlaneStatistics flattened() {
		if (summaryLevels.length == 0) {
			return this;
		}
		int totalPredicates = basePredicates.length;
		for (Update update : summaryLevels) {
			if (update != null) {
				totalPredicates = Math.addExact(totalPredicates, update.predicates.length);
			}
		}
		long[] candidates = Arrays.copyOf(basePredicates, totalPredicates);
		int cursor = basePredicates.length;
		for (Update update : summaryLevels) {
			if (update != null) {
				System.arraycopy(update.predicates, 0, candidates, cursor, update.predicates.length);
				cursor += update.predicates.length;
			}
		}
		// Deduplication compares only adjacent values, so the candidates must be sorted first.
		sortUnsigned(candidates);
		int unique = 0;
		for (long candidate : candidates) {
			if (unique == 0 || candidate != candidates[unique - 1]) {
				candidates[unique++] = candidate;
			}
		}
		long[] predicates = Arrays.copyOf(candidates, unique);
		long[] quadCounts = new long[Math.multiplyExact(unique, PLANE_COUNT)];
		long[] keyCounts = new long[quadCounts.length];
		for (int predicate = 0; predicate < unique; predicate++) {
			for (int plane = 0; plane < PLANE_COUNT; plane++) {
				int index = predicate * PLANE_COUNT + plane;
				// A predicate whose totals have all fallen to zero is kept with zero counts, and a
				// negative total throws inside count.
				quadCounts[index] = quadCount(predicates[predicate], plane);
				keyCounts[index] = keyCount(predicates[predicate], plane);
			}
		}
		return base(predicates, quadCounts, keyCounts);
	}

	long quadCount(long rawPredicate, int plane) {
		return count(rawPredicate, plane, true);
	}

	long keyCount(long rawPredicate, int plane) {
		return count(rawPredicate, plane, false);
	}

	/**
	 * Flattens on every call. A predicate is listed when any requested plane has a positive quad
	 * count; key counts are ignored. Planes are checked only inside the loop, so an empty snapshot
	 * returns an empty array without checking them.
	 */
	long[] activePredicates(int... planes) {
		LmdbAdjacencyPlaneStatistics flat = flattened();
		long[] active = new long[flat.basePredicates.length];
		int count = 0;
		for (int predicate = 0; predicate < flat.basePredicates.length; predicate++) {
			boolean present = false;
			for (int plane : planes) {
				checkPlane(plane);
				present |= flat.baseQuadCounts[predicate * PLANE_COUNT + plane] > 0;
			}
			if (present) {
				active[count++] = flat.basePredicates[predicate];
			}
		}
		return Arrays.copyOf(active, count);
	}

	/**
	 * Lazily computes and caches the flattened predicate domain of this snapshot.
	 */
	PredicateDomain predicateDomain() {
		// Reading the volatile field once into a local avoids a second read that could see a
		// different value.
		PredicateDomain cached = predicateDomain;
		if (cached != null) {
			return cached;
		}
		LmdbAdjacencyPlaneStatistics flat = flattened();
		// The domain can include predicates whose flattened counts are all zero.
		PredicateDomain created = new PredicateDomain(flat.basePredicates);
		predicateDomain = created;
		return created;
	}

	/**
	 * Read-only view of the sorted predicates; the retained array is never exposed to callers.
	 */
	static final class PredicateDomain {
		/**
		 * Unsigned ascending ids from the flattened base; predicateAt throws for an ordinal
		 * outside 0 to size() - 1.
		 */
		private final long[] predicates;

		private PredicateDomain(long[] predicates) {
			this.predicates = predicates;
		}

		int size() {
			return predicates.length;
		}

		long predicateAt(int ordinal) {
			return predicates[ordinal];
		}
	}

	/**
	 * Adds the base count to each level's delta. Example: base quad count 10, level 0 delta -3 and
	 * level 1 delta +2 give 9. addExact throws on overflow, and a negative sum is reported as a
	 * state error rather than returned.
	 */
	private long count(long rawPredicate, int plane, boolean quads) {
		checkPlane(plane);
		long total = countIn(basePredicates, quads ? baseQuadCounts : baseKeyCounts, rawPredicate, plane);
		for (Update update : summaryLevels) {
			if (update != null) {
				total = Math.addExact(total, countIn(update.predicates,
						quads ? update.quadDeltas : update.keyDeltas, rawPredicate, plane));
			}
		}
		if (total < 0) {
			throw new IllegalStateException("negative plane count for predicate " + rawPredicate + ", plane " + plane);
		}
		return total;
	}

	int summaryLevelCount() {
		return summaryLevels.length;
	}

	/**
	 * Returns the same array when its last level is occupied, which avoids a copy.
	 */
	private static Update[] trimLevels(Update[] levels) {
		int length = levels.length;
		while (length > 0 && levels[length - 1] == null) {
			length--;
		}
		return length == levels.length ? levels : Arrays.copyOf(levels, length);
	}

	/**
	 * A predicate missing from a column contributes zero.
	 */
	private static long countIn(long[] predicates, long[] counts, long rawPredicate, int plane) {
		int ordinal = unsignedIndexOf(predicates, rawPredicate);
		return ordinal < 0 ? 0 : counts[ordinal * PLANE_COUNT + plane];
	}

	/**
	 * Sorted, immutable signed delta columns from one builder or one binary summary merge.
	 */
	static final class Update {
		private static final Update EMPTY = new Update(new long[0], new long[0], new long[0]);

		/**
		 * Strictly ascending by unsigned value, with four quad and four key deltas per entry at
		 * the same index layout as the base.
		 */
		private final long[] predicates;
		private final long[] quadDeltas;
		private final long[] keyDeltas;

		private Update(long[] predicates, long[] quadDeltas, long[] keyDeltas) {
			this.predicates = predicates;
			this.quadDeltas = quadDeltas;
			this.keyDeltas = keyDeltas;
		}

		boolean isEmpty() {
			return predicates.length == 0;
		}

		/**
		 * Two-way merge in unsigned order. Once one side is exhausted, the comparison is forced
		 * toward the other side. Output arrays are sized for no overlap and trimmed afterwards.
		 * Example: left {2, 7} and right {7, 9} give {2, 7, 9}, with the deltas for 7 summed and
		 * three of four slots used.
		 */
		private static Update merge(Update left, Update right) {
			long[] predicates = new long[Math.addExact(left.predicates.length, right.predicates.length)];
			long[] quads = new long[Math.multiplyExact(predicates.length, PLANE_COUNT)];
			long[] keys = new long[quads.length];
			int leftAt = 0;
			int rightAt = 0;
			int output = 0;
			while (leftAt < left.predicates.length || rightAt < right.predicates.length) {
				int comparison;
				if (leftAt >= left.predicates.length) {
					comparison = 1;
				} else if (rightAt >= right.predicates.length) {
					comparison = -1;
				} else {
					comparison = Long.compareUnsigned(left.predicates[leftAt], right.predicates[rightAt]);
				}
				long predicate;
				if (comparison < 0) {
					predicate = left.predicates[leftAt];
					for (int plane = 0; plane < PLANE_COUNT; plane++) {
						long quad = left.quadDeltas[leftAt * PLANE_COUNT + plane];
						long key = left.keyDeltas[leftAt * PLANE_COUNT + plane];
						quads[output * PLANE_COUNT + plane] = quad;
						keys[output * PLANE_COUNT + plane] = key;
					}
					leftAt++;
				} else if (comparison > 0) {
					predicate = right.predicates[rightAt];
					for (int plane = 0; plane < PLANE_COUNT; plane++) {
						long quad = right.quadDeltas[rightAt * PLANE_COUNT + plane];
						long key = right.keyDeltas[rightAt * PLANE_COUNT + plane];
						quads[output * PLANE_COUNT + plane] = quad;
						keys[output * PLANE_COUNT + plane] = key;
					}
					rightAt++;
				} else {
					predicate = left.predicates[leftAt];
					for (int plane = 0; plane < PLANE_COUNT; plane++) {
						long quad =
								Math.addExact(left.quadDeltas[leftAt * PLANE_COUNT + plane], right.quadDeltas[rightAt
										* PLANE_COUNT + plane]);
						long key =
								Math.addExact(left.keyDeltas[leftAt * PLANE_COUNT + plane], right.keyDeltas[rightAt
										* PLANE_COUNT + plane]);
						quads[output * PLANE_COUNT + plane] = quad;
						keys[output * PLANE_COUNT + plane] = key;
					}
					leftAt++;
					rightAt++;
				}
				predicates[output++] = predicate;
			}
			return output == 0 ? EMPTY : new Update(Arrays.copyOf(predicates, output),
					Arrays.copyOf(quads, output * PLANE_COUNT), Arrays.copyOf(keys, output * PLANE_COUNT));
		}
	}

	/**
	 * Sparse open-addressing accumulator; {@link #build()} sorts only the predicates that were touched.
	 */
	static final class UpdateBuilder {
		/**
		 * Open-addressing table whose length stays a power of two, so slot() can mask instead of
		 * using modulo. Zero marks an empty slot, which is why id zero is refused.
		 */
		private long[] predicates = new long[16];
		private long[] quadDeltas = new long[16 * PLANE_COUNT];
		private long[] keyDeltas = new long[16 * PLANE_COUNT];
		private int size;

		void add(long rawPredicate, int plane, long quadDelta, long keyDelta) {
			checkPlane(plane);
			if (rawPredicate == 0) {
				throw new IllegalArgumentException("raw predicate id must be nonzero");
			}
			// Calls that change nothing return early and do not claim a slot.
			if (quadDelta == 0 && keyDelta == 0) {
				return;
			}
			// Growth keeps the table under half full, so probing always reaches an empty slot.
			// Example: length 16 and size 7 gives 16 >= 16, so the table doubles to 32 before an
			// eighth id is stored. The check runs even when the id is already present.
			if ((size + 1) * 2 >= predicates.length) {
				grow();
			}
			int slot = slot(rawPredicate, predicates);
			if (predicates[slot] == 0) {
				predicates[slot] = rawPredicate;
				size++;
			}
			int index = slot * PLANE_COUNT + plane;
			// Repeated adds for one predicate and plane accumulate and may cancel back to zero.
			quadDeltas[index] = Math.addExact(quadDeltas[index], quadDelta);
			keyDeltas[index] = Math.addExact(keyDeltas[index], keyDelta);
		}

		/**
		 * Collects the occupied ids, sorts them unsigned, and looks each one up again to copy its
		 * deltas. Ids whose eight deltas are all zero are dropped. sorted is overwritten in place,
		 * which works because the retained count never exceeds the read position. The builder is
		 * not reset afterwards.
		 */
		Update build() {
			if (size == 0) {
				return Update.EMPTY;
			}
			long[] sorted = new long[size];
			int cursor = 0;
			for (long predicate : predicates) {
				if (predicate != 0) {
					sorted[cursor++] = predicate;
				}
			}
			sortUnsigned(sorted);
			long[] compactQuads = new long[Math.multiplyExact(size, PLANE_COUNT)];
			long[] compactKeys = new long[compactQuads.length];
			int retained = 0;
			for (long predicate : sorted) {
				int source = slot(predicate, predicates) * PLANE_COUNT;
				boolean nonzero = false;
				for (int plane = 0; plane < PLANE_COUNT; plane++) {
					nonzero |= quadDeltas[source + plane] != 0 || keyDeltas[source + plane] != 0;
				}
				if (nonzero) {
					sorted[retained] = predicate;
					System.arraycopy(quadDeltas, source, compactQuads, retained * PLANE_COUNT, PLANE_COUNT);
					System.arraycopy(keyDeltas, source, compactKeys, retained * PLANE_COUNT, PLANE_COUNT);
					retained++;
				}
			}
			if (retained == 0) {
				return Update.EMPTY;
			}
			return new Update(Arrays.copyOf(sorted, retained), Arrays.copyOf(compactQuads, retained * PLANE_COUNT),
					Arrays.copyOf(compactKeys, retained * PLANE_COUNT));
		}

		/**
		 * Doubling changes the mask, so each id is rehashed and its deltas move with it to the new
		 * slot.
		 */
		private void grow() {
			long[] oldPredicates = predicates;
			long[] oldQuads = quadDeltas;
			long[] oldKeys = keyDeltas;
			predicates = new long[oldPredicates.length << 1];
			quadDeltas = new long[predicates.length * PLANE_COUNT];
			keyDeltas = new long[predicates.length * PLANE_COUNT];
			for (int oldSlot = 0; oldSlot < oldPredicates.length; oldSlot++) {
				long predicate = oldPredicates[oldSlot];
				if (predicate == 0) {
					continue;
				}
				int newSlot = slot(predicate, predicates);
				predicates[newSlot] = predicate;
				System.arraycopy(oldQuads, oldSlot * PLANE_COUNT, quadDeltas, newSlot * PLANE_COUNT, PLANE_COUNT);
				System.arraycopy(oldKeys, oldSlot * PLANE_COUNT, keyDeltas, newSlot * PLANE_COUNT, PLANE_COUNT);
			}
		}

		/**
		 * Linear probing returns either the slot already holding the id or the first empty slot.
		 */
		private static int slot(long predicate, long[] table) {
			int slot = mix(predicate) & (table.length - 1);
			while (table[slot] != 0 && table[slot] != predicate) {
				slot = (slot + 1) & (table.length - 1);
			}
			return slot;
		}
	}

	/**
	 * Folds the high bits into the low bits before truncating to int, because slot() keeps only
	 * the low bits under the mask.
	 */
	private static int mix(long value) {
		value ^= value >>> 33;
		value *= 0xff51afd7ed558ccdL;
		value ^= value >>> 33;
		value *= 0xc4ceb9fe1a85ec53L;
		value ^= value >>> 33;
		return (int) value;
	}

	/**
	 * Returns -1 when the id is absent; the input must be sorted ascending by unsigned value.
	 */
	private static int unsignedIndexOf(long[] values, long target) {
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

	private static void validateStrictUnsigned(long[] values) {
		for (int i = 1; i < values.length; i++) {
			if (Long.compareUnsigned(values[i - 1], values[i]) >= 0) {
				throw new IllegalArgumentException("predicate ids must be strictly unsigned ascending");
			}
		}
	}

	/**
	 * Flipping the sign bit maps unsigned order onto signed order. For example, -1 (all ones)
	 * becomes 0x7FFF... and sorts last, while 1 becomes negative and sorts first. The second loop
	 * restores the original values.
	 */
	private static void sortUnsigned(long[] values) {
		for (int i = 0; i < values.length; i++) {
			values[i] ^= 0x8000000000000000L;
		}
		Arrays.sort(values);
		for (int i = 0; i < values.length; i++) {
			values[i] ^= 0x8000000000000000L;
		}
	}

	private static void checkPlane(int plane) {
		if (plane < 0 || plane >= PLANE_COUNT) {
			throw new IllegalArgumentException("plane out of range: " + plane);
		}
	}
}
