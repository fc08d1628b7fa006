package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.rdf4j.http.client.QueryExecutionContext;

/**
 * Process-wide counters and the last decline reason for wildcard predicate parallel rounds. Every
 * round, on any thread, updates them atomically.
 */
final class LmdbWildcardPredicateBatch {
	static final AtomicLong PAYLOAD_ROWS_DECODED = new AtomicLong();
	static final AtomicLong WORKERS = new AtomicLong();
	static final AtomicLong MEMORY_REFUSALS = new AtomicLong();
	static final AtomicLong PARALLEL_ROUNDS = new AtomicLong();
	static final AtomicLong PARALLEL_MULTIPLICITY_ROUNDS = new AtomicLong();
	static final AtomicLong PARALLEL_PAYLOAD_ROUNDS = new AtomicLong();
	static final AtomicLong HELPER_TASKS = new AtomicLong();
	static final AtomicLong COORDINATOR_CHUNKS = new AtomicLong();
	static final AtomicLong HELPER_CHUNKS = new AtomicLong();
	static final AtomicLong PARALLEL_RETRIES = new AtomicLong();
	static final AtomicReference<String> LAST_PARALLEL_DECLINE = new AtomicReference<>();

	private enum WildcardParallelAdmission {
		STRUCTURAL_REJECTION,
		RETRYABLE_REJECTION,
		ACTIVE_ROUND,
		ELIGIBLE,
		CLOSED
	}

	/**
	 * Splits wildcard predicate work across a coordinator and pooled helpers. It owns planeStates,
	 * whose bytes are claimed from the memory session once and recorded in claimedBytes.
	 */
	private static final class PredicateMajorParallelScan implements AutoCloseable {
		private final Shape shape;
		private final RowState row;
		private final LmdbFusedSipFactorizedRuntime.Session memory;
		private final int predicateCount;
		private byte[] planeStates;
		private long claimedBytes;

		private enum DataOperation {
			MULTIPLICITY,
			PAYLOAD
		}

		private static final class DataRound {
			final DataOperation operation;
			final int predicateOrdinal;
			final long[] roots;
			final int itemCount;
			final long root;
			final long runOffset;
			final long[] multiplicities;
			final long[] neighbors;
			final long[] contexts;
			final byte[] accepted;
			final int chunkCount;
			final AtomicInteger nextChunk = new AtomicInteger();

			private DataRound(DataOperation operation, int predicateOrdinal, long[] roots, int itemCount, long root,
					long runOffset, long[] multiplicities, long[] neighbors, long[] contexts, byte[] accepted,
					int chunkCount) {
				this.operation = operation;
				this.predicateOrdinal = predicateOrdinal;
				this.roots = roots;
				this.itemCount = itemCount;
				this.root = root;
				this.runOffset = runOffset;
				this.multiplicities = multiplicities;
				this.neighbors = neighbors;
				this.contexts = contexts;
				this.accepted = accepted;
				this.chunkCount = chunkCount;
			}
		}

		/**
		 * CLOSED and STRUCTURAL_REJECTION are terminal for both kinds of round. ACTIVE_ROUND lasts
		 * only while a round runs, and each finally resets it to ELIGIBLE unless a structural
		 * rejection was recorded meanwhile.
		 */
		private WildcardParallelAdmission admission = WildcardParallelAdmission.ELIGIBLE;
		private boolean retryPending;
		private boolean prepared;

		private PredicateMajorParallelScan(Shape shape, RowState row, int predicateCount) {
			this.shape = shape;
			this.row = row;
			this.memory = LmdbFusedSipFactorizedRuntime.current();
			this.predicateCount = predicateCount;
		}

		void runRound(NativeLmdbQuerySource.WildcardAdjacency coordinatorAdjacency) throws IOException {
			// The predicate-major round is one-shot: once prepared, later calls do nothing.
			if (prepared || admission == WildcardParallelAdmission.CLOSED
					|| admission == WildcardParallelAdmission.STRUCTURAL_REJECTION) {
				return;
			}
			// A retry is counted once, on the first attempt after a retryable decline.
			if (retryPending) {
				PARALLEL_RETRIES.incrementAndGet();
				retryPending = false;
			}
			if (!LmdbNativeParallelPipelines.enabled()) {
				decline("below-work-threshold", true);
				return;
			}
			if (row.parallelOwnership == RowState.ParallelOwnership.OUTER_PIPELINE) {
				decline("outer-parallel-active", true);
				return;
			}
			if (row.source instanceof NativeLmdbQuerySource.ParallelSource) {
				decline("nested-parallel-source", true);
				return;
			}
			int configuredHelpers = LmdbNativeParallelPipelines.configuredThreads();
			if (configuredHelpers < 1 || predicateCount < 2) {
				decline("too-few-ranges", true);
				return;
			}
			if (!(predicateCount >= LmdbNativeParallelPipelines.minimumWorkEstimate())) {
				decline("below-work-threshold", true);
				return;
			}
			// planeStates is claimed and allocated only on the first attempt and reused across
			// retries. It is zeroed every attempt so states from a cancelled or failed attempt are
			// never reported.
			if (planeStates == null) {
				long bytes = arrayBytes(predicateCount, Byte.BYTES);
				if (!memory.claim(bytes)) {
					MEMORY_REFUSALS.incrementAndGet();
					decline("memory-refused", false);
					return;
				}
				claimedBytes = bytes;
				planeStates = new byte[predicateCount];
			}
			Arrays.fill(planeStates, (byte) 0);
			// More chunks than participants, so the coordinator and helpers can keep claiming ranges.
			int participants = Math.min(predicateCount, configuredHelpers + 1);
			// Example: 100 predicates, 3 helpers, partition factor 4 gives 4 participants, 16
			// chunks and 3 desired helpers. With 2 predicates and 7 helpers it gives 2 chunks and
			// 1 helper.
			int chunkCount = Math.min(
					predicateCount,
					Math.max(2, participants * LmdbNativeParallelPipelines.rangePartitionFactor()));
			// At least one chunk is always left for the coordinator.
			int desiredHelpers = Math.min(configuredHelpers, chunkCount - 1);
			LmdbNativeParallelPipelines.TaskReservation reservation =
					LmdbNativeParallelPipelines.tryReserveTasks(false, desiredHelpers);
			if (reservation == null) {
				decline("task-budget", false);
				return;
			}
			// The pool may grant fewer helpers than desired, so the futures and sources are sized
			// by the granted count.
			int helpers = reservation.grantedWorkers();
			NativeLmdbQuerySource.ParallelSource[] sources = null;
			Future<?>[] futures = new Future[helpers];
			AtomicInteger nextChunk = new AtomicInteger();
			AtomicReference<Throwable> failure = new AtomicReference<>();
			LmdbFusedSipFactorizedRuntime.Session parentSession =
					LmdbFusedSipFactorizedRuntime.currentOrNull();
			admission = WildcardParallelAdmission.ACTIVE_ROUND;
			try {
				sources = row.source.openParallelSources(helpers);
				if (!validParallelSources(sources, helpers)) {
					decline("snapshot-source-unavailable", true);
					return;
				}
				for (int helper = 0; helper < helpers; helper++) {
					NativeLmdbQuerySource.ParallelSource source = sources[helper];
					// The context is captured on the submitting thread. The helper then runs under
					// the caller's query context and inherits the parent memory session.
					NativeExecutionContext.WorkerContext replayContext =
							NativeExecutionContext.captureWorkerContext();
					futures[helper] = LmdbNativeParallelPipelines.pool().submit(() -> {
						try (QueryExecutionContext.Activation replayScope = replayContext.activate();
								LmdbFusedSipFactorizedRuntime.Scope ignored =
										LmdbFusedSipFactorizedRuntime.inherit(parentSession)) {
							processHelper(source, nextChunk, chunkCount);
						} catch (Throwable problem) {
							// Only the first failure is kept; later ones are dropped.
							failure.compareAndSet(null, problem);
						}
					});
				}
				// The coordinator claims chunks from the same counter as the helpers, using the
				// caller's adjacency.
				processChunks(coordinatorAdjacency, row, nextChunk, chunkCount, false);
				// Every helper is joined before the failure check and before finally closes the
				// sources they read from.
				await(futures, failure);
				Throwable problem = failure.get();
				if (problem != null) {
					throwFailure(problem);
				}
				// On cancellation the states are wiped and prepared stays false, so knownEmpty and
				// knownRejected report nothing.
				if (row.cancellation.isCancellationRequested()) {
					Arrays.fill(planeStates, (byte) 0);
					return;
				}
				PARALLEL_ROUNDS.incrementAndGet();
				HELPER_TASKS.addAndGet(helpers);
				WORKERS.addAndGet(helpers);
				prepared = true;
				LAST_PARALLEL_DECLINE.set(null);
				LmdbNativeExplain.addRuntimeMetric(row.telemetryTarget, "wildcardParallelRoundsActual", 1L);
				LmdbNativeExplain.addRuntimeMetric(row.telemetryTarget, "wildcardParallelHelperTasksActual",
						helpers);
			} finally {
				// sources is still null here if opening them threw. A cleanup failure is rethrown
				// only after the reservation is released and admission is reset.
				Throwable cleanup = closeSources(sources, null);
				reservation.close();
				admission = admission == WildcardParallelAdmission.STRUCTURAL_REJECTION
						? admission : WildcardParallelAdmission.ELIGIBLE;
				throwUnchecked(cleanup);
			}
		}

		boolean runMultiplicityRound(int predicateOrdinal, long[] roots, int rootCount,
				long[] multiplicities) throws IOException {
			// Roots without a run are never written by the chunks, so zeroing here leaves them at
			// 0.
			Arrays.fill(multiplicities, 0, rootCount, 0L);
			return runDataRound(DataOperation.MULTIPLICITY, predicateOrdinal, roots, rootCount, 0L, 0L,
					multiplicities, null, null, null);
		}

		boolean runPayloadRound(int predicateOrdinal, long root, long runOffset, int length,
				long[] neighbors, long[] contexts, byte[] accepted) throws IOException {
			// Only matching items get set to 1, so the prefix must start cleared.
			Arrays.fill(accepted, 0, length, (byte) 0);
			return runDataRound(DataOperation.PAYLOAD, predicateOrdinal, null, length, root, runOffset, null,
					neighbors, contexts, accepted);
		}

		private boolean runDataRound(DataOperation operation, int predicateOrdinal, long[] roots, int itemCount,
				long root, long runOffset, long[] multiplicities, long[] neighbors, long[] contexts,
				byte[] accepted) throws IOException {
			// Unlike runRound, data rounds ignore prepared and may run any number of times.
			if (admission == WildcardParallelAdmission.CLOSED
					|| admission == WildcardParallelAdmission.STRUCTURAL_REJECTION) {
				return false;
			}
			if (retryPending) {
				PARALLEL_RETRIES.incrementAndGet();
				retryPending = false;
			}
			if (row.parallelOwnership == RowState.ParallelOwnership.OUTER_PIPELINE) {
				decline("outer-parallel-active", true);
				return false;
			}
			if (row.source instanceof NativeLmdbQuerySource.ParallelSource) {
				decline("nested-parallel-source", true);
				return false;
			}
			int configuredHelpers = LmdbNativeParallelPipelines.configuredThreads();
			if (!LmdbNativeParallelPipelines.enabled() || configuredHelpers < 1 || itemCount < 2) {
				recordRoundDecline("too-few-ranges", false);
				return false;
			}
			// The gate uses the pattern's own work estimate, not the predicate count.
			if (!(shape.wildcard.estimate(row) >= LmdbNativeParallelPipelines.minimumWorkEstimate())) {
				recordRoundDecline("below-work-threshold", false);
				return false;
			}
			int participants = Math.min(itemCount, configuredHelpers + 1);
			int chunkCount = Math.min(itemCount,
					Math.max(2, participants * LmdbNativeParallelPipelines.rangePartitionFactor()));
			int desiredHelpers = Math.min(configuredHelpers, chunkCount - 1);
			LmdbNativeParallelPipelines.TaskReservation reservation =
					LmdbNativeParallelPipelines.tryReserveTasks(false, desiredHelpers);
			if (reservation == null) {
				recordRoundDecline("task-budget", true);
				return false;
			}
			int helpers = reservation.grantedWorkers();
			// Scratch is two longs per participant, e.g. 3 helpers gives 8 longs. The claim
			// precedes the try, so a refusal must close the reservation itself.
			long roundScratch = arrayBytes((helpers + 1) * 2, Long.BYTES);
			if (!memory.claim(roundScratch)) {
				reservation.close();
				MEMORY_REFUSALS.incrementAndGet();
				recordRoundDecline("memory-refused", true);
				return false;
			}
			// Each round gets a fresh chunk counter, shared by all participants.
			DataRound round = new DataRound(operation, predicateOrdinal, roots, itemCount, root, runOffset,
					multiplicities, neighbors, contexts, accepted, chunkCount);
			NativeLmdbQuerySource.ParallelSource[] sources = null;
			NativeLmdbQuerySource.NativeProbe coordinatorProbe = null;
			NativeLmdbQuerySource.WildcardAdjacency coordinatorAdjacency = null;
			Future<?>[] futures = new Future[helpers];
			AtomicReference<Throwable> failure = new AtomicReference<>();
			LmdbFusedSipFactorizedRuntime.Session parentSession =
					LmdbFusedSipFactorizedRuntime.currentOrNull();
			admission = WildcardParallelAdmission.ACTIVE_ROUND;
			try {
				sources = row.source.openParallelSources(helpers);
				if (!validParallelSources(sources, helpers)) {
					decline("snapshot-source-unavailable", true);
					return false;
				}
				// The coordinator opens its own probe. Its adjacency must report the same
				// predicate count, otherwise the ordinals would index different predicates.
				coordinatorProbe = row.source.newProbe(row.cursorCancellation());
				coordinatorAdjacency = coordinatorProbe.wildcardAdjacency(shape.bySubject);
				if (coordinatorAdjacency == null
						|| coordinatorAdjacency.predicateCount() != predicateCount) {
					decline("snapshot-source-unavailable", true);
					return false;
				}
				for (int helper = 0; helper < helpers; helper++) {
					NativeLmdbQuerySource.ParallelSource source = sources[helper];
					NativeExecutionContext.WorkerContext replayContext =
							NativeExecutionContext.captureWorkerContext();
					futures[helper] = LmdbNativeParallelPipelines.pool().submit(() -> {
						try (QueryExecutionContext.Activation replayScope = replayContext.activate();
								LmdbFusedSipFactorizedRuntime.Scope ignored =
										LmdbFusedSipFactorizedRuntime.inherit(parentSession)) {
							processDataHelper(source, round);
						} catch (Throwable problem) {
							failure.compareAndSet(null, problem);
						}
					});
				}
				processDataChunks(coordinatorAdjacency, row, round, false);
				await(futures, failure);
				Throwable problem = failure.get();
				if (problem != null) {
					throwFailure(problem);
				}
				if (row.cancellation.isCancellationRequested()) {
					return false;
				}
				PARALLEL_ROUNDS.incrementAndGet();
				HELPER_TASKS.addAndGet(helpers);
				WORKERS.addAndGet(helpers);
				LAST_PARALLEL_DECLINE.set(null);
				LmdbNativeExplain.addRuntimeMetric(row.telemetryTarget, "wildcardParallelRoundsActual", 1L);
				LmdbNativeExplain.addRuntimeMetric(row.telemetryTarget, "wildcardParallelHelperTasksActual",
						helpers);
				if (operation == DataOperation.PAYLOAD) {
					PARALLEL_PAYLOAD_ROUNDS.incrementAndGet();
				} else {
					PARALLEL_MULTIPLICITY_ROUNDS.incrementAndGet();
				}
				return true;
			} catch (Throwable problem) {
				failure.compareAndSet(null, problem);
				try {
					await(futures, failure);
				} catch (Throwable joinFailure) {
					if (joinFailure != problem) {
						problem.addSuppressed(joinFailure);
					}
				}
				throwFailure(problem);
				return false;
			} finally {
				// Release order is adjacency, probe, sources, reservation, scratch memory. The
				// first close failure is kept, and later distinct ones are suppressed onto it.
				Throwable cleanup = null;
				if (coordinatorAdjacency != null) {
					try {
						coordinatorAdjacency.close();
					} catch (RuntimeException | Error problem) {
						cleanup = problem;
					}
				}
				if (coordinatorProbe != null) {
					try {
						coordinatorProbe.close();
					} catch (RuntimeException | Error problem) {
						if (cleanup == null) {
							cleanup = problem;
						} else if (cleanup != problem) {
							cleanup.addSuppressed(problem);
						}
					}
				}
				cleanup = closeSources(sources, cleanup);
				reservation.close();
				memory.release(roundScratch);
				admission = admission == WildcardParallelAdmission.STRUCTURAL_REJECTION
						? admission : WildcardParallelAdmission.ELIGIBLE;
				throwUnchecked(cleanup);
			}
		}

		boolean knownEmpty(int predicateOrdinal) {
			// State 1 means the predicate plane is empty. Before any round has allocated
			// planeStates, nothing is known.
			return planeStates != null && planeStates[predicateOrdinal] == 1;
		}

		boolean knownRejected(int predicateOrdinal) {
			// State 3 counts as rejected only under PREDICATE_ANY demand.
			return shape.demand == LmdbWildcardPhysicalDemand.Demand.PREDICATE_ANY
					&& planeStates != null && planeStates[predicateOrdinal] == 3;
		}

		private void processHelper(NativeLmdbQuerySource.ParallelSource source, AtomicInteger nextChunk,
				int chunkCount) throws IOException {
			// Each helper gets its own RowState built from copies of the caller's slots, so no
			// mutable row state is shared across threads.
			RowState workerRow = new RowState(source, row.layout, row.base, row.exactValuesMetrics, row.cancellation);
			workerRow.parallelOwnership = RowState.ParallelOwnership.WILDCARD_HELPER;
			workerRow.memoryScope = row.memoryScope;
			workerRow.runtimePlan = row.runtimePlan;
			System.arraycopy(row.slots, 0, workerRow.slots, 0, row.slots.length);
			// This runs after the slot copy so the mask reflects the copied slots.
			workerRow.recomputeBoundMask();
			workerRow.lexicalInputMask = row.lexicalInputMask;
			workerRow.lexicalScopeDepth = row.lexicalScopeDepth;
			workerRow.logicalSolutionIdentity = row.logicalSolutionIdentity;
			workerRow.encounterOrderRequired = row.encounterOrderRequired;
			try (NativeLmdbQuerySource.NativeProbe probe = source.newProbe();
					NativeLmdbQuerySource.WildcardAdjacency adjacency =
							probe.wildcardAdjacency(shape.bySubject)) {
				// A snapshot with a different predicate count fails the helper, and that failure
				// becomes the round's failure.
				if (adjacency == null || adjacency.predicateCount() != predicateCount) {
					throw new IOException("wildcard predicate snapshot unavailable");
				}
				processChunks(adjacency, workerRow, nextChunk, chunkCount, true);
			}
		}

		private void processDataHelper(NativeLmdbQuerySource.ParallelSource source, DataRound round)
				throws IOException {
			RowState workerRow = new RowState(source, row.layout, row.base, row.exactValuesMetrics, row.cancellation);
			workerRow.parallelOwnership = RowState.ParallelOwnership.WILDCARD_HELPER;
			workerRow.memoryScope = row.memoryScope;
			workerRow.runtimePlan = row.runtimePlan;
			System.arraycopy(row.slots, 0, workerRow.slots, 0, row.slots.length);
			workerRow.recomputeBoundMask();
			workerRow.lexicalInputMask = row.lexicalInputMask;
			workerRow.lexicalScopeDepth = row.lexicalScopeDepth;
			workerRow.logicalSolutionIdentity = row.logicalSolutionIdentity;
			workerRow.encounterOrderRequired = row.encounterOrderRequired;
			try (NativeLmdbQuerySource.NativeProbe probe = source.newProbe();
					NativeLmdbQuerySource.WildcardAdjacency adjacency =
							probe.wildcardAdjacency(shape.bySubject)) {
				if (adjacency == null || adjacency.predicateCount() != predicateCount) {
					throw new IOException("wildcard predicate snapshot unavailable");
				}
				processDataChunks(adjacency, workerRow, round, true);
			}
		}

		private void processDataChunks(NativeLmdbQuerySource.WildcardAdjacency adjacency, RowState localRow,
				DataRound round, boolean helper) {
			adjacency.bind(round.predicateOrdinal);
			long predicate = adjacency.predicateAt(round.predicateOrdinal);
			long[] rootKey = new long[1];
			long[] handle = new long[1];
			NativeLmdbQuerySource.RunView.ContextSpan contextSpan =
					new NativeLmdbQuerySource.RunView.ContextSpan();
			// The payload root run is looked up once. It must exist and cover runOffset plus
			// itemCount, otherwise this snapshot disagrees with the one the caller pinned.
			if (round.operation == DataOperation.PAYLOAD) {
				rootKey[0] = round.root;
				adjacency.findBatch(rootKey, 0, 1, handle, 0);
				if (handle[0] <= 0L || adjacency.size(handle[0]) < round.runOffset + round.itemCount) {
					throw new IllegalStateException(
							"wildcard payload round disagreed with its pinned root run");
				}
			}
			for (int chunk = round.nextChunk.getAndIncrement(); chunk < round.chunkCount;
					chunk = round.nextChunk.getAndIncrement()) {
				// Cancellation stops quietly; the caller sees it after the join and returns false.
				if (localRow.cancellation.isCancellationRequested()) {
					return;
				}
				// The product is taken in long to avoid int overflow. Example: 10 items in 4
				// chunks gives bounds 0, 2, 5, 7, 10. The ranges are disjoint, so each item slot
				// is written by exactly one participant without locking.
				int from = (int) (((long) round.itemCount * chunk) / round.chunkCount);
				int to = (int) (((long) round.itemCount * (chunk + 1)) / round.chunkCount);
				if (round.operation == DataOperation.MULTIPLICITY) {
					for (int item = from; item < to; item++) {
						rootKey[0] = round.roots[item];
						// Reset so a miss leaves the multiplicity at 0 instead of reusing the
						// previous root's handle.
						handle[0] = 0L;
						adjacency.findBatch(rootKey, 0, 1, handle, 0);
						if (handle[0] > 0L) {
							round.multiplicities[item] = qualifyingMultiplicity(shape, localRow,
									adjacency, rootKey[0], predicate, handle[0], contextSpan);
						}
					}
				} else {
					long rawOffset = round.runOffset + from;
					long rawLimit = round.runOffset + to;
					// copyAccepted may stop before rawLimit. The loop resumes at the span end, and
					// items are indexed relative to runOffset.
					while (rawOffset < rawLimit) {
						if (localRow.cancellation.isCancellationRequested()) {
							return;
						}
						int itemFrom = (int) (rawOffset - round.runOffset);
						int count = contextSpan.copyAccepted(adjacency, handle[0], rawOffset, rawLimit,
								to - itemFrom, round.neighbors, itemFrom, round.contexts, itemFrom,
								shape.wildcard.c.lookup(localRow.slots), shape.wildcard.contexts.ids,
								shape.wildcard.namedContextScope);
						rawOffset = contextSpan.end();
						PAYLOAD_ROWS_DECODED.addAndGet(count);
						for (int item = itemFrom; item < itemFrom + count; item++) {
							long neighbor = round.neighbors[item];
							long context = round.contexts[item];
							// With bySubject the pinned root is the subject and the neighbor the
							// object; otherwise the roles swap.
							long subject = shape.bySubject ? round.root : neighbor;
							long object = shape.bySubject ? neighbor : round.root;
							if (matchesTerms(shape.wildcard, subject, predicate, object, context, localRow)) {
								round.accepted[item] = 1;
							}
						}
					}
				}
				if (helper) {
					HELPER_CHUNKS.incrementAndGet();
				} else {
					COORDINATOR_CHUNKS.incrementAndGet();
				}
			}
		}

	}

}
