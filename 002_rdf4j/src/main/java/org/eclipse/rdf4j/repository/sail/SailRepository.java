/*
 * Adapts a store to the repository interface. Lifecycle calls go to the store, and store
 * exceptions are rewrapped as repository exceptions. Each connection wraps a new store connection.
 * An initialized flag keeps the store from being initialized twice, and getConnection initializes
 * on demand.
 */
package org.eclipse.rdf4j.repository.sail;

import java.io.File;

import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.repository.Repository;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.RepositoryException;
import org.eclipse.rdf4j.sail.Sail;
import org.eclipse.rdf4j.sail.SailException;

/**
 * A repository on a store ({@link Sail}).
 */
public class SailRepository implements Repository {

	private final Sail sail;

	/**
	 * Volatile so that isInitialized can read it without taking the lock that init and shutDown
	 * hold.
	 */
	private volatile boolean initialized;

	public SailRepository(Sail sail) {
		this.sail = sail;
	}

	public Sail getSail() {
		return sail;
	}

	@Override
	public void setDataDir(File dataDir) {
		sail.setDataDir(dataDir);
	}

	@Override
	public File getDataDir() {
		return sail.getDataDir();
	}

	@Override
	public synchronized void init() throws RepositoryException {
		if (!initialized) {
			try {
				sail.init();
			} catch (SailException e) {
				throw new RepositoryException(e.getMessage(), e);
			}
			// Set only after the store initialized without error, so a failed init is tried again
			// on the next call.
			initialized = true;
		}
	}

	@Override
	public boolean isInitialized() {
		return initialized;
	}

	@Override
	public synchronized void shutDown() throws RepositoryException {
		try {
			sail.shutDown();
		} catch (SailException e) {
			throw new RepositoryException(e.getMessage(), e);
		} finally {
			// Cleared even when shutdown throws, so the next init or getConnection initializes the
			// store again.
			initialized = false;
		}
	}

	@Override
	public boolean isWritable() throws RepositoryException {
		return sail.isWritable();
	}

	/**
	 * Opens a connection, initializing the repository first if that was not done yet.
	 */
	@Override
	public RepositoryConnection getConnection() throws RepositoryException {
		init();
		try {
			return new SailRepositoryConnection(this, sail.getConnection());
		} catch (SailException e) {
			throw new RepositoryException(e.getMessage(), e);
		}
	}

	@Override
	public ValueFactory getValueFactory() {
		return sail.getValueFactory();
	}

	@Override
	public String toString() {
		return sail.toString();
	}
}
