/*
 * A tuple expression for a path of no steps, which pairs a node with itself. It holds subject,
 * object and an optional context variable as adopted children, and binding names, visiting and
 * child replacement all work from the same variable list. Scope and the reflexive-alias flag are
 * plain fields: scope enters equality and hashing, the flag does not.
 */
package org.eclipse.rdf4j.query.algebra;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * The path of no step: it connects every node of the graph to itself.
 */
public class ZeroLengthPath extends AbstractQueryModelNode implements TupleExpr {

	private static final long serialVersionUID = 1L;

	private StatementPattern.Scope scope;

	private Var subjectVar;

	private Var objectVar;

	private Var contextVar;

	private boolean reflexivePathAlias;

	public ZeroLengthPath(StatementPattern.Scope scope, Var subject, Var object, Var context) {
		this(scope, subject, object, context, false);
	}

	/**
	 * @param reflexivePathAlias whether the node stands in for a path closure of which only the reflexive pairs are
	 *                           kept
	 */
	public ZeroLengthPath(StatementPattern.Scope scope, Var subject, Var object, Var context,
			boolean reflexivePathAlias) {
		this.scope = scope;
		// The setters are used so that each variable is adopted as a child of this node; the scope
		// and flag are stored directly.
		setSubjectVar(subject);
		setObjectVar(object);
		setContextVar(context);
		this.reflexivePathAlias = reflexivePathAlias;
	}

	public boolean isReflexivePathAlias() {
		return reflexivePathAlias;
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

	public List<Var> getVarList() {
		// Subject and object are always added and context only when it is set, so the list has two
		// or three entries. With no context and both ends ?x, it holds two Vars that are both
		// named x.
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
		// Names are deduplicated in list order, so subject ?x and object ?x give {x}.
		return Var.namesOf(getVarList());
	}

	@Override
	public Set<String> getAssuredBindingNames() {
		// Every variable of the list counts as bound in each solution, so the assured names are
		// the full binding names.
		return getBindingNames();
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public <X extends Exception> void visitChildren(QueryModelVisitor<X> visitor) throws X {
		for (Var var : getVarList()) {
			var.visit(visitor);
		}
	}

	@Override
	public void replaceChildNode(QueryModelNode current, QueryModelNode replacement) {
		if (subjectVar == current) {
			setSubjectVar((Var) replacement);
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
		return "ZeroLengthPath (" + scope + ")";
	}

	@Override
	public boolean equals(Object other) {
		// Context is compared with Objects.equals because it may be null; subject and object are
		// compared directly, and the alias flag is ignored.
		return other instanceof ZeroLengthPath path && scope == path.scope && subjectVar.equals(path.subjectVar)
				&& objectVar.equals(path.objectVar) && Objects.equals(contextVar, path.contextVar);
	}

	@Override
	public int hashCode() {
		return Objects.hash(scope, subjectVar, objectVar, contextVar);
	}

	@Override
	public ZeroLengthPath clone() {
		ZeroLengthPath copy = (ZeroLengthPath) super.clone();
		// Each variable is cloned and set through its setter so the copy adopts its own Vars; a
		// null context stays null.
		copy.setSubjectVar(subjectVar.clone());
		copy.setObjectVar(objectVar.clone());
		copy.setContextVar(contextVar == null ? null : contextVar.clone());
		return copy;
	}
}
