/*
 * Lazily resolved triple term: one built from an id alone asks its value store revision for its
 * subject, predicate and object the first time a getter is called, while the other constructors
 * set the parts at once. Only setParts assigns the parts, and it writes the volatile initialized
 * flag after them. init uses double-checked locking on that flag, so a thread that sees it set
 * also sees all three parts. setInternalID can later move the term to another id and revision
 * without clearing its parts.
 */
package org.eclipse.rdf4j.sail.lmdb.model;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.base.AbstractTripleTerm;
import org.eclipse.rdf4j.sail.lmdb.ValueStoreRevision;

/**
 * A triple term of the store. Made from an id alone, it reads its parts from the value store when first asked.
 */
public class LmdbTripleTerm extends AbstractTripleTerm implements LmdbValue {

	private static final long serialVersionUID = 1L;

	private volatile ValueStoreRevision revision;
	private volatile long internalID;
	private volatile boolean initialized;
	private Resource subject;
	private IRI predicate;
	private Value object;

	public LmdbTripleTerm(ValueStoreRevision revision, long internalID) {
		this.revision = revision;
		this.internalID = internalID;
	}

	/**
	 * The parts are known but the id is not; the UNKNOWN_ID constant marks that.
	 */
	public LmdbTripleTerm(ValueStoreRevision revision, Resource subject, IRI predicate, Value object) {
		this(revision, subject, predicate, object, UNKNOWN_ID);
	}

	public LmdbTripleTerm(ValueStoreRevision revision, Resource subject, IRI predicate, Value object,
			long internalID) {
		this.revision = revision;
		this.internalID = internalID;
		setParts(subject, predicate, object);
	}

	/** Sets the parts that the value store read for this id. */
	public void setParts(Resource subject, IRI predicate, Value object) {
		this.subject = subject;
		this.predicate = predicate;
		this.object = object;
		// Written after the three parts, so a thread that sees the flag through init also sees
		// them.
		this.initialized = true;
	}

	@Override
	public Resource getSubject() {
		init();
		return subject;
	}

	@Override
	public IRI getPredicate() {
		init();
		return predicate;
	}

	@Override
	public Value getObject() {
		init();
		return object;
	}

	@Override
	public void setInternalID(long internalID, ValueStoreRevision revision) {
		this.internalID = internalID;
		// Changes only the id and revision; parts already read are kept.
		this.revision = revision;
	}

	@Override
	public long getInternalID() {
		return internalID;
	}

	@Override
	public ValueStoreRevision getValueStoreRevision() {
		return revision;
	}

	@Override
	public void init() {
		if (!initialized) {
			synchronized (this) {
				// A false answer from the revision throws, so the getters do not quietly return
				// parts from an id it does not know.
				if (!initialized && !revision.resolveValue(internalID, this)) {
					throw new IllegalStateException("Unknown triple term id " + internalID);
				}
			}
		}
	}

	@Override
	public void setFromInitializedValue(LmdbValue initialized) {
		LmdbTripleTerm other = (LmdbTripleTerm) initialized;
		// Copies the references of the other term's parts as they are, with no new values. Its
		// getters resolve it first, and a value that is not an LmdbTripleTerm fails the cast.
		setParts(other.getSubject(), other.getPredicate(), other.getObject());
	}
}
