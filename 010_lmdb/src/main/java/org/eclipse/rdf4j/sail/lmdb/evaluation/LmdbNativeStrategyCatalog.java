package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Inventory of native strategy tags and the reasons a tag may not be hostable at a given decision point.
 */
final class LmdbNativeStrategyCatalog {

	private LmdbNativeStrategyCatalog() {
	}

	/** All known strategy tags, the forceable ones first. */
	static Set<String> names() {
		// Insertion order keeps the forceable tags first. A tag also listed below is not added
		// twice.
		Set<String> names = new LinkedHashSet<>(LmdbNativeForceableStrategies.names());
		names.addAll(List.of(
				"typeMatrix", "adjacencyCensus", "runCountHistogram", "datatypeHistogram",
				"predicatePlaneGroups", "termDomain",
				"rowTermDomainHash",
				"irAggregateNodeDomainIntersection",
				"irAggregateNodeDomainIntersectionInterpreted",
				"irAggregateTypeMatrix", "irAggregateTypeMatrixInterpreted",
				"irAggregateTypeMatrixParallel", "irAggregateTypeMatrixParallelInterpreted",
				"orderedTopK", "orderedFullSort",
				"bareDirect", "bareExists", "genericFallback",
				"typeMatrix(sidewaysTypeMorsels)",
				"typeMatrix(pageMorsels)"));
		return names;
	}

	/** Returns why the tag cannot be hosted at the given decision point, or {@code null} when no reason applies. */
	static String otherSiteReason(String tag, String point) {
		// Checks run in order and the first match wins. Point matching is a case-sensitive
		// substring test on "GROUP BY" or "ORDER BY".
		if (tag.equals("rowTermDomainHash") && point.contains("GROUP BY")) {
			return "Requires a reusable scalar carrier at the native row-root decision";
		}
		// Tags with a morsel suffix are never hostable here, whatever the point.
		if (tag.startsWith("typeMatrix(")) {
			return "Requires the internal type-matrix morsel dispatch with prepared page statistics";
		}
		// Matches the irAggregate families via "Aggregate", plus the exact tag typeMatrix. A tag
		// such as "typeMatrix(pageMorsels)" has already returned above.
		boolean aggregate = tag.contains("Aggregate") || tag.endsWith("Groups")
				|| tag.equals("factorizedTail") || tag.equals("typeMatrix")
				|| tag.equals("existsIntersection") || tag.equals("parallelAggregation");
		if (aggregate && !point.contains("GROUP BY")) {
			return "Requires a GROUP BY or aggregate decision point";
		}
		// For example, orderedTopK needs ORDER BY. orderedDistinct and orderedDistinctGroups do
		// not.
		if (tag.startsWith("ordered") && !tag.contains("Distinct") && !tag.endsWith("Groups")
				&& !point.contains("ORDER BY")) {
			return "Requires an ORDER BY decision point";
		}
		if (tag.equals("bareExists")) {
			return "Requires a direct boolean existence probe";
		}
		if (tag.equals("bareDirect")) {
			return "Requires a basic graph pattern entered with runtime bindings";
		}
		if (tag.equals("genericFallback")) {
			return "The native compiler owns this decision; generic hosting is not required";
		}
		return null;
	}
}
