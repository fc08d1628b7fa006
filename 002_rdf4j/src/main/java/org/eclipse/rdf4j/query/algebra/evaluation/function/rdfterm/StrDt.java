/*
 * Checks the lexical form before the datatype, so when both arguments are wrong the error names
 * the first one.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.rdfterm;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.model.vocabulary.FN;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.Function;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * SPARQL {@code STRDT}: a literal with the lexical form of a simple literal and the given datatype IRI.
 */
public class StrDt implements Function {

	@Override
	public String getURI() {
		return FN.NAMESPACE + "strdt";
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 2);
		// A language-tagged literal has rdf:langString as core datatype and fails here; a typed
		// literal such as "12"^^xsd:integer fails too, even though it has a lexical form.
		if (!(args[0] instanceof Literal lexical) || lexical.getCoreDatatype() != CoreDatatype.XSD.STRING) {
			throw FunctionArgs.typeError(this, args[0], "a simple literal");
		}
		// Only an IRI is accepted as datatype; a string literal spelling out an IRI is rejected.
		if (!(args[1] instanceof IRI datatype)) {
			throw FunctionArgs.typeError(this, args[1], "an IRI");
		}
		// The label is reused unchanged: "12" with xsd:integer gives "12"^^xsd:integer.
		return valueFactory.createLiteral(lexical.getLabel(), datatype);
	}

	@Override
	public Determinism getDeterminism() {
		return Determinism.DETERMINISTIC;
	}
}
