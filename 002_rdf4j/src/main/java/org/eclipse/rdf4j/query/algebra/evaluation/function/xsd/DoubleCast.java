package org.eclipse.rdf4j.query.algebra.evaluation.function.xsd;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.model.datatypes.XMLDatatypeUtil;

/**
 * The cast to {@code xsd:double}: a string is read as a floating point number (with {@code INF}, {@code -INF} and
 * {@code NaN}), a boolean gives 1 or 0, a number keeps its value as near as the type allows.
 */
public class DoubleCast extends CastFunction {

	@Override
	CoreDatatype.XSD getXsdDatatype() {
		return CoreDatatype.XSD.DOUBLE;
	}

	@Override
	Literal convert(ValueFactory valueFactory, Literal literal, CoreDatatype.XSD from) {
		if (from == CoreDatatype.XSD.STRING) {
			return valueFactory.createLiteral(XMLDatatypeUtil.parseDouble(literal.getLabel()));
		}
		if (from == CoreDatatype.XSD.BOOLEAN) {
			return valueFactory.createLiteral((literal.booleanValue() ? 1.0 : 0.0));
		}
		if (from.isNumericDatatype()) {
			return valueFactory.createLiteral(literal.doubleValue());
		}
		return null;
	}
}
