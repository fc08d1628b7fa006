package org.eclipse.rdf4j.sail.lmdb;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.common.iteration.AbstractCloseableIteration;
import org.eclipse.rdf4j.common.iteration.CancellationSignal;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.CooperativeCancellation;
import org.eclipse.rdf4j.common.iteration.IterationWrapper;
import org.eclipse.rdf4j.http.client.QueryExecutionContext;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.QueryInterruptedException;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.sail.InterruptedSailException;
import org.eclipse.rdf4j.sail.SailConflictException;
import org.eclipse.rdf4j.sail.SailException;
import org.eclipse.rdf4j.sail.base.SailClosable;
import org.eclipse.rdf4j.sail.base.SailSourceConnection;
import org.eclipse.rdf4j.sail.features.SailResultValueExposure;
import org.eclipse.rdf4j.sail.features.SailResultValueExtractor;

public class LmdbStoreConnection extends SailSourceConnection implements SailResultValueExposure {

	/**
	 * The {@link LmdbStore} that this connection is operating on.
	 */
	protected final LmdbStore lmdbStore;

	/**
	 * Thrown when a dispatched read has been cancelled; carries the owner that requested the cancellation.
	 */
	@InternalUseOnly
	public static final class ReadOperationClosedException extends SailException {
		private static final long serialVersionUID = 1L;

		private final Object owner;

		private ReadOperationClosedException(Object owner) {
			super("The dispatched LMDB read operation has already finished");
			this.owner = owner;
		}

		@InternalUseOnly
		public Object owner() {
			return owner;
		}

	}

	/**
	 * Guards the bookkeeping of read operations and pending replays.
	 */
	private final Object readAttemptLock = new Object();

	/**
	 * These sets use identity semantics, so iterations are tracked by reference, not by equals().
	 */
	private final Set<ReplayPlanIteration<?>> openReplayPlans = Collections.newSetFromMap(new IdentityHashMap<>());

	private final Set<ReplayableIteration<?>> pendingResultReplays = Collections
			.newSetFromMap(new IdentityHashMap<>());

	private final Set<ReplayPlanIteration<?>> pendingPlanReplays = Collections.newSetFromMap(new IdentityHashMap<>());

	private int activeReadOperations;

	/**
	 * Per-thread read state: nesting depth, cancellation generation and the current exposure scope.
	 */
	private static final class ReadThreadRegistration {
		/**
		 * This is the thread that first read the thread-local, which makes it the thread the
		 * registration belongs to.
		 */
		private final Thread owner = Thread.currentThread();
		private Thread thread;
		private ReadThreadRegistration previous;
		private ReadThreadRegistration next;
		private int depth;
		private long cancellationGeneration;
		private volatile boolean interruptedByConnection;
		private int scopeDepth;
		private ReadExposureScope exposure;
		private ValueResolutionScope.Foreground foreground;
		private LmdbSailStore.ReadResourceSlot resources;
	}

	private final ThreadLocal<ReadThreadRegistration> readThreadRegistration = ThreadLocal.withInitial(
			ReadThreadRegistration::new);

	private volatile long readCancellationGeneration;

	private int replayAttempts;

	private boolean replayRequested;

	private final class RawValueRegistration {
		/**
		 * Both references are weak, so this registration does not keep either iteration reachable.
		 */
		private final WeakReference<CloseableIteration<?>> outward;
		private final WeakReference<ReplayableIteration<?>> replayable;

		private RawValueRegistration(CloseableIteration<?> outward, ReplayableIteration<?> replayable) {
			this.outward = new WeakReference<>(outward);
			this.replayable = new WeakReference<>(replayable);
		}
	}

	private final class CapturedReadContext implements QueryExecutionContext.WorkerScope {

		private final CancellationSignal lifecycleCancellation = CancellationSignal.current();
		private final long cancellationGeneration;
		private final ValueResolutionScope valueScope;
		private final ReplayableIteration<?> observationOwner;
		private final OperationReadAttempt operationAttempt;
		private final LmdbSailStore.ReadAttemptLease admission;
		private final long generation;
		private final long observationGeneration;
		private final List<LmdbSailStore.ReadViewLease> views;
		private final LmdbSailStore.ReadViewLease preferred;

		private CapturedReadContext(ReplayableIteration<?> observationOwner, OperationReadAttempt operationAttempt,
				LmdbSailStore.ReadAttemptLease admission, long generation, List<LmdbSailStore.ReadViewLease> views,
				LmdbSailStore.ReadViewLease preferred, ValueResolutionScope valueScope, long cancellationGeneration) {
			this.cancellationGeneration = cancellationGeneration;
			this.valueScope = valueScope;
			this.observationOwner = observationOwner;
			this.operationAttempt = operationAttempt;
			this.admission = admission;
			this.generation = generation;
			// -1 is only a placeholder. observationGeneration is compared only when
			// observationOwner is non-null.
			this.observationGeneration = observationOwner == null ? -1L : observationOwner.generation;
			this.views = views;
			this.preferred = preferred;
		}

		@Override
		public void checkActive() {
			// Cancellation is checked before the closed-attempt and conflict checks, so a
			// cancelled read always surfaces as ReadOperationClosedException carrying the owner
			// that asked for it.
			Object owner = cancellationOwner();
			if (owner != null) {
				throw new ReadOperationClosedException(owner);
			}
			if (operationAttempt != null && operationAttempt.closed) {
				throw new SailException("The dispatched LMDB read operation has already finished");
			}
			// A read is a conflict, not a cancellation, when there is no admission lease, when the
			// lease has moved to another generation, when there are no captured views and the
			// lease is already closed, or when the observing iteration has since been replayed or
			// re-admitted. SailConflictException tells the caller to retry the read.
			if (admission == null || admission.generation() != generation
					|| (views.isEmpty() && admission.isClosed())
					|| (observationOwner != null
							&& (observationOwner.generation != observationGeneration
									|| observationOwner.admissionAttempt != admission))) {
				throw new SailConflictException(
						"The dispatched LMDB read attempt has already finished; retry the read");
			}
		}

		private Object cancellationOwner() {
			if (observationOwner != null
					&& (observationOwner.workerAdmissionClosed || observationOwner.cancellationRequested)) {
				return observationOwner;
			}
			if (lifecycleCancellation.isCancelled()) {
				return lifecycleCancellation;
			}
			// A captured generation that no longer matches the connection's counter means the
			// connection cancelled its reads after this context was captured. In that case the
			// connection itself is reported as the owner.
			return cancellationGeneration != readCancellationGeneration ? LmdbStoreConnection.this : null;
		}

		@Override
		public boolean ownsCancellation(Object owner) {
			// Ownership is decided by identity against the three possible cancellation owners.
			// Null is never owned.
			return owner != null && (owner == observationOwner || owner == lifecycleCancellation
					|| owner == LmdbStoreConnection.this);
		}

		@Override
		public Object consumeInterruptionOwner() {
			ReadThreadRegistration registration = readThreadRegistration.get();
			// The connection-interrupt flag is consumed only while this thread is inside a read
			// (depth > 0). Clearing it means a single interruption is attributed to the connection
			// only once.
			if (registration.depth > 0 && registration.interruptedByConnection) {
				registration.interruptedByConnection = false;
				return LmdbStoreConnection.this;
			}
			return null;
		}

		@Override
		public QueryExecutionContext.Activation activate() {
			// This first check fails fast without the lock. The same checks are repeated under
			// readAttemptLock because the owner or attempt may close in between.
			checkActive();
			synchronized (readAttemptLock) {
				if (observationOwner != null && observationOwner.isClosed()) {
					throw new ReadOperationClosedException(observationOwner);
				}
				if (operationAttempt != null && operationAttempt.closed) {
					throw new SailException("The dispatched LMDB read operation has already finished");
				}
				checkActive();
				// Registering the thread and counting the operation happen together under the
				// lock. Any failure below undoes both through endReadOperation().
				beginReadThread();
				activeReadOperations++;
			}
			SailClosable binding = null;
			ReadExposureScope exposure = null;
			// The thread's scope depth is saved before anything is entered. It is raised only once
			// every step has succeeded, and the returned activation restores it.
			int oldDepth = readThreadRegistration.get().scopeDepth;
			try {
				binding = lmdbStore.getBackingStore()
						.enterCapturedReadViews(admission, generation, views, preferred);
				exposure = beginReadExposureScope(observationOwner, operationAttempt, valueScope, true);
				exposure.admissionAttempt = admission;
				exposure.captureAll(views);
				readThreadRegistration.get().scopeDepth = oldDepth + 1;
			} catch (RuntimeException | Error failure) {
				if (exposure != null) {
					try {
						endReadExposureScope(exposure);
					} catch (RuntimeException | Error cleanup) {
						if (cleanup != failure) {
							failure.addSuppressed(cleanup);
						}
					}
				}
				if (binding != null) {
					try {
						binding.close();
					} catch (RuntimeException | Error cleanup) {
						if (cleanup != failure) {
							failure.addSuppressed(cleanup);
						}
					}
				}
				closeResources(failure, endReadOperation().stream().map(it -> (Runnable) it::close)
						.toArray(Runnable[]::new));
				throw failure;
			}
			SailClosable retainedBinding = binding;
				ReadExposureScope installedExposure = exposure;
			// Closing the activation ends the exposure scope, restores the depth even if that
			// fails, closes the view binding, and then ends the read operation. The first failure
			// is kept and later ones are suppressed into it.
			return () -> {
					Throwable closeFailure = null;
				try {
					endReadExposureScope(installedExposure);
				} catch (RuntimeException | Error cleanupFailure) {
					closeFailure = cleanupFailure;
				} finally {
					readThreadRegistration.get().scopeDepth = oldDepth;
				}
				try {
					retainedBinding.close();
				} catch (RuntimeException | Error cleanupFailure) {
					if (closeFailure == null) {
						closeFailure = cleanupFailure;
					} else if (cleanupFailure != closeFailure) {
						closeFailure.addSuppressed(cleanupFailure);
					}
				}
					List<CloseableIteration<?>> deferredCloses;
					boolean retirePending;
					synchronized (readAttemptLock) {
						deferredCloses = endReadOperationLocked();
						// Whether a pending replay can be retired is decided under the lock, but
						// retiring it happens outside the lock. A replay is only retired once no
						// read operation is active.
						retirePending = activeReadOperations == 0 && (replayRequested
								|| !pendingResultReplays.isEmpty() || !pendingPlanReplays.isEmpty());
					}
					closeFailure = closeDeferredDelegates(deferredCloses, closeFailure);
						if (retirePending) {
							try {
								retirePendingReplayIfIdle();
							} catch (RuntimeException | Error cleanupFailure) {
								if (closeFailure == null) {
									closeFailure = cleanupFailure;
								} else if (cleanupFailure != closeFailure) {
									closeFailure.addSuppressed(cleanupFailure);
								}
							}
						}
						// Only unchecked failures are rethrown here; the activation's close throws
						// nothing when every step succeeded.
						if (closeFailure instanceof RuntimeException runtime) {
							throw runtime;
						}
						if (closeFailure instanceof Error error) {
							throw error;
						}
					};
		}

	}

	@FunctionalInterface
	private interface ReplayFactory<T> {
		CloseableIteration<? extends T> open(ValueResolutionScope scope) throws SailException;
	}

	/**
	 * Holder for a captured tuple expression.
	 */
	private static final class ExplainTupleExprCapture {
		private volatile TupleExpr tupleExpr;
	}

	private record ReplayPlan<T>(ReplayFactory<T> factory, long generation,
			List<LmdbSailStore.ReadViewLease> readViews, ReplayPlanIteration<T> iteration) {
	}

	/**
	 * Wraps an iteration opened from a replay factory and tracks the read views, operation attempt and map growth
	 * requests that belong to it.
	 */
	private final class ReplayPlanIteration<T> extends IterationWrapper<T> {
		private final ValueResolutionScope valueScope;
		private SailResultValueExtractor<T> rawExtractor;
		private boolean queryResult;
		private final ReplayFactory<T> factory;
		private final long generation;
		private final List<LmdbSailStore.ReadViewLease> readViews;
		private final OperationReadAttempt operationAttempt;
		private final LmdbSailStore.ReadAttemptLease admissionAttempt;
		private boolean ownsOperationAttempt;
		private LmdbSailStore.MapGrowthToken growthToken;
		private LmdbSailStore.MapResizeKind growthKind;
		private int replayAttempts;

		private ReplayPlanIteration(CloseableIteration<? extends T> delegate, ReplayFactory<T> factory,
				long generation, List<LmdbSailStore.ReadViewLease> readViews, OperationReadAttempt operationAttempt,
				boolean ownsOperationAttempt, LmdbSailStore.ReadAttemptLease admissionAttempt,
				ValueResolutionScope valueScope) {
			super(delegate);
			this.valueScope = valueScope;
			this.factory = factory;
			this.generation = generation;
			// The views are held as an immutable copy, so later changes to the caller's list do
			// not affect this plan.
			this.readViews = List.copyOf(readViews);
			this.operationAttempt = operationAttempt;
			this.ownsOperationAttempt = ownsOperationAttempt;
			this.admissionAttempt = admissionAttempt;
		}

		/**
		 * After a transfer, handleClose() no longer closes the attempt; whoever receives it
		 * becomes responsible for closing it.
		 */
		private OperationReadAttempt transferOperationAttempt() {
			ownsOperationAttempt = false;
			return operationAttempt;
		}

		private QueryValueCaptureIteration queryCapture() {
			return wrappedIter instanceof QueryValueCaptureIteration capture ? capture : null;
		}

		private void requestGrowth(LmdbSailStore.MapResizeKind kind,
				LmdbSailStore.MapGrowthToken token) {
			// Only a new token counts as another replay attempt.
			if (growthToken != token) {
					replayAttempts++;
			}
			growthKind = kind;
			growthToken = token;
		}

		@Override
		protected void handleClose() {
			// The plan leaves the bookkeeping sets and waiters are notified before the delegate is
			// closed. The owned attempt is closed in finally, so it is released even if the
			// delegate's close fails.
			synchronized (readAttemptLock) {
				openReplayPlans.remove(this);
				pendingPlanReplays.remove(this);
				notifyReadAttemptWaiters();
			}
			try {
				super.handleClose();
			} finally {
				if (ownsOperationAttempt) {
					closeOperationReadAttempt(operationAttempt);
					ownsOperationAttempt = false;
				}
			}
		}
	}

	/**
	 * The whole cause chain is checked. Replay safepoint failures, interruptions and map-resize
	 * conflicts stop a buffered read; any other failure does not.
	 */
	private static boolean mustStopBufferedRead(RuntimeException failure) {
		if (QueryExecutionContext.isReplaySafepointFailure(failure)) {
			return true;
		}
		for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
			if (cause instanceof QueryInterruptedException || cause instanceof InterruptedSailException
					|| cause instanceof InterruptedException
					|| cause instanceof LmdbSailStore.MapResizeConflictException) {
				return true;
			}
		}
		return false;
	}

	private static final class ObservedScanBuffer<T> {
		private final ArrayDeque<T> rows = new ArrayDeque<>(31);
		private RuntimeException failure;

		private boolean hasPending() {
			return !rows.isEmpty() || failure != null;
		}

		/**
		 * A recorded failure is thrown only after every buffered row has been handed out, so rows
		 * read before the failure are still delivered.
		 */
		private void throwFailureIfDrained() {
			if (rows.isEmpty() && failure != null) {
				throw failure;
			}
		}
	}

	/**
	 * Iteration over a replayable read that can also serve rows directly to a repository value iteration.
	 */
	private final class ReplayableIteration<T> extends AbstractCloseableIteration<T>
			implements CooperativeCancellation, RepositoryValueIteration.DirectSource {
		private final ValueResolutionScope valueScope;
		private final SailResultValueExtractor<T> rawExtractor;
		private final boolean queryResult;
		private RawValueRegistration rawRegistration;
		private volatile WeakReference<RepositoryValueIteration<?>> repositoryExposure;
		private CancellationSignal creatorSignal;
		private volatile CloseableIteration<? extends T> delegate;
		private volatile QueryValueCaptureIteration queryCapture;
		private final ReplayFactory<T> factory;
		private volatile long generation;
		private long attemptGeneration;
		private volatile boolean attemptFinished;
		private volatile boolean workerAdmissionClosed;
		private volatile boolean observed;
		private volatile List<LmdbSailStore.ReadViewLease> readViews;
		private final java.util.function.Supplier<List<LmdbSailStore.ReadViewLease>> currentReadViews = () -> readViews;
		private final java.util.function.Supplier<QueryExecutionContext.WorkerScope> captureObservedWorkerScope = () -> observedWorkerScope(
				this);
		private final OperationReadAttempt operationAttempt;
		private volatile LmdbSailStore.ReadAttemptLease admissionAttempt;
		private LmdbSailStore.MapGrowthToken growthToken;
		private LmdbSailStore.MapResizeKind growthKind;
		private java.util.Set<LmdbSailStore.ReadViewLease> growthViews = Collections
				.newSetFromMap(new IdentityHashMap<>());
		private int replayAttempts;
		private boolean replayInProgress;
		private volatile Throwable replayFailure;
		private volatile boolean cancellationRequested;
		private final Object callLock = new Object();
		private Thread activeThread;
		private int activeCalls;
		private boolean interruptDelivered;
		private T prefetchedRow;
		private volatile boolean rowPrefetched;
		private volatile ObservedScanBuffer<T> observedScanBuffer;
		private int openObservedReads;
		private ObservedRead repositoryRead;
		private boolean repositoryPullActive;
		private ReadThreadRegistration repositoryPullThread;
		private boolean bufferedRowValidated;

		private ReplayableIteration(CloseableIteration<? extends T> delegate, ReplayFactory<T> factory, long generation,
				List<LmdbSailStore.ReadViewLease> readViews, OperationReadAttempt operationAttempt,
				LmdbSailStore.ReadAttemptLease admissionAttempt, ValueResolutionScope valueScope,
				SailResultValueExtractor<T> rawExtractor, boolean queryResult, QueryValueCaptureIteration queryCapture) {
			this.valueScope = valueScope;
			this.rawExtractor = rawExtractor;
			this.queryResult = queryResult;
			this.queryCapture = queryCapture;
			this.delegate = delegate;
			this.factory = factory;
			this.generation = generation;
			this.attemptGeneration = generation;
			this.readViews = List.copyOf(readViews);
			this.operationAttempt = operationAttempt;
			this.admissionAttempt = admissionAttempt;
		}

		private void requestGrowth(LmdbSailStore.MapResizeKind kind, LmdbSailStore.MapGrowthToken token,
				Set<LmdbSailStore.ReadViewLease> views) {
			// Growth requests that arrive after the attempt has finished are ignored. A repeated
			// token does not count again, but its views are still accumulated.
			if (attemptFinished) {
				return;
			}
			if (growthToken != token) {
				replayAttempts++;
			}
			growthKind = kind;
			growthToken = token;
			growthViews.addAll(views);
		}

		@Override
		public boolean hasNext() {
			if (isClosed()) {
				return false;
			}
			try {
				// Rows are served in a fixed order: a prefetched row first, then the observed scan
				// buffer, and only then the delegate.
				if (rowPrefetched && canHandOverPrefetchedRow()) {
						return true;
					}
					ObservedScanBuffer<T> buffered = observedScanBuffer;
					if (buffered != null && buffered.hasPending()) {
						validateBufferedScan();
						buffered.throwFailureIfDrained();
						bufferedRowValidated = true;
						return true;
					}
					RepositoryValueIteration.SourcePull pull = repositorySourcePull();
					boolean hasNext = trackedCall(() -> {
						if (rowPrefetched) {
							return true;
						}
						boolean available = currentDelegate().hasNext();
						// Rows are prefetched only while observed reads are open and no repository
						// pull is in progress.
						if (available && pull == null && openObservedReads > 0) {
							prefetchRow();
						}
						return available;
					}, pull == null ? null : pull.claimAvailability(), null);
				// Exhaustion closes the iteration at once, releasing its resources without waiting
				// for an explicit close().
				if (!hasNext) {
					close();
				}
				return hasNext;
			} catch (SailException failure) {
				closeResources(failure, this::close);
				throw queryResult ? new QueryEvaluationException("Unable to read from an LMDB iteration", failure)
						: failure;
			}
		}

		@Override
		public T next() {
			if (isClosed()) {
				throw new NoSuchElementException("The iteration has been closed.");
			}
			try {
				if (rowPrefetched && canHandOverPrefetchedRow()) {
					return takePrefetchedRow();
					}
					RepositoryValueIteration.SourcePull pull = repositorySourcePull();
					ObservedScanBuffer<T> buffered = observedScanBuffer;
					if (buffered != null && buffered.hasPending()) {
						// The validation done in hasNext() is only reused when a repository pull is active; otherwise
						// the buffered scan is validated again before the row is handed out.
						boolean validated = bufferedRowValidated && pull != null;
						bufferedRowValidated = false;
						if (!validated) {
							validateBufferedScan();
						}
						buffered.throwFailureIfDrained();
						T row = buffered.rows.removeFirst();
						protectRawRow(row);
						return row;
					}
					return trackedCall(() -> rowPrefetched ? takePrefetchedRow() : pullAndProtectRow(pull),
							null, pull == null ? null : pull.takeRead());
				} catch (NoSuchElementException failure) {
					close();
					throw failure;
				} catch (SailException failure) {
					closeResources(failure, this::close);
					throw queryResult ? new QueryEvaluationException("Unable to read from an LMDB iteration", failure)
							: failure;
				}
			}

		@Override
		public Object pullRepositoryRow() {
			CancellationSignal creator = creatorSignal;
			if (creator != null && creator.isCancelled()) {
				throw new SailException("The workload that created this result is shutting down");
			}
			QueryValueCaptureIteration capture = queryCapture;
			// When any precondition is missing, PULL_UNAVAILABLE is returned instead of an
			// exception, so the caller can fall back to the ordinary hasNext()/next() path.
			if (repositoryPullActive || !observed || operationAttempt == null || !operationAttempt.sealed || rowPrefetched
					|| capture == null || capture.nativeProjection || isClosed()) {
				return RepositoryValueIteration.PULL_UNAVAILABLE;
			}
			ReadThreadRegistration thread = repositoryPullThread;
			// The cached registration is reused only on the thread that owns it. On any other
			// thread, that thread's own registration is looked up instead.
			if (thread == null || thread.owner != Thread.currentThread()) {
				thread = readThreadRegistration.get();
				repositoryPullThread = thread;
			}
			// A direct pull is refused while this thread is already inside a read scope or
			// exposure.
			if (thread.scopeDepth > 0 || thread.exposure != null) {
				return RepositoryValueIteration.PULL_UNAVAILABLE;
			}
			try {
				ObservedScanBuffer<T> buffered = observedScanBuffer;
				if (buffered != null && buffered.hasPending()) {
					validateBufferedScan();
					buffered.throwFailureIfDrained();
					return buffered.rows.removeFirst();
				}
				ObservedRead read = repositoryRead;
				if (read == null) {
					repositoryRead = read = new ObservedRead(this, false);
				}
				// This flag makes a nested pull return PULL_UNAVAILABLE. It is cleared in finally,
				// even when the read fails.
				repositoryPullActive = true;
				boolean available;
				T row = null;
				try {
					read.begin(thread);
					Throwable failure = null;
					try {
						available = currentDelegate().hasNext();
						read.validatePull();
						if (available) {
							// If the read cannot continue on this thread, it is finished and begun
							// again before the row is taken.
							if (!read.canContinueOnThisThread()) {
								read.finish(null);
								read.begin(thread);
							}
							read.throwIfThreadCancelled();
							row = currentDelegate().next();
								// The pulled row is validated again before the scan is buffered.
								read.validatePull();
								bufferObservedScan(read);
						}
					} catch (RuntimeException | Error readFailure) {
						// The failure is recorded so that finish() receives it; a successful read
						// finishes with null.
						failure = readFailure;
						throw readFailure;
					} finally {
						read.finish(failure);
					}
				} finally {
					repositoryPullActive = false;
				}
				// Once the source is exhausted, the iteration closes and PULL_ENDED is returned
				// instead of a row.
				if (!available) {
					close();
					return RepositoryValueIteration.PULL_ENDED;
				}
				return row;
			} catch (QueryInterruptedException cancelled) {
				closeResources(cancelled, this::close);
				throw cancelled;
			} catch (NoSuchElementException failure) {
				close();
				throw failure;
			} catch (SailException failure) {
				closeResources(failure, this::close);
					throw queryResult ? new QueryEvaluationException(
							"Unable to read from an LMDB iteration", failure)
							: failure;
				}
			}

			private T pullAndProtectRow(RepositoryValueIteration.SourcePull pull) {
				T row = pullRowForExposure(pull);
				protectRawRow(row);
				return row;
			}

			private void protectRawRow(T row) {
				WeakReference<RepositoryValueIteration<?>> owner = repositoryExposure;
				RepositoryValueIteration<?> exposure = owner == null ? null : owner.get();
				// Raw values are protected only when no repository exposure is currently pulling
				// from this source.
				if (rawExtractor != null && (exposure == null || !exposure.isPullingSource())) {
					rawExtractor.extract(row, LmdbStoreConnection::protectValueTree);
				}
			}
	}

}
