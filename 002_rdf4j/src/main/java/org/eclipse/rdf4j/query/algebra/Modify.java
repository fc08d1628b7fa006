package org.eclipse.rdf4j.query.algebra;

/**
 * DELETE/INSERT ... WHERE (and DELETE WHERE): for each solution of the where expression, the statements of the
 * delete template are removed and those of the insert template added. The templates are statement patterns whose
 * context variable, if any, names their graph.
 */
public class Modify extends AbstractQueryModelNode implements UpdateExpr {

	private static final long serialVersionUID = 1L;

	private TupleExpr deleteExpr;

	private TupleExpr insertExpr;

	private TupleExpr whereExpr;

	public Modify(TupleExpr deleteExpr, TupleExpr insertExpr, TupleExpr whereExpr) {
		this.deleteExpr = adopt(deleteExpr);
		this.insertExpr = adopt(insertExpr);
		this.whereExpr = adopt(whereExpr);
	}

	/**
	 * The delete template, or null.
	 */
	public TupleExpr getDeleteExpr() {
		return deleteExpr;
	}

	/**
	 * The insert template, or null.
	 */
	public TupleExpr getInsertExpr() {
		return insertExpr;
	}

	public TupleExpr getWhereExpr() {
		return whereExpr;
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meetOther(this);
	}

	@Override
	public <X extends Exception> void visitChildren(QueryModelVisitor<X> visitor) throws X {
		for (TupleExpr child : new TupleExpr[] { deleteExpr, insertExpr, whereExpr }) {
			if (child != null) {
				child.visit(visitor);
			}
		}
	}

	@Override
	public void replaceChildNode(QueryModelNode current, QueryModelNode replacement) {
		if (current == deleteExpr) {
			deleteExpr = adopt((TupleExpr) replacement);
		} else if (current == insertExpr) {
			insertExpr = adopt((TupleExpr) replacement);
		} else if (current == whereExpr) {
			whereExpr = adopt((TupleExpr) replacement);
		} else {
			super.replaceChildNode(current, replacement);
		}
	}

	@Override
	public Modify clone() {
		Modify copy = (Modify) super.clone();
		copy.deleteExpr = deleteExpr == null ? null : copy.adopt(deleteExpr.clone());
		copy.insertExpr = insertExpr == null ? null : copy.adopt(insertExpr.clone());
		copy.whereExpr = copy.adopt(whereExpr.clone());
		return copy;
	}
}
