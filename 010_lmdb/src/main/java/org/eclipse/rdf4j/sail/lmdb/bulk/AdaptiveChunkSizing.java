/*
 * Turns a memory budget into a per-chunk byte target, and a byte target into a record-count limit,
 * each by clamped integer arithmetic.
 */
package org.eclipse.rdf4j.sail.lmdb.bulk;

final class AdaptiveChunkSizing {
	static final long MAXIMUM_CHUNK_BYTES = 16L * 1024L * 1024L;

	private AdaptiveChunkSizing() {
	}

	static long chunkTargetBytes(long memoryBudgetBytes, int outstandingTasks, long minimumBytes) {
		if (memoryBudgetBytes <= 0L || minimumBytes <= 0L) {
			throw new IllegalArgumentException("chunk sizing inputs must be positive");
		}
		// Each outstanding task gets a quarter of an even share: 64 MiB with 2 tasks gives 8 MiB.
		// The minimum is applied last, so it wins over the 16 MiB cap when larger.
		long budgetShare = memoryBudgetBytes / (4L * Math.max(1, outstandingTasks));
		return Math.max(minimumBytes, Math.min(MAXIMUM_CHUNK_BYTES, budgetShare));
	}

	static int recordLimit(long targetBytes, long minimumRecordBytes) {
		if (targetBytes <= 0L || minimumRecordBytes <= 0L) {
			throw new IllegalArgumentException("record limit inputs must be positive");
		}
		// Example: 1024 / 100 = 10, plus 1 gives 11. The result is capped below Integer.MAX_VALUE
		// so the int cast stays in range.
		long records = (targetBytes / minimumRecordBytes) + 1L;
		return (int) Math.max(1L, Math.min(Integer.MAX_VALUE - 8L, records));
	}
}
