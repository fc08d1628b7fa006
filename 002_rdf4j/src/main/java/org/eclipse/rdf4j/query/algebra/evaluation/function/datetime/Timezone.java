package org.eclipse.rdf4j.query.algebra.evaluation.function.datetime;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.XMLGregorianCalendar;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.model.vocabulary.FN;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * SPARQL {@code TIMEZONE} ({@code fn:timezone-from-dateTime}): the time zone of a date and time as an
 * {@code xsd:dayTimeDuration}, such as {@code -PT5H} or {@code PT0S}; a value without a time zone is an error.
 */
public class Timezone extends DateTimePart {

	@Override
	public String getURI() {
		return FN.NAMESPACE + "timezone-from-dateTime";
	}

	@Override
	Literal part(ValueFactory valueFactory, Literal literal, XMLGregorianCalendar calendar) {
		int offset = calendar.getTimezone();
		if (offset == DatatypeConstants.FIELD_UNDEFINED) {
			throw FunctionArgs.typeError(this, literal, "a literal with a time zone");
		}
		int minutes = Math.abs(offset);
		StringBuilder duration = new StringBuilder(offset < 0 ? "-PT" : "PT");
		if (minutes / 60 > 0) {
			duration.append(minutes / 60).append('H');
		}
		if (minutes % 60 > 0) {
			duration.append(minutes % 60).append('M');
		}
		if (minutes == 0) {
			duration.append("0S");
		}
		return valueFactory.createLiteral(duration.toString(), CoreDatatype.XSD.DAYTIMEDURATION);
	}
}
