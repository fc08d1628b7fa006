/*
 * Tests the SPARQL string functions through the function registry. The checks cover the computed
 * values and when a language tag is carried through or dropped. Case mapping under a Turkish
 * default locale is tested, with the locale restored afterwards. Refusals are checked for
 * incompatible tags, wrong types, wrong arity and a pattern that matches the empty string.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.string;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.util.Locale;

import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.model.vocabulary.FN;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.FunctionRegistry;
import org.junit.jupiter.api.Test;

/**
 * SPARQL's string functions, called by IRI through the registry as the engine calls them.
 */
class StringFunctionsTest {

	private static final ValueFactory VF = SimpleValueFactory.getInstance();

	private static Value call(String name, Value... args) {
		return FunctionRegistry.getInstance().get(FN.NAMESPACE + name).orElseThrow().evaluate(VF, args);
	}

	@Test
	void computesTheirValuesAndCarryTheLanguageTag() {
		// Length counts code points: the surrogate pair for one emoji counts once, so "a", the
		// emoji and "b" give 3.
		assertEquals(VF.createLiteral(BigInteger.valueOf(3)),
				call("string-length", VF.createLiteral("a\uD83D\uDE00b")));
		assertEquals(VF.createLiteral("CHAT", "fr"), call("upper-case", VF.createLiteral("chat", "fr")));
		// Double arguments are rounded: start 1.5 becomes 2 and length 2.0 becomes 2, giving "bc"
		// with the tag kept.
		assertEquals(VF.createLiteral("bc", "en"), call("substring", VF.createLiteral("abcd", "en"),
				VF.createLiteral(1.5), VF.createLiteral(2.0)));
		// Without a length the substring runs to the end: from 2 it is "bcd".
		assertEquals(VF.createLiteral("bcd"), call("substring", VF.createLiteral("abcd"), VF.createLiteral(2)));
		// Matching tags are kept, while mixing a tagged and a plain argument (next assertion)
		// gives a plain string.
		assertEquals(VF.createLiteral("ab", "en"),
				call("concat", VF.createLiteral("a", "en"), VF.createLiteral("b", "en")));
		assertEquals(VF.createLiteral("ab"), call("concat", VF.createLiteral("a", "en"), VF.createLiteral("b")));
		assertEquals(VF.createLiteral("x-y-z"),
				call("replace", VF.createLiteral("x y z"), VF.createLiteral("\\s"), VF.createLiteral("-")));
		// The space becomes %20 and "é" becomes the percent-encoded form of its UTF-8 bytes.
		assertEquals(VF.createLiteral("Los%20Angeles%C3%A9"),
				call("encode-for-uri", VF.createLiteral("Los Angelesé")));
		// A plain second argument is compatible with a tagged first one.
		assertEquals(VF.createLiteral(true), call("starts-with", VF.createLiteral("foobar", "en"),
				VF.createLiteral("foo")));
	}

	@Test
	void caseMappingDoesNotFollowTheServersLocale() {
		Locale saved = Locale.getDefault();
		Locale.setDefault(Locale.forLanguageTag("tr"));
		try {
			assertEquals(VF.createLiteral("title"), call("lower-case", VF.createLiteral("TITLE")));
			assertEquals(VF.createLiteral("TITLE"), call("upper-case", VF.createLiteral("title")));
		} finally {
			// Restoring in `finally` keeps the changed default from leaking into other tests when
			// an assertion fails.
			Locale.setDefault(saved);
		}
	}

	@Test
	void strBeforeAndStrAfterKeepTheKindOnlyWhenTheyMatch() {
		// When the pattern is found the result keeps the input's tag.
		assertEquals(VF.createLiteral("ab", "en"),
				call("substring-before", VF.createLiteral("abc", "en"), VF.createLiteral("c")));
		// An empty pattern matches at the start, so the whole tagged input is returned.
		assertEquals(VF.createLiteral("abc", "en"),
				call("substring-after", VF.createLiteral("abc", "en"), VF.createLiteral("")));
		// When the pattern is absent the result is an empty plain string with no tag.
		assertEquals(VF.createLiteral(""),
				call("substring-before", VF.createLiteral("abc", "en"), VF.createLiteral("z")));
	}

	@Test
	void refusesWrongArgumentsAndIncompatibleLanguageTags() {
		assertThrows(ValueExprEvaluationException.class,
				() -> call("contains", VF.createLiteral("abc", "en"), VF.createLiteral("b", "fr")));
		// A tagged second argument is refused against a plain first argument, and different tags
		// are refused too.
		assertThrows(ValueExprEvaluationException.class,
				() -> call("contains", VF.createLiteral("abc"), VF.createLiteral("b", "en")));
		assertThrows(ValueExprEvaluationException.class, () -> call("string-length", VF.createLiteral(1)));
		assertThrows(ValueExprEvaluationException.class, () -> call("upper-case"));
		// The pattern "x*" can match the empty string, and the test expects an error for it.
		assertThrows(ValueExprEvaluationException.class,
				() -> call("replace", VF.createLiteral("abc"), VF.createLiteral("x*"), VF.createLiteral("-")));
		// The length must be numeric; an xsd:string "1" is refused.
		assertThrows(ValueExprEvaluationException.class, () -> call("substring", VF.createLiteral("abc"),
				VF.createLiteral("1", CoreDatatype.XSD.STRING)));
	}
}
