package org.eclipse.rdf4j.query.algebra.evaluation.function.datetime.ext;

import java.time.DateTimeException;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.DTF;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * The <b>atTimeZone</b> function normalizes a value to a time zone provided as a string containing a Java
 * {@link ZoneId} name.
 *
 * <blockquote>
 *
 * <pre>
 * dtf:atTimeZone(Date|Time|DateTime, tzName) = Time|DateTime
 * </pre>
 *
 * </blockquote>
 *
 * The function includes the resolved zone offset in the return value. A time stays a time; any other input becomes a
 * dateTime.
 * <p>
 * If the input contains an explicit time zone, it is normalized to that of the second argument; otherwise the time zone
 * is added.
 */
public class AtTimeZone extends DateTimeFunction {
	@Override
	public String getURI() {
		return DTF.atTimeZone.stringValue();
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 2);
		DateTimeSupport.Temporal t = DateTimeSupport.parse(this, args[0]);
		ZoneId zone;
		try {
			// Surrounding whitespace is ignored. Both malformed IDs and unknown regions raise
			// DateTimeException and are reported as evaluation errors.
			zone = ZoneId.of(FunctionArgs.lexical(this, args[1]).trim());
		} catch (DateTimeException e) {
			throw new ValueExprEvaluationException("Unknown time zone for " + getURI() + ": " + args[1], e);
		}
		// A value with an offset keeps its instant and shifts its wall clock. A value without one
		// keeps its wall clock and gains the zone's offset there. In a daylight-saving gap the
		// wall clock moves forward, and in an overlap the earlier offset is chosen.
		ZonedDateTime zoned = t.hasOffset()
				? t.toOffsetDateTime().atZoneSameInstant(zone)
				: ZonedDateTime.of(t.local(), zone);
		// A date becomes a dateTime because the zoned result carries a time of day.
		DateTimeSupport.Kind kind = t.kind() == DateTimeSupport.Kind.TIME
				? DateTimeSupport.Kind.TIME
				: DateTimeSupport.Kind.DATE_TIME;
		return DateTimeSupport.toLiteral(valueFactory, kind, zoned.toLocalDateTime(), zoned.getOffset());
	}
}
