package org.eclipse.rdf4j.rio.helpers;

import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.rio.RDFHandler;
import org.eclipse.rdf4j.rio.RDFHandlerException;

/**
 * Passes every event on to the wrapped handlers, in order; subclasses change the events they override.
 */
public class RDFHandlerWrapper implements RDFHandler {

	private final RDFHandler[] handlers;

	public RDFHandlerWrapper(RDFHandler... handlers) {
		this.handlers = handlers.clone();
	}

	@Override
	public void startRDF() throws RDFHandlerException {
		for (RDFHandler handler : handlers) {
			handler.startRDF();
		}
	}

	@Override
	public void endRDF() throws RDFHandlerException {
		for (RDFHandler handler : handlers) {
			handler.endRDF();
		}
	}

	@Override
	public void handleNamespace(String prefix, String uri) throws RDFHandlerException {
		for (RDFHandler handler : handlers) {
			handler.handleNamespace(prefix, uri);
		}
	}

	@Override
	public void handleStatement(Statement st) throws RDFHandlerException {
		for (RDFHandler handler : handlers) {
			handler.handleStatement(st);
		}
	}

	@Override
	public void handleComment(String comment) throws RDFHandlerException {
		for (RDFHandler handler : handlers) {
			handler.handleComment(comment);
		}
	}
}
