package org.eclipse.rdf4j.query.algebra.evaluation.function.xsd;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.model.datatypes.XMLDatatypeUtil;

/**
 * The cast to {@code xsd:boolean}: a string must be {@code true}, {@code false}, {@code 1} or {@code 0}; a number is
 * false when it is zero or NaN, else true.
 */
public class BooleanCast extends CastFunction {

	@Override
	CoreDatatype.XSD getXsdDatatype() {
		return CoreDatatype.XSD.BOOLEAN;
	}

	@Override
	Literal convert(ValueFactory valueFactory, Literal literal, CoreDatatype.XSD from) {
		if (from == CoreDatatype.XSD.STRING) {
			return valueFactory.createLiteral(XMLDatatypeUtil.parseBoolean(literal.getLabel()));
		}
		if (from.isNumericDatatype()) {
			double value = literal.doubleValue();
			return valueFactory.createLiteral(value != 0.0 && !Double.isNaN(value));
		}
		return null;
	}
}
