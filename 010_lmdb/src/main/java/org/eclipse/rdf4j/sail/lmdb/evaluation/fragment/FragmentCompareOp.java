/*
 * Six comparison operators that test a signed compareTo-style result; flip gives the operator that
 * still holds once the operands swap, so `5 < x` becomes `x > 5`, while EQ and NE stay the same.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation.fragment;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
public enum FragmentCompareOp {
	EQ, NE, LT, LE, GT, GE;

	public boolean test(int comparison) {
		return switch (this) {
		case EQ -> comparison == 0;
		case NE -> comparison != 0;
		case LT -> comparison < 0;
		case LE -> comparison <= 0;
		case GT -> comparison > 0;
		case GE -> comparison >= 0;
		};
	}

	public FragmentCompareOp flip() {
		return switch (this) {
		case LT -> GT;
		case LE -> GE;
		case GT -> LT;
		case GE -> LE;
		default -> this;
		};
	}
}
