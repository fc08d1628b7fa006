/*
 * Applies java.text.Normalizer with the form named by the optional second argument, trimmed and
 * matched case-insensitively, and returns the input literal itself when no change is needed.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.string.ext;

import java.text.Normalizer;
import java.util.Locale;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.STRF;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * strf:normalize - returns the Unicode normalization of a string for the given normalization form ("NFC", "NFD",
 * "NFKC" or "NFKD"); defaults to "NFC". The result carries the datatype of the argument.
 */
public class Normalize extends StringFunction {

	@Override
	public String getURI() {
		return STRF.normalize.stringValue();
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 1, 2);
		Literal stringLit = FunctionArgs.stringLiteral(this, args[0]);

		String formName = args.length == 2 ? FunctionArgs.string(this, args[1]).trim() : "NFC";
		// A blank form name leaves the string untouched instead of falling back to NFC.
		if (formName.isEmpty()) {
			return stringLit;
		}
		Normalizer.Form form;
		try {
			// Locale.ROOT keeps upper-casing independent of the default locale, so "nfkc" maps to
			// NFKC everywhere; names outside the Form constants become an evaluation error.
			form = Normalizer.Form.valueOf(formName.toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException e) {
			throw new ValueExprEvaluationException("Unsupported normalization form for " + getURI() + ": " + formName);
		}
		String text = stringLit.getLabel();
		// Already-normalized text returns the original literal, so no new string or literal is
		// built.
		if (Normalizer.isNormalized(text, form)) {
			return stringLit;
		}
		return FunctionArgs.sameKind(Normalizer.normalize(text, form), stringLit, valueFactory);
	}
}
