/*
 * Joins a probe plan with an uncorrelated subquery by looking up each probe row's key slot in a
 * keyed table from a NativeKeyedSubqueryProvider, instead of rerunning the subquery per row. When
 * the subquery is the left operand and encounter order is required, open delegates to a plain
 * subquery-first join. Otherwise it wraps the probe cursor in KeyedCursor, which opens one
 * provider session lazily and binds each match's payload under a rollback mark. Rows whose key
 * cannot be probed, or whose lookup answers LEGACY, get the subquery itself run for that row.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.algebra.TupleExpr;

/**
 * Probe/build pair for uncorrelated subqueries that can be represented as one keyed table.
 */
@Experimental
final class NativeKeyedSubqueryJoinPlan implements SlotPlan {

	/**
	 * Static counters shared by every plan instance and thread.
	 */
	static final AtomicLong KEYED_OPENS = new AtomicLong();
	static final AtomicLong GENERIC_INDEX_BUILDS = new AtomicLong();
	static final AtomicLong ADJACENCY_KEY_PROBES = new AtomicLong();
	static final AtomicLong ADJACENCY_METADATA_COUNTS = new AtomicLong();
	static final AtomicLong ADJACENCY_DECODE_COUNTS = new AtomicLong();
	static final AtomicLong LEGACY_FALLBACKS = new AtomicLong();

	final SlotPlan probe;
	final NativeSubqueryPlan subPlan;
	final NativeKeyedSubqueryProvider provider;
	final int keySlot;
	final int[] payloadSlots;
	final String[] payloadNames;
	private final long assuredMask;
	private final long producedMask;
	private final TupleExpr explainTarget;
	// Whether the subquery is the left operand; if so, encounter-ordered evaluation uses a plain subquery-first join.
	private final boolean subIsAlgebraLeft;
	private final JoinPlan subMajorJoin;

	NativeKeyedSubqueryJoinPlan(SlotPlan probe, NativeSubqueryPlan subPlan,
			NativeKeyedSubqueryProvider provider, int keySlot, long assuredMask, TupleExpr explainTarget,
			boolean subIsAlgebraLeft) {
		this.probe = probe;
		this.subPlan = subPlan;
		this.provider = provider;
		this.keySlot = keySlot;
		int[] outSlots = subPlan.outSlots();
		String[] outNames = subPlan.outNames();
		// Computed in two passes, counting then filling, in output order: outSlots [3,5,7] with
		// keySlot 5 give payloadSlots [3,7].
		int payload = 0;
		for (int slot : outSlots) {
			if (slot != keySlot) {
				payload++;
			}
		}
		payloadSlots = new int[payload];
		payloadNames = new String[payload];
		int next = 0;
		for (int i = 0; i < outSlots.length; i++) {
			if (outSlots[i] != keySlot) {
				payloadSlots[next] = outSlots[i];
				payloadNames[next++] = outNames[i];
			}
		}
		this.assuredMask = assuredMask;
		this.producedMask = probe.producedMask() | subPlan.producedMask();
		this.explainTarget = explainTarget;
		this.subIsAlgebraLeft = subIsAlgebraLeft;
		// Built only for the left-operand shape, since only that shape takes the plain-join path
		// in open.
		this.subMajorJoin = subIsAlgebraLeft ? new JoinPlan(subPlan, probe) : null;
	}

	NativeKeyedSubqueryJoinPlan forWorker(SlotPlan boundProbe, NativeSubqueryPlan workerSub) {
		// The worker copy keeps the key slot, mask, explain target and join shape, with a provider
		// bound to the worker's subquery.
		return new NativeKeyedSubqueryJoinPlan(boundProbe, workerSub, provider.forWorker(workerSub), keySlot,
				assuredMask, explainTarget, subIsAlgebraLeft);
	}

	long assuredMask() {
		return assuredMask;
	}

	/** True only for the syntactic shape whose left operand is the keyed subquery. */
	boolean subqueryFirst() {
		return subIsAlgebraLeft;
	}

	@Override
	public long producedMask() {
		return producedMask;
	}

	@Override
	public double estimateRows(RowState row, long boundMask) {
		// Cardinality is estimated from the probe side alone.
		return LmdbNativeWork.rowsOut(probe, row, boundMask);
	}

	@Override
	public RowCursor open(RowState row) throws IOException {
		if (subMajorJoin != null && row.encounterOrderRequired) {
			// With the subquery as left operand and encounter order required, evaluate as a plain join.
			return subMajorJoin.open(row);
		}
		KEYED_OPENS.incrementAndGet();
		recordExecutionPath(row);
		RowCursor probeRows = probe.open(row);
		try {
			// If wrapping fails, the already opened probe cursor is closed; a failure from closing
			// is combined with the original and thrown instead.
			return new KeyedCursor(LmdbNativeFactorAlgebra.logical(probeRows, row), row);
		} catch (RuntimeException | Error problem) {
			Throwable combined = JoinCleanup.close(probeRows, problem);
			if (combined != problem) {
				NativeContextClosingIteration.throwFailure(combined);
			}
			throw problem;
		}
	}

	private void recordExecutionPath(RowState row) {
		if (!LmdbNativeExplain.recordsExecutionPaths(explainTarget)) {
			return;
		}
		String path = "keyedSubqueryJoin(" + provider.executionTag(row) + ")";
		// Each distinct path string is recorded once, so repeated opens do not duplicate it.
		if (!LmdbNativeExplain.hasExecutionPath(explainTarget, path)) {
			LmdbNativeExplain.recordExecutionPath(explainTarget, path);
		}
	}

	private final class KeyedCursor implements RowCursor {

		private final RowCursor probeRows;
		private final RowState row;
		private NativeKeyedSubqueryProvider.Session session;
		private RowCursor legacy;
		private boolean matching;
		/**
		 * Row mark taken before the current match was bound, or -1 when no match bindings are
		 * outstanding.
		 */
		private int activeMark = -1;
		private boolean closed;
		private int pollTick;

		private KeyedCursor(RowCursor probeRows, RowState row) {
			this.probeRows = probeRows;
			this.row = row;
		}

		@Override
		public boolean next() throws IOException {
			try {
				return advance();
			} catch (IOException | RuntimeException | Error problem) {
				// Any failure closes the whole cursor before it propagates.
				Throwable combined = JoinCleanup.close(this, problem);
				if (combined != problem) {
					NativeContextClosingIteration.throwFailure(combined);
				}
				throw problem;
			}
		}

		private boolean advance() throws IOException {
			if (closed) {
				return false;
			}
			// The previous match's payload bindings must be undone before the next row is
			// produced, or they would clash with the next match.
			release();
			while (true) {
				LmdbNativeProbeDeadline.poll(++pollTick);
				row.cancellation.poll(pollTick);
				// Order of work: drain an open legacy cursor, then the remaining session matches,
				// then advance the probe.
				if (legacy != null) {
					if (legacy.next()) {
						return true;
					}
					closeLegacy();
				} else if (matching) {
					while (session.nextMatch()) {
						// The mark is taken before binding so an incompatible match is undone
						// completely.
						int mark = row.mark();
						if (session.bindMatch(row)) {
							activeMark = mark;
							return true;
						}
						row.rollback(mark);
					}
					matching = false;
				}
				if (!probeRows.next()) {
					return false;
				}
				attachKey();
			}
		}

		private void attachKey() throws IOException {
			long key = row.slots[keySlot];
			// An unbound key or a summary cell cannot be looked up by id, so this row runs the
			// subquery directly.
			if (key == -1L || row.summaryCell(keySlot) != null) {
				openLegacy();
				return;
			}
			// The session is opened on the first probeable row and reused for every later row of
			// this cursor.
			if (session == null) {
				session = provider.open(row, NativeKeyedSubqueryJoinPlan.this);
			}
			switch (session.seek(key)) {
			case MATCH:
				matching = true;
				break;
			case LEGACY:
				openLegacy();
				break;
			// With no match, the probe row yields nothing and the loop moves to the next probe
			// row.
			case ABSENT:
			default:
				break;
			}
		}

		private void openLegacy() throws IOException {
			LEGACY_FALLBACKS.incrementAndGet();
			legacy = subPlan.open(row);
		}

		private void release() {
			if (activeMark >= 0) {
				row.rollback(activeMark);
				activeMark = -1;
			}
		}

		private void closeLegacy() {
			RowCursor closing = legacy;
			legacy = null;
			if (closing != null) {
				closing.close();
			}
		}

		@Override
		public void close() {
			if (closed) {
				return;
			}
			closed = true;
			matching = false;
			// Each step receives the failure so far, so all four steps run; match bindings are
			// rolled back before resources close, and any combined failure is thrown at the end.
			Throwable failure = JoinCleanup.close(this::release, null);
			failure = JoinCleanup.close(this::closeLegacy, failure);
			failure = JoinCleanup.close(session, failure);
			failure = JoinCleanup.close(probeRows, failure);
			if (failure != null) {
				NativeContextClosingIteration.throwFailure(failure);
			}
		}
	}
}
