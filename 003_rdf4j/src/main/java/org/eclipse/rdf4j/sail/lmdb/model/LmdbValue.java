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

/**
 * Internal interface for LMDB optimized values.
 */
public interface LmdbValue extends Value {

	/**
	 * Callback type accepted by init(Resolver); the default init(Resolver) ignores it and calls
	 * init().
	 */
	@Experimental
	@FunctionalInterface
	interface Resolver {
		boolean resolve(long id, LmdbValue target);
	}

	/**
	 * Sentinel ID used to indicate the internal ID is unknown.
	 */
	long UNKNOWN_ID = -1L;

	/**
	 * The two-argument constructor always sets decodedFromDictionary to false.
	 */
	record InternalIdentity(long id, ValueStoreRevision revision, boolean decodedFromDictionary) {

		public InternalIdentity(long id, ValueStoreRevision revision) {
			this(id, revision, false);
		}
	}

	/**
	 * Builds a new record on every call, with decodedFromDictionary false.
	 */
	default InternalIdentity getInternalIdentity() {
		return new InternalIdentity(getInternalID(), getValueStoreRevision());
	}

	/**
	 * Provides the term's semantic version for native children captured inside RDF 1.2 composite values.
	 *
	 * @return a non-negative version, or {@link #UNKNOWN_ID} for foreign or otherwise immutable children
	 */
	@InternalUseOnly
	default long getSemanticVersion() {
		return UNKNOWN_ID;
	}

	/**
	 * Returns a copy of this value after its encoded content and semantic version have been initialized.
	 *
	 * <p>
	 * The closure is applied to native child terms instantiated by the copied value's lazy payload.
	 *
	 * @return the detached copy, or {@code null} if this value cannot create copies on demand
	 */
	@InternalUseOnly
	default Value copyInitializedValue(Function<Value, Value> childCopier) {
		return null;
	}

	/**
	 * Version of a composite child. A snapshot captured by {@link #capture} stays current as long as the semantic
	 * version of every native leaf is unchanged.
	 */
	interface ChildVersion {
		/** Marker for immutable payloads that are always current. */
		ChildVersion IMMUTABLE = () -> true;

		/** {@code null} marks an un-capturable child. */
		static ChildVersion capture(Value value) {
			// A native value whose semantic version is UNKNOWN_ID cannot be tracked, so the whole
			// capture yields null.
			if (value instanceof LmdbValue nativeValue) {
				long version = nativeValue.getSemanticVersion();
				return version == UNKNOWN_ID ? null : new NativeChildVersion(nativeValue, version);
			}
			// These are exact class checks, so subclasses fall through to null. A null child
			// counts as immutable.
			if (value == null || value instanceof InternedIRI
					|| value.getClass() == SimpleIRI.class
					|| value.getClass() == SimpleBNode.class) {
				return IMMUTABLE;
			}
			if (value.getClass() == SimpleLiteral.class) {
				// Only the datatype IRI of a simple literal can be a native term, so the literal's
				// currency follows that IRI.
				return capture(((SimpleLiteral) value).getDatatype());
			}
			if (value.getClass() == SimpleTripleTerm.class) {
				var triple = (SimpleTripleTerm) value;
				ChildVersion subject = capture(triple.getSubject());
				ChildVersion predicate = capture(triple.getPredicate());
				ChildVersion object = capture(triple.getObject());
				// If any position cannot be captured, the whole triple cannot be captured.
				return subject == null || predicate == null || object == null
						? null
						: new CompositeChildVersion(subject, predicate, object);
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

	record CompositeChildVersion(ChildVersion subject, ChildVersion predicate,
			ChildVersion object) implements ChildVersion {

		@Override
		public boolean isCurrent() {
			return subject.isCurrent() && predicate.isCurrent() && object.isCurrent();
		}
	}

	/**
	 * Decides structural equality from already-initialized immutable forms.
	 *
	 * @return {@link Boolean#TRUE} for equal native terms, {@link Boolean#FALSE} for conclusively different raw
	 *         identifiers in a canonical store revision, or {@code null} if either term or its revision must first
	 *         resolve itself
	 */
	@InternalUseOnly
	default Boolean equalsNative(Object other) {
		// Null means undecided, and the caller must fall back to a full comparison.
		if (!(other instanceof LmdbValue nativeValue)) {
			return null;
		}
		if (getType() != nativeValue.getType()) {
			return null;
		}
		if (getSemanticVersion() == UNKNOWN_ID || nativeValue.getSemanticVersion() == UNKNOWN_ID) {
			return null;
		}

		InternalIdentity own = getInternalIdentity();
		InternalIdentity theirs = nativeValue.getInternalIdentity();
		// Internal IDs are comparable only within one store revision, and only when both IDs are
		// known.
		if (own.id() == UNKNOWN_ID || theirs.id() == UNKNOWN_ID || own.revision() == null
				|| !own.revision().equals(theirs.revision())) {
			return null;
		}
		// Equal IDs prove equality. Different IDs prove inequality only when the revision has
		// canonical IDs.
		return own.id() == theirs.id() ? Boolean.TRUE
				: own.revision().hasCanonicalIds() ? Boolean.FALSE : null;
	}

	/**
	 * Sets the internal ID for this value and the revision of the value store of this value.
	 *
	 * @param id       The value's internal ID.
	 * @param revision The revision of the value store of the database that this value's internal identifier is valid
	 *                 for.
	 */
	void setInternalID(long id, ValueStoreRevision revision);

	@InternalUseOnly
	default void setInternalIdentity(InternalIdentity identity) {
		setInternalID(identity.id(), identity.revision());
	}

	/**
	 * Gets the internal ID for this value.
	 *
	 * @return the value's internal ID.
	 */
	long getInternalID();

	/**
	 * Fills the non-persistent part of the value, like the hash code and namespace set (if applicable).
	 */
	void init();

	@Experimental
	default void init(Resolver resolver) {
		init();
	}

	@Experimental
	@InternalUseOnly
	default long retainedLexicalLength() {
		// UNKNOWN_ID here means the retained length is not known.
		return UNKNOWN_ID;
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
		// A lazy revision marks a value that has not been initialized yet.
		return !(getValueStoreRevision() instanceof ValueStoreRevision.Lazy);
	}

	/**
	 * Visits native children whose encoded construction is retained by this value.
	 */
	@InternalUseOnly
	default void visitValueChildren(Consumer<Value> visitor) {
	}

	ValueStoreRevision getValueStoreRevision();

	@InternalUseOnly
	void setFromInitializedValue(LmdbValue initializedValue);
}
