package org.eclipse.rdf4j.sail.lmdb.bulk;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Stream;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * An unfinished bulk-load workspace found on disk.
 *
 * <p>
 * State and progress are optional persistent snapshots. Staged partition contents, spill files, and temporary
 * generations are not parsed by this read-only inspection.
 */
@Experimental
public final class UnfinishedBulkLoad {

	/** The default subdirectory depth inspected by global discovery. */
	public static final int DEFAULT_SCAN_DEPTH = 4;
	private static final String PROGRESS_FILE_NAME = "progress.properties";
	private static final String COMPLETE = "COMPLETE";
	/**
	 * Marks counters that have no progress snapshot behind them.
	 */
	private static final long UNKNOWN = -1L;

	private final Path target;
	private final Path controlDirectory;
	private final String lifecycle;
	private final BulkLoadPhase currentPhase;
	private final int completedPhases;
	private final boolean stagingComplete;
	private final int stagedPartitionCount;
	private final BulkCompression compression;
	private final String failureMessage;
	private final Instant updated;
	private final long operations;
	private final long bytesProcessed;
	private final BulkLoadSettings settings;
	private final BulkLoadInputs inputs;
	private final Path spillDirectory;

	private UnfinishedBulkLoad(Path target, Path controlDirectory, String lifecycle, BulkLoadPhase currentPhase,
			int completedPhases, boolean stagingComplete, int stagedPartitionCount, BulkCompression compression,
			String failureMessage, Instant updated, long operations, long bytesProcessed,
			BulkLoadSettings settings, BulkLoadInputs inputs, Path spillDirectory) {
		this.settings = settings;
		this.inputs = inputs;
		this.spillDirectory = spillDirectory;
		this.target = target;
		this.controlDirectory = controlDirectory;
		this.lifecycle = lifecycle;
		this.currentPhase = currentPhase;
		this.completedPhases = completedPhases;
		this.stagingComplete = stagingComplete;
		this.stagedPartitionCount = stagedPartitionCount;
		this.compression = compression;
		this.failureMessage = failureMessage;
		this.updated = updated;
		this.operations = operations;
		this.bytesProcessed = bytesProcessed;
	}

	/**
	 * Finds unfinished bulk-load state for exactly {@code target}.
	 */
	public static Optional<UnfinishedBulkLoad> find(Path target) throws IOException {
		// Normalized so differently spelled paths to one target derive the same control directory.
		Path normalized = Objects.requireNonNull(target, "target")
				.toAbsolutePath()
				.normalize();
		return read(BulkLoadWorkspace.controlDirectory(normalized));
	}

	/**
	 * Recursively discovers unfinished targets below {@code root}.
	 *
	 * <p>
	 * Discovery descends only through ordinary non-control directories, never follows symbolic links, and bounds scan
	 * depth. Malformed unrelated control files are ignored rather than deleted.
	 */
	public static List<UnfinishedBulkLoad> discover(Path root, int maxDepth) throws IOException {
		Path start = Objects.requireNonNull(root, "root")
				.toAbsolutePath()
				.normalize();
		// A depth of 1 inspects only the direct children of the root.
		if (maxDepth < 1) {
			throw new IllegalArgumentException("maxDepth must be positive");
		}
		List<UnfinishedBulkLoad> found = new ArrayList<>();
		// A missing, symlinked or non-directory root yields an empty list rather than an error.
		if (Files.isDirectory(start, LinkOption.NOFOLLOW_LINKS)) {
			collect(start, maxDepth, found);
		}
		// Newest first. Ties, including loads whose control files all lack a readable time
		// (epoch), are ordered by target path so the result is stable.
		found.sort(Comparator.comparing(UnfinishedBulkLoad::updated)
				.reversed()
				.thenComparing(run -> run.target().toString()));
		return List.copyOf(found);
	}

	/** The LMDB target of the unfinished load. */
	public Path target() {
		return target;
	}

	/** The control directory owning the recovery metadata. */
	public Path controlDirectory() {
		return controlDirectory;
	}

	/** The persisted workspace lifecycle, for example {@code ACTIVE}. */
	public String lifecycle() {
		return lifecycle;
	}

	/** The furthest persisted phase, or {@code null} when unknown. */
	public BulkLoadPhase currentPhase() {
		return currentPhase;
	}

	/** The number of phases recorded as complete in the persistent state. */
	public int completedPhases() {
		return completedPhases;
	}

	/** Whether staging is recorded as complete. */
	public boolean stagingComplete() {
		return stagingComplete;
	}

	/** The number of staging partitions in the state snapshot, or zero when unknown. */
	public int stagedPartitionCount() {
		return stagedPartitionCount;
	}

	/** The intermediate compression recorded by the state snapshot. */
	public BulkCompression compression() {
		return compression;
	}

	/** The recorded spill directory, or {@code null} when none was recorded. */
	public Path spillDirectory() {
		return spillDirectory;
	}

	/** The settings recorded by the workspace. */
	public Optional<BulkLoadSettings> settings() {
		return Optional.ofNullable(settings);
	}

	/** Resolved file inputs recorded by the workspace; empty when none were recorded. */
	public List<LmdbBulkLoader.PathInput> recordedInputs() {
		return inputs == null ? List.of() : inputs.paths();
	}

	/** Whether missing application inputs can be supplied entirely from the durable recorded paths. */
	public boolean resumableWithoutInputs() {
		return stagingComplete || inputs != null && inputs.source() == BulkLoadInputs.Source.PATHS;
	}

	/** The persisted failure explanation, if present. */
	public String failureMessage() {
		return failureMessage;
	}

	/** The newest modification time among the persistent control files, or the epoch when none exist. */
	public Instant updated() {
		return updated;
	}

	/** Persisted completed operations when a progress snapshot exists, otherwise {@code -1}. */
	public long operations() {
		return operations;
	}

	/** Persisted input bytes represented by {@link #operations()}, otherwise {@code -1}. */
	public long bytesProcessed() {
		return bytesProcessed;
	}

	/**
	 * The total size of the files in the control tree.
	 */
	public long workspaceBytes() throws IOException {
		if (!Files.isDirectory(controlDirectory, LinkOption.NOFOLLOW_LINKS)) {
			return 0L;
		}
		// A one-element array lets the anonymous visitor accumulate into a local. addExact throws
		// on overflow instead of wrapping.
		final long[] total = { 0L };
		Files.walkFileTree(controlDirectory, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) {
				total[0] = Math.addExact(total[0], attributes.size());
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFileFailed(Path file, IOException failure) {
				// Unreadable files are skipped, so the total can undercount rather than fail.
				return FileVisitResult.CONTINUE;
			}
		});
		return total[0];
	}

	/**
	 * Deletes the control tree of this unfinished load.
	 */
	public void discard() throws IOException {
		BulkLoadWorkspace.deleteOwnedTree(controlDirectory);
	}

	/**
	 * Unlistable directories are skipped silently. Control directories are read but never
	 * descended into, and other hidden directories are not entered.
	 */
	private static void collect(Path directory, int remainingDepth, List<UnfinishedBulkLoad> found) {
		final List<Path> children;
		try (Stream<Path> stream = Files.list(directory)) {
			children = stream.toList();
		} catch (IOException | UncheckedIOException unreadable) {
			return;
		}
		for (Path child : children) {
			if (Files.isSymbolicLink(child) || !Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS)) {
				continue;
			}
			String name = child.getFileName()
					.toString();
			if (isControlDirectoryName(name)) {
				try {
					// One unreadable control directory must not abort discovery of the others.
					read(child).ifPresent(found::add);
				} catch (IOException ignoredUnavailable) {
				}
			} else if (!name.startsWith(".") && remainingDepth > 1) {
				// Must descend below an unknown target to find the control directory it owns.
				collect(child, remainingDepth - 1, found);
			}
		}
	}

	/**
	 * Requires at least one character between the leading dot and the suffix. ".a.lmdb-bulk-load"
	 * matches; ".lmdb-bulk-load" and "..lmdb-bulk-load" do not.
	 */
	private static boolean isControlDirectoryName(String name) {
		return name.startsWith(".") && name.endsWith(".lmdb-bulk-load")
				&& name.length() > ".lmdb-bulk-load".length() + 1;
	}

	/**
	 * Yields empty for a non-directory, missing state, a blank target, a target whose control
	 * directory is not this one, or a COMPLETE lifecycle. A missing lifecycle counts as ACTIVE.
	 */
	private static Optional<UnfinishedBulkLoad> read(Path controlDirectory) throws IOException {
		if (!Files.isDirectory(controlDirectory, LinkOption.NOFOLLOW_LINKS)) {
			return Optional.empty();
		}
		final Properties state = BulkLoadWorkspace.inspect(controlDirectory);
		if (state == null) {
			return Optional.empty();
		}
		String recordedTarget = state.getProperty("target");
		if (recordedTarget == null || recordedTarget.isBlank()) {
			return Optional.empty();
		}
		Path target = Path.of(recordedTarget)
				.toAbsolutePath()
				.normalize();
		if (!belongsTo(controlDirectory, target)) {
			return Optional.empty();
		}
		String lifecycle = state.getProperty("lifecycle", "ACTIVE");
		if (COMPLETE.equals(lifecycle)) {
			return Optional.empty();
		}
		int completed = 0;
		// Counts every phase marked COMPLETE, regardless of phase order or gaps.
		for (BulkLoadPhase phase : BulkLoadPhase.values()) {
			if (COMPLETE.equals(state.getProperty("phase." + phase.name()))) {
				completed++;
			}
		}
		// A missing or malformed progress file yields -1 for both counters.
		Properties progress = load(controlDirectory.resolve(PROGRESS_FILE_NAME));
		return Optional.of(new UnfinishedBulkLoad(target, controlDirectory, lifecycle,
				phase(state.getProperty("phase.current")), completed,
				COMPLETE.equals(state.getProperty("phase." + BulkLoadPhase.STAGE_INPUTS.name())),
				(int) number(state.getProperty("stage.partition-count"), 0L),
				compression(state.getProperty("compression")),
				state.getProperty("failure.message"), newestModification(controlDirectory),
				number(progress.getProperty("total.operations"), UNKNOWN),
				number(progress.getProperty("bytes.processed"), UNKNOWN),
				BulkLoadSettings.restore(state), BulkLoadInputs.restore(state), directory(state.getProperty("spill.directory"))));
	}

	/**
	 * The control directory must carry exactly the name derived from the recorded target and sit
	 * in the same parent. Parents match either textually or as the same file, such as via a
	 * symlinked path. isSameFile can throw IOException.
	 */
	private static boolean belongsTo(Path controlDirectory, Path target) throws IOException {
		Path expected = BulkLoadWorkspace.controlDirectory(target);
		if (!expected.getFileName()
				.equals(controlDirectory.getFileName())) {
			return false;
		}
		Path recordedParent = target.getParent();
		Path foundParent = controlDirectory.getParent();
		if (recordedParent == null || foundParent == null) {
			return false;
		}
		if (recordedParent.equals(foundParent)) {
			return true;
		}
		return Files.isDirectory(recordedParent) && Files.isDirectory(foundParent) &&
				Files.isSameFile(recordedParent, foundParent);
	}

	private static Path directory(String value) {
		return value == null || value.isBlank() ? null : Path.of(value);
	}

	/**
	 * Unknown phase names map to null instead of failing the whole read.
	 */
	private static BulkLoadPhase phase(String value) {
		if (value == null) {
			return null;
		}
		try {
			return BulkLoadPhase.valueOf(value);
		} catch (IllegalArgumentException unknownPhase) {
			return null;
		}
	}

	/**
	 * Missing or unparseable compression falls back to FASTEST.
	 */
	private static BulkCompression compression(String value) {
		if (value == null) {
			return BulkCompression.FASTEST;
		}
		try {
			return BulkCompression.parse(value);
		} catch (IllegalArgumentException unknownCodec) {
			return BulkCompression.FASTEST;
		}
	}

	/**
	 * Surrounding whitespace is ignored. Anything unparseable returns the fallback.
	 */
	private static long number(String value, long fallback) {
		if (value == null) {
			return fallback;
		}
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException notANumber) {
			return fallback;
		}
	}

	private static Properties load(Path path) {
		Properties properties = new Properties();
		if (Files.isRegularFile(path)) {
			try (InputStream input = Files.newInputStream(path)) {
				properties.load(input);
			} catch (IOException | IllegalArgumentException unreadable) {
				return new Properties();
			}
		}
		return properties;
	}

	/**
	 * Only the state, previous-state and progress files count. Files whose time cannot be read are
	 * skipped, and EPOCH is returned when none qualify.
	 */
	private static Instant newestModification(Path controlDirectory) {
		Instant newest = Instant.EPOCH;
		for (String name : new String[] { "state.properties", "state.previous.properties", PROGRESS_FILE_NAME }) {
			Path file = controlDirectory.resolve(name);
			if (Files.isRegularFile(file)) {
				try {
					Instant modified = Files.getLastModifiedTime(file)
							.toInstant();
					if (modified.isAfter(newest)) {
						newest = modified;
					}
				} catch (IOException ignored) {
				}
			}
		}
		return newest;
	}
}
