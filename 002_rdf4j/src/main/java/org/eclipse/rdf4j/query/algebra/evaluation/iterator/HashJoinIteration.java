package org.eclipse.rdf4j.query.algebra.evaluation.iterator;

import org.eclipse.rdf4j.query.Binding;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.MutableBindingSet;

/**
 * The rows of a hash join: a left row and a compatible right row make one joined row.
 */
public final class HashJoinIteration {

	private HashJoinIteration() {
	}

	/**
	 * Adds to the left row the bindings of the right row that it does not hold yet, and returns it.
	 */
	public static MutableBindingSet merge(MutableBindingSet left, BindingSet right) {
		for (Binding binding : right) {
			if (!left.hasBinding(binding.getName())) {
				left.setBinding(binding.getName(), binding.getValue());
			}
		}
		return left;
	}
}
