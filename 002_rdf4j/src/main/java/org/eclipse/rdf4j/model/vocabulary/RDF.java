/*
 * Core RDF namespace constants and term IRIs for types, lists, reification, language-tagged and
 * directional strings, and JSON. Each term is NAMESPACE followed by its local name, so TYPE is
 * NAMESPACE + "type". The descriptor is one of those in Namespaces.DEFAULT_RDF4J.
 */
package org.eclipse.rdf4j.model.vocabulary;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Namespace;

/**
 * Constants of the RDF vocabulary.
 */
public final class RDF {

	/**
	 * A constant holder, never instantiated.
	 */
	private RDF() {
	}

	/** http://www.w3.org/1999/02/22-rdf-syntax-ns# */
	public static final String NAMESPACE = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";

	/** rdf */
	public static final String PREFIX = "rdf";

	/**
	 * Built from the compile-time PREFIX and NAMESPACE, which are available here whatever their
	 * position. LANGSTRING and DIRLANGSTRING below keep the camel-case local names "langString"
	 * and "dirLangString".
	 */
	public static final Namespace NS = Vocabularies.createNamespace(PREFIX, NAMESPACE);

	/** rdf:type */
	public static final IRI TYPE = Vocabularies.createIRI(NAMESPACE, "type");

	/** rdf:first */
	public static final IRI FIRST = Vocabularies.createIRI(NAMESPACE, "first");

	/** rdf:rest */
	public static final IRI REST = Vocabularies.createIRI(NAMESPACE, "rest");

	/** rdf:nil */
	public static final IRI NIL = Vocabularies.createIRI(NAMESPACE, "nil");

	/** rdf:reifies */
	public static final IRI REIFIES = Vocabularies.createIRI(NAMESPACE, "reifies");

	/** rdf:langString */
	public static final IRI LANGSTRING = Vocabularies.createIRI(NAMESPACE, "langString");

	/** rdf:dirLangString */
	public static final IRI DIRLANGSTRING = Vocabularies.createIRI(NAMESPACE, "dirLangString");

	/** rdf:JSON */
	public static final IRI JSON = Vocabularies.createIRI(NAMESPACE, "JSON");
}
