/*
 * A conditional expression node with three required children: condition, result and alternative.
 * Each one enters through its setter, in the constructor, in replacement and in clone, and all
 * three are visited and compared in that fixed order.
 */
package org.eclipse.rdf4j.query.algebra;

import java.util.Objects;

/**
 * The result when the condition is true, else the alternative: IF().
 */
public class If extends AbstractQueryModelNode implements ValueExpr {

	private static final long serialVersionUID = 1L;

	private ValueExpr condition;

	private ValueExpr result;

	private ValueExpr alternative;

	public If(ValueExpr condition, ValueExpr result, ValueExpr alternative) {
		setCondition(condition);
		setResult(result);
		setAlternative(alternative);
	}

	public ValueExpr getCondition() {
		return condition;
	}

	public void setCondition(ValueExpr condition) {
		this.condition = adopt(condition);
	}

	public ValueExpr getResult() {
		return result;
	}

	public void setResult(ValueExpr result) {
		this.result = adopt(result);
	}

	public ValueExpr getAlternative() {
		return alternative;
	}

	public void setAlternative(ValueExpr alternative) {
		this.alternative = adopt(alternative);
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public <X extends Exception> void visitChildren(QueryModelVisitor<X> visitor) throws X {
		condition.visit(visitor);
		result.visit(visitor);
		alternative.visit(visitor);
	}

	@Override
	public void replaceChildNode(QueryModelNode current, QueryModelNode replacement) {
		// The checks go by identity in the order condition, result, alternative; if one instance
		// sat in two slots, only the first would be replaced.
		if (condition == current) {
			setCondition((ValueExpr) replacement);
		} else if (result == current) {
			setResult((ValueExpr) replacement);
		} else if (alternative == current) {
			setAlternative((ValueExpr) replacement);
		} else {
			super.replaceChildNode(current, replacement);
		}
	}

	@Override
	public boolean equals(Object other) {
		// Swapping result and alternative gives an unequal node, since each slot is compared only
		// with its counterpart.
		return other instanceof If ifExpr && condition.equals(ifExpr.condition) && result.equals(ifExpr.result)
				&& alternative.equals(ifExpr.alternative);
	}

	@Override
	public int hashCode() {
		return Objects.hash(condition, result, alternative);
	}

	@Override
	public If clone() {
		If copy = (If) super.clone();
		// Each child is cloned on its own, so the copy shares no node with the original.
		copy.setCondition(condition.clone());
		copy.setResult(result.clone());
		copy.setAlternative(alternative.clone());
		return copy;
	}
}
