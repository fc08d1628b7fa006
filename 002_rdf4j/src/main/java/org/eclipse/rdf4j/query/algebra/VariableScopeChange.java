package org.eclipse.rdf4j.query.algebra;

/**
 * A node that may open a new variable scope, as a sub-select, a group graph pattern or a union branch does.
 */
public interface VariableScopeChange {

	boolean isVariableScopeChange();

	void setVariableScopeChange(boolean variableScopeChange);
}
