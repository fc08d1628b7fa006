package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.OptionalLong;
import java.util.Set;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
final class LmdbNativePackedFtree {
	/**
	 * At or below this many variables the order search is exact, and above it a beam search is
	 * used. The floor of 3 applies whatever the system property says.
	 */
	static final int EXACT_ORDER_VARIABLE_LIMIT = Math.max(3,
			Integer.getInteger("rdf4j.lmdb.packedFtree.exactOrderVariables", 9));

	/**
	 * One variable in the chosen tree. The ordinal is its position in the chosen order, and the
	 * slot is its row slot.
	 */
	static final class NodePlan {
		final int ordinal;
		final int slot;
		NodePlan parent;
		NodePlan[] children = new NodePlan[0];
		EdgePlan primary;
		EdgePlan[] constraintEdges = new EdgePlan[0];
		UnaryPlan[] unary = new UnaryPlan[0];
		MaskedFilter[] filters = new MaskedFilter[0];
		WitnessPlan[] witnesses = new WitnessPlan[0];
		RootSeed seed;
		RootSeed[] seeds = new RootSeed[0];
		int depth;

		NodePlan(int ordinal, int slot) {
			this.ordinal = ordinal;
			this.slot = slot;
		}
	}

	/**
	 * A pattern joining two variables. keyIsSubject is true when the pattern's subject is the key
	 * slot.
	 */
	static final class EdgePlan {
		final PatternPlan pattern;
		final int keySlot;
		final int valueSlot;
		final boolean keyIsSubject;

		EdgePlan(PatternPlan pattern, int keySlot, int valueSlot, boolean keyIsSubject) {
			this.pattern = pattern;
			this.keySlot = keySlot;
			this.valueSlot = valueSlot;
			this.keyIsSubject = keyIsSubject;
		}
	}

	/**
	 * A pattern linking one variable to a constant. variableIsSubject says which side the variable
	 * is on.
	 */
	static final class UnaryPlan {
		final PatternPlan pattern;
		final int slot;
		final long constantNeighbor;
		final boolean variableIsSubject;

		UnaryPlan(PatternPlan pattern, int slot, long constantNeighbor, boolean variableIsSubject) {
			this.pattern = pattern;
			this.slot = slot;
			this.constantNeighbor = constantNeighbor;
			this.variableIsSubject = variableIsSubject;
		}
	}

	/**
	 * A pattern whose subject and object are both constants.
	 */
	static final class ConstantPattern {
		final PatternPlan pattern;
		final long subject;
		final long object;

		ConstantPattern(PatternPlan pattern, long subject, long object) {
			this.pattern = pattern;
			this.subject = subject;
			this.object = object;
		}
	}

	/**
	 * One way to enumerate the root: either scan a predicate's key domain or look up the
	 * neighbours of a constant.
	 */
	static final class RootSeed {
		final PatternPlan pattern;
		final boolean variableIsKey;
		final boolean bySubjectForVariableKey;
		final boolean bySubjectForConstantKey;
		final long constantNeighbor;

		RootSeed(PatternPlan pattern, boolean variableIsKey, boolean bySubjectForVariableKey,
				boolean bySubjectForConstantKey, long constantNeighbor) {
			this.pattern = pattern;
			this.variableIsKey = variableIsKey;
			this.bySubjectForVariableKey = bySubjectForVariableKey;
			this.bySubjectForConstantKey = bySubjectForConstantKey;
			this.constantNeighbor = constantNeighbor;
		}

		@Override
		public boolean equals(Object other) {
			if (this == other) {
				return true;
			}
			if (!(other instanceof RootSeed)) {
				return false;
			}
			RootSeed seed = (RootSeed) other;
			// Patterns are compared by identity, and hashCode uses identityHashCode to match.
			return pattern == seed.pattern && variableIsKey == seed.variableIsKey
					&& bySubjectForVariableKey == seed.bySubjectForVariableKey
					&& bySubjectForConstantKey == seed.bySubjectForConstantKey
					&& constantNeighbor == seed.constantNeighbor;
		}

		@Override
		public int hashCode() {
			int result = System.identityHashCode(pattern);
			result = 31 * result + Boolean.hashCode(variableIsKey);
			result = 31 * result + Boolean.hashCode(bySubjectForVariableKey);
			result = 31 * result + Boolean.hashCode(bySubjectForConstantKey);
			return 31 * result + Long.hashCode(constantNeighbor);
		}
	}

	static final class Planner {
		private Planner() {
		}

		static Plan plan(MultiJoinPlan multiJoin, RowState row, int[] demandedSlots) {
			// Variable sets are kept as long bit masks (1L << slot), so more than 64 slots cannot
			// be represented.
			if (multiJoin.children.length == 0 || row.layout.slotNames().length > 64) {
				return null;
			}
			List<PatternPlan> patterns = new ArrayList<>(multiJoin.children.length);
			for (SlotPlan child : multiJoin.children) {
				if (!(child instanceof PatternPlan)) {
					return null;
				}
				PatternPlan pattern = (PatternPlan) child;
				if (!admissiblePattern(pattern)) {
					return null;
				}
				patterns.add(pattern);
			}

			Map<Integer, List<UnaryPlan>> unary = new HashMap<>();
			Map<Long, List<EdgePlan>> edgesByPair = new HashMap<>();
			List<ConstantPattern> constants = new ArrayList<>();
			Set<Integer> variables = new HashSet<>();
			Map<Integer, Long> fixedBindings = new HashMap<>();

			for (PatternPlan pattern : patterns) {
				if (!collectFixed(pattern.s, fixedBindings) || !collectFixed(pattern.p, fixedBindings)
						|| !collectFixed(pattern.o, fixedBindings) || !collectFixed(pattern.c, fixedBindings)) {
					return null;
				}
				int sSlot = variableSlot(pattern.s);
				int oSlot = variableSlot(pattern.o);
				if (sSlot >= 0 && oSlot >= 0) {
					// A pattern whose subject and object share one variable cannot be an edge
					// between two tree nodes.
					if (sSlot == oSlot) {
						return null;
					}
					variables.add(sSlot);
					variables.add(oSlot);
					// Edges are stored with the subject as key. orient rebuilds the direction
					// needed for a given parent and child.
					edgesByPair.computeIfAbsent(pairKey(sSlot, oSlot), key -> new ArrayList<>())
							.add(new EdgePlan(pattern, sSlot, oSlot, true));
				} else if (sSlot >= 0) {
					if (!pattern.o.isConstant()) {
						return null;
					}
					variables.add(sSlot);
					unary.computeIfAbsent(sSlot, key -> new ArrayList<>())
							.add(new UnaryPlan(pattern, sSlot, pattern.o.constant, true));
				} else if (oSlot >= 0) {
					if (!pattern.s.isConstant()) {
						return null;
					}
					variables.add(oSlot);
					unary.computeIfAbsent(oSlot, key -> new ArrayList<>())
							.add(new UnaryPlan(pattern, oSlot, pattern.s.constant, false));
				} else if (pattern.s.isConstant() && pattern.o.isConstant()) {
					constants.add(new ConstantPattern(pattern, pattern.s.constant, pattern.o.constant));
				} else {
					return null;
				}
			}
			// A join made only of constant patterns has no tree to build.
			if (variables.isEmpty()) {
				return null;
			}
			long variableMask = 0L;
			for (int slot : variables) {
				variableMask |= 1L << slot;
			}
			// A plan only covers variables that are still unbound in the row. Any overlap with the
			// row's bound slots rejects the plan.
			if ((variableMask & row.boundMask()) != 0L) {
				return null;
			}
			Map<Integer, Set<Integer>> graph = new HashMap<>();
			for (int variable : variables) {
				graph.put(variable, new HashSet<>());
			}
			for (long pair : edgesByPair.keySet()) {
				// Decodes pairKey, where left is always the smaller slot.
				int left = (int) (pair >>> 32);
				int right = (int) pair;
				graph.get(left).add(right);
				graph.get(right).add(left);
			}
			// One tree must reach every variable, so a join graph with several components is
			// rejected.
			if (!connected(graph)) {
				return null;
			}
			TreeChoice choice = chooseFtree(graph, unary, edgesByPair, row.source);
			if (choice == null) {
				return null;
			}
			Map<Integer, NodePlan> nodes = new HashMap<>();
			for (int ordinal = 0; ordinal < choice.order.length; ordinal++) {
				int slot = choice.order[ordinal];
				nodes.put(slot, new NodePlan(ordinal, slot));
			}
			NodePlan root = nodes.get(choice.order[0]);
			root.depth = 0;
			Map<Integer, List<NodePlan>> children = new HashMap<>();
			for (int ordinal = 1; ordinal < choice.order.length; ordinal++) {
				int slot = choice.order[ordinal];
				int parentSlot = choice.parentByOrdinal[ordinal];
				NodePlan node = nodes.get(slot);
				NodePlan parent = nodes.get(parentSlot);
				// The parent chosen for this ordinal must itself be a variable of the tree.
				if (parent == null) {
					return null;
				}
				node.parent = parent;
				node.depth = parent.depth + 1;
				List<EdgePlan> pairEdges = edgesByPair.get(pairKey(parentSlot, slot));
				if (pairEdges == null || pairEdges.isEmpty()) {
					return null;
				}
				node.primary = choosePrimary(pairEdges, parentSlot, slot, row.source);
				children.computeIfAbsent(parentSlot, key -> new ArrayList<>()).add(node);
			}
			for (NodePlan node : nodes.values()) {
				// Children are kept in the order of the chosen variable order.
				List<NodePlan> nodeChildren = children.getOrDefault(node.slot, new ArrayList<>());
				nodeChildren.sort(Comparator.comparingInt(child -> child.ordinal));
				node.children = nodeChildren.toArray(new NodePlan[0]);
				List<UnaryPlan> nodeUnary = unary.get(node.slot);
				if (nodeUnary != null) {
					node.unary = nodeUnary.toArray(new UnaryPlan[0]);
				}
			}
			// Every edge to an ancestor, except the one used as the node's primary edge, becomes a constraint.
			for (int ordinal = 1; ordinal < choice.order.length; ordinal++) {
				NodePlan node = nodes.get(choice.order[ordinal]);
				List<EdgePlan> constraints = new ArrayList<>();
				for (int neighbour : graph.get(node.slot)) {
					if (!isAncestor(nodes.get(neighbour), node)) {
						continue;
					}
					List<EdgePlan> relationEdges = edgesByPair.get(pairKey(neighbour, node.slot));
					boolean skippedPrimary = false;
					// Only the first edge carrying the primary pattern is skipped, so a second
					// edge for the same pattern is still checked as a constraint.
					for (EdgePlan raw : relationEdges) {
						EdgePlan oriented = orient(raw, neighbour, node.slot);
						if (neighbour == node.parent.slot && !skippedPrimary
								&& raw.pattern == node.primary.pattern) {
							skippedPrimary = true;
						} else {
							constraints.add(oriented);
						}
					}
				}
				node.constraintEdges = constraints.toArray(new EdgePlan[0]);
			}
			root.seeds = chooseSeeds(root, graph, edgesByPair, unary, row.source);
			root.seed = root.seeds.length == 0 ? null : root.seeds[0];
			// -1 marks an unbound slot. Without a seed there is no way to enumerate values for an
			// unbound root.
			if (root.seed == null && row.slots[root.slot] == -1L) {
				return null;
			}
			if (!placeFilters(multiJoin.filters, nodes, root)) {
				return null;
			}
			// Each demanded slot must come from a plan variable, a fixed constant or an existing
			// row binding. Negative slots are ignored.
			for (int slot : demandedSlots) {
				if (slot >= 0 && (variableMask & (1L << slot)) == 0L && !fixedBindings.containsKey(slot)
						&& (row.boundMask() & (1L << slot)) == 0L) {
					return null;
				}
			}
			int[] fixedSlots = new int[fixedBindings.size()];
			long[] fixedValues = new long[fixedBindings.size()];
			int fixedIndex = 0;
			for (Map.Entry<Integer, Long> entry : fixedBindings.entrySet()) {
				// A constant that disagrees with a value already bound in the row can never match,
				// so no plan is built.
				long alreadyBound = row.slots[entry.getKey()];
				if (alreadyBound != -1L && alreadyBound != entry.getValue()) {
					return null;
				}
				fixedSlots[fixedIndex] = entry.getKey();
				fixedValues[fixedIndex] = entry.getValue();
				fixedIndex++;
			}
			NodePlan[] nodeArray = new NodePlan[nodes.size()];
			for (NodePlan node : nodes.values()) {
				// Ordinals run from 0 to n-1, so the array is indexed by ordinal.
				nodeArray[node.ordinal] = node;
			}
			return new Plan(multiJoin, root, nodeArray, constants.toArray(new ConstantPattern[0]), variableMask,
					fixedSlots, fixedValues, choice.depthSum);
		}

		/**
		 * Copies an already chosen plan's tree for a worker's join plan without recomputing it. Filters are placed
		 * again from the worker plan instead of being copied.
		 */
		static Plan rebindForWorker(Plan parent, MultiJoinPlan workerPlan) {
			if (parent == null || workerPlan == null) {
				return null;
			}
			NodePlan[] nodes = new NodePlan[parent.nodes.length];
			for (NodePlan original : parent.nodes) {
				nodes[original.ordinal] = new NodePlan(original.ordinal, original.slot);
			}
			for (NodePlan original : parent.nodes) {
				NodePlan rebound = nodes[original.ordinal];
				rebound.depth = original.depth;
				rebound.parent = original.parent == null ? null : nodes[original.parent.ordinal];
				rebound.children = new NodePlan[original.children.length];
				for (int i = 0; i < original.children.length; i++) {
					rebound.children[i] = nodes[original.children[i].ordinal];
				}
				rebound.primary = copyEdge(original.primary);
				rebound.constraintEdges = copyEdges(original.constraintEdges);
				rebound.unary = copyUnary(original.unary);
				RootSeed[] seeds = new RootSeed[original.seeds.length];
				RootSeed selected = null;
				for (int i = 0; i < original.seeds.length; i++) {
					seeds[i] = copySeed(original.seeds[i]);
					// Compares by identity so that the selected seed refers to an element of the
					// copied array. If the original seed is not among the seeds, it is copied on
					// its own.
					if (original.seeds[i] == original.seed) {
						selected = seeds[i];
					}
				}
				rebound.seeds = seeds;
				rebound.seed = selected == null ? copySeed(original.seed) : selected;
			}
			ConstantPattern[] constants = new ConstantPattern[parent.constants.length];
			for (int i = 0; i < constants.length; i++) {
				ConstantPattern constant = parent.constants[i];
				constants[i] = new ConstantPattern(constant.pattern, constant.subject, constant.object);
			}
			Plan rebound = new Plan(workerPlan, nodes[parent.root.ordinal], nodes, constants, parent.variableMask,
					parent.fixedSlots.clone(), parent.fixedValues.clone(), parent.structuralScore);
			// Filters come from the worker plan and are placed on the copied nodes.
			if (!placeFilters(workerPlan.filters, rebound.bySlot, rebound.root)) {
				return null;
			}
			return rebound;
		}
		private static EdgePlan copyEdge(EdgePlan edge) {
			return edge == null ? null : new EdgePlan(edge.pattern, edge.keySlot, edge.valueSlot, edge.keyIsSubject);
		}

		private static EdgePlan[] copyEdges(EdgePlan[] edges) {
			EdgePlan[] copies = new EdgePlan[edges.length];
			for (int i = 0; i < copies.length; i++) {
				copies[i] = copyEdge(edges[i]);
			}
			return copies;
		}

		private static UnaryPlan[] copyUnary(UnaryPlan[] unary) {
			UnaryPlan[] copies = new UnaryPlan[unary.length];
			for (int i = 0; i < copies.length; i++) {
				UnaryPlan original = unary[i];
				copies[i] = new UnaryPlan(original.pattern, original.slot, original.constantNeighbor,
						original.variableIsSubject);
			}
			return copies;
		}

		private static RootSeed copySeed(RootSeed seed) {
			return seed == null ? null
					: new RootSeed(seed.pattern, seed.variableIsKey, seed.bySubjectForVariableKey,
							seed.bySubjectForConstantKey, seed.constantNeighbor);
		}

		private static boolean admissiblePattern(PatternPlan pattern) {
			// Accepts only patterns with a constant predicate, no range or statement order, a
			// non-empty context list and no repeated slot. The context must be unslotted or
			// constant, and the subject and object must each be a slot or a constant.
			return pattern.p.isConstant() && pattern.range == null && pattern.statementOrder == null
					&& !pattern.contexts.isEmpty() && !pattern.hasRepeatedSlot() && (!pattern.c.hasSlot()
							|| pattern.c.isConstant()) && !isWildcard(pattern.s) && !isWildcard(pattern.o);
		}

		private static boolean isWildcard(Term term) {
			return !term.hasSlot() && !term.isConstant();
		}

		private static int variableSlot(Term term) {
			return term.hasSlot() && !term.isConstant() ? term.slot : -1;
		}

		/**
		 * Records constants that sit on a slot. Two different constants for the same slot make the
		 * join empty and return false.
		 */
		private static boolean collectFixed(Term term, Map<Integer, Long> fixed) {
			if (!term.hasSlot() || !term.isConstant()) {
				return true;
			}
			Long previous = fixed.putIfAbsent(term.slot, term.constant);
			return previous == null || previous.longValue() == term.constant;
		}

		private static long pairKey(int left, int right) {
			int low = Math.min(left, right);
			int high = Math.max(left, right);
			// Puts the smaller slot in the high half so both orders give one key, for example
			// slots 5 and 3 both give (3 << 32) | 5. Masking the low half keeps a sign-extended
			// int from overwriting the high half.
			return ((long) low << 32) | ((long) high & 0xffff_ffffL);
		}

		private static EdgePlan orient(EdgePlan edge, int keySlot, int valueSlot) {
			PatternPlan pattern = edge.pattern;
			if (variableSlot(pattern.s) == keySlot && variableSlot(pattern.o) == valueSlot) {
				return new EdgePlan(pattern, keySlot, valueSlot, true);
			}
			if (variableSlot(pattern.o) == keySlot && variableSlot(pattern.s) == valueSlot) {
				return new EdgePlan(pattern, keySlot, valueSlot, false);
			}
			// Fires when the edge does not join the two requested slots.
			throw new IllegalStateException("edge does not connect requested f-tree ancestor and value");
		}

		private static boolean connected(Map<Integer, Set<Integer>> graph) {
			// An empty graph or a graph with one variable is connected.
			if (graph.size() <= 1) {
				return true;
			}
			int first = graph.keySet().iterator().next();
			Set<Integer> seen = new HashSet<>();
			ArrayDeque<Integer> queue = new ArrayDeque<>();
			queue.add(first);
			seen.add(first);
			while (!queue.isEmpty()) {
				for (int neighbour : graph.get(queue.removeFirst())) {
					if (seen.add(neighbour)) {
						queue.addLast(neighbour);
					}
				}
			}
			return seen.size() == graph.size();
		}

		private static EdgePlan choosePrimary(List<EdgePlan> edges, int keySlot, int valueSlot,
				NativeLmdbQuerySource source) {
			EdgePlan best = null;
			double bestFanout = Double.POSITIVE_INFINITY;
			for (EdgePlan raw : edges) {
				EdgePlan candidate = orient(raw, keySlot, valueSlot);
				double fanout = fanoutEstimate(candidate, source);
				// On equal fan-out the lower predicate id wins, so the choice does not depend on
				// list order.
				if (best == null || fanout < bestFanout || (fanout == bestFanout
						&& candidate.pattern.p.constant < best.pattern.p.constant)) {
					best = candidate;
					bestFanout = fanout;
				}
			}
			return best;
		}

		private static double fanoutEstimate(EdgePlan edge, NativeLmdbQuerySource source) {
			OptionalDouble mean = source.meanFanOut(edge.pattern.p.constant, edge.keyIsSubject);
			if (mean.isPresent() && Double.isFinite(mean.getAsDouble()) && mean.getAsDouble() >= 0.0) {
				// Fan-out is floored at 1.0. It falls back to the pattern's static estimate and
				// then to 8.0 when the source has no usable mean.
				return Math.max(1.0, mean.getAsDouble());
			}
			return Double.isFinite(edge.pattern.staticEstimate) && edge.pattern.staticEstimate >= 0.0 ? Math.max(1.0,
					edge.pattern.staticEstimate) : 8.0;
		}

		private static final class TreeChoice {
			final int[] order;
			final int[] parentByOrdinal;
			final double physical;
			final int depthSum;

			TreeChoice(int[] order, int[] parentByOrdinal, double physical, int depthSum) {
				this.order = order;
				this.parentByOrdinal = parentByOrdinal;
				this.physical = physical;
				this.depthSum = depthSum;
			}
		}

		private static TreeChoice chooseFtree(Map<Integer, Set<Integer>> graph,
				Map<Integer, List<UnaryPlan>> unary, Map<Long, List<EdgePlan>> edgesByPair,
				NativeLmdbQuerySource source) {
			// Sorting gives stable local indices from 0 to n-1, and these become bit positions in
			// the neighbour masks.
			int[] slots = graph.keySet().stream().mapToInt(Integer::intValue).sorted().toArray();
			int n = slots.length;
			Map<Integer, Integer> localBySlot = new HashMap<>();
			for (int i = 0; i < n; i++) {
				localBySlot.put(slots[i], i);
			}
			long[] neighbours = new long[n];
			for (int i = 0; i < n; i++) {
				long mask = 0L;
				for (int neighbour : graph.get(slots[i])) {
					mask |= 1L << localBySlot.get(neighbour);
				}
				neighbours[i] = mask;
			}
			OrderSearch search = new OrderSearch(slots, neighbours, graph, unary, edgesByPair, source);
			return n <= EXACT_ORDER_VARIABLE_LIMIT ? search.exact() : search.beam();
		}

		private static boolean isAncestor(NodePlan ancestor, NodePlan descendant) {
			if (ancestor == null || descendant == null) {
				return false;
			}
			for (NodePlan current = descendant.parent; current != null; current = current.parent) {
				if (current == ancestor) {
					return true;
				}
			}
			return false;
		}

		private static RootSeed[] chooseSeeds(NodePlan root, Map<Integer, Set<Integer>> graph,
				Map<Long, List<EdgePlan>> edgesByPair, Map<Integer, List<UnaryPlan>> unary,
				NativeLmdbQuerySource source) {
			List<RootSeed> seeds = new ArrayList<>();
			for (UnaryPlan unaryPlan : unary.getOrDefault(root.slot, List.of())) {
				// The constant is the key here, so it is looked up by subject exactly when the
				// variable is the object.
				seeds.add(new RootSeed(unaryPlan.pattern, false, false, !unaryPlan.variableIsSubject, unaryPlan.constantNeighbor));
			}
			for (int neighbour : graph.get(root.slot)) {
				for (EdgePlan edge : edgesByPair.get(pairKey(root.slot, neighbour))) {
					EdgePlan oriented = orient(edge, root.slot, neighbour);
					// Variable-key seeds scan the predicate's key domain, and -1L marks their
					// constant neighbour as unused.
					seeds.add(new RootSeed(oriented.pattern, true, oriented.keyIsSubject, false, -1L));
				}
			}
			// Drop duplicates while keeping their first order, then try the cheapest seed first.
			seeds = new ArrayList<>(new LinkedHashSet<>(seeds));
			// List.sort is stable, so seeds with equal estimates keep their first-seen order.
			seeds.sort(Comparator.comparingDouble(seed -> seedEstimate(seed, source)));
			return seeds.toArray(new RootSeed[0]);
		}

		private static double seedEstimate(RootSeed seed, NativeLmdbQuerySource source) {
			if (seed.variableIsKey) {
				OptionalLong cardinality = source.adjacencyKeyDomainCardinality(seed.pattern.p.constant,
						seed.bySubjectForVariableKey);
				// Unknown cardinalities are treated as 1024.
				return cardinality.isPresent() ? Math.max(1.0, cardinality.getAsLong()) : 1024.0;
			}
			OptionalLong degree = source.exactDegree(seed.pattern.p.constant, seed.constantNeighbor,
					seed.bySubjectForConstantKey);
			return degree.isPresent() ? Math.max(1.0, degree.getAsLong())
					: Double.isFinite(seed.pattern.staticEstimate) ? Math.max(1.0, seed.pattern.staticEstimate)
							: 1024.0;
		}
	}
}
