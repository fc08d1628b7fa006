package org.eclipse.rdf4j.query.algebra.evaluation.function.datetime.ext;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.time.temporal.IsoFields;
import java.time.temporal.TemporalUnit;
import java.util.Locale;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.model.base.CoreDatatype.XSD;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.Function;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * Shared parsing, formatting and arithmetic for the extended date/time functions.
 */
@InternalUseOnly
public final class DateTimeSupport {

	private DateTimeSupport() {
	}

	/** The kind of a parsed date/time literal: which parts are present and which literal type it maps to. */
	public enum Kind {
		/**
		 * DATE_TIME_STAMP has a date and a time like DATE_TIME; it differs only in that parse
		 * rejects it when there is no offset.
		 */
		DATE_TIME(XSD.DATETIME), DATE_TIME_STAMP(XSD.DATETIMESTAMP), DATE(XSD.DATE), TIME(XSD.TIME);

		final XSD datatype;

		Kind(XSD datatype) {
			this.datatype = datatype;
		}

		public boolean hasDate() {
			return this != TIME;
		}

		public boolean hasTime() {
			return this != DATE;
		}
	}

	/**
	 * A parsed date/time value: a local part plus an optional offset. A {@code null} offset means the value has no
	 * time zone ("floating").
	 */
	public record Temporal(Kind kind, LocalDateTime local, ZoneOffset offset) {
		/** @return whether this value has a time zone offset */
		public boolean hasOffset() {
			return offset != null;
		}

		/**
		 * The value as an offset date/time; floating values are treated as UTC.
		 */
		public OffsetDateTime toOffsetDateTime() {
			return OffsetDateTime.of(local, offset != null ? offset : ZoneOffset.UTC);
		}

		/**
		 * Rebases the value onto an instant; floating values are treated as UTC.
		 */
		public Instant toInstant() {
			return toOffsetDateTime().toInstant();
		}

		/**
		 * Returns a value with the same kind and offset but a new local part.
		 */
		public Temporal withLocal(LocalDateTime newLocal) {
			return new Temporal(kind, newLocal, offset);
		}
	}

	/**
	 * Evaluates an argument as a date/time literal.
	 *
	 * @throws ValueExprEvaluationException if the argument is not a date/time literal
	 */
	public static Temporal parse(Function function, Value arg) {
		if (arg instanceof Literal) {
			Literal literal = (Literal) arg;
			CoreDatatype datatype = literal.getCoreDatatype();
			Kind kind;
			if (datatype == XSD.DATETIME) {
				kind = Kind.DATE_TIME;
			} else if (datatype == XSD.DATE) {
				kind = Kind.DATE;
			} else if (datatype == XSD.DATETIMESTAMP) {
				kind = Kind.DATE_TIME_STAMP;
			} else if (datatype == XSD.TIME) {
				kind = Kind.TIME;
			} else {
				throw FunctionArgs.typeError(function, arg, "an xsd:dateTime, xsd:date or xsd:time literal");
			}
			// The label is reparsed instead of trusting the datatype, so a typed literal with a
			// malformed label is reported as not well-formed here rather than failing later.
			Temporal parsed = parse(literal.getLabel(), kind);
			if (parsed == null) {
				throw FunctionArgs.typeError(function, arg, "a well-formed " + kind.datatype.getIri().getLocalName());
			}
			return parsed;
		}
		throw FunctionArgs.typeError(function, arg, "an xsd:dateTime, xsd:date or xsd:time literal");
	}

	/**
	 * Parses the lexical form of an XSD date/time value, returning {@code null} if the value is not well-formed for
	 * the given kind. Years have at least four digits, may be preceded by a minus, and may not start with a zero when
	 * they have more than four digits.
	 */
	public static Temporal parse(String s, Kind kind) {
		try {
			Cursor c = new Cursor(s);

			// These defaults fill the part a kind lacks: a TIME sits on 1970-01-01 and a DATE at
			// midnight. format prints only the parts the kind has.
			LocalDate date = LocalDate.of(1970, 1, 1);
			LocalTime time = LocalTime.MIDNIGHT;
			boolean endOfDay = false;

			if (kind.hasDate()) {
				boolean negative = c.consume('-');
				int yearStart = c.pos;
				while (c.isDigit()) {
					c.pos++;
				}
				int yearDigits = c.pos - yearStart;
				// Four digits is the minimum, and longer years may not be zero-padded: "02024" is
				// rejected while "12024" is accepted.
				if (yearDigits < 4 || (yearDigits > 4 && s.charAt(yearStart) == '0')) {
					return null;
				}
				// A year too long for an int throws NumberFormatException, and a year outside
				// LocalDate's range throws DateTimeException; both end as null in the catch below.
				int year = Integer.parseInt(s, yearStart, c.pos, 10);
				if (negative) {
					year = -year;
				}
				c.expect('-');
				// digits(2) reads exactly two digits; a third digit is left in place and makes the
				// following expect fail.
				int month = c.digits(2);
				c.expect('-');
				int day = c.digits(2);
				date = LocalDate.of(year, month, day);
				if (kind.hasTime()) {
					c.expect('T');
				}
			}

			if (kind.hasTime()) {
				int hour = c.digits(2);
				c.expect(':');
				int minute = c.digits(2);
				c.expect(':');
				int second = c.digits(2);

				int nanos = 0;
				if (c.consume('.')) {
					int fractionStart = c.pos;
					while (c.isDigit()) {
						c.pos++;
					}
					if (c.pos == fractionStart) {
						return null;
					}
					// any precision beyond nanoseconds is insignificant and ignored
					int digits = Math.min(9, c.pos - fractionStart);
					// Scales the fraction to nanoseconds: ".5" parses as 5 and is multiplied up to
					// 500000000, while ".1234567891" keeps 123456789.
					nanos = Integer.parseInt(s, fractionStart, fractionStart + digits, 10);
					for (int i = digits; i < 9; i++) {
						nanos *= 10;
					}
				}

				if (hour == 24) { // 24:00:00 is a valid lexical form for midnight
					if (minute != 0 || second != 0 || nanos != 0) {
						return null;
					}
					endOfDay = true;
					// The hour is zeroed so LocalTime.of accepts it. The day is added once date
					// and time are combined, so 2024-12-31T24:00:00 becomes 2025-01-01T00:00:00.
					hour = 0;
				}

				time = LocalTime.of(hour, minute, second, nanos);
			}

			ZoneOffset offset = null;
			if (c.pos < s.length()) {
				char z = s.charAt(c.pos);
				if (z == 'Z') {
					c.pos++;
					offset = ZoneOffset.UTC;
				} else if (z == '+' || z == '-') {
					c.pos++;
					int oh = c.digits(2);
					c.expect(':');
					int om = c.digits(2);
					// Offsets range from -14:00 to +14:00, with minutes below 60.
					if (oh > 14 || om > 59 || (oh == 14 && om != 0)) {
						return null;
					}
					// For example, +05:30 is 19800 seconds.
					int seconds = (oh * 60 + om) * 60;
					offset = ZoneOffset.ofTotalSeconds(z == '-' ? -seconds : seconds);
				} else {
					return null;
				}
			}

			// Anything left after the optional offset, such as a second zone or trailing space,
			// makes the value malformed.
			if (c.pos != s.length()) {
				return null;
			}

			// xsd:dateTimeStamp is the dateTime type with a mandatory time zone.
			if (kind == Kind.DATE_TIME_STAMP && offset == null) {
				return null;
			}

			LocalDateTime local = LocalDateTime.of(date, time);
			if (endOfDay) {
				local = local.plusDays(1); // carries 24:00:00 over to the next day
			}
			return new Temporal(kind, local, offset);
		} catch (DateTimeException | NumberFormatException | IndexOutOfBoundsException e) {
			return null;
		}
	}

	/**
	 * A read position over a lexical form. expect and digits throw NumberFormatException, which
	 * parse turns into null.
	 */
	private static final class Cursor {
		final String s;
		int pos;

		Cursor(String s) {
			this.s = s;
		}

		boolean isDigit() {
			return pos < s.length() && s.charAt(pos) >= '0' && s.charAt(pos) <= '9';
		}

		boolean consume(char c) {
			if (pos < s.length() && s.charAt(pos) == c) {
				pos++;
				return true;
			}
			return false;
		}

		void expect(char c) {
			if (!consume(c)) {
				throw new NumberFormatException("expected " + c);
			}
		}

		int digits(int count) {
			for (int i = 0; i < count; i++) {
				if (!isDigit()) {
					throw new NumberFormatException("expected digit");
				}
				pos++;
			}
			return Integer.parseInt(s, pos - count, pos, 10);
		}
	}

	/**
	 * Formats a value as the canonical lexical form of its datatype.
	 */
	public static Literal toLiteral(ValueFactory vf, Temporal t) {
		return vf.createLiteral(format(t), t.kind.datatype);
	}

	/**
	 * Formats a value from its parts, in the canonical lexical form of the given kind.
	 */
	public static Literal toLiteral(ValueFactory vf, Kind kind, LocalDateTime local, ZoneOffset offset) {
		return toLiteral(vf, new Temporal(kind, local, offset));
	}

	/**
	 * Formats a value as its canonical lexical form (for instance {@code 2024-01-05T08:00:00+01:00}). A zero offset
	 * is written as {@code Z}, any other offset by its id.
	 */
	public static String format(Temporal t) {
		StringBuilder sb = new StringBuilder(32);
		LocalDateTime local = t.local;
		if (t.kind.hasDate()) {
			int year = local.getYear();
			if (year < 0) {
				sb.append('-');
				year = -year;
			}
			// Pads to four digits: year 5 is written 0005 and -44 as -0044, while years beyond
			// 9999 are written as they are.
			if (year < 1000) { // pad the year to at least four digits
				sb.append(year < 10 ? "000" : (year < 100 ? "00" : "0"));
			}
			sb.append(year).append('-');
			appendTwoDigits(sb, local.getMonthValue()).append('-');
			appendTwoDigits(sb, local.getDayOfMonth());
			if (t.kind.hasTime()) {
				sb.append('T');
			}
		}
		if (t.kind.hasTime()) {
			appendTwoDigits(sb, local.getHour()).append(':');
			appendTwoDigits(sb, local.getMinute()).append(':');
			appendTwoDigits(sb, local.getSecond());
			int nanos = local.getNano();
			if (nanos != 0) {
				// XSD requires at least one digit in the fraction, trailing zeros are dropped
				String fraction = Integer.toString(nanos + 1_000_000_000).substring(1);
				int end = fraction.length();
				while (fraction.charAt(end - 1) == '0') { // end > 0 - there is at least one non-zero digit
					end--;
				}
				sb.append('.').append(fraction, 0, end);
			}
		}
		if (t.offset != null) {
			// A zero offset is always written as Z, whether it was parsed from Z, +00:00 or
			// -00:00.
			if (t.offset.getTotalSeconds() == 0) {
				sb.append('Z');
			} else {
				sb.append(t.offset.getId()); // '+HH:MM' or '-HH:MM'
			}
		}
		return sb.toString();
	}

	private static StringBuilder appendTwoDigits(StringBuilder sb, int value) {
		if (value < 10) {
			sb.append('0');
		}
		return sb.append(value);
	}

	/**
	 * Parses a date/time unit name or abbreviation, case-insensitively and with an optional plural "s".
	 *
	 * @throws ValueExprEvaluationException if the unit is not known
	 */
	public static TemporalUnit unit(Function function, Value arg) {
		// After lowercasing and stripping, "Hours", "hours" and "hour" match the same case.
		// "centuries" becomes "centurie", which is why that spelling is listed.
		String name = FunctionArgs.lexical(function, arg).trim().toLowerCase(Locale.ROOT);
		// strip a plural trailing "s", except where it is the abbreviation itself
		if (name.endsWith("s") && !name.equals("s") && !name.equals("ms")) {
			name = name.substring(0, name.length() - 1);
		}
		switch (name) {
		case "millennium":
		case "millennia":
			return ChronoUnit.MILLENNIA;
		case "century":
		case "centurie":
			return ChronoUnit.CENTURIES;
		case "decade":
			return ChronoUnit.DECADES;
		case "year":
		case "y":
			return ChronoUnit.YEARS;
		case "quarter":
			return QUARTER;
		case "month":
		case "mon":
			return ChronoUnit.MONTHS;
		case "week":
		case "w":
			return ChronoUnit.WEEKS;
		case "day":
		case "d":
			return ChronoUnit.DAYS;
		case "hour":
		case "h":
			return ChronoUnit.HOURS;
		case "minute":
		case "min":
		case "m":
			return ChronoUnit.MINUTES;
		case "second":
		case "sec":
			return ChronoUnit.SECONDS;
		case "millisecond":
		case "milli":
		case "ms":
			return ChronoUnit.MILLIS;
		case "microsecond":
		case "micro":
		case "u":
			return ChronoUnit.MICROS;
		case "nanosecond":
		case "nano":
		case "n":
			return ChronoUnit.NANOS;
		default:
			throw new ValueExprEvaluationException(
					"Unsupported date/time unit for " + function.getURI() + ": " + arg);
		}
	}

	/** A quarter of a year: three months. */
	public static final TemporalUnit QUARTER = IsoFields.QUARTER_YEARS;

	/**
	 * The number of elapsed seconds since the epoch (<code>1970-01-01T00:00:00Z</code>), including the fraction of a
	 * second. Values without a time zone are treated as UTC.
	 */
	public static BigDecimal epochSeconds(Temporal t) {
		// The Instant's nanosecond field is always 0 to 999999999, with the second rounded down,
		// so pre-epoch fractions add up correctly: 1969-12-31T23:59:59.5Z gives -1 + 0.5 = -0.5.
		// stripTrailingZeros can leave a negative scale (1000 becomes 1E+3), which decimalLiteral
		// resets.
		Instant instant = t.toInstant();
		return BigDecimal.valueOf(instant.getEpochSecond())
				.add(BigDecimal.valueOf(instant.getNano(), 9)) // exact for any range of nanoseconds
				.stripTrailingZeros();
	}

	/**
	 * Wraps a {@link BigDecimal} as a numeric literal; a negative scale is normalised to zero.
	 */
	public static Literal decimalLiteral(ValueFactory vf, BigDecimal value) {
		// setScale(0) on a negative scale only adds zeros and never rounds, so 1E+3 is written as
		// 1000.
		return vf.createLiteral(
				value.scale() < 0 ? value.setScale(0) : value);
	}

	/**
	 * Wraps a {@code long} as an exact integer literal.
	 */
	public static Literal integerLiteral(ValueFactory vf, long value) {
		return vf.createLiteral(BigInteger.valueOf(value));
	}
}
