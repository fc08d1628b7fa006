package org.eclipse.rdf4j.query.algebra.evaluation.function.xsd;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.model.datatypes.XMLDatatypeUtil;

/**
 * The cast to {@code xsd:date}: a string must be a valid date; an {@code xsd:dateTime} keeps its date and time zone.
 */
public class DateCast extends CastFunction {

	@Override
	CoreDatatype.XSD getXsdDatatype() {
		return CoreDatatype.XSD.DATE;
	}

	@Override
	Literal convert(ValueFactory valueFactory, Literal literal, CoreDatatype.XSD from) {
		String label = XMLDatatypeUtil.collapseWhiteSpace(literal.getLabel());
		if (from == CoreDatatype.XSD.DATETIME || from == CoreDatatype.XSD.DATETIMESTAMP) {
			label = label.substring(0, label.indexOf('T')) + label.substring(zoneStart(label));
		} else if (from != CoreDatatype.XSD.STRING) {
			return null;
		}
		if (!XMLDatatypeUtil.isValidValue(label, CoreDatatype.XSD.DATE)) {
			throw new IllegalArgumentException("not a date: " + label);
		}
		return valueFactory.createLiteral(label, CoreDatatype.XSD.DATE);
	}

	/** Where the time zone of a date or date-time lexical form begins: its length when it has none. */
	static int zoneStart(String label) {
		if (label.endsWith("Z")) {
			return label.length() - 1;
		}
		int sign = label.length() - 6;
		return sign > 0 && (label.charAt(sign) == '+' || label.charAt(sign) == '-') && label.charAt(sign + 3) == ':'
				? sign
				: label.length();
	}
}
