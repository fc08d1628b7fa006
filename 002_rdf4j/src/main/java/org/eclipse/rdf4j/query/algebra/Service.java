package org.eclipse.rdf4j.query.algebra;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A SERVICE call: the service expression is sent to the endpoint that the service reference names.
 */
public class Service extends UnaryTupleOperator {

	private static final long serialVersionUID = 1L;

	private Var serviceRef;

	private boolean silent;

	private Set<String> bNodeReferenceVarNames = new LinkedHashSet<>();

	public Service(Var serviceRef, TupleExpr serviceExpr, boolean silent) {
		super(serviceExpr);
		setServiceRef(serviceRef);
		this.silent = silent;
	}

	public Var getServiceRef() {
		return serviceRef;
	}

	public void setServiceRef(Var serviceRef) {
		this.serviceRef = adopt(serviceRef);
	}

	public TupleExpr getServiceExpr() {
		return arg;
	}

	/**
	 * Whether a failing endpoint gives no results instead of an error.
	 */
	public boolean isSilent() {
		return silent;
	}

	/**
	 * The names of the variables that the service expression reads.
	 */
	public Set<String> getServiceVars() {
		return arg.getBindingNames();
	}

	/**
	 * The names of the variables that stand for blank nodes referenced across the service boundary.
	 */
	public Set<String> getBNodeReferenceVarNames() {
		return bNodeReferenceVarNames;
	}

	/**
	 * Whether the service expression references blank nodes of the enclosing query.
	 */
	public boolean containsBNodeReferenceSyntax() {
		return !bNodeReferenceVarNames.isEmpty();
	}

	public void setBNodeReferenceVarNames(Set<String> names) {
		bNodeReferenceVarNames = new LinkedHashSet<>(names);
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public <X extends Exception> void visitChildren(QueryModelVisitor<X> visitor) throws X {
		serviceRef.visit(visitor);
		super.visitChildren(visitor);
	}

	@Override
	public void replaceChildNode(QueryModelNode current, QueryModelNode replacement) {
		if (serviceRef == current) {
			setServiceRef((Var) replacement);
		} else {
			super.replaceChildNode(current, replacement);
		}
	}

	@Override
	public boolean equals(Object other) {
		return super.equals(other) && serviceRef.equals(((Service) other).serviceRef)
				&& silent == ((Service) other).silent;
	}

	@Override
	public int hashCode() {
		return super.hashCode() ^ serviceRef.hashCode();
	}

	@Override
	public Service clone() {
		Service copy = (Service) super.clone();
		copy.setServiceRef(serviceRef.clone());
		copy.bNodeReferenceVarNames = new LinkedHashSet<>(bNodeReferenceVarNames);
		return copy;
	}
}
