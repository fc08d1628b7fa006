package org.eclipse.rdf4j.query.algebra;

/**
 * ADD: copies the statements of the source graph into the destination graph.
 */
public class Add extends AbstractQueryModelNode implements UpdateExpr {

	private static final long serialVersionUID = 1L;

	private final ValueConstant source;

	private final ValueConstant destination;

	private final boolean silent;

	public Add(ValueConstant source, ValueConstant destination, boolean silent) {
		this.source = source;
		this.destination = destination;
		this.silent = silent;
	}

	/**
	 * The source graph, or null for the default graph.
	 */
	public ValueConstant getSource() {
		return source;
	}

	/**
	 * The destination graph, or null for the default graph.
	 */
	public ValueConstant getDestination() {
		return destination;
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
		return super.getSignature() + " " + source + " " + destination + " " + silent;
	}

	@Override
	public Add clone() {
		return (Add) super.clone();
	}
}
