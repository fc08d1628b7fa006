package org.eclipse.rdf4j.query.algebra;

/**
 * CREATE GRAPH: a graph exists once it holds a statement, so this changes nothing in a store.
 */
public class Create extends AbstractQueryModelNode implements UpdateExpr {

	private static final long serialVersionUID = 1L;

	private final ValueConstant graph;

	private final boolean silent;

	public Create(ValueConstant graph, boolean silent) {
		this.graph = graph;
		this.silent = silent;
	}

	public ValueConstant getGraph() {
		return graph;
	}

	/**
	 * Whether a failure is ignored.
	 */
	public boolean isSilent() {
		return silent;
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meetOther(this);
	}

	@Override
	public String getSignature() {
		return super.getSignature() + " " + graph + " " + silent;
	}

	@Override
	public Create clone() {
		return (Create) super.clone();
	}
}
