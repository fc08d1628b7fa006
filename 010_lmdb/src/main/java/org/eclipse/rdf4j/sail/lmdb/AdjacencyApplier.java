package org.eclipse.rdf4j.sail.lmdb;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BooleanSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The state machine and the only writer of the adjacency pointers. Every unit of work — applying one committed
 * transaction, preparing one coalesced run, installing a result, starting a rebuild, adopting one, degrading, and
 * closing — runs as exactly one loop unit, serialized through {@link #inbox}. There are no competing writers.
 *
 * <p>
 * The type-specific work is plugged in through {@link AdjacencyIndexOps}; the same code serves the out-link and the
 * in-link index.
 *
 * <p>
 * <b>Publication order</b>: a record is applied only once it is sealed, strictly in revision order; the prepared
 * generation is fully built in private before the single publication makes it visible.
 *
 * <p>
 * <b>Threading.</b> {@code runOne()} is the worker entry; {@code hasWork()} is the wake test (true when the loop may
 * have something to do).
 */
final class AdjacencyApplier<B, O, G> implements AutoCloseable {

	private static final Logger logger = LoggerFactory.getLogger(AdjacencyApplier.class);

	/** The most unapplied records a reader acquisition collects pending keys for. */
	static final int MAX_PENDING_RECORDS = 64;

	/** The bound on a coalesced run's record count: up to 4096 consecutive records. */
	static final int MAX_COALESCED_RECORDS = 4096;

	private final AdjacencyCommitLog log;

	private final AdjacencyIndexOps<B, O, G> ops;

	private final AdjacencyCompactionPolicy<B, O, G> policy;

	private final AdjacencyWorkerPool workers;

	private final ApplierScheduler scheduler;

	private final long backlogMaxBytes;

	private final long rebuildRetryMillis;

	/** The currently published state. */
	private final AtomicReference<AdjacencyState<B, O>> published;

	/** The applier inbox — the publication-writer role of every unit. */
	private final ConcurrentLinkedQueue<Runnable> inbox = new ConcurrentLinkedQueue<>();

	/**
	 * The identity set of not-yet-released states: {@link #retentionFloor()} must min over the pins of <em>old</em>
	 * generations, so several retired-but-pinned states may coexist, and a bare counter could release an entry
	 * belonging to one generation while another is still live. {@link #onStateReleased} removes the entry.
	 */
	private final Set<AdjacencyState<B, O>> liveStates = ConcurrentHashMap.newKeySet();

	/** The registered rebuild retention holds. */
	private final Set<AdjacencyRetentionHold> holds = ConcurrentHashMap.newKeySet();

	/** Spins before the blocking path parks: covers the dominant short-wait case. */
	static final int SPINS_BEFORE_YIELD = 2_048;

	/**
	 * 2,048 onSpinWait spins, then 64 yields (spins 2,048..2,111), then the blocking path parks.
	 */
	static final int SPINS_BEFORE_PARK = 2_112;

	/** The parking primitives for {@link #awaitApplied} and commit admission; signaled after every publication. */
	private final ReentrantLock waitLock = new ReentrantLock();

	private final Condition changed = waitLock.newCondition();

	/** Whether the applier consumes the log (serving or building); gates write admission. */
	private volatile boolean consuming;

	/** The epoch counter for extant states; touched by the loop only. */
	private long epochs;

	/** Set while maintenance is deferred; cleared by {@link #resume()}. */
	private volatile boolean suspended;

	private boolean closeRequested;

	private boolean closed;

	private volatile boolean rebuildRequested;

	private volatile boolean buildInFlight;

	/** True while a unit body is running on the loop thread, so the idle predicate can see it (loop-owned). */
	private volatile boolean runningUnit;

	/** True between dropping the published base for a rebuild and that rebuild's start (loop thread). */
	private boolean droppedBaseForRebuild;

	private volatile boolean retryScheduled;

	/** The record sequence whose prepare is in flight, or -1. */
	private volatile long prepareInFlight = -1L;

	private volatile boolean compactionInFlight;

	private volatile boolean compactionRequested;

	/**
	 * The forced-fold request, consumed by the next compaction pick regardless of the policy.
	 */
	private volatile boolean foldRequested;

	/** Tells whether a confirmed record is already handled on the committing thread, so no wake is needed. */
	private volatile BooleanSupplier confirmedRecordHandledOnCommitter = () -> false;

	/**
	 * The forced fold's prefix request — {@code 0} or a count the pick clamps to the generation count.
	 */
	private volatile int foldRequestedPrefix;

	AdjacencyApplier(final AdjacencyCommitLog log, final AdjacencyIndexOps<B, O, G> ops,
			final AdjacencyCompactionPolicy<B, O, G> policy, final AdjacencyWorkerPool workers,
			final ApplierScheduler scheduler, final long backlogMaxBytes, final long rebuildRetryMillis) {
		this.log = Objects.requireNonNull(log);
		this.ops = Objects.requireNonNull(ops);
		this.policy = Objects.requireNonNull(policy);
		this.workers = Objects.requireNonNull(workers);
		this.scheduler = Objects.requireNonNull(scheduler);
		this.backlogMaxBytes = backlogMaxBytes;
		this.rebuildRetryMillis = rebuildRetryMillis;
		// The initial state is unavailable, applied through the log head; no index
		// serves until a rebuild installs one.
		final AdjacencyState<B, O> initial = new AdjacencyState<>(0L, null, null, log.headRevision(), Long.MAX_VALUE,
				-1L, AdjacencyState.Status.UNAVAILABLE, AdjacencyState.Phase.EMPTY, null, this::onStateReleased);
		this.published = new AtomicReference<>(initial);
		// Every state, the initial one included, is tracked until its last pin drains, so it
		// bounds trimming.
		this.liveStates.add(initial);
		log.setListener(new AdjacencyCommitLog.Listener() {

			@Override
			public void changed() {
				scheduler.wake();
			}

			@Override
			public void confirmed() {
				// When the committing thread has already handled the confirmed record, the loop is
				// not woken for it.
				if (!AdjacencyApplier.this.confirmedRecordHandledOnCommitter.getAsBoolean()) {
					scheduler.wake();
				}
			}
		});
	}

	void confirmedRecordHandledOnCommitter(final BooleanSupplier handler) {
		confirmedRecordHandledOnCommitter = Objects.requireNonNull(handler, "handler");
	}

	void start() {
		scheduler.start(this::runOne);
	}

	/** The current published state. */
	AdjacencyState<B, O> state() {
		return published.get();
	}

	boolean consuming() {
		return consuming;
	}

	void requestRebuild() {
		enqueue(() -> rebuildRequested = true);
	}

	/** Requests a compaction evaluation. */
	void requestCompaction() {
		enqueue(() -> {
			compactionRequested = true;
			considerCompaction();
		});
	}

	/**
	 * Forces the next compaction pick to fold every generation into the base, bypassing the policy. The request is
	 * consumed by that pick.
	 */
	void requestFold() {
		requestFold(0);
	}

	/**
	 * Forces the next compaction pick to fold a bounded prefix: {@code prefixCount <= 0} means a full-base fold, and
	 * any positive count is clamped to the generation count. Consumed by that pick, bypassing the policy.
	 */
	void requestFold(final int prefixCount) {
		enqueue(() -> {
			foldRequested = true;
			foldRequestedPrefix = prefixCount;
			considerCompaction();
		});
	}

	/** True while a merge or fold runs on a worker. */
	boolean compactionInFlight() {
		return compactionInFlight;
	}

	/**
	 * Requests suspension: maintenance stops — no apply and no rebuild — and the published index is released through
	 * the ordinary retirement protocol. An active build is not interrupted; its result is discarded. Enqueued; blocks
	 * nothing.
	 */
	void suspend() {
		enqueue(() -> {
			if (suspended || closed) {
				return;
			}
			suspended = true;
			final AdjacencyState<B, O> current = published.get();
			// A suspension publishes a base-less state and drops every generation. The old base is
			// freed through ordinary pin retirement.
			publish(new AdjacencyState<>(nextEpoch(), null, null, current.appliedRevision(), current.gapFromRevision(),
					current.minSnapshotRevision(), AdjacencyState.Status.UNAVAILABLE, AdjacencyState.Phase.DEFERRED,
					"maintenance deferred", this::onStateReleased), dropAll(current));
		});
	}

	/** Resumes suspended maintenance; the rebuild the suspension deferred starts next (loop-owned). */
	void resume() {
		enqueue(() -> {
			if (!suspended) {
				return;
			}
			suspended = false;
			// Resuming always re-requests a rebuild, because the suspension dropped the index.
			rebuildRequested = true;
		});
	}

	/**
	 * Marks {@code revision} as a gap and degrades from it — the recovery entry for a corruption fault diagnosed
	 * inside one revision.
	 */
	void reportCorruption(final long revision, final String reason) {
		enqueue(() -> {
			// The gap is marked in the log before degrading, so a pending-key walk in acquire()
			// also declines that revision.
			log.markGap(revision);
			degrade(revision, "corruption reported: " + reason);
		});
	}

	void requestClose() {
		enqueue(() -> closeRequested = true);
	}

	@Override
	public void close() {
		// Closing is itself a loop unit. This thread only waits, for at most 30 seconds, for the
		// CLOSED publication, then stops the scheduler and waits for the workers.
		requestClose();
		waitLock.lock();
		try {
			final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
			while (published.get().status() != AdjacencyState.Status.CLOSED) {
				final long remaining = deadline - System.nanoTime();
				if (remaining <= 0) {
					logger.warn("Adjacency applier did not close within 30 seconds: {}", published.get());
					break;
				}
				try {
					changed.awaitNanos(remaining);
				} catch (final InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}
		} finally {
			waitLock.unlock();
		}
		scheduler.shutdown();
		workers.shutdown();
		try {
			workers.awaitIdle(30, TimeUnit.SECONDS);
		} catch (final InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		// Units enqueued or re-enqueued after the close published (in-flight prepares)
		// release their generations here.
		Runnable unit;
		// After the scheduler stops, nothing else polls the inbox. Units enqueued by late worker
		// callbacks run here so their generations and candidates are released.
		while ((unit = inbox.poll()) != null) {
			try {
				unit.run();
			} catch (final RuntimeException | Error failure) {
				// The state is CLOSED; generation release must still run for units that
				// arrive after close (the units guard their own closed checks).
				logger.warn("Adjacency applier unit failed after close", failure);
			}
		}
	}

	private void enqueue(final Runnable unit) {
		inbox.add(unit);
		scheduler.wake();
	}

	/**
	 * Waits until the applier has installed {@code revision}: spins (busy-spin, then yield) for short waits, then
	 * blocks on the condition variable.
	 *
	 * @return {@code true} when the applier has installed {@code revision} on a serving state that has not gapped
	 *         {@code revision} (a gapped revision is permanently unreachable, so the waiter falls back instead of
	 *         sitting out its budget); {@code false} on timeout, a non-serving state, or a gap at or before
	 *         {@code revision}.
	 */
	boolean awaitApplied(final long revision, final long timeout, final TimeUnit unit) throws InterruptedException {
		final long deadline = System.nanoTime() + unit.toNanos(timeout);
		// Phase 1: lock-free waiting. A serving state covering the revision satisfies
		// the wait; a state gapping it can never install it, so the wait fails
		// fast instead of burning the budget.
		for (int spin = 0; spin < SPINS_BEFORE_PARK; spin++) {
			// Phase 1 does not consult the deadline. At most SPINS_BEFORE_PARK reads pass before
			// the timed phase.
			final var s = published.get();
			if (s.status() != AdjacencyState.Status.SERVING || s.gapFromRevision() <= revision) {
				return false;
			}
			if (s.appliedRevision() >= revision) {
				return true;
			}
			// The first SPINS_BEFORE_YIELD iterations busy-spin, and the rest yield the CPU.
			if (spin < SPINS_BEFORE_YIELD) {
				Thread.onSpinWait();
			} else {
				Thread.yield();
			}
		}
		// Phase 2: park on the wait primitives.
		waitLock.lock();
		try {
			while (true) {
				final var s = published.get();
				if (s.status() != AdjacencyState.Status.SERVING || s.gapFromRevision() <= revision) {
					return false;
				}
				if (s.appliedRevision() >= revision) {
					return true;
				}
				final long remaining = deadline - System.nanoTime();
				if (remaining <= 0) {
					return false;
				}
				changed.awaitNanos(remaining);
			}
		} finally {
			waitLock.unlock();
		}
	}

	/**
	 * Waits for a serving state that covers {@code revision} without a gap at or before it; fails fast on a closed
	 * state or a memory refusal.
	 */
	boolean awaitServing(final long revision, final long timeout, final TimeUnit unit) throws InterruptedException {
		final long deadline = System.nanoTime() + unit.toNanos(timeout);
		waitLock.lock();
		try {
			while (true) {
				final var s = published.get();
				// Unlike awaitApplied, this waits through non-serving states such as BUILDING.
				// Only a CLOSED state or a memory refusal ends it early.
				if (s.status() == AdjacencyState.Status.CLOSED
						|| s.phase() == AdjacencyState.Phase.MEMORY_REFUSED) {
					return false;
				}
				if (s.status() == AdjacencyState.Status.SERVING && s.appliedRevision() >= revision
						&& s.gapFromRevision() > revision) {
					return true;
				}
				final long remaining = deadline - System.nanoTime();
				if (remaining <= 0) {
					return false;
				}
				changed.awaitNanos(remaining);
			}
		} finally {
			waitLock.unlock();
		}
	}

	boolean gapped(final long revision) {
		return published.get().gapFromRevision() <= revision;
	}

	/** The commit path's admission test: within the configured unapplied-backlog bound. */
	boolean writeAdmitted() {
		// A non-consuming applier always admits. Its backlog is gapped instead of blocking the
		// committer.
		return !consuming || log.unappliedBytes() < backlogMaxBytes;
	}

	/** Blocks the commit path until the applier catches up below the backlog bound. */
	void awaitWriteAdmission() throws InterruptedException {
		if (writeAdmitted()) {
			return;
		}
		// There is no timeout. Every publication and retirement follow-up signals the condition,
		// and the test is re-checked under the lock.
		waitLock.lock();
		try {
			while (!writeAdmitted()) {
				changed.await();
			}
		} finally {
			waitLock.unlock();
		}
	}

	private void signalChanged() {
		waitLock.lock();
		try {
			changed.signalAll();
		} finally {
			waitLock.unlock();
		}
	}

	/**
	 * Establishes a reader's pin for {@code snapshotRevision}, or declines into the fallback path.
	 */
	AdjacencyAcquisition<B, O> acquire(final long snapshotRevision) {
		// Pin, then check, then retry: a concurrently retired state cannot be
		// pinned and is re-read (bounded retries).
		for (int attempt = 0; attempt < 8; attempt++) {
			final AdjacencyState<B, O> state = published.get();
			// Bounded at 8 attempts. A state that is always retired before it can be pinned ends
			// in STATE_CHURN instead of a spin.
			if (!state.tryRetain()) {
				continue; // raced a retirement; the current state flipped — retry
			}
			if (state.status() != AdjacencyState.Status.SERVING) {
				state.release();
				return AdjacencyAcquisition.fallback(snapshotRevision, unavailableReason(state));
			}
			if (snapshotRevision < state.minSnapshotRevision()) {
				state.release();
				return AdjacencyAcquisition.fallback(snapshotRevision,
						LmdbAdjacencyMetrics.FallbackReason.SNAPSHOT_BEFORE_BASE);
			}
			if (state.gapFromRevision() <= snapshotRevision) {
				state.release();
				return AdjacencyAcquisition.fallback(snapshotRevision,
						LmdbAdjacencyMetrics.FallbackReason.REVISION_GAP);
			}
			// From here on, an exact acquisition keeps the pin and hands it to the caller. Every
			// fallback path releases it first.
			final long applied = state.appliedRevision();
			if (snapshotRevision <= applied) {
				if (state.overlays() != null && ops.splitsSnapshot(state.overlays(), snapshotRevision)) {
					// The overlays cannot be cut at this snapshot revision, so serving
					// them would over-read — decline instead.
					state.release();
					return AdjacencyAcquisition.fallback(snapshotRevision,
							LmdbAdjacencyMetrics.FallbackReason.PENDING_ROW);
				}
				// Already applied: no pending records to overlay.
				return AdjacencyAcquisition.exact(snapshotRevision, state, List.of());
			}
			// Caps the pending-key walk. With applied = 100, a snapshot of 164 collects up to 64
			// records, and 165 falls back.
			if (snapshotRevision - applied > MAX_PENDING_RECORDS) {
				state.release();
				return AdjacencyAcquisition.fallback(snapshotRevision,
						LmdbAdjacencyMetrics.FallbackReason.PENDING_ROW);
			}
			final List<Object> pending = new ArrayList<>();
			LmdbAdjacencyMetrics.FallbackReason decline = null;
			for (long revision = applied + 1; revision <= snapshotRevision; revision++) {
				final AdjacencyCommitLog.Record record = log.record(revision);
				if (record == null || record.kind() == AdjacencyCommitLog.Kind.OVERFLOWED) {
					decline = LmdbAdjacencyMetrics.FallbackReason.REVISION_GAP;
					break;
				}
				if (!record.sealed()) {
					decline = LmdbAdjacencyMetrics.FallbackReason.PENDING_ROW;
					break;
				}
				if (record.kind() == AdjacencyCommitLog.Kind.DELTA) {
					final Object keys = record.pending();
					if (keys == null) {
						// The record's pending keys are gone — never serve around it.
						decline = LmdbAdjacencyMetrics.FallbackReason.REVISION_GAP;
						break;
					}
					pending.add(keys);
				}
			}
			if (decline != null) {
				state.release();
				return AdjacencyAcquisition.fallback(snapshotRevision, decline);
			}
			return AdjacencyAcquisition.exact(snapshotRevision, state, pending);
		}
		return AdjacencyAcquisition.fallback(snapshotRevision, LmdbAdjacencyMetrics.FallbackReason.STATE_CHURN);
	}

	private static <B, O> LmdbAdjacencyMetrics.FallbackReason unavailableReason(final AdjacencyState<B, O> state) {
		if (state.status() == AdjacencyState.Status.CLOSED) {
			return LmdbAdjacencyMetrics.FallbackReason.DISABLED;
		}
		return state.phase() == AdjacencyState.Phase.MEMORY_REFUSED
				? LmdbAdjacencyMetrics.FallbackReason.MEMORY_REFUSED
				: LmdbAdjacencyMetrics.FallbackReason.BUILDING;
	}

	// --- Loop ---

	boolean runOne() {
		try {
			return step(false);
		} catch (final RuntimeException | Error failure) {
			// A unit or step fault is turned into a FAILED publication and a retry. Returning true
			// keeps the scheduler running the loop.
			failLoop(failure);
			return true;
		}
	}

	boolean hasWork() {
		return step(true);
	}

	boolean buildInFlight() {
		return buildInFlight;
	}

	boolean prepareInFlight() {
		return prepareInFlight >= 0L;
	}

	boolean retryPending() {
		return retryScheduled;
	}

	boolean suspended() {
		return suspended;
	}

	boolean idle() {
		if (!inbox.isEmpty() || runningUnit) {
			return false;
		}
		// Any pending request or worker task in flight counts as work, even with an empty inbox.
		if (rebuildRequested || closeRequested || compactionRequested || foldRequested || buildInFlight
				|| prepareInFlight >= 0L || compactionInFlight) {
			return false;
		}
		// Re-check: a unit may have been enqueued while the flags were read.
		return inbox.isEmpty() && !runningUnit;
	}

	private boolean step(final boolean dryRun) {
		// Inbox units first: they publish state changes and wake waiters. The
		// runningUnit marker lets the idle predicate see a unit in execution.
		if (dryRun) {
			if (inbox.peek() != null) {
				return true;
			}
		} else {
			// Cleared in the finally even when a unit throws, so idle() cannot report busy forever
			// after a fault.
			runningUnit = true;
			try {
				final Runnable unit = inbox.poll();
				if (unit != null) {
					unit.run();
					// Each runOne() executes at most one unit or one step, and hasWork() takes the
					// same path with dryRun set and no side effects.
					return true;
				}
			} finally {
				runningUnit = false;
			}
		}
		if (closed) {
			return false;
		}
		if (closeRequested) {
			if (!dryRun) {
				doClose();
			}
			return true;
		}
		if (!consuming) {
			// Paused consumer: gap the backlog — the adapter degrades instead of
			// blocking — then rebuild when permitted.
			if (backlogNeedsGapping()) {
				if (!dryRun) {
					gapBacklog();
				}
				return true;
			}
			if (rebuildStartable()) {
				if (!dryRun) {
					startRebuild();
				}
				return true;
			}
			// A blocked build parks the loop; the retry timer wakes it.
			return false;
		}
		// Consuming: a requested rebuild takes precedence over applying the next
		// record.
		if (rebuildStartable()) {
			if (!dryRun) {
				startRebuild();
			}
			return true;
		}

		return applyNext(dryRun);
	}

	private void failLoop(final Throwable failure) {
		// A loop fault must not take the process down: publish the failure, fall
		// back to the stores, and let the retry timer start a fresh rebuild. Unit
		// faults escape step() and land here, so the loop survives.
		logger.error("Adjacency applier failed; the index is unavailable until a rebuild succeeds", failure);
		try {
			final var current = this.published.get();
			if (current.status() != AdjacencyState.Status.CLOSED) {
				publish(
						new AdjacencyState<>(nextEpoch(), null, null, current.appliedRevision(),
								current.gapFromRevision(),
								current.minSnapshotRevision(), AdjacencyState.Status.UNAVAILABLE,
								AdjacencyState.Phase.FAILED,
								describe(failure), this::onStateReleased),
						dropAll(current));
				scheduleRetry();
			}
		} catch (final RuntimeException | Error secondary) {
			// Publication itself faulted: surface the secondary fault next to the
			// primary.
			failure.addSuppressed(secondary);
			logger.error("Adjacency applier could not publish its failure", secondary);
		} finally {
			// Signalled even when the failure publication faulted, so waiters re-read the state
			// instead of sleeping out their budget.
			signalChanged();
		}
	}

	/**
	 * Applies the next committed-but-unapplied record, or a coalesced run starting at it, through one generation.
	 */
	private boolean applyNext(final boolean dryRun) {
		if (prepareInFlight >= 0L) {
			return false;
		}
		final AdjacencyState<B, O> state = published.get();
		if (state.status() != AdjacencyState.Status.SERVING) {
			return false;
		}
		// The next revision must exist in the log and lie before any gap. Otherwise the loop waits
		// for a rebuild or more commits.
		final long next = state.appliedRevision() + 1;
		if (next > log.headRevision() || state.gapFromRevision() <= next) {
			return false;
		}
		final AdjacencyCommitLog.Record record = log.record(next);
		if (record == null) {
			// Trimmed out from under an unapplied revision: a bug or corruption —
			// degrade with a gap.
			if (!dryRun) {
				degrade(next, "record " + next + " is missing from the log");
			}
			return true;
		}
		if (record.kind() == AdjacencyCommitLog.Kind.OVERFLOWED) {
			if (!dryRun) {
				degrade(next, "revision " + next + " is a gap");
			}
			return true;
		}
		if (!record.sealed()) {
			return false; // its row has not committed yet; the wake re-runs
		}
		if (dryRun) {
			return true;
		}
		if (record.kind() == AdjacencyCommitLog.Kind.EMPTY) {
			// An adjacency-empty revision keeps the current generation; the
			// installed state's revision still advances by one.
			ops.retainBase(state.base());
			if (state.overlays() != null) {
				ops.retainOverlays(state.overlays());
			}
			publish(new AdjacencyState<>(nextEpoch(), state.base(), state.overlays(), next, Long.MAX_VALUE,
					state.minSnapshotRevision(), AdjacencyState.Status.SERVING, AdjacencyState.Phase.ACTIVE, null,
					this::onStateReleased), AdjacencyIndexOps.Transition.noChange());
			return true;
		}
		// Coalesced application: when consecutive sealed records follow, one
		// prepare covers the whole run under one generation.
		long last = next;
		long bytes = record.bytes();
		List<AdjacencyCommitLog.Record> run = null;
		if (ops.coalesces()) {
			final long head = log.headRevision();
			final long limit = ops.coalesceMaxBytes();
			// Caps a run at MAX_COALESCED_RECORDS records. For example, with next = 10 the loop
			// stops extending once last = 4105, giving 4096 records (10..4105).
			while (last < head && (last - next + 1) < MAX_COALESCED_RECORDS) {
				final AdjacencyCommitLog.Record candidate = log.record(last + 1);
				if (candidate == null || !candidate.sealed()
						|| candidate.kind() == AdjacencyCommitLog.Kind.OVERFLOWED) {
					break; // exceptional fact: stop; it is handled alone at the next pass
				}
				if (candidate.kind() == AdjacencyCommitLog.Kind.DELTA
						&& bytes + candidate.bytes() > limit) {
					break; // the run's byte bound; the candidate starts the next run
				}
				if (run == null) {
					run = new ArrayList<>();
					run.add(record);
				}
				run.add(candidate);
				// Only DELTA rows count toward the byte bound and the inline-dispatch size. EMPTY
				// records extend the run for free.
				bytes += candidate.kind() == AdjacencyCommitLog.Kind.DELTA ? candidate.bytes() : 0L;
				last++;
			}
		}
		if (run != null) {
			// Coalesced prepares read only DELTA rows; EMPTY records only advance
			// the run's end.
			run.removeIf(r -> r.kind() != AdjacencyCommitLog.Kind.DELTA);
			// Every record after the first was EMPTY, so the run is published as an advance to
			// last without a prepare.
			if (run.isEmpty()) { // no DELTA record in the run: nothing to prepare
				ops.retainBase(state.base());
				if (state.overlays() != null) {
					ops.retainOverlays(state.overlays());
				}
				publish(new AdjacencyState<>(nextEpoch(), state.base(), state.overlays(), last, Long.MAX_VALUE,
						state.minSnapshotRevision(), AdjacencyState.Status.SERVING, AdjacencyState.Phase.ACTIVE,
						null, this::onStateReleased), AdjacencyIndexOps.Transition.noChange());
				return true;
			}
		}
		// The loop's own reference keeps the published state retained, so this pin cannot fail. It
		// keeps the predecessor's base and overlays alive while the prepare runs, and onPrepared
		// releases it.
		if (!state.tryRetain()) {
			throw new IllegalStateException("published state released while published: " + state);
		}
		// While this is set, applyNext returns false, so only one prepare is ever in flight and
		// records are applied strictly in revision order.
		prepareInFlight = next;
		final B base = state.base();
		final O overlays = state.overlays();
		final long first = next;
		final long through = last;
		final List<AdjacencyCommitLog.Record> records = run;
		// Inline dispatch by the run's DELTA byte size: small runs are prepared
		// and published right here, larger ones on a worker.
		if (ops.prepareInline(bytes)) {
			// The inline path publishes within this pass. The worker path publishes later, when
			// its outcome re-enters through the inbox.
			AdjacencyWorkerPool.Outcome<G> outcome;
			try {
				outcome = AdjacencyWorkerPool.Outcome.success(records == null ? ops.prepare(record, base, overlays)
						: ops.prepare(records, base, overlays));
			} catch (final Throwable failure) {
				outcome = AdjacencyWorkerPool.Outcome.failure(failure);
			}
			onPrepared(first, through, state, outcome);
			return true;
		}
		workers.submit(() -> records == null ? ops.prepare(record, base, overlays) : ops.prepare(records, base,
				overlays),
				outcome -> enqueue(() -> onPrepared(first, through, state, outcome)));
		return true;
	}

	/** Loop-thread: releases the predecessor pin, publishes the prepared generation for a run. */
	private void onPrepared(final long first, final long revision, final AdjacencyState<B, O> predecessor,
			final AdjacencyWorkerPool.Outcome<G> outcome) {
		// Cleared before any return, so the next record can be picked up whatever the outcome.
		prepareInFlight = -1L;
		predecessor.release();
		final G generation = outcome.succeeded() ? outcome.result() : null;
		// closed is checked before the failure path, so a late failure marks no gaps after the
		// terminal state.
		if (closed) {
			// Past the close drain (a worker prepared after it): the publish
			// is discarded, the generation returns its bytes.
			if (generation != null) {
				ops.releaseGeneration(generation);
			}
			return; // the close handler owns the terminal publish
		}
		if (!outcome.succeeded()) {
			// Budget refusal or worker fault: every revision of the run gaps and
			// the index degrades.
			for (long gapped = first; gapped <= revision; gapped++) {
				log.markGap(gapped);
			}
			degrade(first, "preparing revision" + (first == revision ? " " + revision : "s " + first + "-" + revision)
					+ " failed: " + describe(outcome.failure()));
			return;
		}
		final AdjacencyState<B, O> current = published.get();
		// The generation counts only if nothing was published in between. That means the same base
		// and overlays by identity, and an applied revision still at first - 1. A generation
		// prepared against any other state is released, not published.
		if (current.status() != AdjacencyState.Status.SERVING || current.appliedRevision() != first - 1
				|| current.base() != predecessor.base() || current.overlays() != predecessor.overlays()) {
			// The published state changed under the prepare: the generation was
			// prepared against a superseded state, so it is discarded.
			ops.releaseGeneration(generation);
			return;
		}
		// The new state shares the predecessor's base and appends the generation
		// to its overlays.
		ops.retainBase(current.base());
		final int previousCount = generationCount(current);
		final O appended = ops.append(current.overlays(), generation);
		final int appendedCount = appended == null ? 0 : ops.generationCount(appended);
		publish(new AdjacencyState<>(nextEpoch(), current.base(), appended, revision, Long.MAX_VALUE,
				current.minSnapshotRevision(), AdjacencyState.Status.SERVING, AdjacencyState.Phase.ACTIVE, null,
				this::onStateReleased),
				appendedCount == previousCount ? AdjacencyIndexOps.Transition.noChange()
						: AdjacencyIndexOps.Transition.append(previousCount));
	}

	private void degrade(final long revision, final String reason) {
		final AdjacencyState<B, O> current = published.get();
		if (current.status() == AdjacencyState.Status.CLOSED) {
			return; // a unit drained after close published the terminal state
		}
		// The gap only ever moves earlier: a revision at or past the current gap publishes
		// nothing. The status is kept, and only a serving state changes phase. The shared base and
		// overlays are retained because each state owns one reference to each.
		if (current.gapFromRevision() > revision) {
			if (current.base() != null) {
				ops.retainBase(current.base());
			}
			if (current.overlays() != null) {
				ops.retainOverlays(current.overlays());
			}
			publish(new AdjacencyState<>(nextEpoch(), current.base(), current.overlays(), current.appliedRevision(),
					revision, current.minSnapshotRevision(), current.status(),
					current.status() == AdjacencyState.Status.SERVING
							? AdjacencyState.Phase.DEGRADED_GAP
							: current.phase(),
					reason, this::onStateReleased), AdjacencyIndexOps.Transition.noChange());
		}
		// A build in flight is not restarted here. Its result is rejected in onBuilt through
		// AdjacencyGapException or buildInvalidated instead.
		if (!buildInFlight) {
			rebuildRequested = true;
		}
	}

	private boolean backlogNeedsGapping() {
		final AdjacencyState<B, O> current = published.get();
		final long head = log.headRevision();
		for (long r = current.appliedRevision() + 1; r <= head; r++) {
			final var record = log.record(r);
			if (record != null && record.kind() != AdjacencyCommitLog.Kind.OVERFLOWED) {
				return true;
			}
		}
		// Gapping is needed while any unapplied record is not yet OVERFLOWED, or while the
		// published gap still starts after applied + 1. Otherwise the paused loop would report
		// work forever.
		return head > current.appliedRevision() && current.gapFromRevision() > current.appliedRevision() + 1;
	}

	private void gapBacklog() {
		final AdjacencyState<B, O> current = published.get();
		final long head = log.headRevision();
		for (long r = current.appliedRevision() + 1; r <= head; r++) {
			log.markGap(r); // the adapter degrades instead of blocking
		}
		final long gapFrom = current.appliedRevision() + 1;
		if (head > current.appliedRevision() && current.gapFromRevision() > gapFrom) {
			if (current.base() != null) {
				ops.retainBase(current.base());
			}
			if (current.overlays() != null) {
				ops.retainOverlays(current.overlays());
			}
			publish(new AdjacencyState<>(nextEpoch(), current.base(), current.overlays(), current.appliedRevision(),
					gapFrom, current.minSnapshotRevision(), current.status(), current.phase(), current.reason(),
					this::onStateReleased), AdjacencyIndexOps.Transition.noChange());
		} else {
			// Nothing was published, but the follow-up (release, trim, signal) must still run so
			// the paused path can reach a rebuild.
			afterPublish(); // the paused path rebuilds without waiting on a publication
		}
	}

	private boolean rebuildStartable() {
		if (!rebuildRequested || buildInFlight || suspended) {
			return false;
		}
		if (!droppedBaseForRebuild) {
			return true;
		}
		// The published base was dropped for this rebuild: start once no live
		// state still holds a base, or a second base fits beside the one still
		// held.
		final B retainedBase = anyLiveBase();
		// While the base has been dropped, any live state still holding a base blocks the start
		// unless a second base fits beside it.
		return retainedBase == null || ops.secondBaseFits(retainedBase);
	}

	/** Any live state's base, or {@code null}. */
	private B anyLiveBase() {
		for (final var live : liveStates) {
			if (live.base() != null) {
				return live.base();
			}
		}
		return null;
	}

	private void startRebuild() {
		final AdjacencyState<B, O> current = published.get();
		// When two bases cannot coexist, the rebuild is split. First a base-less state is
		// published and rebuildRequested stays set. Then rebuildStartable waits until the old
		// base's pins drain, or until a second base fits beside it.
		if (current.base() != null && !ops.secondBaseFits(current.base())) {
			// Release before rebuild: drop the current base's reference — the pin
			// keeps its bytes alive until the last reader — and re-check the
			// retainer-based condition in every pass that follows.
			droppedBaseForRebuild = true;
			publish(new AdjacencyState<>(nextEpoch(), null, null, current.appliedRevision(),
					current.gapFromRevision(), current.minSnapshotRevision(), AdjacencyState.Status.UNAVAILABLE,
					AdjacencyState.Phase.BUILDING, "rebuilding; the previous base is released first",
					this::onStateReleased), dropAll(current));
			return; // the post-release re-check continues once the retirement drains
		}
		droppedBaseForRebuild = false;
		buildInFlight = true;
		rebuildRequested = false;
		// The hold keeps log rows from head onward: releaseAppliedRows and retentionFloor both min
		// over holds. This lets the built candidate be caught up from that revision.
		final AdjacencyRetentionHold hold = new AdjacencyRetentionHold(log.headRevision());
		holds.add(hold);
		updateConsuming(); // a build in flight makes the applier consuming
		if (current.status() != AdjacencyState.Status.SERVING
				&& current.phase() != AdjacencyState.Phase.BUILDING) {
			publish(new AdjacencyState<>(nextEpoch(), null, null, current.appliedRevision(),
					current.gapFromRevision(), current.minSnapshotRevision(), AdjacencyState.Status.UNAVAILABLE,
					AdjacencyState.Phase.BUILDING, null, this::onStateReleased), dropAll(current));
		}
		workers.submit(() -> ops.build(hold), outcome -> enqueue(() -> onBuilt(hold, outcome)));
	}

	private void onBuilt(final AdjacencyRetentionHold hold,
			final AdjacencyWorkerPool.Outcome<AdjacencyIndexOps.Candidate<B, O>> outcome) {
		buildInFlight = false;
		AdjacencyIndexOps.Candidate<B, O> candidate = outcome.succeeded() ? outcome.result() : null;
		try {
			if (closed) {
				return; // the close handler publishes the terminal state
			}
			if (suspended) {
				return; // the suspension handler publishes the deferred state
			}
			if (candidate == null) {
				final Throwable failure = outcome.failure();
				// An invalidated build only re-requests. The pending rebuild starts on a later
				// pass without the retry backoff.
				if (failure instanceof AdjacencyGapException || ops.buildInvalidated(failure)) {
					// A writer degraded mid-build (gap, corruption, or a type-specific
					// invalidation): the candidate is rejected and the rebuild
					// restarts.
					rebuildRequested = true;
					return;
				}
				// Any other build failure: a serving state keeps serving, otherwise
				// the failure is reported; a fresh rebuild retries after the backoff
				// unless the build is unavailable.
				final AdjacencyState<B, O> current = published.get();
				if (current.status() == AdjacencyState.Status.SERVING) {
					ops.retainBase(current.base());
					if (current.overlays() != null) {
						ops.retainOverlays(current.overlays());
					}
				}
				// A serving state keeps its phase. Otherwise the phase is chosen in this order:
				// EMPTY when the build is unavailable (no retry), MEMORY_REFUSED on a transient
				// refusal, and FAILED for anything else.
				final boolean unavailable = ops.buildUnavailable(failure);
				final boolean refused = ops.transientRefusal(failure);
				final AdjacencyState.Phase phase = current.status() == AdjacencyState.Status.SERVING
						? current.phase()
						: (unavailable
								? AdjacencyState.Phase.EMPTY
								: (refused
										? AdjacencyState.Phase.MEMORY_REFUSED
										: AdjacencyState.Phase.FAILED));
				publish(new AdjacencyState<>(nextEpoch(), current.base(), current.overlays(),
						current.appliedRevision(), current.gapFromRevision(), current.minSnapshotRevision(),
						current.status(), phase,
						(unavailable ? "rebuild unavailable: " : (refused ? "rebuild refused: " : "rebuild failed: ")) + describe(failure),
						this::onStateReleased), AdjacencyIndexOps.Transition.noChange());
				if (!unavailable) {
					scheduleRetry();
				}
				return;
			}
			// Adopt the built candidate.
			final AdjacencyState<B, O> current = published.get();
			publish(new AdjacencyState<>(nextEpoch(), candidate.base(), candidate.overlays(),
					candidate.appliedThrough(), Long.MAX_VALUE,
					candidate.baseRevision(), AdjacencyState.Status.SERVING, AdjacencyState.Phase.ACTIVE, null,
					this::onStateReleased), AdjacencyIndexOps.Transition.install(generationCount(current),
							(candidate.overlays() == null ? 0 : ops.generationCount(candidate.overlays()))));
			candidate = null; // adopted; the finally must not release it
		} finally {
			// Reached when the build result was not adopted, including after close or suspension.
			// The candidate's base and overlays are released here so their bytes return.
			if (candidate != null) {
				// Not adopted: the build's pins return its bytes instead of leaking
				// them.
				ops.releaseBase(candidate.base());
				if (candidate.overlays() != null) {
					ops.releaseOverlays(candidate.overlays());
				}
			}
			// Runs on every path, so the hold never outlives its build and the consuming flag and
			// waiters are refreshed.
			holds.remove(hold);
			updateConsuming();
			afterPublish();
		}
	}

	private void scheduleRetry() {
		if (retryScheduled || closed) {
			return;
		}
		retryScheduled = true;
		// The timer only enqueues, so retryScheduled and rebuildRequested change on the loop
		// thread. The flag stops failures from stacking timers.
		scheduler.schedule(() -> enqueue(() -> { // the configured backoff
			retryScheduled = false;
			rebuildRequested = true;
		}), rebuildRetryMillis);
	}

	// --- Compaction ---

	private void considerCompaction() {
		if (compactionInFlight || buildInFlight || closed || suspended) {
			return;
		}
		final AdjacencyState<B, O> state = published.get();
		if (state.status() != AdjacencyState.Status.SERVING || state.overlays() == null
				|| ops.generationCount(state.overlays()) == 0) {
			// Nothing to compact: drop the pending requests.
			compactionRequested = false;
			foldRequested = false;
			return;
		}
		final AdjacencyCompactionPlan plan;
		// The prefix request is clamped. For example, a request of 5 with 3 generations folds 3,
		// and 0 or a negative value folds all of them.
		if (foldRequested) {
			final int count = ops.generationCount(state.overlays());
			plan = AdjacencyCompactionPlan.fold(
					foldRequestedPrefix <= 0 ? count : Math.min(foldRequestedPrefix, count));
		} else {
			plan = policy.select(state.base(), state.overlays(), ops);
		}
		// A plain compaction request is consumed even when the policy picks NONE. A later request
		// or publication re-evaluates.
		compactionRequested = false;
		if (plan.type() == AdjacencyCompactionPlan.Type.NONE) {
			return;
		}
		// On a failed pin, foldRequested stays set, so a forced fold is retried at the next
		// evaluation instead of being lost.
		if (!state.tryRetain()) {
			return;
		}
		foldRequested = false; // the plan is about to be built
		compactionInFlight = true;
		final B base = state.base();
		final O overlays = state.overlays();
		if (plan.type() == AdjacencyCompactionPlan.Type.RANGE) {
			workers.submit(() -> ops.merge(base, overlays, plan.from(), plan.toInclusive()),
					outcome -> enqueue(() -> onMerged(plan, state, outcome)));
		} else {
			workers.submit(() -> ops.fold(base, overlays, plan.prefixCount()),
					outcome -> enqueue(() -> onFolded(plan, state, outcome)));
		}
	}

	/** Whether the first {@code count} generations are still the published ones over the same base. */
	private boolean prefixUnchanged(final AdjacencyState<B, O> premise, final AdjacencyState<B, O> current,
			final int count) {
		if (current.status() != AdjacencyState.Status.SERVING || current.base() != premise.base()) {
			return false;
		}
		if (generationCount(current) < count || generationCount(premise) < count) {
			return false;
		}
		// The prefix must be identical, generation by generation, to the one the
		// compaction read.
		return count == 0 || ops.prefixIdentical(premise.overlays(), current.overlays(), count);
	}

	private void onMerged(final AdjacencyCompactionPlan plan, final AdjacencyState<B, O> premise,
			final AdjacencyWorkerPool.Outcome<G> outcome) {
		compactionInFlight = false;
		premise.release();
		final G merged = outcome.succeeded() ? outcome.result() : null;
		if (merged == null) {
			final Throwable failure = outcome.failure();
			if (ops.transientRefusal(failure)) {
				// Transient refusal: the exact chain keeps serving — a refused merge
				// publishes nothing, so there is no degrade.
				logger.debug("Adjacency range merge {} refused by the memory account; the exact overlays stay", plan,
						failure);
				// When merges cannot relieve the pressure, the ops may ask for one
				// full rebuild instead.
				final AdjacencyState<B, O> current = published.get();
				if (current.status() == AdjacencyState.Status.SERVING && current.overlays() != null
						&& ops.rebuildOnRefusedCompaction(current.overlays())) {
					rebuildRequested = true;
				}
			} else {
				logger.warn("Adjacency range merge {} failed; the index keeps serving", plan, failure);
			}
			return;
		}
		final AdjacencyState<B, O> current = published.get();
		// A merge of generations from..toInclusive read the first toInclusive + 1 generations. For
		// example, merging 2..4 needs generations 0..4 unchanged over the same base.
		if (closed || !prefixUnchanged(premise, current, plan.toInclusive() + 1)) {
			// The published prefix moved (an apply appended, or a rebuild
			// installed a new base) while the merge ran: discard the result.
			ops.releaseGeneration(merged);
			afterPublish();
			return;
		}
		// The base is shared, i.e. retained into the new state. The merged
		// range's newest revision lower-bounds the servable snapshots.
		final long newestMerged = ops.generationRevisionAt(current.overlays(), plan.toInclusive());
		// Snapshots older than the newest merged revision can no longer be cut from the merged
		// generation. Raising minSnapshotRevision makes acquire() decline them with
		// SNAPSHOT_BEFORE_BASE.
		final var replaced = ops.replaceRange(current.overlays(), plan.from(), plan.toInclusive(), merged);
		ops.retainBase(current.base());
		publish(new AdjacencyState<>(nextEpoch(), current.base(), replaced, current.appliedRevision(),
				current.gapFromRevision(), Math.max(current.minSnapshotRevision(), newestMerged),
				AdjacencyState.Status.SERVING, current.phase(), current.reason(), this::onStateReleased),
				AdjacencyIndexOps.Transition.range(plan.from(), plan.toInclusive()));
	}

	private void onFolded(final AdjacencyCompactionPlan plan, final AdjacencyState<B, O> premise,
			final AdjacencyWorkerPool.Outcome<AdjacencyIndexOps.Fold<B>> outcome) {
		compactionInFlight = false;
		premise.release();
		final AdjacencyIndexOps.Fold<B> fold = outcome.succeeded() ? outcome.result() : null;
		if (fold == null) {
			final Throwable failure = outcome.failure();
			if (ops.transientRefusal(failure)) {
				// Exact serving keeps — base and overlays both.
				logger.debug("Adjacency base fold {} refused by the memory account; the exact base and overlays stay",
						plan, failure);
			} else {
				logger.warn("Adjacency base fold {} failed; the index keeps serving", plan, failure);
			}
			return;
		}
		final AdjacencyState<B, O> current = published.get();
		if (closed || !prefixUnchanged(premise, current, plan.prefixCount())) {
			// The premise was superseded while the fold ran: discard the folded
			// base.
			ops.releaseBase(fold.base());
			afterPublish();
			return;
		}
		// The folded base replaces the old base and the folded prefix of the
		// overlays.
		final O remaining = ops.removePrefix(current.overlays(), plan.prefixCount());
		// The folded base owns the folded prefix. minSnapshotRevision rises to the folded-through
		// revision for the same reason as a merge.
		publish(new AdjacencyState<>(nextEpoch(), fold.base(), remaining, current.appliedRevision(),
				current.gapFromRevision(), Math.max(current.minSnapshotRevision(), fold.foldedThroughRevision()),
				AdjacencyState.Status.SERVING, current.phase(), current.reason(), this::onStateReleased),
				AdjacencyIndexOps.Transition.prefixRemoval(plan.prefixCount()));
	}

	private long nextEpoch() {
		// Epochs rise by one per published state and are only touched on the loop thread.
		return ++epochs;
	}

	/** The single publication writer; the predecessor's retirement is initiated here. */
	private void publish(final AdjacencyState<B, O> next, final AdjacencyIndexOps.Transition transition) {
		final var previous = published.get();
		ops.beforePublish(previous.overlays(), next.overlays(), transition);
		// Registered before it becomes visible, so retentionFloor() never misses a state a reader
		// could already be pinning, and trimming cannot overrun it.
		liveStates.add(next);
		published.set(next);
		// The ops hooks run before the predecessor's pin is released.
		ops.afterPublish(previous.overlays(), next.overlays(), transition);
		ops.published(previous, next);
		// The predecessor's own reference is dropped last, after both ops hooks, so the
		// predecessor stays pinned while they run. Its parts are freed only when its last reader
		// pin drains (onStateReleased).
		previous.release();
		afterPublish();
	}

	private int generationCount(final AdjacencyState<B, O> state) {
		return state.overlays() == null ? 0 : ops.generationCount(state.overlays());
	}

	/** A transition that drops every installed generation at once. */
	private AdjacencyIndexOps.Transition dropAll(final AdjacencyState<B, O> current) {
		return AdjacencyIndexOps.Transition.install(generationCount(current), 0);
	}

	private void afterPublish() {
		updateConsuming();
		releaseAppliedRows();
		trim();
		signalChanged();
		considerCompaction();
	}

	private void updateConsuming() {
		// A build in flight counts as consuming even while the state is unavailable, so backlog
		// admission and gapping follow the build.
		consuming = published.get().status() == AdjacencyState.Status.SERVING || buildInFlight;
	}

	private void releaseAppliedRows() {
		// Rows are released only through revisions both applied and below every rebuild hold. A
		// running build still needs the rows past its hold.
		final long limit = Math.min(published.get().appliedRevision(), lowestRetentionHold());
		log.releaseRowsThrough(limit);
	}

	private void trim() {
		// Capped at head. With no live state or hold, the minimum would otherwise stay at
		// Long.MAX_VALUE.
		final long floor = Math.min(retentionFloor(), log.headRevision());
		log.trimThrough(floor);
	}

	/** The trim floor: the minimum over all extant states and active rebuild holds. */
	long retentionFloor() {
		long floor = Long.MAX_VALUE;
		for (final var state : liveStates) {
			floor = Math.min(floor, state.appliedRevision());
		}
		return Math.min(floor, lowestRetentionHold());
	}

	long lowestRetentionHold() {
		long lowest = Long.MAX_VALUE;
		for (final var hold : holds) {
			lowest = Math.min(lowest, hold.revision());
		}
		return lowest;
	}

	/** Runs when a state's last pin drains; releases its parts and dispatches the follow-up to the loop. */
	private void onStateReleased(final AdjacencyState<B, O> state) {
		// Runs on whichever thread drops the last pin, which may be a reader rather than the loop.
		// It frees this state's base and overlays, and hands the trim and compaction follow-up to
		// the loop through the inbox, because that work is loop-owned.
		liveStates.remove(state);
		if (state.overlays() != null) {
			ops.releaseOverlays(state.overlays());
		}
		if (state.base() != null) {
			ops.releaseBase(state.base());
		}
		enqueue(() -> {
			if (!closed) {
				afterPublish();
			}
		});
	}

	private void doClose() {
		// Drain state is dropped — the holds are cleared and the published base
		// and overlays are released with the predecessor.
		closed = true;
		// Clearing the holds lets the close publication's follow-up release and trim rows that a
		// cancelled build was keeping.
		holds.clear();
		final var current = published.get();
		// Every record past the published state gaps.
		for (long r = current.appliedRevision() + 1; r <= log.headRevision(); r++) {
			log.markGap(r);
		}
		publish(new AdjacencyState<>(nextEpoch(), null, null, current.appliedRevision(),
				current.gapFromRevision(), current.minSnapshotRevision(),
				AdjacencyState.Status.CLOSED, AdjacencyState.Phase.CLOSED, null, this::onStateReleased),
				dropAll(current));
		// Publication has already signalled. These repeat it for the consuming flag, which the
		// commit-admission waiters read.
		updateConsuming();
		signalChanged();
	}

	private static String describe(final Throwable failure) {
		if (failure == null) {
			return "<none>";
		}
		final String message = failure.getMessage();
		return failure.getClass().getSimpleName() + (message == null ? "" : ": " + message);
	}

	/** The count of not-yet-released states. */
	int liveStateCount() {
		return liveStates.size();
	}
}
