/*
 * Tests LmdbSailStore below the Sail connection layer. Statements and namespaces go in through
 * SailSink calls (approve, deprecate, clear and the namespace setters) and come out through
 * SailDataset snapshots of the explicit and inferred sources. A sink's changes become visible only
 * on flush. A sink closed without flushing leaves the store as it was. A dataset opened earlier
 * keeps its view even after a later flush. The second test closes the store and builds a new
 * LmdbSailStore on the same directory to show the data persisted.
 */
package org.eclipse.rdf4j.sail.lmdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.transaction.IsolationLevels;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.sail.base.SailDataset;
import org.eclipse.rdf4j.sail.base.SailSink;
import org.eclipse.rdf4j.sail.base.SailSource;
import org.eclipse.rdf4j.sail.lmdb.config.LmdbStoreConfig;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Statements and namespaces written through the store's sinks and read through its datasets.
 */
class LmdbSailStoreTest {

	@TempDir
	Path dir;

	/**
	 * Two index orders are enough here. open() passes this same configuration and a format built
	 * for a new store on every open, including the reopen.
	 */
	private final LmdbStoreConfig config = new LmdbStoreConfig("spoc,posc");

	private LmdbSailStore open() throws Exception {
		return new LmdbSailStore(dir.toFile(), config, LmdbStoreFormat.forNewStore(config));
	}

	/**
	 * Each statement is rendered as subject, object and context, and a null context prints as the
	 * word null. The list is then sorted in natural order, so the expected lists do not depend on
	 * which index served the read.
	 */
	private static List<String> read(SailSource source, Resource subj, IRI pred, Resource... contexts) {
		List<String> statements = new ArrayList<>();
		try (SailDataset data = source.dataset(IsolationLevels.SNAPSHOT);
				CloseableIteration<? extends Statement> it = data.getStatements(subj, pred, null, contexts)) {
			while (it.hasNext()) {
				Statement st = it.next();
				statements.add(st.getSubject().stringValue() + " " + st.getObject().stringValue() + " "
						+ st.getContext());
			}
		}
		statements.sort(null);
		return statements;
	}

	@Test
	void aDatasetReadsItsSnapshotWhileASinkWritesAndRollsBack() throws Exception {
		LmdbSailStore store = open();
		try {
			ValueFactory vf = store.getValueFactory();
			IRI a = vf.createIRI("urn:a");
			IRI p = vf.createIRI("urn:p");
			IRI g = vf.createIRI("urn:g");
			SailSource explicit = store.getExplicitSailSource();
			try (SailSink sink = explicit.sink(IsolationLevels.SNAPSHOT)) {
				sink.approve(a, p, vf.createLiteral("one"), null);
				sink.approve(a, p, vf.createLiteral(2), g);
				// Flushing is what commits the sink; the sink at 195 is closed without a flush and
				// its changes are lost.
				sink.flush();
			}
			try (SailDataset before = explicit.dataset(IsolationLevels.SNAPSHOT)) {
				try (SailSink sink = explicit.sink(IsolationLevels.SNAPSHOT)) {
					sink.approve(vf.createIRI("urn:b"), p, vf.createLiteral("three"), null);
					// The dataset was opened before this sink, so it still counts only the two
					// statements flushed earlier.
					assertEquals(2, before.getStatementCount(null, p, null), "a dataset does not see an open sink");
					sink.flush();
				}
				assertEquals(2, before.getStatementCount(null, p, null), "nor a later commit");
				// After the flush the snapshot is behind the store, and the dataset reports that
				// it is no longer current.
				assertFalse(before.isSnapshotCurrent());
			}
			// This sink is closed without flush, so both the approved urn:c statement and the
			// deprecation of urn:a "one" are dropped. That is why "urn:a one null" is still read
			// back at 199.
			try (SailSink sink = explicit.sink(IsolationLevels.SNAPSHOT)) {
				sink.approve(vf.createIRI("urn:c"), p, vf.createLiteral("lost"), null);
				sink.deprecate(vf.createStatement(a, p, vf.createLiteral("one")));
			}
			// Sorting puts "urn:a 2 urn:g" before "urn:a one null" because the character 2 sorts
			// before o.
			assertEquals(List.of("urn:a 2 urn:g", "urn:a one null", "urn:b three null"), read(explicit, null, p));
			assertEquals(List.of("urn:a 2 urn:g"), read(explicit, a, null, g));
			assertEquals(List.of(), read(store.getInferredSailSource(), null, null), "inferred ones are apart");

			try (SailSink sink = explicit.sink(IsolationLevels.SNAPSHOT)) {
				sink.deprecate(vf.createStatement(a, p, vf.createLiteral("one")));
				// Clearing context g removes the statement with the literal 2. The deprecation
				// removes "one". Only urn:b three remains.
				sink.clear(g);
				sink.flush();
			}
			assertEquals(List.of("urn:b three null"), read(explicit, null, null));
		} finally {
			store.close();
		}
	}

	@Test
	void statementsNamespacesAndContextsSurviveReopening() throws Exception {
		LmdbSailStore store = open();
		ValueFactory vf = store.getValueFactory();
		IRI g = vf.createIRI("urn:g");
		// Writes go to the inferred source so that the reopen below shows inferred statements and
		// namespaces persist too.
		try (SailSink sink = store.getInferredSailSource().sink(IsolationLevels.NONE)) {
			sink.approve(vf.createBNode("x"), vf.createIRI("urn:p"), vf.createIRI("urn:o"), g);
			sink.setNamespace("ex", "urn:ex#");
			sink.setNamespace("old", "urn:old#");
			// The namespace is removed before the flush, so only ex is written and old reads back
			// as null after reopening.
			sink.removeNamespace("old");
			sink.flush();
		}
		store.close();

		store = open();
		try (SailDataset data = store.getInferredSailSource().dataset(IsolationLevels.SNAPSHOT);
				CloseableIteration<? extends Resource> contexts = data.getContextIDs()) {
			assertEquals("urn:ex#", data.getNamespace("ex"));
			assertNull(data.getNamespace("old"));
			// g is the only context holding a statement, so the first context returned must be g.
			assertTrue(contexts.hasNext());
			assertEquals(g, contexts.next());
			assertEquals(1, data.getStatementCount(null, null, vf.createIRI("urn:o"), g));
		} finally {
			store.close();
		}
	}
}
