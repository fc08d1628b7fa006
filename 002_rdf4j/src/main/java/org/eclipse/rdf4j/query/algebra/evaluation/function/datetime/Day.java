package org.eclipse.rdf4j.query.algebra.evaluation.function.datetime;

import javax.xml.datatype.XMLGregorianCalendar;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.FN;

/**
 * SPARQL {@code DAY} ({@code fn:day-from-dateTime}): the day of a date and time, as an {@code xsd:integer}.
 */
public class Day extends DateTimePart {

	@Override
	public String getURI() {
		return FN.DAY_FROM_DATETIME.stringValue();
	}

	@Override
	Literal part(ValueFactory valueFactory, Literal literal, XMLGregorianCalendar calendar) {
		return integer(valueFactory, literal, calendar.getDay());
	}
}
