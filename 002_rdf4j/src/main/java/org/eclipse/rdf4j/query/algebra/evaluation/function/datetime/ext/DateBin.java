package org.eclipse.rdf4j.query.algebra.evaluation.function.datetime.ext;

import java.time.DateTimeException;
import java.time.Duration;
import java.time.LocalDateTime;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.DTF;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * The <b>dateBin</b> function rounds values down to multiples of a time interval.
 *
 * <blockquote>
 *
 * <pre>
 * dtf:dateBin(stride, source, [origin]) = Date|Time|DateTime
 * </pre>
 *
 * </blockquote>
 *
 * Places the value into a "bin" of length <code>stride</code> starting at the <code>origin</code>. If <code>origin</code>
 * is not provided, defaults to <code>2000-01-01T00:00</code>. Only the local part of <code>origin</code> is used.
 * <p>
 * The stride must either be a positive month-based duration such as <code>duration(0,1,0,0,0,0,false)</code> or a
 * positive time-based one such as <code>duration(0,0,0,1,0,0,false)</code>.
 * <p>
 * The result keeps the kind and time zone of <code>source</code>.
 */
public class DateBin extends DateTimeFunction {
	private static final LocalDateTime DEFAULT_ORIGIN = LocalDateTime.of(2000, 1, 1, 0, 0);

	@Override
	public String getURI() {
		return DTF.dateBin.stringValue();
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 2, 3);
		DurationSupport.Duration stride = DurationSupport.parse(this, args[0]);
		DateTimeSupport.Temporal source = DateTimeSupport.parse(this, args[1]);
		// Any offset on origin is ignored; only its wall clock is used.
		LocalDateTime origin = args.length == 3
				? DateTimeSupport.parse(this, args[2]).local()
				: DEFAULT_ORIGIN;
		// The stride must be non-zero, with no negative part, and must not mix months with a time
		// part.
		if (stride.isZero() || stride.months() < 0 || stride.nanos() < 0
				|| (stride.hasMonths() && stride.nanos() != 0)) {
			throw new ValueExprEvaluationException(
					"stride for " + getURI() + " must be either a positive month-based or a time-based duration");
		}
		LocalDateTime local = source.local();
		LocalDateTime binned;
		try {
			if (stride.hasMonths()) {
				long months = stride.months();
				// Elapsed whole calendar months, ignoring day and time. For example, origin
				// 2000-01 and value 2024-03-15 give 24*12+2 = 290. With a 3-month stride that is
				// bin 96, so the value lands in 2024-01-01.
				long elapsed = (long) local.getYear() * 12 + local.getMonthValue()
						- ((long) origin.getYear() * 12 + origin.getMonthValue());
				// floorDiv rounds values before origin down rather than toward zero.
				long bin = Math.floorDiv(elapsed, months);
				binned = origin.plusMonths(Math.multiplyExact(bin, months));
				// the day/time within the month may place the bin start after the value
				if (binned.isAfter(local)) {
					// For example, with origin 2000-01-15, value 2000-03-10 and a 1-month stride,
					// the bin start 2000-03-15 is after the value, so it steps back to 2000-02-15.
					binned = origin.plusMonths(Math.multiplyExact(bin - 1, months));
				}
			} else {
				long nanos = stride.nanos();
				Duration elapsed = Duration.between(origin, local);
				long elapsedNanos;
				try {
					// toNanos overflows a long at roughly 292 years from origin.
					elapsedNanos = elapsed.toNanos();
				} catch (ArithmeticException e) {
					throw new ValueExprEvaluationException(
							"Value too far from origin for " + getURI());
				}
				// For a positive stride floorMod is never negative, so the result never lies after
				// the value. For example, PT15M applied to 10:07 gives 10:00.
				binned = local.minusNanos(Math.floorMod(elapsedNanos, nanos));
			}
		} catch (ArithmeticException | DateTimeException e) {
			throw new ValueExprEvaluationException("Result of " + getURI() + " is out of range", e);
		}
		return DateTimeSupport.toLiteral(valueFactory, source.withLocal(binned));
	}
}
