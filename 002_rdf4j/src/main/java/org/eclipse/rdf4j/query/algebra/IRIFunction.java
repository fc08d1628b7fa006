package org.eclipse.rdf4j.query.algebra;

/**
 * An IRI from a string, resolved against the base IRI of the query: IRI().
 */
public class IRIFunction extends UnaryValueOperator {

	private static final long serialVersionUID = 1L;

	private String baseURI;

	public IRIFunction(ValueExpr arg) {
		super(arg);
	}

	/**
	 * The base IRI that relative IRIs resolve against, or null.
	 */
	public String getBaseURI() {
		return baseURI;
	}

	public void setBaseURI(String baseURI) {
		this.baseURI = baseURI;
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public IRIFunction clone() {
		return (IRIFunction) super.clone();
	}
}
