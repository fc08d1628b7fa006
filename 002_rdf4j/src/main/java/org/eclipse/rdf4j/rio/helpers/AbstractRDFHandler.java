/*
 * A base handler whose every callback does nothing, so a subclass overrides only the events it
 * uses, as RDFInserter and the model collector in Rio do.
 */
package org.eclipse.rdf4j.rio.helpers;

import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.rio.RDFHandler;
import org.eclipse.rdf4j.rio.RDFHandlerException;

/**
 * An {@link RDFHandler} that ignores every event; subclasses handle those they need.
 */
public abstract class AbstractRDFHandler implements RDFHandler {

	@Override
	public void startRDF() throws RDFHandlerException {
	}

	@Override
	public void endRDF() throws RDFHandlerException {
	}

	@Override
	public void handleNamespace(String prefix, String uri) throws RDFHandlerException {
	}

	@Override
	public void handleStatement(Statement st) throws RDFHandlerException {
	}

	@Override
	public void handleComment(String comment) throws RDFHandlerException {
	}
}
