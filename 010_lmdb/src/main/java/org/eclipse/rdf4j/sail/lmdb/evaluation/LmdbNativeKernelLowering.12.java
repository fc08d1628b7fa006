package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.IntStream;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
final class LmdbNativeKernelLowering {

	/** Number of HAVING conditions pushed into an aggregate terminal. */
	static final AtomicLong HAVING_SINKS = new AtomicLong();

	/** Mutable lowering context. */
	static final class Builder {
		long aggregateInputAssuredMask;
		final RowState row;
		String reason;
		/** One node list per scan depth. */
		final List<List<LmdbNativeKernelIr.Node>> nodesPerDepth = new ArrayList<>();
		/** Filter nodes placed ahead of the first depth's pipeline. */
		final List<LmdbNativeKernelIr.Node> entryDepthFilters = new ArrayList<>();
		/** Filter nodes per depth, appended together with that depth's nodes. */
		final List<List<LmdbNativeKernelIr.Node>> filtersPerDepth = new ArrayList<>();
		/** Nodes appended after all depths. */
		final List<LmdbNativeKernelIr.Node> terminalCompatibility = new ArrayList<>();
		final List<Long> constants = new ArrayList<>();
		final List<Integer> entrySlotIds = new ArrayList<>();
		final List<LmdbNativeKernelBindings.DomainRequest> keyDomains = new ArrayList<>();
		final List<LmdbNativeKernelBindings.PlanRequest> planRequests = new ArrayList<>();

		final List<LmdbNativeKernelBindings.AdjacencyRequest> adjacencies = new ArrayList<>();
		final List<LmdbNativeKernelBindings.WildcardRequest> wildcardRequests = new ArrayList<>();
		final List<LmdbNativeKernelBindings.FilterHook> filterHooks = new ArrayList<>();
		final List<LmdbNativeKernelBindings.BindHook> bindHooks = new ArrayList<>();
		/** Engine slot per kernel column (column -> engine slot). */
		final List<Integer> columnEngineSlots = new ArrayList<>();
		final List<Integer> columnOrderedDomains = new ArrayList<>();
		final List<MaskedFilter> residualFilters = new ArrayList<>();
		final List<MaskedFilter> kernelResiduals = new ArrayList<>();
		final List<LmdbNativeKernelBindings.ScanSite> scanSites = new ArrayList<>();
		/** Engine slot -> kernel column (negative = not bound). */
		final int[] slotColumn;
		/** Engine slot -> depth at which its column was bound. */
		final int[] slotColumnDepth;
		/** Hash build lowered as a pipeline preamble by {@code build()}. */
		private LmdbNativeHashJoin.KernelHashPlan pendingHashBuild;

		/**
		 * Returns the column bound to the slot, binding an alias for it at the current depth when it has none yet
		 * (a constant operand when the slot has no operand). Returns -1 for an out-of-range slot.
		 */
		private int ensureAggregateColumn(int slot) {
			// An out-of-range slot gets no column; callers check slotColumn again and report their
			// own reason.
			if (slot < 0 || slot >= slotColumn.length) {
				return -1;
			}
			if (slotColumn[slot] >= 0) {
				return slotColumn[slot];
			}
			var lexical = slotOperand(slot);
			// Aggregating with no scan depth still needs a node list to hold the alias.
			if (nodesPerDepth.isEmpty()) {
				openDepth();
			}
			int col = newColumn(slot);
			// With no operand the slot is bound to the constant -1.
			currentDepthNodes().add(new LmdbNativeKernelIr.BindAlias(
					lexical != null ? lexical : LmdbNativeKernelIr.Operand.constant(constantIndex(-1L)), col));
			return col;
		}

		/**
		 * Builds without a HAVING condition.
		 */
		Lowered buildAggregate(int[] groupSlots, AggregateSpec[] aggregates, int distinctExpected) {
			return buildAggregate(groupSlots, aggregates, null, distinctExpected);
		}

		/**
		 * Returns null with reason set when any output or group slot cannot be lowered.
		 */
		Lowered buildAggregate(int[] groupSlots, AggregateSpec[] aggregates, LmdbNativeKernelIr.Having having,
				int distinctExpected) {
			if (aggregates.length == 0) {
				reason = "agg:no-aggregate-outputs";
				return null;
			}
			int[] groupCols = new int[groupSlots.length];
			for (int i = 0; i < groupSlots.length; i++) {
				// A column is bound before the check, so the check only fails for an out-of-range
				// slot or one that gets no column.
				ensureAggregateColumn(groupSlots[i]);
				if (groupSlots[i] < 0 || groupSlots[i] >= slotColumn.length || slotColumn[groupSlots[i]] < 0) {
					reason = "agg:group-slot-unavailable";
					return null;
				}
				groupCols[i] = slotColumn[groupSlots[i]];
			}
			for (AggregateSpec spec : aggregates) {
				// Row-slot columns are bound before any output is lowered, so later column lookups
				// find them.
				if (spec.rowInputMask(aggregateInputAssuredMask) != 0L) {
					for (int rowSlot : spec.rowSlots) {
						ensureAggregateColumn(rowSlot);
					}
				} else if (spec.slot >= 0
						&& (spec.kind == AggKind.SAMPLE
								|| spec.kind == AggKind.GROUP_CONCAT)) {
					ensureAggregateColumn(spec.slot);
				}
			}
			LmdbNativeKernelIr.AggregateOutput[] kernelOutputs = new LmdbNativeKernelIr.AggregateOutput[aggregates.length];
			LmdbNativeKernelBindings.AggOut[] kernelProjection = new LmdbNativeKernelBindings.AggOut[aggregates.length];
			Map<Integer, Integer> aggregateBindColumns = new HashMap<>();
			boolean needsAggregateHooks = groupCols.length > 0;
			for (int i = 0; i < aggregates.length; i++) {
				var spec = aggregates[i];
				long rowInputMask = 0L;
				if (spec.rowSlots != null) {
					for (int rowSlot : spec.rowSlots) {
						// The mask has one bit per slot, so it only tells slots 0 to 63 apart;
						// Java reduces a long shift count mod 64, so slot 64 would share bit 0.
						rowInputMask |= 1L << rowSlot;
					}
				}
				// An aggregate takes the row-state path when its reducer needs it, when it is
				// DISTINCT with no input slot, or when it has row slots and none of them is set in
				// aggregateInputAssuredMask.
				boolean rowState = spec.reducer.rowState
						// A DISTINCT aggregate without an input slot also takes the row-state path.
						|| (spec.slot < 0 && spec.distinct)
						|| (spec.rowSlots != null
								&& (rowInputMask & aggregateInputAssuredMask) == 0L);
				if (rowState) {
					// Row slots win; a CUSTOM aggregate without them takes every available column,
					// and any other kind takes its single slot or nothing.
					int[] inputSlots = spec.rowSlots != null ? spec.rowSlots
							: spec.kind == AggKind.CUSTOM ? slots(availableColumnMask(), slotColumn.length)
							: spec.slot >= 0 ? new int[] { spec.slot } : new int[0];
					int[] inputCols = new int[inputSlots.length];
					for (int j = 0; j < inputSlots.length; j++) {
						inputCols[j] = ensureAggregateColumn(inputSlots[j]);
					}
					kernelOutputs[i] = LmdbNativeKernelIr.AggregateOutput.rowState(inputCols);
					kernelProjection[i] = new LmdbNativeKernelBindings.AggOut(spec, 3);
					needsAggregateHooks = true;
				} else if (spec.kind == AggKind.COUNT && !spec.distinct
						&& ((spec.slot < 0 && spec.constant != -1L)
							|| (spec.slot >= 0 && (aggregateInputAssuredMask & (1L << spec.slot)) != 0L))) {
					kernelOutputs[i] = LmdbNativeKernelIr.AggregateOutput.countStar();
					kernelProjection[i] = new LmdbNativeKernelBindings.AggOut(spec, 0);
				} else {
					if (spec.slot < 0 || spec.slot >= slotColumn.length || slotColumn[spec.slot] < 0) {
						reason = "agg:input-unavailable";
						return null;
					}
					int col = slotColumn[spec.slot];
					// With plan requests present and the input not assured, the value is first
					// normalized by a bind hook into a scratch column. computeIfAbsent makes
					// aggregates over the same slot share one hook and one column.
					if (!planRequests.isEmpty()
							&& (aggregateInputAssuredMask & (1L << spec.slot)) == 0L) {
						col = aggregateBindColumns.computeIfAbsent(spec.slot, slot -> {
							int target = scratchColumn();
							bindHooks.add(LmdbNativeKernelBindings.BindHook.normalizeNullableInput(slot));
							currentDepthNodes().add(new LmdbNativeKernelIr.BindHook(bindHooks.size() - 1,
									new LmdbNativeKernelIr.Operand[] {
										LmdbNativeKernelIr.Operand.col(slotColumn[slot])
									}, target));
							return target;
						});
						needsAggregateHooks = true;
					}
					switch (spec.kind) {
					case COUNT:
						if (spec.distinct) {
							needsAggregateHooks = true;
							// The ordered variant needs no grouping, a column bound at depth 0 and
							// an ordered-domain entry. The size check covers columns added after
							// columnOrderedDomains was filled.
							int orderedDomain = groupCols.length == 0
									&& slotColumnDepth[spec.slot] == 0
									&& col < columnOrderedDomains.size()
									? columnOrderedDomains.get(col) : -1;
							kernelOutputs[i] = orderedDomain >= 0
									? LmdbNativeKernelIr.AggregateOutput.countDistinctOrdered(col, orderedDomain)
									: LmdbNativeKernelIr.AggregateOutput.countDistinct(col);
						} else {
							kernelOutputs[i] = LmdbNativeKernelIr.AggregateOutput.count(col);
						}
						kernelProjection[i] = new LmdbNativeKernelBindings.AggOut(spec, 0);
						break;
					case SUM:
						if (spec.distinct && !distinctNumericAggregatesEnabled()) {
							reason = "agg:sum-distinct-disabled[property=rdf4j.lmdb.janinoCodegen.distinctNumericAggregates=false]";
							return null;
						}
						kernelOutputs[i] = spec.distinct ? LmdbNativeKernelIr.AggregateOutput.sumDistinct(col)
								: LmdbNativeKernelIr.AggregateOutput.sum(col);
						kernelProjection[i] = new LmdbNativeKernelBindings.AggOut(spec, 1);
						needsAggregateHooks = true;
						break;
					case MIN:
						kernelOutputs[i] = LmdbNativeKernelIr.AggregateOutput.minId(col);
						kernelProjection[i] = new LmdbNativeKernelBindings.AggOut(spec, 2);
						needsAggregateHooks = true;
						break;
					case MAX:
						kernelOutputs[i] = LmdbNativeKernelIr.AggregateOutput.maxId(col);
						kernelProjection[i] = new LmdbNativeKernelBindings.AggOut(spec, 2);
						needsAggregateHooks = true;
						break;
					case AVG:
						if (spec.distinct && !distinctNumericAggregatesEnabled()) {
							reason = "agg:avg-distinct-disabled[property=rdf4j.lmdb.janinoCodegen.distinctNumericAggregates=false]";
							return null;
						}
						kernelOutputs[i] = spec.distinct ? LmdbNativeKernelIr.AggregateOutput.avgDistinct(col)
								: LmdbNativeKernelIr.AggregateOutput.avg(col);
						kernelProjection[i] = new LmdbNativeKernelBindings.AggOut(spec, 1);
						needsAggregateHooks = true;
						break;
					default:
						reason = "agg:" + spec.kind;
						return null;
					}
				}
			}
			List<LmdbNativeKernelIr.Node> pipeline = new ArrayList<>(entryDepthFilters);
			BitSet live = availableColumnsBefore(0);
			for (int d = 0; d < nodesPerDepth.size(); d++) {
				appendDepthPipeline(pipeline, nodesPerDepth.get(d), filtersPerDepth.get(d), live, columnDomain(), d,
						barrierCountBefore(d, 0));
			}
			pipeline.addAll(terminalCompatibility);
			// A kernel with no columns still gets one scratch column.
			if (columnEngineSlots.isEmpty()) {
				scratchColumn();
			}
			int numColumns = columnDomain();
			// More than 64 columns is rejected; build() applies the same limit.
			if (numColumns > 64) {
				reason = "agg:no-columns";
				return null;
			}
			// ---- kernel artifact: kernel(Aggregate(pipeline)), group slots + per-output projection ----
			LmdbNativeKernelIr.Aggregate terminal = new LmdbNativeKernelIr.Aggregate(groupCols, kernelOutputs, null,
					LmdbNativeKernelIr.OutputMods.none());
			// HAVING is pushed into the terminal only for count-kind outputs; any other HAVING is
			// left off the kernel. outputIndex must index kernelOutputs.
			if (having != null && kernelOutputs[having.outputIndex].isCountKind()) {
				terminal = terminal.having(having.outputIndex, having.op, having.threshold);
				HAVING_SINKS.incrementAndGet();
			}
			var wildcardAggregateDemand = aggregateWildcardDemand(groupCols, kernelOutputs);
			if (wildcardAggregateDemand != null) {
				specializeWildcardDemands(pipeline, wildcardAggregateDemand);
			}
			// Producers keep their orientation when encounter order is required or any output has
			// kind 11.
			if (!row.encounterOrderRequired && !Arrays.stream(kernelOutputs).anyMatch(
					output -> output.kind == 11)) {
				pipeline = orientReusableProducers(pipeline, numColumns);
			}
			LmdbNativeKernelIr.Kernel unfusedKernel = new LmdbNativeKernelIr.Kernel(numColumns, pipeline, terminal);
			List<LmdbNativeKernelIr.Node> mutablePipeline = new ArrayList<>(unfusedKernel.pipeline);
			markDomainDrivenEnumerations(mutablePipeline);
			mutablePipeline = fuseSipBatchProbes(mutablePipeline);
			// The unfused kernel is reused when fusion leaves the pipeline unchanged.
			LmdbNativeKernelIr.Kernel kernel = mutablePipeline.equals(unfusedKernel.pipeline) ? unfusedKernel
					: new LmdbNativeKernelIr.Kernel(numColumns, mutablePipeline, unfusedKernel.terminal);
			long[] constantArray = new long[constants.size()];
			for (int i = 0; i < constantArray.length; i++) {
				constantArray[i] = constants.get(i);
			}
			int[] entryArray = new int[entrySlotIds.size()];
			for (int i = 0; i < entryArray.length; i++) {
				entryArray[i] = entrySlotIds.get(i);
			}
			int[] engineSlots = emittedEngineSlots();
			LmdbNativeKernelBindings bindings = new LmdbNativeKernelBindings(
					adjacencies.toArray(new LmdbNativeKernelBindings.AdjacencyRequest[0]),
					constantArray, entryArray,
					keyDomains.toArray(new LmdbNativeKernelBindings.DomainRequest[0]),
					filterHooks.toArray(new LmdbNativeKernelBindings.FilterHook[0]),
					bindHooks.toArray(new LmdbNativeKernelBindings.BindHook[0]),
					engineSlots, residualFilters,
					scanSites.toArray(new LmdbNativeKernelBindings.ScanSite[0]),
					planRequests.toArray(new LmdbNativeKernelBindings.PlanRequest[0]),
					new LmdbNativeKernelBindings.KernelGroupLayout(groupSlots.clone(), kernelProjection),
					needsAggregateHooks,
					distinctExpected,
					kernelResiduals.toArray(new MaskedFilter[0]));
			// Kernel columns keep their negative engine slots, while engineSlots above holds only
			// the bound ones.
			return new Lowered(kernel, withVariablePredicateRequests(bindings.withKernelColumns(kernelEngineSlots())));
		}

		private List<LmdbNativeKernelIr.Node> orientReusableProducers(
				List<LmdbNativeKernelIr.Node> pipeline, int columnCount) {
			// Orientation rewrites adjacency and wildcard requests in place, so it is skipped for
			// pipelines that cannot be replayed in another order.
			if (!orientationReplaySafe(pipeline)) {
				return pipeline;
			}
			int[] fixedReferences = new int[adjacencies.size()];
			int[] wildcardReferences = new int[wildcardRequests.size()];
			// References are counted over the whole tree first, because only a producer whose
			// request has exactly one user can be flipped without changing what other nodes read.
			countOrientationViews(pipeline, fixedReferences, wildcardReferences);
			return orientRegion(pipeline, columnCount, fixedReferences, wildcardReferences);
		}

		/**
		 * Orientation is applied only when no node in the tree is a reordering barrier without child regions, a
		 * residual filter, or a non-reusable value filter.
		 */
		private static boolean orientationReplaySafe(List<LmdbNativeKernelIr.Node> nodes) {
			for (LmdbNativeKernelIr.Node node : nodes) {
				var regions = childRegions(node);
				// && binds tighter than ||: a barrier only blocks orientation when it has no child
				// regions.
				if (node.reorderingBarrier() && regions.isEmpty()
						|| node instanceof LmdbNativeKernelIr.FilterResidual
						|| (node instanceof LmdbNativeKernelIr.FilterValue value && !value.reusable)) {
					return false;
				}
				for (List<LmdbNativeKernelIr.Node> region : regions) {
					if (!orientationReplaySafe(region)) {
						return false;
					}
				}
			}
			return true;
		}

		private static List<List<LmdbNativeKernelIr.Node>> childRegions(LmdbNativeKernelIr.Node node) {
			if (node instanceof LmdbNativeKernelIr.Exists exists) {
				return List.of(exists.pipeline);
			} else if (node instanceof LmdbNativeKernelIr.Union union) {
				return union.branches;
			} else if (node instanceof LmdbNativeKernelIr.LeftGroup outer) {
				return List.of(outer.arm);
			} else if (node instanceof LmdbNativeKernelIr.LexicalFrameLeftJoin outer) {
				return List.of(outer.left, outer.right);
			} else if (node instanceof LmdbNativeKernelIr.HashBuild build) {
				return List.of(build.pipeline);
			}
			return List.of();
		}

		private static void countOrientationViews(
				List<LmdbNativeKernelIr.Node> nodes, int[] fixedReferences, int[] wildcardReferences) {
			LmdbNativeKernelIr.Requirements counter = new LmdbNativeKernelIr.Requirements() {
				@Override
				void adjacency(int adjacency) {
					fixedReferences[adjacency]++;
				}

				@Override
				void wildcardView(int view) {
					wildcardReferences[view]++;
				}
			};
			for (LmdbNativeKernelIr.Node node : nodes) {
				node.requirements(counter);
			}
		}

		private List<LmdbNativeKernelIr.Node> orientRegion(List<LmdbNativeKernelIr.Node> nodes, int columnCount,
				int[] fixedReferences, int[] wildcardReferences) {
			// Works on a copy, so the caller's list is never modified.
			List<LmdbNativeKernelIr.Node> out = new ArrayList<>(nodes);
			for (int i = 0; i < nodes.size(); i++) {
				LmdbNativeKernelIr.Node node = nodes.get(i);
				LmdbNativeKernelIr.Node replacement = node;
				if (LmdbNativeProducerSchedule.preferNeighborRoot(nodes, i, columnCount)) {
					if (node instanceof LmdbNativeKernelIr.EnumerateAdjKeys enumerate
							&& !enumerate.sipDriven) {
						if (enumerate.wildcard
								&& wildcardReferences[enumerate.adjacency] == 1) {
							// The request is flipped to match the reversed node; both must change
							// together.
							wildcardRequests.set(enumerate.adjacency,
									new LmdbNativeKernelBindings.WildcardRequest(!enumerate.bySubject));
							replacement = enumerate.reversed();
						} else if (!enumerate.wildcard
								&& fixedReferences[enumerate.adjacency] == 1) {
							var request = adjacencies.get(enumerate.adjacency);
							adjacencies.set(enumerate.adjacency,
									new LmdbNativeKernelBindings.AdjacencyRequest(request.predicate,
											!request.bySubject, request.needsKeyEnum, request.needsNonEmptyKeys));
							replacement = enumerate.reversed();
						}
					} else if (node instanceof LmdbNativeKernelIr.EnumerateWildcard enumerate
							&& wildcardReferences[enumerate.view] == 1) {
						wildcardRequests.set(enumerate.view,
								new LmdbNativeKernelBindings.WildcardRequest(!enumerate.bySubject));
						replacement = new LmdbNativeKernelIr.EnumerateWildcard(
								enumerate.view, !enumerate.bySubject, enumerate.demand, enumerate.valueCol,
								enumerate.predicateCol, enumerate.keyCol,
								enumerate.ctxCol, enumerate.ctxMatch, enumerate.ctxExcludeDefault);
					}
				}
				// Container nodes are rebuilt around their oriented child regions; the shared
				// counters apply across all nesting levels.
				if (node instanceof LmdbNativeKernelIr.Exists exists) {
					replacement = new LmdbNativeKernelIr.Exists(exists.negated,
							orientRegion(exists.pipeline, columnCount, fixedReferences, wildcardReferences));
				} else if (node instanceof LmdbNativeKernelIr.Union union) {
					List<List<LmdbNativeKernelIr.Node>> branches = new ArrayList<>();
					for (List<LmdbNativeKernelIr.Node> branch : union.branches) {
						branches.add(orientRegion(branch, columnCount, fixedReferences, wildcardReferences));
					}
					replacement = new LmdbNativeKernelIr.Union(branches);
				} else if (node instanceof LmdbNativeKernelIr.LeftGroup outer) {
					replacement = outer.withArm(orientRegion(
							outer.arm, columnCount, fixedReferences, wildcardReferences));
				} else if (node instanceof LmdbNativeKernelIr.LexicalFrameLeftJoin outer) {
					replacement = new LmdbNativeKernelIr.LexicalFrameLeftJoin(
							orientRegion(outer.left, columnCount, fixedReferences, wildcardReferences),
							orientRegion(outer.right, columnCount, fixedReferences, wildcardReferences),
							outer.problemCols);
				} else if (node instanceof LmdbNativeKernelIr.HashBuild build) {
					replacement = new LmdbNativeKernelIr.HashBuild(
							build.tableId, build.keyCols, build.payloadCols,
							orientRegion(
									build.pipeline, columnCount, fixedReferences, wildcardReferences),
							build.maxRows, build.estimatedRows);
				}
				out.set(i, replacement);
			}
			return out;
		}

		Lowered build() {
			// Returns null when no column maps to an engine slot, since nothing would be emitted.
			if (columnEngineSlots.stream().noneMatch(slot -> slot >= 0)) {
				return null;
			}
			// A pending hash build is lowered into a preamble placed ahead of the depth pipelines.
			LmdbNativeKernelIr.Node pendingHashBuild = this.pendingHashBuild == null
					? null : lowerPendingHashBuild();
			if (columnDomain() > 64) {
				return null;
			}
			List<LmdbNativeKernelIr.Node> pipeline = new ArrayList<>(entryDepthFilters);
			if (pendingHashBuild != null) {
				pipeline.add(pendingHashBuild);
			}
			BitSet live = availableColumnsBefore(0);
			// Columns produced by the hash build count as live before the first depth is appended.
			if (pendingHashBuild != null) {
				pendingHashBuild.produced(live);
			}
			for (int d = 0; d < nodesPerDepth.size(); d++) {
				appendDepthPipeline(pipeline, nodesPerDepth.get(d), filtersPerDepth.get(d), live, columnDomain(), d,
						barrierCountBefore(d, 0));
			}
			pipeline.addAll(terminalCompatibility);
			// Here enumerations are marked and probes fused before orientation; buildAggregate
			// orients first.
			markDomainDrivenEnumerations(pipeline);
			pipeline = new ArrayList<>(fuseSipBatchProbes(pipeline));

			// Only columns with an engine slot are emitted.
			int[] cols = IntStream.range(0, columnDomain())
					.filter(col -> columnEngineSlots.get(col) >= 0)
					.toArray();
			if (!row.encounterOrderRequired) {
				pipeline = orientReusableProducers(pipeline, columnDomain());
			}
			LmdbNativeKernelIr.Kernel kernel = new LmdbNativeKernelIr.Kernel(columnDomain(), pipeline,
					new LmdbNativeKernelIr.Emit(cols, false, LmdbNativeKernelIr.OutputMods.none()));
			long[] constantArray = new long[constants.size()];
			for (int i = 0; i < constantArray.length; i++) {
				constantArray[i] = constants.get(i);
			}
			int[] entryArray = new int[entrySlotIds.size()];
			for (int i = 0; i < entryArray.length; i++) {
				entryArray[i] = entrySlotIds.get(i);
			}
			int[] engineSlots = emittedEngineSlots();
			LmdbNativeKernelBindings bindings = new LmdbNativeKernelBindings(
					adjacencies.toArray(new LmdbNativeKernelBindings.AdjacencyRequest[0]),
					constantArray, entryArray,
					keyDomains.toArray(new LmdbNativeKernelBindings.DomainRequest[0]),
					filterHooks.toArray(new LmdbNativeKernelBindings.FilterHook[0]),
					bindHooks.toArray(new LmdbNativeKernelBindings.BindHook[0]),
					engineSlots, residualFilters,
					scanSites.toArray(new LmdbNativeKernelBindings.ScanSite[0]),
					planRequests.toArray(new LmdbNativeKernelBindings.PlanRequest[0]),
					null, false, 16,
					kernelResiduals.toArray(new MaskedFilter[0]));
			return new Lowered(kernel, withVariablePredicateRequests(bindings.withKernelColumns(kernelEngineSlots())));
		}

		/**
		 * Engine slots of bound columns, in column order.
		 */
		private int[] emittedEngineSlots() {
			return columnEngineSlots.stream().mapToInt(Integer::intValue)
					.filter(slot -> slot >= 0).toArray();
		}

		/**
		 * One entry per kernel column, including negative entries for columns with no engine slot.
		 */
		private int[] kernelEngineSlots() {
			return columnEngineSlots.stream().mapToInt(Integer::intValue).toArray();
		}
	}

}
