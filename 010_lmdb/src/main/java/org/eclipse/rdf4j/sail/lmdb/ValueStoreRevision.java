package org.eclipse.rdf4j.sail.lmdb;

import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.sail.lmdb.model.LmdbValue;

/**
 * The revision of a value store under which value ids were handed out. Values that carry an id and a revision can be
 * resolved (read from the store) through it, and two ids of one revision are equal exactly when their values are.
 */
public abstract class ValueStoreRevision {

	private static final AtomicLong REVISION_IDS = new AtomicLong();

	public abstract ValueStore getValueStore();

	/** Tells revisions apart: ids of two revisions with the same revision id denote the same values. */
	public abstract long getRevisionId();

	/** Fills a lazily created value with the data stored under {@code id}; false when there is none. */
	public abstract boolean resolveValue(long id, LmdbValue value);

	/** Every value has one id in a store, so ids compare like values. */
	public boolean hasCanonicalIds() {
		return true;
	}

	static final class Default extends ValueStoreRevision {

		private final ValueStore valueStore;
		private final long revisionId = REVISION_IDS.incrementAndGet();

		Default(ValueStore valueStore) {
			this.valueStore = valueStore;
		}

		@Override
		public ValueStore getValueStore() {
			return valueStore;
		}

		@Override
		public long getRevisionId() {
			return revisionId;
		}

		@Override
		public boolean resolveValue(long id, LmdbValue value) {
			return valueStore.resolveValue(id, value);
		}
	}

	/**
	 * The revision of values handed out before their data was read: they are resolved when first used, through the
	 * revision that handed them out, which can read every id of an epoch up to the current one.
	 */
	public static final class Lazy extends ValueStoreRevision {

		private final ValueStoreRevision revision;
		private final ValueStore.ValueEpoch epoch;

		Lazy(ValueStoreRevision revision, ValueStore.ValueEpoch epoch) {
			this.revision = revision instanceof Lazy lazy ? lazy.revision : revision;
			this.epoch = epoch;
		}

		@Override
		public ValueStore getValueStore() {
			return revision.getValueStore();
		}

		/** The revision that this one defers to. */
		public ValueStoreRevision unwrapped() {
			return revision;
		}

		@Override
		public long getRevisionId() {
			return revision.getRevisionId();
		}

		/** The epoch of the snapshot that the ids were read from. */
		ValueStore.ValueEpoch idEpoch() {
			return epoch;
		}

		@Override
		public boolean resolveValue(long id, LmdbValue value) {
			return revision.resolveValue(id, value);
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof Lazy lazy && lazy.revision.equals(revision) && lazy.epoch.equals(epoch);
		}

		@Override
		public int hashCode() {
			return revision.hashCode() * 31 + epoch.hashCode();
		}
	}
}
