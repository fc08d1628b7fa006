package org.eclipse.rdf4j.model;

/**
 * Tells whether a blank node id is already known to a value factory or store, so that a fresh id does not collide
 * with it.
 */
public interface BNodeIdResolver {

	boolean hasBNodeId(String id);
}
