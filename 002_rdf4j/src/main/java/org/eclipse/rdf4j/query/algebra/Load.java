package org.eclipse.rdf4j.query.algebra;

/**
 * LOAD: adds the statements of the document at the source IRI to a graph, or to the default graph.
 */
public class Load extends AbstractQueryModelNode implements UpdateExpr {

	private static final long serialVersionUID = 1L;

	private final ValueConstant source;

	private final ValueConstant graph;

	private final boolean silent;

	public Load(ValueConstant source, ValueConstant graph, boolean silent) {
		this.source = source;
		this.graph = graph;
		this.silent = silent;
	}

	public ValueConstant getSource() {
		return source;
	}

	/**
	 * The graph, or null for the default graph.
	 */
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
		return super.getSignature() + " " + source + " " + graph + " " + silent;
	}

	@Override
	public Load clone() {
		return (Load) super.clone();
	}
}
