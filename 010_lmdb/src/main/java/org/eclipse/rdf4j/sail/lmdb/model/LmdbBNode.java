/*
 * Lazily resolved blank node: one built from an id alone asks its value store revision for its
 * label on first read, while a constructor given the label marks the node resolved at once. init
 * uses double-checked locking on the volatile initialized flag. Each setter writes the label
 * before the flag, so a thread that sees the flag set also sees the label. setInternalID can later
 * move the node to another id and revision.
 */
package org.eclipse.rdf4j.sail.lmdb.model;

import org.eclipse.rdf4j.model.base.AbstractBNode;
import org.eclipse.rdf4j.sail.lmdb.ValueStoreRevision;

/**
 * A blank node of the store. Made from an id alone, it reads its label from the value store when first asked.
 */
public class LmdbBNode extends AbstractBNode implements LmdbResource {

	private static final long serialVersionUID = 1L;

	private volatile ValueStoreRevision revision;
	private volatile long internalID;
	private volatile boolean initialized;
	private String id;

	/**
	 * Leaves initialized false, so the first getID goes through init and the revision.
	 */
	public LmdbBNode(ValueStoreRevision revision, long internalID) {
		this.revision = revision;
		this.internalID = internalID;
	}

	public LmdbBNode(ValueStoreRevision revision, String id) {
		this(revision, id, UNKNOWN_ID);
	}

	public LmdbBNode(ValueStoreRevision revision, String id, long internalID) {
		this.revision = revision;
		this.internalID = internalID;
		this.id = id;
		this.initialized = true;
	}

	@Override
	public String getID() {
		init();
		return id;
	}

	@Override
	public void setInternalID(long internalID, ValueStoreRevision revision) {
		// Changes only the id and revision, and keeps any label already read, so the node is not
		// resolved again.
		this.internalID = internalID;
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
				if (!initialized && !revision.resolveValue(internalID, this)) {
					throw new IllegalStateException("Unknown blank node id " + internalID);
				}
			}
		}
	}

	@Override
	public void setFromInitializedValue(LmdbValue initialized) {
		// Reading getID resolves the other node first if needed; a value that is not an LmdbBNode
		// fails the cast.
		this.id = ((LmdbBNode) initialized).getID();
		this.initialized = true;
	}

	/** Sets the label that the value store read for this id. */
	public void setID(String id) {
		this.id = id;
		this.initialized = true;
	}
}
