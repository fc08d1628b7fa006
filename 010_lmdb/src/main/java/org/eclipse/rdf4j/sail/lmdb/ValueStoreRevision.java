package org.eclipse.rdf4j.sail.lmdb;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.sail.SailException;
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

	/** The positions ({@link ValuePosition}) that the ids of this revision were met at; 0 when unknown. */
	int getPositionMask() {
		return 0;
	}

	/** Resolves {@code values[order[0]]} to {@code values[order[count - 1]]}, in that order. */
	public void resolveValues(LmdbValue[] values, int[] order, int count) {
		for (int i = 0; i < count; i++) {
			values[order[i]].init();
		}
	}

	/** Reads the data of a value handed out beyond the scope it was read in now, while this revision can. */
	public <T extends Value> T protectExternalValue(T value) {
		if (value instanceof LmdbValue lmdbValue) {
			lmdbValue.init();
		}
		return value;
	}

	/** The hash that the store keeps for the value of {@code id}; 0 when it keeps none. */
	public int getStoredHash(long id) {
		return getValueStore().storedHash(id);
	}

	public void storeHash(long id, int hash) {
		getValueStore().storeHash(id, hash);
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

		@Override
		public void resolveValues(LmdbValue[] values, int[] order, int count) {
			valueStore.resolveValues(values, order, count);
		}
	}

	/**
	 * The revision of values handed out before their data was read: they are resolved when first used, through the
	 * revision that handed them out, which can read every id of an epoch up to the current one.
	 */
	public static final class Lazy extends ValueStoreRevision {

		private final ValueStoreRevision revision;
		private final ValueStore.ValueEpoch epoch;
		private final int positionMask;
		private final Lazy unscoped;
		private final ValueResolutionScope scope;

		/** A revision for ids met at the given positions ({@link ValuePosition}). */
		Lazy(ValueStoreRevision revision, ValueStore.ValueEpoch epoch, int positionMask) {
			this.revision = revision instanceof Lazy lazy ? lazy.revision : revision;
			this.epoch = epoch;
			this.positionMask = positionMask;
			this.unscoped = null;
			this.scope = null;
		}

		/** The same revision, resolved through the retained readers of {@code scope} while it protects it. */
		Lazy(Lazy revision, ValueResolutionScope scope) {
			this.revision = revision.revision;
			this.epoch = revision.epoch;
			this.positionMask = revision.positionMask;
			this.unscoped = revision.epoch();
			this.scope = scope;
		}

		/** This revision without a resolution scope: the captured epoch. */
		Lazy epoch() {
			return unscoped == null ? this : unscoped;
		}

		ValueResolutionScope resolutionScope() {
			return scope;
		}

		@Override
		int getPositionMask() {
			return positionMask;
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

		/**
		 * Resolves through the retained reader of the scope that protects this revision (its own, else the one active
		 * on this thread), and through the store's ordinary readers where none resolves it.
		 */
		@Override
		public boolean resolveValue(long id, LmdbValue value) {
			ValueResolutionScope active = scope != null && scope.isOpen() ? scope
					: ValueResolutionScope.current(getValueStore());
			if (active != null && active.protects(this)) {
				try {
					Boolean resolved = active.resolve(id, value, this);
					if (resolved != null) {
						return resolved;
					}
				} catch (IOException e) {
					throw new SailException(e);
				}
			}
			return revision.resolveValue(id, value);
		}

		/** Values that no resolution scope protects are resolved together, through the revision that handed them out. */
		@Override
		public void resolveValues(LmdbValue[] values, int[] order, int count) {
			ValueResolutionScope active = scope != null && scope.isOpen() ? scope
					: ValueResolutionScope.current(getValueStore());
			if (active != null && active.protects(this)) {
				super.resolveValues(values, order, count);
			} else {
				revision.resolveValues(values, order, count);
			}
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
