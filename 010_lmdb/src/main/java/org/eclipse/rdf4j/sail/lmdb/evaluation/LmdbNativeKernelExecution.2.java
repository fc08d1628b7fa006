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
	static final AtomicLong DECLINED = new AtomicLong();
	/**
	 * Aggregate-kernel counters: agg_planned (an aggregate was lowered and passed the feature gates),
	 * agg_opened (executed to a result), agg_rows (bindings it produced), agg_declined (rejected
	 * during lowering, binding or at runtime).
	 */
	static final AtomicLong AGG_PLANNED = new AtomicLong();
	static final AtomicLong AGG_OPENED = new AtomicLong();
	static final AtomicLong AGG_ROWS = new AtomicLong();
	static final AtomicLong AGG_DECLINED = new AtomicLong();
	private static final LmdbNativeShapeCounter SHAPE_OPENS = new LmdbNativeShapeCounter();

	private enum ParallelExecution {
		/** Try the parallel path first and fall back to the serial kernel. */
		PREFER,
		/** Fail closed rather than run the serial kernel body on the consumer thread. */
		REQUIRE,
		/** Run only the serial kernel. */
		DISABLE
	}

	private enum KernelTier {
		/** Compile when available, otherwise interpret. */
		AUTO,
		/** Require the compiled kernel. */
		COMPILED,
		/** Use the semantic interpreter directly. */
		INTERPRETED
	}

	/**
	 * Returns the aggregate's bindings, or null when the aggregate is declined at lowering,
	 * binding or runtime. Declines that happen before execution starts are recorded and return
	 * null instead of throwing.
	 */
	private static List<BindingSet> tryEvaluateAggregate(SlotPlan arg, RowState row, int[] groupSlots,
			AggregateSpec[] aggregates, NativeGroupIteration emitter, TupleExpr explainTarget,
			ValueExpr havingCondition, boolean preferScans, boolean scanVariablePredicates,
			ParallelExecution parallelExecution, KernelTier tier, boolean fixedContexts) {
		// All resources start as null so that the finally block closes only what was actually
		// acquired.
		NativeLmdbQuerySource.NativeProbe probe = null;
		LmdbNativeKernelScanner scanner = null;
		JaninoKernel kernel = null;
		LmdbNativeKernelHooks hooks = null;
		NativeLmdbQuerySource.NativeAdjacency[] views = null;
		NativeLmdbQuerySource.NodeDomainIntersection[] nodeDomainIntersections = null;
		TypeMatrixContext[] typeMatrices = null;
		boolean publishWork = false;
		boolean parallelAttempt = false;
		boolean executionStarted = false;
		List<BindingSet> retainedResults = null;
		Throwable primaryFailure = null;
		try {
			LmdbNativeKernelLowering.Lowered semantic = LmdbNativeKernelLowering.lowerAggregate(arg, row, groupSlots,
					aggregates, LmdbNativeKernelLowering.recognizeHaving(havingCondition, aggregates), explainTarget,
					preferScans, scanVariablePredicates, emitter.strictCompare, fixedContexts);
			if (semantic == null) {
				AGG_DECLINED.incrementAndGet();
				if (row.runtimePlan != null) {
					row.runtimePlan.janinoDeclined(
							"IR_AGGREGATE_LOWERING_DECLINED[preferScans=" + preferScans
									+ "; see nativeStrategyDeclines for the lowering gate]");
				}
				return null;
			}
			// Full telemetry is attached only when a runtime plan is present to receive it.
			LmdbNativeKernelIr.Kernel.TelemetryMode telemetryMode = row.runtimePlan == null
					? LmdbNativeKernelIr.Kernel.TelemetryMode.NONE
					: LmdbNativeKernelIr.Kernel.TelemetryMode.FULL;
			LmdbNativeKernelLowering.Lowered lowered = semantic.withTelemetry(telemetryMode);
			boolean wildcardKernel = lowered.kernel.requirements.wildcardViews > 0;
			// Wildcard kernels can be compiled only when wildcard predicates are enabled as well.
			boolean compiledAvailable = LmdbNativeJaninoCodegen.enabled()
					&& (!wildcardKernel || LmdbNativeKernelIr.wildcardPredicatesEnabled());
			boolean interpret = tier == KernelTier.INTERPRETED
					|| (tier == KernelTier.AUTO && !compiledAvailable);
			if (tier == KernelTier.COMPILED && !compiledAvailable) {
				if (wildcardKernel && !scanVariablePredicates && LmdbNativeKernelLowering.scanSourcesEnabled()) {
					// A compiled-only request that cannot compile a wildcard kernel retries once
					// with variable predicates scanned. The retry passes
					// scanVariablePredicates=true, so it cannot take this branch again.
					retainedResults = tryEvaluateAggregate(arg, row, groupSlots, aggregates, emitter, explainTarget,
							havingCondition, false, true, parallelExecution, tier, fixedContexts);
					return retainedResults;
				}
				LmdbNativeAttemptMetrics.recordDecline(explainTarget, aggregateRoute(false, wildcardKernel),
						"disabled");
				return null;
			}
			if (interpret && !LmdbNativeKernelInterpreter.enabled()) {
				if (row.runtimePlan != null) {
					row.runtimePlan.janinoDeclined("FEATURE_DISABLED[route="
							+ aggregateRoute(true, wildcardKernel) + "]");
				}
				LmdbNativeAttemptMetrics.recordDecline(explainTarget,
						aggregateRoute(true, wildcardKernel), "disabled");
				return null;
			}
			AGG_PLANNED.incrementAndGet();
			String shapeKey = lowered.kernel.shapeKey();
			if (Boolean.getBoolean("rdf4j.lmdb.janinoCodegen.debug")) {
				System.err.println("[ir-aggregate] shape " + shapeKey);
			}
			long observedRows = 0L;
			LmdbNativeJaninoCodegen.KernelAttempt compileAttempt = null;
			if (interpret) {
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
				long opens = SHAPE_OPENS.increment(shapeKey);
				// Each open of the same shape adds 4096 to the row estimate handed to the compile
				// attempt, so the third open of a shape reports 3 * 4096 = 12288 observed rows.
				observedRows = opens * 4096L;
				String compileRoute = parallelExecution == ParallelExecution.REQUIRE
						? parallelAggregateRoute(false, lowered.kernel.requirements)
						: aggregateRoute(false, lowered.kernel.requirements);
				compileAttempt = LmdbNativeJaninoCodegen.kernelAttempt(shapeKey, lowered.kernel.className(),
						() -> LmdbNativeKernelEmitter.emit(lowered.kernel), observedRows, compileRoute);
				kernel = compileAttempt.kernel();
				// In AUTO tier, while the compiled kernel is not available yet, the interpreter
				// serves this execution if warmup is enabled. The route then reports interpreted
				// execution.
				if (kernel == null && tier == KernelTier.AUTO && LmdbNativeKernelInterpreter.warmupEnabled()) {
					// Run on the interpreter while the compiled kernel is not available yet.
					kernel = LmdbNativeKernelInterpreter.forAggregate(lowered.kernel);
					interpret = kernel != null;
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
			// These are captured as final values for use by the lambdas and the row source below.
			final boolean acceptedInterpretedExecution = interpret;
			final String route = aggregateRoute(acceptedInterpretedExecution, lowered.kernel.requirements);
			final String pathTag = route;
			// the kernel is accepted for this execution; bind the resources it reads.
			final long observedRowsForVariants = observedRows;
			NativeExecutionPhaseEvent.kernelInput(lowered.kernel, lowered.bindings, row.cancellation);
			probe = row.source.newProbe();
			typeMatrices = LmdbNativeKernelBindings.requestTypeMatrices(lowered.bindings, probe, row);
			if (typeMatrices == null) {
				LmdbNativeAttemptMetrics.recordDecline(explainTarget, route, "type-matrix-view-unavailable");
				AGG_DECLINED.incrementAndGet();
				return null;
			}
			nodeDomainIntersections = LmdbNativeKernelBindings.requestNodeDomainIntersections(lowered.bindings,
					probe);
			if (nodeDomainIntersections == null) {
				LmdbNativeAttemptMetrics.recordDecline(explainTarget, route,
						"node-domain-intersection-unavailable");
				if (row.runtimePlan != null) {
					row.runtimePlan.janinoDeclined(
							"BIND_INPUT_UNAVAILABLE[route=" + route + ",resource=nodeDomainIntersection]");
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
					// Probe and kernel are closed and nulled before recursing, so the finally
					// block does not close them a second time. The retry scans variable predicates
					// and cannot re-enter this branch.
					probe.close();
					probe = null;
					views = null;
					kernel.close();
					kernel = null;
					retainedResults = tryEvaluateAggregate(arg, row, groupSlots, aggregates, emitter,
							explainTarget, havingCondition, false, true, parallelExecution, tier,
							fixedContexts);
					return retainedResults;
				}
				LmdbNativeAttemptMetrics.recordDecline(explainTarget, pathTag,
						"variable-predicate-view-unavailable");
				if (row.runtimePlan != null) {
					row.runtimePlan.janinoDeclined(
							"BIND_INPUT_UNAVAILABLE[route=" + route + ",resource=variablePredicateView]");
				}
				DECLINED.incrementAndGet();
				return null;
			}
			if (views == null) {
				if (!preferScans && LmdbNativeKernelLowering.scanSourcesEnabled()) {
					// The retry passes preferScans=true, which stops this branch from recursing
					// again.
					probe.close();
					probe = null;
					kernel.close();
					kernel = null;
					retainedResults = tryEvaluateAggregate(arg, row, groupSlots, aggregates, emitter,
							explainTarget, havingCondition, true, scanVariablePredicates, parallelExecution,
							tier, fixedContexts);
					return retainedResults;
				}
				if (Boolean.getBoolean("rdf4j.lmdb.janinoCodegen.debug")) {
					System.err.println("[ir-aggregate] decline: adjacency-unavailable");
				}
				LmdbNativeAttemptMetrics.recordDecline(explainTarget, pathTag, "adjacency-unavailable");
				if (row.runtimePlan != null) {
					row.runtimePlan
							.janinoDeclined("BIND_INPUT_UNAVAILABLE[route=" + route + ",resource=adjacency]");
				}
				AGG_DECLINED.incrementAndGet();
				return null;
			}
			LmdbNativeKernelBindings.BoundDomains domains = lowered.bindings.bindDomains(probe, row, route);
			if (!orderedInputsAvailable(lowered, views, domains)) {
				if (row.runtimePlan != null) {
					row.runtimePlan
							.janinoDeclined("BIND_INPUT_UNAVAILABLE[route=" + route + ",resource=orderedInput]");
				}
				AGG_DECLINED.incrementAndGet();
				return null;
			}
			String parallelRoute = parallelAggregateRoute(acceptedInterpretedExecution, lowered.kernel.requirements);
			WorkerKernelFactory parallelKernels = parallelExecution == ParallelExecution.DISABLE
					? null
					: workerKernelFactory(tier, acceptedInterpretedExecution, observedRowsForVariants,
							variant -> variant.terminal instanceof LmdbNativeKernelIr.Emit
									? LmdbNativeKernelInterpreter.forRows(variant)
									: LmdbNativeKernelInterpreter.forAggregate(variant),
							parallelRoute);
			// The flag is true only while the parallel evaluation runs. An exception from it is
			// rethrown rather than turned into a decline.
			parallelAttempt = parallelExecution != ParallelExecution.DISABLE;
			final List<BindingSet> parallelRows = parallelExecution == ParallelExecution.DISABLE
					? null
					: LmdbNativeParallelKernelAggregate.tryEvaluate(lowered, views, variableViews,
					nodeDomainIntersections, typeMatrices, domains, arg, row, emitter, explainTarget,
					parallelKernels, parallelRoute);
			parallelAttempt = false;
			if (parallelRows != null) {
				AGG_OPENED.incrementAndGet();
				AGG_ROWS.addAndGet(parallelRows.size());
				LmdbNativeExplain.recordExecutionPath(explainTarget, parallelRoute);
				if (row.runtimePlan != null) {
					// For a multi-join, the activation reports the join order derived at runtime
					// rather than the argument plan alone.
					final SlotPlan[] actualOrder = arg instanceof MultiJoinPlan
							? ((MultiJoinPlan) arg).derivedPlan(row).order
							: new SlotPlan[] { arg };
					row.runtimePlan.janinoActivated(activationRoute(route + "Parallel", lowered), actualOrder);
					row.runtimePlan.activate(parallelRoute, actualOrder);
				}
				retainedResults = parallelRows;
				return parallelRows;
			}
			// parallelKernels is non-null whenever parallel execution is not disabled.
			if (parallelExecution != ParallelExecution.DISABLE) {
				parallelKernels.publishDecline(explainTarget, row.runtimePlan);
			}
			// REQUIRE never falls back to the serial kernel body.
			if (parallelExecution == ParallelExecution.REQUIRE) {
				return null;
			}
			// Hooks are only registered when the bindings or the kernel ask for them.
			hooks = !lowered.bindings.needsHooks() && !lowered.kernel.requirements.hooks
					? null
					: new LmdbNativeKernelHooks(row, lowered.bindings);
			if (hooks != null) {
				hooks.orderComparatorStrict(lowered.strictOrderCompare);
			}
			// A scanner is created only when the kernel has scan sites.
			scanner = lowered.kernel.requirements.scans > 0 ? new LmdbNativeKernelScanner(row, lowered.bindings.scanSites) : null;
			KernelContext kernelContext = lowered.bindings
					.context(views, domains, row, hooks, scanner, variableViews)
					.withNodeDomainIntersections(nodeDomainIntersections)
					.withTypeMatrices(typeMatrices);
			// This is set before bind. From here on, a failure without a control cause propagates
			// instead of silently declining after partial work.
			executionStarted = true;
			LmdbNativeJaninoCodegen.bind(kernel, kernelContext, route);
			KernelRuntime.checkCancelled(kernelContext.cancellation);
			int stride = lowered.kernel.stride();
			// The buffer holds 256 rows of stride longs each, so a stride of 3 gives 768 longs per
			// fill.
			long[] buffer = new long[stride * 256];
			final JaninoKernel acceptedKernel = kernel;
			final LmdbNativeKernelHooks acceptedHooks = hooks;
			List<BindingSet> results = NativeReplayBindingList.copy(new NativeReplayBindingList.BindingRows() {
					private int next;
					private int filled;

					@Override
					public BindingSet next() {
						// The buffer is refilled only once every filled row has been consumed. A
						// fill of 0 rows ends the iteration.
						if (next >= filled) {
							filled = LmdbNativeJaninoCodegen.fill(acceptedKernel, buffer, 256, route);
							next = 0;
							if (filled == 0) {
								return null;
							}
						}
						// Row i of the current fill starts at offset i * stride in the buffer.
						return emitter.kernelGroupRow(buffer, next++ * stride, lowered.bindings.groupLayout,
								acceptedHooks);
					}
			}, emitter, row.memoryScope.ledger(LmdbNativeHashJoin.queryMemory()));
			retainedResults = results;
			AGG_OPENED.incrementAndGet();
			AGG_ROWS.addAndGet(results.size());
			// fill is exhausted and the BindingList is copied; interpreter and compiled
			// aggregate kernels expose their per-evaluate work counters once.
			publishWork = true;
			publishStructuralOperator(explainTarget, lowered.kernel.requirements);
			LmdbNativeExplain.recordExecutionPath(explainTarget, pathTag);
			if (row.runtimePlan != null) {
				final SlotPlan[] actualOrder = arg instanceof MultiJoinPlan
						? ((MultiJoinPlan) arg).derivedPlan(row).order
						: new SlotPlan[] { arg };
				row.runtimePlan.janinoActivated(activationRoute(route, lowered), actualOrder);
				row.runtimePlan.activate(pathTag, actualOrder);
			}
			return results;
		} catch (RuntimeException | IOException e) {
			if (parallelAttempt) {
				if (e instanceof RuntimeException) {
					primaryFailure = (RuntimeException) e;
					throw (RuntimeException) e;
				}
				QueryEvaluationException eval = new QueryEvaluationException(e);
				primaryFailure = eval;
				throw eval;
			}
			try {
				// Validation failures always propagate, even before execution has started.
				LmdbNativeJaninoCodegen.rethrowValidationFailure(e);
			} catch (RuntimeException failure) {
				primaryFailure = failure;
				throw failure;
			}
			// Once the kernel has started executing, a failure without a control cause is
			// propagated instead of being declined.
			if (executionStarted && !hasControlCause(e)) {
				if (e instanceof RuntimeException) {
					primaryFailure = (RuntimeException) e;
					throw (RuntimeException) e;
				}
				QueryEvaluationException failure = new QueryEvaluationException(e);
				primaryFailure = failure;
				throw failure;
			}
			Throwable original = serialTerminalFailure(e);
			if (original != null) {
				primaryFailure = original;
				if (original instanceof RuntimeException) {
					throw (RuntimeException) original;
				}
				if (original instanceof Error) {
					throw (Error) original;
				}
				// The wrapper becomes the primary failure, so the finally block recognises it as
				// already thrown.
				QueryEvaluationException failure = new QueryEvaluationException(original);
				primaryFailure = failure;
				throw failure;
			}
			if (Boolean.getBoolean("rdf4j.lmdb.janinoCodegen.debug")) {
				System.err.println("[ir-aggregate] decline: exception " + e);
			}
			AGG_DECLINED.incrementAndGet();
			if (row.runtimePlan != null) {
				row.runtimePlan
						.janinoDeclined("RUNTIME_FAILURE[route=irAggregate,type=" + e.getClass().getName()
								+ ",message=" + e.getMessage() + "]");
			}
			return null;
		} catch (Error e) {
			primaryFailure = e;
			throw e;
		} finally {
			// Resources close in reverse order of use: hooks' filters, then kernel, scanner,
			// adjacencies and probe. Each close failure is collected so that the later resources
			// are still closed.
			Throwable failure = null;
			try {
				if (hooks != null) {
					hooks.closeFilters();
				}
			} catch (RuntimeException | Error e) {
				failure = e;
			}
			try {
				if (kernel != null) {
					kernel.close();
					if (publishWork) {
						publishKernelWork(explainTarget, kernel.workCounters());
					}
				}
			} catch (RuntimeException | Error e) {
				failure = addFailure(failure, e);
			}
			try {
				if (scanner != null) {
					scanner.close();
				}
			} catch (RuntimeException | Error e) {
				failure = addFailure(failure, e);
			}
			failure = LmdbNativeKernelBindings.closeAdjacencies(views, failure);
			try {
				if (probe != null) {
					probe.close();
				}
			} catch (RuntimeException | Error e) {
				failure = addFailure(failure, e);
			}
			Throwable retainedFailure = addFailure(primaryFailure, failure);
			// Cancellation and the probe deadline are checked only when nothing else failed. A
			// fully built result can still be discarded at this point.
			if (retainedFailure == null) {
				try {
					row.cancellation.check();
					LmdbNativeProbeDeadline.poll(0);
				} catch (RuntimeException | Error e) {
					retainedFailure = e;
				}
			}
			// On any failure the retained result list is closed too, so a result that is never
			// returned does not keep holding its memory-ledger share.
			if (retainedFailure != null && retainedResults instanceof AutoCloseable) {
				retainedFailure = KernelRuntime.closeResource((AutoCloseable) retainedResults, retainedFailure);
			}
			// When the combined failure is the primary one, it is already propagating from a catch
			// block and is not thrown a second time. A new close, cancellation or deadline failure
			// is thrown here instead, and it can replace a normal return.
			if (primaryFailure == null || retainedFailure != primaryFailure) {
				rethrowFailure(retainedFailure);
			}
		}
	}

}
