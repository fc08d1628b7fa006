/*
 * Shares one reference-counted set of resources among the datasets opened during one operation on
 * a thread. open() installs a snapshot in a ThreadLocal, and the returned Scope owns it only when
 * none was active before. Each SnapshotSource made by fork holds one extra reference and activates
 * the snapshot around dataset acquisition, so code running below can reach it through current()
 * and getOrCreate. When the count falls to zero, the resources close in reverse order of creation.
 * DatasetPair and SharedDataset count borrowers separately, so each underlying dataset closes only
 * after the pair and every borrower have released it.
 */
package org.eclipse.rdf4j.sail.base;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.transaction.IsolationLevel;

/**
 * A thread-scoped, reference-counted set of resources shared by the datasets of one operation.
 *
 * <p>Resources are created once per key and closed in reverse acquisition order when the last reference is
 * released.</p>
 */
@Experimental
public final class SailDatasetSnapshot implements SailClosable {

	/**
	 * Holds the snapshot active on this thread. Scope sets it and restores the earlier value when
	 * it closes.
	 */
	private static final ThreadLocal<SailDatasetSnapshot> CURRENT = new ThreadLocal<>();

	/**
	 * Keys are compared by identity, so two equal but distinct key objects get separate resources.
	 */
	private final Map<Object, SailClosable> resources = new IdentityHashMap<>();
	private final List<SailClosable> acquisitionOrder = new ArrayList<>();
	/**
	 * Starts at 1 for the owning scope. Zero means closed, and from then on ensureOpen throws.
	 */
	private int references = 1;

	public static SailDatasetSnapshot current() {
		return CURRENT.get();
	}

	public static Scope open() {
		final SailDatasetSnapshot current = current();
		// When a snapshot is already active, the new scope is not its owner, so closing that scope
		// only restores CURRENT.
		return current == null ? new Scope(new SailDatasetSnapshot(), true) : new Scope(current, false);
	}

	@SuppressWarnings("unchecked")
	public synchronized <T extends SailClosable> T getOrCreate(final Object key, final Supplier<T> factory) {
		ensureOpen();
		T resource = (T) resources.get(key);
		if (resource == null) {
			resource = factory.get();
			resources.put(key, resource);
			acquisitionOrder.add(resource);
		}
		return resource;
	}

	SailSource fork(final SailSource source) {
		// The SnapshotSource constructor takes one reference, so the snapshot stays open until
		// that source releases it.
		return new SnapshotSource(source.fork(), this);
	}

	SailSource fork(final SailSource source, final Object owner) {
		return new SnapshotSource(source.fork(owner), this);
	}

	private synchronized void retain() {
		ensureOpen();
		references++;
	}

	private void ensureOpen() {
		if (references == 0) {
			throw new IllegalStateException("Dataset snapshot is closed");
		}
	}

	/**
	 * A non-owner scope: closing it restores the thread's earlier snapshot without dropping a
	 * reference.
	 */
	private Scope activate() {
		return new Scope(this, false);
	}

	@Override
	public void close() {
		final List<SailClosable> snapshot;
		synchronized (this) {
			ensureOpen();
			// Releases that are not the last one only decrement the count.
			if (--references != 0) {
				return;
			}
			// The list is copied and cleared under the lock and closed outside it. For example,
			// resources created as A then B close as B then A.
			snapshot = new ArrayList<>(acquisitionOrder.reversed());
			resources.clear();
			acquisitionOrder.clear();
		}
		// Every resource is tried. The first failure is rethrown with later ones suppressed, and
		// the failure != e check avoids adding a throwable to itself, which addSuppressed rejects.
		Throwable failure = null;
		for (final SailClosable resource : snapshot) {
			try {
				resource.close();
			} catch (final RuntimeException | Error e) {
				if (failure == null) {
					failure = e;
				} else if (failure != e) {
					failure.addSuppressed(e);
				}
			}
		}
		if (failure instanceof RuntimeException runtime) {
			throw runtime;
		}
		if (failure instanceof Error error) {
			throw error;
		}
	}

	/**
	 * A thread-local activation owned by one operation. Nested scopes share the same datasets; ownership is kept by
	 * the outermost scope only.
	 */
	public static final class Scope implements SailClosable {
		private final SailDatasetSnapshot snapshot;
		private final SailDatasetSnapshot previous;
		private final boolean owner;
		private boolean closed;

		private Scope(final SailDatasetSnapshot snapshot, final boolean owner) {
			snapshot.ensureOpen();
			this.snapshot = snapshot;
			// The earlier snapshot is kept so that closing a nested scope brings back the outer
			// activation.
			previous = CURRENT.get();
			this.owner = owner;
			CURRENT.set(snapshot);
		}

		@Override
		public void close() {
			// Repeat closes do nothing, so a scope's owned reference is released at most once.
			if (closed) {
				return;
			}
			closed = true;
			if (previous == null) {
				// remove rather than set(null), so the thread keeps no entry once the outermost
				// scope ends.
				CURRENT.remove();
			} else {
				CURRENT.set(previous);
			}
			if (owner) {
				snapshot.close();
			}
		}
	}

	/**
	 * Two reference-counted datasets that can be borrowed independently. Closing the pair is idempotent and never
	 * closes borrowers directly.
	 */
	public static final class DatasetPair implements SailClosable {
		private final SharedDataset first;
		private final SharedDataset second;
		/**
		 * Guards the pair's own single reference on each dataset, not the borrowers' references.
		 */
		private final AtomicBoolean closed = new AtomicBoolean();

		public DatasetPair(final SailDataset first, final SailDataset second) {
			this.first = new SharedDataset(first);
			this.second = new SharedDataset(second);
		}

		public SailDataset borrow(final boolean first) {
			return (first ? this.first : second).borrow();
		}

		@Override
		public void close() {
			if (!closed.compareAndSet(false, true)) {
				return;
			}
			// If releasing the first dataset fails, the second is still released through
			// closeAfterFailure, and the first failure is rethrown.
			try {
				first.release();
			} catch (final RuntimeException | Error e) {
				SourceClosingSailDataset.closeAfterFailure(e, second::release);
				throw e;
			}
			second.release();
		}
	}

	private static final class SharedDataset {
		private final SailDataset dataset;
		/**
		 * Starts at 1 for the owning pair. For example, pair plus two borrows gives 3; after the
		 * pair closes it is 2, and the dataset closes when the last borrower brings it to 0.
		 */
		private int references = 1;

		private SharedDataset(final SailDataset dataset) {
			this.dataset = dataset;
		}

		private synchronized SailDataset borrow() {
			if (references == 0) {
				throw new IllegalStateException("Snapshot dataset is closed");
			}
			references++;
			// Each borrower gets its own wrapper whose AtomicBoolean makes close release at most
			// once. abandonUnobserved only closes.
			return new DelegatingSailDataset(dataset) {
				private final AtomicBoolean closed = new AtomicBoolean();

				@Override
				public void close() {
					if (closed.compareAndSet(false, true)) {
						SharedDataset.this.release();
					}
				}

				@Override
				public void abandonUnobserved() {
					close();
				}
			};
		}

		private void release() {
			final boolean release;
			synchronized (this) {
				if (references == 0) {
					throw new IllegalStateException("Snapshot dataset released more than retained");
				}
				// The decision is made under the lock, but dataset.close runs outside it.
				release = --references == 0;
			}
			if (release) {
				dataset.close();
			}
		}
	}

	/**
	 * A forked source that holds one snapshot reference. snapshotReleased ensures that reference
	 * is given back only once, whether by close, abandon, retire or frozen-attempt cleanup.
	 */
	private static final class SnapshotSource extends DelegatingSailSource {
		private final SailDatasetSnapshot snapshot;
		private final AtomicBoolean closed = new AtomicBoolean();
		private final AtomicBoolean snapshotReleased = new AtomicBoolean();
		private final AtomicBoolean frozenAttemptReleased = new AtomicBoolean();

		private SnapshotSource(final SailSource delegate, final SailDatasetSnapshot snapshot) {
			super(delegate, true);
			this.snapshot = snapshot;
			snapshot.retain();
		}

		@Override
		protected boolean isFrozenFlushTransparent() {
			return true;
		}

		@Override
		public boolean supportsStreamingWritePreflight() {
			return streamingDelegate().supportsStreamingWritePreflight();
		}

		@Override
		public SailSource fork() {
			ensureSnapshotAvailable();
			// A nested fork takes its own reference, so it can outlive this source.
			return new SnapshotSource(super.fork(), snapshot);
		}

		@Override
		public SailSource fork(final Object owner) {
			ensureSnapshotAvailable();
			return new SnapshotSource(super.fork(owner), snapshot);
		}

		@Override
		public SailClosable beginDatasetAcquisition(final IsolationLevel level) {
			ensureSnapshotAvailable();
			// Activating the snapshot lets code under the delegate see it through current().
			// Closing the scope restores the earlier activation without releasing a reference.
			try (final Scope ignored = snapshot.activate()) {
				return super.beginDatasetAcquisition(level);
			}
		}

		@Override
		public SailDataset dataset(final IsolationLevel level) {
			ensureSnapshotAvailable();
			try (final Scope ignored = snapshot.activate()) {
				return super.dataset(level);
			}
		}

		@Override
		public SailSource.FlushBatch freezeForFlush() {
			// Once the frozen attempt's cleanup has run, no further batch may be frozen from this
			// source.
			if (closed.get() || frozenAttemptReleased.get()) {
				throw new IllegalStateException("The retained snapshot source has completed its write attempt");
			}
			final SailSource.FlushBatch batch = super.freezeForFlush();
			if (batch instanceof FrozenFlush.Batch retained) {
				// For retained frozen batches, releaseFrozenSnapshot is registered with the
				// batch's context as cleanup for this attempt.
				retained.context().attemptCleanup(retained, this, this::releaseFrozenSnapshot);
			}
			return batch;
		}

		@Override
		public void enlistValidationCarriers(final FrozenFlush.Context context) {
			context.attemptCleanup(this, this::releaseFrozenSnapshot);
			super.enlistValidationCarriers(context);
		}

		@Override
		public void retireSnapshotsPreservingBorrowers() {
			// The snapshot reference is released whether or not retiring succeeds.
			try {
				super.retireSnapshotsPreservingBorrowers();
			} catch (final RuntimeException | Error e) {
				SourceClosingSailDataset.closeAfterFailure(e, this::releaseSnapshot);
				throw e;
			}
			releaseSnapshot();
		}

		private void releaseFrozenSnapshot() {
			// The flag is set before the release so that later freezeForFlush calls are rejected.
			frozenAttemptReleased.set(true);
			releaseSnapshot();
		}

		private void ensureSnapshotAvailable() {
			if (closed.get() || snapshotReleased.get()) {
				throw new IllegalStateException("The retained snapshot source has completed its read attempt");
			}
		}

		private void releaseSnapshot() {
			if (snapshotReleased.compareAndSet(false, true)) {
				snapshot.close();
			}
		}

		@Override
		public void close() {
			finish(super::close);
		}

		@Override
		public void abandonUnobserved() {
			finish(super::abandonUnobserved);
		}

		private void finish(final SailClosable delegateCleanup) {
			// Only the first of close or abandon runs delegate cleanup and releases the snapshot.
			if (!closed.compareAndSet(false, true)) {
				return;
			}
			try {
				delegateCleanup.close();
			} catch (final RuntimeException | Error e) {
				SourceClosingSailDataset.closeAfterFailure(e, this::releaseSnapshot);
				throw e;
			}
			releaseSnapshot();
		}
	}
}
