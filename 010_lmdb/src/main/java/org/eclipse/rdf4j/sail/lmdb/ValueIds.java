package org.eclipse.rdf4j.sail.lmdb;

import org.eclipse.rdf4j.model.base.CoreDatatype;

/**
 * The 64-bit value ids of the store. An id with bit 0 set is an inlined double. Otherwise bits 1-6 hold the id type
 * and bits 7-62 the payload ({@code payload << 7 | type << 1}), so ids are never negative and their varints sort by
 * payload within a type.
 * <ul>
 * <li>0 namespace, 1 IRI, 2 literal, 3 blank node, 4 triple term: references to a stored record, the payload is the
 * ordinal;</li>
 * <li>5 literal with a core datatype: the payload is {@code ordinal << 6 | datatype tag};</li>
 * <li>16-44 inlined literals (see {@code inlined.Values}); 36-44 are ordered integers whose payload is the value plus
 * 2^55.</li>
 * </ul>
 */
public final class ValueIds {

	public static final int T_NAMESPACE = 0;
	public static final int T_URI = 1;
	public static final int T_LITERAL = 2;
	public static final int T_BNODE = 3;
	public static final int T_TRIPLE = 4;
	public static final int T_CORE_LITERAL = 5;

	public static final int TERM_KIND_IRI = 1;
	public static final int TERM_KIND_LITERAL = 2;
	public static final int TERM_KIND_BNODE = 3;
	public static final int TERM_KIND_TRIPLE = 4;

	/** First inlined type; types 36 to 44 are the ordered integers. */
	public static final int FIRST_INLINED_TYPE = 16;
	public static final int FIRST_ORDERED_INTEGER_TYPE = 36;
	public static final int LAST_ORDERED_INTEGER_TYPE = 44;

	/** Added to an ordered integer so that payload order is numeric order. */
	public static final long ORDERED_INTEGER_BIAS = 1L << 55;

	/** Largest payload of a non-negative id. */
	public static final long MAX_PAYLOAD = (1L << 56) - 1;

	/** Datatype tags 1..53 of the core datatypes; 0 is none. */
	private static final CoreDatatype[] CORE_DATATYPES;

	static {
		CoreDatatype.XSD[] xsd = CoreDatatype.XSD.values();
		CoreDatatype.RDF[] rdf = CoreDatatype.RDF.values();
		CoreDatatype.GEO[] geo = CoreDatatype.GEO.values();
		CORE_DATATYPES = new CoreDatatype[1 + xsd.length + rdf.length + geo.length];
		CORE_DATATYPES[0] = CoreDatatype.NONE;
		int i = 1;
		for (CoreDatatype d : xsd) {
			CORE_DATATYPES[i++] = d;
		}
		for (CoreDatatype d : rdf) {
			CORE_DATATYPES[i++] = d;
		}
		for (CoreDatatype d : geo) {
			CORE_DATATYPES[i++] = d;
		}
	}

	private ValueIds() {
	}

	public static long createId(int type, long value) {
		return value << 7 | (long) type << 1;
	}

	/** The id type, or -1 for an inlined double. */
	public static int getIdType(long id) {
		return isDouble(id) ? -1 : (int) ((id >>> 1) & 0x3F);
	}

	public static long getValue(long id) {
		return id >>> 7;
	}

	public static boolean isDouble(long id) {
		return (id & 1L) != 0L;
	}

	public static boolean isInlined(long id) {
		return id != -1L && (isDouble(id) || getIdType(id) >= FIRST_INLINED_TYPE);
	}

	/** True for ids of a stored IRI, literal, blank node or triple term. */
	public static boolean isReference(long id) {
		if (id <= 0L || isDouble(id)) {
			return false;
		}
		int type = getIdType(id);
		return type >= T_URI && type <= T_CORE_LITERAL;
	}

	public static boolean isLiteralReference(long id) {
		if (id <= 0L || isDouble(id)) {
			return false;
		}
		int type = getIdType(id);
		return type == T_LITERAL || type == T_CORE_LITERAL;
	}

	public static boolean isOrderedInteger(long id) {
		if (id == -1L || isDouble(id)) {
			return false;
		}
		int type = getIdType(id);
		return type >= FIRST_ORDERED_INTEGER_TYPE && type <= LAST_ORDERED_INTEGER_TYPE;
	}

	public static long orderedIntegerValue(long id) {
		return getValue(id) - ORDERED_INTEGER_BIAS;
	}

	public static int compareOrderedIntegers(long left, long right) {
		return Long.compare(orderedIntegerValue(left), orderedIntegerValue(right));
	}

	/** 1 IRI, 2 literal, 3 blank node, 4 triple term, 0 unknown (unbound, null or namespace ids). */
	public static int termKind(long id) {
		if (id == -1L || id == 0L) {
			return 0;
		}
		if (isDouble(id)) {
			return TERM_KIND_LITERAL;
		}
		int type = getIdType(id);
		return switch (type) {
		case T_URI -> TERM_KIND_IRI;
		case T_LITERAL, T_CORE_LITERAL -> TERM_KIND_LITERAL;
		case T_BNODE -> TERM_KIND_BNODE;
		case T_TRIPLE -> TERM_KIND_TRIPLE;
		default -> type >= FIRST_INLINED_TYPE && type <= LAST_ORDERED_INTEGER_TYPE ? TERM_KIND_LITERAL : 0;
		};
	}

	/** The tag (1..63) of a core datatype, 0 for none. */
	public static int coreDatatypeTag(CoreDatatype datatype) {
		for (int i = 1; i < CORE_DATATYPES.length; i++) {
			if (CORE_DATATYPES[i] == datatype) {
				return i;
			}
		}
		return 0;
	}

	/** The core datatype of a tag, {@link CoreDatatype#NONE} for 0 or an unknown tag. */
	public static CoreDatatype coreDatatypeOfTag(int tag) {
		return tag > 0 && tag < CORE_DATATYPES.length ? CORE_DATATYPES[tag] : CoreDatatype.NONE;
	}

	/**
	 * A literal reference id that carries the literal's core datatype, or 0 when the datatype has no tag or the
	 * ordinal does not fit.
	 */
	public static long createCoreLiteralReferenceId(long ordinal, CoreDatatype datatype) {
		int tag = datatype == null ? 0 : coreDatatypeTag(datatype);
		if (tag == 0 || ordinal < 0 || ordinal > (MAX_PAYLOAD >>> 6)) {
			return 0L;
		}
		return createId(T_CORE_LITERAL, ordinal << 6 | tag);
	}

	public static int coreDatatypeTagOfCoreLiteral(long id) {
		return isDouble(id) || getIdType(id) != T_CORE_LITERAL ? 0 : (int) (getValue(id) & 0x3F);
	}

	public static CoreDatatype coreDatatypeOfCoreLiteral(long id) {
		return coreDatatypeOfTag(coreDatatypeTagOfCoreLiteral(id));
	}

	/** The core datatype tag that a literal id shows without a lookup: inlined and core references; else 0. */
	public static int encodedCoreDatatypeTag(long id) {
		if (id == -1L || id == 0L) {
			return 0;
		}
		if (isDouble(id)) {
			return coreDatatypeTag(CoreDatatype.XSD.DOUBLE);
		}
		int type = getIdType(id);
		if (type == T_CORE_LITERAL) {
			return coreDatatypeTagOfCoreLiteral(id);
		}
		return type >= FIRST_INLINED_TYPE ? coreDatatypeTag(inlinedDatatype(type)) : 0;
	}

	/** The core datatype of an inlined type. */
	public static CoreDatatype inlinedDatatype(int type) {
		return switch (type) {
		case 16, 36 -> CoreDatatype.XSD.INTEGER;
		case 17 -> CoreDatatype.XSD.DECIMAL;
		case 18 -> CoreDatatype.XSD.FLOAT;
		case 19 -> CoreDatatype.XSD.DATETIME;
		case 20 -> CoreDatatype.XSD.DATETIMESTAMP;
		case 21 -> CoreDatatype.XSD.DATE;
		case 22 -> CoreDatatype.XSD.BOOLEAN;
		case 23 -> CoreDatatype.XSD.STRING;
		case 24, 41 -> CoreDatatype.XSD.POSITIVE_INTEGER;
		case 25, 42 -> CoreDatatype.XSD.NEGATIVE_INTEGER;
		case 26, 43 -> CoreDatatype.XSD.NON_NEGATIVE_INTEGER;
		case 27, 44 -> CoreDatatype.XSD.NON_POSITIVE_INTEGER;
		case 28, 37 -> CoreDatatype.XSD.LONG;
		case 29, 38 -> CoreDatatype.XSD.INT;
		case 30, 39 -> CoreDatatype.XSD.SHORT;
		case 31, 40 -> CoreDatatype.XSD.BYTE;
		case 32 -> CoreDatatype.XSD.UNSIGNED_LONG;
		case 33 -> CoreDatatype.XSD.UNSIGNED_INT;
		case 34 -> CoreDatatype.XSD.UNSIGNED_SHORT;
		case 35 -> CoreDatatype.XSD.UNSIGNED_BYTE;
		default -> CoreDatatype.NONE;
		};
	}
}
