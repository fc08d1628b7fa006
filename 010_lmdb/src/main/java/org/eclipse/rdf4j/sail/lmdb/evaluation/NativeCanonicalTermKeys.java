/*
 * Gives term ids canonical keys so that equal values share one key. Catalog ids and
 * runtime-interned ids are resolved to their value, which maps to its store id when the store has
 * one, and otherwise to the first id seen for that value. Results are cached per id, and all other
 * ids pass through unchanged.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.rdf4j.model.Value;

/** Maps catalog and runtime-interned ids to canonical term keys, preferring store ids. */
final class NativeCanonicalTermKeys {
	private final NativeLmdbQuerySource store;
	private final PlanValueCatalog catalog;
	private final NativeExecutionContext context;
	private final ConcurrentHashMap<Long, Long> syntheticKeys = new ConcurrentHashMap<>();
	private final HashMap<Value, Long> absentRepresentatives = new HashMap<>();

	NativeCanonicalTermKeys(NativeLmdbQuerySource store, PlanValueCatalog catalog, NativeExecutionContext context) {
		this.store = store;
		this.catalog = catalog;
		this.context = context;
	}

	long key(long id) {
		// The unbound markers -1 and 0 are returned as they are.
		if (id == -1L || id == 0) {
			return id;
		}
		if (catalog.contains(id)) {
			return syntheticKey(id, catalog.valueOf(id));
		}
		Value runtimeValue = context.internedValueOf(id);
		return runtimeValue == null ? id : syntheticKey(id, runtimeValue);
	}

	private long syntheticKey(long id, Value value) {
		Long key = syntheticKeys.get(id);
		return key != null ? key : normalize(id, value);
	}

	/**
	 * syntheticKey reads without locking, and this method checks the cache again under the lock.
	 * For example, ids 7 and 9 holding the same value that is absent from the store both map to 7.
	 */
	private synchronized long normalize(long id, Value value) {
		Long known = syntheticKeys.get(id);
		if (known != null) {
			return known;
		}
		long key = context.valueResolver(store, catalog).storeId(value);
		if (key == -1L) {
			Long representative = absentRepresentatives.get(value);
			if (representative == null) {
				absentRepresentatives.put(value, id);
				key = id;
			} else {
				key = representative;
			}
		}
		syntheticKeys.put(id, key);
		return key;
	}
}
