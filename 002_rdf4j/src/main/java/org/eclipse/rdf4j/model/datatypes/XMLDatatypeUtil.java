package org.eclipse.rdf4j.model.datatypes;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.regex.Pattern;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.base.CoreDatatype;

/**
 * Parsing, whitespace normalisation and validation of the lexical forms of the XML Schema datatypes.
 */
public final class XMLDatatypeUtil {

	private static final DatatypeFactory DATATYPE_FACTORY;

	/** -?P(nY)?(nM)?(nD)?(T(nH)?(nM)?(n(.n)?S)?)? with at least one part. */
	private static final Pattern DURATION = Pattern
			.compile("-?P(?=\\d|T\\d)(\\d+Y)?(\\d+M)?(\\d+D)?(T(?=\\d)(\\d+H)?(\\d+M)?(\\d+(\\.\\d+)?S)?)?");

	/** A duration of days, hours, minutes and seconds only. */
	private static final Pattern DAY_TIME_DURATION = Pattern
			.compile("-?P(?=\\d|T\\d)(\\d+D)?(T(?=\\d)(\\d+H)?(\\d+M)?(\\d+(\\.\\d+)?S)?)?");

	/** A duration of years and months only. */
	private static final Pattern YEAR_MONTH_DURATION = Pattern.compile("-?P(?=\\d)(\\d+Y)?(\\d+M)?");

	static {
		try {
			DATATYPE_FACTORY = DatatypeFactory.newInstance();
		} catch (DatatypeConfigurationException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private XMLDatatypeUtil() {
	}

	/**
	 * Reads an xsd:boolean: "true" or "1", "false" or "0", with surrounding whitespace allowed.
	 */
	public static boolean parseBoolean(String label) {
		String value = collapseWhiteSpace(label);
		return switch (value) {
		case "true", "1" -> true;
		case "false", "0" -> false;
		default -> throw new IllegalArgumentException("Not a legal boolean value: " + label);
		};
	}

	public static int parseInt(String label) {
		return Integer.parseInt(integerDigits(label));
	}

	public static long parseLong(String label) {
		return Long.parseLong(integerDigits(label));
	}

	public static BigInteger parseInteger(String label) {
		return new BigInteger(integerDigits(label));
	}

	/**
	 * Reads an xsd:decimal: optional sign, digits with at most one dot, no exponent.
	 */
	public static BigDecimal parseDecimal(String label) {
		String value = collapseWhiteSpace(label);
		if (!isDecimalLexical(value)) {
			throw new NumberFormatException("Not a legal decimal value: " + label);
		}
		return new BigDecimal(value.startsWith("+") ? value.substring(1) : value);
	}

	public static float parseFloat(String label) {
		return (float) parseDouble(label);
	}

	/**
	 * Reads an xsd:double or xsd:float: a decimal with optional exponent, or INF, +INF, -INF, NaN.
	 */
	public static double parseDouble(String label) {
		String value = collapseWhiteSpace(label);
		switch (value) {
		case "INF", "+INF":
			return Double.POSITIVE_INFINITY;
		case "-INF":
			return Double.NEGATIVE_INFINITY;
		case "NaN":
			return Double.NaN;
		default:
			if (!isFloatingLexical(value)) {
				throw new NumberFormatException("Not a legal double value: " + label);
			}
			return Double.parseDouble(value);
		}
	}

	/**
	 * Reads a date, time or Gregorian calendar value.
	 */
	private static XMLGregorianCalendar parseCalendar(String label) {
		return DATATYPE_FACTORY.newXMLGregorianCalendar(collapseWhiteSpace(label));
	}

	/**
	 * Replaces runs of whitespace by one space and trims the ends.
	 */
	public static String collapseWhiteSpace(String label) {
		StringBuilder result = new StringBuilder(label.length());
		boolean space = false;
		for (int i = 0; i < label.length(); i++) {
			char c = label.charAt(i);
			if (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
				space = result.length() > 0;
			} else {
				if (space) {
					result.append(' ');
					space = false;
				}
				result.append(c);
			}
		}
		return result.toString();
	}

	private static String integerDigits(String label) {
		String value = collapseWhiteSpace(label);
		if (!isIntegerLexical(value)) {
			throw new NumberFormatException("Not a legal integer value: " + label);
		}
		return value.startsWith("+") ? value.substring(1) : value;
	}

	private static boolean isIntegerLexical(String value) {
		int start = !value.isEmpty() && (value.charAt(0) == '+' || value.charAt(0) == '-') ? 1 : 0;
		if (start == value.length()) {
			return false;
		}
		for (int i = start; i < value.length(); i++) {
			if (!isDigit(value.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	private static boolean isDecimalLexical(String value) {
		int start = !value.isEmpty() && (value.charAt(0) == '+' || value.charAt(0) == '-') ? 1 : 0;
		boolean digits = false;
		boolean dot = false;
		for (int i = start; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '.' && !dot) {
				dot = true;
			} else if (isDigit(c)) {
				digits = true;
			} else {
				return false;
			}
		}
		return digits;
	}

	private static boolean isFloatingLexical(String value) {
		int exponent = Math.max(value.indexOf('e'), value.indexOf('E'));
		if (exponent < 0) {
			return isDecimalLexical(value);
		}
		return isDecimalLexical(value.substring(0, exponent)) && isIntegerLexical(value.substring(exponent + 1));
	}

	private static boolean isDigit(char c) {
		return c >= '0' && c <= '9';
	}

	/**
	 * Whether the datatype is xsd:integer or one of the types derived from it.
	 */
	public static boolean isIntegerDatatype(IRI datatype) {
		CoreDatatype.XSD xsd = CoreDatatype.from(datatype).asXSDDatatypeOrNull();
		return xsd != null && xsd.isIntegerDatatype();
	}

	/**
	 * Whether the label is a valid lexical form of the datatype; labels of datatypes that are not XML Schema types are
	 * valid.
	 */
	public static boolean isValidValue(String label, IRI datatype) {
		return isValidValue(label, CoreDatatype.from(datatype));
	}

	/**
	 * Whether the label is a valid lexical form of the datatype; labels of datatypes that are not XML Schema types are
	 * valid.
	 */
	public static boolean isValidValue(String label, CoreDatatype datatype) {
		CoreDatatype.XSD xsd = datatype == null ? null : datatype.asXSDDatatypeOrNull();
		if (xsd == null) {
			return true;
		}
		try {
			switch (xsd) {
			case BOOLEAN -> parseBoolean(label);
			case DECIMAL -> parseDecimal(label);
			case FLOAT, DOUBLE -> parseDouble(label);
			case DURATION -> {
				return isValidDuration(label);
			}
			case DAYTIMEDURATION -> {
				return DAY_TIME_DURATION.matcher(collapseWhiteSpace(label)).matches();
			}
			case YEARMONTHDURATION -> {
				return YEAR_MONTH_DURATION.matcher(collapseWhiteSpace(label)).matches();
			}
			default -> {
				if (xsd.isIntegerDatatype()) {
					return isValidInteger(label, xsd);
				}
				if (xsd.isCalendarDatatype()) {
					return isValidCalendar(label, xsd);
				}
			}
			}
			return true;
		} catch (IllegalArgumentException | IllegalStateException e) {
			return false;
		}
	}

	/**
	 * Whether the label is a valid xsd:duration.
	 */
	public static boolean isValidDuration(String label) {
		return DURATION.matcher(collapseWhiteSpace(label)).matches();
	}

	private static boolean isValidInteger(String label, CoreDatatype.XSD xsd) {
		BigInteger value = parseInteger(label);
		return switch (xsd) {
		case BYTE -> value.bitLength() < 8;
		case SHORT -> value.bitLength() < 16;
		case INT -> value.bitLength() < 32;
		case LONG -> value.bitLength() < 64;
		case UNSIGNED_BYTE -> value.signum() >= 0 && value.bitLength() <= 8;
		case UNSIGNED_SHORT -> value.signum() >= 0 && value.bitLength() <= 16;
		case UNSIGNED_INT -> value.signum() >= 0 && value.bitLength() <= 32;
		case UNSIGNED_LONG -> value.signum() >= 0 && value.bitLength() <= 64;
		case POSITIVE_INTEGER -> value.signum() > 0;
		case NON_NEGATIVE_INTEGER -> value.signum() >= 0;
		case NEGATIVE_INTEGER -> value.signum() < 0;
		case NON_POSITIVE_INTEGER -> value.signum() <= 0;
		default -> true;
		};
	}

	private static boolean isValidCalendar(String label, CoreDatatype.XSD xsd) {
		XMLGregorianCalendar calendar = parseCalendar(label);
		String expected = switch (xsd) {
		case DATETIME, DATETIMESTAMP -> "dateTime";
		case DATE -> "date";
		case TIME -> "time";
		case GYEAR -> "gYear";
		case GYEARMONTH -> "gYearMonth";
		case GMONTH -> "gMonth";
		case GMONTHDAY -> "gMonthDay";
		default -> "gDay";
		};
		boolean zoned = calendar.getTimezone() != DatatypeConstants.FIELD_UNDEFINED;
		return (zoned || xsd != CoreDatatype.XSD.DATETIMESTAMP)
				&& calendar.getXMLSchemaType().getLocalPart().equals(expected);
	}
}
