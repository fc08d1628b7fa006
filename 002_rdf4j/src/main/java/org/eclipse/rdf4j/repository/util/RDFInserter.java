package org.eclipse.rdf4j.repository.util;

import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.rio.helpers.AbstractRDFHandler;

/**
 * Adds the statements that it is handed to a connection, into the given contexts or else each statement's own, and
 * defines the namespaces whose prefixes the repository does not know yet.
 */
public class RDFInserter extends AbstractRDFHandler {

	private final RepositoryConnection connection;

	private final Resource[] contexts;

	public RDFInserter(RepositoryConnection connection, Resource... contexts) {
		this.connection = connection;
		this.contexts = contexts;
	}

	@Override
	public void handleNamespace(String prefix, String uri) {
		if (connection.getNamespace(prefix) == null) {
			connection.setNamespace(prefix, uri);
		}
	}

	@Override
	public void handleStatement(Statement st) {
		if (contexts.length == 0) {
			connection.add(st.getSubject(), st.getPredicate(), st.getObject(), st.getContext());
		} else {
			connection.add(st.getSubject(), st.getPredicate(), st.getObject(), contexts);
		}
	}
}
