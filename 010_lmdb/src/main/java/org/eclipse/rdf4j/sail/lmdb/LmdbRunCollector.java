/*
 * Buffers four-long rows from a single producer and keeps a committed prefix that rollback returns
 * to; only committed rows are ever sorted or written. When the buffer fills, add first grows it
 * toward chunkRows, keeps doubling while nothing is committed, and otherwise dispatches. Dispatch
 * moves the uncommitted tail into a recycled buffer and writes the committed rows on the executor,
 * one run file per slice and field order. completeRuns needs zero provisional rows: it sorts the
 * last committed rows in memory, waits for every spill, and returns per-order file lists with that
 * memory run. close waits for background work and deletes every file written.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.io.Closeable;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Streams packed quad rows into bounded sorted runs.
 *
 * <p>
 * The collector owns a pair of large long buffers. One buffer is appended by the producer while the other is sorted
 * and spilled by background tasks. Each spilled chunk is split into disjoint row slices, and every slice is written as
 * its own run file per field order.
 */
final class LmdbRunCollector implements Closeable {

	private final String name;
	private final Path directory;
	private final int[][] fieldOrders;
	private final int slices;
	private final Executor executor;
	private static final int INITIAL_ROWS = 16384;
	private final int chunkRows;
	private final BlockingQueue<long[]> freeBuffers = new LinkedBlockingQueue<>();
	/**
	 * Starts at 1 for the initial buffer; takeBuffer creates one more chunk-sized buffer, after
	 * which it blocks until a finished spill returns one.
	 */
	private int allocatedBuffers;
	private final List<CompletableFuture<Void>> pending = new ArrayList<>();
	private final List<List<Path>> runs = new ArrayList<>();
	private final List<Path> files = new ArrayList<>();

	private long[] current;
	private int count;
	/**
	 * Rows below this index survive rollback; rows from here up to count are provisional.
	 */
	private int committed;
	private long committedRows;
	private long spilledRows;
	private int nextRun;
	private boolean completed;
	private LmdbSortedRuns.MemoryRun[] memoryRuns;

	LmdbRunCollector(String name, Path directory, int[][] fieldOrders, int chunkRows, int slices, Executor executor) {
		if (chunkRows < 1 || slices < 1 || fieldOrders.length == 0) {
			throw new IllegalArgumentException("Invalid run collector shape");
		}
		this.name = name;
		this.directory = directory;
		this.fieldOrders = fieldOrders;
		this.slices = slices;
		this.executor = executor;
		for (int i = 0; i < fieldOrders.length; i++) {
			runs.add(new ArrayList<>());
		}
		this.chunkRows = chunkRows;
		// The buffer starts at no more than 16384 rows and is doubled by makeRoom; for chunkRows
		// 100000 it grows 16384, 32768, 65536, then 100000 rows.
		current = new long[LmdbSortedRuns.ROW_LONGS * Math.min(chunkRows, INITIAL_ROWS)];
		allocatedBuffers = 1;
	}

	void add(long a, long b, long c, long d) throws IOException {
		// Count equals capacity in rows, so the next row does not fit until makeRoom grows the
		// buffer or spills the committed prefix.
		if (count == current.length / LmdbSortedRuns.ROW_LONGS) {
			makeRoom();
		}
		int base = LmdbSortedRuns.ROW_LONGS * count++;
		current[base] = a;
		current[base + 1] = b;
		current[base + 2] = c;
		current[base + 3] = d;
	}

	void commit() {
		// Only rows added since the last commit are counted; with committed 10 and count 15,
		// committedRows grows by 5.
		committedRows += count - committed;
		committed = count;
	}

	void rollback() {
		// Rows already spilled are never affected, because dispatch only takes committed rows and
		// resets committed to 0.
		count = committed;
	}

	long committedRows() {
		return committedRows;
	}

	int provisionalRows() {
		return count - committed;
	}

	List<LmdbSortedRuns.Runs> completeRuns() throws IOException {
		if (count != committed) {
			throw new IllegalStateException(
					name + " runs still hold " + (count - committed) + " provisional rows"
			);
		}
		if (!completed) {
			// The last committed rows are not written to disk but sorted in parallel once per
			// field order, then returned as the memory run of each result.
			if (committed > 0) {
				long[] chunk = current;
				int rows = committed;
				List<CompletableFuture<LmdbSortedRuns.MemoryRun>> sorts = new ArrayList<>(fieldOrders.length);
				for (int[] fields : fieldOrders) {
					sorts.add(CompletableFuture.supplyAsync(() -> LmdbSortedRuns.sortInMemory(chunk, 0, rows, fields),
							executor));
				}
				memoryRuns = new LmdbSortedRuns.MemoryRun[fieldOrders.length];
				for (int i = 0; i < fieldOrders.length; i++) {
					memoryRuns[i] = await(sorts.get(i));
				}
			}
			// Every listed run file is fully written before it is returned; a failed spill
			// surfaces here as an IOException.
			awaitPending();
			// Later calls skip sorting and waiting and rebuild the result from the same runs and
			// memory runs.
			completed = true;
		}
		List<LmdbSortedRuns.Runs> result = new ArrayList<>(runs.size());
		for (int i = 0; i < runs.size(); i++) {
			result.add(new LmdbSortedRuns.Runs(runs.get(i), memoryRuns == null ? null : memoryRuns[i]));
		}
		return result;
	}

	private static <T> T await(CompletableFuture<T> task) throws IOException {
		try {
			return task.get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("Interrupted while sorting the final initial import chunk");
		} catch (ExecutionException e) {
			throw new IOException("Sorting the final initial import chunk failed", e.getCause());
		}
	}

	long spilledRows() {
		return spilledRows;
	}

	private void makeRoom() throws IOException {
		int capacity = current.length / LmdbSortedRuns.ROW_LONGS;
		if (capacity < chunkRows) {
			long[] grown = new long[LmdbSortedRuns.ROW_LONGS
					* Math.min(chunkRows, Math.multiplyExact(capacity, 2))];
			System.arraycopy(current, 0, grown, 0, LmdbSortedRuns.ROW_LONGS * count);
			current = grown;
			return;
		}
		// All rows are provisional, so nothing can be spilled; the buffer doubles past chunkRows
		// to hold the whole open batch.
		if (committed == 0) {
			long[] grown = new long[Math.multiplyExact(current.length, 2)];
			System.arraycopy(current, 0, grown, 0, LmdbSortedRuns.ROW_LONGS * count);
			current = grown;
			return;
		}
		dispatch();
	}

	private void dispatch() throws IOException {
		// The old buffer belongs to the spill tasks until they all finish, and the producer
		// continues in a different buffer.
		long[] chunk = current;
		int spillRows = committed;
		int tail = count - committed;
		long[] next = takeBuffer();
		// A tail larger than a chunk-sized buffer needs a fresh, larger array.
		if (next.length < LmdbSortedRuns.ROW_LONGS * tail) {
			next = new long[Math.max(chunk.length, LmdbSortedRuns.ROW_LONGS * tail)];
		}
		System.arraycopy(chunk, LmdbSortedRuns.ROW_LONGS * committed, next, 0,
				LmdbSortedRuns.ROW_LONGS * tail);
		current = next;
		count = tail;
		committed = 0;
		spilledRows += spillRows;
		List<CompletableFuture<Void>> tasks = new ArrayList<>();
		// Ceiling division: 10 rows and 4 slices give sliceRows 3 and slices [0,3), [3,6), [6,9),
		// [9,10).
		int sliceRows = Math.max(1, (spillRows + slices - 1) / slices);
		for (int from = 0; from < spillRows; from += sliceRows) {
			int lo = from;
			int hi = Math.min(spillRows, from + sliceRows);
			for (int order = 0; order < fieldOrders.length; order++) {
				// nextRun increases for every file, so names stay unique across dispatches and
				// field orders.
				Path file = directory.resolve(name + "-" + order + "-" + nextRun++ + ".run");
				files.add(file);
				runs.get(order).add(file);
				int[] fields = fieldOrders[order];
				tasks.add(CompletableFuture.runAsync(() -> {
					try {
						LmdbSortedRuns.sortAndSpill(chunk, lo, hi, fields, file);
					} catch (IOException e) {
						// runAsync cannot throw checked exceptions; awaitPending unwraps this
						// IOException again.
						throw new IllegalStateException(e);
					}
				}, executor));
			}
		}
		CompletableFuture<Void> all = CompletableFuture.allOf(tasks.toArray(CompletableFuture[]::new));
		// The buffer returns to the pool on success or failure, which unblocks a waiting
		// takeBuffer.
		all.whenComplete((ignored, failure) -> freeBuffers.add(chunk));
		pending.add(all);
		// Drop background tasks that finished successfully. Failed ones stay so completeRuns reports their failure.
		pending.removeIf(task -> task.isDone() && !task.isCompletedExceptionally());
	}

	private long[] takeBuffer() throws IOException {
		long[] free = freeBuffers.poll();
		if (free != null) {
			return free;
		}
		if (allocatedBuffers < 2) {
			allocatedBuffers++;
			return new long[LmdbSortedRuns.ROW_LONGS * chunkRows];
		}
		try {
			return freeBuffers.take();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("Interrupted while waiting for an initial import sort buffer");
		}
	}

	private void awaitPending() throws IOException {
		for (CompletableFuture<Void> task : pending) {
			try {
				task.get();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new InterruptedIOException("Interrupted while waiting for initial import sort runs");
			} catch (ExecutionException e) {
				Throwable cause = e.getCause();
				// A wrapped spill IOException is rethrown as is, keeping the original error type.
				if (cause instanceof IllegalStateException && cause.getCause() instanceof IOException io) {
					throw io;
				}
				throw new IOException("Initial import sort run failed", cause);
			}
		}
		pending.clear();
	}

	@Override
	public void close() throws IOException {
		IOException failure = null;
		// Waiting first means no task is still writing a file when deletion starts; task failures
		// are ignored here.
		for (CompletableFuture<Void> task : pending) {
			try {
				task.join();
			} catch (RuntimeException ignored) {
			}
		}
		pending.clear();
		// Deletion is attempted for every file even after an error; the first error is thrown with
		// the others suppressed.
		for (Path file : files) {
			try {
				Files.deleteIfExists(file);
			} catch (IOException e) {
				if (failure == null) {
					failure = e;
				} else {
					failure.addSuppressed(e);
				}
			}
		}
		files.clear();
		current = null;
		memoryRuns = null;
		freeBuffers.clear();
		if (failure != null) {
			throw failure;
		}
	}
}
