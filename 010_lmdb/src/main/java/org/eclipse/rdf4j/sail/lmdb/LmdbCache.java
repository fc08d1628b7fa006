package org.eclipse.rdf4j.sail.lmdb;

/**
 * Cache used by LMDB components.
 *
 * @param <K> cache key type
 * @param <V> cached value type
 */
public interface LmdbCache<K, V> {

	/**
	 * Returns a cached value.
	 *
	 * @param key cache key
	 * @return cached value
	 */
	V get(Object key);

	/**
	 * Admits a value into the cache.
	 *
	 * @param key   cache key
	 * @param value value to cache
	 */
	void admit(K key, V value);

	/**
	 * Removes all entries from the cache.
	 */
	void clear();
}
