package org.eclipse.rdf4j.sail.lmdb;

import java.io.IOException;

/**
 * LMDB-backed scan adapter for the adjacency planes.
 *
 * <p>
 * The scanner supplies predicate and context values plus grouped pairs per predicate and context.
 */
interface AdjacencySourceScanner extends AutoCloseable {

	interface PredicateConsumer {
		void predicate(long predicate);
	}

	interface ContextConsumer {
		void context(long context);
	}

	interface GroupConsumer {
		void begin(long predicate, long context, int count);

		void pair(long first, long second);

		void end();
	}

	/**
	 * Key interval on one storage plane. A continuation range starts inside the logical row given by
	 * {@code continuationPredicate} and {@code continuationRow}; a predicate-constrained range only covers
	 * {@code constrainedPredicate}.
	 */
	record ScanRange(LmdbKeyRange keyRange, boolean startsWithContinuation, long continuationPredicate,
			long continuationRow, boolean predicateConstrained, long constrainedPredicate) {
		/**
		 * Key bounds are required. A continuation range also needs a concrete low key, because it
		 * starts inside a row.
		 */
		public ScanRange {
			if (keyRange == null) {
				throw new IllegalArgumentException("an adjacency scan range requires LMDB key bounds");
			}
			if (startsWithContinuation && keyRange.lowKey() == null) {
				throw new IllegalArgumentException("an unbounded range cannot start inside a logical row");
			}
		}

		/**
		 * A range built this way is never predicate-constrained, and its constrained predicate is
		 * 0.
		 */
		ScanRange(final LmdbKeyRange keyRange, final boolean startsWithContinuation, final long continuationPredicate,
				final long continuationRow) {
			this(keyRange, startsWithContinuation, continuationPredicate, continuationRow, false, 0L);
		}

		static ScanRange ordinary(final LmdbKeyRange keyRange) {
			return new ScanRange(keyRange, false, 0L, 0L, false, 0L);
		}

		static ScanRange predicateRange(final LmdbKeyRange keyRange, final long predicate) {
			return new ScanRange(keyRange, false, 0L, 0L, true, predicate);
		}

		/**
		 * The same predicate is both the continuation predicate and the constraint.
		 */
		static ScanRange predicateContinuation(final LmdbKeyRange keyRange, final long predicate, final long row) {
			return new ScanRange(keyRange, true, predicate, row, true, predicate);
		}

		/**
		 * 80 fixed bytes plus the length of each present key, and 0 for a missing one. A 12-byte
		 * low key with no high key gives 92.
		 */
		long modeledBytes() {
			return 80L + (keyRange.lowKey() == null ? 0 : keyRange.lowKey().length)
					+ (keyRange.highKeyExclusive() == null ? 0 : keyRange.highKeyExclusive().length);
		}
	}

	/**
	 * Shared zero-length array returned when no ranges are planned.
	 */
	ScanRange[] NO_SCAN_RANGES = new ScanRange[0];

	record Telemetry(long cursorRowsScanned, long cursorRowsMatched, long cursorRowsSkipped, long cursorSeeks) {
		static final Telemetry EMPTY = new Telemetry(0, 0, 0, 0);

		public Telemetry {
			// Every counter must be nonnegative, which also covers EMPTY and every result of plus.
			if (cursorRowsScanned < 0 || cursorRowsMatched < 0 || cursorRowsSkipped < 0 || cursorSeeks < 0) {
				throw new IllegalArgumentException("scanner telemetry values must be nonnegative");
			}
		}

		Telemetry plus(final Telemetry other) {
			// addExact throws ArithmeticException on overflow instead of wrapping to a negative
			// total.
			return new Telemetry(Math.addExact(cursorRowsScanned, other.cursorRowsScanned),
					Math.addExact(cursorRowsMatched, other.cursorRowsMatched),
					Math.addExact(cursorRowsSkipped, other.cursorRowsSkipped),
					Math.addExact(cursorSeeks, other.cursorSeeks));
		}
	}

	void scanPredicates(PredicateConsumer consumer) throws IOException;

	void scanContexts(ContextConsumer consumer) throws IOException;

	void scanOutgoing(boolean explicit, GroupConsumer consumer) throws IOException;

	default void scanOutgoing(final boolean explicit, final LmdbAdjacencyCoverage coverage,
			final GroupConsumer consumer) throws IOException {
		// The default ignores coverage and scans the whole direction.
		scanOutgoing(explicit, consumer);
	}

	void scanIncoming(boolean explicit, GroupConsumer consumer) throws IOException;

	default void scanIncoming(final boolean explicit, final LmdbAdjacencyCoverage coverage,
			final GroupConsumer consumer) throws IOException {
		scanIncoming(explicit, consumer);
	}

	/**
	 * Whether this scanner delivers the outgoing or incoming plane in order.
	 */
	default boolean supportsOrderedScan(final boolean outgoing) {
		// By default both directions are reported as delivered in order.
		return true;
	}

	/**
	 * Whether this scanner's predicate groups may be assigned to different scanners.
	 */
	default boolean supportsPredicatePartitionedScan(final boolean outgoing) {
		return false;
	}

	/**
	 * Plans key ranges for one plane. The default plans none, so the plane is scanned through
	 * {@link #scanOutgoing}/{@link #scanIncoming}.
	 */
	default ScanRange[] planRanges(final int plane, final LmdbAdjacencyCoverage coverage,
			final long[] sortedPredicates, final int targetRanges) throws IOException {
		return NO_SCAN_RANGES;
	}

	/**
	 * Optional estimate aligned with {@code sortedPredicates}; returns {@code null} when unavailable.
	 */
	default long[] approximatePredicateStatementCounts(final int plane, final long[] sortedPredicates)
			throws IOException {
		// Null means no estimate. Otherwise entry i belongs to sortedPredicates[i].
		return null;
	}

	/**
	 * Scans one logical plane. The default supports only a null range, which scans the whole plane: 0 explicit
	 * outgoing, 1 explicit incoming, 2 non-explicit outgoing, 3 non-explicit incoming.
	 */
	default void scanRange(final int plane, final LmdbAdjacencyCoverage coverage, final ScanRange range,
			final GroupConsumer consumer) throws IOException {
		// The default planRanges plans nothing, so any non-null range is rejected here.
		if (range != null) {
			throw new UnsupportedOperationException("this adjacency source does not support planned key ranges");
		}
		// Even planes are outgoing and odd planes incoming; planes 0 and 1 are explicit, 2 and 3
		// are not.
		switch (plane) {
		case 0 -> scanOutgoing(true, coverage, consumer);
		case 1 -> scanIncoming(true, coverage, consumer);
		case 2 -> scanOutgoing(false, coverage, consumer);
		case 3 -> scanIncoming(false, coverage, consumer);
		default -> throw new IllegalArgumentException("plane out of range: " + plane);
		}
	}

	/**
	 * LMDB cursor accounting. Zero values are valid.
	 */
	default Telemetry telemetry() {
		return Telemetry.EMPTY;
	}

	long snapshotRevision();

	/**
	 * Identity of the snapshot this scanner reads.
	 */
	long snapshotId();

	/**
	 * Verifies that the scanner's snapshot is still valid.
	 */
	void ensureSnapshotValid() throws IOException;

	@Override
	void close();
}
