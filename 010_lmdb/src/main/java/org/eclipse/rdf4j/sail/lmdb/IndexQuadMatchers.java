/*
 * Reads an index key at a raw memory address and tests it against a quad pattern, with one routine
 * for each order of the four key fields. forFieldSeq picks the routine for a four-letter field
 * order. That routine reads the key's four varint fields in that order. It writes each decoded
 * value into a fixed slot of the caller's quad array (0 for matchSubj, 1 for matchPred, 2 for
 * matchObj, 3 for matchContext) and stops at the first field that differs from a pattern value
 * other than -1. The returned code tells whether that field sat inside the first rangePrefixLength
 * key positions or after them, and no state is kept between calls.
 */
package org.eclipse.rdf4j.sail.lmdb;

final class IndexQuadMatchers {

	// match status codes returned by the matchers
	private static final int MATCH = 0;
	/**
	 * Returned when the first mismatching field is at a key position at or beyond
	 * rangePrefixLength, for example position 2 with rangePrefixLength 2.
	 */
	private static final int NEXT_VALUE = 1;
	/**
	 * Returned when the first mismatching field is at a key position below rangePrefixLength, for
	 * example position 1 with rangePrefixLength 2, since 2 > 1.
	 */
	private static final int NEXT_PREFIX = 2;

	/**
	 * Every member is static, so the class is never instantiated.
	 */
	private IndexQuadMatchers() {
	}

	/**
	 * Each letter names the quad slot stored at that key position, so "posc" gives a routine that
	 * reads predicate, object, subject and context in that order. The 24 cases cover every
	 * ordering of the four letters. Matching is exact and case-sensitive, and a null argument
	 * makes the String switch throw NullPointerException before any case is tested.
	 */
	static QuadMatcher forFieldSeq(String fieldSeq) {
		switch (fieldSeq) {
		case "spoc":
			return IndexQuadMatchers::spoc;
		case "spco":
			return IndexQuadMatchers::spco;
		case "sopc":
			return IndexQuadMatchers::sopc;
		case "socp":
			return IndexQuadMatchers::socp;
		case "scpo":
			return IndexQuadMatchers::scpo;
		case "scop":
			return IndexQuadMatchers::scop;
		case "psoc":
			return IndexQuadMatchers::psoc;
		case "psco":
			return IndexQuadMatchers::psco;
		case "posc":
			return IndexQuadMatchers::posc;
		case "pocs":
			return IndexQuadMatchers::pocs;
		case "pcso":
			return IndexQuadMatchers::pcso;
		case "pcos":
			return IndexQuadMatchers::pcos;
		case "ospc":
			return IndexQuadMatchers::ospc;
		case "oscp":
			return IndexQuadMatchers::oscp;
		case "opsc":
			return IndexQuadMatchers::opsc;
		case "opcs":
			return IndexQuadMatchers::opcs;
		case "ocsp":
			return IndexQuadMatchers::ocsp;
		case "ocps":
			return IndexQuadMatchers::ocps;
		case "cspo":
			return IndexQuadMatchers::cspo;
		case "csop":
			return IndexQuadMatchers::csop;
		case "cpso":
			return IndexQuadMatchers::cpso;
		case "cpos":
			return IndexQuadMatchers::cpos;
		case "cosp":
			return IndexQuadMatchers::cosp;
		case "cops":
			return IndexQuadMatchers::cops;
		// Any other string, including a right-length string with a repeated letter such as "sspc",
		// is rejected here rather than mapped to a routine.
		default:
			throw new IllegalArgumentException("Unsupported field sequence: " + fieldSeq);
		}
	}

	/**
	 * Shared shape of all 24 routines, so a caller can resolve the field order once through
	 * forFieldSeq and then call the same reference for every key it visits.
	 */
	@FunctionalInterface
	interface QuadMatcher {
		/**
		 * A pattern value of -1 accepts any stored value for that slot. quad must have at least
		 * four elements, because the routines write indices 0 to 3. On an early return only the
		 * slots read so far are updated, and later slots keep whatever the array held before.
		 */
		int matchStatus(long keyAddress, int rangePrefixLength, long matchSubj, long matchPred, long matchObj,
				long matchContext, long[] quad);
	}

	/**
	 * Reads the key fields in the order subject, predicate, object, context. For example, with
	 * rangePrefixLength 1, pattern (5, -1, 9, -1) and key fields 5, 7, 8, 2, the subject matches,
	 * -1 accepts 7, and the object fails at position 2. That position is not below 1, so the
	 * result is NEXT_VALUE, with quad[0..2] set to 5, 7, 8 and quad[3] untouched.
	 */
	static int spoc(long keyAddress, int rangePrefixLength, long matchSubj, long matchPred, long matchObj,
			long matchContext, long[] quad) {
		// Masking turns the signed byte into 0 to 255, so values with the high bit set are not
		// read as negative numbers.
		int firstByte = LmdbUtil.getByte(keyAddress) & 0xff;

		// The first byte is passed in because it is already loaded. The same byte later gives the
		// field's encoded length for the advance.
		long value = Varint.readUnsigned(keyAddress, firstByte);
		// The value is stored before the test, so on a mismatch the caller still sees the field
		// that failed.
		quad[0] = value;
		// Position 0 fails as NEXT_PREFIX only when rangePrefixLength is at least 1. With 0, every
		// mismatch here yields NEXT_VALUE.
		if (matchSubj != -1 && value != matchSubj) {
			return rangePrefixLength > 0 ? NEXT_PREFIX : NEXT_VALUE;
		}
		// Skips exactly the bytes of the field just read, so the next read starts at the following
		// field. The length comes from the first byte alone.
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[1] = value;
		if (matchPred != -1 && value != matchPred) {
			return rangePrefixLength > 1 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[2] = value;
		if (matchObj != -1 && value != matchObj) {
			return rangePrefixLength > 2 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		// Each step repeats the same read, store, test and advance pattern, with the prefix
		// threshold one higher than the step before.
		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[3] = value;
		// For the last field, a mismatch is NEXT_PREFIX only if rangePrefixLength exceeds 3,
		// meaning all four positions lie in the prefix.
		if (matchContext != -1 && value != matchContext) {
			return rangePrefixLength > 3 ? NEXT_PREFIX : NEXT_VALUE;
		}

		// Reached only when all four fields passed. The quad array then holds the complete decoded
		// key.
		return MATCH;
	}

	/**
	 * Reads the key in the order subject, predicate, context, object, so the third field goes to
	 * quad[3] and the fourth to quad[2]. The rangePrefixLength thresholds follow key position, not
	 * quad slot.
	 */
	static int spco(long keyAddress, int rangePrefixLength, long matchSubj, long matchPred, long matchObj,
			long matchContext, long[] quad) {
		int firstByte = LmdbUtil.getByte(keyAddress) & 0xff;

		long value = Varint.readUnsigned(keyAddress, firstByte);
		quad[0] = value;
		if (matchSubj != -1 && value != matchSubj) {
			return rangePrefixLength > 0 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[1] = value;
		if (matchPred != -1 && value != matchPred) {
			return rangePrefixLength > 1 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		// The context slot is filled third here, so a context mismatch compares rangePrefixLength
		// against 2, not 3.
		quad[3] = value;
		if (matchContext != -1 && value != matchContext) {
			return rangePrefixLength > 2 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[2] = value;
		if (matchObj != -1 && value != matchObj) {
			return rangePrefixLength > 3 ? NEXT_PREFIX : NEXT_VALUE;
		}

		return MATCH;
	}

	/**
	 * Reads the key in the order subject, object, predicate, context. For example, with
	 * rangePrefixLength 2, an object mismatch at position 1 yields NEXT_PREFIX, while a predicate
	 * mismatch at position 2 yields NEXT_VALUE.
	 */
	static int sopc(long keyAddress, int rangePrefixLength, long matchSubj, long matchPred, long matchObj,
			long matchContext, long[] quad) {
		int firstByte = LmdbUtil.getByte(keyAddress) & 0xff;

		long value = Varint.readUnsigned(keyAddress, firstByte);
		quad[0] = value;
		if (matchSubj != -1 && value != matchSubj) {
			return rangePrefixLength > 0 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[2] = value;
		if (matchObj != -1 && value != matchObj) {
			return rangePrefixLength > 1 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[1] = value;
		if (matchPred != -1 && value != matchPred) {
			return rangePrefixLength > 2 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[3] = value;
		if (matchContext != -1 && value != matchContext) {
			return rangePrefixLength > 3 ? NEXT_PREFIX : NEXT_VALUE;
		}

		return MATCH;
	}

	/**
	 * Reads the key in the order subject, object, context, predicate. The predicate slot is
	 * checked last, so a bound predicate can only fail after the other three fields were read and
	 * stored.
	 */
	static int socp(long keyAddress, int rangePrefixLength, long matchSubj, long matchPred, long matchObj,
			long matchContext, long[] quad) {
		int firstByte = LmdbUtil.getByte(keyAddress) & 0xff;

		long value = Varint.readUnsigned(keyAddress, firstByte);
		quad[0] = value;
		if (matchSubj != -1 && value != matchSubj) {
			return rangePrefixLength > 0 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[2] = value;
		if (matchObj != -1 && value != matchObj) {
			return rangePrefixLength > 1 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[3] = value;
		if (matchContext != -1 && value != matchContext) {
			return rangePrefixLength > 2 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[1] = value;
		if (matchPred != -1 && value != matchPred) {
			return rangePrefixLength > 3 ? NEXT_PREFIX : NEXT_VALUE;
		}

		return MATCH;
	}

	/**
	 * Reads the key in the order subject, context, predicate, object. For example, with pattern
	 * (3, 4, -1, 6), the context comparison against 6 runs at position 1, before either the
	 * predicate or the object field is read.
	 */
	static int scpo(long keyAddress, int rangePrefixLength, long matchSubj, long matchPred, long matchObj,
			long matchContext, long[] quad) {
		int firstByte = LmdbUtil.getByte(keyAddress) & 0xff;

		long value = Varint.readUnsigned(keyAddress, firstByte);
		quad[0] = value;
		if (matchSubj != -1 && value != matchSubj) {
			return rangePrefixLength > 0 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		// A context mismatch here leaves quad[1] and quad[2] unwritten. The caller must not read
		// them after a non-MATCH result.
		quad[3] = value;
		if (matchContext != -1 && value != matchContext) {
			return rangePrefixLength > 1 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[1] = value;
		if (matchPred != -1 && value != matchPred) {
			return rangePrefixLength > 2 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[2] = value;
		if (matchObj != -1 && value != matchObj) {
			return rangePrefixLength > 3 ? NEXT_PREFIX : NEXT_VALUE;
		}

		return MATCH;
	}

	/**
	 * Reads the key in the order subject, context, object, predicate. Apart from the order, it
	 * follows the same read, store, test and advance steps as spoc.
	 */
	static int scop(long keyAddress, int rangePrefixLength, long matchSubj, long matchPred, long matchObj,
			long matchContext, long[] quad) {
		int firstByte = LmdbUtil.getByte(keyAddress) & 0xff;

		long value = Varint.readUnsigned(keyAddress, firstByte);
		quad[0] = value;
		if (matchSubj != -1 && value != matchSubj) {
			return rangePrefixLength > 0 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[3] = value;
		if (matchContext != -1 && value != matchContext) {
			return rangePrefixLength > 1 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[2] = value;
		if (matchObj != -1 && value != matchObj) {
			return rangePrefixLength > 2 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[1] = value;
		if (matchPred != -1 && value != matchPred) {
			return rangePrefixLength > 3 ? NEXT_PREFIX : NEXT_VALUE;
		}

		return MATCH;
	}

	/**
	 * Reads the key in the order predicate, subject, object, context. The predicate comes first,
	 * so it is the field tested against the zero-position rule: any rangePrefixLength of 1 or more
	 * turns a predicate mismatch into NEXT_PREFIX.
	 */
	static int psoc(long keyAddress, int rangePrefixLength, long matchSubj, long matchPred, long matchObj,
			long matchContext, long[] quad) {
		int firstByte = LmdbUtil.getByte(keyAddress) & 0xff;

		long value = Varint.readUnsigned(keyAddress, firstByte);
		quad[1] = value;
		if (matchPred != -1 && value != matchPred) {
			return rangePrefixLength > 0 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[0] = value;
		if (matchSubj != -1 && value != matchSubj) {
			return rangePrefixLength > 1 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[2] = value;
		if (matchObj != -1 && value != matchObj) {
			return rangePrefixLength > 2 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[3] = value;
		if (matchContext != -1 && value != matchContext) {
			return rangePrefixLength > 3 ? NEXT_PREFIX : NEXT_VALUE;
		}

		return MATCH;
	}

	/**
	 * Reads the key in the order predicate, subject, context, object. For example, with
	 * rangePrefixLength 3 and a matching predicate and subject, a context mismatch at position 2
	 * gives NEXT_PREFIX because 3 > 2.
	 */
	static int psco(long keyAddress, int rangePrefixLength, long matchSubj, long matchPred, long matchObj,
			long matchContext, long[] quad) {
		int firstByte = LmdbUtil.getByte(keyAddress) & 0xff;

		long value = Varint.readUnsigned(keyAddress, firstByte);
		quad[1] = value;
		if (matchPred != -1 && value != matchPred) {
			return rangePrefixLength > 0 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[0] = value;
		if (matchSubj != -1 && value != matchSubj) {
			return rangePrefixLength > 1 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[3] = value;
		if (matchContext != -1 && value != matchContext) {
			return rangePrefixLength > 2 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[2] = value;
		if (matchObj != -1 && value != matchObj) {
			return rangePrefixLength > 3 ? NEXT_PREFIX : NEXT_VALUE;
		}

		return MATCH;
	}

	/**
	 * Reads the key in the order predicate, object, subject, context, writing quad[1], quad[2],
	 * quad[0] and then quad[3].
	 */
	static int posc(long keyAddress, int rangePrefixLength, long matchSubj, long matchPred, long matchObj,
			long matchContext, long[] quad) {
		int firstByte = LmdbUtil.getByte(keyAddress) & 0xff;

		long value = Varint.readUnsigned(keyAddress, firstByte);
		quad[1] = value;
		if (matchPred != -1 && value != matchPred) {
			return rangePrefixLength > 0 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[2] = value;
		// The object is the second key field here, so it is tested against threshold 1 even though
		// it lives in quad[2].
		if (matchObj != -1 && value != matchObj) {
			return rangePrefixLength > 1 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[0] = value;
		if (matchSubj != -1 && value != matchSubj) {
			return rangePrefixLength > 2 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[3] = value;
		if (matchContext != -1 && value != matchContext) {
			return rangePrefixLength > 3 ? NEXT_PREFIX : NEXT_VALUE;
		}

		return MATCH;
	}

	/**
	 * Reads the key in the order predicate, object, context, subject. The subject slot is filled
	 * only after the other three fields have matched.
	 */
	static int pocs(long keyAddress, int rangePrefixLength, long matchSubj, long matchPred, long matchObj,
			long matchContext, long[] quad) {
		int firstByte = LmdbUtil.getByte(keyAddress) & 0xff;

		long value = Varint.readUnsigned(keyAddress, firstByte);
		quad[1] = value;
		if (matchPred != -1 && value != matchPred) {
			return rangePrefixLength > 0 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[2] = value;
		if (matchObj != -1 && value != matchObj) {
			return rangePrefixLength > 1 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[3] = value;
		if (matchContext != -1 && value != matchContext) {
			return rangePrefixLength > 2 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[0] = value;
		if (matchSubj != -1 && value != matchSubj) {
			return rangePrefixLength > 3 ? NEXT_PREFIX : NEXT_VALUE;
		}

		return MATCH;
	}

	/**
	 * Reads the key in the order predicate, context, subject, object. For example, with
	 * rangePrefixLength 0, every mismatch, at any position, is reported as NEXT_VALUE.
	 */
	static int pcso(long keyAddress, int rangePrefixLength, long matchSubj, long matchPred, long matchObj,
			long matchContext, long[] quad) {
		int firstByte = LmdbUtil.getByte(keyAddress) & 0xff;

		long value = Varint.readUnsigned(keyAddress, firstByte);
		quad[1] = value;
		if (matchPred != -1 && value != matchPred) {
			return rangePrefixLength > 0 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[3] = value;
		if (matchContext != -1 && value != matchContext) {
			return rangePrefixLength > 1 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[0] = value;
		if (matchSubj != -1 && value != matchSubj) {
			return rangePrefixLength > 2 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[2] = value;
		if (matchObj != -1 && value != matchObj) {
			return rangePrefixLength > 3 ? NEXT_PREFIX : NEXT_VALUE;
		}

		return MATCH;
	}

	/**
	 * Reads the key in the order predicate, context, object, subject. It follows the same
	 * per-field steps as the other routines, with slots 1, 3, 2 and 0 filled in turn.
	 */
	static int pcos(long keyAddress, int rangePrefixLength, long matchSubj, long matchPred, long matchObj,
			long matchContext, long[] quad) {
		int firstByte = LmdbUtil.getByte(keyAddress) & 0xff;

		long value = Varint.readUnsigned(keyAddress, firstByte);
		quad[1] = value;
		if (matchPred != -1 && value != matchPred) {
			return rangePrefixLength > 0 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[3] = value;
		if (matchContext != -1 && value != matchContext) {
			return rangePrefixLength > 1 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[2] = value;
		if (matchObj != -1 && value != matchObj) {
			return rangePrefixLength > 2 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[0] = value;
		if (matchSubj != -1 && value != matchSubj) {
			return rangePrefixLength > 3 ? NEXT_PREFIX : NEXT_VALUE;
		}

		return MATCH;
	}

	/**
	 * Reads the key in the order object, subject, predicate, context. The object is the leading
	 * key field, so its test uses threshold 0.
	 */
	static int ospc(long keyAddress, int rangePrefixLength, long matchSubj, long matchPred, long matchObj,
			long matchContext, long[] quad) {
		int firstByte = LmdbUtil.getByte(keyAddress) & 0xff;

		long value = Varint.readUnsigned(keyAddress, firstByte);
		// The first decoded field goes to quad[2], not quad[0]. The array is indexed by role, not
		// by key position.
		quad[2] = value;
		if (matchObj != -1 && value != matchObj) {
			return rangePrefixLength > 0 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[0] = value;
		if (matchSubj != -1 && value != matchSubj) {
			return rangePrefixLength > 1 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[1] = value;
		if (matchPred != -1 && value != matchPred) {
			return rangePrefixLength > 2 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[3] = value;
		if (matchContext != -1 && value != matchContext) {
			return rangePrefixLength > 3 ? NEXT_PREFIX : NEXT_VALUE;
		}

		return MATCH;
	}

	/**
	 * Reads the key in the order object, subject, context, predicate. For example, with
	 * rangePrefixLength 4, every mismatch yields NEXT_PREFIX, because each position from 0 to 3 is
	 * below 4.
	 */
	static int oscp(long keyAddress, int rangePrefixLength, long matchSubj, long matchPred, long matchObj,
			long matchContext, long[] quad) {
		int firstByte = LmdbUtil.getByte(keyAddress) & 0xff;

		long value = Varint.readUnsigned(keyAddress, firstByte);
		quad[2] = value;
		if (matchObj != -1 && value != matchObj) {
			return rangePrefixLength > 0 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[0] = value;
		if (matchSubj != -1 && value != matchSubj) {
			return rangePrefixLength > 1 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[3] = value;
		if (matchContext != -1 && value != matchContext) {
			return rangePrefixLength > 2 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[1] = value;
		if (matchPred != -1 && value != matchPred) {
			return rangePrefixLength > 3 ? NEXT_PREFIX : NEXT_VALUE;
		}

		return MATCH;
	}

	/**
	 * Reads the key in the order object, predicate, subject, context, writing quad[2], quad[1],
	 * quad[0] and then quad[3].
	 */
	static int opsc(long keyAddress, int rangePrefixLength, long matchSubj, long matchPred, long matchObj,
			long matchContext, long[] quad) {
		int firstByte = LmdbUtil.getByte(keyAddress) & 0xff;

		long value = Varint.readUnsigned(keyAddress, firstByte);
		quad[2] = value;
		if (matchObj != -1 && value != matchObj) {
			return rangePrefixLength > 0 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[1] = value;
		if (matchPred != -1 && value != matchPred) {
			return rangePrefixLength > 1 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[0] = value;
		if (matchSubj != -1 && value != matchSubj) {
			return rangePrefixLength > 2 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[3] = value;
		if (matchContext != -1 && value != matchContext) {
			return rangePrefixLength > 3 ? NEXT_PREFIX : NEXT_VALUE;
		}

		return MATCH;
	}

	/**
	 * Reads the key in the order object, predicate, context, subject. The subject slot is written
	 * and tested last, at threshold 3.
	 */
	static int opcs(long keyAddress, int rangePrefixLength, long matchSubj, long matchPred, long matchObj,
			long matchContext, long[] quad) {
		int firstByte = LmdbUtil.getByte(keyAddress) & 0xff;

		long value = Varint.readUnsigned(keyAddress, firstByte);
		quad[2] = value;
		if (matchObj != -1 && value != matchObj) {
			return rangePrefixLength > 0 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[1] = value;
		if (matchPred != -1 && value != matchPred) {
			return rangePrefixLength > 1 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[3] = value;
		if (matchContext != -1 && value != matchContext) {
			return rangePrefixLength > 2 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[0] = value;
		if (matchSubj != -1 && value != matchSubj) {
			return rangePrefixLength > 3 ? NEXT_PREFIX : NEXT_VALUE;
		}

		return MATCH;
	}

	/**
	 * Reads the key in the order object, context, subject, predicate. For example, with pattern
	 * (-1, -1, 8, 2), only the first two fields can fail, and the last two are stored without a
	 * test.
	 */
	static int ocsp(long keyAddress, int rangePrefixLength, long matchSubj, long matchPred, long matchObj,
			long matchContext, long[] quad) {
		int firstByte = LmdbUtil.getByte(keyAddress) & 0xff;

		long value = Varint.readUnsigned(keyAddress, firstByte);
		quad[2] = value;
		if (matchObj != -1 && value != matchObj) {
			return rangePrefixLength > 0 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[3] = value;
		if (matchContext != -1 && value != matchContext) {
			return rangePrefixLength > 1 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[0] = value;
		if (matchSubj != -1 && value != matchSubj) {
			return rangePrefixLength > 2 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[1] = value;
		if (matchPred != -1 && value != matchPred) {
			return rangePrefixLength > 3 ? NEXT_PREFIX : NEXT_VALUE;
		}

		return MATCH;
	}

	/**
	 * Reads the key in the order object, context, predicate, subject. It uses the same read,
	 * store, test and advance sequence as the other routines.
	 */
	static int ocps(long keyAddress, int rangePrefixLength, long matchSubj, long matchPred, long matchObj,
			long matchContext, long[] quad) {
		int firstByte = LmdbUtil.getByte(keyAddress) & 0xff;

		long value = Varint.readUnsigned(keyAddress, firstByte);
		quad[2] = value;
		if (matchObj != -1 && value != matchObj) {
			return rangePrefixLength > 0 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[3] = value;
		if (matchContext != -1 && value != matchContext) {
			return rangePrefixLength > 1 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[1] = value;
		if (matchPred != -1 && value != matchPred) {
			return rangePrefixLength > 2 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[0] = value;
		if (matchSubj != -1 && value != matchSubj) {
			return rangePrefixLength > 3 ? NEXT_PREFIX : NEXT_VALUE;
		}

		return MATCH;
	}

	/**
	 * Reads the key in the order context, subject, predicate, object. The context is the leading
	 * key field, so its mismatch is NEXT_PREFIX whenever rangePrefixLength is positive.
	 */
	static int cspo(long keyAddress, int rangePrefixLength, long matchSubj, long matchPred, long matchObj,
			long matchContext, long[] quad) {
		int firstByte = LmdbUtil.getByte(keyAddress) & 0xff;

		long value = Varint.readUnsigned(keyAddress, firstByte);
		// The first field goes to quad[3], so on an immediate mismatch slots 0 to 2 keep their
		// earlier contents.
		quad[3] = value;
		if (matchContext != -1 && value != matchContext) {
			return rangePrefixLength > 0 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[0] = value;
		if (matchSubj != -1 && value != matchSubj) {
			return rangePrefixLength > 1 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[1] = value;
		if (matchPred != -1 && value != matchPred) {
			return rangePrefixLength > 2 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[2] = value;
		if (matchObj != -1 && value != matchObj) {
			return rangePrefixLength > 3 ? NEXT_PREFIX : NEXT_VALUE;
		}

		return MATCH;
	}

	/**
	 * Reads the key in the order context, subject, object, predicate, writing quad[3], quad[0],
	 * quad[2] and then quad[1].
	 */
	static int csop(long keyAddress, int rangePrefixLength, long matchSubj, long matchPred, long matchObj,
			long matchContext, long[] quad) {
		int firstByte = LmdbUtil.getByte(keyAddress) & 0xff;

		long value = Varint.readUnsigned(keyAddress, firstByte);
		quad[3] = value;
		if (matchContext != -1 && value != matchContext) {
			return rangePrefixLength > 0 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[0] = value;
		if (matchSubj != -1 && value != matchSubj) {
			return rangePrefixLength > 1 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[2] = value;
		if (matchObj != -1 && value != matchObj) {
			return rangePrefixLength > 2 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[1] = value;
		if (matchPred != -1 && value != matchPred) {
			return rangePrefixLength > 3 ? NEXT_PREFIX : NEXT_VALUE;
		}

		return MATCH;
	}

	/**
	 * Reads the key in the order context, predicate, subject, object. For example, with
	 * rangePrefixLength 2, a subject mismatch at position 2 yields NEXT_VALUE, since 2 > 2 is
	 * false.
	 */
	static int cpso(long keyAddress, int rangePrefixLength, long matchSubj, long matchPred, long matchObj,
			long matchContext, long[] quad) {
		int firstByte = LmdbUtil.getByte(keyAddress) & 0xff;

		long value = Varint.readUnsigned(keyAddress, firstByte);
		quad[3] = value;
		if (matchContext != -1 && value != matchContext) {
			return rangePrefixLength > 0 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[1] = value;
		if (matchPred != -1 && value != matchPred) {
			return rangePrefixLength > 1 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[0] = value;
		if (matchSubj != -1 && value != matchSubj) {
			return rangePrefixLength > 2 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[2] = value;
		if (matchObj != -1 && value != matchObj) {
			return rangePrefixLength > 3 ? NEXT_PREFIX : NEXT_VALUE;
		}

		return MATCH;
	}

	/**
	 * Reads the key in the order context, predicate, object, subject. The subject slot is filled
	 * only once the other three fields have all matched.
	 */
	static int cpos(long keyAddress, int rangePrefixLength, long matchSubj, long matchPred, long matchObj,
			long matchContext, long[] quad) {
		int firstByte = LmdbUtil.getByte(keyAddress) & 0xff;

		long value = Varint.readUnsigned(keyAddress, firstByte);
		quad[3] = value;
		if (matchContext != -1 && value != matchContext) {
			return rangePrefixLength > 0 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[1] = value;
		if (matchPred != -1 && value != matchPred) {
			return rangePrefixLength > 1 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[2] = value;
		if (matchObj != -1 && value != matchObj) {
			return rangePrefixLength > 2 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[0] = value;
		if (matchSubj != -1 && value != matchSubj) {
			return rangePrefixLength > 3 ? NEXT_PREFIX : NEXT_VALUE;
		}

		return MATCH;
	}

	/**
	 * Reads the key in the order context, object, subject, predicate, writing quad[3], quad[2],
	 * quad[0] and then quad[1].
	 */
	static int cosp(long keyAddress, int rangePrefixLength, long matchSubj, long matchPred, long matchObj,
			long matchContext, long[] quad) {
		int firstByte = LmdbUtil.getByte(keyAddress) & 0xff;

		long value = Varint.readUnsigned(keyAddress, firstByte);
		quad[3] = value;
		if (matchContext != -1 && value != matchContext) {
			return rangePrefixLength > 0 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[2] = value;
		if (matchObj != -1 && value != matchObj) {
			return rangePrefixLength > 1 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[0] = value;
		if (matchSubj != -1 && value != matchSubj) {
			return rangePrefixLength > 2 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[1] = value;
		if (matchPred != -1 && value != matchPred) {
			return rangePrefixLength > 3 ? NEXT_PREFIX : NEXT_VALUE;
		}

		return MATCH;
	}

	/**
	 * Reads the key in the order context, object, predicate, subject, the exact reverse of spoc.
	 * Its thresholds still run from 0 to 3 in key order.
	 */
	static int cops(long keyAddress, int rangePrefixLength, long matchSubj, long matchPred, long matchObj,
			long matchContext, long[] quad) {
		int firstByte = LmdbUtil.getByte(keyAddress) & 0xff;

		long value = Varint.readUnsigned(keyAddress, firstByte);
		quad[3] = value;
		if (matchContext != -1 && value != matchContext) {
			return rangePrefixLength > 0 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[2] = value;
		if (matchObj != -1 && value != matchObj) {
			return rangePrefixLength > 1 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[1] = value;
		if (matchPred != -1 && value != matchPred) {
			return rangePrefixLength > 2 ? NEXT_PREFIX : NEXT_VALUE;
		}
		keyAddress += Varint.firstToLength(firstByte);

		firstByte = LmdbUtil.getByte(keyAddress) & 0xff;
		value = Varint.readUnsigned(keyAddress, firstByte);
		quad[0] = value;
		if (matchSubj != -1 && value != matchSubj) {
			return rangePrefixLength > 3 ? NEXT_PREFIX : NEXT_VALUE;
		}

		// Only now is every slot of quad filled from this key. Any earlier return leaves at least
		// one slot from a previous call.
		return MATCH;
	}
}
