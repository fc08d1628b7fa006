package org.eclipse.rdf4j.sail.lmdb.estimate;

import java.nio.ByteBuffer;

/**
 * On-disk layout constants. Offsets assume 8-byte pointers, size_t and page numbers, so each
 * MDB_db is 48 bytes.
 */
final class LmdbFormat {

	static final int MDB_MAGIC = 0xBEEFC0DE;
	static final int MDB_DATA_VERSION = 1;
	static final int MDB_DATA_VERSION_DEVEL = 999;

	// Database flags.
	static final int MDB_REVERSEKEY = 0x02;
	static final int MDB_DUPSORT = 0x04;
	static final int MDB_INTEGERKEY = 0x08;
	static final int MDB_DUPFIXED = 0x10;
	static final int MDB_INTEGERDUP = 0x20;
	static final int MDB_REVERSEDUP = 0x40;

	// Page flags.
	static final int P_BRANCH = 0x01;
	static final int P_LEAF = 0x02;
	static final int P_OVERFLOW = 0x04;
	static final int P_META = 0x08;
	static final int P_LEAF2 = 0x20;
	static final int P_SUBP = 0x40;

	// Node flags.
	static final int F_BIGDATA = 0x01;
	static final int F_SUBDATA = 0x02;
	static final int F_DUPDATA = 0x04;

	static final long P_INVALID = 0xFFFFFFFFFFFFFFFFL;

	static final int PAGE_HEADER_SIZE = 16;
	// Meta offsets below are relative to the start of the meta structure.
	static final int PAGE_BASE = 0;
	static final int META_MAGIC_OFFSET = PAGE_BASE;
	static final int META_VERSION_OFFSET = PAGE_BASE + 4;
	static final int META_MAP_SIZE_OFFSET = PAGE_BASE + 16;
	static final int META_DBS_OFFSET = PAGE_BASE + 24;
	static final int META_DB_SIZE = 48;
	/**
	 * Follows the two MDB_db records: 24 + 2 * 48 = 120.
	 */
	static final int META_LAST_PG_OFFSET = PAGE_BASE + 120;
	static final int META_TXNID_OFFSET = PAGE_BASE + 128;

	static final int MDB_DB_PAD_OFFSET = 0;
	static final int MDB_DB_FLAGS_OFFSET = 4;
	static final int MDB_DB_DEPTH_OFFSET = 6;
	static final int MDB_DB_BRANCH_PAGES_OFFSET = 8;
	static final int MDB_DB_LEAF_PAGES_OFFSET = 16;
	static final int MDB_DB_OVERFLOW_PAGES_OFFSET = 24;
	static final int MDB_DB_ENTRIES_OFFSET = 32;
	static final int MDB_DB_ROOT_OFFSET = 40;

	static final int NODE_LO_OFFSET = 0;
	static final int NODE_HI_OFFSET = 2;
	static final int NODE_FLAGS_OFFSET = 4;
	static final int NODE_KEYSIZE_OFFSET = 6;
	static final int NODE_DATA_OFFSET = 8;
	static final int NODE_SIZE = 8;
	// Shift of the node flags word when it forms the top bits of a branch page number.
	static final int PGNO_TOPWORD_SHIFT = 32;

	private LmdbFormat() {
	}

	static int unsignedShort(ByteBuffer buffer, int offset) {
		return Short.toUnsignedInt(buffer.getShort(offset));
	}

	/**
	 * For leaf nodes, read mn_lo/mn_hi as the 32-bit data/value size.
	 */
	static int nodeDataSize(ByteBuffer buffer, int nodeOffset) {
		int lo = unsignedShort(buffer, nodeOffset + NODE_LO_OFFSET);
		int hi = unsignedShort(buffer, nodeOffset + NODE_HI_OFFSET);
		// Example: lo 0x0010 and hi 0x0001 give 65552.
		return lo | (hi << 16);
	}

	/**
	 * Read a branch page number from mn_lo, mn_hi and mn_flags, with the flags field as the top word.
	 */
	static long nodeBranchPgno(ByteBuffer buffer, int nodeOffset) {
		long lo = unsignedShort(buffer, nodeOffset + NODE_LO_OFFSET);
		long hi = unsignedShort(buffer, nodeOffset + NODE_HI_OFFSET);
		long flags = unsignedShort(buffer, nodeOffset + NODE_FLAGS_OFFSET);
		// Builds a 48-bit page number: lo fills bits 0-15, hi bits 16-31, flags bits 32-47.
		return lo | (hi << 16) | (flags << PGNO_TOPWORD_SHIFT);
	}

	static int numKeys(int lower) {
		// Each node pointer is 2 bytes, so lower 16 gives 0 keys and lower 20 gives 2.
		return (lower - PAGE_HEADER_SIZE) >> 1;
	}
}
