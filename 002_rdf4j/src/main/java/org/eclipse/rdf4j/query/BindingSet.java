package org.eclipse.rdf4j.query;

import java.io.Serializable;
import java.util.Set;

import org.eclipse.rdf4j.model.Value;

/**
 * A set of {@link Binding}s, at most one per variable name. Two binding sets are equal when they bind the same names
 * to equal values.
 */
public interface BindingSet extends Iterable<Binding>, Serializable {

	/**
	 * The names of the variables this set binds.
	 */
	Set<String> getBindingNames();

	/**
	 * The binding of the named variable, or null when it is not bound.
	 */
	Binding getBinding(String bindingName);

	/**
	 * Whether the named variable is bound.
	 */
	boolean hasBinding(String bindingName);

	/**
	 * The value of the named variable, or null when it is not bound.
	 */
	Value getValue(String bindingName);

	/**
	 * The number of bindings.
	 */
	int size();

	/**
	 * Whether the set holds no binding.
	 */
	default boolean isEmpty() {
		return size() == 0;
	}

	/**
	 * Whether the two sets agree on every name that both bind.
	 */
	default boolean isCompatible(BindingSet other) {
		return QueryResults.bindingSetsCompatible(this, other);
	}

	@Override
	boolean equals(Object o);

	@Override
	int hashCode();
}
