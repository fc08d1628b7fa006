/*
 * A blank node whose only state is a non-null id string; it defines no equality or hash of its own
 * and inherits them.
 */
package org.eclipse.rdf4j.model.impl;

import java.util.Objects;

import org.eclipse.rdf4j.model.base.AbstractBNode;

/**
 * A blank node held as its id.
 */
public class SimpleBNode extends AbstractBNode {

	private static final long serialVersionUID = 1L;

	private final String id;

	protected SimpleBNode(String id) {
		this.id = Objects.requireNonNull(id, "id");
	}

	@Override
	public String getID() {
		return id;
	}
}
