/*
 * Holds a call of a custom aggregate: the function IRI, the argument list kept by
 * NAryValueOperator, and a distinct flag that can change after construction, unlike the IRI. The
 * signature and equality use both the IRI and the flag. Hashing uses the IRI only.
 */
package org.eclipse.rdf4j.query.algebra;

import java.util.List;

/**
 * A call of a custom aggregate function, named by its IRI, over one or more argument expressions.
 */
public class AggregateFunctionCall extends NAryValueOperator implements AggregateOperator {

	private static final long serialVersionUID = 1L;

	private String iri;

	private boolean distinct;

	public AggregateFunctionCall(String iri, List<ValueExpr> args, boolean distinct) {
		super(args);
		this.iri = iri;
		this.distinct = distinct;
	}

	public String getIRI() {
		return iri;
	}

	@Override
	public boolean isDistinct() {
		return distinct;
	}

	@Override
	public void setDistinct(boolean distinct) {
		this.distinct = distinct;
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public String getSignature() {
		// With IRI f and distinct set, this gives AggregateFunctionCall (f, distinct); without
		// distinct, the suffix is just a closing parenthesis.
		return "AggregateFunctionCall (" + iri + (distinct ? ", distinct)" : ")");
	}

	@Override
	public boolean equals(Object other) {
		return super.equals(other) && iri.equals(((AggregateFunctionCall) other).iri)
				&& distinct == ((AggregateFunctionCall) other).distinct;
	}

	@Override
	public int hashCode() {
		// Leaves distinct out. Equal calls still hash equally, because equals also requires the
		// same IRI.
		return super.hashCode() ^ iri.hashCode();
	}

	@Override
	public AggregateFunctionCall clone() {
		return (AggregateFunctionCall) super.clone();
	}
}
