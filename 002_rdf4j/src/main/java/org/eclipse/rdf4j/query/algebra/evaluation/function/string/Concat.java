/*
 * Walks the arguments once, appending each label and comparing each literal's language tag and
 * base direction with those of the first argument; the result keeps the tag only when every
 * argument matched.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.string;

import java.util.Optional;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.FN;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.Function;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * SPARQL {@code CONCAT} ({@code fn:concat}): the string literals joined, with their language tag when all share the
 * same one, else a simple literal. No arguments give the empty string.
 */
public class Concat implements Function {

	@Override
	public String getURI() {
		return FN.CONCAT.stringValue();
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		StringBuilder result = new StringBuilder();
		Literal common = null;
		// False for zero arguments, so an empty call takes the simple-literal branch and returns
		// the empty string.
		boolean sameLanguage = args.length > 0;
		for (Value arg : args) {
			Literal literal = FunctionArgs.stringLiteral(this, arg);
			result.append(literal.getLabel());
			Optional<String> language = literal.getLanguage();
			if (common == null) {
				common = literal;
			}
			// Tags compare case-insensitively, so "en" and "EN" match; one untagged argument
			// clears the flag and &= keeps it cleared: "a"@en with "b"@en gives "ab"@en, adding
			// "c" gives a plain "abc".
			sameLanguage &= language.isPresent() && language.get().equalsIgnoreCase(common.getLanguage().orElse(""))
					&& literal.getBaseDirection() == common.getBaseDirection();
		}
		// When the tag is shared, the first literal serves as the model that sameKind receives for
		// the joined text.
		return sameLanguage ? FunctionArgs.sameKind(result.toString(), common, valueFactory)
				: valueFactory.createLiteral(result.toString());
	}

	@Override
	public Determinism getDeterminism() {
		return Determinism.DETERMINISTIC;
	}
}
