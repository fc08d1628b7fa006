/*
 * Bundles the fields read from one meta page with its free and main database descriptors and byte
 * order, plus an optional native mapping.
 */
package org.eclipse.rdf4j.sail.lmdb.estimate;

import java.nio.ByteOrder;

/**
 * Selected meta-page information for the pinned transaction ID.
 */
record LmdbMeta(
		int metaPage,
		long txnId,
		int pageSize,
		long mapSize,
		long lastPage,
		LmdbDb freeDb,
		LmdbDb mainDb,
		ByteOrder byteOrder,
		long nativeMapAddress,
		long nativeMappedSize) {

	LmdbMeta(int metaPage, long txnId, int pageSize, long mapSize, long lastPage, LmdbDb freeDb, LmdbDb mainDb,
			ByteOrder byteOrder) {
		this(metaPage, txnId, pageSize, mapSize, lastPage, freeDb, mainDb, byteOrder, 0L, 0L);
	}

	boolean hasNativeMap() {
		// True only with a nonzero address and at least one page mapped.
		return nativeMapAddress != 0L && nativeMappedSize >= pageSize;
	}

	long cacheEpoch() {
		long value = txnId;
		value ^= Long.rotateLeft(nativeMapAddress, 17);
		value ^= Long.rotateLeft(nativeMappedSize, 31);
		// Xor-shift and multiply spread changes in the transaction, address or size across all
		// bits of the epoch.
		value ^= value >>> 33;
		value *= 0xff51afd7ed558ccdL;
		value ^= value >>> 33;
		return value;
	}
}
