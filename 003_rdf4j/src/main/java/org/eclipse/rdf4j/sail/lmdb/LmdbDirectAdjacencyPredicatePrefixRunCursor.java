/*
 * Yields one prefix run per predicate that has statements in an adjacency plane, taking counts
 * from plane statistics instead of scanning rows. The constructor picks plane 0 for explicit
 * statements and plane 2 otherwise. It uses either the single fixed predicate or the plane's
 * active predicates, and it retains a lease on the view that close releases. next walks the
 * predicate array by ordinal, skipping empty predicates and ending at the stop bound, while seekTo
 * moves the ordinal forward. Counters grow locally and are added to the LmdbPrefixRunPlan totals
 * once, on close.
 */
package org.eclipse.rdf4j.sail.lmdb;

import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

final class LmdbDirectAdjacencyPredicatePrefixRunCursor implements LmdbPrefixRunCursor {

	private final LmdbAdjacencyReadView view;
	private final LmdbAdjacencyPlaneStatistics statistics;
	private final long[] predicates;
	private final boolean explicit;
	private final boolean countRunRows;
	private final long fixedPredicate;
	private final int plane;
	/**
	 * Only slot 1 (the predicate) is ever written here, so the other three slots keep their
	 * initial zeros.
	 */
	private final long[] quad = new long[4];

	/**
	 * Index into predicates of the next entry to examine; next and seek only ever move it forward.
	 */
	private int nextOrdinal;
	private long runRowCount;
	private long predicatesScanned;
	private long prefixesEmitted;
	private long rowsCounted;
	private long stopPredicate;
	private boolean hasStop;
	private boolean closed;
	private NativeLmdbQuerySource.CursorCancellation cancellation;
	private int cancellationTick;

	LmdbDirectAdjacencyPredicatePrefixRunCursor(LmdbAdjacencyReadView view, boolean explicit,
			boolean countRunRows, long fixedPredicate) {
		this(view, explicit, countRunRows, fixedPredicate, null);
	}

	LmdbDirectAdjacencyPredicatePrefixRunCursor(LmdbAdjacencyReadView view, boolean explicit,
			boolean countRunRows, long fixedPredicate, NativeLmdbQuerySource.CursorCancellation cancellation) {
		// The handle is rebound through forWorker again at the start of every next and seekTo
		// call.
		this.cancellation = cancellation == null ? null : cancellation.forWorker();
		checkpointCancellation();
		this.view = view;
		this.statistics = view.state().planeStatistics();
		this.explicit = explicit;
		this.countRunRows = countRunRows;
		this.fixedPredicate = fixedPredicate;
		this.plane = explicit ? 0 : 2;
		// A positive fixedPredicate restricts the run to that one predicate; zero or a negative
		// value takes every active predicate of the chosen plane.
		this.predicates = fixedPredicate > 0L ? new long[] { fixedPredicate }
				: statistics.activePredicates(plane);
		// The lease is taken before the counters are bumped, and the finally block gives it back
		// if the constructor fails, so a failed construction holds no lease.
		view.retainLease();
		boolean success = false;
		try {
			LmdbPrefixRunPlan.OPENED.incrementAndGet();
			LmdbPrefixRunPlan.ADJACENCY_OPENED.incrementAndGet();
			success = true;
		} finally {
			if (!success) {
				view.releaseLease();
			}
		}
	}

	@Override
	public boolean next() {
		if (closed) {
			return false;
		}
		try {
			enterCancellation();
			boolean advanced = advance();
			checkpointCancellation();
			return advanced;
		} catch (RuntimeException | Error failure) {
			KernelRuntime.closeCursor(this, failure);
			throw failure;
		}
	}

	private void enterCancellation() {
		if (cancellation != null) {
			cancellation = cancellation.forWorker();
		}
		checkpointCancellation();
	}

	private void checkpointCancellation() {
		if (cancellation != null) {
			cancellation.checkpoint();
		}
	}

	private void pollCancellation() {
		if (cancellation != null) {
			cancellation.poll();
			// Every 1024th poll also checks the probe deadline: ticks 1024, 2048 and so on trigger
			// it.
			if ((++cancellationTick & 1023) == 0) {
				cancellation.checkpointProbeDeadline();
			}
		}
	}

	private boolean advance() {
		while (nextOrdinal < predicates.length) {
			pollCancellation();
			long predicate = predicates[nextOrdinal++];
			if (fixedPredicate > 0L && predicate != fixedPredicate) {
				close();
				return false;
			}
			// The stop bound is exclusive and compared unsigned: with stopPredicate 5, predicate 5
			// closes the cursor.
			if (hasStop && Long.compareUnsigned(predicate, stopPredicate) >= 0) {
				close();
				return false;
			}
			predicatesScanned++;
			long statementCount = statistics.quadCount(predicate, plane);
			LmdbPrefixRunPlan.METADATA_COUNTS.incrementAndGet();
			if (statementCount <= 0L) {
				continue;
			}
			quad[1] = predicate;
			// When rows are not counted, each prefix reports a run of 1.
			runRowCount = countRunRows ? statementCount : 1L;
			prefixesEmitted++;
			if (countRunRows) {
				// addExact throws ArithmeticException on overflow, which next catches and turns
				// into a closed cursor.
				rowsCounted = Math.addExact(rowsCounted, statementCount);
			}
			return true;
		}
		close();
		return false;
	}

	@Override
	public boolean seekTo(long firstFieldInclusive) {
		if (closed) {
			return false;
		}
		try {
			enterCancellation();
			boolean positioned = seek(firstFieldInclusive);
			checkpointCancellation();
			return positioned;
		} catch (RuntimeException | Error failure) {
			KernelRuntime.closeCursor(this, failure);
			throw failure;
		}
	}

	/**
	 * Lower-bound binary search over the unread tail, assuming predicates are sorted by unsigned
	 * value. With [3, 7, 9], nextOrdinal 0 and target 8, low ends at 2, so the next call emits 9.
	 * It never moves backward, and running past the end only reports false, leaving next to close
	 * the cursor.
	 */
	private boolean seek(long firstFieldInclusive) {
		int low = nextOrdinal;
		int high = predicates.length;
		while (low < high) {
			int mid = (low + high) >>> 1;
			if (Long.compareUnsigned(predicates[mid], firstFieldInclusive) < 0) {
				low = mid + 1;
			} else {
				high = mid;
			}
		}
		nextOrdinal = low;
		return nextOrdinal < predicates.length;
	}

	@Override
	public boolean seekTo(long[] prefixInclusive) {
		// An empty or null prefix does not move; it only reports whether predicates remain.
		return prefixInclusive == null || prefixInclusive.length == 0 ? !closed
				&& nextOrdinal < predicates.length : seekTo(prefixInclusive[0]);
	}

	@Override
	public void stopBefore(long[] prefixExclusive) {
		// A null or empty prefix clears any earlier stop bound.
		hasStop = prefixExclusive != null && prefixExclusive.length > 0;
		if (hasStop) {
			stopPredicate = prefixExclusive[0];
		}
	}

	@Override
	public long[] quad() {
		return quad;
	}

	@Override
	public long prefixValue(int field) {
		if (field == 1) {
			return quad[1];
		}
		return LmdbPrefixRunCursor.super.prefixValue(field);
	}

	@Override
	public long runRowCount() {
		return runRowCount;
	}

	@Override
	public long getSourceRowsScannedActual() {
		return predicatesScanned;
	}

	@Override
	public long getSourceRowsMatchedActual() {
		return prefixesEmitted;
	}

	@Override
	public long getSourceRowsFilteredActual() {
		// Counts scanned predicates whose statistics gave no statements; predicates cut off by the
		// stop bound are not counted as scanned.
		return predicatesScanned - prefixesEmitted;
	}

	@Override
	public String getIndexName() {
		return "direct-adjacency";
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		LmdbPrefixRunPlan.ROWS_SCANNED.addAndGet(predicatesScanned);
		LmdbPrefixRunPlan.PREFIXES_EMITTED.addAndGet(prefixesEmitted);
		LmdbPrefixRunPlan.ADJACENCY_PREFIXES_EMITTED.addAndGet(prefixesEmitted);
		LmdbPrefixRunPlan.RUN_ROWS_COUNTED.addAndGet(rowsCounted);
		view.releaseLease();
	}
}
