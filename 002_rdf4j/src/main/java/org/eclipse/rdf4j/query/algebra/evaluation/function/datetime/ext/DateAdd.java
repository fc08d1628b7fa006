package org.eclipse.rdf4j.query.algebra.evaluation.function.datetime.ext;

import java.time.DateTimeException;
import java.time.LocalDateTime;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.DTF;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * The <b>dateAdd</b> function adds a duration to a temporal value.
 *
 * <blockquote>
 *
 * <pre>
 * dtf:dateAdd(Date|Time|DateTime, duration) = Date|Time|DateTime
 * </pre>
 *
 * </blockquote>
 *
 * A date keeps only its date part and a time keeps only its time part.
 */
public class DateAdd extends DateTimeFunction {
	@Override
	public String getURI() {
		return DTF.dateAdd.stringValue();
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 2);
		DateTimeSupport.Temporal t = DateTimeSupport.parse(this, args[0]);
		DurationSupport.Duration duration = DurationSupport.parse(this, args[1]);
		try {
			// The duration is applied to the full local date-time, and the result is trimmed to
			// the input kind afterwards.
			LocalDateTime result = duration.addTo(t.local());
			if (t.kind() == DateTimeSupport.Kind.DATE) {
				// Any time produced by the duration is dropped. For example, 2024-01-31 plus PT25H
				// gives 2024-02-01.
				result = result.toLocalDate().atStartOfDay();
			} else if (t.kind() == DateTimeSupport.Kind.TIME) {
				// A time keeps its original date, so it wraps around midnight. For example, 23:00
				// plus PT2H gives 01:00.
				result = t.local().toLocalDate().atTime(result.toLocalTime());
			}
			return DateTimeSupport.toLiteral(valueFactory, t.withLocal(result));
		} catch (ArithmeticException | DateTimeException e) {
			throw new ValueExprEvaluationException("Result of " + getURI() + " is out of range", e);
		}
	}
}
