package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.sail.lmdb.LmdbQueryMemoryManager;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.JaninoKernel;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelContext;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

/**
 * Opens row cursors over lowered IR kernels, compiled or interpreted.
 */
@Experimental
final class LmdbNativeKernelExecution {

	/**
	 * Counters for planned kernels, opened cursors, produced kernel rows and declines.
	 */
	static final AtomicLong PLANNED = new AtomicLong();
	static final AtomicLong OPENED = new AtomicLong();
	static final AtomicLong KERNEL_ROWS = new AtomicLong();
	static final AtomicLong DECLINED = new AtomicLong();

	/** Per-shape open counts that feed the observed demand of a compile attempt. */
	private static final LmdbNativeShapeCounter SHAPE_OPENS = new LmdbNativeShapeCounter();

	/**
	 * PREFER tries a parallel cursor and then serial execution. REQUIRE returns null unless a
	 * parallel cursor opens. DISABLE never tries the parallel path.
	 */
	private enum ParallelExecution {
		PREFER,
		REQUIRE,
		DISABLE
	}

	private enum KernelTier {
		/** Compiled when available, otherwise interpreted. */
		AUTO,
		/** The Janino compiler or nothing. */
		COMPILED,
		/** The interpreter or nothing. */
		INTERPRETED
	}

	/** ORDER/LIMIT/OFFSET annotations folded into a row planner, consumed by the kernel top-K materializer. */
	static final class OrderedMods {
		/** Output slots compared in ORDER BY order. */
		final int[] orderSlots;

		/** per-order-slot direction */
		final boolean[] ascending;

		/** LIMIT/OFFSET window */
		final long limit;
		final long offset;

		/** Whether the order comparator is strict. */
		final Boolean strictCompareUnused = null;
		final boolean strictCompare;

		/**
		 * {@code true} = variable-predicate (wildcard) kernel family, {@code false} = bound-predicate family,
		 * {@code null} = either family is accepted.
		 */
		final Boolean wildcardFamily;

		/**
		 * A null wildcardFamily accepts kernels of either family.
		 */
		OrderedMods(int[] orderSlots, boolean[] ascending, long limit, long offset, boolean strictCompare) {
			this(orderSlots, ascending, limit, offset, strictCompare, null);
		}

		OrderedMods(int[] orderSlots, boolean[] ascending, long limit, long offset, boolean strictCompare,
				Boolean wildcardFamily) {
			this.orderSlots = orderSlots;
			this.ascending = ascending;
			this.limit = limit;
			this.offset = offset;
			this.strictCompare = strictCompare;
			this.wildcardFamily = wildcardFamily;
		}
	}

	/**
	 * Carries a refused hash build out of an attempt so that it can be retried with hash joins suppressed.
	 */
	private static final class SerialHashBuildRefusal extends RuntimeException {
		private static final long serialVersionUID = 1L;

		/**
		 * Carries the refusal as its cause, for the terminal-failure check in tryOpenRows.
		 */
		SerialHashBuildRefusal(KernelRuntime.HashBuildRefusedException cause) {
			super(cause);
		}
	}

	/**
	 * Opens a row cursor; a refused hash build is retried once with hash joins suppressed.
	 */
	private static RowCursor tryOpenRows(SlotPlan plan, RowState row, TupleExpr originalExpr, boolean preferScans,
			int[] distinctSlots, OrderedMods ordered, Set<Long> scanPredicates, boolean scanVariablePredicates,
			ParallelExecution parallelExecution,
			KernelTier requestedTier, LmdbNativeParallelPipelines.TaskReservation quotedReservation, Boolean wildcardFamily,
			boolean suppressHash) throws IOException {
		try {
			return tryOpenRowsAttempt(plan, row, originalExpr, preferScans, distinctSlots, ordered, scanPredicates,
					scanVariablePredicates, parallelExecution, requestedTier, quotedReservation, wildcardFamily,
					suppressHash);
		} catch (SerialHashBuildRefusal refused) {
			Throwable terminal = serialTerminalFailure(refused);
			if (terminal != null) {
				rethrowFailure(terminal);
			}
			// A pending cancellation or expired deadline stops the query here instead of being
			// spent on a second attempt.
			row.cancellation.check();
			LmdbNativeProbeDeadline.poll(0);
			// The retry flag bounds this recursion to one extra attempt. A refusal with hash joins
			// already suppressed propagates.
			if (suppressHash) {
				throw refused; // already retried with hash joins suppressed
			}
			return tryOpenRows(plan, row, originalExpr, preferScans, distinctSlots, ordered, scanPredicates,
					scanVariablePredicates, parallelExecution, requestedTier, quotedReservation, wildcardFamily, true);
		}
	}

	private static RowCursor tryOpenRowsAttempt(SlotPlan plan, RowState row, TupleExpr originalExpr, boolean preferScans,
			int[] distinctSlots, OrderedMods ordered, Set<Long> scanPredicates, boolean scanVariablePredicates,
			ParallelExecution parallelExecution,
			KernelTier requestedTier, LmdbNativeParallelPipelines.TaskReservation quotedReservation, Boolean wildcardFamily,
			boolean suppressHash) throws IOException {
		JaninoKernel kernel = null;
		NativeLmdbQuerySource.NativeProbe probe = null;
		NativeLmdbQuerySource.NativeAdjacency[] views = null;
		LmdbNativeKernelHooks hooks = null;
		LmdbNativeKernelScanner scanner = null;
		LmdbQueryMemoryManager.Reservation hashReservation = null;
		boolean executionStarted = false;
		boolean parallelAttempt = false;
		boolean nestedAttemptStarted = false;
		Throwable primaryFailure = null;
		RowCursor retainedCursor = null;
		try {
			// An ORDER request takes precedence over DISTINCT. The distinct lowering is not given
			// suppressHash.
			LmdbNativeKernelLowering.Lowered semantic = ordered != null
					? LmdbNativeKernelLowering.lowerOrderedRows(plan, row, preferScans, ordered.orderSlots,
							ordered.ascending, ordered.limit, ordered.offset, ordered.strictCompare, scanPredicates,
							scanVariablePredicates, suppressHash)
				: distinctSlots != null
				? LmdbNativeKernelLowering.lowerDistinctRows(plan, row, originalExpr, preferScans, distinctSlots,
							scanPredicates, scanVariablePredicates)
				: LmdbNativeKernelLowering.lowerRows(plan, row, originalExpr, preferScans, scanPredicates,
						scanVariablePredicates, suppressHash);
			if (semantic == null) {
				// Ordered requests decline silently, without counters or runtime-plan traces. The
				// same holds at each later ordered return.
				if (ordered != null) {
					return null;
				}
				DECLINED.incrementAndGet();
				if (row.runtimePlan != null) {
					row.runtimePlan.janinoDeclined(
							"IR_LOWERING_DECLINED[preferScans=" + preferScans
									+ "; see nativeStrategyDeclines for the lowering gate]");
				}
				return null;
			}
			// A hash build whose prefix is not replay-safe reopens with hash joins suppressed.
			if (!suppressHash && !hashBuildPrefixReplaySafe(semantic.kernel)) {
				// Set before every nested call so that its failures are rethrown as they are.
				nestedAttemptStarted = true;
				retainedCursor = tryOpenRows(plan, row, originalExpr, preferScans, distinctSlots, ordered,
						scanPredicates, scanVariablePredicates, parallelExecution, requestedTier, quotedReservation,
						wildcardFamily, true);
				return retainedCursor;
			}
			LmdbNativeKernelLowering.Lowered lowered = semantic.withTelemetry(row.runtimePlan == null
					? LmdbNativeKernelIr.Kernel.TelemetryMode.NONE : LmdbNativeKernelIr.Kernel.TelemetryMode.FULL);
			boolean wildcardKernel = lowered.kernel.requirements.wildcardViews > 0;
			// Only a bound-family request that lowered to a wildcard kernel can be rebuilt. The
			// scanVariablePredicates check stops the rebuild from recursing again.
			if (wildcardFamily != null && wildcardFamily != wildcardKernel) {
				if (wildcardFamily || !wildcardKernel || scanVariablePredicates
						|| !LmdbNativeKernelLowering.scanSourcesEnabled()) {
					return null;
				}
				// A bound-family request that lowered to a wildcard kernel rebuilds with variable predicates
				// scanned.
				nestedAttemptStarted = true;
				retainedCursor = tryOpenRows(plan, row, originalExpr, preferScans, distinctSlots, ordered,
						scanPredicates, true, parallelExecution, requestedTier, quotedReservation, wildcardFamily,
						suppressHash);
				return retainedCursor;
			}
			// Tier selection: the compiled tier needs Janino codegen, and wildcard kernels also need
			// wildcard predicates enabled.
			boolean compiledAvailable = LmdbNativeJaninoCodegen.enabled()
					&& (!wildcardKernel || LmdbNativeKernelIr.wildcardPredicatesEnabled());
			boolean interpretedTier = requestedTier == KernelTier.INTERPRETED
					|| (requestedTier == KernelTier.AUTO && !compiledAvailable);
			// An explicit COMPILED request never falls back to the interpreter.
			if (requestedTier == KernelTier.COMPILED && !compiledAvailable) {
				// A wildcard kernel may still rebuild with variable predicates scanned.
				if (wildcardKernel && !scanVariablePredicates && LmdbNativeKernelLowering.scanSourcesEnabled()) {
					nestedAttemptStarted = true;
					// The rebuild passes preferScans false and scans variable predicates. The
					// scanVariablePredicates check prevents a second rebuild.
					retainedCursor = tryOpenRows(plan, row, originalExpr, false, distinctSlots, ordered,
							scanPredicates, true, parallelExecution, requestedTier, quotedReservation, wildcardFamily,
							suppressHash);
					return retainedCursor;
				}
				LmdbNativeAttemptMetrics.recordDecline(originalExpr, rowRoute(false, distinctSlots != null,
						wildcardKernel), "disabled");
				return null;
			}
			if (interpretedTier && !LmdbNativeKernelInterpreter.enabled()) {
				if (ordered != null) {
					return null;
				}
				String disabledRoute = rowRoute(true, distinctSlots != null, wildcardKernel);
				if (row.runtimePlan != null) {
					row.runtimePlan.janinoDeclined("FEATURE_DISABLED[route=" + disabledRoute + "]");
				}
				LmdbNativeAttemptMetrics.recordDecline(originalExpr, disabledRoute, "disabled");
				return null;
			}
			PLANNED.incrementAndGet();
			// Counted as planned before being declined, so PLANNED exceeds OPENED by such kernels.
			if (!lowered.kernel.resumable) {
				DECLINED.incrementAndGet();
				LmdbNativeAttemptMetrics.recordDecline(originalExpr, "irKernel", "blocking-semantic-row");
				if (row.runtimePlan != null) {
					row.runtimePlan.janinoDeclined("NATIVE_GENERAL[route=irKernel,reason=blocking-semantic-row]");
				}
				return null;
			}
			String shapeKey = lowered.kernel.shapeKey();
			// The property is read on every open, so it can be toggled at runtime.
			if (Boolean.getBoolean("rdf4j.lmdb.janinoCodegen.debug")) {
				System.err.println("[ir-kernel] shape " + shapeKey);
			}
			boolean interpretedExecution = interpretedTier;
			// Stays 0 on the interpreted tier, which never consults the compile attempt.
			long observedRows = 0L;
			if (interpretedExecution) {
				kernel = LmdbNativeKernelInterpreter.forRows(
						lowered.kernel);
				if (kernel == null) {
					if (ordered != null) {
						return null;
					}
					DECLINED.incrementAndGet();
					if (row.runtimePlan != null) {
						row.runtimePlan.janinoDeclined(
								"KERNEL_UNAVAILABLE[route=irKernelInterpreted,reason=unsupported-node]");
					}
					LmdbNativeAttemptMetrics.recordDecline(originalExpr, "irKernelInterpreted",
							"interpreter-unsupported");
					return null;
				}
			} else {
				// The compile attempt sees the demand observed for this shape so far.
				long opens = SHAPE_OPENS.increment(shapeKey);
				// Demand grows by 4096 rows per open of the shape. For example, the third open
				// passes 12288.
				observedRows = opens * 4096L;
				String compileRoute = parallelExecution == ParallelExecution.REQUIRE
						? parallelRowRoute(false, distinctSlots != null)
						: rowRoute(false, distinctSlots != null, lowered.kernel.requirements.wildcardViews > 0);
				LmdbNativeJaninoCodegen.KernelAttempt compileAttempt = LmdbNativeJaninoCodegen.kernelAttempt(
						shapeKey, lowered.kernel.className(),
						() -> LmdbNativeKernelEmitter.emit(lowered.kernel), observedRows, compileRoute);
				kernel = compileAttempt.kernel();
				// AUTO falls back to the interpreter when no compiled kernel is available and warmup is enabled.
				if (kernel == null && requestedTier == KernelTier.AUTO
						&& LmdbNativeKernelInterpreter.warmupEnabled()) {
					kernel = LmdbNativeKernelInterpreter.forRows(lowered.kernel);
					// Updated so that the route and worker variants name the interpreter when the
					// AUTO fallback succeeds.
					interpretedExecution = kernel != null;
				}
				if (kernel == null) {
					if (ordered != null) {
						return null;
					}
					if (row.runtimePlan != null) {
						row.runtimePlan.janinoDeclined(compileAttempt.declineReason());
					}
					LmdbNativeAttemptMetrics.recordDecline(originalExpr, compileRoute,
							compileAttempt.declineReason());
					return null;
				}
			}
			String route = rowRoute(interpretedExecution, distinctSlots != null,
					lowered.kernel.requirements.wildcardViews > 0);
			String pathTag = route;
			long observedRowsForVariants = observedRows;
			boolean interpretedVariants = interpretedExecution;
			NativeExecutionPhaseEvent.kernelInput(lowered.kernel, lowered.bindings, row.cancellation);
			probe = row.source.newProbe(row.cursorCancellation());
			LmdbNativeKernelBindings.VariablePredicateViews variableViews =
					LmdbNativeKernelBindings.requestVariablePredicateViews(lowered.bindings, probe);
			if (variableViews == null) {
				// Without variable-predicate views, rebuild with variable predicates scanned.
				if (!preferScans && !scanVariablePredicates
						&& LmdbNativeKernelLowering.scanSourcesEnabled()) {
					// Closed and cleared before the nested attempt so that two probes are not held
					// at once, and so that the finally block does not close them a second time.
					probe.close();
					probe = null;
					kernel.close();
					kernel = null;
					nestedAttemptStarted = true;
					retainedCursor = tryOpenRows(plan, row, originalExpr, false, distinctSlots, ordered,
							scanPredicates, true, parallelExecution, requestedTier, quotedReservation, wildcardFamily,
							suppressHash);
					return retainedCursor;
				}
				if (ordered == null) {
					LmdbNativeAttemptMetrics.recordDecline(originalExpr, pathTag,
							"variable-predicate-view-unavailable");
					if (row.runtimePlan != null) {
						row.runtimePlan.janinoDeclined("BIND_INPUT_UNAVAILABLE[route=" + route
								+ ",resource=variablePredicateView]");
					}
				}
				DECLINED.incrementAndGet();
				return null;
			}
			views = lowered.bindings.requestAdjacenciesPartial(probe);
			int unavailable = 0;
			for (NativeLmdbQuerySource.NativeAdjacency view : views) {
				if (view == null) {
					unavailable++;
				}
			}
			// Null unless every adjacency view was acquired.
			NativeLmdbQuerySource.NativeAdjacency[] completeViews = unavailable == 0 ? views : null;
			recordAdjacencyBindings(row, lowered.bindings, completeViews, "irKernel");
			if (completeViews == null) {
				// Some adjacencies are available: rebuild scanning only the predicates whose views failed.
				if (scanPredicates == null && !preferScans && unavailable < views.length
						&& LmdbNativeKernelLowering.mixedBindingEnabled()
						&& LmdbNativeKernelLowering.scanSourcesEnabled()) {
					Set<Long> failed = new HashSet<>();
					for (int i = 0; i < views.length; i++) {
						if (views[i] == null) {
							failed.add(lowered.bindings.adjacencies[i].predicate);
						}
					}
					nestedAttemptStarted = true;
					retainedCursor = tryOpenRows(plan, row, originalExpr, false, distinctSlots, ordered,
							failed, scanVariablePredicates, parallelExecution, requestedTier, quotedReservation,
							wildcardFamily, suppressHash);
					return retainedCursor;
				}
				// Otherwise rebuild preferring scans for every source.
				if (!preferScans && LmdbNativeKernelLowering.scanSourcesEnabled()) {
					nestedAttemptStarted = true;
					retainedCursor = tryOpenRows(plan, row, originalExpr, true, distinctSlots, ordered,
							null, scanVariablePredicates, parallelExecution, requestedTier, quotedReservation,
							wildcardFamily, suppressHash);
					return retainedCursor;
				}
				if (ordered != null) {
					return null;
				}
				LmdbNativeAttemptMetrics.recordDecline(originalExpr, pathTag, "adjacency-unavailable");
				if (row.runtimePlan != null) {
					row.runtimePlan.janinoDeclined("BIND_INPUT_UNAVAILABLE[route=" + route + ",resource=adjacency]");
				}
				DECLINED.incrementAndGet();
				return null;
			}
			LmdbNativeKernelBindings.BoundDomains domains = lowered.bindings.bindDomains(probe, row, route);
			if (!orderedInputsAvailable(lowered, views, domains)) {
				if (row.runtimePlan != null) {
					row.runtimePlan.janinoDeclined("BIND_INPUT_UNAVAILABLE[route=" + route + ",resource=orderedInput]");
				}
				DECLINED.incrementAndGet();
				return null;
			}
			// True only while the parallel open runs, so a RuntimeException it throws is rethrown
			// rather than recorded as a decline.
			parallelAttempt = parallelExecution != ParallelExecution.DISABLE;
			RowCursor parallel = parallelExecution == ParallelExecution.DISABLE ? null
					: LmdbNativeParallelKernelRows.tryOpen(lowered, views, variableViews, domains, plan, row,
							originalExpr, workerKernelFactory(requestedTier, interpretedVariants,
									observedRowsForVariants, LmdbNativeKernelInterpreter::forRows,
									null),
							quotedReservation);
			parallelAttempt = false;
			if (parallel != null) {
				String parallelRoute = parallelRowRoute(interpretedVariants, distinctSlots != null);
				OPENED.incrementAndGet();
				LmdbNativeExplain.recordExecutionPath(originalExpr, parallelRoute);
				if (row.runtimePlan != null) {
					SlotPlan[] actualOrder = plan instanceof MultiJoinPlan
							? ((MultiJoinPlan) plan).derivedPlan(row).order : new SlotPlan[] { plan };
					row.runtimePlan.janinoActivated(
							activationRoute(route + (ordered == null ? "Parallel" : "ParallelTopK"),
									lowered),
							actualOrder);
					row.runtimePlan.activate(parallelRoute, actualOrder);
				}
				retainedCursor = parallel;
				return parallel;
			}
			// REQUIRE never falls back to serial execution.
			if (parallelExecution == ParallelExecution.REQUIRE) {
				return null;
			}
			hooks = lowered.bindings.needsHooks() || lowered.kernel.requirements.hooks
					? new LmdbNativeKernelHooks(row, lowered.bindings)
					: null;
			if (hooks != null) {
				LmdbNativeKernelIr.OutputMods mods = lowered.kernel.terminal.mods;
				if (mods.orderKeys != null && mods.valueOrder) {
					hooks.orderComparatorStrict(lowered.strictOrderCompare);
				}
			}
			scanner = lowered.kernel.requirements.scans > 0
					? new LmdbNativeKernelScanner(row, lowered.bindings.scanSites) : null;
			long hashBuildBytes = hashBuildBytesEstimate(lowered.kernel);
			// A hash build that the query memory ledger cannot admit is declined before anything
			// is bound.
			if (hashBuildBytes > 0) {
				hashReservation = row.memoryScope.ledger(LmdbNativeHashJoin.queryMemory())
						.reserve(hashBuildBytes, null);
				if (hashReservation == null) {
					if (row.runtimePlan != null) {
						row.runtimePlan.janinoDeclined(
								"HASH_BUILD_ADMISSION[route=" + route + ",bytes=" + hashBuildBytes + "]");
					}
					DECLINED.incrementAndGet();
					return null;
				}
			}
			KernelContext kernelContext = lowered.bindings.context(views, domains, row, hooks, scanner,
					variableViews);
			if (hashReservation != null) {
				kernelContext.hashBuildMemory = new KernelRuntime.HashBuildMemory(hashReservation);
			}
			executionStarted = true;
			LmdbNativeJaninoCodegen.bind(kernel, kernelContext, route);
			// Observe a cancellation that arrived before the kernel was bound.
			KernelRuntime.checkCancelled(kernelContext.cancellation);

			// With a hash build reserved, the first fill runs here so that a refused build can still be
			// retried serially before a cursor is handed out.
			int fillRows = rowFillSize(SlotPlan.encounterOrderReplaySafe(plan));
			long[] initialBuffer = null;
			int initialRows = 0;
			if (hashReservation != null) {
				// One long per column engine slot per row, with at least one column. For example,
				// 3 slots and 256 fill rows give a 768-long buffer. With zero slots the buffer is
				// still fillRows longs.
				initialBuffer = new long[Math.max(lowered.bindings.columnEngineSlots.length, 1) * fillRows];
				try {
					initialRows = LmdbNativeJaninoCodegen.fill(kernel, initialBuffer, fillRows, route);
				} catch (KernelRuntime.HashBuildRefusedException refused) {
					// Wrapped so that the generic RuntimeException handling below does not turn a
					// refused build into a decline. tryOpenRows catches it and retries once
					// serially.
					throw new SerialHashBuildRefusal(refused);
				} catch (LmdbNativeKernelBindings.PlanFailure problem) {
					// Surfaces the plan failure as its IOException cause. The IOException handler
					// then records it as the primary failure.
					throw problem.ioCause();
				}
				KERNEL_ROWS.addAndGet(initialRows);
			}
			OPENED.incrementAndGet();
			if (row.runtimePlan != null) {
				SlotPlan[] actualOrder = plan instanceof MultiJoinPlan
						? ((MultiJoinPlan) plan).derivedPlan(row).order : new SlotPlan[] { plan };
				row.runtimePlan
						.janinoActivated(
								activationRoute(ordered == null ? route : route + "TopK", lowered),
								actualOrder);
				row.runtimePlan.activate(pathTag, actualOrder);
			}
			KernelRowCursor cursor = new KernelRowCursor(
					kernel, probe, scanner, hooks, views, row, lowered.bindings.columnEngineSlots,
					lowered.bindings.residualFilters, hashReservation, route, fillRows, initialBuffer,
					initialRows);
			// Ownership of these resources passes to the cursor here, so the finally block must
			// not close them. Clearing them before the return is what keeps the finally from
			// closing them.
			kernel = null;
			probe = null;
			scanner = null;
			hooks = null;
			views = null;
			hashReservation = null;
			retainedCursor = cursor;
			return cursor;
		} catch (SerialHashBuildRefusal refused) {
			primaryFailure = refused;
			throw refused;
		} catch (RuntimeException problem) {
			// Failures from the parallel open or from a nested attempt propagate unchanged. That
			// nested attempt has already done its own decline handling and cleanup.
			if (parallelAttempt || nestedAttemptStarted) {
				primaryFailure = problem;
				throw problem;
			}
			try {
				LmdbNativeJaninoCodegen.rethrowValidationFailure(problem);
			} catch (RuntimeException validationFailure) {
				primaryFailure = validationFailure;
				throw validationFailure;
			}
			// Once execution has started, a failure without a control cause is not retried elsewhere.
			if (executionStarted && !hasControlCause(problem)) {
				primaryFailure = problem;
				throw problem;
			}
			Throwable terminal = serialTerminalFailure(problem);
			if (terminal != null) {
				primaryFailure = terminal;
				rethrowFailure(terminal);
			}
			DECLINED.incrementAndGet();
			if (row.runtimePlan != null) {
				row.runtimePlan.janinoDeclined(
						"RUNTIME_FAILURE[route=irKernel,type=" + problem.getClass().getName()
								+ ",message=" + problem.getMessage() + "]");
			}
			return null;
		} catch (IOException problem) {
			primaryFailure = problem;
			throw problem;
		} catch (Error problem) {
			primaryFailure = problem;
			throw problem;
		} finally {
			// Closes, in this order, the hook filters, kernel, scanner, adjacencies, probe and
			// reservation. Each close runs even if an earlier one threw, and every failure is
			// accumulated into one.
			Throwable failure = null;
			try {
				if (hooks != null) {
					hooks.closeFilters();
				}
			} catch (RuntimeException | Error problem) {
				failure = problem;
			}
			try {
				if (kernel != null) {
					kernel.close();
				}
			} catch (RuntimeException | Error problem) {
				failure = addFailure(failure, problem);
			}
			try {
				if (scanner != null) {
					scanner.close();
				}
			} catch (RuntimeException | Error problem) {
				failure = addFailure(failure, problem);
			}
			failure = LmdbNativeKernelBindings.closeAdjacencies(views, failure);
			try {
				if (probe != null) {
					probe.close();
				}
			} catch (RuntimeException | Error problem) {
				failure = addFailure(failure, problem);
			}
			try {
				if (hashReservation != null) {
					hashReservation.close();
				}
			} catch (RuntimeException | Error problem) {
				failure = addFailure(failure, problem);
			}
			Throwable retainedFailure = addFailure(primaryFailure, failure);
			if (retainedFailure == null) {
				// With no failure so far, surface a pending cancellation or deadline.
				try {
					row.cancellation.check();
					LmdbNativeProbeDeadline.poll(0);
				} catch (RuntimeException | Error problem) {
					retainedFailure = problem;
				}
			}
			// Closes a cursor that was already built or returned by a nested attempt when a late
			// failure such as a pending cancellation surfaces, so the cursor does not leak to a
			// caller that never receives it.
			if (retainedFailure != null && retainedCursor != null) {
				retainedFailure = KernelRuntime.closeResource(retainedCursor, retainedFailure);
			}
			// Rethrows only when the close-down added something or nothing was in flight. If the
			// combined failure is the primary one, the throw already propagating carries it. A
			// throw from this finally replaces any return value of the try block.
			if (primaryFailure == null || retainedFailure != primaryFailure) {
				rethrowFailure(retainedFailure);
			}
		}
	}
}
