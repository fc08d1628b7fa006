package org.eclipse.rdf4j.query;

import org.eclipse.rdf4j.model.Value;

/**
 * Operations on query results.
 */
public final class QueryResults {

	private QueryResults() {
	}

	/**
	 * Whether the two binding sets bind each name they share to the same value, so that they can be joined.
	 */
	public static boolean bindingSetsCompatible(BindingSet left, BindingSet right) {
		for (Binding binding : left) {
			Value other = right.getValue(binding.getName());
			if (other != null && !other.equals(binding.getValue())) {
				return false;
			}
		}
		return true;
	}
}
