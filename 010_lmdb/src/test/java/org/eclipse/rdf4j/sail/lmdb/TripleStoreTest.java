/*
 * Tests TripleStore directly on quads of numeric ids (subject, predicate, object, context), where
 * -1 is a wildcard in a pattern and 0 is the context used for the default graph. Writes happen
 * between startTransaction and commit or rollback. Reads take a read transaction from the
 * TxnManager and pull quads from a RecordIterator until it returns null. The tests check four
 * things: which index serves a pattern or requested order, how cardinality and per-context counts
 * come out, that a read transaction keeps its snapshot, and that namespaces and a grown map
 * survive reopening.
 */
package org.eclipse.rdf4j.sail.lmdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.rdf4j.common.order.StatementOrder;
import org.eclipse.rdf4j.sail.lmdb.config.LmdbStoreConfig;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Statements as quads of ids in the triple store's indexes.
 */
class TripleStoreTest {

	@TempDir
	Path dir;

	private TripleStore open(LmdbStoreConfig config) throws Exception {
		return new TripleStore(new File(dir.toFile(), "triples"), config);
	}

	/**
	 * The explicit flag selects explicit or inferred statements. Each quad is printed in s p o c
	 * order, whatever the index layout.
	 */
	private static List<String> read(TripleStore store, long s, long p, long o, long c, boolean explicit)
			throws Exception {
		List<String> quads = new ArrayList<>();
		try (TxnManager.Txn txn = store.getTxnManager().createReadTxn();
				RecordIterator it = store.getTriples(txn, s, p, o, c, explicit)) {
			for (long[] quad = it.next(); quad != null; quad = it.next()) {
				quads.add(quad[0] + " " + quad[1] + " " + quad[2] + " " + quad[3]);
			}
		}
		return quads;
	}

	@Test
	void patternsAreAnsweredThroughEachIndexOrder() throws Exception {
		// Each of the four orders starts with a different field, so a pattern binding just one
		// field has an index that leads with it.
		TripleStore store = open(new LmdbStoreConfig("spoc,posc,ospc,cspo"));
		try {
			store.startTransaction();
			assertTrue(store.storeTriple(2, 4, 6, 0, true));
			assertTrue(store.storeTriple(2, 4, 300, 8, true));
			assertTrue(store.storeTriple(10, 4, 6, 8, true));
			assertTrue(store.storeTriple(10, 12, 70000, 0, true));
			// storeTriple returns false for a quad that is already present, so this duplicate adds
			// nothing.
			assertFalse(store.storeTriple(2, 4, 6, 0, true), "a statement is stored once");
			// Stored as inferred, this quad shows up only in the read at 588, where the flag is
			// false.
			assertTrue(store.storeTriple(2, 12, 6, 0, false));
			store.commit();

			assertEquals("spoc", store.getBestIndex(2, -1, -1, -1).toString());
			assertEquals(List.of("2 4 6 0", "2 4 300 8"), read(store, 2, -1, -1, -1, true));
			assertEquals("posc", store.getBestIndex(-1, 4, -1, -1).toString());
			// posc sorts by object within predicate 4 and then by subject, giving (6,2), (6,10),
			// (300,2).
			assertEquals(List.of("2 4 6 0", "10 4 6 8", "2 4 300 8"), read(store, -1, 4, -1, -1, true));
			assertEquals("ospc", store.getBestIndex(-1, -1, 6, -1).toString());
			assertEquals(List.of("2 4 6 0", "10 4 6 8"), read(store, -1, -1, 6, -1, true));
			assertEquals("cspo", store.getBestIndex(-1, -1, -1, 8).toString());
			// Within context 8, cspo orders by subject, so 2 comes before 10.
			assertEquals(List.of("2 4 300 8", "10 4 6 8"), read(store, -1, -1, -1, 8, true));
			assertEquals(List.of("10 12 70000 0"), read(store, -1, 12, 70000, 0, true));
			assertEquals(List.of("2 12 6 0"), read(store, -1, -1, -1, -1, false), "inferred apart from explicit");
			// The 5 counts the four distinct explicit quads plus the one inferred quad.
			assertEquals(5.0, store.cardinality(-1, -1, -1, -1));
			// Two quads have predicate 4 and object 6: (2,4,6,0) and (10,4,6,8).
			assertEquals(2.0, store.cardinality(-1, 4, 6, -1));
			try (TxnManager.Txn txn = store.getTxnManager().createReadTxn()) {
				// Each row is a context and its count. Context 0 counts 3 because the inferred
				// quad is included.
				assertEquals(List.of("0 3", "8 2"), contexts(store.getContexts(txn)));
			}
		} finally {
			store.close();
		}
	}

	@Test
	void orderedReadsTakeTheIndexWhoseNextFieldIsTheOrder() throws Exception {
		TripleStore store = open(new LmdbStoreConfig("spoc,posc"));
		try {
			store.startTransaction();
			store.storeTriple(10, 4, 2, 0, true);
			store.storeTriple(2, 4, 30, 0, true);
			store.storeTriple(6, 4, 6, 0, true);
			store.storeTriple(6, 8, 1, 0, true);
			store.commit();

			// Ordering by object comes from posc, which leads with the bound predicate. Ordering
			// by subject comes from spoc.
			assertEquals(Set.of(StatementOrder.S, StatementOrder.O), store.getSupportedOrders(-1, 4, -1, -1));
			assertEquals("spoc", store.getIndexName(StatementOrder.S, -1, 4, -1, -1));
			assertEquals("posc", store.getIndexName(-1, 4, -1, -1));
			assertTrue(store.indexPrefixCoversBoundFields(-1, 4, -1, -1));
			// In spoc the unbound predicate sits between subject and object, so the object cannot
			// be part of the sought prefix.
			assertFalse(store.indexPrefixCoversBoundFields(6, -1, 6, -1), "the object is filtered, not sought");
			try (TxnManager.Txn txn = store.getTxnManager().createReadTxn()) {
				// The subjects with predicate 4 are 10, 2 and 6, and they come back sorted as 2,
				// 6, 10.
				assertEquals(List.of(2L, 6L, 10L), column(store.getTriples(txn, StatementOrder.S, -1, 4, -1, -1, true), 0));
				assertEquals(List.of(2L, 6L, 30L), column(store.getTriples(txn, StatementOrder.O, -1, 4, -1, -1, true), 2));
				// No configured index can give context order for this pattern, so the request is
				// rejected.
				assertThrows(IllegalArgumentException.class,
						() -> store.getTriples(txn, StatementOrder.C, -1, 4, -1, -1, true));
			}
			assertFalse(store.isEmpty());
		} finally {
			store.close();
		}
	}

	private static List<String> contexts(RecordIterator it) {
		List<String> rows = new ArrayList<>();
		// The try closes the iterator passed in once its rows are collected.
		try (it) {
			for (long[] row = it.next(); row != null; row = it.next()) {
				rows.add(row[0] + " " + row[1]);
			}
		}
		return rows;
	}

	private static List<Long> column(RecordIterator it, int field) {
		List<Long> values = new ArrayList<>();
		try (it) {
			for (long[] quad = it.next(); quad != null; quad = it.next()) {
				values.add(quad[field]);
			}
		}
		return values;
	}

	@Test
	void aReaderKeepsItsSnapshotAndRolledBackWritesDisappear() throws Exception {
		TripleStore store = open(new LmdbStoreConfig());
		try {
			store.startTransaction();
			store.storeTriple(2, 4, 6, 0, true);
			store.commit();
			// This read transaction starts before the removal is committed, so it keeps the old
			// state.
			try (TxnManager.Txn before = store.getTxnManager().createReadTxn()) {
				store.startTransaction();
				store.removeTriple(2, 4, 6, 0, true);
				store.storeTriple(2, 4, 8, 0, true);
				store.commit();
				try (RecordIterator it = store.getTriples(before, -1, -1, -1, -1, true)) {
					// Object 6 is the removed quad. The snapshot does not see the 8 that replaced
					// it.
					assertEquals(6, it.next()[2], "the older snapshot still holds the removed statement");
					assertEquals(null, it.next());
				}
			}
			store.startTransaction();
			// The rolled-back bulk removal leaves the committed quad (2,4,8,0) in place.
			store.removeTriples(-1, 4, -1, -1, true);
			store.rollback();
			assertEquals(List.of("2 4 8 0"), read(store, -1, -1, -1, -1, true));
		} finally {
			store.close();
		}
	}

	@Test
	void namespacesAreCommittedWithTheStatementsAndSurviveReopening() throws Exception {
		TripleStore store = open(new LmdbStoreConfig());
		try {
			// Namespaces live in a NamespaceStore and reach disk only when its snapshot is written
			// inside a triple store transaction.
			NamespaceStore namespaces = new NamespaceStore(store);
			namespaces.setNamespace("ex", "http://example.org/");
			namespaces.setNamespace("foaf", "http://xmlns.com/foaf/0.1/");
			store.startTransaction();
			store.commitNamespaceSnapshot(namespaces.snapshot());
			store.commit();
			namespaces.removeNamespace("foaf");
			store.startTransaction();
			store.commitNamespaceSnapshot(namespaces.snapshot());
			// The rollback discards the snapshot without foaf, so foaf is still present after
			// reopening.
			store.rollback();
		} finally {
			store.close();
		}
		store = open(new LmdbStoreConfig());
		try {
			NamespaceStore namespaces = new NamespaceStore(store);
			assertEquals("http://xmlns.com/foaf/0.1/", namespaces.getNamespace("foaf"), "the removal was rolled back");
			namespaces.removeNamespace("foaf");
			store.startTransaction();
			store.commitNamespaceSnapshot(namespaces.snapshot());
			store.commit();
			assertEquals(Map.of("ex", "http://example.org/"), store.readNamespaces());
		} finally {
			store.close();
		}
	}

	@Test
	void theMapGrowsWhenItFillsUpAndStatementsSurviveReopening() throws Exception {
		// The triple map starts at 64 × 4096 = 262,144 bytes, too small for 20,000 quads in three
		// indexes.
		LmdbStoreConfig config = new LmdbStoreConfig("spoc,posc,ospc").setTripleDBSize(64 * 4096);
		TripleStore store = open(config);
		try {
			store.startTransaction();
			for (int i = 1; i <= 20000; i++) {
				// The last quad, for i = 20000, has subject 40000 and object 20,000,000. The read
				// after reopening looks for exactly that quad.
				store.storeTriple(i * 2L, 4, i * 1000L, 0, true);
			}
			store.commit();
			assertEquals(20000.0, store.cardinality(-1, -1, -1, -1));
		} finally {
			store.close();
		}
		store = open(config);
		try {
			assertEquals(List.of("40000 4 20000000 0"), read(store, 40000, -1, -1, -1, true));
		} finally {
			store.close();
		}
	}
}
