package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * How a query constant is probed against the store.
 */
@Experimental
enum TermProbeDisposition {
    /**
     * Probed directly by its store id.
     */
    DIRECT_STORE_ID,
    /**
     * Known to be absent from the store.
     */
    DEFINITELY_STORE_ABSENT,
    /**
     * Probed behind a value guard.
     */
    VALUE_GUARDED_PROBE
}
