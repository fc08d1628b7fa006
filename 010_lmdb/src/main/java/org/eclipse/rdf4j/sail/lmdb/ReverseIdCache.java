/*
 * Maps keys to cached ids, keeping with each entry its hash, a ValueStoreRevision and a
 * negative-scope object, split into one bank or five banks chosen from a position mask. A capacity
 * of zero or less keeps entries in one ConcurrentHashMap per bank with no bound; otherwise the
 * rounded capacity is split into sets of 4-way buckets that are created on first write. All data
 * lives in a State object: callers read state(), pass it back to get and put, and clear swaps in a
 * fresh State so that puts against the old one are refused.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class ReverseIdCache<K, Q> {

	/**
	 * Lets the cache hash and compare a lookup form Q against stored keys K without building a K;
	 * snapshot turns a Q into a K only for the unbounded maps, which look up by equality.
	 */
	interface KeyAdapter<K, Q> {
		int hash(Q key);

		int keyHash(K key);

		boolean matches(K cached, Q query);

		long lexicalLength(K key);

		K snapshot(Q query);
	}

	/**
	 * Immutable record of one cached mapping; hash is the adapter's keyHash of key, computed once
	 * so bucket probes compare ints before calling matches.
	 */
	static class Entry<K> {

		private final K key;
		private final long id;
		private final int hash;
		private final ValueStoreRevision revision;
		private final Object negativeScope;

		Entry(K key, long id, int hash, ValueStoreRevision revision, Object negativeScope) {
			this.key = key;
			this.id = id;
			this.hash = hash;
			this.revision = revision;
			this.negativeScope = negativeScope;
		}

		final K key() {
			return key;
		}

		final long id() {
			return id;
		}

		final int hash() {
			return hash;
		}

		final ValueStoreRevision revision() {
			return revision;
		}

		final Object negativeScope() {
			return negativeScope;
		}

	}

	// Buckets are 4-way associative and allocated lazily in pages of 256 buckets.
	private static final int WAYS = 4;
	/**
	 * PAGE_SHIFT is 8 and PAGE_MASK 255, so a set number splits into a page index (set >>> 8) and
	 * an offset within that page (set & 255).
	 */
	private static final int PAGE_SHIFT = Integer.numberOfTrailingZeros(256);
	private static final int PAGE_SIZE = 1 << PAGE_SHIFT;
	private static final int PAGE_MASK = PAGE_SIZE - 1;

	static final class State<K> {

		/**
		 * Identity token unique to this State, so the State created by clear never shares it with
		 * an older one.
		 */
		private final Object epoch = new Object();
		private final AtomicReferenceArray<AtomicReferenceArray<Bucket<K>>> pages;
		private final ConcurrentHashMap<K, Entry<K>>[] unbounded;

		private State(int sets, int banks, boolean unlimited) {
			// The page count rounds up: 256 sets need one page, 257 need two; in unlimited mode
			// sets is 0 and the array is empty.
			pages = new AtomicReferenceArray<>(((sets + PAGE_MASK) >>> PAGE_SHIFT));
			unbounded = unlimited ? new ConcurrentHashMap[banks] : null;
			if (unbounded != null) {
				for (int i = 0; i < banks; i++) {
					unbounded[i] = new ConcurrentHashMap<>();
				}
			}
		}

		Object epoch() {
			return epoch;
		}

		/**
		 * Returns the bucket for a global set number; with create false it returns null rather
		 * than allocating. Racing creators compare-and-exchange against null and the loser adopts
		 * the winner's page or bucket, so each slot is installed once.
		 */
		Bucket<K> bucket(int set, boolean create) {
			int pageIndex = set >>> PAGE_SHIFT;
			AtomicReferenceArray<Bucket<K>> page = pages.get(pageIndex);
			if (page == null) {
				if (!create)
					return null;
				AtomicReferenceArray<Bucket<K>> candidate = new AtomicReferenceArray<>(PAGE_SIZE);
				page = pages.compareAndExchange(pageIndex, null, candidate);
				if (page == null)
					page = candidate;
			}
			int offset = set & PAGE_MASK;
			Bucket<K> bucket = page.get(offset);
			if (bucket == null && create) {
				Bucket<K> candidate = new Bucket<>();
				bucket = page.compareAndExchange(offset, null, candidate);
				if (bucket == null)
					bucket = candidate;
			}
			return bucket;
		}
	}

	private final KeyAdapter<K, Q> keys;
	private final int banks;
	private final int sets;
	private final int[] bankOffsets;
	private final int[] bankSets;
	private final boolean unlimited;
	private final long maxLexicalChars;
	private volatile State<K> state;

	ReverseIdCache(int capacity, boolean positionAware, long maxLexicalChars, KeyAdapter<K, Q> keys) {
		this.keys = keys;
		banks = positionAware ? 5 : 1;
		unlimited = capacity <= 0;
		this.maxLexicalChars = maxLexicalChars;
		if (capacity > (1 << 30))
			throw new IllegalArgumentException("Reverse cache capacity exceeds " + (1 << 30) + " entries");
		// Rounds capacity up to a power of two of at least 4 slots: capacity 1000 gives 1024 slots
		// and 256 sets; unlimited mode keeps 0 sets.
		int slots = unlimited ? 0 : 1 << (32 - Integer.numberOfLeadingZeros(Math.max(WAYS, capacity) - 1));
		sets = slots / WAYS;
		bankOffsets = new int[banks];
		bankSets = new int[banks];
		int offset = 0;
		// Sets are dealt out as evenly as possible, lower banks taking the remainder: 256 sets
		// over 5 banks gives 52, 51, 51, 51, 51 at offsets 0, 52, 103, 154, 205.
		for (int bank = 0; bank < banks; bank++) {
			bankOffsets[bank] = offset;
			bankSets[bank] = sets / banks + (bank < sets % banks ? 1 : 0);
			offset += bankSets[bank];
		}
		state = new State<>(sets, banks, unlimited);
	}

	State<K> state() {
		return state;
	}

	boolean isCurrent(State<K> expected) {
		return state == expected;
	}

	boolean isUnbounded() {
		return unlimited;
	}

	int capacity() {
		return sets * WAYS;
	}

	int capacity(int positionMask) {
		return bankSets[bank(positionMask)] * WAYS;
	}

	/**
	 * Reads the State passed in rather than the current one and never allocates a page or bucket;
	 * in unbounded mode the query is first snapshotted to a K for the map lookup.
	 */
	Entry<K> get(State<K> expected, Q query, int positionMask) {
		int bank = bank(positionMask);
		if (unlimited)
			return expected.unbounded[bank].get(keys.snapshot(query));
		// A bank can have no sets: capacity 4 gives one set, so with five banks only bank 0 caches
		// anything.
		if (bankSets[bank] == 0)
			return null;
		int hash = keys.hash(query);
		Bucket<K> bucket = expected.bucket(set(hash, bank), false);
		return bucket == null ? null : bucket.find(query, hash, keys);
	}

	Entry<K> put(State<K> expected, K key, long id, ValueStoreRevision revision, Object negativeScope,
			int positionMask) {
		bank(positionMask);
		// Refused with null when the State was replaced since the caller read it, or when the
		// key's lexical length exceeds maxLexicalChars.
		if (!isCurrent(expected) || keys.lexicalLength(key) > maxLexicalChars)
			return null;
		int hash = keys.keyHash(key);
		Entry<K> entry = new Entry<>(key, id, hash, revision, negativeScope);
		return putEntry(expected, entry, positionMask);
	}

	/**
	 * Stores a prebuilt entry; it is returned even when its bank has no sets and nothing was
	 * stored, so a non-null result only means the entry was not refused.
	 */
	Entry<K> putEntry(State<K> expected, Entry<K> entry, int positionMask) {
		int bank = bank(positionMask);
		if (!isCurrent(expected) || keys.lexicalLength(entry.key()) > maxLexicalChars)
			return null;
		if (unlimited)
			expected.unbounded[bank].put(entry.key(), entry);
		else if (bankSets[bank] != 0)
			expected.bucket(set(entry.hash(), bank), true).put(entry);
		return entry;
	}

	/**
	 * Readers holding the old State can still use it, but isCurrent now fails for it, so later
	 * puts into it are dropped.
	 */
	void clear() {
		state = new State<>(sets, banks, unlimited);
	}

	private int bank(int positionMask) {
		int bank = ValuePosition.cacheBank(positionMask);
		return banks == 1 ? 0 : bank;
	}

	/**
	 * Folds the high half into the low half, then masks for a power-of-two set count or takes an
	 * unsigned remainder otherwise, so negative hashes stay in range: hash -1 spreads to
	 * 0xFFFF0000, which as unsigned is 4294901760 and leaves remainder 0 for 51 sets.
	 */
	private int set(int hash, int bank) {
		hash ^= hash >>> 16;
		int count = bankSets[bank];
		int set = (count & (count - 1)) == 0 ? hash & (count - 1) : Integer.remainderUnsigned(hash, count);
		return bankOffsets[bank] + set;
	}

	/**
	 * The four ways are volatile so find can scan without a lock; writers serialize on the
	 * bucket's monitor, which also guards victim.
	 */
	private static final class Bucket<K> {
		private volatile Entry<K> a;
		private volatile Entry<K> b;
		private volatile Entry<K> c;
		private volatile Entry<K> d;
		private int victim;

		<Q> Entry<K> find(Q query, int hash, KeyAdapter<K, Q> keys) {
			for (int way = 0; way < WAYS; way++) {
				Entry<K> entry = get(way);
				if (entry != null && entry.hash == hash && keys.matches(entry.key, query))
					return entry;
			}
			return null;
		}

		/**
		 * Overwrites an empty way or the way holding an equal key, otherwise evicts round-robin;
		 * victim may overflow to a negative value, but & 3 still yields 0 to 3.
		 */
		synchronized void put(Entry<K> entry) {
			for (int way = 0; way < WAYS; way++) {
				Entry<K> current = get(way);
				if (current == null || current.hash == entry.hash && current.key.equals(entry.key)) {
					set(way, entry);
					return;
				}
			}
			set(victim++ & (WAYS - 1), entry);
		}

		/**
		 * Any way number other than 0 to 2 falls through to d, so callers pass only 0 to 3.
		 */
		@SuppressWarnings("unchecked")
		private Entry<K> get(int way) {
			return switch (way) {
			case 0 -> a;
			case 1 -> b;
			case 2 -> c;
			default -> d;
			};
		}

		private void set(int way, Entry<K> entry) {
			switch (way) {
			case 0 -> a = entry;
			case 1 -> b = entry;
			case 2 -> c = entry;
			default -> d = entry;
			}
		}
	}
}
