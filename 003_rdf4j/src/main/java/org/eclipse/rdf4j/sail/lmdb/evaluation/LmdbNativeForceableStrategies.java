/*
 * Holds a fixed, ordered catalog of tags the native engine can be forced to use, each with a
 * description, and parses forcing requests against it. A request that is null, blank or
 * NOT_ACTIVATED means no forcing; otherwise options splits it on top-level commas, and forces
 * compares each option with candidate tags through matches. isForceable checks a single tag, which
 * may carry one parenthesized argument. list(Sail) walks a chain of stacked sails to find an
 * LmdbStore. The catalog map is built once when the class initializes and is read-only afterwards.
 */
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
 * Catalog of the strategy tags the native engine can be forced to use, with a short description each.
 */
@Experimental
public final class LmdbNativeForceableStrategies {

	/**
	 * Sentinel token that isNoForcing treats the same as null or blank.
	 */
	public static final String NOT_ACTIVATED = "NOT_ACTIVATED";

	/**
	 * Pairs a tag with its description; list() builds these in catalog order.
	 */
	@Experimental
	public record Strategy(String name, String description) {
	}

	/** True when a forcing token requests automatic strategy selection. */
	public static boolean isNoForcing(String tag) {
		// isBlank also catches whitespace-only tokens such as "  ", so they request automatic
		// selection too.
		return tag == null || tag.isBlank() || NOT_ACTIVATED.equals(tag);
	}

	/**
	 * Built during class initialization, so every lookup and view below sees the same fixed set of
	 * tags.
	 */
	private static final Map<String, String> DESCRIPTIONS = buildDescriptions();

	private LmdbNativeForceableStrategies() {
	}

	private static Map<String, String> buildDescriptions() {
		// A LinkedHashMap keeps insertion order, so names() and list() report tags in the order
		// they are put here; putting a key twice would replace its description but keep its first
		// position.
		Map<String, String> d = new LinkedHashMap<>();
		// Join-root shapes.
		d.put("prefixRun",
				"Walks one index position per distinct value of a leading pattern instead of enumerating every row.");
		d.put("orderedDistinct",
				"Deduplicates using the natural order of an index scan instead of a hash-based DISTINCT.");
		d.put("wcoj", "Worst-case-optimal (leapfrog) join across multiple patterns.");
		d.put("packedFtree", "Row production backed by the packed f-tree specialist structure.");
		d.put("factorizedRows", "Factorized (non-materializing) row production for multi-pattern joins.");
		d.put("batch", "Batched row production over one or more join patterns.");
		d.put("wildcardPredicateBatch", "Batched row production specialized for a wildcard (unbound) predicate.");
		d.put("wildcardPredicateReduced",
				"Reduced-cost variant of wildcard-predicate batching, used by both row and aggregate dispatch.");
		d.put("parallelPipelines", "Row production split across parallel worker pipelines.");
		d.put("adaptiveFilterPlacement", "Row production with filters adaptively re-placed within the join order.");
		d.put("nestedLoop",
				"The generic nested-loop fallback; always available, so forcing it never fails for lack of a candidate.");
		d.put("irKernel", "Compiled (Janino) whole-stage code for row production.");
		d.put("irKernelInterpreted",
				"Interpreted execution of the same lowered row-production plan as irKernel, used when compiled code generation is unavailable or not yet ready.");
		d.put("irKernelWildcard", "Compiled row-production kernel specialized for a wildcard predicate.");
		d.put("irKernelWildcardInterpreted", "Interpreted execution of irKernelWildcard.");
		d.put("irKernelParallel", "Morsel-parallel rung of irKernel.");
		d.put("irKernelParallelInterpreted", "Morsel-parallel rung of irKernelInterpreted.");
		d.put("irKernelDistinct", "Row-production kernel that sinks DISTINCT into the same cursor as row emission.");
		d.put("irKernelDistinctInterpreted", "Interpreted execution of irKernelDistinct.");
		d.put("irKernelDistinctParallel", "Morsel-parallel rung of irKernelDistinct.");
		d.put("irKernelDistinctParallelInterpreted", "Morsel-parallel rung of irKernelDistinctInterpreted.");
		d.put("orderedFactorizedSort",
				"Factorized ORDER BY without a LIMIT, avoiding materialization of Cartesian rows before sorting.");
		d.put("orderedFactorizedTopK", "Factorized ORDER BY + LIMIT, keeping only the top-K rows while scanning.");
		// Aggregate shapes.
		d.put("indexedCount", "Scalar row counts over a statement pattern using exact source cardinalities.");
		d.put("adjacencyAggregate", "Aggregation answered directly from the in-memory adjacency index.");
		d.put("existsIntersection", "Aggregation answered structurally from an EXISTS-style set intersection.");
		d.put("prefixRunGroups", "GROUP BY answered via prefix-run enumeration.");
		d.put("orderedDistinctGroups", "GROUP BY answered using an order-aware DISTINCT plan.");
		d.put("packedFtreeAggregate", "Aggregation backed by the packed f-tree specialist structure.");
		d.put("factorizedTail", "Factorized (non-materializing) aggregation over a multi-pattern join.");
		d.put("parallelAggregation", "Aggregation split across parallel workers.");
		d.put("janinoAggregate", "Compiled (Janino) whole-stage code for aggregation.");
		d.put("orderedSinglePatternGroups",
				"GROUP BY over a single pattern, answered using index order instead of a hash table.");
		d.put("irAggregate", "Compiled (Janino) whole-stage code for aggregation (IR kernel).");
		d.put("irAggregateInterpreted", "Interpreted execution of the same lowered aggregation plan as irAggregate.");
		d.put("irAggregateWildcard", "Compiled aggregation kernel specialized for a wildcard predicate.");
		d.put("irAggregateWildcardInterpreted", "Interpreted execution of irAggregateWildcard.");
		d.put("irAggregateParallel", "Morsel-parallel rung of irAggregate.");
		d.put("irAggregateParallelInterpreted", "Morsel-parallel rung of irAggregateInterpreted.");
		// Structural and planless fast paths.
		d.put("typeMatrix",
				"Type usage and linkage matrices answered from adjacency metadata without enumerating statements.");
		d.put("adjacencyCensus",
				"Global census counts answered from adjacency page summaries and exact term domains.");
		d.put("runCountHistogram", "Histogram of run lengths read from index run metadata.");
		d.put("datatypeHistogram", "Datatype histogram read from the value dictionary instead of every statement.");
		d.put("predicatePlaneGroups", "Grouped counts answered per predicate plane of the adjacency index.");
		d.put("termDomain", "Scalar aggregate answered from an exact term domain without producing rows.");
		d.put("rowTermDomainHash",
				"Row-root term-domain hash carrier for scalar expressions over a reusable domain.");
		// IR aggregate shapes.
		d.put("irAggregateNodeDomainIntersection",
				"Compiled aggregation kernel rooted on a node-domain intersection.");
		d.put("irAggregateNodeDomainIntersectionInterpreted",
				"Interpreted execution of irAggregateNodeDomainIntersection.");
		d.put("irAggregateTypeMatrix", "Compiled aggregation kernel for the type-matrix algorithm.");
		d.put("irAggregateTypeMatrixInterpreted", "Interpreted execution of irAggregateTypeMatrix.");
		d.put("irAggregateTypeMatrixParallel", "Morsel-parallel rung of irAggregateTypeMatrix.");
		d.put("irAggregateTypeMatrixParallelInterpreted", "Morsel-parallel rung of irAggregateTypeMatrixInterpreted.");
		// Wrapping also makes the key set handed out by names() read-only.
		return Collections.unmodifiableMap(d);
	}

	/** The forceable tags the native engine accepts. */
	public static Set<String> names() {
		// The returned set is a view of the unmodifiable map, so callers cannot add or remove tags
		// through it.
		return DESCRIPTIONS.keySet();
	}

	/** All forceable strategies, with a short description each. */
	public static List<Strategy> list() {
		// Presized to the catalog size; entries are appended in map order.
		List<Strategy> strategies = new ArrayList<>(DESCRIPTIONS.size());
		DESCRIPTIONS.forEach((name, description) -> strategies.add(new Strategy(name, description)));
		return Collections.unmodifiableList(strategies);
	}

	/**
	 * The forceable strategies for the given sail. Empty when {@code sail} does not unwrap to an {@link LmdbStore}
	 * with the native query engine enabled.
	 */
	public static List<Strategy> list(Sail sail) {
		// Compares sails by identity so that a chain that loops back on itself ends the walk
		// instead of cycling, whatever equals the sail classes define.
		Set<Sail> visited = Collections.newSetFromMap(new IdentityHashMap<>());
		while (sail != null && visited.add(sail)) {
			if (sail instanceof LmdbStore) {
				// The first LmdbStore reached decides the result: the full catalog if its native
				// engine is enabled, otherwise an empty list.
				return ((LmdbStore) sail).isNativeQueryEngineEnabled() ? list() : List.of();
			}
			// A sail that does not wrap another ends the walk with null, which falls through to
			// the empty result.
			sail = sail instanceof StackableSail ? ((StackableSail) sail).getBaseSail() : null;
		}
		return List.of();
	}

	/**
	 * Returns the description for a bare tag; an unknown tag or one with an argument, such as
	 * "batch(x)", yields null because only bare names are keys.
	 */
	public static String describe(String tag) {
		return DESCRIPTIONS.get(tag);
	}

	/**
	 * Accepts a known tag, or a known tag followed by a non-blank, balanced parenthesized argument.
	 */
	public static boolean isForceable(String tag) {
		if (tag == null) {
			return false;
		}
		if (DESCRIPTIONS.containsKey(tag)) {
			return true;
		}
		// opening > 0 requires at least one character of tag name before the first '('.
		int opening = tag.indexOf('(');
		// For "wcoj(a)", opening is 4, the inner text "a" is not blank and "wcoj" is a known tag,
		// so the string moves on to the balance check; "wcoj()" is rejected here because its inner
		// text is blank.
		if (opening > 0 && tag.endsWith(")")
				&& !tag.substring(opening + 1, tag.length() - 1).isBlank()
				&& DESCRIPTIONS.containsKey(tag.substring(0, opening))) {
			int depth = 0;
			// Counts nesting from the first '('; a ')' that brings the depth back to zero before
			// the last character rejects the tag, so "wcoj(a)(b)" fails when the depth reaches
			// zero at index 6 instead of index 9.
			for (int i = opening; i < tag.length(); i++) {
				char ch = tag.charAt(i);
				if (ch == '(') {
					depth++;
				} else if (ch == ')') {
					depth--;
					if (depth < 0 || (depth == 0 && i != tag.length() - 1)) {
						return false;
					}
				}
			}
			// Unclosed nesting is rejected: "wcoj((a)" ends with depth 1.
			return depth == 0;
		}
		return false;
	}

	/** Splits a request on top-level commas, ignoring commas inside parentheses. */
	static List<String> options(String requested) {
		// Returns early on null, so requested is non-null in the loop below.
		if (isNoForcing(requested)) {
			return List.of();
		}
		List<String> options = new ArrayList<>();
		int start = 0;
		int depth = 0;
		// Splits only at depth zero, so "batch, wcoj(a,b)" yields "batch" and "wcoj(a,b)", each
		// trimmed.
		for (int i = 0; i < requested.length(); i++) {
			char ch = requested.charAt(i);
			if (ch == '(') {
				depth++;
			} else if (ch == ')') {
				depth--;
			} else if (ch == ',' && depth == 0) {
				options.add(requested.substring(start, i).trim());
				start = i + 1;
			}
		}
		// The last segment is always added, so a trailing comma gives a final empty option: "a,"
		// yields "a" and "".
		options.add(requested.substring(start).trim());
		// Returns an immutable copy.
		return List.copyOf(options);
	}

	static boolean matches(String requested, String candidate) {
		// Exact equality always matches; a bare request without '(' also matches when it equals
		// LmdbNativeCandidate.baseId of the candidate.
		return requested != null && (requested.equals(candidate)
				|| requested.indexOf('(') < 0 && requested.equals(LmdbNativeCandidate.baseId(candidate)));
	}

	public static boolean forces(String requested, String... tags) {
		// Skips the split entirely when no forcing is requested.
		if (isNoForcing(requested)) {
			return false;
		}
		for (String option : options(requested)) {
			for (String tag : tags) {
				// matches is tried both ways, so a bare tag can also match an option whose base id
				// equals it, not only a bare option matching a tag's base id. The loop returns on
				// the first hit; an empty tags array gives false.
				if (matches(option, tag) || matches(tag, option)) {
					return true;
				}
			}
		}
		return false;
	}
}
