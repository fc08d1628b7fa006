package org.eclipse.rdf4j.sail;

/**
 * Says which kinds of change a committed transaction made to a store.
 */
public interface SailChangedEvent {

	Sail getSail();

	boolean statementsAdded();

	boolean statementsRemoved();
}
