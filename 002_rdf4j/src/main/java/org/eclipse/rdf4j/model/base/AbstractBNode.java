package org.eclipse.rdf4j.model.base;

import org.eclipse.rdf4j.model.BNode;

/**
 * Base of blank node implementations: equality and hash by the node id.
 */
public abstract class AbstractBNode implements BNode {

	private static final long serialVersionUID = 1L;

	@Override
	public String stringValue() {
		return getID();
	}

	@Override
	public boolean equals(Object other) {
		return this == other || other instanceof BNode node && getID().equals(node.getID());
	}

	@Override
	public int hashCode() {
		return getID().hashCode();
	}

	@Override
	public String toString() {
		return "_:" + getID();
	}
}
