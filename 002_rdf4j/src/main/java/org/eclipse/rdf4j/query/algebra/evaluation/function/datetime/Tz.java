package org.eclipse.rdf4j.query.algebra.evaluation.function.datetime;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.datatype.XMLGregorianCalendar;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.datatypes.XMLDatatypeUtil;
import org.eclipse.rdf4j.model.vocabulary.FN;

/**
 * SPARQL {@code TZ}: the time zone of a date and time as written, such as {@code Z} or {@code -05:00}, as a simple
 * literal; the empty string when it has none.
 */
public class Tz extends DateTimePart {

	private static final Pattern ZONE = Pattern.compile("(Z|[+-]\\d\\d:\\d\\d)$");

	@Override
	public String getURI() {
		return FN.NAMESPACE + "tz";
	}

	@Override
	Literal part(ValueFactory valueFactory, Literal literal, XMLGregorianCalendar calendar) {
		Matcher zone = ZONE.matcher(XMLDatatypeUtil.collapseWhiteSpace(literal.getLabel()));
		return valueFactory.createLiteral(zone.find() ? zone.group(1) : "");
	}
}
