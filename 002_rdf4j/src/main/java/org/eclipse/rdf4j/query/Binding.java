package org.eclipse.rdf4j.query;

import java.io.Serializable;

import org.eclipse.rdf4j.model.Value;

/**
 * A named value in a query result or a query's input: a variable name and the value bound to it.
 */
public interface Binding extends Serializable {

	/**
	 * The name of the bound variable.
	 */
	String getName();

	/**
	 * The value bound to the variable.
	 */
	Value getValue();
}
