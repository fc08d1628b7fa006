/*
 * Narrows the plain wrapper to a base store that notifies of its changes. The setter casts on the
 * way in, so a base that is not a NotifyingSail fails at once with ClassCastException. Once a base
 * is set, listener calls pass straight to it.
 */
package org.eclipse.rdf4j.sail.helpers;

import org.eclipse.rdf4j.sail.NotifyingSail;
import org.eclipse.rdf4j.sail.NotifyingSailConnection;
import org.eclipse.rdf4j.sail.Sail;
import org.eclipse.rdf4j.sail.SailChangedListener;
import org.eclipse.rdf4j.sail.SailException;

/**
 * A {@link SailWrapper} over a store that tells of its changes.
 */
public class NotifyingSailWrapper extends SailWrapper implements NotifyingSail {

	@Override
	public void setBaseSail(Sail baseSail) {
		super.setBaseSail((NotifyingSail) baseSail);
	}

	@Override
	public NotifyingSail getBaseSail() {
		return (NotifyingSail) super.getBaseSail();
	}

	@Override
	public NotifyingSailConnection getConnection() throws SailException {
		// The cast holds only when the base store hands out a NotifyingSailConnection; any other
		// connection fails with ClassCastException.
		return (NotifyingSailConnection) super.getConnection();
	}

	@Override
	public void addSailChangedListener(SailChangedListener listener) {
		// Fails with IllegalStateException when no base is set, instead of a NullPointerException
		// from the null that getBaseSail would return.
		verifyBaseSailSet();
		getBaseSail().addSailChangedListener(listener);
	}

	@Override
	public void removeSailChangedListener(SailChangedListener listener) {
		verifyBaseSailSet();
		getBaseSail().removeSailChangedListener(listener);
	}
}
