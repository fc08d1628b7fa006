package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.JaninoKernel;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelCancellation;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelContext;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelExpansionCursors;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelFactorCursor;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelFactorPredicate;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelHooks;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelMarginalCursor;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelPlan;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

@Experimental
final class LmdbNativeKernelInterpreter implements JaninoKernel {

	private final LmdbNativeKernelIr.Kernel kernel;
	/**
	 * When set, grouped factor bindings are counted per prefix and folded into one terminal update.
	 */
	private final boolean factorCountFold;
	private final LmdbNativeKernelIr.Aggregate aggregate;
	private KernelContext context;
	private KernelHooks hooks;
	private KernelCancellation cancel;
	/**
	 * This is the register file, indexed by column. Reset and unmatched columns hold -1.
	 */
	private long[] v;
	private final List<KernelExpansionCursors.Intersection> intersectionCursors = new ArrayList<>();
	private KernelPlan.Cursor[] planCursors;
	private KernelFactorCursor factorCursor;
	private long factorFallbackWeight;
	private long factorAccepted;
	private long[][] planBuffers;
	private KernelGroupSink groupSink;
	private long[] boundedGroupInput;
	private KernelRuntime.LongIntMap groups;
	private KernelRuntime.RowSet groupKeys;
	private long[] groupScratch;
	private long[][] agC;
	private KernelRuntime.LongHashSet[][] agD;
	private boolean[][] agB;
	private long[][] agW;

	/**
	 * run returns true to stop the whole evaluation early; false lets the caller continue.
	 */
	private interface Op {
		boolean run();
	}

	private Op buildAggregateProjections() {
		LmdbNativeKernelIr.AggregateProjections spec = kernel.aggregateProjections;
		LmdbNativeKernelIr.PlanRows plan = spec.input;
		int[][] columns = spec.layout.columns();
		boolean[] exact = spec.layout.exactWeights();
		int[][] channels = new int[columns.length][];
		for (int i = 0; i < channels.length; i++) {
			channels[i] = spec.layout.channels(i);
		}
		int[] allChannels = new int[aggregate.outputs.length];
		for (int i = 0; i < allChannels.length; i++) {
			allChannels[i] = i;
		}
		// Columns are tracked as bits of a long, so every plan output index must be below 64. Java
		// masks the shift count, so column 64 would alias column 0.
		long used = 0L;
		for (int[] projection : columns) {
			for (int column : projection) {
				used |= 1L << column;
			}
		}
		long demanded = used;
		long groupMask = 0L;
		for (int c = 0; c < plan.outCols.length; c++) {
			for (int group : aggregate.groupCols) {
				if (plan.outCols[c] == group) {
					groupMask |= 1L << c;
				}
			}
		}
		long groupedColumns = groupMask;
		int[] arguments = new int[columns.length];
		Arrays.fill(arguments, -1);
		// arguments[p] is the one column of projection p that is not a group column. It is -1 when
		// there is none or more than one, and only a projection with such a column can take the
		// windowed path. Example: with group column 0, projection {0, 2} gives 2 and projection
		// {1, 2} gives -1.
		for (int p = 0; p < columns.length; p++) {
			for (int c : columns[p]) {
				if ((groupedColumns & (1L << c)) == 0L) {
					if (arguments[p] != -1) {
						arguments[p] = -1;
						break;
					}
					arguments[p] = c;
				}
			}
		}
		return () -> {
			KernelPlan bound = context.plans[plan.plan];
			for (int inputIndex = 0; inputIndex < plan.inputs.length; inputIndex++) {
				bound.setInput(inputIndex, read(plan.inputs[inputIndex]));
			}
			KernelMarginalCursor input = KernelMarginalCursor.open(bound, plan.outCols.length,
					columns, exact, cancel);
			Throwable failure = null;
			try {
				boolean countPartitions = LmdbNativeKernelIr.permitsPrefixPartitions(aggregate);
				if (countPartitions) {
					input.permitPrefixPartitions();
				}
				while (input.nextBatch()) {
					int flatCount = input.flatRowCount();
					// A flat batch updates every channel per row with that row's weight. The group
					// is looked up for each row because no group is passed.
					if (flatCount != 0) {
						long[] flatValues = input.flatValues();
						long[] flatWeights = input.flatWeights();
						for (int row = 0; row < flatCount; row++) {
							int base = row * plan.outCols.length;
							// This walks the set bits of demanded, lowest first; rest &= rest - 1
							// clears the lowest bit.
							for (long rest = demanded; rest != 0L; rest &= rest - 1L) {
								int column = Long.numberOfTrailingZeros(rest);
								v[plan.outCols[column]] = flatValues[base + column];
							}
							updateMarginal(allChannels, flatWeights[row]);
						}
						input.finishFlat();
						continue;
					}
					boolean constantGroups = (input.constantColumns() & groupedColumns) == groupedColumns;
					for (int projectionIndex = 0; projectionIndex < columns.length; projectionIndex++) {
						int group = -1;
						if (arguments[projectionIndex] >= 0
								&& input.windowColumn(projectionIndex) == arguments[projectionIndex]) {
							long scale = 0L;
							int size;
							while ((size = input.nextWindow(projectionIndex)) != 0) {
								long[] ids = input.windowValues();
								long[] weights = input.windowWeights();
								int start = input.windowStart();
								int end = start + size;
								// A new prefix invalidates the cached group and scale. The
								// non-argument columns are rebound from the cursor before the
								// group is looked up again.
								if (input.windowPrefixChanged()) {
									group = -1;
									scale = 0L;
									for (int column : columns[projectionIndex]) {
										if (column != arguments[projectionIndex]) {
											v[plan.outCols[column]] = input.value(column);
										}
									}
								}
								if (group < 0) {
									group = marginalGroup();
								}
								for (int k = start; k < end; k++) {
									v[plan.outCols[arguments[projectionIndex]]] = ids[k];
									long weight = 1L;
									// The weight matters only when some channel is a count or
									// reads a bound value. Otherwise 1 is used and the window
									// scale is never fetched. multiplyExact throws
									// ArithmeticException on overflow rather than wrapping.
									if (exact[projectionIndex] && marginalWeightObserved(channels[projectionIndex])) {
										if (scale == 0L) {
											scale = input.windowScale();
										}
										weight = Math.multiplyExact(scale, weights[k]);
									}
									updateMarginal(channels[projectionIndex], weight, group);
								}
							}
						} else while (input.next(projectionIndex)) {
							for (int column : columns[projectionIndex]) {
								v[plan.outCols[column]] = input.value(column);
							}
							// When every grouped column is constant across the batch, the group
							// found on the first row is reused for the rest.
							if (group < 0 || !constantGroups) {
								group = marginalGroup();
							}
							updateMarginal(channels[projectionIndex],
									exact[projectionIndex] && marginalWeightObserved(channels[projectionIndex])
											? input.multiplicity()
											: 1L,
									group);
						}
					}
				}
			} catch (RuntimeException | Error problem) {
				failure = problem;
				throw problem;
			} finally {
				// closeResource attaches a close failure to a pending failure, and the close
				// failure is rethrown only when the body succeeded. Even on failure, each output
				// register is then reset to its plan input value, or to -1 when the column has no
				// input.
				Throwable closing = KernelRuntime.closeResource(input, failure);
				for (int col : plan.outCols) {
					int inputIndex = plan.inputForColumn(col);
					v[col] = inputIndex < 0 ? -1L : bound.input(inputIndex);
				}
				if (failure == null) {
					KernelRuntime.rethrowCloseFailure(closing);
				}
			}
			// Marginal aggregation consumes all of its input and never asks the caller to stop.
			return false;
		};
	}

	private boolean marginalWeightObserved(int[] channels) {
		for (int channel : channels) {
			LmdbNativeKernelIr.AggregateOutput output = aggregate.outputs[channel];
			if (output.kind == 0 || KernelHooks.isBoundValue(hooks, v[output.col])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns -1 when a group sink owns grouping and 0 when there are no group columns. Otherwise
	 * it returns an id keyed on the group column registers. groupScratch must hold at least
	 * groupCols.length entries.
	 */
	private int marginalGroup() {
		if (groupSink != null) {
			return -1;
		}
		int group;
		if (aggregate.groupCols.length == 0) {
			group = 0;
		} else if (aggregate.groupCols.length == 1) {
			group = groups.getOrInsert(v[aggregate.groupCols[0]]);
		} else {
			for (int i = 0; i < aggregate.groupCols.length; i++) {
				groupScratch[i] = v[aggregate.groupCols[i]];
			}
			group = groupKeys.internOrGet(groupScratch, 0);
		}
		ensure(group);
		return group;
	}

	private void updateMarginal(int[] channels, long weight) {
		updateMarginal(channels, weight, -1);
	}

	/**
	 * With a group sink, every channel goes to the sink and a non-count value that is not bound is
	 * passed as -1. With no channels, one row with channel -1 still records the group. Without a
	 * sink, kinds 2, 9, 10, 7 and 8 ignore the weight. Kinds 9 and 10 reach accumulateNumeric only
	 * the first time a value enters the group's set.
	 */
	private void updateMarginal(int[] channels, long weight, int group) {
		if (groupSink != null) {
			for (int i = 0; i < aggregate.groupCols.length; i++) {
				boundedGroupInput[i] = v[aggregate.groupCols[i]];
			}
			if (channels.length == 0) {
				groupSink.addChannel(boundedGroupInput, -1, -1L, 1L);
			}
			for (int channel : channels) {
				LmdbNativeKernelIr.AggregateOutput output = aggregate.outputs[channel];
				long value = output.kind == 0 ? 0L : v[output.col];
				groupSink.addChannel(boundedGroupInput, channel,
						output.kind != 0 && !KernelHooks.isBoundValue(hooks, value) ? -1L : value, weight);
			}
			return;
		}
		if (group < 0) {
			group = marginalGroup();
		}
		for (int i : channels) {
			LmdbNativeKernelIr.AggregateOutput output = aggregate.outputs[i];
			long value = output.col < 0 ? 0L : v[output.col];
			switch (output.kind) {
			case 0:
				// addExact throws on overflow instead of wrapping the count.
				agC[i][group] = Math.addExact(agC[i][group], weight);
				break;
			case 1:
			case 2:
				if (KernelHooks.isBoundValue(hooks, value)) {
					if (output.kind == 1) {
						agC[i][group] = Math.addExact(agC[i][group], weight);
					} else if (output.hookDistinct) {
						hooks.accumulateDistinct(i, group, value);
					} else {
						agD[i][group].add(value);
					}
				}
				break;
			case 3:
			case 6:
				if (KernelHooks.isBoundValue(hooks, value)) {
					hooks.accumulateNumericWeighted(i, group, value, weight);
				}
				break;
			case 9:
			case 10:
				if (KernelHooks.isBoundValue(hooks, value)) {
					if (output.hookDistinct) {
						hooks.accumulateDistinct(i, group, value);
					} else if (agD[i][group].add(value)) {
						hooks.accumulateNumeric(i, group, value);
					}
				}
				break;
			case 7:
			case 8:
				if (KernelHooks.isBoundValue(hooks, value)) {
					// The first bound value in a group always becomes the winner. Later values
					// replace it only when replacesWinner says so.
					if (!agB[i][group]
							|| hooks.replacesWinner(value, agW[i][group], output.kind == 7,
									hooks.aggregatePositionMask(i))) {
						agW[i][group] = value;
						agB[i][group] = true;
					}
				}
				break;
			default:
				throw new IllegalStateException("unsupported marginal channel");
			}
		}
	}

	private Op buildPlanFactors(LmdbNativeKernelIr.PlanFactors plan, Op next) {
		LmdbNativeKernelIr.FactorCountGuards spec = kernel.factorCountGuards;
		KernelFactorPredicate predicate = spec == null ? null : countPredicate(spec);
		long[] terminalValues = spec == null
				? null
				: new long[spec.terminalCols.length];
		return () -> {
			KernelPlan bound = context.plans[plan.plan];
			for (int i = 0; i < plan.inputs.length; i++) {
				bound.setInput(i, read(plan.inputs[i]));
			}
			KernelFactorCursor cursor = KernelFactorCursor.open(bound, plan.outCols.length,
					plan.scalarOutputs, cancel);
			factorCursor = cursor;
			long[] values = cursor.values();
			try {
				if (cursor.grouped()
						&& (factorCountFold || predicate != null)) {
					while (cursor.nextPrefix()) {
						if (predicate != null) {
							// The prefix is exact when any terminal output is a count or its guard
							// scalar is bound. terminalCols must be sorted and contain every
							// output column, because binarySearch returns a negative index
							// otherwise.
							boolean exact = false;
							for (LmdbNativeKernelIr.AggregateOutput output : ((LmdbNativeKernelIr.Aggregate) kernel.terminal).outputs) {
								if (output.kind == 0) {
									exact = true;
									break;
								}
								int index = Arrays.binarySearch(spec.terminalCols, output.col);
								if (KernelHooks.isBoundValue(hooks,
										guardScalar(spec.terminalValues[index], values, spec))) {
									exact = true;
								}
							}
							long reduced = cursor.reduceIndependent(predicate,
									spec.terminalDependencies, exact);
							// A negative result means the prefix could not be reduced, and its
							// bindings are enumerated below. Zero still binds the terminal columns
							// but adds nothing.
							if (reduced >= 0L) {
								// Every scalar is evaluated before any register is written.
								for (int i = 0; i < terminalValues.length; i++) {
									terminalValues[i] = guardScalar(spec.terminalValues[i], values, spec);
								}
								for (int i = 0; i < terminalValues.length; i++) {
									v[spec.terminalCols[i]] = terminalValues[i];
								}
								if (reduced != 0L) {
									updateTerminalBy(reduced);
								}
								continue;
							}
						}
						// This is cleared for each prefix. A nonzero count of accepted bindings is
						// scaled by the remainder multiplicity into one update: 3 accepted times a
						// remainder of 4 gives 12.
						factorAccepted = 0L;
						while (cursor.nextBinding()) {
							for (int i = 0; i < plan.scalarOutputs.length; i++) {
								v[plan.outCols[plan.scalarOutputs[i]]] = values[i];
							}
							if (next.run()) {
								return true;
							}
						}
						if (factorCountFold && factorAccepted != 0L) {
							updateTerminalBy(Math.multiplyExact(factorAccepted, cursor.remainderMultiplicity()));
						}
					}
					return false;
				}
				if (cursor.grouped()) {
					while (cursor.next()) {
						for (int i = 0; i < plan.scalarOutputs.length; i++) {
							v[plan.outCols[plan.scalarOutputs[i]]] = values[i];
						}
						if (next.run()) {
							return true;
						}
					}
					return false;
				}

				long[] rows = cursor.rowValues();
				long[] weights = cursor.rowWeights();
				int n;
				while ((n = cursor.nextRowWindow()) != 0) {
					for (int i = 0; i < n; i++) {
						int base = i * plan.outCols.length;
						for (int output : plan.scalarOutputs) {
							v[plan.outCols[output]] = rows[base + output];
						}
						// The row's weight is left in a field for later steps to read.
						factorFallbackWeight = weights[i];
						if (next.run()) {
							return true;
						}
					}
				}
				return false;
			} catch (RuntimeException | Error failure) {
				// close() still runs in the finally, so on failure the cursor gets closeOnFailure
				// and then close.
				cursor.closeOnFailure(failure);
				throw failure;
			} finally {
				try {
					cursor.close();
				} finally {
					// This runs even when close throws, so the field never keeps a closed cursor
					// and the registers are always restored.
					factorCursor = null;
					for (int col : plan.outCols) {
						int input = plan.inputForColumn(col);
						v[col] = input < 0 ? -1L : bound.input(input);
					}
				}
			}
		};
	}

	private Op buildPlanRows(LmdbNativeKernelIr.PlanRows plan, Op next) {
		int width = plan.outCols.length;
		boolean weighted = LmdbNativeKernelIr.weightedPlanCount(kernel);
		// Batches hold at most 256 rows. bagWeights is allocated once and shared by every run of
		// this op.
		long[] bagWeights = weighted ? new long[256] : null;
		return () -> {
			KernelPlan bound = context.plans[plan.plan];
			for (int i = 0; i < plan.inputs.length; i++) {
				bound.setInput(i, read(plan.inputs[i]));
			}
			KernelPlan.Cursor cursor = bound.open();
			planCursors[plan.plan] = cursor;
			long[] buffer = planBuffers[plan.plan];
			if (buffer == null) {
				// max(width, 1) keeps the buffer non-empty for a plan with no output columns.
				buffer = new long[256 * Math.max(width, 1)];
				planBuffers[plan.plan] = buffer;
			}
			Throwable failure = null;
			try {
				int n;
				while ((n = weighted
						? cursor.fillWeighted(buffer, bagWeights, 256)
						: cursor.fill(buffer, 256)) > 0) {
					// Poll once per batch so that weighted counting, which never calls the next step, can still stop.
					poll();
					for (int i = 0; i < n; i++) {
						for (int j = 0; j < width; j++) {
							v[plan.outCols[j]] = buffer[i * width + j];
						}
						if (weighted) {
							// Each weighted row goes straight to the terminal, so a multiplicity
							// of zero or less is rejected rather than counted.
							if (bagWeights[i] <= 0L) {
								throw new IllegalStateException("nonpositive plan multiplicity");
							}
							updateTerminalBy(bagWeights[i]);
						} else if (next.run()) {
							return true;
						}
					}
				}
				return false;
			} catch (RuntimeException | Error problem) {
				failure = problem;
				throw problem;
			} finally {
				// The slot is cleared before closing, so it never refers to a cursor that is being
				// closed.
				planCursors[plan.plan] = null;
				try {
					KernelRuntime.closePlanCursor(cursor, failure);
				} finally {
					for (int col : plan.outCols) {
						int input = plan.inputForColumn(col);
						v[col] = input < 0 ? -1L : bound.input(input);
					}
				}
			}
		};
	}

	private Op buildIntersect(LmdbNativeKernelIr.Intersect intersect, Op next) {
		return buildIntersect(intersect, next, false);
	}

	private Op buildIntersect(LmdbNativeKernelIr.Intersect intersect, Op next, boolean countGroups) {
		// The views and the intersection cursor are created once at build time and reused across
		// runs. The cursor is also recorded in intersectionCursors.
		NativeLmdbQuerySource.NativeAdjacency[] views = new NativeLmdbQuerySource.NativeAdjacency[intersect.adjacencies.length];
		for (int i = 0; i < views.length; i++) {
			views[i] = context.adjacencies[intersect.adjacencies[i]];
		}
		KernelExpansionCursors.Intersection cursor = new KernelExpansionCursors.Intersection(views, cancel);
		intersectionCursors.add(cursor);
		boolean totalCount = countGroups && LmdbNativeKernelIr.intersectionTotalCountTail(kernel);
		return () -> {
			for (int viewIndex = 0; viewIndex < views.length; viewIndex++) {
				cursor.key(viewIndex, read(intersect.keys[viewIndex]));
			}
			cursor.bind();
			if (totalCount) {
				updateTerminalBy(cursor.countRemainingGroups());
			} else if (countGroups) {
				while (cursor.nextGroup()) {
					v[intersect.valueCol] = cursor.value();
					boolean counted = false;
					for (LmdbNativeKernelIr.AggregateOutput output : aggregate.outputs) {
						if (output.kind == 0
								|| KernelHooks.isBoundValue(hooks, v[output.col])) {
							counted = true;
							break;
						}
					}
					// A group counts with its multiplicity only when some output is a count or
					// reads a bound value; otherwise it adds 1.
					updateTerminalBy(counted ? cursor.groupMultiplicity() : 1L);
				}
			} else while (cursor.next()) {
				v[intersect.valueCol] = cursor.value();
				if (next.run()) {
					return true;
				}
			}
			return false;
		};
	}

	private Op buildLeftProbe(LmdbNativeKernelIr.LeftProbe probe, Op next) {
		NativeLmdbQuerySource.NativeAdjacency adjacency = context.adjacencies[probe.adjacency];
		return () -> {
			boolean matched = false;
			long key = read(probe.key);
			// -1 marks an unbound key. Only a positive handle from find is treated as a present
			// key.
			if (key != -1L) {
				long rh = adjacency.find(key);
				if (rh > 0L) {
					long end = adjacency.size(rh);
					for (long i = 0; i < end; i++) {
						// One key can have a long neighbor list, so poll for each neighbor.
						poll();
						v[probe.valueCol] = adjacency.neighborAt(rh, i);
						matched = true;
						if (next.run()) {
							return true;
						}
					}
				}
			}
			// With no neighbor, the value column is bound to -1 and the next step runs once, so
			// the outer row is kept.
			if (!matched) {
				v[probe.valueCol] = -1L;
				return next.run();
			}
			return false;
		};
	}

	private Op buildPathExpand(LmdbNativeKernelIr.PathExpand path, Op next) {
		return () -> {
			long[] contexts = new long[path.contexts.length];
			for (int i = 0; i < contexts.length; i++) {
				contexts[i] = read(path.contexts[i]);
			}
			KernelExpansionCursors.Path cursor = new KernelExpansionCursors.Path(
					context.adjacencies[path.adjacency], read(path.source), path.minHops, contexts, cancel);
			boolean stopped = false;
			try {
				while (cursor.next()) {
					v[path.dstCol] = cursor.value();
					if (next.run()) {
						stopped = true;
						break;
					}
				}
			} catch (Throwable primary) {
				try {
					cursor.close();
				} catch (Throwable suppressed) {
					primary.addSuppressed(suppressed);
				}
				throw primary;
			}
			cursor.close();
			return stopped;
		};
	}

}
