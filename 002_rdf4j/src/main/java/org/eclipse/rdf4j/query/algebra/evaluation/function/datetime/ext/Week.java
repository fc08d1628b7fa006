package org.eclipse.rdf4j.query.algebra.evaluation.function.datetime.ext;

import java.time.temporal.IsoFields;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.DTF;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * {@code dtf:week} — the ISO-8601 week of the value's date (1 to 53, week-based: a day
 * of early January can belong to week 52/53 of the previous year).
 */
public class Week extends DateTimeFunction {

	@Override
	public String getURI() {
		return DTF.week.stringValue();
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 1);
		// Only the week is returned, not its week-based year. A Friday 1 January reports 53, the
		// last week of the previous year.
		return DateTimeSupport.integerLiteral(valueFactory,
				DayOfWeek.dateOf(this, args[0]).local().get(IsoFields.WEEK_OF_WEEK_BASED_YEAR));
	}
}
