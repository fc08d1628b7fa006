package org.eclipse.rdf4j.query.algebra.evaluation.function.datetime.ext;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.DTF;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * The ISO day of the week - a number between 1 (for Monday) and 7 (for Sunday).
 */
public class DayOfWeek extends DateTimeFunction {

	@Override
	public String getURI() {
		return DTF.dayOfWeek.stringValue();
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 1);
		// The day comes from the local part without applying the offset, so
		// 2024-01-01T00:30:00+01:00 is Monday (1) although it is still Sunday in UTC.
		return DateTimeSupport.integerLiteral(valueFactory, dateOf(this, args[0]).local().getDayOfWeek().getValue());
	}

	/**
	 * Parses an argument that must denote a date (a date/time, a date or a datetimestamp) - time values have no date
	 * part to operate on.
	 */
	static DateTimeSupport.Temporal dateOf(DateTimeFunction function, Value arg) {
		// parse rejects anything that is not a date/time literal; the check below also excludes
		// xsd:time.
		DateTimeSupport.Temporal t = DateTimeSupport.parse(function, arg);
		if (!t.kind().hasDate()) {
			throw new ValueExprEvaluationException(function.getURI() + " requires a value with a date part: " + arg);
		}
		return t;
	}
}
