package org.eclipse.rdf4j.query.impl;

import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.ValueFactory;

/**
 * Tells which blank nodes of a result are stored nodes of a repository, and so can be named again in a later query by
 * their raw identifier, and which live only in that result.
 */
public final class BNodeOrigins {

	/**
	 * The class of the blank nodes that the repository's value factory makes: its stored nodes are of this class,
	 * while nodes that a query generates or that came from elsewhere are not.
	 */
	private final Class<? extends BNode> storedClass;

	public BNodeOrigins(ValueFactory factory) {
		storedClass = factory.createBNode().getClass();
	}

	public boolean isReference(BNode node) {
		if (node instanceof RepositoryBNode repositoryNode) {
			return repositoryNode.isReference();
		}
		return node.getClass() == storedClass;
	}

	/**
	 * The identifier of the node in its repository.
	 */
	public static String rawID(BNode node) {
		return node instanceof RepositoryBNode repositoryNode ? repositoryNode.getRawID() : node.getID();
	}
}
