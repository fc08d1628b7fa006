package org.eclipse.rdf4j.sail.lmdb.model;

import org.eclipse.rdf4j.model.Resource;

/**
 * A subject value of the store: an IRI or a blank node with an id in a value store.
 */
public interface LmdbResource extends LmdbValue, Resource {
}
