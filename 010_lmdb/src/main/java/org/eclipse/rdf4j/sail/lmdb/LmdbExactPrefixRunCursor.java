/*
 * Walks the distinct key prefixes of one LMDB index within a byte range, one step per prefix run,
 * through an ExactPrefixCursor from a page cardinality read view. Each next decodes the run's
 * representative key into quad, sets its row count, and keeps the byte successor of the run's
 * prefix so later seeks never return to runs already passed. seekTo and stopBefore narrow the
 * range by closing the inner cursor and reopening it with new bounds. Each step, reopen and close
 * runs under a read lock from the transaction's lock manager after a snapshot check. Only the
 * creating thread may use or close the instance.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.eclipse.rdf4j.sail.SailException;
import org.eclipse.rdf4j.sail.lmdb.estimate.LmdbPageCardinalityEstimator;

/** Enumerates prefix runs of an LMDB index through an exact prefix cursor. */
final class LmdbExactPrefixRunCursor implements LmdbPrefixRunCursor {
	private final LmdbPrefixRunPlan plan;
	private final TripleIndex index;
	private final TxnManager.Txn txn;
	private final LmdbPageCardinalityEstimator.ReadView view;
	private final String database;
	private final BooleanSupplier cancelled;
	private final boolean countRunRows;
	/**
	 * checkOwner rejects calls from any other thread; the class has no synchronization of its own.
	 */
	private final Thread owner = Thread.currentThread();
	/**
	 * The construction bounds stay fixed, while lower and stop move as the caller seeks and
	 * constrains; reopen combines the two sets.
	 */
	private final byte[] rangeLower;
	private final byte[] rangeUpper;
	private final long[] quad = new long[4];
	private LmdbPageCardinalityEstimator.ExactPrefixCursor cursor;
	private byte[] lower;
	private byte[] stop;
	/**
	 * Exclusive end of the current run's prefix, or null before the first run; it is the floor for
	 * later seeks and lower bounds.
	 */
	private byte[] afterCurrent;
	private boolean terminalPrefix;
	private boolean closed;
	private long rowCount;
	private long emitted;
	private long counted;

	LmdbExactPrefixRunCursor(LmdbPrefixRunPlan plan, TxnManager.Txn txn,
			LmdbPageCardinalityEstimator.ReadView view, String database,
			byte[] lower, byte[] upper, BooleanSupplier cancelled,
			LmdbPageCardinalityEstimator.ExactPrefixCursor cursor, boolean countRunRows) {
		this.plan = plan;
		this.index = plan.index();
		this.txn = txn;
		this.view = view;
		this.database = database;
		this.rangeLower = lower;
		this.rangeUpper = upper;
		this.lower = lower;
		this.cancelled = cancelled;
		this.countRunRows = countRunRows;
		this.cursor = cursor;
		// The matching totals of prefixes and rows are added once, in closePinned.
		LmdbPrefixRunPlan.OPENED.incrementAndGet();
	}

	@Override
	public boolean next() throws IOException {
		checkOwner();
		if (closed || terminalPrefix) {
			return false;
		}
		// The lock is released in finally even when advance throws, so a failed step never leaves
		// the read lock held.
		long stamp = pin();
		try {
			return advance();
		} finally {
			unpin(stamp);
		}
	}

	private long pin() throws IOException {
		long stamp;
		try {
			stamp = txn.lockManager().readLock();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted while pinning exact prefix cursor", e);
		}
		try {
			txn.ensureSnapshotValid();
			return stamp;
		} catch (RuntimeException | Error failure) {
			txn.lockManager().unlockRead(stamp);
			throw failure;
		}
	}

	private void unpin(long stamp) {
		txn.lockManager().unlockRead(stamp);
	}

	private boolean advance() throws IOException {
		LmdbPageCardinalityEstimator.PrefixRun run = cursor.next();
		if (run == null) {
			closePinned();
			return false;
		}
		index.keyToQuad(ByteBuffer.wrap(run.representativeKey()), quad);
		// With row counting off every run counts as one row, so runRowCount reports 1 and counted
		// stays unchanged.
		rowCount = countRunRows ? run.entries() : 1L;
		ByteBuffer key = ByteBuffer.wrap(run.representativeKey());
		// Skipping prefixLength varints leaves the position at the end of the prefix bytes; with
		// prefixLength 2 and a key encoding 5, 300, 9 it stops after the bytes of 300.
		for (int i = 0; i < plan.prefixLength(); i++) {
			Varint.skipUnsigned(key);
		}
		// A prefix made only of 0xff bytes has no successor, so this run is marked last and later
		// next and seekTo calls return false.
		afterCurrent = successor(Arrays.copyOf(run.representativeKey(), key.position()));
		terminalPrefix = afterCurrent == null;
		emitted++;
		if (countRunRows) {
			counted = Math.addExact(counted, rowCount);
		}
		return true;
	}

	@Override
	public boolean seekTo(long value) throws IOException {
		checkOwner();
		long[] prefix = new long[plan.prefixLength()];
		ByteBuffer initial = rangeLower == null ? null : ByteBuffer.wrap(rangeLower);
		// Leading fields come from the range's lower bound, or 0 when it is absent or too short,
		// and value goes last: for prefixLength 2 and a lower bound encoding 7 the target is 7,
		// value.
		for (int i = 0; i < prefix.length - 1; i++) {
			prefix[i] = initial != null && initial.hasRemaining() ? Varint.readUnsigned(initial) : 0L;
		}
		prefix[prefix.length - 1] = value;
		return seekTo(prefix);
	}

	@Override
	public boolean seekTo(long[] prefixValues) throws IOException {
		checkOwner();
		if (closed || terminalPrefix) {
			return false;
		}
		byte[] target = encodePrefix(prefixValues);
		// The target is raised to at least the range lower bound and the end of the current run,
		// so a seek never moves back into emitted runs; a target not above lower does no work.
		target = maximum(target, maximum(rangeLower, afterCurrent));
		if (lower == null || Arrays.compareUnsigned(target, lower) > 0) {
			lower = target;
			long stamp = pin();
			try {
				reopen();
			} finally {
				unpin(stamp);
			}
		}
		return !closed;
	}

	@Override
	public void stopBefore(long[] prefixValues) {
		checkOwner();
		if (closed) {
			return;
		}
		// A null argument drops the stop bound.
		stop = prefixValues == null ? null : encodePrefix(prefixValues);
		// Raising lower to the current run's successor makes the reopened cursor start after the
		// run just returned instead of repeating it.
		lower = maximum(lower, afterCurrent);
		long stamp;
		try {
			stamp = pin();
		} catch (IOException e) {
			close();
			throw new SailException("Unable to constrain exact prefix cursor", e);
		}
		try {
			reopen();
		} catch (IOException e) {
			closePinned();
			throw new SailException("Unable to constrain exact prefix cursor", e);
		} finally {
			unpin(stamp);
		}
	}

	private void reopen() throws IOException {
		// The outgoing cursor's work is recorded before it is closed; the new cursor is inclusive
		// at lower and exclusive at the tighter of rangeUpper and stop.
		recordWork();
		cursor.close();
		byte[] upper = minimum(rangeUpper, stop);
		cursor = view.prefixRunsExact(database, lower, length(lower), true, upper, length(upper), false,
				plan.prefixLength(), cancelled);
		if (cursor == null) {
			closePinned();
			throw new IOException("Pinned exact prefix mapping became unavailable");
		}
	}

	@Override
	public long[] quad() {
		return quad;
	}

	@Override
	public long runRowCount() {
		return rowCount;
	}

	@Override
	public long getSourceRowsScannedActual() {
		return emitted;
	}

	@Override
	public long getSourceRowsMatchedActual() {
		return emitted;
	}

	@Override
	public long getSourceRowsFilteredActual() {
		return 0L;
	}

	@Override
	public String getIndexName() {
		return index.toString();
	}

	private void recordWork() {
		LmdbPrefixRunPlan.recordExactIndexWork(cursor.work());
	}

	@Override
	public void close() {
		checkOwner();
		if (closed) {
			return;
		}
		long stamp;
		try {
			// If interrupted while waiting, the interrupt flag is restored and the cursor is still
			// closed, without the lock.
			stamp = txn.lockManager().readLock();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			closePinned();
			return;
		}
		try {
			closePinned();
		} finally {
			unpin(stamp);
		}
	}

	private void closePinned() {
		if (closed) {
			return;
		}
		closed = true;
		try {
			if (cursor != null) {
				recordWork();
				cursor.close();
			}
			LmdbPrefixRunPlan.PREFIXES_EMITTED.addAndGet(emitted);
			// Each emitted run counts as one scanned row, the same figure
			// getSourceRowsScannedActual reports.
			LmdbPrefixRunPlan.ROWS_SCANNED.addAndGet(emitted);
			LmdbPrefixRunPlan.RUN_ROWS_COUNTED.addAndGet(counted);
		} finally {
			// The read view belongs to this cursor and is closed in finally even when closing the
			// inner cursor fails.
			view.close();
		}
	}

	private void checkOwner() {
		if (Thread.currentThread() != owner) {
			throw new IllegalStateException("Exact prefix cursor must be used and closed by its creating thread");
		}
	}

	static byte[] encodePrefix(long[] fields) {
		// Reserves 9 bytes per field as room for one varint each, then trims to the bytes actually
		// written.
		ByteBuffer encoded = ByteBuffer.allocate(fields.length * 9);
		for (long field : fields) {
			Varint.writeUnsigned(encoded, field);
		}
		return Arrays.copyOf(encoded.array(), encoded.position());
	}

	static byte[] successor(byte[] prefix) {
		// Increments the last byte below 0xff and drops everything after it: {0x05, 0xff} becomes
		// {0x06} and {0x05, 0x07} becomes {0x05, 0x08}.
		for (int i = prefix.length - 1; i >= 0; i--) {
			if ((prefix[i] & 0xff) != 0xff) {
				byte[] successor = Arrays.copyOf(prefix, i + 1);
				successor[i]++;
				return successor;
			}
		}
		return null;
	}

	static byte[] maximum(byte[] first, byte[] second) {
		// Comparison is unsigned lexicographic, the order of LMDB's default key sort; in both
		// maximum and minimum a null argument counts as absent and the other one is returned.
		return first == null ? second : second != null && Arrays.compareUnsigned(first, second) < 0 ? second : first;
	}

	private static byte[] minimum(byte[] first, byte[] second) {
		return first == null ? second : second != null && Arrays.compareUnsigned(first, second) > 0 ? second : first;
	}

	static int length(byte[] key) {
		return key == null ? 0 : key.length;
	}
}
