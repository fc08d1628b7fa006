/*
 * JUnit tests that drive the LMDB value store end to end, each opening a ValueStore in its own
 * temporary directory and closing it in a finally block. Writes happen between startTransaction
 * and commit or rollback. The ids returned by storeValue are then checked with getId, getValue and
 * the ValueIds predicates, sometimes after the same directory is closed and reopened. The
 * retirement tests mark ids with recordPublicationRetiredIds at a revision and hold them back with
 * openReadSnapshot. They then expect the first transaction after those snapshots close to free the
 * ids for reuse. The last test runs an AsyncValueRetirementCoordinator that spools pending cleanup
 * at shutdown and checks which later opening takes it up.
 */
package org.eclipse.rdf4j.sail.lmdb;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.sail.lmdb.config.LmdbStoreConfig;
import org.eclipse.rdf4j.sail.lmdb.model.LmdbValue;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Values of every kind through the value store's dictionary and inlined ids, across a reopening.
 */
class ValueStoreTest {

	private static final SimpleValueFactory VF = SimpleValueFactory.getInstance();

	/**
	 * JUnit supplies a fresh directory for each test, so every test starts from an empty store,
	 * and a reopening inside one test sees what was written earlier.
	 */
	@TempDir
	Path dir;

	/**
	 * Each call uses the same "values" subfolder, so calling it again after close reopens the
	 * existing data; the format is derived from the given config as for a new store.
	 */
	private ValueStore open(LmdbStoreConfig config) throws Exception {
		return new ValueStore(new File(dir.toFile(), "values"), config, LmdbStoreFormat.forNewStore(config));
	}

	@Test
	void valuesOfEachKindRoundTripAndKeepTheirIdsAfterReopening() throws Exception {
		IRI iri = VF.createIRI("http://example.org/ns#thing");
		// Positions in this list matter: 0, 3, 7, 10, 12 and 17 (the first IRI, the long plain
		// string, integer 42, the double, the date and the triple term) are checked by index
		// below.
		List<Value> values = List.of(iri, VF.createIRI("urn:isbn:0451450523"), VF.createBNode("b1"),
				VF.createLiteral("a plain string that is far too long to be inlined"),
				VF.createLiteral("short"), VF.createLiteral("chat", "fr"),
				VF.createLiteral("right to left", "ar", Literal.BaseDirection.RTL),
				VF.createLiteral("42", CoreDatatype.XSD.INTEGER), VF.createLiteral("-7", CoreDatatype.XSD.INT),
				VF.createLiteral("12.5", CoreDatatype.XSD.DECIMAL), VF.createLiteral("1.5", CoreDatatype.XSD.DOUBLE),
				VF.createLiteral("true", CoreDatatype.XSD.BOOLEAN), VF.createLiteral("2024-02-29", CoreDatatype.XSD.DATE),
				VF.createLiteral("2024-02-29T10:11:12.345+05:30", CoreDatatype.XSD.DATETIME),
				VF.createLiteral("123456789012345678901234567890", CoreDatatype.XSD.INTEGER),
				VF.createLiteral("P1Y", CoreDatatype.XSD.DURATION),
				VF.createLiteral("x", VF.createIRI("http://example.org/custom")),
				VF.createTripleTerm(iri, iri, VF.createLiteral("o")));
		// Holds the ids in the same order as the values list, so index i pairs each value with its
		// id.
		List<Long> ids = new ArrayList<>();
		ValueStore store = open(new LmdbStoreConfig());
		try {
			store.startTransaction();
			for (Value value : values) {
				ids.add(store.storeValue(value));
			}
			store.commit();
			assertEquals(ids.get(0), store.getId(iri), "a stored value keeps its id");
			// Integer 42 is expected to be carried inside the id itself, with no stored record.
			assertTrue(ValueIds.isInlined(ids.get(7)) && ValueIds.isOrderedInteger(ids.get(7)));
			// The date literal is also expected to be inlined, with the id type the test pins for
			// it.
			assertTrue(ValueIds.isInlined(ids.get(12)) && ValueIds.getIdType(ids.get(12)) == 21);
			assertTrue(ValueIds.isDouble(ids.get(10)));
			// The long string cannot be inlined, yet its id still reports the literal term kind.
			assertEquals(ValueIds.TERM_KIND_LITERAL, ValueIds.termKind(ids.get(3)));
			assertEquals(ValueIds.TERM_KIND_TRIPLE, ValueIds.termKind(ids.get(17)));
		} finally {
			store.close();
		}
		// Reopens with a fresh config; the assertions below show that ids are persisted, not
		// recomputed per opening.
		store = open(new LmdbStoreConfig());
		try {
			for (int i = 0; i < values.size(); i++) {
				// Round trip in three directions: value to id, id to value, and the LmdbValue
				// returned by the store back to the same id.
				assertEquals(ids.get(i), store.getId(values.get(i)), "id of " + values.get(i));
				LmdbValue value = store.getValue(ids.get(i));
				assertEquals(values.get(i), value, "value of id " + ids.get(i));
				assertEquals(ids.get(i), store.getId(value));
			}
			// A value that was never stored yields UNKNOWN_ID rather than an exception.
			assertEquals(LmdbValue.UNKNOWN_ID, store.getId(VF.createIRI("http://example.org/ns#unknown")));
		} finally {
			store.close();
		}
	}

	@Test
	void newValuesStayInvisibleToOtherThreadsUntilCommitAndRolledBackOnesAreForgotten() throws Exception {
		ValueStore store = open(new LmdbStoreConfig());
		try {
			store.startTransaction();
			long first = store.storeValue(VF.createIRI("http://example.org/a"));
			assertEquals(first, store.getId(VF.createIRI("http://example.org/a")), "the writer sees its value");
			// A one-element array lets the lambda pass its result out; -2 marks that the lookup
			// threw.
			long[] seenByOther = new long[1];
			Thread other = new Thread(() -> {
				try {
					seenByOther[0] = store.getId(VF.createIRI("http://example.org/a"));
				} catch (Exception e) {
					seenByOther[0] = -2;
				}
			});
			other.start();
			// Joining first makes sure the other thread has written its result before it is
			// checked.
			other.join();
			assertEquals(LmdbValue.UNKNOWN_ID, seenByOther[0], "another thread does not see the uncommitted value");
			// Rollback discards the uncommitted IRI for the writer as well, so both lookups below
			// come back empty.
			store.rollback();
			assertEquals(LmdbValue.UNKNOWN_ID, store.getId(VF.createIRI("http://example.org/a")));
			assertNull(store.getValue(first));
			store.startTransaction();
			long second = store.storeValue(VF.createIRI("http://example.org/b"));
			store.commit();
			// The id released by the rollback is handed to the next new value.
			assertEquals(first, second);
		} finally {
			store.close();
		}
	}

	@Test
	void recordsAreReadInPlaceOrThroughTheVisitorAndGiveTheirDatatypeIds() throws Exception {
		ValueStore store = open(new LmdbStoreConfig());
		try {
			store.startTransaction();
			long committed = store.storeValue(VF.createLiteral("committed text", "en"));
			store.commit();
			store.startTransaction();
			long pending = store.storeValue(VF.createBNode("pending"));
			// Reads the last 16 bytes of the record in native memory as UTF-8; "en" plus
			// "committed text" is 2 + 14 = 16 bytes, so this catches the language tag followed by
			// the text.
			ValueStore.DataReader<String> inPlace = (address, size) -> org.lwjgl.system.MemoryUtil
					.memUTF8(address + size - 16, 16);
			// The committed record is served through the in-place reader; the visitor result
			// "visited" would show it was not.
			assertEquals("encommitted text", store.withData(committed, inPlace, record -> "visited"),
					"language and text at the end of the stored record");
			// The record stored in the open transaction comes through the visitor instead, which
			// copies the lexical bytes out itself.
			assertEquals("BNODE pending", store.withData(pending, inPlace, record -> {
				byte[] text = new byte[record.lexicalByteLength()];
				record.copyLexical(0, text, 0, text.length);
				return record.kind() + " " + new String(text, java.nio.charset.StandardCharsets.UTF_8);
			}));
			store.rollback();
			assertNull(store.withData(pending, inPlace, record -> "visited"), "a rolled back record is gone");
			long[] datatypes = new long[2];
			// Reads two ids from offset 0 of the input array and writes their datatype ids from
			// offset 0 of datatypes; the literal 3 is looked up without being stored.
			store.literalDatatypeIds(new long[] { committed, store.getId(VF.createLiteral(3)) }, 0, 2, datatypes, 0);
			// A language-tagged literal reports the id of rdf:langString as its datatype.
			assertEquals(store.getId(VF.createIRI("http://www.w3.org/1999/02/22-rdf-syntax-ns#langString")),
					datatypes[0]);
			assertEquals(-1L, datatypes[1], "an inlined literal has no record");
		} finally {
			store.close();
		}
	}

	@Test
	void literalsAreNotInlinedWhenTheStoreSaysSo() throws Exception {
		// Inlining is switched off here, so even a small int has to go to a stored record.
		ValueStore store = open(new LmdbStoreConfig().setInlineLiterals(false));
		try {
			store.startTransaction();
			long id = store.storeValue(VF.createLiteral(5));
			store.commit();
			// The int literal becomes a reference to a record, but its id still carries a non-zero
			// core datatype tag, from which xsd:int is read back without touching the record.
			assertTrue(ValueIds.isLiteralReference(id));
			assertNotEquals(0, ValueIds.coreDatatypeTagOfCoreLiteral(id));
			assertEquals(CoreDatatype.XSD.INT, ValueIds.coreDatatypeOfCoreLiteral(id));
			assertEquals(VF.createLiteral(5), store.getValue(id));
		} finally {
			store.close();
		}
	}

	@Test
	void aRetiredIdKeepsItsRecordWhileAnOlderSnapshotIsOpenAndIsReusedAfterIt() throws Exception {
		IRI a = VF.createIRI("http://example.org/a");
		IRI d = VF.createIRI("http://example.org/d");
		ValueStore store = open(new LmdbStoreConfig());
		try {
			store.startTransaction();
			long idA = store.storeValue(a);
			store.commit();
			// This snapshot of revision 1 is opened before the retirement, so it may still see
			// idA.
			ValueStore.ReadSnapshot older = store.openReadSnapshot(1);
			// Retires idA at revision 2; while the revision-1 snapshot is open, the id must stay
			// mapped.
			store.recordPublicationRetiredIds(List.of(idA), 2);
			store.startTransaction();
			long idC = store.storeValue(VF.createIRI("http://example.org/c"));
			store.commit();
			assertNotEquals(idA, idC, "not reused while a snapshot of revision 1 is open");
			// The older snapshot still resolves idA in both directions.
			assertEquals(a, store.getValue(older, idA));
			assertEquals(idA, store.getStatementId(older, a));
			assertEquals(idA, store.getId(a));
			// A snapshot of revision 2 is opened before the older one closes; it does not hold
			// idA, so closing the older one releases it.
			ValueStore.ReadSnapshot newer = store.openReadSnapshot(2);
			older.close();
			store.startTransaction();
			// The release takes effect when the next transaction starts, not when the snapshot
			// closes.
			assertEquals(LmdbValue.UNKNOWN_ID, store.getId(a), "freed once only newer snapshots are open");
			long idD = store.storeValue(d);
			store.commit();
			newer.close();
			assertEquals(idA, idD, "the freed id is handed out again");
			assertEquals(d, store.getValue(idD));
			assertEquals(LmdbValue.UNKNOWN_ID, store.getId(a));
		} finally {
			store.close();
		}
	}

	@Test
	void aRetiredValueStoredAgainIsRevivedAndRolledBackRetirementsAreForgotten() throws Exception {
		IRI a = VF.createIRI("http://example.org/a");
		IRI longText = VF.createIRI("http://example.org/a-local-name-long-enough-to-be-kept-by-its-hash");
		ValueStore store = open(new LmdbStoreConfig());
		try {
			store.startTransaction();
			long idA = store.storeValue(a);
			long idText = store.storeValue(longText);
			store.commit();
			// A snapshot of revision 0 keeps both retired ids from being freed until it closes.
			ValueStore.ReadSnapshot reader = store.openReadSnapshot(0);
			store.recordPublicationRetiredIds(List.of(idA, idText), 1);
			store.startTransaction();
			// Storing a retired value again revives it under its old id instead of allocating a
			// new one.
			assertEquals(idA, store.storeValue(a), "a retired value that is stored again keeps its id");
			store.commit();
			store.startTransaction();
			// This second retirement of idA is recorded inside a transaction and is dropped by the
			// rollback that follows.
			store.recordPublicationRetiredIds(List.of(idA), 2);
			store.rollback();
			reader.close();
			store.startTransaction();
			assertEquals(LmdbValue.UNKNOWN_ID, store.getId(longText), "the hashed record is freed");
			assertEquals(idA, store.getId(a), "the revived value stays");
			// Only idText was freed, so the next new value takes exactly that id while a keeps
			// idA.
			assertEquals(idText, store.storeValue(VF.createIRI("http://example.org/e")), "only the retired id is freed");
			store.commit();
		} finally {
			store.close();
		}
	}

	@Test
	void retirementsAndFreedIdsSurviveAReopeningAndTheStoreIsFenced() throws Exception {
		IRI a = VF.createIRI("http://example.org/a");
		IRI b = VF.createIRI("http://example.org/b");
		ValueStore store = open(new LmdbStoreConfig());
		long idA;
		long idB;
		byte[] identity;
		try {
			store.startTransaction();
			idA = store.storeValue(a);
			idB = store.storeValue(b);
			store.commit();
			// The identity bytes are kept so that the reopened store can be shown to carry the
			// same identity.
			identity = store.cleanupStoreIdentity();
			// This snapshot of revision 5 is never closed before store.close: idB, retired at 4,
			// can be freed, but idA, retired at 6, is held.
			store.openReadSnapshot(5);
			store.recordPublicationRetiredIds(List.of(idA), 6);
			store.recordPublicationRetiredIds(List.of(idB), 4);
			// An empty transaction is enough to run the freeing of idB.
			store.startTransaction();
			store.commit();
		} finally {
			store.close();
		}
		File values = new File(dir.toFile(), "values");
		// The on-disk format version is read straight from the directory, without opening a store.
		assertEquals(7, RetiredValueIdStore.readNativeFormatVersion(values));
		store = open(new LmdbStoreConfig());
		try {
			assertArrayEquals(identity, store.cleanupStoreIdentity());
			assertEquals(LmdbValue.UNKNOWN_ID, store.getId(b), "freed before the reopening");
			assertEquals(idA, store.getId(a), "retired before the reopening, not yet freed");
			store.startTransaction();
			// Snapshots from the previous opening do not survive it, so the first transaction
			// frees idA as well.
			assertEquals(LmdbValue.UNKNOWN_ID, store.getId(a), "no snapshot of the last opening holds it");
			// min and max avoid assuming which of idA and idB is lower; freed ids are expected
			// back in ascending order.
			assertEquals(List.of(Math.min(idA, idB), Math.max(idA, idB)),
					List.of(store.storeValue(VF.createIRI("http://example.org/c")),
							store.storeValue(VF.createIRI("http://example.org/d"))),
					"both freed ids are reused, lowest first");
			store.commit();
		} finally {
			store.close();
		}
	}

	@Test
	void cleanupHintsSpooledAtShutdownAreTakenUpOnlyByTheNextOpening() throws Exception {
		LmdbStoreConfig config = new LmdbStoreConfig();
		Path data = dir.resolve("store");
		// The processor runs on the coordinator's worker thread while the test thread polls, hence
		// a thread-safe list.
		List<Long> processed = new java.util.concurrent.CopyOnWriteArrayList<>();
		AsyncValueRetirementCoordinator.Processor processor = new AsyncValueRetirementCoordinator.Processor() {
			@Override
			public boolean process(long[] identifiers, int count, ValueStore.CleanupReservation guard) {
				for (int i = 0; i < count; i++) {
					processed.add(identifiers[i]);
				}
				// A batch counts as processed only while the guard's reservation is still current.
				return guard.isCurrent();
			}

			@Override
			public boolean idle() {
				return false;
			}
		};
		// The first pass reopens directly; the second opens and closes the store once in between,
		// which must invalidate the spool.
		for (boolean reopenedBetween : new boolean[] { false, true }) {
			ValueStore store = open(config);
			long id;
			try {
				store.startTransaction();
				id = store.storeValue(VF.createIRI("http://example.org/a"));
				store.commit();
				AsyncValueRetirementCoordinator coordinator = new AsyncValueRetirementCoordinator(data, config, store,
						processor);
				Object owner = new Object();
				// The calls follow the coordinator's order: admit the owner, add candidates,
				// record them before publication at revision 1, publish, then complete.
				coordinator.admit(owner, true);
				java.util.Set<Long> candidates = coordinator.candidates(owner);
				candidates.add(id);
				coordinator.recordBeforePublication(candidates, 1);
				coordinator.published(owner);
				coordinator.complete(owner);
				// Work is stopped before spooling, and finishSpool ties the spool to the store's
				// final transaction id, so the candidate is written to disk before the store
				// closes.
				coordinator.stopAndAwait();
				coordinator.prepareSpool();
				coordinator.finishSpool(store.cleanupFinalTransactionId());
			} finally {
				store.close();
			}
			assertTrue(AsyncValueRetirementCoordinator.hasSpool(data));
			if (reopenedBetween) {
				// An extra opening changes the value store state that the spool was bound to.
				open(config).close();
			}
			store = open(config);
			try {
				AsyncValueRetirementCoordinator coordinator = new AsyncValueRetirementCoordinator(data, config, store,
						processor);
				assertEquals(reopenedBetween ? 0 : 1, coordinator.metrics().queuedCandidates(),
						"a spool binds to the value store state it was written for");
				coordinator.start();
				// Polls for up to five seconds, and only when the spooled candidate is expected to
				// be processed.
				long deadline = System.nanoTime() + 5_000_000_000L;
				while (!reopenedBetween && processed.isEmpty() && System.nanoTime() < deadline) {
					Thread.sleep(10);
				}
				coordinator.stopAndAwait();
				assertEquals(reopenedBetween ? List.of() : List.of(id), processed);
				// Cleared so that the second pass starts with an empty list.
				processed.clear();
			} finally {
				store.close();
			}
		}
	}
}
