package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.LmdbPrefixRunCursor;
import org.eclipse.rdf4j.sail.lmdb.LmdbPrefixRunPlan;

/**
 * Distinct-neighbor counter per root over a prefix-run cursor. The cursor's metadata count is used when available;
 * otherwise the root's rows are decoded on a separate cursor. Roots are expected in nondecreasing order; a smaller
 * root reopens the cursor.
 */
@Experimental
final class LmdbAdjacencyRootCounter implements AutoCloseable {
	/**
	 * Sentinel for no root sought or peeked yet.
	 */
	private static final long NONE = -1L;

	@FunctionalInterface
	interface CursorOpener {
		/** Opens a cursor on the family, or null; {@code fine} requests the cursor used for exact decoding. */
		LmdbPrefixRunCursor open(boolean fine) throws IOException;
	}

	private final CursorOpener opener;
	private final int rootField;
	private final int neighborField;
	private final Runnable cancellation;
	private LmdbPrefixRunCursor cursor;
	private long lastSought = NONE;
	private long peekedRoot = NONE;
	private long peekedCount;
	private boolean exhausted;
	private long metadataCounts;
	private long decodeCounts;
	private long reopens;

	LmdbAdjacencyRootCounter(CursorOpener opener, int rootField, int neighborField, Runnable cancellation) {
		this.opener = opener;
		this.rootField = rootField;
		this.neighborField = neighborField;
		this.cancellation = cancellation;
	}

	/** Canonical id space of a source behind synthetic overlays. */
	static boolean hasCanonicalBacking(NativeLmdbQuerySource source) {
		NativeLmdbQuerySource backing = source;
		while (backing instanceof SyntheticValueSource synthetic) {
			backing = synthetic.delegate;
		}
		return backing.hasCanonicalIds();
	}

	/** Metadata counts are only used without context restrictions and without a range. */
	static boolean metadataGate(long[] acceptedContexts, boolean namedContextsOnly, Object range) {
		return acceptedContexts == null && !namedContextsOnly && range == null;
	}

	/** Reads the cursor's metadata neighbor count, recording it when available (non-negative). */
	static long metadataDistinctNeighbors(LmdbPrefixRunCursor cursor) {
		long count = cursor.distinctNeighborCount();
		if (count >= 0) {
			LmdbPrefixRunPlan.recordMetadataCount();
		}
		return count;
	}

	/**
	 * The distinct neighbor count for the root, or 0 when absent. Callers should offer roots in nondecreasing order;
	 * a smaller root than the last one reopens the cursor.
	 */
	long distinctNeighbors(long root) throws IOException {
		cancellation.run();
		// The cursor only seeks forward, so a smaller root than the last one needs a fresh cursor.
		if (cursor == null || root < lastSought) {
			reopen();
		}
		lastSought = root;
		// Once the cursor has run out, every later root counts 0 until a smaller root forces a
		// reopen.
		if (exhausted) {
			return 0L;
		}
		// The peeked root is reused for repeated or smaller roots, so asking for the same root
		// twice does not seek again.
		if (peekedRoot == NONE || root > peekedRoot) {
			if (!cursor.seekTo(new long[] { root })) {
				exhausted = true;
				peekedRoot = NONE;
				return 0L;
			}
			if (!cursor.next()) {
				exhausted = true;
				peekedRoot = NONE;
				return 0L;
			}
			peekedRoot = cursor.prefixValue(rootField);
			peekedCount = metadataDistinctNeighbors(cursor);
			if (peekedCount >= 0) {
				metadataCounts++;
			}
		}
		// The seek landed on a larger root, so the requested root has no rows.
		if (root < peekedRoot) {
			return 0L;
		}
		// A negative metadata count means none is stored, so the count is taken by decoding.
		return peekedCount >= 0 ? peekedCount : decode(root);
	}

	/** Exact fallback: counts the root's rows on a fine-grained cursor. */
	private long decode(long root) throws IOException {
		decodeCounts++;
		long neighbors = 0L;
		try (LmdbPrefixRunCursor fine = opener.open(true)) {
			// Seeking to (root, 0) lands on the root's first entry. Counting stops as soon as the
			// root field changes.
			if (fine == null || !fine.seekTo(new long[] { root, 0L })) {
				return 0L;
			}
			int tick = 0;
			while (fine.next()) {
				// Cancellation is checked every 256 rows.
				if ((++tick & 0xFF) == 0) {
					cancellation.run();
				}
				if (fine.prefixValue(rootField) != root) {
					break;
				}
				neighbors++;
			}
		}
		return neighbors;
	}

	private void reopen() throws IOException {
		if (cursor != null) {
			reopens++;
			cursor.close();
			cursor = null;
		}
		cursor = opener.open(false);
		if (cursor == null) {
			// Throwing here keeps distinctNeighbors from running on a null cursor.
			throw new IOException("adjacency root cursor is unavailable");
		}
		peekedRoot = NONE;
		exhausted = false;
		lastSought = NONE;
	}

	long metadataCounts() {
		return metadataCounts;
	}

	long decodeCounts() {
		return decodeCounts;
	}

	long reopens() {
		return reopens;
	}

	int neighborField() {
		return neighborField;
	}

	@Override
	public void close() {
		// The field is cleared before closing, so a second close does nothing.
		LmdbPrefixRunCursor closing = cursor;
		cursor = null;
		if (closing != null) {
			closing.close();
		}
	}
}
