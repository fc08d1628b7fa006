package org.eclipse.rdf4j.sail.lmdb;

import java.io.IOException;

/**
 * Signals that a build snapshot was invalidated by a map resize.
 */
final class LmdbAdjacencyBuildInvalidatedException extends IOException {

    private static final long serialVersionUID = 1L;

    /**
     * Checked, so it travels through the build's IOException paths.
     */
    LmdbAdjacencyBuildInvalidatedException() {
        super("build snapshot invalidated by a map resize");
    }
}
