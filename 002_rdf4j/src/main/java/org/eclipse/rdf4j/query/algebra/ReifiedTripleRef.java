package org.eclipse.rdf4j.query.algebra;

/**
 * A triple reference that names the reifier of a triple: the reifier is bound to the expression variable.
 */
public class ReifiedTripleRef extends TripleRef {

	private static final long serialVersionUID = 1L;

	public ReifiedTripleRef(Var subject, Var predicate, Var object, Var reifier) {
		super(subject, predicate, object, reifier);
	}

	@Override
	public ReifiedTripleRef clone() {
		return (ReifiedTripleRef) super.clone();
	}
}
