/*
 * Wraps LMDB value identities as IRI, blank node, literal and triple-term views whose RDF content
 * is resolved through a ValueStoreRevision on first use and never changes afterwards. Each view
 * delegates to a State that holds the identity proof, the decoded payload, the identity still to
 * decode from, the external-ownership flag and a cached hash; create picks the view class from the
 * State's type. State.payload() decodes once under the State's lock by resolving into a
 * placeholder from decoder, then copying the result with ownDecoded. In that copy, children that
 * have an internal ID become lazy prepared views of the same Owner. equals and hashCode try native
 * equality and the revision's stored hash before they force a decode.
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

/**
 * Prepared LMDB values whose semantic payload is decoded lazily from their internal identity and then kept immutable.
 */
final class PreparedLmdbValue {

	/**
	 * Marker shared by all values prepared together.
	 */
	static final class Owner {
	}

	/**
	 * A liveness flag bound to one owner.
	 */
	static final class Generation {
		final Owner owner;
		/**
		 * Starts true; being volatile, a change made by one thread is seen by readers on other
		 * threads without locking.
		 */
		volatile boolean live = true;

		Generation(Owner owner) {
			this.owner = owner;
		}
	}

	/**
	 * Value identity, optionally bound to a generation.
	 */
	record Proof(Generation generation, LmdbValue.InternalIdentity identity) {
	}

	/**
	 * A native LMDB view backed by a shared {@link State}.
	 */
	interface Prepared extends LmdbValue {

		/**
		 * Every default method below reads this State, so views sharing one State share a single
		 * decode, proof and cached hash.
		 */
		State state();

		@Override
		default LmdbValue.InternalIdentity getInternalIdentity() {
			return state().proof.identity();
		}

		@Override
		default long getSemanticVersion() {
			// The payload cannot change once set (setFromInitializedValue throws), so the version
			// stays 0.
			return 0L;
		}

		@Override
		default Value copyInitializedValue(Function<Value, Value> childCopier) {
			// Reads the field without decoding and ignores childCopier, so this yields null before
			// the first decode; ownChild then builds a child State with a null payload, which
			// keeps that child lazy.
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

		@Override
		default void setInternalID(long internalID, ValueStoreRevision revision) {
			// Locking on the State keeps this rebind from interleaving with the proof update at
			// the end of payload(); decodeIdentity is left alone, so a pending decode still uses
			// the original identity.
			synchronized (state()) {
				Proof rebound = new Proof(null, new LmdbValue.InternalIdentity(internalID, revision));
				state().proof = rebound;
				state().dictionaryProof = rebound;
			}
		}

		@Override
		default void init() {
			// Forces the decode; this throws SailException if the revision cannot resolve the ID.
			state().payload();
		}

		@Override
		default boolean isInitialized() {
			return state().payload != null;
		}

		@Override
		default void markExternallyOwned() {
			// The flag is set before protection so a decode running later also marks its target
			// and children; protectDecodeCapability does nothing once the payload has been
			// decoded.
			state().externallyOwned = true;
			state().protectDecodeCapability(this);
		}

		@Override
		default boolean isExternallyOwned() {
			return state().externallyOwned;
		}

		@Override
		default void visitValueChildren(Consumer<Value> visitor) {
			// Reads the field directly, so an undecoded value visits no children.
			Value payload = state().payload;
			if (payload instanceof org.eclipse.rdf4j.model.TripleTerm triple) {
				visitor.accept(triple.getSubject());
				visitor.accept(triple.getPredicate());
				visitor.accept(triple.getObject());
			} else if (payload instanceof org.eclipse.rdf4j.model.Literal literal) {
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
		/**
		 * Current identity; replaced by setInternalID, or after a decode by the same ID with an
		 * unwrapped revision.
		 */
		volatile Proof proof;
		volatile Proof dictionaryProof;
		volatile Value payload;
		/** Identity to decode the payload from; kept even if the proof is rebound, cleared once decoded. */
		private volatile LmdbValue.InternalIdentity decodeIdentity;
		volatile boolean externallyOwned;
		/**
		 * Zero means not computed yet, so a payload whose hash really is 0 is recomputed on every
		 * call.
		 */
		private volatile int hash;

		State(Owner owner, Value.Type type, LmdbValue.InternalIdentity identity, Value payload) {
			this.owner = owner;
			this.type = type;
			this.proof = new Proof(null, identity);
			this.dictionaryProof = proof;
			this.payload = payload;
			// Only values built without a payload need an identity to decode from.
			this.decodeIdentity = payload == null ? identity : null;
		}

		void protectDecodeCapability(Prepared value) {
			LmdbValue.InternalIdentity decoding = decodeIdentity;
			if (decoding == null) {
				return;
			}
			ValueStore store = decoding.revision().getValueStore();
			// A revision without a store leaves nothing to protect.
			if (store != null) {
				store.protectPreparedDecodeCapability(value, decoding.revision());
			}
		}

		Value payload() {
			// Lock-free fast path: the volatile read sees a payload published by another thread's
			// decode, and the lock is taken only while it is still null.
			Value ready = payload;
			if (ready != null) {
				return ready;
			}
			synchronized (this) {
				if (payload == null) {
					LmdbValue.InternalIdentity decoding = decodeIdentity;
					// The placeholder has the right type; resolveValue overwrites its content.
					// Marking it externally owned before resolving lets the revision treat it that
					// way while filling it.
					LmdbValue target = decoder(decoding.revision(), type);
					if (externallyOwned) {
						target.markExternallyOwned();
					}
					if (!decoding.revision().resolveValue(decoding.id(), target)) {
						// On failure payload stays null and decodeIdentity is kept, so a later
						// call retries the decode.
						throw new SailException("Cannot resolve prepared query value " + decoding.id());
					}
					// Copy the decoded target into values of this owner so the decoder itself is not retained.
					payload = ownDecoded(target, owner);
					if (externallyOwned) {
						visitChildren(payload, decoding.revision()::protectExternalValue);
					}
					// Clearing this turns protectDecodeCapability into a no-op from now on.
					decodeIdentity = null;
					Proof captured = proof;
					// The proof is upgraded only if setInternalID has not rebound it meanwhile; it
					// keeps the old generation and takes the target's revision, unwrapping a Lazy
					// revision to the revision it wraps.
					if (captured.identity().equals(decoding)) {
						ValueStoreRevision revision = target.getValueStoreRevision();
						if (revision instanceof ValueStoreRevision.Lazy lazy) {
							revision = lazy.unwrapped();
						}
						proof = new Proof(captured.generation(),
								new LmdbValue.InternalIdentity(decoding.id(), revision));
					}
				}
				return payload;
			}
		}

		<T extends Value> T expose(T child) {
			// Children handed out from an externally owned value are passed through the revision
			// of the current proof.
			return externallyOwned ? proof.identity().revision().protectExternalValue(child) : child;
		}

		boolean semanticEquals(Prepared self, Object other) {
			if (self == other) {
				return true;
			}
			// A null result means native comparison could not decide; the fallback compares the
			// decoded payload, which forces a decode.
			Boolean nativeEquality = self.equalsNative(other);
			return nativeEquality != null ? nativeEquality : payload().equals(other);
		}

		int semanticHash() {
			int known = hash;
			if (known != 0) {
				return known;
			}
			LmdbValue.InternalIdentity captured = proof.identity();
			// An ID of -1 has no stored entry, so the revision's hash store is skipped. For
			// example, ID 42 with a stored hash of 0 computes the payload's hash and stores it
			// under 42 for other values with that ID.
			if (captured.id() != -1L) {
				known = captured.revision().getStoredHash(captured.id());
				if (known != 0) {
					hash = known;
					return known;
				}
			}
			known = payload().hashCode();
			if (captured.id() != -1L) {
				captured.revision().storeHash(captured.id(), known);
			}
			hash = known;
			return known;
		}
	}

	private static void visitChildren(Value value, Consumer<Value> visitor) {
		if (value instanceof org.eclipse.rdf4j.model.TripleTerm triple) {
			visitor.accept(triple.getSubject());
			visitor.accept(triple.getPredicate());
			visitor.accept(triple.getObject());
		} else if (value instanceof org.eclipse.rdf4j.model.Literal literal) {
			visitor.accept(literal.getDatatype());
		}
	}

	static Prepared create(State state) {
		// The switch covers all four Value.Type constants.
		return switch (state.type) {
		case IRI -> new PreparedIRI(state);
		case BNode -> new PreparedBNode(state);
		case Literal -> new PreparedLiteral(state);
		case TripleTerm -> new PreparedTriple(state);
		};
	}

	/**
	 * Creates a placeholder value of the given type for the revision to resolve into.
	 */
	private static LmdbValue decoder(ValueStoreRevision revision, Value.Type type) {
		// The placeholder content only gives the constructors valid arguments; resolveValue
		// replaces it.
		IRI placeholder = CoreDatatype.XSD.STRING.getIri();
		return switch (type) {
		case IRI -> new LmdbIRI(revision, placeholder.stringValue());
		case BNode -> new LmdbBNode(revision, "");
		case Literal -> new LmdbLiteral(revision, "", CoreDatatype.XSD.STRING);
		case TripleTerm -> new LmdbTripleTerm(revision, placeholder, placeholder, placeholder);
		};
	}

	/**
	 * Copies a decoded value into plain RDF4J values; children with a known internal ID become prepared values of the
	 * same owner.
	 */
	private static Value ownDecoded(Value value, Owner owner) {
		SimpleValueFactory factory = SimpleValueFactory.getInstance();
		if (value instanceof IRI iri) {
			return factory.createIRI(iri.stringValue());
		}
		if (value instanceof org.eclipse.rdf4j.model.BNode bnode) {
			return factory.createBNode(bnode.getID());
		}
		if (value instanceof Literal literal) {
			// A language-tagged literal keeps its label, tag and base direction only; other
			// literals keep their datatype, copied through ownChild.
			java.util.Optional<String> language = literal.getLanguage();
			if (language.isPresent()) {
				return factory.createLiteral(literal.getLabel(), language.get(), literal.getBaseDirection());
			}
			return factory.createLiteral(literal.getLabel(), (IRI) ownChild(literal.getDatatype(), owner));
		}
		// Anything that is not an IRI, blank node or literal is treated as a triple term, whose
		// three parts are each copied through ownChild.
		org.eclipse.rdf4j.model.TripleTerm triple = (org.eclipse.rdf4j.model.TripleTerm) value;
		return factory.createTripleTerm((org.eclipse.rdf4j.model.Resource) ownChild(triple.getSubject(), owner),
				(IRI) ownChild(triple.getPredicate(), owner), ownChild(triple.getObject(), owner));
	}

	private static Value ownChild(Value child, Owner owner) {
		if (child instanceof LmdbValue nativeValue) {
			LmdbValue.InternalIdentity identity = nativeValue.getInternalIdentity();
			// A native child with a real ID becomes a prepared view of the same owner; its payload
			// is whatever the child already holds, possibly null, so an undecoded child stays
			// lazy. Every other child is copied into a plain value.
			if (identity.id() != -1L) {
				Value readyCopy = nativeValue.copyInitializedValue(value -> ownChild(value, owner));
				return create(new State(owner, child.getType(), identity, readyCopy));
			}
		}
		return ownDecoded(child, owner);
	}

	/**
	 * Each accessor goes through payload(), so the first call on any of them triggers the decode.
	 */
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
		 * Serialization writes the decoded plain value instead of this view, decoding first if
		 * needed.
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
			return ((org.eclipse.rdf4j.model.BNode) state.payload()).getID();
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
			// The datatype is routed through expose, as are the triple term's parts below.
			return state.expose(((Literal) state.payload()).getDatatype());
		}

		@Override
		public CoreDatatype getCoreDatatype() {
			return ((Literal) state.payload()).getCoreDatatype();
		}

		@Override
		public java.util.Optional<String> getLanguage() {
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
		public org.eclipse.rdf4j.model.Resource getSubject() {
			return state.expose(((org.eclipse.rdf4j.model.TripleTerm) state.payload()).getSubject());
		}

		@Override
		public IRI getPredicate() {
			return state.expose(((org.eclipse.rdf4j.model.TripleTerm) state.payload()).getPredicate());
		}

		@Override
		public Value getObject() {
			return state.expose(((org.eclipse.rdf4j.model.TripleTerm) state.payload()).getObject());
		}

		@Override
		public boolean equals(Object other) {
			return state.semanticEquals(this, other);
		}

		/**
		 * These hooks report equals and hashCode as non-structural while stringValue stays
		 * structural; equals and hashCode are overridden here to go through State.
		 */
		protected boolean hasStructuralEquals() {
			return false;
		}

		protected boolean hasStructuralHashCode() {
			return false;
		}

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

	private PreparedLmdbValue() {
	}
}
