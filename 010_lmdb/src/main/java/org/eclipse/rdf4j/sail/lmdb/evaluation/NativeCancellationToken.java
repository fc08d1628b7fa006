package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.http.client.QueryExecutionContext;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelCancellation;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelQueryCancelledException;

/** Cancellation domain for one evaluation, observed cooperatively by native work. */
final class NativeCancellationToken implements KernelCancellation.QueryCancellation {

	/** Process-local counter for evaluation identifiers; a child token copies its parent's identifier. */
	private static final AtomicLong NEXT_EVALUATION_ID = new AtomicLong();

	/** The token currently executing on this Java thread. */
	private static final ThreadLocal<NativeCancellationToken> CURRENT = new ThreadLocal<>();

	private final Thread evaluationThread;
	private final NativeCancellationToken evaluationOwner;
	private volatile boolean cancellationRequested;
	private volatile boolean explicitlyRequested;
	/**
	 * Written under the lock before the volatile flag is set. The first publisher's origin is
	 * kept.
	 */
	private Object cancellationOrigin;
	private final NativeCancellationToken parent;
	private final long evaluationId;
	private final long ownerThreadId;
	/**
	 * Acknowledgement is marked at most once per token.
	 */
	private boolean cancellationAcknowledged;

	NativeCancellationToken() {
		this(null);
	}

	NativeCancellationToken(NativeCancellationToken parent) {
		this.parent = parent;
		evaluationThread = parent == null ? Thread.currentThread() : parent.evaluationThread;
		evaluationOwner = parent == null ? this : parent.evaluationOwner;
		evaluationId = parent == null ? NEXT_EVALUATION_ID.incrementAndGet() : parent.evaluationId;
		ownerThreadId = parent == null ? evaluationThread.threadId() : parent.ownerThreadId;
	}

	/**
	 * Creates a token for the source, parented by its execution context's token, or by the current thread's token when
	 * that belongs to the same evaluation. Sources without an execution context get an independent token.
	 */
	static NativeCancellationToken forSource(NativeLmdbQuerySource source) {
		NativeExecutionContext context = source instanceof SyntheticValueSource synthetic
				? synthetic.executionContext()
				: null;
		NativeCancellationToken parent = context == null ? null : context.cancellation();
		NativeCancellationToken scoped = CURRENT.get();
		// The current thread's token is used as parent only when it belongs to the same
		// evaluation, so nesting follows the active scope.
		if (scoped != null && parent != null && scoped.evaluationId == parent.evaluationId) {
			parent = scoped;
		}
		return new NativeCancellationToken(parent);
	}

	/** Makes this token the current thread's token until the returned scope is closed. */
	Scope enter() {
		NativeCancellationToken previous = CURRENT.get();
		// Re-entering the current token returns a scope whose close does nothing, so an inner
		// close cannot clear an outer scope.
		if (previous == this) {
			return Scope.UNCHANGED;
		}
		CURRENT.set(this);
		return new Scope(previous, true);
	}

	/** Restores the previous current-token value on the entering thread. */
	static final class Scope implements AutoCloseable {
		private static final Scope UNCHANGED = new Scope(null, false);
		private final NativeCancellationToken previous;
		private boolean changed;

		private Scope(NativeCancellationToken previous, boolean changed) {
			this.previous = previous;
			this.changed = changed;
		}

		@Override
		public void close() {
			if (changed) {
				changed = false;
				if (previous == null) {
					CURRENT.remove();
				} else {
					CURRENT.set(previous);
				}
			}
		}
	}

	void requestCancellation() {
		explicitlyRequested = true;
		publishCancellation(this);
	}

	/**
	 * Only the first publication records an origin and emits the event.
	 */
	private synchronized void publishCancellation(Object origin) {
		if (!cancellationRequested) {
			cancellationOrigin = origin;
			cancellationRequested = true;
			NativeExecutionPhaseEvent.mark("cancellation-request", this, "REQUESTED");
		}
	}

	boolean isCancellationRequested() {
		return isCancellationRequested(true);
	}

	/**
	 * Ancestors are queried without the current-thread check, so only the leaf reads the caller's
	 * interrupt. An interrupt of the evaluation thread is attributed to the evaluation owner.
	 */
	private boolean isCancellationRequested(boolean includeCurrentThreadInterrupt) {
		if (!cancellationRequested) {
			if (parent != null && parent.isCancellationRequested(false)) {
				publishCancellation(parent.cancellationOrigin);
			} else if (evaluationThread.isInterrupted()) {
				publishCancellation(evaluationOwner);
			} else if (includeCurrentThreadInterrupt && Thread.currentThread().isInterrupted()) {
				publishCancellation(QueryExecutionContext.consumeInterruptionOwner());
			}
		}
		if (cancellationRequested) {
			acknowledgeCancellation();
		}
		return cancellationRequested;
	}

	/** Reports parent cancellation or interruption of the evaluation thread or the current thread. */
	boolean isUpstreamCancellationRequested() {
		// Reads state without publishing or acknowledging anything on this token.
		return (parent != null && parent.isCancellationRequested(false))
				|| evaluationThread.isInterrupted()
				|| Thread.currentThread().isInterrupted();
	}

	/** Returns the identifier shared by all tokens of one evaluation. */
	long evaluationId() {
		return evaluationId;
	}

	/** Returns the id of the thread that created the root token. */
	long ownerThreadId() {
		return ownerThreadId;
	}

	/** Reports whether cancellation was already published on this token or an ancestor, without polling. */
	boolean cancellationPublished() {
		// Interrupts that no poll has yet published are not seen here.
		return cancellationRequested || parent != null && parent.cancellationPublished();
	}

	/** Reports only explicit cancellation requests on this token or an ancestor, never interruption. */
	boolean explicitCancellationPublished() {
		return explicitlyRequested || parent != null && parent.explicitCancellationPublished();
	}

	/** Whether the supplied generated-code signal belongs to this exact parent chain. */
	boolean owns(KernelQueryCancelledException signal) {
		Object origin = signal.origin();
		for (NativeCancellationToken token = this; token != null; token = token.parent) {
			if (origin == token) {
				return true;
			}
		}
		return false;
	}

	/** Whether the signal originates neither from this chain nor from the current query execution context. */
	boolean unownedCancellation(KernelQueryCancelledException signal) {
		// The shared INSTANCE signal is never reported as unowned.
		return signal != KernelQueryCancelledException.INSTANCE
				&& !owns(signal)
				&& !QueryExecutionContext.currentOwnsCancellation(signal.origin());
	}

	private synchronized void acknowledgeCancellation() {
		if (!cancellationAcknowledged) {
			cancellationAcknowledged = true;
			NativeExecutionPhaseEvent.mark("cancellation-acknowledgement", this, "OBSERVED");
		}
	}

	/** Throws a cancellation signal when cancellation has been requested. */
	void check() {
		KernelQueryCancelledException signal = pollCancellation();
		if (signal != null) {
			throw signal;
		}
	}

	/** Cooperatively observes the current thread's token, if any. */
	static void checkCurrent() {
		NativeCancellationToken current = CURRENT.get();
		if (current != null) {
			current.check();
		}
	}

	@Override
	public boolean getAsBoolean() {
		return isCancellationRequested();
	}

	@Override
	public KernelQueryCancelledException pollCancellation() {
		// Each poll creates a new signal carrying this token and the recorded origin.
		return isCancellationRequested() ? new KernelQueryCancelledException(this, cancellationOrigin) : null;
	}

	/** Observes only the parent domain. */
	KernelQueryCancelledException pollUpstreamCancellation() {
		NativeCancellationToken upstream = parent;
		return upstream != null && upstream.isCancellationRequested(false)
				? new KernelQueryCancelledException(this, upstream.cancellationOrigin)
				: null;
	}

	/** Checks cancellation once every 1024 ticks. */
	void poll(int tick) {
		// Ticks 0, 1024, 2048 and so on check, and all others return at once.
		if ((tick & 1023) == 0) {
			check();
		}
	}
}
