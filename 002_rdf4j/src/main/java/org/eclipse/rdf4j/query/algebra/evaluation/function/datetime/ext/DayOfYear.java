/*
 * Returns the day of the year of a literal that has a date part, as an integer literal, reusing
 * DayOfWeek.dateOf so that xsd:time values are rejected before the date is read.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.datetime.ext;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.DTF;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * The day of the year: 1 to 365 in common years and 1 to 366 in leap years.
 */
public class DayOfYear extends DateTimeFunction {

	@Override
	public String getURI() {
		return DTF.dayOfYear.stringValue();
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 1);
		// The local part is read without applying the offset, so the day is taken as written:
		// 2016-12-31T23:00:00-05:00 gives 366 because 2016 is a leap year.
		return DateTimeSupport.integerLiteral(valueFactory, DayOfWeek.dateOf(this, args[0]).local().getDayOfYear());
	}
}
