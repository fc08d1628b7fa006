/*
 * Tests a triple store with spoc and posc indexes. The checks cover grouped adjacency scans out of
 * subjects and into objects, the lists of predicates and contexts, prefix-run plans with a count
 * per run, range plans that split a plane for separate scans, the adjacency commit log, and prefix
 * runs read from an older snapshot. Each test fills a new store in one committed transaction
 * through open, reads it under a read transaction, and records scan callbacks as text in Groups so
 * whole results compare as lists.
 */
package org.eclipse.rdf4j.sail.lmdb;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.rdf4j.sail.lmdb.AdjacencySourceScanner.ScanRange;
import org.eclipse.rdf4j.sail.lmdb.config.LmdbStoreConfig;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Adjacency scans, prefix runs and range plans over the statements of a triple store.
 */
class LmdbAdjacencyTripleStoreScannerTest {

	@TempDir
	Path dir;

	private TripleStore store;

	@AfterEach
	void close() throws Exception {
		if (store != null) {
			store.close();
		}
	}

	/**
	 * Each quad is subject, predicate, object and context ids, with context 0 as the default
	 * graph; all go in one transaction, so the reads see them together.
	 */
	private void open(long[]... quads) throws Exception {
		store = new TripleStore(new File(dir.toFile(), "triples"), new LmdbStoreConfig("spoc,posc"));
		store.startTransaction();
		for (long[] quad : quads) {
			store.storeTriple(quad[0], quad[1], quad[2], quad[3], true);
		}
		store.commit();
	}

	/** Each group as "key predicate plane: neighbour/context ...". */
	private static final class Groups implements AdjacencySourceScanner.GroupConsumer {
		final List<String> groups = new ArrayList<>();
		/**
		 * Every pair of every group in scan order, so a full scan can be compared with one split
		 * into ranges.
		 */
		final List<String> pairs = new ArrayList<>();
		/**
		 * The group opened by begin and not yet ended; pair needs begin to have been called first.
		 */
		StringBuilder open;

		@Override
		public void begin(long key, long predicate, int plane) {
			open = new StringBuilder(key + " " + predicate + " " + plane + ":");
		}

		@Override
		public void pair(long neighbour, long context) {
			open.append(' ').append(neighbour).append('/').append(context);
			pairs.add(neighbour + "/" + context);
		}

		@Override
		public void end() {
			groups.add(open.toString());
		}
	}

	@Test
	void scansGroupsPredicatesAndContextsOfTheStore() throws Exception {
		open(new long[] { 2, 4, 6, 0 }, new long[] { 2, 4, 8, 10 }, new long[] { 2, 12, 6, 0 },
				new long[] { 14, 4, 6, 10 });
		try (TxnManager.Txn txn = store.getTxnManager().createReadTxn();
				LmdbAdjacencyTripleStoreScanner scanner = new LmdbAdjacencyTripleStoreScanner(store, txn,
						store.getDataRevision())) {
			Groups outgoing = new Groups();
			scanner.scanOutgoing(true, outgoing);
			// Plane 0 groups outgoing edges by subject, then predicate: subject 2 with predicate 4
			// has object 6 in the default graph and object 8 in context 10.
			assertEquals(List.of("2 4 0: 6/0 8/10", "2 12 0: 6/0", "14 4 0: 6/10"), outgoing.groups);
			Groups incoming = new Groups();
			scanner.scanIncoming(true, incoming);
			// Plane 1 follows posc order, predicate before object, so object 8 under predicate 4
			// comes before object 6 under predicate 12.
			assertEquals(List.of("6 4 1: 2/0 14/10", "8 4 1: 2/10", "6 12 1: 2/0"), incoming.groups);

			List<Long> predicates = new ArrayList<>();
			scanner.scanPredicates(predicates::add);
			assertEquals(List.of(4L, 12L), predicates);
			List<Long> contexts = new ArrayList<>();
			scanner.scanContexts(contexts::add);
			assertEquals(List.of(10L), contexts, "the default graph is not a context");
			// Predicate 4 occurs in three statements and predicate 12 in one.
			assertArrayEquals(new long[] { 3, 1 }, scanner.approximatePredicateStatementCounts(0, new long[] { 4, 12 }));
			scanner.ensureSnapshotValid();
		}
	}

	@Test
	void prefixRunsGiveOneRowPerRunWithItsCount() throws Exception {
		open(new long[] { 2, 4, 6, 0 }, new long[] { 2, 4, 8, 10 }, new long[] { 2, 12, 6, 0 },
				new long[] { 14, 4, 6, 10 });
		// Positions count subject 0, predicate 1, object 2, context 3, and the four longs bind s,
		// p, o and c, with -1 as unbound; neither index begins with p then s.
		assertNull(store.prefixRunPlan(new int[] { 1, 0 }, -1L, -1L, -1L, -1L), "no index starts with p, s");
		assertNull(store.prefixRunPlan(new int[] { 0 }, -1L, 4L, -1L, -1L), "the bound predicate is not leading");
		LmdbPrefixRunPlan plan = store.prefixRunPlan(new int[] { 1, 2 }, -1L, -1L, -1L, -1L);
		assertEquals("posc", plan.index().toString());
		List<String> runs = new ArrayList<>();
		try (TxnManager.Txn txn = store.getTxnManager().createReadTxn();
				LmdbPrefixRunCursor cursor = store.getPrefixRuns(txn, plan, -1L, 4L, -1L, -1L, true, true)) {
			while (cursor.next()) {
				runs.add(cursor.quad()[1] + " " + cursor.quad()[2] + " x" + cursor.runRowCount());
			}
		}
		// With predicate 4 bound, object 6 has two rows (subjects 2 and 14) and object 8 has one;
		// the run of predicate 12 is not returned.
		assertEquals(List.of("4 6 x2", "4 8 x1"), runs, "only the runs of the bound predicate");
	}

	/** The rows of a plane read range by range; each row once, in order, when the ranges tile the plane. */
	private static List<String> scanAll(LmdbAdjacencyTripleStoreScanner scanner, int plane, ScanRange[] ranges)
			throws Exception {
		// One consumer across all ranges, so pairs keeps the order of the whole plane when the
		// ranges tile it.
		Groups groups = new Groups();
		for (ScanRange range : ranges) {
			scanner.scanRange(plane, LmdbAdjacencyCoverage.full(), range, groups);
		}
		return groups.pairs;
	}

	@Test
	void plannedRangesTileAPlane() throws Exception {
		List<long[]> quads = new ArrayList<>();
		for (long s = 1; s <= 12; s++) {
			// Subjects 2 to 24 in steps of 2; for s = 3, 6, 9 and 12 (subjects 6, 12, 18, 24) the
			// predicate is 4, the other eight take 12, and each has its own object from 101 to
			// 112.
			quads.add(new long[] { s * 2, s % 3 == 0 ? 4 : 12, 100 + s, 0 });
		}
		open(quads.toArray(long[][]::new));
		try (TxnManager.Txn txn = store.getTxnManager().createReadTxn();
				LmdbAdjacencyTripleStoreScanner scanner = new LmdbAdjacencyTripleStoreScanner(store, txn,
						store.getDataRevision())) {
			Groups whole = new Groups();
			scanner.scanOutgoing(true, whole);
			ScanRange[] bySubject = scanner.planRanges(0, LmdbAdjacencyCoverage.full(), null, 4);
			assertEquals(4, bySubject.length, "prefix splits on spoc");
			assertNull(bySubject[0].keyRange().lowKey());
			// Only the first range is open at the bottom; the next one starts at a key of two ids.
			assertEquals(2, bySubject[1].keyRange().lowKey().length, "cut at the subject and predicate of a run");
			assertEquals(whole.pairs, scanAll(scanner, 0, bySubject));

			Groups incoming = new Groups();
			scanner.scanIncoming(true, incoming);
			ScanRange[] byPredicate = scanner.planRanges(1, LmdbAdjacencyCoverage.full(), new long[] { 4, 12 }, 3);
			assertTrue(byPredicate.length > 1, "weighted ranges on posc");
			assertEquals(incoming.pairs, scanAll(scanner, 1, byPredicate));
		}
	}

	@Test
	void orderedSplitsCutInsideARowWithItsContinuation() throws Exception {
		List<long[]> quads = new ArrayList<>();
		for (long o = 1; o <= 9; o++) {
			// Nine objects under one subject and predicate form a single row, so three ranges can
			// only be had by cutting inside it.
			quads.add(new long[] { 2, 4, o, 0 });
		}
		open(quads.toArray(long[][]::new));
		try (TxnManager.Txn txn = store.getTxnManager().createReadTxn();
				LmdbAdjacencyTripleStoreScanner scanner = new LmdbAdjacencyTripleStoreScanner(store, txn,
						store.getDataRevision())) {
			ScanRange[] ranges = scanner.planRanges(0, LmdbAdjacencyCoverage.full(), null, 3);
			assertEquals(3, ranges.length);
			assertTrue(ranges[1].startsWithContinuation());
			assertEquals(4L, ranges[1].continuationPredicate());
			// The second range picks up row 2, predicate 4, where the first stopped.
			assertEquals(2L, ranges[1].continuationRow());
			Groups whole = new Groups();
			scanner.scanOutgoing(true, whole);
			assertEquals(whole.pairs, scanAll(scanner, 0, ranges));
			// With 9 passed along with a plan over s and p for these nine statements, the call
			// returns no cuts.
			assertEquals(List.of(), store.planOrderedSplits(txn, store.prefixRunPlan(new int[] { 0, 1 }, -1L, -1L,
					-1L, -1L), true, 9, 0), "no more cuts than statements");
		}
	}

	@Test
	void commitsAfterTheAdjacencyLogOpensAreGaps() throws Exception {
		open(new long[] { 2, 4, 6, 0 });
		AdjacencyCommitLog log = store.adjacencyCommitLog();
		// An empty listener captures no rows of the commits that follow.
		log.setListener(() -> {
		});
		assertEquals(store.getDataRevision(), log.headRevision());
		store.startTransaction();
		store.storeTriple(2, 4, 8, 0, true);
		store.commit();
		assertEquals(store.getDataRevision(), log.headRevision());
		// The head follows the data revision, but the commit is recorded as OVERFLOWED, a gap.
		assertEquals(AdjacencyCommitLog.Kind.OVERFLOWED, log.record(log.headRevision()).kind(),
				"no listener captured the rows of the commit");
	}

	@Test
	void prefixRunsOfAnOlderSnapshotAreReadThroughLmdb() throws Exception {
		open(new long[] { 2, 4, 6, 0 }, new long[] { 3, 4, 7, 0 });
		LmdbPrefixRunPlan plan = store.prefixRunPlan(new int[] { 1 }, -1L, -1L, -1L, -1L);
		// The read transaction opens before the three commits below, which add statements with
		// predicate 40.
		try (TxnManager.Txn txn = store.getTxnManager().createReadTxn()) {
			for (int i = 0; i < 3; i++) {
				store.startTransaction();
				store.storeTriple(3 + i, 40, 8, 0, true);
				store.commit();
			}
			List<String> runs = new ArrayList<>();
			try (LmdbPrefixRunCursor cursor = store.getPrefixRuns(txn, plan, -1L, -1L, -1L, -1L, true, true)) {
				while (cursor.next()) {
					runs.add(cursor.quad()[1] + " x" + cursor.runRowCount());
				}
			}
			// Only the two predicate-4 rows of the snapshot appear.
			assertEquals(List.of("4 x2"), runs, "the runs of the snapshot, not of the later commits");
		}
	}
}
