package org.eclipse.rdf4j.query.algebra.evaluation.util;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.TripleTerm;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.model.datatypes.XMLDatatypeUtil;
import org.eclipse.rdf4j.query.algebra.Compare.CompareOp;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;

/**
 * Value comparison and effective boolean value, as SPARQL defines them.
 */
public final class QueryEvaluationUtil {

	private static final DatatypeFactory DATATYPES;

	static {
		try {
			DATATYPES = DatatypeFactory.newInstance();
		} catch (DatatypeConfigurationException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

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

	/** {@link #compareEQ(Value, Value)} in the given mode: see {@link #compareLiterals}. */
	public static boolean compareEQ(Value left, Value right, boolean strict) throws ValueExprEvaluationException {
		return compare(left, right, CompareOp.EQ, strict);
	}

	/** {@link #compare(Value, Value, CompareOp, boolean)} in strict mode. */
	public static boolean compare(Value left, Value right, CompareOp operator) throws ValueExprEvaluationException {
		return compare(left, right, operator, true);
	}

	/**
	 * A SPARQL comparison operator. Literals compare by {@link #compareLiterals}; triple terms are equal when their
	 * parts are; other terms are equal only as the same term, and can't be ordered.
	 */
	public static boolean compare(Value left, Value right, CompareOp operator, boolean strict)
			throws ValueExprEvaluationException {
		if (left instanceof Literal l && right instanceof Literal r) {
			return compareLiterals(l, r, operator, strict);
		}
		if (operator == CompareOp.EQ || operator == CompareOp.NE) {
			boolean equal = left instanceof TripleTerm lt && right instanceof TripleTerm rt
					? lt.getSubject().equals(rt.getSubject()) && lt.getPredicate().equals(rt.getPredicate())
							&& compare(lt.getObject(), rt.getObject(), CompareOp.EQ, strict)
					: left.equals(right);
			return equal == (operator == CompareOp.EQ);
		}
		throw new ValueExprEvaluationException("cannot order " + left + " and " + right);
	}

	public static boolean compareLiteralsEQ(Literal left, Literal right, boolean strict)
			throws ValueExprEvaluationException {
		return compareLiterals(left, right, CompareOp.EQ, strict);
	}

	public static boolean compareLiteralsNE(Literal left, Literal right, boolean strict)
			throws ValueExprEvaluationException {
		return compareLiterals(left, right, CompareOp.NE, strict);
	}

	public static boolean compareLiteralsLT(Literal left, Literal right, boolean strict)
			throws ValueExprEvaluationException {
		return compareLiterals(left, right, CompareOp.LT, strict);
	}

	public static boolean compareLiteralsLE(Literal left, Literal right, boolean strict)
			throws ValueExprEvaluationException {
		return compareLiterals(left, right, CompareOp.LE, strict);
	}

	public static boolean compareLiteralsGT(Literal left, Literal right, boolean strict)
			throws ValueExprEvaluationException {
		return compareLiterals(left, right, CompareOp.GT, strict);
	}

	public static boolean compareLiteralsGE(Literal left, Literal right, boolean strict)
			throws ValueExprEvaluationException {
		return compareLiterals(left, right, CompareOp.GE, strict);
	}

	/**
	 * Compares two literals by value: numbers (NaN is unequal to everything), simple strings, booleans and
	 * {@code xsd:dateTime}; outside strict mode also the other calendar types and the durations. Language-tagged
	 * strings are only (un)equal. Literals that can't be compared by value are equal only as the same term; for
	 * {@code =} and {@code !=} outside strict mode, two valid literals of different known datatypes, or a
	 * language-tagged and another literal, are unequal; everything else is an error.
	 */
	public static boolean compareLiterals(Literal left, Literal right, CompareOp operator, boolean strict)
			throws ValueExprEvaluationException {
		boolean equality = operator == CompareOp.EQ || operator == CompareOp.NE;
		CoreDatatype.XSD ld = left.getCoreDatatype().asXSDDatatypeOrNull();
		CoreDatatype.XSD rd = right.getCoreDatatype().asXSDDatatypeOrNull();
		boolean valid = ld != null && rd != null && XMLDatatypeUtil.isValidValue(left.getLabel(), ld)
				&& XMLDatatypeUtil.isValidValue(right.getLabel(), rd);
		Integer order = null;
		if (valid && ld.isNumericDatatype() && rd.isNumericDatatype()) {
			double a = left.doubleValue();
			double b = right.doubleValue();
			if (Double.isNaN(a) || Double.isNaN(b)) {
				return operator == CompareOp.NE;
			}
			order = Double.isFinite(a) && Double.isFinite(b) ? left.decimalValue().compareTo(right.decimalValue())
					: Double.compare(a, b);
		} else if (ld == CoreDatatype.XSD.STRING && rd == CoreDatatype.XSD.STRING) {
			order = left.getLabel().compareTo(right.getLabel());
		} else if (left.getLanguage().isPresent() && right.getLanguage().isPresent()) {
			if (!equality) {
				throw new ValueExprEvaluationException("cannot order " + left + " and " + right);
			}
			order = left.equals(right) ? 0 : 1;
		} else if (valid && ld == CoreDatatype.XSD.BOOLEAN && rd == ld) {
			order = Boolean.compare(left.booleanValue(), right.booleanValue());
		} else if (valid && ld.isCalendarDatatype() && rd.isCalendarDatatype()
				&& (ld == rd || isDateTime(ld) && isDateTime(rd))
				&& (!strict || isDateTime(ld))) {
			order = calendarOrder(DATATYPES.newXMLGregorianCalendar(left.getLabel().trim())
					.compare(DATATYPES.newXMLGregorianCalendar(right.getLabel().trim())), left, right);
		} else if (valid && !strict && ld.isDurationDatatype() && rd.isDurationDatatype()) {
			order = calendarOrder(DATATYPES.newDuration(left.getLabel().trim())
					.compare(DATATYPES.newDuration(right.getLabel().trim())), left, right);
		}
		if (order == null) {
			if (left.equals(right)) {
				order = 0;
			} else if (equality && !strict && (valid && ld != rd
					|| left.getLanguage().isPresent() != right.getLanguage().isPresent())) {
				order = 1;
			} else {
				throw new ValueExprEvaluationException("cannot compare " + left + " and " + right);
			}
		}
		int c = order;
		return switch (operator) {
		case EQ -> c == 0;
		case NE -> c != 0;
		case LT -> c < 0;
		case LE -> c <= 0;
		case GT -> c > 0;
		case GE -> c >= 0;
		};
	}

	private static boolean isDateTime(CoreDatatype.XSD datatype) {
		return datatype == CoreDatatype.XSD.DATETIME || datatype == CoreDatatype.XSD.DATETIMESTAMP;
	}

	private static int calendarOrder(int relation, Literal left, Literal right) {
		return switch (relation) {
		case DatatypeConstants.LESSER -> -1;
		case DatatypeConstants.EQUAL -> 0;
		case DatatypeConstants.GREATER -> 1;
		default -> throw new ValueExprEvaluationException("indeterminate order of " + left + " and " + right);
		};
	}
}
