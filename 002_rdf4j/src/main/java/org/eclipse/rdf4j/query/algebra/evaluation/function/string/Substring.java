package org.eclipse.rdf4j.query.algebra.evaluation.function.string;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.FN;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.Function;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * SPARQL {@code SUBSTR} ({@code fn:substring}): the characters of a string literal from a 1-based start, up to an
 * optional length, with the argument's language tag or datatype. As in XPath, start and length are rounded and the
 * characters at positions {@code p} with {@code round(start) <= p < round(start) + round(length)} are taken.
 */
public class Substring implements Function {

	@Override
	public String getURI() {
		return FN.NAMESPACE + "substring";
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 2, 3);
		Literal source = FunctionArgs.stringLiteral(this, args[0]);
		double start = round(FunctionArgs.toDouble(this, args[1]));
		double end = args.length == 3 ? start + round(FunctionArgs.toDouble(this, args[2])) : Double.POSITIVE_INFINITY;
		if (Double.isNaN(start) || Double.isNaN(end) || end <= start) {
			return FunctionArgs.sameKind("", source, valueFactory);
		}
		int begin = (int) Math.max(Math.min(start - 1, Integer.MAX_VALUE), 0);
		int stop = (int) Math.max(Math.min(end - 1, Integer.MAX_VALUE), 0);
		return FunctionArgs.sameKind(FunctionArgs.substringByCodePoints(source.getLabel(), begin, stop), source,
				valueFactory);
	}

	/** XPath's rounding: half-way values round towards positive infinity. */
	private static double round(double value) {
		return Double.isInfinite(value) ? value : Math.floor(value + 0.5);
	}

	@Override
	public Determinism getDeterminism() {
		return Determinism.DETERMINISTIC;
	}
}
