package org.eclipse.rdf4j.repository;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.IterationWrapper;

/**
 * The statements, contexts or namespaces that a connection returns; close it when done.
 */
public class RepositoryResult<T> extends IterationWrapper<T> {

	public RepositoryResult(CloseableIteration<? extends T> iteration) {
		super(iteration);
	}
}
