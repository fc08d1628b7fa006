package org.eclipse.rdf4j.repository.config;

import org.eclipse.rdf4j.repository.Repository;

/**
 * Builds repositories of one type from their configuration; found through the {@link RepositoryRegistry}.
 */
public interface RepositoryFactory {

	String getRepositoryType();

	RepositoryImplConfig getConfig();

	Repository getRepository(RepositoryImplConfig config) throws RepositoryConfigException;
}
