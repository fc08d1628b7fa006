/*
 * Lazily resolved literal: one built from an id alone asks its value store revision for its label,
 * language, direction and datatype the first time any getter is called, while the other
 * constructors fill them through setData at once. setData is the one place these four fields are
 * set, and it writes the volatile initialized flag last. init uses double-checked locking on that
 * flag, so a thread that sees it set also sees a complete literal.
 */
package org.eclipse.rdf4j.sail.lmdb.model;

import java.util.Optional;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.base.AbstractLiteral;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.model.vocabulary.RDF;
import org.eclipse.rdf4j.sail.lmdb.ValueStoreRevision;

/**
 * A literal of the store. Made from an id alone, it reads its label, datatype and language from the value store when
 * first asked.
 */
public class LmdbLiteral extends AbstractLiteral implements LmdbValue {

	private static final long serialVersionUID = 1L;

	private volatile ValueStoreRevision revision;
	private volatile long internalID;
	private volatile boolean initialized;
	private String label;
	private String language;
	/**
	 * Defaults to NONE, so a literal given only a datatype reports no direction.
	 */
	private BaseDirection baseDirection = BaseDirection.NONE;
	private IRI datatype;

	public LmdbLiteral(ValueStoreRevision revision, long internalID) {
		this.revision = revision;
		this.internalID = internalID;
	}

	/**
	 * A typed literal whose id is not yet known; the IRI of the core datatype becomes its
	 * datatype.
	 */
	public LmdbLiteral(ValueStoreRevision revision, String label, CoreDatatype datatype) {
		this(revision, label, datatype.getIri(), UNKNOWN_ID);
	}

	public LmdbLiteral(ValueStoreRevision revision, String label, IRI datatype, long internalID) {
		this.revision = revision;
		this.internalID = internalID;
		setData(label, null, BaseDirection.NONE, datatype);
	}

	public LmdbLiteral(ValueStoreRevision revision, String label, String language, BaseDirection direction,
			long internalID) {
		this.revision = revision;
		this.internalID = internalID;
		setData(label, language, direction, null);
	}

	/** Sets what the value store read for this id; a language gives rdf:langString or rdf:dirLangString. */
	public void setData(String label, String language, BaseDirection direction, IRI datatype) {
		this.label = label;
		this.language = language;
		this.baseDirection = direction == null ? BaseDirection.NONE : direction;
		if (language != null) {
			this.datatype = this.baseDirection == BaseDirection.NONE ? RDF.LANGSTRING
					: CoreDatatype.RDF.DIRLANGSTRING.getIri();
		} else {
			this.datatype = datatype == null ? CoreDatatype.XSD.STRING.getIri() : datatype;
		}
		this.initialized = true;
	}

	@Override
	public String getLabel() {
		init();
		return label;
	}

	@Override
	public Optional<String> getLanguage() {
		init();
		return Optional.ofNullable(language);
	}

	@Override
	public IRI getDatatype() {
		init();
		return datatype;
	}

	@Override
	public BaseDirection getBaseDirection() {
		init();
		return baseDirection;
	}

	@Override
	public void setInternalID(long internalID, ValueStoreRevision revision) {
		this.internalID = internalID;
		// Changes only the id and revision; a label already read is kept.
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
					throw new IllegalStateException("Unknown literal id " + internalID);
				}
			}
		}
	}

	@Override
	public void setFromInitializedValue(LmdbValue initialized) {
		LmdbLiteral other = (LmdbLiteral) initialized;
		// The getters of the other literal resolve it first. Its datatype is passed on, but
		// setData drops it again and works it out from the direction when a language is present.
		setData(other.getLabel(), other.getLanguage().orElse(null), other.getBaseDirection(), other.getDatatype());
	}
}
