package org.eclipse.rdf4j.query.impl;

import java.util.Objects;

import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.Binding;

/**
 * A binding of a name to a value, equal to any other binding with the same name and value.
 */
public class SimpleBinding implements Binding {

	private static final long serialVersionUID = 1L;

	private final String name;

	private final Value value;

	public SimpleBinding(String name, Value value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Value getValue() {
		return value;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Binding binding && name.equals(binding.getName())
				&& Objects.equals(value, binding.getValue());
	}

	@Override
	public int hashCode() {
		return name.hashCode() ^ Objects.hashCode(value);
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}
}
