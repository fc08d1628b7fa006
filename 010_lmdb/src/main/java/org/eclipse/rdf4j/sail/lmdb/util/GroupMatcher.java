package org.eclipse.rdf4j.sail.lmdb.util;

import java.nio.ByteBuffer;

import org.eclipse.rdf4j.sail.lmdb.Varint;

/**
 * Matches keys made of varint groups against a pattern of values in key order, where -1 matches any value.
 */
public final class GroupMatcher {

	private final long[] values;

	public GroupMatcher(long[] valuesInKeyOrder) {
		this.values = valuesInKeyOrder.clone();
	}

	/** Reads the key's groups from the buffer's position and tells whether each bound one equals the pattern's. */
	public boolean matches(ByteBuffer key) {
		for (long value : values) {
			if (!key.hasRemaining()) {
				return false;
			}
			long actual = Varint.readUnsigned(key);
			if (value != -1L && actual != value) {
				return false;
			}
		}
		return true;
	}
}
