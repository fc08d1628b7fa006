/*
 * Collects one commit's add and remove events as subject, predicate, object, context and flag
 * columns, reserving their memory from the PENDING lane of an adjacency memory account and
 * latching overflow when the commit budget or a reservation would be exceeded. When a capture
 * executor is supplied, events are moved into an AsyncCapture, which buffers them in 1024-event
 * batches and replays each batch on the executor into an inline accumulator delta. Sealing turns
 * every event into two rows, the subject with an outgoing plane and the object with an incoming
 * plane, then sorts them by unsigned key, plane and unsigned predicate and removes duplicates to
 * form a PendingTable. The result is a SealedDirectDelta that takes over the event columns, the
 * table and their reservations, or an empty or overflowed sentinel. Callers must call begin before
 * recording and then seal, sealAsync or reset before the next begin.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

/**
 * Replay-driven direct-adjacency commit delta.
 *
 * <p>
 * Stores the selected logical replay events in five columns: subject, predicate, object, context, flags. Sealing
 * normalizes these events into a sorted, deduplicated pending table of (key, plane, predicate) rows.
 *
 * <p>
 * All buffers are accounted as {@code PENDING} via the {@link LmdbAdjacencyMemoryAccount}. Bounded by the caller's
 * commit budget: a commit that would exceed it latches overflow and seals as an overflowed delta.
 */
final class LmdbDirectAdjacencyCommitDelta {

	/**
	 * Projected pending bytes per recorded replay event, used to bound growth against the commit budget.
	 */
	static final long PROJECTED_BYTES_PER_EVENT = 113L;
	private static final int INITIAL_CAPACITY = 1024;
	/**
	 * The first grow allocates 16 slots and every later grow doubles the capacity, giving 16, 32,
	 * 64 and so on.
	 */
	private static final int DIRECT_INITIAL_CAPACITY = 16;

	/**
	 * Once more than 128 events have been recorded inline and a capture executor exists, recording
	 * switches to asynchronous capture.
	 */
	static final int INLINE_SEAL_MAX_EVENTS = 128;

	/**
	 * Introsort partitions of 32 rows or fewer are left unsorted for the final insertion sort
	 * pass.
	 */
	private static final int INSERTION_SORT_THRESHOLD = 32;
	/**
	 * Row counts below 1536 are sorted with introsort; larger row sets use the in-place MSD radix
	 * sort.
	 */
	private static final int MSD_RADIX_SORT_THRESHOLD = 1_536;
	/**
	 * MSD radix ranges of 48 rows or fewer are finished with insertion sort instead of another
	 * radix level.
	 */
	private static final int MSD_RADIX_LEAF_THRESHOLD = 48;
	/**
	 * The MSD radix sort reads each row as 17 byte digits: digits 0 to 7 are the key bytes from
	 * most significant down, digit 8 is the plane and digits 9 to 16 are the predicate bytes, so
	 * the 256-bucket passes give the same order as compareRow.
	 */
	private static final int RADIX_SHIFT = Byte.SIZE;
	private static final int RADIX_SIZE = 1 << RADIX_SHIFT;
	private static final int RADIX_MASK = RADIX_SIZE - 1;
	private static final int PLANE_DIGIT = Long.BYTES;
	private static final int PREDICATE_FIRST_DIGIT = PLANE_DIGIT + 1;
	private static final int SORT_DIGITS = PREDICATE_FIRST_DIGIT + Long.BYTES;

	/**
	 * Raw-key sealing chooses its sort strategy from conservative write-path facts. Inputs at or above this size are
	 * probed for natural order and may use LSD radix sort when comparison ordering cannot be established cheaply.
	 */
	private static final int EVENT_RADIX_SORT_THRESHOLD = 512;

	/**
	 * Inputs at or above this size use wider histograms, accepting a larger histogram allocation in exchange for
	 * fewer sequential radix passes. Smaller work keeps the 2048-bucket histogram.
	 */
	private static final int LARGE_RADIX_THRESHOLD = 4096;
	/**
	 * An 11-bit digit gives 2048 buckets and splits a long into six windows at shifts 0, 11, 22,
	 * 33, 44 and 55; a 13-bit digit gives 8192 buckets and five windows at shifts 0, 13, 26, 39
	 * and 52.
	 */
	private static final int SMALL_RADIX_BITS = 11;
	private static final int LARGE_RADIX_BITS = 13;

	/**
	 * If more than seven sequential radix passes would be needed to sort the event arrays, the rows are sorted by
	 * comparison instead.
	 */
	private static final int MAX_EVENT_RADIX_PASSES = 7;

	/**
	 * Strategy codes returned by selectSortStrategy: sort rows by comparison or MSD radix, keep
	 * rows in generated order because they are already sorted, or radix-sort event ordinals and
	 * merge the two directions.
	 */
	private static final int DIRECT_ROWS = 0;
	private static final int DIRECT_ROWS_ORDERED = 1;
	private static final int EVENT_ORDINAL_RADIX = 2;

	/**
	 * Plane codes stored in each row; rows of one key sort by these values, so explicit outgoing
	 * comes before explicit incoming, then inferred outgoing, then inferred incoming.
	 */
	private static final int DIRECT_PLANE_EXPLICIT_OUT = 0;
	private static final int DIRECT_PLANE_EXPLICIT_IN = 1;
	private static final int DIRECT_PLANE_INFERRED_OUT = 2;
	private static final int DIRECT_PLANE_INFERRED_IN = 3;

	private final LmdbAdjacencyMemoryAccount account;
	/**
	 * Set on every recorded event and cleared by begin and reset, so holders of the flag can tell
	 * whether the current transaction has recorded anything.
	 */
	private final AtomicBoolean transactionDirty;
	/**
	 * A non-null executor enables asynchronous capture; the AsyncCapture accumulator is built
	 * without one, so it always records inline.
	 */
	private final ExecutorService captureExecutor;
	/**
	 * Run on the executor before each full batch is replayed and before the seal task seals.
	 */
	private final Runnable beforeCapture;
	/**
	 * Run on the executor after the seal task has completed its future successfully.
	 */
	private final Runnable afterSeal;
	/**
	 * Supplies the parent account from which each AsyncCapture takes a child budget capped at
	 * commitMaxBytes.
	 */
	private final Supplier<LmdbAdjacencyMemoryAccount> captureBudget;
	/**
	 * Non-null while events are routed to background capture; the local columns are then empty and
	 * count only tallies forwarded events.
	 */
	private AsyncCapture asyncCapture;
	private long commitMaxBytes;
	private long startRevision;
	private boolean begun;
	private boolean overflowed;
	/**
	 * Copy of the resolved selected-predicate ids passed on to the sealed delta; null means no
	 * coverage was captured, and begin, sealing and reset clear it.
	 */
	private volatile long[] resolvedSelectedPredicates;

	/**
	 * Parallel columns indexed by event; only the first count slots hold events and the remaining
	 * capacity is still charged to the PENDING lane.
	 */
	private long[] subjects = new long[0];
	private long[] predicates = new long[0];
	private long[] objects = new long[0];
	private long[] contexts = new long[0];
	/**
	 * Bit 0 marks an explicit statement and bit 1 marks an add rather than a remove.
	 */
	private byte[] flags = new byte[0];
	private int count;

	/** Bytes currently reserved from the PENDING lane for this delta. */
	private long chargedBytes;

	/**
	 * A 256-byte PENDING charge that AsyncCapture places on its accumulator up front; sealing
	 * moves it into the sealed delta instead of charging a new one.
	 */
	private LmdbAdjacencyMemoryAccount.Charge pendingMetadata;

	/**
	 * Uses a fresh dirty flag that no other object sees.
	 */
	LmdbDirectAdjacencyCommitDelta(final LmdbAdjacencyMemoryAccount account, final long commitMaxBytes) {
		this(account, commitMaxBytes, new AtomicBoolean());
	}

	LmdbDirectAdjacencyCommitDelta(final LmdbAdjacencyMemoryAccount account, final long commitMaxBytes,
			final AtomicBoolean transactionDirty) {
		// Without an executor every event is recorded inline, and the capture budget supplier
		// returns the same account.
		this(account, commitMaxBytes, transactionDirty, null, null, null, () -> account);
	}

	LmdbDirectAdjacencyCommitDelta(final LmdbAdjacencyMemoryAccount account, final long commitMaxBytes,
			final AtomicBoolean transactionDirty, final ExecutorService captureExecutor, final Runnable beforeCapture,
			final Runnable afterSeal, final Supplier<LmdbAdjacencyMemoryAccount> captureBudget) {
		this.account = account;
		this.commitMaxBytes = commitMaxBytes;
		this.transactionDirty = transactionDirty;
		this.captureExecutor = captureExecutor;
		this.beforeCapture = beforeCapture;
		this.afterSeal = afterSeal;
		this.captureBudget = captureBudget;
	}

	/**
	 * Throws if called twice without an intervening seal, sealAsync or reset, because the recorded
	 * events of the open commit would otherwise be mixed with the new one.
	 */
	void begin(final long startRevision) {
		if (begun) {
			throw new IllegalStateException("commit delta already begun");
		}
		this.startRevision = startRevision;
		begun = true;
		overflowed = false;
		count = 0;
		resolvedSelectedPredicates = null;
		transactionDirty.set(false);
		// With an executor and at least one hook, capture is asynchronous from the first event;
		// with an executor and no hooks, capture starts inline and switches after 128 events.
		if (captureExecutor != null && (beforeCapture != null || afterSeal != null)) {
			asyncCapture = new AsyncCapture(startRevision);
		}
	}

	boolean begun() {
		return begun;
	}

	boolean overflowed() {
		return overflowed;
	}

	int eventCount() {
		return count;
	}

	/**
	 * Captures a copy of the resolved selected-predicate ids for the sealed delta. Ignored when no delta is begun.
	 */
	void captureResolvedSelectedPredicates(final long[] resolvedPredicateIds) {
		// Outside a begun commit there is nothing to attach coverage to, so the ids are dropped;
		// the copy lets the caller reuse its array.
		if (!begun) {
			return;
		}
		resolvedSelectedPredicates = Arrays.copyOf(resolvedPredicateIds, resolvedPredicateIds.length);
	}

	void recordAdd(final long subject, final long predicate, final long object, final long context,
			final boolean explicit) {
		record(subject, predicate, object, context, explicit, true);
	}

	void recordRemove(final long subject, final long predicate, final long object, final long context,
			final boolean explicit) {
		record(subject, predicate, object, context, explicit, false);
	}

	private void record(final long subject, final long predicate, final long object, final long context,
			final boolean explicit, final boolean add) {
		// Recording requires an open commit; an event outside one would be lost silently
		// otherwise.
		if (!begun) {
			throw new IllegalStateException("commit delta not begun");
		}
		transactionDirty.set(true);
		// In asynchronous mode the count still grows even when the capture has been cancelled, so
		// eventCount reports events seen rather than events kept.
		if (asyncCapture != null) {
			asyncCapture.record(subject, predicate, object, context, explicit, add);
			count++;
			return;
		}
		// After overflow all further events are dropped; seal will return the overflowed sentinel
		// for this commit.
		if (overflowed) {
			return;
		}
		// grow marks overflow and frees the columns when it fails, so the event is simply dropped
		// here.
		if (count == subjects.length && !grow()) {
			return;
		}
		subjects[count] = subject;
		predicates[count] = predicate;
		objects[count] = object;
		// Negative context ids are stored as 0.
		contexts[count] = Math.max(0, context);
		// For example an explicit remove stores 1, an inferred add stores 2 and an explicit add
		// stores 3.
		flags[count] = (byte) ((explicit ? 1 : 0) | (add ? 2 : 0));
		count++;
		// The switch happens on the 129th event, so the inline path never holds more than 129
		// events when an executor is present.
		if (count > INLINE_SEAL_MAX_EVENTS && captureExecutor != null) {
			moveToAsyncCapture();
		}
	}

	/**
	 * Replays the inline events into a new AsyncCapture in their recorded order and then frees the
	 * local columns and their PENDING reservation.
	 */
	private void moveToAsyncCapture() {
		final AsyncCapture capture = new AsyncCapture(startRevision);
		final int recorded = count;
		for (int i = 0; i < recorded; i++) {
			capture.record(subjects[i], predicates[i], objects[i], contexts[i], (flags[i] & 1) != 0,
					(flags[i] & 2) != 0);
		}
		releaseArrays();
		// releaseArrays zeroes count, so the number of events already forwarded is restored
		// afterwards.
		count = recorded;
		asyncCapture = capture;
	}

	/**
	 * Doubles all five columns at once; the growth is refused when the projected peak for the new
	 * capacity exceeds commitMaxBytes or the PENDING lane cannot reserve the extra bytes.
	 */
	private boolean grow() {
		final int newCapacity = subjects.length == 0 ? DIRECT_INITIAL_CAPACITY : Math.multiplyExact(subjects.length, 2);
		final long projectedPeak = Math.multiplyExact(newCapacity, PROJECTED_BYTES_PER_EVENT);
		// Each slot costs 33 bytes across the five columns; growing from 16 to 32 slots projects
		// 32 × 113 = 3616 bytes against the budget, charges 1056 bytes in total and reserves only
		// the 528-byte difference from the previous charge.
		final long newChargedBytes = (long) newCapacity * (Long.BYTES * 4 + Byte.BYTES);
		if (projectedPeak > commitMaxBytes
				|| !account.tryReserve(LmdbAdjacencyMemoryAccount.MemoryKind.PENDING,
						newChargedBytes - chargedBytes)) {
			markOverflowed();
			return false;
		}
		chargedBytes = newChargedBytes;
		subjects = Arrays.copyOf(subjects, newCapacity);
		predicates = Arrays.copyOf(predicates, newCapacity);
		objects = Arrays.copyOf(objects, newCapacity);
		contexts = Arrays.copyOf(contexts, newCapacity);
		flags = Arrays.copyOf(flags, newCapacity);
		return true;
	}

	/**
	 * Frees the columns at the moment of overflow so the dropped events hold no memory until seal.
	 */
	private void markOverflowed() {
		overflowed = true;
		releaseArrays();
	}

	/**
	 * Returns the columns to empty arrays and gives back the whole PENDING reservation they held;
	 * count is zeroed with them.
	 */
	private void releaseArrays() {
		subjects = new long[0];
		predicates = new long[0];
		objects = new long[0];
		contexts = new long[0];
		flags = new byte[0];
		count = 0;
		if (chargedBytes > 0) {
			account.release(LmdbAdjacencyMemoryAccount.MemoryKind.PENDING, chargedBytes);
			chargedBytes = 0;
		}
	}

	/**
	 * Materializes the delta in its sealed sorted pending-table form and transfers ownership of the event columns
	 * and their PENDING reservation to the returned delta.
	 */
	SealedDirectDelta seal(final long committedRevision) {
		// In asynchronous mode the caller blocks until the executor has replayed every batch and
		// sealed the accumulator.
		if (asyncCapture != null) {
			return awaitSealed(sealAsync(committedRevision));
		}
		if (!begun) {
			throw new IllegalStateException("commit delta not begun");
		}
		begun = false;
		// An overflowed commit yields the sentinel, and the metadata charge is released because
		// the sentinel carries no charge.
		if (overflowed) {
			overflowed = false;
			releaseMetadata();
			return SealedDirectDelta.overflowed(committedRevision);
		}
		// An empty commit still gets a metadata charge through transferMetadata, and may turn into
		// an overflowed sentinel if that charge fails.
		if (count == 0) {
			return transferMetadata(SealedDirectDelta.empty(committedRevision));
		}
		// The strategy is chosen first because only the event-ordinal radix strategy needs a
		// histogram, whose size is added to the scratch reservation.
		final int sortStrategy = selectSortStrategy();
		final long histogramBytes = sortStrategy == EVENT_ORDINAL_RADIX ? radixHistogramBytes(count) : 0;
		/*
		 * Per-event sealing scratch, plus the radix histogram when the radix strategy is chosen.
		 */
		final long sealScratchBytes = Math.addExact(Math.multiplyExact((long) count, 64), histogramBytes);
		// If the scratch cannot be reserved the whole commit degrades to an overflowed delta and
		// every reservation it held is given back.
		if (!account.tryReserve(LmdbAdjacencyMemoryAccount.MemoryKind.PENDING, sealScratchBytes)) {
			releaseArrays();
			releaseMetadata();
			return SealedDirectDelta.overflowed(committedRevision);
		}
		try {
			final PendingTable pending = buildPendingTable(sortStrategy);
			// The sealed delta takes the column charge plus the scratch charge, so closing it
			// releases both in one step.
			final SealedDirectDelta sealed = new SealedDirectDelta(account, committedRevision, subjects, predicates,
					objects, contexts, flags, count, pending, chargedBytes + sealScratchBytes,
					resolvedSelectedPredicates);
			// This delta drops its references and its charge here, so the sealed delta becomes the
			// only owner and nothing is released twice.
			subjects = new long[0];
			predicates = new long[0];
			objects = new long[0];
			contexts = new long[0];
			flags = new byte[0];
			count = 0;
			chargedBytes = 0;
			resolvedSelectedPredicates = null;
			return transferMetadata(sealed);
		} catch (final RuntimeException e) {
			account.release(LmdbAdjacencyMemoryAccount.MemoryKind.PENDING, sealScratchBytes);
			releaseArrays();
			releaseMetadata();
			throw e;
		}
	}

	/**
	 * Inline deltas charge 256 bytes of metadata now and turn into an overflowed sentinel if that
	 * fails; the AsyncCapture accumulator passes on the charge it took when capture began.
	 */
	private SealedDirectDelta transferMetadata(final SealedDirectDelta sealed) {
		if (pendingMetadata == null) {
			return sealed.accountMetadata(account);
		}
		sealed.metadataCharge = pendingMetadata;
		pendingMetadata = null;
		return sealed;
	}

	private void releaseMetadata() {
		if (pendingMetadata != null) {
			pendingMetadata.close();
			pendingMetadata = null;
		}
	}

	/**
	 * Without asynchronous capture the seal runs on the calling thread and its result is wrapped
	 * in a completed future.
	 */
	CompletableFuture<SealedDirectDelta> sealAsync(final long revision) {
		if (asyncCapture == null) {
			return CompletableFuture.completedFuture(seal(revision));
		}
		// The capture is detached and this delta's state cleared before sealing, so a new commit
		// can begin while the executor finishes the old one.
		final AsyncCapture capture = asyncCapture;
		asyncCapture = null;
		begun = false;
		count = 0;
		// Coverage is read from this outer delta because captureResolvedSelectedPredicates stores
		// it here even in asynchronous mode.
		final long[] coverage = resolvedSelectedPredicates;
		resolvedSelectedPredicates = null;
		try {
			return capture.seal(revision, coverage);
		} catch (final RuntimeException | Error failure) {
			// If queuing the seal fails, abort waits for submitted batches and releases everything
			// the capture holds before rethrowing.
			capture.abort();
			throw failure;
		}
	}

	/**
	 * Keeps waiting through interrupts and restores the thread's interrupt flag once a result or
	 * failure is obtained; an Error from the task is rethrown as is, any other cause is wrapped in
	 * IllegalStateException.
	 */
	static SealedDirectDelta awaitSealed(final Future<SealedDirectDelta> future) {
		boolean interrupted = false;
		try {
			while (true) {
				try {
					return future.get();
				} catch (final InterruptedException e) {
					interrupted = true;
				} catch (final ExecutionException e) {
					if (e.getCause() instanceof Error error) {
						throw error;
					}
					throw new IllegalStateException("asynchronous delta capture failed", e.getCause());
				}
			}
		} finally {
			if (interrupted) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Buffers events on the recording thread and replays them on the executor into an inline
	 * accumulator; the accumulator has no locking, so batch tasks and the seal task must not run
	 * against it concurrently.
	 */
	private final class AsyncCapture {
		/**
		 * 256 bytes more than one batch's 1024 slots × 33 bytes across its four long rows and one
		 * byte row.
		 */
		private static final long BATCH_BYTES = 34048L;
		/**
		 * The child budget is taken when the capture is created, using the commit budget in force
		 * at that moment.
		 */
		private final LmdbAdjacencyMemoryAccount budget = captureBudget.get().childBudget(commitMaxBytes);
		private final LmdbDirectAdjacencyCommitDelta accumulator = new LmdbDirectAdjacencyCommitDelta(budget,
				commitMaxBytes);
		private long[][] batch;
		private byte[] operations;
		private int used;
		/**
		 * Read by executor tasks and the recording thread; once set, new events are dropped and
		 * the seal yields the sentinel or rethrows the recorded failure.
		 */
		private volatile boolean cancelled;
		private volatile Throwable failure;
		/**
		 * Guards submittedBatches, the number of batches handed to the executor whose finishBatch
		 * has not yet run; abort waits for it to reach zero.
		 */
		private final Object batchMonitor = new Object();
		private int submittedBatches;

		/**
		 * The accumulator is begun immediately and pays its 256-byte metadata up front; if that
		 * charge fails the capture starts cancelled and will seal as overflowed.
		 */
		AsyncCapture(final long revision) {
			accumulator.begin(revision);
			accumulator.pendingMetadata = budget.tryCharge(LmdbAdjacencyMemoryAccount.MemoryKind.PENDING, 256);
			cancelled = accumulator.pendingMetadata == null;
		}

		void record(final long subject, final long predicate, final long object, final long context,
				final boolean explicit, final boolean add) {
			if (cancelled) {
				return;
			}
			if (batch == null) {
				// Each batch reserves its memory before allocating; if the reservation fails the
				// capture is cancelled and the commit will seal as overflowed.
				if (!budget.tryReserve(LmdbAdjacencyMemoryAccount.MemoryKind.PENDING, BATCH_BYTES)) {
					cancelled = true;
					return;
				}
				batch = new long[4][1024];
				operations = new byte[1024];
			}
			batch[0][used] = subject;
			batch[1][used] = predicate;
			batch[2][used] = object;
			batch[3][used] = context;
			operations[used++] = (byte) ((explicit ? 1 : 0) | (add ? 2 : 0));
			// A full batch is submitted at once, so at most one batch is being filled on the
			// recording thread.
			if (used == 1024) {
				submitBatch(true);
			}
		}

		/**
		 * Hands the current batch arrays to an executor task and clears the fields, so the next
		 * event starts a new batch; the batch reservation is released by finishBatch when the task
		 * ends.
		 */
		private void submitBatch(final boolean full) {
			if (batch == null) {
				return;
			}
			final long[][] submitted = batch;
			final byte[] submittedOperations = operations;
			final int size = used;
			batch = null;
			operations = null;
			used = 0;
			// The counter is raised before execute so abort cannot miss a batch that is about to
			// be queued.
			synchronized (batchMonitor) {
				submittedBatches++;
			}
			try {
				captureExecutor.execute(() -> {
					try {
						// Only full batches run the hook here; the trailing partial batch flushed
						// by seal relies on the seal task's own hook call.
						if (full && beforeCapture != null && !cancelled) {
							beforeCapture.run();
						}
						if (!cancelled) {
							for (int i = 0; i < size; i++) {
								accumulator.record(submitted[0][i], submitted[1][i], submitted[2][i], submitted[3][i],
										(submittedOperations[i] & 1) != 0, (submittedOperations[i] & 2) != 0);
							}
						}
					} catch (final RuntimeException | Error e) {
						failure = e;
						cancelled = true;
					} finally {
						finishBatch();
					}
				});
			} catch (final RuntimeException e) {
				finishBatch();
				cancelled = true;
				failure = e;
			}
		}

		/**
		 * Flushes the partial batch first, then queues the seal task behind it and returns a
		 * future completed with the sealed delta or the failure.
		 */
		CompletableFuture<SealedDirectDelta> seal(final long revision, final long[] coverage) {
			submitBatch(false);
			final CompletableFuture<SealedDirectDelta> sealed = new CompletableFuture<>();
			captureExecutor.execute(() -> {
				try {
					if (beforeCapture != null && !cancelled) {
						beforeCapture.run();
					}
					sealed.complete(sealNow(revision, coverage));
				} catch (final Throwable failure) {
					sealed.completeExceptionally(failure);
					return;
				}
				// afterSeal runs only after the future has been completed successfully; a failed
				// seal returns before reaching it.
				final Runnable hook = afterSeal;
				if (hook != null) {
					hook.run();
				}
			});
			return sealed;
		}

		/**
		 * A cancelled capture resets the accumulator, then rethrows an Error as is, wraps any
		 * other failure, or returns the overflowed sentinel when cancellation came from the
		 * budget.
		 */
		private SealedDirectDelta sealNow(final long revision, final long[] coverage) {
			if (cancelled) {
				accumulator.reset();
				if (failure instanceof Error error) {
					throw error;
				}
				if (failure != null) {
					throw new IllegalStateException("delta batch capture failed", failure);
				}
				return SealedDirectDelta.overflowed(revision);
			}
			if (coverage != null) {
				accumulator.captureResolvedSelectedPredicates(coverage);
			}
			// The accumulator seals inline; an accumulator that overflowed in grow also yields the
			// overflowed sentinel here.
			return accumulator.seal(revision);
		}

		/**
		 * Runs once per submitted batch, whether the task completed, failed or was refused.
		 */
		private void finishBatch() {
			budget.release(LmdbAdjacencyMemoryAccount.MemoryKind.PENDING, BATCH_BYTES);
			synchronized (batchMonitor) {
				submittedBatches--;
				batchMonitor.notifyAll();
			}
		}

		/**
		 * Cancels the capture, frees an unsubmitted batch, waits until every submitted batch has
		 * finished, then resets the accumulator; interrupts during the wait are held and restored
		 * at the end so the wait is not cut short.
		 */
		void abort() {
			cancelled = true;
			if (batch != null) {
				batch = null;
				operations = null;
				used = 0;
				budget.release(LmdbAdjacencyMemoryAccount.MemoryKind.PENDING, BATCH_BYTES);
			}
			boolean interrupted = false;
			synchronized (batchMonitor) {
				while (submittedBatches != 0) {
					try {
						batchMonitor.wait();
					} catch (final InterruptedException e) {
						interrupted = true;
					}
				}
			}
			accumulator.reset();
			if (interrupted) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Chooses how sealing sorts its rows. Small inputs use comparison sorting. Larger inputs are scanned once, both
	 * checking whether the generated rows are already in order and collecting the varying bits of every field; the
	 * event-ordinal radix sort is used only when it needs at most MAX_EVENT_RADIX_PASSES passes.
	 */
	private int selectSortStrategy() {
		// Below 512 events the scan costs more than it saves, so rows go straight to comparison or
		// MSD sorting.
		if (count < EVENT_RADIX_SORT_THRESHOLD) {
			return DIRECT_ROWS;
		}

		final long firstSubject = subjects[0];
		final long firstObject = objects[0];
		final long firstPredicate = predicates[0];
		long subjectDifference = 0;
		long objectDifference = 0;
		long predicateDifference = 0;
		boolean directlyOrdered = true;
		for (int event = 0; event < count; event++) {
			final long subject = subjects[event];
			final long object = objects[event];
			final long predicate = predicates[event];
			// OR-ing each value's XOR with the first value collects every bit that varies within
			// the field; only those bits need radix passes.
			subjectDifference |= subject ^ firstSubject;
			objectDifference |= object ^ firstObject;
			predicateDifference |= predicate ^ firstPredicate;
			if (directlyOrdered) {
				final boolean explicit = (flags[event] & 1) != 0;
				final byte outgoingPlane = (byte) (explicit ? DIRECT_PLANE_EXPLICIT_OUT : DIRECT_PLANE_INFERRED_OUT);
				final byte incomingPlane = (byte) (explicit ? DIRECT_PLANE_EXPLICIT_IN : DIRECT_PLANE_INFERRED_IN);
				// Each event produces its outgoing subject row followed by its incoming object
				// row, so the generated sequence is sorted only if every such pair and every
				// boundary with the previous event's incoming row is nondecreasing.
				if (compareRow(subject, outgoingPlane, predicate, object, incomingPlane, predicate) > 0) {
					directlyOrdered = false;
				}
				if (directlyOrdered && event > 0) {
					final boolean previousExplicit = (flags[event - 1] & 1) != 0;
					final byte previousIncomingPlane = (byte) (previousExplicit
							? DIRECT_PLANE_EXPLICIT_IN
							: DIRECT_PLANE_INFERRED_IN);
					if (compareRow(objects[event - 1], previousIncomingPlane, predicates[event - 1], subject,
							outgoingPlane, predicate) > 0) {
						directlyOrdered = false;
					}
				}
			}
			// Every 64 events, once order is broken, the pass count is re-checked so an input
			// whose varying bits already need more than seven passes stops scanning early.
			if (!directlyOrdered && (event & 63) == 63 && eventRadixPasses(subjectDifference, objectDifference,
					predicateDifference, count) > MAX_EVENT_RADIX_PASSES) {
				return DIRECT_ROWS;
			}
		}
		if (directlyOrdered) {
			// Already-ordered rows skip sorting entirely but still go through deduplication.
			return DIRECT_ROWS_ORDERED;
		}
		// For example three varying 11-bit windows in subjects, two in objects and one in
		// predicates make six passes, which is within the limit of seven.
		return eventRadixPasses(subjectDifference, objectDifference, predicateDifference,
				count) <= MAX_EVENT_RADIX_PASSES ? EVENT_ORDINAL_RADIX : DIRECT_ROWS;
	}

	/**
	 * Totals the digit passes over subjects, objects and predicates at the digit width chosen for
	 * this event count; with 5000 events the width is 13 bits, and subjects varying only in their
	 * low 20 bits need two passes.
	 */
	private static int eventRadixPasses(final long subjectDifference, final long objectDifference,
			final long predicateDifference, final int eventCount) {
		final int radixBits = eventCount >= LARGE_RADIX_THRESHOLD ? LARGE_RADIX_BITS : SMALL_RADIX_BITS;
		return varyingRadixPasses(subjectDifference, radixBits) + varyingRadixPasses(objectDifference, radixBits)
				+ varyingRadixPasses(predicateDifference, radixBits);
	}

	/**
	 * Counts the digit windows that contain at least one varying bit; the top window covers only
	 * the bits left over, 9 bits at width 11 and 12 bits at width 13.
	 */
	private static int varyingRadixPasses(final long varyingBits, final int radixBits) {
		final int radixMask = (1 << radixBits) - 1;
		int passes = 0;
		for (int shift = 0; shift < Long.SIZE; shift += radixBits) {
			if (((varyingBits >>> shift) & radixMask) != 0) {
				passes++;
			}
		}
		return passes;
	}

	/**
	 * The histogram holds one int per bucket: 2048 × 4 = 8192 bytes below 4096 events, otherwise
	 * 8192 × 4 = 32768 bytes.
	 */
	private static long radixHistogramBytes(final int eventCount) {
		final int bits = eventCount >= LARGE_RADIX_THRESHOLD ? LARGE_RADIX_BITS : SMALL_RADIX_BITS;
		return (1L << bits) * Integer.BYTES;
	}

	private PendingTable buildPendingTable(final int sortStrategy) {
		if (sortStrategy == EVENT_ORDINAL_RADIX) {
			return buildPendingTableRadix();
		}
		// Every event yields exactly two rows; multiplyExact throws instead of wrapping when count
		// reaches 2^30.
		final int rows = Math.multiplyExact(count, 2);
		final long[] keys = new long[rows];
		final long[] rowPredicates = new long[rows];
		final byte[] planes = new byte[rows];
		final long firstKey = subjects[0];
		long keyDifference = 0;
		int row = 0;
		for (int event = 0; event < count; event++) {
			final long predicate = predicates[event];
			final long subject = subjects[event];
			final long object = objects[event];
			final boolean explicit = (flags[event] & 1) != 0;
			keys[row] = subject;
			rowPredicates[row] = predicate;
			planes[row] = (byte) (explicit ? DIRECT_PLANE_EXPLICIT_OUT : DIRECT_PLANE_INFERRED_OUT);
			// The key difference spans subjects and objects alike, so the MSD sort can skip
			// leading key bytes that every row shares.
			keyDifference |= subject ^ firstKey;
			row++;
			keys[row] = object;
			rowPredicates[row] = predicate;
			planes[row] = (byte) (explicit ? DIRECT_PLANE_EXPLICIT_IN : DIRECT_PLANE_INFERRED_IN);
			keyDifference |= object ^ firstKey;
			row++;
		}
		if (sortStrategy != DIRECT_ROWS_ORDERED) {
			sortRows(keys, rowPredicates, planes, rows, keyDifference);
		}
		// Deduplication only compares neighbours, so it depends on the rows being sorted or
		// already in order.
		final int unique = deduplicateRows(keys, rowPredicates, planes, rows);
		return finishPendingTable(keys, rowPredicates, planes, unique);
	}

	/**
	 * Sorts the key/plane/predicate row columns: introsort for small inputs, otherwise in-place MSD radix with an
	 * insertion-sort cutoff, seeded by the across-rows key difference so shared leading key bytes are skipped.
	 */
	private static void sortRows(final long[] keys, final long[] predicates, final byte[] planes, final int length,
			final long keyDifference) {
		// Fewer than two rows are already sorted.
		if (length < 2) {
			return;
		}
		if (length < MSD_RADIX_SORT_THRESHOLD) {
			introSortRows(keys, predicates, planes, 0, length);
			return;
		}
		// One 256-bucket histogram slice per digit, so a recursive call at a deeper digit never
		// overwrites the bucket ends its caller is still walking; bucketNext is only used before
		// recursing and can be shared.
		final int[] bucketEnds = new int[SORT_DIGITS * RADIX_SIZE];
		final int[] bucketNext = new int[RADIX_SIZE];
		// For example a key difference of 0x00000000_00FF1234 has 40 leading zeros, so sorting
		// starts at digit 5; when all keys are equal it starts at the plane digit.
		final int firstDigit = keyDifference == 0 ? PLANE_DIGIT
				: Long.numberOfLeadingZeros(keyDifference) >>> 3;
		msdRadixSortRows(keys, predicates, planes, 0, length, firstDigit, bucketEnds, bucketNext);
	}

	/**
	 * In-place MSD radix sort of rows[from, to) starting at the given digit: it counts the digit,
	 * permutes rows into their buckets by following displacement cycles, then recurses into each
	 * bucket with more than one row at the next digit.
	 */
	private static void msdRadixSortRows(final long[] keys, final long[] predicates, final byte[] planes,
			final int from, final int to, final int digit, final int[] bucketEnds, final int[] bucketNext) {
		int currentFrom = from;
		int currentDigit = digit;
		while (to - currentFrom > MSD_RADIX_LEAF_THRESHOLD && currentDigit < SORT_DIGITS) {
			// On reaching the predicate, every row in the range already shares key and plane, so
			// equal predicates mean identical rows and nothing remains to sort; otherwise shared
			// leading predicate bytes are skipped.
			if (currentDigit == PREDICATE_FIRST_DIGIT) {
				final long firstPredicate = predicates[currentFrom];
				long predicateDifference = 0;
				for (int i = currentFrom + 1; i < to; i++) {
					predicateDifference |= predicates[i] ^ firstPredicate;
				}
				if (predicateDifference == 0) {
					return;
				}
				currentDigit += Long.numberOfLeadingZeros(predicateDifference) >>> 3;
			}
			final int histogramOffset = currentDigit << RADIX_SHIFT;
			Arrays.fill(bucketEnds, histogramOffset, histogramOffset + RADIX_SIZE, 0);
			for (int i = currentFrom; i < to; i++) {
				bucketEnds[histogramOffset + rowDigit(keys[i], planes[i], predicates[i], currentDigit)]++;
			}
			int nonEmptyBuckets = 0;
			for (int bucket = 0; bucket < RADIX_SIZE; bucket++) {
				if (bucketEnds[histogramOffset + bucket] != 0) {
					nonEmptyBuckets++;
				}
			}
			// When every row has the same digit no permutation is needed, so the loop moves to the
			// next digit without recursing.
			if (nonEmptyBuckets == 1) {
				currentDigit++;
				continue;
			}
			// Converts counts into ranges: bucketNext becomes each bucket's next unfilled slot and
			// the histogram slice becomes each bucket's end.
			int position = currentFrom;
			for (int bucket = 0; bucket < RADIX_SIZE; bucket++) {
				final int bucketSize = bucketEnds[histogramOffset + bucket];
				bucketNext[bucket] = position;
				position += bucketSize;
				bucketEnds[histogramOffset + bucket] = position;
			}
			// Takes the row at a bucket's next unfilled slot and keeps swapping it into its target
			// bucket, carrying each displaced row on, until a row for the current bucket comes
			// back; every step fills one slot for good.
			for (int bucket = 0; bucket < RADIX_SIZE; bucket++) {
				final int bucketEnd = bucketEnds[histogramOffset + bucket];
				while (bucketNext[bucket] < bucketEnd) {
					int source = bucketNext[bucket];
					long key = keys[source];
					long predicate = predicates[source];
					byte plane = planes[source];
					int targetBucket = rowDigit(key, plane, predicate, currentDigit);
					while (targetBucket != bucket) {
						final int target = bucketNext[targetBucket]++;
						final long displacedKey = keys[target];
						final long displacedPredicate = predicates[target];
						final byte displacedPlane = planes[target];
						keys[target] = key;
						predicates[target] = predicate;
						planes[target] = plane;
						key = displacedKey;
						predicate = displacedPredicate;
						plane = displacedPlane;
						targetBucket = rowDigit(key, plane, predicate, currentDigit);
					}
					keys[source] = key;
					predicates[source] = predicate;
					planes[source] = plane;
					bucketNext[bucket]++;
				}
			}
			int bucketFrom = currentFrom;
			final int nextDigit = currentDigit + 1;
			for (int bucket = 0; bucket < RADIX_SIZE; bucket++) {
				final int bucketTo = bucketEnds[histogramOffset + bucket];
				if (bucketTo - bucketFrom > 1) {
					msdRadixSortRows(keys, predicates, planes, bucketFrom, bucketTo, nextDigit, bucketEnds,
							bucketNext);
				}
				bucketFrom = bucketTo;
			}
			// The loop repeats only for single-bucket digits; after a real split the buckets have
			// been handled recursively.
			return;
		}
		// Reaching digit 17 means every digit matched, so the rows in the range are identical and
		// need no sort.
		if (currentDigit < SORT_DIGITS && to - currentFrom > 1) {
			insertionSortRows(keys, predicates, planes, currentFrom, to);
		}
	}

	/**
	 * Digit 0 reads the key's top byte with a shift of 56; the plane maps through an XOR with the
	 * sign bit, so plane 0 lands in bucket 128 and plane 3 in bucket 131, matching the signed
	 * Byte.compare order used by compareRow.
	 */
	private static int rowDigit(final long key, final byte plane, final long predicate, final int digit) {
		if (digit < PLANE_DIGIT) {
			return (int) (key >>> ((PLANE_DIGIT - 1 - digit) << 3)) & RADIX_MASK;
		}
		if (digit == PLANE_DIGIT) {
			return (plane ^ Byte.MIN_VALUE) & RADIX_MASK;
		}
		final int predicateByte = digit - PREDICATE_FIRST_DIGIT;
		return (int) (predicate >>> ((Long.BYTES - 1 - predicateByte) << 3)) & RADIX_MASK;
	}

	/** Collapses adjacent duplicate (key, plane, predicate) rows, compacting the columns in place. */
	private static int deduplicateRows(final long[] keys, final long[] predicates, final byte[] planes,
			final int length) {
		// An empty table has no rows to keep.
		if (length == 0) {
			return 0;
		}
		int unique = 1;
		long previousKey = keys[0];
		long previousPredicate = predicates[0];
		byte previousPlane = planes[0];
		for (int i = 1; i < length; i++) {
			final long key = keys[i];
			final long predicate = predicates[i];
			final byte plane = planes[i];
			if (key != previousKey || predicate != previousPredicate || plane != previousPlane) {
				// Rows are written back only after the first duplicate, when the write position
				// falls behind the read position.
				if (unique != i) {
					keys[unique] = key;
					predicates[unique] = predicate;
					planes[unique] = plane;
				}
				unique++;
				previousKey = key;
				previousPredicate = predicate;
				previousPlane = plane;
			}
		}
		return unique;
	}

	/**
	 * In-place introsort over rows: median-of-three quicksort with a heap fallback once recursion exceeds
	 * 2 * floor(log2(length)), finished by an insertion sort over the small partitions.
	 */
	private static void introSortRows(final long[] keys, final long[] predicates, final byte[] planes, final int from,
			final int to) {
		final int length = to - from;
		// For 1000 rows floor(log2) is 9, giving a depth limit of 18 before heap sort takes over.
		final int depthLimit = 2 * (31 - Integer.numberOfLeadingZeros(length));
		introSortRows(keys, predicates, planes, from, to, depthLimit);
		// Partitions left at 32 rows or fewer are unsorted but already in their final region, so
		// one insertion sort over the whole range moves each row only a short distance.
		insertionSortRows(keys, predicates, planes, from, to);
	}

	private static void introSortRows(final long[] keys, final long[] predicates, final byte[] planes, int from,
			int to, int depthLimit) {
		// Partitions around a median-of-three pivot, recurses into the smaller side and loops on
		// the larger one, which keeps the recursion depth logarithmic.
		while (to - from > INSERTION_SORT_THRESHOLD) {
			if (depthLimit-- == 0) {
				heapSortRows(keys, predicates, planes, from, to);
				return;
			}
			final int middle = (from + to) >>> 1;
			final int pivotIndex = medianRow(keys, predicates, planes, from, middle, to - 1);
			final long pivotKey = keys[pivotIndex];
			final long pivotPredicate = predicates[pivotIndex];
			final byte pivotPlane = planes[pivotIndex];
			int left = from;
			int right = to - 1;
			while (left <= right) {
				while (compareRow(keys[left], planes[left], predicates[left], pivotKey, pivotPlane,
						pivotPredicate) < 0) {
					left++;
				}
				while (compareRow(keys[right], planes[right], predicates[right], pivotKey, pivotPlane,
						pivotPredicate) > 0) {
					right--;
				}
				if (left <= right) {
					swapRows(keys, predicates, planes, left++, right--);
				}
			}
			// Scanning stops at rows equal to the pivot on both sides, so runs of duplicates are
			// split evenly instead of sending all of them to one side.
			if (right - from < to - left) {
				introSortRows(keys, predicates, planes, from, right + 1, depthLimit);
				from = left;
			} else {
				introSortRows(keys, predicates, planes, left, to, depthLimit);
				to = right + 1;
			}
		}
	}

	private static void insertionSortRows(final long[] keys, final long[] predicates, final byte[] planes,
			final int from, final int to) {
		// Shifts larger rows one place right and drops the held row into the gap, so equal rows
		// keep their relative order.
		for (int i = from + 1; i < to; i++) {
			final long key = keys[i];
			final long predicate = predicates[i];
			final byte plane = planes[i];
			int insertion = i;
			while (insertion > from && compareRow(keys[insertion - 1], planes[insertion - 1],
					predicates[insertion - 1], key, plane, predicate) > 0) {
				keys[insertion] = keys[insertion - 1];
				predicates[insertion] = predicates[insertion - 1];
				planes[insertion] = planes[insertion - 1];
				insertion--;
			}
			keys[insertion] = key;
			predicates[insertion] = predicate;
			planes[insertion] = plane;
		}
	}

	/**
	 * Returns the index of the row that lies between the other two in row order.
	 */
	private static int medianRow(final long[] keys, final long[] predicates, final byte[] planes, final int firstIndex,
			final int secondIndex, final int thirdIndex) {
		return compareRowsAt(keys, predicates, planes, firstIndex,
				secondIndex) < 0
						? compareRowsAt(keys, predicates, planes, secondIndex, thirdIndex) < 0
								? secondIndex
								: compareRowsAt(keys, predicates, planes, firstIndex, thirdIndex) < 0 ? thirdIndex
										: firstIndex
						: compareRowsAt(keys, predicates, planes, firstIndex, thirdIndex) < 0 ? firstIndex
								: compareRowsAt(keys, predicates, planes, secondIndex, thirdIndex) < 0 ? thirdIndex
										: secondIndex;
	}

	private static int compareRowsAt(final long[] keys, final long[] predicates, final byte[] planes,
			final int leftIndex, final int rightIndex) {
		return compareRow(keys[leftIndex], planes[leftIndex], predicates[leftIndex], keys[rightIndex],
				planes[rightIndex], predicates[rightIndex]);
	}

	private static int compareRow(final long leftKey, final byte leftPlane, final long leftPredicate,
			final long rightKey, final byte rightPlane, final long rightPredicate) {
		// Rows order by unsigned key, then plane, then unsigned predicate; the radix paths and
		// PendingTable searches all use this same order.
		int cmp = Long.compareUnsigned(leftKey, rightKey);
		if (cmp != 0) {
			return cmp;
		}
		cmp = Byte.compare(leftPlane, rightPlane);
		if (cmp != 0) {
			return cmp;
		}
		return Long.compareUnsigned(leftPredicate, rightPredicate);
	}

	/**
	 * Max-heap sort over columns rows[from, to); only reached after introsort's depth budget is spent.
	 */
	private static void heapSortRows(final long[] keys, final long[] predicates, final byte[] planes, final int from,
			final int to) {
		// Builds a max-heap over the range, then repeatedly swaps the maximum to the end and sifts
		// the new root down over the shrinking heap.
		final int length = to - from;
		for (int parent = (length >>> 1) - 1; parent >= 0; parent--) {
			siftDownRows(keys, predicates, planes, from, parent, length);
		}
		for (int end = length - 1; end > 0; end--) {
			swapRows(keys, predicates, planes, from, from + end);
			siftDownRows(keys, predicates, planes, from, 0, end);
		}
	}

	private static void siftDownRows(final long[] keys, final long[] predicates, final byte[] planes, final int base,
			int parent, final int length) {
		// The sifting row is held in locals and written once at its final slot instead of being
		// swapped at each level.
		final long key = keys[base + parent];
		final long predicate = predicates[base + parent];
		final byte plane = planes[base + parent];
		while (true) {
			int child = (parent << 1) + 1;
			if (child >= length) {
				break;
			}
			if (child + 1 < length && compareRowsAt(keys, predicates, planes, base + child, base + child + 1) < 0) {
				child++;
			}
			if (compareRow(key, plane, predicate, keys[base + child], planes[base + child],
					predicates[base + child]) >= 0) {
				break;
			}
			keys[base + parent] = keys[base + child];
			predicates[base + parent] = predicates[base + child];
			planes[base + parent] = planes[base + child];
			parent = child;
		}
		keys[base + parent] = key;
		predicates[base + parent] = predicate;
		planes[base + parent] = plane;
	}

	private static void swapRows(final long[] keys, final long[] predicates, final byte[] planes, final int a,
			final int b) {
		// The three columns are swapped together so each row stays intact.
		long longValue = keys[a];
		keys[a] = keys[b];
		keys[b] = longValue;
		longValue = predicates[a];
		predicates[a] = predicates[b];
		predicates[b] = longValue;
		final byte byteValue = planes[a];
		planes[a] = planes[b];
		planes[b] = byteValue;
	}

	/**
	 * LSD radix sort of event ordinals: events are first sorted stably by predicate, split stably
	 * by plane, then stably sorted by subject for outgoing rows and by object for incoming rows,
	 * leaving each direction ordered by key, plane and predicate for mergeDirections.
	 */
	private PendingTable buildPendingTableRadix() {
		final int radixBits = count >= LARGE_RADIX_THRESHOLD ? LARGE_RADIX_BITS : SMALL_RADIX_BITS;
		final int radixSize = 1 << radixBits;
		final int radixMask = radixSize - 1;
		final int[] orderBuffer = new int[count];
		final int[] scratchBuffer = new int[count];
		final int[] incomingBuffer = new int[count];
		int explicitCount = 0;
		for (int event = 0; event < count; event++) {
			// Bit 0 is 1 for explicit events, so the sum counts them and fixes where inferred
			// events start in each direction.
			explicitCount += flags[event] & 1;
		}
		/*
		 * Reuse one histogram for all field/radix passes.
		 */
		final int[] histogram = new int[radixSize];
		final int[] predicateOrder = radixSortUnsignedSequential(orderBuffer, scratchBuffer, predicates, histogram,
				radixBits, radixMask);
		// The predicate result occupies one of the two shared buffers, so the split writes into
		// the other and the incoming order gets its own buffer.
		final int[] outgoing = predicateOrder == orderBuffer ? scratchBuffer : orderBuffer;
		int[] incoming = incomingBuffer;
		partitionDirections(predicateOrder, outgoing, incoming, explicitCount);
		// Once split, the predicate order is no longer needed, so its buffer serves as the subject
		// sort's scratch.
		final int[] initialTarget = outgoing == orderBuffer ? scratchBuffer : orderBuffer;
		final int[] subjectOrder = radixSortUnsigned(outgoing, initialTarget, subjects, histogram, radixBits,
				radixMask);
		// The object sort must not overwrite the finished subject order, so it uses whichever
		// shared buffer does not hold it.
		final int[] incomingScratch = subjectOrder == orderBuffer ? scratchBuffer : orderBuffer;
		final int[] objectOrder = radixSortUnsigned(incoming, incomingScratch, objects, histogram, radixBits,
				radixMask);
		return mergeDirections(subjectOrder, objectOrder);
	}

	/**
	 * Splits predicate order into the outgoing and incoming directions, placing explicit and inferred events in
	 * their plane order without changing relative order.
	 */
	private void partitionDirections(final int[] predicateOrder, final int[] outgoing, final int[] incoming,
			final int explicitCount) {
		// Counting split that writes each event, in predicate order, into the explicit or inferred
		// region of both direction arrays; explicit planes are lower in both directions, so
		// explicit regions start at 0 and inferred regions start at explicitCount.
		final byte outgoingExplicit = (byte) DIRECT_PLANE_EXPLICIT_OUT;
		final byte outgoingInferred = (byte) DIRECT_PLANE_INFERRED_OUT;
		final byte incomingExplicit = (byte) DIRECT_PLANE_EXPLICIT_IN;
		final byte incomingInferred = (byte) DIRECT_PLANE_INFERRED_IN;
		final int inferredCount = count - explicitCount;
		final boolean outgoingExplicitFirst = Byte.compare(outgoingExplicit, outgoingInferred) < 0;
		final boolean incomingExplicitFirst = Byte.compare(incomingExplicit, incomingInferred) < 0;
		int outgoingExplicitPosition = outgoingExplicitFirst ? 0 : inferredCount;
		int outgoingInferredPosition = outgoingExplicitFirst ? explicitCount : 0;
		int incomingExplicitPosition = incomingExplicitFirst ? 0 : inferredCount;
		int incomingInferredPosition = incomingExplicitFirst ? explicitCount : 0;
		for (final int event : predicateOrder) {
			if ((flags[event] & 1) != 0) {
				outgoing[outgoingExplicitPosition++] = event;
				incoming[incomingExplicitPosition++] = event;
			} else {
				outgoing[outgoingInferredPosition++] = event;
				incoming[incomingInferredPosition++] = event;
			}
		}
	}

	/**
	 * Sorts event ordinals 0 to length - 1 by keys without reading source first, since the first
	 * pass places ordinals straight into scratch or writes the identity order.
	 */
	private static int[] radixSortUnsignedSequential(int[] source, int[] scratch, final long[] keys,
			int[] histogram, final int radixBits, final int radixMask) {
		final int length = source.length;
		// A single event needs no sort but its order must still be initialised to ordinal 0.
		if (length < 2) {
			if (length == 1) {
				source[0] = 0;
			}
			return source;
		}
		final long first = keys[0];
		long varyingBits = 0;
		int minDigit = radixMask;
		int maxDigit = 0;
		for (int event = 0; event < length; event++) {
			final long value = keys[event];
			varyingBits |= first ^ value;
			final int digit = (int) value & radixMask;
			histogram[digit]++;
			if (digit < minDigit) {
				minDigit = digit;
			}
			if (digit > maxDigit) {
				maxDigit = digit;
			}
		}
		// When the low digit is the same for every event the pass is skipped and the identity
		// order is written instead.
		if (minDigit != maxDigit) {
			prefixStarts(histogram, minDigit, maxDigit);
			for (int event = 0; event < length; event++) {
				scratch[histogram[(int) keys[event] & radixMask]++] = event;
			}
			final int[] swap = source;
			source = scratch;
			scratch = swap;
		} else {
			for (int event = 0; event < length; event++) {
				source[event] = event;
			}
		}
		// Only the buckets between the smallest and largest digit were touched, so only that range
		// needs clearing.
		Arrays.fill(histogram, minDigit, maxDigit + 1, 0);
		return radixSortRemainingUnsigned(source, scratch, keys, histogram, radixBits, radixMask, varyingBits);
	}

	/**
	 * Stably sorts an existing order by keys[event] without changing the order among equal keys,
	 * which preserves the plane and predicate order established earlier.
	 */
	private static int[] radixSortUnsigned(int[] source, int[] scratch, final long[] keys, int[] histogram,
			final int radixBits, final int radixMask) {
		final int length = source.length;
		if (length < 2) {
			return source;
		}
		final long first = keys[source[0]];
		long varyingBits = 0;
		int minDigit = radixMask;
		int maxDigit = 0;
		for (int i = 0; i < length; i++) {
			final long value = keys[source[i]];
			varyingBits |= first ^ value;
			final int digit = (int) value & radixMask;
			histogram[digit]++;
			if (digit < minDigit) {
				minDigit = digit;
			}
			if (digit > maxDigit) {
				maxDigit = digit;
			}
		}
		// A constant low digit leaves the incoming order untouched, so no copy is made.
		if (minDigit != maxDigit) {
			prefixStarts(histogram, minDigit, maxDigit);
			for (int i = 0; i < length; i++) {
				final int event = source[i];
				scratch[histogram[(int) keys[event] & radixMask]++] = event;
			}
			final int[] swap = source;
			source = scratch;
			scratch = swap;
		}
		Arrays.fill(histogram, minDigit, maxDigit + 1, 0);
		return radixSortRemainingUnsigned(source, scratch, keys, histogram, radixBits, radixMask, varyingBits);
	}

	/**
	 * Runs the remaining LSD passes from the second digit window up, skipping windows with no
	 * varying bits because a stable pass over a constant digit would not move anything; source and
	 * scratch swap after every pass and the returned array holds the final order.
	 */
	private static int[] radixSortRemainingUnsigned(int[] source, int[] scratch, final long[] keys, final int[] histogram,
			final int radixBits, final int radixMask, final long varyingBits) {
		final int length = source.length;
		for (int shift = radixBits; shift < Long.SIZE; shift += radixBits) {
			if (((varyingBits >>> shift) & radixMask) == 0) {
				continue;
			}
			int minDigit = radixMask;
			int maxDigit = 0;
			for (int i = 0; i < length; i++) {
				// The unsigned shift makes the top window read the sign bit as an ordinary bit, so
				// the final order is unsigned.
				final int digit = (int) (keys[source[i]] >>> shift) & radixMask;
				histogram[digit]++;
				if (digit < minDigit) {
					minDigit = digit;
				}
				if (digit > maxDigit) {
					maxDigit = digit;
				}
			}
			prefixStarts(histogram, minDigit, maxDigit);
			for (int i = 0; i < length; i++) {
				final int event = source[i];
				final int digit = (int) (keys[event] >>> shift) & radixMask;
				scratch[histogram[digit]++] = event;
			}
			final int[] swap = source;
			source = scratch;
			scratch = swap;
			Arrays.fill(histogram, minDigit, maxDigit + 1, 0);
		}
		return source;
	}

	/**
	 * Turns counts into starting offsets over [minDigit, maxDigit]; counts of 2 at digit 3 and 1
	 * at digit 5 become starts of 0 at digit 3, 2 at digit 4 and 2 at digit 5.
	 */
	private static void prefixStarts(final int[] histogram, final int minDigit, final int maxDigit) {
		int position = 0;
		for (int digit = minDigit; digit <= maxDigit; digit++) {
			final int occurrences = histogram[digit];
			histogram[digit] = position;
			position += occurrences;
		}
	}

	/**
	 * Merges the sorted outgoing and incoming streams into one sorted row set, taking outgoing
	 * rows first on ties; it reads the first entry of each stream, so count must be at least 1,
	 * which the radix strategy guarantees by needing 512 events.
	 */
	private PendingTable mergeDirections(final int[] outgoing, final int[] incoming) {
		final int tokens = Math.multiplyExact(count, 2);
		final long[] keys = new long[tokens];
		final long[] preds = new long[tokens];
		final byte[] planes = new byte[tokens];
		final byte outgoingExplicit = (byte) DIRECT_PLANE_EXPLICIT_OUT;
		final byte outgoingInferred = (byte) DIRECT_PLANE_INFERRED_OUT;
		final byte incomingExplicit = (byte) DIRECT_PLANE_EXPLICIT_IN;
		final byte incomingInferred = (byte) DIRECT_PLANE_INFERRED_IN;
		int outgoingIndex = 0;
		int incomingIndex = 0;
		int outgoingEvent = outgoing[0];
		int incomingEvent = incoming[0];
		long outgoingKey = subjects[outgoingEvent];
		long incomingKey = objects[incomingEvent];
		long outgoingPredicate = predicates[outgoingEvent];
		long incomingPredicate = predicates[incomingEvent];
		byte outgoingPlane = (flags[outgoingEvent] & 1) != 0 ? outgoingExplicit : outgoingInferred;
		byte incomingPlane = (flags[incomingEvent] & 1) != 0 ? incomingExplicit : incomingInferred;
		int unique = 0;
		// Because output rows are produced in sorted order, equal rows arrive back to back and
		// appendUnique only has to compare with the last row written.
		while (outgoingIndex < count && incomingIndex < count) {
			final int comparison = compareRows(outgoingKey, outgoingPlane, outgoingPredicate, incomingKey,
					incomingPlane, incomingPredicate);
			if (comparison <= 0) {
				unique = appendUnique(keys, preds, planes, unique, outgoingKey, outgoingPredicate, outgoingPlane);
				outgoingIndex++;
				if (outgoingIndex < count) {
					outgoingEvent = outgoing[outgoingIndex];
					outgoingKey = subjects[outgoingEvent];
					outgoingPredicate = predicates[outgoingEvent];
					outgoingPlane = (flags[outgoingEvent] & 1) != 0 ? outgoingExplicit : outgoingInferred;
				}
			} else {
				unique = appendUnique(keys, preds, planes, unique, incomingKey, incomingPredicate, incomingPlane);
				incomingIndex++;
				if (incomingIndex < count) {
					incomingEvent = incoming[incomingIndex];
					incomingKey = objects[incomingEvent];
					incomingPredicate = predicates[incomingEvent];
					incomingPlane = (flags[incomingEvent] & 1) != 0 ? incomingExplicit : incomingInferred;
				}
			}
		}
		// Whichever stream remains after the other is exhausted is copied out, still passing
		// through the duplicate check.
		while (outgoingIndex < count) {
			unique = appendUnique(keys, preds, planes, unique, outgoingKey, outgoingPredicate, outgoingPlane);
			outgoingIndex++;
			if (outgoingIndex < count) {
				outgoingEvent = outgoing[outgoingIndex];
				outgoingKey = subjects[outgoingEvent];
				outgoingPredicate = predicates[outgoingEvent];
				outgoingPlane = (flags[outgoingEvent] & 1) != 0 ? outgoingExplicit : outgoingInferred;
			}
		}
		while (incomingIndex < count) {
			unique = appendUnique(keys, preds, planes, unique, incomingKey, incomingPredicate, incomingPlane);
			incomingIndex++;
			if (incomingIndex < count) {
				incomingEvent = incoming[incomingIndex];
				incomingKey = objects[incomingEvent];
				incomingPredicate = predicates[incomingEvent];
				incomingPlane = (flags[incomingEvent] & 1) != 0 ? incomingExplicit : incomingInferred;
			}
		}
		return finishPendingTable(keys, preds, planes, unique);
	}

	/**
	 * Same ordering as compareRow, so merging matches the order produced by the comparison and MSD
	 * paths.
	 */
	private static int compareRows(final long leftKey, final byte leftPlane, final long leftPredicate,
			final long rightKey, final byte rightPlane, final long rightPredicate) {
		int comparison = Long.compareUnsigned(leftKey, rightKey);
		if (comparison != 0) {
			return comparison;
		}
		comparison = Byte.compare(leftPlane, rightPlane);
		return comparison != 0 ? comparison : Long.compareUnsigned(leftPredicate, rightPredicate);
	}

	private static int appendUnique(final long[] keys, final long[] predicates, final byte[] planes, final int unique,
			final long key, final long predicate, final byte plane) {
		// A row identical to the last written row is dropped and the write position stays the
		// same.
		if (unique != 0 && keys[unique - 1] == key && predicates[unique - 1] == predicate
				&& planes[unique - 1] == plane) {
			return unique;
		}
		keys[unique] = key;
		predicates[unique] = predicate;
		planes[unique] = plane;
		return unique + 1;
	}

	private static PendingTable finishPendingTable(final long[] keys, final long[] predicates,
			final byte[] planes, final int unique) {
		// Copies are made only when fewer than a third of the slots are used; for example 600
		// unique rows in a 2000-slot table give 1800 < 2000 and are trimmed, while 700 rows keep
		// the original arrays.
		if ((long) unique * 3 < keys.length) {
			return new PendingTable(Arrays.copyOf(keys, unique), Arrays.copyOf(predicates, unique),
					Arrays.copyOf(planes, unique), unique);
		}
		return new PendingTable(keys, predicates, planes, unique);
	}

	/** Discards all accumulated events and releases the PENDING bytes. */
	void reset() {
		// Any asynchronous capture is aborted first, which waits for its submitted batches before
		// the rest of the state is cleared.
		if (asyncCapture != null) {
			final AsyncCapture capture = asyncCapture;
			asyncCapture = null;
			capture.abort();
		}
		begun = false;
		overflowed = false;
		transactionDirty.set(false);
		resolvedSelectedPredicates = null;
		releaseArrays();
		releaseMetadata();
	}

	/**
	 * Sealed, sorted pending direct-adjacency table: columns sorted by {@code (rawKey, plane, rawPredicateId)}, with
	 * duplicate rows removed.
	 */
	static final class PendingTable {
		/**
		 * Columns share one index; only the first size entries are rows, and the arrays may be
		 * longer.
		 */
		private final long[] rawKeys;
		private final long[] rawPredicates;
		private final byte[] planes;

		private final int size;
		/**
		 * Rows are sorted by unsigned key, so the first and last keys bound every key in the
		 * table.
		 */
		private final long minRawKey;
		private final long maxRawKey;
		/**
		 * Bit p is set when some row has plane p, letting lookups reject a plane no row uses
		 * without searching.
		 */
		private final int planeMask;

		/**
		 * Set by the sealed delta that owns the table to its committed revision.
		 */
		private long revision;

		PendingTable(final long[] rawKeys, final long[] rawPredicates, final byte[] planes) {
			this(rawKeys, rawPredicates, planes, rawKeys.length);
		}

		PendingTable(final long[] rawKeys, final long[] rawPredicates, final byte[] planes, final int size) {
			// The columns may be longer than size but never shorter.
			if (size < 0 || size > rawKeys.length || size > rawPredicates.length || size > planes.length) {
				throw new IllegalArgumentException("pending-table size exceeds column bounds: " + size);
			}
			this.rawKeys = rawKeys;
			this.rawPredicates = rawPredicates;
			this.planes = planes;
			this.size = size;
			int mask = 0;
			for (int i = 0; i < size; i++) {
				mask |= 1 << planes[i];
			}
			this.planeMask = mask;
			this.minRawKey = size == 0 ? 0L : rawKeys[0];
			this.maxRawKey = size == 0 ? 0L : rawKeys[size - 1];
		}

		void stampRevision(final long revision) {
			this.revision = revision;
		}

		long revision() {
			return revision;
		}

		long rowCount() {
			return size;
		}

		/** Binary search of one exact (key, plane, predicate) point. */
		boolean touches(final long rawKey, final int plane, final long rawPredicateId) {
			// Rejects by plane mask and unsigned key range before searching, then binary searches
			// with the same key, plane and predicate order the table was sorted by.
			if (size == 0 || (planeMask & (1 << plane)) == 0) {
				return false;
			}
			if (Long.compareUnsigned(rawKey, minRawKey) < 0 || Long.compareUnsigned(rawKey, maxRawKey) > 0) {
				return false;
			}
			int low = 0;
			int high = size - 1;
			while (low <= high) {
				final int mid = (low + high) >>> 1;
				final int cmp = compareRow(mid, rawKey, plane, rawPredicateId);
				if (cmp < 0) {
					low = mid + 1;
				} else if (cmp > 0) {
					high = mid - 1;
				} else {
					return true;
				}
			}
			return false;
		}

		/**
		 * Binary search of the first row of a whole (key, plane) group. Returns {@code false} only when no row with
		 * this (key, plane) exists in the table.
		 */
		boolean touchesNode(final long rawKey, final int plane) {
			// Searches for predicate 0, the smallest unsigned predicate; on a miss, low ends at
			// the first row not below (key, plane, 0), which is the group's first row when the
			// group exists.
			if (size == 0 || (planeMask & (1 << plane)) == 0) {
				return false;
			}
			if (Long.compareUnsigned(rawKey, minRawKey) < 0 || Long.compareUnsigned(rawKey, maxRawKey) > 0) {
				return false;
			}
			int low = 0;
			int high = size - 1;
			while (low <= high) {
				final int mid = (low + high) >>> 1;
				final int cmp = compareRow(mid, rawKey, plane, 0L);
				if (cmp < 0) {
					low = mid + 1;
				} else if (cmp > 0) {
					high = mid - 1;
				} else {
					return true;
				}
			}
			return low < size && rawKeys[low] == rawKey && planes[low] == plane;
		}

		/**
		 * Planes are compared as ints, which gives the same result as the byte comparison used
		 * when sorting because the stored plane codes are 0 to 3.
		 */
		private int compareRow(final int index, final long rawKey, final int plane, final long rawPredicateId) {
			int cmp = Long.compareUnsigned(rawKeys[index], rawKey);
			if (cmp != 0) {
				return cmp;
			}
			cmp = Integer.compare(planes[index], plane);
			if (cmp != 0) {
				return cmp;
			}
			return Long.compareUnsigned(rawPredicates[index], rawPredicateId);
		}
	}

	/**
	 * Owns the replay capture plus, after sealing, exclusive ownership of the sorted pending-table arrays and their
	 * PENDING reservation.
	 */
	static final class SealedDirectDelta implements AutoCloseable, AdjacencyDelta {
		/**
		 * Completed once publication of this delta has finished; releases the retained metadata charge.
		 */
		final CompletableFuture<Void> publication = new CompletableFuture<>();
		/**
		 * A 256-byte PENDING charge released by close, or once publication completes after
		 * retainPublication moves it off the delta.
		 */
		private LmdbAdjacencyMemoryAccount.Charge metadataCharge;

		/**
		 * Null for the overflowed and empty sentinels and for coalesced unions.
		 */
		private final LmdbAdjacencyMemoryAccount account;
		private final long revision;

		final long[] subjects;
		final long[] predicates;
		final long[] objects;
		final long[] contexts;
		final byte[] flags;
		final int eventCount;

		private final PendingTable pending;
		private final boolean overflowed;
		private final long[] resolvedSelectedPredicates;

		/**
		 * Guarded by this object's lock so that close and releasePayload racing on different
		 * threads release the bytes only once.
		 */
		private long chargedBytes;

		private SealedDirectDelta(final LmdbAdjacencyMemoryAccount account, final long revision, final long[] subjects,
				final long[] predicates, final long[] objects, final long[] contexts, final byte[] flags,
				final int eventCount, final PendingTable pending, final long chargedBytes,
				final long[] resolvedSelectedPredicates) {
			this.account = account;
			this.revision = revision;
			this.subjects = subjects;
			this.predicates = predicates;
			this.objects = objects;
			this.contexts = contexts;
			this.flags = flags;
			this.eventCount = eventCount;
			this.pending = pending;
			this.overflowed = false;
			this.resolvedSelectedPredicates = resolvedSelectedPredicates;
			this.chargedBytes = chargedBytes;
			// The table carries the revision so readers holding only the table know which commit
			// it belongs to.
			if (pending != null) {
				pending.stampRevision(revision);
			}
		}

		/**
		 * Sentinels hold no events, no table, no account and no charge.
		 */
		private SealedDirectDelta(final long revision, final boolean overflowed) {
			this.account = null;
			this.revision = revision;
			this.subjects = new long[0];
			this.predicates = new long[0];
			this.objects = new long[0];
			this.contexts = new long[0];
			this.flags = new byte[0];
			this.eventCount = 0;
			this.pending = null;
			this.overflowed = overflowed;
			resolvedSelectedPredicates = null;
			this.chargedBytes = 0;
		}

		static SealedDirectDelta overflowed(final long revision) {
			return new SealedDirectDelta(revision, true);
		}

		static SealedDirectDelta empty(final long revision) {
			return new SealedDirectDelta(revision, false);
		}

		/**
		 * Concatenates the events of the given parts into one unaccounted delta without a pending table, taking the
		 * revision of the last part. Selected-predicate coverage is the unsigned union of the parts' coverage, kept
		 * only when every part captured coverage.
		 */
		static SealedDirectDelta coalesce(final List<SealedDirectDelta> parts) {
			// Parts must be non-empty because the last one supplies the revision; events are
			// concatenated in list order, and an overflowed part is refused because its events
			// were dropped.
			int events = 0;
			boolean coverage = true;
			for (final SealedDirectDelta part : parts) {
				if (part.overflowed) {
					throw new IllegalArgumentException("an overflowed delta cannot be coalesced");
				}
				events = Math.addExact(events, part.eventCount);
				coverage &= part.hasCapturedCoverage();
			}
			final long[] subjects = new long[events];
			final long[] predicates = new long[events];
			final long[] objects = new long[events];
			final long[] contexts = new long[events];
			final byte[] flags = new byte[events];
			// Coverage starts as an empty array only when every part captured coverage; a single
			// part without coverage leaves the union null.
			long[] selected = coverage ? new long[0] : null;
			int at = 0;
			for (final SealedDirectDelta part : parts) {
				System.arraycopy(part.subjects, 0, subjects, at, part.eventCount);
				System.arraycopy(part.predicates, 0, predicates, at, part.eventCount);
				System.arraycopy(part.objects, 0, objects, at, part.eventCount);
				System.arraycopy(part.contexts, 0, contexts, at, part.eventCount);
				System.arraycopy(part.flags, 0, flags, at, part.eventCount);
				at += part.eventCount;
				if (coverage) {
					selected = unionUnsigned(selected, part.resolvedSelectedPredicates);
				}
			}
			return new SealedDirectDelta(null, parts.get(parts.size() - 1).revision, subjects, predicates, objects,
					contexts, flags, events, null, 0L, selected);
		}

		/**
		 * Appends right to left, sorts unsigned and removes repeats; left {1, 5} with right {5, 2}
		 * gives {1, 2, 5}, and a null or empty right returns left as it is.
		 */
		private static long[] unionUnsigned(final long[] left, final long[] right) {
			if (right == null || right.length == 0) {
				return left;
			}
			final long[] merged = Arrays.copyOf(left, left.length + right.length);
			System.arraycopy(right, 0, merged, left.length, right.length);
			sortUnsigned(merged);
			int distinct = 0;
			for (int i = 0; i < merged.length; i++) {
				if (i == 0 || merged[i] != merged[i - 1]) {
					merged[distinct++] = merged[i];
				}
			}
			return Arrays.copyOf(merged, distinct);
		}

		/**
		 * Flipping the sign bit maps unsigned order onto signed order, so 0xFFFFFFFFFFFFFFFF
		 * becomes Long.MAX_VALUE and sorts last; the second loop restores the original values.
		 */
		private static void sortUnsigned(final long[] values) {
			for (int i = 0; i < values.length; i++) {
				values[i] ^= Long.MIN_VALUE;
			}
			Arrays.sort(values);
			for (int i = 0; i < values.length; i++) {
				values[i] ^= Long.MIN_VALUE;
			}
		}

		private SealedDirectDelta accountMetadata(final LmdbAdjacencyMemoryAccount memory) {
			// If the metadata cannot be charged the delta frees its payload and is replaced by an
			// overflowed sentinel.
			metadataCharge = memory.tryCharge(LmdbAdjacencyMemoryAccount.MemoryKind.PENDING, 256);
			if (metadataCharge == null) {
				close();
				return overflowed(revision);
			}
			return this;
		}

		/**
		 * Moves the metadata charge off the delta so close no longer releases it; the charge is
		 * released when the publication future completes, normally or exceptionally.
		 */
		CompletableFuture<Void> retainPublication() {
			final LmdbAdjacencyMemoryAccount.Charge retained = metadataCharge;
			metadataCharge = null;
			if (retained != null) {
				publication.whenComplete((ignored, failure) -> retained.close());
			}
			return publication;
		}

		void releasePayload() {
			final long released;
			// The charge is taken and zeroed under the lock and released outside it, so a second
			// call finds zero and releases nothing.
			synchronized (this) {
				released = chargedBytes;
				chargedBytes = 0;
			}
			if (released > 0) {
				account.release(LmdbAdjacencyMemoryAccount.MemoryKind.PENDING, released);
			}
		}

		@Override
		public long revision() {
			return revision;
		}

		@Override
		public boolean overflowed() {
			return overflowed;
		}

		@Override
		public boolean empty() {
			return isEmpty();
		}

		@Override
		public long bytes() {
			// Counts 33 bytes per event for the five event columns and ignores the pending table.
			return overflowed ? 0L : (long) eventCount * (Long.BYTES * 4 + Byte.BYTES);
		}

		@Override
		public Object pending() {
			return pending;
		}

		@Override
		public void releaseRows() {
			close();
		}

		boolean isOverflowed() {
			return overflowed;
		}

		boolean isEmpty() {
			return !overflowed && eventCount == 0;
		}

		/** Sorted pending-table form handed to readers; null for the sentinels and for coalesced unions. */
		PendingTable pendingTable() {
			// Readers use this table for point and node lookups; the sentinels and coalesced
			// deltas return null.
			return pending;
		}

		boolean hasCapturedCoverage() {
			return resolvedSelectedPredicates != null;
		}

		long[] resolvedSelectedPredicates() {
			// Without captured coverage an empty array is returned, so hasCapturedCoverage is
			// needed to tell no coverage from empty coverage.
			return resolvedSelectedPredicates == null ? new long[0] : resolvedSelectedPredicates;
		}

		boolean explicitOf(final int event) {
			return (flags[event] & 1) != 0;
		}

		boolean addOf(final int event) {
			return (flags[event] & 2) != 0;
		}

		@Override
		public void close() {
			// Releases the payload first and then the metadata charge; both steps clear their
			// fields, so calling close again releases nothing more.
			releasePayload();
			final LmdbAdjacencyMemoryAccount.Charge charge;
			synchronized (this) {
				charge = metadataCharge;
				metadataCharge = null;
			}
			if (charge != null) {
				charge.close();
			}
		}
	}
}
