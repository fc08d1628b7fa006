package org.eclipse.rdf4j.sail.base;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.rdf4j.common.transaction.IsolationLevel;
import org.eclipse.rdf4j.common.transaction.IsolationLevels;
import org.eclipse.rdf4j.sail.SailConflictException;
import org.eclipse.rdf4j.sail.SailException;

/**
 * A branch of a {@link SailSource}: the changes of its sinks are seen by its own datasets at once and by the backing
 * source only once the branch is flushed. At the snapshot levels the branch reads one state of the backing source,
 * the one of its first read; at {@link IsolationLevels#SERIALIZABLE} a flush fails with a conflict once that state
 * is no longer the backing source's current one.
 */
public class SailSourceBranch implements SailSource {

	private final SailSource backing;
	/**
	 * Flushed sinks, oldest first, not yet handed on to the backing source.
	 */
	private final List<Changeset> changes = new ArrayList<>();
	private SailDataset snapshot;
	private IsolationLevel snapshotLevel;
	/**
	 * Whether a snapshot retired at {@link IsolationLevels#SERIALIZABLE} was no longer current.
	 */
	private boolean retiredStale;
	private IsolationLevel level = IsolationLevels.NONE;

	public SailSourceBranch(SailSource backing) {
		this.backing = backing;
	}

	@Override
	public SailSource fork() {
		return new SailSourceBranch(this);
	}

	@Override
	public synchronized SailSink sink(IsolationLevel level) throws SailException {
		this.level = level;
		return new Changeset() {
			@Override
			public void flush() throws SailException {
				if (hasChanges()) {
					Changeset flushed = readerView();
					synchronized (SailSourceBranch.this) {
						changes.add(flushed);
					}
					reset();
				}
			}
		};
	}

	@Override
	public synchronized SailDataset dataset(IsolationLevel level) throws SailException {
		SailDataset base;
		if (level.isCompatibleWith(IsolationLevels.SNAPSHOT)) {
			if (snapshot == null) {
				snapshot = backing.dataset(level);
				snapshotLevel = level;
			}
			base = new DelegatingSailDataset(snapshot) {
				// the branch owns the snapshot and closes it with itself
				@Override
				public void close() {
				}

				@Override
				public void abandonUnobserved() {
				}
			};
		} else {
			base = backing.dataset(level);
		}
		return new SailDatasetImpl(base, List.copyOf(changes));
	}

	@Override
	public synchronized void prepare() throws SailException {
		if ((retiredStale || snapshot != null && snapshotLevel.isCompatibleWith(IsolationLevels.SERIALIZABLE)
				&& !snapshot.isSnapshotCurrent()) && hasChanges()) {
			throw new SailConflictException("Another transaction changed the data that this transaction read");
		}
	}

	/**
	 * Closes the snapshot that the branch's reads share, keeping its changes; the next read takes a new one.
	 */
	@Override
	public synchronized void retireIdleSnapshot() throws SailException {
		if (snapshot != null) {
			retiredStale |= snapshotLevel.isCompatibleWith(IsolationLevels.SERIALIZABLE)
					&& !snapshot.isSnapshotCurrent();
			closeSnapshot();
		}
	}

	@Override
	public synchronized void flush() throws SailException {
		handOn(List.copyOf(changes));
	}

	/**
	 * Freezes the changes flushed so far; the batch hands on those alone, the later ones stay pending.
	 */
	@Override
	public synchronized FlushBatch freezeForFlush() throws SailException {
		List<Changeset> frozen = List.copyOf(changes);
		return new FlushBatch() {
			private boolean closed;

			@Override
			public void flush() throws SailException {
				if (closed) {
					throw new SailException("The flush batch is closed");
				}
				handOn(frozen);
			}

			@Override
			public void close() {
				closed = true;
			}
		};
	}

	/**
	 * Replays the changes into a sink of the backing source; they leave the branch once it is flushed.
	 */
	private synchronized void handOn(List<Changeset> handed) throws SailException {
		if (handed.isEmpty()) {
			return;
		}
		try (SailSink sink = backing.sink(level)) {
			for (Changeset change : handed) {
				change.replay(sink);
			}
			sink.flush();
		}
		changes.removeAll(handed);
		if (changes.isEmpty()) {
			closeSnapshot();
		}
	}

	@Override
	public synchronized void close() throws SailException {
		changes.clear();
		retiredStale = false;
		closeSnapshot();
	}

	private boolean hasChanges() {
		for (Changeset change : changes) {
			if (change.hasChanges()) {
				return true;
			}
		}
		return false;
	}

	private void closeSnapshot() {
		if (snapshot != null) {
			SailDataset closing = snapshot;
			snapshot = null;
			closing.close();
		}
	}
}
