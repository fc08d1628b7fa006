/*
 * Models one path step repeated between a subject and an object variable, with an optional context
 * variable, a scope and a least step count. Every child is set through a setter that passes it
 * through adopt. visitChildren, replaceChildNode and clone all cover the same four children in the
 * order subject, path expression, object, context. The context may be null, and the methods that
 * read it handle that. The other three children are used without null checks.
 */
package org.eclipse.rdf4j.query.algebra;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * A property path repeated any number of times, at least the minimum length: the pairs of subject and object that
 * the path expression, applied again and again, connects.
 */
public class ArbitraryLengthPath extends AbstractQueryModelNode implements TupleExpr {

	private static final long serialVersionUID = 1L;

	private StatementPattern.Scope scope;

	private Var subjectVar;

	private TupleExpr pathExpression;

	private Var objectVar;

	private Var contextVar;

	private long minLength;

	/**
	 * Scope and minLength are stored directly. The four children go through their setters, so they
	 * are adopted the same way as later replacements.
	 */
	public ArbitraryLengthPath(StatementPattern.Scope scope, Var subject, TupleExpr pathExpression, Var object,
			Var context, long minLength) {
		this.scope = scope;
		setSubjectVar(subject);
		setPathExpression(pathExpression);
		setObjectVar(object);
		setContextVar(context);
		this.minLength = minLength;
	}

	public StatementPattern.Scope getScope() {
		return scope;
	}

	public Var getSubjectVar() {
		return subjectVar;
	}

	public void setSubjectVar(Var subject) {
		subjectVar = adopt(subject);
	}

	/**
	 * The expression of one step of the path, binding the step's subject and object variables.
	 */
	public TupleExpr getPathExpression() {
		return pathExpression;
	}

	public void setPathExpression(TupleExpr pathExpression) {
		this.pathExpression = adopt(pathExpression);
	}

	public Var getObjectVar() {
		return objectVar;
	}

	public void setObjectVar(Var object) {
		objectVar = adopt(object);
	}

	public Var getContextVar() {
		return contextVar;
	}

	public void setContextVar(Var context) {
		contextVar = adopt(context);
	}

	/**
	 * The least number of steps, 0 for a path that also connects every node to itself.
	 */
	public long getMinLength() {
		return minLength;
	}

	public List<Var> getVarList() {
		// A capacity of 3 covers subject, object and context; without a context the list has two
		// entries, subject then object.
		List<Var> vars = new ArrayList<>(3);
		vars.add(subjectVar);
		vars.add(objectVar);
		if (contextVar != null) {
			vars.add(contextVar);
		}
		return vars;
	}

	@Override
	public Set<String> getBindingNames() {
		return Var.namesOf(getVarList());
	}

	@Override
	public Set<String> getAssuredBindingNames() {
		// Every result pair binds the subject and the object, and the context when there is one,
		// so all binding names are assured.
		return getBindingNames();
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public <X extends Exception> void visitChildren(QueryModelVisitor<X> visitor) throws X {
		subjectVar.visit(visitor);
		pathExpression.visit(visitor);
		objectVar.visit(visitor);
		if (contextVar != null) {
			contextVar.visit(visitor);
		}
	}

	@Override
	public void replaceChildNode(QueryModelNode current, QueryModelNode replacement) {
		// Matches by identity, not equals, so only the exact child instance is replaced; any other
		// node is passed on to the superclass.
		if (subjectVar == current) {
			setSubjectVar((Var) replacement);
		} else if (pathExpression == current) {
			setPathExpression((TupleExpr) replacement);
		} else if (objectVar == current) {
			setObjectVar((Var) replacement);
		} else if (contextVar == current) {
			setContextVar((Var) replacement);
		} else {
			super.replaceChildNode(current, replacement);
		}
	}

	@Override
	public String getSignature() {
		return "ArbitraryLengthPath (" + scope + ", minLength=" + minLength + ")";
	}

	@Override
	public boolean equals(Object other) {
		// Scope is compared with == as an enum value. The context uses Objects.equals because it
		// may be null on either side.
		return other instanceof ArbitraryLengthPath path && scope == path.scope && minLength == path.minLength
				&& subjectVar.equals(path.subjectVar) && pathExpression.equals(path.pathExpression)
				&& objectVar.equals(path.objectVar) && Objects.equals(contextVar, path.contextVar);
	}

	@Override
	public int hashCode() {
		return Objects.hash(scope, subjectVar, pathExpression, objectVar, contextVar, minLength);
	}

	@Override
	public ArbitraryLengthPath clone() {
		ArbitraryLengthPath copy = (ArbitraryLengthPath) super.clone();
		copy.setSubjectVar(subjectVar.clone());
		copy.setPathExpression(pathExpression.clone());
		copy.setObjectVar(objectVar.clone());
		// Setting each child to a clone gives the copy its own subtree; the null check keeps a
		// path without a context without one.
		copy.setContextVar(contextVar == null ? null : contextVar.clone());
		return copy;
	}
}
