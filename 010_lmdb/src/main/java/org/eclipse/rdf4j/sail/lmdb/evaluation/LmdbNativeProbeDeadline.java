package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelCancellation;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

/**
 * A monotonic deadline installed on a thread for the span of one native probe attempt.
 * <p>
 * An expired deadline reports {@link LmdbNativeProbeDeadlineExceeded}. Native state registered for an attempt is
 * retained by the deadline and released once when the attempt settles.
 * </p>
 */
final class LmdbNativeProbeDeadline {

	/**
	 * One deadline per thread; nested entries restore the previous one through Scope.
	 */
	private static final ThreadLocal<LmdbNativeProbeDeadline> CURRENT = new ThreadLocal<>();
	private static final ThreadLocal<AttemptStates> OWNED_ATTEMPTS = new ThreadLocal<>();

	private final long deadlineNanoTime;
	private volatile boolean tripped;
	private volatile boolean capacityTripped;
	private Map<Object, AutoCloseable> nativeStates;
	private boolean statesReleased;

	private LmdbNativeProbeDeadline(long deadlineNanoTime) {
		this.deadlineNanoTime = deadlineNanoTime;
	}

	/** Installs a fresh deadline for the current thread, restoring any previous one on close. */
	static Scope enter(long deadlineNanoTime) {
		return enter(new LmdbNativeProbeDeadline(deadlineNanoTime));
	}

	/** Installs an existing deadline for the current thread, restoring any previous one on close. */
	static Scope enter(LmdbNativeProbeDeadline deadline) {
		Scope scope = new Scope(deadline, CURRENT.get());
		CURRENT.set(deadline);
		// Only enter registers with the thread's attempt owner; inherit does not.
		AttemptStates owner = OWNED_ATTEMPTS.get();
		if (owner != null) {
			owner.entered(deadline);
		}
		return scope;
	}

	/** Starts an owner that records and settles every deadline entered within this attempt. */
	static AttemptStates ownAttemptStates() {
		// Owners nest; settled restores the enclosing owner.
		AttemptStates owner = new AttemptStates(OWNED_ATTEMPTS.get());
		OWNED_ATTEMPTS.set(owner);
		return owner;
	}

	/**
	 * Retains native state for this attempt until it settles. A registration after the attempt settled is closed at
	 * once and fails.
	 */
	void retainAttemptState(Object identity, AutoCloseable release) {
		boolean released;
		synchronized (this) {
			released = statesReleased;
			if (!released) {
				if (nativeStates == null) {
					nativeStates = new LinkedHashMap<>();
				}
				// A second registration with the same identity keeps the first release; the later
				// one is neither stored nor closed here.
				nativeStates.putIfAbsent(identity, release);
			}
		}
		// Closed outside the lock, after the settled state was observed.
		if (released) {
			Throwable failure = KernelRuntime.closeResource(release, new IllegalStateException(
					"native state registered after its probe attempt settled"));
			NativeContextClosingIteration.throwFailure(failure);
		}
	}

	/** Closes each registered state once; a deadline trip gives way to a real cleanup failure. */
	private Throwable releaseAttemptStates(Throwable failure) {
		AutoCloseable[] states;
		synchronized (this) {
			// Release runs at most once; later calls return the given failure unchanged.
			if (statesReleased) {
				return failure;
			}
			statesReleased = true;
			states = nativeStates == null ? new AutoCloseable[0]
					: nativeStates.values().toArray(AutoCloseable[]::new);
			nativeStates = null;
		}
		for (AutoCloseable state : states) {
			Throwable cleanup = KernelRuntime.closeResource(state, null);
			// After a deadline trip, only a real cleanup failure replaces the trip signal, with
			// the trip suppressed into it. Other cleanup failures are dropped.
			if (failure == LmdbNativeProbeDeadlineExceeded.INSTANCE) {
				Throwable real = LmdbNativeParallelKernelAggregate.realFailureInControlGraph(cleanup);
				if (real != null) {
					real.addSuppressed(failure);
					failure = real;
				}
			} else if (cleanup != null) {
				// Otherwise each cleanup failure is combined with the failure carried so far.
				failure = KernelRuntime.closeResource(
						() -> NativeContextClosingIteration.throwFailure(cleanup), failure);
			}
		}
		return failure;
	}

	/** The cleanup owner of one probe attempt and the deadlines entered within it. */
	static final class AttemptStates {
		private final AttemptStates previous;
		private final ArrayList<LmdbNativeProbeDeadline> entered = new ArrayList<>();

		private AttemptStates(AttemptStates previous) {
			this.previous = previous;
		}

		private void entered(LmdbNativeProbeDeadline deadline) {
			// equals is not overridden, so duplicates are detected by identity.
			if (!entered.contains(deadline)) {
				entered.add(deadline);
			}
		}

		Throwable settled(Throwable operationFailure, boolean published) {
			// The enclosing owner is restored before any release runs.
			if (previous == null) {
				OWNED_ATTEMPTS.remove();
			} else {
				OWNED_ATTEMPTS.set(previous);
			}
			Throwable failure = operationFailure;
			for (LmdbNativeProbeDeadline deadline : entered) {
				// A successfully returned iterator already owns its resources; a tripped deadline
				// still needs one owner-only cleanup point even in that otherwise no-op case.
				if (failure != null || !published || deadline.tripped()) {
					// The trip signal is used only when the operation itself did not fail.
					Throwable signal = failure == null && deadline.tripped()
							? LmdbNativeProbeDeadlineExceeded.INSTANCE : failure;
					Throwable retained = deadline.releaseAttemptStates(signal);
					if (retained != signal) {
						failure = retained;
					}
				}
			}
			return failure;
		}
	}

	/**
	 * A deadline that can be tripped but practically never expires by clock.
	 */
	static LmdbNativeProbeDeadline trippableOnly() {
		// A quarter of Long.MAX_VALUE in nanoseconds is about 73 years. expired compares by
		// subtraction, so a wrapped sum still compares correctly.
		return new LmdbNativeProbeDeadline(System.nanoTime() + (Long.MAX_VALUE >> 2));
	}

	/**
	 * Makes {@code parent} current for the span, so a worker cancels exactly like its parent attempt; a null parent
	 * leaves the thread unchanged.
	 */
	static Scope inherit(LmdbNativeProbeDeadline parent) {
		if (parent == null) {
			// A no-op scope leaves the current deadline untouched on close.
			return new Scope(null, null, true);
		}
		Scope scope = new Scope(parent, CURRENT.get());
		CURRENT.set(parent);
		return scope;
	}

	static LmdbNativeProbeDeadline currentOrNull() {
		return CURRENT.get();
	}

	/**
	 * Marks the current deadline's capacity as exhausted, if any, and returns the deadline-exceeded signal.
	 */
	static RuntimeException capacityExhausted() {
		LmdbNativeProbeDeadline deadline = CURRENT.get();
		if (deadline != null) {
			deadline.tripCapacity();
		}
		return LmdbNativeProbeDeadlineExceeded.INSTANCE;
	}

	/**
	 * A kernel cancellation combining the thread's deadline with the caller's signal; null when no probe attempt runs
	 * on this thread and the caller passed no signal.
	 */
	static KernelCancellation currentKernelCancellation() {
		return currentKernelCancellation(null);
	}

	static KernelCancellation currentKernelCancellation(BooleanSupplier queryCancellation) {
		return currentKernelCancellation(queryCancellation, null);
	}

	/**
	 * Like {@link #currentKernelCancellation(BooleanSupplier)}, also stopping once {@code workerCancellation} reports
	 * true.
	 */
	static KernelCancellation currentKernelCancellation(
			BooleanSupplier queryCancellation, BooleanSupplier workerCancellation) {
		LmdbNativeProbeDeadline deadline = CURRENT.get();
		if (deadline == null) {
			/* Without a deadline and without any signal, no kernel cancellation is needed. */
			return queryCancellation == null && workerCancellation == null ? null
					: KernelCancellation.forOrdinaryExecution(
							workerCancellation, queryCancellation, null);
		}
		BooleanSupplier probeOrWorker = workerCancellation == null
				? deadline::expired
				: () -> deadline.expired() || workerCancellation.getAsBoolean();
		// bufferRows re-reads the system properties on each call.
		return new KernelCancellation(
				deadline.deadlineNanoTime, probeOrWorker, queryCancellation,
				LmdbNativeProbeConfig.system().bufferRows(), deadline::tripCapacity);
	}

	/**
	 * A kernel cancellation for aggregates, combining the thread's deadline with the query and peer signals; null when
	 * there is neither a deadline nor a signal.
	 */
	static KernelCancellation currentAggregateKernelCancellation(
			BooleanSupplier queryCancellation, BooleanSupplier peerCancellation) {
		LmdbNativeProbeDeadline deadline = CURRENT.get();
		if (deadline == null) {
			return queryCancellation == null && peerCancellation == null ? null
					: KernelCancellation.forOrdinaryExecution(
							null, queryCancellation, peerCancellation);
		}
		return new KernelCancellation(
				deadline.deadlineNanoTime, deadline::expired, queryCancellation,
				LmdbNativeProbeConfig.system().bufferRows(), deadline::tripCapacity, peerCancellation);
	}

	/**
	 * Checks the current deadline once every 1024 ticks and raises once it has passed.
	 */
	static void poll(int tick) {
		// Only ticks that are multiples of 1024, including 0, consult the clock.
		if ((tick & 1023) != 0) {
			return;
		}
		LmdbNativeProbeDeadline deadline = CURRENT.get();
		if (deadline != null && deadline.expired()) {
			throw LmdbNativeProbeDeadlineExceeded.INSTANCE;
		}
	}

	/** True once expired by the clock; the clock is consulted only until the deadline is first seen passed. */
	boolean expired() {
		if (tripped) {
			return true;
		}
		// Subtraction keeps the comparison correct across nanoTime wraparound. Once passed, the
		// result sticks, so the clock is not read again.
		if (System.nanoTime() - deadlineNanoTime >= 0) {
			tripped = true;
			return true;
		}
		return false;
	}

	/** Trips this deadline. */
	void trip() {
		tripped = true;
	}

	/** Marks the capacity as exhausted and trips this deadline. */
	void tripCapacity() {
		// Written before tripped, so a reader that sees tripped and then reads capacityTripped
		// sees the capacity mark.
		capacityTripped = true;
		tripped = true;
	}

	/** True once this deadline has expired or been tripped. */
	boolean tripped() {
		return tripped;
	}

	/** True only when exhausted capacity, not the clock, caused this attempt to stop. */
	boolean capacityTripped() {
		return capacityTripped;
	}

	long deadlineNanoTime() {
		return deadlineNanoTime;
	}

	static final class Scope implements AutoCloseable {

		private final LmdbNativeProbeDeadline entered;
		private final LmdbNativeProbeDeadline previous;
		private final boolean noOp;

		private Scope(LmdbNativeProbeDeadline entered, LmdbNativeProbeDeadline previous) {
			this(entered, previous, false);
		}

		private Scope(LmdbNativeProbeDeadline entered, LmdbNativeProbeDeadline previous, boolean noOp) {
			this.entered = entered;
			this.previous = previous;
			this.noOp = noOp;
		}

		LmdbNativeProbeDeadline deadline() {
			return entered;
		}

		@Override
		public void close() {
			if (noOp) {
				return;
			}
			// Removes the entry rather than storing null when no deadline was installed before.
			if (previous == null) {
				CURRENT.remove();
			} else {
				CURRENT.set(previous);
			}
		}
	}
}
