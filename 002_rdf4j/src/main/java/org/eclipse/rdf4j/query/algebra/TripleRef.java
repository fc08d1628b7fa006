/*
 * A tuple expression with four variable children: subject, predicate and object of a triple term,
 * plus the variable that gets the term. getVarList fixes their order, and that order drives
 * naming, visiting and equality. Replacement, hashing and cloning handle the four fields one by
 * one.
 */
package org.eclipse.rdf4j.query.algebra;

import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * A quoted triple matched as a value: binds the triple term made of subject, predicate and object to the expression
 * variable.
 */
public class TripleRef extends AbstractQueryModelNode implements TupleExpr {

	private static final long serialVersionUID = 1L;

	private Var subjectVar;

	private Var predicateVar;

	private Var objectVar;

	private Var exprVar;

	public TripleRef(Var subject, Var predicate, Var object, Var expr) {
		setSubjectVar(subject);
		setPredicateVar(predicate);
		setObjectVar(object);
		setExprVar(expr);
	}

	public Var getSubjectVar() {
		return subjectVar;
	}

	public void setSubjectVar(Var subject) {
		subjectVar = adopt(subject);
	}

	public Var getPredicateVar() {
		return predicateVar;
	}

	public void setPredicateVar(Var predicate) {
		predicateVar = adopt(predicate);
	}

	public Var getObjectVar() {
		return objectVar;
	}

	public void setObjectVar(Var object) {
		objectVar = adopt(object);
	}

	/**
	 * The variable that gets the triple term.
	 */
	public Var getExprVar() {
		return exprVar;
	}

	public void setExprVar(Var expr) {
		exprVar = adopt(expr);
	}

	/**
	 * The fixed order is subject, predicate, object, expression; visiting and equality both depend
	 * on it.
	 */
	public List<Var> getVarList() {
		return List.of(subjectVar, predicateVar, objectVar, exprVar);
	}

	@Override
	public Set<String> getBindingNames() {
		return Var.namesOf(getVarList());
	}

	@Override
	public Set<String> getAssuredBindingNames() {
		// All four variables are assured, so every result binds each name.
		return getBindingNames();
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public <X extends Exception> void visitChildren(QueryModelVisitor<X> visitor) throws X {
		// Children are visited in the order of getVarList, so the expression variable comes last.
		for (Var var : getVarList()) {
			var.visit(visitor);
		}
	}

	@Override
	public void replaceChildNode(QueryModelNode current, QueryModelNode replacement) {
		// Matching is by identity, and the first matching field wins: if one Var instance were in
		// two slots, only the earlier slot would be replaced.
		if (subjectVar == current) {
			setSubjectVar((Var) replacement);
		} else if (predicateVar == current) {
			setPredicateVar((Var) replacement);
		} else if (objectVar == current) {
			setObjectVar((Var) replacement);
		} else if (exprVar == current) {
			setExprVar((Var) replacement);
		} else {
			super.replaceChildNode(current, replacement);
		}
	}

	@Override
	public boolean equals(Object other) {
		// The comparison is by position, so the same variables with subject and object swapped are
		// not equal.
		return sameClass(other) && getVarList().equals(((TripleRef) other).getVarList());
	}

	@Override
	public int hashCode() {
		// The runtime class is hashed too, so a ReifiedTripleRef and a TripleRef with the same
		// variables usually hash apart.
		return Objects.hash(getClass(), subjectVar, predicateVar, objectVar, exprVar);
	}

	@Override
	public TripleRef clone() {
		TripleRef copy = (TripleRef) super.clone();
		// Each variable is copied, so the clone owns its own children and does not share them with
		// the original.
		copy.setSubjectVar(subjectVar.clone());
		copy.setPredicateVar(predicateVar.clone());
		copy.setObjectVar(objectVar.clone());
		copy.setExprVar(exprVar.clone());
		return copy;
	}
}
