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

/**
 * Direct native-kernel execution.
 */
@Experimental
final class LmdbNativeKernelExecution {

	static final AtomicLong KERNEL_ROWS = new AtomicLong();

	/**
	 * Records the fused session's telemetry on the runtime plan when both are present.
	 */
	private static void publishFusedTelemetry(LmdbNativeRuntimePlan.Invocation runtimePlan,
			LmdbFusedSipFactorizedRuntime.Session session) {
		if (runtimePlan != null && session != null) {
			runtimePlan.fusedTelemetry(session.telemetry());
		}
	}

	/**
	 * Combines resource cleanup failures deterministically without letting an impossible self/symmetric suppression
	 * throw inside a close path.
	 */
	private static Throwable addFailure(Throwable failure, Throwable problem) {
		if (problem == null) {
			return failure;
		}
		if (failure == null) {
			return problem;
		}
		// The same throwable can reach here twice from different close steps. Returning early
		// keeps it from being suppressed into itself, which Throwable.addSuppressed rejects with
		// IllegalArgumentException.
		if (failure == problem) {
			return failure;
		}
		// When the existing failure is a control signal carrying a real failure, that real failure becomes
		// primary and collects everything else as suppressed.
		Throwable existingReal = realFailureAttachedToControl(failure);
		// Once a real failure rides inside a control signal, it stays primary for the rest of the
		// close path. Later problems, their own attached real failures and the control wrapper are
		// all hung on it as suppressed.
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
		// The current failure is only a stop signal or a wrapper of one. A genuine problem
		// arriving later takes over as primary, and the signal becomes its suppressed entry.
		if (isSuppressionDisabledControl(failure) || isControlWrapper(failure)) {
			Throwable realProblem = LmdbNativeParallelKernelAggregate.realFailureInControlGraph(problem);
			if (realProblem != null) {
				addSuppressedOnce(realProblem, failure);
				return realProblem;
			}
			if (!hasControlCause(problem)) {
				addSuppressedOnce(problem, failure);
				return problem;
			}
			// Both are control-only, so the first one recorded is kept and the later one is
			// dropped.
			return failure;
		}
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
		if (primary == suppressed) {
			return;
		}
		// This scans by identity so repeated close paths do not list the same throwable twice.
		for (Throwable existing : primary.getSuppressed()) {
			if (existing == suppressed) {
				return;
			}
		}
		primary.addSuppressed(suppressed);
	}

	/**
	 * Control signals that stop the query rather than report a failure of their own.
	 */
	private static boolean isSuppressionDisabledControl(Throwable problem) {
		// KernelQueryCancelledException is matched by identity against its shared INSTANCE.
		// Subclasses or other instances do not count here, although isControlSignal accepts any
		// instance.
		return problem instanceof KernelCancelledException || problem == KernelQueryCancelledException.INSTANCE
				|| problem instanceof KernelPeerCancelledException
				|| problem instanceof LmdbNativeProbeDeadlineExceeded;
	}

	/**
	 * True for a throwable that is not itself a control signal but has one in its cause chain.
	 */
	private static boolean isControlWrapper(Throwable problem) {
		return !isControlSignal(problem) && hasControlCause(problem);
	}

	private static Throwable realFailureAttachedToControl(Throwable problem) {
		if (!isControlSignal(problem) && !isControlWrapper(problem)) {
			return null;
		}
		Throwable real = LmdbNativeParallelKernelAggregate.realFailureInControlGraph(problem);
		// A problem whose "real failure" is itself has nothing attached. Returning null keeps
		// callers from suppressing a throwable into itself.
		return real == problem ? null : real;
	}

	private static boolean isControlSignal(Throwable problem) {
		// This is broader than isSuppressionDisabledControl. Allocation denial and hash-build
		// refusal also count as control signals.
		return problem instanceof KernelCancelledException || problem instanceof KernelQueryCancelledException
				|| problem instanceof KernelPeerCancelledException
				|| problem instanceof LmdbNativeProbeDeadlineExceeded
				|| problem instanceof KernelRuntime.AllocationDeniedException
				|| problem instanceof KernelRuntime.HashBuildRefusedException;
	}

	/**
	 * Returns the real failure inside a control-caused problem, otherwise the first terminal control signal found in
	 * its cause chain; null when the problem has no control cause.
	 */
	private static Throwable serialTerminalFailure(Throwable problem) {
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
		// The identity set stops the walk on cyclic cause chains, which getCause() can form
		// through initCause.
		Set<Throwable> visited = Collections.newSetFromMap(new IdentityHashMap<>());
		while (problem != null && visited.add(problem)) {
			// A parallel decline or encounter-order fallback anywhere in the chain marks the
			// problem as control-caused, even though neither is a control signal itself.
			if (isControlSignal(problem)
					|| problem instanceof LmdbNativeKernelPartitions.ParallelKernelDecline
					|| problem instanceof EncounterOrderFallback) {
				return true;
			}
			Throwable cause = problem.getCause();
			if (cause == problem) {
				return false;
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
				return null;
			}
			problem = cause;
		}
		return null;
	}

	/**
	 * A null failure returns normally. Checked throwables are wrapped in QueryEvaluationException,
	 * since close() declares none.
	 */
	private static void rethrowFailure(Throwable failure) {
		Throwable realFailure = realFailureAttachedToControl(failure);
		if (realFailure != null) {
			failure = realFailure;
		}
		if (failure instanceof RuntimeException runtimeException) {
			throw runtimeException;
		}
		if (failure instanceof Error error) {
			throw error;
		}
		if (failure != null) {
			throw new QueryEvaluationException(failure);
		}
	}

	/**
	 * Checks that adjacency views run neighbor-ordered and that bound domains are sorted by unsigned id (and strictly
	 * increasing where unique domains are required), as the lowered kernel expects.
	 */
	private static boolean orderedInputsAvailable(LmdbNativeKernelLowering.Lowered lowered,
			NativeLmdbQuerySource.NativeAdjacency[] views, LmdbNativeKernelBindings.BoundDomains domains) {
		boolean alignedEmit = lowered.kernel.terminal instanceof LmdbNativeKernelIr.Emit
				&& ((LmdbNativeKernelIr.Emit) lowered.kernel.terminal).alignedCount > 0;
		boolean ordered = alignedEmit || lowered.kernel.orderedInputsRequired;
		if (!ordered && lowered.kernel.uniqueDomainsRequired.isEmpty()) {
			return true;
		}
		if (ordered) {
			for (NativeLmdbQuerySource.NativeAdjacency view : views) {
				if (view != null && !view.runsNeighborOrdered()) {
					return false;
				}
			}
		}
		for (int domain = 0; domain < domains.count(); domain++) {
			long[] values = domains.values[domain];
			int offset = domains.offsets[domain];
			int length = domains.lengths[domain];
			// Domains of length 0 or 1 pass trivially.
			for (int i = 1; i < length; i++) {
				// Ids compare as unsigned, so -1L (all bits set) sorts after 1L and is not an
				// ordering violation.
				int comparison = Long.compareUnsigned(values[offset + i - 1], values[offset + i]);
				// Ordered inputs tolerate equal neighbours, for example [3, 3, 5]. A domain
				// flagged unique needs strictly increasing values, so the same run fails there.
				if ((ordered && comparison > 0)
						|| (lowered.kernel.uniqueDomainsRequired.get(domain) && comparison >= 0)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Sums the estimated build footprint of every HashBuild in the pipeline.
	 */
	static long hashBuildBytesEstimate(LmdbNativeKernelIr.Kernel kernel) {
		long bytes = 0;
		for (LmdbNativeKernelIr.Node node : kernel.pipeline) {
			if (node instanceof LmdbNativeKernelIr.HashBuild build) {
				bytes += LmdbNativeHashJoin.estimateBuildBytes(build.estimatedRows, build.keyCols.length,
						build.payloadCols.length);
			}
		}
		return bytes;
	}

	/**
	 * True when every node before the first HashBuild is a deterministic binding or a reusable filter, so that prefix
	 * may run again.
	 */
	private static boolean hashBuildPrefixReplaySafe(LmdbNativeKernelIr.Kernel kernel) {
		boolean replaySafe = true;
		for (LmdbNativeKernelIr.Node node : kernel.pipeline) {
			if (node instanceof LmdbNativeKernelIr.HashBuild) {
				return replaySafe;
			}
			// && binds tighter than ||, so only FilterValue additionally needs reusable. Once one
			// node fails, replaySafe stays false.
			replaySafe &= node instanceof LmdbNativeKernelIr.BindAlias
					|| node instanceof LmdbNativeKernelIr.FilterCompareId
					|| node instanceof LmdbNativeKernelIr.FilterEntryCompatible
					|| node instanceof LmdbNativeKernelIr.FilterInConstants
					|| node instanceof LmdbNativeKernelIr.FilterRangeUnsigned
					|| node instanceof LmdbNativeKernelIr.FilterValue filter && filter.reusable;
		}
		// With no HashBuild in the pipeline there is no prefix to replay.
		return true;
	}

	/**
	 * Bounds the HashBuild footprint using the source's pinned sweep profile: every build whose declared row limit can
	 * hold the profiled entry count contributes an estimated footprint. Returns -1 when there is no pinned profile, a
	 * build's limit is too small, or the sum would overflow.
	 */
	static long parallelHashBuildBytesUpperBound(LmdbNativeKernelIr.Kernel kernel, NativeLmdbQuerySource source) {
		long bytes = 0;
		NativeLmdbQuerySource.IndexAccessProfile profile = null;
		for (LmdbNativeKernelIr.Node node : kernel.pipeline) {
			if (node instanceof LmdbNativeKernelIr.HashBuild build) {
				if (profile == null) {
					// The profile is fetched once, and only when the pipeline has a HashBuild. A
					// pipeline without one returns 0.
					profile = source == null ? null : source.pinnedLmdbSweepProfile();
				}
				if (profile == null || profile.entries() > build.maxRows) {
					return -1;
				}
				// An empty profile is still sized as one row, so each build contributes a nonzero
				// estimate.
				long next = LmdbNativeHashJoin.estimateBuildBytes(Math.max(1L, profile.entries()),
						build.keyCols.length, build.payloadCols.length);
				// Long.MAX_VALUE is treated as a saturated estimate. The second check keeps the
				// running sum from wrapping negative.
				if (next == Long.MAX_VALUE || bytes > Long.MAX_VALUE - next) {
					return -1;
				}
				bytes += next;
			}
		}
		return bytes;
	}

	/**
	 * Appends the plan-bridge reason to the route when the kernel was lowered through the engine plan bridge.
	 */
	private static String activationRoute(String route, LmdbNativeKernelLowering.Lowered lowered) {
		return lowered.planBridgeReason == null ? route
				: route + ".enginePlanBridge[directLoweringReason=" + lowered.planBridgeReason + "]";
	}

	/**
	 * Records, for each adjacency request, whether a Janino adjacency view backed it.
	 */
	private static void recordAdjacencyBindings(RowState row, LmdbNativeKernelBindings bindings,
			NativeLmdbQuerySource.NativeAdjacency[] views, String route) {
		if (row.runtimePlan == null || bindings.adjacencies.length == 0) {
			return;
		}
		for (int i = 0; i < bindings.adjacencies.length; i++) {
			LmdbNativeKernelBindings.AdjacencyRequest request = bindings.adjacencies[i];
			boolean used = views != null && i < views.length && views[i] != null;
			row.runtimePlan.adjacencyAccessAt(route + ".adjacency[" + i + "]").access(used,
					used ? "JANINO_ADJACENCY_VIEW[direction=" + (request.bySubject
							? "subject-to-object"
							: "object-to-subject") + ",keyEnumeration=" + request.needsKeyEnum + "]"
							: "JANINO_ADJACENCY_VIEW_UNAVAILABLE[direction=" + (request.bySubject
									? "subject-to-object"
									: "object-to-subject") + ",keyEnumerationRequired=" + request.needsKeyEnum + "]",
					null, -1, request.predicate, -1, -1);
		}
	}

	/**
	 * Attaches the fused runtime session around delegate calls and publishes its telemetry when closed.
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
			boolean hasNext;
			// A buffered packed row is served without a fill, so the session is not attached for
			// it.
			if (delegate instanceof KernelRowCursor kernel && kernel.hasBufferedTerminalRow()) {
				hasNext = kernel.next();
			} else {
				try (LmdbFusedSipFactorizedRuntime.Scope ignored = LmdbFusedSipFactorizedRuntime.attach(session)) {
					hasNext = delegate.next();
				}
			}
			if (hasNext) {
				emittedRows++;
			}
			return hasNext;
		}

		@Override
		public void close() {
			if (closed) {
				return;
			}
			closed = true;
			Throwable failure = null;
			try {
				try (LmdbFusedSipFactorizedRuntime.Scope ignored = LmdbFusedSipFactorizedRuntime.attach(session)) {
					delegate.close();
				}
			} catch (RuntimeException | Error problem) {
				failure = problem;
			} finally {
				session.recordMaterializationBoundary(emittedRows);
				publishFusedTelemetry(runtimePlan, session);
				session.close();
			}
			rethrowFailure(failure);
		}
	}

	/**
	 * Writes a terminal kernel's packed columns straight into fresh row slots instead of binding them. Used only when
	 * every column targets a distinct, unbound, non-summary slot below 64; otherwise the bind+mark path is kept.
	 */
	private static final class TerminalPackedRow {
		private final RowState row;
		private final int[] columnSlots;
		private final long entryMask;
		private boolean active;

		private TerminalPackedRow(RowState row, int[] columnSlots) {
			this.row = row;
			this.columnSlots = columnSlots;
			this.entryMask = row.boundMask();
		}

		static TerminalPackedRow prove(RowState row, int[] columnSlots) {
			if (!row.terminalKernelOutput) {
				return null;
			}
			// Slots must be below 64 because boundMask is a long. Starting from the bound mask
			// rejects slots already bound and columns that share a slot.
			long written = row.boundMask();
			for (int slot : columnSlots) {
				if (slot < 0 || slot >= row.slots.length || slot >= Long.SIZE || (written & (1L << slot)) != 0
						|| row.slots[slot] != -1L || row.summaryCell(slot) != null) {
					return null;
				}
				written |= 1L << slot;
			}
			return new TerminalPackedRow(row, columnSlots);
		}

		void replace(long[] buffer, int offset) {
			long bound = entryMask;
			for (int column = 0; column < columnSlots.length; column++) {
				int slot = columnSlots[column];
				long id = buffer[offset + column];
				row.slots[slot] = id;
				// A -1 column is written into the slot but leaves its bound bit clear.
				bound |= id == -1L ? 0 : (1L << slot);
			}
			// The mask is rebuilt from entryMask on every row, so bits from the previous packed
			// row never carry over.
			row.boundMask = bound;
			row.view.slotsReplaced(Long.bitCount(bound));
			active = true;
		}

		void clear() {
			if (active) {
				active = false;
				for (int slot : columnSlots) {
					row.slots[slot] = -1L;
				}
				row.boundMask = entryMask;
				row.view.slotsReplaced(Long.bitCount(entryMask));
			}
		}
	}

	/**
	 * Runs a Janino kernel fill batch by batch and binds each tuple into the RowState, polling cancellation and the
	 * shared deadline per row. close() releases the residual filters, hooks, kernel, scanner, adjacency views, probe
	 * and the hash reservation.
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
		private final TerminalPackedRow terminalRow;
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
				LmdbNativeKernelHooks hooks, NativeLmdbQuerySource.NativeAdjacency[] views,
				RowState row, int[] columnSlots, List<MaskedFilter> residualFilters,
				LmdbQueryMemoryManager.Reservation hashReservation,
				String route, int fillRows, long[] initialBuffer, int initialRows) {
			this.route = route;
			this.kernel = kernel;
			this.probe = probe;
			this.scanner = scanner;
			this.hooks = hooks;
			this.views = views;
			this.row = row;
			this.columnSlots = columnSlots;
			this.residualFilters = residualFilters;
			// The packed path is used only without residual filters, because those read the row
			// through bind+mark state.
			this.terminalRow = residualFilters.isEmpty() ? TerminalPackedRow.prove(row, columnSlots) : null;
			this.hashReservation = hashReservation;
			this.fillRows = fillRows;
			// At least one long per row is allocated even when there are no output columns.
			this.buffer = initialBuffer == null ? new long[Math.max(columnSlots.length, 1) * fillRows] : initialBuffer;
			this.bufferRows = initialRows;
		}

		/**
		 * Returns the slot of the interpreter's contiguous distinct output when that output maps to a slot below 64
		 * that is unbound, not shared with another column, and backed by a source with canonical ids; -1 otherwise.
		 */
		private int distinctPartitionSlot() {
			if (!(kernel instanceof LmdbNativeKernelInterpreter interpreter)) {
				return -1;
			}
			int output = interpreter.contiguousDistinctOutput();
			if (output < 0 || output >= columnSlots.length) {
				return -1;
			}
			int slot = columnSlots[output];
			if (slot < 0 || slot >= Long.SIZE || (row.boundMask() & (1L << slot)) != 0) {
				return -1;
			}
			for (int i = 0; i < columnSlots.length; i++) {
				if (i != output && columnSlots[i] == slot) {
					return -1;
				}
			}
			// Unwrap synthetic value sources down to the backing source.
			NativeLmdbQuerySource backing = row.source;
			while (backing instanceof SyntheticValueSource synthetic) {
				backing = synthetic.delegate;
			}
			return backing.hasCanonicalIds() ? slot : -1;
		}

		/**
		 * True when a packed terminal row can still be served from the buffer without a new fill.
		 */
		private boolean hasBufferedTerminalRow() {
			return terminalRow != null && bufferPos < bufferRows;
		}

		@Override
		public boolean next() throws IOException {
			if (closed) {
				return false;
			}
			row.cancellation.check();
			LmdbNativeProbeDeadline.poll(0);
			// The previous row's bindings are undone before the next row is produced. Callers must
			// therefore copy any values they need before calling next() again.
			if (activeMark >= 0) {
				row.rollback(activeMark);
				activeMark = -1;
			}
			while (true) {
				if (bufferPos == bufferRows) {
					// Packed slots are reset before a refill so that an exhausted cursor leaves
					// the row as it was found.
					if (terminalRow != null) {
						terminalRow.clear();
					}
					try {
						bufferRows = LmdbNativeJaninoCodegen.fill(kernel, buffer, fillRows, route);
					} catch (LmdbNativeKernelBindings.PlanFailure problem) {
						// Plan failures surface as their IOException cause, matching next()'s
						// declared exception.
						throw problem.ioCause();
					}
					bufferPos = 0;
					// Zero filled rows means exhaustion. The cursor is not marked closed, so
					// another next() call fills again.
					if (bufferRows == 0) {
						return false;
					}
					// The count covers every filled tuple, including ones later rejected by
					// binding or residual filters.
					KERNEL_ROWS.addAndGet(bufferRows);
				}
				while (bufferPos < bufferRows) {
					row.cancellation.poll(bufferPos);
					LmdbNativeProbeDeadline.poll(bufferPos);
					// The offset is taken before bufferPos advances, so it addresses the row being
					// returned.
					int base = bufferPos * columnSlots.length;
					bufferPos++;
					if (terminalRow != null) {
						// Filter-free consumers cannot read partial state, so replacement is sufficient.
						// close() and terminal batch exhaustion own rollback.
						terminalRow.replace(buffer, base);
						return true;
					}
					int mark = row.mark();
					boolean ok = true;
					for (int i = 0; i < columnSlots.length; i++) {
						// Columns the fill left unbound (-1) keep their slots untouched.
						if (buffer[base + i] != -1L
								&& !row.bind(columnSlots[i], buffer[base + i])) {
							ok = false;
							break;
						}
					}
					for (int i = 0; ok && i < residualFilters.size(); i++) {
						ok = residualFilters.get(i).filter.accept(row);
					}
					if (ok) {
						// The mark is kept so that the next call or close() can undo this row's
						// bindings.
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
			// Row state is restored before any resource closes, so a failing close cannot leave
			// bindings behind.
			if (terminalRow != null) {
				terminalRow.clear();
			}
			if (activeMark >= 0) {
				row.rollback(activeMark);
				activeMark = -1;
			}
			Throwable failure = null;
			// Every resource is closed even when an earlier close throws. Failures are merged by
			// addFailure and rethrown once at the end.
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
			// Work counters are published once, after the kernel has been closed, through the row's telemetry target.
			try {
				kernel.close();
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
			// Adjacency views merge their own close failures into the running failure.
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
