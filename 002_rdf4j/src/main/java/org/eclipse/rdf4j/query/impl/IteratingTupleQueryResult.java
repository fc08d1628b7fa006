/*
 * Serves solutions from a wrapped closeable iteration and reports the binding names given at
 * construction, in the order given.
 */
package org.eclipse.rdf4j.query.impl;

import java.util.List;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.IterationWrapper;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.TupleQueryResult;

/**
 * A {@link TupleQueryResult} over an iteration of solutions.
 */
public class IteratingTupleQueryResult extends IterationWrapper<BindingSet> implements TupleQueryResult {

	private final List<String> bindingNames;

	public IteratingTupleQueryResult(List<String> bindingNames, CloseableIteration<? extends BindingSet> solutions) {
		super(solutions);
		// List.copyOf detaches the names from the caller's list and throws NullPointerException on
		// a null list or a null name.
		this.bindingNames = List.copyOf(bindingNames);
	}

	@Override
	public List<String> getBindingNames() {
		return bindingNames;
	}
}
