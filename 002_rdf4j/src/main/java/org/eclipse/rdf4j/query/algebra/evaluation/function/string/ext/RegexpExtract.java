/*
 * Applies a regular expression, compiled through RegexCache with optional flags, to a string
 * literal and returns one capture group of the first match, passed through sameKind with the
 * source literal.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.string.ext;

import java.util.regex.Matcher;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.STRF;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.RegexCache;

/**
 * The strf:regexpExtract function, returning the requested capture group (group 0 = the whole match) of the first
 * match, or the empty string if there is no match.
 *
 */
public class RegexpExtract extends StringFunction {
	@Override
	public String getURI() {
		return STRF.regexpExtract.stringValue();
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 2, 4);
		Literal source = FunctionArgs.stringLiteral(this, args[0]);
		String pattern = FunctionArgs.lexical(this, args[1]);
		Integer group = null;
		String flags = null;
		// The optional third and fourth arguments may come in either order: an integer literal is
		// the group number and anything else is the flags string. A second argument of the same
		// kind is an error.
		for (int i = 2; i < args.length; i++) {
			if (FunctionArgs.isIntegerLiteral(args[i])) {
				if (group != null) {
					throw new ValueExprEvaluationException("Duplicate capture group argument for " + getURI());
				}
				group = FunctionArgs.toInt(this, args[i]);
			} else {
				if (flags != null) {
					throw new ValueExprEvaluationException("Duplicate flags argument for " + getURI());
				}
				flags = FunctionArgs.lexical(this, args[i]);
			}
		}
		if (group == null) {
			group = 0;
		}
		Matcher matcher = RegexCache.compile(pattern, flags).matcher(source.getLabel());
		// groupCount comes from the compiled pattern, so the group number is checked before any
		// matching: with pattern "(a)(b)", groups 0 to 2 are valid and 3 throws.
		if (group < 0 || group > matcher.groupCount()) {
			throw new ValueExprEvaluationException("Invalid capture group " + group + " for " + getURI());
		}
		String result = "";
		if (matcher.find()) {
			String matched = matcher.group(group);
			// A group that took no part in the match is null, as group 2 of "(a)|(b)" is on "a",
			// and then gives the empty string, just as no match does.
			if (matched != null) {
				result = matched;
			}
		}
		return FunctionArgs.sameKind(result, source, valueFactory);
	}
}
