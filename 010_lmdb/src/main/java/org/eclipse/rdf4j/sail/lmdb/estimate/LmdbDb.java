/*
 * Decodes one fixed-layout database descriptor from a buffer at a given offset into an immutable
 * record, using the field offsets in LmdbFormat, and reports whether its tree is empty or sorts
 * duplicates.
 */
package org.eclipse.rdf4j.sail.lmdb.estimate;

import java.nio.ByteBuffer;

/**
 * One on-disk {@code MDB_db} record.
 */
record LmdbDb(
		int pad,
		int flags,
		int depth,
		long branchPages,
		long leafPages,
		long overflowPages,
		long entries,
		long rootPgno) {

	boolean isEmpty() {
		// Either condition alone counts as empty: a root of P_INVALID (all bits set) or a zero
		// entry count.
		return rootPgno == LmdbFormat.P_INVALID || entries == 0L;
	}

	boolean isDupSort() {
		return (flags & LmdbFormat.MDB_DUPSORT) != 0;
	}

	/**
	 * Absolute getters leave the buffer's position untouched, and multi-byte fields follow the
	 * buffer's own byte order.
	 */
	static LmdbDb parse(ByteBuffer buffer, int offset) {
		int pad = buffer.getInt(offset + LmdbFormat.MDB_DB_PAD_OFFSET);
		// Flags and depth are read unsigned, so a 16-bit value such as 0x8000 stays positive.
		int flags = LmdbFormat.unsignedShort(buffer, offset + LmdbFormat.MDB_DB_FLAGS_OFFSET);
		int depth = LmdbFormat.unsignedShort(buffer, offset + LmdbFormat.MDB_DB_DEPTH_OFFSET);
		long branchPages = buffer.getLong(offset + LmdbFormat.MDB_DB_BRANCH_PAGES_OFFSET);
		long leafPages = buffer.getLong(offset + LmdbFormat.MDB_DB_LEAF_PAGES_OFFSET);
		long overflowPages = buffer.getLong(offset + LmdbFormat.MDB_DB_OVERFLOW_PAGES_OFFSET);
		long entries = buffer.getLong(offset + LmdbFormat.MDB_DB_ENTRIES_OFFSET);
		long rootPgno = buffer.getLong(offset + LmdbFormat.MDB_DB_ROOT_OFFSET);
		return new LmdbDb(pad, flags, depth, branchPages, leafPages, overflowPages, entries, rootPgno);
	}
}
