package org.eclipse.rdf4j.sail.lmdb.inlined;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.sail.lmdb.ValueIds;

/**
 * Literals stored inside their ids. Each id type has its payload layout:
 * <ul>
 * <li>16, 24-30: zigzag-encoded integers (integer, positive, negative, non-negative, non-positive integer, long, int,
 * short); 31 byte and 35 unsignedByte: the low byte; 32-34: zigzag-encoded unsignedLong, unsignedInt,
 * unsignedShort;</li>
 * <li>36-44 (ordered numeric ids): integer, long, int, short, byte, positive, negative, non-negative, non-positive
 * integer as value + 2^55;</li>
 * <li>17 decimal: zigzag unscaled value above a signed scale byte; 18 float: zigzag float bits;</li>
 * <li>19 dateTime, 20 dateTimeStamp, 21 date: see {@link Dates}; 22 boolean: 0 or 1;</li>
 * <li>23 xsd:string of up to 6 UTF-8 bytes: the bytes above a length byte;</li>
 * <li>doubles: bit 0 set, sign in bit 1, 52 mantissa bits from bit 2 and a 9-bit exponent from bit 54.</li>
 * </ul>
 * A pack method gives 0 for a literal that has no inlined form; a packed id is only kept by the store when it
 * unpacks to an equal literal.
 */
public final class Values {

	private static final long PAYLOAD_LIMIT = ValueIds.MAX_PAYLOAD;

	private Values() {
	}

	public static long packLiteral(Literal literal, boolean orderedNumericIds, boolean zeroFractionDateTimeIds) {
		if (literal.getLanguage().isPresent()) {
			return 0L;
		}
		CoreDatatype.XSD datatype = literal.getCoreDatatype().asXSDDatatypeOrNull();
		if (datatype == null) {
			return 0L;
		}
		String label = literal.getLabel();
		try {
			switch (datatype) {
			case INTEGER:
			case POSITIVE_INTEGER:
			case NEGATIVE_INTEGER:
			case NON_NEGATIVE_INTEGER:
			case NON_POSITIVE_INTEGER:
			case LONG:
			case INT:
			case SHORT:
			case BYTE:
				return packInteger(datatype, new BigInteger(label), orderedNumericIds);
			case UNSIGNED_LONG:
			case UNSIGNED_INT:
			case UNSIGNED_SHORT: {
				BigInteger value = new BigInteger(label);
				if (value.signum() < 0 || value.bitLength() > 64) {
					return 0L;
				}
				int type = datatype == CoreDatatype.XSD.UNSIGNED_LONG ? 32
						: datatype == CoreDatatype.XSD.UNSIGNED_INT ? 33 : 34;
				return zigzagId(type, value.longValue());
			}
			case UNSIGNED_BYTE: {
				int value = Integer.parseInt(label);
				return value < 0 || value > 255 ? 0L : ValueIds.createId(35, value);
			}
			case DECIMAL: {
				BigDecimal value = new BigDecimal(label);
				if (value.scale() < -128 || value.scale() > 127 || value.unscaledValue().bitLength() > 46) {
					return 0L;
				}
				long zigzag = zigzag(value.unscaledValue().longValue());
				return ValueIds.createId(17, zigzag << 8 | (value.scale() & 0xFF));
			}
			case FLOAT:
				return zigzagId(18, Float.floatToIntBits(Float.parseFloat(label)));
			case DOUBLE:
				return packDouble(Double.parseDouble(label));
			case DATETIME:
			case DATETIMESTAMP:
			case DATE: {
				long payload = Dates.parse(label, datatype != CoreDatatype.XSD.DATE, zeroFractionDateTimeIds);
				if (payload < 0 || datatype == CoreDatatype.XSD.DATETIMESTAMP
						&& ((payload >>> 49) & 0x7F) == Dates.NO_TIMEZONE) {
					return 0L;
				}
				return ValueIds.createId(datatype == CoreDatatype.XSD.DATETIME ? 19
						: datatype == CoreDatatype.XSD.DATETIMESTAMP ? 20 : 21, payload);
			}
			case BOOLEAN:
				return "true".equals(label) ? ValueIds.createId(22, 1)
						: "false".equals(label) ? ValueIds.createId(22, 0) : 0L;
			case STRING: {
				byte[] bytes = label.getBytes(StandardCharsets.UTF_8);
				if (bytes.length > 6) {
					return 0L;
				}
				long data = 0;
				for (byte b : bytes) {
					data = data << 8 | (b & 0xFF);
				}
				return ValueIds.createId(23, data << 8 | bytes.length);
			}
			default:
				return 0L;
			}
		} catch (NumberFormatException e) {
			return 0L;
		}
	}

	public static Literal unpackLiteral(long id, ValueFactory vf) {
		if (ValueIds.isDouble(id)) {
			return vf.createLiteral(Double.toString(unpackDouble(id)), CoreDatatype.XSD.DOUBLE);
		}
		int type = ValueIds.getIdType(id);
		long data = ValueIds.getValue(id);
		CoreDatatype datatype = ValueIds.inlinedDatatype(type);
		String label;
		switch (type) {
		case 16, 24, 25, 26, 27, 28, 29, 30:
			label = Long.toString(unzigzag(data));
			break;
		case 31:
			label = Byte.toString((byte) data);
			break;
		case 32, 33, 34:
			label = Long.toUnsignedString(unzigzag(data));
			break;
		case 35:
			label = Long.toString(data);
			break;
		case 36, 37, 38, 39, 40, 41, 42, 43, 44:
			label = Long.toString(ValueIds.orderedIntegerValue(id));
			break;
		case 17:
			label = new BigDecimal(BigInteger.valueOf(unzigzag(data >>> 8)), (byte) (data & 0xFF)).toPlainString();
			break;
		case 18:
			label = Float.toString(Float.intBitsToFloat((int) unzigzag(data)));
			break;
		case 19, 20:
			label = Dates.format(data, true);
			break;
		case 21:
			label = Dates.format(data, false);
			break;
		case 22:
			label = data != 0 ? "true" : "false";
			break;
		case 23: {
			int length = (int) (data & 0xFF);
			byte[] bytes = new byte[length];
			long shifted = data >>> 8;
			for (int i = length - 1; i >= 0; i--) {
				bytes[i] = (byte) shifted;
				shifted >>>= 8;
			}
			label = new String(bytes, StandardCharsets.UTF_8);
			break;
		}
		default:
			throw new IllegalArgumentException("not an inlined literal id: " + id);
		}
		return vf.createLiteral(label, datatype);
	}

	/** The format 2 store inlines the same literals without ordered numeric ids and zero fractions. */
	public static long packLegacyLiteral(Literal literal) {
		return packLiteral(literal, false, false);
	}

	public static Literal unpackLegacyLiteral(long id, ValueFactory vf) {
		return unpackLiteral(id, vf);
	}

	private static long packInteger(CoreDatatype.XSD datatype, BigInteger value, boolean ordered) {
		if (value.bitLength() > 63) {
			return 0L;
		}
		long v = value.longValue();
		if (ordered) {
			if (v < -ValueIds.ORDERED_INTEGER_BIAS || v >= ValueIds.ORDERED_INTEGER_BIAS) {
				return 0L;
			}
			int type = switch (datatype) {
			case INTEGER -> 36;
			case LONG -> 37;
			case INT -> 38;
			case SHORT -> 39;
			case BYTE -> 40;
			case POSITIVE_INTEGER -> 41;
			case NEGATIVE_INTEGER -> 42;
			case NON_NEGATIVE_INTEGER -> 43;
			default -> 44;
			};
			return ValueIds.createId(type, v + ValueIds.ORDERED_INTEGER_BIAS);
		}
		if (datatype == CoreDatatype.XSD.BYTE) {
			return v < Byte.MIN_VALUE || v > Byte.MAX_VALUE ? 0L : ValueIds.createId(31, v & 0xFF);
		}
		int type = switch (datatype) {
		case INTEGER -> 16;
		case POSITIVE_INTEGER -> 24;
		case NEGATIVE_INTEGER -> 25;
		case NON_NEGATIVE_INTEGER -> 26;
		case NON_POSITIVE_INTEGER -> 27;
		case LONG -> 28;
		case INT -> 29;
		default -> 30;
		};
		return zigzagId(type, v);
	}

	private static long zigzagId(int type, long value) {
		long zigzag = zigzag(value);
		return zigzag < 0 || zigzag > PAYLOAD_LIMIT ? 0L : ValueIds.createId(type, zigzag);
	}

	private static long zigzag(long value) {
		return (value << 1) ^ (value >> 63);
	}

	private static long unzigzag(long value) {
		return (value >>> 1) ^ -(value & 1);
	}

	private static long packDouble(double value) {
		long bits = Double.doubleToRawLongBits(value);
		long sign = bits >>> 63;
		int exponent = (int) ((bits >>> 52) & 0x7FF);
		long mantissa = bits & 0xFFFFFFFFFFFFFL;
		int exponent9;
		if (exponent == 0 || exponent == 2047) {
			exponent9 = exponent == 0 ? 0 : 511;
		} else if (exponent >= 769 && exponent <= 1278) {
			exponent9 = exponent - 1023 + 255;
		} else {
			return 0L;
		}
		return (long) exponent9 << 54 | mantissa << 2 | sign << 1 | 1L;
	}

	private static double unpackDouble(long id) {
		long sign = (id >> 1) & 1;
		long mantissa = (id >> 2) & 0xFFFFFFFFFFFFFL;
		int exponent9 = (int) ((id >>> 54) & 0x1FF);
		int exponent = exponent9 == 0 ? 0 : exponent9 == 511 ? 2047 : exponent9 - 255 + 1023;
		return Double.longBitsToDouble(sign << 63 | (long) exponent << 52 | mantissa);
	}
}
