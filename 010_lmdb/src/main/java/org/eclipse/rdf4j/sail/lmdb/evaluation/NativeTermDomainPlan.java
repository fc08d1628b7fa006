/*
 * Evaluates an extension's computed bindings once per distinct combination of the slots they
 * depend on, instead of once per input row, and hands the results on with a row weight. tryCreate
 * accepts an ExtensionPlan only when every aggregate above it can tolerate this, and derives the
 * dependency slots. The cursor then runs in one of two modes. When the input is a simple pattern
 * whose dependencies are a 1–3 field index prefix, it streams prefix runs, each with an exact row
 * count. Otherwise build() spill-sorts all input rows by dependency key, evaluates once per key,
 * and re-sorts the results by input ordinal so next() replays them.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.sail.lmdb.LmdbPrefixRunCursor;
import org.eclipse.rdf4j.sail.lmdb.LmdbPrefixRunPlan;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

final class NativeTermDomainPlan implements SlotPlan {

	static final String PATH = "termDomain";

	/**
	 * Per-sort I/O buffer size, also reserved alone in projected mode.
	 */
	private static final int IO_BYTES = 512;
	/**
	 * Fixed 24 KiB base added to the reservation for the spill-sort path.
	 */
	private static final long WORKSPACE_BYTES = 24L << 10;

	final SlotPlan original;
	final SlotPlan input;
	final CopyBinding[] recipes;
	final int[] dependencies;
	final AggregateSpec[] aggregates;
	final TupleExpr explainTarget;
	/**
	 * True when every aggregate merges weighted rows exactly, so one result row per key can carry
	 * the summed multiplicity.
	 */
	final boolean collapseWeights;
	private final long producedMask;

	private NativeTermDomainPlan(SlotPlan original, ExtensionPlan extension, int[] dependencies,
			AggregateSpec[] aggregates, TupleExpr explainTarget, boolean collapseWeights) {
		this.original = original;
		this.input = extension.arg;
		this.recipes = extension.copies.clone();
		this.dependencies = dependencies;
		this.aggregates = aggregates.clone();
		this.explainTarget = explainTarget;
		this.collapseWeights = collapseWeights;
		this.producedMask = original.producedMask();
	}

	/**
	 * Returns null to decline. Otherwise builds `reads`, a bitmask of slots the aggregates
	 * consume, and rewrites it through the copies into the slots the input must supply.
	 */
	static NativeTermDomainPlan tryCreate(SlotPlan original, int[] groupSlots, AggregateSpec[] aggregates,
			TupleExpr explainTarget) {
		if (!(original instanceof ExtensionPlan extension)
				|| SlotPlan.requiresPhysicalCells(original) || !SlotPlan.encounterOrderReplaySafe(extension.arg)) {
			return null;
		}
		boolean hasRecipe = false;
		long reads = 0;
		for (int slot : groupSlots) {
			reads |= 1L << slot;
		}
		for (AggregateSpec aggregate : aggregates) {
			// Custom aggregates decline the plan outright.
			if (aggregate.custom != null) {
				return null;
			}
			if (aggregate.slot >= 0) {
				reads |= 1L << aggregate.slot;
			}
			if (aggregate.rowSlots != null && aggregate.distinct) {
				for (int slot : aggregate.rowSlots) {
					reads |= 1L << slot;
				}
			}
		}
		// Walk the copies backwards so each target is replaced by the slots it reads.
		for (int index = extension.copies.length - 1; index >= 0; index--) {
			CopyBinding copy = extension.copies[index];
			NativeScalarPlan scalar = scalarPlan(copy);
			// Declines if any copy is not replayable per key, lacks a scalar plan for a computed
			// value, or has a scalar plan that cannot be reused across solutions.
			if (copy.semanticValue != null || !copy.encounterOrderReplaySafe || copy.requiredMask() < 0
					|| scalar != null && !scalar.canReuseAcrossSolutions(true)
					|| (copy.computed != null || copy.computedValue != null) && scalar == null) {
				return null;
			}
			hasRecipe |= scalar != null;
			long target = 1L << copy.targetSlot;
			// The target bit is cleared and replaced by what the copy reads; it is kept only if
			// the input also produces that slot. For example, copies t1=f(a), t2=g(t1) with reads
			// {t2} end as reads {a}.
			reads = reads & ~target | copy.requiredMask() | (target & extension.arg.producedMask());
		}
		// Without at least one scalar recipe there is nothing to evaluate once per key.
		if (!hasRecipe) {
			return null;
		}
		int[] dependencies = new int[Long.bitCount(reads)];
		// `reads &= reads - 1` clears the lowest bit, so the slot indexes come out ascending; for
		// example, mask 0b1010 yields [1, 3].
		for (int index = 0; reads != 0; reads &= reads - 1) {
			dependencies[index++] = Long.numberOfTrailingZeros(reads);
		}
		// Collapsing needs all aggregates to agree. An EXACT_NUMERIC aggregate qualifies only if
		// the recipe feeding its slot has an exact numeric result.
		boolean collapse = true;
		for (AggregateSpec aggregate : aggregates) {
			boolean previousCollapse = collapse;
			boolean aggregateCollapses = switch (aggregate.reducer.mergeLaw) {
				case EXACT_COUNT, LEXICAL_LENGTH, ELIGIBLE_SAMPLE -> true;
				case EXACT_NUMERIC -> exactNumericResult(aggregate, extension.copies);
				default -> false;
			};
			collapse = previousCollapse & aggregateCollapses;
		}
		return new NativeTermDomainPlan(original, extension, dependencies, aggregates, explainTarget, collapse);
	}

	/**
	 * Turns a memory refusal without suppressed failures into a recorded decline (null), so the
	 * caller can fall back. A refusal carrying suppressed failures is rethrown.
	 */
	RowCursor tryOpen(RowState row) throws IOException {
		try {
			return open(row);
		} catch (MemoryRefusal refusal) {
			if (refusal.getSuppressed().length == 0) {
				LmdbNativeAttemptMetrics.recordDecline(explainTarget, PATH, "query-memory-refusal");
				return null;
			}
			throw refusal;
		}
	}

	private static final class MemoryRefusal extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}

	private static NativeScalarPlan scalarPlan(CopyBinding copy) {
		return copy.computed != null ? copy.computed.scalarPlan()
				: copy.computedValue != null ? copy.computedValue.scalarPlan() : null;
	}

	/**
	 * Uses the first recipe whose target is the aggregate's slot. It is false when no recipe
	 * targets the slot.
	 */
	private static boolean exactNumericResult(AggregateSpec aggregate, CopyBinding[] recipes) {
		for (CopyBinding recipe : recipes) {
			if (recipe.targetSlot != aggregate.slot) {
				continue;
			}
			NativeScalarPlan scalar = scalarPlan(recipe);
			return scalar != null && NativeScalarResultDomain.exactNumeric(scalar.expression());
		}
		return false;
	}

	@Override
	public RowCursor open(RowState row) throws IOException {
		return new Cursor(row);
	}

	@Override
	public long producedMask() {
		return producedMask;
	}

	@Override
	public LmdbNativeWork estimateWork(RowState row, long boundMask) {
		double rows = LmdbNativeWork.rowsOut(input, row, boundMask);
		if (!Double.isFinite(rows))
			return LmdbNativeWork.UNKNOWN;
		if (projectedInput(row, boundMask) != null) {
			LmdbNativeWork scan = input.estimateWork(row, boundMask);
			double minimum = rows > 0 ? 1 : 0;
			return LmdbNativeWork.between(8 + minimum, scan.high())
					.plus(LmdbNativeWork.between(minimum, rows * (1 + recipes.length)));
		}
		double sorting = rows * Math.log(Math.max(2, rows)) / Math.log(2);
		return input.estimateWork(row, boundMask)
				.plus(LmdbNativeWork.between(rows, 2 * sorting + rows * recipes.length));
	}

	private ProjectedInput projectedInput(RowState row, long boundMask) {
		// Prefix runs are used only when collapsing is allowed, order is not required, and the
		// input is an unconstrained pattern whose produced slots are all unbound. There must also
		// be between one and three dependencies.
		if (row == null || !collapseWeights || row.encounterOrderRequired
				|| !(input instanceof PatternPlan pattern) || pattern.contexts.isFixed()
				|| pattern.namedContextScope || pattern.range != null || pattern.hasRepeatedSlot()
				|| pattern.hasRuntimeBoundSlot(row) || (boundMask & pattern.producedMask()) != 0
				|| dependencies.length == 0 || dependencies.length > 3) {
			return null;
		}
		int[] fields = new int[dependencies.length];
		for (int index = 0; index < fields.length; index++) {
			// Each dependency must be a quad position of the pattern; otherwise the prefix cannot
			// cover it.
			fields[index] = pattern.quadPositionOfSlot(dependencies[index]);
			if (fields[index] < 0) {
				return null;
			}
		}
		// The source may return null when no index supports this field prefix, which falls back to
		// sorting.
		LmdbPrefixRunPlan plan = row.source.prefixRunPlan(fields, pattern.s.lookup(row.slots),
				pattern.p.lookup(row.slots), pattern.o.lookup(row.slots), pattern.c.lookup(row.slots));
		return plan == null ? null : new ProjectedInput(pattern, plan);
	}

	boolean streamsDependencyPrefix(RowState row, long boundMask) {
		return projectedInput(row, boundMask) != null;
	}

	private record ProjectedInput(PatternPlan pattern, LmdbPrefixRunPlan plan) {
	}

	String describe(NativeSlotLayout layout) {
		return "NativeTermDomain(dependencies=" + LmdbNativeExplain.describeSlots(dependencies, layout)
				+ ", recipes=" + recipes.length
				+ ", transport=" + (collapseWeights ? "weighted" : "orderedReplay") + ")";
	}

	/**
	 * Once the constructor returns, a sorting cursor has either finished build() or failed and
	 * closed itself. A projected cursor instead evaluates lazily in next().
	 */
	private final class Cursor implements FactorizedRowCursor {
		private final RowState row;
		private final KernelRuntime.AggregateMemory memory;
		/**
		 * Non-distinct row-slot aggregates whose per-row "has input" flag is appended to the sort
		 * key, so rows differing in that flag stay in separate groups.
		 */
		private final List<AggregateSpec> mappingCounts = new ArrayList<>();
		private final int entryMark;
		private final int slots;
		private final int keyWidth;
		private final int ordinalOffset;
		private final int weightOffset;
		private final int payloadOffset;
		private final int width;
		private NativeSpillSort events;
		private NativeSpillSort output;
		private NativeSortedRows ordered;
		private FactorizedRowCursor projected;
		private NativeExecutionPhaseEvent.Span projectedPhase;
		/**
		 * Sort record layout: key (dependency ids, then mapping flags), ordinal, weight, then
		 * every slot id. For example, 2 dependencies, 1 flag and 5 slots give offsets 3, 4, 5 and
		 * width 10.
		 */
		private final long[] record;
		private final long[] previousKey;
		private final long[] evaluated;
		/**
		 * Output record: [ordinal, weight, slot ids...]. The output sort compares only index 0,
		 * restoring input order.
		 */
		private final long[] result;
		/**
		 * Row mark taken before installing the current output row; next() rolls back to it before
		 * installing the following one.
		 */
		private int outputMark = -1;
		private long weight;
		private boolean closed;
		private boolean expressionsActivated;
		private long inputRows;
		private long inputEvents;
		private long prefixRuns;
		private long prefixSourceRows;
		private long tuples;
		private long evaluations;

		Cursor(RowState row) throws IOException {
			this.row = row;
			entryMark = row.mark();
			slots = row.slots.length;
			for (AggregateSpec aggregate : aggregates) {
				if (aggregate.rowSlots != null && !aggregate.distinct) {
					mappingCounts.add(aggregate);
				}
			}
			keyWidth = dependencies.length + mappingCounts.size();
			ordinalOffset = keyWidth;
			weightOffset = keyWidth + 1;
			payloadOffset = keyWidth + 2;
			width = payloadOffset + slots;
			record = new long[width];
			previousKey = new long[keyWidth];
			evaluated = new long[slots];
			result = new long[slots + 2];
			NativeExecutionContext owner = row.source instanceof SyntheticValueSource synthetic
					? synthetic.executionContext() : null;
			memory = KernelRuntime.AggregateMemory
					.forLedger(owner == null ? null : owner.memoryLedger());
			// Each spill sort gets half the configured count-group budget, with a floor of 4096
			// bytes. The workspace reserves both sorts plus the working arrays, with overflow
			// checks.
			long runBytes = Math.max(4096L, NativeCountGroupStore.configuredMaxBytes() / 2);
			long workspace = Math.addExact(
					WORKSPACE_BYTES + 8L * (width + keyWidth + 2L * slots + 2L),
					Math.multiplyExact(2L, runBytes));
			try {
				projected = openProjectedInput();
				if (projected != null) {
					if (!memory.tryReserve(IO_BYTES + 8L * (width + keyWidth + 2L * slots + 2L))) {
						throw new MemoryRefusal();
					}
					projectedPhase = NativeExecutionPhaseEvent.startDetached(PATH, row.cancellation);
					return;
				}
				if (!memory.tryReserve(workspace)) {
					throw new MemoryRefusal();
				}
				events = new NativeSpillSort(width, keyWidth, this::compareKeys, -1,
						LmdbNativeAttemptMetrics.direct(), runBytes, this::poll, IO_BYTES);
				output = new NativeSpillSort(result.length, result.length,
						(values, left, otherValues, right) -> Long.compare(values[left],
								otherValues[right]),
						-1, LmdbNativeAttemptMetrics.direct(), runBytes, this::poll, IO_BYTES);
				build();
			} catch (IOException | RuntimeException | Error failure) {
				NativeContextClosingIteration
						.throwFailure(KernelRuntime.closeResource(this, failure));
				throw new AssertionError("unreachable");
			}
		}

		private void poll() {
			LmdbNativeProbeDeadline.poll(0);
			row.cancellation.check();
		}

		/**
		 * Keys compare as unsigned longs, so ids with the high bit set sort after smaller ones.
		 * Each comparison also polls for deadline and cancellation.
		 */
		private int compareKeys(long[] left, int leftOffset, long[] right, int rightOffset) {
			poll();
			for (int index = 0; index < keyWidth; index++) {
				int compared = Long.compareUnsigned(left[leftOffset + index],
						right[rightOffset + index]);
				if (compared != 0)
					return compared;
			}
			return 0;
		}

		private FactorizedRowCursor openProjectedInput() throws IOException {
			ProjectedInput projected = projectedInput(row, row.boundMask());
			if (projected == null)
				return null;
			PatternPlan pattern = projected.pattern();
			long subject = pattern.s.lookup(row.slots);
			long predicate = pattern.p.lookup(row.slots);
			long object = pattern.o.lookup(row.slots);
			long context = pattern.c.lookup(row.slots);
			LmdbPrefixRunPlan plan = projected.plan();
			LmdbPrefixRunCursor cursor = row.source.prefixRuns(
					plan, subject, predicate, object, context, true);
			if (cursor == null)
				return null;
			return new FactorizedRowCursor() {
				// Row mark taken before the current run's bindings. Rolling back to it also drops
				// the recipe bindings made after it by the outer next().
				private int mark = -1;
				private long multiplicity;
				private boolean closed;

				@Override
				public boolean next() throws IOException {
					release();
					Cursor.this.poll();
					if (!cursor.next())
						return false;
					mark = row.mark();
					if (!pattern.bind(cursor.quad(), row)) {
						throw new IllegalStateException(
								"Projected domain run violated its complete pattern proof");
					}
					// The run's visible row count becomes the weight; a non-positive count breaks
					// the weighted-aggregation contract and is rejected.
					multiplicity = cursor.runRowCount();
					if (multiplicity <= 0) {
						throw new IllegalStateException(
								"Projected domain run has no exact visible multiplicity");
					}
					prefixRuns++;
					return true;
				}

				@Override
				public long multiplicity() {
					return multiplicity;
				}

				private void release() {
					if (mark >= 0) {
						row.rollback(mark);
						mark = -1;
					}
				}

				@Override
				public void close() {
					if (!closed) {
						closed = true;
						release();
						try {
							// Records the source rows scanned before closing, and closes the
							// cursor even if reading the count fails.
							prefixSourceRows = cursor.getSourceRowsScannedActual();
						} finally {
							cursor.close();
						}
					}
				}
			};
		}

		private void build() throws IOException {
			try (NativeExecutionPhaseEvent.Span phase = NativeExecutionPhaseEvent.start(PATH,
					row.cancellation)) {
				boolean previousEncounterOrder = row.encounterOrderRequired;
				// Replay mode forces the input to produce rows in encounter order so ordinals
				// reflect it. The previous flag is restored even on failure.
				row.encounterOrderRequired |= !collapseWeights;
				try (RowCursor scan = input.open(row)) {
					long ordinal = 0;
					while (row.advance(scan)) {
						poll();
						inputEvents++;
						// Factorized inputs may already carry a weight; plain rows count once.
						long multiplicity = scan instanceof FactorizedRowCursor factorized
								? factorized.multiplicity() : 1;
						if (multiplicity <= 0) {
							throw new IllegalStateException(
									"Non-positive term-domain input multiplicity");
						}
						for (int index = 0; index < dependencies.length; index++) {
							record[index] = row.id(dependencies[index]);
						}
						for (int index = 0; index < mappingCounts.size(); index++) {
							record[dependencies.length
									+ index] = mappingCounts.get(index).hasInput(row) ? 1 : 0;
						}
						record[ordinalOffset] = ordinal++;
						record[weightOffset] = multiplicity;
						for (int slot = 0; slot < slots; slot++) {
							record[payloadOffset + slot] = row.id(slot);
						}
						// The ordinal also serves as the tie-break value handed to the spill sort.
						events.add(record, record[ordinalOffset]);
						inputRows = Math.addExact(inputRows, multiplicity);
					}
				} finally {
					row.encounterOrderRequired = previousEncounterOrder;
				}
				poll();
				// Input bindings are dropped; each key's bindings are reinstalled from its stored
				// payload instead.
				row.rollback(entryMark);
				boolean hasKey = false;
				boolean survives = false;
				long firstOrdinal = 0;
				long copies = 0;
				try (NativeSortedRows sorted = events.sortedRows()) {
					while (sorted.next(record)) {
						poll();
						// On a new key, the previous key's collapsed row is flushed. Then the
						// first record of the new key is installed and the recipes are evaluated
						// once.
						if (!hasKey || !sameKey()) {
							if (hasKey && survives && collapseWeights) {
								emit(firstOrdinal, copies, evaluated);
							}
							System.arraycopy(record, 0, previousKey, 0, keyWidth);
							hasKey = true;
							firstOrdinal = record[ordinalOffset];
							copies = 0;
							tuples++;
							row.rollback(entryMark);
							install(record, payloadOffset);
							activateExpressions();
							// A false result means the recipes filtered this key out, so all of
							// its rows are skipped.
							survives = ExtensionCursor.bindCopies(recipes, row);
							evaluations = Math.addExact(evaluations, recipes.length);
							System.arraycopy(row.slots, 0, evaluated, 0, slots);
						}
						if (survives) {
							// Collapsed mode keeps the first ordinal and sums weights. Replay mode
							// writes each original row with the key's evaluated target values
							// substituted.
							if (collapseWeights) {
								copies = Math.addExact(copies, record[weightOffset]);
							} else {
								System.arraycopy(record, payloadOffset, result, 2, slots);
								for (CopyBinding recipe : recipes) {
									result[2 + recipe.targetSlot] = evaluated[recipe.targetSlot];
								}
								result[0] = record[ordinalOffset];
								result[1] = record[weightOffset];
								output.add(result, result[0]);
							}
						}
					}
				}
				// Flushes the last key, which the loop cannot detect a boundary for.
				if (hasKey && survives && collapseWeights) {
					emit(firstOrdinal, copies, evaluated);
				}
				row.rollback(entryMark);
				events.close();
				events = null;
				// The event sort is released before the output sort is read, so both are not held
				// at once longer than needed.
				ordered = output.sortedRows();
				poll();
				publishMetrics();
				phase.complete();
			}
		}

		private void publishMetrics() {
			LmdbNativeExplain.addRuntimeMetric(explainTarget,
					"nativeTermDomainInputRowsActual", inputRows);
			LmdbNativeExplain.addRuntimeMetric(explainTarget,
					"nativeTermDomainInputEventsActual", inputEvents);
			LmdbNativeExplain.addRuntimeMetric(explainTarget,
					"nativeTermDomainPrefixRunsActual", prefixRuns);
			LmdbNativeExplain.addRuntimeMetric(explainTarget,
					"nativeTermDomainPrefixSourceRowsActual", prefixSourceRows);
			LmdbNativeExplain.addRuntimeMetric(explainTarget,
					"nativeTermDomainTuplesActual", tuples);
			LmdbNativeExplain.addRuntimeMetric(explainTarget,
					"nativeTermDomainEvaluationsActual", evaluations);
		}

		private boolean sameKey() {
			for (int index = 0; index < keyWidth; index++) {
				if (previousKey[index] != record[index])
					return false;
			}
			return true;
		}

		/**
		 * Copies into the shared `result` array; the output sort must not keep a reference to it.
		 */
		private void emit(long ordinal, long copies, long[] values) throws IOException {
			result[0] = ordinal;
			result[1] = copies;
			System.arraycopy(values, 0, result, 2, slots);
			output.add(result, ordinal);
		}

		private void install(long[] values, int offset) {
			for (int slot = 0; slot < slots; slot++) {
				long value = values[offset + slot];
				// -1 marks an unbound slot and is skipped. Binding can fail only if the entry
				// frame already holds a different value.
				if (value != -1 && !row.bind(slot, value))
					throw new IllegalStateException(
							"Term-domain replay conflicts with its entry frame");
			}
		}

		@Override
		public boolean next() throws IOException {
			if (closed)
				return false;
			try {
				poll();
				if (projected != null) {
					// Loops past runs whose recipes filter them out. A filtered run's bindings are
					// rolled back by the next projected.next().
					while (true) {
						if (!projected.next()) {
							poll();
							projectedPhase.complete();
							close();
							return false;
						}
						poll();
						inputEvents++;
						weight = projected.multiplicity();
						inputRows = Math.addExact(inputRows, weight);
						tuples++;
						activateExpressions();
						boolean survives = ExtensionCursor.bindCopies(recipes, row);
						evaluations = Math.addExact(evaluations, recipes.length);
						poll();
						if (!survives)
							continue;
						return true;
					}
				}
				// Drops the previous output row's bindings before advancing.
				if (outputMark >= 0) {
					row.rollback(outputMark);
					outputMark = -1;
				}
				if (!ordered.next(result)) {
					poll();
					close();
					return false;
				}
				outputMark = row.mark();
				install(result, 2);
				// For a collapsed row this is the summed weight; in replay mode it is the original
				// row's multiplicity.
				weight = result[1];
				return true;
			} catch (IOException | RuntimeException | Error failure) {
				NativeContextClosingIteration
						.throwFailure(KernelRuntime.closeResource(this, failure));
				throw new AssertionError("unreachable");
			}
		}

		@Override
		public long multiplicity() {
			return weight;
		}

		private void activateExpressions() {
			if (!expressionsActivated) {
				expressionsActivated = true;
				NativeExecutionPhaseEvent.activateInput("expressions",
						row.cancellation);
			}
		}

		@Override
		public void close() {
			if (closed)
				return;
			closed = true;
			// Projected input is closed before the rollback so its own marks unwind first. Metrics
			// are published here only in projected mode, since build() publishes them otherwise.
			Throwable failure = KernelRuntime.closeResource(projected, null);
			row.rollback(entryMark);
			if (projected != null) {
				publishMetrics();
			}
			failure = KernelRuntime.closeResource(projectedPhase, failure);
			failure = KernelRuntime.closeResource(ordered, failure);
			failure = KernelRuntime.closeResource(events, failure);
			failure = KernelRuntime.closeResource(output, failure);
			// Failures from every resource are chained and thrown once, after all resources have
			// been closed.
			failure = KernelRuntime.closeResource(memory, failure);
			if (failure != null) {
				NativeContextClosingIteration.throwFailure(failure);
			}
		}
	}

}
