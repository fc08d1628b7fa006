package org.eclipse.rdf4j.query.algebra;

/**
 * A triple reference written as an annotation of an asserted triple: the reifier is bound to the expression variable.
 */
public class AnnotationTripleRef extends TripleRef {

	private static final long serialVersionUID = 1L;

	public AnnotationTripleRef(Var subject, Var predicate, Var object, Var reifier) {
		super(subject, predicate, object, reifier);
	}

	@Override
	public AnnotationTripleRef clone() {
		return (AnnotationTripleRef) super.clone();
	}
}
