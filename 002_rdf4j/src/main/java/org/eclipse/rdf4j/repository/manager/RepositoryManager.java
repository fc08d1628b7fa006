package org.eclipse.rdf4j.repository.manager;

import java.util.Set;

import org.eclipse.rdf4j.repository.Repository;
import org.eclipse.rdf4j.repository.RepositoryException;
import org.eclipse.rdf4j.repository.config.RepositoryConfig;
import org.eclipse.rdf4j.repository.config.RepositoryConfigException;

/**
 * Keeps the configurations of a set of repositories, and opens each repository from its configuration when it is
 * first asked for.
 */
public abstract class RepositoryManager {

	public abstract void init() throws RepositoryException;

	public abstract Set<String> getRepositoryIDs() throws RepositoryException;

	public boolean hasRepositoryConfig(String repositoryID) throws RepositoryException {
		return getRepositoryConfig(repositoryID) != null;
	}

	/**
	 * @return the stored configuration, or null when there is no repository with that id
	 */
	public abstract RepositoryConfig getRepositoryConfig(String repositoryID)
			throws RepositoryConfigException, RepositoryException;

	/**
	 * Stores a configuration, adding a repository or replacing the configuration of one; an open repository keeps
	 * running on its former configuration until it is restarted.
	 */
	public abstract void addRepositoryConfig(RepositoryConfig config)
			throws RepositoryConfigException, RepositoryException;

	/**
	 * Stores a configuration and restarts the repository, so that it runs on the new configuration.
	 */
	public abstract void updateRepositoryConfig(RepositoryConfig config)
			throws RepositoryConfigException, RepositoryException;

	/**
	 * @return the initialized repository, or null when there is no repository with that id
	 */
	public abstract Repository getRepository(String repositoryID)
			throws RepositoryConfigException, RepositoryException;

	/**
	 * Shuts down the repository and deletes it with its configuration and data.
	 *
	 * @return whether there was a repository with that id
	 */
	public abstract boolean removeRepository(String repositoryID)
			throws RepositoryConfigException, RepositoryException;

	/**
	 * Shuts down every open repository.
	 */
	public abstract void shutDown();
}
