package org.eclipse.rdf4j.repository;

import java.io.File;

import org.eclipse.rdf4j.model.ValueFactory;

/**
 * A store of statements that is read and changed through its connections.
 */
public interface Repository {

	void setDataDir(File dataDir);

	File getDataDir();

	void init() throws RepositoryException;

	boolean isInitialized();

	void shutDown() throws RepositoryException;

	boolean isWritable() throws RepositoryException;

	RepositoryConnection getConnection() throws RepositoryException;

	ValueFactory getValueFactory();
}
