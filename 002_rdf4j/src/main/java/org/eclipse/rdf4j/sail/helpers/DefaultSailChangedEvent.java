/*
 * Records which kinds of statement change happened on one store. Two volatile flags are raised by
 * the setters and read back through the interface getters, so a flag written by one thread is seen
 * by another thread that reads the event.
 */
package org.eclipse.rdf4j.sail.helpers;

import org.eclipse.rdf4j.sail.Sail;
import org.eclipse.rdf4j.sail.SailChangedEvent;

/**
 * A {@link SailChangedEvent} whose flags are set while a transaction makes its changes.
 */
public class DefaultSailChangedEvent implements SailChangedEvent {

	private final Sail sail;

	private volatile boolean statementsAdded;

	private volatile boolean statementsRemoved;

	public DefaultSailChangedEvent(Sail sail) {
		this.sail = sail;
	}

	@Override
	public Sail getSail() {
		return sail;
	}

	@Override
	public boolean statementsAdded() {
		return statementsAdded;
	}

	@Override
	public boolean statementsRemoved() {
		return statementsRemoved;
	}

	public void setStatementsAdded(boolean statementsAdded) {
		this.statementsAdded = statementsAdded;
	}

	public void setStatementsRemoved(boolean statementsRemoved) {
		this.statementsRemoved = statementsRemoved;
	}
}
