/*
 * Evaluates SPARQL comparisons and arithmetic on values decoded from the LMDB store, and hands off
 * to rdf4j's generic QueryEvaluationUtil only where the native rules cannot decide. compareValues
 * is the main path: it checks for decode errors, then triple terms, then numeric pairs, then the
 * native ordering of IRIs and compatible string literals, then RDF term equality, and finally
 * literal ordering. Each result is three-valued through LmdbNativeTruth, and compareAsBoolean
 * turns ERROR into null. compute does numeric arithmetic, promoting in the order double, float,
 * decimal, integer. Apart from the shared value factory the class holds no state.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Objects;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.query.algebra.Compare;
import org.eclipse.rdf4j.query.algebra.MathExpr;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.util.QueryEvaluationUtil;

@Experimental
final class LmdbNativeExpressionOps {
    private LmdbNativeExpressionOps() {
    }

    /**
     * Used only by asLiteral, to rebuild rdf4j literals for the QueryEvaluationUtil calls.
     */
    private static final ValueFactory TERM_FACTORY = SimpleValueFactory.getInstance();

    /**
     * Maps the three-valued result onto a nullable Boolean: ERROR becomes null, and TRUE or FALSE
     * become the matching Boolean.
     */
    static Boolean compareAsBoolean(LmdbNativeValueCodec.DecodedValue left,
            LmdbNativeValueCodec.DecodedValue right, Compare.CompareOp operator, boolean strict) {
        var truth = compareValues(left, right, operator, strict);
        return truth == LmdbNativeTruth.ERROR ? null : truth == LmdbNativeTruth.TRUE;
    }

    static Integer compareDecoded(LmdbNativeValueCodec.DecodedValue left, LmdbNativeValueCodec.DecodedValue right) {
        if (left.error() || right.error()) {
            return null;
        }
        return nativeCompare(left, right);
    }

    static LmdbNativeTruth compareValues(LmdbNativeValueCodec.DecodedValue left,
            LmdbNativeValueCodec.DecodedValue right, Compare.CompareOp operator, boolean strict) {
        if (left.error() || right.error()) {
            return LmdbNativeTruth.ERROR;
        }
        // triple terms are compared through the generic value comparison
        if (left.triple() || right.triple()) {
            // A ValueExprEvaluationException from the generic comparison, for example on
            // incomparable types, becomes ERROR instead of propagating.
            try {
                return QueryEvaluationUtil.compare(LmdbNativeValueCodec.toValue(left),
                        LmdbNativeValueCodec.toValue(right), operator, strict)
                                ? LmdbNativeTruth.TRUE
                                : LmdbNativeTruth.FALSE;
            } catch (ValueExprEvaluationException e) {
                return LmdbNativeTruth.ERROR;
            }
        }
        // Numeric pairs never yield ERROR here, and promotion happens in compareNumericValues.
        // With Java operators a NaN makes every operator false except NE.
        if (left.numeric() && right.numeric()) {
            return compareNumericValues(left, right, operator)
                    ? LmdbNativeTruth.TRUE
                    : LmdbNativeTruth.FALSE;
        }
        // The native order decides equality for any pair nativeCompare accepts, but it decides
        // ordering only for orderableNatively pairs. Two IRIs can therefore be tested with EQ, but
        // IRI < IRI falls through to the final ERROR.
        boolean equality = operator == Compare.CompareOp.EQ || operator == Compare.CompareOp.NE;
        Integer natural = nativeCompare(left, right);
        if (natural != null && (equality || orderableNatively(left, right))) {
            boolean result = switch (operator) {
                case EQ -> natural == 0;
                case NE -> natural != 0;
                case LT -> natural < 0;
                case LE -> natural <= 0;
                case GT -> natural > 0;
                case GE -> natural >= 0;
            };
            return result ? LmdbNativeTruth.TRUE : LmdbNativeTruth.FALSE;
        }
        // Equality that the native order could not settle, such as an IRI against a literal, goes
        // to RDF term equality and does not become ERROR.
        if (equality) {
            return rdfTermCompare(left, right, operator, strict);
        }
        // Ordering between literals with no native order, for example language-tagged ones, is
        // delegated. EQ and NE cannot arrive here because of the return above.
        if (left.literal() && right.literal()) {
            try {
                boolean result = switch (operator) {
                    case LT -> QueryEvaluationUtil.compareLiteralsLT(asLiteral(left), asLiteral(right), strict);
                    case LE -> QueryEvaluationUtil.compareLiteralsLE(asLiteral(left), asLiteral(right), strict);
                    case GT -> QueryEvaluationUtil.compareLiteralsGT(asLiteral(left), asLiteral(right), strict);
                    case GE -> QueryEvaluationUtil.compareLiteralsGE(asLiteral(left), asLiteral(right), strict);
                    case EQ, NE -> throw new IllegalStateException("equality already handled: " + operator);
                };
                return result ? LmdbNativeTruth.TRUE : LmdbNativeTruth.FALSE;
            } catch (ValueExprEvaluationException e) {
                return LmdbNativeTruth.ERROR;
            }
        }
        // Ordering that involves any non-literal, such as an IRI or a blank node, is an error.
        return LmdbNativeTruth.ERROR;
    }

    /**
     * Allows native ordering only for numerics or for string literals without a language tag.
     * Language-tagged strings are ordered through QueryEvaluationUtil.
     */
    private static boolean orderableNatively(LmdbNativeValueCodec.DecodedValue left,
            LmdbNativeValueCodec.DecodedValue right) {
        if (left.numeric() && right.numeric()) {
            return true;
        }
        return left.stringLiteral() && right.stringLiteral()
                && left.language().isEmpty() && right.language().isEmpty();
    }

    /**
     * Literal pairs use the generic EQ/NE rules, which can throw on incompatible literals and so
     * give ERROR. Any other pair is equal only when both have the same literal and IRI flags and
     * equal string values. An IRI against a literal with the same text is therefore unequal, never
     * an error.
     */
    private static LmdbNativeTruth rdfTermCompare(LmdbNativeValueCodec.DecodedValue left,
            LmdbNativeValueCodec.DecodedValue right, Compare.CompareOp operator, boolean strict) {
        if (left.literal() && right.literal()) {
            try {
                boolean equal = operator == Compare.CompareOp.EQ
                        ? QueryEvaluationUtil.compareLiteralsEQ(asLiteral(left), asLiteral(right), strict)
                        : QueryEvaluationUtil.compareLiteralsNE(asLiteral(left), asLiteral(right), strict);
                return equal ? LmdbNativeTruth.TRUE : LmdbNativeTruth.FALSE;
            } catch (ValueExprEvaluationException e) {
                return LmdbNativeTruth.ERROR;
            }
        }
        boolean equal = left.literal() == right.literal()
                && left.iri() == right.iri()
                && Objects.equals(left.stringValue(), right.stringValue());
        // For EQ this yields equal, and for NE it yields the negation.
        return (operator == Compare.CompareOp.EQ) == equal
                ? LmdbNativeTruth.TRUE
                : LmdbNativeTruth.FALSE;
    }

    /**
     * A language tag takes precedence over a datatype IRI, and a base direction is attached only
     * when it is not NONE. A value with neither a tag nor a datatype IRI becomes a literal built
     * from its label alone.
     */
    private static Literal asLiteral(LmdbNativeValueCodec.DecodedValue value) {
        if (value.language().isPresent()) {
            if (value.baseDirection() != Literal.BaseDirection.NONE) {
                return TERM_FACTORY.createLiteral(value.label(),
                        value.language().get(), value.baseDirection());
            }
            return TERM_FACTORY.createLiteral(value.label(), value.language().get());
        }
        if (value.datatypeIri() != null) {
            return TERM_FACTORY.createLiteral(value.label(), TERM_FACTORY.createIRI(value.datatypeIri()));
        }
        return TERM_FACTORY.createLiteral(value.label());
    }

    static boolean compatibleStringLiteralArguments(LmdbNativeValueCodec.DecodedValue arg1,
            LmdbNativeValueCodec.DecodedValue arg2) {
        boolean secondSimple = arg2.language().isEmpty() && arg2.coreDatatype() == CoreDatatype.XSD.STRING;
        if (arg1.language().isEmpty()) {
            return arg1.coreDatatype() == CoreDatatype.XSD.STRING && secondSimple;
        }
        if (secondSimple) {
            return true;
        }
        if (arg2.language().isEmpty() || !arg1.language().get().equalsIgnoreCase(arg2.language().get())) {
            return false;
        }
        // Directed and undirected language strings are never compatible with each other, even when
        // their tags match.
        boolean firstDirected = arg1.coreDatatype() == CoreDatatype.RDF.DIRLANGSTRING;
        boolean secondDirected = arg2.coreDatatype() == CoreDatatype.RDF.DIRLANGSTRING;
        if (firstDirected != secondDirected) {
            return false;
        }
        return !firstDirected || arg1.baseDirection() == arg2.baseDirection();
    }

    static LmdbNativeNumericValue compute(LmdbNativeNumericValue left, LmdbNativeNumericValue right,
            MathExpr.MathOp op) {
        // coreDatatype may be null, and asXSDDatatypeOrNull gives null for non-XSD types, so
        // either check can leave the type null.
        CoreDatatype.XSD leftType = left.coreDatatype == null ? null : left.coreDatatype.asXSDDatatypeOrNull();
        CoreDatatype.XSD rightType = right.coreDatatype == null ? null : right.coreDatatype.asXSDDatatypeOrNull();
        boolean anyDouble = leftType == CoreDatatype.XSD.DOUBLE || rightType == CoreDatatype.XSD.DOUBLE;
        boolean anyFloat = leftType == CoreDatatype.XSD.FLOAT || rightType == CoreDatatype.XSD.FLOAT;
        // Uses double when either side is xsd:double, or when a floating operand exists but
        // neither side is xsd:float. So float + integer stays float, while float + double becomes
        // double.
        if (anyDouble || ((left.floating || right.floating) && !anyFloat)) {
            // Floating operands carry doubleValue, and all other operands are read from their
            // BigDecimal.
            double l = left.floating ? left.doubleValue : left.decimal.doubleValue();
            double r = right.floating ? right.doubleValue : right.decimal.doubleValue();
            return switch (op) {
                case PLUS -> LmdbNativeNumericValue.floating(l + r);
                case MINUS -> LmdbNativeNumericValue.floating(l - r);
                case MULTIPLY -> LmdbNativeNumericValue.floating(l * r);
                // Division by zero here follows IEEE rules and yields infinity or NaN, not ERROR.
                case DIVIDE -> LmdbNativeNumericValue.floating(l / r);
            };
        }
        if (anyFloat) {
            float l = left.floating ? (float) left.doubleValue : left.decimal.floatValue();
            float r = right.floating ? (float) right.doubleValue : right.decimal.floatValue();
            return switch (op) {
                case PLUS -> LmdbNativeNumericValue.floating(l + r, CoreDatatype.XSD.FLOAT);
                case MINUS -> LmdbNativeNumericValue.floating(l - r, CoreDatatype.XSD.FLOAT);
                case MULTIPLY -> LmdbNativeNumericValue.floating(l * r, CoreDatatype.XSD.FLOAT);
                case DIVIDE -> LmdbNativeNumericValue.floating(l / r, CoreDatatype.XSD.FLOAT);
            };
        }
        // Division always takes the decimal path, so integer 7 / 2 gives decimal 3.5 and not an
        // integer.
        boolean decimalArithmetic = leftType == CoreDatatype.XSD.DECIMAL
                || rightType == CoreDatatype.XSD.DECIMAL
                || op == MathExpr.MathOp.DIVIDE;
        try {
            // Neither side is xsd:decimal and the operator is not DIVIDE. The result is always
            // typed xsd:integer, for example 2 + 3 gives integer 5.
            if (!decimalArithmetic) {
                BigInteger l = left.decimal.toBigInteger();
                BigInteger r = right.decimal.toBigInteger();
                BigInteger result = switch (op) {
                    case PLUS -> l.add(r);
                    case MINUS -> l.subtract(r);
                    case MULTIPLY -> l.multiply(r);
                    // Unreachable, because DIVIDE always sets decimalArithmetic.
                    case DIVIDE -> throw new IllegalStateException("integer division promotes to decimal");
                };
                return LmdbNativeNumericValue.decimal(new BigDecimal(result), CoreDatatype.XSD.INTEGER);
            }
            return switch (op) {
                case PLUS -> LmdbNativeNumericValue.decimal(left.decimal.add(right.decimal));
                case MINUS -> LmdbNativeNumericValue.decimal(left.decimal.subtract(right.decimal));
                case MULTIPLY -> LmdbNativeNumericValue.decimal(left.decimal.multiply(right.decimal));
                case DIVIDE -> {
                    // A zero divisor gives the ERROR value instead of an exception.
                    if (right.decimal.signum() == 0) {
                        yield LmdbNativeNumericValue.ERROR;
                    }
                    BigDecimal result;
                    try {
                        // Exact division, which throws when the quotient does not terminate, as
                        // with 1 / 3.
                        result = left.decimal.divide(right.decimal, MathContext.UNLIMITED);
                    } catch (ArithmeticException e) {
                        // non-terminating expansion: round at a fixed scale instead
                        result = left.decimal.setScale(24, RoundingMode.HALF_UP)
                                .divide(right.decimal, RoundingMode.HALF_UP);
                    }
                    yield LmdbNativeNumericValue.decimal(result);
                }
            };
        } catch (ArithmeticException e) {
            // Any other ArithmeticException from the decimal or integer operations also becomes
            // ERROR.
            return LmdbNativeNumericValue.ERROR;
        }
    }

    /**
     * IRIs compare by their string values, and compatible string literals compare by label only,
     * both in String.compareTo order, which uses UTF-16 code units. Null means the pair has no
     * native order.
     */
    private static Integer nativeCompare(LmdbNativeValueCodec.DecodedValue left,
            LmdbNativeValueCodec.DecodedValue right) {
        if (left.numeric() && right.numeric()) {
            return compareNumeric(left, right);
        }
        if (left.iri() && right.iri()) {
            return left.stringValue().compareTo(right.stringValue());
        }
        if (left.stringLiteral() && right.stringLiteral() && compatibleStringLiterals(left, right)) {
            return left.label().compareTo(right.label());
        }
        return null;
    }

    private static boolean compatibleStringLiterals(LmdbNativeValueCodec.DecodedValue left,
            LmdbNativeValueCodec.DecodedValue right) {
        if (left.language().isEmpty() && right.language().isEmpty()) {
            return left.coreDatatype() == right.coreDatatype();
        }
        return left.language().map(l -> right.language().map(l::equalsIgnoreCase).orElse(false))
                .orElse(false)
                && left.coreDatatype() == right.coreDatatype()
                && left.baseDirection() == right.baseDirection();
    }

    /**
     * When neither side is floating, BigDecimal.compareTo is exact and ignores scale, so 1.0
     * equals 1. Otherwise values are promoted to double if either side is xsd:double, or to float
     * if not, so decimal 0.1 and float 0.1 compare equal. Double.compare and Float.compare rank
     * NaN above everything and treat NaN as equal to itself.
     */
    private static int compareNumeric(LmdbNativeValueCodec.DecodedValue left,
            LmdbNativeValueCodec.DecodedValue right) {
        if (left.floatingValue() == null && right.floatingValue() == null) {
            return left.decimalValue().compareTo(right.decimalValue());
        }
        if (promotesToDouble(left, right)) {
            return Double.compare(promoteToDouble(left), promoteToDouble(right));
        }
        return Float.compare(promoteToFloat(left), promoteToFloat(right));
    }

    /**
     * Uses the same promotion as compareNumeric but applies Java operators, so NaN EQ NaN is false
     * and -0.0 EQ 0.0 is true.
     */
    private static boolean compareNumericValues(LmdbNativeValueCodec.DecodedValue left,
            LmdbNativeValueCodec.DecodedValue right, Compare.CompareOp operator) {
        if (left.floatingValue() == null && right.floatingValue() == null) {
            int comparison = left.decimalValue().compareTo(right.decimalValue());
            return compareOrdering(comparison, operator);
        }
        if (promotesToDouble(left, right)) {
            double l = promoteToDouble(left);
            double r = promoteToDouble(right);
            return compareDoubleValues(l, r, operator);
        }
        float l = promoteToFloat(left);
        float r = promoteToFloat(right);
        return compareFloatValues(l, r, operator);
    }

    /**
     * Only xsd:double triggers double precision, and floating values of any other type are
     * compared as float.
     */
    private static boolean promotesToDouble(LmdbNativeValueCodec.DecodedValue left,
            LmdbNativeValueCodec.DecodedValue right) {
        return left.coreDatatype().asXSDDatatypeOrNull() == CoreDatatype.XSD.DOUBLE
                || right.coreDatatype().asXSDDatatypeOrNull() == CoreDatatype.XSD.DOUBLE;
    }

    private static double promoteToDouble(LmdbNativeValueCodec.DecodedValue value) {
        return value.floatingValue() != null
                ? value.floatingValue().doubleValue()
                : value.decimalValue().doubleValue();
    }

    private static float promoteToFloat(LmdbNativeValueCodec.DecodedValue value) {
        return value.floatingValue() != null
                ? value.floatingValue().floatValue()
                : value.decimalValue().floatValue();
    }

    private static boolean compareDoubleValues(double left, double right, Compare.CompareOp operator) {
        return switch (operator) {
            case EQ -> left == right;
            case NE -> left != right;
            case LT -> left < right;
            case LE -> left <= right;
            case GT -> left > right;
            case GE -> left >= right;
        };
    }

    private static boolean compareFloatValues(float left, float right, Compare.CompareOp operator) {
        return switch (operator) {
            case EQ -> left == right;
            case NE -> left != right;
            case LT -> left < right;
            case LE -> left <= right;
            case GT -> left > right;
            case GE -> left >= right;
        };
    }

    private static boolean compareOrdering(int comparison, Compare.CompareOp operator) {
        return switch (operator) {
            case EQ -> comparison == 0;
            case NE -> comparison != 0;
            case LT -> comparison < 0;
            case LE -> comparison <= 0;
            case GT -> comparison > 0;
            case GE -> comparison >= 0;
        };
    }

}
