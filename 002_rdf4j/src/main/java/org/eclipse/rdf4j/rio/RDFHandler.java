package org.eclipse.rdf4j.rio;

import org.eclipse.rdf4j.model.Statement;

/**
 * Receives the events of an RDF document: its start and end, namespaces, statements and comments.
 */
public interface RDFHandler {

	void startRDF() throws RDFHandlerException;

	void endRDF() throws RDFHandlerException;

	void handleNamespace(String prefix, String uri) throws RDFHandlerException;

	void handleStatement(Statement st) throws RDFHandlerException;

	void handleComment(String comment) throws RDFHandlerException;
}
