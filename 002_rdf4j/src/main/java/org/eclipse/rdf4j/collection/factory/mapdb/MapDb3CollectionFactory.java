/*
 * Makes maps and sets that start as HashMap and HashSet and switch to MapDB collections once they
 * grow past the threshold. All spilled collections of one factory live in a single store, opened
 * on the first spill and told apart by a shared counter. Close closes that store, and a later
 * spill would open a new one. The binding-set sets and queues built from row functions are
 * inherited from the heap factory and never spill, while createSetOfBindingSets without arguments
 * and the compatibility index go through createSet and createMap and can spill.
 */
package org.eclipse.rdf4j.collection.factory.mapdb;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.rdf4j.collection.factory.impl.DefaultCollectionFactory;
import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.Serializer;

/**
 * A collection factory whose maps and sets keep up to {@code iterationCacheSyncThreshold} entries on the heap and
 * move to a MapDB store on a temporary file once they grow past it, written with Java serialization, so spilled keys
 * and values must be serializable. Closing the factory closes the store and deletes its file.
 */
public class MapDb3CollectionFactory extends DefaultCollectionFactory {

	/**
	 * This value is compared with the collection size after each insert. With a threshold of 2 the
	 * third distinct entry spills, and a threshold of 0 or below spills on the first entry.
	 */
	private final long iterationCacheSyncThreshold;
	private DB db;
	/**
	 * Shared by maps and sets so that names never repeat in the store; for example, a map spilling
	 * first is named "map0" and a set spilling next is "set1".
	 */
	private int collections;

	public MapDb3CollectionFactory(long iterationCacheSyncThreshold) {
		this.iterationCacheSyncThreshold = iterationCacheSyncThreshold;
	}

	@Override
	public <K, V> Map<K, V> createMap() {
		return new SpillingMap<>();
	}

	@Override
	public <T> Set<T> createSet() {
		return new SpillingSet<>();
	}

	@Override
	public void close() {
		if (db != null) {
			db.close();
			db = null;
		}
	}

	private DB db() {
		if (db == null) {
			// The store is created only on the first spill, so a factory whose collections stay
			// under the threshold creates no file.
			db = DBMaker.tempFileDB().fileMmapEnableIfSupported().deleteFilesAfterClose().make();
		}
		return db;
	}

	private final class SpillingMap<K, V> extends AbstractMap<K, V> {

		private Map<K, V> entries = new HashMap<>();
		private boolean spilled;

		@Override
		public int size() {
			return entries.size();
		}

		@Override
		public boolean containsKey(Object key) {
			return entries.containsKey(key);
		}

		@Override
		public V get(Object key) {
			return entries.get(key);
		}

		@Override
		public V put(K key, V value) {
			V old = entries.put(key, value);
			// The check runs after the put, so the entry that triggers the spill is copied as
			// well. Replacing an existing key does not grow the size and so never triggers a
			// spill. Once spilled, the map stays on disk even if it shrinks.
			if (!spilled && entries.size() > iterationCacheSyncThreshold) {
				@SuppressWarnings("unchecked")
				Map<K, V> disk = (Map<K, V>) db()
						.hashMap("map" + collections++, Serializer.JAVA, Serializer.JAVA)
						.create();
				// Entries are copied before the swap so none are lost. From then on every read and
				// write, including the entrySet used by AbstractMap, goes to the disk map.
				disk.putAll(entries);
				entries = disk;
				spilled = true;
			}
			return old;
		}

		@Override
		public V remove(Object key) {
			return entries.remove(key);
		}

		@Override
		public void clear() {
			entries.clear();
		}

		@Override
		public Set<Entry<K, V>> entrySet() {
			return entries.entrySet();
		}
	}

	private final class SpillingSet<T> extends AbstractSet<T> {

		private Set<T> elements = new HashSet<>();
		private boolean spilled;

		@Override
		public int size() {
			return elements.size();
		}

		@Override
		public boolean contains(Object element) {
			return elements.contains(element);
		}

		@Override
		public boolean add(T element) {
			boolean added = elements.add(element);
			// The same rule as for maps: a spill happens once, after the add that passes the
			// threshold.
			if (!spilled && elements.size() > iterationCacheSyncThreshold) {
				@SuppressWarnings("unchecked")
				Set<T> disk = (Set<T>) db().hashSet("set" + collections++, Serializer.JAVA).create();
				disk.addAll(elements);
				elements = disk;
				spilled = true;
			}
			return added;
		}

		@Override
		public boolean remove(Object element) {
			return elements.remove(element);
		}

		@Override
		public void clear() {
			elements.clear();
		}

		@Override
		public Iterator<T> iterator() {
			return elements.iterator();
		}
	}
}
