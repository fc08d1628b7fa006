package org.eclipse.rdf4j.query;

/**
 * A prepared query.
 */
public interface Query {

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
}
