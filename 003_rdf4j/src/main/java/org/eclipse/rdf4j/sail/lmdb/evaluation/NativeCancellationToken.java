package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.http.client.QueryExecutionContext;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelCancellation;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelQueryCancelledException;

/**
 * Cancellation token shared between native iterators of one evaluation.
 * <p>
 * A token may have a parent; cancellation of the parent, or interruption of the evaluation thread or the current
 * thread, is published on the child when it is next checked. A token can be installed as the thread's ambient
 * token through {@link #enter()} or {@link #inherit(NativeCancellationToken)}.
 */
final class NativeCancellationToken implements KernelCancellation.QueryCancellation {

	/** Row-iteration cadence at which draining loops poll for cancellation (must be a power of two). */
	static final int POLL_INTERVAL = 1024;

	/**
	 * Evaluation ids start at 1 and are shared by every child token, so forSource can tell whether
	 * two tokens belong to the same evaluation.
	 */
	private static final AtomicLong NEXT_EVALUATION_ID = new AtomicLong();
	/** Thread that created the root token of this evaluation. */
	private final Thread evaluationThread;
	/** Root token of this evaluation. */
	private final NativeCancellationToken evaluationOwner;
	/** Per-thread cursor poll counters; only set on the root token. */
	private final CursorWork.PerThread cursorWork;
	private volatile boolean cancellationRequested;
	private volatile boolean explicitlyRequested;
	private final NativeCancellationToken parent;
	private final long evaluationId;
	private final long ownerThreadId;
	/** Origin recorded when cancellation was first published on this token. */
	private Object cancellationOrigin;
	private boolean cancellationAcknowledged;

	NativeCancellationToken() {
		this(null);
	}

	NativeCancellationToken(NativeCancellationToken parent) {
		this.parent = parent;
		// A child takes the thread, root, id and owner thread id from its parent. Only the root
		// gets its own poll counters; a child's cursorWork stays null.
		this.evaluationThread = parent == null ? Thread.currentThread() : parent.evaluationThread;
		this.evaluationOwner = parent == null ? this : parent.evaluationOwner;
		this.cursorWork = parent == null ? new CursorWork.PerThread() : null;
		this.evaluationId = parent == null ? NEXT_EVALUATION_ID.incrementAndGet() : parent.evaluationId;
		this.ownerThreadId = parent == null ? evaluationThread.threadId() : parent.ownerThreadId;
	}

	/**
	 * Creates a token for the given source. Its parent is the token of the source's execution context, or the
	 * ambient token when that belongs to the same evaluation.
	 */
	static NativeCancellationToken forSource(NativeLmdbQuerySource source) {
		NativeExecutionContext executionContext = source instanceof SyntheticValueSource synthetic
				? synthetic.executionContext()
				: null;
		NativeCancellationToken parent = executionContext == null ? null : executionContext.cancellation();
		NativeCancellationToken ambient = current();
		// The ambient token replaces the context token only within the same evaluation. A token
		// left installed by another evaluation is never linked as a parent.
		if (ambient != null && parent != null && ambient.evaluationId == parent.evaluationId) {
			parent = ambient;
		}
		return new NativeCancellationToken(parent);
	}

	Scope enter() {
		NativeCancellationToken previous = CURRENT.get();
		// Entering the already-ambient token returns UNCHANGED. Closing that nested scope then
		// cannot uninstall a token that an outer scope still owns.
		if (previous == this) {
			return Scope.UNCHANGED;
		}
		CURRENT.set(this);
		return new Scope(previous, true);
	}

	/**
	 * Returns the cursor poll counter for the given thread, kept on the root token of this evaluation.
	 */
	CursorWork cursorWork(Thread thread) {
		// Goes through the root because a child's own cursorWork field is null.
		return evaluationOwner.cursorWork.forThread(thread);
	}

	/**
	 * Amortised poll counter that reports a due check every {@link #STRIDE} calls.
	 */
	static final class CursorWork {
		private static final int STRIDE = 64;
		/**
		 * Starting at 1 makes the first call due. After that, every 64th call is due.
		 */
		private int remaining = 1;
		private NativeCancellationToken lastCheckedToken;

		/** Like {@link #pollDue()}, but always due when the token differs from the last one seen. */
		boolean pollDue(NativeCancellationToken token) {
			// Advances the counter even on a token switch, so the stride stays aligned with the
			// number of calls.
			boolean due = pollDue();
			if (lastCheckedToken == token) {
				return due;
			}
			lastCheckedToken = token;
			return true;
		}

		boolean pollDue() {
			if (--remaining != 0) {
				return false;
			}
			remaining = STRIDE;
			return true;
		}

		/**
		 * One counter per worker thread; the thread that created this holder has its own dedicated counter.
		 */
		static final class PerThread {
			private final long ownerId = Thread.currentThread().threadId();
			private final CursorWork ownerWork = new CursorWork();
			private volatile ConcurrentHashMap<Long, CursorWork> workers;

			CursorWork forThread(Thread thread) {
				long id = thread.threadId();
				if (id == ownerId) {
					return ownerWork;
				}
				// Double-checked lazy creation. The volatile field publishes the map, and the lock
				// keeps two threads from each installing their own map.
				ConcurrentHashMap<Long, CursorWork> current = workers;
				if (current == null) {
					synchronized (this) {
						current = workers;
						if (current == null) {
							current = new ConcurrentHashMap<>();
							workers = current;
						}
					}
				}
				return current.computeIfAbsent(id, ignored -> new CursorWork());
			}
		}
	}

	private static final ThreadLocal<NativeCancellationToken> CURRENT = new ThreadLocal<>();

	/** Restores the ambient token captured when the scope was entered. */
	static final class Scope implements AutoCloseable {
		private static final Scope UNCHANGED = new Scope(null, false);
		private final NativeCancellationToken previous;
		/**
		 * Cleared on close so a second close does not restore the previous token again.
		 */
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

	/** Explicitly requests cancellation of this token. */
	void requestCancellation() {
		this.explicitlyRequested = true;
		publishCancellation(this);
	}

	private synchronized void publishCancellation(Object origin) {
		// Only the first origin is kept; later requests and propagated signals do not overwrite
		// it.
		if (!cancellationRequested) {
			cancellationOrigin = origin;
			cancellationRequested = true;
			NativeExecutionPhaseEvent.mark("cancellation-request", this, "REQUESTED");
		}
	}

	/** Reports whether cancellation was requested on this token, a parent, or through thread interruption. */
	boolean isCancellationRequested() {
		return isCancellationRequested(true);
	}

	private boolean isCancellationRequested(boolean inspectOwnerInterrupt) {
		if (!cancellationRequested) {
			// The parent is asked with false, so only the token being checked directly looks at
			// the current thread's interrupt and takes its owner from QueryExecutionContext.
			if (parent != null && parent.isCancellationRequested(false)) {
				publishCancellation(parent.cancellationOrigin);
			} else if (evaluationThread.isInterrupted()) {
				publishCancellation(evaluationOwner);
			} else if (inspectOwnerInterrupt && Thread.currentThread().isInterrupted()) {
				Object owner = QueryExecutionContext.consumeInterruptionOwner();
				publishCancellation(owner);
			}
		}
		// The acknowledgement event is marked once per token, however often cancellation is seen.
		if (cancellationRequested) {
			acknowledgeCancellation();
		}
		return cancellationRequested;
	}

	/** Reports parent cancellation or thread interruption without publishing it on this token. */
	boolean isUpstreamCancellationRequested() {
		// Sets no flag and marks no event on this token. Calling it never makes a later
		// cancellationPublished() true here.
		return parent != null && parent.isCancellationRequested(false) || evaluationThread.isInterrupted()
				|| Thread.currentThread().isInterrupted();
	}

	long evaluationId() {
		return evaluationId;
	}

	long ownerThreadId() {
		return ownerThreadId;
	}

	/**
	 * Reports whether cancellation has already been published on this token or an enclosing one, without checking
	 * for new cancellation.
	 */
	boolean cancellationPublished() {
		// Reads only flags already set. Interrupts that have not yet been checked are not
		// reported.
		return cancellationRequested || parent != null && parent.cancellationPublished();
	}

	/** Reports whether this token or an enclosing one was cancelled explicitly. */
	boolean explicitCancellationPublished() {
		return explicitlyRequested || parent != null && parent.explicitCancellationPublished();
	}

	/**
	 * Reports whether the signal originated from this token or one of its parents.
	 */
	boolean owns(KernelQueryCancelledException cancellation) {
		Object owner = cancellation.origin();
		for (NativeCancellationToken token = this; token != null; token = token.parent) {
			if (owner == token) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reports whether the signal is neither the shared instance nor owned by this token chain or the current query
	 * execution context.
	 */
	boolean unownedCancellation(KernelQueryCancelledException cancellation) {
		return cancellation != KernelQueryCancelledException.INSTANCE && !owns(cancellation)
				&& !QueryExecutionContext.currentOwnsCancellation(cancellation.origin());
	}

	private synchronized void acknowledgeCancellation() {
		if (!cancellationAcknowledged) {
			cancellationAcknowledged = true;
			NativeExecutionPhaseEvent.mark("cancellation-acknowledgement", this, "OBSERVED");
		}
	}

	/** Throws {@link KernelQueryCancelledException} when cancellation has been requested. */
	void check() {
		KernelQueryCancelledException cancellation = pollCancellation();
		if (cancellation != null) {
			throw cancellation;
		}
	}

	/** Returns the ambient token of the current thread, if any. */
	static NativeCancellationToken current() {
		return CURRENT.get();
	}

	/** Installs the given token as ambient token; a null token leaves the ambient token unchanged. */
	static Scope inherit(NativeCancellationToken parent) {
		return parent == null ? Scope.UNCHANGED : parent.enter();
	}

	/** Checks the ambient token, if one is installed. */
	static void checkCurrent() {
		NativeCancellationToken current = current();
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
		// Each poll builds a new exception carrying this token and the first recorded origin.
		return isCancellationRequested()
				? new KernelQueryCancelledException(this, cancellationOrigin)
				: null;
	}

	/** Returns a cancellation signal only when the parent token has been cancelled. */
	KernelQueryCancelledException pollUpstreamCancellation() {
		NativeCancellationToken upstream = parent;
		// Ignores this token's own flag and thread interrupts. The parent may still record the
		// signal on itself.
		return upstream != null && upstream.isCancellationRequested(false)
				? new KernelQueryCancelledException(this, upstream.cancellationOrigin)
				: null;
	}

	/** Polls cancellation every {@link #POLL_INTERVAL} ticks of {@code tick}. */
	void poll(int tick) {
		// Because the interval is a power of two, the mask equals tick % 1024. Ticks 0, 1024, 2048
		// and so on check; after int overflow the pattern continues, since -1024 & 1023 is 0.
		if ((tick & POLL_INTERVAL - 1) == 0) {
			check();
		}
	}
}
