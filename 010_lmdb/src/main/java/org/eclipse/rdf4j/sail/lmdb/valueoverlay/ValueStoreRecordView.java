package org.eclipse.rdf4j.sail.lmdb.valueoverlay;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Objects;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Borrowed view over an encoded {@code ValueStore} record. UTF-8 slices are heap {@link ByteBuffer#wrap(byte[])} views
 * over the same backing array as the owning view.
 *
 * <p>
 * The view is intentionally immutable at its public API, but Java cannot enforce that over a caller-retained
 * {@code byte[]} passed to {@link #takeOwnership(byte[])}. Call {@link #copyOf(byte[])} when the source array may be
 * mutated after the view is created.
 * </p>
 *
 * <p>
 * Returned {@link ByteBuffer} instances are read-only slices into the same backing array. Callers that retain a slice
 * after the {@code ValueStoreRecordView} is no longer needed should copy the bytes.
 * </p>
 *
 */
@Experimental
public final class ValueStoreRecordView implements ValueStoreRecordVisitor.Record {

	@Experimental
	public enum Kind {
		IRI, LITERAL, BNODE, NAMESPACE
	}

	private final byte[] record;
	private final Kind kind;
	private final long referenceId;
	private final int payload;
	private final int languageStart;
	private final int languageLength;
	private final int direction;

	private ValueStoreRecordView(byte[] record, Kind kind, long referenceId, int payload, int languageStart,
			int languageLength, int direction) {
		this.record = record;
		this.kind = kind;
		this.referenceId = referenceId;
		this.payload = payload;
		this.languageStart = languageStart;
		this.languageLength = languageLength;
		this.direction = direction;
	}

	/**
	 * Parse an encoded record. Returns null for malformed records or unknown record kinds. The caller must not mutate
	 * {@code record} after this call; otherwise the view is not actually immutable.
	 */
	public static ValueStoreRecordView takeOwnership(byte[] record) {
		Objects.requireNonNull(record, "record");
		if (record.length == 0) {
			return null;
		}
		final Kind kind = switch (record[0]) {
		case 0 -> Kind.IRI;
		case 1 -> Kind.LITERAL;
		case 2 -> Kind.BNODE;
		case 4 -> Kind.NAMESPACE;
		default -> null;
		};
		if (kind == null) {
			return null;
		}
		if (kind == Kind.BNODE || kind == Kind.NAMESPACE) {
			// no reference id: the payload follows the kind byte directly
			return new ValueStoreRecordView(record, kind, 0L, 1, 1, 0, 0);
		}
		if (record.length < 2) {
			return null;
		}
		// variable-length reference id; the first byte determines the encoded length
		final int first = record[1] & 0xff;
		final int length;
		if (first <= 240) {
			length = 1;
		} else if (first <= 248) {
			length = 2;
		} else {
			// Values 249 to 255 give lengths 3 to 9, and this length includes the header byte
			// itself (for example, 250 means the header plus 3 id bytes).
			length = first - 246;
		}
		// Ensures that bytes 1 through length all exist before any id byte is read.
		if (length > record.length - 1) {
			return null;
		}
		long id;
		if (first <= 240) {
			id = first;
		} else if (first <= 248) {
			// Two-byte form covering 240 to 2287; for example, header 242 followed by 5 gives 240
			// + 256 + 5 = 501.
			id = 240L + 256L * (first - 241) + (record[2] & 0xff);
		} else if (first == 249) {
			// Three-byte form starting at 2288, with the two following bytes read big-endian.
			id = 2288L + 256L * (record[2] & 0xff) + (record[3] & 0xff);
		} else {
			id = 0;
			// Header 250 and above: the remaining length - 1 bytes form a big-endian id.
			for (int i = 2; i <= length; i++) {
				id = (id << 8) | (record[i] & 0xff);
			}
		}
		int prefix = 1 + length;
		if (kind == Kind.IRI) {
			return new ValueStoreRecordView(record, kind, id, prefix, prefix, 0, 0);
		}
		// A literal needs a flags byte after the id; without it the record is rejected.
		if (prefix == record.length) {
			return null;
		}
		// literal flags byte: low 6 bits language length, high 2 bits direction
		int flags = record[prefix] & 0xff;
		int lang = flags & 0x3f;
		int direction = flags >>> 6;
		int languageStart = prefix + 1;
		// Direction value 3 is rejected, and the language tag must fit entirely within the record.
		if (direction == 3 || lang > record.length - languageStart) {
			return null;
		}
		return new ValueStoreRecordView(record, kind, id, languageStart + lang, languageStart, lang, direction);
	}

	/**
	 * Copy a caller-owned encoded record before parsing it. Prefer {@link #takeOwnership(byte[])} when the caller can
	 * transfer ownership without retaining mutable access to the array.
	 */
	public static ValueStoreRecordView copyOf(byte[] record) {
		return takeOwnership(Objects.requireNonNull(record).clone());
	}

	@Override
	public Kind kind() {
		return kind;
	}

	@Override
	public long referenceId() {
		return referenceId;
	}

	public long namespaceId() {
		if (kind != Kind.IRI) {
			throw new IllegalStateException("not an IRI");
		}
		return referenceId;
	}

	public long datatypeId() {
		if (kind != Kind.LITERAL) {
			throw new IllegalStateException("not a literal");
		}
		return referenceId;
	}

	@Override
	public int direction() {
		return direction;
	}

	@Override
	public int lexicalByteLength() {
		return record.length - payload;
	}

	@Override
	public int languageByteLength() {
		return languageLength;
	}

	@Override
	public void copyLexical(int offset, byte[] target, int targetOffset, int length) {
		Objects.checkFromIndexSize(offset, length, record.length - payload);
		System.arraycopy(record, payload + offset, target, targetOffset, length);
	}

	@Override
	public void copyLanguage(byte[] target, int targetOffset) {
		System.arraycopy(record, languageStart, target, targetOffset, languageLength);
	}

	public ByteBuffer lexicalUtf8() {
		return ByteBuffer
				.wrap(record, payload, record.length - payload)
				.slice()
				.asReadOnlyBuffer();
	}

	public ByteBuffer languageUtf8() {
		return ByteBuffer
				.wrap(record, languageStart, languageLength)
				.slice()
				.asReadOnlyBuffer();
	}

	public boolean lexicalEquals(byte[] utf8) {
		Objects.requireNonNull(utf8);
		// Compares against the whole lexical part, so it matches only on an exact length match.
		return Arrays.equals(record, payload, record.length, utf8, 0, utf8.length);
	}

	public boolean lexicalStartsWith(byte[] utf8) {
		Objects.requireNonNull(utf8);
		// This check keeps the compared range inside the record, because Arrays.equals throws when
		// the range end exceeds the array length.
		return utf8.length <= record.length - payload
				&& Arrays.equals(record, payload, payload + utf8.length, utf8, 0, utf8.length);
	}

}
