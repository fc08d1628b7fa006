package org.eclipse.rdf4j.sail.lmdb;

import java.util.Set;

import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.TupleExpr;

/**
 * A {@link TupleExpr} together with the statement patterns it covers and the range of factor ordinals it spans.
 */
final class SegmentFactor {

	/** the evaluated expression */
	final TupleExpr tupleExpr;
	/** all variable names bound by {@code tupleExpr} */
	final Set<String> bindingNames;
	/** variable names bound in every result row of {@code tupleExpr} */
	final Set<String> assuredBindingNames;
	/** statement patterns covered by this factor */
	final Set<StatementPattern> containedPatterns;
	/** first factor ordinal covered by this factor */
	final int firstFactorOrder;
	/** last factor ordinal covered by this factor */
	final int lastFactorOrder;

	/**
	 * A factor covering one ordinal: the first and last ordinals are equal.
	 */
	SegmentFactor(TupleExpr tupleExpr, Set<StatementPattern> containedPatterns, int factorOrder) {
		this(tupleExpr, containedPatterns, factorOrder, factorOrder);
	}

	SegmentFactor(TupleExpr tupleExpr, Set<StatementPattern> containedPatterns, int firstFactorOrder,
			int lastFactorOrder) {
		this.tupleExpr = tupleExpr;
		// The name sets are snapshots taken at construction, so later changes to the expression's
		// bindings are not reflected.
		bindingNames = Set.copyOf(tupleExpr.getBindingNames());
		assuredBindingNames = Set.copyOf(tupleExpr.getAssuredBindingNames());
		this.containedPatterns = DeferredFilter.identityCopy(containedPatterns);
		this.firstFactorOrder = firstFactorOrder;
		this.lastFactorOrder = lastFactorOrder;
	}
}
