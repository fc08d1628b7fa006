/*
 * An immutable pair of a prefix and a namespace name, neither of which may be null. Equality,
 * hashing and the text form are all built from both strings.
 */
package org.eclipse.rdf4j.model.impl;

import java.util.Objects;

import org.eclipse.rdf4j.model.Namespace;

/**
 * A prefix and namespace name. Two namespaces are equal when prefix and name are equal.
 */
public class SimpleNamespace implements Namespace {

	private static final long serialVersionUID = 1L;

	private final String prefix;
	private final String name;

	public SimpleNamespace(String prefix, String name) {
		// Both strings are checked here, so equals, hashCode and toString never meet a null. A
		// null argument throws NullPointerException with the field's name as its message.
		this.prefix = Objects.requireNonNull(prefix, "prefix");
		this.name = Objects.requireNonNull(name, "name");
	}

	@Override
	public String getPrefix() {
		return prefix;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object other) {
		// Matches any Namespace implementation, not only this class, by comparing its prefix and
		// name.
		return this == other || other instanceof Namespace namespace && prefix.equals(namespace.getPrefix())
				&& name.equals(namespace.getName());
	}

	@Override
	public int hashCode() {
		return Objects.hash(prefix, name);
	}

	@Override
	public String toString() {
		return prefix + " :: " + name;
	}
}
