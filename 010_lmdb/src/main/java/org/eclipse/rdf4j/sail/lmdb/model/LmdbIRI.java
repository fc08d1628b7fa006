/*
 * Lazily resolved IRI: one built from an id alone asks its value store revision for its text the
 * first time stringValue is called, while a constructor given the text marks it resolved at once.
 * init uses double-checked locking on the volatile initialized flag. Each setter writes the text
 * before the flag, so a thread that sees the flag set also sees the text.
 */
package org.eclipse.rdf4j.sail.lmdb.model;

import org.eclipse.rdf4j.model.base.AbstractIRI;
import org.eclipse.rdf4j.sail.lmdb.ValueStoreRevision;

/**
 * An IRI of the store. Made from an id alone, it reads its text from the value store when first asked.
 */
public class LmdbIRI extends AbstractIRI implements LmdbResource {

	private static final long serialVersionUID = 1L;

	private volatile ValueStoreRevision revision;
	private volatile long internalID;
	private volatile boolean initialized;
	private String iriString;

	public LmdbIRI(ValueStoreRevision revision, long internalID) {
		this.revision = revision;
		this.internalID = internalID;
	}

	public LmdbIRI(ValueStoreRevision revision, String iri) {
		this(revision, iri, UNKNOWN_ID);
	}

	public LmdbIRI(ValueStoreRevision revision, String iri, long internalID) {
		this.revision = revision;
		this.internalID = internalID;
		this.iriString = iri;
		this.initialized = true;
	}

	@Override
	public String stringValue() {
		init();
		return iriString;
	}

	@Override
	public void setInternalID(long internalID, ValueStoreRevision revision) {
		this.internalID = internalID;
		// Only the id and revision change; text already read is kept.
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
				// The lock lets one thread at a time ask the revision; a false answer throws
				// instead of leaving stringValue to return no text.
				if (!initialized && !revision.resolveValue(internalID, this)) {
					throw new IllegalStateException("Unknown IRI id " + internalID);
				}
			}
		}
	}

	@Override
	public void setFromInitializedValue(LmdbValue initialized) {
		// stringValue on the other IRI resolves it first if needed; any other kind of value fails
		// the cast.
		this.iriString = ((LmdbIRI) initialized).stringValue();
		this.initialized = true;
	}

	/** Sets the text that the value store read for this id. */
	public void setIRIString(String iri) {
		this.iriString = iri;
		this.initialized = true;
	}
}
