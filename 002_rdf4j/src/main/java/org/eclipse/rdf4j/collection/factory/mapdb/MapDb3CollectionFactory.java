package org.eclipse.rdf4j.collection.factory.mapdb;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.rdf4j.collection.factory.impl.DefaultCollectionFactory;

/**
 * A collection factory whose maps keep up to {@code iterationCacheSyncThreshold} entries on the heap and write the
 * values of further entries to a temporary file, keeping only their keys and file offsets in memory. Spilled values
 * must be serializable. Closing the factory deletes its files.
 */
public class MapDb3CollectionFactory extends DefaultCollectionFactory {

	private final long iterationCacheSyncThreshold;
	private final List<SpillingMap<?, ?>> maps = new ArrayList<>();

	public MapDb3CollectionFactory(long iterationCacheSyncThreshold) {
		this.iterationCacheSyncThreshold = iterationCacheSyncThreshold;
	}

	@Override
	public <K, V> Map<K, V> createMap() {
		SpillingMap<K, V> map = new SpillingMap<>(iterationCacheSyncThreshold);
		maps.add(map);
		return map;
	}

	@Override
	public void close() {
		UncheckedIOException failure = null;
		for (SpillingMap<?, ?> map : maps) {
			try {
				map.close();
			} catch (UncheckedIOException e) {
				failure = failure == null ? e : failure;
			}
		}
		maps.clear();
		if (failure != null) {
			throw failure;
		}
	}

	private static final class SpillingMap<K, V> extends AbstractMap<K, V> {

		private final long threshold;
		private final Map<K, V> memory = new HashMap<>();
		private final Map<K, Long> spilled = new HashMap<>();
		private Path file;
		private RandomAccessFile data;

		SpillingMap(long threshold) {
			this.threshold = threshold;
		}

		@Override
		public int size() {
			return memory.size() + spilled.size();
		}

		@Override
		public boolean containsKey(Object key) {
			return memory.containsKey(key) || spilled.containsKey(key);
		}

		@Override
		public V get(Object key) {
			V value = memory.get(key);
			if (value != null || memory.containsKey(key)) {
				return value;
			}
			Long offset = spilled.get(key);
			return offset == null ? null : read(offset);
		}

		@Override
		public V put(K key, V value) {
			if (memory.containsKey(key) || !spilled.containsKey(key) && memory.size() < threshold) {
				return memory.put(key, value);
			}
			V old = get(key);
			spilled.put(key, write(value));
			return old;
		}

		@Override
		public V remove(Object key) {
			if (memory.containsKey(key)) {
				return memory.remove(key);
			}
			Long offset = spilled.remove(key);
			return offset == null ? null : read(offset);
		}

		@Override
		public void clear() {
			memory.clear();
			spilled.clear();
		}

		@Override
		public Set<Entry<K, V>> entrySet() {
			Set<Entry<K, V>> entries = new LinkedHashSet<>(memory.entrySet());
			for (K key : spilled.keySet()) {
				entries.add(new SimpleImmutableEntry<>(key, get(key)));
			}
			return entries;
		}

		private long write(V value) {
			try {
				if (data == null) {
					file = Files.createTempFile("collection-", ".spill");
					data = new RandomAccessFile(file.toFile(), "rw");
				}
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
					out.writeObject(value);
				}
				long offset = data.length();
				data.seek(offset);
				data.writeInt(bytes.size());
				data.write(bytes.toByteArray());
				return offset;
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		@SuppressWarnings("unchecked")
		private V read(long offset) {
			try {
				data.seek(offset);
				byte[] bytes = new byte[data.readInt()];
				data.readFully(bytes);
				try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
					return (V) in.readObject();
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}

		void close() {
			clear();
			try {
				if (data != null) {
					data.close();
					Files.deleteIfExists(file);
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}
}
