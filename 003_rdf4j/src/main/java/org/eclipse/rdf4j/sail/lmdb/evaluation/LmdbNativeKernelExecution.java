/*
 * Decides whether a slot plan can run as a lowered native kernel, in the compiled tier or the
 * interpreted tier, and opens it either as a streaming row cursor or as a fully copied list of
 * aggregate group rows. Proposal methods price serial or parallel work and return deferred
 * openers. Every opener enters openWithFusedRuntime, which attaches one fused runtime session, and
 * then tryOpenRowsAttempt lowers the plan, picks a tier, acquires probe, views, domains, hooks,
 * scanner and hash memory, binds the kernel and hands those resources to a KernelRowCursor. When
 * an input is unavailable, the attempt often re-lowers recursively with scans instead. Each
 * resource is nulled once ownership passes, so finally blocks close only what is still held and
 * merge cleanup failures through addFailure. Process-wide atomic counters and the per-shape open
 * counter are shared by all callers.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.sail.lmdb.LmdbQueryMemoryManager;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.JaninoKernel;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelCancelledException;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelContext;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelPeerCancelledException;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelQueryCancelledException;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelWorkCounters;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.TypeMatrixContext;

/**
 * Coordinates execution of lowered native LMDB kernels.
 */
@Experimental
final class LmdbNativeKernelExecution {

	/**
	 * Process-scoped counters for the lowered-kernel paths; the {@code AGG_} mirrors count fused aggregations.
	 */
	static final AtomicLong PLANNED = new AtomicLong();
	/**
	 * Incremented once per row cursor handed out, serial or parallel; PLANNED counts kernels that
	 * passed tier selection, so PLANNED minus OPENED approximates late declines.
	 */
	static final AtomicLong OPENED = new AtomicLong();
	/**
	 * Rows produced by serial kernel fills, including the first fill done during open when a hash
	 * build is reserved.
	 */
	static final AtomicLong KERNEL_ROWS = new AtomicLong();

	/**
	 * Records the fused session's telemetry on the runtime plan when both are present.
	 */
	private static void publishFusedTelemetry(LmdbNativeRuntimePlan.Invocation runtimePlan,
			LmdbFusedSipFactorizedRuntime.Session session) {
		// runtimePlan is null when no runtime plan is being recorded, and session may be null, so
		// either absence makes this a no-op.
		if (runtimePlan != null && session != null) {
			runtimePlan.fusedTelemetry(session.telemetry());
		}
	}

	/**
	 * Combines resource cleanup failures deterministically without letting an impossible self/symmetric suppression
	 * throw inside a close path.
	 */
	private static Throwable addFailure(Throwable failure, Throwable problem) {
		// A null problem adds nothing, which lets close paths feed every catch result through this
		// method unconditionally.
		if (problem == null) {
			return failure;
		}
		// The first recorded failure becomes the primary as is.
		if (failure == null) {
			return problem;
		}
		// Throwable.addSuppressed throws IllegalArgumentException when an exception suppresses
		// itself, so the same instance reported twice is returned unchanged.
		if (failure == problem) {
			return failure;
		}
		// When the existing failure is a control signal carrying a real failure, that real failure becomes
		// primary and collects everything else as suppressed.
		Throwable existingReal = realFailureAttachedToControl(failure);
		// The real failure inside the existing control signal absorbs the problem, the problem's
		// own real failure and the control wrapper, each added only once.
		if (existingReal != null) {
			Throwable problemReal = realFailureAttachedToControl(problem);
			// A distinct real failure carried by the new problem is kept as evidence under the
			// primary real failure.
			if (problemReal != null && problemReal != existingReal) {
				addSuppressedOnce(existingReal, problemReal);
			}
			// The problem itself is added unless it is already that real failure or the primary,
			// which avoids self-suppression.
			if (problem != problemReal && problem != existingReal) {
				addSuppressedOnce(existingReal, problem);
			}
			// The control signal or wrapper that carried the real failure is kept as suppressed
			// context rather than dropped.
			if (failure != existingReal) {
				addSuppressedOnce(existingReal, failure);
			}
			return existingReal;
		}
		// The existing failure only stops the query, so any real failure found in the new problem
		// takes over as primary with the control signal attached.
		if (isSuppressionDisabledControl(failure) || isControlWrapper(failure)) {
			Throwable realProblem = LmdbNativeParallelKernelAggregate.realFailureInControlGraph(problem);
			if (realProblem != null) {
				addSuppressedOnce(realProblem, failure);
				return realProblem;
			}
			// A plain problem with no control in its cause chain is a genuine failure and outranks
			// the control signal already held.
			if (!hasControlCause(problem)) {
				addSuppressedOnce(problem, failure);
				return problem;
			}
			// Both are control signals without a real failure, so the first one stays primary and
			// the second is dropped.
			return failure;
		}
		// The existing failure is real: a real failure hidden inside a control-caused cleanup
		// problem, and the wrapper if it differs, are attached to it.
		Throwable cleanupReal = realFailureAttachedToControl(problem);
		if (cleanupReal != null) {
			addSuppressedOnce(failure, cleanupReal);
			if (problem != cleanupReal) {
				addSuppressedOnce(failure, problem);
			}
			return failure;
		}
		// Plain case, for example a held IllegalStateException and a later plain RuntimeException
		// from a close: the later one becomes suppressed and the first is returned.
		addSuppressedOnce(failure, problem);
		return failure;
	}

	/**
	 * Suppressed entries are compared by identity so that merging the same failure from several
	 * close steps never lists it twice.
	 */
	private static void addSuppressedOnce(Throwable primary, Throwable suppressed) {
		if (primary == suppressed) {
			return;
		}
		// getSuppressed returns a copy, so this scan is linear in the suppressed count and does
		// not alter the primary.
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
		// Unlike isControlSignal, query cancellation is matched here by identity with the shared
		// INSTANCE, and allocation denial and hash-build refusal are not included.
		return problem instanceof KernelCancelledException || problem == KernelQueryCancelledException.INSTANCE
				|| problem instanceof KernelPeerCancelledException
				|| problem instanceof LmdbNativeProbeDeadlineExceeded;
	}

	/**
	 * True for a throwable that is not itself a control signal but has one in its cause chain.
	 */
	private static boolean isControlWrapper(Throwable problem) {
		// A control signal itself is not a wrapper, so a throwable is classified as either a
		// signal, a wrapper or neither.
		return !isControlSignal(problem) && hasControlCause(problem);
	}

	/**
	 * Plain throwables short-circuit to null so that only control-shaped failures are searched for
	 * an embedded real failure.
	 */
	private static Throwable realFailureAttachedToControl(Throwable problem) {
		if (!isControlSignal(problem) && !isControlWrapper(problem)) {
			return null;
		}
		Throwable real = LmdbNativeParallelKernelAggregate.realFailureInControlGraph(problem);
		// A search that returns the problem itself means the problem is its own failure, not one
		// attached to control, so null is returned.
		return real == problem ? null : real;
	}

	/**
	 * Matched by type: cancellation, query cancellation, peer cancellation, deadline expiry,
	 * allocation denial and hash-build refusal all count as control signals.
	 */
	private static boolean isControlSignal(Throwable problem) {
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
		// Throwables with no control signal, parallel decline or encounter-order fallback in their
		// chain are ordinary failures and yield null here.
		if (!hasControlCause(problem)) {
			return null;
		}
		// A real failure found in the control graph wins over every control signal.
		Throwable real = LmdbNativeParallelKernelAggregate.realFailureInControlGraph(problem);
		if (real != null) {
			return real;
		}
		// Terminal signals are searched in priority order: query cancellation, then probe
		// deadline, then kernel cancellation, then peer cancellation, each returning the outermost
		// match.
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
		// Identity-based visited set stops the walk on cyclic cause chains without depending on
		// equals of exception types.
		Set<Throwable> visited = Collections.newSetFromMap(new IdentityHashMap<>());
		while (problem != null && visited.add(problem)) {
			// Parallel declines and encounter-order fallbacks count as control causes here
			// although isControlSignal does not list them.
			if (isControlSignal(problem)
					|| problem instanceof LmdbNativeKernelPartitions.ParallelKernelDecline
					|| problem instanceof EncounterOrderFallback) {
				return true;
			}
			Throwable cause = problem.getCause();
			// A throwable that is its own cause ends the chain; the visited set would also catch
			// this on the next step.
			if (cause == problem) {
				return false;
			}
			problem = cause;
		}
		return false;
	}

	private static <T extends Throwable> T causeOf(Throwable problem, Class<T> type) {
		// Same cycle-safe walk as hasControlCause, returning the first match from the outside in,
		// or null when none of the chain matches.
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
	 * A null failure returns normally, which is what lets close paths call this unconditionally at
	 * their end.
	 */
	private static void rethrowFailure(Throwable failure) {
		// A control signal carrying a real failure is unwrapped so the caller sees the real
		// failure instead of the cancellation.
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
		// Checked throwables such as IOException are wrapped in QueryEvaluationException because
		// callers of close cannot throw them.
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
		// An aligned Emit terminal needs neighbor-ordered inputs even when the kernel does not
		// declare orderedInputsRequired.
		boolean alignedEmit = lowered.kernel.terminal instanceof LmdbNativeKernelIr.Emit
				&& ((LmdbNativeKernelIr.Emit) lowered.kernel.terminal).alignedCount > 0;
		boolean ordered = alignedEmit || lowered.kernel.orderedInputsRequired;
		// Without ordering needs and with no domain marked unique there is nothing to verify.
		if (!ordered && lowered.kernel.uniqueDomainsRequired.isEmpty()) {
			return true;
		}
		if (ordered) {
			// Null views are unavailable adjacencies and are not checked here; availability is
			// handled by the caller.
			for (NativeLmdbQuerySource.NativeAdjacency view : views) {
				if (view != null && !view.runsNeighborOrdered()) {
					return false;
				}
			}
		}
		// Each domain occupies values[offset .. offset+length) inside a possibly shared array, so
		// only that slice is compared pairwise.
		for (int domain = 0; domain < domains.count(); domain++) {
			long[] values = domains.values[domain];
			int offset = domains.offsets[domain];
			int length = domains.lengths[domain];
			for (int i = 1; i < length; i++) {
				// Unsigned order is used, so an id with the high bit set sorts after every
				// positive id; for example 7 followed by -1L passes.
				int comparison = Long.compareUnsigned(values[offset + i - 1], values[offset + i]);
				// Ordered domains reject a descent such as 5 then 2; unique domains also reject an
				// equal pair such as 3 then 3.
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
		// The sum decides whether a hash memory reservation is needed at all; a pipeline without
		// HashBuild nodes yields zero.
		long bytes = 0;
		for (LmdbNativeKernelIr.Node node : kernel.pipeline) {
			if (node instanceof LmdbNativeKernelIr.HashBuild build) {
				// The estimate uses the planner's estimatedRows and the key and payload column
				// counts of each build.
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
		// Nodes are folded in pipeline order until the first HashBuild, whose own safety is not
		// examined.
		boolean replaySafe = true;
		for (LmdbNativeKernelIr.Node node : kernel.pipeline) {
			// Only the prefix before the first build matters; later nodes do not affect the
			// result.
			if (node instanceof LmdbNativeKernelIr.HashBuild) {
				return replaySafe;
			}
			// For example BindAlias, non-reusable FilterValue, HashBuild gives false, and the
			// caller reopens with hash joins suppressed; a pipeline with no HashBuild gives true.
			replaySafe &= node instanceof LmdbNativeKernelIr.BindAlias
					|| node instanceof LmdbNativeKernelIr.FilterCompareId
					|| node instanceof LmdbNativeKernelIr.FilterEntryCompatible
					|| node instanceof LmdbNativeKernelIr.FilterInConstants
					|| node instanceof LmdbNativeKernelIr.FilterRangeUnsigned
					|| node instanceof LmdbNativeKernelIr.FilterValue filter && filter.reusable;
		}
		return true;
	}

	/**
	 * Bounds the HashBuild footprint using the source's pinned sweep profile: every build whose declared row limit can
	 * hold the profiled entry count contributes an estimated footprint. Returns -1 when there is no pinned profile, a
	 * build's limit is too small, or the sum would overflow.
	 */
	static long parallelHashBuildBytesUpperBound(LmdbNativeKernelIr.Kernel kernel, NativeLmdbQuerySource source) {
		long bytes = 0;
		// The profile is fetched lazily at the first HashBuild, so kernels without builds return 0
		// without consulting the source.
		NativeLmdbQuerySource.IndexAccessProfile profile = null;
		for (LmdbNativeKernelIr.Node node : kernel.pipeline) {
			if (node instanceof LmdbNativeKernelIr.HashBuild build) {
				if (profile == null) {
					profile = source == null ? null : source.pinnedLmdbSweepProfile();
				}
				// A missing profile or a build whose maxRows cannot hold the profiled entries
				// makes the bound unknowable, reported as -1.
				if (profile == null || profile.entries() > build.maxRows) {
					return -1;
				}
				// Every build is priced at the same profiled entry count, with an empty profile
				// still priced as one row.
				long next = LmdbNativeHashJoin.estimateBuildBytes(Math.max(1L, profile.entries()),
						build.keyCols.length, build.payloadCols.length);
				// A saturated estimate or a sum that would pass Long.MAX_VALUE also yields -1
				// instead of wrapping negative.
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
		// For example route irKernel with reason r becomes
		// irKernel.enginePlanBridge[directLoweringReason=r].
		return lowered.planBridgeReason == null ? route
				: route + ".enginePlanBridge[directLoweringReason=" + lowered.planBridgeReason + "]";
	}

	/**
	 * Records, for each adjacency request, whether a Janino adjacency view backed it.
	 */
	private static void recordAdjacencyBindings(RowState row, LmdbNativeKernelBindings bindings,
			NativeLmdbQuerySource.NativeAdjacency[] views, String route) {
		// Nothing is recorded without a runtime plan or when the kernel requests no adjacencies.
		if (row.runtimePlan == null || bindings.adjacencies.length == 0) {
			return;
		}
		for (int i = 0; i < bindings.adjacencies.length; i++) {
			LmdbNativeKernelBindings.AdjacencyRequest request = bindings.adjacencies[i];
			// A null views array, a shorter array or a null entry all record that request as
			// unavailable.
			boolean used = views != null && i < views.length && views[i] != null;
			// The recorded label states the direction and whether key enumeration was needed, in
			// both the used and unavailable forms.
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
		/**
		 * The wrapped cursor, whose next and close calls run with the session attached.
		 */
		private final RowCursor delegate;
		/**
		 * Owned by this wrapper: it is closed exactly once, from close, after the delegate.
		 */
		private final LmdbFusedSipFactorizedRuntime.Session session;
		private final LmdbNativeRuntimePlan.Invocation runtimePlan;
		/**
		 * Counts rows actually returned; on close it becomes the session's materialization
		 * boundary.
		 */
		private long emittedRows;
		/**
		 * Makes close idempotent so session telemetry is published and the session closed only
		 * once.
		 */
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
			// A buffered packed terminal row needs no kernel fill, so the attach and detach of the
			// session is skipped for it.
			if (delegate instanceof KernelRowCursor kernel && kernel.hasBufferedTerminalRow()) {
				hasNext = kernel.next();
			} else {
				// The scope detaches the session when the call returns or throws, so it is only
				// visible during the delegate call.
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
			// A second close returns without touching the delegate or the session.
			if (closed) {
				return;
			}
			closed = true;
			Throwable failure = null;
			try {
				// The delegate close is run with the session attached, as its next calls were.
				try (LmdbFusedSipFactorizedRuntime.Scope ignored = LmdbFusedSipFactorizedRuntime.attach(session)) {
					delegate.close();
				}
			} catch (RuntimeException | Error problem) {
				failure = problem;
			} finally {
				// The finally block records, publishes and closes the session even when the
				// delegate close threw, and only then is that failure rethrown.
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
		/**
		 * The row whose slots and bound mask are overwritten for each packed row.
		 */
		private final RowState row;
		private final int[] columnSlots;
		/**
		 * The bound mask captured at construction; replace builds on it and clear restores it.
		 */
		private final long entryMask;
		/**
		 * True while slots hold a packed row, so clear resets them only once.
		 */
		private boolean active;

		private TerminalPackedRow(RowState row, int[] columnSlots) {
			this.row = row;
			this.columnSlots = columnSlots;
			this.entryMask = row.boundMask();
		}

		/**
		 * Returns null unless every rule holds, in which case the cursor falls back to
		 * bind-and-mark.
		 */
		static TerminalPackedRow prove(RowState row, int[] columnSlots) {
			if (!row.terminalKernelOutput) {
				return null;
			}
			long written = row.boundMask();
			for (int slot : columnSlots) {
				// Slots must be in range and below 64 for the long bitmask, unbound on entry, not
				// repeated, empty (-1) and without a summary cell; with slots {2,2} the second
				// sees bit 2 already set and fails.
				if (slot < 0 || slot >= row.slots.length || slot >= Long.SIZE || (written & (1L << slot)) != 0
						|| row.slots[slot] != -1L || row.summaryCell(slot) != null) {
					return null;
				}
				// Accumulating written bits is what rejects a duplicate slot across columns.
				written |= 1L << slot;
			}
			return new TerminalPackedRow(row, columnSlots);
		}

		void replace(long[] buffer, int offset) {
			// Starting from entryMask means bits from the previous packed row do not leak into
			// this one.
			long bound = entryMask;
			for (int column = 0; column < columnSlots.length; column++) {
				int slot = columnSlots[column];
				long id = buffer[offset + column];
				// Every column is written, including -1, so a slot left unbound by this row is
				// cleared from the previous row's value.
				row.slots[slot] = id;
				// For example entryMask 0b1, slots {2,5}, ids {10,-1} give bound 0b101 and a bound
				// count of 2.
				bound |= id == -1L ? 0 : (1L << slot);
			}
			row.boundMask = bound;
			row.view.slotsReplaced(Long.bitCount(bound));
			active = true;
		}

		/**
		 * Restores the entry state after the last packed row of a batch, before a refill and on
		 * close.
		 */
		void clear() {
			if (active) {
				active = false;
				// Packed slots were all empty when proved, so resetting them to -1 restores the
				// entry layout exactly.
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
		/**
		 * Owned by this cursor once constructed and closed in close.
		 */
		private final JaninoKernel kernel;
		/**
		 * The probe is closed after the adjacency views, at the end of close, before the hash
		 * reservation.
		 */
		private final NativeLmdbQuerySource.NativeProbe probe;
		private final LmdbNativeKernelScanner scanner;
		private final RowState row;
		private final LmdbNativeKernelHooks hooks;
		private final NativeLmdbQuerySource.NativeAdjacency[] views;
		private final int[] columnSlots;
		private final List<MaskedFilter> residualFilters;
		private final TerminalPackedRow terminalRow;
		/**
		 * Row-major buffer: column c of buffered row r is at r * columnSlots.length + c.
		 */
		private final long[] buffer;
		/**
		 * Maximum rows per fill: 256 for replay-safe plans and 1 otherwise.
		 */
		private final int fillRows;
		/**
		 * Rows in the current batch; bufferPos is the next one to serve, and equality means a
		 * refill is due.
		 */
		private int bufferRows;
		private int bufferPos;
		/**
		 * Row mark of the row returned by the previous next; rolled back on the next call or on
		 * close so bindings stay visible between calls.
		 */
		private int activeMark = -1;
		/**
		 * Guards the single publication of work counters.
		 */
		private boolean workPublished;
		private boolean closed;
		/**
		 * Released last in close; null when the kernel has no hash build.
		 */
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
			// Packed rows are used only without residual filters, since filters read the row state
			// that packing bypasses.
			this.terminalRow = residualFilters.isEmpty() ? TerminalPackedRow.prove(row, columnSlots) : null;
			this.hashReservation = hashReservation;
			this.fillRows = fillRows;
			// The first fill done during open is reused; otherwise a buffer is sized for fillRows
			// rows with at least one column.
			this.buffer = initialBuffer == null ? new long[Math.max(columnSlots.length, 1) * fillRows] : initialBuffer;
			// Starting bufferPos at 0 with initialRows means the first next serves the rows filled
			// during open.
			this.bufferRows = initialRows;
		}

		/**
		 * Returns the slot of the interpreter's contiguous distinct output when that output maps to a slot below 64
		 * that is unbound, not shared with another column, and backed by a source with canonical ids; -1 otherwise.
		 */
		private int distinctPartitionSlot() {
			// Only the interpreter tier reports a contiguous distinct output.
			if (!(kernel instanceof LmdbNativeKernelInterpreter interpreter)) {
				return -1;
			}
			int output = interpreter.contiguousDistinctOutput();
			// A negative or out-of-range output index means no distinct output.
			if (output < 0 || output >= columnSlots.length) {
				return -1;
			}
			int slot = columnSlots[output];
			// The slot must fit the 64-bit mask and be unbound on entry, otherwise it cannot
			// partition fresh values.
			if (slot < 0 || slot >= Long.SIZE || (row.boundMask() & (1L << slot)) != 0) {
				return -1;
			}
			// If another column writes the same slot, the output does not own it.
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
			// Only a backing source with canonical ids lets equal ids stand for equal values.
			return backing.hasCanonicalIds() ? slot : -1;
		}

		/**
		 * True when a packed terminal row can still be served from the buffer without a new fill.
		 */
		private boolean hasBufferedTerminalRow() {
			// Used by the fused wrapper to skip attaching the session for rows already buffered.
			return terminalRow != null && bufferPos < bufferRows;
		}

		@Override
		public boolean next() throws IOException {
			// A closed cursor reports exhaustion instead of failing.
			if (closed) {
				return false;
			}
			// Cancellation and the shared deadline are checked before any rollback or fill work.
			row.cancellation.check();
			LmdbNativeProbeDeadline.poll(0);
			// Undoes the previous row's bindings so the next row binds into the entry state.
			if (activeMark >= 0) {
				row.rollback(activeMark);
				activeMark = -1;
			}
			while (true) {
				// Batch exhausted: the packed state is cleared first so the row is back at its
				// entry state during the fill.
				if (bufferPos == bufferRows) {
					if (terminalRow != null) {
						terminalRow.clear();
					}
					try {
						// PlanFailure is turned into its IOException cause, matching next's
						// checked signature.
						bufferRows = LmdbNativeJaninoCodegen.fill(kernel, buffer, fillRows, route);
					} catch (LmdbNativeKernelBindings.PlanFailure problem) {
						throw problem.ioCause();
					}
					bufferPos = 0;
					// A zero-row fill ends the stream; the cursor stays open until close.
					if (bufferRows == 0) {
						return false;
					}
					KERNEL_ROWS.addAndGet(bufferRows);
				}
				while (bufferPos < bufferRows) {
					// Per-row polls receive the row index within the batch.
					row.cancellation.poll(bufferPos);
					LmdbNativeProbeDeadline.poll(bufferPos);
					int base = bufferPos * columnSlots.length;
					// Advanced before returning so the next call resumes at the following buffered
					// row.
					bufferPos++;
					if (terminalRow != null) {
						// Filter-free consumers cannot read partial state, so replacement is sufficient.
						// close() and terminal batch exhaustion own rollback.
						terminalRow.replace(buffer, base);
						return true;
					}
					// Marks the row state so a failed bind or rejecting filter can be undone to
					// exactly this point.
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
					// Residual filters run in list order and stop at the first rejection.
					for (int i = 0; ok && i < residualFilters.size(); i++) {
						ok = residualFilters.get(i).filter.accept(row);
					}
					if (ok) {
						// The accepted row's mark is held so its bindings stay in place until the
						// next call or close.
						activeMark = mark;
						return true;
					}
					// A rejected row's partial bindings are rolled back before trying the next
					// buffered row.
					row.rollback(mark);
				}
			}
		}

		@Override
		public void close() {
			// Idempotent; later calls neither release resources nor rethrow.
			if (closed) {
				return;
			}
			closed = true;
			// Row state is restored before resources are released, packed slots first, then the
			// last accepted row's bindings.
			if (terminalRow != null) {
				terminalRow.clear();
			}
			if (activeMark >= 0) {
				row.rollback(activeMark);
				activeMark = -1;
			}
			// Each resource is closed in its own try so one failure cannot skip the rest; failures
			// are merged through addFailure.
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
			// Work counters are published once, after the kernel has been closed, through the row's telemetry target.
			try {
				kernel.close();
				// Counters are read after kernel.close succeeds; if close throws, nothing is
				// published.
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
			// Adjacency views are closed by the bindings helper, which merges its failures into
			// the running one.
			failure = LmdbNativeKernelBindings.closeAdjacencies(views, failure);
			try {
				probe.close();
			} catch (RuntimeException | Error problem) {
				failure = addFailure(failure, problem);
			}
			try {
				// Returned to the query memory ledger only after the kernel and probe that used it
				// are closed.
				if (hashReservation != null) {
					hashReservation.close();
				}
			} catch (RuntimeException | Error problem) {
				failure = addFailure(failure, problem);
			}
			// Ends normally when every close succeeded.
			rethrowFailure(failure);
		}
	}

	/** Diagnostic counters for native-kernel activity. */
	static final AtomicLong DECLINED = new AtomicLong();
	/**
	 * Fused-aggregation mirrors: planned after tier selection, opened on success, rows summed from
	 * result sizes, declined on each fallback.
	 */
	static final AtomicLong AGG_PLANNED = new AtomicLong();
	static final AtomicLong AGG_OPENED = new AtomicLong();
	static final AtomicLong AGG_ROWS = new AtomicLong();
	static final AtomicLong AGG_DECLINED = new AtomicLong();

	/**
	 * Kernel-tier counters: {@code COMPILED_BINDS}/{@code INTERPRETED_BINDS} count row-kernel binds by tier and
	 * {@code AGG_COMPILED_BINDS}/{@code AGG_INTERPRETED_BINDS} do the same for fused-aggregation binds.
	 */
	static final AtomicLong COMPILED_BINDS = new AtomicLong();
	/**
	 * Counted by recordKernelBind from the route prefix.
	 */
	static final AtomicLong INTERPRETED_BINDS = new AtomicLong();
	static final AtomicLong AGG_COMPILED_BINDS = new AtomicLong();
	static final AtomicLong AGG_INTERPRETED_BINDS = new AtomicLong();

	/**
	 * Estimated rows per kernel open.
	 */
	private static final int ROWS_PER_OPEN_ESTIMATE = 4096;

	/** Rows filled per replay for replay-safe kernels. */
	private static final int FILL_ROWS = 256;

	/**
	 * Rows filled per replay: a full batch for replay-safe kernels, a single row otherwise.
	 */
	static int rowFillSize(boolean replaySafe) {
		// Plans whose encounter order cannot be replayed fill one row at a time; others fill 256.
		return replaySafe ? 256 : 1;
	}

	/**
	 * Publishes the kernel's work counters as runtime metrics on the EXPLAIN target.
	 */
	static void publishKernelWork(TupleExpr target, KernelWorkCounters counters) {
		// A kernel that reports no counters publishes nothing.
		if (counters == null) {
			return;
		}
		// Each counter becomes a named runtime metric on the target.
		LmdbNativeExplain.addRuntimeMetric(target, "nativeIrPagesVisitedActual", counters.pagesVisited());
		LmdbNativeExplain.addRuntimeMetric(target, "nativeIrPagesSkippedActual", counters.pagesSkipped());
		LmdbNativeExplain.addRuntimeMetric(target, "nativeIrRootsVisitedActual", counters.rootsVisited());
		LmdbNativeExplain.addRuntimeMetric(target, "nativeIrNeighborValuesCopiedActual",
				counters.neighborValuesCopied());
		LmdbNativeExplain.addRuntimeMetric(target, "nativeIrContextValuesCopiedActual", counters.contextValuesCopied());
		LmdbNativeExplain.addRuntimeMetric(target, "nativeIrBindEvaluationsActual", counters.bindEvaluations());
		LmdbNativeExplain.addRuntimeMetric(target, "nativeIrValueFilterEvaluationsActual",
				counters.valueFilterEvaluations());
		LmdbNativeExplain.addRuntimeMetric(target, "nativeIrOptionalArmOpensActual", counters.optionalArmOpens());
		LmdbNativeExplain.addRuntimeMetric(target, "nativeIrOptionalArmReplaysActual", counters.optionalArmReplays());
		LmdbNativeExplain.addRuntimeMetric(target, "nativeIrOptionalCacheBypassesActual",
				counters.optionalCacheBypasses());
		LmdbNativeExplain.addRuntimeMetric(target, "nativeIrScanOpensActual", counters.scanOpens());
	}

	/**
	 * Resets every kernel and lowering counter plus the per-shape open counts, so compile demand
	 * estimates restart from zero.
	 */
	static void resetMetrics() {
		PLANNED.set(0);
		OPENED.set(0);
		KERNEL_ROWS.set(0);
		DECLINED.set(0);
		AGG_PLANNED.set(0);
		AGG_OPENED.set(0);
		AGG_ROWS.set(0);
		AGG_DECLINED.set(0);
		COMPILED_BINDS.set(0);
		INTERPRETED_BINDS.set(0);
		AGG_COMPILED_BINDS.set(0);
		AGG_INTERPRETED_BINDS.set(0);
		LmdbNativeKernelLowering.HAVING_SINKS.set(0);
		LmdbNativeKernelLowering.BIND_HOOK_LOWERINGS.set(0);
		LmdbNativeKernelLowering.CONTEXT_COLUMN_LOWERINGS.set(0);
		LmdbNativeKernelLowering.OUTPUT_MODS_LOWERINGS.set(0);
		LmdbNativeKernelLowering.HASH_JOIN_LOWERINGS.set(0);
		LmdbNativeKernelLowering.WCOJ_LOWERINGS.set(0);
		LmdbNativeKernelLowering.ROW_EXISTS_LOWERINGS.set(0);
		LmdbNativeKernelLowering.AGG_RESIDUAL_LOWERINGS.set(0);
		// Clearing the shape counter makes the next open of any shape count as its first.
		SHAPE_OPENS.clear();
	}

	/**
	 * Attributes one kernel bind to its tier by route prefix ({@code irAggregate*} for fused aggregation,
	 * {@code irKernel*} for row kernels; everything else stays uncounted).
	 */
	static void recordKernelBind(String route, JaninoKernel kernel) {
		// The interpreter tier is recognised by type; anything else counts as compiled.
		boolean interpreted = kernel instanceof LmdbNativeKernelInterpreter;
		// irAggregate is tested first; a route such as irKernelDistinctInterpreted with an
		// interpreter increments INTERPRETED_BINDS.
		if (route.startsWith("irAggregate")) {
			(interpreted ? AGG_INTERPRETED_BINDS : AGG_COMPILED_BINDS).incrementAndGet();
		} else if (route.startsWith("irKernel")) {
			(interpreted ? INTERPRETED_BINDS : COMPILED_BINDS).incrementAndGet();
		}
	}
	/**
	 * Per-shape open counts; each compile attempt receives opens times 4096 as its observed rows.
	 */
	private static final LmdbNativeShapeCounter SHAPE_OPENS = new LmdbNativeShapeCounter();

	/**
	 * PREFER tries parallel and falls through to serial, REQUIRE returns null when parallel does
	 * not open, DISABLE skips the parallel attempt.
	 */
	private enum ParallelExecution {
		PREFER,
		REQUIRE,
		DISABLE
	}

	/**
	 * AUTO uses the compiled tier when available and the interpreter otherwise, and may also fall
	 * back to the interpreter when compilation yields no kernel and warmup is enabled.
	 */
	private enum KernelTier {
		AUTO,
		COMPILED,
		INTERPRETED
	}

	private static void publishStructuralOperator(TupleExpr target,
			LmdbNativeKernelIr.Requirements requirements) {
		// Type matrices take precedence; a kernel with neither requirement leaves the metric
		// unset.
		if (requirements.typeMatrices > 0) {
			LmdbNativeExplain.setRuntimeMetric(target, "nativeIrSelectedOperatorActual",
					"TypeMatrixAggregate");
		} else if (requirements.nodeDomainIntersections > 0) {
			LmdbNativeExplain.setRuntimeMetric(target, "nativeIrSelectedOperatorActual",
					"EnumerateNodeDomainIntersection");
		}
	}

	/**
	 * Plans with fewer than two scan-like leaves are declined before any session is created.
	 */
	static RowCursor tryOpenRows(SlotPlan arg, RowState row, TupleExpr originalExpr) throws IOException {
		if (!hasFusionOpportunity(arg)) {
			LmdbNativeAttemptMetrics.recordDecline(originalExpr, "irKernel", "no-fusion-opportunity");
			return null;
		}
		// The streaming entry prefers parallel, lets the tier be chosen automatically and accepts
		// either wildcard family.
		return openWithFusedRuntime(arg, row, () -> tryOpenRows(arg, row, originalExpr, false, null, null,
				ParallelExecution.PREFER, KernelTier.AUTO));
	}

	static LmdbNativeStrategyProposal<RowCursor> proposeRows(SlotPlan arg, RowState row,
			TupleExpr originalExpr, boolean interpreted) {
		// Serial proposal for the ordinary bound-predicate family in the requested tier.
		return proposeRows(arg, row, originalExpr, ParallelExecution.DISABLE,
				interpreted ? KernelTier.INTERPRETED : KernelTier.COMPILED, false);
	}

	static LmdbNativeStrategyProposal<RowCursor> proposeWildcardRows(SlotPlan arg, RowState row,
			TupleExpr originalExpr, boolean interpreted) {
		// Declines early when the plan has no wildcard or the source cannot offer wildcard views.
		if (!wildcardIrCandidate(arg) || !row.source.mayHaveWildcardViews()) {
			LmdbNativeAttemptMetrics.captureDecline(rowRoute(interpreted, false, true),
					"No eligible wildcard-view input for this source and shape");
			return null;
		}
		return proposeRows(arg, row, originalExpr, ParallelExecution.DISABLE,
				interpreted ? KernelTier.INTERPRETED : KernelTier.COMPILED, true);
	}

	static LmdbNativeStrategyProposal<RowCursor> proposeParallelRows(SlotPlan arg, RowState row,
			TupleExpr originalExpr, boolean interpreted) {
		// Needs parallel row kernels, parallel pipelines and at least two proposal workers.
		if (!rowParallelProposalEnabled()) {
			LmdbNativeAttemptMetrics.captureDecline(parallelRowRoute(interpreted, false),
					"Parallel row kernels require enabled pipelines and at least two configured workers");
			return null;
		}
		// A null family lets the parallel proposal accept either wildcard family.
		return proposeRows(arg, row, originalExpr, ParallelExecution.REQUIRE,
				interpreted ? KernelTier.INTERPRETED : KernelTier.COMPILED, null);
	}

	private static LmdbNativeStrategyProposal<RowCursor> proposeRows(SlotPlan arg, RowState row,
			TupleExpr originalExpr, ParallelExecution parallelExecution, KernelTier requestedTier,
			Boolean wildcardFamily) {
		// Only an explicit TRUE selects the wildcard tag; null and false use the ordinary tag.
		boolean wildcard = Boolean.TRUE.equals(wildcardFamily);
		boolean interpretedTier = requestedTier == KernelTier.INTERPRETED;
		String tag = parallelExecution == ParallelExecution.REQUIRE
				? parallelRowRoute(interpretedTier, false)
				: rowRoute(interpretedTier, false, wildcard);
		if (!hasFusionOpportunity(arg)) {
			LmdbNativeAttemptMetrics.captureDecline(tag, "The compiled input has no operator fusion opportunity");
			LmdbNativeAttemptMetrics.recordDecline(originalExpr, "irKernel", "no-fusion-opportunity");
			return null;
		}
		// The interpreter tier checks its own switch; the compiled tier checks admission, which is
		// the global codegen switch.
		boolean tierAvailable =
				interpretedTier ? LmdbNativeKernelInterpreter.enabled() : janinoAdmitted(arg);
		if (!tierAvailable) {
			LmdbNativeAttemptMetrics.captureDecline(tag, interpretedTier
					? "Interpreted kernels are disabled"
					: "Compiled kernels are disabled or not admitted for the compiled terminal");
			// The feature-disabled record is written only when compiled was requested and the
			// interpreter is also off.
			if (requestedTier == KernelTier.COMPILED
					&& !LmdbNativeKernelInterpreter.enabled()) {
				if (row.runtimePlan != null) {
					row.runtimePlan.janinoDeclined("FEATURE_DISABLED[rdf4j.lmdb.janinoCodegen.enabled=false]");
				}
				LmdbNativeAttemptMetrics.recordDecline(originalExpr, "irKernel", "disabled");
			}
			return null;
		}
		// Parallel proposals below the work threshold are dropped without reserving workers.
		if (parallelExecution == ParallelExecution.REQUIRE
				&& !LmdbNativeParallelKernelRows.meetsWorkThreshold(arg.estimate(row))) {
			LmdbNativeAttemptMetrics.captureDecline(tag, "below-threshold");
			return null;
		}
		// Workers are quoted up front so the proposal's price reflects the grant; no grant means
		// no proposal.
		LmdbNativeParallelPipelines.TaskReservation reservation = parallelExecution == ParallelExecution.REQUIRE
				? LmdbNativeParallelPipelines.quoteTasks(true, parallelProposalWorkers()) : null;
		if (parallelExecution == ParallelExecution.REQUIRE && reservation == null) {
			return null;
		}
		// A serial proposal counts as one worker.
		int workers = reservation == null ? 1 : reservation.grantedWorkers();
		long boundMask = row.boundMask();
		LmdbNativeWork serialWork = arg.estimateWork(row, boundMask);
		LmdbNativeWork serialPlanning = LmdbNativeWork.planning(arg, row, boundMask);
		// Parallel work and planning are priced by dividing the serial bounds across the granted
		// workers.
		LmdbNativeWork work = parallelExecution == ParallelExecution.REQUIRE
				? parallelProposalWork(serialWork, workers) : serialWork;
		LmdbNativeWork planning = parallelExecution == ParallelExecution.REQUIRE
				? parallelProposalWork(serialPlanning, workers) : serialPlanning;
		// Only parallel proposals carry a fixed startup cost.
		LmdbNativeWork startup = parallelExecution == ParallelExecution.REQUIRE
				? parallelStartupWork()
				: LmdbNativeWork.ZERO;
		double rows = LmdbNativeWork.rowsOut(arg, row, boundMask);
		// Variable predicates are scanned only for the ordinary family on sources without wildcard views.
		boolean scanVariables = Boolean.FALSE.equals(wildcardFamily)
				&& (row.source == null || !row.source.mayHaveWildcardViews());
		// The opener runs only if this proposal is chosen, and it reuses the quoted reservation
		// instead of requesting a new one.
		LmdbNativeStrategyProposal<RowCursor> proposal =
				new LmdbNativeStrategyProposal<>(
				() -> openWithFusedRuntime(arg, row,
						() -> tryOpenRows(arg, row, originalExpr, false, null,
								null, null, scanVariables, parallelExecution, requestedTier,
								reservation, wildcardFamily)),
				work, startup, rows, tag, () -> {
				}).withPlanningWork(planning).withParallelReservation(reservation);
		// Ordinary-family proposals name the wildcard route of the same tier in their dominates
		// set; other proposals carry none.
		return Boolean.FALSE.equals(wildcardFamily)
				? proposal.withDominates(ordinaryKernelDominates(interpretedTier))
				: proposal;
	}

	static Set<String> ordinaryKernelDominates(boolean interpreted) {
		return Set.of(rowRoute(interpreted, false, true));
	}

	/**
	 * Boolean.parseBoolean treats only the text true, ignoring case, as enabled; any other value
	 * of the property disables the feature.
	 */
	static boolean distinctKernelEnabled() {
		return Boolean.parseBoolean(
				System.getProperty("rdf4j.lmdb.kernelDistinct.enabled", "true"));
	}

	static LmdbNativeStrategyProposal<RowCursor> proposeDistinctRows(SlotPlan arg, RowState row,
			TupleExpr originalExpr, int[] distinctSlots, boolean interpreted) {
		return proposeDistinctRows(arg, row, originalExpr, distinctSlots, interpreted, null);
	}

	static LmdbNativeStrategyProposal<RowCursor> proposeDistinctRows(SlotPlan arg, RowState row,
			TupleExpr originalExpr, int[] distinctSlots, boolean interpreted,
			LmdbNativeDistinctRowCostQuote.SharedInput pricing) {
		return proposeDistinctRows(arg, row, originalExpr, distinctSlots, ParallelExecution.DISABLE,
				interpreted ? KernelTier.INTERPRETED : KernelTier.COMPILED, pricing);
	}

	static LmdbNativeStrategyProposal<RowCursor> proposeParallelDistinctRows(SlotPlan arg,
			RowState row, TupleExpr originalExpr, int[] distinctSlots, boolean interpreted) {
		return proposeParallelDistinctRows(arg, row, originalExpr, distinctSlots, interpreted, null);
	}

	static LmdbNativeStrategyProposal<RowCursor> proposeParallelDistinctRows(SlotPlan arg,
			RowState row, TupleExpr originalExpr, int[] distinctSlots, boolean interpreted,
			LmdbNativeDistinctRowCostQuote.SharedInput pricing) {
		if (!rowParallelProposalEnabled()) {
			return null;
		}
		return proposeDistinctRows(arg, row, originalExpr, distinctSlots,
				ParallelExecution.REQUIRE,
				interpreted ? KernelTier.INTERPRETED : KernelTier.COMPILED, pricing);
	}

	private static LmdbNativeStrategyProposal<RowCursor> proposeDistinctRows(SlotPlan arg,
			RowState row,
			TupleExpr originalExpr, int[] distinctSlots, ParallelExecution parallelExecution,
			KernelTier requestedTier, LmdbNativeDistinctRowCostQuote.SharedInput pricing) {
		// The property is read on every proposal, so changing it affects later proposals without a
		// restart.
		if (!distinctKernelEnabled()) {
			LmdbNativeAttemptMetrics.recordDecline(originalExpr, "irKernelDistinct", "disabled");
			return null;
		}
		// Without distinct slots this is an ordinary row plan, so no distinct proposal is made.
		if (distinctSlots == null || distinctSlots.length == 0
				|| !hasFusionOpportunity(arg)) {
			return null;
		}
		boolean interpretedTier = requestedTier == KernelTier.INTERPRETED;
		if (interpretedTier ? !LmdbNativeKernelInterpreter.enabled()
				: !janinoAdmitted(arg)) {
			// As with rows, the disabled decline is recorded only when compiled was requested and
			// the interpreter is also off.
			if (requestedTier == KernelTier.COMPILED
					&& !LmdbNativeKernelInterpreter.enabled()) {
				LmdbNativeAttemptMetrics.recordDecline(originalExpr, "irKernelDistinct",
						"disabled");
			}
			return null;
		}
		// Tags split by parallelism and tier, for example irKernelDistinctParallelInterpreted.
		String tag = parallelExecution == ParallelExecution.REQUIRE
				? interpretedTier
						? "irKernelDistinctParallelInterpreted" : "irKernelDistinctParallel"
				: interpretedTier ? "irKernelDistinctInterpreted" : "irKernelDistinct";
		if (parallelExecution == ParallelExecution.REQUIRE
				&& !LmdbNativeParallelKernelRows.meetsWorkThreshold(arg.estimate(row))) {
			LmdbNativeAttemptMetrics.captureDecline(tag, "below-threshold");
			return null;
		}
		// Same worker quote as the row proposals: a null grant drops the parallel proposal.
		LmdbNativeParallelPipelines.TaskReservation reservation = parallelExecution == ParallelExecution.REQUIRE
				? LmdbNativeParallelPipelines.quoteTasks(true, parallelProposalWorkers()) : null;
		if (parallelExecution == ParallelExecution.REQUIRE && reservation == null) {
			return null;
		}
		int workers = reservation == null ? 1 : reservation.grantedWorkers();
		long boundMask = row.boundMask();
		// Uses the distinct-aware estimate, which can lower the bound when children only witness
		// existence.
		LmdbNativeWork serialWork = estimateDistinctWork(arg, row, boundMask, distinctSlots, false);
		LmdbNativeWork serialPlanning = estimateDistinctWork(arg, row, boundMask, distinctSlots, true);
		LmdbNativeWork work = parallelExecution == ParallelExecution.REQUIRE
				? parallelProposalWork(serialWork, workers) : serialWork;
		LmdbNativeWork planning = parallelExecution == ParallelExecution.REQUIRE
				? parallelProposalWork(serialPlanning, workers) : serialPlanning;
		LmdbNativeWork startup = parallelExecution == ParallelExecution.REQUIRE
				? parallelStartupWork()
				: LmdbNativeWork.ZERO;
		double rows = LmdbNativeWork.rowsOut(arg, row, boundMask);
		return new LmdbNativeStrategyProposal<>(
				() -> openWithFusedRuntime(arg, row,
						() -> tryOpenRows(arg, row, originalExpr, false, distinctSlots, null,
								parallelExecution, requestedTier, reservation)),
				work, startup, rows, tag, () -> {
				}).withPlanningWork(planning).withParallelReservation(reservation)
				.withOptionalCostQuote(pricing == null
						? LmdbNativeDistinctRowCostQuote.quote(arg, row, distinctSlots,
						interpretedTier, workers)
						: pricing.quote(interpretedTier, workers));
	}

	private static LmdbNativeWork estimateDistinctWork(SlotPlan arg, RowState row, long boundMask,
			int[] distinctSlots, boolean planning) {
		// Non-join plans, and joins whose children cannot be priced, fall back to the plain
		// estimate.
		LmdbNativeWork full = planning ? LmdbNativeWork.planning(arg, row, boundMask)
				: arg.estimateWork(row, boundMask);
		if (!(arg instanceof MultiJoinPlan)) {
			return full;
		}
		SlotPlan[] children = ((MultiJoinPlan) arg).children;
		long retained = 0L;
		// Bitmask of the slots the distinct output keeps.
		for (int slot : distinctSlots) {
			retained |= 1L << slot;
		}
		// shared collects variables produced by more than one child; children A{x,y} and B{y,z}
		// give {y}.
		long seen = 0L;
		long shared = 0L;
		for (SlotPlan child : children) {
			long produced = child.producedMask();
			shared |= produced & seen;
			seen |= produced;
		}
		double prefixRows = 1.0;
		double low = 0.0;
		long mask = boundMask;
		for (SlotPlan child : children) {
			long produced = child.producedMask();
			// Variables that only this child introduces and that were not bound on entry.
			long introduced = produced & ~shared & ~boundMask;
			// A child is witness-only when it introduces nothing the distinct keeps and all its
			// other variables are already bound.
			boolean witnessOnly = introduced != 0L
					&& (introduced & retained) == 0L
					&& (produced & ~introduced & ~mask) == 0L;
			LmdbNativeWork childWork = planning
					? LmdbNativeWork.planning(child, row, mask)
					: child.estimateWork(row, mask);
			double childRows = LmdbNativeWork.rowsOut(child, row, mask);
			// Any unknown child work or rate abandons the refinement and returns the full
			// estimate.
			if (!childWork.known() || Double.isNaN(childRows)) {
				return full;
			}
			// With distinct {x}, A{x,y} multiplies prefix rows by its output and B{y,z} is a
			// witness adding 8 per prefix row.
			if (witnessOnly) {
				// A witness-only child still costs a fixed minimum per prefix row and does not multiply rows.
				low += prefixRows * 8.0;
			} else {
				low += childWork.low() * prefixRows;
				prefixRows *= childRows;
				// An overflowing prefix row count also falls back to the full estimate.
				if (!Double.isFinite(prefixRows)) {
					return full;
				}
			}
			// Later children are estimated with this child's variables counted as bound.
			mask |= produced;
		}
		// The full estimate caps the high edge; the witness-aware sum is the low edge.
		if (!full.known()) {
			return LmdbNativeWork.atLeast(low);
		}
		// The low edge is capped by the full high: a refined low of 2000 against full high 1000
		// gives between(1000, 1000).
		return LmdbNativeWork.between(Math.min(low, full.high()), full.high());
	}

	/** ORDER/LIMIT/OFFSET annotations folded into a row planner, consumed by the kernel top-K materializer. */
	static final class OrderedMods {
		/** Output slots compared in ORDER BY order. */
		final int[] orderSlots;

		/** per-order-slot direction */
		final boolean[] ascending;

		/** LIMIT/OFFSET window */
		final long limit;
		/**
		 * Number of leading ordered rows to skip before the limit window applies.
		 */
		final long offset;

		/** Whether the order comparator is strict. */
		final Boolean strictCompareUnused = null;
		/**
		 * Passed to the ordered lowering as its strict comparison flag.
		 */
		final boolean strictCompare;

		/**
		 * {@code true} = variable-predicate (wildcard) kernel family, {@code false} = bound-predicate family,
		 * {@code null} = either family is accepted.
		 */
		final Boolean wildcardFamily;

		/**
		 * Accepts either wildcard family.
		 */
		OrderedMods(int[] orderSlots, boolean[] ascending, long limit, long offset,
				boolean strictCompare) {
			this(orderSlots, ascending, limit, offset, strictCompare, null);
		}

		OrderedMods(int[] orderSlots, boolean[] ascending, long limit, long offset,
				boolean strictCompare, Boolean wildcardFamily) {
			this.orderSlots = orderSlots;
			this.ascending = ascending;
			this.limit = limit;
			this.offset = offset;
			this.strictCompare = strictCompare;
			this.wildcardFamily = wildcardFamily;
		}
	}

	@FunctionalInterface
	private interface RowCursorFactory {
		/**
		 * Defers opening so the fused runtime session is attached before the opener runs.
		 */
		RowCursor open() throws IOException;
	}

	static RowCursor tryOpenOrderedRows(SlotPlan arg, RowState row, TupleExpr originalExpr,
			int[] orderSlots, boolean[] orderAscending, long limit, long offset,
			boolean strictCompare) throws IOException {
		// Ordered entry preferring parallel with automatic tier and either family.
		return tryOpenOrderedRows(arg, row, originalExpr, orderSlots, orderAscending, limit, offset,
				strictCompare,
				ParallelExecution.PREFER, KernelTier.AUTO, null);
	}

	static RowCursor tryOpenOrderedRowsSerial(SlotPlan arg, RowState row, TupleExpr originalExpr,
			int[] orderSlots, boolean[] orderAscending, long limit, long offset,
			boolean strictCompare, boolean interpreted, boolean wildcard) throws IOException {
		// Serial ordered entry pinned to one tier and one wildcard family.
		return tryOpenOrderedRows(arg, row, originalExpr, orderSlots, orderAscending, limit, offset,
				strictCompare, ParallelExecution.DISABLE,
				interpreted ? KernelTier.INTERPRETED : KernelTier.COMPILED, wildcard);
	}

	/**
	 * Only a join whose children are all plain patterns is examined; any other shape reports that
	 * rows may stream.
	 */
	static boolean orderedRowsMayStream(SlotPlan arg, long boundMask, int[] orderSlots) {
		if (arg instanceof MultiJoinPlan) {
			MultiJoinPlan join = (MultiJoinPlan) arg;
			for (SlotPlan child : join.children) {
				if (!(child instanceof PatternPlan)) {
					return true;
				}
			}
			// Slots the join produces that were not bound on entry.
			long emitted = arg.producedMask() & ~boundMask;
			for (int slot : orderSlots) {
				// For example children all patterns, produced {0,1,2}, bound {0} and order slot 2
				// gives false.
				if (slot >= 0 && slot < 64 && (emitted & (1L << slot)) != 0L) {
					return false;
				}
			}
		}
		return true;
	}

	private static RowCursor tryOpenOrderedRows(SlotPlan arg, RowState row, TupleExpr originalExpr,
			int[] orderSlots, boolean[] orderAscending, long limit, long offset,
			boolean strictCompare, ParallelExecution parallelExecution, KernelTier tier,
			Boolean wildcardFamily) throws IOException {
		// Both tiers disabled, or too few scan leaves, returns null without recording a decline.
		if (!hasFusionOpportunity(arg)
				|| (!LmdbNativeJaninoCodegen.enabled()
						&& !LmdbNativeKernelInterpreter.enabled())) {
			return null;
		}
		// Variable predicates are scanned only for an explicit bound-family request on a source
		// without wildcard views.
		boolean scanVariables = Boolean.FALSE.equals(wildcardFamily) && !row.source.mayHaveWildcardViews();
		// Ordering, window and family travel in OrderedMods, and tryOpenRowsAttempt chooses
		// ordered lowering from it.
		return openWithFusedRuntime(arg, row,
				() -> tryOpenRows(arg, row, originalExpr, false, null,
						new OrderedMods(orderSlots, orderAscending, limit, offset,
								strictCompare, wildcardFamily), null, scanVariables,
						parallelExecution, tier, null));
	}

	/**
	 * Carries a refused hash build out of an attempt so that it can be retried with hash joins suppressed.
	 */
	private static final class SerialHashBuildRefusal extends RuntimeException {
		private static final long serialVersionUID = 1L;

		SerialHashBuildRefusal(KernelRuntime.HashBuildRefusedException cause) {
			// The refusal is kept as the cause so serialTerminalFailure can still find control
			// signals in it.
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
		// The first attempt normally runs with suppressHash false; the catch below allows one
		// retry.
		try {
			return tryOpenRowsAttempt(plan, row, originalExpr, preferScans, distinctSlots, ordered, scanPredicates,
					scanVariablePredicates, parallelExecution, requestedTier, quotedReservation, wildcardFamily,
					suppressHash);
		} catch (SerialHashBuildRefusal refused) {
			// A cancellation, deadline or real failure in the refusal's chain is rethrown instead
			// of retrying.
			Throwable terminal = serialTerminalFailure(refused);
			if (terminal != null) {
				rethrowFailure(terminal);
			}
			// Pending cancellation or an elapsed deadline is surfaced before starting a second
			// attempt.
			row.cancellation.check();
			LmdbNativeProbeDeadline.poll(0);
			if (suppressHash) {
				// Existing comment aside, this keeps the retry count at one.
				throw refused; // already retried with hash joins suppressed
			}
			// Retries once with hash joins suppressed; a second refusal reaches the check above
			// and propagates.
			return tryOpenRows(plan, row, originalExpr, preferScans, distinctSlots, ordered, scanPredicates,
					scanVariablePredicates, parallelExecution, requestedTier, quotedReservation, wildcardFamily, true);
		}
	}

	private static RowCursor tryOpenRowsAttempt(SlotPlan plan, RowState row, TupleExpr originalExpr, boolean preferScans,
			int[] distinctSlots, OrderedMods ordered, Set<Long> scanPredicates, boolean scanVariablePredicates,
			ParallelExecution parallelExecution,
			KernelTier requestedTier, LmdbNativeParallelPipelines.TaskReservation quotedReservation, Boolean wildcardFamily,
			boolean suppressHash) throws IOException {
		// Resources below are closed by the finally block while non-null; each is nulled once a
		// cursor owns it.
		JaninoKernel kernel = null;
		NativeLmdbQuerySource.NativeProbe probe = null;
		NativeLmdbQuerySource.NativeAdjacency[] views = null;
		LmdbNativeKernelHooks hooks = null;
		LmdbNativeKernelScanner scanner = null;
		LmdbQueryMemoryManager.Reservation hashReservation = null;
		// Set just before binding; after that, failures without a control cause propagate instead
		// of becoming declines.
		boolean executionStarted = false;
		// True only around the parallel open, so its failures propagate unchanged.
		boolean parallelAttempt = false;
		// Set before any recursive attempt, so failures from it propagate instead of being turned
		// into a decline here.
		boolean nestedAttemptStarted = false;
		// The failure being thrown out of the try; the finally block merges cleanup failures into
		// it.
		Throwable primaryFailure = null;
		// The cursor about to be returned; closed in finally if cleanup fails or a cancellation is
		// pending.
		RowCursor retainedCursor = null;
		try {
			// Ordered lowering takes precedence over distinct, and distinct over plain rows; only
			// ordered and plain lowering receive suppressHash.
			LmdbNativeKernelLowering.Lowered semantic = ordered != null
					? LmdbNativeKernelLowering.lowerOrderedRows(plan, row, preferScans, ordered.orderSlots,
							ordered.ascending, ordered.limit, ordered.offset, ordered.strictCompare, scanPredicates,
							scanVariablePredicates, suppressHash)
				: distinctSlots != null
				? LmdbNativeKernelLowering.lowerDistinctRows(plan, row, originalExpr, preferScans, distinctSlots,
							scanPredicates, scanVariablePredicates)
				: LmdbNativeKernelLowering.lowerRows(plan, row, originalExpr, preferScans, scanPredicates,
						scanVariablePredicates, suppressHash);
			// A null lowering means the plan shape is not expressible as a kernel.
			if (semantic == null) {
				// Ordered callers decline silently, without counters or runtime plan records.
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
				// The nested attempt runs with suppressHash true, which satisfies this check on
				// re-entry.
				nestedAttemptStarted = true;
				retainedCursor = tryOpenRows(plan, row, originalExpr, preferScans, distinctSlots, ordered,
						scanPredicates, scanVariablePredicates, parallelExecution, requestedTier, quotedReservation,
						wildcardFamily, true);
				return retainedCursor;
			}
			// Full kernel telemetry is compiled in only when a runtime plan will record it.
			LmdbNativeKernelLowering.Lowered lowered = semantic.withTelemetry(row.runtimePlan == null
					? LmdbNativeKernelIr.Kernel.TelemetryMode.NONE : LmdbNativeKernelIr.Kernel.TelemetryMode.FULL);
			boolean wildcardKernel = lowered.kernel.requirements.wildcardViews > 0;
			// A family request must match whether the lowered kernel uses wildcard views.
			if (wildcardFamily != null && wildcardFamily != wildcardKernel) {
				// Only a bound-family request that lowered to a wildcard kernel, not yet scanning
				// variables and with scan sources enabled, is retried; other mismatches return
				// null.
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
			// AUTO picks the interpreter only when compiled is unavailable; compile failures are
			// handled later.
			boolean interpretedTier = requestedTier == KernelTier.INTERPRETED
					|| (requestedTier == KernelTier.AUTO && !compiledAvailable);
			// A pinned compiled request never silently switches tier.
			if (requestedTier == KernelTier.COMPILED && !compiledAvailable) {
				// A wildcard kernel may still rebuild with variable predicates scanned.
				if (wildcardKernel && !scanVariablePredicates && LmdbNativeKernelLowering.scanSourcesEnabled()) {
					nestedAttemptStarted = true;
					retainedCursor = tryOpenRows(plan, row, originalExpr, false, distinctSlots, ordered,
							scanPredicates, true, parallelExecution, requestedTier, quotedReservation, wildcardFamily,
							suppressHash);
					return retainedCursor;
				}
				// The decline is attributed to the compiled route for this distinct and wildcard
				// shape.
				LmdbNativeAttemptMetrics.recordDecline(originalExpr, rowRoute(false, distinctSlots != null,
						wildcardKernel), "disabled");
				return null;
			}
			if (interpretedTier && !LmdbNativeKernelInterpreter.enabled()) {
				// Ordered callers again decline without any record.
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
			// Counted only after tier selection succeeded.
			PLANNED.incrementAndGet();
			// Kernels that cannot resume between fills cannot back a pull cursor, so they are
			// declined.
			if (!lowered.kernel.resumable) {
				DECLINED.incrementAndGet();
				LmdbNativeAttemptMetrics.recordDecline(originalExpr, "irKernel", "blocking-semantic-row");
				if (row.runtimePlan != null) {
					row.runtimePlan.janinoDeclined("NATIVE_GENERAL[route=irKernel,reason=blocking-semantic-row]");
				}
				return null;
			}
			String shapeKey = lowered.kernel.shapeKey();
			// Boolean.getBoolean reads a system property, so the debug line appears only when that
			// property is set to true.
			if (Boolean.getBoolean("rdf4j.lmdb.janinoCodegen.debug")) {
				System.err.println("[ir-kernel] shape " + shapeKey);
			}
			boolean interpretedExecution = interpretedTier;
			long observedRows = 0L;
			if (interpretedExecution) {
				// The interpreter returns null for pipelines containing nodes it does not support.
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
				// For example the third open of a shape reports 3 × 4096 = 12288 observed rows to
				// the compile decision.
				observedRows = opens * 4096L;
				// Compile declines are attributed to the parallel route under REQUIRE and to the
				// serial route otherwise.
				String compileRoute = parallelExecution == ParallelExecution.REQUIRE
						? parallelRowRoute(false, distinctSlots != null)
						: rowRoute(false, distinctSlots != null, lowered.kernel.requirements.wildcardViews > 0);
				// The emitter is passed as a supplier, so source text is produced only if the
				// compile attempt asks for it.
				LmdbNativeJaninoCodegen.KernelAttempt compileAttempt = LmdbNativeJaninoCodegen.kernelAttempt(
						shapeKey, lowered.kernel.className(),
						() -> LmdbNativeKernelEmitter.emit(lowered.kernel), observedRows, compileRoute);
				// A null kernel means no compiled kernel is available for this attempt.
				kernel = compileAttempt.kernel();
				// AUTO falls back to the interpreter when no compiled kernel is available and warmup is enabled.
				if (kernel == null && requestedTier == KernelTier.AUTO
						&& LmdbNativeKernelInterpreter.warmupEnabled()) {
					kernel = LmdbNativeKernelInterpreter.forRows(lowered.kernel);
					// Execution tier is updated so routes and worker factories reflect the
					// interpreter actually used.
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
			// The route follows the tier actually executed, which under AUTO can differ from the
			// requested one.
			String route = rowRoute(interpretedExecution, distinctSlots != null,
					lowered.kernel.requirements.wildcardViews > 0);
			String pathTag = route;
			// Effectively final copies captured by the worker kernel factory lambda.
			long observedRowsForVariants = observedRows;
			boolean interpretedVariants = interpretedExecution;
			NativeExecutionPhaseEvent.kernelInput(lowered.kernel, lowered.bindings, row.cancellation);
			// From here the probe exists, so any early return or failure leaves it to the finally
			// block.
			probe = row.source.newProbe(row.cursorCancellation());
			LmdbNativeKernelBindings.VariablePredicateViews variableViews =
					LmdbNativeKernelBindings.requestVariablePredicateViews(lowered.bindings, probe);
			// A null result means a variable-predicate view could not be obtained.
			if (variableViews == null) {
				// Without variable-predicate views, rebuild with variable predicates scanned.
				if (!preferScans && !scanVariablePredicates
						&& LmdbNativeKernelLowering.scanSourcesEnabled()) {
					// Probe and kernel are released before recursing so only one attempt's
					// resources stay open, and nulled so finally does not close them twice.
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
				// Ordered callers get no decline records, but the DECLINED counter is still
				// incremented.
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
			// The partial request leaves null entries for adjacencies that could not be opened.
			views = lowered.bindings.requestAdjacenciesPartial(probe);
			int unavailable = 0;
			for (NativeLmdbQuerySource.NativeAdjacency view : views) {
				if (view == null) {
					unavailable++;
				}
			}
			NativeLmdbQuerySource.NativeAdjacency[] completeViews = unavailable == 0 ? views : null;
			// Any unavailable view makes every request be recorded as unavailable, since complete
			// views are required.
			recordAdjacencyBindings(row, lowered.bindings, completeViews, "irKernel");
			if (completeViews == null) {
				// Some adjacencies are available: rebuild scanning only the predicates whose views failed.
				if (scanPredicates == null && !preferScans && unavailable < views.length
						&& LmdbNativeKernelLowering.mixedBindingEnabled()
						&& LmdbNativeKernelLowering.scanSourcesEnabled()) {
					// The predicates whose views failed become the scan set for the rebuild.
					Set<Long> failed = new HashSet<>();
					for (int i = 0; i < views.length; i++) {
						if (views[i] == null) {
							failed.add(lowered.bindings.adjacencies[i].predicate);
						}
					}
					// The partial views, probe and kernel stay open during the nested attempt and
					// are closed by this attempt's finally.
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
			// Domain arrays are bound for this row state; orderedInputsAvailable then checks their
			// sort order.
			LmdbNativeKernelBindings.BoundDomains domains = lowered.bindings.bindDomains(probe, row, route);
			if (!orderedInputsAvailable(lowered, views, domains)) {
				if (row.runtimePlan != null) {
					row.runtimePlan.janinoDeclined("BIND_INPUT_UNAVAILABLE[route=" + route + ",resource=orderedInput]");
				}
				DECLINED.incrementAndGet();
				return null;
			}
			// While set, any failure from the parallel open propagates without being downgraded to
			// a decline.
			parallelAttempt = parallelExecution != ParallelExecution.DISABLE;
			// Worker kernels are built per variant by the factory, with the interpreter as the row
			// fallback.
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
					// Join plans report the order derived for this row state; other plans report
					// themselves.
					SlotPlan[] actualOrder = plan instanceof MultiJoinPlan
							? ((MultiJoinPlan) plan).derivedPlan(row).order : new SlotPlan[] { plan };
					// Ordered parallel opens carry a ParallelTopK suffix on the activated route.
					row.runtimePlan.janinoActivated(
							activationRoute(route + (ordered == null ? "Parallel" : "ParallelTopK"),
									lowered),
							actualOrder);
					row.runtimePlan.activate(parallelRoute, actualOrder);
				}
				retainedCursor = parallel;
				return parallel;
			}
			// REQUIRE never falls back to the serial kernel.
			if (parallelExecution == ParallelExecution.REQUIRE) {
				return null;
			}
			// Hooks exist when the bindings or the kernel need them.
			hooks = lowered.bindings.needsHooks() || lowered.kernel.requirements.hooks
					? new LmdbNativeKernelHooks(row, lowered.bindings)
					: null;
			if (hooks != null) {
				LmdbNativeKernelIr.OutputMods mods = lowered.kernel.terminal.mods;
				// Strict comparison is set only for value-ordered output keys.
				if (mods.orderKeys != null && mods.valueOrder) {
					hooks.orderComparatorStrict(lowered.strictOrderCompare);
				}
			}
			scanner = lowered.kernel.requirements.scans > 0
					? new LmdbNativeKernelScanner(row, lowered.bindings.scanSites) : null;
			// Non-zero only when the pipeline contains HashBuild nodes.
			long hashBuildBytes = hashBuildBytesEstimate(lowered.kernel);
			if (hashBuildBytes > 0) {
				// A null reservation means the query memory ledger denied the bytes, and the
				// attempt declines.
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
			// The context gathers every bound input the kernel reads during fills.
			KernelContext kernelContext = lowered.bindings.context(views, domains, row, hooks, scanner,
					variableViews);
			if (hashReservation != null) {
				kernelContext.hashBuildMemory = new KernelRuntime.HashBuildMemory(hashReservation);
			}
			// Set before binding, so a failure during bind or fill without a control cause
			// propagates.
			executionStarted = true;
			LmdbNativeJaninoCodegen.bind(kernel, kernelContext, route);
			// Observe a cancellation that arrived before the kernel was bound.
			KernelRuntime.checkCancelled(kernelContext.cancellation);

			// With a hash build reserved, the first fill runs here so that a refused build can still be
			// retried serially before a cursor is handed out.
			int fillRows = rowFillSize(SlotPlan.encounterOrderReplaySafe(plan));
			long[] initialBuffer = null;
			int initialRows = 0;
			// Only hash-build kernels pre-fill, so a refusal surfaces here and can be retried
			// serially before a cursor exists.
			if (hashReservation != null) {
				initialBuffer = new long[Math.max(lowered.bindings.columnEngineSlots.length, 1) * fillRows];
				try {
					initialRows = LmdbNativeJaninoCodegen.fill(kernel, initialBuffer, fillRows, route);
				} catch (KernelRuntime.HashBuildRefusedException refused) {
					// Wrapping marks the refusal for the retry in the tryOpenRows wrapper.
					throw new SerialHashBuildRefusal(refused);
				} catch (LmdbNativeKernelBindings.PlanFailure problem) {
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
			// The cursor takes ownership of kernel, probe, scanner, hooks, views and hash
			// reservation.
			KernelRowCursor cursor = new KernelRowCursor(
					kernel, probe, scanner, hooks, views, row, lowered.bindings.columnEngineSlots,
					lowered.bindings.residualFilters, hashReservation, route, fillRows, initialBuffer,
					initialRows);
			// Nulling the locals hands ownership to the cursor, so the finally block does not
			// close them.
			kernel = null;
			probe = null;
			scanner = null;
			hooks = null;
			views = null;
			hashReservation = null;
			retainedCursor = cursor;
			return cursor;
		} catch (SerialHashBuildRefusal refused) {
			// Propagated unchanged so the wrapper can retry with hash joins suppressed.
			primaryFailure = refused;
			throw refused;
		} catch (RuntimeException problem) {
			// Parallel and nested failures were already handled by their own attempt and are
			// rethrown as is.
			if (parallelAttempt || nestedAttemptStarted) {
				primaryFailure = problem;
				throw problem;
			}
			try {
				// Kernel validation failures are rethrown by the codegen helper rather than
				// declined.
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
			// Cancellation, deadline or a real failure inside a control chain ends the query
			// instead of declining.
			Throwable terminal = serialTerminalFailure(problem);
			if (terminal != null) {
				primaryFailure = terminal;
				rethrowFailure(terminal);
			}
			// Remaining failures before execution become a decline, so the caller can use another
			// path.
			DECLINED.incrementAndGet();
			if (row.runtimePlan != null) {
				row.runtimePlan.janinoDeclined(
						"RUNTIME_FAILURE[route=irKernel,type=" + problem.getClass().getName()
								+ ",message=" + problem.getMessage() + "]");
			}
			return null;
		} catch (IOException problem) {
			// I/O failures always propagate.
			primaryFailure = problem;
			throw problem;
		} catch (Error problem) {
			primaryFailure = problem;
			throw problem;
		} finally {
			Throwable failure = null;
			try {
				// Cleanup closes whatever is still owned here, in the same order the cursor's
				// close uses.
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
			// Cleanup failures are merged into the primary, which may make a real failure carried
			// by control primary instead.
			Throwable retainedFailure = addFailure(primaryFailure, failure);
			if (retainedFailure == null) {
				// With no failure so far, surface a pending cancellation or deadline.
				try {
					// Even with no failure, a pending cancellation or deadline is reported instead
					// of returning a result.
					row.cancellation.check();
					LmdbNativeProbeDeadline.poll(0);
				} catch (RuntimeException | Error problem) {
					retainedFailure = problem;
				}
			}
			if (retainedFailure != null && retainedCursor != null) {
				// A cursor that was about to be returned is closed, and its close failures merge
				// into the retained failure.
				retainedFailure = KernelRuntime.closeResource(retainedCursor, retainedFailure);
			}
			// If the merged failure is still the in-flight primary, that throw continues;
			// otherwise the new one is thrown, and null returns normally.
			if (primaryFailure == null || retainedFailure != primaryFailure) {
				rethrowFailure(retainedFailure);
			}
		}
	}

	private static RowCursor openWithFusedRuntime(SlotPlan arg, RowState row,
			RowCursorFactory factory) throws IOException {
		// Nested activations reuse the attached session instead of creating one.
		if (LmdbFusedSipFactorizedRuntime.currentOrNull() != null) {
			return factory.open();
		}
		// Only the outermost activation owns a session; nested ones reuse the attached one.
		LmdbFusedSipFactorizedRuntime.Session session =
				LmdbFusedSipFactorizedRuntime.create(System.identityHashCode(arg), row.runtimePlan != null);
		RowCursor cursor;
		try (LmdbFusedSipFactorizedRuntime.Scope ignored =
				LmdbFusedSipFactorizedRuntime.attach(session)) {
			// The scope detaches the session after opening; the wrapper reattaches it for each
			// later call.
			cursor = factory.open();
		} catch (IOException | RuntimeException | Error problem) {
			// On failure the session is published and closed before rethrowing, since no cursor
			// will own it.
			publishFusedTelemetry(row.runtimePlan, session);
			session.close();
			throw problem;
		}
		// A declined open releases the session immediately.
		if (cursor == null) {
			publishFusedTelemetry(row.runtimePlan, session);
			session.close();
			return null;
		}
		// The wrapper now owns the session and closes it when the cursor closes.
		return new FusedRuntimeRowCursor(cursor, session, row.runtimePlan);
	}

	static boolean hasFusionOpportunity(SlotPlan plan) {
		// For example Join(Pattern, Filter(Pattern)) counts two and qualifies, while a lone
		// PatternPlan counts one.
		return scanCount(plan, 0) > 1;
	}

	private static int scanCount(SlotPlan plan, int found) {
		// Once two leaves are found the count is final, so recursion stops early.
		if (found > 1) {
			return found;
		}
		if (plan instanceof PatternPlan || plan instanceof MultiValuePatternPlan
				|| plan instanceof PathPlan) {
			// Patterns, multi-value patterns and paths each count as one scan.
			return found + 1;
		}
		if (plan instanceof FilterPlan) {
			// Filters and extensions are transparent; their argument is counted.
			return scanCount(((FilterPlan) plan).arg, found);
		}
		if (plan instanceof ExtensionPlan) {
			return scanCount(((ExtensionPlan) plan).arg, found);
		}
		if (plan instanceof MultiJoinPlan) {
			int total = found;
			for (SlotPlan child : ((MultiJoinPlan) plan).children) {
				total = scanCount(child, total);
				// Children are visited until the running total passes one.
				if (total > 1) {
					return total;
				}
			}
			return total;
		}
		if (plan instanceof JoinPlan) {
			return scanCount(((JoinPlan) plan).right, scanCount(((JoinPlan) plan).left, found));
		}
		if (plan instanceof LeftJoinPlan) {
			return scanCount(((LeftJoinPlan) plan).right,
					scanCount(((LeftJoinPlan) plan).left, found));
		}
		if (plan instanceof UnionPlan) {
			return scanCount(((UnionPlan) plan).right, scanCount(((UnionPlan) plan).left, found));
		}
		if (plan instanceof MinusPlan) {
			return scanCount(((MinusPlan) plan).right, scanCount(((MinusPlan) plan).left, found));
		}
		// Any other plan type adds two, so it always qualifies as a fusion opportunity.
		return found + 2;
	}

	private static RowCursor tryOpenRows(SlotPlan arg, RowState row, TupleExpr originalExpr,
			boolean preferScans, int[] distinctSlots, OrderedMods ordered,
			ParallelExecution parallelExecution, KernelTier requestedTier) throws IOException {
		// No quoted reservation: the parallel path, if attempted, obtains its own workers.
		return tryOpenRows(arg, row, originalExpr, preferScans, distinctSlots, ordered,
				parallelExecution, requestedTier, null);
	}

	private static RowCursor tryOpenRows(SlotPlan arg, RowState row, TupleExpr originalExpr,
			boolean preferScans, int[] distinctSlots, OrderedMods ordered,
			ParallelExecution parallelExecution, KernelTier requestedTier,
			LmdbNativeParallelPipelines.TaskReservation quotedReservation) throws IOException {
		// No scan predicates and no variable scanning on the first attempt.
		return tryOpenRows(arg, row, originalExpr, preferScans, distinctSlots, ordered, null, false,
				parallelExecution, requestedTier, quotedReservation);
	}

	private static RowCursor tryOpenRows(SlotPlan arg, RowState row, TupleExpr originalExpr,
			boolean preferScans, int[] distinctSlots, OrderedMods ordered,
			Set<Long> scanPredicates, boolean scanVariablePredicates,
			ParallelExecution parallelExecution, KernelTier requestedTier,
			LmdbNativeParallelPipelines.TaskReservation quotedReservation) throws IOException {
		// Ordered opens take their family from OrderedMods; unordered opens accept either family.
		return tryOpenRows(arg, row, originalExpr, preferScans, distinctSlots, ordered,
				scanPredicates, scanVariablePredicates, parallelExecution, requestedTier,
				quotedReservation,
				ordered == null ? null : ordered.wildcardFamily);
	}

	private static RowCursor tryOpenRows(SlotPlan arg, RowState row, TupleExpr originalExpr,
			boolean preferScans, int[] distinctSlots, OrderedMods ordered,
			Set<Long> scanPredicates, boolean scanVariablePredicates,
			ParallelExecution parallelExecution, KernelTier requestedTier,
			LmdbNativeParallelPipelines.TaskReservation quotedReservation, Boolean wildcardFamily)
			throws IOException {
		// The first attempt never suppresses hash joins.
		return tryOpenRows(arg, row, originalExpr, preferScans, distinctSlots, ordered,
				scanPredicates, scanVariablePredicates, parallelExecution, requestedTier,
				quotedReservation,
				wildcardFamily, false);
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
		// Resources below are closed by the finally block while non-null; results do not keep any
		// of them.
		NativeLmdbQuerySource.NativeProbe probe = null;
		LmdbNativeKernelScanner scanner = null;
		JaninoKernel kernel = null;
		LmdbNativeKernelHooks hooks = null;
		NativeLmdbQuerySource.NativeAdjacency[] views = null;
		NativeLmdbQuerySource.NodeDomainIntersection[] nodeDomainIntersections = null;
		TypeMatrixContext[] typeMatrices = null;
		// Set only after serial results are copied, so work counters are published only for a
		// successful run.
		boolean publishWork = false;
		boolean parallelAttempt = false;
		// Once the kernel context is bound, runtime failures propagate instead of declining.
		boolean executionStarted = false;
		// Results about to be returned; closed in finally if cleanup fails, when they are
		// closeable.
		List<BindingSet> retainedResults = null;
		Throwable primaryFailure = null;
		try {
			// HAVING is recognised first so a supported condition can be fused into the kernel.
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
			LmdbNativeKernelLowering.Lowered lowered = semantic.withTelemetry(row.runtimePlan == null
					? LmdbNativeKernelIr.Kernel.TelemetryMode.NONE
					: LmdbNativeKernelIr.Kernel.TelemetryMode.FULL);
			boolean wildcardKernel = lowered.kernel.requirements.wildcardViews > 0;
			boolean compiledAvailable = LmdbNativeJaninoCodegen.enabled()
					&& (!wildcardKernel || LmdbNativeKernelIr.wildcardPredicatesEnabled());
			boolean interpretedTier = requestedTier == KernelTier.INTERPRETED
					|| requestedTier == KernelTier.AUTO && !compiledAvailable;
			// A pinned compiled request with unavailable codegen retries scanning variable
			// predicates instead of wildcard views.
			if (requestedTier == KernelTier.COMPILED && !compiledAvailable) {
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
			// Counted only after tier selection succeeded.
			AGG_PLANNED.incrementAndGet();
			String shapeKey = lowered.kernel.shapeKey();
			if (Boolean.getBoolean("rdf4j.lmdb.janinoCodegen.debug")) {
				System.err.println("[ir-aggregate] shape " + shapeKey);
			}
			long observedRows = 0L;
			boolean interpretedExecution = interpretedTier;
			// The interpreter returns null for aggregate pipelines with nodes it cannot run.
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
				// Same demand signal as rows: opens times 4096.
				observedRows = opens * 4096L;
				String compileRoute = parallelExecution == ParallelExecution.REQUIRE
						? parallelAggregateRoute(false, lowered.kernel.requirements)
						: aggregateRoute(false, lowered.kernel.requirements);
				LmdbNativeJaninoCodegen.KernelAttempt compileAttempt = LmdbNativeJaninoCodegen.kernelAttempt(shapeKey,
						lowered.kernel.className(), () -> LmdbNativeKernelEmitter.emit(lowered.kernel), observedRows,
						compileRoute);
				kernel = compileAttempt.kernel();
				// AUTO may still run the interpreter when no compiled kernel is available and
				// warmup is enabled.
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
			// Type-matrix and node-domain kernels get their own route names, even in the
			// interpreted tier.
			String route = aggregateRoute(interpretedExecution, lowered.kernel.requirements);
			String pathTag = route;
			long observedRowsForVariants = observedRows;
			NativeExecutionPhaseEvent.kernelInput(lowered.kernel, lowered.bindings, row.cancellation);
			// From here the probe exists and is closed by the finally block unless nulled.
			probe = row.source.newProbe(row.cursorCancellation());
			typeMatrices = LmdbNativeKernelBindings.requestTypeMatrices(lowered.bindings, probe, row);
			// A missing type matrix declines without a runtime plan record.
			if (typeMatrices == null) {
				LmdbNativeAttemptMetrics.recordDecline(explainTarget, route, "type-matrix-view-unavailable");
				AGG_DECLINED.incrementAndGet();
				return null;
			}
			// A missing node-domain intersection is declined with a runtime plan record.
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
			// A null views result takes the rebuild-or-decline branch after the variable-view
			// check.
			views = lowered.bindings.requestAdjacencies(probe);
			recordAdjacencyBindings(row, lowered.bindings, views, "irAggregate");
			LmdbNativeKernelBindings.VariablePredicateViews variableViews = LmdbNativeKernelBindings
					.requestVariablePredicateViews(lowered.bindings, probe);
			if (variableViews == null) {
				// Views are closed first and their failure rethrown; if that throws, probe and
				// kernel are still closed by finally.
				if (!preferScans && !scanVariablePredicates && LmdbNativeKernelLowering.scanSourcesEnabled()) {
					Throwable viewFailure = LmdbNativeKernelBindings.closeAdjacencies(views, null);
					views = null;
					rethrowFailure(viewFailure);
					probe.close();
					probe = null;
					kernel.close();
					kernel = null;
					// Rebuild scanning variable predicates; the flags make a second pass through
					// this branch impossible.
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
				AGG_DECLINED.incrementAndGet();
				return null;
			}
			if (views == null) {
				// Rebuild preferring scans for every source; preferScans true prevents looping.
				if (!preferScans && LmdbNativeKernelLowering.scanSourcesEnabled()) {
					probe.close();
					probe = null;
					kernel.close();
					kernel = null;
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
			// Domains are bound and then checked for the sort order the kernel requires.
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
			// Worker variants with an Emit terminal are interpreted as row kernels, all others as
			// aggregate kernels.
			WorkerKernelFactory workers = parallelExecution == ParallelExecution.DISABLE
					? null
					: workerKernelFactory(requestedTier, interpretedExecution, observedRowsForVariants,
							variant -> variant.terminal instanceof LmdbNativeKernelIr.Emit
									? LmdbNativeKernelInterpreter.forRows(variant)
									: LmdbNativeKernelInterpreter.forAggregate(variant),
							parallelRoute);
			// While set, failures from the parallel evaluation propagate unchanged.
			parallelAttempt = parallelExecution != ParallelExecution.DISABLE;
			List<BindingSet> parallel = parallelExecution == ParallelExecution.DISABLE
					? null
					: LmdbNativeParallelKernelAggregate.tryEvaluate(lowered, views, variableViews,
							nodeDomainIntersections, typeMatrices, domains, arg, row, emitter, explainTarget, workers,
							parallelRoute, quotedReservation);
			parallelAttempt = false;
			// Parallel results are complete, so counters and routes are recorded here and returned
			// directly.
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
			// The factory is non-null here because parallel was attempted; the first compile
			// decline from any worker is published.
			if (parallelExecution != ParallelExecution.DISABLE) {
				workers.publishDecline(explainTarget, row.runtimePlan);
			}
			// REQUIRE does not fall back to the serial kernel.
			if (parallelExecution == ParallelExecution.REQUIRE) {
				return null;
			}
			hooks = !lowered.bindings.needsHooks() && !lowered.kernel.requirements.hooks
					? null
					: new LmdbNativeKernelHooks(row, lowered.bindings);
			if (hooks != null) {
				// Unlike rows, strict order comparison is always applied when hooks exist.
				hooks.orderComparatorStrict(lowered.strictOrderCompare);
			}
			scanner = lowered.kernel.requirements.scans > 0
					? new LmdbNativeKernelScanner(row, lowered.bindings.scanSites)
					: null;
			KernelContext kernelContext = lowered.bindings.context(views, domains, row, hooks, scanner, variableViews)
					.withNodeDomainIntersections(nodeDomainIntersections)
					.withTypeMatrices(typeMatrices);
			// Set before binding: later failures without a control cause propagate.
			executionStarted = true;
			LmdbNativeJaninoCodegen.bind(kernel, kernelContext, route);
			KernelRuntime.checkCancelled(kernelContext.cancellation);
			// stride is the number of buffer slots per group row; the buffer holds 256 group rows.
			int stride = lowered.kernel.stride();
			long[] buffer = new long[stride * 256];
			// Effectively final copies captured by the anonymous row source.
			JaninoKernel acceptedKernel = kernel;
			LmdbNativeKernelHooks acceptedHooks = hooks;
			// Every group is pulled into memory before returning, refilling 256 rows at a time
			// until a fill returns zero; the query ledger is passed to the copy.
			List<BindingSet> results = NativeReplayBindingList.copy(new NativeReplayBindingList.BindingRows() {
				private int next;
				private int filled;

				@Override
				public BindingSet next() {
					if (next >= filled) {
						filled = LmdbNativeJaninoCodegen.fill(acceptedKernel, buffer, 256, route);
						next = 0;
						if (filled == 0) {
							return null;
						}
					}
					// Decodes the group row that starts at next × stride using the group layout.
					return emitter.kernelGroupRow(buffer, next++ * stride, lowered.bindings.groupLayout,
							acceptedHooks);
				}
			}, emitter, row.memoryScope.ledger(LmdbNativeHashJoin.queryMemory()));
			retainedResults = results;
			AGG_OPENED.incrementAndGet();
			AGG_ROWS.addAndGet(results.size());
			// Work counters are published by finally, after the kernel is closed.
			publishWork = true;
			// Records the structural operator for type matrices or node-domain intersections, if
			// any.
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
				primaryFailure = validationFailure;
				throw validationFailure;
			}
			// After binding, failures without a control cause propagate instead of declining.
			if (executionStarted && !hasControlCause(problem)) {
				if (problem instanceof IOException) {
					QueryEvaluationException propagated = new QueryEvaluationException(problem);
					primaryFailure = propagated;
					throw propagated;
				}
				primaryFailure = problem;
				throw (RuntimeException) problem;
			}
			// Control-derived terminal failures are thrown as they are when unchecked, wrapped
			// otherwise.
			Throwable terminalFailure = serialTerminalFailure(problem);
			if (terminalFailure != null) {
				primaryFailure = terminalFailure;
				if (terminalFailure instanceof Error error) {
					throw error;
				}
				if (terminalFailure instanceof RuntimeException runtimeException) {
					throw runtimeException;
				}
				QueryEvaluationException propagated = new QueryEvaluationException(terminalFailure);
				primaryFailure = propagated;
				throw propagated;
			}
			if (Boolean.getBoolean("rdf4j.lmdb.janinoCodegen.debug")) {
				System.err.println("[ir-aggregate] decline: exception " + problem);
			}
			// Remaining failures before execution decline, and the caller uses its interpreted
			// path.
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
			Throwable failure = null;
			try {
				// Same close order as rows, without a hash reservation step.
				if (hooks != null) {
					hooks.closeFilters();
				}
			} catch (RuntimeException | Error problem) {
				failure = problem;
			}
			try {
				if (kernel != null) {
					kernel.close();
					// Counters are read after close and only for a successful serial run.
					if (publishWork) {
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
			// Cleanup failures are merged into the primary failure.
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
			// Closeable results are closed when a failure is being reported; closeResource merges
			// its failures.
			if (retainedFailure != null && retainedResults instanceof AutoCloseable resource) {
				retainedFailure = KernelRuntime.closeResource(resource, retainedFailure);
			}
			// Rethrows only a failure other than the in-flight primary; null returns normally.
			if (primaryFailure == null || retainedFailure != primaryFailure) {
				rethrowFailure(retainedFailure);
			}
		}
	}

	/**
	 * System property that toggles kernel DISTINCT suppression.
	 */
	static final String DISTINCT_ENABLED_PROPERTY = "rdf4j.lmdb.kernelDistinct.enabled";

	/**
	 * Static utility; not instantiated.
	 */
	private LmdbNativeKernelExecution() {
	}

	/**
	 * Attempts to evaluate an aggregation through the native kernel path.
	 */
	static List<BindingSet> tryEvaluateAggregate(SlotPlan arg, RowState row, int[] groupSlots,
			AggregateSpec[] aggregates, NativeGroupIteration emitter, TupleExpr explainTarget,
			ValueExpr havingCondition) {
		// Default entry: prefer parallel, automatic tier, no fixed contexts.
		return tryEvaluateAggregate(arg, row, groupSlots, aggregates, emitter, explainTarget, havingCondition,
				ParallelExecution.PREFER, KernelTier.AUTO, false);
	}

	/**
	 * Aggregate evaluation that requires the parallel path.
	 */
	static List<BindingSet> tryEvaluateAggregateParallel(SlotPlan arg, RowState row, int[] groupSlots,
			AggregateSpec[] aggregates, NativeGroupIteration emitter, TupleExpr explainTarget,
			ValueExpr havingCondition, boolean interpreted, boolean allowFixedContexts) {
		// No quoted reservation; the parallel path quotes its own workers.
		return tryEvaluateAggregateParallel(arg, row, groupSlots, aggregates, emitter, explainTarget, havingCondition,
				interpreted, allowFixedContexts, null);
	}

	static List<BindingSet> tryEvaluateAggregateParallel(SlotPlan arg, RowState row, int[] groupSlots,
			AggregateSpec[] aggregates, NativeGroupIteration emitter, TupleExpr explainTarget,
			ValueExpr havingCondition, boolean interpreted, boolean allowFixedContexts,
			LmdbNativeParallelPipelines.TaskReservation quotedReservation) {
		// REQUIRE in a pinned tier; null when the parallel path does not produce results.
		return tryEvaluateAggregate(arg, row, groupSlots, aggregates, emitter, explainTarget, havingCondition,
				ParallelExecution.REQUIRE, interpreted ? KernelTier.INTERPRETED : KernelTier.COMPILED,
				allowFixedContexts, quotedReservation);
	}

	static List<BindingSet> tryEvaluateAggregateSerial(SlotPlan arg, RowState row, int[] groupSlots,
			AggregateSpec[] aggregates, NativeGroupIteration emitter, TupleExpr explainTarget,
			ValueExpr havingCondition, boolean interpreted, boolean allowFixedContexts) {
		// Serial only, in a pinned tier.
		return tryEvaluateAggregate(arg, row, groupSlots, aggregates, emitter, explainTarget, havingCondition,
				ParallelExecution.DISABLE, interpreted ? KernelTier.INTERPRETED : KernelTier.COMPILED,
				allowFixedContexts);
	}

	private static List<BindingSet> tryEvaluateAggregate(SlotPlan arg, RowState row, int[] groupSlots,
			AggregateSpec[] aggregates, NativeGroupIteration emitter, TupleExpr explainTarget,
			ValueExpr havingCondition, ParallelExecution parallelExecution, KernelTier tier, boolean allowFixedContexts) {
		// No quoted reservation.
		return tryEvaluateAggregate(arg, row, groupSlots, aggregates, emitter, explainTarget, havingCondition,
				parallelExecution, tier, allowFixedContexts, null);
	}

	private static List<BindingSet> tryEvaluateAggregate(SlotPlan arg, RowState row, int[] groupSlots,
			AggregateSpec[] aggregates, NativeGroupIteration emitter, TupleExpr explainTarget,
			ValueExpr havingCondition, ParallelExecution parallelExecution, KernelTier tier, boolean allowFixedContexts,
			LmdbNativeParallelPipelines.TaskReservation quotedReservation) {
		// A session already attached by an outer activation is reused, and its owner publishes and
		// closes it.
		LmdbFusedSipFactorizedRuntime.Session inherited = LmdbFusedSipFactorizedRuntime.currentOrNull();
		if (inherited != null) {
			// The first attempt neither prefers scans nor scans variable predicates.
			return tryEvaluateAggregate(arg, row, groupSlots, aggregates, emitter, explainTarget, havingCondition,
					false, false, parallelExecution, tier, allowFixedContexts, quotedReservation);
		}
		// Capped at the system property rdf4j.lmdb.native.fused.maxBytes, defaulting to 8L << 20 =
		// 8,388,608 bytes.
		LmdbFusedSipFactorizedRuntime.Session session = LmdbFusedSipFactorizedRuntime.create(
				System.identityHashCode(arg),
				Long.getLong("rdf4j.lmdb.native.fused.maxBytes", 8L << 20),
				row.runtimePlan != null);
		try (LmdbFusedSipFactorizedRuntime.Scope ignored = LmdbFusedSipFactorizedRuntime.attach(session)) {
			List<BindingSet> result = tryEvaluateAggregate(arg, row, groupSlots, aggregates, emitter, explainTarget,
					havingCondition, false, false, parallelExecution, tier, allowFixedContexts, quotedReservation);
			// The full result size is the materialization boundary; a decline records none.
			if (result != null) {
				session.recordMaterializationBoundary(result.size());
			}
			return result;
		} finally {
			// Published and closed whether the evaluation returned, declined or threw.
			publishFusedTelemetry(row.runtimePlan, session);
			session.close();
		}
	}

	static boolean wildcardIrCandidate(SlotPlan plan) {
		return LmdbWildcardPredicateBatch.containsWildcard(plan);
	}

	/**
	 * Whether the Janino compile tier is admitted; only the global codegen switch decides.
	 */
	static boolean janinoAdmitted(SlotPlan plan) {
		// The plan argument does not affect the result.
		return LmdbNativeJaninoCodegen.enabled();
	}

	private static String aggregateRoute(boolean interpreted, boolean wildcard) {
		// Wildcard routes are split by tier like the others.
		if (wildcard) {
			return interpreted ? "irAggregateWildcardInterpreted" : "irAggregateWildcard";
		}
		return interpreted ? "irAggregateInterpreted" : "irAggregate";
	}

	private static String aggregateRoute(boolean interpreted, LmdbNativeKernelIr.Requirements requirements) {
		// Route precedence is type matrix, then node-domain intersection, then wildcard, then
		// plain.
		if (requirements.typeMatrices > 0) {
			return interpreted ? "irAggregateTypeMatrixInterpreted" : "irAggregateTypeMatrix";
		}
		if (requirements.nodeDomainIntersections > 0) {
			return interpreted ? "irAggregateNodeDomainIntersectionInterpreted"
					: "irAggregateNodeDomainIntersection";
		}
		return aggregateRoute(interpreted, requirements.wildcardViews > 0);
	}

	private static String parallelAggregateRoute(boolean interpreted, LmdbNativeKernelIr.Requirements requirements) {
		// Parallel routes distinguish only type-matrix kernels.
		return requirements.typeMatrices > 0
				? interpreted ? "irAggregateTypeMatrixParallelInterpreted" : "irAggregateTypeMatrixParallel"
				: interpreted ? "irAggregateParallelInterpreted" : "irAggregateParallel";
	}

	/**
	 * The route an aggregate plan would take, for EXPLAIN; {@code null} when the plan is not admitted.
	 */
	static String aggregateRouteForExplanation(SlotPlan arg, RowState row, int[] groupSlots, AggregateSpec[] aggregates,
			ValueExpr havingCondition, boolean interpreted, boolean strictCompare, boolean allowFixedContexts) {
		// No explain target: admission declines are not recorded.
		return aggregateRouteForExplanation(arg, row, groupSlots, aggregates, havingCondition, interpreted,
				strictCompare, allowFixedContexts, null);
	}

	static String aggregateRouteForExplanation(SlotPlan arg, RowState row, int[] groupSlots, AggregateSpec[] aggregates,
			ValueExpr havingCondition, boolean interpreted, boolean strictCompare, boolean allowFixedContexts,
			TupleExpr explainTarget) {
		AggregateAdmission admission = aggregateAdmission(arg, row, groupSlots, aggregates, havingCondition,
				interpreted, strictCompare, allowFixedContexts, explainTarget);
		// The route only; the lowered plan is discarded.
		return admission == null ? null : admission.route();
	}

	/** Admission proves one lowered plan and attributes one execution route; it binds no source cursor. */
	record AggregateAdmission(String route, LmdbNativeKernelLowering.Lowered lowered, boolean interpreted) {
		boolean parallelWorkAdmitted(SlotPlan input, RowState row) {
			// Structural kernels skip the work threshold; others need enough estimated work to
			// justify workers.
			if (lowered.kernel.requirements.typeMatrices > 0
					|| lowered.kernel.requirements.nodeDomainIntersections > 0) {
				return true;
			}
			return LmdbNativeParallelKernelAggregate.meetsWorkThreshold(input.estimate(row));
		}

		NativeAggregatePhysicalPlan physicalPlan(SlotPlan input, RowState row, boolean parallel) {
			// Parallel plans use the proposal worker count; serial plans use one.
			return physicalPlan(input, row, parallel, parallel ? parallelProposalWorkers() : 1);
		}

		NativeAggregatePhysicalPlan physicalPlan(SlotPlan input, RowState row, boolean parallel, int workers) {
			// Only a single PatternPlan input with a one-node pipeline, no aggregate projections
			// and an Aggregate terminal gets a physical plan.
			if (!(input instanceof PatternPlan) || lowered.kernel.pipeline.size() != 1
					|| lowered.kernel.aggregateProjections != null
					|| !(lowered.kernel.terminal instanceof LmdbNativeKernelIr.Aggregate)) {
				return null;
			}
			LmdbNativeKernelIr.Node producer = lowered.kernel.pipeline.get(0);
			// The single producer must be a quad scan, adjacency-key enumeration or wildcard
			// enumeration.
			if (!(producer instanceof LmdbNativeKernelIr.ScanQuad)
					&& !(producer instanceof LmdbNativeKernelIr.EnumerateAdjKeys)
					&& !(producer instanceof LmdbNativeKernelIr.EnumerateWildcard)) {
				return null;
			}
			LmdbNativeKernelIr.Aggregate aggregate = (LmdbNativeKernelIr.Aggregate) lowered.kernel.terminal;
			boolean orderedEvents = false;
			if (parallel) {
				// In parallel, outputs of kind 11 whose reducer merge law is not ELIGIBLE_SAMPLE
				// need ordered events.
				for (int index = 0; index < aggregate.outputs.length; index++) {
					orderedEvents |= aggregate.outputs[index].kind == 11
							&& lowered.bindings.groupLayout.outs[index].spec.reducer.mergeLaw
									!= NativeReducerCapabilities.MergeLaw.ELIGIBLE_SAMPLE;
				}
			}
			// Streaming groups apply only to serial execution.
			boolean streaming = !parallel
					&& lowered.kernel.aggregateStateMode == LmdbNativeKernelIr.Kernel.AggregateStateMode.STREAMING_GROUPS;
			NativeTermAuthority authority = row.keyAuthority();
			// A key authority, when present, decides canonical keys; otherwise the source does.
			boolean canonicalKeys = authority == null ? row.source.hasCanonicalIds()
					: authority.supportsCanonicalTermKeys();
			// Retention is chosen in order: bounded events, streaming, retained groups for serial
			// bounded canonical groups, else resident state.
			NativeAggregatePhysicalPlan.Retention storage = orderedEvents
					? NativeAggregatePhysicalPlan.Retention.BOUNDED_EVENTS
					: streaming
							? NativeAggregatePhysicalPlan.Retention.STREAMING
							: !parallel && lowered.kernel.boundedGroups && canonicalKeys
									? NativeAggregatePhysicalPlan.Retention.RETAINED_GROUPS
									: NativeAggregatePhysicalPlan.Retention.RESIDENT_STATE;
			// Grouped, non-streaming aggregates without ordered events hash their groups.
			boolean hashing = !orderedEvents && aggregate.groupCols.length > 0 && !streaming;
			// Without group hashing, one distinct output is enough to require hashing; the loop
			// stops at the first such output.
			for (int index = 0; !hashing && !orderedEvents && index < aggregate.outputs.length; index++) {
				LmdbNativeKernelIr.AggregateOutput output = aggregate.outputs[index];
				// Distinct outputs hash in parallel, or serially when their distinct mode is HASH.
				hashing = output.isDistinctKind() && (parallel
						|| lowered.kernel.aggregateDistinctModes[index] == LmdbNativeKernelIr.Kernel.AggregateDistinctMode.HASH);
				hashing = hashing || output.kind == 11 && lowered.bindings.groupLayout.outs[index].spec.distinct;
			}
			// The storage choice is passed both to the plan and to its kernel input.
			return new NativeAggregatePhysicalPlan(input, storage,
					new NativeAggregateKernelInput(input, lowered, interpreted, parallel, workers, storage, hashing));
		}
	}

	/**
	 * Lowers the aggregate and picks its route; {@code null} when lowering declines.
	 */
	static AggregateAdmission aggregateAdmission(SlotPlan arg, RowState row, int[] groupSlots,
			AggregateSpec[] aggregates, ValueExpr havingCondition, boolean interpreted, boolean strictCompare,
			boolean allowFixedContexts, TupleExpr explainTarget) {
		// Admission lowers once without scan preferences, the same way the first runtime attempt
		// does.
		LmdbNativeKernelIr.Having having = LmdbNativeKernelLowering.recognizeHaving(havingCondition, aggregates);
		LmdbNativeKernelLowering.Lowered lowered = LmdbNativeKernelLowering.lowerAggregate(arg, row, groupSlots,
				aggregates, having, explainTarget, false, false, strictCompare, allowFixedContexts);
		if (lowered == null) {
			recordAggregateLoweringAdmissionDecline(row, explainTarget, interpreted, false, false);
			return null;
		}
		// For the compiled tier with wildcard views disabled, the aggregate is re-lowered with
		// variable predicates scanned.
		if (!interpreted && lowered.kernel.requirements.wildcardViews > 0
				&& !LmdbNativeKernelIr.wildcardPredicatesEnabled()
				&& LmdbNativeKernelLowering.scanSourcesEnabled()) {
			lowered = LmdbNativeKernelLowering.lowerAggregate(arg, row, groupSlots, aggregates, having, explainTarget,
					false, true, strictCompare, allowFixedContexts);
		}
		// A failed re-lowering is recorded with scanVariablePredicates true.
		if (lowered == null) {
			recordAggregateLoweringAdmissionDecline(row, explainTarget, interpreted, false, true);
			return null;
		}
		// The route is fixed from the lowered requirements and the requested tier.
		return new AggregateAdmission(aggregateRoute(interpreted, lowered.kernel.requirements), lowered, interpreted);
	}

	/**
	 * Records a strategy-admission lowering decline for EXPLAIN and, outside preview, for the runtime plan.
	 */
	private static void recordAggregateLoweringAdmissionDecline(RowState row, TupleExpr explainTarget,
			boolean interpreted, boolean preferScans, boolean scanVariablePredicates) {
		// Without an explain target nothing is recorded.
		if (explainTarget == null) {
			return;
		}
		String reason = "IR_AGGREGATE_LOWERING_DECLINED[phase=strategy-admission;preferScans=" + preferScans
				+ ";scanVariablePredicates=" + scanVariablePredicates + "]";
		LmdbNativeAttemptMetrics.recordDecline(explainTarget, interpreted ? "irAggregateInterpreted" : "irAggregate",
				reason);
		// The runtime plan record is skipped for interpreted admission and during strategy
		// preview.
		if (!interpreted && !LmdbNativeStrategyPreview.active() && row.runtimePlan != null) {
			row.runtimePlan.janinoDeclined(reason);
		}
	}

	private static String rowRoute(boolean interpreted, boolean distinct, boolean wildcard) {
		// Distinct takes precedence over wildcard in row route names.
		if (distinct) {
			return interpreted ? "irKernelDistinctInterpreted" : "irKernelDistinct";
		}
		if (wildcard) {
			return interpreted ? "irKernelWildcardInterpreted" : "irKernelWildcard";
		}
		return interpreted ? "irKernelInterpreted" : "irKernel";
	}

	private static String parallelRowRoute(boolean interpreted, boolean distinct) {
		// Parallel row routes have no wildcard variant.
		if (distinct) {
			return interpreted ? "irKernelDistinctParallelInterpreted" : "irKernelDistinctParallel";
		}
		return interpreted ? "irKernelParallelInterpreted" : "irKernelParallel";
	}

	static int parallelProposalWorkers() {
		// For example 8 configured threads and 4 maximum tasks give 4 workers.
		return Math.min(LmdbNativeParallelPipelines.configuredThreads(), LmdbNativeParallelPipelines.configuredMaxTasks());
	}

	/** Prices a parallel phase from its serial work bound. */
	static LmdbNativeWork parallelProposalWork(LmdbNativeWork serialWork) {
		return parallelProposalWork(serialWork, parallelProposalWorkers());
	}

	static LmdbNativeWork parallelProposalWork(LmdbNativeWork serialWork, int workers) {
		// Fewer than two workers or unknown serial work yields UNKNOWN rather than a parallel
		// price.
		if (workers < 2 || !serialWork.known()) {
			return LmdbNativeWork.UNKNOWN;
		}
		return LmdbNativeWork.between(LmdbNativeWork.parallelCost(serialWork.low(), workers),
				LmdbNativeWork.parallelCost(serialWork.high(), workers));
	}

	static LmdbNativeWork parallelStartupWork() {
		// Fixed startup charge added to every parallel proposal.
		return LmdbNativeWork.exact(LmdbNativeWork.parallelStartupCost());
	}

	static boolean aggregateParallelProposalEnabled() {
		// Aggregate parallel proposals need the aggregate switch, pipelines and at least two
		// workers.
		return LmdbNativeParallelKernelAggregate.enabled()
				&& LmdbNativeParallelPipelines.enabled()
				&& parallelProposalWorkers() >= 2;
	}

	private static boolean rowParallelProposalEnabled() {
		// Row parallel proposals need the row switch, pipelines and at least two workers.
		return LmdbNativeParallelKernelRows.enabled()
				&& LmdbNativeParallelPipelines.enabled()
				&& parallelProposalWorkers() >= 2;
	}

	/**
	 * The route of an opened kernel row cursor, looking through a fused runtime wrapper; {@code null} otherwise.
	 */
	static String openedRowRoute(RowCursor cursor) {
		// Looks through the fused wrapper; other cursor types report no route.
		if (cursor instanceof FusedRuntimeRowCursor fused) {
			return openedRowRoute(fused.delegate);
		}
		if (cursor instanceof KernelRowCursor kernel) {
			return kernel.route;
		}
		return null;
	}

	static int openedDistinctPartitionSlot(RowCursor cursor) {
		if (cursor instanceof FusedRuntimeRowCursor fused) {
			return openedDistinctPartitionSlot(fused.delegate);
		}
		// Returns -1 for non-kernel cursors and for kernels without a suitable distinct output.
		return cursor instanceof KernelRowCursor kernel ? kernel.distinctPartitionSlot() : -1;
	}

	/**
	 * Creates a per-worker kernel factory that compiles each variant and may fall back to the interpreter tier.
	 */
	private static WorkerKernelFactory workerKernelFactory(KernelTier requestedTier, boolean interpretedExecution,
			long observedRows, Function<LmdbNativeKernelIr.Kernel, JaninoKernel> interpreterTier, String route) {
		// A null route makes publishDecline a no-op.
		return new WorkerKernelFactory(requestedTier, interpretedExecution, observedRows, interpreterTier, route);
	}

	private static final class WorkerKernelFactory
			implements Function<LmdbNativeKernelIr.Kernel, JaninoKernel> {
		private final KernelTier requestedTier;
		private final boolean interpretedExecution;
		/**
		 * Demand signal passed to every variant's compile attempt.
		 */
		private final long observedRows;
		/**
		 * Used for interpreted execution and as the AUTO warmup fallback.
		 */
		private final Function<LmdbNativeKernelIr.Kernel, JaninoKernel> interpreterTier;
		private final String route;
		/**
		 * Holds the first compile decline seen by any worker thread.
		 */
		private final AtomicReference<String> declineReason = new AtomicReference<>();

		private WorkerKernelFactory(KernelTier requestedTier, boolean interpretedExecution,
				long observedRows, Function<LmdbNativeKernelIr.Kernel, JaninoKernel> interpreterTier,
				String route) {
			this.requestedTier = requestedTier;
			this.interpretedExecution = interpretedExecution;
			this.observedRows = observedRows;
			this.interpreterTier = interpreterTier;
			this.route = route;
		}

		@Override
		public JaninoKernel apply(LmdbNativeKernelIr.Kernel variant) {
			// Interpreted execution never compiles variants.
			if (interpretedExecution) {
				return interpreterTier.apply(variant);
			}
			// Each variant is compiled under its own shape key and class name.
			LmdbNativeJaninoCodegen.KernelAttempt attempt = LmdbNativeJaninoCodegen.kernelAttempt(variant.shapeKey(),
					variant.className(), () -> LmdbNativeKernelEmitter.emit(variant), observedRows, route);
			JaninoKernel kernel = attempt.kernel();
			// As in the serial path, AUTO with warmup falls back to the interpreter.
			if (kernel == null && requestedTier == KernelTier.AUTO
					&& LmdbNativeKernelInterpreter.warmupEnabled()) {
				kernel = interpreterTier.apply(variant);
			}
			if (kernel == null) {
				// compareAndSet keeps only the first decline reason across concurrent workers.
				declineReason.compareAndSet(null, attempt.declineReason());
			}
			return kernel;
		}

		private void publishDecline(TupleExpr target, LmdbNativeRuntimePlan.Invocation runtimePlan) {
			String reason = declineReason.get();
			// Publishes only when a route was given and some variant failed to obtain a kernel.
			if (route != null && reason != null) {
				LmdbNativeAttemptMetrics.recordDecline(target, route, reason);
				if (runtimePlan != null) {
					runtimePlan.janinoDeclined(reason);
				}
			}
		}
	}
}
