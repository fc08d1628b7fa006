/*
 * Bounds and drains the value-id retirement hints that writers publish, and hands them to a
 * Processor in fixed-size batches on a background worker. admit reserves byte and candidate
 * budget, waiting on a backlog gate or spilling a queued set when needed. Each writer's Candidates
 * set buffers ids in memory segments or a UUID-named stream file; published and rollback move its
 * committed boundary, and complete queues it for the worker, which acknowledges it and then
 * releases its reservation. One ReentrantLock guards the counters, the producer map and the queue,
 * while file I/O runs outside it. Shutdown runs stopAndAwait, prepareSpool and finishSpool, and
 * the constructor recovers the resulting manifest.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.LongSupplier;
import java.util.zip.CRC32C;
import java.util.zip.CheckedInputStream;
import java.util.zip.CheckedOutputStream;

import org.eclipse.rdf4j.sail.InterruptedSailException;
import org.eclipse.rdf4j.sail.SailException;
import org.eclipse.rdf4j.sail.base.SailClosable;
import org.eclipse.rdf4j.sail.lmdb.config.LmdbStoreConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Coordinates the already-published commit hints for asynchronous dictionary cleanup.
 *
 * <p>
 * The coordinator owns neither the LMDB environment nor dictionary validation; it supplies only retirement sets to be
 * guarded by writer transactions and bounded-batch execution with acknowledgement after native validation.
 */
final class AsyncValueRetirementCoordinator implements ValueRetirementCoordinator {
	private static final Logger logger = LoggerFactory.getLogger(AsyncValueRetirementCoordinator.class);
	private static final int MAGIC = 0x52474331;
	private static final int VERSION = 2;
	private static final int WORKER_CANDIDATE_SLOTS = 14;
	private static final int WORKER_BYTES_PER_CANDIDATE = 960;
	/**
	 * After this many claimed batches, run makes one processor.idle() call, so the legacy pass
	 * still runs while the queue stays non-empty.
	 */
	private static final int ROOT_BATCHES_PER_LEGACY_PASS = 8;
	private static final int FIXED_BYTES = 2_048;
	private static final int PRODUCER_OVERHEAD = 1_024; // Candidates(896) + queue/map ownership bookkeeping(128)
	private static final int PRODUCER_CONTAINER_BYTES = 128;
	private static final int SEGMENT_OVERHEAD = 160;
	private static final int MANIFEST_BUFFER_BYTES = 256;
	/**
	 * These fields sum to 4+4+4+16+8+4+4 bytes, which holds because readManifest requires a
	 * 16-byte store identity.
	 */
	private static final int MANIFEST_HEADER_BYTES = 44; // magic + version + identity length + identity + txn + count + crc
	/**
	 * Per entry: the two-byte length prefix written by writeUTF, the 40 ASCII name bytes, the long
	 * count and the int checksum, 54 bytes in all.
	 */
	private static final int MANIFEST_ENTRY_BYTES = Short.BYTES + 40 + Long.BYTES + Integer.BYTES;
	private static final int STREAM_NAME_BYTES = 40; // UUID text plus ".ids"
	private static final String DIRECTORY = "async-value-cleanup";
	private static final String MANIFEST = "pending.rgc";

	/**
	 * Executes one already-bounded batch of native dictionary-identity guarded cleanup work.
	 */
	interface Processor {

		/**
		 * Attempts one bounded batch.
		 *
		 * @param identifiers Candidate identifiers from a single stream.
		 * @param count       Number of populated identifiers.
		 * @param guard       Retirement authority for the stream's dictionary identity.
		 * @return {@code true} when the batch was acknowledged, or {@code false} when it was not and remains queued
		 *         for a retry.
		 * @throws IOException When the processor cannot complete the batch; the batch remains queued.
		 */
		boolean process(long[] identifiers, int count, ValueStore.CleanupReservation guard) throws IOException;

		/**
		 * Attempts one bounded root-bit reconciliation pass for currently pinned legacy candidates.
		 *
		 * @return {@code true} when progress may have made additional work immediately available.
		 * @throws IOException When one reconciliation command is ambiguous and must remain owned.
		 */
		boolean idle() throws IOException;
	}

	/**
	 * Built by metrics() under the lock. pendingCandidates and retainedBytes are charged budget
	 * figures, not stored-id counts, and unacknowledgedCandidates adds every producer's count to
	 * queuedCandidates.
	 */
	record Metrics(long pendingCandidates, long retainedBytes, int queuedBatches, int activeProducers,
			int inFlightCandidates, long highWaterCandidates, long highWaterBytes, long admissionWaitNanos,
			long admissionTimeouts, long acknowledgedCandidates, long failedBatches, long spilledCandidates,
			int batchSize, int producerLimit, long unacknowledgedCandidates, int waitingProducers,
			long effectiveMemoryCandidateCapacity, long queuedCandidates, long pressureTargetAcknowledged,
			int pressureWaiters, long pressureTimeouts, int activeProducerLimit, int liveProducers,
			int admissionSpillers) {
	}

	/**
	 * Holds the queueGeneration value at which the last pressure gate closed; until another set is
	 * queued, awaitPressureRelief opens no new gate even under high pressure.
	 */
	private long gatedGeneration = -1;
	/**
	 * This is the acknowledgedCandidates value that ends the open gate.
	 */
	private long pressureTargetAcknowledged;
	private long pressureDeadline;
	private boolean pressureGateActive;
	private int pressureWaiters;
	private long pressureTimeouts;
	/**
	 * Bumped whenever a gate opens; the worker compares it with its last seen value to cut its
	 * retry backoff short.
	 */
	private long pressureSequence;

	private final ValueStore values;
	private final Processor processor;
	private final Path directory;
	private final byte[] storeIdentity;
	private final int batchSize;
	private final int producerLimit;
	private final int activeProducerLimit;
	private final int stagingProducerLimit;
	/**
	 * The largest producer-map size charged so far. It starts at stagingProducerLimit and only
	 * grows, and each slot above that start costs PRODUCER_CONTAINER_BYTES in retainedBytes.
	 */
	private int producerContainerCapacity;
	private final long maxCandidates;
	private int baseBuffers;
	/**
	 * Counts threads spilling a queued set for admission with the lock released; they count as
	 * owners for metadata bytes, and shutdown waits for zero.
	 */
	private int admissionSpillers;
	private final long admissionTimeoutNanos;
	private final long shutdownTimeoutNanos;
	private final long workerBytes;
	private final long producerBytes;
	private final long maxBytes;
	private final int segmentSize;
	private final long segmentBytes;
	private final long effectiveMemoryCandidateCapacity;
	private final long pressureTimeoutNanos;
	private long extraSegments;
	private long queueGeneration;

	/**
	 * Guards every mutable counter, the producer map, the queue and each set's accounting; changed
	 * is signalled whenever capacity, the queue or the pressure gate moves.
	 */
	private final ReentrantLock lock = new ReentrantLock();
	private final Condition changed = lock.newCondition();
	private final Map<Object, Candidates> producers;
	private final CandidateQueue queue;
	/**
	 * Counts streams holding budget, from admission until release, including queued sets and the
	 * recovered merged set.
	 */
	private int reservations;
	private int waitingProducers;
	/**
	 * Spooled shutdown streams stay charged here until finishSpool resets it to zero.
	 */
	private int spooledReservations;
	private int inFlight;
	private long highWaterCandidates;
	private long highWaterBytes;
	private long admissionWaitNanos;
	private long admissionTimeouts;
	private long acknowledgedCandidates;
	private long failedBatches;
	private long spilledCandidates;
	private volatile boolean stopping;
	private volatile Thread worker;
	/**
	 * beforeBatch, afterBatchCommit and beforeAdmissionSpill run without the lock;
	 * admissionWaitStarted, shutdownSpillWaitStarted and retryWaitStarted run with it held, just
	 * before a condition wait.
	 */
	private volatile Runnable beforeBatch = () -> {
	};
	private volatile Runnable afterBatchCommit = () -> {
	};

	private volatile Runnable admissionWaitStarted = () -> {
	};

	private volatile Runnable beforeAdmissionSpill = () -> {
	};

	private volatile Runnable shutdownSpillWaitStarted = () -> {
	};

	private volatile Runnable retryWaitStarted = () -> {
	};

	private long shutdownDeadline;
	/**
	 * Set when a stop attempt times out or is interrupted, so the next stopAndAwait starts with a
	 * fresh deadline.
	 */
	private boolean shutdownJoinFailed;
	private List<SpoolEntry> shutdownSpool;

	enum SpoolEvent {
		DATA_FORCE,
		DATA_FORCED,
		MANIFEST_FORCE,
		MANIFEST_FORCED,
		MANIFEST_MOVE,
		MANIFEST_PUBLISHED,
		DIRECTORY_FORCE
	}

	@FunctionalInterface
	interface SpoolObserver {
		void observe(SpoolEvent event, Path path) throws IOException;
	}

	/**
	 * An IOException from the observer counts as a real I/O failure: prepareSpool then disposes
	 * that set, and finishSpool leaves the manifest unpublished.
	 */
	private SpoolObserver spoolObserver = (event, path) -> {
	};

	void spoolObserverForTest(SpoolObserver observer) {
		spoolObserver = observer;
	}

	private LongSupplier spoolTime = System::nanoTime;

	void spoolTimeForTest(LongSupplier time) {
		spoolTime = time;
	}

	/**
	 * Derives every budget from the config in one pass, then runs recover so that a published
	 * spool is queued before any writer is admitted. A limit that cannot fit even one producer or
	 * one batch makes construction throw IllegalArgumentException. The lines below trace one
	 * configuration: 1,000 max candidates, 1,000,000 max bytes, a configured batch size of 64 and
	 * no explicit producer limit.
	 */
	AsyncValueRetirementCoordinator(Path dataDirectory, LmdbStoreConfig config, ValueStore values, Processor processor)
			throws IOException {
		this.values = values;
		this.processor = processor;
		this.directory = dataDirectory.resolve(DIRECTORY);
		this.storeIdentity = values.cleanupStoreIdentity();
		this.admissionTimeoutNanos = TimeUnit.MILLISECONDS.toNanos(config.getAsyncValueCleanupAdmissionTimeoutMillis());
		this.pressureTimeoutNanos = TimeUnit.MILLISECONDS.toNanos(config.getAsyncValueCleanupPressureTimeoutMillis());
		this.maxBytes = config.getAsyncValueCleanupMaxBytes();
		this.shutdownTimeoutNanos = TimeUnit.MILLISECONDS.toNanos(config.getAsyncValueCleanupShutdownTimeoutMillis());
		this.maxCandidates = config.getAsyncValueCleanupMaxCandidates();
		boolean explicitStreamLimit = config.isAsyncValueCleanupMaxPendingProducersConfigured();
		// Staging producers default to 8 and leave WORKER_CANDIDATE_SLOTS batches for the worker,
		// after which the byte cap can trim them further. Example: min(8, 986) = 8, and (997,952 −
		// 960) / 1,032 = 966 keeps 8.
		int producers = Math.min(
				explicitStreamLimit ? config.getAsyncValueCleanupMaxPendingProducers() : 8,
				config.getAsyncValueCleanupMaxCandidates() - WORKER_CANDIDATE_SLOTS);
		long available = config.getAsyncValueCleanupMaxBytes() - FIXED_BYTES;
		producers = Math.min(producers, (int) Math.min(Integer.MAX_VALUE,
				(available - WORKER_BYTES_PER_CANDIDATE) / (PRODUCER_OVERHEAD + Long.BYTES)));
		if (producers < 1) {
			throw new IllegalArgumentException("Async value cleanup bounds cannot fit a producer and worker");
		}
		this.stagingProducerLimit = producers;
		this.producerContainerCapacity = producers;
		this.producers = new IdentityHashMap<>(producers);
		this.queue = new CandidateQueue();
		// Batch size is the smallest of the configured size, the count share and the byte share.
		// Example: 1,000 / 22 = 45 and (997,952 − 8,192) / 1,024 = 966, so batchSize = min(64, 45,
		// 966) = 45.
		long countBound = config.getAsyncValueCleanupMaxCandidates() / (producers + WORKER_CANDIDATE_SLOTS);
		long byteBound = (available - producers * (long) PRODUCER_OVERHEAD)
				/ (WORKER_BYTES_PER_CANDIDATE + producers * (long) Long.BYTES);
		this.batchSize = (int) Math.min(config.getAsyncValueCleanupBatchSize(),
				Math.min(countBound, byteBound));
		if (batchSize < 1) {
			throw new IllegalArgumentException("Async value cleanup bounds cannot fit one candidate batch");
		}
		// Fixed cost charged before any producer. Example: 2,048 + 8·128 + 45·960 = 46,272 bytes.
		this.workerBytes = FIXED_BYTES + stagingProducerLimit * (long) PRODUCER_CONTAINER_BYTES
				+ batchSize * (long) WORKER_BYTES_PER_CANDIDATE;
		// Cost of one producer with its baseline buffer, excluding its map slot. Example: 896 +
		// 45·8 = 1,256 bytes.
		this.producerBytes = PRODUCER_OVERHEAD - PRODUCER_CONTAINER_BYTES + batchSize * (long) Long.BYTES;
		// Caps concurrent reservations at the configured pending-producer count, or lower when the
		// bytes left after workerBytes cannot pay each reservation's metadata. Example: (1,000,000
		// − 46,272) / 896 = 1,064.
		this.producerLimit = (int) Math.min(config.getAsyncValueCleanupMaxPendingProducers(),
				(maxBytes - workerBytes) / (PRODUCER_OVERHEAD - PRODUCER_CONTAINER_BYTES));
		this.activeProducerLimit = explicitStreamLimit ? stagingProducerLimit : producerLimit;
		// These are the slots and bytes left once every staging producer and the worker hold their
		// batches; grown segments come only from this surplus. Example: 1,000 − 45·22 = 10 slots
		// and 953,728 − 8·1,256 = 943,680 bytes.
		long extraSlots = maxCandidates - (long) batchSize * (stagingProducerLimit + WORKER_CANDIDATE_SLOTS);
		long extraBytes = maxBytes - workerBytes - stagingProducerLimit * producerBytes;
		// Segment length is capped at 4,096 and by both surpluses, and zero disables growing.
		// Example: min(4,096, 10, 117,940) = 10 longs, so segmentBytes = 160 + 80 = 240.
		this.segmentSize = (int) Math.max(0, Math.min(4_096, Math.min(extraSlots, (extraBytes - SEGMENT_OVERHEAD)
				/ Long.BYTES)));
		this.segmentBytes = SEGMENT_OVERHEAD + segmentSize * (long) Long.BYTES;
		long extraSegmentLimit = segmentSize == 0 ? 0 : Math.min(extraSlots / segmentSize, extraBytes / segmentBytes);
		// The pressure gate measures backlog against this capacity. Example: 8·45 + min(10 / 10,
		// 943,680 / 240)·10 = 370.
		this.effectiveMemoryCandidateCapacity = stagingProducerLimit * (long) batchSize + extraSegmentLimit * segmentSize;
		recover();
	}

	static boolean hasSpool(Path dataDirectory) {
		return Files.isRegularFile(dataDirectory.resolve(DIRECTORY).resolve(MANIFEST));
	}

	/**
	 * Without a published manifest, stream files and pending.tmp in the spool directory cannot be
	 * recovered, so they are deleted; a published spool is left for recover.
	 */
	static void removeUnpublishedSpool(Path dataDirectory) {
		if (!hasSpool(dataDirectory)) {
			removeOrphans(dataDirectory.resolve(DIRECTORY), null);
		}
	}

	int batchSize() {
		return batchSize;
	}

	void admit(Object owner, boolean mayWait) {
		admit(owner, mayWait, null);
	}

	/**
	 * Admits owner as a producer, or returns at once if it already has a ready set, in which case
	 * a new generation is rebound and its completion request cleared. Budget is reserved under the
	 * lock, a cleanup identity is reserved outside it, and then the set is marked ready. With
	 * mayWait false the call throws instead of waiting or spilling. With mayWait true it waits at
	 * most the admission timeout, which it shares with the pressure gate.
	 */
	void admit(Object owner, boolean mayWait, Object generation) {
		long started = System.nanoTime();
		Candidates initializer = null;
		boolean reserved = false;
		boolean waiting = false;
		boolean pressureChecked = false;
		boolean postDeadlineSpillAttempted = false;
		try {
			lock.lockInterruptibly();
			try {
				long remaining = admissionTimeoutNanos;
				while (true) {
					Candidates existing = producers.get(owner);
					// A set that is present but not ready belongs to an admission still reserving
					// its identity; it takes no slot, so this caller waits below.
					if (existing != null && existing.ready) {
						if (generation != null && existing.generation != generation) {
							existing.generation = generation;
							existing.completionRequested = false;
						}
						return;
					}
					if (stopping) {
						throw new SailException(
								"Async value cleanup is shutting down; new writers are not admitted");
					}

					if (!pressureChecked && existing == null && mayWait) {
						// Even when producer/byte headroom exists, honor backlog hysteresis before the owner enters the
						// system.
						awaitPressureRelief(started + admissionTimeoutNanos);
						pressureChecked = true;
						remaining = Math.max(0, admissionTimeoutNanos - (System.nanoTime() - started));
						continue;
					}

					boolean producerSlot = existing == null
							&& reservations < producerLimit
							&& producers.size() < activeProducerLimit;
					remaining = Math.max(0, admissionTimeoutNanos - (System.nanoTime() - started));
					// When a slot exists but the budget does not, a queued in-memory set is
					// spilled to free room; after the deadline, one last spill is still tried
					// before timing out.
					if (producerSlot && !fitsProducerBuffer() && mayWait
							&& (remaining > 0 || !postDeadlineSpillAttempted)) {
						if (remaining <= 0) {
							postDeadlineSpillAttempted = true;
						}
						// Selection copies only committed hints, then releases the reservation lock for file I/O.
						if (spillQueuedForAdmission(waiting)) {
							continue;
						}
					}
					// Reserving charges the baseline buffer at once. The new set starts not ready
					// because its guard is null, so hasProducer and candidates ignore it until the
					// identity is bound.
					if (producerSlot && fitsProducerBuffer()) {
						reservations++;
						reserved = true;
						producerContainerCapacity = Math.max(producerContainerCapacity, producers.size() + 1);
						initializer = new Candidates(null, true);
						initializer.generation = generation;
						producers.put(owner, initializer);
						updateHighWater();
						break;
					}

					if (!mayWait || remaining <= 0) {
						admissionTimeouts++;
						throw new SailException(
								"Async value cleanup admission capacity is exhausted before publication; "
										+ "release pinned readers and retry the transaction");
					}
					// A caller registers as a waiter only once per call;
					// fitsAdditionalAdmissionOwner caps owners at activeProducerLimit and charges
					// their metadata bytes.
					if (!waiting) {
						if (!fitsAdditionalAdmissionOwner()) {
							admissionTimeouts++;
							throw new SailException(
									"Async value cleanup admission waiter limit reached before publication; "
											+ "retry after pending producers finish");
						}
						waitingProducers++;
						waiting = true;
						updateHighWater();
					}
					admissionWaitStarted.run();
					remaining = changed.awaitNanos(remaining);
				}
			} finally {
				// The waiter count is dropped on every exit, and the whole call, including
				// pressure and spill time, is added to admissionWaitNanos.
				if (waiting) {
					waitingProducers--;
				}
				admissionWaitNanos += System.nanoTime() - started;
				lock.unlock();
			}

			// Reserve the identity only after producer admission, so waiting owners hold no guard.
			initializer.guard = mayWait ? values.reserveCleanupIdentity(true) : values.tryReserveCleanupIdentity();
			lock.lock();
			try {
				// Shutdown may have begun, or prepareSpool may have cleared the map, while the
				// lock was released; such an admission fails and the finally block returns its
				// reservation.
				if (stopping || producers.get(owner) != initializer) {
					throw new SailException("Async value cleanup stopped during writer admission");
				}
				initializer.ready = true;
				reserved = false;
				changed.signalAll();
			} finally {
				lock.unlock();
			}
		} catch (InterruptedException interrupted) {
			Thread.currentThread().interrupt();
			throw new InterruptedSailException("Interrupted before async value cleanup admission", interrupted);
		} catch (IOException failure) {
			throw new SailException("Unable to prepare dictionary cleanup admission", failure);
		} finally {
			// reserved stays true on every failure after the budget was taken. The set is then
			// disposed, removed only if the map still holds it, and its reservation returned.
			if (reserved) {
				try {
					if (initializer != null) {
						initializer.dispose();
					}
				} finally {
					lock.lock();
					try {
						if (producers.get(owner) == initializer) {
							producers.remove(owner);
						}
						reservations--;
						changed.signalAll();
					} finally {
						lock.unlock();
					}
				}
			}
		}
	}

	/**
	 * Computes the extra bytes one more producer would add to retainedBytes. Metadata is charged
	 * for the larger of streams and waiting owners, so a new stream adds a unit only when streams
	 * are not below the owner count: 5 streams with 2 waiters add one unit, while 3 streams with 5
	 * waiters add none. The baseline buffer is always added, plus one container slot when the map
	 * would exceed its charged capacity.
	 */
	private long additionalProducerBytes() {
		long waiters = (long) waitingProducers + pressureWaiters + admissionSpillers;
		long metadata = Math.max(reservations + spooledReservations + 1L, waiters)
				- Math.max(reservations + spooledReservations, waiters);
		return metadata * (long) (PRODUCER_OVERHEAD - PRODUCER_CONTAINER_BYTES)
				+ (long) batchSize * Long.BYTES
				+ Math.max(0L, producers.size() + 1L - producerContainerCapacity)
				* (long) PRODUCER_CONTAINER_BYTES;
	}

	private boolean fitsProducerBuffer() {
		return retainedBytes() + additionalProducerBytes() <= maxBytes
				&& retainedCandidateSlots() + batchSize <= maxCandidates;
	}

	/**
	 * Spills the smallest queued in-memory hint set that frees the needed capacity, or else the largest one, skipping
	 * sets held by the worker or already being spilled. The caller holds the lock; it is released during the file I/O.
	 */
	private boolean spillQueuedForAdmission(boolean ownsWaiterCredit) throws IOException {
		if (stopping || !ownsWaiterCredit && !fitsAdditionalAdmissionOwner()) {
			return false;
		}
		Candidates selected = null;
		Candidates largest = null;
		long smallestFitBytes = Long.MAX_VALUE;
		long largestBytes = -1;
		long neededBytes = Math.max(0L, retainedBytes() + additionalProducerBytes() - maxBytes);
		long neededSlots = Math.max(0L, retainedCandidateSlots() + batchSize - maxCandidates);
		for (Candidates candidates : queue) {
			if (candidates.file != null || candidates.workerOwned || candidates.admissionSpilling) {
				continue;
			}
			// A set's freeable memory is its baseline buffer, if still held, plus its grown
			// segments. File-backed sets, sets the worker holds and sets already being spilled are
			// skipped above.
			long bytes = (candidates.baselineBuffer ? batchSize * (long) Long.BYTES : 0)
					+ candidates.segments * segmentBytes;
			long slots = (candidates.baselineBuffer ? batchSize : 0) + candidates.segments * segmentSize;
			if (bytes > largestBytes) {
				largest = candidates;
				largestBytes = bytes;
			}
			// Picks the cheapest set that covers both shortfalls; if none does, the largest set is
			// spilled as partial relief.
			if (bytes >= neededBytes && slots >= neededSlots && bytes < smallestFitBytes) {
				selected = candidates;
				smallestFitBytes = bytes;
			}
		}
		if (selected == null) {
			selected = largest;
		}
		if (selected == null) {
			return false;
		}
		// The mark keeps the worker from claiming the set, and other spillers from choosing it,
		// while the lock is dropped; a waiter's credit moves to admissionSpillers so that the
		// owner is counted once.
		selected.admissionSpilling = true;
		if (ownsWaiterCredit) {
			waitingProducers--;
		}
		admissionSpillers++;
		updateHighWater();
		lock.unlock();
		try {
			beforeAdmissionSpill.run();
			// Writes the unacknowledged committed hints to a stream file, closes the writer and
			// drops the set's memory; from then on the worker reads the set from the file.
			if (!stopping) {
				selected.materializeCommittedPrefix();
				selected.closeOutput();
				selected.discardBuffers();
			}
		} finally {
			lock.lock();
			selected.admissionSpilling = false;
			admissionSpillers--;
			if (ownsWaiterCredit) {
				waitingProducers++;
			}
			changed.signalAll();
		}
		return true;
	}

	void beforeAdmissionSpillForTest(Runnable hook) {
		beforeAdmissionSpill = hook;
	}

	void shutdownSpillWaitStartedForTest(Runnable hook) {
		shutdownSpillWaitStarted = hook;
	}

	boolean hasProducer(Object owner) {
		lock.lock();
		try {
			Candidates candidates = producers.get(owner);
			return candidates != null && candidates.ready;
		} finally {
			lock.unlock();
		}
	}

	boolean hasProducer(Object owner, Object generation) {
		lock.lock();
		try {
			Candidates candidate = producers.get(owner);
			return candidate != null && candidate.ready
					&& (generation == null || candidate.generation == generation);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * The mark is set only when the generation object is the one bound at admission.
	 * detachCompletedProducer(owner, true) acts only on marked sets, and a later admit with a new
	 * generation clears the mark.
	 */
	void requestCompletion(Object owner, Object generation) {
		lock.lock();
		try {
			Candidates candidate = producers.get(owner);
			if (candidate != null && candidate.ready && generation != null
					&& candidate.generation == generation) {
				candidate.completionRequested = true;
			}
		} finally {
			lock.unlock();
		}
	}

	boolean completionRequested(Object owner) {
		lock.lock();
		try {
			Candidates candidate = producers.get(owner);
			return candidate != null && candidate.completionRequested;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Binds a writer-specific cleanup identity to an admitted producer that has none, and returns
	 * at once if the set already has a guard. The reservation is made without the lock; if another
	 * thread bound a guard in the meantime, the surplus one is closed in the finally block.
	 */
	void ensureWriterIdentity(Object owner, WriterTransaction transaction) throws IOException {
		lock.lock();
		final Candidates candidate;
		try {
			candidate = producers.get(owner);
			if (candidate == null || !candidate.ready) {
				throw new IllegalStateException("Writer identity requires prior cleanup capacity admission");
			}
			if (candidate.guard != null) {
				return;
			}
		} finally {
			lock.unlock();
		}

		ValueStore.CleanupReservation guard = values.reserveCleanupIdentityForWriter(transaction);
		try {
			lock.lock();
			try {
				// The set may have been detached or cleared while unlocked, so this throws and the
				// finally block closes the new guard.
				if (producers.get(owner) != candidate || !candidate.ready) {
					throw new IllegalStateException("Cleanup producer changed during writer identity activation");
				}
				if (candidate.guard == null) {
					candidate.guard = guard;
					guard = null;
				}
			} finally {
				lock.unlock();
			}
		} finally {
			if (guard != null) {
				guard.close();
			}
		}
	}

	/**
	 * Returns the producer's own set, not a copy, so added ids go straight into its buffers and
	 * file.
	 */
	Set<Long> candidates(Object owner) {
		lock.lock();
		try {
			Candidates result = producers.get(owner);
			if (result == null || !result.ready) {
				throw new IllegalStateException("Retirement candidates require prior producer admission");
			}
			return result;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Called before the writer publishes, and the cast requires a set obtained from candidates. A
	 * file-backed set writes its buffered tail to the stream, so every hint that becomes committed
	 * is already in the file.
	 */
	@Override
	public void recordBeforePublication(Set<Long> candidates, long revision) throws IOException {
		((Candidates) candidates).prepare();
	}

	/**
	 * Moves the committed boundary to everything added so far. The worker and the spool read only
	 * up to committedCount, and stream validation compares against the snapshot checksum.
	 */
	void published(Object owner) {
		lock.lock();
		try {
			Candidates candidates = producers.get(owner);
			if (candidates != null && candidates.ready) {
				candidates.committedCount = candidates.count;
				candidates.committedChecksum = candidates.checksum;
			}
		} finally {
			lock.unlock();
		}
	}

	void rollback(Object owner) {
		lock.lock();
		try {
			Candidates candidates = producers.get(owner);
			if (candidates != null && candidates.ready) {
				candidates.clear();
			}
		} finally {
			lock.unlock();
		}
	}

	void complete(Object owner) {
		SailClosable disposal = detachCompletedProducer(owner);
		if (disposal != null) {
			disposal.close();
		}
	}

	/**
	 * Detaches a completed producer under the coordinator lock, queues its committed hints, and returns any
	 * rollback-only producer resources for disposal outside the lock.
	 */
	SailClosable detachCompletedProducer(Object owner) {
		return detachCompletedProducer(owner, false);
	}

	/**
	 * Removes a ready producer from the map; when requireCompletionRequest is set, only a set
	 * whose completion was requested. A set with committed hints keeps its guard and reservation,
	 * joins the queue tail and bumps queueGeneration. An empty set is returned so the caller can
	 * close it outside the lock.
	 */
	SailClosable detachCompletedProducer(Object owner, boolean requireCompletionRequest) {
		lock.lock();
		try {
			Candidates candidates = producers.get(owner);
			if (candidates == null || !candidates.ready || (requireCompletionRequest && !candidates.completionRequested)) {
				return null;
			}
			producers.remove(owner);
			candidates.generation = null;
			candidates.completionRequested = false;
			if (candidates.file != null) {
				// Spilled streams are read back from their file, so the producer-local buffer can be dropped now.
				candidates.discardBuffers();
			}
			if (candidates.committedCount != 0) {
				queue.addLast(candidates);
				queueGeneration++;
				changed.signalAll();
				return null;
			}
			changed.signalAll();
			return candidates;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * The set is disposed first, then its budget is returned under the lock and waiters are woken;
	 * the decrement runs even if dispose throws.
	 */
	private void release(Candidates candidates) {
		try {
			candidates.dispose();
		} finally {
			lock.lock();
			try {
				reservations--;
				changed.signalAll();
			} finally {
				lock.unlock();
			}
		}
	}

	/**
	 * Starts the single daemon worker at most once, and never after stopping has begun.
	 */
	void start() {
		lock.lock();
		try {
			if (worker != null || stopping) {
				return;
			}
			worker = Thread.ofPlatform().daemon().name("LmdbValueCleanup")
					.unstarted(this::run);
			worker.start();
		} finally {
			lock.unlock();
		}
	}

	void signal() {
		lock.lock();
		try {
			changed.signalAll();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Worker loop. It claims the queue head, drops the set if its reservation is no longer current
	 * or all its ids are acknowledged, validates a file-backed stream once, reads up to batchSize
	 * committed ids from readCount and submits them. Acknowledged batches advance readCount and
	 * free memory. Failures keep readCount unchanged, so the same ids are retried with exponential
	 * backoff. When no head can be claimed, it runs processor.idle().
	 */
	private void run() {
		long[] ids = new long[batchSize];
		ByteBuffer input = ByteBuffer.allocate(batchSize * Long.BYTES);
		long backoffMillis = 10;
		int rootBatchesSinceLegacy = 0;
		long observedPressureSequence = 0;
		while (!stopping) {
			boolean progress = false;
			boolean idlePass = false;
			Candidates claimed = null;
			try {
				Candidates candidates;
				lock.lock();
				try {
					candidates = queue.peekFirst();
					// A head being spilled for admission is not skipped over: the worker runs an
					// idle pass instead and keeps FIFO order.
					if (candidates != null && candidates.admissionSpilling) {
						candidates = null;
					}
					if (candidates != null) {
						candidates.workerOwned = true;
						claimed = candidates;
					}
				} finally {
					lock.unlock();
				}
				if (candidates != null) {
					if (rootBatchesSinceLegacy >= ROOT_BATCHES_PER_LEGACY_PASS) {
						rootBatchesSinceLegacy = 0;
						processor.idle();
					}
					rootBatchesSinceLegacy++;
					// A dropped set skips processing. continue still runs the finally block, which
					// clears inFlight and the worker claim, and it skips the backoff wait.
					if (!candidates.guard.isCurrent() || candidates.committedCount == candidates.readCount) {
						lock.lock();
						try {
							queue.removeFirst();
						} finally {
							lock.unlock();
						}
						release(candidates);
						progress = true;
						continue;
					}
					candidates.closeOutput();
					final int count;
					try {
						// false comes back only when stopping interrupts validation, which also
						// ends the loop. A missing, short or mismatched stream is discarded
						// together with its whole set.
						if (!candidates.validateCommittedPrefix(input)) {
							continue;
						}
						count = candidates.read(ids, input);
					} catch (InvalidCandidateStreamException invalid) {
						lock.lock();
						try {
							queue.removeFirst();
							failedBatches++;
							changed.signalAll();
						} finally {
							lock.unlock();
						}
						logger.warn("Discarding corrupt best-effort LMDB cleanup hints: {}",
								invalid.getMessage());
						release(candidates);
						progress = true;
						continue;
					}
					lock.lock();
					try {
						inFlight = count;
					} finally {
						lock.unlock();
					}
					beforeBatch.run();
					// The reservation is checked again just before submission. If it is no longer
					// current, or the processor declines, readCount stays put and the same ids are
					// read again next time.
					if (!stopping && candidates.guard.isCurrent()
							&& processor.process(ids, count, candidates.guard)) {
						afterBatchCommit.run();
						boolean completed = false;
						lock.lock();
						try {
							// Acknowledgement advances readCount, frees fully read segments and
							// completes the set when readCount reaches committedCount; release
							// then runs outside the lock.
							candidates.readCount += count;
							candidates.releaseAcknowledgedSegments();
							acknowledgedCandidates += count;
							if (candidates.readCount == candidates.committedCount) {
								queue.removeFirst();
								completed = true;
							}
							changed.signalAll();
						} finally {
							lock.unlock();
						}
						if (completed) {
							release(candidates);
						}
						progress = true;
					}
				} else {
					idlePass = true;
					rootBatchesSinceLegacy = 0;
					progress = processor.idle();
				}
				// The backoff doubles on each pass without progress, from 10 ms up to 1,000 ms:
				// 10, 20, 40 … 640, 1,000.
				backoffMillis = progress ? 10 : Math.min(1_000, backoffMillis * 2);
			} catch (IOException | RuntimeException failure) {
				lock.lock();
				try {
					failedBatches++;
				} finally {
					lock.unlock();
				}
				logger.warn("Async LMDB value cleanup retained its batch for retry", failure);
				backoffMillis = Math.min(1_000, backoffMillis * 2);
			} finally {
				lock.lock();
				try {
					inFlight = 0;
					if (claimed != null) {
						claimed.workerOwned = false;
					}
					changed.signalAll();
				} finally {
					lock.unlock();
				}
			}
			if (progress && !idlePass) {
				continue;
			}
			// Back off before retrying; a pressure change or newly queued work ends the wait early.
			lock.lock();
			try {
				long remaining = TimeUnit.MILLISECONDS.toNanos(backoffMillis);
				while (!stopping && remaining > 0) {
					if (observedPressureSequence != pressureSequence) {
						observedPressureSequence = pressureSequence;
						break;
					}
					// After an idle pass, a claimable queue head also ends the wait; limiting this
					// to idle passes keeps a failing batch from retrying without backoff.
					if (idlePass && !queue.isEmpty() && !queue.peekFirst().admissionSpilling) {
						break;
					}
					retryWaitStarted.run();
					remaining = changed.awaitNanos(remaining);
				}
			} catch (InterruptedException e) {
				// An interrupt only ends this worker's retry wait early; pending work is kept.
			} finally {
				lock.unlock();
			}
		}
	}

	/**
	 * Stops the worker and waits, within one shutdown budget, for it and for any admission spills
	 * to finish. On timeout or interrupt it throws and leaves the store owned; a later call then
	 * gets a fresh budget.
	 */
	void stopAndAwait() {
		Thread current;
		lock.lock();
		try {
			// The deadline is set on the first call and again after a failed one; repeat calls
			// after a success keep the original deadline.
			if (!stopping || shutdownJoinFailed) {
				shutdownDeadline = System.nanoTime() + shutdownTimeoutNanos;
				shutdownJoinFailed = false;
			}
			stopping = true;
			changed.signalAll();
			current = worker;
		} finally {
			lock.unlock();
		}
		if (current == Thread.currentThread()) {
			markShutdownJoinFailed();
			throw new SailException("The value cleanup worker cannot close its own LMDB store");
		}
		try {
			long remaining = shutdownDeadline - System.nanoTime();
			if (remaining > 0 && current != null) {
				TimeUnit.NANOSECONDS.timedJoin(current, remaining);
			}
			lock.lockInterruptibly();
			try {
				// Admission spills do file I/O without the lock, and prepareSpool refuses to run
				// until their count is zero.
				while (admissionSpillers != 0
						&& (remaining = shutdownDeadline - System.nanoTime()) > 0) {
					shutdownSpillWaitStarted.run();
					changed.awaitNanos(remaining);
				}
				if (admissionSpillers != 0) {
					shutdownJoinFailed = true;
					throw new SailException(
							"Async cleanup admission spill did not quiesce; LMDB remains open and owned");
				}
			} finally {
				lock.unlock();
			}
		} catch (InterruptedException interrupted) {
			Thread.currentThread().interrupt();
			markShutdownJoinFailed();
			throw new InterruptedSailException("Interrupted while stopping value cleanup; LMDB remains owned",
					interrupted);
		}
		if (current != null && current.isAlive()) {
			markShutdownJoinFailed();
			throw new SailException(
					"Async value cleanup did not quiesce within its shutdown budget; LMDB remains open and "
							+ "owned. Retry shutdown after the worker finishes");
		}
	}

	private void markShutdownJoinFailed() {
		lock.lock();
		try {
			shutdownJoinFailed = true;
		} finally {
			lock.unlock();
		}
	}

	/** Moves committed hints into the durable shutdown spool. */
	void prepareSpool() {
		// Takes every queued set and every ready producer out of the coordinator. Then, outside
		// the lock, it spools each set that has committed hints while the deadline holds and its
		// reservation is current. Any other set, including one whose spool write fails, is
		// disposed, which deletes its file.
		List<Candidates> pending;
		lock.lock();
		try {
			if (admissionSpillers != 0) {
				throw new SailException("Cleanup spool still has an admission owner");
			}
			shutdownSpool = new ArrayList<>();
			pending = new ArrayList<>(queue);
			// Sets that are not ready are left out; clearing the map makes their pending admit
			// fail and return its own reservation.
			for (Candidates candidates : producers.values()) {
				if (candidates.ready) {
					pending.add(candidates);
				}
			}
			queue.clear();
			producers.clear();
		} finally {
			lock.unlock();
		}
		for (Candidates candidates : pending) {
			// A null store identity, an expired deadline or a reservation that is no longer
			// current skips spooling for that set.
			if (candidates.committedCount > 0 && storeIdentity != null
					&& spoolTime.getAsLong() < shutdownDeadline && candidates.guard.isCurrent()) {
				try {
					candidates.spoolCommittedPrefix();
					shutdownSpool.add(new SpoolEntry(candidates.file.getFileName().toString(),
							candidates.committedCount, candidates.committedChecksum));
					candidates.guard.close();
					candidates.discardBuffers();
					continue;
				} catch (IOException failure) {
					logger.warn("Unable to spool a best-effort cleanup batch; dictionary records remain reusable",
							failure);
				}
			}
			candidates.dispose();
		}
		lock.lock();
		try {
			// Each set taken out held one reservation; spooled streams stay charged as
			// spooledReservations until finishSpool.
			reservations -= pending.size();
			spooledReservations = shutdownSpool.size();
			changed.signalAll();
		} finally {
			lock.unlock();
		}
	}

	boolean hasPreparedSpool() {
		return shutdownSpool != null && !shutdownSpool.isEmpty() && spoolTime.getAsLong() < shutdownDeadline;
	}

	/**
	 * Writes pending.tmp with a header, the entries and a CRC32C trailer, forces it, atomically
	 * renames it to the manifest, and forces the directory and its parent. finalTransactionId is
	 * stored so that recover accepts the spool only when the store restarts at that same
	 * transaction. On failure, or when nothing can be published, the spooled streams and the
	 * temporary file are deleted.
	 */
	void finishSpool(long finalTransactionId) {
		boolean published = false;
		Path temporary = directory.resolve("pending.tmp");
		try {
			// This early return still runs the finally block, so the unpublished streams are
			// deleted; an old manifest is removed too, so it cannot be recovered later.
			if (!hasPreparedSpool() || finalTransactionId < 0 || storeIdentity == null) {
				Files.deleteIfExists(directory.resolve(MANIFEST));
				return;
			}
			Files.createDirectories(directory);
			CRC32C checksum = new CRC32C();
			try (FileChannel channel = FileChannel.open(temporary, StandardOpenOption.CREATE,
							StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
					DataOutputStream output = new DataOutputStream(new CheckedOutputStream(
							new BufferedOutputStream(Channels.newOutputStream(channel), MANIFEST_BUFFER_BYTES),
							checksum))) {
				output.writeInt(MAGIC);
				output.writeInt(VERSION);
				output.writeInt(storeIdentity.length);
				output.write(storeIdentity);
				output.writeLong(finalTransactionId);
				output.writeInt(shutdownSpool.size());
				for (SpoolEntry entry : shutdownSpool) {
					output.writeUTF(entry.name());
					output.writeLong(entry.count());
					output.writeInt(entry.checksum());
				}
				// The trailer is the CRC32C of every byte written before it, because getValue is
				// read before the trailer passes through the checked stream.
				output.writeInt((int) checksum.getValue());
				output.flush();
				spoolObserver.observe(SpoolEvent.MANIFEST_FORCE, temporary);
				// The manifest bytes are forced before the rename, so the published name never
				// points at unsynced data.
				channel.force(true);
				spoolObserver.observe(SpoolEvent.MANIFEST_FORCED, temporary);
			}
			spoolObserver.observe(SpoolEvent.MANIFEST_MOVE, temporary);
			// With an atomic replace, the manifest is either absent or complete; a filesystem
			// without atomic moves leaves the spool unpublished.
			Files.move(temporary, directory.resolve(MANIFEST),
					StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
			published = true;
			spoolObserver.observe(SpoolEvent.MANIFEST_PUBLISHED, directory.resolve(MANIFEST));
			// Forcing the directory makes the rename durable, and forcing the parent covers the
			// spool directory's own entry. Failures here are only logged, because the manifest is
			// already published.
			forceDirectory(directory);
			forceDirectory(directory.getParent());
		} catch (AtomicMoveNotSupportedException unsupported) {
			logger.warn("Atomic cleanup spool publication is unavailable; cleanup work remains best effort",
					unsupported);
		} catch (IOException failure) {
			logger.warn("Unable to complete best-effort LMDB cleanup spool publication; published hints "
					+ "remain owned", failure);
		} finally {
			if (!published && shutdownSpool != null) {
				for (SpoolEntry entry : shutdownSpool) {
					deleteObsoleteFile(directory.resolve(entry.name()));
				}
			}
			deleteObsoleteFile(temporary);
			shutdownSpool = null;
			lock.lock();
			try {
				spooledReservations = 0;
			} finally {
				lock.unlock();
			}
		}
	}

	private void forceDirectory(Path path) {
		try {
			spoolObserver.observe(SpoolEvent.DIRECTORY_FORCE, path);
			try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ)) {
				channel.force(true);
			}
		} catch (IOException | UnsupportedOperationException unsupported) {
			logger.warn("Cleanup spool published, but directory sync is unavailable for {}; "
					+ "crash durability is best effort", path, unsupported);
		}
	}

	private record SpoolEntry(String name, long count, int checksum) {
	}

	@FunctionalInterface
	private interface SpoolEntryConsumer {
		void accept(SpoolEntry entry) throws IOException;
	}

	/**
	 * With no manifest, it only deletes orphan streams. Otherwise it validates the manifest,
	 * reserves a cleanup identity and concatenates every valid stream into one new file, which is
	 * queued as one committed set holding one reservation. The manifest is deleted in every
	 * outcome, and every other stream file is removed.
	 */
	private void recover() throws IOException {
		Path manifest = directory.resolve(MANIFEST);
		if (!Files.exists(manifest)) {
			removeOrphans(directory, null);
			return;
		}
		Candidates merged = null;
		Path retained = null;
		try {
			// Validate stale ownership before creating a native reservation. Only the current identity reaches it.
			readManifest(manifest, null);
			// The recovered set is not a producer, so no baseline buffer is allocated, and it is
			// ready because it receives its guard at once.
			merged = new Candidates(values.reserveCleanupIdentity(), false);
			merged.file = directory.resolve(UUID.randomUUID() + ".ids");
			ByteBuffer buffer = ByteBuffer.allocate(batchSize * Long.BYTES);
			Candidates target = merged;
			try (FileChannel output = FileChannel.open(merged.file, StandardOpenOption.CREATE_NEW,
					StandardOpenOption.WRITE)) {
				// The second pass copies each listed stream. A stream that fails its checks is cut
				// back from the output, and the running count and checksum are restored, so later
				// streams still append cleanly.
				readManifest(manifest, entry -> {
					long position = output.position();
					long count = target.count;
					int checksum = target.checksum;
					try {
						copyValidatedStream(directory.resolve(entry.name()), entry.count(), entry.checksum(),
								target, output, buffer);
					} catch (IOException invalidStream) {
						// A torn or tampered payload is a best-effort hint failure. Roll back that stream,
						// preserve the valid streams consumed so far, and make one merged batch runnable.
						output.truncate(position);
						output.position(position);
						target.count = count;
						target.checksum = checksum;
						logger.warn("Ignoring invalid best-effort LMDB cleanup stream {}: {}",
								entry.name(), invalidStream.getMessage());
					}
				});
			}
			// Only a non-empty merge is queued; it counts as one reservation, like an admitted
			// producer.
			if (merged.count != 0) {
				merged.committedCount = merged.count;
				merged.committedChecksum = merged.checksum;
				queue.addLast(merged);
				retained = merged.file;
				reservations = 1;
				updateHighWater();
			} else {
				merged.dispose();
			}
		} catch (IOException | RuntimeException invalid) {
			if (merged != null) {
				merged.dispose();
			}
			logger.warn("Ignoring invalid best-effort LMDB cleanup spool: {}", invalid.getMessage());
		} finally {
			try {
				Files.deleteIfExists(manifest);
			} catch (IOException failure) {
				logger.warn("Cannot remove consumed cleanup manifest; its native transaction fence "
						+ "remains in force", failure);
			}
			removeOrphans(directory, retained);
		}
	}

	/**
	 * Validates the whole manifest and passes each entry to consumer, which is null for a
	 * check-only pass. The file length must equal the header plus the entries exactly: two entries
	 * give 44 + 2·54 = 152 bytes.
	 */
	private void readManifest(Path manifest, SpoolEntryConsumer consumer) throws IOException {
		long length = Files.size(manifest);
		if (length < MANIFEST_HEADER_BYTES) {
			throw new IOException("Invalid cleanup manifest size");
		}
		CRC32C checksum = new CRC32C();
		try (DataInputStream input = new DataInputStream(new CheckedInputStream(
				new BufferedInputStream(Files.newInputStream(manifest), MANIFEST_BUFFER_BYTES), checksum))) {
			if (input.readInt() != MAGIC || input.readInt() != VERSION || input.readInt() != 16) {
				throw new IOException("Unsupported cleanup manifest");
			}
			byte[] identity = input.readNBytes(16);
			long transactionId = input.readLong();
			// A spool is accepted only for this store identity and for the exact transaction the
			// store resumes at; anything else is rejected as stale.
			if (!Arrays.equals(identity, storeIdentity) || transactionId < 0
					|| transactionId != values.cleanupStartupTransactionId()) {
				throw new IOException("Stale cleanup spool belongs to another native store state");
			}
			int entries = input.readInt();
			if (entries < 0 || length != MANIFEST_HEADER_BYTES + MANIFEST_ENTRY_BYTES * (long) entries) {
				throw new IOException("Invalid cleanup manifest entry count");
			}
			long total = 0;
			for (int i = 0; i < entries; i++) {
				int nameLength = input.readUnsignedShort();
				if (nameLength != STREAM_NAME_BYTES) {
					throw new IOException("Invalid cleanup stream name length");
				}
				String name = new String(input.readNBytes(nameLength), StandardCharsets.US_ASCII);
				long count = input.readLong();
				int expected = input.readInt();
				// count and the running total are bounded so that count·8 and total·8 cannot
				// overflow a long when used as byte lengths.
				if (!isStreamName(name) || count <= 0 || count > Long.MAX_VALUE / Long.BYTES
						|| total > Long.MAX_VALUE / Long.BYTES - count) {
					throw new IOException("Invalid cleanup stream entry");
				}
				total += count;
				if (consumer != null) {
					consumer.accept(new SpoolEntry(name, count, expected));
				}
			}
			// The expected value is taken before the trailer is read, so it covers exactly the
			// preceding bytes; end of file must follow the trailer.
			int expected = (int) checksum.getValue();
			if (input.readInt() != expected || input.read() != -1) {
				throw new IOException("Cleanup manifest checksum mismatch or trailing data");
			}
		}
	}

	/**
	 * Appends the first count ids of one stream to output in batchSize chunks, updating both the
	 * stream's own crc and the merged set's running checksum. The stream crc is compared only
	 * after copying, so on a mismatch the caller rolls back output, count and checksum.
	 */
	private void copyValidatedStream(Path file, long count, int expected, Candidates merged, FileChannel output,
			ByteBuffer input) throws IOException {
		if (!Files.isRegularFile(file) || Files.size(file) < count * Long.BYTES) {
			throw new IOException("Partial cleanup stream");
		}
		int crc = -1;
		try (FileChannel channel = FileChannel.open(file, StandardOpenOption.READ)) {
			for (long remaining = count; remaining > 0;) {
				int size = (int) Math.min(batchSize, remaining);
				input.clear().limit(size * Long.BYTES);
				readFully(channel, input, (count - remaining) * Long.BYTES);
				input.flip();
				while (input.hasRemaining()) {
					long id = input.getLong();
					crc = crc(crc, id);
					merged.checksum = crc(merged.checksum, id);
				}
				input.rewind();
				while (input.hasRemaining()) {
					output.write(input);
				}
				remaining -= size;
			}
		}
		if (crc != expected) {
			throw new IOException("Cleanup stream checksum mismatch");
		}
		merged.count += count;
	}

	/**
	 * Matches the lowercase text of UUID.toString plus ".ids", which is the form that flush and
	 * recover use for new file names.
	 */
	private static boolean isStreamName(String name) {
		return name.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\\.ids");
	}

	/**
	 * Deletes stream-named files and pending.tmp, except retained. The manifest and other files
	 * are left alone, and listing failures are only logged.
	 */
	private static void removeOrphans(Path directory, Path retained) {
		if (!Files.isDirectory(directory)) {
			return;
		}
		try (DirectoryStream<Path> files = Files.newDirectoryStream(directory)) {
			for (Path file : files) {
				String name = file.getFileName().toString();
				if (!file.equals(retained) && (isStreamName(name) || name.equals("pending.tmp"))) {
					deleteObsoleteFile(file);
				}
			}
		} catch (IOException failure) {
			logger.warn("Unable to remove obsolete best-effort cleanup files", failure);
		}
	}

	private static void deleteObsoleteFile(Path file) {
		try {
			Files.deleteIfExists(file);
		} catch (IOException failure) {
			logger.warn("Unable to remove obsolete cleanup file {}; a later startup will retry", file,
					failure);
		}
	}

	/**
	 * Positional reads leave the channel position untouched and repeat until target is full; end
	 * of file before that throws.
	 */
	private static void readFully(FileChannel channel, ByteBuffer target, long offset) throws IOException {
		while (target.hasRemaining()) {
			int read = channel.read(target, offset);
			if (read < 0) {
				throw new IOException("Incomplete cleanup candidate stream");
			}
			offset += read;
		}
	}

	/**
	 * Table-driven CRC update over the eight bytes of value, most significant first, which is the
	 * order ByteBuffer.putLong writes by default. Every caller starts from -1 and compares the
	 * result only with other values from this method.
	 */
	private static int crc(int state, long value) {
		for (int shift = Long.SIZE - Byte.SIZE; shift >= 0; shift -= Byte.SIZE) {
			state = CRC_TABLE[(state ^ (int) (value >>> shift)) & 0xff] ^ (state >>> Byte.SIZE);
		}
		return state;
	}

	private static final int[] CRC_TABLE = crcTable();

	private static int[] crcTable() {
		int[] table = new int[256];
		for (int i = 0; i < table.length; i++) {
			int value = i;
			for (int bit = 0; bit < Byte.SIZE; bit++) {
				value = (value >>> 1) ^ ((value & 1) == 0 ? 0 : 0x82F63B78);
			}
			table[i] = value;
		}
		return table;
	}

	/**
	 * FIFO queue linked through each set's own queueNext and queuePrevious fields, so queuing
	 * allocates nothing. Only the head is ever removed, and the iterator follows live links.
	 */
	private final class CandidateQueue extends AbstractCollection<Candidates> {
		private Candidates first;
		private Candidates last;
		private int size;

		void addLast(Candidates candidates) {
			candidates.queuePrevious = last;
			candidates.queueNext = null;
			if (last == null) {
				first = candidates;
			} else {
				last.queueNext = candidates;
			}
			last = candidates;
			size++;
		}

		Candidates peekFirst() {
			return first;
		}

		Candidates removeFirst() {
			if (first == null) {
				throw new NoSuchElementException();
			}
			Candidates removed = first;
			first = removed.queueNext;
			if (first == null) {
				last = null;
			} else {
				first.queuePrevious = null;
			}
			removed.queuePrevious = null;
			removed.queueNext = null;
			size--;
			return removed;
		}

		@Override
		public int size() {
			return size;
		}

		@Override
		public void clear() {
			while (first != null) {
				removeFirst();
			}
		}

		@Override
		public Iterator<Candidates> iterator() {
			return new Iterator<>() {
				private Candidates next = first;

				@Override
				public boolean hasNext() {
					return next != null;
				}

				@Override
				public Candidates next() {
					if (next == null) {
						throw new NoSuchElementException();
					}
					Candidates current = next;
					next = current.queueNext;
					return current;
				}
			};
		}
	}

	/**
	 * Fixed-capacity block of longs. extra marks a grown segment, charged through extraSegments,
	 * as opposed to the baseline producer buffer, charged through baseBuffers.
	 */
	private static final class Segment {
		final ByteBuffer data;
		final boolean extra;
		Segment next;

		Segment(int size) {
			this(size, false);
		}

		Segment(int size, boolean extra) {
			this.data = ByteBuffer.allocate(size * Long.BYTES);
			this.extra = extra;
		}
	}

	/**
	 * Separates corrupt or missing streams, which run discards together with their set, from other
	 * I/O failures, which keep the batch for a retry.
	 */
	private static final class InvalidCandidateStreamException extends IOException {
		private static final long serialVersionUID = 1L;

		InvalidCandidateStreamException(String message) {
			super(message);
		}
	}

	/**
	 * Per-producer retirement set: writers only add to it. Ids stay in linked memory segments
	 * until the budget forces a flush to the stream file, after which the file holds everything
	 * except the buffered tail. Indices are absolute: count ids added, committedCount published,
	 * readCount acknowledged, and memoryOffset ids already released from the front of memory.
	 */
	private final class Candidates extends AbstractSet<Long> implements SailClosable {
		private ValueStore.CleanupReservation guard;
		private Object generation;
		private boolean completionRequested;
		private boolean ready;
		private boolean completionReleased;
		/**
		 * True while the batchSize buffer allocated at admission is still held and charged.
		 */
		private boolean baselineBuffer;
		private Candidates queueNext;
		private Candidates queuePrevious;
		private boolean workerOwned;
		private boolean admissionSpilling;
		private ByteBuffer buffer;
		private Segment head;
		private Segment tail;
		/**
		 * Cached read position for in-memory reads: the segment holding the next ids and the
		 * absolute index of its first id; null forces a restart from head.
		 */
		private Segment readSegment;
		private long readSegmentStart;
		private long memoryOffset;
		private long segments;
		private Path file;
		private FileChannel output;
		private FileChannel inputChannel;
		private boolean validated;
		private long count;
		private long committedCount;
		private long readCount;
		/**
		 * Running crc over every added id, and its snapshot at the last publication; both start at
		 * -1, the state from which every crc caller begins.
		 */
		private int checksum = -1;
		private int committedChecksum = -1;

		private Candidates(ValueStore.CleanupReservation guard, boolean producer) {
			this.guard = guard;
			this.ready = guard != null;
			if (producer) {
				initializeBuffer();
			}
		}

		private void initializeBuffer() {
			head = tail = new Segment(batchSize);
			buffer = head.data;
			baselineBuffer = true;
			baseBuffers++;
		}

		/**
		 * Adds one segment only while the budgets still leave room for every producer that could
		 * still be admitted. A spilled set, or a zero segmentSize, never grows, so its later adds
		 * flush to the file instead.
		 */
		private boolean grow() {
			lock.lock();
			try {
				// Keep room for the producer buffers that may still be admitted.
				long futureActive = Math.max(0, Math.min(stagingProducerLimit - producers.size(),
						producerLimit - reservations));
				// Example with the constructor's sizes: with 5 of 8 staging producers present and
				// reservations far below the limit, futureActive is 3, so a 240-byte, 10-slot
				// segment also needs 3·1,256 spare bytes and 3·45 spare slots.
				if (file != null || segmentSize == 0
						|| retainedBytes() + segmentBytes + futureActive * producerBytes > maxBytes
						|| retainedCandidateSlots() + segmentSize + futureActive * batchSize > maxCandidates) {
					return false;
				}
				Segment next = new Segment(segmentSize, true);
				tail.next = next;
				tail = next;
				buffer = next.data;
				segments++;
				extraSegments++;
				updateHighWater();
				return true;
			} finally {
				lock.unlock();
			}
		}

		@Override
		public boolean add(Long id) {
			// Zero and inlined ids are not stored, counted or checksummed, and add reports them as
			// not added.
			if (id == 0 || ValueIds.isInlined(id)) {
				return false;
			}
			if (guard == null) {
				throw new IllegalStateException("Retirement candidates require an activated dictionary identity");
			}
			try {
				// When the current buffer is full, a new segment is tried first; failing that,
				// every buffered id goes to the file and the baseline buffer is reused. Write
				// failures surface as UncheckedIOException, because Set.add cannot throw
				// IOException.
				if (!buffer.hasRemaining() && !grow()) {
					flush();
				}
				buffer.putLong(id);
				checksum = crc(checksum, id);
				count++;
				return true;
			} catch (IOException failure) {
				throw new UncheckedIOException(
						"Unable to spill retirement candidates before publication", failure);
			}
		}

		@Override
		public boolean remove(Object id) {
			return false;
		}

		/**
		 * isEmpty and size count only ids added since the last publication, so an unchanged set
		 * reads as empty to the writer.
		 */
		@Override
		public boolean isEmpty() {
			return count == committedCount;
		}

		@Override
		public int size() {
			return (int) Math.min(Integer.MAX_VALUE, count - committedCount);
		}

		@Override
		public Iterator<Long> iterator() {
			throw new UnsupportedOperationException("Async candidates are consumed only in bounded worker chunks");
		}

		private void prepare() throws IOException {
			if (file != null) {
				flush();
			}
		}

		/** Moves the committed in-memory hints that are not yet acknowledged into a stream file. */
		private void materializeCommittedPrefix() throws IOException {
			// A set already backed by a file needs nothing here. For an in-memory set, counts are
			// rebased to zero once leading segments have been released, the unpublished tail is
			// dropped, and the rest is flushed into a new file. Example: with a 45-slot baseline,
			// readCount 50 and committedCount 60, memoryOffset is 45, so rebasing leaves
			// committedCount 15 and readCount 5, and the checksum covers those 15 ids.
			if (file == null) {
				if (memoryOffset != 0L) {
					lock.lock();
					try {
						count -= memoryOffset;
						committedCount -= memoryOffset;
						readCount -= memoryOffset;
						memoryOffset = 0L;
					} finally {
						lock.unlock();
					}
					// The acknowledged prefix is gone, so recompute the checksum over the remaining committed hints.
					int crc = -1;
					long remaining = committedCount;
					Segment segment = head;
					while (segment != null && remaining > 0) {
						int size = (int) Math.min(remaining, segment.data.position() / Long.BYTES);
						for (int i = 0; i < size; i++) {
							crc = crc(crc, segment.data.getLong(i * Long.BYTES));
						}
						remaining -= size;
						segment = segment.next;
					}
					committedChecksum = crc;
				}
				clear();
				flush();
			}
		}

		/**
		 * Used at shutdown. After materializing, the stream is cut to exactly the committed ids,
		 * forced with observer events around the force, and closed; the worker's input channel is
		 * closed as well.
		 */
		private void spoolCommittedPrefix() throws IOException {
			materializeCommittedPrefix();
			if (output == null) {
				output = FileChannel.open(file, StandardOpenOption.WRITE);
			}
			output.truncate(committedCount * (long) Long.BYTES);
			spoolObserver.observe(SpoolEvent.DATA_FORCE, file);
			output.force(true);
			spoolObserver.observe(SpoolEvent.DATA_FORCED, file);
			output.close();
			output = null;
			closeInput();
		}

		/**
		 * Writes every buffered id to the stream, creating the file on the first spill. It then
		 * frees grown segments and keeps only the baseline buffer, emptied, if it is still held.
		 */
		private void flush() throws IOException {
			if (buffer.position() == 0 && (head == null || head == tail)) {
				return;
			}
			boolean firstSpill = file == null;
			// Memory always holds the newest ids, so they are written at offset count − size: with
			// count 100 and 30 buffered ids, writing starts at byte 560.
			long size = 0L;
			for (Segment segment = head; segment != null; segment = segment.next) {
				size += segment.data.position() / Long.BYTES;
			}
			try {
				if (output == null) {
					Files.createDirectories(directory);
					if (file == null) {
						file = directory.resolve(UUID.randomUUID() + ".ids");
						output = FileChannel.open(file, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
					} else {
						output = FileChannel.open(file, StandardOpenOption.WRITE);
					}
				}
				// Buffered candidates are written at the stream offset where they begin.
				output.position((count - size) * Long.BYTES);
				for (Segment segment = head; segment != null; segment = segment.next) {
					ByteBuffer data = segment.data.duplicate();
					data.flip();
					while (data.hasRemaining()) {
						output.write(data);
					}
				}
			} catch (IOException failure) {
				// A failed first spill deletes the new file, so the set stays memory-only and a
				// later flush creates a fresh file; a failure on an existing file keeps that file.
				if (firstSpill) {
					closeOutput();
					if (file != null) {
						deleteObsoleteFile(file);
						file = null;
					}
				}
				throw failure;
			}
			lock.lock();
			try {
				spilledCandidates += size;
				extraSegments -= segments;
				segments = 0;
				// A grown head means the baseline buffer was already released, so the set is left
				// with no buffer at all.
				if (head.extra) {
					tail = head = null;
					buffer = null;
				} else {
					head.next = null;
					tail = head;
					buffer = head.data;
					buffer.clear();
				}
				readSegment = null;
				changed.signalAll();
			} finally {
				lock.unlock();
			}
		}

		@Override
		public void clear() {
			try {
				// Rewind the stream to the committed prefix so unpublished writes leave no data behind.
				if (output != null) {
					output.truncate(committedCount * Long.BYTES);
					output.position(committedCount * Long.BYTES);
				}
				if (file == null) {
					long remaining = committedCount - memoryOffset;
					Segment segment = head;
					long retained = segment.extra ? 1 : 0;
					// Walks full segments from the head to find where the committed prefix ends;
					// an end that falls exactly at a segment's capacity stays in that segment.
					// Example: a 45-slot baseline plus one 10-slot segment with 50 committed
					// leaves position 40 bytes in the grown segment and keeps it; with 40
					// committed, the grown segment is dropped.
					while (remaining > segment.data.capacity() / Long.BYTES) {
						remaining -= segment.data.capacity() / Long.BYTES;
						segment = segment.next;
						retained++;
					}
					segment.data.position(Math.toIntExact(remaining * Long.BYTES));
					lock.lock();
					try {
						extraSegments -= segments - retained;
						segments = retained;
						segment.next = null;
						tail = segment;
						buffer = segment.data;
						readSegment = null;
					} finally {
						lock.unlock();
					}
				} else {
					buffer.clear();
				}
				count = committedCount;
				checksum = committedChecksum;
			} catch (IOException failure) {
				throw new UncheckedIOException("Cannot discard unpublished retirement candidates", failure);
			}
		}

		/**
		 * Reads the committed prefix of a file-backed stream in batchSize chunks and compares its
		 * crc with committedChecksum; in-memory and already validated sets pass at once. Stopping
		 * interrupts it with false, and missing, short, unreadable or mismatched data throws
		 * InvalidCandidateStreamException.
		 */
		private boolean validateCommittedPrefix(ByteBuffer input) throws IOException {
			if (file == null || validated) {
				return true;
			}
			if (inputChannel == null) {
				try {
					inputChannel = FileChannel.open(file, StandardOpenOption.READ);
				} catch (NoSuchFileException missing) {
					throw new InvalidCandidateStreamException("Missing cleanup stream");
				}
			}
			if (inputChannel.size() < committedCount * (long) Long.BYTES) {
				throw new InvalidCandidateStreamException("Partial cleanup stream");
			}
			int crc = -1;
			for (long offset = 0; offset < committedCount;) {
				if (stopping) {
					return false;
				}
				int size = (int) Math.min(batchSize, committedCount - offset);
				input.clear().limit(size * Long.BYTES);
				try {
					readFully(inputChannel, input, offset * Long.BYTES);
				} catch (IOException failure) {
					throw new InvalidCandidateStreamException("Incomplete cleanup stream");
				}
				input.flip();
				while (input.hasRemaining()) {
					crc = crc(crc, input.getLong());
				}
				offset += size;
			}
			if (crc != committedChecksum) {
				throw new InvalidCandidateStreamException("Cleanup stream checksum mismatch");
			}
			validated = true;
			return true;
		}

		/**
		 * Copies the next batch starting at readCount without advancing it; run advances readCount
		 * only after acknowledgement.
		 */
		private int read(long[] ids, ByteBuffer input) throws IOException {
			int size = (int) Math.min(batchSize, committedCount - readCount);
			if (file == null) {
				// The cache restarts from head, whose first id has absolute index memoryOffset,
				// when it is unset or lies beyond readCount.
				if (readSegment == null || readCount < readSegmentStart) {
					readSegment = head;
					readSegmentStart = memoryOffset;
				}
				for (int i = 0; i < size; i++) {
					long index = readCount + i;
					while (index - readSegmentStart >= readSegment.data.capacity() / Long.BYTES) {
						readSegmentStart += readSegment.data.capacity() / Long.BYTES;
						readSegment = readSegment.next;
					}
					ids[i] = readSegment.data.getLong(
							Math.toIntExact((index - readSegmentStart) * Long.BYTES));
				}
				return size;
			}
			input.clear().limit(size * Long.BYTES);
			readFully(inputChannel, input, readCount * Long.BYTES);
			input.flip();
			for (int i = 0; i < size; i++) {
				ids[i] = input.getLong();
			}
			return size;
		}

		/**
		 * Frees leading segments whose ids have all been acknowledged, never the tail, and
		 * advances memoryOffset by each freed capacity. Example: with a 45-slot baseline and
		 * readCount 50, the baseline is freed and memoryOffset becomes 45, while the next 10-slot
		 * segment stays because only 5 of its ids are read.
		 */
		private void releaseAcknowledgedSegments() {
			if (file != null) {
				return;
			}
			while (head != null && head != tail
					&& readCount - memoryOffset >= head.data.capacity() / Long.BYTES) {
				Segment released = head;
				memoryOffset += released.data.capacity() / Long.BYTES;
				head = released.next;
				released.next = null;
				if (released.extra) {
					segments--;
					extraSegments--;
				} else if (baselineBuffer) {
					baselineBuffer = false;
					baseBuffers--;
				}
			}
			readSegment = null;
		}

		private void closeOutput() {
			if (output != null) {
				try {
					output.close();
				} catch (IOException failure) {
					logger.warn("Unable to close a best-effort retirement stream", failure);
				} finally {
					output = null;
				}
			}
		}

		@Override
		public synchronized void close() {
			if (!completionReleased) {
				completionReleased = true;
				release(this);
			}
		}

		/**
		 * Drops all in-memory storage and its accounting but keeps the file, so a spilled set
		 * stays readable.
		 */
		private void discardBuffers() {
			lock.lock();
			try {
				extraSegments -= segments;
				segments = 0;
				if (baselineBuffer) {
					baselineBuffer = false;
					baseBuffers--;
				}
				buffer = null;
				readSegment = null;
				tail = head = null;
				changed.signalAll();
			} finally {
				lock.unlock();
			}
		}

		private void closeInput() {
			if (inputChannel != null) {
				try {
					inputChannel.close();
				} catch (IOException failure) {
					logger.warn("Unable to close a cleanup input stream", failure);
				}
				inputChannel = null;
			}
		}

		/**
		 * Closes both channels and the guard, drops buffers even if closing the guard throws, and
		 * deletes the stream file; returning the reservation is left to the caller.
		 */
		private void dispose() {
			generation = null;
			completionRequested = false;
			closeOutput();
			closeInput();
			try {
				if (guard != null) {
					guard.close();
				}
			} finally {
				discardBuffers();
			}
			if (file != null) {
				try {
					Files.deleteIfExists(file);
				} catch (IOException failure) {
					logger.debug("Unable to remove an obsolete cleanup hint file", failure);
				}
			}
		}
	}

	/**
	 * Pressure gate for a new admission. Under high backlog, the first caller opens a gate whose
	 * target is the current acknowledged count plus a tenth of the queued ids, rounded up. Callers
	 * wait until the worker reaches that target, the queue empties or the gate deadline passes. A
	 * zero pressure timeout disables the gate, and it never applies to the worker thread.
	 */
	private void awaitPressureRelief(long admissionDeadline) throws InterruptedException {
		if (pressureTimeoutNanos == 0 || Thread.currentThread() == worker) {
			return;
		}
		long queued = queuedCandidates();
		// High pressure means queued ids reach 90% of effectiveMemoryCandidateCapacity, or ids are
		// queued while retained bytes reach 90% of maxBytes or every reservation is taken.
		// Example: with a capacity of 370, the threshold is 370 − 37 = 333.
		boolean highPressure = queued >= Math.max(1,
				effectiveMemoryCandidateCapacity - effectiveMemoryCandidateCapacity / 10)
				|| (queued != 0 && (retainedBytes() >= maxBytes - maxBytes / 10
						|| reservations >= producerLimit));
		if (!pressureGateActive && (!highPressure || gatedGeneration == queueGeneration)) {
			return;
		}
		// A caller that cannot be counted as an owner skips the gate rather than failing here.
		if (!fitsAdditionalAdmissionOwner()) {
			return;
		}
		if (!pressureGateActive) {
			pressureGateActive = true;
			// Example: 333 queued ids put the target 34 acknowledgements ahead.
			pressureTargetAcknowledged = LmdbUtil.saturatedAdd(acknowledgedCandidates,
					queued / 10 + (queued % 10 == 0 ? 0 : 1));
			// The pressure wait never outlasts the admission deadline.
			pressureDeadline = Math.min(System.nanoTime() + pressureTimeoutNanos, admissionDeadline);
			pressureSequence++;
			changed.signalAll();
		}
		long cycle = pressureSequence;
		pressureWaiters++;
		updateHighWater();
		try {
			// Waiters leave when the gate closes or a new cycle starts; the first waiter to find
			// the target met, the deadline passed or the queue empty closes the gate for all of
			// them.
			while (!stopping && pressureGateActive && pressureSequence == cycle) {
				long remaining = pressureDeadline - System.nanoTime();
				if (acknowledgedCandidates < pressureTargetAcknowledged && remaining > 0
						&& !queue.isEmpty()) {
					admissionWaitStarted.run();
					changed.awaitNanos(remaining);
					continue;
				}
				if (remaining <= 0 && acknowledgedCandidates < pressureTargetAcknowledged) {
					pressureTimeouts++;
				}
				pressureGateActive = false;
				gatedGeneration = queueGeneration;
				changed.signalAll();
				return;
			}
		} finally {
			pressureWaiters--;
		}
	}

	private long queuedCandidates() {
		long queued = 0;
		for (Candidates candidates : queue) {
			queued = LmdbUtil.saturatedAdd(queued, candidates.committedCount - candidates.readCount);
		}
		return queued;
	}

	/**
	 * An extra owner fits while owners stay below activeProducerLimit and any metadata it adds
	 * fits under maxBytes. As in additionalProducerBytes, a new owner costs bytes only when owners
	 * already reach the stream count.
	 */
	private boolean fitsAdditionalAdmissionOwner() {
		long owners = (long) waitingProducers + pressureWaiters + admissionSpillers;
		long limit = activeProducerLimit;
		long streams = (long) reservations + spooledReservations;
		long additional = (Math.max(streams, owners + 1) - Math.max(streams,
				owners)) * (long) (PRODUCER_OVERHEAD - PRODUCER_CONTAINER_BYTES);
		return owners < limit && retainedBytes() + additional <= maxBytes;
	}

	int stagingProducerLimit() {
		return stagingProducerLimit;
	}

	/**
	 * Bytes charged now: the worker cost, extra map slots, metadata for the larger of streams and
	 * waiting owners, baseline buffers and grown segments. Example with the constructor's sizes
	 * and three admitted producers: 46,272 + 3·896 + 3·360 = 50,040.
	 */
	private long retainedBytes() {
		return workerBytes
				+ (producerContainerCapacity - (long) stagingProducerLimit) * PRODUCER_CONTAINER_BYTES
				+ Math.max(reservations + spooledReservations,
						waitingProducers + pressureWaiters + admissionSpillers)
						* (long) (PRODUCER_OVERHEAD - PRODUCER_CONTAINER_BYTES)
				+ baseBuffers * (long) batchSize * Long.BYTES
				+ extraSegments * segmentBytes;
	}

	/**
	 * Example: three baseline buffers give 45·(3 + 14) = 765 slots.
	 */
	private long retainedCandidateSlots() {
		return (long) batchSize * (baseBuffers + WORKER_CANDIDATE_SLOTS) + extraSegments * segmentSize;
	}

	/**
	 * Called under the lock after each budget increase, so the high-water marks catch every peak.
	 */
	private void updateHighWater() {
		highWaterCandidates = Math.max(highWaterCandidates, retainedCandidateSlots());
		highWaterBytes = Math.max(highWaterBytes, retainedBytes());
	}

	Metrics metrics() {
		lock.lock();
		try {
			long queued = queuedCandidates();
			long unacknowledged = queued;
			for (Candidates candidates : producers.values()) {
				unacknowledged = LmdbUtil.saturatedAdd(unacknowledged, candidates.count);
			}
			return new Metrics(retainedCandidateSlots(), retainedBytes(), queue.size(), reservations,
					inFlight, highWaterCandidates, highWaterBytes, admissionWaitNanos, admissionTimeouts,
					acknowledgedCandidates, failedBatches, spilledCandidates, batchSize, producerLimit,
					unacknowledged, waitingProducers, effectiveMemoryCandidateCapacity, queued,
					pressureTargetAcknowledged, pressureWaiters, pressureTimeouts,
					activeProducerLimit, producers.size(), admissionSpillers);
		} finally {
			lock.unlock();
		}
	}

	void beforeBatchForTest(Runnable hook) {
		beforeBatch = hook;
	}

	void afterBatchCommitForTest(Runnable hook) {
		afterBatchCommit = hook;
	}

	void admissionWaitStartedForTest(Runnable hook) {
		admissionWaitStarted = hook;
	}

	void retryWaitStartedForTest(Runnable hook) {
		retryWaitStarted = hook;
	}

	/**
	 * Waits until no stream holds a reservation and no batch is in flight; queued sets count
	 * through their reservations. Returns false on timeout.
	 */
	boolean awaitEmpty(long timeout, TimeUnit unit) throws InterruptedException {
		long remaining = unit.toNanos(timeout);
		lock.lockInterruptibly();
		try {
			while (reservations != 0 || inFlight != 0) {
				if (remaining <= 0) {
					return false;
				}
				remaining = changed.awaitNanos(remaining);
			}
			return true;
		} finally {
			lock.unlock();
		}
	}
}
