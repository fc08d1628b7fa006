package org.eclipse.rdf4j.query;

import java.util.Objects;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Local query-execution policy an engine can establish for one preparation and reuse across the preparation's
 * connection-owned executions.
 */
public final class QueryExecutionPolicy {

	/** Graph-element join optimization command. */
	@Experimental
	public enum GraphJoinOptimization {
		/** Preserve both explicit restrictions and the connection's dataset-derived standard scope. */
		OFF,
		/** Compile a fixed dataset-derived graph scope when it can be established safely at the preparation's root. */
		AUTO,
		/** Fail unless a fixed, narrowing graph restriction is explicitly present. */
		REQUIRE_RESTRICTED,
		/** Drop both explicit restrictions and the connection's dataset-derived standard scope. */
		FORCE_INDEPENDENT
	}

	/**
	 * Graph-element scope command for the preparation.
	 *
	 * @deprecated Use {@link GraphJoinOptimization}.
	 */
	@Deprecated(since = "6.2.0")
	@Experimental
	public enum GraphRestrictionMode {
		/** Preserve both explicit restrictions and the connection's dataset-derived standard scope. */
		OFF,
		/** Compile a fixed dataset-derived graph scope when it can be established safely at the preparation's root. */
		AUTO,
		/** Fail unless a fixed, narrowing graph restriction is explicitly present. */
		REQUIRE_RESTRICTED,
		/** Drop both explicit restrictions and the connection's dataset-derived standard scope. */
		FORCE_INDEPENDENT
	}

	/** The standard policy with {@link GraphJoinOptimization#AUTO}. */
	public static final QueryExecutionPolicy DEFAULT = new QueryExecutionPolicy(false,
			GraphJoinOptimization.AUTO);

	/** The experimental policy: optimizations enabled and {@link GraphJoinOptimization#AUTO}. */
	public static final QueryExecutionPolicy EXPERIMENTAL = new QueryExecutionPolicy(true,
			GraphJoinOptimization.AUTO);

	private final boolean experimentalQueryOptimizations;
	private final GraphJoinOptimization graphJoinOptimization;

	private QueryExecutionPolicy(boolean experimentalQueryOptimizations,
			GraphJoinOptimization graphJoinOptimization) {
		this.experimentalQueryOptimizations = experimentalQueryOptimizations;
		// A null command is rejected, so every policy carries a concrete GraphJoinOptimization.
		this.graphJoinOptimization = Objects.requireNonNull(graphJoinOptimization);
	}

	/** Return the value-cached policy with the requested global optimization state. */
	public static QueryExecutionPolicy of(boolean experimentalQueryOptimizations) {
		// Both cached policies use AUTO, so a policy from of() always starts with AUTO.
		return experimentalQueryOptimizations ? EXPERIMENTAL : DEFAULT;
	}

	public boolean experimentalQueryOptimizations() {
		return experimentalQueryOptimizations;
	}

	/** Return the preparation's graph-element join optimization command. */
	@Experimental
	public GraphJoinOptimization graphJoinOptimization() {
		return graphJoinOptimization;
	}

	/** Return the value-cached policy with the requested graph-element join optimization. */
	@Experimental
	public QueryExecutionPolicy withGraphJoinOptimization(GraphJoinOptimization graphJoinOptimization) {
		// An unchanged command returns this instance without allocating.
		if (this.graphJoinOptimization == graphJoinOptimization) {
			return this;
		}

		// Reuse the cached DEFAULT or EXPERIMENTAL instance when it already has the requested
		// command. For example, EXPERIMENTAL with OFF allocates, and then switching back to AUTO
		// returns EXPERIMENTAL again. The cached instance has the same experimental flag, so the
		// swap keeps that flag.
		QueryExecutionPolicy standard = of(experimentalQueryOptimizations);
		return standard.graphJoinOptimization == graphJoinOptimization
				? standard
				: new QueryExecutionPolicy(experimentalQueryOptimizations, graphJoinOptimization);
	}

	/**
	 * Return the preparation's graph-element scope command.
	 *
	 * @deprecated Use {@link #graphJoinOptimization()}.
	 */
	@Deprecated(since = "6.2.0")
	@Experimental
	public GraphRestrictionMode graphRestrictionMode() {
		// The deprecated enum is mapped by constant name. Both enums must keep identical constant
		// names, or valueOf throws IllegalArgumentException.
		return GraphRestrictionMode.valueOf(graphJoinOptimization.name());
	}

	/**
	 * Return the value-cached policy with the requested graph-element scope command.
	 *
	 * @deprecated Use {@link #withGraphJoinOptimization(GraphJoinOptimization)}.
	 */
	@Deprecated(since = "6.2.0")
	@Experimental
	public QueryExecutionPolicy withGraphRestrictionMode(GraphRestrictionMode graphRestrictionMode) {
		Objects.requireNonNull(graphRestrictionMode);
		// Null is rejected before the name lookup, so the caller gets a NullPointerException
		// rather than a failure inside valueOf.
		return withGraphJoinOptimization(GraphJoinOptimization.valueOf(graphRestrictionMode.name()));
	}
}
