package org.eclipse.rdf4j.common.transaction;

/**
 * A transaction isolation level.
 */
public interface IsolationLevel {

	/**
	 * Whether this level gives at least the guarantees of the other level, so that a transaction asking for the other
	 * level may run at this one.
	 */
	boolean isCompatibleWith(IsolationLevel otherLevel);
}
