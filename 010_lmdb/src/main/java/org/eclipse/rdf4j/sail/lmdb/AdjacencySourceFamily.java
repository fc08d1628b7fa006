package org.eclipse.rdf4j.sail.lmdb;

/**
 * Snapshot-coherent source used to construct one immutable adjacency base.
 *
 * <p>
 * The family exposes a primary scanner and a set of worker scanners as one resource. Closing the resource closes the
 * retained scanners.
 */
interface AdjacencySourceFamily extends AutoCloseable {

	/**
	 * Scanner bound to the caller's snapshot.
	 */
	AdjacencySourceScanner primary();

	/**
	 * Scanner for cohort {@code index}.
	 */
	AdjacencySourceScanner scanner(int index);

	/**
	 * Number of worker scanners retained by this resource.
	 */
	default int workerScannerCount() {
		// workerScanner checks its range against this value, so an override also changes which
		// worker slots are valid.
		return 4;
	}

	/**
	 * Returns the scanner owned by one worker slot.
	 */
	default AdjacencySourceScanner workerScanner(final int worker) {
		// Valid slots are [0, workerScannerCount()); slot n maps straight to scanner(n).
		if (worker < 0 || worker >= workerScannerCount()) {
			throw new IllegalArgumentException("worker out of range: " + worker);
		}
		return scanner(worker);
	}

	/**
	 * Reports whether a logical plane is active; the default accepts every one of the four planes.
	 */
	default boolean isPlaneActive(final int plane) {
		// Planes are numbered 0 to 3; anything else throws even though every in-range plane is
		// reported active.
		if (plane < 0 || plane >= 4) {
			throw new IllegalArgumentException("plane out of range: " + plane);
		}
		return true;
	}

	/**
	 * Returns aggregate LMDB cursor accounting for all retained scanners.
	 */
	default AdjacencySourceScanner.Telemetry telemetry() {
		return AdjacencySourceScanner.Telemetry.EMPTY;
	}

	/**
	 * Number of scanners that can be read concurrently.
	 */
	int activeStreamCount();

	/**
	 * Shared snapshot revision of the primary scanner.
	 */
	long snapshotRevision();

	/**
	 * Requests that scanner operations stop.
	 */
	void cancel();

	/**
	 * Closes all retained scanners.
	 */
	@Override
	void close();
}
