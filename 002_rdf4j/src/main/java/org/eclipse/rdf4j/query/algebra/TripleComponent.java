/*
 * A unary value node that picks one component from a triple term; the role is the only state it
 * adds to its argument.
 */
package org.eclipse.rdf4j.query.algebra;

/**
 * The subject, predicate or object of a triple term: SUBJECT(), PREDICATE(), OBJECT().
 */
public class TripleComponent extends UnaryValueOperator {

	private static final long serialVersionUID = 1L;

	/**
	 * The component taken.
	 */
	public enum Role {
		SUBJECT,
		PREDICATE,
		OBJECT
	}

	/**
	 * Final and cloned along with the node, so a node never changes which component it takes.
	 */
	private final Role role;

	public TripleComponent(Role role, ValueExpr tripleTermExpr) {
		super(tripleTermExpr);
		this.role = role;
	}

	public Role getRole() {
		return role;
	}

	/**
	 * The same expression as the inherited argument, under a name that says what it holds.
	 */
	public ValueExpr getTripleTermExpr() {
		return arg;
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public String getSignature() {
		return "TripleComponent (" + role + ")";
	}

	@Override
	public boolean equals(Object other) {
		// Nodes taking SUBJECT and OBJECT from the same expression are not equal.
		return super.equals(other) && role == ((TripleComponent) other).role;
	}

	@Override
	public int hashCode() {
		return super.hashCode() ^ role.hashCode();
	}

	@Override
	public TripleComponent clone() {
		return (TripleComponent) super.clone();
	}
}
