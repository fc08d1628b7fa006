package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

final class LmdbWildcardPredicateBatch {
	/**
	 * Counters are static, shared by every instance and thread, and only ever increase.
	 */
	static final AtomicLong PREDICATES_TESTED = new AtomicLong();
	static final AtomicLong PREDICATES_MATCHED = new AtomicLong();
	static final AtomicLong PREDICATES_EXHAUSTED = new AtomicLong();
	static final AtomicLong NODE_LANES_PRUNED = new AtomicLong();
	static final AtomicLong PAYLOAD_ROWS_DECODED = new AtomicLong();
	static final AtomicLong PARALLEL_ROUNDS = new AtomicLong();
	static final AtomicLong PARALLEL_MULTIPLICITY_ROUNDS = new AtomicLong();
	static final AtomicLong HELPER_TASKS = new AtomicLong();
	static final AtomicLong HELPER_CHUNKS = new AtomicLong();
	static final AtomicReference<String> LAST_PARALLEL_DECLINE = new AtomicReference<>();

	/**
	 * Reusable workers that each scan a disjoint tile of the current round. Scratch arrays are allocated once and
	 * overwritten per round.
	 */
	private static final class ParallelPredicateTiles implements AutoCloseable {
		private enum Operation {
			ANY, CONSTRAINED_MULTIPLICITY, MULTIPLICITY, NODE_ANY, PAYLOAD, PRESENCE
		}

		/**
		 * Sentinel round offered to live workers on close. Its null operation and arrays carry no
		 * work; only its identity matters.
		 */
		private static final Round STOP = new Round(null, null, 0, 0, 0, null, null, 0L, 0, 0L, false, 0);

		private final RowState parentRow;
		private final int capacity;
		private final int wordsPerBatch;
		private final boolean payloadPages;
		private final LmdbFusedSipFactorizedRuntime.Session memory;
		private final long claimedBytes;
		private final LmdbNativeParallelPipelines.TaskReservation reservation;
		private final PredicateTileWorker[] workers;
		private final Future<?>[] futures;
		private final CountDownLatch ready;
		private final AtomicReference<Throwable> terminalFailure = new AtomicReference<>();
		private final int[] mergedMatches;
		private final long[] mergedMultiplicities;
		private final long[] coordinatorSlots;
		private int mergedMatchCount;
		private Round payloadRound;
		private boolean helperTasksRecorded;
		private boolean closed;

		int findAny(int predicateFrom, int predicateCount, long[] nodes, int nodeCount, long[] retiredPredicates)
				throws IOException {
			try {
				Round round = dispatch(Operation.ANY, nodes, nodeCount, predicateFrom, predicateCount,
						retiredPredicates);
				// Matches are concatenated in worker order. mergedMatches must hold every worker's
				// matchCount.
				mergedMatchCount = 0;
				for (WorkerResult result : round.results) {
					System.arraycopy(result.matches, 0, mergedMatches, mergedMatchCount, result.matchCount);
					mergedMatchCount += result.matchCount;
				}
				recordRound(round);
				recordParallelRound();
				return mergedMatchCount;
			} finally {
				// Each find call except findPayloadPage runs exactly one round and then closes the
				// workers. Any later call on this instance fails with "workers are closed".
				close();
			}
		}

		int matchedPredicate(int index) {
			return mergedMatches[index];
		}

		void findMultiplicities(int predicateFrom, int predicateCount, long[] nodes, int nodeCount) throws IOException {
			if (mergedMultiplicities == null) {
				throw new IllegalStateException("wildcard multiplicity scratch was not admitted");
			}
			try {
				Round round = dispatch(Operation.MULTIPLICITY, nodes, nodeCount, predicateFrom, predicateCount, null);
				for (WorkerResult result : round.results) {
					// Multiplicities are predicate-major with a stride of capacity. With capacity
					// 64 and call start 10, a tile starting at predicate 12 lands at (12 - 10) *
					// 64 = 128.
					int destination = (result.predicateFrom - predicateFrom) * capacity;
					System.arraycopy(result.multiplicities, 0, mergedMultiplicities, destination,
							result.predicateCount * capacity);
				}
				recordRound(round);
				recordParallelRound();
				PARALLEL_MULTIPLICITY_ROUNDS.incrementAndGet();
			} finally {
				close();
			}
		}

		void findConstrainedMultiplicities(int predicateFrom, int predicateCount, long[] uniqueNodes,
				int uniqueNodeCount, int[] groupOffsets, int[] inputRows, int physicalNodeCount,
				NativeBatch constraintBatch) throws IOException {
			if (mergedMultiplicities == null) {
				throw new IllegalStateException("wildcard multiplicity scratch was not admitted");
			}
			try {
				Round round = dispatch(Operation.CONSTRAINED_MULTIPLICITY, uniqueNodes, uniqueNodeCount, predicateFrom,
						predicateCount, null, groupOffsets, inputRows, physicalNodeCount, constraintBatch);
				for (WorkerResult result : round.results) {
					int destination = (result.predicateFrom - predicateFrom) * capacity;
					System.arraycopy(result.multiplicities, 0, mergedMultiplicities, destination,
							result.predicateCount * capacity);
				}
				recordRound(round);
				recordParallelRound();
				PARALLEL_MULTIPLICITY_ROUNDS.incrementAndGet();
			} finally {
				close();
			}
		}

		int findPayloadPage(int predicateFrom, int predicateCount, long[] uniqueNodes, int uniqueNodeCount,
				int[] groupOffsets, int[] inputRows, int physicalNodeCount, NativeBatch constraintBatch,
				long generation)
				throws IOException {
			if (!payloadPages) {
				throw new IllegalStateException("wildcard payload pages were not admitted");
			}
			// Payload rounds keep the workers open so later calls can continue the page. The
			// workers close only once every worker reports its payload complete.
			payloadRound = dispatch(Operation.PAYLOAD, uniqueNodes, uniqueNodeCount, predicateFrom, predicateCount,
					null, groupOffsets, inputRows, physicalNodeCount, constraintBatch, generation);
			int rows = 0;
			for (WorkerResult result : payloadRound.results) {
				// addExact throws ArithmeticException rather than wrapping if the per-worker row
				// counts exceed int.
				rows = Math.addExact(rows, result.payloadRowCount);
			}
			recordRound(payloadRound);
			recordParallelRound();
			if (payloadComplete()) {
				close();
			}
			return rows;
		}

		int payloadWorkerCount() {
			return workers.length;
		}

		/**
		 * Payload accessors read the most recent payload round. They are only meaningful after
		 * findPayloadPage and before the next dispatch.
		 */
		int payloadRowCount(int worker) {
			return payloadRound.results[worker].payloadRowCount;
		}

		int payloadInputRow(int worker, int row) {
			return payloadRound.results[worker].payloadInputRows[row];
		}

		long payloadNeighbor(int worker, int row) {
			return payloadRound.results[worker].payloadNeighbors[row];
		}

		long payloadPredicate(int worker, int row) {
			return payloadRound.results[worker].payloadPredicates[row];
		}

		long payloadContext(int worker, int row) {
			return payloadRound.results[worker].payloadContexts[row];
		}

		boolean payloadComplete() {
			for (WorkerResult result : payloadRound.results) {
				if (!result.payloadComplete) {
					return false;
				}
			}
			return true;
		}

		/**
		 * predicateWithinTile is relative to the predicateFrom of the last multiplicity call.
		 */
		long multiplicity(int predicateWithinTile, int nodeLane) {
			return mergedMultiplicities[predicateWithinTile * capacity + nodeLane];
		}

		int findNodes(long[] nodes, int nodeCount, int predicateCount, long[] resolved) throws IOException {
			try {
				Round round = dispatch(Operation.NODE_ANY, nodes, nodeCount, 0, predicateCount, null);
				int resolvedCount = 0;
				for (int worker = 0; worker < workers.length; worker++) {
					// Node lanes are split evenly by worker index. The long cast keeps nodeCount *
					// worker from overflowing int. For example, 10 nodes over 3 workers gives
					// [0,3), [3,6), [6,10).
					int from = (int) ((long) nodeCount * worker / workers.length);
					int to = (int) ((long) nodeCount * (worker + 1) / workers.length);
					long[] matches = round.results[worker].bitmap;
					for (int lane = 0; lane < to - from; lane++) {
						// Worker bitmaps are tile-local: lane 70 of a tile is word 1, bit 6, and
						// maps back to global node from + 70.
						if ((matches[lane >>> 6] & (1L << (lane & 0x3f))) != 0) {
							resolved[resolvedCount++] = nodes[from + lane];
						}
					}
				}
				recordRound(round);
				NODE_LANES_PRUNED.addAndGet(resolvedCount);
				recordParallelRound();
				return resolvedCount;
			} finally {
				close();
			}
		}

		int findNodeMatches(long[] nodes, int nodeCount, int predicateCount, long[] matched) throws IOException {
			try {
				Round round = dispatch(Operation.NODE_ANY, nodes, nodeCount, 0, predicateCount, null);
				Arrays.fill(matched, 0L);
				int matchedCount = 0;
				for (int worker = 0; worker < workers.length; worker++) {
					int from = (int) ((long) nodeCount * worker / workers.length);
					int to = (int) ((long) nodeCount * (worker + 1) / workers.length);
					long[] workerMatches = round.results[worker].bitmap;
					for (int lane = 0; lane < to - from; lane++) {
						if ((workerMatches[lane >>> 6] & (1L << (lane & 0x3f))) != 0) {
							int globalLane = from + lane;
							// The caller's bitmap is global: bit globalLane is set. It is cleared
							// first so lanes with no match read zero.
							matched[globalLane >>> 6] |= 1L << (globalLane & 0x3f);
							matchedCount++;
						}
					}
				}
				recordRound(round);
				NODE_LANES_PRUNED.addAndGet(matchedCount);
				recordParallelRound();
				return matchedCount;
			} finally {
				close();
			}
		}

		void findPresence(int predicateFrom, int predicateCount, long[] nodes, int nodeCount, long[] bitmap)
				throws IOException {
			try {
				Round round = dispatch(Operation.PRESENCE, nodes, nodeCount, predicateFrom, predicateCount, null);
				for (WorkerResult result : round.results) {
					// Presence bits use wordsPerBatch words per predicate, laid out like the
					// multiplicity rows.
					int destination = (result.predicateFrom - predicateFrom) * wordsPerBatch;
					System.arraycopy(result.bitmap, 0, bitmap, destination,
							result.predicateCount * wordsPerBatch);
				}
				recordRound(round);
				recordParallelRound();
			} finally {
				close();
			}
		}

		private void recordParallelRound() {
			PARALLEL_ROUNDS.incrementAndGet();
			HELPER_CHUNKS.addAndGet(workers.length);
			// Helper tasks are counted once per instance, while rounds and chunks are counted
			// every round. A completed round clears the last recorded parallel decline.
			if (!helperTasksRecorded) {
				helperTasksRecorded = true;
				HELPER_TASKS.addAndGet(workers.length);
				LmdbNativeExplain.addRuntimeMetric(parentRow.telemetryTarget,
						"wildcardParallelHelperTasksActual", workers.length);
			}
			LAST_PARALLEL_DECLINE.set(null);
			LmdbNativeExplain.addRuntimeMetric(parentRow.telemetryTarget, "wildcardParallelRoundsActual", 1L);
		}

		private Round dispatch(Operation operation, long[] nodes, int nodeCount, int predicateFrom,
				int predicateCount, long[] retiredPredicates)
				throws IOException {
			return dispatch(operation, nodes, nodeCount, predicateFrom, predicateCount, retiredPredicates,
					null, null, 0, null, 0L);
		}

		private Round dispatch(Operation operation, long[] nodes, int nodeCount, int predicateFrom,
				int predicateCount, long[] retiredPredicates, int[] groupOffsets, int[] inputRows,
				int physicalNodeCount, NativeBatch constraintBatch) throws IOException {
			return dispatch(operation, nodes, nodeCount, predicateFrom, predicateCount, retiredPredicates,
					groupOffsets, inputRows, physicalNodeCount, constraintBatch, 0L);
		}

		private Round dispatch(Operation operation, long[] nodes, int nodeCount, int predicateFrom,
				int predicateCount, long[] retiredPredicates, int[] groupOffsets, int[] inputRows,
				int physicalNodeCount, NativeBatch constraintBatch, long payloadGeneration) throws IOException {
			if (closed) {
				throw new IOException("wildcard predicate workers are closed");
			}
			throwFailure(terminalFailure.get());
			// Slots are copied into the shared coordinator scratch before the round is published.
			// Every worker then reads the same snapshot. The copy is overwritten on the next
			// dispatch, so a round is only valid until then.
			System.arraycopy(parentRow.slots, 0, coordinatorSlots, 0, coordinatorSlots.length);
			Round round = new Round(operation, nodes, nodeCount, predicateFrom, predicateCount, retiredPredicates,
					coordinatorSlots, parentRow.lexicalInputMask, parentRow.lexicalScopeDepth,
					parentRow.logicalSolutionIdentity, parentRow.encounterOrderRequired, groupOffsets, inputRows,
					physicalNodeCount, constraintBatch, payloadGeneration, workers.length);
			for (PredicateTileWorker worker : workers) {
				worker.input.add(round);
			}
			boolean interrupted = false;
			// Polls every 50 ms instead of blocking, so a worker whose future has ended stops the
			// wait instead of hanging. An interrupt requests cancellation and keeps waiting; the
			// interrupt flag is restored below.
			while (round.done.getCount() != 0L) {
				try {
					if (round.done.await(50L, TimeUnit.MILLISECONDS)) {
						break;
					}
				} catch (InterruptedException interruption) {
					interrupted = true;
					parentRow.cancellation.requestCancellation();
				}
				if (workersFinished()) {
					break;
				}
			}
			// Precedence: the shared terminal failure, then the first per-worker failure in worker
			// order. If nothing failed but the latch is still open, a worker left early.
			Throwable failure = terminalFailure.get();
			for (Throwable workerFailure : round.failures) {
				if (failure == null && workerFailure != null) {
					failure = workerFailure;
				}
			}
			if (failure == null && round.done.getCount() != 0L) {
				failure = new IOException("wildcard predicate worker exited before completing its tile");
			}
			// An interrupt always wins. Any other failure is attached as suppressed so it is not
			// lost.
			if (interrupted) {
				Thread.currentThread().interrupt();
				IOException interruption = new IOException(
						"Interrupted while awaiting wildcard predicate workers");
				if (failure != null) {
					interruption.addSuppressed(failure);
				}
				throw interruption;
			}
			throwFailure(failure);
			return round;
		}

		private void recordRound(Round round) {
			long tested = 0L;
			long matched = 0L;
			long exhausted = 0L;
			long payloadRows = 0L;
			for (WorkerResult result : round.results) {
				tested += result.predicatesTested;
				matched += result.predicatesMatched;
				exhausted += result.predicatesExhausted;
				payloadRows += result.payloadRowsDecoded;
			}
			PREDICATES_TESTED.addAndGet(tested);
			PREDICATES_MATCHED.addAndGet(matched);
			PREDICATES_EXHAUSTED.addAndGet(exhausted);
			PAYLOAD_ROWS_DECODED.addAndGet(payloadRows);
		}

		/**
		 * Each worker gets the caller's execution context captured here before submission. If a
		 * submit throws, sources from the failing index onward are closed, since those workers
		 * never ran.
		 */
		private void start(int expectedPredicateCount) throws IOException {
			int submitted = 0;
			try {
				for (int i = 0; i < workers.length; i++) {
					workers[i].expectedPredicateCount = expectedPredicateCount;
					workers[i].replayContext = NativeExecutionContext.captureWorkerContext();
					futures[i] = LmdbNativeParallelPipelines.pool().submit(workers[i]);
					submitted++;
				}
			} catch (RuntimeException | Error failure) {
				for (int i = submitted; i < workers.length; i++) {
					try {
						workers[i].source.close();
					} catch (RuntimeException | Error cleanup) {
						failure.addSuppressed(cleanup);
					}
				}
				throw failure;
			}
			boolean interrupted = false;
			while (ready.getCount() != 0L) {
				try {
					if (ready.await(50L, TimeUnit.MILLISECONDS)) {
						break;
					}
				} catch (InterruptedException interruption) {
					interrupted = true;
					parentRow.cancellation.requestCancellation();
				}
				// Stops waiting once any worker has ended or cancellation is requested. An
				// incomplete ready latch then surfaces as a startup failure.
				if (workersFinished() || parentRow.cancellation.isCancellationRequested()) {
					break;
				}
			}
			if (interrupted) {
				Thread.currentThread().interrupt();
				throw new IOException("Interrupted while starting wildcard predicate workers");
			}
			Throwable failure = terminalFailure.get();
			if (failure == null && ready.getCount() != 0L) {
				failure = new IOException("wildcard predicate worker exited before startup completed");
			}
			throwFailure(failure);
		}

		private boolean workersFinished() {
			for (Future<?> future : futures) {
				if (future != null && future.isDone()) {
					return true;
				}
			}
			return false;
		}

		/**
		 * First failure wins through compareAndSet and is counted once. Later failures are
		 * suppressed onto it, except the same object, which would otherwise be added to itself.
		 */
		private void recordFailure(Throwable failure) {
			Throwable primary = terminalFailure.get();
			if (primary == null && terminalFailure.compareAndSet(null, failure)) {
				LmdbNativeParallelPipelines.WORKER_FAILURES.incrementAndGet();
				return;
			}
			primary = terminalFailure.get();
			if (primary != failure) {
				primary.addSuppressed(failure);
			}
		}

		@Override
		public void close() {
			closeInternal(true);
		}

		private void closeSilently() {
			closeInternal(false);
		}

		/**
		 * Idempotent: closed is set before anything else, so repeated or nested calls return at
		 * once. STOP goes only to workers still running.
		 */
		private void closeInternal(boolean reportFailure) {
			if (closed) {
				return;
			}
			closed = true;
			for (int i = 0; i < workers.length; i++) {
				if (futures[i] != null && !futures[i].isDone()) {
					workers[i].input.offer(STOP);
				}
			}
			boolean interrupted = false;
			Throwable failure = terminalFailure.get();
			for (Future<?> future : futures) {
				if (future != null) {
					// Every future is joined, retrying on interrupt. The reservation and memory
					// are released only after all workers have ended.
					while (true) {
						try {
							future.get();
							break;
						} catch (InterruptedException interruption) {
							interrupted = true;
							parentRow.cancellation.requestCancellation();
						} catch (ExecutionException execution) {
							// Worker exceptions are merged into the terminal failure; the first
							// one becomes primary.
							Throwable cause = execution.getCause() != null ? execution.getCause() : execution;
							if (failure == null) {
								failure = cause;
							} else if (failure != cause) {
								failure.addSuppressed(cause);
							}
							break;
						}
					}
				}
			}
			reservation.close();
			memory.release(claimedBytes);
			if (interrupted) {
				Thread.currentThread().interrupt();
				if (failure == null) {
					failure = new IOException("Interrupted while closing wildcard predicate workers");
				}
			}
			// closeSilently drops the failure. Otherwise an unchecked failure is rethrown as is,
			// and a checked one is wrapped in RuntimeException.
			if (reportFailure && failure != null) {
				if (failure instanceof RuntimeException runtime) {
					throw runtime;
				}
				if (failure instanceof Error error) {
					throw error;
				}
				throw new RuntimeException(failure);
			}
		}

		private final class PredicateTileWorker implements Runnable {
			private final NativeLmdbQuerySource.RunView.ContextSpan contextSpan = new NativeLmdbQuerySource.RunView.ContextSpan();
			NativeExecutionContext.WorkerContext replayContext;
			final int index;
			final NativeLmdbQuerySource.ParallelSource source;
			/**
			 * Capacity one: each worker holds at most one pending round. The add in dispatch
			 * throws IllegalStateException if a round is still queued. The offer in close returns
			 * false instead of throwing.
			 */
			final ArrayBlockingQueue<Round> input = new ArrayBlockingQueue<>(1);
			final long[] handles;
			final long[] bitmap;
			final int[] matches;
			final long[] multiplicities;
			final long[] unresolvedRoots;
			final int[] unresolvedLanes;
			final long[] copyNeighbors;
			final long[] copyContexts;
			final int[] payloadInputRows;
			final long[] payloadNeighbors;
			final long[] payloadPredicates;
			final long[] payloadContexts;
			int expectedPredicateCount;
			RowState workerRow;
			NativeLmdbQuerySource.NativeProbe probe;
			NativeLmdbQuerySource.WildcardAdjacency adjacency;
			long decodedRows;
			long payloadGeneration = Long.MIN_VALUE;
			int payloadPredicateOrdinal;
			int payloadPredicateTo;
			int payloadRootLane;
			int payloadRootOrdinal;
			long payloadRunOffset;
			boolean payloadPlaneReady;
			boolean payloadPredicateMatched;

			PredicateTileWorker(int index, NativeLmdbQuerySource.ParallelSource source, int capacity,
					int localPredicates, boolean retainMultiplicities, boolean retainPayloadPages) {
				this.index = index;
				this.source = source;
				handles = new long[capacity];
				// multiplyExact fails fast if the scratch size would overflow int. The bitmap
				// holds wordsPerBatch words for each local predicate.
				bitmap = new long[Math.multiplyExact(wordsPerBatch, localPredicates)];
				matches = new int[localPredicates];
				// Multiplicity and payload scratch exist only when admitted. They stay null
				// otherwise, and the public entry points check admission first.
				multiplicities = retainMultiplicities ? new long[Math.multiplyExact(capacity, localPredicates)] : null;
				unresolvedRoots = new long[capacity];
				unresolvedLanes = new int[capacity];
				copyNeighbors = retainPayloadPages ? new long[capacity] : null;
				copyContexts = retainPayloadPages ? new long[capacity] : null;
				payloadInputRows = retainPayloadPages ? new int[capacity] : null;
				payloadNeighbors = retainPayloadPages ? new long[capacity] : null;
				payloadPredicates = retainPayloadPages ? new long[capacity] : null;
				payloadContexts = retainPayloadPages ? new long[capacity] : null;
			}

		}

	}

}
