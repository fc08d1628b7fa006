package org.eclipse.rdf4j.query.algebra.evaluation.function.datetime.ext;

import java.time.Instant;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.DTF;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * {@code dtf:fromEpochMillis} — the {@code xsd:dateTime} (UTC, {@code Z}) for a given
 * number of whole milliseconds since 1970-01-01T00:00:00Z. Inverse of
 * {@code dtf:epochMillis}.
 */
public class FromEpochMillis extends DateTimeFunction {

	@Override
	public String getURI() {
		return DTF.fromEpochMillis.stringValue();
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 1);
		// Every long millisecond count lies inside Instant's range, so ofEpochMilli cannot fail
		// here. Conversion failures are mapped inside fromInstant.
		return FromUnixtime.fromInstant(valueFactory, this,
				Instant.ofEpochMilli(FunctionArgs.toLong(this, args[0])));
	}
}
