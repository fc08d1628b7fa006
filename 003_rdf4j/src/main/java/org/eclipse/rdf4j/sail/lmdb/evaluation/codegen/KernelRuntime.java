package org.eclipse.rdf4j.sail.lmdb.evaluation.codegen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.LongConsumer;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.sail.lmdb.LmdbQueryMemoryManager;
import org.eclipse.rdf4j.sail.lmdb.ValueIds;
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource;

/**
 * Static runtime helpers called from generated kernel code.
 */
@Experimental
@InternalUseOnly
public final class KernelRuntime {

	/**
	 * Sort key returned for values that have no packed date sort key.
	 */
	public static final long SORT_KEY_ESCAPE = Long.MIN_VALUE;

	private KernelRuntime() {
	}

	/**
	 * Fills {@code span} with the context span of the row and returns its context: the span's common context when it
	 * has one, otherwise the context looked up for the row.
	 */
	public static long contextInSpan(NativeLmdbQuerySource.RunView view, long paired, long index,
			NativeLmdbQuerySource.RunView.ContextSpan span) {
		view.contextSpan(paired, index, span);
		return span.hasCommonContext() ? span.commonContext() : view.contextInContextSpan(paired, index);
	}

	/**
	 * Cursor flavour of {@link #contextInSpan(NativeLmdbQuerySource.RunView, long, long,
	 * NativeLmdbQuerySource.RunView.ContextSpan)}. When the cursor cannot report a span, the span is set to the single
	 * row at {@code index}.
	 */
	public static long contextInSpan(NativeLmdbQuerySource.NativeAdjacency.BoundRunCursor run, long index,
			NativeLmdbQuerySource.RunView.ContextSpan span) {
		if (!run.contextSpan(index, span)) {
			span.set(index + 1, -1L);
		}
		return span.hasCommonContext() ? span.commonContext() : run.contextInContextSpan(index);
	}

	/** Key-cursor flavour of the bound-cursor {@code contextInSpan}. */
	public static long contextInSpan(NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor run, long index,
			NativeLmdbQuerySource.RunView.ContextSpan span) {
		if (!run.contextSpan(index, span)) {
			span.set(index + 1, -1L);
		}
		return span.hasCommonContext() ? span.commonContext() : run.contextInContextSpan(index);
	}

	@Experimental
	public interface MemoryAccount {

		boolean tryReserve(long bytes);

		void release(long bytes);

		default void reserve(long bytes) {
			if (!tryReserve(bytes)) {
				throw new AllocationDeniedException();
			}
		}
	}

	/** Marks kernel-owned control signals that are never wrapped by suppression. */
	@Experimental
	@InternalUseOnly
	public interface SuppressionDisabledControl {
	}

	@Experimental
	public static final class AggregateMemory implements MemoryAccount, AutoCloseable {
		private final LmdbQueryMemoryManager.QueryLedger ledger;
		private LmdbQueryMemoryManager.Reservation reservation;
		private boolean closed;

		private AggregateMemory(LmdbQueryMemoryManager.QueryLedger ledger) {
			this.ledger = ledger;
		}

		/**
		 * Opens an aggregate-memory account that grows one refundable reservation from {@code ledger}, so
		 * {@link #release} returns bytes; a null ledger yields an unlimited account.
		 */
		public static AggregateMemory forLedger(LmdbQueryMemoryManager.QueryLedger ledger) {
			return new AggregateMemory(ledger);
		}

		@Override
		public boolean tryReserve(long bytes) {
			// Negative sizes are rejected even after close; zero always succeeds while the account
			// is open.
			if (bytes < 0) {
				throw new IllegalArgumentException("allocation size must not be negative");
			}
			if (closed) {
				return false;
			}
			if (bytes == 0) {
				return true;
			}
			if (ledger == null) {
				return true;
			}
			// A reservation drained to zero by release is dropped, so the next request opens a
			// fresh one from the ledger instead of growing an empty one.
			if (reservation != null && reservation.bytes() == 0) {
				reservation = null;
			}
			if (reservation == null) {
				// A null reservation from the ledger means the request was refused. The field then
				// stays null and a later call asks the ledger again.
				reservation = ledger.reserve(bytes, null);
				return reservation != null;
			}
			return reservation.tryGrow(bytes);
		}

		@Override
		public void release(long bytes) {
			if (bytes < 0) {
				throw new IllegalArgumentException("released size must not be negative");
			}
			// Releases are ignored once closed, without a ledger, or while nothing is held; close
			// already returned the whole reservation.
			if (bytes > 0 && ledger != null && reservation != null && !closed) {
				reservation.release(bytes);
				if (reservation.bytes() == 0) {
					reservation = null;
				}
			}
		}

		@Override
		public void close() {
			if (closed) {
				return;
			}
			// Marked closed before the reservation is closed, so later reserves are refused and a
			// repeated close returns early even if closing the reservation throws.
			closed = true;
			LmdbQueryMemoryManager.Reservation owned = reservation;
			reservation = null;
			if (owned != null) {
				owned.close();
			}
		}
	}

	@Experimental
	public static final class AllocationDeniedException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		public AllocationDeniedException() {
			// Suppression stays enabled but the stack trace is not writable, so the refusal can be
			// raised as control flow without capturing a stack.
			super("aggregate memory budget", null, true, false);
		}
	}

	/**
	 * Control-flow refusal raised when a kernel hash build exceeds its memory reservation or row cap.
	 */
	@Experimental
	public static final class HashBuildRefusedException extends IllegalStateException {

		private static final long serialVersionUID = 1L;

		HashBuildRefusedException(String message) {
			super(message);
		}
	}

	/**
	 * Memory governor for a hash build's growable collectors. Grows its ledger reservation on demand and refuses (via
	 * HashBuildRefusedException) when the reservation cannot cover a collector's footprint.
	 */
	@Experimental
	public static final class HashBuildMemory {

		private final LmdbQueryMemoryManager.Reservation reservation;

		public HashBuildMemory(LmdbQueryMemoryManager.Reservation reservation) {
			this.reservation = Objects.requireNonNull(reservation);
		}

		/** Ensures the reservation covers bytes, growing it or refusing at the cap. */
		void cover(long bytes) {
			// Only the shortfall is requested; a request at or under the current reservation is a
			// no-op, and the reservation never shrinks here. Example: with 1000 reserved and 1312
			// needed, it grows by 312.
			long reserved = reservation.bytes();
			if (bytes > reserved && !reservation.tryGrow(bytes - reserved)) {
				throw new HashBuildRefusedException("kernel hash build exceeded its memory reservation");
			}
		}
	}

	/**
	 * Primary-preserving release for an {@link AutoCloseable} resource, the general sibling of
	 * {@link #closePlanCursor}/{@link #closeScanCursor}. A close that fails while {@code primary} already carries the
	 * outcome is folded via {@link Throwable#addSuppressed} rather than thrown; the retained throwable is returned.
	 */
	public static Throwable closeResource(AutoCloseable resource, Throwable primary) {
		return closeResource(resource, primary, null);
	}

	/** Variant of {@link #closeResource(AutoCloseable, Throwable)} with an observer for cleanup failures. */
	public static Throwable closeResource(AutoCloseable resource, Throwable primary,
			Consumer<Throwable> closeFailureObserver) {
		if (resource != null) {
			try {
				resource.close();
			} catch (Throwable cleanup) {
				// The observer sees the raw cleanup failure when it was folded into primary.
				// Otherwise it sees the throwable that now carries the outcome, which may be a
				// real failure pulled out of the cleanup's control graph.
				Throwable retained = retainCloseFailure(primary, cleanup);
				if (closeFailureObserver != null) {
					closeFailureObserver.accept(retained == primary ? cleanup : retained);
				}
				return retained;
			}
		}
		return primary;
	}

	public static Throwable closeResource(KernelQuadCursor resource, Throwable primary) {
		if (resource != null) {
			try {
				resource.close();
			} catch (Throwable cleanup) {
				return retainCloseFailure(primary, cleanup);
			}
		}
		return primary;
	}

	/**
	 * Picks which throwable survives when closing a resource fails while primary may already hold
	 * an outcome, and returns it. Suppression-disabled signals and wrappers around control signals
	 * give way to a real failure carried by the cleanup. Any other primary is kept and the cleanup
	 * is folded into it. Nothing is ever attached to a suppression-disabled signal.
	 */
	private static Throwable retainCloseFailure(Throwable primary, Throwable cleanup) {
		// With no earlier outcome the cleanup wins. If it is a control graph holding a real
		// failure, that failure is returned instead.
		if (primary == null) {
			Throwable realCleanup = realFailureAttachedToControl(cleanup);
			return realCleanup == null ? cleanup : realCleanup;
		}
		// A resource that rethrows the primary itself adds nothing to fold.
		if (cleanup == primary) {
			return primary;
		}
		// When primary already carries a real failure, that failure becomes the outcome. The
		// cleanup's real failure and the primary, as control evidence, are attached to it.
		Throwable existingReal = realFailureAttachedToControl(primary);
		if (existingReal != null) {
			Throwable cleanupReal = realFailureAttachedToControl(cleanup);
			if (cleanupReal != null && cleanupReal != existingReal) {
				addSuppressedOnce(existingReal, cleanupReal);
			}
			// The cleanup throwable itself is attached as well, whether it wraps its real failure
			// or is a plain throwable, unless it is the retained failure.
			if (cleanup != cleanupReal && cleanup != existingReal) {
				addSuppressedOnce(existingReal, cleanup);
			}
			if (primary != existingReal) {
				addControlEvidence(existingReal, primary);
			}
			return existingReal;
		}
		// These primaries are never used as hosts. The cleanup takes over as the outcome and the
		// primary is suppressed into it, preferring a real failure found inside the cleanup.
		if (isSuppressionDisabledControl(primary) || isControlWrapper(primary)) {
			Throwable realCleanup = realFailureInControlGraph(cleanup);
			if (realCleanup != null) {
				addSuppressedOnce(realCleanup, primary);
				return realCleanup;
			}
			if (isControlGraph(cleanup)) {
				// Both graphs contain control only. Preserve the older evidence
				// as the primary signal.
				return primary;
			}
			// A plain cleanup failure hosts the control primary.
			addSuppressedOnce(cleanup, primary);
			return cleanup;
		}
		// Primary is a real failure or a suppressible control signal such as a memory refusal, and
		// stays the outcome. The cleanup's real failure and its wrapper are folded in.
		Throwable cleanupReal = realFailureAttachedToControl(cleanup);
		if (cleanupReal != null) {
			addSuppressedOnce(primary, cleanupReal);
			if (cleanup != cleanupReal) {
				addSuppressedOnce(primary, cleanup);
			}
			return primary;
		}
		addSuppressedOnce(primary, cleanup);
		return primary;
	}

	/**
	 * The kernel-owned terminal signals that are not used as suppression hosts.
	 */
	private static boolean isSuppressionDisabledControl(Throwable t) {
		return t instanceof KernelCancelledException
				|| t == KernelQueryCancelledException.INSTANCE
				|| t instanceof KernelPeerCancelledException
				|| t instanceof SuppressionDisabledControl;
	}

	/** A non-control throwable whose cause chain contains a control signal. */
	private static boolean isControlWrapper(Throwable t) {
		return !isControlSignal(t)
				&& containsControl(t == null ? null : t.getCause(), Collections.newSetFromMap(new IdentityHashMap<>()));
	}

	/**
	 * Returns the first real failure found in a control graph, with any further real failures suppressed into it, or
	 * null when the graph holds only control signals.
	 */
	private static Throwable realFailureInControlGraph(Throwable root) {
		List<Throwable> failures = new ArrayList<>();
		Set<Throwable> visited = Collections.newSetFromMap(new IdentityHashMap<>());
		collectRealFailures(root, visited, failures);
		Throwable primary = null;
		// The first collected failure becomes the host and later ones are suppressed into it, so
		// several real failures reduce to one throwable.
		for (Throwable failure : failures) {
			if (primary == null) {
				primary = failure;
			} else {
				addSuppressedOnce(primary, failure);
			}
		}
		return primary;
	}

	/**
	 * Depth-first walk that collects leaf real failures, visiting the cause before the suppressed
	 * throwables. Control signals, and non-control throwables whose cause chain reaches a control
	 * signal, are only traversed. Any other throwable is collected whole without looking inside
	 * it. The identity set guards against cause cycles and shared nodes.
	 */
	private static void collectRealFailures(Throwable value, Set<Throwable> visited, List<Throwable> failures) {
		if (value == null || !visited.add(value)) {
			return;
		}
		if (isControlSignal(value)) {
			collectRealFailures(value.getCause(), visited, failures);
			for (Throwable suppressed : value.getSuppressed()) {
				collectRealFailures(suppressed, visited, failures);
			}
			return;
		}
		Throwable cause = value.getCause();
		if (containsControl(cause, Collections.newSetFromMap(new IdentityHashMap<>()))) {
			collectRealFailures(cause, visited, failures);
			for (Throwable suppressed : value.getSuppressed()) {
				collectRealFailures(suppressed, visited, failures);
			}
		} else {
			failures.add(value);
		}
	}

	/**
	 * Follows the cause chain only; suppressed throwables do not make a throwable a control graph.
	 */
	private static boolean containsControl(Throwable value, Set<Throwable> visited) {
		if (value == null || !visited.add(value)) {
			return false;
		}
		if (isControlSignal(value)) {
			return true;
		}
		return containsControl(value.getCause(), visited);
	}

	private static boolean isControlGraph(Throwable value) {
		return isControlSignal(value) || isControlWrapper(value);
	}

	/** The real failure carried by a control graph, or null when there is none or it is the graph itself. */
	private static Throwable realFailureAttachedToControl(Throwable globalPrimary) {
		if (!isControlGraph(globalPrimary)) {
			return null;
		}
		Throwable realPrimary = realFailureInControlGraph(globalPrimary);
		return realPrimary == globalPrimary ? null : realPrimary;
	}

	/**
	 * Identity-based and idempotent: folding the same pair twice leaves one entry, and a throwable
	 * is never suppressed into itself.
	 */
	private static void addSuppressedOnce(Throwable primary, Throwable suppressed) {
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

	private static void addControlEvidence(Throwable primary, Throwable controlWrapper) {
		// A query cancellation other than the shared instance is recorded as a copy,
		// once per provenance.
		if (controlWrapper instanceof KernelQueryCancelledException query
				&& query != KernelQueryCancelledException.INSTANCE) {
			for (Throwable existing : primary.getSuppressed()) {
				if (existing instanceof KernelQueryCancelledException previous
						&& previous.sameProvenance(query)) {
					return;
				}
			}
			addSuppressedOnce(primary, query.copy());
		} else {
			// Other control evidence is attached as the original object.
			addSuppressedOnce(primary, controlWrapper);
		}
	}

	/** Kernel-owned control signals: cancellation, peer cancellation and memory refusals. */
	private static boolean isControlSignal(Throwable t) {
		return t instanceof KernelCancelledException
				|| t instanceof KernelQueryCancelledException
				|| t instanceof KernelPeerCancelledException
				|| t instanceof AllocationDeniedException
				|| t instanceof HashBuildRefusedException
				|| t instanceof SuppressionDisabledControl;
	}

	/**
	 * Throws the outcome held in cleanup, unwrapped to the real failure a control graph carries;
	 * null is a no-op. Unchecked throwables are rethrown unchanged and checked ones are wrapped,
	 * so callers need no throws clause.
	 */
	public static void rethrowCloseFailure(Throwable cleanup) {
		if (cleanup == null) {
		} else {
			Throwable realPrimary = realFailureAttachedToControl(cleanup);
			if (realPrimary != null) {
				// A distinct query cancellation that is being replaced is kept as evidence on the
				// failure thrown in its place.
				if (cleanup instanceof KernelQueryCancelledException query
						&& query != KernelQueryCancelledException.INSTANCE) {
					addControlEvidence(realPrimary, query);
				}
				cleanup = realPrimary;
			}
			if (cleanup instanceof RuntimeException problem) {
				throw problem;
			}
			if (cleanup instanceof Error error) {
				throw error;
			}
			throw new IllegalStateException("kernel resource close failed", cleanup);
		}
	}

	public static void rethrowCloseFailureIfNotPrimary(Throwable cleanup, Throwable primary) {
		// Returns quietly when cleanup is the primary the caller is already propagating. The
		// exception is a control primary that carries a real failure, which is thrown in its
		// place.
		if (cleanup != null && (cleanup != primary || realFailureAttachedToControl(cleanup) != null)) {
			rethrowCloseFailure(cleanup);
		}
	}

	/**
	 * Closes a generated kernel after a failure. A close failure is folded into {@code primary} and rethrown only when
	 * it changes the retained outcome.
	 */
	public static void closeAfterFailure(JaninoKernel kernel, Throwable primary) {
		// Starts from primary so that even a clean close goes through the rethrow rule, which
		// surfaces a real failure hidden inside a control primary.
		Throwable cleanup = primary;
		if (kernel != null) {
			try {
				kernel.close();
			} catch (Throwable closeFailure) {
				cleanup = retainCloseFailure(cleanup, closeFailure);
			}
		}
		rethrowCloseFailureIfNotPrimary(cleanup, primary);
	}

	public static void closeCursor(final AutoCloseable res, final Throwable primary) {
		closeCursor(res, primary, null);
	}

	/** Variant with an observer for close failures. */
	public static void closeCursor(final AutoCloseable res, final Throwable primary,
			final Consumer<Throwable> closeFailureObserver) {
		final Throwable cleanup = closeResource(res, primary, closeFailureObserver);
		rethrowCloseFailureIfNotPrimary(cleanup, primary);
	}

	/** Primary-preserving release for a direct generated scan cursor. */
	public static void closeScanCursor(final KernelQuadCursor res, final Throwable primary) {
		final Throwable cleanup = closeResource(res, primary);
		rethrowCloseFailureIfNotPrimary(cleanup, primary);
	}

	public static void closePlanCursor(final KernelPlan.Cursor res, final Throwable primary) {
		final Throwable cleanup = closeResource(res, primary);
		rethrowCloseFailureIfNotPrimary(cleanup, primary);
	}

	/** Throws the signal matching the requested cancellation reason, if any. */
	public static void checkCancelled(KernelCancellation cancellation) {
		if (cancellation == null) {
		} else {
			// Reason 2 throws the query's own exception, while 1 and 3 throw shared instances. Any
			// other value means not cancelled, and the method returns.
			final int cancellationReason = cancellation.cancellationReason();
			if (cancellationReason == 2) {
				throw cancellation.queryCancellationException();
			} else if (cancellationReason == 1) {
				throw KernelCancelledException.INSTANCE;
			} else if (cancellationReason == 3) {
				throw KernelPeerCancelledException.INSTANCE;
			}
		}
	}

	/** A poll that runs {@link #checkCancelled}, or null without a cancellation. */
	public static Runnable cancellationPoll(KernelCancellation cancellation) {
		// Null lets collectors skip polling entirely instead of calling an empty poll.
		return cancellation == null ? null : () -> checkCancelled(cancellation);
	}

	/** Cancellation check that also stops once the buffered row count reaches the materialization limit. */
	public static void checkMaterializationCapacity(KernelCancellation cancellation, int bufferedRows) {
		checkCancelled(cancellation);
		// A negative limit disables the check. Ordinary cancellation is checked first, so it wins
		// over the limit.
		if (cancellation != null && cancellation.materializationRowLimit() >= 0
				&& bufferedRows >= cancellation.materializationRowLimit()) {
			// At the limit, any reason other than 2 or 3, including not cancelled, ends the kernel
			// with the shared cancelled signal.
			final int reason = cancellation.cancellationReasonAtMaterializationLimit();
			if (reason == 2) {
				throw cancellation.queryCancellationException();
			} else if (reason == 3) {
				throw KernelPeerCancelledException.INSTANCE;
			}
			throw KernelCancelledException.INSTANCE;
		}
	}

	/**
	 * Every input bit affects every output bit, so sequential ids spread across power-of-two
	 * tables that are masked on their low bits.
	 */
	private static long mix(long v) {
		v ^= v >>> 33;
		v *= 0xff51afd7ed558ccdL;
		v ^= v >>> 33;
		v *= 0xc4ceb9fe1a85ec53L;
		v ^= v >>> 33;
		return v;
	}

	/**
	 * Power-of-two capacity with room for twice the expected elements, so filling to the
	 * expectation stays at half load, below the three-quarter growth threshold. Example: 5 gives
	 * 16 and 0 gives 4.
	 */
	private static int tableSizeFor(int elements) {
		if (elements < 0) {
			throw new IllegalArgumentException("expected table size must not be negative");
		}
		final long required;
		try {
			required = Math.max(4L, Math.multiplyExact(elements, 2L));
		} catch (ArithmeticException overflow) {
			throw new AllocationDeniedException();
		}
		// More than 2^30 slots is refused as a budget denial.
		if (required > (1L << 30)) {
			throw new AllocationDeniedException();
		}
		int capacity = 4;
		while (capacity < required) {
			if (capacity > 1 << 29) {
				throw new AllocationDeniedException();
			}
			capacity = checkedDoubleCapacity(capacity);
		}
		return capacity;
	}

	/**
	 * Doubles a growable collector capacity only while the result remains a valid positive Java array size.
	 */
	public static int checkedDoubleCapacity(int capacity) {
		// Refuses at 2^30 because doubling that overflows int to a negative size; a capacity below
		// 1 could never grow.
		if (capacity < 1 || capacity >= 1 << 30) {
			throw new AllocationDeniedException();
		}
		return capacity << 1;
	}

	/** Output capacity for a fieldless aggregator: 64 rows of {@code stride}, and at least 64 slots. */
	public static int aggregateOutputCapacity(int stride) {
		if (stride < 1) {
			throw new IllegalArgumentException("stride must be positive");
		}
		// Computed in long so that large strides are refused instead of wrapping. Example: stride
		// 3 gives 192 and stride 1 gives 64.
		final long capacity = Math.max(64L, (long) stride * 64L);
		if (capacity > Integer.MAX_VALUE) {
			throw new AllocationDeniedException();
		}
		return (int) capacity;
	}

	/** Header plus exact product; multiplication/addition overflow is a memory-budget refusal. */
	public static long aggregateArrayBytes(long length, long bytesPerElement) {
		if (length < 0 || bytesPerElement < 0) {
			throw new IllegalArgumentException("array dimensions must not be negative");
		}
		try {
			// A 16-byte header estimate plus the payload. Example: 10 elements of 8 bytes give 96.
			return Math.addExact(16L, Math.multiplyExact(length, bytesPerElement));
		} catch (ArithmeticException overflow) {
			throw new AllocationDeniedException();
		}
	}

	public static long aggregateTotalBytes(long left, long right) {
		if (left < 0 || right < 0) {
			throw new IllegalArgumentException("aggregate byte counts must not be negative");
		}
		try {
			return Math.addExact(left, right);
		} catch (ArithmeticException overflow) {
			throw new AllocationDeniedException();
		}
	}

	private static long checkedMultiply(long left, long right, MemoryAccount memory) {
		try {
			return Math.multiplyExact(left, right);
		} catch (ArithmeticException overflow) {
			// Overflow is a budget refusal only when an account governs the allocation;
			// unaccounted callers see the ArithmeticException.
			if (memory != null) {
				throw new AllocationDeniedException();
			}
			throw overflow;
		}
	}

	private static long checkedAdd(long left, long right, MemoryAccount memory) {
		try {
			return Math.addExact(left, right);
		} catch (ArithmeticException overflow) {
			if (memory != null) {
				throw new AllocationDeniedException();
			}
			throw overflow;
		}
	}

	private static long checkedArrayBytes(long length, long bytesPerElement, MemoryAccount memory) {
		return checkedAdd(16L, checkedMultiply(length, bytesPerElement, memory), memory);
	}

	private static void checkArrayLength(long length, MemoryAccount memory) {
		// Java arrays hold at most Integer.MAX_VALUE elements.
		if (length < 0 || length > Integer.MAX_VALUE) {
			if (memory != null) {
				throw new AllocationDeniedException();
			}
			throw new ArithmeticException("array length overflow");
		}
	}

	/**
	 * DATE vs DATE comparison. When both operands are inline DATEs with the same timezone field, compares their packed
	 * year/month/day keys; otherwise defers to the filter hook. An unbound candidate is only evaluated by the hook when
	 * {@code evalOnMissing} is false.
	 */
	public static boolean testDateCompare(final long candidate, final long constant, final int op,
			final boolean constantLeft, final boolean evalOnMissing, final KernelHooks hooks, final int exprId) {
		// -1 is an unbound candidate; with evalOnMissing it fails without consulting the hook.
		if (candidate == -1L) {
			return !evalOnMissing && hooks.testFilter(exprId, candidate, -1L, -1L);
		}
		if (ValueIds.getIdType(candidate) == 21
				&& ValueIds.getIdType(constant) == 21) {
			final long cp = ValueIds.getValue(candidate);
			final long kp = ValueIds.getValue(constant);
			// Packed keys are compared only within one timezone field; mismatched fields go to the
			// hook.
			if (((cp >>> 49) & 0x7FL) == ((kp >>> 49) & 0x7FL)) {
				int c = Integer.compare(dateKey(cp), dateKey(kp));
				// The comparison was computed as candidate against constant, so negating it
				// evaluates constant op candidate.
				if (constantLeft) {
					c = -c;
				}
				return compareResult(c, op);
			}
		}
		return hooks.testFilter(exprId, candidate, -1L, -1L);
	}

	private static int dateKey(final long payload) {
		return datePackedKey(payload);
	}

	/**
	 * Ordered-integer comparison: when both operands are ordered integers, compares them directly; otherwise defers to
	 * the filter hook. An unbound candidate never matches.
	 */
	public static boolean testOrderedCompare(final long candidate, final long constant, final int op,
			final boolean constantLeft, final KernelHooks hooks, final int exprId) {
		if (candidate == -1L) {
			return false;
		}
		if (ValueIds.isOrderedInteger(candidate) && ValueIds.isOrderedInteger(constant)) {
			int c = ValueIds.compareOrderedIntegers(candidate, constant);
			if (constantLeft) {
				c = -c;
			}
			return compareResult(c, op);
		}
		return hooks.testFilter(exprId, candidate, -1L, -1L);
	}

	/**
	 * Year then month then day: the packed DATE payload holds a 13-bit year, a 4-bit month and a 5-bit day, combined
	 * here into one integer key ordered by date.
	 */
	public static int datePackedKey(final long payload) {
		final int year = (int) (payload & 0x1FFFL);
		final int month = (int) ((payload >>> 13) & 0xFL);
		final int day = (int) ((payload >>> 17) & 0x1FL);
		// Example: year 5, month 3 and day 7 give (5 << 9) | (3 << 5) | 7 = 2663. Month fits in 4
		// bits and day in 5, so the key orders by year, then month, then day, and stays below
		// 2^22.
		return (year << 9) | (month << 5) | day;
	}

	/** The timezone field carried inside an inline DATE payload. */
	public static int dateTimezoneField(final long payload) {
		return (int) ((payload >>> 49) & 0x7FL);
	}

	/**
	 * Sort key for an inline DATE identifier: the timezone field in the upper half and the packed date key in the
	 * lower half. Any other value gets {@link #SORT_KEY_ESCAPE}.
	 */
	public static long dateSortKey(final long id) {
		// Only ids with the low bit clear and the inline DATE type qualify; -1 is unbound.
		if (id != -1L && (id & 1L) == 0L
				&& ValueIds.getIdType(id) == 21) {
			final long payload = ValueIds.getValue(id);
			// Both parts are non-negative, so a real key is never negative and never equals
			// SORT_KEY_ESCAPE. Keys sort by timezone field first.
			return ((long) dateTimezoneField(payload) << 32) | datePackedKey(payload);
		}
		return KernelRuntime.SORT_KEY_ESCAPE;
	}

	/**
	 * op 0 to 4 select ==, !=, <, <= and >; every other value, negative ones included, selects >=.
	 */
	private static boolean compareResult(final int c, final int op) {
		switch (op) {
			case 0:
				return c == 0;
			case 1:
				return c != 0;
			case 2:
				return c < 0;
			case 3:
				return c <= 0;
			case 4:
				return c > 0;
			default:
				return c >= 0;
		}
	}

	/**
	 * Checks that the values are in non-decreasing unsigned order.
	 */
	public static boolean unsignedNondecreasing(final long[] values) {
		return unsignedNondecreasing(values, 0, values.length);
	}

	public static boolean unsignedNondecreasing(final long[] values, final int from, final int length) {
		// Written as a subtraction so that from + length cannot overflow int; an empty or
		// one-element slice is always in order.
		if (from < 0 || length < 0 || from > values.length - length) {
			throw new IllegalArgumentException("invalid unsigned-order slice");
		}
		final int to = from + length;
		for (int i = from + 1; i < to; i++) {
			if (Long.compareUnsigned(values[i - 1], values[i]) > 0) {
				return false;
			}
		}
		return true;
	}

	// ─── Inner hash join map ───────────────────────────────────────────
	/**
	 * Growable open-addressed MULTIMAP used as a hash-join build side. Unlike {@link RowSet} (set semantics) this
	 * retains every row added for a key; rows sharing a key are chained through {@link #next}. Each bucket stores
	 * {@code (first row + 1) << 32 | hash} and a one-byte control tag. {@link #lookup} returns the first matching
	 * row index (or -1), {@link #next} walks the duplicate chain. Key equality is raw {@code long} equality.
	 */
	@Experimental
	public static final class LongRowMap {
		private final int keyWidth;
		private final int payloadWidth;
		private final int maxRows;
		private final HashBuildMemory memory;
		// Key columns, keyWidth per bucket.
		private long[] keys;
		// Per bucket: (first row + 1) << 32 | hash; 0 marks an empty bucket.
		private long[] entries;
		// Per bucket: 0x80 | top hash bits; 0 marks an empty bucket.
		private byte[] controls;
		// Last row of each bucket's chain.
		private int[] tails;
		// Payload values, payloadWidth per row.
		private long[] payloads;
		private int[] next;
		private int payloadCount;
		private int distinctKeys;

		public LongRowMap(int keyWidth, int payloadWidth, int maxRows) {
			this(keyWidth, payloadWidth, maxRows, null);
		}

		/**
		 * Builds a map over {@code keyWidth}-value keys with {@code payloadWidth}-value payloads per row.
		 * {@code maxRows} caps the number of rows; {@code memory}, when present, must cover every growth.
		 */
		public LongRowMap(int keyWidth, int payloadWidth, int maxRows, HashBuildMemory memory) {
			if (keyWidth < 0 || payloadWidth < 0 || maxRows < 0) {
				throw new IllegalArgumentException("negative hash build dimension");
			}
			this.keyWidth = keyWidth;
			this.payloadWidth = payloadWidth;
			this.maxRows = maxRows;
			this.memory = memory;
			// Both tables start at 32 slots and are reserved through cover before any array
			// exists, so a refusal leaves nothing allocated. Example: key width 2 and payload
			// width 1 need 32 * 29 + 32 * 12 = 1312 bytes.
			final int cap = 32;
			cover(cap, cap);
			this.keys = new long[Math.multiplyExact(keyWidth, cap)];
			this.entries = new long[cap];
			this.controls = new byte[cap];
			this.tails = new int[cap];
			this.payloads = new long[Math.multiplyExact(payloadWidth, cap)];
			this.next = new int[cap];
		}

		public void add(long[] key, long[] payload) {
			// Checked before any mutation, so a refused row leaves the map as it was.
			if (payloadCount >= maxRows) {
				throw new HashBuildRefusedException("kernel hash build exceeded its row cap of " + maxRows);
			}
			final int hv = hash(key);
			int slot = find(key, hv);
			final boolean fresh = entries[slot] == 0L;
			// Grow at a three-quarter distinct-key load.
			if (fresh && distinctKeys >= entries.length - (entries.length >>> 2)) {
				growBuckets();
				// The slot is looked up again because growth moves every bucket.
				slot = find(key, hv);
			}
			// Rows grow separately from buckets, since duplicate keys add rows without adding
			// buckets.
			if (payloadCount == next.length) {
				growPayloads();
			}
			final int r = payloadCount;
			final int pbase = r * payloadWidth;
			for (int i = 0; i < payloadWidth; i++) {
				payloads[pbase + i] = payload[i];
			}
			if (fresh) {
				final int kbase = slot * keyWidth;
				for (int i = 0; i < keyWidth; i++) {
					keys[kbase + i] = key[i];
				}
				// The row index is stored plus one, so row 0 with hash 0 still gives a non-zero
				// entry. The low 32 bits keep the full hash for rehashing and filtering.
				entries[slot] = ((long) (r + 1) << 32) | (hv & 0xFFFF_FFFFL);
				controls[slot] = control(hv);
				distinctKeys++;
			} else {
				// Duplicates are linked after the bucket's tail, so next() visits rows in
				// insertion order.
				final int tail = tails[slot];
				next[tail] = r;
			}
			// -1 ends a chain; the new row is always the chain's tail.
			next[r] = -1;
			tails[slot] = r;
			payloadCount = r + 1;
		}

		/**
		 * First payload row whose key equals {@code key}, or -1. {@code keyWidth == 1} uses a single-column probe.
		 */
		public int lookup(long[] key) {
			// The single-column probe must hash exactly like hash() does for one column, or rows
			// added through add() would not be found.
			if (keyWidth == 1) {
				return lookupScalarSingle(key[0]);
			}
			final int hv = hash(key);
			final byte[] cs = controls;
			final byte wanted = control(hv);
			final int mask = cs.length - 1;
			for (int slot = hv & mask;; slot = (slot + 1) & mask) {
				final byte stored = cs[slot];
				if (stored == 0) {
					return -1;
				}
				// Tag, then full 32-bit hash, then the key columns: the cheap checks reject most
				// non-matching buckets before any key comparison.
				if (stored == wanted
						&& (int) entries[slot] == hv
						&& keysEqual(slot, key)) {
					return (int) (entries[slot] >>> 32) - 1;
				}
			}
		}

		/** Control tag with the high bit always set, so an occupied bucket is never 0. */
		private static byte control(final int hv) {
			// 0x80 ORed with the top 7 hash bits yields 0x80 to 0xFF, so 0 stays free as the empty
			// marker.
			return (byte) (0x80 | (hv >>> 25));
		}

		/** Single-column probe. */
		private int lookupScalarSingle(final long key) {
			final long mixed = mix(0x9E3779B97F4A7C15L ^ key);
			final int hv = (int) (mixed ^ (mixed >>> 32));
			final byte[] cs = controls;
			final byte wanted = control(hv);
			final int mask = cs.length - 1;
			for (int slot = hv & mask;; slot = (slot + 1) & mask) {
				final byte stored = cs[slot];
				if (stored == 0) {
					return -1;
				}
				if (stored != wanted) {
					continue;
				}
				final long entry = entries[slot];
				// With one key column the bucket index is also the key index.
				if ((int) entry == hv && keys[slot] == key) {
					return (int) (entry >>> 32) - 1;
				}
			}
		}

		/** Next duplicate payload row after {@code r} (the one returned by {@link #lookup}), or -1. */
		public int next(int r) {
			return next[r];
		}

		/** Payload value {@code column} of row {@code r}. */
		public long payload(int r, int column) {
			return payloads[r * payloadWidth + column];
		}

		/** Number of payload rows stored. */
		public int rows() {
			return payloadCount;
		}

		/** Bytes held by the map's arrays at their current capacity, for memory-budget planning. */
		public long byteSize() {
			return 8L * keys.length + 8L * entries.length + controls.length + 4L * tails.length
					+ 8L * payloads.length + 4L * next.length;
		}

		private boolean keysEqual(int slot, long[] key) {
			final int base = slot * keyWidth;
			for (int i = 0; i < keyWidth; i++) {
				if (keys[base + i] != key[i]) {
					return false;
				}
			}
			return true;
		}

		/**
		 * With keyWidth 0 every key hashes alike and compares equal, so all rows share one chain.
		 */
		private int hash(long[] key) {
			long h = 0x9E3779B97F4A7C15L;
			for (int i = 0; i < keyWidth; i++) {
				h = mix(h ^ key[i]);
			}
			return (int) (h ^ (h >>> 32));
		}

		// Returns the slot for an existing key, or the first free slot in its probe chain -- an insertion point,
		// which is exactly what add() wants. Rows are never removed, so a free slot really is the end of a chain.
		private int find(long[] key, int hv) {
			final byte[] cs = controls;
			final int mask = cs.length - 1;
			int slot = hv & mask;
			final byte wanted = control(hv);
			for (; cs[slot] != 0; slot = (slot + 1) & mask) {
				if (cs[slot] == wanted
						&& (int) entries[slot] == hv
						&& keysEqual(slot, key)) {
					return slot;
				}
			}
			return slot;
		}

		private void growBuckets() {
			final int newCap = Math.multiplyExact(entries.length, 2);
			cover(newCap, next.length);
			final long[] k = new long[Math.multiplyExact(keyWidth, newCap)];
			final long[] entry = new long[newCap];
			final byte[] valueControl = new byte[newCap];
			final int[] t = new int[newCap];
			final int mask = newCap - 1;
			for (int old = 0; old < entries.length; ++old) {
				final long marked = entries[old];
				if (marked == 0L) {
					continue;
				}
				// Reinserts using the stored hash, so keys are not rehashed. Chains and payload
				// rows keep their indices because only buckets move.
				int slot = (int) marked & mask;
				while (entry[slot] != 0L) {
					slot = (slot + 1) & mask;
				}
				entry[slot] = marked;
				valueControl[slot] = controls[old];
				System.arraycopy(keys, old * keyWidth, k, slot * keyWidth, keyWidth);
				t[slot] = tails[old];
			}
			keys = k;
			entries = entry;
			controls = valueControl;
			tails = t;
		}

		private void growPayloads() {
			final int newPayloadCap = Math.multiplyExact(next.length, 2);
			cover(entries.length, newPayloadCap);
			// With no payload columns the empty array is kept.
			final long[] pp = payloadWidth == 0 ? payloads
					: Arrays.copyOf(payloads, Math.multiplyExact(payloadWidth, newPayloadCap));
			final int[] n = Arrays.copyOf(next, newPayloadCap);
			payloads = pp;
			next = n;
		}

		/** Ensures the memory reservation covers the post-growth collector footprint BEFORE the arrays grow. */
		private void cover(int buckets, int payloadRows) {
			if (memory != null) {
				// Counts element bytes only, not array headers. Each bucket holds its key columns,
				// entry, tag and tail; each row holds its payload and chain link.
				long bucketBytes =
						Math.multiplyExact(buckets, 8L * keyWidth + 8L + 1L /* control tag */ + 4L /* chain tail */);
				long payloadBytes = Math.multiplyExact(payloadRows, 8L * payloadWidth + 4L);
				memory.cover(Math.addExact(bucketBytes, payloadBytes));
			}
		}
	}

	/**
	 * Open-addressed set of {@code long} values. Zero is tracked outside the table, which uses zero as its empty
	 * marker. With {@code semantics}, values denoting the same RDF term are treated as equal.
	 */
	@Experimental
	public static final class LongHashSet implements AutoCloseable {
		private static final long SET_OBJECT_BYTES = 96L;
		private static final long ARRAY_HEADER_BYTES = 16L;

		private KernelHooks semantics;
		private MemoryAccount memory;
		private final Runnable cancellationPoll;
		private long[] keys;
		private int mask;
		private int size;
		private int threshold;
		private boolean hasZero;
		private long accountedBytes;
		private boolean closed;

		public LongHashSet() {
			this(16, null);
		}

		public LongHashSet(final int expected) {
			this(expected, null);
		}

		public LongHashSet(final int expected, final KernelHooks semantics) {
			this(expected, semantics, null);
		}

		public LongHashSet(final int expected, final KernelHooks semantics, final MemoryAccount memory) {
			this(expected, semantics, memory, null);
		}

		public LongHashSet(final int expected, final KernelHooks semantics, final MemoryAccount memory,
				final Runnable cancellationPoll) {
			this.semantics = semantics;
			this.memory = memory;
			this.cancellationPoll = cancellationPoll;
			// Example: expected 16 gives 32 slots, growth at 24 entries, and a reservation of 96 +
			// 16 + 32 * 8 = 368 bytes.
			final int capacity = tableSizeFor(Math.max(expected, 2));
			final long nextTableBytes = checkedArrayBytes(capacity, 8L, memory);
			final long total = checkedAdd(SET_OBJECT_BYTES, nextTableBytes, memory);
			if (memory != null) {
				memory.reserve(total);
			}
			try {
				keys = new long[capacity];
			} catch (RuntimeException | Error allocationOrCancellation) {
				if (memory != null) {
					memory.release(total);
				}
				throw allocationOrCancellation;
			}
			accountedBytes = total;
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
			checkCancellation(cancellationPoll);
			// Zero is the empty marker, so it is tracked by a flag but still counted in size.
			if (key == 0L) {
				if (hasZero) {
					return false;
				}
				hasZero = true;
				size++;
				return true;
			}
			int polls = 0;
			while (true) {
				// Restarted after each growth to probe the rehashed table.
				int slot = hash(key) & mask;
				while (true) {
					pollCancellation(cancellationPoll, ++polls);
					final long stored = keys[slot];
					if (stored == 0L) {
						// Growth triggers when this insert would reach three-quarter load; the
						// counted size includes a zero held outside the table.
						if (size + 1L >= threshold) {
							grow(cancellationPoll);
							break;
						}
						keys[slot] = key;
						size++;
						return true;
					}
					// With semantics, two ids for the same RDF term are duplicates, and the first
					// one added is kept.
					if (same(stored, key)) {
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
			if (key == 0L) {
				return hasZero;
			}
			int slot = hash(key) & mask;
			while (true) {
				final long stored = keys[slot];
				if (stored == 0L) {
					return false;
				}
				if (same(stored, key)) {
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

		public void addAll(final LongHashSet other) {
			if (closed) {
				throw new IllegalStateException("closed long hash set");
			}
			if (other == null || other == this) {
				return;
			}
			// Keys are re-added one by one and imported into this set's semantics when the two
			// sets use different hooks.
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
			checkCancellation(cancellationPoll);
			// Visits zero first, then the rest in table order, not insertion order.
			if (hasZero) {
				consumer.accept(0L);
			}
			for (int index = 0; index < keys.length; index++) {
				pollCancellation(cancellationPoll, index);
				final long key = keys[index];
				if (key != 0L) {
					consumer.accept(key);
				}
			}
			checkCancellation(cancellationPoll);
		}

		private void grow(final Runnable cancellationPoll) {
			checkCancellation(cancellationPoll);
			final long[] old = keys;
			final int capacity = checkedDoubleCapacity(old.length);
			final long nextBytes = checkedArrayBytes(capacity, 8L, memory);
			// The new table is reserved before allocation and the old one released only after the
			// swap, so the account briefly holds both.
			if (memory != null) {
				memory.reserve(nextBytes);
			}
			final long[] fresh;
			try {
				fresh = new long[capacity];
				final int freshMask = capacity - 1;
				for (int i = 0, polls = 0; i < old.length; ++i) {
					pollCancellation(cancellationPoll, ++polls);
					final long key = old[i];
					if (key == 0L) {
						continue;
					}
					int slot = hash(key) & freshMask;
					while (fresh[slot] != 0L) {
						pollCancellation(cancellationPoll, ++polls);
						slot = (slot + 1) & freshMask;
					}
					fresh[slot] = key;
				}
				checkCancellation(cancellationPoll);
			} catch (RuntimeException | Error allocationOrCancellation) {
				if (memory != null) {
					memory.release(nextBytes);
				}
				throw allocationOrCancellation;
			}
			keys = fresh;
			mask = capacity - 1;
			threshold = capacity - (capacity >> 2);
			if (memory != null) {
				memory.release(arrayBytes(old.length));
			}
			accountedBytes = checkedAdd(SET_OBJECT_BYTES, nextBytes, memory);
		}

		@Override
		public void close() {
			if (closed) {
				return;
			}
			// Marked closed first and the owner captured before clearing, so the budget is
			// released exactly once even if close is repeated.
			closed = true;
			final MemoryAccount owner = memory;
			final long release = accountedBytes;
			keys = null;
			semantics = null;
			memory = null;
			accountedBytes = 0L;
			if (owner != null && release > 0L) {
				owner.release(release);
			}
		}

		private static long arrayBytes(final int capacity) {
			return Math.addExact(ARRAY_HEADER_BYTES, Math.multiplyExact((long) capacity, 8));
		}

		/**
		 * With semantics the term hash key is mixed, so ids that sameRdfTerm treats as equal land
		 * in the same probe chain.
		 */
		private int hash(final long key) {
			return (int) mix(semantics == null ? key : semantics.termHashKey(key));
		}

		private boolean same(final long left, final long right) {
			return left == right || semantics != null && semantics.sameRdfTerm(left, right);
		}

		private long importKey(final LongHashSet other, final long key) {
			if (semantics != null && other.semantics != null && semantics != other.semantics) {
				return semantics.importRdfTerm(other.semantics, key);
			}
			return key;
		}
	}

	// ─── Two-column COUNT map ─────────────────────────────────────────
	@Experimental
	public static final class LongPairCounts {
		/**
		 * Accumulates counts per (first, second) pair and keeps the pairs in insertion order;
		 * growth here is not budget-accounted.
		 */
		private long[] firstKeys;
		private long[] secondKeys;
		private int[] ordinals;
		private boolean[] used;
		private long[] orderedFirst;
		private long[] orderedSecond;
		private long[] orderedCounts;
		private int mask;
		private int threshold;
		private int size;
		private int lastSlot = -1;

		public LongPairCounts(final int expectedPairs) {
			// The ordered arrays hold pairs by ordinal, with at least 4 slots; the hash table only
			// maps pairs to ordinals.
			final int pairCapacity = Math.max(4, expectedPairs);
			final int capacity = tableSizeFor(Math.max(2, expectedPairs));
			firstKeys = new long[capacity];
			secondKeys = new long[capacity];
			ordinals = new int[capacity];
			used = new boolean[capacity];
			orderedFirst = new long[pairCapacity];
			orderedSecond = new long[pairCapacity];
			orderedCounts = new long[pairCapacity];
			mask = capacity - 1;
			threshold = capacity - (capacity >>> 2);
		}

		public void add(final long first, final long second, final long count) {
			// A zero count is ignored, so a pair seen only with zero counts never gets an ordinal.
			if (count == 0L) {
				return;
			}
			// Fast path for runs of the same pair that skips the probe.
			if (lastSlot >= 0 && firstKeys[lastSlot] == first && secondKeys[lastSlot] == second) {
				final int ordinal = ordinals[lastSlot];
				// A count overflow surfaces as ArithmeticException.
				orderedCounts[ordinal] = Math.addExact(orderedCounts[ordinal], count);
				return;
			}
			int slot = findSlot(first, second);
			if (!used[slot]) {
				if (size == orderedFirst.length) {
					final int newCapacity = orderedFirst.length << 1;
					orderedFirst = Arrays.copyOf(orderedFirst, newCapacity);
					orderedSecond = Arrays.copyOf(orderedSecond, newCapacity);
					orderedCounts = Arrays.copyOf(orderedCounts, newCapacity);
				}
				used[slot] = true;
				firstKeys[slot] = first;
				secondKeys[slot] = second;
				ordinals[slot] = size;
				orderedFirst[size] = first;
				orderedSecond[size] = second;
				++size;
				// Growth runs after the new pair is placed, so its slot is looked up again in the
				// rebuilt table.
				if (size >= threshold) {
					grow();
					slot = findSlot(first, second);
				}
			}
			final int ordinal = ordinals[slot];
			orderedCounts[ordinal] = Math.addExact(orderedCounts[ordinal], count);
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
			// Mixing both columns before combining them keeps pairs that share one column from
			// clustering.
			int slot = (int) (mix(first) * 31L + mix(second)) & mask;
			while (used[slot] && (firstKeys[slot] != first || secondKeys[slot] != second)) {
				slot = (slot + 1) & mask;
			}
			return slot;
		}

		private void grow() {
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
			// The cached slot is meaningless after a rehash.
			lastSlot = -1;
			for (int old = 0; old < oldFirst.length; ++old) {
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

		private static long mix(long h) {
			h ^= h >>> 33;
			h *= 0xff51afd7ed558ccdL;
			h ^= h >>> 33;
			h *= 0xc4ceb9fe1a85ec53L;
			h ^= h >>> 33;
			return h;
		}
	}

	/**
	 * Append-only packed rows stored in power-of-two row blocks. A row keeps its ordinal as its stable identity; the
	 * first block starts small and doubles up to the full block length.
	 */
	@InternalUseOnly
	public static final class PackedRowBlocks {
		private static final int BLOCK_LONGS = 32768;
		private static final long OBJECT_BYTES = 64L;

		private final int width;
		private final int blockShift;
		private final int blockMask;
		private final int blockLength;
		private final MemoryAccount memory;
		private final Runnable cancellationPoll;
		private long[][] blocks;
		private long accountedBytes;

		public PackedRowBlocks(final int width) {
			this(width, 0, null, null, 0L);
		}

		private PackedRowBlocks(final int width, final int elements, final MemoryAccount memory,
				final Runnable cancellationPoll, final long accountedBytes) {
			if (width < 1) {
				throw new IllegalArgumentException("width must be positive: " + width);
			}
			this.width = width;
			// Rows per block is the largest power of two that fits BLOCK_LONGS, at least 1.
			// Example: width 3 gives 8192 rows and blocks of 24576 longs. A width above 32768
			// gives one-row blocks longer than BLOCK_LONGS.
			final int rowsPerBlock = rowsPerBlock(width);
			blockShift = Integer.numberOfTrailingZeros(rowsPerBlock);
			blockMask = rowsPerBlock - 1;
			blockLength = rowsPerBlock * width;
			this.memory = memory;
			this.cancellationPoll = cancellationPoll;
			this.accountedBytes = accountedBytes;
			final int blockCount = blockCount(elements, blockShift);
			// The directory always has at least one entry, so block 0 can be grown in place.
			blocks = new long[Math.max(1, blockCount)][];
			int remaining = elements;
			for (int i = 0; i < blockCount; i++) {
				if (i != 0) {
					checkCancellation(cancellationPoll);
				}
				final int rows = Math.min(remaining, rowsPerBlock);
				// Presized blocks hold exactly the requested rows. The last one may be short and
				// is doubled when appends reach its end.
				blocks[i] = new long[rows * width];
				remaining -= rows;
			}
		}

		/**
		 * Must mirror the constructor's allocation: the object, the directory, and per block a
		 * 16-byte header plus 8 bytes per long. Example: width 2 and 4 rows give 64 + 24 + 16 + 64
		 * = 168.
		 */
		private static long initialBytes(final int width, final int elements,
				final MemoryAccount memory) {
			final int blockCount = blockCount(elements, Integer.numberOfTrailingZeros(rowsPerBlock(width)));
			final long longs = checkedMultiply(elements, width, memory);
			checkArrayLength(longs, memory);
			final long rowBytes = checkedAdd(checkedMultiply(blockCount, 16L, memory),
					checkedMultiply(longs, 8L, memory), memory);
			return checkedAdd(OBJECT_BYTES + checkedArrayBytes(Math.max(1, blockCount), 8L, memory), rowBytes,
					memory);
		}

		private static int rowsPerBlock(final int width) {
			return Integer.highestOneBit(Math.max(1, BLOCK_LONGS / width));
		}

		private static int blockCount(final int elements, final int shift) {
			// Ceiling of elements over rows per block; zero rows need no block.
			return elements == 0 ? 0 : ((elements - 1) >>> shift) + 1;
		}

		/**
		 * Rows must be appended in order: a row may fall at most one block past the directory, and
		 * only at the current end of its block.
		 */
		public void append(final int element, final long[] source, final int sourceOffset) {
			final int block = element >>> blockShift;
			final int offset = offset(element);
			long[] values = block < blocks.length ? blocks[block] : null;
			if (values == null || offset == values.length) {
				values = grow(block, values);
			}
			System.arraycopy(source, sourceOffset, values, offset, width);
		}

		public boolean matches(final int element, final long[] buf) {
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
			// Dropping blocks refunds no budget, so this applies only to instances created without
			// an account.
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
			checkCancellation(cancellationPoll);
			final boolean growDirectory = block == blocks.length;
			final int directoryLength = growDirectory ? checkedDoubleCapacity(blocks.length) : blocks.length;
			final int valueLength;
			if (current != null) {
				// A partial block doubles up to full length and block 0 starts at four rows; later
				// blocks are allocated full.
				valueLength = (int) Math.min(blockLength, 2L * current.length);
			} else if (block == 0) {
				valueLength = (int) Math.min(4L * width, blockLength);
			} else {
				valueLength = blockLength;
			}
			long reserved = 0L;
			long replaced = 0L;
			long nextBytes = accountedBytes;
			if (memory != null) {
				reserved = checkedArrayBytes(valueLength, 8L, memory);
				replaced = current == null ? 0L : checkedArrayBytes(current.length, 8L, memory);
				if (growDirectory) {
					reserved += checkedArrayBytes(directoryLength, 8L, memory);
					replaced += checkedArrayBytes(blocks.length, 8L, memory);
				}
				// The full new sizes are reserved, and the replaced arrays are released only after
				// the swap. A failed growth leaves storage and accounting unchanged.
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

	// ─── Growable open-addressed packed long rows collector ──────────────
	/**
	 * Open-addressed set of fixed-stride packed long rows with grow-on-demand rehash, readable via
	 * {@link #size()}/{@link #value}. Rows live in {@link PackedRowBlocks}; the table holds row ordinals, with -1
	 * marking an empty slot. With {@code semantics}, values denoting the same RDF term compare equal.
	 */
	@Experimental
	public static final class RowSet implements AutoCloseable {
		private static final long ROW_SET_OBJECT_BYTES = 128L;

		private final int stride;
		private KernelHooks semantics;
		private MemoryAccount memory;
		private final Runnable cancellationPoll;
		private PackedRowBlocks rows;
		private int count;
		private int[] table;
		private int mask;
		private int threshold;
		private long tableBytes;
		private boolean closed;

		public RowSet(final int stride) {
			this(stride, 16, null, null);
		}

		public RowSet(final int stride, final int expected) {
			this(stride, expected, null, null);
		}

		public RowSet(final int stride, final KernelHooks semantics) {
			this(stride, 16, semantics, null);
		}

		public RowSet(final int stride, final int expected, final KernelHooks semantics) {
			this(stride, expected, semantics, null);
		}

		public RowSet(final int stride, final int expected, final KernelHooks semantics, final MemoryAccount memory) {
			this(stride, expected, semantics, memory, null);
		}

		public RowSet(final int stride, final int expected, final KernelHooks semantics, final MemoryAccount memory,
				final Runnable cancellationPoll) {
			if (stride < 1) {
				throw new IllegalArgumentException("stride must be positive: " + stride);
			}
			if (expected < 0) {
				throw new IllegalArgumentException("expected row count must not be negative");
			}
			this.stride = stride;
			this.semantics = semantics;
			this.memory = memory;
			this.cancellationPoll = cancellationPoll;
			final int cap = tableSizeFor(Math.max(expected, 2));
			// Row storage is presized for at least 4 rows, independently of the table's
			// power-of-two size.
			final int rowCapacity = Math.max(expected, 4);
			final long rowBytes = PackedRowBlocks.initialBytes(stride, rowCapacity, memory);
			final long nextTableBytes = checkedArrayBytes(cap, 4L, memory);
			final long total = checkedAdd(ROW_SET_OBJECT_BYTES, checkedAdd(rowBytes, nextTableBytes, memory),
					memory);
			if (memory != null) {
				memory.reserve(total);
			}
			try {
				// The row storage gets the account for its own later growth and starts from the
				// bytes reserved here, so close can release everything from its total.
				rows = new PackedRowBlocks(stride, rowCapacity, memory, cancellationPoll, rowBytes);
				table = new int[cap];
			} catch (RuntimeException | Error allocationOrCancellation) {
				if (memory != null) {
					memory.release(total);
				}
				throw allocationOrCancellation;
			}
			Arrays.fill(table, -1);
			mask = cap - 1;
			threshold = cap - (cap >> 2);
			tableBytes = nextTableBytes;
		}

		/**
		 * Interns a stride-long row. Always returns its set element: the newly assigned element on a miss, the
		 * existing element on a hit. Callers that must distinguish the two compare {@link #size()} around the call.
		 */
		public int internOrGet(final long[] buf, final int off) {
			requireOpen();
			checkCancellation(cancellationPoll);
			int slot = hash(buf, off) & mask;
			for (int polls = 1;; ++polls) {
				pollCancellation(cancellationPoll, polls);
				final int element = table[slot];
				if (element < 0) {
					// The row is known to be absent, so after growth only a free slot is needed,
					// not another equality check.
					if (count + 1L >= threshold) {
						growTable();
						slot = hash(buf, off) & mask;
						while (table[slot] >= 0) {
							pollCancellation(cancellationPoll, ++polls);
							slot = (slot + 1) & mask;
						}
					}
					// A row's element is its insertion ordinal and stays stable across table
					// growth.
					rows.append(count, buf, off);
					final int added = count++;
					table[slot] = added;
					return added;
				}
				if (rowEquals(element, buf, off)) {
					return element;
				}
				slot = (slot + 1) & mask;
			}
		}

		/** Adds the stride-long row; returns its new element, or -1 when an equal row is already present. */
		public int addIfAbsent(final long[] buf, final int off) {
			requireOpen();
			final int before = count;
			final int element = internOrGet(buf, off);
			// Insertion is detected by the count change, since internOrGet returns an element
			// either way.
			return count > before ? element : -1;
		}

		public int size() {
			requireOpen();
			return count;
		}

		/**
		 * Empties the collector for reuse, retaining its row storage and table.
		 */
		public void clear() {
			requireOpen();
			checkCancellation(cancellationPoll);
			// Old rows are not erased, and appends from element 0 overwrite them. Reserved bytes
			// stay accounted.
			count = 0;
			fillEmpty(table);
		}

		/** Value {@code column} of already-assigned {@code element}. */
		public long value(final int element, final int column) {
			requireOpen();
			return rows.block(element)[rows.offset(element) + column];
		}

		private boolean rowEquals(final int element, final long[] buf, final int off) {
			final long[] values = rows.block(element);
			final int base = rows.offset(element);
			for (int i = 0; i < stride; i++) {
				pollCancellation(cancellationPoll, i);
				long stored = values[base + i];
				long candidate = buf[off + i];
				// Identical word, or two words denoting the same RDF term, count as one value.
				if (stored != candidate
						&& (semantics == null || !semantics.sameRdfTerm(stored, candidate))) {
					return false;
				}
			}
			return true;
		}

		private int hash(final long[] buf, final int off) {
			long h = 0xCBF29CE484222325L;
			for (int i = 0; i < stride; i++) {
				pollCancellation(cancellationPoll, i);
				final long value = buf[off + i];
				h = mix(h ^ (semantics == null ? value : semantics.termHashKey(value)));
			}
			return (int) h;
		}

		private void growTable() {
			checkCancellation(cancellationPoll);
			final int cap = checkedDoubleCapacity(table.length);
			final long newTableBytes = checkedArrayBytes(cap, 4L, memory);
			if (memory != null) {
				memory.reserve(newTableBytes);
			}
			final int[] fresh;
			try {
				fresh = new int[cap];
				fillEmpty(fresh);
				final int freshMask = cap - 1;
				for (int element = 0, polls = 0; element < count; ++element) {
					pollCancellation(cancellationPoll, ++polls);
					int slot = hash(rows.block(element), rows.offset(element)) & freshMask;
					while (fresh[slot] >= 0) {
						pollCancellation(cancellationPoll, ++polls);
						slot = (slot + 1) & freshMask;
					}
					fresh[slot] = element;
				}
				checkCancellation(cancellationPoll);
			} catch (RuntimeException | Error allocationOrCancellation) {
				if (memory != null) {
					memory.release(newTableBytes);
				}
				throw allocationOrCancellation;
			}
			table = fresh;
			mask = cap - 1;
			threshold = cap - (cap >> 2);
			if (memory != null) {
				memory.release(tableBytes);
			}
			tableBytes = newTableBytes;
		}

		private void fillEmpty(final int[] target) {
			for (int i = 0; i < target.length;) {
				checkCancellation(cancellationPoll);
				final int limit = i + Math.min(1024, target.length - i);
				Arrays.fill(target, i, limit, -1);
				i = limit;
			}
		}

		@Override
		public void close() {
			if (closed) {
				return;
			}
			closed = true;
			final MemoryAccount owner = memory;
			final long release = owner == null ? 0L
					: checkedAdd(ROW_SET_OBJECT_BYTES + tableBytes, rows.accountedBytes, owner);
			rows = null;
			table = null;
			semantics = null;
			memory = null;
			tableBytes = 0L;
			if (owner != null && release > 0L) {
				owner.release(release);
			}
		}

		private void requireOpen() {
			if (closed) {
				throw new IllegalStateException("closed row set");
			}
		}
	}

	/**
	 * Open-addressed map from {@code long} keys to dense insertion ordinals; {@link #keyAt} returns the original key
	 * of each ordinal. Zero is kept outside the table, which uses zero as its empty marker.
	 *
	 * <p>When {@code semantics} supports {@link KernelHooks#supportsCanonicalTermKeys() canonical term keys}, each
	 * key is first mapped through {@link KernelHooks#canonicalTermKey(long)} and the result is hashed and compared as a
	 * raw scalar. Otherwise {@code semantics}, when present, supplies term hashing and equality.
	 */
	@Experimental
	public static final class LongIntMap implements AutoCloseable {
		private static final long MAP_OBJECT_BYTES = 128L;

		private KernelHooks semantics;
		private MemoryAccount memory;
		private final Runnable cancellationPoll;
		private final boolean canonicalKeys;
		private long[] keys;
		private int[] ordinals;
		private long[] keysByOrdinal;
		private int mask;
		private int size;
		private int threshold;
		private int zeroOrdinal = -1;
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

		public LongIntMap(final KernelHooks semantics) {
			this(16, semantics, null);
		}

		public LongIntMap(final int expected, final KernelHooks semantics) {
			this(expected, semantics, null);
		}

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
			// Fixed at construction: canonical keys are hashed and compared raw, bypassing the
			// term hooks.
			this.canonicalKeys = semantics != null && semantics.supportsCanonicalTermKeys();
			final int capacity = tableSizeFor(Math.max(expected, 2));
			final int ordinalCapacity = Math.max(expected, 4);
			this.memory = memory;
			final long nextTableBytes = checkedAdd(checkedArrayBytes(capacity, 8L, memory),
					checkedArrayBytes(capacity, 4L, memory), memory);
			final long nextOrdinalBytes = checkedArrayBytes(ordinalCapacity, 8L, memory);
			final long total = checkedAdd(MAP_OBJECT_BYTES,
					checkedAdd(nextTableBytes, nextOrdinalBytes, memory), memory);
			if (memory != null) {
				memory.reserve(total);
			}
			try {
				keys = new long[capacity];
				ordinals = new int[capacity];
				keysByOrdinal = new long[ordinalCapacity];
			} catch (RuntimeException | Error allocationOrCancellation) {
				if (memory != null) {
					memory.release(total);
				}
				throw allocationOrCancellation;
			}
			accountedBytes = total;
			tableBytes = nextTableBytes;
			ordinalBytes = nextOrdinalBytes;
			mask = capacity - 1;
			threshold = capacity - (capacity >> 2);
		}

		public int getOrInsert(final long key) {
			requireOpen();
			checkCancellation(cancellationPoll);
			// The table stores the canonical key, while keyAt returns the key first given for that
			// ordinal.
			final long canonical = canonicalKeys ? semantics.canonicalTermKey(key) : key;
			if (canonical == 0L) {
				if (zeroOrdinal < 0) {
					if (size == keysByOrdinal.length) {
						growOrdinals();
					}
					// A canonical zero takes the next ordinal like any other key but lives outside
					// the table.
					zeroOrdinal = appendOrdinal(key);
				}
				return zeroOrdinal;
			}
			int slot = hash(canonical) & mask;
			int polls = 0;
			while (true) {
				pollCancellation(cancellationPoll, ++polls);
				final long stored = keys[slot];
				if (stored == 0L) {
					break;
				}
				if (same(stored, canonical)) {
					return ordinals[slot];
				}
				slot = (slot + 1) & mask;
			}

			// Table and ordinal growth happen after the miss is established and before any write,
			// so a refusal leaves the map contents unchanged.
			if (size + 1L >= threshold) {
				growTable();
				slot = hash(canonical) & mask;
				while (keys[slot] != 0L) {
					pollCancellation(cancellationPoll, ++polls);
					slot = (slot + 1) & mask;
				}
			}
			if (size == keysByOrdinal.length) {
				growOrdinals();
			}
			final int ordinal = appendOrdinal(key);
			keys[slot] = canonical;
			ordinals[slot] = ordinal;
			return ordinal;
		}

		public int get(final long key) {
			requireOpen();
			checkCancellation(cancellationPoll);
			final long canonical = canonicalKeys ? semantics.canonicalTermKey(key) : key;
			if (canonical == 0L) {
				// Returns -1 when zero was never inserted.
				return zeroOrdinal;
			}
			int slot = hash(canonical) & mask;
			int polls = 0;
			while (true) {
				pollCancellation(cancellationPoll, ++polls);
				final long stored = keys[slot];
				if (stored == 0L) {
					return -1;
				}
				if (same(stored, canonical)) {
					return ordinals[slot];
				}
				slot = (slot + 1) & mask;
			}
		}

		public long keyAt(final int ordinal) {
			requireOpen();
			return keysByOrdinal[ordinal];
		}

		private int appendOrdinal(final long key) {
			keysByOrdinal[size] = key;
			return size++;
		}

		private void growTable() {
			checkCancellation(cancellationPoll);
			final long[] oldKeys = keys;
			final int[] oldOrdinals = ordinals;
			final int capacity = checkedDoubleCapacity(oldKeys.length);
			final long nextTableBytes = checkedAdd(checkedArrayBytes(capacity, 8L, memory),
					checkedArrayBytes(capacity, 4L, memory), memory);
			if (memory != null) {
				memory.reserve(nextTableBytes);
			}
			final long[] nextKeys;
			final int[] nextOrdinals;
			try {
				nextKeys = new long[capacity];
				nextOrdinals = new int[capacity];
				final int nextMask = capacity - 1;
				for (int old = 0, polls = 0; old < oldKeys.length; ++old) {
					pollCancellation(cancellationPoll, ++polls);
					final long key = oldKeys[old];
					if (key == 0L) {
						continue;
					}
					int slot = hash(key) & nextMask;
					while (nextKeys[slot] != 0L) {
						pollCancellation(cancellationPoll, ++polls);
						slot = (slot + 1) & nextMask;
					}
					nextKeys[slot] = key;
					nextOrdinals[slot] = oldOrdinals[old];
				}
				checkCancellation(cancellationPoll);
			} catch (RuntimeException | Error allocationOrCancellation) {
				if (memory != null) {
					memory.release(nextTableBytes);
				}
				throw allocationOrCancellation;
			}
			keys = nextKeys;
			ordinals = nextOrdinals;
			mask = capacity - 1;
			threshold = capacity - (capacity >> 2);
			if (memory != null) {
				memory.release(tableBytes);
			}
			// The budget follows the change between table sizes; the ordinal array is accounted
			// separately.
			accountedBytes = checkedAdd(accountedBytes, nextTableBytes - tableBytes, memory);
			tableBytes = nextTableBytes;
		}

		private void growOrdinals() {
			checkCancellation(cancellationPoll);
			final long[] old = keysByOrdinal;
			final int capacity = checkedDoubleCapacity(old.length);
			final long nextBytes = checkedArrayBytes(capacity, 8L, memory);
			if (memory != null) {
				memory.reserve(nextBytes);
			}
			final long[] next;
			try {
				next = new long[capacity];
				for (int copied = 0; copied < old.length;) {
					checkCancellation(cancellationPoll);
					final int chunk = Math.min(1024, old.length - copied);
					System.arraycopy(old, copied, next, copied, chunk);
					copied += chunk;
				}
				checkCancellation(cancellationPoll);
			} catch (RuntimeException | Error allocationOrCancellation) {
				if (memory != null) {
					memory.release(nextBytes);
				}
				throw allocationOrCancellation;
			}
			keysByOrdinal = next;
			if (memory != null) {
				memory.release(ordinalBytes);
			}
			accountedBytes = checkedAdd(accountedBytes, nextBytes - ordinalBytes, memory);
			ordinalBytes = nextBytes;
		}

		public int size() {
			requireOpen();
			return size;
		}

		@Override
		public void close() {
			if (closed) {
				return;
			}
			closed = true;
			final MemoryAccount owner = memory;
			final long release = accountedBytes;
			keys = null;
			ordinals = null;
			keysByOrdinal = null;
			semantics = null;
			memory = null;
			accountedBytes = 0;
			tableBytes = 0;
			ordinalBytes = 0;
			if (owner != null && release > 0) {
				owner.release(release);
			}
		}

		private void requireOpen() {
			if (closed) {
				throw new IllegalStateException("closed long integer map");
			}
		}

		private int hash(final long key) {
			return (int) mix(semantics == null || canonicalKeys ? key : semantics.termHashKey(key));
		}

		private boolean same(final long stored, final long candidate) {
			return stored == candidate || !canonicalKeys && semantics != null && semantics.sameRdfTerm(stored, candidate);
		}
	}

	/** Stably sorts {@code rowCount} fixed-stride rows in place by {@code keyColumns}. */
	public static void sortRows(final long[] rows, final int rowCount, final int stride, final int[] keyColumns,
			final boolean[] descending, final KernelHooks sortSemantics) {
		sortRows(rows, rowCount, stride, keyColumns, descending, sortSemantics, (Runnable) null);
	}

	/** Variant that polls {@code cancellationPoll} while sorting and copying. */
	public static void sortRows(final long[] rows, final int rowCount, final int stride, final int[] keyColumns,
			final boolean[] descending, final KernelHooks sortSemantics, final Runnable cancellationPoll) {
		// Creating the poll runs it once, so a cancelled query stops before any sorting.
		final SortPoll poll = cancellationPoll == null ? null : new SortPoll(cancellationPoll);
		sortRows(rows, rowCount, stride, keyColumns, descending, sortSemantics, poll);
	}

	private static void sortRows(final long[] rows, final int rowCount, final int stride, final int[] keyColumns,
			final boolean[] descending, final KernelHooks sortSemantics, final SortPoll poll) {
		if (rowCount <= 1) {
			return;
		}
		// Sorts row indices and then moves each row once, so rows are never swapped during
		// comparison.
		final int[] index = new int[rowCount];
		for (int i = 0; i < rowCount; i++) {
			step(poll);
			index[i] = i;
		}
		final int[] scratchIndex = new int[rowCount];
		mergeSort(index, scratchIndex, 0, rowCount, rows, stride, keyColumns, descending, sortSemantics, poll);

		// Apply the sorted permutation through a scratch copy of the rows.
		final long[] permuted = new long[rowCount * stride];
		for (int destination = 0; destination < rowCount; destination++) {
			step(poll);
			copy(rows, index[destination] * stride, permuted, destination * stride, stride, poll);
		}
		copy(permuted, rows, rowCount * stride, poll);
		check(poll);
	}

	/**
	 * Moves the first {@code limit} rows in sort order, sorted, to the front of {@code rows} and returns how many
	 * rows were kept.
	 */
	public static int topKRows(final long[] rows, final int rowCount, final int stride, final int[] keyColumns,
			final boolean[] descending, final KernelHooks sortSemantics, final int limit) {
		return topKRows(rows, rowCount, stride, keyColumns, descending, sortSemantics, limit, null);
	}

	/** Variant that polls {@code cancellationPoll} while selecting and copying. */
	public static int topKRows(final long[] rows, final int rowCount, final int stride, final int[] keyColumns,
			final boolean[] descending, final KernelHooks sortSemantics, final int limit,
			final Runnable cancellationPoll) {
		// The poll is built before the limit checks, so it runs once even when nothing is kept.
		final SortPoll poll = cancellationPoll == null ? null : new SortPoll(cancellationPoll);
		if (limit <= 0) {
			return 0;
		}
		// With no more rows than the limit, all rows are kept, fully sorted.
		if (rowCount <= limit) {
			sortRows(rows, rowCount, stride, keyColumns, descending, sortSemantics, poll);
			return rowCount;
		}
		final int[] heap = new int[limit];
		for (int i = 0; i < limit; i++) {
			step(poll);
			heap[i] = i;
		}
		// The max-heap retains the current best K and threads every input row through its root.
		for (int i = (limit / 2) - 1; i >= 0; i--) {
			siftDown(heap, i, limit, rows, stride, keyColumns, descending, sortSemantics, poll);
		}
		for (int r = limit; r < rowCount; r++) {
			step(poll);
			// Only a row strictly ahead of the current worst replaces it, so on ties the earlier
			// row is kept.
			if (compareRows(rows, stride, r, heap[0], keyColumns, descending, sortSemantics, poll) < 0) {
				heap[0] = r;
				siftDown(heap, 0, limit, rows, stride, keyColumns, descending, sortSemantics, poll);
			}
		}
		final int[] ordered = new int[limit];
		// Repeatedly removing the worst fills the result from the back, leaving it in sort order.
		for (int size = limit, i = limit - 1; i >= 0; i--) {
			step(poll);
			ordered[i] = heap[0];
			heap[0] = heap[--size];
			siftDown(heap, 0, size, rows, stride, keyColumns, descending, sortSemantics, poll);
		}
		final long[] selected = new long[limit * stride];
		for (int out = 0; out < limit; out++) {
			step(poll);
			copy(rows, ordered[out] * stride, selected, out * stride, stride, poll);
		}
		copy(selected, rows, limit * stride, poll);
		check(poll);
		return limit;
	}

	private static void mergeSort(final int[] index, final int[] scratch, final int start, final int end,
			final long[] rows, final int stride, final int[] keyColumns, final boolean[] descending,
			final KernelHooks sortSemantics, final SortPoll poll) {
		if (end - start <= 1) {
			return;
		}
		final int middle = (start + end) >>> 1;
		mergeSort(index, scratch, start, middle, rows, stride, keyColumns, descending, sortSemantics, poll);
		mergeSort(index, scratch, middle, end, rows, stride, keyColumns, descending, sortSemantics, poll);
		int left = start;
		int right = middle;
		int out = start;
		while (left < middle && right < end) {
			step(poll);
			// Taking the left row on ties keeps equal rows in input order, which makes the sort
			// stable.
			if (compareRows(rows, stride, index[left], index[right], keyColumns, descending, sortSemantics, poll)
					<= 0) {
				scratch[out++] = index[left++];
			} else {
				scratch[out++] = index[right++];
			}
		}
		while (left < middle) {
			step(poll);
			scratch[out++] = index[left++];
		}
		while (right < end) {
			step(poll);
			scratch[out++] = index[right++];
		}
		if (poll == null) {
			System.arraycopy(scratch, start, index, start, end - start);
		} else {
			for (int copied = start; copied < end;) {
				check(poll);
				final int chunk = Math.min(1024, end - copied);
				System.arraycopy(scratch, copied, index, copied, chunk);
				copied += chunk;
			}
		}
	}

	private static int compareRows(final long[] rows, final int stride, final int leftRow, final int rightRow,
			final int[] keyColumns, final boolean[] descending, final KernelHooks sortSemantics,
			final SortPoll poll) {
		for (int k = 0; k < keyColumns.length; k++) {
			step(poll);
			final long left = rows[leftRow * stride + keyColumns[k]];
			final long right = rows[rightRow * stride + keyColumns[k]];
			// Without semantics, values compare as unsigned longs; a null descending array means
			// all keys ascend.
			int compare = sortSemantics != null
					? sortSemantics.compareOutputValues(left, right, keyColumns[k])
					: Long.compareUnsigned(left, right);
			if (descending != null && descending[k]) {
				compare = -compare;
			}
			if (compare != 0) {
				return compare;
			}
		}
		return 0;
	}

	private static void siftDown(final int[] heap, int parent, final int size, final long[] rows, final int stride,
			final int[] keyColumns, final boolean[] descending, final KernelHooks sortSemantics, final SortPoll poll) {
		while (true) {
			step(poll);
			int child = parent * 2 + 1;
			if (child >= size) {
				return;
			}
			if (child + 1 < size && compareRows(rows, stride, heap[child + 1], heap[child], keyColumns, descending,
					sortSemantics, poll) > 0) {
				child++;
			}
			if (compareRows(rows, stride, heap[child], heap[parent], keyColumns, descending, sortSemantics, poll)
					<= 0) {
				return;
			}
			final int tmp = heap[parent];
			heap[parent] = heap[child];
			heap[child] = tmp;
			parent = child;
		}
	}

	private static void copy(final long[] source, final long[] target, final int count, final SortPoll poll) {
		copy(source, 0, target, 0, count, poll);
	}

	private static void copy(final long[] source, final int sourceStart, final long[] target, final int targetStart,
			final int count, final SortPoll poll) {
		if (poll == null) {
			System.arraycopy(source, sourceStart, target, targetStart, count);
			return;
		}
		for (int copied = 0; copied < count;) {
			check(poll);
			final int chunk = Math.min(1024, count - copied);
			System.arraycopy(source, sourceStart + copied, target, targetStart + copied, chunk);
			copied += chunk;
		}
	}

	private static void step(final SortPoll poll) {
		if (poll != null) {
			// step polls every 1024 ticks, while check polls unconditionally at coarse boundaries.
			pollCancellation(poll.callback, ++poll.ticks);
		}
	}

	private static void check(final SortPoll poll) {
		if (poll != null) {
			poll.callback.run();
		}
	}

	private static void pollCancellation(final Runnable cancellationPoll, final int operations) {
		// Runs the poll when the count is a multiple of 1024, including 0, so callers passing a
		// column index poll on every first column.
		if ((operations & 0x3FF) == 0) {
			checkCancellation(cancellationPoll);
		}
	}

	private static void checkCancellation(final Runnable cancellationPoll) {
		if (cancellationPoll != null) {
			cancellationPoll.run();
		}
	}

	private static final class SortPoll {
		private final Runnable callback;
		private int ticks;

		private SortPoll(final Runnable callback) {
			this.callback = callback;
			// Polls once on creation, so every sort entry point checks cancellation before any
			// work.
			callback.run();
		}
	}

	// ─── Vectorized pull-model primitives ────────────────────────────────
	//
	// Batch size for vectorized kernels, read from the rdf4j.lmdb.janinoCodegen.vectorSize system property,
	// clamped to [64, 65536] and rounded down to a multiple of 64.
	public static final int VECTOR_SIZE = resolveVectorSize();

	/**
	 * Rows the scan path decodes and drains per batch.
	 */
	public static final int SCAN_BATCH_ROWS = 256;

	private static int resolveVectorSize() {
		final int requested = Integer.getInteger("rdf4j.lmdb.janinoCodegen.vectorSize", 2048);
		final int bounded = requested < 64 ? 64 : requested > 65536 ? 65536 : requested;
		// Examples: 100 gives 64, 1000 gives 960 and 70000 gives 65536; an unset property gives
		// 2048.
		return bounded & ~63;
	}

	/** Batch frame used by generated vectorized loops. */
	@Experimental
	public static final class ChunkState {
		/** Number of rows in the batch. */
		public int size;
		/**
		 * Positions of the batch rows; {@link KernelRuntime#IDENTITY} for a dense batch.
		 */
		public int[] selection = KernelRuntime.IDENTITY;
		/**
		 * Index set by the producer; -1 when unset.
		 */
		public int flatIndex = -1;

		/** Lazily allocated selection scratch. */
		private int[] owned;

		/** Resets to a dense batch of {@code size} rows. */
		public void reset(final int size) {
			this.size = size;
			selection = KernelRuntime.IDENTITY;
			flatIndex = -1;
		}

		public boolean isDense() {
			return selection == KernelRuntime.IDENTITY;
		}

		/** Selection scratch owned by this frame. */
		public int[] scratchSelection() {
			if (owned == null) {
				// Sized for a full batch, so a batch never holds more than VECTOR_SIZE rows.
				owned = new int[KernelRuntime.VECTOR_SIZE];
			}
			return owned;
		}

		/** Publishes the first {@code count} entries of {@link #scratchSelection()} as the batch selection. */
		public void select(final int count) {
			// The entries must already be written to the scratch.
			selection = scratchSelection();
			size = count;
		}
	}

	/** Dense identity selection; callers must not mutate it. */
	public static final int[] IDENTITY = buildIdentity();

	private static int[] buildIdentity() {
		// Reads VECTOR_SIZE, so IDENTITY must stay declared after it. VECTOR_SIZE is computed
		// during class initialization and would read as 0 if used earlier.
		final int[] identity = new int[KernelRuntime.VECTOR_SIZE];
		for (int i = 0; i < identity.length; i++) {
			identity[i] = i;
		}
		return identity;
	}

	/** Writes the positions {@code 0..count-1} into {@code slab}. */
	public static void fillIdentity(final int[] slab, final int count) {
		for (int i = 0; i < count; ++i) {
			slab[i] = i;
		}
	}

	/** Writes {@code joinKey} into the first {@code capacity} slots of {@code dst}. */
	public static void broadcast(final long[] dst, final int capacity, final long joinKey) {
		for (int i = 0; i < capacity; ++i) {
			dst[i] = joinKey;
		}
	}

	/** Copies the selected values of {@code src} densely into {@code dst}. */
	public static void gather(final long[] src, final int[] selection, final int capacity, final long[] dst) {
		for (int i = 0; i < capacity; ++i) {
			dst[i] = src[selection[i]];
		}
	}

	/** Branch-free selection of the positions whose value equals or differs from a constant; returns the count
	 * kept. The variants taking {@code prior} filter an existing selection. */
	public static int selectEq(final long[] src, final int capacity, final long value, final int[] selection) {
		int survivors = 0;
		for (int i = 0; i < capacity; ++i) {
			// Branch-free: every position is written and the cursor advances only on a match, so
			// selection needs room for capacity entries.
			selection[survivors] = i;
			survivors += src[i] == value ? 1 : 0;
		}
		return survivors;
	}
	public static int selectEq(final long[] src, final int[] prior, final int capacity, final long value, final int[] selection) {
		int survivors = 0;
		for (int i = 0; i < capacity; ++i) {
			final int index = prior[i];
			// Writes never pass the read position, so prior and selection may be the same array
			// for an in-place filter.
			selection[survivors] = index;
			survivors += src[index] == value ? 1 : 0;
		}
		return survivors;
	}
	public static int selectNe(final long[] src, final int capacity, final long value, final int[] selection) {
		int survivors = 0;
		for (int i = 0; i < capacity; ++i) {
			selection[survivors] = i;
			survivors += src[i] != value ? 1 : 0;
		}
		return survivors;
	}
	public static int selectNe(final long[] src, final int[] prior, final int capacity, final long value, final int[] selection) {
		int survivors = 0;
		for (int i = 0; i < capacity; ++i) {
			final int index = prior[i];
			selection[survivors] = index;
			survivors += src[index] != value ? 1 : 0;
		}
		return survivors;
	}

	/** Selects the positions whose value lies in the inclusive unsigned range {@code [low, high]}; flipping the
	 * sign bit turns the unsigned comparison into a signed one. */
	public static int selectRangeUnsigned(final long[] src, final int capacity, long low, long high,
			final int[] selection) {
		// Example: with low 0 and high -1 every value qualifies, since -1 is the largest unsigned
		// value and maps to Long.MAX_VALUE.
		low ^= Long.MIN_VALUE;
		high ^= Long.MIN_VALUE;
		int survivors = 0;
		for (int i = 0; i < capacity; ++i) {
			final long candidate = src[i] ^ Long.MIN_VALUE;
			selection[survivors] = i;
			survivors += candidate >= low && candidate <= high ? 1 : 0;
		}
		return survivors;
	}

	public static int selectRangeUnsigned(final long[] src, final int[] prior, final int capacity, long low, long high,
			final int[] selection) {
		low ^= Long.MIN_VALUE;
		high ^= Long.MIN_VALUE;
		int survivors = 0;
		for (int i = 0; i < capacity; ++i) {
			final int index = prior[i];
			final long candidate = src[index] ^ Long.MIN_VALUE;
			selection[survivors] = index;
			survivors += candidate >= low && candidate <= high ? 1 : 0;
		}
		return survivors;
	}

	/** Selects the positions where two columns hold equal (or different) values; returns the count kept. */
	public static int selectEqColumns(final long[] lhs, final long[] rhs, final int capacity, final int[] selection) {
		int survivors = 0;
		for (int i = 0; i < capacity; ++i) {
			selection[survivors] = i;
			survivors += lhs[i] == rhs[i] ? 1 : 0;
		}
		return survivors;
	}
	public static int selectEqColumns(final long[] lhs, final long[] rhs, final int[] prior, final int capacity,
			final int[] selection) {
		int survivors = 0;
		for (int i = 0; i < capacity; ++i) {
			final int index = prior[i];
			selection[survivors] = index;
			survivors += lhs[index] == rhs[index] ? 1 : 0;
		}
		return survivors;
	}
	public static int selectNeColumns(final long[] lhs, final long[] rhs, final int capacity, final int[] selection) {
		int survivors = 0;
		for (int i = 0; i < capacity; ++i) {
			selection[survivors] = i;
			survivors += lhs[i] != rhs[i] ? 1 : 0;
		}
		return survivors;
	}
	public static int selectNeColumns(final long[] lhs, final long[] rhs, final int[] prior, final int capacity,
			final int[] selection) {
		int survivors = 0;
		for (int i = 0; i < capacity; ++i) {
			final int index = prior[i];
			selection[survivors] = index;
			survivors += lhs[index] != rhs[index] ? 1 : 0;
		}
		return survivors;
	}

	/** Selects the positions holding a bound value (anything but -1). */
	public static int selectBound(final long[] src, final int capacity, final int[] selection) {
		// -1 is the unbound marker.
		return selectNe(src, capacity, -1L, selection);
	}
	public static int selectBound(final long[] src, final int[] prior, final int capacity, final int[] selection) {
		return selectNe(src, prior, capacity, -1L, selection);
	}

}
