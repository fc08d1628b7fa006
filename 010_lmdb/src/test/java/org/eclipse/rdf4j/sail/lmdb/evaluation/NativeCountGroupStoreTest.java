package org.eclipse.rdf4j.sail.lmdb.evaluation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.sail.lmdb.LmdbQueryMemoryManager;
import org.junit.jupiter.api.Test;

/**
 * Grouped COUNT and COUNT(DISTINCT) as the native GROUP BY paths keep them: weights, unbound inputs, canonical
 * keys, key order and the query memory budget.
 */
class NativeCountGroupStoreTest {

	@Test
	void countsWeightedBoundInputsAndDistinctCanonicalValues() {
		// ids 10 and 11 stand for the same term, as a canonical-key authority reports them
		try (NativeCountGroupStore store = new NativeCountGroupStore(1, new boolean[] { false, true },
				id -> id == 11L ? 10L : id, null, null)) {
			store.add(new long[] { 7L }, new long[] { 0L, 10L }, 3L);
			store.add(new long[] { 7L }, new long[] { 0L, 11L }, 2L);
			store.add(new long[] { 5L }, new long[] { -1L, -1L }, 4L);
			store.finish();
			long[] row = new long[3];
			assertTrue(store.next(row));
			assertArrayEquals(new long[] { 5L, 0L, 0L }, row);
			assertTrue(store.next(row));
			assertArrayEquals(new long[] { 7L, 5L, 1L }, row);
			assertFalse(store.next(row));
		}
	}

	@Test
	void refusesGroupsBeyondTheQueryBudget() {
		LmdbQueryMemoryManager memory = LmdbQueryMemoryManager.createForTesting(1024L, 1024L);
		try (LmdbQueryMemoryManager.QueryLedger ledger = memory.openQuery();
				NativeCountGroupStore store = new NativeCountGroupStore(1, new boolean[1], id -> id, null, ledger)) {
			assertThrows(QueryEvaluationException.class, () -> {
				for (long key = 0; key < 1000; key++) {
					store.addSingleCount(key, 0L, 1L);
				}
			});
		}
	}
}
