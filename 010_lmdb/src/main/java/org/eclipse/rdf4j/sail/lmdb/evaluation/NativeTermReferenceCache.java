/*
 * Caches, per term id, the native term reference fetched from the authority and an equivalence id
 * that is shared by ids whose references have equal values. Both live in one open-addressing table
 * with linear probing, a power-of-two length and a three-quarter load limit. The first lookup of
 * an id fills its slot, and later lookups reuse it. When the authority offers canonical term keys,
 * equivalenceId asks the authority directly, and the table is only built on the first termRef
 * call.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.HashMap;

/**
 * Cache of native-term references and equivalence identifiers, keyed by term id in an open-addressing table.
 */
final class NativeTermReferenceCache {

	private static final byte OCCUPIED = 1;

	private final NativeTermAuthority authority;
	private final boolean canonicalKeys;
	/**
	 * Maps a term value, or a MissingTerm for an id with no reference, to its equivalence id, so
	 * ids with equal values get the same number.
	 */
	private HashMap<Object, Long> equivalenceIds;
	private long[] ids;
	private NativeTermRef[] refs;
	private long[] equivalents;
	private byte[] states;
	private int size;
	private int threshold = 192;
	private long nextEquivalenceId = 1L;

	NativeTermReferenceCache(final NativeTermAuthority authority) {
		this.authority = authority;
		this.canonicalKeys = authority.supportsCanonicalTermKeys();
		if (!canonicalKeys) {
			allocateValueCache();
		}
	}

	private void allocateValueCache() {
		equivalenceIds = new HashMap<>();
		ids = new long[256];
		refs = new NativeTermRef[256];
		equivalents = new long[256];
		states = new byte[256];
	}

	NativeTermRef termRef(final long id) {
		// Ids -1 and 0 are never cached and yield null here; equivalenceId returns -1 for them.
		if (id == -1L || id == 0L) {
			return null;
		}
		if (ids == null) {
			allocateValueCache();
		}
		int slot = slot(id);
		if ((states[slot] & OCCUPIED) == 0) {
			slot = insert(id, slot);
		}
		return refs[slot];
	}

	long equivalenceId(final long id) {
		if (id == -1L || id == 0L) {
			return -1L;
		}
		if (canonicalKeys) {
			return authority.canonicalTermKey(id);
		}
		int slot = slot(id);
		if ((states[slot] & OCCUPIED) == 0) {
			slot = insert(id, slot);
		}
		return equivalents[slot];
	}

	private int insert(final long id, int slot) {
		if (size >= threshold) {
			grow();
			// The slot must be found again because the one computed before growing indexes the old
			// arrays.
			slot = slot(id);
		}
		ids[slot] = id;
		final NativeTermRef ref = refs[slot] = authority.termRef(id);
		// A missing reference gets a key that equals only MissingTerm keys with the same id, so
		// each missing id gets its own equivalence id.
		final Object value = ref != null ? ref.value() : new MissingTerm(id);
		Long equivalent = equivalenceIds.get(value);
		if (equivalent == null) {
			equivalent = nextEquivalenceId++;
			equivalenceIds.put(value, equivalent);
		}
		equivalents[slot] = equivalent;
		states[slot] = OCCUPIED;
		size++;
		return slot;
	}

	private int slot(final long id) {
		// Masking works because the length stays a power of two. Probing stops at a free slot or
		// at the slot already holding id, and the load limit guarantees that a free slot exists.
		int slot = mix(id) & (ids.length - 1);
		while ((states[slot] & OCCUPIED) != 0 && ids[slot] != id) {
			slot = (slot + 1) & (ids.length - 1);
		}
		return slot;
	}

	private void grow() {
		final long[] oldIds = ids;
		final NativeTermRef[] oldRefs = refs;
		final long[] oldEquivalents = equivalents;
		final byte[] oldStates = states;
		final int capacity = oldIds.length << 1;
		ids = new long[capacity];
		refs = new NativeTermRef[capacity];
		equivalents = new long[capacity];
		states = new byte[capacity];
		// For example, 256 slots double to 512 with a limit of 384.
		threshold = (capacity * 3) >>> 2;
		for (int i = 0; i < oldIds.length; i++) {
			if ((oldStates[i] & OCCUPIED) != 0) {
				final int slot = slot(oldIds[i]);
				ids[slot] = oldIds[i];
				refs[slot] = oldRefs[i];
				equivalents[slot] = oldEquivalents[i];
				states[slot] = oldStates[i];
			}
		}
	}

	private static int mix(long value) {
		// Folds high bits into the low bits kept by the mask, so nearby ids spread across the
		// table.
		value ^= value >>> 33;
		value *= 0xff51afd7ed558ccdL;
		value ^= value >>> 33;
		value *= 0xc4ceb9fe1a85ec53L;
		value ^= value >>> 33;
		return (int) value;
	}

	private static final class MissingTerm {
		private final long id;

		private MissingTerm(final long id) {
			this.id = id;
		}

		@Override
		public int hashCode() {
			return Long.hashCode(id);
		}

		@Override
		public boolean equals(final Object object) {
			return object instanceof MissingTerm && id == ((MissingTerm) object).id;
		}
	}
}
