package org.eclipse.rdf4j.query.algebra.evaluation.federation;

import org.eclipse.rdf4j.query.QueryEvaluationException;

/**
 * Finds the endpoint that a SERVICE clause names.
 */
public interface FederatedServiceResolver {

	/**
	 * The service at the URL; fails when there is none.
	 */
	FederatedService getService(String serviceUrl) throws QueryEvaluationException;
}
