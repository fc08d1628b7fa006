/*
 * Counts the distinct keys that appear across several sorted adjacency views, one per predicate,
 * by merging them in unsigned key order through a binary heap of per-view heads. count checks
 * eligibility and memory and builds a coordinating State. That State counts leading views lying
 * wholly below the rest without decoding them, then either scans serially or splits the key space
 * among worker tasks at sampled quantile boundaries. Each worker opens its own views, limits them
 * to its half-open key range and scans them with its own State, so the range counts add up.
 * Scanning marks keys in a bitmap one 2^20-key window at a time and sums the set bits.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SplittableRandom;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.rdf4j.http.client.QueryExecutionContext;
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource.NativeAdjacency;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelQueryCancelledException;

final class LmdbNativeDistinctRootCount {
	/**
	 * Cap on scratchBytes; count returns null, and the worker count shrinks, to stay within it.
	 */
	static final long MEMORY_LIMIT = 256L << 20;
	/**
	 * Keys sharing their bits above these low 20 bits form one window, tracked by a 2^20-bit
	 * bitmap of 16384 longs.
	 */
	static final int WINDOW_BITS = 20;
	static final int BATCH = 128;
	private static final int MAX_WORKERS = 8;
	private static final long WINDOW_MASK = (1L << WINDOW_BITS) - 1;

	/**
	 * workerEntries holds one entry count per worker, the number of keys in that worker's range.
	 */
	record Result(long count, long decoded, long metadataReads, long skipped, long scratchBytes, int workers,
			long[] workerEntries) {
	}

	private LmdbNativeDistinctRootCount() {
	}

	/**
	 * Estimated scratch memory; for 3 domains and 2 workers it is 65536 + 192 + 2 * (262144 +
	 * 12288) = 614592 bytes.
	 */
	static long scratchBytes(int domains, int workers) {
		long bitmap = 64L << 10;
		long merge = 64L * domains;
		long perWorker = 256L * 1024 + 4096L * domains;
		return bitmap + merge + workers * perWorker;
	}

	/**
	 * The view must exist, report non-negative page and key counts, and support key enumeration.
	 */
	static boolean eligible(NativeAdjacency view) {
		return view != null && view.pageCount() >= 0 && view.supportsKeyEnumeration()
				&& view.keysImplyNonEmptyRuns() && view.keyCount() >= 0;
	}

	/**
	 * Returns null when memory or any view rules the native count out, so the caller must handle
	 * that.
	 */
	static Result count(NativeLmdbQuerySource source, long[] predicates, NativeAdjacency[] views,
			boolean outgoing, NativeCancellationToken cancellation) throws IOException {
		if (scratchBytes(views.length, 1) > MEMORY_LIMIT) {
			return null;
		}
		for (NativeAdjacency view : views) {
			check(cancellation, null);
			if (!eligible(view)) {
				return null;
			}
		}
		try (State coordinator = new State(views, null, null, cancellation, null)) {
			coordinator.skipLeadingDomains();
			if (coordinator.size == 0) {
				return coordinator.result(1);
			}
			// A single worker is used unless a source exists, parallel and range-partitioned
			// pipelines are enabled and the work estimate is reached; otherwise up to MAX_WORKERS
			// configured threads.
			int workers = source == null || !LmdbNativeParallelPipelines.enabled()
					|| !LmdbNativeParallelPipelines.rangePartitionEnabled()
					|| coordinator.entries < LmdbNativeParallelPipelines.minimumWorkEstimate() ? 1
					: Math.min(MAX_WORKERS, LmdbNativeParallelPipelines.configuredThreads());
			// Each worker needs about 4096 entries, so 20000 entries allow at most 4 workers.
			workers = (int) Math.max(1, Math.min(workers, coordinator.entries / 4_096));
			while (workers > 1 && scratchBytes(views.length, workers) > MEMORY_LIMIT) {
				--workers;
			}
			// A null parallel result falls back to the serial scan on the coordinator, whose heads
			// were only read, not advanced, by boundary sampling.
			if (workers > 1) {
				Result parallel = parallel(source, predicates, views, outgoing, workers, coordinator, cancellation);
				if (parallel != null) {
					return parallel;
				}
			}
			coordinator.scan();
			return coordinator.result(1);
		}
	}

	/**
	 * Returns null when fewer than two workers are granted, no sibling sources open, or any worker
	 * finds an ineligible view.
	 */
	private static Result parallel(NativeLmdbQuerySource source, long[] predicates, NativeAdjacency[] views,
			boolean outgoing, int workers, State coordinator, NativeCancellationToken cancellation)
			throws IOException {
		try (LmdbNativeParallelPipelines.TaskReservation reservation = LmdbNativeParallelPipelines.tryReserveTasks(false,
				workers)) {
			if (reservation == null || reservation.grantedWorkers() < 2) {
				return null;
			}
			workers = reservation.grantedWorkers();
			NativeLmdbQuerySource.ParallelSource[] sources = source.openParallelSources(workers);
			if (sources == null) {
				return null;
			}
			AtomicBoolean abort = new AtomicBoolean();
			AtomicReference<Throwable> firstFailure = new AtomicReference<>();
			List<Future<Result>> tasks = new ArrayList<>(workers);
			Result[] results = new Result[workers];
			boolean interrupted = false;
			try {
				// Failures raised while submitting tasks are recorded and set abort, so already
				// started tasks stop and are still joined below.
				if (sources.length != workers) {
					throw new IllegalStateException("wrong distinct-root sibling count");
				}
				long[] boundaries = boundaries(views, workers, coordinator);
				for (int w = 0; w < workers; ++w) {
					final NativeLmdbQuerySource.ParallelSource sibling = sources[w];
					// The first worker has no lower bound and the last no upper bound, so together
					// the ranges cover every key.
					final Long low = w == 0 ? null : boundaries[w - 1];
					final Long high = w == workers - 1 ? null : boundaries[w];
					// The caller's execution context is captured here and reactivated inside the
					// task thread.
					final NativeExecutionContext.WorkerContext replayContext = NativeExecutionContext
							.captureWorkerContext();
					tasks.add(LmdbNativeParallelPipelines.pool().submit(() -> {
						try (QueryExecutionContext.Activation replayScope = replayContext.activate();
								NativeLmdbQuerySource.NativeProbe probe = sibling.newProbe()) {
							NativeAdjacency[] workerViews = new NativeAdjacency[predicates.length];
							for (int p = 0; p < predicates.length; ++p) {
								check(cancellation, abort);
								workerViews[p] = probe.adjacency(predicates[p], outgoing);
								if (!eligible(workerViews[p])) {
									return null;
								}
							}
							try (State state = new State(workerViews, low, high, cancellation, abort)) {
								state.skipLeadingDomains();
								state.scan();
								return state.result(1);
							}
						} catch (Throwable failure) {
							firstFailure.compareAndSet(null, failure);
							abort.set(true);
							throw failure;
						}
					}));
				}
			} catch (Throwable failure) {
				firstFailure.compareAndSet(null, failure);
				abort.set(true);
			}
			// Every submitted task is joined before the sibling sources are closed.
			for (int i = 0; i < tasks.size(); ++i) {
				// An interrupt does not end the wait: cancellation is requested and get is
				// retried, so no task outlives its source.
				boolean done = false;
				while (!done) {
					try {
						results[i] = tasks.get(i).get();
						done = true;
					} catch (InterruptedException failure) {
						interrupted = true;
						cancellation.requestCancellation();
						abort.set(true);
					} catch (ExecutionException failure) {
						firstFailure.compareAndSet(null, failure.getCause());
						abort.set(true);
						done = true;
					}
				}
			}
			// Sources are closed even on failure; the returned throwable is rethrown as
			// IOException, RuntimeException or Error, and anything else is wrapped.
			Throwable failure = LmdbNativeParallelPipelines.closeSources(sources, firstFailure.get());
			if (interrupted) {
				// The interrupt flag is restored only after every task has been joined.
				Thread.currentThread().interrupt();
			}
			if (failure != null) {
				if (failure instanceof IOException io) {
					throw io;
				} else if (failure instanceof RuntimeException runtime) {
					throw runtime;
				} else if (failure instanceof Error error) {
					throw error;
				}
				throw new IOException("distinct-root worker failed", failure);
			}
			check(cancellation, null);
			long total = 0;
			// Decoded and metadata totals include the coordinator's reads, among them the boundary
			// samples.
			long decoded = coordinator.decoded;
			long metadata = coordinator.metadata;
			long skipped = 0;
			long[] balance = new long[workers];
			for (int w = 0; w < workers; ++w) {
				Result part = results[w];
				// One worker with an ineligible view voids the whole parallel result.
				if (part == null) {
					return null;
				}
				// Only worker counts are summed; the coordinator's own leading count is dropped
				// because workers recount their full ranges.
				total = Math.addExact(total, part.count);
				decoded += part.decoded;
				metadata += part.metadataReads;
				skipped += part.skipped;
				balance[w] = part.workerEntries[0];
			}
			return new Result(total, decoded, metadata, skipped, scratchBytes(views.length, workers), workers,
					balance);
		}
	}

	/**
	 * Picks workers - 1 ascending split keys by sampling ranks across the concatenated views and
	 * taking quantiles of the sampled keys.
	 */
	private static long[] boundaries(NativeAdjacency[] views, int workers, State state) {
		long keys = 0;
		for (NativeAdjacency view : views) {
			keys = Math.addExact(keys, view.keyCount());
		}
		int samples = (int) Math.min(keys, workers * 256L);
		long[] sample = new long[samples];
		int part = 0;
		long base = 0;
		var random = new SplittableRandom(0);
		for (int i = 0; i < samples; ++i) {
			// Stratified ranks: for 10 keys and 3 samples the strata are [0,3), [3,6) and [6,10),
			// and one random rank is drawn from each.
			long bottom = keys / samples * i + keys % samples * i / samples;
			long top = keys / samples * (i + 1) + keys % samples * (i + 1) / samples;
			long rank = bottom + random.nextLong(top - bottom);
			// Maps the global rank to a view and a local ordinal; ranks rise with i, so part only
			// moves forward.
			while (part < views.length - 1 && rank - base >= views[part].keyCount()) {
				base += views[part++].keyCount();
			}
			// Flipping the sign bit makes the signed sort order match unsigned key order.
			sample[i] = state.keyAt(views[part], rank - base) ^ Long.MIN_VALUE;
		}
		Arrays.sort(sample);
		long[] result = new long[workers - 1];
		for (int i = 1; i < workers; ++i) {
			// Equal split keys are allowed; a worker whose bounds coincide just gets an empty
			// range.
			result[i - 1] = sample[i * samples / workers] ^ Long.MIN_VALUE;
		}
		return result;
	}

	/**
	 * A null abort flag checks only the shared cancellation token.
	 */
	private static void check(NativeCancellationToken cancellation, AtomicBoolean abort) {
		cancellation.check();
		if (abort != null && abort.get()) {
			throw KernelQueryCancelledException.INSTANCE;
		}
	}

	/**
	 * Per-scan merge state: heap holds view indexes ordered by the cached current keys in keys,
	 * and size is the live heap length.
	 */
	private static final class State implements AutoCloseable {
		final Head[] heads;
		final int[] heap;
		final long[] keys;
		final NativeCancellationToken cancellation;
		final AtomicBoolean abort;
		int size;
		long count;
		long decoded;
		long metadata;
		long skipped;
		long entries;

		State(NativeAdjacency[] views, Long low, Long high, NativeCancellationToken cancellation,
				AtomicBoolean abort) {
			this.cancellation = cancellation;
			this.abort = abort;
			this.heads = new Head[views.length];
			this.heap = new int[views.length];
			this.keys = new long[views.length];
			for (int i = 0; i < views.length; ++i) {
				check(cancellation, abort);
				long begin = 0;
				long end = views[i].keyCount();
				++metadata;
				// Each view is narrowed to ordinals whose keys fall in [low, high) by binary
				// search.
				if (low != null) {
					begin = lowerBound(views[i], low, begin, end);
				}
				if (high != null) {
					end = lowerBound(views[i], high, begin, end);
				}
				// Entries counts keys in range before any skipping and drives the worker-count
				// choice.
				entries = Math.addExact(entries, end - begin);
				Head head = new Head(views[i], begin, end);
				heads[i] = head;
				// Only non-empty ranges enter the heap; their first key is decoded here, and later
				// keys come from the cursor.
				if (begin < end) {
					head.key = keyAt(views[i], begin);
					keys[i] = head.key;
					heap[size++] = i;
				}
			}
			// Bottom-up heapify over the filled prefix.
			for (int i = size / 2 - 1; i >= 0; --i) {
				sift(i);
			}
		}

		long keyAt(NativeAdjacency view, long ordinal) {
			check(cancellation, abort);
			++decoded;
			return view.keyAt(ordinal);
		}

		/**
		 * Returns the first ordinal in [low, high) whose key is not below key in unsigned order,
		 * or high if none is.
		 */
		long lowerBound(NativeAdjacency view, long key, long low, long high) {
			while (low < high) {
				long middle = low + ((high - low) >>> 1);
				if (Long.compareUnsigned(keyAt(view, middle), key) < 0) {
					low = middle + 1;
				} else {
					high = middle;
				}
			}
			return low;
		}

		// Domains whose whole key range lies below every other domain are counted without decoding.
		void skipLeadingDomains() {
			while (size != 0) {
				Head leading = heads[heap[0]];
				if (size > 1) {
					// The second smallest key is the lesser of the root's two children.
					int second = size > 2 && compare(heap[2], heap[1]) < 0 ? heap[2] : heap[1];
					// If the leader's last key equals or exceeds the runner-up's current key, the
					// ranges overlap and skipping stops.
					if (Long.compareUnsigned(keyAt(leading.view, leading.end - 1), keys[second]) >= 0) {
						return;
					}
				}
				skipTail(leading);
				update();
			}
		}

		/**
		 * Counts every remaining ordinal of the head as one distinct key and marks the head
		 * exhausted, so update removes it.
		 */
		void skipTail(Head head) {
			check(cancellation, abort);
			count = Math.addExact(count, head.end - head.ordinal);
			// Records keys never decoded: those after the current one minus those already
			// buffered; a fresh head has decoded only its first key.
			skipped += Math.max(0, head.end - head.ordinal - 1 - (head.available - head.offset));
			head.ordinal = head.end;
		}

		// Merges all domains window by window, marking keys in a bitmap and counting the distinct bits.
		void scan() {
			if (size == 0) {
				return;
			}
			long[] maskWords = new long[1 << (WINDOW_BITS - 6)];
			int[] used = new int[maskWords.length];
			while (size != 0) {
				check(cancellation, abort);
				// With one view left, its remaining keys cannot collide with any other view, so
				// they are counted without decoding.
				if (size == 1) {
					skipTail(heads[heap[0]]);
					return;
				}
				// Key 0x300005 lies in window 3 at bit 5 of word 0; 1L << bit uses only the low 6
				// bits of bit.
				long domain = keys[heap[0]] >>> WINDOW_BITS;
				int dirty = 0;
				do {
					Head head = heads[heap[0]];
					do {
						int bit = (int) (head.key & WINDOW_MASK);
						int word = bit >>> 6;
						long old = maskWords[word];
						// A word seen empty for the first time is listed once in used, so clearing
						// afterwards touches only dirty words.
						if (old == 0) {
							used[dirty++] = word;
						}
						maskWords[word] = old | (1L << bit);
					} while (head.advance() && (head.key >>> WINDOW_BITS) == domain);
					update();
				} while (size != 0 && (keys[heap[0]] >>> WINDOW_BITS) == domain);
				// Each window's distinct count is the popcount of its dirty words, which are then
				// cleared for the next window.
				for (int i = 0; i < dirty; ++i) {
					int word = used[i];
					count += Long.bitCount(maskWords[word]);
					maskWords[word] = 0;
				}
			}
		}

		Result result(int workers) {
			check(cancellation, abort);
			return new Result(count, decoded, metadata, skipped,
					LmdbNativeDistinctRootCount.scratchBytes(heads.length, workers), workers, new long[] { entries });
		}

		int compare(int left, int right) {
			return Long.compareUnsigned(keys[left], keys[right]);
		}

		/**
		 * Refreshes the root's cached key and, if its head is exhausted, replaces the root with
		 * the last heap entry before sifting down.
		 */
		void update() {
			Head top = heads[heap[0]];
			keys[heap[0]] = top.key;
			if (top.ordinal >= top.end) {
				heap[0] = heap[--size];
			}
			if (size != 0) {
				sift(0);
			}
		}

		/**
		 * Standard sift-down on a min-heap ordered by unsigned cached keys; ties stop the sift.
		 */
		void sift(int root) {
			int value = heap[root];
			while (root < size / 2) {
				int child = root * 2 + 1;
				if (child + 1 < size && compare(heap[child + 1], heap[child]) < 0) {
					++child;
				}
				if (compare(value, heap[child]) <= 0) {
					break;
				}
				heap[root] = heap[child];
				root = child;
			}
			heap[root] = value;
		}

		@Override
		public void close() {
			// Closes every opened cursor, rethrowing the first RuntimeException with later ones
			// suppressed.
			RuntimeException failure = null;
			for (Head head : heads) {
				if (head.cursor != null) {
					try {
						head.cursor.close();
					} catch (RuntimeException problem) {
						if (failure == null) {
							failure = problem;
						} else {
							failure.addSuppressed(problem);
						}
					}
				}
			}
			if (failure != null) {
				throw failure;
			}
		}

		/**
		 * Iterates one view's ordinals from begin to end, reading keys in batches through a lazily
		 * opened cursor.
		 */
		private final class Head {
			final NativeAdjacency view;
			final long end;
			long ordinal;
			long key;
			NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor cursor;
			long[] buffer;
			int offset;
			int available;

			Head(NativeAdjacency view, long begin, long end) {
				this.view = view;
				this.ordinal = begin;
				this.end = end;
			}

			boolean advance() {
				++ordinal;
				if (ordinal >= end) {
					return false;
				}
				// The cursor is opened at the second ordinal, because the constructor already
				// decoded the first key.
				if (offset == available) {
					check(cancellation, abort);
					if (cursor == null) {
						cursor = view.openKeyRunCursor(ordinal, end);
						if (cursor == null) {
							throw new IllegalStateException("exact root domain has no key cursor");
						}
						buffer = new long[(int) Math.min(BATCH, end - ordinal)];
					}
					available = cursor.fillKeys(buffer, 0, buffer.length);
					decoded += available;
					offset = 0;
					// A batch must hold between 1 and min(BATCH, remaining) keys; anything else
					// would misalign ordinal and buffer.
					if (available <= 0 || available > BATCH || available > end - ordinal) {
						throw new IllegalStateException("short or oversized exact root domain batch");
					}
				}
				key = buffer[offset++];
				return true;
			}
		}
	}
}
