package org.eclipse.rdf4j.sail.lmdb.inlined;

/**
 * The payload of an inlined xsd:date, xsd:dateTime or xsd:dateTimeStamp id: year in bits 0-12, month 13-16, day
 * 17-21, hour 22-26, minute 27-32, second 33-38, the fraction field in 39-48 (0 none, else milliseconds + 1) and the
 * timezone in 49-55 (127 none, else quarter hours + 64).
 */
public final class Dates {

	static final int NO_TIMEZONE = 127;

	private Dates() {
	}

	/** Digits of the fractional second: 0 without a fraction, else 3. */
	public static int fractionalSecondPrecision(long payload) {
		return fractionField(payload) == 0 ? 0 : 3;
	}

	/** Milliseconds of the fractional second, -1 without a fraction. */
	public static int fractionalSecondMillis(long payload) {
		return fractionField(payload) - 1;
	}

	private static int fractionField(long payload) {
		return (int) ((payload >>> 39) & 0x3FF);
	}

	static long pack(int year, int month, int day, int hour, int minute, int second, int millis, int timezone) {
		return (year & 0x1FFFL) | (long) month << 13 | (long) day << 17 | (long) hour << 22 | (long) minute << 27
				| (long) second << 33 | (long) (millis + 1) << 39 | (long) timezone << 49;
	}

	/**
	 * Packs a lexical date ({@code withTime} false) or dateTime, or returns -1 when it is not in the form that the
	 * payload keeps (four-digit year from 1, three fraction digits, timezone in quarter hours).
	 */
	static long parse(String label, boolean withTime, boolean zeroFraction) {
		int len = label.length();
		if (len < 10 || label.charAt(4) != '-' || label.charAt(7) != '-') {
			return -1;
		}
		int year = digits(label, 0, 4);
		int month = digits(label, 5, 2);
		int day = digits(label, 8, 2);
		if (year < 1 || month < 1 || month > 12 || day < 1 || day > java.time.YearMonth.of(year, month)
				.lengthOfMonth()) {
			return -1;
		}
		int pos = 10;
		int hour = 0, minute = 0, second = 0, millis = -1;
		if (withTime) {
			if (len < 19 || label.charAt(10) != 'T' || label.charAt(13) != ':' || label.charAt(16) != ':') {
				return -1;
			}
			hour = digits(label, 11, 2);
			minute = digits(label, 14, 2);
			second = digits(label, 17, 2);
			if (hour > 23 || minute > 59 || second > 59 || hour < 0 || minute < 0 || second < 0) {
				return -1;
			}
			pos = 19;
			if (pos < len && label.charAt(pos) == '.') {
				if (pos + 4 > len) {
					return -1;
				}
				millis = digits(label, pos + 1, 3);
				if (millis < 0 || millis == 0 && !zeroFraction) {
					return -1;
				}
				pos += 4;
			}
		}
		int timezone = NO_TIMEZONE;
		if (pos < len) {
			if (label.charAt(pos) == 'Z' && pos + 1 == len) {
				timezone = 64;
			} else if (pos + 6 == len && (label.charAt(pos) == '+' || label.charAt(pos) == '-')
					&& label.charAt(pos + 3) == ':') {
				int h = digits(label, pos + 1, 2);
				int m = digits(label, pos + 4, 2);
				if (h < 0 || m < 0 || m % 15 != 0 || h > 14 || h * 60 + m == 0) {
					return -1;
				}
				int quarters = (h * 60 + m) / 15;
				timezone = 64 + (label.charAt(pos) == '-' ? -quarters : quarters);
			} else {
				return -1;
			}
		}
		return pack(year, month, day, hour, minute, second, millis, timezone);
	}

	static String format(long payload, boolean withTime) {
		StringBuilder sb = new StringBuilder(32);
		pad(sb, (int) (payload & 0x1FFF), 4).append('-');
		pad(sb, (int) ((payload >>> 13) & 0xF), 2).append('-');
		pad(sb, (int) ((payload >>> 17) & 0x1F), 2);
		if (withTime) {
			sb.append('T');
			pad(sb, (int) ((payload >>> 22) & 0x1F), 2).append(':');
			pad(sb, (int) ((payload >>> 27) & 0x3F), 2).append(':');
			pad(sb, (int) ((payload >>> 33) & 0x3F), 2);
			int millis = fractionalSecondMillis(payload);
			if (millis >= 0) {
				pad(sb.append('.'), millis, 3);
			}
		}
		int timezone = (int) ((payload >>> 49) & 0x7F);
		if (timezone != NO_TIMEZONE) {
			int minutes = (timezone - 64) * 15;
			if (minutes == 0) {
				sb.append('Z');
			} else {
				sb.append(minutes < 0 ? '-' : '+');
				minutes = Math.abs(minutes);
				pad(sb, minutes / 60, 2).append(':');
				pad(sb, minutes % 60, 2);
			}
		}
		return sb.toString();
	}

	private static int digits(String s, int from, int count) {
		int value = 0;
		for (int i = from; i < from + count; i++) {
			char c = s.charAt(i);
			if (c < '0' || c > '9') {
				return -1;
			}
			value = value * 10 + (c - '0');
		}
		return value;
	}

	private static StringBuilder pad(StringBuilder sb, int value, int width) {
		String text = Integer.toString(value);
		for (int i = text.length(); i < width; i++) {
			sb.append('0');
		}
		return sb.append(text);
	}
}
