package org.eclipse.rdf4j.sail;

import org.eclipse.rdf4j.model.Statement;

/**
 * Hears of each statement that a connection adds or removes.
 */
public interface SailConnectionListener {

	void statementAdded(Statement st);

	void statementRemoved(Statement st);
}
