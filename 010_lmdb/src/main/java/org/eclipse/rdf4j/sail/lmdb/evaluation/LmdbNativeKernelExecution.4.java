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

@Experimental
final class LmdbNativeKernelExecution {
	/** Process-wide counters of planned, opened and declined native kernels. */
	static final AtomicLong PLANNED = new AtomicLong();
	static final AtomicLong OPENED = new AtomicLong();
	static final AtomicLong DECLINED = new AtomicLong();
	private static final LmdbNativeShapeCounter SHAPE_OPENS = new LmdbNativeShapeCounter();

	private enum ParallelExecution {
		PREFER,
		REQUIRE,
		DISABLE;
	}

	private enum KernelTier {
		AUTO,
		COMPILED,
		INTERPRETED;
	}

	/**
	 * Returns a cursor over the kernel's rows, or null to decline so the caller can use another
	 * executor. Fallback attempts recurse with a flag flipped (scanVariablePredicates,
	 * scanPredicates or preferScans) that disables the branch that retried, so recursion is
	 * bounded.
	 */
	private static RowCursor tryOpenRows(SlotPlan plan, RowState row, TupleExpr originalExpr, boolean preferScans,
			int[] distinctSlots, OrderedMods ordered, Set<Long> scanPredicates, boolean scanVariablePredicates,
			ParallelExecution parallelExecution, KernelTier requestedTier) throws IOException {
		boolean parallelAttempt = false;
		boolean executionStarted = false;
		Throwable primaryFailure = null;
		RowCursor retainedCursor = null;
		NativeLmdbQuerySource.NativeProbe probe = null;
		JaninoKernel kernel = null;
		LmdbNativeKernelScanner scanner = null;
		LmdbNativeKernelHooks hooks = null;
		NativeLmdbQuerySource.NativeAdjacency[] views = null;
		LmdbQueryMemoryManager.Reservation hashReservation = null;
		try {
			// Ordered modifiers take precedence over distinct slots, which take precedence over
			// plain rows.
			LmdbNativeKernelLowering.Lowered semantic = ordered != null
					? LmdbNativeKernelLowering.lowerOrderedRows(plan, row, preferScans, ordered.orderSlots,
							ordered.ascending, ordered.limit, ordered.offset, ordered.strictCompare, scanPredicates,
							scanVariablePredicates)
					: (distinctSlots != null
							? LmdbNativeKernelLowering.lowerDistinctRows(plan, row, originalExpr, preferScans,
									distinctSlots, scanPredicates, scanVariablePredicates)
							: LmdbNativeKernelLowering.lowerRows(plan, row, originalExpr, preferScans, scanPredicates,
									scanVariablePredicates));
			if (semantic == null) {
				// Declines of ordered attempts return null without being counted or recorded; only
				// unordered attempts report them.
				if (ordered == null) {
					DECLINED.incrementAndGet();
					if (row.runtimePlan != null) {
						row.runtimePlan.janinoDeclined("IR_LOWERING_DECLINED[preferScans=" + preferScans
								+ "; see nativeStrategyDeclines for the lowering gate]");
					}
				}
				return null;
			}
			LmdbNativeKernelLowering.Lowered lowered = semantic
					.withTelemetry(row.runtimePlan == null
							? LmdbNativeKernelIr.Kernel.TelemetryMode.NONE
							: LmdbNativeKernelIr.Kernel.TelemetryMode.FULL);
			boolean wildcardKernel = lowered.kernel.requirements.wildcardViews > 0;
			boolean compiledAvailable = LmdbNativeJaninoCodegen.enabled()
					&& (!wildcardKernel || LmdbNativeKernelIr.wildcardPredicatesEnabled());
			boolean interpretedTier = requestedTier == KernelTier.INTERPRETED
					|| requestedTier == KernelTier.AUTO && !compiledAvailable;
			// An explicitly compiled request never falls back to the interpreter. For a wildcard
			// kernel it retries once with variable predicates scanned; otherwise it declines.
			if (requestedTier == KernelTier.COMPILED && !compiledAvailable) {
				if (wildcardKernel && !scanVariablePredicates
						&& LmdbNativeKernelLowering.scanSourcesEnabled()) {
					retainedCursor = tryOpenRows(plan, row, originalExpr, false, distinctSlots, ordered,
							scanPredicates, true, parallelExecution, requestedTier);
					return retainedCursor;
				}
				LmdbNativeAttemptMetrics.recordDecline(originalExpr,
						rowRoute(false, distinctSlots != null, wildcardKernel), "disabled");
				return null;
			}
			if (interpretedTier
					&& !LmdbNativeKernelInterpreter.enabled()) {
				if (ordered == null) {
					String disabledRoute = rowRoute(true, distinctSlots != null, wildcardKernel);
					if (row.runtimePlan != null) {
						row.runtimePlan.janinoDeclined("FEATURE_DISABLED[route=" + disabledRoute + "]");
					}
					LmdbNativeAttemptMetrics.recordDecline(originalExpr, disabledRoute, "disabled");
				}
				return null;
			}
			PLANNED.incrementAndGet();
			// Counted as planned before this check, so a non-resumable kernel shows up in both
			// PLANNED and DECLINED.
			if (!lowered.kernel.resumable) {
				DECLINED.incrementAndGet();
				LmdbNativeAttemptMetrics.recordDecline(originalExpr, "irKernel", "blocking-semantic-row");
				if (row.runtimePlan != null) {
					row.runtimePlan.janinoDeclined("NATIVE_GENERAL[route=irKernel,reason=blocking-semantic-row]");
				}
				return null;
			}
			String shapeKey = lowered.kernel.shapeKey();
			// Debug-only shape trail; off by default.
			if (Boolean.getBoolean("rdf4j.lmdb.janinoCodegen.debug")) {
				System.err.println("[ir-kernel] shape " + shapeKey);
			}
			boolean interpretedExecution = interpretedTier;
			long observedRows = 0L;
			if (interpretedTier) {
				kernel = LmdbNativeKernelInterpreter.forRows(lowered.kernel);
				if (kernel == null) {
					// A node the interpreter cannot run declines to the general executor.
					if (ordered == null) {
						DECLINED.incrementAndGet();
						if (row.runtimePlan != null) {
							row.runtimePlan.janinoDeclined(
									"KERNEL_UNAVAILABLE[route=irKernelInterpreted,reason=unsupported-node]");
						}
						LmdbNativeAttemptMetrics.recordDecline(originalExpr, "irKernelInterpreted",
								"interpreter-unsupported");
					}
					return null;
				}
			} else {
				long opens = SHAPE_OPENS.increment(shapeKey);
				// Shape-open count scaled to a row estimate for the compile attempt, e.g. the
				// third open of a shape gives 3 * 4096 = 12288.
				observedRows = opens * 4096L;
				String compileRoute = parallelExecution == ParallelExecution.REQUIRE
						? parallelRowRoute(false, distinctSlots != null)
						: rowRoute(false, distinctSlots != null, lowered.kernel.requirements.wildcardViews > 0);
				LmdbNativeJaninoCodegen.KernelAttempt compileAttempt = LmdbNativeJaninoCodegen.kernelAttempt(
						shapeKey, lowered.kernel.className(), () -> LmdbNativeKernelEmitter.emit(lowered.kernel),
						observedRows, compileRoute);
				kernel = compileAttempt.kernel();
				// Under AUTO, a failed compile can still run the same kernel interpreted. The
				// route is then reported as interpreted.
				if (kernel == null && requestedTier == KernelTier.AUTO
						&& LmdbNativeKernelInterpreter.warmupEnabled()) {
					kernel = LmdbNativeKernelInterpreter.forRows(lowered.kernel);
					interpretedExecution = kernel != null;
				}
				if (kernel == null) {
					if (ordered == null) {
						if (row.runtimePlan != null) {
							row.runtimePlan.janinoDeclined(compileAttempt.declineReason());
						}
						LmdbNativeAttemptMetrics.recordDecline(originalExpr, compileRoute,
								compileAttempt.declineReason());
					}
					return null;
				}
			}
			String route = rowRoute(interpretedExecution, distinctSlots != null,
					lowered.kernel.requirements.wildcardViews > 0);
			String pathTag = route;
			long observedRowsForVariants = observedRows;
			boolean interpretedVariants = interpretedExecution;
			NativeExecutionPhaseEvent.kernelInput(lowered.kernel, lowered.bindings, row.cancellation);
			probe = row.source.newProbe();
			LmdbNativeKernelBindings.VariablePredicateViews variableViews =
					LmdbNativeKernelBindings.requestVariablePredicateViews(lowered.bindings, probe);
			if (variableViews == null) {
				// Without variable-predicate views, reopen with scanned variable predicates
				// when scan sources allow it; otherwise decline.
				if (!preferScans && !scanVariablePredicates
						&& LmdbNativeKernelLowering.scanSourcesEnabled()) {
					// Probe and kernel are released before recursing so the retry does not hold a
					// second set. They are nulled so the finally block does not close them again.
					probe.close();
					probe = null;
					kernel.close();
					kernel = null;
					retainedCursor = tryOpenRows(plan, row, originalExpr, false, distinctSlots,
							ordered, scanPredicates, true, parallelExecution, requestedTier);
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
			// Partial binding leaves null entries for views that could not be opened.
			for (NativeLmdbQuerySource.NativeAdjacency view : views) {
				if (view == null) {
					unavailable++;
				}
			}
			NativeLmdbQuerySource.NativeAdjacency[] completeViews = unavailable == 0 ? views : null;
			recordAdjacencyBindings(row, lowered.bindings, completeViews, "irKernel");
			if (completeViews == null) {
				// Some adjacency views are missing: reopen scanning only the failed predicates,
				// or all sources, before declining.
				if (scanPredicates == null && !preferScans && unavailable < views.length
						&& LmdbNativeKernelLowering.mixedBindingEnabled()
						&& LmdbNativeKernelLowering.scanSourcesEnabled()) {
					Set<Long> failed = new HashSet<>();
					for (int i = 0; i < views.length; i++) {
						if (views[i] == null) {
							failed.add(lowered.bindings.adjacencies[i].predicate);
						}
					}
					retainedCursor = tryOpenRows(plan, row, originalExpr, false, distinctSlots, ordered,
							failed, scanVariablePredicates, parallelExecution, requestedTier);
					return retainedCursor;
				}
				if (!preferScans && LmdbNativeKernelLowering.scanSourcesEnabled()) {
					retainedCursor = tryOpenRows(plan, row, originalExpr, true, distinctSlots, ordered, null,
							scanVariablePredicates, parallelExecution, requestedTier);
					return retainedCursor;
				}
				if (ordered == null) {
					LmdbNativeAttemptMetrics.recordDecline(originalExpr, pathTag, "adjacency-unavailable");
					if (row.runtimePlan != null) {
						row.runtimePlan.janinoDeclined("BIND_INPUT_UNAVAILABLE[route=" + route
								+ ",resource=adjacency]");
					}
				}
				DECLINED.incrementAndGet();
				return null;
			}
			LmdbNativeKernelBindings.BoundDomains domains =
					lowered.bindings.bindDomains(probe, row, route);
			if (!orderedInputsAvailable(lowered, views, domains)) {
				if (row.runtimePlan != null) {
					row.runtimePlan.janinoDeclined("BIND_INPUT_UNAVAILABLE[route=" + route
							+ ",resource=orderedInput]");
				}
				DECLINED.incrementAndGet();
				return null;
			}
			// Only failures thrown inside the parallel open see this flag set; the catch block
			// rethrows those unchanged instead of declining.
			parallelAttempt = parallelExecution != ParallelExecution.DISABLE;
			RowCursor parallel = parallelExecution == ParallelExecution.DISABLE
					? null
					: LmdbNativeParallelKernelRows.tryOpen(lowered, views, variableViews, domains, plan, row,
							originalExpr, workerKernelFactory(requestedTier, interpretedVariants,
									observedRowsForVariants, LmdbNativeKernelInterpreter::forRows, null));
			parallelAttempt = false;
			if (parallel != null) {
				String parallelRoute = parallelRowRoute(interpretedVariants, distinctSlots != null);
				OPENED.incrementAndGet();
				LmdbNativeExplain.recordExecutionPath(originalExpr, parallelRoute);
				if (row.runtimePlan != null) {
					SlotPlan[] actualOrder = plan instanceof MultiJoinPlan
							? ((MultiJoinPlan) plan).derivedPlan(row).order
							: new SlotPlan[] { plan };
					row.runtimePlan.janinoActivated(activationRoute(
							route + (ordered == null ? "Parallel" : "ParallelTopK"), lowered), actualOrder);
					row.runtimePlan.activate(parallelRoute, actualOrder);
				}
				retainedCursor = parallel;
				return parallel;
			}
			// With parallel execution required, a serial kernel is never opened.
			if (parallelExecution == ParallelExecution.REQUIRE) {
				return null;
			}
			hooks = (lowered.bindings.needsHooks() || lowered.kernel.requirements.hooks)
					? new LmdbNativeKernelHooks(row, lowered.bindings) : null;
			// Value-order comparisons use the lowering's strict-compare mode.
			if (hooks != null) {
				LmdbNativeKernelIr.OutputMods mods = lowered.kernel.terminal.mods;
				if (mods.orderKeys != null && mods.valueOrder) {
					hooks.orderComparatorStrict(lowered.strictOrderCompare);
				}
			}
			scanner = lowered.kernel.requirements.scans > 0
					? new LmdbNativeKernelScanner(row, lowered.bindings.scanSites) : null;
			long hashBuildBytes = hashBuildBytesEstimate(lowered.kernel);
			if (hashBuildBytes > 0) {
				// A null reservation means the memory ledger refused the estimated hash build, and
				// the kernel is declined.
				hashReservation = row.memoryScope
						.ledger(LmdbNativeHashJoin.queryMemory()).reserve(hashBuildBytes, null);
				if (hashReservation == null) {
					if (row.runtimePlan != null) {
						row.runtimePlan.janinoDeclined("HASH_BUILD_ADMISSION[route=" + route
								+ ",bytes=" + hashBuildBytes + "]");
					}
					DECLINED.incrementAndGet();
					return null;
				}
			}
			KernelContext kernelContext = lowered.bindings.context(views, domains, row, hooks,
					scanner, variableViews);
			// Set before bind, so a failure from bind or the cancellation check propagates unless
			// it has a control cause.
			executionStarted = true;
			LmdbNativeJaninoCodegen.bind(kernel, kernelContext, route);
			KernelRuntime.checkCancelled(kernelContext.cancellation);
			OPENED.incrementAndGet();
			if (row.runtimePlan != null) {
				SlotPlan[] actualOrder = plan instanceof MultiJoinPlan
						? ((MultiJoinPlan) plan).derivedPlan(row).order
						: new SlotPlan[] { plan };
				row.runtimePlan.janinoActivated(activationRoute(
						ordered == null ? route : route + "TopK", lowered), actualOrder);
				row.runtimePlan.activate(pathTag, actualOrder);
			}
			KernelRowCursor kernelRows = new KernelRowCursor(kernel, probe, scanner, hooks, views, row,
					lowered.bindings.columnEngineSlots, lowered.bindings.residualFilters, hashReservation,
					route, SlotPlan.encounterOrderReplaySafe(plan) ? 256 : 1);
			// Ownership has moved to the cursor; clearing these locals keeps the finally block
			// from closing resources the returned cursor still uses.
			kernel = null;
			probe = null;
			scanner = null;
			hooks = null;
			views = null;
			hashReservation = null;
			retainedCursor = kernelRows;
			return kernelRows;
		} catch (RuntimeException problem) {
			if (parallelAttempt) {
				primaryFailure = problem;
				throw problem;
			}
			try {
				// If the failure is a codegen validation failure it is rethrown here and replaces
				// the original; otherwise this returns and the decline handling continues.
				LmdbNativeJaninoCodegen.rethrowValidationFailure(problem);
			} catch (RuntimeException validationFailure) {
				primaryFailure = validationFailure;
				throw validationFailure;
			}
			// Once execution has started, failures without a control cause propagate;
			// earlier failures decline unless they are terminal.
			if (executionStarted && !hasControlCause(problem)) {
				primaryFailure = problem;
				throw problem;
			}
			// Terminal failures are rethrown even before execution started; all other early
			// failures become a recorded decline.
			Throwable terminal = serialTerminalFailure(problem);
			if (terminal != null) {
				primaryFailure = terminal;
				rethrowFailure(terminal);
			}
			DECLINED.incrementAndGet();
			if (row.runtimePlan != null) {
				row.runtimePlan.janinoDeclined("RUNTIME_FAILURE[route=irKernel,type="
						+ problem.getClass().getName() + ",message=" + problem.getMessage() + "]");
			}
			return null;
		} catch (IOException problem) {
			primaryFailure = problem;
			throw problem;
		} catch (Error problem) {
			primaryFailure = problem;
			throw problem;
		} finally {
			// Close every opener-owned resource that was not handed over to a cursor.
			Throwable closeFailure = null;
			try {
				if (hooks != null) {
					hooks.closeFilters();
				}
			} catch (RuntimeException | Error problem) {
				closeFailure = problem;
			}
			try {
				if (kernel != null) {
					kernel.close();
				}
			} catch (RuntimeException | Error problem) {
				closeFailure = addFailure(closeFailure, problem);
			}
			try {
				if (scanner != null) {
					scanner.close();
				}
			} catch (RuntimeException | Error problem) {
				closeFailure = addFailure(closeFailure, problem);
			}
			closeFailure = LmdbNativeKernelBindings.closeAdjacencies(views, closeFailure);
			try {
				if (probe != null) {
					probe.close();
				}
			} catch (RuntimeException | Error problem) {
				closeFailure = addFailure(closeFailure, problem);
			}
			try {
				if (hashReservation != null) {
					hashReservation.close();
				}
			} catch (RuntimeException | Error problem) {
				closeFailure = addFailure(closeFailure, problem);
			}
			// On an otherwise clean exit, check cancellation and the probe deadline.
			Throwable retainedFailure = addFailure(primaryFailure, closeFailure);
			// A cancellation or deadline failure found here also closes the cursor that was about
			// to be returned.
			if (retainedFailure == null) {
				try {
					row.cancellation.check();
					LmdbNativeProbeDeadline.poll(0);
				} catch (RuntimeException | Error problem) {
					retainedFailure = problem;
				}
			}
			// The retained cursor is closed only when a failure propagates.
			if (retainedFailure != null && retainedCursor != null) {
				retainedFailure = KernelRuntime.closeResource(retainedCursor, retainedFailure);
			}
			// When the failure found here is the one already being thrown by a catch block, that
			// exception is left in flight. Otherwise a close, cancellation or deadline failure
			// replaces the normal return.
			if (primaryFailure == null || retainedFailure != primaryFailure) {
				rethrowFailure(retainedFailure);
			}
		}
	}
	/**
	 * Sort keys and limit/offset for an ordered attempt. orderSlots and ascending are read
	 * together by the lowering.
	 */
	static final class OrderedMods {
		final int[] orderSlots;
		final boolean[] ascending;
		final long limit;
		final long offset;
		final boolean strictCompare;

		OrderedMods(int[] orderSlots, boolean[] ascending, long limit, long offset, boolean strictCompare) {
			this.orderSlots = orderSlots;
			this.ascending = ascending;
			this.limit = limit;
			this.offset = offset;
			this.strictCompare = strictCompare;
		}
	}

}
