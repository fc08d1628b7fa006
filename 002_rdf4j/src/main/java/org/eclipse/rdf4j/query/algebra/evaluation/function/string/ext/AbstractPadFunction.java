package org.eclipse.rdf4j.query.algebra.evaluation.function.string.ext;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * Base for the string padding functions.
 */
abstract class AbstractPadFunction extends StringFunction {

	/**
	 * Upper bound on the size of the resulting string, to keep a pathological target length from
	 * exhausting memory.
	 */
	static final int MAX_RESULT_LENGTH = 1 << 26;

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 2, 3);
		Literal stringLit = FunctionArgs.stringLiteral(this, args[0]);
		int length = FunctionArgs.toInt(this, args[1]);
		String padding = args.length == 3 ? FunctionArgs.string(this, args[2]) : " ";

		String text = stringLit.getLabel();
		int textLength = FunctionArgs.codePointLength(text);
		// A zero or negative target yields an empty string of the same kind, checked before the
		// size cap.
		if (length <= 0) {
			return FunctionArgs.sameKind("", stringLit, valueFactory);
		}
		// The cap is applied before any allocation, because the filler buffer is sized from the
		// target length.
		if (length > MAX_RESULT_LENGTH) {
			throw new ValueExprEvaluationException(
					"Result of " + getURI() + " is too large: " + length + " code points");
		}
		if (textLength == length) {
			return stringLit;
		}
		if (textLength > length) {
			return FunctionArgs.sameKind(truncate(text, length), stringLit, valueFactory);
		}
		// With empty padding the shorter string comes back as is, below the target length.
		if (padding.isEmpty()) {
			// nothing to pad with
			return stringLit;
		}

		int missing = length - textLength;
		// Room for two chars per missing code point covers padding made of surrogate pairs;
		// missing is at most the cap, so doubling it stays within int.
		StringBuilder filler = new StringBuilder(missing * 2);
		int paddingLen = FunctionArgs.codePointLength(padding);
		// Whole copies first, then a prefix: target 7, text of 2, padding "ab" gives "ab", "ab",
		// then "a".
		while (missing >= paddingLen) {
			filler.append(padding);
			missing -= paddingLen;
		}
		if (missing > 0) {
			filler.append(FunctionArgs.substringByCodePoints(padding, 0, missing));
		}
		return FunctionArgs.sameKind(combine(text, filler), stringLit, valueFactory);
	}

	/** Truncates {@code text} to {@code length} code points, keeping the side(s) the variant retains. */
	protected abstract String truncate(String text, int length);

	/** Combines the (shorter) {@code text} with {@code padding} on the appropriate side. */
	protected abstract String combine(String text, StringBuilder padding);
}
