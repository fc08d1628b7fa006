/*
 * Holds one captured query plan as mutable bean properties that a JSON mapper can fill and write
 * through the getters and setters. The three maps start as empty insertion-ordered maps, so
 * entries come back in the order they were put.
 */
package org.eclipse.rdf4j.benchmark.common.plan;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Plain JSON data transfer object for one captured query: the query, its unoptimized fingerprint, run metadata,
 * feature flags and one {@link QueryPlanExplanation} per explanation level, keyed by the lower-case level name.
 */
@Experimental
public class QueryPlanSnapshot {

	private String formatVersion;
	private String capturedAt;
	private String queryId;
	private String queryString;
	private String unoptimizedFingerprint;
	private Map<String, String> metadata = new LinkedHashMap<>();
	private Map<String, String> featureFlags = new LinkedHashMap<>();
	private Map<String, QueryPlanExplanation> explanations = new LinkedHashMap<>();

	public String getFormatVersion() {
		return formatVersion;
	}

	public void setFormatVersion(String formatVersion) {
		this.formatVersion = formatVersion;
	}

	public String getCapturedAt() {
		return capturedAt;
	}

	public void setCapturedAt(String capturedAt) {
		this.capturedAt = capturedAt;
	}

	public String getQueryId() {
		return queryId;
	}

	public void setQueryId(String queryId) {
		this.queryId = queryId;
	}

	public String getQueryString() {
		return queryString;
	}

	public void setQueryString(String queryString) {
		this.queryString = queryString;
	}

	public String getUnoptimizedFingerprint() {
		return unoptimizedFingerprint;
	}

	public void setUnoptimizedFingerprint(String unoptimizedFingerprint) {
		this.unoptimizedFingerprint = unoptimizedFingerprint;
	}

	/**
	 * Getters hand out the stored map itself, so callers add entries by putting into it rather
	 * than through a setter.
	 */
	public Map<String, String> getMetadata() {
		return metadata;
	}

	/**
	 * Replaces the map outright, including with null or with a map whose iteration order differs
	 * from the default.
	 */
	public void setMetadata(Map<String, String> metadata) {
		this.metadata = metadata;
	}

	public Map<String, String> getFeatureFlags() {
		return featureFlags;
	}

	public void setFeatureFlags(Map<String, String> featureFlags) {
		this.featureFlags = featureFlags;
	}

	/**
	 * The capture test reads the optimized level from this map by the key optimized.
	 */
	public Map<String, QueryPlanExplanation> getExplanations() {
		return explanations;
	}

	public void setExplanations(Map<String, QueryPlanExplanation> explanations) {
		this.explanations = explanations;
	}
}
