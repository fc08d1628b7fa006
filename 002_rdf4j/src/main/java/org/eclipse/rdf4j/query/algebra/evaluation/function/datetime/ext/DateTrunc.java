package org.eclipse.rdf4j.query.algebra.evaluation.function.datetime.ext;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.time.temporal.TemporalUnit;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.DTF;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * Truncates the given date/time value to the specified unit. After truncating, all smaller fields (for example,
 * minutes, seconds) are set to zero. For example, truncating <code>2016-05-19T08:56:24Z</code> to years gives
 * <code>2016-01-01T00:00:00Z</code>.
 * <p>
 * Weeks start on Monday, decades at years divisible by ten, centuries at years ending in 01 and millennia at years
 * ending in 001.
 */
public class DateTrunc extends DateTimeFunction {

	@Override
	public String getURI() {
		return DTF.dateTrunc.stringValue();
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 2);
		TemporalUnit unit = DateTimeSupport.unit(this, args[0]);
		DateTimeSupport.Temporal t = DateTimeSupport.parse(this, args[1]);
		LocalDateTime local = t.local();
		// Truncation works on the local part and keeps the offset, so 2016-05-19T08:56:24+02:00
		// truncated to days is 2016-05-19T00:00:00+02:00.
		LocalDateTime truncated = truncate(local, unit);
		if (truncated == null) {
			throw new ValueExprEvaluationException("Unsupported truncation unit for " + getURI() + ": " + args[0]);
		}
		// An xsd:time sits on 1970-01-01, a Thursday. Units that move it into another year, such
		// as weeks (1969-12-29) or centuries (1901), are rejected, while days, months, years and
		// decades give midnight.
		if (!t.kind().hasDate() && truncated.toLocalDate().getYear() != local.toLocalDate().getYear()) {
			throw new ValueExprEvaluationException("Cannot truncate an xsd:time to " + args[0]);
		}
		return DateTimeSupport.toLiteral(valueFactory, t.withLocal(truncated));
	}

	/**
	 * Truncates the local part of a value to the given unit.
	 *
	 * @return the truncated date/time, or {@code null} for units without a simple truncation semantics
	 */
	static LocalDateTime truncate(LocalDateTime local, TemporalUnit unit) {
		if (unit == DateTimeSupport.QUARTER) {
			// quarters start in January, April, July and October
			int month = local.getMonthValue();
			// Month 5 becomes 5 - (4 % 3) = 4, April.
			return local.toLocalDate().withMonth(month - ((month - 1) % 3)).withDayOfMonth(1).atStartOfDay();
		}
		if (unit instanceof ChronoUnit) {
			switch ((ChronoUnit) unit) {
			case NANOS:
				return local; // nanoseconds are the finest precision stored
			case MICROS:
			case MILLIS:
			case SECONDS:
			case MINUTES:
			case HOURS:
			case DAYS:
				return local.truncatedTo(unit);
			case WEEKS:
				return local.toLocalDate()
						.with(TemporalAdjusters.previousOrSame(java.time.DayOfWeek.MONDAY))
						.atStartOfDay();
			case MONTHS:
				return local.toLocalDate().withDayOfMonth(1).atStartOfDay();
			case YEARS:
				return local.toLocalDate().withDayOfYear(1).atStartOfDay();
			// floorDiv rounds negative years down: -5 becomes -10, and 2016 becomes 2010.
			case DECADES:
				// decades start at years divisible by ten
				return local.toLocalDate().withDayOfYear(1)
						.withYear(Math.floorDiv(local.getYear(), 10) * 10)
						.atStartOfDay();
			// 2000 gives floorDiv(1999, 100) * 100 + 1 = 1901, and 2001 stays 2001.
			case CENTURIES:
				// centuries start at years ending in 01
				return local.toLocalDate().withDayOfYear(1)
						.withYear(Math.floorDiv(local.getYear() - 1, 100) * 100 + 1)
						.atStartOfDay();
			// 2000 gives 1001, and 2001 stays 2001.
			case MILLENNIA:
				// millennia start at years ending in 001
				return local.toLocalDate().withDayOfYear(1)
						.withYear(Math.floorDiv(local.getYear() - 1, 1000) * 1000 + 1)
						.atStartOfDay();
			}
		}
		// Any unit not handled above yields null, which evaluate reports as unsupported.
		return null;
	}
}
