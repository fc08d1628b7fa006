package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.Sail;
import org.eclipse.rdf4j.sail.StackableSail;
import org.eclipse.rdf4j.sail.lmdb.LmdbStore;

/**
 * Catalog of the strategy tags the LMDB native query engine can be forced to use, with a description for each.
 *
 * <p>
 * The {@link #NOT_ACTIVATED} tag is not a member of {@link #names()}.
 */
@Experimental
public final class LmdbNativeForceableStrategies {

	/**
	 * One entry in the forceable-strategy catalog.
	 *
	 * @param name        short forcing tag (e.g. {@code prefixRun}, {@code irKernel})
	 * @param description human-readable description of what the strategy does
	 */
	@Experimental
	public record Strategy(String name, String description) {
	}

	/**
	 * The tag that means nothing was forced.
	 */
	public static final String NOT_ACTIVATED = "NOT_ACTIVATED";

	/**
	 * Built once when the class loads and never changed afterwards.
	 */
	private static final Map<String, String> DESCRIPTIONS = buildDescriptions();

	private LmdbNativeForceableStrategies() {
	}

	private static Map<String, String> buildDescriptions() {
		// Insertion order defines catalog order for names() and list(). A tag becomes forceable
		// and describable only by being added here.
		Map<String, String> d = new LinkedHashMap<>();
		d.put("prefixRun", "Walks one index position per distinct value of a leading pattern instead "
				+ "of enumerating every row.");
		d.put("orderedDistinct", "Deduplicates using the natural order of an index scan instead of a "
				+ "hash-based DISTINCT.");
		d.put("wcoj", "Worst-case-optimal (leapfrog) join across multiple patterns.");
		d.put("packedFtree", "Row production backed by the packed f-tree specialist structure.");
		d.put("factorizedRows", "Factorized (non-materializing) row production for multi-pattern joins.");
		d.put("batch", "Batched row production over one or more join patterns.");
		d.put("wildcardPredicateBatch",
				"Batched row production specialized for a wildcard (unbound) predicate.");
		d.put("wildcardPredicateReduced",
				"Reduced-cost variant of wildcard-predicate batching, used by both row and aggregate dispatch.");
		d.put("parallelPipelines", "Row production split across parallel worker pipelines.");
		d.put("adaptiveFilterPlacement",
				"Row production with filters adaptively re-placed within the join order.");
		d.put("nestedLoop", "The generic nested-loop fallback; always available, so forcing it never "
				+ "fails for lack of a candidate.");

		d.put("irKernel", "Compiled (Janino) whole-stage code for row production.");
		d.put("irKernelInterpreted", "Interpreted execution of the same lowered row-production plan "
				+ "as irKernel, used when compiled code generation is unavailable or not yet ready.");
		d.put("irKernelWildcard",
				"Compiled row-production kernel specialized for a wildcard predicate.");
		d.put("irKernelWildcardInterpreted",
				"Interpreted execution of irKernelWildcard.");
		d.put("irKernelParallel", "Morsel-parallel rung of irKernel.");
		d.put("irKernelParallelInterpreted",
				"Morsel-parallel rung of irKernelInterpreted.");
		d.put("irKernelDistinct",
				"Row-production kernel that sinks DISTINCT into the same cursor as row emission.");
		d.put("irKernelDistinctInterpreted",
				"Interpreted execution of irKernelDistinct.");
		d.put("irKernelDistinctParallel", "Morsel-parallel rung of irKernelDistinct.");
		d.put("irKernelDistinctParallelInterpreted",
				"Morsel-parallel rung of irKernelDistinctInterpreted.");
		d.put("orderedFactorizedSort",
				"Factorized ORDER BY without a LIMIT, avoiding materialization of Cartesian rows before sorting.");
		d.put("orderedFactorizedTopK",
				"Factorized ORDER BY + LIMIT, keeping only the top-K rows while scanning.");

		d.put("indexedCount", "Scalar row counts over a statement pattern using exact source cardinalities.");

		d.put("adjacencyAggregate", "Aggregation answered directly from the in-memory adjacency index.");

		d.put("existsIntersection",
				"Aggregation answered structurally from an EXISTS-style set intersection.");

		d.put("prefixRunGroups", "GROUP BY answered via prefix-run enumeration.");

		d.put("orderedDistinctGroups", "GROUP BY answered using an order-aware DISTINCT plan.");

		d.put("packedFtreeAggregate", "Aggregation backed by the packed f-tree specialist structure.");

		d.put("factorizedTail",
				"Factorized (non-materializing) aggregation over a multi-pattern join.");

		d.put("parallelAggregation", "Aggregation split across parallel workers.");
		d.put("janinoAggregate",
				"Compiled (Janino) whole-stage code for aggregation.");
		d.put("orderedSinglePatternGroups",
				"GROUP BY over a single pattern, answered using index order instead of a hash table.");
		d.put("irAggregate",
				"Compiled (Janino) whole-stage code for aggregation (IR kernel).");
		d.put("irAggregateInterpreted",
				"Interpreted execution of the same lowered aggregation plan as irAggregate.");
		d.put("irAggregateWildcard",
				"Compiled aggregation kernel specialized for a wildcard predicate.");
		d.put("irAggregateWildcardInterpreted",
				"Interpreted execution of irAggregateWildcard.");
		d.put("irAggregateParallel", "Morsel-parallel rung of irAggregate.");
		d.put("irAggregateParallelInterpreted",
				"Morsel-parallel rung of irAggregateInterpreted.");
		return Collections.unmodifiableMap(d);
	}

	/**
	 * Names of all forceable strategies, in catalog order. The returned set is unmodifiable.
	 */
	public static Set<String> names() {
		// A key-set view of an unmodifiable map, so callers cannot add or remove tags.
		return DESCRIPTIONS.keySet();
	}

	/** All forceable strategies, in catalog order. */
	public static List<Strategy> list() {
		List<Strategy> strategies = new ArrayList<>(DESCRIPTIONS.size());
		// A new list is built on each call, in catalog order.
		DESCRIPTIONS.forEach((name, description) -> strategies.add(new Strategy(name, description)));
		return Collections.unmodifiableList(strategies);
	}

	/**
	 * The full catalog when the chain of stacked sails reaches an {@link LmdbStore} with the native query engine
	 * enabled; otherwise an empty list.
	 */
	public static List<Strategy> list(Sail sail) {
		// Identity set, so a cycle in the base-sail chain ends the walk instead of looping,
		// whatever equals() the sails define.
		Set<Sail> visited = Collections.newSetFromMap(new IdentityHashMap<>());
		while (sail != null && visited.add(sail)) {
			if (sail instanceof LmdbStore) {
				// The first LmdbStore found decides the result. Nothing below it is examined.
				return ((LmdbStore) sail).isNativeQueryEngineEnabled() ? list() : List.of();
			}
			// A sail that is not stackable ends the walk with an empty list.
			sail = sail instanceof StackableSail ? ((StackableSail) sail).getBaseSail() : null;
		}
		return List.of();
	}

	/**
	 * Description for a known tag, or {@code null} when the tag is not in {@link #names()}, as for
	 * {@link #NOT_ACTIVATED}.
	 */
	public static String describe(String tag) {
		// Returns null for any unknown tag, including a null tag.
		return DESCRIPTIONS.get(tag);
	}

	/** {@code true} iff {@link #describe(String)} would return a non-null description. */
	public static boolean isForceable(String tag) {
		// Tags are matched exactly and case-sensitively.
		return tag != null && DESCRIPTIONS.containsKey(tag);
	}

	/**
	 * {@code true} iff {@code tag} is the no-forcing marker: null, blank, or {@link #NOT_ACTIVATED}.
	 */
	public static boolean isNoForcing(String tag) {
		// NOT_ACTIVATED and blank strings are never catalog keys, so no tag is both forceable and
		// a no-forcing marker.
		return tag == null || tag.isBlank() || NOT_ACTIVATED.equals(tag);
	}

}
