package org.eclipse.rdf4j.query.algebra.evaluation.function.xsd;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.model.datatypes.XMLDatatypeUtil;

/**
 * The cast to {@code xsd:dateTime}: a string must be a valid date and time; an {@code xsd:date} becomes its
 * midnight, with its time zone.
 */
public class DateTimeCast extends CastFunction {

	@Override
	CoreDatatype.XSD getXsdDatatype() {
		return CoreDatatype.XSD.DATETIME;
	}

	@Override
	Literal convert(ValueFactory valueFactory, Literal literal, CoreDatatype.XSD from) {
		String label = XMLDatatypeUtil.collapseWhiteSpace(literal.getLabel());
		if (from == CoreDatatype.XSD.DATE) {
			int zone = DateCast.zoneStart(label);
			label = label.substring(0, zone) + "T00:00:00" + label.substring(zone);
		} else if (from != CoreDatatype.XSD.STRING && from != CoreDatatype.XSD.DATETIMESTAMP) {
			return null;
		}
		if (!XMLDatatypeUtil.isValidValue(label, CoreDatatype.XSD.DATETIME)) {
			throw new IllegalArgumentException("not a dateTime: " + label);
		}
		return valueFactory.createLiteral(label, CoreDatatype.XSD.DATETIME);
	}
}
