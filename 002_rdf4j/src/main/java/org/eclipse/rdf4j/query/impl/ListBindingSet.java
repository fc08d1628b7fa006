/*
 * Holds one solution as two index-aligned lists, where position i pairs names.get(i) with
 * values.get(i), and a null value leaves that name unbound. Every query scans the lists, so
 * lookups take time linear in the number of names. Bindings and name sets are built afresh on each
 * call rather than stored.
 */
package org.eclipse.rdf4j.query.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.AbstractBindingSet;
import org.eclipse.rdf4j.query.Binding;

/**
 * An immutable binding set over two parallel lists: names and values. A name whose value is null is not bound.
 */
public class ListBindingSet extends AbstractBindingSet {

	private static final long serialVersionUID = 1L;

	private final List<String> names;

	private final List<? extends Value> values;

	public ListBindingSet(List<String> names, Value... values) {
		this(names, Arrays.asList(values));
	}

	public ListBindingSet(List<String> names, List<? extends Value> values) {
		// Enforces the index alignment that every method below relies on.
		if (names.size() != values.size()) {
			throw new IllegalArgumentException("names and values differ in size");
		}
		// Both lists are stored without copying, so changes made through the caller's references
		// show up here.
		this.names = names;
		this.values = values;
	}

	@Override
	public Set<String> getBindingNames() {
		Set<String> bound = new LinkedHashSet<>();
		for (int i = 0; i < names.size(); i++) {
			if (values.get(i) != null) {
				bound.add(names.get(i));
			}
		}
		return bound;
	}

	@Override
	public Binding getBinding(String bindingName) {
		Value value = getValue(bindingName);
		return value == null ? null : new SimpleBinding(bindingName, value);
	}

	@Override
	public Value getValue(String bindingName) {
		// indexOf finds the first occurrence, so when a name is repeated only its first position
		// decides the value.
		int index = names.indexOf(bindingName);
		return index < 0 ? null : values.get(index);
	}

	@Override
	public boolean hasBinding(String bindingName) {
		return getValue(bindingName) != null;
	}

	@Override
	public Iterator<Binding> iterator() {
		List<Binding> bindings = new ArrayList<>(names.size());
		for (int i = 0; i < names.size(); i++) {
			if (values.get(i) != null) {
				bindings.add(new SimpleBinding(names.get(i), values.get(i)));
			}
		}
		return bindings.iterator();
	}

	@Override
	public int size() {
		int size = 0;
		// Counts only non-null values: names [a, b] with values [v, null] give size 1.
		for (Value value : values) {
			if (value != null) {
				size++;
			}
		}
		return size;
	}
}
