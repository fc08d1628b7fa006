/*
 * Merges several sorted run files into one sorted stream. Each file gets a RunReader, and a
 * priority queue ordered by each reader's current keys yields the smallest row next, with ties
 * broken by ordinal. Each next call takes the head reader, copies its row out, and requeues the
 * reader if it has another row. A cancellation callback, when given, is polled while opening and
 * periodically during the merge, and the merge and sort phase spans complete once the queue
 * drains.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;

final class MergedRunRows implements NativeSortedRows {

	final int slotCount;
	final int keyCount;
	final PackedRowComparator comparator;
	final List<RunReader> readers = new ArrayList<>();
	final PriorityQueue<RunReader> queue;
	/**
	 * Ordinal of the reader that supplied the most recent row.
	 */
	long lastOrdinal;
	private final NativeExecutionPhaseEvent.Span mergePhase;
	private final NativeExecutionPhaseEvent.Span sortPhase;
	private final Runnable cancellationPoll;
	private int ticks;

	MergedRunRows(int slotCount, int keyCount, PackedRowComparator comparator, List<Path> paths) throws IOException {
		// The default I/O buffer is 64 << 10, which is 65536 bytes per reader.
		this(slotCount, keyCount, comparator, paths, 64 << 10);
	}

	MergedRunRows(int slotCount, int keyCount, PackedRowComparator comparator, List<Path> paths, int ioBufferBytes)
			throws IOException {
		this(slotCount, keyCount, comparator, paths, ioBufferBytes, null);
	}

	MergedRunRows(int slotCount, int keyCount, PackedRowComparator comparator, List<Path> paths, int ioBufferBytes,
			Runnable cancellationPoll) throws IOException {
		this.slotCount = slotCount;
		this.keyCount = keyCount;
		this.comparator = comparator;
		this.cancellationPoll = cancellationPoll;
		mergePhase = NativeExecutionPhaseEvent.startNestedDetached("merge");
		sortPhase = NativeExecutionPhaseEvent.startNestedDetached("sort");
		// Equal keys are ordered by ordinal so the merge stays stable.
		queue = new PriorityQueue<>((x, y) -> {
			int comparison = comparator.compare(x.keys, 0, y.keys, 0);
			return comparison != 0 ? comparison : Long.compare(x.ordinal, y.ordinal);
		});
		try {
			for (Path p : paths) {
				checkCancellation();
				RunReader reader = new RunReader(p, slotCount, keyCount, ioBufferBytes);
				readers.add(reader);
				// Empty runs stay in readers so they get closed, but they never enter the queue.
				if (reader.advance()) {
					queue.add(reader);
				}
			}
			checkCancellation();
		} catch (IOException | RuntimeException | Error thrown) {
			close();
			throw thrown;
		}
	}

	@Override
	public boolean next(long[] target) throws IOException {
		// Polls on calls 1, 1025, 2049 and so on, because the mask keeps only the low ten bits of
		// the counter.
		if ((ticks++ & (1024 - 1)) == 0) {
			checkCancellation();
		}
		RunReader reader = queue.poll();
		if (reader == null) {
			complete();
			return false;
		}
		lastOrdinal = reader.ordinal;
		reader.copyCurrent(target);
		if (reader.advance()) {
			queue.add(reader);
		}
		// Completing as soon as the last row is handed out ends the phase spans without waiting
		// for one more next call.
		if (queue.isEmpty()) {
			complete();
		}
		return true;
	}

	void complete() {
		checkCancellation();
		mergePhase.complete();
		sortPhase.complete();
	}

	private void checkCancellation() {
		if (cancellationPoll != null) {
			cancellationPoll.run();
		}
	}

	@Override
	public void close() {
		queue.clear();
		for (RunReader reader : readers) {
			reader.close();
		}
		readers.clear();
		mergePhase.close();
		sortPhase.close();
	}
}
