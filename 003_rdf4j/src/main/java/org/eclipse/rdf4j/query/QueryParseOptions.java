package org.eclipse.rdf4j.query;

import java.io.Serializable;
import java.util.Objects;

/**
 * The aspects of query-parsing that can be controlled.
 */
public record QueryParseOptions(boolean blankNodeReferences, GraphAlgebraMode graphAlgebraMode) implements Serializable {

	/**
	 * Serialized form is pinned to version 0.
	 */
	private static final long serialVersionUID = 0L;

	/**
	 * Algebra layer used when a native RDF* query contains a named-graph clause.
	 *
	 * @deprecated algebra selection now follows each GRAPH clause.
	 */
	@Deprecated(since = "6.2.0", forRemoval = true)
	public enum GraphAlgebraMode {
		/** Leave the choice to the consumer. */
		AUTO,
		/** Preserve the historical SPARQL-star GRAPH behavior. */
		LEGACY,
		/** Use the canonical graph-element GRAPH layer. */
		GRAPH
	}

	/**
	 * Leaves the graph algebra mode to be resolved later, as AUTO.
	 */
	public QueryParseOptions(boolean blankNodeReferences) {
		this(blankNodeReferences, GraphAlgebraMode.AUTO);
	}

	/**
	 * Defaults a missing graph algebra mode to AUTO.
	 *
	 * @deprecated algebra selection now follows each GRAPH clause.
	 */
	@Deprecated(since = "6.2.0", forRemoval = true)
	public QueryParseOptions {
		// A null mode is normalized to AUTO, so graphAlgebraMode() never returns null.
		if (graphAlgebraMode == null) {
			graphAlgebraMode = GraphAlgebraMode.AUTO;
		}
	}

	/**
	 * Return the declared graph algebra compatibility setting.
	 *
	 * @deprecated algebra selection now follows each GRAPH clause.
	 */
	@Deprecated(since = "6.2.0", forRemoval = true)
	public GraphAlgebraMode graphAlgebraMode() {
		return graphAlgebraMode;
	}

	/**
	 * The Default {@link QueryParseOptions} options.
	 */
	public static final QueryParseOptions DEFAULT = new QueryParseOptions(true);

	/**
	 * Alternative {@link QueryParseOptions} options that are more strict compared to
	 * {@link QueryParseOptions#DEFAULT}
	 */
	public static final QueryParseOptions STRICT = new QueryParseOptions(false);

	/**
	 * Return an option set with the requested blank-node reference support.
	 */
	public QueryParseOptions withBlankNodeReferences(boolean allowed) {
		// Unchanged settings return this instance. Otherwise the graph algebra mode is carried
		// over unchanged.
		return allowed == blankNodeReferences ? this : new QueryParseOptions(allowed, graphAlgebraMode);
	}

	/**
	 * Return an option set with the requested graph algebra compatibility setting.
	 *
	 * @deprecated algebra selection now follows each GRAPH clause.
	 */
	@Deprecated(since = "6.2.0", forRemoval = true)
	public QueryParseOptions withGraphAlgebraMode(GraphAlgebraMode mode) {
		Objects.requireNonNull(mode);
		return mode == graphAlgebraMode ? this : new QueryParseOptions(blankNodeReferences, mode);
	}

	/**
	 * Resolve only legacy AUTO. Explicit compatibility settings are authoritative.
	 *
	 * @deprecated algebra selection now follows each GRAPH clause.
	 */
	@Deprecated(since = "6.2.0", forRemoval = true)
	public QueryParseOptions resolveGraphAlgebraMode(GraphAlgebraMode defaultMode) {
		Objects.requireNonNull(defaultMode);
		// AUTO as a fallback would leave the mode unresolved, so only LEGACY or GRAPH is accepted.
		if (defaultMode == GraphAlgebraMode.AUTO) {
			throw new IllegalArgumentException("A concrete GRAPH algebra fallback is required");
		}
		// Only AUTO is replaced. For example, LEGACY with fallback GRAPH stays LEGACY.
		return graphAlgebraMode == GraphAlgebraMode.AUTO
				? withGraphAlgebraMode(defaultMode)
				: this;
	}
}
