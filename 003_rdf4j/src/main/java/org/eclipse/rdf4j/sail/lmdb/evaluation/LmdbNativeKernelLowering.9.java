/*
 * Lowers join plans into kernel IR nodes and rewrites finished pipelines of those nodes. A Builder
 * holds the mutable lowering state: the slot-to-column map, the mask of slots the plan guarantees
 * to bind, and at most one pending hash build. tryLowerHashJoin turns a two-pattern join into a
 * pending build plus a HashProbe. tryLowerCyclicCore turns a cyclic join into one depth per
 * variable using EnumerateAdjKeys, Probe and Intersect nodes. The static passes run over whole
 * pipelines afterwards: markDomainDrivenEnumerations records which later node consumes each
 * enumerated column, and fuseSipBatchProbes merges SIP-driven enumerations with the node that
 * follows them.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
final class LmdbNativeKernelLowering {

	/**
	 * Counts successful hash-join lowerings; it is static and atomic, so all builders on all
	 * threads share one count.
	 */
	static final AtomicLong HASH_JOIN_LOWERINGS = new AtomicLong();

	/**
	 * Counts successful cyclic-core lowerings, shared in the same way as HASH_JOIN_LOWERINGS.
	 */
	static final AtomicLong WCOJ_LOWERINGS = new AtomicLong();

	/** Mutable state used while lowering plans to kernel IR. */
	static final class Builder {

		/**
		 * tryLowerHashJoin refuses to run unless this prefix is empty.
		 */
		final String reasonPrefix;
		/**
		 * When set, tryLowerHashJoin returns false before any other check.
		 */
		boolean suppressHash;
		/**
		 * Holds one bit per slot, so slots must be below 64; both lowerings OR in every slot they
		 * bind.
		 */
		long assuredMask;
		/**
		 * Appended to the exception message when the hash-join probe side fails to lower.
		 */
		String reason;
		/**
		 * Maps a slot index to its column, where a negative entry means no column yet;
		 * anyProducedSlotColumned treats slots past the array's end as having no column.
		 */
		final int[] slotColumn;
		/**
		 * The cyclic-core lowering adds the number of its children here.
		 */
		int joinOperands;
		/**
		 * Any nonzero value makes both tryLowerHashJoin and tryLowerCyclicCore refuse.
		 */
		long distinctRetainedMask;
		/**
		 * At most one build may be pending, so a non-null value blocks a second hash join and also
		 * blocks the cyclic-core lowering.
		 */
		private LmdbNativeHashJoin.KernelHashPlan pendingHashBuild;
		/**
		 * True when the pending build side is read by a scan, that is when it has a range or
		 * prefers a pattern scan.
		 */
		private boolean pendingHashBuildScan;

		/**
		 * Marks each non-SIP domain or adjacency-key enumeration as domain-driven when a later node in the same
		 * pipeline consumes its column (or an alias of it) as a key, recording a description of that consumer. Nested
		 * pipelines are handled first.
		 */
		private static void markDomainDrivenEnumerations(List<LmdbNativeKernelIr.Node> pipeline) {
			// First pass: nested arms are copied into new lists, processed recursively, and the
			// container is rebuilt around them, so the container nodes themselves are never
			// mutated. The top-level list must be mutable because set is called on it.
			for (int at = 0; at < pipeline.size(); at++) {
				LmdbNativeKernelIr.Node node = pipeline.get(at);
				if (node instanceof LmdbNativeKernelIr.Exists e) {
					ArrayList<LmdbNativeKernelIr.Node> arm = new ArrayList<>(e.pipeline);
					markDomainDrivenEnumerations(arm);
					pipeline.set(at, new LmdbNativeKernelIr.Exists(e.negated, arm));
				} else if (node instanceof LmdbNativeKernelIr.LeftGroup g) {
					ArrayList<LmdbNativeKernelIr.Node> arm = new ArrayList<>(g.arm);
					markDomainDrivenEnumerations(arm);
					pipeline.set(at, g.withArm(arm));
				} else if (node instanceof LmdbNativeKernelIr.LexicalFrameLeftJoin lf) {
					ArrayList<LmdbNativeKernelIr.Node> left = new ArrayList<>(lf.left);
					ArrayList<LmdbNativeKernelIr.Node> right = new ArrayList<>(lf.right);
					markDomainDrivenEnumerations(left);
					markDomainDrivenEnumerations(right);
					pipeline.set(at, new LmdbNativeKernelIr.LexicalFrameLeftJoin(left, right, lf.problemCols));
				} else if (node instanceof LmdbNativeKernelIr.Union u) {
					ArrayList<List<LmdbNativeKernelIr.Node>> branches = new ArrayList<>(u.branches.size());
					for (List<LmdbNativeKernelIr.Node> branch : u.branches) {
						ArrayList<LmdbNativeKernelIr.Node> arm = new ArrayList<>(branch);
						markDomainDrivenEnumerations(arm);
						branches.add(arm);
					}
					pipeline.set(at, new LmdbNativeKernelIr.Union(branches));
				}
			}
			// Second pass: a SIP-driven enumeration is skipped because it is already driven from
			// outside.
			for (int at = 0; at < pipeline.size(); at++) {
				LmdbNativeKernelIr.Node node = pipeline.get(at);
				final int materializerColumn;
				if (node instanceof LmdbNativeKernelIr.EnumerateDomain ed) {
					if (ed.sipDriven) {
						continue;
					}
					materializerColumn = ed.col;
				} else if (node instanceof LmdbNativeKernelIr.EnumerateAdjKeys ak) {
					if (ak.sipDriven) {
						continue;
					}
					materializerColumn = ak.keyCol;
				} else {
					continue;
				}
				// Follow aliases of the materialized column; the first other node that uses one of these columns as a
				// key is the consumer.
				BitSet producedColumns = new BitSet();
				producedColumns.set(materializerColumn);
				String consumer = null;
				for (int next = at + 1; next < pipeline.size() && consumer == null; next++) {
					LmdbNativeKernelIr.Node candidate = pipeline.get(next);
					if (candidate instanceof LmdbNativeKernelIr.BindAlias alias
							&& alias.source.kind == 2
							&& producedColumns.get(alias.source.index)) {
						producedColumns.set(alias.dstCol);
					} else {
						consumer = domainConsumer(candidate, producedColumns);
					}
				}
				// With no consumer anywhere after it, the enumeration is left unchanged.
				if (consumer == null) {
					continue;
				}
				// The node is rebuilt with every field kept, the domain-driven flag set to true
				// and the consumer description attached. A wildcard EnumerateAdjKeys needs the
				// constructor that also carries bySubject and runtimePredicate.
				if (node instanceof LmdbNativeKernelIr.EnumerateDomain ed) {
					pipeline.set(at, new LmdbNativeKernelIr.EnumerateDomain(ed.domain, ed.col, true, consumer,
							ed.sortedKeys));
				} else {
					LmdbNativeKernelIr.EnumerateAdjKeys ak = (LmdbNativeKernelIr.EnumerateAdjKeys) node;
					pipeline.set(at, ak.wildcard
							? new LmdbNativeKernelIr.EnumerateAdjKeys(ak.adjacency, ak.bySubject, ak.runtimePredicate,
									ak.keyCol, ak.valueCol, ak.ctxCol, ak.ctxMatch, ak.ctxExcludeDefault, true,
									consumer)
							: new LmdbNativeKernelIr.EnumerateAdjKeys(ak.adjacency, ak.keyCol, ak.valueCol, ak.ctxCol,
									ak.ctxMatch, ak.ctxExcludeDefault, true, consumer));
				}
			}
		}

		/**
		 * Node kinds are tested in a fixed order, and the description of the first match is
		 * returned. Nested containers are searched child by child, and the label of their
		 * container is prepended, for example "NotExists/Probe(adjacency=…)". Aliases inside
		 * nested arms are not followed, and null means there is no consumer.
		 */
		private static String domainConsumer(LmdbNativeKernelIr.Node node, BitSet domainColumns) {
			if (node instanceof LmdbNativeKernelIr.EnumeratePredicates ep
					&& ep.wildcard
					&& (operandIn(ep.key, domainColumns))) {
				return "EnumerateWildcard(view=" + ep.view + ")";
			}
			if (node instanceof LmdbNativeKernelIr.Probe p && operandIn(p.key, domainColumns)) {
				return "Probe(adjacency=" + p.adjacency + ")";
			}
			if (node instanceof LmdbNativeKernelIr.LeftProbe lp && operandIn(lp.key, domainColumns)) {
				return "LeftProbe(adjacency=" + lp.adjacency + ")";
			}
			if (node instanceof LmdbNativeKernelIr.ProbeClose pc
					&& (operandIn(pc.key, domainColumns) || operandIn(pc.target, domainColumns))) {
				return "ProbeClose(adjacency=" + pc.adjacency + ")";
			}
			if (node instanceof LmdbNativeKernelIr.PathExpand pe && operandIn(pe.source, domainColumns)) {
				return "PathExpand(adjacency=" + pe.adjacency + ")";
			}
			if (node instanceof LmdbNativeKernelIr.Intersect i) {
				// The description reports the adjacency paired with the first matching key.
				for (int k = 0; k < i.keys.length; k++) {
					if (operandIn(i.keys[k], domainColumns)) {
						return "Intersect(adjacency=" + i.adjacencies[k] + ")";
					}
				}
			}
			if (node instanceof LmdbNativeKernelIr.Exists e) {
				for (LmdbNativeKernelIr.Node child : e.pipeline) {
					String consumer = domainConsumer(child, domainColumns);
					if (consumer != null) {
						return (e.negated ? "NotExists/" : "Exists/") + consumer;
					}
				}
			}
			if (node instanceof LmdbNativeKernelIr.LeftGroup g) {
				for (LmdbNativeKernelIr.Node child : g.arm) {
					String consumer = domainConsumer(child, domainColumns);
					if (consumer != null) {
						return "Optional/" + consumer;
					}
				}
			}
			if (node instanceof LmdbNativeKernelIr.LexicalFrameLeftJoin lf) {
				for (LmdbNativeKernelIr.Node child : lf.left) {
					String consumer = domainConsumer(child, domainColumns);
					if (consumer != null) {
						return "LexicalLeft/" + consumer;
					}
				}
				for (LmdbNativeKernelIr.Node child : lf.right) {
					String consumer = domainConsumer(child, domainColumns);
					if (consumer != null) {
						return "LexicalRight/" + consumer;
					}
				}
			}
			if (node instanceof LmdbNativeKernelIr.Union u) {
				for (List<LmdbNativeKernelIr.Node> branch : u.branches) {
					for (LmdbNativeKernelIr.Node child : branch) {
						String consumer = domainConsumer(child, domainColumns);
						if (consumer != null) {
							return "Union/" + consumer;
						}
					}
				}
			}
			return null;
		}

		private static boolean operandIn(LmdbNativeKernelIr.Operand operand, BitSet domainColumns) {
			// True only for operands of kind 2 whose index bit is set in the given set.
			return operand.kind == 2 && domainColumns.get(operand.index);
		}

		/**
		 * Recursively fuses a SIP-driven domain or adjacency-key enumeration with an immediately following wildcard
		 * predicate enumeration or probe keyed on the enumerated column.
		 */
		private static List<LmdbNativeKernelIr.Node> fuseSipBatchProbes(List<LmdbNativeKernelIr.Node> nodes) {
			// First pass rebuilds the container nodes from their recursively fused arms, so fusion
			// works bottom-up and nodes are only paired within the same list.
			ArrayList<LmdbNativeKernelIr.Node> nested = new ArrayList<>(nodes.size());
			for (LmdbNativeKernelIr.Node node : nodes) {
				if (node instanceof LmdbNativeKernelIr.Exists e) {
					nested.add(new LmdbNativeKernelIr.Exists(e.negated, fuseSipBatchProbes(e.pipeline)));
				} else if (node instanceof LmdbNativeKernelIr.LeftGroup g) {
					nested.add(g.withArm(fuseSipBatchProbes(g.arm)));
				} else if (node instanceof LmdbNativeKernelIr.LexicalFrameLeftJoin lf) {
					nested.add(new LmdbNativeKernelIr.LexicalFrameLeftJoin(fuseSipBatchProbes(lf.left),
							fuseSipBatchProbes(lf.right), lf.problemCols));
				} else if (node instanceof LmdbNativeKernelIr.Union u) {
					ArrayList<List<LmdbNativeKernelIr.Node>> branches = new ArrayList<>(u.branches.size());
					for (List<LmdbNativeKernelIr.Node> branch : u.branches) {
						branches.add(fuseSipBatchProbes(branch));
					}
					nested.add(new LmdbNativeKernelIr.Union(branches));
				} else {
					nested.add(node);
				}
			}
			ArrayList<LmdbNativeKernelIr.Node> fused = new ArrayList<>(nested.size());
			// Second pass looks one node ahead; when a pair is fused, at++ skips the partner so it
			// is not emitted twice.
			for (int at = 0; at < nested.size(); at++) {
				LmdbNativeKernelIr.Node source = nested.get(at);
				// Fusion with a wildcard enumeration requires it to have no target and a key of
				// kind 2.
				if (at + 1 < nested.size()
						&& nested.get(at + 1) instanceof LmdbNativeKernelIr.EnumeratePredicates ep
						&& ep.wildcard
						&& ep.target == null
						&& ep.key.kind == 2) {
					// Example: a SIP-driven EnumerateDomain on col 5 followed by a wildcard
					// EnumeratePredicates keyed on col 5 becomes a single SipDomainWildcard.
					if (source instanceof LmdbNativeKernelIr.EnumerateDomain ed
							&& ed.col == ep.key.index
							&& ed.sipDriven) {
						fused.add(new LmdbNativeKernelIr.SipDomainWildcard(ed.domain, ep.view, ep.bySubject, ep.demand,
								ed.col, ep.predicateCol, ep.valueCol, ep.ctxCol, ep.ctxMatch,
								ep.ctxExcludeDefault));
						at++;
						continue;
					}
					// Adjacency keys fuse only when they are non-wildcard and bind no value column
					// (valueCol < 0).
					if (source instanceof LmdbNativeKernelIr.EnumerateAdjKeys ak
							&& !ak.wildcard
							&& ak.valueCol < 0
							&& ak.keyCol == ep.key.index
							&& ak.sipDriven) {
						fused.add(new LmdbNativeKernelIr.SipKeyWildcard(ak.adjacency, ep.view, ep.bySubject, ep.demand,
								ak.keyCol, ep.predicateCol, ep.valueCol, ep.ctxCol, ep.ctxMatch, ep.ctxExcludeDefault));
						at++;
						continue;
					}
				}
				// If a wildcard enumeration followed but did not match, this test sees no Probe
				// next, so the source is emitted unchanged.
				if (at + 1 >= nested.size()
						|| !(nested.get(at + 1) instanceof LmdbNativeKernelIr.Probe probe)
						|| probe.key.kind != 2) {
					fused.add(source);
				} else if (source instanceof LmdbNativeKernelIr.EnumerateDomain ed
						&& ed.col == probe.key.index && ed.sipDriven) {
					fused.add(new LmdbNativeKernelIr.SipDomainProbe(ed.domain, probe.adjacency, ed.col, probe.valueCol,
							probe.ctxCol, probe.ctxMatch, probe.ctxExcludeDefault));
					at++;
				} else if (source instanceof LmdbNativeKernelIr.EnumerateAdjKeys keys
						&& keys.valueCol < 0
						&& keys.keyCol == probe.key.index
						&& keys.sipDriven) {
					fused.add(new LmdbNativeKernelIr.SipKeyProbe(keys.adjacency, probe.adjacency, keys.keyCol,
							probe.valueCol, probe.ctxCol, probe.ctxMatch, probe.ctxExcludeDefault));
					at++;
				} else {
					fused.add(source);
				}
			}
			// Returns an unmodifiable list, so callers cannot change the fused result.
			return List.copyOf(fused);
		}

		/**
		 * A map from Integer to Integer that also carries an outer depth, which starts at -1, and
		 * a nullable-correlation flag. The copy constructor copies the entries and both fields.
		 */
		private static final class WitnessColumns extends HashMap<Integer, Integer> {
			private static final long serialVersionUID = 1L;
			int outerDepth = -1;
			boolean nullableOuterCorrelation;

			WitnessColumns() {
			}

			WitnessColumns(WitnessColumns source) {
				super(source);
				this.outerDepth = source.outerDepth;
				this.nullableOuterCorrelation = source.nullableOuterCorrelation;
			}
		}

		private int scratchColumn() {
			// Passing -1 allocates a column that is tied to no slot.
			int column = allocateColumn(-1);
			return column;
		}

		/**
		 * Lowers a join of exactly two hash-joinable patterns as a pending hash build plus a probe of the other side.
		 */
		private boolean tryLowerHashJoin(MultiJoinPlan multiJoin, RowState row) {
			// Cheap state checks come first; the join must have exactly two children, and both
			// must be patterns.
			if (suppressHash || !hashJoinKernelEnabled() || !reasonPrefix.isEmpty()
					|| distinctRetainedMask != 0L || pendingHashBuild != null
					|| multiJoin.children.length != 2
					|| !(multiJoin.children[0] instanceof PatternPlan)
					|| !(multiJoin.children[1] instanceof PatternPlan)) {
				return false;
			}
			PatternPlan first = (PatternPlan) multiJoin.children[0];
			PatternPlan second = (PatternPlan) multiJoin.children[1];
			if (!hashJoinablePattern(first) || !hashJoinablePattern(second)) {
				return false;
			}
			// Both sides must bind only slots that have no column yet, because their payload and
			// key columns are allocated fresh.
			if (anyProducedSlotColumned(first) || anyProducedSlotColumned(second)) {
				return false;
			}
			LmdbNativeHashJoin.KernelHashPlan plan = preferredRowHashPlan(multiJoin, row);
			if (plan == null) {
				return false;
			}
			// A build side that has a range must also pass rangeScanCompatible, and any scanned
			// build needs scan sources to be enabled.
			boolean scanBuild = plan.build.range != null || prefersPatternScan(plan.build);
			if (scanBuild && (!scanSourcesEnabled()
					|| plan.build.range != null && !rangeScanCompatible(plan.build))) {
				return false;
			}
			// The build is recorded before the probe side is lowered. If that lowering then
			// throws, these fields stay set.
			pendingHashBuild = plan;
			pendingHashBuildScan = scanBuild;
			List<MaskedFilter> probeFilters = new ArrayList<>(0);
			// The guards above are meant to make the probe side lower with no residual filters, so
			// either failure here is treated as an internal error.
			if (!lowerJoinOperand(plan.probe, probeFilters, row, false)
					|| !probeFilters.isEmpty()) {
				throw new IllegalStateException("hash-join probe side failed to lower after passing its guards: "
						+ reason);
			}
			long keysMask = 0L;
			// Every key slot must already resolve to an operand after the probe side is lowered;
			// otherwise an exception is thrown.
			LmdbNativeKernelIr.Operand[] key = new LmdbNativeKernelIr.Operand[plan.keySlots.length];
			for (int keyIndex = 0; keyIndex < plan.keySlots.length; keyIndex++) {
				key[keyIndex] = slotOperand(plan.keySlots[keyIndex]);
				if (key[keyIndex] == null) {
					throw new IllegalStateException("hash-join key slot " + plan.keySlots[keyIndex]
							+ " has no operand");
				}
				keysMask |= 1L << plan.keySlots[keyIndex];
			}
			// Example: if the build produces slots {1,2,5} and the key slots are {2}, the payload
			// is {1,5}, so two new columns are allocated.
			long payloadMask = plan.build.producedMask() & ~keysMask;
			int[] payloadSlots = LmdbNativeAggregateCompiler.slotsOf(payloadMask);
			int[] payloadCols = new int[payloadSlots.length];
			for (int payloadIndex = 0; payloadIndex < payloadSlots.length; payloadIndex++) {
				payloadCols[payloadIndex] = newColumn(payloadSlots[payloadIndex]);
			}
			assuredMask |= payloadMask;
			currentDepthNodes().add(new LmdbNativeKernelIr.HashProbe(0, key, payloadCols));
			HASH_JOIN_LOWERINGS.incrementAndGet();
			return true;
		}

		/**
		 * Lowers a connected cycle of at least three patterns, in which every variable is shared by exactly two
		 * patterns, as one depth per variable: the first pattern enumerates its adjacency keys, and each further
		 * variable is reached by a probe or, when several patterns close on it, by intersecting their adjacencies.
		 */
		private boolean tryLowerCyclicCore(MultiJoinPlan multiJoin, RowState row) {
			// Needs at least three children, and no pending build or retained-distinct mask.
			if (!wcojKernelEnabled() || distinctRetainedMask != 0L || pendingHashBuild != null
					|| multiJoin.children.length < 3) {
				return false;
			}
			SlotPlan[] children = multiJoin.children;
			// Slots produced by at least one, at least two and more than two children.
			long degreeOnce = 0L;
			long degreeTwice = 0L;
			long degreeMore = 0L;
			long vars = 0L;
			for (SlotPlan child : children) {
				if (!(child instanceof PatternPlan pattern)) {
					return false;
				}
				// Each pattern needs both a subject slot and an object slot, must not be
				// runtime-bound, and must produce only slots that have no column yet.
				if (prefersPatternScan(pattern) || !hashJoinablePattern(pattern)
						|| !pattern.s.hasSlot() || !pattern.o.hasSlot() || pattern.hasRuntimeBoundSlot(row)
						|| anyProducedSlotColumned(pattern)) {
					return false;
				}
				long produced = pattern.producedMask();
				degreeMore |= degreeTwice & produced;
				degreeTwice |= degreeOnce & produced;
				degreeOnce |= produced;
				vars |= produced;
			}
			// A cycle has as many variables as edges, hence the bitCount check; none of the
			// variables may already be bound in the row.
			if (degreeMore != 0L || vars != degreeTwice || Long.bitCount(vars) != children.length
					|| (vars & row.boundMask()) != 0L) {
				return false;
			}
			// All children must be connected through shared variables.
			boolean[] reached = new boolean[children.length];
			reached[0] = true;
			long reach = children[0].producedMask();
			int reachedCount = 1;
			boolean grew = true;
			while (grew) {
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
			// Every child must belong to the core; a partial core is refused.
			for (boolean member : core) {
				if (!member) {
					return false;
				}
			}
			PatternPlan root = (PatternPlan) children[0];
			boolean[] consumed = new boolean[children.length];
			consumed[0] = true;
			// The root gets its own depth, where one adjacency-key enumeration binds both its
			// subject and object columns.
			openDepth();
			int rootAdj = adjacency(root.p.constant, true, true);
			int rootSubjectCol = newColumn(root.s.slot);
			int rootObjectCol = newColumn(root.o.slot);
			currentDepthNodes().add(new LmdbNativeKernelIr.EnumerateAdjKeys(rootAdj, rootSubjectCol, rootObjectCol));
			assuredMask |= 1L << root.s.slot | 1L << root.o.slot;
			long bound = 1L << root.s.slot | 1L << root.o.slot;
			int remaining = children.length - 1;
			// Each iteration opens one depth and binds one variable, consuming every pattern that
			// reaches that variable.
			while (remaining > 0) {
				// Pick the next unbound variable of an unconsumed pattern whose other end is already bound.
				int nextVar = -1;
				List<Integer> incident = new ArrayList<>(2);
				for (int i = 0; i < children.length && nextVar < 0; i++) {
					if (!consumed[i]) {
						PatternPlan pattern = (PatternPlan) children[i];
						// A pattern with both ends bound should already have been consumed, since
						// every incident pattern is consumed when its second end is bound.
						int fresh = (bound >>> pattern.s.slot & 1L) == 0L ? pattern.s.slot
								: (bound >>> pattern.o.slot & 1L) == 0L ? pattern.o.slot : -1;
						if (fresh < 0) {
							throw new IllegalStateException("cycle lowering left a closed pattern unconsumed");
						}
						int other = fresh == pattern.s.slot ? pattern.o.slot : pattern.s.slot;
						if ((bound >>> other & 1L) != 0L) {
							nextVar = fresh;
						}
					}
				}
				if (nextVar < 0) {
					throw new IllegalStateException("cycle lowering found no reachable next vertex");
				}
				// Collect every unconsumed pattern linking the next variable to a bound one.
				incident.clear();
				for (int i = 0; i < children.length; i++) {
					PatternPlan pattern = (PatternPlan) children[i];
					if (!consumed[i] && (pattern.s.slot == nextVar || pattern.o.slot == nextVar)) {
						int other = pattern.s.slot == nextVar ? pattern.o.slot : pattern.s.slot;
						if ((bound >>> other & 1L) != 0L) {
							incident.add(i);
						}
					}
				}
				openDepth();
				int valueCol = newColumn(nextVar);
				// A single incident pattern becomes a Probe keyed on its bound end, with forward
				// meaning the next variable is the object. Several incident patterns become an
				// Intersect. In the triangle, the root binds a and b, then c is reached from both
				// b–c and c–a, giving one Intersect and leaving remaining at 0.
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
					currentDepthNodes().add(new LmdbNativeKernelIr.Intersect(adjacencyIds, keys, valueCol));
				}
				for (Integer index : incident) {
					consumed[index] = true;
					remaining--;
				}
				assuredMask |= 1L << nextVar;
				bound |= 1L << nextVar;
			}
			joinOperands += children.length;
			WCOJ_LOWERINGS.incrementAndGet();
			return true;
		}

		/** Whether any slot this pattern produces already has a column. */
		private boolean anyProducedSlotColumned(PatternPlan pattern) {
			// mask &= mask - 1 clears the lowest set bit, so the loop visits each produced slot
			// exactly once.
			for (long mask = pattern.producedMask(); mask != 0L; mask &= mask - 1L) {
				int slot = Long.numberOfTrailingZeros(mask);
				if (slot < slotColumn.length && slotColumn[slot] >= 0) {
					return true;
				}
			}
			return false;
		}

	}
}
