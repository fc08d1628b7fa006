package org.eclipse.rdf4j.sail.lmdb;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.rdf4j.model.Namespace;
import org.eclipse.rdf4j.model.impl.SimpleNamespace;

/**
 * The namespaces of a store, kept in memory and persisted as a whole snapshot into the triple store, inside the write
 * transaction of the statements they were changed with.
 */
class NamespaceStore implements Iterable<Namespace> {

	private final Map<String, String> namespaces = new LinkedHashMap<>();

	NamespaceStore(TripleStore tripleStore) throws IOException {
		namespaces.putAll(tripleStore.readNamespaces());
	}

	NamespaceStore(java.io.File dir, TripleStore tripleStore) throws IOException {
		this(tripleStore);
	}

	/** Drops the namespaces held in memory; the triple store keeps the committed ones. */
	synchronized void close() {
		namespaces.clear();
	}

	synchronized String getNamespace(String prefix) {
		return namespaces.get(prefix);
	}

	synchronized void setNamespace(String prefix, String namespace) {
		namespaces.put(prefix, namespace);
	}

	synchronized void removeNamespace(String prefix) {
		namespaces.remove(prefix);
	}

	synchronized void clear() {
		namespaces.clear();
	}

	/** A copy of the namespaces by prefix. */
	synchronized Map<String, String> snapshot() {
		return new LinkedHashMap<>(namespaces);
	}

	/** Puts back the namespaces of a snapshot, dropping what was changed since. */
	synchronized void restore(Map<String, String> snapshot) {
		namespaces.clear();
		namespaces.putAll(snapshot);
	}

	@Override
	public synchronized Iterator<Namespace> iterator() {
		return snapshot().entrySet()
				.stream()
				.<Namespace>map(e -> new SimpleNamespace(e.getKey(), e.getValue()))
				.iterator();
	}
}
