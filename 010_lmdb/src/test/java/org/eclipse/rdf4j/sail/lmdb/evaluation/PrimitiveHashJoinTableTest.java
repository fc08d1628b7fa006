/*
 * Builds a PrimitiveHashJoinTable keyed on slot 0 with a payload in slot 1, then probes it row by
 * row from a NativeBatch along the prepared path. hashBatch fills per-row state and hashes,
 * entryBatch turns the hashes into buckets, and lookupPrepared returns the head of each row's
 * chain, which is then walked through next. The count-only lookup must agree with the length of
 * every walked chain.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The build table of the native hash join: probe rows find every build row with their key, chained, and misses
 * find none.
 */
class PrimitiveHashJoinTableTest {

	@Test
	void probesFindTheChainOfTheirKey() {
		int[] keySlots = { 0 };
		int[] payloadSlots = { 1 };
		PrimitiveHashJoinTable table = new PrimitiveHashJoinTable(1, 1);
		// key 7 twice, key 9 once, and enough other keys to grow the bucket table
		table.add(new long[] { 7L, 70L }, keySlots, payloadSlots);
		table.add(new long[] { 9L, 90L }, keySlots, payloadSlots);
		table.add(new long[] { 7L, 71L }, keySlots, payloadSlots);
		for (long key = 100; key < 200; key++) {
			table.add(new long[] { key, -key }, keySlots, payloadSlots);
		}
		// Key 7 was added twice, so the table must not report unique keys.
		assertFalse(table.uniqueKeys);

		NativeBatch probe = new NativeBatch(2, 4);
		long[] keys = { 7L, 8L, 9L, 150L };
		for (int row = 0; row < keys.length; row++) {
			probe.set(0, row, keys[row]);
			// Slot 1 is not part of the key; -1 only fills it.
			probe.set(1, row, -1L);
		}
		probe.finishRows(keys.length);
		long[] state = new long[4];
		int[] hashes = new int[4];
		int[] buckets = new int[4];
		table.hashBatch(probe, probe.selection, 4, keySlots, state, hashes);
		table.entryBatch(hashes, 4, buckets, state);

		List<List<Long>> matches = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			List<Long> payloads = new ArrayList<>();
			for (int at = table.lookupPrepared(probe, i, keySlots, hashes[i], buckets[i], state[i]); at >= 0; at = table.next[at]) {
				payloads.add(table.payload(at, 0));
			}
			matches.add(payloads);
			assertEquals(payloads.size(),
					table.lookupPreparedChainCount(probe, i, keySlots, hashes[i], buckets[i], state[i]));
		}
		// Key 7 yields 71 before 70, so the later add comes first in the chain. Key 8 misses, 9
		// finds 90, and 150 finds its payload -150 among the hundred filler rows.
		assertEquals(List.of(List.of(71L, 70L), List.of(), List.of(90L), List.of(-150L)), matches);
	}
}
