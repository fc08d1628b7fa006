package org.eclipse.rdf4j.sail.lmdb.evaluation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Set;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.factor.BorrowedFactorBatch;

@Experimental
final class LmdbNativePackedFtree {
	/**
	 * The beam width comes from a system property, defaults to 128 and is raised to at least 8
	 * even if the property asks for less.
	 */
	static final int ORDER_BEAM_WIDTH = Math.max(8,
			Integer.getInteger("rdf4j.lmdb.packedFtree.orderBeamWidth", 128));

	static final class NodePlan {
		final int ordinal, slot;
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

		NodePlan(final int ordinal, final int slot) {
			this.ordinal = ordinal;
			this.slot = slot;
		}
	}

	static final class EdgePlan {
		final PatternPlan pattern;
		final int keySlot, valueSlot;
		final boolean keyIsSubject;

		EdgePlan(final PatternPlan pattern, final int keySlot, final int valueSlot,
				final boolean keyIsSubject) {
			this.pattern = pattern;
			this.keySlot = keySlot;
			this.valueSlot = valueSlot;
			this.keyIsSubject = keyIsSubject;
		}
	}

	static final class UnaryPlan {
		final PatternPlan pattern;
		final int slot;
		final long constantNeighbor;
		final boolean variableIsSubject;
		UnaryPlan(final PatternPlan pattern, final int slot, final long constantNeighbor,
				final boolean variableIsSubject) {
			this.pattern = pattern;
			this.slot = slot;
			this.constantNeighbor = constantNeighbor;
			this.variableIsSubject = variableIsSubject;
		}
	}

	static final class WitnessPlan {
		final long predicate, otherConstant;
		final boolean keyIsSubject, negated;
		final StatementPatternExistsFilter fallback;
		WitnessPlan(final long predicate, final boolean keyIsSubject, final long otherConstant,
				final boolean negated, final StatementPatternExistsFilter fallback) {
			this.predicate = predicate;
			this.keyIsSubject = keyIsSubject;
			this.otherConstant = otherConstant;
			this.negated = negated;
			this.fallback = fallback;
		}
	}

	static final class Planner {

		/**
		 * Estimates how many lanes a root over this slot starts with. It takes the smallest known
		 * key-domain cardinality of any edge pattern or exact unary degree, each clamped to at
		 * least 1. It falls back to a unary static estimate, and to 1024 when nothing is known.
		 */
		private static double rootDomainEstimate(final int slot,
				final Map<Integer, Set<Integer>> graph,
				final Map<Integer, List<UnaryPlan>> unary,
				final Map<Long, List<EdgePlan>> edgesByPair,
				final NativeLmdbQuerySource source) {
			double best = Double.POSITIVE_INFINITY;
			for (final int neighbour : graph.get(slot)) {
				for (EdgePlan raw : edgesByPair.get(pairKey(slot, neighbour))) {
					final EdgePlan edge = orient(raw, slot, neighbour);
					final OptionalLong domain = source.adjacencyKeyDomainCardinality(
							edge.pattern.p.constant, edge.keyIsSubject);
					if (domain.isPresent()) {
						best = Math.min(best, Math.max(1.0, domain.getAsLong()));
					}
				}
			}
			for (final UnaryPlan unaryPlan : unary.getOrDefault(slot, List.of())) {
				final OptionalLong degree = source.exactDegree(unaryPlan.pattern.p.constant,
						unaryPlan.constantNeighbor, !unaryPlan.variableIsSubject);
				if (degree.isPresent()) {
					best = Math.min(best, Math.max(1.0, degree.getAsLong()));
				} else if (Double.isFinite(unaryPlan.pattern.staticEstimate)) {
					best = Math.min(best, Math.max(1.0, unaryPlan.pattern.staticEstimate));
				}
			}
			return Double.isFinite(best) ? best : 1024.0;
		}

		/**
		 * Attaches each filter to the deepest node whose slot it mentions. Returns false, leaving
		 * earlier placements unassigned, when a filter is volatile or reads a local variable bound
		 * off that node's root path. Only nodes that receive filters or witnesses get their arrays
		 * replaced.
		 */
		private static boolean placeFilters(final MaskedFilter[] filters,
				final Map<Integer, NodePlan> nodes, final NodePlan root) {
			final Map<NodePlan, List<MaskedFilter>> placed = new HashMap<>();
			final Map<NodePlan, List<WitnessPlan>> placedWitnesses = new HashMap<>();
			long localVariableMask = 0;
			for (int slot : nodes.keySet()) {
				localVariableMask |= 1L << slot;
			}
			for (final MaskedFilter filter : filters) {
				if (filter.adaptive.declineReason == AdaptiveDeclineReason.VOLATILE_FILTER) {
					return false;
				}
				NodePlan deepest = null;
				for (final NodePlan node : nodes.values()) {
					if ((filter.mask & (1L << node.slot)) != 0
							&& (deepest == null || node.depth > deepest.depth)) {
						deepest = node;
					}
				}
				// The filter mentions no local slot, so it can run at the root.
				if (deepest == null) {
					placed.computeIfAbsent(root, ignored -> new ArrayList<>()).add(filter);
					continue;
				}
				long pathMask = 0;
				for (NodePlan node = deepest; node != null; node = node.parent) {
					pathMask |= 1L << node.slot;
				}
				// The filter uses a local variable that is not bound on the path to its site.
				if ((filter.mask & localVariableMask & ~pathMask) != 0) {
					return false;
				}
				final WitnessPlan witness = tryConvertWitness(filter, deepest);
				if (witness != null) {
					placedWitnesses.computeIfAbsent(deepest, ignored -> new ArrayList<>())
							.add(witness);
				} else {
					placed.computeIfAbsent(deepest, ignored -> new ArrayList<>())
							.add(filter);
				}
			}
			for (final var entry : placed.entrySet()) {
				entry.getKey().filters = entry.getValue().toArray(MaskedFilter[]::new);
			}
			for (final var entry : placedWitnesses.entrySet()) {
				entry.getKey().witnesses = entry.getValue().toArray(WitnessPlan[]::new);
			}
			return true;
		}

		/**
		 * Turns an exists filter into a per-key witness probe, unwrapping recording and negation
		 * wrappers first. Returns null unless the predicate is constant, the context is neither a
		 * slot nor a constant nor scoped, exactly one of subject and object is a slot, and that
		 * slot is the target's.
		 */
		private static WitnessPlan tryConvertWitness(final MaskedFilter filter, final NodePlan target) {
			NativeBooleanFilter inner = NativeFilterLease.inspect(filter.filter);
			boolean negated = false;
			while (true) {
				if (inner instanceof final RecordingNativeBooleanFilter recording) {
					inner = NativeFilterLease.inspect(recording.delegate);
				} else if (inner instanceof final NegatedNativeBooleanFilter negation) {
					// Each negation flips the polarity of the witness.
					inner = NativeFilterLease.inspect(negation.delegate);
					negated = !negated;
				} else {
					break;
				}
			}
			if (!(inner instanceof final StatementPatternExistsFilter exists)) {
				return null;
			}
			if (exists.namedContextScope || exists.contexts.isFixed()
					|| !exists.p.isConstant() || exists.p.hasSlot()
					|| exists.c.hasSlot() || exists.c.isConstant()) {
				return null;
			}
			final Term key, other;
			final boolean keyIsSubject;
			if (exists.s.hasSlot() && !exists.o.hasSlot()) {
				key = exists.s;
				other = exists.o;
				keyIsSubject = true;
			} else if (exists.o.hasSlot() && !exists.s.hasSlot()) {
				key = exists.o;
				other = exists.s;
				keyIsSubject = false;
			} else {
				return null;
			}
			if (key.isConstant() || key.slot != target.slot) {
				return null;
			}
			// -1 marks that the other side is not a constant.
			final long otherConstant = other.isConstant() ? other.constant : -1;
			return new WitnessPlan(exists.p.constant, keyIsSubject, otherConstant, negated,
					exists);
		}

		private static final class TreeChoice {
			final int[] order, parentByOrdinal;
			final double physical;
			final int depthSum;

			TreeChoice(final int[] order,
					final int[] parentByOrdinal,
					final double physical,
					final int depthSum) {
				this.order = order;
				this.parentByOrdinal = parentByOrdinal;
				this.physical = physical;
				this.depthSum = depthSum;
			}
		}

		private static final class OrderSearch {
			final int[] slots;
			final long[] neighbours;
			final Map<Integer, Set<Integer>> graph;
			final Map<Integer, List<UnaryPlan>> unary;
			final Map<Long, List<EdgePlan>> edgesByPair;
			final NativeLmdbQuerySource source;
			final int n;
			TreeChoice best;

			OrderSearch(final int[] slots,
					final long[] neighbours,
					final Map<Integer, Set<Integer>> graph,
					final Map<Integer, List<UnaryPlan>> unary,
					final Map<Long, List<EdgePlan>> edgesByPair,
					final NativeLmdbQuerySource source) {
				this.slots = slots;
				this.neighbours = neighbours;
				this.graph = graph;
				this.unary = unary;
				this.edgesByPair = edgesByPair;
				this.source = source;
				this.n = slots.length;
			}

			/**
			 * Exhaustive search over every root and every valid growth order. Slots are tracked in
			 * long bitmasks, so it relies on at most 64 local nodes.
			 */
			TreeChoice exact() {
				final int[] order = new int[n], parent = new int[n], depth = new int[n];
				final double[] lanes = new double[n];
				Arrays.fill(parent, -2);
				for (int root = 0; root < n; root++) {
					order[0] = root;
					parent[root] = -1;
					depth[root] = 0;
					lanes[root] = rootDomainEstimate(slots[root], graph, unary, edgesByPair, source);
					recurse(1, 1L << root, order, parent, depth, lanes, lanes[root], 0);
					// Restores the unplaced marker so the next root starts from a clean parent
					// array.
					parent[root] = -2;
				}
				return best;
			}

			private void recurse(final int at, final long placed, final int[] order,
					final int[] parent, final int[] depth, final double[] lanes,
					final double physical, final int depthSum) {
				// Branch and bound: a partial order already costlier than the best complete one is
				// cut off. Equal cost is still explored so the depth-sum and lexicographic
				// tie-breaks in consider can still apply.
				if (best != null && physical > best.physical) {
					return;
				}
				if (at == n) {
					consider(order, parent, lanes, physical, depthSum);
					return;
				}
				final int[] candidates = new int[n - at];
				final double[] increments = new double[n - at];
				int count = 0;
				for (int candidate = 0; candidate < n; candidate++) {
					if ((placed & (1L << candidate)) != 0) {
						continue;
					}
					final int candidateParent = validParent(candidate, placed, parent, depth);
					if (candidateParent < 0) {
						continue;
					}
					candidates[count] = candidate;
					increments[count] = childLanes(candidateParent, candidate, lanes[candidateParent]);
					count++;
				}
				// Insertion sort by increment, with ties broken by slot, so the cheapest branches
				// run first and tighten the bound early. Non-finite increments sort last and are
				// skipped below.
				for (int i = 1; i < count; i++) {
					final int candidate = candidates[i];
					final double increment = increments[i];
					int j = i - 1;
					while (j >= 0 && (increments[j] > increment
							|| increments[j] == increment && slots[candidates[j]] > slots[candidate])) {
						candidates[j + 1] = candidates[j];
						increments[j + 1] = increments[j];
						j--;
					}
					candidates[j + 1] = candidate;
					increments[j + 1] = increment;
				}
				for (int i = 0; i < count; i++) {
					final int candidate = candidates[i];
					final int candidateParent = validParent(candidate, placed, parent, depth);
					final double childLanes = increments[i];
					if (!Double.isFinite(childLanes)) {
						continue;
					}
					order[at] = candidate;
					parent[candidate] = candidateParent;
					depth[candidate] = depth[candidateParent] + 1;
					lanes[candidate] = childLanes;
					recurse(at + 1, placed | (1L << candidate), order, parent, depth, lanes,
							physical + childLanes, depthSum + depth[candidate]);
					// Unplacing matters because validParent and isAncestorLocal read parent, and
					// -2 means not yet placed. Depth and lanes need no reset because they are
					// written before they are read.
					parent[candidate] = -2;
				}
			}

			TreeChoice beam() {
				List<OrderState> frontier = new ArrayList<>(n);
				for (int root = 0; root < n; root++) {
					final OrderState state = new OrderState(n);
					state.order[0] = root;
					state.parent[root] = -1;
					state.depth[root] = 0;
					state.lanes[root] = rootDomainEstimate(slots[root], graph, unary, edgesByPair,
							source);
					state.physical = state.lanes[root];
					state.placed = 1L << root;
					state.at = 1;
					frontier.add(state);
				}
				// Every state in a frontier has the same at, because each round adds exactly one
				// node. The frontier empties when no state can be extended, for example on a
				// disconnected graph, and then best stays null.
				while (!frontier.isEmpty() && frontier.get(0).at < n) {
					final List<OrderState> next = new ArrayList<>(frontier.size() * 4);
					for (final OrderState state : frontier) {
						for (int candidate = 0; candidate < n; candidate++) {
							if ((state.placed & (1L << candidate)) != 0) {
								continue;
							}
							final int candidateParent = validParent(candidate, state.placed, state.parent,
									state.depth);
							if (candidateParent < 0) {
								continue;
							}
							final double childLanes = childLanes(candidateParent, candidate,
									state.lanes[candidateParent]);
							if (!Double.isFinite(childLanes)) {
								continue;
							}
							final OrderState expanded = state.copy();
							expanded.order[expanded.at++] = candidate;
							expanded.parent[candidate] = candidateParent;
							expanded.depth[candidate] = expanded.depth[candidateParent] + 1;
							expanded.lanes[candidate] = childLanes;
							expanded.placed |= 1L << candidate;
							expanded.physical += childLanes;
							expanded.depthSum += expanded.depth[candidate];
							next.add(expanded);
						}
					}
					// The comparator does not look at the order itself, so the stable sort keeps
					// insertion order among exact ties. consider settles the final tie-break.
					next.sort(OrderState.ORDER);
					if (next.size() > ORDER_BEAM_WIDTH) {
						next.subList(ORDER_BEAM_WIDTH, next.size()).clear();
					}
					frontier = next;
				}
				for (final OrderState state : frontier) {
					consider(state.order, state.parent, state.lanes, state.physical, state.depthSum);
				}
				return best;
			}

			/**
			 * Returns the local index of the parent, or -1 if the candidate has no bound neighbour
			 * or its bound neighbours do not lie on one root path. Two bound neighbours at the
			 * same depth are never ancestors of each other, so such a candidate is rejected.
			 */
			private int validParent(final int candidate, final long placed, final int[] parent, final int[] depth) {
				final long boundNeighbours = neighbours[candidate] & placed;
				if (boundNeighbours == 0) {
					return -1;
				}
				// The deepest bound neighbour is the parent; every other bound neighbour must be
				// one of its ancestors.
				int deepest = -1;
				for (long bits = boundNeighbours; bits != 0; bits &= bits - 1) {
					final int neighbour = Long.numberOfTrailingZeros(bits);
					if (deepest < 0 || depth[neighbour] > depth[deepest]) {
						deepest = neighbour;
					}
				}
				for (long bits = boundNeighbours; bits != 0; bits &= bits - 1) {
					if (!isAncestorLocal(Long.numberOfTrailingZeros(bits), deepest, parent)) {
						return -1;
					}
				}
				return deepest;
			}

			private static boolean isAncestorLocal(final int ancestor, final int descendant,
					final int[] parent) {
				for (int current = descendant; current >= 0; current = parent[current]) {
					if (current == ancestor) {
						return true;
					}
				}
				return false;
			}

			/**
			 * Lanes multiply along the tree: 100 parent lanes with a primary fanout of 3.5 give
			 * 350. Overflow or NaN becomes positive infinity, and callers drop such children.
			 */
			private double childLanes(final int parentLocal, final int childLocal, final double parentLanes) {
				final List<EdgePlan> edges = edgesByPair
						.get(pairKey(slots[parentLocal], slots[childLocal]));
				final EdgePlan primary = choosePrimary(edges, slots[parentLocal], slots[childLocal],
						source);
				final double lanes = parentLanes * fanoutEstimate(primary, source);
				return Double.isFinite(lanes) ? lanes : Double.POSITIVE_INFINITY;
			}

			/**
			 * Converts local indices to slots. parentByOrdinal holds the parent's slot or -1 for
			 * the root. The best choice has the lowest physical cost, then the smallest depth sum,
			 * then the lexicographically smallest slot order.
			 */
			private void consider(final int[] localOrder, final int[] localParent, final double[] lanes,
					final double physical, final int depthSum) {
				final int[] order = new int[n], parentByOrdinal = new int[n];
				for (int ordinal = 0; ordinal < n; ordinal++) {
					final int local = localOrder[ordinal];
					order[ordinal] = slots[local];
					parentByOrdinal[ordinal] = localParent[local] < 0 ? -1 : slots[localParent[local]];
				}
				final TreeChoice candidate = new TreeChoice(order, parentByOrdinal, physical,
						depthSum);
				if (best == null || candidate.physical < best.physical
						|| candidate.physical == best.physical && candidate.depthSum < best.depthSum
						|| candidate.physical == best.physical && candidate.depthSum == best.depthSum
								&& lexicographicallyBefore(candidate.order, best.order)) {
					best = candidate;
				}
			}

			private static boolean lexicographicallyBefore(final int[] left, final int[] right) {
				for (int i = 0; i < left.length; i++) {
					final int comparison = Integer.compare(left[i], right[i]);
					if (comparison != 0) {
						return comparison < 0;
					}
				}
				return false;
			}
		}

		private static final class OrderState {
			static final Comparator<OrderState> ORDER = Comparator
					.comparingDouble((OrderState state) -> state.physical)
					.thenComparingInt(state -> state.depthSum)
					.thenComparingInt(state -> state.at);

			final int[] order, parent, depth;
			final double[] lanes;
			int at;
			long placed;
			double physical;
			int depthSum;

			OrderState(final int n) {
				order = new int[n];
				parent = new int[n];
				depth = new int[n];
				lanes = new double[n];
				Arrays.fill(parent, -2);
			}

			/**
			 * Arrays are copied so that expanded siblings in the beam never share state.
			 */
			OrderState copy() {
				final OrderState copy = new OrderState(order.length);
				System.arraycopy(order, 0, copy.order, 0, order.length);
				System.arraycopy(parent, 0, copy.parent, 0, parent.length);
				System.arraycopy(depth, 0, copy.depth, 0, depth.length);
				System.arraycopy(lanes, 0, copy.lanes, 0, lanes.length);
				copy.at = at;
				copy.placed = placed;
				copy.physical = physical;
				copy.depthSum = depthSum;
				return copy;
			}
		}
	}

	static final class ProjectionChunkBuilder implements AutoCloseable {
		static final String ENABLED =
				"rdf4j.lmdb.packedProjectionBuild.enabled";
		static final String MAX_LANES =
				"rdf4j.lmdb.packedProjectionBuild.maxLanes";
		static final int WINDOW = 256;

		final Runtime runtime;
		final NestedContinuation nested;
		static final String NESTED =
				"rdf4j.lmdb.packedProjectionBuild.nested.enabled";
		final NodePlan split;
		final int maximum;
		final Chunk stagedRoots;
		final BorrowedFactorBatch[] siblings;
		int rootLane = -1, stagedCount, ticks;
		boolean activeRoot, fallbackRoot, rootsEnded, closed;
		long rootId, rootWeight, remaining;

		BorrowedFactorBatch inputGroup;
		BorrowedFactorBatch.Cursor inputReader;
		BorrowedFactorBatch.Source inputSource;
		NativeLmdbQuerySource.NativeProbe storeProbe;
		PatternCursor storeCursor;
		long[] inputIds, inputWeights, rawIds;
		int inputAt, inputEnd;
		long rawOffset, value, weight;
		boolean borrowedInput;

		/**
		 * Returns null when borrowing or the property is off, or when the plan is not a single
		 * spine. Each spine node may have at most one non-leaf child. That child must have no
		 * filters and a context-free primary pattern, and every leaf child must be borrowable with
		 * a factor source.
		 */
		static ProjectionChunkBuilder open(final Runtime runtime) {
			if (!runtime.borrowEnabled || !Boolean.parseBoolean(System.getProperty(ENABLED, "true"))) {
				return null;
			}
			final ArrayList<NodePlan> chain = new ArrayList<>();
			NodePlan next;
			for (NodePlan node = runtime.plan.root; node != null; node = next) {
				chain.add(node);
				next = null;
				for (NodePlan child : node.children) {
					if (child.children.length != 0) {
						if (next != null || child.filters.length != 0
								|| !contextFree(child.primary.pattern)) {
							return null;
						}
						next = child;
					} else if (!runtime.borrowableTerminal(child)
							|| runtime.primaryEdges[child.ordinal].factorSource() == null) {
						return null;
					}
				}
			}
			// A root with only leaf children has no second spine node to split at.
			if (chain.size() < 2) {
				return null;
			}
			if (chain.size() > 2 && !Boolean.parseBoolean(System.getProperty(NESTED, "true"))) {
				return null;
			}
			// The lane bound defaults to 2048 and must lie in 1 to 65536. Any other value fails
			// fast rather than being clamped.
			final int maximum = Integer.getInteger(MAX_LANES, 2048);
			if (maximum < 1 || maximum > 65536) {
				throw new IllegalArgumentException("invalid projection lane bound");
			}
			return new ProjectionChunkBuilder(runtime,
					chain.toArray(NodePlan[]::new), maximum);
		}

		ProjectionChunkBuilder(final Runtime runtime, final NodePlan[] spine, final int maximum) {
			this.runtime = runtime;
			// The split is always the second spine node. A nested continuation exists only for
			// spines longer than two.
			split = spine[1];
			this.maximum = maximum;
			stagedRoots = new Chunk(runtime.plan, runtime.constantMultiplicity);
			siblings = new BorrowedFactorBatch[runtime.plan.nodes.length];
			nested = spine.length > 2 ? new NestedContinuation(spine) : null;
		}
	}
}
