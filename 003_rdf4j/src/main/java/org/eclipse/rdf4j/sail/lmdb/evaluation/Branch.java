/*
 * Evaluates one branch pattern for each input row and returns a match count, plus the collected
 * value columns when any are requested. result() first checks the row's bound constants. It then
 * answers from the count table if one has been built, otherwise from the memo keyed by the memo
 * key slots, and calls scan() on a miss. Memo misses also feed the scan-once sampler, and once its
 * admission allows a build, buildCountTable makes one unbound pass over the varying slot that
 * replaces the memo. Memo entries and the count table both draw on the shared MemoBudget. close()
 * releases the probe, count table, filters, memo and reserved budget once, then rethrows the
 * combined failures.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.QueryInterruptedException;

/**
 * One tree branch: its existential pattern, key/capture layout, fresh/filter variables, and per-branch state — the
 * probe key, memo, scan-once count table, and scratch for probe/scan row buffers.
 */
@Experimental
final class Branch {
	/**
	 * Distinct varying keys (already admitted plus still pending) at which a sample batch is
	 * flushed, even before 64 seeks have built up.
	 */
	static final int SCAN_ONCE_MIN_MISSES = 1024;
	static final int SEEK_COST_KEYS = 8;

	/**
	 * Shared zero-count result with no values, returned for every empty outcome so misses allocate
	 * nothing.
	 */
	static final BranchResult ZERO_RESULT = new BranchResult(0L, null);
	final PatternPlan pattern;
	final boolean rejectNullContext;
	final int[] memoKeySlots;
	final int[] valueQuadPos;
	final boolean existenceOnly;
	final boolean memoEnabled;
	final int varyingSlot;
	final int varyingQuadPos;
	final NativeBooleanFilter[] filters;
	final int[] freshSlots;
	final int[] freshQuadPos;
	/**
	 * Cursor fill buffer with four longs per row (row i starts at i*4, context at +3), so 256
	 * longs hold the largest fill of 64 rows.
	 */
	final long[] batch = new long[256];
	final FactorizedTail.MemoBudget budget;
	/**
	 * Null when scan-once is disabled; every sampling and build step checks for null first.
	 */
	final RuntimeBuildAdmission scanOnceAdmission;
	NativeLmdbQuerySource.NativeProbe probe;
	HashMap<GroupKey, BranchResult> memo;
	GroupKey probeKey;
	LongHashSet scanOnceProbeKeys;
	/**
	 * Raw rows read by the latest scan(), counted before the context and filter checks; added to
	 * the pending sample.
	 */
	long lastScanRows;
	/**
	 * The four pending counters build up between flushes and are zeroed after each
	 * recordProbeBatch.
	 */
	long pendingScanOnceDistinct;
	long pendingScanOnceSeeks;
	long pendingScanOnceRows;
	long pendingScanOnceMatches;
	/**
	 * Budget held by memo entries; released when the count table replaces the memo, or in close().
	 */
	int reservedEntries;
	long reservedValues;
	LongCountMap countTable;
	/**
	 * Once set, buildCountTable returns false at once, so a refused or failed build is never
	 * retried.
	 */
	boolean scanOnceRefused;
	boolean closed;

	Branch(PatternPlan pattern, int[] memoKeySlots, int[] valueQuadPos, boolean existenceOnly,
			boolean memoEnabled, int varyingSlot, int varyingQuadPos, FactorizedTail.MemoBudget budget,
			NativeBooleanFilter[] filters, int[] freshSlots, int[] freshQuadPos) {
		this.pattern = pattern;
		this.rejectNullContext = pattern.rejectsNullContextAtBind();
		this.memoKeySlots = memoKeySlots;
		this.valueQuadPos = valueQuadPos;
		this.existenceOnly = existenceOnly;
		this.memoEnabled = memoEnabled;
		this.varyingSlot = varyingSlot;
		this.varyingQuadPos = varyingQuadPos;
		this.budget = budget;
		this.filters = filters;
		this.freshSlots = freshSlots;
		this.freshQuadPos = freshQuadPos;
		// Scan-once needs both a memo and a varying slot, because the count table is keyed by that
		// slot's value.
		this.scanOnceAdmission = memoEnabled && varyingSlot >= 0
				? new RuntimeBuildAdmission(0L, 1024L)
				: null;
	}

	NativeLmdbQuerySource.NativeProbe probe(RowState row) {
		if (probe == null) {
			// Created lazily on first use and reused by every scan and build until close().
			probe = row.source.newProbe(row.cursorCancellation());
		}
		return probe;
	}

	void close() {
		// close() is idempotent; a second call does nothing.
		if (closed) {
			return;
		}
		closed = true;
		if (scanOnceAdmission != null) {
			// Pending samples are flushed before the admission closes, so the last partial batch
			// is still recorded.
			flushScanOnceProbeBatch();
			scanOnceAdmission.close();
		}
		scanOnceProbeKeys = null;
		// Each resource is closed in its own try, so one failure does not skip the rest; all
		// failures are combined and rethrown at the end.
		Throwable failure = null;
		NativeLmdbQuerySource.NativeProbe ownedProbe = probe;
		probe = null;
		LongCountMap ownedCountTable = countTable;
		countTable = null;
		if (ownedProbe != null) {
			try {
				ownedProbe.close();
			} catch (RuntimeException | Error problem) {
				failure = FactorizedTail.addCloseFailure(failure, problem);
			}
		}
		if (ownedCountTable != null) {
			try {
				ownedCountTable.close();
			} catch (RuntimeException | Error problem) {
				failure = FactorizedTail.addCloseFailure(failure, problem);
			}
		}
		for (NativeBooleanFilter filter : filters) {
			try {
				filter.close();
			} catch (RuntimeException | Error problem) {
				failure = FactorizedTail.addCloseFailure(failure, problem);
			}
		}
		HashMap<GroupKey, BranchResult> ownedMemo = memo;
		memo = null;
		probeKey = null;
		// Counters are copied and zeroed before release, so the reservation is given back only
		// once.
		int ownedReservedEntries = reservedEntries;
		long ownedReservedValues = reservedValues;
		reservedEntries = 0;
		reservedValues = 0L;
		if (ownedMemo != null) {
			try {
				ownedMemo.clear();
			} catch (RuntimeException | Error problem) {
				failure = FactorizedTail.addCloseFailure(failure, problem);
			}
		}
		try {
			budget.release(ownedReservedEntries, ownedReservedValues);
		} catch (RuntimeException | Error problem) {
			failure = FactorizedTail.addCloseFailure(failure, problem);
		}
		FactorizedTail.rethrowCloseFailure(failure);
	}

	// Per input row: answered from the count table when built, otherwise from the memo keyed by the
	// row's key slots, scanning on a miss and storing the result within the memo budget.
	BranchResult result(RowState row) throws IOException {
		// A row whose bound values contradict the pattern's constants cannot match, so no lookup
		// or scan is needed.
		if (!Term.boundConstantsAgree(pattern, row)) {
			return ZERO_RESULT;
		}
		if (countTable != null) {
			// The table holds a count for each value of the varying slot; a value that is not
			// present gives 0 and the shared zero result.
			long count = countTable.get(row.slots[varyingSlot]);
			return count == 0 ? ZERO_RESULT : new BranchResult(count, null);
		}
		if (!memoEnabled) {
			return scan(row);
		}
		if (memo == null) {
			memo = new HashMap<>();
			// A single probe key is refilled for each row; only storedCopy() goes into the map, so
			// later refills do not change stored keys.
			probeKey = new GroupKey(new long[memoKeySlots.length]);
		}
		probeKey.refill(row.slots, memoKeySlots);
		BranchResult cached = memo.get(probeKey);
		// TOO_LARGE marks a key whose result was not stored; that key is rescanned every time.
		if (cached == FactorizedTail.TOO_LARGE) {
			return scan(row);
		}
		if (cached != null) {
			return cached;
		}
		BranchResult result = scan(row);
		// When the probe's adjacency cache backs the scan, the result is returned without being
		// memoized.
		boolean cacheBacked = probe != null && probe.adjacencyCacheBacked();
		// Scan-once dispatch: memo misses sample the key stream; once admitted, a single pass builds a
		// count table that replaces the memo and the per-key scans.
		if (recordScanOnceProbe(row, result) && scanOnceAdmission.tryStartBuild()) {
			scanOnceProbeKeys = null;
			if (tryBuildCountTable(row)) {
				// The count table now answers every later row, so the memo and its budget are
				// dropped; this row keeps its scanned result.
				memo.clear();
				memo = null;
				probeKey = null;
				budget.release(reservedEntries, reservedValues);
				reservedEntries = 0;
				reservedValues = 0L;
				return result;
			}
		}
		if (cacheBacked) {
			return result;
		}
		long storedCapacity = retainedValueCapacity(result);
		// A valued result above 16384 matches costs only one entry as a TOO_LARGE marker; for
		// example, 20000 matches with one value column is not stored.
		if (valueQuadPos.length > 0 && result.count > 16384L) {
			if (budget.tryReserve(1, 0L)) {
				reservedEntries++;
				memo.put(probeKey.storedCopy(), FactorizedTail.TOO_LARGE);
			}
		} else if (budget.tryReserve(1, storedCapacity)) {
			reservedEntries++;
			reservedValues += storedCapacity;
			memo.put(probeKey.storedCopy(), result);
		} else if (storedCapacity > 0 && budget.tryReserve(1, 0L)) {
			// Keep repeated overflowing keys on the scan route instead of repeatedly rematerializing them.
			reservedEntries++;
			memo.put(probeKey.storedCopy(), FactorizedTail.TOO_LARGE);
		}
		return result;
	}

	/**
	 * Samples only while the admission is PROBING. Returns true once a batch is flushed: after 64
	 * seeks, or when admitted plus pending distinct keys reach 1024.
	 */
	private boolean recordScanOnceProbe(RowState row, BranchResult result) {
		if (scanOnceAdmission == null || scanOnceAdmission.state() != RuntimeBuildAdmission.State.PROBING) {
			return false;
		}
		if (scanOnceProbeKeys == null) {
			scanOnceProbeKeys = new LongHashSet(1024);
		}
		// A varying value adds to the distinct count only the first time it is seen.
		if (scanOnceProbeKeys.add(row.slots[varyingSlot])) {
			pendingScanOnceDistinct++;
		}
		pendingScanOnceSeeks++;
		pendingScanOnceRows += lastScanRows;
		pendingScanOnceMatches += result.count;
		if (pendingScanOnceSeeks < 64L
				&& scanOnceAdmission.distinctProbes() + pendingScanOnceDistinct < SCAN_ONCE_MIN_MISSES) {
			return false;
		}
		flushScanOnceProbeBatch();
		return true;
	}

	/**
	 * No-op when nothing is pending or the admission has already left PROBING.
	 */
	private void flushScanOnceProbeBatch() {
		if (pendingScanOnceSeeks == 0
				|| scanOnceAdmission.state() != RuntimeBuildAdmission.State.PROBING) {
			return;
		}
		scanOnceAdmission.recordProbeBatch(
				pendingScanOnceDistinct,
				pendingScanOnceSeeks,
				pendingScanOnceRows,
				pendingScanOnceMatches);
		pendingScanOnceDistinct = 0L;
		pendingScanOnceSeeks = 0L;
		pendingScanOnceRows = 0L;
		pendingScanOnceMatches = 0L;
	}

	private boolean tryBuildCountTable(RowState row) {
		try {
			return buildCountTable(row, scanOnceAdmission);
		} catch (QueryInterruptedException e) {
			scanOnceAdmission.refuse(RuntimeBuildAdmission.RefusalReason.CANCELLED);
			throw e;
		} catch (IOException | QueryEvaluationException e) {
			// Build failure only loses an optimization; the exact scan still owns correctness.
			scanOnceAdmission.refuse(RuntimeBuildAdmission.RefusalReason.FAILED);
			scanOnceRefused = true;
			return false;
		}
	}

	/**
	 * Sums array lengths (capacity, not match count), because the memo keeps those arrays;
	 * addExact throws on overflow.
	 */
	private static long retainedValueCapacity(BranchResult result) {
		long capacity = 0;
		if (result.values != null) {
			for (long[] values : result.values) {
				capacity = Math.addExact(capacity, values.length);
			}
		}
		return capacity;
	}

	// Binds the fresh variables from the row buffer, tests the branch filters, then rolls the bindings back.
	boolean acceptFilters(RowState row, long[] buffer, int base) {
		// The row is rolled back in finally, so bindings never leak, even when a filter throws;
		// evaluation stops at the first failed bind or filter.
		int mark = row.mark();
		try {
			boolean ok = true;
			for (int j = 0; j < freshSlots.length && ok; j++) {
				ok = row.bind(freshSlots[j], buffer[base + freshQuadPos[j]]);
			}
			for (int f = 0; f < filters.length && ok; f++) {
				ok = filters[f].accept(row);
			}
			return ok;
		} finally {
			row.rollback(mark);
		}
	}

	/**
	 * Without an admission there are no work limits; only the memo budget can stop the build.
	 */
	boolean buildCountTable(RowState row) throws IOException {
		return buildCountTable(row, null);
	}

	/**
	 * Returns true at once if a table is already published; a refused build stays refused.
	 */
	private boolean buildCountTable(RowState row, RuntimeBuildAdmission admission) throws IOException {
		if (countTable != null) {
			return true;
		}
		if (scanOnceRefused) {
			return false;
		}
		LongCountMap table = new LongCountMap(budget);
		// The table may fail to allocate within the budget; that counts as a budget refusal.
		if (!table.isAllocated()) {
			scanOnceRefused = true;
			if (admission != null) {
				admission.refuse(RuntimeBuildAdmission.RefusalReason.BUDGET);
			}
			return false;
		}
		boolean published = false;
		try {
			if (admission != null && !admission.canPayBuildWork(1L, 0L)) {
				admission.refuse(RuntimeBuildAdmission.RefusalReason.WORK_LIMIT);
				scanOnceRefused = true;
				return false;
			}
			// The varying slot's bit is left unbound, so one pass enumerates every value it can
			// take.
			try (PatternCursor cursor = pattern.openRawUnbinding(row, 1L << varyingSlot, probe(row))) {
				// Charges one unit of build work for opening the cursor.
				if (admission != null && !admission.recordBuildBatch(1L, 0L, 0L)) {
					scanOnceRefused = true;
					return false;
				}
				for (;;) {
					int fillRows = 64;
					if (admission != null) {
						long remainingWork = admission.maximumBuildWorkUnits()
								- admission.buildWorkUnits();
						if (remainingWork <= 0) {
							admission.refuseAfterBuildBoundary(
									RuntimeBuildAdmission.RefusalReason.WORK_LIMIT);
							scanOnceRefused = true;
							return false;
						}
						// The fill is capped at the remaining work; for example, 10 units left
						// gives a fill of 10 rows.
						fillRows = (int) Math.min(fillRows, remainingWork);
					}
					int rows = cursor.fill(batch, fillRows);
					if (rows == 0) {
						break;
					}
					long matches = 0L;
					boolean budgetRefused = false;
					for (int i = 0; i < rows; i++) {
						int offset = i * 4;
						// With null contexts rejected, a row whose context (offset +3) is 0 is
						// skipped and not counted.
						if (rejectNullContext && batch[offset + 3] == 0L) {
							continue;
						}
						// tryIncrement fails when the budget cannot grow the table.
						if (!table.tryIncrement(batch[offset + varyingQuadPos])) {
							budgetRefused = true;
							break;
						}
						matches++;
					}
					// The batch is recorded before a budget refusal is handled, so the work
					// accounting includes the partial batch.
					if (admission != null && !admission.recordBuildBatch(0L, rows, matches)) {
						scanOnceRefused = true;
						return false;
					}
					if (budgetRefused) {
						scanOnceRefused = true;
						if (admission != null) {
							admission.refuseAfterBuildBoundary(
									RuntimeBuildAdmission.RefusalReason.BUDGET);
						}
						return false;
					}
				}
			}
			// The admission may still reject at commit; the unpublished table is then closed in
			// finally.
			if (admission != null && !admission.commit()) {
				return false;
			}
			countTable = table;
			published = true;
			budget.metrics.recordFactorizedTailScanOnceBuild();
			return true;
		} finally {
			// Any path that returns false or throws closes the table, so its budget is not leaked.
			if (!published) {
				table.close();
			}
		}
	}

	// One full scan of the pattern for the current bindings; existence stops at the first match, otherwise
	// all matches are counted and the value columns are collected.
	BranchResult scan(RowState row) throws IOException {
		long count = 0;
		lastScanRows = 0L;
		long[][] values = null;
		if (valueQuadPos.length > 0) {
			// Each value column starts with 16 slots and doubles on demand.
			values = new long[valueQuadPos.length][16];
		}
		try (PatternCursor cursor = pattern.openRaw(row, probe(row))) {
			for (;;) {
				// Existence without filters or context checks needs only one row per fill.
				int max = existenceOnly && filters.length == 0 && !rejectNullContext
						? 1
						: 64;
				int rows = cursor.fill(batch, max);
				if (rows <= 0) {
					break;
				}
				lastScanRows += rows;
				for (int i = 0; i < rows; i++) {
					int offset = i * 4;
					if (rejectNullContext && batch[offset + 3] == 0L) {
						continue;
					}
					if (filters.length <= 0 || acceptFilters(row, batch, offset)) {
						if (values != null) {
							// Keeps count below the cap, so (int) count stays a valid index into
							// the arrays; past it the query fails.
							if (count >= 2147483639L) {
								throw new QueryEvaluationException(
										"factorized DISTINCT collection overflow: a single probe key fans out beyond the maximum in-memory value batch");
							}
							for (int d = 0; d < valueQuadPos.length; d++) {
								if (count == values[d].length) {
									// Doubling is capped at the same limit as count, so the cast
									// to int cannot overflow.
									values[d] = Arrays.copyOf(values[d], (int) Math.min(
											2147483639L, values[d].length * 2L));
								}
								values[d][(int) count] = batch[offset + valueQuadPos[d]];
							}
						}
						count++;
					}
				}
				// Existence stops after the first fill with a match; the whole fill is still
				// counted, so count can exceed 1.
				if (existenceOnly && count > 0) {
					break;
				}
			}
		}
		if (count == 0) {
			return ZERO_RESULT;
		}
		return new BranchResult(count, values);
	}

}
