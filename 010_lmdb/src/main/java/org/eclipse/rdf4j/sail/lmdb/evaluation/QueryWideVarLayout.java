package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.HashMap;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Stable variable-name/query-index layout.
 */
@Experimental
final class QueryWideVarLayout {
	private final String[] variables;
	private final HashMap<String, Integer> indexesByName;

	/**
	 * @param variables query-wide variable names; the position of each name is its query index. The array is copied.
	 */
	QueryWideVarLayout(String[] variables) {
		this.variables = variables.clone();
		// Sized at twice the count so filling it does not resize.
		indexesByName = new HashMap<>(variables.length * 2);
		for (int i = 0; i < variables.length; i++) {
			// With duplicate names, indexOf returns the last position, while nameOf still answers
			// for every position.
			indexesByName.put(variables[i], i);
		}
	}

	int indexOf(String name) {
		Integer index = indexesByName.get(name);
		// -1 for a name not in the layout.
		return index == null ? -1 : index;
	}

	/**
	 * Returns the query-wide variable at a query index.
	 *
	 * @param queryIndex index previously returned by {@link #indexOf}
	 * @return variable name
	 */
	String nameOf(int queryIndex) {
		return variables[queryIndex];
	}

	int size() {
		return variables.length;
	}
}
