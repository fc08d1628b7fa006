/*
 * Collects the graphs that a query or update reads from and writes to, filled in through add and
 * set calls. Duplicates are dropped and insertion order is kept. The getters return read-only
 * views backed by the sets, so graphs added later still appear in them.
 */
package org.eclipse.rdf4j.query.impl;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.query.Dataset;

/**
 * A dataset built graph by graph.
 */
public class SimpleDataset implements Dataset {

	private final Set<Resource> defaultGraphs = new LinkedHashSet<>();

	private final Set<Resource> namedGraphs = new LinkedHashSet<>();

	private final Set<Resource> defaultRemoveGraphs = new LinkedHashSet<>();

	/**
	 * Null until setDefaultInsertGraph is called.
	 */
	private Resource defaultInsertGraph;

	/**
	 * False unless set through setExplicitReadDataset.
	 */
	private boolean explicitReadDataset;

	@Override
	public Set<Resource> getDefaultGraphResources() {
		return Collections.unmodifiableSet(defaultGraphs);
	}

	public void addDefaultGraph(Resource graph) {
		defaultGraphs.add(graph);
	}

	@Override
	public Set<Resource> getNamedGraphResources() {
		return Collections.unmodifiableSet(namedGraphs);
	}

	public void addNamedGraph(Resource graph) {
		namedGraphs.add(graph);
	}

	@Override
	public Set<Resource> getDefaultRemoveGraphResources() {
		return Collections.unmodifiableSet(defaultRemoveGraphs);
	}

	public void addDefaultRemoveGraph(Resource graph) {
		defaultRemoveGraphs.add(graph);
	}

	@Override
	public Resource getDefaultInsertGraphResource() {
		return defaultInsertGraph;
	}

	public void setDefaultInsertGraph(Resource graph) {
		defaultInsertGraph = graph;
	}

	@Override
	public boolean isExplicitReadDataset() {
		return explicitReadDataset;
	}

	public void setExplicitReadDataset(boolean explicitReadDataset) {
		this.explicitReadDataset = explicitReadDataset;
	}

	@Override
	public String toString() {
		// Lists only the read graphs; the remove and insert graphs and the explicit flag are left
		// out.
		return "default=" + defaultGraphs + " named=" + namedGraphs;
	}
}
