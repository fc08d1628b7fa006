/*
 * Checks that LmdbStoreConfig settings survive a round trip through an RDF model, and that parse
 * rejects an unknown direct adjacency mode. The first test builds a config with chained setters
 * and exports it into a LinkedHashModel, which returns the config's node. It then parses that node
 * into a fresh config and compares each getter with the value that was set. The second test swaps
 * a bad literal in for the mode and expects SailConfigException.
 */
package org.eclipse.rdf4j.sail.lmdb.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.impl.LinkedHashModel;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.sail.config.SailConfigException;
import org.junit.jupiter.api.Test;

/**
 * The store's settings written to a configuration model and read back.
 */
class LmdbStoreConfigTest {

	private static final SimpleValueFactory VF = SimpleValueFactory.getInstance();

	@Test
	void settingsRoundTripThroughAConfigModel() {
		IRI knows = VF.createIRI("http://xmlns.com/foaf/0.1/knows");
		// 1L << 30 equals 1073741824 bytes; the same expression is asserted after parsing.
		LmdbStoreConfig config = new LmdbStoreConfig("spoc,ospc,cspo").setTripleTermIndexes("spoc,cspo")
				.setInlineLiterals(false)
				.setValueDBSize(1L << 30)
				.setDirectAdjacencyMode(DirectAdjacencyMode.SHADOW)
				.setDirectAdjacencyPredicates(Set.of(knows));
		Model model = new LinkedHashModel();
		Resource node = config.export(model);

		LmdbStoreConfig parsed = new LmdbStoreConfig();
		parsed.parse(model, node);
		assertEquals(LmdbStoreConfig.SAIL_TYPE, parsed.getType());
		assertEquals("spoc,ospc,cspo", parsed.getTripleIndexes());
		assertEquals("spoc,cspo", parsed.getTripleTermIndexes());
		assertEquals(false, parsed.getInlineLiterals());
		assertEquals(1L << 30, parsed.getValueDBSize());
		assertEquals(DirectAdjacencyMode.SHADOW, parsed.getDirectAdjacencyMode());
		assertEquals(Set.of(knows), parsed.getDirectAdjacencyPredicates());
		// No setter for ordered numeric ids was called, so this checks what the parsed config
		// reports without an explicit setting.
		assertTrue(parsed.getOrderedNumericIds());
	}

	@Test
	void anUnknownModeIsAConfigError() {
		Model model = new LinkedHashModel();
		Resource node = new LmdbStoreConfig().export(model);
		IRI mode = VF.createIRI(LmdbStoreConfig.NAMESPACE, "directAdjacencyMode");
		// Any mode statement the export wrote is removed first, so the node carries only the
		// unknown literal.
		model.removeIf(st -> st.getPredicate().equals(mode));
		model.add(node, mode, VF.createLiteral("SOMETIMES"));
		// A fresh config parses the model, so the exported one's state plays no part.
		assertThrows(SailConfigException.class, () -> new LmdbStoreConfig().parse(model, node));
	}
}
