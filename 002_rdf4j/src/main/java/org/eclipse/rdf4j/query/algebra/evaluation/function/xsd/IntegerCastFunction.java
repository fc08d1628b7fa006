package org.eclipse.rdf4j.query.algebra.evaluation.function.xsd;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.model.datatypes.XMLDatatypeUtil;

/**
 * Base of the casts to {@code xsd:integer} and its derived types: a string is read as an integer, a boolean gives 1
 * or 0, a number loses its fraction; the result must lie in the target type's range.
 */
abstract class IntegerCastFunction extends CastFunction {

	@Override
	Literal convert(ValueFactory valueFactory, Literal literal, CoreDatatype.XSD from) {
		BigInteger value;
		if (from == CoreDatatype.XSD.STRING) {
			value = XMLDatatypeUtil.parseInteger(literal.getLabel());
		} else if (from == CoreDatatype.XSD.BOOLEAN) {
			value = literal.booleanValue() ? BigInteger.ONE : BigInteger.ZERO;
		} else if (from.isIntegerDatatype()) {
			value = literal.integerValue();
		} else if (from == CoreDatatype.XSD.DECIMAL) {
			value = literal.decimalValue().toBigInteger();
		} else if (from.isFloatingPointDatatype()) {
			value = BigDecimal.valueOf(literal.doubleValue()).toBigInteger();
		} else {
			return null;
		}
		String label = value.toString();
		if (!XMLDatatypeUtil.isValidValue(label, getXsdDatatype())) {
			throw new ArithmeticException("out of range: " + label);
		}
		return valueFactory.createLiteral(label, getXsdDatatype());
	}
}
