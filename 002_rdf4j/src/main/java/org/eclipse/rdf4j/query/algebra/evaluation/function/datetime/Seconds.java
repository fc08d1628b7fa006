/*
 * Reads the seconds field of a calendar literal that DateTimePart has already validated and
 * parsed, adds any fractional part, and returns the sum as an xsd:decimal literal.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.datetime;

import java.math.BigDecimal;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.XMLGregorianCalendar;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.FN;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * SPARQL {@code SECONDS} ({@code fn:seconds-from-dateTime}): the seconds of a date and time with their fraction, as
 * an {@code xsd:decimal}.
 */
public class Seconds extends DateTimePart {

	@Override
	public String getURI() {
		return FN.SECONDS_FROM_DATETIME.stringValue();
	}

	@Override
	Literal part(ValueFactory valueFactory, Literal literal, XMLGregorianCalendar calendar) {
		// A value without a seconds field, such as an xsd:date, makes getSecond return
		// FIELD_UNDEFINED, so it fails here instead of yielding a number.
		if (calendar.getSecond() == DatatypeConstants.FIELD_UNDEFINED) {
			throw FunctionArgs.typeError(this, literal, "a literal with seconds");
		}
		// The fraction is null when none is written; a label ending in 12:30:07.25 gives 7 plus
		// 0.25, so 7.25.
		BigDecimal fraction = calendar.getFractionalSecond();
		BigDecimal seconds = BigDecimal.valueOf(calendar.getSecond());
		return valueFactory.createLiteral(fraction == null ? seconds : seconds.add(fraction));
	}
}
