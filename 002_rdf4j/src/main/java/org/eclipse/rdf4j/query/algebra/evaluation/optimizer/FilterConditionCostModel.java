package org.eclipse.rdf4j.query.algebra.evaluation.optimizer;

import org.eclipse.rdf4j.query.algebra.And;
import org.eclipse.rdf4j.query.algebra.CompareAll;
import org.eclipse.rdf4j.query.algebra.CompareAny;
import org.eclipse.rdf4j.query.algebra.Exists;
import org.eclipse.rdf4j.query.algebra.Not;
import org.eclipse.rdf4j.query.algebra.ValueExpr;

/**
 * Structural cost class for Boolean terms that may be evaluated once an earlier term has accepted or rejected the
 * binding set.
 */
final class FilterConditionCostModel {

	private FilterConditionCostModel() {
	}

	/**
	 * Returns 1 when an EXISTS or quantified comparison is reached through AND or NOT, and 0
	 * otherwise.
	 */
	@SuppressWarnings("deprecation")
	static int conditionCostClass(ValueExpr condition) {
		if (condition instanceof And) {
			// A conjunction costs as much as its dearest operand. For example, EXISTS && ?x = 1
			// gives max(1, 0) = 1.
			return Math.max(conditionCostClass(((And) condition).getLeftArg()),
					conditionCostClass(((And) condition).getRightArg()));
		}
		if (condition instanceof Exists || condition instanceof CompareAny || condition instanceof CompareAll) {
			return 1;
		}
		// NOT takes its argument's class unchanged.
		if (condition instanceof Not) {
			return conditionCostClass(((Not) condition).getArg());
		}
		return 0;
	}
}
