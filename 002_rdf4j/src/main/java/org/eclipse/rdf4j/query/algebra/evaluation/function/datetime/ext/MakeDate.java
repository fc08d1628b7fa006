package org.eclipse.rdf4j.query.algebra.evaluation.function.datetime.ext;

import java.time.DateTimeException;
import java.time.LocalDate;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.DTF;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * {@code dtf:makeDate} — the {@code xsd:date} with the given year, month and day
 * ({@link java.time.LocalDate#of}). Out-of-range components raise an evaluation error.
 * The date carries no offset.
 */
public class MakeDate extends DateTimeFunction {

	@Override
	public String getURI() {
		return DTF.makeDate.stringValue();
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 3);
		try {
			// Arguments are year, month, day in that order. LocalDate.of rejects month 13 or day
			// 30 of February with DateTimeException, whose message is forwarded.
			LocalDate date = LocalDate.of(FunctionArgs.toInt(this, args[0]), FunctionArgs.toInt(this, args[1]),
					FunctionArgs.toInt(this, args[2]));
			// toLiteral takes a LocalDateTime, hence start of day. The null offset keeps the date
			// without timezone.
			return DateTimeSupport.toLiteral(valueFactory, DateTimeSupport.Kind.DATE, date.atStartOfDay(), null);
		} catch (DateTimeException e) {
			throw new ValueExprEvaluationException("Invalid date for " + getURI() + ": " + e.getMessage(), e);
		}
	}
}
