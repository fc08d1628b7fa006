/*
 * Computes SPARQL arithmetic on two numeric literals, choosing the result type by promotion: a
 * double operand gives a double, otherwise a float operand gives a float, otherwise two integer
 * types are added, subtracted or multiplied exactly as BigInteger, and all remaining cases go
 * through BigDecimal. Both operands are first checked by numericType. The form without a value
 * factory uses SimpleValueFactory.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.model.datatypes.XMLDatatypeUtil;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.query.algebra.MathExpr.MathOp;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;

/**
 * SPARQL's arithmetic operators on numeric literals, with XPath's type promotion: integer, decimal, float, double.
 * Integer division gives a decimal; an integer or decimal division by zero is an error.
 */
public final class MathUtil {

	/** The precision of a decimal division whose quotient doesn't terminate. */
	private static final MathContext DIVISION = MathContext.DECIMAL128;

	private MathUtil() {
	}

	public static Literal compute(Literal left, Literal right, MathOp op) throws ValueExprEvaluationException {
		return compute(left, right, op, SimpleValueFactory.getInstance());
	}

	public static Literal compute(Literal left, Literal right, MathOp op, ValueFactory vf)
			throws ValueExprEvaluationException {
		CoreDatatype.XSD ld = numericType(left);
		CoreDatatype.XSD rd = numericType(right);
		// Floating-point division by zero follows Java's operators and gives infinity or NaN, not
		// an error.
		if (ld == CoreDatatype.XSD.DOUBLE || rd == CoreDatatype.XSD.DOUBLE) {
			return vf.createLiteral(compute(left.doubleValue(), right.doubleValue(), op));
		}
		if (ld == CoreDatatype.XSD.FLOAT || rd == CoreDatatype.XSD.FLOAT) {
			// Floats are widened to double for the operation and narrowed back, so a float plus an
			// integer yields a float literal.
			return vf.createLiteral((float) compute(left.floatValue(), right.floatValue(), op));
		}
		// Division is left out so that 1 / 2 of two integers falls through to BigDecimal and
		// yields 0.5, not 0.
		if (op != MathOp.DIVIDE && ld.isIntegerDatatype() && rd.isIntegerDatatype()) {
			BigInteger a = left.integerValue();
			BigInteger b = right.integerValue();
			return vf.createLiteral(switch (op) {
			case PLUS -> a.add(b);
			case MINUS -> a.subtract(b);
			default -> a.multiply(b);
			});
		}
		BigDecimal a = left.decimalValue();
		BigDecimal b = right.decimalValue();
		BigDecimal result = switch (op) {
		case PLUS -> a.add(b);
		case MINUS -> a.subtract(b);
		case MULTIPLY -> a.multiply(b);
		case DIVIDE -> {
			if (b.signum() == 0) {
				throw new ValueExprEvaluationException("division by zero");
			}
			// Exact division is tried first; a quotient such as 1 / 3 doesn't terminate, so it
			// throws and is redone rounded to 34 significant digits.
			try {
				yield a.divide(b);
			} catch (ArithmeticException nonTerminating) {
				yield a.divide(b, DIVISION);
			}
		}
		};
		return vf.createLiteral(result);
	}

	private static double compute(double a, double b, MathOp op) {
		return switch (op) {
		case PLUS -> a + b;
		case MINUS -> a - b;
		case MULTIPLY -> a * b;
		case DIVIDE -> a / b;
		};
	}

	/**
	 * Fails on a non-XSD or non-numeric datatype and on an ill-formed label, such as "abc" typed
	 * as xsd:integer.
	 */
	private static CoreDatatype.XSD numericType(Literal literal) {
		CoreDatatype.XSD datatype = literal.getCoreDatatype().asXSDDatatypeOrNull();
		if (datatype == null || !datatype.isNumericDatatype()
				|| !XMLDatatypeUtil.isValidValue(literal.getLabel(), datatype)) {
			throw new ValueExprEvaluationException("not a number: " + literal);
		}
		return datatype;
	}
}
