package org.eclipse.rdf4j.query;

import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.impl.SimpleBinding;

/**
 * A binding set that can be changed in place.
 */
public interface MutableBindingSet extends BindingSet {

	/**
	 * Adds a binding for a name that is not bound yet.
	 */
	void addBinding(Binding binding);

	/**
	 * Adds a binding of the name to the value.
	 */
	default void addBinding(String name, Value value) {
		addBinding(new SimpleBinding(name, value));
	}

	/**
	 * Binds the name to the value, replacing any earlier binding of the name.
	 */
	void setBinding(String name, Value value);

	/**
	 * Sets the binding, replacing any earlier binding of its name.
	 */
	void setBinding(Binding binding);

	/**
	 * Removes the binding of the name. Sets that cannot drop a binding refuse.
	 */
	default void removeBinding(String name) {
		throw new UnsupportedOperationException(getClass().getName() + " cannot remove bindings");
	}
}
