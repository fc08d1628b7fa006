package org.eclipse.rdf4j.query.algebra.evaluation.function.datetime.ext;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.Period;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.model.vocabulary.DTF;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * The <b>age</b> function computes the calendar difference between two temporal values as an {@code xsd:duration}.
 *
 * <blockquote>
 *
 * <pre>
 * dtf:age(later, earlier) = xsd:duration
 * </pre>
 *
 * </blockquote>
 *
 * The result is expressed in years, months, days, hours, minutes and seconds. If either value has a time zone, both
 * are compared in the offset of the first argument. The duration is negative if the first argument is earlier than
 * the second.
 */
public class Age extends DateTimeFunction {
	@Override
	public String getURI() {
		return DTF.age.stringValue();
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 2);
		DateTimeSupport.Temporal later = DateTimeSupport.parse(this, args[0]);
		DateTimeSupport.Temporal earlier = DateTimeSupport.parse(this, args[1]);
		LocalDateTime a = later.local();
		LocalDateTime b = earlier.local();
		// When either value carries an offset, the earlier value is moved to the later value's
		// offset. Both wall-clock readings then describe instants on one basis. For example,
		// 10:00+02:00 against 07:00Z compares 10:00 with 09:00, a difference of one hour.
		if (later.hasOffset() || earlier.hasOffset()) {
			OffsetDateTime ao = later.toOffsetDateTime();
			OffsetDateTime bo = earlier.toOffsetDateTime().withOffsetSameInstant(ao.getOffset());
			a = ao.toLocalDateTime();
			b = bo.toLocalDateTime();
		}
		// Differences are computed on the swapped, non-negative pair, and the sign is passed
		// separately to the lexical form.
		boolean negative = a.isBefore(b);
		if (negative) {
			LocalDateTime tmp = a;
			a = b;
			b = tmp;
		}
		LocalDate aDate = a.toLocalDate();
		// The local-time difference lies strictly between -24h and 24h, so one borrowed day always
		// makes it non-negative. For example, Jan 2 01:00 minus Jan 1 23:00 gives -22h, which
		// becomes 2h with aDate moved back to Jan 1, so the result is PT2H.
		Duration time = Duration.between(b.toLocalTime(), a.toLocalTime());
		if (time.isNegative()) {
			// borrow a day from the date part
			time = time.plusDays(1);
			aDate = aDate.minusDays(1);
		}
		Period period = Period.between(b.toLocalDate(), aDate);
		// After the borrow the time part is below 24h, so hours stays in 0..23.
		long hours = time.toHours();
		long minutes = time.toMinutesPart();
		BigDecimal seconds = BigDecimal.valueOf(time.toSecondsPart())
				.add(BigDecimal.valueOf(time.toNanosPart(), 9));
		String lexical = DurationSupport.format(period.getYears(), period.getMonths(), period.getDays(), hours,
				minutes, seconds, negative);
		return valueFactory.createLiteral(lexical, CoreDatatype.XSD.DURATION);
	}
}
