/*
 * Builds the bulk loader's partitioned value dictionary from a small staged input and checks it.
 * dictionary() stages the statements, collects value dependencies, plans predicate ids and calls
 * PartitionValueDictionaryBuilder.build, leaving the staged input in a field. The first test
 * checks each entry's id, kind and lookup, the counts of inlined and persisted values, and the two
 * reserved predicate ids. The second test resolves the staged statements into an id spool and then
 * into sorted index runs and per-context counts.
 */
package org.eclipse.rdf4j.sail.lmdb.bulk;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.sail.lmdb.LmdbStoreFormat;
import org.eclipse.rdf4j.sail.lmdb.ValueIds;
import org.eclipse.rdf4j.sail.lmdb.config.LmdbStoreConfig;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PartitionValueDictionaryBuilderTest {

	@TempDir
	Path workspace;

	private final ValueFactory vf = SimpleValueFactory.getInstance();
	private final LmdbStoreFormat format = LmdbStoreFormat.forNewStore(new LmdbStoreConfig());
	private final BulkCompression compression = BulkCompression.FASTEST;
	/**
	 * Set by dictionary() and read afterwards by the second test, so dictionary() has to run
	 * first.
	 */
	private CanonicalStagedInput staged;

	/** Stages 21 distinct statements, 20 of them in urn:g, and builds their value dictionary. */
	private PartitionValueDictionary dictionary() throws IOException {
		try (CanonicalStatementStager stager = new CanonicalStatementStager(workspace, format, 4, 16, 1 << 20,
				compression)) {
			for (int i = 0; i < 20; i++) {
				// Subjects cycle through urn:s0 to urn:s2 and predicates through urn:p0 and
				// urn:p1; even i gives a string literal and odd i an integer.
				stager.writeStatement(vf.createStatement(vf.createIRI("urn:s" + i % 3), vf.createIRI("urn:p" + i % 2),
						i % 2 == 0 ? vf.createLiteral("text " + i) : vf.createLiteral(i), vf.createIRI("urn:g")));
			}
			// The 21st statement is in the default graph, with a blank-node subject and a
			// triple-term object whose parts become dependencies.
			stager.writeStatement(vf.createStatement(vf.createBNode("b"), vf.createIRI("urn:p0"),
					vf.createTripleTerm(vf.createIRI("urn:s0"), vf.createIRI("urn:p1"), vf.createLiteral("x"))));
			staged = stager.stagedInput();
		}
		// Every cancellation check here returns false, so no step is cancelled.
		ValueDependencyBuckets dependencies = ValueDependencyCollector.collect(staged, workspace, 4, 16, format,
				compression, () -> false);
		PredicateIdPlan plan = PredicateIdPlan.build(staged, workspace,
				compression.codecFor(BulkArtifact.PREDICATE_ID_PLAN), () -> false);
		return PartitionValueDictionaryBuilder.build(staged, dependencies, workspace, 4, 1 << 20, 16, format,
				compression, () -> false, plan, null, null);
	}

	@Test
	void everyStagedValueAndDependencyGetsOneIdOfItsKindThatTheDictionaryFinds() throws IOException {
		PartitionValueDictionary dictionary = dictionary();
		Map<Long, Value> byId = new HashMap<>();
		dictionary.forEachEntry(entry -> {
			// put must return null, so an id already mapped to a decoded value fails the test;
			// namespace entries are kept as null because they do not decode to a Value.
			assertThat(byId.put(entry.id(), CanonicalTermCodec.isNamespace(entry.key()) ? null
					: CanonicalTermCodec.decode(entry.key()))).isNull();
			// Each entry must be found again under its own id by a reader of its partition.
			try (PartitionValueDictionary.PartitionReader reader = dictionary.openPartition(entry.partition())) {
				assertThat(reader.lookup(entry.key())).isEqualTo(entry.id());
			}
		});
		// inlined: the ten integers, the short strings "text 0" to "text 8" and "x"; stored: urn:s0..2, urn:p0..1,
		// urn:g, "text 10" to "text 18", the blank node, the triple term, xsd:string and the namespaces urn: and xsd
		assertThat(dictionary.inlineValues()).isEqualTo(16);
		assertThat(dictionary.persistedValues()).isEqualTo(16);
		// A stored id must carry the type of its term kind; literals fall to the default branch,
		// which compares the id type with itself and accepts any.
		assertThat(byId.keySet()).allSatisfy(id -> assertThat(ValueIds.isInlined(id)
				|| ValueIds.getIdType(id) == (byId.get(id) == null ? ValueIds.T_NAMESPACE
						: switch (byId.get(id)) {
						case org.eclipse.rdf4j.model.IRI iri -> ValueIds.T_URI;
						case org.eclipse.rdf4j.model.BNode bNode -> ValueIds.T_BNODE;
						case org.eclipse.rdf4j.model.TripleTerm triple -> ValueIds.T_TRIPLE;
						default -> ValueIds.getIdType(id);
						})).isTrue());
		// the two predicates have the plan's reserved ids 1 and 2, the most frequent first
		assertThat(byId).containsEntry(ValueIds.createId(ValueIds.T_URI, 1), vf.createIRI("urn:p0"))
				.containsEntry(ValueIds.createId(ValueIds.T_URI, 2), vf.createIRI("urn:p1"));
	}

	@Test
	void resolvedStatementsFeedSortedIndexRunsAndContextCounts() throws IOException {
		PartitionValueDictionary dictionary = dictionary();
		// a small budget and three open files make the sorters spill and merge in several passes
		ResolvedIdQuadSpool spool = ResolvedIdQuadSpool.build(staged, dictionary, workspace, 3, 256, compression,
				() -> false);
		// Two index orders are built, and each run must hold all 21 statements in unsigned order.
		try (StatementIndexBulkRecords indexes = StatementIndexBulkRecords.build(spool, workspace, "spoc,posc", 512, 3,
				compression, () -> false)) {
			for (StatementIndexBulkRecords.IndexRun run : indexes.runs()) {
				List<long[]> tuples = new ArrayList<>();
				run.tuples().forEach(tuple -> tuples.add(tuple.clone()));
				assertThat(tuples).hasSize(21).isSortedAccordingTo(Arrays::compareUnsigned);
			}
			Map<Long, Integer> contexts = new HashMap<>();
			// Counts rows by context id: 20 for urn:g and 1 for the default graph, whose id is 0.
			indexes.contexts().forEach(tuple -> contexts.merge(tuple[0], 1, Integer::sum));
			assertThat(contexts).containsValues(20, 1).containsKey(0L);
		}
	}
}
