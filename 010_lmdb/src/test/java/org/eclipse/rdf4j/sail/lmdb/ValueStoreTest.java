package org.eclipse.rdf4j.sail.lmdb;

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

	@TempDir
	Path dir;

	private ValueStore open(LmdbStoreConfig config) throws Exception {
		return new ValueStore(new File(dir.toFile(), "values"), config, LmdbStoreFormat.forNewStore(config));
	}

	@Test
	void valuesOfEachKindRoundTripAndKeepTheirIdsAfterReopening() throws Exception {
		IRI iri = VF.createIRI("http://example.org/ns#thing");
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
		List<Long> ids = new ArrayList<>();
		ValueStore store = open(new LmdbStoreConfig());
		try {
			store.startTransaction();
			for (Value value : values) {
				ids.add(store.storeValue(value));
			}
			store.commit();
			assertEquals(ids.get(0), store.getId(iri), "a stored value keeps its id");
			assertTrue(ValueIds.isInlined(ids.get(7)) && ValueIds.isOrderedInteger(ids.get(7)));
			assertTrue(ValueIds.isInlined(ids.get(12)) && ValueIds.getIdType(ids.get(12)) == 21);
			assertTrue(ValueIds.isDouble(ids.get(10)));
			assertEquals(ValueIds.TERM_KIND_LITERAL, ValueIds.termKind(ids.get(3)));
			assertEquals(ValueIds.TERM_KIND_TRIPLE, ValueIds.termKind(ids.get(17)));
		} finally {
			store.close();
		}
		store = open(new LmdbStoreConfig());
		try {
			for (int i = 0; i < values.size(); i++) {
				assertEquals(ids.get(i), store.getId(values.get(i)), "id of " + values.get(i));
				LmdbValue value = store.getValue(ids.get(i));
				assertEquals(values.get(i), value, "value of id " + ids.get(i));
				assertEquals(ids.get(i), store.getId(value));
			}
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
			long[] seenByOther = new long[1];
			Thread other = new Thread(() -> {
				try {
					seenByOther[0] = store.getId(VF.createIRI("http://example.org/a"));
				} catch (Exception e) {
					seenByOther[0] = -2;
				}
			});
			other.start();
			other.join();
			assertEquals(LmdbValue.UNKNOWN_ID, seenByOther[0], "another thread does not see the uncommitted value");
			store.rollback();
			assertEquals(LmdbValue.UNKNOWN_ID, store.getId(VF.createIRI("http://example.org/a")));
			assertNull(store.getValue(first));
			store.startTransaction();
			long second = store.storeValue(VF.createIRI("http://example.org/b"));
			store.commit();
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
			ValueStore.DataReader<String> inPlace = (address, size) -> org.lwjgl.system.MemoryUtil
					.memUTF8(address + size - 16, 16);
			assertEquals("encommitted text", store.withData(committed, inPlace, record -> "visited"),
					"language and text at the end of the stored record");
			assertEquals("BNODE pending", store.withData(pending, inPlace, record -> {
				byte[] text = new byte[record.lexicalByteLength()];
				record.copyLexical(0, text, 0, text.length);
				return record.kind() + " " + new String(text, java.nio.charset.StandardCharsets.UTF_8);
			}));
			store.rollback();
			assertNull(store.withData(pending, inPlace, record -> "visited"), "a rolled back record is gone");
			long[] datatypes = new long[2];
			store.literalDatatypeIds(new long[] { committed, store.getId(VF.createLiteral(3)) }, 0, 2, datatypes, 0);
			assertEquals(store.getId(VF.createIRI("http://www.w3.org/1999/02/22-rdf-syntax-ns#langString")),
					datatypes[0]);
			assertEquals(-1L, datatypes[1], "an inlined literal has no record");
		} finally {
			store.close();
		}
	}

	@Test
	void literalsAreNotInlinedWhenTheStoreSaysSo() throws Exception {
		ValueStore store = open(new LmdbStoreConfig().setInlineLiterals(false));
		try {
			store.startTransaction();
			long id = store.storeValue(VF.createLiteral(5));
			store.commit();
			assertTrue(ValueIds.isLiteralReference(id));
			assertNotEquals(0, ValueIds.coreDatatypeTagOfCoreLiteral(id));
			assertEquals(CoreDatatype.XSD.INT, ValueIds.coreDatatypeOfCoreLiteral(id));
			assertEquals(VF.createLiteral(5), store.getValue(id));
		} finally {
			store.close();
		}
	}
}
