package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongUnaryOperator;

/**
 * Lock-free claims of consecutive morsels over a dense domain of known size. An optional boundary function may
 * move a cut forward, for example past a run of duplicate values.
 */
final class LmdbNativeMorselRange {
	private final AtomicLong next = new AtomicLong();
	final long size;
	final long rows;

	LmdbNativeMorselRange(long totalRows, long rowsPerMorsel) {
		if (totalRows < 0 || rowsPerMorsel <= 0) {
			throw new IllegalArgumentException("invalid morsel domain");
		}
		size = totalRows;
		rows = rowsPerMorsel;
	}

	long estimatedMorsels() {
		// Ceiling division, e.g. 10 rows at 4 per morsel gives 3 morsels.
		return size == 0 ? 0 : 1 + (size - 1) / rows;
	}

	boolean exhausted() {
		return next.get() >= size;
	}

	Range claim(LongUnaryOperator unitToQuantum) {
		while (true) {
			long start = next.get();
			if (start >= size) {
				return null;
			}
			long nominalEnd = start + Math.min(rows, size - start);
			// The boundary function is skipped at the end of the domain and may only move the cut
			// forward, up to size.
			long end = unitToQuantum == null || nominalEnd == size
					? nominalEnd
					: unitToQuantum.applyAsLong(nominalEnd);
			if (end < nominalEnd || end > size) {
				throw new IllegalStateException("morsel boundary is outside its domain");
			}
			// Losing the race to another claimer retries from the new position.
			if (next.compareAndSet(start, end)) {
				return new Range(start, end);
			}
		}
	}

	/** Converts a morsel cut to the end of the equal-value run that crosses it, using O(log span) probes. */
	static long afterDuplicates(LongUnaryOperator units, long cut, long unitCount) {
		// Cuts at either end of the domain, or between different values, stay where they are.
		if (cut <= 0 || cut >= unitCount) {
			return cut;
		}
		long value = units.applyAsLong(cut - 1L);
		if (value != units.applyAsLong(cut)) {
			return cut;
		}
		long start = cut;
		long length = 1L;
		long end;
		// Gallops forward with doubling steps until a differing unit or the end is reached. The
		// step is capped so it cannot overflow.
		while (true) {
			long remaining = unitCount - start;
			end = start + Math.min(length, remaining);
			if (end == unitCount || units.applyAsLong(end) != value) {
				break;
			}
			start = end;
			length = length > Long.MAX_VALUE / 2 ? Long.MAX_VALUE : length * 2;
		}
		// Invariant: units at start equal value; end is unitCount or holds a different value. E.g.
		// units 1,1,2,2,2,2,3 with cut 3 returns 6.
		while (end - start > 1) {
			long middle = start + (end - start) / 2;
			if (units.applyAsLong(middle) == value) {
				start = middle;
			} else {
				end = middle;
			}
		}
		return end;
	}

	record Range(long from, long to) {
	}
}
