package org.eclipse.rdf4j.sail.lmdb;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.UUID;

/**
 * The durable, monotonic owner of one native LMDB journal timeline.
 *
 * <p>
 * The generation identifies the exact timeline. Recreating the same logical directory and value identifiers does not
 * make an archive comparable: both the generation and a live native post-commit snapshot must match. The enabled bit is
 * fail-closed operator state and is never inferred from filesystem presence alone.
 */
final class LmdbBackupJournalState {

	static final String FILE_NAME = "backup-journal.properties";

	private final Path directory;
	private final boolean enabled;
	private final UUID generation;
	private volatile long firstFullBaseline;

	private LmdbBackupJournalState(Path directory, boolean enabled, UUID generation, long firstFullBaseline) {
		this.directory = directory;
		this.enabled = enabled;
		this.generation = generation;
		this.firstFullBaseline = firstFullBaseline;
	}

	/**
	 * Reuses the stored timeline only when the requested and stored enabled bits agree. Every
	 * other case, including a missing file, starts a fresh generation. Fails if the stored
	 * baseline is later than currentTransaction, since the native store would then lag its own
	 * journal.
	 */
	static LmdbBackupJournalState open(Path directory, boolean enabled, long currentTransaction,
			ValueStore.IoRunnable resetPublisher) throws IOException {
		LmdbBackupJournalState previous = read(directory);
		if (enabled && previous != null && previous.enabled) {
			if (previous.firstFullBaseline > currentTransaction) {
				throw new IOException("LMDB backup journal baseline is after the native transaction boundary");
			}
			return previous;
		}
		if (!enabled && previous != null && !previous.enabled) {
			return previous;
		}
		// The disabled state is persisted before the reset runs. If anything fails before the
		// active state is written, the file reads disabled instead of still naming the replaced
		// timeline. The active state reuses this generation.
		LmdbBackupJournalState disabled = new LmdbBackupJournalState(directory, false, UUID.randomUUID(), -1L);
		disabled.persist(-1L);
		if (!enabled) {
			return disabled;
		}
		// A different logical owner or an absent journal cannot inherit prior history. Reset the replaced sidecar before
		// the new owner may publish any delta.
		resetPublisher.run();
		LmdbBackupJournalState active = new LmdbBackupJournalState(directory, true, disabled.generation, -1L);
		active.persist(-1L);
		return active;
	}

	/**
	 * Durably identifies a restored logical store as a discontinuous disabled timeline.
	 *
	 * <p>
	 * The same directory may have contained an active journal before a restore replaced its native contents. Persisting
	 * a new fail-closed timeline prevents stale archive metadata and sidecars from being mistaken for a continuation of
	 * the restored state.
	 */
	static void disableRestoredStore(Path directory) throws IOException {
		LmdbBackupJournalState disabled = new LmdbBackupJournalState(directory, false, UUID.randomUUID(), -1L);
		disabled.persist(-1L);
	}

	boolean enabled() {
		return enabled;
	}

	UUID generation() {
		return generation;
	}

	long firstFullBaseline() {
		return firstFullBaseline;
	}

	/**
	 * Records only the first full baseline; later calls change nothing. The file is written before
	 * the field, so a failed persist leaves the in-memory value unchanged.
	 */
	synchronized void establishBaseline(long transaction) throws IOException {
		if (!enabled || transaction < 0L) {
			throw new IOException("A journal baseline requires enabled journaling and a valid transaction");
		}
		if (firstFullBaseline < 0L) {
			persist(transaction);
			firstFullBaseline = transaction;
		}
	}

	private static LmdbBackupJournalState read(Path directory) throws IOException {
		Path file = directory.resolve(FILE_NAME);
		if (!Files.exists(file)) {
			return null;
		}
		// Caps the file at 16 KiB before it is loaded.
		if (!Files.isRegularFile(file) || Files.size(file) > 16_384L) {
			throw new IOException("Invalid LMDB backup journal state file");
		}
		Properties properties = new Properties();
		try (InputStream input = Files.newInputStream(file)) {
			properties.load(input);
		}
		try {
			if (!"1".equals(properties.getProperty("version"))) {
				throw new IllegalArgumentException("Unsupported journal state version");
			}
			String enabled = properties.getProperty("enabled");
			if (!"true".equals(enabled) && !"false".equals(enabled)) {
				throw new IllegalArgumentException("Invalid enabled state");
			}
			String encodedGeneration = properties.getProperty("generation");
			// A missing key surfaces as NullPointerException and is rewrapped below. The
			// round-trip check rejects spellings that UUID.toString would not produce, such as
			// uppercase hex.
			UUID generation = UUID.fromString(encodedGeneration);
			if (!generation.toString().equals(encodedGeneration)
					|| generation.equals(PostCommitBackupPublisher.EMPTY)) {
				throw new IllegalArgumentException("Invalid journal generation");
			}
			long baseline = Long.parseLong(properties.getProperty("firstFullBaseline"));
			boolean active = Boolean.parseBoolean(enabled);
			// -1 means no baseline yet, and a disabled timeline must carry exactly -1.
			if (baseline < -1L || (!active && baseline != -1L)) {
				throw new IllegalArgumentException("Invalid full baseline");
			}
			return new LmdbBackupJournalState(directory, active, generation, baseline);
		} catch (IllegalArgumentException | NullPointerException failure) {
			throw new IOException("Malformed LMDB backup journal state", failure);
		}
	}

	private void persist(long baseline) throws IOException {
		Properties properties = new Properties();
		properties.setProperty("version", "1");
		properties.setProperty("enabled", Boolean.toString(enabled));
		properties.setProperty("generation", generation.toString());
		properties.setProperty("firstFullBaseline", Long.toString(baseline));
		// The temporary file sits in the same directory so ATOMIC_MOVE stays on one filesystem.
		// Contents are forced before the rename and the directory after it, so a crash leaves
		// either the old or the new file.
		Path temporary = Files.createTempFile(directory, ".tmp-backup-journal-", ".properties");
		try {
			try (OutputStream output = Files.newOutputStream(temporary)) {
				properties.store(output, "LMDB backup journal continuity");
			}
			PostCommitBackupPublisher.forceFile(temporary);
			Files.move(temporary, directory.resolve(FILE_NAME), StandardCopyOption.ATOMIC_MOVE,
					StandardCopyOption.REPLACE_EXISTING);
			StoreProperties.forceParentDirectory(directory);
		} finally {
			// After a successful move this path no longer exists. This only removes leftovers from
			// a failed write or move.
			Files.deleteIfExists(temporary);
		}
	}
}
