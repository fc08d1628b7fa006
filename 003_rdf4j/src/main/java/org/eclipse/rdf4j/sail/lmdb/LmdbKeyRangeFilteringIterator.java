/*
 * Filters a delegate record iterator by a key range while honouring cursor cancellation. Each next
 * call pulls rows from the delegate until one falls inside the range or the delegate runs out.
 * Cancellation is checked on entry, periodically while rows are being rejected, and before
 * returning. A failure from next or seekForward closes the cursor through KernelRuntime and is
 * rethrown. After close the delegate is null, so next returns null and seekForward returns false.
 */
package org.eclipse.rdf4j.sail.lmdb;

import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

/**
 * Passes on only those rows of the delegate scan that the key range includes, keeping the delegate's row order and
 * counting scanned and matched rows.
 */
final class LmdbKeyRangeFilteringIterator implements RecordIterator {

	/**
	 * Volatile so that requestCancellation, which may run on another thread, sees the null that
	 * close writes.
	 */
	private volatile RecordIterator delegate;
	/**
	 * Captured at construction and passed back to the delegate whenever cancellation is forwarded.
	 */
	private final long delegateGeneration;
	private NativeLmdbQuerySource.CursorCancellation cancellation;
	private volatile boolean cancellationRequested;
	private final LmdbKeyRange range;
	private long scanned;
	private long matched;

	LmdbKeyRangeFilteringIterator(RecordIterator delegate, LmdbKeyRange range) {
		this(delegate, range, null);
	}

	LmdbKeyRangeFilteringIterator(RecordIterator delegate, LmdbKeyRange range,
			NativeLmdbQuerySource.CursorCancellation cancellation) {
		this.delegate = delegate;
		this.delegateGeneration = delegate.cancellationGeneration();
		this.range = range;
		// Only the worker view is kept, and enterCancellation refreshes it on every next and
		// seekForward call.
		this.cancellation = cancellation == null ? null : cancellation.forWorker();
	}

	@Override
	public boolean requestCancellation() {
		RecordIterator current = delegate;
		if (current == null) {
			return false;
		}
		// Set before forwarding, so the next checkpoint also calls checkpointRecordCancellation
		// and not just the token's own checkpoint.
		cancellationRequested = true;
		RecordIterator.forwardCancellation(current, delegateGeneration);
		return true;
	}

	@Override
	public long[] next() {
		if (delegate == null) {
			return null;
		}
		try {
			enterCancellation();
			long[] row;
			int attempts = 0;
			while ((row = delegate.next()) != null) {
				scanned++;
				if (range.includes(row)) {
					matched++;
					break;
				}
				// check for cancellation every 1024 rejected rows
				if ((++attempts & 0x3ff) == 0) {
					checkpointCancellation();
				}
			}
			// Runs whether a row matched or the delegate returned null, so a pending cancellation
			// surfaces before any row is handed out.
			checkpointCancellation();
			return row;
		} catch (RuntimeException | Error failure) {
			// The cursor is closed with the failure attached, and then the original throwable is
			// rethrown unchanged.
			KernelRuntime.closeCursor(this, failure);
			throw failure;
		}
	}

	@Override
	public boolean seekForward(long subj, long pred, long obj, long context) {
		if (delegate == null) {
			return false;
		}
		try {
			enterCancellation();
			boolean positioned = delegate.seekForward(subj, pred, obj, context);
			checkpointCancellation();
			return positioned;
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
		if (cancellationRequested) {
			NativeLmdbQuerySource.checkpointRecordCancellation(cancellation);
		}
		if (cancellation != null) {
			cancellation.checkpoint();
		}
	}

	@Override
	public String getIndexName() {
		return range.indexFieldSeq();
	}

	@Override
	public long getSourceRowsScannedActual() {
		return scanned;
	}

	@Override
	public long getSourceRowsMatchedActual() {
		return matched;
	}

	@Override
	public long getSourceRowsFilteredActual() {
		// Rejected rows are derived rather than counted: for example, 10 scanned and 3 matched
		// report 7 filtered.
		return scanned - matched;
	}

	@Override
	public void close() {
		RecordIterator current = delegate;
		// The field is cleared before closing, so a repeated close closes the delegate only once.
		delegate = null;
		if (current != null) {
			current.close();
		}
	}
}
