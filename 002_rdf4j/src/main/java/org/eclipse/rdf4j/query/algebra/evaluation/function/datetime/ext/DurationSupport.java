package org.eclipse.rdf4j.query.algebra.evaluation.function.datetime.ext;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.model.base.CoreDatatype.XSD;
import org.eclipse.rdf4j.model.datatypes.XMLDatatypeUtil;
import org.eclipse.rdf4j.query.algebra.evaluation.function.Function;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * Parsing and formatting for ISO 8601 durations ({@code xsd:duration}, {@code xsd:dayTimeDuration} and
 * {@code xsd:yearMonthDuration}).
 * <p>
 * A duration is normalised to a {@code (months, nanoseconds)} representation on parsing: years are counted as twelve
 * months, days, hours and minutes as their fixed number of nanoseconds. Overflow makes the value not well-formed.
 */
@InternalUseOnly
public final class DurationSupport {

	private static final long NANOS_PER_SECOND = 1_000_000_000L;
	/**
	 * That is 86,400,000,000,000 nanoseconds. A long holds about 106,751 days of them, so larger
	 * day counts overflow and the duration is rejected.
	 */
	private static final long NANOS_PER_DAY = 24 * 60 * 60 * NANOS_PER_SECOND;

	private DurationSupport() {
	}

	/**
	 * A parsed duration: a signed amount of months and nanoseconds. Day-time durations have a month part of zero.
	 */
	public record Duration(long months, long nanos) {

		/** @return whether this duration denotes a zero amount of time */
		public boolean isZero() {
			return months == 0 && nanos == 0;
		}

		/** @return whether this duration has a month part, which also makes calendar arithmetic necessary */
		public boolean hasMonths() {
			return months != 0;
		}

		/**
		 * Adds this duration to a date/time. Month additions clip to the last day of a shorter month (so
		 * {@code 2011-01-31 + P1M = 2011-02-28}); the nanosecond part is added afterwards.
		 */
		public LocalDateTime addTo(LocalDateTime value) {
			// Months are added before nanoseconds, and the order matters: 2011-01-30 + P1M1D gives
			// 2011-02-28 and then 2011-03-01, whereas adding the day first would end on
			// 2011-02-28.
			LocalDateTime result = months == 0 ? value : value.plusMonths(months);
			return nanos == 0 ? result : result.plusNanos(nanos);
		}
	}

	/**
	 * Evaluates an argument as a duration literal.
	 *
	 * @throws ValueExprEvaluationException if the argument is not a valid duration literal
	 */
	public static Duration parse(Function function, Value arg) {
		if (arg instanceof Literal) {
			Literal literal = (Literal) arg;
			CoreDatatype datatype = literal.getCoreDatatype();
			boolean durationType = datatype == XSD.DURATION || datatype == XSD.DAYTIMEDURATION ||
				datatype == XSD.YEARMONTHDURATION;
			if (durationType || datatype == XSD.STRING) {
				// A typed literal must be valid for its own datatype before the generic parse; a
				// plain string only has to be a well-formed duration.
				if (durationType && !XMLDatatypeUtil.isValidValue(literal.getLabel(), datatype)) {
					throw FunctionArgs.typeError(function, arg, "a well-formed duration literal");
				}
				// Other datatypes, and labels the generic parse rejects, fall through to the type
				// error below.
				Duration duration = parse(literal.getLabel());
				if (duration != null) {
					return duration;
				}
			}
		}
		throw FunctionArgs.typeError(function, arg, "an xsd:duration literal");
	}

	/**
	 * Parses the lexical form of an ISO 8601 duration, returning {@code null} if it is not well-formed.
	 */
	public static Duration parse(String s) {
		// The validity check comes first. The loop below converts the value and still returns null
		// for anything it cannot represent.
		if (!XMLDatatypeUtil.isValidDuration(s)) {
			return null;
		}
		int pos = 0;
		int length = s.length();
		boolean negative = false;
		if (pos < length && s.charAt(pos) == '-') {
			negative = true;
			pos++;
		}
		if (pos >= length || s.charAt(pos) != 'P') {
			return null;
		}
		pos++;

		long months = 0;
		long nanos = 0;
		boolean inTime = false;
		boolean anyComponent = false;
		while (pos < length) {
			char c = s.charAt(pos);
			// 'T' switches later designators to the time section. It may appear only once and not
			// at the end.
			if (c == 'T') {
				if (inTime) {
					return null;
				}
				inTime = true;
				if (++pos >= length) {
					return null;
				}
				continue;
			}
			int start = pos;
			while (pos < length && s.charAt(pos) >= '0' && s.charAt(pos) <= '9') {
				pos++;
			}
			boolean fraction = false;
			if (pos < length && s.charAt(pos) == '.') {
				fraction = true;
				pos++;
				int fractionStart = pos;
				while (pos < length && s.charAt(pos) >= '0' && s.charAt(pos) <= '9') {
					pos++;
				}
				if (pos == fractionStart) { // a bare trailing '.' is not well-formed
					return null;
				}
			}
			if (pos == start || pos >= length) {
				return null;
			}
			String number = s.substring(start, pos);
			// 'M' means months before 'T' and minutes after it.
			char designator = s.charAt(pos++);
			anyComponent = true;
			try {
				if (!inTime) {
					// Only the seconds component may carry a fraction.
					if (fraction) {
						return null;
					}
					// Long.parseLong and the exact arithmetic below throw on overflow, which the
					// catch turns into null.
					long value = Long.parseLong(number);
					switch (designator) {
					case 'Y':
						months = Math.addExact(months, Math.multiplyExact(value, 12));
						break;
					case 'M':
						months = Math.addExact(months, value);
						break;
					case 'D':
						nanos = Math.addExact(nanos, Math.multiplyExact(value, NANOS_PER_DAY));
						break;
					default:
						return null;
					}
				} else {
					switch (designator) {
					case 'H':
						if (fraction) {
							return null;
						}
						nanos = Math.addExact(nanos, Math.multiplyExact(Long.parseLong(number),
							60 * 60 * NANOS_PER_SECOND));
						break;
					case 'M':
						if (fraction) {
							return null;
						}
						nanos = Math.addExact(nanos, Math.multiplyExact(Long.parseLong(number), 60 * NANOS_PER_SECOND));
						break;
					case 'S':
						// Seconds are truncated toward zero at nanosecond precision: 1.0000000019S
						// gives 1000000001 nanoseconds.
						nanos = Math.addExact(nanos, new BigDecimal(number).movePointRight(9)
							.setScale(0, RoundingMode.DOWN)
							.longValueExact());
						break;
					default:
						return null;
					}
				}
			} catch (ArithmeticException | NumberFormatException e) {
				return null;
			}
		}
		if (!anyComponent) {
			return null;
		}
		// Both parts are non-negative here, so negation cannot overflow; the sign applies to the
		// whole duration.
		return negative ? new Duration(-months, -nanos) : new Duration(months, nanos);
	}

	/**
	 * Formats duration fields as a lexical form, e.g. {@code P1Y2M3DT4H5M6.7S}, with an optional overall sign. Zero
	 * fields are omitted; an all-zero duration is written as {@code PT0S}.
	 */
	public static String format(long years, long months, long days, long hours, long minutes,
			BigDecimal seconds, boolean negative) {
		StringBuilder sb = new StringBuilder(24);
		if (negative) {
			sb.append('-');
		}
		sb.append('P');
		if (years != 0) {
			sb.append(years).append('Y');
		}
		if (months != 0) {
			sb.append(months).append('M');
		}
		if (days != 0) {
			sb.append(days).append('D');
		}
		// signum is used rather than equals, so 0.0 seconds counts as zero.
		boolean hasTime = hours != 0 || minutes != 0 || seconds.signum() != 0;
		if (hasTime) {
			sb.append('T');
			if (hours != 0) {
				sb.append(hours).append('H');
			}
			if (minutes != 0) {
				sb.append(minutes).append('M');
			}
			if (seconds.signum() != 0) {
				// stripTrailingZeros alone would turn 60 into 6E+1; toPlainString writes it back
				// as 60, and 6.70 as 6.7.
				sb.append(seconds.stripTrailingZeros().toPlainString()).append('S');
			}
		} else if (years == 0 && months == 0 && days == 0) {
			sb.append("T0S"); // a zero duration must be represented
		}
		return sb.toString();
	}
}
