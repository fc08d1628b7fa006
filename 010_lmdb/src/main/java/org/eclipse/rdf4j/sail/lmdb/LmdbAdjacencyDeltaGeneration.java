/*
 * Holds one revision's sorted row directory of adjacency runs as four parallel columns ordered by
 * unsigned key, plane and unsigned predicate. Each row resolves to a catalog handle packed from
 * its run reference; a zero reference gives ROW_TOMBSTONE, and a missing row gives NO_VERSION. The
 * constructors take ownership of the catalog, arena owner and metadata charge, closing them if
 * validation fails. The final `release` closes them as well. `activateCurrent` and
 * `deactivateCurrent` must alternate, and they reclassify charges through the catalog sources and
 * the arena owner.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.util.concurrent.atomic.AtomicLong;

final class LmdbAdjacencyDeltaGeneration {

	/**
	 * The number of rows scanned one by one past the cached cursor before the contextual find
	 * starts galloping.
	 */
	private static final int LINEAR_SEARCH_ROWS = 8;
	static final long ROW_TOMBSTONE = -4L;

	/**
	 * Holds a forward-only cursor per plane for the contextual find. A probe whose row sorts
	 * before the cursor returns NO_VERSION without looking back, so each plane must be probed in
	 * ascending order.
	 */
	static final class SearchContext {
		private int outgoingExplicit;
		private int incomingExplicit;
		private int outgoingInferred;
		private int incomingInferred;

		/**
		 * Planes 0 to 3 map to outgoing explicit, incoming explicit, outgoing inferred and
		 * incoming inferred.
		 */
		private int position(int plane) {
			return switch (plane) {
			case 0 -> outgoingExplicit;
			case 1 -> incomingExplicit;
			case 2 -> outgoingInferred;
			case 3 -> incomingInferred;
			default -> throw new IllegalArgumentException("plane out of range: " + plane);
			};
		}

		private void position(int plane, int position) {
			switch (plane) {
			case 0:
				outgoingExplicit = position;
				return;
			case 1:
				incomingExplicit = position;
				return;
			case 2:
				outgoingInferred = position;
				return;
			case 3:
				incomingInferred = position;
				return;
			default:
				throw new IllegalArgumentException("plane out of range: " + plane);
			}
		}
	}

	// Returned by find when no row matches.
	static final long NO_VERSION = -3L;

	private final long revision;
	/**
	 * Starts equal to `revision` and can only be lowered by `coversFrom`.
	 */
	private volatile long firstRevision;
	private final LmdbAdjacencyArena arena;
	private final LmdbAdjacencyDeltaArenaOwner arenaOwner;
	private final LmdbAdjacencyArenaCatalog catalog;
	private final LmdbAdjacencyMemoryAccount.Charge metadataCharge;
	private final long compactionWeightBytes;
	/**
	 * Counts 16 bytes per edge pair across all non-tombstone rows, saturating at Long.MAX_VALUE.
	 */
	private final long logicalBytes;

	/**
	 * Row i is the tuple (rowKeys[i], rowPlanes[i], rowPredicates[i]) paired with runRefs[i].
	 */
	private final long[] rowKeys;
	private final byte[] rowPlanes;
	private final long[] rowPredicates;
	private final long[] runRefs;

	/**
	 * The creator holds the first reference.
	 */
	private final AtomicLong refs = new AtomicLong(1L);
	private boolean current;

	LmdbAdjacencyDeltaGeneration(long revision, LmdbAdjacencyArena arena, LmdbAdjacencyArenaCatalog catalog,
			LmdbAdjacencyMemoryAccount account, long chargedBytes, long[] rowKeys, byte[] rowPlanes,
			long[] rowPredicates, long[] runRefs) {
		// `adoptCharges` runs before any field is set; if the metadata charge is refused, it
		// closes the catalog and arena itself.
		this(revision, arena, catalog, adoptCharges(arena, catalog, account, chargedBytes, rowKeys.length), rowKeys,
				rowPlanes, rowPredicates, runRefs);
	}

	private LmdbAdjacencyDeltaGeneration(long revision, LmdbAdjacencyArena arena, LmdbAdjacencyArenaCatalog catalog,
			GenerationCharges charges, long[] rowKeys, byte[] rowPlanes, long[] rowPredicates, long[] runRefs) {
		this(revision, arena, catalog, charges.nativeCharge(), charges.metadataCharge(), rowKeys, rowPlanes,
				rowPredicates, runRefs);
	}

	LmdbAdjacencyDeltaGeneration(long revision, LmdbAdjacencyArena arena, LmdbAdjacencyArenaCatalog catalog,
			LmdbAdjacencyMemoryAccount.Charge nativeCharge, LmdbAdjacencyMemoryAccount.Charge metadataCharge,
			long[] rowKeys, byte[] rowPlanes, long[] rowPredicates, long[] runRefs) {
		// The compaction weight defaults to the native and metadata bytes combined, saturating
		// rather than overflowing.
		this(revision, new LmdbAdjacencyDeltaArenaOwner(arena, nativeCharge), catalog, metadataCharge,
				saturatingAdd(nativeCharge.bytes(), metadataCharge.bytes()), rowKeys, rowPlanes, rowPredicates,
				runRefs);
	}

	LmdbAdjacencyDeltaGeneration(long revision, LmdbAdjacencyDeltaArenaOwner arenaOwner,
			LmdbAdjacencyArenaCatalog catalog, LmdbAdjacencyMemoryAccount.Charge metadataCharge, long[] rowKeys,
			byte[] rowPlanes, long[] rowPredicates, long[] runRefs) {
		this(revision, arenaOwner, catalog, metadataCharge,
				saturatingAdd(arenaOwner.bytes(), metadataCharge.bytes()), rowKeys, rowPlanes, rowPredicates,
				runRefs);
	}

	LmdbAdjacencyDeltaGeneration(long revision, LmdbAdjacencyArena arena, LmdbAdjacencyArenaCatalog catalog,
			LmdbAdjacencyMemoryAccount.Charge nativeCharge, LmdbAdjacencyMemoryAccount.Charge rowMetadataCharge,
			long compactionWeightBytes, long[] rowKeys, byte[] rowPlanes, long[] rowPredicates, long[] runRefs) {
		this(revision, new LmdbAdjacencyDeltaArenaOwner(arena, nativeCharge), catalog, rowMetadataCharge,
				compactionWeightBytes, rowKeys, rowPlanes, rowPredicates, runRefs);
	}

	LmdbAdjacencyDeltaGeneration(long revision, LmdbAdjacencyDeltaArenaOwner arenaOwner,
			LmdbAdjacencyArenaCatalog catalog, LmdbAdjacencyMemoryAccount.Charge rowMetadataCharge,
			long compactionWeightBytes, long[] rowKeys, byte[] rowPlanes, long[] rowPredicates, long[] runRefs) {
		this.revision = revision;
		this.firstRevision = revision;
		this.arenaOwner = arenaOwner;
		this.arena = arenaOwner.arena();
		this.catalog = catalog;
		this.metadataCharge = rowMetadataCharge;
		this.compactionWeightBytes = compactionWeightBytes;
		this.rowKeys = rowKeys;
		this.rowPlanes = rowPlanes;
		this.rowPredicates = rowPredicates;
		this.runRefs = runRefs;
		long logicalSize = 0L;
		try {
			// Any failure below closes the catalog, arena owner and metadata charge before
			// rethrowing, so the caller never has to release them.
			if (rowKeys.length != rowPlanes.length || rowKeys.length != rowPredicates.length
					|| rowKeys.length != runRefs.length) {
				throw new IllegalArgumentException("generation row-directory columns have different lengths");
			}
			// Each row must sort strictly after the previous one, because the binary searches rely
			// on it. For example, two equal rows (5,0,7),(5,0,7) fail at index 1.
			for (int index = 1; index < rowKeys.length; index++) {
				if (compareRows(index - 1, rowKeys[index], rowPlanes[index], rowPredicates[index]) >= 0) {
					throw new IllegalStateException("generation row directory is not strictly sorted at " + index);
				}
			}
			for (int index = 0; index < runRefs.length; index++) {
				if (runRefs[index] != 0L) {
					long handle = catalog.packHandle(1, runRefs[index]);
					long pairs = LmdbAdjacencyRunCodec.edgeCount(catalog, handle);
					// Each pair is counted as two longs, 16 bytes. Counts above MAX/16 clamp
					// instead of overflowing the multiplication.
					logicalSize = saturatingAdd(logicalSize, pairs > Long.MAX_VALUE / 16L ? Long.MAX_VALUE
							: pairs * Long.BYTES * 2L);
				}
			}
		} catch (RuntimeException | Error failure) {
			closeAfterConstructionFailure(failure);
			throw failure;
		}
		this.logicalBytes = logicalSize;
	}

	long revision() {
		return revision;
	}

	long firstRevision() {
		return firstRevision;
	}

	/**
	 * Widens the covered range downward; a first revision later than `revision` is rejected.
	 */
	void coversFrom(long firstRevision) {
		if (firstRevision > revision) {
			throw new IllegalArgumentException("first revision " + firstRevision + " after " + revision);
		}
		this.firstRevision = firstRevision;
	}

	long rowCount() {
		return rowKeys.length;
	}

	/**
	 * Reports only the arena owner's native charge; `retainedBytes` adds the metadata charge.
	 */
	long chargedBytes() {
		return arenaOwner.bytes();
	}

	long nativeBytes() {
		return arenaOwner.bytes();
	}

	long metadataBytes() {
		return metadataCharge.bytes();
	}

	/**
	 * Unlike the saturating sums in the constructors, this throws ArithmeticException on overflow.
	 */
	long retainedBytes() {
		return Math.addExact(nativeBytes(), metadataBytes());
	}

	long compactionWeightBytes() {
		return compactionWeightBytes;
	}

	/**
	 * Recomputed from the run codec on each call rather than taken from the constructor's total.
	 */
	long logicalBytesAt(int row) {
		long handle = handleAt(row);
		return handle == ROW_TOMBSTONE ? 0L : logicalPairBytes(catalog, handle);
	}

	long logicalBytes() {
		return logicalBytes;
	}

	long logicalBytesForHandle(long handle) {
		return handle == ROW_TOMBSTONE ? 0L : logicalPairBytes(catalog, handle);
	}

	private static long logicalPairBytes(LmdbAdjacencyArenaCatalog catalog, long handle) {
		long pairs = LmdbAdjacencyRunCodec.edgeCount(catalog, handle);
		return pairs > Long.MAX_VALUE / 16L ? Long.MAX_VALUE : pairs * Long.BYTES * 2L;
	}

	/**
	 * Clamps the negative count left by an over-release to zero.
	 */
	long referenceCount() {
		return Math.max(0L, refs.get());
	}

	/**
	 * Steps run in a fixed order: catalog sources, then the arena owner if the catalog does not
	 * directly own it, then the metadata reclassification. On failure, only the steps that
	 * completed are undone, in reverse.
	 */
	synchronized void activateCurrent() {
		if (current) {
			throw new IllegalStateException("generation is already current: " + revision);
		}
		boolean separateOwner = !catalog.directlyOwns(arenaOwner);
		boolean ownerActivated = false;
		boolean sourceActivated = false;
		try {
			catalog.activateCurrentSources();
			sourceActivated = true;
			if (separateOwner) {
				arenaOwner.activateCurrent();
				ownerActivated = true;
			}
			metadataCharge.reclassify(LmdbAdjacencyMemoryAccount.MemoryKind.JAVA_METADATA);
			current = true;
		} catch (RuntimeException | Error failure) {
			if (ownerActivated) {
				arenaOwner.deactivateCurrent();
			}
			if (sourceActivated) {
				catalog.deactivateCurrentSources();
			}
			throw failure;
		}
	}

	/**
	 * Undoes `activateCurrent`, with the owner deactivated before the sources, and returns the
	 * metadata charge to RETAINED_SNAPSHOT.
	 */
	synchronized void deactivateCurrent() {
		if (!current) {
			throw new IllegalStateException("generation is not current: " + revision);
		}
		if (!catalog.directlyOwns(arenaOwner)) {
			arenaOwner.deactivateCurrent();
		}
		catalog.deactivateCurrentSources();
		metadataCharge.reclassify(LmdbAdjacencyMemoryAccount.MemoryKind.RETAINED_SNAPSHOT);
		current = false;
	}

	/**
	 * Returns the catalog's array unchanged when it already contains this owner; otherwise a copy
	 * with this owner first. For example, catalog [A,B] with own C gives [C,A,B].
	 */
	LmdbAdjacencyDeltaArenaOwner[] uniqueDeltaOwners() {
		LmdbAdjacencyDeltaArenaOwner[] owners = catalog.uniqueDeltaOwners();
		for (LmdbAdjacencyDeltaArenaOwner owner : owners) {
			if (owner == arenaOwner) {
				return owners;
			}
		}
		LmdbAdjacencyDeltaArenaOwner[] result = new LmdbAdjacencyDeltaArenaOwner[owners.length + 1];
		result[0] = arenaOwner;
		System.arraycopy(owners, 0, result, 1, owners.length);
		return result;
	}

	private record GenerationCharges(LmdbAdjacencyMemoryAccount.Charge nativeCharge,
			LmdbAdjacencyMemoryAccount.Charge metadataCharge) {}

	private static GenerationCharges adoptCharges(LmdbAdjacencyArena arena, LmdbAdjacencyArenaCatalog catalog,
			LmdbAdjacencyMemoryAccount account, long nativeBytes, long rowCount) {
		// The native bytes are adopted as DELTA, then the metadata charge is attempted; a null
		// result means the account refused it.
		LmdbAdjacencyMemoryAccount.Charge nativeCharge = account
				.adoptCharge(LmdbAdjacencyMemoryAccount.MemoryKind.DELTA, nativeBytes);
		LmdbAdjacencyMemoryAccount.Charge metadataCharge = account.tryCharge(
				LmdbAdjacencyMemoryAccount.MemoryKind.JAVA_METADATA, modeledJavaBytes(rowCount));
		// A refused metadata reservation releases the owned catalog, arena and native charge.
		if (metadataCharge == null) {
			LmdbAdjacencyMemoryRefusedException failure = new LmdbAdjacencyMemoryRefusedException(
					"generation directory metadata reservation of " + modeledJavaBytes(rowCount) + " bytes refused");
			closeSuppressing(catalog, failure);
			// Wrapping the arena and native charge in a temporary owner lets a single close
			// release both.
			closeSuppressing(new LmdbAdjacencyDeltaArenaOwner(arena, nativeCharge), failure);
			throw failure;
		}
		return new GenerationCharges(nativeCharge, metadataCharge);
	}

	// Estimated heap footprint: the generation object plus its four row-directory arrays.
	static long modeledJavaBytes(long rowCount) {
		long bytes = 112L;
		bytes = Math.addExact(bytes, arrayBytes(rowCount, Long.BYTES));
		bytes = Math.addExact(bytes, arrayBytes(rowCount, Byte.BYTES));
		bytes = Math.addExact(bytes, arrayBytes(rowCount, Long.BYTES));
		return Math.addExact(bytes, arrayBytes(rowCount, Long.BYTES));
	}

	private static long arrayBytes(long length, long elementBytes) {
		// Addition binds tighter than the mask, so this adds a 16-byte header and rounds up to a
		// multiple of 8. For example, 3 one-byte elements give 16+3+7=26, masked to 24.
		return Math.addExact(16L, Math.multiplyExact(length, elementBytes)) + 7L & ~7L;
	}

	/**
	 * A sum that wraps negative or falls below `left` clamps to Long.MAX_VALUE.
	 */
	private static long saturatingAdd(long left, long right) {
		long result = left + right;
		return result >= 0L && result >= left ? result : Long.MAX_VALUE;
	}

	LmdbAdjacencyArenaCatalog catalog() {
		return catalog;
	}

	/**
	 * Runs a plain binary search over the whole directory and never touches a SearchContext.
	 */
	long find(long rawKey, int plane, long rawPredicateId) {
		int low = 0;
		int high = rowKeys.length - 1;
		while (low <= high) {
			int middle = (low + high) >>> 1;
			int comparison = compareRows(middle, rawKey, plane, rawPredicateId);
			if (comparison < 0) {
				low = middle + 1;
			} else if (comparison > 0) {
				high = middle - 1;
			} else {
				return resultAt(middle);
			}
		}
		return NO_VERSION;
	}

	/**
	 * Checks the cursor row, scans up to eight following rows, then gallops and binary-searches,
	 * leaving the cursor on the first row not below the probe.
	 */
	long find(long rawKey, int plane, long rawPredicateId, SearchContext context) {
		int length = rowKeys.length;
		int current = context.position(plane);
		// The cursor has passed every row of this plane's earlier probes, so nothing later can
		// match.
		if (current >= length) {
			return NO_VERSION;
		}

		int comparison = compareRows(current, rawKey, plane, rawPredicateId);
		// The cursor row already sorts at or after the probe, so the answer is known and the
		// cursor stays put.
		if (comparison >= 0) {
			return comparison == 0 ? resultAt(current) : NO_VERSION;
		}
		// For example, with cursor 0 and length 100, rows 1 to 8 are scanned (end 9). Near the
		// end, the window stops at `length`.
		int linearEnd = current > length - LINEAR_SEARCH_ROWS - 1 ? length : current + LINEAR_SEARCH_ROWS + 1;
		for (int index = current + 1; index < linearEnd; index++) {
			comparison = compareRows(index, rawKey, plane, rawPredicateId);
			if (comparison >= 0) {
				context.position(plane, index);
				return comparison == 0 ? resultAt(index) : NO_VERSION;
			}
		}
		if (linearEnd == length) {
			context.position(plane, length);
			return NO_VERSION;
		}

		int low = linearEnd;
		int high;
		long step = LINEAR_SEARCH_ROWS * 2L;
		while (true) {
			// Probes current+16, current+32 and so on, doubling until a row at or after the probe
			// is found or the last row is reached.
			high = (int) Math.min((long) length - 1, current + step);
			if (compareRows(high, rawKey, plane, rawPredicateId) >= 0) {
				break;
			}
			low = high + 1;
			if (high == length - 1) {
				context.position(plane, length);
				return NO_VERSION;
			}
			// The cap stops the shift from overflowing; `high` is clamped to length-1 anyway.
			step = Math.min((long) Integer.MAX_VALUE, step << 1);
		}

		// This is a lower-bound search: it ends with `low` at the first row not below the probe,
		// which is the new cursor.
		while (low < high) {
			int middle = (low + high) >>> 1;
			if (compareRows(middle, rawKey, plane, rawPredicateId) < 0) {
				low = middle + 1;
			} else {
				high = middle;
			}
		}
		context.position(plane, low);
		return compareRows(low, rawKey, plane, rawPredicateId) == 0 ? resultAt(low) : NO_VERSION;
	}

	private long resultAt(int index) {
		return runRefs[index] == 0L ? ROW_TOMBSTONE
				: catalog.packHandle(1, runRefs[index]);
	}

	/**
	 * Predicate 0 is the smallest unsigned value, so `first` is the first row for this key and
	 * plane. The result packs `first` in the upper 32 bits and the exclusive end in the lower 32.
	 * For example, rows 4 to 6 give (4<<32)|7, and no rows give first equal to end.
	 */
	long nodeRange(long rawKey, int plane) {
		int first = lowerBound(rawKey, plane, 0L);
		int last = first;
		while (last < rowKeys.length && rowKeys[last] == rawKey && rowPlanes[last] == plane) {
			last++;
		}
		return (long) first << 32 | last;
	}

	long rowKeyAt(int index) {
		return rowKeys[index];
	}

	int rowPlaneAt(int index) {
		return rowPlanes[index];
	}

	long rowPredicateAt(int index) {
		return rowPredicates[index];
	}

	boolean tombstoneAt(int index) {
		return runRefs[index] == 0L;
	}

	long handleAt(int index) {
		return runRefs[index] == 0L ? ROW_TOMBSTONE
				: catalog.packHandle(1, runRefs[index]);
	}

	private int lowerBound(long rawKey, int plane, long rawPredicateId) {
		int low = 0;
		int high = rowKeys.length;
		while (low < high) {
			int middle = (low + high) >>> 1;
			if (compareRows(middle, rawKey, plane, rawPredicateId) < 0) {
				low = middle + 1;
			} else {
				high = middle;
			}
		}
		return low;
	}

	/**
	 * Keys and predicates compare unsigned and planes signed; a negative result means the row
	 * sorts before the probe.
	 */
	private int compareRows(int row, long rawKey, int plane, long rawPredicateId) {
		int comparison = Long.compareUnsigned(rowKeys[row], rawKey);
		if (comparison != 0) {
			return comparison;
		}
		comparison = Integer.compare(rowPlanes[row], plane);
		return comparison != 0 ? comparison : Long.compareUnsigned(rowPredicates[row], rawPredicateId);
	}

	/**
	 * The compare-and-set loop stops a generation whose count has reached zero from being revived
	 * by a concurrent `retain`.
	 */
	void retain() {
		long value;
		do {
			value = refs.get();
			if (value <= 0L) {
				throw new IllegalStateException("generation already released");
			}
		} while (!refs.compareAndSet(value, value + 1L));
	}

	/**
	 * Only the call that brings the count to zero closes the catalog, then the arena owner, then
	 * the metadata charge.
	 */
	void release() {
		long value = refs.decrementAndGet();
		if (value < 0L) {
			throw new IllegalStateException("generation released more times than retained");
		}
		if (value == 0L) {
			catalog.close();
			arenaOwner.close();
			metadataCharge.close();
		}
	}

	private void closeAfterConstructionFailure(Throwable failure) {
		closeSuppressing(catalog, failure);
		closeSuppressing(arenaOwner, failure);
		closeSuppressing(metadataCharge, failure);
	}

	/**
	 * Cleanup errors are attached to the original failure so it is still the one thrown.
	 */
	private static void closeSuppressing(AutoCloseable closeable, Throwable failure) {
		try {
			closeable.close();
		} catch (Throwable cleanupFailure) {
			failure.addSuppressed(cleanupFailure);
		}
	}
}
