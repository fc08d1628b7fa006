/*
 * Runs the bulk loader against fresh store directories and checks the outcome by opening the
 * directory as an ordinary LMDB repository and counting statements with SPARQL. The first test
 * covers a full load with duplicate removal. The second cancels a load at the id resolution phase,
 * inspects the UnfinishedBulkLoad it leaves, rejects a resume with different triple indexes and
 * then resumes it to completion. The third discards a cancelled load and checks that a directory
 * already holding data is refused.
 */
package org.eclipse.rdf4j.sail.lmdb.bulk;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.rdf4j.query.TupleQueryResult;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.sail.SailRepository;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.sail.lmdb.LmdbStore;
import org.eclipse.rdf4j.sail.lmdb.config.LmdbStoreConfig;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LmdbBulkLoaderTest {

	@TempDir
	Path directory;

	/**
	 * Opens a separate repository on the store and always shuts it down before returning, whether
	 * the query succeeds or not.
	 */
	static long countStatements(Path store) {
		SailRepository repository = new SailRepository(new LmdbStore(store.toFile(), new LmdbStoreConfig()));
		repository.init();
		try (RepositoryConnection connection = repository.getConnection();
				TupleQueryResult result = connection
						.prepareTupleQuery("SELECT (COUNT(*) AS ?n) WHERE { ?s ?p ?o }")
						.evaluate()) {
			return Long.parseLong(result.next().getValue("n").stringValue());
		} finally {
			repository.shutDown();
		}
	}

	@Test
	void loadsIntoANewStoreThatAnLmdbRepositoryReads() throws IOException {
		Path input = directory.resolve("data.ttl");
		// Six statements are parsed: four for ex:a on the first line, one for ex:b, and ex:a ex:p
		// "x" again, which is a duplicate and leaves five stored.
		Files.writeString(input, "@prefix ex: <http://example.org/> .\n"
				+ "ex:a ex:p \"x\", 1, \"y\"@en ; ex:q ex:b .\nex:b ex:p ex:a .\nex:a ex:p \"x\" .\n",
				StandardCharsets.UTF_8);
		Path store = directory.resolve("store");
		LmdbBulkLoader.Result result = LmdbBulkLoader.builder(store, new LmdbStoreConfig()).workers(2).build()
				.load(input, RDFFormat.TURTLE);

		assertThat(result.parsedStatements()).isEqualTo(6);
		assertThat(result.storedStatements()).isEqualTo(5);
		assertThat(countStatements(store)).isEqualTo(5);
		// A completed load leaves no unfinished record behind.
		assertThat(UnfinishedBulkLoad.find(store)).isEmpty();
	}

	@Test
	void anInterruptedLoadIsFoundAndResumedFromItsRecordedInputs() throws IOException {
		Path input = directory.resolve("data.nq");
		Files.writeString(input, "<urn:a> <urn:p> \"1\" <urn:g> .\n<urn:b> <urn:p> <urn:a> .\n",
				StandardCharsets.UTF_8);
		Path store = directory.resolve("store");
		AtomicBoolean cancel = new AtomicBoolean();
		// The listener sets the cancel flag the first time the phase is RESOLVE_IDS; compareAndSet
		// from false never clears it once set.
		LmdbBulkLoader interrupted = LmdbBulkLoader.builder(store, new LmdbStoreConfig())
				.cancellationSignal(cancel::get)
				.progressListener(snapshot -> cancel.compareAndSet(false,
						snapshot.phase() == BulkLoadPhase.RESOLVE_IDS))
				.build();
		List<LmdbBulkLoader.PathInput> inputs = List
				.of(new LmdbBulkLoader.PathInput(input, RDFFormat.NQUADS, input.toUri().toString()));
		assertThatThrownBy(() -> interrupted.load(inputs)).isInstanceOf(CancellationException.class);

		// Staging had finished before the cancellation, so the load is recorded as resumable.
		UnfinishedBulkLoad unfinished = UnfinishedBulkLoad.find(store).orElseThrow();
		assertThat(unfinished.stagingComplete()).isTrue();
		assertThat(unfinished.lifecycle()).isEqualTo("RESUMABLE");
		// Scanning the parent directory finds exactly this one interrupted load.
		assertThat(UnfinishedBulkLoad.discover(directory, 2)).hasSize(1);

		// A config with other triple indexes does not match the recorded load, and resume must
		// refuse it.
		LmdbStoreConfig otherIndexes = new LmdbStoreConfig();
		otherIndexes.setTripleIndexes("spoc");
		assertThatThrownBy(() -> LmdbBulkLoader.builder(store, otherIndexes).build().resume())
				.isInstanceOf(IOException.class).hasMessageContaining("triple-indexes");

		// a temporary directory given only now does not replace the recorded work folder
		LmdbBulkLoader.Result result = LmdbBulkLoader.builder(store, new LmdbStoreConfig())
				.temporaryDirectory(directory.resolve("tmp")).build().resume();
		// Both N-Quads lines are stored once the resume completes.
		assertThat(result.storedStatements()).isEqualTo(2);
		assertThat(countStatements(store)).isEqualTo(2);
		assertThat(UnfinishedBulkLoad.find(store)).isEmpty();
	}

	@Test
	void aDiscardedLoadLeavesNothingBehindAndRefusesAPopulatedTarget() throws IOException {
		Path store = directory.resolve("store");
		// The flag is true from the start, so the load is cancelled right away yet still leaves a
		// record to discard.
		AtomicBoolean cancel = new AtomicBoolean(true);
		assertThatThrownBy(() -> LmdbBulkLoader.builder(store, new LmdbStoreConfig()).cancellationSignal(cancel::get)
				.build().load(new java.io.ByteArrayInputStream(new byte[0]), "urn:x", RDFFormat.NTRIPLES))
				.isInstanceOf(CancellationException.class);
		UnfinishedBulkLoad unfinished = UnfinishedBulkLoad.find(store).orElseThrow();
		unfinished.discard();
		// Discarding removes the load's control directory entirely.
		assertThat(unfinished.controlDirectory()).doesNotExist();

		// A store directory that already holds a data file counts as populated, so a new load is
		// rejected with a message about the target not being empty.
		Files.createDirectories(store);
		Files.writeString(store.resolve("data.mdb"), "x");
		assertThatThrownBy(() -> LmdbBulkLoader.builder(store, new LmdbStoreConfig()).build()
				.load(new java.io.ByteArrayInputStream(new byte[0]), "urn:x", RDFFormat.NTRIPLES))
				.isInstanceOf(IOException.class).hasMessageContaining("empty");
	}
}
