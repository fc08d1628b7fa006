/*
 * Joins the second and later arguments with the first argument's label between them, and keeps the
 * separator's language tag and base direction on the result only when every joined piece carries
 * the same ones.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.string.ext;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.util.Literals;
import org.eclipse.rdf4j.model.vocabulary.STRF;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * strf:concatWs - concatenates all arguments using the first argument as separator.
 */
public class ConcatWs extends StringFunction {

	@Override
	public String getURI() {
		return STRF.concatWs.stringValue();
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		// Arity is checked by hand because any count from one upward is accepted; with only a
		// separator the loop never runs and an empty plain literal is returned.
		if (args.length == 0) {
			throw new ValueExprEvaluationException(getURI() + " requires at least a separator argument");
		}
		Literal separator = FunctionArgs.stringLiteral(this, args[0]);
		String commonLang = separator.getLanguage().orElse(null);
		Literal.BaseDirection commonDir = separator.getBaseDirection();
		// langTagged starts from the separator and is cleared at the first piece whose language or
		// direction differs; once cleared it never turns back on.
		boolean langTagged = Literals.isLanguageLiteral(separator);

		StringBuilder result = new StringBuilder();
		for (int i = 1; i < args.length; i++) {
			Literal str = FunctionArgs.stringLiteral(this, args[i]);
			// commonLang is non-null whenever langTagged is still true, because that flag starts
			// true only for a language-tagged separator.
			if (langTagged && (!Literals.isLanguageLiteral(str)
					|| !commonLang.equals(str.getLanguage().orElse(null))
					|| commonDir != str.getBaseDirection())) {
				langTagged = false;
			}
			// The separator goes before every piece except the first, e.g. separator "-" with a,
			// b, c gives "a-b-c".
			if (i > 1) {
				result.append(separator.getLabel());
			}
			result.append(str.getLabel());
		}
		if (langTagged && args.length > 1) {
			// Direction NONE uses the two-argument factory so no base direction is attached to the
			// result.
			if (commonDir == Literal.BaseDirection.NONE) {
				return valueFactory.createLiteral(result.toString(), commonLang);
			}
			return valueFactory.createLiteral(result.toString(), commonLang, commonDir);
		}
		return valueFactory.createLiteral(result.toString());
	}
}
