/*
 * Base for value expressions built over a single tuple subquery. The subquery is the only child:
 * visiting, replacement, equality, hashing and cloning all go through this one field, and
 * subclasses inherit all of these.
 */
package org.eclipse.rdf4j.query.algebra;

/**
 * A value operator over the results of a tuple expression, as EXISTS and IN over a sub-select are.
 */
public abstract class SubQueryValueOperator extends AbstractQueryModelNode implements ValueExpr {

	private static final long serialVersionUID = 1L;

	protected TupleExpr subQuery;

	protected SubQueryValueOperator(TupleExpr subQuery) {
		setSubQuery(subQuery);
	}

	public TupleExpr getSubQuery() {
		return subQuery;
	}

	public void setSubQuery(TupleExpr subQuery) {
		this.subQuery = adopt(subQuery);
	}

	@Override
	public <X extends Exception> void visitChildren(QueryModelVisitor<X> visitor) throws X {
		subQuery.visit(visitor);
	}

	@Override
	public void replaceChildNode(QueryModelNode current, QueryModelNode replacement) {
		if (subQuery == current) {
			setSubQuery((TupleExpr) replacement);
		} else {
			super.replaceChildNode(current, replacement);
		}
	}

	@Override
	public boolean equals(Object other) {
		// The classes must match and the subqueries must be equal, so two different subclasses
		// over the same subquery are not equal.
		return sameClass(other) && subQuery.equals(((SubQueryValueOperator) other).subQuery);
	}

	@Override
	public int hashCode() {
		// The class hash is mixed in, so different subclasses over an equal subquery usually hash
		// apart.
		return getClass().hashCode() ^ subQuery.hashCode();
	}

	@Override
	public SubQueryValueOperator clone() {
		SubQueryValueOperator copy = (SubQueryValueOperator) super.clone();
		// The copy is given its own subquery, so a later change to the clone's tree does not reach
		// the original.
		copy.setSubQuery(subQuery.clone());
		return copy;
	}
}
