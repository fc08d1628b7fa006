/*
 * Builds the byte records and lookup keys for stored values: each starts with a one-byte tag,
 * followed by unsigned varints for ids or hashes and then raw UTF-8 text. Value records for
 * namespaces, IRIs, blank nodes and literals end with their text and store no length for it, so
 * the text runs to the end of the array. Keys for an id, a hash, or a hash plus an id use the same
 * tags and varint writer, and hash reduces record bytes to a CRC32 value.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Optional;
import java.util.zip.CRC32;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;

/**
 * Utility methods to codec ValueStore data records.
 */
@Experimental
@InternalUseOnly
public final class ValueStoreRecordCodec {

	/**
	 * First byte of every record or key built here; each kind uses its own tag.
	 */
	public static final byte URI_VALUE = 0;
	public static final byte LITERAL_VALUE = 1;
	public static final byte BNODE_VALUE = 2;
	public static final byte TRIPLE_VALUE = 3;
	public static final byte NAMESPACE_VALUE = 4;
	public static final byte ID_KEY = 5;
	public static final byte HASH_KEY = 6;
	public static final byte HASHID_KEY = 7;
	public static final byte NEXT_ID_KEY = 8;

	public static final int MAX_INLINE_KEY_BYTES = 16;

	private ValueStoreRecordCodec() {
		// static use only
	}

	public static byte[] idKey(long id) {
		ByteBuffer dst = ByteBuffer.allocate(1 + Varint.calcLengthUnsigned(id));
		dst.put(ID_KEY);
		Varint.writeUnsigned(dst, id);
		return dst.array();
	}

	public static byte[] hashKey(long hash) {
		ByteBuffer dst = ByteBuffer.allocate(1 + Varint.calcLengthUnsigned(hash));
		dst.put(HASH_KEY);
		Varint.writeUnsigned(dst, hash);
		return dst.array();
	}

	public static byte[] collisionKey(long hash, long id) {
		byte[] idKey = idKey(id);
		// Layout: HASHID_KEY, the hash varint, then the whole id key, including its own ID_KEY
		// tag.
		ByteBuffer dst = ByteBuffer.allocate(1 + Varint.calcLengthUnsigned(hash) + idKey.length);
		dst.put(HASHID_KEY);
		Varint.writeUnsigned(dst, hash);
		dst.put(idKey);
		return dst.array();
	}

	public static long hash(byte[] data) {
		CRC32 crc32 = new CRC32();
		crc32.update(data);
		// CRC32 yields an unsigned 32-bit value, so the result lies between 0 and 4294967295 and
		// is never negative.
		return crc32.getValue();
	}

	public static byte[] namespaceData(String namespace) {
		byte[] namespaceBytes = namespace.getBytes(StandardCharsets.UTF_8);
		byte[] data = new byte[1 + namespaceBytes.length];
		data[0] = NAMESPACE_VALUE;
		System.arraycopy(namespaceBytes, 0, data, 1, namespaceBytes.length);
		return data;
	}

	public static byte[] iriData(IRI iri, long namespaceId) {
		return iriData(iri.getLocalName(), namespaceId);
	}

	/**
	 * Format-aware variant: the local-name is derived via
	 * {@link IriStorageEncoding#localName(IRI, LmdbStoreFormat)}.
	 */
	public static byte[] iriData(IRI iri, long namespaceId, LmdbStoreFormat format) {
		return iriData(IriStorageEncoding.localName(iri, format), namespaceId);
	}

	/**
	 * Convenience overload that consumes a pre-computed {@link IriStorageEncoding.Split}.
	 */
	public static byte[] iriData(IriStorageEncoding.Split split, long namespaceId) {
		return iriData(split.localName(), namespaceId);
	}

	private static byte[] iriData(String localNameValue, long namespaceId) {
		byte[] localName = localNameValue.getBytes(StandardCharsets.UTF_8);
		int idLength = Varint.calcLengthUnsigned(namespaceId);
		byte[] data = new byte[1 + idLength + localName.length];
		data[0] = URI_VALUE;
		// The wrapped buffer starts at index 1 and ends after idLength bytes, so the varint lands
		// right after the tag and cannot run into the local name.
		ByteBuffer id = ByteBuffer.wrap(data, 1, idLength);
		Varint.writeUnsigned(id, namespaceId);
		System.arraycopy(localName, 0, data, 1 + idLength, localName.length);
		return data;
	}

	public static byte[] bnodeData(BNode bNode) {
		byte[] id = bNode.getID().getBytes(StandardCharsets.UTF_8);
		byte[] data = new byte[1 + id.length];
		data[0] = BNODE_VALUE;
		System.arraycopy(id, 0, data, 1, id.length);
		return data;
	}

	public static byte[] literalData(Literal literal, long datatypeId, boolean canonicalLanguageTags) {
		return literalData(literal.getLabel(), literal.getLanguage(), literal.getBaseDirection(), datatypeId,
				canonicalLanguageTags);
	}

	static byte[] literalData(String labelValue, Optional<String> literalLanguage,
			Literal.BaseDirection baseDirection, long datatypeId, boolean canonicalLanguageTags) {
		Optional<String> language = literalLanguage;
		if (canonicalLanguageTags && language.isPresent()) {
			// Locale.ROOT keeps the lower-casing independent of the default locale, so "EN-US" is
			// stored as "en-us".
			language = Optional.of(language.get().toLowerCase(Locale.ROOT));
		}
		byte[] languageBytes = language.map(value -> value.getBytes(StandardCharsets.UTF_8)).orElse(null);
		int languageLength = languageBytes == null ? 0 : languageBytes.length;
		// Direction codes are 0 for none, 1 for LTR and 2 for RTL; code 3 is never produced.
		int direction = baseDirection == null ? 0 : switch (baseDirection) {
		case LTR -> 1;
		case RTL -> 2;
		default -> 0;
		};
		byte[] label = labelValue.getBytes(StandardCharsets.UTF_8);
		int datatypeLength = Varint.calcLengthUnsigned(datatypeId);
		// A length of 63 or less fits in the 6 low bits of the shared language/direction byte.
		boolean extendedLanguageLength = languageLength > 63;
		int languageLengthBytes = extendedLanguageLength ? Varint.calcLengthUnsigned(languageLength) : 0;

		// Two bytes hold the tag and the language/direction byte; then come the datatype varint,
		// the optional length varint, the language and the label.
		byte[] data = new byte[2 + datatypeLength + languageLengthBytes + languageLength + label.length];
		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.put(LITERAL_VALUE);
		Varint.writeUnsigned(buffer, datatypeId);
		if (extendedLanguageLength) {
			// To save space, we store the base direction in the top 2 bits of the language length if
			// the length is at most 63. If it is longer, we set both top bits, keep the direction in
			// the low bits and write the length as a varint after this byte.
			buffer.put((byte) (0xc0 | direction));
			Varint.writeUnsigned(buffer, languageLength);
		} else {
			// Example: language "en" with LTR gives 1<<6 | 2 = 0x42. Because the direction never
			// reaches 3, both top bits are set only in the extended form written above.
			buffer.put((byte) (direction << 6 | languageLength));
		}
		if (languageBytes != null) {
			buffer.put(languageBytes);
		}
		buffer.put(label);
		return data;
	}
}
