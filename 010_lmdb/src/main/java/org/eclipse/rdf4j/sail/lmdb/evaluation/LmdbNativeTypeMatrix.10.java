package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.order.StatementOrder;
import org.eclipse.rdf4j.http.client.QueryExecutionContext;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryBindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.sail.lmdb.LmdbPrefixRunPlan;
import org.eclipse.rdf4j.sail.lmdb.RecordIterator;

/**
 * Counts, for each source type, either the target types reached along accepted predicates (linkage
 * mode) or the predicates themselves. Results are one row per counted pair.
 */
@Experimental
final class LmdbNativeTypeMatrix implements QueryEvaluationStep {

	/**
	 * These counters are shared by every instance and thread, so they only ever accumulate.
	 */
	static final AtomicLong NODE_PREDICATE_ROWS_VISITED = new AtomicLong();
	static final AtomicLong DYNAMIC_PREDICATE_SWEEPS = new AtomicLong();
	static final AtomicLong TARGET_TYPE_LOOKUPS = new AtomicLong();
	static final AtomicLong PEAK_PREDICATES_MERGED = new AtomicLong();

	private final NativeLmdbQuerySource source;
	private final long subjectTypePredicate;
	private final long objectTypePredicate;
	private final int subjectTypeKeyPosition;
	private final String[] groupNames;
	private final String[] aggregateNames;
	private final NativeSlotLayout layout;

	/**
	 * Merges the outgoing runs of one instance and adds the counts of the target types reached through them. Without
	 * a node-predicate view, every catalog predicate is probed in the dynamic adjacency instead.
	 */
	private void accumulateLinkage(long instance, long sourceTypeMultiplicity, LongHashSet acceptedPredicates,
			NativeLmdbQuerySource.NodePredicates outgoingPredicates,
			NativeLmdbQuerySource.DynamicAdjacency dynamicOutgoing, long[] predicateCatalog,
			NativeLmdbQuerySource.NativeAdjacency.BoundRunCursor targetTypeRuns, RunMerge targetMerge,
			LongCountMap counters) {
		// A null node-predicate view means every catalog predicate must be probed for this
		// instance, which costs one lookup per catalog entry.
		if (outgoingPredicates == null) {
			DYNAMIC_PREDICATE_SWEEPS.incrementAndGet();
			// The merge is reused across instances, so it must be emptied before this instance's
			// runs are added.
			targetMerge.clear();
			int pollTick = 0;
			for (long predicate : predicateCatalog) {
				LmdbNativeProbeDeadline.poll(++pollTick);
				if (acceptedPredicates == null || acceptedPredicates.contains(predicate)) {
					long run = dynamicOutgoing.runFor(instance, predicate);
					// Only positive handles name a run; other non-negative or -1 results mean the
					// pair has no edges and are skipped.
					if (run > 0L) {
						targetMerge.add(run, dynamicOutgoing.size(run));
					} else if (run == -2L) {
						throw new IllegalStateException("complete dynamic outgoing view declined node-predicate pair");
					}
				}
			}
			// Records the largest number of runs merged for any single instance so far.
			PEAK_PREDICATES_MERGED.accumulateAndGet(targetMerge.entryCount(), Math::max);
			accumulateMergedTargets(sourceTypeMultiplicity, targetTypeRuns, targetMerge, counters);
			return;
		}
		targetMerge.clear();
		try (NativeLmdbQuerySource.NodePredicates.PredicateRowCursor cursor = outgoingPredicates.openRow(instance)) {
			if (cursor == null) {
				throw new IllegalStateException("complete outgoing node-predicate view declined node "
						+ Long.toUnsignedString(instance));
			}
			// An instance with no outgoing predicates adds nothing and is not counted as a visited
			// row.
			if (!cursor.advance()) {
				return;
			}
			NODE_PREDICATE_ROWS_VISITED.incrementAndGet();
			int pollTick = 0;
			do {
				LmdbNativeProbeDeadline.poll(++pollTick);
				if (acceptedPredicates == null || acceptedPredicates.contains(cursor.predicate())) {
					long run = cursor.runHandle();
					long runSize = outgoingPredicates.size(run);
					// Empty runs are never added, because the merge reads offset 0 of every run it
					// is given.
					if (runSize > 0L) {
						targetMerge.add(run, runSize);
					}
				}
			} while (cursor.advance());
		}
		PEAK_PREDICATES_MERGED.accumulateAndGet(targetMerge.entryCount(), Math::max);
		accumulateMergedTargets(sourceTypeMultiplicity, targetTypeRuns, targetMerge, counters);
	}

	/** Adds, for every merged target, its type run weighted by the source and edge multiplicities. */
	private void accumulateMergedTargets(long sourceTypeMultiplicity,
			NativeLmdbQuerySource.NativeAdjacency.BoundRunCursor targetTypeRuns, RunMerge targetMerge,
			LongCountMap counters) {
		int pollTick = 0;
		while (targetMerge.advanceTarget()) {
			LmdbNativeProbeDeadline.poll(++pollTick);
			long target = targetMerge.target();
			long targetTypeRunSize = targetTypeRuns.bind(target);
			TARGET_TYPE_LOOKUPS.incrementAndGet();
			// -1 means the target has no type, so it contributes nothing. Any other non-positive
			// size is treated as a refusal.
			if (targetTypeRunSize == -1L) {
				continue;
			}
			if (targetTypeRunSize <= 0L) {
				throw new IllegalStateException("complete outgoing type view declined target "
						+ Long.toUnsignedString(target));
			}
			// Overflow throws ArithmeticException instead of wrapping into a wrong count.
			long sourceAndEdgeMultiplicity = Math.multiplyExact(sourceTypeMultiplicity, targetMerge.multiplicity());
			long next;
			// Equal types must be adjacent in the run for this grouping. For example, with source
			// multiplicity 2, edge multiplicity 3 and type run [A, A, B], A gets 2*3*2 = 12 and B
			// gets 6.
			for (long offset = 0L; offset < targetTypeRunSize; offset = next) {
				LmdbNativeProbeDeadline.poll(++pollTick);
				long targetType = targetTypeRuns.neighborAt(offset);
				// skip over repeats of the same target type
				for (next = offset + 1L; next < targetTypeRunSize
						&& targetTypeRuns.neighborAt(next) == targetType; next++) {
					LmdbNativeProbeDeadline.poll(++pollTick);
				}
				counters.add(targetType, Math.multiplyExact(sourceAndEdgeMultiplicity, next - offset));
			}
		}
	}

	/**
	 * Emits one row for each used slot of the open-addressed counter map, in slot order.
	 */
	private void emitTypeCounters(List<BindingSet> results, long sourceType, LongCountMap counters) {
		int pollTick = 0;
		for (int i = 0; i < counters.keys.length; i++) {
			LmdbNativeProbeDeadline.poll(++pollTick);
			if (counters.used[i]) {
				QueryBindingSet row = new QueryBindingSet(groupNames.length + aggregateNames.length);
				// Slot subjectTypeKeyPosition holds the source type and the other slot holds the
				// counted key. groupNames must therefore have at most two names.
				long[] keys = new long[2];
				keys[subjectTypeKeyPosition] = sourceType;
				keys[1 - subjectTypeKeyPosition] = counters.keys[i];
				for (int group = 0; group < groupNames.length; group++) {
					row.addBinding(groupNames[group],
							source.lazyValue(keys[group], layout.positionMask(groupNames[group])));
				}
				// Every aggregate name is bound to the same count.
				for (String aggregateName : aggregateNames) {
					row.addBinding(aggregateName,
							SimpleValueFactory.getInstance().createLiteral(BigInteger.valueOf(counters.counts[i])));
				}
				results.add(row);
			}
		}
	}

	/**
	 * A k-way merge over runs that are sorted in unsigned neighbor order. A min-heap of entry
	 * indices is keyed by each entry's current neighbor. For example, runs [5, 5, 7] and [5, 9]
	 * yield 5 with multiplicity 3, then 7 and 9 with multiplicity 1 each.
	 */
	private static final class RunMerge {
		private final NativeLmdbQuerySource.RunView view;
		private long[] handles = new long[16];
		private long[] offsets = new long[16];
		private long[] sizes = new long[16];
		private long[] neighbors = new long[16];
		private int[] heap = new int[16];
		private int entries;
		private int heapSize;
		private long target;
		private long multiplicity;

		private RunMerge(NativeLmdbQuerySource.RunView view) {
			this.view = view;
		}

		void clear() {
			entries = 0;
			heapSize = 0;
		}

		void add(long handle, long size) {
			// All five arrays grow together. The heap never holds more indices than there are
			// entries.
			ensureCapacity(entries + 1);
			int entry = entries++;
			handles[entry] = handle;
			offsets[entry] = 0L;
			sizes[entry] = size;
			neighbors[entry] = view.neighborAt(handle, 0L);
			push(entry);
		}

		int entryCount() {
			return entries;
		}

		boolean advanceTarget() {
			if (heapSize == 0) {
				return false;
			}
			// The heap root holds the smallest pending neighbor, and that becomes the next target.
			target = neighbors[heap[0]];
			multiplicity = 0L;
			int pollTick = 0;
			do {
				LmdbNativeProbeDeadline.poll(++pollTick);
				int entry = pop();
				long offset = offsets[entry];
				long size = sizes[entry];
				// Consumes every consecutive occurrence of the target in this run. Each occurrence
				// adds 1 to the multiplicity.
				do {
					LmdbNativeProbeDeadline.poll(++pollTick);
					multiplicity = Math.addExact(multiplicity, 1L);
					offset++;
				} while (offset < size && view.neighborAt(handles[entry], offset) == target);
				offsets[entry] = offset;
				// An exhausted run is not pushed back, so the heap shrinks until advanceTarget
				// returns false.
				if (offset < size) {
					neighbors[entry] = view.neighborAt(handles[entry], offset);
					push(entry);
				}
			} while (heapSize > 0 && neighbors[heap[0]] == target);
			return true;
		}

		long target() {
			return target;
		}

		long multiplicity() {
			return multiplicity;
		}

		private void ensureCapacity(int required) {
			if (required <= handles.length) {
				return;
			}
			// Doubling throws on int overflow rather than producing a negative length.
			int capacity = Math.multiplyExact(handles.length, 2);
			handles = Arrays.copyOf(handles, capacity);
			offsets = Arrays.copyOf(offsets, capacity);
			sizes = Arrays.copyOf(sizes, capacity);
			neighbors = Arrays.copyOf(neighbors, capacity);
			heap = Arrays.copyOf(heap, capacity);
		}

		private void push(int entry) {
			int position = heapSize++;
			while (position > 0) {
				int parent = (position - 1) >>> 1;
				if (compare(heap[parent], entry) <= 0) {
					break;
				}
				heap[position] = heap[parent];
				position = parent;
			}
			heap[position] = entry;
		}

		private int pop() {
			int result = heap[0];
			// The last heap element is sifted down from the root to fill the gap.
			int replacement = heap[--heapSize];
			if (heapSize > 0) {
				int position = 0;
				while (true) {
					int left = position * 2 + 1;
					if (left >= heapSize) {
						break;
					}
					int right = left + 1;
					int child = right < heapSize && compare(heap[right], heap[left]) < 0 ? right : left;
					if (compare(replacement, heap[child]) <= 0) {
						break;
					}
					heap[position] = heap[child];
					position = child;
				}
				heap[position] = replacement;
			}
			return result;
		}

		private int compare(int left, int right) {
			// Unsigned order, matching the unsigned subject bounds used by coScan.
			return Long.compareUnsigned(neighbors[left], neighbors[right]);
		}
	}

	private static final int[] IDENTITY_KEY_SLOTS = { 0, 1 };

	private void coScan(RecordIterator rows, long[] stopBeforeSubject, LongHashSet acceptedPredicates,
			NativeLmdbQuerySource.NativeProbe targetTypeProbe, Map<GroupKey, long[]> table) throws IOException {
		coScan(rows, stopBeforeSubject, acceptedPredicates, targetTypeProbe, table, null);
	}

	/**
	 * Counts over subject-ordered rows, grouped into runs per subject; stops before stopBeforeSubject or once a peer
	 * has published a failure.
	 */
	private void coScan(RecordIterator rows, long[] stopBeforeSubject, LongHashSet acceptedPredicates,
			NativeLmdbQuerySource.NativeProbe targetTypeProbe, Map<GroupKey, long[]> table,
			AtomicReference<Throwable> workerFailure) throws IOException {
		GroupKey probeKey = new GroupKey(new long[IDENTITY_KEY_SLOTS.length]);
		// Rows arrive as 4 longs each: subject, predicate, object, and a fourth slot that is not
		// read here. Up to 256 rows are read per fill.
		long[] batch = new long[256 * 4];
		long subject = 0L;
		boolean inRun = false;
		long[] runPredicates = new long[64];
		long[] runObjects = new long[64];
		int runSize = 0;
		int pollTick = 0;
		scan: while (workerFailure == null || workerFailure.get() == null) {
			LmdbNativeProbeDeadline.poll(++pollTick);
			int filled = rows.fill(batch, 256);
			if (filled <= 0) {
				break;
			}
			for (int i = 0; i < filled; i++) {
				LmdbNativeProbeDeadline.poll(++pollTick);
				if (peerStopped(workerFailure, pollTick)) {
					break scan;
				}
				int row = i * 4;
				// stopBeforeSubject is an exclusive unsigned upper bound on the subject.
				if (stopBeforeSubject != null
						&& Long.compareUnsigned(batch[row], stopBeforeSubject[0]) >= 0) {
					break scan;
				}
				// Rows must be in subject order so that all triples of one subject form a single
				// run. A subject split across two runs would have its edges and its types counted
				// apart.
				if (!inRun || batch[row] != subject) {
					if (inRun) {
						flushRun(runPredicates, runObjects, runSize, acceptedPredicates, targetTypeProbe,
								table, probeKey, workerFailure);
						// a stopped peer aborted this run early, so do not start a fresh one
						if (workerFailure != null && workerFailure.get() != null) {
							break scan;
						}
					}
					subject = batch[row];
					inRun = true;
					runSize = 0;
				}
				if (runSize == runPredicates.length) {
					runPredicates = Arrays.copyOf(runPredicates, runSize * 2);
					runObjects = Arrays.copyOf(runObjects, runSize * 2);
				}
				runPredicates[runSize] = batch[row + 1];
				runObjects[runSize] = batch[row + 2];
				runSize++;
			}
			// A short batch means the iterator is exhausted, so no further fill is attempted.
			if (filled < 256) {
				break;
			}
		}
		// The last run is flushed only when no peer has failed, because partial counts are
		// discarded anyway.
		if (inRun && (workerFailure == null || workerFailure.get() == null)) {
			flushRun(runPredicates, runObjects, runSize, acceptedPredicates, targetTypeProbe, table, probeKey,
					workerFailure);
		}
	}

	/** Folds one completed subject run; once a peer has published a failure it stops probing promptly. */
	private void flushRun(long[] runPredicates, long[] runObjects, int runSize, LongHashSet acceptedPredicates,
			NativeLmdbQuerySource.NativeProbe targetTypeProbe, Map<GroupKey, long[]> table, GroupKey probeKey,
			AtomicReference<Throwable> workerFailure) throws IOException {
		int typeCount = 0;
		int pollTick = 0;
		for (int i = 0; i < runSize; i++) {
			LmdbNativeProbeDeadline.poll(++pollTick);
			if (peerStopped(workerFailure, pollTick)) {
				return;
			}
			// Subjects without a subjectTypePredicate row contribute nothing. Those type rows are
			// themselves counted as edges when their predicate is accepted.
			if (runPredicates[i] == subjectTypePredicate) {
				typeCount++;
			}
		}
		if (typeCount == 0) {
			return;
		}
		long[] subjectTypes = new long[typeCount];
		int t = 0;
		for (int i = 0; i < runSize; i++) {
			LmdbNativeProbeDeadline.poll(++pollTick);
			if (peerStopped(workerFailure, pollTick)) {
				return;
			}
			if (runPredicates[i] == subjectTypePredicate) {
				subjectTypes[t++] = runObjects[i];
			}
		}
		for (int i = 0; i < runSize; i++) {
			LmdbNativeProbeDeadline.poll(++pollTick);
			if (peerStopped(workerFailure, pollTick)) {
				return;
			}
			long predicate = runPredicates[i];
			if (acceptedPredicates != null && !acceptedPredicates.contains(predicate)) {
				continue;
			}
			// Every accepted edge counts once per subject type and object type. For example, types
			// T1 and T2 with an edge to an object of type U add 1 to (T1, U) and 1 to (T2, U).
			if (linkageMode()) {
				long object = runObjects[i];
				try (RecordIterator targetTypes = targetTypeProbe.open(object, objectTypePredicate, -1L, -1L)) {
					long[] targetTypeRow;
					while ((targetTypeRow = targetTypes.next()) != null) {
						LmdbNativeProbeDeadline.poll(++pollTick);
						if (peerStopped(workerFailure, pollTick)) {
							return;
						}
						long targetType = targetTypeRow[2];
						for (long subjectType : subjectTypes) {
							LmdbNativeProbeDeadline.poll(++pollTick);
							if (peerStopped(workerFailure, pollTick)) {
								return;
							}
							increment(table, subjectType, targetType, probeKey);
						}
					}
				}
			} else {
				for (long subjectType : subjectTypes) {
					LmdbNativeProbeDeadline.poll(++pollTick);
					if (peerStopped(workerFailure, pollTick)) {
						return;
					}
					increment(table, subjectType, predicate, probeKey);
				}
			}
		}
	}

	private void increment(Map<GroupKey, long[]> table, long subjectTypeKey, long secondKey, GroupKey probeKey) {
		// probeKey is overwritten on every call, so only its stored copy may become a map key.
		probeKey.ids[subjectTypeKeyPosition] = subjectTypeKey;
		probeKey.ids[1 - subjectTypeKeyPosition] = secondKey;
		probeKey.refill(probeKey.ids, IDENTITY_KEY_SLOTS);
		long[] counter = table.get(probeKey);
		if (counter == null) {
			counter = new long[1];
			table.put(probeKey.storedCopy(), counter);
		}
		counter[0]++;
	}

	/**
	 * @return the merged counts, or null when parallel scanning is not available or the estimate is below the
	 *         parallel threshold
	 */
	private Map<GroupKey, long[]> tryParallelScan(LongHashSet acceptedPredicates) throws IOException {
		// A non-positive threshold skips the size estimate and always tries the parallel path.
		long threshold = Long.getLong("rdf4j.lmdb.prefixRun.parallelMinEstimate", 500_000L);
		if (threshold > 0) {
			double estimate = source.estimate(-1L, -1L, -1L, -1L);
			if (!Double.isFinite(estimate) || estimate < threshold) {
				return null;
			}
		}
		int desiredWorkers = LmdbNativeParallelPipelines.configuredThreads();
		if (desiredWorkers < 2) {
			return null;
		}
		LmdbPrefixRunPlan subjectPlan = source.prefixRunPlan(new int[]{0}, -1L, -1L, -1L, -1L);
		if (subjectPlan == null) {
			return null;
		}
		try (LmdbNativeParallelPipelines.TaskReservation reservation = LmdbNativeParallelPipelines
				.tryReserveTasks(false, desiredWorkers)) {
			if (reservation == null || reservation.grantedWorkers() < 2) {
				return null;
			}
			int workers = reservation.grantedWorkers();
			// Asking for four times as many splits as workers lets faster workers claim extra
			// ranges.
			long[][] splits = source.prefixRunSplitValues(subjectPlan, -1L, -1L, -1L, -1L, workers * 4, 1);
			if (splits == null || splits.length == 0) {
				return null;
			}
			NativeLmdbQuerySource.ParallelSource[] sources = source.openParallelSources(workers);
			// A partial set of sources cannot be used, so whatever was opened is closed before
			// falling back.
			if (sources == null || sources.length < workers) {
				closeAll(sources);
				return null;
			}
			List<Future<Map<GroupKey, long[]>>> futures = new ArrayList<>(workers);
			AtomicReference<Throwable> workerFailure = new AtomicReference<>();
			LmdbNativeProbeDeadline probeParent = LmdbNativeProbeDeadline.currentOrNull();
			Throwable primaryFailure = null;
			try {
				// the split values cut the subject order into ranges that workers claim from a shared queue
				int ranges = splits.length + 1;
				ConcurrentLinkedQueue<Integer> queue = new ConcurrentLinkedQueue<>();
				for (int i = 0; i < ranges; i++) {
					queue.add(i);
				}
				try {
					for (int w = 0; w < workers; w++) {
						NativeLmdbQuerySource workerSource = sources[w];
						// The execution context is captured on the submitting thread so that each
						// worker can reactivate it.
						NativeExecutionContext.WorkerContext replayContext = NativeExecutionContext
								.captureWorkerContext();
						futures.add(LmdbNativeParallelPipelines.pool().submit(() -> {
							Map<GroupKey, long[]> local = new HashMap<>();
							try (QueryExecutionContext.Activation replayScope = replayContext.activate();
									LmdbNativeProbeDeadline.Scope ignored = LmdbNativeProbeDeadline
											.inherit(probeParent);
									NativeLmdbQuerySource.NativeProbe targetTypes = linkageMode()
											? workerSource.newProbe()
											: null) {
								int pollTick = 0;
								Integer range;
								while (workerFailure.get() == null && (range = queue.poll()) != null) {
									LmdbNativeProbeDeadline.poll(++pollTick);
									long[] lo = range == 0 ? null : splits[range - 1];
									long[] hi = range == splits.length ? null : splits[range];
									try (RecordIterator rows = workerSource.lmdbStatements(
											StatementOrder.S, -1L, -1L, -1L, -1L, null)) {
										// If nothing lies at or after the lower bound, the range
										// is empty and the worker moves to the next one.
										if (lo != null && !rows.seekForward(lo[0], 0L, 0L, 0L)) {
											continue;
										}
										coScan(rows, hi, acceptedPredicates, targetTypes, local, workerFailure);
									}
								}
							} catch (IOException | RuntimeException | Error failure) {
								// Only the first failure is published. Peers see it and stop
								// claiming ranges or probing.
								workerFailure.compareAndSet(null, failure);
								throw failure;
							}
							return local;
						}));
					}
				} catch (RuntimeException | Error submissionFailure) {
					rethrowPublishedWorkerFailure(workerFailure, submissionFailure);
				}
				// Every worker must finish before its results are merged or its sources are
				// closed.
				Throwable failure = awaitWorkersBeforeClose(futures, workerFailure);
				if (failure != null) {
					rethrowWorkerFailure(failure);
				}
				Map<GroupKey, long[]> merged = new HashMap<>();
				int mergePollTick = 0;
				for (Future<Map<GroupKey, long[]>> future : futures) {
					LmdbNativeProbeDeadline.poll(++mergePollTick);
					try {
						for (Map.Entry<GroupKey, long[]> entry : future.get().entrySet()) {
							LmdbNativeProbeDeadline.poll(++mergePollTick);
							// Keys that come from different workers are summed into a single
							// counter.
							merged.computeIfAbsent(entry.getKey(), ignored -> new long[1])[0] += entry.getValue()[0];
						}
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						throw new QueryEvaluationException(e);
					} catch (ExecutionException e) {
						rethrowWorkerFailure(e.getCause() == null ? e : e.getCause());
					}
				}
				return merged;
			} catch (IOException | RuntimeException | Error failure) {
				primaryFailure = failure;
				workerFailure.compareAndSet(null, failure);
				throw failure;
			} finally {
				// Sources are always drained and closed. A failure found here is thrown only if
				// nothing else already failed, so it cannot mask the earlier one.
				Throwable failure = drainAndCloseWorkers(futures, workerFailure, sources, primaryFailure);
				if (primaryFailure == null && failure != null) {
					rethrowWorkerFailure(failure);
				}
			}
		}
	}

	private static void closeAll(NativeLmdbQuerySource.ParallelSource[] sources) {
		if (sources == null) {
			return;
		}
		Throwable failure = null;
		// Every source is closed even after one of them fails. The first failure is thrown with
		// the later ones suppressed.
		for (NativeLmdbQuerySource.ParallelSource source : sources) {
			if (source != null) {
				try {
					source.close();
				} catch (RuntimeException | Error problem) {
					if (failure == null) {
						failure = problem;
					} else if (failure != problem) {
						failure.addSuppressed(problem);
					}
				}
			}
		}
		// Only RuntimeException and Error are caught, so the cast below always holds.
		if (failure instanceof Error) {
			throw (Error) failure;
		}
		if (failure != null) {
			throw (RuntimeException) failure;
		}
	}
}
