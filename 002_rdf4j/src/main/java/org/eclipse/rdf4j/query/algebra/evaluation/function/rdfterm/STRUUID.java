/*
 * Each call formats a random version 4 UUID with toString, giving 36 characters: 32 lower-case hex
 * digits in groups of 8-4-4-4-12 joined by hyphens.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.rdfterm;

import java.util.UUID;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.FN;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.Function;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * SPARQL {@code STRUUID}: a fresh UUID as a simple literal, new at every call.
 */
public class STRUUID implements Function {

	@Override
	public String getURI() {
		return FN.NAMESPACE + "struuid";
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 0);
		// createLiteral with a single string yields a simple literal, the same kind the hash
		// functions return.
		return valueFactory.createLiteral(UUID.randomUUID().toString());
	}
}
