package org.eclipse.rdf4j.repository.http;

import org.eclipse.rdf4j.http.client.query.AbstractHTTPOperation;
import org.eclipse.rdf4j.http.protocol.Protocol;
import org.eclipse.rdf4j.query.Update;
import org.eclipse.rdf4j.query.UpdateExecutionException;

/**
 * A SPARQL update on an {@link HTTPRepository}, sent when it is executed or, inside a transaction, at its commit.
 */
public class HTTPUpdate extends AbstractHTTPOperation implements Update {

	private final HTTPRepositoryConnection connection;

	public HTTPUpdate(HTTPRepositoryConnection connection, String update, String baseURI) {
		super(connection.getSession(), update, baseURI);
		this.connection = connection;
	}

	@Override
	public void execute() throws UpdateExecutionException {
		var parameters = parameters(Protocol.UPDATE, Protocol.USING_GRAPH, Protocol.USING_NAMED_GRAPH);
		connection.change(() -> getHttpClient().sendUpdate(parameters));
	}
}
