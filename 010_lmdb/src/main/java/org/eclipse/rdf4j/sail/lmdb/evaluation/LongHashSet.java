package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Arrays;
import java.util.HashMap;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.model.Value;

/**
 * An open-addressing hash set of packed LMDB term ids. It stores primitive longs only and never boxes or allocates
 * per inserted value. Linear probing with an inlined Murmur3 mix is used, and the table grows once it is half full.
 * {@link #EMPTY} marks free slots; a value whose key equals it is tracked separately.
 */
@Experimental
final class LongHashSet {

	/** Reserved empty-slot marker. */
	static final long EMPTY = Long.MIN_VALUE;

	final NativeTermAuthority authority;
	final boolean canonicalKeys;
	final HashMap<Value, Long> nonCanonicalValues;
	long[] table;
	int size;
	int threshold;
	/**
	 * A key equal to EMPTY cannot be stored in the table, so it is tracked by this flag.
	 * emptyRepresentative holds the value that produced that key, which can differ from the key
	 * when keys are canonical.
	 */
	boolean containsEmptySentinel;
	long emptyRepresentative = EMPTY;

	LongHashSet(int expectedSize) {
		this(expectedSize, null);
	}

	LongHashSet(int expectedSize, NativeTermAuthority authority) {
		this.authority = authority;
		this.canonicalKeys = authority != null && authority.supportsCanonicalTermKeys();
		this.nonCanonicalValues = authority != null && !canonicalKeys ? new HashMap<>() : null;
		int capacity = 1;
		// Capacity is the smallest power of two of at least twice expectedSize, and at least 4.
		// For expectedSize 5 that is 16 slots with threshold 8.
		while (capacity < expectedSize * 2) {
			capacity <<= 1;
		}
		table = new long[Math.max(4, capacity)];
		Arrays.fill(table, EMPTY);
		threshold = table.length >>> 1;
	}

	/** Adds {@code value}; returns {@code true} when it was not already present. Capacity grows automatically. */
	boolean add(long value) {
		return add(value, null);
	}

	private boolean add(long value, NativeCancellationToken cancellation) {
		// Non-canonical ids are deduplicated by their Value first. A second id for the same term
		// is rejected before it reaches the table.
		if (isNonCanonical(value)) {
			Value term = authority.valueOf(value);
			if (term != null && nonCanonicalValues.putIfAbsent(term, value) != null) {
				return false;
			}
		}
		return addRaw(value, cancellation);
	}

	private boolean addRaw(long value) {
		return addRaw(value, null);
	}

	private boolean addRaw(long value, NativeCancellationToken cancellation) {
		// The table stores the original value but probes by canonical key. Ids naming the same
		// term therefore share a probe run, where sameKey matches them.
		long key = canonicalKeys ? authority.canonicalTermKey(value) : value;
		if (key == EMPTY) {
			boolean added = !containsEmptySentinel;
			containsEmptySentinel = true;
			if (added) {
				emptyRepresentative = value;
				size++;
			}
			return added;
		}
		// Growing at half full keeps empty slots in the table, so the probe below always ends.
		if (size >= threshold) {
			rehash(cancellation);
		}
		long[] t = table;
		int mask = t.length - 1;
		int i = mix(key) & mask;
		int tick = 0;
		while (true) {
			// Polling happens only when a token is passed. Rehash and remove reinsert without one.
			if (cancellation != null) {
				cancellation.poll(tick);
				LmdbNativeProbeDeadline.poll(tick++);
			}
			long current = t[i];
			if (current == EMPTY) {
				t[i] = value;
				size++;
				return true;
			}
			if (sameKey(current, value)) {
				return false;
			}
			i = (i + 1) & mask;
		}
	}

	/** Returns a copy of the distinct values (no particular order). */
	long[] values() {
		// size includes the sentinel entry, so the array is filled exactly.
		long[] result = new long[size];
		int i = 0;
		if (containsEmptySentinel) {
			result[i++] = emptyRepresentative;
		}
		for (long value : table) {
			if (value != EMPTY) {
				result[i++] = value;
			}
		}
		return result;
	}

	/** Removes all entries, keeping the current table, for reuse. */
	void clear() {
		// The table and threshold are kept. emptyRepresentative is read only while
		// containsEmptySentinel is set.
		Arrays.fill(table, EMPTY);
		size = 0;
		containsEmptySentinel = false;
		if (nonCanonicalValues != null) {
			nonCanonicalValues.clear();
		}
	}

	/** Whether {@code value} is present. */
	boolean contains(long value) {
		if (isNonCanonical(value)) {
			Value term = authority.valueOf(value);
			return term != null ? nonCanonicalValues.containsKey(term) : containsRaw(value);
		}
		return containsRaw(value);
	}

	private boolean containsRaw(long value) {
		long key = canonicalKeys ? authority.canonicalTermKey(value) : value;
		if (key == EMPTY) {
			return containsEmptySentinel;
		}
		long[] t = table;
		int mask = t.length - 1;
		int i = mix(key) & mask;
		while (true) {
			long current = t[i];
			if (current == EMPTY) {
				return false;
			}
			if (sameKey(current, value)) {
				return true;
			}
			i = (i + 1) & mask;
		}
	}

	/** Removes {@code value} when present and reinserts any following entries of the same probe run. */
	boolean remove(long value) {
		boolean removed = removeRaw(value);
		if (removed && isNonCanonical(value)) {
			Value term = authority.valueOf(value);
			if (term != null) {
				nonCanonicalValues.remove(term);
			}
		}
		return removed;
	}

	private boolean removeRaw(long value) {
		long key = canonicalKeys ? authority.canonicalTermKey(value) : value;
		if (key == EMPTY) {
			if (!containsEmptySentinel) {
				return false;
			}
			containsEmptySentinel = false;
			size--;
			return true;
		}
		long[] t = table;
		int mask = t.length - 1;
		int i = mix(key) & mask;
		while (true) {
			long current = t[i];
			if (current == EMPTY) {
				return false;
			}
			if (sameKey(current, value)) {
				t[i] = EMPTY;
				size--;
				// Later entries of the same run are taken out and re-added. Otherwise a lookup
				// would stop at the new hole and miss them. size is decremented here because
				// addRaw increments it again.
				int scan = (i + 1) & mask;
				while (t[scan] != EMPTY) {
					long displaced = t[scan];
					t[scan] = EMPTY;
					size--;
					addRaw(displaced);
					scan = (scan + 1) & mask;
				}
				return true;
			}
			i = (i + 1) & mask;
		}
	}

	/** Returns the number of distinct values in the set. */
	long size() {
		return size;
	}

	/** Adds every value present in {@code other}. */
	void addAll(LongHashSet other) {
		addAll(other, new NativeCancellationToken());
	}

	void addAll(LongHashSet other, NativeCancellationToken cancellation) {
		try (NativeExecutionPhaseEvent.Span phase = NativeExecutionPhaseEvent.start("distinct", cancellation)) {
			addAllUnmeasured(other, cancellation);
			phase.complete();
		}
	}

	private void addAllUnmeasured(LongHashSet other, NativeCancellationToken cancellation) {
		cancellation.check();
		LmdbNativeProbeDeadline.poll(0);
		if (other.containsEmptySentinel) {
			long value = other.emptyRepresentative;
			// Ids from a set with a different authority token are translated with importId before
			// being added.
			add(authority != null && other.authority != null && authority.token() != other.authority.token()
					? authority.importId(other.authority, value)
					: value,
					cancellation);
		}
		int tick = 0;
		for (long value : other.table) {
			cancellation.poll(tick++);
			LmdbNativeProbeDeadline.poll(tick - 1);
			if (value != EMPTY) {
				long imported = authority != null && other.authority != null
						&& authority.token() != other.authority.token() ? authority.importId(other.authority, value)
								: value;
				if (size >= threshold) {
					rehash(cancellation);
				}
				add(imported, cancellation);
			}
		}
		cancellation.check();
		LmdbNativeProbeDeadline.poll(0);
	}

	/** Doubles the table and reinserts the live entries. */
	void rehash() {
		rehash(null);
	}

	private void rehash(NativeCancellationToken cancellation) {
		long[] old = table;
		table = new long[old.length << 1];
		Arrays.fill(table, EMPTY);
		threshold = table.length >>> 1;
		// The sentinel entry lives outside the table, so the count restarts at 1 for it. addRaw
		// recounts the table entries.
		size = containsEmptySentinel ? 1 : 0;
		int tick = 0;
		for (long value : old) {
			if (cancellation != null) {
				cancellation.poll(tick++);
				LmdbNativeProbeDeadline.poll(tick - 1);
			}
			if (value != EMPTY) {
				addRaw(value, cancellation);
			}
		}
	}

	private boolean isNonCanonical(long value) {
		// EMPTY, -1 and 0 are never routed to the Value side map.
		if (authority == null || canonicalKeys || value == EMPTY || value == -1L || value == 0L) {
			return false;
		}
		NativeTermRef term = authority.termRef(value);
		return term == null || term.canonicalId().isEmpty();
	}

	private boolean sameKey(long left, long right) {
		// With canonical keys, two different ids can name the same RDF term, so equality falls
		// back to the authority.
		return left == right || canonicalKeys && authority.sameRdfTerm(left, right);
	}

	/** Murmur3 64-bit finalizer mapping a packed id to a 32-bit probe hash. */
	static int mix(long key) {
		key ^= key >>> 33;
		key *= 0xff51afd7ed558ccdL;
		key ^= key >>> 33;
		key *= 0xc4ceb9fe1a85ec53L;
		key ^= key >>> 33;
		return (int) key;
	}
}
