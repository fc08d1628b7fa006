package org.eclipse.rdf4j.query.algebra.evaluation.iterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.rdf4j.common.iterator.UnionIterator;

/**
 * Hash-table wrapper that answers probe keys whose bound set may differ from each build key's bound set, returning
 * every build key compatible on shared bound positions. Construction groups build keys by bound mask; candidate lookup
 * then dispatches per group:
 * <ul>
 * <li><b>superset masks</b> ({@code buildMask & ~probeMask == 0}) project the probe onto the build mask and do a single
 * map lookup;</li>
 * <li><b>disjoint masks</b> ({@code buildMask & probeMask == 0}) have no shared positions, so every key in the group is
 * compatible and the group's full list is included without per-key checks;</li>
 * <li><b>all remaining masks</b> match on the probe-shared subset. When the group is large enough and the index budget
 * allows it, a secondary {@code projectedKey -> matching build keys} index is built lazily for the (group, sharedMask)
 * pair; otherwise the group is scanned linearly.</li>
 * </ul>
 * <p>
 * Single-list cases hand back the underlying list iterator directly. Key names are capped at {@link #MAX_KEY_NAMES}.
 * The total size of all secondary indexes is bounded by a multiple of the hash-table cardinality.
 */
final class PartialKeyHashLookup<T> {

	/**
	 * Maximum number of key names kept by {@link #capKeyNames(String[])}.
	 */
	static final int MAX_KEY_NAMES = 64;

	/**
	 * Minimum group size before a secondary intersection index is considered for an unseen {@code (mask, sharedMask)}
	 * pair. Smaller groups are scanned linearly.
	 */
	static int minIndexedGroupSize = 16;

	/**
	 * Secondary-index budget per build hash-table entry: the total number of keys placed in all secondary indexes of one
	 * lookup is at most this value times the table size. Groups larger than the remaining budget are not indexed.
	 */
	static int maxIndexEntriesPerBuildKey = 2;

	private final Map<BindingSetHashKey, List<T>> table;

	/**
	 * The masks array, keysByMask and indexesByMask are parallel by group index, in order of first
	 * appearance in the table.
	 */
	private final long[] masks;

	private final List<List<BindingSetHashKey>> keysByMask;

	// For each group, lazily built secondary indexes keyed by sharedMask. The per-group entry stays null until the
	// first secondary index for that group is built.
	private final List<Map<Long, Map<BindingSetHashKey, List<BindingSetHashKey>>>> indexesByMask;

	private final int minGroupSize;

	/**
	 * Shrinks as indexes are built and never grows back. For example, 100 table keys with a factor
	 * of 2 give 200; indexing a group of 150 leaves 50.
	 */
	private int remainingIndexBudget;

	/**
	 * Keeps at most {@link #MAX_KEY_NAMES} leading key names so every bound position fits into a single {@code long}
	 * mask.
	 */
	static String[] capKeyNames(String[] keyNames) {
		// Names after the first 64 are dropped, so their positions never take part in matching.
		return keyNames.length <= MAX_KEY_NAMES ? keyNames : Arrays.copyOf(keyNames, MAX_KEY_NAMES);
	}

	/**
	 * @param table the build hash-table, keyed by build keys carrying their bound mask.
	 */
	PartialKeyHashLookup(Map<BindingSetHashKey, List<T>> table) {
		this.table = table;

		final Map<Long, List<BindingSetHashKey>> groups = new LinkedHashMap<>();
		for (BindingSetHashKey key : table.keySet()) {
			groups.computeIfAbsent(key.boundMask(), m -> new ArrayList<>()).add(key);
		}
		this.masks = new long[groups.size()];
		this.keysByMask = new ArrayList<>(groups.size());
		this.indexesByMask = new ArrayList<>(groups.size());
		int i = 0;
		for (Map.Entry<Long, List<BindingSetHashKey>> entry : groups.entrySet()) {
			masks[i++] = entry.getKey();
			keysByMask.add(entry.getValue());
			indexesByMask.add(null);
		}
		// The static tuning values are copied here, so changing them affects only lookups built
		// later.
		this.minGroupSize = minIndexedGroupSize;
		this.remainingIndexBudget = maxIndexEntriesPerBuildKey * table.size();
	}

	/**
	 * Iterates build rows compatible with {@code probeKey} on their shared bound positions.
	 */
	Iterator<T> candidates(BindingSetHashKey probeKey) {
		final long probeMask = probeKey.boundMask();

		// Hot path: only one group and it is a subset of the probe mask -- single projection + single map lookup,
		// no list allocation.
		if (masks.length == 1 && (masks[0] & ~probeMask) == 0L) {
			// table.get may return null when no build key matches, which yields an empty iterator.
			return iterator(table.get(probeKey.project(masks[0])));
		}

		// Otherwise gather the candidate lists of every group.
		List<List<T>> lists = new ArrayList<>();
		for (int i = 0; i < masks.length; i++) {
			long buildMask = masks[i];
			// For example, build 0b011 and probe 0b110 share 0b010, a partial overlap; build 0b010
			// with the same probe is a superset case.
			long sharedMask = buildMask & probeMask;
			if (sharedMask == buildMask) {
				// Superset: probe shares every build-bound position; project and look up directly.
				add(lists, table.get(probeKey.project(buildMask)));
			} else if (sharedMask == 0L) {
				// Disjoint: probe shares no build-bound positions, so every key in this group is compatible -- skip the
				// per-key projection and equality check.
				for (BindingSetHashKey key : keysByMask.get(i)) {
					add(lists, table.get(key));
				}
			} else {
				// Partial overlap: match on the shared positions.
				addMatchingOnSharedPositions(lists, i, sharedMask, probeKey.project(sharedMask));
			}
		}
		// add skips null and empty lists, so an empty result here means no compatible rows.
		if (lists.isEmpty()) {
			return Collections.emptyIterator();
		}
		if (lists.size() == 1) {
			// A single list is returned directly without a union wrapper.
			return lists.get(0).iterator();
		}
		return new UnionIterator<>(lists);
	}

	/**
	 * The rows of {@link #candidates(BindingSetHashKey)} in the order of the comparator.
	 */
	Iterator<T> candidates(BindingSetHashKey probeKey, Comparator<? super T> order) {
		List<T> rows = new ArrayList<>();
		candidates(probeKey).forEachRemaining(rows::add);
		rows.sort(order);
		return rows.iterator();
	}

	private void addMatchingOnSharedPositions(List<List<T>> lists, int groupIdx, long sharedMask,
			BindingSetHashKey projectedProbeShared) {
		Map<BindingSetHashKey, List<BindingSetHashKey>> indexed = secondaryIndex(groupIdx, sharedMask);
		if (indexed != null) {
			List<BindingSetHashKey> matches = indexed.get(projectedProbeShared);
			if (matches != null) {
				for (BindingSetHashKey key : matches) {
					add(lists, table.get(key));
				}
			}
			return;
		}
		// Not indexed: linear scan and match on shared-mask equality.
		for (BindingSetHashKey key : keysByMask.get(groupIdx)) {
			if (key.project(sharedMask).equals(projectedProbeShared)) {
				add(lists, table.get(key));
			}
		}
	}

	/**
	 * Returns the secondary index for {@code (groupIdx, sharedMask)}, or {@code null} if the group is too small or
	 * exceeds the remaining index budget. A non-null result is cached for the lifetime of the lookup; a {@code null}
	 * result is not cached.
	 */
	private Map<BindingSetHashKey, List<BindingSetHashKey>> secondaryIndex(int groupIdx, long sharedMask) {
		Map<Long, Map<BindingSetHashKey, List<BindingSetHashKey>>> buckets = indexesByMask.get(groupIdx);
		if (buckets != null) {
			Map<BindingSetHashKey, List<BindingSetHashKey>> existing = buckets.get(sharedMask);
			if (existing != null) {
				return existing;
			}
		}
		List<BindingSetHashKey> groupKeys = keysByMask.get(groupIdx);
		// A null result is not cached, so the check is repeated on each call. Later calls can also
		// fail once the budget has been spent elsewhere.
		if (groupKeys.size() < minGroupSize || groupKeys.size() > remainingIndexBudget) {
			return null;
		}
		// The whole group size is charged for each (group, sharedMask) pair. The same group
		// indexed under two shared masks is charged twice.
		remainingIndexBudget -= groupKeys.size();
		Map<BindingSetHashKey, List<BindingSetHashKey>> built = new HashMap<>();
		for (BindingSetHashKey buildKey : groupKeys) {
			BindingSetHashKey projected = buildKey.project(sharedMask);
			built.computeIfAbsent(projected, k -> new ArrayList<>(1)).add(buildKey);
		}
		if (buckets == null) {
			buckets = new HashMap<>();
			indexesByMask.set(groupIdx, buckets);
		}
		buckets.put(sharedMask, built);
		return built;
	}

	private static <T> void add(List<List<T>> lists, List<T> values) {
		if (values != null && !values.isEmpty()) {
			lists.add(values);
		}
	}

	private static <T> Iterator<T> iterator(List<T> values) {
		return values == null ? Collections.emptyIterator() : values.iterator();
	}
}
