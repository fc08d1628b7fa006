package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Uncorrelated provider of a keyed intermediate table.
 */
@Experimental
interface NativeKeyedSubqueryProvider {

	/** Machine-readable identifier used in recorded native execution paths. */
	String tag();

	/** Runtime-specific identifier; defaults to the static family. */
	default String executionTag(RowState row) {
		// Providers override this when the path taken depends on the row.
		return tag();
	}

	/**
	 * Returns a positioned key lookup for one evaluation.
	 */
	NativeKeyedSubqueryProvider.Session open(RowState row, NativeKeyedSubqueryJoinPlan plan)
			throws IOException;

	/**
	 * Creates a worker-local provider for the given worker subquery plan.
	 */
	NativeKeyedSubqueryProvider forWorker(NativeSubqueryPlan workerSub);

	/**
	 * Result of Session.seek for one key.
	 */
	enum Lookup {
		/** At least one matching child exists and {@link Session#nextMatch()} may be called. */
		MATCH,
		/** No child exists for the key. */
		ABSENT,
		/** This key is outside the exact indexed domain; the caller must run the original subquery for this row. */
		LEGACY
	}

	interface Session extends AutoCloseable {

		/**
		 * Positions the session on keyId, dropping any earlier position. Call it before nextMatch.
		 */
		Lookup seek(long keyId);

		/** Advances to the next matching payload. */
		boolean nextMatch();

		/** Writes the current payload and returns whether all bindings are compatible. */
		boolean bindMatch(RowState row);

		@Override
		void close();
	}
}
