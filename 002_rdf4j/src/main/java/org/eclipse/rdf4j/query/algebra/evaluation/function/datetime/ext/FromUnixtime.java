/*
 * Implements dtf:fromUnixtime: a decimal count of seconds becomes an instant, which fromInstant
 * renders as a UTC xsd:dateTime literal. FromEpochMillis also calls fromInstant, so range errors
 * from either path surface as evaluation errors that name the calling function's URI.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.datetime.ext;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.DTF;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * {@code dtf:fromUnixtime} — the {@code xsd:dateTime} (UTC, {@code Z}) of a number of
 * seconds since 1970-01-01T00:00:00Z, truncating fractional seconds to the nanosecond.
 */
public class FromUnixtime extends DateTimeFunction {

	@Override
	public String getURI() {
		return DTF.fromUnixtime.stringValue();
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 1);
		BigDecimal seconds = FunctionArgs.toDecimal(this, args[0]);
		try {
			return fromInstant(valueFactory, this, instant(seconds));
		} catch (DateTimeException | ArithmeticException e) {
			// The catch covers instant(), where longValueExact raises ArithmeticException and
			// Instant.ofEpochSecond raises DateTimeException beyond the Instant range.
			throw new ValueExprEvaluationException("Epoch value out of range for " + getURI(), e);
		}
	}

	static Instant instant(BigDecimal seconds) {
		// Floor rather than truncation keeps the fraction non-negative. For -1.5, whole is -2 and
		// the fraction 0.5 gives 500000000 nanos, which is -1.5 s.
		BigDecimal whole = seconds.setScale(0, RoundingMode.FLOOR);
		// longValue drops any digits past the ninth decimal, so 0.1234567899 becomes 123456789
		// nanos.
		long nanos = seconds.subtract(whole).movePointRight(9).longValue();
		return Instant.ofEpochSecond(whole.longValueExact(), nanos);
	}

	static Literal fromInstant(ValueFactory vf, DateTimeFunction function, Instant instant) {
		try {
			// The value is converted to a UTC local date-time and UTC is passed as the offset, so
			// the literal ends in Z.
			return DateTimeSupport.toLiteral(vf, DateTimeSupport.Kind.DATE_TIME,
					LocalDateTime.ofInstant(instant, ZoneOffset.UTC), ZoneOffset.UTC);
		} catch (DateTimeException | ArithmeticException e) {
			throw new ValueExprEvaluationException("Epoch value out of range for " + function.getURI(), e);
		}
	}
}
