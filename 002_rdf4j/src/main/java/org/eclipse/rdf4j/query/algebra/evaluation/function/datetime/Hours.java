package org.eclipse.rdf4j.query.algebra.evaluation.function.datetime;

import javax.xml.datatype.XMLGregorianCalendar;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.FN;

/**
 * SPARQL {@code HOURS} ({@code fn:hours-from-dateTime}): the hours of a date and time, as an {@code xsd:integer}.
 */
public class Hours extends DateTimePart {

	@Override
	public String getURI() {
		return FN.HOURS_FROM_DATETIME.stringValue();
	}

	@Override
	Literal part(ValueFactory valueFactory, Literal literal, XMLGregorianCalendar calendar) {
		return integer(valueFactory, literal, calendar.getHour());
	}
}
