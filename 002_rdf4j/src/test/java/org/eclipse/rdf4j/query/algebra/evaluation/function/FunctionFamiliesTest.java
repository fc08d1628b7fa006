/*
 * Tests the function families by looking each one up by IRI in the function and tuple function
 * registries and evaluating it with a shared value factory, as the query engine does. The `call`
 * helper is the single path into the registry. The `lit` helper turns Java integers, doubles and
 * strings into literals, and `label` reads a result back as text. Other tests cover the success
 * case and the `ValueExprEvaluationException` raised for wrong arity or argument kinds. One test
 * also checks that every class named in the service files on the class path is registered under
 * its own IRI.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.model.vocabulary.ARRAYF;
import org.eclipse.rdf4j.model.vocabulary.BITF;
import org.eclipse.rdf4j.model.vocabulary.DTF;
import org.eclipse.rdf4j.model.vocabulary.ENCF;
import org.eclipse.rdf4j.model.vocabulary.MATHF;
import org.eclipse.rdf4j.model.vocabulary.MISCF;
import org.eclipse.rdf4j.model.vocabulary.STRF;
import org.eclipse.rdf4j.model.vocabulary.TEXTF;
import org.eclipse.rdf4j.model.vocabulary.WINF;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.junit.jupiter.api.Test;

/**
 * Each function family of part 002, reached by IRI through the registries as the engine reaches it.
 */
class FunctionFamiliesTest {

	private static final ValueFactory VF = SimpleValueFactory.getInstance();

	/**
	 * Namespace prefix for the XPath math functions; the local name is appended, as in `XPATH_MATH
	 * + "pow"`.
	 */
	private static final String XPATH_MATH = "http://www.w3.org/2005/xpath-functions/math#";

	/**
	 * The `orElseThrow` fails with `NoSuchElementException` for an unregistered IRI. So an
	 * `assertThrows(ValueExprEvaluationException.class, ...)` that passes also proves the function
	 * was found and rejected its arguments.
	 */
	private static Value call(String iri, Value... args) {
		return FunctionRegistry.getInstance().get(iri).orElseThrow().evaluate(VF, args);
	}

	/**
	 * An `Integer` becomes a `BigInteger` literal (xsd:integer) and a `Double` becomes a double
	 * literal. Anything else becomes a plain string from `toString()`: `lit(2)` is integer 2,
	 * `lit(9.0)` is double 9.0 and `lit("nine")` is the string "nine".
	 */
	private static Literal lit(Object value) {
		return value instanceof Integer i ? VF.createLiteral(BigInteger.valueOf(i))
				: value instanceof Double d ? VF.createLiteral(d) : VF.createLiteral(value.toString());
	}

	/**
	 * Casts to `Literal`, so a result that is an IRI or blank node fails with `ClassCastException`
	 * rather than an assertion message.
	 */
	private static String label(Value value) {
		return ((Literal) value).getLabel();
	}

	@Test
	void everyListedImplementationIsFoundByItsIri() throws Exception {
		// Both plain functions and tuple functions are loaded through service files named after
		// their interface, so both interface names are scanned.
		for (String service : List.of(Function.class.getName(), TupleFunction.class.getName())) {
			for (String className : services(service)) {
				// Each listed class must have a public no-argument constructor, or reflection
				// throws and the test fails.
				Object implementation = Class.forName(className).getConstructor().newInstance();
				Object found = implementation instanceof Function function
						? FunctionRegistry.getInstance().get(function.getURI()).orElseThrow()
						: TupleFunctionRegistry.getInstance().get(((TupleFunction) implementation).getURI()).orElseThrow();
				// Classes are compared rather than instances, because the registry holds its own
				// instance of each implementation.
				assertSame(implementation.getClass(), found.getClass(), className);
			}
		}
		// An IRI nobody registered gives an empty `Optional` rather than an exception.
		assertTrue(FunctionRegistry.getInstance().get("urn:no-such-function").isEmpty());
	}

	/** The implementations listed in every services file of that name on the class path. */
	static List<String> services(String service) throws Exception {
		// Duplicates are kept, so a class listed in two service files is checked twice.
		List<String> names = new ArrayList<>();
		// `getResources` returns every matching file across all class path entries, not just the
		// first; `Collections.list` turns the `Enumeration` into a list for the loop.
		for (URL url : Collections.list(FunctionFamiliesTest.class.getClassLoader()
				.getResources("META-INF/services/" + service))) {
			try (BufferedReader in = new BufferedReader(
					new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
				// Each line is trimmed and blank lines are dropped, so indentation or trailing
				// spaces do not break `Class.forName`.
				in.lines().map(String::trim).filter(line -> !line.isEmpty()).forEach(names::add);
			}
		}
		return names;
	}

	@Test
	void mathAndXPathMath() {
		// Integer arguments 2 and 10 still give a double result, 1024.0.
		assertEquals(1024.0, ((Literal) call(XPATH_MATH + "pow", lit(2), lit(10))).doubleValue());
		assertEquals(3.0, ((Literal) call(MATHF.sqrt.stringValue(), lit(9.0))).doubleValue());
		assertEquals(Math.PI, ((Literal) call(XPATH_MATH + "pi")).doubleValue());
		// The tolerance allows for floating-point error in 10 raised to 2.
		assertEquals(100.0, ((Literal) call(XPATH_MATH + "exp10", lit(2))).doubleValue(), 1e-9);
		// Truncation goes toward zero, so decimal -2.7 becomes -2, and the next two assertions
		// show the decimal datatype is kept rather than widened to double.
		Literal truncated = (Literal) call(MATHF.trunc.stringValue(), VF.createLiteral("-2.7", CoreDatatype.XSD.DECIMAL));
		assertEquals("-2", truncated.getLabel());
		assertEquals(CoreDatatype.XSD.DECIMAL, truncated.getCoreDatatype());
		// A double argument stays a double: 2.7 truncates to 2.0.
		assertEquals(2.0, ((Literal) call(MATHF.trunc.stringValue(), lit(2.7))).doubleValue());
		// These three lines check two kinds of refusal: wrong arity (atan2 with one argument, pi
		// with one) and a string where a number is needed.
		assertThrows(ValueExprEvaluationException.class, () -> call(XPATH_MATH + "atan2", lit(1)));
		assertThrows(ValueExprEvaluationException.class, () -> call(XPATH_MATH + "pi", lit(1)));
		assertThrows(ValueExprEvaluationException.class, () -> call(XPATH_MATH + "sqrt", lit("nine")));
	}

	@Test
	void encoding() {
		assertEquals("aGk=", label(call(ENCF.base64Encode.stringValue(), lit("hi"))));
		// Decoding tolerates the embedded newline in the Base64 text.
		assertEquals("hi", label(call(ENCF.base64Decode.stringValue(), lit("aG\nk="))));
		assertEquals("6869", label(call(ENCF.toHex.stringValue(), lit("hi"))));
		assertEquals("hi", label(call(ENCF.fromHex.stringValue(), lit("6869"))));
		// An odd number of hex digits ("686") cannot form whole bytes and is refused.
		assertThrows(ValueExprEvaluationException.class, () -> call(ENCF.fromHex.stringValue(), lit("686")));
		// Characters outside 0-9 and a-f are refused.
		assertThrows(ValueExprEvaluationException.class, () -> call(ENCF.fromHex.stringValue(), lit("zz")));
		// The argument must be a literal; an IRI is refused.
		assertThrows(ValueExprEvaluationException.class,
				() -> call(ENCF.crc32.stringValue(), VF.createIRI("urn:x")));
		// The function is refused when called with one argument only.
		assertThrows(ValueExprEvaluationException.class, () -> call(ENCF.hmac.stringValue(), lit("m")));
	}

	@Test
	void arraysOfJsonText() {
		// The series includes both ends (1 to 3) and comes back as compact JSON array text with no
		// spaces.
		assertEquals("[1,2,3]", label(call(ARRAYF.generateSeries.stringValue(), lit(1), lit(3))));
		// Only top-level elements are counted, so the nested object counts as one: 1, "a" and the
		// object give 3.
		assertEquals("3", label(call(ARRAYF.arrayLength.stringValue(), lit("[1, \"a\", {\"b\": null}]"))));
		// Membership compares numbers by value, so JSON 1.0 matches integer 1.
		assertTrue(((Literal) call(ARRAYF.arrayContains.stringValue(), lit("[1.0, \"a\"]"), lit(1))).booleanValue());
		assertFalse(((Literal) call(ARRAYF.arrayContains.stringValue(), lit("[\"a\"]"), lit("b"))).booleanValue());
		// Truncated JSON, trailing content after the array and a top-level non-array ("7") are all
		// refused.
		assertThrows(ValueExprEvaluationException.class, () -> call(ARRAYF.arrayLength.stringValue(), lit("[1,")));
		assertThrows(ValueExprEvaluationException.class, () -> call(ARRAYF.arrayLength.stringValue(), lit("[1] 2")));
		assertThrows(ValueExprEvaluationException.class, () -> call(ARRAYF.arrayLength.stringValue(), lit("7")));
	}

	@Test
	void bitwiseDatetimeMisc() {
		// 12 & 10 is binary 1100 & 1010 = 1000, which is 8.
		assertEquals("8", label(call(BITF.bitAnd.stringValue(), lit(12), lit(10))));
		assertThrows(ValueExprEvaluationException.class, () -> call(BITF.bitAnd.stringValue(), lit(12)));
		// A non-integer argument such as double 1.5 is refused.
		assertThrows(ValueExprEvaluationException.class, () -> call(BITF.bitAnd.stringValue(), lit(1.5), lit(1)));
		// 2024 is a leap year, so 1 March is 31 + 29 + 1 = day 61.
		assertEquals("61",
				label(call(DTF.dayOfYear.stringValue(), VF.createLiteral("2024-03-01", CoreDatatype.XSD.DATE))));
		assertThrows(ValueExprEvaluationException.class, () -> call(DTF.dayOfYear.stringValue(), lit("March")));
		// Unequal arguments return the first one.
		assertEquals("a", label(call(MISCF.nullIf.stringValue(), lit("a"), lit("b"))));
		// The test expects an integer 1 compared with double 1.0 to raise an error rather than
		// return a result.
		assertThrows(ValueExprEvaluationException.class, () -> call(MISCF.nullIf.stringValue(), lit(1), lit(1.0)));
	}

	@Test
	void stringAndText() {
		// Pads on the left with "x" up to length 4.
		assertEquals("xxab", label(call(STRF.lpad.stringValue(), lit("ab"), lit(4), lit("x"))));
		// Without a pad argument a space is used, and the language tag of the input is kept.
		assertEquals(VF.createLiteral("  ab", "en"), call(STRF.lpad.stringValue(), VF.createLiteral("ab", "en"), lit(4)));
		// Position is 1-based: "b" in "abc" is 2. A plain string is accepted against an
		// English-tagged one.
		assertEquals("2", label(call(STRF.position.stringValue(), lit("b"), VF.createLiteral("abc", "en"))));
		// Two different language tags are incompatible and raise an error.
		assertThrows(ValueExprEvaluationException.class,
				() -> call(STRF.position.stringValue(), VF.createLiteral("b", "fr"), VF.createLiteral("abc", "en")));
		// The parts come back as JSON array text.
		assertEquals("[\"a\",\"b\"]", label(call(STRF.split.stringValue(), lit("a,b"), lit(","))));
		assertEquals("R163", label(call(TEXTF.soundex.stringValue(), lit("Robert"))));
		// Punctuation is dropped and only the words remain as tokens.
		assertEquals("[\"Hello\",\"world\"]", label(call(TEXTF.tokenize.stringValue(), lit("Hello, world!"))));
		assertThrows(ValueExprEvaluationException.class, () -> call(STRF.lpad.stringValue(), lit("ab")));
		assertThrows(ValueExprEvaluationException.class, () -> call(TEXTF.soundex.stringValue(), lit(7)));
	}

	@Test
	void windowPlaceholdersOnlyNameTheirIri() {
		// The window placeholder is registered under its IRI like any function.
		Function rank = FunctionRegistry.getInstance().get(WINF.rank.stringValue()).orElseThrow();
		assertEquals(Function.Determinism.VOLATILE, rank.getDeterminism());
		// Calling `evaluate` directly on the placeholder raises an error instead of computing a
		// value.
		assertThrows(ValueExprEvaluationException.class, () -> rank.evaluate(VF));
	}

	@Test
	void tupleFunctionsYieldRows() {
		TupleFunction unnest = TupleFunctionRegistry.getInstance().get(ARRAYF.unnestWithOrdinality.stringValue())
				.orElseThrow();
		List<String> rows = new ArrayList<>();
		// Try-with-resources closes the iteration even if an assertion inside fails.
		try (CloseableIteration<? extends List<? extends Value>> it = unnest.evaluate(VF, lit("[10, null, 30]"))) {
			// Each row is built as value then ordinal, and the two are joined with "@".
			it.forEachRemaining(row -> rows.add(label(row.get(0)) + "@" + label(row.get(1))));
		}
		// The JSON null produces no row, but ordinals still count it: 10 is 1 and 30 is 3, not 2.
		assertEquals(List.of("10@1", "30@3"), rows);
		// A null argument yields an empty iteration rather than an error.
		assertFalse(unnest.evaluate(VF, (Value) null).hasNext());
		// A JSON value that is not an array (here a string) is refused, as is a second argument.
		assertThrows(ValueExprEvaluationException.class, () -> unnest.evaluate(VF, lit("\"x\"")));
		assertThrows(ValueExprEvaluationException.class, () -> unnest.evaluate(VF, lit("[]"), lit("[]")));
	}
}
