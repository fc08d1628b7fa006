package org.eclipse.rdf4j.sail.helpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.sail.NotifyingSailConnection;
import org.eclipse.rdf4j.sail.SailConnectionListener;

/**
 * A connection that tells its listeners of each statement that it adds or removes.
 */
public abstract class AbstractNotifyingSailConnection extends AbstractSailConnection
		implements NotifyingSailConnection {

	private final List<SailConnectionListener> listeners = new CopyOnWriteArrayList<>();

	protected AbstractNotifyingSailConnection(AbstractSail sailBase) {
		super(sailBase);
	}

	@Override
	public void addConnectionListener(SailConnectionListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeConnectionListener(SailConnectionListener listener) {
		listeners.remove(listener);
	}

	protected boolean hasConnectionListeners() {
		return !listeners.isEmpty();
	}

	/**
	 * Tells the listeners of an added statement; the flag says whether it was inferred.
	 */
	protected void notifyStatementAdded(Statement statement, boolean inferred) {
		for (SailConnectionListener listener : listeners) {
			listener.statementAdded(statement);
		}
	}

	protected void notifyStatementRemoved(Statement statement, boolean inferred) {
		for (SailConnectionListener listener : listeners) {
			listener.statementRemoved(statement);
		}
	}
}
