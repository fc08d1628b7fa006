package org.eclipse.rdf4j.repository;

/**
 * A repository that hands its work on to another repository.
 */
public interface DelegatingRepository extends Repository {

	Repository getDelegate();
}
