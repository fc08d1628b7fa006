/*
 * Tests the SPARQL date and time functions by calling them by local name under the FN namespace
 * through the function registry. They are applied to one dateTime with an offset and one without,
 * checking the values and datatypes they return and the refusals for wrong types, absent parts and
 * wrong arity.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.datetime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.model.vocabulary.FN;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.FunctionRegistry;
import org.junit.jupiter.api.Test;

/**
 * SPARQL's date and time functions, called by IRI through the registry.
 */
class DateTimeFunctionsTest {

	private static final ValueFactory VF = SimpleValueFactory.getInstance();

	/**
	 * Has fractional seconds and a -05:00 offset, so every part, the timezone included, is
	 * present.
	 */
	private static final Literal ZONED = VF.createLiteral("2011-01-10T14:45:13.815-05:00", CoreDatatype.XSD.DATETIME);

	/**
	 * Has no timezone.
	 */
	private static final Literal FLOATING = VF.createLiteral("2011-01-10T14:45:13", CoreDatatype.XSD.DATETIME);

	private static Value call(String name, Value... args) {
		return FunctionRegistry.getInstance().get(FN.NAMESPACE + name).orElseThrow().evaluate(VF, args);
	}

	@Test
	void readThePartsOfADateTime() {
		// Year, month and minutes come back as xsd:integer.
		assertEquals(VF.createLiteral(BigInteger.valueOf(2011)), call("year-from-dateTime", ZONED));
		assertEquals(VF.createLiteral(BigInteger.valueOf(1)), call("month-from-dateTime", ZONED));
		assertEquals(VF.createLiteral(BigInteger.valueOf(45)), call("minutes-from-dateTime", ZONED));
		// Seconds keep their fraction as a decimal, 13.815.
		assertEquals(VF.createLiteral(new BigDecimal("13.815")), call("seconds-from-dateTime", ZONED));
		// The offset comes back as a dayTimeDuration, -PT5H.
		assertEquals(VF.createLiteral("-PT5H", CoreDatatype.XSD.DAYTIMEDURATION),
				call("timezone-from-dateTime", ZONED));
		// `tz` returns the offset as plain text, and an empty string when there is no timezone.
		assertEquals(VF.createLiteral("-05:00"), call("tz", ZONED));
		assertEquals(VF.createLiteral(""), call("tz", FLOATING));
		assertEquals(CoreDatatype.XSD.DATETIME, ((Literal) call("now")).getCoreDatatype());
	}

	@Test
	void refuseOtherValuesAndMissingParts() {
		// Unlike `tz`, timezone-from-dateTime refuses a value with no timezone.
		assertThrows(ValueExprEvaluationException.class, () -> call("timezone-from-dateTime", FLOATING));
		// A plain string holding a dateTime is refused; the datatype must be xsd:dateTime.
		assertThrows(ValueExprEvaluationException.class,
				() -> call("year-from-dateTime", VF.createLiteral("2011-01-10T14:45:13")));
		// An xsd:date has no hours, so it is refused.
		assertThrows(ValueExprEvaluationException.class,
				() -> call("hours-from-dateTime", VF.createLiteral("2011-01-10", CoreDatatype.XSD.DATE)));
		assertThrows(ValueExprEvaluationException.class, () -> call("day-from-dateTime", ZONED, ZONED));
	}
}
