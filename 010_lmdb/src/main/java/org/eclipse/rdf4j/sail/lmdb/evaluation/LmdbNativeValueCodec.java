package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.TripleTerm;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.sail.SailException;
import org.eclipse.rdf4j.sail.lmdb.LmdbStoreFormat;
import org.eclipse.rdf4j.sail.lmdb.ValueIds;
import org.eclipse.rdf4j.sail.lmdb.ValuePosition;
import org.eclipse.rdf4j.sail.lmdb.ValueStore;
import org.eclipse.rdf4j.sail.lmdb.Varint;
import org.eclipse.rdf4j.sail.lmdb.inlined.Dates;
import org.eclipse.rdf4j.sail.lmdb.inlined.Values;
import org.eclipse.rdf4j.sail.lmdb.valueoverlay.ValueStoreRecordVisitor;
import org.lwjgl.system.MemoryUtil;

/**
 * Read-only codec for LMDB value identifiers.
 *
 * <p>
 * Inlined cell values are decoded from the bits of their identifiers. Stored values are read directly from LMDB
 * memory handed out by the value store.
 */
@Experimental
final class LmdbNativeValueCodec {

	private static final byte URI_VALUE = 0;
	private static final byte LITERAL_VALUE = 1;
	private static final byte BNODE_VALUE = 2;
	private static final byte NAMESPACE_VALUE = 4;
	private static final int NO_TIMEZONE_BITS = 127;
	private static final int CACHE_SIZE = 2048;
	private static final int MAX_UTF8_SCRATCH_BYTES = 64 * 1024;
	private static final ThreadLocal<byte[]> UTF8_SCRATCH = new ThreadLocal<>();

	static final AtomicLong ZERO_COPY_READS = new AtomicLong();
	static final AtomicLong CACHE_HITS = new AtomicLong();

	private static final class CachedDecode {
		final long id;
		final DecodedValue value;

		CachedDecode(long id, DecodedValue value) {
			this.id = id;
			this.value = value;
		}
	}

	private static final class CachedText {
		final long id;
		final String text;

		CachedText(long id, String text) {
			this.id = id;
			this.text = text;
		}
	}

	private final ValueStore valueStore;
	/**
	 * One direct-mapped decode-cache bank per {@link ValuePosition} cache bank, so ids decoded for one position
	 * cannot evict those of another. A zero-capacity bank is valid; decoding then stays uncached.
	 */
	private final AtomicReferenceArray<CachedDecode>[] cache;
	private static final int META_CACHE_SIZE = 64;
	private final AtomicReferenceArray<CachedText> datatypeIris = new AtomicReferenceArray<>(META_CACHE_SIZE);
	private final AtomicReferenceArray<CachedText> namespaces = new AtomicReferenceArray<>(META_CACHE_SIZE);

	/**
	 * Kill switch for native triple-term decoding: enabled unless the property is set to {@code "false"}
	 * (case-insensitive).
	 */
	static final String NATIVE_TRIPLE_TERMS_PROPERTY = "rdf4j.lmdb.nativeTripleTerms.enabled";

	LmdbNativeValueCodec(ValueStore valueStore) {
		this(valueStore, CACHE_SIZE);
	}

	/**
	 * @param totalBudget the decode-cache budget divided across the position banks (their sum fills this budget;
	 *                    {@code 0} makes every bank zero-capacity so decodes stay uncached). Must not be negative.
	 */
	@SuppressWarnings("unchecked")
	LmdbNativeValueCodec(ValueStore valueStore, int totalBudget) {
		if (totalBudget < 0) {
			throw new IllegalArgumentException("negative decode cache budget");
		}
		this.valueStore = valueStore;
		// Each of the five banks gets total/5 entries, with the remainder spread over the leading banks so
		// the capacities always sum to exactly totalBudget.
		cache = new AtomicReferenceArray[5];
		// With the default budget of 2048, each bank gets 409 plus a share of the remainder of 3.
		// Banks 0 to 2 get 410 and banks 3 to 4 get 409, which sums to 2048.
		for (int bank = 0; bank < cache.length; bank++) {
			cache[bank] = new AtomicReferenceArray<>(totalBudget / cache.length
					+ (bank < totalBudget % cache.length ? 1 : 0));
		}
	}

	/** The capacity of one position bank's decode cache. */
	int cacheBankCapacity(int bank) {
		return cache[bank].length();
	}

	boolean decodesIdSpace(Object idSpace) {
		return valueStore != null && valueStore == idSpace;
	}

	DecodedValue decode(long id) {
		return decode(id, 0);
	}

	/**
	 * Decodes {@code id} for a query cell in {@code position} (a position mask): the cached path routes to that
	 * position's decode-cache bank, and the triple-term path passes the mask on to the value store.
	 *
	 * @param position a {@link ValuePosition} mask
	 */
	DecodedValue decode(long id, int position) {
		// ids 0 and -1 carry no value
		if (id == 0L || id == -1L) {
			return DecodedValue.ERROR;
		}
		return decodeKnown(id, position);
	}

	DecodedValue decodeAssured(long id) {
		return decodeAssured(id, 0);
	}

	/**
	 * Decodes an id that is asserted present at {@code position} (same contract as {@link #decode(long, int)}).
	 */
	DecodedValue decodeAssured(long id, int position) {
		if (id == 0L) {
			return DecodedValue.ERROR;
		}
		return decodeKnown(id, position);
	}

	private DecodedValue decodeKnown(long id, int position) {
		AtomicReferenceArray<CachedDecode> bank = cache[ValuePosition.cacheBank(position)];
		// This check also keeps cacheIndex from taking a remainder by zero.
		if (bank.length() == 0) {
			return decodeUncached(id, position);
		}
		int cacheIndex = cacheIndex(id, bank.length());
		// The cache is direct-mapped: each id has exactly one slot, and a miss overwrites whatever
		// is there. Each entry is one immutable object holding both id and value, so a racing
		// reader sees either the old pair or the new pair, never one id with another id's value.
		CachedDecode cached = bank.get(cacheIndex);
		if (cached != null && cached.id == id) {
			CACHE_HITS.incrementAndGet();
			return cached.value;
		}
		// ERROR results are cached like any other result. This includes triple terms refused while
		// the kill switch is off, which stay cached until their slot is overwritten. An
		// IOException escapes as SailException and leaves the slot untouched.
		DecodedValue decoded = decodeUncached(id, position);
		bank.set(cacheIndex, new CachedDecode(id, decoded));
		return decoded;
	}

	private DecodedValue decodeUncached(long id, int position) {
		try {
			// Inlined ids carry their value in the id bits and need no LMDB read.
			if (ValueIds.isInlined(id)) {
				return decodeInlined(id);
			}

			// id type 4: stored triple term
			if (ValueIds.getIdType(id) == 4) {
				// The system property is read again for every triple-term decode that misses the
				// cache.
				if (!nativeTripleTermsEnabled()) {
					// unsupported at this boundary while the kill switch is off
					return DecodedValue.ERROR;
				}
				// The value store materializes the stored triple term as a typed Value.
				Value term = valueStore.getLazyValue(id, position);
				return term == null ? DecodedValue.ERROR : DecodedValue.triple(term);
			}

			StoredPayload data = readStoredPayload(id);
			if (data == null) {
				return DecodedValue.ERROR;
			}
			return switch (data.type) {
			case URI_VALUE -> DecodedValue.iri(namespace(data.referenceId) + data.text);
			case LITERAL_VALUE -> decodeStoredLiteral(data);
			case BNODE_VALUE -> DecodedValue.bnode(data.text);
			default -> DecodedValue.ERROR;
			};
		} catch (IOException e) {
			throw new SailException(e);
		} catch (RuntimeException e) {
			return DecodedValue.ERROR;
		}
	}

	/**
	 * Builds an engine-facing {@link Value} from a decoded cell. Triple-term values go through the
	 * {@link DecodedValue#triple()} branch and return the carried term; {@code null} for error cells.
	 */
	static Value toValue(DecodedValue decoded) {
		if (decoded == null || decoded.error()) {
			return null;
		}
		// Triple cells carry the term itself and have no label to rebuild from.
		if (decoded.triple()) {
			return decoded.tripleValue();
		}
		SimpleValueFactory vf = SimpleValueFactory.getInstance();
		if (decoded.iri()) {
			return vf.createIRI(decoded.label());
		}
		// IRIs have already returned above, so only blank nodes reach this point.
		if (decoded.resource()) {
			return vf.createBNode(decoded.label());
		}
		if (decoded.literal()) {
			String language = decoded.language().orElse(null);
			// The language check comes first because language-tagged literals carry LANGSTRING or
			// DIRLANGSTRING core datatypes. The three-argument form is used only when a direction
			// is set.
			if (language != null) {
				if (decoded.baseDirection() != Literal.BaseDirection.NONE) {
					return vf.createLiteral(decoded.label(), language, decoded.baseDirection());
				}
				return vf.createLiteral(decoded.label(), language);
			}
			CoreDatatype coreDatatype = decoded.coreDatatype();
			if (coreDatatype != null && coreDatatype != CoreDatatype.NONE) {
				return vf.createLiteral(decoded.label(), coreDatatype);
			}
			if (decoded.datatypeIri() != null) {
				return vf.createLiteral(decoded.label(), vf.createIRI(decoded.datatypeIri()));
			}
			return vf.createLiteral(decoded.label());
		}
		return null;
	}

	/**
	 * Whether triple-term values are decodable natively: on unless the {@code rdf4j.lmdb.nativeTripleTerms.enabled}
	 * property is {@code "false"} (case-insensitive). The property is read on every call.
	 */
	static boolean nativeTripleTermsEnabled() {
		return !"false".equalsIgnoreCase(System.getProperty(NATIVE_TRIPLE_TERMS_PROPERTY));
	}

	/**
	 * Converts a {@link Value} to a decoded cell. A triple term yields {@link DecodedValue#ERROR} when native
	 * triple-term decoding is disabled.
	 */
	static DecodedValue fromValue(Value value) {
		if (value instanceof TripleTerm) {
			// This matches decodeUncached, so a disabled switch gives ERROR on both paths.
			return nativeTripleTermsEnabled() ? DecodedValue.triple(value) : DecodedValue.ERROR;
		}
		if (value instanceof Literal literal) {
			String language = literal.getLanguage().orElse(null);
			CoreDatatype coreDatatype = literal.getCoreDatatype();
			String datatype = literal.getDatatype().stringValue();
			return DecodedValue.literal(literal.getLabel(), language, datatype, coreDatatype,
					literal.getBaseDirection());
		}
		if (value instanceof IRI) {
			return DecodedValue.iri(value.stringValue());
		}
		if (value instanceof BNode) {
			return DecodedValue.bnode(value.stringValue());
		}
		return DecodedValue.ERROR;
	}

	long packInlineId(DecodedValue value) {
		// Needs a value store, because the format comes from it.
		return packInline(value, valueStore.getFormat());
	}

	/**
	 * Whether literals may be packed into inline ids for the store backed by this codec. A codec without a value
	 * store answers {@code true}.
	 */
	boolean inlinesLiterals() {
		return valueStore == null || valueStore.inlinesLiterals();
	}

	/**
	 * Packs a decoded literal with a core datatype into an inline id using the given store format; {@code -1} when
	 * the value cannot be inlined.
	 */
	static long packInline(DecodedValue value, LmdbStoreFormat format) {
		// Language-tagged literals and literals without a core datatype are never inlined.
		if (value.error() || !value.literal() || value.language().isPresent() || value.label() == null) {
			return -1L;
		}
		CoreDatatype coreDatatype = value.coreDatatype();
		if (coreDatatype == null || coreDatatype == CoreDatatype.NONE) {
			return -1L;
		}
		return format.tryInline(
				SimpleValueFactory.getInstance().createLiteral(value.label(), coreDatatype));
	}

	/**
	 * Packs a decoded literal into an inline id; only accepted when unpacking the id yields the same literal, so
	 * lexical forms the packer would normalize (e.g. {@code "+1"}) are rejected. Returns {@code -1} otherwise.
	 */
	static long packInline(DecodedValue value, boolean orderedNumericIds) {
		return packInline(value, true, orderedNumericIds);
	}

	/**
	 * Same gated pack, but declining every literal when {@code inlineLiterals} is {@code false}.
	 */
	static long packInline(DecodedValue value, boolean inlineLiterals, boolean orderedNumericIds) {
		return packInline(value, inlineLiterals, orderedNumericIds, true);
	}

	/**
	 * Same gated pack, with control over zero-fraction dateTime id encoding.
	 */
	static long packInline(DecodedValue value, boolean inlineLiterals, boolean orderedNumericIds,
			boolean zeroFractionDateTimeIds) {
		if (!inlineLiterals || value.error() || !value.literal() || value.language().isPresent()
				|| value.label() == null) {
			return -1L;
		}
		CoreDatatype coreDatatype = value.coreDatatype();
		if (coreDatatype == null || coreDatatype == CoreDatatype.NONE) {
			return -1L;
		}
		try {
			SimpleValueFactory vf = SimpleValueFactory.getInstance();
			Literal literal = vf.createLiteral(value.label(), coreDatatype.getIri());
			long packed = Values.packLiteral(literal, orderedNumericIds, zeroFractionDateTimeIds);
			// A result of 0 from packLiteral means the literal could not be packed.
			if (packed == 0L) {
				return -1L;
			}
			Literal unpacked = Values.unpackLiteral(packed, vf);
			// The round-trip comparison rejects labels the packer would normalize. For example,
			// "+1" unpacks as "1", so it is declined.
			return unpacked != null && unpacked.equals(literal) ? packed : -1L;
		} catch (RuntimeException e) {
			return -1L;
		}
	}

	// Case labels are the id type tags of the inline encodings.
	private DecodedValue decodeInlined(long id) {
		return switch (ValueIds.getIdType(id)) {
		case 23 -> DecodedValue.literal(decodeShortString(id), null,
				CoreDatatype.XSD.STRING.getIri().stringValue(), CoreDatatype.XSD.STRING);
		case 22 -> DecodedValue.literal(
				Boolean.toString(ValueIds.getValue(id) != 0L), null,
				CoreDatatype.XSD.BOOLEAN.getIri().stringValue(), CoreDatatype.XSD.BOOLEAN);
		// The cast keeps only the low eight bits, sign-extended, so 0xFF becomes -1. The
		// unsigned-byte case below keeps the raw value.
		case 31 -> integerLiteral((byte) ValueIds.getValue(id), CoreDatatype.XSD.BYTE);
		case 35 -> integerLiteral(ValueIds.getValue(id),
				CoreDatatype.XSD.UNSIGNED_BYTE);
		case 30 -> integerLiteral(decodeZigZag(ValueIds.getValue(id)),
				CoreDatatype.XSD.SHORT);
		case 34 -> integerLiteral(decodeZigZag(ValueIds.getValue(id)),
				CoreDatatype.XSD.UNSIGNED_SHORT);
		case 29 -> integerLiteral(decodeZigZag(ValueIds.getValue(id)), CoreDatatype.XSD.INT);
		case 33 -> integerLiteral(decodeZigZag(ValueIds.getValue(id)),
				CoreDatatype.XSD.UNSIGNED_INT);
		case 28 -> integerLiteral(decodeZigZag(ValueIds.getValue(id)), CoreDatatype.XSD.LONG);
		case 32 -> unsignedLongLiteral(id);
		case 16 -> integerLiteral(decodeZigZag(ValueIds.getValue(id)),
				CoreDatatype.XSD.INTEGER);
		case 24 -> integerLiteral(decodeZigZag(ValueIds.getValue(id)),
				CoreDatatype.XSD.POSITIVE_INTEGER);
		case 25 -> integerLiteral(decodeZigZag(ValueIds.getValue(id)),
				CoreDatatype.XSD.NEGATIVE_INTEGER);
		case 26 -> integerLiteral(decodeZigZag(ValueIds.getValue(id)),
				CoreDatatype.XSD.NON_NEGATIVE_INTEGER);
		case 27 -> integerLiteral(decodeZigZag(ValueIds.getValue(id)),
				CoreDatatype.XSD.NON_POSITIVE_INTEGER);
		case 36 -> integerLiteral(ValueIds.orderedIntegerValue(id),
				CoreDatatype.XSD.INTEGER);
		case 37 -> integerLiteral(ValueIds.orderedIntegerValue(id),
				CoreDatatype.XSD.LONG);
		case 38 -> integerLiteral(ValueIds.orderedIntegerValue(id),
				CoreDatatype.XSD.INT);
		case 39 -> integerLiteral(ValueIds.orderedIntegerValue(id),
				CoreDatatype.XSD.SHORT);
		case 40 -> integerLiteral(ValueIds.orderedIntegerValue(id),
				CoreDatatype.XSD.BYTE);
		case 41 -> integerLiteral(ValueIds.orderedIntegerValue(id),
				CoreDatatype.XSD.POSITIVE_INTEGER);
		case 42 -> integerLiteral(ValueIds.orderedIntegerValue(id),
				CoreDatatype.XSD.NEGATIVE_INTEGER);
		case 43 -> integerLiteral(ValueIds.orderedIntegerValue(id),
				CoreDatatype.XSD.NON_NEGATIVE_INTEGER);
		case 44 -> integerLiteral(ValueIds.orderedIntegerValue(id),
				CoreDatatype.XSD.NON_POSITIVE_INTEGER);
		case 17 -> decodeInlinedDecimal(id);
		case 18 -> {
			// After zigzag decoding, the low 32 bits are the IEEE float bits.
			float value = Float.intBitsToFloat((int) decodeZigZag(ValueIds.getValue(id)));
			yield DecodedValue.floating(Float.toString(value), value, CoreDatatype.XSD.FLOAT);
		}
		// Unlike the other cases, the double is rebuilt from the id's own bits rather than from
		// ValueIds.getValue.
		case -1 -> DecodedValue.floating(Double.toString(decodeDouble(id)), decodeDouble(id),
				CoreDatatype.XSD.DOUBLE);
		case 19 -> dateLiteral(id, CoreDatatype.XSD.DATETIME);
		case 20 -> dateLiteral(id, CoreDatatype.XSD.DATETIMESTAMP);
		case 21 -> dateLiteral(id, CoreDatatype.XSD.DATE);
		default -> DecodedValue.ERROR;
		};
	}

	private DecodedValue decodeInlinedDecimal(long id) {
		long data = ValueIds.getValue(id);
		// The low byte is a signed scale, so 0xFE means scale -2.
		int scale = (byte) (data & 0xFF);
		long unscaledValue = decodeZigZag(data >>> 8);
		BigDecimal value = new BigDecimal(BigInteger.valueOf(unscaledValue), scale);
		// toPlainString avoids exponent notation. For example, unscaled 5 with scale -2 prints
		// "500" rather than "5E+2", and unscaled 12345 with scale 2 prints "123.45".
		return DecodedValue.decimal(value.toPlainString(), value, CoreDatatype.XSD.DECIMAL);
	}

	private static DecodedValue integerLiteral(long value, CoreDatatype datatype) {
		return DecodedValue.decimal(Long.toString(value), BigDecimal.valueOf(value), datatype);
	}

	private static DecodedValue unsignedLongLiteral(long id) {
		// The zigzag-decoded long is read as unsigned, so -1 prints as "18446744073709551615".
		String label = Long.toUnsignedString(decodeZigZag(ValueIds.getValue(id)));
		return DecodedValue.decimal(label, new BigDecimal(new BigInteger(label)), CoreDatatype.XSD.UNSIGNED_LONG);
	}

	private DecodedValue dateLiteral(long id, CoreDatatype datatype) {
		if (valueStore != null && valueStore.getFormat().isLegacy()) {
			// Legacy formats are unpacked by the store format itself. The bit layout read by
			// formatDateTime is used only for non-legacy formats or when there is no store.
			return fromValue(valueStore.getFormat().unpackLiteral(id, SimpleValueFactory.getInstance()));
		}
		return DecodedValue.literal(formatDateTime(ValueIds.getValue(id), datatype), null,
				datatype.getIri().stringValue(), datatype);
	}

	private static String formatDateTime(long data, CoreDatatype datatype) {
		// Bit layout: year in 13 bits (0..8191, so never negative and at most four digits), month
		// in 4, day in 5, hour in 5, minute in 6, second in 6, and the timezone in 7 bits starting
		// at bit 49.
		int year = (int) (data & 0x1FFF);
		int month = (int) ((data >>> 13) & 0xF);
		int day = (int) ((data >>> 17) & 0x1F);
		int hour = (int) ((data >>> 22) & 0x1F);
		int minute = (int) ((data >>> 27) & 0x3F);
		int second = (int) ((data >>> 33) & 0x3F);
		int fractionPrecision = Dates.fractionalSecondPrecision(data);
		int tzBits = (int) ((data >>> 49) & 0x7F);
		StringBuilder sb = new StringBuilder(32);
		appendPadded(sb, year, 4);
		sb.append('-');
		appendPadded(sb, month, 2);
		sb.append('-');
		appendPadded(sb, day, 2);
		// xsd:date omits the time part but still gets its timezone appended.
		if (datatype != CoreDatatype.XSD.DATE) {
			sb.append('T');
			appendPadded(sb, hour, 2);
			sb.append(':');
			appendPadded(sb, minute, 2);
			sb.append(':');
			appendPadded(sb, second, 2);
			if (fractionPrecision > 0) {
				sb.append('.');
				// The value is zero-padded to the precision, so value 5 with precision 3 prints
				// ".005". Padding never truncates extra digits.
				appendPadded(sb, Dates.fractionalSecondMillis(data), fractionPrecision);
			}
		}
		appendTimezone(sb, tzBits);
		return sb.toString();
	}

	private static void appendTimezone(StringBuilder sb, int tzBits) {
		// The value 127 means no timezone. Any other value is quarter-hours offset from 64.
		if (tzBits == NO_TIMEZONE_BITS) {
			return;
		}
		// For example, 64 gives "Z", 56 gives -120 minutes ("-02:00"), and 86 gives 330 minutes
		// ("+05:30").
		int offsetMinutes = (tzBits - 64) * 15;
		if (offsetMinutes == 0) {
			sb.append('Z');
			return;
		}
		if (offsetMinutes < 0) {
			sb.append('-');
			offsetMinutes = -offsetMinutes;
		} else {
			sb.append('+');
		}
		appendPadded(sb, offsetMinutes / 60, 2);
		sb.append(':');
		appendPadded(sb, offsetMinutes % 60, 2);
	}

	private static void appendPadded(StringBuilder sb, int value, int width) {
		String text = Integer.toString(value);
		for (int i = text.length(); i < width; i++) {
			sb.append('0');
		}
		sb.append(text);
	}

	private DecodedValue decodeStoredLiteral(StoredPayload data) throws IOException {
		String language = data.language;
		String label = data.text;
		// language is null when the stored tag length is 0, so a stored direction without a tag
		// falls through to the typed branch.
		if (language != null) {
			Literal.BaseDirection baseDirection;
			CoreDatatype coreDatatype;
			// Direction 0 is a plain language string, and 1 and 2 are directional. Any other value
			// stays rdf:dirLangString with no base direction.
			switch (data.direction) {
			case 1:
				baseDirection = Literal.BaseDirection.LTR;
				coreDatatype = CoreDatatype.RDF.DIRLANGSTRING;
				break;
			case 2:
				baseDirection = Literal.BaseDirection.RTL;
				coreDatatype = CoreDatatype.RDF.DIRLANGSTRING;
				break;
			case 0:
				baseDirection = Literal.BaseDirection.NONE;
				coreDatatype = CoreDatatype.RDF.LANGSTRING;
				break;
			default:
				baseDirection = Literal.BaseDirection.NONE;
				coreDatatype = CoreDatatype.RDF.DIRLANGSTRING;
				break;
			}
			return DecodedValue.literal(label, language, coreDatatype.getIri().stringValue(), coreDatatype,
					baseDirection);
		}
		String datatype;
		// A datatype id of 0 means xsd:string.
		if (data.referenceId == 0L) {
			datatype = CoreDatatype.XSD.STRING.getIri().stringValue();
		} else {
			// If the id is not an IRI record, this yields null and the core datatype becomes NONE.
			datatype = datatypeIri(data.referenceId);
		}
		return DecodedValue.literal(label, null, datatype, coreDatatype(datatype));
	}

	private String datatypeIri(long datatypeId) throws IOException {
		int slot = metaIndex(datatypeId);
		CachedText cached = datatypeIris.get(slot);
		if (cached != null && cached.id == datatypeId) {
			return cached.text;
		}
		StoredPayload data = readStoredPayload(datatypeId);
		if (data != null && data.type == URI_VALUE) {
			String iri = namespace(data.referenceId) + data.text;
			datatypeIris.set(slot, new CachedText(datatypeId, iri));
			return iri;
		}
		// Non-IRI results are not cached, so every lookup reads the record again.
		return null;
	}

	private String namespace(long namespaceId) throws IOException {
		int slot = metaIndex(namespaceId);
		CachedText cached = namespaces.get(slot);
		if (cached != null && cached.id == namespaceId) {
			return cached.text;
		}
		StoredPayload data = readStoredPayload(namespaceId);
		if (data != null && data.type == NAMESPACE_VALUE) {
			namespaces.set(slot, new CachedText(namespaceId, data.text));
			return data.text;
		}
		// A missing namespace is not cached, and the IRI then consists of the local text alone.
		return "";
	}

	private static int metaIndex(long id) {
		// Multiplicative hash: the top six bits of the product select the slot, mixing high and low id bits.
		return (int) ((id * 0x9E3779B97F4A7C15L) >>> 58) & (META_CACHE_SIZE - 1);
	}

	private StoredPayload readStoredPayload(long id) throws IOException {
		// Ids without an LMDB record are served by the overlay fallback.
		return valueStore.withData(id, (address, size) -> {
			// An empty record yields null, which the callers turn into an ERROR cell or a missing
			// name.
			if (size == 0) {
				return null;
			}
			// Counts only reads served from mapped LMDB memory. Overlay records are not counted.
			ZERO_COPY_READS.incrementAndGet();
			// parse copies every field into Strings before returning, so nothing that points into
			// the mapped memory outlives this callback.
			return parse(MemoryUtil.memByteBuffer(address, size));
		}, LmdbNativeValueCodec::readOverlayPayload);
	}

	/**
	 * Renders an overlay/staged value as the same {@link StoredPayload} shape {@link #parse} produces for the stored
	 * bytes. {@link #utf8Scratch} is the same reusable buffer {@link #decodeUtf8} uses.
	 */
	private static StoredPayload readOverlayPayload(ValueStoreRecordVisitor.Record record) {
		byte type = switch (record.kind()) {
		case IRI -> URI_VALUE;
		case LITERAL -> LITERAL_VALUE;
		case BNODE -> BNODE_VALUE;
		case NAMESPACE -> NAMESPACE_VALUE;
		};
		int lexicalByteLength = record.lexicalByteLength();
		int languageLength = record.languageByteLength();
		// The scratch buffer is sized to the larger of the two lengths because both copies pass
		// through this one buffer, one after the other.
		byte[] scratch = utf8Scratch(Math.max(lexicalByteLength, languageLength));
		record.copyLexical(0, scratch, 0, lexicalByteLength);
		String text = new String(scratch, 0, lexicalByteLength, StandardCharsets.UTF_8);
		String language = null;
		if (languageLength != 0) {
			// The lexical text has already been turned into a String above, so the language bytes
			// can reuse and overwrite the same scratch buffer. Copying the language before
			// building the text would corrupt the text.
			record.copyLanguage(scratch, 0);
			language = new String(scratch, 0, languageLength, StandardCharsets.UTF_8);
		}
		return new StoredPayload(type, record.referenceId(), record.direction(), language, text);
	}

	/**
	 * Returns a per-thread scratch buffer holding at least {@code length} bytes, grown to a power of two and reused
	 * across calls. Payloads larger than {@link #MAX_UTF8_SCRATCH_BYTES} get a one-shot heap buffer that is not
	 * retained.
	 */
	private static byte[] utf8Scratch(int length) {
		// Oversized requests get a fresh array each call and are not kept.
		if (length > MAX_UTF8_SCRATCH_BYTES) {
			return new byte[length];
		}
		byte[] arr = UTF8_SCRATCH.get();
		if (arr == null || arr.length < length) {
			// The size is rounded up to a power of two, so 1000 becomes 1024. The loop never
			// exceeds 65536, so the shift cannot overflow. A length of 0 with no buffer yet gives
			// a one-byte array.
			int newLength = 1;
			while (newLength < length) {
				newLength <<= 1;
			}
			arr = new byte[newLength];
			UTF8_SCRATCH.set(arr);
		}
		return arr;
	}

	private static String decodeUtf8(ByteBuffer buffer, int offset, int length) {
		// The bounds are checked against the limit, not the position. Reads here use absolute
		// offsets.
		Objects.checkFromIndexSize(offset, length, buffer.limit());
		if (buffer.hasArray()) {
			// Borrow the backing array directly; the decoded String does not retain it.
			return new String(buffer.array(), buffer.arrayOffset() + offset, length, StandardCharsets.UTF_8);
		}

		byte[] arr = utf8Scratch(length);
		// This absolute get leaves the buffer position unchanged.
		buffer.get(offset, arr, 0, length);
		return new String(arr, 0, length, StandardCharsets.UTF_8);
	}

	/**
	 * StoredPayload must not retain any pool-owned borrowed pointer from LMDB mappings.
	 */
	private static final class StoredPayload {
		final byte type;
		final long referenceId;
		final int direction;
		final String language;
		final String text;

		StoredPayload(byte type, long referenceId, int direction, String language, String text) {
			this.type = type;
			this.referenceId = referenceId;
			this.direction = direction;
			this.language = language;
			this.text = text;
		}
	}

	private static StoredPayload parse(ByteBuffer buffer) {
		byte type = buffer.get();
		switch (type) {
		case URI_VALUE:
			long namespaceId = Varint.readUnsigned(buffer);

			// We intentionally do not materialize lexical fields as buffer views. String decode
			// copies the borrowed bytes into a fresh String.
			return new StoredPayload(type, namespaceId, 0, null, decodeUtf8(buffer, buffer.position(), buffer.remaining()));
		case LITERAL_VALUE:
			long datatypeId = Varint.readUnsigned(buffer);

			// The top two bits hold the base direction and the low six bits hold the language-tag
			// length. For example, 0x45 gives direction 1 and length 5. If the top bits are 11,
			// the low six bits hold the direction instead and the length follows as a varint.
			int dirLang = buffer.get() & 0xFF;
			int direction = dirLang >>> 6;

			int languageSize;
			if (direction == 0x3) {
				// escape hatch for longer language tags
				direction = dirLang & 0x3F;
				// Math.toIntExact throws for a varint beyond int range, and decodeUncached maps
				// that to an ERROR cell.
				languageSize = Math.toIntExact(Varint.readUnsigned(buffer));
			} else {
				languageSize = dirLang & 0x3F;
			}

			// A length past the remaining bytes throws here, and decodeUncached turns the throw
			// into an ERROR cell.
			if (languageSize < 0 || languageSize > buffer.remaining()) {
				throw new IllegalArgumentException("Invalid stored language length: " + languageSize);
			}
			// Stored strings are copied into Strings at this boundary instead of being exposed as
			// borrowed language/text views.
			String language = languageSize == 0 ? null
					: decodeUtf8(buffer, buffer.position(), languageSize);
			// decodeUtf8 reads at absolute offsets and never moves the position, so the language
			// tag must be skipped explicitly before the text is read from the rest of the buffer.
			buffer.position(buffer.position() + languageSize);
			return new StoredPayload(type, datatypeId, direction, language, decodeUtf8(buffer, buffer.position(),
					buffer.remaining()));
		case BNODE_VALUE: // Fallthrough
		case NAMESPACE_VALUE:
			return new StoredPayload(type, 0, 0, null, decodeUtf8(buffer, buffer.position(), buffer.remaining()));
		default:
			return null;
		}
	}

	private static int cacheIndex(long id, int capacity) {
		long v = id;
		v ^= v >>> 33;
		v *= 0xff51_afd7_ed55_8ccdL;
		v ^= v >>> 33;
		// Clearing the sign bit keeps the remainder in 0..capacity-1. Capacity must be positive,
		// which decodeKnown ensures.
		return (((int) v) & 0x7FFF_FFFF) % capacity;
	}

	private static String decodeShortString(long id) {
		long data = ValueIds.getValue(id);
		int len = (int) (data & 0xFF);
		byte[] bytes = new byte[len];
		long shifted = data >>> 8;
		// The last character sits in the lowest bits above the length byte. With length 2,
		// bytes[1] comes from bits 8..15 and bytes[0] from bits 16..23.
		for (int i = bytes.length - 1; i >= 0; i--) {
			bytes[i] = (byte) (shifted & 0xFF);
			shifted >>>= 8;
		}
		return new String(bytes, StandardCharsets.UTF_8);
	}

	private static long decodeZigZag(long value) {
		// Examples: 0 gives 0, 1 gives -1, 2 gives 1, 3 gives -2.
		return (value >>> 1) ^ -(value & 1);
	}

	private static double decodeDouble(long id) {
		int sign = (int) ((id >> 1) & 0x1);
		// Layout: sign in bit 1, 52 mantissa bits starting at bit 2, and a 9-bit exponent starting
		// at bit 54.
		long mantissa = (id >> 2) & 0xFFFFFFFFFFFFFL;
		int exponent9 = (int) ((id >>> 54) & 0x1FF);
		int exponent = decodeExponent9Bits(exponent9);
		long bits = ((long) sign << 63)
				| ((long) (exponent & 0x7FF) << 52)
				| mantissa;
		return Double.longBitsToDouble(bits);
	}

	private static int decodeExponent9Bits(int exp9) {
		if (exp9 == 0) {
			// Exponent 0 keeps zeros and subnormals, and 511 maps to 2047 for infinities and NaN.
			return 0;
		}
		if (exp9 == 511) {
			return 2047;
		}
		// The exponent is rebiased from 255 to 1023, so 255 gives 1023, the exponent of 1.0.
		// Decoded exponents are therefore only 0, 2047 or 769..1278.
		return exp9 - 255 + 1023;
	}

	private static CoreDatatype coreDatatype(String datatype) {
		if (datatype == null) {
			return CoreDatatype.NONE;
		}
		return CoreDatatype.fromString(datatype);
	}

	/**
	 * Value type handled by this codec: a decoded cell carrying the lexical form and, for numeric literals, the
	 * parsed value.
	 */
	static final class DecodedValue {
		/**
		 * Heap-cost model used by {@link #ownedBytes()}: an allowance per object, a per-string overhead plus two
		 * bytes per UTF-16 code unit, and extra allowances for parsed decimal and floating values.
		 */
		private static final long OBJECT_BYTES = 64;
		private static final long STRING_BYTES = 40;
		private static final long NUMERIC_OBJECT_BYTES = 96;
		private static final long FLOATING_OBJECT_BYTES = 24;

		/**
		 * Returned by {@link #ownedBytes()} for triple cells, whose retained size is not estimated.
		 */
		private static final long UNKNOWN_OWNERSHIP = -1L;

		static final DecodedValue ERROR = new DecodedValue(Kind.ERROR, null, null, null, CoreDatatype.NONE, null, null,
				Literal.BaseDirection.NONE);

		private enum Kind {
			ERROR,
			IRI,
			BNODE,
			LITERAL,
			TRIPLE;
		}

		private final Kind kind;
		private final String label; // label stores the lexical value of the literal / IRI / bnode
		private final String language;
		private final String datatypeIri;
		private final CoreDatatype coreDatatype;
		private final BigDecimal decimalValue; // parsed value of decimal-derived literals
		private final Double floatingValue; // parsed value of xsd:float / xsd:double literals
		private final Literal.BaseDirection baseDirection;
		/**
		 * The typed term carried by a {@link Kind#TRIPLE} cell; {@code null} for every other kind.
		 */
		private final Value tripleValue;

		private DecodedValue(Kind kind, String label, String language, String datatypeIri, CoreDatatype coreDatatype,
				BigDecimal decimalValue, Double floatingValue, Literal.BaseDirection baseDirection) {
			this(kind, label, language, datatypeIri, coreDatatype, decimalValue, floatingValue, baseDirection, null);
		}

		private DecodedValue(Kind kind, String label, String language, String datatypeIri, CoreDatatype coreDatatype,
				BigDecimal decimalValue, Double floatingValue, Literal.BaseDirection baseDirection, Value tripleValue) {
			this.kind = kind;
			this.label = label;
			this.language = language;
			this.datatypeIri = datatypeIri;
			// Null inputs are normalized to NONE, so these two accessors never return null.
			this.coreDatatype = coreDatatype == null ? CoreDatatype.NONE : coreDatatype;
			this.decimalValue = decimalValue;
			this.floatingValue = floatingValue;
			this.baseDirection = baseDirection == null ? Literal.BaseDirection.NONE : baseDirection;
			this.tripleValue = tripleValue;
		}

		/**
		 * A triple-term cell carrying the given typed term.
		 */
		static DecodedValue triple(Value tripleTerm) {
			return new DecodedValue(Kind.TRIPLE, null, null, null, CoreDatatype.NONE, null, null,
					Literal.BaseDirection.NONE, tripleTerm);
		}

		boolean triple() {
			return kind == Kind.TRIPLE;
		}

		/** The carried typed triple term; {@code null} unless {@link #triple()} is {@code true}. */
		Value tripleValue() {
			return tripleValue;
		}

		static DecodedValue literal(String label, String language, String datatypeIri, CoreDatatype coreDatatype) {
			return literal(label, language, datatypeIri, coreDatatype, Literal.BaseDirection.NONE);
		}

		static DecodedValue literal(String label, String language, String datatypeIri, CoreDatatype coreDatatype,
				Literal.BaseDirection baseDirection) {
			// Numeric values are parsed eagerly. An unparsable label yields null, so numeric() is
			// false for a literal such as "abc"^^xsd:int.
			BigDecimal datatypeNumericValue = decimalValue(label, coreDatatype);
			Double datatypeFloatingValue = floatingValue(label, coreDatatype);
			return new DecodedValue(Kind.LITERAL, label, language, datatypeIri, coreDatatype, datatypeNumericValue,
					datatypeFloatingValue, baseDirection);
		}

		static DecodedValue decimal(String label, BigDecimal value, CoreDatatype coreDatatype) {
			return new DecodedValue(Kind.LITERAL, label, null, coreDatatype.getIri().stringValue(), coreDatatype, value,
					null, Literal.BaseDirection.NONE);
		}

		/** A floating-point literal (xsd:float / xsd:double). */
		static DecodedValue floating(String label, double value, CoreDatatype coreDatatype) {
			return new DecodedValue(Kind.LITERAL, label, null, coreDatatype.getIri().stringValue(), coreDatatype, null,
					value, Literal.BaseDirection.NONE);
		}

		static DecodedValue iri(String iri) {
			return new DecodedValue(Kind.IRI, iri, null, null, CoreDatatype.NONE, null, null, Literal.BaseDirection.NONE);
		}

		static DecodedValue bnode(String id) {
			return new DecodedValue(Kind.BNODE, id, null, null, CoreDatatype.NONE, null, null, Literal.BaseDirection.NONE);
		}

		boolean error() {
			return kind == Kind.ERROR;
		}

		/**
		 * Conservative retained-heap estimate of this cell. Returns {@code 0} for error cells and
		 * {@link #UNKNOWN_OWNERSHIP} for triple cells.
		 */
		long ownedBytes() {
			if (error()) {
				return 0L;
			}
			if (triple()) {
				return UNKNOWN_OWNERSHIP;
			}
			// Example: an IRI with a 20-character label costs 64 + 40 + 2*20 = 144.
			long bytes = OBJECT_BYTES;
			bytes = Math.addExact(bytes, stringBytes(label));
			bytes = Math.addExact(bytes, stringBytes(language));
			bytes = Math.addExact(bytes, stringBytes(datatypeIri));
			if (decimalValue != null) {
				// The numeric allowance adds 96 plus four bytes per label character. A
				// six-character "123.45" adds 120.
				long lexicalLength = label == null ? 0 : label.length();
				bytes = Math.addExact(bytes, NUMERIC_OBJECT_BYTES);
				bytes = Math.addExact(bytes, Math.multiplyExact(4L, lexicalLength));
			}
			if (floatingValue != null) {
				bytes = Math.addExact(bytes, FLOATING_OBJECT_BYTES);
			}
			return bytes;
		}

		private static long stringBytes(String value) {
			return value == null ? 0L : Math.addExact(STRING_BYTES, Math.multiplyExact(2L, value.length()));
		}

		boolean literal() {
			return kind == Kind.LITERAL;
		}

		boolean resource() {
			return kind == Kind.IRI || kind == Kind.BNODE;
		}

		boolean iri() {
			return kind == Kind.IRI;
		}

		String label() {
			return label;
		}

		Optional<String> language() {
			return Optional.ofNullable(language);
		}

		Literal.BaseDirection baseDirection() {
			return baseDirection;
		}

		String datatypeIri() {
			return datatypeIri;
		}

		CoreDatatype coreDatatype() {
			return coreDatatype;
		}

		BigDecimal decimalValue() {
			return decimalValue;
		}

		/** The cached parse for double/float literals (null otherwise). */
		Double floatingValue() {
			return floatingValue;
		}

		/** True for any xsd numeric literal (decimal-backed OR double/float) — the unified numeric gate. */
		boolean numeric() {
			return decimalValue != null || floatingValue != null;
		}

		/**
		 * Plain {@code xsd:string} literal (no language tag, not directional).
		 */
		boolean plainStringLiteral() {
			return kind == Kind.LITERAL && coreDatatype == CoreDatatype.XSD.STRING && language == null
					&& baseDirection == Literal.BaseDirection.NONE;
		}

		/** Any string-compatible literal (plain {@code xsd:string}, {@code rdf:langString}, {@code rdf:dirLangString}). */
		boolean stringLiteral() {
			return literal() && (coreDatatype == CoreDatatype.XSD.STRING || coreDatatype == CoreDatatype.RDF.LANGSTRING
					|| coreDatatype == CoreDatatype.RDF.DIRLANGSTRING);
		}

		/** The literal's lexical value (the label): valid for string-compatible literals. */
		String stringValue() {
			return label;
		}

		private static BigDecimal decimalValue(String label, CoreDatatype datatype) {
			CoreDatatype.XSD xsdDatatype = datatype == null ? null : datatype.asXSDDatatypeOrNull();
			if (xsdDatatype == null || !xsdDatatype.isDecimalDatatype()) {
				return null;
			}
			try {
				if (xsdDatatype.isIntegerDatatype()) {
					// Integer datatypes parse through BigInteger, so "1.0"^^xsd:integer gets no
					// decimal value.
					return new BigDecimal(new BigInteger(label));
				}
				return new BigDecimal(label);
			} catch (NumberFormatException e) {
				return null;
			}
		}

		private static Double floatingValue(String label, CoreDatatype datatype) {
			CoreDatatype.XSD xsdDatatype = datatype == null ? null : datatype.asXSDDatatypeOrNull();
			if (xsdDatatype == null || !xsdDatatype.isFloatingPointDatatype()) {
				return null;
			}
			try {
				// Double.parseDouble rejects the XSD spellings INF and -INF, so such labels get no
				// floating value.
				return Double.parseDouble(label);
			} catch (NumberFormatException e) {
				return null;
			}
		}
	}
}
