package org.eclipse.rdf4j.sail.lmdb;

import java.util.Objects;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * Bookkeeping of the committed delta sequence: one {@link Record} per confirmed commit revision, kept in a
 * {@link ConcurrentHashMap} keyed by revision.
 *
 * <p>
 * A commit is first staged with {@link #stage(long, CompletionStage)}, which attaches the asynchronously sealed
 * {@link AdjacencyDelta}, and then either confirmed with {@link #confirm()} or discarded with {@link #retract()}.
 * Commits that must not be applied are appended with {@link #appendOverflowed(long)}. Readers look records up inside
 * the window {@code (floor, head]}; {@link #trimThrough(long)} advances the floor and
 * {@link #releaseRowsThrough(long)} releases the rows of records up to a revision.
 */
final class AdjacencyCommitLog {

	enum Kind {
		DELTA,
		EMPTY,
		OVERFLOWED
	}

	/**
	 * Notification surface decoupling the log from its consumer.
	 */
	interface Listener {

		void changed();

		/**
		 * Invoked by {@link #confirm()} after the confirmed record became visible to {@link #headRevision()}
		 * readers. Defaults to {@link #changed()}.
		 */
		default void confirmed() {
			changed();
		}
	}

	/**
	 * One commit-log entry. Its seal state is mutated under the record's own monitor.
	 */
	static final class Record {

		private final long revision;
		private final AdjacencyCommitLog log;

		/**
		 * DELTA: rows and pending set at seal. EMPTY: rows released at seal. OVERFLOWED: the record carries no
		 * applicable rows.
		 */
		private volatile Kind kind = Kind.DELTA;
		private volatile boolean sealed;
		private volatile boolean sealFailed;
		private volatile AdjacencyDelta rows;
		private volatile Object pending;
		private volatile boolean rowsReleased;

		/**
		 * Byte size reported by the sealed delta; counted in the log's unreleased-bytes gauge while a confirmed
		 * DELTA record still holds its rows.
		 */
		private volatile long bytes;

		/**
		 * The plain fields below are read and written only under the record's monitor.
		 */
		private boolean confirmed; // gauge gate: a record counts only once confirmed
		private boolean counted; // this record's bytes are currently in the gauge
		private boolean retired; // superseded record: rows are released at seal

		private Record(long revision, AdjacencyCommitLog log) {
			this.revision = revision;
			this.log = log;
		}

		long revision() {
			return revision;
		}

		Kind kind() {
			return kind;
		}

		boolean sealed() {
			return sealed;
		}

		boolean sealFailed() {
			return sealFailed;
		}

		/** Null once released or before sealing. */
		AdjacencyDelta rows() {
			return rowsReleased ? null : rows;
		}

		Object pending() {
			return pending;
		}

		long bytes() {
			return bytes;
		}

		boolean rowsReleased() {
			return rowsReleased;
		}

		/**
		 * Completes the seal: fixes the record's kind from the delta. A failed or missing delta forces OVERFLOWED,
		 * an overflowed delta is kept as OVERFLOWED without rows, an empty delta becomes EMPTY with its rows
		 * released. A DELTA record releases its rows at once when retired or at or below the release mark,
		 * otherwise a confirmed record counts its bytes in the gauge. Confirmed records notify the listener.
		 */
		private void onSealed(AdjacencyDelta delta, Throwable failure) {
			final boolean notify;
			synchronized (this) {
				// Only the first completion is applied; later ones are ignored.
				if (this.sealed) {
					return;
				}
				// rows stays null, so rows() returns null and the record never counts bytes.
				if (failure != null || delta == null) {
					// a failed seal is treated as overflowed
					this.sealFailed = true;
					this.kind = Kind.OVERFLOWED;
				} else if (delta.overflowed() || this.kind == Kind.OVERFLOWED) {
					this.kind = Kind.OVERFLOWED;
					delta.releaseRows();
				} else {
					this.rows = delta;
					this.pending = delta.pending();
					this.bytes = delta.bytes();
					if (delta.empty()) {
						this.kind = Kind.EMPTY;
						this.rowsReleased = true;
						delta.releaseRows();
					} else {
						this.kind = Kind.DELTA;
						// retired records and those covered by an earlier release request never count
						if (this.retired || log.rowsReleaseMark >= this.revision) {
							this.releaseRowsLocked();
						} else if (this.confirmed) {
							this.count();
						}
					}
				}
				// sealed is set last, under the monitor, so confirm, retire and gap always see the
				// final kind.
				this.sealed = true;
				notify = this.confirmed;
			}
			// The listener runs outside the record's monitor.
			if (notify) {
				log.notifyChanged();
			}
		}

		private void count() {
			// counted prevents adding the same bytes twice; only DELTA records that still hold
			// rows count.
			if (!this.counted && !this.rowsReleased && this.kind == Kind.DELTA) {
				this.counted = true;
				this.log.unreleasedBytes.addAndGet(this.bytes);
			}
		}

		/**
		 * Must hold the record's monitor. Idempotent.
		 */
		private void releaseRowsLocked() {
			if (this.rowsReleased) {
				return;
			}
			this.rowsReleased = true;
			if (this.counted) {
				this.counted = false;
				// Subtracts exactly what count() added.
				this.log.unreleasedBytes.addAndGet(-this.bytes);
			}
			AdjacencyDelta delta = this.rows;
			if (delta != null) {
				delta.releaseRows();
			}
		}

		private synchronized void confirmLocked() {
			this.confirmed = true;
			if (this.sealed) {
				this.count(); // seals that beat the confirm were not counted by onSealed
			}
		}

		/**
		 * Retirement: sealed records release their rows at once, unsealed ones when they seal.
		 */
		private synchronized void retire() {
			this.retired = true;
			if (this.sealed) {
				this.releaseRowsLocked();
			}
		}

		/**
		 * Marks the record OVERFLOWED and drops its pending payload; a sealed record releases its rows at once.
		 */
		private synchronized void gap() {
			this.retired = true;
			// retired is still set before returning, so a later seal cannot make the record count.
			if (this.kind == Kind.OVERFLOWED) {
				return;
			}
			this.kind = Kind.OVERFLOWED;
			this.pending = null;
			if (this.sealed) {
				this.releaseRowsLocked();
			}
		}

		/**
		 * Sealed records release at once; unsealed ones release when they seal, through the release mark.
		 */
		private synchronized void releaseRowsIfSealed() {
			if (this.sealed) {
				this.releaseRowsLocked();
			}
		}

		@Override
		public String toString() {
			return "Record[" + revision + " " + kind + (sealed ? " sealed" : " unsealed")
					+ (rowsReleased ? " released" : "") + "]";
		}
	}

	private final ConcurrentHashMap<Long, Record> records = new ConcurrentHashMap<>();

	private final AtomicLong unreleasedBytes = new AtomicLong();

	/**
	 * Revision of the last confirmed or appended record.
	 */
	private volatile long head;

	/**
	 * Records at or below this revision have been trimmed.
	 */
	private volatile long floor;

	/**
	 * Row-release watermark: records at or below it no longer hold rows once sealed.
	 */
	private volatile long rowsReleaseMark;

	/**
	 * The single staged-commit slot, awaiting confirm or retract.
	 */
	private volatile Record staged;

	private volatile Listener listener;

	/**
	 * @param initialHeadRevision revision of the last commit already covered; records start at the next one
	 */
	AdjacencyCommitLog(long initialHeadRevision) {
		this.head = initialHeadRevision;
		this.floor = initialHeadRevision;
		this.rowsReleaseMark = initialHeadRevision;
	}

	/**
	 * Installs the listener. Without a listener, confirmed and appended records are trimmed immediately.
	 */
	void setListener(Listener listener) {
		this.listener = listener;
	}

	private void notifyChanged() {
		Listener current = this.listener;
		if (current != null) {
			current.changed();
		}
	}

	long headRevision() {
		return head;
	}

	long floorRevision() {
		return floor;
	}

	boolean hasStaged() {
		return staged != null;
	}

	/**
	 * Stages a record for the revision following the head; the record is sealed when {@code sealing} completes and
	 * becomes visible with {@link #confirm()}.
	 */
	void stage(long revision, CompletionStage<? extends AdjacencyDelta> sealing) {
		Objects.requireNonNull(sealing, "sealing");
		if (staged != null) {
			// Only one staged record at a time; confirm or retract clears the slot.
			throw new IllegalStateException("a record is already staged: " + staged);
		}
		// Example: with head 10, only revision 11 can be staged.
		if (revision != head + 1L) {
			throw new IllegalStateException("staged revision " + revision + " does not follow head " + head);
		}
		Record record = new Record(revision, this);
		staged = record;
		// If sealing is already complete, onSealed runs here before confirm. confirmLocked then
		// does the counting.
		sealing.whenComplete((delta, failure) -> record.onSealed(delta, failure));
	}

	/**
	 * Publishes the staged record at its revision and advances the head.
	 */
	void confirm() {
		Record record = staged;
		if (record == null) {
			throw new IllegalStateException("no staged record to confirm");
		}
		staged = null;
		// Confirm before the map put, and put before advancing head, so record(head) always finds
		// a confirmed record.
		record.confirmLocked();
		records.put(record.revision, record);
		head = record.revision;
		// Runs before the listener, so without a listener the record is trimmed and retired at
		// once.
		dropWhenUnconsumed();
		Listener current = this.listener;
		if (current != null) {
			current.confirmed();
		}
	}

	/**
	 * Without a listener nobody reads the records, so they are trimmed right away.
	 */
	private void dropWhenUnconsumed() {
		if (listener == null) {
			trimThrough(head);
		}
	}

	/**
	 * Discards the staged record: its commit is being rolled back.
	 */
	void retract() {
		Record record = staged;
		if (record == null) {
			throw new IllegalStateException("no staged record to retract");
		}
		staged = null;
		record.retire();
	}

	/**
	 * Appends a sealed, confirmed OVERFLOWED record for the revision following the head: a commit the index must not
	 * apply.
	 */
	void appendOverflowed(long revision) {
		if (staged != null) {
			throw new IllegalStateException("cannot append while a record is staged: " + staged);
		}
		if (revision != head + 1L) {
			throw new IllegalStateException("appended revision " + revision + " does not follow head " + head);
		}
		Record record = new Record(revision, this);
		synchronized (record) {
			// constructed sealed: no one else can reach the record before it is in the map
			record.kind = Kind.OVERFLOWED;
			record.sealed = true;
			record.confirmed = true;
			record.retired = true;
		}
		records.put(revision, record);
		head = revision;
		dropWhenUnconsumed();
		notifyChanged();
	}

	/**
	 * The record at {@code revision} when it is inside the window {@code (floor, head]}, else null.
	 */
	Record record(long revision) {
		// Example: floor 5 and head 9 expose revisions 6 through 9.
		if (revision <= head && revision > floor) {
			return records.get(revision);
		}
		return null;
	}

	/**
	 * Passes the records with {@code fromExclusive < revision <= toInclusive} to {@code consumer}, oldest first;
	 * revisions without a record in the window are skipped.
	 */
	void forEachAfter(long fromExclusive, long toInclusive, Consumer<Record> consumer) {
		// Looks up each revision in turn, so the cost grows with the span, not the record count.
		for (long revision = fromExclusive + 1L; revision <= toInclusive; revision++) {
			Record record = record(revision);
			if (record != null) {
				consumer.accept(record);
			}
		}
	}

	/**
	 * The bytes of sealed, confirmed DELTA records whose rows have not been released yet.
	 */
	long unappliedBytes() {
		return unreleasedBytes.get();
	}

	/**
	 * Marks the record at {@code revision} as a gap (OVERFLOWED) and notifies the listener. No-op for unknown
	 * revisions.
	 */
	void markGap(long revision) {
		Record record = records.get(revision);
		if (record != null) {
			record.gap();
			notifyChanged();
		}
	}

	/**
	 * Releases the rows of records with revisions up to {@code revision}: sealed ones at once, unsealed ones when
	 * they seal.
	 */
	void releaseRowsThrough(long revision) {
		long previous = rowsReleaseMark;
		// The mark only moves forward; equal or lower requests do nothing.
		if (revision <= previous) {
			return;
		}
		// Raised before the loop, so a record sealing concurrently either sees the mark in
		// onSealed or is already sealed and released by the loop.
		rowsReleaseMark = revision;
		// only the new window, clipped by the floor
		for (long r = Math.max(previous, floor) + 1L; r <= revision; r++) {
			Record record = records.get(r);
			if (record != null) {
				record.releaseRowsIfSealed();
			}
		}
	}

	/**
	 * Drops and retires the records up to {@code revision} and advances the floor; the floor never exceeds the head.
	 */
	void trimThrough(long revision) {
		long previous = floor;
		if (revision <= previous) {
			return;
		}
		// Trimming exactly to the head is allowed.
		if (revision > head) {
			throw new IllegalArgumentException("cannot trim beyond the head: " + revision + " > " + head);
		}
		// The floor advances before removal, so record() stops returning these revisions at once.
		floor = revision;
		for (long r = previous + 1L; r <= revision; r++) {
			Record record = records.remove(r);
			if (record != null) {
				// retire() releases a sealed record's rows now, and an unsealed one's when it
				// seals.
				record.retire();
			}
		}
	}
}
