package org.eclipse.rdf4j.sail;

/**
 * A store that tells its listeners when its statements change.
 */
public interface NotifyingSail extends Sail {

	@Override
	NotifyingSailConnection getConnection() throws SailException;

	void addSailChangedListener(SailChangedListener listener);

	void removeSailChangedListener(SailChangedListener listener);
}
