package org.eclipse.rdf4j.query.algebra.evaluation.function.datetime.ext;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalQueries;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.DTF;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * {@code dtf:parseDate} — parse a string to {@code xsd:date} / {@code xsd:time} /
 * {@code xsd:dateTime} using the engine's built-in pattern grammar (see
 * {@link DateFormat}). The literal shape is inferred from which pattern fields are
 * present: both date and time fields give {@code xsd:dateTime}; date fields only give
 * {@code xsd:date} (time-of-day absent, treated as start of day); time fields only give
 * {@code xsd:time} (date absent, treated as the epoch-day, 1970-01-01). A third,
 * optional argument is passed on to the pattern parser. Parse failure — including a
 * string the pattern cannot fully consume — raises an evaluation error.
 */
public class ParseDate extends DateTimeFunction {

	@Override
	public String getURI() {
		return DTF.parseDate.stringValue();
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 2, 3);
		String text = FunctionArgs.string(this, args[0]);
		// With no third argument the parser receives an empty string.
		DateTimeFormatter formatter = DateFormat.parser(this, FunctionArgs.lexical(this, args[1]),
				args.length == 3 ? FunctionArgs.lexical(this, args[2]) : "");
		TemporalAccessor parsed;
		try {
			// This also fails when text is left over after the pattern.
			parsed = formatter.parse(text);
		} catch (DateTimeParseException e) {
			throw new ValueExprEvaluationException("Cannot parse '" + text + "' with pattern " + args[1], e);
		}
		try {
			// EPOCH_DAY is supported only when the parsed fields resolve to a full date.
			boolean hasDate = parsed.isSupported(ChronoField.EPOCH_DAY);
			// Any one of these fields counts as a time, so a minute-only pattern still yields a
			// time.
			boolean hasTime = parsed.isSupported(ChronoField.HOUR_OF_DAY)
					|| parsed.isSupported(ChronoField.NANO_OF_DAY)
					|| parsed.isSupported(ChronoField.MINUTE_OF_HOUR);
			// An explicit offset in the text wins over a zone identifier, which is consulted only
			// below.
			ZoneOffset offset = parsed.isSupported(ChronoField.OFFSET_SECONDS)
					? ZoneOffset.ofTotalSeconds(parsed.get(ChronoField.OFFSET_SECONDS)) : null;
			if (!hasDate && !hasTime) {
				throw new ValueExprEvaluationException("Pattern " + args[1] + " yields neither a date nor a time");
			}
			// Time-only input is placed on 1970-01-01, which also fixes the offset a zone resolves
			// to.
			LocalDate date = hasDate ? LocalDate.from(parsed) : LocalDate.of(1970, 1, 1);
			LocalTime time = LocalTime.MIDNIGHT;
			if (hasTime) {
				// Missing fields default to zero: an hour-only pattern parsing "14" gives
				// 14:00:00.
				int hour = parsed.isSupported(ChronoField.HOUR_OF_DAY)
						? parsed.get(ChronoField.HOUR_OF_DAY) : 0;
				int minute = parsed.isSupported(ChronoField.MINUTE_OF_HOUR)
						? parsed.get(ChronoField.MINUTE_OF_HOUR) : 0;
				int second = parsed.isSupported(ChronoField.SECOND_OF_MINUTE)
						? parsed.get(ChronoField.SECOND_OF_MINUTE) : 0;
				int nano = parsed.isSupported(ChronoField.NANO_OF_SECOND)
						? parsed.get(ChronoField.NANO_OF_SECOND) : 0;
				time = LocalTime.of(hour, minute, second, nano);
			}
			DateTimeSupport.Kind kind = hasDate && hasTime ? DateTimeSupport.Kind.DATE_TIME
					: (hasDate ? DateTimeSupport.Kind.DATE : DateTimeSupport.Kind.TIME);
			LocalDateTime local = LocalDateTime.of(date, time);
			if (offset == null) {
				// The zone's offset depends on the local date-time, so daylight saving follows the
				// parsed date.
				ZoneId zone = parsed.query(TemporalQueries.zone());
				if (zone != null) {
					offset = zone.getRules().getOffset(local);
				}
			}
			return DateTimeSupport.toLiteral(valueFactory, kind, local, offset);
		} catch (DateTimeException e) {
			throw new ValueExprEvaluationException("Cannot parse '" + text + "' with pattern " + args[1], e);
		}
	}
}
