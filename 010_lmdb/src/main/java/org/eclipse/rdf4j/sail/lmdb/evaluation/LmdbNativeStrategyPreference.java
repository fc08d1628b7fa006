/*
 * Ranks strategy tags by their position in a fixed preference list and sorts families into
 * overlapping membership groups. rank looks up the exact tag first, then the tag with its
 * parenthesized suffix stripped, and returns Integer.MAX_VALUE for null or unknown tags. prefers
 * builds on rank, so an unranked candidate never wins. The family predicates are independent
 * string tests. structuralSpecialistFamily and mustTryFamily both include the set from
 * boundedSpecialistFamily, while the serial and parallel IR sets split engineIrFamily's set apart
 * from janinoAggregate.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Shared selection rank for code-owned evaluation strategies. The lower-ranked name is preferred.
 */
@Experimental
final class LmdbNativeStrategyPreference {

	/**
	 * Preference order for code-owned strategies, most preferred first. Tags with a parenthesized suffix rank as their
	 * base tag.
	 */
	private static final String[] ORDER = {
			"adjacencyCensus", "runCountHistogram", "datatypeHistogram", "predicatePlaneGroups",
			"irAggregateTypeMatrixParallel", "irAggregateTypeMatrixParallelInterpreted",
			"irAggregateTypeMatrix", "irAggregateTypeMatrixInterpreted",
			"irAggregateParallel", "irAggregateParallelInterpreted",
			"irAggregateNodeDomainIntersection", "irAggregateNodeDomainIntersectionInterpreted",
			"irAggregateWildcard", "irAggregateWildcardInterpreted",
			"irAggregate", "irAggregateInterpreted",
			"irKernelDistinctParallel", "irKernelDistinctParallelInterpreted",
			"irKernelDistinct", "irKernelDistinctInterpreted",
			"irKernelParallel", "irKernelParallelInterpreted",
			"irKernelWildcard", "irKernelWildcardInterpreted",
			"irKernel", "irKernelInterpreted",
			"existsIntersection", "typeMatrix",
			"indexedCount", "janinoAggregate", "adjacencyAggregate",
			"prefixRunGroups", "prefixRun", "wildcardPredicateReduced", "wildcardPredicateBatch",
			"wcoj", "packedFtreeAggregate",
			"orderedDistinctGroups", "orderedDistinct",
			"orderedSinglePatternGroups",
			"orderedFactorizedTopK", "orderedFactorizedSort",
			"factorizedTail", "factorizedRows",
			"batch", "parallelAggregation", "parallelPipelines", "chunkPipeline",
			"packedFtree", "adaptiveFilterPlacement", "nestedLoop"
	};

	/**
	 * Immutable map from each ORDER entry to its index, built once when the class loads.
	 */
	private static final Map<String, Integer> RANKS = buildRanks();

	private LmdbNativeStrategyPreference() {
	}

	/**
	 * A name listed twice would keep its later index, because put overwrites the earlier one.
	 */
	private static Map<String, Integer> buildRanks() {
		Map<String, Integer> ranks = new HashMap<>();
		for (int i = 0; i < ORDER.length; i++) {
			ranks.put(ORDER[i], i);
		}
		return Map.copyOf(ranks);
	}

	/** Lower means more preferred; unknown names rank last. */
	static int rank(String tag) {
		if (tag == null) {
			return Integer.MAX_VALUE;
		}
		Integer direct = RANKS.get(tag);
		if (direct != null) {
			return direct;
		}
		// The suffix fallback gives, for example, "typeMatrix(pageMorsels)" the rank of
		// "typeMatrix", which is 27.
		Integer base = RANKS.get(baseTag(tag));
		if (base != null) {
			return base;
		}
		return Integer.MAX_VALUE;
	}

	/** The tag without any parenthesized suffix. */
	static String baseTag(String tag) {
		if (tag == null) {
			return null;
		}
		int paren = tag.indexOf('(');
		// The index must be greater than 0, so a tag that starts with '(' is returned whole rather
		// than as an empty string.
		return paren > 0 ? tag.substring(0, paren) : tag;
	}

	/** True only when the candidate has a known rank strictly lower than the incumbent's. */
	static boolean prefers(String candidate, String incumbent) {
		int candidateRank = rank(candidate);
		int incumbentRank = rank(incumbent);
		// Ties return false. A ranked candidate beats an unknown incumbent, for example
		// prefers("wcoj", "nestedLoop") is true, and prefers(x, null) is true for any ranked x.
		return candidateRank != Integer.MAX_VALUE && candidateRank < incumbentRank;
	}

	/** Families whose structural proof answers the whole query. */
	static boolean answersWholeQueryStructurally(String family) {
		// Uses literal-first equals, so a null family simply yields false.
		return "existsIntersection".equals(family) || "adjacencyAggregate".equals(family);
	}

	/** Families that compute complete-domain counts or histograms. */
	static boolean completeDomainAlgorithmFamily(String family) {
		return "adjacencyCensus".equals(family) || "runCountHistogram".equals(family)
				|| "datatypeHistogram".equals(family) || "predicatePlaneGroups".equals(family);
	}

	/** Bounded specialists plus the prefix-run and ordered-distinct families. */
	static boolean structuralSpecialistFamily(String family) {
		if (family == null) {
			return false;
		}
		// Reuses the bounded set, so the complete-domain families also count as structural
		// specialists here.
		if (boundedSpecialistFamily(family)) {
			return true;
		}
		return switch (family) {
		case "prefixRun", "prefixRunGroups", "orderedDistinct", "orderedDistinctGroups",
				"orderedSinglePatternGroups" ->
			true;
		default -> false;
		};
	}

	/** Engine IR families and bounded specialists. */
	static boolean mustTryFamily(String family) {
		// Neither helper throws on null, so a null family returns false.
		return engineIrFamily(family) || boundedSpecialistFamily(family);
	}

	/** Generic IR entry points, including the Janino aggregate. */
	static boolean engineIrFamily(String family) {
		if (family == null) {
			return false;
		}
		return switch (family) {
		case "irAggregate", "irAggregateInterpreted",
				"irAggregateWildcard", "irAggregateWildcardInterpreted",
				"irAggregateParallel", "irAggregateParallelInterpreted",
				"irAggregateNodeDomainIntersection", "irAggregateNodeDomainIntersectionInterpreted",
				"irAggregateTypeMatrix", "irAggregateTypeMatrixInterpreted",
				"irAggregateTypeMatrixParallel", "irAggregateTypeMatrixParallelInterpreted",
				"irKernel", "irKernelInterpreted",
				"irKernelWildcard", "irKernelWildcardInterpreted",
				"irKernelParallel", "irKernelParallelInterpreted",
				"irKernelDistinctParallel", "irKernelDistinctParallelInterpreted",
				"irKernelDistinct", "irKernelDistinctInterpreted", "janinoAggregate" ->
			true;
		default -> false;
		};
	}

	/**
	 * The second case arm repeats the completeDomainAlgorithmFamily names, which makes those
	 * families bounded as well.
	 */
	private static boolean boundedSpecialistFamily(String family) {
		if (family == null) {
			return false;
		}
		return switch (family) {
		case "wcoj", "packedFtree", "packedFtreeAggregate", "adaptiveFilterPlacement",
				"factorizedRows", "wildcardPredicateReduced" ->
			true;
		case "adjacencyCensus", "runCountHistogram", "datatypeHistogram", "predicatePlaneGroups" ->
			true;
		default -> false;
		};
	}

	/** Parallel IR kernel families. */
	static boolean parallelIrFamily(String family) {
		// Each name is a parallel variant from engineIrFamily; none of them appears in
		// serialIrFamily.
		return "irAggregateParallel".equals(family)
				|| "irAggregateTypeMatrixParallel".equals(family)
				|| "irAggregateTypeMatrixParallelInterpreted".equals(family)
				|| "irAggregateParallelInterpreted".equals(family)
				|| "irKernelParallel".equals(family)
				|| "irKernelParallelInterpreted".equals(family)
				|| "irKernelDistinctParallel".equals(family)
				|| "irKernelDistinctParallelInterpreted".equals(family);
	}

	/** Serial IR kernel families. */
	static boolean serialIrFamily(String family) {
		if (family == null) {
			return false;
		}
		// The non-parallel counterparts of the engine IR families; janinoAggregate is in neither
		// this set nor the parallel one.
		return switch (family) {
		case "irAggregate", "irAggregateInterpreted",
				"irAggregateNodeDomainIntersection", "irAggregateNodeDomainIntersectionInterpreted",
				"irAggregateTypeMatrix", "irAggregateTypeMatrixInterpreted",
				"irAggregateWildcard", "irAggregateWildcardInterpreted",
				"irKernel", "irKernelInterpreted",
				"irKernelWildcard", "irKernelWildcardInterpreted",
				"irKernelDistinct", "irKernelDistinctInterpreted" ->
			true;
		default -> false;
		};
	}
}
