package org.eclipse.rdf4j.query;

import java.util.Objects;

import org.eclipse.rdf4j.model.Value;

/**
 * Base class of binding sets: answers the name, value and size questions from {@link #getBinding(String)} and the
 * iterator, and gives the equality and hash code that all binding sets share.
 */
public abstract class AbstractBindingSet implements BindingSet {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean hasBinding(String bindingName) {
		return getBinding(bindingName) != null;
	}

	@Override
	public Value getValue(String bindingName) {
		Binding binding = getBinding(bindingName);
		return binding == null ? null : binding.getValue();
	}

	@Override
	public int size() {
		int size = 0;
		for (Binding ignored : this) {
			size++;
		}
		return size;
	}

	/**
	 * Equal to any binding set that binds the same names to equal values.
	 */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof BindingSet set) || set.size() != size()) {
			return false;
		}
		for (Binding binding : this) {
			if (!Objects.equals(binding.getValue(), set.getValue(binding.getName()))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The sum over the bindings of name and value hashes, the same for all binding sets.
	 */
	@Override
	public int hashCode() {
		int hash = 0;
		for (Binding binding : this) {
			hash += binding.getName().hashCode() ^ Objects.hashCode(binding.getValue());
		}
		return hash;
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder("[");
		for (Binding binding : this) {
			if (text.length() > 1) {
				text.append(';');
			}
			text.append(binding.getName()).append('=').append(binding.getValue());
		}
		return text.append(']').toString();
	}
}
