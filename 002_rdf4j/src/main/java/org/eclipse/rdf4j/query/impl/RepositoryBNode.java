package org.eclipse.rdf4j.query.impl;

import org.eclipse.rdf4j.model.impl.SimpleBNode;

/**
 * A blank node received from a repository over a negotiated result: it keeps the label it travelled under, the raw
 * identifier of the node in that repository, and whether it refers to a stored node of the repository (a reference)
 * or to a node that lives only in that result.
 */
public final class RepositoryBNode extends SimpleBNode {

	private static final long serialVersionUID = 1L;

	private final String rawID;

	private final boolean reference;

	private RepositoryBNode(String id, String rawID, boolean reference) {
		super(id);
		this.rawID = rawID;
		this.reference = reference;
	}

	/**
	 * @param id        the label of the node in the result
	 * @param rawID     the identifier of the node in the repository
	 * @param reference whether the node is a stored node of the repository
	 */
	public static RepositoryBNode fromNegotiatedResult(String id, String rawID, boolean reference) {
		return new RepositoryBNode(id, rawID, reference);
	}

	public String getRawID() {
		return rawID;
	}

	public boolean isReference() {
		return reference;
	}
}
