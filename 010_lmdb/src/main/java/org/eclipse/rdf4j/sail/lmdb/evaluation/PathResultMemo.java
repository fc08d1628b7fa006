/*
 * Caches reachable-id arrays for one path plan within one row state, keyed by start id and
 * direction (0 or 1), in an open-addressing table of parallel arrays with linear probing. Results
 * are added through store, which copies a result only if it fits both the per-memo value cap and a
 * shared memory budget; lookup and observedReachableSize read them back. The constructor registers
 * the memo with its row, and close unregisters it, releases every reserved entry and value, and
 * publishes the counters.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Arrays;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.algebra.TupleExpr;

/**
 * Run-scoped memo of reachable sets keyed by start id and traversal direction. It bounds the stored values and
 * reserves them against a memory budget, and releases every entry deterministically at close.
 */
@Experimental
final class PathResultMemo {

	/**
	 * Must be a power of two, because find and insert mask with length minus one; doubling keeps
	 * it one.
	 */
	private static final int INITIAL_CAPACITY = 16;

	final PathPlan plan;
	final RowState row;
	final TupleExpr telemetryTarget;
	final FactorizedTail.MemoBudget budget;
	final long maxStoredValues;

	/**
	 * Parallel slot arrays; a null reachable entry marks an empty slot and ends a probe, and
	 * stored sets are never null because store always copies.
	 */
	long[] starts;
	byte[] directions;
	long[][] reachable;
	int size;
	long storedValues;
	long traversals;
	long hits;
	long misses;
	long stores;
	long bypasses;
	boolean closed;
	PathResultMemo nextEstimateMemo;

	private PathResultMemo(final PathPlan plan, final RowState row, final long maxStoredValues) {
		this.plan = plan;
		this.row = row;
		this.telemetryTarget = row.telemetryTarget;
		this.maxStoredValues = maxStoredValues;
		this.budget = new FactorizedTail.MemoBudget(PathPlan.MEMO_BYPASSES);
		row.registerPathEstimateMemo(this);
	}

	/** Returns {@code null} when disabled. */
	static PathResultMemo tryCreate(final PathPlan plan, final RowState row) {
		// Any value other than a case-insensitive "true" disables the memo; an unset property
		// leaves it enabled.
		if (!Boolean.parseBoolean(System.getProperty(PathPlan.MEMO_ENABLED_PROPERTY, "true"))) {
			return null;
		}
		final long configured = Long.getLong(PathPlan.MEMO_MAX_VALUES_PROPERTY, 1048576L);
		// Clamps the setting to 0 through 1048576; a negative value becomes 0, so every non-empty
		// result bypasses, while an empty set still fits (0 + 0 is not above 0).
		final long maxStoredValues = Math.max(0L, Math.min(configured, 1048576L));
		return new PathResultMemo(plan, row, maxStoredValues);
	}

	/** Returns the memoized reachable set for the start, or {@code null} on a miss; hits and misses are counted. */
	long[] lookup(final PathPlan candidate, final int direction, final long start) {
		checkIdentity(candidate, direction);
		final int index = find(direction, start);
		if (index < 0) {
			misses++;
			return null;
		}
		hits++;
		return reachable[index];
	}

	void recordTraversal() {
		traversals++;
	}

	/** Size of the memoized reachable set, or {@code -1} when nothing is known for this start. */
	int observedReachableSize(final PathPlan candidate, final int direction, final long start) {
		if (closed || candidate != plan)
			return -1;
		final int index = find(direction, start);
		return index < 0 ? -1 : reachable[index].length;
	}

	/**
	 * Stores a defensive copy. A result that cannot fit the value bound or memory budget returns {@code false}; that is
	 * a normal bypass, not an evaluator failure.
	 */
	boolean store(final PathPlan candidate, final int direction, final long start, final long[] values,
			final int length) {
		checkIdentity(candidate, direction);
		// A repeated start keeps the first stored set and reports success without reserving more
		// budget.
		if (find(direction, start) >= 0)
			return true;
		// Example: with 1048000 values held and a 1000-value result, 1049000 exceeds a 1048576
		// cap, so the result is not stored.
		if (storedValues + length > maxStoredValues) {
			PathPlan.MEMO_BYPASSES.incrementAndGet();
			bypasses++;
			return false;
		}
		if (!budget.tryReserve(1, length)) {
			bypasses++;
			return false;
		}
		// If allocation or insertion throws after the reservation, the reservation is returned
		// before rethrowing, so the budget stays balanced.
		try {
			ensureInsertCapacity();
			// The copy lets the caller reuse its values buffer after the call.
			final long[] copy = Arrays.copyOf(values, length);
			insert(direction, start, copy);
			size++;
			storedValues += length;
			stores++;
			return true;
		} catch (RuntimeException | Error problem) {
			budget.release(1, length);
			throw problem;
		}
	}

	private void checkIdentity(final PathPlan candidate, final int direction) {
		if (candidate != plan) {
			throw new IllegalArgumentException("path memo cannot serve a different plan identity");
		}
		if (direction != 0 && direction != 1) {
			throw new IllegalArgumentException("path memo requires a single-source traversal direction");
		}
	}

	private int find(final int direction, final long start) {
		if (reachable == null) {
			return -1;
		}
		final int mask = reachable.length - 1;
		// The probe always ends, because growth keeps the load at most three quarters, so an empty
		// slot exists.
		for (int index = mix(start, direction) & mask; reachable[index] != null; index = (index + 1) & mask) {
			if (starts[index] == start && directions[index] == direction) {
				return index;
			}
		}
		return -1;
	}

	private void ensureInsertCapacity() {
		if (reachable == null) {
			starts = new long[INITIAL_CAPACITY];
			directions = new byte[INITIAL_CAPACITY];
			reachable = new long[INITIAL_CAPACITY][];
			return;
		}
		// With 16 slots, holding 11 gives 12 * 4 = 48, which is within 48, so no growth; holding
		// 12 gives 52, so the table doubles to 32 before the 13th insert.
		if ((size + 1L) * 4L <= reachable.length * 3L) {
			return;
		}
		final long[] oldStarts = starts;
		final byte[] oldDirections = directions;
		final long[][] oldReachable = reachable;
		// multiplyExact throws instead of wrapping to a negative length; rehashing moves the
		// existing arrays without copying them.
		starts = new long[Math.multiplyExact(oldStarts.length, 2)];
		directions = new byte[starts.length];
		reachable = new long[starts.length][];
		for (int index = 0; index < oldReachable.length; index++) {
			if (oldReachable[index] != null) {
				insert(oldDirections[index], oldStarts[index], oldReachable[index]);
			}
		}
	}

	private void insert(final int direction, final long start, final long[] values) {
		final int mask = reachable.length - 1;
		int index = mix(start, direction) & mask;
		while (reachable[index] != null) {
			index = (index + 1) & mask;
		}
		starts[index] = start;
		directions[index] = (byte) direction;
		reachable[index] = values;
	}

	/**
	 * Folds the direction into the start id and scrambles the bits, so that the same start in both
	 * directions, and neighbouring ids, land in different slots.
	 */
	private static int mix(final long start, final int direction) {
		long value = start ^ 0x9E3779B97F4A7C15L * (direction + 1L);
		value ^= value >>> 33;
		value *= 0xFF51AFD7ED558CCDL;
		value ^= value >>> 33;
		value *= 0xC4CEB9FE1A85EC53L;
		value ^= value >>> 33;
		return (int) value;
	}

	/** Detach from the owner, deterministically release all values, and publish run-scoped counters once. */
	void close() {
		// Repeated calls do nothing, so counters are published and the budget is released only
		// once.
		if (closed) {
			return;
		}
		closed = true;
		row.unregisterPathEstimateMemo(this);
		// Totals are read before the fields are cleared, so the release and the metrics see the
		// pre-close amounts.
		final int releasedEntries = size;
		final long releasedValues = storedValues;
		starts = null;
		directions = null;
		reachable = null;
		size = 0;
		storedValues = 0;
		budget.release(releasedEntries, releasedValues);

		// After close, find sees a null table, so lookup counts a miss and observedReachableSize
		// returns -1.
		LmdbNativeExplain.addRuntimeMetric(telemetryTarget, "nativePathTraversalsActual", traversals);
		LmdbNativeExplain.addRuntimeMetric(telemetryTarget, "nativePathMemoHitsActual", hits);
		LmdbNativeExplain.addRuntimeMetric(telemetryTarget, "nativePathMemoMissesActual", misses);
		LmdbNativeExplain.addRuntimeMetric(telemetryTarget, "nativePathMemoStoresActual", stores);
		LmdbNativeExplain.addRuntimeMetric(telemetryTarget, "nativePathMemoBypassesActual", bypasses);
		LmdbNativeExplain.addRuntimeMetric(telemetryTarget, "nativePathMemoReleasedEntriesActual", releasedEntries);
		LmdbNativeExplain.addRuntimeMetric(telemetryTarget, "nativePathMemoReleasedValuesActual", releasedValues);
	}

}
