package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.http.client.QueryExecutionContext;
import org.eclipse.rdf4j.sail.lmdb.LmdbRootScanPartition;
import org.eclipse.rdf4j.sail.lmdb.RecordIterator;

/**
 * Exchange transport for parallel native LMDB joins: bounded hand-off queue with bounded-wait, interruption-safe
 * enqueues and dequeues, root range partition planning, and morsel / partition cursors.
 */
@Experimental
final class LmdbNativeExchange {

	/**
	 * Rows per morsel handed across a parallel phase boundary.
	 */
	static final int MORSEL_ROWS = 1024;

	private LmdbNativeExchange() {
	}

	// ---------------------------------------------------------------------
	// Phase boundary: stream rows through a bounded morsel queue.
	// ---------------------------------------------------------------------

	/**
	 * Streams the rows of the root pattern opened at the producer row into the queue as morsels (nothing when the
	 * producer row is null), then sends one poison pill per worker. Stops when a failure or cancellation is observed.
	 */
	static void produceMorsels(PatternPlan root, RowState producerRow, ArrayBlockingQueue<Morsel> queue, int workers,
			AtomicReference<Throwable> failure, AtomicBoolean cancelled) throws IOException {
		if (producerRow != null) {
			try (PatternCursor cursor = root.openRaw(producerRow)) {
				while (failure.get() == null && !cancelled.get() && !producerRow.cancellation.isCancellationRequested()) {
					// A fresh buffer is allocated for each morsel because the previous one now
					// belongs to the queue and workers may still be reading it. Rows take four
					// longs each, so 1024 rows need 4096 longs.
					long[] buffer = new long[MORSEL_ROWS * 4];
					int count = cursor.fill(buffer, MORSEL_ROWS);
					if (count == 0) {
						break;
					}
					// A short final batch is trimmed, so 10 rows become a 40-long array.
					if (count < MORSEL_ROWS) {
						buffer = Arrays.copyOf(buffer, count * 4);
					}
					offer(queue, new Morsel(buffer, count), failure, cancelled);
				}
			}
		}
		// One poison pill per worker lets each MorselCursor see its own end marker. Once aborted,
		// no pills are sent, because workers then stop through throwIfAborted or row cancellation.
		for (int worker = 0; worker < workers; worker++) {
			if (failure.get() != null || cancelled.get() || (producerRow != null
					&& producerRow.cancellation.isCancellationRequested())) {
				break;
			}
			offer(queue, Morsel.POISON, failure, cancelled);
		}
	}

	/**
	 * Streams the remaining rows of an already opened cursor through the queue, handing over a pre-fetched first
	 * morsel before draining the cursor. Closes the cursor, then sends one poison pill per worker.
	 */
	static void produceMorsels(PatternCursor cursor, Morsel firstMorsel, ArrayBlockingQueue<Morsel> queue, int workers,
			AtomicReference<Throwable> failure, AtomicBoolean cancelled,
			NativeCancellationToken cancellation) throws IOException {
		// The caller's cursor is closed here even when an offer throws.
		try (PatternCursor c = cursor) {
			// The pre-fetched morsel is dropped if the run is already aborted.
			if (firstMorsel != null && failure.get() == null && !cancelled.get() && !cancellation.isCancellationRequested()) {
				offer(queue, firstMorsel, failure, cancelled);
			}
			while (failure.get() == null && !cancelled.get() && !cancellation.isCancellationRequested()) {
				long[] buffer = new long[MORSEL_ROWS * 4];
				int count = c.fill(buffer, MORSEL_ROWS);
				if (count == 0) {
					break;
				}
				if (count < MORSEL_ROWS) {
					buffer = Arrays.copyOf(buffer, count * 4);
				}
				offer(queue, new Morsel(buffer, count), failure, cancelled);
			}
		}
		for (int worker = 0; worker < workers; worker++) {
			if (failure.get() != null || cancelled.get() || cancellation.isCancellationRequested()) {
				break;
			}
			offer(queue, Morsel.POISON, failure, cancelled);
		}
	}

	/**
	 * Offers a morsel with bounded waits, checking for failure or cancellation between attempts. An interruption is
	 * turned into an IOException.
	 */
	static void offer(ArrayBlockingQueue<Morsel> queue, Morsel morsel, AtomicReference<Throwable> failure,
			AtomicBoolean cancelled) throws IOException {
		try {
			// Waits are bounded at 50 ms so a full queue whose workers have stopped cannot block
			// the producer forever. Each timeout rechecks failure and cancellation.
			while (!queue.offer(morsel, 50, TimeUnit.MILLISECONDS)) {
				throwIfAborted(failure, cancelled);
			}
		} catch (InterruptedException e) {
			throw interrupted(e);
		}
	}

	/**
	 * Converts an interruption into an IOException and restores the thread's interrupt flag. If a query interruption
	 * owner is registered, it is consumed and carried by an {@link OwnerInterruptedException}.
	 */
	static IOException interrupted(InterruptedException interrupted) {
		// The owner is consumed before the interrupt flag is restored. The flag is set again so
		// callers up the stack still see the interruption.
		Object owner = QueryExecutionContext.consumeInterruptionOwner();
		Thread.currentThread().interrupt();
		return owner == null ? new IOException(interrupted) : new OwnerInterruptedException(owner, interrupted);
	}

	/**
	 * Interruption carrying the registered query interruption owner.
	 */
	static final class OwnerInterruptedException extends IOException {
		private static final long serialVersionUID = 1L;

		private final Object owner;

		private OwnerInterruptedException(Object owner, InterruptedException cause) {
			super(cause);
			this.owner = owner;
		}

		Object owner() {
			return owner;
		}
	}

	static void throwIfAborted(AtomicReference<Throwable> failure, AtomicBoolean cancelled) throws IOException {
		Throwable problem = failure.get();
		if (problem != null) {
			throw new IOException("parallel native execution aborted", problem);
		}
		if (cancelled.get()) {
			throw new ExecutionCancelledException(cancelled);
		}
	}

	/**
	 * Cancellation unwind carrying the cancellation signal that triggered it, so a caller can tell whether it belongs
	 * to its own signal.
	 */
	static final class ExecutionCancelledException extends IOException {
		private static final long serialVersionUID = 1L;

		private final AtomicBoolean cancellationSignal;

		private ExecutionCancelledException(AtomicBoolean cancellationSignal) {
			super("parallel native execution cancelled");
			this.cancellationSignal = cancellationSignal;
		}

		/**
		 * The signals are compared by identity, so only the exact signal instance that triggered
		 * the unwind matches.
		 */
		boolean belongsTo(AtomicBoolean signal) {
			return cancellationSignal == signal;
		}
	}

	static final class Morsel {
		/**
		 * POISON is recognised by identity, not by its zero row count. Producers never enqueue a
		 * real morsel with zero rows.
		 */
		static final Morsel POISON = new Morsel(new long[0], 0);

		/** Row-major quads: four ids per row. */
		final long[] quads;

		final int rows;

		Morsel(long[] quads, int rows) {
			this.quads = quads;
			this.rows = rows;
		}
	}

	// ---------------------------------------------------------------------
	// Root pattern: range partition planning and partition/morsel cursors
	// ---------------------------------------------------------------------

	/**
	 * Plans LMDB root-range partitions for the root pattern. Returns null when the root pattern is not
	 * range-partitionable, the planner does not support it, or fewer than two partitions result.
	 */
	static LmdbRootScanPartition[] tryPlanRootPartitions(NativeLmdbQuerySource source, PatternPlan root, RowState row,
			int targetPartitions) throws IOException {
		long[] scan = root.partitionableScanQuad(row);
		if (scan == null) {
			LmdbNativeParallelPipelines.rejectRangePartitioning("unsupported-root-shape");
			return null;
		}
		long planningStarted = System.nanoTime();
		LmdbRootScanPartition[] partitions = source.planRootScanPartitions(scan[0], scan[1], scan[2], scan[3],
				targetPartitions);
		if (!LmdbNativeStrategyPreview.active()) {
			LmdbNativeParallelPipelines.RANGE_SPLIT_PLANNING_NANOS
					.addAndGet(System.nanoTime() - planningStarted);
		}
		if (partitions == null) {
			LmdbNativeParallelPipelines.rejectRangePartitioning("planner-unsupported");
			return null;
		}
		// A single partition gives no parallelism, so null is returned and the caller does not use
		// range partitioning.
		if (partitions.length < 2) {
			LmdbNativeParallelPipelines.rejectRangePartitioning("too-few-splits");
			return null;
		}
		return partitions;
	}

	/**
	 * A worker's partition-mode root cursor: pulls LMDB root-range partitions one at a time from a shared queue, scans
	 * each of them, and binds the scanned quads into the row.
	 */
	static final class PartitionCursor implements RowCursor {
		final Queue<LmdbRootScanPartition> partitions;

		final PatternPlan root;

		final RowState row;

		final AtomicReference<Throwable> failure;

		final AtomicBoolean cancelled;

		final long subj;

		final long pred;

		final long obj;

		final long context;

		final long[] quads = new long[1024 * 4];

		RecordIterator scan;

		boolean currentPartitionMatched;

		int rows;

		int pos;

		int mark = -1;

		boolean done;

		PartitionCursor(Queue<LmdbRootScanPartition> partitions, PatternPlan root, RowState row,
				AtomicReference<Throwable> failure, AtomicBoolean cancelled) {
			this.partitions = partitions;
			this.root = root;
			this.row = row;
			this.failure = failure;
			this.cancelled = cancelled;
			// The scan quad is recomputed from the worker's row and must still be partitionable.
			// Otherwise partitions planned for another shape would be scanned.
			long[] scan = root.partitionableScanQuad(row);
			if (scan == null) {
				throw new IllegalStateException("root pattern stopped being range-partitionable on the worker");
			}
			this.subj = scan[0];
			this.pred = scan[1];
			this.obj = scan[2];
			this.context = scan[3];
		}

		@Override
		public boolean next() throws IOException {
			if (row.cancellation.isCancellationRequested()) {
				return false;
			}
			// The bindings of the previously returned match are undone before advancing, so the
			// row holds at most one root match at a time.
			if (mark >= 0) {
				row.rollback(mark);
				mark = -1;
			}
			while (!done) {
				if (pos >= rows && !refill()) {
					return false;
				}
				int base = pos++ * 4;
				// The mark is taken before binding so a failed bind can be rolled back without
				// leaving partial bindings in the row.
				int bindings = row.mark();
				if (root.bind(quads, base, row)) {
					mark = bindings;
					return true;
				}
				row.rollback(bindings);
			}
			return false;
		}

		private boolean refill() throws IOException {
			while (true) {
				if (row.cancellation.isCancellationRequested()) {
					done = true;
					return false;
				}
				throwIfAborted(failure, cancelled);
				if (scan == null) {
					// Partitions are taken one at a time from the shared queue. Null means none
					// remain and the cursor is finished.
					LmdbRootScanPartition partition = partitions.poll();
					if (partition == null) {
						done = true;
						return false;
					}
					scan = row.source.statements(subj, pred, obj, context, partition);
					currentPartitionMatched = false;
				}
				// When a scan returns no rows it is closed and the next partition is tried. A
				// partition that never yielded a row is counted as empty.
				rows = scan.fill(quads, 1024);
				pos = 0;
				if (rows > 0) {
					currentPartitionMatched = true;
					return true;
				}
				scan.close();
				scan = null;
				if (!currentPartitionMatched) {
					LmdbNativeParallelPipelines.RANGE_PARTITIONS_EMPTY.incrementAndGet();
				}
			}
		}

		@Override
		public void close() {
			// Closing undoes the last returned match's bindings and releases any open partition
			// scan.
			if (mark >= 0) {
				row.rollback(mark);
				mark = -1;
			}
			done = true;
			if (scan != null) {
				scan.close();
				scan = null;
			}
		}
	}

	/**
	 * A worker's morsel-mode root cursor: takes morsels from a shared queue until a poison pill arrives and binds their
	 * quads into the row.
	 */
	static final class MorselCursor implements RowCursor {
		final ArrayBlockingQueue<Morsel> queue;

		final PatternPlan root;

		final RowState row;

		final AtomicReference<Throwable> failure;

		final AtomicBoolean cancelled;

		long[] quads;

		int rows;

		int pos;

		int mark = -1;

		boolean done;

		MorselCursor(ArrayBlockingQueue<Morsel> queue, PatternPlan root, RowState row,
				AtomicReference<Throwable> failure) {
			// This flag is private and never set, so only failure and row cancellation stop this
			// cursor.
			this(queue, root, row, failure, new AtomicBoolean());
		}

		MorselCursor(ArrayBlockingQueue<Morsel> queue, PatternPlan root, RowState row,
				AtomicReference<Throwable> failure, AtomicBoolean cancelled) {
			this.queue = queue;
			this.root = root;
			this.row = row;
			this.failure = failure;
			this.cancelled = cancelled;
		}

		@Override
		public boolean next() throws IOException {
			if (row.cancellation.isCancellationRequested()) {
				return false;
			}
			if (mark >= 0) {
				row.rollback(mark);
				mark = -1;
			}
			while (!done) {
				// quads is null before the first take and after the poison pill.
				if (quads == null || pos >= rows) {
					Morsel morsel = take();
					if (morsel == Morsel.POISON) {
						done = true;
						quads = null;
						return false;
					}
					quads = morsel.quads;
					rows = morsel.rows;
					pos = 0;
				}
				int base = pos++ * 4;
				int bindings = row.mark();
				boolean matched = root.bind(quads, base, row);
				if (matched) {
					mark = bindings;
					return true;
				}
				row.rollback(bindings);
			}
			return false;
		}

		Morsel take() throws IOException {
			try {
				// On row cancellation, take reports POISON so next() ends as if the input were
				// exhausted.
				while (!row.cancellation.isCancellationRequested()) {
					Morsel morsel = queue.poll(50, TimeUnit.MILLISECONDS);
					if (morsel != null) {
						return morsel;
					}
					throwIfAborted(failure, cancelled);
				}
				return Morsel.POISON;
			} catch (InterruptedException e) {
				throw interrupted(e);
			}
		}

		@Override
		public void close() {
			if (mark >= 0) {
				row.rollback(mark);
				mark = -1;
			}
			done = true;
		}
	}
}
