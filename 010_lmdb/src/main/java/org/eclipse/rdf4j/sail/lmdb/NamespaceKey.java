/*
 * Compares a namespace by only the first length chars of its backing string, using a hash fixed at
 * construction. KEYS lets ReverseIdCache query with either a plain String or a mutable Prefix
 * without building a key; snapshot builds a stored key only when one is needed. Prefix decodes a
 * UTF-8 namespace once and moves its end back to earlier code-point boundaries. As it does, it
 * undoes String.hashCode steps, so its hash always equals hashCode of the shortened text.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.nio.charset.StandardCharsets;

/**
 * Namespace lookup key over a prefix of a possibly longer backing string.
 *
 * @param backing      retained UTF-16 storage possibly extending beyond the effective prefix
 * @param length       effective UTF-16 prefix length within {@code backing}
 * @param spellingHash cached prefix hash independent of retained backing storage
 */
record NamespaceKey(String backing, int length, int spellingHash) {

	NamespaceKey {
		// A null backing fails here with NullPointerException.
		if (length < 0 || length > backing.length()) {
			throw new IllegalArgumentException("Namespace prefix exceeds its backing string");
		}
	}

	static NamespaceKey of(String namespace) {
		return new NamespaceKey(namespace, namespace.length(), namespace.hashCode());
	}

	boolean matches(String value, int valueLength) {
		// Lengths must match first; regionMatches then compares only the first length chars, so
		// any chars after that are ignored.
		return length == valueLength && backing.regionMatches(0, value, 0, length);
	}

	@Override
	public boolean equals(Object other) {
		return this == other || other instanceof NamespaceKey key
				&& spellingHash == key.spellingHash
				&& matches(key.backing, key.length);
	}

	@Override
	public int hashCode() {
		return spellingHash;
	}

	static final ReverseIdCache.KeyAdapter<NamespaceKey, Object> KEYS = new ReverseIdCache.KeyAdapter<>() {
		@Override
		public int hash(Object query) {
			// Must agree with keyHash for equal spellings: String.hashCode matches the hash from
			// of, and Prefix keeps its hash equal to hashCode of its current chars.
			return query instanceof String namespace ? namespace.hashCode()
					: ((Prefix) query).spellingHash;
		}

		@Override
		public int keyHash(NamespaceKey key) {
			return key.spellingHash;
		}

		@Override
		public boolean matches(NamespaceKey key, Object query) {
			return query instanceof String namespace
					? key.matches(namespace, namespace.length())
					: ((Prefix) query).matches(key);
		}

		@Override
		public NamespaceKey snapshot(Object query) {
			return query instanceof String namespace ? NamespaceKey.of(namespace) : ((Prefix) query).snapshot();
		}

		@Override
		public long lexicalLength(NamespaceKey key) {
			// Counts the whole backing string, including retained chars past the effective prefix.
			return key.backing.length();
		}
	};

	/**
	 * Reusable decoded UTF-8 namespace that can be shortened to preceding prefixes while keeping their string hash
	 * up to date.
	 */
	static final class Prefix {
		// Multiplicative inverse of 31 modulo 2^32, used to undo String.hashCode steps.
		private static final int INVERSE_31 = -1108378657;

		private final byte[] utf8;
		private final String lexical;
		private final int maxRetainedChars;

		private String retainedBacking;
		private int byteLength;
		private int charLength;
		private int spellingHash;

		Prefix(byte[] utf8, int maxRetainedChars) {
			this.utf8 = utf8;
			this.lexical = new String(utf8, StandardCharsets.UTF_8);
			this.maxRetainedChars = maxRetainedChars;
			reset();
		}

		void reset() {
			byteLength = utf8.length;
			charLength = lexical.length();
			spellingHash = lexical.hashCode();
		}

		void shorten(int length) {
			// Rejects lengths longer than the current prefix, and lengths that land on a UTF-8
			// continuation byte (10xxxxxx).
			if (length < 0 || length > byteLength || length < utf8.length && (utf8[length] & 0xC0) == 0x80) {
				throw new IllegalArgumentException("Namespace prefix must end at a preceding UTF-8 boundary");
			}
			while (byteLength > length) {
				int previous = byteLength - 1;
				// Steps back over continuation bytes to the lead byte of the last code point.
				while ((utf8[previous] & 0xC0) == 0x80) {
					--previous;
				}
				// A four-byte sequence decodes to a surrogate pair, so two UTF-16 units are
				// removed.
				int units = byteLength - previous == 4 ? 2 : 1;
				for (int i = 0; i < units; ++i) {
					// String.hashCode computes h = 31·h′ + c, so h′ = (h − c)·INVERSE_31. Example:
					// "ab" hashes to 3105, and (3105 − 98)·INVERSE_31 gives 97, the hash of "a".
					spellingHash = (spellingHash - lexical.charAt(--charLength)) * INVERSE_31;
				}
				byteLength = previous;
			}
		}

		boolean canRetain() {
			return charLength <= maxRetainedChars;
		}

		boolean matches(NamespaceKey key) {
			return key.matches(lexical, charLength);
		}

		NamespaceKey snapshot() {
			return new NamespaceKey(lexical, charLength, spellingHash);
		}

		NamespaceKey retainedKey() {
			// Returns null when the current prefix is longer than the retention cap.
			return canRetain() ? new NamespaceKey(retainedBacking(), charLength, spellingHash) : null;
		}

		String retainedBacking() {
			if (retainedBacking == null) {
				int end = Math.min(lexical.length(), maxRetainedChars);
				// Backs off one char so the truncated backing does not end with an unpaired high
				// surrogate.
				if (end > 0 && end < lexical.length() && Character.isHighSurrogate(lexical.charAt(end - 1))) {
					--end;
				}
				// Computed once and reused. The decoded string is shared when it needs no
				// truncation.
				retainedBacking = end == lexical.length() ? lexical : lexical.substring(0, end);
			}
			return retainedBacking;
		}

		int retainedByteLength() {
			String backing = retainedBacking();
			int bytes = 0;
			for (int i = 0; i < backing.length(); ++i) {
				char character = backing.charAt(i);
				// Counts UTF-8 bytes: 1 below 0x80, 2 below 0x800, 4 for a surrogate pair
				// (skipping its low half), and 3 otherwise.
				if (character < 0x80) {
					++bytes;
				} else if (character < 0x800) {
					bytes += 2;
				} else if (Character.isHighSurrogate(character)) {
					bytes += 4;
					++i;
				} else {
					bytes += 3;
				}
			}
			return bytes;
		}
	}
}
