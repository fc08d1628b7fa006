/*
 * Serves statements from a wrapped closeable iteration; IterationWrapper handles iterating and
 * closing. The statements are paired with a namespace map that is fixed at construction.
 */
package org.eclipse.rdf4j.query.impl;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.IterationWrapper;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.query.GraphQueryResult;

/**
 * A {@link GraphQueryResult} over an iteration of statements.
 */
public class IteratingGraphQueryResult extends IterationWrapper<Statement> implements GraphQueryResult {

	private final Map<String, String> namespaces;

	public IteratingGraphQueryResult(Map<String, String> namespaces, CloseableIteration<? extends Statement> statements) {
		super(statements);
		// Copies into a LinkedHashMap, so later changes to the caller's map do not show here and
		// prefix order is kept; the wrapper makes the result read-only.
		this.namespaces = Collections.unmodifiableMap(new LinkedHashMap<>(namespaces));
	}

	@Override
	public Map<String, String> getNamespaces() {
		return namespaces;
	}
}
