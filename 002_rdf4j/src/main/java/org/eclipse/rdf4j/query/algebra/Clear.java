package org.eclipse.rdf4j.query.algebra;

/**
 * CLEAR or DROP: removes the statements of one graph, of the default graph, of the named graphs or of all.
 */
public class Clear extends AbstractQueryModelNode implements UpdateExpr {

	private static final long serialVersionUID = 1L;

	private final ValueConstant graph;

	private final StatementPattern.Scope scope;

	private final boolean silent;

	public Clear(ValueConstant graph, StatementPattern.Scope scope, boolean silent) {
		this.graph = graph;
		this.scope = scope;
		this.silent = silent;
	}

	/**
	 * The graph, or null where the scope says which graphs.
	 */
	public ValueConstant getGraph() {
		return graph;
	}

	/**
	 * DEFAULT_CONTEXTS, NAMED_CONTEXTS, or null for a single graph or all graphs.
	 */
	public StatementPattern.Scope getScope() {
		return scope;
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
		return super.getSignature() + " " + graph + " " + scope + " " + silent;
	}

	@Override
	public Clear clone() {
		return (Clear) super.clone();
	}
}
