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
		long total = lookup.decodedEdgeCount(runHandle);
		int length = (int) Math.min(maximum, total - offset);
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
		if (out > 0 && got == length) {
			// a run of equal neighbors that continues past the window stays in its last fiber
			long next = offset + got;
			long last = values[out - 1];
			while (next < total && lookup.copyDecodedNeighbors(runHandle, next, 1, scratch, 0) == 1
					&& scratch[0] == last) {
				weights[out - 1]++;
				next++;
			}
		}
		return out;
	}

	/** The lookup is shared and stays open. */
	@Override
	public void close() {
		scratch = new long[0];
	}
}
