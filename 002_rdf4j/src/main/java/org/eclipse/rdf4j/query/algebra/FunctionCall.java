/*
 * A call node holds a function IRI string and an ordered list of argument expressions. Both
 * constructors add arguments one by one through addArg, and clone rebuilds the list the same way
 * from cloned arguments. Argument order counts in equals, so f(a, b) and f(b, a) differ.
 */
package org.eclipse.rdf4j.query.algebra;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A call of a function named by its IRI.
 */
public class FunctionCall extends AbstractQueryModelNode implements ValueExpr {

	private static final long serialVersionUID = 1L;

	private String uri;

	private List<ValueExpr> args = new ArrayList<>();

	public FunctionCall(String uri, ValueExpr... args) {
		// The IRI is not null-checked here or in setURI; equals and hashCode use null-tolerant
		// Objects methods.
		this.uri = uri;
		for (ValueExpr arg : args) {
			addArg(arg);
		}
	}

	public FunctionCall(String uri, List<ValueExpr> args) {
		this.uri = uri;
		args.forEach(this::addArg);
	}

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

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public <X extends Exception> void visitChildren(QueryModelVisitor<X> visitor) throws X {
		for (ValueExpr arg : args) {
			arg.visit(visitor);
		}
	}

	@Override
	public void replaceChildNode(QueryModelNode current, QueryModelNode replacement) {
		// Only the argument list is searched before falling back to the inherited replacement.
		if (!replaceNodeInList(args, current, replacement)) {
			super.replaceChildNode(current, replacement);
		}
	}

	@Override
	public String getSignature() {
		return "FunctionCall (" + uri + ")";
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof FunctionCall call && Objects.equals(uri, call.uri) && args.equals(call.args);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(uri) ^ args.hashCode();
	}

	@Override
	public FunctionCall clone() {
		FunctionCall copy = (FunctionCall) super.clone();
		copy.args = new ArrayList<>(args.size());
		args.forEach(arg -> copy.addArg(arg.clone()));
		return copy;
	}
}
