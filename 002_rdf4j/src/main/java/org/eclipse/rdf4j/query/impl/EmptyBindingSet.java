/*
 * Represents a solution with no bindings through one shared instance. Every accessor reports
 * nothing bound, and deserialization returns that same instance, so comparing by identity with
 * getInstance() still works after a round trip.
 */
package org.eclipse.rdf4j.query.impl;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.rdf4j.query.AbstractBindingSet;
import org.eclipse.rdf4j.query.Binding;

/**
 * The binding set without bindings, shared as one instance.
 */
public class EmptyBindingSet extends AbstractBindingSet {

	private static final long serialVersionUID = 1L;

	private static final EmptyBindingSet INSTANCE = new EmptyBindingSet();

	public static EmptyBindingSet getInstance() {
		return INSTANCE;
	}

	@Override
	public Iterator<Binding> iterator() {
		return Collections.emptyIterator();
	}

	@Override
	public Set<String> getBindingNames() {
		return Collections.emptySet();
	}

	@Override
	public Binding getBinding(String bindingName) {
		return null;
	}

	@Override
	public int size() {
		return 0;
	}

	/**
	 * Replaces each deserialized copy with the shared instance.
	 */
	private Object readResolve() {
		return INSTANCE;
	}
}
