/*
 * Builds an LMDB native-kernel program and its runtime bindings from state that Builder has
 * collected per join depth. The per-depth nodes, the filters, the constants and the hook or
 * request lists are gathered into one pipeline: entry-depth filters first, then each depth in
 * order, then terminal-compatibility nodes. The pipeline may then be reoriented, marked for
 * domain-driven enumeration and fused into SIP batch probes. Finally the lists are packed into
 * arrays for LmdbNativeKernelBindings. Reorientation rewrites entries of adjacencies and
 * wildcardRequests in place, so both build methods do it before the bindings snapshot those lists.
 * A null result means the plan can't be lowered; buildAggregate also sets reason in that case.
 */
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
	/**
	 * Incremented when a HAVING predicate is folded into the in-kernel {@code Aggregate} terminal.
	 */
	static final AtomicLong HAVING_SINKS = new AtomicLong();

	/**
	 * Mutable per-lowering accumulator, with a build method for each terminal kind; the lists are
	 * filled before build or buildAggregate runs and are read or rewritten by it.
	 */
	static final class Builder {
		final RowState row;
		/**
		 * Bit per slot (1L << slot) set when that slot is known bound in every row reaching the
		 * aggregate; a set bit lets COUNT become count-star and skips null normalization.
		 */
		long aggregateInputAssuredMask;
		/**
		 * Set to a short diagnostic whenever buildAggregate returns null.
		 */
		String reason;
		final List<List<LmdbNativeKernelIr.Node>> nodesPerDepth = new ArrayList<>();
		final List<LmdbNativeKernelIr.Node> entryDepthFilters = new ArrayList<>();
		final List<List<LmdbNativeKernelIr.Node>> filtersPerDepth = new ArrayList<>();
		final List<LmdbNativeKernelIr.Node> terminalCompatibility = new ArrayList<>();
		final List<Long> constants = new ArrayList<>();
		final List<Integer> entrySlotIds = new ArrayList<>();
		final List<LmdbNativeKernelBindings.DomainRequest> keyDomains = new ArrayList<>();
		final List<LmdbNativeKernelBindings.PlanRequest> planRequests = new ArrayList<>();

		final List<LmdbNativeKernelBindings.AdjacencyRequest> adjacencies = new ArrayList<>();
		final List<LmdbNativeKernelBindings.WildcardRequest> wildcardRequests = new ArrayList<>();
		final List<LmdbNativeKernelBindings.FilterHook> filterHooks = new ArrayList<>();
		final List<LmdbNativeKernelBindings.BindHook> bindHooks = new ArrayList<>();
		final List<Integer> columnEngineSlots = new ArrayList<>();
		final List<Integer> columnOrderedDomains = new ArrayList<>();
		/**
		 * Handed to the bindings as a list, unlike kernelResiduals, which is copied to an array.
		 */
		final List<MaskedFilter> residualFilters = new ArrayList<>();
		final List<MaskedFilter> kernelResiduals = new ArrayList<>();
		final List<LmdbNativeKernelBindings.ScanSite> scanSites = new ArrayList<>();
		/**
		 * Maps an engine slot to its kernel column; a negative entry means the slot has no column.
		 */
		final int[] slotColumn;
		/**
		 * Depth at which each slot's column is produced, indexed like slotColumn; only depth 0
		 * qualifies for the ordered COUNT DISTINCT path.
		 */
		final int[] slotColumnDepth;
		/**
		 * When non-null, build lowers it into a node placed ahead of the depth pipeline.
		 */
		private LmdbNativeHashJoin.KernelHashPlan pendingHashBuild;

		/**
		 * Lowers the collected pipeline with an aggregate terminal, or returns {@code null} with
		 * {@link #reason} set when the aggregate can't be expressed in the kernel.
		 */
		Lowered buildAggregate(int[] groupSlots, AggregateSpec[] aggregates, LmdbNativeKernelIr.Having having,
				int distinctExpected) {
			// With no outputs there is nothing to reduce, so the plan is rejected up front.
			if (aggregates.length == 0) {
				reason = "agg:no-aggregate-outputs";
				return null;
			}
			int[] groupCols = new int[groupSlots.length];
			for (int i = 0; i < groupSlots.length; i++) {
				// Column assignment is requested before the check, so a slot is refused only if it
				// still has no column afterwards.
				ensureAggregateColumn(groupSlots[i]);
				if (groupSlots[i] < 0 || groupSlots[i] >= slotColumn.length || slotColumn[groupSlots[i]] < 0) {
					reason = "agg:group-slot-unavailable";
					return null;
				}
				groupCols[i] = slotColumn[groupSlots[i]];
			}
			for (AggregateSpec spec : aggregates) {
				// Aggregates whose row inputs aren't all assured get columns for every row slot
				// now, so those columns exist before the output loop sizes anything.
				if (spec.rowInputMask(aggregateInputAssuredMask) != 0L) {
					for (int slot : spec.rowSlots) {
						ensureAggregateColumn(slot);
					}
				} else if (spec.slot >= 0 && (spec.kind == AggKind.SAMPLE || spec.kind == AggKind.GROUP_CONCAT)) {
					ensureAggregateColumn(spec.slot);
				}
			}
			LmdbNativeKernelIr.AggregateOutput[] outputs = new LmdbNativeKernelIr.AggregateOutput[aggregates.length];
			LmdbNativeKernelBindings.AggOut[] outs = new LmdbNativeKernelBindings.AggOut[aggregates.length];
			Map<Integer, Integer> valueColumns = new HashMap<>();
			// Any grouping needs hooks; the output loop below can turn this on for ungrouped
			// kernels as well.
			boolean hooksRequired = groupCols.length > 0;
			for (int i = 0; i < aggregates.length; i++) {
				AggregateSpec spec = aggregates[i];
				long visibleMask = 0L;
				if (spec.rowSlots != null) {
					for (int slot : spec.rowSlots) {
						// Example: rowSlots {1, 3} gives visibleMask 0b1010 (10).
						visibleMask |= 1L << slot;
					}
				}
				// Falls back to whole-row state when the reducer asks for it, for DISTINCT with no
				// single input slot, or when none of the row slots is assured bound.
				boolean rowState = spec.reducer.rowState || spec.slot < 0 && spec.distinct
						|| spec.rowSlots != null && (visibleMask & aggregateInputAssuredMask) == 0L;
				if (rowState) {
					// Inputs are the explicit row slots, all slots with available columns for
					// CUSTOM, the single slot, or none.
					int[] inputSlots = spec.rowSlots != null ? spec.rowSlots
							: spec.kind == AggKind.CUSTOM
									? LmdbNativeKernelLowering.slots(availableColumnMask(), slotColumn.length)
									: spec.slot >= 0 ? new int[] { spec.slot } : new int[0];
					int[] inputColumns = new int[inputSlots.length];
					for (int j = 0; j < inputSlots.length; j++) {
						inputColumns[j] = ensureAggregateColumn(inputSlots[j]);
					}
					outputs[i] = LmdbNativeKernelIr.AggregateOutput.rowState(inputColumns);
					outs[i] = new LmdbNativeKernelBindings.AggOut(spec, 3);
					hooksRequired = true;
				} else if (spec.kind == AggKind.COUNT && !spec.distinct && (spec.slot < 0 && spec.constant != -1L
						|| spec.slot >= 0 && (aggregateInputAssuredMask & 1L << spec.slot) != 0L)) {
					outputs[i] = LmdbNativeKernelIr.AggregateOutput.countStar();
					outs[i] = new LmdbNativeKernelBindings.AggOut(spec, 0);
				} else {
					// Every remaining kind reads one column, so a missing column rejects the plan.
					if (spec.slot < 0 || spec.slot >= slotColumn.length || slotColumn[spec.slot] < 0) {
						reason = "agg:input-unavailable";
						return null;
					}
					int col = slotColumn[spec.slot];
					// valueColumns memoizes by slot, so several aggregates over the same nullable
					// slot share one scratch column and one bind hook.
					if (!planRequests.isEmpty() && (aggregateInputAssuredMask & 1L << spec.slot) == 0L) {
						// Inputs that may be unbound are normalized into a scratch column by a bind hook.
						col = valueColumns.computeIfAbsent(spec.slot, valueSlot -> {
							int target = scratchColumn();
							bindHooks.add(LmdbNativeKernelBindings.BindHook.normalizeNullableInput(valueSlot.intValue()));
							// The IR node refers to the hook by its index, which is valid only
							// because the hook was appended just before.
							currentDepthNodes()
									.add(new LmdbNativeKernelIr.BindHook(bindHooks.size() - 1,
											new LmdbNativeKernelIr.Operand[] {
													LmdbNativeKernelIr.Operand.col(slotColumn[valueSlot.intValue()]) },
											target));
							return target;
						}).intValue();
						hooksRequired = true;
					}
					switch (spec.kind) {
					case COUNT:
						if (spec.distinct) {
							hooksRequired = true;
							// The ordered variant is chosen only when ungrouped, the column comes
							// from depth 0 and an ordered domain was recorded for that column; any
							// other case falls back to plain countDistinct.
							int orderedDomain = groupCols.length == 0 && slotColumnDepth[spec.slot] == 0
									&& col < columnOrderedDomains.size() ? columnOrderedDomains.get(col).intValue()
											: -1;
							outputs[i] = orderedDomain >= 0
									? LmdbNativeKernelIr.AggregateOutput.countDistinctOrdered(col, orderedDomain)
									: LmdbNativeKernelIr.AggregateOutput.countDistinct(col);
						} else {
							outputs[i] = LmdbNativeKernelIr.AggregateOutput.count(col);
						}
						outs[i] = new LmdbNativeKernelBindings.AggOut(spec, 0);
						break;
					case SUM:
						// DISTINCT SUM is gated by a configuration switch; when it is off the
						// whole kernel is rejected rather than computing a non-distinct sum.
						if (spec.distinct && !LmdbNativeKernelLowering.distinctNumericAggregatesEnabled()) {
							reason = "agg:sum-distinct-disabled[property=rdf4j.lmdb.janinoCodegen.distinctNumericAggregates=false]";
							return null;
						}
						outputs[i] = spec.distinct ? LmdbNativeKernelIr.AggregateOutput.sumDistinct(col)
								: LmdbNativeKernelIr.AggregateOutput.sum(col);
						outs[i] = new LmdbNativeKernelBindings.AggOut(spec, 1);
						hooksRequired = true;
						break;
					case MIN:
						outputs[i] = LmdbNativeKernelIr.AggregateOutput.minId(col);
						outs[i] = new LmdbNativeKernelBindings.AggOut(spec, 2);
						hooksRequired = true;
						break;
					case MAX:
						outputs[i] = LmdbNativeKernelIr.AggregateOutput.maxId(col);
						outs[i] = new LmdbNativeKernelBindings.AggOut(spec, 2);
						hooksRequired = true;
						break;
					case AVG:
						if (spec.distinct && !LmdbNativeKernelLowering.distinctNumericAggregatesEnabled()) {
							reason = "agg:avg-distinct-disabled[property=rdf4j.lmdb.janinoCodegen.distinctNumericAggregates=false]";
							return null;
						}
						outputs[i] = spec.distinct ? LmdbNativeKernelIr.AggregateOutput.avgDistinct(col)
								: LmdbNativeKernelIr.AggregateOutput.avg(col);
						outs[i] = new LmdbNativeKernelBindings.AggOut(spec, 1);
						hooksRequired = true;
						break;
					default:
						// Any other kind, including SAMPLE, GROUP_CONCAT and CUSTOM outside
						// row-state mode, is rejected with its name in the reason.
						reason = "agg:" + spec.kind;
						return null;
					}
				}
			}
			List<LmdbNativeKernelIr.Node> pipeline = new ArrayList<>(entryDepthFilters);
			// The same BitSet is passed to every depth, so columns produced at one depth count as
			// available at later depths.
			BitSet available = availableColumnsBefore(0);
			for (int d = 0; d < nodesPerDepth.size(); d++) {
				appendDepthPipeline(pipeline, nodesPerDepth.get(d), filtersPerDepth.get(d), available, columnDomain(),
						d, barrierCountBefore(d, 0));
			}
			pipeline.addAll(terminalCompatibility);
			// If no column has been assigned at all, a scratch column is requested before the
			// column count is read.
			if (columnEngineSlots.isEmpty()) {
				scratchColumn();
			}
			int columnCount = columnDomain();
			// Above 64 columns the kernel is rejected, the width of a long bitmask; for example 65
			// columns returns null.
			if (columnCount > 64) {
				reason = "agg:no-columns";
				return null;
			}
			LmdbNativeKernelIr.Aggregate terminal = new LmdbNativeKernelIr.Aggregate(groupCols, outputs, null,
					LmdbNativeKernelIr.OutputMods.none());
			// HAVING is folded into the terminal only when it tests a count-kind output; otherwise
			// the terminal carries no HAVING.
			if (having != null && outputs[having.outputIndex].isCountKind()) {
				terminal = terminal.having(having.outputIndex, having.op, having.threshold);
				LmdbNativeKernelLowering.HAVING_SINKS.incrementAndGet();
			}
			LmdbWildcardPhysicalDemand aggregateDemand = LmdbNativeKernelLowering.aggregateWildcardDemand(groupCols,
					outputs);
			if (aggregateDemand != null) {
				LmdbNativeKernelLowering.specializeWildcardDemands(pipeline, aggregateDemand);
			}
			// Producer reorientation is skipped when encounter order matters or when any output
			// has kind 11.
			if (!row.encounterOrderRequired && Arrays.stream(outputs).noneMatch(output -> output.kind == 11)) {
				pipeline = orientReusableProducers(pipeline, columnCount);
			}
			LmdbNativeKernelIr.Kernel semanticKernel = new LmdbNativeKernelIr.Kernel(columnCount, pipeline, terminal);
			// SIP marking and probe fusion work on a copy; if they change nothing, the semantic
			// kernel object is reused.
			List<LmdbNativeKernelIr.Node> sipPipeline = new ArrayList<>(semanticKernel.pipeline);
			markDomainDrivenEnumerations(sipPipeline);
			sipPipeline = fuseSipBatchProbes(sipPipeline);
			LmdbNativeKernelIr.Kernel kernel = sipPipeline.equals(semanticKernel.pipeline) ? semanticKernel
					: new LmdbNativeKernelIr.Kernel(columnCount, sipPipeline, semanticKernel.terminal);
			long[] constantArray = new long[constants.size()];
			for (int i = 0; i < constantArray.length; i++) {
				constantArray[i] = constants.get(i).longValue();
			}
			int[] entryArray = new int[entrySlotIds.size()];
			for (int i = 0; i < entryArray.length; i++) {
				entryArray[i] = entrySlotIds.get(i).intValue();
			}
			// Holds only non-negative engine slots, the ones that are emitted.
			int[] columnArray = emittedEngineSlots();
			LmdbNativeKernelBindings bindings = new LmdbNativeKernelBindings(
					adjacencies.toArray(new LmdbNativeKernelBindings.AdjacencyRequest[0]),
					constantArray, entryArray, keyDomains.toArray(new LmdbNativeKernelBindings.DomainRequest[0]),
					filterHooks.toArray(new LmdbNativeKernelBindings.FilterHook[0]),
					bindHooks.toArray(new LmdbNativeKernelBindings.BindHook[0]), columnArray, residualFilters,
					scanSites.toArray(new LmdbNativeKernelBindings.ScanSite[0]),
					planRequests.toArray(new LmdbNativeKernelBindings.PlanRequest[0]),
					new LmdbNativeKernelBindings.KernelGroupLayout(groupSlots.clone(), outs), hooksRequired,
					distinctExpected, kernelResiduals.toArray(new MaskedFilter[0]));
			// withKernelColumns receives the full column-to-slot list, negative entries included.
			return new Lowered(kernel, withVariablePredicateRequests(bindings.withKernelColumns(kernelEngineSlots())));
		}

		/**
		 * Flips the orientation of producers whose view is referenced exactly once, when the schedule prefers
		 * the neighbouring root. Returns the pipeline unchanged if it can't be safely replayed.
		 */
		private List<LmdbNativeKernelIr.Node> orientReusableProducers(List<LmdbNativeKernelIr.Node> pipeline,
				int columns) {
			// Any unsafe node, at any nesting depth, leaves the whole pipeline as it is.
			if (!orientationReplaySafe(pipeline)) {
				return pipeline;
			}
			int[] fixedReferences = new int[adjacencies.size()];
			int[] wildcardReferences = new int[wildcardRequests.size()];
			// A view is flipped only when it has exactly one reference, because its request entry
			// is replaced in place and every node sharing it would see the change.
			countOrientationViews(pipeline, fixedReferences, wildcardReferences);
			return orientRegion(pipeline, columns, fixedReferences, wildcardReferences);
		}

		private static boolean orientationReplaySafe(List<LmdbNativeKernelIr.Node> nodes) {
			for (LmdbNativeKernelIr.Node node : nodes) {
				List<List<LmdbNativeKernelIr.Node>> regions = childRegions(node);
				// Rejects barrier nodes with no child regions, any residual filter and any
				// non-reusable value filter, then recurses into nested pipelines.
				if (node.reorderingBarrier() && regions.isEmpty() || node instanceof LmdbNativeKernelIr.FilterResidual
						|| node instanceof LmdbNativeKernelIr.FilterValue filter && !filter.reusable) {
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

		/**
		 * Lists the nested pipelines of composite nodes; every other node yields an empty list and
		 * is treated as a leaf.
		 */
		private static List<List<LmdbNativeKernelIr.Node>> childRegions(LmdbNativeKernelIr.Node node) {
			if (node instanceof LmdbNativeKernelIr.Exists exists) {
				return List.of(exists.pipeline);
			}
			if (node instanceof LmdbNativeKernelIr.Union union) {
				return union.branches;
			}
			if (node instanceof LmdbNativeKernelIr.LeftGroup optional) {
				return List.of(optional.arm);
			}
			if (node instanceof LmdbNativeKernelIr.LexicalFrameLeftJoin frameJoin) {
				return List.of(frameJoin.left, frameJoin.right);
			}
			if (node instanceof LmdbNativeKernelIr.HashBuild hash) {
				return List.of(hash.pipeline);
			}
			return List.of();
		}

		private static void countOrientationViews(List<LmdbNativeKernelIr.Node> nodes, int[] fixed, int[] wildcard) {
			// Overrides only the two callbacks that report a view index, tallying one reference
			// for each call.
			LmdbNativeKernelIr.Requirements references = new LmdbNativeKernelIr.Requirements() {
				@Override
				void adjacency(int index) {
					fixed[index]++;
				}

				@Override
				void wildcardView(int index) {
					wildcard[index]++;
				}
			};
			for (LmdbNativeKernelIr.Node node : nodes) {
				node.requirements(references);
			}
		}

		private List<LmdbNativeKernelIr.Node> orientRegion(List<LmdbNativeKernelIr.Node> nodes, int columns,
				int[] fixed, int[] wildcard) {
			// Positions are preserved; the schedule is asked about the original list, so earlier
			// replacements don't affect later decisions.
			List<LmdbNativeKernelIr.Node> result = new ArrayList<>(nodes);
			for (int position = 0; position < nodes.size(); position++) {
				LmdbNativeKernelIr.Node node = nodes.get(position);
				LmdbNativeKernelIr.Node replacement = node;
				if (LmdbNativeProducerSchedule.preferNeighborRoot(nodes, position, columns)) {
					// SIP-driven key enumerations keep their orientation.
					if (node instanceof LmdbNativeKernelIr.EnumerateAdjKeys keys && !keys.sipDriven) {
						if (keys.wildcard && wildcard[keys.adjacency] == 1) {
							wildcardRequests.set(keys.adjacency,
									new LmdbNativeKernelBindings.WildcardRequest(!keys.bySubject));
							replacement = keys.reversed();
						} else if (!keys.wildcard && fixed[keys.adjacency] == 1) {
							LmdbNativeKernelBindings.AdjacencyRequest request = adjacencies.get(keys.adjacency);
							// Rebuilt with only bySubject flipped; the predicate and the key flags
							// are carried over.
							adjacencies.set(keys.adjacency,
									new LmdbNativeKernelBindings.AdjacencyRequest(request.predicate, !request.bySubject,
											request.needsKeyEnum, request.needsNonEmptyKeys));
							replacement = keys.reversed();
						}
					} else if (node instanceof LmdbNativeKernelIr.EnumerateWildcard enumeration
							&& wildcard[enumeration.view] == 1) {
						wildcardRequests.set(enumeration.view,
								new LmdbNativeKernelBindings.WildcardRequest(!enumeration.bySubject));
						replacement = new LmdbNativeKernelIr.EnumerateWildcard(enumeration.view, !enumeration.bySubject,
								enumeration.demand, enumeration.valueCol, enumeration.predicateCol, enumeration.keyCol,
								enumeration.ctxCol, enumeration.ctxMatch, enumeration.ctxExcludeDefault);
					}
				}
				// Composite nodes are rebuilt with each nested region reoriented recursively,
				// using the same reference counts.
				if (node instanceof LmdbNativeKernelIr.Exists exists) {
					replacement = new LmdbNativeKernelIr.Exists(exists.negated,
							orientRegion(exists.pipeline, columns, fixed, wildcard));
				} else if (node instanceof LmdbNativeKernelIr.Union union) {
					List<List<LmdbNativeKernelIr.Node>> branches = new ArrayList<>();
					for (List<LmdbNativeKernelIr.Node> branch : union.branches) {
						branches.add(orientRegion(branch, columns, fixed, wildcard));
					}
					replacement = new LmdbNativeKernelIr.Union(branches);
				} else if (node instanceof LmdbNativeKernelIr.LeftGroup optional) {
					replacement = optional.withArm(orientRegion(optional.arm, columns, fixed, wildcard));
				} else if (node instanceof LmdbNativeKernelIr.LexicalFrameLeftJoin frameJoin) {
					replacement = new LmdbNativeKernelIr.LexicalFrameLeftJoin(orientRegion(frameJoin.left, columns,
							fixed, wildcard), orientRegion(frameJoin.right, columns, fixed, wildcard),
							frameJoin.problemCols);
				} else if (node instanceof LmdbNativeKernelIr.HashBuild hash) {
					replacement = new LmdbNativeKernelIr.HashBuild(hash.tableId, hash.keyCols, hash.payloadCols,
							orientRegion(hash.pipeline, columns, fixed, wildcard), hash.maxRows, hash.estimatedRows);
				}
				result.set(position, replacement);
			}
			return result;
		}

		/**
		 * Lowers the collected pipeline with an emitting terminal, or returns {@code null} when nothing is
		 * emitted or the column domain doesn't fit.
		 */
		Lowered build() {
			// Nothing is emitted unless at least one column maps to an engine slot.
			if (columnEngineSlots.stream().noneMatch(slot -> slot.intValue() >= 0)) {
				return null;
			}
			// The hash preamble is lowered before the column-count check, so the check sees the
			// state left after lowering.
			LmdbNativeKernelIr.Node hashPreamble = pendingHashBuild == null ? null : lowerPendingHashBuild();
			if (columnDomain() > 64) {
				return null;
			}
			List<LmdbNativeKernelIr.Node> pipeline = new ArrayList<>(entryDepthFilters);
			if (hashPreamble != null) {
				pipeline.add(hashPreamble);
			}
			BitSet available = availableColumnsBefore(0);
			if (hashPreamble != null) {
				// Columns the preamble produces are marked available before depth 0 is appended.
				hashPreamble.produced(available);
			}
			for (int d = 0; d < nodesPerDepth.size(); d++) {
				appendDepthPipeline(pipeline, nodesPerDepth.get(d), filtersPerDepth.get(d), available, columnDomain(),
						d, barrierCountBefore(d, 0));
			}
			pipeline.addAll(terminalCompatibility);
			markDomainDrivenEnumerations(pipeline);
			pipeline = new ArrayList<>(fuseSipBatchProbes(pipeline));
			// Example: columnEngineSlots [4, -1, 7] gives emitColumns [0, 2], and
			// emittedEngineSlots gives [4, 7].
			int[] emitColumns = IntStream.range(0, columnDomain())
					.filter(column -> columnEngineSlots.get(column).intValue() >= 0).toArray();
			// Unlike buildAggregate, orientation here runs after SIP marking and probe fusion.
			if (!row.encounterOrderRequired) {
				pipeline = orientReusableProducers(pipeline, columnDomain());
			}
			LmdbNativeKernelIr.Kernel kernel = new LmdbNativeKernelIr.Kernel(columnDomain(), pipeline,
					new LmdbNativeKernelIr.Emit(emitColumns, false, LmdbNativeKernelIr.OutputMods.none()));
			long[] constantArray = new long[constants.size()];
			for (int i = 0; i < constantArray.length; i++) {
				constantArray[i] = constants.get(i).longValue();
			}
			int[] entryArray = new int[entrySlotIds.size()];
			for (int i = 0; i < entryArray.length; i++) {
				entryArray[i] = entrySlotIds.get(i).intValue();
			}
			int[] columnArray = emittedEngineSlots();
			// No group layout and no required hooks, since the terminal emits rows.
			LmdbNativeKernelBindings bindings = new LmdbNativeKernelBindings(
					adjacencies.toArray(new LmdbNativeKernelBindings.AdjacencyRequest[0]),
					constantArray, entryArray, keyDomains.toArray(new LmdbNativeKernelBindings.DomainRequest[0]),
					filterHooks.toArray(new LmdbNativeKernelBindings.FilterHook[0]),
					bindHooks.toArray(new LmdbNativeKernelBindings.BindHook[0]), columnArray, residualFilters,
					scanSites.toArray(new LmdbNativeKernelBindings.ScanSite[0]),
					planRequests.toArray(new LmdbNativeKernelBindings.PlanRequest[0]), null, false, 16,
					kernelResiduals.toArray(new MaskedFilter[0]));
			return new Lowered(kernel, withVariablePredicateRequests(bindings.withKernelColumns(kernelEngineSlots())));
		}

		private int[] emittedEngineSlots() {
			return columnEngineSlots.stream().mapToInt(Integer::intValue).filter(slot -> slot >= 0).toArray();
		}

		private int[] kernelEngineSlots() {
			return columnEngineSlots.stream().mapToInt(Integer::intValue).toArray();
		}
	}
}
