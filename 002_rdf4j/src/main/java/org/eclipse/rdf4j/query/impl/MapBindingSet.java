/*
 * Holds one mutable solution in a LinkedHashMap keyed by binding name, so each name has at most
 * one binding. Iteration follows the order in which names were first added. Adding or setting a
 * binding for an existing name replaces it but keeps the name's original position.
 */
package org.eclipse.rdf4j.query.impl;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.AbstractBindingSet;
import org.eclipse.rdf4j.query.Binding;
import org.eclipse.rdf4j.query.MutableBindingSet;

/**
 * A mutable binding set that keeps its bindings in insertion order in a map.
 */
public class MapBindingSet extends AbstractBindingSet implements MutableBindingSet {

	private static final long serialVersionUID = 1L;

	private final Map<String, Binding> bindings;

	public MapBindingSet() {
		this(8);
	}

	/**
	 * @param capacity the number of bindings expected
	 */
	public MapBindingSet(int capacity) {
		// Sizes the map so that capacity entries fit under the default 0.75 load factor without
		// rehashing: capacity 8 gives 8*4/3+1 = 11. Small or negative capacities fall back to 4.
		bindings = new LinkedHashMap<>(Math.max(4, capacity * 4 / 3 + 1));
	}

	@Override
	public void addBinding(Binding binding) {
		bindings.put(binding.getName(), binding);
	}

	@Override
	public void setBinding(String name, Value value) {
		setBinding(new SimpleBinding(name, value));
	}

	@Override
	public void setBinding(Binding binding) {
		bindings.put(binding.getName(), binding);
	}

	@Override
	public void removeBinding(String name) {
		bindings.remove(name);
	}

	@Override
	public Set<String> getBindingNames() {
		// The view is backed by the map, so later adds and removes show through it.
		return Collections.unmodifiableSet(bindings.keySet());
	}

	@Override
	public Binding getBinding(String bindingName) {
		return bindings.get(bindingName);
	}

	@Override
	public boolean hasBinding(String bindingName) {
		return bindings.containsKey(bindingName);
	}

	@Override
	public Iterator<Binding> iterator() {
		return Collections.unmodifiableCollection(bindings.values()).iterator();
	}

	@Override
	public int size() {
		return bindings.size();
	}
}
