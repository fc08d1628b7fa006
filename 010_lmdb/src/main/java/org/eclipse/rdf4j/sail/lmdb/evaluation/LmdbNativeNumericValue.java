/*
 * Carries one numeric operand or result as an error marker, a BigDecimal, or a double, each tagged
 * with its datatype, and converts to and from codec values. Factories without a datatype default
 * to xsd:decimal or xsd:double.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.math.BigDecimal;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.model.base.CoreDatatype;

/** Numeric value held in decimal or floating-point form, or the error value. */
@Experimental
final class LmdbNativeNumericValue {
	/**
	 * Shared error instance, with no decimal and no datatype.
	 */
	static final LmdbNativeNumericValue ERROR = new LmdbNativeNumericValue(true, null, 0.0, false, null);
	final boolean error;
	/**
	 * Null for floating and error values.
	 */
	final BigDecimal decimal;
	final double doubleValue;
	/**
	 * Chooses between doubleValue and decimal.
	 */
	final boolean floating;
	final CoreDatatype coreDatatype;

	private LmdbNativeNumericValue(boolean error, BigDecimal decimal, double doubleValue, boolean floating,
			CoreDatatype coreDatatype) {
		this.error = error;
		this.decimal = decimal;
		this.doubleValue = doubleValue;
		this.floating = floating;
		this.coreDatatype = coreDatatype;
	}

	/**
	 * Error and non-numeric inputs become ERROR; when a floating value is present, it takes
	 * precedence over the decimal form.
	 */
	static LmdbNativeNumericValue from(LmdbNativeValueCodec.DecodedValue value) {
		if (value.error() || !value.numeric()) {
			return ERROR;
		}
		if (value.floatingValue() != null) {
			return floating(value.floatingValue().doubleValue(), value.coreDatatype());
		}
		return decimal(value.decimalValue(), value.coreDatatype());
	}

	static LmdbNativeNumericValue decimal(BigDecimal value) {
		return decimal(value, CoreDatatype.XSD.DECIMAL);
	}

	static LmdbNativeNumericValue decimal(BigDecimal value, CoreDatatype coreDatatype) {
		return new LmdbNativeNumericValue(false, value, 0.0, false, coreDatatype);
	}

	static LmdbNativeNumericValue floating(double value) {
		return floating(value, CoreDatatype.XSD.DOUBLE);
	}

	static LmdbNativeNumericValue floating(double value, CoreDatatype coreDatatype) {
		return new LmdbNativeNumericValue(false, null, value, true, coreDatatype);
	}

	LmdbNativeValueCodec.DecodedValue asValue() {
		if (error) {
			return LmdbNativeValueCodec.DecodedValue.ERROR;
		}
		if (floating) {
			// Float-typed values print through a float cast, so 0.1f reads "0.1" rather than its
			// wider double expansion. "Infinity" and "-Infinity" become "INF" and "-INF".
			String label = (coreDatatype == CoreDatatype.XSD.FLOAT
					? Float.toString((float) doubleValue)
					: Double.toString(doubleValue)).replace("Infinity", "INF");
			return LmdbNativeValueCodec.DecodedValue.floating(label, doubleValue, coreDatatype);
		}
		// toPlainString never uses exponent notation, so 1E+3 is labelled "1000".
		return LmdbNativeValueCodec.DecodedValue.decimal(decimal.toPlainString(), decimal, coreDatatype);
	}
}
