package org.eclipse.rdf4j.query.explanation;

/**
 * The plan of a query as the store would run it, at the level of detail that was asked for.
 */
public interface Explanation {

	/**
	 * How much the explanation tells: the plan as parsed, as optimized, as run (with the rows that each node gave),
	 * timed, or with the runtime telemetry of each node.
	 */
	enum Level {
		Unoptimized,
		Optimized,
		Executed,
		Timed,
		Telemetry
	}

	/**
	 * The query model that was explained.
	 */
	Object tupleExpr();

	/**
	 * The plan as JSON.
	 */
	String toJson();

	/**
	 * The plan as an indented tree.
	 */
	@Override
	String toString();
}
