package org.eclipse.rdf4j.query.algebra.evaluation.federation;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.Service;

/**
 * An endpoint that evaluates the pattern of a SERVICE clause.
 */
public interface FederatedService {

	/**
	 * The solutions of the clause's pattern at this endpoint, given the bindings of the enclosing solution.
	 */
	CloseableIteration<BindingSet> select(Service service, BindingSet bindings) throws QueryEvaluationException;
}
