package org.eclipse.rdf4j.query;

import org.eclipse.rdf4j.query.explanation.Explanation;

/**
 * A prepared query.
 */
public interface Query extends Operation {

	/**
	 * The kinds of query, by the form of their result.
	 */
	enum QueryType {
		/** SELECT: binding sets. */
		TUPLE,
		/** CONSTRUCT and DESCRIBE: statements. */
		GRAPH,
		/** ASK: a boolean. */
		BOOLEAN
	}

	/**
	 * The query plan at the given level of detail.
	 */
	Explanation explain(Explanation.Level level);
}
