package org.eclipse.rdf4j.sail.lmdb;

import static org.lwjgl.util.lmdb.LMDB.MDB_RDONLY;
import static org.lwjgl.util.lmdb.LMDB.MDB_READERS_FULL;
import static org.lwjgl.util.lmdb.LMDB.mdb_txn_abort;
import static org.lwjgl.util.lmdb.LMDB.mdb_txn_begin;
import static org.lwjgl.util.lmdb.LMDB.mdb_txn_renew;
import static org.lwjgl.util.lmdb.LMDB.mdb_txn_reset;

import java.io.Closeable;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.StampedLock;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;

/**
 * The read transactions of one LMDB environment (opened with {@code MDB_NOTLS}). Readers hold a read lock of the
 * {@link LockManager} while they use a transaction; growing the map takes its write lock, resets every open read
 * transaction and bumps the version, and each transaction renews itself when next used.
 */
class TxnManager {

	private final long env;
	private final LockManager lockManager = new LockManager();
	private final Set<Txn> active = ConcurrentHashMap.newKeySet();
	private volatile long version;
	private volatile GrowthListener growthListener;

	TxnManager(long env) {
		this.env = env;
	}

	/** Read lock around native reads; the map cannot be resized while any is held. */
	static final class LockManager {

		private final StampedLock lock = new StampedLock();
		private final AtomicInteger waitingReaders = new AtomicInteger();

		long readLock() throws InterruptedException {
			long stamp = lock.tryReadLock();
			if (stamp != 0L) {
				return stamp;
			}
			waitingReaders.incrementAndGet();
			try {
				return lock.readLockInterruptibly();
			} finally {
				waitingReaders.decrementAndGet();
			}
		}

		void unlockRead(long stamp) {
			lock.unlockRead(stamp);
		}

		long writeLock() {
			return lock.writeLock();
		}

		void unlockWrite(long stamp) {
			lock.unlockWrite(stamp);
		}
	}

	LockManager lockManager() {
		return lockManager;
	}

	/** Told before the map of the environment is resized and after, so that readers of its snapshots may replay. */
	interface GrowthListener {

		void growthStarting();

		void growthEnded();
	}

	void setGrowthListener(GrowthListener listener) {
		this.growthListener = listener;
	}

	/** Takes a read lock, to be released through {@code lockManager().unlockRead(stamp)}. */
	long acquireReadBarrier() throws IOException {
		try {
			return lockManager.readLock();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted while waiting for an LMDB read barrier", e);
		}
	}

	/** True while readers wait for the read lock, that is while a resize holds or awaits it. */
	boolean hasQueuedOrdinaryReaders() {
		return lockManager.waitingReaders.get() > 0;
	}

	/** Readers that may still be opened out of {@code maxReaders}, keeping {@code reserved} for others. */
	int availableReadTxnSlots(int maxReaders, int reserved) {
		return Math.max(0, maxReaders - reserved - active.size());
	}

	Txn createReadTxn() throws IOException {
		long stamp = acquireReadBarrier();
		try {
			Txn txn = new Txn(beginReadTxn(), null);
			active.add(txn);
			return txn;
		} finally {
			lockManager.unlockRead(stamp);
		}
	}

	/**
	 * Opens {@code count} read transactions on the same snapshot, all taken under one read lock so that no commit of
	 * this process runs between them, each recording the revision that {@code revision} gives.
	 */
	Txn[] createReadTxnPinnedFamily(int count, LongSupplier revision) throws IOException {
		Txn[] family = new Txn[count];
		long stamp = acquireReadBarrier();
		try {
			long pinned = revision.getAsLong();
			for (int i = 0; i < count; i++) {
				family[i] = new Txn(beginReadTxn(), pinned);
				active.add(family[i]);
			}
			return family;
		} catch (IOException | RuntimeException e) {
			for (Txn txn : family) {
				if (txn != null) {
					txn.close();
				}
			}
			throw e;
		} finally {
			lockManager.unlockRead(stamp);
		}
	}

	/** Begins a read transaction; when the reader table is full, idle readers are reclaimed first. */
	private long beginReadTxn() throws IOException {
		try (MemoryStack stack = MemoryStack.stackPush()) {
			PointerBuffer pp = stack.mallocPointer(1);
			int rc = mdb_txn_begin(env, 0L, MDB_RDONLY, pp);
			if (rc == MDB_READERS_FULL) {
				releaseIdleReaders();
				rc = mdb_txn_begin(env, 0L, MDB_RDONLY, pp);
			}
			LmdbUtil.E(rc);
			return pp.get(0);
		}
	}

	/** Resets every open read transaction, so that the environment may be resized; the caller holds the write lock. */
	private void reset() {
		version++;
		for (Txn txn : active) {
			txn.resetNative();
		}
	}

	/** Changes whenever the map was resized. */
	long version() {
		return version;
	}

	/** Asks the owners of idle read transactions to give them back. */
	void releaseIdleReaders() {
		for (Txn txn : active) {
			BooleanSupplier reclaimer = txn.idleReaderReclaimer;
			if (reclaimer != null) {
				reclaimer.getAsBoolean();
			}
		}
	}

	/**
	 * Grows the map when the policy asks for it for {@code projectedBytes} more (or always, when {@code force}):
	 * under the write lock, with every read transaction reset, while no write transaction is open.
	 */
	void growMap(MapGrowthPolicy policy, long projectedBytes, boolean force) throws IOException {
		if (!force && !LmdbUtil.requiresGrowth(env, policy, projectedBytes)) {
			return;
		}
		GrowthListener listener = growthListener;
		if (listener != null) {
			listener.growthStarting();
		}
		try {
			long stamp = lockManager.writeLock();
			try {
				reset();
				LmdbUtil.growMap(env, policy, projectedBytes);
			} finally {
				lockManager.unlockWrite(stamp);
			}
		} finally {
			if (listener != null) {
				listener.growthEnded();
			}
		}
	}

	/** Closes every read transaction that is still open, before the environment closes. */
	void closeAll() {
		for (Txn txn : active) {
			txn.close();
		}
	}

	/** A read-only transaction. */
	final class Txn implements Closeable {

		private final Long pinnedRevision;
		private long txn;
		private long txnVersion;
		private boolean isReset;
		private volatile BooleanSupplier idleReaderReclaimer;

		private Txn(long txn, Long pinnedRevision) {
			this.txn = txn;
			this.pinnedRevision = pinnedRevision;
			this.txnVersion = version;
		}

		/** The read lock to hold while this transaction is read. */
		LockManager lockManager() {
			return lockManager;
		}

		/** The native handle. */
		long get() {
			return txn;
		}

		/** The manager's version when the snapshot was taken; it changes when the map was resized. */
		long version() {
			return txnVersion;
		}

		/** The store revision pinned when this transaction was opened in a family, else -1. */
		long snapshotRevision() {
			return pinnedRevision == null ? -1L : pinnedRevision;
		}

		/** Renews the snapshot if a resize reset it; the caller holds a read lock. */
		synchronized void ensureSnapshotValid() throws IOException {
			if (txn == 0L) {
				throw new IOException("Read transaction is closed");
			}
			if (isReset) {
				LmdbUtil.E(mdb_txn_renew(txn));
				isReset = false;
				txnVersion = version;
			}
		}

		/** Moves the transaction to the newest committed snapshot. */
		synchronized void refreshCurrent() throws IOException {
			if (!isReset) {
				mdb_txn_reset(txn);
			}
			LmdbUtil.E(mdb_txn_renew(txn));
			isReset = false;
			txnVersion = version;
		}

		/** A hook that the owner of an idle transaction gives, called to hand back its reader slot. */
		void setIdleReaderReclaimer(BooleanSupplier reclaimer) {
			this.idleReaderReclaimer = reclaimer;
		}

		private synchronized void resetNative() {
			if (txn != 0L && !isReset) {
				mdb_txn_reset(txn);
				isReset = true;
			}
		}

		@Override
		public synchronized void close() {
			if (txn != 0L) {
				mdb_txn_abort(txn);
				txn = 0L;
				active.remove(this);
			}
		}
	}
}
