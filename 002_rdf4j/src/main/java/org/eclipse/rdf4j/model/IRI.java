package org.eclipse.rdf4j.model;

/**
 * An IRI. Two IRIs are equal when their strings are equal; the hash is that of the string.
 */
public interface IRI extends Resource {

	/**
	 * The IRI up to and including its last '#', '/' or ':' (the first of these searched from the end).
	 */
	String getNamespace();

	/**
	 * The rest of the IRI after {@link #getNamespace()}.
	 */
	String getLocalName();

	@Override
	default boolean isIRI() {
		return true;
	}
}
