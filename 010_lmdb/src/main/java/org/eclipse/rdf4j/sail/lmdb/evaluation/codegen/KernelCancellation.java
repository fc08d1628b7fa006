package org.eclipse.rdf4j.sail.lmdb.evaluation.codegen;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;

/**
 * Deadline and external-cancel gate for compiled kernels.
 * <p>
 * The observed cancellation reason is latched; a later reason replaces it only if it has a higher priority (query over
 * probe over peer).
 */
@Experimental
@InternalUseOnly
public final class KernelCancellation {

	/** No cancellation observed. */
	static final int NOT_CANCELLED = 0;

	/** Probe-local deadline or caller-supplied cancellation. */
	static final int PROBE_CANCELLED = 1;

	/** Query cancellation. */
	static final int QUERY_CANCELLED = 2;

	/** Cancellation requested by a peer. */
	static final int PEER_CANCELLED = 3;

	private final long deadlineNanoTime;
	private final BooleanSupplier extra;
	private final BooleanSupplier queryCancellation;
	private final BooleanSupplier peerCancellation;
	private final LongSupplier clock;
	private final boolean deadlineEnabled;
	private final int materializationRowLimit;
	private final Runnable capacityNotifier;
	/**
	 * Holds one of the reason constants. It changes only through latch, which moves it only to a
	 * higher priority.
	 */
	private final AtomicInteger cancellationReason = new AtomicInteger();
	/**
	 * Keeps only the first query cause observed. Later causes are dropped.
	 */
	private final AtomicReference<KernelQueryCancelledException> querySignal = new AtomicReference<>();

	/** A fixed absolute deadline with no additional external cancellation signal. */
	public KernelCancellation(long deadlineNanoTime) {
		this(deadlineNanoTime, null);
	}

	/**
	 * @param deadlineNanoTime
	 *            {@link System#nanoTime()} value from which execution counts as cancelled.
	 * @param extra
	 *            optional caller-owned cancellation check.
	 */
	public KernelCancellation(long deadlineNanoTime, BooleanSupplier extra) {
		this(deadlineNanoTime, extra, null);
	}

	/** Creates a boundary without a materialization row limit. */
	public KernelCancellation(long deadlineNanoTime, BooleanSupplier extra, BooleanSupplier queryCancellation) {
		this(deadlineNanoTime, extra, queryCancellation, -1);
	}

	/**
	 * @param materializationRowLimit
	 *            number of rows permitted for one execution, or -1 when no limit applies.
	 */
	public KernelCancellation(long deadlineNanoTime, BooleanSupplier extra, BooleanSupplier queryCancellation,
			int materializationRowLimit) {
		this(deadlineNanoTime, extra, queryCancellation, materializationRowLimit, null);
	}

	/**
	 * @param capacityNotifier
	 *            optional callback run when the materialization limit is reached.
	 */
	public KernelCancellation(long deadlineNanoTime, BooleanSupplier extra, BooleanSupplier queryCancellation,
			int materializationRowLimit, Runnable capacityNotifier) {
		this(deadlineNanoTime, extra, queryCancellation, materializationRowLimit, capacityNotifier, null);
	}

	public KernelCancellation(long deadlineNanoTime, BooleanSupplier extra, BooleanSupplier queryCancellation,
			int materializationRowLimit, Runnable capacityNotifier, BooleanSupplier peerCancellation) {
		// The public path uses System::nanoTime. The package-private constructor accepts a
		// different clock.
		this(deadlineNanoTime, extra, queryCancellation, materializationRowLimit, capacityNotifier, peerCancellation,
				System::nanoTime);
	}

	KernelCancellation(long deadlineNanoTime, BooleanSupplier extra, BooleanSupplier queryCancellation,
			int materializationRowLimit, Runnable capacityNotifier, BooleanSupplier peerCancellation,
			LongSupplier clock) {
		this(deadlineNanoTime, extra, queryCancellation, materializationRowLimit, capacityNotifier,
				peerCancellation, clock, true);
	}

	private KernelCancellation(long deadlineNanoTime, BooleanSupplier extra, BooleanSupplier queryCancellation,
			int materializationRowLimit, Runnable capacityNotifier, BooleanSupplier peerCancellation,
			LongSupplier clock, boolean deadlineEnabled) {
		this.deadlineNanoTime = deadlineNanoTime;
		this.extra = extra;
		this.queryCancellation = queryCancellation;
		this.peerCancellation = peerCancellation;
		this.clock = clock;
		this.deadlineEnabled = deadlineEnabled;
		this.materializationRowLimit = materializationRowLimit;
		this.capacityNotifier = capacityNotifier;
	}

	/**
	 * Creates a boundary without deadline and without row limit, cancelled only by the given signals.
	 */
	@InternalUseOnly
	public static KernelCancellation forOrdinaryExecution(BooleanSupplier extra,
			BooleanSupplier queryCancellation, BooleanSupplier peerCancellation) {
		return forOrdinaryExecution(extra, queryCancellation, peerCancellation, System::nanoTime);
	}

	static KernelCancellation forOrdinaryExecution(BooleanSupplier extra, BooleanSupplier queryCancellation,
			BooleanSupplier peerCancellation, LongSupplier clock) {
		// The deadline check is disabled, so the 0L deadline is never compared.
		return new KernelCancellation(0L, extra, queryCancellation, -1, null, peerCancellation, clock, false);
	}

	/**
	 * Returns whether any cancellation reason has been observed.
	 */
	public boolean cancelled() {
		return cancellationReason() != NOT_CANCELLED;
	}

	/**
	 * Returns a latched query or probe reason without polling. Otherwise polls the query signal, then the deadline and
	 * the extra check, then the peer signal, latching the first reason found.
	 */
	int cancellationReason() {
		int observed = cancellationReason.get();
		// A latched query or probe reason is returned without polling. Only query outranks probe,
		// so a query signal arriving after a latched probe is not reported here. A latched peer
		// reason still polls, because query or probe can replace it.
		if (observed == QUERY_CANCELLED || observed == PROBE_CANCELLED) {
			return observed;
		}
		if (queryCancellationObserved()) {
			return latch(QUERY_CANCELLED);
		}
		// The subtraction keeps the comparison correct across nanoTime wraparound. For example, a
		// deadline of 100 is reached when the clock reads 100.
		if (deadlineEnabled && clock.getAsLong() - deadlineNanoTime >= 0L
				|| extra != null && extra.getAsBoolean()) {
			return latch(PROBE_CANCELLED);
		}
		if (peerCancellation != null && peerCancellation.getAsBoolean()) {
			return latch(PEER_CANCELLED);
		}
		// Returns a latched peer reason, or NOT_CANCELLED.
		return cancellationReason.get();
	}

	/** Requests local execution cancellation. */
	public void cancel() {
		latch(PROBE_CANCELLED);
	}

	/**
	 * Returns the number of rows allowed for this execution, or -1 when no limit is configured.
	 */
	public int materializationRowLimit() {
		return materializationRowLimit;
	}

	/**
	 * Returns the reason execution stopped at the materialization limit: an observed or signalled cancellation if
	 * there is one, otherwise probe cancellation. The capacity notifier runs before the final check.
	 */
	int cancellationReasonAtMaterializationLimit() {
		// This method never returns NOT_CANCELLED. With no other signal, the limit counts as a
		// probe cancellation.
		int observed = cancellationReason();
		if (observed != NOT_CANCELLED) {
			return observed;
		}
		if (queryCancellationObserved()) {
			return latch(QUERY_CANCELLED);
		}
		if (peerCancellation != null && peerCancellation.getAsBoolean()) {
			return latch(PEER_CANCELLED);
		}
		if (capacityNotifier != null) {
			capacityNotifier.run();
		}
		// Signals are polled again after the notifier, so a cancellation raised while it runs wins
		// over the probe fallback.
		if (queryCancellationObserved()) {
			return latch(QUERY_CANCELLED);
		}
		if (peerCancellation != null && peerCancellation.getAsBoolean()) {
			return latch(PEER_CANCELLED);
		}
		return latch(PROBE_CANCELLED);
	}

	private boolean queryCancellationObserved() {
		if (queryCancellation == null) {
			return false;
		}
		// A QueryCancellation supplies its own cause. A plain supplier maps true to the shared
		// instance.
		KernelQueryCancelledException signal = queryCancellation instanceof QueryCancellation cancellation ?
				cancellation.pollCancellation() : queryCancellation.getAsBoolean()
						? KernelQueryCancelledException.INSTANCE : null;
		if (signal == null) {
			return false;
		}
		querySignal.compareAndSet(null, signal);
		return true;
	}

	KernelQueryCancelledException queryCancellationException() {
		KernelQueryCancelledException signal = querySignal.get();
		// Returns a copy of the recorded cause. Without one, it returns the shared instance.
		return signal == null ? KernelQueryCancelledException.INSTANCE : signal.copy();
	}

	private int latch(int requested) {
		int observed;
		do {
			observed = cancellationReason.get();
			// An equal or lower priority never overwrites. A lost compareAndSet race retries. For
			// example, a latched peer reason is replaced by probe, and a later peer request then
			// returns probe.
			if (priority(observed) >= priority(requested)) {
				return observed;
			}
		} while (!cancellationReason.compareAndSet(observed, requested));
		return requested;
	}

	/**
	 * Priority order differs from the constant values: peer is 3 as a constant but ranks lowest.
	 */
	private static int priority(int reason) {
		switch (reason) {
			case QUERY_CANCELLED:
				return 3;
			case PROBE_CANCELLED:
				return 2;
			case PEER_CANCELLED:
				return 1;
			default:
				return 0;
		}
	}

	/** Query cancellation source that reports its cause. */
	public interface QueryCancellation extends BooleanSupplier {

		/** Returns the current query cancellation cause, or {@code null} when execution may continue. */
		KernelQueryCancelledException pollCancellation();
	}
}
