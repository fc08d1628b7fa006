package org.eclipse.rdf4j.collection.factory.api;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Queue;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.MutableBindingSet;

/**
 * Makes the collections that an evaluation keeps its intermediate rows in. A factory may keep them off the heap;
 * closing it releases every collection that it made.
 */
public interface CollectionFactory extends AutoCloseable {

	<K, V> Map<K, V> createMap();

	/**
	 * A set of binding sets. The functions tell a factory that stores rows in its own form how to read and write the
	 * named values of a row that {@code newBindingSet} makes.
	 */
	Set<BindingSet> createSetOfBindingSets(Supplier<MutableBindingSet> newBindingSet,
			Function<String, Predicate<BindingSet>> getHas, Function<String, Function<BindingSet, Value>> getGet,
			Function<String, BiConsumer<Value, MutableBindingSet>> getSet);

	default Set<BindingSet> createSetOfBindingSets() {
		return createSet();
	}

	<T> Set<T> createSet();

	/**
	 * A first-in first-out queue of binding sets; the functions are those of
	 * {@link #createSetOfBindingSets(Supplier, Function, Function, Function)}.
	 */
	Queue<BindingSet> createBindingSetQueue(Supplier<MutableBindingSet> newBindingSet,
			Function<String, Predicate<BindingSet>> getHas, Function<String, Function<BindingSet, Value>> getGet,
			Function<String, BiConsumer<Value, MutableBindingSet>> getSet);

	/**
	 * An index that finds the stored rows that may be compatible with a row, over the given shared names.
	 */
	default BindingSetCompatibilityIndex createBindingSetCompatibilityIndex(List<String> sharedBindingNames) {
		Map<Serializable, Serializable> records = createMap();
		return new DefaultBindingSetCompatibilityIndex(records, sharedBindingNames);
	}

	/**
	 * The bytes that the collections of this factory take on disk, where it keeps them there; empty for a factory that
	 * keeps them on the heap.
	 */
	default OptionalLong getSpillFileBytes() {
		return OptionalLong.empty();
	}

	@Override
	void close();
}
