package org.eclipse.rdf4j.sail.lmdb.bulk;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Receives bulk-load progress snapshots.
 */
@FunctionalInterface
@Experimental
public interface ProgressListener {

	/**
	 * A listener that ignores all progress updates.
	 */
	ProgressListener NONE = snapshot -> {
		// No-op.
	};

	/**
	 * Accepts a progress update.
	 */
	void onProgress(ProgressSnapshot snapshot);
}
