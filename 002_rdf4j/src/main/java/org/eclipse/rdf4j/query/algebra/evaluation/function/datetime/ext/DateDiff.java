package org.eclipse.rdf4j.query.algebra.evaluation.function.datetime.ext;

import java.time.DateTimeException;
import java.time.temporal.TemporalUnit;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.DTF;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * The <b>dateDiff</b> function calculates the difference between two temporal values as a whole number of the given
 * unit.
 *
 * <blockquote>
 *
 * <pre>
 * dtf:dateDiff(unit, Date|Time|DateTime, Date|Time|DateTime) = integer
 * </pre>
 *
 * </blockquote>
 *
 * If either value has a time zone, both values are compared as offset date-times; otherwise their local values are
 * compared.
 */
public class DateDiff extends DateTimeFunction {
	@Override
	public String getURI() {
		return DTF.dateDiff.stringValue();
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 3);
		TemporalUnit unit = DateTimeSupport.unit(this, args[0]);
		DateTimeSupport.Temporal start = DateTimeSupport.parse(this, args[1]);
		DateTimeSupport.Temporal end = DateTimeSupport.parse(this, args[2]);
		long result;
		try {
			// Local values are compared only when neither side has an offset.
			if (!start.hasOffset() && !end.hasOffset()) {
				// The count is whole units truncated toward zero, and it is negative when end
				// precedes start. For example, 23 hours measured in DAYS is 0.
				result = unit.between(start.local(), end.local());
			} else {
				result = unit.between(start.toOffsetDateTime(), end.toOffsetDateTime());
			}
		} catch (ArithmeticException | DateTimeException e) {
			throw new ValueExprEvaluationException("Result of " + getURI() + " is out of range for unit " + args[0],
					e);
		}
		return DateTimeSupport.integerLiteral(valueFactory, result);
	}
}
