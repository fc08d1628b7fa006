package org.eclipse.rdf4j.sail;

/**
 * Hears of the changes that each committed transaction made to a store.
 */
public interface SailChangedListener {

	void sailChanged(SailChangedEvent event);
}
