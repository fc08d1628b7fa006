package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.Objects;

/**
 * What the frontier layer lends to a race's backup arm: a shadow context on a sibling source, production of the backup
 * value, and the handoff of that value to the primary's side.
 */
interface LmdbNativeHedgeSupport<T> {

	/**
	 * A leased shadow context: the sibling source and the shadow's private row state. Closing it closes the sibling.
	 */
	static final class ShadowContext implements AutoCloseable {
		/**
		 * The sibling source backing the shadow.
		 */
		final NativeLmdbQuerySource.ParallelSource sibling;
		/**
		 * The shadow's private row state.
		 */
		final RowState shadowRow;

		ShadowContext(NativeLmdbQuerySource.ParallelSource sibling, RowState shadowRow) {
			// Both parts are required. close releases only the sibling; shadowRow is not closed.
			this.sibling = Objects.requireNonNull(sibling, "sibling");
			this.shadowRow = Objects.requireNonNull(shadowRow, "shadowRow");
		}

		@Override
		public void close() {
			// Closing the context is what returns the sibling source; shadowRow is left as it is.
			sibling.close();
		}
	}

	/**
	 * Leases a shadow context for a backup run.
	 */
	ShadowContext openShadowContext() throws IOException;

	/**
	 * Runs one backup inside the given shadow context and returns its value.
	 */
	T produceBackup(ShadowContext shadow, String hedgeFile, LmdbNativeCostObservation priorObservation) throws Exception;

	/**
	 * Hands a backup value over to the adopting side.
	 */
	T adopt(T value);

	/**
	 * Returns an unadopted backup value to the providing layer.
	 */
	void discard(T value);

	/**
	 * Whether the layer supports hedging for the given tag.
	 */
	boolean supportsTag(String hedgeFile);
}
