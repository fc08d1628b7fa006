/*
 * Tests how a ValueStore resolves lazy values inside a ValueResolutionScope. Once activated, the
 * scope keeps one read transaction, refreshes it to find values committed later, and releases it
 * on close. A value missing even from an up-to-date reader raises an error, and that reader is not
 * kept. Values from epochs older than the scope's anchor, and lookups by the writer, go through
 * ordinary readers until the scope exposes the older revision. The last test covers prepared
 * values, which take their hash from the store without being decoded.
 */
package org.eclipse.rdf4j.sail.lmdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.sail.SailException;
import org.eclipse.rdf4j.sail.base.SailClosable;
import org.eclipse.rdf4j.sail.lmdb.config.LmdbStoreConfig;
import org.eclipse.rdf4j.sail.lmdb.model.LmdbValue;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Lazy values resolved through the retained readers of a value resolution scope.
 */
class ValueResolutionScopeTest {

	private static final SimpleValueFactory VF = SimpleValueFactory.getInstance();

	@TempDir
	Path dir;

	/**
	 * Each test opens a fresh ValueStore in its own values directory and closes it afterwards.
	 */
	private ValueStore store;

	@BeforeEach
	void open() throws Exception {
		LmdbStoreConfig config = new LmdbStoreConfig();
		store = new ValueStore(new File(dir.toFile(), "values"), config, LmdbStoreFormat.forNewStore(config));
	}

	@AfterEach
	void close() throws Exception {
		store.close();
	}

	/**
	 * The value is committed in its own transaction, so later readers can find it by the returned
	 * id.
	 */
	private long add(IRI iri) throws Exception {
		store.startTransaction();
		long id = store.storeValue(iri);
		store.commit();
		return id;
	}

	private int readers() {
		// The number of open read transactions is taken as 100 minus the slots reported free when
		// asked about 100; for example, 99 free means one reader is open.
		return 100 - store.getTxnManager().availableReadTxnSlots(100, 0);
	}

	@Test
	void aScopeResolvesThroughOneRetainedReaderAndReleasesItOnClose() throws Exception {
		IRI first = VF.createIRI("http://example.org/first");
		long firstId = add(first);
		ValueResolutionScope scope = store.openValueResolutionScope();
		try (SailClosable active = scope.activateForeground()) {
			// The first resolution opens the reader that the scope then keeps.
			assertEquals(first, store.getLazyValue(firstId));
			assertEquals(1, readers(), "the scope keeps its reader");
			// A value committed after the reader's snapshot is found once the reader is refreshed.
			IRI second = VF.createIRI("http://example.org/second");
			long secondId = add(second);
			// The id is newer than the kept reader's snapshot. The scope refreshes that same
			// reader instead of opening another, so the count stays 1.
			assertEquals(second, store.getLazyValue(secondId));
			assertEquals(1, readers());
		}
		// The scope is closed explicitly only after the activation's try block has ended.
		scope.close();
		assertEquals(0, readers());
		assertFalse(scope.isOpen());
	}

	@Test
	void aValueMissingFromAnUpToDateReaderFailsAndDropsTheReader() throws Exception {
		add(VF.createIRI("http://example.org/kept"));
		store.startTransaction();
		// The id is handed out but rolled back, so no committed revision holds this value.
		long lostId = store.storeValue(VF.createIRI("http://example.org/lost"));
		store.rollback();
		LmdbValue lost = store.getLazyValue(lostId);
		try (ValueResolutionScope scope = store.openValueResolutionScope();
				SailClosable active = scope.activateForeground()) {
			// The SailException wraps MissingRetainedValueException as its cause.
			SailException e = assertThrows(SailException.class, lost::stringValue);
			assertInstanceOf(ValueStore.MissingRetainedValueException.class, e.getCause());
			assertEquals(0, readers(), "a failed reader is not kept");
		}
	}

	@Test
	void theWriterAndUnprotectedEpochsUseOrdinaryReaders() throws Exception {
		long oldId = add(VF.createIRI("http://example.org/old"));
		LmdbValue old = store.getLazyValue(oldId);
		// This revision is captured before the newer commit, so it is older than the scope's
		// anchor.
		ValueStoreRevision.Lazy oldRevision = (ValueStoreRevision.Lazy) old.getValueStoreRevision();
		add(VF.createIRI("http://example.org/newer"));
		try (ValueResolutionScope scope = store.openValueResolutionScope();
				SailClosable active = scope.activateForeground()) {
			assertFalse(scope.protects(oldRevision), "an epoch older than the anchor is not covered");
			// The old value still resolves, but through an ordinary reader that is not kept, so
			// the count stays 0.
			assertEquals("http://example.org/old", old.stringValue());
			assertEquals(0, readers());

			store.startTransaction();
			IRI pending = VF.createIRI("http://example.org/pending");
			// Inside a write transaction the writer resolves its own pending value without a
			// retained reader.
			assertEquals(pending, store.getLazyValue(store.storeValue(pending)), "the writer sees its own values");
			assertEquals(0, readers());
			store.rollback();

			// Exposing the older revision moves the anchor back, so it is covered from then on.
			ValueStoreRevision.Lazy exposed = scope.revision(oldRevision);
			assertTrue(scope.protects(exposed));
			LmdbValue again = store.getLazyValue(oldId);
			// resolveValue returns true, meaning the exposed revision can supply the value for
			// this id.
			assertTrue(exposed.resolveValue(oldId, again));
			assertEquals("http://example.org/old", again.stringValue());
			// The exposed revision is covered by the scope, so resolving through it leaves one
			// retained reader open.
			assertEquals(1, readers());
		}
	}

	/**
	 * The prepared IRI is built from its id and the current revision only; no value is attached.
	 */
	private PreparedLmdbValue.Prepared prepared(long id) {
		return PreparedLmdbValue.create(new PreparedLmdbValue.State(new PreparedLmdbValue.Owner(), Value.Type.IRI,
				new LmdbValue.InternalIdentity(id, store.getRevision()), null));
	}

	@Test
	void preparedValuesShareTheirHashThroughTheStoreAndAreDecodedWhenHandedOut() throws Exception {
		IRI iri = VF.createIRI("http://example.org/prepared");
		long id = add(iri);
		PreparedLmdbValue.Prepared first = prepared(id);
		// The hash equals the IRI's own hash because it comes from the store, without decoding the
		// value.
		assertEquals(iri.hashCode(), first.hashCode());
		assertEquals(iri.hashCode(), store.getRevision().getStoredHash(id));
		assertFalse(prepared(id).isInitialized(), "a known hash needs no decoding");
		PreparedLmdbValue.Prepared owned = prepared(id);
		// Marking the value as externally owned decodes it at once.
		owned.markExternallyOwned();
		assertTrue(owned.isInitialized(), "an externally owned value is decoded at once");
		assertEquals(iri.stringValue(), owned.stringValue());
		store.startTransaction();
		long pending = store.storeValue(VF.createIRI("http://example.org/pending"));
		// A hash stored for an uncommitted id is not kept, and 0 is read back instead.
		store.getRevision().storeHash(pending, 5);
		assertEquals(0, store.getRevision().getStoredHash(pending), "an id that a rollback may hand out again");
		store.rollback();
	}
}
