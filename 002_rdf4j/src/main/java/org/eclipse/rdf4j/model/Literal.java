package org.eclipse.rdf4j.model;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Optional;

import org.eclipse.rdf4j.model.base.CoreDatatype;

/**
 * An RDF literal: a label with a datatype, and for language-tagged strings a language and a base direction. The typed
 * accessors read the label by the XML Schema lexical rules and throw {@link IllegalArgumentException} when it holds no
 * value of the requested type; the numeric ones read any integer, decimal or floating point label, and the integer
 * ones drop a fraction.
 */
public interface Literal extends Value {

	/**
	 * The base direction of a language-tagged string. {@link #NONE} for every literal without one.
	 */
	enum BaseDirection {
		NONE(""),
		LTR("--ltr"),
		RTL("--rtl");

		private final String suffix;

		BaseDirection(String suffix) {
			this.suffix = suffix;
		}

		/**
		 * Reads a direction suffix of a language tag ("--ltr", "--rtl"); null or an empty string is {@link #NONE}.
		 */
		public static BaseDirection fromString(String direction) {
			if (direction == null || direction.isEmpty()) {
				return NONE;
			}
			for (BaseDirection value : values()) {
				if (value.suffix.equalsIgnoreCase(direction)) {
					return value;
				}
			}
			throw new IllegalArgumentException("Unknown base direction: " + direction);
		}

		@Override
		public String toString() {
			return suffix;
		}
	}

	String getLabel();

	/**
	 * The language tag, present only for language-tagged strings.
	 */
	Optional<String> getLanguage();

	IRI getDatatype();

	CoreDatatype getCoreDatatype();

	BaseDirection getBaseDirection();

	boolean booleanValue();

	int intValue();

	long longValue();

	BigInteger integerValue();

	BigDecimal decimalValue();

	float floatValue();

	double doubleValue();

	@Override
	default String stringValue() {
		return getLabel();
	}

	@Override
	default boolean isLiteral() {
		return true;
	}
}
