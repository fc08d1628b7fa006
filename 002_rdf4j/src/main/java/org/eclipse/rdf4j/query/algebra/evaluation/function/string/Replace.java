package org.eclipse.rdf4j.query.algebra.evaluation.function.string;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.FN;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.Function;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.RegexCache;

/**
 * SPARQL {@code REPLACE} ({@code fn:replace}): every match of a regular expression in a string literal replaced, with
 * the argument's language tag or datatype. The replacement refers to groups as {@code $n}; {@code \$} and
 * {@code \\} stand for themselves. A pattern that matches the empty string is an error, as in XPath.
 */
public class Replace implements Function {

	@Override
	public String getURI() {
		return FN.REPLACE.stringValue();
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 3, 4);
		Literal source = FunctionArgs.stringLiteral(this, args[0]);
		String regex = FunctionArgs.string(this, args[1]);
		String replacement = FunctionArgs.string(this, args[2]);
		String flags = args.length == 4 ? FunctionArgs.string(this, args[3]) : "";
		Pattern pattern = RegexCache.compile(regex, flags);
		if (pattern.matcher("").matches()) {
			throw new ValueExprEvaluationException("pattern of " + getURI() + " matches the empty string: " + regex);
		}
		if (flags.indexOf('q') >= 0) {
			replacement = Matcher.quoteReplacement(replacement);
		}
		try {
			return FunctionArgs.sameKind(pattern.matcher(source.getLabel()).replaceAll(replacement), source,
					valueFactory);
		} catch (IllegalArgumentException | IndexOutOfBoundsException e) {
			throw new ValueExprEvaluationException("invalid replacement of " + getURI() + ": " + replacement, e);
		}
	}

	@Override
	public Determinism getDeterminism() {
		return Determinism.DETERMINISTIC;
	}
}
