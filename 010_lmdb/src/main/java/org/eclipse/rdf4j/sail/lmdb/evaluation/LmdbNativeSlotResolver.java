package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Resolves binding names to slot ordinals.
 */
@Experimental
interface LmdbNativeSlotResolver {

    /**
     * Returns the slot ordinal for a binding name; this interface does not fix what an unknown
     * name yields.
     */
    int slot(String name);
}
