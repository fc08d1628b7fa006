package org.eclipse.rdf4j.query.algebra;

/**
 * An aggregate of a group: COUNT, SUM, AVG, MIN, MAX, SAMPLE, GROUP_CONCAT or a custom aggregate function.
 */
public interface AggregateOperator extends ValueExpr {

	/**
	 * Whether only distinct values of the group are aggregated.
	 */
	boolean isDistinct();

	void setDistinct(boolean distinct);
}
