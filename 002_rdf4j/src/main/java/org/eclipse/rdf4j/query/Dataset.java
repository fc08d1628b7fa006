package org.eclipse.rdf4j.query;

import java.util.Set;

import org.eclipse.rdf4j.model.Resource;

/**
 * The graphs a query or an update reads from and writes to.
 */
public interface Dataset {

	/**
	 * The graphs that make up the default graph of a query.
	 */
	Set<Resource> getDefaultGraphResources();

	/**
	 * The graphs that a query can name with GRAPH.
	 */
	Set<Resource> getNamedGraphResources();

	/**
	 * The graphs that an update removes from by default.
	 */
	Set<Resource> getDefaultRemoveGraphResources();

	/**
	 * The graph that an update inserts into by default, or null for the store's default graph.
	 */
	Resource getDefaultInsertGraphResource();

	/**
	 * Whether the read graphs were given explicitly, even when both sets are empty.
	 */
	boolean isExplicitReadDataset();
}
