package org.eclipse.rdf4j.sail.lmdb;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;

/**
 * Switches read by high-frequency paths.
 */
@InternalUseOnly
public final class LmdbRuntimeProperties {

	/**
	 * The property is read once, at class load. The feature is on unless the property equals
	 * "false" ignoring case, so leaving it unset enables it.
	 */
	private static final boolean HOT_COUNTERS_ENABLED = !"false"
			.equalsIgnoreCase(System.getProperty("rdf4j.lmdb.hotCounters"));

	private LmdbRuntimeProperties() {
	}

	public static boolean hotCountersEnabled() {
		return HOT_COUNTERS_ENABLED;
	}

	/** Disabled unless the system property is set to true. */
	public static boolean adjacencySynopsisEnabled() {
		return Boolean.parseBoolean(System.getProperty("rdf4j.lmdb.directAdjacency.synopsis.enabled"));
	}
}
