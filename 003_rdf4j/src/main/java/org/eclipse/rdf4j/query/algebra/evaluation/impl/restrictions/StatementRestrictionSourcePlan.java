package org.eclipse.rdf4j.query.algebra.evaluation.impl.restrictions;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;

/**
 * Plan-stage counterpart of {@link StatementRestrictionSourceProvider}.
 */
@FunctionalInterface
@InternalUseOnly
public interface StatementRestrictionSourcePlan {

	/** Opens a view for the given key space. */
	StatementRestrictionSourceView open(Object keySpace);
}
