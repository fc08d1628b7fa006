/*
 * Reports whether its single argument is a TripleTerm, answering with a boolean literal.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.triple;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.TripleTerm;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.FN;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.Function;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * SPARQL {@code isTRIPLE}: whether the term is a triple term, as an {@code xsd:boolean}.
 */
public class IsTripleFunction implements Function {

	@Override
	public String getURI() {
		return FN.NAMESPACE + "istriple";
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 1);
		// No other type check is made, so an IRI, blank node or literal yields false instead of an
		// error. A null argument also gives false, because instanceof is false for null.
		return valueFactory.createLiteral(args[0] instanceof TripleTerm);
	}

	@Override
	public Determinism getDeterminism() {
		return Determinism.DETERMINISTIC;
	}
}
