package org.eclipse.rdf4j.query;

/**
 * A prepared SPARQL update request.
 */
public interface Update extends Operation {

	void execute() throws UpdateExecutionException;
}
