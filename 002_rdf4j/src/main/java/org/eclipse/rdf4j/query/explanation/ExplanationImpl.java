package org.eclipse.rdf4j.query.explanation;

/**
 * An explanation made of the plan nodes of a query model.
 */
public class ExplanationImpl implements Explanation {

	private final GenericPlanNode genericPlanNode;
	private final boolean timedOut;
	private final Object tupleExpr;

	/**
	 * @param timedOut whether the query ran out of time while it was executed to be explained, so that the measures
	 *                 are partial
	 */
	public ExplanationImpl(GenericPlanNode genericPlanNode, boolean timedOut, Object tupleExpr) {
		this.genericPlanNode = genericPlanNode;
		this.timedOut = timedOut;
		this.tupleExpr = tupleExpr;
	}

	@Override
	public Object tupleExpr() {
		return tupleExpr;
	}

	@Override
	public String toJson() {
		StringBuilder json = new StringBuilder("{\"timedOut\":").append(timedOut).append(",\"plan\":");
		genericPlanNode.appendJson(json);
		return json.append('}').toString();
	}

	@Override
	public String toString() {
		String plan = genericPlanNode.toString();
		return timedOut ? "Timed out while executing the query; the measures are partial." + System.lineSeparator()
				+ plan : plan;
	}
}
