package org.eclipse.rdf4j.sail.lmdb;

import java.io.IOException;

/** Signals that a native LMDB chunk needs more capacity in the given environment. */
final class LmdbNativeChunkFullException extends IOException {

	private static final long serialVersionUID = 1L;

	/**
	 * Names the environment whose map ran out, so the caller knows which one to grow.
	 */
	final LmdbSailStore.MapResizeKind environment;

	LmdbNativeChunkFullException(LmdbSailStore.MapResizeKind environment, Throwable cause) {
		super("LMDB native chunk requires more " + environment + " capacity", cause);
		this.environment = environment;
	}
}
