package org.eclipse.rdf4j.repository.config;

/**
 * The configuration of a repository that wraps another repository.
 */
public interface DelegatingRepositoryImplConfig extends RepositoryImplConfig {

	RepositoryImplConfig getDelegate();
}
