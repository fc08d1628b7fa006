/*
 * Keeps the durable state of one bulk load so that a later run can continue after its last
 * completed phase. open creates or reopens the control directory, settles the compression and the
 * artifact folder, and saves the state; each phase then calls startPhase, the record methods after
 * it has written its artifacts, and completePhase, while a later run rebuilds those artifacts'
 * descriptions through the restoring methods, which parse numbers back out of the properties.
 * Every change is persisted through save, which writes a part file, copies the current file to the
 * previous version and moves the part over it, so inspect can fall back when the current file is
 * unreadable. complete deletes everything the load owns, while close only closes the progress
 * reporter.
 */
package org.eclipse.rdf4j.sail.lmdb.bulk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.rdf4j.sail.lmdb.LmdbStoreFormat;
import org.eclipse.rdf4j.sail.lmdb.config.LmdbStoreConfig;

/**
 * The durable state of one bulk load. It lives in the control directory {@code .<name>.lmdb-bulk-load} beside the
 * target: {@code state.properties} (the lifecycle, the phases, the settings, the inputs and what each completed phase
 * produced, so that a later run can continue after the last completed phase; the previous version is kept as
 * {@code state.previous.properties}), {@code progress.properties}, and the artifacts in {@code work/}, or in a folder
 * of the temporary directory when one is given.
 */
final class BulkLoadWorkspace implements AutoCloseable {

	private static final String STATE_FILE = "state.properties";
	private static final String PREVIOUS_STATE_FILE = "state.previous.properties";
	private static final String CONTROL_SUFFIX = ".lmdb-bulk-load";
	/**
	 * Serves both as the value of a finished phase and as the final lifecycle value.
	 */
	private static final String COMPLETE = "COMPLETE";

	private final Path controlDirectory;
	private final Path directory;
	private final BulkCompression compression;
	private final Properties state;
	private final BulkLoadProgress progress;
	/**
	 * Largest size seen for each artifact path; entries stay after their file is deleted, so
	 * bytesWritten still counts reclaimed artifacts.
	 */
	private final Map<Path, Long> writtenFiles = new HashMap<>();
	/**
	 * Set by complete or close so that the progress reporter is closed at most once.
	 */
	private boolean closed;

	private BulkLoadWorkspace(Path controlDirectory, Path directory, BulkCompression compression, Properties state,
			BulkLoadProgress progress) {
		this.controlDirectory = controlDirectory;
		this.directory = directory;
		this.compression = compression;
		this.state = state;
		this.progress = progress;
	}

	/**
	 * Opens the workspace of {@code target}, continuing the recorded one if there is one; a continued load keeps the
	 * compression and artifact folder that it started with.
	 */
	static BulkLoadWorkspace open(Path target, Path temporaryDirectory, ProgressListener listener, int workers,
			int queueBatches, BulkCompression compression, BulkLoadSettings settings) throws IOException {
		Path normalized = target.toAbsolutePath().normalize();
		Path control = controlDirectory(normalized);
		Files.createDirectories(control);
		Properties recorded = inspect(control);
		// A recorded state counts as a continued load only if it names a compression; otherwise
		// the requested compression is used, though the recorded properties are still reused as
		// the starting state.
		boolean resumed = recorded != null && recorded.getProperty("compression") != null;
		Properties state = recorded == null ? new Properties() : recorded;
		BulkCompression effective = resumed ? BulkCompression.parse(state.getProperty("compression")) : compression;
		Path directory;
		String spill = state.getProperty("spill.directory");
		// Three cases: a continued load with a recorded artifact folder reuses it; a new load with
		// a temporary directory gets a fresh folder there, recorded as spill.directory; anything
		// else uses work/ in the control directory and drops a stale spill.directory entry.
		if (resumed && spill != null && !spill.isBlank()) {
			directory = Path.of(spill);
		} else if (!resumed && temporaryDirectory != null) {
			Files.createDirectories(temporaryDirectory);
			// createTempDirectory appends a generated suffix, so each new load gets its own folder
			// even for the same target name.
			directory = Files.createTempDirectory(temporaryDirectory, "." + normalized.getFileName() + CONTROL_SUFFIX);
			state.setProperty("spill.directory", directory.toString());
		} else {
			directory = control.resolve("work");
			state.remove("spill.directory");
		}
		Files.createDirectories(directory);
		state.setProperty("target", normalized.toString());
		state.setProperty("lifecycle", "ACTIVE");
		state.setProperty("compression", effective.token());
		// Clears the message that markResumable left from an earlier failed run, since the load is
		// active again.
		state.remove("failure.message");
		settings.store(state);
		BulkLoadWorkspace workspace = new BulkLoadWorkspace(control, directory, effective, state,
				new BulkLoadProgress(control, listener, workers, queueBatches, resumed));
		// Saving before returning means even a run that stops right after opening leaves a state
		// that inspect can read.
		workspace.save();
		return workspace;
	}

	/** The control directory of a target: {@code .<name>.lmdb-bulk-load} in the target's parent. */
	static Path controlDirectory(Path target) {
		// A path without a parent yields a control directory name relative to the working
		// directory; open always passes an absolute path.
		Path parent = target.getParent();
		String name = "." + target.getFileName() + CONTROL_SUFFIX;
		return parent == null ? Path.of(name) : parent.resolve(name);
	}

	/** The recorded state of a control directory (or its previous version), or null when there is none. */
	static Properties inspect(Path controlDirectory) throws IOException {
		// The current file is tried first and the previous version second; a file that exists but
		// is empty loads as empty properties and is returned, not skipped.
		for (String name : new String[] { STATE_FILE, PREVIOUS_STATE_FILE }) {
			Path file = controlDirectory.resolve(name);
			// NOFOLLOW_LINKS makes a symbolic link at the state file's path count as no state
			// file.
			if (Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
				Properties properties = new Properties();
				try (InputStream input = Files.newInputStream(file)) {
					properties.load(input);
					return properties;
				} catch (IllegalArgumentException malformed) {
					// a torn state file falls back to its previous version
				}
			}
		}
		return null;
	}

	/** Refuses to continue an unfinished load of {@code target} that was started with other structural settings. */
	static void requireCompatibleRecovery(Path target, BulkLoadSettings requested) throws IOException {
		BulkLoadSettings recorded = UnfinishedBulkLoad.find(target).flatMap(UnfinishedBulkLoad::settings)
				.orElse(null);
		// When no unfinished load with recorded settings is found, there is nothing to compare
		// against and any settings are accepted.
		if (recorded == null) {
			return;
		}
		List<String> differences = requested.structuralDifferencesFrom(recorded);
		if (!differences.isEmpty()) {
			throw new IOException("The unfinished bulk load of " + target + " was started with other settings ("
					+ String.join("; ", differences) + "); continue it with the same settings or discard it");
		}
	}

	/** Deletes a control directory and the artifact folder that it records. */
	static void deleteOwnedTree(Path controlDirectory) throws IOException {
		// The artifact folder is known only from the state inside the control directory, so it has
		// to be read and deleted before the control directory goes.
		Properties recorded = inspect(controlDirectory);
		String spill = recorded == null ? null : recorded.getProperty("spill.directory");
		if (spill != null && !spill.isBlank()) {
			deleteTree(Path.of(spill));
		}
		deleteTree(controlDirectory);
	}

	static void deleteTree(Path root) throws IOException {
		if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) {
			return;
		}
		try (Stream<Path> paths = Files.walk(root)) {
			// Sorting in reverse puts every child before its parent, so each directory is already
			// empty when deleteIfExists reaches it.
			for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
				Files.deleteIfExists(path);
			}
		}
	}

	/** Moves a fully written file over its destination, atomically where the file system can. */
	static void replace(Path part, Path file) throws IOException {
		try {
			Files.move(part, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
		} catch (AtomicMoveNotSupportedException e) {
			// Without atomic moves a reader could briefly see the destination missing or partly
			// replaced; save still leaves the previous state file to fall back on.
			Files.move(part, file, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	Path directory() {
		return directory;
	}

	BulkCompression compression() {
		return compression;
	}

	LmdbStoreFormat format(LmdbStoreConfig config) {
		return LmdbStoreFormat.forNewStore(config);
	}

	BulkLoadProgress progressReporter() {
		return progress;
	}

	void progress(long operations, long bytes) {
		progress.operations(operations, bytes);
	}

	boolean phaseComplete(BulkLoadPhase phase) {
		return COMPLETE.equals(state.getProperty("phase." + phase.name()));
	}

	/**
	 * Starts (or restarts) a phase. What an interrupted earlier attempt of the phase appended is removed first: staging
	 * and the bucket writers append to their files.
	 */
	void startPhase(BulkLoadPhase phase) throws IOException {
		// Only these phases append to files, so only their leftovers are cleared; every other
		// phase starts over its existing files.
		switch (phase) {
		case STAGE_INPUTS -> ResolvedIdQuadSpool.deleteContents(directory);
		case DISTINCT_AND_ANALYZE_VALUES -> deleteTree(directory.resolve("dependency-buckets"));
		case RESOLVE_IDS -> {
			deleteTree(directory.resolve("component-buckets"));
			deleteTree(directory.resolve("value-component-buckets"));
		}
		default -> {
		}
		}
		// The phase is recorded as active and saved before the progress reporter hears of it, so a
		// crash during the phase leaves it marked incomplete.
		state.setProperty("phase.current", phase.name());
		state.setProperty("phase." + phase.name(), "ACTIVE");
		save();
		progress.startPhase(phase);
	}

	void completePhase(BulkLoadPhase phase) throws IOException {
		// Saved before measuring so the phase counts as done even if measuring fails; measure then
		// records the sizes the phase produced.
		state.setProperty("phase." + phase.name(), COMPLETE);
		save();
		measure();
		progress.completePhase(phase);
	}

	void recordInputs(BulkLoadInputs inputs) throws IOException {
		inputs.store(state);
		save();
	}

	BulkLoadInputs recordedInputs() {
		return BulkLoadInputs.restore(state);
	}

	BulkLoadSettings recordedSettings() {
		return BulkLoadSettings.restore(state);
	}

	void recordPreparedCapacity(BulkCapacityPolicy valueCapacity, BulkCapacityPolicy tripleCapacity)
			throws IOException {
		BulkLoadSettings.storeCapacityPolicies(state, valueCapacity, tripleCapacity);
		save();
	}

	void recordStagedInput(CanonicalStagedInput staged) throws IOException {
		// Per-component counts are stored comma-separated, for example a count array of 3, 0 and
		// 12 becomes "3,0,12", and numbers splits them back.
		state.setProperty("stage.partition-count", Integer.toString(staged.partitionCount()));
		state.setProperty("stage.statements", Long.toString(staged.statements()));
		state.setProperty("stage.inline-value-occurrences", Long.toString(staged.inlineValueOccurrences()));
		state.setProperty("stage.component-records", join(staged.componentRecordCounts()));
		state.setProperty("stage.component-bytes", join(staged.componentByteCounts()));
		save();
	}

	CanonicalStagedInput stagedInput(int partitionCount) throws IOException {
		int recorded = (int) number("stage.partition-count");
		// Artifacts staged for one partition count cannot be read with another, so a changed
		// partition count fails instead of misreading the files.
		if (recorded != partitionCount) {
			throw new IOException("The staged input has " + recorded + " partitions, not " + partitionCount);
		}
		return new CanonicalStagedInput(directory, partitionCount, number("stage.statements"),
				number("stage.inline-value-occurrences"), compression, numbers("stage.component-records"),
				numbers("stage.component-bytes"));
	}

	ValueDependencyBuckets dependencyBuckets(int partitionCount) {
		return new ValueDependencyBuckets(directory.resolve("dependency-buckets"), partitionCount, compression);
	}

	void recordPredicateIdPlan(PredicateIdPlan plan) throws IOException {
		state.setProperty("plan.predicates", Integer.toString(plan.size()));
		save();
	}

	PredicateIdPlan predicateIdPlan() throws IOException {
		return PredicateIdPlan.restore(directory, (int) number("plan.predicates"),
				compression.codecFor(BulkArtifact.PREDICATE_ID_PLAN));
	}

	void recordDictionary(PartitionValueDictionary dictionary) throws IOException {
		state.setProperty("dictionary.partition-count", Integer.toString(dictionary.partitionCount()));
		state.setProperty("dictionary.persisted-values", Long.toString(dictionary.persistedValues()));
		state.setProperty("dictionary.inline-values", Long.toString(dictionary.inlineValues()));
		save();
	}

	PartitionValueDictionary dictionary(int partitionCount) throws IOException {
		// The stored count is read as a long and compared with the int argument; a missing or
		// non-numeric entry fails inside number first.
		if (number("dictionary.partition-count") != partitionCount) {
			throw new IOException("The recorded value dictionary does not have " + partitionCount + " partitions");
		}
		return new PartitionValueDictionary(directory.resolve("dictionary"), partitionCount,
				dictionaryPersistedValues(), dictionaryInlineValues());
	}

	long dictionaryPersistedValues() throws IOException {
		return number("dictionary.persisted-values");
	}

	long dictionaryInlineValues() throws IOException {
		return number("dictionary.inline-values");
	}

	void recordResolved(ResolvedIdQuadSpool statements, ResolvedValueRecords values) throws IOException {
		state.setProperty("resolved.statements", Long.toString(statements.statements()));
		// The byte size is taken from the file as it is now, after the phase wrote it, and stored
		// with the record count and digest for restoring later.
		state.setProperty("resolved.statement-bytes", Long.toString(Files.size(statements.path())));
		state.setProperty("resolved.statement-digest", statements.contentDigest());
		state.setProperty("resolved.values", Long.toString(values.records()));
		state.setProperty("resolved.value-bytes", Long.toString(Files.size(values.descriptorsPath())));
		state.setProperty("resolved.value-digest", values.descriptorDigest());
		state.setProperty("resolved.dependencies", Long.toString(values.dependencyRecords()));
		state.setProperty("resolved.dependency-bytes", Long.toString(Files.size(values.dependenciesPath())));
		state.setProperty("resolved.dependency-digest", values.dependencyDigest());
		state.setProperty("resolved.maximum-key-bytes", Integer.toString(values.maximumCanonicalKeyBytes()));
		save();
	}

	ResolvedIdQuadSpool resolvedStatements() throws IOException {
		return ResolvedIdQuadSpool.restore(directory, number("resolved.statements"),
				number("resolved.statement-bytes"), compression, state.getProperty("resolved.statement-digest"));
	}

	ResolvedValueRecords resolvedValues(BulkTaskScheduler scheduler) throws IOException {
		return ResolvedValueRecords.restore(directory, number("resolved.values"), number("resolved.value-bytes"),
				number("resolved.dependencies"), number("resolved.dependency-bytes"), compression,
				(int) number("resolved.maximum-key-bytes"), scheduler, state.getProperty("resolved.value-digest"),
				state.getProperty("resolved.dependency-digest"));
	}

	long maximumCanonicalValueBytes() throws IOException {
		return number("resolved.maximum-key-bytes");
	}

	void recordNativeRecords(ValueStoreBulkRecords.Output records) throws IOException {
		state.setProperty("native.main-records", Long.toString(records.mainRecords().records()));
		state.setProperty("native.main-bytes", Long.toString(records.mainRecords().bytes()));
		state.setProperty("native.main-digest", records.mainRecords().contentDigest());
		state.setProperty("native.reference-counts", Long.toString(records.referenceCounts().records()));
		state.setProperty("native.reference-count-bytes", Long.toString(records.referenceCounts().bytes()));
		state.setProperty("native.reference-count-digest", records.referenceCounts().contentDigest());
		state.setProperty("native.triple-terms", Long.toString(records.tripleTerms().rows()));
		state.setProperty("native.triple-term-bytes", Long.toString(records.tripleTerms().bytes()));
		state.setProperty("native.triple-term-digest", records.tripleTerms().contentDigest());
		state.setProperty("native.value-hashes", Long.toString(records.valueHashes().rows()));
		state.setProperty("native.value-hash-bytes", Long.toString(records.valueHashes().bytes()));
		state.setProperty("native.value-hash-digest", records.valueHashes().contentDigest());
		save();
	}

	ValueStoreBulkRecords.Output nativeRecords() throws IOException {
		return ValueStoreBulkRecords.restore(directory, number("native.main-records"), number("native.main-bytes"),
				number("native.reference-counts"), number("native.reference-count-bytes"),
				number("native.triple-terms"), number("native.triple-term-bytes"), number("native.value-hashes"),
				number("native.value-hash-bytes"), compression, state.getProperty("native.main-digest"),
				state.getProperty("native.reference-count-digest"), state.getProperty("native.triple-term-digest"),
				state.getProperty("native.value-hash-digest"));
	}

	/** The value dependencies are read only while the dictionary is built. */
	void reclaimAfterDictionary() throws IOException {
		// Each reclaim deletes only if the named phase is recorded complete; otherwise the
		// artifacts stay so an interrupted phase can be retried.
		reclaim(BulkLoadPhase.BUILD_MAPPED_DICTIONARY, "dependency-buckets");
	}

	/** The dictionary and the staged values and components are read only until the ids are resolved. */
	void reclaimAfterResolution() throws IOException {
		reclaim(BulkLoadPhase.RESOLVE_IDS, "dictionary", "component-buckets", "value-component-buckets",
				"value-buckets", "staged-components");
	}

	/** The resolved values are read only while the native runs are built. */
	void reclaimAfterNativeRecords() throws IOException {
		reclaim(BulkLoadPhase.BUILD_NATIVE_RUNS, "assigned-values.bin", "resolved-value-components.bin");
	}

	/** The size of every artifact file that the load has written so far. */
	long bytesWritten() throws IOException {
		// Measuring first adds files that exist now; deleted files keep their last seen size, so
		// the sum covers everything written, not only what remains.
		measure();
		return writtenFiles.values().stream().mapToLong(Long::longValue).sum();
	}

	void markResumable(Throwable failure) throws IOException {
		state.setProperty("lifecycle", "RESUMABLE");
		// Falls back to the exception's class name when it has no message, so the property is
		// never null.
		state.setProperty("failure.message",
				failure.getMessage() == null ? failure.getClass().getName() : failure.getMessage());
		save();
	}

	/** Marks the load complete and deletes its control directory and artifacts. */
	void complete(LmdbBulkLoader.Result result) throws IOException {
		// The final state is saved before the tree is deleted; if deletion fails midway, what
		// remains records a complete load.
		state.setProperty("lifecycle", COMPLETE);
		state.setProperty("result.stored-statements", Long.toString(result.storedStatements()));
		save();
		progress.close();
		// Setting closed here keeps a later close from closing the progress reporter a second
		// time.
		closed = true;
		// Deletes the state files too, together with the artifact folder recorded as
		// spill.directory.
		deleteOwnedTree(controlDirectory);
	}

	@Override
	public void close() {
		// Repeated calls, or a call after complete, do nothing.
		if (!closed) {
			closed = true;
			progress.close();
		}
	}

	private void reclaim(BulkLoadPhase phase, String... names) throws IOException {
		if (!phaseComplete(phase)) {
			return;
		}
		// Sizes are recorded before deleting, so bytesWritten still includes the reclaimed files.
		measure();
		for (String name : names) {
			deleteTree(directory.resolve(name));
		}
	}

	private void measure() throws IOException {
		if (!Files.isDirectory(directory)) {
			return;
		}
		try (Stream<Path> paths = Files.walk(directory)) {
			for (Path path : paths.filter(Files::isRegularFile).toList()) {
				try {
					// Keeping the maximum means a file that shrinks is still counted at its
					// largest, for example sizes of 10 and then 4 bytes record 10.
					writtenFiles.merge(path, Files.size(path), Math::max);
				} catch (IOException vanished) {
					// deleted by a concurrent cleanup between listing and sizing
				}
			}
		}
	}

	private void save() throws IOException {
		Path file = controlDirectory.resolve(STATE_FILE);
		Path part = controlDirectory.resolve(STATE_FILE + ".part");
		// Writing to a part file first leaves state.properties untouched if the process stops
		// while writing.
		try (OutputStream output = Files.newOutputStream(part)) {
			state.store(output, "LMDB bulk-load state");
		}
		// The current state is copied to the previous version before being replaced, so a torn new
		// file still leaves the last saved state readable.
		if (Files.isRegularFile(file)) {
			Files.copy(file, controlDirectory.resolve(PREVIOUS_STATE_FILE), StandardCopyOption.REPLACE_EXISTING);
		}
		replace(part, file);
	}

	private long number(String key) throws IOException {
		String value = state.getProperty(key);
		try {
			// trim tolerates surrounding spaces; a missing key gives a null value, and the
			// NullPointerException becomes an IOException naming the key.
			return Long.parseLong(value.trim());
		} catch (NullPointerException | NumberFormatException e) {
			throw new IOException("The bulk-load state in " + controlDirectory + " has no valid " + key, e);
		}
	}

	private long[] numbers(String key) throws IOException {
		String value = state.getProperty(key);
		if (value == null) {
			throw new IOException("The bulk-load state in " + controlDirectory + " has no " + key);
		}
		try {
			// An empty string means an empty array, because splitting "" yields one empty token
			// that parseLong would reject; "5,7" parses to 5 and 7, with no trimming.
			return value.isEmpty() ? new long[0] : Arrays.stream(value.split(",")).mapToLong(Long::parseLong).toArray();
		} catch (NumberFormatException e) {
			throw new IOException("The bulk-load state in " + controlDirectory + " has no valid " + key, e);
		}
	}

	private static String join(long[] values) {
		// The inverse of numbers: an empty array becomes "", which numbers reads back as an empty
		// array.
		return Arrays.stream(values).mapToObj(Long::toString).collect(Collectors.joining(","));
	}
}
