package org.eclipse.rdf4j.query.algebra.helpers;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Set;

import org.eclipse.rdf4j.query.algebra.AbstractQueryModelNode;
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.explanation.Explanation;
import org.eclipse.rdf4j.query.explanation.GenericPlanNode;
import org.eclipse.rdf4j.query.explanation.StrategyDecision;

/**
 * Turns a query model into the plan nodes of an explanation, with the estimates and, from the executed level on, the
 * measures that each node collected.
 */
public class QueryModelTreeToGenericPlanNode extends AbstractQueryModelVisitor<RuntimeException> {

	private final QueryModelNode root;
	private final Set<String> incomingBindingNames;
	private final Explanation.Level level;
	private final Deque<GenericPlanNode> parents = new ArrayDeque<>();
	private GenericPlanNode top;

	public QueryModelTreeToGenericPlanNode(TupleExpr root, Set<String> incomingBindingNames,
			Explanation.Level level) {
		this.root = root;
		this.incomingBindingNames = incomingBindingNames == null ? Set.of() : incomingBindingNames;
		this.level = level;
	}

	public GenericPlanNode getGenericPlanNode() {
		return top;
	}

	@Override
	protected void meetNode(QueryModelNode node) {
		GenericPlanNode plan = new GenericPlanNode(node.getSignature());
		if (node == root && !incomingBindingNames.isEmpty()) {
			plan.setProperty("incomingBindings", String.join(", ", incomingBindingNames));
		}
		if (node.getCostEstimate() >= 0) {
			plan.setProperty("costEstimate", node.getCostEstimate());
		}
		if (node.getResultSizeEstimate() >= 0) {
			plan.setProperty("resultSizeEstimate", node.getResultSizeEstimate());
		}
		if (level != null && level.compareTo(Explanation.Level.Executed) >= 0 && node.getResultSizeActual() >= 0) {
			plan.setProperty("resultSizeActual", node.getResultSizeActual());
		}
		if (level != null && level.compareTo(Explanation.Level.Timed) >= 0) {
			long nanos = node.getHasNextTimeNanosActual() + node.getNextTimeNanosActual();
			if (nanos > 0) {
				plan.setProperty("totalTimeActual", nanos / 1_000_000.0);
			}
		}
		if (level != null && level.compareTo(Explanation.Level.Executed) >= 0
				&& node instanceof AbstractQueryModelNode measured) {
			measured.getStringMetricsActual().forEach(plan::setProperty);
		}
		if (node.getQueryModelMetadata(StrategyDecision.METADATA_KEY) instanceof List<?> decisions
				&& !decisions.isEmpty()) {
			plan.setProperty("strategyDecisions", decisions);
		}
		if (parents.isEmpty()) {
			top = plan;
		} else {
			parents.peek().addPlans(plan);
		}
		parents.push(plan);
		super.meetNode(node);
		parents.pop();
	}
}
