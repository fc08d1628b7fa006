/*
 * A tuple expression over a function named by a string IRI, with an ordered list of argument
 * expressions and an ordered list of result variables. Only the result variables give binding
 * names. Visiting and replacement walk the arguments first and the result variables second. The
 * visitor has no overload for this class, so visit goes through meetOther.
 */
package org.eclipse.rdf4j.query.algebra;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * A call of a tuple function: the function, named by its IRI, maps its arguments to rows of values, which are bound to
 * the result variables.
 */
public class TupleFunctionCall extends AbstractQueryModelNode implements TupleExpr {

	private static final long serialVersionUID = 1L;

	private String uri;

	/**
	 * getArgs returns this list itself, so an element added through that list skips adopt; addArg
	 * is the path that adopts the argument.
	 */
	private List<ValueExpr> args = new ArrayList<>();

	private List<Var> resultVars = new ArrayList<>();

	public String getURI() {
		return uri;
	}

	public void setURI(String uri) {
		this.uri = uri;
	}

	public List<ValueExpr> getArgs() {
		return args;
	}

	public void addArg(ValueExpr arg) {
		args.add(adopt(arg));
	}

	public List<Var> getResultVars() {
		return resultVars;
	}

	public void addResultVar(Var resultVar) {
		resultVars.add(adopt(resultVar));
	}

	@Override
	public Set<String> getBindingNames() {
		// Arguments add no names, so a call with no result variables binds nothing.
		return Var.namesOf(resultVars);
	}

	@Override
	public Set<String> getAssuredBindingNames() {
		// Each result variable is treated as bound in every row.
		return getBindingNames();
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		// No meet overload exists for this class, so the visitor gets it through meetOther.
		visitor.meetOther(this);
	}

	@Override
	public <X extends Exception> void visitChildren(QueryModelVisitor<X> visitor) throws X {
		for (ValueExpr arg : args) {
			arg.visit(visitor);
		}
		for (Var var : resultVars) {
			var.visit(visitor);
		}
	}

	@Override
	public void replaceChildNode(QueryModelNode current, QueryModelNode replacement) {
		// The arguments are tried first. Only when replaceNodeInList reports no replacement there
		// are the result variables tried, and the parent class is reached only when neither list
		// matched.
		if (!replaceNodeInList(args, current, replacement) && !replaceNodeInList(resultVars, current, replacement)) {
			super.replaceChildNode(current, replacement);
		}
	}

	@Override
	public String getSignature() {
		return "TupleFunctionCall (" + uri + ")";
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof TupleFunctionCall call && Objects.equals(uri, call.uri) && args.equals(call.args)
				&& resultVars.equals(call.resultVars);
	}

	@Override
	public int hashCode() {
		return Objects.hash(uri, args, resultVars);
	}

	@Override
	public TupleFunctionCall clone() {
		TupleFunctionCall copy = (TupleFunctionCall) super.clone();
		// Fresh lists are needed because the parent clone would leave the copy holding the
		// original's lists; the elements are then cloned and added through the add methods.
		copy.args = new ArrayList<>(args.size());
		args.forEach(arg -> copy.addArg(arg.clone()));
		copy.resultVars = new ArrayList<>(resultVars.size());
		resultVars.forEach(var -> copy.addResultVar(var.clone()));
		return copy;
	}
}
