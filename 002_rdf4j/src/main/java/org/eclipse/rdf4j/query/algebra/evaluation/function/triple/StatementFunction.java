/*
 * Builds a triple term from three arguments. It checks each position in order, subject, then
 * predicate, then object, so the first bad argument is the one named in the error.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.triple;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.TripleTerm;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.FN;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.Function;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * SPARQL {@code TRIPLE}: the triple term of a subject (an IRI or blank node), a predicate IRI and an object.
 */
public class StatementFunction implements Function {

	@Override
	public String getURI() {
		return FN.NAMESPACE + "triple";
	}

	@Override
	public TripleTerm evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 3);
		// The pattern binding gives the typed subject used at the end; a literal or null fails
		// here.
		if (!(args[0] instanceof Resource subject)) {
			throw FunctionArgs.typeError(this, args[0], "an IRI or blank node");
		}
		if (!(args[1] instanceof IRI predicate)) {
			throw FunctionArgs.typeError(this, args[1], "an IRI");
		}
		// The object may be any value, so only a missing one is rejected, and null is reported as
		// the offending value.
		if (args[2] == null) {
			throw FunctionArgs.typeError(this, null, "an RDF term");
		}
		return valueFactory.createTripleTerm(subject, predicate, args[2]);
	}

	@Override
	public Determinism getDeterminism() {
		return Determinism.DETERMINISTIC;
	}
}
