package org.eclipse.rdf4j.sail.lmdb.bulk;

import java.util.List;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Bulk-load progress representation.
 *
 * @param phase current runtime phase
 * @param phaseOperations operations completed in the current phase
 * @param totalOperations total operations expected for the phase
 * @param bytesProcessed known decoded input bytes processed so far
 * @param currentOperationsPerSecond operations per second since the previous snapshot
 * @param averageOperationsPerSecond operations per second since the bulk load started
 * @param currentBytesPerSecond decoded bytes per second since the previous snapshot
 * @param elapsedMillis elapsed time since the bulk load started
 * @param workers worker count of the current phase
 * @param queueBatches accepted-but-not-yet-consumed input batches
 * @param resumed whether the bulk load was resumed
 * @param phaseComplete whether this phase has completed successfully
 * @param phaseNumber one-based position of the current phase in the runtime progression
 * @param phaseCount number of phases in the current progression
 * @param activeIndexes currently active index phases
 * @param indexEvent current index transition, or {@code null}
 */
@Experimental
public record ProgressSnapshot(BulkLoadPhase phase,
		long phaseOperations,
		long totalOperations,
		long bytesProcessed,
		double currentOperationsPerSecond,
		double averageOperationsPerSecond,
		double currentBytesPerSecond,
		long elapsedMillis,
		int workers,
		int queueBatches,
		boolean resumed,
		boolean phaseComplete,
		int phaseNumber,
		int phaseCount,
		List<IndexProgress> activeIndexes,
		IndexProgress indexEvent) {

	public ProgressSnapshot {
		// List.copyOf makes the list unmodifiable and throws NullPointerException for a null list
		// or null elements.
		activeIndexes = List.copyOf(activeIndexes);
	}

	/**
	 * Creates a snapshot whose phase position follows the phase ordinal, without active-index details.
	 */
	public ProgressSnapshot(BulkLoadPhase phase,
			long phaseOperations,
			long totalOperations,
			long bytesProcessed,
			double currentOperationsPerSecond,
			double averageOperationsPerSecond,
			double currentBytesPerSecond,
			long elapsedMillis,
			int workers,
			int queueBatches,
			boolean resumed,
			boolean phaseComplete) {
		// The phase number is the ordinal plus one, for example 3 for the third constant, or 0 for
		// a null phase. The count covers every BulkLoadPhase constant.
		this(phase, phaseOperations, totalOperations, bytesProcessed,
				currentOperationsPerSecond, averageOperationsPerSecond, currentBytesPerSecond,
				elapsedMillis, workers, queueBatches, resumed, phaseComplete,
				phase == null ? 0 : phase.ordinal() + 1, BulkLoadPhase.values().length,
				List.of(), null);
	}

	@Experimental
	public enum IndexFamily {
		STATEMENT,
		TRIPLE_TERM
	}

	@Experimental
	public enum IndexStage {
		SCAN,
		MERGE,
		APPEND
	}

	/**
	 * Active or final progress of one statement or triple-term index.
	 *
	 * @param family logical storage family owning the index
	 * @param name index name
	 * @param number one-based position within all active indexes of the current phase
	 * @param count total active indexes in the current phase
	 * @param stage current family stage
	 * @param complete whether the index is complete
	 */
	@Experimental
	public record IndexProgress(IndexFamily family,
			String name,
			int number,
			int count,
			IndexStage stage,
			boolean complete) {
	}
}
