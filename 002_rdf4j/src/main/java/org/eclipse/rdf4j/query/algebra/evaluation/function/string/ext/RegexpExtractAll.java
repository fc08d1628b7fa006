/*
 * Collects one capture group from every match of a regular expression over a string and returns
 * the list as a JSON array literal. The public static extractAll does the argument parsing and
 * matching, taking the Function whose URI goes into its error messages. evaluate passes that list
 * through sameKind with the source literal, then through JsonSupport.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.string.ext;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.STRF;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.Function;
import org.eclipse.rdf4j.query.algebra.evaluation.function.json.JsonSupport;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.RegexCache;

/**
 * The strf:regexpExtractAll function, returning the requested capture group of every match (group 0 = the whole
 * match), as a JSON array literal of the same string type as the input.
 *
 */
public class RegexpExtractAll extends StringFunction {
	@Override
	public String getURI() {
		return STRF.regexpExtractAll.stringValue();
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		// extractAll runs first because it checks the argument count; reading args[0] before that
		// check would fail on an empty call with an array index error instead of the arity error.
		List<String> matches = extractAll(this, args);
		Literal source = FunctionArgs.stringLiteral(this, args[0]);
		return JsonSupport.jsonLiteral(valueFactory,
				JsonSupport.toJsonArray(FunctionArgs.sameKind(matches, source, valueFactory)));
	}

	/**
	 * Collects the requested capture group of every match; unmatched groups yield the empty string.
	 */
	public static List<String> extractAll(Function function, Value... args) {
		FunctionArgs.arity(function, args, 2, 4);
		String s = FunctionArgs.string(function, args[0]);
		String pattern = FunctionArgs.lexical(function, args[1]);
		Integer group = null;
		String flags = null;
		// The trailing arguments follow the same rule as in strf:regexpExtract: an integer literal
		// picks the group and any other value is the flags. Duplicates of either kind throw, and
		// the group defaults to 0.
		for (int i = 2; i < args.length; i++) {
			if (FunctionArgs.isIntegerLiteral(args[i])) {
				if (group != null) {
					throw new ValueExprEvaluationException("Duplicate capture group argument for " + function.getURI());
				}
				group = FunctionArgs.toInt(function, args[i]);
			} else {
				if (flags != null) {
					throw new ValueExprEvaluationException("Duplicate flags argument for " + function.getURI());
				}
				flags = FunctionArgs.lexical(function, args[i]);
			}
		}
		if (group == null) {
			group = 0;
		}
		Matcher matcher = RegexCache.compile(pattern, flags).matcher(s);
		// The group number is checked against the pattern's groupCount before any search, so a bad
		// group throws even when the input has no match.
		if (group < 0 || group > matcher.groupCount()) {
			throw new ValueExprEvaluationException("Invalid capture group " + group + " for " + function.getURI());
		}
		List<String> matches = new ArrayList<>();
		// Each successful find adds one entry, so the list keeps match order. Pattern "(\\d)(x)?"
		// on "1x2" with group 2 gives ["x", ""], because the second match leaves group 2 unset.
		while (matcher.find()) {
			String matched = matcher.group(group);
			matches.add(matched == null ? "" : matched);
		}
		return matches;
	}
}
