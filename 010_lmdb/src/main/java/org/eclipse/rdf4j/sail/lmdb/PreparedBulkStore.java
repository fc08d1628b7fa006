package org.eclipse.rdf4j.sail.lmdb;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.impl.LinkedHashModel;
import org.eclipse.rdf4j.sail.lmdb.config.LmdbStoreConfig;

/**
 * The seal of a prepared bulk generation: {@code bulk-generation.properties} beside {@code store.properties} records
 * the LMDB transaction ids of the value and triple stores that the load committed last, so that publication can tell
 * that the generation was not changed after it was validated.
 */
final class PreparedBulkStore {

	private static final String FILE_NAME = "bulk-generation.properties";

	private PreparedBulkStore() {
	}

	/** The transaction id of one store of the generation. */
	record Committed(long transactionId) {
	}

	record Snapshot(Committed values, Committed triples) {
	}

	/**
	 * Seals the generation and gives the config to open it with: the given one, with the map sizes raised to what the
	 * generation's files need.
	 */
	static LmdbStoreConfig seal(Path directory, LmdbStoreConfig config, long valueTransaction, long tripleTransaction)
			throws IOException {
		Properties seal = new Properties();
		seal.setProperty("values.transaction", Long.toString(valueTransaction));
		seal.setProperty("triples.transaction", Long.toString(tripleTransaction));
		Path part = directory.resolve(FILE_NAME + ".part");
		try (OutputStream output = Files.newOutputStream(part)) {
			seal.store(output, "LMDB bulk generation");
		}
		Files.move(part, directory.resolve(FILE_NAME), StandardCopyOption.ATOMIC_MOVE,
				StandardCopyOption.REPLACE_EXISTING);
		Model model = new LinkedHashModel();
		LmdbStoreConfig prepared = new LmdbStoreConfig();
		prepared.parse(model, config.export(model));
		prepared.setValueDBSize(Math.max(config.getValueDBSize(), size(directory.resolve("values/data.mdb"))))
				.setTripleDBSize(Math.max(config.getTripleDBSize(), size(directory.resolve("triples/data.mdb"))));
		return prepared;
	}

	/** The seal of a generation, or null when it has none. */
	static Snapshot readSealed(Path directory, StoreProperties properties, LmdbStoreConfig config)
			throws IOException {
		Path file = directory.resolve(FILE_NAME);
		if (!properties.isLoaded() || !Files.isRegularFile(file)) {
			return null;
		}
		Properties seal = new Properties();
		try (InputStream input = Files.newInputStream(file)) {
			seal.load(input);
		}
		try {
			return new Snapshot(new Committed(Long.parseLong(seal.getProperty("values.transaction"))),
					new Committed(Long.parseLong(seal.getProperty("triples.transaction"))));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static long size(Path file) throws IOException {
		return Files.isRegularFile(file) ? Files.size(file) : 0L;
	}
}
