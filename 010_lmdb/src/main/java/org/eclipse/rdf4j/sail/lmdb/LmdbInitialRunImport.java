/*
 * Tracks one initial bulk import into an LMDB store. While the import runs, a marker file in the
 * data directory flags it as unfinished, and quads and value lookups are gathered into sorted runs
 * in a run directory. `begin` creates the marker empty and syncs it in the background on the sort
 * pool, and `awaitMarkerDurable` waits for that sync. Quads from `addQuads` stay provisional until
 * `commitChunk`, which also adds their encoded key sizes to the byte projections. `finished`
 * closes everything and only then deletes the marker. On a later open, `resetInterruptedImport`
 * finds a leftover marker, writes a reset state into it and empties the store; `completeReset`
 * then removes the marker.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One in-progress initial import for an LMDB store.
 *
 * <p>The import is flagged by a marker file in the data directory. Rows are collected into sorted runs in a run
 * directory; rows are provisional until {@link #commitChunk()} and discarded by {@link #rollbackChunk()}.
 */
final class LmdbInitialRunImport implements Closeable {
	static final String MARKER_FILE_NAME = ".lmdb-initial-import-v7.incomplete";
	static final String LEGACY_MARKER_FILE_NAME = ".lmdb-initial-import.incomplete";
	static final String RUN_DIRECTORY_NAME = ".lmdb-initial-import-runs";
	/**
	 * The reset state is this prefix, the format version and a newline, written as ASCII into the
	 * marker.
	 */
	private static final String RESET_STATE_PREFIX = "rdf4j-lmdb-initial-import-reset-v1:";
	/**
	 * A marker longer than this is read one byte past the limit, so it can never equal the reset
	 * state and is rejected as invalid.
	 */
	private static final int MAX_MARKER_BYTES = 128;

	private static final Logger logger = LoggerFactory.getLogger(LmdbInitialRunImport.class);
	private static final long MAX_CHUNK_BYTES = 128L * 1024 * 1024;
	private static final long MIN_CHUNK_BYTES = 8L * 1024 * 1024;
	/**
	 * Values of zero or less use the production memory policy; tests may set small values.
	 */
	static volatile long chunkBytesForTest;
	/**
	 * Test-only hook invoked before each sync.
	 */
	static volatile Consumer<Path> beforeSyncForTest;

	final Object owner;
	private final Path dataDir;
	private final Path marker;
	private final Path runDirectory;
	private final ExecutorService sorter;
	private final LmdbRunCollector triples;
	private final LmdbDeferredValueLookups values;
	private final int indexCount;
	private final boolean syncsCommits;
	/**
	 * Future of the background marker sync. It is cleared only after a successful wait, so later
	 * waits return at once.
	 */
	private volatile Future<?> markerSync;
	/**
	 * Sum of the varint lengths of all four ids of every committed quad; `provisionalKeyBytes`
	 * holds the same sum for rows added since the last commit or rollback.
	 */
	private long committedKeyBytes;
	private long provisionalKeyBytes;
	/**
	 * Both flags are only ever set here, never cleared; they are volatile so other threads see the
	 * change.
	 */
	private volatile boolean completing;
	private volatile boolean merging;

	private LmdbInitialRunImport(Object owner, Path dataDir, Path marker, int[][] fieldOrders, boolean syncsCommits)
			throws IOException {
		this.owner = owner;
		this.syncsCommits = syncsCommits;
		this.dataDir = dataDir;
		this.marker = marker;
		this.runDirectory = dataDir.resolve(RUN_DIRECTORY_NAME);
		this.indexCount = fieldOrders.length;
		// One pool of at least one thread serves triple sorting, value lookups and the marker
		// sync.
		int processors = Math.max(1, Runtime.getRuntime().availableProcessors());
		var threads = new AtomicInteger();
		// Daemon threads do not keep the JVM alive if sorting is still running at exit.
		this.sorter = Executors.newFixedThreadPool(processors, task -> {
			Thread thread = new Thread(task, "rdf4j-lmdb-initial-import-sort-" + threads.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		});
		// Without a test override, the chunk is a 32nd of the max heap, clamped to 8–128 MiB; a 1
		// GiB heap gives 32 MiB.
		long chunkBytes = chunkBytesForTest > 0
				? chunkBytesForTest
				: Math.max(MIN_CHUNK_BYTES, Math.min(MAX_CHUNK_BYTES, Runtime.getRuntime().maxMemory() / 32L));
		// Each row is counted as 32 bytes (four longs), so 32 MiB gives 1,048,576 rows.
		int chunkRows = (int) (chunkBytes / 32L);
		Files.createDirectories(runDirectory);
		// Sort parallelism per index is processors divided by index count, at least 1: 8
		// processors and 3 orders give 2.
		this.triples = new LmdbRunCollector("triples", runDirectory, fieldOrders, chunkRows,
				Math.max(1, processors / fieldOrders.length), sorter);
		// Value lookups get half the row budget and half the processors, each at least 1.
		this.values = new LmdbDeferredValueLookups(runDirectory, chunkRows / 2, Math.max(1, processors / 2), sorter);
	}

	/**
	 * Create the marker and start the import; on failure the marker and run directory are removed again.
	 */
	static LmdbInitialRunImport begin(Object owner, Path dataDir, int[][] fieldOrders, boolean syncsCommits,
			LmdbStoreFormat format) throws IOException {
		// Throws for a non-canonical format before any file is created.
		Path marker = dataDir.resolve(markerFileName(format));
		// CREATE_NEW fails if a marker already exists, so a leftover import is never silently
		// reused. The marker starts empty, which a later reset reads as not yet reset.
		FileChannel.open(marker, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE).close();
		try {
			var runImport = new LmdbInitialRunImport(owner, dataDir, marker, fieldOrders, syncsCommits);
			// The marker file and then its directory entry are forced off the caller's thread.
			// Callers must call `awaitMarkerDurable` before they rely on the marker surviving a
			// crash.
			runImport.markerSync = runImport.sorter.submit(() -> {
				try (FileChannel channel = FileChannel.open(marker, StandardOpenOption.WRITE)) {
					beforeSync(marker);
					channel.force(true);
				}
				forceDirectory(dataDir);
				return null;
			});
			return runImport;
		} catch (IOException | RuntimeException | Error failure) {
			try {
				deleteTree(dataDir.resolve(RUN_DIRECTORY_NAME));
				Files.deleteIfExists(marker);
				forceDirectory(dataDir);
			} catch (IOException cleanup) {
				failure.addSuppressed(cleanup);
			}
			throw failure;
		}
	}
	/**
	 * Keeps waiting through interrupts, because an interrupt does not stop the sync, and restores
	 * the interrupt flag afterwards. An IOException cause is rethrown as-is and other causes are
	 * wrapped. After a failure `markerSync` stays set, so the next call fails again.
	 */
	void awaitMarkerDurable() throws IOException {
		Future<?> sync = markerSync;
		if (sync == null) {
			return;
		}
		boolean interrupted = false;
		try {
			do {
				try {
					sync.get();
					break;
				} catch (InterruptedException e) {
					interrupted = true;
				}
			} while (true);
		} catch (ExecutionException e) {
			throw e.getCause() instanceof IOException io ? io
					: new IOException("Unable to sync the initial import marker", e.getCause());
		} catch (CancellationException e) {
			throw new IOException("The initial import marker sync was cancelled", e);
		} finally {
			if (interrupted) {
				Thread.currentThread().interrupt();
			}
		}
		markerSync = null;
	}

	LmdbDeferredValueLookups valueLookups() {
		return values;
	}

	/**
	 * Reads the first `count` entries of the four parallel arrays as quads. Rows stay provisional
	 * until `commitChunk`.
	 */
	void addQuads(long[] subjects, long[] predicates, long[] objects, long[] contexts, int count) throws IOException {
		for (int i = 0; i < count; i++) {
			long s = subjects[i];
			long p = predicates[i];
			long o = objects[i];
			long c = contexts[i];
			triples.add(s, p, o, c);
			provisionalKeyBytes += Varint.calcLengthUnsigned(s) + Varint.calcLengthUnsigned(p)
					+ Varint.calcLengthUnsigned(o) + Varint.calcLengthUnsigned(c);
		}
	}

	/**
	 * Makes the chunk's rows final and moves their counted key bytes into the committed total.
	 */
	void commitChunk() {
		triples.commit();
		committedKeyBytes += provisionalKeyBytes;
		provisionalKeyBytes = 0;
	}

	/**
	 * Drops rows and key bytes counted since the last commit.
	 */
	void rollbackChunk() {
		triples.rollback();
		provisionalKeyBytes = 0;
	}

	/**
	 * Whether this import has been marked as completing.
	 */
	boolean completing() {
		return completing;
	}

	void markCompleting() {
		completing = true;
	}

	/**
	 * Whether this import has been marked as merging.
	 */
	boolean merging() {
		return merging;
	}

	void markMerging() {
		merging = true;
	}

	List<LmdbSortedRuns.Runs> tripleRuns() throws IOException {
		return triples.completeRuns();
	}

	/**
	 * Per index, committed key bytes plus 16 bytes per row, times index count plus one, plus 1
	 * MiB, with saturation. For 1,000 rows, 8,000 key bytes and 3 indexes: 24,000 × 4 + 1,048,576
	 * = 1,144,576.
	 */
	long projectedTripleBytes() {
		long rows = triples.committedRows();
		long perIndex = LmdbUtil.saturatedAdd(committedKeyBytes, saturatedMultiply(rows, 16));
		return LmdbUtil.saturatedAdd(saturatedMultiply(perIndex, indexCount + 1L), 1L << 20);
	}

	/**
	 * 80 bytes per committed value record plus 1 MiB: 10,000 records give 1,848,576.
	 */
	long projectedValueBytes() {
		return LmdbUtil.saturatedAdd(saturatedMultiply(values.committedRecords(), 80), 1L << 20);
	}

	/**
	 * Close sources and remove the run directory, then remove the marker.
	 */
	void finished() throws IOException {
		// If `close` throws, the marker stays and the next open treats the import as interrupted.
		close();
		Files.deleteIfExists(marker);
		if (syncsCommits) {
			forceDirectory(dataDir);
		}
	}

	@Override
	public void close() throws IOException {
		// Stops the sort tasks, including a pending marker sync, before the collectors close. Each
		// later step still runs after a failure; the first error is thrown and the rest are
		// suppressed onto it.
		sorter.shutdownNow();
		IOException failure = null;
		try {
			triples.close();
		} catch (IOException e) {
			failure = e;
		}
		try {
			values.close();
		} catch (IOException e) {
			if (failure == null) {
				failure = e;
			} else {
				failure.addSuppressed(e);
			}
		}
		try {
			deleteTree(runDirectory);
		} catch (IOException e) {
			if (failure == null) {
				failure = e;
			} else {
				failure.addSuppressed(e);
			}
		}
		if (failure != null) {
			throw failure;
		}
	}

	/**
	 * Reset a store holding an interrupted initial import to an empty store.
	 */
	static boolean resetInterruptedImport(Path dataDir, LmdbStoreFormat format) throws IOException {
		// With no marker of either name the store is opened normally and `false` is returned.
		boolean currentMarker = Files.exists(dataDir.resolve(MARKER_FILE_NAME), LinkOption.NOFOLLOW_LINKS);
		boolean legacyMarker = Files.exists(dataDir.resolve(LEGACY_MARKER_FILE_NAME), LinkOption.NOFOLLOW_LINKS);
		if (!currentMarker && !legacyMarker) {
			return false;
		}
		if (format == null || !format.usesCanonicalIriEncoding()) {
			throw new IOException("Cannot reset an initial import without a supported persisted format");
		}
		Path marker = dataDir.resolve(markerFileName(format));
		// A legacy marker, or a current one that is not a regular file, is refused rather than
		// reset.
		if (legacyMarker || !Files.isRegularFile(marker, LinkOption.NOFOLLOW_LINKS)) {
			throw new IOException("Initial import marker disagrees with persisted LmdbStore format " + format.getVersion());
		}
		byte[] markerState;
		try (InputStream input = Files.newInputStream(marker)) {
			markerState = input.readNBytes(MAX_MARKER_BYTES + 1);
		}
		byte[] resetState = (RESET_STATE_PREFIX + format.getVersion() + '\n').getBytes(StandardCharsets.US_ASCII);
		// If the marker already holds the reset state, an earlier reset crashed partway, so
		// deletion simply resumes. An empty marker means a fresh interrupted import. Any other
		// content is invalid.
		if (!Arrays.equals(markerState, resetState)) {
			if (markerState.length != 0) {
				throw new IOException("Invalid initial-import reset state for LmdbStore format " + format.getVersion());
			}
			Path values = dataDir.resolve("values");
			// An existing values database must carry the same native version as the persisted
			// format.
			if (Files.isRegularFile(values.resolve("data.mdb"))
					&& RetiredValueIdStore.readNativeFormatVersion(values.toFile()) != format.getVersion()) {
				throw new IOException("Initial import native generation disagrees with persisted LmdbStore format "
						+ format.getVersion());
			}
			// The reset state is made durable before anything is deleted, so a crash during
			// deletion resumes here.
			persistResetState(marker, resetState);
		}
		logger.warn("LMDB store {} holds an interrupted initial import; resetting it to an empty store", dataDir);
		try (DirectoryStream<Path> entries = Files.newDirectoryStream(dataDir)) {
			for (Path entry : entries) {
				String name = entry.getFileName().toString();
				// Keep the lock, configuration, marker and format files; remove every other entry.
				if (name.equals("lock") || name.equals("config.ttl") || name.equals(marker.getFileName().toString())
						|| name.equals("store.properties") || name.equals("lmdbrdf.ver")) {
					continue;
				}
				deleteTree(entry);
			}
		}
		// Returns true; the caller finishes with `completeReset` once the store is rebuilt.
		forceDirectory(dataDir);
		return true;
	}

	/**
	 * Writes a forced temporary file in the marker's directory, moves it atomically over the
	 * marker, then syncs the directory. The temporary path is nulled after the move so the
	 * `finally` block only deletes it on failure.
	 */
	private static void persistResetState(Path marker, byte[] state) throws IOException {
		Path directory = marker.getParent();
		Path temporary = Files.createTempFile(directory, marker.getFileName() + "-", ".tmp");
		try {
			try (FileChannel channel = FileChannel.open(temporary, StandardOpenOption.WRITE,
					StandardOpenOption.TRUNCATE_EXISTING)) {
				ByteBuffer contents = ByteBuffer.wrap(state);
				while (contents.hasRemaining()) {
					channel.write(contents);
				}
				channel.force(true);
			}
			Files.move(temporary, marker, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
			temporary = null;
			StoreProperties.forceParentDirectory(directory);
		} finally {
			if (temporary != null) {
				Files.deleteIfExists(temporary);
			}
		}
	}

	/**
	 * Remove the reset marker and sync the data directory.
	 */
	static void completeReset(Path dataDir, LmdbStoreFormat format) throws IOException {
		// Throws if the marker is already gone.
		Files.delete(dataDir.resolve(markerFileName(format)));
		forceDirectory(dataDir);
	}

	/**
	 * Select the marker for a persisted initial-import format.
	 */
	static String markerFileName(LmdbStoreFormat format) {
		if (format == null || !format.usesCanonicalIriEncoding()) {
			throw new IllegalArgumentException("Initial import requires canonical LmdbStore format 7");
		}
		return MARKER_FILE_NAME;
	}

	private static long saturatedMultiply(long left, long right) {
		// Returns Long.MAX_VALUE on overflow for non-negative inputs: 2^62 × 4 saturates, and a
		// zero right factor gives 0.
		return right != 0 && left > Long.MAX_VALUE / right ? Long.MAX_VALUE : left * right;
	}

	/**
	 * Deletes depth-first; a missing path is a no-op. Without following links, a symlink is
	 * removed as a link and its target is left alone.
	 */
	private static void deleteTree(Path path) throws IOException {
		if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
			return;
		}
		if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
			try (DirectoryStream<Path> children = Files.newDirectoryStream(path)) {
				for (Path child : children) {
					deleteTree(child);
				}
			}
		}
		Files.deleteIfExists(path);
	}

	private static void beforeSync(Path path) {
		Consumer<Path> hook = beforeSyncForTest;
		if (hook != null) {
			hook.accept(path);
		}
	}

	/**
	 * Errors are only logged, so a platform that cannot open or force a directory does not fail
	 * the caller.
	 */
	private static void forceDirectory(Path directory) throws IOException {
		beforeSync(directory);
		try (FileChannel channel = FileChannel.open(directory, StandardOpenOption.READ)) {
			channel.force(true);
		} catch (IOException e) {
			logger.debug("Unable to sync directory {}", directory, e);
		}
	}
}
