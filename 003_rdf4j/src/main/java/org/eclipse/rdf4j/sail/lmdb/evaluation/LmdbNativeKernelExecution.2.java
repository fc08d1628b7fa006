package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.JaninoKernel;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelContext;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.TypeMatrixContext;

@Experimental
final class LmdbNativeKernelExecution {

	/** Diagnostic counters for native-kernel activity. */
	static final AtomicLong DECLINED = new AtomicLong();
	static final AtomicLong AGG_PLANNED = new AtomicLong();
	static final AtomicLong AGG_OPENED = new AtomicLong();
	static final AtomicLong AGG_ROWS = new AtomicLong();
	static final AtomicLong AGG_DECLINED = new AtomicLong();
	/**
	 * This counts opens per shape key and feeds the observed row estimate.
	 */
	private static final LmdbNativeShapeCounter SHAPE_OPENS = new LmdbNativeShapeCounter();

	/**
	 * PREFER tries parallel and then serial, REQUIRE returns only a parallel result, and DISABLE
	 * runs serially.
	 */
	private enum ParallelExecution {
		PREFER,
		REQUIRE,
		DISABLE
	}

	private enum KernelTier {
		AUTO,
		COMPILED,
		INTERPRETED
	}

	/**
	 * Execute a grouped aggregate through a native kernel. Returns the group rows, or {@code null} when the native
	 * kernel declines and the caller must use its interpreted path.
	 */
	private static List<BindingSet> tryEvaluateAggregate(SlotPlan arg, RowState row, int[] groupSlots,
			AggregateSpec[] aggregates, NativeGroupIteration emitter, TupleExpr explainTarget,
			ValueExpr havingCondition, boolean preferScans, boolean scanVariablePredicates,
			ParallelExecution parallelExecution, KernelTier requestedTier, boolean allowFixedContexts,
			LmdbNativeParallelPipelines.TaskReservation quotedReservation) {
		NativeLmdbQuerySource.NativeProbe probe = null;
		LmdbNativeKernelScanner scanner = null;
		JaninoKernel kernel = null;
		LmdbNativeKernelHooks hooks = null;
		NativeLmdbQuerySource.NativeAdjacency[] views = null;
		NativeLmdbQuerySource.NodeDomainIntersection[] nodeDomainIntersections = null;
		TypeMatrixContext[] typeMatrices = null;
		boolean publishWork = false;
		boolean parallelAttempt = false;
		// Once the kernel context is bound, runtime failures propagate instead of declining.
		boolean executionStarted = false;
		// This is kept so the finally block can close results whose return is replaced by a
		// failure.
		List<BindingSet> retainedResults = null;
		Throwable primaryFailure = null;
		try {
			LmdbNativeKernelLowering.Lowered semantic = LmdbNativeKernelLowering.lowerAggregate(arg, row, groupSlots,
					aggregates, LmdbNativeKernelLowering.recognizeHaving(havingCondition, aggregates), explainTarget,
					preferScans, scanVariablePredicates, emitter.strictCompare, allowFixedContexts);
			if (semantic == null) {
				AGG_DECLINED.incrementAndGet();
				if (row.runtimePlan != null) {
					row.runtimePlan.janinoDeclined("IR_AGGREGATE_LOWERING_DECLINED[preferScans=" + preferScans
							+ "; see nativeStrategyDeclines for the lowering gate]");
				}
				return null;
			}
			// Full telemetry is requested only when a runtime plan exists to receive it.
			LmdbNativeKernelLowering.Lowered lowered = semantic.withTelemetry(row.runtimePlan == null
					? LmdbNativeKernelIr.Kernel.TelemetryMode.NONE
					: LmdbNativeKernelIr.Kernel.TelemetryMode.FULL);
			boolean wildcardKernel = lowered.kernel.requirements.wildcardViews > 0;
			// Wildcard kernels compile only when wildcard predicates are enabled.
			boolean compiledAvailable = LmdbNativeJaninoCodegen.enabled()
					&& (!wildcardKernel || LmdbNativeKernelIr.wildcardPredicatesEnabled());
			// AUTO falls back to the interpreter only when compiled kernels are unavailable.
			// COMPILED never falls back and declines instead.
			boolean interpretedTier = requestedTier == KernelTier.INTERPRETED
					|| requestedTier == KernelTier.AUTO && !compiledAvailable;
			if (requestedTier == KernelTier.COMPILED && !compiledAvailable) {
				// A wildcard kernel may still compile once variable predicates are scanned instead
				// of bound through wildcard views. The retry then skips the wildcard requirement.
				if (wildcardKernel && !scanVariablePredicates && LmdbNativeKernelLowering.scanSourcesEnabled()) {
					// retry with scanned variable predicates instead of wildcard views
					retainedResults = tryEvaluateAggregate(arg, row, groupSlots, aggregates, emitter, explainTarget,
							havingCondition, false, true, parallelExecution, requestedTier, allowFixedContexts,
							quotedReservation);
					return retainedResults;
				}
				LmdbNativeAttemptMetrics.recordDecline(explainTarget, aggregateRoute(false, wildcardKernel),
						"disabled");
				return null;
			}
			if (interpretedTier && !LmdbNativeKernelInterpreter.enabled()) {
				if (row.runtimePlan != null) {
					row.runtimePlan.janinoDeclined("FEATURE_DISABLED[route=" + aggregateRoute(true, wildcardKernel)
							+ "]");
				}
				LmdbNativeAttemptMetrics.recordDecline(explainTarget, aggregateRoute(true, wildcardKernel),
						"disabled");
				return null;
			}
			AGG_PLANNED.incrementAndGet();
			String shapeKey = lowered.kernel.shapeKey();
			if (Boolean.getBoolean("rdf4j.lmdb.janinoCodegen.debug")) {
				System.err.println("[ir-aggregate] shape " + shapeKey);
			}
			long observedRows = 0L;
			boolean interpretedExecution = interpretedTier;
			if (interpretedTier) {
				kernel = LmdbNativeKernelInterpreter.forAggregate(lowered.kernel);
				if (kernel == null) {
					AGG_DECLINED.incrementAndGet();
					if (row.runtimePlan != null) {
						row.runtimePlan.janinoDeclined(
								"KERNEL_UNAVAILABLE[route=irAggregateInterpreted,reason=unsupported-node]");
					}
					LmdbNativeAttemptMetrics.recordDecline(explainTarget, "irAggregateInterpreted",
							"interpreter-unsupported");
					return null;
				}
			} else {
				// repeated opens of one shape raise the observed row estimate used for compilation decisions
				long opens = SHAPE_OPENS.increment(shapeKey);
				// Each open of a shape adds 4096 rows to the estimate the compiler sees, so the
				// third open of one shape key reports 12288 observed rows.
				observedRows = opens * 4096L;
				String compileRoute = parallelExecution == ParallelExecution.REQUIRE
						? parallelAggregateRoute(false, lowered.kernel.requirements)
						: aggregateRoute(false, lowered.kernel.requirements);
				LmdbNativeJaninoCodegen.KernelAttempt compileAttempt = LmdbNativeJaninoCodegen.kernelAttempt(shapeKey,
						lowered.kernel.className(), () -> LmdbNativeKernelEmitter.emit(lowered.kernel), observedRows,
						compileRoute);
				kernel = compileAttempt.kernel();
				// Under AUTO with warmup, the interpreter stands in while no compiled kernel
				// exists. interpretedExecution records the tier that actually runs.
				if (kernel == null && requestedTier == KernelTier.AUTO
						&& LmdbNativeKernelInterpreter.warmupEnabled()) {
					kernel = LmdbNativeKernelInterpreter.forAggregate(lowered.kernel);
					interpretedExecution = kernel != null;
				}
				if (kernel == null) {
					if (row.runtimePlan != null) {
						row.runtimePlan.janinoDeclined(compileAttempt.declineReason());
					}
					LmdbNativeAttemptMetrics.recordDecline(explainTarget, compileRoute,
							compileAttempt.declineReason());
					return null;
				}
			}
			// The route follows the tier that actually runs, which can be interpreted even when
			// compilation was attempted.
			String route = aggregateRoute(interpretedExecution, lowered.kernel.requirements);
			String pathTag = route;
			long observedRowsForVariants = observedRows;
			NativeExecutionPhaseEvent.kernelInput(lowered.kernel, lowered.bindings, row.cancellation);
			probe = row.source.newProbe(row.cursorCancellation());
			typeMatrices = LmdbNativeKernelBindings.requestTypeMatrices(lowered.bindings, probe, row);
			if (typeMatrices == null) {
				LmdbNativeAttemptMetrics.recordDecline(explainTarget, route, "type-matrix-view-unavailable");
				AGG_DECLINED.incrementAndGet();
				return null;
			}
			nodeDomainIntersections = LmdbNativeKernelBindings.requestNodeDomainIntersections(lowered.bindings,
					probe);
			if (nodeDomainIntersections == null) {
				LmdbNativeAttemptMetrics.recordDecline(explainTarget, route, "node-domain-intersection-unavailable");
				if (row.runtimePlan != null) {
					row.runtimePlan.janinoDeclined("BIND_INPUT_UNAVAILABLE[route=" + route
							+ ",resource=nodeDomainIntersection]");
				}
				AGG_DECLINED.incrementAndGet();
				return null;
			}
			views = lowered.bindings.requestAdjacencies(probe);
			recordAdjacencyBindings(row, lowered.bindings, views, "irAggregate");
			LmdbNativeKernelBindings.VariablePredicateViews variableViews = LmdbNativeKernelBindings
					.requestVariablePredicateViews(lowered.bindings, probe);
			if (variableViews == null) {
				if (!preferScans && !scanVariablePredicates && LmdbNativeKernelLowering.scanSourcesEnabled()) {
					// The probe and kernel are released before retrying, so the retry never holds
					// two probes. Nulling them keeps the finally block from closing them again.
					probe.close();
					probe = null;
					views = null;
					kernel.close();
					kernel = null;
					// The retry sets scanVariablePredicates to true, which fails this branch's
					// guard, so the recursion happens at most once here.
					retainedResults = tryEvaluateAggregate(arg, row, groupSlots, aggregates, emitter, explainTarget,
							havingCondition, false, true, parallelExecution, requestedTier, allowFixedContexts,
							quotedReservation);
					return retainedResults;
				}
				LmdbNativeAttemptMetrics.recordDecline(explainTarget, pathTag, "variable-predicate-view-unavailable");
				if (row.runtimePlan != null) {
					row.runtimePlan.janinoDeclined("BIND_INPUT_UNAVAILABLE[route=" + route
							+ ",resource=variablePredicateView]");
				}
				DECLINED.incrementAndGet();
				return null;
			}
			if (views == null) {
				if (!preferScans && LmdbNativeKernelLowering.scanSourcesEnabled()) {
					probe.close();
					probe = null;
					kernel.close();
					kernel = null;
					// The retry sets preferScans to true, which fails the guard above, so this
					// recursion also stops after one level.
					retainedResults = tryEvaluateAggregate(arg, row, groupSlots, aggregates, emitter, explainTarget,
							havingCondition, true, scanVariablePredicates, parallelExecution, requestedTier,
							allowFixedContexts, quotedReservation);
					return retainedResults;
				}
				if (Boolean.getBoolean("rdf4j.lmdb.janinoCodegen.debug")) {
					System.err.println("[ir-aggregate] decline: adjacency-unavailable");
				}
				LmdbNativeAttemptMetrics.recordDecline(explainTarget, pathTag, "adjacency-unavailable");
				if (row.runtimePlan != null) {
					row.runtimePlan.janinoDeclined("BIND_INPUT_UNAVAILABLE[route=" + route + ",resource=adjacency]");
				}
				AGG_DECLINED.incrementAndGet();
				return null;
			}
			LmdbNativeKernelBindings.BoundDomains domains = lowered.bindings.bindDomains(probe, row, route);
			if (!orderedInputsAvailable(lowered, views, domains)) {
				if (row.runtimePlan != null) {
					row.runtimePlan.janinoDeclined("BIND_INPUT_UNAVAILABLE[route=" + route
							+ ",resource=orderedInput]");
				}
				AGG_DECLINED.incrementAndGet();
				return null;
			}
			String parallelRoute = parallelAggregateRoute(interpretedExecution, lowered.kernel.requirements);
			WorkerKernelFactory workers = parallelExecution == ParallelExecution.DISABLE
					? null
					: workerKernelFactory(requestedTier, interpretedExecution, observedRowsForVariants,
							variant -> variant.terminal instanceof LmdbNativeKernelIr.Emit
									? LmdbNativeKernelInterpreter.forRows(variant)
									: LmdbNativeKernelInterpreter.forAggregate(variant),
							parallelRoute);
			// This flag is true only while the parallel evaluation runs, so any failure inside it
			// propagates instead of declining. Failures while building the worker factory still
			// take the decline path.
			parallelAttempt = parallelExecution != ParallelExecution.DISABLE;
			List<BindingSet> parallel = parallelExecution == ParallelExecution.DISABLE
					? null
					: LmdbNativeParallelKernelAggregate.tryEvaluate(lowered, views, variableViews,
							nodeDomainIntersections, typeMatrices, domains, arg, row, emitter, explainTarget, workers,
							parallelRoute, quotedReservation);
			parallelAttempt = false;
			if (parallel != null) {
				AGG_OPENED.incrementAndGet();
				AGG_ROWS.addAndGet(parallel.size());
				LmdbNativeExplain.recordExecutionPath(explainTarget, parallelRoute);
				if (row.runtimePlan != null) {
					SlotPlan[] actualOrder = arg instanceof MultiJoinPlan
							? ((MultiJoinPlan) arg).derivedPlan(row).order
							: new SlotPlan[] { arg };
					row.runtimePlan.janinoActivated(activationRoute(route + "Parallel", lowered), actualOrder);
					row.runtimePlan.activate(parallelRoute, actualOrder);
				}
				retainedResults = parallel;
				return parallel;
			}
			// Workers is non-null whenever parallel execution is not disabled.
			if (parallelExecution != ParallelExecution.DISABLE) {
				workers.publishDecline(explainTarget, row.runtimePlan);
			}
			// With REQUIRE, a parallel decline ends the attempt and the serial kernel is never
			// tried.
			if (parallelExecution == ParallelExecution.REQUIRE) {
				return null;
			}
			hooks = !lowered.bindings.needsHooks() && !lowered.kernel.requirements.hooks
					? null
					: new LmdbNativeKernelHooks(row, lowered.bindings);
			if (hooks != null) {
				hooks.orderComparatorStrict(lowered.strictOrderCompare);
			}
			scanner = lowered.kernel.requirements.scans > 0
					? new LmdbNativeKernelScanner(row, lowered.bindings.scanSites)
					: null;
			KernelContext kernelContext = lowered.bindings.context(views, domains, row, hooks, scanner, variableViews)
					.withNodeDomainIntersections(nodeDomainIntersections)
					.withTypeMatrices(typeMatrices);
			// This is set before bind, so a failure inside bind itself also propagates instead of
			// declining.
			executionStarted = true;
			LmdbNativeJaninoCodegen.bind(kernel, kernelContext, route);
			KernelRuntime.checkCancelled(kernelContext.cancellation);
			int stride = lowered.kernel.stride();
			// The buffer holds up to 256 rows of stride longs each, and row i starts at i *
			// stride. For example, a stride of 3 gives 768 longs.
			long[] buffer = new long[stride * 256];
			// Kernel and hooks are reassigned earlier, so effectively final copies are needed for
			// the anonymous row source.
			JaninoKernel acceptedKernel = kernel;
			LmdbNativeKernelHooks acceptedHooks = hooks;
			// All group rows are copied before returning, so the kernel and the other resources
			// can be closed in the finally block.
			List<BindingSet> results = NativeReplayBindingList.copy(new NativeReplayBindingList.BindingRows() {
				private int next;
				private int filled;

				@Override
				public BindingSet next() {
					// When every row from the last fill is consumed, the buffer is refilled. A
					// fill of zero rows ends the stream.
					if (next >= filled) {
						filled = LmdbNativeJaninoCodegen.fill(acceptedKernel, buffer, 256, route);
						next = 0;
						if (filled == 0) {
							return null;
						}
					}
					return emitter.kernelGroupRow(buffer, next++ * stride, lowered.bindings.groupLayout,
							acceptedHooks);
				}
			}, emitter, row.memoryScope.ledger(LmdbNativeHashJoin.queryMemory()));
			retainedResults = results;
			AGG_OPENED.incrementAndGet();
			AGG_ROWS.addAndGet(results.size());
			// Work counters are published only after serial execution succeeds. A parallel result
			// or a decline never publishes them.
			publishWork = true;
			publishStructuralOperator(explainTarget, lowered.kernel.requirements);
			LmdbNativeExplain.recordExecutionPath(explainTarget, pathTag);
			if (row.runtimePlan != null) {
				SlotPlan[] actualOrder = arg instanceof MultiJoinPlan
						? ((MultiJoinPlan) arg).derivedPlan(row).order
						: new SlotPlan[] { arg };
				row.runtimePlan.janinoActivated(activationRoute(route, lowered), actualOrder);
				row.runtimePlan.activate(pathTag, actualOrder);
			}
			return results;
		} catch (RuntimeException | IOException problem) {
			if (parallelAttempt) {
				if (problem instanceof IOException) {
					QueryEvaluationException propagated = new QueryEvaluationException(problem);
					primaryFailure = propagated;
					throw propagated;
				}
				primaryFailure = problem;
				throw (RuntimeException) problem;
			}
			try {
				LmdbNativeJaninoCodegen.rethrowValidationFailure(problem);
			} catch (RuntimeException validationFailure) {
				// Recording the primary failure lets the finally block tell whether the exception
				// it would throw is already in flight.
				primaryFailure = validationFailure;
				throw validationFailure;
			}
			if (executionStarted && !hasControlCause(problem)) {
				if (problem instanceof IOException) {
					QueryEvaluationException propagated = new QueryEvaluationException(problem);
					primaryFailure = propagated;
					throw propagated;
				}
				primaryFailure = problem;
				throw (RuntimeException) problem;
			}
			Throwable terminalFailure = serialTerminalFailure(problem);
			if (terminalFailure != null) {
				primaryFailure = terminalFailure;
				if (terminalFailure instanceof Error error) {
					throw error;
				}
				if (terminalFailure instanceof RuntimeException runtimeException) {
					throw runtimeException;
				}
				// A checked terminal failure is wrapped so that it can leave this method.
				QueryEvaluationException propagated = new QueryEvaluationException(terminalFailure);
				primaryFailure = propagated;
				throw propagated;
			}
			if (Boolean.getBoolean("rdf4j.lmdb.janinoCodegen.debug")) {
				System.err.println("[ir-aggregate] decline: exception " + problem);
			}
			AGG_DECLINED.incrementAndGet();
			if (row.runtimePlan != null) {
				row.runtimePlan.janinoDeclined("RUNTIME_FAILURE[route=irAggregate,type="
						+ problem.getClass().getName() + ",message=" + problem.getMessage() + "]");
			}
			return null;
		} catch (Error problem) {
			primaryFailure = problem;
			throw problem;
		} finally {
			// Each resource closes in its own try, so one failure never skips the rest. Hooks,
			// kernel and scanner close before the adjacencies and the probe they were opened from.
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
					if (publishWork) {
						// Work counters are read after close, so they include everything the
						// kernel did.
						publishKernelWork(explainTarget, kernel.workCounters());
					}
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
			Throwable retainedFailure = addFailure(primaryFailure, failure);
			if (retainedFailure == null) {
				// a clean close still reports pending cancellation or an elapsed deadline
				try {
					row.cancellation.check();
					LmdbNativeProbeDeadline.poll(0);
				} catch (RuntimeException | Error problem) {
					retainedFailure = problem;
				}
			}
			// A failure here replaces a pending return, so results that were already built are
			// closed rather than handed to no caller.
			if (retainedFailure != null && retainedResults instanceof AutoCloseable resource) {
				retainedFailure = KernelRuntime.closeResource(resource, retainedFailure);
			}
			// If the retained failure is the primary one, that exception is already propagating
			// from the catch block. Only a cleanup or deadline failure, or a failure that replaced
			// the primary, is thrown here.
			if (primaryFailure == null || retainedFailure != primaryFailure) {
				rethrowFailure(retainedFailure);
			}
		}
	}
}
