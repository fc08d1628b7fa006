package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
final class LmdbNativeKernelLowering {

	/** Counts joins lowered to the hash-join kernel. */
	static final AtomicLong HASH_JOIN_LOWERINGS = new AtomicLong();

	/** Counts joins lowered to the WCOJ cyclic-core kernel. */
	static final AtomicLong WCOJ_LOWERINGS = new AtomicLong();

	/**
	 * Lowers join plans into kernel IR nodes.
	 */
	static final class Builder {
		final long entryMask;
		final String reasonPrefix;

		long assuredMask;
		String reason;
		final int[] slotColumn;
		int joinOperands;

		/**
		 * The retained mask of the enclosing DISTINCT projection; zero disables the existential branch.
		 */
		long distinctRetainedMask;

		/**
		 * A hash-join build side planned for this join, lowered later into its own node.
		 */
		private LmdbNativeHashJoin.KernelHashPlan pendingHashBuild;

		/**
		 * Whether the operand is a column operand whose column is set in {@code columns}.
		 */
		private static boolean operandIn(LmdbNativeKernelIr.Operand operand, BitSet columns) {
			return operand.kind == 2 && columns.get(operand.index);
		}

		/**
		 * Rewrites a lowered node list, fusing a SIP-driven enumerate immediately followed by a wildcard enumerate or
		 * a probe keyed by its key column into the matching SIP node, and recursing into sub-pipelines.
		 */
		private static List<LmdbNativeKernelIr.Node> fuseSipBatchProbes(List<LmdbNativeKernelIr.Node> input) {
			// Sub-pipelines are fused first, so the pair scan below sees nodes that have already
			// been rewritten.
			ArrayList<LmdbNativeKernelIr.Node> nested = new ArrayList<>(input.size());
			for (LmdbNativeKernelIr.Node node : input) {
				if (node instanceof LmdbNativeKernelIr.Exists exists) {
					nested.add(new LmdbNativeKernelIr.Exists(exists.negated,
							fuseSipBatchProbes(exists.pipeline)));
				} else if (node instanceof LmdbNativeKernelIr.LeftGroup group) {
					nested.add(group.withArm(fuseSipBatchProbes(group.arm)));
				} else if (node instanceof LmdbNativeKernelIr.LexicalFrameLeftJoin lexical) {
					nested.add(new LmdbNativeKernelIr.LexicalFrameLeftJoin(
							fuseSipBatchProbes(lexical.left),
							fuseSipBatchProbes(lexical.right),
							lexical.problemCols));
				} else if (node instanceof LmdbNativeKernelIr.Union union) {
					ArrayList<List<LmdbNativeKernelIr.Node>> branches = new ArrayList<>(union.branches.size());
					for (List<LmdbNativeKernelIr.Node> branch : union.branches) {
						branches.add(fuseSipBatchProbes(branch));
					}
					nested.add(new LmdbNativeKernelIr.Union(branches));
				} else {
					nested.add(node);
				}
			}
			ArrayList<LmdbNativeKernelIr.Node> fused = new ArrayList<>(nested.size());
			for (int at = 0; at < nested.size(); at++) {
				LmdbNativeKernelIr.Node producer = nested.get(at);
				// operand kind 2 is a column operand
				if (at + 1 < nested.size()
						&& nested.get(at + 1) instanceof LmdbNativeKernelIr.EnumeratePredicates wildcard
						&& wildcard.wildcard && wildcard.target == null
						&& wildcard.key.kind == 2) {
					// A SIP-driven domain enumerate that binds the wildcard's key column merges
					// with it. at++ then skips the consumed wildcard.
					if (producer instanceof LmdbNativeKernelIr.EnumerateDomain domain
							&& domain.col == wildcard.key.index && domain.sipDriven) {
						fused.add(new LmdbNativeKernelIr.SipDomainWildcard(domain.domain, wildcard.view,
								wildcard.bySubject, wildcard.demand, domain.col,
								wildcard.predicateCol, wildcard.valueCol, wildcard.ctxCol,
								wildcard.ctxMatch, wildcard.ctxExcludeDefault));
						at++;
						continue;
					}
					// The keys-only enumerate (valueCol < 0) must be non-wildcard and key the
					// following wildcard by its own key column.
					if (producer instanceof LmdbNativeKernelIr.EnumerateAdjKeys keys
							&& !keys.wildcard && keys.valueCol < 0 && keys.keyCol == wildcard.key.index
							&& keys.sipDriven) {
						fused.add(new LmdbNativeKernelIr.SipKeyWildcard(keys.adjacency, wildcard.view,
								wildcard.bySubject, wildcard.demand, keys.keyCol,
								wildcard.predicateCol, wildcard.valueCol, wildcard.ctxCol,
								wildcard.ctxMatch, wildcard.ctxExcludeDefault));
						at++;
						continue;
					}
				}
				if (at + 1 < nested.size()
						&& nested.get(at + 1) instanceof LmdbNativeKernelIr.Probe probe
						&& probe.key.kind == 2) {
					if (producer instanceof LmdbNativeKernelIr.EnumerateDomain domain
							&& domain.col == probe.key.index && domain.sipDriven) {
						fused.add(new LmdbNativeKernelIr.SipDomainProbe(domain.domain, probe.adjacency,
								domain.col, probe.valueCol, probe.ctxCol, probe.ctxMatch,
								probe.ctxExcludeDefault));
						at++;
						continue;
					}
					if (producer instanceof LmdbNativeKernelIr.EnumerateAdjKeys keys
							&& keys.valueCol < 0 && keys.keyCol == probe.key.index && keys.sipDriven) {
						fused.add(new LmdbNativeKernelIr.SipKeyProbe(keys.adjacency, probe.adjacency,
								keys.keyCol, probe.valueCol, probe.ctxCol, probe.ctxMatch,
								probe.ctxExcludeDefault));
						at++;
						continue;
					}
				}
				fused.add(producer);
			}
			// The returned list is an unmodifiable copy.
			return List.copyOf(fused);
		}

		/**
		 * Maps slots to witness columns, together with the outer depth a witness correlates to and whether that
		 * correlation may be unbound.
		 */
		private static final class WitnessColumns extends HashMap<Integer, Integer> {

			private static final long serialVersionUID = 1L;

			/** The outer pipeline's depth index, or -1 for none. */
			int outerDepth = -1;
			/** Whether the outer correlation binding may be unbound. */
			boolean nullableOuterCorrelation;

			WitnessColumns() {
			}

			/**
			 * A copy keeps the outer depth and nullability along with the slot map.
			 */
			WitnessColumns(WitnessColumns source) {
				super(source);
				this.outerDepth = source.outerDepth;
				this.nullableOuterCorrelation = source.nullableOuterCorrelation;
			}
		}

		private int scratchColumn() {
			return allocateColumn(-1);
		}

		private boolean tryLowerHashJoin(MultiJoinPlan multiJoin, RowState row) {
			if (!hashJoinKernelEnabled() || !reasonPrefix.isEmpty() || distinctRetainedMask != 0L
					|| pendingHashBuild != null || multiJoin.children.length != 2
					|| !(multiJoin.children[0] instanceof PatternPlan) || !(multiJoin.children[1] instanceof PatternPlan)) {
				return false;
			}
			PatternPlan first = (PatternPlan) multiJoin.children[0];
			PatternPlan second = (PatternPlan) multiJoin.children[1];
			if (!hashJoinablePattern(first) || !hashJoinablePattern(second)) {
				return false;
			}
			if (anyProducedSlotColumned(first) || anyProducedSlotColumned(second)) {
				return false;
			}
			LmdbNativeHashJoin.KernelHashPlan plan = LmdbNativeHashJoin.tryPlanKernel(multiJoin, first, second,
					row);
			if (plan == null || prefersPatternScan(plan.build)) {
				return false;
			}
			// The plan is recorded before the probe side is lowered. The non-null check in both
			// try methods then keeps a second hash join or cycle from being planned while this
			// build is pending.
			pendingHashBuild = plan;
			List<MaskedFilter> probeFilters = new ArrayList<>(0);
			// The probe operand must lower without leaving residual filters. Any failure here
			// means the guards above disagree with lowerJoinOperand.
			if (!lowerJoinOperand(plan.probe, probeFilters, row, false) || !probeFilters.isEmpty()) {
				throw new IllegalStateException(
						"hash-join probe side failed to lower after passing its guards: " + reason);
			}
			long keyMaskUsed = 0L;
			LmdbNativeKernelIr.Operand[] keyOps = new LmdbNativeKernelIr.Operand[plan.keySlots.length];
			for (int i = 0; i < plan.keySlots.length; i++) {
				keyOps[i] = slotOperand(plan.keySlots[i]);
				if (keyOps[i] == null) {
					throw new IllegalStateException(
							"hash-join key slot " + plan.keySlots[i] + " has no operand");
				}
				// Slots are used as bit positions, so they must be below 64.
				keyMaskUsed |= 1L << plan.keySlots[i];
			}
			// Build slots that are not join keys are carried as payload. For example, a build
			// producing {1,3} with key {1} gives payload slot {3}, and its probe-side column is
			// created here.
			long payloadMask = plan.build.producedMask() & ~keyMaskUsed;
			int[] payloadSlots = LmdbNativeAggregateCompiler.slotsOf(payloadMask);
			int[] dstCols = new int[payloadSlots.length];
			for (int i = 0; i < payloadSlots.length; i++) {
				dstCols[i] = newColumn(payloadSlots[i]);
			}
			assuredMask |= payloadMask;
			// Build id 0 pairs this probe with the HashBuild that lowerPendingHashBuild creates,
			// which also uses id 0. At most one build is ever pending.
			currentDepthNodes().add(new LmdbNativeKernelIr.HashProbe(0, keyOps, dstCols));
			HASH_JOIN_LOWERINGS.incrementAndGet();
			return true;
		}

		private boolean tryLowerCyclicCore(MultiJoinPlan multiJoin, RowState row) {
			if (!wcojKernelEnabled() || distinctRetainedMask != 0L || pendingHashBuild != null
					|| multiJoin.children.length < 3) {
				return false;
			}
			SlotPlan[] children = multiJoin.children;
			long degreeOnce = 0L;
			long degreeTwice = 0L;
			long degreeMore = 0L;
			long vars = 0L;
			for (SlotPlan child : children) {
				if (!(child instanceof PatternPlan)) {
					return false;
				}
				PatternPlan pattern = (PatternPlan) child;
				if (prefersPatternScan(pattern)
						|| !hashJoinablePattern(pattern)
						|| !pattern.s.hasSlot() || !pattern.o.hasSlot()
						|| pattern.hasRuntimeBoundSlot(row)
						|| anyProducedSlotColumned(pattern)) {
					return false;
				}
				long produced = pattern.producedMask();
				// The order of these three updates matters: each mask is raised from the previous
				// value of the one below it, so a slot seen once, then twice, then a third time
				// climbs one level per pattern. For example, {a,b} then {b,c} gives twice = {b},
				// and a third {b,d} moves b into degreeMore.
				degreeMore |= degreeTwice & produced;
				degreeTwice |= degreeOnce & produced;
				degreeOnce |= produced;
				vars |= produced;
			}
			// A single variable cycle needs every variable in exactly two patterns and as many
			// variables as patterns, with none already bound by the row. For example, three
			// patterns over a, b and c form one triangle.
			if (degreeMore != 0L || vars != degreeTwice || Long.bitCount(vars) != children.length
					|| (vars & row.boundMask()) != 0L) {
				return false;
			}
			// Every variable has degree two; connectivity distinguishes one n-cycle from several disjoint cycles.
			boolean[] reached = new boolean[children.length];
			reached[0] = true;
			long reach = children[0].producedMask();
			int reachedCount = 1;
			for (boolean grew = true; grew;) {
				grew = false;
				for (int i = 1; i < children.length; i++) {
					if (!reached[i] && (children[i].producedMask() & reach) != 0L) {
						reached[i] = true;
						reach |= children[i].producedMask();
						reachedCount++;
						grew = true;
					}
				}
			}
			if (reachedCount != children.length) {
				return false;
			}
			boolean[] core = LmdbNativeLeapfrogJoin.findCyclicCore(children, row.boundMask());
			if (core == null) {
				return false;
			}
			// Only a cycle where every child is in the core is lowered. A partial core leaves the
			// join to other strategies.
			for (boolean member : core) {
				if (!member) {
					return false;
				}
			}

			// Child 0 is the root. Both of its ends become columns at the first depth, and every
			// later depth adds exactly one new variable.
			PatternPlan root = (PatternPlan) children[0];
			boolean[] consumed = new boolean[children.length];
			consumed[0] = true;
			openDepth();
			int rootAdj = adjacency(root.p.constant, true, true);
			int rootSubjectCol = newColumn(root.s.slot);
			int rootObjectCol = newColumn(root.o.slot);
			currentDepthNodes().add(new LmdbNativeKernelIr.EnumerateAdjKeys(rootAdj, rootSubjectCol, rootObjectCol));
			assuredMask |= (1L << root.s.slot) | (1L << root.o.slot);
			long bound = (1L << root.s.slot) | (1L << root.o.slot);
			int remaining = children.length - 1;
			while (remaining > 0) {
				int nextVar = -1;
				List<Integer> incident = new ArrayList<>(2);
				for (int i = 0; i < children.length && nextVar < 0; i++) {
					if (consumed[i]) {
						continue;
					}
					PatternPlan pattern = (PatternPlan) children[i];
					// In Java, >>> binds tighter than &, so this tests bit slot of bound. The
					// first pattern found with one bound end and one free end decides the next
					// vertex.
					int fresh = (bound >>> pattern.s.slot & 1L) == 0L ? pattern.s.slot
							: (bound >>> pattern.o.slot & 1L) == 0L ? pattern.o.slot : -1;
					// This state arises only if a pattern has both ends bound but was not consumed
					// as incident on an earlier vertex.
					if (fresh < 0) {
						throw new IllegalStateException("cycle lowering left a closed pattern unconsumed");
					}
					int other = fresh == pattern.s.slot ? pattern.o.slot : pattern.s.slot;
					if ((bound >>> other & 1L) != 0L) {
						nextVar = fresh;
					}
				}
				if (nextVar < 0) {
					throw new IllegalStateException("cycle lowering found no reachable next vertex");
				}
				incident.clear();
				for (int i = 0; i < children.length; i++) {
					PatternPlan pattern = (PatternPlan) children[i];
					if (consumed[i] || (pattern.s.slot != nextVar && pattern.o.slot != nextVar)) {
						continue;
					}
					int other = pattern.s.slot == nextVar ? pattern.o.slot : pattern.s.slot;
					if ((bound >>> other & 1L) != 0L) {
						incident.add(i);
					}
				}
				openDepth();
				int valueCol = newColumn(nextVar);
				// A vertex reached by one pattern becomes a single adjacency probe. The vertex
				// that closes the cycle has two bound neighbours and is handled by the Intersect
				// branch. forward means the new vertex is the object, so the subject is the key.
				if (incident.size() == 1) {
					PatternPlan pattern = (PatternPlan) children[incident.get(0)];
					boolean forward = pattern.o.slot == nextVar;
					int adj = adjacency(pattern.p.constant, forward, false);
					LmdbNativeKernelIr.Operand key = slotOperand(forward ? pattern.s.slot : pattern.o.slot);
					currentDepthNodes().add(new LmdbNativeKernelIr.Probe(adj, key, valueCol));
				} else {
					int[] adjacencyIds = new int[incident.size()];
					LmdbNativeKernelIr.Operand[] keys = new LmdbNativeKernelIr.Operand[incident.size()];
					for (int j = 0; j < incident.size(); j++) {
						PatternPlan pattern = (PatternPlan) children[incident.get(j)];
						boolean forward = pattern.o.slot == nextVar;
						adjacencyIds[j] = adjacency(pattern.p.constant, forward, false);
						keys[j] = slotOperand(forward ? pattern.s.slot : pattern.o.slot);
					}
					currentDepthNodes()
							.add(new LmdbNativeKernelIr.Intersect(adjacencyIds, keys, valueCol));
				}
				for (int i : incident) {
					consumed[i] = true;
					remaining--;
				}
				assuredMask |= 1L << nextVar;
				bound |= 1L << nextVar;
			}
			// The whole cycle counts as one operand per pattern, even though fewer depths may have
			// been opened.
			joinOperands += children.length;
			WCOJ_LOWERINGS.incrementAndGet();
			return true;
		}

		private boolean anyProducedSlotColumned(PatternPlan pattern) {
			for (long mask = pattern.producedMask(); mask != 0L; mask &= mask - 1L) {
				int slot = Long.numberOfTrailingZeros(mask);
				// A slot that already has a column is bound by an earlier operand. Such patterns
				// are left to other lowerings.
				if (slot < slotColumn.length && slotColumn[slot] >= 0) {
					return true;
				}
			}
			return false;
		}

		private boolean hashJoinablePattern(PatternPlan pattern) {
			// Each pattern needs a constant predicate, the default context, no repeated slot, and
			// at least one variable end.
			return !pattern.hasRepeatedSlot()
					&& pattern.p.isConstant() && !pattern.p.hasSlot()
					&& !pattern.s.bindConstant && !pattern.o.bindConstant
					&& !pattern.namedContextScope
					&& !pattern.c.isConstant() && !pattern.c.hasSlot() && !pattern.contexts.isFixed()
					&& pattern.statementOrder == null
					&& (pattern.s.hasSlot() || pattern.s.isConstant())
					&& (pattern.o.hasSlot() || pattern.o.isConstant())
					&& (pattern.s.hasSlot() || pattern.o.hasSlot());
		}

		private LmdbNativeKernelIr.Node lowerPendingHashBuild() {
			LmdbNativeHashJoin.KernelHashPlan plan = pendingHashBuild;
			PatternPlan pattern = plan.build;
			// Only slotted ends get scratch columns. A constant end is lowered as the probe key
			// instead.
			int subjectCol = pattern.s.hasSlot() ? scratchColumn() : -1;
			int objectCol = pattern.o.hasSlot() ? scratchColumn() : -1;
			List<LmdbNativeKernelIr.Node> sub = new ArrayList<>(1);
			if (pattern.s.hasSlot() && pattern.o.hasSlot()) {
				int adj = adjacency(pattern.p.constant, true, true);
				sub.add(new LmdbNativeKernelIr.EnumerateAdjKeys(adj, subjectCol, objectCol));
			} else if (pattern.s.isConstant()) {
				int adj = adjacency(pattern.p.constant, true, false);
				sub.add(new LmdbNativeKernelIr.Probe(adj,
						LmdbNativeKernelIr.Operand.constant(constantIndex(pattern.s.constant)), objectCol));
			} else {
				int adj = adjacency(pattern.p.constant, false, false);
				sub.add(new LmdbNativeKernelIr.Probe(adj,
						LmdbNativeKernelIr.Operand.constant(constantIndex(pattern.o.constant)), subjectCol));
			}
			int[] keyCols = new int[plan.keySlots.length];
			for (int i = 0; i < plan.keySlots.length; i++) {
				keyCols[i] = buildSideColumn(pattern, plan.keySlots[i], subjectCol, objectCol);
			}
			long keyMask = 0L;
			for (int slot : plan.keySlots) {
				keyMask |= 1L << slot;
			}
			int[] payloadSlots = LmdbNativeAggregateCompiler.slotsOf(pattern.producedMask() & ~keyMask);
			int[] payloadCols = new int[payloadSlots.length];
			for (int i = 0; i < payloadSlots.length; i++) {
				payloadCols[i] = buildSideColumn(pattern, payloadSlots[i], subjectCol, objectCol);
			}
			return new LmdbNativeKernelIr.HashBuild(0, keyCols, payloadCols, sub, plan.maxBuildRows,
					(long) Math.ceil(Math.max(1.0, plan.buildRowsEstimate)));
		}

		private int buildSideColumn(PatternPlan pattern, int slot, int subjectCol, int objectCol) {
			if (pattern.s.hasSlot() && pattern.s.slot == slot) {
				return subjectCol;
			}
			if (pattern.o.hasSlot() && pattern.o.slot == slot) {
				return objectCol;
			}
			throw new IllegalStateException(
					"hash-join build slot " + slot + " is not produced by the build pattern");
		}

		/**
		 * Groups the join operands into components connected by their non-anchored variables and keeps the
		 * components that consist only of patterns without a context slot and whose variables touch no filter mask.
		 * A filter with a negative mask disables the selection.
		 */
		private List<List<PatternPlan>> existentialComponents(SlotPlan[] order,
				List<MaskedFilter> filters) {
			long anchored = distinctRetainedMask | entryMask;
			long filterMask = 0L;
			for (MaskedFilter filter : filters) {
				// A negative filter mask turns off existential selection for the whole join.
				if (filter.mask < 0L) {
					return Collections.emptyList();
				}
				filterMask |= filter.mask;
			}
			int n = order.length;
			long[] varMask = new long[n];
			long[] scratch = new long[n];
			boolean[] pattern = new boolean[n];
			for (int i = 0; i < n; i++) {
				if (order[i] instanceof PatternPlan) {
					PatternPlan child = (PatternPlan) order[i];
					// Only context-free patterns may be deferred. Any non-pattern operand in a
					// component makes the whole component ineligible.
					pattern[i] = !child.c.hasSlot();
					if (child.s.hasSlot()) {
						varMask[i] |= 1L << child.s.slot;
					}
					if (child.o.hasSlot()) {
						varMask[i] |= 1L << child.o.slot;
					}
				} else {
					varMask[i] = order[i].producedMask();
				}
				// Anchored variables, meaning DISTINCT-retained or entry variables, do not link
				// operands into a component.
				scratch[i] = varMask[i] & ~anchored;
			}
			int[] root = new int[n];
			for (int i = 0; i < n; i++) {
				root[i] = i;
			}
			for (int i = 0; i < n; i++) {
				for (int j = i + 1; j < n; j++) {
					if ((scratch[i] & scratch[j]) != 0L) {
						root[find(root, i)] = find(root, j);
					}
				}
			}
			Map<Integer, List<Integer>> components = new LinkedHashMap<>();
			for (int i = 0; i < n; i++) {
				// Operands with no unanchored variables stay on the spine and belong to no
				// component.
				if (scratch[i] != 0L) {
					components.computeIfAbsent(find(root, i), key -> new ArrayList<>()).add(i);
				}
			}
			List<List<Integer>> eligible = new ArrayList<>();
			for (List<Integer> member : components.values()) {
				long componentScratch = 0L;
				boolean allPatterns = true;
				for (int index : member) {
					componentScratch |= scratch[index];
					allPatterns &= pattern[index];
				}
				if (allPatterns && (componentScratch & filterMask) == 0L) {
					eligible.add(member);
				}
			}
			// Drop, one at a time until stable, any component that leaves the spine empty or touches a
			// DISTINCT-retained variable not covered by the entry variables or the remaining spine.
			boolean changed = true;
			while (changed && !eligible.isEmpty()) {
				changed = false;
				boolean[] deferredIndex = new boolean[n];
				for (List<Integer> member : eligible) {
					for (int index : member) {
						deferredIndex[index] = true;
					}
				}
				long spineVars = entryMask;
				boolean spineEmpty = true;
				for (int i = 0; i < n; i++) {
					if (!deferredIndex[i]) {
						spineVars |= varMask[i];
						spineEmpty = false;
					}
				}
				for (Iterator<List<Integer>> iterator = eligible.iterator(); iterator.hasNext();) {
					List<Integer> member = iterator.next();
					long touchedRetained = 0L;
					for (int index : member) {
						touchedRetained |= varMask[index] & distinctRetainedMask;
					}
					if (spineEmpty || (touchedRetained & ~spineVars) != 0L) {
						iterator.remove();
						changed = true;
						// Removal restarts the scan after one component, because the deferred set
						// and spine variables must be recomputed before the next test.
						break;
					}
				}
			}
			List<List<PatternPlan>> result = new ArrayList<>(eligible.size());
			for (List<Integer> member : eligible) {
				List<PatternPlan> patterns = new ArrayList<>(member.size());
				for (int index : member) {
					patterns.add((PatternPlan) order[index]);
				}
				result.add(patterns);
			}
			return result;
		}

		/**
		 * Only the starting index is pointed straight at the root, so later lookups from it are
		 * shorter.
		 */
		private static int find(int[] root, int index) {
			int at = index;
			while (root[at] != at) {
				at = root[at];
			}
			root[index] = at;
			return at;
		}

		private boolean lowerExistentialComponent(List<PatternPlan> component) {
			if (lowerWitnessWithRollback(() -> lowerExistentialWitness(component))) {
				return true;
			}
			// The witness form did not lower: lower each pattern as an ordinary join operand instead.
			for (PatternPlan patternPlan : component) {
				// Each pattern in the fallback counts as its own join operand. Lowering stops at
				// the first pattern that fails.
				joinOperands++;
				if (!lowerPattern(patternPlan)) {
					return false;
				}
			}
			return true;
		}

	}
}
