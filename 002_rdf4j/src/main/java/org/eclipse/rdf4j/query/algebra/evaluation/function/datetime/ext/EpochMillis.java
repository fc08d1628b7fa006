/*
 * Implements dtf:epochMillis: one date/time argument is resolved through DayOfWeek.dateOf to an
 * instant, and the whole milliseconds since the epoch are returned as an integer literal.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.datetime.ext;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.DTF;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * {@code dtf:epochMillis} — whole milliseconds since 1970-01-01T00:00:00Z, truncating
 * any sub-millisecond fraction. The inverse, {@code dtf:fromEpochMillis}, returns the
 * {@code xsd:dateTime} value.
 */
public class EpochMillis extends DateTimeFunction {

	@Override
	public String getURI() {
		return DTF.epochMillis.stringValue();
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 1);
		try {
			// toEpochMilli floors to whole milliseconds because the nano part is never negative,
			// so 00:00:00.0019Z gives 1 and a value 0.5 ms before the epoch gives -1.
			long millis = DayOfWeek.dateOf(this, args[0]).toInstant().toEpochMilli();
			return DateTimeSupport.integerLiteral(valueFactory, millis);
		} catch (ArithmeticException e) {
			// toEpochMilli throws ArithmeticException when the count does not fit in a long, and
			// this turns it into an evaluation error.
			throw new ValueExprEvaluationException("Value out of range for " + getURI() + ": " + args[0], e);
		}
	}
}
