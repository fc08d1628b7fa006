package org.eclipse.rdf4j.query.algebra.evaluation.function.datetime;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.model.vocabulary.FN;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.Function;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * SPARQL {@code NOW} ({@code fn:now}): the current date and time as an {@code xsd:dateTime}. The
 * evaluation of a query takes the instant from its evaluation context, so that every call within one query gives the
 * same value, and the function counts as deterministic; called on its own, it reads the clock.
 */
public class Now implements Function {

	@Override
	public String getURI() {
		return FN.NAMESPACE + "now";
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 0);
		return valueFactory.createLiteral(OffsetDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
				CoreDatatype.XSD.DATETIME);
	}

	@Override
	public Determinism getDeterminism() {
		return Determinism.DETERMINISTIC;
	}
}
