package org.eclipse.rdf4j.repository;

/**
 * A connection that hands its work on to another connection.
 */
public interface DelegatingRepositoryConnection extends RepositoryConnection {

	RepositoryConnection getDelegate();
}
