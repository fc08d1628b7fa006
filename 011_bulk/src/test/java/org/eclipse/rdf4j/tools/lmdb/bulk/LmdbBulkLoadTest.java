/*
 * Drives the LmdbBulkLoad command line through run, which hands over the arguments, a standard
 * input stream, captured out and err streams and the temporary directory, and returns the exit
 * code. Stores are checked by reopening them as LMDB repositories and counting statements with
 * SPARQL. The tests cover a folder of mixed formats, standard input with a given format, and exit
 * codes for help, option errors and parse failures. They also cover the disk monitor's thresholds
 * and the interactive handling of loads stopped partway through.
 */
package org.eclipse.rdf4j.tools.lmdb.bulk;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPOutputStream;

import org.eclipse.rdf4j.query.TupleQueryResult;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.sail.SailRepository;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.sail.lmdb.LmdbStore;
import org.eclipse.rdf4j.sail.lmdb.bulk.BulkLoadPhase;
import org.eclipse.rdf4j.sail.lmdb.bulk.LmdbBulkLoader;
import org.eclipse.rdf4j.sail.lmdb.bulk.UnfinishedBulkLoad;
import org.eclipse.rdf4j.sail.lmdb.config.LmdbStoreConfig;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LmdbBulkLoadTest {

	@TempDir
	Path directory;

	/**
	 * out and err collect every run in a test, so later assertions also see text from earlier
	 * runs.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final ByteArrayOutputStream err = new ByteArrayOutputStream();

	private int run(InputStream stdin, String... arguments) {
		return LmdbBulkLoad.run(arguments, stdin, new PrintStream(out, true, StandardCharsets.UTF_8),
				new PrintStream(err, true, StandardCharsets.UTF_8), directory);
	}

	private int run(String... arguments) {
		return run(InputStream.nullInputStream(), arguments);
	}

	/**
	 * COUNT(*) returns one row with ?n; the shutdown in finally releases the store even when the
	 * query fails.
	 */
	private static long count(Path store) {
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
	void loadsAFolderOfNTriplesGzippedTurtleAndNQuadsIntoANewStore() throws IOException {
		// The nested folder checks that the input folder is searched below its top level.
		Path inputs = Files.createDirectories(directory.resolve("inputs/nested"));
		Files.writeString(inputs.resolve("a.nt"), "<urn:s> <urn:p> \"a\" .\n<urn:s> <urn:p> <urn:o> .\n");
		try (OutputStream gzip = new GZIPOutputStream(Files.newOutputStream(inputs.resolve("b.ttl.gz")))) {
			// Turtle's comma list turns this one line into three triples.
			gzip.write("<urn:s> <urn:q> 1, 2, 3 .\n".getBytes(StandardCharsets.UTF_8));
		}
		Files.writeString(inputs.resolve("c.nq"), "<urn:s> <urn:p> \"a\" <urn:g> .\n");
		Path store = directory.resolve("store");

		assertThat(run("--store", store.toString(), "--input", directory.resolve("inputs").toString(), "--progress",
				"none")).as(err.toString()).isZero();
		// 2 + 3 + 1 = 6. The N-Quads statement matches the first N-Triples one except for its
		// graph, so it is stored separately.
		assertThat(out.toString()).contains("parsed=6 stored=6");
		assertThat(store.resolve("config.ttl")).exists();
		assertThat(count(store)).isEqualTo(6);
	}

	@Test
	void loadsStandardInputWithAGivenFormat() {
		Path store = directory.resolve("piped");
		InputStream stdin = new ByteArrayInputStream(
				"<urn:a> <urn:p> <urn:b> .\n<urn:b> <urn:p> <urn:a> .\n".getBytes(StandardCharsets.UTF_8));
		assertThat(run(stdin, "--store", store.toString(), "--input", "-", "--format", "N-Triples", "--progress",
				"none")).as(err.toString()).isZero();
		assertThat(count(store)).isEqualTo(2);
	}

	@Test
	void optionErrorsExitWithTwoHelpWithZeroAndLoadFailuresWithOne() throws IOException {
		assertThat(run("--help")).isZero();
		assertThat(out.toString()).startsWith("Usage: rdf4j-lmdb-bulk-load");
		// A store with no input is an option error.
		assertThat(run("--store", directory.resolve("s").toString())).isEqualTo(2);
		// Standard input without --format exits 2, unlike the same input with a format.
		assertThat(run("--store", directory.resolve("s").toString(), "--input", "-")).isEqualTo(2);
		assertThat(run("--store", directory.resolve("s").toString(), "--input", "x.nt", "--partitions", "3"))
				.isEqualTo(2);
		assertThat(run("--bogus", "1")).isEqualTo(2);
		assertThat(err.toString()).contains("Unknown option: --bogus");

		Path broken = directory.resolve("broken.ttl");
		Files.writeString(broken, "<urn:a> <urn:p> .\n");
		// The triple has no object, so parsing fails and the load exits 1.
		assertThat(run("--store", directory.resolve("s").toString(), "--input", broken.toString(), "--progress",
				"none")).isEqualTo(1);
		assertThat(err.toString()).contains("LMDB bulk load failed");
	}

	@Test
	void theDiskMonitorStopsTheLoaderUnderItsFloor() {
		List<String> log = new ArrayList<>();
		int[] stops = { 0 };
		// The reading reports one byte below the fatal floor, so check must call the stop action
		// once and ask to be called again after the urgent interval.
		DiskSpaceMonitor monitor = new DiskSpaceMonitor(log::add, () -> stops[0]++,
				() -> new DiskSpaceMonitor.Reading("disk", DiskSpaceMonitor.FATAL_FREE_BYTES - 1));
		assertThat(monitor.check(0L)).isEqualTo(DiskSpaceMonitor.URGENT_CHECK_MILLIS);
		assertThat(stops[0]).isEqualTo(1);
		assertThat(log.getFirst()).contains("killing the bulk loader JVM");

		// Free space exactly at the urgent floor gets the relaxed interval, and the stop counter
		// stays at 1.
		DiskSpaceMonitor roomy = new DiskSpaceMonitor(log::add, () -> stops[0]++,
				() -> new DiskSpaceMonitor.Reading("disk", DiskSpaceMonitor.URGENT_FREE_BYTES));
		assertThat(roomy.check(0L)).isEqualTo(DiskSpaceMonitor.RELAXED_CHECK_MILLIS);
		assertThat(stops[0]).isEqualTo(1);
	}

	@Test
	void anInterruptedLoadIsOfferedInteractivelyAndResumedOrDiscarded() throws IOException {
		Path input = directory.resolve("data.nt");
		Files.writeString(input, "<urn:a> <urn:p> <urn:b> .\n");
		Path first = interrupted(directory.resolve("first"), input);
		Path second = interrupted(directory.resolve("second"), input);

		// The scripted answers, plus thirty empty lines for any later prompts, feed the
		// interactive run that scans the temporary directory for both unfinished stores.
		String answers = "d2\ny\n1\n" + "\n".repeat(30);
		assertThat(run(new ByteArrayInputStream(answers.getBytes(StandardCharsets.UTF_8)), "--interactive",
				"--progress", "none")).as(err.toString()).isZero();
		assertThat(err.toString()).contains("Found 2 unfinished LMDB bulk loads").contains("Discarded");
		assertThat(UnfinishedBulkLoad.find(first)).isEmpty();
		assertThat(UnfinishedBulkLoad.find(second)).isEmpty();
		// XOR: exactly one of the two stores ends with config.ttl, and neither is still marked
		// unfinished.
		assertThat(Files.exists(first.resolve("config.ttl")) ^ Files.exists(second.resolve("config.ttl"))).isTrue();
	}

	/** Stops a load once its inputs are staged, as an interrupted run leaves it. */
	private Path interrupted(Path store, Path input) {
		// The listener sets the flag once a snapshot reports RESOLVE_IDS. compareAndSet only acts
		// while the flag is false, so once true it stays true, and the cancellation signal then
		// stops the load with CancellationException.
		AtomicBoolean stop = new AtomicBoolean();
		LmdbBulkLoader loader = LmdbBulkLoader.builder(store, new LmdbStoreConfig())
				.cancellationSignal(stop::get)
				.progressListener(snapshot -> stop.compareAndSet(false, snapshot.phase() == BulkLoadPhase.RESOLVE_IDS))
				.build();
		assertThatThrownBy(() -> loader.load(List.of(new LmdbBulkLoader.PathInput(input, RDFFormat.NTRIPLES,
				input.toUri().toString())))).isInstanceOf(CancellationException.class);
		return store;
	}
}
