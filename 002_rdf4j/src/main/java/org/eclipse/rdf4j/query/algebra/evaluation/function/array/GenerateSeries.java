package org.eclipse.rdf4j.query.algebra.evaluation.function.array;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.ARRAYF;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.Function;
import org.eclipse.rdf4j.query.algebra.evaluation.function.datetime.ext.DateTimeSupport;
import org.eclipse.rdf4j.query.algebra.evaluation.function.datetime.ext.DurationSupport;
import org.eclipse.rdf4j.query.algebra.evaluation.function.json.JsonSupport;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * {@code arrayf:generateSeries(?start, ?stop[, ?step])} &rarr; JSON array literal.
 * <p>
 * Numeric &mdash; an inclusive series from start to stop, advancing by the step (default 1).
 * <p>
 * Calendar &mdash; calendar-typed start and stop arguments with a duration step ({@code "P1M"^^xsd:duration}) generate
 * an inclusive series of calendar literals. Omitting the step defaults to {@code P1D}. Both kinds of series are
 * bounded by the same element cap (10 million).
 */
public class GenerateSeries extends ArrayFunction {

	/** Guard against absurd ranges. */
	private static final int MAX_ELEMENTS = 10_000_000;

	@Override
	public String getURI() {
		return ARRAYF.generateSeries.stringValue();
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		return JsonSupport.jsonLiteral(valueFactory, JsonSupport.toJsonArray(series(this, valueFactory, args)));
	}

	/**
	 * Computes the series as Values, without an intermediate JSON text round-trip. Dispatches to a temporal series
	 * when the start operand is a calendar literal.
	 */
	public static List<Value> series(Function function, ValueFactory vf, Value... args) {
		FunctionArgs.arity(function, args, 2, 3);
		if (args[0] instanceof Literal literal && literal.getCoreDatatype().asXSDDatatypeOrNull() != null
				&& literal.getCoreDatatype().asXSDDatatypeOrNull().isCalendarDatatype()) {
			return temporalSeries(function, vf, args);
		}

		Literal start = FunctionArgs.numericLiteral(function, args[0]);
		Literal stop = FunctionArgs.numericLiteral(function, args[1]);
		FunctionArgs.NumericKind kind = FunctionArgs.numericKind(start).promote(FunctionArgs.numericKind(stop));
		List<Value> values = new ArrayList<>();
		if (args.length == 3) {
			Literal step = FunctionArgs.numericLiteral(function, args[2]);
			kind = kind.promote(FunctionArgs.numericKind(step));
		}

		if (kind == FunctionArgs.NumericKind.INTEGER) {
			BigInteger s = start.integerValue();
			BigInteger e = stop.integerValue();
			BigInteger step = args.length == 3 ? ((Literal) args[2]).integerValue() : BigInteger.ONE;
			if (step.signum() == 0) {
				throw new ValueExprEvaluationException("step for " + function.getURI() + " must not be zero");
			}
			if (s.bitLength() < 63 && e.bitLength() < 63 && step.bitLength() < 63) {
				// Long fast path: comparisons and increments on primitives instead of BigInteger arithmetic.
				long lv = s.longValue();
				long le = e.longValue();
				long ls = step.longValue();
				while ((ls > 0) ? lv <= le : lv >= le) {
					checkSize(function, values);
					values.add(vf.createLiteral(BigInteger.valueOf(lv)));
					lv += ls;
				}
			} else {
				BigInteger v = s;
				while (step.signum() > 0 ? v.compareTo(e) <= 0 : v.compareTo(e) >= 0) {
					checkSize(function, values);
					values.add(vf.createLiteral(v));
					v = v.add(step);
				}
			}
		} else {
			BigDecimal s = FunctionArgs.toDecimal(function, start);
			BigDecimal e = FunctionArgs.toDecimal(function, stop);
			BigDecimal step = args.length == 3 ? FunctionArgs.toDecimal(function, args[2])
					: BigDecimal.ONE;
			if (step.signum() == 0) {
				throw new ValueExprEvaluationException("step for " + function.getURI() + " must not be zero");
			}

			BigDecimal v = s;
			while (step.signum() > 0 ? v.compareTo(e) <= 0 : v.compareTo(e) >= 0) {
				checkSize(function, values);
				values.add(FunctionArgs.createNumeric(vf, v, kind));
				v = v.add(step);
			}
		}
		return values;
	}

	/** Inclusive series of calendar literals from {@code start} to {@code stop}, advancing by the duration step. */
	private static List<Value> temporalSeries(Function function, ValueFactory vf, Value[] args) {
		DateTimeSupport.Temporal start = DateTimeSupport.parse(function, args[0]);
		DateTimeSupport.Temporal stop = DateTimeSupport.parse(function, args[1]);
		DurationSupport.Duration step = args.length == 3 ? DurationSupport.parse(function, args[2])
				: new DurationSupport.Duration(0L, 86_400_000_000_000L); // default P1D
		if (step.isZero()) {
			throw new ValueExprEvaluationException("step for " + function.getURI() + " must not be zero");
		}
		boolean forward = step.months() > 0 || (step.months() == 0 && step.nanos() > 0);
		// When either operand has an offset, the stop is re-expressed in the start operand's offset; only when
		// both operands have none is the walk purely local.
		LocalDateTime end;
		if (start.hasOffset() || stop.hasOffset()) {
			java.time.OffsetDateTime stopAtStartOffset = stop.toOffsetDateTime()
					.withOffsetSameInstant(start.toOffsetDateTime().getOffset());
			end = stopAtStartOffset.toLocalDateTime();
		} else {
			end = stop.local();
		}
		List<Value> values = new ArrayList<>();
		LocalDateTime v = start.local();
		while (forward ? !v.isAfter(end) : !v.isBefore(end)) {
			checkSize(function, values);
			values.add(DateTimeSupport.toLiteral(vf, start.withLocal(v)));
			if (v.equals(end)) {
				break;
			}
			try {
				v = step.addTo(v);
			} catch (DateTimeException overflow) {
				// The next point is outside LocalDateTime's range: the series is exhausted.
				break;
			}
		}
		return values;
	}

	private static void checkSize(Function function, List<Value> values) {
		if (values.size() >= MAX_ELEMENTS) {
			throw new ValueExprEvaluationException(
					"Series produced by " + function.getURI() + " is too large");
		}
	}
}
