/*
 * Casts a value to xsd:string. evaluate turns an IRI into a string literal of its text before the
 * shared cast logic runs, and any literal that reaches convert keeps its label unchanged under the
 * new datatype.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.xsd;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * The cast to {@code xsd:string}: the lexical form of any typed literal, or the string of an IRI.
 */
public class StringCast extends CastFunction {

	@Override
	CoreDatatype.XSD getXsdDatatype() {
		return CoreDatatype.XSD.STRING;
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		// Exactly one argument is required, and it is checked before args[0] is read for the IRI
		// test.
		FunctionArgs.arity(this, args, 1);
		if (args[0] instanceof IRI iri) {
			return valueFactory.createLiteral(iri.stringValue(), CoreDatatype.XSD.STRING);
		}
		return super.evaluate(valueFactory, args);
	}

	@Override
	Literal convert(ValueFactory valueFactory, Literal literal, CoreDatatype.XSD from) {
		return valueFactory.createLiteral(literal.getLabel(), CoreDatatype.XSD.STRING);
	}
}
