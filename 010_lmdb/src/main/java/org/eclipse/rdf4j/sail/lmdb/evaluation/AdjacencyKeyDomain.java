package org.eclipse.rdf4j.sail.lmdb.evaluation;

/**
 * Sequential, unique-key domain over one predicate's grouped adjacency runs.
 *
 * <p>
 * The domain holds one keyed cursor over the adjacency view. {@link #seekAtLeast(long)} reopens the cursor at the
 * keyed lower bound when needed and otherwise proceeds forward until the first key satisfying the target. Neighbour
 * values are never read, and the key count is reported as the cardinality upper bound.
 */
final class AdjacencyKeyDomain implements LmdbNativeIdDomain {

	private final NativeLmdbQuerySource.NativeAdjacency adjacency;
	private final long keyCount;
	private NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor cursor;
	private long current;
	private boolean positioned;
	private boolean exhausted;
	private boolean closed;

	AdjacencyKeyDomain(final NativeLmdbQuerySource.NativeAdjacency adjacency, final long keyCount) {
		this.adjacency = adjacency;
		this.keyCount = keyCount;
	}

	@Override
	public long cardinalityUpperBound() {
		return keyCount;
	}


	@Override
	public boolean advance() {
		if (closed || exhausted) {
			positioned = false;
			return false;
		}
		final NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor currentCursor = cursor();
		if (currentCursor == null || !currentCursor.advance()) {
			exhausted = true;
			positioned = false;
			return false;
		}
		current = currentCursor.key();
		positioned = true;
		return true;
	}

	@Override
	public boolean seekAtLeast(final long id) {
		if (closed || keyCount == 0) {
			return false;
		}
		// A target behind the current key reopens the cursor at that target's lower bound, so the
		// position can move backwards; an equal key stays put.
		if (positioned) {
			final int comparison = Long.compareUnsigned(current, id);
			if (comparison >= 0) {
				if (comparison > 0) {
					openAt(id);
					return advance();
				}
				return true;
			}
		} else if (cursor == null || exhausted) {
			// After exhaustion, current holds the last key read, and a larger target cannot be
			// found.
			if (exhausted && Long.compareUnsigned(current, id) < 0) {
				return false;
			}
			openAt(id);
		}
		// A target ahead of the current key is reached by stepping forward one key at a time.
		while (advance()) {
			if (Long.compareUnsigned(current, id) >= 0) {
				return true;
			}
		}
		return false;
	}

	@Override
	public long current() {
		if (!positioned || closed) {
			throw new IllegalStateException("id domain is not positioned");
		}
		return current;
	}

	@Override
	public long multiplicity() {
		// Keys are unique, so each one occurs exactly once.
		return 1;
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		positioned = false;
		final NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor currentCursor = cursor;
		cursor = null;
		if (currentCursor != null) {
			currentCursor.close();
		}
	}

	private NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor cursor() {
		NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor currentCursor = cursor;
		// A plain advance() without a prior seek opens a cursor over the whole key domain.
		if (currentCursor == null) {
			currentCursor = adjacency.openKeyRunCursor();
			cursor = currentCursor;
		}
		return currentCursor;
	}

	private void openAt(final long id) {
		final NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor currentCursor = cursor;
		cursor = null;
		if (currentCursor != null) {
			currentCursor.close();
		}
		final long ordinal = adjacency.lowerBoundKeyOrdinal(id);
		positioned = false;
		// An ordinal at or past keyCount means no key is at least id; no cursor is opened, and
		// advance() then returns false.
		exhausted = ordinal >= keyCount;
		if (!exhausted) {
			cursor = adjacency.openKeyRunCursor(ordinal, keyCount);
		}
	}
}
