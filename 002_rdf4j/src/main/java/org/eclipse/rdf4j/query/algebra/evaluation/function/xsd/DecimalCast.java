package org.eclipse.rdf4j.query.algebra.evaluation.function.xsd;

import java.math.BigDecimal;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.model.datatypes.XMLDatatypeUtil;

/**
 * The cast to {@code xsd:decimal}: a string is read as a decimal (no exponent), a boolean gives 1 or 0, a finite
 * number keeps its value; NaN and the infinities are an error.
 */
public class DecimalCast extends CastFunction {

	@Override
	CoreDatatype.XSD getXsdDatatype() {
		return CoreDatatype.XSD.DECIMAL;
	}

	@Override
	Literal convert(ValueFactory valueFactory, Literal literal, CoreDatatype.XSD from) {
		if (from == CoreDatatype.XSD.STRING) {
			return valueFactory.createLiteral(XMLDatatypeUtil.parseDecimal(literal.getLabel()));
		}
		if (from == CoreDatatype.XSD.BOOLEAN) {
			return valueFactory.createLiteral(literal.booleanValue() ? BigDecimal.ONE : BigDecimal.ZERO);
		}
		if (from.isIntegerDatatype()) {
			return valueFactory.createLiteral(new BigDecimal(literal.integerValue()));
		}
		if (from.isFloatingPointDatatype()) {
			double value = literal.doubleValue();
			if (!Double.isFinite(value)) {
				throw new ArithmeticException("not a finite number: " + literal);
			}
			return valueFactory.createLiteral(BigDecimal.valueOf(value));
		}
		return null;
	}
}
