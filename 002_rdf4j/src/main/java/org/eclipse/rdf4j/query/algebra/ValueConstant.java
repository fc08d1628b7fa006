/*
 * A leaf value expression holding one fixed RDF value and no child nodes; equality and hashing go
 * by that value alone.
 */
package org.eclipse.rdf4j.query.algebra;

import java.util.Objects;

import org.eclipse.rdf4j.model.Value;

/**
 * A fixed value in an expression.
 */
public class ValueConstant extends AbstractQueryModelNode implements ValueExpr {

	private static final long serialVersionUID = 1L;

	private Value value;

	public ValueConstant(Value value) {
		this.value = value;
	}

	public Value getValue() {
		return value;
	}

	public void setValue(Value value) {
		this.value = value;
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public String getSignature() {
		return "ValueConstant (value=" + value + ")";
	}

	@Override
	public boolean equals(Object other) {
		// An instanceof check is used rather than an exact class check, so a subclass with the
		// same value compares equal; a null value equals only another null value.
		return other instanceof ValueConstant constant && Objects.equals(value, constant.value);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(value);
	}

	@Override
	public ValueConstant clone() {
		return (ValueConstant) super.clone();
	}
}
