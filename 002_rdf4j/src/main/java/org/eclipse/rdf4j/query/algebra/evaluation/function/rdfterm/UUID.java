/*
 * Mints an IRI rather than a literal: the urn:uuid: prefix followed by the 36-character text of a
 * random UUID.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.rdfterm;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.FN;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.Function;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * SPARQL {@code UUID}: a fresh IRI of the {@code urn:uuid:} scheme, new at every call.
 */
public class UUID implements Function {

	@Override
	public String getURI() {
		return FN.NAMESPACE + "uuid";
	}

	@Override
	public IRI evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 0);
		// java.util.UUID is written out in full because this class, also named UUID, hides that
		// simple name within the file.
		return valueFactory.createIRI("urn:uuid:" + java.util.UUID.randomUUID());
	}
}
