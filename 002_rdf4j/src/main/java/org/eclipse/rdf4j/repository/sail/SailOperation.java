package org.eclipse.rdf4j.repository.sail;

import org.eclipse.rdf4j.query.impl.AbstractOperation;

/**
 * The settings that queries and updates on a {@link SailRepositoryConnection} share.
 */
public abstract class SailOperation extends AbstractOperation {

	private final SailRepositoryConnection connection;

	protected SailOperation(SailRepositoryConnection connection) {
		this.connection = connection;
	}

	protected SailRepositoryConnection getConnection() {
		return connection;
	}
}
