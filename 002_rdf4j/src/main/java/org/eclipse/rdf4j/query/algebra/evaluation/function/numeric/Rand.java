/*
 * Draws from ThreadLocalRandom, which gives each thread its own generator, so query threads
 * evaluating in parallel do not share one seed; the class overrides no determinism method.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.numeric;

import java.util.concurrent.ThreadLocalRandom;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.FN;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.Function;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * SPARQL {@code RAND}: a pseudo-random {@code xsd:double} from 0 (inclusive) to 1 (exclusive), new at every call.
 */
public class Rand implements Function {

	@Override
	public String getURI() {
		return FN.NAMESPACE + "rand";
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 0);
		// nextDouble() covers the half-open range from 0 to 1, so 0.0 can occur and 1.0 never
		// does.
		return valueFactory.createLiteral(ThreadLocalRandom.current().nextDouble());
	}
}
