/*
 * Static helpers and small data structures called by generated query kernels: cancellation checks,
 * merging of close failures, memory-accounted hash tables, row sorting and top-k selection, and
 * column selection primitives for batch execution. Cancellation comes from a KernelCancellation
 * callback or a Runnable poll. The growable structures and the sorts run that poll every 1024
 * steps and between 1024-element copy chunks, so long loops can stop with a control exception. The
 * accounted structures reserve bytes from a MemoryAccount before each allocation and return the
 * new reservation if allocation or rehashing fails. They release an old array's bytes only after
 * the swap, and they give back everything they hold on close. The close helpers merge cleanup
 * failures into a primary failure so that a real failure wins over cancellation signals, while the
 * other throwables stay attached as suppressed.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation.codegen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.LongConsumer;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.sail.lmdb.LmdbQueryMemoryManager;
import org.eclipse.rdf4j.sail.lmdb.ValueIds;
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource;

/**
 * Runtime helpers called by Janino-generated kernels.
 */
@Experimental
@InternalUseOnly
public final class KernelRuntime {

	/**
	 * Sentinel that dateSortKey returns for ids it cannot encode. No encoded key can equal it,
	 * because an encoded key is a small non-negative field shifted into bits 32 and up, ORed with
	 * a non-negative int.
	 */
	public static final long SORT_KEY_ESCAPE = Long.MIN_VALUE;

	private KernelRuntime() {
	}

	/**
	 * Fills span for the position. When the span has one common context, that value is returned
	 * directly; otherwise the view resolves the context at offset itself.
	 */
	public static long contextInSpan(NativeLmdbQuerySource.RunView view, long dataset, long offset,
			NativeLmdbQuerySource.RunView.ContextSpan span) {
		view.contextSpan(dataset, offset, span);
		return span.hasCommonContext() ? span.commonContext() : view.contextInContextSpan(dataset, offset);
	}

	public static long contextInSpan(NativeLmdbQuerySource.NativeAdjacency.BoundRunCursor cursor, long offset,
			NativeLmdbQuerySource.RunView.ContextSpan span) {
		// If the cursor cannot describe a span at offset, span.set(offset + 1, -1L) overwrites it.
		// The following common-context test then reads state set by this call, not by an earlier
		// one.
		if (!cursor.contextSpan(offset, span)) {
			span.set(offset + 1, -1L);
		}
		return span.hasCommonContext() ? span.commonContext() : cursor.contextInContextSpan(offset);
	}

	public static long contextInSpan(NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor cursor, long offset,
			NativeLmdbQuerySource.RunView.ContextSpan span) {
		// Same handling as the BoundRunCursor overload, for a KeyRunCursor.
		if (!cursor.contextSpan(offset, span)) {
			span.set(offset + 1, -1L);
		}
		return span.hasCommonContext() ? span.commonContext() : cursor.contextInContextSpan(offset);
	}

	/** Capacity account that is charged before allocations. */
	@Experimental
	public interface MemoryAccount {
		/**
		 * Returns false instead of throwing when the bytes cannot be granted; callers that must
		 * fail use reserve instead.
		 */
		boolean tryReserve(long bytes);

		void release(long bytes);

		default void reserve(long bytes) {
			// A refused reservation becomes AllocationDeniedException, the control signal the
			// structures below use to unwind before they allocate.
			if (!tryReserve(bytes)) {
				throw new AllocationDeniedException();
			}
		}
	}

	/**
	 * Marks an internal control exception whose cleanup exceptions must remain independently visible.
	 */
	@Experimental
	@InternalUseOnly
	public interface SuppressionDisabledControl {
	}

	/**
	 * Memory account backed by a single ledger reservation that grows with each grant and shrinks
	 * with each release. A null ledger grants everything. After close, every request is refused
	 * and releases are ignored.
	 */
	@Experimental
	public static final class AggregateMemory implements MemoryAccount, AutoCloseable {
		private final LmdbQueryMemoryManager.QueryLedger ledger;
		private LmdbQueryMemoryManager.Reservation reservation;
		private boolean closed;

		private AggregateMemory(final LmdbQueryMemoryManager.QueryLedger ledger) {
			this.ledger = ledger;
		}

		public static AggregateMemory forLedger(final LmdbQueryMemoryManager.QueryLedger ledger) {
			return new AggregateMemory(ledger);
		}

		@Override
		public boolean tryReserve(final long bytes) {
			if (bytes < 0L) {
				throw new IllegalArgumentException("allocation size must not be negative");
			}
			// The closed check comes before the zero and null-ledger shortcuts, so a closed
			// account refuses even requests that would otherwise be free.
			if (closed) {
				return false;
			}
			// Zero-byte requests succeed without touching the ledger, and with no ledger there is
			// no budget to enforce.
			if (bytes == 0L) {
				return true;
			}
			if (ledger == null) {
				return true;
			}
			// A reservation drained to zero is dropped, so the next grant asks the ledger for a
			// fresh reservation instead of growing an empty one.
			if (reservation != null && reservation.bytes() == 0L) {
				reservation = null;
			}
			if (reservation == null) {
				// A null reservation from the ledger means the budget could not cover bytes and is
				// reported as a refusal.
				reservation = ledger.reserve(bytes, null);
				return reservation != null;
			}
			return reservation.tryGrow(bytes);
		}

		@Override
		public void release(final long bytes) {
			if (bytes < 0L) {
				throw new IllegalArgumentException("released size must not be negative");
			}
			// Releases apply only while a live reservation exists; after close the whole
			// reservation has already been handed back.
			if (bytes > 0L && ledger != null && reservation != null && !closed) {
				reservation.release(bytes);
				if (reservation.bytes() == 0L) {
					reservation = null;
				}
			}
		}

		@Override
		public void close() {
			if (closed) {
				return;
			}
			closed = true;
			// The field is cleared before owned.close(), so a failing close cannot leave a
			// reservation that a later release would touch.
			final LmdbQueryMemoryManager.Reservation owned = reservation;
			reservation = null;
			if (owned != null) {
				owned.close();
			}
		}
	}

	/**
	 * Internal control signal for a rejected kernel memory reservation.
	 */
	@Experimental
	public static final class AllocationDeniedException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public AllocationDeniedException() {
			// Built with suppression enabled and no writable stack trace. Throwing it is cheap,
			// and it can still carry suppressed cleanup failures.
			super("aggregate memory budget", null, true, false);
		}
	}

	public static Throwable closeResource(final AutoCloseable resource, final Throwable failure) {
		return closeResource(resource, failure, null);
	}

	/**
	 * Closes {@code resource} and merges a close failure into {@code failure}; the observer, if given, is told about
	 * the close failure.
	 */
	public static Throwable closeResource(final AutoCloseable resource, final Throwable failure,
			final Consumer<Throwable> closeFailureObserver) {
		// A null resource leaves failure unchanged. The observer gets the raw cleanup exception
		// when failure stays primary, and otherwise the throwable that took its place, such as a
		// real failure pulled out of a control signal.
		if (resource == null) {
			return failure;
		}
		try {
			resource.close();
		} catch (final Throwable cleanup) {
			final Throwable retained = retainCloseFailure(failure, cleanup);
			if (closeFailureObserver != null) {
				closeFailureObserver.accept(retained == failure ? cleanup : retained);
			}
			return retained;
		}
		return failure;
	}

	/** Overload for {@link KernelQuadCursor}, whose close method is called directly. */
	public static Throwable closeResource(final KernelQuadCursor resource, final Throwable failure) {
		// Same merge as the general overload, without an observer.
		if (resource == null) {
			return failure;
		}
		try {
			resource.close();
		} catch (final Throwable cleanup) {
			return retainCloseFailure(failure, cleanup);
		}
		return failure;
	}

	/**
	 * Merges a close failure into the current failure and returns the throwable callers should
	 * treat as primary. Real failures, meaning throwables whose cause chain holds no control
	 * signal, win over control signals. Example: failure is a KernelCancelledException carrying no
	 * real failure and close throws an IOException; the IOException is returned with the
	 * cancellation suppressed on it. If failure is already real, it stays primary and cleanup is
	 * suppressed onto it.
	 */
	private static Throwable retainCloseFailure(final Throwable failure, final Throwable cleanup) {
		// With no earlier failure, cleanup is returned. If cleanup is a control signal or wraps
		// one, the real failure it carries is returned instead.
		if (failure == null) {
			final Throwable realCleanup = realFailureAttachedToControl(cleanup);
			return realCleanup == null ? cleanup : realCleanup;
		}
		if (cleanup == failure) {
			return failure;
		}
		// failure is a control, or wraps one, that already carries a real failure. That real
		// failure becomes primary, and cleanup's real failure, cleanup itself and the control are
		// each attached to it once.
		final Throwable existingReal = realFailureAttachedToControl(failure);
		if (existingReal != null) {
			final Throwable cleanupReal = realFailureAttachedToControl(cleanup);
			if (cleanupReal != null && cleanupReal != existingReal) {
				addSuppressedOnce(existingReal, cleanupReal);
			}
			if (cleanup != cleanupReal && cleanup != existingReal) {
				addSuppressedOnce(existingReal, cleanup);
			}
			if (failure != existingReal) {
				addControlEvidence(existingReal, failure);
			}
			return existingReal;
		}
		// A control with nothing real attached gives way to any real failure found in cleanup.
		// When both sides hold only controls, the first is kept.
		if (isSuppressionDisabledControl(failure) || isControlWrapper(failure)) {
			final Throwable realCleanup = realFailureInControlGraph(cleanup);
			if (realCleanup != null) {
				addSuppressedOnce(realCleanup, failure);
				return realCleanup;
			}
			if (isControlGraph(cleanup)) {
				return failure;
			}
			addSuppressedOnce(cleanup, failure);
			return cleanup;
		}
		// failure is real and stays primary. A control-wrapped cleanup contributes both the real
		// failure it carries and the wrapper.
		final Throwable cleanupReal = realFailureAttachedToControl(cleanup);
		if (cleanupReal != null) {
			addSuppressedOnce(failure, cleanupReal);
			if (cleanup != cleanupReal) {
				addSuppressedOnce(failure, cleanup);
			}
			return failure;
		}
		addSuppressedOnce(failure, cleanup);
		return failure;
	}

	private static boolean isSuppressionDisabledControl(final Throwable problem) {
		// These controls never carry cleanup failures; a real cleanup failure is returned in their
		// place. Among query cancellations, only the shared INSTANCE counts here, so other
		// KernelQueryCancelledException instances and AllocationDeniedException fall through to
		// the branch that keeps failure primary.
		return problem instanceof KernelCancelledException || problem == KernelQueryCancelledException.INSTANCE
				|| problem instanceof KernelPeerCancelledException
				|| problem instanceof SuppressionDisabledControl;
	}

	private static boolean isControlWrapper(final Throwable problem) {
		// True for a non-control throwable whose cause chain reaches a control signal. Suppressed
		// lists are not searched here, and null gives false.
		return !isControlSignal(problem) &&
				containsControl(problem == null ? null : problem.getCause(),
						Collections.newSetFromMap(new IdentityHashMap<>()));
	}

	private static Throwable realFailureInControlGraph(final Throwable problem) {
		// Gathers the real failures reachable from problem, makes the first one primary and
		// suppresses the rest onto it. Returns null when none is reachable. A plain throwable with
		// no control in its cause chain yields itself.
		final List<Throwable> failures = new ArrayList<>();
		final Set<Throwable> visited = Collections.newSetFromMap(new IdentityHashMap<>());
		collectRealFailures(problem, visited, failures);
		Throwable primary = null;
		for (final Throwable failure : failures) {
			if (primary == null) {
				primary = failure;
			} else {
				addSuppressedOnce(primary, failure);
			}
		}
		return primary;
	}

	private static void collectRealFailures(final Throwable problem, final Set<Throwable> visited,
			final List<Throwable> failures) {
		// Depth-first walk. Control signals and wrappers are crossed through their cause and their
		// suppressed list; any other throwable is a real failure and ends its branch. The
		// identity-based visited set stops cycles and repeat visits.
		if (problem == null || !visited.add(problem)) {
			return;
		}
		if (isControlSignal(problem)) {
			collectRealFailures(problem.getCause(), visited, failures);
			for (final Throwable suppressed : problem.getSuppressed()) {
				collectRealFailures(suppressed, visited, failures);
			}
			return;
		}
		final Throwable cause = problem.getCause();
		if (containsControl(cause, Collections.newSetFromMap(new IdentityHashMap<>()))) {
			collectRealFailures(cause, visited, failures);
			for (final Throwable suppressed : problem.getSuppressed()) {
				collectRealFailures(suppressed, visited, failures);
			}
		} else {
			failures.add(problem);
		}
	}

	private static boolean containsControl(final Throwable problem, final Set<Throwable> visited) {
		// Follows only the cause chain, with visited guarding against cause cycles.
		if (problem == null || !visited.add(problem)) {
			return false;
		}
		if (isControlSignal(problem)) {
			return true;
		}
		return containsControl(problem.getCause(), visited);
	}

	private static boolean isControlGraph(final Throwable problem) {
		return isControlSignal(problem) || isControlWrapper(problem);
	}

	/** Finds a real close failure represented by an enclosing cancellation signal. */
	private static Throwable realFailureAttachedToControl(final Throwable problem) {
		// Returns null for a plain throwable, which lets callers tell a real failure hidden under
		// a control apart from one that is already real.
		if (!isControlGraph(problem)) {
			return null;
		}
		final Throwable real = realFailureInControlGraph(problem);
		return real == problem ? null : real;
	}

	private static void addSuppressedOnce(final Throwable primary, final Throwable suppressed) {
		// Identity checks keep a throwable from being attached to itself, which
		// Throwable.addSuppressed rejects, or attached twice.
		if (primary == suppressed) {
			return;
		}
		for (final Throwable existing : primary.getSuppressed()) {
			if (existing == suppressed) {
				return;
			}
		}
		primary.addSuppressed(suppressed);
	}

	/**
	 * Preserves cancellation dimensions across control-over-control suppression without duplicating exact lifecycle
	 * evidence.
	 */
	private static void addControlEvidence(final Throwable primary, final Throwable control) {
		// A query cancellation other than the shared INSTANCE is attached as query.copy(), and
		// only if no attached query cancellation has the same provenance. Every other control is
		// attached as it is.
		if (control instanceof KernelQueryCancelledException query
				&& query != KernelQueryCancelledException.INSTANCE) {
			for (final Throwable existing : primary.getSuppressed()) {
				if (existing instanceof KernelQueryCancelledException prior
						&& prior.sameProvenance(query)) {
					return;
				}
			}
			addSuppressedOnce(primary, query.copy());
			return;
		}
		addSuppressedOnce(primary, control);
	}

	private static boolean isControlSignal(final Throwable problem) {
		// Every type that marks cancellation or a budget refusal. A throwable with none of these
		// in its cause chain counts as a real failure everywhere above.
		return problem instanceof KernelCancelledException
				|| problem instanceof KernelQueryCancelledException
				|| problem instanceof KernelPeerCancelledException
				|| problem instanceof AllocationDeniedException
				|| problem instanceof SuppressionDisabledControl;
	}

	/**
	 * Rethrows a close failure, preferring a real failure carried by a control signal; checked exceptions are wrapped.
	 */
	public static void rethrowCloseFailure(final Throwable failure) {
		if (failure == null) {
			return;
		}
		// If failure is a control whose graph holds a real failure, for example an
		// IllegalStateException in its suppressed list, that real failure is thrown instead of the
		// control.
		final Throwable realFailure = realFailureAttachedToControl(failure);
		Throwable delivered = failure;
		if (realFailure != null) {
			// A specific query cancellation is recorded on the real failure, so it stays reachable
			// from the exception that is thrown.
			if (failure instanceof KernelQueryCancelledException query
					&& query != KernelQueryCancelledException.INSTANCE) {
				addControlEvidence(realFailure, query);
			}
			delivered = realFailure;
		}
		if (delivered instanceof RuntimeException problem) {
			throw problem;
		}
		if (delivered instanceof Error error) {
			throw error;
		}
		// Checked throwables cannot be thrown from this signature, so they are wrapped, with the
		// failure as cause.
		throw new IllegalStateException("kernel resource close failed", delivered);
	}

	/**
	 * Rethrows {@code failure} unless it is {@code primary} itself with no real failure attached.
	 */
	public static void rethrowCloseFailureIfNotPrimary(final Throwable failure, final Throwable primary) {
		// Returns quietly when nothing displaced primary, which leaves primary to the caller's own
		// propagation. A null failure also returns. A primary that now carries a real failure is
		// still rethrown so the real failure wins.
		if (failure != null && (failure != primary ||
				realFailureAttachedToControl(failure) != null)) {
			rethrowCloseFailure(failure);
		}
	}

	/** Closes the kernel on an invocation failure path. */
	public static void closeAfterFailure(final JaninoKernel kernel, final Throwable primary) {
		// Example: primary is an IOException and kernel.close also throws. The close error is
		// suppressed onto primary, failure stays primary, and nothing is thrown here. If primary
		// were a bare cancellation, the close error would become failure and be thrown.
		Throwable failure = primary;
		if (kernel != null) {
			try {
				kernel.close();
			} catch (final Throwable cleanup) {
				failure = retainCloseFailure(failure, cleanup);
			}
		}
		rethrowCloseFailureIfNotPrimary(failure, primary);
	}

	/** Closes the cursor acquired by the primary invocation. */
	public static void closeCursor(final AutoCloseable cursor, final Throwable primary) {
		closeCursor(cursor, primary, null);
	}

	/**
	 * Closes the primary invocation's cursor scope, reporting only a close failure that did not replace {@code primary}.
	 */
	public static void closeCursor(final AutoCloseable cursor, final Throwable primary,
			final Consumer<Throwable> closeFailureObserver) {
		// The observer hears about any close failure. Only a failure that displaced primary, or a
		// real failure found under primary, is thrown from here.
		final Throwable failure = closeResource(cursor, primary, closeFailureObserver);
		rethrowCloseFailureIfNotPrimary(failure, primary);
	}

	/** Closes a scan's primary cursor. */
	public static void closeScanCursor(final KernelQuadCursor cursor, final Throwable primary) {
		final Throwable failure = closeResource(cursor, primary);
		rethrowCloseFailureIfNotPrimary(failure, primary);
	}

	/** Closes a plan-backed cursor. */
	public static void closePlanCursor(final KernelPlan.Cursor cursor, final Throwable primary) {
		final Throwable failure = closeResource(cursor, primary);
		rethrowCloseFailureIfNotPrimary(failure, primary);
	}

	/** Throws the control exception that matches the current cancellation reason, if any. */
	public static void checkCancelled(final KernelCancellation callback) {
		// A null callback disables the check. Reason 2 throws the callback's own query
		// cancellation exception, 1 the shared KernelCancelledException and 3 the shared
		// KernelPeerCancelledException; any other value, such as 0, returns normally.
		if (callback == null) {
			return;
		}
		final int cancellationReason = callback.cancellationReason();
		if (cancellationReason == 2) {
			throw callback.queryCancellationException();
		}
		if (cancellationReason == 1) {
			throw KernelCancelledException.INSTANCE;
		}
		if (cancellationReason == 3) {
			throw KernelPeerCancelledException.INSTANCE;
		}
	}

	public static Runnable cancellationPoll(final KernelCancellation callback) {
		// Wraps the callback as the Runnable form used by the structures and sorts. Null stays
		// null, so they skip polling entirely.
		return callback == null ? null : () -> checkCancelled(callback);
	}

	/** Checks cancellation and the materialization row limit before retaining another row. */
	public static void checkMaterializationCapacity(final KernelCancellation callback, final int bufferedRows) {
		checkCancelled(callback);
		// A negative limit disables the cap. Example: with a limit of 1000 and 1000 rows already
		// buffered, this throws before row 1001 is kept. Reasons 2 and 3 map as in checkCancelled,
		// and every other value throws KernelCancelledException, so reaching the limit always
		// stops the kernel.
		if (callback != null && callback.materializationRowLimit() >= 0
				&& bufferedRows >= callback.materializationRowLimit()) {
			final int reason = callback.cancellationReasonAtMaterializationLimit();
			if (reason == 2) {
				throw callback.queryCancellationException();
			}
			if (reason == 3) {
				throw KernelPeerCancelledException.INSTANCE;
			}
			throw KernelCancelledException.INSTANCE;
		}
	}

	/**
	 * Bit mixer: alternating xor-shifts and multiplies spread every input bit across the result.
	 * Masking the low bits for a bucket index therefore still depends on the whole key.
	 */
	private static long mix(final long key) {
		long z = key;
		z ^= z >>> 33;
		z *= 0xff51afd7ed558ccdL;
		z ^= z >>> 33;
		z *= 0xc4ceb9fe1a85ec53L;
		z ^= z >>> 33;
		return z;
	}

	/**
	 * Smallest power of two that is at least twice expected and at least 4, which keeps the
	 * initial load at or below one half. Example: expected 10 needs 20 and yields 32. A need above
	 * 2^30, or an overflow, is reported as AllocationDeniedException instead of being allocated.
	 */
	private static int tableSizeFor(final int expected) {
		if (expected < 0) {
			throw new IllegalArgumentException("expected table size must not be negative");
		}
		final long required;
		try {
			required = Math.max(4L, Math.multiplyExact((long) expected, 2L));
		} catch (final ArithmeticException overflow) {
			throw new AllocationDeniedException();
		}
		if (required > (1 << 30)) {
			throw new AllocationDeniedException();
		}
		int size = 4;
		while (size < required) {
			if (size > (1 << 29)) {
				throw new AllocationDeniedException();
			}
			size = checkedDoubleCapacity(size);
		}
		return size;
	}

	public static int checkedDoubleCapacity(final int current) {
		// Doubles a positive capacity only while the result fits in an int; anything above
		// Integer.MAX_VALUE >>> 1 is refused with AllocationDeniedException. So 2^29 doubles to
		// 2^30, but 2^30 itself is refused.
		if (current < 1 || current > (Integer.MAX_VALUE >>> 1)) {
			throw new AllocationDeniedException();
		}
		return current << 1;
	}

	public static int aggregateOutputCapacity(final int stride) {
		// Initial aggregate output buffer length in longs: 64 strides, and never less than 64.
		// Example: stride 3 gives 192.
		if (stride < 1) {
			throw new IllegalArgumentException("stride must be positive");
		}
		final long capacity = Math.max(64L, ((long) stride) * 64L);
		if (capacity > Integer.MAX_VALUE) {
			throw new AllocationDeniedException();
		}
		return (int) capacity;
	}

	public static long aggregateArrayBytes(final long elements, final long elementBytes) {
		// Estimated heap bytes of an array: elements times element size, plus 16 for the header.
		// Overflow becomes AllocationDeniedException. Example: 100 longs count as 816 bytes.
		if (elements < 0L || elementBytes < 0L) {
			throw new IllegalArgumentException("array dimensions must not be negative");
		}
		try {
			return Math.addExact(16L, Math.multiplyExact(elements, elementBytes));
		} catch (final ArithmeticException overflow) {
			throw new AllocationDeniedException();
		}
	}

	public static long aggregateTotalBytes(final long current, final long additional) {
		// Running byte total; overflow is treated as a budget refusal rather than wrapping
		// negative.
		if (current < 0L || additional < 0L) {
			throw new IllegalArgumentException("aggregate byte counts must not be negative");
		}
		try {
			return Math.addExact(current, additional);
		} catch (final ArithmeticException overflow) {
			throw new AllocationDeniedException();
		}
	}

	private static long checkedMultiply(final long left, final long right, final MemoryAccount memory) {
		// With a memory account, an overflowing size is a budget refusal signalled by
		// AllocationDeniedException; without one, the ArithmeticException propagates unchanged.
		try {
			return Math.multiplyExact(left, right);
		} catch (final ArithmeticException overflow) {
			if (memory != null) {
				throw new AllocationDeniedException();
			}
			throw overflow;
		}
	}

	private static long checkedAdd(final long left, final long right, final MemoryAccount memory) {
		try {
			return Math.addExact(left, right);
		} catch (final ArithmeticException overflow) {
			if (memory != null) {
				throw new AllocationDeniedException();
			}
			throw overflow;
		}
	}

	private static long checkedArrayBytes(final long elements, final long elementBytes,
			final MemoryAccount memory) {
		return checkedAdd(16L, checkedMultiply(elements, elementBytes, memory), memory);
	}

	private static int checkedArrayLength(final long elements, final MemoryAccount memory) {
		// Same overflow policy, applied to array lengths outside 0..Integer.MAX_VALUE.
		if (elements < 0L || elements > Integer.MAX_VALUE) {
			if (memory != null) {
				throw new AllocationDeniedException();
			}
			throw new ArithmeticException("array length overflow");
		}
		return (int) elements;
	}

	public static boolean testDateCompare(final long candidateId, final long constantId, final int op,
			final boolean constantOnLeft, final boolean checkBound, final KernelHooks semantics,
			final int filterId) {
		// An unbound candidate (-1) fails when checkBound is set and otherwise goes to the general
		// filter.
		if (candidateId == -1L) {
			return !checkBound && semantics.testFilter(filterId, candidateId, -1L, -1L);
		}
		// The packed fast path applies only when both ids have id type 21 and the same
		// dateTimezoneField value. Every other pair is decided by semantics.testFilter.
		if (ValueIds.getIdType(candidateId) != 21
				|| ValueIds.getIdType(constantId) != 21) {
			return semantics.testFilter(filterId, candidateId, -1L, -1L);
		}
		final long candidatePayload = ValueIds.getValue(candidateId);
		final long constantPayload = ValueIds.getValue(constantId);
		if (((candidatePayload >>> 49) & 0x7fL) != ((constantPayload >>> 49) & 0x7fL)) {
			return semantics.testFilter(filterId, candidateId, -1L, -1L);
		}
		// Packed keys order by year, then month, then day, so comparing them as ints orders dates
		// that share one field value. constantOnLeft negates the result so that op reads as
		// written in the filter.
		final int candidateKey = dateKey(candidatePayload);
		final int constantKey = dateKey(constantPayload);
		int comparison = Integer.compare(candidateKey, constantKey);
		if (constantOnLeft) {
			comparison = -comparison;
		}
		return compareResult(comparison, op);
	}

	private static int dateKey(final long payload) {
		return KernelRuntime.datePackedKey(payload);
	}

	public static boolean testOrderedCompare(final long candidateId, final long constantId, final int op,
			final boolean constantOnLeft, final KernelHooks semantics, final int filterId) {
		// Unlike testDateCompare, an unbound candidate fails here without consulting the filter.
		if (candidateId == -1L) {
			return false;
		}
		if (ValueIds.isOrderedInteger(candidateId) && ValueIds.isOrderedInteger(constantId)) {
			int comparison = ValueIds.compareOrderedIntegers(candidateId, constantId);
			if (constantOnLeft) {
				comparison = -comparison;
			}
			return compareResult(comparison, op);
		}
		return semantics.testFilter(filterId, candidateId, -1L, -1L);
	}

	public static int datePackedKey(final long payload) {
		// Extracts year (bits 0-12), month (bits 13-16) and day (bits 17-21) and repacks them most
		// significant first, so plain int order is year, then month, then day. Example: year 5,
		// month 2, day 7 gives (5 << 9) | (2 << 5) | 7 = 2631.
		final int year = (int) (payload & 0x1fffL);
		final int month = (int) ((payload >>> 13) & 0xfL);
		final int day = (int) ((payload >>> 17) & 0x1fL);
		return (year << 9) | (month << 5) | day;
	}

	public static int dateTimezoneField(final long payload) {
		// Seven-bit field at bits 49-55 of the payload. testDateCompare requires it to match
		// before packed keys are compared.
		return (int) ((payload >>> 49) & 0x7fL);
	}

	public static long dateSortKey(final long id) {
		// Unbound ids, odd ids (low bit set) and ids that are not type 21 map to SORT_KEY_ESCAPE.
		// Other ids put dateTimezoneField above bit 32 and the packed date below it, so sorting
		// groups by that field first and then by date.
		if (id == -1L || (id & 1L) != 0L
				|| ValueIds.getIdType(id) != 21) {
			return SORT_KEY_ESCAPE;
		}
		final long payload = ValueIds.getValue(id);
		return (((long) dateTimezoneField(payload)) << 32) | (long) datePackedKey(payload);
	}

	private static boolean compareResult(final int comparison, final int op) {
		// Op codes: 0 equal, 1 not equal, 2 less, 3 less or equal, 4 greater. Any other value
		// means greater or equal.
		return switch (op) {
		case 0 -> comparison == 0;
		case 1 -> comparison != 0;
		case 2 -> comparison < 0;
		case 3 -> comparison <= 0;
		case 4 -> comparison > 0;
		default -> comparison >= 0;
		};
	}

	public static boolean unsignedNondecreasing(final long[] values) {
		return unsignedNondecreasing(values, 0, values.length);
	}

	/**
	 * Verifies an emitted unsigned order. Duplicates are accepted; descending and descent-then-repeat sequences are
	 * rejected.
	 */
	public static boolean unsignedNondecreasing(final long[] values, final int offset, final int length) {
		// The bounds test compares offset with values.length - length, so offset + length cannot
		// overflow. Example: [1, 3, 3, 2] accepts the repeated 3 and fails at the final 2.
		if (offset < 0 || length < 0 || offset > values.length - length) {
			throw new IllegalArgumentException("invalid unsigned-order slice");
		}
		final int end = offset + length;
		for (int i = offset + 1; i < end; i++) {
			if (Long.compareUnsigned(values[i - 1], values[i]) > 0) {
				return false;
			}
		}
		return true;
	}

	/** Open-addressed, insertion-ordered chains for fixed-width build rows. */
	@Experimental
	public static final class LongRowMap {
		/**
		 * Buckets store each distinct key once, as keyWidth longs at bucket * keyWidth in keys.
		 * Rows store payloads in add order, payloadWidth longs each. Rows that share a key form a
		 * chain: entries holds the first row, next links each row to the following one (-1 ends
		 * the chain), and tails holds each bucket's last row so appends take constant time.
		 */
		private final int keyWidth;
		private final int payloadWidth;
		/**
		 * Hard cap on added rows; add throws IllegalStateException once it is reached.
		 */
		private final int maxRows;
		private long[] keys;
		/** First build row plus one in the high word, the 32-bit hash in the low word. */
		private long[] entries;
		/** High-bit occupancy plus the seven high hash bits; zero means an empty bucket. */
		private byte[] controls;
		private int[] tails;
		private long[] payloads;
		private int[] next;
		private int payloadCount;
		private int distinctKeys;

		public LongRowMap(final int keyWidth, final int payloadWidth, final int maxRows) {
			if (keyWidth < 0 || payloadWidth < 0 || maxRows < 0) {
				throw new IllegalArgumentException("negative hash build dimension");
			}
			this.keyWidth = keyWidth;
			this.payloadWidth = payloadWidth;
			this.maxRows = maxRows;
			// Starts with 32 buckets and 32 row slots. Buckets and rows grow by doubling,
			// independently of each other.
			final int capacity = 32;
			keys = new long[Math.multiplyExact(keyWidth, capacity)];
			entries = new long[capacity];
			controls = new byte[capacity];
			tails = new int[capacity];
			payloads = new long[Math.multiplyExact(payloadWidth, capacity)];
			next = new int[capacity];
		}

		/** Copies one build row into the payload buffer and chains it after earlier rows with the same key. */
		public void add(final long[] key, final long[] payload) {
			if (payloadCount >= maxRows) {
				throw new IllegalStateException(
						"kernel hash build exceeded its row cap of " + maxRows);
			}
			final int hash = hash(key);
			// find returns the bucket that holds key, or the first empty bucket on its probe path.
			// A zero entry there means the key is new.
			int bucket = find(key, hash);
			final boolean inserted = entries[bucket] == 0L;
			// Buckets grow before a new key would push distinct keys to three quarters of
			// capacity, and the probe is repeated because bucket positions change. Example: with
			// 32 buckets, adding the 25th distinct key grows the table to 64.
			if (inserted && distinctKeys >= entries.length - (entries.length >>> 2)) {
				growBuckets();
				bucket = find(key, hash);
			}
			if (payloadCount == next.length) {
				growPayloads();
			}

			// Row ordinals are dense and follow add order; payload and next are indexed by them.
			final int row = payloadCount;
			final int at = row * payloadWidth;
			for (int i = 0; i < payloadWidth; i++) {
				payloads[at + i] = payload[i];
			}
			if (inserted) {
				final int offset = bucket * keyWidth;
				for (int i = 0; i < keyWidth; i++) {
					keys[offset + i] = key[i];
				}
				// Storing row + 1 keeps the entry non-zero even for row 0, so zero can mark an
				// empty bucket.
				entries[bucket] = ((row + 1L) << 32) | (hash & 0xffffffffL);
				controls[bucket] = control(hash);
				distinctKeys++;
			} else {
				// An existing key links the new row after its chain's current tail.
				next[tails[bucket]] = row;
			}
			next[row] = -1;
			tails[bucket] = row;
			payloadCount = row + 1;
		}

		/** Returns the first build row for {@code key}, or {@code -1} when no row matched. */
		public int lookup(final long[] key) {
			// Callers walk further matches with next(row) until it returns -1. Probing compares
			// the control byte first, then the stored 32-bit hash, and only then the key columns.
			if (keyWidth == 1) {
				return lookupScalarSingle(key[0]);
			}
			final int hash = hash(key);
			final byte[] tags = controls;
			final byte expected = control(hash);
			final int mask = tags.length - 1;
			int bucket = hash & mask;
			for (byte tag; (tag = tags[bucket]) != 0; bucket = (bucket + 1) & mask) {
				if (tag == expected && (int) entries[bucket] == hash && keysEqual(bucket, key)) {
					return (int) (entries[bucket] >>> 32) - 1;
				}
			}
			return -1;
		}

		/** Fast path for single-column keys. */
		private int lookupScalarSingle(final long key) {
			// Computes the same hash as hash(key) does for a one-column key, so it finds the
			// buckets that add wrote.
			final long mixed = mix(0x9e3779b97f4a7c15L ^ key);
			final int hash = (int) (mixed ^ (mixed >>> 32));
			final byte[] tags = controls;
			final byte expected = control(hash);
			final int mask = tags.length - 1;
			int bucket = hash & mask;
			for (byte tag; (tag = tags[bucket]) != 0; bucket = (bucket + 1) & mask) {
				if (tag == expected) {
					final long entry = entries[bucket];
					if ((int) entry == hash && keys[bucket] == key) {
						return (int) (entry >>> 32) - 1;
					}
				}
			}
			return -1;
		}

		/** High bit distinguishes an occupied bucket while the low seven bits reject most collisions cheaply. */
		private static byte control(final int hash) {
			// hash >>> 25 lies in 0..127, so the result lies in 0x80..0xFF and is never 0, the
			// empty marker.
			return (byte) (0x80 | (hash >>> 25));
		}

		public int next(final int row) {
			return next[row];
		}

		public long payload(final int row, final int column) {
			return payloads[(row * payloadWidth) + column];
		}

		public int rows() {
			return payloadCount;
		}

		public long byteSize() {
			// Sums array payload bytes only; object and array headers are not counted.
			return (8L * keys.length) + (8L * entries.length) + controls.length
					+ (4L * tails.length) + (8L * payloads.length) + (4L * next.length);
		}

		private boolean keysEqual(final int bucket, final long[] key) {
			final int offset = bucket * keyWidth;
			for (int i = 0; i < keyWidth; i++) {
				if (keys[offset + i] != key[i]) {
					return false;
				}
			}
			return true;
		}

		private int hash(final long[] key) {
			long hash = 0x9e3779b97f4a7c15L;
			for (int i = 0; i < keyWidth; i++) {
				hash = mix(hash ^ key[i]);
			}
			return (int) (hash ^ (hash >>> 32));
		}

		/**
		 * Linear probing. It terminates because growth always keeps at least a quarter of the
		 * buckets empty.
		 */
		private int find(final long[] key, final int hash) {
			final byte[] tags = controls;
			final int mask = tags.length - 1;
			int bucket = hash & mask;
			final byte expected = control(hash);
			for (byte tag; (tag = tags[bucket]) != 0; bucket = (bucket + 1) & mask) {
				if (tag == expected && (int) entries[bucket] == hash && keysEqual(bucket, key)) {
					return bucket;
				}
			}
			return bucket;
		}

		private void growBuckets() {
			// Places entries again using the hash kept in each entry's low word, so key columns
			// are never hashed again. The row-indexed next and payloads arrays stay as they are;
			// only bucket-indexed arrays move, and tails travel with their bucket.
			final int capacity = Math.multiplyExact(entries.length, 2);
			final long[] newKeys = new long[Math.multiplyExact(keyWidth, capacity)];
			final long[] newEntries = new long[capacity];
			final byte[] newControls = new byte[capacity];
			final int[] newTails = new int[capacity];
			final int mask = capacity - 1;
			for (int oldBucket = 0; oldBucket < entries.length; oldBucket++) {
				final long entry = entries[oldBucket];
				if (entry == 0L) {
					continue;
				}
				int bucket = ((int) entry) & mask;
				while (newEntries[bucket] != 0L) {
					bucket = (bucket + 1) & mask;
				}
				newEntries[bucket] = entry;
				newControls[bucket] = controls[oldBucket];
				System.arraycopy(keys, oldBucket * keyWidth, newKeys, bucket * keyWidth, keyWidth);
				newTails[bucket] = tails[oldBucket];
			}
			keys = newKeys;
			entries = newEntries;
			controls = newControls;
			tails = newTails;
		}

		private void growPayloads() {
			final int capacity = Math.multiplyExact(next.length, 2);
			// A zero payload width keeps the existing empty payload array.
			final long[] newPayloads = payloadWidth == 0
					? payloads
					: Arrays.copyOf(payloads, Math.multiplyExact(payloadWidth, capacity));
			final int[] newNext = Arrays.copyOf(next, capacity);
			payloads = newPayloads;
			next = newNext;
		}
	}

	/** Growable open-addressed set of term ids; the zero id is tracked separately. */
	@Experimental
	public static final class LongHashSet implements AutoCloseable {
		/**
		 * Fixed size estimate for the set object, charged together with the table.
		 */
		private static final long SET_OBJECT_BYTES = 96L;
		private static final long ARRAY_HEADER_BYTES = 16L;
		private KernelHooks semantics;
		private MemoryAccount memory;
		private final Runnable cancellationPoll;
		/**
		 * Zero marks an empty slot, so key 0 lives in hasZero, though it still counts in size.
		 */
		private long[] keys;
		private int mask;
		private int size;
		/**
		 * Growth point: three quarters of the table's capacity.
		 */
		private int threshold;
		private boolean hasZero;
		/**
		 * Bytes now charged to memory: SET_OBJECT_BYTES plus the current table. close releases
		 * exactly this amount.
		 */
		private long accountedBytes;
		private boolean closed;

		public LongHashSet() {
			this(16, null);
		}

		public LongHashSet(final int expected) {
			this(expected, null);
		}

		/**
		 * @param semantics term equality and hashing oracle, or {@code null} for raw id identity
		 */
		public LongHashSet(final int expected, final KernelHooks semantics) {
			this(expected, semantics, null);
		}

		/**
		 * @param semantics term equality and hashing oracle, or {@code null} for raw id identity
		 * @param memory    executor account for the retained table, tested before allocation, or {@code null}
		 */
		public LongHashSet(final int expected, final KernelHooks semantics, final MemoryAccount memory) {
			this(expected, semantics, memory, null);
		}

		public LongHashSet(final int expected, final KernelHooks semantics, final MemoryAccount memory,
				final Runnable cancellationPoll) {
			this.semantics = semantics;
			this.memory = memory;
			this.cancellationPoll = cancellationPoll;
			// Example: expected 16 gives a 32-slot table, charged 96 + 16 + 256 = 368 bytes, with
			// a threshold of 24.
			final int capacity = tableSizeFor(Math.max(expected, 2));
			final long tableBytes = checkedArrayBytes(capacity, Long.BYTES, memory);
			final long bytes = checkedAdd(SET_OBJECT_BYTES, tableBytes, memory);
			// The reservation is made before allocating. If allocation then fails, the reservation
			// is returned before rethrowing, so nothing stays charged.
			if (memory != null) {
				memory.reserve(bytes);
			}
			try {
				keys = new long[capacity];
			} catch (RuntimeException | Error problem) {
				if (memory != null) {
					memory.release(bytes);
				}
				throw problem;
			}
			accountedBytes = bytes;
			mask = capacity - 1;
			threshold = capacity - (capacity >> 2);
		}

		public boolean add(final long key) {
			return add(key, cancellationPoll);
		}

		public boolean add(final long key, final Runnable cancellationPoll) {
			if (closed) {
				throw new IllegalStateException("closed long hash set");
			}
			// Polls once per call and again every 1024 probes.
			checkCancellation(cancellationPoll);
			if (key == 0L) {
				if (hasZero) {
					return false;
				}
				hasZero = true;
				size++;
				return true;
			}
			int ticks = 0;
			while (true) {
				int slot = hash(key) & mask;
				while (true) {
					pollCancellation(cancellationPoll, ++ticks);
					final long current = keys[slot];
					if (current == 0L) {
						// An insert that would reach the threshold grows the table first. The
						// outer loop then repeats the probe in the new table. Example: at 23
						// entries in 32 slots, the next new key triggers growth to 64.
						if (size + 1L >= threshold) {
							grow(cancellationPoll);
							break;
						}
						keys[slot] = key;
						size++;
						return true;
					}
					// With semantics, different ids for the same RDF term count as duplicates.
					// This relies on termHashKey giving such ids equal hashes, so that they meet
					// on one probe path.
					if (same(current, key)) {
						return false;
					}
					slot = (slot + 1) & mask;
				}
			}
		}

		public boolean contains(final long key) {
			if (closed) {
				throw new IllegalStateException("closed long hash set");
			}
			// Runs no cancellation poll; a probe ends at the first empty slot, which the load
			// limit guarantees.
			if (key == 0L) {
				return hasZero;
			}
			int slot = hash(key) & mask;
			while (true) {
				final long current = keys[slot];
				if (current == 0L) {
					return false;
				}
				if (same(current, key)) {
					return true;
				}
				slot = (slot + 1) & mask;
			}
		}

		public int size() {
			if (closed) {
				throw new IllegalStateException("closed long hash set");
			}
			return size;
		}

		/** Adds the distinct members of {@code other} to this set; {@code other} is left unchanged. */
		public void addAll(final LongHashSet other) {
			if (closed) {
				throw new IllegalStateException("closed long hash set");
			}
			if (other == null || other == this) {
				return;
			}
			// Walks other's raw slots, so added keys follow other's table layout. importKey maps
			// ids when the two sets use different semantics.
			if (other.hasZero) {
				add(0L);
			}
			for (final long key : other.keys) {
				if (key != 0L) {
					add(importKey(other, key));
				}
			}
		}

		public void forEach(final LongConsumer consumer) {
			forEach(consumer, null);
		}

		public void forEach(final LongConsumer consumer, final Runnable cancellationPoll) {
			if (closed) {
				throw new IllegalStateException("closed long hash set");
			}
			// Emits zero first, then the keys in slot order, not insertion order. Polls before the
			// walk, every 1024 slots and after it.
			checkCancellation(cancellationPoll);
			if (hasZero) {
				consumer.accept(0L);
			}
			for (int i = 0; i < keys.length; i++) {
				pollCancellation(cancellationPoll, i);
				final long key = keys[i];
				if (key != 0L) {
					consumer.accept(key);
				}
			}
			checkCancellation(cancellationPoll);
		}

		private void grow(final Runnable cancellationPoll) {
			// Doubles the table. The new array is charged before it exists and released if
			// rehashing fails or is cancelled, which leaves the old table intact. Only after the
			// swap is the old array's charge released and accountedBytes reset to the object plus
			// the new table.
			checkCancellation(cancellationPoll);
			final long[] old = keys;
			final int capacity = checkedDoubleCapacity(old.length);
			final long bytes = checkedArrayBytes(capacity, Long.BYTES, memory);
			if (memory != null) {
				memory.reserve(bytes);
			}
			long[] replacement;
			try {
				replacement = new long[capacity];
				final int replacementMask = capacity - 1;
				int ticks = 0;
				for (int i = 0; i < old.length; i++) {
					pollCancellation(cancellationPoll, ++ticks);
					final long key = old[i];
					if (key == 0L) {
						continue;
					}
					int slot = hash(key) & replacementMask;
					while (replacement[slot] != 0L) {
						pollCancellation(cancellationPoll, ++ticks);
						slot = (slot + 1) & replacementMask;
					}
					replacement[slot] = key;
				}
				checkCancellation(cancellationPoll);
			} catch (RuntimeException | Error problem) {
				if (memory != null) {
					memory.release(bytes);
				}
				throw problem;
			}
			keys = replacement;
			mask = capacity - 1;
			threshold = capacity - (capacity >> 2);
			if (memory != null) {
				memory.release(arrayBytes(old.length));
			}
			accountedBytes = checkedAdd(SET_OBJECT_BYTES, bytes, memory);
		}

		@Override
		public void close() {
			// Idempotent: the accounted amount is released once, and later operations throw
			// IllegalStateException through the closed flag.
			if (closed) {
				return;
			}
			closed = true;
			final MemoryAccount owner = memory;
			final long bytes = accountedBytes;
			keys = null;
			semantics = null;
			memory = null;
			accountedBytes = 0L;
			if (owner != null && bytes > 0L) {
				owner.release(bytes);
			}
		}

		private static long arrayBytes(final int capacity) {
			// Uses the same 16-byte header formula as checkedArrayBytes, so the amount released
			// for a table matches what was reserved for it.
			return Math.addExact(ARRAY_HEADER_BYTES, Math.multiplyExact((long) capacity, Long.BYTES));
		}

		private int hash(final long key) {
			return (int) mix(semantics == null ? key : semantics.termHashKey(key));
		}

		private boolean same(final long left, final long right) {
			return left == right || semantics != null && semantics.sameRdfTerm(left, right);
		}

		private long importKey(final LongHashSet other, final long key) {
			// Ids are translated only when both sets carry semantics objects and those objects
			// differ; otherwise the raw id is reused.
			if (semantics != null && other.semantics != null && semantics != other.semantics) {
				return semantics.importRdfTerm(other.semantics, key);
			}
			return key;
		}
	}

	/** Growable open-addressed table assigning insertion ordinals to term ids; the zero id is tracked separately. */
	@Experimental
	public static final class LongIntMap implements AutoCloseable {
		/**
		 * Fixed size estimate for the map object, charged together with its arrays.
		 */
		private static final long MAP_OBJECT_BYTES = 128L;
		private KernelHooks semantics;
		private MemoryAccount memory;
		private final Runnable cancellationPoll;
		/** Whether lookups use canonical term keys instead of semantic hashing and equality. */
		private final boolean canonicalKeys;
		/**
		 * Lookup keys by slot, which are canonical keys when canonicalKeys is set. Zero marks an
		 * empty slot.
		 */
		private long[] keys;
		private int[] ordinals;
		/** Original keys in ordinal (insertion) order. */
		private long[] keysByOrdinal;
		private int mask;
		private int size;
		private int threshold;
		/**
		 * Ordinal assigned to lookup key zero, or -1 until that key is inserted.
		 */
		private int zeroOrdinal = -1;
		/**
		 * accountedBytes equals MAP_OBJECT_BYTES + tableBytes + ordinalBytes. The two parts are
		 * tracked separately so that each growth releases exactly the charge of the array it
		 * replaces.
		 */
		private long accountedBytes;
		private long tableBytes;
		private long ordinalBytes;
		private boolean closed;

		public LongIntMap() {
			this(16, null, null);
		}

		public LongIntMap(final int expected) {
			this(expected, null, null);
		}

		/** Uses {@code semantics} for term equality and hashing. */
		public LongIntMap(final KernelHooks semantics) {
			this(16, semantics, null);
		}

		/** Uses {@code semantics} for term equality and hashing. */
		public LongIntMap(final int expected, final KernelHooks semantics) {
			this(expected, semantics, null);
		}

		/** Reserves the initial tables through {@code memory} before they are allocated. */
		public LongIntMap(final int expected, final KernelHooks semantics, final MemoryAccount memory) {
			this(expected, semantics, memory, null);
		}

		public LongIntMap(final int expected, final KernelHooks semantics, final MemoryAccount memory,
				final Runnable cancellationPoll) {
			if (expected < 0) {
				throw new IllegalArgumentException("expected map size must not be negative");
			}
			this.semantics = semantics;
			this.cancellationPoll = cancellationPoll;
			// The choice is fixed at construction. When canonical keys are enabled, hashing and
			// equality use the canonical key alone and semantics.sameRdfTerm is never called.
			canonicalKeys = semantics != null && semantics.supportsCanonicalTermKeys();
			final int capacity = tableSizeFor(Math.max(expected, 2));
			// The ordinal array starts at expected entries (at least 4) and grows separately from
			// the hash table.
			final int ordinalCapacity = Math.max(expected, 4);
			this.memory = memory;
			final long newTableBytes = checkedAdd(
					checkedArrayBytes(capacity, Long.BYTES, memory),
					checkedArrayBytes(capacity, Integer.BYTES, memory),
					memory);
			final long newOrdinalBytes = checkedArrayBytes(ordinalCapacity, Long.BYTES, memory);
			final long bytes = checkedAdd(MAP_OBJECT_BYTES,
					checkedAdd(newTableBytes, newOrdinalBytes, memory), memory);
			if (memory != null) {
				memory.reserve(bytes);
			}
			try {
				keys = new long[capacity];
				ordinals = new int[capacity];
				keysByOrdinal = new long[ordinalCapacity];
			} catch (RuntimeException | Error problem) {
				if (memory != null) {
					memory.release(bytes);
				}
				throw problem;
			}
			accountedBytes = bytes;
			tableBytes = newTableBytes;
			ordinalBytes = newOrdinalBytes;
			mask = capacity - 1;
			threshold = capacity - (capacity >> 2);
		}

		public int getOrInsert(final long key) {
			checkOpen();
			checkCancellation(cancellationPoll);
			// Ordinals are dense from 0, in first-insertion order. Example: inserting 7, 9, 7
			// returns 0, 1, 0, and keyAt(0) is 7.
			final long lookup = canonicalKeys ? semantics.canonicalTermKey(key) : key;
			// A zero lookup key cannot sit in the table, where zero means empty, so its ordinal is
			// kept in zeroOrdinal. It still increments size, which the table's load check uses.
			if (lookup == 0L) {
				if (zeroOrdinal < 0) {
					if (size == keysByOrdinal.length) {
						growOrdinals();
					}
					zeroOrdinal = appendOrdinal(key);
				}
				return zeroOrdinal;
			}
			int slot = hash(lookup) & mask;
			int ticks = 0;
			while (true) {
				pollCancellation(cancellationPoll, ++ticks);
				final long current = keys[slot];
				if (current == 0L) {
					// After growth the key is known to be absent, so only an empty slot is
					// searched for on the new probe path.
					if (size + 1L >= threshold) {
						growTable();
						slot = hash(lookup) & mask;
						while (keys[slot] != 0L) {
							pollCancellation(cancellationPoll, ++ticks);
							slot = (slot + 1) & mask;
						}
					}
					if (size == keysByOrdinal.length) {
						growOrdinals();
					}
					final int ordinal = appendOrdinal(key);
					// The table stores the lookup key, while keysByOrdinal keeps the caller's id,
					// so keyAt returns the first id seen for that term.
					keys[slot] = lookup;
					ordinals[slot] = ordinal;
					return ordinal;
				}
				if (same(current, lookup)) {
					return ordinals[slot];
				}
				slot = (slot + 1) & mask;
			}
		}

		/** Returns a key's ordinal, or {@code -1} when absent. */
		public int get(final long key) {
			checkOpen();
			checkCancellation(cancellationPoll);
			final long lookup = canonicalKeys ? semantics.canonicalTermKey(key) : key;
			// Zero that was never inserted returns -1 through the unset zeroOrdinal.
			if (lookup == 0L) {
				return zeroOrdinal;
			}
			int slot = hash(lookup) & mask;
			int ticks = 0;
			while (true) {
				pollCancellation(cancellationPoll, ++ticks);
				final long current = keys[slot];
				if (current == 0L) {
					return -1;
				}
				if (same(current, lookup)) {
					return ordinals[slot];
				}
				slot = (slot + 1) & mask;
			}
		}

		/** Returns the key with {@code ordinal}. */
		public long keyAt(final int ordinal) {
			// Precondition: ordinal lies in [0, size), as returned by getOrInsert.
			checkOpen();
			return keysByOrdinal[ordinal];
		}

		private int appendOrdinal(final long key) {
			keysByOrdinal[size] = key;
			return size++;
		}

		private void growTable() {
			// Same reserve-then-allocate pattern as LongHashSet.grow. Rehashing reuses the stored
			// lookup keys and carries each slot's ordinal along, so ordinals never change.
			checkCancellation(cancellationPoll);
			final long[] oldKeys = keys;
			final int[] oldOrdinals = ordinals;
			final int capacity = checkedDoubleCapacity(oldKeys.length);
			final long replacementBytes = checkedAdd(
					checkedArrayBytes(capacity, Long.BYTES, memory),
					checkedArrayBytes(capacity, Integer.BYTES, memory),
					memory);
			if (memory != null) {
				memory.reserve(replacementBytes);
			}
			final long[] replacementKeys;
			final int[] replacementOrdinals;
			try {
				replacementKeys = new long[capacity];
				replacementOrdinals = new int[capacity];
				final int replacementMask = capacity - 1;
				int ticks = 0;
				for (int i = 0; i < oldKeys.length; i++) {
					pollCancellation(cancellationPoll, ++ticks);
					final long key = oldKeys[i];
					if (key == 0L) {
						continue;
					}
					int slot = hash(key) & replacementMask;
					while (replacementKeys[slot] != 0L) {
						pollCancellation(cancellationPoll, ++ticks);
						slot = (slot + 1) & replacementMask;
					}
					replacementKeys[slot] = key;
					replacementOrdinals[slot] = oldOrdinals[i];
				}
				checkCancellation(cancellationPoll);
			} catch (RuntimeException | Error problem) {
				if (memory != null) {
					memory.release(replacementBytes);
				}
				throw problem;
			}
			keys = replacementKeys;
			ordinals = replacementOrdinals;
			mask = capacity - 1;
			threshold = capacity - (capacity >> 2);
			if (memory != null) {
				memory.release(tableBytes);
			}
			// Only the difference between the new and old table charges is applied to the running
			// total.
			accountedBytes = checkedAdd(accountedBytes, replacementBytes - tableBytes, memory);
			tableBytes = replacementBytes;
		}

		private void growOrdinals() {
			// Copies in 1024-element chunks with a poll before each, so a long copy can be
			// cancelled. On failure only the new reservation is released.
			checkCancellation(cancellationPoll);
			final long[] old = keysByOrdinal;
			final int capacity = checkedDoubleCapacity(old.length);
			final long replacementBytes = checkedArrayBytes(capacity, Long.BYTES, memory);
			if (memory != null) {
				memory.reserve(replacementBytes);
			}
			long[] replacement;
			try {
				replacement = new long[capacity];
				for (int from = 0; from < old.length;) {
					checkCancellation(cancellationPoll);
					final int count = Math.min(1024, old.length - from);
					System.arraycopy(old, from, replacement, from, count);
					from += count;
				}
				checkCancellation(cancellationPoll);
			} catch (RuntimeException | Error problem) {
				if (memory != null) {
					memory.release(replacementBytes);
				}
				throw problem;
			}
			keysByOrdinal = replacement;
			if (memory != null) {
				memory.release(ordinalBytes);
			}
			accountedBytes = checkedAdd(accountedBytes, replacementBytes - ordinalBytes, memory);
			ordinalBytes = replacementBytes;
		}

		public int size() {
			checkOpen();
			return size;
		}

		@Override
		public void close() {
			if (closed) {
				return;
			}
			closed = true;
			final MemoryAccount owner = memory;
			final long bytes = accountedBytes;
			keys = null;
			ordinals = null;
			keysByOrdinal = null;
			semantics = null;
			memory = null;
			accountedBytes = 0L;
			tableBytes = 0L;
			ordinalBytes = 0L;
			if (owner != null && bytes > 0L) {
				owner.release(bytes);
			}
		}

		private void checkOpen() {
			if (closed) {
				throw new IllegalStateException("closed long integer map");
			}
		}

		private int hash(final long key) {
			// With canonical keys the lookup key is hashed directly; otherwise semantic hashing
			// applies whenever semantics is present.
			return (int) mix(semantics == null || canonicalKeys ? key : semantics.termHashKey(key));
		}

		private boolean same(final long left, final long right) {
			return left == right || !canonicalKeys && semantics != null && semantics.sameRdfTerm(left, right);
		}
	}

	/**
	 * Open-addressed counts keyed by a pair of longs. Counters are kept in insertion order in dense arrays, and a
	 * last-hit fast path makes repeated updates of the same pair cheap.
	 */
	@Experimental
	public static final class LongPairCounts {

		/**
		 * Slot-indexed table. used marks occupied slots, so any pair of longs, zeros included, can
		 * be a key.
		 */
		private long[] firstKeys;
		private long[] secondKeys;
		private int[] ordinals;
		private boolean[] used;
		/**
		 * Ordinal-indexed dense arrays holding each pair and its running count, in first-insertion
		 * order.
		 */
		private long[] orderedFirst;
		private long[] orderedSecond;
		private long[] orderedCounts;
		private int mask;
		private int threshold;
		private int size;
		/**
		 * Slot of the most recent update, or -1. Growth resets it because slots move.
		 */
		private int lastSlot = -1;

		public LongPairCounts(final int expectedPairs) {
			// No memory account or cancellation here. The table size comes from tableSizeFor, so
			// an oversized expectedPairs throws AllocationDeniedException.
			final int orderedCapacity = Math.max(4, expectedPairs);
			final int tableCapacity = tableSizeFor(Math.max(2, expectedPairs));
			firstKeys = new long[tableCapacity];
			secondKeys = new long[tableCapacity];
			ordinals = new int[tableCapacity];
			used = new boolean[tableCapacity];
			orderedFirst = new long[orderedCapacity];
			orderedSecond = new long[orderedCapacity];
			orderedCounts = new long[orderedCapacity];
			mask = tableCapacity - 1;
			threshold = tableCapacity - (tableCapacity >>> 2);
		}

		public void add(final long first, final long second, final long multiplicity) {
			// A zero multiplicity neither counts nor creates the pair, so that pair is absent from
			// size.
			if (multiplicity == 0L) {
				return;
			}
			// Updating the same pair as last time skips hashing altogether.
			if (lastSlot >= 0 && firstKeys[lastSlot] == first && secondKeys[lastSlot] == second) {
				final int ordinal = ordinals[lastSlot];
				// A count overflow throws ArithmeticException from addExact.
				orderedCounts[ordinal] = Math.addExact(orderedCounts[ordinal], multiplicity);
				return;
			}
			int slot = findSlot(first, second);
			if (!used[slot]) {
				if (size == orderedFirst.length) {
					final int capacity = orderedFirst.length << 1;
					orderedFirst = Arrays.copyOf(orderedFirst, capacity);
					orderedSecond = Arrays.copyOf(orderedSecond, capacity);
					orderedCounts = Arrays.copyOf(orderedCounts, capacity);
				}
				used[slot] = true;
				firstKeys[slot] = first;
				secondKeys[slot] = second;
				ordinals[slot] = size;
				orderedFirst[size] = first;
				orderedSecond[size] = second;
				size++;
				// Growth moves slots, so the pair's slot is looked up again before its count is
				// updated.
				if (size >= threshold) {
					grow();
					slot = findSlot(first, second);
				}
			}
			final int ordinal = ordinals[slot];
			orderedCounts[ordinal] = Math.addExact(orderedCounts[ordinal], multiplicity);
			lastSlot = slot;
		}

		public int size() {
			return size;
		}

		public long leftAt(final int ordinal) {
			return orderedFirst[ordinal];
		}

		public long rightAt(final int ordinal) {
			return orderedSecond[ordinal];
		}

		public long countAt(final int ordinal) {
			return orderedCounts[ordinal];
		}

		private int findSlot(final long first, final long second) {
			int slot = (int) ((mix(first) * 31L) + mix(second)) & mask;
			while (used[slot] && (firstKeys[slot] != first || secondKeys[slot] != second)) {
				slot = (slot + 1) & mask;
			}
			return slot;
		}

		private void grow() {
			// Doubles the slot arrays and reinserts every used slot together with its ordinal. The
			// ordered arrays are indexed by ordinal and need no change.
			final long[] oldFirst = firstKeys;
			final long[] oldSecond = secondKeys;
			final int[] oldOrdinals = ordinals;
			final boolean[] oldUsed = used;
			final int capacity = oldFirst.length << 1;
			firstKeys = new long[capacity];
			secondKeys = new long[capacity];
			ordinals = new int[capacity];
			used = new boolean[capacity];
			mask = capacity - 1;
			threshold = capacity - (capacity >>> 2);
			lastSlot = -1;
			for (int old = 0; old < oldFirst.length; old++) {
				if (!oldUsed[old]) {
					continue;
				}
				final int slot = findSlot(oldFirst[old], oldSecond[old]);
				used[slot] = true;
				firstKeys[slot] = oldFirst[old];
				secondKeys[slot] = oldSecond[old];
				ordinals[slot] = oldOrdinals[old];
			}
		}

		private static long mix(long value) {
			value ^= value >>> 33;
			value *= 0xff51afd7ed558ccdL;
			value ^= value >>> 33;
			value *= 0xc4ceb9fe1a85ec53L;
			return value ^ value >>> 33;
		}
	}

	/** Exact, insertion-ordered set of fixed-width rows. */
	@Experimental
	public static final class RowSet implements AutoCloseable {
		private static final long ROW_SET_OBJECT_BYTES = 128L;
		private final int stride;
		private KernelHooks semantics;
		private MemoryAccount memory;
		private final Runnable cancellationPoll;
		/**
		 * Distinct rows stored back to back, stride longs each; ordinal i starts at i * stride.
		 */
		private long[] rows;
		private int count;
		/**
		 * Open-addressed slots holding row ordinals; -1 marks an empty slot because 0 is a valid
		 * ordinal.
		 */
		private int[] table;
		private int mask;
		private int threshold;
		/**
		 * accountedBytes equals ROW_SET_OBJECT_BYTES + rowBytes + tableBytes.
		 */
		private long accountedBytes;
		private long rowBytes;
		private long tableBytes;
		private boolean closed;

		public RowSet(final int stride) {
			this(stride, 16, null, null);
		}

		public RowSet(final int stride, final int expectedRows) {
			this(stride, expectedRows, null, null);
		}

		/** Compares equal-stride rows under the term equality of {@code semantics}. */
		public RowSet(final int stride, final KernelHooks semantics) {
			this(stride, 16, semantics, null);
		}

		/** Compares equal-stride rows under the term equality of {@code semantics}. */
		public RowSet(final int stride, final int expectedRows, final KernelHooks semantics) {
			this(stride, expectedRows, semantics, null);
		}

		/**
		 * Reserves the initial arrays through {@code memory} before either is allocated; growth arrays are reserved
		 * the same way before they are allocated.
		 */
		public RowSet(final int stride, final int expectedRows, final KernelHooks semantics,
				final MemoryAccount memory) {
			this(stride, expectedRows, semantics, memory, null);
		}

		public RowSet(final int stride, final int expectedRows, final KernelHooks semantics,
				final MemoryAccount memory, final Runnable cancellationPoll) {
			if (stride < 1) {
				throw new IllegalArgumentException("stride must be positive: " + stride);
			}
			if (expectedRows < 0) {
				throw new IllegalArgumentException("expected row count must not be negative");
			}
			this.stride = stride;
			this.semantics = semantics;
			this.memory = memory;
			this.cancellationPoll = cancellationPoll;
			// Example: stride 3 and expectedRows 0 give 4 table slots with a threshold of 3, so
			// the third row grows the table, and room for 4 rows in 12 longs.
			final int capacity = tableSizeFor(Math.max(expectedRows, 2));
			final int rowCapacity = Math.max(expectedRows, 4);
			final long rowElements = checkedMultiply(rowCapacity, stride, memory);
			final int rowLength = checkedArrayLength(rowElements, memory);
			final long newRowBytes = checkedArrayBytes(rowElements, Long.BYTES, memory);
			final long newTableBytes = checkedArrayBytes(capacity, Integer.BYTES, memory);
			final long bytes = checkedAdd(ROW_SET_OBJECT_BYTES,
					checkedAdd(newRowBytes, newTableBytes, memory), memory);
			if (memory != null) {
				memory.reserve(bytes);
			}
			try {
				rows = new long[rowLength];
				table = new int[capacity];
			} catch (RuntimeException | Error problem) {
				if (memory != null) {
					memory.release(bytes);
				}
				throw problem;
			}
			Arrays.fill(table, -1);
			mask = capacity - 1;
			threshold = capacity - (capacity >> 2);
			accountedBytes = bytes;
			rowBytes = newRowBytes;
			tableBytes = newTableBytes;
		}

		public int internOrGet(final long[] buf, final int offset) {
			checkOpen();
			checkCancellation(cancellationPoll);
			// Returns the ordinal of an equal row, or appends buf[offset, offset + stride) under a
			// new ordinal. Example: interning rows A, B, A returns 0, 1, 0.
			int slot = hash(buf, offset) & mask;
			int ticks = 0;
			while (true) {
				pollCancellation(cancellationPoll, ++ticks);
				final int ordinal = table[slot];
				if (ordinal < 0) {
					if (count + 1L >= threshold) {
						growTable();
						slot = hash(buf, offset) & mask;
						while (table[slot] >= 0) {
							pollCancellation(cancellationPoll, ++ticks);
							slot = (slot + 1) & mask;
						}
					}
					// Row storage holds rows.length / stride rows and doubles when the new row
					// would not fit.
					if (count + 1L > rows.length / stride) {
						growRows();
					}
					final int fresh = append(buf, offset);
					table[slot] = fresh;
					return fresh;
				}
				if (rowEquals(ordinal, buf, offset)) {
					return ordinal;
				}
				slot = (slot + 1) & mask;
			}
		}

		public int addIfAbsent(final long[] buf, final int offset) {
			checkOpen();
			final int before = count;
			final int ordinal = internOrGet(buf, offset);
			// A fresh insert shows up as a larger count; an existing row yields -1.
			return count > before ? ordinal : -1;
		}

		public int size() {
			checkOpen();
			return count;
		}

		public void clear() {
			checkOpen();
			checkCancellation(cancellationPoll);
			// Forgets all rows but keeps both arrays and their accounted bytes, so the set can be
			// refilled without new reservations.
			count = 0;
			fillEmpty(table);
		}

		public long value(final int ordinal, final int column) {
			checkOpen();
			return rows[(ordinal * stride) + column];
		}

		private int append(final long[] buf, final int offset) {
			System.arraycopy(buf, offset, rows, count * stride, stride);
			return count++;
		}

		private boolean rowEquals(final int ordinal, final long[] buf, final int offset) {
			final int base = ordinal * stride;
			for (int i = 0; i < stride; i++) {
				pollCancellation(cancellationPoll, i);
				final long stored = rows[base + i];
				final long candidate = buf[offset + i];
				// A column matches when the ids are equal or, with semantics, name the same RDF
				// term.
				if (stored != candidate && (semantics == null || !semantics.sameRdfTerm(stored, candidate))) {
					return false;
				}
			}
			return true;
		}

		private int hash(final long[] buf, final int offset) {
			long hash = 0xcbf29ce484222325L;
			for (int i = 0; i < stride; i++) {
				pollCancellation(cancellationPoll, i);
				final long value = buf[offset + i];
				// Chains every column through mix. With semantics each column contributes
				// termHashKey, so rows that are equal under sameRdfTerm share a hash.
				hash = mix(hash ^ (semantics == null ? value : semantics.termHashKey(value)));
			}
			return (int) hash;
		}

		private void growTable() {
			// Rebuilds the slots from the stored rows in ordinal order, hashing every row again;
			// ordinals stay unchanged.
			checkCancellation(cancellationPoll);
			final int capacity = checkedDoubleCapacity(table.length);
			final long replacementBytes = checkedArrayBytes(capacity, Integer.BYTES, memory);
			if (memory != null) {
				memory.reserve(replacementBytes);
			}
			int[] replacement;
			try {
				replacement = new int[capacity];
				fillEmpty(replacement);
				final int replacementMask = capacity - 1;
				int ticks = 0;
				for (int ordinal = 0; ordinal < count; ordinal++) {
					pollCancellation(cancellationPoll, ++ticks);
					int slot = hash(rows, ordinal * stride) & replacementMask;
					while (replacement[slot] >= 0) {
						pollCancellation(cancellationPoll, ++ticks);
						slot = (slot + 1) & replacementMask;
					}
					replacement[slot] = ordinal;
				}
				checkCancellation(cancellationPoll);
			} catch (RuntimeException | Error problem) {
				if (memory != null) {
					memory.release(replacementBytes);
				}
				throw problem;
			}
			table = replacement;
			mask = capacity - 1;
			threshold = capacity - (capacity >> 2);
			if (memory != null) {
				memory.release(tableBytes);
			}
			accountedBytes = checkedAdd(accountedBytes, replacementBytes - tableBytes, memory);
			tableBytes = replacementBytes;
		}

		private void growRows() {
			// Doubles the long array, whose length stays a multiple of stride, and copies it in
			// polled 1024-long chunks.
			checkCancellation(cancellationPoll);
			final int capacity = checkedDoubleCapacity(rows.length);
			final long replacementBytes = checkedArrayBytes(capacity, Long.BYTES, memory);
			if (memory != null) {
				memory.reserve(replacementBytes);
			}
			long[] replacement;
			try {
				replacement = new long[capacity];
				for (int from = 0; from < rows.length;) {
					checkCancellation(cancellationPoll);
					final int length = Math.min(1024, rows.length - from);
					System.arraycopy(rows, from, replacement, from, length);
					from += length;
				}
				checkCancellation(cancellationPoll);
			} catch (RuntimeException | Error problem) {
				if (memory != null) {
					memory.release(replacementBytes);
				}
				throw problem;
			}
			rows = replacement;
			if (memory != null) {
				memory.release(rowBytes);
			}
			accountedBytes = checkedAdd(accountedBytes, replacementBytes - rowBytes, memory);
			rowBytes = replacementBytes;
		}

		private void fillEmpty(final int[] destination) {
			// Fills in 1024-element chunks, polling before each chunk.
			for (int from = 0; from < destination.length;) {
				checkCancellation(cancellationPoll);
				final int to = from + Math.min(1024, destination.length - from);
				Arrays.fill(destination, from, to, -1);
				from = to;
			}
		}

		@Override
		public void close() {
			if (closed) {
				return;
			}
			closed = true;
			final MemoryAccount owner = memory;
			final long bytes = accountedBytes;
			rows = null;
			table = null;
			semantics = null;
			memory = null;
			accountedBytes = 0L;
			rowBytes = 0L;
			tableBytes = 0L;
			if (owner != null && bytes > 0L) {
				owner.release(bytes);
			}
		}

		private void checkOpen() {
			if (closed) {
				throw new IllegalStateException("closed row set");
			}
		}
	}

	// ---- shared row sort -------------

	/**
	 * Stable in-place sort of {@code rowCount} fixed-width rows by the given key columns. Comparison uses
	 * {@link KernelHooks#compareOutputValues} when hooks are given and {@link Long#compareUnsigned} otherwise; a
	 * {@code descending} flag reverses a key's order.
	 */
	public static void sortRows(final long[] rows, final int rowCount, final int stride, final int[] keyColumns,
			final boolean[] descending, final KernelHooks hooks) {
		sortRows(rows, rowCount, stride, keyColumns, descending, hooks, (Runnable) null);
	}

	/**
	 * Same as the overload above, polling {@code cancellationPoll} at the start and periodically while sorting and
	 * copying.
	 */
	public static void sortRows(final long[] rows, final int rowCount, final int stride, final int[] keyColumns,
			final boolean[] descending, final KernelHooks hooks, final Runnable cancellationPoll) {
		sortRows(rows, rowCount, stride, keyColumns, descending, hooks,
				cancellationPoll == null ? null : new SortPoll(cancellationPoll));
	}

	private static void sortRows(final long[] rows, final int rowCount, final int stride, final int[] keyColumns,
			final boolean[] descending, final KernelHooks hooks, final SortPoll poll) {
		// Zero or one row is already sorted. Any poll has already run once, because constructing
		// SortPoll runs the callback.
		if (rowCount <= 1) {
			return;
		}
		// Sorting ints lets comparisons read rows in place. The row data moves only once, at the
		// end, through scratch.
		final int[] index = new int[rowCount];
		for (int i = 0; i < rowCount; i++) {
			step(poll);
			index[i] = i;
		}
		// stable merge sort over an index permutation, then the row block is permuted through scratch
		final int[] scratchIndex = new int[rowCount];
		mergeSort(index, scratchIndex, 0, rowCount, rows, stride, keyColumns, descending, hooks, poll);
		// The permuted rows are gathered into scratch and then copied back over the first rowCount
		// rows of rows.
		final long[] scratch = new long[rowCount * stride];
		for (int r = 0; r < rowCount; r++) {
			step(poll);
			copy(rows, index[r] * stride, scratch, r * stride, stride, poll);
		}
		copy(scratch, rows, rowCount * stride, poll);
		check(poll);
	}

	// ---- shared bounded top-k ----------------------------

	/**
	 * Keeps the {@code limit} smallest rows under the key order using a bounded max-heap and writes them, sorted, to
	 * the front of {@code rows}; returns the number of rows kept.
	 */
	public static int topKRows(final long[] rows, final int rowCount, final int stride, final int[] keyColumns,
			final boolean[] descending, final KernelHooks hooks, final int limit) {
		return topKRows(rows, rowCount, stride, keyColumns, descending, hooks, limit, null);
	}

	/** Polls during selection and copying and again after the final row motion. */
	public static int topKRows(final long[] rows, final int rowCount, final int stride, final int[] keyColumns,
			final boolean[] descending, final KernelHooks hooks, final int limit, final Runnable cancellationPoll) {
		// The poll runs once here even when limit is 0 or below, because constructing SortPoll
		// runs the callback.
		final SortPoll poll = cancellationPoll == null ? null : new SortPoll(cancellationPoll);
		if (limit <= 0) {
			return 0;
		}
		// Nothing needs discarding, and a full stable sort yields the same rows.
		if (rowCount <= limit) {
			sortRows(rows, rowCount, stride, keyColumns, descending, hooks, poll);
			return rowCount;
		}
		// Heap of row indices with the largest kept row at the root. It starts from the first
		// limit rows and is heapified bottom-up.
		final int[] heap = new int[limit];
		for (int i = 0; i < limit; i++) {
			step(poll);
			heap[i] = i;
		}
		for (int i = (limit / 2) - 1; i >= 0; i--) {
			siftDown(heap, i, limit, rows, stride, keyColumns, descending, hooks, poll);
		}
		for (int r = limit; r < rowCount; r++) {
			step(poll);
			// Only a strictly smaller row evicts the root, so among equal keys the earlier rows
			// are kept. Example: with limit 2 over keys 5, 1, 3, the heap starts with 5 and 1; 3
			// then replaces 5, leaving 1 and 3.
			if (compareRows(rows, stride, r, heap[0], keyColumns, descending, hooks, poll) < 0) {
				heap[0] = r;
				siftDown(heap, 0, limit, rows, stride, keyColumns, descending, hooks, poll);
			}
		}
		final int[] sorted = new int[limit];
		int heapSize = limit;
		// Pops the maximum into the back of sorted, which produces ascending order.
		for (int i = limit - 1; i >= 0; i--) {
			step(poll);
			sorted[i] = heap[0];
			heapSize--;
			heap[0] = heap[heapSize];
			siftDown(heap, 0, heapSize, rows, stride, keyColumns, descending, hooks, poll);
		}
		// Kept rows are gathered through scratch into the first limit rows of rows; rows after
		// them are left as they were.
		final long[] scratch = new long[limit * stride];
		for (int r = 0; r < limit; r++) {
			step(poll);
			copy(rows, sorted[r] * stride, scratch, r * stride, stride, poll);
		}
		copy(scratch, rows, limit * stride, poll);
		check(poll);
		return limit;
	}

	private static void mergeSort(final int[] index, final int[] scratch, final int from, final int to,
			final long[] rows, final int stride, final int[] keyColumns, final boolean[] descending,
			final KernelHooks hooks, final SortPoll poll) {
		// Top-down merge sort of index[from, to), with scratch used for each merge.
		if (to - from <= 1) {
			return;
		}
		final int mid = (from + to) >>> 1;
		mergeSort(index, scratch, from, mid, rows, stride, keyColumns, descending, hooks, poll);
		mergeSort(index, scratch, mid, to, rows, stride, keyColumns, descending, hooks, poll);
		// merge index[from,mid) and index[mid,to) into scratch[from,to), then copy back
		int i = from, j = mid, k = from;
		while (i < mid && j < to) {
			step(poll);
			final int cmp = compareRows(rows, stride, index[i], index[j], keyColumns, descending, hooks, poll);
			// Taking the left element on ties keeps equal rows in input order, which makes the
			// sort stable.
			if (cmp <= 0) {
				scratch[k++] = index[i++];
			} else {
				scratch[k++] = index[j++];
			}
		}
		while (i < mid) {
			step(poll);
			scratch[k++] = index[i++];
		}
		while (j < to) {
			step(poll);
			scratch[k++] = index[j++];
		}
		// Without a poll the copy back is a single arraycopy; with one it proceeds in polled
		// 1024-element chunks.
		if (poll == null) {
			System.arraycopy(scratch, from, index, from, to - from);
		} else {
			for (int copied = from; copied < to;) {
				check(poll);
				final int length = Math.min(1024, to - copied);
				System.arraycopy(scratch, copied, index, copied, length);
				copied += length;
			}
		}
	}

	private static int compareRows(final long[] rows, final int stride, final int a, final int b,
			final int[] keyColumns, final boolean[] descending, final KernelHooks hooks, final SortPoll poll) {
		// Returns the first non-zero key comparison of row a against row b. With hooks, the column
		// offset is passed along; without them, ids compare as unsigned longs. A null descending
		// array means every key ascends.
		for (int k = 0; k < keyColumns.length; k++) {
			step(poll);
			final long av = rows[(a * stride) + keyColumns[k]];
			final long bv = rows[(b * stride) + keyColumns[k]];
			int cmp;
			if (hooks != null) {
				cmp = hooks.compareOutputValues(av, bv, keyColumns[k]);
			} else {
				cmp = Long.compareUnsigned(av, bv);
			}
			if (descending != null && descending[k]) {
				cmp = -cmp;
			}
			if (cmp != 0) {
				return cmp;
			}
		}
		return 0;
	}

	/** Max-heap on the index column keyed by row-compare (so the largest row sits at the root for eviction). */
	private static void siftDown(final int[] heap, int root, final int size, final long[] rows, final int stride,
			final int[] keyColumns, final boolean[] descending, final KernelHooks hooks, final SortPoll poll) {
		while (true) {
			step(poll);
			final int left = (root * 2) + 1;
			if (left >= size) {
				return;
			}
			// Picks the larger child and swaps while that child is larger than the root, restoring
			// the max-heap below root.
			int swap = left;
			final int right = left + 1;
			if (right < size && compareRows(rows, stride, heap[right], heap[left], keyColumns, descending, hooks,
					poll) > 0) {
				swap = right;
			}
			if (compareRows(rows, stride, heap[swap], heap[root], keyColumns, descending, hooks, poll) <= 0) {
				return;
			}
			final int tmp = heap[root];
			heap[root] = heap[swap];
			heap[swap] = tmp;
			root = swap;
		}
	}

	/**
	 * Tick counter shared across one sort. Constructing it runs the callback at once, which is the
	 * poll at entry that the sort overloads document.
	 */
	private static final class SortPoll {
		private final Runnable callback;
		private int ticks;

		private SortPoll(final Runnable callback) {
			this.callback = callback;
			callback.run();
		}
	}

	private static void copy(final long[] values, final long[] destination, final int length,
			final SortPoll poll) {
		copy(values, 0, destination, 0, length, poll);
	}

	private static void copy(final long[] source, final int sourceOffset, final long[] destination,
			final int destinationOffset, final int length, final SortPoll poll) {
		// With a poll the copy runs in 1024-element chunks, polling before each chunk.
		if (poll == null) {
			System.arraycopy(source, sourceOffset, destination, destinationOffset, length);
			return;
		}
		for (int copied = 0; copied < length;) {
			check(poll);
			final int count = Math.min(1024, length - copied);
			System.arraycopy(
					source,
					sourceOffset + copied,
					destination,
					destinationOffset + copied,
					count);
			copied += count;
		}
	}

	private static void step(final SortPoll poll) {
		// Counts one unit of work and polls on each multiple of 1024.
		if (poll != null) {
			pollCancellation(poll.callback, ++poll.ticks);
		}
	}

	private static void check(final SortPoll poll) {
		// Polls unconditionally; used at chunk and phase boundaries.
		if (poll != null) {
			poll.callback.run();
		}
	}

	/** Runs the poll on every 1024th tick. */
	private static void pollCancellation(final Runnable callback, final int ticks) {
		// ticks & 0x3ff is zero for multiples of 1024, including 0, so a loop whose counter starts
		// at 0 polls on its first step.
		if ((ticks & 0x3ff) == 0) {
			checkCancellation(callback);
		}
	}

	private static void checkCancellation(final Runnable callback) {
		if (callback != null) {
			callback.run();
		}
	}

	// =====================================================================================
	// Batch/vectorized execution helpers.
	//
	// These scan column-major long[] arrays of term ids and work on selection vectors of row positions.
	// =====================================================================================

	/**
	 * Vector (batch) size in rows: a multiple of 64 between 64 and 65536, configurable through the
	 * {@code rdf4j.lmdb.janinoCodegen.vectorSize} system property.
	 */
	public static final int VECTOR_SIZE = resolveVectorSize();

	/** Scan batch size in rows. */
	public static final int SCAN_BATCH_ROWS = 256;

	/** Identity selection vector (the dense prefix). Read-only after init; reused, never mutated. */
	public static final int[] IDENTITY = buildIdentity();

	private static int resolveVectorSize() {
		// Example: a property value of 1000 rounds down to 960, 10 is raised to 64 and 100000 is
		// lowered to 65536. The default is 2048.
		int v = Integer.getInteger("rdf4j.lmdb.janinoCodegen.vectorSize", 2048);
		if (v < 64) {
			v = 64;
		}
		if (v > 65536) {
			v = 65536;
		}
		return (v & ~63); // multiple of 64
	}

	private static int[] buildIdentity() {
		// Runs during static initialization after VECTOR_SIZE is set, since that field is declared
		// earlier. Declaring IDENTITY above it would size the array from a VECTOR_SIZE that is
		// still zero.
		final int[] id = new int[VECTOR_SIZE];
		for (int i = 0; i < id.length; i++) {
			id[i] = i;
		}
		return id;
	}

	/**
	 * Per-chunk pipeline state: the active vector size plus a current-row SELECTION vector. A dense chunk reuses
	 * {@link #IDENTITY}; a filtered chunk writes qualifying row indices into the owned scratch.
	 */
	@Experimental
	public static final class ChunkState {
		public int size; // length of the active (selected) prefix
		public int[] selection = KernelRuntime.IDENTITY; // identity until a filter compacts it
		public int flatIndex = -1; // flat-chunk cursor (-1 = unpositioned)
		private int[] owned; // scratch selection, allocated lazily on first filter

		public void reset(final int size) {
			// Returns to the dense state for a new chunk; the owned scratch array is kept for
			// reuse.
			this.size = size;
			this.selection = KernelRuntime.IDENTITY;
			this.flatIndex = -1;
		}

		public boolean isDense() {
			return selection == KernelRuntime.IDENTITY;
		}

		public int[] scratchSelection() {
			// The scratch is VECTOR_SIZE long, so a chunk must not hold more rows than that.
			if (owned == null) {
				owned = new int[KernelRuntime.VECTOR_SIZE];
			}
			return owned;
		}

		public void select(final int newSize) {
			// Usual order: write survivors into scratchSelection() with a select primitive, then
			// call select with the returned count so that selection points at them.
			selection = scratchSelection();
			size = newSize;
		}
	}

	// ---- column construction / gather --------------------------------

	/** {@code selection[0..count)} = the identity {@code 0..count-1}. */
	public static void fillIdentity(final int[] selection, final int count) {
		for (int i = 0; i < count; i++) {
			selection[i] = i;
		}
	}

	/** {@code column[0..count)} = {@code value} (a materialized CONSTANT column). */
	public static void broadcast(final long[] column, final int count, final long value) {
		for (int i = 0; i < count; i++) {
			column[i] = value;
		}
	}

	/** {@code target[i] = source[selection[i]]} for {@code i in [0,count)} (a gather of a passthrough column). */
	public static void gather(final long[] source, final int[] selection, final int count, final long[] target) {
		for (int i = 0; i < count; i++) {
			// Each selection entry must be a valid index into source; target is filled densely
			// from index 0.
			target[i] = source[selection[i]];
		}
	}

	// ---- branchless selection primitives: write positions, advance by the boolean ------------
	//
	// Each writes the index of every row passing the predicate into {@code target} and returns the count.
	// Branchless: {@code target[w] = i; w += passed}, with no data-dependent branch. Ascending order is
	// preserved (the survivors are a subsequence of the input positions), so the result is a valid selection
	// vector for the next stage.

	/** Keep {@code i} where {@code column[i] == value}; returns the surviving count. */
	public static int selectEq(final long[] column, final int count, final long value, final int[] target) {
		// target must hold at least count entries, because every position is written and a failing
		// row's entry is overwritten when w does not advance. Example: column [4, 7, 4] with value
		// 4 gives target [0, 2] and returns 2.
		int w = 0;
		for (int i = 0; i < count; i++) {
			target[w] = i;
			w += (column[i] == value) ? 1 : 0;
		}
		return w;
	}

	/** Variant that filters the positions already selected in {@code source}. */
	public static int selectEq(final long[] column, final int[] source, final int count,
			final long value, final int[] target) {
		// source and target may be the same array. w never exceeds i, and source[i] is read before
		// target[w] is written, so filtering a selection in place is valid.
		int w = 0;
		for (int i = 0; i < count; i++) {
			final int r = source[i];
			target[w] = r;
			w += (column[r] == value) ? 1 : 0;
		}
		return w;
	}

	/** Keep {@code i} where {@code column[i] != value}; returns the surviving count. */
	public static int selectNe(final long[] column, final int count, final long value, final int[] target) {
		int w = 0;
		// Same write-then-advance pattern as selectEq, keeping rows that differ from value.
		for (int i = 0; i < count; i++) {
			target[w] = i;
			w += (column[i] != value) ? 1 : 0;
		}
		return w;
	}

	/** Variant that filters the positions already selected in {@code source}. */
	public static int selectNe(final long[] column, final int[] source, final int count,
			final long value, final int[] target) {
		int w = 0;
		for (int i = 0; i < count; i++) {
			final int r = source[i];
			target[w] = r;
			w += (column[r] != value) ? 1 : 0;
		}
		return w;
	}

	/**
	 * Keep {@code i} where {@code lo <= column[i] <= hi}, compared <b>unsigned</b>. Branchless.
	 */
	public static int selectRangeUnsigned(final long[] column, final int count, final long lo, final long hi,
							  final int[] target) {
		// unsigned x <= hi  <=>  (x ^ SIGN) <= (hi ^ SIGN) as signed
		final long sLo = lo ^ Long.MIN_VALUE;
		final long sHi = hi ^ Long.MIN_VALUE;
		int w = 0;
		// Both ends are inclusive. Example: lo 1 with hi -1, the unsigned maximum, keeps every
		// value except 0. When lo exceeds hi as unsigned values, nothing survives.
		for (int i = 0; i < count; i++) {
			final long v = column[i];
			final long sv = v ^ Long.MIN_VALUE;
			target[w] = i;
			w += (sv >= sLo && sv <= sHi) ? 1 : 0;
		}
		return w;
	}

	/** Variant that filters the positions already selected in {@code source}. */
	public static int selectRangeUnsigned(final long[] column, final int[] source, final int count,
			final long lo, final long hi, final int[] target) {
		// Same sign-flip mapping as the dense variant, applied only to the selected positions.
		final long sLo = lo ^ Long.MIN_VALUE;
		final long sHi = hi ^ Long.MIN_VALUE;
		int w = 0;
		for (int i = 0; i < count; i++) {
			final int r = source[i];
			final long sv = (column[r]) ^ Long.MIN_VALUE;
			target[w] = r;
			w += (sv >= sLo && sv <= sHi) ? 1 : 0;
		}
		return w;
	}

	// ---- column-column compare ----
	//
	// Compares the raw term ids of two columns row by row. Branchless, mirroring {@link #selectEq}.

	/** Keep {@code i} where {@code left[i] == right[i]}; returns the surviving count. */
	public static int selectEqColumns(final long[] left, final long[] right, final int count,
							  final int[] target) {
		int w = 0;
		// Compares ids by value only; no KernelHooks term equality is involved.
		for (int i = 0; i < count; i++) {
			target[w] = i;
			w += (left[i] == right[i]) ? 1 : 0;
		}
		return w;
	}

	/** Variant that filters the positions already selected in {@code source}. */
	public static int selectEqColumns(final long[] left, final long[] right, final int[] source,
					  final int count, final int[] target) {
		int w = 0;
		for (int i = 0; i < count; i++) {
			final int r = source[i];
			target[w] = r;
			w += (left[r] == right[r]) ? 1 : 0;
		}
		return w;
	}

	/** Keep {@code i} where {@code left[i] != right[i]}; returns the surviving count. */
	public static int selectNeColumns(final long[] left, final long[] right, final int count,
						  final int[] target) {
		int w = 0;
		for (int i = 0; i < count; i++) {
			target[w] = i;
			w += (left[i] != right[i]) ? 1 : 0;
		}
		return w;
	}

	/** Variant that filters the positions already selected in {@code source}. */
	public static int selectNeColumns(final long[] left, final long[] right, final int[] source,
					  final int count, final int[] target) {
		int w = 0;
		for (int i = 0; i < count; i++) {
			final int r = source[i];
			target[w] = r;
			w += (left[r] != right[r]) ? 1 : 0;
		}
		return w;
	}

	/**
	 * Keep {@code i} where {@code column[i] != -1}, the unbound id.
	 */
	public static int selectBound(final long[] column, final int count, final int[] target) {
		return selectNe(column, count, -1L, target);
	}

	/** Variant that filters the positions already selected in {@code source}. */
	public static int selectBound(final long[] column, final int[] source, final int count,
					  final int[] target) {
		return selectNe(column, source, count, -1L, target);
	}

	private static void checkArrayLength(long length, MemoryAccount memory) {
		// Same policy as checkedArrayLength, but the length is not returned.
		if (length < 0 || length > Integer.MAX_VALUE) {
			if (memory != null) {
				throw new AllocationDeniedException();
			}
			throw new ArithmeticException("array length overflow");
		}
	}

	/**
	 * Append-only packed rows stored in power-of-two row blocks. A row keeps its ordinal as its stable identity; the
	 * first block starts small and doubles up to the full block length.
	 */
	@InternalUseOnly
	public static final class PackedRowBlocks {
		/**
		 * Target block size in longs; rows per block is the largest power of two whose rows fit in
		 * it.
		 */
		private static final int BLOCK_LONGS = 32768;
		private static final long OBJECT_BYTES = 64L;

		private final int width;
		/**
		 * Element e lives in block e >>> blockShift, at long offset (e & blockMask) * width.
		 */
		private final int blockShift;
		private final int blockMask;
		private final int blockLength;
		private final MemoryAccount memory;
		private final Runnable cancellationPoll;
		private long[][] blocks;
		/**
		 * Bytes charged to memory so far; only grow changes it, and only when an account is
		 * present.
		 */
		private long accountedBytes;

		public PackedRowBlocks(final int width) {
			// The public constructor has no memory account and no poll, so its growth is neither
			// accounted nor cancellable.
			this(width, 0, null, null, 0L);
		}

		private PackedRowBlocks(final int width, final int elements, final MemoryAccount memory,
				final Runnable cancellationPoll, final long accountedBytes) {
			if (width < 1) {
				throw new IllegalArgumentException("width must be positive: " + width);
			}
			this.width = width;
			final int rowsPerBlock = rowsPerBlock(width);
			blockShift = Integer.numberOfTrailingZeros(rowsPerBlock);
			blockMask = rowsPerBlock - 1;
			blockLength = rowsPerBlock * width;
			this.memory = memory;
			this.cancellationPoll = cancellationPoll;
			this.accountedBytes = accountedBytes;
			// Preallocates exactly elements rows, each block sized to the rows it holds, so a
			// partial last block later grows through grow. The directory always has at least one
			// entry.
			final int blockCount = blockCount(elements, blockShift);
			blocks = new long[Math.max(1, blockCount)][];
			int remaining = elements;
			for (int i = 0; i < blockCount; i++) {
				if (i != 0) {
					checkCancellation(cancellationPoll);
				}
				final int rows = Math.min(remaining, rowsPerBlock);
				blocks[i] = new long[rows * width];
				remaining -= rows;
			}
		}

		private static long initialBytes(final int width, final int elements,
				final MemoryAccount memory) {
			// Charge for the layout the private constructor builds: object estimate, directory
			// array, 16 bytes per block header and 8 per long.
			final int blockCount = blockCount(elements, Integer.numberOfTrailingZeros(rowsPerBlock(width)));
			final long longs = checkedMultiply(elements, width, memory);
			checkArrayLength(longs, memory);
			final long rowBytes = checkedAdd(checkedMultiply(blockCount, 16L, memory),
					checkedMultiply(longs, 8L, memory), memory);
			return checkedAdd(OBJECT_BYTES + checkedArrayBytes(Math.max(1, blockCount), 8L, memory), rowBytes,
					memory);
		}

		private static int rowsPerBlock(final int width) {
			// Example: width 3 gives 32768 / 3 = 10922, rounded down to 8192 rows (24576 longs)
			// per block. A width above 32768 gives one row per block.
			return Integer.highestOneBit(Math.max(1, BLOCK_LONGS / width));
		}

		private static int blockCount(final int elements, final int shift) {
			// Ceiling of elements / 2^shift. Example: 8193 elements with shift 13 need 2 blocks; 0
			// elements need none.
			return elements == 0 ? 0 : ((elements - 1) >>> shift) + 1;
		}

		public void append(final int element, final long[] source, final int sourceOffset) {
			// Precondition: elements arrive in order 0, 1, 2 and so on, because growth happens
			// only when the target block is missing or exactly full at offset.
			final int block = element >>> blockShift;
			final int offset = offset(element);
			long[] values = block < blocks.length ? blocks[block] : null;
			if (values == null || offset == values.length) {
				values = grow(block, values);
			}
			System.arraycopy(source, sourceOffset, values, offset, width);
		}

		public boolean matches(final int element, final long[] buf) {
			// Compares the stored row with buf[0, width).
			final int offset = offset(element);
			return Arrays.equals(block(element), offset, offset + width, buf, 0, width);
		}

		private long[] block(final int element) {
			return blocks[element >>> blockShift];
		}

		private int offset(final int element) {
			return (element & blockMask) * width;
		}

		public void releasePartitionBlocks(final int elementCount) {
			// Drops references to the blocks past the retained prefix and keeps the first blocks
			// for reuse. The assert requires an unaccounted instance, since nothing is released
			// from any account here.
			assert memory == null;
			final int usedBlocks = blockCount(elementCount, blockShift);
			if (usedBlocks > 1) {
				// Keep the first two blocks, or only the first when a single row is wider than the block size.
				final int firstReleased = blockLength <= 32768 ? 2 : 1;
				Arrays.fill(blocks, firstReleased, usedBlocks, null);
			} else if (blocks.length > 1) {
				blocks[1] = null;
			}
		}

		private long[] grow(final int block, final long[] current) {
			// New block length: an existing block doubles up to blockLength, block 0 starts at 4
			// rows, and later blocks start full. Example: for width 3, block 0 goes 12, 24, 48
			// longs and so on, up to 24576.
			checkCancellation(cancellationPoll);
			final boolean growDirectory = block == blocks.length;
			final int directoryLength = growDirectory ? checkedDoubleCapacity(blocks.length) : blocks.length;
			final int valueLength;
			if (current != null) {
				valueLength = (int) Math.min(blockLength, 2L * current.length);
			} else if (block == 0) {
				valueLength = (int) Math.min(4L * width, blockLength);
			} else {
				valueLength = blockLength;
			}
			long reserved = 0L;
			long replaced = 0L;
			long nextBytes = accountedBytes;
			// Charges the new arrays and computes the total after the swap up front. The replaced
			// arrays are released only after the new ones are installed.
			if (memory != null) {
				reserved = checkedArrayBytes(valueLength, 8L, memory);
				replaced = current == null ? 0L : checkedArrayBytes(current.length, 8L, memory);
				if (growDirectory) {
					reserved += checkedArrayBytes(directoryLength, 8L, memory);
					replaced += checkedArrayBytes(blocks.length, 8L, memory);
				}
				nextBytes = checkedAdd(accountedBytes, reserved - replaced, memory);
				memory.reserve(reserved);
			}
			final long[] values;
			final long[][] directory;
			try {
				values = new long[valueLength];
				if (current != null) {
					copyForGrowth(current, values, current.length);
				}
				directory = growDirectory ? new long[directoryLength][] : blocks;
				if (growDirectory) {
					copyForGrowth(blocks, directory, blocks.length);
				}
				checkCancellation(cancellationPoll);
			} catch (RuntimeException | Error allocationOrCancellation) {
				if (memory != null) {
					memory.release(reserved);
				}
				throw allocationOrCancellation;
			}
			directory[block] = values;
			blocks = directory;
			accountedBytes = nextBytes;
			if (memory != null && replaced > 0L) {
				memory.release(replaced);
			}
			return values;
		}

		private void copyForGrowth(final Object source, final Object target, final int length) {
			// Object parameters let one method copy both long blocks and the directory. With a
			// poll, the copy runs in 1024-element chunks.
			if (cancellationPoll == null) {
				System.arraycopy(source, 0, target, 0, length);
				return;
			}
			for (int copied = 0; copied < length;) {
				checkCancellation(cancellationPoll);
				final int chunk = Math.min(1024, length - copied);
				System.arraycopy(source, copied, target, copied, chunk);
				copied += chunk;
			}
		}
	}
}
