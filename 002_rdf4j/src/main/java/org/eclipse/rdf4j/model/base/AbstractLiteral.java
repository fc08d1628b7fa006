package org.eclipse.rdf4j.model.base;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Optional;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.datatypes.XMLDatatypeUtil;

/**
 * Base of literal implementations. Two literals are equal when their labels, datatypes, languages (compared without
 * case) and base directions are equal; the hash depends on the label and datatype only. The typed accessors parse the
 * label.
 */
public abstract class AbstractLiteral implements Literal {

	private static final long serialVersionUID = 1L;

	@Override
	public CoreDatatype getCoreDatatype() {
		return CoreDatatype.from(getDatatype());
	}

	@Override
	public BaseDirection getBaseDirection() {
		return BaseDirection.NONE;
	}

	@Override
	public boolean booleanValue() {
		return XMLDatatypeUtil.parseBoolean(getLabel());
	}

	@Override
	public int intValue() {
		try {
			return XMLDatatypeUtil.parseInt(getLabel());
		} catch (NumberFormatException e) {
			return (int) exact(integerValue(), Integer.MIN_VALUE, Integer.MAX_VALUE);
		}
	}

	@Override
	public long longValue() {
		try {
			return XMLDatatypeUtil.parseLong(getLabel());
		} catch (NumberFormatException e) {
			return exact(integerValue(), Long.MIN_VALUE, Long.MAX_VALUE);
		}
	}

	/**
	 * The integer part of the number: a decimal or floating point label is truncated towards zero.
	 */
	@Override
	public BigInteger integerValue() {
		try {
			return XMLDatatypeUtil.parseInteger(getLabel());
		} catch (NumberFormatException e) {
			return decimalValue().toBigInteger();
		}
	}

	/**
	 * The exact value of an integer, decimal or finite floating point label; INF and NaN have none.
	 */
	@Override
	public BigDecimal decimalValue() {
		try {
			return XMLDatatypeUtil.parseDecimal(getLabel());
		} catch (NumberFormatException e) {
			// Validates the floating point form; its special values have no decimal value.
			XMLDatatypeUtil.parseDouble(getLabel());
			String label = XMLDatatypeUtil.collapseWhiteSpace(getLabel());
			if (label.endsWith("INF") || label.equals("NaN")) {
				throw new NumberFormatException("Not a finite number: " + getLabel());
			}
			return new BigDecimal(label.startsWith("+") ? label.substring(1) : label);
		}
	}

	private long exact(BigInteger value, long min, long max) {
		if (value.bitLength() > 63 || value.longValue() < min || value.longValue() > max) {
			throw new NumberFormatException("Out of range: " + getLabel());
		}
		return value.longValue();
	}

	@Override
	public float floatValue() {
		return XMLDatatypeUtil.parseFloat(getLabel());
	}

	@Override
	public double doubleValue() {
		return XMLDatatypeUtil.parseDouble(getLabel());
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof Literal literal)) {
			return false;
		}
		if (!getLabel().equals(literal.getLabel()) || !getDatatype().equals(literal.getDatatype())) {
			return false;
		}
		Optional<String> language = getLanguage();
		Optional<String> otherLanguage = literal.getLanguage();
		if (language.isPresent() != otherLanguage.isPresent()) {
			return false;
		}
		return (language.isEmpty() || language.get().equalsIgnoreCase(otherLanguage.get()))
				&& getBaseDirection() == literal.getBaseDirection();
	}

	@Override
	public int hashCode() {
		return getLabel().hashCode() * 31 + getDatatype().hashCode();
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder(getLabel().length() + 2);
		result.append('"').append(getLabel()).append('"');
		Optional<String> language = getLanguage();
		if (language.isPresent()) {
			result.append('@').append(language.get()).append(getBaseDirection());
		} else if (getCoreDatatype() != CoreDatatype.XSD.STRING) {
			result.append("^^<").append(getDatatype().stringValue()).append('>');
		}
		return result.toString();
	}
}
