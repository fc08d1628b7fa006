package org.eclipse.rdf4j.query.algebra.evaluation.function.xsd;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.model.datatypes.XMLDatatypeUtil;

/**
 * The cast to {@code xsd:float}: a string is read as a floating point number (with {@code INF}, {@code -INF} and
 * {@code NaN}), a boolean gives 1 or 0, a number keeps its value as near as the type allows.
 */
public class FloatCast extends CastFunction {

	@Override
	CoreDatatype.XSD getXsdDatatype() {
		return CoreDatatype.XSD.FLOAT;
	}

	@Override
	Literal convert(ValueFactory valueFactory, Literal literal, CoreDatatype.XSD from) {
		if (from == CoreDatatype.XSD.STRING) {
			return valueFactory.createLiteral((float) XMLDatatypeUtil.parseDouble(literal.getLabel()));
		}
		if (from == CoreDatatype.XSD.BOOLEAN) {
			return valueFactory.createLiteral((float) (literal.booleanValue() ? 1 : 0));
		}
		if (from.isNumericDatatype()) {
			return valueFactory.createLiteral((float) literal.doubleValue());
		}
		return null;
	}
}
