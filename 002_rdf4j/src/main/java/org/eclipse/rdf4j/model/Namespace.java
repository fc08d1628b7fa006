package org.eclipse.rdf4j.model;

import java.io.Serializable;

/**
 * A namespace: a prefix and the namespace IRI it stands for. Namespaces order by prefix, then name.
 */
public interface Namespace extends Serializable, Comparable<Namespace> {

	String getPrefix();

	String getName();

	@Override
	default int compareTo(Namespace other) {
		int result = getPrefix().compareTo(other.getPrefix());
		return result != 0 ? result : getName().compareTo(other.getName());
	}
}
