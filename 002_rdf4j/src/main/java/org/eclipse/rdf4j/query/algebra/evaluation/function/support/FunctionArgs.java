package org.eclipse.rdf4j.query.algebra.evaluation.function.support;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.model.datatypes.XMLDatatypeUtil;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.Function;
import org.eclipse.rdf4j.query.algebra.evaluation.util.QueryEvaluationUtil;
import org.eclipse.rdf4j.query.algebra.evaluation.util.QueryEvaluationUtility;

/**
 * Typed argument access and result helpers shared by function implementations.
 * <p>
 * Centralises the type-error conventions: an invalid argument is reported as a {@link ValueExprEvaluationException}.
 */
@InternalUseOnly
public final class FunctionArgs {

	private FunctionArgs() {
	}

	/**
	 * Numeric operand kind in XPath numeric type promotion order (the declaration order is the promotion order).
	 */
	public enum NumericKind {
		/**
		 * Order matters: promote compares ordinals, so inserting or reordering constants changes
		 * every promotion result.
		 */
		INTEGER,
		DECIMAL,
		FLOAT,
		DOUBLE;

		/** Numeric type promotion: the wider of the two kinds. */
		public NumericKind promote(final NumericKind other) {
			// Ties keep this. For example, INTEGER.promote(FLOAT) is FLOAT, and
			// DECIMAL.promote(DECIMAL) is DECIMAL.
			return this.ordinal() >= other.ordinal() ? this : other;
		}
	}

	/** Throws unless {@code args} has exactly {@code expected} elements. */
	public static void arity(final Function function, final Value[] args, final int expected) {
		if (args.length != expected) {
			throw new ValueExprEvaluationException(
					function.getURI() + " requires " + expected + " argument(s), got " + args.length);
		}
	}

	/** Throws unless {@code args} has between {@code min} and {@code max} (inclusive) elements. */
	public static void arity(final Function function, final Value[] args, final int min, final int max) {
		if (args.length < min || args.length > max) {
			throw new ValueExprEvaluationException(
					function.getURI() + " requires between " + min + " and " + max + " arguments, got " + args.length);
		}
	}

	/** Creates the canonical invalid-argument-type error of {@code function}. */
	public static ValueExprEvaluationException typeError(final Function function, final Value arg,
			final String expected) {
		// Returned rather than thrown so callers can write "throw typeError(...)" and the compiler
		// sees the branch end.
		return new ValueExprEvaluationException(
				"Invalid argument for " + function.getURI() + ": expected " + expected + " but got " + arg);
	}

	/** Returns {@code arg} if it's a string literal (plain, {@code xsd:string} or language-tagged), else errors. */
	public static Literal stringLiteral(final Function function, final Value arg) {
		if (arg instanceof Literal literal && QueryEvaluationUtility.isStringLiteral(literal)) {
			return literal;
		}
		throw typeError(function, arg, "a string literal");
	}

	/** Returns the lexical form of a string literal argument. */
	public static String string(final Function function, final Value arg) {
		return stringLiteral(function, arg).getLabel();
	}

	/** Returns the lexical form of any literal argument. */
	public static String lexical(final Function function, final Value arg) {
		if (arg instanceof Literal literal) {
			return literal.getLabel();
		}
		throw typeError(function, arg, "a literal");
	}

	/**
	 * Builds a literal with the given lexical form that has the same kind (language tag, datatype) as
	 * {@code source}.
	 */
	public static Literal sameKind(final String lexical, final Literal source, final ValueFactory vf) {
		return QueryEvaluationUtility.createStringLiteralOfSameKind(lexical, source, vf);
	}

	/**
	 * Builds literals (one per string) with the same kind as {@code source}.
	 */
	public static List<Literal> sameKind(final List<String> strings, final Literal source, final ValueFactory vf) {
		// The output has the same order and size as strings, and an empty input gives an empty
		// list.
		final List<Literal> literals = new ArrayList<>(strings.size());
		for (final String string : strings) {
			literals.add(sameKind(string, source, vf));
		}
		return literals;
	}

	/** Returns {@code arg} if it's a numeric literal, else errors. */
	public static Literal numericLiteral(final Function function, final Value arg) {
		if (arg instanceof Literal literal) {
			final CoreDatatype datatype = literal.getCoreDatatype();
			// The cast is reached only for XSD datatypes, because isXSDDatatype is checked first.
			if (datatype.isXSDDatatype() && ((CoreDatatype.XSD) datatype).isNumericDatatype()) {
				// Lexically invalid literals of numeric datatypes (e.g. "abc"^^xsd:double) are errors too
				if (XMLDatatypeUtil.isValidValue(literal.getLabel(), datatype)) {
					return literal;
				}
				throw typeError(function, arg, "a well-formed numeric literal");
			}
		}
		throw typeError(function, arg, "a numeric literal");
	}

	/** The XPath numeric kind of an already-validated numeric literal. */
	public static NumericKind numericKind(final Literal literal) {
		// Precondition: the literal has passed numericLiteral, and a non-XSD datatype fails this
		// cast. Every numeric XSD type other than double, float and decimal (xsd:integer and its
		// subtypes) falls through to INTEGER.
		final CoreDatatype.XSD datatype = (CoreDatatype.XSD) literal.getCoreDatatype();
		if (datatype == CoreDatatype.XSD.DOUBLE) {
			return NumericKind.DOUBLE;
		}
		if (datatype == CoreDatatype.XSD.FLOAT) {
			return NumericKind.FLOAT;
		}
		if (datatype == CoreDatatype.XSD.DECIMAL) {
			return NumericKind.DECIMAL;
		}
		return NumericKind.INTEGER;
	}

	/** Extracts a numeric argument as a {@code double}. */
	public static double toDouble(final Function function, final Value arg) {
		final Literal literal = numericLiteral(function, arg);
		try {
			return literal.doubleValue();
		} catch (NumberFormatException e) {
			throw typeError(function, arg, "a valid numeric literal");
		}
	}

	/**
	 * Extracts a numeric argument as an exact (arbitrary precision) decimal.
	 */
	public static BigDecimal toDecimal(final Function function, final Value arg) {
		final Literal literal = numericLiteral(function, arg);
		try {
			// Integer kinds are read through integerValue and wrapped as a BigDecimal with scale
			// 0.
			return numericKind(literal) == NumericKind.INTEGER
					? new BigDecimal(literal.integerValue())
					: literal.decimalValue();
		} catch (NumberFormatException | ArithmeticException e) {
			// e.g. double INF or NaN: not a decimal
			throw typeError(function, arg, "a finite numeric literal");
		}
	}

	/** Whether {@code arg} is a literal whose datatype is an XSD integer type (xsd:integer and its subtypes). */
	public static boolean isIntegerLiteral(final Value arg) {
		if (arg instanceof Literal literal) {
			final CoreDatatype datatype = literal.getCoreDatatype();
			return datatype.isXSDDatatype() && ((CoreDatatype.XSD) datatype).isIntegerDatatype();
		}
		return false;
	}

	/** Extracts an integer argument as a {@link BigInteger}; non-integer literals are a type error. */
	public static BigInteger toBigInteger(final Function function, final Value arg) {
		if (isIntegerLiteral(arg)) {
			try {
				// numericLiteral still runs here, so a lexically invalid integer such as
				// "1.5"^^xsd:integer is rejected as not well-formed before integerValue is tried.
				return numericLiteral(function, arg).integerValue();
			} catch (NumberFormatException e) {
				throw typeError(function, arg, "a valid integer literal");
			}
		}
		throw typeError(function, arg, "an integer literal");
	}

	/**
	 * Extracts an integer argument as a {@code long}. Non-integer literals (including decimals and doubles) are a type
	 * error; integers outside the {@code long} range are an error.
	 */
	public static long toLong(final Function function, final Value arg) {
		if (isIntegerLiteral(arg)) {
			try {
				// longValueExact throws ArithmeticException for values outside the long range,
				// which becomes a type error here. Type errors from toBigInteger pass through
				// unchanged.
				return toBigInteger(function, arg).longValueExact();
			} catch (ArithmeticException e) {
				throw typeError(function, arg, "an integer literal in long range");
			}
		}
		throw typeError(function, arg, "an integer literal");
	}

	/** Extracts an integer argument as an {@code int}; errors if it does not fit. */
	public static int toInt(final Function function, final Value arg) {
		final long value = toLong(function, arg);
		// Example: 3000000000 is a valid long but exceeds Integer.MAX_VALUE (2147483647), so it
		// errors instead of wrapping on the cast.
		if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
			throw typeError(function, arg, "an integer literal in int range");
		}
		return (int) value;
	}

	/** Extracts an argument as a {@code boolean} via its effective boolean value. */
	public static boolean toBoolean(final Function function, final Value arg) {
		try {
			return QueryEvaluationUtil.getEffectiveBooleanValue(arg);
		} catch (ValueExprEvaluationException e) {
			throw typeError(function, arg, "a value with an effective boolean value");
		}
	}

	/**
	 * The number of code points (characters, surrogate-aware) in {@code s}.
	 */
	public static int codePointLength(final String s) {
		return s.codePointCount(0, s.length());
	}

	/**
	 * The part of {@code s} spanning code points {@code begin} (inclusive) to {@code end} (exclusive), in code-point
	 * indexing. Indices are clamped to the string, so negative values start at the beginning.
	 */
	public static String substringByCodePoints(final String s, final int begin, final int end) {
		final int length = s.length();
		final int cpLength = s.codePointCount(0, length);
		// Clamping makes out-of-range requests return a shorter or empty string instead of
		// throwing. The b >= e test also covers begin past the end and end at or below zero.
		final int b = Math.max(begin, 0);
		final int e = Math.min(end, cpLength);
		if (b >= e) {
			return "";
		}
		if (cpLength == length) { // no surrogate pairs: code point indices equal char indices
			return s.substring(b, e);
		}
		final int beginIndex = s.offsetByCodePoints(0, b);
		// Offsetting from beginIndex walks only e - b code points instead of rescanning from 0.
		final int endIndex = s.offsetByCodePoints(beginIndex, e - b);
		return s.substring(beginIndex, endIndex);
	}

	/**
	 * Creates a numeric literal of the given XPath {@code kind} from an exact decimal result: decimals and integers
	 * stay exact, floats and doubles are created from the rounded value.
	 */
	public static Literal createNumeric(final ValueFactory vf, final BigDecimal value, final NumericKind kind) {
		return switch (kind) {
			// toBigIntegerExact throws ArithmeticException when the value has a nonzero fraction,
			// such as 1.5, so INTEGER results must be integral.
			case INTEGER -> vf.createLiteral(value.toBigIntegerExact());
			case DECIMAL -> vf.createLiteral(value);
			// Float and double results can lose precision; for example, 0.1 has no exact binary
			// form.
			case FLOAT -> vf.createLiteral(value.floatValue());
			default -> vf.createLiteral(value.doubleValue());
		};
	}
}
