package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.LongUnaryOperator;

import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.sail.lmdb.LmdbQueryMemoryManager;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelCancelledException;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelCancellation;

/**
 * Counts per group of id keys: one count per channel, either the sum of the weights of the inputs that are bound
 * (not -1) or, for a distinct channel, the number of distinct inputs. Keys and distinct inputs pass through the
 * canonical-key operator first, so equal terms under different ids count as one. After {@link #finish()} the
 * groups are read back in ascending key order, each as the key followed by its counts.
 */
final class NativeCountGroupStore implements AutoCloseable {

	/** Bytes taken per group and per distinct input, as charged to the query's ledger. */
	private static final long GROUP_BYTES = 96L;
	private static final long INPUT_BYTES = 48L;

	private final int keyWidth;
	private final boolean[] distinct;
	private final LongUnaryOperator canonical;
	private final KernelCancellation cancellation;
	private final LmdbQueryMemoryManager.QueryLedger ledger;
	private final Map<Key, Group> groups = new HashMap<>();
	private LmdbQueryMemoryManager.Reservation reservation;
	private List<Map.Entry<Key, Group>> sorted;
	private int position;
	private boolean closed;

	private record Key(long[] ids) {
		@Override
		public boolean equals(Object other) {
			return other instanceof Key key && Arrays.equals(ids, key.ids);
		}

		@Override
		public int hashCode() {
			return Arrays.hashCode(ids);
		}
	}

	private static final class Group {
		final long[] counts;
		final Set<Long>[] seen;

		@SuppressWarnings("unchecked")
		Group(int channels) {
			counts = new long[channels];
			seen = new Set[channels];
		}
	}

	NativeCountGroupStore(int keyWidth, boolean[] distinct, LongUnaryOperator canonical,
			KernelCancellation cancellation, LmdbQueryMemoryManager.QueryLedger ledger) {
		this.keyWidth = keyWidth;
		this.distinct = distinct.clone();
		this.canonical = canonical;
		this.cancellation = cancellation;
		this.ledger = ledger;
	}

	/** The byte budget of grouped counts, system property {@code rdf4j.lmdb.native.countGroups.maxBytes}. */
	static long configuredMaxBytes() {
		return Long.getLong("rdf4j.lmdb.native.countGroups.maxBytes", 64L << 20);
	}

	/** Whether grouped counts run natively, system property {@code rdf4j.lmdb.native.countGroups.enabled}. */
	static boolean enabled() {
		return Boolean.parseBoolean(System.getProperty("rdf4j.lmdb.native.countGroups.enabled", "true"));
	}

	/** Adds the weight of one single-key row to channel 0, or only its group when the input is unbound. */
	void addSingleCount(long key, long input, long weight) {
		Group group = group(new long[] { key });
		if (input != -1L) {
			count(group, 0, input, weight);
		}
	}

	/** Adds one row to every channel, the bound inputs only. */
	void add(long[] keys, long[] inputs, long weight) {
		Group group = group(keys);
		for (int channel = 0; channel < inputs.length; channel++) {
			if (inputs[channel] != -1L) {
				count(group, channel, inputs[channel], weight);
			}
		}
	}

	/** Adds one row to one channel; channel -1 only makes sure the group is there. */
	void addChannel(long[] keys, int channel, long input, long weight) {
		Group group = group(keys);
		if (channel >= 0) {
			count(group, channel, input, weight);
		}
	}

	private Group group(long[] keys) {
		if (closed || sorted != null) {
			throw new IllegalStateException("Count group store is closed or finished");
		}
		if (cancellation != null && cancellation.cancelled()) {
			throw KernelCancelledException.INSTANCE;
		}
		long[] ids = new long[keyWidth];
		for (int i = 0; i < keyWidth; i++) {
			ids[i] = keys[i] == -1L ? -1L : canonical.applyAsLong(keys[i]);
		}
		Key key = new Key(ids);
		Group group = groups.get(key);
		if (group == null) {
			charge(GROUP_BYTES + 8L * (keyWidth + distinct.length));
			group = new Group(distinct.length);
			groups.put(key, group);
		}
		return group;
	}

	private void count(Group group, int channel, long input, long weight) {
		if (channel < distinct.length && distinct[channel]) {
			if (group.seen[channel] == null) {
				group.seen[channel] = new HashSet<>();
			}
			if (group.seen[channel].add(canonical.applyAsLong(input))) {
				charge(INPUT_BYTES);
				group.counts[channel]++;
			}
		} else {
			group.counts[channel] += weight;
		}
	}

	private void charge(long bytes) {
		if (ledger == null) {
			return;
		}
		boolean granted;
		if (reservation == null) {
			reservation = ledger.reserve(bytes, null);
			granted = reservation != null;
		} else {
			granted = reservation.tryGrow(bytes);
		}
		if (!granted) {
			throw new QueryEvaluationException("Grouped counts exceed the query memory budget");
		}
	}

	/** Seals the store and orders its groups by key for reading. */
	void finish() {
		if (sorted != null) {
			return;
		}
		sorted = new ArrayList<>(groups.entrySet());
		sorted.sort((a, b) -> Arrays.compare(a.getKey().ids(), b.getKey().ids()));
		position = 0;
	}

	/** Writes the next group's key and counts into the target; false once every group was read. */
	boolean next(long[] target) {
		finish();
		if (position >= sorted.size()) {
			return false;
		}
		Map.Entry<Key, Group> entry = sorted.get(position++);
		System.arraycopy(entry.getKey().ids(), 0, target, 0, keyWidth);
		long[] counts = entry.getValue().counts;
		System.arraycopy(counts, 0, target, keyWidth, Math.min(counts.length, target.length - keyWidth));
		return true;
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		groups.clear();
		sorted = null;
		if (reservation != null) {
			reservation.close();
			reservation = null;
		}
	}
}
