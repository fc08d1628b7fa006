/*
 * A graph scope node has one graph variable child besides its argument. Both binding-name sets are
 * the argument's set with the variable's name added, so the graph name counts as assured even when
 * the argument assures nothing. Traversal visits the variable before the argument.
 */
package org.eclipse.rdf4j.query.algebra;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A GRAPH scope: its argument is matched in the named graph that the graph variable names or ranges over.
 */
public class Graph extends UnaryTupleOperator {

	private static final long serialVersionUID = 1L;

	private Var graphName;

	public Graph(Var graphName, TupleExpr arg) {
		super(arg);
		setGraphName(graphName);
	}

	public Var getGraphName() {
		return graphName;
	}

	public void setGraphName(Var graphName) {
		this.graphName = adopt(graphName);
	}

	@Override
	public Set<String> getBindingNames() {
		// For example, argument {s, o} with variable g gives {s, o, g}; if g is already present it
		// keeps its place.
		Set<String> names = new LinkedHashSet<>(arg.getBindingNames());
		names.add(graphName.getName());
		return names;
	}

	@Override
	public Set<String> getAssuredBindingNames() {
		Set<String> names = new LinkedHashSet<>(arg.getAssuredBindingNames());
		names.add(graphName.getName());
		return names;
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public <X extends Exception> void visitChildren(QueryModelVisitor<X> visitor) throws X {
		graphName.visit(visitor);
		super.visitChildren(visitor);
	}

	@Override
	public void replaceChildNode(QueryModelNode current, QueryModelNode replacement) {
		if (graphName == current) {
			// A replacement that is not a Var fails this cast with ClassCastException.
			setGraphName((Var) replacement);
		} else {
			super.replaceChildNode(current, replacement);
		}
	}

	@Override
	public boolean equals(Object other) {
		return super.equals(other) && graphName.equals(((Graph) other).graphName);
	}

	@Override
	public int hashCode() {
		return super.hashCode() ^ graphName.hashCode();
	}

	@Override
	public Graph clone() {
		Graph copy = (Graph) super.clone();
		copy.setGraphName(graphName.clone());
		return copy;
	}
}
