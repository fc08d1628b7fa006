/*
 * Converts RDF values to a byte form and back: a one-byte tag, then each UTF-8 string behind a
 * big-endian 4-byte byte count, with a triple term written as its tag followed by the three
 * encodings of its parts. encode walks a Value through writeValue, while the encodeIri,
 * encodeBNode, encodeLiteral and encodeTripleTerm helpers build the same layout straight from byte
 * slices, so both routes must produce identical bytes. decode reads back through a Cursor and
 * rejects truncated or trailing bytes. forEachNestedPredicate walks the bytes without building
 * values, and routeHash64 hashes them. Writing, reading and scanning all cap nesting at
 * MAX_TRIPLE_TERM_DEPTH.
 */
package org.eclipse.rdf4j.sail.lmdb.bulk;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.TripleTerm;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;

final class CanonicalTermCodec {

	/**
	 * Tags are the first byte of every encoding, and readValue and scanValue dispatch on them, so
	 * changing a value makes bytes written with the old one unreadable.
	 */
	private static final byte IRI_TAG = 1;
	private static final byte BNODE_TAG = 2;
	private static final byte LITERAL_TAG = 3;
	private static final byte TRIPLE_TERM_TAG = 4;
	private static final byte NAMESPACE_TAG = 5;
	/**
	 * Depth is 0 for the outer value and rises by one per triple-term level, so a part reached at
	 * depth 65 is rejected.
	 */
	static final int MAX_TRIPLE_TERM_DEPTH = 64;

	/**
	 * Standard 64-bit FNV-1a offset basis and prime, used by routeHash64.
	 */
	private static final long FNV_OFFSET_BASIS = 0xcbf29ce484222325L;
	private static final long FNV_PRIME = 0x100000001b3L;

	private CanonicalTermCodec() {
	}

	/**
	 * ByteArrayOutputStream never fails on write, so an IOException here is unexpected and is
	 * rethrown unchecked; a null or unsupported value fails in writeValue with
	 * IllegalArgumentException.
	 */
	static byte[] encode(Value value) {
		var bytes = new ByteArrayOutputStream(128);
		try (var output = new DataOutputStream(bytes)) {
			writeValue(output, value, 0);
		} catch (IOException e) {
			throw new IllegalStateException("Unexpected failure while encoding an in-memory RDF value", e);
		}
		return bytes.toByteArray();
	}

	static Value decode(byte[] canonicalBytes) {
		return decode(canonicalBytes, SimpleValueFactory.getInstance());
	}

	/**
	 * The factory picks the concrete Value classes; requiring the cursor to be fully consumed
	 * means the array must hold exactly one value.
	 */
	static Value decode(byte[] canonicalBytes, ValueFactory valueFactory) {
		if (canonicalBytes == null) {
			throw new IllegalArgumentException("Canonical term bytes must not be null");
		}
		var cursor = new Cursor(canonicalBytes);
		Value value = readValue(cursor, valueFactory, 0);
		if (cursor.hasRemaining()) {
			throw cursor.malformed("Trailing bytes after canonical RDF value");
		}
		return value;
	}

	/**
	 * The capacity is tag plus length plus one byte per char and grows for multi-byte characters;
	 * readValue has no case for this tag, so such keys are read with decodeNamespace.
	 */
	static byte[] encodeNamespace(String namespace) {
		var bytes = new ByteArrayOutputStream(namespace.length() + 5);
		try (var output = new DataOutputStream(bytes)) {
			output.writeByte(NAMESPACE_TAG);
			writeUtf8(output, namespace);
		} catch (IOException e) {
			throw new IllegalStateException("Unexpected failure while encoding an in-memory namespace", e);
		}
		return bytes.toByteArray();
	}

	static byte[] encodeIri(byte[] utf8, int offset, int length) {
		return taggedBytes(IRI_TAG, utf8, offset, length);
	}

	static byte[] encodeBNode(byte[] utf8, int offset, int length) {
		return taggedBytes(BNODE_TAG, utf8, offset, length);
	}

	/**
	 * The label is prefix followed by the slice under a single length, e.g. a 2-byte prefix and
	 * length 3 give labelLength 5 and a 10-byte array; addExact throws on int overflow.
	 */
	static byte[] encodeBNode(byte[] prefix, byte[] utf8, int offset, int length) {
		Objects.checkFromIndexSize(offset, length, utf8.length);
		int labelLength = Math.addExact(prefix.length, length);
		byte[] encoded = new byte[5 + labelLength];
		encoded[0] = BNODE_TAG;
		int cursor = putInt(encoded, 1, labelLength);
		System.arraycopy(prefix, 0, encoded, cursor, prefix.length);
		System.arraycopy(utf8, offset, encoded, cursor + prefix.length, length);
		return encoded;
	}

	/**
	 * Mirrors writeValue's literal layout; 14 counts the tag, three 4-byte lengths and the
	 * direction byte (0 none, 1 LTR, 2 RTL). A null language writes -1 and ignores its offset and
	 * length; language bytes are copied as given, not lowercased.
	 */
	static byte[] encodeLiteral(byte[] label, int labelOffset, int labelLength, byte[] datatype, int datatypeOffset,
			int datatypeLength, byte[] language, int languageOffset, int languageLength, int direction) {
		if (direction < 0 || direction > 2) {
			throw new IllegalArgumentException("Invalid literal base direction: " + direction);
		}
		int languageBytes = language == null ? 0 : languageLength;
		int size = Math.addExact(14, Math.addExact(labelLength, Math.addExact(datatypeLength, languageBytes)));
		byte[] encoded = new byte[size];
		int cursor = 0;
		encoded[cursor++] = LITERAL_TAG;
		cursor = putBytes(encoded, cursor, label, labelOffset, labelLength);
		cursor = putBytes(encoded, cursor, datatype, datatypeOffset, datatypeLength);
		if (language == null) {
			cursor = putInt(encoded, cursor, -1);
		} else {
			cursor = putBytes(encoded, cursor, language, languageOffset, languageLength);
		}
		encoded[cursor] = (byte) direction;
		return encoded;
	}

	/**
	 * No lengths are added because each part's encoding already marks its own end, so each
	 * argument must be a complete encoding.
	 */
	static byte[] encodeTripleTerm(byte[] subject, byte[] predicate, byte[] object) {
		byte[] encoded = new byte[Math.addExact(1, Math.addExact(subject.length,
				Math.addExact(predicate.length, object.length)))];
		int cursor = 0;
		encoded[cursor++] = TRIPLE_TERM_TAG;
		System.arraycopy(subject, 0, encoded, cursor, subject.length);
		cursor += subject.length;
		System.arraycopy(predicate, 0, encoded, cursor, predicate.length);
		cursor += predicate.length;
		System.arraycopy(object, 0, encoded, cursor, object.length);
		return encoded;
	}

	/**
	 * For tags followed by a length-prefixed string this is that string's byte count; for a
	 * literal it is the label's.
	 */
	static int lexicalLength(byte[] canonicalBytes) {
		if (canonicalBytes.length < 5) {
			throw new IllegalArgumentException("Truncated canonical RDF value");
		}
		return readInt(canonicalBytes, 1);
	}

	static boolean isNamespace(byte[] canonicalBytes) {
		return canonicalBytes != null && canonicalBytes.length > 0 && canonicalBytes[0] == NAMESPACE_TAG;
	}

	/**
	 * Subject, predicate and object are scanned in turn, so predicates inside a subject are
	 * reported before the enclosing predicate; a non-triple value reports nothing. Index and
	 * overflow errors become IOException, while IllegalArgumentException from the scan passes
	 * through.
	 */
	static void forEachNestedPredicate(byte[] canonicalBytes, PredicateIdPlan.PredicateConsumer consumer)
			throws IOException {
		try {
			int end = scanValue(canonicalBytes, 0, 0, consumer);
			if (end != canonicalBytes.length) {
				throw new IllegalArgumentException("Trailing bytes after canonical RDF value");
			}
		} catch (IndexOutOfBoundsException | ArithmeticException e) {
			throw new IOException("Malformed canonical RDF value while counting predicates", e);
		}
	}

	static String decodeNamespace(byte[] canonicalBytes) {
		if (!isNamespace(canonicalBytes)) {
			throw new IllegalArgumentException("Canonical key is not a namespace");
		}
		var cursor = new Cursor(canonicalBytes);
		// Skips the tag byte that isNamespace already checked.
		cursor.readUnsignedByte();
		String namespace = cursor.readUtf8();
		if (cursor.hasRemaining()) {
			throw cursor.malformed("Trailing bytes after canonical namespace");
		}
		return namespace;
	}

	/**
	 * FNV-1a over the bytes followed by the MurmurHash3 64-bit finalizer to spread the bits; the
	 * result depends only on the bytes, and an empty array still gives the mixed offset basis.
	 */
	static long routeHash64(byte[] canonicalBytes) {
		long hash = FNV_OFFSET_BASIS;
		for (byte canonicalByte : canonicalBytes) {
			// Masking stops negative bytes from sign-extending across the whole long.
			hash ^= canonicalByte & 0xffL;
			hash *= FNV_PRIME;
		}
		hash ^= hash >>> 33;
		hash *= 0xff51afd7ed558ccdL;
		hash ^= hash >>> 33;
		hash *= 0xc4ceb9fe1a85ec53L;
		hash ^= hash >>> 33;
		return hash;
	}

	private static void writeValue(DataOutputStream output, Value value, int depth) throws IOException {
		if (value == null) {
			throw new IllegalArgumentException("RDF value must not be null");
		}
		if (depth > MAX_TRIPLE_TERM_DEPTH) {
			throw new IllegalArgumentException("RDF-star term nesting exceeds " + MAX_TRIPLE_TERM_DEPTH);
		}

		switch (value) {
		case IRI iri -> {
			output.writeByte(IRI_TAG);
			writeUtf8(output, iri.stringValue());
		}
		case BNode bnode -> {
			output.writeByte(BNODE_TAG);
			writeUtf8(output, bnode.getID());
		}
		case Literal literal -> {
			output.writeByte(LITERAL_TAG);
			writeUtf8(output, literal.getLabel());
			writeUtf8(output, literal.getDatatype().stringValue());
			// Lowercasing with Locale.ROOT makes tags that differ only in case encode the same,
			// independent of the default locale.
			writeNullableUtf8(output,
					literal.getLanguage().map(language -> language.toLowerCase(Locale.ROOT)).orElse(null));
			var direction = literal.getBaseDirection();
			// Any direction other than LTR or RTL is written as 0.
			output.writeByte(
					direction == Literal.BaseDirection.LTR ? 1 : direction == Literal.BaseDirection.RTL ? 2 : 0);
		}
		case TripleTerm triple -> {
			output.writeByte(TRIPLE_TERM_TAG);
			writeValue(output, triple.getSubject(), depth + 1);
			writeValue(output, triple.getPredicate(), depth + 1);
			writeValue(output, triple.getObject(), depth + 1);
		}
		default -> throw new IllegalArgumentException("Unsupported RDF value type: " + value.getClass().getName());
		}
	}

	/**
	 * A tag byte outside the known cases, including the namespace tag, fails as malformed.
	 */
	private static Value readValue(Cursor cursor, ValueFactory factory, int depth) {
		if (depth > MAX_TRIPLE_TERM_DEPTH) {
			throw cursor.malformed("RDF-star term nesting exceeds " + MAX_TRIPLE_TERM_DEPTH);
		}

		return switch (cursor.readUnsignedByte()) {
		case IRI_TAG -> factory.createIRI(cursor.readUtf8());
		case BNODE_TAG -> factory.createBNode(cursor.readUtf8());
		case LITERAL_TAG -> readLiteral(cursor, factory);
		case TRIPLE_TERM_TAG -> {
			Value subject = readValue(cursor, factory, depth + 1);
			Value predicate = readValue(cursor, factory, depth + 1);
			Value object = readValue(cursor, factory, depth + 1);
			// All three parts are read before the type checks, so the error position reported is
			// after the object.
			if (!(subject instanceof Resource)) {
				throw cursor.malformed("RDF-star subject is not a resource");
			}
			if (!(predicate instanceof IRI)) {
				throw cursor.malformed("RDF-star predicate is not an IRI");
			}
			yield factory.createTripleTerm((Resource) subject, (IRI) predicate, object);
		}
		default -> throw cursor.malformed("Unknown canonical RDF value tag");
		};
	}

	/**
	 * When a language tag is present the stored datatype is read but not used, and the factory
	 * builds a language literal with the direction.
	 */
	private static Literal readLiteral(Cursor cursor, ValueFactory factory) {
		String label = cursor.readUtf8();
		IRI datatype = factory.createIRI(cursor.readUtf8());
		String language = cursor.readNullableUtf8();
		int direction = cursor.readUnsignedByte();
		if (direction > 2) {
			throw cursor.malformed("Unknown literal base direction");
		}
		if (language != null) {
			var baseDirection = switch (direction) {
			case 1 -> Literal.BaseDirection.LTR;
			case 2 -> Literal.BaseDirection.RTL;
			default -> Literal.BaseDirection.NONE;
			};
			return factory.createLiteral(label, language, baseDirection);
		}
		// A direction without a language tag has no valid literal form, so it is rejected rather
		// than dropped.
		if (direction != 0) {
			throw cursor.malformed("Literal base direction requires a language tag");
		}
		return factory.createLiteral(label, datatype);
	}

	/**
	 * The prefix is the UTF-8 byte count, not the char count, which is what readUtf8 expects.
	 */
	private static void writeUtf8(DataOutputStream output, String value) throws IOException {
		byte[] utf8 = value.getBytes(StandardCharsets.UTF_8);
		output.writeInt(utf8.length);
		output.write(utf8);
	}

	private static void writeNullableUtf8(DataOutputStream output, String value) throws IOException {
		if (value == null) {
			output.writeInt(-1);
		} else {
			writeUtf8(output, value);
		}
	}

	/**
	 * Five bytes of header: the tag and the 4-byte length that putBytes writes.
	 */
	private static byte[] taggedBytes(byte tag, byte[] source, int offset, int length) {
		Objects.checkFromIndexSize(offset, length, source.length);
		byte[] encoded = new byte[5 + length];
		encoded[0] = tag;
		putBytes(encoded, 1, source, offset, length);
		return encoded;
	}

	/**
	 * Writes the length then the bytes and returns the offset just past them, so calls can be
	 * chained.
	 */
	private static int putBytes(byte[] target, int offset, byte[] source, int sourceOffset, int length) {
		Objects.checkFromIndexSize(sourceOffset, length, source.length);
		offset = putInt(target, offset, length);
		System.arraycopy(source, sourceOffset, target, offset, length);
		return offset + length;
	}

	/**
	 * Big-endian like DataOutputStream.writeInt, which keeps the slice-based helpers
	 * byte-identical to encode.
	 */
	private static int putInt(byte[] target, int offset, int value) {
		target[offset] = (byte) (value >>> 24);
		target[offset + 1] = (byte) (value >>> 16);
		target[offset + 2] = (byte) (value >>> 8);
		target[offset + 3] = (byte) value;
		return offset + 4;
	}

	private static int readInt(byte[] source, int offset) {
		return ((source[offset] & 0xff) << 24) | ((source[offset + 1] & 0xff) << 16)
				| ((source[offset + 2] & 0xff) << 8) | (source[offset + 3] & 0xff);
	}

	/**
	 * Returns the offset just past the value, which callers use as the start of the next one.
	 */
	private static int scanValue(byte[] source, int offset, int depth, PredicateIdPlan.PredicateConsumer consumer)
			throws IOException {
		if (depth > MAX_TRIPLE_TERM_DEPTH || offset >= source.length) {
			throw new IllegalArgumentException("Malformed canonical RDF value");
		}
		int tag = source[offset++] & 0xff;
		return switch (tag) {
		// Namespace keys are accepted here although readValue rejects them.
		case IRI_TAG, BNODE_TAG, NAMESPACE_TAG -> skipBytes(source, offset);
		case LITERAL_TAG -> {
			int cursor = skipBytes(source, offset); // label
			cursor = skipBytes(source, cursor); // datatype
			int languageLength = readInt(source, cursor);
			cursor = Math.addExact(cursor, 4);
			if (languageLength >= 0) {
				// The language bytes are not bounds-checked here; if they overrun, the direction
				// check below fails instead.
				cursor = Math.addExact(cursor, languageLength);
			} else if (languageLength != -1) {
				throw new IllegalArgumentException("Invalid canonical literal language length");
			}
			if (cursor >= source.length) {
				throw new IllegalArgumentException("Truncated canonical literal direction");
			}
			yield cursor + 1;
		}
		case TRIPLE_TERM_TAG -> {
			int cursor = scanValue(source, offset, depth + 1, consumer);
			int predicateStart = cursor;
			cursor = scanValue(source, cursor, depth + 1, consumer);
			// The predicate is checked only after scanning it, since its end offset is needed to
			// copy it.
			if ((source[predicateStart] & 0xff) != IRI_TAG) {
				throw new IllegalArgumentException("Canonical RDF-star predicate is not an IRI");
			}
			consumer.accept(Arrays.copyOfRange(source, predicateStart, cursor));
			yield scanValue(source, cursor, depth + 1, consumer);
		}
		default -> throw new IllegalArgumentException("Unknown canonical RDF value tag");
		};
	}

	/**
	 * Returns the offset past a length-prefixed string; addExact guards against int overflow of
	 * the sum.
	 */
	private static int skipBytes(byte[] source, int offset) {
		int length = readInt(source, offset);
		if (length < 0) {
			throw new IllegalArgumentException("Negative canonical byte length");
		}
		int end = Math.addExact(Math.addExact(offset, 4), length);
		if (end > source.length) {
			throw new IllegalArgumentException("Truncated canonical byte value");
		}
		return end;
	}

	/**
	 * Reads sequentially from one array; position only advances after require confirms enough
	 * bytes remain.
	 */
	private static final class Cursor {

		private final byte[] data;
		private int position;

		private Cursor(byte[] data) {
			this.data = data;
		}

		private boolean hasRemaining() {
			return position < data.length;
		}

		private int readUnsignedByte() {
			require(1);
			return data[position++] & 0xff;
		}

		private String readUtf8() {
			int length = readInt();
			if (length < 0) {
				throw malformed("Negative string length");
			}
			require(length);
			String value = new String(data, position, length, StandardCharsets.UTF_8);
			position += length;
			return value;
		}

		private String readNullableUtf8() {
			int length = readInt();
			if (length == -1) {
				return null;
			}
			if (length < 0) {
				throw malformed("Invalid nullable string length");
			}
			require(length);
			String value = new String(data, position, length, StandardCharsets.UTF_8);
			position += length;
			return value;
		}

		private int readInt() {
			require(4);
			int value = ((data[position] & 0xff) << 24) | ((data[position + 1] & 0xff) << 16)
					| ((data[position + 2] & 0xff) << 8) | (data[position + 3] & 0xff);
			position += 4;
			return value;
		}

		private void require(int length) {
			// Comparing against the remaining count avoids overflow that position + length could
			// cause.
			if (length < 0 || length > data.length - position) {
				throw malformed("Truncated canonical RDF value");
			}
		}

		/**
		 * Returns instead of throwing so callers can write throw and the compiler sees the branch
		 * end.
		 */
		private IllegalArgumentException malformed(String message) {
			return new IllegalArgumentException(message + " at byte " + position);
		}
	}
}
