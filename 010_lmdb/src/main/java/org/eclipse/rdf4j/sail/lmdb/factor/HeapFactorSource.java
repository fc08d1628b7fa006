package org.eclipse.rdf4j.sail.lmdb.factor;

import org.eclipse.rdf4j.sail.lmdb.csf.ImmutablePagedQuadCsfIndex;

/**
 * Factor source over the decoded neighbor rows of a shared CSF partition lookup; a run handle is a decoded row's
 * one-based ordinal token.
 */
public final class HeapFactorSource implements BorrowedFactorBatch.Source {

	private final ImmutablePagedQuadCsfIndex.SharedPartitionLookup lookup;
	private long[] scratch = new long[0];

	public HeapFactorSource(ImmutablePagedQuadCsfIndex.SharedPartitionLookup lookup) {
		this.lookup = lookup;
	}

	@Override
	public int copyFibers(long runHandle, long offset, int maximum, long[] values, long[] weights) {
		int length = (int) Math.min(maximum, lookup.decodedEdgeCount(runHandle) - offset);
		if (scratch.length < length) {
			scratch = new long[length];
		}
		int got = lookup.copyDecodedNeighbors(runHandle, offset, length, scratch, 0);
		int out = 0;
		for (int i = 0; i < got;) {
			long value = scratch[i];
			int start = i++;
			while (i < got && scratch[i] == value) {
				i++;
			}
			values[out] = value;
			weights[out++] = i - start;
		}
		return out;
	}

	/** The lookup is shared and stays open. */
	@Override
	public void close() {
		scratch = new long[0];
	}
}
