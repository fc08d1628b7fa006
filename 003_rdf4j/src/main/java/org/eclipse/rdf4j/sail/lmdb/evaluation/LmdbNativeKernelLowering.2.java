/*
 * Turns already-lowered row kernels into ordered, distinct or aggregate kernel forms for the
 * native LMDB evaluation path. Ordered output reuses lowerRows and attaches order keys, limit and
 * offset to its Emit terminal. Distinct rewrites a copy of the pipeline, picks the key columns and
 * rebuilds the bindings so only those columns are emitted. Wildcard demand specialization walks
 * the pipeline and its nested sub-pipelines, replacing PAYLOAD demands whose value and context
 * columns are dead. Every path declines by returning null after logging a reason, and the
 * aggregate overloads fill in defaults before calling lowerAggregateInternal.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.algebra.TupleExpr;

@Experimental
final class LmdbNativeKernelLowering {

	/**
	 * Number of successful ordered-output lowerings.
	 */
	static final AtomicLong OUTPUT_MODS_LOWERINGS = new AtomicLong();

	/**
	 * Lower an ORDER BY / SLICE output sink over the rows kernel: {@link #lowerRows} followed by an
	 * {@link LmdbNativeKernelIr.OutputMods} attachment (order keys, limit, offset) on the emit terminal.<br>
	 * <br>
	 * Declines (returns {@code null}) when output mods are disabled, the row lowering declines or bridges to a plan,
	 * the terminal is distinct, or residual filters or plan producers are present. Order slots that are not emitted
	 * columns are skipped.
	 */
	static Lowered lowerOrderedRows(SlotPlan plan, RowState row, boolean preferScans, int[] orderSlots,
			boolean[] orderAscending, long limit, long offset, boolean strictCompare,
			Set<Long> scanPredicates, boolean scanVariablePredicates, boolean suppressHash) {
		// Checked before any lowering work, so a disabled feature never runs lowerRows and never
		// reaches the counter.
		if (!outputModsEnabled()) {
			return null;
		}
		Lowered lowered = lowerRows(plan, row, null, preferScans, scanPredicates,
				scanVariablePredicates, suppressHash);
		// A lowering that bridges to a plan is rejected just like a failed one, so output mods are
		// only attached to fully native kernels.
		if (lowered == null || lowered.planBridgeReason != null) {
			declineQuiet("order-sink:" + (lowered == null ? "lowering-declined" : "plan-bridge"));
			return null;
		}
		// The cast assumes a rows lowering always ends in an Emit terminal; any other terminal
		// would throw ClassCastException here.
		LmdbNativeKernelIr.Emit emit = (LmdbNativeKernelIr.Emit) lowered.kernel.terminal;
		if (emit.distinct) {
			declineQuiet("order-sink:distinct-terminal");
			return null;
		}
		LmdbNativeKernelBindings bindings = lowered.bindings;
		if (!bindings.residualFilters.isEmpty()) {
			declineQuiet("order-sink:residual-filter");
			return null;
		}
		if (bindings.planRequests.length > 0) {
			declineQuiet("order-sink:plan-producer");
			return null;
		}
		// columnEngineSlots maps an emit column index to its engine slot, and each order slot is
		// found by a linear search. Example: emittedSlots {4,7,2}, orderSlots {2,9},
		// orderAscending {false,true} gives keys[0]=2 and descending[0]=true; slot 9 is not
		// emitted and is skipped, so keyCount=1.
		int[] emittedSlots = bindings.columnEngineSlots;
		int[] keys = new int[orderSlots.length];
		boolean[] descending = new boolean[orderSlots.length];
		int keyCount = 0;
		for (int i = 0; i < orderSlots.length; i++) {
			int col = -1;
			for (int c = 0; c < emittedSlots.length; c++) {
				if (emittedSlots[c] == orderSlots[i]) {
					col = c;
					break;
				}
			}
			if (col >= 0) {
				keys[keyCount] = col;
				descending[keyCount] = !orderAscending[i];
				keyCount++;
			}
		}
		// If no order slot was emitted, the mods carry only limit and offset with the order flag
		// false; otherwise the key arrays are trimmed to keyCount.
		LmdbNativeKernelIr.OutputMods mods = keyCount == 0
				? new LmdbNativeKernelIr.OutputMods(null, null, false, limit, offset)
				: new LmdbNativeKernelIr.OutputMods(Arrays.copyOf(keys, keyCount),
						Arrays.copyOf(descending, keyCount), true, limit, offset);
		LmdbNativeKernelIr.Kernel kernel = new LmdbNativeKernelIr.Kernel(lowered.kernel.columnCount,
				lowered.kernel.pipeline, emit.withMods(mods));
		// Bindings are rebuilt only when real order keys exist, keeping the same adjacencies and
		// columns but forcing the third flag to true; sinkDistinct fills that same argument from
		// hooksRequired.
		LmdbNativeKernelBindings sunk = keyCount == 0
				? bindings
				: bindings.withAdjacenciesAndColumns(bindings.adjacencies, bindings.columnEngineSlots, true);
		// Incremented only after every decline check has passed, so the process-wide count never
		// includes declined attempts.
		OUTPUT_MODS_LOWERINGS.incrementAndGet();
		// planBridgeReason is known to be null here, and strictCompare is passed straight through
		// to the result.
		return new Lowered(kernel, sunk, null, strictCompare);
	}

	private static void declineQuiet(String reason) {
		// Boolean.getBoolean reads the system property on every call, so debug output can be
		// switched on at runtime; it prints only when the value is "true".
		if (Boolean.getBoolean("rdf4j.lmdb.janinoCodegen.debug")) {
			System.err.println("[ir-lowering] quiet decline: " + reason);
		}
	}

	private static void declineDistinct(TupleExpr declineTarget, String reason) {
		// Distinct declines are recorded as metrics under "irKernelDistinct" against the target
		// expression, then logged like quiet declines.
		LmdbNativeAttemptMetrics.recordDecline(declineTarget, "irKernelDistinct", reason);
		declineQuiet(reason);
	}

	/**
	 * Sink a DISTINCT over the given slots into the emit terminal of a rows lowering: the emit hashes the key
	 * columns natively, probe closes drop their multiplicity, and (when enabled) dead-valued adjacency key
	 * enumerations are demoted to key-only mode.
	 *
	 * <p>Returns the extended lowering, or {@code null} to decline.
	 */
	private static Lowered sinkDistinct(Lowered lowered, Builder builder, int[] distinctSlots,
			TupleExpr declineTarget) {
		LmdbNativeKernelBindings bindings = lowered.bindings;
		if (!bindings.residualFilters.isEmpty()) {
			declineDistinct(declineTarget, "distinct-sink:residual-filter");
			return null;
		}
		if (bindings.planRequests.length > 0) {
			declineDistinct(declineTarget, "distinct-sink:plan-producer");
			return null;
		}

		// The pipeline is copied so every rewrite below goes through set on the copy, and the
		// input kernel's list is never changed.
		List<LmdbNativeKernelIr.Node> pipeline = new ArrayList<>(lowered.kernel.pipeline);
		for (LmdbNativeKernelIr.Node node : pipeline) {
			// Any of these node kinds anywhere in the top-level pipeline makes the distinct sink
			// decline before anything is rewritten.
			if (node instanceof LmdbNativeKernelIr.LeftProbe || node instanceof LmdbNativeKernelIr.LeftGroup
					|| node instanceof LmdbNativeKernelIr.Union || node instanceof LmdbNativeKernelIr.PathExpand) {
				declineDistinct(declineTarget, "distinct-sink:node:" + node.getClass().getSimpleName());
				return null;
			}
		}
		// Probe closes no longer need to keep their multiplicity.
		for (int i = 0; i < pipeline.size(); i++) {
			if (pipeline.get(i) instanceof LmdbNativeKernelIr.ProbeClose) {
				LmdbNativeKernelIr.ProbeClose close = (LmdbNativeKernelIr.ProbeClose) pipeline.get(i);
				// Only closes that keep multiplicity are replaced, and the dynamic and static
				// constructor forms are kept apart so each keeps its own fields.
				if (close.multiplicity) {
					pipeline.set(i, close.dynamic
							? new LmdbNativeKernelIr.ProbeClose(close.adjacency, close.bySubject, close.predicate,
									close.key, close.target, false, close.seek)
							: new LmdbNativeKernelIr.ProbeClose(close.adjacency, close.key, close.target, false,
									close.seek));
				}
			}
		}

		// Every distinct slot must map to an emitted column or be an entry slot of the builder.
		int[] emittedSlots = bindings.columnEngineSlots;
		// LinkedHashSet keeps the first-seen order of the distinct slots and removes repeats, for
		// example two slots that resolve to the same kernel column.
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
				// The key stored is the kernel column taken from Emit.cols, not the emit index
				// found by the search.
				keyCols.add(((LmdbNativeKernelIr.Emit) lowered.kernel.terminal).cols[col]);
			} else if (slot < 0 || slot >= 64 || (builder.entryMask >>> slot & 1L) == 0L) {
				declineDistinct(declineTarget, "distinct-sink:unproduced-key[slot=" + slot + "]");
				return null;
			}
		}
		// This happens when every distinct slot was an entry slot, which leaves nothing for the
		// emit to hash.
		if (keyCols.isEmpty()) {
			declineDistinct(declineTarget, "distinct-sink:no-key-columns");
			return null;
		}

		LmdbNativeKernelBindings.AdjacencyRequest[] adjacencyRequests = bindings.adjacencies;
		if (distinctDeadValueDemotionEnabled()) {
			// An EnumerateAdjKeys whose value column is not a key column and is not read by any later
			// pipeline node drops its value column (valueCol=-1).
			for (int i = 0; i < pipeline.size(); i++) {
				if (pipeline.get(i) instanceof LmdbNativeKernelIr.EnumerateAdjKeys) {
					LmdbNativeKernelIr.EnumerateAdjKeys keys = (LmdbNativeKernelIr.EnumerateAdjKeys) pipeline.get(i);
					// Demotion needs a real value column, an inactive context, a value column
					// outside the key set, and no later pipeline node reading that column.
					if (keys.valueCol >= 0 && !keys.ctxActive()
							&& !keyCols.contains(keys.valueCol)
							&& !LmdbNativeKernelIr.Kernel.pipelineTouchesColumn(pipeline, i, keys.valueCol)) {
						// The wildcard form keeps its subject and runtime-predicate fields. The
						// non-wildcard form also marks its adjacency request with
						// withNonEmptyKeys.
						if (keys.wildcard) {
							pipeline.set(i, new LmdbNativeKernelIr.EnumerateAdjKeys(keys.adjacency,
									keys.bySubject, keys.runtimePredicate, keys.keyCol, -1, -1, null, false,
									keys.sipDriven, keys.sipConsumer));
						} else {
							pipeline.set(i, new LmdbNativeKernelIr.EnumerateAdjKeys(keys.adjacency, keys.keyCol,
									-1, -1, null, false, keys.sipDriven, keys.sipConsumer));
							// The identity check makes sure the shared adjacencies array is cloned
							// once, on the first write, so the bindings of the input lowering are
							// never changed.
							if (adjacencyRequests == bindings.adjacencies) {
								adjacencyRequests = bindings.adjacencies.clone();
							}
							adjacencyRequests[keys.adjacency] = adjacencyRequests[keys.adjacency].withNonEmptyKeys();
						}
					}
				}
			}
		}

		// Demand columns follow keyCols order. specializeWildcardDemands returns early when the
		// demand is ordered or EXPANDED, so it only changes nodes in the other cases.
		int[] demandColumns = keyCols.stream().mapToInt(Integer::intValue).toArray();
		specializeWildcardDemands(pipeline,
				LmdbWildcardPhysicalDemand.projection(true, demandColumns, new int[0]));

		// Emit columns start with the longest prefix of key columns produced by sorted enumeration loops in
		// pipeline order; the remaining key columns follow.
		List<Integer> aligned = new ArrayList<>();
		// chain starts true and stays true only while every loop column seen so far is a sorted
		// key column that is also unique within its loop.
		boolean chain = true; // all preceding loops within the key set and unique
		for (LmdbNativeKernelIr.Node node : pipeline) {
			int[] loopCols;
			boolean[] uniqueCols;
			boolean sorted;
			// An adjacency key column is unique per loop, while its value and context columns can
			// repeat, so they can end the chain.
			if (node instanceof LmdbNativeKernelIr.EnumerateAdjKeys) {
				LmdbNativeKernelIr.EnumerateAdjKeys keys = (LmdbNativeKernelIr.EnumerateAdjKeys) node;
				if (keys.ctxCol >= 0) {
					loopCols = new int[] { keys.keyCol, keys.valueCol, keys.ctxCol };
					uniqueCols = new boolean[] { true, false, false };
				} else if (keys.valueCol >= 0) {
					loopCols = new int[] { keys.keyCol, keys.valueCol };
					uniqueCols = new boolean[] { true, false };
				} else {
					loopCols = new int[] { keys.keyCol };
					uniqueCols = new boolean[] { true };
				}
				sorted = true;
			} else if (node instanceof LmdbNativeKernelIr.Probe) {
				LmdbNativeKernelIr.Probe probe = (LmdbNativeKernelIr.Probe) node;
				if (probe.ctxCol >= 0) {
					loopCols = new int[] { probe.valueCol, probe.ctxCol };
					uniqueCols = new boolean[] { false, false };
				} else {
					loopCols = new int[] { probe.valueCol };
					uniqueCols = new boolean[] { false };
				}
				sorted = true;
			} else if (node instanceof LmdbNativeKernelIr.EnumerateDomain) {
				LmdbNativeKernelIr.EnumerateDomain domain = (LmdbNativeKernelIr.EnumerateDomain) node;
				loopCols = new int[] { domain.col };
				uniqueCols = new boolean[] { false };
				// A domain loop counts as sorted only if it has sortedKeys and the builder lists a
				// non-negative ordered domain for its column; a column beyond that list counts as
				// unsorted.
				sorted = domain.sortedKeys && domain.col < builder.columnOrderedDomains.size()
						&& builder.columnOrderedDomains.get(domain.col) >= 0;
			} else if (node instanceof LmdbNativeKernelIr.ScanQuad
					|| node instanceof LmdbNativeKernelIr.PlanRows
					|| node instanceof LmdbNativeKernelIr.Intersect
					|| node instanceof LmdbNativeKernelIr.EnumerateTerms) {
				// These nodes end the aligned prefix.
				chain = false;
				continue;
			} else {
				continue; // other nodes leave the chain unchanged
			}
			// Example: EnumerateAdjKeys(key 0, value 1) then Probe(value 2) with keyCols {2,0}.
			// Column 0 is added and chain stays true because it is unique. Column 1 is not a key,
			// so chain becomes false. The Probe then adds nothing, aligned is [0] and emitCols
			// becomes [0,2].
			for (int i = 0; i < loopCols.length; i++) {
				if (chain && sorted && keyCols.contains(loopCols[i])) {
					aligned.add(loopCols[i]);
					chain = uniqueCols[i]; // a unique key keeps the prefix chain open; a repeatable one ends it
				} else {
					chain = false;
				}
			}
		}
		// emitCols holds the aligned prefix first, then the remaining key columns in keyCols
		// order.
		int[] emitCols = new int[keyCols.size()];
		int out = 0;
		for (int col : aligned) {
			emitCols[out++] = col;
		}
		for (int col : keyCols) {
			if (!aligned.contains(col)) {
				emitCols[out++] = col;
			}
		}
		// The new Emit carries the aligned prefix length, and any output mods from the input
		// terminal are replaced with none.
		LmdbNativeKernelIr.Kernel kernel = new LmdbNativeKernelIr.Kernel(lowered.kernel.columnCount, pipeline,
				new LmdbNativeKernelIr.Emit(emitCols, true, aligned.size(),
						LmdbNativeKernelIr.OutputMods.none()));

		// Emit only the key columns.
		int[] sunkSlots = new int[emitCols.length];
		// kernelColumnEngineSlots maps each kernel column back to an engine slot, so the bindings
		// list only the key columns, in emit order.
		for (int i = 0; i < emitCols.length; i++) {
			sunkSlots[i] = bindings.kernelColumnEngineSlots[emitCols[i]];
		}
		LmdbNativeKernelBindings sunk = bindings.withAdjacenciesAndColumns(adjacencyRequests,
				sunkSlots, bindings.hooksRequired);
		// planBridgeReason is carried over, and no strict-compare flag is set on this result.
		return new Lowered(kernel, sunk, lowered.planBridgeReason);
	}

	/**
	 * Rewrites pipeline in place. Nodes holding nested pipelines (Exists, LeftGroup,
	 * LexicalFrameLeftJoin, Union) are rebuilt with specialized copies of their sub-lists, because
	 * the nested lists are never changed directly.
	 */
	private static void specializeWildcardDemands(List<LmdbNativeKernelIr.Node> pipeline,
			LmdbWildcardPhysicalDemand physicalDemand) {
		// Ordered output or EXPANDED duplicates need full payload rows, so no demand is downgraded
		// in those cases.
		if (physicalDemand.ordered()
				|| physicalDemand.duplicatePolicy == LmdbWildcardPhysicalDemand.DuplicatePolicy.EXPANDED) {
			return;
		}
		for (int i = 0; i < pipeline.size(); i++) {
			LmdbNativeKernelIr.Node node = pipeline.get(i);
			if (node instanceof LmdbNativeKernelIr.Exists) {
				LmdbNativeKernelIr.Exists exists = (LmdbNativeKernelIr.Exists) node;
				List<LmdbNativeKernelIr.Node> nested = new ArrayList<>(exists.pipeline);
				specializeWildcardDemands(nested, physicalDemand);
				pipeline.set(i, new LmdbNativeKernelIr.Exists(exists.negated, nested));
			} else if (node instanceof LmdbNativeKernelIr.LeftGroup) {
				LmdbNativeKernelIr.LeftGroup group = (LmdbNativeKernelIr.LeftGroup) node;
				List<LmdbNativeKernelIr.Node> nested = new ArrayList<>(group.arm);
				specializeWildcardDemands(nested, physicalDemand);
				pipeline.set(i, group.withArm(nested));
			} else if (node instanceof LmdbNativeKernelIr.LexicalFrameLeftJoin) {
				LmdbNativeKernelIr.LexicalFrameLeftJoin lexical =
						(LmdbNativeKernelIr.LexicalFrameLeftJoin) node;
				List<LmdbNativeKernelIr.Node> left = new ArrayList<>(lexical.left);
				List<LmdbNativeKernelIr.Node> right = new ArrayList<>(lexical.right);
				specializeWildcardDemands(left, physicalDemand);
				specializeWildcardDemands(right, physicalDemand);
				pipeline.set(i, new LmdbNativeKernelIr.LexicalFrameLeftJoin(left, right,
						lexical.problemCols));
			} else if (node instanceof LmdbNativeKernelIr.Union) {
				LmdbNativeKernelIr.Union union = (LmdbNativeKernelIr.Union) node;
				List<List<LmdbNativeKernelIr.Node>> branches = new ArrayList<>(union.branches.size());
				for (List<LmdbNativeKernelIr.Node> branch : union.branches) {
					List<LmdbNativeKernelIr.Node> nested = new ArrayList<>(branch);
					specializeWildcardDemands(nested, physicalDemand);
					branches.add(nested);
				}
				pipeline.set(i, new LmdbNativeKernelIr.Union(branches));
			} else if (node instanceof LmdbNativeKernelIr.EnumeratePredicates) {
				LmdbNativeKernelIr.EnumeratePredicates enumerate =
						(LmdbNativeKernelIr.EnumeratePredicates) node;
				// Only wildcard enumerations still asking for PAYLOAD are candidates; everything
				// else is left as is.
				if (!enumerate.wildcard
						|| enumerate.demand != LmdbWildcardPhysicalDemand.Demand.PAYLOAD) {
					continue;
				}
				// The payload stays live if the value or context column is in the live mask or is
				// read by a later node; in either case the node is kept.
				boolean payloadLive = columnLive(physicalDemand, enumerate.valueCol)
						|| columnLive(physicalDemand, enumerate.ctxCol)
						|| enumerate.valueCol >= 0
								&& LmdbNativeKernelIr.Kernel.pipelineTouchesColumn(pipeline, i,
										enumerate.valueCol)
						|| enumerate.ctxCol >= 0
								&& LmdbNativeKernelIr.Kernel.pipelineTouchesColumn(pipeline, i,
										enumerate.ctxCol);
				if (payloadLive) {
					continue;
				}
				LmdbWildcardPhysicalDemand.Demand demand;
				// WEIGHTED keeps pair counts. DISTINCT needs the predicate only when the predicate
				// column is live. Every other policy only asks whether a node exists.
				switch (physicalDemand.duplicatePolicy) {
				case WEIGHTED:
					demand = LmdbWildcardPhysicalDemand.Demand.PAIR_MULTIPLICITY;
					break;
				case DISTINCT:
					demand = columnLive(physicalDemand, enumerate.predicateCol)
							? LmdbWildcardPhysicalDemand.Demand.PREDICATE_ANY
							: LmdbWildcardPhysicalDemand.Demand.NODE_ANY;
					break;
				default:
					demand = LmdbWildcardPhysicalDemand.Demand.NODE_ANY;
				}
				pipeline.set(i, enumerate.withDemand(demand));
			} else if (node instanceof LmdbNativeKernelIr.EnumerateWildcard) {
				LmdbNativeKernelIr.EnumerateWildcard enumerateWild =
						(LmdbNativeKernelIr.EnumerateWildcard) node;
				if (enumerateWild.demand != LmdbWildcardPhysicalDemand.Demand.PAYLOAD) {
					continue;
				}
				boolean payloadLive = columnLive(physicalDemand, enumerateWild.valueCol)
						|| columnLive(physicalDemand, enumerateWild.ctxCol)
						|| LmdbNativeKernelIr.Kernel.pipelineTouchesColumn(pipeline, i,
								enumerateWild.valueCol)
						|| enumerateWild.ctxCol >= 0
								&& LmdbNativeKernelIr.Kernel.pipelineTouchesColumn(pipeline, i,
										enumerateWild.ctxCol);
				if (payloadLive) {
					continue;
				}
				boolean keyLive = columnLive(physicalDemand, enumerateWild.keyCol);
				boolean predicateLive = columnLive(physicalDemand, enumerateWild.predicateCol);
				LmdbWildcardPhysicalDemand.Demand demand;
				// Example: with a non-weighted policy, a live predicate and a dead key gives
				// PREDICATE_ANY, both dead gives NODE_ANY, and a live key gives PAIR_PRESENCE.
				if (physicalDemand.duplicatePolicy == LmdbWildcardPhysicalDemand.DuplicatePolicy.WEIGHTED) {
					demand = LmdbWildcardPhysicalDemand.Demand.PAIR_MULTIPLICITY;
				} else if (predicateLive && !keyLive) {
					demand = LmdbWildcardPhysicalDemand.Demand.PREDICATE_ANY;
				} else if (!keyLive && !predicateLive) {
					demand = LmdbWildcardPhysicalDemand.Demand.NODE_ANY;
				} else {
					demand = LmdbWildcardPhysicalDemand.Demand.PAIR_PRESENCE;
				}
				pipeline.set(i, enumerateWild.withDemand(demand));
			}
		}
	}

	private static boolean columnLive(LmdbWildcardPhysicalDemand demand, int column) {
		// Negative columns and columns of 64 or more count as dead, so an absent column of -1
		// never makes a payload live.
		return column >= 0 && column < 64 && (demand.liveMask >>> column & 1L) != 0L;
	}

	/**
	 * Derive a weighted wildcard demand whose live columns are the group columns and the columns of kind-1
	 * outputs; returns {@code null} when an output is of any kind other than 0 or 1.
	 */
	private static LmdbWildcardPhysicalDemand aggregateWildcardDemand(int[] groupCols,
			LmdbNativeKernelIr.AggregateOutput[] outputs) {
		// Example: groupCols {1,3} plus a kind-1 output at column 5 gives liveMask 0b101010, which
		// is 42; kind-0 outputs add no bits.
		long liveMask = 0L;
		for (int groupCol : groupCols) {
			liveMask |= 1L << groupCol;
		}
		for (LmdbNativeKernelIr.AggregateOutput output : outputs) {
			if (output.kind != 0 && output.kind != 1) {
				return null;
			}
			if (output.kind == 1) {
				liveMask |= 1L << output.col;
			}
		}
		return LmdbWildcardPhysicalDemand.weighted(liveMask);
	}

	static Lowered lowerAggregate(SlotPlan plan, RowState row, int[] groupSlots, AggregateSpec[] aggregates,
			TupleExpr declineTarget) {
		// Defaults preferScans to false.
		return lowerAggregate(plan, row, groupSlots, aggregates, declineTarget, false);
	}

	static Lowered lowerAggregate(SlotPlan plan, RowState row, int[] groupSlots, AggregateSpec[] aggregates,
			TupleExpr declineTarget, boolean preferScans) {
		// Defaults having to null.
		return lowerAggregate(plan, row, groupSlots, aggregates, null, declineTarget, preferScans);
	}

	static Lowered lowerAggregate(SlotPlan plan, RowState row, int[] groupSlots, AggregateSpec[] aggregates,
			LmdbNativeKernelIr.Having having, TupleExpr declineTarget, boolean preferScans,
			boolean strictCompare) {
		// Defaults scanVariablePredicates to false.
		return lowerAggregate(plan, row, groupSlots, aggregates, having, declineTarget, preferScans, false, strictCompare);
	}

	static Lowered lowerAggregate(SlotPlan plan, RowState row, int[] groupSlots, AggregateSpec[] aggregates,
			LmdbNativeKernelIr.Having having, TupleExpr declineTarget, boolean preferScans,
			boolean scanVariablePredicates, boolean strictCompare) {
		// Defaults allowFixedContexts to false.
		return lowerAggregate(plan, row, groupSlots, aggregates, having, declineTarget, preferScans,
				scanVariablePredicates, strictCompare, false);
	}

	static Lowered lowerAggregate(SlotPlan plan, RowState row, int[] groupSlots, AggregateSpec[] aggregates,
			LmdbNativeKernelIr.Having having, TupleExpr declineTarget, boolean preferScans,
			boolean scanVariablePredicates, boolean strictCompare, boolean allowFixedContexts) {
		Lowered lowered = lowerAggregateInternal(plan, row, groupSlots, aggregates, having, declineTarget, preferScans,
				scanVariablePredicates, allowFixedContexts);
		// Strict order comparison is applied only to a successful lowering; a decline stays null.
		return lowered == null ? null : lowered.withStrictOrderCompare(strictCompare);
	}

	static Lowered lowerAggregate(SlotPlan plan, RowState row, int[] groupSlots, AggregateSpec[] aggregates,
			LmdbNativeKernelIr.Having having, TupleExpr declineTarget, boolean preferScans) {
		// This overload calls the internal lowering directly with both trailing flags false and
		// never calls withStrictOrderCompare.
		return lowerAggregateInternal(plan, row, groupSlots, aggregates, having, declineTarget, preferScans, false,
				false);
	}
}
