/*
 * Keeps namespace lookup results for the prefixes of one UTF-8 value whose lengths fall between
 * minimumLength and the copied byte length. copyOf filters parallel length and id arrays to that
 * interval and copies the leading bytes. It also binds the result to a non-null scope object.
 * covers and namespaceId answer only for lengths inside the interval that end on a code-point
 * boundary, and -1 means no namespace was recorded at that length.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.util.Arrays;

/**
 * Immutable record of the namespace prefixes found within one examined length interval.
 */
final class NamespacePrefixProof {

	private static final int[] NO_LENGTHS = {};
	private static final long[] NO_IDS = {};

	private final byte[] backing;
	private final int minimumLength;
	private final int[] presentLengths;
	private final long[] presentIds;
	private final Object scope;

	private NamespacePrefixProof(byte[] backing, int minimumLength, int[] presentLengths,
			long[] presentIds, Object scope) {
		this.backing = backing;
		this.minimumLength = minimumLength;
		this.presentLengths = presentLengths;
		this.presentIds = presentIds;
		this.scope = scope;
	}

	static NamespacePrefixProof copyOf(byte[] lexical, int maximumLength, int minimumLength,
			int[] lengths, long[] ids, int count, Object scope) {
		// maximumLength may not cut into a multi-byte UTF-8 sequence.
		if (scope == null || minimumLength < 0 || minimumLength > maximumLength
				|| maximumLength > lexical.length
				|| maximumLength < lexical.length && (lexical[maximumLength] & 0xC0) == 0x80) {
			throw new IllegalArgumentException("Invalid namespace proof interval or native scope");
		}
		int retainedCount = 0;
		// The first pass counts and the second fills, so the arrays are sized exactly and keep
		// their input order. An empty result shares the static empty arrays.
		for (int i = 0; i < count; ++i) {
			if (lengths[i] >= minimumLength && lengths[i] <= maximumLength) {
				++retainedCount;
			}
		}
		int[] retainedLengths = retainedCount == 0 ? NO_LENGTHS : new int[retainedCount];
		long[] retainedIds = retainedCount == 0 ? NO_IDS : new long[retainedCount];
		int target = 0;
		for (int i = 0; i < count; ++i) {
			if (lengths[i] >= minimumLength && lengths[i] <= maximumLength) {
				retainedLengths[target] = lengths[i];
				retainedIds[target++] = ids[i];
			}
		}
		// backing.length becomes the upper end of the interval for covers.
		return new NamespacePrefixProof(Arrays.copyOf(lexical, maximumLength), minimumLength,
				retainedLengths, retainedIds, scope);
	}

	Object scope() {
		return scope;
	}

	int minimumLength() {
		return minimumLength;
	}

	boolean covers(int length) {
		return length >= minimumLength && length <= backing.length
				&& (length == backing.length || (backing[length] & 0xC0) != 0x80);
	}

	/**
	 * Counts equal leading bytes, then backs off to a boundary in lexical. Example: backing 61 62
	 * C3 A9 against lexical 61 62 C3 A8 first gives 3; since byte 3 is a continuation byte, the
	 * result is 2.
	 */
	int commonPrefixLength(byte[] lexical) {
		int common = 0;
		int limit = Math.min(backing.length, lexical.length);
		while (common < limit && backing[common] == lexical[common]) {
			++common;
		}
		while (common > 0 && common < lexical.length && (lexical[common] & 0xC0) == 0x80) {
			--common;
		}
		return common;
	}

	long namespaceId(int length) {
		if (!covers(length)) {
			throw new IllegalArgumentException("Namespace prefix lies outside the examined interval");
		}
		// Present lengths are searched in descending order.
		int lower = 0;
		int upper = presentLengths.length - 1;
		while (lower <= upper) {
			int middle = (lower + upper) >>> 1;
			if (presentLengths[middle] == length) {
				return presentIds[middle];
			}
			// With descending order, a larger middle value means the target lies at higher
			// indices.
			if (presentLengths[middle] > length) {
				lower = middle + 1;
			} else {
				upper = middle - 1;
			}
		}
		// The length is covered, but no namespace was recorded for it.
		return -1L;
	}

	int presentCount() {
		return presentLengths.length;
	}

	int presentLength(int index) {
		return presentLengths[index];
	}

	long presentId(int index) {
		return presentIds[index];
	}
}
