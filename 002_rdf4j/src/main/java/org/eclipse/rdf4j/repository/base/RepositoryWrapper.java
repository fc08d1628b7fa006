/*
 * Forwards every Repository call unchanged to the repository given at construction, so a subclass
 * can override just the calls it needs to change and inherit the rest.
 */
package org.eclipse.rdf4j.repository.base;

import java.io.File;

import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.repository.DelegatingRepository;
import org.eclipse.rdf4j.repository.Repository;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.RepositoryException;

/**
 * A repository that hands every call on to the repository it wraps.
 */
public class RepositoryWrapper implements DelegatingRepository {

	/**
	 * Fixed once set and never checked for null; a null delegate fails only when a forwarding
	 * method is first called, with a NullPointerException.
	 */
	private final Repository delegate;

	public RepositoryWrapper(Repository delegate) {
		this.delegate = delegate;
	}

	@Override
	public Repository getDelegate() {
		return delegate;
	}

	@Override
	public void setDataDir(File dataDir) {
		delegate.setDataDir(dataDir);
	}

	@Override
	public File getDataDir() {
		return delegate.getDataDir();
	}

	@Override
	public void init() throws RepositoryException {
		delegate.init();
	}

	@Override
	public boolean isInitialized() {
		return delegate.isInitialized();
	}

	@Override
	public void shutDown() throws RepositoryException {
		delegate.shutDown();
	}

	@Override
	public boolean isWritable() throws RepositoryException {
		return delegate.isWritable();
	}

	@Override
	public RepositoryConnection getConnection() throws RepositoryException {
		// The connection is the delegate's own and is not wrapped here, so calls made on it do not
		// pass through this wrapper.
		return delegate.getConnection();
	}

	@Override
	public ValueFactory getValueFactory() {
		return delegate.getValueFactory();
	}
}
