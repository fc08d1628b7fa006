package org.eclipse.rdf4j.query.algebra.evaluation.impl.restrictions;

/**
 * Exposes the prepared restriction plan of an evaluation step.
 */
public interface RestrictionPlanProvider {
	PreparedRestrictionPlan restrictionPlan();

	/**
	 * Returns null when the step exposes no plan.
	 */
	static PreparedRestrictionPlan find(Object preparedStep) {
		return preparedStep instanceof RestrictionPlanProvider
				? ((RestrictionPlanProvider) preparedStep).restrictionPlan()
				: null;
	}
}
