/*
 * Keeps lazily resolved LMDB values readable by pinning a value epoch and lending per-thread
 * dictionary read transactions for the life of the scope. A thread-local foreground slot records
 * the scope active on the current thread; activate, activateForeground and enterForeground swap it
 * in and their closables or exitForeground put the previous one back. revision() turns raw
 * revisions into copies bound to this scope through a 16-slot recent array backed by a map, and
 * lowers the anchor when an older revision appears. resolve() routes each thread to its own
 * ReaderLease; retireReaders and close bump the generation and close all leases, and close also
 * releases the epoch reservation.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.sail.SailException;
import org.eclipse.rdf4j.sail.base.SailClosable;
import org.eclipse.rdf4j.sail.lmdb.model.LmdbValue;

@InternalUseOnly
public final class ValueResolutionScope implements SailClosable {

	static final class Foreground {

		private ValueResolutionScope active;
	}

	private static final ThreadLocal<Foreground> FOREGROUND = ThreadLocal.withInitial(Foreground::new);
	/**
	 * Puts back an empty foreground slot; activateForeground returns it when nothing was active
	 * before, so no new closure is built per call.
	 */
	private static final SailClosable CLEAR_FOREGROUND = () -> FOREGROUND.get().active = null;
	/**
	 * Gives acquire/release access to recentRevisions elements, so lock-free readers in revision()
	 * see wrappers published under the lifetime monitor.
	 */
	private static final VarHandle REVISION_ELEMENT = MethodHandles
			.arrayElementVarHandle(ValueStoreRevision.Lazy[].class);

	private final ValueStore store;
	/**
	 * Monitor guarding the closed flag, anchor and reservation swaps, revision admission and lease
	 * creation.
	 */
	private final Object lifetime = new Object();
	private final ConcurrentHashMap<Thread, ReaderLease> readers = new ConcurrentHashMap<>();
	private final ConcurrentHashMap<RevisionKey, ValueStoreRevision.Lazy> revisions = new ConcurrentHashMap<>();
	/**
	 * One-entry cache per position mask in front of the revisions map; a slot is overwritten when
	 * another raw revision with the same mask is admitted.
	 */
	private final ValueStoreRevision.Lazy[] recentRevisions = new ValueStoreRevision.Lazy[16];

	/**
	 * Oldest epoch this scope keeps reserved; protects() compares revision epochs against its
	 * sequence.
	 */
	private volatile ValueStore.ValueEpoch anchor;
	private ValueStore.EpochReservation epochReservation;
	private volatile boolean closed;
	/**
	 * Bumped by retireReaders and close; a lease admitted under an older generation refuses to
	 * resolve.
	 */
	private volatile long generation;

	ValueResolutionScope(ValueStore store,
			ValueStore.ValueEpoch anchor,
			ValueStore.EpochReservation epochReservation) {
		this.store = store;
		this.anchor = anchor;
		this.epochReservation = epochReservation;
	}

	static ValueResolutionScope current(ValueStore store) {
		ValueResolutionScope current = activeExposure(store);
		// Unlike activeExposure, this hides a scope that is still foreground but already closed.
		return current != null && !current.closed ? current : null;
	}

	static boolean hasActiveExposure(ValueStore store) {
		return activeExposure(store) != null;
	}

	static ValueResolutionScope activeExposure(ValueStore store) {
		ValueResolutionScope current = FOREGROUND.get().active;
		return current != null && current.belongsTo(store) ? current : null;
	}

	boolean belongsTo(ValueStore store) {
		return this.store == store;
	}

	boolean isOpen() {
		return !closed;
	}

	boolean protects(ValueStoreRevision.Lazy revision) {
		ValueStore.ValueEpoch retained = anchor;
		ValueStore.ValueEpoch epoch = revision.idEpoch();
		// Example: anchor sequence 5 covers a revision at epoch 7 but not one at epoch 3, until
		// findOrAdmitRevision lowers the anchor to 3.
		return !closed && retained != null && epoch != null && retained.sequence() <= epoch.sequence();
	}

	ValueStoreRevision.Lazy revision(ValueStoreRevision.Lazy epoch) {
		if (epoch.resolutionScope() == this) {
			return epoch;
		}
		ValueStoreRevision.Lazy raw = epoch.epoch();
		int positionMask = epoch.getPositionMask();
		ValueStoreRevision.Lazy recent = (ValueStoreRevision.Lazy) REVISION_ELEMENT.getAcquire(recentRevisions,
				positionMask);
		// Fast path, hit only when the slot holds the wrapper for this same raw revision; after
		// close the unscoped input is returned.
		if (recent != null && recent.epoch() == raw) {
			return closed ? epoch : recent;
		}
		return findOrAdmitRevision(epoch, raw, positionMask);
	}

	private ValueStoreRevision.Lazy findOrAdmitRevision(ValueStoreRevision.Lazy epoch, ValueStoreRevision.Lazy raw,
			int positionMask) {
		if (closed) {
			return epoch;
		}
		RevisionKey key = new RevisionKey(raw, positionMask);
		ValueStoreRevision.Lazy cached = revisions.get(key);
		if (cached != null)
			return closed ? epoch : cached;
		synchronized (lifetime) {
			if (closed) {
				return epoch;
			}
			ValueStore.ValueEpoch encountered = raw.idEpoch();
			// An older revision is reserved before the old reservation is closed, so some epoch
			// stays reserved throughout; e.g. anchor 5, encountered 3: reserve 3, anchor becomes
			// 3, release 5.
			if (encountered != null && encountered.sequence() < anchor.sequence()) {
				ValueStore.EpochReservation earlier = store.reserveValueEpoch(raw);
				ValueStore.EpochReservation previous = epochReservation;
				anchor = encountered;
				epochReservation = earlier;
				previous.close();
			}
			// Checked again under the lock because another thread may have admitted the same key
			// after the lock-free lookup.
			cached = revisions.get(key);
			if (cached != null)
				return cached;
			ValueStoreRevision.Lazy scoped = new ValueStoreRevision.Lazy(epoch, this);
			revisions.put(key, scoped);
			REVISION_ELEMENT.setRelease(recentRevisions, positionMask, scoped);
			return scoped;
		}
	}

	SailClosable activate() {
		Foreground holder = FOREGROUND.get();
		ValueResolutionScope previous = holder.active;
		Thread thread = Thread.currentThread();
		// Captures the lease held and the generation current before activation, so the closer can
		// tell a lease created during this activation.
		ReaderLease foreground = readers.get(thread);
		long activeGeneration = generation;
		holder.active = this;
		return () -> {
			FOREGROUND.get().active = previous;
			// The lease is closed only if it was created during this activation in the same
			// generation, and remove(thread, lease) succeeds only while that lease is still
			// mapped.
			if (previous != this) {
				ReaderLease lease = readers.get(thread);
				if (lease != null
						&& lease != foreground
						&& lease.admittedGeneration == activeGeneration
						&& readers.remove(thread, lease)) {
					lease.close();
				}
			}
		};
	}

	SailClosable activateForeground() {
		Foreground holder = FOREGROUND.get();
		ValueResolutionScope previous = holder.active;
		holder.active = this;
		return previous == null ? CLEAR_FOREGROUND : () -> FOREGROUND.get().active = previous;
	}

	static Foreground foreground() {
		return FOREGROUND.get();
	}

	/**
	 * Allocation-free pair with exitForeground: the caller keeps the returned previous scope and
	 * passes it back.
	 */
	ValueResolutionScope enterForeground(Foreground holder) {
		ValueResolutionScope previous = holder.active;
		holder.active = this;
		return previous;
	}

	static void exitForeground(Foreground holder, ValueResolutionScope previous) {
		holder.active = previous;
	}

	/**
	 * Returns null when no retained reader could be used (scope closed, lease retired or no reader available).
	 */
	Boolean resolve(long id, LmdbValue value, ValueStoreRevision.Lazy revision) throws IOException {
		// Leases are created under the lifetime monitor so none can be added after close has
		// cleared the map.
		ReaderLease lease = readers.get(Thread.currentThread());
		if (lease == null) {
			synchronized (lifetime) {
				if (closed) {
					return null;
				}
				lease = readers.computeIfAbsent(Thread.currentThread(), thread -> new ReaderLease(generation));
			}
		}
		return lease.resolve(id, value, revision);
	}

	void retireReaders() {
		List<ReaderLease> retired;
		synchronized (lifetime) {
			// The bump happens under the lock so later leases get the new generation; the old ones
			// are closed outside it.
			generation++;
			retired = List.copyOf(readers.values());
			readers.clear();
		}
		drain(retired);
	}

	@Override
	public void close() {
		List<ReaderLease> retired;
		ValueStore.EpochReservation retainedReservation;
		synchronized (lifetime) {
			if (closed) {
				return;
			}
			closed = true;
			generation++;
			retired = List.copyOf(readers.values());
			readers.clear();
			revisions.clear();
			for (int mask = 0; mask < recentRevisions.length; mask++) {
				REVISION_ELEMENT.setRelease(recentRevisions, mask, (Void) null);
			}
			anchor = null;
			retainedReservation = epochReservation;
			epochReservation = null;
		}
		// The nested finally blocks release the reservation and notify the store even when closing
		// a lease throws.
		try {
			drain(retired);
		} finally {
			try {
				retainedReservation.close();
			} finally {
				store.resolutionScopeClosed(this);
			}
		}
	}

	/**
	 * Closes every lease; the first failure is primary and later ones are suppressed, an Error is
	 * rethrown as is and anything else is wrapped in SailException.
	 */
	private void drain(List<ReaderLease> leases) {
		Throwable failure = null;
		for (ReaderLease lease : leases) {
			try {
				lease.close();
			} catch (RuntimeException | Error cleanup) {
				if (failure == null) {
					failure = cleanup;
				} else if (failure != cleanup) {
					failure.addSuppressed(cleanup);
				}
			}
		}
		if (failure instanceof Error error) {
			throw error;
		}
		if (failure != null) {
			throw new SailException("Unable to retire transaction dictionary readers", failure);
		}
	}

	private record RevisionKey(ValueStoreRevision.Lazy epoch, int positionMask) {
	}

	/**
	 * Holds one retained read transaction for one thread; ownership serializes resolve,
	 * reclaimIdle and close on it.
	 */
	private final class ReaderLease {

		private final long admittedGeneration;
		private final ReentrantLock ownership = new ReentrantLock();
		private TxnManager.Txn txn;
		private boolean busy;
		private boolean retired;

		private ReaderLease(long generation) {
			this.admittedGeneration = generation;
		}

		private Boolean resolve(long id, LmdbValue value, ValueStoreRevision.Lazy revision)
				throws IOException {
			TxnManager manager = store.getTxnManager();
			// The read barrier stamp is held for the whole resolution and released last in the
			// finally block.
			long stamp = manager.acquireReadBarrier();
			ownership.lock();
			try {
				if (closed || retired || admittedGeneration != generation) {
					return null;
				}
				busy = true;
				if (txn == null) {
					txn = store.tryRetainValueReader(revision);
					if (txn == null) {
						return null;
					}
					// Lets the transaction manager take back this reader through reclaimIdle while
					// it is idle.
					txn.setIdleReaderReclaimer(this::reclaimIdle);
				}
				txn.ensureSnapshotValid();
				if (!store.retainedReaderCompatible(txn, revision)) {
					txn.refreshCurrent();
				}
				// The first miss or MissingRetainedValueException refreshes the snapshot and
				// retries; a second exception propagates and a second miss returns false.
				for (int attempt = 0; attempt < 2; attempt++) {
					try {
						if (store.resolveWithRetainedReader(txn, id, value, revision)) {
							return true;
						}
					} catch (ValueStore.MissingRetainedValueException missing) {
						if (attempt != 0) {
							throw missing;
						}
					}
					if (attempt == 0) {
						txn.refreshCurrent();
					}
				}
				return false;
			} catch (IOException | RuntimeException | Error failure) {
				try {
					// Drops the native transaction on failure so the next call starts from a fresh
					// reader.
					releaseNative();
				} catch (RuntimeException | Error cleanup) {
					if (cleanup != failure) {
						failure.addSuppressed(cleanup);
					}
				}
				throw failure;
			} finally {
				busy = false;
				try {
					// Gives the reader back when ordinary readers are queued rather than keeping
					// it between calls.
					if (manager.hasQueuedOrdinaryReaders()) {
						releaseNative();
					}
				} finally {
					ownership.unlock();
					manager.lockManager().unlockRead(stamp);
				}
			}
		}

		private boolean reclaimIdle() {
			// tryLock keeps the reclaimer from blocking behind a resolve in progress; busy covers
			// the same case.
			if (!ownership.tryLock()) {
				return false;
			}
			try {
				if (busy || txn == null) {
					return false;
				}
				releaseNative();
				return true;
			} finally {
				ownership.unlock();
			}
		}

		private void close() {
			TxnManager manager = store.getTxnManager();
			boolean interrupted = false;
			long stamp;
			// Keeps retrying the read lock across interrupts and restores the interrupt flag
			// afterwards.
			while (true) {
				try {
					stamp = manager.lockManager().readLock();
					break;
				} catch (InterruptedException failure) {
					interrupted = true;
				}
			}
			ownership.lock();
			try {
				// Marks the lease so any later resolve returns null instead of opening a new
				// transaction.
				retired = true;
				releaseNative();
			} finally {
				ownership.unlock();
				manager.lockManager().unlockRead(stamp);
				if (interrupted) {
					Thread.currentThread().interrupt();
				}
			}
		}

		private void releaseNative() {
			if (txn != null) {
				TxnManager.Txn released = txn;
				// The field is cleared and the reclaimer unhooked before closing, so a reclaim
				// cannot reach the closed transaction.
				txn = null;
				released.setIdleReaderReclaimer(null);
				released.close();
			}
		}
	}
}
