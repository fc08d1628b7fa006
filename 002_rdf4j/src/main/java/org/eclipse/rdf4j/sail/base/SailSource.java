package org.eclipse.rdf4j.sail.base;

import org.eclipse.rdf4j.common.transaction.IsolationLevel;
import org.eclipse.rdf4j.sail.SailException;

/**
 * A source of statements and namespaces, read through {@link SailDataset}s and changed through {@link SailSink}s.
 */
public interface SailSource extends SailClosable {

	/**
	 * A branch of this source: its changes stay in the branch until the branch is flushed into this source.
	 */
	SailSource fork();

	SailSink sink(IsolationLevel level) throws SailException;

	SailDataset dataset(IsolationLevel level) throws SailException;

	/**
	 * Checks that the pending changes can be flushed; throws a conflict where they can't. A source without
	 * transactions of its own has nothing to check.
	 */
	default void prepare() throws SailException {
	}

	/**
	 * Hands the pending changes on to the source that this one was forked from.
	 */
	void flush() throws SailException;

	default void abandonUnobserved() throws SailException {
		close();
	}

	/**
	 * The pending changes frozen into a batch that hands them on like {@link #flush()}. A source without pending
	 * changes of its own hands on what its flush hands on.
	 */
	default FlushBatch freezeForFlush() throws SailException {
		return new FlushBatch() {
			@Override
			public void flush() throws SailException {
				SailSource.this.flush();
			}

			@Override
			public void close() {
				// nothing was frozen, so nothing is held
			}
		};
	}

	/**
	 * Drops a cached snapshot that no dataset reads any more; a source that caches none has nothing to drop.
	 */
	default void retireIdleSnapshot() throws SailException {
	}

	/**
	 * Retires the snapshots that this source shares between its reads; datasets already borrowed from them stay
	 * readable until they are closed. A source that shares none has nothing to retire.
	 */
	default void retireSnapshotsPreservingBorrowers() throws SailException {
	}

	/**
	 * Marks a publication of flushed changes as failed before it is closed; other closables are left as they are.
	 */
	static void failPublication(SailClosable publication) {
		if (publication instanceof Publication failing) {
			failing.fail();
		}
	}

	/**
	 * Whether no outermost dataset acquisition of the current thread is open, so that the next one is outermost.
	 */
	static boolean isOutermostDatasetAcquisition(SailClosable admission) {
		return DatasetAcquisition.OUTERMOST.get() == null;
	}

	/**
	 * Pending changes frozen at one moment: flushing hands them on, and may be repeated after a failure.
	 */
	interface FlushBatch extends SailClosable {

		void flush() throws SailException;
	}

	/**
	 * A store's publication of flushed changes, which fails rather than publishes once marked so.
	 */
	interface Publication extends SailClosable {

		void fail();
	}

	/**
	 * The admission of a thread to open datasets. Acquisitions nest; the outermost one marks its thread until it is
	 * closed. Closing releases the admission once.
	 */
	final class DatasetAcquisition implements SailClosable {

		private static final ThreadLocal<DatasetAcquisition> OUTERMOST = new ThreadLocal<>();

		private final SailClosable release;

		private boolean closed;

		private DatasetAcquisition(SailClosable release) {
			this.release = release;
		}

		public static DatasetAcquisition wrap(SailClosable release, boolean outermost) {
			DatasetAcquisition acquisition = new DatasetAcquisition(release);
			if (outermost) {
				OUTERMOST.set(acquisition);
			}
			return acquisition;
		}

		@Override
		public void close() throws SailException {
			if (closed) {
				return;
			}
			closed = true;
			if (OUTERMOST.get() == this) {
				OUTERMOST.remove();
			}
			release.close();
		}
	}
}
