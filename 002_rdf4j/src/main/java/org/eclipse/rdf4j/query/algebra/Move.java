package org.eclipse.rdf4j.query.algebra;

/**
 * MOVE: as COPY, then removes the source graph.
 */
public class Move extends AbstractQueryModelNode implements UpdateExpr {

	private static final long serialVersionUID = 1L;

	private final ValueConstant source;

	private final ValueConstant destination;

	private final boolean silent;

	public Move(ValueConstant source, ValueConstant destination, boolean silent) {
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
	public Move clone() {
		return (Move) super.clone();
	}
}
