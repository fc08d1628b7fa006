package org.eclipse.rdf4j.sail.lmdb;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A statement index: the order of subject (s), predicate (p), object (o) and context (c) in its keys, which are the
 * four ids as varints in that order. Explicit and inferred statements live in two databases of the index.
 */
public class TripleIndex {

	private final char[] fieldSeq;
	private final int[] indexMap;
	private final int explicitDbi;
	private final int inferredDbi;

	TripleIndex(String fieldSeq, int explicitDbi, int inferredDbi) {
		this.fieldSeq = fieldSeq.toCharArray();
		this.indexMap = indexMap(this.fieldSeq);
		this.explicitDbi = explicitDbi;
		this.inferredDbi = inferredDbi;
	}

	/** For each key position, the quad slot (0 s, 1 p, 2 o, 3 c) that it holds. */
	private static int[] indexMap(char[] fieldSeq) {
		if (fieldSeq.length != 4) {
			throw new IllegalArgumentException("Invalid index: " + new String(fieldSeq));
		}
		int[] map = new int[4];
		for (int i = 0; i < 4; i++) {
			map[i] = switch (fieldSeq[i]) {
			case 's' -> 0;
			case 'p' -> 1;
			case 'o' -> 2;
			case 'c' -> 3;
			default -> throw new IllegalArgumentException("Invalid index field: " + fieldSeq[i]);
			};
			for (int j = 0; j < i; j++) {
				if (map[j] == map[i]) {
					throw new IllegalArgumentException("Repeated index field: " + fieldSeq[i]);
				}
			}
		}
		return map;
	}

	char[] getFieldSeq() {
		return fieldSeq;
	}

	/** The database name of the explicit statements, or with {@code -inf} of the inferred ones. */
	String getName(boolean inferred) {
		return new String(fieldSeq) + (inferred ? "-inf" : "");
	}

	int getDb(boolean explicit) {
		return explicit ? explicitDbi : inferredDbi;
	}

	/** How many leading key fields the bound ids (not -1) of a pattern fill. */
	int getPatternScore(long subj, long pred, long obj, long context) {
		long[] quad = { subj, pred, obj, context };
		int score = 0;
		for (int slot : indexMap) {
			if (quad[slot] == -1L) {
				break;
			}
			score++;
		}
		return score;
	}

	/** The key of a quad in the given field order. */
	public static byte[] encodeKey(String fieldSeq, long subj, long pred, long obj, long context) {
		long[] quad = { subj, pred, obj, context };
		int[] map = indexMap(fieldSeq.toCharArray());
		ByteBuffer bb = ByteBuffer.allocate(4 * 9);
		for (int slot : map) {
			Varint.writeUnsigned(bb, quad[slot]);
		}
		return Arrays.copyOf(bb.array(), bb.position());
	}

	/**
	 * Whether sorting quads permuted into this order as unsigned longs gives the key order: always for a valid order,
	 * since varints of unsigned values sort like the values.
	 */
	public static boolean usesUnsignedTupleOrder(String fieldSeq) {
		return indexMap(fieldSeq.toCharArray()).length == 4;
	}

	byte[] toKey(long subj, long pred, long obj, long context) {
		return encodeKey(new String(fieldSeq), subj, pred, obj, context);
	}

	/** The key prefix of the leading bound fields of a pattern. */
	byte[] prefix(long subj, long pred, long obj, long context) {
		long[] quad = { subj, pred, obj, context };
		ByteBuffer bb = ByteBuffer.allocate(4 * 9);
		for (int slot : indexMap) {
			if (quad[slot] == -1L) {
				break;
			}
			Varint.writeUnsigned(bb, quad[slot]);
		}
		return Arrays.copyOf(bb.array(), bb.position());
	}

	/** Reads a key into {@code quad} by role (subject, predicate, object, context). */
	void keyToQuad(ByteBuffer key, long[] quad) {
		for (int slot : indexMap) {
			quad[slot] = Varint.readUnsigned(key);
		}
	}

	@Override
	public String toString() {
		return new String(fieldSeq);
	}
}
