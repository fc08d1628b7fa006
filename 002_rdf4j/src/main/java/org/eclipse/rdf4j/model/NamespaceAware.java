package org.eclipse.rdf4j.model;

import java.util.Optional;
import java.util.Set;

/**
 * An object that carries namespace declarations.
 */
public interface NamespaceAware {

	Set<Namespace> getNamespaces();

	/**
	 * The namespace declared for a prefix, if any.
	 */
	default Optional<Namespace> getNamespace(String prefix) {
		return getNamespaces().stream().filter(namespace -> namespace.getPrefix().equals(prefix)).findFirst();
	}
}
