/*
 * SHACL namespace constants and IRIs for property paths and validation-report terms. Each term is
 * NAMESPACE plus its local name, so FOCUS_NODE is NAMESPACE + "focusNode". The constant names use
 * upper snake case while the local names keep their camel case, and class terms such as
 * ValidationResult and Violation start with an upper-case letter.
 */
package org.eclipse.rdf4j.model.vocabulary;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Namespace;

/**
 * Constants of the SHACL vocabulary.
 */
public final class SHACL {

	/**
	 * A constant holder, never instantiated.
	 */
	private SHACL() {
	}

	/** http://www.w3.org/ns/shacl# */
	public static final String NAMESPACE = "http://www.w3.org/ns/shacl#";

	/** sh */
	public static final String PREFIX = "sh";

	/**
	 * The prefix is "sh", not the class name, and this descriptor is one of those in
	 * Namespaces.DEFAULT_RDF4J. Both strings are compile-time constants, so field order does not
	 * affect this initializer.
	 */
	public static final Namespace NS = Vocabularies.createNamespace(PREFIX, NAMESPACE);

	/** sh:alternativePath */
	public static final IRI ALTERNATIVE_PATH = Vocabularies.createIRI(NAMESPACE, "alternativePath");

	/** sh:focusNode */
	public static final IRI FOCUS_NODE = Vocabularies.createIRI(NAMESPACE, "focusNode");

	/** sh:inversePath */
	public static final IRI INVERSE_PATH = Vocabularies.createIRI(NAMESPACE, "inversePath");

	/** sh:oneOrMorePath */
	public static final IRI ONE_OR_MORE_PATH = Vocabularies.createIRI(NAMESPACE, "oneOrMorePath");

	/** sh:result */
	public static final IRI RESULT = Vocabularies.createIRI(NAMESPACE, "result");

	/** sh:resultMessage */
	public static final IRI RESULT_MESSAGE = Vocabularies.createIRI(NAMESPACE, "resultMessage");

	/** sh:resultPath */
	public static final IRI RESULT_PATH = Vocabularies.createIRI(NAMESPACE, "resultPath");

	/** sh:resultSeverity */
	public static final IRI RESULT_SEVERITY = Vocabularies.createIRI(NAMESPACE, "resultSeverity");

	/** sh:sourceConstraintComponent */
	public static final IRI SOURCE_CONSTRAINT_COMPONENT = Vocabularies.createIRI(NAMESPACE,
			"sourceConstraintComponent");

	/** sh:sourceShape */
	public static final IRI SOURCE_SHAPE = Vocabularies.createIRI(NAMESPACE, "sourceShape");

	/** sh:ValidationResult */
	public static final IRI VALIDATION_RESULT = Vocabularies.createIRI(NAMESPACE, "ValidationResult");

	/** sh:value */
	public static final IRI VALUE = Vocabularies.createIRI(NAMESPACE, "value");

	/** sh:Violation */
	public static final IRI VIOLATION = Vocabularies.createIRI(NAMESPACE, "Violation");

	/** sh:zeroOrMorePath */
	public static final IRI ZERO_OR_MORE_PATH = Vocabularies.createIRI(NAMESPACE, "zeroOrMorePath");

	/** sh:zeroOrOnePath */
	public static final IRI ZERO_OR_ONE_PATH = Vocabularies.createIRI(NAMESPACE, "zeroOrOnePath");
}
