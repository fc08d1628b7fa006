package org.eclipse.rdf4j.query.algebra.evaluation.impl.restrictions;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.query.algebra.Graph;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.query.algebra.helpers.OriginalPathDescriptor;

/**
 * Optional optimisation-time hook through which a source exposes restriction plans.
 */
@InternalUseOnly
public interface StatementRestrictionSourceProvider {

	/**
	 * Returns a plan for one statement-pattern shape.
	 */
	StatementRestrictionSourcePlan prepareStatementRestriction(StatementPattern syntax, QueryEvaluationContext context,
			RestrictionLayout layout);

	/**
	 * Returns a plan for a {@link Graph} carrier; by default {@code null}.
	 */
	default StatementRestrictionSourcePlan prepareGraphRestriction(Graph syntax, QueryEvaluationContext context,
			RestrictionLayout layout) {
		// A null plan means this source offers no graph restriction. Implementers override this
		// method to support one.
		return null;
	}

	/**
	 * Returns a plan for a path carrier; by default {@code null}.
	 */
	default StatementRestrictionSourcePlan preparePathRestriction(OriginalPathDescriptor syntax,
			QueryEvaluationContext context, RestrictionLayout layout) {
		// Likewise, null means there is no path restriction plan unless the method is overridden.
		return null;
	}
}
