package org.eclipse.rdf4j.query.algebra;

import java.util.Objects;
import java.util.Set;

/**
 * The left outer join of OPTIONAL: every result of the left argument, extended by the compatible results of the right
 * argument for which the condition holds.
 */
public class LeftJoin extends BinaryTupleOperator {

	private static final long serialVersionUID = 1L;

	private ValueExpr condition;

	public LeftJoin(TupleExpr leftArg, TupleExpr rightArg) {
		super(leftArg, rightArg);
	}

	public LeftJoin(TupleExpr leftArg, TupleExpr rightArg, ValueExpr condition) {
		super(leftArg, rightArg);
		setCondition(condition);
	}

	/**
	 * The condition of the optional part, or null.
	 */
	public ValueExpr getCondition() {
		return condition;
	}

	public void setCondition(ValueExpr condition) {
		this.condition = adopt(condition);
	}

	public boolean hasCondition() {
		return condition != null;
	}

	/**
	 * Only the names of the left argument are sure to be bound.
	 */
	@Override
	public Set<String> getAssuredBindingNames() {
		return leftArg.getAssuredBindingNames();
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public <X extends Exception> void visitChildren(QueryModelVisitor<X> visitor) throws X {
		super.visitChildren(visitor);
		if (condition != null) {
			condition.visit(visitor);
		}
	}

	@Override
	public void replaceChildNode(QueryModelNode current, QueryModelNode replacement) {
		if (condition != null && condition == current) {
			setCondition((ValueExpr) replacement);
		} else {
			super.replaceChildNode(current, replacement);
		}
	}

	@Override
	public boolean equals(Object other) {
		return super.equals(other) && Objects.equals(condition, ((LeftJoin) other).condition);
	}

	@Override
	public int hashCode() {
		return super.hashCode() ^ Objects.hashCode(condition);
	}

	@Override
	public LeftJoin clone() {
		LeftJoin copy = (LeftJoin) super.clone();
		if (condition != null) {
			copy.setCondition(condition.clone());
		}
		return copy;
	}
}
