package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.HashMap;

/**
 * Right-side replay results keyed by the optional correlation values.
 *
 * @param <R> cached replay rows
 */
abstract class NativeOptionalReplayCache<R> {

	private final int[] inputs;
	private final GroupKey lookupKey;
	private final R rejected;
	private final HashMap<GroupKey, R> entries = new HashMap<>();

	NativeOptionalReplayCache(final int[] inputs, final R rejected) {
		this.inputs = inputs;
		// One key is refilled for every lookup, which avoids an allocation per probe.
		this.lookupKey = new GroupKey(new long[inputs.length]);
		this.rejected = rejected;
	}

	final R lookupRows(final long[] row) {
		return entries.get(lookupKey.refill(row, inputs));
	}

	/**
	 * Returns {@code true} when {@code rows} is the sentinel in {@link #reject(GroupKey)}.
	 */
	final boolean isRejected(final R rows) {
		// Identity comparison: only the shared sentinel counts, not an equal value.
		return rows == rejected;
	}

	/**
	 * Keys passed to publish or reject must be copies, because lookupKey changes on the next
	 * lookup.
	 */
	final GroupKey copyLookupKey() {
		return lookupKey.storedCopy();
	}

	final void publish(final GroupKey key, final R rows) {
		entries.put(key, rows);
	}

	final void reject(final GroupKey key) {
		entries.put(key, rejected);
	}

	final void clearEntries() {
		entries.clear();
	}
}
