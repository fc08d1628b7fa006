package org.eclipse.rdf4j.rio;

/**
 * A setting of a parser or writer: a key, a description and the value that applies while it is not set.
 */
public interface RioSetting<T> {

	String getKey();

	String getDescription();

	T getDefaultValue();
}
