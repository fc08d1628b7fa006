/*
 * Wraps RDF values used by prepared queries as LMDB-aware values whose content and internal
 * identity live in a shared State. A State either starts with a ready payload or keeps an identity
 * and decodes lazily on first access: payload() resolves the id through the store revision into a
 * placeholder LMDB value, then copies it into plain factory values. Nested LMDB children that have
 * a stored id are re-wrapped as prepared values with their own State under the same Owner. The
 * four wrapper classes delegate accessors, equality, hashing and serialization to their State. An
 * Owner that tracks projection changes brackets each identity rebind with two epoch increments, so
 * readers can tell when a rebind is in progress.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.io.ObjectStreamException;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.TripleTerm;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.base.AbstractBNode;
import org.eclipse.rdf4j.model.base.AbstractIRI;
import org.eclipse.rdf4j.model.base.AbstractLiteral;
import org.eclipse.rdf4j.model.base.AbstractTripleTerm;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.sail.SailException;
import org.eclipse.rdf4j.sail.lmdb.model.LmdbBNode;
import org.eclipse.rdf4j.sail.lmdb.model.LmdbIRI;
import org.eclipse.rdf4j.sail.lmdb.model.LmdbLiteral;
import org.eclipse.rdf4j.sail.lmdb.model.LmdbResource;
import org.eclipse.rdf4j.sail.lmdb.model.LmdbTripleTerm;
import org.eclipse.rdf4j.sail.lmdb.model.LmdbValue;
import org.eclipse.rdf4j.sail.lmdb.model.LmdbValue.InternalIdentity;

final class PreparedLmdbValue {

	private PreparedLmdbValue() {
	}

	/**
	 * Only IRI, literal and blank-node wrappers yield their state; triple wrappers and every other
	 * value give null.
	 */
	static State nonTripleState(Value value) {
		if (value instanceof PreparedIRI iri) {
			return iri.state;
		}
		if (value instanceof PreparedLiteral literal) {
			return literal.state;
		}
		if (value instanceof PreparedBNode bnode) {
			return bnode.state;
		}
		return null;
	}

	static final class Owner {
		private final boolean tracksProjectionChanges;
		/**
		 * Incremented twice per rebind, so it is odd only while a rebind is in progress.
		 */
		private volatile long projectionEpoch;

		Owner() {
			this(false);
		}

		Owner(boolean tracksProjectionChanges) {
			this.tracksProjectionChanges = tracksProjectionChanges;
		}

		/**
		 * Returns the epoch when even and -1 while a rebind is mid-way; for example a stored 4
		 * reads as 4, while 5 reads as -1.
		 */
		long projectionEpoch() {
			long epoch = projectionEpoch;
			return (epoch & 1L) == 0 ? epoch : -1L;
		}

		/**
		 * Synchronized so two rebinds cannot interleave their increments; both proofs are written
		 * between the increments.
		 */
		private synchronized void rebindProjection(State state, Proof rebound) {
			projectionEpoch += 1L;
			state.proof = rebound;
			state.dictionaryProof = rebound;
			projectionEpoch += 1L;
		}
	}

	static final class Generation {
		final Owner owner;
		volatile boolean live = true;

		Generation(Owner owner) {
			this.owner = owner;
		}
	}

	/**
	 * Every proof built in this file starts with a null generation; decoding keeps whatever
	 * generation the previous proof had.
	 */
	record Proof(Generation generation, InternalIdentity identity) {
	}

	interface Prepared extends LmdbValue {
		State state();

		@Override
		default InternalIdentity getInternalIdentity() {
			return state().proof.identity();
		}

		@Override
		default long getSemanticVersion() {
			return 0L;
		}

		/**
		 * Returns the payload without decoding it, so the result is null until init() or an
		 * accessor has decoded the value.
		 */
		@Override
		default Value copyInitializedValue(Function<Value, Value> childCopier) {
			return state().payload;
		}

		@Override
		default long getInternalID() {
			return getInternalIdentity().id();
		}

		@Override
		default ValueStoreRevision getValueStoreRevision() {
			return getInternalIdentity().revision();
		}

		/**
		 * Locks the state so rebinds of the same state run one at a time and cannot overlap a
		 * decode. Both proofs are replaced by a generation-less proof; with a tracking owner, the
		 * write goes through rebindProjection so the epoch brackets it.
		 */
		@Override
		default void setInternalID(long id, ValueStoreRevision revision) {
			synchronized (state()) {
				Proof rebound = new Proof(null, new InternalIdentity(id, revision));
				State current = state();
				if (current.owner.tracksProjectionChanges) {
					current.owner.rebindProjection(current, rebound);
				} else {
					current.proof = rebound;
					current.dictionaryProof = rebound;
				}
			}
		}

		@Override
		default void init() {
			state().payload();
		}

		@Override
		default boolean isInitialized() {
			return state().payload != null;
		}

		/**
		 * The flag is set before protecting, so a decode that starts afterwards also marks its
		 * target and protects the children. Protection only applies while the value is still
		 * undecoded.
		 */
		@Override
		default void markExternallyOwned() {
			state().externallyOwned = true;
			state().protectDecodeCapability(this);
		}

		@Override
		default boolean isExternallyOwned() {
			return state().externallyOwned;
		}

		/**
		 * Reads the payload without decoding, so nothing is visited before decoding.
		 */
		@Override
		default void visitValueChildren(Consumer<Value> visitor) {
			Value payload = state().payload;
			if (payload instanceof TripleTerm triple) {
				visitor.accept(triple.getSubject());
				visitor.accept(triple.getPredicate());
				visitor.accept(triple.getObject());
			} else if (payload instanceof Literal literal) {
				visitor.accept(literal.getDatatype());
			}
		}

		@Override
		default void setFromInitializedValue(LmdbValue value) {
			throw new UnsupportedOperationException("Prepared query values have immutable semantic payloads");
		}
	}

	static final class State {
		final Owner owner;
		final Value.Type type;
		volatile Proof proof;
		/**
		 * Set together with proof at construction and on every rebind, but not upgraded when
		 * decoding.
		 */
		volatile Proof dictionaryProof;
		volatile Value payload;
		/**
		 * Holds the identity to decode from; it is non-null only while the payload is still null
		 * and is cleared once decoding finishes.
		 */
		private volatile InternalIdentity decodeIdentity;
		volatile boolean externallyOwned;
		/**
		 * Cached semantic hash; 0 means not yet known.
		 */
		private volatile int hash;

		State(Owner owner, Value.Type type, InternalIdentity identity, Value payload) {
			this.owner = owner;
			this.type = type;
			this.proof = new Proof(null, identity);
			this.dictionaryProof = this.proof;
			this.payload = payload;
			this.decodeIdentity = payload == null ? identity : null;
		}

		/**
		 * Does nothing once the value is decoded or when the decoding revision has no value store.
		 */
		void protectDecodeCapability(Prepared value) {
			InternalIdentity decoding = decodeIdentity;
			if (decoding == null) {
				return;
			}
			ValueStore store = decoding.revision().getValueStore();
			if (store != null) {
				store.protectPreparedDecodeCapability(value, decoding.revision());
			}
		}

		/**
		 * Double-checked lazy decode: a volatile fast path, then under the lock a typed
		 * placeholder target is filled by resolveValue and copied into an owned value. A failed
		 * resolve throws SailException, and the payload stays null.
		 */
		Value payload() {
			Value ready = payload;
			if (ready != null) {
				return ready;
			}
			synchronized (this) {
				if (payload == null) {
					InternalIdentity decoding = decodeIdentity;
					LmdbValue target = decoder(decoding.revision(), type);
					if (externallyOwned) {
						target.markExternallyOwned();
					}
					if (!decoding.revision().resolveValue(decoding.id(), target)) {
						throw new SailException("Cannot resolve prepared query value " + decoding.id());
					}
					// The prepared value keeps its own immutable copy of the decoded value.
					payload = ownDecoded(target, owner);
					// Children of an externally owned value are registered with the revision,
					// matching what expose does when they are read.
					if (externallyOwned) {
						visitChildren(payload, decoding.revision()::protectExternalValue);
					}
					decodeIdentity = null;
					// If a rebind has replaced the identity since construction, the newer proof is
					// kept; otherwise the proof takes the revision reported by the decoded target,
					// unwrapped when lazy, with the same id and prior generation.
					Proof captured = proof;
					if (captured.identity().equals(decoding)) {
						ValueStoreRevision revision = target.getValueStoreRevision();
						if (revision instanceof ValueStoreRevision.Lazy lazy) {
							revision = lazy.unwrapped();
						}
						proof = new Proof(captured.generation(),
								new InternalIdentity(decoding.id(), revision));
					}
				}
				return payload;
			}
		}

		<T extends Value> T expose(T child) {
			// Externally owned values pass each child through the current proof's revision before
			// handing it out.
			return externallyOwned ? proof.identity().revision().protectExternalValue(child) : child;
		}

		/**
		 * equalsNative may return null for undecided; only then is the payload decoded and
		 * compared.
		 */
		boolean semanticEquals(Prepared self, Object other) {
			if (self == other) {
				return true;
			}
			Boolean nativeEquality = self.equalsNative(other);
			return nativeEquality != null ? nativeEquality : payload().equals(other);
		}

		/**
		 * Lookup order is the cached field, then the revision's stored hash for the id, then
		 * hashing the payload and storing it back. An id of -1 skips the store. A hash that is
		 * really 0 cannot be cached, so it is looked up again on each call.
		 */
		int semanticHash() {
			int known = hash;
			if (known != 0) {
				return known;
			}
			InternalIdentity captured = proof.identity();
			if (captured.id() != -1L) {
				int cached = captured.revision().getStoredHash(captured.id());
				if (cached != 0) {
					hash = cached;
					return cached;
				}
			}
			int computed = payload().hashCode();
			if (captured.id() != -1L) {
				captured.revision().storeHash(captured.id(), computed);
			}
			hash = computed;
			return computed;
		}
	}

	private static void visitChildren(Value value, Consumer<Value> visitor) {
		if (value instanceof TripleTerm triple) {
			visitor.accept(triple.getSubject());
			visitor.accept(triple.getPredicate());
			visitor.accept(triple.getObject());
		} else if (value instanceof Literal literal) {
			visitor.accept(literal.getDatatype());
		}
	}

	/**
	 * All wrappers built from one state share it, so a rebind or decode through one is seen by the
	 * others.
	 */
	static Prepared create(State state) {
		return switch (state.type) {
		case IRI -> new PreparedIRI(state);
		case BNode -> new PreparedBNode(state);
		case Literal -> new PreparedLiteral(state);
		case TripleTerm -> new PreparedTriple(state);
		};
	}

	/**
	 * Builds an empty target of the requested type bound to the revision for resolveValue to fill;
	 * the XSD string IRI and empty strings are placeholders.
	 */
	private static LmdbValue decoder(ValueStoreRevision revision, Value.Type type) {
		IRI placeholder = CoreDatatype.XSD.STRING.getIri();
		return switch (type) {
		case IRI -> new LmdbIRI(revision, placeholder.stringValue());
		case BNode -> new LmdbBNode(revision, "");
		case Literal -> new LmdbLiteral(revision, "", CoreDatatype.XSD.STRING);
		case TripleTerm -> new LmdbTripleTerm(revision, placeholder, placeholder, placeholder);
		};
	}

	/**
	 * IRIs and blank nodes are copied by string, language literals by label, language and
	 * direction, and other literals keep a canonical core datatype or own it through ownChild.
	 * Anything else is cast to a triple term, whose three parts each go through ownChild.
	 */
	private static Value ownDecoded(Value value, Owner owner) {
		SimpleValueFactory factory = SimpleValueFactory.getInstance();
		if (value instanceof IRI iri) {
			return factory.createIRI(iri.stringValue());
		}
		if (value instanceof BNode bnode) {
			return factory.createBNode(bnode.getID());
		}
		if (value instanceof Literal literal) {
			Optional<String> language = literal.getLanguage();
			if (language.isPresent()) {
				return factory.createLiteral(literal.getLabel(), language.get(), literal.getBaseDirection());
			}
			IRI datatype = literal.getDatatype();
			return factory.createLiteral(literal.getLabel(),
					ValueStore.isCanonicalCoreDatatype(datatype) ? datatype : (IRI) ownChild(datatype, owner));
		}
		TripleTerm triple = (TripleTerm) value;
		return factory.createTripleTerm(
				(Resource) ownChild(triple.getSubject(), owner),
				(IRI) ownChild(triple.getPredicate(), owner),
				ownChild(triple.getObject(), owner));
	}

	/**
	 * An LMDB child with a stored id becomes a new prepared wrapper under the same owner, seeded
	 * from copyInitializedValue with grandchildren owned recursively. If that copy is null, the
	 * new state decodes lazily from the identity. Children without an id are copied outright.
	 */
	private static Value ownChild(Value child, Owner owner) {
		if (child instanceof LmdbValue nativeValue) {
			InternalIdentity identity = nativeValue.getInternalIdentity();
			if (identity.id() != -1L) {
				Value readyCopy = nativeValue.copyInitializedValue(value -> ownChild(value, owner));
				return create(new State(owner, child.getType(), identity, readyCopy));
			}
		}
		return ownDecoded(child, owner);
	}

	private static final class PreparedIRI extends AbstractIRI implements LmdbResource, Prepared {
		private static final long serialVersionUID = 1L;
		private final State state;

		PreparedIRI(State state) {
			this.state = state;
		}

		@Override
		public State state() {
			return state;
		}

		@Override
		public String stringValue() {
			return state.payload().stringValue();
		}

		@Override
		public String getNamespace() {
			return ((IRI) state.payload()).getNamespace();
		}

		@Override
		public String getLocalName() {
			return ((IRI) state.payload()).getLocalName();
		}

		@Override
		public boolean equals(Object other) {
			return state.semanticEquals(this, other);
		}

		@Override
		public int hashCode() {
			return state.semanticHash();
		}

		/**
		 * Serializes the plain payload instead of the wrapper, so a deserialized value carries no
		 * state.
		 */
		protected Object writeReplace() throws ObjectStreamException {
			return state.payload();
		}
	}

	private static final class PreparedBNode extends AbstractBNode implements LmdbResource, Prepared {
		private static final long serialVersionUID = 1L;
		private final State state;

		PreparedBNode(State state) {
			this.state = state;
		}

		@Override
		public State state() {
			return state;
		}

		@Override
		public String getID() {
			return ((BNode) state.payload()).getID();
		}

		@Override
		public boolean equals(Object other) {
			return state.semanticEquals(this, other);
		}

		@Override
		public int hashCode() {
			return state.semanticHash();
		}

		protected Object writeReplace() throws ObjectStreamException {
			return state.payload();
		}
	}

	private static final class PreparedLiteral extends AbstractLiteral implements Prepared {
		private static final long serialVersionUID = 1L;
		private final State state;

		PreparedLiteral(State state) {
			this.state = state;
		}

		@Override
		public State state() {
			return state;
		}

		@Override
		public String getLabel() {
			return ((Literal) state.payload()).getLabel();
		}

		@Override
		public IRI getDatatype() {
			return state.expose(((Literal) state.payload()).getDatatype());
		}

		@Override
		public CoreDatatype getCoreDatatype() {
			return ((Literal) state.payload()).getCoreDatatype();
		}

		@Override
		public Optional<String> getLanguage() {
			return ((Literal) state.payload()).getLanguage();
		}

		@Override
		public Literal.BaseDirection getBaseDirection() {
			return ((Literal) state.payload()).getBaseDirection();
		}

		@Override
		public boolean equals(Object other) {
			return state.semanticEquals(this, other);
		}

		@Override
		public int hashCode() {
			return state.semanticHash();
		}

		protected Object writeReplace() throws ObjectStreamException {
			return state.payload();
		}
	}

	/**
	 * Opts out of the base class's structural equality and hash, which are taken from the state
	 * here, but keeps the structural string value.
	 */
	private static final class PreparedTriple extends AbstractTripleTerm implements Prepared {
		private static final long serialVersionUID = 1L;
		private final State state;

		PreparedTriple(State state) {
			this.state = state;
		}

		@Override
		public State state() {
			return state;
		}

		@Override
		public Resource getSubject() {
			return state.expose(((TripleTerm) state.payload()).getSubject());
		}

		@Override
		public IRI getPredicate() {
			return state.expose(((TripleTerm) state.payload()).getPredicate());
		}

		@Override
		public Value getObject() {
			return state.expose(((TripleTerm) state.payload()).getObject());
		}

		@Override
		public boolean equals(Object other) {
			return state.semanticEquals(this, other);
		}

		@Override
		protected boolean hasStructuralEquals() {
			return false;
		}

		@Override
		protected boolean hasStructuralHashCode() {
			return false;
		}

		@Override
		protected boolean hasStructuralStringValue() {
			return true;
		}

		@Override
		public int hashCode() {
			return state.semanticHash();
		}

		protected Object writeReplace() throws ObjectStreamException {
			return state.payload();
		}
	}
}
