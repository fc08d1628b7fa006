package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.algebra.TupleExpr;

@Experimental
final class LmdbNativeKernelLowering {

	/**
	 * Finalizes a lowered plan as a DISTINCT sink: multiplicity probe-closes become plain closes, and the Emit
	 * closes distinct over the sink's key columns, with the columns the pipeline enumerates in sorted order
	 * leading. Shapes carrying residual filters, plan producers, left-join arms, unions or path expansions
	 * decline.
	 */
	private static Lowered sinkDistinct(
			Lowered lowered,
			Builder builder,
			int[] distinctSlots,
			final TupleExpr declineTarget) {
		LmdbNativeKernelBindings bindings = lowered.bindings;
		if (!bindings.residualFilters.isEmpty()) {
			declineDistinct(declineTarget, "distinct-sink:residual-filter");
			return null;
		}
		if (bindings.planRequests.length > 0) {
			declineDistinct(declineTarget, "distinct-sink:plan-producer");
			return null;
		}
		List<LmdbNativeKernelIr.Node> pipeline = new ArrayList<>(lowered.kernel.pipeline);
		for (LmdbNativeKernelIr.Node node : pipeline) {
			if (node instanceof LmdbNativeKernelIr.LeftProbe
					|| node instanceof LmdbNativeKernelIr.LeftGroup
					|| node instanceof LmdbNativeKernelIr.Union
					|| node instanceof LmdbNativeKernelIr.PathExpand) {
				// Left-join arms, union branches and path expansions are not sunk into a distinct Emit.
				declineDistinct(declineTarget, "distinct-sink:node:" + node.getClass().getSimpleName());
				return null;
			}
		}
		for (int i = 0; i < pipeline.size(); i++) {
			if (pipeline.get(i) instanceof LmdbNativeKernelIr.ProbeClose) {
				LmdbNativeKernelIr.ProbeClose close = (LmdbNativeKernelIr.ProbeClose) pipeline.get(i);
				if (close.multiplicity) {
					// Once the Emit keeps only distinct rows, counting how many times a close
					// matches adds nothing. The close is rebuilt with its multiplicity flag off.
					// The dynamic form also keeps its side and predicate fields.
					pipeline.set(
							i,
							close.dynamic
									? new LmdbNativeKernelIr.ProbeClose(
											close.adjacency,
											close.bySubject,
											close.predicate,
											close.key,
											close.target,
											false,
											close.seek)
									: new LmdbNativeKernelIr.ProbeClose(
											close.adjacency,
											close.key,
											close.target,
											false,
											close.seek));
				}
			}
		}
		int[] emittedSlots = bindings.columnEngineSlots;
		// The set keeps first-seen order and drops repeats. Distinct slots {5, 5}, or two slots on
		// the same column, give one key column.
		LinkedHashSet<Integer> keyCols = new LinkedHashSet<>();
		for (int slot : distinctSlots) {
			int col = -1;
			for (int i = 0; i < emittedSlots.length; i++) {
				if (emittedSlots[i] == slot) {
					col = i;
					break;
				}
			}
			if (col >= 0) {
				// This assumes the lowered terminal is an Emit; any other terminal fails the cast.
				// Emitted engine slots are mapped to kernel columns through the Emit's cols.
				keyCols.add(((LmdbNativeKernelIr.Emit) lowered.kernel.terminal).cols[col]);
				continue;
			}
			// A key slot without an emitted column must already be bound on entry.
			if (slot < 0 || slot >= 64 || (builder.entryMask >>> slot & 1L) == 0L) {
				declineDistinct(declineTarget, "distinct-sink:unproduced-key[slot=" + slot + "]");
				return null;
			}
		}
		// An empty distinctSlots array, or keys that were all bound on entry, leaves nothing to be
		// distinct over.
		if (keyCols.isEmpty()) {
			declineDistinct(declineTarget, "distinct-sink:no-key-columns");
			return null;
		}
		// Dead-value demotion: an adjacency key enumeration whose value column is neither a distinct key nor
		// read later in the pipeline only needs its keys, so its value (and context) columns are dropped.
		LmdbNativeKernelBindings.AdjacencyRequest[] adjacencyRequests = bindings.adjacencies;
		if (distinctDeadValueDemotionEnabled()) {
			for (int i = 0; i < pipeline.size(); i++) {
				if (!(pipeline.get(i) instanceof LmdbNativeKernelIr.EnumerateAdjKeys)) {
					continue;
				}
				LmdbNativeKernelIr.EnumerateAdjKeys keys = (LmdbNativeKernelIr.EnumerateAdjKeys) pipeline.get(i);
				// Demotion is skipped when there is no value column, a context is active, the
				// value is a key, or a later node reads it.
				if (keys.valueCol < 0
						|| keys.ctxActive()
						|| keyCols.contains(keys.valueCol)
						|| LmdbNativeKernelIr.Kernel.pipelineTouchesColumn(pipeline, i, keys.valueCol)) {
					continue;
				}
				// The wildcard form keeps its side and runtime predicate. Its adjacency request is
				// left unchanged.
				if (keys.wildcard) {
					pipeline.set(
							i,
							new LmdbNativeKernelIr.EnumerateAdjKeys(
									keys.adjacency,
									keys.bySubject,
									keys.runtimePredicate,
									keys.keyCol,
									-1,
									-1,
									null,
									false,
									keys.sipDriven,
									keys.sipConsumer));
				} else {
					pipeline.set(
							i,
							new LmdbNativeKernelIr.EnumerateAdjKeys(
									keys.adjacency,
									keys.keyCol,
									-1,
									-1,
									null,
									false,
									keys.sipDriven,
									keys.sipConsumer));
					// The bindings' adjacency array is cloned on the first demotion and only then.
					// Later demotions write into the same copy, so the input bindings stay
					// unchanged. Entries are replaced, never modified.
					if (adjacencyRequests == bindings.adjacencies) {
						adjacencyRequests = adjacencyRequests.clone();
					}
					// The demoted adjacency now only enumerates keys that have at least one value.
					adjacencyRequests[keys.adjacency] = adjacencyRequests[keys.adjacency].withNonEmptyKeys();
				}
			}
		}
		int[] demandColumns = keyCols.stream().mapToInt(Integer::intValue).toArray();
		// Only the distinct key columns count as demanded, so wildcard enumerations whose value
		// and context go unused can be narrowed.
		specializeWildcardDemands(pipeline, LmdbWildcardPhysicalDemand.projection(true, demandColumns, new int[0]));
		// Key columns that the pipeline enumerates in sorted order, as an unbroken chain from the start,
		// lead the Emit as its ordered prefix; the remaining key columns follow.
		List<Integer> aligned = new ArrayList<>();
		boolean chain = true;
		for (LmdbNativeKernelIr.Node node : pipeline) {
			final int[] loopCols;
			final boolean[] uniqueCols;
			final boolean sorted;
			if (node instanceof LmdbNativeKernelIr.EnumerateAdjKeys keys) {
				if (keys.ctxCol >= 0) {
					loopCols = new int[] {keys.keyCol, keys.valueCol, keys.ctxCol};
					uniqueCols = new boolean[] {true, false, false};
				} else if (keys.valueCol >= 0) {
					loopCols = new int[] {keys.keyCol, keys.valueCol};
					uniqueCols = new boolean[] {true, false};
				} else {
					loopCols = new int[] {keys.keyCol};
					uniqueCols = new boolean[] {true};
				}
				sorted = true;
			} else if (node instanceof LmdbNativeKernelIr.Probe probe) {
				if (probe.ctxCol >= 0) {
					loopCols = new int[] {probe.valueCol, probe.ctxCol};
					uniqueCols = new boolean[] {false, false};
				} else {
					loopCols = new int[] {probe.valueCol};
					uniqueCols = new boolean[] {false};
				}
				sorted = true;
			} else if (node instanceof LmdbNativeKernelIr.EnumerateDomain domain) {
				// A domain only continues the chain when its keys are sorted and its column is ordered.
				loopCols = new int[] {domain.col};
				uniqueCols = new boolean[] {false};
				sorted = domain.sortedKeys
						&& domain.col < builder.columnOrderedDomains.size()
						&& builder.columnOrderedDomains.get(domain.col) >= 0;
			} else if (node instanceof LmdbNativeKernelIr.ScanQuad
					|| node instanceof LmdbNativeKernelIr.PlanRows
					|| node instanceof LmdbNativeKernelIr.Intersect
					|| node instanceof LmdbNativeKernelIr.EnumerateTerms) {
				// These sources end the sorted chain.
				chain = false;
				continue;
			} else {
				// Other nodes neither place columns nor break the chain.
				continue;
			}
			for (int i = 0; i < loopCols.length; i++) {
				// A key column extends the sorted prefix only while every earlier loop column on
				// the chain was a key and unique. For example, with keyCol 2, valueCol 3 and keys
				// {2, 3}, column 2 then 3 are aligned and the chain ends at 3. With keys {3}
				// alone, column 2 is not a key, so the chain ends and 3 is not aligned.
				if (chain && sorted && keyCols.contains(loopCols[i])) {
					aligned.add(loopCols[i]);
					// A non-unique column ends the chain: later columns are not sorted across its values.
					chain = uniqueCols[i];
				} else {
					chain = false;
				}
			}
		}
		int[] emitCols = new int[keyCols.size()];
		int out = 0;
		// The sorted prefix comes first. The other keys follow in first-seen order.
		for (int col : aligned) {
			emitCols[out++] = col;
		}
		for (int col : keyCols) {
			if (!aligned.contains(col)) {
				emitCols[out++] = col;
			}
		}
		// The Emit is distinct, and aligned.size() is the length of its sorted prefix.
		LmdbNativeKernelIr.Kernel kernel = new LmdbNativeKernelIr.Kernel(
				lowered.kernel.columnCount,
				pipeline,
				new LmdbNativeKernelIr.Emit(
						emitCols,
						true,
						aligned.size(),
						LmdbNativeKernelIr.OutputMods.none()));
		int[] sunkSlots = new int[emitCols.length];
		for (int i = 0; i < emitCols.length; i++) {
			// Engine slots are reordered to match emitCols, so the bindings' output columns follow
			// the new Emit order.
			sunkSlots[i] = bindings.kernelColumnEngineSlots[emitCols[i]];
		}
		LmdbNativeKernelBindings sunk =
				bindings.withAdjacenciesAndColumns(adjacencyRequests, sunkSlots, bindings.hooksRequired);
		return new Lowered(kernel, sunk, lowered.planBridgeReason);
	}

	private static void specializeWildcardDemands(
			List<LmdbNativeKernelIr.Node> pipeline,
			LmdbWildcardPhysicalDemand physicalDemand) {
		// Ordered demands and expanded duplicates need every payload row, so nothing is narrowed
		// for them.
		if (physicalDemand.ordered()
				|| physicalDemand.duplicatePolicy == LmdbWildcardPhysicalDemand.DuplicatePolicy.EXPANDED) {
			return;
		}
		for (int i = 0; i < pipeline.size(); i++) {
			LmdbNativeKernelIr.Node node = pipeline.get(i);
			// Nested pipelines are specialized on copies, and each container node is rebuilt
			// around them. The list passed in is the only one written to directly.
			if (node instanceof LmdbNativeKernelIr.Exists exists) {
				ArrayList<LmdbNativeKernelIr.Node> nested = new ArrayList<>(exists.pipeline);
				specializeWildcardDemands(nested, physicalDemand);
				pipeline.set(i, new LmdbNativeKernelIr.Exists(exists.negated, nested));
				continue;
			}
			if (node instanceof LmdbNativeKernelIr.LeftGroup group) {
				ArrayList<LmdbNativeKernelIr.Node> nested = new ArrayList<>(group.arm);
				specializeWildcardDemands(nested, physicalDemand);
				pipeline.set(i, group.withArm(nested));
				continue;
			}
			if (node instanceof LmdbNativeKernelIr.LexicalFrameLeftJoin lexical) {
				ArrayList<LmdbNativeKernelIr.Node> left = new ArrayList<>(lexical.left);
				ArrayList<LmdbNativeKernelIr.Node> right = new ArrayList<>(lexical.right);
				specializeWildcardDemands(left, physicalDemand);
				specializeWildcardDemands(right, physicalDemand);
				pipeline.set(
						i,
						new LmdbNativeKernelIr.LexicalFrameLeftJoin(left, right, lexical.problemCols));
				continue;
			}
			if (node instanceof LmdbNativeKernelIr.Union union) {
				ArrayList<List<LmdbNativeKernelIr.Node>> branches =
						new ArrayList<>(union.branches.size());
				for (List<LmdbNativeKernelIr.Node> branch : union.branches) {
					ArrayList<LmdbNativeKernelIr.Node> nested = new ArrayList<>(branch);
					specializeWildcardDemands(nested, physicalDemand);
					branches.add(nested);
				}
				pipeline.set(i, new LmdbNativeKernelIr.Union(branches));
				continue;
			}
			if (node instanceof LmdbNativeKernelIr.EnumeratePredicates enumerate
					&& enumerate.wildcard
					&& enumerate.demand == LmdbWildcardPhysicalDemand.Demand.PAYLOAD) {
				// The payload stays when the demand needs the value or context column, or a later
				// node reads one of them. Only then does PAYLOAD have to remain.
				boolean payloadLive = columnLive(physicalDemand, enumerate.valueCol)
						|| columnLive(physicalDemand, enumerate.ctxCol)
						|| enumerate.valueCol >= 0
								&& LmdbNativeKernelIr.Kernel.pipelineTouchesColumn(pipeline, i, enumerate.valueCol)
						|| enumerate.ctxCol >= 0
								&& LmdbNativeKernelIr.Kernel.pipelineTouchesColumn(pipeline, i, enumerate.ctxCol);
				if (!payloadLive) {
					// A weighted policy keeps per-pair multiplicity. A distinct policy keeps one
					// hit per predicate when the predicate column is live, and one per node
					// otherwise.
					LmdbWildcardPhysicalDemand.Demand demand = switch (physicalDemand.duplicatePolicy) {
						case WEIGHTED -> LmdbWildcardPhysicalDemand.Demand.PAIR_MULTIPLICITY;
						case DISTINCT -> columnLive(physicalDemand, enumerate.predicateCol)
								? LmdbWildcardPhysicalDemand.Demand.PREDICATE_ANY
								: LmdbWildcardPhysicalDemand.Demand.NODE_ANY;
						default -> LmdbWildcardPhysicalDemand.Demand.NODE_ANY;
					};
					pipeline.set(i, enumerate.withDemand(demand));
				}
			} else if (node instanceof LmdbNativeKernelIr.EnumerateWildcard enumerate
					&& enumerate.demand == LmdbWildcardPhysicalDemand.Demand.PAYLOAD) {
				boolean payloadLive = columnLive(physicalDemand, enumerate.valueCol)
						|| columnLive(physicalDemand, enumerate.ctxCol)
						|| LmdbNativeKernelIr.Kernel.pipelineTouchesColumn(pipeline, i, enumerate.valueCol)
						|| enumerate.ctxCol >= 0
								&& LmdbNativeKernelIr.Kernel.pipelineTouchesColumn(pipeline, i, enumerate.ctxCol);
				if (!payloadLive) {
					boolean keyLive = columnLive(physicalDemand, enumerate.keyCol);
					boolean predicateLive = columnLive(physicalDemand, enumerate.predicateCol);
					// A weighted policy keeps pair counts. Only a live predicate needs
					// PREDICATE_ANY, and nothing live needs only NODE_ANY. A live key, alone or
					// with the predicate, needs PAIR_PRESENCE.
					LmdbWildcardPhysicalDemand.Demand demand =
							physicalDemand.duplicatePolicy == LmdbWildcardPhysicalDemand.DuplicatePolicy.WEIGHTED
									? LmdbWildcardPhysicalDemand.Demand.PAIR_MULTIPLICITY
									: predicateLive && !keyLive
											? LmdbWildcardPhysicalDemand.Demand.PREDICATE_ANY
											: !keyLive && !predicateLive
													? LmdbWildcardPhysicalDemand.Demand.NODE_ANY
													: LmdbWildcardPhysicalDemand.Demand.PAIR_PRESENCE;
					pipeline.set(i, enumerate.withDemand(demand));
				}
			}
		}
	}

	/**
	 * Columns that are negative or 64 and above are never live, because the mask holds only 64
	 * columns.
	 */
	private static boolean columnLive(LmdbWildcardPhysicalDemand demand, int column) {
		return column >= 0 && column < 64 && (demand.liveMask >>> column & 1L) != 0L;
	}

	private static LmdbWildcardPhysicalDemand aggregateWildcardDemand(
			int[] groupCols,
			LmdbNativeKernelIr.AggregateOutput[] outputs) {
		// Group and kind-1 output columns become bits of a long. For example, groups {0, 2} plus a
		// kind-1 output on column 5 give 0b100101 = 37.
		long liveMask = 0L;
		for (int groupCol : groupCols) {
			liveMask |= 1L << groupCol;
		}
		for (LmdbNativeKernelIr.AggregateOutput output : outputs) {
			if (output.kind != 0 && output.kind != 1) {
				// Only output kinds 0 and 1 get a weighted demand.
				return null;
			}
			if (output.kind == 1) {
				liveMask |= 1L << output.col;
			}
		}
		return LmdbWildcardPhysicalDemand.weighted(liveMask);
	}

	/**
	 * Lowers a GROUP BY aggregate over {@code arg} into a native kernel, or returns {@code null} when it
	 * declines. In the overloads that take it, {@code having} may be {@code null}.
	 */
	static Lowered lowerAggregate(
			SlotPlan arg,
			RowState row,
			int[] groupSlots,
			AggregateSpec[] aggregates,
			final TupleExpr declineTarget) {
		return lowerAggregate(arg, row, groupSlots, aggregates, declineTarget, false);
	}

	static Lowered lowerAggregate(
			SlotPlan arg,
			RowState row,
			int[] groupSlots,
			AggregateSpec[] aggregates,
			final TupleExpr declineTarget,
			boolean preferScans) {
		return lowerAggregate(arg, row, groupSlots, aggregates, null, declineTarget, preferScans);
	}

	static Lowered lowerAggregate(
			SlotPlan arg,
			RowState row,
			int[] groupSlots,
			AggregateSpec[] aggregates,
			LmdbNativeKernelIr.Having having,
			final TupleExpr declineTarget,
			boolean preferScans,
			boolean strictCompare) {
		return lowerAggregate(
				arg,
				row,
				groupSlots,
				aggregates,
				having,
				declineTarget,
				preferScans,
				false,
				strictCompare);
	}

	static Lowered lowerAggregate(
			SlotPlan arg,
			RowState row,
			int[] groupSlots,
			AggregateSpec[] aggregates,
			LmdbNativeKernelIr.Having having,
			final TupleExpr declineTarget,
			boolean preferScans,
			boolean scanVariablePredicates,
			boolean strictCompare) {
		return lowerAggregate(
				arg,
				row,
				groupSlots,
				aggregates,
				having,
				declineTarget,
				preferScans,
				scanVariablePredicates,
				strictCompare,
				false);
	}

	static Lowered lowerAggregate(
			SlotPlan arg,
			RowState row,
			int[] groupSlots,
			AggregateSpec[] aggregates,
			LmdbNativeKernelIr.Having having,
			final TupleExpr declineTarget,
			boolean preferScans,
			boolean scanVariablePredicates,
			boolean strictCompare,
			boolean allowFixedContexts) {
		Lowered lowered = lowerAggregateInternal(
				arg,
				row,
				groupSlots,
				aggregates,
				having,
				declineTarget,
				preferScans,
				scanVariablePredicates,
				allowFixedContexts);
		// A decline stays null. The strict compare setting is applied only to a produced plan.
		return lowered == null ? null : lowered.withStrictOrderCompare(strictCompare);
	}

	static Lowered lowerAggregate(
			SlotPlan arg,
			RowState row,
			int[] groupSlots,
			AggregateSpec[] aggregates,
			LmdbNativeKernelIr.Having having,
			final TupleExpr declineTarget,
			boolean preferScans) {
		return lowerAggregateInternal(
				arg,
				row,
				groupSlots,
				aggregates,
				having,
				declineTarget,
				preferScans,
				false,
				false);
	}

	private static Lowered lowerAggregateInternal(
			SlotPlan arg,
			RowState row,
			int[] groupSlots,
			AggregateSpec[] aggregates,
			LmdbNativeKernelIr.Having having,
			final TupleExpr declineTarget,
			boolean preferScans,
			boolean scanVariablePredicates,
			boolean allowFixedContexts) {
		// For physical cells, the transfer must carry group slots, aggregate row inputs and
		// aggregate result slots. Negative group slots are skipped. A null transfer declines.
		if (SlotPlan.requiresPhysicalCells(arg)) {
			long required = 0L;
			for (int slot : groupSlots) {
				if (slot >= 0) {
					required |= 1L << slot;
				}
			}
			for (AggregateSpec aggregate : aggregates) {
				if (aggregate.resultDemand != NativeAggregateResultDemand.FULL_VALUE) {
					decline(declineTarget, "agg:typed-native-result-boundary");
					return null;
				}
				required |=
						aggregate.rowInputMask(SlotPlan.assuredMask(arg) | row.boundMask());
				if (aggregate.slot >= 0) {
					required |= 1L << aggregate.slot;
				}
			}
			NativeLogicalResultTransferPlan transfer =
					NativeLogicalResultTransferPlan.close(arg, row, required);
			if (transfer == null) {
				decline(declineTarget, "agg:typed-native-result-boundary");
				return null;
			}
			return lowerAggregateWithPlanProducer(transfer, row, groupSlots, aggregates, having);
		}
		for (AggregateSpec aggregate : aggregates) {
			if (aggregate.resultDemand != NativeAggregateResultDemand.FULL_VALUE) {
				decline(declineTarget, "agg:typed-native-result-boundary");
				return null;
			}
		}
		// The lowerings are tried in a fixed order: type matrix, node-domain intersection,
		// weighted computed count, shared-factor projections, then the generic builder. The first
		// non-null result wins.
		Lowered typeMatrix = lowerTypeMatrixAggregate(arg, groupSlots, aggregates, having);
		if (typeMatrix != null) {
			return typeMatrix;
		}
		Lowered nodeDomainIntersection =
				lowerNodeDomainIntersectionAggregate(arg, row, groupSlots, aggregates, having);
		if (nodeDomainIntersection != null) {
			return nodeDomainIntersection;
		}
		if (!preferScans
				&& !scanVariablePredicates
				&& preferWeightedComputedCount(arg, row, groupSlots, aggregates)) {
			Lowered weighted =
					lowerAggregateWithPlanProducer(arg, row, groupSlots, aggregates, having);
			if (weighted != null) {
				return new Lowered(
						weighted.kernel,
						weighted.bindings,
						"agg:weighted-computed-wildcard");
			}
		}
		if (!preferScans
				&& !scanVariablePredicates
				&& arg instanceof MultiJoinPlan multi
				&& LmdbNativePackedFtree.projectionAggregateCandidate(
						multi,
						row,
						groupSlots,
						aggregates)) {
			Lowered projected =
					lowerAggregateWithPlanProducer(arg, row, groupSlots, aggregates, having);
			if (projected != null
					&& (projected.kernel.aggregateProjections != null
							|| LmdbNativeKernelIr.weightedPlanCount(projected.kernel))) {
				// Only kept when the plan producer yields aggregate projections or a weighted count.
				return new Lowered(
						projected.kernel,
						projected.bindings,
						"agg:shared-factor-projections");
			}
		}
		List<MaskedFilter> filters = new ArrayList<>();
		SlotPlan core = arg;
		// Replay safety is tested on arg, not core, so it either allows peeling every top filter
		// or none. Filters are collected from the outside inward.
		while (SlotPlan.encounterOrderReplaySafe(arg) && core instanceof FilterPlan) {
			FilterPlan filterPlan = (FilterPlan) core;
			filters.add(new MaskedFilter(filterPlan.filter, filterPlan.filterMask));
			core = filterPlan.arg;
		}
		Builder builder = new Builder(row, "agg:");
		builder.aggregateInputAssuredMask = SlotPlan.assuredMask(arg) | row.boundMask();
		builder.preferScans = preferScans;
		builder.scanVariablePredicates = scanVariablePredicates;
		builder.allowFixedContexts = allowFixedContexts;
		if (core instanceof EmptyPlan) {
			builder.lowerEmptyAggregate(groupSlots, aggregates);
		} else {
			if (!builder.lowerJoinOperand(core, filters, row)) {
				return aggregateDeclineOrBridge(
						arg,
						row,
						groupSlots,
						aggregates,
						having,
						declineTarget,
						builder.reason);
			}
			// A successful lowering with no join operands still falls back to decline-or-bridge.
			if (builder.joinOperands == 0) {
				return aggregateDeclineOrBridge(
						arg,
						row,
						groupSlots,
						aggregates,
						having,
						declineTarget,
						"agg:no-children");
			}
			for (MaskedFilter masked : filters) {
				if (!builder.lowerFilterStrict(masked)) {
					return aggregateDeclineOrBridge(
							arg,
							row,
							groupSlots,
							aggregates,
							having,
							declineTarget,
							builder.reason);
				}
			}
		}
		Lowered lowered = builder.buildAggregate(
				groupSlots,
				aggregates,
				having,
				distinctExpected(arg, row, groupSlots.length > 0));
		if (lowered == null) {
			return aggregateDeclineOrBridge(
					arg,
					row,
					groupSlots,
					aggregates,
					having,
					declineTarget,
					builder.reason);
		}
		// With bind hooks present, an aggregate whose row-input mask against the assured mask is
		// nonzero is lowered through the plan producer instead. The kernel already built is then
		// dropped.
		if (!builder.bindHooks.isEmpty()) {
			for (AggregateSpec aggregate : aggregates) {
				if (aggregate.rowInputMask(builder.aggregateInputAssuredMask) != 0L) {
					return lowerAggregateWithPlanProducer(
							arg,
							row,
							groupSlots,
							aggregates,
							having);
				}
			}
		}
		return lowered;
	}

	static boolean preferWeightedComputedCount(
			SlotPlan arg,
			RowState row,
			int[] groupSlots,
			AggregateSpec[] aggregates) {
		// Only the exact string "false" turns this off. The property defaults to "true".
		if (row.encounterOrderRequired
				|| groupSlots.length == 0
				|| aggregates.length == 0
				|| !LmdbNativeFactorRows.enabled()
				|| "false"
						.equals(
								System.getProperty(
										"rdf4j.lmdb.janinoCodegen.weightedComputedGroups",
										"true"))) {
			return false;
		}
		if (!LmdbWildcardPredicateBatch.weightedProjectionCandidate(arg)
				|| !NativeGroupIteration.containsComputedValueCopy(arg)) {
			return false;
		}
		for (AggregateSpec aggregate : aggregates) {
			// Every aggregate must be a plain, non-distinct COUNT.
			if (aggregate.kind != AggKind.COUNT || aggregate.distinct) {
				return false;
			}
		}
		return true;
	}
}
