/*
 * Manages a store's life cycle around abstract hooks. init runs initializeInternal once,
 * getConnection hands out connections only while initialized and records each one, and shutDown
 * closes every recorded connection before calling shutDownInternal. Connections remove themselves
 * through connectionClosed. init, shutDown and getConnection synchronize on the store, so no
 * connection can be opened while a shut-down is closing the others.
 */
package org.eclipse.rdf4j.sail.helpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.eclipse.rdf4j.common.transaction.IsolationLevel;
import org.eclipse.rdf4j.common.transaction.IsolationLevels;
import org.eclipse.rdf4j.sail.Sail;
import org.eclipse.rdf4j.sail.SailConnection;
import org.eclipse.rdf4j.sail.SailException;

/**
 * The life cycle of a store: its data directory, initialisation and shut-down, its open connections and the isolation
 * levels it offers.
 */
public abstract class AbstractSail implements Sail {

	private volatile File dataDir;

	private volatile boolean initialized;

	/**
	 * An identity set of open connections, guarded by its own monitor because connectionClosed
	 * does not synchronize on the store.
	 */
	private final Set<SailConnection> activeConnections = Collections.newSetFromMap(new IdentityHashMap<>());

	private final List<IsolationLevel> supportedIsolationLevels = List.of(IsolationLevels.NONE,
			IsolationLevels.READ_COMMITTED, IsolationLevels.SNAPSHOT_READ, IsolationLevels.SNAPSHOT,
			IsolationLevels.SERIALIZABLE);

	private final IsolationLevel defaultIsolationLevel = IsolationLevels.SNAPSHOT_READ;

	@Override
	public void setDataDir(File dataDir) {
		// The directory cannot change while the store is initialized; after shutDown clears the
		// flag, it may be set again.
		if (initialized) {
			throw new IllegalStateException("The data directory cannot be set once the store is initialized");
		}
		this.dataDir = dataDir;
	}

	@Override
	public File getDataDir() {
		return dataDir;
	}

	@Override
	public synchronized void init() throws SailException {
		if (!initialized) {
			initializeInternal();
			// The flag is set only after initializeInternal returns, so a failed init leaves the
			// store uninitialized and init can be tried again.
			initialized = true;
		}
	}

	/**
	 * Closes the connections that are still open, then the store.
	 */
	@Override
	public synchronized void shutDown() throws SailException {
		if (!initialized) {
			return;
		}
		List<SailConnection> open;
		synchronized (activeConnections) {
			// The set is copied because closing a connection calls connectionClosed, which removes
			// that connection from the set being walked.
			open = new ArrayList<>(activeConnections);
		}
		try {
			for (SailConnection connection : open) {
				if (connection instanceof AbstractSailConnection requested) {
					// Gives the connection a chance to end reads running in other threads before
					// it is closed.
					requested.onShutdownRequested();
				}
				connection.close();
			}
		} finally {
			// This runs even if a connection fails to close, so the store is marked down and
			// shutDownInternal is still called.
			initialized = false;
			shutDownInternal();
		}
	}

	@Override
	public synchronized SailConnection getConnection() throws SailException {
		if (!initialized) {
			throw new SailException("The store is not initialized or was shut down");
		}
		SailConnection connection = getConnectionInternal();
		synchronized (activeConnections) {
			// Recorded so that shutDown can close the connection if the caller never does.
			activeConnections.add(connection);
		}
		return connection;
	}

	/**
	 * Called by a connection of this store once it is closed.
	 */
	protected void connectionClosed(SailConnection connection) {
		synchronized (activeConnections) {
			activeConnections.remove(connection);
		}
	}

	@Override
	public List<IsolationLevel> getSupportedIsolationLevels() {
		return supportedIsolationLevels;
	}

	@Override
	public IsolationLevel getDefaultIsolationLevel() {
		return defaultIsolationLevel;
	}

	protected abstract void initializeInternal() throws SailException;

	protected abstract void shutDownInternal() throws SailException;

	protected abstract SailConnection getConnectionInternal() throws SailException;
}
