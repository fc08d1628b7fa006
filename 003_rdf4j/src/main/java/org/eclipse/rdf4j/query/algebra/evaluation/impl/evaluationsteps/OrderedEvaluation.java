/*
 * Marks a TupleExpr as requiring ordered evaluation by storing a flag in its query-model metadata
 * under a private key object, which isRequired then checks for.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.impl.evaluationsteps;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.query.algebra.TupleExpr;

/**
 * Query-model marker recording that a subtree requires ordered evaluation.
 */
@InternalUseOnly
public final class OrderedEvaluation {

	private static final Object REQUIRED = new Object();

	private OrderedEvaluation() {
	}

	public static void require(TupleExpr expression) {
		expression.setQueryModelMetadata(REQUIRED, Boolean.TRUE);
	}

	public static boolean isRequired(TupleExpr expression) {
		return expression.getQueryModelMetadata(REQUIRED) != null;
	}

}
