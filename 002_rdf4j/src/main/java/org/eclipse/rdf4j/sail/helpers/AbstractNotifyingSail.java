/*
 * Keeps a list of change listeners for a store and passes each event given to notifySailChanged to
 * all of them, and requires the store's connections to be notifying connections.
 */
package org.eclipse.rdf4j.sail.helpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.rdf4j.sail.NotifyingSail;
import org.eclipse.rdf4j.sail.NotifyingSailConnection;
import org.eclipse.rdf4j.sail.SailChangedEvent;
import org.eclipse.rdf4j.sail.SailChangedListener;
import org.eclipse.rdf4j.sail.SailException;

/**
 * A store that tells its listeners of the changes of each committed transaction.
 */
public abstract class AbstractNotifyingSail extends AbstractSail implements NotifyingSail {

	/**
	 * Copy-on-write, so listeners may be added or removed while an event is being delivered; each
	 * delivery walks a snapshot.
	 */
	private final List<SailChangedListener> sailChangedListeners = new CopyOnWriteArrayList<>();

	@Override
	public NotifyingSailConnection getConnection() throws SailException {
		// The cast holds because getConnectionInternal is narrowed to return notifying
		// connections.
		return (NotifyingSailConnection) super.getConnection();
	}

	@Override
	protected abstract NotifyingSailConnection getConnectionInternal() throws SailException;

	@Override
	public void addSailChangedListener(SailChangedListener listener) {
		sailChangedListeners.add(listener);
	}

	@Override
	public void removeSailChangedListener(SailChangedListener listener) {
		sailChangedListeners.remove(listener);
	}

	public void notifySailChanged(SailChangedEvent event) {
		// Listeners run in registration order on the caller's thread, and an exception from one
		// ends delivery to the rest.
		for (SailChangedListener listener : sailChangedListeners) {
			listener.sailChanged(event);
		}
	}
}
