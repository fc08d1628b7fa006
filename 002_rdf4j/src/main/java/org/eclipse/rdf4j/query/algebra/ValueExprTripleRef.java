/*
 * A value operator with exactly three arguments, kept in subject, predicate, object order; each
 * getter reads its fixed position from the base list.
 */
package org.eclipse.rdf4j.query.algebra;

import java.util.List;

/**
 * A triple term built from the values of three expressions: TRIPLE().
 */
public class ValueExprTripleRef extends NAryValueOperator {

	private static final long serialVersionUID = 1L;

	public ValueExprTripleRef(ValueExpr subject, ValueExpr predicate, ValueExpr object) {
		super(List.of(subject, predicate, object));
	}

	public ValueExpr getSubjectExpr() {
		return args.get(0);
	}

	public ValueExpr getPredicateExpr() {
		return args.get(1);
	}

	public ValueExpr getObjectExpr() {
		return args.get(2);
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		// Dispatched through meetOther, so a visitor must handle this node there and not in a meet
		// method of its own.
		visitor.meetOther(this);
	}

	@Override
	public ValueExprTripleRef clone() {
		return (ValueExprTripleRef) super.clone();
	}
}
