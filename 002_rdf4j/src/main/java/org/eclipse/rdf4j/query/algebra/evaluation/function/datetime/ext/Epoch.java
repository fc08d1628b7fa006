package org.eclipse.rdf4j.query.algebra.evaluation.function.datetime.ext;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.DTF;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * The number of seconds since the epoch of a value with a date part. Values without a time zone are treated as UTC.
 */
public class Epoch extends DateTimeFunction {

	@Override
	public String getURI() {
		return DTF.epoch.stringValue();
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 1);
		// dateOf rejects values without a date part. Fractions are kept and pre-epoch values come
		// out negative: 1970-01-01T00:00:01.5Z gives 1.5.
		return DateTimeSupport.decimalLiteral(valueFactory,
				DateTimeSupport.epochSeconds(DayOfWeek.dateOf(this, args[0])));
	}
}
