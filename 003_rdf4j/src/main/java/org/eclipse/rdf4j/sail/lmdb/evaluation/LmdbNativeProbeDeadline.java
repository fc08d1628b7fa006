package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelCancellation;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

/**
 * A thread-local deadline bounding probe attempts. It may be timed or only trippable, records capacity exhaustion,
 * and retains native states registered during an attempt until that attempt settles.
 */
final class LmdbNativeProbeDeadline {

	private static final String BUFFER_ROWS_PROPERTY = "rdf4j.lmdb.adaptiveProbe.bufferRows";
	private static final int DEFAULT_BUFFER_ROWS = 4096;

	/**
	 * OWNED_ATTEMPTS forms a per-thread stack of attempt regions linked through previous.
	 */
	private static final ThreadLocal<LmdbNativeProbeDeadline> CURRENT = new ThreadLocal<>();
	private static final ThreadLocal<AttemptStates> OWNED_ATTEMPTS = new ThreadLocal<>();

	private final long deadlineNanoTime;
	private final NativeCancellationToken.CursorWork.PerThread cursorWork = new NativeCancellationToken.CursorWork.PerThread();
	private final boolean timed;
	private volatile boolean tripped;
	private volatile boolean capacityTripped;
	private Map<Object, AutoCloseable> nativeStates;
	private boolean statesReleased;

	private LmdbNativeProbeDeadline(long deadlineNanoTime, boolean timed) {
		this.deadlineNanoTime = deadlineNanoTime;
		this.timed = timed;
	}

	static Scope enter(long deadlineNanoTime) {
		return enter(new LmdbNativeProbeDeadline(deadlineNanoTime, true));
	}

	/** Installs the deadline on the calling thread, recording it in the current attempt if one is owned. */
	static Scope enter(LmdbNativeProbeDeadline deadline) {
		// The previous deadline is captured before replacing it so close can restore it; scopes
		// must close in reverse order.
		Scope scope = new Scope(deadline, CURRENT.get());
		CURRENT.set(deadline);
		AttemptStates owner = OWNED_ATTEMPTS.get();
		// Only deadlines entered while a region is owned are settled by it. inherit never
		// registers here.
		if (owner != null) {
			owner.entered(deadline);
		}
		return scope;
	}

	/** Opens a new attempt region on the calling thread, nested inside any current one. */
	static AttemptStates ownAttemptStates() {
		AttemptStates owner = new AttemptStates(OWNED_ATTEMPTS.get());
		OWNED_ATTEMPTS.set(owner);
		return owner;
	}

	/**
	 * Registers a native state to be released when this deadline's attempt settles; the first release registered for
	 * an identity is kept. A state registered after settlement is released immediately and a failure is thrown.
	 */
	void retainAttemptState(Object identity, AutoCloseable release) {
		boolean released;
		// Checking and inserting under the lock keeps a state from being added after release has
		// swapped the map out.
		synchronized (this) {
			released = statesReleased;
			if (!released) {
				if (nativeStates == null) {
					nativeStates = new LinkedHashMap<>();
				}
				nativeStates.putIfAbsent(identity, release);
			}
		}
		// The late state is closed outside the lock.
		if (released) {
			Throwable failure = KernelRuntime.closeResource(release,
					new IllegalStateException("native state registered after its probe attempt settled"));
			NativeContextClosingIteration.throwFailure(failure);
		}
	}

	/** Settles every state registered to this attempt, oldest-first; probe stops yield to real failures. */
	private Throwable releaseAttemptStates(Throwable failure) {
		AutoCloseable[] states;
		synchronized (this) {
			// Releasing is idempotent; later calls return the failure unchanged.
			if (statesReleased) {
				return failure;
			}
			statesReleased = true;
			states = nativeStates == null
					? new AutoCloseable[0]
					: nativeStates.values().toArray(AutoCloseable[]::new);
			nativeStates = null;
		}
		for (AutoCloseable state : states) {
			Throwable cleanup = KernelRuntime.closeResource(state, null);
			// Under the timeout signal only a real cleanup failure is adopted, and the timeout
			// becomes suppressed in it. Other cleanup failures fold into the current failure.
			if (failure == LmdbNativeProbeDeadlineExceeded.INSTANCE) {
				Throwable real = LmdbNativeParallelKernelAggregate.realFailureInControlGraph(cleanup);
				if (real != null) {
					real.addSuppressed(failure);
					failure = real;
				}
			} else if (cleanup != null) {
				failure = KernelRuntime.closeResource(() -> NativeContextClosingIteration.throwFailure(cleanup),
						failure);
			}
		}
		return failure;
	}

	/** Thread-confined bookkeeping pairing one region's scope registrations with its state releases. */
	static final class AttemptStates {

		private final AttemptStates previous;
		private final ArrayList<LmdbNativeProbeDeadline> entered = new ArrayList<>();

		private AttemptStates(AttemptStates previous) {
			this.previous = previous;
		}

		private void entered(LmdbNativeProbeDeadline deadline) {
			if (!entered.contains(deadline)) {
				entered.add(deadline);
			}
		}

		/** Restores the enclosing attempt and settles this region; a real failure is never masked by a timeout. */
		Throwable settled(Throwable operationFailure, boolean published) {
			// The enclosing region is restored first, so regions must settle in reverse order of
			// opening.
			if (previous == null) {
				OWNED_ATTEMPTS.remove();
			} else {
				OWNED_ATTEMPTS.set(previous);
			}
			Throwable failure = operationFailure;
			for (LmdbNativeProbeDeadline deadline : entered) {
				// States survive only for a published, failure-free attempt whose deadline never
				// tripped. The timeout signal is used only when there is no real failure.
				if (failure != null || !published || deadline.tripped()) {
					Throwable signal = failure == null && deadline.tripped()
							? LmdbNativeProbeDeadlineExceeded.INSTANCE
							: failure;
					Throwable retained = deadline.releaseAttemptStates(signal);
					if (retained != signal) {
						failure = retained;
					}
				}
			}
			return failure;
		}
	}

	/** A deadline that never expires by time and stops only when tripped. */
	static LmdbNativeProbeDeadline trippableOnly() {
		// A quarter of Long.MAX_VALUE keeps the sum from overflowing. Untimed deadlines never
		// consult the clock anyway.
		return new LmdbNativeProbeDeadline(System.nanoTime() + Long.MAX_VALUE / 4, false);
	}

	/** Installs the parent deadline on the calling thread; a null parent yields a no-op scope. */
	static Scope inherit(LmdbNativeProbeDeadline parent) {
		if (parent == null) {
			// A no-op scope leaves CURRENT untouched on close.
			return new Scope(null, null, true);
		}
		Scope scope = new Scope(parent, CURRENT.get());
		CURRENT.set(parent);
		return scope;
	}

	/** The deadline installed on the calling thread, or null. */
	static LmdbNativeProbeDeadline currentOrNull() {
		return CURRENT.get();
	}

	/** The given thread's cursor-work accumulator on this deadline. */
	NativeCancellationToken.CursorWork cursorWork(Thread worker) {
		return cursorWork.forThread(worker);
	}

	/** Trips capacity on the current deadline, if any, and returns the probe-stop throwable. */
	static RuntimeException capacityExhausted() {
		LmdbNativeProbeDeadline deadline = CURRENT.get();
		if (deadline != null) {
			deadline.tripCapacity();
		}
		return LmdbNativeProbeDeadlineExceeded.INSTANCE;
	}

	/**
	 * A kernel cancellation reflecting the current deadline, or null when neither a deadline nor a cancellation
	 * source is present.
	 */
	static KernelCancellation currentKernelCancellation() {
		return currentKernelCancellation(null);
	}

	static KernelCancellation currentKernelCancellation(BooleanSupplier queryCancellation) {
		return currentKernelCancellation(queryCancellation, null);
	}

	static KernelCancellation currentKernelCancellation(BooleanSupplier queryCancellation,
			BooleanSupplier workerCancellation) {
		LmdbNativeProbeDeadline deadline = CURRENT.get();
		if (deadline == null) {
			return queryCancellation == null && workerCancellation == null
					? null
					: KernelCancellation.forOrdinaryExecution(workerCancellation, queryCancellation, null);
		}
		// Worker cancellation stops the kernel alongside the probe deadline.
		BooleanSupplier probeOrWorker = workerCancellation == null
				? deadline::expired
				: () -> deadline.expired() || workerCancellation.getAsBoolean();
		return deadline.kernelCancellation(probeOrWorker, queryCancellation, null);
	}

	/** Like {@link #currentKernelCancellation(BooleanSupplier, BooleanSupplier)}, with peer instead of worker cancellation. */
	static KernelCancellation currentAggregateKernelCancellation(BooleanSupplier queryCancellation,
			BooleanSupplier peerCancellation) {
		LmdbNativeProbeDeadline deadline = CURRENT.get();
		if (deadline == null) {
			return queryCancellation == null && peerCancellation == null
					? null
					: KernelCancellation.forOrdinaryExecution(null, queryCancellation, peerCancellation);
		}
		return deadline.kernelCancellation(deadline::expired, queryCancellation, peerCancellation);
	}

	private KernelCancellation kernelCancellation(BooleanSupplier probe, BooleanSupplier query,
			BooleanSupplier peer) {
		return timed
				? new KernelCancellation(deadlineNanoTime, probe, query, bufferRows(),
						this::tripCapacity, peer)
				: KernelCancellation.forManualProbe(probe, query, bufferRows(), this::tripCapacity, peer);
	}

	/** Row buffer size from a system property, falling back to the default when not positive. */
	private static int bufferRows() {
		int configured = Integer.getInteger(BUFFER_ROWS_PROPERTY, DEFAULT_BUFFER_ROWS);
		// Integer.getInteger also falls back when the property is missing or unparsable.
		return configured > 0 ? configured : DEFAULT_BUFFER_ROWS;
	}

	static void poll(int tick) {
		// Only ticks that are multiples of 1024 check, such as 0, 1024 and 2048.
		if ((tick & 1023) != 0) {
			return;
		}
		LmdbNativeProbeDeadline deadline = CURRENT.get();
		if (deadline != null && deadline.expired()) {
			throw LmdbNativeProbeDeadlineExceeded.INSTANCE;
		}
	}

	/** Latches once tripped or, when timed, once the deadline has passed; the difference form tolerates overflow. */
	boolean expired() {
		if (tripped) {
			return true;
		}
		if (timed && (System.nanoTime() - deadlineNanoTime) >= 0) {
			tripped = true;
			return true;
		}
		return false;
	}

	/** Marks the deadline expired. */
	void trip() {
		tripped = true;
	}

	/** Marks the deadline expired because of capacity exhaustion. */
	void tripCapacity() {
		// capacityTripped is written before the volatile tripped, so a reader that sees tripped
		// also sees the capacity flag.
		capacityTripped = true;
		tripped = true;
	}

	boolean tripped() {
		return tripped;
	}

	/** Whether the stop was capacity exhaustion rather than elapsed time. */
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
			if (previous == null) {
				CURRENT.remove();
			} else {
				CURRENT.set(previous);
			}
		}
	}
}
