package org.eclipse.rdf4j.sail.lmdb.bulk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Stream;

/**
 * The store generation that a bulk load prepares beside its target and then publishes as the target. The generation
 * is written in {@code generation/} of the load's control directory, which lies in the target's parent, so that
 * publication is a rename. Publication first records its statistics in {@code publication.properties}; a load that
 * stops after that point is finished by the next run from the recorded statistics.
 */
final class LmdbBulkLoadGeneration implements AutoCloseable {

	private static final String PUBLICATION_FILE = "publication.properties";
	/** Files that a new, empty store may already hold. */
	private static final Set<String> EMPTY_STORE_FILES = Set.of("lock", "config.ttl");

	private final Path target;
	private final Path directory;
	private final Path publicationFile;
	private final PromotionHook promotionHook;
	private final PublicationStatistics recovered;
	private boolean published;

	private LmdbBulkLoadGeneration(Path target, Path controlDirectory, PromotionHook promotionHook,
			PublicationStatistics recovered) {
		this.target = target;
		this.directory = controlDirectory.resolve("generation");
		this.publicationFile = controlDirectory.resolve(PUBLICATION_FILE);
		this.promotionHook = promotionHook;
		this.recovered = recovered;
	}

	/**
	 * Opens the generation of {@code target}. An unfinished earlier load of the target is first checked by
	 * {@code recoveryCheck}; a recorded publication is kept for {@link #finishRecoveredPublication()}, otherwise a
	 * stale generation is removed. The target must not hold a store.
	 */
	static LmdbBulkLoadGeneration create(Path target, PromotionHook promotionHook, RecoveryCheck recoveryCheck)
			throws IOException {
		Path normalized = target.toAbsolutePath().normalize();
		Path controlDirectory = BulkLoadWorkspace.controlDirectory(normalized);
		if (Files.isDirectory(controlDirectory)) {
			recoveryCheck.check(normalized);
		}
		PublicationStatistics recovered = PublicationStatistics.read(controlDirectory.resolve(PUBLICATION_FILE));
		LmdbBulkLoadGeneration generation = new LmdbBulkLoadGeneration(normalized, controlDirectory, promotionHook,
				recovered);
		if (recovered == null) {
			requireEmptyTarget(normalized);
			BulkLoadWorkspace.deleteTree(generation.directory);
			Files.createDirectories(generation.directory);
		}
		return generation;
	}

	Path directory() {
		return directory;
	}

	boolean recoveredPublication() {
		return recovered != null;
	}

	PublicationStatistics recoveredStatistics() {
		return recovered;
	}

	/** Records the statistics, then replaces the (empty) target with the prepared generation. */
	void publish(PublicationStatistics statistics) throws IOException {
		statistics.write(publicationFile);
		promote();
	}

	/** Completes a publication that an earlier run recorded but did not finish. */
	void finishRecoveredPublication() throws IOException {
		if (recovered == null) {
			throw new IllegalStateException("No recorded publication for " + target);
		}
		promote();
	}

	private void promote() throws IOException {
		// After a crash between the rename and the end of the publication, the generation is already in place.
		if (Files.isDirectory(directory)) {
			promotionHook.beforePromotion(directory, target);
			BulkLoadWorkspace.deleteTree(target);
			try {
				Files.move(directory, target, StandardCopyOption.ATOMIC_MOVE);
			} catch (AtomicMoveNotSupportedException e) {
				Files.move(directory, target);
			}
		}
		Files.deleteIfExists(publicationFile);
		published = true;
	}

	private static void requireEmptyTarget(Path target) throws IOException {
		if (!Files.exists(target)) {
			return;
		}
		if (!Files.isDirectory(target)) {
			throw new IOException("Bulk load target is not a directory: " + target);
		}
		try (Stream<Path> children = Files.list(target)) {
			if (children.anyMatch(child -> !EMPTY_STORE_FILES.contains(child.getFileName().toString()))) {
				throw new IOException("Bulk load target must be a new or empty store directory: " + target);
			}
		}
	}

	/** An unpublished generation is removed; a recorded publication is left for the next run. */
	@Override
	public void close() throws IOException {
		if (!published && !Files.exists(publicationFile)) {
			BulkLoadWorkspace.deleteTree(directory);
		}
	}

	/** Checks that an unfinished earlier load may be continued by this one. */
	@FunctionalInterface
	interface RecoveryCheck {
		void check(Path target) throws IOException;
	}

	/** Runs just before a prepared generation replaces the target. */
	@FunctionalInterface
	interface PromotionHook {
		PromotionHook NONE = (generation, target) -> {
		};

		void beforePromotion(Path generation, Path target) throws IOException;
	}

	record PublicationStatistics(long parsedStatements, long storedStatements, long persistedValues,
			long inlineValues, long temporaryBytes, long elapsedMillis, long mapGrowthCount) {

		private static final String[] KEYS = { "parsed-statements", "stored-statements", "persisted-values",
				"inline-values", "temporary-bytes", "elapsed-millis", "map-growth-count" };

		private void write(Path file) throws IOException {
			long[] values = { parsedStatements, storedStatements, persistedValues, inlineValues, temporaryBytes,
					elapsedMillis, mapGrowthCount };
			Properties properties = new Properties();
			for (int i = 0; i < KEYS.length; i++) {
				properties.setProperty(KEYS[i], Long.toString(values[i]));
			}
			Path part = file.resolveSibling(file.getFileName() + ".part");
			try (OutputStream output = Files.newOutputStream(part)) {
				properties.store(output, "LMDB bulk-load publication");
			}
			BulkLoadWorkspace.replace(part, file);
		}

		/** The recorded statistics, or null when no complete record exists. */
		private static PublicationStatistics read(Path file) throws IOException {
			if (!Files.isRegularFile(file)) {
				return null;
			}
			Properties properties = new Properties();
			try (InputStream input = Files.newInputStream(file)) {
				properties.load(input);
			}
			long[] values = new long[KEYS.length];
			for (int i = 0; i < KEYS.length; i++) {
				String value = properties.getProperty(KEYS[i]);
				if (value == null) {
					return null;
				}
				try {
					values[i] = Long.parseLong(value.trim());
				} catch (NumberFormatException e) {
					return null;
				}
			}
			return new PublicationStatistics(values[0], values[1], values[2], values[3], values[4], values[5],
					values[6]);
		}
	}
}
