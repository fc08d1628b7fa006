/*
 * Implements dtf:quarter, returning a value from 1 to 4 computed from the argument's local month.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.datetime.ext;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.DTF;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * {@code dtf:quarter} — the quarter of the value's date, 1 to 4.
 */
public class Quarter extends DateTimeFunction {

	@Override
	public String getURI() {
		return DTF.quarter.stringValue();
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 1);
		// Maps the month to its quarter by integer division: month 1 gives (1+2)/3=1, month 5
		// gives 7/3=2, and month 12 gives 14/3=4.
		return DateTimeSupport.integerLiteral(valueFactory,
				(DayOfWeek.dateOf(this, args[0]).local().getMonthValue() + 2) / 3);
	}
}
