package org.eclipse.rdf4j.query.algebra.evaluation.impl;

import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.base.DelegatingValueFactory;
import org.eclipse.rdf4j.query.BlankNodeEffects;
import org.eclipse.rdf4j.query.impl.BlankNodeAllocationScope;

/**
 * Value factory that allocates fresh and labelled blank nodes through a blank-node scope when the given effects call
 * for it, and through the delegate otherwise.
 */
final class ScopedBlankNodeValueFactory extends DelegatingValueFactory {

	private final BlankNodeAllocationScope scope;
	private final boolean fresh;
	private final boolean labelled;

	ScopedBlankNodeValueFactory(ValueFactory delegate, BlankNodeAllocationScope scope, BlankNodeEffects effects) {
		super(delegate);
		this.scope = scope;
		// Both flags are read once, when the factory is built.
		fresh = effects.allocatesFresh();
		labelled = effects.usesSolutionOccurrence();
	}

	@Override
	public BNode createBNode() {
		// Fresh blank nodes come from the scope only when the effects allocate fresh ones.
		return fresh ? scope.createBNode(delegate) : delegate.createBNode();
	}

	@Override
	public BNode createBNode(String nodeId) {
		// Labelled blank nodes go through the scope only when the effects use the solution
		// occurrence.
		return labelled ? scope.getOrCreateBNode(nodeId, null, delegate) : delegate.createBNode(nodeId);
	}
}
