/*
 * Tests how the value factory gives datatypes to literals made from Java values, language tags and
 * base directions, and how typed accessors parse and convert labels. They also cover how
 * XMLDatatypeUtil checks lexical forms against the range of each XML Schema datatype.
 */
package org.eclipse.rdf4j.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.model.datatypes.XMLDatatypeUtil;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.model.vocabulary.XSD;
import org.junit.jupiter.api.Test;

/**
 * Literal datatypes, typed values and the lexical rules of the XML Schema datatypes.
 */
class LiteralTypingTest {

	private static final ValueFactory VF = SimpleValueFactory.getInstance();

	@Test
	void javaValuesGetTheirDatatypeAndLexicalForm() {
		// The Java type picks the datatype: an int becomes xsd:int, while a BigInteger becomes
		// xsd:integer.
		assertEquals(CoreDatatype.XSD.INT, VF.createLiteral(42).getCoreDatatype());
		assertEquals(CoreDatatype.XSD.INTEGER, VF.createLiteral(BigInteger.TEN).getCoreDatatype());
		// 1E-6 is written in plain decimal notation, not in scientific form.
		assertEquals("0.000001", VF.createLiteral(new BigDecimal("1E-6")).getLabel());
		Literal infinite = VF.createLiteral(Double.NEGATIVE_INFINITY);
		// Negative infinity is labelled with the schema spelling -INF and reads back as the same
		// double.
		assertEquals("-INF", infinite.getLabel());
		assertEquals(Double.NEGATIVE_INFINITY, infinite.doubleValue());
		assertTrue(VF.createLiteral("true", XSD.BOOLEAN).booleanValue());
		// A datatype given by IRI is recognised as the core datatype.
		Literal typed = VF.createLiteral("7", VF.createIRI(XSD.NAMESPACE, "integer"));
		assertEquals(CoreDatatype.XSD.INTEGER, typed.getCoreDatatype());
		// An IRI that is not a known datatype yields CoreDatatype.NONE.
		assertEquals(CoreDatatype.NONE, VF.createLiteral("x", VF.createIRI("urn:own")).getCoreDatatype());
	}

	@Test
	void typedValuesReadTheLabelLikeTheSchemaDoes() {
		// Surrounding whitespace and a leading plus sign are accepted.
		assertEquals(42, VF.createLiteral(" +42\n", XSD.INT).intValue());
		// The scale is kept: BigDecimal.equals tells -1.50 apart from -1.5.
		assertEquals(new BigDecimal("-1.50"), VF.createLiteral("-1.50", XSD.DECIMAL).decimalValue());
		assertTrue(Double.isNaN(VF.createLiteral("NaN", XSD.DOUBLE).doubleValue()));
		// Besides true and false, the labels 1 and 0 are valid booleans.
		assertTrue(VF.createLiteral("1", XSD.BOOLEAN).booleanValue());
		assertFalse(VF.createLiteral("0", XSD.BOOLEAN).booleanValue());
		// Numbers convert across the numeric types; the integer readings drop a fraction.
		assertEquals(5L, VF.createLiteral("5.5", XSD.DECIMAL).longValue());
		// -2.9 becomes -2, so the conversion truncates toward zero.
		assertEquals(-2, VF.createLiteral("-2.9E0", XSD.DOUBLE).intValue());
		// Compared with compareTo because the converted value may carry a different scale than
		// 150.
		assertEquals(0, new BigDecimal("150").compareTo(VF.createLiteral("1.5E2", XSD.DOUBLE).decimalValue()));
		// INF has no decimal form, and 3000000000 is above the int maximum of 2147483647.
		assertThrows(NumberFormatException.class, () -> VF.createLiteral("INF", XSD.DOUBLE).decimalValue());
		assertThrows(NumberFormatException.class, () -> VF.createLiteral("3000000000", XSD.LONG).intValue());
		// A comma as decimal separator, Java's "Infinity" spelling and "yes" as a boolean are all
		// rejected.
		assertThrows(NumberFormatException.class, () -> VF.createLiteral("1,5", XSD.DECIMAL).doubleValue());
		assertThrows(NumberFormatException.class, () -> VF.createLiteral("Infinity", XSD.DOUBLE).doubleValue());
		assertThrows(IllegalArgumentException.class, () -> VF.createLiteral("yes", XSD.BOOLEAN).booleanValue());
	}

	@Test
	void languageAndDirectionSetTheDatatype() {
		Literal plain = VF.createLiteral("chat", "fr");
		assertEquals(CoreDatatype.RDF.LANGSTRING, plain.getCoreDatatype());
		// A language literal created without a direction reports NONE.
		assertEquals(Literal.BaseDirection.NONE, plain.getBaseDirection());
		// "--rtl" parses to RTL, and a direction switches the datatype to rdf:dirLangString.
		Literal directed = VF.createLiteral("שלום", "he", Literal.BaseDirection.fromString("--rtl"));
		assertEquals(CoreDatatype.RDF.DIRLANGSTRING, directed.getCoreDatatype());
		assertEquals(Literal.BaseDirection.RTL, directed.getBaseDirection());
		assertEquals("he", directed.getLanguage().orElseThrow());
		// The direction is written after the language tag.
		assertEquals("\"שלום\"@he--rtl", directed.toString());
		// An unknown direction and an empty language tag are both refused.
		assertThrows(IllegalArgumentException.class, () -> Literal.BaseDirection.fromString("--up"));
		assertThrows(IllegalArgumentException.class, () -> VF.createLiteral("x", ""));
	}

	@Test
	void validationFollowsEachDatatypesRange() {
		// xsd:byte spans -128 to 127.
		assertTrue(XMLDatatypeUtil.isValidValue("127", CoreDatatype.XSD.BYTE));
		assertFalse(XMLDatatypeUtil.isValidValue("128", CoreDatatype.XSD.BYTE));
		// This is 2^64 - 1, the top of the unsignedLong range.
		assertTrue(XMLDatatypeUtil.isValidValue("18446744073709551615", CoreDatatype.XSD.UNSIGNED_LONG));
		assertFalse(XMLDatatypeUtil.isValidValue("-1", CoreDatatype.XSD.UNSIGNED_INT));
		// positiveInteger starts at 1, so zero is outside it.
		assertFalse(XMLDatatypeUtil.isValidValue("0", CoreDatatype.XSD.POSITIVE_INTEGER));
		// Decimal allows missing integer digits, while integer rejects a trailing dot.
		assertTrue(XMLDatatypeUtil.isValidValue("-.5", CoreDatatype.XSD.DECIMAL));
		assertFalse(XMLDatatypeUtil.isValidValue("1.", CoreDatatype.XSD.INTEGER));
		assertTrue(XMLDatatypeUtil.isValidValue("-1.5E-3", CoreDatatype.XSD.FLOAT));
		// 2024 is a leap year, so February 29 is a valid date. It is not a dateTime because the
		// time part is missing, and month 13 never parses.
		assertTrue(XMLDatatypeUtil.isValidValue("2024-02-29", CoreDatatype.XSD.DATE));
		assertFalse(XMLDatatypeUtil.isValidValue("2024-02-29", CoreDatatype.XSD.DATETIME));
		assertFalse(XMLDatatypeUtil.isValidValue("2024-13-01", CoreDatatype.XSD.DATE));
		// dateTimeStamp requires a timezone offset.
		assertFalse(XMLDatatypeUtil.isValidValue("2024-01-01T00:00:00", CoreDatatype.XSD.DATETIMESTAMP));
		assertTrue(XMLDatatypeUtil.isValidValue("2024-01-01T00:00:00+02:00", CoreDatatype.XSD.DATETIMESTAMP));
		// Every duration part may appear, with fractional seconds. "P1DT" has a T with no time
		// part after it.
		assertTrue(XMLDatatypeUtil.isValidDuration("-P1Y2M3DT4H5M6.5S"));
		assertFalse(XMLDatatypeUtil.isValidDuration("P1DT"));
		// dayTimeDuration allows 36 hours but no months, and yearMonthDuration allows no days.
		assertTrue(XMLDatatypeUtil.isValidValue("PT36H", CoreDatatype.XSD.DAYTIMEDURATION));
		assertFalse(XMLDatatypeUtil.isValidValue("P1M", CoreDatatype.XSD.DAYTIMEDURATION));
		assertFalse(XMLDatatypeUtil.isValidValue("P1D", CoreDatatype.XSD.YEARMONTHDURATION));
		// Datatypes outside XML Schema have no lexical rules here.
		assertTrue(XMLDatatypeUtil.isValidValue("anything", VF.createIRI("urn:own")));
		// nonNegativeInteger counts as an integer datatype and decimal does not.
		assertTrue(XMLDatatypeUtil.isIntegerDatatype(XSD.NON_NEGATIVE_INTEGER));
		assertFalse(XMLDatatypeUtil.isIntegerDatatype(XSD.DECIMAL));
	}
}
