package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Arrays;

final class LmdbWildcardPredicateBatch {

	private static boolean matchesTerms(PatternPlan p, long s, long pid, long o, long c, RowState row) {
		// Context id 0 is rejected whenever the pattern is in named-context scope, before any term
		// is checked.
		if (p.namedContextScope && c == 0) {
			return false;
		}
		if (!p.contexts.contains(c)) {
			return false;
		}
		Term[] terms = { p.s, p.p, p.o, p.c };
		long[] values = { s, pid, o, c };
		for (int i = 0; i < terms.length; i++) {
			Term term = terms[i];
			if (term.isConstant() && term.constant != values[i]) {
				return false;
			}
			// A slot value of -1L means unbound, and an unbound slot accepts any value.
			if (term.hasSlot() && row.slots[term.slot] != -1L
					&& row.slots[term.slot] != values[i]) {
				return false;
			}
			// A slot used by two positions of the pattern requires equal values there. For
			// example, s and o sharing a slot only match quads with s == o.
			for (int j = 0; j < i; j++) {
				if (term.hasSlot() && terms[j].hasSlot()
						&& term.slot == terms[j].slot
						&& values[i] != values[j]) {
					return false;
				}
			}
		}
		return true;
	}

	private static boolean matchesTerms(PatternPlan p, long s, long pid, long o, long c, NativeBatch batch,
			int physicalRow) {
		if (p.namedContextScope && c == 0) {
			return false;
		}
		if (!p.contexts.contains(c)) {
			return false;
		}
		Term[] terms = { p.s, p.p, p.o, p.c };
		long[] values = { s, pid, o, c };
		for (int i = 0; i < terms.length; i++) {
			Term term = terms[i];
			if (term.isConstant() && term.constant != values[i]) {
				return false;
			}
			if (term.hasSlot()) {
				long current = batch.get(term.slot, physicalRow);
				if (current != -1L && current != values[i]) {
					return false;
				}
			}
			for (int j = 0; j < i; j++) {
				if (term.hasSlot() && terms[j].hasSlot()
						&& term.slot == terms[j].slot
						&& values[i] != values[j]) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Matches a quad against the given terms. Only slots set in the allowed mask are compared with the batch row;
	 * all other slots are left open.
	 */
	private static boolean matchesTerms(Term mulS, Term mulP, Term mulO, Term mulC, ContextConstraint mulContexts,
			boolean mulNamedContextScope, long s, long p, long o, long c, NativeBatch batch,
			int physicalRow, long allowedP) {
		if (mulNamedContextScope && c == 0) {
			return false;
		}
		if (!mulContexts.contains(c)) {
			return false;
		}
		Term[] terms = new Term[] { mulS, mulP, mulO, mulC };
		long[] values = new long[] { s, p, o, c };
		for (int i = 0; i < terms.length; i++) {
			Term term = terms[i];
			if (term.isConstant() && term.constant != values[i]) {
				return false;
			}
			// Slots outside the mask are treated as unbound, even if the batch row holds a value
			// for them.
			if (term.hasSlot() && ((allowedP & (1L << term.slot)) != 0)) {
				long current = batch.get(term.slot, physicalRow);
				if (current != -1L && current != values[i]) {
					return false;
				}
			}
			for (int j = 0; j < i; j++) {
				if (term.hasSlot() && terms[j].hasSlot()
						&& term.slot == terms[j].slot
						&& values[i] != values[j]) {
					return false;
				}
			}
		}
		return true;
	}

	private static boolean repeated(Term... terms) {
		// Reports whether any two slotted terms share a slot, which means the pattern repeats a
		// variable.
		for (int i = 0; i < terms.length; i++) {
			if (terms[i].hasSlot()) {
				for (int j = 0; j < i; j++) {
					if (terms[j].hasSlot() && terms[i].slot == terms[j].slot) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private static long value(Term term, NativeBatch batch, int row) {
		// Yields -1L, the unbound marker, for a term that is neither constant nor slotted.
		return term.isConstant() ? term.constant : term.hasSlot() ? batch.get(term.slot, row) : -1L;
	}

	private static long value(Term term, NativeBatch batch, int row, long allowedP) {
		return term.isConstant() ? term.constant
				: term.hasSlot() && ((allowedP & (1L << term.slot)) != 0) ? batch.get(term.slot, row)
						: -1L;
	}

	private static int preparePredicateSchedule(NativeLmdbQuerySource.WildcardAdjacency adjacency,
			Term p, NativeBatch batch, int[] rows, int limit, int[] prepared, long allowedP) {
		// Collects the sorted, distinct adjacency ordinals of the first limit rows into prepared.
		// Rows whose predicate is unknown to the adjacency are skipped. Returns -1 as soon as one
		// row has no predicate value.
		int actual = 0;
		for (int order = 0; order < limit; order++) {
			long predicate = value(p, batch, rows[order], allowedP);
			if (predicate == -1L) {
				return -1;
			}
			int ordinal = adjacency.predicateOrdinal(predicate);
			if (ordinal >= 0) {
				prepared[actual++] = ordinal;
			}
		}
		if (actual < 2) {
			return actual;
		}
		Arrays.sort(prepared, 0, actual);
		// In-place dedup of the sorted prefix, for example [2,5,5] becomes [2,5] and 2 is
		// returned.
		int write = 1;
		for (int read = 1; read < actual; read++) {
			if (prepared[read] != prepared[write - 1]) {
				prepared[write++] = prepared[read];
			}
		}
		return write;
	}

	/**
	 * Groups the lanes by predicate ordinal, dropping lanes whose predicate is unknown to the adjacency. The sort is
	 * skipped when the lanes are already ordered. predicateOrdinals and predicateOffsets become CSR ranges after the
	 * call; returns the predicate count, or -1 if a lane has no predicate value.
	 */
	private static int prepareBoundPredicateLanes(NativeLmdbQuerySource.WildcardAdjacency adjacency,
			Term predicatePlan, NativeBatch roots, long[] sources, int[] inputRows, int limit, long allowedPredicate,
			int[] predicateOrdinals, int[] predicateOffsets, long[] sort, long[] roots2,
			long[] inputRows2) {
		int schedules = 0;
		int cachedPredicate = -1;
		long cachedId = -1L;
		long previousKey = -1L;
		boolean sorted = true;
		for (int lane = 0; lane < limit; lane++) {
			long predicateId = value(predicatePlan, roots, inputRows[lane], allowedPredicate);
			if (predicateId == -1L) {
				return -1;
			}
			// Consecutive lanes with the same predicate id reuse the last ordinal lookup, so runs
			// of equal predicates resolve only once.
			if (predicateId != cachedId) {
				cachedId = predicateId;
				cachedPredicate = adjacency.predicateOrdinal(predicateId);
			}
			if (cachedPredicate >= 0) {
				// Lanes are below 2^31, so the lane fits in the low 32 bits and sorting these keys
				// groups lanes by ordinal while keeping lane order within a group. Example:
				// ordinal 3 on lane 5 gives (3 << 32) | 5.
				long key = ((long) cachedPredicate << 32) | lane;
				sort[schedules++] = key;
				sorted &= key > previousKey;
				previousKey = key;
			}
		}

		if (!sorted) {
			Arrays.sort(sort, 0, schedules);
		}

		// Compaction is needed when the keys were reordered or lanes were dropped. When every lane
		// was kept in order, sources and inputRows are already aligned with the keys.
		if (!sorted || schedules != limit) {
			for (int lane = 0; lane < schedules; lane++) {
				// The low 32 bits of the key hold the original lane.
				int origin = (int) sort[lane];
				roots2[lane] = sources[origin];
				inputRows2[lane] = inputRows[origin];
			}
			System.arraycopy(roots2, 0, sources, 0, schedules);
			for (int lane = 0; lane < schedules; lane++) {
				inputRows[lane] = (int) inputRows2[lane];
			}
		}

		int ranges = 0;
		int lastPredicate = -1;
		for (int lane = 0; lane < schedules; lane++) {
			int predicate = (int) (sort[lane] >>> 32);
			if (predicate != lastPredicate) {
				predicateOrdinals[ranges] = predicate;
				predicateOffsets[ranges++] = lane;
				lastPredicate = predicate;
			}
		}
		// predicateOffsets must have room for ranges + 1 entries. Example: ordinals 3,1,3 on lanes
		// 0..2 give ordinals [1,3] and offsets [0,1,3].
		predicateOffsets[ranges] = schedules;
		return ranges;
	}

	private static int restrictedPredicateOrdinal(NativeLmdbQuerySource.WildcardAdjacency adjacency,
			Term predicatePlan, RowState row) {
		// Returns -1 when the predicate is unbound and -2 when it is bound but unknown to the
		// adjacency, so callers can tell the two apart.
		long predicateId = predicatePlan.lookup(row.slots);
		if (predicateId == -1L) {
			return -1;
		}
		int predicate = adjacency.predicateOrdinal(predicateId);
		return predicate >= 0 ? predicate : -2;
	}

	private static void copyInput(NativeBatch input, int inputRow, NativeBatch output, int outputRow) {
		// Every input slot is copied by index, so output needs at least input.slotCount slots.
		for (int slot = 0; slot < input.slotCount; slot++) {
			output.set(slot, outputRow, input.get(slot, inputRow));
		}
	}

	private static boolean bind(PatternPlan p, long s, long pid, long o, long c, NativeBatch output, int row) {
		// Terms are bound in s, p, o, c order and stop at the first conflict. Slots written before
		// a failing term stay set in the output row.
		return bind(p.s, s, output, row) && bind(p.p, pid, output, row)
				&& bind(p.o, o, output, row) && bind(p.c, c, output, row);
	}

	private static boolean bind(Term term, long value, NativeBatch output, int row) {
		if (term.isConstant() && term.constant != value) {
			return false;
		}
		// A constant term writes its slot only when bindConstant is set. A term without a slot
		// only needs the constant check.
		if (!term.hasSlot() || (term.isConstant() && !term.bindConstant)) {
			return true;
		}
		long current = output.get(term.slot, row);
		// An already bound slot is never overwritten, and the bind succeeds only if the value is
		// equal.
		if (current != -1L) {
			return current == value;
		}
		output.set(term.slot, row, value);
		return true;
	}

	private static boolean bind(Term term, long value, long[] slots) {
		if (term.isConstant() && term.constant != value) {
			return false;
		}
		if (!term.hasSlot() || (term.isConstant() && !term.bindConstant)) {
			return true;
		}
		long current = slots[term.slot];
		if (current != -1L) {
			return current == value;
		}
		slots[term.slot] = value;
		return true;
	}

	/**
	 * Slots set in the mask are taken as already bound, so only a constant is checked against the value; all other
	 * slots are bound with the normal conflict check.
	 */
	private static boolean bind(Term term, long value, long[] slots, long allowedP) {
		// Masked slots are never written here.
		if (term.hasSlot() && ((allowedP & (1L << term.slot)) != 0)) {
			return !term.isConstant() || term.constant == value;
		}
		return bind(term, value, slots);
	}

	private static int words(int rows) {
		// Counts 64-bit words needed for a bitmap of rows bits: 0 rows gives 0, 64 gives 1, 65
		// gives 2.
		return rows == 0 ? 0 : ((rows - 1) >>> 6) + 1;
	}

	private static int claimPredicateTile(LmdbFusedSipFactorizedRuntime.Session ledger, long baseBytes,
			long bytesPerPredicate, int distinctPredicates, int requested) {
		// The claim is sized from what the ledger has left after the fixed base. A zero
		// per-predicate cost allows the full requested tile.
		long availableBitmapBytes = Math.max(0, ledger.remainingBytes() - baseBytes);
		long byBytes = bytesPerPredicate == 0 ? requested : availableBitmapBytes / bytesPerPredicate;
		// At least one predicate is tried even when distinctPredicates is 0. The value is capped
		// by requested, so the int cast cannot truncate.
		int predicates = (int) Math.min(Math.max(1, distinctPredicates), Math.min(requested, byBytes));
		while (predicates > 0) {
			long total;
			try {
				total = Math.addExact(baseBytes, Math.multiplyExact(bytesPerPredicate, predicates));
			} catch (ArithmeticException rejected) {
				// On overflow the claim is attempted with Long.MAX_VALUE instead of a wrapped
				// small total.
				total = Long.MAX_VALUE;
			}
			if (ledger.claim(total)) {
				return predicates;
			}
			// The tile size halves on each refusal, for example 5, 2, 1, then 0, and 0 is returned
			// when not even one predicate fits.
			predicates = predicates == 1 ? 0 : Math.max(1, predicates >>> 1);
		}
		return 0;
	}

	private static long parallelPredicateScratchBytes(int batchRows, int subjects, int wordsPerBitmap, int predicates,
			int workers, boolean residual, boolean skipAvailable) {
		try {
			// This is ceiling division, for example 10 predicates over 4 workers gives 3 per
			// worker. workers must be at least 1.
			int predicatesPerWorker = Math.addExact(predicates, workers - 1) / workers;
			long workerArrays = Math.multiplyExact(workers, arrayBytes(subjects, 8));
			long workerBitmaps = Math.multiplyExact(workers,
					arrayBytes(Math.multiplyExact(wordsPerBitmap, predicatesPerWorker), 8));
			long activeOrdinals = Math.multiplyExact(workers, arrayBytes(predicatesPerWorker, 4));
			long unresolved = Math.multiplyExact(workers, arrayBytes(subjects, 8));
			long unresolvedRows = Math.multiplyExact(workers, arrayBytes(subjects, 4));
			long residualMatrix = residual
					? Math.addExact(
							Math.multiplyExact(workers, arrayBytes(Math.multiplyExact(subjects, predicatesPerWorker),
									8)),
							arrayBytes(Math.multiplyExact(subjects, predicates), 8))
					: 0;
			long adaptivePages = skipAvailable
					? Math.multiplyExact(workers, Math.addExact(
							Math.multiplyExact(5L, arrayBytes(subjects, 8)),
							arrayBytes(subjects, 4)))
					: 0;
			// The trail is sized to at least 8 entries, even for very small batches.
			int trailEntries = Math.max(8, Math.multiplyExact(batchRows, 4));
			long stateArrays = Math.addExact(arrayBytes(batchRows, 8),
					Math.addExact(arrayBytes(trailEntries, 4), arrayBytes(trailEntries, 8)));
			long state = Math.multiplyExact(workers, stateArrays);
			long coordinator = Math.addExact(arrayBytes(predicates, 4), arrayBytes(batchRows, 8));
			return Math.addExact(
					workerArrays,
					Math.addExact(workerBitmaps,
							Math.addExact(activeOrdinals,
									Math.addExact(state,
											Math.addExact(unresolved, Math.addExact(unresolvedRows,
													Math.addExact(residualMatrix, Math.addExact(adaptivePages,
															coordinator))))))));
		} catch (ArithmeticException overflow) {
			// Long.MAX_VALUE stands for a size that overflowed long. The other scratch estimates
			// below use the same convention.
			return Long.MAX_VALUE;
		}
	}

	private static long scratchBytes(int rows, int subjects, int wordsPerBitmap) {
		try {
			long arrays = Math.multiplyExact(2L, arrayBytes(subjects, 8));
			long bitmap = arrayBytes(wordsPerBitmap, 8);
			long inputRows = Math.multiplyExact(2L, Math.addExact(
					arrayBytes(Math.multiplyExact(rows, subjects), 8),
					arrayBytes(subjects, 4)));
			return Math.addExact(Math.addExact(arrays, bitmap), inputRows);
		} catch (ArithmeticException overflow) {
			return Long.MAX_VALUE;
		}
	}

	private static long payloadScratchBytes(int rows, int predicates) {
		try {
			long longArrays = Math.multiplyExact(7L, arrayBytes(predicates, 8));
			long intArrays = Math.multiplyExact(2L, arrayBytes(predicates, 4));
			long offsets = arrayBytes(predicates + 1, 4);
			long inputRows = Math.multiplyExact(2L, Math.addExact(
					arrayBytes(Math.multiplyExact(rows, predicates), 8),
					arrayBytes(predicates, 4)));
			return Math.addExact(Math.addExact(longArrays, Math.addExact(intArrays, offsets)), inputRows);
		} catch (ArithmeticException overflow) {
			return Long.MAX_VALUE;
		}
	}

	/**
	 * Scratch for four long arrays and two int arrays of the given length.
	 */
	private static long rootBatchScratchBytes(int rows) {
		try {
			long longArrays = Math.multiplyExact(4L, arrayBytes(rows, 8));
			long intArrays = Math.multiplyExact(2L, arrayBytes(rows, 4));
			return Math.addExact(longArrays, intArrays);
		} catch (ArithmeticException overflow) {
			return Long.MAX_VALUE;
		}
	}

	private static long presenceScratchBytes(int rows, int predicates, int longArrays) {
		try {
			long arrays = Math.multiplyExact(longArrays, arrayBytes(predicates, 8));
			long inputRows = Math.multiplyExact(2L, Math.addExact(
					arrayBytes(Math.multiplyExact(rows, predicates), 8),
					arrayBytes(predicates, 4)));
			return Math.addExact(arrays, inputRows);
		} catch (ArithmeticException overflow) {
			return Long.MAX_VALUE;
		}
	}

	private static long multiplicityScratchBytes(int rows, int predicates) {
		try {
			long longArrays = Math.multiplyExact(5L, arrayBytes(predicates, 8));
			long intArrays = Math.multiplyExact(2L, arrayBytes(predicates, 4));
			long offsets = arrayBytes(predicates + 1, 4);
			long inputRows = Math.multiplyExact(2L, Math.addExact(
					arrayBytes(Math.multiplyExact(rows, predicates), 8),
					arrayBytes(predicates, 4)));
			return Math.addExact(Math.addExact(longArrays, Math.addExact(intArrays, offsets)), inputRows);
		} catch (ArithmeticException overflow) {
			return Long.MAX_VALUE;
		}
	}

	private static long existenceScratchBytes(int predicates) {
		try {
			long longArrays = Math.multiplyExact(4L, arrayBytes(predicates, 8));
			long intArrays = Math.multiplyExact(2L, arrayBytes(predicates, 4));
			long offsets = arrayBytes(predicates + 1, 4);
			long flags = arrayBytes(words(predicates), 8);
			return Math.addExact(Math.addExact(longArrays, Math.addExact(intArrays, offsets)), flags);
		} catch (ArithmeticException overflow) {
			return Long.MAX_VALUE;
		}
	}

	private static long minusScratchBytes(int subjects, int batchRows) {
		try {
			long triples = arrayBytes(Math.multiplyExact(subjects, batchRows), 8);
			long rows = arrayBytes(batchRows, 4);
			long pages = arrayBytes(batchRows, 4);
			long flags = arrayBytes(batchRows, 1);
			long multiplicities = arrayBytes(batchRows, 8);
			long actives = arrayBytes(subjects, 8);
			return Math.addExact(Math.addExact(triples, rows),
					Math.addExact(Math.addExact(pages, flags), Math.addExact(multiplicities, actives)));
		} catch (ArithmeticException overflow) {
			return Long.MAX_VALUE;
		}
	}

	private static long factorizingScratchBytes(int subjects, int rows) {
		try {
			long input = arrayBytes(Math.multiplyExact(subjects, rows), 8);
			long sourceMap = arrayBytes(rows, 4);
			long page = arrayBytes(rows, 4);
			long multiplicities = arrayBytes(rows, 8);
			return Math.addExact(Math.multiplyExact(2L, Math.addExact(input, sourceMap)),
					Math.addExact(page, multiplicities));
		} catch (ArithmeticException overflow) {
			return Long.MAX_VALUE;
		}
	}

	private static long optionalScratchBytes(int subjects, int rows) {
		try {
			long inputTriples = arrayBytes(Math.multiplyExact(subjects, rows), 8);
			long inputRows = arrayBytes(rows, 4);
			long candidateArrays = Math.multiplyExact(6L, arrayBytes(rows, 8));
			long pages = arrayBytes(rows, 4);
			long offsets = arrayBytes(rows + 1, 4);
			long multiplicities = arrayBytes(rows, 8);
			long actives = arrayBytes(subjects, 8);
			return Math.addExact(
					Math.addExact(inputTriples, inputRows),
					Math.addExact(
							Math.addExact(candidateArrays, Math.addExact(pages, offsets)),
							Math.addExact(multiplicities, actives)));
		} catch (ArithmeticException overflow) {
			return Long.MAX_VALUE;
		}
	}

	private static long wildcardPatternScratchBytes(int occurrences, int rows) {
		try {
			long actives = arrayBytes(Math.multiplyExact(occurrences, rows), 8);
			long activeRows = arrayBytes(rows, 4);
			long longArrays = Math.multiplyExact(7L, arrayBytes(rows, 8));
			long intArrays = Math.multiplyExact(2L, arrayBytes(rows, 4));
			long offsets = arrayBytes(rows + 1, 4);
			long flags = arrayBytes(words(rows), 8);
			long entry = arrayBytes(occurrences, 8);
			return Math.addExact(Math.addExact(actives, activeRows),
					Math.addExact(Math.addExact(longArrays, Math.addExact(intArrays, offsets)),
							Math.addExact(flags, entry)));
		} catch (ArithmeticException overflow) {
			return Long.MAX_VALUE;
		}
	}

	private static long arrayBytes(int length, int elementSize) {
		// Each array is costed as a 16-byte header plus its elements, rounded up to a multiple of
		// 8. Example: 3 ints give 16 + 12 = 28, which rounds to 32.
		long bytes = Math.addExact(16L, Math.multiplyExact((long) length, elementSize));
		return (bytes + 7L) & ~7L;
	}

	private static void sortUnsigned(long[] row, int from, int to) {
		int i = from;
		int j = to;
		// Hoare-style quicksort over the inclusive range from..to. It compares as unsigned, so ids
		// with the high bit set sort last.
		long pivot = row[from + ((to - from) >>> 1)];
		while (i <= j) {
			while (Long.compareUnsigned(row[i], pivot) < 0) {
				i++;
			}
			while (Long.compareUnsigned(row[j], pivot) > 0) {
				j--;
			}
			if (i <= j) {
				long value = row[i];
				row[i++] = row[j];
				row[j--] = value;
			}
		}
		if (from < j) {
			sortUnsigned(row, from, j);
		}
		if (i < to) {
			sortUnsigned(row, i, to);
		}
	}

	private static void sortUnsigned(long[] subjects, int[] inputRows, int from, int to) {
		int i = from;
		int j = to;
		long pivot = subjects[from + ((to - from) >>> 1)];
		while (i <= j) {
			while (Long.compareUnsigned(subjects[i], pivot) < 0) {
				i++;
			}
			while (Long.compareUnsigned(subjects[j], pivot) > 0) {
				j--;
			}
			// inputRows is swapped together with subjects so each subject keeps its input row.
			if (i <= j) {
				long value = subjects[i];
				subjects[i] = subjects[j];
				subjects[j] = value;
				int rowValue = inputRows[i];
				inputRows[i++] = inputRows[j];
				inputRows[j--] = rowValue;
			}
		}
		if (from < j) {
			sortUnsigned(subjects, inputRows, from, j);
		}
		if (i < to) {
			sortUnsigned(subjects, inputRows, i, to);
		}
	}

	private static void sortRows(NativeBatch batch, int[] slots, int[] rows, int from, int to) {
		int i = from;
		int j = to;
		// The pivot is a row index rather than a position, so it stays valid as rows are swapped.
		int pivot = rows[from + ((to - from) >>> 1)];
		while (i <= j) {
			while (compareRows(batch, slots, rows[i], pivot) < 0) {
				i++;
			}
			while (compareRows(batch, slots, rows[j], pivot) > 0) {
				j--;
			}
			if (i <= j) {
				int value = rows[i];
				rows[i++] = rows[j];
				rows[j--] = value;
			}
		}
		if (from < j) {
			sortRows(batch, slots, rows, from, j);
		}
		if (i < to) {
			sortRows(batch, slots, rows, i, to);
		}
	}

	private static int compareRows(NativeBatch batch, int[] slots, int left, int right) {
		// Rows are ordered lexicographically by the given slots in array order, compared unsigned.
		for (int slot : slots) {
			int result = Long.compareUnsigned(batch.get(slot, left), batch.get(slot, right));
			if (result != 0) {
				return result;
			}
		}
		return 0;
	}

	private static boolean sameKey(NativeBatch batch, int[] slots, int left, int right) {
		// Only the listed slots are compared. Rows that differ in other slots still count as the
		// same key.
		for (int slot : slots) {
			if (batch.get(slot, left) != batch.get(slot, right)) {
				return false;
			}
		}
		return true;
	}
}
