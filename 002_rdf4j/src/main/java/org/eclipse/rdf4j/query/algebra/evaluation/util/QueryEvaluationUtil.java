package org.eclipse.rdf4j.query.algebra.evaluation.util;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.model.datatypes.XMLDatatypeUtil;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;

/**
 * Value comparison and effective boolean value, as SPARQL defines them.
 */
public final class QueryEvaluationUtil {

	private QueryEvaluationUtil() {
	}

	/**
	 * The effective boolean value: a boolean's value, a string's non-emptiness, a number's being neither zero nor
	 * NaN; an ill-typed boolean or number is false, and any other value is an error.
	 */
	public static boolean getEffectiveBooleanValue(Value value) throws ValueExprEvaluationException {
		if (value instanceof Literal literal) {
			if (QueryEvaluationUtility.isStringLiteral(literal)) {
				return !literal.getLabel().isEmpty();
			}
			CoreDatatype.XSD datatype = literal.getCoreDatatype().asXSDDatatypeOrNull();
			if (datatype == CoreDatatype.XSD.BOOLEAN || datatype != null && datatype.isNumericDatatype()) {
				if (!XMLDatatypeUtil.isValidValue(literal.getLabel(), datatype)) {
					return false;
				}
				if (datatype == CoreDatatype.XSD.BOOLEAN) {
					return literal.booleanValue();
				}
				double d = literal.doubleValue();
				return d != 0.0 && !Double.isNaN(d);
			}
		}
		throw new ValueExprEvaluationException("no effective boolean value: " + value);
	}

	/**
	 * SPARQL {@code =}: numbers, booleans and strings compare by value; other literals are equal only
	 * as the same term, and two different literals whose values can't be compared are an error. IRIs and blank
	 * nodes compare as terms.
	 */
	public static boolean compareEQ(Value left, Value right) throws ValueExprEvaluationException {
		if (!(left instanceof Literal l) || !(right instanceof Literal r)) {
			return left.equals(right);
		}
		CoreDatatype.XSD ld = l.getCoreDatatype().asXSDDatatypeOrNull();
		CoreDatatype.XSD rd = r.getCoreDatatype().asXSDDatatypeOrNull();
		boolean valid = ld != null && rd != null && XMLDatatypeUtil.isValidValue(l.getLabel(), ld)
				&& XMLDatatypeUtil.isValidValue(r.getLabel(), rd);
		if (valid && ld.isNumericDatatype() && rd.isNumericDatatype()) {
			double a = l.doubleValue();
			double b = r.doubleValue();
			return Double.isFinite(a) && Double.isFinite(b) ? l.decimalValue().compareTo(r.decimalValue()) == 0
					: a == b;
		}
		if (valid && ld == CoreDatatype.XSD.BOOLEAN && rd == ld) {
			return l.booleanValue() == r.booleanValue();
		}
		if (QueryEvaluationUtility.isStringLiteral(l) && QueryEvaluationUtility.isStringLiteral(r)) {
			return l.getLabel().equals(r.getLabel()) && l.getLanguage().map(lang -> lang.toLowerCase())
					.equals(r.getLanguage().map(lang -> lang.toLowerCase()));
		}
		if (l.equals(r)) {
			return true;
		}
		throw new ValueExprEvaluationException("cannot compare " + left + " and " + right);
	}
}
