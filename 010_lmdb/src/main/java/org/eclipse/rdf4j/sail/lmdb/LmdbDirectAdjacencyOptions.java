/*
 * Builds one immutable set of direct-adjacency options from the store config, the machine's total
 * memory, a string property lookup and the processor count. The one-argument resolve reads these
 * from the running JVM and hands them to the four-argument resolve, which can also be called
 * directly with fixed values. A disabled config short-circuits to a fixed instance with zero byte
 * budgets and default tunables. For an enabled config the byte budgets are derived in a chain: the
 * effective maximum comes first, and the steady limit, commit cap and backlog cap are all derived
 * from it. Any property that is set but malformed, non-positive or out of range throws
 * IllegalArgumentException instead of falling back to its default.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.Objects;
import java.util.Set;
import java.util.function.UnaryOperator;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.sail.lmdb.config.DirectAdjacencyCoverage;
import org.eclipse.rdf4j.sail.lmdb.config.DirectAdjacencyMode;
import org.eclipse.rdf4j.sail.lmdb.config.LmdbStoreConfig;

final class LmdbDirectAdjacencyOptions {
	/**
	 * 256 MiB. An enabled mode whose effective budget is below this is marked memoryRefused.
	 */
	static final long MIN_EXPLICIT_BYTES = 256L << 20;
	/**
	 * 8 MiB floor shared by the default and absolute commit caps, so even a zero budget yields a
	 * usable cap.
	 */
	static final long COMMIT_CAP_FLOOR_BYTES = 8L << 20;
	/**
	 * The default commit cap never exceeds 64 MiB. The absolute cap below is the hard upper bound
	 * for an explicit override and for the derived backlog.
	 */
	static final long DEFAULT_COMMIT_CAP_CEILING_BYTES = 64L << 20;
	static final long ABSOLUTE_COMMIT_CAP_CEILING_BYTES = 2048L << 20;
	/**
	 * Keys looked up through the properties function. An absent or empty value keeps the default,
	 * and a whitespace-only value fails to parse.
	 */
	static final String COMMIT_MAX_BYTES_PROPERTY = "rdf4j.lmdb.directAdjacency.commitMaxBytes";
	static final String SEAL_WARN_MILLIS_PROPERTY = "rdf4j.lmdb.directAdjacency.sealWarnMillis";
	static final String MAX_DELTA_GENERATIONS_PROPERTY = "rdf4j.lmdb.directAdjacency.maxDeltaGenerations";
	static final String SUPERNODE_EDGES_PROPERTY = "rdf4j.lmdb.directAdjacency.supernodeEdges";
	static final String SUPERNODE_CHUNK_EDGES_PROPERTY = "rdf4j.lmdb.directAdjacency.supernodeChunkEdges";
	static final String SUPERNODE_TARGET_BYTES_PROPERTY = "rdf4j.lmdb.directAdjacency.supernodeTargetBytes";
	static final String BUILD_THREADS_PROPERTY = "rdf4j.lmdb.directAdjacency.buildThreads";
	static final String BUILD_TARGET_MILLIS_PROPERTY = "rdf4j.lmdb.directAdjacency.buildTargetMillis";
	static final String BUILD_RETRY_MILLIS_PROPERTY = "rdf4j.lmdb.directAdjacency.buildRetryMillis";
	static final String SHADOW_SAMPLE_EVERY_PROPERTY = "rdf4j.lmdb.directAdjacency.shadowSampleEvery";
	static final String NODE_PREDICATE_PROJECTION_PROPERTY = "rdf4j.lmdb.directAdjacency.nodePredicateProjection.enabled";
	static final String NODE_PREDICATE_PROJECTION_INCOMING_PROPERTY = "rdf4j.lmdb.directAdjacency.nodePredicateProjection.incoming.enabled";
	static final String SYNCHRONOUS_MAINTENANCE_PROPERTY = "rdf4j.lmdb.directAdjacency.synchronousMaintenance";
	static final String FAIL_ON_MAINTENANCE_ERROR_PROPERTY = "rdf4j.lmdb.directAdjacency.failOnMaintenanceError";

	/**
	 * The steady limit is 86/100 of the effective budget, computed in integer steps by
	 * steadyLimitBytes.
	 */
	private static final int SAFETY_NUMERATOR = 86;
	private static final int SAFETY_DENOMINATOR = 100;
	/**
	 * The default commit cap is budget/1000, and the absolute cap is budget/100.
	 */
	private static final int COMMIT_FRACTION_DIVISOR = 1000;
	private static final int ABSOLUTE_COMMIT_FRACTION_DIVISOR = 100;
	private static final long DEFAULT_SEAL_WARN_MILLIS = 1_000L;
	private static final int DEFAULT_MAX_DELTA_GENERATIONS = 8;
	private static final long DEFAULT_SUPERNODE_EDGES = 4096L;
	private static final long DEFAULT_SUPERNODE_CHUNK_EDGES = 4096L;
	private static final long DEFAULT_SUPERNODE_TARGET_BYTES = 65_536L;
	/**
	 * Twelve hours.
	 */
	private static final long DEFAULT_BUILD_TARGET_MILLIS = 12L * 60L * 60L * 1000L;
	private static final long DEFAULT_BUILD_RETRY_MILLIS = 60_000L;
	private static final long DEFAULT_SHADOW_SAMPLE_EVERY = 10_000L;

	private final DirectAdjacencyMode mode;
	private final DirectAdjacencyCoverage coverage;
	private final Set<IRI> selectedPredicates;
	private final boolean buildOnStart;
	private final long requestedMaxBytes;
	private final long memoryLimitBytes;
	private final long effectiveMaxBytes;
	/**
	 * Not a constructor argument: it is always derived from effectiveMaxBytes, so the two cannot
	 * disagree.
	 */
	private final long steadyLimitBytes;
	private final boolean memoryRefused;

	private final long commitMaxBytes;
	private final long backlogMaxBytes;
	private final long sealWarnMillis;
	private final int maxDeltaGenerations;
	private final long supernodeEdges;
	private final long supernodeChunkEdges;
	private final long supernodeTargetBytes;
	private final int buildThreads;
	private final long buildTargetMillis;
	private final long buildRetryMillis;
	private final long shadowSampleEvery;
	private final boolean nodePredicateProjectionEnabled;
	private final boolean nodePredicateProjectionIncomingEnabled;
	private final boolean synchronousMaintenance;
	private final boolean failOnMaintenanceError;

	private LmdbDirectAdjacencyOptions(DirectAdjacencyMode mode, DirectAdjacencyCoverage coverage,
			Set<IRI> selectedPredicates, boolean buildOnStart, long requestedMaxBytes, long memoryLimitBytes,
			long effectiveMaxBytes, long commitMaxBytes, long backlogMaxBytes, long sealWarnMillis,
			int maxDeltaGenerations, long supernodeEdges, long supernodeChunkEdges, long supernodeTargetBytes,
			int buildThreads, long buildTargetMillis, long buildRetryMillis, long shadowSampleEvery,
			boolean nodePredicateProjectionEnabled, boolean nodePredicateProjectionIncomingEnabled,
			boolean synchronousMaintenance, boolean failOnMaintenanceError) {
		this.mode = mode;
		this.coverage = coverage;
		this.selectedPredicates = selectedPredicates;
		this.buildOnStart = buildOnStart;
		this.requestedMaxBytes = requestedMaxBytes;
		this.memoryLimitBytes = memoryLimitBytes;
		this.effectiveMaxBytes = effectiveMaxBytes;
		this.steadyLimitBytes = steadyLimitBytes(effectiveMaxBytes);
		// Only enabled modes can be refused. The disabled instance has an effective budget of 0
		// but still reports false.
		this.memoryRefused = mode != DirectAdjacencyMode.DISABLED && effectiveMaxBytes < MIN_EXPLICIT_BYTES;
		this.commitMaxBytes = commitMaxBytes;
		this.backlogMaxBytes = backlogMaxBytes;
		this.sealWarnMillis = sealWarnMillis;
		this.maxDeltaGenerations = maxDeltaGenerations;
		this.supernodeEdges = supernodeEdges;
		this.supernodeChunkEdges = supernodeChunkEdges;
		this.supernodeTargetBytes = supernodeTargetBytes;
		this.buildThreads = buildThreads;
		this.buildTargetMillis = buildTargetMillis;
		this.buildRetryMillis = buildRetryMillis;
		this.shadowSampleEvery = shadowSampleEvery;
		this.nodePredicateProjectionEnabled = nodePredicateProjectionEnabled;
		this.nodePredicateProjectionIncomingEnabled = nodePredicateProjectionIncomingEnabled;
		this.synchronousMaintenance = synchronousMaintenance;
		this.failOnMaintenanceError = failOnMaintenanceError;
	}

	static LmdbDirectAdjacencyOptions resolve(LmdbStoreConfig config) {
		Objects.requireNonNull(config, "config");
		// Checked before touching the MXBean, so a disabled store never queries memory and records
		// a memory limit of 0.
		if (!config.getDirectAdjacencyEnabled()) {
			return disabled(config, 0L);
		}
		return resolve(config, resolveMemoryLimitBytes(ManagementFactory.getOperatingSystemMXBean()),
				System::getProperty, Runtime.getRuntime().availableProcessors());
	}

	/**
	 * Same resolution with injected inputs. System::getProperty and the real processor count are
	 * passed by the overload above.
	 */
	static LmdbDirectAdjacencyOptions resolve(LmdbStoreConfig config, long memoryLimitBytes,
			UnaryOperator<String> properties, int availableProcessors) {
		Objects.requireNonNull(config, "config");
		Objects.requireNonNull(properties, "properties");
		DirectAdjacencyMode configuredMode = config.getDirectAdjacencyMode();
		// An enabled flag paired with DISABLED mode is a contradiction. It throws here rather than
		// quietly producing a disabled instance.
		if (config.getDirectAdjacencyEnabled() && configuredMode == DirectAdjacencyMode.DISABLED) {
			throw new IllegalArgumentException(
					"directAdjacencyEnabled requires a non-DISABLED directAdjacencyMode");
		}
		if (!config.getDirectAdjacencyEnabled()) {
			return disabled(config, memoryLimitBytes);
		}
		DirectAdjacencyMode effectiveMode = configuredMode;
		long requestedMaxBytes = config.getDirectAdjacencyMaxBytes();
		// Example: requested 0 with 16 GiB of memory gives an 8 GiB budget. Requested 512 MiB is
		// used as is, whatever the memory.
		long effectiveMaxBytes = resolveEffectiveMaxBytes(requestedMaxBytes, memoryLimitBytes);
		// With an 8 GiB budget and no property set: 8589934592/1000 = 8589934, which lies inside
		// [8 MiB, 64 MiB] and is used.
		long commitMaxBytes = resolveCommitMaxBytes(
				properties.apply(COMMIT_MAX_BYTES_PROPERTY), effectiveMaxBytes);
		// A configured backlog of 0 means derive it. An 8 GiB budget gives 8589934592/100 =
		// 85899345 bytes, inside the 8 MiB to 2 GiB range.
		long backlogMaxBytes = config.getDirectAdjacencyBacklogMaxBytes() == 0L
				? absoluteCommitMaxBytes(effectiveMaxBytes)
				: config.getDirectAdjacencyBacklogMaxBytes();
		long sealWarnMillis = positiveLongProperty(properties, SEAL_WARN_MILLIS_PROPERTY,
				DEFAULT_SEAL_WARN_MILLIS);
		int maxDeltaGenerations = boundedIntProperty(properties, MAX_DELTA_GENERATIONS_PROPERTY,
				DEFAULT_MAX_DELTA_GENERATIONS, 1, 64);
		long supernodeEdges = positiveLongProperty(properties, SUPERNODE_EDGES_PROPERTY,
				DEFAULT_SUPERNODE_EDGES);
		long supernodeChunkEdges = positiveLongProperty(properties,
				SUPERNODE_CHUNK_EDGES_PROPERTY, DEFAULT_SUPERNODE_CHUNK_EDGES);
		long supernodeTargetBytes = positiveLongProperty(properties,
				SUPERNODE_TARGET_BYTES_PROPERTY, DEFAULT_SUPERNODE_TARGET_BYTES);
		// A reported count below 1 is treated as 1. The default leaves one core free: 8 processors
		// give 7 threads, with 1..8 accepted. One processor gives 1.
		int safeAvailableProcessors = Math.max(1, availableProcessors);
		int defaultBuildThreads = Math.max(1, safeAvailableProcessors - 1);
		int buildThreads = boundedIntProperty(properties, BUILD_THREADS_PROPERTY, defaultBuildThreads,
				1, safeAvailableProcessors);
		long buildTargetMillis = positiveLongProperty(properties, BUILD_TARGET_MILLIS_PROPERTY,
				DEFAULT_BUILD_TARGET_MILLIS);
		long buildRetryMillis = positiveLongProperty(properties, BUILD_RETRY_MILLIS_PROPERTY,
				DEFAULT_BUILD_RETRY_MILLIS);
		long shadowSampleEvery = positiveLongProperty(properties, SHADOW_SAMPLE_EVERY_PROPERTY,
				DEFAULT_SHADOW_SAMPLE_EVERY);
		boolean nodePredicateProjection = booleanProperty(properties,
				NODE_PREDICATE_PROJECTION_PROPERTY, true);
		// The short-circuit means the incoming property is neither read nor validated when
		// projection is off, and incoming is then always false.
		boolean nodePredicateProjectionIncoming = nodePredicateProjection && booleanProperty(properties,
				NODE_PREDICATE_PROJECTION_INCOMING_PROPERTY, true);
		boolean synchronousMaintenance = booleanProperty(properties,
				SYNCHRONOUS_MAINTENANCE_PROPERTY, true);
		boolean failOnMaintenanceError = booleanProperty(properties,
				FAIL_ON_MAINTENANCE_ERROR_PROPERTY, false);
		return new LmdbDirectAdjacencyOptions(effectiveMode, config.getDirectAdjacencyCoverage(),
				config.getDirectAdjacencyPredicates(), config.getDirectAdjacencyBuildOnStart(),
				requestedMaxBytes, memoryLimitBytes, effectiveMaxBytes, commitMaxBytes, backlogMaxBytes,
				sealWarnMillis, maxDeltaGenerations,
				supernodeEdges, supernodeChunkEdges, supernodeTargetBytes, buildThreads, buildTargetMillis,
				buildRetryMillis, shadowSampleEvery, nodePredicateProjection,
				nodePredicateProjectionIncoming, synchronousMaintenance, failOnMaintenanceError);
	}

	/**
	 * Every byte budget is 0, build-on-start and incoming projection are off, one build thread is
	 * used, and the other tunables take their defaults. Coverage, predicates and the requested
	 * bytes are still carried from the config.
	 */
	private static LmdbDirectAdjacencyOptions disabled(LmdbStoreConfig config, long memoryLimitBytes) {
		return new LmdbDirectAdjacencyOptions(DirectAdjacencyMode.DISABLED, config.getDirectAdjacencyCoverage(),
				config.getDirectAdjacencyPredicates(), false, config.getDirectAdjacencyMaxBytes(),
				memoryLimitBytes, 0L, 0L, 0L, DEFAULT_SEAL_WARN_MILLIS, DEFAULT_MAX_DELTA_GENERATIONS,
				DEFAULT_SUPERNODE_EDGES, DEFAULT_SUPERNODE_CHUNK_EDGES, DEFAULT_SUPERNODE_TARGET_BYTES,
				1, DEFAULT_BUILD_TARGET_MILLIS, DEFAULT_BUILD_RETRY_MILLIS, DEFAULT_SHADOW_SAMPLE_EVERY, true, false,
				true, false);
	}

	/**
	 * Only the com.sun.management extension reports total physical memory. Any other bean yields
	 * 0, and a negative report is clamped to 0.
	 */
	static long resolveMemoryLimitBytes(OperatingSystemMXBean operatingSystem) {
		Objects.requireNonNull(operatingSystem, "operatingSystem");
		if (operatingSystem instanceof com.sun.management.OperatingSystemMXBean extendedOperatingSystem) {
			return Math.max(0L, extendedOperatingSystem.getTotalMemorySize());
		}
		return 0L;
	}

	/**
	 * A positive configured value always wins. Zero means "derive from memory". A negative
	 * configured value throws, even when memory is known.
	 */
	static long resolveEffectiveMaxBytes(long configuredBytes, long memoryLimitBytes) {
		if (configuredBytes < 0L) {
			throw new IllegalArgumentException("configured directAdjacencyMaxBytes must not be negative: "
					+ configuredBytes);
		}
		if (configuredBytes > 0L) {
			return configuredBytes;
		}
		if (memoryLimitBytes < 0L) {
			throw new IllegalArgumentException("memory limit bytes must not be negative: " + memoryLimitBytes);
		}
		// Half of memory, rounded down to a multiple of 8. For example, 1000 becomes 500, which
		// becomes 496. Zero memory gives 0, which then makes an enabled store memoryRefused.
		return (memoryLimitBytes >>> 1) & ~7L;
	}

	static long steadyLimitBytes(long effectiveMaxBytes) {
		if (effectiveMaxBytes < 0L) {
			throw new IllegalArgumentException(
					"effectiveMaxBytes must not be negative: " + effectiveMaxBytes);
		}
		// Splitting into hundreds and a remainder keeps the multiplication by 86 far from
		// overflow. Example: 1050 gives 10*86 + (50*86)/100 = 860 + 43 = 903, rounded down.
		long hundreds = effectiveMaxBytes / SAFETY_DENOMINATOR;
		long remainder = effectiveMaxBytes % SAFETY_DENOMINATOR;
		return Math.addExact(Math.multiplyExact(hundreds, SAFETY_NUMERATOR),
				(remainder * SAFETY_NUMERATOR) / SAFETY_DENOMINATOR);
	}

	static long defaultCommitMaxBytes(long maxAdjacencyBytes) {
		if (maxAdjacencyBytes < 0L) {
			throw new IllegalArgumentException("maxAdjacencyBytes must not be negative: " + maxAdjacencyBytes);
		}
		// Clamps budget/1000 to [8 MiB, 64 MiB]. A zero budget gives 8 MiB, and 100 GiB gives
		// 107374182, which is capped to 64 MiB.
		return Math.min(DEFAULT_COMMIT_CAP_CEILING_BYTES,
				Math.max(COMMIT_CAP_FLOOR_BYTES, maxAdjacencyBytes / COMMIT_FRACTION_DIVISOR));
	}

	static long absoluteCommitMaxBytes(long maxAdjacencyBytes) {
		if (maxAdjacencyBytes < 0L) {
			throw new IllegalArgumentException("maxAdjacencyBytes must not be negative: " + maxAdjacencyBytes);
		}
		// Clamps budget/100 to [8 MiB, 2 GiB]. This serves as both the backlog default and the
		// upper limit for an explicit commit cap.
		return Math.min(ABSOLUTE_COMMIT_CAP_CEILING_BYTES,
				Math.max(COMMIT_CAP_FLOOR_BYTES, maxAdjacencyBytes / ABSOLUTE_COMMIT_FRACTION_DIVISOR));
	}

	/**
	 * An explicit value may exceed the 64 MiB default ceiling, as long as it is positive and
	 * within the absolute cap for the same budget.
	 */
	static long resolveCommitMaxBytes(String explicitValue, long maxAdjacencyBytes) {
		if (explicitValue == null || explicitValue.isEmpty()) {
			return defaultCommitMaxBytes(maxAdjacencyBytes);
		}
		long parsed;
		try {
			// Surrounding spaces are accepted. Text that is not a valid long, including anything
			// above Long.MAX_VALUE, is rethrown as IllegalArgumentException with the cause
			// attached.
			parsed = Long.parseLong(explicitValue.trim());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException(
					"Invalid " + COMMIT_MAX_BYTES_PROPERTY + " value: " + explicitValue, e);
		}
		if (parsed <= 0L) {
			throw new IllegalArgumentException(
					COMMIT_MAX_BYTES_PROPERTY + " must be positive when set explicitly: " + parsed);
		}
		long ceiling = absoluteCommitMaxBytes(maxAdjacencyBytes);
		if (parsed > ceiling) {
			throw new IllegalArgumentException(COMMIT_MAX_BYTES_PROPERTY
					+ " must not exceed the absolute ceiling " + ceiling + ": " + parsed);
		}
		return parsed;
	}

	/**
	 * Shared pattern for numeric tunables: absent or empty gives the default, trimmed text must
	 * parse, and zero or negative values are rejected.
	 */
	private static long positiveLongProperty(UnaryOperator<String> properties, String name,
			long defaultValue) {
		String value = properties.apply(name);
		if (value == null || value.isEmpty()) {
			return defaultValue;
		}
		long parsed;
		try {
			parsed = Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Invalid " + name + " value: " + value, e);
		}
		if (parsed <= 0L) {
			throw new IllegalArgumentException(name + " must be positive: " + parsed);
		}
		return parsed;
	}

	/**
	 * Unlike Boolean.parseBoolean, only case-insensitive true or false is accepted. Values such as
	 * "yes" or "1" throw instead of reading as false.
	 */
	private static boolean booleanProperty(UnaryOperator<String> properties, String name,
			boolean defaultValue) {
		String value = properties.apply(name);
		if (value == null || value.isEmpty()) {
			return defaultValue;
		}
		String trimmed = value.trim();
		if (trimmed.equalsIgnoreCase("true")) {
			return true;
		}
		if (trimmed.equalsIgnoreCase("false")) {
			return false;
		}
		throw new IllegalArgumentException("Invalid " + name + " value: " + value);
	}

	/**
	 * Both bounds are inclusive. For example, maxDeltaGenerations accepts 1 through 64.
	 */
	private static int boundedIntProperty(UnaryOperator<String> properties, String name, int defaultValue,
			int min, int max) {
		String value = properties.apply(name);
		if (value == null || value.isEmpty()) {
			return defaultValue;
		}
		int parsed;
		try {
			parsed = Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Invalid " + name + " value: " + value, e);
		}
		if (parsed < min || parsed > max) {
			throw new IllegalArgumentException(name + " must be in [" + min + ", " + max + "]: "
					+ parsed);
		}
		return parsed;
	}

	DirectAdjacencyMode mode() {
		return mode;
	}

	DirectAdjacencyCoverage coverage() {
		return coverage;
	}

	Set<IRI> selectedPredicates() {
		return selectedPredicates;
	}

	boolean buildOnStart() {
		return buildOnStart;
	}

	long requestedMaxBytes() {
		return requestedMaxBytes;
	}

	long memoryLimitBytes() {
		return memoryLimitBytes;
	}

	long effectiveMaxBytes() {
		return effectiveMaxBytes;
	}

	/**
	 * Always 86% of effectiveMaxBytes, rounded down. It is 0 for the disabled instance.
	 */
	long steadyLimitBytes() {
		return steadyLimitBytes;
	}

	/**
	 * True only when an enabled mode ended up with an effective budget below MIN_EXPLICIT_BYTES.
	 */
	boolean memoryRefused() {
		return memoryRefused;
	}

	/**
	 * Either the explicit property or the clamped default. It is 0 when disabled.
	 */
	long commitMaxBytes() {
		return commitMaxBytes;
	}

	long backlogMaxBytes() {
		return backlogMaxBytes;
	}

	long sealWarnMillis() {
		return sealWarnMillis;
	}

	int maxDeltaGenerations() {
		return maxDeltaGenerations;
	}

	long supernodeEdges() {
		return supernodeEdges;
	}

	long supernodeChunkEdges() {
		return supernodeChunkEdges;
	}

	long supernodeTargetBytes() {
		return supernodeTargetBytes;
	}

	int buildThreads() {
		return buildThreads;
	}

	long buildTargetMillis() {
		return buildTargetMillis;
	}

	long buildRetryMillis() {
		return buildRetryMillis;
	}

	long shadowSampleEvery() {
		return shadowSampleEvery;
	}

	boolean nodePredicateProjectionEnabled() {
		return nodePredicateProjectionEnabled;
	}

	/**
	 * Always false when outgoing projection is off, whatever its own property says.
	 */
	boolean nodePredicateProjectionIncomingEnabled() {
		return nodePredicateProjectionIncomingEnabled;
	}

	boolean synchronousMaintenance() {
		return synchronousMaintenance;
	}

	boolean failOnMaintenanceError() {
		return failOnMaintenanceError;
	}
}
