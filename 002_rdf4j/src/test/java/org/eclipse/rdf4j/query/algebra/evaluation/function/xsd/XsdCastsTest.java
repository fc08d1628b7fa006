/*
 * Tests the XML Schema casts, each registered under the IRI of its target datatype and called with
 * one argument. The checks cover conversions between numbers, booleans, strings, IRIs, dates and
 * dateTimes, with the lexical forms and datatypes expected. A parameterized test feeds plain
 * strings that fall outside each target type, and a final test covers tagged, ill-formed and
 * uncastable arguments.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.xsd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.FunctionRegistry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The XML Schema casts, called by the IRI of their datatype through the registry.
 */
class XsdCastsTest {

	private static final ValueFactory VF = SimpleValueFactory.getInstance();

	/**
	 * The function IRI is the target datatype's IRI, so casting to xsd:int looks up the xsd:int
	 * IRI.
	 */
	private static Value cast(CoreDatatype.XSD target, Value arg) {
		return FunctionRegistry.getInstance().get(target.getIri().stringValue()).orElseThrow().evaluate(VF, arg);
	}

	private static Literal lit(String label, CoreDatatype.XSD datatype) {
		return VF.createLiteral(label, datatype);
	}

	@Test
	void convertBetweenTypes() {
		// Surrounding spaces and the plus sign are removed: " +12 " becomes int 12.
		assertEquals(lit("12", CoreDatatype.XSD.INT), cast(CoreDatatype.XSD.INT, VF.createLiteral(" +12 ")));
		// Double -3.9 truncates toward zero to integer -3.
		assertEquals(lit("-3", CoreDatatype.XSD.INTEGER), cast(CoreDatatype.XSD.INTEGER, VF.createLiteral(-3.9)));
		// Boolean true casts to 1, and to 1.0 as a double further down.
		assertEquals(lit("1", CoreDatatype.XSD.BYTE), cast(CoreDatatype.XSD.BYTE, VF.createLiteral(true)));
		assertEquals(VF.createLiteral(new BigDecimal("2.5")), cast(CoreDatatype.XSD.DECIMAL, VF.createLiteral(2.5)));
		// "-INF" is read as negative infinity.
		assertEquals(VF.createLiteral(Double.NEGATIVE_INFINITY),
				cast(CoreDatatype.XSD.DOUBLE, VF.createLiteral("-INF")));
		assertEquals(VF.createLiteral(1.5f), cast(CoreDatatype.XSD.FLOAT, VF.createLiteral(new BigDecimal("1.5"))));
		assertEquals(VF.createLiteral(1.0), cast(CoreDatatype.XSD.DOUBLE, VF.createLiteral(true)));
		// NaN casts to false.
		assertEquals(VF.createLiteral(false), cast(CoreDatatype.XSD.BOOLEAN, VF.createLiteral(Double.NaN)));
		assertEquals(VF.createLiteral("7"), cast(CoreDatatype.XSD.STRING, VF.createLiteral(BigInteger.valueOf(7))));
		// An IRI casts to its own string.
		assertEquals(VF.createLiteral("urn:x"), cast(CoreDatatype.XSD.STRING, VF.createIRI("urn:x")));
		// A date becomes midnight on that day with the same Z timezone.
		assertEquals(lit("2020-02-29T00:00:00Z", CoreDatatype.XSD.DATETIME),
				cast(CoreDatatype.XSD.DATETIME, lit("2020-02-29Z", CoreDatatype.XSD.DATE)));
		// A dateTime becomes its date, keeping the -05:00 offset and dropping the time.
		assertEquals(lit("2020-02-29-05:00", CoreDatatype.XSD.DATE),
				cast(CoreDatatype.XSD.DATE, lit("2020-02-29T10:11:12-05:00", CoreDatatype.XSD.DATETIME)));
	}

	/**
	 * Each row is a target local name and a plain label outside that type. For example 256 exceeds
	 * an unsigned byte's 255, 40000 exceeds a short's 32767, and 4294967296 is 2^32. Also, 1e3 is
	 * not a decimal lexical form, 30 February does not exist, and a dateTime needs a time part.
	 */
	@ParameterizedTest
	@CsvSource({ "unsignedByte, 256", "short, 40000", "positiveInteger, 0", "negativeInteger, 0",
			"nonNegativeInteger, -1", "nonPositiveInteger, 1", "unsignedShort, -1", "unsignedInt, 4294967296",
			"unsignedLong, -5", "long, 9223372036854775808", "integer, 1.5", "decimal, 1e3", "boolean, yes",
			"date, 2020-02-30", "dateTime, 2020-01-01", "double, abc", "float, 1..0" })
	void refuseValuesOutsideTheTargetType(String target, String label) {
		// The label is passed as a plain string literal, so each row checks the cast from text.
		Value function = VF.createLiteral(label);
		// The IRI is formed from the XSD namespace plus the local name from the row.
		assertThrows(ValueExprEvaluationException.class, () -> FunctionRegistry.getInstance()
				.get(CoreDatatype.XSD.NAMESPACE + target).orElseThrow().evaluate(VF, function));
	}

	@Test
	void refuseTaggedInvalidAndUncastableArguments() {
		// A language-tagged string cannot be cast even to xsd:string.
		assertThrows(ValueExprEvaluationException.class,
				() -> cast(CoreDatatype.XSD.STRING, VF.createLiteral("a", "en")));
		// An xsd:integer whose label is not a number is refused.
		assertThrows(ValueExprEvaluationException.class,
				() -> cast(CoreDatatype.XSD.INTEGER, lit("abc", CoreDatatype.XSD.INTEGER)));
		// NaN has no decimal value and is refused, and a date cannot become an integer.
		assertThrows(ValueExprEvaluationException.class,
				() -> cast(CoreDatatype.XSD.DECIMAL, VF.createLiteral(Double.NaN)));
		assertThrows(ValueExprEvaluationException.class,
				() -> cast(CoreDatatype.XSD.INTEGER, lit("2020-01-01", CoreDatatype.XSD.DATE)));
		// A blank node cannot be cast.
		assertThrows(ValueExprEvaluationException.class, () -> cast(CoreDatatype.XSD.INT, VF.createBNode()));
	}
}
