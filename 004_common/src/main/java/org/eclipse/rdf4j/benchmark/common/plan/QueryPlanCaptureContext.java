/*
 * Holds the settings for capturing a query plan: output directory, query id, text and benchmark
 * name, extra metadata, a feature flag collector, an optional TupleExpr renderer, the explanation
 * levels to capture in order, and the levels marked as IR-rendered. Instances come only from
 * Builder, which starts from defaults, takes chained overrides and produces an unmodifiable
 * context through build(). The context copies the builder's collections, so later builder calls
 * leave an existing context unchanged.
 */
package org.eclipse.rdf4j.benchmark.common.plan;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.explanation.Explanation;

@Experimental
public final class QueryPlanCaptureContext {

	/**
	 * Read when each Builder is created, to set its default outputDirectory; a relative value
	 * resolves against the working directory.
	 */
	public static final String OUTPUT_DIRECTORY_PROPERTY = "rdf4j.query.plan.capture.outputDir";
	public static final String METADATA_PROPERTY_PREFIX = "rdf4j.query.plan.capture.metadata.";

	private final Path outputDirectory;
	private final String queryId;
	private final String queryString;
	private final String benchmark;
	private final Map<String, String> metadata;
	private final FeatureFlagCollector featureFlagCollector;
	private final Function<TupleExpr, String> tupleExprRenderer;
	private final List<Explanation.Level> levels;
	private final Set<Explanation.Level> irRenderedLevels;

	private QueryPlanCaptureContext(Builder builder) {
		this.outputDirectory = builder.outputDirectory;
		this.queryId = builder.queryId;
		this.queryString = builder.queryString;
		this.benchmark = builder.benchmark;
		this.metadata = Collections.unmodifiableMap(new LinkedHashMap<>(builder.metadata));
		this.featureFlagCollector = builder.featureFlagCollector;
		this.tupleExprRenderer = builder.tupleExprRenderer;
		this.levels = Collections.unmodifiableList(new ArrayList<>(builder.levels));
		// Empty input maps to the shared immutable empty set; otherwise the EnumSet copy iterates
		// in enum declaration order.
		if (builder.irRenderedLevels.isEmpty()) {
			this.irRenderedLevels = Collections.emptySet();
		} else {
			this.irRenderedLevels = Collections.unmodifiableSet(EnumSet.copyOf(builder.irRenderedLevels));
		}
	}

	public static Builder builder() {
		return new Builder();
	}

	public Path getOutputDirectory() {
		return outputDirectory;
	}

	public String getQueryId() {
		return queryId;
	}

	public String getQueryString() {
		return queryString;
	}

	public String getBenchmark() {
		return benchmark;
	}

	public Map<String, String> getMetadata() {
		return metadata;
	}

	public FeatureFlagCollector getFeatureFlagCollector() {
		return featureFlagCollector;
	}

	public Function<TupleExpr, String> getTupleExprRenderer() {
		return tupleExprRenderer;
	}

	public List<Explanation.Level> getLevels() {
		return levels;
	}

	public Set<Explanation.Level> getIrRenderedLevels() {
		return irRenderedLevels;
	}

	@Experimental
	public static final class Builder {
		/**
		 * Resolved when the Builder is created, so setting the system property afterwards only
		 * affects builders created later.
		 */
		private Path outputDirectory = Paths.get(System.getProperty(OUTPUT_DIRECTORY_PROPERTY,
				"testsuites/benchmark/src/main/resources/plan"));
		private String queryId = "query";
		/**
		 * queryString, benchmark and tupleExprRenderer have no default and stay null unless they
		 * are set.
		 */
		private String queryString;
		private String benchmark;
		private final LinkedHashMap<String, String> metadata = new LinkedHashMap<>();
		private FeatureFlagCollector featureFlagCollector = new FeatureFlagCollector();
		private Function<TupleExpr, String> tupleExprRenderer;
		/**
		 * Default capture order is Unoptimized, Optimized, Telemetry; levels() replaces the whole
		 * list and keeps the caller's order and any duplicates.
		 */
		private final List<Explanation.Level> levels = new ArrayList<>(
				List.of(Explanation.Level.Unoptimized, Explanation.Level.Optimized, Explanation.Level.Telemetry));
		/**
		 * By default only Optimized and Telemetry are IR-rendered; nothing requires this set to be
		 * a subset of levels.
		 */
		private final EnumSet<Explanation.Level> irRenderedLevels = EnumSet.of(
				Explanation.Level.Optimized,
				Explanation.Level.Telemetry);

		private Builder() {
		}

		public Builder outputDirectory(Path outputDirectory) {
			this.outputDirectory = Objects.requireNonNull(outputDirectory, "outputDirectory");
			return this;
		}

		public Builder queryId(String queryId) {
			Objects.requireNonNull(queryId, "queryId");
			if (queryId.isBlank()) {
				throw new IllegalArgumentException("queryId must not be blank");
			}
			this.queryId = queryId;
			return this;
		}

		public Builder queryString(String queryString) {
			this.queryString = queryString;
			return this;
		}

		public Builder benchmark(String benchmark) {
			this.benchmark = benchmark;
			return this;
		}

		public Builder addMetadata(String key, String value) {
			Objects.requireNonNull(key, "key");
			// A null value is stored as the same <null> marker FeatureFlagCollector uses, so
			// metadata never holds null values; re-adding a key overwrites its value but keeps its
			// first position.
			metadata.put(key, value == null ? FeatureFlagCollector.NULL_VALUE : value);
			return this;
		}

		public Builder addMetadata(Map<String, String> metadataMap) {
			Objects.requireNonNull(metadataMap, "metadataMap");
			metadataMap.forEach(this::addMetadata);
			return this;
		}

		public Builder addMetadataFromSystemProperties(String prefix) {
			Objects.requireNonNull(prefix, "prefix");
			TreeSet<String> names = new TreeSet<>();
			System.getProperties().stringPropertyNames().stream()
					.filter(name -> name.startsWith(prefix))
					.forEach(names::add);
			// Keys lose the prefix and are added in sorted order, for example prefix "a." with
			// property "a.store=x" adds key "store" with value "x"; a property named exactly as
			// the prefix gives an empty key.
			names.forEach(name -> addMetadata(name.substring(prefix.length()), System.getProperty(name)));
			return this;
		}

		public Builder featureFlagCollector(FeatureFlagCollector featureFlagCollector) {
			this.featureFlagCollector = Objects.requireNonNull(featureFlagCollector, "featureFlagCollector");
			return this;
		}

		public Builder tupleExprRenderer(Function<TupleExpr, String> tupleExprRenderer) {
			this.tupleExprRenderer = Objects.requireNonNull(tupleExprRenderer, "tupleExprRenderer");
			return this;
		}

		public Builder levels(List<Explanation.Level> levels) {
			Objects.requireNonNull(levels, "levels");
			if (levels.isEmpty()) {
				throw new IllegalArgumentException("At least one explanation level is required");
			}
			this.levels.clear();
			this.levels.addAll(levels);
			return this;
		}

		public Builder irRenderedLevels(Set<Explanation.Level> irRenderedLevels) {
			Objects.requireNonNull(irRenderedLevels, "irRenderedLevels");
			// Replaces rather than merges; an empty set is allowed and means no level is
			// IR-rendered.
			this.irRenderedLevels.clear();
			this.irRenderedLevels.addAll(irRenderedLevels);
			return this;
		}

		public QueryPlanCaptureContext build() {
			// levels() already refuses an empty list and the default list is non-empty, so this
			// keeps the rule that every built context has at least one level.
			if (levels.isEmpty()) {
				throw new IllegalStateException("No explanation levels configured");
			}
			return new QueryPlanCaptureContext(this);
		}
	}
}
