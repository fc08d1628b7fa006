package org.eclipse.rdf4j.sail;

/**
 * A connection that tells its listeners of each statement that it adds or removes.
 */
public interface NotifyingSailConnection extends SailConnection {

	void addConnectionListener(SailConnectionListener listener);

	void removeConnectionListener(SailConnectionListener listener);
}
