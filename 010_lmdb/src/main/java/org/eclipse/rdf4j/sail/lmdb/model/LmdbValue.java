/*
 * Defines a Value that carries a store-assigned internal ID, the ValueStoreRevision it was
 * assigned under, and optional hooks for lazy loading and change tracking. Most members are
 * defaults that answer "unknown" (UNKNOWN_ID, null, -1, false), so implementing classes opt in to
 * each feature. equalsNative compares two such values by ID within one revision. Its Boolean has
 * three states, where null tells the caller to fall back to another comparison. ChildVersion
 * snapshots the semantic version of a value and its nested parts, so a later isCurrent call can
 * tell whether any part changed.
 */
package org.eclipse.rdf4j.sail.lmdb.model;

import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.base.InternedIRI;
import org.eclipse.rdf4j.model.impl.SimpleBNode;
import org.eclipse.rdf4j.model.impl.SimpleIRI;
import org.eclipse.rdf4j.model.impl.SimpleLiteral;
import org.eclipse.rdf4j.model.impl.SimpleTripleTerm;
import org.eclipse.rdf4j.sail.lmdb.ValueStoreRevision;

public interface LmdbValue extends Value {

	/**
	 * Marks an ID or semantic version that is unassigned or untracked; the defaults and
	 * equalsNative test against it.
	 */
	long UNKNOWN_ID = -1;

	@Experimental
	@FunctionalInterface
	interface Resolver {

		boolean resolve(long id, LmdbValue value);
	}

	record InternalIdentity(long id, ValueStoreRevision revision) {
	}

	default InternalIdentity getInternalIdentity() {
		return new InternalIdentity(getInternalID(), getValueStoreRevision());
	}

	@InternalUseOnly
	default long getSemanticVersion() {
		return UNKNOWN_ID;
	}

	@InternalUseOnly
	default Value copyInitializedValue(Function<Value, Value> childCopier) {
		return null;
	}

	interface ChildVersion {

		ChildVersion IMMUTABLE = () -> true;

		/**
		 * Returns null when the value cannot be tracked, IMMUTABLE when it cannot change, or a
		 * tracker; e.g. an LmdbValue at version 7 stays current while getSemanticVersion still
		 * returns 7.
		 */
		static ChildVersion capture(Value value) {
			if (value instanceof LmdbValue nativeValue) {
				long version = nativeValue.getSemanticVersion();
				return version == UNKNOWN_ID ? null : new NativeChildVersion(nativeValue, version);
			}
			// Exact classes only, not subclasses: null and plain IRIs or blank nodes are treated
			// as unchanging.
			if (value == null || value instanceof InternedIRI
					|| value.getClass() == SimpleIRI.class
					|| value.getClass() == SimpleBNode.class) {
				return IMMUTABLE;
			}
			if (value.getClass() == SimpleLiteral.class) {
				// The datatype IRI is the only part of a simple literal tracked here.
				return capture(((SimpleLiteral) value).getDatatype());
			}
			if (value.getClass() == SimpleTripleTerm.class) {
				var triple = (SimpleTripleTerm) value;
				var subject = capture(triple.getSubject());
				var predicate = capture(triple.getPredicate());
				var object = capture(triple.getObject());
				// One untrackable component makes the whole triple untrackable.
				return subject != null && predicate != null && object != null
						? new CompositeChildVersion(subject, predicate, object)
						: null;
			}
			return null;
		}

		boolean isCurrent();
	}

	record NativeChildVersion(LmdbValue value, long version) implements ChildVersion {

		@Override
		public boolean isCurrent() {
			return version == value.getSemanticVersion();
		}
	}

	record CompositeChildVersion(ChildVersion subject, ChildVersion predicate, ChildVersion object)
			implements ChildVersion {

		@Override
		public boolean isCurrent() {
			return subject.isCurrent() && predicate.isCurrent() && object.isCurrent();
		}
	}

	@InternalUseOnly
	default Boolean equalsNative(Object other) {
		if (!(other instanceof LmdbValue nativeValue) || getType() != nativeValue.getType()) {
			return null;
		}
		// Values without a tracked semantic version give no verdict.
		if (getSemanticVersion() == UNKNOWN_ID || nativeValue.getSemanticVersion() == UNKNOWN_ID) {
			return null;
		}
		var own = getInternalIdentity();
		var theirs = nativeValue.getInternalIdentity();
		// IDs are comparable only when both are assigned under the same non-null revision.
		if (own.id() == UNKNOWN_ID || theirs.id() == UNKNOWN_ID || own.revision() == null
				|| !own.revision().equals(theirs.revision())) {
			return null;
		}
		if (own.id() == theirs.id()) {
			return true;
		}
		// Different IDs prove inequality only when the revision guarantees canonical IDs;
		// otherwise null leaves it to a full comparison.
		return own.revision().hasCanonicalIds() ? false : null;
	}

	void setInternalID(long id, ValueStoreRevision revision);

	long getInternalID();

	void init();

	@Experimental
	default void init(Resolver resolver) {
		init();
	}

	@Experimental
	@InternalUseOnly
	default long retainedLexicalLength() {
		return -1;
	}

	@InternalUseOnly
	default void markExternallyOwned() {
	}

	@InternalUseOnly
	default boolean isExternallyOwned() {
		return false;
	}

	@InternalUseOnly
	default boolean isInitialized() {
		// A Lazy revision marks a value that is not yet initialized.
		return !(getValueStoreRevision() instanceof ValueStoreRevision.Lazy);
	}

	@InternalUseOnly
	default void visitValueChildren(Consumer<Value> visitor) {
	}

	ValueStoreRevision getValueStoreRevision();

	@InternalUseOnly
	void setFromInitializedValue(LmdbValue initialized);

}
