/*
 * Forwards each store operation to one base store held in a single field. Every forwarding method
 * first checks that the base has been set, so a call made before setBaseSail fails with
 * IllegalStateException. Subclasses override single methods to change behaviour and inherit the
 * rest.
 */
package org.eclipse.rdf4j.sail.helpers;

import java.io.File;
import java.util.List;

import org.eclipse.rdf4j.common.transaction.IsolationLevel;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.sail.Sail;
import org.eclipse.rdf4j.sail.SailConnection;
import org.eclipse.rdf4j.sail.SailException;
import org.eclipse.rdf4j.sail.StackableSail;

/**
 * A store on top of a base store that hands every call on to it; subclasses change what they need.
 */
public class SailWrapper implements StackableSail {

	/**
	 * Null until setBaseSail is called. Setting it back to null makes later calls fail the check
	 * again.
	 */
	private Sail baseSail;

	@Override
	public void setBaseSail(Sail baseSail) {
		this.baseSail = baseSail;
	}

	@Override
	public Sail getBaseSail() {
		return baseSail;
	}

	/**
	 * Shared precondition of every delegating method, both here and in subclasses.
	 */
	protected void verifyBaseSailSet() {
		if (baseSail == null) {
			throw new IllegalStateException("No base store has been set");
		}
	}

	@Override
	public void setDataDir(File dataDir) {
		verifyBaseSailSet();
		baseSail.setDataDir(dataDir);
	}

	@Override
	public File getDataDir() {
		verifyBaseSailSet();
		return baseSail.getDataDir();
	}

	@Override
	public void init() throws SailException {
		verifyBaseSailSet();
		baseSail.init();
	}

	@Override
	public void shutDown() throws SailException {
		verifyBaseSailSet();
		baseSail.shutDown();
	}

	@Override
	public boolean isWritable() throws SailException {
		verifyBaseSailSet();
		return baseSail.isWritable();
	}

	@Override
	public SailConnection getConnection() throws SailException {
		verifyBaseSailSet();
		// The connection is the base store's own and is returned unwrapped.
		return baseSail.getConnection();
	}

	@Override
	public ValueFactory getValueFactory() {
		verifyBaseSailSet();
		return baseSail.getValueFactory();
	}

	@Override
	public List<IsolationLevel> getSupportedIsolationLevels() {
		verifyBaseSailSet();
		return baseSail.getSupportedIsolationLevels();
	}

	@Override
	public IsolationLevel getDefaultIsolationLevel() {
		verifyBaseSailSet();
		return baseSail.getDefaultIsolationLevel();
	}
}
