/*
 * Holds a literal's label with either a datatype or a language tag, set up by one of two
 * constructors. The typed constructor works out the core datatype from the IRI when none is given.
 * The language constructor takes its datatype from whether a base direction is set.
 */
package org.eclipse.rdf4j.model.impl;

import java.util.Objects;
import java.util.Optional;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.base.AbstractLiteral;
import org.eclipse.rdf4j.model.base.CoreDatatype;

/**
 * A literal held as its label, datatype and, for language-tagged strings, language and base direction.
 */
public class SimpleLiteral extends AbstractLiteral {

	private static final long serialVersionUID = 1L;

	private final String label;
	private final String language;
	private final IRI datatype;
	private final CoreDatatype coreDatatype;
	private final BaseDirection baseDirection;

	/**
	 * A typed literal.
	 */
	protected SimpleLiteral(String label, IRI datatype, CoreDatatype coreDatatype) {
		this.label = Objects.requireNonNull(label, "label");
		this.language = null;
		this.datatype = Objects.requireNonNull(datatype, "datatype");
		// For example, xsd:int's IRI with a null core datatype resolves to XSD.INT; an unknown IRI
		// gives NONE.
		this.coreDatatype = coreDatatype == null ? CoreDatatype.from(datatype) : coreDatatype;
		this.baseDirection = BaseDirection.NONE;
	}

	/**
	 * A language-tagged string, of datatype rdf:dirLangString when it has a base direction.
	 */
	protected SimpleLiteral(String label, String language, BaseDirection baseDirection) {
		this.label = Objects.requireNonNull(label, "label");
		// An empty tag is rejected in the same way as a null one.
		if (language == null || language.isEmpty()) {
			throw new IllegalArgumentException("A language-tagged string needs a language");
		}
		this.language = language;
		// A null direction counts as NONE and gives rdf:langString; any other direction gives
		// rdf:dirLangString.
		this.baseDirection = baseDirection == null ? BaseDirection.NONE : baseDirection;
		this.coreDatatype = this.baseDirection == BaseDirection.NONE ? CoreDatatype.RDF.LANGSTRING
				: CoreDatatype.RDF.DIRLANGSTRING;
		// This reads the coreDatatype field just set, so it must come after that assignment.
		this.datatype = coreDatatype.getIri();
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public Optional<String> getLanguage() {
		return Optional.ofNullable(language);
	}

	@Override
	public IRI getDatatype() {
		return datatype;
	}

	@Override
	public CoreDatatype getCoreDatatype() {
		return coreDatatype;
	}

	@Override
	public BaseDirection getBaseDirection() {
		return baseDirection;
	}
}
