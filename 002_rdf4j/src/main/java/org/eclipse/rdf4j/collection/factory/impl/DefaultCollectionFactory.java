/*
 * Supplies plain heap collections: HashMap, HashSet and ArrayDeque, which works first-in first-out
 * when used through Queue. The row-access functions are ignored because rows are held as the
 * BindingSet objects themselves, so duplicates are judged by their equals and hashCode. The
 * compatibility index and getSpillFileBytes come from the interface defaults, which means the
 * spill size here is always empty.
 */
package org.eclipse.rdf4j.collection.factory.impl;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.eclipse.rdf4j.collection.factory.api.CollectionFactory;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.MutableBindingSet;

/**
 * Makes plain collections on the heap; there is nothing to release on close.
 */
public class DefaultCollectionFactory implements CollectionFactory {

	@Override
	public <K, V> Map<K, V> createMap() {
		return new HashMap<>();
	}

	@Override
	public <T> Set<T> createSet() {
		return new HashSet<>();
	}

	@Override
	public Set<BindingSet> createSetOfBindingSets(Supplier<MutableBindingSet> newBindingSet,
			Function<String, Predicate<BindingSet>> getHas, Function<String, Function<BindingSet, Value>> getGet,
			Function<String, BiConsumer<Value, MutableBindingSet>> getSet) {
		return new HashSet<>();
	}

	@Override
	public Queue<BindingSet> createBindingSetQueue(Supplier<MutableBindingSet> newBindingSet,
			Function<String, Predicate<BindingSet>> getHas, Function<String, Function<BindingSet, Value>> getGet,
			Function<String, BiConsumer<Value, MutableBindingSet>> getSet) {
		return new ArrayDeque<>();
	}

	@Override
	public void close() {
	}
}
