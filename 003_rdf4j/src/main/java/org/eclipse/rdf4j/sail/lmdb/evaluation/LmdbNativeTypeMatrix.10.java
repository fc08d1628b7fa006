/*
 * Counts statements grouped by subject type, keyed either by predicate or, in linkage mode, by the
 * types of the linked objects, and turns the counts into binding rows. One path scans s/p/o
 * records in subject order, buffers each subject's run and adds into a map keyed by two-slot
 * GroupKey values; above a size estimate the scan is split into subject ranges for pool workers
 * whose private maps are summed. Another path walks a node's outgoing adjacency runs, k-way merges
 * their targets, resolves target types and adds weighted counts into a LongCountMap, which
 * emitTypeCounters converts into rows. Long loops poll for cancellation throughout.
 */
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

@Experimental
final class LmdbNativeTypeMatrix implements QueryEvaluationStep {

	/**
	 * Diagnostic counters for the linkage accumulation path.
	 */
	static final AtomicLong NODE_PREDICATE_ROWS_VISITED = new AtomicLong();
	/**
	 * Counts accumulateLinkage calls that had no node-predicate view and had to sweep the whole
	 * predicate catalog.
	 */
	static final AtomicLong DYNAMIC_PREDICATE_SWEEPS = new AtomicLong();
	/**
	 * Incremented once per distinct merged target bound, including targets that turn out to have
	 * no type run.
	 */
	static final AtomicLong TARGET_TYPE_LOOKUPS = new AtomicLong();
	/**
	 * Holds the largest number of runs merged for any single node, kept as a running maximum
	 * across threads.
	 */
	static final AtomicLong PEAK_PREDICATES_MERGED = new AtomicLong();

	private final NativeLmdbQuerySource source;
	/**
	 * Statements whose predicate equals this id give the subject's types; their objects become the
	 * subject-type keys in flushRun.
	 */
	private final long subjectTypePredicate;
	/**
	 * In linkage mode each object is probed with this predicate to find the target types counted
	 * against the subject's types.
	 */
	private final long objectTypePredicate;
	/**
	 * Must be 0 or 1: it picks the key slot for the subject type, and the other slot, 1 minus this
	 * value, takes the predicate or target type.
	 */
	private final int subjectTypeKeyPosition;
	private final String[] groupNames;
	private final String[] aggregateNames;
	private final NativeSlotLayout layout;

	/**
	 * Fills the shared targetMerge with the outgoing runs of one instance that pass
	 * acceptedPredicates (null accepts all), then hands the merged targets to
	 * accumulateMergedTargets. A missing node-predicate view falls back to one dynamic lookup per
	 * catalog predicate.
	 */
	private void accumulateLinkage(long instance, long sourceTypeMultiplicity,
			LongHashSet acceptedPredicates,
			NativeLmdbQuerySource.NodePredicates outgoingPredicates,
			NativeLmdbQuerySource.DynamicAdjacency dynamicOutgoing,
			long[] predicateCatalog,
			NativeLmdbQuerySource.NativeAdjacency.BoundRunCursor targetTypeRuns,
			RunMerge targetMerge, LongCountMap counters) {
		if (outgoingPredicates == null) {
			// Without a node-predicate view, probe the dynamic adjacency once per catalog predicate.
			DYNAMIC_PREDICATE_SWEEPS.incrementAndGet();
			// targetMerge is reused across instances, so entries from the previous node must be
			// dropped before any run is added.
			targetMerge.clear();
			int pollTick = 0;
			for (long predicate : predicateCatalog) {
				pollTick++;
				pollCancellation(pollTick);
				if (acceptedPredicates != null && !acceptedPredicates.contains(predicate)) {
					continue;
				}
				// Only positive handles are merged; 0 and other negative values except -2 are
				// skipped as "no edges".
				long run = dynamicOutgoing.runFor(instance, predicate);
				if (run > 0L) {
					targetMerge.add(run, dynamicOutgoing.size(run));
				} else if (run == -2L) {
					// -2 means the complete view declined the pair.
					throw new IllegalStateException("complete dynamic outgoing view declined node-predicate pair");
				}
			}
			PEAK_PREDICATES_MERGED.accumulateAndGet(targetMerge.entryCount(), Math::max);
			accumulateMergedTargets(sourceTypeMultiplicity, targetTypeRuns, targetMerge, counters);
			return;
		}
		targetMerge.clear();
		// Outgoing edges of this node only.
		try (NativeLmdbQuerySource.NodePredicates.PredicateRowCursor cursor = outgoingPredicates.openRow(instance)) {
			if (cursor == null) {
				throw new IllegalStateException("complete outgoing node-predicate view declined node "
						+ Long.toUnsignedString(instance));
			}
			// A node with no outgoing rows returns here without touching counters; targetMerge was
			// already cleared above.
			if (!cursor.advance()) {
				return;
			}
			NODE_PREDICATE_ROWS_VISITED.incrementAndGet();
			int pollTick = 0;
			do {
				pollTick++;
				pollCancellation(pollTick);
				if (acceptedPredicates != null && !acceptedPredicates.contains(cursor.predicate())) {
					continue;
				}
				long run = cursor.runHandle();
				long runSize = outgoingPredicates.size(run);
				// Empty runs are left out because RunMerge.add reads the first neighbor of every
				// run it receives.
				if (runSize > 0L) {
					targetMerge.add(run, runSize);
				}
			} while (cursor.advance());
		}
		PEAK_PREDICATES_MERGED.accumulateAndGet(targetMerge.entryCount(), Math::max);
		accumulateMergedTargets(sourceTypeMultiplicity, targetTypeRuns, targetMerge, counters);
	}

	/**
	 * Resolves each distinct merged target through the bound type cursor and adds the combined multiplicity once per
	 * run of equal target types.
	 */
	private void accumulateMergedTargets(long sourceTypeMultiplicity,
			NativeLmdbQuerySource.NativeAdjacency.BoundRunCursor targetTypeRuns,
			RunMerge targetMerge, LongCountMap counters) {
		int pollTick = 0;
		while (targetMerge.advanceTarget()) {
			pollTick++;
			pollCancellation(pollTick);
			long target = targetMerge.target();
			// bind returns the size of the target's type run: -1 means the target has no types and
			// is skipped, while 0 or any other negative value is treated as a refusal and throws.
			long targetTypeRunSize = targetTypeRuns.bind(target);
			TARGET_TYPE_LOOKUPS.incrementAndGet();
			if (targetTypeRunSize == -1L) {
				continue;
			}
			if (targetTypeRunSize <= 0L) {
				throw new IllegalStateException("complete outgoing type view declined target "
						+ Long.toUnsignedString(target));
			}
			// Each target weighs sourceTypeMultiplicity times the number of edges reaching it,
			// e.g. 2 times 3 gives 6; multiplyExact throws ArithmeticException instead of wrapping
			// on overflow.
			long sourceAndEdgeMultiplicity = Math.multiplyExact(sourceTypeMultiplicity, targetMerge.multiplicity());
			long offset = 0;
			// Consecutive equal types are folded into one add; with weight 6 and types [A, A, B],
			// A gains 12 and B gains 6. A type repeated non-adjacently is added twice, and the sum
			// stays the same.
			while (offset < targetTypeRunSize) {
				pollTick++;
				pollCancellation(pollTick);
				long targetType = targetTypeRuns.neighborAt(offset);
				long next = offset + 1;
				while (next < targetTypeRunSize && targetTypeRuns.neighborAt(next) == targetType) {
					pollTick++;
					pollCancellation(pollTick);
					next++;
				}
				counters.add(targetType,
						Math.multiplyExact(sourceAndEdgeMultiplicity, next - offset));
				offset = next;
			}
		}
	}

	private void emitTypeCounters(List<BindingSet> results, long sourceType, LongCountMap counters) {
		int pollTick = 0;
		// Walks the LongCountMap backing slots directly, so rows come out in slot order and unused
		// slots are skipped.
		for (int i = 0; i < counters.keys.length; i++) {
			pollTick++;
			pollCancellation(pollTick);
			if (!counters.used[i]) {
				continue;
			}
			QueryBindingSet row = new QueryBindingSet(groupNames.length + aggregateNames.length);
			// The two keys are placed so subjectTypeKeyPosition 0 yields [sourceType, targetKey];
			// group names are bound by index into this array, so at most two groups can be
			// resolved.
			long[] keys = new long[2];
			keys[subjectTypeKeyPosition] = sourceType;
			keys[1 - subjectTypeKeyPosition] = counters.keys[i];
			for (int group = 0; group < groupNames.length; group++) {
				row.addBinding(groupNames[group],
						source.lazyValue(keys[group], layout.positionMask(groupNames[group])));
			}
			// Every aggregate name receives the same count, as an integer literal built from the
			// long.
			for (String aggregateName : aggregateNames) {
				row.addBinding(aggregateName,
						SimpleValueFactory.getInstance().createLiteral(BigInteger.valueOf(counters.counts[i])));
			}
			results.add(row);
		}
	}

	/**
	 * K-way merge over the predicate runs of one node. Each distinct target carries the summed multiplicity of all
	 * runs reaching it; the arrays grow only when a node brings more runs than held before.
	 */
	private static final class RunMerge {
		private final NativeLmdbQuerySource.RunView view;
		/**
		 * These arrays are parallel and indexed by entry number; offsets tracks each run's read
		 * position and neighbors caches the value at that position.
		 */
		private long[] handles = new long[16];
		private long[] offsets = new long[16];
		private long[] sizes = new long[16];
		private long[] neighbors = new long[16];
		// indices of participating runs, min-heap keyed on their current neighbor (unsigned)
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
			ensureCapacity(entries + 1);
			int entry = entries++;
			handles[entry] = handle;
			offsets[entry] = 0;
			sizes[entry] = size;
			// Reads position 0 immediately, so size must be at least 1; the entry then joins the
			// heap keyed on that neighbor.
			neighbors[entry] = view.neighborAt(handle, 0);
			push(entry);
		}

		int entryCount() {
			return entries;
		}

		/**
		 * Pops every run whose current neighbor equals the heap minimum and consumes its equal
		 * prefix, summing one per element. Runs [5, 5, 9] and [5, 7] yield target 5 with
		 * multiplicity 3, then 7 with 1, then 9 with 1. Targets come out once each and in
		 * ascending unsigned order when every run is sorted that way.
		 */
		boolean advanceTarget() {
			if (heapSize == 0) {
				return false;
			}
			target = neighbors[heap[0]];
			multiplicity = 0;
			int pollTick = 0;
			do {
				pollTick++;
				pollCancellation(pollTick);
				int entry = pop();
				long offset = offsets[entry];
				long size = sizes[entry];
				// one pop per predicate run, then consume its whole equal run locally
				do {
					pollTick++;
					pollCancellation(pollTick);
					multiplicity = Math.addExact(multiplicity, 1);
					offset++;
				} while (offset < size && view.neighborAt(handles[entry], offset) == target);
				offsets[entry] = offset;
				// An exhausted run is not pushed back, so the heap shrinks until advanceTarget
				// reports false.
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
			// required is always entries + 1, so one doubling from the current length is enough;
			// all five arrays grow together to stay parallel.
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
				// Sift-up moves parents down until the entry's neighbor is not smaller, then
				// stores the entry once.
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
			int replacement = heap[--heapSize];
			if (heapSize > 0) {
				int position = 0;
				while (true) {
					int left = 2 * position + 1;
					if (left >= heapSize) {
						break;
					}
					int right = left + 1;
					// Sift-down follows the smaller child so the root keeps the minimum neighbor.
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
			// Unsigned comparison makes ids with the high bit set sort after all others, matching
			// the unsigned order used for subject bounds.
			return Long.compareUnsigned(neighbors[left], neighbors[right]);
		}
	}

	/**
	 * Slot order handed to refill: key slot 0 from ids[0], slot 1 from ids[1].
	 */
	private static final int[] IDENTITY_KEY_SLOTS = { 0, 1 };

	/**
	 * Single-pass aggregation. Records of one subject sort contiguously in s/p/o, so records can be grouped per
	 * subject without materializing it, and parallel workers can split on s-prefix ranges.
	 */
	private void coScan(RecordIterator rows, long[] stopBeforeSubject,
			LongHashSet acceptedPredicates, NativeLmdbQuerySource.NativeProbe targetTypeProbe,
			Map<GroupKey, long[]> table) throws IOException {
		// Passing null for workerFailure means no peer can stop the scan; it ends only when rows
		// run out or the stop subject is reached.
		coScan(rows, stopBeforeSubject, acceptedPredicates, targetTypeProbe, table, null);
	}

	private void coScan(RecordIterator rows, long[] stopBeforeSubject,
			LongHashSet acceptedPredicates, NativeLmdbQuerySource.NativeProbe targetTypeProbe,
			Map<GroupKey, long[]> table, AtomicReference<Throwable> workerFailure) throws IOException {
		GroupKey probeKey = new GroupKey(new long[2]);
		// Holds up to 256 records of four longs each; subject, predicate and object sit at offsets
		// 0, 1 and 2 of each record.
		long[] batch = new long[1024];
		long currentSubject = 0;
		boolean inRun = false;
		// per-subject run buffers, flushed when the subject changes
		long[] runPredicates = new long[64];
		long[] runObjects = new long[64];
		int runSize = 0;
		int pollTick = 0;
		scan:
		while (workerFailure == null || workerFailure.get() == null) {
			pollTick++;
			pollCancellation(pollTick);
			int filled = rows.fill(batch, 256);
			if (filled <= 0) {
				break;
			}
			for (int i = 0; i < filled; i++) {
				pollTick++;
				pollCancellation(pollTick);
				if (peerStopped(workerFailure, pollTick)) {
					break scan;
				}
				long subject = batch[i * 4];
				// stopBeforeSubject is an exclusive unsigned upper bound; a parallel worker passes
				// the next split value so ranges do not overlap.
				if (stopBeforeSubject != null && Long.compareUnsigned(subject, stopBeforeSubject[0]) >= 0) {
					break scan;
				}
				// Records of one subject are contiguous, so a change of subject closes the
				// previous run and flushes it before buffering starts again.
				if (!inRun || subject != currentSubject) {
					if (inRun) {
						flushRun(runPredicates, runObjects, runSize, acceptedPredicates, targetTypeProbe, table,
								probeKey, workerFailure);
						if (workerFailure != null && workerFailure.get() != null) {
							break scan;
						}
					}
					currentSubject = subject;
					inRun = true;
					runSize = 0;
				}
				if (runSize == runPredicates.length) {
					runPredicates = Arrays.copyOf(runPredicates, runSize * 2);
					runObjects = Arrays.copyOf(runObjects, runSize * 2);
				}
				runPredicates[runSize] = batch[i * 4 + 1];
				runObjects[runSize] = batch[i * 4 + 2];
				runSize++;
			}
			// A batch shorter than the 256 requested means the iterator is exhausted, avoiding
			// another fill call.
			if (filled < 256) {
				break;
			}
		}
		// The last buffered subject has no following subject to trigger its flush, so it is
		// flushed here unless a peer already failed.
		if (inRun && (workerFailure == null || workerFailure.get() == null)) {
			flushRun(runPredicates, runObjects, runSize, acceptedPredicates, targetTypeProbe, table, probeKey,
					workerFailure);
		}
	}

	private void flushRun(long[] runPredicates, long[] runObjects, int runSize,
			LongHashSet acceptedPredicates, NativeLmdbQuerySource.NativeProbe targetTypeProbe,
			Map<GroupKey, long[]> table, GroupKey probeKey, AtomicReference<Throwable> workerFailure)
			throws IOException {
		// first collects the subject's types, then counts each accepted statement once per subject type
		int typeCount = 0;
		int pollTick = 0;
		for (int i = 0; i < runSize; i++) {
			pollTick++;
			pollCancellation(pollTick);
			if (peerStopped(workerFailure, pollTick)) {
				return;
			}
			if (runPredicates[i] == subjectTypePredicate) {
				typeCount++;
			}
		}
		// Subjects without any type statement contribute nothing to the table.
		if (typeCount == 0) {
			return;
		}
		long[] subjectTypes = new long[typeCount];
		int t = 0;
		for (int i = 0; i < runSize; i++) {
			pollTick++;
			pollCancellation(pollTick);
			if (peerStopped(workerFailure, pollTick)) {
				return;
			}
			if (runPredicates[i] == subjectTypePredicate) {
				subjectTypes[t++] = runObjects[i];
			}
		}
		for (int i = 0; i < runSize; i++) {
			pollTick++;
			pollCancellation(pollTick);
			if (peerStopped(workerFailure, pollTick)) {
				return;
			}
			long predicate = runPredicates[i];
			if (acceptedPredicates != null && !acceptedPredicates.contains(predicate)) {
				continue;
			}
			// Each accepted statement adds one per subject type; type statements themselves are
			// counted too when their predicate is accepted.
			if (linkageMode()) {
				long object = runObjects[i];
				// Linkage mode looks up the object's types; a subject with types T1 and T2 linking
				// to an object of type U adds one to (T1, U) and one to (T2, U).
				try (RecordIterator targetTypes = targetTypeProbe.open(object, objectTypePredicate, -1, -1)) {
					long[] targetTypeRow;
					while ((targetTypeRow = targetTypes.next()) != null) {
						pollTick++;
						pollCancellation(pollTick);
						if (peerStopped(workerFailure, pollTick)) {
							return;
						}
						long targetType = targetTypeRow[2];
						for (long subjectType : subjectTypes) {
							pollTick++;
							pollCancellation(pollTick);
							if (peerStopped(workerFailure, pollTick)) {
								return;
							}
							increment(table, subjectType, targetType, probeKey);
						}
					}
				}
			} else {
				for (long subjectType : subjectTypes) {
					pollTick++;
					pollCancellation(pollTick);
					if (peerStopped(workerFailure, pollTick)) {
						return;
					}
					increment(table, subjectType, predicate, probeKey);
				}
			}
		}
	}

	/**
	 * probeKey is reused for lookups to avoid allocating a key per statement; only a missing key
	 * is stored, as a copy, because probeKey is overwritten on the next call.
	 */
	private void increment(Map<GroupKey, long[]> table, long subjectTypeKey, long secondKey, GroupKey probeKey) {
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
	 * Splits the s/p/o source scan on subject prefixes across the shared pool. Workers fill private tables that are
	 * summed afterwards. Returns null when the parallel path does not apply.
	 */
	private Map<GroupKey, long[]> tryParallelScan(LongHashSet acceptedPredicates) throws IOException {
		// A threshold of zero or less skips the size check; otherwise a non-finite estimate or one
		// below the threshold keeps the scan sequential.
		long threshold = Long.getLong("rdf4j.lmdb.prefixRun.parallelMinEstimate", 500_000L);
		if (threshold > 0) {
			double estimate = source.estimate(-1, -1, -1, -1);
			if (!Double.isFinite(estimate) || estimate < threshold) {
				return null;
			}
		}
		int desiredWorkers = LmdbNativeParallelPipelines.configuredThreads();
		if (desiredWorkers < 2) {
			return null;
		}
		LmdbPrefixRunPlan subjectPlan = source.prefixRunPlan(new int[] { 0 }, -1, -1, -1, -1);
		if (subjectPlan == null) {
			return null;
		}
		try (LmdbNativeParallelPipelines.TaskReservation reservation =
				LmdbNativeParallelPipelines.tryReserveTasks(false, desiredWorkers)) {
			if (reservation == null || reservation.grantedWorkers() < 2) {
				return null;
			}
			int workers = reservation.grantedWorkers();
			// About four split values per worker are requested so ranges can be balanced across
			// workers pulling from a shared queue.
			long[][] splits = source.prefixRunSplitValues(subjectPlan, -1, -1, -1, -1, workers * 4, 1);
			if (splits == null || splits.length == 0) {
				return null;
			}
			NativeLmdbQuerySource.ParallelSource[] sources = source.openParallelSources(workers);
			// Sources are closed before falling back when fewer than the granted workers could be
			// opened.
			if (sources == null || sources.length < workers) {
				closeAll(sources);
				return null;
			}
			List<Future<Map<GroupKey, long[]>>> futures = new ArrayList<>(workers);
			AtomicReference<Throwable> workerFailure = new AtomicReference<>();
			// Captured on the submitting thread so every worker inherits the probe deadline and cancellation.
			LmdbNativeProbeDeadline probeParent = LmdbNativeProbeDeadline.currentOrNull();
			NativeCancellationToken queryCancellation = NativeCancellationToken.current();
			Throwable primaryFailure = null;
			try {
				try {
				// n split values define n + 1 ranges: range 0 has no lower bound and the last has
				// no upper bound.
				int ranges = splits.length + 1;
				ConcurrentLinkedQueue<Integer> queue = new ConcurrentLinkedQueue<>();
				for (int i = 0; i < ranges; i++) {
					queue.add(i);
				}
				try {
					for (int w = 0; w < workers; w++) {
						NativeLmdbQuerySource workerSource = sources[w];
						NativeExecutionContext.WorkerContext replayContext =
								NativeExecutionContext.captureWorkerContext();
						futures.add(LmdbNativeParallelPipelines.pool().submit(() -> {
							Map<GroupKey, long[]> local = new HashMap<>();
							try {
								try (QueryExecutionContext.Activation replayScope = replayContext.activate();
										LmdbNativeProbeDeadline.Scope ignored =
												LmdbNativeProbeDeadline.inherit(probeParent);
										NativeCancellationToken.Scope cancellationScope =
												NativeCancellationToken.inherit(queryCancellation)) {
									NativeLmdbQuerySource.CursorCancellation scanCancellation =
											NativeLmdbQuerySource.captureCursorCancellation(queryCancellation);
									try (NativeLmdbQuerySource.NativeProbe targetTypes = linkageMode()
											? workerSource.newProbe(scanCancellation) : null) {
									int pollTick = 0;
									Integer range;
									// Workers keep pulling ranges until the queue is empty or any
									// worker has published a failure.
									while (workerFailure.get() == null && ((range = queue.poll()) != null)) {
										NativeCancellationToken.checkCurrent();
										pollTick++;
										pollCancellation(pollTick);
										long[] lo = range == 0 ? null : splits[range - 1];
										long[] hi = range == splits.length ? null : splits[range];
										try (RecordIterator rows =
											workerSource.lmdbStatements(StatementOrder.S, -1, -1, -1, -1,
													null, scanCancellation)) {
											// seekForward false means no record at or after the
											// lower bound, so the range is skipped.
											if (lo != null && !rows.seekForward(lo[0], 0, 0, 0)) {
												continue;
											}
											coScan(rows, hi, acceptedPredicates, targetTypes, local, workerFailure);
										}
									}
								}
							}
								return local;
							} catch (IOException | RuntimeException | Error failure) {
								// Only the first failure is kept; publishing it makes every other
								// worker's scan loops stop early.
								workerFailure.compareAndSet(null, failure);
								throw failure;
							}
						}));
					}
				} catch (RuntimeException | Error submissionFailure) {
					rethrowPublishedWorkerFailure(workerFailure, submissionFailure);
				}
				// All workers finish before merging, so partial maps are never summed with a
				// failure pending.
				Throwable failure = awaitWorkersBeforeClose(futures, workerFailure);
				if (failure != null) {
					rethrowWorkerFailure(failure);
				}
				Map<GroupKey, long[]> merged = new HashMap<>();
				int mergePollTick = 0;
				for (Future<Map<GroupKey, long[]>> future : futures) {
					mergePollTick++;
					pollCancellation(mergePollTick);
					try {
						for (Map.Entry<GroupKey, long[]> entry : future.get().entrySet()) {
							mergePollTick++;
							pollCancellation(mergePollTick);
							// Maps from different workers can hold the same key, since one
							// subject's types can be reached from several ranges' statements, so
							// counts are summed into a fresh array per key.
							merged.computeIfAbsent(entry.getKey(), ignored -> new long[1])[0] += entry
									.getValue()[0];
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
				// Recorded so the finally block does not replace the propagating failure with a
				// later one.
				primaryFailure = failure;
				workerFailure.compareAndSet(null, failure);
				throw failure;
			}
			} finally {
				// Futures, sources and the primary failure go to drainAndCloseWorkers; a failure
				// it returns is rethrown only when nothing else is already propagating.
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
		// Every non-null source is closed even after a failure; the first failure is thrown after
		// the loop and later ones are attached as suppressed.
		for (NativeLmdbQuerySource.ParallelSource source : sources) {
			if (source == null) {
				continue;
			}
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
		if (failure instanceof Error error) {
			throw error;
		}
		if (failure != null) {
			throw (RuntimeException) failure;
		}
	}
}
