/*
 * Parses one fixed-size LMDB page from a buffer and gives bounds-checked access to the nodes it
 * holds. parse checks the 16-byte header once: the page number, the flags, and either the overflow
 * page count or the lower and upper bounds. The accessors then read keys, values and child page
 * numbers at absolute offsets in that same buffer, which the page keeps without copying. node
 * joins the offset helpers into one record and checks that the value fits inside the page.
 */
package org.eclipse.rdf4j.sail.lmdb.estimate;

import java.io.IOException;
import java.nio.ByteBuffer;

final class LmdbPage {
	/**
	 * Page number the caller asked for; error messages use it even after parse has confirmed that
	 * it matches pgno.
	 */
	final long expectedPgno;
	final ByteBuffer buffer;
	final int pageSize;

	final long pgno;
	final int pad;
	final int flags;
	final int lower;
	final int upper;
	final int overflowPages;
	final int numKeys;

	private LmdbPage(long expectedPgno, ByteBuffer buffer, int pageSize, long pgno, int pad, int flags, int lower,
			int upper, int overflowPages, int numKeys) {
		this.expectedPgno = expectedPgno;
		this.buffer = buffer;
		this.pageSize = pageSize;
		this.pgno = pgno;
		this.pad = pad;
		this.flags = flags;
		this.lower = lower;
		this.upper = upper;
		this.overflowPages = overflowPages;
		this.numKeys = numKeys;
	}

	/**
	 * Precondition: page has at least pageSize bytes remaining, and its header starts at absolute
	 * index 0, whatever the buffer's position.
	 */
	static LmdbPage parse(long expectedPgno, ByteBuffer page, int pageSize) throws IOException {
		if (page.remaining() < pageSize) {
			throw new IOException("Unexpected short page read for page " + expectedPgno);
		}
		long pgno = page.getLong(0);
		if (pgno != expectedPgno) {
			throw new IOException("Page number mismatch: expected " + expectedPgno + ", found " + pgno);
		}

		int pad = LmdbFormat.unsignedShort(page, 8);
		int flags = LmdbFormat.unsignedShort(page, 10);
		int overflowPages;
		int lower;
		int upper;
		int numKeys;
		// overflow page flag
		if ((flags & 4) != 0) {
			// An overflow page has no node pointer area, so the node fields stay zero and only the
			// run length is kept.
			overflowPages = page.getInt(12);
			lower = 0;
			upper = 0;
			numKeys = 0;
		} else {
			lower = LmdbFormat.unsignedShort(page, 12);
			upper = LmdbFormat.unsignedShort(page, 14);
			overflowPages = 0;
			numKeys = LmdbFormat.numKeys(lower);
			// 16 is the page header size
			if (lower < 16 || lower > pageSize || upper < lower || upper > pageSize) {
				throw new IOException("Corrupt page bounds for page " + expectedPgno + ": lower=" + lower
						+ ", upper=" + upper + ", pageSize=" + pageSize);
			}
			// Each node pointer takes 2 bytes after the header, so a 4096-byte page can hold at
			// most (4096 - 16) / 2 = 2040 keys.
			if (numKeys < 0 || numKeys > ((pageSize - 16) / 2)) {
				throw new IOException("Corrupt node count for page " + expectedPgno + ": " + numKeys);
			}
		}

		return new LmdbPage(expectedPgno, page, pageSize, pgno, pad, flags, lower, upper, overflowPages, numKeys);
	}

	boolean isBranch() {
		return (flags & 1) != 0;
	}

	boolean isLeaf() {
		return (flags & 2) != 0;
	}

	boolean isLeaf2() {
		return (flags & 0x20) != 0;
	}

	boolean isOverflow() {
		return (flags & 4) != 0;
	}

	/**
	 * Looks up slot index in the pointer array. For example, index 3 is read at byte 16 + 3 * 2 =
	 * 22. The node it points to must sit at or above upper, and its 8-byte header must fit inside
	 * the page.
	 */
	int nodeOffset(int index) throws IOException {
		if (isLeaf2()) {
			throw new IOException("LEAF2 pages do not contain MDB_node records: page " + expectedPgno);
		}
		if (index < 0 || index >= numKeys) {
			throw new IOException("Node index out of bounds " + index + " for page " + expectedPgno);
		}
		int ptrOffset = 16 + (index * 2);
		int nodeOffset = LmdbFormat.unsignedShort(buffer, ptrOffset);
		// 8 is the node header size
		if (nodeOffset < upper || nodeOffset + 8 > pageSize) {
			throw new IOException("Invalid node offset " + nodeOffset + " in page " + expectedPgno);
		}
		return nodeOffset;
	}

	/**
	 * The key length is a 16-bit field at node offset + 6, and the key bytes start right after the
	 * 8-byte node header.
	 */
	int keySizeAt(int nodeOffset) throws IOException {
		int keySize = LmdbFormat.unsignedShort(buffer, nodeOffset + 6);
		int keyOffset = nodeOffset + 8;
		if (keyOffset + keySize > pageSize) {
			throw new IOException("Node key exceeds page bounds on page " + expectedPgno);
		}
		return keySize;
	}

	int keyOffsetAt(int nodeOffset) {
		return nodeOffset + 8;
	}

	int nodeFlagsAt(int nodeOffset) {
		return LmdbFormat.unsignedShort(buffer, nodeOffset + 4);
	}

	int valueSizeAt(int nodeOffset) {
		return LmdbFormat.nodeDataSize(buffer, nodeOffset);
	}

	int valueOffsetAt(int nodeOffset, int keySize) {
		return nodeOffset + 8 + keySize;
	}

	long branchPgnoAt(int nodeOffset) {
		return LmdbFormat.nodeBranchPgno(buffer, nodeOffset);
	}

	/**
	 * A branch node has no value, so the value offset and size are set to -1 and the child page
	 * number is filled in. A leaf node gets its flags and value span instead, with the branch page
	 * number set to -1.
	 */
	LmdbNode node(int index) throws IOException {
		int nodeOffset = nodeOffset(index);
		int keySize = keySizeAt(nodeOffset);
		int keyOffset = keyOffsetAt(nodeOffset);
		if (isBranch()) {
			return new LmdbNode(nodeOffset, keyOffset, keySize, -1, -1, 0, branchPgnoAt(nodeOffset));
		}
		int nodeFlags = nodeFlagsAt(nodeOffset);
		int valueSize = valueSizeAt(nodeOffset);
		int valueOffset = valueOffsetAt(nodeOffset, keySize);
		// big-data nodes store only an 8-byte overflow page number
		int storedValueSize = (nodeFlags & 1) != 0 ? 8 : valueSize;
		// Writing the test as storedValueSize > pageSize - valueOffset keeps the int addition from
		// overflowing on a corrupt size.
		if (storedValueSize < 0 || valueOffset < 0 || valueOffset > pageSize
				|| storedValueSize > pageSize - valueOffset) {
			throw new IOException("Node value exceeds page bounds on page " + expectedPgno + ": logicalSize="
					+ valueSize + ", storedSize=" + storedValueSize);
		}
		return new LmdbNode(nodeOffset, keyOffset, keySize, valueOffset, valueSize, nodeFlags, -1L);
	}

	/**
	 * Reads at an absolute offset, so the shared buffer's position stays as it is; destination must
	 * hold at least keySize bytes.
	 */
	void copyKey(int index, byte[] destination) throws IOException {
		LmdbNode node = node(index);
		buffer.get(node.keyOffset(), destination, 0, node.keySize());
	}
}
