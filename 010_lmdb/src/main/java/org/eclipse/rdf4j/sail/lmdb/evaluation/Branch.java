/*
 * Works out one pattern branch for each input row, giving a match count and, when value positions
 * are set, the matched values for those positions. A lookup first rejects rows whose bound
 * constants disagree with the pattern. It then answers from a count table if one is built,
 * otherwise from a hash memo keyed by memoKeySlots, otherwise by scanning. While the scan-once
 * admission is probing, scan statistics are gathered in batches. Once a build is admitted, a
 * single scan that leaves the varying slot unbound builds a count table keyed by that slot's
 * value, and the memo is dropped. Memo entries and the table are charged against the shared
 * budget. close releases that budget along with the probe, the filters and the table.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.QueryInterruptedException;

@Experimental
final class Branch {
	static final int SCAN_ONCE_MIN_MISSES = 1024;
	static final int SEEK_COST_KEYS = 8;
	/**
	 * Shared empty result; it carries no value arrays, so it can be returned for any miss.
	 */
	static final BranchResult ZERO_RESULT = new BranchResult(0, null);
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
	 * Up to 64 rows of 4 longs each, in quad order; offset + 3 holds the context, where 0 means
	 * none.
	 */
	final long[] batch = new long[64 * 4];
	final FactorizedTail.MemoBudget budget;
	final RuntimeBuildAdmission scanOnceAdmission;
	NativeLmdbQuerySource.NativeProbe probe;
	HashMap<GroupKey, BranchResult> memo;
	GroupKey probeKey;
	LongHashSet scanOnceProbeKeys;
	/**
	 * Rows the last scan read, counting rows that were later rejected; this feeds the admission
	 * statistics.
	 */
	long lastScanRows;
	/**
	 * Probe statistics collected since the last flush into the admission.
	 */
	long pendingScanOnceDistinct;
	long pendingScanOnceSeeks;
	long pendingScanOnceRows;
	long pendingScanOnceMatches;
	/**
	 * Memo entries and value capacity currently reserved in the budget; these must be released
	 * exactly once.
	 */
	int reservedEntries;
	long reservedValues;
	LongCountMap countTable;
	/**
	 * Once set, buildCountTable returns false straight away, so a refused or failed build is never
	 * tried again.
	 */
	boolean scanOnceRefused;
	boolean closed;

	Branch(PatternPlan pattern, int[] memoKeySlots, int[] valueQuadPos, boolean existenceOnly,
			boolean memoEnabled, int varyingSlot, int varyingQuadPos, FactorizedTail.MemoBudget budget,
			NativeBooleanFilter[] filters, int[] freshSlots, int[] freshQuadPos) {
		this.pattern = pattern;
		rejectNullContext = pattern.rejectsNullContextAtBind();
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
		// Scan-once admission needs both an enabled memo and a varying slot to key the count table
		// on.
		scanOnceAdmission = memoEnabled && varyingSlot >= 0
				? new RuntimeBuildAdmission(0, SCAN_ONCE_MIN_MISSES) : null;
	}

	NativeLmdbQuerySource.NativeProbe probe(RowState row) {
		if (probe == null) {
			probe = row.source.newProbe();
		}
		return probe;
	}

	/**
	 * Safe to call twice. Pending statistics are flushed before the admission closes. Each
	 * resource is released in its own try, and the collected failure is rethrown only after the
	 * budget is released.
	 */
	void close() {
		if (closed) {
			return;
		}
		closed = true;
		if (scanOnceAdmission != null) {
			flushScanOnceProbeBatch();
			scanOnceAdmission.close();
		}
		scanOnceProbeKeys = null;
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
		int ownedReservedEntries = reservedEntries;
		long ownedReservedValues = reservedValues;
		reservedEntries = 0;
		reservedValues = 0;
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

	BranchResult result(RowState row) throws IOException {
		if (!Term.boundConstantsAgree(pattern, row)) {
			return ZERO_RESULT;
		}
		if (countTable != null) {
			// The table holds counts only, so results from it carry no values; a count of 0 means
			// the key never matched.
			long count = countTable.get(row.slots[varyingSlot]);
			return count == 0 ? ZERO_RESULT : new BranchResult(count, null);
		}
		if (!memoEnabled) {
			return scan(row);
		}
		if (memo == null) {
			memo = new HashMap<>();
			// One reused probe key per branch, refilled for each lookup; only stored
			// entries get their own copy.
			probeKey = new GroupKey(new long[memoKeySlots.length]);
		}
		probeKey.refill(row.slots, memoKeySlots);
		BranchResult cached = memo.get(probeKey);
		if (cached == FactorizedTail.TOO_LARGE) {
			return scan(row);
		}
		if (cached != null) {
			return cached;
		}
		BranchResult result = scan(row);
		// Read after scan, because scan creates the probe on first use.
		boolean cacheBacked = probe != null && probe.adjacencyCacheBacked();
		// A build is tried only when a statistics batch has just been flushed and the admission
		// grants it.
		if (recordScanOnceProbe(row, result) && scanOnceAdmission.tryStartBuild()) {
			scanOnceProbeKeys = null;
			if (tryBuildCountTable(row)) {
				// The count table supersedes the hash memo: release its entry count and
				// retained values in the shared budget and stop tracking.
				memo.clear();
				memo = null;
				probeKey = null;
				budget.release(reservedEntries, reservedValues);
				reservedEntries = 0;
				reservedValues = 0;
				return result;
			}
		}
		if (cacheBacked) {
			// The probe is backed by an adjacency cache, so the result is not memoized here.
			return result;
		}
		long storedCapacity = retainedValueCapacity(result);
		// With value positions, more than 16384 matches keeps only a marker, e.g. 20000 matches
		// store TOO_LARGE and later duplicates rescan.
		if (valueQuadPos.length > 0 && result.count > 16384L) {
			// Too many values to keep: the marker pins no vectors and forces a rescan.
			if (budget.tryReserve(1, 0)) {
				reservedEntries++;
				memo.put(probeKey.storedCopy(), FactorizedTail.TOO_LARGE);
			}
		} else if (budget.tryReserve(1, storedCapacity)) {
			reservedEntries++;
			reservedValues += storedCapacity;
			memo.put(probeKey.storedCopy(), result);
		} else if (storedCapacity > 0 && budget.tryReserve(1, 0)) {
			// The values do not fit the budget: record a marker so the next duplicate
			// rescans without the memo carrying those vectors.
			reservedEntries++;
			memo.put(probeKey.storedCopy(), FactorizedTail.TOO_LARGE);
		}
		return result;
	}

	/**
	 * Returns true only when it has just flushed a batch: after 64 seeks, or once the admission's
	 * distinct count plus the pending distinct keys reaches SCAN_ONCE_MIN_MISSES.
	 */
	private boolean recordScanOnceProbe(RowState row, BranchResult result) {
		if (scanOnceAdmission == null ||
				scanOnceAdmission.state() != RuntimeBuildAdmission.State.PROBING) {
			return false;
		}
		// Distinct keys are tracked only while the admission is probing.
		if (scanOnceProbeKeys == null) {
			scanOnceProbeKeys = new LongHashSet(SCAN_ONCE_MIN_MISSES);
		}
		if (scanOnceProbeKeys.add(row.slots[varyingSlot])) {
			pendingScanOnceDistinct++;
		}
		pendingScanOnceSeeks++;
		pendingScanOnceRows += lastScanRows;
		pendingScanOnceMatches += result.count;
		if (pendingScanOnceSeeks < 64 &&
				scanOnceAdmission.distinctProbes() + pendingScanOnceDistinct < SCAN_ONCE_MIN_MISSES) {
			return false;
		}
		flushScanOnceProbeBatch();
		return true;
	}

	private void flushScanOnceProbeBatch() {
		if (pendingScanOnceSeeks == 0 ||
				scanOnceAdmission.state() != RuntimeBuildAdmission.State.PROBING) {
			return;
		}
		scanOnceAdmission.recordProbeBatch(pendingScanOnceDistinct, pendingScanOnceSeeks,
				pendingScanOnceRows, pendingScanOnceMatches);
		pendingScanOnceDistinct = 0;
		pendingScanOnceSeeks = 0;
		pendingScanOnceRows = 0;
		pendingScanOnceMatches = 0;
	}

	private boolean tryBuildCountTable(RowState row) {
		try {
			return buildCountTable(row, scanOnceAdmission);
		} catch (QueryInterruptedException e) {
			scanOnceAdmission.refuse(RuntimeBuildAdmission.RefusalReason.CANCELLED);
			throw e;
		} catch (IOException | QueryEvaluationException e) {
			// A failed build is not fatal: refuse the build and keep probing on demand.
			scanOnceAdmission.refuse(RuntimeBuildAdmission.RefusalReason.FAILED);
			scanOnceRefused = true;
			return false;
		}
	}

	private static long retainedValueCapacity(BranchResult result) {
		long capacity = 0;
		if (result.values != null) {
			for (long[] values : result.values) {
				// Math.addExact throws ArithmeticException instead of wrapping on overflow.
				capacity = Math.addExact(capacity, values.length);
			}
		}
		return capacity;
	}

	/**
	 * A bind that fails rejects the row before any filter runs; rollback removes the temporary
	 * bindings even when a filter throws.
	 */
	boolean acceptFilters(RowState row, long[] buffer, int base) {
		// Binds the fresh variables from the batch row temporarily and evaluates the
		// filters against them.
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
	 * Builds without an admission, so no work limit is checked and no statistics are recorded.
	 */
	boolean buildCountTable(RowState row) throws IOException {
		return buildCountTable(row, null);
	}

	private boolean buildCountTable(RowState row, RuntimeBuildAdmission admission) throws IOException {
		if (countTable != null) {
			return true;
		}
		if (scanOnceRefused) {
			return false;
		}
		// The table is charged against the shared memo budget.
		LongCountMap table = new LongCountMap(budget);
		if (!table.isAllocated()) {
			scanOnceRefused = true;
			if (admission != null) {
				admission.refuse(RuntimeBuildAdmission.RefusalReason.BUDGET);
			}
			return false;
		}
		boolean published = false;
		try {
			if (admission != null && !admission.canPayBuildWork(1, 0)) {
				// Check that the first unit of build work is affordable before opening
				// the cursor.
				admission.refuse(RuntimeBuildAdmission.RefusalReason.WORK_LIMIT);
				scanOnceRefused = true;
				return false;
			}
			try (PatternCursor cursor = pattern.openRawUnbinding(row,
					1L << varyingSlot, probe(row))) {
				if (admission != null && !admission.recordBuildBatch(1, 0, 0)) {
					scanOnceRefused = true;
					return false;
				}
				while (true) {
					int rows;
					if (admission == null) {
						rows = cursor.fill(batch, batch.length / 4);
					} else {
						long remainingWork = admission.maximumBuildWorkUnits() - admission.buildWorkUnits();
						if (remainingWork <= 0) {
							admission.refuseAfterBuildBoundary(
									RuntimeBuildAdmission.RefusalReason.WORK_LIMIT);
							scanOnceRefused = true;
							return false;
						}
						// The fill size is capped by the remaining work units, e.g. 10 units left
						// means at most 10 rows.
						rows = (int) Math.min(batch.length / 4L, remainingWork);
						rows = cursor.fill(batch, rows);
					}
					if (rows == 0) {
						break;
					}
					long matches = 0;
					boolean budgetRefused = false;
					for (int i = 0; i < rows; i++) {
						int offset = i * 4;
						// Rows with no context are skipped and are not counted as matches.
						if (rejectNullContext && batch[offset + 3] == 0) {
							continue;
						}
						if (!table.tryIncrement(batch[offset + varyingQuadPos])) {
							budgetRefused = true;
							break;
						}
						matches++;
					}
					// The whole batch is recorded before a budget refusal is acted on, so the
					// admission's accounting includes the rows already read.
					if (admission != null && !admission.recordBuildBatch(0, rows, matches)) {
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
			if (admission != null && !admission.commit()) {
				return false;
			}
			countTable = table;
			published = true;
			budget.metrics.recordFactorizedTailScanOnceBuild();
			return true;
		} finally {
			// Covers every exit where the table was not published, including exceptions and a
			// failed commit.
			if (!published) {
				table.close();
			}
		}
	}

	BranchResult scan(RowState row) throws IOException {
		long count = 0;
		lastScanRows = 0;
		long[][] values = null;
		if (valueQuadPos.length > 0) {
			// Each value position starts at capacity 16 and doubles as rows arrive.
			values = new long[valueQuadPos.length][16];
		}
		try (PatternCursor cursor = pattern.openRaw(row, probe(row))) {
			// An existence check without filters or context rejection needs a single row.
			int max = existenceOnly && filters.length == 0 && !rejectNullContext
					? 1 : 64;
			int rows;
			while ((rows = cursor.fill(batch, max)) > 0) {
				lastScanRows += rows;
				for (int i = 0; i < rows; i++) {
					int offset = i * 4;
					if ((!rejectNullContext || batch[offset + 3] != 0) &&
							(filters.length <= 0 || acceptFilters(row, batch, offset))) {
						if (values != null) {
							// Keep the value arrays below the maximum array size.
							if (count >= 2147483639L) {
								throw new QueryEvaluationException(
										"factorized DISTINCT collection overflow: a single probe key "
												+ "fans out beyond the maximum in-memory value batch");
							}
							for (int d = 0; d < valueQuadPos.length; d++) {
								if (count == values[d].length) {
									values[d] = Arrays.copyOf(values[d], (int) Math.min(
											2147483639L, values[d].length * 2L));
								}
								values[d][(int) count] = batch[offset + valueQuadPos[d]];
							}
						}
						count++;
					}
				}
				// An existence check stops after the first batch that produced a match.
				if (existenceOnly && count > 0) {
					break;
				}
			}
		}
		// A miss returns the shared empty result, and any allocated value arrays are dropped.
		if (count == 0) {
			return ZERO_RESULT;
		}
		return new BranchResult(count, values);
	}
}
