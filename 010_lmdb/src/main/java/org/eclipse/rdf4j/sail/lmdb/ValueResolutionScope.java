/*
 * Ties value resolution to a value-store epoch that stays reserved while the scope is open, and
 * gives each resolving thread its own retained read transaction. activate puts the scope in a
 * thread-local so current can find it for the matching store. revision rebinds revisions to this
 * scope and may move the anchor back to an older epoch. resolve hands each thread a ReaderLease
 * tagged with the current generation; retireReaders and close raise the generation and close every
 * lease, so stale leases return null instead of reading.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.eclipse.rdf4j.sail.SailException;
import org.eclipse.rdf4j.sail.base.SailClosable;
import org.eclipse.rdf4j.sail.lmdb.model.LmdbValue;

final class ValueResolutionScope implements SailClosable {

	/**
	 * Holds the scope activated on this thread; the closer returned by activate restores the
	 * previous value, so activations nest.
	 */
	private static final ThreadLocal<ValueResolutionScope> ACTIVE = new ThreadLocal<>();

	private final ValueStore store;
	private final Object lifetime = new Object();
	/**
	 * One lease per thread; a thread gets a new one only after retireReaders or close clears the
	 * map.
	 */
	private final ConcurrentHashMap<Thread, ReaderLease> readers = new ConcurrentHashMap<>();
	private record RevisionKey(ValueStoreRevision.Lazy epoch, int positionMask) {
	}
	/**
	 * Keeps one scope-bound copy per epoch and position mask, so repeated exposures of the same
	 * revision return the same object.
	 */
	private final ConcurrentHashMap<RevisionKey, ValueStoreRevision.Lazy> revisions =
			new ConcurrentHashMap<>();
	/**
	 * Oldest epoch held by epochReservation; null once closed.
	 */
	private volatile ValueStore.ValueEpoch anchor;
	private ValueStore.EpochReservation epochReservation;
	private volatile boolean closed;
	/**
	 * Raised by retireReaders and close; a lease admitted under an older value refuses to resolve.
	 */
	private volatile long generation;

	ValueResolutionScope(ValueStore store, ValueStore.ValueEpoch anchor,
			ValueStore.EpochReservation reservation) {
		this.store = store;
		this.anchor = anchor;
		this.epochReservation = reservation;
	}

	static ValueResolutionScope current(ValueStore store) {
		ValueResolutionScope scope = activeExposure(store);
		// A closed scope that is still active is hidden here, though hasActiveExposure still
		// reports it.
		return scope == null || scope.closed ? null : scope;
	}

	static boolean hasActiveExposure(ValueStore store) {
		return activeExposure(store) != null;
	}

	static ValueResolutionScope activeExposure(ValueStore store) {
		ValueResolutionScope scope = ACTIVE.get();
		// A scope for another store on this thread is ignored.
		return scope != null && scope.store == store ? scope : null;
	}

	boolean isOpen() {
		return !closed;
	}

	boolean protects(ValueStoreRevision.Lazy revision) {
		ValueStore.ValueEpoch retained = anchor;
		ValueStore.ValueEpoch epoch = revision.idEpoch();
		// Covers a revision only if its id epoch sequence is at or after the anchor's: an anchor
		// of 7 covers 9 but not 5.
		return !closed && retained != null && epoch != null
				&& retained.sequence() <= epoch.sequence();
	}

	ValueStoreRevision.Lazy revision(ValueStoreRevision.Lazy revision) {
		if (revision.resolutionScope() == this && !closed) {
			return revision;
		}
		RevisionKey key = new RevisionKey(revision.epoch(), revision.getPositionMask());
		ValueStoreRevision.Lazy exposed = revisions.get(key);
		// The closed check is repeated under the lock because close may run between the two
		// checks.
		if (exposed == null && !closed) {
			synchronized (lifetime) {
				if (closed) {
					return revision;
				}
				// If the captured epoch is older than the anchor, move the anchor back to it so it stays
				// reserved.
				ValueStoreRevision.Lazy candidate = revision.epoch();
				// The new epoch is reserved before the old reservation is closed, so some
				// reservation is always held.
				if (candidate.idEpoch() != null && candidate.idEpoch().sequence() < anchor.sequence()) {
					ValueStore.EpochReservation candidateReservation =
							store.reserveValueEpoch(candidate);
					ValueStore.EpochReservation oldReservation = epochReservation;
					anchor = candidate.idEpoch();
					epochReservation = candidateReservation;
					oldReservation.close();
				}
				return revisions.computeIfAbsent(key,
						unusedKey -> new ValueStoreRevision.Lazy(revision, this));
			}
		}
		// After close, callers get the original revision back instead of a scope-bound copy.
		return closed ? revision : exposed;
	}

	SailClosable activate() {
		return activate(true);
	}

	SailClosable activateForeground() {
		return activate(false);
	}

	/**
	 * Foreground activation leaves the thread's lease alone on exit; task activation releases a
	 * lease the thread gained while active.
	 */
	private SailClosable activate(boolean releaseTaskReader) {
		ValueResolutionScope previous = ACTIVE.get();
		Thread thread = Thread.currentThread();
		// The lease held before activation is remembered so the closer never releases it.
		ReaderLease foregroundLease = readers.get(thread);
		long activeGeneration = generation;
		ACTIVE.set(this);
		return () -> {
			ACTIVE.set(previous);
			// A nested activation of the same scope leaves release to the outer one.
			if (releaseTaskReader && previous != this) {
				ReaderLease ownedLease = readers.get(thread);
				// Only a lease admitted in the generation seen at activation is closed, and the
				// conditional remove keeps a lease already taken out elsewhere from being closed
				// here too.
				if (ownedLease != null && ownedLease != foregroundLease
						&& ownedLease.admittedGeneration == activeGeneration
						&& readers.remove(thread, ownedLease)) {
					ownedLease.close();
				}
			}
		};
	}

	/**
	 * Returns null if the scope is closed, the lease is stale or no reader can be retained;
	 * otherwise reports whether the value was resolved.
	 */
	Boolean resolve(long id, LmdbValue value, ValueStoreRevision.Lazy revision) throws IOException {
		ReaderLease lease = readers.get(Thread.currentThread());
		if (lease == null) {
			// Creating the lease under lifetime stops it from racing with retireReaders or close
			// clearing the map.
			synchronized (lifetime) {
				if (closed) {
					return null;
				}
				// Each thread lazily gets one lease for the current reader generation.
				lease = readers.computeIfAbsent(Thread.currentThread(),
						unusedThread -> new ReaderLease(generation));
			}
		}
		return lease.resolve(id, value, revision);
	}

	void retireReaders() {
		List<ReaderLease> retired;
		synchronized (lifetime) {
			generation++;
			// Leases are copied and cleared under the lock but closed outside it, because closing
			// a lease waits on that lease's own lock.
			retired = List.copyOf(readers.values());
			readers.clear();
		}
		drain(retired);
	}

	@Override
	public void close() {
		List<ReaderLease> retired;
		ValueStore.EpochReservation reservation;
		synchronized (lifetime) {
			if (closed) {
				return;
			}
			// Setting closed and the generation first makes in-flight lease calls return null once
			// they hold their lock.
			closed = true;
			generation++;
			retired = List.copyOf(readers.values());
			readers.clear();
			revisions.clear();
			anchor = null;
			reservation = epochReservation;
			epochReservation = null;
		}
		// The nested finally blocks release the reservation and notify the store even if draining
		// a lease throws.
		try {
			drain(retired);
		} finally {
			try {
				reservation.close();
			} finally {
				store.resolutionScopeClosed(this);
			}
		}
	}

	/**
	 * Closes every lease even if some fail. The first failure is kept and later different ones are
	 * added to it as suppressed; a first Error is rethrown as is, and a first runtime exception is
	 * wrapped in SailException.
	 */
	private void drain(List<ReaderLease> leases) {
		RuntimeException runtime = null;
		Error error = null;
		for (ReaderLease lease : leases) {
			try {
				lease.close();
			} catch (RuntimeException | Error e) {
				if (runtime == null && error == null) {
					if (e instanceof Error value) {
						error = value;
					} else {
						runtime = (RuntimeException) e;
					}
				} else if (runtime != e && error != e) {
					(runtime != null ? runtime : error).addSuppressed(e);
				}
			}
		}
		if (error != null) {
			throw error;
		}
		if (runtime != null) {
			throw new SailException("Unable to retire transaction dictionary readers", runtime);
		}
	}

	/**
	 * The ownership lock orders resolve, close and the idle reclaimer that is registered on the
	 * retained transaction.
	 */
	private final class ReaderLease {
		private final long admittedGeneration;
		private final ReentrantLock ownership = new ReentrantLock();
		private TxnManager.Txn txn;
		private boolean busy;
		private boolean retired;

		private ReaderLease(long admittedGeneration) {
			this.admittedGeneration = admittedGeneration;
		}

		private Boolean resolve(long id, LmdbValue value, ValueStoreRevision.Lazy revision)
				throws IOException {
			TxnManager manager = store.getTxnManager();
			// Taken before the ownership lock, the same order close uses.
			long read = manager.acquireReadBarrier();
			ownership.lock();
			try {
				// Checked again under the lock because retirement may have happened after the
				// lease was looked up.
				if (closed || retired || admittedGeneration != generation) {
					return null;
				}
				busy = true;
				if (txn == null) {
					txn = store.tryRetainValueReader(revision);
					if (txn == null) {
						// No reader could be retained; report that the value was not resolved here.
						return null;
					}
					txn.setIdleReaderReclaimer(this::reclaimIdle);
				}
				txn.ensureSnapshotValid();
				// A retained reader that does not match the revision is moved to the current
				// snapshot before reading.
				if (!store.retainedReaderCompatible(txn, revision)) {
					txn.refreshCurrent();
				}
				// Two attempts at most: a miss or missing value refreshes the reader once, then a
				// second miss returns false and a second missing value is rethrown.
				for (int repair = 0;; repair++) {
					try {
						if (store.resolveWithRetainedReader(txn, id, value, revision)) {
							return true;
						}
					} catch (ValueStore.MissingRetainedValueException e) {
						if (repair != 0) {
							throw e;
						}
					}
					if (repair != 0) {
						return false;
					}
					txn.refreshCurrent();
				}
			} catch (IOException | RuntimeException | Error failure) {
				try {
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
					// The retained reader is given up when ordinary readers are queued, instead of
					// being kept idle.
					if (manager.hasQueuedOrdinaryReaders()) {
						releaseNative();
					}
				} finally {
					ownership.unlock();
					manager.lockManager().unlockRead(read);
				}
			}
		}

		private boolean reclaimIdle() {
			// tryLock stops the reclaimer from blocking on a lease in use; false means nothing was
			// released.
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
			// Retries the read lock after interrupts and sets the interrupt flag again at the end,
			// so close always finishes.
			for (;;) {
				long read;
				try {
					read = manager.lockManager().readLock();
				} catch (InterruptedException e) {
					interrupted = true;
					continue;
				}
				ownership.lock();
				try {
					retired = true;
					releaseNative();
				} finally {
					ownership.unlock();
					manager.lockManager().unlockRead(read);
					if (interrupted) {
						Thread.currentThread().interrupt();
					}
				}
				return;
			}
		}

		private void releaseNative() {
			if (txn != null) {
				TxnManager.Txn released = txn;
				// The field is cleared before close, so a close that throws leaves no closed
				// transaction reachable from the lease.
				txn = null;
				released.setIdleReaderReclaimer(null);
				released.close();
			}
		}
	}
}
