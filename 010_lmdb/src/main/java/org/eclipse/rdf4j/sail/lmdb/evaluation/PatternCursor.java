/*
 * Streams 4-long quad rows for a pattern from one of three inputs: a list of contexts, each opened
 * in turn as a RecordIterator through the source or probe; a single supplied iterator; or one
 * synthetic row. An optional key range filters rows, and a tick counter drives deadline and
 * cancellation polls at 1024-row boundaries. next returns one row and fill copies rows into a
 * caller buffer, and both close the cursor at end of input. The reset methods close the current
 * iterator and phase span, then reconfigure, so one instance can be reused.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.LmdbKeyRange;
import org.eclipse.rdf4j.sail.lmdb.RecordIterator;

@Experimental
final class PatternCursor implements AutoCloseable {
	/**
	 * Shared instance with no contexts and no iterator, so it ends at once. The with-methods leave
	 * it unchanged.
	 */
	static final PatternCursor EMPTY = new PatternCursor(null, null, -1L, -1L, -1L, null, null, null);

	NativeLmdbQuerySource source;
	NativeLmdbQuerySource.NativeProbe probe;
	long subj;
	long pred;
	long obj;
	long[] contexts;
	LmdbKeyRange range;
	NativeLmdbQuerySource.AdjacencyAccessObserver accessObserver;
	NativeCancellationToken cancellation;
	boolean encounterOrderRequired;
	boolean directLmdbSweep;
	int contextIndex;
	RecordIterator current;
	long[] syntheticRow;
	boolean syntheticPending;
	boolean closed;
	/**
	 * Counts rows toward the 1024-row poll period. At zero, an immediate poll runs first.
	 */
	int residualPollTick;
	private NativeExecutionPhaseEvent.Span executionPhase;

	PatternCursor() {
		this(null, null, -1L, -1L, -1L, null, null, null);
	}

	PatternCursor(NativeLmdbQuerySource source, NativeLmdbQuerySource.NativeProbe probe, long subj,
			long pred,
			long obj, long[] contexts) {
		this(source, probe, subj, pred, obj, contexts, null, null);
	}

	PatternCursor(NativeLmdbQuerySource source, NativeLmdbQuerySource.NativeProbe probe, long subj,
			long pred,
			long obj, long[] contexts, LmdbKeyRange range,
			NativeLmdbQuerySource.AdjacencyAccessObserver accessObserver) {
		this(source, probe, subj, pred, obj, contexts, range, accessObserver, false);
	}

	PatternCursor(NativeLmdbQuerySource source, NativeLmdbQuerySource.NativeProbe probe, long subj,
			long pred,
			long obj, long[] contexts, LmdbKeyRange range,
			NativeLmdbQuerySource.AdjacencyAccessObserver accessObserver, boolean encounterOrderRequired) {
		configure(source, probe, subj, pred, obj, contexts, range, accessObserver,
				encounterOrderRequired);
	}

	/**
	 * With contexts null, the cursor ends when this single iterator is exhausted.
	 */
	PatternCursor resetSingle(RecordIterator iterator) {
		prepareReset();
		configure(null, null, -1L, -1L, -1L, null, null, null, false);
		current = iterator;
		return this;
	}

	PatternCursor withResidualRange(LmdbKeyRange residualRange) {
		if (this != EMPTY) {
			range = residualRange;
		}
		return this;
	}

	PatternCursor withCancellation(NativeCancellationToken cancellation) {
		if (this != EMPTY) {
			this.cancellation = cancellation;
		}
		return this;
	}

	PatternCursor withDirectLmdbSweep(boolean direct) {
		if (this != EMPTY) {
			directLmdbSweep = direct;
		}
		return this;
	}

	PatternCursor withExecutionPhase(NativeExecutionPhaseEvent.Span phase) {
		// EMPTY never owns a span, so the phase is completed and closed here.
		if (this == EMPTY) {
			phase.complete();
			phase.close();
		} else {
			executionPhase = phase;
		}
		return this;
	}

	PatternCursor resetContexts(NativeLmdbQuerySource source, NativeLmdbQuerySource.NativeProbe probe, long subj,
			long pred, long obj, long[] contexts, LmdbKeyRange range,
			NativeLmdbQuerySource.AdjacencyAccessObserver accessObserver, boolean encounterOrderRequired) {
		prepareReset();
		configure(source, probe, subj, pred, obj, contexts, range, accessObserver, encounterOrderRequired);
		return this;
	}

	PatternCursor resetExists(long subj, long pred, long obj, long context) {
		prepareReset();
		configure(null, null, -1L, -1L, -1L, null, null, null, false);
		if (syntheticRow == null) {
			syntheticRow = new long[4];
		}
		syntheticRow[0] = subj;
		syntheticRow[1] = pred;
		syntheticRow[2] = obj;
		syntheticRow[3] = context;
		syntheticPending = true;
		return this;
	}

	/**
	 * The finally block closes the phase span even if closing the iterator throws.
	 */
	private void prepareReset() {
		try {
			if (current != null) {
				current.close();
				current = null;
			}
		} finally {
			if (executionPhase != null) {
				executionPhase.close();
				executionPhase = null;
			}
		}
		contextIndex = 0;
		syntheticPending = false;
		closed = false;
	}

	private void configure(NativeLmdbQuerySource source,
			NativeLmdbQuerySource.NativeProbe probe, long subj, long pred, long obj, long[] contexts,
			LmdbKeyRange range,
			NativeLmdbQuerySource.AdjacencyAccessObserver accessObserver, boolean encounterOrderRequired) {
		this.source = source;
		this.probe = probe;
		this.subj = subj;
		this.pred = pred;
		this.obj = obj;
		this.contexts = contexts;
		this.range = range;
		this.accessObserver = accessObserver;
		// Cancellation and direct sweep are cleared on every configure. The with-methods must be
		// applied after construction or reset.
		this.cancellation = null;
		this.encounterOrderRequired = encounterOrderRequired;
		this.directLmdbSweep = false;
		this.contextIndex = 0;
		this.closed = false;
		this.residualPollTick = 0;
	}

	static PatternCursor empty() {
		return EMPTY;
	}

	static PatternCursor single(RecordIterator iterator) {
		PatternCursor cursor = new PatternCursor(null, null, -1L, -1L, -1L, null);
		cursor.current = iterator;
		return cursor;
	}

	static PatternCursor contexts(NativeLmdbQuerySource source, NativeLmdbQuerySource.NativeProbe probe, long subj,
			long pred,
			long obj, long[] contexts) {
		return new PatternCursor(source, probe, subj, pred, obj, contexts);
	}

	static PatternCursor contexts(NativeLmdbQuerySource source, NativeLmdbQuerySource.NativeProbe probe, long subj,
			long pred, long obj, long[] contexts, LmdbKeyRange range) {
		return new PatternCursor(source, probe, subj, pred, obj, contexts, range, null);
	}

	static PatternCursor contexts(NativeLmdbQuerySource source, NativeLmdbQuerySource.NativeProbe probe, long subj,
			long pred,
			long obj, long[] contexts, LmdbKeyRange range,
			NativeLmdbQuerySource.AdjacencyAccessObserver accessObserver) {
		return new PatternCursor(source, probe, subj, pred, obj, contexts, range, accessObserver);
	}

	static PatternCursor contexts(NativeLmdbQuerySource source, NativeLmdbQuerySource.NativeProbe probe, long subj,
			long pred,
			long obj, long[] contexts, LmdbKeyRange range,
			NativeLmdbQuerySource.AdjacencyAccessObserver accessObserver, boolean encounterOrderRequired) {
		return new PatternCursor(source, probe, subj, pred, obj, contexts, range, accessObserver,
				encounterOrderRequired);
	}

	/**
	 * Chooses the opener in priority order: direct LMDB sweep, then the key range, then encounter
	 * order, then the probe, and finally the plain source lookup.
	 */
	RecordIterator openIterator(long context) throws IOException {
		if (directLmdbSweep) {
			return source.lmdbStatements(subj, pred, obj, context, accessObserver);
		}
		if (range != null) {
			return source.statements(subj, pred, obj, context, range,
					accessObserver);
		}
		if (encounterOrderRequired) {
			return source.statementsInEncounterOrder(subj, pred, obj, context,
					accessObserver);
		}
		return probe != null
				? probe.open(subj, pred, obj, context, accessObserver)
				: source.statements(subj, pred, obj, context, accessObserver);
	}

	static PatternCursor exists(boolean exists, long subj, long pred, long obj, long context) {
		if (!exists) {
			return empty();
		}
		return new PatternCursor(null, null, -1L, -1L, -1L, null)
				.resetExists(subj, pred, obj, context);
	}

	long[] next() throws IOException {
		if (closed) {
			return null;
		}
		// Polls once before the first row, but only when a range is set.
		if (range != null && residualPollTick == 0) {
			pollResidualCancellationNow();
		}
		if (syntheticPending) {
			syntheticPending = false;
			// The synthetic row must also fall within the range, or the cursor ends empty.
			if (range != null && !range.includes(syntheticRow, 0)) {
				endOfInput();
				return null;
			}
			return syntheticRow;
		}
		while (true) {
			if (current == null) {
				if (contexts == null || contextIndex >= contexts.length) {
					endOfInput();
					return null;
				}
				current = openIterator(contexts[contextIndex++]);
			}
			long[] row = current.next();
			if (row != null) {
				if (range != null) {
					pollResidualFilter();
					if (!range.includes(row, 0)) {
						continue;
					}
				}
				return row;
			}
			// This context's iterator is exhausted, so the loop opens the next context's iterator.
			current.close();
			current = null;
		}
	}

	int fill(long[] buffer, int maxRows) throws IOException {
		if (closed) {
			return 0;
		}
		// Unlike next, this poll runs even without a range.
		if (residualPollTick == 0) {
			pollResidualCancellationNow();
		}
		if (syntheticPending) {
			if (range != null && !range.includes(syntheticRow, 0)) {
				endOfInput();
				return 0;
			}
			System.arraycopy(syntheticRow, 0, buffer, 0, 4);
			syntheticPending = false;
			return 1;
		}
		while (true) {
			if (current == null) {
				if (contexts == null || contextIndex >= contexts.length) {
					endOfInput();
					return 0;
				}
				current = openIterator(contexts[contextIndex++]);
			}
			// Cap each fill so that it never runs past the next 1024-row poll boundary.
			int requestedRows = Math.min(maxRows, 1024);
			// Stops at the next poll boundary. With tick 1000, at most 24 rows are requested, so
			// the poll lands exactly on 1024.
			requestedRows = Math.min(requestedRows, 1024 - (residualPollTick & 0x3ff));
			int rows = current.fill(buffer, requestedRows);
			if (rows > 0) {
				// A short fill is taken as exhaustion. The iterator is closed now, and the next
				// call opens the following context.
				if (rows < requestedRows) {
					current.close();
					current = null;
				}
				if (range != null) {
					// Compacts kept quads to the front of the buffer in place, polling once per
					// examined row.
					int retained = 0;
					for (int i = 0; i < rows; i++) {
						pollResidualFilter();
						if (range.includes(buffer, i * 4)) {
							if (retained != i) {
								System.arraycopy(buffer, i * 4, buffer, retained * 4, 4);
							}
							retained++;
						}
					}
					if (retained == 0) {
						// Every row was filtered out, so the loop reads more instead of returning
						// 0, because 0 signals end of input.
						continue;
					}
					return retained;
				}
				pollRawFillRows(rows);
				return rows;
			}
			current.close();
			current = null;
		}
	}

	private void pollResidualFilter() {
		int tick = ++residualPollTick;
		LmdbNativeProbeDeadline.poll(tick);
		if (cancellation != null) {
			cancellation.poll(tick);
		}
	}

	/**
	 * Advances the tick by a whole fill and polls once if a 1024 boundary was crossed. With
	 * previousTick 1000 and 24 rows, it polls with tick 1024.
	 */
	private void pollRawFillRows(int rows) {
		int previousTick = residualPollTick;
		int untilPoll = 1024 - (previousTick & 0x3ff);
		residualPollTick = previousTick + rows;
		if (rows >= untilPoll) {
			int tick = previousTick + untilPoll;
			LmdbNativeProbeDeadline.poll(tick);
			if (cancellation != null) {
				cancellation.poll(tick);
			}
		}
	}

	/**
	 * Uses check rather than poll(tick), so cancellation is tested unconditionally.
	 */
	private void pollResidualCancellationNow() {
		LmdbNativeProbeDeadline.poll(0);
		if (cancellation != null) {
			cancellation.check();
		}
	}

	/**
	 * Seeking works only in single-iterator mode. It refuses once closed, on a pending synthetic
	 * row, or when contexts are set.
	 */
	boolean seekForward(long subj, long pred, long obj, long context) {
		if (closed || syntheticPending || contexts != null || current == null) {
			return false;
		}
		return current.seekForward(subj, pred, obj, context);
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		try {
			if (current != null) {
				current.close();
				current = null;
			}
		} finally {
			syntheticPending = false;
			if (executionPhase != null) {
				executionPhase.close();
				executionPhase = null;
			}
		}
	}

	/**
	 * The phase is completed before close, because close releases and clears the span. A final
	 * cancellation check follows.
	 */
	private void endOfInput() {
		if (executionPhase != null) {
			executionPhase.complete();
		}
		close();
		pollResidualCancellationNow();
	}
}
