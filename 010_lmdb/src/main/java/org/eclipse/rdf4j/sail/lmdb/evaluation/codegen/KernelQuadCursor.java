package org.eclipse.rdf4j.sail.lmdb.evaluation.codegen;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;

/** Streams matching quads into a caller-supplied row buffer. */
@Experimental
@InternalUseOnly
public interface KernelQuadCursor {

	/**
	 * Fills {@code rowBuffer} with up to {@code maxRows} rows, returning the row count and 0 at exhaustion.
	 */
	int fill(long[] rowBuffer, int maxRows);

	/** Releases the cursor's resources. */
	void close();
}
