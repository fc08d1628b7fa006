package org.eclipse.rdf4j.query.algebra.evaluation.function.string.ext;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.STRF;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * The strf:splitPart function, returning the field at the given 1-based position (a negative position counts from
 * the end), or the empty string if the position is out of range.
 *
 */
public class SplitPart extends StringFunction {
	@Override
	public String getURI() {
		return STRF.splitPart.stringValue();
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 3);
		Literal source = FunctionArgs.stringLiteral(this, args[0]);
		String delimiter = FunctionArgs.string(this, args[1]);
		int n = FunctionArgs.toInt(this, args[2]);
		if (n == 0) {
			throw new ValueExprEvaluationException("field position must not be zero in " + getURI());
		}
		String s = source.getLabel();
		String part = part(s, delimiter, n);
		return FunctionArgs.sameKind(part, source, valueFactory);
	}

	static String part(String s, String delimiter, int n) {
		if (delimiter.isEmpty()) {
			// with an empty delimiter the whole string is the only field
			return n == 1 || n == -1 ? s : "";
		}
		if (n > 0) {
			int start = 0;
			for (int field = 1; field < n; field++) {
				int next = s.indexOf(delimiter, start);
				if (next < 0) {
					return "";
				}
				start = next + delimiter.length();
			}
			int end = s.indexOf(delimiter, start);
			return end < 0 ? s.substring(start) : s.substring(start, end);
		} else {
			// from the end: n == -1 is the last field; convert to a forward position
			long fields = 1;
			int start = 0;
			int next;
			while ((next = s.indexOf(delimiter, start)) >= 0) {
				fields++;
				start = next + delimiter.length();
			}
			long forward = fields + n + 1;
			return forward <= 0 ? "" : part(s, delimiter, (int) forward);
		}
	}
}
