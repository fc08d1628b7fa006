package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.sail.lmdb.LmdbQueryMemoryManager;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.JaninoKernel;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelCancelledException;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelPeerCancelledException;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelQueryCancelledException;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

@Experimental
final class LmdbNativeKernelExecution {

	// Total number of rows produced by kernel buffer fills.
	static final AtomicLong KERNEL_ROWS = new AtomicLong();

	private static void publishFusedTelemetry(LmdbNativeRuntimePlan.Invocation runtimePlan,
			LmdbFusedSipFactorizedRuntime.Session session) {
		if (runtimePlan != null && session != null) {
			runtimePlan.fusedTelemetry(session.telemetry());
		}
	}

	// Keeps the first real failure primary while suppressing cancellation control signals.
	private static Throwable addFailure(Throwable failure, Throwable problem) {
		if (problem == null) {
			return failure;
		}
		if (failure == null) {
			return problem;
		}
		if (failure == problem) {
			return failure;
		}
		// When the current failure is a control signal carrying a real failure, that real failure
		// becomes primary and every other throwable is attached to it.
		Throwable existingReal = realFailureAttachedToControl(failure);
		if (existingReal != null) {
			Throwable problemReal = realFailureAttachedToControl(problem);
			if (problemReal != null && problemReal != existingReal) {
				addSuppressedOnce(existingReal, problemReal);
			}
			if (problem != problemReal && problem != existingReal) {
				addSuppressedOnce(existingReal, problem);
			}
			if (failure != existingReal) {
				addSuppressedOnce(existingReal, failure);
			}
			return existingReal;
		}
		if (isSuppressionDisabledControl(failure) || isControlWrapper(failure)) {
			// The existing failure is only a control signal: a real failure in the new problem takes
			// precedence.
			Throwable realProblem = LmdbNativeParallelKernelAggregate.realFailureInControlGraph(problem);
			if (realProblem != null) {
				addSuppressedOnce(realProblem, failure);
				return realProblem;
			}
			if (!hasControlCause(problem)) {
				addSuppressedOnce(problem, failure);
				return problem;
			}
			// Both are control-only, so the first signal is kept and the second is dropped.
			return failure;
		}
		// The new problem is a control signal or wrapper around a real failure: keep the current
		// failure primary but still record the hidden real failure on it.
		Throwable cleanupReal = realFailureAttachedToControl(problem);
		if (cleanupReal != null) {
			addSuppressedOnce(failure, cleanupReal);
			if (problem != cleanupReal) {
				addSuppressedOnce(failure, problem);
			}
			return failure;
		}
		addSuppressedOnce(failure, problem);
		return failure;
	}

	private static void addSuppressedOnce(Throwable primary, Throwable suppressed) {
		// Throwable.addSuppressed rejects self-suppression with IllegalArgumentException; identity
		// checks also keep the same throwable from being added twice.
		if (primary == suppressed) {
			return;
		}
		for (Throwable existing : primary.getSuppressed()) {
			if (existing == suppressed) {
				return;
			}
		}
		primary.addSuppressed(suppressed);
	}

	private static boolean isSuppressionDisabledControl(Throwable problem) {
		// Narrower than isControlSignal: query cancellation matches only the shared INSTANCE, and
		// allocation denial is not included.
		return problem instanceof KernelCancelledException
				|| problem == KernelQueryCancelledException.INSTANCE
				|| problem instanceof KernelPeerCancelledException
				|| problem instanceof LmdbNativeProbeDeadlineExceeded;
	}

	private static boolean isControlWrapper(Throwable problem) {
		return !isControlSignal(problem) && hasControlCause(problem);
	}

	private static Throwable realFailureAttachedToControl(Throwable problem) {
		if (!isControlSignal(problem) && !isControlWrapper(problem)) {
			return null;
		}
		Throwable real = LmdbNativeParallelKernelAggregate.realFailureInControlGraph(problem);
		// Null when the problem is itself the real failure, so callers treat it as a plain
		// failure.
		return real == problem ? null : real;
	}

	private static boolean isControlSignal(Throwable problem) {
		return problem instanceof KernelCancelledException
				|| problem instanceof KernelQueryCancelledException
				|| problem instanceof KernelPeerCancelledException
				|| problem instanceof LmdbNativeProbeDeadlineExceeded
				|| problem instanceof KernelRuntime.AllocationDeniedException;
	}

	/*
	 * Finds the terminal failure behind a control-signal wrapper: a real failure first, otherwise the first control
	 * signal found in order query-cancelled, deadline, cancelled, peer-cancelled.
	 */
	private static Throwable serialTerminalFailure(Throwable problem) {
		// Returns null when no control signal is in the cause chain, so plain failures are left to
		// the caller.
		if (!hasControlCause(problem)) {
			return null;
		}
		Throwable real = LmdbNativeParallelKernelAggregate.realFailureInControlGraph(problem);
		if (real != null) {
			return real;
		}
		Throwable terminal = causeOf(problem, KernelQueryCancelledException.class);
		if (terminal == null) {
			terminal = causeOf(problem, LmdbNativeProbeDeadlineExceeded.class);
		}
		if (terminal == null) {
			terminal = causeOf(problem, KernelCancelledException.class);
		}
		if (terminal == null) {
			terminal = causeOf(problem, KernelPeerCancelledException.class);
		}
		return terminal;
	}

	private static boolean hasControlCause(Throwable problem) {
		Set<Throwable> visited = Collections.newSetFromMap(new IdentityHashMap<>());
		// The identity set stops the walk on cyclic cause chains; parallel decline and
		// encounter-order fallback count as control causes here too.
		while (problem != null && visited.add(problem)) {
			if (isControlSignal(problem)
					|| problem instanceof LmdbNativeKernelPartitions.ParallelKernelDecline
					|| problem instanceof EncounterOrderFallback) {
				return true;
			}
			Throwable cause = problem.getCause();
			if (cause == problem) {
				break;
			}
			problem = cause;
		}
		return false;
	}

	private static <T extends Throwable> T causeOf(Throwable problem, Class<T> type) {
		Set<Throwable> visited = Collections.newSetFromMap(new IdentityHashMap<>());
		while (problem != null && visited.add(problem)) {
			if (type.isInstance(problem)) {
				return type.cast(problem);
			}
			Throwable cause = problem.getCause();
			if (cause == problem) {
				break;
			}
			problem = cause;
		}
		return null;
	}

	// Rethrows a collected failure, preferring a real failure attached to a control signal.
	private static void rethrowFailure(Throwable failure) {
		// A real (non-control) failure hidden inside a control signal or wrapper is surfaced instead of the
		// wrapper.
		Throwable realFailure = realFailureAttachedToControl(failure);
		if (realFailure != null) {
			failure = realFailure;
		}
		if (failure instanceof RuntimeException) {
			throw (RuntimeException) failure;
		}
		if (failure instanceof Error) {
			throw (Error) failure;
		}
		// A null failure returns normally, so callers can call this unconditionally after cleanup.
		if (failure != null) {
			// Checked failures are wrapped into a QueryEvaluationException.
			throw new QueryEvaluationException(failure);
		}
	}

	/*
	 * Checks that the adjacency neighbor runs and the binding domains are sorted (unsigned) where ordered input is
	 * required, and strictly increasing where unique domains are required.
	 */
	private static boolean orderedInputsAvailable(LmdbNativeKernelLowering.Lowered lowered,
			NativeLmdbQuerySource.NativeAdjacency[] views, LmdbNativeKernelBindings.BoundDomains domains) {
		boolean alignedEmit = lowered.kernel.terminal instanceof LmdbNativeKernelIr.Emit
				&& ((LmdbNativeKernelIr.Emit) lowered.kernel.terminal).alignedCount > 0;
		boolean ordered = alignedEmit || lowered.kernel.orderedInputsRequired;
		// No ordering or uniqueness requirement, so neither views nor domains need checking.
		if (!ordered && lowered.kernel.uniqueDomainsRequired.isEmpty()) {
			return true;
		}
		if (ordered) {
			for (NativeLmdbQuerySource.NativeAdjacency view : views) {
				// Null views are skipped; only views that are present must have neighbor-ordered
				// runs.
				if (view != null && !view.runsNeighborOrdered()) {
					return false;
				}
			}
		}
		for (int domainIndex = 0; domainIndex < domains.count(); domainIndex++) {
			long[] domain = domains.values[domainIndex];
			int offset = domains.offsets[domainIndex];
			int length = domains.lengths[domainIndex];
			for (int i = 1; i < length; i++) {
				// Unsigned order, so -1L sorts after every non-negative id. Ordered input accepts
				// equal neighbours; unique domains need strictly increasing values, so {1, 3, 3}
				// passes the ordered check but fails the unique one.
				int comparison = Long.compareUnsigned(domain[offset + i - 1], domain[offset + i]);
				if ((ordered && comparison > 0)
						|| (lowered.kernel.uniqueDomainsRequired.get(domainIndex) && comparison >= 0)) {
					return false;
				}
			}
		}
		return true;
	}

	static long hashBuildBytesEstimate(LmdbNativeKernelIr.Kernel kernel) {
		long bytes = 0;
		for (LmdbNativeKernelIr.Node node : kernel.pipeline) {
			if (node instanceof LmdbNativeKernelIr.HashBuild) {
				LmdbNativeKernelIr.HashBuild build = (LmdbNativeKernelIr.HashBuild) node;
				// Sums the estimate over every hash build in the pipeline; a kernel without hash
				// builds estimates 0 bytes.
				bytes += LmdbNativeHashJoin.estimateBuildBytes(build.estimatedRows, build.keyCols.length,
						build.payloadCols.length);
			}
		}
		return bytes;
	}

	private static String activationRoute(String route, LmdbNativeKernelLowering.Lowered lowered) {
		return lowered.planBridgeReason == null ? route
				: route + ".enginePlanBridge[directLoweringReason=" + lowered.planBridgeReason + "]";
	}

	private static void recordAdjacencyBindings(RowState row, LmdbNativeKernelBindings bindings,
			NativeLmdbQuerySource.NativeAdjacency[] views, String route) {
		// Nothing is recorded without a runtime plan or when there are no adjacency requests.
		if (row.runtimePlan == null || bindings.adjacencies.length == 0) {
			return;
		}
		for (int i = 0; i < bindings.adjacencies.length; i++) {
			LmdbNativeKernelBindings.AdjacencyRequest request = bindings.adjacencies[i];
			// A binding counts as used only when a non-null view exists at the same index.
			boolean used = views != null && i < views.length && views[i] != null;
			row.runtimePlan.adjacencyAccessAt(route + ".adjacency[" + i + "]").access(used,
					used ? "JANINO_ADJACENCY_VIEW[direction="
							+ (request.bySubject ? "subject-to-object" : "object-to-subject") + ",keyEnumeration="
							+ request.needsKeyEnum + "]"
							: "JANINO_ADJACENCY_VIEW_UNAVAILABLE[direction="
									+ (request.bySubject ? "subject-to-object" : "object-to-subject")
									+ ",keyEnumerationRequired=" + request.needsKeyEnum + "]",
					null,
					-1L, request.predicate, -1L, -1L);
		}
	}

	/*
	 * Re-attaches the fused session around each delegate pull and close; on close it records the emitted rows and
	 * publishes the session telemetry.
	 */
	private static final class FusedRuntimeRowCursor implements RowCursor {

		private final RowCursor delegate;
		private final LmdbFusedSipFactorizedRuntime.Session session;
		private final LmdbNativeRuntimePlan.Invocation runtimePlan;
		private long emittedRows;
		private boolean closed;

		private FusedRuntimeRowCursor(RowCursor delegate, LmdbFusedSipFactorizedRuntime.Session session,
				LmdbNativeRuntimePlan.Invocation runtimePlan) {
			this.delegate = delegate;
			this.session = session;
			this.runtimePlan = runtimePlan;
		}

		@Override
		public boolean next() throws IOException {
			try (LmdbFusedSipFactorizedRuntime.Scope ignored = LmdbFusedSipFactorizedRuntime.attach(session)) {
				boolean hasNext = delegate.next();
				if (hasNext) {
					emittedRows++;
				}
				return hasNext;
			}
		}

		@Override
		public void close() {
			if (closed) {
				return;
			}
			closed = true;
			Throwable failure = null;
			try (LmdbFusedSipFactorizedRuntime.Scope ignored = LmdbFusedSipFactorizedRuntime.attach(session)) {
				delegate.close();
			} catch (RuntimeException | Error problem) {
				failure = problem;
			} finally {
				// Runs even if the delegate close throws, so the boundary, telemetry and session
				// close always happen; emittedRows counts only calls that returned true.
				session.recordMaterializationBoundary(emittedRows);
				LmdbNativeKernelExecution.publishFusedTelemetry(runtimePlan, session);
				session.close();
			}
			rethrowFailure(failure);
		}
	}

	/*
	 * Fills a long[] buffer with kernel rows block by block and maps kernel columns onto the engine row via
	 * columnSlots; close releases the kernel and its resources.
	 */
	private static final class KernelRowCursor implements RowCursor {

		private final JaninoKernel kernel;
		private final NativeLmdbQuerySource.NativeProbe probe;
		private final LmdbNativeKernelScanner scanner;
		private final RowState row;
		private final LmdbNativeKernelHooks hooks;
		private final NativeLmdbQuerySource.NativeAdjacency[] views;
		private final int[] columnSlots;
		private final List<MaskedFilter> residualFilters;
		private final long[] buffer;
		private final int fillRows;
		private int bufferRows;
		private int bufferPos;
		private int activeMark = -1;
		private boolean workPublished;
		private boolean closed;
		private final LmdbQueryMemoryManager.Reservation hashReservation;
		private final String route;

		KernelRowCursor(JaninoKernel kernel, NativeLmdbQuerySource.NativeProbe probe, LmdbNativeKernelScanner scanner,
				LmdbNativeKernelHooks hooks,
				NativeLmdbQuerySource.NativeAdjacency[] views, RowState row, int[] columnSlots,
				List<MaskedFilter> residualFilters,
				LmdbQueryMemoryManager.Reservation hashReservation, String route, int fillRows) {
			this.route = route;
			this.kernel = kernel;
			this.probe = probe;
			this.scanner = scanner;
			this.hooks = hooks;
			this.views = views;
			this.row = row;
			this.columnSlots = columnSlots;
			this.residualFilters = residualFilters;
			this.hashReservation = hashReservation;
			this.fillRows = fillRows;
			// Rows are laid out row-major, one long per column slot; with 3 slots and fillRows 64
			// this is 192 longs. With no slots it still reserves fillRows longs so the kernel has
			// a buffer to fill.
			this.buffer = new long[Math.max(columnSlots.length, 1) * fillRows];
		}

		@Override
		public boolean next() throws IOException {
			if (closed) {
				return false;
			}
			row.cancellation.check();
			LmdbNativeProbeDeadline.poll(0);
			// Bindings from the row returned by the previous call stay on the row until here, so
			// they are rolled back before the next row is bound.
			if (activeMark >= 0) {
				row.rollback(activeMark);
				activeMark = -1;
			}
			while (true) {
				if (bufferPos == bufferRows) {
					try {
						bufferRows = LmdbNativeJaninoCodegen.fill(kernel, buffer, fillRows, route);
					} catch (LmdbNativeKernelBindings.PlanFailure problem) {
						// Plan failures leave next as their IOException cause, matching the
						// declared IOException.
						throw problem.ioCause();
					}
					bufferPos = 0;
					// A fill returning zero rows ends the cursor; later calls refill and get zero
					// again until close.
					if (bufferRows == 0) {
						return false;
					}
					// Counts every filled row, including rows later rejected by binding conflicts
					// or residual filters.
					KERNEL_ROWS.addAndGet(bufferRows);
				}
				while (bufferPos < bufferRows) {
					row.cancellation.poll(bufferPos);
					LmdbNativeProbeDeadline.poll(bufferPos);
					int base = bufferPos * columnSlots.length;
					// Advanced before binding so that a row returned with true is not revisited on
					// the next call.
					bufferPos++;
					int mark = row.mark();
					boolean ok = true;
					for (int i = 0; i < columnSlots.length; i++) {
						// A buffer slot holding -1 leaves that engine slot unbound; bind returning
						// false means the value conflicts with an existing binding, so the row is
						// rejected.
						if (buffer[base + i] != -1 && !row.bind(columnSlots[i], buffer[base + i])) {
							ok = false;
							break;
						}
					}
					if (ok) {
						for (int i = 0; i < residualFilters.size() && ok; i++) {
							ok = residualFilters.get(i).filter.accept(row);
						}
					}
					if (ok) {
						activeMark = mark;
						return true;
					}
					row.rollback(mark);
				}
			}
		}

		@Override
		public void close() {
			if (closed) {
				return;
			}
			closed = true;
			if (activeMark >= 0) {
				row.rollback(activeMark);
				activeMark = -1;
			}
			// Close every resource even if one throws, so a failure in one does not leak the rest. Failures
			// are combined and rethrown once everything is closed.
			Throwable failure = null;
			for (MaskedFilter residual : residualFilters) {
				try {
					residual.filter.close();
				} catch (RuntimeException | Error problem) {
					failure = addFailure(failure, problem);
				}
			}
			try {
				if (hooks != null) {
					hooks.closeFilters();
				}
			} catch (RuntimeException | Error problem) {
				failure = addFailure(failure, problem);
			}
			try {
				kernel.close();
				// Publishing runs only after kernel.close returns normally, and only once; if
				// close throws, work counters are not published.
				if (!workPublished) {
					workPublished = true;
					publishKernelWork(row.telemetryTarget, kernel.workCounters());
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
			// Adjacency close failures are merged into the same failure chain by the callee, which
			// receives and returns it.
			failure = LmdbNativeKernelBindings.closeAdjacencies(views, failure);
			try {
				probe.close();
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
			rethrowFailure(failure);
		}
	}

}
