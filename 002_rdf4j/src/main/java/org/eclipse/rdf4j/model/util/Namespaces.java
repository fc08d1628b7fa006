package org.eclipse.rdf4j.model.util;

import java.util.Set;

import org.eclipse.rdf4j.model.Namespace;
import org.eclipse.rdf4j.model.vocabulary.DC;
import org.eclipse.rdf4j.model.vocabulary.DCTERMS;
import org.eclipse.rdf4j.model.vocabulary.FN;
import org.eclipse.rdf4j.model.vocabulary.FOAF;
import org.eclipse.rdf4j.model.vocabulary.OWL;
import org.eclipse.rdf4j.model.vocabulary.RDF;
import org.eclipse.rdf4j.model.vocabulary.RDF4J;
import org.eclipse.rdf4j.model.vocabulary.RDFS;
import org.eclipse.rdf4j.model.vocabulary.SESAME;
import org.eclipse.rdf4j.model.vocabulary.SHACL;
import org.eclipse.rdf4j.model.vocabulary.SKOS;
import org.eclipse.rdf4j.model.vocabulary.XSD;

/**
 * Namespace sets.
 */
public final class Namespaces {

	/**
	 * The namespaces that are declared by default: the core RDF vocabularies, the store's own schemas and a few common
	 * vocabularies.
	 */
	public static final Set<Namespace> DEFAULT_RDF4J = Set.of(RDF.NS, RDFS.NS, XSD.NS, OWL.NS, FN.NS, RDF4J.NS,
			SESAME.NS, SHACL.NS, DC.NS, DCTERMS.NS, FOAF.NS, SKOS.NS);

	private Namespaces() {
	}
}
